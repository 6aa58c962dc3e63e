/*
 * Checks SfAdmin.idsOptions() and DBOperation against a site database that is reset before each
 * test.
 */
package net.lanmeno.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import net.lanmeno.TestSite;
import net.lanmeno.util.Options;

import org.junit.Before;
import org.junit.Test;

public class SfAdminTest {
  @Before
  public void setUp() throws Exception {
    TestSite.reset();
  }

  @Test
  public void idsOptionsTakeStoredValuesOverTheTemplate() throws Exception {
    TestSite.settings("user.disable.grace", "3");
    Options options = new SfAdmin().idsOptions();
    // The stored grace value wins over the template, while the interval and workspace come from
    // ids.properties because the store holds neither.
    assertEquals("3", options.stringOf("user.disable.grace"));
    assertEquals("90", options.stringOf("user.disable.interval"));
    assertEquals("proj1001", options.getProperty("workspace"));
  }

  @Test
  public void dbOperationReadsLocalUsersAndLastModifiedAndClearsOnlyTheLdapCache() throws Exception {
    SfAdmin admin = new SfAdmin();
    String userId = admin.createUser("jdoe", "j@example.com", "J", "", "en", "GMT", "ALM", false, false, null).get("id");
    TestSite.sql("INSERT INTO local_users (username) VALUES (?)", "local1");
    IntegrationDataStore store = TestSite.store("ldap.sync", userId);
    store.putData("authenticated.ldap", "p1");
    store.putData("flagged", "yes");
    DBOperation db = new DBOperation();

    assertEquals(Arrays.asList("local1"), db.getLocalUser());
    db.clearAuthenticatedLDAPCache();
    // Only rows keyed authenticated.ldap are deleted, so the same user's "flagged" entry must
    // survive.
    assertNull(store.getData("authenticated.ldap"));
    assertEquals("yes", store.getData("flagged"));

    // A newly created user has no modification date until update() saves it.
    assertNull(db.getUserLastModifedDate("jdoe"));
    admin.getUserData("jdoe").update();
    // The pattern reads Date.toString() text, which has no milliseconds, so the check allows
    // 60,000 ms either side of now.
    Date modified = new SimpleDateFormat("E MMM dd HH:mm:ss Z yyyy").parse(db.getUserLastModifedDate("jdoe"));
    assertEquals(System.currentTimeMillis(), modified.getTime(), 60000);
  }
}
