package oracle.sysman.snmp;

import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.Variable;

/**
 * A value an agent returned.
 */
public class SnmpVar
{
  private Variable m_var;

  SnmpVar(Variable var)
  {
    m_var = var;
  }

  /**
   * The SNMP syntax tag of the value (for example 4 for an octet string).
   */
  public int getType()
  {
    return m_var.getSyntax();
  }

  /**
   * The value as text; time ticks as their number of hundredths of a second.
   */
  public String toString()
  {
    if (m_var instanceof TimeTicks)
      return String.valueOf(((TimeTicks) m_var).getValue());
    return m_var.toString();
  }
}
