/*
 * Runs the Spring applications in fixtures.Jobs under the host's class loader, after the host has
 * started the plug-in, so each job goes through the processed Spring classes.
 */
package org.zeroturnaround.javarebel.integration.spring.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.zeroturnaround.javarebel.Launcher;

/**
 * Every test but the last shares the one host loader made in startHost, and each compares what a
 * named static method of fixtures.Jobs returns through that loader, so the expected values are
 * fixed by those jobs.
 */
public class SpringBeansPluginTest {
  private static final String FACTORY = "org.springframework.beans.factory.support.DefaultListableBeanFactory";
  private static ClassLoader host;
  private static String startOutput;

  @BeforeClass
  public static void startHost() throws Exception {
    // The setting is turned on around host start and the start job so that anything reading it
    // then sees true; the finally clears it, so the second host in the last test finds it unset.
    System.setProperty("rebel.spring_reload_autowire", "true");
    try {
      host = Launcher.startHost();
      // Capturing begins before the start job so that host echoes to stdout and log lines to
      // stderr both land in startOutput; the inner finally restores the real streams even when the
      // job throws.
      ByteArrayOutputStream out = capture();
      try {
        assertEquals(true, run(host, "start"));
      } finally {
        restore();
      }
      // The buffer is read only after restore, when nothing more is written to it.
      startOutput = out.toString();
    } finally {
      System.clearProperty("rebel.spring_reload_autowire");
    }
  }

  @Test
  public void startGivesEachFactoryAReloaderAndDetectsTheSpringVersion() {
    // This checks the output captured once in startHost, so the expected version string depends on
    // the Spring jar on the test class path.
    assertTrue(startOutput, startOutput.contains("Spring version 4.3.30.RELEASE detected"));
  }

  @Test
  public void lookupReloadsOnlyWhenTheBeanClassChanged() throws Exception {
    assertEquals("true,0,1", run(host, "lookupChecksBeanClass"));
  }

  @Test
  public void definitionAddedOrChangedAfterStartIsUsedAtNextLookup() throws Exception {
    assertEquals("null,true,hello,changed", run(host, "newDefinitionIsCreatedAtNextLookup"));
  }

  @Test
  public void reloadCreatesNeitherLazyBeansNorSpringClasses() throws Exception {
    assertEquals("false,true,null", run(host, "reloadSkipsLazyAndSpringBeans"));
  }

  @Test
  public void removedDefinitionAndItsMergedFormAreDropped() throws Exception {
    assertEquals("null,false,NoSuchBeanDefinitionException", run(host, "removedDefinitionIsDropped"));
  }

  @Test
  public void destroySingletonsStopsReloading() throws Exception {
    assertEquals(false, run(host, "destroySingletonsStopsReloading"));
  }

  @Test
  public void parentReloadReachesChild() throws Exception {
    assertEquals("true,hello", run(host, "parentReloadReachesChild"));
  }

  @Test
  public void scopedBeanFailsOnlyOutsideReload() throws Exception {
    assertEquals("unset,BeanCreationException", run(host, "scopedBeanFailureDuringReload"));
  }

  @Test
  public void configureBeanOffersDefinitionAndMarksActiveBean() throws Exception {
    assertEquals("greeter,greeter,null,hello", run(host, "configureBeanRepopulates"));
  }

  @Test
  public void autowireBeanReloadsWhenTheSettingIsOn() throws Exception {
    assertEquals(true, run(host, "autowireBeanReloads"));
  }

  @Test
  public void usedConstructorIsCopiedToRegisteredDefinition() throws Exception {
    assertEquals("public fixtures.Jobs$Reporter(fixtures.Jobs$Greeter)", run(host, "usedConstructorIsRecorded"));
  }

  @Test
  public void isLockedWhileInsideRegisterBeanDefinition() throws Exception {
    assertEquals("true,false,true", run(host, "lockIsTracked"));
  }

  /** A second host, started with the setting off: autowireBean does not reload by itself. */
  @Test
  public void withoutTheSettingAutowireBeanDoesNotReloadAndDebugHookIsSkippedOn43() throws Exception {
    // Launcher.startHost runs the plug-ins' preinit only on its first call, so this gives a fresh
    // loader with its own fixtures.Jobs and Spring classes without starting the plug-ins again.
    ClassLoader plain = Launcher.startHost();
    ByteArrayOutputStream err = capture();
    try {
      // Loading the factory class makes this loader define it through the registered processor,
      // whose stderr message is captured here.
      plain.loadClass(FACTORY);
    } finally {
      restore();
    }
    assertTrue(err.toString(), err.toString().contains("Skipped adding debug for ConcurrentModificationException"));
    assertEquals(false, run(plain, "autowireBeanReloads"));
  }

  /**
   * Loading fixtures.Jobs through the given loader gives each host its own copy, bound to that
   * host's processed Spring classes.
   */
  private static Object run(ClassLoader loader, String job) throws Exception {
    try {
      return loader.loadClass("fixtures.Jobs").getMethod(job).invoke(null);
    } catch (java.lang.reflect.InvocationTargetException e) {
      // The reflective wrapper is removed so a test sees the job's own exception.
      throw (Exception) e.getCause();
    }
  }

  /**
   * The real streams are saved when the class initializes, before any capture replaces them.
   */
  private static final PrintStream out = System.out;
  private static final PrintStream err = System.err;

  private static ByteArrayOutputStream capture() {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    // Autoflush pushes each println into the buffer at once, and both streams share the one buffer
    // so their lines keep the order they were written.
    System.setOut(new PrintStream(buffer, true));
    System.setErr(new PrintStream(buffer, true));
    return buffer;
  }

  private static void restore() {
    System.setOut(out);
    System.setErr(err);
  }
}
