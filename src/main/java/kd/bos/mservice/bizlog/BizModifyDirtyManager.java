/*
 * Builds audit-log change records for a batch of business objects that an operation has just saved
 * or deleted. init resets all state, lets audit plugins narrow the batch and add fields, then
 * gathers monitored field paths from enabled rule settings and plugins. If any field is monitored,
 * build loads each object's cached copy and compares the two, and buildMainEntry and the recursive
 * buildSubEntry turn the result into an EntityModifyInfo tree of old and new field values with "+"
 * and "-" flags. buildContent stores each tree under the primary-key string. Callers read the
 * results by key only after init has run, and every record in the batch shares _monitorFields and
 * the per-entity property cache.
 */
package kd.bos.mservice.bizlog;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.exception.ORMArgInvalidException;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.IEntryType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.plugin.IAuditLogBizExtPlugin;
import kd.bos.entity.plugin.IAuditLogFieldExtPlugin;
import kd.bos.entity.plugin.args.BeforeSaveAuditLogBizEvent;
import kd.bos.entity.plugin.args.BeforeSaveAuditLogEvent;
import kd.bos.entity.plugin.args.GetMonitorAppIdArgs;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.flex.FlexValueFormatUtils;
import kd.bos.inte.api.EnabledLang;
import kd.bos.log.api.EntityModifyInfo;
import kd.bos.log.api.FieldModifyInfo;
import kd.bos.log.api.IBizModifyDirtyManager;
import kd.bos.log.api.dto.InitBizModifyDirtyManagerParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.bizlog.util.AuditLogSysParameterUtil;
import kd.bos.mservice.svc.attach.IAttachmentProp;
import kd.bos.mservice.svc.picture.IPictureProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.Pair;

/**
 * One instance holds the results of one init call, so it must not be shared between concurrent
 * operations.
 */
public class BizModifyDirtyManager implements IBizModifyDirtyManager {
	private static final Log log = LogFactory.getLog(BizModifyDirtyManager.class);
	
	/**
	 * Cast from the type passed to init; getAllAllowProperties, getBillNo and the plugin events
	 * all read it.
	 */
	private MainEntityType _mainEntityType;//主实体
	/**
	 * beforeSaveAuditLogBiz may replace this array with a filtered one, so build only sees the
	 * objects that plugins kept.
	 */
	private DynamicObject[] _successObjs;
	protected Map<String, String[]> _modifyFields = new HashMap<String, String[]>();
	/**
	 * Holds field paths, either "field" for the main entity or "entry.field" for entry fields;
	 * getMonitorFields sets it, and parseDirtyPropByMonitor and isEntryInMonitor read it during
	 * build.
	 */
	protected String[] _monitorFields = null;// 监控字段
	/**
	 * Field keys that allowMonitor always rejects; initNonMonitorFields fills it.
	 */
	private Set<String> _nonMonitorFields = new HashSet();
	/**
	 * Per primary-key string: item1 is EntityModifyInfo.toString(), item2 is its Jackson JSON,
	 * which is null if serialisation failed.
	 */
	private Map<String, Tuple<String, String>> _modifyContent = new HashMap(); //操作记录内容
	private Map<String, EntityModifyInfo> _modifyInfos = new HashMap(); //修改记录，key:单据pkId
	/**
	 * Holds "+" for new, "-" for deleted, or whatever flag an updated record keeps.
	 */
	private Map<String, String> _modifyFlag = new HashMap(); //变更标识：空 + - 
	private String _operate;// 当前操作
	private FormatObject _format;
	/**
	 * Monitored properties cached per object type and entry property name, with null as the name
	 * for the main entity; the cache fills lazily, and init resets it.
	 */
	private final Map<List<Object>, List<IDataEntityProperty>> _monitorFieldsByEntity = new HashMap(8);
	private boolean _logEnable = false;//是否按日志规则获取监控字段的标识
	/**
	 * When true, init calls the audit plugins, both through beforeSaveAuditLogBiz and through
	 * getFieldsAndSetFlagByPlugin.
	 */
	private boolean _auditLogEnableByOperation = false;//按操作是否调动审计插件的标识；true时：需要调用后端插件获取需要记录的字段信息，false反之。
	private boolean _existMonitorFieldFromPlugin = false;//插件是否有符合条件的字段记录日志，true时：记录审计日志，false反之。
	/**
	 * Set by beforeSaveAuditLogBiz to path-form field names that passed getAllAllowProperties; it
	 * stays null when that method returns early.
	 */
	private List<String> _needMonitorFieldsFromPlugin = null;//插件设置的需要监控字段

	private List<String> get_needMonitorFieldsFromPlugin() {
		return _needMonitorFieldsFromPlugin;
	}

	private void set_needMonitorFieldsFromPlugin(List<String> _needMonitorFieldsFromPlugin) {
		this._needMonitorFieldsFromPlugin = _needMonitorFieldsFromPlugin;
	}

	/**
	 * Convenience entry point: monitors by rule settings only, with the plugin path switched off.
	 */
	@Override
	public void init(DynamicObjectType dynamicObjectType, DynamicObject[] successObjs, String operate) {
	    InitBizModifyDirtyManagerParam initBizModifyDirtyManagerParam = new InitBizModifyDirtyManagerParam();
	    initBizModifyDirtyManagerParam.setDynamicObjectType(dynamicObjectType);
	    initBizModifyDirtyManagerParam.setSuccessObjs(successObjs);
        initBizModifyDirtyManagerParam.setOperate(operate);
        initBizModifyDirtyManagerParam.setLogEnable(true);
        initBizModifyDirtyManagerParam.setAuditLogEnableByOperation(false);
        init(initBizModifyDirtyManagerParam);
	}
	
    /**
     * Resets the per-call maps before anything else runs, so results from a previous init on this
     * instance are dropped.
     */
    @Override
    public void init(InitBizModifyDirtyManagerParam initBizModifyDirtyManagerParam) {
	    // The cast throws ClassCastException when the type passed in is not a MainEntityType,
	    // before the try block can catch it.
	    _mainEntityType = (MainEntityType) initBizModifyDirtyManagerParam.getDynamicObjectType();
        _successObjs = initBizModifyDirtyManagerParam.getSuccessObjs();
        _operate = initBizModifyDirtyManagerParam.getOperate();
        _modifyFields = new HashMap();
        _monitorFields = null;
        _modifyContent = new HashMap();
        _modifyInfos = new HashMap<>();
        _modifyFlag = new HashMap<>();
        _monitorFieldsByEntity.clear();
        _existMonitorFieldFromPlugin = false;
        _needMonitorFieldsFromPlugin = null;
        this._logEnable = initBizModifyDirtyManagerParam.isLogEnable(); // 为false时不按日志规则获取监控字段
        this._auditLogEnableByOperation = initBizModifyDirtyManagerParam.isAuditLogEnableByOperation(); // 为true时调用审计插件获取监控字段
        // The set is not cleared, but re-adding the same four keys has no effect.
        initNonMonitorFields();

        // Any exception from the plugins, the monitor lookup or build is only logged, and the maps
        // keep whatever was filled before the failure.
        try {
            // _existMonitorFieldFromPlugin：beforeSaveAuditLogBiz中设置，用于记录日志、对外接口api判断。
            beforeSaveAuditLogBiz(); // 先执行插件，插件会过滤需要记录日志的单据集合
			// Must run after beforeSaveAuditLogBiz, because it merges the plugin fields that call
			// stores and _successObjs may already be narrower.
			String[] monitorFields = getMonitorFields();
			if (monitorFields.length > 0) {
				// The user format drives the formatting in getPropertyValue. A user id that is not
				// numeric makes parseLong throw, and build is then skipped.
				_format = InteServiceHelper.getUserFormat(Long.parseLong(RequestContext.get().getUserId()));
				build();
			}
		} catch (Exception e) {
            log.warn(e.getMessage(),e);
	    }
    }

    /**
     * Audit columns are left out, so every save that only touches them produces no field change.
     */
    private void initNonMonitorFields() {
        _nonMonitorFields.add("creator");
        _nonMonitorFields.add("modifier");
        _nonMonitorFields.add("createtime");
        _nonMonitorFields.add("modifytime");
    }

    /**
     * Gives the field names recorded for one key. It returns an empty array for an unknown key and
     * also for a record with no field changes.
     */
    @Override
	public String[] getModifyFieldsFullNameInMonitor(String pkValue) {
        EntityModifyInfo info = _modifyInfos.get(pkValue);
        if(info == null) {
        	return new String[0];
        }
        List<String> modifyFields = info.getModifyFields();
        if(modifyFields == null|| modifyFields.size()==0) {
        	return new String[0];
        }
        return modifyFields.toArray(new String[0]);
	}

	/**
	 * Stores the merged list in _monitorFields as a side effect; build depends on this.
	 */
	private String[] getMonitorFields() {
        List<String> needMonitorFields = getAllMonitorFields();
	    String[] array = new String[needMonitorFields.size()];
        needMonitorFields.toArray(array);
	    _monitorFields = array;
		return _monitorFields;
	}

