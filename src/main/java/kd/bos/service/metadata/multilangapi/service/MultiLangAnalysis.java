/*
 * Extracts, for each requested form number, the multi-language difference data of its form design
 * into MultiLangInfo records, and also of its entity design when the form and entity ids match. It
 * also supplies fixed SQL templates for writing locale rows. analysisMultiLang fills sqlStructMap
 * first. It then queries t_meta_formdesign once for all numbers and once for all ancestor ids
 * found in inherit paths, and submits one task per number to a shared pool. Tasks only append to
 * the synchronized lists metaMultiLangInfo and error, and callers read them through the getters
 * after analysisMultiLang returns. A failure for one form becomes an ErrorInfo entry rather than
 * an exception.
 */
package kd.bos.service.metadata.multilangapi.service;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityType;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.multilang.DifferenceExtractionEntryBuilder;
import kd.bos.metadata.dao.multilang.LocalDetailItem;
import kd.bos.metadata.dao.multilang.MetaDataXmlReader;
import kd.bos.metadata.dao.multilang.MetaNode;
import kd.bos.metadata.dao.multilang.MetaTree;
import kd.bos.metadata.dao.multilang.MultiLangInfo;
import kd.bos.metadata.dao.multilang.PropertyDesc;
import kd.bos.metadata.dao.multilang.SqlParam;
import kd.bos.metadata.entity.DesignEntityMeta;
import kd.bos.metadata.form.DesignFormMeta;
import kd.bos.service.metadata.multilangapi.model.MetaInfo;
import kd.bos.service.metadata.multilangapi.result.ErrorInfo;
import kd.bos.service.metadata.multilangapi.result.SqlStruct;
import kd.bos.service.metadata.multilangapi.util.MultiLangUtils;
import kd.bos.threads.ThreadPools;

public class MultiLangAnalysis {

    private static final Log log = LogFactory.getLog(MultiLangAnalysis.class);

    /**
     * Static, so all instances share these 10 threads; concurrent analyses queue behind each
     * other's tasks.
     */
    private static final ExecutorService es = ThreadPools.newExecutorService("MultiLangDifferentialLoadPool", 10);

    private static final String NAME_PROP_NAME = "Name";

    private static final String FORM_NAME_ID = "FormMetadata.Name";

    private static final String ENTITY_NAME_ID = "EntityMetadata.Name";

    /**
     * Form numbers to analyse; each becomes one task and is the key looked up in the form info
     * map.
     */
    private final List<String> numberList;

    /**
     * Always a single-element list holding the requested language; it is handed to every
     * MetaDataXmlReader and limits which name values ensureNameItem copies.
     */
    private final List<String> langList;

    private final List<MultiLangInfo> metaMultiLangInfo;

    private final List<ErrorInfo> error;

    /**
     * A plain HashMap is enough because only buildSqlStruct writes it, on the calling thread,
     * before any task is submitted.
     */
    private final Map<String, SqlStruct> sqlStructMap;

    /**
     * Passed to builder.getRes as the language filter; the constructor always overwrites this
     * default.
     */
    private String filterLang = "zh_CN";

    public List<MultiLangInfo> getMetaMultiLangInfo() {
        return metaMultiLangInfo;
    }

    public List<ErrorInfo> getError() {
        return error;
    }

    public Map<String, SqlStruct> getSqlStructMap() {
        return sqlStructMap;
    }

    public MultiLangAnalysis(List<String> numberList, String lang, String filterLang) {
        this.numberList = numberList;
        this.langList = Collections.singletonList(lang);
        // 由多个线程并发写入
        metaMultiLangInfo = Collections.synchronizedList(new ArrayList<>(10));
        error = Collections.synchronizedList(new ArrayList<>(10));
        sqlStructMap = new HashMap<>(16);
        this.filterLang = filterLang;
    }

    /**
     * 表单多语差量元数据信息抽取
     */
    public void analysisMultiLang() {
        // 构建sql执行结构
        buildSqlStruct();
        // 构建元数据多语信息
        analysisMultiLangInfo();
    }

