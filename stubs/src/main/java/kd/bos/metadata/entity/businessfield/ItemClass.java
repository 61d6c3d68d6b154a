/*
 * Stand-in for the host's item class of a business field; the project only tests for it by type.
 */
package kd.bos.metadata.entity.businessfield;

public class ItemClass {
}
