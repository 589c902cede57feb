/* Stand-in for the process manager client's BPELProcessId: domain, process and revision of a process. */
package com.oracle.bpel.client;

public class BPELProcessId
{
  final String m_domainId;

  final String m_processId;

  final String m_revisionTag;

  public BPELProcessId(String domainId, String processId, String revisionTag)
  {
    m_domainId = domainId;
    m_processId = processId;
    m_revisionTag = revisionTag;
  }

  public Object getDomainId()
  {
    return m_domainId;
  }

  public Object getProcessId()
  {
    return m_processId;
  }

  public Object getRevisionTag()
  {
    return m_revisionTag;
  }
}
