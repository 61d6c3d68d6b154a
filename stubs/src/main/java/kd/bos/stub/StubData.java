/*
 * Stand-in helper: reads a data file of the stand-ins from the class path as JSON.
 */
package kd.bos.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * Reads a class-path resource as UTF-8 text, or parses it into the given type through
 * SerializationUtils; a missing resource throws KDException.
 */
public class StubData {
  public static String read(String resource) {
    try (InputStream in = StubData.class.getClassLoader().getResourceAsStream(resource)) {
      if (in == null) {
        throw new KDException(new ErrorCode("StubData", "Data file %s was not found."), resource);
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      for (int n; (n = in.read(buffer)) > 0;) {
        out.write(buffer, 0, n);
      }
      return new String(out.toByteArray(), StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new KDException(e, new ErrorCode("StubData", e.getMessage()));
    }
  }

  public static <T> T readJson(String resource, Class<T> type) {
    return SerializationUtils.fromJsonString(read(resource), type);
  }
}
