/*
 * Stand-in for the host's field property of flexible dimensions: its value is the object of the
 * dimension values, keyed by the base property.
 */
package kd.bos.entity.property;

public class FlexProp extends BasedataProp {
  private String basePropertyKey;

  public FlexProp(String name) {
    super(name);
  }

  public String getBasePropertyKey() {
    return basePropertyKey;
  }

  public void setBasePropertyKey(String basePropertyKey) {
    this.basePropertyKey = basePropertyKey;
  }
}