    /**
     * Merges three sources in a fixed order: rule fields, then fields from field plugins, then
     * fields from business plugins. It removes duplicates and then caps the count. For example,
     * with 25 distinct fields and a maximum of 20, the last five are dropped, so rule fields
     * survive truncation first.
     */
    private List<String> getAllMonitorFields() {
		try (EntityTraceSpan span = EntityTracer.create(this.getClass().getSimpleName(), "getAllMonitorFields")) {
			List<String> allMonitorFields = new ArrayList<>();
            //规则中可监控的字段
            List<String> monitorFieldsByRule = getMonitorFieldsByRule();
			allMonitorFields.addAll(monitorFieldsByRule);
            //插件可监控的字段
            List<String> monitorFieldsByPlugin = getMonitorFieldsByPlugin();
			allMonitorFields.addAll(monitorFieldsByPlugin);
			//业务插件设置的监控字段
			List<String> needMonitorFieldsFromPlugin = get_needMonitorFieldsFromPlugin();
            if (needMonitorFieldsFromPlugin != null && !needMonitorFieldsFromPlugin.isEmpty()) {
                allMonitorFields.addAll(needMonitorFieldsFromPlugin);
            }

            // An empty list makes init skip build entirely.
            if (CollectionUtils.isEmpty(allMonitorFields)) {
                span.addLocaleTag("fieldsIsEmpty", true);
				return allMonitorFields;
			}

			// distinct keeps the first occurrence, so the source order above decides which
			// duplicate stays.
			List<String> distinctMonitorFields = allMonitorFields.stream().distinct().collect(Collectors.toList());
			int auditFieldMaxAmount = AuditLogSysParameterUtil.getAuditFieldMaxAmount();
			List<String> result = distinctMonitorFields.size() > auditFieldMaxAmount ? distinctMonitorFields
					.subList(0, auditFieldMaxAmount) : distinctMonitorFields;

			// The tags are only written for realtime spans, and the overflow list only when
			// truncation happened.
			if (span.isRealtime()) {
                if (distinctMonitorFields.size() > auditFieldMaxAmount) {
                    span.addLocaleTag("auditFieldMaxAmount ", auditFieldMaxAmount);
					span.addLocaleTag("distinctMonitorFields ", distinctMonitorFields);
				}
				span.addLocaleTag("allMonitorFields", result);
			}
			return result;
        }
    }

    /**
     * Rule settings are read only when the init parameter enables log rules.
     */
    private List<String> getMonitorFieldsByRule() {
        return this._logEnable ? getMonitorRule() : Collections.emptyList();
    }

    /**
     * Field plugins are asked only when the operation has the audit flag; the call also updates
     * _existMonitorFieldFromPlugin.
     */
    private List<String> getMonitorFieldsByPlugin() {
        return _auditLogEnableByOperation ? getFieldsAndSetFlagByPlugin() : Collections.emptyList();
    }

    /**
     * Returns path-form fields that the field plugins asked for, limited to monitorable
     * properties. Every error is logged and yields an empty list.
     */
    private List<String> getFieldsAndSetFlagByPlugin() {
	    // This sees the array that beforeSaveAuditLogBiz may already have emptied.
	    if(_successObjs == null || _successObjs.length == 0) return Collections.emptyList();
		try (
				EntityTraceSpan span = EntityTracer.create(this.getClass().getSimpleName(), "getFieldsAndSetFlagByPlugin")) {
			List<String> needMonitorFields = getFieldsByPluginIfHasImplement();
            if (CollectionUtils.isEmpty(needMonitorFields)) {
                return Collections.emptyList();
            }
            // Keys are bare field names and values are the path form, such as "qty" mapped to
            // "entry.qty".
            Map<String, String> allAllowPropertiesMap = getAllAllowProperties();
			Set<String> allAllowProperties = allAllowPropertiesMap.keySet();
			// Names the plugins return that are unknown or disallowed are silently dropped.
			List<String> actualMonitorFields = needMonitorFields.stream().filter(StringUtils::isNotEmpty)
					.filter(allAllowProperties::contains).distinct().collect(Collectors.toList());
			List<String> result = actualMonitorFields.stream().map(allAllowPropertiesMap::get).filter(Objects::nonNull).collect(Collectors.toList());
			// When reached, this replaces the flag beforeSaveAuditLogBiz set earlier in init; the
			// early returns above leave that earlier value in place.
			_existMonitorFieldFromPlugin = CollectionUtils.isNotEmpty(result);
            if (span.isRealtime()) {
                span.addLocaleTag("MonitorFieldFromPlugin", result);
            }
			return result;
        } catch (Exception e) {
            log.error("getFieldsAndSetFlagByPlugin,exception,entityNumber={}", _mainEntityType.getName(), e);
            return Collections.emptyList();
        }
    }

	/**
	 * Maps each monitorable field of the main entity type to the path used in _monitorFields.
	 * Fields whose parent is an EntryType are prefixed with that entry's name.
	 */
	private Map<String, String> getAllAllowProperties() {
		int fieldMaxLength = AuditLogSysParameterUtil.getMonitoringFieldMaxLength();
		Map<String, IDataEntityProperty> allFields = _mainEntityType.getAllFields();
		Iterator<Map.Entry<String, IDataEntityProperty>> it = allFields.entrySet().iterator();
		Map<String, String> allowMonitorProperties = new HashMap<>(allFields.size());
		while (it.hasNext()){
			 Map.Entry<String, IDataEntityProperty> data = it.next();
             // The configured maximum length is read once and then checked for every text field.
             if(!allowMonitor(data, fieldMaxLength)) continue;

			String key = data.getKey();
			IDataEntityType parent = data.getValue().getParent();
			// Any other parent type keeps the bare key, so main-entity fields have no prefix.
			if(parent instanceof EntryType) {
				allowMonitorProperties.put(key, parent.getName() + "."+key);
				continue;
			}
			allowMonitorProperties.put(key, key);
		}
		return allowMonitorProperties;
	}

	/**
	 * Rejects a field for any of these reasons, in order: picture, attachment or large-text
	 * property, or a field inside a link entry; one of the audit columns; an empty alias; a simple
	 * property with a non-zero privacy type or with encryption; a text field whose maximum length
	 * exceeds the configured limit.
	 */
	private boolean allowMonitor(Map.Entry<String, IDataEntityProperty> data, int fieldMaxLength) {
		IDataEntityProperty value = data.getValue();
		IDataEntityType parent = value.getParent();
		// 图片、附件、大文本及关联分录中的字段不监控
		if(value instanceof IPictureProp || value instanceof IAttachmentProp || value instanceof LargeTextProp || parent instanceof LinkEntryType) {
			return false;
		}
		if (_nonMonitorFields.contains(data.getKey())) return false;

        // A field without an alias is never monitored, whatever the plugins request.
        if (StringUtils.isEmpty(value.getAlias())) return false;

		if(value instanceof ISimpleProperty && (((ISimpleProperty) value).getPrivacyType() != 0L || ((ISimpleProperty) value).isEncrypt())) {
			return false;
		}

		// For example, with a limit of 255, a TextProp declaring 500 characters is excluded.
		if(value instanceof TextProp && ((TextProp)value).getMaxLenth() > fieldMaxLength) return false;

		return true;
	}

	/**
	 * Calls every registered field plugin whose getMonitorAppIds lists this entity's app id, and
	 * flattens the field names they return. Plugins that list other apps contribute nothing.
	 */
	private List<String> getFieldsByPluginIfHasImplement() {
		try (EntityTraceSpan span = EntityTracer.create(this.getClass().getSimpleName(),
                "getFieldsByPluginIfHasImplement")) {
			// The extension point name passed here selects which plugin implementations the proxy
			// loads.
			PluginProxy<IAuditLogFieldExtPlugin> auditLogFieldExtPluginPluginProxy = PluginProxy.create(IAuditLogFieldExtPlugin.class, "kd.bos.entity.plugin.IAuditLogFieldExtPlugin.getMonitorFields");
			span.addLocaleTag("pluginCount",auditLogFieldExtPluginPluginProxy.getPlugins().size());
            if (CollectionUtils.isEmpty(auditLogFieldExtPluginPluginProxy.getPlugins())) {
                return Collections.emptyList();
            }
			// The resolved app id is the one compared against each plugin's app list below.
			Pair<String, String> cloudIdAndAppId = getCloudIdAndAppId();
			String cloudId = cloudIdAndAppId.getKey();
			String appId = cloudIdAndAppId.getValue();
			String entityNumber = _mainEntityType.getName();

			// The same event instance is handed to every matching plugin in turn.
			BeforeSaveAuditLogEvent beforeSaveAuditLogEvent = new BeforeSaveAuditLogEvent(cloudId,appId,entityNumber, _operate);

			// callReplace returns one list per plugin; empty or null lists are filtered out before
			// flattening.
			List<List<String>> callResult = auditLogFieldExtPluginPluginProxy.callReplace(plugin -> {
				IAuditLogFieldExtPlugin auditLogFieldExtPlugin = plugin;
				GetMonitorAppIdArgs monitorAppIdArgs = new GetMonitorAppIdArgs();
                auditLogFieldExtPlugin.getMonitorAppIds(monitorAppIdArgs);
                Set<String> needMonitorAppIds = monitorAppIdArgs.getNeedMonitorAppId();
                // A plugin that returns no app ids, or a set without this app, is skipped and only
                // traced.
                if (!CollectionUtils.isEmpty(needMonitorAppIds) && needMonitorAppIds.contains(appId)) {
                    auditLogFieldExtPlugin.getMonitorFields(beforeSaveAuditLogEvent);
					return beforeSaveAuditLogEvent.getNeedMonitorFields();
				}
				span.addLocaleTag("appId", _mainEntityType.getAppId());
				span.addLocaleTag("needMonitorAppId", needMonitorAppIds);
				return Collections.emptyList();
			});
			// The result may hold duplicates or unknown names; the caller filters and deduplicates
			// them.
			List<String> result = callResult.stream().filter(CollectionUtils::isNotEmpty).flatMap(Collection::stream).collect(Collectors.toList());
			if (span.isRealtime()) {
                span.addLocaleTag("monitorFieldFromPlugin", result);
				span.addLocaleTag("entityNumber", _mainEntityType.getName());
				span.addLocaleTag("appId", _mainEntityType.getAppId());
			}
			return result;
		}
	}

