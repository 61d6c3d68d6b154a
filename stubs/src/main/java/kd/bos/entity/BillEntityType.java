/*
 * Stand-in for the host's bill entity type, with the property that holds its bill number.
 */
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
  private String billNo;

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
}
