/*
 * Stand-in for the host's language design meta: the row of one language (locale id) of a form or
 * entity, with its own key (pkid), the name and the XML of that language's texts, and the row of
 * its JSON terms that it refers to (refJsonRes), if any.
 */
package kd.bos.metadata;

public abstract class DesignMetaL extends AbstractDesignMeta {
  private String pkId;
  private String localeId;
  private String name;
  private DesignMetaL refJsonRes;

  public String getPkId() {
    return pkId;
  }

  public void setPkId(String pkId) {
    this.pkId = pkId;
  }

  public String getLocaleId() {
    return localeId;
  }

  public void setLocaleId(String localeId) {
    this.localeId = localeId;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public DesignMetaL getRefJsonRes() {
    return refJsonRes;
  }

  public void setRefJsonRes(DesignMetaL refJsonRes) {
    this.refJsonRes = refJsonRes;
  }
}