	/**
	 * Resolves the cloud and app ids for plugin events. An entity whose app id is "bos", compared
	 * case-insensitively, is replaced by its business app number from the metadata cache before
	 * the cloud is looked up.
	 */
	private Pair<String, String> getCloudIdAndAppId(){
		String appId = _mainEntityType.getAppId();
		if ("bos".equalsIgnoreCase(appId)) {
			appId = EntityMetadataCache.getBizAppNumber(_mainEntityType.getName());
		}
		String cloudId = EntityMetadataCache.getAppInfo(appId).getCloudId();
		return new Pair<>(cloudId, appId);
	}

	/**
	 * Maps each property name to its path: main-entity properties map to themselves, and entry
	 * properties map to "entry.name". Because entries are processed second, an entry property
	 * overwrites a main property of the same name, and among entries the last one wins.
	 */
	private Map<String, String> getAllProperties(){
		Map<String, String> allPropertityMap = new HashMap<>();

		//1、将主实体字段（剔除分录）加入到map中
		_mainEntityType.getProperties().forEach(property -> {
			// Entry collections are skipped here; their item properties are added in the second
			// pass.
			if(!(property instanceof ICollectionProperty)) {
				allPropertityMap.put(property.getName(), property.getName());
			}
		});

		//2、将分录实体字段加入到map中
		List<ICollectionProperty> collectionProperties = _mainEntityType.getProperties().getCollectionProperties(false);
		for (ICollectionProperty collectionProperty : collectionProperties){
			String name = collectionProperty.getName();
			DataEntityPropertyCollection properties = collectionProperty.getItemType().getProperties();
			properties.forEach(property -> {
				allPropertityMap.put(property.getName(), name + "." + property.getName());
			});
		}
		return allPropertityMap;
	}

	/**
	 * Returns null for a key that build never recorded.
	 */
	@Override
	public Tuple<String, String> getModifyContent(String pkValue) {
		return _modifyContent.get(pkValue);
	}


	/**
	 * Returns null for keys that were not built, including objects without a primary key.
	 */
	@Override
	public EntityModifyInfo getEntityModifyInfo(String pkValue) {
	    return _modifyInfos.get(pkValue);
    }

	/**
	 * Never returns null, so callers can compare the result against "+" or "-" directly.
	 */
	public String getModifyFlag(String pkValue){
		String r = _modifyFlag.get(pkValue);
		if(r == null){
			r = "";
		}
		return r;
	}

	/**
	 * Pairs each object in the batch with its cached copy and builds one record per object. For a
	 * delete the cached copy is the only source of values; otherwise it serves as the previous
	 * state to compare against.
	 */
	private void build() {
        if(_successObjs == null || _successObjs.length == 0) return;
	    // The comparison with "delete" is exact and case-sensitive.
	    boolean isDelete_MainObj = isDeleteOperate();

	    // This list is indexed in parallel with _successObjs, so both branches add one entry per
	    // object, including objects without a key.
	    List<Boolean> isNew_MainObjList = new ArrayList<>(_successObjs.length);

	    Map<Object, DynamicObject> cacheObjs;
	    // For a delete, every object counts as existing, and all cached copies are loaded by the
	    // entity's name.
	    if(isDelete_MainObj) {
	    	List<Object> pkValList = new ArrayList<>(_successObjs.length);
            for (int j = 0; j < _successObjs.length; j++) {
                DynamicObject mainObj = _successObjs[j];
                Object pkValObj = mainObj.getPkValue();
                isNew_MainObjList.add(Boolean.FALSE);
                if(pkValObj != null) pkValList.add(pkValObj);
            }
            // Objects with a null key are left out of the load and get no record.
            cacheObjs = BusinessDataServiceHelper.loadFromCache(pkValList.toArray(), _mainEntityType.getName());
	    }else {
            // Otherwise objects are grouped by their own dynamic type so that each type loads in
            // one batch.
            cacheObjs = new HashMap(_successObjs.length);
	        //把单据，按单据类型分组放进，执行批量加载
	        Map<DynamicObjectType, List<Object>> dObjTypePkMap = new HashMap(6);
            for (int j = 0; j < _successObjs.length; j++) {
                DynamicObject mainObj = _successObjs[j];
                DynamicObjectType dynamicObjectType = mainObj.getDynamicObjectType();
                List<Object> pkList = dObjTypePkMap.get(dynamicObjectType);
                if(pkList == null) {
                    pkList = new ArrayList<>(6);
                    dObjTypePkMap.put(dynamicObjectType, pkList);
                }
                Object pkValObj = mainObj.getPkValue();
                // An object that did not come from the database counts as new, and its cached copy
                // is expected to be missing.
                boolean isNew_MainObj = !Boolean.valueOf(mainObj.getDataEntityState().getFromDatabase()).booleanValue();
                isNew_MainObjList.add(isNew_MainObj);
                if(pkValObj != null) pkList.add(pkValObj);
            }
            for(Map.Entry<DynamicObjectType, List<Object>> entry : dObjTypePkMap.entrySet()) {
                DynamicObjectType dynamicObjectType = entry.getKey();
                List<Object> pkList = entry.getValue();
                if(pkList.isEmpty()) continue;
	            // Loads per type and merges the results into one map keyed by primary-key value.
	            Map<Object, DynamicObject> entryCacheObjs = BusinessDataServiceHelper.loadFromCache(pkList.toArray(),dynamicObjectType);
	            cacheObjs.putAll(entryCacheObjs);
	        }
	    }

        // cacheObjs may lack an entry, and buildMainEntry then receives a null old object.
        for (int j = 0; j < _successObjs.length; j++) {
			DynamicObject mainObj = _successObjs[j];

			Object pkValObj = mainObj.getPkValue();
			if (pkValObj != null) {
			    boolean isNew_MainObj = isNew_MainObjList.get(j).booleanValue();
                DynamicObject cacheObj = cacheObjs.get(pkValObj);
				EntityModifyInfo info = buildMainEntry(mainObj, cacheObj, isDelete_MainObj, isNew_MainObj);
                // Every record built here is stamped with version "1" before it is stored.
                info.setVersion("1");
				String pkValStr = pkValObj.toString();
				buildContent(pkValStr, info);
			}
		}
	}

	/**
	 * Stores one record under its key in all three result maps. A null info is ignored, and a
	 * serialisation failure still stores the flag, the toString text and the object, with null
	 * JSON.
	 */
	public void buildContent(String pkValStr, EntityModifyInfo info) {
		if (info != null) {
			ObjectMapper mapper = new ObjectMapper();
			String modifyContentStr = null;
			try {
				// A new ObjectMapper is created for each call.
				modifyContentStr = mapper.writeValueAsString(info);
			} catch (IOException e) {
                log.debug(e.getMessage());
			}
			
		    // A later call with the same key overwrites the earlier record.
		    _modifyFlag.put(pkValStr, info.getFlag());
			_modifyContent.put(pkValStr, new Tuple<>(info.toString(), modifyContentStr));
			_modifyInfos.put(pkValStr, info);
		}
	}

	/**
	 * True only when plugin filtering left at least one field, and in the beforeSaveAuditLogBiz
	 * path also at least one object.
	 */
	public boolean existMonitorFieldFromPlugin() {
		return this._existMonitorFieldFromPlugin;
	}

