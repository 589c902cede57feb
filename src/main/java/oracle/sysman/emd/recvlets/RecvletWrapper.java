package oracle.sysman.emd.recvlets;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Properties;
import java.util.StringTokenizer;

import oracle.sysman.emSDK.emd.dtd.Condition;
import oracle.sysman.emSDK.emd.recvlet.Recvlet;
import oracle.sysman.emSDK.emd.recvlet.RecvletException;
import oracle.sysman.emSDK.xml.DelegatingHandler;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Category;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
* This API exists to allow the loading of Recvlets from native code.
* All methods in this class should be implemented to handle all exceptions
  and return exceptions in text form.
**/

public class RecvletWrapper
{
  /**
   * Markers for multi-line property values in the text from native code; see getProperties.
   */
  static String START_PROP = "__BeginProp__";
  static String END_PROP = "__EndProp__";
  
  private static PrintStream s_stdout = System.out;

  private static final String SYSMAN = "sysman";
  private static final String EMD_PROPERTY = SYSMAN + File.separator + 
                                             "config" + File.separator + 
                                             "emd.properties"; 
  private static final String AGENT_VER_PROP = "agentVersion";
  private static final String KEY_DIR_PROP   = "emdWalletDest";

  private static Category s_log = null;

  static
  {
    try
    {
      s_log = Category.getInstance("emd.recvlets");
    }
    catch(Throwable ignore)
    {
    }
  }

  /**
   * Recvlet instances keyed by class name, so each class is created and initialized at most once.
   * The map is only read or written inside the synchronized getRecvletInstance.
   */
  static HashMap m_recvletInstances = new HashMap();

  /**
   * Instantiate the recvlet and return the instance on any call to this method.
   * If an instance of the recvlet already exists it will be returned
   */  
  static synchronized Recvlet getRecvletInstance(String name) throws RecvletException
  {
    s_log.debug("RecvletWrapper.getRecvletInstance( " + name + ")");
    Recvlet recvlet = (Recvlet)m_recvletInstances.get(name);
    if (recvlet == null)
    {
      try
      {
        // Needs an accessible no-argument constructor. init runs before the put, so an instance
        // whose init throws is not cached, and the next call tries again. Any failure surfaces as
        // a RecvletException, which the callers return as text.
        recvlet = (Recvlet)(Class.forName(name).newInstance() );
        recvlet.init(RecvletCallbacksImpl.getInstance());
        m_recvletInstances.put(name, recvlet);
      }
      catch(Exception e)
      {
        throw new RecvletException("Could not create instance of recvlet : " + name);
      }
    }
    return recvlet;
  }
  
  /**
   * Convert the string from native code to a Properties object
   */
  static Properties getProperties(String s)throws RecvletException
  {
    // Null input gives an empty Properties.
    Properties p = new Properties();
    if (s == null)
    {
      return p;
    }
    
    // One "key=value" per line, split at the first '='. A value of __BeginProp__ starts an
    // extended value: the following lines up to __EndProp__ are joined, each preceded by a space.
    // "a=1\nb=__BeginProp__\nx\ny\n__EndProp__" gives a="1" and b=" x y". Empty lines are skipped
    // by the tokenizer.
    StringTokenizer st = new StringTokenizer(s,"\n");
    while (st.hasMoreTokens())
    {
      String line = st.nextToken();
      int seperator = line.indexOf("=");
      if (seperator < 0)
      {
        throw new RecvletException("Bad property line: " + line);
      }
      String key = line.substring(0,seperator);
      String value = line.substring(seperator+1,line.length());
      
      if (value.equals(START_PROP))
      {
        // extended property value
        StringBuffer extendedProp = null;
        
        while (st.hasMoreTokens())
        {
          line = st.nextToken();
          
          if (line.equals(END_PROP))
          {
            break;
          }
          if (extendedProp == null)
          {
            extendedProp = new StringBuffer("");
          }
          extendedProp = extendedProp.append(" ");
          extendedProp = extendedProp.append(line);
        }
        // An extended value with no lines between the markers becomes "".
        value = (extendedProp == null) ? "" : extendedProp.toString();
      }
      
      p.put(key,value);
    }
    return p;
  }
  
  /*
  Condition class as a string, need to make a real condition out of it
  */
  static Condition parseCondStr(String s) throws RecvletException
  {
    // The condition arrives as XML text. Parse and read errors are rethrown as RecvletException
    // carrying their text.
    Condition cond = new Condition();
    
    try
    {
      DelegatingHandler.parseObj(new InputSource(new StringReader(s)), cond);
      return cond;
    }
    catch(SAXException se)
    {
      throw new RecvletException(se.toString());
    }
    catch(IOException ioe)
    {
      throw new RecvletException(ioe.toString());
    }
  }


