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

  public void info(String msg, Object... args) {
    logger.info(String.format(msg.replace("{}", "%s"), args));
  }

  public void warn(String msg) {
    logger.warning(msg);
  }

  public void warn(String msg, Throwable e) {
    logger.log(Level.WARNING, msg, e);
  }

  public void error(String msg) {
    logger.severe(msg);
  }

  public void error(Throwable e) {
    logger.log(Level.SEVERE, e.getMessage(), e);
  }

  public void error(String msg, Throwable e) {
    logger.log(Level.SEVERE, msg, e);
  }
}
