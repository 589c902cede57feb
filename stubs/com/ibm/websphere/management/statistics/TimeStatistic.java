/* Stand-in for the application server's TimeStatistic. */
package com.ibm.websphere.management.statistics;

public interface TimeStatistic extends Statistic
{
  long getTotalTime();
}
