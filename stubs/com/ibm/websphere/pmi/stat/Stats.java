/* Stand-in for the application server's PMI Stats: the statistics of one MBean. */
package com.ibm.websphere.pmi.stat;

import com.ibm.websphere.management.statistics.Statistic;
import com.ibm.websphere.pmi.PmiModuleConfig;

public class Stats implements java.io.Serializable
{
  private final Statistic[] m_statistics;

  private PmiModuleConfig m_config;

  public Stats(Statistic[] statistics)
  {
    m_statistics = statistics;
  }

  public void setConfig(PmiModuleConfig config)
  {
    m_config = config;
  }

  public Statistic[] getStatistics()
  {
    return m_statistics;
  }
}
