/*
 * Stand-in for the application server's AdminClientFactory: connects to the JMX server at
 * service:jmx:rmi:///jndi/rmi://host:port/jmxrmi, host and port from the properties "host" and
 * "port", user and password from "username" and "password" when given.
 */
package com.ibm.websphere.management;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import com.ibm.websphere.management.exception.ConnectorException;

public class AdminClientFactory
{
  public static AdminClient createAdminClient(Properties props) throws ConnectorException
  {
    try
    {
      Map<String, Object> env = new HashMap<String, Object>();
      if (props.getProperty("username") != null)
        env.put(JMXConnector.CREDENTIALS, new String[] { props.getProperty("username"),
            props.getProperty("password") });
      JMXConnector connector = JMXConnectorFactory.connect(new JMXServiceURL(
          "service:jmx:rmi:///jndi/rmi://" + props.getProperty("host") + ":"
              + props.getProperty("port") + "/jmxrmi"), env);
      return appserver.AppServer.forward(AdminClient.class, connector.getMBeanServerConnection());
    } catch (Exception e)
    {
      throw new ConnectorException("Cannot connect to " + props.getProperty("host") + ":"
          + props.getProperty("port"), e);
    }
  }
}
