/*
 * Stand-in for the host's simple (single column) property, with its privacy type (0: none) and
 * whether it is stored encrypted.
 */
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
  long getPrivacyType();

  boolean isEncrypt();
}
