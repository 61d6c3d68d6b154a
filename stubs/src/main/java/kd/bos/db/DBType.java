/*
 * Stand-in for the host's database types. The stand-in's database is H2; a script whose type
 * names another database is not run on it.
 */
package kd.bos.db;

public enum DBType {
  H2(0), SQLServer(1), Oracle(2), PostgreSQL(3), MySQL(4), TiDB(5);

  private final int value;

  DBType(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }
}
