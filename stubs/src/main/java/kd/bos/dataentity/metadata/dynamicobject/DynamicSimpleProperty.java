/*
 * Stand-in for the host's simple property of a dynamic entity type; the stand-in knows no privacy
 * types or encrypted columns.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.ISimpleProperty;

public class DynamicSimpleProperty extends DynamicProperty implements ISimpleProperty {
  public DynamicSimpleProperty() {
  }

  public DynamicSimpleProperty(String name) {
    super(name);
  }

  @Override
  public long getPrivacyType() {
    return 0L;
  }

  @Override
  public boolean isEncrypt() {
    return false;
  }
}
