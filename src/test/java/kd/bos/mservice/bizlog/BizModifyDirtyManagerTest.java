/*
 * Tests how the dirty manager turns a bill and its entry rows into an audit-log change record. The
 * record holds the monitored fields that changed with their old and new values, row flags and
 * captions, and the serialized content. Bills are loaded from the rows of auditlog.sql, so the
 * manager has stored values to compare the edited copy against. The tests also cover new, deleted
 * and unstored bills, and fields that MemoPlugin adds through the extension point when a system
 * property names it. A manager that is initialised again drops what a plugin added earlier.
 */
package kd.bos.mservice.bizlog;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.IAuditLogFieldExtPlugin;
import kd.bos.entity.plugin.args.BeforeSaveAuditLogEvent;
import kd.bos.entity.plugin.args.GetMonitorAppIdArgs;
import kd.bos.log.api.EntityModifyInfo;
import kd.bos.log.api.FieldModifyInfo;
import kd.bos.log.api.dto.InitBizModifyDirtyManagerParam;
import kd.bos.mservice.bizlog.util.AuditLogSysParameterUtilTest;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.BizOperation;

class BizModifyDirtyManagerTest {
  /**
   * Key of the entry collection. It also prefixes the full names of entry fields, as in
   * "al_bill_entry.price".
   */
  static final String ENTRY = "al_bill_entry";

  /** A field plug-in of the kind an app registers under the extension point. */
  public static class MemoPlugin implements IAuditLogFieldExtPlugin {
    /**
     * Puts bill_app among the apps to monitor. The third test shows that its field request only
     * has an effect for a form of that app.
     */
    @Override
    public void getMonitorAppIds(GetMonitorAppIdArgs args) {
      args.getNeedMonitorAppId().add("bill_app");
    }

    @Override
    public void getMonitorFields(BeforeSaveAuditLogEvent event) {
      // Only fields that the bill has and that fit the length limit survive. nosuch never appears
      // in any record, and remark appears only after fieldmaxlength is raised.
      event.getNeedMonitorFields().addAll(Arrays.asList("memo", "remark", "nosuch"));
    }
  }

  @BeforeAll
  static void storeRows() {
    DB.execute(DBRoute.meta, "RUNSCRIPT FROM 'classpath:/auditlog.sql'");
  }

  /** The bill as the operation has it before it changes it: loaded from the database. */
  static DynamicObject load(MainEntityType type, long id) {
    // loadFromCache returns a map keyed by id, so the boxed id picks the one bill that was asked
    // for.
    return BusinessDataServiceHelper.loadFromCache(new Object[] { id }, type).get(id);
  }

  static void assertField(String oldValue, String newValue, FieldModifyInfo field) {
    assertEquals(oldValue, field.getOldValue());
    assertEquals(newValue, field.getNewValue());
  }

