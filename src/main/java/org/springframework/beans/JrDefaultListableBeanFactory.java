/*
 * The methods that AbstractBeanFactoryCBP, AbstractAutowireCapableBeanFactoryCBP and
 * DefaultListableBeanFactoryCBP add to DefaultListableBeanFactory, which the last one makes
 * implement this interface.
 */
package org.springframework.beans;

import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.RootBeanDefinition;

public interface JrDefaultListableBeanFactory {

  JrBeanReloader getReloader();

  /**
   * Each of these classes is passed to the host's checkAndReload on every reload check.
   */
  Collection getReloadableClasses();

  boolean hasReloadableClass(Class klass);

  void jrRemoveBeanDefinition(String beanName);

  /**
   * Used for existing singletons and configured beans with their merged RootBeanDefinition.
   */
  void jrAutowire(String name, Object bean, RootBeanDefinition bd);

  /**
   * One per factory; it holds the definitions the reloader last remembered and the dirty types.
   */
  JrBeanFactoryData getBeanFactoryData();

  BeanDefinition jrGetMergedLocalBeanDefinition(String name);

  /**
   * Until this is true, reload checks and beforeRegisterBeanDefinition do nothing.
   */
  boolean isPreInstantiateSingletonsCalled();

  /**
   * Called from reload while the reloading counter is raised; it creates new singletons and, when
   * definitions are new, autowires the existing beans.
   */
  void jrReInstantiateSingletons() throws BeansException;

  List getNewSingletons();

  Object getBeanFactoryLock();

  boolean isLocked();

  Map jrGetBeanDefinitionMap();

  Map jrGetScannedBeanNames();

  void jrPopulateBean(String beanName, RootBeanDefinition mbd, BeanWrapper bw);

  Object jrFindAnnotationOnBean(String beanName, Class annotationType);

  Constructor[] jrDetermineConstructorsFromBeanPostProcessors(Class beanClass, String beanName) throws BeansException;

  Object jrGetLifecycleProcessor();
}
