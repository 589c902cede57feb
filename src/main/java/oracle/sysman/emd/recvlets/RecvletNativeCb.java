/*
 * Declares the JNI entry points that RecvletCallbacksImpl calls, and loads their native library
 * when the class is first initialized. All methods take plain strings, with SDK objects already
 * turned into XML by the caller, and return a string. For the report and refresh calls, null means
 * success and other text is read as an error, while digestCompositeKey returns the key itself.
 */
package oracle.sysman.emd.recvlets;

import oracle.sysman.emSDK.util.jdk.Platform;

import org.apache.log4j.Category;

/**
* This is the JNI API into the Non-Java world.
* 
**/

public class RecvletNativeCb{
  /*
   * Load the native library
   */
  static{
    // System.loadLibrary maps this base name to the platform's file name, and on Windows the name
    // gets an "ora" prefix. This block runs first, so if loading fails, class initialization stops
    // before any native method can be called.
    String libName = "nmemso";
    if (Platform.getCurPlatform() == Platform.WINDOWS)
    {
      libName = "ora" + libName;
    }
    System.loadLibrary(libName);
  }
  
  private static Category s_log = null;
  
  static
  {
    try
    {
      s_log = Category.getInstance("emd.recvlets");
    }
    catch(Throwable ignore){}
  }

  public static native String reportEvent(String recvletName,
					  String targetName,
					  String targetType,
					  String metricName,
					  String columnName, 
					  String alertXml);

  public static native String reportData(String recvletName,
					 String targetName,
					 String targetType,
					 String metricName,
					 String resultXml);

  public static native String reportThreshold(String recvletName,
                                String targetName, String targetType, String metricName,
                                String conditionXml);

  public static native String reportError(String recvletName,
					  String targetName,
					  String targetType,
					  String metricName,
                                          String collName,
					  String timestamp,
					  String errMsg,
					  boolean isWarning);


  public static native String completedRefresh(String recvletName,
						String targetName,
						String targetType);


  public static native String digestCompositeKey(String recvletName,
                                                 String targetName,
                                                 String targetType,
                                                 String metricName,
                                                 String[] keyParts);
}
