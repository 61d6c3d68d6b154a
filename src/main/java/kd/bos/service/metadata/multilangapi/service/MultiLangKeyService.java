/*
 * Resolves, for each requested form number, which language-resource keys correspond to the
 * caller's resource ids. One query loads the design ids and model types for all numbers at once.
 * Then one pool task per request reads the form metadata, and the entity metadata when applicable,
 * and runs LangResBuilder over them. It maps each requested form and entity resource id to its
 * key. Per-number failures are collected beside the successes instead of aborting the batch, and
 * the caller waits for every task before both lists are returned together.
 */
package kd.bos.service.metadata.multilangapi.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.multilang.LocalDetailItem;
import kd.bos.metadata.domainmodel.DomainModelBinder;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.domainmodel.define.DomainModelTypeFactory;
import kd.bos.service.metadata.multilangapi.model.MetaInfo;
import kd.bos.service.metadata.multilangapi.model.MultiLangResId;
import kd.bos.service.metadata.multilangapi.model.ResIdKeyInfo;
import kd.bos.service.metadata.multilangapi.result.ErrorInfo;
import kd.bos.service.metadata.multilangapi.result.MultiLangKeyResult;
import kd.bos.threads.ThreadPools;

public class MultiLangKeyService {

    private final static Log log = LogFactory.getLog(MultiLangKeyService.class);

    /**
     * Static, so the 10 threads are shared by every instance and every concurrent call; a large
     * request queues behind other callers' tasks.
     */
    private final static ExecutorService es = ThreadPools.newExecutorService("MultiLangDifferentialKeyPool", 10);

    private final List<MultiLangResId> params;

    public MultiLangKeyService(List<MultiLangResId> params) {
        this.params = params;
    }

    /**
     * Successes and failures come back in task completion order, not in the order of params, so
     * callers must match entries by number.
     */
    public MultiLangKeyResult buildDifferentialKey() {
        List<Object> numberList = new ArrayList<>(params.size());
        params.forEach(param -> numberList.add(param.getNumber()));
        // Numbers absent from t_meta_formdesign are simply missing from this map; the task for
        // such a number turns that into an ErrorInfo rather than a null dereference.
        Map<String, MetaInfo> modelTypeMap = getModelType(numberList);
        // filled concurrently by the pool tasks
        List<ErrorInfo> fail = Collections.synchronizedList(new ArrayList<>(10));
        List<ResIdKeyInfo> result = Collections.synchronizedList(new ArrayList<>(params.size()));
        List<Future<?>> futureList = new ArrayList<>(params.size());
        for (MultiLangResId param : params) {
            // Each task only reads modelTypeMap and appends to the two synchronized lists, so
            // tasks share no other mutable state.
            futureList.add(es.submit(() -> {
                try {
                    String number = param.getNumber();
                    MetaInfo metaInfo = modelTypeMap.get(number);
                    if (metaInfo == null) {
                        throw new RuntimeException(String.format("number: %s not exists", number));
                    }
                    AbstractMetadata formMeta = MetadataDao.readMeta(metaInfo.getId(), MetaCategory.Form);
                    AbstractMetadata entityMeta = null;
                    // Entity metadata is read only when the form's own id equals its entity id;
                    // otherwise entityMeta stays null and the builder receives only the form
                    // metadata.
                    if (metaInfo.getId().equals(metaInfo.getEntityId())) {
                        entityMeta = MetadataDao.readMeta(metaInfo.getEntityId(), MetaCategory.Entity);
                    }
                    DomainModelType domainModelType = DomainModelTypeFactory.getDomainModelType(metaInfo.getModelType(), false);
                    LangResBuilder builder = new LangResBuilder(new DomainModelBinder(domainModelType), number, metaInfo.getId(), formMeta, entityMeta);
                    builder.build();
                    // Done inside the try so a failure while merging is reported for this number
                    // like any metadata read failure.
                    ResIdKeyInfo mergeResult = mergeResult(param, builder);
                    result.add(mergeResult);
                } catch (Throwable e1) {
                    // Catching Throwable keeps one bad number from failing the others; the message
                    // becomes the ErrorInfo text, e.g. "number: X not exists" for an unknown
                    // number.
                    ErrorInfo errorInfo = new ErrorInfo(param.getNumber(), e1.getMessage());
                    fail.add(errorInfo);
                    log.error("getDifferentialKey formId {} error", param.getNumber(), e1);
                }
            }));
        }

        for (Future<?> future : futureList) {
            try {
                // Each future gets its own 120-minute limit; a timeout or interruption is only
                // logged and the loop moves on, so such a number appears in neither list.
                future.get(120, TimeUnit.MINUTES);
            } catch (ExecutionException | InterruptedException | TimeoutException e) {
                log.error("buildDifferentialKey error", e);
            }
        }
        return new MultiLangKeyResult(result, fail);
    }

    /**
     * Copies only the resource ids the caller asked for, e.g. form ids [a, b] with only a present
     * in the builder's form map give {a: keyOfA}; b is silently dropped.
     */
    private ResIdKeyInfo mergeResult(MultiLangResId param, LangResBuilder builder) {
        ResIdKeyInfo result = new ResIdKeyInfo();
        result.setNumber(builder.getNumber());
        List<String> formResIdList = param.getForm();
        List<String> entityResIdList = param.getEntity();
        // A null or empty request list leaves that side unset on the result rather than setting an
        // empty map.
        if (formResIdList != null && !formResIdList.isEmpty()) {
            Map<String, LocalDetailItem> formLocaleItemMap = builder.getFormLocaleItemMap();
            Map<String, String> formResId2KeyMap = new HashMap<>(formResIdList.size());
            for (String resId : formResIdList) {
                LocalDetailItem item = formLocaleItemMap.get(resId);
                if (item != null) {
                    formResId2KeyMap.put(resId, item.getKey());
                }
            }
            result.setForm(formResId2KeyMap);
        }
        if (entityResIdList != null && !entityResIdList.isEmpty()) {
            Map<String, LocalDetailItem> entityLocaleItemMap = builder.getEntityLocaleItemMap();
            Map<String, String> entityResId2KeyMap = new HashMap<>(entityResIdList.size());
            for (String resId : entityResIdList) {
                LocalDetailItem item = entityLocaleItemMap.get(resId);
                if (item != null) {
                    entityResId2KeyMap.put(resId, item.getKey());
                }
            }
            result.setEntity(entityResId2KeyMap);
        }
        return result;
    }

    /**
     * Builds a number-to-MetaInfo map from a single IN query; only id, entity id and model type
     * are filled.
     */
    private Map<String, MetaInfo> getModelType(List<Object> numbers) {
        SqlBuilder builder = new SqlBuilder();
        builder.append("select fid,fentityid,fnumber,fmodeltype from t_meta_formdesign where ")
               .appendIn("fnumber", numbers);
        return DB.query(DBRoute.meta, builder, rs -> {
            Map<String, MetaInfo> modelTypeMap = new HashMap<>(16);
            while (rs.next()) {
                String number = rs.getString("fnumber");
                String modelType = rs.getString("fmodeltype");
                String id = rs.getString("fid");
                String entityId = rs.getString("fentityid");
                MetaInfo metaInfo = new MetaInfo();
                metaInfo.setId(id);
                metaInfo.setModelType(modelType);
                metaInfo.setEntityId(entityId);
                // If several rows share a number, the last row read wins.
                modelTypeMap.put(number, metaInfo);
            }
            return modelTypeMap;
        });
    }

}
