/*
 * Stand-in for the host agent's start-up: it calls each plug-in's start class, then runs the
 * given main class under a HostClassLoader. Usage: Launcher <main class> [args...]
 */
package org.zeroturnaround.javarebel;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.ServiceLoader;

public class Launcher {
  private static boolean started;

  /** Starts the plug-ins once and returns a new class loader for an application. */
  public static synchronized ClassLoader startHost() {
    if (!started) {
      started = true;
      for (Plugin plugin : ServiceLoader.load(Plugin.class, Launcher.class.getClassLoader())) {
        plugin.preinit();
      }
    }
    return new HostClassLoader(Launcher.class.getClassLoader());
  }

  public static void main(String[] args) throws Throwable {
    ClassLoader loader = startHost();
    Thread.currentThread().setContextClassLoader(loader);
    Method main = loader.loadClass(args[0]).getMethod("main", String[].class);
    try {
      main.invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
    } catch (java.lang.reflect.InvocationTargetException e) {
      throw e.getCause();
    }
  }
}
