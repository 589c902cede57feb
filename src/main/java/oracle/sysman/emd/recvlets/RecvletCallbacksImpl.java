/*
 * Passes recvlet reports to native code over JNI. Each public callback names the recvlet by its
 * class name and logs the call. It rejects missing required arguments with
 * IllegalArgumentException, turns any SDK object (alert, metric result, condition) into an XML
 * string, and calls the matching RecvletNativeCb method. The native reply then goes to
 * interpretCbResult, which turns any non-null reply into a RecvletException. digestCompositeKey
 * instead returns the native string and fails only when it is null; callers share one instance
 * obtained from getInstance.
 */
package oracle.sysman.emd.recvlets;

import oracle.sysman.emSDK.emd.dtd.Alert;
import oracle.sysman.emSDK.emd.dtd.Condition;
import oracle.sysman.emSDK.emd.dtd.MetricResult;
import oracle.sysman.emSDK.emd.recvlet.Recvlet;
import oracle.sysman.emSDK.emd.recvlet.RecvletCallbacks;
import oracle.sysman.emSDK.emd.recvlet.RecvletException;
import oracle.sysman.emSDK.xml.XmlPrintWriter;

import org.apache.log4j.Category;

/**
 * RecvletCallbacks implementation.  All method calls are delegated
 * to a native JNI library.
 **/

public class RecvletCallbacksImpl implements RecvletCallbacks
{
  /**
   * Logger for the emd.recvlets category, the same category the other recvlet classes use; the
   * static block below ignores any failure to obtain it.
   */
  private static Category s_log = null;

  static
  {
    try
    {
      s_log = Category.getInstance("emd.recvlets");
    }
    catch(Throwable ignore){}
  }

  /**
   * Lazily created shared instance handed out by getInstance.
   */
  private static RecvletCallbacksImpl s_impl = null;

  /** Return an instance of this object **/
  public static synchronized RecvletCallbacksImpl getInstance()
  {
    // The method is synchronized, so two first callers cannot each create an instance; every later
    // call returns the same object.
    if (s_impl == null)
    {
      s_impl = new RecvletCallbacksImpl();
    }
    return s_impl;
  }

  public void reportEvent(Recvlet recvlet, String targetName, String targetType,
                  String metricName, String column_name, Alert alert)
    throws RecvletException
  {
    // Native code knows the recvlet only by its fully qualified runtime class name.
    String recvletName = getRecvletName(recvlet);
    s_log.debug("RecvletCallbacksImpl.reportEvent(" + recvletName + "," + 
                 targetName + "," + targetType + "," + 
                  metricName + "," + column_name + 
                  ",[" + XmlPrintWriter.getXmlStr(alert) + "])");

    // All six arguments are required; the check runs after the debug log, so a rejected call still
    // shows up in the trace.
    if (recvletName == null || targetName == null || targetType == null || 
       metricName == null || column_name == null || alert == null )
    {
       s_log.error("RecvletCallbacksImpl.reportEvent null argument : "  + " recvletName=" + recvletName + " targetName=" + targetName + 
                   " targetType =" + targetType + " metricName =" + metricName + " column_name =" + column_name +
                   " alert = " + alert);
       throw new IllegalArgumentException("Null arg to reportEvent");
    }
    else
    {
      // The alert crosses JNI as an XML string rather than as an object.
      String result = RecvletNativeCb.reportEvent(recvletName, targetName, targetType,
                                       metricName, column_name, XmlPrintWriter.getXmlStr(alert));
      // A null reply means success; any other reply becomes a RecvletException thrown to the
      // caller.
      interpretCbResult(result);
    }
  }

  public void reportData(Recvlet recvlet, String targetName, String targetType,
                  String metricName, MetricResult result)
    throws RecvletException
  {
    String recvletName = getRecvletName(recvlet);
    s_log.debug("RecvletCallbacksImpl.reportData(" + recvletName + "," + 
                 targetName + "," + targetType + "," + metricName + ")");
    if (recvletName == null || targetName == null || targetType == null || 
        metricName == null  || result == null )
    {
      s_log.error("RecvletCallbacksImpl.reportData null argument : "  + " recvletName=" + recvletName + " targetName=" + targetName +
                   " targetType =" + targetType + " metricName =" + metricName + 
                   " result = " + result);  
      throw new IllegalArgumentException("Null arg to reportData");
    }
    else
    {
      // The metric result is sent as XML; the reply is held in cbresult because the name result is
      // taken by the parameter.
      String cbresult = RecvletNativeCb.reportData(recvletName, targetName, targetType,
                                         metricName, XmlPrintWriter.getXmlStr(result));
      interpretCbResult(cbresult);
    }
  }

  public void reportThreshold(Recvlet recvlet, String targetName, String targetType,
                  String metricName, Condition condition)
    throws RecvletException
  {
    String recvletName = getRecvletName(recvlet);
    s_log.debug("RecvletCallbacksImpl.reportThreshold(" + recvletName + "," + 
                 targetName + "," + targetType + "," + metricName + ")");
    if (recvletName == null || targetName == null || targetType == null ||
        metricName == null  || condition == null )
    {
      s_log.error("RecvletCallbacksImpl.reportThreshold null argument : "  + " recvletName=" + recvletName + " targetName=" + targetName +
                  " targetType =" + targetType + " metricName =" + metricName +
                  " condition = " + condition);
      throw new IllegalArgumentException("Null arg to reportThreshold");
    }
    else
    {
      // The threshold condition crosses JNI as an XML string.
      String cbresult =  RecvletNativeCb.reportThreshold(recvletName,targetName, targetType, 
                                      metricName, XmlPrintWriter.getXmlStr(condition));
      interpretCbResult(cbresult);
    }
  }

