package oracle.sysman.emd.fetchlets;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;

import oracle.sysman.emSDK.emd.dtd.MetricResult;
import oracle.sysman.emSDK.emd.dtd.ValueRow;
import oracle.sysman.emSDK.emd.fetchlet.Fetchlet;
import oracle.sysman.emSDK.emd.fetchlet.FetchletException;
import oracle.sysman.emSDK.emd.fetchlet.MissingParameterException;

/**
 * Wraps and executes an arbitrary method on a java class.  Mainly intended for
 * debugging java classes previously built for custom fetchlets, but can be used
 * for this purpose also.
 * 
 * @emd.fetchlet.doc Description: This fetchlet calls an arbitrary java method on a
 * java class.  The method can return one or more rows of metrics to create a
 * MetricResult.<br>
 * See: {@link oracle.sysman.emSDK.emd.dtd.MetricResult}.<br>
 * Can be used for debugging custom fetchlets in java before deploying to EM.
 */
public class JavaWrapperFetchlet implements Fetchlet
{
  public JavaWrapperFetchlet()
  {
  }
  
  /**
   * Invokes a java class with the exact same parameters passed by an actual fetchlet.
   * 
   * @emd.fetchlet.doc.param class Fully qualified name of java class containing the method.
   * @emd.fetchlet.doc.param method Name of method in class.  Method must have the
   * following signature:  <code>public static String[][] methodName(Properties
   * parameters)</code>  There is no instance of the class.
   */
  public MetricResult getMetric(final Properties parameters) throws FetchletException
  {
    // Both "class" and "method" are required; a missing one throws MissingParameterException.
    final String className;
    if ((className = parameters.getProperty("class")) == null)
      throw new MissingParameterException("missing class");
    final String methodName;
    if ((methodName = parameters.getProperty("method")) == null)
      throw new MissingParameterException("missing method");
    
    final String[][] methodReturn;
    Class clazz = null;
    try
    {
      clazz = Class.forName(className);
      final Class[] paramTypes = {Properties.class};
      // The method must be public and take exactly one Properties argument. It is invoked with a
      // null target, so it has to be static.
      final Method method = clazz.getMethod(methodName, paramTypes);
      final Object[] params = {parameters};
      methodReturn = (String[][])method.invoke(null, params);
    }
    catch (InvocationTargetException e) 
    { 
      // Unwraps the reflective wrapper so the method's own exception is what gets reported.
      throw new FetchletException(e.getTargetException()); 
    }
    catch (final Throwable e) 
    { 
      throw new FetchletException(e); 
    }
    
    String[][] result;
    // A null return yields a MetricResult with no rows.
    if (methodReturn == null)
      result = new String[0][0];
    else
      result = methodReturn;
    
    final MetricResult mr = new MetricResult();
    for (int r = 0; r < result.length; ++r)
    {
      final ValueRow vr = mr.addValueRow();
      // Rows may differ in length, and each row gets as many columns as its array has.
      for (int c = 0; c < result[r].length; ++c)
        vr.setValue(c, result[r][c]);  // Retaining nulls
    }
    return mr;
  }

}
