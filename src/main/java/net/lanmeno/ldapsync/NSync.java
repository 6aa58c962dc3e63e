/*
 * Quartz calls execute() for each run, which creates the SfAdmin session and the options and then
 * calls the subclass's procedure(). The procedure fills the shared state of this base: the enabled
 * flags, the counters, the subject suffix, the report lines and the named CSV attachments. Any
 * exception in these steps is logged and rethrown as JobExecutionException, and no mail is sent;
 * otherwise mailReport() turns the collected state into one message.
 */
package net.lanmeno.ldapsync;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import net.lanmeno.admin.SfAdmin;
import net.lanmeno.util.Options;

import org.quartz.InterruptableJob;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.StatefulJob;

/**
 * Base of the sync jobs. A run logs in as the site administrator, loads the ldap.sync settings,
 * runs the job's procedure and, when the job was enabled, mails its report with the CSV
 * attachments the procedure collected.
 */
public abstract class NSync implements StatefulJob, InterruptableJob {
	protected Logger logger = Logger.getLogger(getClass().getName());

	protected SfAdmin admin;
	protected Options options;
	/**
	 * Set from Quartz's interrupt(); nothing in this class reads it, so a run stops early only
	 * where procedure() checks it.
	 */
	protected volatile boolean interrupted;

	/**
	 * All three start false, and execute() mails the report only when procedure() has set at least
	 * one, so a run with every job disabled sends nothing.
	 */
	protected boolean isGroupJobEnabled, isAutoCreationJobEnabled, isUserJobEnabled;

	protected int createdGroupCount, createdUserCount;
	protected Integer processedUserCount = 0, updatedUserCount = 0, skippedUserCount = 0,
			disabledUserCount = 0, deletedUserCount = 0, noLDAPDataCount = 0, failedUserCount = 0;

	/**
	 * Appended directly after "LDAP Sync Report", so a subclass supplies its own separator, as in
	 * " - Group Sync Job".
	 */
	private String subject = "";
	private final List<String> reportLines = new ArrayList<String>();
	/** Attachment name => CSV text. */
	private final Map<String, StringBuilder> attachments = new LinkedHashMap<String, StringBuilder>();
	/** Attachment name => file name; only named attachments are mailed. */
	private final Map<String, String> attachmentFileNames = new LinkedHashMap<String, String>();

	public abstract void procedure() throws Exception;

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		try {
			admin = new SfAdmin();
			options = admin.idsOptions();
			procedure();
		} catch (Exception e) {
			logger.log(Level.SEVERE, getClass().getName() + " job failed: " + e.getMessage());
			logger.log(Level.FINE, "execute()", e);
			throw new JobExecutionException(e);
		}
		if (isGroupJobEnabled || isAutoCreationJobEnabled || isUserJobEnabled) {
			mailReport();
		}
	}

	@Override
	public void interrupt() {
		interrupted = true;
	}

	/**
	 * Reads the option named after the job plus ".enabled", so isEnabled("group.job") reads
	 * "group.job.enabled", passing "false" as the default text.
	 */
	protected boolean isEnabled(String job) {
		return options.booleanOf(job + ".enabled", "false");
	}

	protected void setSubject(String subject) {
		this.subject = subject;
	}

	protected void report(String line) {
		reportLines.add(line);
	}

	/** Adds a line to the named attachment. */
	protected void attachment(String name, String line) {
		// The first line for a name creates its builder, and every line gets a trailing newline,
		// so the lines "a" then "b" give "a\nb\n".
		StringBuilder text = attachments.get(name);
		if (text == null) {
			attachments.put(name, text = new StringBuilder());
		}
		text.append(line).append('\n');
	}

	/** Sets the whole text of the named attachment. */
	protected void exceptionalAttachment(String name, String text) {
		// Replaces any text collected so far under that name; later attachment() calls append to
		// this new text.
		attachments.put(name, new StringBuilder(text));
	}

	protected void setAttachmentFileName(String name, String fileName) {
		attachmentFileNames.put(name, fileName);
	}

	/** Jobs that collect problem users override this; the others have no such report. */
	protected String generateExceptionalReport() throws Exception {
		return null;
	}

	void mailReport() {
		try {
			Properties p = new Properties();
			p.setProperty("mail.smtp.host", options.stringOf("mail.host"));
			p.setProperty("mail.smtp.port", options.stringOf("mail.port"));
			MimeMessage message = new MimeMessage(Session.getInstance(p));
			message.setFrom(new InternetAddress(options.stringOf("mail.from")));
			message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(options.stringOf("mail.to")));
			message.setSubject("LDAP Sync Report" + subject);
			MimeMultipart content = new MimeMultipart();
			MimeBodyPart body = new MimeBodyPart();
			StringBuilder text = new StringBuilder();
			for (String line : reportLines) {
				text.append(line).append('\n');
			}
			body.setText(text.toString(), "UTF-8");
			content.addBodyPart(body);
			// Follows the file-name map in the order names first got a file name. Text collected
			// under a name that never got a file name is not mailed, and a named attachment with
			// no text is sent as an empty CSV.
			for (Map.Entry<String, String> file : attachmentFileNames.entrySet()) {
				StringBuilder csv = attachments.get(file.getKey());
				MimeBodyPart part = new MimeBodyPart();
				part.setDataHandler(new DataHandler(new ByteArrayDataSource(csv == null ? "" : csv.toString(), "text/csv; charset=UTF-8")));
				part.setFileName(file.getValue());
				content.addBodyPart(part);
			}
			message.setContent(content);
			Transport.send(message);
			logger.info("ldap.sync report mailed to " + options.stringOf("mail.to"));
		} catch (Exception e) {
			logger.log(Level.SEVERE, "ldap.sync report mail failed: " + e.getMessage());
			logger.log(Level.FINE, "mailReport()", e);
		}
	}
}
