/*
 * Stand-in for the host's environment context: values by key for the current thread.
 */
package kd.bos.env;

import java.util.HashMap;
import java.util.Map;

public class EnvContext {
  private static final ThreadLocal<EnvContext> THREAD = ThreadLocal.withInitial(EnvContext::new);
  private final Map<String, Object> values = new HashMap<>();

  public static EnvContext thread() {
    return THREAD.get();
  }

  public void set(String key, Object value) {
    values.put(key, value);
  }

  public Object get(String key) {
    return values.get(key);
  }
}
