/*
 * Stand-in for the host's message-box buttons, sent to the client by value.
 */
package kd.bos.form;

public enum MessageBoxOptions {
  None;

  public int getValue() {
    return ordinal();
  }
}
