/*
 * Stand-in for the host's cluster broadcast: calls a static method by class and method name on
 * every node. The stand-in host is the one node, so the call runs here, on the caller's thread.
 */
package kd.bos.mq.broadcast;

import java.lang.reflect.Method;

public class BroadcastService {
  public static void broadcastMessage(String className, String methodName, Object[] args) {
    try {
      for (Method m : Class.forName(className).getDeclaredMethods()) {
        if (m.getName().equals(methodName) && m.getParameterCount() == args.length) {
          m.setAccessible(true);
          m.invoke(null, args);
          return;
        }
      }
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("broadcast " + className + "." + methodName + " failed", e);
    }
  }
}
