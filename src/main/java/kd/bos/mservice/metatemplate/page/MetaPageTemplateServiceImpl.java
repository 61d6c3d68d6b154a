/*
 * Reads the enabled page templates of one template type and returns them as JSON, split into the
 * basic templates and the business templates (every category other than basic), each list in the
 * stored order. Any query error yields an empty JSON array.
 */
package kd.bos.mservice.metatemplate.page;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MetaPageTemplateServiceImpl {

	private static final String BOS_METATEMPLATE = "bos_metatemplate";

	private static final String BASIC = "basic";

	private static final String BUSINESS = "business";

	public String getTemplates(String templateType) {
		return getTemplates(BOS_METATEMPLATE, "templatetype", templateType);
	}

	/**
	 * The enabled rows of a template entity whose type field holds the given type, as the JSON of
	 * their basic and business lists; the template schemes are read the same way.
	 */
	public static String getTemplates(String entity, String typeField, String type) {
		DynamicObjectCollection templates;
		try {
			templates = QueryServiceHelper.query(entity, "id,number,name,category,data_tag",
					new QFilter[] { new QFilter(typeField, "=", type), new QFilter("enable", "=", "1") },
					"order");
		} catch (Exception e) {
			return "[]";
		}
		Map<String, List<Map<String, Object>>> result = new LinkedHashMap<>(4);
		result.put(BASIC, new ArrayList<>());
		result.put(BUSINESS, new ArrayList<>());
		for (DynamicObject template : templates) {
			Map<String, Object> item = new LinkedHashMap<>(8);
			item.put("id", template.getString("id"));
			item.put("number", template.getString("number"));
			item.put("name", template.getString("name"));
			item.put("data", template.getString("data_tag"));
			result.get(BASIC.equals(template.getString("category")) ? BASIC : BUSINESS).add(item);
		}
		return SerializationUtils.toJsonString(result);
	}
}
