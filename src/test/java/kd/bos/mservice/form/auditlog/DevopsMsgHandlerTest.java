/*
 * Files bugs through DevopsMsgHandler.createBugs against the local DmpServer stub, whose address
 * reaches the handler through the devops.host property. The tests check that a filed bug gets the
 * app's module route, the request context and a title cut from the message. They also check that
 * an app with no module files nothing, and that a refused or silent host yields a failed result
 * rather than an exception or a hang.
 */
package kd.bos.mservice.form.auditlog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.stub.DmpServer;

class DevopsMsgHandlerTest {
  @BeforeAll
  static void startDmp() {
    System.setProperty("devops.host", DmpServer.start());
    // Registering module m-6 for bill_app is what gives bugs of that app their route.
    DmpServer.addModule("bill_app", "m-6");
  }

  @AfterAll
  static void forgetDmp() {
    System.clearProperty("devops.host");
  }

  /** The handler as the audit framework creates it, with the context of the audited request. */
  static DevopsMsgHandler handler() {
    // These context values reappear in the bug's dataenv and in the first line of its description.
    ContextParam cp = new ContextParam();
    cp.setDomainUrl("http://tenant.example/ierp");
    cp.setTenantid("t6");
    cp.setAccountId("a6");
    cp.setTraceId("trace6");
    cp.setUserId("u6");
    return new DevopsMsgHandler(cp);
  }

  @Test
  void anExceededPerformanceAuditIsFiledAsABugOfTheAppsModule() {
    // The title keeps the message from the marker text through the closing parenthesis, drops the
    // leading "list " and trailing " tail", appends the operation "save", and is prefixed with the
    // bracketed marker.
    CreateBugResult result = handler().createBugs("bill_app", "bill_form", "Form", "save", "list 性能审计超标 A as B(x) tail");
    assertTrue(result.isSuccess());
    // The stub keeps the bugs of all tests, so the bug is picked out by the number the handler
    // returned.
    Map<String, Object> bug = DmpServer.getBugs().stream().filter(b -> result.getBugCode().equals(b.get("number"))).findFirst().get();
    assertEquals("m-6", bug.get("route"));
    assertEquals("【性能审计超标】性能审计超标 A as B(x)save", bug.get("name"));
    assertEquals("http://tenant.example/ierp", bug.get("dataenv"));
    // The description is the context line, a newline, then the whole message unchanged.
    assertEquals(" Tenantid:t6 Accountid:a6 TraceID:trace6 UserName:u6 \nlist 性能审计超标 A as B(x) tail", bug.get("bugdes"));

    String code = handler().createBugs("bill_app", "bill_form", "Form", "save", "性能审计超标 C as D(y) tail").getBugCode();
    assertEquals("【性能审计超标】性能审计超标 C as D(y)save", DmpServer.getBugs().stream().filter(b -> code.equals(b.get("number"))).findFirst().get().get("name"));
  }

  @Test
  void anAppWithoutModuleGetsNoBug() {
    // The stub's bug count is taken first so the test can show that nothing was filed.
    int filed = DmpServer.getBugs().size();
    CreateBugResult result = handler().createBugs("nomodule_app", "bill_form", "Form", "save", "性能审计超标");
    assertFalse(result.isSuccess());
    assertEquals("未找到应用对应的模块,模块简码:nomodule_app", result.getMessage());
    assertEquals(filed, DmpServer.getBugs().size());
  }

  @Test
  void aDmpThatIsDownOrNeverAnswersGivesAFailedResult() throws Exception {
    String dmp = System.getProperty("devops.host");
    try (ServerSocket silent = new ServerSocket(0)) {
      // Port 1 refuses the connection and so tests the down case.
      System.setProperty("devops.host", "http://127.0.0.1:1");
      assertFalse(handler().createBugs("bill_app", "bill_form", "Form", "save", "性能审计超标").isSuccess());
      // The bound socket is never read from, so the request gets no answer. The handler has to
      // give up on its own within the 30-second limit.
      System.setProperty("devops.host", "http://127.0.0.1:" + silent.getLocalPort());
      assertFalse(assertTimeoutPreemptively(Duration.ofSeconds(30), () -> handler().createBugs("bill_app", "bill_form", "Form", "save", "性能审计超标")).isSuccess());
    } finally {
      // Restored in finally so later tests reach the stub again.
      System.setProperty("devops.host", dmp);
    }
  }
}