  /**
   * Method to add a metric to a recvlet.  If this is the first call to the recvlet
   * <CODE>init</CODE> will be called, then the metric added.
   */
  public static String addMetric(String className, String targetName, String targetType, String metricName, String propertiesStr)
  {
    Properties props = null;
    RecvletException re = null;
    
    s_log.debug("RecvletWrapper.addMetric( " + className + "," + targetName + "," + targetType + "," + metricName + "," + propertiesStr + ")");
    
    // A thread calling in from native code may have no context class loader. The system loader is
    // set so lookups through it work. Every entry point below repeats this step.
    if (Thread.currentThread().getContextClassLoader() == null)
    {
      Thread.currentThread().setContextClassLoader(ClassLoader.getSystemClassLoader());
    }
    
    try
    {
      Recvlet recvlet = getRecvletInstance(className);
      props = getProperties(propertiesStr);
      recvlet.addMetric(targetName, targetType, metricName, props);
    }
    catch (RecvletException e)
    {
      s_log.warn(e.toString());
      s_log.debug(e,e);
      re = e;
    }
    
    return encodeEx(re);
  }
  
  /**
   * Method to remove a metric to a recvlet.
   */
  public static String removeMetric(String className, String targetName, String targetType, String metricName)
  {
    RecvletException re = null;
    
    s_log.debug("RecvletWrapper.removeMetric( " + className + "," + targetName + "," + targetType + "," + metricName + ")");
    
    if (Thread.currentThread().getContextClassLoader() == null)
    {
      Thread.currentThread().setContextClassLoader(ClassLoader.getSystemClassLoader());
    }
    
    try
    {
      Recvlet recvlet = getRecvletInstance(className);
      recvlet.removeMetric(targetName, targetType, metricName);
    }
    catch (RecvletException e)
    {
      s_log.warn(e.toString());
      s_log.debug(e,e);
      re = e;
    }
    return encodeEx(re);
  }


  /**
   * Ask the recvlet for the refresh state of a target. Returns the state
   * as a string, or the encoded exception on failure.
   */
  public static String refreshState(String className, String targetName, String targetType, int discardTime)
  {
    RecvletException re = null;
    int refreshState = 2; 
    s_log.debug("RecvletWrapper.refreshState( " + className + "," + targetName + "," + targetType + "," + discardTime + ")");
    
    if (Thread.currentThread().getContextClassLoader() == null)
    {
      Thread.currentThread().setContextClassLoader(ClassLoader.getSystemClassLoader());
    }
    
          
    try
    {
      Recvlet recvlet = getRecvletInstance(className);
      refreshState = recvlet.refreshState(targetName, targetType, discardTime);
    }
    catch (RecvletException e)
    {
      s_log.warn(e.toString());
      s_log.debug(e,e);
      re = e;
    }
    if (re != null)
    {
      return encodeEx(re);
    }
    else
    {
      return new Integer(refreshState).toString();
    }
  }


  /**
   * Method to remove a target from a recvlet.
   */
  public static String removeTarget(String className, String targetName, String targetType)
  {
    RecvletException re = null;
    
    s_log.debug("RecvletWrapper.removeTarget( " + className + "," + targetName + "," + targetType + ")");
    
    if (Thread.currentThread().getContextClassLoader() == null)
    {
      Thread.currentThread().setContextClassLoader(ClassLoader.getSystemClassLoader());
    }
    
    try
    {
      Recvlet recvlet = getRecvletInstance(className);
      recvlet.removeTarget(targetName, targetType);
    }
    catch (RecvletException e)
    {
      s_log.warn(e.toString());
      s_log.debug(e,e);
      re = e;
    }
    return encodeEx(re);
  }

  /**
   * Ask the recvlet whether it supports LIKE matching for a metric.
   */
  public static boolean supportsLike (String className, String targetName, String targetType, String metricName)
  {
    boolean supportsLike = false;
    
    s_log.debug("RecvletWrapper.supportsLike( " + className + "," + targetName + "," + targetType + "," + metricName + ")");
    
    if (Thread.currentThread().getContextClassLoader() == null)
    {
      Thread.currentThread().setContextClassLoader(ClassLoader.getSystemClassLoader());
    }
    
    // A failure answers false.
    try
    {
      Recvlet recvlet = getRecvletInstance(className);
      supportsLike = recvlet.supportsLike(targetName, targetType, metricName);
    }
    catch (Exception e)
    {
      s_log.warn(e.toString());
      s_log.debug(e,e);
    }
    return supportsLike;
  }