    /**
     * 构建元数据多语信息
     */
    private void analysisMultiLangInfo() {
        // All shared inputs below are built before any task is submitted and are never modified
        // afterwards, so tasks read them without locking.
        List<Future<?>> futureList = new ArrayList<>(numberList.size());
        // 构建form信息
        Map<String, MetaInfo> formInfo = buildFormMetaInfo();
        // 获取父表单ID列表
        List<Object> ids = getFormIdList(formInfo);
        // 构建表单ID和number映射
        Map<String, String> numberMap = buildIdNumberMapping(ids);
        // 使用多线程进行差量数据抽取
        for (String number : numberList) {
            // One task per number; a task only appends to the synchronized lists, so tasks may
            // finish in any order and metaMultiLangInfo order need not follow numberList.
            futureList.add(es.submit(() -> {
                try {
                    // 获取表单信息
                    MetaInfo metaInfo = formInfo.get(number);
                    // Numbers with no row in t_meta_formdesign have no MetaInfo; throwing sends
                    // them to the catch below, so they are reported as ErrorInfo instead of
                    // stopping the other forms.
                    if (metaInfo == null) {
                        throw new KDBizException("number not exists");
                    }
                    // 获取id
                    String formId = metaInfo.getId();
                    // 设置表单元数据多语读取类型
                    DataEntityType dataEntityType = (DataEntityType) OrmUtils.getDataEntityType(DesignFormMeta.class);
                    // 创建xml元数据多语读取类
                    MetaDataXmlReader reader = new MetaDataXmlReader(formId, dataEntityType, langList);
                    // 读取表单多语数据
                    reader.readData();
                    // 获取多语元数据树
                    MetaTree formMetaTree = reader.getMetaTree();
                    // 获取父表单信息
                    Map<String, String> inheritPathMapping = getInheritPath(metaInfo.getInheritPath(), numberMap);
                    // MultiLangInfo is keyed by the root node's number in
                    // analysisMultiLangProperty, so the requested number is stamped on it here.
                    formMetaTree.getMetaNode().setNumber(number);
                    // Stays null when the form id differs from its entity id; then only form items
                    // and only the "form" SqlParam are produced.
                    MetaTree entityMetaTree = null;
                    // 基础表单和实体id相同，说明有实体
                    if (formId.equals(metaInfo.getEntityId())) {
                        // 初始化实体类信息
                        dataEntityType = (DataEntityType) OrmUtils.getDataEntityType(DesignEntityMeta.class);
                        // 读取实体多语数据
                        reader = new MetaDataXmlReader(formId, dataEntityType, langList);
                        // A second reader over the same form id but with the entity design type
                        // yields the entity tree.
                        reader.readData();
                        // 获取实体多语数据
                        entityMetaTree = reader.getMetaTree();
                    }
                    // 解析出多语信息
                    analysisMultiLangProperty(formMetaTree, entityMetaTree, metaInfo, inheritPathMapping);
                } catch (Throwable e) {
                    // Catching Throwable also records Errors; getMessage may be null, which is
                    // stored as is.
                    ErrorInfo errorInfo = new ErrorInfo(number, e.getMessage());
                    error.add(errorInfo);
                    log.error("analysis formId {} error", number, e);
                }
            }));
        }
        for (Future<?> future : futureList) {
            try {
                // Futures are awaited one by one for up to 120 minutes each; a timeout or
                // interrupt is only logged and the loop moves on, so the lists may be read while a
                // task still runs.
                future.get(120, TimeUnit.MINUTES);
            } catch (ExecutionException | TimeoutException | InterruptedException e) {
                log.error("analysisMultiLangInfo error", e);
            }
        }
    }

    /**
     * Turns the comma-separated ancestor ids into an id-to-number map that keeps path order; ids
     * missing from idMapping map to null. Example: "a,,b" with {a=F1} gives {a=F1, b=null}.
     */
    private Map<String, String> getInheritPath(String inheritPath, Map<String, String> idMapping) {
        Map<String, String> inheritPathMapping = new LinkedHashMap<>(16);
        // 没有继承路径的表单返回空映射
        if (StringUtils.isBlank(inheritPath)) {
            return inheritPathMapping;
        }
        String[] split = inheritPath.split(",");
        for (String id : split) {
            if (StringUtils.isNotBlank(id)) {
                inheritPathMapping.put(id, idMapping.get(id));
            }
        }
        return inheritPathMapping;
    }

    /**
     * Collects distinct non-blank ancestor ids across all forms, so buildIdNumberMapping resolves
     * every ancestor with one query instead of one per form.
     */
    private List<Object> getFormIdList(Map<String, MetaInfo> formInfo) {
        Set<String> idSet = new HashSet<>(formInfo.size());
        for (Map.Entry<String, MetaInfo> entry : formInfo.entrySet()) {
            String inheritPath = entry.getValue().getInheritPath();
            if (StringUtils.isBlank(inheritPath)) {
                continue;
            }
            String[] split = inheritPath.split(",");
            for (String id : split) {
                if (StringUtils.isNotBlank(id)) {
                    idSet.add(id);
                }
            }
        }
        return new ArrayList<>(idSet);
    }

