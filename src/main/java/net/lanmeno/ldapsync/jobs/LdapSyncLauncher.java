/*
 * Reads the ids options from SfAdmin and, only when "enabled" is true, gets a Quartz scheduler and
 * registers one cron-triggered job for each configured job. start picks either a freshly started
 * local scheduler or one found in JNDI, then scheduleJobs walks the namespaced property names and
 * derives job names, and scheduleJob pairs the class named by "<job>.job.class" with the cron
 * expression in "<job>.job.cron". A job missing either piece is skipped with a warning while the
 * others are still scheduled, and stop shuts down whatever start returned.
 */
package net.lanmeno.ldapsync.jobs;

import java.text.ParseException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;

import net.lanmeno.admin.SfAdmin;
import net.lanmeno.util.Options;

import org.quartz.CronTrigger;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.impl.StdScheduler;
import org.quartz.impl.StdSchedulerFactory;

/**
 * LDAP sync job launcher.
 * 
 */
public final class LdapSyncLauncher {

	private LdapSyncLauncher() {
		// prevent instantiation
	}

	static final Logger logger = Logger
			.getLogger(LdapSyncLauncher.class.getName());
	/**
	 * Group shared by every job and trigger scheduled here; the servlet uses it to list and fire
	 * the jobs.
	 */
	public static String JOB_GROUP = "LDAPSYNC";

	// job properties
	static final String job_class = ".job.class";
	static final String job_cron = ".job.cron";

	public static void main(String[] args) throws Exception {
		start(false);
	}

	public static Object start(boolean lookup) throws Exception {
		Options options = new SfAdmin().idsOptions();
		if (options.booleanOf("enabled", "false")) {
			// newScheduler already starts the scheduler, so jobs run as soon as their triggers
			// fire.
			Scheduler scheduler = lookup ? lookupScheduler() : newScheduler();
			scheduleJobs(scheduler, options);
			return scheduler;
		} else {
			logger.warning(LdapSyncLauncher.class.getName()
					+ " feature disabled.");
		}
		return null;
	}

	public static void stop(Object object) throws Exception {
		// A null from a disabled start fails this test, so stop does nothing.
		if (object instanceof Scheduler) {
			Scheduler s = (Scheduler) object;
			s.shutdown();
		}
	}

	public static Scheduler newScheduler() throws Exception {
		SchedulerFactory factory = new StdSchedulerFactory();
		Scheduler scheduler = factory.getScheduler();
		scheduler.start();
		logger.info("ldap.sync.scheduler started: " + scheduler);
		return scheduler;
	}

	public static Scheduler lookupScheduler() throws Exception {
		InitialContext ctx = new InitialContext();
		return (StdScheduler) ctx.lookup("Quartz");
	}

	static void scheduleJobs(Scheduler scheduler, Options options)
			throws Exception {
		for (String s : options.namespacedPropertyNames()) {

			if (s.endsWith(job_class)) {
				String j = options.suffix(s);
				// Strips ".job.class" from the end; for example, "user.job.class" gives the job
				// name "user".
				String job = j.substring(0, j.length() - job_class.length());
				try {
					// Catching per job keeps one bad entry from stopping the remaining jobs from
					// being scheduled.
					scheduleJob(scheduler, options, job);
				} catch (Exception e) {
					logger.warning("could not schedule job '" + job + "' "
							+ e.toString());
					logger.log(Level.FINE, "start()", e);
				}
			}
		}
	}

	static void scheduleJob(Scheduler scheduler, Options options, String jobName)
			throws ParseException, SchedulerException {
		String jobSchedule = jobSchedule(options, jobName);
		if (jobSchedule != null) {
			Class<?> jobClass = jobClass(options, jobName);
			if (jobClass != null) {
				// The prefix is prepended so trigger names are kept apart per options namespace,
				// for example prefix + "user.cron.trigger".
				String triggerName = options.prefix() + jobName
						+ ".cron.trigger";
				JobDetail jobDetail = new JobDetail(jobName, JOB_GROUP,
						jobClass);
				CronTrigger cronTrigger = new CronTrigger(triggerName,
						JOB_GROUP, jobSchedule);

				scheduler.scheduleJob(jobDetail, cronTrigger);
				logger.info("scheduled job [ " + jobDetail + " ] with [ "
						+ cronTrigger + " ]");
			}
		}
	}

	static Class<?> jobClass(Options options, String jobName) {
		String key = jobName + job_class;
		String name = options.stringOf(key);
		try {
			// A missing or unknown class name makes Class.forName throw; this is caught below and
			// turned into null.
			return Class.forName(name);
		} catch (Exception e) {
			logger.warning("no class found for " + key + "; " + name);
			logger.log(Level.FINE, "jobClass()", e);
			return null;
		}
	}

	static String jobSchedule(Options options, String jobName) {
		String key = jobName + job_cron;
		String cron = options.stringOf(key);
		if (cron != null) {
			return cron;
		} else {
			logger.warning("no cron string found for " + key);
			return null;
		}
	}

}
