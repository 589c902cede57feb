package oracle.sysman.emSDK.emd.comm;

import oracle.sysman.emSDK.emd.dtd.MetricResult;
import oracle.sysman.emSDK.xml.XmlPrintWriter;

/**
 * The answer to one metric request: a result, an error, or neither.
 */
public class MetricDataResp
{
  private MetricResult m_result;

  private MetricGetException m_error;

  public MetricDataResp()
  {
  }

  public MetricDataResp(MetricResult result)
  {
    m_result = result;
  }

  public MetricDataResp(MetricGetException error)
  {
    m_error = error;
  }

  public void setResult(MetricResult result)
  {
    m_result = result;
  }

  public void setMGError(MetricGetException error)
  {
    m_error = error;
  }

  /**
   * Writes the whole &lt;GetMDRes&gt; block: the error if there is one, else the result.
   */
  public void writeResponseXml(XmlPrintWriter pw)
  {
    pw.println("<GetMDRes>");
    if (m_error != null)
      m_error.printXml(pw);
    else if (m_result != null)
      m_result.printXml(pw);
    pw.println("</GetMDRes>");
    pw.flush();
  }
}
