package oracle.sysman.emSDK.emd.comm;

import oracle.sysman.emSDK.xml.XmlPrintWriter;

/**
 * A failed metric collection, sent to the agent in place of a result.
 */
public class MetricGetException extends Exception
{
  private int m_code;

  public MetricGetException(int code, String message)
  {
    super(message);
    m_code = code;
  }

  /**
   * Writes &lt;Error code="n"&gt;message&lt;/Error&gt; and flushes.
   */
  public void printXml(XmlPrintWriter pw)
  {
    pw.println("<Error code=\"" + m_code + "\">" + XmlPrintWriter.escape(getMessage()) + "</Error>");
    pw.flush();
  }
}
