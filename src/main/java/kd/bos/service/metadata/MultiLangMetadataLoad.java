/*
 * Gathers the multilingual text entries of a form's metadata for a web API call and returns them
 * as JSON, limited to super or admin users. In the plain mode, doCustomService reads the form
 * (binding its entity if one exists) and flattens the metadata's own locale items into one text
 * map per item type. In detail mode, LangItemsBuilder loads every layer named in the form's and
 * entity's inherit paths, walks each layer's property tree next to the layer before it, and
 * records for each locale text and each language which layer key last set it. The shared
 * ignoreDirtyLocale flag must be set before any read, since every metadata read passes it on.
 */
package kd.bos.service.metadata;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleValue;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.SubSystemType;
import kd.bos.dataentity.serialization.DcBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.TipLinkTitle;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.domainmodel.DomainModelBinder;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.ItemClass;
import kd.bos.metadata.entity.businessfield.billstatusfield.StatusItem;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.DropdownItem;
import kd.bos.metadata.entity.operation.NetCtrlOperation;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.PrintMetadata;
import kd.bos.metadata.list.BillListAp;
import kd.bos.metadata.list.ListCardViewAp;
import kd.bos.service.metadata.util.MultilingualTranslationUtil;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

import org.jetbrains.annotations.NotNull;

/**
 * 加载表单元数据的多语言词条
 */
public class MultiLangMetadataLoad implements IBillWebApiPlugin {

    /**
     * Used only when a failure is turned into an ApiResult, so no error leaves this plugin as an
     * exception.
     */
    private static final Log log = LogFactory.getLog(MultiLangMetadataLoad.class);

    /**
     * Request key holding the form number; both modes resolve it to a metadata id through
     * MetadataDao.
     */
    public static final String NUMBER = "number";
    /**
     * Request key choosing detail mode; only the text "true" (any case) enables it, and a missing
     * key gives "null", which parses as false.
     */
    public static final String LOAD_DETAILS = "loadDetails";

    /**
     * Passed to every metadata read; it is instance state, so it holds whatever the last request
     * set, and a missing request value resets it to true.
     */
    private boolean ignoreDirtyLocale = true;

    @Override
    public ApiResult doCustomService(Map<String, Object> params){
        // Filled only on the plain path; the detail path returns its own map before this is used.
        Map<String, Object> result = new HashMap<>();
        try {
            if (!checkUserPerm()) {
                return ApiResult.fail("-1", "permission error");
            }

            // Resolved before the mode check, so an unknown number fails here in both modes; the
            // detail path resolves it again from the number.
            String id = MetadataDao.getIdByNumber(params.get(NUMBER).toString(), MetaCategory.Form);

            //是否忽略脏的本地化
            ignoreDirtyLocale = Boolean.parseBoolean(String.valueOf(params.getOrDefault("ignoreDirtyLocale", "true")));

            if (Boolean.parseBoolean(String.valueOf(params.get(LOAD_DETAILS)))) {
                return ApiResult.success(getDetailData(params.get(NUMBER).toString()));
            }

            // Returns item type to list of id-to-value maps, or an empty map for metadata that is
            // neither a form nor a print template, which yields an empty localeList.
            Map<String, Object> localeItems = readMeta(id);

            result.put("id", params.get(NUMBER).toString());
            // The version is just the current time in milliseconds, so it differs on every call
            // even when nothing has changed.
            result.put("ver", Long.valueOf(System.currentTimeMillis()).toString());
            result.put("loadDetails", false);

            List<Object> list = new ArrayList<>(10);
            result.put("localeList", list);
            for (Map.Entry<String, Object> entry : localeItems.entrySet()) {
                Map<String, Object> map = new HashMap(16);
                list.add(map);
                map.put("type", entry.getKey());
                // The unchecked casts assume the value shapes the metadata returns; a value that
                // is not a LocaleString throws ClassCastException, which becomes a failure result.
                List<Map<String, ILocaleValue<?>>> localeItemsList = (List<Map<String, ILocaleValue<?>>>) entry.getValue();
                Map<String, LocaleString> data = new HashMap<>(16);
                map.put("data", data);
                for (Map<String, ILocaleValue<?>> localeItemsMap : localeItemsList) {
                    // All maps of one type share one data map, so an id seen twice keeps the value
                    // of the later map.
                    for (Map.Entry<String, ILocaleValue<?>> stringILocaleValueEntry : localeItemsMap.entrySet()) {
                        ILocaleValue<?> localeitem = stringILocaleValueEntry.getValue();
                        data.put(stringILocaleValueEntry.getKey(), (LocaleString) localeitem);
                    }
                }
            }
        } catch (KDException e) {
            // Raised by buildFormItems when a layer in the inherit path could not be read; the
            // message and code are passed back unchanged.
            if ("MetaInheritPathError".equalsIgnoreCase(e.getErrorCode().getCode())) {
                return ApiResult.fail(e.getErrorCode().getCode(), e.getMessage());
            }
            // A missing metadata record is reported under the same MetaInheritPathError code, so
            // callers handle both cases one way.
            if ("bos.metaNotFound".equalsIgnoreCase(e.getErrorCode().getCode())) {
                return ApiResult.fail("MetaInheritPathError", e.getMessage());
            }
            log.error("MultiLangMetadataLoad fail: ", e);
            return ApiResult.fail("MultiLangMetadataLoad fail.", e.getMessage());
        } catch (Exception e) {
            log.error("MultiLangMetadataLoad fail: ", e);
            // The localized template gets the exception message in place of %s.
            return ApiResult.fail(String.format(ResManager.loadKDString("获取多语言词条失败%s", "MultiLangMetadataLoad_0", "bos-mservice-form"), e.getMessage()));
        }
        // The plain result is serialized to a JSON string, while the detail path hands its map to
        // ApiResult.success as is.
        return ApiResult.success(SerializationUtils.toJsonString(result));
    }

