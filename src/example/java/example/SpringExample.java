/*
 * Example Spring application for the README's start command. Run under the host stand-in, it
 * prints each step of what the plug-in does to a running application's bean factories.
 */
package example;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.JrBeanDefinition;
import org.springframework.beans.JrDefaultListableBeanFactory;
import org.springframework.beans.JrRepopulatingBean;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.Scope;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Runs numbered steps against one parent context, a child context and a bare factory, and prints
 * what each step observed.
 */
public class SpringExample {

  /**
   * A bean whose message is set from a property value in the definitions that helper() builds; its
   * class file is touched in step 7.
   */
  public static class Helper {
    private String message;

    public void setMessage(String message) {
      this.message = message;
    }
  }

  /**
   * The helper injection is optional, so a greeter can be created before any Helper definition
   * exists and be filled in later when a reload autowires it again.
   */
  public static class Greeter implements JrRepopulatingBean {
    @Autowired(required = false)
    Helper helper;
    String populatedFrom;
    String populatingBean;

    /**
     * The cast fails for any factory that does not implement JrDefaultListableBeanFactory; the
     * active bean name is read from a ThreadLocal, so it is the name set on this thread while this
     * bean is populated.
     */
    @Autowired
    void setBeanFactory(BeanFactory factory) {
      populatingBean = ((JrDefaultListableBeanFactory) factory).getReloader().getExpressionDependencyRegistry().getActiveBeanName();
    }

    /**
     * Keeps only the bean name, which step 5 prints for a bean that configureBean populated.
     */
    public void setPopulateSources(String beanName, RootBeanDefinition mbd, BeanWrapper bw) {
      populatedFrom = beanName;
    }

    /**
     * The placeholder shows in the output whether any autowiring has reached this instance yet.
     */
    String greet() {
      return helper == null ? "(no helper)" : helper.message;
    }
  }

  /**
   * Its only constructor is autowired, so step 8 can print which constructor signature the
   * definition recorded.
   */
  public static class Reporter {
    final Greeter greeter;

    @Autowired
    public Reporter(Greeter greeter) {
      this.greeter = greeter;
    }
  }

  /**
   * Starts as "(unset)" so step 9 can show that the session property was never set.
   */
  public static class SessionUser {
    Object session = "(unset)";

    public void setSession(Object session) {
      this.session = session;
    }
  }

