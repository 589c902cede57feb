/*
 * Tests two fetchlets that load their code through class loaders. FormsFetchletMain reads a
 * recording, finds its Forms version and runs it in the fetchlet of that version under emdRoot.
 * JMXFetchletWrapper only works once log4j-core.jar is on java.class.path, and it must hand back
 * the thread's context class loader unchanged whether the call succeeds or fails.
 */
package oracle.sysman.emd.fetchlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.rmi.registry.LocateRegistry;
import java.util.Properties;

import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import oracle.sysman.emSDK.emd.dtd.MetricResult;
import oracle.sysman.emSDK.emd.dtd.ValueRow;
import oracle.sysman.emSDK.emd.fetchlet.FetchletException;
import oracle.sysman.emd.fetchlets.JMX.JMXFetchletWrapper;

import org.junit.Test;

public class ClassLoaderFetchletsTest
{
  private static final File EMD_ROOT = new File("target/emdroot");

  private MetricResult forms(String recordingFile) throws Exception
  {
    Properties p = new Properties();
    p.setProperty("emdRoot", EMD_ROOT.getAbsolutePath());
    // The whole recording file goes in as the text of one property.
    p.setProperty("FormsRecording", new String(Files.readAllBytes(new File("stubs/forms/"
        + recordingFile).toPath())));
    return new FormsFetchletMain().getMetric(p);
  }

  @Test
  public void formsRecordingsRunInTheFetchletOfTheirVersion() throws Exception
  {
    MetricResult r = forms("recording-10.1.2.txt");
    assertEquals(3, r.getValueRows().size());
    assertEquals("[2, query customer 42, forms]", ((ValueRow) r.getValueRows().get(1)).getValues()
        .toString());
    // A 6.0.8 recording runs in a different fetchlet, which names itself forms6i in the third
    // column.
    r = forms("recording-6.0.8.txt");
    assertEquals("[1, open stock, forms6i]", ((ValueRow) r.getValueRows().get(0)).getValues()
        .toString());
  }

  @Test
  public void aVersionWithoutAFolderIsNotSupported() throws Exception
  {
    // The recording is built by hand as the test expects it: a UTF string holding the version,
    // gzipped, then Base64-encoded, with nothing after it.
    java.io.ByteArrayOutputStream raw = new java.io.ByteArrayOutputStream();
    try (java.io.DataOutputStream out = new java.io.DataOutputStream(
        new java.util.zip.GZIPOutputStream(raw)))
    {
      out.writeUTF("9.0.4");
    }
    Properties p = new Properties();
    p.setProperty("emdRoot", EMD_ROOT.getAbsolutePath());
    p.setProperty("FormsRecording", java.util.Base64.getEncoder().encodeToString(raw.toByteArray()));
    try
    {
      new FormsFetchletMain().getMetric(p);
      fail();
    } catch (FetchletException e)
    {
      // 9.0.4 has no fetchlet folder under emdRoot, so the version is refused by name.
      assertEquals("Forms version not supported: 9.0.4", e.getMessage());
    }
  }

  @Test
  public void jmxWrapperReadsAttributesAndRestoresTheClassLoader() throws Exception
  {
    int port;
    port = Run.freePort();
    // The RMI registry on the port lets the jndi part of the service URL resolve to the connector
    // server.
    LocateRegistry.createRegistry(port);
    JMXConnectorServer server = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL(
        "service:jmx:rmi:///jndi/rmi://127.0.0.1:" + port + "/jmxrmi"), null, ManagementFactory
        .getPlatformMBeanServer());
    server.start();
    try
    {
      // Without the jar the wrapper is expected to fail with a StringIndexOutOfBounds message.
      new JMXFetchletWrapper().getMetric(new Properties()); // no log4j-core.jar on the class path
      fail();
    } catch (FetchletException e)
    {
      assertTrue(e.getMessage(), e.getMessage().startsWith("java.lang.StringIndexOutOfBounds"));
    }
    String cp = System.getProperty("java.class.path");
    // The jar is appended to java.class.path, and the finally block puts the old value back so
    // later tests see the original path.
    System.setProperty("java.class.path", cp + File.pathSeparator
        + new File("target/jlib/log4j-core.jar").getAbsolutePath());
    ClassLoader before = Thread.currentThread().getContextClassLoader();
    try
    {
      Properties p = new Properties();
      p.setProperty("MachineName", "127.0.0.1");
      p.setProperty("Port", String.valueOf(port));
      p.setProperty("metric", "java.lang:type=Threading");
      // Worked example: column 0 is the object name, then one column per name, so four names give
      // five values; Missing is not an attribute and gives null at index 2, and the AllThreadIds
      // array is joined with commas at index 4.
      p.setProperty("columnOrder",
          "ThreadCount;Missing;ThreadContentionMonitoringSupported;AllThreadIds");
      JMXFetchletWrapper wrapper = new JMXFetchletWrapper();
      ValueRow row = (ValueRow) wrapper.getMetric(p).getValueRows().get(0);
      assertEquals("java.lang:type=Threading", row.getValue(0));
      assertTrue(Integer.parseInt(row.getValue(1)) > 0);
      assertEquals(null, row.getValue(2));
      assertTrue(row.getValue(4), row.getValue(4).matches("\\d+(,\\d+)+"));
      assertEquals(5, row.getValues().size());
      // The context class loader must be the same object as before the call.
      assertSame(before, Thread.currentThread().getContextClassLoader());
      // Nothing listens on port 1, so the call fails with Connection refused, and the next check
      // shows the class loader is restored on that path too.
      p.setProperty("Port", "1");
      try
      {
        wrapper.getMetric(p);
        fail();
      } catch (FetchletException e)
      {
        assertTrue(e.getMessage(), e.getMessage().contains("Connection refused"));
      }
      assertSame(before, Thread.currentThread().getContextClassLoader());
    } finally
    {
      System.setProperty("java.class.path", cp);
      server.stop();
    }
  }
}
