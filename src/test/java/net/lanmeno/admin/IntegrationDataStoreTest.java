/*
 * Tests the integration-data store against a freshly reset database, using the ldap.sync store for
 * proj1001 that setUp() creates, and so registers, before each test.
 */
package net.lanmeno.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Properties;

import net.lanmeno.TestSite;

import org.junit.Before;
import org.junit.Test;

public class IntegrationDataStoreTest {
  private IntegrationDataStore store;

  @Before
  public void setUp() throws Exception {
    TestSite.reset();
    store = TestSite.store("ldap.sync", "proj1001");
  }

  @Test
  public void dataRoundTripsAndNamespaceRegistersOnce() throws Exception {
    store.putData("ldap.sync.x", "1");
    assertEquals("1", store.getData("ldap.sync.x"));
    store.putData("ldap.sync.x", "2");
    assertEquals("2", store.getData("ldap.sync.x"));
    store.removeData("ldap.sync.x");
    assertNull(store.getData("ldap.sync.x"));
    // setUp() already registered ldap.sync, so a second registration reports false.
    assertFalse(IntegrationDataStore.registerNamespace(TestSite.admin(), "ldap.sync"));
  }

  @Test
  public void loadFillsOnlyPrefixedTemplateKeys() throws Exception {
    store.putData("ldap.sync.a", "stored");
    store.putData("other", "stored");
    Properties template = new Properties();
    template.setProperty("ldap.sync.a", "template");
    template.setProperty("ldap.sync.b", "template");
    template.setProperty("other", "template");
    // Only prefixed keys present in the store change: "ldap.sync.b" keeps its template value
    // because nothing is stored for it, and "other" keeps its value because it lacks the prefix.
    store.load(template);
    assertEquals("stored", template.getProperty("ldap.sync.a"));
    assertEquals("template", template.getProperty("ldap.sync.b"));
    assertEquals("template", template.getProperty("other"));
  }

  @Test
  public void storeRemovesEmptyValuesAndKeepsQuotedEmptyString() throws Exception {
    store.putData("ldap.sync.gone", "x");
    Properties source = new Properties();
    source.setProperty("ldap.sync.gone", "");
    source.setProperty("ldap.sync.empty", "\"\"");
    source.setProperty("ldap.sync.kept", "v");
    source.setProperty("unprefixed", "v");
    // An empty value removes the stored key, a value made of two quote characters stores an empty
    // string, and an unprefixed key is not written at all.
    store.store(source);
    assertNull(store.getData("ldap.sync.gone"));
    assertEquals("", store.getData("ldap.sync.empty"));
    assertEquals("v", store.getData("ldap.sync.kept"));
    assertNull(store.getData("unprefixed"));
  }
}
