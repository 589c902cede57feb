package oracle.sysman.snmp;

import java.util.Arrays;

/**
 * An object identifier: its sub-identifiers, written dotted without a leading dot.
 */
public class SnmpOid
{
  private int[] m_subIds;

  public SnmpOid(String dotted)
  {
    this(new org.snmp4j.smi.OID(dotted.startsWith(".") ? dotted.substring(1) : dotted).getValue());
  }

  public SnmpOid(int[] subIds)
  {
    m_subIds = subIds.clone();
  }

  public int getSubIdNum()
  {
    return m_subIds.length;
  }

  public int[] getSubIds()
  {
    return m_subIds.clone();
  }

  /**
   * True when len sub-identifiers of this OID from offset equal those of other from otherOffset;
   * false when either range runs past its OID.
   */
  public boolean regionMatches(int offset, SnmpOid other, int otherOffset, int len)
  {
    if (offset < 0 || otherOffset < 0 || offset + len > m_subIds.length
        || otherOffset + len > other.m_subIds.length)
      return false;
    for (int i = 0; i < len; i++)
      if (m_subIds[offset + i] != other.m_subIds[otherOffset + i])
        return false;
    return true;
  }

  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < m_subIds.length; i++)
      sb.append(i == 0 ? "" : ".").append(m_subIds[i] & 0xffffffffL);
    return sb.toString();
  }

  public boolean equals(Object o)
  {
    return (o instanceof SnmpOid) && Arrays.equals(m_subIds, ((SnmpOid) o).m_subIds);
  }

  public int hashCode()
  {
    return Arrays.hashCode(m_subIds);
  }
}
