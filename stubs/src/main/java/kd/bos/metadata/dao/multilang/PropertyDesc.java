/*
 * Stand-in for the host's description of a multilingual property found by the difference
 * extraction; the project only hands it on.
 */
package kd.bos.metadata.dao.multilang;

public class PropertyDesc {
}
