/*
 * A handler of an audit-log event: a performance audit whose limit was exceeded becomes a bug
 * ticket in an outside system.
 */
package kd.bos.mservice.form.auditlog;

public interface IAuditLogHandler {
    CreateBugResult createBugs(String appid, String formid, String formName, String formMethod, String msg);
}
