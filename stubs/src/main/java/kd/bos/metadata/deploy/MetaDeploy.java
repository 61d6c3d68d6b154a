/*
 * Stand-in for the host's metadata deployer. It stores a deploy file through the binders and writers
 * that the pre-upgrade strategies use, in the same tables: the design rows of a metadata, cloud,
 * dynamic plugin or app through MetadataWriter, and the rows of scripts, cards and schemas through
 * BusinessDataWriter, each replacing the rows of its ids. In a gray deploy (an app group is set) the
 * design rows go to the group's copies of the design tables instead (GrayUpgradeStrategy, made by
 * GrayMetaTableCreator), which GrayDeployMetadataWriter releases; deploySuperMetas copies the live
 * rows of the given ids that the group's copy lacks.
 */
package kd.bos.metadata.deploy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.DcBinder;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.dao.MetadataWriter;
import kd.bos.metadata.deploy.gray.GrayMetaTableCreator;
import kd.bos.metadata.upgrade.GrayUpgradeStrategy;
import kd.bos.metadata.upgrade.UpgradeHelper;

public class MetaDeploy {
  private final GrayUpgradeStrategy gray;

  public MetaDeploy(DeployParameter parameter) {
    gray = StringUtils.isBlank(parameter.getAppGroup()) ? null : new GrayUpgradeStrategy(parameter.getAppGroup());
    if (gray != null) {
      new GrayMetaTableCreator(gray.getAppGroup()).createTable();
    }
  }

  public String deployMetadata(DeployMetadata metadata) {
    save(metadata.getDesignMetas());
    return metadata.getId();
  }

  public Collection<String> deployAppMetadata(String content) {
    DeployAppMetadata app = (DeployAppMetadata) read(new DeployMetadataBinder(), content);
    save(app.getDesignMetas());
    List<String> ids = new ArrayList<>();
    for (AbstractDesignMeta meta : app.getDesignMetas()) {
      ids.add(meta.getId());
    }
    return ids;
  }

  public void deployCloud(String content) {
    deployMetadata((DeployMetadata) read(new DeployMetadataBinder(), content));
  }

  public void deployScript(String content) {
    saveRows(((DeployScript) read(new DeployScriptBinder(), content)).getScripts());
  }

  public void deployCard(String content) {
    saveRows(((DeployCard) read(new DeployCardBinder(), content)).getCards());
  }

  public void deploySchema(String content) {
    saveRows(((DeploySchema) read(new DeploySchemaBinder(), content)).getSchemas());
  }

  public void deployDynPlugin(String fileName, String content) {
    deployCloud(content);
  }

  public void deploySuperMetas(String tableName, Object[] ids) {
    String copy = UpgradeHelper.getTableName(tableName, gray);
    for (Object id : copy.equals(tableName) ? new Object[0] : ids) {
      DB.execute(DBRoute.meta, "insert into " + copy + " select * from " + tableName + " where fid = ? and not exists (select 1 from " + copy
          + " where fid = ?)", new Object[] { id, id });
    }
  }

  private static Object read(DcBinder binder, String content) {
    DcxmlSerializer serializer = new DcxmlSerializer(binder);
    serializer.setColloctionIgnorePKValue(true);
    return serializer.deserializeFromString(content, null);
  }

  private void save(List<AbstractDesignMeta> metas) {
    MetadataWriter writer = new MetadataWriter();
    writer.setUpgradeStrategy(gray);
    metas.forEach(writer::deleteDesignMeta);
    metas.forEach(writer::saveDesignMeta);
  }

  private static void saveRows(List<DynamicObject> rows) {
    if (!rows.isEmpty()) {
      IDataEntityType type = rows.get(0).getDataEntityType();
      BusinessDataWriter.delete(type, rows.stream().map(row -> row.get("id")).toArray());
      BusinessDataWriter.save(type, rows.toArray());
    }
  }
}
