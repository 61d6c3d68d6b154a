/*
 * Stand-in for the host's base-data entity type, with the property that holds its number.
 */
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
  private String numberProperty;

  public BasedataEntityType() {
  }

  public BasedataEntityType(String name) {
    super(name);
  }

  public String getNumberProperty() {
    return numberProperty;
  }

  public void setNumberProperty(String numberProperty) {
    this.numberProperty = numberProperty;
  }
}
