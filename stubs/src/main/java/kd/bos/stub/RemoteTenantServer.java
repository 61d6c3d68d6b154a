/*
 * Stand-in for a remote tenant, another instance of the platform, as its open API answers over
 * HTTP on kd.bos.stub.LocalHttpServer, under its web app path /ierp:
 *   POST api/getAppToken.do {appId, appSecuret, ...}: an app token (data.app_token, state success)
 *     when both are given, else state error;
 *   POST api/login.do {apptoken, user, ...}: for an app token it issued and a user, an access token
 *     (data.access_token, valid until data.expire_time, in epoch ms) and a session cookie;
 *   GET and POST kapi/...: echo the method, path, query and body as data, when the accessToken
 *     header is an access token it issued that has not expired, or the request is digest-signed
 *     (headers signature, timestamp, signatureNonce) under the key that addDigestKey gave for its
 *     openApiSign header, or else its appId header; any other request gets 401.
 */
package kd.bos.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import kd.bos.openapi.base.security.api.impl.ApiSecurityFactory;
import kd.bos.openapi.security.model.SignInfoDto;

public class RemoteTenantServer {
  private static final String WEB_APP = "/ierp";
  private static final long TOKEN_LIFE = 2 * 3600 * 1000L;
  private static final ObjectMapper JSON = new ObjectMapper();
  private static final Set<String> APP_TOKENS = ConcurrentHashMap.newKeySet();
  private static final Map<String, Long> ACCESS_TOKENS = new ConcurrentHashMap<>();
  private static final Map<String, String> DIGEST_KEYS = new ConcurrentHashMap<>();

  /** Starts answering; returns the base url, web app path included, with a trailing slash. */
  public static String start() {
    LocalHttpServer.handle(WEB_APP + "/api/getAppToken.do", ex -> appToken(ex, read(ex)));
    LocalHttpServer.handle(WEB_APP + "/api/login.do", ex -> login(ex, read(ex)));
    return LocalHttpServer.handle(WEB_APP + "/kapi/", RemoteTenantServer::kapi) + WEB_APP + "/";
  }

  /** Accepts requests signed with key from the caller that sends id as openApiSign or appId. */
  public static void addDigestKey(String id, String key) {
    DIGEST_KEYS.put(id, key);
  }

  private static void appToken(HttpExchange ex, Map<String, Object> req) throws IOException {
    if (blank(req.get("appId")) || blank(req.get("appSecuret"))) {
      Map<String, Object> refused = reply(false, "400", "appId and appSecuret are required", null);
      refused.put("state", "error");
      answer(ex, 400, refused);
      return;
    }
    String token = UUID.randomUUID().toString();
    APP_TOKENS.add(token);
    Map<String, Object> result = reply(true, "0", "", data("app_token", token));
    result.put("state", "success");
    answer(ex, 200, result);
  }

  private static void login(HttpExchange ex, Map<String, Object> req) throws IOException {
    if (!APP_TOKENS.contains(String.valueOf(req.get("apptoken"))) || blank(req.get("user"))) {
      answer(ex, 401, reply(false, "401", "login refused: unknown app token or no user", null));
      return;
    }
    String token = UUID.randomUUID().toString();
    long expire = System.currentTimeMillis() + TOKEN_LIFE;
    ACCESS_TOKENS.put(token, expire);
    Map<String, Object> data = data("access_token", token);
    data.put("expire_time", expire);
    ex.getResponseHeaders().add("Set-Cookie", "KDSESSIONID=" + token + "; Path=/");
    answer(ex, 200, reply(true, "0", "", data));
  }

  private static void kapi(HttpExchange ex) throws IOException {
    String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
    Headers h = ex.getRequestHeaders();
    if (h.getFirst("signature") != null) {
      String key = DIGEST_KEYS.get(String.valueOf(h.getFirst(h.getFirst("openApiSign") != null ? "openApiSign" : "appId")));
      SignInfoDto info = new SignInfoDto();
      info.setContent(body);
      info.setDateTime(h.getFirst("timestamp"));
      info.setSignatureNonce(h.getFirst("signatureNonce"));
      info.setAuthType("2");
      if (key == null || !ApiSecurityFactory.getApiSecurityService().signingBySha256(key, info).equals(h.getFirst("signature"))) {
        Map<String, Object> refused = reply(false, "login.loginBizException", "", null);
        refused.put("errorMsg", "signature is invalid");
        answer(ex, 401, refused);
        return;
      }
    } else {
      Long expire = ACCESS_TOKENS.get(String.valueOf(h.getFirst("accessToken")));
      if (expire == null || expire < System.currentTimeMillis()) {
        answer(ex, 401, reply(false, "401", "accessToken is invalid or expired", null));
        return;
      }
    }
    Map<String, Object> query = new HashMap<>();
    String raw = ex.getRequestURI().getRawQuery();
    for (String pair : raw == null ? new String[0] : raw.split("&")) {
      String[] kv = pair.split("=", 2);
      query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
    }
    Map<String, Object> data = data("method", ex.getRequestMethod());
    data.put("path", ex.getRequestURI().getPath());
    data.put("query", query);
    data.put("body", body.isEmpty() ? null : JSON.readTree(body));
    answer(ex, 200, reply(true, "0", "", data));
  }

  private static Map<String, Object> reply(boolean status, String errorCode, String message, Object data) {
    Map<String, Object> reply = data("status", status);
    reply.put("errorCode", errorCode);
    reply.put("message", message);
    reply.put("data", data);
    return reply;
  }

  private static Map<String, Object> data(String key, Object value) {
    Map<String, Object> map = new HashMap<>();
    map.put(key, value);
    return map;
  }

  private static boolean blank(Object value) {
    return value == null || value.toString().trim().isEmpty();
  }

  @SuppressWarnings("unchecked")
  private static Map<String, Object> read(HttpExchange ex) throws IOException {
    byte[] body = readAll(ex.getRequestBody());
    return body.length == 0 ? new HashMap<>() : JSON.readValue(body, Map.class);
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    for (int n; (n = in.read(buf)) > 0;) {
      out.write(buf, 0, n);
    }
    return out.toByteArray();
  }

  private static void answer(HttpExchange ex, int status, Map<String, Object> reply) throws IOException {
    byte[] bytes = JSON.writeValueAsBytes(reply);
    ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
    ex.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(bytes);
    }
  }
}
