/*
 * Stand-in for the host's type registry: loads a class by name once and keeps it.
 */
package kd.bos.dataentity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class TypesContainer {
  private static final Map<String, Class<?>> TYPES = new ConcurrentHashMap<>();

  public static Class<?> getOrRegister(String className) {
    return TYPES.computeIfAbsent(className, name -> {
      try {
        return Class.forName(name);
      } catch (ClassNotFoundException e) {
        throw new KDException(e, new ErrorCode("ClassNotFound", "Class %s was not found."), name);
      }
    });
  }
}
