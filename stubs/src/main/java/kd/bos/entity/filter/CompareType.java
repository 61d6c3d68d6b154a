/*
 * Stand-in for the host's compare type of filters (equals, contains, ...): id and name.
 */
package kd.bos.entity.filter;

import kd.bos.dataentity.entity.LocaleString;

public class CompareType {
  private String id;
  private LocaleString name;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public LocaleString getName() {
    return name;
  }

  public void setName(LocaleString name) {
    this.name = name;
  }
}
