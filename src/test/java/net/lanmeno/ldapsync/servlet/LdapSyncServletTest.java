/*
 * Deploys LdapSyncServlet in an embedded Jetty server and drives it through query strings: status,
 * start, runonce, stop and an unknown command. Each answer is returned as "code body". Scheduler
 * state shown by status moves from NOT STARTED to STARTED to STOPPED as the commands are sent.
 */
package net.lanmeno.ldapsync.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.lanmeno.TestSite;
import net.lanmeno.sdk.TeamForgeClient;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LdapSyncServletTest {
	private Server server;

	@Before
	public void setUp() throws Exception {
		TestSite.reset();
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
	}

	private void deploy() throws Exception {
		// Port 0 lets the operating system choose a free port; get reads the bound port back from
		// the first connector.
		server = new Server(0);
		ServletContextHandler context = new ServletContextHandler();
		// An init order loads the servlet when the server starts, which is what lets an enabled
		// setting start the scheduler before any request.
		context.addServlet(LdapSyncServlet.class, "/ldapsync").setInitOrder(1);
		server.setHandler(context);
		server.start();
	}

	/** The status code, then the body (or error text). */
	private String get(String query) throws Exception {
		int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + "/ldapsync?" + query).openConnection();
		int code = c.getResponseCode();
		// HttpURLConnection throws from getInputStream on 4xx and 5xx codes, so those bodies come
		// from getErrorStream, which may be null when there is no body.
		InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; in != null && (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return code + " " + out.toString("UTF-8");
	}

	@Test
	public void deploymentStartsTheSchedulerWhenEnabled() throws Exception {
		TestSite.settings("enabled", "true");
		deploy();
		assertTrue(get("status").contains("<i>STARTED<i>"));
	}

	@Test
	public void queriesStartFireAndStopTheScheduler() throws Exception {
		deploy();
		assertTrue(get("status").contains("<i>NOT STARTED<i>"));
		// An unknown command answers 404 with "Not Implemented" text.
		assertTrue(get("nothing").startsWith("404 ") && get("nothing").contains("Not Implemented"));

		InMemoryDirectoryServer directory = TestSite.directory();
		try {
			// The profile points the jobs at the in-memory directory so that runonce has groups to
			// sync.
			TestSite.profile(directory.getListenPort());
			TestSite.settings("enabled", "true", "group.job.enabled", "true");
			assertTrue(get("start").startsWith("202 "));
			assertTrue(get("status").contains("<i>STARTED<i>"));
			assertTrue(get("runonce").startsWith("202 "));
			TeamForgeClient admin = TestSite.admin();
			// runonce only answers 202 and the job runs in the background, so this polls up to 100
			// × 100 ms = 10 s until two groups exist.
			for (int i = 0; i < 100 && admin.getUserGroupList().size() < 2; i++) {
				Thread.sleep(100);
			}
			assertEquals(2, admin.getUserGroupList().size());
		} finally {
			directory.shutDown(true);
		}
		assertTrue(get("stop").startsWith("202 "));
		assertTrue(get("status").contains("<i>STOPPED<i>"));
		// Once stopped, runonce fails with 500, while a repeated stop still answers 202.
		assertTrue(get("runonce").startsWith("500 "));
		assertTrue(get("stop").startsWith("202 "));
	}
}
