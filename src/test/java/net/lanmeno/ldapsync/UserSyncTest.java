package net.lanmeno.ldapsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import net.lanmeno.TestSite;
import net.lanmeno.sdk.UserData;

import org.junit.Test;

public class UserSyncTest extends JobTestBase {
	@Test
	public void membersOfAllowedGroupsAreCreatedWithStoreSettingsAndAddedToTheGroup() throws Exception {
		String groupId = admin.createUserGroup("developers", "").get("id");
		TestSite.settings("user.job.enabled", "true", "group.job.enabled", "true", "user.data.job.enabled", "true",
				"user.membership.action", "true", "user.auto.create.includegroups", "developers",
				"user.auto.create.locale", "de", "user.auto.create.license", "ALM_BASIC",
				"user.auto.create.timezone", "Europe/Berlin");

		new UserSync().execute(null);

		UserData jdoe = admin.getUserData("jdoe");
		assertEquals("John Doe", jdoe.get("fullName"));
		assertEquals("jdoe@example.com", jdoe.get("email"));
		assertEquals("Example Corp", jdoe.get("organization"));
		assertEquals("de", jdoe.get("locale"));
		assertEquals("ALM_BASIC", jdoe.get("licenseType"));
		assertEquals("Europe/Berlin", jdoe.get("timeZone"));
		assertEquals(groupId, admin.getUserMembership("jdoe").get(0).get("id"));
		assertNull(admin.getUserData("nomail"));
		String report = reportMail(" - Auto Creation Sync job").get("AutoCreationSync_Report.csv");
		assertTrue(report, report.contains("User 'jdoe' added to the group 'developers'"));
	}
}