  /**
   * The edits are: qty 5→7 (monitored) and memo (not monitored); row 0 price 3.5→4.5; row 2 spec
   * (not monitored); row 1 (price 4) removed; and a new row id 9 with price 9.
   */
  @Test
  void aSaveRecordsTheMonitoredChangesOfTheBillAndOfItsChangedAddedAndRemovedRows() {
    MainEntityType type = EntityMetadataCache.getDataEntityType("al_bill");
    DynamicObject bill = load(type, 1001L);
    bill.set("qty", new BigDecimal("7"));
    bill.set("memo", "not monitored");
    DynamicObjectCollection rows = bill.getDynamicObjectCollection(ENTRY);
    rows.get(0).set("price", new BigDecimal("4.5"));
    rows.get(2).set("spec", "not monitored");
    rows.remove(1);
    DynamicObject added = new DynamicObject(rows.get(0).getDynamicObjectType());
    added.set("id", 9L);
    added.set("price", new BigDecimal("9"));
    rows.add(added);

    BizModifyDirtyManager manager = new BizModifyDirtyManager();
    manager.init(type, new DynamicObject[] { bill }, "save");

    // An existing bill that was changed has the empty flag. A new bill gets "+" and a deleted one
    // "-".
    assertEquals("", manager.getModifyFlag("1001"));
    // memo and spec changed as well but are not monitored, so only qty and the entry's price are
    // named.
    assertArrayEquals(new String[] { "qty", ENTRY + ".price" }, manager.getModifyFieldsFullNameInMonitor("1001"));
    EntityModifyInfo info = manager.getEntityModifyInfo("1001");
    assertEquals("AL-1001", info.getCaption());
    assertEquals(Collections.singleton("qty"), info.getFields().keySet());
    assertField("5", "7", info.getFields().get("qty"));
    assertEquals("Quantity", info.getFields().get("qty").getDisplayName());
    List<EntityModifyInfo> lines = info.getChildren().get(ENTRY);
    // Captions are 1-based row positions, listed as changed, then added, then removed. Row 0 is
    // Lines.1. The added row sits at index 2 once row 1 is gone, so it is Lines.3. The removed row
    // keeps its old index 1 and becomes Lines.2. Row 2 changed only spec, so it has no entry.
    assertEquals(Arrays.asList("Lines.1", "Lines.3", "Lines.2"), Arrays.asList(lines.get(0).getCaption(), lines.get(1).getCaption(), lines.get(2).getCaption()));
    assertEquals(Arrays.asList(null, "+", "-"), Arrays.asList(lines.get(0).getFlag(), lines.get(1).getFlag(), lines.get(2).getFlag()));
    assertField("3.5", "4.5", lines.get(0).getFields().get("price"));
    // An added row has no old value and a removed row has no new value.
    assertField(null, "9", lines.get(1).getFields().get("price"));
    assertField("4", null, lines.get(2).getFields().get("price"));

    Tuple<String, String> content = manager.getModifyContent("1001");
    assertEquals(info.toString(), content.item1);
    // item2 is the JSON form. It opens with the key, caption, a null flag and version "1".
    assertTrue(content.item2.startsWith("{\"keyID\":\"1001\",\"caption\":\"AL-1001\",\"flag\":null,\"version\":\"1\""), content.item2);
    // A bill that was not passed to init gives null info but an empty array, not null.
    assertNull(manager.getEntityModifyInfo("1002"));
    assertEquals(0, manager.getModifyFieldsFullNameInMonitor("1002").length);
  }

  @Test
  void aNewBillIsAddedWithAllItsMonitoredFieldsAndADeletedOneRemovedWithItsStoredValues() {
    MainEntityType type = EntityMetadataCache.getDataEntityType("al_bill");
    DynamicObject bill = new DynamicObject(type);
    bill.set("id", 2001L);
    bill.set("qty", new BigDecimal("3.00"));
    bill.set("memo", "not monitored");
    DynamicObject row = new DynamicObject((DynamicObjectType) ((ICollectionProperty) type.getProperties().get(ENTRY)).getItemType());
    row.set("id", 21L);
    row.set("price", new BigDecimal("1"));
    bill.getDynamicObjectCollection(ENTRY).add(row);

    BizModifyDirtyManager manager = new BizModifyDirtyManager();
    manager.init(type, new DynamicObject[] { bill }, "save");
    EntityModifyInfo info = manager.getEntityModifyInfo("2001");
    assertEquals("+", manager.getModifyFlag("2001"));
    // A new bill lists every monitored field in field order, even note, which was never set and
    // shows null on both sides.
    assertEquals(Arrays.asList("qty", "note"), Arrays.asList(info.getFields().keySet().toArray()));
    // The stored scale is dropped: 3.00 is recorded as "3".
    assertField(null, "3", info.getFields().get("qty"));
    assertField(null, null, info.getFields().get("note"));
    assertEquals("+", info.getChildren().get(ENTRY).get(0).getFlag());
    assertField(null, "1", info.getChildren().get(ENTRY).get(0).getFields().get("price"));

    manager = new BizModifyDirtyManager();
    // For a delete, the old values come from the stored bill and every new value is null, on the
    // bill and on its rows.
    manager.init(type, new DynamicObject[] { load(type, 1002L) }, "delete");
    info = manager.getEntityModifyInfo("1002");
    assertEquals("-", manager.getModifyFlag("1002"));
    assertField("8", null, info.getFields().get("qty"));
    assertField("second", null, info.getFields().get("note"));
    assertEquals("-", info.getChildren().get(ENTRY).get(0).getFlag());
    assertField("2", null, info.getChildren().get(ENTRY).get(0).getFields().get("price"));
  }

