/*
 * Rewrites the bytecode of Spring's DefaultListableBeanFactory with Javassist so its bean
 * definitions can be reloaded while the application runs. process drives everything. It imports
 * packages for the source snippets, adds a logger, and prepares the superclasses. It then adds
 * jr-prefixed methods and fields and patches registerBeanDefinition, removeBeanDefinition,
 * preInstantiateSingletons and several lookup methods so they call into JrBeanReloader. The order
 * of the steps in process matters: the jr_preInstantiateSingletonsCalled field must exist before
 * any snippet that reads it, and preInstantiateSingletons must be copied before that copy is
 * patched.
 */
package org.zeroturnaround.javarebel.integration.spring.beans.cbp;

import java.util.List;

import org.springframework.beans.JrBeanFactoryData;
import org.springframework.beans.JrDefaultListableBeanFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.bytecode.BadBytecode;
import org.zeroturnaround.bundled.javassist.bytecode.Bytecode;
import org.zeroturnaround.bundled.javassist.bytecode.CodeIterator;
import org.zeroturnaround.bundled.javassist.bytecode.ConstPool;
import org.zeroturnaround.bundled.javassist.bytecode.Opcode;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;

public class DefaultListableBeanFactoryCBP extends JavassistClassBytecodeProcessor {
  
  // ----------------------------------------------
  
  private void prepareDependencies(ClassPool cp, CtClass ctClass) throws Exception {
    // inject jrDestroySingleton into DefaultSingletonBeanRegistry and
    // a dummy jrRemoveBeanDefinition into the superclass, so that the
    // bean factory's own jrRemoveBeanDefinition can override it
    
    CtClass dsbrClass = cp.get("org.springframework.beans.factory.support.DefaultSingletonBeanRegistry");
    // Javassist's getDeclaredMethod(String) returns the first method it finds with that name and
    // throws NotFoundException if there is none. The copy takes the body as it is at this point,
    // so jrDestroySingleton is a second entry point with the same behaviour.
    CtMethod destroySingleton = dsbrClass.getDeclaredMethod("destroySingleton");
    dsbrClass.addMethod(CtNewMethod.copy(destroySingleton, "jrDestroySingleton", dsbrClass, null));
    
    // we will set jrRemoveBeanDefinition to be dummy first so calls on it will work
    
    CtClass ctSuperclass = ctClass.getSuperclass();
    // The fallback jrRemoveBeanDefinition in overrideRemoveBeanDefinition calls
    // super.jrRemoveBeanDefinition. Javassist compiles that call against this method, so without
    // it that fallback would fail to compile.
    ctSuperclass.addMethod(CtNewMethod.make(
        "public void jrRemoveBeanDefinition(String beanName) {}", ctSuperclass));
  }
  
  // ----------------------------------------------
  
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the snippets below use short names such as Map, BeanDefinition, Logger and
    // JrBeanReloader without qualifying them.
    cp.importPackage("java.util");
    cp.importPackage("org.springframework.beans");
    cp.importPackage("org.springframework.beans.factory");
    cp.importPackage("org.springframework.beans.factory.config");
    cp.importPackage("org.springframework.beans.factory.support");
    cp.importPackage("org.zeroturnaround.javarebel");

