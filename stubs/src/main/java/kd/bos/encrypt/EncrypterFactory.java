/*
 * Stand-in for the host's encrypter factory.
 */
package kd.bos.encrypt;

public class EncrypterFactory {
  public static Encrypter getEncrypter() {
    return new Encrypter();
  }
}
