/*
 * Stand-in for the host's design meta of a language row of an entity, stored in t_meta_entitydesign_l.
 */
package kd.bos.metadata.entity;

import kd.bos.metadata.DesignMetaL;
import kd.bos.stub.Table;

@Table("t_meta_entitydesign_l")
public class DesignEntityMetaL extends DesignMetaL {
}
