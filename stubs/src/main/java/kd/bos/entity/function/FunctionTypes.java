/*
 * Stand-in for the host's catalog of bill function types, one map of properties per group of
 * types, read from the data file catalog/functiontypes.json.
 */
package kd.bos.entity.function;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.stub.StubData;

public class FunctionTypes extends ArrayList<Map<String, Object>> {
  public static FunctionTypes get() {
    return StubData.readJson("catalog/functiontypes.json", FunctionTypes.class);
  }

  public List<FunctionGroup> getFunctionGroups() {
    List<FunctionGroup> groups = new ArrayList<>();
    for (Map<String, Object> group : this) {
      groups.add(SerializationUtils.fromJsonString(SerializationUtils.toJsonString(group), FunctionGroup.class));
    }
    return groups;
  }

  public List<FunctionType> getFunctionTypes() {
    List<FunctionType> types = new ArrayList<>();
    for (Map<String, Object> group : this) {
      for (Object type : (List<?>) group.get("functions")) {
        types.add(SerializationUtils.fromJsonString(SerializationUtils.toJsonString(type), FunctionType.class));
      }
    }
    return types;
  }
}
