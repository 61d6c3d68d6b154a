/*
 * Stand-in for the DMP (devops) service that files bugs, on kd.bos.stub.LocalHttpServer. Sign-in is
 * plain: an app token for any app, an access token for any app token. The module query answers
 * with the modules it holds (addModule) whose code its filter "modulecode EQ <code>" names; an
 * inserted bug is kept (getBugs) and answered with its id and number.
 */
package kd.bos.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpExchange;

import kd.bos.dataentity.serialization.SerializationUtils;

public class DmpServer {
  private static final Map<String, String> MODULES = new ConcurrentHashMap<>();
  private static final List<Map<String, Object>> BUGS = new CopyOnWriteArrayList<>();

  /** Starts the service; returns its base url, the one to set as devops.host. */
  public static String start() {
    LocalHttpServer.handle("/api/getAppToken.do", ex -> answer(ex, data(Collections.singletonMap("app_token", UUID.randomUUID().toString()))));
    LocalHttpServer.handle("/api/login.do", ex -> answer(ex, data(Collections.singletonMap("access_token", UUID.randomUUID().toString()))));
    LocalHttpServer.handle("/kapi/sys/dmp_module_org/query", DmpServer::queryModules);
    return LocalHttpServer.handle("/kapi/app/dmp/DmpBugApi", DmpServer::bugApi);
  }

  public static void addModule(String moduleCode, String id) {
    MODULES.put(moduleCode, id);
  }

  public static List<Map<String, Object>> getBugs() {
    return BUGS;
  }

  private static void queryModules(HttpExchange ex) throws IOException {
    List<Map<String, Object>> rows = new ArrayList<>();
    for (String param : String.valueOf(ex.getRequestURI().getQuery()).split("&")) {
      String[] filter = param.startsWith("filter=") ? param.substring(7).trim().split("\\s+") : new String[0];
      if (filter.length == 3 && filter[0].equals("modulecode") && filter[1].equals("EQ") && MODULES.containsKey(filter[2])) {
        Map<String, Object> row = new HashMap<>();
        row.put("id", MODULES.get(filter[2]));
        row.put("number", filter[2]);
        rows.add(row);
      }
    }
    answer(ex, data(Collections.singletonMap("rows", rows)));
  }

  @SuppressWarnings("unchecked")
  private static void bugApi(HttpExchange ex) throws IOException {
    Map<String, Object> request = SerializationUtils.fromJsonString(read(ex.getRequestBody()), Map.class);
    Map<String, Object> reply = new HashMap<>();
    reply.put("success", "insert".equals(request.get("action")));
    if ("insert".equals(request.get("action"))) {
      List<Map<String, Object>> filed = new ArrayList<>();
      for (Map<String, Object> bug : (List<Map<String, Object>>) request.get("data")) {
        synchronized (BUGS) {
          bug.put("id", BUGS.size() + 1);
          bug.put("number", "BUG" + (BUGS.size() + 1));
          BUGS.add(bug);
        }
        Map<String, Object> row = new HashMap<>();
        row.put("id", bug.get("id"));
        row.put("number", bug.get("number"));
        filed.add(row);
      }
      reply.put("data", filed);
    } else {
      reply.put("message", "unknown action: " + request.get("action"));
      reply.put("stack", "");
    }
    answer(ex, reply);
  }

  private static Map<String, Object> data(Object data) {
    Map<String, Object> reply = new HashMap<>();
    reply.put("status", true);
    reply.put("data", data);
    return reply;
  }

  private static String read(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    for (int n; (n = in.read(buffer)) > 0;) {
      out.write(buffer, 0, n);
    }
    return new String(out.toByteArray(), StandardCharsets.UTF_8);
  }

  private static void answer(HttpExchange ex, Object reply) throws IOException {
    byte[] body = SerializationUtils.toJsonString(reply).getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
    ex.sendResponseHeaders(200, body.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(body);
    }
  }
}
