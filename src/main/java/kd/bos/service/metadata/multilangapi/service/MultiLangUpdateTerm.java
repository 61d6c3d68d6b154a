/*
 * Writes caller-supplied translations into the per-language design tables of forms and entities.
 * It first loads each number's design id, model type, app id and any stored per-language JSON from
 * the base and "_L" tables. One pool task per UpdateTermInfo then builds, for each target
 * language, a row holding blank metadata XML and a linked JSON row keyed lang + "_J" holding the
 * merged terms. The task replaces the stored rows in its own transaction and records the number in
 * success or error. After all tasks are awaited, the resource cache of each affected app is
 * cleared.
 */
package kd.bos.service.metadata.multilangapi.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppInfo;
import kd.bos.entity.meta.resource.MetadataResourceFactory;
import kd.bos.exception.KDBizException;
import kd.bos.id.Base39Coder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.DesignMetaL;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataWriter;
import kd.bos.metadata.entity.DesignEntityMetaL;
import kd.bos.metadata.form.DesignFormMetaL;
import kd.bos.service.metadata.multilangapi.model.MetaInfo;
import kd.bos.service.metadata.multilangapi.model.UpdateTermInfo;
import kd.bos.service.metadata.multilangapi.result.ErrorInfo;
import kd.bos.service.metadata.multilangapi.util.MultiLangUtils;
import kd.bos.threads.ThreadPools;

public class MultiLangUpdateTerm {

    private final static Log log = LogFactory.getLog(MultiLangUpdateTerm.class);

    /**
     * Static 10-thread pool shared by all instances and calls; each updateMultiLangTerm call
     * submits one task per UpdateTermInfo.
     */
    private final static ExecutorService es = ThreadPools.newExecutorService("MultiLangDifferentialUpdatePool", 10);
    /**
     * Every language listed here gets a row per number, even when the request carries no text for
     * it; such keys are written with null values.
     */
    private final List<String> targetLang;

    /**
     * number
     * ver
     * form:{key|lang}
     * entity:{key|lang}
     */
    private final List<UpdateTermInfo> updateTermInfoList;

    /**
     * These three templates are loaded lazily on the first updateMultiLangTerm call, before any
     * task is submitted, so tasks only read them.
     */
    private String formBlankXml;

    private String entityBlankXml;

    private String printBlankXml;

    /**
     * 更新失败的 formId
     */
    private final List<ErrorInfo> error;

    /**
     * 更新成功的 formId
     */
    private final List<String> success;

    public List<ErrorInfo> getError() {
        return error;
    }

    public List<String> getSuccess() {
        return success;
    }

    /**
     * error and success are synchronized because saveDesignMeta adds to them from pool threads.
     */
    public MultiLangUpdateTerm(List<String> targetLang, List<UpdateTermInfo> updateTermInfoList) {
        this.targetLang = targetLang;
        this.updateTermInfoList = updateTermInfoList;
        // filled concurrently by the pool tasks
        this.error = Collections.synchronizedList(new ArrayList<>(10));
        this.success = Collections.synchronizedList(new ArrayList<>(10));
    }

    /**
     * The steps run in order: templates, the two metadata lookups, the tasks, waiting for every
     * task, then the cache clear. The cache is cleared even when some numbers failed.
     */
    public void updateMultiLangTerm() {
        if (printBlankXml == null) {
            printBlankXml = MultiLangUtils.getBlankMetaXml("PrintMetadata");
        }
        if (formBlankXml == null) {
            formBlankXml = MultiLangUtils.getBlankMetaXml("FormMetadata");
        }
        if (entityBlankXml == null) {
            entityBlankXml = MultiLangUtils.getBlankMetaXml("EntityMetadata");
        }

        List<Object> numbers = new ArrayList<>(updateTermInfoList.size());
        updateTermInfoList.forEach(info -> numbers.add(info.getNumber()));
        // Both lookups run with the same numbers; a number with no entity design row just
        // contributes no entity rows.
        Map<String, MetaInfo> formMetaInfo = buildNumberMetaInfoMapping("t_meta_formdesign", numbers);
        Map<String, MetaInfo> entityMetaInfo = buildNumberMetaInfoMapping("t_meta_entitydesign", numbers);
        IDataEntityType formType = OrmUtils.getDataEntityType(DesignFormMetaL.class);
        IDataEntityType entityType = OrmUtils.getDataEntityType(DesignEntityMetaL.class);

        List<Future<?>> futureList = new ArrayList<>(updateTermInfoList.size());

        for (UpdateTermInfo info : updateTermInfoList) {
            // Form and entity rows of one number are saved together in one transaction, so either
            // both sides are replaced or neither is.
            futureList.add(es.submit(() -> {
                try {
                    // Copied into a new list because buildDesignMetaL may return an immutable empty
                    // list, which addAll would reject.
                    List<DesignMetaL> designMetaLList = new ArrayList<>(buildDesignMetaL(info, formMetaInfo, formType));
                    List<DesignMetaL> designEntityMetaLList = buildDesignMetaL(info, entityMetaInfo, entityType);
                    designMetaLList.addAll(designEntityMetaLList);
                    // Nothing is saved and neither success nor error is touched for a number that has
                    // no matching rows or no terms.
                    if (!designMetaLList.isEmpty()) {
                        saveDesignMeta(designMetaLList);
                    }
                } catch (Throwable e) {
                    // A failure while building rows, e.g. a non-numeric ver, records the number
                    // in error.
                    error.add(new ErrorInfo(info.getNumber(), e.getMessage()));
                    log.error("updateMultiLangTerm error", e);
                }
            }));
        }

        for (Future<?> future : futureList) {
            try {
                future.get(120, TimeUnit.MINUTES);
            } catch (ExecutionException | TimeoutException | InterruptedException e) {
                log.error("updateMultiLangTerm error", e);
            }
        }
        clearCache(formMetaInfo);
    }