  public static void main(String[] args) throws Exception {
    AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
    // Registered before refresh so that refresh creates the greeter singleton; the reloader's
    // checks do nothing until preInstantiateSingletons has been called.
    context.registerBeanDefinition("greeter", new RootBeanDefinition(Greeter.class));
    context.refresh();
    DefaultListableBeanFactory factory = context.getDefaultListableBeanFactory();
    JrDefaultListableBeanFactory jr = (JrDefaultListableBeanFactory) factory;
    System.out.println("1. context started; the bean factory has a reloader: " + (jr.getReloader() != null));

    Greeter greeter = context.getBean("greeter", Greeter.class);
    System.out.println("2. getBean(\"greeter\") greets: " + greeter.greet()
        + "; Greeter is recorded as reloadable: " + jr.hasReloadableClass(Greeter.class));

    // The parent is set before refresh, so a lookup of "greeter" in the child falls back to the
    // parent's singleton.
    AnnotationConfigApplicationContext child = new AnnotationConfigApplicationContext();
    child.setParent(context);
    child.registerBeanDefinition("childGreeter", new RootBeanDefinition(Greeter.class));
    child.refresh();
    Greeter childGreeter = child.getBean("childGreeter", Greeter.class);
    System.out.println("3. child context sees the parent's greeter: " + (child.getBean("greeter") == greeter)
        + "; its own childGreeter greets: " + childGreeter.greet());

    // Registering after pre-instantiation only marks the definitions changed; the greeter keeps
    // its null helper until a later lookup runs the reload.
    context.registerBeanDefinition("helper", helper("hello"));
    System.out.println("4. registered bean definition \"helper\" (message \"hello\") after refresh; greeter before the next lookup: " + greeter.greet());
    // This lookup creates the helper singleton; Helper's type becomes dirty, so the existing
    // greeter is autowired again in place and stays the same instance, and the child factories are
    // then reloaded with the same types.
    System.out.println("   after the next lookup: same greeter: " + (context.getBean("greeter") == greeter)
        + ", greets: " + greeter.greet() + "; helper created: " + factory.containsSingleton("helper")
        + "; the child's childGreeter greets: " + childGreeter.greet());

    Greeter configured = new Greeter();
    // configureBean populates an object the factory did not create; the tracker keeps it through a
    // weak reference, so later reloads autowire it again as "greeter".
    factory.configureBean(configured, "greeter");
    System.out.println("5. configureBean of a new Greeter as \"greeter\": greets " + configured.greet()
        + ", populated from \"" + configured.populatedFrom + "\", active bean while populating: " + configured.populatingBean);

    // helper() returns a new definition object, and isKnownDefinition compares by identity, so the
    // reload treats it as changed rather than skipping it.
    context.registerBeanDefinition("helper", helper("hello again"));
    Greeter current = context.getBean("greeter", Greeter.class);
    System.out.println("6. changed helper's message to \"hello again\"; after the next lookup greeter greets: " + current.greet()
        + ", the configured Greeter: " + configured.greet() + ", the child's childGreeter: " + childGreeter.greet());

    // new File(URI) accepts only file: URIs, so this step needs the classes loaded from a
    // directory, not from a jar.
    File classFile = new File(Helper.class.getResource("SpringExample$Helper.class").toURI());
    // Moving the timestamp two seconds ahead makes the host's check of Greeter's and Helper's
    // reloadable classes report a change on the next lookup.
    classFile.setLastModified(classFile.lastModified() + 2000);
    context.getBean("helper");
    System.out.println("7. touched Helper's class file; the next lookup reloaded (see the host's lines above)");

    // A GenericBeanDefinition is not a RootBeanDefinition, so getUsedConstructorSignature returns
    // the signature copied onto it rather than one resolved on it.
    GenericBeanDefinition reporterDefinition = new GenericBeanDefinition();
    reporterDefinition.setBeanClass(Reporter.class);
    context.registerBeanDefinition("reporter", reporterDefinition);
    context.getBean("reporter");
    System.out.println("8. used constructor of \"reporter\": " + ((JrBeanDefinition) factory.getBeanDefinition("reporter")).getUsedConstructorSignature());

    // Every lookup in this scope throws, as if no session were active.
    factory.registerScope("session", new Scope() {
      public Object get(String name, ObjectFactory<?> objectFactory) {
        throw new IllegalStateException("no session is active");
      }
      public Object remove(String name) {
        return null;
      }
      public void registerDestructionCallback(String name, Runnable callback) {
      }
      public Object resolveContextualObject(String key) {
        return null;
      }
      public String getConversationId() {
        return null;
      }
    });
    GenericBeanDefinition session = new GenericBeanDefinition();
    session.setBeanClass(Helper.class);
    session.setScope("session");
    context.registerBeanDefinition("session", session);
    GenericBeanDefinition user = new GenericBeanDefinition();
    user.setBeanClass(SessionUser.class);
    // A non-lazy singleton registered after refresh that depends on the session-scoped bean, so
    // the next reload tries to create it.
    user.getPropertyValues().add("session", new org.springframework.beans.factory.config.RuntimeBeanReference("session"));
    context.registerBeanDefinition("sessionUser", user);
    // This lookup serves only to start the reload.
    context.getBean("greeter");
    System.out.println("9. sessionUser, whose session-scoped property cannot be created while reloading, was created: "
        + factory.containsSingleton("sessionUser") + "; its session property stays: " + context.getBean("sessionUser", SessionUser.class).session);

    DefaultListableBeanFactory bare = new DefaultListableBeanFactory();
    // Called before the registration so that beforeRegisterBeanDefinition marks the definitions
    // changed instead of ignoring them.
    bare.preInstantiateSingletons();
    bare.registerBeanDefinition("extraHelper", helper("extra"));
    bare.autowireBean(new Object());
    // Boolean.getBoolean reads a system property, so the printed flag shows whether autowireBean
    // was configured to trigger a reload.
    System.out.println("10. registered \"extraHelper\" in a bare factory; autowireBean alone reloaded it (rebel.spring_reload_autowire="
        + Boolean.getBoolean("rebel.spring_reload_autowire") + "): " + bare.containsSingleton("extraHelper"));
    bare.destroySingletons();

    final AtomicBoolean lockedSeen = new AtomicBoolean();
    final AtomicBoolean stop = new AtomicBoolean();
    // Spins until stop is set, recording whether isLocked() was ever true while the main thread
    // changed definitions.
    Thread watcher = new Thread() {
      public void run() {
        while (!stop.get()) {
          if (jr.isLocked()) {
            lockedSeen.set(true);
          }
        }
      }
    };
    watcher.start();
    // Lazy, so that no reload would create a singleton for it.
    GenericBeanDefinition late = helper("late");
    late.setLazyInit(true);
    // Stops at the first observed lock or after ten million rounds, so the step ends even if the
    // watcher never sees the lock.
    for (int i = 0; i < 10000000 && !lockedSeen.get(); i++) {
      context.registerBeanDefinition("late", late);
      context.removeBeanDefinition("late");
    }
    stop.set(true);
    watcher.join();
    System.out.println("11. while this thread registered and removed \"late\" in a loop, another thread saw isLocked() true: "
        + lockedSeen.get() + "; now isLocked(): " + jr.isLocked() + "; the lock is the definition map: "
        + (jr.getBeanFactoryLock() == jr.jrGetBeanDefinitionMap()));

    // After this removal the definition map is smaller than the remembered one, so
    // haveDefinitionsChanged reports a change on the next lookup.
    context.removeBeanDefinition("helper");
    System.out.println("12. removed \"helper\"; contains it: " + context.containsBeanDefinition("helper")
        + "; greeter greets: " + context.getBean("greeter", Greeter.class).greet());
    try {
      context.removeBeanDefinition("noSuchBean");
    } catch (NoSuchBeanDefinitionException e) {
      System.out.println("    removing \"noSuchBean\": " + e);
    }
    // Not wrapped in a try block, so an exception here would end main.
    jr.jrRemoveBeanDefinition("noSuchBean");
    System.out.println("    jrRemoveBeanDefinition(\"noSuchBean\") ignores the unknown name");

    child.close();
    context.close();
    System.out.println("13. contexts closed");
  }

  /**
   * Builds a fresh definition on each call, so re-registering under the same name always gives an
   * object the reloader does not know yet.
   */
  private static GenericBeanDefinition helper(String message) {
    GenericBeanDefinition definition = new GenericBeanDefinition();
    definition.setBeanClass(Helper.class);
    definition.getPropertyValues().add("message", message);
    return definition;
  }
}
