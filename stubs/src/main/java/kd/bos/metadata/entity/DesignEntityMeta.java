/*
 * Stand-in for the host's design meta of a entity row, stored in t_meta_entitydesign.
 */
package kd.bos.metadata.entity;

import kd.bos.metadata.DesignMeta;
import kd.bos.stub.Table;

@Table("t_meta_entitydesign")
public class DesignEntityMeta extends DesignMeta {
}
