/*
 * Calls MultiLangMetadataFileService as a web-API plugin, as an admin user. It checks that the
 * plugin returns, keyed by locale, the stored language rows of a form and its entity, for only the
 * requested languages. The rows come from the multilang/metadata.sql script, run once for the
 * class.
 */
package kd.bos.service.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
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

class MultiLangMetadataFileServiceTest {
  @BeforeAll
  static void storeForms() {
    DB.execute(DBRoute.meta, "RUNSCRIPT FROM 'classpath:/multilang/metadata.sql'");
    // User 8201 is made an admin, and the test runs as that user.
    PermissionServiceHelper.addAdminUser(8201);
  }

  @Test
  @SuppressWarnings("unchecked")
  void givesTheFormsLanguageFilesOfTheRequestedLanguagesByLocale() {
    RequestContext.get().setUserId("8201");
    Map<String, Object> params = new HashMap<>();
    params.put("number", "ml_bill");
    params.put("langs", new ArrayList<>(Collections.singletonList("en_US")));
    IBillWebApiPlugin plugin = new MultiLangMetadataFileService();
    ApiResult result = plugin.doCustomService(params);
    // The data is a JSON string: a map holding the form id and one language file per requested
    // locale.
    Map<String, String> files = SerializationUtils.fromJsonString((String) result.getData(), Map.class);
    assertEquals("ml_bill", files.get("id"));
    // zh_CN was not requested, so it has no entry although the form has Chinese texts.
    assertFalse(files.containsKey("zh_CN"));
    String english = files.get("en_US");
    // the form's and the entity's English rows, with the stored version of the form's row
    assertTrue(english.contains("<DesignFormMetaL>") && english.contains("<DesignEntityMetaL>"));
    assertTrue(english.contains("<Version>5</Version>"));
    assertTrue(english.contains("Sales bill") && english.contains("Amount"));
    // The English file carries no Chinese text.
    assertFalse(english.contains("保存"));
  }
}
