/*
 * What a reloader remembers about one bean factory: the definitions it last reloaded from, whether
 * one was registered since, and the types of new or changed beans.
 */
package org.springframework.beans;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class JrBeanFactoryData {
  private volatile Map<Object, Object> knownDefinitions;
  private volatile boolean definitionsChanged;
  private final Set<Class> dirtyTypes = Collections.synchronizedSet(new HashSet<Class>());

  /** Takes the current definitions as the ones the factory's beans were made from. */
  public void rememberDefinitions(Map definitions) {
    knownDefinitions = new HashMap<Object, Object>(definitions);
    definitionsChanged = false;
  }

  /** Remembers the definitions unless some are remembered already; true if it did. */
  public boolean rememberFirstDefinitions(Map definitions) {
    if (knownDefinitions != null) {
      return false;
    }
    rememberDefinitions(definitions);
    return true;
  }

  /** Whether this very definition was registered under this name when last remembered. */
  public boolean isKnownDefinition(String beanName, Object definition) {
    Map<Object, Object> known = knownDefinitions;
    return known != null && definition != null && known.get(beanName) == definition;
  }

  /** Whether a definition was registered, or one removed, since the last remembering. */
  public boolean haveDefinitionsChanged(Map definitions) {
    Map<Object, Object> known = knownDefinitions;
    return definitionsChanged || (known != null && known.size() != definitions.size());
  }

  public void markDefinitionsChanged() {
    definitionsChanged = true;
  }

  public Set<Class> getDirtyTypes() {
    return dirtyTypes;
  }
}
