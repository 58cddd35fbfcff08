/*
 * Makes Spring's AbstractBeanDefinition implement JrBeanDefinition. A merged RootBeanDefinition
 * answers with the constructor that Spring resolved for it; a registered definition answers with
 * the signature copied onto it after doGetBean (see AbstractBeanFactoryCBP).
 */
package org.zeroturnaround.javarebel.integration.spring.beans.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class AbstractBeanDefinitionCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get("org.springframework.beans.JrBeanDefinition"));
    ctClass.addField(CtField.make("private volatile String jrUsedConstructorSignature;", ctClass));
    ctClass.addMethod(CtNewMethod.make(
        "public String getUsedConstructorSignature() {" +
        "  if (jrUsedConstructorSignature == null && this instanceof RootBeanDefinition) {" +
        "    Object used = ((RootBeanDefinition) this).resolvedConstructorOrFactoryMethod;" +
        "    if (used instanceof java.lang.reflect.Constructor) {" +
        "      return used.toString();" +
        "    }" +
        "  }" +
        "  return jrUsedConstructorSignature;" +
        "}", ctClass));
    ctClass.addMethod(CtNewMethod.make(
        "public void setUsedConstructorSignature(String signature) {" +
        "  jrUsedConstructorSignature = signature;" +
        "}", ctClass));
  }
}
