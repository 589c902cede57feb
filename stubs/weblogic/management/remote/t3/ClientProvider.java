/*
 * Stand-in for the admin server's t3 JMX client provider, which JMXConnectorFactory loads for
 * service:jmx:t3 URLs: it connects to the JDK JMX server at the same host and port,
 * service:jmx:rmi:///jndi/rmi://host:port/jmxrmi, with the given user and password.
 */
package weblogic.management.remote.t3;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.naming.Context;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXConnectorProvider;
import javax.management.remote.JMXServiceURL;

public class ClientProvider implements JMXConnectorProvider
{
  public JMXConnector newJMXConnector(JMXServiceURL url, Map<String, ?> environment)
    throws IOException
  {
    Map<String, Object> env = new HashMap<String, Object>();
    if (environment.get(Context.SECURITY_PRINCIPAL) != null)
      env.put(JMXConnector.CREDENTIALS, new String[] {
          (String) environment.get(Context.SECURITY_PRINCIPAL),
          (String) environment.get(Context.SECURITY_CREDENTIALS) });
    return JMXConnectorFactory.newJMXConnector(new JMXServiceURL("service:jmx:rmi:///jndi/rmi://"
        + url.getHost() + ":" + url.getPort() + "/jmxrmi"), env);
  }
}
