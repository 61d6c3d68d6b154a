/*
 * Stand-in for the host's log, written through java.util.logging; a message may hold "{}" marks
 * that take the arguments in turn, and a last argument that is a Throwable is logged with it.
 */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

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

  public void debug(String format, Object... args) {
    log(Level.FINE, format, args);
  }

  public void info(String msg) {
    logger.info(msg);
  }

  public void info(String msg, Throwable e) {
    logger.log(Level.INFO, msg, e);
  }

  public void warn(String msg, Throwable e) {
    logger.log(Level.WARNING, msg, e);
  }

  public void error(String msg, Throwable e) {
    logger.log(Level.SEVERE, msg, e);
  }

  public void error(Throwable e) {
    logger.log(Level.SEVERE, e.getMessage(), e);
  }

  public void error(String format, Object... args) {
    log(Level.SEVERE, format, args);
  }

  private void log(Level level, String format, Object[] args) {
    if (logger.isLoggable(level)) {
      StringBuilder msg = new StringBuilder();
      int from = 0;
      for (int i = 0, at; i < args.length && (at = format.indexOf("{}", from)) >= 0; i++, from = at + 2) {
        msg.append(format, from, at).append(args[i]);
      }
      Object last = args.length > 0 ? args[args.length - 1] : null;
      logger.log(level, msg.append(format.substring(from)).toString(), last instanceof Throwable ? (Throwable) last : null);
    }
  }
}
