/*
 * Drives the form service looked up from ServiceFactory through its main paths: it builds page
 * configs from request parameters, serves stored configs by page id or by cached show parameter,
 * releases pages by session, root or child, and checks page owners and guests. The form rows come
 * from a SQL script that runs before the tests. After every test a fresh RequestContext replaces
 * the old one, so a user id, client or global session id set inside a test does not carry over.
 * Each test opens pages under its own ids (roottfs1, roottfs2, ...). Tests that release pages call
 * SessionManager.reset() before checking with isOpen.
 */
package kd.bos.mservice.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.cache.RootPageCache;
import kd.bos.mvc.cache.TempShowParamCache;
import kd.bos.service.ServiceFactory;

class FormServiceImplTest {
  /**
   * The cast runs when the class initializes, so a lookup that returns another type fails every
   * test with an initialization error.
   */
  static final FormService FORMS = (FormService) ServiceFactory.getService("FormService");

  private static boolean stored;

  /** Stores the rows of the form-service tests, once per run. */
  @BeforeAll
  static synchronized void storeRows() {
    // The flag is set only after the script returns, so a script that throws leaves it false and
    // the next call runs it again.
    if (!stored) {
      DB.execute(DBRoute.meta, "RUNSCRIPT FROM 'classpath:/form/forms.sql'");
      stored = true;
    }
  }

  @AfterEach
  void newContext() {
    // Without this, settings such as user "99" or client "mobile" from one test would still hold
    // in the next.
    RequestContext.set(new RequestContext());
  }

