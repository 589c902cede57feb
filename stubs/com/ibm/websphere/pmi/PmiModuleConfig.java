/* Stand-in for the application server's PmiModuleConfig: the PMI configuration of one module type. */
package com.ibm.websphere.pmi;

public class PmiModuleConfig implements java.io.Serializable
{
  final String m_type;

  public PmiModuleConfig(String type)
  {
    m_type = type;
  }
}
