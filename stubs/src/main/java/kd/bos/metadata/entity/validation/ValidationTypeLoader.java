/*
 * Stand-in for the host's loader of the validation-type catalog, read from the data file catalog/validationtypes.json.
 */
package kd.bos.metadata.entity.validation;

import kd.bos.stub.StubData;

public class ValidationTypeLoader {
  public static ValidationTypes load() {
    return StubData.readJson("catalog/validationtypes.json", ValidationTypes.class);
  }
}
