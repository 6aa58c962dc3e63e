/*
 * Runs UserSync and checks that directory users in included groups get site accounts carrying the
 * auto-create defaults, are added to the matching site group, and are listed in the mailed report.
 * The second and third tests add directory entries whose names hold apostrophes and parentheses.
 * The third switches membership to the ibm-allmembers/ibm-allGroups style with explicit provider
 * settings.
 */
package net.lanmeno.ldapsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import net.lanmeno.TestSite;
import net.lanmeno.admin.SfAdmin;
import net.lanmeno.sdk.UserData;

import org.junit.Test;

public class UserSyncTest extends JobTestBase {
	@Test
	public void membersOfAllowedGroupsAreCreatedWithStoreSettingsAndAddedToTheGroup() throws Exception {
		String groupId = admin.createUserGroup("developers", "").get("id");
		// The locale, license and time-zone settings are expected on every created user (checked
		// below). Only members of the developers group qualify.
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
		// The directory entry named nomail is expected to get no account.
		assertNull(admin.getUserData("nomail"));
		String report = reportMail(" - Auto Creation Sync job").get("AutoCreationSync_Report.csv");
		assertTrue(report, report.contains("User 'jdoe' added to the group 'developers'"));
	}

	@Test
	public void membersOfAGroupWithParenthesesAndApostropheInItsDnAreCreated() throws Exception {
		// Parentheses are special characters in LDAP search filters and the apostrophe is quoted
		// in SQL-like contexts. This test passes only if both survive the group lookup and the
		// includegroups match unchanged.
		directory.add("dn: cn=O'Neil (ops),ou=groups,dc=example,dc=com", "objectClass: group", "cn: O'Neil (ops)");
		directory.add("dn: cn=Sam Ops,ou=people,dc=example,dc=com", "objectClass: user", "cn: Sam Ops",
				"sAMAccountName: sam", "mail: sam@example.com", "memberOf: cn=O'Neil (ops),ou=groups,dc=example,dc=com");
		TestSite.settings("user.job.enabled", "true", "group.job.enabled", "true", "user.data.job.enabled", "true",
				"user.membership.action", "true", "user.auto.create.includegroups", "O'Neil (ops)");

		new UserSync().execute(null);

		assertEquals("sam@example.com", admin.getUserData("sam").get("email"));
	}

	@Test
	public void ibmGroupMembersWithAnApostropheInTheirRdnAreCreated() throws Exception {
		// Membership is listed on the group through ibm-allmembers, and the user entry has no
		// memberOf. That is why user.attribute.memberOf is switched to ibm-allGroups below, and
		// the user filter searches by uid.
		directory.add("dn: cn=ops,ou=groups,dc=example,dc=com", "objectClass: group", "objectClass: groupOfNames", "cn: ops",
				"ibm-allmembers: uid=o'brien,ou=people,dc=example,dc=com");
		directory.add("dn: uid=o'brien,ou=people,dc=example,dc=com", "objectClass: user", "objectClass: msiPerson",
				"uid: o'brien", "cn: Pat O'Brien", "mail: pat@example.com");
		TestSite.settings("user.job.enabled", "true", "group.job.enabled", "true", "user.data.job.enabled", "true",
				"user.auto.create.includegroups", "ops", "external.enabled", "false",
				"provider.url", "ldap://localhost:" + directory.getListenPort(), "provider.username", "cn=admin",
				"provider.password", SfAdmin.obfuscate(null, "secret"), "user.attribute.memberOf", "ibm-allGroups",
				"user.search.filter.expr", "(&(objectClass=user)(uid={0}))");

		new UserSync().execute(null);

		// The uid with its apostrophe becomes the site user name as is.
		assertEquals("pat@example.com", admin.getUserData("o'brien").get("email"));
	}
}
