/*
 * Tests JBossFetchlet against a JMX connector server started by AppServer on a free port with the
 * MBeans from a data file. Each test stops the server in a finally block. The first test reads
 * named attributes and pool statistics; the second uses a data file that asks for credentials.
 */
package oracle.sysman.emd.fetchlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import javax.management.remote.JMXConnectorServer;

import oracle.sysman.emSDK.emd.fetchlet.FetchletException;

import org.junit.Test;

import appserver.AppServer;

public class JBossFetchletTest
{
  private static Properties request(int port)
  {
    Properties p = new Properties();
    p.setProperty("Hostname", "127.0.0.1");
    p.setProperty("Port", String.valueOf(port));
    return p;
  }

  @Test
  public void readsAttributesAndThePoolStatisticsOfEachResource() throws Exception
  {
    int port = Run.freePort();
    JMXConnectorServer server = AppServer.start(port, "stubs/appserver/data/jboss.txt");
    try
    {
      Properties p = request(port);
      p.setProperty("metric", "Catalina:type=StringCache");
      // Worked example: cacheSiz is not an attribute of the MBean, so its column is empty and the
      // row is [120, 100, ].
      p.setProperty("attributes", "accessCount,hitCount,cacheSiz");
      assertEquals("[120, 100, ]", Run.rows(new JBossFetchlet().getMetric(p)));
      p = request(port);
      // The query matches every JCAResource MBean, giving one row per resource.
      p.setProperty("query", "jboss.management.local:j2eeType=JCAResource,*");
      p.setProperty("attributes", "Name,objectName");
      // Statistics are separated by bars and give a name, a colon and fields separated by commas,
      // so CreateCount, WaitTime with two fields and PoolSize give four values: 4, 3, 9 and 5 for
      // DefaultDS.
      p.setProperty("statsAttributes", "CreateCount:Count|WaitTime:Count,MaxTime|PoolSize:Current");
      String rows = Run.rows(new JBossFetchlet().getMetric(p));
      assertEquals(rows, true, rows.contains("[DefaultDS, jboss.management.local:j2eeType=JCAResource,"
          + "name=DefaultDS, 4, 3, 9, 5]") && rows.contains("[OrdersDS, "));
      // Without attributes only the four statistics columns remain in each row.
      p.remove("attributes");
      rows = Run.rows(new JBossFetchlet().getMetric(p));
      assertEquals(rows, true, rows.contains("[4, 3, 9, 5]") && rows.contains("[2, 1, 2, 1]"));
    } finally
    {
      server.stop();
    }
  }

  @Test
  public void aUserAndPasswordGoThroughTheLoginFactory() throws Exception
  {
    File data = File.createTempFile("jboss", ".txt");
    // The credentials line makes the server require admin and secret before the one MBean a:type=B
    // with attribute c can be read.
    Files.write(data.toPath(), "credentials admin secret\nmbean a:type=B\nattr c int 7\n".getBytes());
    int port = Run.freePort();
    JMXConnectorServer server = AppServer.start(port, data.getPath());
    try
    {
      Properties p = request(port);
      p.setProperty("metric", "a:type=B");
      p.setProperty("attributes", "c");
      try
      {
        new JBossFetchlet().getMetric(p);
        fail();
      } catch (FetchletException e)
      {
        // Without a user name and password the call must fail with a message that mentions
        // Security.
        assertTrue(e.getMessage(), e.getMessage().contains("Security"));
      }
      p.setProperty("UserName", "admin");
      p.setProperty("password", "secret");
      assertEquals("[7]", Run.rows(new JBossFetchlet().getMetric(p)));
    } finally
    {
      server.stop();
    }
  }
}