  /**
   * Arguments alternate key, value: params("formId", "tfs_bill", "pkId", "b1") gives
   * {formId=tfs_bill, pkId=b1}. An odd count throws ArrayIndexOutOfBoundsException on the last
   * key, and a repeated key keeps its last value.
   */
  static Map<String, Object> params(String... keysAndValues) {
    Map<String, Object> params = new HashMap<>();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      params.put(keysAndValues[i], keysAndValues[i + 1]);
    }
    return params;
  }

  static <T> T json(String json, Class<T> type) {
    return SerializationUtils.fromJsonString(json, type);
  }

  /**
   * A page counts as open while the current session still returns a view for its id.
   */
  static boolean isOpen(String pageId) {
    return SessionManager.getCurrent().getView(pageId) != null;
  }

  @Test
  void getConfigOpensAFormInTheStatusOfItsBill() {
    // Bill b1 from the script is in SUBMIT status, and the config carries that status along with
    // the app id. It also carries a page id starting with "root" that is registered as an open
    // view.
    Map<?, ?> config = json(FORMS.getConfig(params("formId", "tfs_bill", "pkId", "b1")), Map.class);
    assertEquals("tfs_bill", config.get("formId"));
    assertEquals("tfsapp", config.get("appId"));
    assertEquals("SUBMIT", config.get("billStatus"));
    assertEquals("http://127.0.0.1/yzj", config.get("yzjUrl"));
    assertTrue(((String) config.get("pageId")).startsWith("root"));
    assertTrue(isOpen((String) config.get("pageId")));
  }

  @Test
  void getConfigOfAFormThatIsRefusedGivesItsErrorPage() {
    // A refused form is answered with the config of the error form bos_forbidden, which names the
    // refused form in its custom params and its cancel message.
    Map<?, ?> config = json(FORMS.getConfig(params("formId", "tfs_secret")), Map.class);
    assertEquals("bos_forbidden", config.get("formId"));
    assertEquals("受控表单", ((Map<?, ?>) config.get("customParams")).get("formName"));
    assertTrue(((String) config.get("cancelMessage")).contains("受控表单"));

    // Under user 99 the same form opens as itself, so the refusal depends on the user.
    RequestContext.get().setUserId("99");
    assertEquals("tfs_secret", json(FORMS.getConfig(params("formId", "tfs_secret")), Map.class).get("formId"));

    RequestContext.get().setClient("mobile");
    config = json(FORMS.getConfig(params("formId", "tfs_nosuchform")), Map.class);
    assertEquals("bos_notfound", config.get("formId"));
    assertEquals("找不到页面", config.get("caption"));
  }

  @Test
  void getConfigRefusesShareLinksCardsAndOldDevPortalWithAMessage() {
    // With a shareId the answer is an error object of type FORBIDDEN, not the bos_forbidden form.
    String shared = FORMS.getConfig(params("formId", "tfs_secret", "shareId", "sh1"));
    assertTrue(shared.contains("\"errorType\":\"FORBIDDEN\""));
    assertTrue(FORMS.getConfig(params("formId", "tfs_card")).contains("\"errorType\":\"UNSUPPORTED\""));
    // Cleared in finally so later tests see the property unset even when the assertion fails.
    System.setProperty("open.url.param.check", "true");
    try {
      assertTrue(FORMS.getConfig(params("formId", "pc_devportal_main")).contains("\"a\":\"showErrMsg\""));
    } finally {
      System.clearProperty("open.url.param.check");
    }
  }

  @Test
  void getConfigByPageIdGivesTheStoredConfigAndKeepsTheRootPage() {
    // Passing isComeRemoteOpenWindow with an explicit page id makes the config retrievable later
    // under that id, as the next lines expect.
    String json = FORMS.getConfig(params("formId", "tfs_bill", "pageId", "roottfs1", "rootPageId", "roottfs1", "isComeRemoteOpenWindow", "true"));
    RootPageCache.addDelayClearPageId("roottfs1");
    assertEquals(json, FORMS.getConfigByPageId("roottfs1"));
    // Fetching the stored config removes the delayed-clear mark that was set just before.
    assertFalse(RootPageCache.isExistDelayClearPageId("roottfs1"));
    // An unknown page id gives an empty string, not an exception.
    assertEquals("", FORMS.getConfigByPageId("roottfs_none"));
  }

  @Test
  void getConfigByPageIdThatFailsReportsTheCaughtErrorWhenStackTracesAreShown() {
    // The caught NullPointerException is named in the KDException message only while
    // exception_showstacktrace is "true".
    assertFalse(assertThrows(KDException.class, () -> FORMS.getConfigByPageId(null)).getMessage().contains("NullPointerException"));
    System.setProperty("exception_showstacktrace", "true");
    try {
      assertTrue(assertThrows(KDException.class, () -> FORMS.getConfigByPageId(null)).getMessage().contains("NullPointerException"));
    } finally {
      System.clearProperty("exception_showstacktrace");
    }
  }

  @Test
  void getConfigByParameterOpensTheCachedParameterOfTheSameSessionOnly() {
    FormShowParameter parameter = new FormShowParameter();
    parameter.setFormId("tfs_bill");
    parameter.setSessionId("session");
    // The parameter is cached under its key with session id "session". The first lookup runs
    // before the test sets any global session id on the context.
    TempShowParamCache.put("tfs_c1", parameter);
    Map<?, ?> config = json(FORMS.getConfigByParameter("tfs_c1"), Map.class);
    assertEquals("tfs_bill", config.get("formId"));

    // After the global session id changes, the same key answers with an error text instead of a
    // config.
    RequestContext.get().setGlobalSessionId("other");
    assertTrue(FORMS.getConfigByParameter("tfs_c1").contains("Illegal session access"));
    assertTrue(FORMS.getConfigByParameter("tfs_none").contains("formshowparam not found in cache"));
  }

  @Test
  void createConfigAddsUserJsAndLanguageVersions() {
    FormShowParameter parameter = new FormShowParameter();
    parameter.setFormId("tfs_bill");
    // createConfig is called on FormConfigService directly. It fills userId from the context ("1"
    // by default), version strings, and a page id on the parameter that then shows as open.
    Map<String, Object> config = ((kd.bos.form.FormConfigService) ServiceFactory.getService("FormConfigService")).createConfig(parameter);
    assertEquals("1", config.get("userId"));
    assertTrue(((String) config.get("jsVersion")).endsWith(".2024-03-01 00:00:00:000"));
    assertTrue(((String) config.get("version")).startsWith("3.zh_CN.0"));
    assertTrue(isOpen(parameter.getPageId()));
  }

  @Test
  void getAppIdAndMetadata() {
    assertEquals("tfsapp", FORMS.getAppId("tfs_bill"));
    // The id "any" still yields an empty JSON object.
    assertEquals("{}", FORMS.getMetadata("any").trim());
  }

  @Test
  void sessionEndClosesThePagesOfTheSession() {
    // Pages are opened under two global session ids, and ending tfs_s1 closes only the page opened
    // under it.
    RequestContext.get().setGlobalSessionId("tfs_s1");
    FORMS.getConfig(params("formId", "tfs_bill", "pageId", "roottfs2", "rootPageId", "roottfs2"));
    RequestContext.get().setGlobalSessionId("tfs_s2");
    FORMS.getConfig(params("formId", "tfs_bill", "pageId", "roottfs3", "rootPageId", "roottfs3"));
    FORMS.sessionEnd("tfs_s1");
    SessionManager.reset();
    assertFalse(isOpen("roottfs2"));
    assertTrue(isOpen("roottfs3"));
  }

  @Test
  void releaseRootPageByPageKeepsTheRootForLaterElseClearsIt() {
    FORMS.getConfig(params("formId", "tfs_bill", "pageId", "roottfs4", "rootPageId", "roottfs4"));
    FORMS.getConfig(params("formId", "tfs_bill", "pageId", "tfs_child4", "rootPageId", "roottfs4", "parentPageId", "roottfs4"));
    FORMS.getConfig(params("formId", "tfs_bill", "pageId", "tfs_child5", "rootPageId", "roottfs4", "parentPageId", "roottfs4"));
    // Releasing one child closes that child alone; its sibling under the same root stays open.
    FORMS.releaseRootChildrenPage("tfs_child5");
    SessionManager.reset();
    assertFalse(isOpen("tfs_child5"));
    assertTrue(isOpen("tfs_child4"));

    // With true the root's children close but the root stays open and is marked for delayed
    // clearing; with false the root itself closes.
    FORMS.releaseRootPage("roottfs4", true);
    SessionManager.reset();
    assertFalse(isOpen("tfs_child4"));
    assertTrue(isOpen("roottfs4"));
    assertTrue(RootPageCache.isExistDelayClearPageId("roottfs4"));

    FORMS.releaseRootPage("roottfs4", false);
    SessionManager.reset();
    assertFalse(isOpen("roottfs4"));
  }

  @Test
  void releaseCheckKeepsThePagesOfAnotherSession() {
    FORMS.getConfig(params("formId", "tfs_bill", "pageId", "roottfs6", "rootPageId", "roottfs6"));
    RequestContext.get().setGlobalSessionId("tfs_other");
    // With the release check on, a release from another global session is ignored, so roottfs6
    // stays open.
    System.setProperty("bos.formaction.releasecheck.enable", "true");
    try {
      FORMS.releaseRootPage("roottfs6", false);
    } finally {
      System.clearProperty("bos.formaction.releasecheck.enable");
    }
    SessionManager.reset();
    assertTrue(isOpen("roottfs6"));
  }

  @Test
  void logOffOpensTheLogoutUrl() {
    // logOff returns a list of actions; the first opens a URL given as the first entry of its
    // parameter list.
    Map<?, ?> action = (Map<?, ?>) FORMS.logOff("p", "s").get(0);
    assertEquals("openUrl", action.get("a"));
    assertEquals("auth/logout.do", ((Map<?, ?>) ((List<?>) action.get("p")).get(0)).get("url"));
  }

  @Test
  void checkPageIdAcceptsTheOwnerAndUnknownPages() {
    FORMS.getConfig(params("formId", "tfs_bill", "pageId", "roottfs7", "rootPageId", "roottfs7"));
    assertTrue(FORMS.checkPageId("roottfs7"));
    // An unknown page id is accepted as well; only a known page of another user ("2") is refused.
    assertTrue(FORMS.checkPageId("roottfs_none"));
    RequestContext.get().setUserId("2");
    assertFalse(FORMS.checkPageId("roottfs7"));
  }

  @Test
  void checkGuestAccessLetsGuestsUseWhiteListedAndAnonymousFormsOnly() {
    // The default user is not a guest, so even bos_list is refused; user id "-1" is the guest
    // case.
    assertFalse(FORMS.checkGuestAccess("bos_list"));
    RequestContext.get().setUserId("-1");
    assertTrue(FORMS.checkGuestAccess("bos_list"));
    assertTrue(FORMS.checkGuestAccess("tfs_guest"));
    assertFalse(FORMS.checkGuestAccess("tfs_bill"));
    assertFalse(FORMS.checkGuestAccess("tfs_nosuchform"));
    // The whitelist is comma separated, so "x,tfs_bill" admits tfs_bill, which was refused above.
    System.setProperty("security.meta.guestwhitelist", "x,tfs_bill");
    try {
      assertTrue(FORMS.checkGuestAccess("tfs_bill"));
    } finally {
      System.clearProperty("security.meta.guestwhitelist");
    }
  }

  @Test
  void lookupsOfThemesControlSchemasAndAttachments() {
    assertEquals(".kd-theme{color:#333}", FORMS.getThemeCSS("tfs_theme"));
    assertEquals("7", FORMS.getCustomCtlVersion("tfs_schema1"));
    // A schema id with no row gives an empty version string.
    assertEquals("", FORMS.getCustomCtlVersion("tfs_none"));
    List<Map<String, Object>> attachments = FORMS.getAttachmentUrlsByPkId("tfs_cs1");
    assertEquals("http://127.0.0.1/a.png", attachments.get(0).get("url"));
    // A blank pk id gives an empty list rather than an error.
    assertEquals(Collections.emptyList(), FORMS.getAttachmentUrlsByPkId(""));
  }

  @Test
  void yzjChatCallbackAndAICommandAnswerPlainly() {
    assertTrue(FORMS.yzjChatCallbackAction(Collections.singletonMap("groupId", "g1")).contains("\"success\":true"));
    // The test only requires that pushing the command does not throw.
    FORMS.pushAICommand("t", "1", "c");
  }
}
