/*
 * Stand-in for the host's light-analysis columns of a control: the names of its fields.
 */
package kd.bos.entity.qing;

import java.util.ArrayList;
import java.util.List;

public class QingMeta {
  private final List<String> columns = new ArrayList<>();

  public List<String> getColumns() {
    return columns;
  }
}
