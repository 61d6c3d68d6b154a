/*
 * Stand-in for the host's list view.
 */
package kd.bos.list;

public interface IListView {
  String getBillFormId();
}
