/*
 * Checks that GzipUtils gives back text with non-ASCII characters both in its default encrypted
 * form and with encryption off, and that the two forms differ.
 */
package kd.bos.service.metadata.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class GzipUtilsTest {
  static final String TEXT = "{\"name\":\"销售单 Sales bill\"}";

  @Test
  void compressedTextComesBackWithAndWithoutEncryption() throws IOException {
    String encrypted = GzipUtils.compress(TEXT, "UTF-8");
    String plain = GzipUtils.compress(TEXT, "UTF-8", false);
    assertEquals(TEXT, GzipUtils.uncompress(encrypted, "UTF-8"));
    assertEquals(TEXT, GzipUtils.uncompress(plain, "UTF-8", false));
    // With encryption off the output begins with the gzip magic byte 0x1f, read as the first char
    // of the returned string.
    assertEquals(0x1f, plain.charAt(0));
    assertNotEquals(plain, encrypted);
    // Reading encrypted output as plain gzip must throw an IOException rather than return other
    // text.
    assertThrows(IOException.class, () -> GzipUtils.uncompress(encrypted, "UTF-8", false));
    assertEquals("", GzipUtils.compress("", "UTF-8"));
  }
}
