package oracle.sysman.emd.targetIntg;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads classes from the given jars, in their order, after the parent.
 */
public class TargetInstallerClassLoader extends URLClassLoader
{
  public TargetInstallerClassLoader(File[] jars, ClassLoader parent) throws MalformedURLException
  {
    super(toURLs(jars), parent);
  }

  private static URL[] toURLs(File[] jars) throws MalformedURLException
  {
    URL[] urls = new URL[jars.length];
    for (int i = 0; i < jars.length; i++)
      urls[i] = jars[i].toURI().toURL();
    return urls;
  }
}
