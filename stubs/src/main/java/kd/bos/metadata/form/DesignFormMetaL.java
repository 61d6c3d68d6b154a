/*
 * Stand-in for the host's design meta of a language row of a form, stored in t_meta_formdesign_l.
 */
package kd.bos.metadata.form;

import kd.bos.metadata.DesignMetaL;
import kd.bos.stub.Table;

@Table("t_meta_formdesign_l")
public class DesignFormMetaL extends DesignMetaL {
  private long version;

  public long getVersion() {
    return version;
  }

  public void setVersion(long version) {
    this.version = version;
  }
}
