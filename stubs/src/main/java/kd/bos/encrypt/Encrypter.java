/*
 * Stand-in for the host's encrypter: AES over the UTF-8 bytes of a text, written as Base64, with
 * the key made from the setting encrypt.key (default "bos").
 */
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class Encrypter {
  public String encode(String text) {
    return Base64.getEncoder().encodeToString(run(Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8)));
  }

  public String decode(String text) {
    return new String(run(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
  }

  private static byte[] run(int mode, byte[] data) {
    try {
      byte[] key = MessageDigest.getInstance("SHA-256").digest(System.getProperty("encrypt.key", "bos").getBytes(StandardCharsets.UTF_8));
      Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
      cipher.init(mode, new SecretKeySpec(Arrays.copyOf(key, 16), "AES"));
      return cipher.doFinal(data);
    } catch (GeneralSecurityException e) {
      throw new KDException(e, new ErrorCode("encrypt", e.getMessage()));
    }
  }
}
