/*
 * Stand-in for the host's decoder of stored secrets: it hands on to the encrypter (EncrypterFactory).
 */
package kd.bos.encrypt;

public class Encrypters {
  public static String decode(String stored) {
    return stored == null ? null : EncrypterFactory.getEncrypter().decode(stored);
  }
}
