/*
 * Stand-in for the host's locale part of a design metadata: its name in one language.
 */
package kd.bos.metadata;

public class DesignMetaL extends AbstractDesignMeta {
  private String name;
  private String localeId;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getLocaleId() {
    return localeId;
  }

  public void setLocaleId(String localeId) {
    this.localeId = localeId;
  }
}
