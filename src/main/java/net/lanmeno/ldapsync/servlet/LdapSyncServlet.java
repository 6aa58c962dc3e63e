/*
 * Runs the LDAP sync scheduler inside a servlet container and controls it over HTTP. init starts
 * it through LdapSyncLauncher and stores the result in a ServletContext attribute; destroy, the
 * GET handlers and the static helpers all read that one attribute, so they act on whichever
 * scheduler was stored last. A GET whose query is "runonce" fires every job in the job group now,
 * "start" and "stop" manage the scheduler, "status" writes a self-refreshing HTML table, and any
 * other query gets a 404.
 */
package net.lanmeno.ldapsync.servlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.lanmeno.ldapsync.jobs.LdapSyncLauncher;

import org.quartz.JobExecutionContext;
import org.quartz.Scheduler;

public class LdapSyncServlet extends HttpServlet {

	static final Logger logger = Logger.getLogger(LdapSyncServlet.class.getName());
	static final String ldap_sync_scheduler_object = "ldap.sync.scheduler.object";
	private static final long serialVersionUID = 1L;

	/**
	 * @see javax.servlet.GenericServlet#destroy()
	 */
	public void destroy() {
		try {
			// Failures are only logged, so the container's shutdown of this servlet goes on.
			log("ldap.sync shutdown begin");
			stopScheduler(getServletContext());
			log("ldap.sync shutdown finish");
		} catch (Exception e) {
			log("ldap.sync shutdown failed:", e);
		}
	}

	public void init() {
		// launchScheduler logs a failure at SEVERE instead of throwing, so the servlet still comes
		// up and can take a later "start" request.
		launchScheduler(getServletContext());
	}

