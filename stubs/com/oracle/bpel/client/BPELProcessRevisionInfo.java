/* Stand-in for the process manager client's BPELProcessRevisionInfo: state, lifecycle and deploy time of a process revision. */
package com.oracle.bpel.client;

public class BPELProcessRevisionInfo extends BPELProcessId
{
  final int m_state;

  final int m_lifecycle;

  final long m_deployTimestamp;

  public BPELProcessRevisionInfo(String domainId, String processId, String revisionTag, int state,
      int lifecycle, long deployTimestamp)
  {
    super(domainId, processId, revisionTag);
    m_state = state;
    m_lifecycle = lifecycle;
    m_deployTimestamp = deployTimestamp;
  }

  public int getState()
  {
    return m_state;
  }

  public int getLifecycle()
  {
    return m_lifecycle;
  }

  public long getDeployTimestamp()
  {
    return m_deployTimestamp;
  }
}
