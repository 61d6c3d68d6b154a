/*
 * Stand-in for the host's KWC request dispatcher. The host's web-component controllers are not
 * part of this project, so the stand-in answers with the request that reached it.
 */
package kd.bos.mvc.kwc.v1.handler;

import java.util.LinkedHashMap;
import java.util.Map;

public class RequestDispatcher {
  public Object dispatch(String httpMethod, String pathInfo, Map<String, Object> query, Object body, Map<String, Object> head) {
    Map<String, Object> request = new LinkedHashMap<>();
    request.put("httpMethod", httpMethod);
    request.put("pathInfo", pathInfo);
    request.put("query", query);
    request.put("body", body);
    request.put("head", head);
    return request;
  }
}
