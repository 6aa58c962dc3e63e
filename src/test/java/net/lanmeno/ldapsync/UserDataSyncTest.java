/*
 * Exercises the user-data sync job end to end. Each test seeds users, per-user integration data
 * and settings, runs UserDataSync.execute once or twice, then reads back user fields, status,
 * memberships, stored flags and the mailed report. The private helpers write straight to the users
 * table through TestSite.sql to backdate timestamps or set a status without going through the
 * admin client. The admin client, createUser, directory and reportMail come from JobTestBase.
 */
package net.lanmeno.ldapsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import net.lanmeno.TestSite;
import net.lanmeno.admin.IntegrationDataStore;
import net.lanmeno.admin.SfAdmin;

import org.junit.Test;

public class UserDataSyncTest extends JobTestBase {
	/**
	 * Produces a flag value in the form the tests store: a Date's toString for the instant days ×
	 * 86,400,000 ms before now, so daysAgo(30) is 2,592,000,000 ms back.
	 */
	private static String daysAgo(int days) {
		return new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days)).toString();
	}

	private String status(String userName) throws Exception {
		return admin.getUserData(userName).get("status");
	}

	private IntegrationDataStore userStore(String userId) throws Exception {
		// Per-user entries sit in the "ldap.sync" namespace with the user id as the project key,
		// so keys such as "flagged" or "city" never collide between users.
		return new IntegrationDataStore(admin, "ldap.sync", userId);
	}

	private void setDays(String column, String userName, int days) throws Exception {
		// The column name is concatenated into the SQL while days and the user name are bound, so
		// now() - 60 * interval '1 day' puts the column 60 days back.
		TestSite.sql("UPDATE users SET " + column + " = now() - ? * interval '1 day' WHERE username = ?", days, userName);
	}

	@Test
	public void profileRunUpdatesFlagsDisablesRemovesAndReports() throws Exception {
		String developers = admin.createUserGroup("developers", "").get("id");
		String testers = admin.createUserGroup("testers", "").get("id");
		String jdoe = createUser("jdoe", "old@example.com");
		admin.addUserGroupMember(testers, "jdoe");
		String ghost = createUser("ghost", "ghost@example.com");
		String gone = createUser("gone", "gone@example.com");
		String old = createUser("old", "old@example.com");
		String local = createUser("local1", "local@example.com");
		// The local_users row marks local1; the test expects it to be neither flagged nor
		// reported.
		TestSite.sql("INSERT INTO local_users (username) VALUES (?)", "local1");
		// The two seeded flags differ in age (30 and 200 days), and old is also already Disabled.
		// The expected outcomes are that gone ends Disabled and old ends Removed.
		userStore(gone).putData("flagged", daysAgo(30));
		userStore(old).putData("flagged", daysAgo(200));
		setStatus("old", "Disabled");
		// Membership changes and deletion are switched on here. Without them the asserted group
		// swap and removal would not be expected.
		TestSite.settings("user.data.job.enabled", "true", "user.membership.action", "true", "user.delete.action", "true");

		new UserDataSync().execute(null);

		assertEquals("jdoe@example.com", admin.getUserData("jdoe").get("email"));
		assertEquals("Example Corp", admin.getUserData("jdoe").get("organization"));
		assertEquals("Springfield", userStore(jdoe).getData("city"));
		assertEquals("US", userStore(jdoe).getData("country"));
		assertEquals("p1", userStore(jdoe).getData("authenticated.ldap"));
		// jdoe starts only in testers and is expected to end only in developers, so the run both
		// adds and drops memberships to match the directory.
		assertEquals(developers, admin.getUserMembership("jdoe").get(0).get("id"));
		assertEquals(1, admin.getUserMembership("jdoe").size());
		// ghost has no directory data yet stays Active on this run; only a dated flag is written
		// for it.
		assertTrue(userStore(ghost).getData("flagged").length() > 0);
		assertEquals("Active", status("ghost"));
		assertEquals("Disabled", status("gone"));
		assertEquals("Removed", status("old"));
		assertNull(userStore(local).getData("flagged"));
		// Each report row reads user name, email, a flag that is true only for the deleted user,
		// then the reason, which gets "; deleted" appended when the user was removed.
		String exceptional = reportMail(" - UserData Sync Job").get("UserDataSync_ExceptionalReport.csv");
		assertTrue(exceptional, exceptional.contains("ghost,ghost@example.com,false,User with no LDAP data,"));
		assertTrue(exceptional, exceptional.contains("old,old@example.com,true,User with no LDAP data; deleted,"));
		assertTrue(exceptional, !exceptional.contains("jdoe") && !exceptional.contains("local1"));
	}

	private void setStatus(String userName, String status) throws Exception {
		TestSite.sql("UPDATE users SET status = ? WHERE username = ?", status, userName);
	}

	@Test
	public void splitRunsTakeOneBatchEachAndResetAfterTheLast() throws Exception {
		String[] ids = new String[4];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = createUser("user" + i, "u" + i + "@example.com");
		}
		// Four created users and split.user=2 mean each run handles one batch of two, so two runs
		// cover them.
		TestSite.settings("user.data.job.enabled", "true", "split.user", "2");
		// Progress is kept in the same namespace under the fixed project key proj1001, shared by
		// consecutive runs.
		IntegrationDataStore progress = TestSite.store("ldap.sync", "proj1001");

		new UserDataSync().execute(null);
		assertTrue(userStore(ids[1]).getData("flagged").length() > 0);
		assertNull(userStore(ids[2]).getData("flagged"));
		// After the first batch the counter names the next run ("2") and the marker holds the last
		// user handled (ids[1]), so the next run resumes at ids[2].
		assertEquals("2", progress.getData("ldap.sync.run.count"));
		assertEquals(ids[1], progress.getData("ldap.sync.last.ldap.run.user.id"));

		new UserDataSync().execute(null);
		assertTrue(userStore(ids[2]).getData("flagged").length() > 0);
		assertTrue(userStore(ids[3]).getData("flagged").length() > 0);
		assertEquals("1", progress.getData("ldap.sync.run.count"));
		// After the last batch the counter returns to "1" and the marker is emptied, so the
		// following run starts over from the first user.
		assertEquals("", progress.getData("ldap.sync.last.ldap.run.user.id"));
	}

	@Test
	public void runWithoutProfilesUpdatesChangedEmail() throws Exception {
		createUser("jdoe", "old@example.com");
		// With external.enabled false, the job takes its connection from these stored settings,
		// aimed at the in-memory directory's port, instead of authentication profiles.
		TestSite.settings("user.data.job.enabled", "true", "external.enabled", "false",
				"provider.url", "ldap://localhost:" + directory.getListenPort(), "provider.username", "cn=admin",
				"provider.password", SfAdmin.obfuscate(null, "secret"));

		new UserDataSync().execute(null);

		assertEquals("jdoe@example.com", admin.getUserData("jdoe").get("email"));
	}

	@Test
	public void expiredLoginsAreDisabledOrRemovedByTheLoginCapabilityRules() throws Exception {
		// Every user last logged in 60 days ago, past the 30-day disable interval.
		for (String name : new String[] {"never", "fresh", "stale", "expired", "recent"}) {
			createUser(name, name + "@example.com");
			setDays("last_login", name, 60);
		}
		// fresh was modified 3 days ago, inside the 7-day noimmediate interval, and is expected to
		// stay Active. stale, at 10 days, is expected to be Disabled.
		setDays("date_last_modified", "fresh", 3);
		setDays("date_last_modified", "stale", 10);
		// expired is already Disabled with a 400-day-old login and is expected to be Removed,
		// while recent, Disabled at 60 days, is expected to stay Disabled.
		setDays("last_login", "expired", 400);
		setStatus("expired", "Disabled");
		setStatus("recent", "Disabled");
		TestSite.settings("user.data.job.enabled", "true", "user.disable.action", "true", "user.disable.interval", "30",
				"user.delete.action", "true", "user.disable.noimmediate.action", "true",
				"user.disable.noimmediate.interval", "7");

		new UserDataSync().execute(null);

		assertEquals("Disabled", status("never"));
		assertEquals("Active", status("fresh"));
		assertEquals("Disabled", status("stale"));
		assertEquals("Removed", status("expired"));
		assertEquals("Disabled", status("recent"));
	}
}
