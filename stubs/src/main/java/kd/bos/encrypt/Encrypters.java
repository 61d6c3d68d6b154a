/*
 * Stand-in for the host's encrypter of stored secrets. This host stores secrets as plain text, so
 * decoding hands the stored value back as it is.
 */
package kd.bos.encrypt;

public class Encrypters {
  public static String decode(String stored) {
    return stored;
  }
}
