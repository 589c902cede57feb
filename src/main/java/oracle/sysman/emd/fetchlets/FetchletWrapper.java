/*
 * Runs a fetchlet named by class and returns its metric result as XML, by one of two paths.
 * getMetric reuses cached fetchlet instances, parses newline-separated property text and returns
 * the response as a UTF-8 string. main reads key=value lines from standard input and prints a
 * GetMDRes block to the original standard output. Both paths first set up logging and the DNS
 * cache timeout, and getMetric also sets up the EMD client from emd.properties. These setup steps
 * are guarded by static flags, so repeat calls skip work already done. Property values in both
 * paths use the same multi-line marker convention.
 */
package oracle.sysman.emd.fetchlets;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.security.Security;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

import oracle.sysman.emSDK.emd.comm.EMDClient;
import oracle.sysman.emSDK.emd.comm.MetricDataResp;
import oracle.sysman.emSDK.emd.comm.MetricGetException;
import oracle.sysman.emSDK.emd.dtd.MetricResult;
import oracle.sysman.emSDK.emd.fetchlet.Fetchlet;
import oracle.sysman.emSDK.emd.fetchlet.FetchletUtils;
import oracle.sysman.emSDK.xml.XmlPrintWriter;

/**
 * This class executes a fetchlet specified at the command line.
 */

public class FetchletWrapper
{

  /**
   * Value that opens a multi-line value: the following lines, up to a line equal to END_PROP,
   * become the value, each prefixed by one space.
   */
  static String START_PROP = "__BeginProp__";

  static String END_PROP = "__EndProp__";

  /**
   * Captured when the class loads, before main points System.out at stderr, so XML responses still
   * reach the real standard output.
   */
  private static PrintStream s_stdout = System.out;

  private static final String SYSMAN = "sysman";

  private static final String EMD_PROPERTY = SYSMAN + File.separator + "config"
      + File.separator + "emd.properties";

  private static final String AGENT_VER_PROP = "agentVersion";

  private static final String KEY_DIR_PROP = "emdWalletDest";

  private static final String ROOT_CERT_LOC_PROP = "emdRootCertLoc";

  private final static org.apache.log4j.Category s_log    = org.apache.log4j.Category
      .getInstance("emd.fetchlets");

  /**
   * Fetchlet instances keyed by class name and shared by all getMetric calls, so each fetchlet
   * class is created once and reused for every later request.
   */
  static Hashtable                               m_fetchletInstances = new Hashtable();

  /**
   * Synchronized so two threads asking for the same uncached name cannot both create and store an
   * instance. Any failure loading or instantiating the class becomes an IllegalArgumentException
   * without the original cause.
   */
  static synchronized Fetchlet getFetchletInstance(String name)
    throws IllegalArgumentException
  {

    Fetchlet fetchlet = (Fetchlet) m_fetchletInstances.get(name);
    if (fetchlet == null)
    {
      try
      {

        fetchlet = (Fetchlet) Class.forName(name).newInstance();
        m_fetchletInstances.put(name, fetchlet);
      } catch (Exception e)
      {
        throw new IllegalArgumentException(
            "Could not create instance of fetchlet : " + name);
      }
    }
    return fetchlet;
  }

  static Properties getProperties(String text) throws Exception
  {
    // Lines are split on newline only, and StringTokenizer drops empty lines. A line without '='
    // makes substring(0, -1) throw, which getMetric turns into an error response.
    StringTokenizer st = new StringTokenizer(text, "\n");
    Properties p = new Properties();

    while (st.hasMoreTokens())
    {
      String line = st.nextToken();
      int seperator = line.indexOf("=");

      String key = line.substring(0, seperator);
      String value = line.substring(seperator + 1, line.length());

      // For "sql=__BeginProp__\nselect 1\nfrom dual\n__EndProp__" the key sql gets " select 1 from
      // dual". A marker followed directly by END_PROP, or by the end of the text, yields an empty
      // string.
      if (value.equals(START_PROP))
      {
        StringBuffer extendedProp = null;
        while (st.hasMoreTokens())
        {
          line = st.nextToken();
          if (line.equals(END_PROP))
            break;

          if (extendedProp == null)
            extendedProp = new StringBuffer("");

          extendedProp = extendedProp.append(" ");
          extendedProp = extendedProp.append(line);
        } // end while loop
        value = extendedProp == null ? "" : extendedProp.toString();
      } // end if statement

      p.put(key, value);
    } // end while loop
    return p;
  }

