/*
 * Records which Spring versions the bean factories of this JVM come from, and reports each
 * version once.
 */
package org.zeroturnaround.javarebel.integration.spring.beans.stats;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.zeroturnaround.javarebel.LoggerFactory;

public class VersionStats {
  private static final Set<String> versions = new CopyOnWriteArraySet<String>();

  /**
   * Takes the version from the manifest of the jar that holds the nearest Spring class among
   * factoryClass and its superclasses; "unknown" when the jar does not tell it.
   */
  public static void runVersionDetection(Class factoryClass) {
    Class klass = factoryClass;
    while (klass != null && !klass.getName().startsWith("org.springframework.")) {
      klass = klass.getSuperclass();
    }
    Package pkg = klass == null ? null : klass.getPackage();
    String version = pkg != null && pkg.getImplementationVersion() != null ? pkg.getImplementationVersion() : "unknown";
    if (versions.add(version)) {
      LoggerFactory.getLogger("Spring").echo("Spring version " + version + " detected (" + factoryClass.getName() + ")");
    }
  }
}
