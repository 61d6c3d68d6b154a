/*
 * Carries the term values for one form in an update request: the form number, a version string,
 * and two maps of translated values, one for form resources and one for entity resources. ApiParam
 * annotations expose them to the open API.
 */
package kd.bos.service.metadata.multilangapi.model;

import java.io.Serializable;
import java.util.Map;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class UpdateTermInfo implements Serializable {

	private static final long serialVersionUID = -1623127591004759245L;

	@ApiParam(value = "表单编码", example = "bos_billtpl")
	private String number;
	
	@ApiParam(value = "版本号", example = "1761101682926")
	private String ver;
	
	/**
	 * The outer key is a resource id and the inner map goes from locale code to text, such as a
	 * resId mapped to en_US and its translation; entity below has the same shape.
	 */
	@ApiParam(value = "表单词条信息，key是resId,value是多语言值", example = "{'resId', {'en_US':'xxxx'}}")
	private Map<String,Map<String,String>> form;
	
	@ApiParam(value = "实体词条信息，key是resId,value是多语言值", example = "{'resId', {'en_US':'xxxx'}}")
	private Map<String,Map<String,String>> entity;

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public Map<String, Map<String, String>> getForm() {
		return form;
	}

	public void setForm(Map<String, Map<String, String>> form) {
		this.form = form;
	}

	public Map<String, Map<String, String>> getEntity() {
		return entity;
	}

	public void setEntity(Map<String, Map<String, String>> entity) {
		this.entity = entity;
	}

	public String getVer() {
		return ver;
	}

	public void setVer(String ver) {
		this.ver = ver;
	}

}
