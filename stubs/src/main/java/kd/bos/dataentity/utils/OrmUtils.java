/*
 * Stand-in for the host's ORM helper: the entity type of an annotated Java class.
 */
package kd.bos.dataentity.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.stub.BeanEntityType;

public class OrmUtils {
  private static final Map<Class<?>, IDataEntityType> TYPES = new ConcurrentHashMap<>();

  public static IDataEntityType getDataEntityType(Class<?> type) {
    return TYPES.computeIfAbsent(type, BeanEntityType::new);
  }
}
