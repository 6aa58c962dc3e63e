/*
 * Runs GroupSync against the site, directory and mail server that JobTestBase sets up, passing a
 * null context because execute() never reads it.
 */
package net.lanmeno.ldapsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.lanmeno.TestSite;
import net.lanmeno.sdk.GroupRow;

import org.junit.Test;

public class GroupSyncTest extends JobTestBase {
	@Test
	public void missingLdapGroupIsCreatedAndReported() throws Exception {
		admin.createUserGroup("testers", "existing");
		TestSite.settings("group.job.enabled", "true");

		new GroupSync().execute(null);

		List<String> names = new ArrayList<String>();
		for (GroupRow row : admin.getUserGroupList()) {
			names.add(row.get("FullName"));
		}
		// The existing group keeps its place and the directory's developers group is added after
		// it, so the report shows exactly one creation.
		assertEquals("[testers, developers]", names.toString());
		Map<String, String> report = reportMail(" - Group Sync Job");
		assertTrue(report.get(""), report.get("").contains("Groups Created = 1 "));
		assertEquals("developers, Group Added", report.get("GroupSync_Report.csv").trim());
	}

	@Test
	public void missingProfilesStillEndWithTheReport() throws Exception {
		// With no authentication profiles stored, the job still runs through to its report and
		// creates nothing.
		TestSite.store("authManager", "user1003").removeData("profiles");
		TestSite.settings("group.job.enabled", "true");

		new GroupSync().execute(null);

		assertTrue(admin.getUserGroupList().isEmpty());
		assertTrue(reportMail(" - Group Sync Job").get("").contains("Groups Created = 0 "));
	}

	@Test
	public void disabledJobChangesAndSendsNothing() throws Exception {
		// group.job.enabled is left unset here, so the test expects neither new groups nor any
		// mail.
		new GroupSync().execute(null);
		assertTrue(admin.getUserGroupList().isEmpty());
		assertEquals(0, mail.getReceivedMessages().length);
	}
}
