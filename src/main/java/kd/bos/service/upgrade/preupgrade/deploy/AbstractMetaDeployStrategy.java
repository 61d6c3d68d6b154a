/*
 * Base for strategies that deserialize a deployment XML string and write design metadata through
 * MetadataWriter. The upgradeStrategy field is passed to every writer and to entity type lookup,
 * so it should be set before deploy is called. Subclasses implement deploy and may replace the
 * binder by overriding getDcBinder.
 */
package kd.bos.service.upgrade.preupgrade.deploy;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.DcBinder;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.dao.MetadataWriter;
import kd.bos.metadata.deploy.DeployMetadataBinder;
import kd.bos.metadata.upgrade.UpgradeHelper;
import kd.bos.metadata.upgrade.UpgradeStrategy;
import kd.bos.service.upgrade.entity.DeployAppInfo;

public abstract class AbstractMetaDeployStrategy<T> implements IDeployStrategy<T> {

    /**
     * The first placeholder takes the error message; subclasses pass their deploy name as the
     * second.
     */
    protected static final String ERROR_STR_SQL = "Error:%s. sql:%s";
    /**
     * A single static binder shared by all strategies; getDcBinder returns it unless a subclass
     * overrides it.
     */
    protected static final DeployMetadataBinder binder=new DeployMetadataBinder();

    protected UpgradeStrategy upgradeStrategy;

    protected String fileName;

    protected DeployAppInfo appInfo;

    public UpgradeStrategy getUpgradeStrategy() {
        return upgradeStrategy;
    }

    public void setUpgradeStrategy(UpgradeStrategy upgradeStrategy) {
        this.upgradeStrategy = upgradeStrategy;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public DeployAppInfo getAppInfo() {
        return appInfo;
    }

    public void setAppInfo(DeployAppInfo appInfo) {
        this.appInfo = appInfo;
    }

    @Override
    public abstract T deploy(String content);

    /**
     * Builds a new serializer on each call from getDcBinder(), so an overriding subclass binder
     * takes effect, and sets setColloctionIgnorePKValue to true.
     */
    protected DcxmlSerializer getSerializer(){
        DcxmlSerializer serializer = new DcxmlSerializer(getDcBinder());
        serializer.setColloctionIgnorePKValue(true);
        return serializer;
    }

    protected IDataEntityType getDataEntityType(IDataEntityType dataEntityType) {
        return UpgradeHelper.getDataEntityType(dataEntityType, upgradeStrategy);
    }



    /**
     * A fresh writer on each call carries the current upgradeStrategy into the delete.
     */
    protected void deleteDesignMeta(AbstractDesignMeta dmeta) {
        MetadataWriter metadataWriter = new MetadataWriter();
        metadataWriter.setUpgradeStrategy(upgradeStrategy);
        metadataWriter.deleteDesignMeta(dmeta);
    }

    protected void saveDesignMeta(AbstractDesignMeta dmeta) {
        MetadataWriter writer = new MetadataWriter();
        writer.setUpgradeStrategy(upgradeStrategy);
        writer.saveDesignMeta(dmeta);
    }

    protected DcBinder getDcBinder(){
        return binder;
    }

}
