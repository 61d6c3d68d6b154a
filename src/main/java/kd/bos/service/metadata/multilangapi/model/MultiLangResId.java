/*
 * Request item of /multilang/getDifferentialKey: a form number and the resource ids of its form and
 * entity texts.
 */
package kd.bos.service.metadata.multilangapi.model;

import java.io.Serializable;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class MultiLangResId implements Serializable {
	/**
	 * This value is fixed, so an instance serialized earlier still reads back after compatible
	 * field changes.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Only this number is required; both resource-id lists may be omitted.
	 */
	@ApiParam(value = "单据编码", required = true, example = "bos_billtpl")
	private String number;

	/**
	 * These are the resource ids of the form's own texts; the entity's texts are kept apart in the
	 * entity list.
	 */
	@ApiParam(value = "表单resId")
	private List<String> form;

	@ApiParam(value = "实体resId")
	private List<String> entity;

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public List<String> getForm() {
		return form;
	}

	public void setForm(List<String> form) {
		this.form = form;
	}

	public List<String> getEntity() {
		return entity;
	}

	public void setEntity(List<String> entity) {
		this.entity = entity;
	}
}
