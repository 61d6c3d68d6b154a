/*
 * Stand-in for the host's ORM helpers: the entity type that describes a bean class, one per class;
 * a class annotated with DataEntityTypeAttribute is an entity stored in its table (BeanEntityType).
 */
package kd.bos.dataentity.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityType;
import kd.bos.stub.BeanEntityType;

public class OrmUtils {
  private static final Map<Class<?>, IDataEntityType> TYPES = new ConcurrentHashMap<>();

  public static IDataEntityType getDataEntityType(Class<?> type) {
    return TYPES.computeIfAbsent(type, t -> t.isAnnotationPresent(DataEntityTypeAttribute.class) ? new BeanEntityType(t) : new DataEntityType(t));
  }
}
