/*
 * Stand-in for the host's catalog of bill function types, one map of properties per type, read from the data file catalog/functiontypes.json.
 */
package kd.bos.entity.function;

import java.util.ArrayList;
import java.util.Map;

import kd.bos.stub.StubData;

public class FunctionTypes extends ArrayList<Map<String, Object>> {
  public static FunctionTypes get() {
    return StubData.readJson("catalog/functiontypes.json", FunctionTypes.class);
  }
}
