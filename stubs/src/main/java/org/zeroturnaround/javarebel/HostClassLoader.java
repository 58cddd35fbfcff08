/*
 * Stand-in for the host agent's class loading. It defines every class of the class path itself
 * (child first), except the host's own API (org.zeroturnaround.*) and the test runner, which come
 * from its parent. A class that a plug-in registered a processor for is defined with the bytes
 * that processor returns; a class a processor changed on the side (such as a superclass) is
 * defined with its changed bytes. There is one ClassPool per loader. (javassist is relocated to
 * org.zeroturnaround.bundled.javassist when this module is packaged.)
 */
package org.zeroturnaround.javarebel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.security.CodeSource;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Manifest;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.LoaderClassPath;

import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class HostClassLoader extends URLClassLoader {
  private static final String[] PARENT_FIRST = {
    "java.", "javax.", "jdk.", "sun.", "com.sun.", "org.zeroturnaround.", "org.junit.", "junit.", "org.hamcrest."
  };

  private final Pool pool = new Pool();

  public HostClassLoader(ClassLoader parent) {
    super(classPath(), parent);
    pool.appendSystemPath();
    pool.insertClassPath(new LoaderClassPath(this));
  }

  protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
    for (String prefix : PARENT_FIRST) {
      if (name.startsWith(prefix)) {
        return super.loadClass(name, resolve);
      }
    }
    synchronized (getClassLoadingLock(name)) {
      Class<?> c = findLoadedClass(name);
      if (c == null) {
        try {
          c = findClass(name);
        } catch (ClassNotFoundException e) {
          c = getParent().loadClass(name);
        }
      }
      if (resolve) {
        resolveClass(c);
      }
      return c;
    }
  }

  protected Class<?> findClass(String name) throws ClassNotFoundException {
    String path = name.replace('.', '/') + ".class";
    URL url = findResource(path);
    if (url == null) {
      throw new ClassNotFoundException(name);
    }
    try {
      byte[] bytes = transform(name, read(url));
      URL codeBase;
      Manifest manifest = null;
      URLConnection connection = url.openConnection();
      if (connection instanceof JarURLConnection) {
        JarURLConnection jar = (JarURLConnection) connection;
        codeBase = jar.getJarFileURL();
        manifest = jar.getManifest();
      } else {
        codeBase = new URL(url.toString().substring(0, url.toString().length() - path.length()));
      }
      int dot = name.lastIndexOf('.');
      if (dot > 0 && getPackage(name.substring(0, dot)) == null) {
        if (manifest != null) {
          definePackage(name.substring(0, dot), manifest, codeBase);
        } else {
          definePackage(name.substring(0, dot), null, null, null, null, null, null, null);
        }
      }
      return defineClass(name, bytes, 0, bytes.length, new CodeSource(codeBase, (Certificate[]) null));
    } catch (java.io.IOException e) {
      throw new ClassNotFoundException(name, e);
    }
  }

  private byte[] transform(String name, byte[] bytes) {
    JavassistClassBytecodeProcessor processor = IntegrationFactory.getInstance().getProcessor(name);
    try {
      if (processor != null) {
        return processor.process(pool, this, bytes);
      }
      CtClass changed = pool.cached(name);
      if (changed != null && changed.isModified()) {
        return changed.toBytecode();
      }
    } catch (Exception e) {
      LoggerFactory.getLogger("Host").error("Processing " + name + " failed; it is defined unchanged", e);
    }
    return bytes;
  }

  private static byte[] read(URL url) throws java.io.IOException {
    InputStream in = url.openStream();
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[8192];
      for (int n; (n = in.read(buf)) > 0; ) {
        out.write(buf, 0, n);
      }
      return out.toByteArray();
    } finally {
      in.close();
    }
  }

  private static URL[] classPath() {
    List<URL> urls = new ArrayList<URL>();
    for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
      try {
        urls.add(new File(entry).toURI().toURL());
      } catch (MalformedURLException e) {
        throw new IllegalArgumentException(entry, e);
      }
    }
    return urls.toArray(new URL[0]);
  }

  /** Lets the loader see which classes the processors changed in its pool. */
  private static class Pool extends ClassPool {
    CtClass cached(String name) {
      return getCached(name);
    }
  }
}
