/*
 * Stands in for the application server's naming factory (jnp://host:port): its context answers
 * ejb/mgmt/MEJB with a JSR-77 ManagementHome whose Management reaches the JMX server at the same
 * host and port (appserver.AppServer), with the principal and credentials when given.
 */
package org.jnp.interfaces;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.management.MBeanServerConnection;
import javax.management.j2ee.Management;
import javax.management.j2ee.ManagementHome;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

public class NamingContextFactory implements InitialContextFactory
{
  private static final String MEJB = "ejb/mgmt/MEJB";

  public Context getInitialContext(Hashtable<?, ?> env) throws NamingException
  {
    final MBeanServerConnection conn;
    try
    {
      URI uri = new URI((String) env.get(Context.PROVIDER_URL));
      Map<String, Object> jmxEnv = new HashMap<String, Object>();
      if (env.get(Context.SECURITY_PRINCIPAL) != null)
        jmxEnv.put(JMXConnector.CREDENTIALS, new String[] {
            (String) env.get(Context.SECURITY_PRINCIPAL),
            String.valueOf(env.get(Context.SECURITY_CREDENTIALS)) });
      conn = JMXConnectorFactory.connect(new JMXServiceURL("service:jmx:rmi:///jndi/rmi://"
          + uri.getHost() + ":" + uri.getPort() + "/jmxrmi"), jmxEnv).getMBeanServerConnection();
    } catch (Exception e)
    {
      CommunicationException ce = new CommunicationException(String.valueOf(env
          .get(Context.PROVIDER_URL)));
      ce.setRootCause(e);
      throw ce;
    }
    ClassLoader cl = getClass().getClassLoader();
    final Management mejb = appserver.AppServer.forward(Management.class, conn);
    // Only create works, giving the same Management each time; any other home method throws
    // UnsupportedOperationException.
    final ManagementHome home = (ManagementHome) Proxy.newProxyInstance(cl,
        new Class[] { ManagementHome.class }, (p, m, a) -> {
          if (m.getName().equals("create"))
            return mejb;
          throw new UnsupportedOperationException(m.getName());
        });
    // Unlike the server's naming context, this one answers only a lookup of ejb/mgmt/MEJB and
    // close; any other call throws NameNotFoundException.
    return (Context) Proxy.newProxyInstance(cl, new Class[] { Context.class }, (p, m, a) -> {
      if (m.getName().equals("lookup") && MEJB.equals(String.valueOf(a[0])))
        return home;
      if (m.getName().equals("close"))
        return null;
      throw new NameNotFoundException(m.getName() + " " + (a == null ? "" : a[0]));
    });
  }
}
