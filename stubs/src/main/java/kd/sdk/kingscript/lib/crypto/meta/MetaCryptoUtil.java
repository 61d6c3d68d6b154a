/*
 * Stand-in for the host's protection of script content. The stand-in holds no key: content passes
 * through unchanged.
 */
package kd.sdk.kingscript.lib.crypto.meta;

public class MetaCryptoUtil {
  public static byte[] encrypt(byte[] content) {
    return content;
  }

  public static byte[] decrypt(byte[] content) {
    return content;
  }
}
