/*
 * Stand-in for the host's open-API HTTP helper: posts a body with the given headers (see
 * kd.bos.util.HttpClientUtils) and returns the reply's body.
 */
package kd.bos.openapi.base.util;

import java.io.IOException;
import java.util.Map;

import kd.bos.util.HttpClientUtils;

public class HttpClientOpenUtils {
  private static final int TIMEOUT = 60000;

  public static String post(String url, Map<String, String> headers, String body) throws IOException {
    return HttpClientUtils.postjson(url, headers, body, TIMEOUT, TIMEOUT);
  }
}
