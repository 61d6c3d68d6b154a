/*
 * Stand-in for the host's metadata deployer: a deploy file is read and nothing is stored, so a
 * deploy answers the ids it read.
 */
package kd.bos.metadata.deploy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.metadata.AbstractDesignMeta;

public class MetaDeploy {
  public MetaDeploy(DeployParameter parameter) {
  }

  public String deployMetadata(DeployMetadata metadata) {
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
