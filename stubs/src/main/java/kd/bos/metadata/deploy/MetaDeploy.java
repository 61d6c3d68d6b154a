/*
 * Stand-in for the host's metadata deployer. deployMetadata replaces the design rows of a
 * metadata; in a gray deploy (an app group is set) its form rows go to the group's gray table
 * instead (GrayDeployMetadataWriter). The other deploy files are read and nothing is stored, so a
 * deploy answers the ids it read.
 */
package kd.bos.metadata.deploy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.dao.MetadataWriter;
import kd.bos.metadata.deploy.gray.GrayDeployMetadataWriter;
import kd.bos.metadata.form.DesignFormMeta;

public class MetaDeploy {
  private final GrayDeployMetadataWriter gray;

  public MetaDeploy(DeployParameter parameter) {
    gray = StringUtils.isBlank(parameter.getAppGroup()) ? null : new GrayDeployMetadataWriter(parameter.getAppGroup());
  }

  public String deployMetadata(DeployMetadata metadata) {
    MetadataWriter writer = new MetadataWriter();
    for (AbstractDesignMeta meta : metadata.getDesignMetas()) {
      if (gray != null && meta instanceof DesignFormMeta) {
        gray.saveGrayMeta((DesignFormMeta) meta);
      } else {
        writer.deleteDesignMeta(meta);
        writer.saveDesignMeta(meta);
      }
    }
    return metadata.getId();
  }

  public Collection<String> deployAppMetadata(String content) {
    DeployAppMetadata app = (DeployAppMetadata) new DcxmlSerializer(DeployMetadata.getDCBinder()).deserializeFromString(content, null);
    List<String> ids = new ArrayList<>();
    for (AbstractDesignMeta meta : app.getDesignMetas()) {
      ids.add(meta.getId());
    }
    return ids;
  }

  public void deployCloud(String content) {
  }

  public void deployScript(String content) {
  }

  public void deployCard(String content) {
  }

  public void deploySchema(String content) {
  }

  public void deployDynPlugin(String fileName, String content) {
  }

  public void deploySuperMetas(String tableName, Object[] ids) {
  }
}
