/*
 * Stand-in for the host agent's logger (the agent is not served by any registry). Messages meant
 * for the user (echo, infoEcho) go to stdout, the rest to stderr; trace output only appears when
 * the system property rebel.log.trace is true.
 */
package org.zeroturnaround.javarebel;

public class Logger {
  private final String prefix;

  Logger(String product) {
    this.prefix = "[host] " + product + ": ";
  }

  public boolean isTraceEnabled() {
    return Boolean.getBoolean("rebel.log.trace");
  }

  public void trace(String msg) {
    if (isTraceEnabled()) {
      System.err.println(prefix + "TRACE " + msg);
    }
  }

  public void log(String msg) {
    System.err.println(prefix + msg);
  }

  public void info(String msg) {
    System.err.println(prefix + "INFO " + msg);
  }

  public void warn(String msg) {
    System.err.println(prefix + "WARN " + msg);
  }

  public void warn(String msg, Throwable t) {
    warn(msg);
    t.printStackTrace();
  }

  public void error(String msg, Throwable t) {
    System.err.println(prefix + "ERROR " + msg);
    t.printStackTrace();
  }

  public void echo(String msg) {
    System.out.println(prefix + msg);
  }

  public void infoEcho(String msg) {
    info(msg);
    echo(msg);
  }
}
