/*
 * Stand-in for the host's fuzzy-search parameter of a base-data field.
 */
package kd.bos.form.field.events;

public class FuzzySearchParameter {
  private String sortOrder;

  public String getSortOrder() {
    return sortOrder;
  }

  public void setSortOrder(String sortOrder) {
    this.sortOrder = sortOrder;
  }
}
