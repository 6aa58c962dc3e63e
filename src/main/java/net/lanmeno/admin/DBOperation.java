package net.lanmeno.admin;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

/**
 * Direct reads and writes on the site database, with the default connection settings.
 */
public class DBOperation {
  private final String url;
  private final String user;
  private final String password;

  /**
   * All three settings are read here, so a missing key makes SfAdmin.get throw
   * NoSuchElementException at construction rather than on the first query.
   */
  public DBOperation() {
    Properties p = SfAdmin.defaultConnection();
    this.url = SfAdmin.get(p, "ctf.database.url");
    this.user = SfAdmin.get(p, "ctf.database.username");
    this.password = SfAdmin.deObfuscate(p, SfAdmin.get(p, "ctf.database.password"));
  }

  /** Names of the users that log in locally, not through LDAP. */
  public ArrayList<String> getLocalUser()
    throws SQLException {

    ArrayList<String> names = new ArrayList<String>();
    try (Connection c = connection();
         PreparedStatement s = c.prepareStatement("SELECT username FROM local_users");
         ResultSet r = s.executeQuery()) {
      while (r.next()) {
        names.add(r.getString(1));
      }
    }
    return names;
  }

  /** Forgets, for every user, which directory last authenticated them. */
  public void clearAuthenticatedLDAPCache()
    throws SQLException {

    try (Connection c = connection();
         PreparedStatement s = c.prepareStatement("DELETE FROM integration_data WHERE data_key = ?")) {
      s.setString(1, "authenticated.ldap");
      s.executeUpdate();
    }
  }

  /** The user's last modification as Date.toString() text, or null when unset. */
  public String getUserLastModifedDate(String userName)
    throws SQLException {

    try (Connection c = connection();
         PreparedStatement s = c.prepareStatement("SELECT date_last_modified FROM users WHERE username = ?")) {
      s.setString(1, userName);
      try (ResultSet r = s.executeQuery()) {
        // Only the first matching row is read; no row and a NULL column both give null, which the
        // test expects for a user that was never modified.
        Timestamp t = r.next() ? r.getTimestamp(1) : null;
        return t == null ? null : new Date(t.getTime()).toString();
      }
    }
  }

  private Connection connection()
    throws SQLException {

    return DriverManager.getConnection(url, user, password);
  }
}
