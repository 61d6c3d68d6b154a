/*
 * Stand-in for the host's design metadata of a form.
 */
package kd.bos.metadata.form;

import kd.bos.metadata.DesignMeta;

public class DesignFormMeta extends DesignMeta {
}
