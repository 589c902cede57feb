/* Stand-in for the admin server's WebLogicMBean: an MBean with its name and parent. */
package weblogic.management;

public interface WebLogicMBean
{
  WebLogicMBean getParent();

  String getName();
}
