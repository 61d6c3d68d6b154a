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

  public void error(String msg) {
    logger.severe(msg);
  }

  public void error(Throwable e) {
    logger.log(Level.SEVERE, e.getMessage(), e);
  }

  public void error(String msg, Throwable e) {
    logger.log(Level.SEVERE, msg, e);
  }

  /** Each "{}" of the pattern takes the next argument; a Throwable as last argument is the cause. */
  public void error(String pattern, Object... args) {
    String msg = pattern;
    for (Object arg : args) {
      msg = msg.contains("{}") ? msg.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg))) : msg;
    }
    Object last = args.length == 0 ? null : args[args.length - 1];
    logger.log(Level.SEVERE, msg, last instanceof Throwable ? (Throwable) last : null);
  }
}
