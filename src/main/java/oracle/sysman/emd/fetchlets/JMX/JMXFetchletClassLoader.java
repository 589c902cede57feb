/*
 * Class loader over the given jar URLs whose parent is the creating thread's context loader, so
 * lookups go to that loader before the jars; a null load result becomes a ClassNotFoundException.
 */
package oracle.sysman.emd.fetchlets.JMX;

import java.net.URL;
import java.net.URLClassLoader;

import org.apache.log4j.Category;

public class JMXFetchletClassLoader
  extends URLClassLoader
{
  private static Category m_logger = Category.getInstance("emd.fetchlets.JMX");
  
  public JMXFetchletClassLoader(URL[] urls)
  {
    super(urls, Thread.currentThread().getContextClassLoader());
  }
  
  public Class loadClass(String name)
    throws ClassNotFoundException
  {
    Class cls = super.loadClass(name);
    if (cls == null) {
      throw new ClassNotFoundException("JMXFetchletClassLoader is unable to find class: " + name);
    }
    return cls;
  }
}
