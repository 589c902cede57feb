/*
 * Stand-in for the identity manager's RemoteManagerSupport: looks a remote manager up in the RMI
 * registry at url (rmi://host:port) under its service name. Its main is the stand-in remote
 * manager: java com.thortech.xl.remotemanager.RemoteManagerSupport <port> <serviceName> starts an
 * RMI registry on that port, binds one in it and waits. The registry and the manager listen on
 * every interface; clients are given the address 127.0.0.1 (java.rmi.server.hostname).
 */
package com.thortech.xl.remotemanager;

import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.UnicastRemoteObject;

public class RemoteManagerSupport
{
  public static RMRemote getRemoteManager(String url, String serviceName)
    throws RMRemoteException, RemoteException
  {
    try
    {
      return (RMRemote) Naming.lookup(url + "/" + serviceName);
    } catch (NotBoundException | MalformedURLException e)
    {
      throw new RMRemoteException(e.toString());
    }
  }

  static class Manager implements RMRemote
  {
    public boolean isAlive()
    {
      return true;
    }
  }

  public static void main(String[] args) throws Exception
  {
    System.setProperty("java.rmi.server.hostname", "127.0.0.1");
    Manager manager = new Manager();
    LocateRegistry.createRegistry(Integer.parseInt(args[0])).bind(args[1],
        UnicastRemoteObject.exportObject(manager, 0));
    System.out.println("Remote manager " + args[1] + " bound on 127.0.0.1:" + args[0]);
    Thread.currentThread().join();
  }
}