    /**
     * 读取meta信息
     *
     * @param id 元数据id
     * @param metaCategory 元数据类别
     * @return abstractMetadata
     */
    private AbstractMetadata readMeta(String id, MetaCategory metaCategory) {
        // Every read in this class goes through here so that ignoreDirtyLocale is applied the same
        // way to forms, entities and inherited layers.
        return MultilingualTranslationUtil.readMeta(id, metaCategory, ignoreDirtyLocale);
    }

    private boolean checkUserPerm() {
        // Only super users and admin users pass; any other user gets a "-1" failure before any
        // metadata is read.
        long userId = RequestContext.get().getCurrUserId();
        return PermissionServiceHelper.isSuperUser(userId) || PermissionServiceHelper.isAdminUser(userId);
    }

    /**
     * A fresh builder is made for each call, so the maps and the id stack it fills never carry
     * over between requests.
     */
    private Map<String, Object> getDetailData(String num) {
        String id = MetadataDao.getIdByNumber(num, MetaCategory.Form);
        AbstractMetadata formMeta = readMeta(id, MetaCategory.Form);
        // The domain model of the form picks the binder, and the binder lets the builder read any
        // metadata object as typed properties.
        DomainModelType domainModel = DomainModelType.getDomainModelType(formMeta.getModelType(), false);
        LangItemsBuilder builder = new LangItemsBuilder(new DomainModelBinder(domainModel), false);
        builder.build(num);
        return builder.getAllRes();
    }

    /**
     * Print templates return their locale items directly; forms first bind the entity metadata
     * stored under the same id, when the entity number is not blank, so its texts are gathered
     * with the form's.
     */
    private Map<String, Object> readMeta(String id) {
        AbstractMetadata metadata = readMeta(id, MetaCategory.Form);

        if (metadata instanceof PrintMetadata) {
            return (Map) ((PrintMetadata) metadata).getLocaleItems();
        }

        if (metadata instanceof FormMetadata) {
            FormMetadata formMetadata = (FormMetadata) metadata;
            if (StringUtils.isNotBlank(MetadataDao.getEntityNumberById(id))) {
                EntityMetadata entityMetaData = (EntityMetadata) readMeta(id, MetaCategory.Entity);
                // A form whose entity read comes back null is still returned with its own items
                // only.
                if (entityMetaData != null) {
                    formMetadata.bindEntityMetadata(entityMetaData);
                }
            }
            return (Map) formMetadata.getLocaleItems();
        }

        return new HashMap<String, Object>();
    }

    /**
     * Compares inheritance layers pair by pair and keeps one MetaLocaleItemDetail per readable id,
     * in one map for form texts and one for entity texts; build must run before getAllRes, and
     * each builder serves a single form.
     */
    class LangItemsBuilder {
        /**
         * Resolves the IDataEntityType of each node so properties can be split into simple,
         * complex and collection kinds.
         */
        private DcBinder binder;

        /**
         * Keyed by readable id such as "btn1.Name"; a later layer updates the entry an earlier
         * layer created instead of adding a second one.
         */
        private Map<String, MetaLocaleItem> formLocaleItemMap;
        private Map<String, MetaLocaleItem> entityLocaleItemMap;

        /**
         * Stack of property names and collection primary keys above the current node, read from
         * the bottom up to form the resource id.
         */
        private Deque<String> parentIds = new ArrayDeque<>();
        /**
         * True while the MobListMeta property of a BillFormAp is being walked, so list names
         * inside it get a prefixed id.
         */
        private boolean inReadMobListMeta = false;
        /**
         * Insertion order matters: ancestors in inherit-path order first, the requested form last,
         * so neighbouring entries form base and derived pairs.
         */
        private Map<String, AbstractMetadata> formMetas;
        private Map<String, EntityMetadata> entityMetas;

