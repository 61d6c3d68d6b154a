/*
 * Stand-in for the host's serializer options; the JSON stand-in always writes complex properties.
 */
package kd.bos.dataentity.serialization;

public class DataEntitySerializerOption {
  public void setIncludeComplexProperty(boolean includeComplexProperty) {
    // complex properties are always written
  }
}
