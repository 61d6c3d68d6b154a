/*
 * Stand-in for the host's light-analysis data of a control.
 */
package kd.bos.entity.qing;

public class QingData {
}
