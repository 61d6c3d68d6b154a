/*
 * Stand-in for the host's trace span: no trace is sent anywhere, so no span is realtime; closing
 * it logs its duration and the tags it was given.
 */
package kd.bos.dataentity.trace;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class EntityTraceSpan implements AutoCloseable {
  private static final Log log = LogFactory.getLog(EntityTraceSpan.class);

  private final String name;
  private final long start = System.currentTimeMillis();
  private final Map<String, Object> tags = new LinkedHashMap<>();

  EntityTraceSpan(String name) {
    this.name = name;
  }

  public boolean isRealtime() {
    return false;
  }

  public void addLocaleTag(String key, Object value) {
    tags.put(key, value);
  }

  @Override
  public void close() {
    log.debug("span " + name + " " + (System.currentTimeMillis() - start) + "ms " + tags);
  }
}
