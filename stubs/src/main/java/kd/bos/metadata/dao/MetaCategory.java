/*
 * Stand-in for the host's metadata category, with the design table that holds its rows.
 */
package kd.bos.metadata.dao;

public enum MetaCategory {
  Form("t_meta_formdesign"), Entity("t_meta_entitydesign");

  private final String tableName;

  MetaCategory(String tableName) {
    this.tableName = tableName;
  }

  public String getTableName() {
    return tableName;
  }
}
