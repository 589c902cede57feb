/*
 * Tests WSFetchlet and WSECMFetchlet against a JMX connector server that AppServer starts once on
 * a free port from websphere.txt. Both rows helpers fill the connection properties with
 * columnOrder HeapSize as a default, and pairs in more override it; config runs the ECM fetchlet
 * on server1.
 */
package oracle.sysman.emd.fetchlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Properties;

import javax.management.remote.JMXConnectorServer;

import oracle.sysman.emSDK.emd.fetchlet.Fetchlet;
import oracle.sysman.emSDK.emd.fetchlet.FetchletException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import appserver.AppServer;

public class WSFetchletTest
{
  private static JMXConnectorServer s_server;

  private static int s_port;

  @BeforeClass
  public static void start() throws Exception
  {
    s_port = Run.freePort();
    s_server = AppServer.start(s_port, "stubs/appserver/data/websphere.txt");
  }

  @AfterClass
  public static void stop() throws Exception
  {
    s_server.stop();
  }

  /**
   * Pairs in more are set last, so they replace defaults such as columnOrder or Port.
   */
  private static String rows(Fetchlet f, String metric, String target, String... more)
    throws Exception
  {
    Properties p = new Properties();
    p.setProperty("MachineName", "127.0.0.1");
    p.setProperty("Port", String.valueOf(s_port));
    p.setProperty("UserName", "u");
    p.setProperty("password", "p");
    p.setProperty("metric", metric);
    p.setProperty("targetName", target);
    p.setProperty("columnOrder", "HeapSize");
    for (int i = 0; i < more.length; i += 2)
      p.setProperty(more[i], more[i + 1]);
    return Run.rows(f.getMetric(p));
  }

  private static String rows(String metric, String target, String... more) throws Exception
  {
    return rows(new WSFetchlet(), metric, target, more);
  }

  private static String config(String metric, String columns) throws Exception
  {
    return rows(new WSECMFetchlet(), metric, "server1", "columnOrder", columns);
  }

  @Test
  public void jvmStatisticsByColumnNameAfterTheKeys() throws Exception
  {
    // The keys values come first, then the columns in order; Nope, which the JVM statistics lack,
    // becomes an empty value.
    assertEquals("[server1, node1, 262144, 131072, 250, ]", rows("JVM", "server1", "keys",
        "process;node", "columnOrder", "HeapSize;UsedMemory;GCTime;Nope"));
  }

  @Test
  public void applicationMBeansOfTheGivenClassOnly() throws Exception
  {
    String pattern = "WebSphere:process=server1,*";
    assertEquals("[WebSphere:type=ShopStats,name=cart,process=server1,node=node1, 42, 7]", rows(
        pattern, "server1", "appMBean", "true", "appMBeanClassName", "com.example.shop.ShopStats",
        "columnOrder", "Orders;OpenCarts"));
    // Same pattern, but no MBean is of class com.example.Other, so there are no rows at all.
    assertEquals("", rows(pattern, "server1", "appMBean", "true", "appMBeanClassName",
        "com.example.Other"));
  }

  @Test
  public void upDownIsOneForARunningServerAndZeroForAClosedPort() throws Exception
  {
    assertEquals("[null, server1, 1]", rows("UpDown", "server1"));
    // Port 1 overrides the server's port; the connection fails and UpDown reports 0 rather than
    // throwing.
    assertEquals("[null, server1, 0]", rows("UpDown", "server1", "Port", "1"));
  }

  @Test
  public void applicationsComeFromAppManagementAndKeysWithoutPmi() throws Exception
  {
    assertEquals("[null, DefaultApplication][null, ivtApp][null, query]", rows("AppManagement",
        "server1"));
    // With isPMI false only the keys are filled, and the HeapSize column from columnOrder stays
    // null.
    assertEquals("[server1, node1, null]", rows("Server", "server1", "isPMI", "false", "keys",
        "name;node"));
  }

  @Test
  public void withoutAPerfMBeanOnlyJvmAnswers() throws Exception
  {
    // server2 has no Perf MBean: JVM still answers, with a name and four zeros, while EJB throws.
    assertEquals("[JVM, 0.0, 0.0, 0.0, 0.0]", rows("JVM", "server2"));
    try
    {
      rows("EJB", "server2");
      fail();
    } catch (FetchletException e)
    {
      assertTrue(e.getMessage(), e.getMessage().contains("Cannot find Perf MBean for server2"));
    }
  }

  @Test
  public void configurationRowsOfTheApplicationsDeployedToTheServerOrItsCluster() throws Exception
  {
    // DefaultApplication, listed by AppManagement, is absent here, because only applications
    // deployed to server1 or its cluster count.
    assertEquals("[ivtApp, /opt/apps/ivtApp.ear, false][query, /opt/apps/query.ear, true]",
        config("ApplicationConfig", "Name;Path;ReloadOption"));
    assertEquals("[ivt_web.war, ivtApp, ivt_web.war, 30, 1000]", config("WebModuleDeployment",
        "Name;Application;ContextPath;SessionTimeout;MaxSessionCount"));
    assertEquals("[query_ejb.jar, query]", config("EJBModuleDeployment", "Name;Application"));
    // An unknown metric gives no rows rather than an error.
    assertEquals("", config("Unknown", "Name"));
  }

  @Test
  public void portsAndDataSourcesComeFromTheServersConfiguration() throws Exception
  {
    assertEquals("[9080, 9443, 8880, 2809]", config("PortsConfig",
        "HttpPort;HttpsPort;SOAPConnectorPort;BootstrapPort"));
    // URL has no value for this data source and comes back empty, not null.
    assertEquals("[DefaultDS, Derby, 10, 180, /opt/derby/default, ]", config("DataSource",
        "Name;JDBCProvider;MaxConnection;ConnectionTimeout;DatabaseName;URL"));
  }
}
