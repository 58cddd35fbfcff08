/*
 * Stand-in for the host agent's logger factory: hands out one Logger per product name.
 */
package org.zeroturnaround.javarebel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LoggerFactory {
  private static final LoggerFactory INSTANCE = new LoggerFactory();
  private final Map<String, Logger> loggers = new ConcurrentHashMap<String, Logger>();

  public static LoggerFactory getInstance() {
    return INSTANCE;
  }

  public static Logger getLogger(String product) {
    return INSTANCE.productPrefix(product);
  }

  public Logger productPrefix(String product) {
    Logger logger = loggers.get(product);
    if (logger == null) {
      logger = new Logger(product);
      loggers.put(product, logger);
    }
    return logger;
  }
}
