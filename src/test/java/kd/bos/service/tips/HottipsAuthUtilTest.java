/*
 * Tests HottipsAuthUtil.doDigestApiRequest against a tenant test server started once for the
 * class. The success test registers digest keys and checks that the reply data is read into the
 * requested Echo class. The failure test checks that a bad signature, an unknown path and an
 * unreachable address each raise an OpenApiException with its own message.
 */
package kd.bos.service.tips;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.open.res.model.ThirdAppApplyDto;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.stub.RemoteTenantServer;

class HottipsAuthUtilTest {
  static final String BASE = RemoteTenantServer.start();

  /**
   * Reply shape the server sends back: the request path it received and the parsed JSON body.
   */
  public static class Echo {
    public String path;
    public Map<String, Object> body;
  }

  static ThirdAppApplyDto app(String thirdcode, String publickey, String secretKey) {
    ThirdAppApplyDto dto = new ThirdAppApplyDto();
    dto.setThirdcode(thirdcode);
    dto.setTargetaccountid("acct-tips");
    dto.setPublickey(publickey);
    dto.setSecretKey(secretKey);
    return dto;
  }

  @Test
  void postsADigestSignedBodyAndReadsTheDataAsTheClassAsked() {
    RemoteTenantServer.addDigestKey("sign-tips", "key-1");
    CustomApiResult<Echo> result = HottipsAuthUtil.doDigestApiRequest(BASE + "kapi/tips/echo", app("third-a", "key-1", "sign-tips"), Echo.class, "{\"n\":1}");
    // The server sees the path with an /ierp prefix ahead of the part appended to BASE.
    assertEquals("/ierp/kapi/tips/echo", result.getData().path);
    assertEquals(1, result.getData().body.get("n"));
    RemoteTenantServer.addDigestKey("third-tips", "key-2");
    // In the first call the key was registered under the secret key name; here the secret key is
    // blank, and the key registered under the third code is the one that matches.
    assertEquals("0", HottipsAuthUtil.doDigestApiRequest(BASE + "kapi/tips", app("third-tips", "key-2", " "), Echo.class, "{}").getErrorCode());
  }

  @Test
  void refusedUnreadableAndUnreachableRepliesRaiseOpenApiException() {
    OpenApiException e = assertThrows(OpenApiException.class,
        () -> HottipsAuthUtil.doDigestApiRequest(BASE + "kapi/tips", app("third-a", "wrong", "sign-tips"), Echo.class, "{}"));
    assertEquals("signature is invalid", e.getMessage());
    e = assertThrows(OpenApiException.class, () -> HottipsAuthUtil.doDigestApiRequest(BASE + "none", app("x", "k", "s"), Echo.class, "{}"));
    assertTrue(e.getMessage().startsWith("doDigestApiRequest receive post error"));
    // Port 1 on loopback is expected to refuse the connection, which is reported with a fixed
    // user-facing message.
    e = assertThrows(OpenApiException.class, () -> HottipsAuthUtil.doDigestApiRequest("http://127.0.0.1:1/", app("x", "k", "s"), Echo.class, "{}"));
    assertEquals("您填写的云端地址无法连接，请填写正确的云端地址。", e.getMessage());
  }
}
