/*
 * Stand-in for the host's item of a dropdown field; the project only tests for it by type.
 */
package kd.bos.metadata.entity.commonfield;

public class DropdownItem {
}
