/*
 * Tests the action entry points of the form service against the forms and tfs_bill rows set up by
 * FormServiceImplTest. open creates a page through getConfig and returns its id, and action, json
 * and batch send client actions to it. The replies are JSON lists whose items carry a name under
 * "a" and parameters under "p". The tests cover loading and clicking, pages that are blank, timed
 * out, foreign, forbidden or changed, failing actions, CSRF tokens, child forms, service
 * operations, list selections and light analysis. After each test the request context and session
 * are replaced, so users, session ids and pages do not carry over.
 */
package kd.bos.mservice.form;

import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;
import static java.util.Collections.singletonMap;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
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
import kd.bos.entity.qing.QingData;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBackWraper;
import kd.bos.mvc.SessionManager;

class FormServiceActionsTest {
  /**
   * The same service instance as FormServiceImplTest, so pages and rows behave as they do there.
   */
  static final FormService FORMS = FormServiceImplTest.FORMS;

  @BeforeAll
  static void storeRows() {
    // Reuses the other class's row script, so the ids b1–b4 and the TFS bill numbers exist.
    FormServiceImplTest.storeRows();
  }

  @AfterEach
  void newRequest() {
    // Tests change the user id and global session id on the current context. A fresh context and a
    // reset session keep that from reaching the next test.
    RequestContext.set(new RequestContext());
    SessionManager.reset();
  }

  /** Opens a form as the client does; gives the page id. */
  static String open(String... keysAndValues) {
    // getConfig answers with JSON, and the new page id is read from it. keysAndValues alternate,
    // as in "formId", "tfs_bill".
    return (String) FormServiceImplTest.json(FORMS.getConfig(FormServiceImplTest.params(keysAndValues)), Map.class).get("pageId");
  }

  /** An action of the client: a method of a control, or of the form when the key is blank. */
  static Map<String, Object> action(String key, String methodName, Object... args) {
    // A blank key addresses the form itself, as the loadData calls do.
    Map<String, Object> action = new HashMap<>();
    action.put("key", key);
    action.put("methodName", methodName);
    action.put("args", Arrays.asList(args));
    return action;
  }

  static String json(Map<String, Object> action) {
    // batchInvokeAction takes a JSON array, so the single action is wrapped in a one-element list.
    return SerializationUtils.toJsonString(singletonList(action));
  }

  static List<?> batch(String pageId, Map<String, Object> action) {
    return list(FORMS.batchInvokeAction(pageId, json(action)));
  }

  static List<?> list(String json) {
    return FormServiceImplTest.json(json, List.class);
  }

  static Object name(List<?> actions, int index) {
    return ((Map<?, ?>) actions.get(index)).get("a");
  }

  static Map<?, ?> param(List<?> actions, int index) {
    // Returns the first parameter of the item at that index.
    return (Map<?, ?>) ((List<?>) ((Map<?, ?>) actions.get(index)).get("p")).get(0);
  }

  static String bill(String column, String where, Object value) {
    // Returns the column of the first matching row, or null when none matches.
    return DB.query(DBRoute.meta, "SELECT " + column + " FROM tfs_bill WHERE " + where + " = ?", new Object[] { value }, rs -> rs.next() ? rs.getString(1) : null);
  }

  @Test
  void batchInvokeActionLoadsThePageAndRunsTheOperationOfAClickedButton() {
    String pageId = open("formId", "tfs_bill", "pkId", "b2");
    List<?> loaded = batch(pageId, action("", "loadData"));
    assertEquals("setData", name(loaded, 0));
    assertEquals("TFS-002", param(loaded, 0).get("billno"));

    Map<String, Object> click = action("btnsave", "click");
    // postData carries the edited values along with the click, so the save writes TFS-002S to row
    // b2.
    click.put("postData", singletonList(singletonMap("billno", "TFS-002S")));
    List<?> saved = batch(pageId, click);
    assertEquals("ShowNotificationMsg", name(saved, 0));
    assertEquals(0, param(saved, 0).get("type"));
    assertEquals("TFS-002S", bill("billno", "id", "b2"));
  }