    // The logger is static, so all factory instances share it; every inserted snippet logs through
    // jrLogger.
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"Spring\");", ctClass));
    
    prepareDependencies(cp, ctClass);
    
    ctClass.addInterface(cp.get(JrDefaultListableBeanFactory.class.getName()));
    overrideRemoveBeanDefinition(cp, ctClass);
    addGetBeanFactoryData(cp, ctClass);
    addJrGetMergedBeanDefinition(cp, ctClass);
    patchRegisterBeanDefinition(ctClass);
    addIsPreinstantiateSingletonsCalled(ctClass);
    addJrReinstantiateSingletons(ctClass);
    addGetNewSingletons(ctClass);
    patchPreInstantiateSingletons(cp, ctClass);
    addReloadChecksToMethods(ctClass);
    addGetBeanFactoryLock(ctClass);
    addLockingMethods(ctClass);
    
    addFindAnnotationOnBean(ctClass);

    // After this, each synchronized block in these two methods also moves __lockCount up and down,
    // which lets isLocked report that a thread is inside one of them. addLockingMethods has
    // already added the methods that are called.
    processLock(ctClass, ctClass.getDeclaredMethod("preInstantiateSingletons"));
    processLock(ctClass, ctClass.getDeclaredMethod("registerBeanDefinition"));
    
    // Here jrGetLifecycleProcessor always returns null.
    ctClass.addMethod(CtNewMethod.make("public Object jrGetLifecycleProcessor() {  return null;}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public Map jrGetBeanDefinitionMap() {  return this.beanDefinitionMap;}", ctClass));
    // This file only creates and exposes this map; nothing here puts entries into it.
    ctClass.addField(CtField.make("private final Map jrScannedBeanNames = new HashMap();", ctClass));
    ctClass.addMethod(CtMethod.make("public Map jrGetScannedBeanNames() {" +
    "  return jrScannedBeanNames;" +
    "}", ctClass));
    // The public wrapper lets code outside the class hierarchy reach the protected populateBean.
    ctClass.addMethod(CtNewMethod.make("public void jrPopulateBean(String beanName, RootBeanDefinition mbd, BeanWrapper bw) {" +
    "  populateBean(beanName, mbd, bw);" +
    "}", ctClass));
    
    processAutowireCandidateResolver(ctClass);
    addDebugConcurrentModificationBeanNames(cp, ctClass);
    
    // The check matches the exact (Class, String) -> Constructor[] descriptor. When that method is
    // absent, the wrapper returns an empty array, so callers always get a non-null array.
    if (JavassistUtil.hasMethod(ctClass, "determineConstructorsFromBeanPostProcessors", "(Ljava/lang/Class;Ljava/lang/String;)[Ljava/lang/reflect/Constructor;")) {
      ctClass.addMethod(CtNewMethod.make("public java.lang.reflect.Constructor[] jrDetermineConstructorsFromBeanPostProcessors(" +
          "    Class beanClass, String beanName) throws BeansException {" +
          "  return determineConstructorsFromBeanPostProcessors(beanClass, beanName);" +
          "}", ctClass));
    } else {
      ctClass.addMethod(CtNewMethod.make("public java.lang.reflect.Constructor[] jrDetermineConstructorsFromBeanPostProcessors(" +
          "    Class beanClass, String beanName) throws BeansException {" +
          "  return new java.lang.reflect.Constructor[0];" +
          "}", ctClass));
    }
  }

  /**
   * Marks the time spent in doGetBeanNamesForType with a monitor key, and makes
   * registerBeanDefinition and removeBeanDefinition log a warning with a stack trace if they run
   * while that key is active. If a lookup fails, the remaining steps are skipped, but edits
   * already made stay in place.
   */
  private void addDebugConcurrentModificationBeanNames(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    try {
      // identityHashCode of the class object gives each loaded copy of DefaultListableBeanFactory
      // its own key. For example, the same class loaded by two class loaders gets two different
      // keys.
      ctClass.addField(CtField.make("private static final String DEBUG_MONITOR_KEY = \"debug-ConcurrentModification-\" + System.identityHashCode(DefaultListableBeanFactory.class);", ctClass));
      
      CtMethod m = ctClass.getDeclaredMethod("doGetBeanNamesForType", cp.get(new String[] {Class.class.getName()
      , boolean.class.getName()
      , boolean.class.getName()
      }));
      m.insertBefore(MonitorUtil.class.getName() + ".enter(DEBUG_MONITOR_KEY);");
      // Passing true inserts this as a finally block, so exit also runs when doGetBeanNamesForType
      // throws. Without it the key could stay active, and later registrations would warn for no
      // reason.
      m.insertAfter(MonitorUtil.class.getName() + ".exit(DEBUG_MONITOR_KEY);", true);
      CtMethod m2 = ctClass.getDeclaredMethod("registerBeanDefinition", cp.get(new String[]{String.class.getName(), BeanDefinition.class.getName()}));
      m2.insertBefore("if (" + MonitorUtil.class.getName() + ".isActive(DEBUG_MONITOR_KEY)) {" +
      "  jrLogger.warn(\"possible concurrent modification of beanDefinitionNames\", new Exception());" +
      "}");
      CtMethod m3 = ctClass.getDeclaredMethod("removeBeanDefinition", cp.get(new String[]{String.class.getName()}));
      m3.insertBefore("if (" + MonitorUtil.class.getName() + ".isActive(DEBUG_MONITOR_KEY)) {" +
      "  jrLogger.warn(\"possible concurrent modification of beanDefinitionNames\", new Exception());" +
      "}");
    } catch (NotFoundException e) {
      // A missing method or type only costs the debug warnings; the rest of process continues.
      LoggerFactory.getLogger("Spring").info("Skipped adding debug for ConcurrentModificationException " + e.getMessage());
    }
  }

  /**
   * Checks for findAnnotationOnBean by name only. If it is absent, the generated wrapper returns
   * null.
   */
  private void addFindAnnotationOnBean(CtClass ctClass) throws CannotCompileException {
    String call;
    try {
      ctClass.getDeclaredMethod("findAnnotationOnBean");
      call = "findAnnotationOnBean(beanName, annotationType);";
    } catch (NotFoundException e) {
      call = "null;";
    }
    // call already ends with a semicolon, so the body becomes either "return
    // findAnnotationOnBean(beanName, annotationType);" or "return null;".
    ctClass.addMethod(CtNewMethod.make(""
          + "public Object jrFindAnnotationOnBean(String beanName, Class annotationType) {"
          + "  return " + call
          + "}"
          , ctClass));
  }
  
  // ----------------------------------------------
  
  private void overrideRemoveBeanDefinition(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    // removeBeanDefinition() is declared only in some Spring versions
    try {
      // The method is found by name only. Its body is moved into __removeBeanDefinition, which
      // takes an extra boolean. The public method passes false, and jrRemoveBeanDefinition passes
      // true.
      CtMethod proxy = ctClass.getDeclaredMethod("removeBeanDefinition");
      // The copy keeps the original body. The parameter added next becomes $2 in the inserted
      // code.
      CtMethod underlying = CtNewMethod.copy(proxy, "__removeBeanDefinition", ctClass, null);
      underlying.addParameter(cp.get(boolean.class.getName()));
      // With true, a name that is not in beanDefinitionMap makes the call return without running
      // the original body. The containsKey check is made under the same lock as the other map
      // accesses here. With false, the original body runs unchanged.
      underlying.insertBefore(
          "if ($2) {" +
          "  synchronized (this.beanDefinitionMap) {" +
          "     if (!this.beanDefinitionMap.containsKey($1)) {" +
          "      return;" +
          "    }" +
          "  }" +
          "  jrLogger.trace(\"Removing bean definition: \" + $1);" +
          "}");
      ctClass.addMethod(underlying);
      // Callers of removeBeanDefinition still run the original logic, now through the copy, with
      // the extra checks turned off.
      proxy.setBody("{" +
          "  return __removeBeanDefinition($1, false);" +
          "}");
      ctClass.addMethod(CtNewMethod.make("public void jrRemoveBeanDefinition(String beanName) {" +
          "  __removeBeanDefinition(beanName, true);" +
          "}", ctClass));
    } catch (NotFoundException e) {
      // This fallback is used when the factory declares no removeBeanDefinition. It calls the
      // superclass version first, then drops the name from both beanDefinitionMap and
      // beanDefinitionNames while holding the map lock.
      ctClass.addMethod(CtNewMethod.make("public void jrRemoveBeanDefinition(String beanName) {" +
          "  jrLogger.trace(\"Removing bean definition: \" + beanName);" +
          "  synchronized (beanDefinitionMap) {" +
          "    super.jrRemoveBeanDefinition(beanName);" +
          "    beanDefinitionMap.remove(beanName);" +
          "    beanDefinitionNames.remove(beanName);" +
          "  }" +
          "}", ctClass));
    }
  }
  
  // ----------------------------------------------
  
  private void addGetBeanFactoryData(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    // Each factory instance gets its own JrBeanFactoryData, created when the instance is
    // constructed.
    ctClass.addField(new CtField(cp.get(JrBeanFactoryData.class.getName()), "__data", ctClass), "new JrBeanFactoryData()");
    ctClass.addMethod(CtNewMethod.make("public JrBeanFactoryData getBeanFactoryData() {  return __data;}", ctClass));
  }
  
  // ----------------------------------------------
  
  private void addJrGetMergedBeanDefinition(ClassPool cp, CtClass ctClass) throws CannotCompileException {
    // Uses AbstractBeanFactory.getMergedLocalBeanDefinition when it is declared, and otherwise
    // falls back to getMergedBeanDefinition. Both are called with one String argument.
    String getMergedBeanDefinition = "getMergedBeanDefinition";
    try {
      CtClass factoryClass = cp.get("org.springframework.beans.factory.support.AbstractBeanFactory");
      factoryClass.getDeclaredMethod("getMergedLocalBeanDefinition");
      getMergedBeanDefinition = "getMergedLocalBeanDefinition";
    } catch (NotFoundException e) {}
    ctClass.addMethod(CtNewMethod.make("public BeanDefinition jrGetMergedLocalBeanDefinition(String name) {"
        + "  return " + getMergedBeanDefinition + "(name);"
        + "}", ctClass));
  }
  
  // ----------------------------------------------
  
  private void patchRegisterBeanDefinition(CtClass ctClass) throws NotFoundException, CannotCompileException {
    // Every removeSingleton call inside registerBeanDefinition is wrapped. While
    // JrBeanReloader.isReloadingBeanDefinitions() is true, the existing singleton is kept and only
    // traced; otherwise the call proceeds with its original arguments.
    CtMethod registerBeanDefinition = ctClass.getDeclaredMethod("registerBeanDefinition");
    registerBeanDefinition.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("removeSingleton".equals(m.getMethodName())) {
          m.replace("if (JrBeanReloader.isReloadingBeanDefinitions()) {" +
          "  jrLogger.trace(\"Skip removing singleton while registering definition: \" + $1);" +
          "} else $proceed($$);");
        }
      }
    });
    // If beforeRegisterBeanDefinition returns true, the registration is dropped. $0 is the
    // factory, $1 the bean name and $2 the definition.
    registerBeanDefinition.insertBefore("if (JrBeanReloader.beforeRegisterBeanDefinition($0, $1, $2)) {" +
    "  return;" +
    "}");
  }
  
  // ----------------------------------------------
  
  private void addIsPreinstantiateSingletonsCalled(CtClass ctClass) throws CannotCompileException {
    // The field is volatile, so a write at the end of pre-instantiation is seen by other threads
    // that run the inserted lookup checks.
    ctClass.addField(CtField.make("private volatile boolean jr_preInstantiateSingletonsCalled;", ctClass));
    ctClass.addMethod(CtNewMethod.make("public boolean isPreInstantiateSingletonsCalled() {" +
    "  return jr_preInstantiateSingletonsCalled;" +
    "}", ctClass));
  }
  
  // ----------------------------------------------
  
  private void addJrReinstantiateSingletons(CtClass ctClass) throws CannotCompileException, NotFoundException {
    // Only this copy is patched by patchPreInstantiateSingletons; the original gets just the
    // enable/disable wrapper. jrReInstantiateSingletons does nothing until the first
    // pre-instantiation has set the flag.
    CtMethod m = ctClass.getDeclaredMethod("preInstantiateSingletons");
    CtMethod copyMethod = CtNewMethod.copy(m, "__preInstantiateSingletons", ctClass, null);
    ctClass.addMethod(copyMethod);
    CtMethod jrReInstantiateSingletons = CtNewMethod.make("public void jrReInstantiateSingletons() throws BeansException {" +
        "  if (!jr_preInstantiateSingletonsCalled) {" +
        "    return;" +
        "  }" +
        "  __preInstantiateSingletons();" +
        "}", ctClass);
    ctClass.addMethod(jrReInstantiateSingletons);
  }
  
  // ----------------------------------------------
  
  private void addGetNewSingletons(CtClass ctClass) throws CannotCompileException {
    // The method holds the beanDefinitionMap lock. Before the first pre-instantiation, or outside
    // a reload, it returns a copy of all names. During a reload it removes names that have no
    // entry in the map (after transformedBeanName) and names that checkSkipBeanDefinition rejects,
    // and it marks the interfaces of the rest as dirty. Example: names [a, b, c], where b is gone
    // from the map and c is skipped, gives [a]. strb is created only when trace logging is on.
    ctClass.addMethod(CtNewMethod.make("public List getNewSingletons() {" +
        "  synchronized(beanDefinitionMap) {" +
        "    if (!jr_preInstantiateSingletonsCalled || !JrBeanReloader.isReloadingBeanDefinitions()) {" +
        "      return new ArrayList(beanDefinitionNames);" +
        "    }" +
        "    List result = new ArrayList(beanDefinitionNames);" +
        "    StringBuffer strb = null;" +
        "    if (jrLogger.isTraceEnabled()) {" +
        "      strb = new StringBuffer();" +
        "    }" +
        "    for (Iterator i = result.iterator(); i.hasNext();) {" +
        "      String name = (String) i.next();" +
        "      String beanName = transformedBeanName(name);" +
        "      if (!beanDefinitionMap.containsKey(beanName)) {" +
        "        i.remove();" +
        "        continue;" +
        "      }" +
        "      BeanDefinition bd = jrGetMergedLocalBeanDefinition(beanName);" +
        "      if (JrBeanReloader.checkSkipBeanDefinition(this, beanName, bd, strb)) {" +
        "        i.remove();" +
        "      } else {" +
        "        JrBeanReloader.markInterfacesDirty(this, beanName, bd);" +
        "      }" +
        "    }" +
        "    jrLogger.trace(\"New singletons: \" + result);" +
        "    if (strb != null && strb.length() > 0) {" +
        "      jrLogger.trace(\"Skipping beans: \" + strb.toString());" +
        "    }" +
        "    return result;" +
        "  }" +
        "}", ctClass));
  }
  
  // ----------------------------------------------
  
  private void patchPreInstantiateSingletons(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    CtMethod m;
    // On reruns, newBeanNames restricts the work to new singletons: an empty list returns at once,
    // and a non-empty one is first reported through beanDefinitionsAdded.
    m = ctClass.getDeclaredMethod("__preInstantiateSingletons");
    m.addLocalVariable("newBeanNames", cp.get(List.class.getName()));
    m.insertBefore("" 
    + "newBeanNames = getNewSingletons();"

    + "if (jr_preInstantiateSingletonsCalled) {"
    + "  if (newBeanNames.isEmpty()) {"
    + "    return;"
    + "  }"
    + "  JrBeanReloader.beanDefinitionsAdded(this, newBeanNames);"
    + "}");
    // Reads of beanDefinitionNames in the copy are redirected to newBeanNames, so the
    // instantiation loop only visits the filtered names.
    m.instrument(new ExprEditor() {
          public void edit(FieldAccess f) throws CannotCompileException {
            if (f.getFieldName().equals("beanDefinitionNames")) {
              f.replace("$_ = newBeanNames;");
            }
          }
          public void edit(MethodCall m) throws CannotCompileException {
            // Forcing isInfoEnabled to false on reruns skips the info-level logging during
            // reloads.
            if ("isInfoEnabled".equals(m.getMethodName())) {
              m.replace("$_ = $proceed($$) && !jr_preInstantiateSingletonsCalled;");
            }
          }
        });
    // Changed beans are reported only on reruns with new names. The flag is then set, so every
    // later run takes the rerun path.
    m.insertAfter("" 
    + "if (jr_preInstantiateSingletonsCalled && !newBeanNames.isEmpty()) {"
    + "  JrBeanReloader.beansMayHaveChanged(this, newBeanNames);"
    + "}"
    + "jr_preInstantiateSingletonsCalled = true;");
    
    CtMethod orig = ctClass.getDeclaredMethod("preInstantiateSingletons");
    // Reloading stays disabled for the whole original pre-instantiation. Passing true to
    // insertAfter re-enables it even if instantiation throws.
    orig.insertBefore("JrBeanReloader.disableReloadingBeanDefinitions();");
    orig.insertAfter("JrBeanReloader.enableReloadingBeanDefinitions();", true);
    orig.insertAfter("jr_preInstantiateSingletonsCalled = true;");
  }
  
  // ----------------------------------------------
  
  private void addReloadChecksToMethods(CtClass ctClass) throws CannotCompileException {
    // declare getSingleton in this class so it can be instrumented below
    try {
      // A local override is declared so getSingleton can be instrumented below. A
      // CannotCompileException is swallowed, and that method is then patched only if this class
      // already declares it.
      ctClass.addMethod(CtNewMethod.make(
        "protected Object getSingleton(String beanName, boolean allowEarlyReference){"+
        "  return super.getSingleton(beanName, allowEarlyReference);" +
      "}", ctClass));
    } catch (CannotCompileException e) {
      // already declared here or not available in the superclass
    }
    
    // Each listed method that this class declares by name gets a reload check once the first
    // pre-instantiation has finished. Names it does not declare are skipped.
    String[] methodNames = new String[] {"getBeanDefinition", "containsBeanDefinition", "getBeanDefinitionNames", "getBeanDefinitionCount", "isBeanNameInUse", "getSingleton"};
    for (int i = 0; i < methodNames.length; i++) {
      try {
        ctClass.getDeclaredMethod(methodNames[i]).insertBefore(
            "if (jr_preInstantiateSingletonsCalled) " +
            " JrBeanReloader.checkAndReloadBeanDefinitions(this);");
      } catch (NotFoundException e) {
      }
    }
  }
  
  // ----------------------------------------------
  
  private void addGetBeanFactoryLock(CtClass ctClass) throws CannotCompileException {
    // This returns the same object the snippets here synchronize on, so outside code that locks it
    // is excluded from those sections.
    ctClass.addMethod(CtNewMethod.make(
        "public Object getBeanFactoryLock() {" +
        "  return beanDefinitionMap;" +
        "}", ctClass));
  }
  
  /**
   * __lockCount is guarded by the instance monitor through these synchronized methods. It is a
   * single count for the whole factory, covering all threads.
   */
  private void addLockingMethods(CtClass ctClass) throws CannotCompileException {
    ctClass.addField(new CtField(CtClass.intType, "__lockCount", ctClass));
    ctClass.addMethod(CtNewMethod.make("private synchronized void __enterLock() {" +
        "  __lockCount++;" +
        "}", ctClass));
    ctClass.addMethod(CtNewMethod.make("private synchronized void __exitLock() {" +
        "  __lockCount--;" +
        "}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public synchronized boolean isLocked() {" +
        "  return __lockCount != 0;" +
        "}", ctClass));
  }

  /**
   * For each monitorenter or monitorexit, the inserted code loads this and calls __enterLock or
   * __exitLock just before that instruction. javac places a monitorexit on both the normal and the
   * exception path of a synchronized block, so whichever path runs does the decrement.
   */
  private void processLock(CtClass ctClass, CtMethod m) throws NotFoundException, BadBytecode {
    ConstPool constPool = m.getMethodInfo().getConstPool();
    
    CodeIterator ci = m.getMethodInfo().getCodeAttribute().iterator();
    while (ci.hasNext()) {
      int off = ci.next();
      int op = ci.byteAt(off);
      if (op == Opcode.MONITORENTER) {
        Bytecode b = new Bytecode(constPool);
        b.addAload(0);
        b.addInvokespecial(ctClass, "__enterLock", "()V");
        
        ci.insert(b.get());
      } else if (op == Opcode.MONITOREXIT) {
        Bytecode b = new Bytecode(constPool);
        b.addAload(0);
        b.addInvokespecial(ctClass, "__exitLock", "()V");
        
        ci.insert(b.get());
      }
    }
    // The inserted aload_0 can raise the stack depth by one, so max stack is recomputed;
    // computeMaxStack may throw BadBytecode.
    m.getMethodInfo().getCodeAttribute().computeMaxStack();
  }
  
  private void processAutowireCandidateResolver(CtClass ctClass) throws CannotCompileException {
    // that method exists only in some Spring versions
    CtMethod m;
    try {
      // When setAutowireCandidateResolver is absent, nothing is added.
      m = ctClass.getDeclaredMethod("setAutowireCandidateResolver");
    } catch (NotFoundException e) {
      return;
    }
    // The first call always applies and sets the flag. Later calls are skipped and logged only
    // while bean definitions are being reloaded; outside reloads they always apply.
    ctClass.addField(CtField.make("private volatile boolean autowireCandidateResolverSet = false;", ctClass));
    m.insertBefore("if (JrBeanReloader.isReloadingBeanDefinitions() && autowireCandidateResolverSet) {" +
    "  jrLogger.info(\"Skip setAutowireCandidateResolver: \" + $1);" +
    "  return;" +
    "}" +
    "autowireCandidateResolverSet = true;");
  }
}
