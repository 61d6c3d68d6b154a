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

  public long getCost() {
    return System.currentTimeMillis() - start;
  }

  /** Realtime spans would carry their tags to a trace server; there is none. */
  public boolean isRealtime() {
    return false;
  }

  public void addTag(String name, String value) {
    // tags go to no trace server
  }

  public void addLocaleTag(String name, Object value) {
    // tags go to no trace server
  }

  public void fireEvent(String event) {
    // events go to no trace server
  }

  public void error(Throwable e) {
    log.debug("span " + name + " failed: " + e);
  }

  public void throwException(Throwable e) {
    error(e);
  }

  @Override
  public void close() {
    log.debug("span " + name + " " + (System.currentTimeMillis() - start) + "ms");
  }
}
