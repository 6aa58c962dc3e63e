/*
 * Tests TeamForgeClient against the site that TestSite resets before each test. It covers login
 * refusal, creating and listing users and groups, adding and removing memberships, and changing
 * user fields through UserData followed by update.
 */
package net.lanmeno.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import net.lanmeno.TestSite;

import org.apache.axis.AxisFault;
import org.junit.Before;
import org.junit.Test;

public class TeamForgeClientTest {
  private TeamForgeClient admin;

  @Before
  public void setUp() throws Exception {
    TestSite.reset();
    admin = TestSite.admin();
  }

  @Test
  public void wrongPasswordIsRefused() throws Exception {
    try {
      new TeamForgeClient("http://localhost/soap", "admin", "wrong");
      fail("logged in with a wrong password");
    } catch (AxisFault e) {
      // A refused login surfaces as an AxisFault whose fault code has the local part LoginFault.
      assertEquals("LoginFault", e.getFaultCode().getLocalPart());
    }
  }

  @Test
  public void createdUserAndGroupAreListedWithTheirMembership() throws Exception {
    String userId = admin.createUser("jdoe", "jdoe@example.com", "John Doe", "Example", "en", "GMT",
                                     "ALM", false, true, null).get("id");
    String groupId = admin.createUserGroup("developers", "Developers").get("id");

    List<String> userIds = new ArrayList<String>();
    for (UserRow row : admin.getUserList()) {
      // List rows are read with capitalised keys ("Id", "UserName") while getUserMembership rows
      // use "id". The test expects both to resolve.
      userIds.add(row.get("Id") + "=" + row.get("UserName"));
    }
    assertTrue(userIds.toString(), userIds.contains(userId + "=jdoe"));
    // Only one group exists after the reset, so index 0 is developers.
    assertEquals("developers", admin.getUserGroupList().get(0).get("FullName"));
    assertEquals(groupId, admin.getUserGroupList().get(0).get("Id"));
    // An unknown user gives null rather than a fault.
    assertNull(admin.getUserData("nobody"));

    admin.addUserGroupMember(groupId, "jdoe");
    assertEquals(groupId, admin.getUserMembership("jdoe").get(0).get("id"));
    admin.removeUserGroupMember(groupId, "jdoe");
    assertTrue(admin.getUserMembership("jdoe").isEmpty());
  }

  @Test
  public void statusSetThroughColonNameIsSaved() throws Exception {
    admin.createUser("jdoe", "jdoe@example.com", "John Doe", "", "en", "GMT", "ALM", false, false, null);
    UserData user = admin.getUserData("jdoe");
    // The test expects a name with a colon to carry the value after the colon: "Status:Disabled"
    // with an empty value saves status Disabled. It also expects "fullname:" to read the full
    // name.
    user.set("Status:Disabled", "");
    user.set("email", "john@example.com");
    user.update();

    UserData saved = admin.getUserData("jdoe");
    assertEquals("Disabled", saved.get("status"));
    assertEquals("john@example.com", saved.get("Email"));
    assertEquals("John Doe", saved.get("fullname:"));
  }
}
