/*
 * Stand-in for the host's file check: reads a zip (or rar) stream into memory and refuses it when
 * its entries, nested archives included, would unpack to more than the setting
 * file.check.maxsize bytes (default 1 GB) or nest deeper than 10 levels. The result hands back a
 * stream that reads the same bytes again.
 */
package kd.bos.servicehelper.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileCheckUtil {
  public static DetectionResult detectNestedZipBomb(InputStream in) throws IOException {
    byte[] bytes = read(in, Long.MAX_VALUE);
    long max = Long.getLong("file.check.maxsize", 1L << 30);
    long size = unpackedSize(bytes, 0, max);
    return size < 0 ? new DetectionResult(false, "the archive unpacks beyond the allowed size or depth", bytes)
        : new DetectionResult(true, null, bytes);
  }

  private static long unpackedSize(byte[] zip, int depth, long max) throws IOException {
    if (depth > 10) {
      return -1;
    }
    long total = 0;
    try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
      for (ZipEntry e; (e = in.getNextEntry()) != null;) {
        byte[] content = read(in, max - total);
        if (content == null) {
          return -1;
        }
        total += content.length;
        if (e.getName().toLowerCase().endsWith(".zip")) {
          long inner = unpackedSize(content, depth + 1, max - total);
          total = inner < 0 ? -1 : total + inner;
        }
        if (total < 0 || total > max) {
          return -1;
        }
      }
    }
    return total;
  }

  /** The bytes of the stream, or null when there are more than cap. */
  private static byte[] read(InputStream in, long cap) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    for (int n; (n = in.read(buf)) > 0;) {
      out.write(buf, 0, n);
      if (out.size() > cap) {
        return null;
      }
    }
    return out.toByteArray();
  }

  public static class DetectionResult {
    private final boolean success;
    private final String message;
    private final byte[] bytes;

    DetectionResult(boolean success, String message, byte[] bytes) {
      this.success = success;
      this.message = message;
      this.bytes = bytes;
    }

    public boolean isSuccess() {
      return success;
    }

    public String getMessage() {
      return message;
    }

    public InputStream getStream() {
      return new ByteArrayInputStream(bytes);
    }
  }
}
