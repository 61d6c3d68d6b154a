/*
 * Drives the tenant API dispatch service against a local HTTP server whose replies report the
 * request it received. The tests check routing by tenant code or org id, access-token caching and
 * renewal, and the error messages. The @BeforeAll step registers three tenants, their data-source
 * links and two users in the meta database. @BeforeEach signs in as user 7201, so tokens the
 * service caches land under keys such as ct1_ct1_7201. Tests that plant or remove tokens share
 * that cache, and cacheToken writes entries in the JSON shape the service reads back.
 */
package kd.bos.service.ctsy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.ctsy.api.ICtsyApiDispatchService;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.encrypt.EncrypterFactory;
import kd.bos.exception.KDBizException;
import kd.bos.service.DispatchService;
import kd.bos.service.ServiceFactory;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.stub.RemoteTenantServer;

class CtsyApiDispatchServiceImplTest {
  static final ICtsyApiDispatchService SERVICE = ServiceFactory.getService(ICtsyApiDispatchService.class);
  static String base;

  @BeforeAll
  static void tenants() {
    base = RemoteTenantServer.start();
    String port = base.replaceAll(".*:(\\d+)/.*", "$1");
    // Each row is tenant number, code, a flag and an org id: ct1 owns org 7001, ct2 alone has flag
    // "0" and is the tenant later refused as unavailable, and ct3 has no org.
    Object[][] tenants = { { 7101, "ct1", "1", 7001L }, { 7102, "ct2", "0", null }, { 7103, "ct3", "1", null } };
    for (Object[] t : tenants) {
      // The code fills two columns, the display name is N- plus the code, which is the name the
      // unavailable-tenant message quotes, and the app secret goes in through the platform
      // encrypter; the last value is the org id, null for ct2 and ct3.
      DB.execute(DBRoute.meta, "INSERT INTO ctsy_tenant VALUES (?, ?, ?, ?, ?, 'http://127.0.0.1', ?, '/ierp', 'app', ?, 'admin', ?)",
          new Object[] { t[0], "N-" + t[1], t[1], t[1], t[2], port, EncrypterFactory.getEncrypter().encode("secret"), t[3] });
    }
    // Both links point at the local server; ct1's is of the AccessToken kind, while ct3's is of
    // another kind.
    DB.execute(DBRoute.meta, "INSERT INTO isc_database_link VALUES ('ct1_ds', 'IERP-API2.0(AccessToken)', 'ct1', 'ct1', ?), "
        + "('ct3_ds', 'IERP-API1.0', 'ct3', 'ct3', ?)", new Object[] { base, base });
    // User 7201 has a name and a phone; 7202 has neither, which the fallback test relies on.
    DB.execute(DBRoute.meta, "INSERT INTO bos_user VALUES (7201, 'u7201', 'bob', '13900000000'), (7202, 'u7202', NULL, NULL)");
  }

  @BeforeEach
  void user() {
    RequestContext.get().setUserId("7201");
  }

  /**
   * Writes a token straight into the CtApiAccessToken cache, in the per-account region and under a
   * tenant_account_user key. A test can then make the service find an expired token (expireTime 1)
   * or one that never expires but is rejected by the server (Long.MAX_VALUE).
   */
  static void cacheToken(String key, String token, long expireTime) {
    CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("CtApiAccessToken", null)
        .put(RequestContext.get().getAccountId() + "_CtApiAccessToken", key, "{\"access_token\":\"" + token + "\",\"expire_time\":" + expireTime + "}");
  }

  @Test
  void getThroughTheDispatcherSendsTheQueryWithAToken() {
    // Going through DispatchService by factory class and service name reaches the service the way
    // remote callers do, not only through ServiceFactory.
    DispatchService dispatch = ServiceLookup.lookup(DispatchService.class, "BOS.bos");
    String reply = (String) dispatch.invoke("kd.bos.service.ServiceFactory", "CtsyApiDispatchService", "get", "ct1", "ct1", "demo/echo",
        Collections.singletonMap("a", 1));
    // The server reports the path as the tenant's context /ierp, then /kapi/, then the given path,
    // and the integer query value 1 arrives as the string "1".
    assertTrue(reply.contains("\"path\":\"/ierp/kapi/demo/echo\"") && reply.contains("\"query\":{\"a\":\"1\"}"), reply);
  }

  @Test
  void postSendsTheJsonBodyAndCallerHeadersOverrideTheToken() {
    String reply = SERVICE.post("ct1", "ct1", "demo/save", "{\"name\":\"x\"}");
    assertTrue(reply.contains("\"body\":{\"name\":\"x\"}") && reply.contains("\"method\":\"POST\""), reply);
    // A caller header named accessToken replaces the cached token, so a value the server does not
    // know makes the call fail with the server's message.
    Map<String, String> forged = Collections.singletonMap("accessToken", "forged");
    KDBizException e = assertThrows(KDBizException.class, () -> SERVICE.post("ct1", "ct1", "demo/save", "{}", false, null, forged));
    assertEquals("accessToken is invalid or expired", e.getMessage());
  }

