/* Stand-in for the identity manager's remote manager interface, reached over RMI. */
package com.thortech.xl.remotemanager;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface RMRemote extends Remote
{
  boolean isAlive() throws RMRemoteException, RemoteException;
}
