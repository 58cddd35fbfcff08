/*
 * Reloads the bean definitions of one bean factory while the application runs. The code that the
 * processors splice into Spring's factories calls it: after preInstantiateSingletons, each lookup
 * checks whether a definition was added, replaced or removed, or whether the host reports a
 * changed bean class. If so, the factory creates the new non-lazy singletons, and the existing
 * singletons, and the beans it configured, are autowired again so that they see the new or
 * changed beans. Child factories registered with this one are reloaded after it.
 */
package org.springframework.beans;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.AbstractBeanFactory;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.util.ClassUtils;
import org.springframework.util.ObjectUtils;
import org.springframework.util.ReflectionUtils;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;

public class JrBeanReloader {

  /** While set on a thread, merged bean definitions are not cached. */
  public static final ThreadLocal disableMetadataCaching = new ThreadLocal();

  /** What a lookup of a scoped bean yields when the bean cannot be created during a reload. */
  public static final Object SCOPED_BEAN_CREATION_FAILURE = new Object();

  private static final ThreadLocal<int[]> scopedBeanAware = new Counter();
  private static final ThreadLocal<int[]> reloading = new Counter();
  private static final ThreadLocal<int[]> reloadingDisabled = new Counter();
  private static final List<JrBeanReloader> reloaders = new CopyOnWriteArrayList<JrBeanReloader>();
  private static final Logger log = LoggerFactory.getLogger("Spring");

  private final ConfigurableListableBeanFactory factory;
  private final ExpressionDependencyRegistry expressionDependencyRegistry = new ExpressionDependencyRegistry();
  private final List<JrBeanReloader> children = new CopyOnWriteArrayList<JrBeanReloader>();
  private final List<Object[]> configuredBeans = new CopyOnWriteArrayList<Object[]>();
  /** The dirty types that the current reload autowired the existing beans for. */
  private final List<Class> reloadedTypes = new ArrayList<Class>();
  private final Map<Object, Object> createdBeans = Collections.synchronizedMap(new IdentityHashMap<Object, Object>());
  private volatile JrBeanReloader parent;
  private volatile boolean destroyed;

  public JrBeanReloader(ConfigurableListableBeanFactory factory) {
    this.factory = factory;
    factory.addBeanPostProcessor(new ConfiguredBeanTracker());
    reloaders.add(this);
  }

  public ExpressionDependencyRegistry getExpressionDependencyRegistry() {
    return expressionDependencyRegistry;
  }

  /** Stops reloading this factory, and reloading it along with its parent. */
  public void destroy() {
    destroyed = true;
    reloaders.remove(this);
    if (parent != null) {
      parent.children.remove(this);
    }
    children.clear();
    configuredBeans.clear();
    log.info("Bean factory reloader destroyed: " + ObjectUtils.identityToString(factory));
  }

  /** Makes the reloader of the parent bean factory, if it has one, reload this factory after it. */
  public void registerWithParent() {
    BeanFactory parentFactory = factory.getParentBeanFactory();
    JrBeanReloader newParent = parentFactory instanceof JrDefaultListableBeanFactory
        ? ((JrDefaultListableBeanFactory) parentFactory).getReloader() : null;
    if (parent != null) {
      parent.children.remove(this);
    }
    parent = newParent;
    if (newParent != null) {
      newParent.children.add(this);
    }
  }

  public void onBeanCreation(Object bean) {
    if (bean != null) {
      createdBeans.put(bean, bean);
    }
  }

  // ---------------------------------------------- thread state

  public static boolean isScopedBeanAware() {
    return scopedBeanAware.get()[0] > 0;
  }

  public static void enterScopedBeanAware() {
    scopedBeanAware.get()[0]++;
  }

  public static void exitScopedBeanAware() {
    scopedBeanAware.get()[0]--;
  }

  public static boolean isReloadingBeanDefinitions() {
    return reloading.get()[0] > 0;
  }

  public static void disableReloadingBeanDefinitions() {
    reloadingDisabled.get()[0]++;
  }

  public static void enableReloadingBeanDefinitions() {
    if (reloadingDisabled.get()[0] > 0) {
      reloadingDisabled.get()[0]--;
    }
  }

  // ---------------------------------------------- reload checks

  /** Checks every bean factory that has a reloader. */
  public static void checkAndReloadBeanDefinitions() {
    for (JrBeanReloader reloader : reloaders) {
      reloader.checkAndReload();
    }
  }

