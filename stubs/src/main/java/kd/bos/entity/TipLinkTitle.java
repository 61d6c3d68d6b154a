/*
 * Stand-in for the host's title of a tip link; the project only tests for it by type.
 */
package kd.bos.entity;

public class TipLinkTitle {
}
