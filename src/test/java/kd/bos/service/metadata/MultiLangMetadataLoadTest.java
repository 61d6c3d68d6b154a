/*
 * Covers MultiLangMetadataLoad, a web-API plugin that reads the texts of a stored form and its
 * entity in every language. Plain mode returns a JSON string of text maps per item type. With
 * loadDetails it returns a map giving each text's resource id, which inherited layer last set it
 * per language, and the layers' names. The multilang/metadata.sql fixtures, loaded once, include a
 * bill inheriting from a base and a print template inheriting from its own base. User 8101 is
 * admin, while 8102 and 8103 cover refusal and super-user access.
 */
package kd.bos.service.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.api.ApiResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

class MultiLangMetadataLoadTest {
  @BeforeAll
  static void storeForms() {
    DB.execute(DBRoute.meta, "RUNSCRIPT FROM 'classpath:/multilang/metadata.sql'");
    PermissionServiceHelper.addAdminUser(8101);
  }

  /**
   * Sets the current user, then reads the varargs as key, value, key, value into the params; an
   * odd count runs past the array end on the last key.
   */
  static ApiResult load(long userId, String... keyValues) {
    RequestContext.get().setUserId(String.valueOf(userId));
    Map<String, Object> params = new HashMap<>();
    for (int i = 0; i < keyValues.length; i += 2) {
      params.put(keyValues[i], keyValues[i + 1]);
    }
    IBillWebApiPlugin plugin = new MultiLangMetadataLoad();
    return plugin.doCustomService(params);
  }

  @Test
  @SuppressWarnings("unchecked")
  void plainModeGivesTheTextsOfTheFormAndItsEntityPerItemType() {
    ApiResult result = load(8101, "number", "ml_bill");
    Map<String, Object> json = SerializationUtils.fromJsonString((String) result.getData(), Map.class);
    assertEquals("ml_bill", json.get("id"));
    Map<String, Map<String, Map<String, String>>> byType = new HashMap<>();
    // Each localeList entry is one item type, with a map from text key to locale to text; the test
    // indexes them by type.
    for (Map<String, Object> item : (List<Map<String, Object>>) json.get("localeList")) {
      byType.put((String) item.get("type"), (Map<String, Map<String, String>>) item.get("data"));
    }
    assertEquals("Sales bill", byType.get("FormMetadata").get("FormMetadata.Name").get("en_US"));
    // Texts of the form's controls, its entity's fields and the entity itself all come back, in
    // both Chinese and English.
    assertEquals("说明", byType.get("ControlAp").get("lblnote.Name").get("zh_CN"));
    assertEquals("Save", byType.get("ControlAp").get("btnsave.Name").get("en_US"));
    assertEquals("Amount", byType.get("EntityItem").get("amount.Name").get("en_US"));
    assertEquals("销售单", byType.get("EntityMetadata").get("EntityMetadata.Name").get("zh_CN"));
  }

  @Test
  @SuppressWarnings("unchecked")
  void detailModeNamesTheLayerThatLastSetEachTextPerLanguage() {
    ApiResult result = load(8101, "number", "ml_bill", "loadDetails", "true");
    // In detail mode the data is itself a map with form and entity lists, not a JSON string.
    Map<String, Object> data = (Map<String, Object>) result.getData();
    Map<String, Map<String, Object>> form = new HashMap<>();
    ((List<Map<String, Object>>) data.get("form")).forEach(item -> form.put((String) item.get("id"), item));
    Map<String, Object> note = form.get("lblnote.Name");
    // The resource id is the form's id followed by the item key. The note's Chinese text was last
    // set by ml_bill and its English text by the parent ml_base.
    assertEquals("MLBILL0001.lblnote.Name", note.get("resid"));
    assertEquals("ml_bill", ((Map<String, String>) note.get("langsrcnum")).get("zh_CN"));
    assertEquals("ml_base", ((Map<String, String>) note.get("langsrcnum")).get("en_US"));
    // srcnum names the layer an item comes from: OK is inherited from ml_base, Save belongs to
    // ml_bill, and srcitemkey keeps the element key.
    assertEquals("ml_base", form.get("btnok.Name").get("srcnum"));
    assertEquals("ml_bill", form.get("btnsave.Name").get("srcnum"));
    assertEquals("btnsave", form.get("btnsave.Name").get("srcitemkey"));
    Map<String, Object> amount = ((List<Map<String, Object>>) data.get("entity")).stream()
        .filter(item -> "amount.Name".equals(item.get("id"))).findFirst().get();
    assertEquals("Amount", ((Map<String, String>) amount.get("value")).get("en_US"));
    // formNameMapping gives each layer number's name per language.
    Map<String, Map<String, String>> layers = (Map<String, Map<String, String>>) ((Map<String, Object>) data.get("extInfo")).get("formNameMapping");
    assertEquals("Base bill", layers.get("ml_base").get("en_US"));
    // the English row holds a mobile list that the form does not have: ignored unless asked for
    assertFalse(form.containsKey("billform.MobListMeta.Name"));
    // Passing ignoreDirtyLocale=false keeps the texts of elements the form lacks.
    result = load(8101, "number", "ml_bill", "loadDetails", "true", "ignoreDirtyLocale", "false");
    assertTrue(((List<Map<String, Object>>) ((Map<String, Object>) result.getData()).get("form")).stream()
        .anyMatch(item -> "billform.MobListMeta.Name".equals(item.get("id"))));
  }

  @Test
  @SuppressWarnings("unchecked")
  void detailModeWalksTheLayersOfAPrintTemplate() {
    // Print templates go through the same layer walk: the template's own name comes from ml_print,
    // the title label from ml_printbase.
    Map<String, Object> data = (Map<String, Object>) load(8101, "number", "ml_print", "loadDetails", "true").getData();
    Map<String, Map<String, Object>> form = new HashMap<>();
    ((List<Map<String, Object>>) data.get("form")).forEach(item -> form.put((String) item.get("id"), item));
    assertEquals("ml_print", form.get("PrintMetadata.Name").get("srcnum"));
    assertEquals("ml_printbase", form.get("lbltitle.Name").get("srcnum"));
  }

  @Test
  void aUserWhoIsNeitherSuperNorAdminIsRefused() {
    // 8102 has neither admin nor super rights, so the plugin answers -1 with no data instead of
    // throwing; once 8103 is made a super user, its call succeeds.
    ApiResult result = load(8102, "number", "ml_bill");
    assertEquals("-1", result.getErrorCode());
    assertNull(result.getData());
    PermissionServiceHelper.addSuperUser(8103);
    assertTrue(load(8103, "number", "ml_bill").getSuccess());
  }

  @Test
  void anUnknownFormOrLayerIsAnInheritPathError() {
    // An unknown number and a form whose inherit path names a missing parent both give
    // MetaInheritPathError, and the message names the missing id.
    assertEquals("MetaInheritPathError", load(8101, "number", "ml_none").getErrorCode());
    DB.execute(DBRoute.meta, "INSERT INTO t_meta_formdesign (fid, fnumber, finheritpath, fdata) VALUES ('MLLOST0001', 'ml_lost', 'MLGONE0001', '<FormMetadata/>')");
    // The row is deleted in finally because the fixtures are loaded only once for the class and
    // the other tests share them.
    try {
      ApiResult result = load(8101, "number", "ml_lost", "loadDetails", "true");
      assertEquals("MetaInheritPathError", result.getErrorCode());
      assertTrue(result.getMessage().contains("MLGONE0001"));
    } finally {
      DB.execute(DBRoute.meta, "DELETE FROM t_meta_formdesign WHERE fid = 'MLLOST0001'");
    }
  }
}
