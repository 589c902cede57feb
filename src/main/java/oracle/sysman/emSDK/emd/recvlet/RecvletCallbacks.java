/*
 * Declares the calls a recvlet makes to report back: events as Alert maps, data as MetricResult
 * rows, thresholds as Condition maps, and errors or warnings as strings. Each call names the
 * reporting Recvlet and the target, and each can fail with RecvletException.
 */
package oracle.sysman.emSDK.emd.recvlet;

import oracle.sysman.emSDK.emd.dtd.Alert;
import oracle.sysman.emSDK.emd.dtd.Condition;
import oracle.sysman.emSDK.emd.dtd.MetricResult;

/**
 * What a recvlet reports back to the agent.
 */
public interface RecvletCallbacks
{
  void reportEvent(Recvlet recvlet, String targetName, String targetType, String metricName,
      String columnName, Alert alert) throws RecvletException;

  void reportData(Recvlet recvlet, String targetName, String targetType, String metricName,
      MetricResult result) throws RecvletException;

  void reportThreshold(Recvlet recvlet, String targetName, String targetType, String metricName,
      Condition condition) throws RecvletException;

  /**
   * The isWarning flag lets this one call carry both errors and warnings.
   */
  void reportError(Recvlet recvlet, String targetName, String targetType, String metricName,
      String collName, String timestamp, String errMsg, boolean isWarning) throws RecvletException;

  void completedRefresh(Recvlet recvlet, String targetName, String targetType)
    throws RecvletException;

  String digestCompositeKey(Recvlet recvlet, String targetName, String targetType,
      String metricName, String[] keyParts) throws RecvletException;
}
