/*
 * Checks which Quartz jobs LdapSyncLauncher schedules in JOB_GROUP: none and no scheduler when the
 * feature is off, the three jobs when it is on, and one fewer when a job's class setting names a
 * class that cannot be loaded.
 */
package net.lanmeno.ldapsync.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.TreeSet;

import net.lanmeno.TestSite;

import org.junit.Before;
import org.junit.Test;
import org.quartz.Scheduler;

public class LdapSyncLauncherTest {
	@Before
	public void setUp() throws Exception {
		TestSite.reset();
	}

	private static String scheduledJobs() throws Exception {
		// start(false) returns null when the feature is off, so this helper is only used with
		// enabled settings. The finally block always stops the scheduler. Sorting through TreeSet
		// makes the compared string independent of job order.
		Scheduler scheduler = (Scheduler) LdapSyncLauncher.start(false);
		try {
			return new TreeSet<String>(Arrays.asList(scheduler.getJobNames(LdapSyncLauncher.JOB_GROUP))).toString();
		} finally {
			LdapSyncLauncher.stop(scheduler);
		}
	}

	@Test
	public void disabledFeatureStartsNoScheduler() throws Exception {
		assertNull(LdapSyncLauncher.start(false));
	}

	@Test
	public void enabledFeatureSchedulesTheThreeJobs() throws Exception {
		TestSite.settings("enabled", "true");
		assertEquals("[group, user, user.data]", scheduledJobs());
	}

	@Test
	public void jobWithoutLoadableClassIsSkipped() throws Exception {
		TestSite.settings("enabled", "true", "user.job.class", "net.lanmeno.NoSuchJob");
		assertEquals("[group, user.data]", scheduledJobs());
	}
}
