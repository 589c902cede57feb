/* Stand-in for the application server's PerfModules: finds the PMI configuration of an MBean by its type key. */
package com.ibm.websphere.pmi;

import javax.management.ObjectName;

public class PerfModules
{
  public static PmiModuleConfig findConfig(PmiModuleConfig[] configs, ObjectName mbean)
  {
    for (int i = 0; i < configs.length; i++)
      if (configs[i].m_type.equals(mbean.getKeyProperty("type")))
        return configs[i];
    return null;
  }
}
