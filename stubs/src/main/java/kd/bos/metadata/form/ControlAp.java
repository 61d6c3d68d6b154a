/*
 * Stand-in for the host's control of a form layout.
 */
package kd.bos.metadata.form;

import kd.bos.metadata.AbstractElement;

public class ControlAp extends AbstractElement {
}
