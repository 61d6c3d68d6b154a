/*
 * Stand-in for the host's binder of serialized entities: which class an XML element name stands
 * for.
 */
package kd.bos.dataentity.serialization;

import java.util.HashMap;
import java.util.Map;

public class DcBinder {
  private final Map<String, Class<?>> types = new HashMap<>();

  protected void bind(Class<?>... classes) {
    for (Class<?> c : classes) {
      types.put(c.getSimpleName(), c);
    }
  }

  public Class<?> getType(String elementName) {
    return types.get(elementName);
  }
}
