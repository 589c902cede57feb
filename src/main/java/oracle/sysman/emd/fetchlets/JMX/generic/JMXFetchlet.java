/*
 * Reads four required properties, opens a connector with optional credentials and builds the rows
 * inside one try whose finally closes the connector on success and failure alike. Matched names
 * pass through a TreeSet, which sorts them by ObjectName ordering, so rows come out in a stable
 * order. Failures on single attributes are logged at debug level and swallowed. Anything else,
 * including a malformed pattern or URL, is wrapped in a FetchletException.
 */
package oracle.sysman.emd.fetchlets.JMX.generic;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import oracle.sysman.emSDK.emd.dtd.MetricResult;
import oracle.sysman.emSDK.emd.dtd.ValueRow;
import oracle.sysman.emSDK.emd.fetchlet.FetchletException;

import org.apache.log4j.Category;

/**
 * The generic JMX fetchlet that JMXFetchletWrapper loads from jmxFetchlet.jar: one row per MBean
 * matching the ObjectName pattern "metric" on the JMX server at
 * service:jmx:rmi:///jndi/rmi://MachineName:Port/jmxrmi, holding the MBean's name and then the
 * attributes of columnOrder (';'-separated); an array's elements are joined with commas, and an
 * attribute that can't be read is left unset.
 */
public class JMXFetchlet
{
  private static final Category s_log = Category.getInstance("emd.fetchlets.JMX");

  public JMXFetchlet()
  {
  }

  public MetricResult getMetric(Properties request) throws FetchletException
  {
    String host = request.getProperty("MachineName");
    String port = request.getProperty("Port");
    String metric = request.getProperty("metric");
    String columnOrder = request.getProperty("columnOrder");
    // Only these four are required, and a missing one fails before any connection is tried.
    if (host == null || port == null || metric == null || columnOrder == null)
      throw new FetchletException("Invalid Parameters");
    Map env = new HashMap();
    // Credentials are sent only when UserName is set; the password slot may then hold null.
    if (request.getProperty("UserName") != null)
      env.put(JMXConnector.CREDENTIALS, new String[] { request.getProperty("UserName"),
          request.getProperty("password") });
    JMXConnector connector = null;
    try
    {
      connector = JMXConnectorFactory.connect(new JMXServiceURL("service:jmx:rmi:///jndi/rmi://"
          + host + ":" + port + "/jmxrmi"), env);
      MBeanServerConnection conn = connector.getMBeanServerConnection();
      MetricResult result = new MetricResult();
      for (Iterator it = new TreeSet(conn.queryNames(new ObjectName(metric), null)).iterator(); it
          .hasNext();)
      {
        ObjectName name = (ObjectName) it.next();
        ValueRow row = result.addValueRow();
        row.setValue(0, name.toString());
        StringTokenizer cols = new StringTokenizer(columnOrder, ";");
        // The index starts at 1 because column 0 holds the MBean name. For example,
        // "HeapUsed;Threads" fills columns 1 and 2, and StringTokenizer skips empty tokens, so
        // ";;" adds no columns.
        for (int i = 1; cols.hasMoreTokens(); i++)
        {
          String col = cols.nextToken();
          try
          {
            Object value = conn.getAttribute(name, col);
            // Reflection handles primitive and object arrays alike: int[]{1,2,3} becomes "1,2,3",
            // and an empty array becomes "".
            if (value != null && value.getClass().isArray())
            {
              StringBuffer joined = new StringBuffer();
              for (int j = 0; j < java.lang.reflect.Array.getLength(value); j++)
                joined.append(j == 0 ? "" : ",").append(java.lang.reflect.Array.get(value, j));
              value = joined;
            }
            row.setValue(i, value == null ? null : String.valueOf(value));
          } catch (Exception e)
          {
            s_log.debug("No attribute " + col + " of " + name + ": " + e);
            // Growing the row to i+1 keeps the failed column as a null placeholder, so later
            // attributes stay at their own index.
            row.getValues().setSize(Math.max(row.getValues().size(), i + 1));
          }
        }
      }
      return result;
    } catch (Exception e)
    {
      // The null result means no partial rows travel with the failure.
      throw new FetchletException(e.toString(), e, null);
    } finally
    {
      // A close error is only logged, so it never replaces the result or the original exception.
      try
      {
        if (connector != null)
          connector.close();
      } catch (Exception e)
      {
        s_log.debug("close failed: " + e);
      }
    }
  }
}
