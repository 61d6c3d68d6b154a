/*
 * Stand-in for the host's item of a combo field; the project only tests for it by type.
 */
package kd.bos.metadata.entity.commonfield;

public class ComboItem {
}
