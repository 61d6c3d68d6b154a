/*
 * Stand-in for the host's provider of extension-point implementations: the first implementation
 * that the class path registers for the interface (java.util.ServiceLoader), or null.
 */
package kd.bos.product;

import java.util.Iterator;
import java.util.ServiceLoader;

public class GalaxyExtPointProvider {
  public static GalaxyExtPointProvider create() {
    return new GalaxyExtPointProvider();
  }

  public <T> T getExtPointImpl(Class<T> type) {
    Iterator<T> impls = ServiceLoader.load(type).iterator();
    return impls.hasNext() ? impls.next() : null;
  }
}
