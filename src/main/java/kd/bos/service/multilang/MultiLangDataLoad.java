/*
 * Web API plugin that lists the localizable names of built-in function types or filter comparison
 * types as key-to-text entries. Access is checked the same way as in the data file service:
 * super-user or admin first, then an organization-authorization check when the OpenAPI user config
 * for this URL turns it on. The unique parameter picks the collector, and the list is returned
 * with unique and filename in a JSON map passed through ParameterUtil.toEncrypt. An unknown unique
 * value gives a failure result; other errors are logged and returned as failures.
 */
package kd.bos.service.multilang;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.filter.CompareCategory;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.FilterMetadata;
import kd.bos.entity.function.FunctionGroup;
import kd.bos.entity.function.FunctionType;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class MultiLangDataLoad implements IBillWebApiPlugin {

    private static final Log log = LogFactory.getLog(MultiLangDataLoad.class);

    private static final String UNIQUE = "unique";
    private static final String FILENAME = "filename";

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<>();
        // This check runs before the try, so an exception thrown by the permission lookup is not
        // turned into an ApiResult here and reaches the caller.
        if (!checkUserPerm()) {
            return ApiResult.fail("-1", "permission error");
        }
        try {
			String urlFormat = "/app/mdl/MultiLangDataLoad";
			Object objResult = DispatchServiceHelper.invokeService("kd.bos.openapi.servicehelper", "bos",
					"OpenApiEntityService", "getUserConfig", new Object[] { urlFormat });
			if (objResult instanceof Map) {
				@SuppressWarnings("unchecked")
				Map<String, Object> checkResult = (Map<String, Object>) objResult;
				Object orgAuthorFilter = checkResult.get("org_author_filter");
				// Same rule as in the file service: enforced only when org_author_filter is
				// Boolean true.
				if (orgAuthorFilter instanceof Boolean && (Boolean) orgAuthorFilter && !isHasRight()) {
					return ApiResult.fail(ResManager.loadKDString("未经授权的访问。", "MultiLangDataLoad_2", "bos-mservice-form"));
				}
			}
			ParameterUtil util = new ParameterUtil(params);
            String unique = util.getParam(UNIQUE);
            List<Map<String, Map<String, String>>> list;
            // A null unique makes this switch throw NullPointerException, which the catch reports
            // as a failure; other unknown values reach default.
            switch (unique) {
                case "BOS_BillFunctionTypes": {
                    list = getFunctionTypes();
                	break;
				}
                case "FilterMetadata": {
                	list = getFilterMetadata();
                	break;
                }
                default: {
					return ApiResult.fail(ResManager.loadKDString("获取多语言词条失败", "MultiLangDataLoad_1", "bos-mservice-form"));
                }
            }
            result.put(UNIQUE, unique);
            // filename is echoed from the request, not derived from the collected data.
            result.put(FILENAME, util.getParam(FILENAME));
            result.put("localeData", list);
            return ApiResult.success(util.toEncrypt(SerializationUtils.toJsonString(result)));
        } catch (Exception e) {
			log.error("获取多语言词条失败: ", e);
			return ApiResult.fail(String.format(ResManager.loadKDString("获取多语言词条失败%s", "MultiLangDataLoad_0", "bos-mservice-form"), e.getMessage()));
        }
    }

	/**
	 * Each list element is a map from a key to the name's multilingual value map. A group gets
	 * "FunctionGroup_"+id, and each function type gets "FunctionType_"+id for its name plus
	 * "FunctionType_"+id+"_desc" for its description, both in the same element.
	 */
	private List<Map<String, Map<String, String>>> getFunctionTypes() {
		List<Map<String, Map<String, String>>> list = new ArrayList<>(16);
        FunctionTypes functionTypes = FunctionTypes.get();
        for (FunctionGroup functionGroup : functionTypes.getFunctionGroups()){
            Map<String, Map<String, String>> langData = new HashMap<>(16);
            langData.put("FunctionGroup_" + functionGroup.getId(), functionGroup.getName());
            list.add(langData);
        }
        for (FunctionType functionType : functionTypes.getFunctionTypes()){
            Map<String, Map<String, String>> langData = new HashMap<>(16);
            langData.put("FunctionType_" + functionType.getId(), functionType.getName());
            langData.put("FunctionType_" + functionType.getId()+"_desc", functionType.getDesc());
            list.add(langData);
        }
        return list;
    }

    private boolean checkUserPerm() {
        long userId = RequestContext.get().getCurrUserId();
        return PermissionServiceHelper.isSuperUser(userId) || PermissionServiceHelper.isAdminUser(userId);
    }

	private List<Map<String, Map<String, String>>> getFilterMetadata() { 
		List<Map<String, Map<String, String>>> list = new ArrayList<>(16);
		Map<String, Map<String, String>> langData;
		FilterMetadata filterMetadata = FilterMetadata.get();
		for (CompareCategory type : filterMetadata.getCompareCategories()) {
			langData = new HashMap<>(16);
			// Each category entry is followed directly by its compare types; the keys join the
			// category and type ids with a pipe, e.g. category "a" and type "b" give
			// "CompareType_a|b", so the same type id under two categories yields two different
			// keys.
			langData.put("CompareCategory_" + type.getId(), type.getName());
			list.add(langData);
			for (CompareType compareType : type.getCompareTypes()) {
				langData = new HashMap<>(16);
				langData.put("CompareType_" + type.getId() + "|" + compareType.getId(), compareType.getName());
				list.add(langData);
			}
		}
		return list;
	}
	
    private boolean isHasRight() {
    	// 规则检查
        long userId = RequestContext.get().getCurrUserId();
        // Only a return value of 1 grants access.
        int flag = PermissionServiceHelper.checkPermission(userId, 0, null, "pc_devportal_main", "47150e89000000ac");
        return flag == 1;
    }
}
