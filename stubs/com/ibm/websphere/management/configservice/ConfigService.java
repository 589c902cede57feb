/* Stand-in for the application server's ConfigService: reads configuration objects. */
package com.ibm.websphere.management.configservice;

import javax.management.AttributeList;
import javax.management.ObjectName;

import com.ibm.websphere.management.Session;

/**
 * Declares only a few of the real ConfigService operations, with broad throws clauses.
 */
public interface ConfigService
{
  ObjectName[] queryConfigObjects(Session session, ObjectName scope, ObjectName pattern,
      javax.management.QueryExp query) throws Exception;

  Object getAttribute(Session session, ObjectName object, String name) throws Exception;

  ObjectName[] resolve(Session session, String containment) throws Exception;

  void discard(Session session) throws Exception;
}
