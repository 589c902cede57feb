/* Stand-in for the application server's CountStatistic. */
package com.ibm.websphere.management.statistics;

public interface CountStatistic extends Statistic
{
  long getCount();
}
