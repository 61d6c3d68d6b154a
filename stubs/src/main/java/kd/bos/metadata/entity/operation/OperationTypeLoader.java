/*
 * Stand-in for the host's loader of the operation-type catalog, read from the data file catalog/operationtypes.json.
 */
package kd.bos.metadata.entity.operation;

import kd.bos.entity.operate.OperationTypes;
import kd.bos.stub.StubData;

public class OperationTypeLoader {
  public static OperationTypes loadAll() {
    return StubData.readJson("catalog/operationtypes.json", OperationTypes.class);
  }
}
