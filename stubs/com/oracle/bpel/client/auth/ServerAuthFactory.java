/* Stand-in for the process manager client's ServerAuthFactory: authenticates with the admin password. */
package com.oracle.bpel.client.auth;

import java.util.Properties;

import com.oracle.bpel.client.Model;

public class ServerAuthFactory
{
  public static ServerAuth authenticate(String password, String unused, Properties context)
    throws Exception
  {
    ServerAuth auth = new ServerAuth(context);
    auth.model().checkPassword(password);
    return auth;
  }
}
