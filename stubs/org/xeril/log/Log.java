/*
 * Stand-in for the org.xeril logging library, which no registry serves: only what this project
 * calls. Messages go to standard error; debug messages are dropped.
 */
package org.xeril.log;

public class Log {
  private final String name;

  private Log(String name) {
    this.name = name;
  }

  public static Log getLog(String name) {
    return new Log(name);
  }

  public void log(Level level, Object message) {
    log(level, message, null);
  }

  private void log(Level level, Object message, Throwable t) {
    if (level == Level.DEBUG) {
      return;
    }
    System.err.println(level + " " + name + " - " + message);
    if (t != null) {
      t.printStackTrace();
    }
  }

  public void debug(Object message) {
    log(Level.DEBUG, message, null);
  }

  public void info(Object message) {
    log(Level.INFO, message, null);
  }

  public void warn(Object message) {
    log(Level.WARN, message, null);
  }

  public void warn(Object message, Throwable t) {
    log(Level.WARN, message, t);
  }

  public void error(Object message) {
    log(Level.ERROR, message, null);
  }

  public void error(Object message, Throwable t) {
    log(Level.ERROR, message, t);
  }
}
