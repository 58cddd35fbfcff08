/*
 * Stand-in for the host agent's plug-in contract: the host finds each plug-in's start class
 * through META-INF/services/org.zeroturnaround.javarebel.Plugin and calls preinit before it
 * loads any application class.
 */
package org.zeroturnaround.javarebel;

public interface Plugin {
  void preinit();
}
