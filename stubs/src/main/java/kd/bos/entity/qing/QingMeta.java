/*
 * Stand-in for the host's light-analysis columns of a control.
 */
package kd.bos.entity.qing;

public class QingMeta {
}
