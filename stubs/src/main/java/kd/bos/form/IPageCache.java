/*
 * Stand-in for the host's cache of one page: string values by key.
 */
package kd.bos.form;

public interface IPageCache {
  String get(String key);

  void put(String key, String value);

  void saveChanges();
}
