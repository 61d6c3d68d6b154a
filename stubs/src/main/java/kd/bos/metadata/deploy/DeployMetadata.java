/*
 * Stand-in for the host's deploy file of a metadata: the designs it carries (form, entity and their
 * locale parts), its id, master id, version, app, business unit and whether it is multilingual.
 */
package kd.bos.metadata.deploy;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.serialization.DcBinder;
import kd.bos.metadata.AbstractDesignMeta;

public class DeployMetadata {
  private static final DcBinder BINDER = new DeployMetadataBinder();
  private String id;
  private String masterId;
  private long version;
  private String bizappId;
  private String bizunitId;
  private boolean multilanguage;
  private final List<AbstractDesignMeta> designMetas = new ArrayList<>();

  public static DcBinder getDCBinder() {
    return BINDER;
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

  public List<AbstractDesignMeta> getDesignMetas() {
    return designMetas;
  }
}