	// 构建 mainModify 这一层的识别内容
	private EntityModifyInfo buildMainEntry(DynamicObject mainObj, DynamicObject oldMainObj, boolean isDelete_MainObj,  boolean isNew_MainObj) {
		// Builds the record for one object. Its fields come from the old object on delete, from
		// the new one on insert, and from monitored fields that are also dirty on update. It then
		// walks each entry collection, matching rows by primary key to tell new, changed and
		// removed rows apart, and adds non-empty row records as children under the lower-cased
		// entry name.
		IDataEntityType mainEntityType = mainObj.getDataEntityType();
		String pkValueStr = mainObj.getPkValue().toString();
		List<IDataEntityProperty> maimDirtyProps = new ArrayList<>();
		
		// Only for updates are removed entry rows looked for later, since inserts have none and
		// deletes report every old row.
		boolean isUpdateMainObj =  !isDelete_MainObj && !isNew_MainObj;
		EntityModifyInfo mainModifyInfo = new EntityModifyInfo(); 
		mainModifyInfo.setKeyID(pkValueStr);
		// The caption is set only when a number is found; getBillNo returns "" when none is
		// configured.
		String billNo = getBillNo(mainObj);
		if (!StringUtils.isBlank(billNo)) {
			mainModifyInfo.setCaption(billNo);
		}
		//删除的话：只需要处理oldMainObj
		if(isDelete_MainObj) {
			// oldMainObj comes from the cache. If it is missing, the deleted object's own values
			// are recorded.
			if (oldMainObj == null) oldMainObj = mainObj;
			parseDirtyProp(oldMainObj, maimDirtyProps, null, false);
			//mainModify的修改内容，记录字段修改，例如工作编号 A -> B
			for (IDataEntityProperty maimDirtyProp : maimDirtyProps){
				FieldModifyInfo fieldModifyInfo = buildFieldModifyInfo(mainObj, oldMainObj, maimDirtyProp, isDelete_MainObj);
				mainModifyInfo.addField(maimDirtyProp.getName(), fieldModifyInfo);
			}
			mainModifyInfo.setFlag("-");
		}else if(isNew_MainObj) {//新增的情况
			// New objects record every monitored field, because nothing is compared against a
			// previous state.
			parseDirtyProp(mainObj, maimDirtyProps, null, false);
			//mainModify的修改内容，记录字段修改，例如工作编号 A -> B
			for (IDataEntityProperty maimDirtyProp : maimDirtyProps){
				FieldModifyInfo fieldModifyInfo = buildFieldModifyInfo(mainObj, oldMainObj, maimDirtyProp, isDelete_MainObj);
				mainModifyInfo.addField(maimDirtyProp.getName(), fieldModifyInfo);
			}
			mainModifyInfo.setFlag("+");
		}else {
			// Passing true limits the fields to those that are both monitored and dirty; updated
			// records get no flag here.
			parseDirtyProp(mainObj, maimDirtyProps, null, true);
			//mainModify的修改内容，记录字段修改，例如工作编号 A -> B，更新的情况不设置变更标识
			for (IDataEntityProperty maimDirtyProp : maimDirtyProps){
				FieldModifyInfo fieldModifyInfo = buildFieldModifyInfo(mainObj, oldMainObj, maimDirtyProp, isDelete_MainObj);
				mainModifyInfo.addField(maimDirtyProp.getName(), fieldModifyInfo);
			}
		}
		
		if(isDelete_MainObj) {
			// For a delete, the entries are discovered from the cached object's type rather than
			// from the saved one, unless no copy was cached.
			mainEntityType = oldMainObj.getDataEntityType();
		}
		
	   	List<ICollectionProperty> subEntryProperties = mainEntityType.getProperties().getCollectionProperties(false);
	   	for (ICollectionProperty subEntryProperty : subEntryProperties) {
            // Lower-casing makes the child key consistent; isEntryInMonitor compares without
            // regard to case anyway.
            String subEntryName = subEntryProperty.getName().toLowerCase();
            //如果属性是多语言的，那么直接跳过
            if(subEntryProperty instanceof DynamicLocaleProperty) continue;
            // 如果属性是多选基础资料的，那么直接跳过（多选基础资料不单独作为子实体的修改进行展示）
            if(subEntryProperty instanceof MulBasedataProp) continue;
            
            // Delete does not check isEntryInMonitor, but rows of unmonitored entries produce no
            // fields and are dropped by the isEmpty check.
            if(isDelete_MainObj) {//如果是主实体被删除，那么只需要处理oldMainObj
            	DynamicObjectCollection oldSubObjs = (oldMainObj != null) ? (DynamicObjectCollection)subEntryProperty.getValueFast(oldMainObj) : null; // oldRef
		        
	           	if (oldSubObjs != null) {
	           		for (int index = 0; index < oldSubObjs.size(); ++index) {
	           			DynamicObject oldSubObj = oldSubObjs.get(index);				           				
	           			// Each old row is passed as a deleted row with no new row, so its flag
	           			// becomes "-".
	           			EntityModifyInfo subModifyInfo = buildSubEntry(isDelete_MainObj, isNew_MainObj, false, true, subEntryProperty, index, null, oldSubObj, subEntryProperty.getName());
	           			// 只有有内容，才添加到 Json 串中
	           			if (subModifyInfo != null && !subModifyInfo.isEmpty()) {
	           				mainModifyInfo.addChild(subEntryName, subModifyInfo);
	           			}
	           		}  
	           	}
			}else {
				// 如果没有监控到当前分录，则不处理
	            if (!isEntryInMonitor(subEntryName))
					continue;

				// For an insert, oldMainObj is normally null, so every row becomes a new row.
				DynamicObjectCollection subObjs = (DynamicObjectCollection) subEntryProperty.getValueFast(mainObj); // main
				DynamicObjectCollection oldSubObjs = (oldMainObj != null) ? (DynamicObjectCollection) subEntryProperty.getValueFast(oldMainObj) : null; // oldRef

				Map<Object, DynamicObject> oldSubObjMap;
				// Indexing the old rows by key lets the new rows find their counterparts in
				// constant time.
				oldSubObjMap = new LinkedHashMap<>((oldSubObjs == null) ? 8 : oldSubObjs.size());

				if (oldSubObjs != null) {
					for (DynamicObject dObj : oldSubObjs) {
						oldSubObjMap.put(dObj.getPkValue(), dObj);
					}
				}

				if (subObjs != null) {
					for (int index = 0; index < subObjs.size(); ++index) {
						DynamicObject subObj = subObjs.get(index);
						Object subObjPkValue = subObj.getPkValue();
						// Rows without a key are skipped: they can neither be matched nor
						// recorded.
						if (subObjPkValue != null) {
							DynamicObject oldSubObj = oldSubObjMap.get(subObjPkValue);

							boolean isNewRow = false;

							// A row whose key is absent from the old copy is reported with the "+"
							// flag.
							if (oldSubObj == null) {
								isNewRow = true;
							}

							EntityModifyInfo subModifyInfo = buildSubEntry(isDelete_MainObj, isNew_MainObj, isNewRow,
									false, subEntryProperty, index, subObj, oldSubObj, subEntryProperty.getName());
							// 只有有内容，才添加到 Json 串中
							if (subModifyInfo != null && !subModifyInfo.isEmpty()) {
								mainModifyInfo.addChild(subEntryName, subModifyInfo);
							}
						}

					}
				}

				// Removed rows are looked for only on updates that have an old copy and at least
				// one monitored field.
				if (isUpdateMainObj && oldSubObjs != null && this._monitorFields != null) {
					List<DynamicObject> deletedSubObjs = new ArrayList<>(8);

					// 获取删除数据
					Map<Object, DynamicObject> subObjMap = new LinkedHashMap<>(
							(oldSubObjs == null) ? 8 : subObjs.size());
					// The set of current keys is built so that old rows missing from it can be
					// recognised as removed.
					for (DynamicObject subObj : subObjs)
						subObjMap.put(subObj.getPkValue(), subObj);

					// For example, with old keys {1,2,3} and new keys {1,3}, row 2 is reported as
					// removed, using its old position for the sequence number.
					for (DynamicObject oldSubObj : oldSubObjs) {
						if (!subObjMap.containsKey(oldSubObj.getPkValue())) {
							deletedSubObjs.add(oldSubObj);
						}
					}

					if (deletedSubObjs != null) {
						for (DynamicObject deletedSubObj : deletedSubObjs) {
							EntityModifyInfo subModifyInfo = buildSubEntry(isDelete_MainObj, isNew_MainObj, false, true,
									subEntryProperty, oldSubObjs.indexOf(deletedSubObj), null, deletedSubObj, subEntryProperty.getName());
							// 只有有内容，才添加到 Json 串中
							if (subModifyInfo != null && !subModifyInfo.isEmpty()) {
								mainModifyInfo.addChild(subEntryName, subModifyInfo);
							}
						}
					}
				}
			}
		}
		return mainModifyInfo;
	}

