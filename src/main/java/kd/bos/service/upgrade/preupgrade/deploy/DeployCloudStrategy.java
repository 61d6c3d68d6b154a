/*
 * Deploys cloud design metadata under a distributed lock keyed by account id and cloud id. When
 * the lock is obtained, each meta is deleted and saved again inside one new transaction. When it
 * is not, only a warning is logged and nothing is written, yet caches are still cleared unless the
 * strategy is a PreUpgradeStrategy, and the cloud id is still returned. The creator of a
 * DesignCloudMeta gets their cloud permission cache cleared.
 */
package kd.bos.service.upgrade.preupgrade.deploy;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.exception.OrmException;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.devportal.api.IDevService;
import kd.bos.dlock.DLock;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployMetadata;
import kd.bos.metadata.devportal.DesignCloudMeta;
import kd.bos.metadata.upgrade.PreUpgradeStrategy;
import kd.bos.service.ServiceFactory;

/**
 * sql
 * <deployCloud name="?" md5="?">
 *     <cloud>
 *         <number>?</number>
 *         <name>
 *              <lang value="?" lcid="?"/>
 *              <data/>
 *         </name>
 *         <isfixed></isfixed>
 *         <descrition>
 *             <lang value="?" lcid="?"/>
 *             <data/>
 *         </descrition>
 *         <status>?</status
 *         <appid></appid>
 *     <cloud>
 * </deployCloud>
 *
 */
public class DeployCloudStrategy extends AbstractMetaDeployStrategy<String> {
    private static final Log log = LogFactory.getLog(DeployCloudStrategy.class);
    @Override
    public String deploy(String content) {
        DeployMetadata deployNew = (DeployMetadata) getSerializer().deserializeFromString(content, null);
        List<AbstractDesignMeta> designDatas =  deployNew.getDesignMetas();
        String cloudId = deployNew.getId();
        Long userId = null;
        // For account "A1" and cloud "C1" the key is "DeployCloudStrategy.deployA1_C1", so the
        // same cloud in different accounts does not share a lock.
        try (DLock lock = DLock.create("DeployCloudStrategy.deploy" + RequestContext.get().getAccountId()+"_"+cloudId).fastMode()) {
            if (lock.tryLock()){
                try {
                    try (TXHandle h = TX.requiresNew()) {
                        try {
                                for (AbstractDesignMeta dmeta : designDatas) {
                                    // Each meta is deleted and saved right away, unlike the app
                                    // strategy, which deletes all metas first.
                                    deleteDesignMeta(dmeta);
                                    saveDesignMeta(dmeta);

                                    if (dmeta instanceof DesignCloudMeta){
                                        DesignCloudMeta designCloudMeta = (DesignCloudMeta)dmeta;
                                        userId = designCloudMeta.getCreater();
                                    }
                                }
                        } catch (KDException ex) {
                            h.markRollback();
                            throw new KDException(ex, BosErrorCode.sQL, new Object[]{String.format(ERROR_STR_SQL, ex.getMessage(), this.getDeployName())});
                        } catch (OrmException ex) {
                            h.markRollback();
                            throw ex;
                        } catch (Throwable ex) {
                            h.markRollback();
                            throw new KDException(ex, BosErrorCode.sQL, new Object[]{String.format(ERROR_STR_SQL, ex.getMessage(), this.getDeployName())});
                        }
                    }
                } finally {
                    // The lock is released whether the transaction commits or throws.
                    lock.unlock();
                }
            }
            else{
                log.warn(String.format("云：%s并发执行，已有其他执行云元数据线程获得锁，当前线程忽略执行。",cloudId));
            }
        }
        // This runs even when the lock was not obtained and nothing was written.
        if (!(upgradeStrategy instanceof PreUpgradeStrategy)){
            MetadataDao.cleanPreinsdataCache();
            MetadataDao.cleanAllPortalAppCache();
        }
        // userId stays null when the lock was missed or no DesignCloudMeta was present, which
        // skips the permission clearing.
        if (userId != null){
            //清空该用户云的权限
            clearUserCloudPermissionCache(userId);
        }
        
        return cloudId;
    }

    @Override
    public String getDeployName() {
        return "deployCloud";
    }
    /**
     * Failures are only logged, so a permission-cache error never fails the deploy.
     */
    private void clearUserCloudPermissionCache(Long userId) {
        try {
            IDevService devService=ServiceFactory.getService(IDevService.class);
            devService.clearUserCloudPermission(userId);
        } catch (Exception e) {
            log.error("deploy cloud meta,clear user cloud permission error",e);
        }
    }
}
