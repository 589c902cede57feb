/* Stand-in for the process manager client's Server: the server an authenticated ServerAuth reaches. */
package com.oracle.bpel.client;

import com.oracle.bpel.client.auth.ServerAuth;
import com.oracle.bpel.client.config.ServerDescriptor;

public class Server
{
  private final ServerAuth m_auth;

  public Server(ServerAuth auth)
  {
    m_auth = auth;
  }

  public ServerDescriptor getDescriptor() throws Exception
  {
    return m_auth.model().descriptor();
  }

  public BPELDomainStatus[] getAllDomainStatus() throws Exception
  {
    return m_auth.model().domains();
  }
}
