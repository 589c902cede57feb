/*
 * Declares the calls an agent makes on a recvlet: init hands over the RecvletCallbacks it reports
 * through, and the other calls add or remove metrics and targets, link targets, set thresholds,
 * refresh state and start or end the recvlet. Every call except supportsLike can fail with
 * RecvletException.
 */
package oracle.sysman.emSDK.emd.recvlet;

import java.util.Properties;

import oracle.sysman.emSDK.emd.dtd.Condition;

/**
 * A plug-in that collects metrics on its own schedule and reports them through RecvletCallbacks.
 */
public interface Recvlet
{
  void init(RecvletCallbacks callbacks) throws RecvletException;

  void addMetric(String targetName, String targetType, String metricName, Properties props)
    throws RecvletException;

  void removeMetric(String targetName, String targetType, String metricName)
    throws RecvletException;

  int refreshState(String targetName, String targetType, int discardTime) throws RecvletException;

  void removeTarget(String targetName, String targetType) throws RecvletException;

  boolean supportsLike(String targetName, String targetType, String metricName);

  void start() throws RecvletException;

  void deinit() throws RecvletException;

  void composite(String parentName, String parentType, String childName, String childType,
      String association) throws RecvletException;

  /**
   * The threshold arrives as a Condition map, the attribute form that DelegatingHandler parses and
   * XmlPrintWriter writes.
   */
  void setThreshold(String targetName, String targetType, String metricName, String columnName,
      Condition condition) throws RecvletException;
}
