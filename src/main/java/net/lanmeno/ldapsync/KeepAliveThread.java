/*
 * Runs as a daemon thread beside a long sync job, so it never keeps the JVM alive. Every INTERVAL
 * of 60,000 ms it pings the session; on a RemoteException it logs in again with the stored
 * credentials and passes the new session id to the client, whose later calls then use it. Callers
 * start() the thread and end it with requestStop().
 */
package net.lanmeno.ldapsync;

import com.collabnet.ce.soap60.webservices.main.IMainAppSoap;

import java.rmi.RemoteException;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.lanmeno.sdk.TeamForgeClient;

/**
 * Keeps a SOAP session alive during a long job: calls keepAlive every minute and, when that fails,
 * logs in again and hands the new session to the client.
 */
public class KeepAliveThread extends Thread {
	static final Logger logger = Logger.getLogger(KeepAliveThread.class.getName());
	static final long INTERVAL = 60 * 1000L;

	private final IMainAppSoap stub;
	private String sessionId;
	private final String user;
	private final String password;
	private final TeamForgeClient client;
	private volatile boolean stopRequested;

	public KeepAliveThread(IMainAppSoap stub, String sessionId, String user, String password, TeamForgeClient client) {
		super("ldap.sync keep-alive");
		setDaemon(true);
		this.stub = stub;
		this.sessionId = sessionId;
		this.user = user;
		this.password = password;
		this.client = client;
	}

	@Override
	public void run() {
		while (!stopRequested) {
			try {
				Thread.sleep(INTERVAL);
			} catch (InterruptedException e) {
				// An interrupt only cuts the sleep short and the loop condition then decides, so
				// requestStop() ends the thread at once while any other interrupt just restarts
				// the wait.
				continue;
			}
			try {
				stub.keepAlive(sessionId);
			} catch (RemoteException e) {
				logger.fine("ldap.sync keepAlive failed, logging in again: " + e.getMessage());
				try {
					sessionId = stub.login(user, password);
					client.setSessionId(sessionId);
				} catch (RemoteException le) {
					logger.severe("ldap.sync login of '" + user + "' failed: " + le.getMessage());
					logger.log(Level.FINE, "KeepAliveThread login", le);
				}
			}
		}
	}

	public void requestStop() {
		stopRequested = true;
		interrupt();
	}
}
