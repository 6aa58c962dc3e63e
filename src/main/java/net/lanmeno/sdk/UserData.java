/*
 * Holds a user's fields together with the client that fetched them; update() sends the whole field
 * map, including changes made through set(), under the client's session id as read at the time of
 * the call.
 */
package net.lanmeno.sdk;

import java.rmi.RemoteException;
import java.util.Map;

/** The data of one user; update() saves full name, email, organization and status. */
public class UserData extends Row {
  private final TeamForgeClient client;

  public UserData(TeamForgeClient client, Map<String, String> fields) {
    super(fields);
    this.client = client;
  }

  public void update() throws RemoteException {
    client.clientStub().setUserData(client.getSessionId(), fields);
  }
}
