/*
 * Exercises the four multilingual open-API controllers on the multilang/metadata.sql fixtures.
 * They extract the terms in which a form and its entity differ from the layer they inherit, build
 * language files, map resource ids to element keys, and write translations back. The fixtures are
 * reloaded before each test so that what an update writes does not reach the next test, and super
 * user 9101 is set current each time. Request models are parsed from JSON with Jackson. A batch
 * with any failed number answers errorCode 207 with success and fail lists, an all-good batch
 * answers 0, and a refused user gets -1.
 */
package kd.bos.service.metadata.multilangapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.multilang.LocalDetailItem;
import kd.bos.metadata.dao.multilang.MultiLangInfo;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.service.metadata.MultiLangMetadataLoad;
import kd.bos.service.metadata.multilangapi.model.BuildTermModel;
import kd.bos.service.metadata.multilangapi.model.ExtractTermModel;
import kd.bos.service.metadata.multilangapi.model.MultiLangFileInfo;
import kd.bos.service.metadata.multilangapi.model.MultiLangResId;
import kd.bos.service.metadata.multilangapi.model.ResIdKeyInfo;
import kd.bos.service.metadata.multilangapi.model.UpdateTermModel;
import kd.bos.service.metadata.multilangapi.result.MultiLangBuildResult;
import kd.bos.service.metadata.multilangapi.result.MultiLangKeyResult;
import kd.bos.service.metadata.multilangapi.result.MultiLangLoadResult;
import kd.bos.service.metadata.multilangapi.result.MultiLangUpdateResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** The four open-API controllers, created and called with their request bodies as the open-API layer does. */
class MultiLangOpenApiTest {
  /**
   * One mapper both builds request models and reads plain-mode JSON back.
   */
  private static final ObjectMapper JSON = new ObjectMapper();

  @BeforeAll
  static void users() {
    PermissionServiceHelper.addSuperUser(9101);
  }

  @BeforeEach
  void storeForms() {
    DB.execute(DBRoute.meta, "RUNSCRIPT FROM 'classpath:/multilang/metadata.sql'");
    RequestContext.get().setUserId("9101");
  }

  /**
   * Parses a request body into the given model class with the shared mapper.
   */
  private static <T> T body(String json, Class<T> model) throws Exception {
    return JSON.readValue(json, model);
  }

  /**
   * Indexes items by id; a repeated id keeps the last item.
   */
  private static Map<String, LocalDetailItem> byId(List<LocalDetailItem> items) {
    Map<String, LocalDetailItem> map = new HashMap<>();
    items.forEach(item -> map.put(item.getId(), item));
    return map;
  }

  @Test
  void extractTermGivesTheTermsInWhichTheFormAndItsEntityDifferFromTheLayerTheyInherit() throws Exception {
    CustomApiResult<MultiLangLoadResult> result = new MultiLangDifferentialLoad()
        .extractTerm(body("{\"number\":[\"ml_bill\",\"ml_none\"],\"lang\":\"en_US\"}", ExtractTermModel.class));
    // ml_none does not exist, so the batch partly fails: 207, with ml_none in the fail list and
    // ml_bill in the success list.
    assertEquals("207", result.getErrorCode());
    assertEquals("ml_none", result.getData().getFail().get(0).getNumber());
    MultiLangInfo bill = result.getData().getSuccess().get(0);
    // inheritPath maps the parent's id to its number.
    assertEquals(Collections.singletonMap("MLBASE0001", "ml_base"), bill.getInheritPath());
    Map<String, LocalDetailItem> form = byId(bill.getForm());
    // "OK" and "Note" are the parent's English texts: not a difference
    assertEquals(new HashSet<>(Arrays.asList("FormMetadata.Name", "billform.MobListMeta.Name", "btnsave.Name")), form.keySet());
    // Each item keeps its resource id (form id plus key), its element key and the text of the
    // extracted language only.
    LocalDetailItem save = form.get("btnsave.Name");
    assertEquals("MLBILL0001.btnsave.Name", save.getResid());
    assertEquals("btnsave", save.getKey());
    assertEquals(Collections.singletonMap("en_US", "Save"), save.getValue());
    // the entity's English JSON term row overrides its English XML
    assertEquals("Bill number", byId(bill.getEntity()).get("billno.Name").getValue().get("en_US"));
    // Besides the terms, the result carries the insert SQL for the entity's language table and,
    // per form, its parameters, whose fdata ends with the entity XML.
    assertTrue(result.getData().getSql().get("entity").getInsertSql().startsWith("insert into t_meta_entitydesign_l("));
    assertTrue(((String) bill.getSqlParam().get("entity").getInsParams().get("fdata")).endsWith("<EntityMetadata/>"));

    // in Chinese the note differs from the parent's, and a form without a parent gives all its texts
    result = new MultiLangDifferentialLoad().extractTerm(body("{\"number\":[\"ml_bill\",\"ml_base\"]}", ExtractTermModel.class));
    // Both numbers exist here, so the batch answers 0.
    assertEquals("0", result.getErrorCode());
    for (MultiLangInfo info : result.getData().getSuccess()) {
      Map<String, LocalDetailItem> items = byId(info.getForm());
      // ml_base has no parent, so its own note text and its OK button are both extracted, while
      // ml_bill's OK matches the parent's and is left out.
      assertEquals(info.getNumber().equals("ml_base") ? "备注" : "说明", items.get("lblnote.Name").getValue().get("zh_CN"));
      assertEquals(info.getNumber().equals("ml_base"), items.containsKey("btnok.Name"));
    }
  }

