/*
 * Rewrites a bean factory class with Javassist so that it works with a JrBeanReloader. It adds a
 * reloader field, which each super-calling constructor fills, plus methods that expose the
 * reloader, destroy it along with the singletons, clear a merged bean definition and track classes
 * that can be reloaded. process applies the patches in a fixed order. The springBeanReloader field
 * is added first because the constructor code and the later injected methods are compiled against
 * it. Patched lookups ask for a reload check on each bean's class, skip metadata caching while a
 * reloader flag is set, and can turn scoped-bean creation failures into a marker value. Lookups
 * for methods that a given Spring version lacks either fall back to an older signature or skip
 * that patch.
 */
package org.zeroturnaround.javarebel.integration.spring.beans.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class AbstractBeanFactoryCBP extends JavassistClassBytecodeProcessor {

  /**
   * Name of the injected field. The injected source strings in addInterface, addDestroySingletons,
   * patchSetParentBeanFactory and the constructor patch spell this name out, so changing only the
   * constant would break them.
   */
  public static final String FIELD_RELOADER = "springBeanReloader";

  /**
   * The imported packages let every injected source string below use short names such as
   * JrBeanReloader, ConfigurableListableBeanFactory, LoggerFactory, ReloaderFactory, Set and
   * HashSet.
   */
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.springframework.beans");
    cp.importPackage("org.springframework.beans.factory");
    cp.importPackage("org.springframework.beans.factory.config");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("java.util");

    // The reloader class is resolved once and cached in a static field. Only its name is used, to
    // fetch the matching CtClass from the pool. If the class is absent, classForName throws
    // NoClassDefFoundError.
    Class reloaderClass = jrBeanReloaderClass != null ? jrBeanReloaderClass :
      (jrBeanReloaderClass = classForName("org.springframework.beans.JrBeanReloader"));
    // The field is left unassigned here. It stays null unless the constructor patch manages to
    // create a reloader, which is why every injected use of it checks for null first.
    ctClass.addField(new CtField(cp.get(reloaderClass.getName()), FIELD_RELOADER, ctClass));

    patchConstructors(ctClass);
    addDestroySingletons(ctClass);
    patchGetObjectForBeanInstance(ctClass);
    patchGetMergedBeanDefinitions(cp, ctClass);
    addRemoveBeanDefinition(ctClass);
    suppressScopedBeanFailureWhileReloading(cp, ctClass);
    // This step must run before any code that calls addReloadableClass, because it is the step
    // that adds that method and the jrKnownClasses set.
    implementHasReloadableClassMethod(ctClass, cp);
    addInterface(ctClass, cp);
    patchSetParentBeanFactory(ctClass);
    propagateUsedConstructorToBeanDefinition(ctClass, cp);
  }

  /**
   * Inside doGetBean, records the merged definition it used and the transformed bean name. After a
   * normal return, copies the used constructor signature from that merged definition onto the
   * registered definition for the same name, provided both are JrBeanDefinition. If doGetBean is
   * absent, the whole patch is silently skipped.
   */
  private void propagateUsedConstructorToBeanDefinition(CtClass ctClass, ClassPool cp) throws NotFoundException, CannotCompileException {
    try {
      CtMethod doGetBean = ctClass.getDeclaredMethod("doGetBean");
      doGetBean.addLocalVariable("usedMergedBd",
        cp.get((beanDefinitionClass != null ? beanDefinitionClass :
          (beanDefinitionClass = classForName("org.springframework.beans.factory.config.BeanDefinition"))).getName()));
      doGetBean.addLocalVariable("jrBeanName", cp.get(
        (stringClass != null ? stringClass :
          (stringClass = classForName("java.lang.String"))).getName()));

      // Locals added by Javassist start out unassigned. Setting them to null at entry makes the
      // later reads legal, and leaves them null when the captured calls never ran.
      doGetBean.insertBefore("usedMergedBd = null;" +
        "jrBeanName = null;");

      doGetBean.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          if ("getMergedLocalBeanDefinition".equals(m.getMethodName())) {
            // $proceed($$) keeps the original call and its result, and then the result is
            // captured. If the call runs more than once, the last value wins.
            m.replace("$_ = $proceed($$);" +
              "usedMergedBd = $_;");
          }
          else if ("transformedBeanName".equals(m.getMethodName())) {
            m.replace("$_ = $proceed($$);" +
              "jrBeanName = $_;");
          }
        }
      });
      // Both captured values must be present. The registered definition is updated only when it is
      // a JrBeanDefinition too; otherwise nothing changes.
      doGetBean.insertAfter("if (jrBeanName != null && usedMergedBd != null && usedMergedBd instanceof org.springframework.beans.JrBeanDefinition) { " +
        " org.springframework.beans.JrBeanDefinition jrUsedMergedBd = (org.springframework.beans.JrBeanDefinition) usedMergedBd; " +
        " org.springframework.beans.factory.config.BeanDefinition beanDef = getBeanDefinition(jrBeanName); " +
        " if (beanDef instanceof org.springframework.beans.JrBeanDefinition) { " +
        "   org.springframework.beans.JrBeanDefinition jrBeanDef = (org.springframework.beans.JrBeanDefinition) beanDef; " +
        "   jrBeanDef.setUsedConstructorSignature(jrUsedMergedBd.getUsedConstructorSignature());" +
        " }" +
        "}");
    } catch (NotFoundException e) {
    }
  }

  /**
   * Adds a public getReloader accessor for the injected field. It returns null when the
   * constructor could not create a reloader.
   */
  private void addInterface(CtClass ctClass, ClassPool cp) throws NotFoundException, CannotCompileException {
    ctClass.addMethod(CtNewMethod.make(
        "public JrBeanReloader getReloader() { " +
            " return springBeanReloader;" +
            "}",
        ctClass)
    );
  }

  /**
   * Before the method body runs, asks the reloader factory to check the class of the first
   * argument, the bean instance, and reload it if needed. A null instance is skipped, since
   * getClass would throw.
   */
  private void patchGetObjectForBeanInstance(CtClass ctClass) throws CannotCompileException, NotFoundException {
    CtMethod forBeanInstance = ctClass.getDeclaredMethod("getObjectForBeanInstance");
    forBeanInstance.insertBefore(
        "if ($1 != null) { " +
            " ReloaderFactory.getInstance().checkAndReload($1.getClass());" +
            "}"
    );
  }

  /**
   * Tries the three-argument getMergedBeanDefinition first and falls back to the two-argument
   * form. If neither exists, the second NotFoundException propagates out of process.
   */
  private void patchGetMergedBeanDefinitions(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    CtMethod getMBD = null;
    try {
      getMBD = ctClass.getDeclaredMethod("getMergedBeanDefinition", cp.get(
            new String[]{
              (stringClass != null ? stringClass :
                (stringClass = classForName("java.lang.String"))).getName(),
              (beanDefinitionClass != null ? beanDefinitionClass :
                (beanDefinitionClass = classForName("org.springframework.beans.factory.config.BeanDefinition"))).getName(),
              (beanDefinitionClass != null ? beanDefinitionClass :
                (beanDefinitionClass = classForName("org.springframework.beans.factory.config.BeanDefinition"))).getName()
            }
          ));
      LoggerFactory.getLogger("Spring").info("Spring 2.5+ getMergedBeanDefinition patched.");
    } catch (NotFoundException e) {
      // fall back to 2.0 version
      getMBD = ctClass.getDeclaredMethod("getMergedBeanDefinition", cp.get(
            new String[]{
              (stringClass != null ? stringClass :
                (stringClass = classForName("java.lang.String"))).getName(),
              (beanDefinitionClass != null ? beanDefinitionClass :
                (beanDefinitionClass = classForName("org.springframework.beans.factory.config.BeanDefinition"))).getName()
            }
          ));
      LoggerFactory.getLogger("Spring").info("Spring 2.0 getMergedBeanDefinition patched.");
    }
    getMBD.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("isCacheBeanMetadata".equals(m.getMethodName())) {
          // While JrBeanReloader.disableMetadataCaching.get() is non-null, the expression is false
          // and && short-circuits, so the original isCacheBeanMetadata is never called and the
          // merged definition is not cached.
          m.replace("$_ = JrBeanReloader.disableMetadataCaching.get() == null && $proceed($$);");
        }
      }
    });
  }

  /**
   * Adds a destroySingletons override that tears down the reloader first, if one exists, and then
   * runs the superclass's destroySingletons.
   */
  private void addDestroySingletons(CtClass ctClass) throws CannotCompileException {
    ctClass.addMethod(CtNewMethod.make(
        "public void destroySingletons() { " +
            " if (springBeanReloader != null) { " +
            "  springBeanReloader.destroy();" +
            " }" +
            " super.destroySingletons();" +
            "}",
        ctClass)
    );
  }

  private void addRemoveBeanDefinition(CtClass ctClass) throws CannotCompileException {
    try {
      // This lookup is only a probe whose result is unused. A NotFoundException selects the
      // fallback that edits mergedBeanDefinitions directly.
      ctClass.getDeclaredMethod("clearMergedBeanDefinition");
      ctClass.addMethod(CtNewMethod.make(
          "public void jrRemoveBeanDefinition(String beanName) { " +
              " Logger log = LoggerFactory.getLogger(\"Spring\"); " +
              " log.trace(\"Clearing merged bean definition: \" + beanName); " +
              " clearMergedBeanDefinition(beanName); " +
              "}",
          ctClass)
      );
    } catch (NotFoundException e) {
      // Fallback version: under the map's own lock, removes the entry keyed by the bean's
      // registered definition. A NoSuchBeanDefinitionException for an unknown name is ignored.
      ctClass.addMethod(CtNewMethod.make(
          "public void jrRemoveBeanDefinition(String beanName) { " +
              " Logger log = LoggerFactory.getLogger(\"Spring\"); " +
              " log.trace(\"Clearing merged bean definition: \" + beanName); " +
              " synchronized (mergedBeanDefinitions) { " +
              "   try { " +
              "     mergedBeanDefinitions.remove(getBeanDefinition(beanName)); " +
              "   } catch (NoSuchBeanDefinitionException ignore) {" +
              "   }" +
              " }" +
              "}",
          ctClass)
      );
    }
  }

  /**
   * Appends version detection and reloader creation to each constructor. Any Throwable from
   * JrBeanReloader is logged, so the factory is still built; it is simply not reloadable, and the
   * field stays null.
   */
  private void patchConstructors(CtClass ctClass) throws CannotCompileException {
    CtConstructor[] cs = ctClass.getDeclaredConstructors();
    for (int i = 0; i < cs.length; i++) {
      // Only constructors that call super are patched. A constructor that delegates to this(...)
      // already passes through a patched one, so each instance runs the added code once.
      if (cs[i].callsSuper()) {
        cs[i].insertAfter(
            new StringBuffer()
                .append((versionStatsClass != null ? versionStatsClass :
                  (versionStatsClass = classForName("org.zeroturnaround.javarebel.integration.spring.beans.stats.VersionStats"))).getName()).append(".runVersionDetection(getClass());")
                .append("if (this instanceof ConfigurableListableBeanFactory) {")
                .append("  try{")
                .append("    ").append(FIELD_RELOADER).append(" = new JrBeanReloader((ConfigurableListableBeanFactory) this);")
                .append("  } catch (Throwable e) {")
                .append("    Logger log = LoggerFactory.getLogger(\"Spring\");")
                .append("    log.infoEcho(\"Bean factory \" + this.getClass().getName() + \" is unknown and will not be reloadable\");")
                .append("    log.error(\"Creating reloader failed with: \" + e.getMessage(), e);")
                .append("  }")
                .append("}")
                .toString()
        );
      }
    }
  }

  /**
   * In doGetBean(String, Class, Object[], boolean), rewrites each construction of a
   * BeanCreationException. If the method or a looked-up type is not found, the method is left
   * unchanged.
   */
  private void suppressScopedBeanFailureWhileReloading(ClassPool cp, CtClass ctClass) throws CannotCompileException {
    try {
      CtMethod method = ctClass.getDeclaredMethod("doGetBean",
          cp.get(
            new String[]{
              (stringClass != null ? stringClass :
                (stringClass = classForName("java.lang.String"))).getName(),
              (classClass != null ? classClass :
                (classClass = classForName("java.lang.Class"))).getName(),
              (objectArrayClass != null ? objectArrayClass :
                (objectArrayClass = classForName("[Ljava.lang.Object;"))).getName(),
              boolean.class.getName()}
          ));
      method.instrument(new ExprEditor() {
        @Override
        public void edit(NewExpr e) throws CannotCompileException {
          try {
            if ((beanCreationExceptionClass != null ? beanCreationExceptionClass :
              (beanCreationExceptionClass = classForName("org.springframework.beans.factory.BeanCreationException"))).getName().equals(e.getConstructor().getDeclaringClass().getName())) {
              // Only the three-argument constructor is rewritten; other BeanCreationException
              // constructions stay as they are. The first two constructor arguments go into the
              // log message.
              if (e.getConstructor().getParameterTypes().length == 3) {
                // First checks isScopedBeanAware, which yields SCOPED_BEAN_CREATION_FAILURE.
                // Failing that, it checks isReloadingBeanDefinitions, which yields null. If
                // neither holds, the exception is constructed as before.
                e.replace(
                  new StringBuffer()
                    .append("if (").append((jrBeanReloaderClass != null ? jrBeanReloaderClass :
                      (jrBeanReloaderClass = classForName("org.springframework.beans.JrBeanReloader"))).getName()).append(".isScopedBeanAware()) {")
                    .append("  LoggerFactory.getInstance().productPrefix(\"Spring\").log(\"Failed to create scoped bean '\" + $1 + \"': \" + $2);")
                    .append("  return ").append((jrBeanReloaderClass != null ? jrBeanReloaderClass :
                      (jrBeanReloaderClass = classForName("org.springframework.beans.JrBeanReloader"))).getName()).append(".SCOPED_BEAN_CREATION_FAILURE;")
                    .append("}")
                    .append("else if (").append((jrBeanReloaderClass != null ? jrBeanReloaderClass :
                      (jrBeanReloaderClass = classForName("org.springframework.beans.JrBeanReloader"))).getName()).append(".isReloadingBeanDefinitions()) {")
                    .append("  LoggerFactory.getInstance().productPrefix(\"Spring\").log(\"Failed to create scoped bean '\" + $1 + \"': \" + $2);")
                    .append("  return null;")
                    .append("}")
                    .append("$_ = $proceed($$);")
                    .toString()
                );
              }
            }
          } catch (NotFoundException ex) {
          }
        }
      });
    } catch (NotFoundException e) {
    }
  }

  /**
   * Adds a synchronized set of known classes with accessors. getReloadableClasses returns an
   * ArrayList copy, so callers can iterate it without holding the set's lock. Being a set, it
   * ignores duplicate adds.
   */
  private void implementHasReloadableClassMethod(CtClass ctClass, ClassPool cp) throws CannotCompileException, NotFoundException {
    ctClass.addField(CtField.make("Set jrKnownClasses = Collections.synchronizedSet(new HashSet());", ctClass));
    ctClass.addMethod(CtNewMethod.make(
        "public Collection getReloadableClasses() { " +
            " return new ArrayList(jrKnownClasses);" +
            "}",
        ctClass)
    );
    // Records a class only when it is non-null and the reloader factory reports it as reloadable.
    // A null result from the patched methods is therefore ignored.
    ctClass.addMethod(CtNewMethod.make(
        "public void addReloadableClass(Class klass) { " +
            " if (klass != null && ReloaderFactory.getInstance().isReloadableClass(klass)) { " +
            "   jrKnownClasses.add(klass); " +
            " }" +
            "}",
        ctClass)
    );
    ctClass.addMethod(CtNewMethod.make(
        "public boolean hasReloadableClass(Class klass) { " +
            " return jrKnownClasses.contains(klass);" +
            "}",
        ctClass)
    );

    // insert after resolveBeanClass and getType methods
    CtMethod method;
    try {
      // Prefers the three-argument resolveBeanClass that takes a Class[] and falls back to the
      // two-argument form. If neither exists, the exception propagates.
      method = JavassistUtil.getDeclaredMethod(ctClass, "resolveBeanClass", new String[] {
        "org.springframework.beans.factory.support.RootBeanDefinition",
        "java.lang.String",
        (classArrayClass != null ? classArrayClass :
          (classArrayClass = classForName("[Ljava.lang.Class;"))).getName()
      });
    } catch (NotFoundException ex) {
      method = JavassistUtil.getDeclaredMethod(ctClass, "resolveBeanClass", new String[] {
        "org.springframework.beans.factory.support.RootBeanDefinition",
        "java.lang.String"
      });
    }
    // $_ is the method's return value, so each resolved bean class is offered to
    // addReloadableClass.
    method.insertAfter("addReloadableClass($_);");
    // getType(String) is patched the same way, so types queried by bean name are recorded too.
    ctClass.getDeclaredMethod("getType", new CtClass[] { cp.get((stringClass != null ? stringClass :
      (stringClass = classForName("java.lang.String"))).getName())}).insertAfter("addReloadableClass($_);");
  }

  /**
   * After a parent factory is set, registers the reloader with that parent. This is skipped when
   * no reloader was created.
   */
  private void patchSetParentBeanFactory(CtClass ctClass) throws Exception {
    CtMethod method = ctClass.getDeclaredMethod("setParentBeanFactory");
    method.insertAfter("if (springBeanReloader != null) { " +
        " springBeanReloader.registerWithParent();" +
    "}");
  }

  /**
   * These are lazily filled caches of resolved classes. Each field stays null until the first
   * expression that needs it assigns it.
   */
  static Class beanDefinitionClass;
  static Class stringClass;
  static Class versionStatsClass;
  static Class classClass;
  static Class objectArrayClass;
  static Class beanCreationExceptionClass;
  static Class jrBeanReloaderClass;
  static Class classArrayClass;
  /**
   * Wraps the checked ClassNotFoundException, with its cause kept, in NoClassDefFoundError. This
   * lets the method be used inside expressions and ExprEditor callbacks whose signatures do not
   * declare the checked exception.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
}