  public void reportError(Recvlet recvlet, String targetName, String targetType,
                  String metricName, String collName, String timestamp, String errMsg, boolean isWarning)
    throws RecvletException
  {
    String recvletName = getRecvletName(recvlet);
    s_log.debug("RecvletCallbacksImpl.reportError(" + recvletName + "," + 
                 targetName + "," + targetType + "," + 
                  metricName + "," + collName + "," + timestamp + "," + errMsg + "," + isWarning + ")");
    // collName and errMsg are not part of this check and may reach native code as null; isWarning
    // is a primitive and needs none.
    if (recvletName == null || targetName == null || targetType == null || 
        metricName == null  || timestamp == null )
    {
      s_log.error("RecvletCallbacksImpl.reportError null argument : " + " recvletName=" + recvletName + " targetName=" + targetName +
                  " targetType =" + targetType + " metricName =" + metricName +
                  " timestamp = " + timestamp);
      throw new IllegalArgumentException("Null arg to reportError");
    }
    else
    {
      String cbresult = RecvletNativeCb.reportError(recvletName, targetName, targetType,
                                        metricName, collName, timestamp, errMsg, isWarning);
      interpretCbResult(cbresult);
    }
  }

  public void completedRefresh(Recvlet recvlet, String targetName, String targetType)
    throws RecvletException
  {
    String recvletName = getRecvletName(recvlet);
    s_log.debug("RecvletCallbacksImpl.completedRefresh(" +  recvletName + "," + 
                 targetName + "," + targetType + ")");
    if (recvletName == null || targetName == null || targetType == null )
    {
      s_log.error ("RecvletCallbacksImpl.completedRefresh null argument : " + " recvletName=" + recvletName + " targetName=" + targetName +  
                   " targetType =" + targetType);
      throw new IllegalArgumentException("Null arg to completedRefresh");
    }
    else
    {
      // Reports the end of a refresh for one target as a whole, so no metric name is involved.
      String cbresult = RecvletNativeCb.completedRefresh(recvletName, targetName, targetType);
      interpretCbResult(cbresult);
    }
  }

  public String digestCompositeKey(Recvlet recvlet, String targetName, String targetType,
                  String metricName, String[] keyParts)
    throws RecvletException
  {
    String recvletName = getRecvletName(recvlet);
    // keyString is built only for the debug log: parts {"a","b"} give "a,b,", and a null array
    // gives an empty string.
    String keyString = "";
    if (keyParts != null)
    {
      for (int i = 0; i < keyParts.length; i++)
      {
        keyString += keyParts[i] + ",";
      }
    }
    s_log.debug("RecvletCallbacksImpl.digestCompositeKey(" + recvletName + ","
                + targetName + "," + targetType + "," + metricName + ","
                + keyString + ")");
    // keyParts is not checked, so a null array is passed through to native code as is.
    if (recvletName == null || targetName == null || targetType == null ||
        metricName == null )
    {
      s_log.error("RecvletCallbacksImpl.digestCompositeKey null argument : "  + " recvletName=" + recvletName + " targetName=" + targetName + " targetType =" + targetType + " metricName =" + metricName);
      throw new IllegalArgumentException("Null arg to digestCompositeKey");
    }
    else
    {
       String compositeKey = RecvletNativeCb.digestCompositeKey(recvletName, targetName, targetType,
                                                       metricName, keyParts);
       // Here the native reply is the result itself, so null is the failure case, the reverse of
       // the other callbacks.
       if (compositeKey == null)
       {
         s_log.error("RecvletCallbacksImpl.digestCompositeKey returns null: recvletName=" + recvletName + " targetName=" + targetName + " targetType =" + targetType + " metricName =" + metricName);
         throw new RecvletException("Null digestCompositeKey returned");
       }
       else
       {
         return compositeKey;
       }
    }
  }

  // private methods

  private String getRecvletName(Recvlet recvlet)
  {
    // Uses the runtime class, so a recvlet subclass is reported under its own name.
    return recvlet.getClass().getName();
  }

  /** 
  * When a callback fails, an exception in the format
  * <errCode>Error message.  Throw this
  * back to C 
  */ 
  private void interpretCbResult(String result)
    throws RecvletException
  {
    // A null result is success and the method returns without doing anything.
    if(result != null)
    {
      /* We should have gotten an exception - throw it back into C land */
      RecvletException re = null;

      String message = null;
      int errCode = -1;
      // A reply such as "<12>Disk full" splits into errCode 12 and message "Disk full"; the text
      // between the brackets must parse as a decimal integer.
      if(result.indexOf('<') == 0)
      {
        int end = result.indexOf('>');
        String errCodeStr = result.substring(1,end);
        errCode = Integer.valueOf(errCodeStr).intValue();
        message = result.substring(end+1);
      }
      else
      {
        // Without a leading '<' the whole reply becomes the message and errCode stays -1.
        message = result;
      }
      re = new RecvletException(message);
      re.setErrCode(errCode);
      
      throw re;
    }
  }
}
