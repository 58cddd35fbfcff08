/*
 * A bean definition that remembers the signature of the constructor its bean was created with.
 * AbstractBeanDefinitionCBP makes Spring's definitions implement it.
 */
package org.springframework.beans;

public interface JrBeanDefinition {

  String getUsedConstructorSignature();

  void setUsedConstructorSignature(String signature);
}
