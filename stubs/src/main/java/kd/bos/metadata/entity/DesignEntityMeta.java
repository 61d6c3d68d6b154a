/*
 * Stand-in for the host's design metadata of a data entity.
 */
package kd.bos.metadata.entity;

import kd.bos.metadata.DesignMeta;

public class DesignEntityMeta extends DesignMeta {
}
