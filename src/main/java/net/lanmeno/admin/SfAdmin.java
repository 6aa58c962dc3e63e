/*
 * Logs the site administrator in to the SOAP API with credentials from SfAdmin.properties, and
 * offers static helpers that read required settings and turn stored passwords to and from Base64
 * text. idsOptions() builds the ldap.sync settings in three steps: it reads the ids.properties
 * template, registers the namespace the template names, and then overlays the values held in the
 * integration-data store.
 */
package net.lanmeno.admin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.NoSuchElementException;
import java.util.Properties;

import net.lanmeno.sdk.TeamForgeClient;
import net.lanmeno.util.Options;
import net.lanmeno.util.Resources;

/**
 * The site administrator's session, logged in with the default connection settings
 * (SfAdmin.properties on the class path). Passwords in settings are stored obfuscated.
 */
public class SfAdmin extends TeamForgeClient {

  public SfAdmin()
    throws IOException {

    this(defaultConnection());
  }

  /**
   * The properties are loaded once, so the URL, user name and password all come from the same
   * load; the superclass constructor logs in at once.
   */
  private SfAdmin(Properties p)
    throws IOException {

    super(get(p, "ctf.soap.provider.url"),
          get(p, "ctf.soap.provider.username"),
          deObfuscate(p, get(p, "ctf.soap.provider.password")));
  }

  public static Properties defaultConnection() {
    return Resources.load(SfAdmin.class, "SfAdmin.properties");
  }

  /** Returns a required value; a missing key throws. */
  public static String get(Properties p, String key) {
    String value = p.getProperty(key);
    if (value == null) {
      throw new NoSuchElementException("missing '" + key + "'");
    }
    return value;
  }

  public static String obfuscate(Properties p, String value) {
    if (value == null) {
      return null;
    }
    return Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
  }

  public static String deObfuscate(Properties p, String value) {
    if (value == null) {
      return null;
    }
    return new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
  }

  /**
   * The ldap.sync settings: the ids.properties template, with every prefixed key the store holds
   * taken from the store.
   */
  public Options idsOptions()
    throws Exception {

    Options options;
    try (InputStream in = Resources.resourceStream(SfAdmin.class, "ids.properties")) {
      options = new Options(in);
    }
    IntegrationDataStore.registerNamespace(this, options.getProperty("namespace"));
    new IntegrationDataStore(this, options).load(options);
    return options;
  }
}
