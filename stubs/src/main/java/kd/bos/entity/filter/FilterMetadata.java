/*
 * Stand-in for the host's filter metadata: the compare categories with their compare types, read
 * from the data file catalog/filtercompares.json.
 */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.stub.StubData;

public class FilterMetadata {
  private List<CompareCategory> compareCategories = new ArrayList<>();

  public static FilterMetadata get() {
    return StubData.readJson("catalog/filtercompares.json", FilterMetadata.class);
  }

  public List<CompareCategory> getCompareCategories() {
    return compareCategories;
  }

  public void setCompareCategories(List<CompareCategory> compareCategories) {
    this.compareCategories = compareCategories;
  }
}