  /**
   * This method is called to initialize the logging system, based on the
   * <code>agentStateDir</code> location
   * 
   * @param agentStateDir
   *          Existing agent state directory
   */
  public static void initLoggingSystem(String agentStateDir)
  {
      // Sets up logging and the DNS timeout only; EMDClient stays uninitialized until a later
      // initSystems call asks for it.
      initSystems(agentStateDir, false);
  }

  private static void setGlobalDNSTimeout()
  {
    try
    {
      // The JVM-wide security property is taken from the system property when one is given, else
      // 1800 seconds, so resolved addresses expire after that many seconds.
      String timeout = System.getProperty("networkaddress.cache.ttl");
      if( timeout == null)
      {
      //Default to 1800 seconds (30min) timeout for DNS entries
          timeout = "1800";
      }
      //Overriding global DNS timeout, to force re-check of DNS entries
      // periodically
      Security.setProperty("networkaddress.cache.ttl", timeout);
    } catch (Throwable t)
    {
        s_log.error(t.getMessage(), t);
    }
  }

  /**
   * Once-only guards for initSystems, written only inside that synchronized method.
   */
  static boolean bLogInitialized = false;

  static boolean bEMDInitialized = false;
  
  static boolean bDNSInitialized = false;
  /**
   * This method is called to initialize the LoggingSystem of the new Agent,
   * based on the <code>agentStateDir</code> location
   * 
   * @param agentStateDir
   *          Existing agent state directory
   * @param initEMDClient
   *          flag that indicates if EMDClient should be initialized
   */
  public static synchronized void initSystems(String agentStateDir, boolean initEMDClient)
  {
      if(!bLogInitialized)
      {
          FetchletUtils.initLogging(agentStateDir);
          bLogInitialized = true;
      }
  
      // The EMD flag is set even when initEMDClient fails, because that method logs rather than
      // throws, so a bad emd.properties is not retried in this process.
      if(!bEMDInitialized && initEMDClient)
      {
          //Initializing EMDClient
          initEMDClient(agentStateDir);
          bEMDInitialized = true;
      }
      
      if(!bDNSInitialized)
      {
    	  //Setting Java DNS timeout
    	  setGlobalDNSTimeout();
    	  bDNSInitialized = true;
      }
  }
  
  /**
   * This method is called to initialize EMDClient from the 'emdRootCertLoc' 
   * and 'emdWalletDest' keys in the agent's emd.properties file
   * @param agentStateDir Agent state dir, where agentstate\sysman\config\emd.properties can be found
   */
  private static void initEMDClient(String agentStateDir)
  {
      File agentStateDirFile   = null;
      File emdPropFile         = null;
      try
      {
          agentStateDirFile = new File(agentStateDir);
          emdPropFile       = new File(agentStateDirFile, EMD_PROPERTY);
          // A missing file only prints a message to stderr; EMDClient is left as it was.
          if(emdPropFile.exists())
          {
              //Collecting root certificate location and wallet path, that should be passed on EMDClient
              Properties emdProps = new Properties();
              FileInputStream in = new FileInputStream(emdPropFile);
              try
              {
                  emdProps.load(in);
              }
              finally
              {
                  in.close();
              }
              
              //Handshake host is initialized with the agent version; the wallet path goes to a system property
              String agentVer = emdProps.getProperty(AGENT_VER_PROP);
              String keyDir = emdProps.getProperty(KEY_DIR_PROP);
              // System.setProperty rejects a null value, so a file without emdWalletDest throws
              // here. The catch below logs it, and the trust certificate and handshake host are
              // not set.
              System.setProperty(KEY_DIR_PROP, keyDir);
                  
              String rootCertLoc = emdProps.getProperty(ROOT_CERT_LOC_PROP);
              EMDClient.setStaticTrustCertificate(rootCertLoc);
              EMDClient.setHandshakeHost(new LocalEMDHandshakeHost(agentStateDir, agentVer));
          }
          else
          {
              System.err.println("Could not find agent configuration file \"" + 
                      emdPropFile.getAbsolutePath() + "\" to property initialize the EMDClient.");
          }
      }
      catch(Throwable t)
      {
          s_log.error("Failed to initialize EMDClient based on the configuration file: " + t.getMessage(), t);
      }
  }

