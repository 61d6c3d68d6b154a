/*
 * Stand-in for the management center's (MC) uid check, on kd.bos.stub.LocalHttpServer: a deploy
 * request (checkUid, with its DM url) or a hot-swap jar request (hotSwap/checkUid, with its jar
 * zips) passes when the uid it sends is one the MC issued (addUid).
 */
package kd.bos.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;

import kd.bos.dataentity.serialization.SerializationUtils;

public class McServer {
  private static final Set<String> UIDS = ConcurrentHashMap.newKeySet();

  /** Starts the service; returns its base url, the one to set as mc.url. */
  public static String start() {
    LocalHttpServer.handle("/kapi/v2/mc/upgrade/hotSwap/checkUid", McServer::checkUid);
    return LocalHttpServer.handle("/kapi/v2/mc/upgrade/checkUid", McServer::checkUid);
  }

  public static void addUid(String uid) {
    UIDS.add(uid);
  }

  @SuppressWarnings("unchecked")
  private static void checkUid(HttpExchange ex) throws IOException {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    try (InputStream in = ex.getRequestBody()) {
      byte[] buffer = new byte[8192];
      for (int n; (n = in.read(buffer)) > 0;) {
        body.write(buffer, 0, n);
      }
    }
    Map<String, Object> request = SerializationUtils.fromJsonString(new String(body.toByteArray(), StandardCharsets.UTF_8), Map.class);
    boolean known = UIDS.contains(String.valueOf(request.get("uid")));
    Map<String, Object> reply = new HashMap<>();
    reply.put("errorCode", "0");
    reply.put("status", known);
    reply.put("message", known ? "ok" : "unknown uid: " + request.get("uid"));
    byte[] answer = SerializationUtils.toJsonString(reply).getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
    ex.sendResponseHeaders(200, answer.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(answer);
    }
  }
}
