/*
 * Stand-in for the host's root node of a metadata tree read for languages: id, number, the name
 * per language, the metadata read and the layer it inherits from (its parent, if any).
 */
package kd.bos.metadata.dao.multilang;

import java.util.Map;

import kd.bos.metadata.AbstractMetadata;

public class MetaNode {
  private String id;
  private String number;
  private Map<String, String> name;
  private AbstractMetadata metadata;
  private AbstractMetadata base;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getNumber() {
    return number;
  }

  public void setNumber(String number) {
    this.number = number;
  }

  public Map<String, String> getName() {
    return name;
  }

  public void setName(Map<String, String> name) {
    this.name = name;
  }

  public AbstractMetadata getMetadata() {
    return metadata;
  }

  public void setMetadata(AbstractMetadata metadata) {
    this.metadata = metadata;
  }

  public AbstractMetadata getBase() {
    return base;
  }

  public void setBase(AbstractMetadata base) {
    this.base = base;
  }
}
