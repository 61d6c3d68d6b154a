/*
 * Stand-in for the host's bill function type: id, name and description.
 */
package kd.bos.entity.function;

import kd.bos.dataentity.entity.LocaleString;

public class FunctionType extends FunctionGroup {
  private LocaleString desc;

  public LocaleString getDesc() {
    return desc;
  }

  public void setDesc(LocaleString desc) {
    this.desc = desc;
  }
}
