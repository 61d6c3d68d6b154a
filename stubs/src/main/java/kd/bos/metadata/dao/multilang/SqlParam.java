/*
 * Stand-in for the host's parameters of the SQL templates that write a language row: those of the
 * delete and those of the insert.
 */
package kd.bos.metadata.dao.multilang;

import java.io.Serializable;
import java.util.Map;

public class SqlParam implements Serializable {
  private static final long serialVersionUID = 1L;

  private Map<String, Object> delParams;
  private Map<String, Object> insParams;

  public Map<String, Object> getDelParams() {
    return delParams;
  }

  public void setDelParams(Map<String, Object> delParams) {
    this.delParams = delParams;
  }

  public Map<String, Object> getInsParams() {
    return insParams;
  }

  public void setInsParams(Map<String, Object> insParams) {
    this.insParams = insParams;
  }
}
