/*
 * Deploys an app's design metadata. It deserializes the content, then in one new transaction
 * deletes every design meta and saves them again, filling a null industry id with 0 and noting the
 * app meta's creator. After the transaction, app caches are cleared unless the strategy is a
 * PreUpgradeStrategy, and the creator's app permission cache is cleared. It returns a one-item
 * list holding the master id, or the id when there is no master id.
 */
package kd.bos.service.upgrade.preupgrade.deploy;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.exception.OrmException;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.devportal.api.IDevService;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.dao.MetaRebuilder;
import kd.bos.metadata.deploy.DeployAppMetadata;
import kd.bos.metadata.devportal.DesignAppMeta;
import kd.bos.metadata.upgrade.PreUpgradeStrategy;
import kd.bos.service.ServiceFactory;

/**
 * sql：
 * <deployAppMetadata name="?" md5="?">
 */
public class DeployAppStrategy extends AbstractMetaDeployStrategy<List<String>> {

    private static final Log log = LogFactory.getLog(DeployAppStrategy.class);
    @Override
    public List<String> deploy(String content) {
        DeployAppMetadata deployNew = (DeployAppMetadata) getSerializer().deserializeFromString(content, null);
        List<AbstractDesignMeta> designDatas =  deployNew.getDesignMetas();
        Long userId = null;
        // Every meta is deleted before any is saved, and a failure in either loop rolls back both.
        try (TXHandle h = TX.requiresNew()) {
            try {
                for (AbstractDesignMeta dmeta : designDatas) {
                    deleteDesignMeta(dmeta);
                }
                    for (AbstractDesignMeta dmeta : designDatas) {
                        // With several DesignAppMeta entries the last one's creator is used.
                        if (dmeta instanceof DesignAppMeta){
                            DesignAppMeta designAppMeta = (DesignAppMeta)dmeta;
                            // A null industry id is stored as 0L before saving.
                            if (designAppMeta.getIndustryId() == null){
                                designAppMeta.setIndustryId(0L);
                            }
                            userId = designAppMeta.getCreater();
                        }
                        saveDesignMeta(dmeta);
                    }
            } catch (OrmException ex) {
                h.markRollback();
                throw ex;
            } catch(Throwable ex){
                h.markRollback();
                throw new KDException(ex, BosErrorCode.sQL, new Object[]{String.format(ERROR_STR_SQL, ex.getMessage(), this.getDeployName())});
            }
        }
            // The master id is preferred; a null master id falls back to getId(), and the same
            // value goes into the returned list.
            String id = deployNew.getMasterId()==null?deployNew.getId():deployNew.getMasterId();
        if (!(upgradeStrategy instanceof PreUpgradeStrategy)){
            MetaRebuilder mr = new MetaRebuilder(this.upgradeStrategy);
            mr.clearAppCache(deployNew.getId(),id);
        }
        if (userId != null){
            //清空该用户应用的权限
            clearUserAppPermissionCache(userId);
        }
        List<String> appIds= new ArrayList<String>();
        appIds.add(id);
        return appIds;
    }


    @Override
    public String getDeployName() {
        return "deployAppMetadata";
    }

    /**
     * Failures are only logged, so deploy still returns normally after the metadata is committed.
     */
    protected void clearUserAppPermissionCache(Long userId) {
        try {
            IDevService devService=ServiceFactory.getService(IDevService.class);
            devService.clearUserAppPermission(userId);
        } catch (Exception e) {
            log.error("deploy app meta,clear user app permission error",e);
        }
    }
}
