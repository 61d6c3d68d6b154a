/*
 * Stand-in for the host's form-config factory: opens a form as a page and gives the config that
 * the client builds it from. An unknown form (FormMetadataCache) and a form the user may not open
 * are refused: the config then holds cancel, cancelMessage and the errorCode (an ErrorPageCode).
 * A form that has rows in perm_formright may be opened only by the users they list, unless the
 * show parameter says the right was checked already (hasRight).
 */
package kd.bos.mvc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorPageCode;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;

public class FormConfigFactory {
  public static Map<String, Object> createConfig(Map<String, Object> params) {
    return createConfig(SerializationUtils.fromJsonString(SerializationUtils.toJsonString(params), FormShowParameter.class));
  }

  public static Map<String, Object> createConfigInCurrentAppService(FormShowParameter parameter) {
    return createConfig(parameter);
  }

  public static Map<String, Object> createConfig(FormShowParameter parameter) {
    Map<String, Object> ret = new HashMap<>();
    FormConfig config = FormMetadataCache.getFormConfig(parameter.getFormId());
    if (config == null) {
      cancel(ret, ErrorPageCode.NOT_FOUND, String.format(ResManager.loadKDString("表单“%1$s”不存在。", "FormConfigFactory_0", "bos-mvc"), parameter.getFormId()));
      return ret;
    }
    ret.put("caption", parameter.getFormName());
    RequestContext rc = RequestContext.get();
    if (!parameter.isHasRight()) {
      checkShowFormRightByUserID(parameter, ret, rc.getCurrUserId());
      if (ret.containsKey("cancel")) {
        return ret;
      }
    }
    if (StringUtils.isBlank(parameter.getPageId())) {
      parameter.setPageId(UUID.randomUUID().toString().replace("-", ""));
    }
    if (StringUtils.isBlank(parameter.getRootPageId())) {
      parameter.setRootPageId(parameter.getPageId());
    }
    parameter.setSessionId(rc.getGlobalSessionId());
    SessionManager.addPage(parameter, rc.getUserId());
    ret.put("formId", parameter.getFormId());
    ret.put("pageId", parameter.getPageId());
    ret.put("rootPageId", parameter.getRootPageId());
    ret.put("parentPageId", parameter.getParentPageId());
    ret.put("appId", parameter.getServiceAppId());
    ret.put("modelType", config.getModelType());
    ret.put("version", config.getVersion());
    ret.put("billStatus", parameter.getBillStatus());
    ret.put("customParams", parameter.getCustomParams());
    return ret;
  }

  public static void checkShowFormRightByUserID(FormShowParameter parameter, Map<String, Object> ret, long userId) {
    List<String> users = DB.query(DBRoute.meta, "SELECT userid FROM perm_formright WHERE formid = ?", new Object[] { parameter.getFormId() }, rs -> {
      List<String> ids = new ArrayList<>();
      while (rs.next()) {
        ids.add(rs.getString(1));
      }
      return ids;
    });
    if (!users.isEmpty() && !users.contains(String.valueOf(userId))) {
      cancel(ret, ErrorPageCode.FORBIDDEN, String.format(ResManager.loadKDString("您没有“%1$s”的查看权限。", "FormConfigFactory_1", "bos-mvc"), parameter.getFormName()));
    }
  }

  private static void cancel(Map<String, Object> ret, ErrorPageCode code, String message) {
    ret.put("cancel", true);
    ret.put("cancelMessage", message);
    ret.put("errorCode", code);
  }
}