  @Test
  void buildTermFileGivesTheLanguageFilesOfEachFormWithTheJsonTermFilesOfThirdPartyForms() throws Exception {
    CustomApiResult<MultiLangBuildResult> result = new MultiLangDifferentialBuild()
        .buildTermFile(body("{\"number\":[\"ml_bill\",\"ml_base\",\"ml_none\"],\"targetLang\":[\"en_US\"]}", BuildTermModel.class));
    assertEquals("207", result.getErrorCode());
    assertEquals("ml_none", result.getData().getFail().get(0).getNumber());
    // Each success maps language keys to file contents; they are indexed by form number.
    Map<String, Map<String, String>> files = new HashMap<>();
    for (MultiLangFileInfo info : result.getData().getSuccess()) {
      files.put(info.getNumber(), info.getFileContent());
    }
    // The English form file holds the locale, the name and the stored version 5, in that order.
    assertTrue(files.get("ml_bill").get("en_US").contains("<LocaleId>en_US</LocaleId><Name>Sales bill</Name><Version>5</Version>"));
    assertFalse(files.get("ml_bill").containsKey("zh_CN"));
    // ml_bill is of the ISV mlisv, which does not follow the standard rule
    assertTrue(files.get("ml_bill").get("en_US_J").contains("{\"ml_app.MLBILL0001.billno.Name\": \"Bill number\"}"));
    // ml_base gets only the English XML file, with no _J JSON file beside it.
    assertEquals(Collections.singleton("en_US"), files.get("ml_base").keySet());
  }

  @Test
  void getDifferentialKeyMapsEachRequestedResourceIdToTheKeyOfItsElement() throws Exception {
    // One form id names an element that does not exist and is left out of the answer. The
    // mobile-list id maps to billform, the segment right after the form id.
    MultiLangResId bill = body("{\"number\":\"ml_bill\",\"form\":[\"MLBILL0001.btnsave.Name\",\"MLBILL0001.billform.MobListMeta.Name\","
        + "\"MLBILL0001.nothing.Name\"],\"entity\":[\"MLBILL0001.amount.Name\"]}", MultiLangResId.class);
    MultiLangResId none = body("{\"number\":\"ml_none\",\"form\":[\"x.Name\"]}", MultiLangResId.class);
    CustomApiResult<MultiLangKeyResult> result = new MultiLangDifferentialKey().getDifferentialKey(Arrays.asList(bill, none));
    assertEquals("207", result.getErrorCode());
    // A missing number fails on its own, with a message naming it.
    assertEquals("number: ml_none not exists", result.getData().getFail().get(0).getMessage());
    ResIdKeyInfo keys = result.getData().getSuccess().get(0);
    Map<String, String> form = new HashMap<>();
    form.put("MLBILL0001.btnsave.Name", "btnsave");
    form.put("MLBILL0001.billform.MobListMeta.Name", "billform");
    assertEquals(form, keys.getForm());
    assertEquals(Collections.singletonMap("MLBILL0001.amount.Name", "amount"), keys.getEntity());
  }

