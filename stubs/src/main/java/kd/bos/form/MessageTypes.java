/*
 * Stand-in for the host's message types.
 */
package kd.bos.form;

public enum MessageTypes {
  Default, Business
}
