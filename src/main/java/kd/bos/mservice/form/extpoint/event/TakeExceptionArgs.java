/*
 * Mutable holder that passes the caught exception to takeException handlers; the setter lets a
 * handler replace it.
 */
package kd.bos.mservice.form.extpoint.event;

public class TakeExceptionArgs {
    private Exception exp;

    public TakeExceptionArgs(Exception exp) {
        this.exp = exp;
    }

    public Exception getExp() {
        return exp;
    }

    public void setExp(Exception exp) {
        this.exp = exp;
    }
}
