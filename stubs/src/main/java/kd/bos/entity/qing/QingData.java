/*
 * Stand-in for the host's light-analysis data of a control: rows of values, in the order of the
 * columns (QingMeta).
 */
package kd.bos.entity.qing;

import java.util.ArrayList;
import java.util.List;

public class QingData {
  private final List<List<Object>> rows = new ArrayList<>();

  public List<List<Object>> getRows() {
    return rows;
  }
}
