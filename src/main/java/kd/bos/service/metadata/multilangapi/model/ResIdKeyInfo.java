/*
 * The keys of the elements that own the requested resource ids of one form: resource id to key, for
 * the form and for the entity.
 */
package kd.bos.service.metadata.multilangapi.model;

import java.io.Serializable;
import java.util.Map;

public class ResIdKeyInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String number;

	private Map<String, String> form;

	private Map<String, String> entity;

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public Map<String, String> getForm() {
		return form;
	}

	public void setForm(Map<String, String> form) {
		this.form = form;
	}

	public Map<String, String> getEntity() {
		return entity;
	}

	public void setEntity(Map<String, String> entity) {
		this.entity = entity;
	}
}
