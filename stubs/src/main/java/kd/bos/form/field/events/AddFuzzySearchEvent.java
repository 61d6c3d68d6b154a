/*
 * Stand-in for the host's event in which base-data controllers add the fields of a fuzzy search.
 */
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.List;

public class AddFuzzySearchEvent {
  private String sortOrder;
  private final List<String> fuzzySearchFields = new ArrayList<>();

  public String getSortOrder() {
    return sortOrder;
  }

  public void setSortOrder(String sortOrder) {
    this.sortOrder = sortOrder;
  }

  public List<String> getFuzzySearchFields() {
    return fuzzySearchFields;
  }
}
