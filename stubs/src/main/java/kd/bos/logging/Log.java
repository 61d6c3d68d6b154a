/*
 * Stand-in for the host's log, written through java.util.logging. Messages with arguments fill
 * each {} with the next argument; a Throwable left over at the end is logged with its trace.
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

  public void info(String msg) {
    logger.info(msg);
  }

  public void info(String msg, Throwable e) {
    logger.log(Level.INFO, msg, e);
  }

  public void error(String msg, Throwable e) {
    logger.log(Level.SEVERE, msg, e);
  }

  public void error(String msg, Object... args) {
    StringBuilder text = new StringBuilder();
    int next = 0;
    int from = 0;
    for (int at; msg != null && (at = msg.indexOf("{}", from)) >= 0 && next < args.length; from = at + 2) {
      text.append(msg, from, at).append(args[next++]);
    }
    text.append(msg == null ? "null" : msg.substring(from));
    Throwable e = next < args.length && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null;
    logger.log(Level.SEVERE, text.toString(), e);
  }
}
