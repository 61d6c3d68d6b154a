/*
 * Stand-in for the host's field property of a text, with its maximum length.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class TextProp extends DynamicSimpleProperty implements IFieldHandle {
  private int maxLenth;

  public TextProp(String name) {
    super(name);
  }

  public int getMaxLenth() {
    return maxLenth;
  }

  public void setMaxLenth(int maxLenth) {
    this.maxLenth = maxLenth;
  }
}
