/*
 * Reads the enabled template schemes of one control type and returns them as JSON, split into the
 * basic schemes and the business schemes (every category other than basic), each list in the
 * stored order. Any query error yields an empty JSON array.
 */
package kd.bos.mservice.metatemplate.scheme;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MetaSchemeTemplateServiceImpl {

	private static final String BOS_METATEMPLATESCHEME = "bos_metatemplatescheme";

	private static final String BASIC = "basic";

	private static final String BUSINESS = "business";

	public String getTemplateScheme(String controlType) {
		DynamicObjectCollection schemes;
		try {
			schemes = QueryServiceHelper.query(BOS_METATEMPLATESCHEME, "id,number,name,category,data_tag",
					new QFilter[] { new QFilter("controltype", "=", controlType), new QFilter("enable", "=", "1") },
					"order");
		} catch (Exception e) {
			return "[]";
		}
		Map<String, List<Map<String, Object>>> result = new LinkedHashMap<>(4);
		result.put(BASIC, new ArrayList<>());
		result.put(BUSINESS, new ArrayList<>());
		for (DynamicObject scheme : schemes) {
			Map<String, Object> item = new LinkedHashMap<>(8);
			item.put("id", scheme.getString("id"));
			item.put("number", scheme.getString("number"));
			item.put("name", scheme.getString("name"));
			item.put("data", scheme.getString("data_tag"));
			result.get(BASIC.equals(scheme.getString("category")) ? BASIC : BUSINESS).add(item);
		}
		return SerializationUtils.toJsonString(result);
	}
}
