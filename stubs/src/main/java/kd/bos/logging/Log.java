/*
 * Stand-in for the host's log, written through java.util.logging.
 */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

public class Log {
  private final Logger logger;

  Log(String name) {
    this.logger = Logger.getLogger(name);
  }

  public boolean isDebugEnabled() {
    return logger.isLoggable(Level.FINE);
  }

  public void debug(String msg) {
    logger.fine(msg);
  }

  public void debug(String msg, Object... args) {
    log(Level.FINE, msg, args);
  }

  public void info(String msg) {
    logger.info(msg);
  }

  public void info(String msg, Object... args) {
    log(Level.INFO, msg, args);
  }

  public void info(String msg, Throwable e) {
    logger.log(Level.INFO, msg, e);
  }

  public void warn(String msg) {
    logger.warning(msg);
  }

  public void warn(Throwable e) {
    logger.log(Level.WARNING, e.getMessage(), e);
  }

  public void warn(String msg, Object... args) {
    log(Level.WARNING, msg, args);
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

  public void error(String msg, Object... args) {
    log(Level.SEVERE, msg, args);
  }

  /** Fills the {} of the message with the arguments; a last Throwable argument is logged as such. */
  private void log(Level level, String msg, Object[] args) {
    Throwable e = args.length > 0 && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null;
    for (int i = 0; i < args.length - (e == null ? 0 : 1); i++) {
      msg = msg.replaceFirst("\\{\\}", Matcher.quoteReplacement(String.valueOf(args[i])));
    }
    logger.log(level, msg, e);
  }
}