        public LangItemsBuilder(DcBinder binder, boolean buildDetail) {
            this.binder = binder;
            this.formLocaleItemMap = new HashMap<>();
            this.entityLocaleItemMap = new HashMap<>();
            this.formMetas = new LinkedHashMap<>();
            this.entityMetas = new LinkedHashMap<>();
        }

        /**
         * Key of the layer being walked; new or changed texts are credited to it.
         */
        private String currentNum = "";
        /**
         * Key of the layer compared against; unchanged texts are credited to it.
         */
        private String baseNum = "";
        /**
         * Id of the requested form, put in front of every resource id, including those of entity
         * texts.
         */
        private String formId = "";

        public void build(String formNum) {
            // Loads each layer in the form's comma-separated inherit path, blank parts skipped,
            // then the form itself, then repeats this for the entity of the same id, and finally
            // walks the form layers before the entity layers.
            String id = MetadataDao.getIdByNumber(formNum, MetaCategory.Form);
            AbstractMetadata formMeta = MultiLangMetadataLoad.this.readMeta(id, MetaCategory.Form);

            formId = id;
            String inheritPath = formMeta.getInheritPath();
            String[] inheritIds = null;
            if (StringUtils.isNotBlank(inheritPath)) {
                inheritIds = inheritPath.split(",");
                for (String oid : inheritIds) {
                    if (!StringUtils.isBlank(oid)) {
                        // A read that returns null is still stored here; buildFormItems then
                        // rejects it with MetaInheritPathError.
                        formMetas.put(oid, MultiLangMetadataLoad.this.readMeta(oid, MetaCategory.Form));
                    }
                }
            }

            formMetas.put(id, formMeta);

            if (StringUtils.isNotBlank(MetadataDao.getEntityNumberById(id))) {
                // A non-blank entity number is taken to mean entity metadata exists under the same
                // id; its inherit path is read independently of the form's.
                EntityMetadata entityMeta = (EntityMetadata) MultiLangMetadataLoad.this.readMeta(id, MetaCategory.Entity);
                if (StringUtils.isNotBlank(entityMeta.getInheritPath())) {
                    //继承实体
                    inheritIds = entityMeta.getInheritPath().split(",");
                    for (String oid : inheritIds) {
                        if (!StringUtils.isBlank(oid)) {
                            entityMetas.put(oid, (EntityMetadata) MultiLangMetadataLoad.this.readMeta(oid, MetaCategory.Entity));
                        }
                    }
                }
                entityMetas.put(id, entityMeta);
            }

            buildFormItems();
            buildEntityItems();
        }

        public Map getAllRes() {
            // The result holds extInfo.formNameMapping (layer key to layer name),
            // loadDetails=true, and "form" and "entity" lists only when they have entries, so an
            // empty side leaves its key out.
            Map map = new HashMap(4);
            Map extInfo = new HashMap(10);
            Map formNameMapping = new HashMap(10);
            // Only FormMetadata and PrintMetadata layers are named; other metadata kinds are left
            // out of the mapping.
            for (Map.Entry<String, AbstractMetadata> row : formMetas.entrySet()) {
                if (row.getValue() instanceof FormMetadata) {
                    formNameMapping.put(((FormMetadata) row.getValue()).getKey(), ((FormMetadata) row.getValue()).getName());
                } else if (row.getValue() instanceof PrintMetadata) {
                    formNameMapping.put(((PrintMetadata) row.getValue()).getKey(), ((PrintMetadata) row.getValue()).getName());
                }
            }
            extInfo.put("formNameMapping", formNameMapping);
            map.put("extInfo", extInfo);
            map.put("loadDetails", true);

            if (formLocaleItemMap != null && !formLocaleItemMap.isEmpty()) {
                List form = new ArrayList(10);
                map.put("form", form);

                for (Map.Entry<String, MetaLocaleItem> row : formLocaleItemMap.entrySet()) {
                    // Each entry becomes its getData map; HashMap iteration means the list order
                    // is not tied to the form layout.
                    form.add(row.getValue().getData());
                }
            }


            if (entityLocaleItemMap != null && !entityLocaleItemMap.isEmpty()) {
                List entity = new ArrayList(10);
                map.put("entity", entity);
                for (Map.Entry<String, MetaLocaleItem> row : entityLocaleItemMap.entrySet()) {
                    entity.add(row.getValue().getData());
                }
            }
            return map;
        }

