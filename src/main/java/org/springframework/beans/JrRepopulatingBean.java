/*
 * Implemented by beans that want to know what populateBean filled them from.
 */
package org.springframework.beans;

import org.springframework.beans.factory.support.RootBeanDefinition;

public interface JrRepopulatingBean {

  void setPopulateSources(String beanName, RootBeanDefinition mbd, BeanWrapper bw);
}
