/*
 * Stand-in for the host's loader of the operation business-rule catalog, read from the data file catalog/opbizruletypes.json.
 */
package kd.bos.entity.operate.bizrule;

import kd.bos.stub.StubData;

public class OpBizRuleTypeLoader {
  public static OpBizRuleTypes load() {
    return StubData.readJson("catalog/opbizruletypes.json", OpBizRuleTypes.class);
  }
}