  @Test
  void batchInvokeActionAnswersABlankTimedOutOrForeignPageByItsOwnBranch() {
    // A blank page id answers showErrMsg without looking up any page.
    assertEquals("showErrMsg", name(list(FORMS.batchInvokeAction("", "[]")), 0));
    // Unknown page ids branch on their prefix: an id starting with "root" asks for the root page
    // to be refreshed, and any other id gets pagetimeout.
    assertEquals("refleshrootpage", param(batch("roottfs_gone", action("", "loadData")), 0).get("id"));
    assertEquals("pagetimeout", param(batch("tfs_gone", action("", "loadData")), 0).get("id"));
    // Confirming pagetimeout answers invalidPage and then closeWindow.
    List<?> closed = batch("tfs_gone", action("", "afterConfirm", "pagetimeout"));
    assertEquals("invalidPage", name(closed, 0));
    assertEquals("closeWindow", name(closed, 1));

    String pageId = open("formId", "tfs_bill");
    // The page was opened under another global session, so using it asks the user to log in again.
    RequestContext.get().setGlobalSessionId("tfs_other");
    Map<?, ?> relogin = param(batch(pageId, action("", "loadData")), 0);
    assertEquals("refleshrootpage", relogin.get("id"));
    assertEquals("长时间未操作，请重新登录", relogin.get("msg"));
  }

  @Test
  void batchInvokeActionStopsOnAForbiddenFormChangedRightsOrMetadataAndOnShareLinks() {
    String pageId = open("formId", "tfs_bill");
    // The property is a comma-separated list. tfs_bill is its second entry and still blocks the
    // form.
    System.setProperty("form.forbiddenrun", "x,tfs_bill");
    try {
      assertTrue(param(batch(pageId, action("", "loadData")), 0).get("msg").toString().contains("已被禁止运行"));
    } finally {
      System.clearProperty("form.forbiddenrun");
    }
    // The page is opened as user 99 with cancelRight and then used as user 1, which triggers the
    // changed-rights message.
    RequestContext.get().setUserId("99");
    String secret = open("formId", "tfs_secret", "cancelRight", "1");
    RequestContext.get().setUserId("1");
    assertTrue(param(batch(secret, action("", "loadData")), 0).get("msg").toString().contains("查询权限已发生变更"));

    String changed = open("formId", "tfs_bill", "runtimeMetaChanged", "true");
    assertTrue(param(batch(changed, action("", "loadData")), 0).get("msg").toString().contains("版本已经发生了变更"));

    String shared = open("formId", "tfs_bill", "shareId", "tfs_share");
    // On a shared page the click runs nothing and answers an empty list, while loadData still sets
    // the data.
    assertEquals(emptyList(), batch(shared, action("btnsave", "click")));
    assertEquals("setData", name(batch(shared, action("", "loadData")), 0));
  }

  @Test
  void aFailingActionComesBackAsTheActionOfItsException() {
    String pageId = open("formId", "tfs_bill");
    // bizError throws a plain KDBizException, so its message becomes the content of a
    // notification.
    List<?> business = batch(pageId, action("tfs_fail", "bizError", "单据已锁定"));
    assertEquals("ShowNotificationMsg", name(business, 0));
    assertEquals("单据已锁定", param(business, 0).get("content"));

    // ruleError carries an ErrorCode. It answers showMessage with a fixed caption in msg and the
    // thrown message in detail.
    List<?> rule = batch(pageId, action("tfs_fail", "ruleError", "公式有误"));
    assertEquals("showMessage", name(rule, 0));
    assertEquals("规则执行出错", param(rule, 0).get("msg"));
    assertEquals("公式有误", param(rule, 0).get("detail"));

    // An unknown method is not a business error, so the reply opens the bos_error form with
    // showErrMsg nested in its custom parameters.
    List<?> error = batch(pageId, action("tfs_fail", "noSuchAction"));
    assertEquals("showForm", name(error, 0));
    Map<?, ?> errorForm = param(error, 0);
    assertEquals("bos_error", errorForm.get("formId"));
    assertEquals("showErrMsg", name((List<?>) ((Map<?, ?>) errorForm.get("customParams")).get("bos_errorinfo"), 0));

    // With exception_showstacktrace set, showErrMsg comes back directly and its errorInfo holds
    // the stack trace.
    System.setProperty("exception_showstacktrace", "true");
    try {
      List<?> shown = batch(pageId, action("tfs_fail", "noSuchAction"));
      assertEquals("showErrMsg", name(shown, 0));
      assertTrue(param(shown, 0).get("errorInfo").toString().contains("java.lang.NoSuchMethodException"));
    } finally {
      System.clearProperty("exception_showstacktrace");
    }
  }

