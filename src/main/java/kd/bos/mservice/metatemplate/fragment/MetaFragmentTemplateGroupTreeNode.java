/*
 * A category node of the fragment-template tree: the category's number (its group id), name and
 * type, its child categories and the templates in it. Both lists are made when first asked for.
 */
package kd.bos.mservice.metatemplate.fragment;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class MetaFragmentTemplateGroupTreeNode {

	private String groupId;

	private String groupName;

	private String groupType;

	private List<MetaFragmentTemplateGroupTreeNode> children;

	private List<MetaFragmentTemplate> tempFragments;

	/**
	 * Builds a node from a bos_metafragtplcat row; the group id is the category number, which
	 * parent.number and group.number refer to.
	 */
	public static MetaFragmentTemplateGroupTreeNode of(DynamicObject category) {
		MetaFragmentTemplateGroupTreeNode node = new MetaFragmentTemplateGroupTreeNode();
		node.setGroupId(category.getString("number"));
		node.setGroupName(category.getString("name"));
		node.setGroupType(category.getString("type"));
		return node;
	}

	public List<MetaFragmentTemplateGroupTreeNode> createOrGetChildren() {
		if (children == null) {
			children = new ArrayList<>();
		}
		return children;
	}

	public List<MetaFragmentTemplate> createOrGetTempFragments() {
		if (tempFragments == null) {
			tempFragments = new ArrayList<>();
		}
		return tempFragments;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getGroupType() {
		return groupType;
	}

	public void setGroupType(String groupType) {
		this.groupType = groupType;
	}

	public List<MetaFragmentTemplateGroupTreeNode> getChildren() {
		return children;
	}

	public void setChildren(List<MetaFragmentTemplateGroupTreeNode> children) {
		this.children = children;
	}

	public List<MetaFragmentTemplate> getTempFragments() {
		return tempFragments;
	}
}
