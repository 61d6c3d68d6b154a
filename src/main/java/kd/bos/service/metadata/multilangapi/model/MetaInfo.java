/*
 * Holds one metadata record with no logic of its own: its id, entity id, model type, business app
 * id, inherit path and number, plus locale-valued JSON data. Callers fill and read it only through
 * the getters and setters.
 */
package kd.bos.service.metadata.multilangapi.model;

import kd.bos.dataentity.entity.LocaleString;

public class MetaInfo {

    private String id;
    private String entityId;
    private String modelType;
    private String bizAppId;
    private String inheritPath;
    private String number;

    /**
     * Starts as an empty LocaleString, so getJsonData returns a non-null value unless setJsonData
     * is later given null.
     */
    private LocaleString jsonData = new LocaleString();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    public LocaleString getJsonData() {
        return jsonData;
    }

    public void setJsonData(LocaleString jsonData) {
        this.jsonData = jsonData;
    }

    public String getBizAppId() {
        return bizAppId;
    }

    public void setBizAppId(String bizAppId) {
        this.bizAppId = bizAppId;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getInheritPath() {
        return inheritPath;
    }

    public void setInheritPath(String inheritPath) {
        this.inheritPath = inheritPath;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
