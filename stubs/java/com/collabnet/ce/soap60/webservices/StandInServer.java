/*
 * Stand-in for the site's SOAP API: runs in-process and works directly on the site database
 * (schema stubs/teamforge.sql, JDBC URL from system property teamforge.db.url).
 */
package com.collabnet.ce.soap60.webservices;

import com.collabnet.ce.soap60.webservices.integrationdata.IIntegrationDataAppSoap;
import com.collabnet.ce.soap60.webservices.main.IMainAppSoap;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import javax.xml.namespace.QName;
import org.apache.axis.AxisFault;

public class StandInServer implements IMainAppSoap, IIntegrationDataAppSoap {
  public static final String DB_URL_PROPERTY = "teamforge.db.url";
  public static final String DEFAULT_DB_URL =
    "jdbc:postgresql://localhost:5432/teamforge?user=teamforge&password=teamforge";

  /** Session id to user name. */
  private static final Map<String, String> SESSIONS = new ConcurrentHashMap<>();

  private static final String USER_COLUMNS =
    "id, username AS \"userName\", full_name AS \"fullName\", email, organization, status, last_login AS \"lastLogin\", "
      + "locale, time_zone AS \"timeZone\", license_type AS \"licenseType\", super_user AS \"superUser\", "
      + "restricted_user AS \"restrictedUser\"";
  private static final String GROUP_COLUMNS = "id, full_name AS \"fullName\", description";
  /** Ids are a prefix and a number from one sequence: order by number. */
  private static final String BY_ID = " ORDER BY length(id), id";

  static {
    try {
      Class.forName("org.postgresql.Driver");
    } catch (ClassNotFoundException e) {
      // DriverManager may still find a driver for the configured URL.
    }
  }

  /** Returns the stand-in as the requested interface; the server URL is not used. */
  public static <T> T stub(Class<T> type, String serverUrl) {
    return type.cast(new StandInServer());
  }

  // ---- main API

  @Override
  public String login(String userName, String password) throws RemoteException {
    Map<String, String> user = first(query("SELECT password FROM users WHERE username = ?", userName));
    String stored = user == null ? null : user.get("password");
    if (stored == null || !stored.equals(password)) {
      throw fault("LoginFault", "Invalid user name or password");
    }
    String sessionId = UUID.randomUUID().toString();
    SESSIONS.put(sessionId, userName);
    return sessionId;
  }

  @Override
  public void keepAlive(String sessionId) throws RemoteException {
    checkSession(sessionId);
  }

  @Override
  public List<Map<String, String>> getUserList(String sessionId) throws RemoteException {
    checkSession(sessionId);
    return query("SELECT " + USER_COLUMNS + " FROM users" + BY_ID);
  }

  @Override
  public Map<String, String> getUserData(String sessionId, String userName) throws RemoteException {
    checkSession(sessionId);
    return first(query("SELECT " + USER_COLUMNS + " FROM users WHERE username = ?", userName));
  }

  @Override
  public void setUserData(String sessionId, Map<String, String> userData) throws RemoteException {
    checkSession(sessionId);
    Map<String, String> data = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    data.putAll(userData);
    String id = data.get("id");
    if (first(query("SELECT id FROM users WHERE id = ?", id)) == null) {
      throw fault("NoSuchObjectFault", "No such user: " + id);
    }
    // Only the fields present in the map are written.
    StringBuilder sql = new StringBuilder("UPDATE users SET date_last_modified = now()");
    List<String> values = new ArrayList<>();
    String[][] fields = {
      {"fullName", "full_name"}, {"email", "email"}, {"organization", "organization"}, {"status", "status"}};
    for (String[] field : fields) {
      if (data.containsKey(field[0])) {
        sql.append(", ").append(field[1]).append(" = ?");
        values.add(data.get(field[0]));
      }
    }
    sql.append(" WHERE id = ?");
    values.add(id);
    update(sql.toString(), values.toArray());
  }

  @Override
  public Map<String, String> createUser(String sessionId, String userName, String email, String fullName,
                                        String organization, String locale, String timeZone,
                                        String licenseType, boolean superUser, boolean restrictedUser,
                                        String password) throws RemoteException {
    checkSession(sessionId);
    if (first(query("SELECT id FROM users WHERE username = ?", userName)) != null) {
      throw fault("ObjectAlreadyExistsFault", "User already exists: " + userName);
    }
    return first(query(
      "INSERT INTO users (id, username, email, full_name, organization, locale, time_zone, license_type, "
        + "super_user, restricted_user, password, status) "
        + "VALUES ('user' || nextval('object_id_seq'), ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 'Active') RETURNING "
        + USER_COLUMNS,
      userName, email, fullName, organization, locale, timeZone, licenseType, superUser, restrictedUser,
      password));
  }

  @Override
  public List<Map<String, String>> getUserGroupList(String sessionId) throws RemoteException {
    checkSession(sessionId);
    return query("SELECT " + GROUP_COLUMNS + " FROM user_groups" + BY_ID);
  }

  @Override
  public Map<String, String> getUserGroupData(String sessionId, String groupId) throws RemoteException {
    checkSession(sessionId);
    return group(groupId);
  }

  @Override
  public Map<String, String> createUserGroup(String sessionId, String fullName, String description)
    throws RemoteException {
    checkSession(sessionId);
    return first(query(
      "INSERT INTO user_groups (id, full_name, description) VALUES ('group' || nextval('object_id_seq'), ?, ?) "
        + "RETURNING " + GROUP_COLUMNS, fullName, description));
  }

