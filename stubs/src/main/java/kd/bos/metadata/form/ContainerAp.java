/*
 * Stand-in for the host's container control.
 */
package kd.bos.metadata.form;

public class ContainerAp extends ControlAp {
}
