/*
 * Stand-in for the host's status item of a bill status field; the project only tests for it by type.
 */
package kd.bos.metadata.entity.businessfield.billstatusfield;

public class StatusItem {
}
