/*
 * Stand-in for the host's HTTP client helpers, handed on to Apache HttpClient. Each call returns
 * the body of the reply as text, whatever its status; it throws IOException when no reply comes.
 */
package kd.bos.util;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * Sends a GET or a JSON POST through a new Apache HttpClient each call, setting the headers and
 * the connect and socket timeouts in milliseconds; postAppJson serializes a map and waits 60000 ms
 * for each. A query value passes through String.valueOf, so null becomes "null".
 */
public class HttpClientUtils {
  private static final int DEFAULT_TIMEOUT = 60000;

  public static String get(String url, Map<String, String> headers, Map<String, Object> params, int connectionTimeout, int readTimeout)
      throws IOException {
    URIBuilder uri;
    try {
      uri = new URIBuilder(url);
    } catch (URISyntaxException e) {
      throw new IOException(e);
    }
    if (params != null) {
      params.forEach((k, v) -> uri.addParameter(k, String.valueOf(v)));
    }
    return send(new HttpGet(uri.toString()), headers, connectionTimeout, readTimeout);
  }

  public static String postjson(String url, Map<String, String> headers, String json, int connectionTimeout, int readTimeout) throws IOException {
    HttpPost post = new HttpPost(url);
    post.setEntity(new StringEntity(json == null ? "" : json, ContentType.APPLICATION_JSON));
    return send(post, headers, connectionTimeout, readTimeout);
  }

  public static String postAppJson(String url, Map<String, String> headers, Map<String, Object> body) throws IOException {
    return postjson(url, headers, SerializationUtils.toJsonString(body), DEFAULT_TIMEOUT, DEFAULT_TIMEOUT);
  }

  private static String send(HttpRequestBase request, Map<String, String> headers, int connectionTimeout, int readTimeout) throws IOException {
    request.setConfig(RequestConfig.custom().setConnectTimeout(connectionTimeout).setSocketTimeout(readTimeout).build());
    if (headers != null) {
      headers.forEach(request::setHeader);
    }
    try (CloseableHttpClient client = HttpClients.createDefault(); CloseableHttpResponse response = client.execute(request)) {
      return response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
    }
  }
}