  @Test
  void aFailingActionOfALightExtensionFormGoesToItsExtensionPointInstead() {
    String pageId = open("formId", "tfs_light");
    // The failing click answers an empty list. The exception is handed to the extension point,
    // which stores it in TakenExceptions.last wrapped in an InvocationTargetException.
    assertEquals(emptyList(), batch(pageId, action("btnnone", "click")));
    Throwable taken = ((InvocationTargetException) TakenExceptions.last).getTargetException();
    assertSame(BosErrorCode.operateKeyNotValid, ((KDException) taken).getErrorCode());
  }

  @Test
  void webActionsMustBringBackTheCsrfTokenThatThePageHandedOut() {
    String pageId = open("formId", "tfs_bill");
    Map<String, Object> web = new HashMap<>();
    web.put("web", true);
    // A web request gets setCsrf first. The click's own reply follows at index 1.
    List<?> first = list(FORMS.batchInvokeAction(pageId, json(action("btnsubmit", "click")), web));
    assertEquals("setCsrf", name(first, 0));
    assertEquals(1, param(first, 1).get("type"));

    web.put("pagesign", "tfs_wrong");
    // A wrong pagesign is refused with showErrMsg at index 1. The "p" of item 0 in that reply is
    // the token that the next call then sends.
    List<?> refused = list(FORMS.batchInvokeAction(pageId, json(action("btnsubmit", "click")), web));
    assertEquals("showErrMsg", name(refused, 1));

    web.put("pagesign", ((Map<?, ?>) refused.get(0)).get("p"));
    assertEquals("ShowNotificationMsg", name(list(FORMS.batchInvokeAction(pageId, json(action("btnsubmit", "click")), web)), 1));
  }

  @Test
  void invokeActionRunsOneActionWithThePostedValues() {
    String pageId = open("formId", "tfs_bill");
    // No pkId was given, so the save creates a new row TFS-NEW1, which reads back with status A.
    String saved = FORMS.invokeAction(pageId, "btnsave", "click", new Object[0], singletonList(singletonMap("billno", "TFS-NEW1")));
    assertEquals(0, param(list(saved), 0).get("type"));
    assertEquals("A", bill("billstatus", "billno", "TFS-NEW1"));
    // invokeAction on an unknown page answers showErrMsg.
    assertEquals("showErrMsg", name(list(FORMS.invokeAction("tfs_gone", "", "loadData", new Object[0], null)), 0));
  }

  @Test
  void childFormStatesAndTheClosingOfAChildReachTheirPages() {
    // The parent is a root page, and the child names it as both root and parent.
    String parent = open("formId", "tfs_bill", "pageId", "roottfs_p1", "rootPageId", "roottfs_p1");
    String child = open("formId", "tfs_bill", "pkId", "b4", "pageId", "tfs_c1", "rootPageId", parent, "parentPageId", parent);
    // The posted state is held on the child page. The save after the session reset writes it to
    // row b4.
    assertEquals(emptyList(), FORMS.postChildFormStates(child, singletonList(singletonMap("billno", "TFS-004C"))));
    SessionManager.reset();
    FORMS.invokeOperation(child, "save");
    assertEquals("TFS-004C", bill("billno", "id", "b4"));
    // An unknown page also answers an empty list here, not an error.
    assertEquals(emptyList(), FORMS.postChildFormStates("tfs_gone", emptyList()));

    CloseCallBackWraper closed = new CloseCallBackWraper();
    closed.setPageId(parent);
    assertEquals(emptyList(), FORMS.closeCallBack(closed));
  }

