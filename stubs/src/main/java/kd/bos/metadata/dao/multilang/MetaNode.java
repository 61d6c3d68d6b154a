/*
 * Stand-in for the host's root node of a metadata tree read for languages: id, number and the name
 * per language.
 */
package kd.bos.metadata.dao.multilang;

import java.util.Map;

public class MetaNode {
  private String id;
  private String number;
  private Map<String, String> name;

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
}
