/*
 * Stand-in for the CTF site's integration-data SOAP API: only the calls this project makes.
 * StandInServer implements it on the site database.
 */
package com.collabnet.ce.soap60.webservices.integrationdata;

import java.rmi.RemoteException;

public interface IIntegrationDataAppSoap {
  String getNamespaceId(String sessionId, String namespace) throws RemoteException;

  void registerNamespace(String sessionId, String namespace) throws RemoteException;

  /** Returns null when the key is absent. */
  String getDataByKey(String sessionId, String namespaceId, String projectId, String key)
    throws RemoteException;

  void putDataByKey(String sessionId, String namespaceId, String projectId, String key, String value)
    throws RemoteException;

  void removeDataByKey(String sessionId, String namespaceId, String projectId, String key)
    throws RemoteException;
}
