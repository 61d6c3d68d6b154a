/*
 * Web API plugin that returns one localized design-form metadata record, packed as a deploy file,
 * for a fixed whitelist of metadata types. A request must pass a super-user or admin check, then
 * an optional organization-authorization rule taken from the OpenAPI user config for this URL,
 * then checks on the unique and tlangs parameters. unique selects a fixed form id, readMetaL loads
 * that form's row for the requested locale, and the file name and content go into a map that is
 * serialized to JSON and passed through ParameterUtil.toEncrypt. Any exception becomes a failure
 * result carrying its message.
 */
package kd.bos.service.multilang;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.metadata.deploy.DeployMetadata;
import kd.bos.metadata.form.DesignFormMetaL;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class MultiLangDataFileService implements IBillWebApiPlugin {

	private static final String UNIQUE = "unique";
	private static final String FILENAME = "filename";
	private static final Log log = LogFactory.getLog(MultiLangDataFileService.class);

	/**
	 * Whitelist used by checkUnique; it has to match the switch cases in doCustomService.
	 */
	private static final String[] types = { "BOS_BillFunctionTypes", "FilterMetadata" };

	@Override
	public ApiResult doCustomService(Map<String, Object> params) {
		try {
		    if (!checkUserPerm()) {
                return ApiResult.fail("-1", "permission error");
            }
			String urlFormat = "/app/mdl/MultiLangDataFileService";
			Object objResult = DispatchServiceHelper.invokeService("kd.bos.openapi.servicehelper", "bos",
					"OpenApiEntityService", "getUserConfig", new Object[] { urlFormat });
			// The rule applies only when the config is a Map whose org_author_filter is Boolean
			// true; a missing or non-Boolean value skips the extra permission check.
			if (objResult instanceof Map) {
				@SuppressWarnings("unchecked")
				Map<String, Object> checkResult = (Map<String, Object>) objResult;
				Object orgAuthorFilter = checkResult.get("org_author_filter");
				if (orgAuthorFilter instanceof Boolean && (Boolean) orgAuthorFilter && !isHasRight()) {
					return ApiResult.fail(ResManager.loadKDString("未经授权的访问。", "MultiLangDataFileService_2", "bos-mservice-form"));
				}
			}
			Map<String, Object> result = new HashMap<>();
			ParameterUtil util = new ParameterUtil(params);
			String unique = util.getParam(UNIQUE);
			// Read directly from params rather than through ParameterUtil, and used as the locale
			// id both in the query and in the file name.
			String tlangs = (String) params.get("tlangs");
			if (tlangs == null) { 
			    return ApiResult.fail(ResManager.loadKDString("更新多语言词条失败 tlangs  is null", "MultiLangDataFileService_0", "bos-mservice-form"));
			}
			// Rejects any unique outside the whitelist before the switch, including null, which
			// would otherwise make the switch throw NullPointerException.
			checkUnique(unique);
			String id = null;
			switch (unique) {
			case "BOS_BillFunctionTypes":
				id = "269QKQ0MGDHP";
				break;
			case "FilterMetadata":
				id = "269QKQ0Q4X58";
				break;
			default:
				throw new InvalidParameterException("error unique");
			}
			// When no locale row exists, meta is null, the result map stays empty and the call
			// still returns success with no contents.
			DesignFormMetaL meta = readMetaL(id, tlangs);
			if (meta != null) {
				DeployMetadata deploy = new DeployMetadata();
				deploy.setMasterId(id);
				deploy.setId(id);
				deploy.setVersion(1);
				deploy.getDesignMetas().add(meta);
				// The file name has the form unique.tlangs.dymx, e.g. unique "FilterMetadata" with
				// tlangs "X" gives "FilterMetadata.X.dymx".
				DeployFile deployFile = deploy.toDeployFile(unique + "." + tlangs +".dymx");
				result.put(FILENAME, deployFile.getFileName());
				result.put(UNIQUE, unique);
				result.put("domain", "bos");
				result.put("appId", "sys");
				result.put("version", "1");
				result.put("buildpath", "/MetaData");
				Map<String, String> map = new HashMap<>(16);
				// contents is keyed by the single requested locale id and holds the deploy file
				// text for it.
				map.put(tlangs, deployFile.getFileContent());
				result.put("contents", map);
			}
			return ApiResult.success(util.toEncrypt(SerializationUtils.toJsonString(result)));
		} catch (Exception e) {
			log.error("获取多语言文件失败: ", e);
			return ApiResult.fail(String.format(ResManager.loadKDString("获取多语言文件失败: %s", "MultiLangDataFileService_1", "bos-mservice-form"), e.getMessage()));
		}
	}

	private DesignFormMetaL readMetaL(String id, String lcid) {
		// id and lcid are bound as parameters, not concatenated into the SQL text.
		String sql = "select fpkid,fdata,fnumber,fname from t_meta_formdesign_l where fid = ? and flocaleid = ? ";
		List<DesignFormMetaL> list = new ArrayList<>(16);
		DB.query(DBRoute.meta, sql, new Object[] { new SqlParameter(id), new SqlParameter(lcid) }, rs -> {
			// rs.next() is called only once, so only the first matching row is used and any
			// further rows for the same form and locale are ignored.
			if (rs.next()) {
				DesignFormMetaL l = new DesignFormMetaL();
				l.setId(id);
				l.setPkId(rs.getString("fpkid"));
				l.setLocaleId(lcid);
				l.setNumber(rs.getString("fnumber"));
				l.setName(rs.getString("fname"));
				l.setDataXml(rs.getString("fdata"));
				list.add(l);
			}
			return list;
		});
		if (!list.isEmpty()) {
			return list.get(0);
		}
		return null;
	}

	private boolean checkUserPerm() { 
	    long userId = RequestContext.get().getCurrUserId();
	    // Either flag grants access; all other users are rejected before any config lookup.
	    return PermissionServiceHelper.isSuperUser(userId) || PermissionServiceHelper.isAdminUser(userId);
	}

	/**
	 *  安全检查unique 参数
	 * @param type
	 */
	private void checkUnique(String type) {
		for (String s : types) {
			if (s.equals(type)) {
				return;
			}
		}
		throw new InvalidParameterException("error unique");
	}

	private boolean isHasRight() {
    	// 规则检查
        long userId = RequestContext.get().getCurrUserId();
        // Only a return value of 1 counts as granted; any other flag denies.
        int flag = PermissionServiceHelper.checkPermission(userId, 0, null, "pc_devportal_main", "47150e89000000ac");
        return flag == 1;
	}

}
