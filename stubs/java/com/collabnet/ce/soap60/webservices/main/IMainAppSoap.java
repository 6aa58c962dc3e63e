/*
 * Stand-in for the CTF site's main SOAP API: only the calls this project makes. Rows are maps of
 * field name to text. StandInServer implements it on the site database.
 */
package com.collabnet.ce.soap60.webservices.main;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

public interface IMainAppSoap {
  String login(String userName, String password) throws RemoteException;

  void keepAlive(String sessionId) throws RemoteException;

  List<Map<String, String>> getUserList(String sessionId) throws RemoteException;

  /** Returns null when there is no such user. */
  Map<String, String> getUserData(String sessionId, String userName) throws RemoteException;

  void setUserData(String sessionId, Map<String, String> userData) throws RemoteException;

  Map<String, String> createUser(String sessionId, String userName, String email, String fullName,
                                 String organization, String locale, String timeZone,
                                 String licenseType, boolean superUser, boolean restrictedUser,
                                 String password) throws RemoteException;

  List<Map<String, String>> getUserGroupList(String sessionId) throws RemoteException;

  Map<String, String> getUserGroupData(String sessionId, String groupId) throws RemoteException;

  Map<String, String> createUserGroup(String sessionId, String fullName, String description)
    throws RemoteException;

  void addUserGroupMember(String sessionId, String groupId, String userName) throws RemoteException;

  void removeUserGroupMember(String sessionId, String groupId, String userName) throws RemoteException;

  List<Map<String, String>> getUserMembership(String sessionId, String userName) throws RemoteException;
}