	/**
	 * Builds the record for one entry row, possibly nested. It returns null when neither row has a
	 * key. Fields are taken as in buildMainEntry, and multi-select basedata values are compared as
	 * joined strings. The method then recurses into nested entries, passing a path that grows by
	 * one entry name per level.
	 */
	private EntityModifyInfo buildSubEntry(boolean isDelete_MainObj,
                                      boolean isNew_MainObj,
                                      boolean isNewRow,
                                      boolean isDeleteRow,
                                      ICollectionProperty collectionProperty, 
                                      int indexOfEntry, 
                                      DynamicObject obj, 
                                      DynamicObject oldObj,
									  String parentPropertyPath) {
		// The key is taken from the new row when it has one, otherwise from the old row.
		Object newRowPkValue = (obj != null) ? obj.getPkValue() : null;
		// A non-null old row with a null key throws here.
		String oldRowPkValue = (oldObj != null) ? oldObj.getPkValue().toString() : "";
		String pkValueStr = (newRowPkValue != null) ? newRowPkValue.toString() : oldRowPkValue;
		if(StringUtils.isBlank(pkValueStr)) return null;//没有主键的行不记录
		
		String entryDisplayName = collectionProperty.getDisplayName().getLocaleValue();
		// When obj is null, oldObj must be non-null; the blank-key check above ensures that.
		DynamicObjectType subObjectType = (obj != null) ? obj.getDynamicObjectType() : oldObj.getDynamicObjectType();
		// Defaults to the position plus one; for example, index 2 gives "3" unless the entry's
		// sequence property has a value.
		String seqStr = Integer.toString(indexOfEntry + 1);
		
		// A sequence property value, such as 7, overrides the position, giving a caption like
		// "Details.7".
		if (subObjectType instanceof IEntryType) {
		    IDataEntityProperty entrySeq = ((IEntryType) subObjectType).getSeqProperty();
			if (entrySeq != null) {
				try {
					// A failed sequence read is only logged at debug level, and the position-based
					// number is kept.
					Object seqVal = entrySeq.getValue(obj != null ? obj : oldObj);
					if (seqVal != null)
						seqStr = seqVal.toString();
				} catch (ORMArgInvalidException e1) {
                    log.debug(e1.getMessage());
				}
			}
		}
        String caption = entryDisplayName + "." + seqStr;
		
		EntityModifyInfo entityModifyInfo = new EntityModifyInfo(pkValueStr, caption);
		
		List<IDataEntityProperty> dirtyProps = new ArrayList<>();

		//分录行的修改内容，记录字段修改，例如工作编号 A -> B
		if(isDelete_MainObj){
			// Every field of the parent type also uses the collection's own name as the field
			// prefix, not parentPropertyPath.
			parseDirtyProp(oldObj, dirtyProps, collectionProperty.getName(), false);
			for (IDataEntityProperty dirtyProp : dirtyProps){
				FieldModifyInfo fieldModifyInfo = buildFieldModifyInfo(obj, oldObj, dirtyProp, isDelete_MainObj);
				entityModifyInfo.addField(dirtyProp.getName(), fieldModifyInfo);
			}
			entityModifyInfo.setFlag("-");

		}else if(isNew_MainObj){
			parseDirtyProp(obj, dirtyProps, collectionProperty.getName(), false);
			for (IDataEntityProperty dirtyProp : dirtyProps){
				// On insert, isDeleteRow is passed as the delete flag, so a row marked deleted
				// gets null new values.
				FieldModifyInfo fieldModifyInfo = buildFieldModifyInfo(obj, oldObj, dirtyProp, isDeleteRow);
				entityModifyInfo.addField(dirtyProp.getName(), fieldModifyInfo);
			}
			entityModifyInfo.setFlag("+");

		}else {

			// On update, removed rows list all their monitored fields, while surviving rows list
			// only monitored fields that are dirty.
			if (isDeleteRow) {
				parseDirtyProp(oldObj, dirtyProps, collectionProperty.getName(), false);
			}else {
				parseDirtyProp(obj, dirtyProps, collectionProperty.getName(), true);
			}

			for (IDataEntityProperty dirtyProp : dirtyProps){
				FieldModifyInfo fieldModifyInfo = buildFieldModifyInfo(obj, oldObj, dirtyProp, isDeleteRow);
				entityModifyInfo.addField(dirtyProp.getName(), fieldModifyInfo);
			}

		}
		// This final rule overrides the earlier flags: a removed row or a deleted main object
		// gives "-", a new main object or new row gives "+", and an updated row keeps the flag it
		// was constructed with.
		if(isDeleteRow || isDelete_MainObj) {
			entityModifyInfo.setFlag("-");
		}else if(isNew_MainObj || isNewRow){
			entityModifyInfo.setFlag("+");
		}
		
		// For a delete, obj is null, so nested collections are read from the old row's type.
		if(isDelete_MainObj) {
			subObjectType = oldObj.getDynamicObjectType();
		}

        // 查找多选基础资料和多级分录
		List<ICollectionProperty> subEntryProperties = subObjectType.getProperties().getCollectionProperties(false);
        // Nested collections have two roles: multi-select basedata becomes one field of this row,
        // while any other collection is treated as a nested entry and recursed into.
        for(ICollectionProperty subEntryProperty : subEntryProperties) {
            String subEntryName = subEntryProperty.getName().toLowerCase();
            //如果属性是多语言或附件，那么直接跳过
            if(subEntryProperty instanceof DynamicLocaleProperty || subEntryProperty instanceof IAttachmentProp) continue;
            //多选基础资料单独处理
            if(subEntryProperty instanceof MulBasedataProp) {
				// 多选基础资料
				MulBasedataProp mulbdProp = (MulBasedataProp)subEntryProperty;
				// A removed row records only its old value, and only when that value is not blank.
				if(isDeleteRow) {
					//删除（仅记录原多选基础资料值）
					String mulBasedataPropValue = getBaseDataFieldDisplayValue(oldObj, mulbdProp);
	        		if(!StringUtils.isBlank(mulBasedataPropValue)) {
	        			FieldModifyInfo fieldModifyInfo = new FieldModifyInfo(null, mulBasedataPropValue, subEntryProperty.getDisplayName().toString());
	        			entityModifyInfo.addField(subEntryProperty.getName(), fieldModifyInfo);
	        		}
				}else if (isNewRow) {
					//新增（仅记录新的多选基础资料值）
					String mulBasedataPropValue = getBaseDataFieldDisplayValue(obj, mulbdProp);
		    		if(!StringUtils.isBlank(mulBasedataPropValue)) {
		    			FieldModifyInfo fieldModifyInfo = new FieldModifyInfo(null, mulBasedataPropValue, subEntryProperty.getDisplayName().toString());
		    			entityModifyInfo.addField(subEntryProperty.getName(), fieldModifyInfo);
		    		}
				}else {
					//更新（需记录新旧多选基础资料值）
					String mulBasedataPropValue = getBaseDataFieldDisplayValue(obj, mulbdProp);
					String mulBasedataPropValue_Old = getBaseDataFieldDisplayValue(oldObj, mulbdProp);
					// Recorded when either side is non-blank and the two differ; for example,
					// "id:1" against "id:1;id:2" is recorded, while two null values are skipped.
					if((!StringUtils.isBlank(mulBasedataPropValue) && !mulBasedataPropValue.equals(mulBasedataPropValue_Old)) 
					|| (!StringUtils.isBlank(mulBasedataPropValue_Old) && !mulBasedataPropValue_Old.equals(mulBasedataPropValue))) {
						FieldModifyInfo fieldModifyInfo = new FieldModifyInfo(mulBasedataPropValue_Old, mulBasedataPropValue, subEntryProperty.getDisplayName().toString());
		    			entityModifyInfo.addField(subEntryProperty.getName(), fieldModifyInfo);
					}
				}
				continue;
            }
            
            // 多级分录（分录中的分录）
            if(isDelete_MainObj) {//如果主实体被删除，那么处理oldObj
            	// Unlike the top level, nested entries of a deleted object need monitoring before
            	// their rows are walked.
            	if (!isEntryInMonitor(subEntryName))
  					continue;
  
  				DynamicObjectCollection oldSubObjs = (oldObj != null) ? (DynamicObjectCollection) subEntryProperty.getValueFast(oldObj) : null; // oldRef
  				
  				if (oldSubObjs != null) {
  					for (int index = 0; index < oldSubObjs.size(); ++index) {
  						DynamicObject oldSubObj = oldSubObjs.get(index);
						// isDeleteRow is false here, but the deleted main object still forces the
						// "-" flag through the final flag rule.
						EntityModifyInfo subModifyInfo = buildSubEntry(isDelete_MainObj, isNew_MainObj, false, false, subEntryProperty, index, null, oldSubObj,
								parentPropertyPath + "." + subEntryProperty.getName());
						if(subModifyInfo != null && !subModifyInfo.isEmpty()) {
  			            	entityModifyInfo.addChild(subEntryName, subModifyInfo);
  			            }
  					}
  				}
            }else {
            	// Nested rows reuse the top-level check, so the nested entry's own name must be
            	// the first segment of some monitored path.
            	if (!isEntryInMonitor(subEntryName))
                    continue;
                
            	//没有新对象（如删除的行）时不处理
            	if (obj == null) {
					continue;
                }
            	
            	
                DynamicObjectCollection subObjs = (DynamicObjectCollection) subEntryProperty.getValueFast(obj); // main
                DynamicObjectCollection oldSubObjs = (oldObj != null) ? (DynamicObjectCollection) subEntryProperty.getValueFast(oldObj) : null; // oldRef
                Map<Object, DynamicObject> oldSubObjMap = new LinkedHashMap((oldSubObjs == null) ? 8 : oldSubObjs
                        .size());
                if (oldSubObjs != null) {
                	for (DynamicObject dObj : oldSubObjs) {
	                    oldSubObjMap.put(dObj.getPkValue(), dObj);
                    }
                }
                
                // subObjs is read from a non-null obj, and the loop assumes that the collection
                // itself is present.
                for (int index = 0; index < subObjs.size(); ++index) {
                    DynamicObject subObj = subObjs.get(index);
                    Object subObjPkValue = subObj.getPkValue();
                    if (subObjPkValue != null) {
                       	DynamicObject oldSubObj = oldSubObjMap.get(subObjPkValue);
	                    
						boolean isSubObjNewRow = false;
						if (oldSubObj == null) {//新增行
							isSubObjNewRow = true;
						}
						EntityModifyInfo subModifyInfo = buildSubEntry(isDelete_MainObj, isNew_MainObj, isSubObjNewRow, false, subEntryProperty, index, subObj,
								oldSubObj, parentPropertyPath + "." + subEntryProperty.getName());
						if (subModifyInfo != null && !subModifyInfo.isEmpty()) {
							entityModifyInfo.addChild(subEntryName, subModifyInfo);
						}
                    }
                }
                
                
                // Removed nested rows are looked for whenever the main object is not new,
                // including inside a new parent row.
                if (!isNew_MainObj && oldSubObjs != null) {//更新的情况
                	// 获取删除数据
            		List<DynamicObject> deletedSubObjs = new ArrayList<>(8);
            		
            		Map<Object, DynamicObject> subObjMap = new LinkedHashMap<>((oldSubObjs == null) ? 8 : subObjs.size());
            		for (DynamicObject subObj : subObjs)
            			subObjMap.put(subObj.getPkValue(), subObj);
            		
            		for (DynamicObject oldSubObj : oldSubObjs) {
            			if (!subObjMap.containsKey(oldSubObj.getPkValue())) {
            				deletedSubObjs.add(oldSubObj);
            			}
            		}
            		
            		if (deletedSubObjs != null) {
            			for (DynamicObject deletedSubObj : deletedSubObjs) {
            				// The old position is used for the sequence number, exactly as at the
            				// top level.
            				EntityModifyInfo subModifyInfo = buildSubEntry(isDelete_MainObj, isNew_MainObj, false, true, subEntryProperty, oldSubObjs.indexOf(deletedSubObj), null, deletedSubObj,
									parentPropertyPath + "." + subEntryProperty.getName());
            				if(subModifyInfo != null && !subModifyInfo.isEmpty()) {
	        	            	entityModifyInfo.addChild(subEntryName, subModifyInfo);
	        	            }
            			}
            		}
                }
            }
            
        }
		
		return entityModifyInfo;
	}