  public static void checkAndReloadBeanDefinitions(ConfigurableListableBeanFactory factory) {
    JrBeanReloader reloader = jr(factory).getReloader();
    if (reloader != null) {
      reloader.checkAndReload();
    }
  }

  private void checkAndReload() {
    if (destroyed || isReloadingBeanDefinitions() || reloadingDisabled.get()[0] > 0
        || !jr(factory).isPreInstantiateSingletonsCalled()) {
      return;
    }
    JrBeanFactoryData data = jr(factory).getBeanFactoryData();
    Map definitions = jr(factory).jrGetBeanDefinitionMap();
    boolean first = data.rememberFirstDefinitions(definitions);
    List<Class> changedClasses = new ArrayList<Class>();
    for (Object klass : jr(factory).getReloadableClasses()) {
      if (ReloaderFactory.getInstance().checkAndReload((Class) klass)) {
        changedClasses.add((Class) klass);
      }
    }
    if (!changedClasses.isEmpty() || (!first && data.haveDefinitionsChanged(definitions))) {
      reload(changedClasses);
    }
  }

  /**
   * Creates the new singletons. If any bean type is new or changed (changedTypes, or the types of
   * the new definitions), the existing beans are autowired again. Then reloads the child
   * factories with the same types.
   */
  private synchronized void reload(Collection<Class> changedTypes) {
    JrDefaultListableBeanFactory jrFactory = jr(factory);
    jrFactory.getBeanFactoryData().getDirtyTypes().addAll(changedTypes);
    reloadedTypes.clear();
    reloading.get()[0]++;
    disableMetadataCaching.set(Boolean.TRUE);
    createdBeans.clear();
    try {
      log.echo("Reloading bean definitions of " + ObjectUtils.identityToString(factory));
      clearInjectionMetadata();
      // Marks the types of new definitions dirty and, if there are new ones, autowires the existing
      // beans; the second call only finds dirty types left when no definition was new.
      jrFactory.jrReInstantiateSingletons();
      autowireExistingBeans(Collections.emptyList());
    } finally {
      reloading.get()[0]--;
      disableMetadataCaching.remove();
      createdBeans.clear();
    }
    jrFactory.getBeanFactoryData().rememberDefinitions(jrFactory.jrGetBeanDefinitionMap());
    for (JrBeanReloader child : children) {
      child.reload(new ArrayList<Class>(reloadedTypes));
    }
  }

  // ---------------------------------------------- called from DefaultListableBeanFactory

  /**
   * Called before registerBeanDefinition; true drops the registration. While definitions are
   * reloaded, a definition equal to the one registered under the name is dropped, so that its
   * singleton is kept. After pre-instantiation, any other registration is noticed by the next
   * lookup.
   */
  public static boolean beforeRegisterBeanDefinition(ConfigurableListableBeanFactory factory, String beanName, BeanDefinition bd) {
    JrDefaultListableBeanFactory jrFactory = jr(factory);
    if (!jrFactory.isPreInstantiateSingletonsCalled()) {
      return false;
    }
    Map definitions = jrFactory.jrGetBeanDefinitionMap();
    if (isReloadingBeanDefinitions() && bd.equals(definitions.get(beanName))) {
      log.trace("Keeping unchanged bean definition: " + beanName);
      return true;
    }
    JrBeanFactoryData data = jrFactory.getBeanFactoryData();
    data.rememberFirstDefinitions(definitions);
    data.markDefinitionsChanged();
    return false;
  }

  /**
   * True for a definition that a reload leaves alone: it was already registered at the last
   * reload, and its bean is not a non-lazy singleton that is missing. Skipped names are appended
   * to skipped, when given.
   */
  public static boolean checkSkipBeanDefinition(ConfigurableListableBeanFactory factory, String beanName, BeanDefinition bd, StringBuffer skipped) {
    JrDefaultListableBeanFactory jrFactory = jr(factory);
    boolean known = jrFactory.getBeanFactoryData().isKnownDefinition(beanName, jrFactory.jrGetBeanDefinitionMap().get(beanName));
    boolean skip = known && (bd.isAbstract() || !bd.isSingleton() || bd.isLazyInit() || factory.containsSingleton(beanName));
    if (skip && skipped != null) {
      skipped.append(beanName).append(' ');
    }
    return skip;
  }

