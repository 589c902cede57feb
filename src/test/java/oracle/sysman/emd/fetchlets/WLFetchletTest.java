/*
 * Tests WLFetchlet and WLECMFetchlet against a JMX connector server that AppServer starts once on
 * a free port from weblogic.txt. The rows helper builds each request's properties, and most tests
 * run both version 10.3 and version 8.1, expecting the same rows from each path.
 */
package oracle.sysman.emd.fetchlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Properties;

import javax.management.remote.JMXConnectorServer;

import oracle.sysman.emSDK.emd.dtd.ValueRow;
import oracle.sysman.emSDK.emd.fetchlet.Fetchlet;
import oracle.sysman.emSDK.emd.fetchlet.FetchletException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import appserver.AppServer;

public class WLFetchletTest
{
  private static JMXConnectorServer s_server;

  private static int s_port;

  @BeforeClass
  public static void start() throws Exception
  {
    s_port = Run.freePort();
    s_server = AppServer.start(s_port, "stubs/appserver/data/weblogic.txt");
  }

  @AfterClass
  public static void stop() throws Exception
  {
    s_server.stop();
  }

  /**
   * more holds key, value pairs set after the defaults, so a pair such as appMBean, true adds a
   * property and a repeated key replaces the earlier value; an odd count fails on more[i + 1].
   */
  private static String rows(Fetchlet f, String version, String metric, String target,
      String columns, String... more) throws Exception
  {
    Properties p = new Properties();
    p.setProperty("MachineName", "127.0.0.1");
    p.setProperty("Port", String.valueOf(s_port));
    p.setProperty("UserName", "weblogic");
    p.setProperty("password", "pw");
    p.setProperty("version", version);
    p.setProperty("metric", metric);
    p.setProperty("targetName", target);
    p.setProperty("columnOrder", columns);
    for (int i = 0; i < more.length; i += 2)
      p.setProperty(more[i], more[i + 1]);
    return Run.rows(f.getMetric(p));
  }

  @Test
  public void serverRuntimeRowsThroughBothVersionPaths() throws Exception
  {
    for (String version : new String[] { "10.3", "8.1" })
    {
      assertEquals("[ms1, mydomain, RUNNING, 2]", rows(new WLFetchlet(), version, "ServerRuntime",
          "ms1", "State;OpenSocketsCurrentCount"));
      // Target * gives one row per server, and Misspelt, a column the MBeans lack, comes back as
      // null.
      assertEquals("[AdminServer, AdminServer, null, RUNNING, null][ms1, ms1, null, RUNNING, null]",
          rows(new WLFetchlet(), version, "ServerRuntime", "*", "State;Misspelt"));
    }
  }

  @Test
  public void anApplicationMBeanBelowNineGivesItsNameAndAttributes() throws Exception
  {
    // On 8.1 with appMBean the first value is the matched ObjectName, followed by the columns in
    // columnOrder.
    assertEquals("[shop:type=CartStats,name=cart, 42, 7]", rows(new WLFetchlet(), "8.1",
        "shop:type=CartStats,*", "ms1", "Orders;OpenCarts", "appMBean", "true"));
  }

  @Test
  public void aClosedPortGivesTheTargetWithStatusZero() throws Exception
  {
    Properties p = new Properties();
    p.setProperty("MachineName", "127.0.0.1");
    // Port 1 has no listener here, so the connection fails and the fetchlet still gives a row: the
    // target and status 0.
    p.setProperty("Port", "1");
    p.setProperty("UserName", "u");
    p.setProperty("password", "p");
    p.setProperty("version", "8.1");
    p.setProperty("metric", "ServerRuntime");
    p.setProperty("targetName", "ms1");
    p.setProperty("columnOrder", "State");
    assertEquals("[ms1, 0]", ((ValueRow) new WLFetchlet().getMetric(p).getValueRows().get(0))
        .getValues().toString());
  }

  @Test
  public void configValuesFromTheRuntimeAndTheJdbcAndJmsMappings() throws Exception
  {
    WLFetchlet f = new WLFetchlet();
    // Reusing f across four metrics checks that one collection leaves nothing that changes the
    // next.
    assertEquals("[ms1_/shop, ms1_/shop, /shop, 3600]", rows(f, "10.3", "WebAppComponentConfig",
        "ms1", "ContextRoot;SessionTimeoutSecs"));
    assertEquals("[ShopPool, ShopPool, org.postgresql.Driver, true, 15]", rows(f, "10.3",
        "JDBCConnectionPoolConfig", "ms1", "DriverName;ShrinkingEnabled;ShrinkPeriodMinutes"));
    assertEquals("[ShopPool, ShopPool, jdbc/shop, ShopPool, true]", rows(f, "10.3",
        "JDBCTxDataSourceConfig", "ms1", "JNDIName;PoolName;EnableTwoPhaseCommit"));
    assertEquals("[OrdersQueue, OrdersQueue, jms/orders, 1048576]", rows(f, "10.3",
        "JMSQueueConfig", "ms1", "JNDIName;BytesMaximum"));
  }

  @Test
  public void aFailedCollectionFromNineOnClosesItsConnection() throws Exception
  {
    // Counted once before the loop, so after each failure the server must hold no more connections
    // than at the start.
    int open = s_server.getConnectionIds().length;
    for (Fetchlet f : new Fetchlet[] { new WLFetchlet(), new WLECMFetchlet() })
      try
      {
        // Bad=Type makes each collection fail with FetchletException.
        rows(f, "10.3", "Bad=Type", "ms1", "Name");
        fail();
      } catch (FetchletException e)
      {
        assertEquals(open, s_server.getConnectionIds().length);
      }
  }

  @Test
  public void ecmRowsForServerApplicationPoolAndResourcesInBothPaths() throws Exception
  {
    for (String version : new String[] { "10.3", "8.1" })
    {
      WLECMFetchlet f = new WLECMFetchlet();
      assertEquals("[ms1, 7003]", rows(f, version, "Server", "ms1", "Name;ListenPort"));
      assertEquals("[shop, /apps/shop.ear]", rows(f, version, "Application", "ms1", "Name;Path"));
      assertEquals("[ShopPool, org.postgresql.Driver]", rows(f, version, "JDBCConnectionPool", "ms1",
          "Name;DriverName"));
    }
    // ResourceConfig is where the paths differ: 8.1 gives the heap bounds as two values, 10.3 the
    // raw JVM arguments that hold them.
    assertEquals("[256, 512]", rows(new WLECMFetchlet(), "8.1", "ResourceConfig", "ms1", "MinHeap"));
    assertEquals("[-Xms256m -Xmx512m]", rows(new WLECMFetchlet(), "10.3", "ResourceConfig", "ms1",
        "Arguments"));
  }
}
