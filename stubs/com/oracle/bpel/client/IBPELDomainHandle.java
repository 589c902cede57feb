/* Stand-in for the process manager client's IBPELDomainHandle: counts of one domain. */
package com.oracle.bpel.client;

public interface IBPELDomainHandle
{
  int getOpenInstanceCount() throws Exception;

  int getClosedInstanceCount() throws Exception;

  int getActiveProcessCount() throws Exception;

  int getRetiredProcessCount() throws Exception;
}