    /**
     * 构建formInfo
     *
     * @return formInfo
     */
    private Map<String, MetaInfo> buildFormMetaInfo() {
        // One IN query over all numbers; the map is keyed by fnumber, so numbers with no row are
        // simply absent and, for duplicate numbers, the last row read wins.
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fid,fentityid,fnumber,finheritpath,fmodeltype from t_meta_formdesign where ")
            .appendIn("fnumber", numberList.toArray());
        return DB.query(DBRoute.meta, sqlBuilder, rs -> {
            Map<String, MetaInfo> map = new HashMap<>(16);
            while (rs.next()) {
                String number = rs.getString("fnumber");
                String id = rs.getString("fid");
                String inheritPath = rs.getString("finheritpath");
                String entityId = rs.getString("fentityid");
                String modelType = rs.getString("fmodeltype");
                MetaInfo metaInfo = new MetaInfo();
                metaInfo.setId(id);
                metaInfo.setInheritPath(inheritPath);
                metaInfo.setEntityId(entityId);
                metaInfo.setModelType(modelType);
                metaInfo.setNumber(number);
                map.put(number, metaInfo);
            }
            return map;
        });
    }

    private Map<String, String> buildIdNumberMapping(List<Object> ids) {
        // Returns an immutable empty map without querying when no form has an inherit path.
        if (ids.isEmpty()) {
            return Collections.emptyMap();
        }
        SqlBuilder builder = new SqlBuilder();
        builder.append("select fid,fnumber from t_meta_formdesign where ").appendIn("fid", ids);
        return DB.query(DBRoute.meta, builder, new ResultSetHandler<Map<String, String>>() {

            // A field of the anonymous handler, so a fresh map is created on every call of
            // buildIdNumberMapping.
            final Map<String, String> idMap = new HashMap<>(16);

            @Override
            public Map<String, String> handle(ResultSet rs) throws Exception {
                while (rs.next()) {
                    String id = rs.getString("fid");
                    String number = rs.getString("fnumber");
                    idMap.put(id, number);
                }
                return idMap;
            }
        });
    }

    /**
     * Builds one MultiLangInfo from the form tree and the optional entity tree. Its only write to
     * shared state is the final append to the synchronized metaMultiLangInfo.
     */
    private void analysisMultiLangProperty(MetaTree formMetaTree, MetaTree entityMetaTree, MetaInfo metaInfo,
        Map<String, String> inheritPathMapping) {
        MetaNode formMetaNode = formMetaTree.getMetaNode();
        String modelType = metaInfo.getModelType();
        // 构建form多语转换类
        DifferenceExtractionEntryBuilder builder =
            new DifferenceExtractionEntryBuilder(formMetaNode, formMetaNode.getId(), modelType);
        // The property descriptions are taken from this builder after build, and getRes then
        // converts them into detail items filtered by filterLang.
        builder.build();
        // 构造form属性描述
        List<PropertyDesc> propertyDescList = builder.getPropertyDescList();
        // 对元数据多语结构转换
        List<LocalDetailItem> detailItems = builder.getRes(propertyDescList, filterLang);
        // 确保基础name属性存在
        ensureNameItem(detailItems, formMetaNode, true);
        // 初始化元数据多语信息
        MultiLangInfo multiLangInfo = new MultiLangInfo(formMetaNode.getNumber());
        multiLangInfo.setInheritPath(inheritPathMapping);
        multiLangInfo.setName(formMetaNode.getName());
        // The id goes through the same replaceId as the name resid built in ensureNameItem, so the
        // two prefixes agree.
        multiLangInfo.setId(replaceId(formMetaNode.getId()));
        multiLangInfo.setForm(detailItems);
        MetaNode entityMetaNode = null;
        if (entityMetaTree != null) {
            // 获取实体根节点数据
            entityMetaNode = entityMetaTree.getMetaNode();
            // 构建实体多语转换类
            builder = new DifferenceExtractionEntryBuilder(entityMetaNode, entityMetaNode.getId(), modelType);
            builder.build();
            // 获取实体多语属性描述
            List<PropertyDesc> entityPropertyDescList = builder.getPropertyDescList();
            // The entity items use the same model type and filter language as the form items.
            List<LocalDetailItem> entityItems = builder.getRes(entityPropertyDescList, filterLang);
            ensureNameItem(entityItems, entityMetaNode, false);
            multiLangInfo.setEntity(entityItems);
        }
        // 构造sql参数
        multiLangInfo.setSqlParam(getSqlParamMap(metaInfo, formMetaNode, entityMetaNode));
        metaMultiLangInfo.add(multiLangInfo);

    }

    /**
     * Maps '=' to '_', '+' to '_1_' and '/' to '_2_'; for example "ab+c/d=" becomes "ab_1_c_2_d_".
     */
    private String replaceId(String id) {
        return id.replace("=", "_").replace("+", "_1_").replace("/", "_2_");
    }

