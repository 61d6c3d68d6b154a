/*
 * Tests the before and after phases of a package deploy and the rebuild of forms and apps whose
 * metadata version differs from their runtime version. Fixture rows come from a classpath SQL
 * script, and apps are queued through DeployPackageApp.addAfterRebuildApps. The tests then run
 * DeployPackageServiceImpl or DeployPackageApp and read the phase record from
 * T_BAS_DEPLOYPACKAGEINFO through record. Each item's messages are read through messages. The
 * queue of after-rebuild apps is class-level state: a rebuild takes off the apps it handled, which
 * is why a second pass no longer lists them.
 */
package kd.bos.service.upgrade.after;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.DeployPackageParam;
import kd.bos.service.upgrade.DeployPackageType;
import kd.bos.service.upgrade.entity.BuildResult;
import kd.bos.service.upgrade.entity.DeployInfo;
import kd.bos.service.upgrade.entity.DeployState;
import kd.bos.service.upgrade.entity.UpGradeScript;

class DeployPackageServiceImplTest {

  /**
   * The same task id with a different type gives a separate phase record, keyed by the type's
   * stored value.
   */
  private static DeployPackageParam param(long taskId, DeployPackageType type) {
    DeployPackageParam param = new DeployPackageParam(taskId, "1.0.0", "rebuild_isv", "rebuild_pkg");
    param.setType(type.getValue());
    return param;
  }

  /** The record of the task's phase: status and content. */
  private static Object[] record(long taskId, DeployPackageType type) {
    // Status is read as an int so it compares equal to the int literals in the assertions.
    return DB.query(DBRoute.meta, "select FSTATUS, FCONTENT from T_BAS_DEPLOYPACKAGEINFO where FTASKID = ? and FTYPE = ?",
        new Object[] { taskId, type.getValue() }, rs -> rs.next() ? new Object[] { rs.getInt(1), rs.getString(2) } : null);
  }

  /**
   * Runs a query with one parameter and returns the first column of the first row, or null when
   * there is no row.
   */
  private static String value(String sql, String key) {
    return DB.query(DBRoute.meta, sql, new Object[] { key }, rs -> rs.next() ? rs.getString(1) : null);
  }

  private static List<String> messages(List<?> results, String number) {
    List<String> messages = new ArrayList<>();
    for (Object r : results) {
      // Results arrive either as BuildResult objects or, after parsing the stored JSON content, as
      // JSONObjects. Both are mapped to BuildResult before being matched by number.
      BuildResult result = r instanceof BuildResult ? (BuildResult) r : ((JSONObject) r).toJavaObject(BuildResult.class);
      if (number.equals(result.getNumber())) {
        messages.add(result.getMessage());
      }
    }
    return messages;
  }

  @Test
  void beforeAndAfterRebuildWhatDiffersFromItsRuntimeVersionAndRecordIt() {
    // Reloads the fixture forms and apps, so each test starts from the same metadata.
    DB.execute(DBRoute.meta, "RUNSCRIPT FROM 'classpath:/upgrade/rebuild.sql'");
    DeployInfo.checkCreateTable();
    long taskId = DB.genGlobalLongId();
    // Queues two apps for rebuild after deploy; below, rebuild_app ends up in success and gone_app
    // in failed.
    DeployPackageApp.addAfterRebuildApps(new HashSet<>(Arrays.asList("rebuild_app", "gone_app")));
    DeployPackageServiceImpl service = new DeployPackageServiceImpl();

    service.deployPackageBefore(param(taskId, DeployPackageType.Before));
    // Status 1 marks a phase that completed; the failing-phase test below shows status 0.
    assertEquals(1, record(taskId, DeployPackageType.Before)[0]);

    service.deployPackageAfter(param(taskId, DeployPackageType.After));
    Object[] after = record(taskId, DeployPackageType.After);
    assertEquals(1, after[0]);
    String content = (String) after[1];
    // The stored content has text before the JSON object, so parsing starts at the first brace.
    JSONObject result = JSON.parseObject(content.substring(content.indexOf('{')));
    JSONArray success = result.getJSONArray("success");
    JSONArray failed = result.getJSONArray("failed");
    // count equals the sizes of success and failed added together. The status is false here, where
    // failed is not empty.
    assertEquals(result.getIntValue("count"), success.size() + failed.size());
    assertFalse(result.getBooleanValue("status"));
    assertTrue(messages(success, "rebuild_bill").get(0).startsWith("rebuild_bill:重建单据 BUILD SUCCESSFUL!"));
    assertTrue(messages(failed, "broken_bill").get(0).contains("BUILD FAILED"));
    // same_bill already matches its runtime version, so it appears in neither list.
    assertTrue(messages(success, "same_bill").isEmpty() && messages(failed, "same_bill").isEmpty());
    assertEquals(1, messages(success, "rebuild_app").size());
    assertEquals(1, messages(failed, "gone_app").size());
    // After the rebuild, the stored versions read 5 for rebuild_bill and 2 for rebuild_app.
    assertEquals("5", value("select version from bos_formmeta where id = ?", "rebuild_bill"));
    assertEquals("2", value("select version from bos_appmeta where id = ?", "rebuild_app"));

    // rebuilt forms now match their runtime version, and the queued apps were taken off the queue
    Map<String, Object> again = service.rebuildAllDiffVer(param(taskId, DeployPackageType.After), null);
    assertTrue(messages((List<?>) again.get("success"), "rebuild_bill").isEmpty());
    // broken_bill fails again on the second pass.
    assertEquals(1, messages((List<?>) again.get("failed"), "broken_bill").size());
    assertTrue(messages((List<?>) again.get("success"), "rebuild_app").isEmpty());
    assertTrue(messages((List<?>) again.get("failed"), "gone_app").isEmpty());
  }

