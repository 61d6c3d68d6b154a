/*
 * Stand-in for the host's audit: the request's audit record names the first service called,
 * and audit(name, args) times one step, written to the log when it closes.
 */
package kd.bos.audit;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class Audit {
  private static final Log log = LogFactory.getLog(Audit.class);

  private String serviceName;

  public static Auditable audit(String name, Object... args) {
    long start = System.currentTimeMillis();
    return () -> log.debug(name + " " + (args.length > 0 ? args[0] : "") + " " + (System.currentTimeMillis() - start) + "ms");
  }

  /** The warning of a request whose steps passed their performance limits; this host sets no limits. */
  public static String getShowMessage() {
    return null;
  }

  public String getServiceName() {
    return serviceName;
  }

  public void setServiceName(String serviceName) {
    this.serviceName = serviceName;
  }
}
