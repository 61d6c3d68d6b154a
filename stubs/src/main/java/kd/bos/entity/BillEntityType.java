/*
 * Stand-in for the host's bill entity type: a main entity with a bill-status field.
 */
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
  private String billStatus;

  public BillEntityType() {
  }

  public BillEntityType(String name) {
    super(name);
  }

  /** The name of the bill-status field. */
  public String getBillStatus() {
    return billStatus;
  }

  public void setBillStatus(String billStatus) {
    this.billStatus = billStatus;
  }
}
