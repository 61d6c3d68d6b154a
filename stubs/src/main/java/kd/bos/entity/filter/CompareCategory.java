/*
 * Stand-in for the host's compare category of filters: id, name and its compare types.
 */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

public class CompareCategory {
  private String id;
  private LocaleString name;
  private List<CompareType> compareTypes = new ArrayList<>();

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

  public List<CompareType> getCompareTypes() {
    return compareTypes;
  }

  public void setCompareTypes(List<CompareType> compareTypes) {
    this.compareTypes = compareTypes;
  }
}
