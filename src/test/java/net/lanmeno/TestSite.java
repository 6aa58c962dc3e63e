/*
 * Gives tests static access to the site. SQL runs over JDBC at DB_URL, with each call opening its
 * own connection, while the store and settings helpers go through a fresh SfAdmin login each time.
 * A test normally resets the database first and then puts the settings it needs. It starts the
 * directory before storing the profile, so the profile can name the directory's port.
 */
package net.lanmeno;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;

import net.lanmeno.admin.IntegrationDataStore;
import net.lanmeno.admin.SfAdmin;
import net.lanmeno.sdk.TeamForgeClient;

/**
 * The site the tests run against: the stand-in's database reloaded from stubs/teamforge.sql, its
 * integration-data store, and an in-memory LDAP directory loaded from directory.ldif.
 */
public final class TestSite {
  /**
   * A system property of this name overrides the built-in local PostgreSQL URL.
   */
  public static final String DB_URL = System.getProperty("teamforge.db.url",
      "jdbc:postgresql://localhost:5432/teamforge?user=teamforge&password=teamforge");

  private TestSite() {
  }

  /** Reloads the site database: only the admin user is left. */
  public static void reset() throws Exception {
    // The script path is relative to the working directory, so the tests must run from the project
    // root.
    sql(new String(Files.readAllBytes(Paths.get("stubs/teamforge.sql")), StandardCharsets.UTF_8));
  }

  public static void sql(String sql, Object... values) throws Exception {
    try (Connection c = DriverManager.getConnection(DB_URL)) {
      // Without values, the text runs as one plain Statement, which lets reset() send a whole
      // script; with values, each one binds in order to the next ? of a PreparedStatement.
      if (values.length == 0) {
        try (Statement s = c.createStatement()) {
          s.execute(sql);
        }
      } else {
        try (PreparedStatement s = c.prepareStatement(sql)) {
          for (int i = 0; i < values.length; i++) {
            s.setObject(i + 1, values[i]);
          }
          s.executeUpdate();
        }
      }
    }
  }

  public static TeamForgeClient admin() throws Exception {
    return new SfAdmin();
  }

  /** The store of a namespace and project, registering the namespace when it is new. */
  public static IntegrationDataStore store(String namespace, String projectId) throws Exception {
    TeamForgeClient admin = admin();
    // The returned flag is ignored, so repeated calls for one namespace behave the same as the
    // first.
    IntegrationDataStore.registerNamespace(admin, namespace);
    return new IntegrationDataStore(admin, namespace, projectId);
  }

  /** Puts ldap.sync settings, given as key, value, key, value, ... without the prefix. */
  public static void settings(String... keyValues) throws Exception {
    IntegrationDataStore store = store("ldap.sync", "proj1001");
    // Keys and values alternate, so settings("mail.port", "3025") stores "ldap.sync.mail.port" as
    // "3025"; an odd count makes reading the last key's value throw
    // ArrayIndexOutOfBoundsException.
    for (int i = 0; i < keyValues.length; i += 2) {
      store.putData("ldap.sync." + keyValues[i], keyValues[i + 1]);
    }
  }

  /** Stores one active LDAP profile for the directory at the given port. */
  public static void profile(int port) throws Exception {
    // Stores the profile list as JSON under the key "profiles" in the authManager namespace; only
    // the port in the directory URL varies, which is why this takes the port that directory()
    // chose.
    store("authManager", "user1003").putData("profiles", "[{\"id\":\"p1\",\"name\":\"corp\",\"active\":true,"
        + "\"sync\":true,\"autousersync\":true,\"type\":\"LdapExtLoginModule\",\"ldapsyncfullname\":\"cn\","
        + "\"ldapsyncemail\":\"mail\",\"ldapsyncorganization\":\"company\",\"ldapsyncgroupname\":\"cn\","
        + "\"ldapsyncusermemberof\":\"memberOf\",\"login-module\":{\"module-options\":{"
        + "\"java.naming.factory.initial\":\"com.sun.jndi.ldap.LdapCtxFactory\","
        + "\"java.naming.provider.url\":\"ldap://localhost:" + port + "\",\"java.naming.referral\":\"ignore\","
        + "\"bindDN\":\"cn=admin\",\"bindCredential\":\"secret\",\"baseCtxDN\":\"ou=people,dc=example,dc=com\","
        + "\"baseFilter\":\"(sAMAccountName={0})\",\"rolesCtxDN\":\"ou=groups,dc=example,dc=com\","
        + "\"searchScope\":\"SUBTREE_SCOPE\"}}}]");
  }

  /** Starts an LDAP directory on a free port; bind as cn=admin, password secret. */
  public static InMemoryDirectoryServer directory() throws Exception {
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
    // A null schema turns off schema checking, so the entries in directory.ldif load whatever
    // attributes they use.
    config.setSchema(null);
    config.addAdditionalBindCredentials("cn=admin", "secret");
    // Port 0 lets the system pick a free port; callers read it back with getListenPort().
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
    InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
    // The true argument clears any existing entries before the import.
    server.importFromLDIF(true, "src/test/resources/directory.ldif");
    server.startListening();
    return server;
  }
}
