/*
 * Stand-in for the host's deploy package of one metadata: its id, master id, version and design
 * rows, written as a deploy file through the XML serializer.
 */
package kd.bos.metadata.deploy;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.serialization.DcBinder;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.entity.DesignEntityMeta;
import kd.bos.metadata.entity.DesignEntityMetaL;
import kd.bos.metadata.form.DesignFormMeta;
import kd.bos.metadata.form.DesignFormMetaL;

/**
 * toDeployFile serializes the whole object through a new binder from getDCBinder, which registers
 * only DeployMetadata and the form and entity design classes with their L classes; bizappId,
 * bizunitId and multilanguage travel with it as plain fields.
 */
public class DeployMetadata {
  private String id;
  private String masterId;
  private long version;
  private String bizappId;
  private String bizunitId;
  private boolean multilanguage;
  private List<AbstractDesignMeta> designMetas = new ArrayList<>();

  public static DcBinder getDCBinder() {
    return new DcBinder(DeployMetadata.class, DesignFormMeta.class, DesignFormMetaL.class, DesignEntityMeta.class, DesignEntityMetaL.class);
  }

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

  public long getVersion() {
    return version;
  }

  public void setVersion(long version) {
    this.version = version;
  }

  public List<AbstractDesignMeta> getDesignMetas() {
    return designMetas;
  }

  public void setDesignMetas(List<AbstractDesignMeta> designMetas) {
    this.designMetas = designMetas;
  }

  public DeployFile toDeployFile(String fileName) {
    return new DeployFile(fileName, new DcxmlSerializer(getDCBinder()).serializeToString(this, null));
  }

  public String getBizappId() {
    return bizappId;
  }

  public void setBizappId(String bizappId) {
    this.bizappId = bizappId;
  }

  public String getBizunitId() {
    return bizunitId;
  }

  public void setBizunitId(String bizunitId) {
    this.bizunitId = bizunitId;
  }

  public boolean isMultilanguage() {
    return multilanguage;
  }

  public void setMultilanguage(boolean multilanguage) {
    this.multilanguage = multilanguage;
  }
}