        private void buildFormItems() {
            // Fails before any walk if a layer is missing, because comparing against a null base
            // would credit texts to the wrong layer.
            if (formMetas == null || formMetas.isEmpty()) {
                return;
            }
            for (Map.Entry<String, AbstractMetadata> meta : formMetas.entrySet()) {
                if (null == meta.getValue()) {
                    throw new KDException(new ErrorCode("MetaInheritPathError", "Meta inheritpath has exception, key is " + meta.getKey()));
                }
            }

            // With n layers there are n-1 base-to-derived comparisons; a single layer is walked
            // alone with every text credited to it.
            final int maxTimes = formMetas.size() - 1;

            List<AbstractMetadata> formList = new ArrayList<>(formMetas.values());
            // The first layer decides whether keys are read as FormMetadata or PrintMetadata for
            // every layer.
            boolean isFormMeta = formList.get(0) instanceof FormMetadata;
            if (maxTimes == 0) {
                currentNum = isFormMeta ? ((FormMetadata) formList.get(0)).getKey() : ((PrintMetadata) formList.get(0)).getKey();

                buildResources(formList.get(0), null, formLocaleItemMap);
            } else {
                // For layers A, B, C the pairs are B against A, then C against B, so A's texts
                // show up only as baseNum credits where B kept them unchanged.
                for (int i = 1; i <= maxTimes; i++) {
                    baseNum = isFormMeta ? ((FormMetadata) formList.get(i - 1)).getKey() : ((PrintMetadata) formList.get(i - 1)).getKey();
                    currentNum = isFormMeta ? ((FormMetadata) formList.get(i)).getKey() : ((PrintMetadata) formList.get(i)).getKey();
                    buildResources(formList.get(i), formList.get(i - 1), formLocaleItemMap);
                }
            }
            // Cleared so the entity walk never sees a stale form key.
            baseNum = "";
            currentNum = "";
        }

        private void buildEntityItems() {
            if (this.entityMetas == null || this.entityMetas.isEmpty()) {
                return;
            }

            // Same pairing as the form walk, but over entity layers and into entityLocaleItemMap;
            // there is no null-layer check here.
            final int maxTimes = this.entityMetas.size() - 1;
            List<EntityMetadata> formList = new ArrayList<>(this.entityMetas.values());

            if (maxTimes == 0) {
                currentNum = formList.get(0).getKey();
                buildResources(formList.get(0), null, entityLocaleItemMap);
            } else {
                for (int i = 1; i <= maxTimes; i++) {
                    baseNum = formList.get(i - 1).getKey();
                    currentNum = formList.get(i).getKey();
                    buildResources(formList.get(i), formList.get(i - 1), entityLocaleItemMap);
                }
            }
        }

        private void buildFormItemsEx() {
            if (formMetas == null || formMetas.isEmpty()) {
                return;
            }
            final int maxTimes = formMetas.size();

            List<AbstractMetadata> formList = new ArrayList<>(formMetas.values());
            boolean isFormMeta = formList.get(0) instanceof FormMetadata;
            for (int i = 0; i < maxTimes; i++) {
                baseNum = isFormMeta ? ((FormMetadata) formList.get(i)).getKey() : ((PrintMetadata) formList.get(i)).getKey();
                buildResources(formList.get(i), formList.get(i), formLocaleItemMap);
            }
            baseNum = "";
            currentNum = "";

        }

        private void buildEntityItemsEx() {
            if (this.entityMetas == null || this.entityMetas.isEmpty()) {
                return;
            }

            final int maxTimes = this.entityMetas.size();
            List<EntityMetadata> formList = new ArrayList<>(this.entityMetas.values());

            for (int i = 0; i < maxTimes; i++) {
                baseNum = formList.get(i).getKey();
                buildResources(formList.get(i), formList.get(i), entityLocaleItemMap);
            }
        }

        private void buildResources(AbstractMetadata currentEntity, AbstractMetadata baseEntity, Map<String,MetaLocaleItem> map) {
            // The top-level readable id starts from the class name, such as "FormMetadata", and a
            // null base marks a layer with nothing to compare against.
            buildResources(currentEntity, currentEntity.getClass().getSimpleName(), baseEntity, null, map);
        }

        /**
         * Returns quietly for a null node, which happens when a complex property has no value in
         * this layer.
         */
        private void buildResources(Object currentEntity, String parentId, Object baseEntity, AbstractElement element,Map<String,MetaLocaleItem> map) {
            if (currentEntity == null) {
                return;
            }
            IDataEntityType currentEntityType = binder.getDataEntityType(currentEntity);

            buildRes(currentEntity, parentId, baseEntity, currentEntityType, element,map);
        }

        /**
         * A property counts as multilingual when its declared type implements ILocaleValue; a null
         * property or type counts as not multilingual.
         */
        private boolean isLocaleProp(IDataEntityProperty p) {
            if (p == null) {
                return false;
            }
            return p.getPropertyType() != null && ILocaleValue.class.isAssignableFrom(p.getPropertyType());
        }

