/*
 * Stand-in for the host's ISV info: the id of an ISV.
 */
package kd.bos.isv;

public class ISVInfo {
  private final String id;

  public ISVInfo(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }
}
