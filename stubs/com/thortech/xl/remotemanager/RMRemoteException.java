/* Stand-in for the identity manager's RMRemoteException: a remote manager that can't be had. */
package com.thortech.xl.remotemanager;

public class RMRemoteException extends Exception
{
  public RMRemoteException(String message)
  {
    super(message);
  }
}
