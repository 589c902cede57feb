/* Stand-in for the application server's ConfigServiceHelper: names and attribute lists of configuration objects. */
package com.ibm.websphere.management.configservice;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

public class ConfigServiceHelper
{
  /**
   * A pattern for the configuration objects of a type, and with a name when one is given.
   */
  public static ObjectName createObjectName(ObjectName scope, String type)
    throws MalformedObjectNameException
  {
    return new ObjectName("WebSphere:_Websphere_Config_Data_Type=" + type + ",*");
  }

  public static Object getAttributeValue(AttributeList list, String name)
  {
    for (Object o : list)
      if (((Attribute) o).getName().equals(name))
        return ((Attribute) o).getValue();
    return null;
  }
}