    /**
     * Only the form mapping's app ids are consulted; the set ensures each app's cache is cleared
     * once even when many numbers share it.
     */
    private void clearCache(Map<String, MetaInfo> formMetaInfo) {
        Set<String> appNumber = new HashSet<>(16);
        for (Map.Entry<String, MetaInfo> entry : formMetaInfo.entrySet()) {
            MetaInfo value = entry.getValue();
            String bizAppId = value.getBizAppId();
            if (StringUtils.isNotBlank(bizAppId)) {
                AppInfo appInfo = MetadataDao.getMasterAppInfo(bizAppId);
                if (appInfo != null && StringUtils.isNotBlank(appInfo.getNumber())) {
                    appNumber.add(appInfo.getNumber());
                }
            }
        }
        appNumber.forEach(number -> MetadataResourceFactory.getResourceProvider().clearResDBCache(number));
    }

    /**
     * Expects a non-empty list whose entries all carry the same number, so the first entry names
     * the whole batch in success or error.
     */
    private void saveDesignMeta(List<DesignMetaL> designDatas) {
        try (TXHandle tx = TX.requiresNew()) {
            try {
                MetadataWriter writer = new MetadataWriter();
                // All existing rows are deleted before any new one is written, so a row saved
                // earlier in this batch is never removed by a later delete.
                for (AbstractDesignMeta meta : designDatas) {
                    writer.deleteDesignMeta(meta);
                }
                for (AbstractDesignMeta meta : designDatas) {
                    writer.saveDesignMeta(meta);
                }
                success.add(designDatas.get(0).getNumber());
            } catch (Throwable e1) {
                ErrorInfo errorInfo = new ErrorInfo(designDatas.get(0).getNumber(), e1.getMessage());
                error.add(errorInfo);
                // Marks the new transaction for rollback, so the deletes above are undone along
                // with any partial saves.
                tx.markRollback();
                log.error("save design meta error", e1);
            }
        }
    }

    /**
     * Returns nothing when the number has no design row of this type or the request has no terms
     * for this side; otherwise two rows per target language.
     */
    @SuppressWarnings("unchecked")
    private List<DesignMetaL> buildDesignMetaL(UpdateTermInfo info, Map<String, MetaInfo> metaInfoMap, IDataEntityType type) {
        MetaInfo metaInfo = metaInfoMap.get(info.getNumber());
        if (metaInfo == null) {
            return Collections.emptyList();
        }
        // True for the form type and false for the entity type, which selects the form or entity
        // term map from the request.
        boolean isForm = ((DataEntityType) type).getDataEntityClass().isAssignableFrom(DesignFormMetaL.class);
        Map<String, Map<String, String>> terms = isForm ? info.getForm() : info.getEntity();
        if (terms == null || terms.isEmpty()) {
            return Collections.emptyList();
        }
        Map<String, Map<String, String>> localeIdMap = new HashMap<>(targetLang.size());
        // Keys are prefixed with the app number, e.g. app "ab" and term key "k1" give "ab.k1".
        AppInfo appInfo = MetadataDao.getMasterAppInfo(metaInfo.getBizAppId());
        if (appInfo == null) {
            throw new KDBizException(String.format("number: %s has no app", info.getNumber()));
        }
        String appNumber = appInfo.getNumber();
        for (String lang : targetLang) {
            Map<String, String> langMap = new HashMap<>(terms.size());
            for (Map.Entry<String, Map<String, String>> entry : terms.entrySet()) {
                String key = appNumber + "." + entry.getKey();
                Map<String, String> value = entry.getValue();
                // A key with no translations, or without this language, is still written, with a
                // null value.
                if (value == null || value.isEmpty()) {
                    langMap.put(key, null);
                } else {
                    langMap.put(key, value.get(lang));
                }
            }
            localeIdMap.put(lang, langMap);
        }
        List<DesignMetaL> designMetaLList = new ArrayList<>(targetLang.size());
        for (String lang : targetLang) {
            DesignMetaL designFormMetaL = (DesignMetaL) type.createInstance();
            setDesignMetaL(designFormMetaL, lang, info, metaInfo, false);
            // getId is only valid after setDesignMetaL has copied the metadata id, so these calls
            // must stay in this order.
            designFormMetaL.setName(getName(terms, designFormMetaL.getId(), lang));
            DesignMetaL jsonDesignMetaL = (DesignMetaL) type.createInstance();
            setDesignMetaL(jsonDesignMetaL, lang + "_J", info, metaInfo, true);
            jsonDesignMetaL.setName(getName(terms, jsonDesignMetaL.getId(), lang));
            // Stored JSON for this language is merged rather than replaced: stored {ab.x: "1",
            // ab.y: "2"} plus incoming {ab.x: "3"} gives {ab.x: "3", ab.y: "2"}.
            if (!metaInfo.getJsonData().isEmpty() && (metaInfo.getJsonData().getItem(lang + "_J") != null)) {
                String item = (String) metaInfo.getJsonData().getItem(lang + "_J");
                Map<String, String> itemMap = SerializationUtils.fromJsonString(item, Map.class);
                itemMap.putAll(localeIdMap.get(lang));
                jsonDesignMetaL.setDataXml(SerializationUtils.toJsonString(itemMap));
            } else {
                jsonDesignMetaL.setDataXml(SerializationUtils.toJsonString(localeIdMap.get(lang)));
            }
            // The JSON row is not added to the list itself; it is written through the form row's
            // reference.
            designFormMetaL.setRefJsonRes(jsonDesignMetaL);
            designMetaLList.add(designFormMetaL);
        }
        return designMetaLList;
    }

