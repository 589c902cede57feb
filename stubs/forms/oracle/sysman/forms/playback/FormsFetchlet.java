/*
 * Stands in for the Forms playback fetchlet (the Forms server can't run here), built into
 * formsFetchlet.jar. It reads the recording stream that FormsFetchletMain leaves in the request
 * under FormsRecording, positioned after the version: one action per line, and returns a row per
 * action: step, action, and the client that replays it.
 */
package oracle.sysman.forms.playback;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import oracle.sysman.emSDK.emd.dtd.MetricResult;
import oracle.sysman.emSDK.emd.dtd.ValueRow;
import oracle.sysman.emSDK.emd.fetchlet.Fetchlet;
import oracle.sysman.emSDK.emd.fetchlet.FetchletException;

public class FormsFetchlet implements Fetchlet
{
  protected String client()
  {
    return "forms";
  }

  public MetricResult getMetric(Properties request) throws FetchletException
  {
    try
    {
      BufferedReader in = new BufferedReader(new InputStreamReader((InputStream) request
          .get("FormsRecording"), StandardCharsets.UTF_8));
      MetricResult result = new MetricResult();
      int step = 0;
      for (String line; (line = in.readLine()) != null;)
        if (line.trim().length() > 0)
        {
          ValueRow row = result.addValueRow();
          row.setValue(0, ++step);
          row.setValue(1, line.trim());
          row.setValue(2, client());
        }
      return result;
    } catch (IOException e)
    {
      throw new FetchletException(e);
    }
  }
}