	public static void launchScheduler(ServletContext c) {
		try {
			startScheduler(c);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "ldap.sync launch failed", e);
		}
	}

	static void sleep(int secs) {
		try {
			Thread.sleep(secs * 1000);
		} catch (InterruptedException ie) {
		}
	}

	/**
	 * Starts the scheduler instance. The created scheduler instance is stored
	 * as an attribute of ServletContext.
	 * 
	 * 
	 * @param context
	 *            servlet context.
	 * @exception Exception
	 *                on a failure to start the scheduler.
	 */
	public static void startScheduler(ServletContext context) throws Exception {
		// Always builds a new local scheduler instead of looking one up, and the attribute is
		// overwritten with the result, which is null when the feature is disabled.
		Object scheduler = LdapSyncLauncher.start(false);

		context.setAttribute(LdapSyncServlet.ldap_sync_scheduler_object, scheduler);
	}

	/**
	 * Stops the scheduler by finding the scheduler object and shutting it down.
	 * 
	 * @param context
	 *            servlet context.
	 * @exception Exception
	 *                on failure to stop the scheduler. 
	 */
	public static void stopScheduler(ServletContext context) throws Exception {
		Object scheduler = context.getAttribute(ldap_sync_scheduler_object);
		LdapSyncLauncher.stop(scheduler);
	}

	/**
	 * Fires the scheduler to execute all the jobs of the job group immediately.
	 * 
	 * @param context
	 *            Servlet context.
	 * @exception Exception
	 *                on unacceptable failure of scheduler. 
	 */
	public static void fire(ServletContext context) throws Exception {
		// Expects a scheduler in the attribute; each job name in the group is triggered once,
		// apart from its cron schedule.
		Scheduler scheduler = (Scheduler) context
				.getAttribute(ldap_sync_scheduler_object);

		// triggers for all the jobs configured 
		for (String job : scheduler.getJobNames(LdapSyncLauncher.JOB_GROUP)) {
			logger.fine("Found job identified by: " + job);
			scheduler.triggerJob(job, LdapSyncLauncher.JOB_GROUP);
		}
	}

	/**
	 *  Writes the status of the scheduler and its jobs as an HTML table.
	 *  
	 * @param context  Servlet Context.
	 * @param response response the status is written to.
	 * @exception Exception on unacceptable failure of scheduler.
	 */
	public static void getStatus(ServletContext context,
			HttpServletResponse response) throws Exception {
		Scheduler scheduler = (Scheduler) context
				.getAttribute(ldap_sync_scheduler_object);

		String scheduleStatus = "NONE";
		
		Map jobStatuses = new HashMap();
		// The three known jobs are seeded as "NONE" so they always get a row, even when they are
		// not running.
		jobStatuses.put("user", "NONE");
		jobStatuses.put("user.data", "NONE");
		jobStatuses.put("group", "NONE");

		if(scheduler != null) {
			// Order matters: a shut-down scheduler reports STOPPED before standby or started are
			// checked, and one matching none of them keeps "NONE".
			if (scheduler.isShutdown()) {
				scheduleStatus = "STOPPED";
			} else if (scheduler.isInStandbyMode()) {
				scheduleStatus = "STANDBY";
			} else if(scheduler.isStarted()){
				scheduleStatus = "STARTED";	
			}
			
			@SuppressWarnings("unchecked")
			List<JobExecutionContext> jobs = scheduler.getCurrentlyExecutingJobs();
			for (JobExecutionContext job : jobs) {
				String name = job.getJobDetail().getName();
				// Running jobs overwrite their seeded entry by job name, and any other running job
				// adds a row of its own.
				jobStatuses.put(name, "EXECUTING");
			}
		} else {
			scheduleStatus = "NOT STARTED";
		}
		// Construct HTML table...
		htmlOpen(response);
		PrintWriter out = response.getWriter();
		// Makes the browser reload the status page every 5 seconds.
		out.println("<head><meta http-equiv='refresh' content='5'></head>");
		out.println("<tr style='color: #1787ba'><td><b>LDAP Sync Status </b> :</td>  <td><i>"
				+ scheduleStatus + "<i></td><tr>");
		// iterate to the HashMap...
		@SuppressWarnings("unchecked")
		Iterator<Map.Entry> jobs = jobStatuses.entrySet().iterator();
		// HashMap iteration has no fixed order, so the job rows can come out in any order.
		while (jobs.hasNext()) {
			Map.Entry<String, String> job = jobs.next();
			out.println("<tr style='color: #1787ba'><td><b>Job " + job.getKey()
					+ " Status </b> :</td><td> <i>" + job.getValue()
					+ "</i><td></tr>");
		}
		htmlClose(response);
	}

	/**
	 * Get a collection of init properties that belong to this servlet.
	 */
	Properties getInitProperties() {
		Properties initProperties = new Properties();
		// Copies every servlet init parameter into a Properties object keyed by parameter name.
		Enumeration<String> names = getInitParameterNames();
		while (names.hasMoreElements()) {
			String key = names.nextElement();
			String value = getInitParameter(key);
			initProperties.setProperty(key, value);
		}
		return initProperties;
	}

	protected static void htmlOpen(HttpServletResponse response)
			throws IOException {
		response.setContentType("text/html");
		PrintWriter out = response.getWriter();
		out.println("<html>");
		out.println("<head>");
		out.println("</head>");
		out.println("<body>");
		out.println("<div class='status' id='sync-status'>");
		out.println("<table class='status' id='sync-status-table'>");
	}

	protected static void htmlClose(HttpServletResponse response)
			throws IOException {
		PrintWriter out = response.getWriter();
		out.println("</table>");
		out.println("</div>");
		out.println("</body>");
		out.println("</html>");
	}

	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// The whole raw query string is the operation, so "?start" matches while "?op=start" falls
		// through to 404.
		String op = req.getQueryString();
		handleQuery(resp, op);
	}

	private void handleQuery(HttpServletResponse resp, String op)
			throws ServletException, IOException {
		if ("runonce".equals(op)) {
			ServletContext context = getServletContext();
			Scheduler scheduler = (Scheduler) context
					.getAttribute(ldap_sync_scheduler_object);
			// With no stored scheduler, a runonce request writes nothing further.
			if (scheduler != null) {
				try {
					fire(context);
					resp.sendError(HttpServletResponse.SC_ACCEPTED,
							"RUNONCE accepted");
				} catch (Exception e) {
					try {
						// When firing fails, the stored scheduler is replaced by a freshly started
						// one; newScheduler schedules no jobs on it, and the original failure is
						// still thrown afterwards unless creating the replacement fails first.
						scheduler = LdapSyncLauncher.newScheduler();
						context.setAttribute(ldap_sync_scheduler_object, scheduler);
					} catch (Exception ee) {
						throw new ServletException("ldap.sync runonce", ee);
					}
					throw new ServletException("ldap.sync runonce", e);
				}
			}
		} else if ("start".equals(op)) {
			try {
				// Replaces the attribute with a new scheduler started from the current options.
				startScheduler(getServletContext());
				resp.sendError(HttpServletResponse.SC_ACCEPTED,
						"START accepted");
			} catch (Exception e) {
				throw new ServletException("ldap.sync start", e);
			}
		} else if ("stop".equals(op)) {
			try {
				stopScheduler(getServletContext());
				resp.sendError(HttpServletResponse.SC_ACCEPTED, "STOP accepted");
			} catch (Exception e) {
				throw new ServletException("ldap.sync stop", e);
			}
		} else if ("status".equals(op)) {
			try {
				getStatus(getServletContext(), resp);
			} catch (Exception e) {
				throw new ServletException("ldap.sync status", e);
			}
		} else {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND, "Not Implemented");
		}
	}
}
