/*
 * Stand-in for the host's locks that are released with their session: nothing in this host takes
 * such a lock, so a session that ends has none to release.
 */
package kd.bos.mutex;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class AutoReleaseLock {
  private static final Log log = LogFactory.getLog(AutoReleaseLock.class);

  public static AutoReleaseLock create() {
    return new AutoReleaseLock();
  }

  public void clearLoseLock(String sessionId) {
    log.info("no locks held by session " + sessionId);
  }
}
