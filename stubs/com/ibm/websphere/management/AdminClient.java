/*
 * Stand-in for the application server's AdminClient: the MBeans of the server, over a JDK JMX
 * connection made by AdminClientFactory.
 */
package com.ibm.websphere.management;

import javax.management.MBeanServerConnection;

public interface AdminClient extends MBeanServerConnection
{
}
