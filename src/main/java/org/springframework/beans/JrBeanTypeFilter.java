/*
 * Decides which bean classes are recreated while bean definitions are reloaded: Spring's own
 * infrastructure classes are not.
 */
package org.springframework.beans;

public class JrBeanTypeFilter {

  public static boolean isReloadable(Class beanClass) {
    return !beanClass.getName().startsWith("org.springframework.");
  }
}
