/*
 * Top-level request for updating terms, holding a required list of target languages and a required
 * list of UpdateTermInfo entries. Each entry has its own form number and form and entity term
 * maps.
 */
package kd.bos.service.metadata.multilangapi.model;

import java.io.Serializable;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 更新词条入参实体类
 */
@ApiModel
public class UpdateTermModel implements Serializable {

	private static final long serialVersionUID = -1302178869019415744L;

	@ApiParam(value = "目标语种", required = true, example = "[\"zh_CN\"]")
	private List<String> targetLang;

	/**
	 * Holds one UpdateTermInfo per form, each carrying its own version and its own form and entity
	 * term maps.
	 */
	@ApiParam(value = "表单多语言词条信息", required = true)
	private List<UpdateTermInfo> resList;

	public List<String> getTargetLang() {
		return targetLang;
	}

	public void setTargetLang(List<String> targetLang) {
		this.targetLang = targetLang;
	}

	public List<UpdateTermInfo> getResList() {
		return resList;
	}

	public void setResList(List<UpdateTermInfo> resList) {
		this.resList = resList;
	}
}
