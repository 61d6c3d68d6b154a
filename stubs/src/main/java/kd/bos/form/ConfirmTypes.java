/*
 * Stand-in for the host's confirm types, sent to the client by value.
 */
package kd.bos.form;

public enum ConfirmTypes {
  Default;

  public int getValue() {
    return ordinal();
  }
}
