/*
 * The plug-in's start class: the host calls preinit on loading the plug-in, and it registers the
 * bytecode processors for the Spring classes they rewrite.
 */
package org.zeroturnaround.javarebel.integration.spring.beans;

import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.integration.spring.beans.cbp.AbstractAutowireCapableBeanFactoryCBP;
import org.zeroturnaround.javarebel.integration.spring.beans.cbp.AbstractBeanDefinitionCBP;
import org.zeroturnaround.javarebel.integration.spring.beans.cbp.AbstractBeanFactoryCBP;
import org.zeroturnaround.javarebel.integration.spring.beans.cbp.DefaultListableBeanFactoryCBP;

public class SpringBeansPlugin implements Plugin {

  public void preinit() {
    IntegrationFactory integration = IntegrationFactory.getInstance();
    integration.addIntegrationProcessor("org.springframework.beans.factory.support.AbstractBeanFactory",
        new AbstractBeanFactoryCBP());
    integration.addIntegrationProcessor("org.springframework.beans.factory.support.AbstractAutowireCapableBeanFactory",
        new AbstractAutowireCapableBeanFactoryCBP());
    integration.addIntegrationProcessor("org.springframework.beans.factory.support.DefaultListableBeanFactory",
        new DefaultListableBeanFactoryCBP());
    // Makes every bean definition a JrBeanDefinition, which AbstractBeanFactoryCBP's doGetBean
    // patch copies the used constructor signature between.
    integration.addIntegrationProcessor("org.springframework.beans.factory.support.AbstractBeanDefinition",
        new AbstractBeanDefinitionCBP());
  }
}
