/*
 * Stand-in for the host agent's base class of Javassist class processors (javassist is relocated
 * to org.zeroturnaround.bundled.javassist when this module is packaged).
 */
package org.zeroturnaround.javarebel.integration.support;

import java.io.ByteArrayInputStream;

import javassist.ClassPool;
import javassist.CtClass;

public abstract class JavassistClassBytecodeProcessor {

  public abstract void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception;

  /**
   * The entry point the host calls as it defines a class: returns the bytes to define. A class
   * that the pool already holds, maybe changed by a subclass's processor, is taken from the pool.
   */
  public byte[] process(ClassPool cp, ClassLoader cl, byte[] bytecode) throws Exception {
    CtClass ctClass = cp.makeClassIfNew(new ByteArrayInputStream(bytecode));
    process(cp, cl, ctClass);
    return ctClass.toBytecode();
  }
}
