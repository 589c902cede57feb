/*
 * Concrete wrapper that points the base class at four fixed jars in the jlib directory found from
 * the JVM classpath, and names the generic JMX fetchlet class to bootstrap from them. Every method
 * here ignores the version category, so all categories get the same jars and the same class.
 */
package oracle.sysman.emd.fetchlets.JMX;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import org.apache.log4j.Category;

public class JMXFetchletWrapper
  extends JMXFetchletWrapperBase
{
  private static Category m_logger = Category.getInstance("emd.fetchlets.JMX");
  private static String[] m_jarNames = { "jmxFetchlet.jar", "jmxri.jar", "jmxremote.jar", "rmissl.jar" };
  
  private static String m_bootstrapClass = "oracle.sysman.emd.fetchlets.JMX.generic.JMXFetchlet";
  
  private String[] getJarNames(String versionCategory)
  {
    return m_jarNames;
  }
  
  public URL[] getJarURLs(String versionCategory, Properties request)
    throws MalformedURLException, IOException
  {
    String classPathString = System.getProperty("java.class.path");
    
    m_logger.debug("Java classpath is " + classPathString);
    
    String sysmanJlibDir = getJlibDir(classPathString);
    
    String[] jarNames = getJarNames(versionCategory);
    URL[] jars = new URL[jarNames.length];
    
    for (int i = 0; i < jarNames.length; i++) {
      // getJlibDir's result ends with the path separator, so plain concatenation forms each path,
      // e.g. '/oh/jlib/' plus 'jmxri.jar' gives '/oh/jlib/jmxri.jar'.
      jars[i] = new File(sysmanJlibDir + jarNames[i]).toURL();
    }
    return jars;
  }
  
  public String getBootstrapClassName(String versionCategory)
  {
    return m_bootstrapClass;
  }
}
