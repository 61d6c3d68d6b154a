/*
 * Stand-in for the host's base-data entity type: a main entity type that also names the class of
 * each controller plug-in configured on it, in order, and the property that holds its number.
 */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

public class BasedataEntityType extends MainEntityType {
  private List<String> basedataControllersProp = new ArrayList<>();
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

  public List<String> getBasedataControllersProp() {
    return basedataControllersProp;
  }

  public void setBasedataControllersProp(List<String> basedataControllersProp) {
    this.basedataControllersProp = basedataControllersProp;
  }
}