    /**
     * Each call draws a fresh global id as the primary key, so the rows never reuse old primary
     * keys; the delete in saveDesignMeta is what removes the old rows.
     */
    private void setDesignMetaL(DesignMetaL designMetaL, String lang, UpdateTermInfo info, MetaInfo metaInfo, boolean isJson) {
        designMetaL.setId(metaInfo.getId());
        designMetaL.setLocaleId(lang);
        designMetaL.setPkId(Base39Coder.toString(DB.genGlobalLongId()));
        designMetaL.setNumber(info.getNumber());
        if (designMetaL instanceof DesignFormMetaL) {
            // Only form rows carry a version, and ver must parse as a long or the task aborts.
            if (info.getVer() != null) {
                ((DesignFormMetaL) designMetaL).setVersion(Long.parseLong(info.getVer()));
            }
            // JSON rows get their data from the caller; only the plain rows receive a blank
            // template here.
            if (!isJson) {
                if ("PrintModel".equals(metaInfo.getModelType())) {
                    designMetaL.setDataXml(printBlankXml);
                } else {
                    designMetaL.setDataXml(formBlankXml);
                }
            }
        } else {
            if (!isJson) {
                designMetaL.setDataXml(entityBlankXml);
            }
        }
    }

    /**
     * Builds the resource id for the object's name, e.g. id "A+B/C=" gives "A_1_B_2_C_.Name", and
     * looks it up in the unprefixed term map; null when absent.
     */
    private String getName(Map<String, Map<String, String>> map, String id, String lang) {
        String resId = (id + ".Name").replace("=", "_").replace("+", "_1_").replace("/", "_2_");
        Map<String, String> value = map.get(resId);
        if (value == null) {
            return null;
        }
        return value.get(lang);
    }

    /**
     * Two queries fill one map: base rows create the MetaInfo entries, then "_L" rows add their
     * stored data under their locale id.
     */
    private Map<String, MetaInfo> buildNumberMetaInfoMapping(String tableName, List<Object> numbers) {
        Map<String, MetaInfo> metaInfoMap = new HashMap<>(16);
        SqlBuilder builder = new SqlBuilder();
        builder.append("select fid,fnumber,fmodeltype,fbizappid from ").append(tableName)
               .append(" where ")
               .appendIn("fnumber", numbers);
        DB.query(DBRoute.meta, builder, rs -> {
            while (rs.next()) {
                String number = rs.getString("fnumber");
                String id = rs.getString("fid");
                String modelType = rs.getString("fmodeltype");
                String bizAppId = rs.getString("fbizappid");
                MetaInfo metaInfo = new MetaInfo();
                metaInfo.setId(id);
                metaInfo.setModelType(modelType);
                metaInfo.setBizAppId(bizAppId);
                metaInfoMap.put(number, metaInfo);
            }
            // The handler returns null because results are collected into metaInfoMap through the
            // closure.
            return null;
        });

        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select flocaleid, fnumber, fdata from ").append(tableName + "_L")
                  .append(" where ").appendIn("fnumber", numbers)
                  .append(" and ").appendIn("flocaleid", getLang());
        DB.query(DBRoute.meta, sqlBuilder, rs -> {
            while (rs.next()) {
                String number = rs.getString("fnumber");
                String data = rs.getString("fdata");
                String localeId = rs.getString("flocaleid");
                MetaInfo metaInfo = metaInfoMap.get(number);
                // Locale rows whose number has no base row are ignored.
                if (metaInfo != null) {
                    metaInfo.getJsonData().setItem(localeId, data);
                }
            }
            return null;
        });
        return metaInfoMap;
    }

    /**
     * Maps each target language X to "X_J", the locale id under which JSON term rows are stored.
     */
    private List<Object> getLang() {
        List<Object> langJ = new ArrayList<>(10);
        targetLang.forEach(lang -> langJ.add(lang + "_J"));
        return langJ;
    }
}
