/*
 * Deploys serialized script definitions into metadata storage. deploy deserializes the content
 * through the binder from getDcBinder. deployMetadata then rewrites every object in one new
 * transaction, first deleting the rows with the same ids and then saving the objects again.
 * Finally the distributed cache entry for each object number is cleared. Subclasses reuse
 * deployMetadata with their own binder and can switch multilingual handling on.
 */
package kd.bos.service.upgrade.preupgrade.deploy;

import java.util.List;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.exception.OrmException;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.DcBinder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.metadata.dao.MetaCacheUtils;
import kd.bos.metadata.deploy.DeployScript;
import kd.bos.metadata.deploy.DeployScriptBinder;

/**
 * 脚本策略
 */
public class DeployScriptStrategy extends AbstractMetaDeployStrategy<Void> {

    private static final DeployScriptBinder binder = new DeployScriptBinder();
    @Override
    protected DcBinder getDcBinder() { return binder; }

    /**
     * 是否处理多语字段
     */
    private boolean handleMultiLang = false;
    /**
     * Returns the field, which stays false unless setHandleMultiLang changes it; subclasses may
     * override this to force it on.
     */
    public boolean isHandleMultiLang(){
        return this.handleMultiLang;
    }
    public void setHandleMultiLang(boolean handleMultiLang){
        this.handleMultiLang = handleMultiLang;
    }

    @Override
    public Void deploy(String content) {
        DeployScript deployNew = (DeployScript)getSerializer().deserializeFromString(content, null);
        List<DynamicObject> designDatas = deployNew.getScripts();
        if (designDatas.isEmpty()) {
            return null;
        }

        deployMetadata(designDatas);

        // This loop is reached only after deployMetadata returns, so a failed save leaves the
        // cache untouched.
        for (DynamicObject designData : designDatas) {
            // 处理分布式环境缓存数据
            MetaCacheUtils.removeDistributeCache(new String[]{designData.getString("number")});
        }

        return null;
    }

    /**
     * Needs a non-empty list whose objects share one entity type, because the type comes from the
     * first element; deploy returns early on an empty list.
     */
    protected void deployMetadata(List<DynamicObject> designDatas){

        //元数据
        IDataEntityType dataEntityType = getDataEntityType(designDatas.get(0).getDataEntityType());

        //保存处理放在事务中
        try(TXHandle txHandle = TX.requiresNew()) {
            try {
                Object[] pks = new Object[designDatas.size()];

                int i=0;
                for (DynamicObject designData : designDatas){
                    pks[i] = designData.get("id");

                    // Each object is marked as modified so that the save which follows the delete
                    // writes it.
                    designData.getDataEntityState().setDirty(true); //标记为已修改
                    if(isHandleMultiLang()){
                        handleMultiLang(designData);
                    }

                    i++;
                }

                // 删除原有数据
                BusinessDataWriter.delete(dataEntityType, pks);

                // Runs after the delete inside the same new transaction, so together they replace
                // the rows keyed by pks.
                BusinessDataWriter.save(dataEntityType, designDatas.toArray());
            } catch (Throwable ex) {
                // 回滚事务,  OrmException和KDException不包装
                txHandle.markRollback();
                // KDException and OrmException propagate unchanged. Any other throwable is wrapped
                // in a KDException whose message carries the deploy name.
                if(ex instanceof KDException){
                    throw (KDException)ex;
                }if(ex instanceof OrmException){
                    throw (OrmException)ex;
                }
                throw new KDException(ex, BosErrorCode.sQL, new Object[]{String.format(ERROR_STR_SQL, ex.getMessage(), getDeployName())});
            }
        }

    }

    /**
     * Marks only the rows of the multilanguagetext collection; a null collection is skipped.
     */
    private void handleMultiLang(DynamicObject object){
        DynamicObjectCollection multilangCols = object.getDynamicObjectCollection("multilanguagetext");
        if(multilangCols != null){
            for(DynamicObject multilang : multilangCols) {
                multilang.getDataEntityState().setDirty(true);
            }
        }
    }

    @Override
    public String getDeployName(){
        return "deployScript";
    }
}
