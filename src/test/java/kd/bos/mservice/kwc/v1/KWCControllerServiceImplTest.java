/*
 * Checks that a call passed through the host's DispatchService to KWCControllerService.dispatch
 * reaches the controller with method, path, query, body and headers unchanged. The map the
 * controller returns holds them under the keys built below.
 */
package kd.bos.mservice.kwc.v1;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.service.DispatchService;
import kd.bos.service.lookup.ServiceLookup;

class KWCControllerServiceImplTest {
  @Test
  void theRequestReachesTheHostsDispatcherUnchangedAndItsAnswerComesBack() {
    DispatchService dispatch = ServiceLookup.lookup(DispatchService.class, "BOS.bos");
    Map<String, Object> query = Collections.singletonMap("id", "1");
    Map<String, Object> head = Collections.singletonMap("accept", "application/json");
    Object answer = dispatch.invoke("kd.bos.service.ServiceFactory", "KWCControllerService", "dispatch", "POST", "/kwc/v1/card", query, "{\"a\":1}", head);
    Map<String, Object> expected = new LinkedHashMap<>();
    expected.put("httpMethod", "POST");
    expected.put("pathInfo", "/kwc/v1/card");
    expected.put("query", query);
    expected.put("body", "{\"a\":1}");
    expected.put("head", head);
    // Map equality ignores entry order, so only keys and values must match.
    assertEquals(expected, answer);
  }
}
