/*
 * Stand-in for the host's runtime metadata of a data entity.
 */
package kd.bos.metadata.entity;

public class EntityMetadata {
}
