/*
 * Request body listing the form numbers to build terms for and, optionally, the target languages;
 * ApiParam annotations describe both fields to the open API.
 */
package kd.bos.service.metadata.multilangapi.model;

import java.io.Serializable;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 构建词条入参实体类
 */
@ApiModel
public class BuildTermModel implements Serializable {
    private static final long serialVersionUID = 9064769800538717058L;

    /**
     * Marked required, unlike targetLang; the example shows the value as a JSON array of form
     * numbers.
     */
    @ApiParam(value = "单据编码", required = true, example = "[\"bos_billtpl\"]")
    private List<String> number;

    @ApiParam(value = "目标语言", example = "[\"en_US\"]")
    private List<String> targetLang;

    public List<String> getNumber() {
        return number;
    }

    public void setNumber(List<String> number) {
        this.number = number;
    }

    public List<String> getTargetLang() {
        return targetLang;
    }

    public void setTargetLang(List<String> targetLang) {
        this.targetLang = targetLang;
    }
}
