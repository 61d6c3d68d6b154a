/*
 * Stand-in for the host's catalog of operation types, one map of properties per type.
 */
package kd.bos.entity.operate;

import java.util.ArrayList;
import java.util.Map;

public class OperationTypes extends ArrayList<Map<String, Object>> {
}
