/*
 * Stand-in for the host's client of the management-center (MC) API: posts the JSON body to the
 * server at the setting mc.url (a local HTTP stand-in in tests and Host runs) and returns the
 * reply text.
 */
package kd.bos.dc.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;

public class MCApiUtil {
  public static String callMcApiService(String api, String contentType, Map<String, String> header, Map<String, Object> body,
      int timeoutMs) throws Exception {
    HttpURLConnection conn = (HttpURLConnection) new URL(System.getProperty("mc.url") + api).openConnection();
    conn.setConnectTimeout(timeoutMs);
    conn.setReadTimeout(timeoutMs);
    conn.setRequestMethod("POST");
    conn.setDoOutput(true);
    conn.setRequestProperty("Content-Type", contentType);
    if (header != null) {
      header.forEach(conn::setRequestProperty);
    }
    try (OutputStream out = conn.getOutputStream()) {
      out.write(SerializationUtils.toJsonString(body).getBytes(StandardCharsets.UTF_8));
    }
    try (InputStream in = conn.getInputStream()) {
      ByteArrayOutputStream reply = new ByteArrayOutputStream();
      byte[] buf = new byte[4096];
      for (int n; (n = in.read(buf)) > 0;) {
        reply.write(buf, 0, n);
      }
      return new String(reply.toByteArray(), StandardCharsets.UTF_8);
    }
  }
}