  @Override
  public void addUserGroupMember(String sessionId, String groupId, String userName) throws RemoteException {
    checkSession(sessionId);
    group(groupId);
    Map<String, String> user = first(query("SELECT id FROM users WHERE username = ?", userName));
    if (user == null) {
      throw fault("NoSuchObjectFault", "No such user: " + userName);
    }
    update("INSERT INTO group_members (group_id, user_id) VALUES (?, ?) ON CONFLICT DO NOTHING",
           groupId, user.get("id"));
  }

  @Override
  public void removeUserGroupMember(String sessionId, String groupId, String userName) throws RemoteException {
    checkSession(sessionId);
    update("DELETE FROM group_members WHERE group_id = ? AND user_id IN (SELECT id FROM users WHERE username = ?)",
           groupId, userName);
  }

  @Override
  public List<Map<String, String>> getUserMembership(String sessionId, String userName) throws RemoteException {
    checkSession(sessionId);
    return query("SELECT " + GROUP_COLUMNS + " FROM user_groups WHERE id IN "
                   + "(SELECT m.group_id FROM group_members m JOIN users u ON u.id = m.user_id WHERE u.username = ?)"
                   + BY_ID, userName);
  }

  // ---- integration-data API

  @Override
  public String getNamespaceId(String sessionId, String namespace) throws RemoteException {
    checkSession(sessionId);
    Map<String, String> row = first(query("SELECT id FROM namespaces WHERE name = ?", namespace));
    if (row == null) {
      throw fault("NoSuchObjectFault", "No such namespace: " + namespace);
    }
    return row.get("id");
  }

  @Override
  public void registerNamespace(String sessionId, String namespace) throws RemoteException {
    checkSession(sessionId);
    if (first(query("SELECT id FROM namespaces WHERE name = ?", namespace)) != null) {
      throw fault("ObjectAlreadyExistsFault", "Namespace already exists: " + namespace);
    }
    update("INSERT INTO namespaces (id, name) VALUES ('namespace' || nextval('object_id_seq'), ?)", namespace);
  }

  @Override
  public String getDataByKey(String sessionId, String namespaceId, String projectId, String key)
    throws RemoteException {
    checkSession(sessionId);
    Map<String, String> row = first(query(
      "SELECT value FROM integration_data WHERE namespace_id = ? AND project_id = ? AND data_key = ?",
      namespaceId, projectId, key));
    return row == null ? null : row.get("value");
  }

  @Override
  public void putDataByKey(String sessionId, String namespaceId, String projectId, String key, String value)
    throws RemoteException {
    checkSession(sessionId);
    update("INSERT INTO integration_data (namespace_id, project_id, data_key, value) VALUES (?, ?, ?, ?) "
             + "ON CONFLICT (namespace_id, project_id, data_key) DO UPDATE SET value = EXCLUDED.value",
           namespaceId, projectId, key, value);
  }

  @Override
  public void removeDataByKey(String sessionId, String namespaceId, String projectId, String key)
    throws RemoteException {
    checkSession(sessionId);
    update("DELETE FROM integration_data WHERE namespace_id = ? AND project_id = ? AND data_key = ?",
           namespaceId, projectId, key);
  }

  // ---- helpers

  private static void checkSession(String sessionId) throws AxisFault {
    if (sessionId == null || !SESSIONS.containsKey(sessionId)) {
      throw fault("InvalidSessionFault", "Invalid or expired session");
    }
  }

  private Map<String, String> group(String groupId) throws RemoteException {
    Map<String, String> row = first(query("SELECT " + GROUP_COLUMNS + " FROM user_groups WHERE id = ?", groupId));
    if (row == null) {
      throw fault("NoSuchObjectFault", "No such group: " + groupId);
    }
    return row;
  }

  private static AxisFault fault(String name, String message) {
    return new AxisFault(new QName(name), message, null, null);
  }

  private static RemoteException failure(SQLException e) {
    if ("23505".equals(e.getSQLState())) {
      return fault("ObjectAlreadyExistsFault", e.getMessage());
    }
    return new RemoteException("Site database error: " + e.getMessage(), e);
  }

  private static Connection connect() throws SQLException {
    return DriverManager.getConnection(System.getProperty(DB_URL_PROPERTY, DEFAULT_DB_URL));
  }

  private static Map<String, String> first(List<Map<String, String>> rows) {
    return rows.isEmpty() ? null : rows.get(0);
  }

  /** Runs a statement returning rows; each row maps column label to text, leaving out nulls. */
  private static List<Map<String, String>> query(String sql, Object... values) throws RemoteException {
    try (Connection c = connect(); PreparedStatement s = prepare(c, sql, values);
         ResultSet r = s.executeQuery()) {
      ResultSetMetaData meta = r.getMetaData();
      List<Map<String, String>> rows = new ArrayList<>();
      while (r.next()) {
        Map<String, String> row = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (int i = 1; i <= meta.getColumnCount(); i++) {
          Object value = r.getObject(i);
          if (value instanceof Timestamp) {
            value = ((Timestamp) value).toInstant().truncatedTo(ChronoUnit.SECONDS);
          }
          if (value != null) {
            row.put(meta.getColumnLabel(i), value.toString());
          }
        }
        rows.add(row);
      }
      return rows;
    } catch (SQLException e) {
      throw failure(e);
    }
  }

  private static void update(String sql, Object... values) throws RemoteException {
    try (Connection c = connect(); PreparedStatement s = prepare(c, sql, values)) {
      s.executeUpdate();
    } catch (SQLException e) {
      throw failure(e);
    }
  }

  private static PreparedStatement prepare(Connection c, String sql, Object... values) throws SQLException {
    PreparedStatement s = c.prepareStatement(sql);
    for (int i = 0; i < values.length; i++) {
      s.setObject(i + 1, values[i]);
    }
    return s;
  }
}
