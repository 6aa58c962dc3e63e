/*
 * Before each job test, sets up a reset database, an LDAP directory with a matching profile, a
 * GreenMail SMTP server and an admin session, and tears the servers down afterwards. reportMail()
 * then reads the single mail a job sent.
 */
package net.lanmeno.ldapsync;

import static org.junit.Assert.assertEquals;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.util.HashMap;
import java.util.Map;

import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import net.lanmeno.TestSite;
import net.lanmeno.sdk.TeamForgeClient;

import org.junit.After;
import org.junit.Before;

/** A job test: a fresh site, the directory and its profile, and mail caught by GreenMail. */
public abstract class JobTestBase {
	protected InMemoryDirectoryServer directory;
	protected GreenMail mail;
	protected TeamForgeClient admin;

	@Before
	public void startSite() throws Exception {
		TestSite.reset();
		directory = TestSite.directory();
		TestSite.profile(directory.getListenPort());
		mail = new GreenMail(ServerSetupTest.SMTP);
		mail.start();
		// Points the jobs' mail.port setting at GreenMail's test SMTP port, which ServerSetupTest
		// fixes at 3025.
		TestSite.settings("mail.port", "3025");
		admin = TestSite.admin();
	}

	@After
	public void stopSite() {
		mail.stop();
		directory.shutDown(true);
	}

	/** The text of the report mail and of each attachment, by file name ("" for the body). */
	protected Map<String, String> reportMail(String subject) throws Exception {
		MimeMessage[] messages = mail.getReceivedMessages();
		// Fails unless exactly one mail arrived; the parts map stores the body, which has no file
		// name, under "" and each attachment under its file name.
		assertEquals(1, messages.length);
		assertEquals("LDAP Sync Report" + subject, messages[0].getSubject());
		Map<String, String> parts = new HashMap<String, String>();
		Multipart content = (Multipart) messages[0].getContent();
		for (int i = 0; i < content.getCount(); i++) {
			BodyPart part = content.getBodyPart(i);
			parts.put(part.getFileName() == null ? "" : part.getFileName(), GreenMailUtil.getBody(part));
		}
		return parts;
	}

	protected String createUser(String userName, String email) throws Exception {
		// Uses the user name as the full name and returns the new user's "id" field.
		return admin.createUser(userName, email, userName, "", "en", "GMT", "ALM", false, false, null).get("id");
	}
}
