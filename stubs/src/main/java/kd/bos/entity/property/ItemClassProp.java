/*
 * Stand-in for the host's field property of a reference whose base-data type is held by another
 * property of the same object (the type property).
 */
package kd.bos.entity.property;

public class ItemClassProp extends BasedataProp {
  private String typePropName;

  public ItemClassProp(String name) {
    super(name);
  }

  public String getTypePropName() {
    return typePropName;
  }

  public void setTypePropName(String typePropName) {
    this.typePropName = typePropName;
  }
}
