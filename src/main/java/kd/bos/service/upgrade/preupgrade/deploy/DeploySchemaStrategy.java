/*
 * Deploys serialized schema definitions: the content is read with the schema binder, and the
 * contained schema objects go through the inherited delete-then-save routine with multilingual
 * rows always marked for writing.
 */
package kd.bos.service.upgrade.preupgrade.deploy;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DcBinder;
import kd.bos.metadata.deploy.DeploySchema;
import kd.bos.metadata.deploy.DeploySchemaBinder;

/**
 * 实体策略
 */
public class DeploySchemaStrategy extends DeployScriptStrategy {

    private static final DeploySchemaBinder binder = new DeploySchemaBinder();
    @Override
    protected DcBinder getDcBinder() { return binder; }

    /**
     * 是否处理多语字段
     */
    @Override
    public boolean isHandleMultiLang(){
        return true;
    }

    /**
     * Unlike the script variant, no distributed cache entries are removed after saving, and an
     * empty schema list returns without opening a transaction.
     */
    @Override
    public Void deploy(String content) {
        DeploySchema deployNew = (DeploySchema)getSerializer().deserializeFromString(content, null);
        List<DynamicObject> designDatas = deployNew.getSchemas();
        if (designDatas.isEmpty()) {
            return null;
        }

        deployMetadata(designDatas);

        return null;
    }

    @Override
    public String getDeployName(){
        return "deploySchema";
    }
}
