/*
 * Reads and writes key/value entries in one namespace of a TeamForge integration-data SOAP
 * service, scoped to a session, a namespace id and a project id fixed at construction. The
 * constructor resolves the namespace name to its id once, so every later get, put and remove
 * reuses it. load and store move whole Properties sets, touching only keys that start with the
 * namespace name plus a dot. The static registerNamespace creates a namespace and returns false
 * when it already exists.
 */
package net.lanmeno.admin;

import com.collabnet.ce.soap60.webservices.integrationdata.IIntegrationDataAppSoap;

import java.rmi.RemoteException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.lanmeno.sdk.TeamForgeClient;

import org.apache.axis.AxisFault;

public class IntegrationDataStore {
  static Logger logger = Logger.getLogger(IntegrationDataStore.class.getName());
  IIntegrationDataAppSoap integrationDataApp;

  String sessionId;
  String namespaceId;
  String projectId;
  String prefix;

  public IntegrationDataStore(TeamForgeClient client,
                              String namespace,
                              String projectId)
    throws RemoteException {

    this.integrationDataApp = integrationDataApp(client);
    this.sessionId = client.getSessionId();

    this.namespaceId = integrationDataApp.getNamespaceId(sessionId, namespace);
    this.projectId = projectId;

    // The prefix selects keys: namespace "sync" gives "sync.", so "sync.url" is handled by load
    // and store while "other.url" is skipped.
    this.prefix = namespace + ".";
  }

  public IntegrationDataStore(TeamForgeClient client,
                              Properties p)
    throws Exception {

    this(client, SfAdmin.get(p, "namespace"), SfAdmin.get(p, "workspace"));
  }

  /**
   * Only template entries with a non-null stored value are overwritten; a failed or empty lookup
   * leaves the template's own value in place.
   */
  public void load(Properties template) {
    for (String key : template.stringPropertyNames()) {
      if (key.startsWith(prefix)) {
        String value = getData(key);
        if (value != null) {
          template.setProperty(key, value);
        }
      }
    }
  }

  public void store(Properties source)
    throws RemoteException {

    for (String key : source.stringPropertyNames()) {
      if (key.startsWith(prefix)) {
        String value = source.getProperty(key);
        // A blank value deletes the key, so an empty value cannot be written through store; a
        // value of two quote characters reaches putData, which turns it into an empty string.
        if (value.isEmpty()) {
          removeData(key);
        } else {
          putData(key, value);
        }
      }
    }
  }

  public String getData(String key) {
    try {
      return integrationDataApp.getDataByKey(sessionId, namespaceId, projectId, key);
    }
    catch (RemoteException e) {
      logger.log(Level.FINE, "getData()", e);
      return null;
    }
  }

  public void putData(String key, String value)
    throws RemoteException {

    try {
      if ("\"\"".equals(value) || "''".equals(value)) {
        value = "";
      }
      integrationDataApp.putDataByKey(sessionId, namespaceId, projectId, key, value);
    }
    catch (RemoteException e) {
      logger.log(Level.FINE, "putData()", e);
      // Unlike getData and removeData, write failures are rethrown, so store stops at the first
      // key that fails to save.
      throw e;
    }
  }

  public void removeData(String key) {
    try {
      integrationDataApp.removeDataByKey(sessionId, namespaceId, projectId, key);
    }
    catch (RemoteException e) {
      logger.log(Level.FINE, "removeData()", e);
    }
  }

  static IIntegrationDataAppSoap integrationDataApp(TeamForgeClient client) {
    return client.stubFor(IIntegrationDataAppSoap.class);
  }

  public static boolean registerNamespace(TeamForgeClient client,
                                          String namespace)
    throws RemoteException {

    try {
      integrationDataApp(client).registerNamespace(client.getSessionId(), namespace);
      return true;
    }
    catch (AxisFault e) {
      // Only the already-exists fault becomes false; any other Axis fault, and any other
      // RemoteException, reaches the caller.
      if (e.getFaultCode().getLocalPart().equals("ObjectAlreadyExistsFault")) {
        return false;
      }
      throw e;
    }
  }
}
