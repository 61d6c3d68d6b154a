/*
 * Stand-in for the host's trace span: no trace is sent anywhere. The span is realtime while the
 * debug log is on; then closing it logs its duration and the tags it was given.
 */
package kd.bos.dataentity.trace;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class EntityTraceSpan implements AutoCloseable {
  private static final Log log = LogFactory.getLog(EntityTraceSpan.class);

  private final String name;
  private final long start = System.currentTimeMillis();
  private final StringBuilder tags = new StringBuilder();

  EntityTraceSpan(String name) {
    this.name = name;
  }

  public boolean isRealtime() {
    return log.isDebugEnabled();
  }

  public void addTag(String key, String value) {
    if (isRealtime()) {
      tags.append(' ').append(key).append('=').append(value);
    }
  }

  public void addLocaleTag(String key, Object value) {
    addTag(key, String.valueOf(value));
  }

  public void throwException(Throwable e) {
    addTag("error", String.valueOf(e));
  }

  @Override
  public void close() {
    log.debug("span " + name + " " + (System.currentTimeMillis() - start) + "ms" + tags);
  }
}