  @Test
  void updateTermWritesTheTranslationsAndReadingTheFormAgainShowsThem() throws Exception {
    // Updates one form with maps from resource id to language to text, for form and entity.
    // MLBILL0001.Name is the form's own name, and ver becomes the stored locale version.
    CustomApiResult<MultiLangUpdateResult> result = new MultiLangDifferentialUpdate().updateTerm(body("{\"targetLang\":[\"en_US\"],\"resList\":["
        + "{\"number\":\"ml_bill\",\"ver\":\"6\",\"form\":{\"MLBILL0001.Name\":{\"en_US\":\"Sales order\"},\"MLBILL0001.btnsave.Name\":{\"en_US\":\"Save draft\"}},"
        + "\"entity\":{\"MLBILL0001.amount.Name\":{\"en_US\":\"Total\"}}}]}", UpdateTermModel.class));
    assertEquals("0", result.getErrorCode());
    assertEquals(Collections.singletonList("ml_bill"), result.getData().getSuccess());
    FormMetadata form = (FormMetadata) MetadataDao.readMeta("MLBILL0001", MetaCategory.Form);
    assertEquals("Sales order", form.getName().get("en_US"));
    // Items are read in stored order: index 2 of the form is the save button, and index 1 of the
    // entity is amount.
    assertEquals("Save draft", form.getItems().get(2).getName().get("en_US"));
    EntityMetadata entity = (EntityMetadata) MetadataDao.readMeta("MLBILL0001", MetaCategory.Entity);
    assertEquals("Total", entity.getItems().get(1).getName().get("en_US"));
    // merged over the stored JSON terms
    assertEquals("Bill number", entity.getItems().get(0).getName().get("en_US"));
    // The version sent as the string "6" is stored as 6 for en_US.
    assertEquals(Long.valueOf(6), MetadataDao.getLocaleVersionMap("MLBILL0001").get("en_US"));
    // The new name also reaches the form's language row in t_meta_formdesign_l.
    assertEquals("Sales order", DB.query(DBRoute.meta, "select fname from t_meta_formdesign_l where fid = ? and flocaleid = ?",
        new Object[] { "MLBILL0001", "en_US" }, rs -> rs.next() ? rs.getString(1) : null));
  }

  @Test
  @SuppressWarnings("unchecked")
  void aFormUpdatedWithTheTermsExtractedFromItIsReadBackWithTheTextsThatItInherits() throws Exception {
    // Round trip: the extracted English terms are sent back unchanged, keyed by resource id, and
    // the form is then read through MultiLangMetadataLoad in plain mode.
    MultiLangInfo bill = new MultiLangDifferentialLoad().extractTerm(body("{\"number\":[\"ml_bill\"],\"lang\":\"en_US\"}", ExtractTermModel.class))
        .getData().getSuccess().get(0);
    Map<String, Object> form = new HashMap<>();
    bill.getForm().forEach(item -> form.put(item.getResid(), item.getValue()));
    Map<String, Object> entity = new HashMap<>();
    bill.getEntity().forEach(item -> entity.put(item.getResid(), item.getValue()));
    Map<String, Object> res = new HashMap<>();
    res.put("number", "ml_bill");
    res.put("form", form);
    res.put("entity", entity);
    Map<String, Object> request = new HashMap<>();
    request.put("targetLang", Collections.singletonList("en_US"));
    request.put("resList", Collections.singletonList(res));
    assertEquals("0", new MultiLangDifferentialUpdate().updateTerm(body(JSON.writeValueAsString(request), UpdateTermModel.class)).getErrorCode());

    // Plain mode returns a JSON string, grouped below by item type.
    Map<String, Object> read = JSON.readValue((String) new MultiLangMetadataLoad().doCustomService(Collections.singletonMap("number", "ml_bill")).getData(), Map.class);
    Map<String, Map<String, Map<String, String>>> byType = new HashMap<>();
    for (Map<String, Object> item : (List<Map<String, Object>>) read.get("localeList")) {
      byType.put((String) item.get("type"), (Map<String, Map<String, String>>) item.get("data"));
    }
    // "OK" and "Note" were not extracted, as the parent's texts: the form has them from its parent
    Map<String, String> ok = new HashMap<>();
    ok.put("zh_CN", "确定");
    ok.put("en_US", "OK");
    assertEquals(ok, byType.get("ControlAp").get("btnok.Name"));
    assertEquals("Note", byType.get("ControlAp").get("lblnote.Name").get("en_US"));
    assertEquals("Save", byType.get("ControlAp").get("btnsave.Name").get("en_US"));
    assertEquals("Bill number", byType.get("EntityItem").get("billno.Name").get("en_US"));
  }

