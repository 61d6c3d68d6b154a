/*
 * Exercises the multilanguage web API plugins MultiLangDataLoad and MultiLangDataFileService on
 * metadata rows loaded from a script. Each test goes through call, which sets the request user and
 * builds the params map, and most then unpack the compressed JSON in the result data. The tests
 * cover the locale data of two types, the per-language file of a type, refusal of a type outside
 * the allowed set, and an org authorisation switch that lets only the user holding the granted
 * permission through.
 */
package kd.bos.service.multilang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Collections;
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
import kd.bos.openapi.servicehelper.OpenApiEntityService;
import kd.bos.service.metadata.util.GzipUtils;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

class MultiLangDataLoadTest {
  /**
   * Runs once for the class: user 8301 only becomes an admin, while 8302 also receives the
   * permission grant that the org authorisation test depends on.
   */
  @BeforeAll
  static void storeRows() {
    DB.execute(DBRoute.meta, "RUNSCRIPT FROM 'classpath:/multilang/metadata.sql'");
    PermissionServiceHelper.addAdminUser(8301);
    PermissionServiceHelper.addAdminUser(8302);
    PermissionServiceHelper.grantPermission(8302, "pc_devportal_main", "47150e89000000ac");
  }

  /**
   * keyValues alternates key and value, so an odd count throws ArrayIndexOutOfBoundsException on
   * the last key. The user id is written to the shared RequestContext and stays set after the
   * call.
   */
  static ApiResult call(IBillWebApiPlugin plugin, long userId, String... keyValues) {
    RequestContext.get().setUserId(String.valueOf(userId));
    Map<String, Object> params = new HashMap<>();
    for (int i = 0; i < keyValues.length; i += 2) {
      params.put(keyValues[i], keyValues[i + 1]);
    }
    return plugin.doCustomService(params);
  }

  @SuppressWarnings("unchecked")
  static Map<String, Object> unpack(ApiResult result) throws IOException {
    // The data is a compressed string that uncompress reads in its default mode before the JSON is
    // parsed into a map.
    return SerializationUtils.fromJsonString(GzipUtils.uncompress((String) result.getData(), "UTF-8"), Map.class);
  }

  @Test
  @SuppressWarnings("unchecked")
  void givesTheNamesOfFunctionTypesAndOfFilterCompareTypes() throws IOException {
    Map<String, Object> json = unpack(call(new MultiLangDataLoad(), 8301, "unique", "BOS_BillFunctionTypes", "filename", "f.json"));
    assertEquals("f.json", json.get("filename"));
    List<Map<String, Map<String, String>>> data = (List<Map<String, Map<String, String>>>) json.get("localeData");
    assertEquals("Date functions", data.get(0).get("FunctionGroup_datetime").get("en_US"));
    // localeData is a list of maps from a resource key to its text per locale; the TODAY
    // description may sit in any entry, hence the stream search.
    assertTrue(data.stream().anyMatch(m -> "Returns the current date".equals(m.getOrDefault("FunctionType_TODAY_desc", Collections.emptyMap()).get("en_US"))));
    json = unpack(call(new MultiLangDataLoad(), 8301, "unique", "FilterMetadata"));
    data = (List<Map<String, Map<String, String>>>) json.get("localeData");
    assertEquals("Text", data.get(0).get("CompareCategory_text").get("en_US"));
    // Compare type keys join a category and a type with a bar, and entries are checked at fixed
    // positions, so the order of localeData matters.
    assertEquals("等于", data.get(1).get("CompareType_text|equals").get("zh_CN"));
    assertEquals("Greater than", data.get(5).get("CompareType_number|greater").get("en_US"));
    assertFalse(call(new MultiLangDataLoad(), 8301, "unique", "OperationTypes").getSuccess());
  }

  @Test
  @SuppressWarnings("unchecked")
  void fileServiceGivesTheLanguageFileOfAWhitelistedType() throws IOException {
    Map<String, Object> json = unpack(call(new MultiLangDataFileService(), 8301, "unique", "FilterMetadata", "tlangs", "en_US"));
    assertEquals("FilterMetadata.en_US.dymx", json.get("filename"));
    String content = ((Map<String, String>) json.get("contents")).get("en_US");
    assertTrue(content.contains("<Id>269QKQ0Q4X58</Id>") && content.contains("Filter metadata"));
    // A language with no file comes back as an empty JSON object, not as a failure.
    assertTrue(unpack(call(new MultiLangDataFileService(), 8301, "unique", "FilterMetadata", "tlangs", "de_DE")).isEmpty());
    ApiResult refused = call(new MultiLangDataFileService(), 8301, "unique", "t_meta_formdesign", "tlangs", "en_US");
    // A type outside the allowed set is refused, and the message names the unique parameter.
    assertTrue(refused.getMessage().contains("error unique"));
  }

  @Test
  void theOrgAuthorisationRuleAppliesWhenTheUserConfigTurnsItOn() {
    for (String url : new String[] { "/app/mdl/MultiLangDataLoad", "/app/mdl/MultiLangDataFileService" }) {
      OpenApiEntityService.setUserConfig(url, Collections.singletonMap("org_author_filter", true));
    }
    try {
      assertFalse(call(new MultiLangDataLoad(), 8301, "unique", "FilterMetadata").getSuccess());
      assertFalse(call(new MultiLangDataFileService(), 8301, "unique", "FilterMetadata", "tlangs", "en_US").getSuccess());
      // With the switch on, only user 8302, who holds the granted permission, gets through; 8301
      // is refused even though it is an admin.
      assertTrue(call(new MultiLangDataLoad(), 8302, "unique", "FilterMetadata").getSuccess());
      assertTrue(call(new MultiLangDataFileService(), 8302, "unique", "FilterMetadata", "tlangs", "en_US").getSuccess());
    } finally {
      OpenApiEntityService.setUserConfig("/app/mdl/MultiLangDataLoad", Collections.emptyMap());
      OpenApiEntityService.setUserConfig("/app/mdl/MultiLangDataFileService", Collections.emptyMap());
    }
  }
}
