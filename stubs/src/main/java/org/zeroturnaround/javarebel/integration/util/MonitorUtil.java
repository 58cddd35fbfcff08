/*
 * Stand-in for the host agent's monitor helper: counts, per thread, how deep the thread is inside
 * the code marked with a key.
 */
package org.zeroturnaround.javarebel.integration.util;

import java.util.HashMap;
import java.util.Map;

public class MonitorUtil {
  private static final ThreadLocal<Map<String, Integer>> DEPTH = new ThreadLocal<Map<String, Integer>>() {
    protected Map<String, Integer> initialValue() {
      return new HashMap<String, Integer>();
    }
  };

  public static void enter(String key) {
    Integer depth = DEPTH.get().get(key);
    DEPTH.get().put(key, depth == null ? 1 : depth + 1);
  }

  public static void exit(String key) {
    Integer depth = DEPTH.get().get(key);
    if (depth == null || depth <= 1) {
      DEPTH.get().remove(key);
    } else {
      DEPTH.get().put(key, depth - 1);
    }
  }

  public static boolean isActive(String key) {
    return DEPTH.get().containsKey(key);
  }
}
