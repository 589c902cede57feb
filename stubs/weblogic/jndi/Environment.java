/*
 * Stand-in for the admin server's JNDI Environment (below version 9). Its initial context reaches
 * the JMX server at the provider URL's host and port (t3://host:port or t3s://host:port) and
 * answers weblogic.management.adminhome with an MBeanHome over that connection; when nothing
 * listens it throws CommunicationException.
 */
package weblogic.jndi;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXServiceURL;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

import weblogic.management.MBeanHome;
import weblogic.management.WebLogicMBean;
import weblogic.management.remote.t3.ClientProvider;

public class Environment
{
  private static final String ADMIN_HOME = "weblogic.management.adminhome";

  private String m_url;

  private Map<String, Object> m_env = new HashMap<String, Object>();

  public void setProviderUrl(String url)
  {
    m_url = url;
  }

  public void setSecurityPrincipal(String user)
  {
    m_env.put(Context.SECURITY_PRINCIPAL, user);
  }

  public void setSecurityCredentials(Object password)
  {
    m_env.put(Context.SECURITY_CREDENTIALS, password);
  }

  public Context getInitialContext() throws NamingException
  {
    final MBeanServerConnection conn;
    try
    {
      URI uri = new URI(m_url);
      JMXConnector connector = new ClientProvider().newJMXConnector(new JMXServiceURL("t3",
          uri.getHost(), uri.getPort()), m_env);
      connector.connect();
      conn = connector.getMBeanServerConnection();
    } catch (Exception e)
    {
      CommunicationException ce = new CommunicationException("Cannot reach " + m_url);
      ce.setRootCause(e);
      throw ce;
    }
    final MBeanServer server = appserver.AppServer.forward(MBeanServer.class, conn);
    // Only getMBeanServer and getMBeansByType are given, so this home offers less than the admin
    // server's MBeanHome.
    final MBeanHome home = new MBeanHome()
    {
      public MBeanServer getMBeanServer()
      {
        return server;
      }

      /** The MBeans of the type, as WebLogicMBeans over the connection. */
      public Set getMBeansByType(String type)
      {
        Set beans = new java.util.LinkedHashSet();
        try
        {
          for (Object name : conn.queryNames(new ObjectName("*:Type=" + type + ",*"), null))
            beans.add(new Bean(conn, (ObjectName) name));
        } catch (Exception e)
        {
          throw new IllegalStateException(e.toString(), e);
        }
        return beans;
      }
    };
    // Unlike the admin server's initial context, this one answers only a lookup of
    // weblogic.management.adminhome and close; any other call or name throws
    // NameNotFoundException.
    return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(),
        new Class[] { Context.class }, (p, m, a) -> {
          if (m.getName().equals("lookup") && ADMIN_HOME.equals(String.valueOf(a[0])))
            return home;
          if (m.getName().equals("close"))
            return null;
          throw new NameNotFoundException(m.getName() + " " + (a == null ? "" : a[0]));
        });
  }

  /** An admin MBean read through the connection; its parent is the MBean its Parent attribute names. */
  public static class Bean implements WebLogicMBean
  {
    private final MBeanServerConnection m_conn;

    private final ObjectName m_name;

    Bean(MBeanServerConnection conn, ObjectName name)
    {
      m_conn = conn;
      m_name = name;
    }

    public ObjectName getObjectName()
    {
      return m_name;
    }

    public Object getAttribute(String attribute) throws Exception
    {
      return m_conn.getAttribute(m_name, attribute);
    }

    public String getName()
    {
      return m_name.getKeyProperty("Name");
    }

    public WebLogicMBean getParent()
    {
      try
      {
        Object parent = m_conn.getAttribute(m_name, "Parent");
        return (parent instanceof ObjectName) ? new Bean(m_conn, (ObjectName) parent) : null;
      } catch (Exception e)
      {
        return null;
      }
    }
  }
}