        /**
         * Treated as changed when exactly one side is null, when the language key sets differ, or
         * when any language's text differs as a string; both null means unchanged. For example
         * {zh_CN, en_US} against {zh_CN} is changed by key count alone.
         */
        private boolean isLocaleValueChanged(ILocaleValue<?> current,ILocaleValue<?> base){
            if (current == null && base == null){
                return false;
            }

            if (current != null && base != null){
                Set<String> cureentKeys = current.keySet();
                Set<String> baseKeys = base.keySet();

                if (!cureentKeys.containsAll(baseKeys)
                        || cureentKeys.size() != baseKeys.size()){
                    return true;
                }

                for (String key : cureentKeys) {
                    if(!(String.valueOf(current.get(key))).equals(String.valueOf(base.get(key)))){
                        return true;
                    }
                }

                return false;
            }
            return true;
        }

        /**
         * Merges an item from a later layer into the entry an earlier layer made: element, data
         * entity and property always move to the newer layer, resId only when non-blank, and the
         * item source number only when the value changed, so the last changing layer wins.
         */
        private void markSrcNum(MetaLocaleItemDetail current,Map<String,MetaLocaleItem> map){
            MetaLocaleItemDetail target = (MetaLocaleItemDetail)map.get(current.getId());
            MetaLocaleSrcItem targetSrcItem = null;
            if ( target == null){
                map.put(current.getId(),current);
            } else {
                target.setElement(current.getElement());
                target.setDataEntity(current.getDataEntity());
                target.setProperty(current.getProperty());

                if(StringUtils.isNotBlank(current.getResId())){
                    target.setResId(current.getResId());
                }

                if (current.isValueChange()){ //采用最后一次出现变化的srcnum
                    target.setSrcNum(current.getSrcNum());
                    target.setValueChange(true);
                }
                // Per language, an equal text keeps its older source number; a different or new
                // text takes the current item's source number. For example A sets en_US "Name", B
                // keeps it and C writes "Title", so en_US ends with C's key.
                for (Map.Entry<String,MetaLocaleSrcItem>  entity : current.getPropertyDetail().entrySet()) {
                    targetSrcItem = target.getPropertyDetail().get(entity.getKey());
                    if (targetSrcItem == null){
                        target.getPropertyDetail().put(entity.getKey(),entity.getValue());
                    } else {
                        if (targetSrcItem.getLocaleValue() !=null && targetSrcItem.getLocaleValue().equals(entity.getValue().getLocaleValue())){
                            continue;
                        } else {
                            targetSrcItem.setLocaleValue(entity.getValue() == null?"":entity.getValue().getLocaleValue());
                            targetSrcItem.setSrcNum(current.getSrcNum());
                        }
                    }
                }
            }
        }

