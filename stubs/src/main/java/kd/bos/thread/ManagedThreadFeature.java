/*
 * Stand-in for the host's registration of a worker thread; this host needs none.
 */
package kd.bos.thread;

public class ManagedThreadFeature {
  public void start() {
    // nothing to register
  }

  public void end() {
    // nothing to register
  }
}
