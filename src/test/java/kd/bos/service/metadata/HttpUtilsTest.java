/*
 * Exercises the HttpUtils sign-in helpers against the local server from RemoteTenantServer, which
 * the class starts once and all tests share. A valid app id and secret log in and keep the login
 * result in the client, while a missing id or secret makes the login fail.
 */
package kd.bos.service.metadata;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.stub.RemoteTenantServer;

class HttpUtilsTest {
  static final String BASE = RemoteTenantServer.start();

  @Test
  void logsInWithAnAppTokenAndKeepsTheLoginResult() throws Exception {
    HttpClientKeepCookiesUtils http = new HttpClientKeepCookiesUtils();
    assertTrue(HttpUtils.doLogin(http, BASE, "app", "secret", "t1", "a1", "alice", null, null));
    assertTrue(http.getLoginResult().contains("access_token"));
  }

  @Test
  void aRefusedAppTokenFailsTheLoginAndAnUnreadableReplyThrows() throws Exception {
    HttpClientKeepCookiesUtils http = new HttpClientKeepCookiesUtils();
    // With no app id and no secret, the app token comes back null rather than as an error.
    assertNull(HttpUtils.doGetAppToken(http, BASE, null, null, "t1", "a1", "en_US"));
    assertFalse(HttpUtils.doLogin(http, BASE, "app", null, "t1", "a1", "alice", "UserName", null));
    // The path under none/ gives a reply the helper cannot read, and that ends in a
    // RuntimeException rather than null.
    assertThrows(RuntimeException.class, () -> HttpUtils.doGetAppToken(http, BASE + "none/", "app", "secret", "t1", "a1", null));
  }
}