        /**
         * Handles one node: for each property it maintains the id stack, works out the resource
         * id, and then records a locale text, recurses into a complex value, or walks a
         * collection, always passing the nearest enclosing control or entity item as the element.
         */
        public void buildRes(Object currentEntity, String parentId, Object baseEntity, IDataEntityType currentEntityType, AbstractElement element,Map<String,MetaLocaleItem> map) {
            Object currentElement = element;

            for (IDataEntityProperty p : currentEntityType.getProperties()) {
                // 拼出可读的id
                String id = (parentId == null) ? p.getName() : parentId + "." + p.getName();

                // A top-level "Items" property is not pushed, so ids of items start at their
                // primary key; the pop below uses the same test, and since children leave the
                // stack as they found it, the push and pop stay paired.
                if (parentIds.size() != 0 || !"Items".equals(p.getName())) {
                    parentIds.push(p.getName());
                }
                boolean resetReadMobMeta = false;
                if (currentEntity instanceof BillFormAp && "MobListMeta".equals(p.getName())) {
                    inReadMobListMeta = true;
                    resetReadMobMeta = true;
                }

                StringBuilder idPath = new StringBuilder(16);
                // The deque iterates from the newest push, and each name is inserted at the front,
                // so the path reads oldest first, for example the pushes "btn1" then "Name" give
                // "btn1.Name".
                for (String pid : parentIds) {
                    if (idPath != null && idPath.length() > 0) {
                        idPath.insert(0, ".");
                    }
                    idPath.insert(0, pid);
                }

                // With formId "f1" this gives "f1.btn1.Name"; "=", "+" and "/" in the path become
                // "_", "_1_" and "_2_".
                String resId = getResId(idPath.toString());
                Object val = p.getValue(currentEntity);

                // Nested texts such as a control's style are credited to the innermost ControlAp
                // or EntityItem above them, not to the nested object.
                if (ControlAp.class.isAssignableFrom(currentEntity.getClass())) {
                    currentElement = currentEntity;
                }

                if (EntityItem.class.isAssignableFrom(currentEntity.getClass())) {
                    currentElement = currentEntity;
                }

                if (p instanceof ISimpleProperty) {

                    // 多语文本
                    if (baseEntity == null) {
                        if (isLocaleProp(p)) {
                            ILocaleValue<?> currentLValue = (ILocaleValue<?>) val;
                            MetaLocaleItemDetail item = new MetaLocaleItemDetail();
                            item.setResId(resId);
                            //移动列表需要给Name加上前缀
                            item.setId(resetMobMetaElementId(id,item.getResId(),currentEntity,(ISimpleProperty) p));
                            item.setElement((AbstractElement) currentElement);
                            item.setValueChange(true);
                            item.setDataEntity(currentEntity);
                            item.setProperty((ISimpleProperty) p);
                            // Passing the same value as current and base makes every language's
                            // source number the current layer.
                            item.setPropertyDetail(buildSrcItemValue(currentLValue,currentLValue));
                            item.setSrcNum(currentNum);
                            map.put(item.getId(),item);
                        }
                    } else {
                        if (isLocaleProp(p)) {
                            ILocaleValue<?> baseLValue = (ILocaleValue<?>) p.getValue(baseEntity);
                            ILocaleValue<?> currentLValue = (ILocaleValue<?>) val;
                            MetaLocaleItemDetail item = new MetaLocaleItemDetail();
                            item.setResId(resId);
                            //移动列表需要给Name加上前缀
                            item.setId(resetMobMetaElementId(id,item.getResId(),currentEntity,(ISimpleProperty) p));
                            item.setElement((AbstractElement) currentElement);
                            item.setDataEntity(currentEntity);
                            item.setProperty((ISimpleProperty) p);

                            // A changed text takes the current layer's key and an unchanged one
                            // keeps the base layer's key, before markSrcNum merges it with earlier
                            // layers.
                            if (isLocaleValueChanged(baseLValue,currentLValue)){
                                item.setSrcNum(currentNum);
                                item.setValueChange(true);
                            } else {
                                item.setSrcNum(baseNum);
                                item.setValueChange(false);
                            }

                            item.setPropertyDetail(buildSrcItemValue(currentLValue,baseLValue));
                            markSrcNum(item,map);
                        }
                    }
                } else if (p instanceof IComplexProperty) {
                    if (baseEntity == null) {
                        buildResources(val, id, null, (AbstractElement) currentElement,map);
                    } else {
                        // The matching base object is read from the same property, so nested texts
                        // keep being compared layer against layer.
                        Object baseVal = p.getValue(baseEntity);
                        buildResources(val, id, baseVal, (AbstractElement) currentElement,map);
                    }

                } else if (p instanceof ICollectionProperty) {
                    // Collections get the entity's own parentId, not the property id, so entry ids
                    // restart at their keys.
                    buildCollectionRes((ICollectionProperty) p, currentEntityType, currentEntity, baseEntity, parentId, (AbstractElement) currentElement,map);
                }
                if (parentIds.size() != 0 || !"Items".equals(p.getName())) {
                    parentIds.pop();
                }

                // The flag is cleared only by the call that set it, after the whole MobListMeta
                // subtree has been walked.
                if (resetReadMobMeta && inReadMobListMeta) {
                    inReadMobListMeta = false;
                }
            }
        }

        /**
         * Inside the mobile list metadata, the Name of a list or card view whose key is
         * "_BillList_" or "cardview" (any case) gets a "MobListMeta." prefix; it would otherwise
         * share the readable id "_BillList_.Name" with the desktop list and replace its entry.
         */
        private String resetMobMetaElementId(String id,String resId,Object currentEntity, ISimpleProperty property){
            //移动列表控件的Name属性，获取多语言时重新计算ID，加上列表前缀
            if (inReadMobListMeta && id != null && resId != null && property != null &&
                    "Name".equals(property.getName())){

                if (currentEntity instanceof BillListAp
                        || currentEntity instanceof ListCardViewAp){

                    String key = ((ContainerAp) currentEntity).getKey();
                    if ("_BillList_".equalsIgnoreCase(key)
                            || "cardview".equalsIgnoreCase(key)){
                        return "MobListMeta."+id;
                    }
                }
            }

            return id;
        }

        /**
         * Builds one source record per language of the current value, using an empty string for a
         * null text. A language is credited to baseNum only when the base has that language, the
         * texts match ignoring case, and base and current are different objects; otherwise it is
         * credited to currentNum. For example base en_US "Name" against current en_US "name" is
         * credited to the base layer.
         */
        private Map<String,MetaLocaleSrcItem> buildSrcItemValue(ILocaleValue<?> currentObj,ILocaleValue<?> baseObj){
            Map<String,MetaLocaleSrcItem> result = new HashMap<>();

            MetaLocaleSrcItem srcItem = null;
            if (currentObj != null) {
                // A fresh LocaleString stands in as the key set when there is no base; with a null
                // base every language is credited to currentNum.
                Set<String> baseKeys = (new LocaleString()).keySet();
                if (baseObj != null) {
                    baseKeys = baseObj.keySet();
                }
                Set<String> cureentKeys = currentObj.keySet();

                for (String key : cureentKeys) {
                    srcItem = new MetaLocaleSrcItem();
                    srcItem.setLocaleValue(currentObj.get(key) == null?"":currentObj.get(key).toString());
                    if (baseObj == null){
                        srcItem.setSrcNum(currentNum);
                    } else if (baseKeys.contains(key) && StringUtils.equalsIgnoreCase(currentObj.get(key)==null?null:currentObj.get(key).toString(), baseObj.get(key)==null?null:baseObj.get(key).toString()) && currentObj != baseObj) {
                        srcItem.setSrcNum(baseNum);
                    } else {
                        srcItem.setSrcNum(currentNum);
                    }
                    result.put(key, srcItem);
                }
            }
            return result;
        }

