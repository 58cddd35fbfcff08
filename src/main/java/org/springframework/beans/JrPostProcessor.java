/*
 * A bean post-processor that configureBean offers the bean definition to before it populates an
 * existing bean.
 */
package org.springframework.beans;

import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.beans.factory.support.RootBeanDefinition;

public interface JrPostProcessor extends BeanPostProcessor {

  void beforePopulateBean(RootBeanDefinition mbd, Object bean, String beanName);
}
