/* Stand-in for the process manager client's IInstanceHandle: one process instance. */
package com.oracle.bpel.client;

import java.util.Date;

public interface IInstanceHandle
{
  ReferenceId getReferenceId() throws Exception;

  Date getCreationDate() throws Exception;

  Date getModifyDate() throws Exception;

  int getState() throws Exception;

  String getStatus() throws Exception;

  /** The reference of an instance. */
  interface ReferenceId
  {
    String getInstanceId();
  }
}
