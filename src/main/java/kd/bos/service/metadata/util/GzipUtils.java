/*
 * Gzip-compresses a string's bytes and carries the compressed bytes inside a String by mapping
 * each byte to one ISO-8859-1 character, optionally passing that string through the platform
 * encrypter; uncompress undoes the same steps in reverse order. The two-argument overloads always
 * turn encryption on, so data must be read back with the same flag and with the charset it was
 * written in.
 */
package kd.bos.service.metadata.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import kd.bos.encrypt.EncrypterFactory;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

/**
 * 文件压缩
 */
@ScriptDeprecated
@SdkPublic
public class GzipUtils {
  /**
   * 辅助类
   */
  private GzipUtils(){
    //do nothing
  }

  /**
   * 压缩字符串数据[高度加密]
   *
   * @param str       数据
   * @param inEncoding 编码
   * @return String   结果
   * @throws IOException 压缩错误
   */
  public static String compress(String str, String inEncoding) throws IOException {
    // Defaults isHighEncrypt to true, so the output must be read with uncompress(str, enc) or with
    // the flag set to true.
    return compress(str, inEncoding, true);
  }

  /**
   * 压缩数据
   *
   * @param str       数据
   * @param isHighEncrypt 是否对数据加密
   * @param inEncoding 编码集
   * @return {@link String}
   * @throws IOException 压缩错误
   */
  public static String compress(String str, String inEncoding, boolean isHighEncrypt) throws IOException {
    // Null and empty input are returned unchanged, neither compressed nor encrypted; uncompress
    // mirrors this, so an empty string round-trips as itself.
    if (str == null || str.length() == 0) {
      return str;
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // try-with-resources closes the gzip stream before out is read, which writes the final block
    // and trailer; reading out inside the block would give incomplete data.
    try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
      gzip.write(str.getBytes(inEncoding));
    }
    // ISO-8859-1 maps each byte 0-255 to exactly one char, so no byte is lost; e.g. the gzip
    // header bytes 0x1f 0x8b become chars U+001F and U+008B.
    str = out.toString(StandardCharsets.ISO_8859_1.toString());
    if (isHighEncrypt) {
      //数据加密
      str = EncrypterFactory.getEncrypter().encode(str);
    }
    return str;
  }

  /**
   * 解压缩数据[高度加密]
   *
   * @param str       数据
   * @param outEncoding 编码
   * @return {@link String}
   * @throws IOException 压缩错误
   */
  public static String uncompress(String str, String outEncoding) throws IOException {
    return uncompress(str, outEncoding, true);
  }

  /**
   * 解压数据
   *
   * @param str       数据
   * @param isHighEncrypt 是否需要对数据进行解密
   * @param outEncoding 编码
   * @return {@link String}
   * @throws IOException 压缩错误
   */
  public static String uncompress(String str, String outEncoding, boolean isHighEncrypt) throws IOException {
    if (str == null || str.length() == 0) {
      return str;
    }
    if (isHighEncrypt) {
      // Decoding comes before the Latin-1 byte conversion because compress encrypts as its last
      // step.
      str = EncrypterFactory.getEncrypter().decode(str);
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ByteArrayInputStream in = new ByteArrayInputStream(str.getBytes(StandardCharsets.ISO_8859_1));
    int offset;
    try (GZIPInputStream gunzip = new GZIPInputStream(in)) {
      byte[] bytes = new byte[256];
      // read returns -1 at end of stream, which ends the loop; offset is the number of bytes read
      // into the 256-byte buffer, not a position.
      while ((offset = gunzip.read(bytes)) >= 0) {
        out.write(bytes, 0, offset);
      }
    }
    // outEncoding must match the inEncoding given to compress, or non-ASCII characters may decode
    // wrongly.
    return out.toString(outEncoding);
  }
}
