/* Stand-in for the process manager client's Locator: finds the processes and instances of one domain. */
package com.oracle.bpel.client;

import java.util.Properties;

import com.oracle.bpel.client.util.WhereCondition;

public class Locator
{
  private final Model m_model;

  private final String m_domainId;

  /**
   * Unlike the real Locator, this stub ignores the password and authenticates nothing.
   */
  public Locator(String domainId, String password, Properties context) throws Exception
  {
    m_model = Model.load(context);
    m_domainId = domainId;
  }

  public IBPELDomainHandle lookupDomain() throws Exception
  {
    return m_model.domain(m_domainId);
  }

  public IBPELProcessHandle[] listProcesses() throws Exception
  {
    return m_model.processes(m_domainId);
  }

  public IInstanceHandle[] listInstances(WhereCondition cond) throws Exception
  {
    return listInstances(cond, 0, Integer.MAX_VALUE);
  }

  public IInstanceHandle[] listInstances(WhereCondition cond, int offset, int limit)
    throws Exception
  {
    return m_model.instances(m_domainId, cond, offset, limit);
  }
}