  @Test
  void aRebuildOfListedAppsLeavesTheOtherQueuedAppsQueued() {
    DB.execute(DBRoute.meta, "RUNSCRIPT FROM 'classpath:/upgrade/rebuild.sql'");
    // Queues two apps but lists only rebuild_app in the parameter.
    DeployPackageApp.addAfterRebuildApps(new HashSet<>(Arrays.asList("rebuild_app", "later_app")));
    DeployPackageParam param = param(DB.genGlobalLongId(), DeployPackageType.After);
    param.setAppList(Arrays.asList("rebuild_app"));
    DeployPackageApp app = new DeployPackageApp();
    // RebuildAllApp with an app list rebuilds only rebuild_app, giving count 1. A Deploy rebuild
    // then takes the remaining queue, where later_app fails, again with count 1.
    assertEquals(1, app.rebuildAllAppMeta(param, null, new DeployState(1), RebuildType.RebuildAllApp).get("count"));
    Map<String, Object> queued = app.rebuildAllAppMeta(param, null, new DeployState(1), RebuildType.Deploy);
    assertEquals(1, queued.get("count"));
    assertEquals(1, messages((List<?>) queued.get("failed"), "later_app").size());
  }

  @Test
  void aFailedPhaseIsRecordedWithStatusZeroInsteadOfThrown() {
    // Dropping the deploy-info table makes the before phase fail. The finally block recreates and
    // upgrades the table so later tests find it.
    DB.execute(DBRoute.meta, "drop table if exists T_BAS_DEPLOYINFO");
    long taskId = DB.genGlobalLongId();
    try {
      new DeployPackageServiceImpl().deployPackageBefore(param(taskId, DeployPackageType.Before));
    } finally {
      DeployInfo.checkCreateTable();
      UpGradeScript.executeScript();
    }
    Object[] before = record(taskId, DeployPackageType.Before);
    // deployPackageBefore does not throw the failure; it stores status 0 with error text that
    // names the missing table.
    assertEquals(0, before[0]);
    assertTrue(((String) before[1]).contains("T_BAS_DEPLOYINFO"));
  }

  @Test
  void noTaskGroupGivesEmptyListsAndNoCount() {
    // With an empty task group the dispatcher still returns all five keys: empty lists, a zero
    // count and zero costs. The double-brace map compares by content through HashMap.equals.
    Map<String, Object> result = RebuildService.dispatch(new ArrayList<>(), new DeployState(1), BigDecimal.ONE, null);
    assertEquals(new HashMap<String, Object>() {
      {
        put("success", new ArrayList<>());
        put("failed", new ArrayList<>());
        put("count", 0);
        put("getCost", 0L);
        put("rebuildCost", 0L);
      }
    }, result);
  }
}
