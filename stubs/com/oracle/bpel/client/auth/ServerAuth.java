/* Stand-in for the process manager client's ServerAuth: a connection to the server that the JNDI properties name. */
package com.oracle.bpel.client.auth;

import java.util.Properties;

import com.oracle.bpel.client.Model;

public class ServerAuth
{
  private final Model m_model;

  public ServerAuth(Properties context) throws Exception
  {
    m_model = Model.load(context);
  }

  public Model model()
  {
    return m_model;
  }
}
