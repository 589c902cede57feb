package oracle.sysman.snmp;

/**
 * An OID with the value the agent returned for it.
 */
public class SnmpVarBind
{
  private SnmpOid m_oid;

  private SnmpVar m_var;

  SnmpVarBind(SnmpOid oid, SnmpVar var)
  {
    m_oid = oid;
    m_var = var;
  }

  public SnmpOid getOid()
  {
    return m_oid;
  }

  public SnmpVar getVar()
  {
    return m_var;
  }

  public String toString()
  {
    return m_oid + " = " + m_var;
  }
}
