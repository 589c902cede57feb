package oracle.sysman.emSDK.emd.dtd;

import java.util.Vector;

import oracle.sysman.emSDK.xml.XmlPrintWriter;

/**
 * The rows that one metric collection returns.
 */
public class MetricResult
{
  private Vector m_rows;

  public MetricResult()
  {
    m_rows = new Vector();
  }

  /**
   * Starts with no rows; the hint only sizes the row list.
   */
  public MetricResult(int sizeHint)
  {
    m_rows = new Vector(Math.max(sizeHint, 1));
  }

  public ValueRow addValueRow()
  {
    ValueRow row = new ValueRow();
    m_rows.addElement(row);
    return row;
  }

  /**
   * Adds a row whose columns 0 to cols-1 are present and unset.
   */
  public ValueRow addValueRow(int cols)
  {
    ValueRow row = addValueRow();
    row.getValues().setSize(cols);
    return row;
  }

  /**
   * The live row list: callers may resize it and replace rows in it.
   */
  public Vector getValueRows()
  {
    return m_rows;
  }

  /**
   * Writes the rows as &lt;Result&gt;&lt;Row&gt;&lt;V&gt;value&lt;/V&gt;... with values escaped;
   * an unset column is written as &lt;V null="true"/&gt; so that later columns keep their place.
   */
  public void printXml(XmlPrintWriter pw)
  {
    pw.println("<Result>");
    for (int r = 0; r < m_rows.size(); r++)
    {
      ValueRow row = (ValueRow) m_rows.get(r);
      pw.print("<Row>");
      if (row != null)
      {
        Vector values = row.getValues();
        for (int c = 0; c < values.size(); c++)
        {
          Object value = values.get(c);
          if (value == null)
            pw.print("<V null=\"true\"/>");
          else
            pw.print("<V>" + XmlPrintWriter.escape(value.toString()) + "</V>");
        }
      }
      pw.println("</Row>");
    }
    pw.println("</Result>");
    pw.flush();
  }
}
