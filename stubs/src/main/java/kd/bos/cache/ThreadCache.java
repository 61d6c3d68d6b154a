/*
 * Stand-in for the host's per-thread cache of values by key.
 */
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Per-thread HashMap; get runs the loader only for an absent key.
 */
public class ThreadCache {
  private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

  public static <T> T get(String key, Supplier<T> loader) {
    @SuppressWarnings("unchecked")
    T value = (T) VALUES.get().computeIfAbsent(key, k -> loader.get());
    return value;
  }

  public static void put(String key, Object value) {
    VALUES.get().put(key, value);
  }

  public static void remove(String key) {
    VALUES.get().remove(key);
  }
}
