/*
 * Stand-in for the host's resource systems that localized texts belong to.
 */
package kd.bos.openapi.common.constant;

public enum ResSystemType {
  PUB_FORM_PLUGIN("bos-open-formplugin");

  private final String type;

  ResSystemType(String type) {
    this.type = type;
  }

  public String getType() {
    return type;
  }
}
