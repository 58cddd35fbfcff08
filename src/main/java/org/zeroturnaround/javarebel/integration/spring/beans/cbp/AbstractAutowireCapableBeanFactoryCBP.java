/*
 * Rewrites a Spring autowiring bean factory class with Javassist as it is loaded, splicing source
 * snippets into its methods so that bean definitions can be reloaded at runtime. process first
 * imports packages so the snippets can use short type names. It then applies the patches in a
 * fixed order: singleton saving, doCreateBean filtering, populateBean hooks, optional autowire
 * hooks, then scoped-bean failure handling. The injected code calls helper classes such as
 * JrBeanReloader by name.
 */
package org.zeroturnaround.javarebel.integration.spring.beans.cbp;

import java.util.List;

import org.springframework.beans.JrBeanReloader;
import org.springframework.beans.JrBeanTypeFilter;
import org.springframework.beans.JrDefaultListableBeanFactory;
import org.springframework.beans.JrPostProcessor;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class AbstractAutowireCapableBeanFactoryCBP extends JavassistClassBytecodeProcessor {

  /**
   * Holds source text rather than a logger: an expression that yields the "Spring"-prefixed
   * logger, spliced into injected code and evaluated inside the patched class at runtime.
   */
  private static final String LOG =
    LoggerFactory.class.getName() + ".getInstance()" +
  ".productPrefix(\"Spring\")";
  /**
   * Used only while patching, to report skipped or failed patches.
   */
  public static final Logger logger = LoggerFactory.getLogger("Spring");

  /**
   * The importPackage calls must precede every make, insertBefore or replace below, because
   * Javassist compiles those snippets at once and resolves names like RootBeanDefinition, Iterator
   * and BeanWrapper against these imports. saveSingletons is not guarded, so a missing createBean
   * overload aborts the whole process.
   */
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.springframework.beans");
    cp.importPackage("org.springframework.beans.factory.support");
    cp.importPackage("org.zeroturnaround.javarebel");
    saveSingletons(cp, ctClass);
    try {
      // Optional patch; a NotFoundException here leaves doCreateBean unchanged and processing
      // continues.
      patchDoCreateBean(ctClass);
    } catch (NotFoundException e) {
      logger.log("Not applying the patch in AbstractAutowireCapableBeanFactoryCBP, probably an old Spring version.");
    }
    try {
      patchPopulateBean(ctClass, cp);
    } catch (Exception e) {
      logger.warn("Can't patch populateBean method.", e);
    }
    // Hooks the public autowire entry points only when the rebel.spring_reload_autowire setting is
    // true; otherwise they stay untouched.
    if ( ConfigurationFactory.getInstance().getBoolean("rebel.spring_reload_autowire") ) {
      try {
          patchPublicAutowire(ctClass, cp);
      } catch (Exception e) {
          logger.warn("Can't patch populateBean method.", e);
      }
    }
    handleScopedBeanCreationFailure(cp, ctClass);

    // Runs after patchPopulateBean has edited populateBean, and widens it to public so callers
    // outside the class hierarchy can invoke it.
    CtMethod method = ctClass.getDeclaredMethod("populateBean");
    method.setModifiers(Modifier.setPublic(method.getModifiers()));
  }

  /**
   * Each of the three methods begins by calling JrBeanReloader.checkAndReloadBeanDefinitions(). If
   * one name is absent, the NotFoundException leaves the earlier methods already patched.
   */
  private void patchPublicAutowire(CtClass ctClass, ClassPool cp) throws NotFoundException, CannotCompileException {
    CtMethod method = ctClass.getDeclaredMethod("autowireBeanProperties");
    String reload =
      JrBeanReloader.class.getName() + ".checkAndReloadBeanDefinitions();";
    method.insertBefore(reload);

    method = ctClass.getDeclaredMethod("autowireBean");
    method.insertBefore(reload);

    method = ctClass.getDeclaredMethod("autowire");
    method.insertBefore(reload);
  }

  private void patchPopulateBean(CtClass ctClass, ClassPool cp) throws NotFoundException, CannotCompileException {
    // Spring versions with createBean(Class) name the bean definition "mbd", older ones "bd"
    String rbd;
    try {
      // The lookup is used only as a test: success means the createBean(Class) overload exists,
      // and the thrown NotFoundException selects the older name.
      ctClass.getDeclaredMethod("createBean", new CtClass[] { cp.get(Class.class.getName()) });
      rbd = "mbd";
    } catch (NotFoundException ex) {
      rbd = "bd";

    }
    // Final copy so the anonymous ExprEditor can capture the chosen variable name.
    final String rootBeanDefinition = rbd;
    CtMethod method = ctClass.getDeclaredMethod("configureBean");
    method.instrument(
        new ExprEditor() {
          public void edit(MethodCall m) throws CannotCompileException {
            if (
              "populateBean".equals(m.getMethodName())) {
              // Every populateBean call inside configureBean is prefixed with a loop offering the
              // definition to each JrPostProcessor among the bean post processors. The original
              // call is then made through $proceed. The snippet refers to configureBean's own
              // locals by name, e.g. with rbd "mbd" it tests "mbd instanceof RootBeanDefinition"
              // and passes existingBean and beanName.
              m.replace(
                  "if (" + rootBeanDefinition + " instanceof RootBeanDefinition) {"+
                  "  Iterator it = getBeanPostProcessors().iterator();"+
                  "  while (it.hasNext()) {"+
                  "    Object candidate = it.next();"+
                  "    if (candidate instanceof " + JrPostProcessor.class.getName() + ") {"+
                  "      ((" + JrPostProcessor.class.getName() + ")candidate).beforePopulateBean((RootBeanDefinition)" + rootBeanDefinition + ", existingBean, beanName);" +
                  "    }"+
                  "  }"+
                  "}" +
                  "$_ = $proceed($$);");
            }
          }
        }); 
    method = ctClass.getDeclaredMethod("populateBean");
    // Declared as a method-level local so the insertBefore and insertAfter blocks, which are
    // compiled separately, can share the same reloader value.
    method.addLocalVariable("reloader", cp.get(JrBeanReloader.class.getName()));
    // $1, $2 and $3 are populateBean's arguments. If the wrapped bean is a JrRepopulatingBean, it
    // receives them for later repopulation. reloader is reset to null first so it is assigned on
    // every path before insertAfter reads it. Only a JrDefaultListableBeanFactory supplies a
    // reloader, which marks beanName as active in its expression dependency registry.
    method.insertBefore(
        "if ($3 != null) {" +
        "  Object _bean = $3.getWrappedInstance();" +
        "  if (_bean instanceof JrRepopulatingBean) {" +
        "    JrRepopulatingBean repop = (JrRepopulatingBean)_bean;" +
        "    repop.setPopulateSources($1, $2, $3);" +
        "  }" +
        "}" + 
        "reloader = null;" + 
        "if (" + JrDefaultListableBeanFactory.class.getName() + ".class.isInstance($0)) {" +
        "  reloader = ((" + JrDefaultListableBeanFactory.class.getName() + ")$0).getReloader();" + 
        "  if (reloader != null) {" + 
        "    reloader.getExpressionDependencyRegistry().setActiveBeanName(beanName);" +
        "  }" + 
        "}");
    // Clears the active bean name set on entry. Javassist's plain insertAfter runs this on normal
    // return only.
    method.insertAfter(
        "if (reloader != null) {" +
        "  reloader.getExpressionDependencyRegistry().setActiveBeanName(null);" +
        "}");
  }

  /**
   * createBean(String, RootBeanDefinition, Object[]) must exist, or the NotFoundException
   * propagates out of process.
   */
  private void saveSingletons(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    CtMethod m = ctClass.getDeclaredMethod("createBean", cp.get(new String[] { String.class.getName(), RootBeanDefinition.class.getName(), Object[].class.getName() }));


    // An empty jrSaveSingleton is added to the superclass first, so the call inserted into
    // createBean compiles and subclasses can override it.
    ctClass.getSuperclass().addMethod(
        CtNewMethod.make(
          "public void jrSaveSingleton(String name, RootBeanDefinition bd, Object bean) {}", 
          ctClass.getSuperclass())); 
    // After createBean returns, singleton definitions pass their name, definition and the created
    // object ($_) to the hook.
    m.insertAfter("if ($2.isSingleton()) jrSaveSingleton($1, $2, $_);");

    // jrAutowire re-injects properties into an already existing instance by wrapping it in a
    // BeanWrapperImpl, initialising the wrapper and running populateBean.
    ctClass.addMethod(
        CtNewMethod.make(                 
          "public void jrAutowire(String name, Object bean, RootBeanDefinition bd) { " +
          " BeanWrapper bw = new BeanWrapperImpl(bean);" +
          " initBeanWrapper(bw);" +
          " populateBean(name, bd, bw);" +
          "}", ctClass));
  }

  private void patchDoCreateBean(CtClass ctClass) throws NotFoundException, CannotCompileException {
    CtMethod m = ctClass.getDeclaredMethod("doCreateBean");
    // While definitions are being reloaded, a bean whose class JrBeanTypeFilter rejects is logged
    // and doCreateBean returns null, so it is not recreated. An IllegalStateException from
    // getBeanClass, e.g. an unresolved class, is swallowed and creation proceeds normally.
    m.insertBefore(
        "if (" + JrBeanReloader.class.getName() + ".isReloadingBeanDefinitions()) {" +
        "  try {" +
        "    if ($2 != null && $2.getBeanClass() != null) { " +
        "      if (!" + JrBeanTypeFilter.class.getName() + ".isReloadable($2.getBeanClass())) {"+
        LOG + ".echo(\"Skipping reloading of bean; name = \" + $1 + \" ; class = \" + $2.getBeanClass().getName());" +
        "        return null;" +
        "      }" +
        "    }" +
        "  } catch (IllegalStateException e) {" + 
        "  }" +

        "}" + "");

    // After a successful creation during reloading, a JrDefaultListableBeanFactory reports the new
    // object ($_) to its reloader's onBeanCreation.
    m.insertAfter(
        "if (" + JrDefaultListableBeanFactory.class.getName() + ".class.isInstance($0)) {" +
        "  if (" + JrBeanReloader.class.getName() + ".isReloadingBeanDefinitions()) {" +
        "    ((" + JrDefaultListableBeanFactory.class.getName() + ")$0).getReloader().onBeanCreation($_);" + 

        "  }" +
        "}");
  }

  /**
   * Returns early, changing nothing, when BeanDefinitionValueResolver or its
   * resolveValueIfNecessary(Object, Object) overload cannot be found.
   */
  private void handleScopedBeanCreationFailure(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    CtClass valueResolverClass;
    try {
      valueResolverClass = cp.get("org.springframework.beans.factory.support.BeanDefinitionValueResolver");
      valueResolverClass.getDeclaredMethod("resolveValueIfNecessary", cp.get(new String[] { Object.class.getName(), Object.class.getName() }));
    } catch (NotFoundException e) {
      return;
    }
    // Brackets resolution with enterScopedBeanAware and exitScopedBeanAware; the finally block
    // ensures exit even when resolution throws.
    ctClass.addMethod(
        CtNewMethod.make(
          "private Object jrResolveValueIfNecessary(BeanDefinitionValueResolver valueResolver, Object pv, Object originalValue) { " +
          " " + JrBeanReloader.class.getName() + ".enterScopedBeanAware();" +
          "  try {" +
          "    return valueResolver.resolveValueIfNecessary(pv, originalValue);" +
          "  }" +
          "  finally {" +
          "    " + JrBeanReloader.class.getName() + ".exitScopedBeanAware();" +
          "  }" +
          "}", ctClass));

    // __remove marks a value whose scoped bean could not be created, so the following List.add is undone
    CtMethod m = ctClass.getDeclaredMethod("applyPropertyValues");
    m.addLocalVariable("__remove", CtClass.booleanType);
    // Added locals must be assigned before the verifier lets any instrumented call site read them.
    m.insertBefore("__remove = false;");

    m.instrument(
        new ExprEditor() {
          public void edit(MethodCall m) throws CannotCompileException {
            if (
              "resolveValueIfNecessary".equals(m.getMethodName())) {
              // While reloading, resolution goes through the bracketed wrapper. A result identical
              // (==) to the SCOPED_BEAN_CREATION_FAILURE sentinel sets the flag; outside reloading
              // the call is untouched.
              m.replace(
                  "if (" + JrBeanReloader.class.getName() + ".isReloadingBeanDefinitions()) {" +
                  "  $_ = jrResolveValueIfNecessary($0, $$);" +
                  "  if ($_ == " + JrBeanReloader.class.getName() + ".SCOPED_BEAN_CREATION_FAILURE)" +
                  "    __remove = true;" +
                  "}" +
                  "else {" +
                  "  $_ = $proceed($$);" +
                  "}");
            } else if ("add".equals(m
                  .getMethodName()) && 
                  List.class.getName().equals(m.getClassName())) {
              // Only calls whose declared type is java.util.List are matched. The add runs, and if
              // the flag is set its element is dropped again: a list of 2 grows to 3, then
              // remove(2) restores 2 and the flag is cleared.
              m.replace(
                  "$_ = $proceed($$);" +
                  "if (__remove) {" +
                  "  $0.remove($0.size() - 1);" +
                  "  __remove = false;" +
                  "}");
            }
          }
        });
  }
}
