/*
 * Stand-in for the host's log, written through java.util.logging.
 */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {
  private final Logger logger;

  Log(String name) {
    this.logger = Logger.getLogger(name);
  }

  public void debug(String msg) {
    logger.fine(msg);
  }

  public void info(String msg) {
    logger.info(msg);
  }

  public void error(String msg, Throwable e) {
    logger.log(Level.SEVERE, msg, e);
  }
}
