/*
 * Stand-in for the host agent's configuration: settings are read from system properties, so
 * -Drebel.spring_reload_autowire=true turns that setting on.
 */
package org.zeroturnaround.javarebel;

public class ConfigurationFactory {
  private static final ConfigurationFactory INSTANCE = new ConfigurationFactory();

  public static ConfigurationFactory getInstance() {
    return INSTANCE;
  }

  public boolean getBoolean(String name) {
    return Boolean.getBoolean(name);
  }
}