  @Test
  void aNumberWhoseRowsCannotBeSavedIsRolledBackAndTheOthersAreStillWritten() throws Exception {
    // The 300-character name makes ml_base's rows fail to save, and its other term, OK to Yes, is
    // rolled back with it, while ml_bill's term is written.
    char[] tooLong = new char[300];
    Arrays.fill(tooLong, 'x');
    CustomApiResult<MultiLangUpdateResult> result = new MultiLangDifferentialUpdate().updateTerm(body("{\"targetLang\":[\"en_US\"],\"resList\":["
        + "{\"number\":\"ml_base\",\"form\":{\"MLBASE0001.Name\":{\"en_US\":\"" + new String(tooLong) + "\"},\"MLBASE0001.btnok.Name\":{\"en_US\":\"Yes\"}}},"
        + "{\"number\":\"ml_bill\",\"form\":{\"MLBILL0001.btnok.Name\":{\"en_US\":\"Yes\"}}}]}", UpdateTermModel.class));
    // One failed number makes the batch 207 while the other still succeeds.
    assertEquals("207", result.getErrorCode());
    assertEquals("ml_base", result.getData().getFail().get(0).getNumber());
    assertEquals(Collections.singletonList("ml_bill"), result.getData().getSuccess());
    AbstractMetadata base = MetadataDao.readMeta("MLBASE0001", MetaCategory.Form);
    // ml_base's OK button keeps its English OK, since nothing of the failed number was kept.
    assertEquals("OK", ((FormMetadata) base).getItems().get(0).getName().get("en_US"));
    assertEquals("Yes", ((FormMetadata) MetadataDao.readMeta("MLBILL0001", MetaCategory.Form)).getItems().get(0).getName().get("en_US"));
  }

  @Test
  void aNumberWhoseRowsCannotBeBuiltIsReportedAsFailed() throws Exception {
    // ml_print has no app, and the ver of ml_bill is not a number
    CustomApiResult<MultiLangUpdateResult> result = new MultiLangDifferentialUpdate().updateTerm(body("{\"targetLang\":[\"en_US\"],\"resList\":["
        + "{\"number\":\"ml_print\",\"form\":{\"MLPRNT0001.lbltitle.Name\":{\"en_US\":\"Title\"}}},"
        + "{\"number\":\"ml_bill\",\"ver\":\"six\",\"form\":{\"MLBILL0001.btnok.Name\":{\"en_US\":\"Yes\"}}}]}", UpdateTermModel.class));
    assertEquals("207", result.getErrorCode());
    Map<String, String> fail = new HashMap<>();
    result.getData().getFail().forEach(info -> fail.put(info.getNumber(), info.getMessage()));
    assertEquals(new HashSet<>(Arrays.asList("ml_print", "ml_bill")), fail.keySet());
    // Only ml_print's message is fixed here; ml_bill fails on its ver with a message the test does
    // not check.
    assertEquals("number: ml_print has no app", fail.get("ml_print"));
  }

  @Test
  void eachEndpointRefusesAUserWhoIsNeitherSuperNorAdminAndEmptyInput() throws Exception {
    // Each controller names the missing input in its message.
    assertEquals("params can not empty", new MultiLangDifferentialKey().getDifferentialKey(Collections.emptyList()).getMessage());
    assertEquals("number cannot empty", new MultiLangDifferentialLoad().extractTerm(new ExtractTermModel()).getMessage());
    assertEquals("targetLang can not empty", new MultiLangDifferentialBuild()
        .buildTermFile(body("{\"number\":[\"ml_bill\"]}", BuildTermModel.class)).getMessage());
    assertEquals("resList can not empty", new MultiLangDifferentialUpdate()
        .updateTerm(body("{\"targetLang\":[\"en_US\"]}", UpdateTermModel.class)).getMessage());
    // User 9102 has neither super nor admin rights, and every controller answers -1 with no data
    // rather than throwing.
    RequestContext.get().setUserId("9102");
    List<CustomApiResult<?>> refused = Arrays.asList(
        new MultiLangDifferentialLoad().extractTerm(body("{\"number\":[\"ml_bill\"]}", ExtractTermModel.class)),
        new MultiLangDifferentialBuild().buildTermFile(body("{\"number\":[\"ml_bill\"],\"targetLang\":[\"en_US\"]}", BuildTermModel.class)),
        new MultiLangDifferentialKey().getDifferentialKey(Collections.singletonList(body("{\"number\":\"ml_bill\"}", MultiLangResId.class))),
        new MultiLangDifferentialUpdate().updateTerm(body("{\"targetLang\":[\"en_US\"],\"resList\":[{\"number\":\"ml_bill\"}]}", UpdateTermModel.class)));
    for (CustomApiResult<?> result : refused) {
      assertEquals("-1", result.getErrorCode());
      assertNull(result.getData());
    }
  }
}
