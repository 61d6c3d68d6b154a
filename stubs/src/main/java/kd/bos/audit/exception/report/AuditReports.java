/*
 * Stand-in for the host's exception reports: a report is written to the log.
 */
package kd.bos.audit.exception.report;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logging.logback.report.ReportObject;

public class AuditReports {
  private static final Log log = LogFactory.getLog(AuditReports.class);

  public static void report(boolean async, ReportObject report) {
    log.info("exception report " + report);
  }
}
