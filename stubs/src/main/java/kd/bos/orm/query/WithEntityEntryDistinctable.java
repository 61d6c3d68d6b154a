/*
 * Stand-in for the host's distinct rule over an entity and its entries.
 */
package kd.bos.orm.query;

public class WithEntityEntryDistinctable implements Distinctable {
  private static final WithEntityEntryDistinctable INSTANCE = new WithEntityEntryDistinctable();

  public static WithEntityEntryDistinctable get() {
    return INSTANCE;
  }
}