        private Map<String,MetaLocaleSrcItem> buildSrcItem(ISimpleProperty p, Object currentEntity){
            Map<String,MetaLocaleSrcItem> result = new HashMap<>();
            MetaLocaleSrcItem srcItem = null;
            ILocaleValue<?> obj = (ILocaleValue<?>) p.getValue(currentEntity);
            if (obj != null) {
                Set<String> cureentKeys = obj.keySet();
                for (String key : cureentKeys) {
                    srcItem = new MetaLocaleSrcItem();
                    srcItem.setLocaleValue(obj.get(key) == null?"":obj.get(key).toString());
                    srcItem.setSrcNum(baseNum);
                    result.put(key, srcItem);
                }
            }
            return result;
        }

        /**
         * Walks the entries of a list property; when the base layer has no such list, every entry
         * is new, and otherwise each entry is matched to its base entry by primary key.
         */
        private void buildCollectionRes(ICollectionProperty property, IDataEntityType currentEntityType, Object currentEntity, Object baseEntity, String parentId, AbstractElement element,Map<String,MetaLocaleItem> map) {
            Object currentValue = property.getValue(currentEntity);
            Object baseValue = null;
            if (baseEntity != null) {
                baseValue = property.getValue(baseEntity);
            }
            if (currentValue == null) {
                return;
            }
            if (baseEntity == null || baseValue == null) {
                List<?> listValue = (List<?>) currentValue;
                for (Object objVal : listValue) {
                    String entryId = generateId(objVal, parentId);
                    String pk = getPk(objVal).toString();
                    // The entry key is pushed for the resource id whatever its readable id is, and
                    // it is popped after the subtree so sibling entries start from the same path.
                    parentIds.push(pk);
                    buildResources(objVal, entryId, null, element,map);
                    parentIds.pop();
                }
            } else {
                List<?> currentList = (List<?>) currentValue;
                List<?> baseList = (List<?>) baseValue;
                for (Object objVal : currentList) {
                    // An entry missing from the base list gets a null base, so its texts are
                    // treated as added by the current layer.
                    Object baseVal = getBaseObject(baseList, objVal);
                    String pk = getPk(objVal).toString();
                    String entryId = generateId(objVal, parentId);
                    parentIds.push(pk);
                    buildResources(objVal, entryId, baseVal, element, map);
                    parentIds.pop();
                }
            }
        }

        /**
         * Linear search by primary key; it returns null when there is no list or no match, and a
         * base entry with no key throws in getPk.
         */
        public Object getBaseObject(List<?> baseList, Object curentObject) {
            if (baseList == null) {
                return null;
            }
            Object sPk = getPk(curentObject);
            for (Object baseObject : baseList) {
                Object tPk = getPk(baseObject);
                if (tPk.equals(sPk)) {
                    return baseObject;
                }
            }

            return null;
        }

        /**
         * Ids of combo, status, dropdown, item-class, net-control and tip-link items get the
         * owner's id in front, for example "fld1.A" rather than "A".
         */
        private String generateId(Object obj, String parentId) {
            String pk = getPk(obj).toString();
            if (obj instanceof ComboItem || obj instanceof StatusItem || obj instanceof NetCtrlOperation ||
                    obj instanceof DropdownItem || obj instanceof ItemClass || obj instanceof TipLinkTitle) {
                pk = parentId + "." + pk;
            }
            return pk;
        }

        private Object getPk(Object obj) {
            // Both failures end the whole detail build: an entry type with no primary key, or an
            // entry whose key is null.
            ISimpleProperty pkProp = binder.getDataEntityType(obj).getPrimaryKey();
            if (pkProp == null) {
                throw new RuntimeException(String.format(ResManager.loadKDString("发现其明细类型%s没有定义主键。", "MultiLangMetadataLoad_1", SubSystemType.BOS), binder.getDataEntityType(obj).getName()));
            }
            Object pk = pkProp.getValue(obj);
            if (pk == null) {
                throw new RuntimeException(String.format(ResManager.loadKDString("发现其明细类型主键为空。", "MultiLangMetadataLoad_2", SubSystemType.BOS)));
            }
            return pk;
        }

        @NotNull
        private String getResId(String id) {
            // Never returns null, as the annotation promises, because formId starts as an empty
            // string and is set by build.
            return (formId + "." + id).replace("=", "_").replace("+", "_1_").replace("/", "_2_");
        }

