/*
 * Stand-in for the host's data set: rows read once, in order.
 */
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Iterates the list once: iterator() returns itself; close does nothing.
 */
public class DataSet implements AutoCloseable, Iterator<Row>, Iterable<Row> {
  private final Iterator<DynamicObject> rows;

  public DataSet(List<DynamicObject> rows) {
    this.rows = rows.iterator();
  }

  @Override
  public boolean hasNext() {
    return rows.hasNext();
  }

  @Override
  public Row next() {
    return new Row(rows.next());
  }

  @Override
  public Iterator<Row> iterator() {
    return this;
  }

  @Override
  public void close() {
  }
}
