/* Stand-in for the process manager client's ServerDescriptor: id, home, version and properties of the server. */
package com.oracle.bpel.client.config;

import java.util.Properties;

public class ServerDescriptor
{
  private final Properties m_props;

  public ServerDescriptor(Properties props)
  {
    m_props = props;
  }

  public String getId()
  {
    return m_props.getProperty("server.id");
  }

  public String getCXHome()
  {
    return m_props.getProperty("server.cxHome");
  }

  public String getVersion()
  {
    return m_props.getProperty("server.version");
  }

  public String get(String name)
  {
    return m_props.getProperty(name);
  }
}
