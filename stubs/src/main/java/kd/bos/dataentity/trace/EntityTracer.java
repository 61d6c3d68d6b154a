/*
 * Stand-in for the host's tracer: opens a span named by type and method.
 */
package kd.bos.dataentity.trace;

public class EntityTracer {
  public static EntityTraceSpan create(String type, String method) {
    return new EntityTraceSpan(type + "." + method);
  }

  public static void addLocaleTag(String name, String value) {
    // tags go to no trace server
  }

  public static void error(Throwable e) {
    // errors go to no trace server
  }
}
