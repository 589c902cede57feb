/*
 * Stand-in for the admin server's JNDI Environment (below version 9). Its initial context reaches
 * the JMX server at the provider URL's host and port (t3://host:port or t3s://host:port) and
 * answers weblogic.management.adminhome with an MBeanHome over that connection; when nothing
 * listens it throws CommunicationException.
 */
package weblogic.jndi;

import java.lang.reflect.InvocationTargetException;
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
    final MBeanServer server = (MBeanServer) Proxy.newProxyInstance(
        MBeanServer.class.getClassLoader(), new Class[] { MBeanServer.class }, (p, m, a) -> {
          try
          {
            return MBeanServerConnection.class.getMethod(m.getName(), m.getParameterTypes())
                .invoke(conn, a);
          } catch (InvocationTargetException e)
          {
            throw e.getTargetException();
          }
        });
    final MBeanHome home = new MBeanHome()
    {
      public MBeanServer getMBeanServer()
      {
        return server;
      }

      public Set getMBeansByType(String type)
      {
        try
        {
          return conn.queryNames(new ObjectName("*:Type=" + type + ",*"), null);
        } catch (Exception e)
        {
          throw new IllegalStateException(e.toString(), e);
        }
      }
    };
    return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(),
        new Class[] { Context.class }, (p, m, a) -> {
          if (m.getName().equals("lookup") && ADMIN_HOME.equals(String.valueOf(a[0])))
            return home;
          if (m.getName().equals("close"))
            return null;
          throw new NameNotFoundException(m.getName() + " " + (a == null ? "" : a[0]));
        });
  }
}
