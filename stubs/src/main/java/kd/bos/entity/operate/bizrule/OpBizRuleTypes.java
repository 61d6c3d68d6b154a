/*
 * Stand-in for the host's catalog of operation business-rule types, one map of properties per type.
 */
package kd.bos.entity.operate.bizrule;

import java.util.ArrayList;
import java.util.Map;

public class OpBizRuleTypes extends ArrayList<Map<String, Object>> {
}
