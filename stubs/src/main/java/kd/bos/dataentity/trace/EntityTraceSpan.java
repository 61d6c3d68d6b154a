/*
 * Stand-in for the host's trace span: no trace is sent anywhere; closing it logs its duration.
 */
package kd.bos.dataentity.trace;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class EntityTraceSpan implements AutoCloseable {
  private static final Log log = LogFactory.getLog(EntityTraceSpan.class);

  private final String name;
  private final long start = System.currentTimeMillis();

  EntityTraceSpan(String name) {
    this.name = name;
  }

  @Override
  public void close() {
    log.debug("span " + name + " " + (System.currentTimeMillis() - start) + "ms");
  }
}
