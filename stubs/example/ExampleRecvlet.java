/*
 * An example recvlet, standing in for a user's own: on start() it reports, for each metric added,
 * one row of the metric's properties (name, value), and it hands each threshold it is given back
 * through reportThreshold. removeMetric and removeTarget drop the metrics they name.
 */
package example;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import oracle.sysman.emSDK.emd.dtd.Condition;
import oracle.sysman.emSDK.emd.dtd.MetricResult;
import oracle.sysman.emSDK.emd.dtd.ValueRow;
import oracle.sysman.emSDK.emd.recvlet.Recvlet;
import oracle.sysman.emSDK.emd.recvlet.RecvletCallbacks;
import oracle.sysman.emSDK.emd.recvlet.RecvletException;

public class ExampleRecvlet implements Recvlet
{
  private RecvletCallbacks m_callbacks;

  private final List<Object[]> m_metrics = new ArrayList<Object[]>();

  public void init(RecvletCallbacks callbacks)
  {
    m_callbacks = callbacks;
  }

  public void addMetric(String targetName, String targetType, String metricName, Properties props)
    throws RecvletException
  {
    m_metrics.add(new Object[] { targetName, targetType, metricName, props });
  }

  public void start() throws RecvletException
  {
    for (Object[] m : m_metrics)
    {
      MetricResult result = new MetricResult();
      Properties props = (Properties) m[3];
      for (String name : props.stringPropertyNames())
      {
        ValueRow row = result.addValueRow();
        row.setValue(0, name);
        row.setValue(1, props.getProperty(name));
      }
      m_callbacks.reportData(this, (String) m[0], (String) m[1], (String) m[2], result);
    }
  }

  public void setThreshold(String targetName, String targetType, String metricName,
      String columnName, Condition condition) throws RecvletException
  {
    m_callbacks.reportThreshold(this, targetName, targetType, metricName, condition);
  }

  public void removeMetric(String targetName, String targetType, String metricName)
  {
    m_metrics.removeIf(m -> m[0].equals(targetName) && m[1].equals(targetType)
        && m[2].equals(metricName));
  }

  public int refreshState(String targetName, String targetType, int discardTime)
  {
    return 0;
  }

  public void removeTarget(String targetName, String targetType)
  {
    m_metrics.removeIf(m -> m[0].equals(targetName) && m[1].equals(targetType));
  }

  public boolean supportsLike(String targetName, String targetType, String metricName)
  {
    return false;
  }

  public void deinit()
  {
  }

  public void composite(String parentName, String parentType, String childName, String childType,
      String association)
  {
  }
}
