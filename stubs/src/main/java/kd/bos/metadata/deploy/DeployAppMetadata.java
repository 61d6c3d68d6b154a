/*
 * Stand-in for the host's deploy file of an app or cloud: its designs, id and master id.
 */
package kd.bos.metadata.deploy;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.AbstractDesignMeta;

public class DeployAppMetadata {
  private String id;
  private String masterId;
  private List<AbstractDesignMeta> designMetas = new ArrayList<>();

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getMasterId() {
    return masterId;
  }

  public void setMasterId(String masterId) {
    this.masterId = masterId;
  }

  public List<AbstractDesignMeta> getDesignMetas() {
    return designMetas;
  }

  public void setDesignMetas(List<AbstractDesignMeta> designMetas) {
    this.designMetas = designMetas;
  }
}
