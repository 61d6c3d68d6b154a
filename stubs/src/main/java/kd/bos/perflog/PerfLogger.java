/*
 * Stand-in for the host's performance log, written to the log.
 */
package kd.bos.perflog;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class PerfLogger {
  private static final Log log = LogFactory.getLog(PerfLogger.class);

  public static void logCost(String name, long cost, Map<String, String> tags) {
    log.debug("perf " + name + " " + cost + "ms " + (tags == null ? "" : tags));
  }
}
