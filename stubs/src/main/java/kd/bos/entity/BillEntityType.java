/*
 * Stand-in for the host's bill entity type.
 */
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
  public BillEntityType() {
  }

  public BillEntityType(String name) {
    super(name);
  }
}