    /**
     * Builds the old/new pair for one field. The display name falls back to the property name. The
     * new value stays null when obj is null or isDelete is true; the old value is read whenever
     * oldObj exists.
     */
    private FieldModifyInfo buildFieldModifyInfo(DynamicObject obj, DynamicObject oldObj, IDataEntityProperty property, boolean isDelete) {
    	LocaleString name = property.getDisplayName();
    	String displayName = null;
    	if(name != null) {
    		displayName = name.toString();
    	}else{
    		displayName = property.getName();
    	}

    	String newValue = null;
    	// Deletions therefore show only the old value.
    	if (obj != null&& !isDelete) {//删除的时候，newValue走null
    		newValue = getPropertyValue(obj, property);
    	}
    	String oldValue = null;

    	if (oldObj != null) {
    		oldValue = getPropertyValue(oldObj, property);
    	}

    	return new FieldModifyInfo(oldValue, newValue, displayName);
	}

	// 解析修改属性
	private void parseDirtyProp(DynamicObject obj, List<IDataEntityProperty> dirtyProps, String entityPropName, boolean isUpdate) {
		// 根据监控获取脏属性
		List<IDataEntityProperty> monitorProps = getDirtyPropByMonitor(obj, entityPropName);
		// Fills dirtyProps with the fields to report for one object. Without isUpdate it takes all
		// monitored properties; with it, it keeps the dirty properties that are also monitored.
		// Either way the result is sorted by ordinal. For example, dirty {qty, price} with
		// monitored {price} gives [price].
		if (monitorProps.size() == 0)
			return;

		// If either list is empty, dirtyProps is left as the caller passed it.
		if (isUpdate) {
			// 获取实际脏属性
			List<IDataEntityProperty> dirtyStateProps = new ArrayList<>();
			parseDirtyPropByState(obj, dirtyStateProps, entityPropName);

			if (dirtyStateProps.size() == 0)
				return;

			// 取交集
			for (IDataEntityProperty dirtyStateProp : dirtyStateProps) {
				// contains compares property objects, so after the _id mapping the dirty property
				// must be the same instance as the monitored one.
				if (!monitorProps.contains(dirtyStateProp))
					continue;

				dirtyProps.add(dirtyStateProp);
			}
		} else {
			// 新增/删除的情况，直接赋值
			dirtyProps.addAll(monitorProps);
		}

		// 按属性序号排序
		dirtyProps.sort((m1, m2) -> {
			// Sorting by ordinal keeps fields in declaration order, whatever order the dirty state
			// or the monitor list used.
			return Integer.compare(m1.getOrdinal(), m2.getOrdinal());
		});
	}

	/**
	 * Gives the monitored properties for the main entity (null name) or one entry name. The list is
	 * computed from the first object seen with that name and type and reused for every later
	 * object of that type.
	 */
	private List<IDataEntityProperty> getDirtyPropByMonitor(DynamicObject obj, String entityPropName) {
		List<Object> key = Arrays.asList(obj.getDataEntityType(), entityPropName);
		List<IDataEntityProperty> ret = this._monitorFieldsByEntity.get(key);
		// An empty result is cached as well, so an entry without matches is not parsed again.
		if (ret == null) {
			List<IDataEntityProperty> monitorProps = new ArrayList<>();
			parseDirtyPropByMonitor(obj, monitorProps, entityPropName);
			ret = monitorProps;
			_monitorFieldsByEntity.put(key, ret);
		}

		return ret;
	}

	/**
	 * Turns monitored paths into properties of obj's type: main fields are matched by bare name,
	 * entry fields after removing the "entry." prefix.
	 */
	private void parseDirtyPropByMonitor(DynamicObject obj, List<IDataEntityProperty> dirtyProps, String entityPropName) {
		// With no monitored fields nothing is added, so parseDirtyProp returns with an empty list.
		if (this._monitorFields == null || this._monitorFields.length == 0)
			return;

		DataEntityPropertyCollection properties = obj.getDataEntityType().getProperties();

		for (String monitorField : this._monitorFields) {
			String theField = monitorField;
			
			// 如果是子实体字段，不在本次修改内容之中
			if (entityPropName == null && monitorField.indexOf('.') > 0)
				continue;

			// 减去前缀
			if (entityPropName != null) {
				// replace removes every occurrence of the prefix. Paths of other entries stay
				// dotted, and plain main-entity names are also looked up in this row's type.
				theField = theField.replace(entityPropName + ".", "");
			}

			// Names that the type does not define are skipped silently.
			IDataEntityProperty prop = properties.get(theField);
			if (prop != null) {
				dirtyProps.add(prop);
			}
		}
	}
	
	// 获取修改了的属性，基础资料代理字段、引用字段，需要把 bd_material_id 改成 bd_material
	private void parseDirtyPropByState(DynamicObject obj, List<IDataEntityProperty> dirtyProps, String entityPropName) {
		// Maps a dirty key property whose name ends in "_id" to its sibling without the suffix, so
		// that it can match the monitored reference property; when no sibling exists, the key
		// property itself is kept.
		for (IDataEntityProperty property : obj.getDataEntityState().GetDirtyProperties()) {
			IDataEntityProperty realProperty = property;

			if (property instanceof PKFieldProp) {
				// 修改 ID 字段
				if (property.getName().endsWith("_id")) {
					// Removes exactly three characters, the length of "_id".
					String bdPropName = property.getName().substring(0, property.getName().length() - 3);
					realProperty = property.getParent().getProperties().get(bdPropName);
					if (realProperty == null) {
						realProperty = property;
					}
				}
			}

			dirtyProps.add(realProperty);
		}
	}

	/**
	 * Loads the enabled rule rows for this entity from the cache, matching on the entity number of
	 * the first object, and parses their modifyfields text into field names.
	 */
	private List<String> getMonitorRule() {
		if(_successObjs != null && _successObjs.length>0) {
			Object entityNumber = _successObjs[0].getDataEntityType().getName();//获取实体编码
			// Only rows whose enable value is '1' are returned, and each carries the modifyfields
			// column.
			Map<Object, DynamicObject> rulesMap = BusinessDataServiceHelper.loadFromCache("al_rule_setting", "modifyfields", new QFilter[]{new QFilter("bizobj","=", entityNumber),new QFilter("enable", "=", Character.valueOf('1'))});
			return parseMonitorFields(rulesMap);
		}
	    return new ArrayList<>();
	}

	/**
	 * 获取日志记录规则的字段
	 * @param rulesMap
	 * @return
	 */
	private List<String> parseMonitorFields(Map<Object, DynamicObject> rulesMap) {
		// Returns an unordered, deduplicated list, because the names pass through a HashSet;
		// callers must not rely on its order.
		if (rulesMap == null || rulesMap.isEmpty()) return Collections.emptyList();

		// A row whose modifyfields value is null would throw here.
		List<String> needMonitorFields = rulesMap.values().stream().filter(
				Objects::nonNull).map(v -> v.get("modifyfields").toString()).collect(Collectors.toList());
		// 去掉第一个“字段名称”并且加括号中字段获取出来，再去掉重复的字段
		Set<String> set = new HashSet<>(16);
		for (String ruleField : needMonitorFields) {
			String[] oldArr = ruleField.split(",");
			// Starting at 1 skips the first comma-separated segment. Each remaining segment is cut
			// after its last "(" and before its final character; a segment with no "(" keeps its
			// start and loses only its final character.
			for (int i = 1; i < oldArr.length; i++) {
				// eg: 项目开工日期(bd_project_startDate)  需要取出括号中的 bd_project_startDate
				set.add(oldArr[i].substring(oldArr[i].lastIndexOf("(") + 1, oldArr[i].length() - 1));
			}
		}

		return new ArrayList<>(set);
	}