  static String getMetric(String className, String agentStateDir, String propsText)
  {
    MetricResult res = null;
    MetricGetException mge = null;
    MetricDataResp metricResponse = null;

    // Requests EMDClient setup too, unlike initLoggingSystem; the initSystems flags mean only the
    // first such call does the work.
    initSystems(agentStateDir, true);

    // Threads without a context class loader get the system one, so fetchlet code that looks up
    // classes through the context loader has one to use.
    if (Thread.currentThread().getContextClassLoader() == null)
    {
      Thread.currentThread().setContextClassLoader(
          ClassLoader.getSystemClassLoader());
    }

    try
    {
      Fetchlet fetchlet = getFetchletInstance(className);
      Properties props = getProperties(propsText);
      res = fetchlet.getMetric(props);
      metricResponse = new MetricDataResp(res);
    } catch (Throwable e)
    {
      s_log.warn(e.toString());
      s_log.debug(e, e);
      // A fetchlet's own MetricGetException is passed through with its code. Anything else,
      // including bad property text or a failed class load, becomes code 3 with the exception
      // text.
      if (e instanceof MetricGetException)
      {
        mge = (MetricGetException) e;
      } else
      {
        mge = new MetricGetException(3,
            e.toString());
      }
      metricResponse = new MetricDataResp(mge);
    }

    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    XmlPrintWriter pw = new XmlPrintWriter(baos, true);

    // Success and error responses are written the same way, so callers receive one XML document
    // either way.
    metricResponse.writeResponseXml(pw);

    String retVal = null;
    try
    {
      retVal = baos.toString("UTF8");
    } catch (UnsupportedEncodingException uee)
    {
      // cannot happen, as UTF8 is definitely supported
    }
    return retVal;
  }
  
  public static void main(String[] args)
  {
    XmlPrintWriter pw = null;
    String className = null;
    String agentStateDir = null;
    Properties props = new Properties();

    BufferedReader stdIn = new BufferedReader(new InputStreamReader(System.in));

    // Expects the fetchlet class name, then the agent state directory; fewer arguments throw
    // ArrayIndexOutOfBoundsException before any XML is written.
    className = args[0];
    agentStateDir = args[1];

    // Keep the original stdout for the XML response only;
    // all other output goes to stderr
    System.setOut( System.err);
    // Initializes logging and the DNS timeout only; this path never sets up EMDClient.
    initLoggingSystem(agentStateDir);
    pw = new XmlPrintWriter(s_stdout, true);

    try
    {
      String line;

      while ((line = stdIn.readLine()) != null)
      {
        // Unlike getProperties, empty lines are not skipped here. Any line without '=' fails the
        // substring and ends the run with a code 2 response.
        int seperator = line.indexOf("=");
        String key;
        String value;
        try
        {
          key = line.substring(0, seperator);
          value = line.substring(seperator + 1, line.length());
        } catch (Exception e)
        {
          MetricGetException f = new MetricGetException(
              2,
              "Bad arguments passed in: " + line);
          s_stdout.println("<GetMDRes>");
          f.printXml(pw);
          s_stdout.println("</GetMDRes>");
          return;
        }

        if (value.equals(START_PROP))
        {
          String extendedProp = null;
          // Reading stops at END_PROP or at end of input. If input ends first, the collected text
          // is still stored and the outer loop then sees end of input.
          while (((line = stdIn.readLine()) != null) &&
              (!line.equals(END_PROP)))
          {
            if (extendedProp == null)
              extendedProp = new String("");

            extendedProp = extendedProp.concat(" ");
            extendedProp = extendedProp.concat(line);
          } // end while loop

          value = extendedProp == null ? "" : extendedProp;
        } // end if statement
        props.put(key, value);
      }
    } catch (IOException e)
    {
      MetricGetException f = new MetricGetException(
          3, "IOException caught: " + e);
      s_stdout.println("<GetMDRes>");
      f.printXml(pw);
      s_stdout.println("</GetMDRes>");
      return;
    }

    try
    {
      // A fresh instance is created for this run, bypassing the instance cache that getMetric
      // uses.
      Class fclass = Class.forName(className);
      Fetchlet fetchlet = (Fetchlet) fclass.newInstance();
      MetricResult res = fetchlet.getMetric(props);

      s_stdout.println("<GetMDRes>");
      res.printXml(pw);
      s_stdout.println("</GetMDRes>");
      return;
    } catch (Exception e)
    {
      MetricGetException f = new MetricGetException(
          3,
          "Problem executing fetchlet :" + e);
      s_stdout.println("<GetMDRes>");
      f.printXml(pw);
      s_stdout.println("</GetMDRes>");
      return;
    }
  }
}
