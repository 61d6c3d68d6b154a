/*
 * Stand-in for the host's data model of a form view.
 */
package kd.bos.entity.datamodel;

public interface IDataModel {
  void putContextVariable(String name, Object value);

  void updateCache();
}
