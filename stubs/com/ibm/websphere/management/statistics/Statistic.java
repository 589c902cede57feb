/* Stand-in for the application server's PMI Statistic: one named measurement. */
package com.ibm.websphere.management.statistics;

public interface Statistic extends java.io.Serializable
{
  String getName();
}
