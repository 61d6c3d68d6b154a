/*
 * Stand-in for the host's locale part of a form design.
 */
package kd.bos.metadata.form;

import kd.bos.metadata.DesignMetaL;

public class DesignFormMetaL extends DesignMetaL {
}