  @Test
  void operationsRunOnOpenPagesLoadedOrNotAndRefuseUnknownKeys() {
    String pageId = open("formId", "tfs_bill", "pkId", "b3");
    // The service can run an operation on a page that has not loaded its data yet. The tfs_var
    // variable is passed along with submit.
    Map<String, Object> submitted = FORMS.invokeOperationFromService(pageId, "submit", singletonMap("tfs_var", "1"));
    assertTrue(submitted.get("operationResult").toString().contains("\"success\":true"));
    assertEquals("ShowNotificationMsg", name((List<?>) submitted.get("actionResult"), 0));

    batch(pageId, action("", "loadData"));
    // After loadData, a second submit of b3 reports success false. Audit then moves the row to
    // status C.
    assertTrue(FORMS.invokeResultOperation(pageId, "submit").contains("\"success\":false"));
    SessionManager.reset();
    assertEquals(0, param(FORMS.invokeOperation(pageId, "audit"), 0).get("type"));
    assertEquals("C", bill("billstatus", "id", "b3"));
    assertTrue(FORMS.invokeOperationFromService(pageId, "save").get("operationResult").toString().contains("\"success\":true"));

    // An unknown operation key throws KDException with operateKeyNotValid. An unknown page throws
    // an exception whose message ends with FORM_VIEW_NOT_FIND.
    assertSame(BosErrorCode.operateKeyNotValid, assertThrows(KDException.class, () -> FORMS.invokeOperation(pageId, "unknownop")).getErrorCode());
    assertTrue(assertThrows(RuntimeException.class, () -> FORMS.invokeOperationFromService("tfs_gone", "save")).getMessage()
        .endsWith(FormServiceImpl.FORM_VIEW_NOT_FIND));
  }

  @Test
  void listSelectedRowsAreThoseThatItsGridSelected() {
    String pageId = open("formId", "tfs_list");
    // The result is JSON text: "[]" until the grid selects rows, and always "[]" for a form that
    // is not a list.
    assertEquals("[]", FORMS.getListSelectedRows(pageId));
    batch(pageId, action("billlistap", "selectRows", Arrays.asList("b1", "b3")));
    assertEquals("[\"b1\",\"b3\"]", FORMS.getListSelectedRows(pageId));
    assertEquals("[]", FORMS.getListSelectedRows(open("formId", "tfs_bill")));
  }

  @Test
  void lightAnalysisReadsTheRowsOfAListUnderItsFilter() {
    String pageId = open("formId", "tfs_list");
    batch(pageId, action("", "loadData"));
    assertEquals("{\"columns\":[\"id\",\"billno\",\"billstatus\"]}", FORMS.getQingColumns(pageId, ""));
    // With the arguments 1 and 2 the query yields two rows.
    assertEquals(2, ((QingData) FORMS.getQingDataOfObject(pageId, "", 1, 2)).getRows().size());
    assertEquals("tfs_billanalysis", FORMS.getQingCtrlPlugin(pageId, "billlistap"));
    // A blank control key gets the fixed answer UNKOWN_PLUGIN, spelled as the service returns it.
    assertEquals("UNKOWN_PLUGIN", FORMS.getQingCtrlPlugin(pageId, ""));
    assertEquals(Arrays.asList("id", "billno", "billstatus"), ((Map<?, ?>) FORMS.newQingAnalysisTemplate(pageId, "billlistap")).get("columns"));
    // A control that is not a light-analysis control gives a null template, and its columns call
    // returns a message instead.
    assertNull(FORMS.newQingAnalysisTemplate(pageId, "tfs_none"));
    assertTrue(FORMS.getQingColumns(pageId, "tfs_none").contains("is not instanceof IQingAnalysis"));

    assertEquals("false", FORMS.isFilterChanged(pageId));
    // Setting a filter on the grid makes isFilterChanged answer "true" and fills the list view's
    // filter parameter.
    batch(pageId, action("billlistap", "setFilterParameter", "{\"billno\":\"TFS-001\"}"));
    assertEquals("true", FORMS.isFilterChanged(pageId));
    assertEquals(singletonMap("billno", "TFS-001"), FORMS.getListViewFilterParameter(pageId));
    assertEquals("tfs_bill", ((Map<?, ?>) FORMS.getQingQueryContext(pageId)).get("entity"));

    String rows = "{\"rows\":[[\"b1\",\"TFS-001\",\"B\"]]}";
    // createPage builds a new page from the query filter parameter. That page starts with an
    // unchanged filter, yet its data is already limited to TFS-001, the only row left.
    String byControl = FORMS.createPage(FORMS.getQingQueryFilterParameter(pageId, "billlistap"));
    assertEquals("false", FORMS.isFilterChanged(byControl));
    assertEquals(rows, FORMS.getQingData(byControl, "billlistap", 0, 10));
    assertEquals(rows, FORMS.getQingData(FORMS.createPage(FORMS.getQingQueryFilterParameter(pageId, "")), "", 0, 10));
    // A controlKey that names no control on tfs_list makes createPage throw.
    assertThrows(KDException.class, () -> FORMS.createPage("{\"formId\":\"tfs_list\",\"controlKey\":\"tfs_none\"}"));
  }
}
