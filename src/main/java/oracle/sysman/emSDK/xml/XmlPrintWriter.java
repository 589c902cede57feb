/*
 * Provides a UTF-8 PrintWriter and static helpers that render Alert, Condition and MetricResult as
 * XML text. Map-based objects become one empty element through element, which passes values
 * through escape. A MetricResult prints itself into a byte buffer that is then decoded as UTF-8.
 */
package oracle.sysman.emSDK.xml;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import oracle.sysman.emSDK.emd.dtd.Alert;
import oracle.sysman.emSDK.emd.dtd.Condition;
import oracle.sysman.emSDK.emd.dtd.MetricResult;

/**
 * A PrintWriter that writes UTF-8, and the XML text of the objects sent to the agent.
 */
public class XmlPrintWriter extends PrintWriter
{
  public XmlPrintWriter(OutputStream out, boolean autoFlush)
  {
    // Fixing UTF-8 here matches the charset=UTF-8 content type that EMDClient declares.
    super(new OutputStreamWriter(out, StandardCharsets.UTF_8), autoFlush);
  }

  /**
   * Escapes the five XML special characters.
   */
  public static String escape(String s)
  {
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      switch (c)
      {
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '&': sb.append("&amp;"); break;
        case '"': sb.append("&quot;"); break;
        // Escaping both quote kinds makes the text safe inside either quote style; for example,
        // a<b&"c" becomes a&lt;b&amp;&quot;c&quot;.
        case '\'': sb.append("&apos;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  public static String getXmlStr(Alert alert)
  {
    // A null object yields null, not an empty element.
    return (alert == null) ? null : element("Alert", alert);
  }

  public static String getXmlStr(Condition condition)
  {
    return (condition == null) ? null : element("Condition", condition);
  }

  public static String getXmlStr(MetricResult result)
  {
    if (result == null)
      return null;
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    result.printXml(new XmlPrintWriter(baos, true));
    // The autoFlush setting and printXml's own flush have pushed every byte into baos before it is
    // read.
    return new String(baos.toByteArray(), StandardCharsets.UTF_8);
  }

  /**
   * An empty element with one attribute per entry, e.g. &lt;Condition operator="GT"/&gt;.
   */
  private static String element(String name, Map<String, String> attributes)
  {
    StringBuilder sb = new StringBuilder("<" + name);
    for (Map.Entry<String, String> e : attributes.entrySet())
      sb.append(' ').append(e.getKey()).append("=\"").append(escape(e.getValue())).append('"');
    return sb.append("/>").toString();
  }
}
