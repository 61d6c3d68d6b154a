/*
 * Stand-in for the host's print template metadata: a template and its controls.
 */
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.AbstractMetadata;

public class PrintMetadata extends AbstractMetadata {
  private List<ControlAp> items = new ArrayList<>();

  public List<ControlAp> getItems() {
    return items;
  }

  public void setItems(List<ControlAp> items) {
    this.items = items;
  }

  @Override
  protected List<ControlAp> elements() {
    return items;
  }
}
