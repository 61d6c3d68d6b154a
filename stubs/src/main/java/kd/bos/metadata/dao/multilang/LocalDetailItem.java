/*
 * Stand-in for the host's multilingual text item of a metadata object: its readable id, resource
 * id, the key of the element that owns it, the property name and the text.
 */
package kd.bos.metadata.dao.multilang;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public class LocalDetailItem implements Serializable {
  private static final long serialVersionUID = 1L;

  private String id;
  private String resid;
  private String key;
  private String propname;
  private LocaleString value;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getResid() {
    return resid;
  }

  public void setResid(String resid) {
    this.resid = resid;
  }

  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }

  public String getPropname() {
    return propname;
  }

  public void setPropname(String propname) {
    this.propname = propname;
  }

  public LocaleString getValue() {
    return value;
  }

  public void setValue(LocaleString value) {
    this.value = value;
  }
}
