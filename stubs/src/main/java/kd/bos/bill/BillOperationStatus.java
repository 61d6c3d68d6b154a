/*
 * Stand-in for the host's bill statuses that a form opens in.
 */
package kd.bos.bill;

public enum BillOperationStatus {
  EDIT, SUBMIT, AUDIT
}
