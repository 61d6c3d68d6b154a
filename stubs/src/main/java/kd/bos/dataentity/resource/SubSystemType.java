/*
 * Stand-in for the host's subsystem of a resource text.
 */
package kd.bos.dataentity.resource;

public enum SubSystemType {
  BOS
}
