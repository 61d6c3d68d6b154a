/*
 * Stand-in for the host's collector of user-behaviour records: an error record is written to the
 * log.
 */
package kd.bos.form.log;

import kd.bos.logging.LogFactory;

public interface IFormBehaviorReporter {
  void report();

  static IFormBehaviorReporter createErrorReporter(LogObject logObject) {
    return () -> LogFactory.getLog(IFormBehaviorReporter.class).info("form error " + logObject);
  }
}