  @Test
  void orgIdsResolveToTheirTenant() {
    // Org 7001 is ct1's org, so org-based calls reach that tenant, and both getUrl forms give
    // ct1's data-source URL.
    assertTrue(SERVICE.get(7001L, "demo/org", new HashMap<>()).contains("/ierp/kapi/demo/org"));
    assertEquals(base, SERVICE.getUrl("ct1", "ct1"));
    assertEquals(base, new CtsyApiDispatchServiceImpl().getUrl(7001L));
    // No tenant row carries org 7999.
    KDBizException e = assertThrows(KDBizException.class, () -> SERVICE.post(7999L, "demo/org", "{}"));
    assertEquals("根据组织ID未获取到租户配置信息。", e.getMessage());
  }

  @Test
  void unknownAndDisabledTenantsAreRefused() {
    // A code with no tenant row and a tenant that exists but is switched off fail with different
    // messages; only the second quotes the display name.
    assertEquals("找不到租户信息。", assertThrows(KDBizException.class, () -> SERVICE.getAccessToken("nosuch", "nosuch")).getMessage());
    assertEquals("租户“N-ct2”配置信息不可用。", assertThrows(KDBizException.class, () -> SERVICE.get("ct2", "ct2", "x", null)).getMessage());
  }

  @Test
  void tokenIsCachedUntilItsExpireTimeOrRemoval() {
    // The second call gets the same token from the cache. Planting one with expireTime 1 makes the
    // next call sign in again, and removeAccessToken with the same key forces yet another new
    // token.
    String first = SERVICE.getAccessToken("ct1", "ct1");
    assertEquals(first, SERVICE.getAccessToken("ct1", "ct1"));
    cacheToken("ct1_ct1_7201", "old", 1L);
    String renewed = SERVICE.getAccessToken("ct1", "ct1");
    assertNotEquals("old", renewed);
    assertNotEquals(first, renewed);
    CtsyApiDispatchServiceImpl.removeAccessToken("ct1_ct1_7201");
    assertNotEquals(renewed, SERVICE.getAccessToken("ct1", "ct1"));
  }

  @Test
  void refusedTokenIsEvictedSoTheNextCallSignsInAgain() {
    // The first call sends the rejected token and throws, dropping that cache entry, so the second
    // call signs in afresh and succeeds.
    cacheToken("ct1_ct1_7201", "forged", Long.MAX_VALUE);
    assertThrows(KDBizException.class, () -> SERVICE.get("ct1", "ct1", "demo/echo", null));
    assertTrue(SERVICE.get("ct1", "ct1", "demo/echo", null).contains("\"status\":true"));
  }

  @Test
  void loginUserFallsBackToTheTenantUser() {
    // User 7202 has no name or phone, yet calls succeed with and without the extra boolean flag,
    // and the token is cached under the tenant's admin user.
    RequestContext.get().setUserId("7202");
    assertTrue(SERVICE.get("ct1", "ct1", "demo/echo", null).contains("\"status\":true"));
    assertTrue(SERVICE.get("ct1", "ct1", "demo/echo", null, true).contains("\"status\":true"));
    assertNotNull(CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("CtApiAccessToken", null).get(RequestContext.get().getAccountId() + "_CtApiAccessToken", "ct1_ct1_admin"));
    // User 7299 has no bos_user row, and token fetching fails with an authentication error.
    RequestContext.get().setUserId("7299");
    assertTrue(assertThrows(KDBizException.class, () -> SERVICE.getAccessToken("ct1", "ct1")).getMessage().startsWith("API认证失败"));
  }

  @Test
  void invokeWebApiCallsTheIntegrationServiceWithTheTenantDataSource() {
    // The integer page 2 comes back from the server as the string "2", and the body map arrives as
    // sent.
    Map<String, Object> query = new HashMap<>(Collections.singletonMap("page", 2));
    // Org 7001 resolves to ct1; the reply is a map whose data entry holds what the server
    // received.
    Map<?, ?> reply = (Map<?, ?>) SERVICE.invokeWebApiByOrgId(7001L, "api_save", Collections.singletonMap("k", "v"), null, query);
    Map<?, ?> data = (Map<?, ?>) reply.get("data");
    assertEquals("/ierp/kapi/api_save", data.get("path"));
    assertEquals(Collections.singletonMap("page", "2"), data.get("query"));
    assertEquals(Collections.singletonMap("k", "v"), data.get("body"));
  }

  @Test
  void invokeWebApiEvictsARefusedTokenAndNeedsADataSource() {
    // Unlike get, invokeWebApi reports the rejected token as errorCode 401 in its reply map
    // instead of throwing, and it drops the entry, so the second call gives 0.
    cacheToken("ct1_ct1_7201", "forged", Long.MAX_VALUE);
    assertEquals("401", ((Map<?, ?>) SERVICE.invokeWebApi("ct1", "ct1", "api", null)).get("errorCode"));
    assertEquals("0", ((Map<?, ?>) SERVICE.invokeWebApi("ct1", "ct1", "api", null)).get("errorCode"));
    // ct3's only link is of the IERP-API1.0 kind, and the call is refused with a no-data-source
    // message naming tenant and data centre.
    KDBizException e = assertThrows(KDBizException.class, () -> SERVICE.invokeWebApi("ct3", "ct3", "api", null));
    assertEquals("租户ID(ct3)、数据中心(ct3)未找到租户对应的数据源，请联系管理员。", e.getMessage());
  }
}