    /**
     * Adds a Name item when the node has names but the builder produced no item with resid
     * "<id>.Name". Only non-blank values for languages in langList are copied, so nothing is added
     * when the requested language has no name. Example: node id "x+y" gives resid "x_1_y.Name".
     */
    private void ensureNameItem(List<LocalDetailItem> detailItems, MetaNode metaNode, boolean isForm) {
        Map<String, String> nameMap = metaNode.getName();
        // 如果不存在name信息则不补录name标签
        if (nameMap == null || nameMap.isEmpty()) {
            return;
        }
        String nameResId = replaceId(metaNode.getId()) + "." + NAME_PROP_NAME;
        // 校验是否存在name属性
        for (LocalDetailItem item : detailItems) {
            if (nameResId.equals(item.getResid())) {
                return;
            }
        }
        // 构造name属性值
        LocaleString nameValue = new LocaleString();
        for (String lang : langList) {
            String val = nameMap.get(lang);
            if (StringUtils.isNotBlank(val)) {
                nameValue.put(lang, val);
            }
        }
        // 如果属性值不为空将name信息补录到差量结果中
        if (!nameValue.isEmpty()) {
            LocalDetailItem nameItem = new LocalDetailItem();
            nameItem.setPropname(NAME_PROP_NAME);
            nameItem.setResid(nameResId);
            nameItem.setId(isForm ? FORM_NAME_ID : ENTITY_NAME_ID);
            nameItem.setValue(nameValue);
            // Inserted at index 0, so a supplied Name item always comes first in the list.
            detailItems.add(0, nameItem);
        }
    }

    /**
     * A "form" entry is always present and an "entity" entry is added only when an entity tree was
     * read; the keys match those of sqlStructMap.
     */
    private Map<String, SqlParam> getSqlParamMap(MetaInfo metaInfo, MetaNode metaNode, MetaNode entityNode) {
        Map<String, SqlParam> sqlParamMap = new HashMap<>(4);
        sqlParamMap.put("form", buildSqlParam(metaInfo, metaNode, true));
        if (entityNode != null) {
            // buildSqlParam does not read its node argument, so passing the form node here still
            // yields the entity parameters; only fdata differs.
            sqlParamMap.put("entity", buildSqlParam(metaInfo, metaNode, false));
        }
        return sqlParamMap;
    }

    private SqlParam buildSqlParam(MetaInfo metaInfo, MetaNode metaNode, boolean isForm) {
        SqlParam sqlParam = new SqlParam();
        // Only fid is set for the delete, although the delete template also binds flocaleid.
        Map<String, Object> delParams = new HashMap<>(8);
        delParams.put("fid", metaInfo.getId());
        sqlParam.setDelParams(delParams);
        Map<String, Object> insParams = new HashMap<>(16);
        insParams.put("fnumber", metaInfo.getNumber());
        insParams.put("fid", metaInfo.getId());
        String dataXml;
        if (isForm) {
            // Print models get an empty PrintMetadata root, other forms an empty FormMetadata
            // root, and entities an empty EntityMetadata root.
            dataXml = "PrintModel".equals(metaInfo.getModelType())
                ? MultiLangUtils.PRINT_BLANK_XML
                : MultiLangUtils.FORM_BLANK_XML;
        } else {
            dataXml = MultiLangUtils.ENTITY_BLANK_XML;
        }
        insParams.put("fdata", dataXml);
        sqlParam.setInsParams(insParams);
        return sqlParam;
    }

    /**
     * Each column list follows the placeholder order of its insert statement, and the delete
     * columns follow the delete placeholders; only the form table carries fversion.
     */
    private void buildSqlStruct() {
        SqlStruct formSqlStruct = new SqlStruct();
        formSqlStruct.setDeleteSql("delete from t_meta_formdesign_l where fid = ? and flocaleid = ?");
        formSqlStruct.setInsertSql(
            "insert into t_meta_formdesign_l(fpkid,fnumber,fid,flocaleid,fname,fdata,fversion) values(?,?,?,?,?,?,?)");
        formSqlStruct.setColumns(Arrays.asList("fpkid", "fnumber", "fid", "flocaleid", "fname", "fdata", "fversion"));
        formSqlStruct.setDelColumns(Arrays.asList("fid", "flocaleid"));

        SqlStruct entitySqlStruct = new SqlStruct();
        entitySqlStruct.setDeleteSql("delete from t_meta_entitydesign_l where fid = ? and flocaleid = ?");
        entitySqlStruct
            .setInsertSql("insert into t_meta_entitydesign_l(fpkid,fnumber,fid,flocaleid,fname,fdata) values(?,?,?,?,?,?)");
        entitySqlStruct.setColumns(Arrays.asList("fpkid", "fnumber", "fid", "flocaleid", "fname", "fdata"));
        entitySqlStruct.setDelColumns(Arrays.asList("fid", "flocaleid"));

        sqlStructMap.put("form", formSqlStruct);
        sqlStructMap.put("entity", entitySqlStruct);
    }

}
