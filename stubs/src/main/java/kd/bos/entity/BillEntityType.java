/*
 * Stand-in for the host's bill entity type, with the properties that hold its bill number and its
 * bill status.
 */
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
  private String billNo;
  private String billStatus;

  public BillEntityType() {
  }

  public BillEntityType(String name) {
    super(name);
  }

  public String getBillNo() {
    return billNo;
  }

  public void setBillNo(String billNo) {
    this.billNo = billNo;
  }

  public String getBillStatus() {
    return billStatus;
  }

  public void setBillStatus(String billStatus) {
    this.billStatus = billStatus;
  }
}
