/*
 * Tests FetchletWrapper, which reads property lines naming a class and a static method, calls the
 * method and writes its rows as GetMDRes XML. Each test gets its own state directory. Run.main is
 * given the property text, the two wrapper class names and that directory, and the text it returns
 * is compared; FetchletWrapper.getMetric is also called directly. The last test writes an agent
 * configuration and a wallet into the state directory and checks that the key read back from the
 * wallet goes with a metric-data post.
 */
package oracle.sysman.emd.fetchlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import oracle.sysman.emSDK.emd.comm.EMDClient;
import oracle.sysman.emSDK.emd.comm.MetricDataResp;
import oracle.sysman.emSDK.emd.dtd.MetricResult;
import oracle.sysman.util.jdk.StringUtil;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class FetchletWrapperTest
{
  private static final String WRAPPER = "oracle.sysman.emd.fetchlets.FetchletWrapper";

  private static final String JAVA_WRAPPER = "oracle.sysman.emd.fetchlets.JavaWrapperFetchlet";

  /**
   * JUnit makes a new instance for each test, so each test gets a fresh temporary directory.
   */
  private final String m_state = Files.createTempDirectory("state").toString();

  /**
   * The field initializer can throw IOException, so a constructor that declares the exception is
   * needed.
   */
  public FetchletWrapperTest() throws Exception
  {
  }

  @Test
  public void mainPrintsTheRowsOfTheMethodEscaped() throws Exception
  {
    // Worked example: the names ab and c<d& give one row each, the name and its length 2 and 4,
    // and the less-than sign and ampersand come out escaped.
    String out = Run.main("class=example.ExampleRows\nmethod=rows\nnames=ab,c<d&\n", WRAPPER,
        JAVA_WRAPPER, m_state);
    assertEquals("<GetMDRes>\n<Result>\n<Row><V>ab</V><V>2</V></Row>\n"
        + "<Row><V>c&lt;d&amp;</V><V>4</V></Row>\n</Result>\n</GetMDRes>\n", out);
  }

  @Test
  public void mainAnswersALineWithoutEqualsWithCode2AndAMissingMethodWithCode3() throws Exception
  {
    // A line without an equals sign is answered with error code 2 and quotes the line.
    assertEquals("<GetMDRes>\n<Error code=\"2\">Bad arguments passed in: bad</Error>\n</GetMDRes>\n",
        Run.main("class=example.ExampleRows\nbad\n", WRAPPER, JAVA_WRAPPER, m_state));
    // Naming a class but no method gives error code 3.
    String out = Run.main("class=example.ExampleRows\n", WRAPPER, JAVA_WRAPPER, m_state);
    assertTrue(out, out.contains("<Error code=\"3\">") && out.contains("missing method"));
  }

  /**
   * Called by the wrapper through method=echo; it returns one row holding the long property.
   */
  public static String[][] echo(Properties p)
  {
    return new String[][] { { p.getProperty("long") } };
  }

  @Test
  public void agentCallJoinsAMultiLineValueWithSpaces()
  {
    // The lines between __BeginProp__ and __EndProp__ are each joined with a leading space, so l1
    // and l2 become " l1 l2".
    String xml = FetchletWrapper.getMetric(JAVA_WRAPPER, m_state, "class="
        + getClass().getName() + "\nmethod=echo\nlong=__BeginProp__\nl1\nl2\n__EndProp__\n");
    assertTrue(xml, xml.contains("<V> l1 l2</V>"));
  }

  @Test
  public void aMultiLineValueThatEndsAtOnceIsEmpty() throws Exception
  {
    // An empty block gives an empty name of length 0, both by the direct call and through main.
    String props = "class=example.ExampleRows\nmethod=rows\nnames=__BeginProp__\n__EndProp__\n";
    String row = "<Row><V></V><V>0</V></Row>";
    assertTrue(FetchletWrapper.getMetric(JAVA_WRAPPER, m_state, props).contains(row));
    String out = Run.main(props, WRAPPER, JAVA_WRAPPER, m_state);
    assertTrue(out, out.contains(row));
  }

  @Test
  public void unsetColumnsKeepTheirPlace() throws Exception
  {
    MetricResult r = new MetricResult();
    // Only column 2 is set, so columns 0 and 1 must still be written as null values to keep x in
    // third place.
    r.addValueRow().setValue(2, "x");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new MetricDataResp(r).writeResponseXml(new oracle.sysman.emSDK.xml.XmlPrintWriter(out, true));
    assertTrue(out.toString(), out.toString().contains(
        "<Row><V null=\"true\"/><V null=\"true\"/><V>x</V></Row>"));
  }

  @Test
  public void agentCallSetsUpTheHandshakeWithTheDecipheredKey() throws Exception
  {
    File wallet = new File(m_state, "wallet");
    new File(m_state, "sysman/config").mkdirs();
    wallet.mkdirs();
    try (FileWriter w = new FileWriter(new File(m_state, "sysman/config/emd.properties")))
    {
      w.write("agentVersion=10.2\nemdWalletDest=" + wallet + "\nemdRootCertLoc=none\n");
    }
    Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
    // The commKey is made with the same AES/ECB/PKCS5 settings and key as Verifier and written as
    // two hex digits per byte, so the wrapper can decipher it.
    c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(StringUtil
        .asciiStringToByteArray("656d642d6167656e742d6b65792d3031"), "AES"));
    StringBuilder hex = new StringBuilder();
    for (byte b : c.doFinal("secret-key".getBytes()))
      hex.append(String.format("%02x", b));
    try (FileWriter w = new FileWriter(new File(wallet, "repoconn.ora")))
    {
      w.write("commKey=" + hex + "\n");
    }
    // Clearing the flag makes the next getMetric initialize again and read the files just written.
    FetchletWrapper.bEMDInitialized = false;
    // The call is made for its initialization; its result is not checked.
    FetchletWrapper.getMetric(JAVA_WRAPPER, m_state, "class=x\n");
    ByteArrayOutputStream seen = new ByteArrayOutputStream();
    HttpServer server = agent.AgentReceiver.start(0, "secret-key", new PrintStream(seen, true));
    try
    {
      EMDClient.createRemoteEMDClient("http://127.0.0.1:" + server.getAddress().getPort() + "/emd")
          .postMetricData(1, 2, new MetricDataResp());
    } finally
    {
      server.stop(0);
      // The handshake host is cleared after the post so later tests do not start with it set.
      EMDClient.setHandshakeHost(null);
    }
    // The receiver must have seen the post carrying the deciphered key.
    assertTrue(seen.toString(), seen.toString().startsWith("POST childId=1&reqId=2 key=secret-key\n"));
  }
}
