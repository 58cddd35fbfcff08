/*
 * Stand-in for the host agent's Javassist helper (javassist is relocated to
 * org.zeroturnaround.bundled.javassist when this module is packaged).
 */
package org.zeroturnaround.javarebel.integration.util;

import java.util.Arrays;

import javassist.CtClass;
import javassist.CtMethod;
import javassist.NotFoundException;
import javassist.bytecode.Descriptor;

public class JavassistUtil {

  /**
   * The method declared in ctClass with this name and these parameter type names, written as
   * Class.getName() writes them (an array of classes is "[Ljava.lang.Class;").
   */
  public static CtMethod getDeclaredMethod(CtClass ctClass, String name, String[] paramTypes) throws NotFoundException {
    CtMethod[] methods = ctClass.getDeclaredMethods(name);
    for (int i = 0; i < methods.length; i++) {
      CtClass[] params = methods[i].getParameterTypes();
      String[] names = new String[params.length];
      for (int j = 0; j < params.length; j++) {
        names[j] = params[j].isArray() ? Descriptor.of(params[j]).replace('/', '.') : params[j].getName();
      }
      if (Arrays.equals(names, paramTypes)) {
        return methods[i];
      }
    }
    throw new NotFoundException(name + Arrays.asList(paramTypes) + " in " + ctClass.getName());
  }

  /** Whether ctClass declares or inherits a method with this name and descriptor. */
  public static boolean hasMethod(CtClass ctClass, String name, String descriptor) {
    try {
      ctClass.getMethod(name, descriptor);
      return true;
    } catch (NotFoundException e) {
      return false;
    }
  }
}
