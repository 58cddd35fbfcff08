/*
 * Stand-in for the host agent's integration registry: plug-ins register a bytecode processor for
 * a class name, and the host's class loader applies it when it defines that class.
 */
package org.zeroturnaround.javarebel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class IntegrationFactory {
  private static final IntegrationFactory INSTANCE = new IntegrationFactory();
  private final Map<String, JavassistClassBytecodeProcessor> processors =
      new ConcurrentHashMap<String, JavassistClassBytecodeProcessor>();

  public static IntegrationFactory getInstance() {
    return INSTANCE;
  }

  public void addIntegrationProcessor(String className, JavassistClassBytecodeProcessor processor) {
    processors.put(className, processor);
  }

  public JavassistClassBytecodeProcessor getProcessor(String className) {
    return processors.get(className);
  }
}
