/* Stand-in for the process manager client's IBPELProcessHandle: one deployed process revision. */
package com.oracle.bpel.client;

public interface IBPELProcessHandle
{
  BPELProcessId getProcessId() throws Exception;

  BPELProcessRevisionInfo getMetaData() throws Exception;

  Descriptor getDescriptor() throws Exception;

  String getProcessModel() throws Exception;

  int getOpenInstanceCount() throws Exception;

  int getClosedInstanceCount() throws Exception;

  /** The deployment descriptor of a process: its partner-link bindings. */
  interface Descriptor
  {
    Bindings getPartnerLinkBindings();
  }

  /** The partner-link bindings of a process. */
  interface Bindings
  {
    java.util.List getPartnerLinkBindings();
  }
}