	/**
	 * True when any monitored path's first dot-separated segment equals the entry name, ignoring
	 * case. A main-entity field with the same name as the entry also matches.
	 */
	private boolean isEntryInMonitor(String entryPropertyName) {//判断子实体是否被监控
		if (this._monitorFields == null || this._monitorFields.length == 0 || entryPropertyName == null)
			return false;

		for (String monitorField : _monitorFields) {
			if (StringUtils.isBlank(monitorField))
				continue;
			// A path without a dot yields itself as the first element, so bare names take part in
			// the match.
			String[] field = monitorField.split("\\.");
			if (field[0].toLowerCase(Locale.ENGLISH).equals(entryPropertyName.toLowerCase(Locale.ENGLISH))) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Turns one field value into its display string for the log. It dispatches on the property
	 * kind: time, administrative division, basedata, decimal, multi-language text, then
	 * list-column formatting for other fields. Complex properties follow, and a plain getString
	 * serves as the last resort.
	 */
	private String getPropertyValue(DynamicObject dynamicObject,IDataEntityProperty dynamicProperty) {
		if(dynamicProperty instanceof IFieldHandle) {
			// Time fields use their base display value instead of list formatting.
			if(dynamicProperty instanceof TimeProp) {
                // 时间控件单独处理
                TimeProp timeProp = (TimeProp)dynamicProperty;
                Object timePropObj = timeProp.getBasePropDisplayValue(dynamicObject);
                return timePropObj != null ? timePropObj.toString():null;
			}
			// An administrative division value such as 42 is logged as "id:42", and an empty value
			// as null.
			if(dynamicProperty instanceof AdminDivisionProp){
			    //行政区划字段，日志显示为 id:值
				Object val = dynamicProperty.getValue(dynamicObject);
				return val != null && StringUtils.isNotEmpty(String.valueOf(val)) ? "id:" + val : null;
			}
    		try {
    			// Basedata fields are logged by key through getBaseDataFieldDisplayValue.
    			if(dynamicProperty instanceof IBasedataField) {//基础资料
    				return getBaseDataFieldDisplayValue(dynamicObject, dynamicProperty);
    			}
                // For example, "12.50" becomes "12.5".
                if(dynamicProperty instanceof DecimalProp) {//十进制小数（BigDecimal）
                	Object valueObj = dynamicProperty.getValue(dynamicObject);
                	if(StringUtils.isNotBlank(valueObj)) {
                		BigDecimal decimal = new BigDecimal(valueObj.toString());
						// 去除100.00后面多余的“0”，并且10000不会变为1E+4（E+4为科学计数法，需要将其变为原数字）
						return decimal.stripTrailingZeros().toPlainString();
                	}
                	return null;
                }
                // Produces "LanguageName:value;" for each enabled language that has a value; other
                // languages are left out. A value that is not an OrmLocaleValue gives "".
                if(dynamicProperty instanceof MuliLangTextProp) {// 多语言文本，日志存储格式为key-value并用;分割
                	Object valueObj = dynamicProperty.getValue(dynamicObject);
					StringBuilder muliLangStr = new StringBuilder();
					if(valueObj instanceof OrmLocaleValue){
						// Language numbers are mapped to display names on every call, once for
						// each field value.
						List<EnabledLang> enabledLang = InteServiceHelper.getMultiLangEnabledLang();
						Map<String, String> muliLangMap = new HashMap<>(enabledLang.size());
						for (EnabledLang lang : enabledLang){
							muliLangMap.put(lang.getNumber(), lang.getName());
						}
						OrmLocaleValue localeString = (OrmLocaleValue)valueObj;
						for (Map.Entry<String, String> entry : localeString.entrySet()) {
							String key = entry.getKey();
							String name = muliLangMap.get(key);
							if (StringUtils.isNotBlank(name) && entry.getValue() != null){
								muliLangStr.append(name)
										.append(":")
										.append(entry.getValue())
										.append(";");
                            }
                        }
					}
					return muliLangStr.toString();
				}
                
    			// Remaining fields are formatted as a list column would show them, using the user
    			// format from init.
    			IFieldHandle fldHandle = (IFieldHandle)dynamicProperty;
                ListField listField = new ListField(dynamicProperty.getName());
                listField.setSrcFieldProp(dynamicProperty);
                listField.setFieldProp(dynamicProperty);
                AbstractColumnDesc listColumnDesc = fldHandle.getListColumnDesc(listField);
                listColumnDesc.setUserFormat(this._format);
                //下拉和布尔字段不设置格式类型
                if (!(dynamicProperty instanceof ComboProp) && !(dynamicProperty instanceof BooleanProp)) {
                	// Format type 2 is applied to every remaining field except combo and boolean
                	// fields.
                	listColumnDesc.setFormaType(2);
            	}
                Object valueObj = listColumnDesc.getValue(dynamicObject);
                // For array results only the first element is logged.
                if(valueObj instanceof Object[]) {
					Object[] val = (Object[])valueObj;
                	if(val.length>0) {
						Object o = val[0];
						return o != null?o.toString():null;
					}
                }
				return valueObj!= null ?valueObj.toString():null;
			}catch(Exception e1) {
				// If formatting throws, the base display value is used instead.
				IFieldHandle fldHandle = (IFieldHandle)dynamicProperty;
				Object dispValueObj = fldHandle.getBasePropDisplayValue(dynamicObject);
				return dispValueObj != null ? dispValueObj.toString():null;
            }
		}
		// Flex fields are joined as their non-blank aliases separated by "; ". Other complex
		// fields show the referenced object's "name". An exception falls through to getString.
		if(dynamicProperty instanceof DynamicComplexProperty) {
			DynamicObject obj = null;
			try {
				if(dynamicProperty instanceof FlexProp) {
					List<Map<String, Object>> flexValues = (List<Map<String, Object>>) FlexValueFormatUtils.getListDisplayValue(dynamicObject, (FlexProp) dynamicProperty, ((FlexProp) dynamicProperty).getBasePropertyKey());
					List<String> displayValues = new ArrayList<>();
					for (Map<String, Object> item : flexValues) {
						String alias = (String) item.get("alias");
						if(StringUtils.isNotBlank(alias)){
							displayValues.add(alias);
						}
					}
					return String.join("; ", displayValues);
				}
				// A missing reference gives null, not a fallback string.
				obj = dynamicObject.getDynamicObject(dynamicProperty);
				return Optional.ofNullable(obj).map(s -> s.getString("name")).orElse(null);
			} catch (Exception e) {
				// 取值失败时按属性名取字符串值
            }
		}
		// Reached for simple fields and for complex fields whose lookup threw.
		return dynamicObject.getString(dynamicProperty.getName());
	}

	/**
	 * Returns the property value as a string with one leading and one trailing comma removed. It
	 * returns "" when either argument is null, the property is not defined on the object's type,
	 * or the value is null.
	 */
	private Object getValueFromDT(IDataEntityProperty dynamicProperty,DynamicObject dynamicObject) {
		if (dynamicProperty == null || dynamicObject == null) {
			return "";
		}
		IDataEntityType dataEntityType = dynamicObject.getDataEntityType();
		// The property is only read after checking that the object's type defines its name.
		if (dataEntityType.getProperties().get(dynamicProperty.getName()) != null) {
			Object valueFast = dynamicProperty.getValueFast(dynamicObject);
			if (valueFast != null) {
				return trimHeadTailElement(valueFast.toString(), ",");
			}
		}
		return "";
	}

	/**
	 * Removes one leading and one trailing occurrence of element, treating it as a single
	 * character; for example, ",1,2," becomes "1,2". Blank input gives "".
	 */
	private String trimHeadTailElement(String content, String element) {
		if (StringUtils.isBlank(content)) {
			return "";
		} else {
			// Only a match at position 0 counts, so text such as "a,b" is unchanged at the head.
			int beginIndex = content.indexOf(element);
			if (beginIndex == 0) {
				content = content.substring(beginIndex + 1);
			}

			// The tail check runs on the already-trimmed text, so "," alone becomes "".
			int entIndex = content.lastIndexOf(element);
			if (entIndex == content.length() - 1) {
				content = content.substring(0, entIndex);
			}

			return content;
		}
	}

	/**
	 * Shows basedata values by key. A null object gives null. Multi-select values are joined as
	 * "id:10;id:11". Single values give "id:10", flex values give their "value" field, and
	 * item-class values give a JSON map of the type value and id.
	 */
	private String getBaseDataFieldDisplayValue(DynamicObject dynamicObject, IDataEntityProperty dynamicProperty) {
		if(dynamicObject==null){
			return null;
		}
		IBasedataField basedataProp = (IBasedataField)dynamicProperty;
		// Multi-select keys are read through the item type's "fbasedataid" property; when that
		// property is missing, the result is null.
		if(dynamicProperty instanceof MulBasedataProp) {
			MulBasedataProp prop = (MulBasedataProp) dynamicProperty;
			IDataEntityType dType = prop.getDynamicCollectionItemPropertyType();
			BasedataProp basedataIdProp = (BasedataProp) dType.getProperties().get("fbasedataid");
			DynamicObjectCollection dynamicObjectCollection = (DynamicObjectCollection)prop.getValueFast(dynamicObject);
			// 获取多选字段基础资料真正的属性名称
			if( basedataIdProp !=null) {
				List<String> displayValueList = new ArrayList<>();
				for(DynamicObject obj : dynamicObjectCollection) {
					DynamicObject basedataObj = (DynamicObject) basedataIdProp.getValueFast(obj);
					if(basedataObj!= null) {
						// Items whose referenced object is null are skipped, so the joined string
						// may be shorter than the collection.
						String str = "id:" + basedataObj.getPkValue();
						displayValueList.add(str);
					}
				}
				return String.join(";", displayValueList);
			}else {
				return null;
			}
		} else {
			// Reads the referenced object once; every branch below depends on it.
			DynamicObject basedataObj = (DynamicObject)((IDataEntityProperty) basedataProp).getValue(dynamicObject); 
			// A flex value that is null or fails to load falls through to the "id:" form at the
			// end.
			if(dynamicProperty instanceof FlexProp && basedataObj != null) {
				try {
					Object value = basedataObj.get("value");
					if(value!=null) {
						return value.toString();
					}
				} catch (Exception e) {
					log.error("get flex value error",e);
				}
		    }else if(dynamicProperty instanceof ItemClassProp) {
				// When the type property name is empty or unknown, the map stays empty and the
				// JSON is "{}".
				String typePropName = ((ItemClassProp) dynamicProperty).getTypePropName();
				DynamicObjectType type = dynamicObject.getDynamicObjectType();
				Map<String, Object> map = new HashMap<>(6);
				if(StringUtils.isNotEmpty(typePropName) && type != null) {
					DynamicProperty typeProp = type.getProperty(typePropName);
					if(typeProp != null) {
						map.put("typeProp", typeProp.getValue(dynamicObject));
						if(basedataObj != null) {
							if(basedataObj.getPkValue() != null ) {
								map.put("id", basedataObj.getPkValue().toString());
							}
						}
					}
				}
				// A serialisation error is logged, and null is returned.
				String ret = null;
				ObjectMapper objectMapper = new ObjectMapper();
				try {
					ret = objectMapper.writeValueAsString(map);
				} catch (JsonProcessingException e) {
					log.error(e);
				}
				return ret;
			}
			// A missing reference gives null, so an unset field is logged as no value.
			return basedataObj!=null?"id:"+basedataObj.getPkValue():null;
	    }
	}

	/**
	 * 获取多选基础资料数据库中对应的真实key的值
	 * @param mulSelObjs
	 * @param mulbdProp
	 * @return
	 */
	@Deprecated
    private String getMulBasedataPropValue(DynamicObjectCollection mulSelObjs, MulBasedataProp mulbdProp) {
		// Joins the display-property values of the referenced objects with commas, skipping blank
		// ones; a null or empty collection gives "".
		if(mulSelObjs == null || mulSelObjs.size() == 0 || mulbdProp == null)
			return "";
		StringBuilder sb = new StringBuilder();
		
		for(DynamicObject mulSelObj : mulSelObjs) {
    		IComplexProperty refBaseProp = mulbdProp.getRefBaseProp();
    		DynamicObject refBaseObj = (DynamicObject) refBaseProp.getValue(mulSelObj);
			// Assumes every row references an object; a null reference would throw here.
			Object displayPropObj = refBaseObj.get(mulbdProp.getDisplayProp());
			if(displayPropObj == null)
				continue;
			String value = displayPropObj.toString();
			if(!StringUtils.isBlank(value)) {
				if(sb.length()> 0)
					sb.append(",");
				sb.append(value);
			}
		}
		return sb.toString();
    }

    /**
     * Compares the operation name exactly, so only the lowercase "delete" takes the delete path in
     * build.
     */
    private boolean isDeleteOperate() {
        return "delete".equals(_operate);
    }

	/**
	 * Reads the number for the caption. Basedata uses its number property when one is configured,
	 * bills use the bill number property, and other types give "".
	 */
	private String getBillNo(DynamicObject dynamicObject) {
		IDataEntityProperty billNoProp = null;
		if(_mainEntityType instanceof BasedataEntityType) {
			BasedataEntityType bdType = (BasedataEntityType) _mainEntityType;
			if(StringUtils.isNotBlank(bdType.getNumberProperty())) {
				billNoProp = _mainEntityType.findProperty(bdType.getNumberProperty());
			}
		}else if(_mainEntityType instanceof BillEntityType) {
			billNoProp = _mainEntityType.findProperty(((BillEntityType)_mainEntityType).getBillNo());
		}
		// The value is cast to String, so a number property holding another type would throw.
		if(billNoProp != null) {
			return (String) billNoProp.getValue(dynamicObject);
		}
        return "";
    }

	/**
	 * 调用审计日志业务插件，获取插件设置的监控字段，并按插件返回的主键过滤需要记录日志的单据集合
	 */
	private void beforeSaveAuditLogBiz(){
		// Runs the business audit plugins on the batch. It merges the fields and keys they return,
		// keeps only the allowed fields in path form, and shrinks _successObjs to the returned
		// keys. An object whose key no plugin returns is therefore never built.
		if(_successObjs == null || _successObjs.length == 0) return;

		// _auditLogEnableByOperation为false时不需要执行
		if(!_auditLogEnableByOperation) return;

		try (EntityTraceSpan span = EntityTracer.create(this.getClass().getSimpleName(),
				"beforeSaveAuditLogBiz")) {
			// Loads the business plugins registered under this extension name; without any, the
			// batch and fields stay as they were.
			PluginProxy<IAuditLogBizExtPlugin> pluginProxy = PluginProxy.create(IAuditLogBizExtPlugin.class,
					"BOS_LOG_AUDITLOGBIZEXTPLUGIN");
			span.addLocaleTag("pluginCount", pluginProxy.getPlugins().size());
			if(CollectionUtils.isEmpty(pluginProxy.getPlugins())) return;

			// 事件参数初始化
			Pair<String, String> cloudIdAndAppId = getCloudIdAndAppId();
			String cloudId = cloudIdAndAppId.getKey();
			String appId = cloudIdAndAppId.getValue();
			String entityNumber = _mainEntityType.getName();
			// Null objects contribute no key, but objects with a null key add a null entry.
			List<Object> pkList = new ArrayList<>(4);
			if(null != _successObjs){
				for(DynamicObject successObj : _successObjs){
					if(null != successObj) pkList.add(successObj.getPkValue());
				}

			}
			// The same event is handed to every plugin, so each plugin sees whatever the previous
			// ones set on it.
			BeforeSaveAuditLogBizEvent event = new BeforeSaveAuditLogBizEvent(cloudId, appId, entityNumber, _operate, pkList);

			// Each plugin's result is captured right after its call, as a pair of fields and keys.
			List<Tuple<List<String>, List<Object>>> callResult = pluginProxy.callReplace(plugin -> {
				IAuditLogBizExtPlugin bizPlugin = plugin;
				bizPlugin.beforeSaveAuditLog(event);
				List<String> needMonitorFields = event.getNeedMonitorFields();
				List<Object> needMonitorPkList = event.getNeedMonitorPks();
				if(log.isDebugEnabled()){
					log.debug("plugin : {}, needMonitorFields : {}, needMonitorPkList: {}.", plugin,needMonitorFields, needMonitorPkList);
				}
				return new Tuple<>(needMonitorFields, needMonitorPkList);
			});

			// Linked sets remove duplicates across plugins while keeping the order of first
			// appearance.
			Set<String> monitorFields = new LinkedHashSet<>(6);
			Set<Object> pks  = new LinkedHashSet<>(6);
			for(Tuple<List<String>, List<Object>> tuple : callResult){
				List<String> needMonitorFields = tuple.item1;
				if(null != needMonitorFields){
					monitorFields.addAll(needMonitorFields);
				}
				List<Object> needMonitorPkList = tuple.item2;
				if(null != needMonitorPkList){
					pks.addAll(needMonitorPkList);
				}
			}

            // The same allow-list as the field plugins is used, so disallowed or unknown names are
            // dropped and the rest are mapped to "entry.field" paths.
            Map<String, String> allAllowPropertiesMap = getAllAllowProperties();
			Set<String> allAllowProperties = allAllowPropertiesMap.keySet();
			List<String> actualMonitorFields = monitorFields.stream().filter(StringUtils::isNotEmpty)
					.filter(allAllowProperties::contains).distinct().collect(Collectors.toList());
			List<String> result = actualMonitorFields.stream().map(allAllowPropertiesMap::get)
					.filter(Objects::nonNull).collect(Collectors.toList());
			set_needMonitorFieldsFromPlugin(result);

			// When no plugin returns keys, dObjs stays empty, and build then records nothing for
			// this batch.
			List<DynamicObject> dObjs = new ArrayList<>(_successObjs.length);
			for(DynamicObject successObj : _successObjs){
				if (null != successObj && pks.contains(successObj.getPkValue())) {
					dObjs.add(successObj);
				}
			}
			// Replacing the array here changes what getFieldsAndSetFlagByPlugin and build see
			// later in init.
			_successObjs = dObjs.toArray(new DynamicObject[0]);
			// The flag requires both a surviving field and a surviving object;
			// getFieldsAndSetFlagByPlugin may still overwrite it afterwards.
			this._existMonitorFieldFromPlugin = CollectionUtils.isNotEmpty(result) && CollectionUtils.isNotEmpty(dObjs);

			if(span.isRealtime()){
				span.addLocaleTag("entityNumber",_mainEntityType.getName());
				span.addLocaleTag("appId", _mainEntityType.getAppId());
				span.addLocaleTag("monitorFieldsByPlugin",monitorFields);
				span.addLocaleTag("monitorFieldsFinal",result);
				span.addLocaleTag("pks",pks);
				span.addLocaleTag("existMonitorFieldFromPlugin", existMonitorFieldFromPlugin());
			}
		}
	}
}
