/*
 * Stand-in for the host's catalog of validation types, one map of properties per type.
 */
package kd.bos.metadata.entity.validation;

import java.util.ArrayList;
import java.util.Map;

public class ValidationTypes extends ArrayList<Map<String, Object>> {
}