  @Test
  void fieldPluginsOfTheAppOfTheFormAddTheFieldsTheyAskForThatMayBeMonitoredWhenTheOperationCallsThem() {
    System.setProperty("kd.bos.entity.plugin.IAuditLogFieldExtPlugin.getMonitorFields", MemoPlugin.class.getName());
    try {
      Map<String, Object> bill = new HashMap<>();
      bill.put("id", 1001L);
      bill.put("qty", 6);
      bill.put("memo", "m2");
      bill.put("remark", "r2");
      Map<?, ?> record = (Map<?, ?>) BizOperation.execute("al_bill", "save", Collections.singletonList(bill), true).get("1001");
      assertEquals(true, record.get("plugin"));
      // remark is longer than the monitored maximum
      assertArrayEquals(new String[] { "qty", "memo" }, (String[]) record.get("fields"));

      // The stored limit goes from the default 255 to 500, so remark now fits and is recorded.
      AuditLogSysParameterUtilTest.saveParameters(Collections.singletonMap("fieldmaxlength", 500));
      record = (Map<?, ?>) BizOperation.execute("al_bill", "save", Collections.singletonList(bill), true).get("1001");
      assertArrayEquals(new String[] { "qty", "memo", "remark" }, (String[]) record.get("fields"));
    } finally {
      // Both the property and the stored parameters are reset even if an assertion fails, so later
      // tests see defaults and no plugin.
      System.clearProperty("kd.bos.entity.plugin.IAuditLogFieldExtPlugin.getMonitorFields");
      AuditLogSysParameterUtilTest.saveParameters(Collections.emptyMap());
    }
  }

  @Test
  void aDeletedBillWithoutCachedCopyIsRecordedWithItsOwnValuesAndTheRestOfTheBatchToo() {
    MainEntityType type = EntityMetadataCache.getDataEntityType("al_bill");
    DynamicObject gone = new DynamicObject(type);
    gone.set("id", 3003L);
    gone.set("qty", new BigDecimal("1"));
    BizModifyDirtyManager manager = new BizModifyDirtyManager();
    manager.init(type, new DynamicObject[] { gone, load(type, 1002L) }, "delete");
    assertEquals("-", manager.getModifyFlag("1002"));
    assertEquals("-", manager.getModifyFlag("3003"));
    assertField("1", null, manager.getEntityModifyInfo("3003").getFields().get("qty"));
  }

  @Test
  void aManagerInitedAgainForgetsTheFieldsAndFlagThatThePluginsGaveBefore() {
    MainEntityType type = EntityMetadataCache.getDataEntityType("al_bill");
    DynamicObject bill = load(type, 1001L);
    bill.set("memo", "m2");
    InitBizModifyDirtyManagerParam param = new InitBizModifyDirtyManagerParam();
    param.setDynamicObjectType(type);
    param.setSuccessObjs(new DynamicObject[] { bill });
    param.setOperate("save");
    param.setLogEnable(true);
    param.setAuditLogEnableByOperation(true);
    BizModifyDirtyManager manager = new BizModifyDirtyManager();
    System.setProperty("kd.bos.entity.plugin.IAuditLogFieldExtPlugin.getMonitorFields", MemoPlugin.class.getName());
    try {
      manager.init(param);
    } finally {
      // The property is cleared straight after the first init, so the second init runs without the
      // plugin.
      System.clearProperty("kd.bos.entity.plugin.IAuditLogFieldExtPlugin.getMonitorFields");
    }
    assertTrue(manager.existMonitorFieldFromPlugin());

    bill = load(type, 1001L);
    bill.set("memo", "m3");
    bill.set("qty", new BigDecimal("7"));
    // Initialising again drops the plugin's fields and flag. The memo change m2→m3 is no longer
    // monitored, so only qty is reported.
    manager.init(type, new DynamicObject[] { bill }, "save");
    assertArrayEquals(new String[] { "qty" }, manager.getModifyFieldsFullNameInMonitor("1001"));
    assertFalse(manager.existMonitorFieldFromPlugin());
  }
}
