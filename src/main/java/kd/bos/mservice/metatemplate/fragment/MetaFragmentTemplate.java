/*
 * A code-fragment template as the designer lists it. Domain and scene hold the assistant-data ids
 * stored on the template (a comma-separated value) until the service replaces them with names;
 * the group type is the ownership root the template was sorted into.
 */
package kd.bos.mservice.metatemplate.fragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;

public class MetaFragmentTemplate {

	private String id;

	private String number;

	private String name;

	private String groupId;

	private String src;

	private List<String> domain;

	private List<String> scene;

	private String isv;

	private String entityData;

	private Date createTime;

	private String srcType;

	private String version;

	private String groupType;

	/**
	 * Builds a template from a bos_metafragtpl row of the fields
	 * id,number,name,group.number,src,domain,scene,isv,entitydata_tag,createtime,srctype,version.
	 */
	public static MetaFragmentTemplate of2(DynamicObject row) {
		MetaFragmentTemplate template = new MetaFragmentTemplate();
		template.id = row.getString("id");
		template.number = row.getString("number");
		template.name = row.getString("name");
		template.groupId = row.getString("group.number");
		template.src = row.getString("src");
		template.domain = toIds(row.getString("domain"));
		template.scene = toIds(row.getString("scene"));
		template.isv = row.getString("isv");
		template.entityData = row.getString("entitydata_tag");
		template.createTime = row.getDate("createtime");
		template.srcType = row.getString("srctype");
		template.version = row.getString("version");
		return template;
	}

	private static List<String> toIds(String value) {
		List<String> ids = new ArrayList<>();
		if (value != null) {
			for (String id : value.split(",")) {
				if (StringUtils.isNotBlank(id)) {
					ids.add(id.trim());
				}
			}
		}
		return ids;
	}

	public String getId() {
		return id;
	}

	public String getNumber() {
		return number;
	}

	public String getName() {
		return name;
	}

	public String getGroupId() {
		return groupId;
	}

	public String getSrc() {
		return src;
	}

	public List<String> getDomain() {
		return domain;
	}

	public void setDomain(List<String> domain) {
		this.domain = domain;
	}

	public List<String> getScene() {
		return scene;
	}

	public void setScene(List<String> scene) {
		this.scene = scene;
	}

	public String getIsv() {
		return isv;
	}

	public String getEntityData() {
		return entityData;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public String getSrcType() {
		return srcType;
	}

	public String getVersion() {
		return version;
	}

	public String getGroupType() {
		return groupType;
	}

	public void setGroupType(String groupType) {
		this.groupType = groupType;
	}
}
