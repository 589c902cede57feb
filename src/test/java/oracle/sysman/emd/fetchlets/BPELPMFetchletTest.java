/*
 * Tests BPELPMFetchlet against the stub data file that providerURL points to. The request helper
 * builds the shared property set, and rows and row read the value rows back as lists. Each test
 * starts from request and overrides one property, such as the version category, the oracle home,
 * the password or the data file, to take another path through the fetchlet.
 */
package oracle.sysman.emd.fetchlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.Vector;

import oracle.sysman.emSDK.emd.dtd.ValueRow;
import oracle.sysman.emSDK.emd.fetchlet.FetchletException;

import org.junit.Test;

public class BPELPMFetchletTest
{
  private static Properties request(String metric, String data)
  {
    Properties p = new Properties();
    // Every test starts from these values, so a test that changes one of them only tests that one
    // change.
    p.setProperty("contextFactory", "standin");
    p.setProperty("providerURL", "file:" + data);
    p.setProperty("principal", "admin");
    p.setProperty("credential", "welcome1");
    p.setProperty("metric", metric);
    p.setProperty("VersionCategory", "904plus");
    p.setProperty("admin_pwd_1012", "welcome1");
    p.setProperty("oraclehome", "stubs/bpel/oraclehome");
    return p;
  }

  private static Vector rows(Properties p) throws FetchletException
  {
    return new BPELPMFetchlet().getMetric(p).getValueRows();
  }

  private static String row(Vector rows, int i)
  {
    return ((ValueRow) rows.get(i)).getValues().toString();
  }

  @Test
  public void processMetricsCountFaultedInstancesOfStates968InTheWindow() throws Exception
  {
    Vector rows = rows(request("BPELPMProcessMetrics", "stubs/bpel/server.properties"));
    assertEquals(2, rows.size());
    // Only the start and the end of the first row are compared, so the columns in between may take
    // any value.
    assertTrue(row(rows, 0), row(rows, 0).startsWith("[default, LoanFlow(v.1.0), 0, 0, 1.0, "));
    assertTrue(row(rows, 0), row(rows, 0).endsWith(", 2, 5, 2]"));
    rows = rows(request("BPELPMErrorInstanceMetrics", "stubs/bpel/server.properties"));
    assertEquals(2, rows.size());
    // The value 101 in column 2 comes from the stub data file.
    assertEquals("101", ((ValueRow) rows.get(0)).getValue(2));
  }

  @Test
  public void partnerLinksTakeTheSuitcaseWsdlOrTheBindingAndListOperations() throws Exception
  {
    Properties p = request("BPELPMPartnerLinks", "stubs/bpel/server.properties");
    // The 10.1.3 category is the one these partner-link rows are expected under.
    p.setProperty("VersionCategory", "10.1.3");
    Vector rows = rows(p);
    assertEquals("[default, LoanFlow(v.1.0), client, http://127.0.0.1:9700/orabpel/default/"
        + "LoanFlow/1.0/LoanFlow.wsdl, receive[LoanFlow,initiate];]", row(rows, 0));
    assertEquals("[default, LoanFlow(v.1.0), CreditService, http://127.0.0.1:9700/CreditRating?wsdl,"
        + " invoke[CreditRating,process];]", row(rows, 1));
    // With an oracle home that does not exist, the client link is expected to fall back from the
    // LoanFlow.wsdl file URL to a LoanFlow?wsdl URL.
    p.setProperty("oraclehome", "/nonexistent");
    assertTrue(row(rows(p), 0).contains("/orabpel/default/LoanFlow/1.0/LoanFlow?wsdl"));
  }

  @Test
  public void errorInstancesStopAtTen() throws Exception
  {
    // The copy is written under target, so the LoanFlow.bpel copied next to it below sits beside
    // the new data file.
    File data = File.createTempFile("bpel", ".properties", new File("target"));
    StringBuilder extra = new StringBuilder("\ninstances=");
    for (int i = 0; i < 12; i++)
      extra.append(i == 0 ? "" : ",").append(i);
    extra.append('\n');
    // Twelve instances are added, ids 0 to 11, all faulted, so they would give twelve error rows
    // without a cap.
    for (int i = 0; i < 12; i++)
      extra.append("instance.").append(i).append("=default|LoanFlow|1.0|9|faulted|0|0\n");
    Files.write(data.toPath(), (new String(Files.readAllBytes(Paths
        .get("stubs/bpel/server.properties"))) + extra).getBytes());
    // The process file is copied beside the data file so the fetchlet finds it next to the
    // temporary copy.
    Files.copy(Paths.get("stubs/bpel/LoanFlow.bpel"), data.toPath().resolveSibling("LoanFlow.bpel"),
        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    // Twelve faulted instances give only ten rows.
    assertEquals(10, rows(request("BPELPMErrorInstanceMetrics", data.getPath())).size());
  }

  @Test
  public void aBlankCredentialGivesNoRowsAndAWrongPasswordAnError() throws Exception
  {
    Properties p = request("BPELPMServerMetrics", "stubs/bpel/server.properties");
    assertEquals("[/opt/bpel, 10.1.3]", row(rows(p), 0));
    // A wrong admin password must raise a FetchletException whose message mentions Authentication
    // failed.
    p.setProperty("admin_pwd_1012", "bad");
    try
    {
      rows(p);
      fail();
    } catch (FetchletException e)
    {
      assertTrue(e.getMessage(), e.getMessage().contains("Authentication failed"));
    }
    // A blank credential gives an empty result instead of an error.
    p.setProperty("credential", " ");
    assertEquals(0, rows(p).size());
  }
}
