/*
 * Stand-in for the host's network-control operation; the project only tests for it by type.
 */
package kd.bos.metadata.entity.operation;

public class NetCtrlOperation {
}
