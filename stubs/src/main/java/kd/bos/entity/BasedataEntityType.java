/*
 * Stand-in for the host's base-data entity type: a main entity type that also names the class of
 * each controller plug-in configured on it, in order.
 */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

public class BasedataEntityType extends MainEntityType {
  private List<String> basedataControllersProp = new ArrayList<>();

  public BasedataEntityType() {
  }

  public BasedataEntityType(String name) {
    super(name);
  }

  public List<String> getBasedataControllersProp() {
    return basedataControllersProp;
  }

  public void setBasedataControllersProp(List<String> basedataControllersProp) {
    this.basedataControllersProp = basedataControllersProp;
  }
}
