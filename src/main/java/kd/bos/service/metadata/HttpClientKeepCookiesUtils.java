/*
 * An HTTP client that keeps the cookies its replies set (such as the session of a login) and sends
 * them with its later requests. login posts the login JSON and keeps the reply as the login
 * result; postJson posts JSON with optional headers and returns the reply's body.
 */
package kd.bos.service.metadata;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import kd.bos.dataentity.serialization.SerializationUtils;

public class HttpClientKeepCookiesUtils {
  private final CloseableHttpClient client = HttpClients.custom().setDefaultCookieStore(new BasicCookieStore()).build();
  private String loginResult;

  /** Posts the login; it succeeded when the reply says status true. */
  public boolean login(String url, String jsonBody) throws IOException {
    loginResult = postJson(url, null, jsonBody);
    try {
      Map<?, ?> reply = SerializationUtils.fromJsonString(loginResult, Map.class);
      return Boolean.TRUE.equals(reply.get("status"));
    } catch (RuntimeException notJson) {
      return false;
    }
  }

  public String postJson(String url, Map<String, String> headers, String jsonBody) throws IOException {
    HttpPost post = new HttpPost(url);
    if (headers != null) {
      headers.forEach(post::setHeader);
    }
    post.setEntity(new StringEntity(jsonBody, ContentType.APPLICATION_JSON));
    try (CloseableHttpResponse response = client.execute(post)) {
      return response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
    }
  }

  /** The reply of the last login, or null before any. */
  public String getLoginResult() {
    return loginResult;
  }
}
