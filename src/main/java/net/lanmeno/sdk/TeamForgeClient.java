/*
 * Wraps the main SOAP stub and a single session id. The constructor logs in immediately and fails
 * with RemoteException when the login fails. Every call then passes the current session id and
 * wraps the returned field maps in Row subclasses. setSessionId swaps the id in place, so after a
 * keep-alive thread logs in again, all later calls here and in UserData.update() use the new
 * session.
 */
package net.lanmeno.sdk;

import com.collabnet.ce.soap60.webservices.StandInServer;
import com.collabnet.ce.soap60.webservices.main.IMainAppSoap;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A logged-in session on the site's SOAP API, with the user and group calls of the sync jobs.
 */
public class TeamForgeClient {
  private final String url;
  private final IMainAppSoap mainApp;
  private String sessionId;

  public TeamForgeClient(String url, String user, String password)
    throws RemoteException {

    this.url = url;
    this.mainApp = stubFor(IMainAppSoap.class);
    this.sessionId = mainApp.login(user, password);
  }

  public String getSessionId() {
    return sessionId;
  }

  /** Takes the session of a new login, as the keep-alive thread makes one. */
  public void setSessionId(String sessionId) {
    this.sessionId = sessionId;
  }

  /**
   * Builds a stub of the given interface for the server URL this client was created with, as the
   * constructor does for IMainAppSoap.
   */
  public <T> T stubFor(Class<T> type) {
    return StandInServer.stub(type, url);
  }

  public IMainAppSoap clientStub() {
    return mainApp;
  }

  public List<UserRow> getUserList() throws RemoteException {
    List<UserRow> rows = new ArrayList<UserRow>();
    for (Map<String, String> fields : mainApp.getUserList(sessionId)) {
      rows.add(new UserRow(fields));
    }
    return rows;
  }

  /** Returns null when there is no such user. */
  public UserData getUserData(String userName) throws RemoteException {
    Map<String, String> fields = mainApp.getUserData(sessionId, userName);
    // A null map from the API means there is no such user; the UserData keeps this client so its
    // update() can save through the same session.
    return fields == null ? null : new UserData(this, fields);
  }

  public UserData createUser(String userName, String email, String fullName, String organization,
                             String locale, String timeZone, String licenseType, boolean superUser,
                             boolean restrictedUser, String password)
    throws RemoteException {

    // The created user's fields are wrapped with this client, so callers can read its "id" or call
    // update() at once.
    return new UserData(this, mainApp.createUser(sessionId, userName, email, fullName, organization,
                                                 locale, timeZone, licenseType, superUser,
                                                 restrictedUser, password));
  }

  public List<GroupRow> getUserGroupList() throws RemoteException {
    return groupRows(mainApp.getUserGroupList(sessionId));
  }

  public GroupData getUserGroupData(String groupId) throws RemoteException {
    return new GroupData(mainApp.getUserGroupData(sessionId, groupId));
  }

  public GroupData createUserGroup(String fullName, String description) throws RemoteException {
    return new GroupData(mainApp.createUserGroup(sessionId, fullName, description));
  }

  public void addUserGroupMember(String groupId, String userName) throws RemoteException {
    mainApp.addUserGroupMember(sessionId, groupId, userName);
  }

  public void removeUserGroupMember(String groupId, String userName) throws RemoteException {
    mainApp.removeUserGroupMember(sessionId, groupId, userName);
  }

  public List<GroupRow> getUserMembership(String userName) throws RemoteException {
    return groupRows(mainApp.getUserMembership(sessionId, userName));
  }

  /**
   * Shared by the group-list and membership calls, and keeps the order the API returned.
   */
  private static List<GroupRow> groupRows(List<Map<String, String>> list) {
    List<GroupRow> rows = new ArrayList<GroupRow>();
    for (Map<String, String> fields : list) {
      rows.add(new GroupRow(fields));
    }
    return rows;
  }
}
