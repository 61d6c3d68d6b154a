/*
 * Stand-in for the host's data-entity serializer: JSON through SerializationUtils.
 */
package kd.bos.dataentity.serialization;

public class DataEntitySerializer {
  public static String serializerToString(Object value, DataEntitySerializerOption option) {
    return SerializationUtils.toJsonString(value);
  }
}
