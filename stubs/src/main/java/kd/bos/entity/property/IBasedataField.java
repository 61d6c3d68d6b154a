/*
 * Stand-in for the host's mark of a field that refers to base data.
 */
package kd.bos.entity.property;

public interface IBasedataField {
}
