/*
 * Stand-in for the host's runtime configuration of a form, as FormMetadataCache reads it.
 */
package kd.bos.form;

import java.util.List;

import kd.bos.entity.plugin.Plugin;

public class FormConfig {
  private final String formId;
  private final String appId;
  private final String caption;
  private final String modelType;
  private final String entityTypeId;
  private final String version;
  private final boolean lightExt;
  private final List<Plugin> jsPlugins;

  public FormConfig(String formId, String appId, String caption, String modelType, String entityTypeId, String version,
      boolean lightExt, List<Plugin> jsPlugins) {
    this.formId = formId;
    this.appId = appId;
    this.caption = caption;
    this.modelType = modelType;
    this.entityTypeId = entityTypeId;
    this.version = version;
    this.lightExt = lightExt;
    this.jsPlugins = jsPlugins;
  }

  public String getFormId() {
    return formId;
  }

  public String getAppId() {
    return appId;
  }

  public String getCaption() {
    return caption;
  }

  public String getModelType() {
    return modelType;
  }

  public String getEntityTypeId() {
    return entityTypeId;
  }

  public String getVersion() {
    return version;
  }

  public boolean isLightExt() {
    return lightExt;
  }

  public List<Plugin> getJsPlugins() {
    return jsPlugins;
  }

  /** Reads a resource of the form engine (a script) as UTF-8 text. */
  public static String getContent(java.io.InputStream in) throws java.io.IOException {
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    for (int n; in != null && (n = in.read(buf)) > 0;) {
      out.write(buf, 0, n);
    }
    return new String(out.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
  }
}
