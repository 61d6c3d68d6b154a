/*
 * Stand-in for the host's locale part of a data entity design.
 */
package kd.bos.metadata.entity;

import kd.bos.metadata.DesignMetaL;

public class DesignEntityMetaL extends DesignMetaL {
}
