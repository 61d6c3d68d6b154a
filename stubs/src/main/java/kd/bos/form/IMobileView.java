/*
 * Stand-in for the host's mark of a mobile view.
 */
package kd.bos.form;

public interface IMobileView {
}
