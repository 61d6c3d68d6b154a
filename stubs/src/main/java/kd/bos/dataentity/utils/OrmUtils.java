/*
 * Stand-in for the host's ORM helpers: the entity type that describes a bean class, one per class.
 */
package kd.bos.dataentity.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityType;

public class OrmUtils {
  private static final Map<Class<?>, DataEntityType> TYPES = new ConcurrentHashMap<>();

  public static IDataEntityType getDataEntityType(Class<?> type) {
    return TYPES.computeIfAbsent(type, DataEntityType::new);
  }
}
