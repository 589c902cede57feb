/*
 * Base fetchlet that loads the real fetchlet in its own class loader for each version category and
 * forwards getMetric to it by reflection. getMetric picks the category, then gets or lazily
 * creates three things from maps keyed by that category: the fetchlet instance, its reflected
 * getMetric Method and its class loader. It installs that loader as the thread context loader for
 * the call and restores the previous loader afterwards. Creation is serialized in
 * loadFetchletForTarget, which checks the map again under the lock. Subclasses supply the jar URLs
 * and the bootstrap class name.
 */
package oracle.sysman.emd.fetchlets.JMX;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import oracle.sysman.emSDK.emd.dtd.MetricResult;
import oracle.sysman.emSDK.emd.fetchlet.Fetchlet;
import oracle.sysman.emSDK.emd.fetchlet.FetchletException;

import org.apache.log4j.Category;

public abstract class JMXFetchletWrapperBase
  implements Fetchlet
{
  protected static Category m_logger = Category.getInstance("emd.fetchlets.JMX");
  /**
   * The three maps are keyed by version category and hold, in order, the reflected getMetric
   * Method, the fetchlet instance, and the JMXFetchletClassLoader that loaded it.
   */
  protected Map m_FetchletMethodMap = null;
  protected Map m_FetchletMap = null;
  protected Map m_classLoaderMap = null;
  
  public JMXFetchletWrapperBase()
  {
    // synchronized, as getFetchletForTarget reads without the lock
    m_FetchletMethodMap = Collections.synchronizedMap(new HashMap());
    m_FetchletMap = Collections.synchronizedMap(new HashMap());
    m_classLoaderMap = Collections.synchronizedMap(new HashMap());
  }
  
  public MetricResult getMetric(Properties request)
    throws FetchletException
  {
    m_logger.debug("entering getMetric() in JMXFetchletWrapperBase");
    m_logger.debug(request.toString());
    
    // Saved before anything can fail so that the finally block can restore it; any failure,
    // including one from loading the fetchlet, reaches the caller as a FetchletException.
    ClassLoader savedClassLoader = Thread.currentThread().getContextClassLoader();
    
    String versionCategory = getVersionCategory(request);
    
    MetricResult mResult = null;
    try
    {
      Object fetchletObj = getFetchletForTarget(versionCategory, request);
      // Must follow getFetchletForTarget, because only loading fills the method cache, and a miss
      // here returns null.
      Method getMetricMethod = getMetricMethodForFetchlet(versionCategory);
      
      m_logger.debug("Setting context class loader. ");
      ClassLoader fetchletClassLoader = getClassLoader(versionCategory);
      // With no cached loader the call runs under the caller's own context loader.
      if (fetchletClassLoader != null) {
        Thread.currentThread().setContextClassLoader(fetchletClassLoader);
      } else {
        m_logger.debug("Fetchlet class loader for target with properties " + request + " and versionCategory " + versionCategory + " is null.");
      }
      Object[] argInstances = new Object[1];
      argInstances[0] = request;
      mResult = (MetricResult)getMetricMethod.invoke(fetchletObj, argInstances);
    }
    catch (InvocationTargetException ite)
    {
      ite.getTargetException().printStackTrace();
      
      // The cause is the exception thrown inside the fetchlet's getMetric, so callers see that
      // failure rather than the reflection wrapper.
      Throwable cause = ite.getCause();
      
      throw new FetchletException(cause.getMessage(), cause, null);
    }
    catch (Exception exe)
    {
      exe.printStackTrace();
      
      throw new FetchletException(exe.getMessage(), exe, null);
    }
    finally
    {
      Thread.currentThread().setContextClassLoader(savedClassLoader);
      m_logger.debug("Restored context class loader. ");
    }
    return mResult;
  }
  
  protected Method getMetricMethodForFetchlet(String versionCategory)
  {
    Method returnedMethod = null;
    
    returnedMethod = (Method)m_FetchletMethodMap.get(versionCategory);
    if (returnedMethod != null) {
      m_logger.debug("Returning cached metric method. ");
    }
    return returnedMethod;
  }
  
  protected ClassLoader getClassLoader(String versionCategory)
  {
    ClassLoader reqdClassLoader = null;
    if (m_classLoaderMap != null) {
      reqdClassLoader = (ClassLoader)m_classLoaderMap.get(versionCategory);
    }
    return reqdClassLoader;
  }
  
  protected Object getFetchletForTarget(String versionCategory, Properties request)
  {
    // The unlocked read serves the cached case; only a miss takes the synchronized path.
    Object fetchlet = m_FetchletMap.get(versionCategory);
    if (fetchlet != null) {
      m_logger.debug("Got cached fetchlet..");
    } else {
      fetchlet = loadFetchletForTarget(versionCategory, request);
    }
    return fetchlet;
  }
  
  protected synchronized Object loadFetchletForTarget(String versionCategory, Properties request)
  {
    // Checked again under the lock, since another thread may have loaded this category after the
    // unlocked check missed.
    Object fetchlet = m_FetchletMap.get(versionCategory);
    if (fetchlet != null) {
      return fetchlet;
    }
    m_logger.debug("Loading a new fetchlet instance for.." + versionCategory);
    try
    {
      ClassLoader classLoader = getClassLoader(versionCategory);
      // A loader stored by an earlier attempt is reused even if that attempt failed later, so the
      // jars are resolved once per category.
      if (classLoader == null)
      {
        URL[] urls = getJarURLs(versionCategory, request);
        classLoader = new JMXFetchletClassLoader(urls);
        m_classLoaderMap.put(versionCategory, classLoader);
      }
      Class loadedClass = Class.forName(getBootstrapClassName(versionCategory), true, classLoader);
      if (loadedClass != null)
      {
        fetchlet = loadedClass.newInstance();
        Class[] argsForMethod = new Class[1];
        // The parameter type is the request's runtime class, which for a plain Properties request
        // matches getMetric(Properties).
        argsForMethod[0] = request.getClass();
        Method FetchletMethod = loadedClass.getMethod("getMetric", argsForMethod);
        m_FetchletMethodMap.put(versionCategory, FetchletMethod);
        // cached only with its method, so that a failed load is tried again
        m_FetchletMap.put(versionCategory, fetchlet);
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      // getMetric reports the cause
      throw new IllegalStateException(ex.toString(), ex);
    }
    return fetchlet;
  }
  
  protected String getJlibDir(String cpString)
  {
    String cpSeparator = ";";
    if (File.separator.equals("/")) {
      cpSeparator = ":";
    }
    m_logger.debug("Classpath separator is " + cpSeparator);
    
    // the jlib directory is taken from the classpath entry that holds log4j-core.jar
    int indexOfLog4j = cpString.indexOf("log4j-core.jar");
    
    // E.g. on Unix, '/a/x.jar:/oh/jlib/log4j-core.jar' has its last ':' before the jar at index 8,
    // which gives '/oh/jlib/'. With no separator before the jar, lastIndexOf gives -1 and the
    // directory starts at index 0.
    int OHindex = cpString.substring(0, indexOfLog4j)
      .lastIndexOf(cpSeparator);
    
    String JlibDir = cpString.substring(OHindex + 1, indexOfLog4j);
    
    m_logger.debug("Jlib dir is " + JlibDir);
    return JlibDir;
  }
  
  protected String getVersionCategory(Properties request)
  {
    // All requests share one category, and so one fetchlet, loader and method, unless a subclass
    // overrides this.
    return "Default";
  }
  
  public abstract URL[] getJarURLs(String versionCategory, Properties request)
    throws MalformedURLException, IOException;
  
  public abstract String getBootstrapClassName(String versionCategory);
}
