/*
 * Stand-in for the host's id coder: a number written in base 39 (digits, upper-case letters, "+",
 * "/" and "=").
 */
package kd.bos.id;

public class Base39Coder {
  private static final String DIGITS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ+/=";

  public static String toString(long value) {
    StringBuilder text = new StringBuilder();
    long rest = value;
    do {
      text.insert(0, DIGITS.charAt((int) Long.remainderUnsigned(rest, DIGITS.length())));
      rest = Long.divideUnsigned(rest, DIGITS.length());
    } while (rest != 0);
    return text.toString();
  }
}