  /** Records the class and interfaces of a new or changed bean as types whose injections are stale. */
  public static void markInterfacesDirty(ConfigurableListableBeanFactory factory, String beanName, BeanDefinition bd) {
    String className = bd.getBeanClassName();
    if (className == null) {
      return;
    }
    try {
      Class beanClass = ClassUtils.forName(className, factory.getBeanClassLoader());
      Set<Class> dirty = jr(factory).getBeanFactoryData().getDirtyTypes();
      dirty.add(beanClass);
      dirty.addAll(ClassUtils.getAllInterfacesForClassAsSet(beanClass));
    } catch (ClassNotFoundException e) {
      log.trace("Bean class of " + beanName + " not found: " + className);
    } catch (LinkageError e) {
      log.trace("Bean class of " + beanName + " cannot be loaded: " + e);
    }
  }

  public static void beanDefinitionsAdded(ConfigurableListableBeanFactory factory, List beanNames) {
    log.echo("New or changed bean definitions: " + beanNames);
  }

  /**
   * When a bean type is new or changed, the other existing beans are autowired again; the beans
   * just created are left alone.
   */
  public static void beansMayHaveChanged(ConfigurableListableBeanFactory factory, List beanNames) {
    JrBeanReloader reloader = jr(factory).getReloader();
    if (reloader != null) {
      reloader.autowireExistingBeans(beanNames);
    }
  }

  private void autowireExistingBeans(Collection skipNames) {
    JrDefaultListableBeanFactory jrFactory = jr(factory);
    Set<Class> dirtyTypes = jrFactory.getBeanFactoryData().getDirtyTypes();
    if (dirtyTypes.isEmpty()) {
      return;
    }
    for (String name : factory.getSingletonNames()) {
      if (skipNames.contains(name) || !factory.containsBeanDefinition(name)) {
        continue;
      }
      Object bean = factory.getSingleton(name);
      BeanDefinition bd = jrFactory.jrGetMergedLocalBeanDefinition(name);
      if (bean != null && !createdBeans.containsKey(bean) && bd instanceof RootBeanDefinition
          && JrBeanTypeFilter.isReloadable(bean.getClass())) {
        log.trace("Autowiring again: " + name);
        jrFactory.jrAutowire(name, bean, (RootBeanDefinition) bd);
      }
    }
    for (Iterator<Object[]> it = configuredBeans.iterator(); it.hasNext(); ) {
      Object[] entry = it.next();
      Object bean = ((WeakReference) entry[0]).get();
      if (bean == null) {
        configuredBeans.remove(entry);
      } else {
        jrFactory.jrAutowire((String) entry[1], bean, (RootBeanDefinition) entry[2]);
      }
    }
    reloadedTypes.addAll(dirtyTypes);
    dirtyTypes.clear();
  }

  /**
   * Spring's annotation post-processors remember, per bean, what each injection point resolved to
   * (also that an optional one found nothing). Forgetting that lets the next autowiring see the
   * new beans.
   */
  private void clearInjectionMetadata() {
    if (!(factory instanceof AbstractBeanFactory)) {
      return;
    }
    for (BeanPostProcessor processor : ((AbstractBeanFactory) factory).getBeanPostProcessors()) {
      Field field = ReflectionUtils.findField(processor.getClass(), "injectionMetadataCache", Map.class);
      if (field != null) {
        ReflectionUtils.makeAccessible(field);
        ((Map) ReflectionUtils.getField(field, processor)).clear();
      }
    }
  }

  private static JrDefaultListableBeanFactory jr(ConfigurableListableBeanFactory factory) {
    return (JrDefaultListableBeanFactory) factory;
  }

  /** Keeps the beans that configureBean populates, so that reloads autowire them again too. */
  private class ConfiguredBeanTracker implements JrPostProcessor {

    public void beforePopulateBean(RootBeanDefinition mbd, Object bean, String beanName) {
      for (Object[] entry : configuredBeans) {
        if (((WeakReference) entry[0]).get() == bean) {
          configuredBeans.remove(entry);
        }
      }
      configuredBeans.add(new Object[] {new WeakReference<Object>(bean), beanName, mbd});
    }

    public Object postProcessBeforeInitialization(Object bean, String beanName) {
      return bean;
    }

    public Object postProcessAfterInitialization(Object bean, String beanName) {
      return bean;
    }
  }

  /** Knows which bean is being populated on the current thread. */
  public static class ExpressionDependencyRegistry {
    private final ThreadLocal<String> activeBeanName = new ThreadLocal<String>();

    public void setActiveBeanName(String beanName) {
      activeBeanName.set(beanName);
    }

    public String getActiveBeanName() {
      return activeBeanName.get();
    }
  }

  private static class Counter extends ThreadLocal<int[]> {
    protected int[] initialValue() {
      return new int[1];
    }
  }
}
