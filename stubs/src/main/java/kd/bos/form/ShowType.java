/*
 * Stand-in for the host's ways to show a page.
 */
package kd.bos.form;

public enum ShowType {
  Modal, Floating
}
