/*
 * Stand-in for the host's record of a form whose language resources a pre-upgrade changed: the
 * form, its app number and the language.
 */
package kd.bos.metadata.upgrade.cache;

public class LangResourceCache {
  private String formId;
  private String appId;
  private String lang;

  public LangResourceCache() {
  }

  public LangResourceCache(String formId, String appId, String lang) {
    this.formId = formId;
    this.appId = appId;
    this.lang = lang;
  }

  public String getFormId() {
    return formId;
  }

  public void setFormId(String formId) {
    this.formId = formId;
  }

  public String getAppId() {
    return appId;
  }

  public void setAppId(String appId) {
    this.appId = appId;
  }

  public String getLang() {
    return lang;
  }

  public void setLang(String lang) {
    this.lang = lang;
  }
}
