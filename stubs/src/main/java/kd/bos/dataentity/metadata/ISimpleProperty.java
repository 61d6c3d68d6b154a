/*
 * Stand-in for the host's simple (single column) property.
 */
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
}
