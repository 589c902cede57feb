package oracle.sysman.emSDK.emd.dtd;

import java.util.Vector;

/**
 * One row of a metric result. Columns are set by index; unset columns keep their place as null.
 */
public class ValueRow
{
  private Vector m_values = new Vector();

  public ValueRow()
  {
  }

  public void setValue(int index, String value)
  {
    if (index >= m_values.size())
      m_values.setSize(index + 1);
    m_values.set(index, value);
  }

  public void setValue(int index, int value)
  {
    setValue(index, String.valueOf(value));
  }

  public void setValue(int index, long value)
  {
    setValue(index, String.valueOf(value));
  }

  public void setValue(int index, float value)
  {
    setValue(index, String.valueOf(value));
  }

  /**
   * Returns null for an unset column or one past the end.
   */
  public String getValue(int index)
  {
    return (index < m_values.size()) ? (String) m_values.get(index) : null;
  }

  /**
   * The live values; its size is the highest set index plus one.
   */
  public Vector getValues()
  {
    return m_values;
  }
}