        /**
         * One tracked locale text: its readable id, resource id, the object and property it was
         * read from, the enclosing element, and the layer key it is credited to.
         */
        class MetaLocaleItem {
            private String id;
            private String resId;
            private boolean inherited;
            private Object dataEntity;
            private ISimpleProperty property;
            private AbstractElement element;
            private String srcNum;
            private int metaType;

            public MetaLocaleItem() {
            }

            public String getId() {
                return id;
            }

            public void setId(String id) {
                this.id = id;
            }

            public String getResId() {
                return resId;
            }

            public void setResId(String resId) {
                this.resId = resId;
            }

            public boolean isInherited() {
                return inherited;
            }

            public void setInherited(boolean value) {
                this.inherited = value;
            }

            public Object getDataEntity() {
                return dataEntity;
            }

            public void setDataEntity(Object currentEntity) {
                this.dataEntity = currentEntity;
            }

            public ISimpleProperty getProperty() {
                return property;
            }

            public void setProperty(ISimpleProperty prop) {
                this.property = prop;
            }

            public AbstractElement getElement() {
                return element;
            }

            public void setElement(AbstractElement element) {
                this.element = element;
            }

            public String getSrcNum() {
                return srcNum;
            }

            public void setSrcNum(String srcNum) {
                this.srcNum = srcNum;
            }

            public int getMetaType() {
                return metaType;
            }

            public void setMetaType(int metaType) {
                this.metaType = metaType;
            }

            /**
             * Reads the value from the stored entity at call time; the detail subclass replaces
             * this with the recorded per-language texts.
             */
            public Map getData(){
                Map map = new HashMap(5);
                map.put("id",id);
                map.put("resid",resId);
                map.put("propname",property.getName());
                map.put("value",property.getValue(dataEntity));
                map.put("srcnum",srcNum);
                if (element == null){
                    map.put("srcitemkey","");
                    map.put("itemtype","");
                }else {
                    map.put("srcitemkey",element.getKey());
                    map.put("itemtype",element.getClass().getSimpleName());
                }
                return map;
            }
        }

        /**
         * Text of one language and the layer key it is credited to; both default to empty strings.
         */
        class MetaLocaleSrcItem {
            private String localeValue = "";

            private String srcNum = "";

            public String getLocaleValue() {
                return localeValue;
            }

            public void setLocaleValue(String localeValue) {
                this.localeValue = localeValue;
            }

            public String getSrcNum() {
                return srcNum;
            }

            public void setSrcNum(String srcNum) {
                this.srcNum = srcNum;
            }
        }

        /**
         * Adds the per-language records and the changed flag that markSrcNum uses when merging
         * layers.
         */
        class MetaLocaleItemDetail extends MetaLocaleItem {
            private Map<String, MetaLocaleSrcItem> propertyDetail = new HashMap<>(10);
            private String name;
            private boolean valueChange;

            MetaLocaleItemDetail() {
                super();
            }

            public boolean isValueChange() {
                return valueChange;
            }

            public void setValueChange(boolean valueChange) {
                this.valueChange = valueChange;
            }

            public Map<String, MetaLocaleSrcItem> getPropertyDetail() {
                return propertyDetail;
            }

            public String getName() {
                return name;
            }

            public void setName(String name) {
                this.name = name;
            }

            public void setPropertyDetail(Map<String, MetaLocaleSrcItem> propertyDetail) {
                this.propertyDetail = propertyDetail;
            }

            /**
             * Returns two maps keyed by language: index 0 holds the texts and index 1 the layer
             * keys.
             */
            private List<Map<String,String>> genResults(){

                List<Map<String,String>> result= new ArrayList<>();

                Map<String,String> srcumMap = new HashMap(10);
                Map<String,String> valueMap = new HashMap(10);
                for (Map.Entry<String, MetaLocaleSrcItem> entity : getPropertyDetail().entrySet()) {
                    valueMap.put(entity.getKey(),entity.getValue().localeValue);
                    srcumMap.put(entity.getKey(),entity.getValue().srcNum);
                }

                result.add(valueMap);
                result.add(srcumMap);

                return result;
            }

            @Override
            public Map getData(){
                Map map = new HashMap(5);
                map.put("id",getId());
                map.put("resid",getResId());
                map.put("propname",getProperty().getName());

                List<Map<String,String>> result= genResults();

                map.put("value",result.get(0).isEmpty() ? null:result.get(0));
                map.put("srcnum",getSrcNum());

                if (getElement() == null){
                    map.put("srcitemkey","");
                    map.put("itemtype","");
                }else {
                    map.put("srcitemkey",getElement().getKey());
                    map.put("itemtype",getElement().getClass().getSimpleName());
                }

                map.put("langsrcnum",result.get(1));

                return map;
            }
        }
    }
}
