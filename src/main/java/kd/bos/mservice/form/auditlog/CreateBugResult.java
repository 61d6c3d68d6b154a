/*
 * The result of filing a bug: success (true until a step fails), a message and the bug's number.
 */
package kd.bos.mservice.form.auditlog;

public class CreateBugResult {
    private boolean success = true;
    private String message;
    private String bugCode;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getBugCode() {
        return bugCode;
    }

    public void setBugCode(String bugCode) {
        this.bugCode = bugCode;
    }
}
