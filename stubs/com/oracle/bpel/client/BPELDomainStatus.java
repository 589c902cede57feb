/* Stand-in for the process manager client's BPELDomainStatus: one domain and its state. */
package com.oracle.bpel.client;

public class BPELDomainStatus
{
  private final String m_domainId;

  private final int m_state;

  public BPELDomainStatus(String domainId, int state)
  {
    m_domainId = domainId;
    m_state = state;
  }

  public String getDomainId()
  {
    return m_domainId;
  }

  public int getState()
  {
    return m_state;
  }
}
