/*
 * Stand-in for the host agent's class reloader. It cannot redefine classes; it reports them. A
 * class is reloadable when its class file lies in a class-path directory (not in a jar), and
 * checkAndReload answers true when that file's modification time changed since the last check.
 */
package org.zeroturnaround.javarebel;

import java.io.File;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

public class ReloaderFactory {
  private static final ReloaderFactory INSTANCE = new ReloaderFactory();
  private final Map<Class<?>, Long> lastModified = new WeakHashMap<Class<?>, Long>();

  public static ReloaderFactory getInstance() {
    return INSTANCE;
  }

  public boolean isReloadableClass(Class<?> klass) {
    File file = classFile(klass);
    if (file == null) {
      return false;
    }
    synchronized (lastModified) {
      if (!lastModified.containsKey(klass)) {
        lastModified.put(klass, file.lastModified());
      }
    }
    return true;
  }

  public boolean checkAndReload(Class<?> klass) {
    File file = classFile(klass);
    if (file == null) {
      return false;
    }
    Long now = file.lastModified();
    Long before;
    synchronized (lastModified) {
      before = lastModified.put(klass, now);
    }
    if (before == null || before.equals(now)) {
      return false;
    }
    LoggerFactory.getLogger("Host").echo("Class file changed: " + klass.getName());
    return true;
  }

  private static File classFile(Class<?> klass) {
    ClassLoader loader = klass.getClassLoader();
    if (loader == null) {
      return null;
    }
    URL url = loader.getResource(klass.getName().replace('.', '/') + ".class");
    if (url == null || !"file".equals(url.getProtocol())) {
      return null;
    }
    try {
      return new File(url.toURI());
    } catch (Exception e) {
      return null;
    }
  }
}
