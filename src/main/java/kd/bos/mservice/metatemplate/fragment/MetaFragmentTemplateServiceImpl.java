/*
 * Builds JSON for a fragment-template picker from enabled category rows and template rows, and
 * returns the stored metadata of a single fragment. getFragmentTemplates links categories into a
 * tree by parent number, hangs each template on its category by group number, and prunes empty
 * branches. getFragmentTemplates2 instead copies the category list under three ownership roots and
 * sorts each template into one of them by its ISV. It also adds a favorites group read from
 * per-user config rows, ordered by saved date, and replaces domain and scene ids with display
 * names.
 */
package kd.bos.mservice.metatemplate.fragment;

import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.isv.ISVService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.metatemplate.MetaTemplateDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class MetaFragmentTemplateServiceImpl {

	private static final Log log = LogFactory.getLog(MetaFragmentTemplateServiceImpl.class);

	private static final String BOS_MSERVICE_FORM = "bos-mservice-form";

	private static final String ID_NUMBER_NAME = "id,number,name,";

	private static final String SELECT_FIELDS = "longnumber,level,isleaf,parent.number,order";

	private static final String ENABLE = "enable";

	private static final String LEVEL = "level";

	private static final String METAFRAGTPLCAT_ORDERBY = "level,order";
	
	private static final String SELECT_FIELDS_2 = "id,number,name,group.number,";

	private static final String METATPL_SELECT_FIELDS = "id,number,name,group.number,src,domain,scene,isv,entitydata_tag,createtime,srctype,version";
	
	private static final String BOS_METAFRAGTPLCAT = "bos_metafragtplcat";

	private static final String BOS_METAFRAGTPL = "bos_metafragtpl";

	private static final String BOS_META_GROUPID = "BosMeta";

	private static final String USER_META_GROUPID = "UserMeta";

	private static final String OTHER_META_GROUPID = "OtherMeta";

	/**
	 * Both queries keep only rows with enable = 1. Categories come back ordered by level, then
	 * order. The caller reads index 0 as categories and index 1 as templates.
	 */
	private DynamicObjectCollection[] loadFragments(){
		DynamicObjectCollection categories = QueryServiceHelper.query(
				BOS_METAFRAGTPLCAT, ID_NUMBER_NAME + SELECT_FIELDS + ",type",
				new QFilter[] { new QFilter(ENABLE, "=", "1")},
				METAFRAGTPLCAT_ORDERBY);
		DynamicObjectCollection fragments = QueryServiceHelper.query(BOS_METAFRAGTPL,
				"id,number,name,group.number,src,domain,scene,isv,entitydata_tag, createtime,srctype,version",
				new QFilter[] { new QFilter(ENABLE, "=", "1") }, "order");
		return new DynamicObjectCollection[]{categories, fragments};
	}

	public String getFragmentTemplates() {
		DynamicObjectCollection[] result = null;
		// Any exception from either query yields an empty JSON array instead of reaching the
		// caller.
		try {
			result = loadFragments();
		} catch (Exception e) {
			return "[]";
		}
		DynamicObjectCollection categories = result[0];
		DynamicObjectCollection templates = result[1];

		// One node is made per category row, in the same order, so nodes.get(i) and
		// categories.get(i) describe the same category in every loop below.
		List<MetaFragmentTemplateGroupTreeNode> nodes = categories.stream()
				.map(MetaFragmentTemplateGroupTreeNode::of)

				.collect(Collectors.toList());
		// Collectors.toMap throws IllegalStateException on a duplicate key, so two categories with
		// the same group id fail here. This line is outside the try block, so that exception
		// propagates.
		Map<String, MetaFragmentTemplateGroupTreeNode> nodeMap = nodes.stream()
				.collect(Collectors
						.toMap(MetaFragmentTemplateGroupTreeNode::getGroupId, item -> item));
		MetaFragmentTemplateGroupTreeNode root = new MetaFragmentTemplateGroupTreeNode();
		// Level-1 categories go under the synthetic root. Every other category is attached to the
		// node whose group id equals its parent.number. If that parent is disabled or absent, the
		// category is dropped from the tree.
		for (int i = 0; i < nodes.size(); i++) {
			int level = categories.get(i).getInt(LEVEL);
			if (level == 1) {
				root.createOrGetChildren().add(nodes.get(i));
			} else {
				MetaFragmentTemplateGroupTreeNode fragmentTemplateGroupTreeNode = nodeMap.get(categories.get(i).getString("parent.number"));
				if (fragmentTemplateGroupTreeNode != null) {
					fragmentTemplateGroupTreeNode.createOrGetChildren().add(nodes.get(i));
				}
			}
		}
		// The stream keeps order, so template i matches row i. A template whose group.number
		// matches no enabled category is left out.
		List<MetaFragmentTemplate> metaFragmentTemplates = templates.stream().map(MetaFragmentTemplate::of2).collect(Collectors.toList());
		for (int i = 0; i < metaFragmentTemplates.size(); i++) {
			String groupId = templates.get(i).getString("group.number");
			MetaFragmentTemplateGroupTreeNode fragmentTemplateGroupTreeNode = nodeMap.get(groupId);
			if (fragmentTemplateGroupTreeNode != null) {
				fragmentTemplateGroupTreeNode.createOrGetTempFragments().add(metaFragmentTemplates.get(i));
			}
		}
		// Categories are sorted by level ascending, so walking backwards visits deeper nodes
		// first. Once an empty child is removed, its parent is checked later and can become
		// removable too. A node is removed only through the node found by its parent.number. If no
		// such entry exists, the node stays.
		for (int i = nodes.size()-1; i >= 0 ; i--) {
			MetaFragmentTemplateGroupTreeNode temp = nodes.get(i);
			if ((temp.getTempFragments() == null || temp.getTempFragments().size() <= 0)
					&& (temp.getChildren() == null || temp.getChildren().size() <= 0) ) {
				MetaFragmentTemplateGroupTreeNode parent = nodeMap.get(categories.get(i).getString("parent.number"));
				if (parent != null) {
					parent.getChildren().remove(temp);
				}
			}
		}
		// Only the root's children are serialized, so the JSON top level is a list of level-1
		// categories.
		return SerializationUtils.toJsonString(root.createOrGetChildren());
	}

	/**
	 * A type starting with "Mob" selects the mobile model types, plus rows whose modeltype is
	 * null, a single space or empty. Anything else, including null, selects the three PC model
	 * types.
	 */
	public String getFragmentTemplates2(String tempFragmentType) {
		QFilter terminalFilter = null;
		if (tempFragmentType != null && tempFragmentType.startsWith("Mob")) {
			terminalFilter = new QFilter("modeltype", "in",
					Arrays.asList("MobileFormModel", "MobileBillFormModel"));
			terminalFilter.or(new QFilter("modeltype", "is null", ""));
			terminalFilter.or(new QFilter("modeltype", "=", " "));
			terminalFilter.or(new QFilter("modeltype", "=", ""));
		} else {
			terminalFilter = new QFilter("modeltype", "in",
					Arrays.asList("BillFormModel", "BaseFormModel", "DynamicFormModel"));
		}
		DynamicObjectCollection templates = null;
		DynamicObjectCollection categories = null;
		try {
			// Level-1 categories are excluded; the three synthetic ownership roots built below
			// take their place.
			categories = QueryServiceHelper.query(
					BOS_METAFRAGTPLCAT, ID_NUMBER_NAME + SELECT_FIELDS + ",type",
					new QFilter[] { new QFilter(ENABLE, "=", "1") ,new QFilter(LEVEL, "!=", 1)},
					METAFRAGTPLCAT_ORDERBY);
			templates = QueryServiceHelper.query(BOS_METAFRAGTPL, METATPL_SELECT_FIELDS,
					new QFilter[] { new QFilter(ENABLE, "=", "1"), terminalFilter}, "createtime,order");
			// A null collection or any query exception ends with an empty JSON array.
			if (categories == null || templates == null) {
				return "[]";
			}
		} catch (Exception e) {
			return "[]";
		}

		// The categories are mapped three times, so each ownership root gets its own independent
		// node for every category and its own templates. Keys carry the root suffix: category "c1"
		// becomes "c1BosMeta", "c1UserMeta" and "c1OtherMeta", so the three maps never collide
		// when merged.
		List<MetaFragmentTemplateGroupTreeNode> bosNodes = categories.stream()
				.map(MetaFragmentTemplateGroupTreeNode::of)

				.collect(Collectors.toList());
		Map<String, MetaFragmentTemplateGroupTreeNode> bosNodeMap = bosNodes.stream()
				.collect(Collectors
						.toMap(item -> item.getGroupId()+BOS_META_GROUPID, item -> item));


		List<MetaFragmentTemplateGroupTreeNode> userNodes = categories.stream()
				.map(MetaFragmentTemplateGroupTreeNode::of)

				.collect(Collectors.toList());
		Map<String, MetaFragmentTemplateGroupTreeNode> userNodeMap = userNodes.stream()
				.collect(Collectors
						.toMap(item -> item.getGroupId()+USER_META_GROUPID, item -> item));

		List<MetaFragmentTemplateGroupTreeNode> otherNodes = categories.stream()
				.map(MetaFragmentTemplateGroupTreeNode::of)
				.collect(Collectors.toList());
		Map<String, MetaFragmentTemplateGroupTreeNode> otherNodesMap = otherNodes.stream()
				.collect(Collectors
						.toMap(item -> item.getGroupId()+OTHER_META_GROUPID, item -> item));

		// No parent linking happens in this method, so every non-level-1 category becomes a flat
		// child of each ownership root.
		List<MetaFragmentTemplateGroupTreeNode> groupTreeNodes = getGroupTreeNodes(bosNodes, userNodes,otherNodes);

		Map<String, MetaFragmentTemplateGroupTreeNode> nodeMap = new HashMap<>(8);

		nodeMap.putAll(bosNodeMap);
		nodeMap.putAll(userNodeMap);
		nodeMap.putAll(otherNodesMap);

		MetaFragmentTemplateGroupTreeNode root = new MetaFragmentTemplateGroupTreeNode();
		root.createOrGetChildren().addAll(groupTreeNodes);
		// These id-to-name tables translate the domain and scene ids on each template. Their
		// values are also returned as the filter lists.
		Map<String, String> domainAssistantNames = getMetaFragAssistantNameMap("domainassign");
		Map<String, String> sceneAssistantNames = getMetaFragAssistantNameMap("sceneassign");
		List<MetaFragmentTemplate> metaFragmentTemplates = templates.stream().map(MetaFragmentTemplate::of2).collect(Collectors.toList());

		String currentIsv = ISVService.getISVInfo().getId();
		// 端侧(PC or MOB)关联当前表单的片段,若表单所属元数据为当前isv,页面片段相应的所属为用户元数据,若所属元数据为空或者为标准,所属应与bos元数据所在分组合并在一起,若表单所属元数据为其他所属,单独分组显示;
		// 台式表单 -> bos/自定义/其他
		// 移动表单 -> bos/自定义/其他
		for (int i = 0; i < metaFragmentTemplates.size(); i++) {
			DynamicObject dynamicObject = templates.get(i);
			String groupNumber = dynamicObject.getString("group.number");
			// Example: a template in group "g1" owned by the current non-standard ISV looks up
			// "g1UserMeta". If that category is missing, the template still gets its names and
			// group type set but appears nowhere in the tree.
			String rootGroupId = getRootGroupId(dynamicObject,currentIsv);
			String nodeKey = groupNumber+rootGroupId;
			MetaFragmentTemplateGroupTreeNode node = nodeMap.get(nodeKey);
			MetaFragmentTemplate metaFragmentTemplate = metaFragmentTemplates.get(i);
			if (node != null) {
				node.createOrGetTempFragments().add(metaFragmentTemplate);
			}
			metaFragmentTemplate.setDomain(convertToName(domainAssistantNames,metaFragmentTemplate.getDomain()));
			metaFragmentTemplate.setScene(convertToName(sceneAssistantNames,metaFragmentTemplate.getScene()));
			metaFragmentTemplate.setGroupType(rootGroupId);
		}
		// Any failure while loading favorites is logged and swallowed, so the main tree is still
		// returned. The Favorites node is added to root before its query runs, so it can appear
		// empty.
		try {
			addMyFavorites(root,terminalFilter,domainAssistantNames,sceneAssistantNames,currentIsv);
		}catch (Exception e){
			//ignore exception
			log.error("add My Favorites error",e);
		}

		// Empty categories are pruned under each ownership root. The three ownership roots
		// themselves are never removed.
		clearNoDataNode(bosNodes);
		clearNoDataNode(userNodes);
		clearNoDataNode(otherNodes);
		Map<String, Object> result = new HashMap<>(4);
		result.put("fragmentTemplates", root.createOrGetChildren());
		// requireNonNull cannot fire here, because getMetaFragAssistantNameMap returns an empty
		// map rather than null.
		result.put("domain",Objects.requireNonNull(domainAssistantNames,"domainAssistantNames can't be null").values());
		result.put("scene",Objects.requireNonNull(sceneAssistantNames,"domainAssistantNames can't be null").values());
		return SerializationUtils.toJsonString(result);
	}

	/**
	 * Checks run in this order. If the current ISV has no standard rule and owns the template, the
	 * result is UserMeta. Otherwise, a non-blank template ISV without a standard rule gives
	 * OtherMeta. Everything else, including a blank ISV or the current ISV when it has a standard
	 * rule, gives BosMeta.
	 */
	private String getRootGroupId(DynamicObject dynamicObject,String currentIsv) {
		String isv = dynamicObject.getString("isv");
		String rootGroupId = "";
		if (!ISVService.hasStandardRule(currentIsv) && StringUtils.equals(currentIsv,isv)) {
			rootGroupId = USER_META_GROUPID;
		}else if (!StringUtils.isBlank(isv) && !ISVService.hasStandardRule(isv)) {
			rootGroupId = OTHER_META_GROUPID;
		}else {
			rootGroupId = BOS_META_GROUPID;
		}
		return rootGroupId;
	}

	/**
	 * Removes, in place, nodes that have neither templates nor children. Only the given list is
	 * examined, not nested children. Nodes whose group id is BosMeta or UserMeta are always kept.
	 */
	private void clearNoDataNode(List<MetaFragmentTemplateGroupTreeNode> nodes) {
		Iterator<MetaFragmentTemplateGroupTreeNode> it = nodes.iterator();
		while(it.hasNext()) {
			MetaFragmentTemplateGroupTreeNode node = it.next();
			if (node.getTempFragments() != null && node.getTempFragments().size() > 0) {
				continue;
			}
			if (node.getChildren() != null && node.getChildren().size() > 0) {
				continue;
			}
			String groupId = node.getGroupId();
			if (StringUtils.equals(BOS_META_GROUPID,groupId) || StringUtils.equals(USER_META_GROUPID,groupId)) {
				continue;
			}
			it.remove();
		}
	}

	/**
	 * The ownership roots are returned in fixed order: bos, user (current ISV), then other ISVs.
	 * Each root takes the matching category list as its children.
	 */
	private List<MetaFragmentTemplateGroupTreeNode> getGroupTreeNodes(
			List<MetaFragmentTemplateGroupTreeNode> bosNodes,
			List<MetaFragmentTemplateGroupTreeNode> userNodes,
			List<MetaFragmentTemplateGroupTreeNode> otherNodes
	) {
		List<MetaFragmentTemplateGroupTreeNode> groupTreeNodes = new ArrayList<>();
		// bos元数据
		MetaFragmentTemplateGroupTreeNode bosRootNode = new MetaFragmentTemplateGroupTreeNode();
		bosRootNode.setGroupId(BOS_META_GROUPID);
		bosRootNode.setGroupType(BOS_META_GROUPID);
		bosRootNode.setGroupName(ResManager.getKDString("MetaFragmentTemplateServiceImpl_0", BOS_MSERVICE_FORM, new Object[0]));
		bosRootNode.setChildren(bosNodes);
		groupTreeNodes.add(bosRootNode);
		// 自定义/当前isv元数据分
		MetaFragmentTemplateGroupTreeNode userRootNode = new MetaFragmentTemplateGroupTreeNode();
		userRootNode.setGroupId(USER_META_GROUPID);
		userRootNode.setGroupType(USER_META_GROUPID);
		userRootNode.setGroupName(ResManager.getKDString("MetaFragmentTemplateServiceImpl_1", BOS_MSERVICE_FORM, new Object[0]));
		userRootNode.setChildren(userNodes);
		groupTreeNodes.add(userRootNode);
		// 其他isv元数据
		MetaFragmentTemplateGroupTreeNode otherMeta = new MetaFragmentTemplateGroupTreeNode();
		otherMeta.setGroupId(OTHER_META_GROUPID);
		otherMeta.setGroupType(OTHER_META_GROUPID);
		otherMeta.setGroupName(ResManager.getKDString("MetaFragmentTemplateServiceImpl_3", BOS_MSERVICE_FORM, new Object[0]));
		otherMeta.setChildren(otherNodes);
		groupTreeNodes.add(otherMeta);
		return groupTreeNodes;
	}

	private void addMyFavorites(MetaFragmentTemplateGroupTreeNode root, QFilter terminalFilter, Map<String, String> domainAssistantNames
			, Map<String, String> sceneAssistantNames, String currentIsv) {
		// 我的收藏
		MetaFragmentTemplateGroupTreeNode myFavoriteNode = new MetaFragmentTemplateGroupTreeNode();
		myFavoriteNode.setGroupId("Favorites");
		myFavoriteNode.setGroupType("Favorites");
		myFavoriteNode.setGroupName(ResManager.getKDString("MetaFragmentTemplateServiceImpl_2", BOS_MSERVICE_FORM, new Object[0]));
		root.createOrGetChildren().add(myFavoriteNode);
		// The LIKE pattern matches every favorite key for
		// fragment templates belonging to the current user.
		SqlParameter[] params = new SqlParameter[2];
		params[0] = new SqlParameter(":FKEY", Types.VARCHAR, "metafragtpl_%");
		long currUserId = RequestContext.get().getCurrUserId();
		params[1] = new SqlParameter(":FUSERID", Types.BIGINT, currUserId);
		String sql = "SELECT FUSERCONFIGID,FKEY,FSETTING FROM T_BAS_USERCONFIG WHERE FKEY LIKE ? AND FUSERID = ?";
		// The template id is the text after the last underscore: "metafragtpl_12345" maps "12345"
		// to its setting JSON. A repeated id keeps the last row read.
		Map<String, String> tplIdAndDate = DB.query(DBRoute.basedata, sql, params, (rs) -> {
			Map<String, String> temp = new HashMap<>(8);
			while(rs.next()) {
				String userConfigKey = rs.getString("FKEY");
				String setting = rs.getString("FSETTING");
				if (userConfigKey != null && userConfigKey.startsWith("metafragtpl_")) {
					int lastIndex = userConfigKey.lastIndexOf("_");
					String metaTplIdStr = userConfigKey.substring(lastIndex + 1);
					if (StringUtils.isNotBlank(metaTplIdStr)) {
						temp.put(metaTplIdStr, setting);
					}
				}
			}
			return temp;
		});
		if (tplIdAndDate == null || tplIdAndDate.isEmpty()) {
			return;
		}
		// A non-numeric id suffix makes Long.parseLong throw, which ends in the caller's catch.
		// The favorite date comes from setting.data.date. With no setting, the current time is
		// formatted instead. Sorting is newest first, with null dates last.
		List<Long> tplIds = tplIdAndDate.entrySet().stream().map((e) ->{
			String idStr = e.getKey();
			long id = Long.parseLong(idStr);
			String setting = e.getValue();
			Map<String, Object> data = null;
			if (StringUtils.isNotBlank(setting)) {
				Map<String, Object> settingMap = SerializationUtils.fromJsonString(setting, Map.class);
				data = (Map)settingMap.get("data");
			}
			String dateStr = "";
			if (data != null) {
				dateStr = (String)data.get("date");
			} else {
				dateStr = MetaTemplateDao.getInstance().getFormat().format(LocalDateTime.now());
			}
			return new DateEntry(id, dateStr);
		}).sorted(Comparator.comparing(DateEntry::getDate, Comparator.nullsLast(Comparator.reverseOrder()))).map(DateEntry::getId).collect(Collectors.toList());

		// The favorites are filtered by id and by the same terminal filter as the main query.
		// Unlike the main query, no enable filter is applied.
		QFilter[] favoriteFilter = new QFilter[]{new QFilter("id", "in",tplIds),terminalFilter};
		DynamicObject[] templates = BusinessDataServiceHelper.load(BOS_METAFRAGTPL, METATPL_SELECT_FIELDS,
				favoriteFilter);
		if (templates == null || templates.length <= 0) {
			return;
		}
		List<MetaFragmentTemplate> fragmentTemplates = new ArrayList<>(templates.length);
		// templates in the same order as fragmentTemplates
		List<DynamicObject> orderedTemplates = new ArrayList<>(templates.length);
		// Loaded rows come back in the loader's own order. Indexing them by id lets the loop below
		// rebuild the date order of tplIds and skip ids that were not returned.
		Map<String, DynamicObject> idTemplates = new HashMap<>(templates.length);
		for (DynamicObject template : templates) {
			idTemplates.put(String.valueOf(template.getString("id")), template);
		}
		for (Long tplId : tplIds) {
			String strId = String.valueOf(tplId);
			DynamicObject template = idTemplates.get(strId);
			if (template != null) {
				fragmentTemplates.add(MetaFragmentTemplate.of2(template));
				orderedTemplates.add(template);
			}
		}
		// fragmentTemplates and orderedTemplates were filled together, so index i in both refers
		// to the same template row.
		for (int i = 0; i < fragmentTemplates.size(); i++) {
			MetaFragmentTemplate fragmentTemplate = fragmentTemplates.get(i);
			DynamicObject dynamicObject = orderedTemplates.get(i);
			String rootGroupId = getRootGroupId(dynamicObject,currentIsv);
			fragmentTemplate.setGroupType(rootGroupId);
			fragmentTemplate.setDomain(convertToName(domainAssistantNames,fragmentTemplate.getDomain()));
			fragmentTemplate.setScene(convertToName(sceneAssistantNames,fragmentTemplate.getScene()));
			myFavoriteNode.createOrGetTempFragments().add(fragmentTemplate);
		}



	}

	/**
	 * Returns an id-to-name map. If a duplicate id occurs, the last row wins. When there is no
	 * data, the result is an empty immutable map, never null.
	 */
	private Map<String, String> getMetaFragAssistantNameMap(String assistantFieldKey) {
		DynamicObjectCollection assistantDatas = MetaTemplateDao.getInstance().getMetaFragAssistant(assistantFieldKey);
		if (assistantDatas != null && !assistantDatas.isEmpty()) {
			Map<String, String> idNameMap = new HashMap<>(assistantDatas.size());
			for (DynamicObject assistantData : assistantDatas) {
				String id = assistantData.getString("id");
				String name = assistantData.getString("name");
				idNameMap.put(id, name);
			}
			return idNameMap;
		}
		return Collections.emptyMap();
	}

	/**
	 * Null ids give an empty list. With no name table, the input list itself is returned.
	 * Otherwise order is kept and unknown ids pass through: ["a","b"] with {a:"Sales"} gives
	 * ["Sales","b"].
	 */
	private List<String> convertToName(Map<String,String> assistantDataIdNames,List<String> ids){
		if (ids != null) {
			List<String> assistantName = new ArrayList<>(ids.size());
			if (assistantDataIdNames == null || assistantDataIdNames.isEmpty()) {
				assistantName = ids;
			} else {
				for (String id : ids) {
					String name = assistantDataIdNames.get(id);
					if (name != null) {
						assistantName.add(name);
					} else {
						// 助记码找不到，返回id
						assistantName.add(id);
					}
				}
			}

			return assistantName;
		}
		return Collections.emptyList();
	}

	/**
	 * The lookup uses the number field, not the id, among enabled rows. Version "2.0" combines the
	 * form XML, entity XML and model type. Any other version, including null, uses only the form
	 * XML. A missing row or a null handler result returns an empty string.
	 */
	public String getDesignerFragmentMetadata(String fragmentId) {

		String result = null;
		DynamicObject fragment = QueryServiceHelper.queryOne(BOS_METAFRAGTPL,
				"id,number,name,group.number,src,data_tag,entitydata_tag,modeltype,version",
				new QFilter[] { new QFilter("number", "=", fragmentId), new QFilter(ENABLE, "=", "1") });
		if (fragment != null) {
			String version = fragment.getString("version");
			String modelType = fragment.getString("modeltype");
			String formMetaXml = fragment.getString("data_tag");
			String entityMetaXml = fragment.getString("entitydata_tag");
			if ("2.0".equals(version)) {
				result = MetaTemplateDao.getInstance().handlerV2FragmentData(formMetaXml, entityMetaXml, modelType);
			} else {
				result = MetaTemplateDao.getInstance().handlerV1FragmentData(formMetaXml);
			}
		}
		if (result == null) {
			result = "";
		}
		return result;
	}

	public String getMetaTemplatePropConfig() {
		return MetaTemplateDao.getInstance().getMetaTemplatePropConfig();
	}

	/**
	 * Pairs a favorite template id with its saved date so the favorites can be sorted.
	 */
	static class DateEntry {

		final long id;
		final LocalDateTime date;

		/**
		 * The date is parsed with the DAO's shared formatter. Any failure, including a null
		 * string, falls back to the current time, so such entries sort among the newest.
		 */
		public DateEntry(long id,String dateStr) {
			this.id = id;

			LocalDateTime date;
			try {
				date = LocalDateTime.parse(dateStr, MetaTemplateDao.getInstance().getFormat());
			} catch (Exception e) {
				date = LocalDateTime.now();
			}
			this.date = date;
		}

		public long getId() {
			return id;
		}

		public LocalDateTime getDate() {
			return date;
		}
	}
}
