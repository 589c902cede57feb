/*
 * Stand-in for the application server's ConfigServiceProxy: invokes the operations of the
 * ConfigService MBean (type=ConfigService) through the admin client.
 */
package com.ibm.websphere.management.configservice;

import javax.management.ObjectName;
import javax.management.QueryExp;

import com.ibm.websphere.management.AdminClient;
import com.ibm.websphere.management.Session;

public class ConfigServiceProxy implements ConfigService
{
  private final AdminClient m_client;

  private final ObjectName m_service;

  public ConfigServiceProxy(AdminClient client) throws Exception
  {
    m_client = client;
    m_service = client.queryNames(new ObjectName("*:type=ConfigService,*"), null).iterator().next();
  }

  private Object call(String op, Object... args) throws Exception
  {
    String[] sig = new String[args.length];
    for (int i = 0; i < args.length; i++)
      sig[i] = (args[i] == null) ? Object.class.getName() : args[i].getClass().getName();
    return m_client.invoke(m_service, op, args, sig);
  }

  public ObjectName[] queryConfigObjects(Session session, ObjectName scope, ObjectName pattern,
      QueryExp query) throws Exception
  {
    // Unlike the real proxy, this stub drops the session and query and sends scope and pattern as
    // strings.
    return (ObjectName[]) call("queryConfigObjects", scope == null ? null : scope.toString(),
        pattern.toString());
  }

  public Object getAttribute(Session session, ObjectName object, String name) throws Exception
  {
    return call("getAttribute", object.toString(), name);
  }

  public ObjectName[] resolve(Session session, String containment) throws Exception
  {
    return (ObjectName[]) call("resolve", containment);
  }

  /**
   * Does nothing here, while the real ConfigService discards the session's workspace.
   */
  public void discard(Session session)
  {
  }
}