  /**
   * Method to call start. If this recvlet has not had a metric added, and addMetric never called then this method will create the instance.
   */
  public static String start(String className)
  {
    RecvletException re = null;
    s_log.debug("RecvletWrapper.start( " + className + ")");
    
    if (Thread.currentThread().getContextClassLoader()  == null)
    {
      Thread.currentThread().setContextClassLoader(ClassLoader.getSystemClassLoader());
    }
    
    try
    {
      Recvlet recvlet = getRecvletInstance(className);
      recvlet.start();
    }
    catch (RecvletException e)
    {
      s_log.warn(e.toString());
      s_log.debug(e,e);
      re = e;
    }
    return encodeEx(re);
  }
  
  /**
   * Method to call deinit on the current recvlet
   */
  public static String deinit(String className)
  {
    RecvletException re = null;
    s_log.debug("RecvletWrapper.deinit( " + className + ")");
    
    if (Thread.currentThread().getContextClassLoader()  == null)
    {
      Thread.currentThread().setContextClassLoader(ClassLoader.getSystemClassLoader());
    }
    
    try
    {
      Recvlet recvlet = getRecvletInstance(className);
      recvlet.deinit();
    }
    catch (RecvletException e)
    {
      s_log.warn(e.toString());
      s_log.debug(e,e);
      re = e;
    }
    return encodeEx(re);
  }

  public static String composite(String className, String parentName, String parentType, String childName, String childType, String association)
  {
    RecvletException re = null;
    
    s_log.debug("RecvletWrapper.composite( " + className + "," + parentName + "," + parentType + "," +
                childName + "," +  childType + 
                "," + association + ")");
    
    if (Thread.currentThread().getContextClassLoader() == null)
    {
      Thread.currentThread().setContextClassLoader(ClassLoader.getSystemClassLoader());
    }
    
    try
    {
      Recvlet recvlet = getRecvletInstance(className);
      recvlet.composite(parentName, parentType, childName, childType, association);
    }
    catch (RecvletException e)
    {
      s_log.warn(e.toString());
      s_log.debug(e,e);
      re = e;
    }
    
    return encodeEx(re);
  }

  /**
   * The condition is parsed only after the recvlet instance exists. A parse failure is returned as
   * encoded text like any other RecvletException.
   */
  public static String setThreshold(String className, String targetName, String targetType,
                                     String metricName, String columnName, String condStr)
  {
    Condition cond = null;
    RecvletException re = null;
    s_log.debug("RecvletWrapper.setThreshold( " + className + "," + targetName + "," + targetType + "," +
                 metricName + "," + columnName + "," + condStr + ")");

    if (Thread.currentThread().getContextClassLoader() == null)
    {
      Thread.currentThread().setContextClassLoader(ClassLoader.getSystemClassLoader());
    }

    try
    {
      Recvlet recvlet = getRecvletInstance(className);
      cond = parseCondStr(condStr);
      recvlet.setThreshold(targetName, targetType, metricName, columnName, cond);
    }
    catch (RecvletException e)
    {
      s_log.warn(e.toString());
      s_log.debug(e,e);
      re = e;
    }

    return encodeEx(re);
  }


  /**
   * Convert an exception to a text string
   */
  private static String encodeEx (RecvletException re)
  {
    // Null in means success and gives null out. Otherwise the exception's printEx output is
    // returned as text.
    String retVal = null;
    if ( re != null)
    {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      PrintWriter pw = new PrintWriter(baos,true);
      re.printEx(pw);
      try
      {
        retVal = baos.toString("UTF8");
      }
      catch (UnsupportedEncodingException uee){}
    }
    return retVal;
  }
  
  /**
   * Test method that will call the methods on this class from java main
   */
  public static void main(String[] args)
  {
    // Command-line test entry. It needs four arguments. An optional fifth is passed unchanged as
    // the properties string, and start runs after addMetric.
    BasicConfigurator.configure();
    
    if (args.length < 4)
    {
      RecvletWrapper.usage();
    }
    else
    {
      String className = args[0];
      String targetName = args[1];
      String targetType = args[2];
      String metricName = args[3];
      String pushProps = null;
      if (args.length > 4)
      {
        pushProps = args[4];
      }
      addMetric(className, targetName, targetType, metricName, pushProps);
      start(className);
    }
  }
  
  private static void usage()
  {
    System.err.println("Usage :: RecvletWrapper className targetName targetType metricName [ <name>=<value>;... ]");
  }
}
