/*
 * Request body of /multilang/extractTerm: the form numbers and the language of the terms.
 */
package kd.bos.service.metadata.multilangapi.model;

import java.io.Serializable;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class ExtractTermModel implements Serializable {
	/**
	 * This value is fixed, so an instance serialized earlier still reads back after compatible
	 * field changes.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * This field is required and holds a list of form numbers, even for a single form, as the
	 * JSON-array example shows.
	 */
	@ApiParam(value = "单据编码", required = true, example = "[\"bos_billtpl\"]")
	private List<String> number;

	/**
	 * This field is optional; its example is a locale id in language_COUNTRY form.
	 */
	@ApiParam(value = "语言", example = "zh_CN")
	private String lang;

	public List<String> getNumber() {
		return number;
	}

	public void setNumber(List<String> number) {
		this.number = number;
	}

	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}
}
