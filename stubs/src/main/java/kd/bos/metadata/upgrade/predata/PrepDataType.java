/*
 * Stand-in for the host's kinds of data a pre-upgrade keeps; stored as a one-character code.
 */
package kd.bos.metadata.upgrade.predata;

public enum PrepDataType {
  METADATA("1"), CACHE("2"), LANG_RESOURCE_CACHE("3");

  private final String value;

  PrepDataType(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }

  public static PrepDataType of(String value) {
    for (PrepDataType t : values()) {
      if (t.value.equals(value)) {
        return t;
      }
    }
    return null;
  }
}
