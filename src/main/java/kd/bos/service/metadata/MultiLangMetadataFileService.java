/*
 * Web API plugin that returns, for a form number, the form's deployable language resource files as
 * a JSON map. doCustomService checks that the caller is a super or admin user and stores the
 * requested target languages and the source language in fields. getDeployFile then reads the form
 * metadata, plus entity metadata when the id has an entity number. getFormDeployFile converts
 * these into design metas and asks MetadataDao for the deploy files. Files named with a requested
 * locale go into the map under that locale, next to the id and a timestamp version.
 */
package kd.bos.service.metadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.isv.ISVService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataSerializer;
import kd.bos.metadata.dao.MetadataWriter;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.metadata.entity.DesignEntityMeta;
import kd.bos.metadata.entity.DesignEntityMetaL;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.DesignFormMeta;
import kd.bos.metadata.form.DesignFormMetaL;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.lang.LangWriter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class MultiLangMetadataFileService implements IBillWebApiPlugin {
	private static final Log log = LogFactory.getLog(MultiLangMetadataFileService.class);
	private List<String> tlangs;
	private String slang = "zh_CN";
	private MetadataSerializer serializer;

	public ApiResult doCustomService(Map<String, Object> params) {
		if (!checkUserPerm())
			return ApiResult.fail("-1", "permission error");
		// params must hold number and langs. langs is used as a list that can grow, because
		// getDeployFile may append to it.
		String id = MetadataDao.getIdByNumber(params.get("number").toString(), MetaCategory.Form);
		tlangs = (List<String>) params.get("langs");
		slang = params.get("sourceLang") == null ? "zh_CN" : params.get("sourceLang").toString();
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			map.put("id", params.get("number"));
			// ver is the current time in milliseconds, so each response carries a fresh version
			// string.
			map.put("ver", Long.valueOf(System.currentTimeMillis()).toString());
			List<DeployFile> list = getDeployFile(id);
			for (DeployFile file : list) {
				// File names are split on dots. A two-part name such as x.json is skipped, while
				// x.en_US.json gives locale en_US from its second part.
				String[] name = file.getFileName().split("\\.");
				if (name.length != 2) {
					String localeId = name[1];
					if (tlangs.size() > 0 && tlangs.contains(localeId)) {
						map.put(localeId, file.getFileContent());
					}
				}
			}
		} catch(Exception e) {
			log.error("获取多语言文件失败: " + e.getMessage());
			return ApiResult.fail(String.format(
					ResManager.loadKDString("获取多语言文件失败：%s。", "MultiLangMetadataFileService_0", "bos-mservice-form", new Object[0])
					, e.getMessage()));
		}
		return ApiResult.success(SerializationUtils.toJsonString(map));
	}
	
	/**
	 * A non-blank ISV that has no standard rule in ISVService counts as third-party.
	 */
	private static boolean isThirdIsv(String isv) {
		return StringUtils.isNotBlank(isv) && !ISVService.hasStandardRule(isv);
	}

	/**
	 * Builds a serializer for each meta's model type before restoreLang, which reads it from the
	 * field.
	 */
	private void fillNullLangProperty(AbstractMetadata... metas) {
		for(AbstractMetadata meta : metas) {
			if (meta != null) {
		    	String modelType = meta.getModelType();
				serializer = new MetadataSerializer(modelType);
				restoreLang(meta);
			}
		}
	}
	
	private boolean checkUserPerm() {
		long userId = RequestContext.get().getCurrUserId();
		return PermissionServiceHelper.isSuperUser(userId) || PermissionServiceHelper.isAdminUser(userId);
	}
	
	/**
	 * Sets the target locales on a LangWriter bound to the current serializer, then calls
	 * setNullLoaceValue for each target language with slang as the source.
	 */
	private void restoreLang(AbstractMetadata metadata) {
		LangWriter writer = new LangWriter(serializer.getBinder(), metadata, new ArrayList<>());
		writer.setLoaceValue(tlangs);
		for(String tlang : tlangs) {
			writer.setNullLoaceValue(tlang, slang);
		}
	}
	
	private List<DeployFile> getDeployFile(String id) {
        AbstractMetadata abstractMetadata = MetadataDao.readMeta(id, MetaCategory.Form);
        EntityMetadata entityMetaData = null;
        // Entity metadata is read under the same id only for form metadata that has an entity
        // number.
        if (abstractMetadata instanceof FormMetadata && StringUtils.isNotBlank(MetadataDao.getEntityNumberById(id))) {
        	entityMetaData = (EntityMetadata) MetadataDao.readMeta(id, MetaCategory.Entity);
        }
        // For third-party forms each requested language gets a "_J" companion; for example [en_US]
        // becomes [en_US, en_US_J], so doCustomService also matches those files.
        if (isThirdIsv(abstractMetadata.getIsv())) {
        	List<String> resList = new ArrayList<>();
        	tlangs.forEach(t -> resList.add(t+"_J"));
        	tlangs.addAll(resList);
        }
		return getFormDeployFile(id, abstractMetadata, entityMetaData);
	}
	
	/**
	 * abstractMetadatas[0] must be the non-null form metadata, because its ISV decides whether
	 * reference JSON is kept; later entries may be null and are skipped.
	 */
	private static List<DeployFile> getFormDeployFile(String id, AbstractMetadata... abstractMetadatas) {
        List<Object> designFormMetaLs = new ArrayList<>();
        List<Object> designEntityMetaLs = new ArrayList<>();
        DesignFormMeta designFormMeta = null;
        DesignEntityMeta designEntityMeta = null;
        Map<String, Long> localeVersionMap = MetadataDao.getLocaleVersionMap(id);
        boolean isThirdIsv = isThirdIsv(abstractMetadatas[0].getIsv());
        // Reference JSON is removed from language metas unless the form is third-party or the
        // system property bos.metares.isvfilewithrefjson.enable is "true". For example, a standard
        // form with the property unset gets withoutRefJson = true.
        boolean onlyThirdIsv = !Boolean.getBoolean("bos.metares.isvfilewithrefjson.enable");
        boolean withoutRefJson = onlyThirdIsv && !isThirdIsv;
        for (AbstractMetadata abstractMetadata : abstractMetadatas) {
            if (abstractMetadata != null) {
                MetadataWriter writer = new MetadataWriter(abstractMetadata.getModelType());
                List<AbstractDesignMeta> formDesigners = writer.convertToDesignMeta(new AbstractMetadata[] { abstractMetadata });
                for (AbstractDesignMeta abstractDesignMeta : formDesigners) {
                    // Language metas are collected into lists, while the single form and entity
                    // design metas are kept in variables, where the last one seen wins.
                    if (abstractDesignMeta instanceof DesignFormMetaL) {
                        DesignFormMetaL designFormMetaL = (DesignFormMetaL)abstractDesignMeta;
                        // A per-locale version from MetadataDao replaces the language meta's
                        // version only when it is present and non-zero.
                        if ((designFormMetaL.getLocaleId() != null) && (localeVersionMap.get(designFormMetaL.getLocaleId()) != null) && (localeVersionMap.get(designFormMetaL.getLocaleId()).longValue() != 0L))
                        {
                          long version = localeVersionMap.get(designFormMetaL.getLocaleId()).longValue();
                          designFormMetaL.setVersion(version);
                        }
                        if (withoutRefJson) {
                        	designFormMetaL.setRefJsonRes(null);
                        }
                        designFormMetaLs.add(abstractDesignMeta); 
                    } else if (abstractDesignMeta instanceof DesignFormMeta) {
                        designFormMeta = (DesignFormMeta)abstractDesignMeta;
                    } else if (abstractDesignMeta instanceof DesignEntityMetaL) {
                        designEntityMetaLs.add(abstractDesignMeta);
                        if (withoutRefJson) {
                        	((DesignEntityMetaL)abstractDesignMeta).setRefJsonRes(null);
                        }
                    } else if (abstractDesignMeta instanceof DesignEntityMeta) {
                        designEntityMeta = (DesignEntityMeta)abstractDesignMeta;
                    }
                }
            }
        }
        // Either single meta may still be null here, for example designEntityMeta when the form
        // has no entity.
        return MetadataDao.getFormDeployFile(designFormMeta, designEntityMeta, designFormMetaLs, designEntityMetaLs);
	}
}
