/* Stand-in for the application server's RangeStatistic. */
package com.ibm.websphere.management.statistics;

public interface RangeStatistic extends Statistic
{
  long getCurrent();
}
