/*
 * Tests RecvletWrapper's static entry points, which take a recvlet class name and return null on
 * success or <code>message on failure. It also tests the wrapper's main, run in a separate JVM,
 * and its properties parsing. Recording is the recvlet that the in-process tests name: it keeps
 * the last condition and makes addMetric fail with code 5.
 */
package oracle.sysman.emd.recvlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import oracle.sysman.emSDK.emd.dtd.Condition;
import oracle.sysman.emSDK.emd.recvlet.RecvletException;
import oracle.sysman.emSDK.xml.XmlPrintWriter;
import oracle.sysman.emd.fetchlets.Run;

import org.junit.Test;

import example.ExampleRecvlet;

public class RecvletWrapperTest
{
  /** Records the condition it is given before handing it back. */
  public static class Recording extends ExampleRecvlet
  {
    /**
     * Static because the wrapper creates its own instance from the class name; each test reads it
     * right after its own call.
     */
    static Condition s_condition;

    public void setThreshold(String tn, String tt, String mn, String col, Condition c)
      throws RecvletException
    {
      s_condition = c;
      super.setThreshold(tn, tt, mn, col, c);
    }

    public void addMetric(String tn, String tt, String mn, Properties props)
      throws RecvletException
    {
      RecvletException e = new RecvletException("no metric " + mn);
      e.setErrCode(5);
      throw e;
    }
  }

  @Test
  public void mainReportsTheDataOfTheAddedMetricToTheNativeSide() throws Exception
  {
    // The child JVM runs without the test classes, so it uses example.ExampleRecvlet, not
    // Recording.
    String out = Run.main("", "oracle.sysman.emd.recvlets.RecvletWrapper",
        "example.ExampleRecvlet", "t1", "host", "cpu", "a=1");
    assertTrue(out, out.contains("\nreportData(example.ExampleRecvlet,t1,host,cpu,<Result>\n"
        + "<Row><V>a</V><V>1</V></Row>\n</Result>\n)\n"));
  }

  @Test
  public void aThresholdComesBackWithTheSameValues()
  {
    String xml = "<Condition column=\"load\" operator=\"GT\" warning=\"80 &amp; up\"/>";
    assertNull(RecvletWrapper.setThreshold(Recording.class.getName(), "t1", "host", "cpu", "load",
        xml));
    assertEquals("80 & up", Recording.s_condition.get("warning"));
    // The parsed &amp; is stored as a plain & and written back escaped, giving the input text
    // again.
    assertEquals(xml, XmlPrintWriter.getXmlStr(Recording.s_condition));
  }

  @Test
  public void aFailingRecvletGivesItsCodeAndMessage()
  {
    assertEquals("<5>no metric cpu", RecvletWrapper.addMetric(Recording.class.getName(), "t1",
        "host", "cpu", null));
    // Failures that do not come from the recvlet, here a parse error or an unknown class, use code
    // -1.
    assertEquals("<-1>org.xml.sax.SAXParseException; lineNumber: 1; columnNumber: 1; "
        + "Content is not allowed in prolog.", RecvletWrapper.setThreshold(Recording.class
        .getName(), "t1", "host", "cpu", "load", "oops"));
    assertEquals("<-1>Could not create instance of recvlet : no.Such", RecvletWrapper.addMetric(
        "no.Such", "t1", "host", "cpu", null));
    assertFalse(RecvletWrapper.supportsLike("no.Such", "t1", "host", "cpu"));
  }

  @Test
  public void propertiesTextJoinsExtendedValues() throws Exception
  {
    Properties p = RecvletWrapper.getProperties("a=1\nb=__BeginProp__\nx\ny\n__EndProp__\nc=\n");
    assertEquals("1", p.get("a"));
    // Lines between the markers are joined, each after a space, so x and y give " x y".
    assertEquals(" x y", p.get("b"));
    assertEquals("", p.get("c"));
  }
}
