package oracle.sysman.emSDK.emd.fetchlet;

import java.util.Properties;

import oracle.sysman.emSDK.emd.dtd.MetricResult;

/**
 * A plug-in that collects one metric from its properties and returns the rows.
 */
public interface Fetchlet
{
  MetricResult getMetric(Properties parameters) throws FetchletException;
}
