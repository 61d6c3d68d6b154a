/*
 * Stand-in for the host's base-data entity type.
 */
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
  public BasedataEntityType() {
  }

  public BasedataEntityType(String name) {
    super(name);
  }
}
