/* Stand-in for the admin server's MBeanHome (below version 9): the server's MBeans. */
package weblogic.management;

import java.util.Set;

import javax.management.MBeanServer;

public interface MBeanHome
{
  MBeanServer getMBeanServer();

  Set getMBeansByType(String type);
}
