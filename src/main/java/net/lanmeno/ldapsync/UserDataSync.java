/*
 * Synchronizes the application's user accounts with directory (LDAP) data, one authentication
 * profile at a time. procedure() picks the users to visit. With a split setting of 0 or 1 it
 * visits every eligible user under each valid profile. Otherwise it visits one batch of a sorted
 * user list per job run and saves its progress in a project-level integration data store. Each
 * visit is wrapped in setUp, which opens a directory context and loads cutoff settings into shared
 * fields, and tearDown, which closes that context. visitUsers and its helpers read those fields
 * and the shared attributes field to update fields, flag, disable, delete and regroup users.
 * Failures are counted and merged into exceptionalUsers, which is written as a CSV report at the
 * end.
 */
package net.lanmeno.ldapsync;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchResult;

import net.lanmeno.admin.DBOperation;
import net.lanmeno.admin.IntegrationDataStore;
import net.lanmeno.admin.SfAdmin;
import net.lanmeno.ldapsync.util.AuthenticationProfile;
import net.lanmeno.ldapsync.util.LightweightDirectory;
import net.lanmeno.ldapsync.util.NameMatcher;
import net.lanmeno.ldapsync.util.UserAccountControl;
import net.lanmeno.sdk.ExceptionalUserRow;
import net.lanmeno.sdk.GroupRow;
import net.lanmeno.sdk.TeamForgeClient;
import net.lanmeno.sdk.UserData;
import net.lanmeno.sdk.UserInfoRow;
import net.lanmeno.sdk.UserRow;
import net.lanmeno.util.ISO8601;
import net.lanmeno.util.PartialHashSet;

/**
 * Job whose entry point is procedure(). Counters such as processedUserCount, and admin, options
 * and logger, are not declared here, so they come from the superclass. The instance fields below
 * are per-visit state: setUp fills them, and they only describe the current user between a setUp
 * and its tearDown.
 */
public class UserDataSync extends NSync {
	
	/**
	 * Holds one merged row per user name. addExceptionalUser appends the statuses and details of
	 * repeat entries. generateExceptionalReport turns the whole map into CSV when the job ends.
	 */
	private Hashtable<String, ExceptionalUserRow> exceptionalUsers = new Hashtable<String, ExceptionalUserRow>();

	public UserDataSync() throws Exception {
	}

	/**
	 * Directory helper, rebuilt by each setUp from whatever options hold at that moment.
	 */
	private LightweightDirectory ldap;

	/**
	 * Context opened by setUp for the current user and closed by tearDown, so each user and
	 * profile pair gets its own context.
	 */
	private DirContext ctx;

	/**
	 * Built from the directory's user name pattern; visitUsers only processes user names this
	 * matcher accepts.
	 */
	private NameMatcher candidateUser;

	private Set<String> excludedNames;

	/**
	 * Switches read by setUp. allowUnused lets users with no last login through. disableExpired
	 * and deleteExpired turn on disabling and removal for inactivity. disableUserPresence turns on
	 * flagging of users absent from the directory. disableNoImmediate delays disabling of users
	 * whose record changed recently.
	 */
	private boolean allowUnused, disableExpired, deleteExpired, disableUserPresence, disableNoImmediate;

	/**
	 * Each cutoff is currentDate minus a configured number of days; a date before a cutoff counts
	 * as past it.
	 */
	private Date currentDate, disableCutoff, deleteCutoff, graceCutoff;

	/**
	 * Set only when both project-store settings read cleanly; otherwise it keeps the value from an
	 * earlier setUp, or stays null.
	 */
	private Date disableNoImmediateCutoff;

	private boolean checkMembership;

	/**
	 * allGroups maps a group distinguished name to a group id, as built by groupIdMap. aliases
	 * maps user field names to directory attribute names.
	 */
	private Map<String, String> allGroups, aliases;

	/**
	 * Directory attributes of the user being visited, or null when the lookup found none.
	 * isAccountDisabled, getUserDataUpdates, ldapMembership and processExtraInfo read this field
	 * rather than taking a parameter, so they must run after visitUsers assigns it.
	 */
	private Attributes attributes;
	
	private Properties connection;

	/**
	 * Reset before each user and set to true by visitUsers once the directory returns attributes.
	 * After the visit it decides whether the profile id is recorded for that user and, in batch
	 * mode, whether the profile loop stops.
	 */
	private boolean hasData;

	/**
	 * Runs the whole job when "user.data.job" is enabled. In external mode, every user visit
	 * catches its own failure, so one bad user does not stop the job. The summary and reports are
	 * produced only when the loops finish without an interrupt.
	 */
	@Override
	public void procedure() throws Exception {
		if (isEnabled("user.data.job")) {
			isUserJobEnabled = true;
			logger.info(getClass().getName() + " job start: " + new Date());
			
			DBOperation dbOperation = new DBOperation();
			ArrayList localUsers = null;
			ArrayList profileIdList = new ArrayList();
			boolean isCacheCleared = false;
			
			Properties p = SfAdmin.defaultConnection();
			String soapuser = p.getProperty("ctf.soap.provider.username","admin");
			String soappass = SfAdmin.deObfuscate(p, p.getProperty("ctf.soap.provider.password") );
			// Started with the current session and credentials, and stopped by requestStop after
			// the summary or when an interrupt is seen.
			KeepAliveThread kat = new KeepAliveThread(admin.clientStub(),admin.getSessionId(),soapuser,soappass,admin);
			kat.start();
			
			setSubject(" - UserData Sync Job");
			Date startDate = new Date();
			
			// Defaults to "true". When switched off, the else branch visits users with
			// options-only settings, with no profiles and no profile binding.
			if(Boolean.valueOf(options.getProperty("ldap.sync.external.enabled", "true"))) {
			
				// Stays 0 when the stored value is missing or not a number, because parseInt
				// throws and the catch keeps the default; 0 selects the non-batched mode.
				int ldapSplit = 0;
				try {
					IntegrationDataStore ids = getProj1001IntegrationDataStore();
					ldapSplit = Integer.parseInt(ids.getData("ldap.sync.split.user"));
					logger.log(Level.FINE, "Ldap Split value: " + ldapSplit);
				}
				catch(Exception e) {
					logger.log(Level.SEVERE, "Exception while getting ldapSplit value. Message: " + e.getMessage());
					logger.log(Level.FINE, "Exception while getting ldapSplit value.", e);
				}
				
				//try : Find local users
				try	{
					// Accounts in this list are skipped in every mode. If the lookup fails,
					// localUsers stays null and no user is skipped as local.
					logger.fine("Getting local user.");
					localUsers = dbOperation.getLocalUser();		
					logger.fine("Local Users: " + localUsers);	
				}			
				catch(Exception e) {	
					logger.severe("Exception occured while getting for local user. " + e.getMessage());	
					logger.fine("Exception occured while getting for local user. " + e);	
				}
				
				//try : Find the Profiles
				try {
					// Collects the ids of profiles that are both active and valid sync sources. A
					// stored per-user profile id missing from this list shows the profile set has
					// changed, which triggers the one-time cache clear.
					ArrayList<AuthenticationProfile> profiles = getAuthenticationProfiles();
					for(AuthenticationProfile profile : profiles){
						if(profile.isActive() && profile.isValidSyncSource()) {
							String value = profile.getId();
							if( value != null && value.trim().length() > 0) {
								profileIdList.add(value);
							}
						}
					}
					logger.fine("ProfileID List: " + profileIdList);
				}
				catch(Exception e) {
					logger.fine("Exception occured while getting profile list. " + e);
				}

				//Case of "ldap.sync.split.user" is "0" or "1"
				if(ldapSplit == 0 || ldapSplit == 1) {
					// Non-batched mode runs profiles in the outer loop and all users in the inner
					// loop. A user is visited once for each valid profile, unless a stored profile
					// id binds it to a different profile.
					logger.log(Level.FINE, "Ldap Split is zero or one");
					
					ArrayList<AuthenticationProfile> profiles = getAuthenticationProfiles();
					for(AuthenticationProfile profile : profiles) {
						if(profile.isActive()) {
							logger.fine("Profile " + profile.getName() + " is Active");
							profile.getLoginModule();
							if(profile.isValidSyncSource()) {
								logger.fine("Profile "+ profile.getName() + " is a valid sync source. Profile ID is: " + profile.getId() + " and URL is " + profile.getLoginModule().getFlatMap().get("java.naming.provider.url"));
								int loggerCount = 0;
								for (UserRow row : admin.getUserList ()) {
									// hasData and isFound are per user. visitUsers sets hasData,
									// and the block below sets isFound when the store already
									// holds a profile id for this user.
									hasData = false;
									boolean isFound = false;
									String username = row.get("UserName");
									logger.fine("Username: " + username);
									if(username != null && username.equals("admin")) {
										logger.fine("This is the 'admin' user. No need to sync this one.");
										continue;
									}
									// Matches names ending in "_hist" followed by digits, such as
									// "jdoe_hist2", which is the form deleted accounts get after
									// renameUsername.
									if(username.matches("(.*)_hist\\d+$")) {
										logger.fine("This is a deleted user.");
										continue;
									}
									if(localUsers != null && localUsers.contains(username)) {
										logger.fine("This is a local user.");
										continue;
									}
									IntegrationDataStore ids;
									try 
									{
										ids =  getUserIntegrationDataStore(username);
									} 
									catch (Exception e) 
									{
										ids = null;	
										logger.log(Level.SEVERE, "ldap.sync error creating ids, exception: " + e.getMessage());
										logger.log(Level.FINE, "ldap.sync error creating ids, exception: " + e);
									}
									// Per-user key recording the id of the profile under which the
									// user last had directory data.
									String key = "authenticated.ldap";
									String value = profile.getId();
									logger.fine("Profile ID: " + value);
									try
									{
										String profileIdFromIDS = ids.getData(key);
										profileIdFromIDS = profileIdFromIDS.trim();
										logger.fine("ProfileID From IDS: " + profileIdFromIDS);
										// A stored value starting with "ldap" is not accepted as a
										// profile id. It triggers the cache clear, and only the
										// user that performs the clear has its value nulled here.
										if(profileIdFromIDS != null && profileIdFromIDS.trim().length() > 0 && profileIdFromIDS.startsWith("ldap")) {
											logger.fine("Clearing Cache as we moved from profileURL logic to profileId logic.");
											//Clearing the authenticated LDAP cache in DB.	
											try {	
												logger.fine("Is cache already cleared: " + isCacheCleared);
												if(! isCacheCleared) {
													logger.fine("Cache will be cleared only once.");
													dbOperation.clearAuthenticatedLDAPCache();	
													// Nulling the local value makes the checks below see
													// no stored profile, so isFound stays false and the
													// user is synced and re-bound under this profile.
													profileIdFromIDS = null;	
													isCacheCleared = true;
												}
											}			
											catch(Exception e) {			
												logger.fine("Exception while clearing ldap info cache. " + e);	
											}
											logger.fine("Cleared LDAP info Cache as we moved from profileURL logic to profileId logic.");	
										}
										// Same one-time clear when the stored id names no current
										// active, sync-capable profile. isCacheCleared is shared
										// by both checks, so the clear runs at most once per job.
										if(profileIdList != null && profileIdFromIDS != null && profileIdFromIDS.trim().length() > 0 && !profileIdList.contains(profileIdFromIDS)) {
											logger.fine("Clearing Cache as there was some changes w.r.t profile id has happen from last run.");
											//Clearing the authenticated LDAP cache in DB.	
											try {	
												logger.fine("Is cache already cleared: " + isCacheCleared);
												if(! isCacheCleared) {
													logger.fine("Cache will be cleared only once.");
													dbOperation.clearAuthenticatedLDAPCache();	
													profileIdFromIDS = null;	
													isCacheCleared = true;
												}
											}			
											catch(Exception e) {			
												logger.fine("Exception while clearing ldap info cache. " + e);	
											}
											logger.fine("Cleared LDAP info Cache as there was some changes w.r.t profile id has happen from last run.");	
										}
										// A non-empty stored id binds the user to that profile.
										// For example, stored "p2" while processing profile "p1"
										// skips the user here, so only "p2" syncs it.
										if(profileIdFromIDS != null && profileIdFromIDS.trim().length() > 0) {
											isFound = true;
											if(value != null && !value.equals(profileIdFromIDS)) {
												logger.fine("Current profile and the profile from IDS are not same.");
												continue;
											}
										}
									}
									catch(Exception e)
									{
										// A read failure is only logged. The user is then synced
										// with isFound false, so a successful lookup records the
										// current profile.
										logger.log(Level.FINE, "Error reading ids key " + key + " for user " + username + ",exception: " + e);
									}
									
									logger.fine("Either profile from IDS is empty or profile from IDS is same as Current profile.");
									logger.fine("Is Profile ID found in IDS for this user: : " + isFound);
									
									try {
										// Opens a new context for this profile and user.
										// loggerCount is 0 only on the first call, so the settings
										// are printed once per profile loop.
										setUp(profile, loggerCount);
										loggerCount++;
										visitUsers(row, ids);
									} 
									catch(Exception e) 
									{
										// Any failure in setup or in the visit counts the user as
										// failed. The user goes into both the general attachment
										// and the exceptional report, and the loop moves on.
										failedUserCount = failedUserCount + 1;
										attachment("general", username + ",Failed User,While Syncing");
										String exceptionStr = null;
										if(e != null) {
											if(e.getMessage() != null)
												exceptionStr = e.getMessage();
											else
												exceptionStr = e.toString();
										}
										addExceptionalUser(row.get("username"), new ExceptionalUserRow(row.get("username"), row.get("username"), "unexpectedFailure", 
																										row.get("email"), row.get("fullname"), 
																										exceptionStr, "false"));
										
										logger.log(Level.SEVERE, "Error while syncing for the user " + username + ". Message is: " + e.getMessage());
										logger.log(Level.FINE, "Error while syncing for the user " + username, e);
									} 
									finally 
									{
										// Runs even when setUp or the visit threw, so the context
										// opened for this user is closed before the next one.
										tearDown();
									}	
									logger.fine("Whether this user has LDAP Data: " + hasData);
									// The first profile that returns directory data for an unbound
									// user gets stored, so later profiles in this job and later
									// runs skip that user.
									if(isFound == false && hasData == true) {
										try {
											ids.putData(key, value);
											logger.fine("Successfull authenticated profile updated in IDS.");
										}
										catch(Exception e)
										{
											logger.log(Level.SEVERE, "Error writing ids key " + key + " with value  " + value + " from user " + username + ",Message: " +  e.getMessage());
											logger.log(Level.FINE, "Error writing ids key " + key + " with value  " + value + " from user " + username + ", exception: " + e);		
										}
									}
									// Checked after each user. Returning here stops the keep-alive
									// thread and skips the summary and the report attachments.
									if (interrupted) {
										kat.requestStop();
										return;
									}
								}
								logger.fine("Profile " + profile.getName() + " sync complete");
							}
						}
					}
				}
				//Case of "ldap.sync.split.user" is "other than 0" or "other than 1"
				if(ldapSplit != 0 && ldapSplit != 1) {
					// Batch mode spreads the users over ldapSplit job runs. The run number, batch
					// size and last processed user id persist in the project store between runs.
					logger.log(Level.FINE, "Ldap Split is neither zero nor one");	
					
					int loggerCount = 0;
					int masterCounter = 1;
					Iterable<UserRow> userList = admin.getUserList();
					List<UserInfoRow> userArrayList = new ArrayList<UserInfoRow>();
					int userListSize = 0;	
					// First pass builds a snapshot of eligible users, with the same filters as the
					// main loop, so the batch size is based only on users who will be visited.
					// Each row also carries the user id fetched through getUserData.
					for (UserRow row : userList) {
						logger.fine("To find correct user list size");
						String username = row.get("UserName");
						logger.fine("Username: " + username);	
						if(username != null && username.equals("admin")) {
							logger.fine("This is the 'admin' user. No need to sync this one. So not considering while calculating size.");
							continue;
						}	
						if(username.matches("(.*)_hist\\d+$")) {
							logger.fine("This is a deleted user. So not considering while calculating size.");
							continue;
						}
						if(localUsers != null && localUsers.contains(username)) {
							logger.fine("This is a local user.");
							continue;
						}
						UserData userData = admin.getUserData(username);
						String status = row.get("Status");
						logger.fine("Status: " + status);	
						String lastLogin = row.get("lastLogin");
						logger.fine("Last Login Date: " + lastLogin);
						String organization = userData.get("organization");
						logger.fine("Organization: " + organization);
						String email = row.get("email");
						logger.fine("Email: " + email);
						String fullName = row.get("fullName");
						logger.fine("Fullname: " + fullName);
						
						String userID = userData.get("id");
						logger.fine("User ID: " + userID);

						UserInfoRow infoRow = new UserInfoRow(userID, username, status, lastLogin, organization, email, fullName);
						userArrayList.add(infoRow);
						userListSize++;
					}
					logger.log(Level.FINE, "User List Size: " + userListSize);
					// The resume logic below finds its place by comparing user ids, so it relies
					// on this order being the same from run to run.
					Collections.sort(userArrayList, UserInfoRow.userIDComparator);
					logger.fine("Sorted User List: " + userArrayList + " and its size: " + userArrayList.size());

					//Reset LDAP Split Values for auto calculation.
					
					int lastLdapSplit = 0;
					// If the split value changed since the last run, the stored progress is reset
					// so batching starts over from run 1.
					try {
						IntegrationDataStore ids = getProj1001IntegrationDataStore();
						lastLdapSplit = Integer.parseInt(ids.getData("ldap.sync.last.ldap.split"));
						logger.log(Level.FINE, "Last Ldap Split: " + lastLdapSplit);
					}
					catch(Exception e) {
						logger.log(Level.SEVERE, "Exception while getting last ldapSplit value. Message: " + e.getMessage());
						logger.log(Level.FINE, "Exception while getting last ldapSplit value." + e);
					}
					
					// For example, a split changed from 3 to 4 stores split 4, an empty last user
					// id, batch 0 and run count 1.
					if(lastLdapSplit != ldapSplit) {
						try {
							String updatedLastLdapSplitStr = Integer.toString(ldapSplit);
							logger.log(Level.FINE, "Updated Last Ldap Split as string: " + updatedLastLdapSplitStr);
							
							String updatedLastLdapRunUserIDStr = "";
							logger.log(Level.FINE, "Updated Last Ldap run UserID as string: " + updatedLastLdapRunUserIDStr);
							
							String ldapBatchValueStr = Integer.toString(0);
							logger.log(Level.FINE, "Ldap Batch Value as string: " + ldapBatchValueStr);
							
							String updatedLdapRunCountStr = Integer.toString(1);
							logger.log(Level.FINE, "Updated Ldap Run Count as string: " + updatedLdapRunCountStr);

							IntegrationDataStore ids = getProj1001IntegrationDataStore();
							ids.putData("ldap.sync.last.ldap.split", updatedLastLdapSplitStr);
							ids.putData("ldap.sync.last.ldap.run.user.id", updatedLastLdapRunUserIDStr);
							ids.putData("ldap.sync.batch.value", ldapBatchValueStr);
							ids.putData("ldap.sync.run.count", updatedLdapRunCountStr);
						}
						catch(Exception e) {
							logger.log(Level.SEVERE, "Exception while resetting LDAP split values. Message: " + e.getMessage());
							logger.log(Level.FINE, "Exception while resetting LDAP split values", e);
						}
					}
										
					//Default values, overridden by the ones stored in IDS
					
					int batchValue = 0;
					// Defaults used when the stored values cannot be read or parsed.
					// runCountFromIDS stays 1 if the batch value fails to parse first, because
					// parsing stops at the first exception.
					int runCount = 1;
					String lastUserID = "";
					int batchValueFromIDS = 0;
					int runCountFromIDS = 1;
					String lastUserIDFromIDS = "";
					
					try
					{
						IntegrationDataStore ids = getProj1001IntegrationDataStore();
						String batchValueFromIDSStr = ids.getData("ldap.sync.batch.value");
						String runCountFromIDSStr = ids.getData("ldap.sync.run.count");
						lastUserIDFromIDS = ids.getData("ldap.sync.last.ldap.run.user.id");
						logger.log(Level.FINE, "Batch Value From IDS as string: " + batchValueFromIDSStr);
						logger.log(Level.FINE, "Run Count From IDS as string: " + runCountFromIDSStr);
						logger.log(Level.FINE, "Last User ID From IDS: " + lastUserIDFromIDS);
						batchValueFromIDS = Integer.parseInt(batchValueFromIDSStr);
						runCountFromIDS = Integer.parseInt(runCountFromIDSStr);
						logger.log(Level.FINE, "Batch Value From IDS: " + batchValueFromIDS);
						logger.log(Level.FINE, "Run Count From IDS: " + runCountFromIDS);
					}
					catch(Exception e) {
						logger.log(Level.SEVERE, "Exception while reading LDAP split values from IDS. Message: " + e.getMessage());
						logger.log(Level.FINE, "Exception while reading LDAP split values from IDS.", e);
					}
					
					//Store values for first run
					if(runCountFromIDS == 1) {
						// Run 1 computes the batch size by integer division. For 10 users and
						// split 3 the batch is 3: runs 1 and 2 take 3 users each, and the final
						// run has no cap and takes the remaining 4.
						try {
							IntegrationDataStore ids = getProj1001IntegrationDataStore();
							int updatedBatchValue = userListSize/ldapSplit;
							logger.log(Level.FINE, "Updated Batch Value: " + updatedBatchValue);
							ids.putData("ldap.sync.batch.value", Integer.toString(updatedBatchValue));
							batchValue = updatedBatchValue;
							lastUserID = "";
						}
						catch(Exception e) {
							logger.log(Level.SEVERE, "Exception while storing values for the first run. Message: " + e.getMessage());
							logger.log(Level.FINE, "Exception while storing values for the first run", e);
						}
					}

					// Later runs reuse the stored batch size and resume after the stored user id.
					if(runCountFromIDS != 1) {
						batchValue = batchValueFromIDS;
						lastUserID = lastUserIDFromIDS;
					}
					logger.log(Level.FINE, "Batch Value: " + batchValue);
					logger.log(Level.FINE, "Last UserID: " + lastUserID);

					runCount = runCountFromIDS;
					logger.log(Level.FINE, "Run Count: " + runCount);
					
					logger.log(Level.FINE, "Ldap Split: " + ldapSplit);
					
					//Now process the users
					
					String lastUserNameForThisRun = "";
					// Stays false until the loop meets the user id stored by the previous run;
					// users up to and including that one are skipped.
					boolean isUserIDReached = false;
					
					ArrayList<AuthenticationProfile> profiles = getAuthenticationProfiles();
					
					// The label lets the filters below skip a user or end the run from inside the
					// profile loop's enclosing scope.
					OUTER:
					for(int f = 0; f < userArrayList.size(); f++) {
						
						// masterCounter starts at 1 each run and grows only for users who reach
						// the profile loop, so it counts users processed in this run.
						UserInfoRow row = userArrayList.get(f);
						hasData = false;
						boolean isFound = false;
						String username = row.get("UserName");
						logger.fine("Username: " + username);
						if(username != null && username.equals("admin")) {
							logger.fine("This is the 'admin' user. No need to sync this one.");
							continue OUTER;
						}
						if(username.matches("(.*)_hist\\d+$")) {
							logger.fine("This is a deleted user.");
							continue OUTER;
						}
						if(localUsers != null && localUsers.contains(username)) {
							logger.fine("This is a local user.");
							continue OUTER;
						}
						logger.log(Level.FINE, "Master Counter: " + masterCounter);
						// Run 1 has no resume point and stops once batchValue users have been
						// processed.
						if(runCount == 1 && masterCounter > batchValue) {
							logger.log(Level.FINE, "Further users are scheduled for upcoming runs");
							break OUTER;
						}
						// Middle runs first skip forward to the stored user, skipping that user
						// too since it was done last run, and then process at most batchValue
						// users.
						if((runCount > 1) && (runCount < ldapSplit)) {
							logger.log(Level.FINE, "Is UserID Reached: " + isUserIDReached);
							if(isUserIDReached == false) {
								String incomingUID = admin.getUserData(username).get("id");
								incomingUID = (incomingUID != null) ? incomingUID : "";
								logger.log(Level.FINE, "Incoming UID: " + incomingUID);
								if(! incomingUID.equals(lastUserID)) {
									logger.log(Level.FINE, "This user '" + username + "' is already proccessed for this run");
									continue OUTER;
								}
								else {
									logger.log(Level.FINE, "This user '" + username + "' is already proccessed for this run");	
									logger.log(Level.FINE, "Setting isUserIDReached to true.");
									isUserIDReached = true;	
									continue OUTER;
								}
							}
							else if(masterCounter > batchValue) {
								logger.log(Level.FINE, "Further users are scheduled for upcoming runs");
								break OUTER;
							}
						}
						// The final run skips forward in the same way but has no cap, so it picks
						// up every user left after the rounding in the batch division.
						if(runCount == ldapSplit) {
							logger.log(Level.FINE, "Is UserID Reached : " + isUserIDReached);
							if(isUserIDReached == false) {
								String incomingUID = admin.getUserData(username).get("id");
								incomingUID = (incomingUID != null) ? incomingUID : "";
								logger.log(Level.FINE, "Incoming UID : " + incomingUID);
								if(! incomingUID.equals(lastUserID)) {
									logger.log(Level.FINE, "This user '" + username + "' is already proccessed for this run");
									continue OUTER;
								}
								else {
									logger.log(Level.FINE, "This user '" + username + "' is already proccessed for this run");	
									logger.log(Level.FINE, "Setting isUserIDReached to true in runCount == ldapSplit.");
									isUserIDReached = true;	
									continue OUTER;
								}
							}
						}
						
						IntegrationDataStore ids;
						try 
						{
							// Per-user store keyed by the user's id; it holds the profile binding,
							// flag date and extra directory fields.
							ids =  getUserIntegrationDataStore(username);
						} 
						catch (Exception e) 
						{
							ids = null;	
							logger.log(Level.SEVERE, "ldap.sync error creating ids, exception: " + e.getMessage());
							logger.log(Level.FINE, "ldap.sync error creating ids, exception: " + e);
						}
						INNER:
						for(AuthenticationProfile profile : profiles) {
							if(profile.isActive()) {
								logger.fine("Profile " + profile.getName() + " is Active");
								profile.getLoginModule();
								 if(profile.isValidSyncSource()) {
									 logger.fine("Profile "+ profile.getName() + " is a valid sync source. Profile ID: " + profile.getId() + " URL: " + profile.getLoginModule().getFlatMap().get("java.naming.provider.url"));
									 String key = "authenticated.ldap";
									 String value = profile.getId();
									 logger.fine("Profile ID: " + value);
									 try
									 {
										 String profileIdFromIDS = ids.getData(key);
										 // The binding check matches the non-batched mode: a clear
										 // at most once per job, and a skip to the next profile
										 // when the stored id names another one.
										 profileIdFromIDS = profileIdFromIDS.trim();
										 logger.fine("Profile Id From IDS: " + profileIdFromIDS);
										 if(profileIdFromIDS != null && profileIdFromIDS.trim().length() > 0 && profileIdFromIDS.startsWith("ldap")) {
											 logger.fine("Clearing Cache as we moved from profileURL logic to profileId logic.");
											 //Clearing the authenticated LDAP cache in DB.
											 try {
												 logger.fine("Is cache already cleared: " + isCacheCleared);
												 if(! isCacheCleared) {
													 logger.fine("Cache will cleared only once.");
													 dbOperation.clearAuthenticatedLDAPCache();	
													 profileIdFromIDS = null;	
													 isCacheCleared = true;
												 }
											 }
											 catch(Exception e) {
												 logger.severe("Exception while clearing ldap info cache. Message: " + e.getMessage());	
												 logger.fine("Exception while clearing ldap info cache. " + e);
											 }
											 logger.fine("Cleared LDAP info Cache as we moved from profileURL logic to profileId logic.");	
										 }
										 if(profileIdList != null && profileIdFromIDS != null && profileIdFromIDS.trim().length() > 0 && !profileIdList.contains(profileIdFromIDS)) {
											 logger.fine("Clearing Cache as there was some changes w.r.t profile id has happen from last run.");
											 //Clearing the authenticated LDAP cache in DB.
											 try {
												 logger.fine("Is cache already cleared: " + isCacheCleared);
												 if(! isCacheCleared) {
													 logger.fine("Cache will cleared only once.");
													 dbOperation.clearAuthenticatedLDAPCache();	
													 profileIdFromIDS = null;	
													 isCacheCleared = true;
												 }
											 }
											 catch(Exception e) {
												 logger.severe("Exception while clearing ldap info cache. Message: " + e.getMessage());	
												 logger.fine("Exception while clearing ldap info cache. " + e);
											 }
											 logger.fine("Cleared LDAP info Cache as there was some changes w.r.t profile id has happen from last run.");	
										 }
										 if(profileIdFromIDS != null && profileIdFromIDS.trim().length() > 0) {
											 isFound = true;
											 if(value != null && !value.equals(profileIdFromIDS)) {
												 logger.log(Level.FINE, "Current profile and the profile from IDS are not same.");
												 continue INNER;
											 }
										 }
									}
									catch(Exception e)
									{	
										logger.log(Level.FINE, "Error reading ids key " + key + " for user " + username + ", exception: " + e);
									}
									logger.fine("Either profile from IDS is empty or profile from IDS is same as Current profile.");
									logger.fine("Is profile ID found in IDS: " + isFound );
									
									try {
										setUp(profile, loggerCount);
										loggerCount++;
										// Visits through the UserInfoRow overload, so values come
										// from the snapshot taken in the first pass, not from a
										// fresh user list.
										visitUsers(row, ids);
									}
									catch(Exception e)
									{
										failedUserCount = failedUserCount + 1;
										attachment("general", username + ",Failed User,While Syncing");
										String exceptionStr = null;
										if(e != null) {
											if(e.getMessage() != null)
												exceptionStr = e.getMessage();
											else
												exceptionStr = e.toString();
										}
										addExceptionalUser(row.get("username"), new ExceptionalUserRow(row.get("username"), row.get("username"), "unexpectedFailure", 
																										row.get("email"), row.get("fullname"), 
																										exceptionStr, "false"));
										
										logger.log(Level.SEVERE, "Error while syncing for the user when split is not 0/1 " + username + ". Message is: " + e.getMessage());
										logger.log(Level.FINE, "Error while syncing for the user when split is not 0/1 " + username, e);
									}
									finally {
										tearDown();
									}
									logger.log(Level.FINE, "Whether this user has LDAP Data: " + hasData);
									// Records the first profile with data for an unbound user, as
									// in the non-batched mode.
									if(isFound == false && hasData == true) {
										try {
											ids.putData(key, value);
											logger.fine("Authenticated Profile Updated in IDS.");
										}
										catch(Exception e)
										{
											logger.log(Level.SEVERE, "Error writing ids key " + key + " with value  " + value + " from user " + username + ", exception: " + e.getMessage());
											logger.log(Level.FINE, "Error writing ids key " + key + " with value  " + value + " from user " + username + ", exception: " + e);		
										}
									}
									// Stopping here keeps a user found under one profile from
									// being looked up under the remaining ones.
									if(hasData) {
										logger.fine("Profile " + profile.getName() + " sync complete");
										break INNER;
									} 
									else {
										logger.fine("Profile " + profile.getName() + " doesn't have any data");
									}
									if (interrupted) {
										kat.requestStop();
										return;
									}
								}
							}
						}
						// Only reached by users that passed every skip, so the last name stored is
						// the last user processed in this run.
						masterCounter++;
						lastUserNameForThisRun = username;
					}
					
					//Store the progress for the next run.
					
					try {
						// Saves progress. After the final run (runCount equal to ldapSplit) the
						// run count goes back to 1 and the resume id is emptied, so the next job
						// starts a new cycle. Otherwise the run count is incremented and the last
						// processed user's id is stored.
						IntegrationDataStore ids = getProj1001IntegrationDataStore();
						ids.putData("ldap.sync.last.ldap.split", Integer.toString(ldapSplit));
						logger.log(Level.FINE, "Last UserName For This Run: " + lastUserNameForThisRun);
						String lastUserIDForThisRun = admin.getUserData(lastUserNameForThisRun).get("id");
						logger.log(Level.FINE, "Last UserID For This Run: " + lastUserIDForThisRun);
						if(runCount == ldapSplit) {
							ids.putData("ldap.sync.last.ldap.run.user.id", "");
						}
						else {
							ids.putData("ldap.sync.last.ldap.run.user.id", lastUserIDForThisRun);
						}
						ids.putData("ldap.sync.batch.value", Integer.toString(batchValue));
						if(runCount == ldapSplit) {
							ids.putData("ldap.sync.run.count", "1");
						}
						else {
							runCount++;
							ids.putData("ldap.sync.run.count", Integer.toString(runCount));
						}
					}
					catch(Exception e) {
						logger.log(Level.SEVERE, "Exception while updating LDAP Split Values for next run. Message: " + e.getMessage());
						logger.log(Level.FINE, "Exception while updating LDAP Split Values for next run.", e);
					}
				}
			}
			else {
				// Fallback mode visits every user with settings from options only. There is no
				// catch here, so an exception from a visit ends the job after its context is
				// closed.
				int loggerCount = 0;
				for (UserRow row : admin.getUserList()) {
					setUp(loggerCount);
					loggerCount++;
					try {
						visitUsers(row, getUserIntegrationDataStore(row.get("UserName")));
					} finally {
						tearDown();
					}
				}
			}
			
			// Summary lines written to the job report from the counters kept across all visits.
			report("################################################ ");
			report("#### UserData Sync Job started: "
					+ startDate.toString() + ".");
			report("#### UserData Sync Job finished: "
					+ new Date().toString() + ".");
			report("################################################ ");
			report("#### Summary ");
			report("################################################ ");
			report("Users processed = " + processedUserCount.toString() + " ");
			report("Users updated = " + updatedUserCount.toString() + " ");
			report("Users with no user info update = " + skippedUserCount.toString() + " ");
			report("Users disabled = " + disabledUserCount.toString()
					+ " ");
			report("Users deleted = " + deletedUserCount.toString()
					+ " ");
			report("Users with no LDAP Data = " + noLDAPDataCount.toString()
					+ " ");
			report("Users failed = " + failedUserCount.toString()
					+ " ");
			report("################################################ ");
			kat.requestStop();
			// The attachment names are set before generateExceptionalReport attaches the CSV built
			// from exceptionalUsers.
			setAttachmentFileName("general","UserDataSync_Report.csv");
			setAttachmentFileName("exceptional", "UserDataSync_ExceptionalReport.csv");
			generateExceptionalReport();
			logger.info(getClass().getName() + " job finish: " + new Date());
		} else {
			isUserJobEnabled = false;
			logger.warning(getClass().getName() + " job disabled");
		}
		
	}

	/**
	 * Prepares the shared state for one visit from options alone. Cutoffs come from day counts:
	 * with a 30-day grace and a 60-day delete interval, graceCutoff is now minus 30 days and
	 * deleteCutoff is now minus 90 days. When presence disabling is on, its deleteCutoff replaces
	 * the one based on disableCutoff. When neither switch is on, deleteCutoff keeps its earlier
	 * value.
	 */
	private void setUp(int loggerCount) throws Exception {
		ldap = new LightweightDirectory(options);
		ctx = ldap.dirContext();
		candidateUser = new NameMatcher(ldap.userNamePattern());
		excludedNames = excludedUserNames();
		disableExpired = options.booleanOf("user.disable.action", "false");
		disableUserPresence = options.booleanOf("user.presence.disable.action", "true");
		currentDate = new Date();
		disableCutoff = cutoffDate(currentDate, "user.disable.interval");
		graceCutoff = cutoffDate(currentDate, "user.disable.grace");
		// Both values come from the project store. parseBoolean gives false for a missing value,
		// and a missing or non-numeric interval throws, which turns the delayed-disable rule off.
		try {
			IntegrationDataStore ids = getProj1001IntegrationDataStore();
			disableNoImmediate = Boolean.parseBoolean(ids.getData("ldap.sync.user.disable.noimmediate.action"));
			int disableNoImmediateCutoffInt = Integer.parseInt(ids.getData("ldap.sync.user.disable.noimmediate.interval"));
			disableNoImmediateCutoff = cutoffDate(currentDate, disableNoImmediateCutoffInt);
		}
		catch (Exception e) {
			disableNoImmediate = false;
		}
		if (disableExpired) {
			deleteCutoff = cutoffDate(disableCutoff, "user.delete.interval");
		}
		if (disableUserPresence) {
			deleteCutoff = cutoffDate(graceCutoff, "user.delete.interval");
		}
		allowUnused = options.booleanOf("user.update.unused", "true");
		deleteExpired = options.booleanOf("user.delete.action", "false");
		aliases = ldap.userAttributeAliases();
		checkMembership = options.booleanOf("user.membership.action", "false");
		// This variant always builds the group map, even when membership sync is off.
		allGroups = groupIdMap();
		// The try guards the settings dump against dates that are still null, such as the
		// delayed-disable cutoff.
		if (loggerCount == 0) {
			try {
			logger.fine("Sync Setting: currentDate is " + currentDate.toString());
			logger.fine("Sync Setting: disableUserPresence is " + disableUserPresence);
			logger.fine("Sync Setting: graceCutOff is " + graceCutoff.toString());
			logger.fine("Sync Setting: disableExpired is " + disableExpired);
			logger.fine("Sync Setting: disableCutOff is " + disableCutoff.toString());
			logger.fine("Sync Setting: deleteExpired is " + deleteExpired);
			if (deleteCutoff != null) {
				logger.fine("Sync Setting: deleteCutOff is " + deleteCutoff.toString());
			}
			else {
				logger.fine("Sync Setting: deleteCutOff is null.");
			}
			logger.fine("Sync Setting: disableNoImmediate is " + disableNoImmediate);
			logger.fine("Sync Setting: disableNoImmediateCutoff is " + disableNoImmediateCutoff.toString());
			}
			catch(Exception e) {
				logger.fine("Exception while printing settings. " + e);
			}
		}
	}
	
	/**
	 * Same preparation as the options-only variant, but driven by one authentication profile. The
	 * shared options field is replaced by the value returned for the profile, so every read below
	 * and in later visits uses the profile's server settings.
	 */
	private void setUp(AuthenticationProfile profile, int loggerCount) throws Exception {
		options = profile.setLdapServerOpts(options);
		ldap = new LightweightDirectory(options);
		
		// The context uses the profile's own environment rather than defaults built from options.
		ctx = ldap.dirContext(profile.getDirCtxEnv());
		logger.fine("LDAP Context " + ctx + "created.");
		candidateUser = new NameMatcher(ldap.userNamePattern());
		excludedNames = excludedUserNames();
		disableExpired = options.booleanOf("user.disable.action", "false");
		disableUserPresence = options.booleanOf("user.presence.disable.action", "true");
		currentDate = new Date();
		disableCutoff = cutoffDate(currentDate, "user.disable.interval");
		graceCutoff = cutoffDate(currentDate, "user.disable.grace");
		try {
			IntegrationDataStore ids = getProj1001IntegrationDataStore();
			disableNoImmediate = Boolean.parseBoolean(ids.getData("ldap.sync.user.disable.noimmediate.action"));
			int disableNoImmediateCutoffInt = Integer.parseInt(ids.getData("ldap.sync.user.disable.noimmediate.interval"));
			disableNoImmediateCutoff = cutoffDate(currentDate, disableNoImmediateCutoffInt);
		}
		catch (Exception e) {
			disableNoImmediate = false;
		}
		if (disableExpired) {
			deleteCutoff = cutoffDate(disableCutoff, "user.delete.interval");
		}
		if (disableUserPresence) {
			deleteCutoff = cutoffDate(graceCutoff, "user.delete.interval");
		}
		allowUnused = options.booleanOf("user.update.unused", "true");
		deleteExpired = options.booleanOf("user.delete.action", "false");
		aliases = ldap.userAttributeAliases();
		
		// The assignment inside the condition sets checkMembership and builds the group map only
		// when it is true; otherwise allGroups keeps its earlier value.
		if(checkMembership = options.booleanOf("user.membership.action", "false")) {
			allGroups = groupIdMap();
		}
		if (loggerCount == 0) {
			try {
			logger.fine("Sync Setting: currentDate is " + currentDate.toString());
			logger.fine("Sync Setting: disableUserPresence is " + disableUserPresence);
			logger.fine("Sync Setting: graceCutOff is " + graceCutoff.toString());
			logger.fine("Sync Setting: disableExpired is " + disableExpired);
			logger.fine("Sync Setting: disableCutOff is " + disableCutoff.toString());
			logger.fine("Sync Setting: deleteExpired is " + deleteExpired);
			if (deleteCutoff != null) {
				logger.fine("Sync Setting: deleteCutOff is " + deleteCutoff.toString());
			}
			else {
				logger.fine("Sync Setting: deleteCutOff is null.");
			}
			logger.fine("Sync Setting: disableNoImmediate is " + disableNoImmediate);
			logger.fine("Sync Setting: disableNoImmediateCutoff is " + disableNoImmediateCutoff.toString());
			}
			catch(Exception e) {
				logger.fine("Exception while printing settings. " + e);
			}
		}
	}
	
	/**
	 * Reads the profile list as JSON from the "authManager" store and maps dashed lower-case field
	 * names. If the read fails, the JSON stays null and Gson returns null for null input, so the
	 * caller receives an empty list.
	 */
	private ArrayList<AuthenticationProfile> getAuthenticationProfiles() throws RemoteException {
		// With LOWER_CASE_WITH_DASHES, a Java field such as loginModule is read from the JSON key
		// "login-module".
		GsonBuilder gsonBuilder = new GsonBuilder().disableHtmlEscaping()
				.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_DASHES).setPrettyPrinting();
		Gson gson =  gsonBuilder.create();
		String profilesJson = null;
		try {
			Properties p = SfAdmin.defaultConnection();
			String soapUrl = p.getProperty("ctf.soap.provider.url", "http://localhost:8080");
			String soapUser = p.getProperty("ctf.soap.provider.username", "admin");
			TeamForgeClient teamForgeClient = new TeamForgeClient(soapUrl,soapUser, SfAdmin.deObfuscate(p, p.getProperty("ctf.soap.provider.password")));
			IntegrationDataStore ids = new IntegrationDataStore(teamForgeClient, "authManager", "user1003");
			profilesJson = ids.getData("profiles");
		} catch (IOException e) {
			logger.log(Level.SEVERE, "ldap.sync error retrieving authentication profiles. Message: " + e.getMessage());
			logger.log(Level.FINE, "ldap.sync error retrieving authentication profiles" + e);
		}		
		ArrayList<AuthenticationProfile> profiles = gson.fromJson(profilesJson, AuthenticationProfile.authProfileArrayListType);
		return profiles == null ? new ArrayList<AuthenticationProfile>() : profiles;
	}

	/**
	 * Closes the context left in ctx by the last setUp. Callers run it in a finally block so the
	 * context is closed whether or not the visit succeeded.
	 */
	private void tearDown() throws Exception {
		if (ctx != null) {
			logger.log(Level.FINE, "Closing LDAP Context " + ctx);
			ctx.close();
		}
	}

	/**
	 * Handles one user from the batch snapshot. Users the name matcher rejects, excluded names and
	 * removed accounts are skipped. A user inactive past disableCutoff goes straight to
	 * changeLoginCapability with no directory lookup. Otherwise the directory decides: found and
	 * disabled means flag or disable, found and enabled means unflag and update fields and groups,
	 * and not found means report and then flag or disable.
	 */
	private void visitUsers(UserInfoRow row, IntegrationDataStore ids) throws Exception {
		logger.log(Level.FINE, "UserInfoRow used in visitUsers()");
		String userName = row.get("UserName");
		processedUserCount = processedUserCount + 1;
		if (candidateUser.match(userName) && !excludedNames.contains(userName)) {
			if("Removed".equals(row.get("Status"))) {
				logger.fine("User '" + userName + "' CTF status is " + row.get("Status"));
				skippedUserCount = skippedUserCount + 1;
				return;
			}
			logger.log(Level.INFO, "Processing user: " + userName);
			
			String lastLogin = row.get("LastLogin");
			logger.fine("Last Login: " + lastLogin);
			Date loginDate;
			// An unparsable login date is treated as now, so it never counts as expired. A missing
			// one skips the user unless allowUnused is on.
			if (lastLogin != null) {
				try {
					loginDate = ISO8601.parse(lastLogin);
				} catch (Exception e) {
					loginDate = currentDate;
				}
			} else {
				logger.fine("No login date for user '" + userName + "'");
				if (!allowUnused) {
					skippedUserCount = skippedUserCount + 1;
					return;
				} else {
					loginDate = currentDate;
					logger.fine("User '" + userName + "' LastLogin set to " + currentDate);
				}
			}
			logger.fine("Login Date: " + loginDate);
			
			String userStatus = row.get("Status");
			Date flaggedDate = null;
			try {
				String flagged = getUserStringValue(userName,"flagged", ids); 
				// flagUser stores the flag with Date.toString, and this pattern reads that text
				// back. A missing or unreadable flag leaves flaggedDate null.
				DateFormat d = new SimpleDateFormat("E MMM dd HH:mm:ss Z yyyy");
				flaggedDate = d.parse(flagged);
				logger.log(Level.FINE, "Flagged Date: " + flaggedDate);
				}
			catch(Exception e) {
				logger.log(Level.FINE, "Flagged Date is null or not properly configured" + e);
			}
			// For example, with a 90-day disable interval, a user last seen 100 days ago is before
			// the cutoff and is handled without contacting the directory.
			if (disableExpired  && loginDate.before(disableCutoff)) {
					changeLoginCapability(userName, loginDate, flaggedDate, userStatus);
			} else {
			logger.fine("Ldap sync getting and processing ldap data");
			// Sets the shared attributes field that the helpers called below depend on.
			attributes = ldap.getUserAttributes(ctx, userName);
			if (attributes != null) {
				processExtraInfo(ids);
				hasData = true;
				// The directory marks the account as disabled: a user already Disabled here may
				// move on to deletion, and any other user is flagged, starting or continuing the
				// grace period.
				if (isAccountDisabled()) {
					logger.fine("User '" + userName + "' login status: LDAP has ADS_UF_ACCOUNT_DISABLE set");
					if("Disabled".equals(row.get("status"))) {
						if (disableExpired) {
							changeLoginCapability(userName, loginDate, flaggedDate, userStatus);
						}
					}
					else {
						flagUser(row, ids);
					}
				} else {
					// An enabled directory account clears any earlier flag before fields and
					// groups are compared.
					unFlagUser(row, ids);
					List<String[]> update = getUserDataUpdates(row, ids);
					if (update.isEmpty()) {
						logger.fine("No data change for user '" + userName + "'");
						skippedUserCount = skippedUserCount + 1;
					} else {
						updateUserData(userName, update);
						attachment("general", userName + ",User Info Updated");
						logger.log(Level.FINE, "User data for '" + userName + "' updated");
						updatedUserCount = updatedUserCount + 1;
					}
					if (checkMembership) {
						List<String> groups = getUserGroupUpdates(userName);
						if (groups.isEmpty()) {
							logger.fine("No membership change for user '" + userName + "'");
						} else {
							updateUserMembership(userName, groups);
							logger.log(Level.FINE, "User membership for '" + userName + "' updated");
						}
					} else {
						logger.fine("No membership update");
					}
				}
			} else {
				logger.fine("No LDAP data for user '" + userName + "'");
				noLDAPDataCount = noLDAPDataCount + 1;
				attachment("general", userName + ",User with no LDAP data");
				// Users the directory does not return are reported in both lists. Active users are
				// flagged, and users in any other status go through the disable and delete rules.
				addExceptionalUser(row.get("username"), new ExceptionalUserRow(row.get("username"), row.get("username"), "User with no LDAP data",
																				  row.get("email"), row.get("fullname"), "", "false"));
				if("Active".equals(row.get("status"))) {
					flagUser(row, ids);
				}
				else {
					changeLoginCapability(userName, loginDate, flaggedDate, userStatus);
				}
			}	
			}
		logger.log(Level.INFO, "Processing User: " + userName + " completed");
		} else {
			logger.log(Level.FINE, "Skipped excluded username: '" + userName	+ "'");
			skippedUserCount = skippedUserCount + 1;
		}
	}
	
	/**
	 * Same decision flow as the UserInfoRow overload, for rows taken straight from the user list.
	 * Because the flag helpers take a UserInfoRow, this overload builds one from the row's values
	 * for each call to them.
	 */
	private void visitUsers(UserRow row, IntegrationDataStore ids) throws Exception {
		logger.log(Level.FINE, "UserRow used in visitUsers()");
		String userName = row.get("UserName");
		processedUserCount = processedUserCount + 1;
		if (candidateUser.match(userName) && !excludedNames.contains(userName)) {
			if("Removed".equals(row.get("Status"))) {
				logger.fine("User '" + userName + "' CTF status is " + row.get("Status"));
				skippedUserCount = skippedUserCount + 1;
				return;
			}
			logger.log(Level.INFO, "Processing user: " + userName);
			
			String lastLogin = row.get("LastLogin");
			logger.fine("Last Login: " + lastLogin);
			Date loginDate;
			if (lastLogin != null) {
				try {
					loginDate = ISO8601.parse(lastLogin);
				} catch (Exception e) {
					loginDate = currentDate;
				}
			} else {
				logger.fine("No login date for user '" + userName + "'");
				if (!allowUnused) {
					skippedUserCount = skippedUserCount + 1;
					return;
				} else {
					loginDate = currentDate;
					logger.fine("User '" + userName + "' LastLogin set to " + currentDate);
				}
			}
			logger.fine("Login Date: " + loginDate);
			
			String userStatus = row.get("Status");
			Date flaggedDate = null;
			try {
				String flagged = getUserStringValue(userName,"flagged", ids); 
				DateFormat d = new SimpleDateFormat("E MMM dd HH:mm:ss Z yyyy");
				flaggedDate = d.parse(flagged);
				logger.log(Level.FINE, "Flagged Date: " + flaggedDate);
				}
			catch(Exception e) {
				logger.log(Level.FINE, "Flagged Date is null or not properly configured" + e);
			}
			if (disableExpired && loginDate.before(disableCutoff)) {
				changeLoginCapability(userName, loginDate, flaggedDate, userStatus);
			} else {
			logger.fine("Ldap sync getting and processing ldap data");
			attributes = ldap.getUserAttributes(ctx, userName);
			if (attributes != null) {
				processExtraInfo(ids);
				hasData = true;
				if (isAccountDisabled()) {
					logger.fine("User '" + userName + "' login status: LDAP has ADS_UF_ACCOUNT_DISABLE set");
					if("Disabled".equals(row.get("status"))) {
						if (disableExpired) {
							changeLoginCapability(userName, loginDate, flaggedDate, userStatus);
						}
					}
					else {
						flagUser(new UserInfoRow(row.get("username"), row.get("username"),row.get("status"),row.get("lastlogin"),
								row.get("organization"),row.get("email"),row.get("fullname:")), ids);
					}
				} else {
					unFlagUser(new UserInfoRow(row.get("username"), row.get("username"),row.get("status"),row.get("lastlogin"),
							row.get("organization"),row.get("email"),row.get("fullname:")), ids);
					List<String[]> update = getUserDataUpdates(row, ids);
					if (update.isEmpty()) {
						logger.fine("No data change for user '" + userName + "'");
						skippedUserCount = skippedUserCount + 1;
					} else {
						updateUserData(userName, update);
						attachment("general", userName + ",User Info Updated");
						logger.log(Level.FINE, "User data for '" + userName + "' updated");
						updatedUserCount = updatedUserCount + 1;
					}
					if (checkMembership) {
						List<String> groups = getUserGroupUpdates(userName);
						if (groups.isEmpty()) {
							logger.fine("No membership change for user '" + userName + "'");
						} else {
							updateUserMembership(userName, groups);
							logger.log(Level.FINE, "User membership for '" + userName + "' updated");
						}
					} else {
						logger.fine("No membership update");
					}
				}
			} else {
				logger.fine("No LDAP data for user '" + userName + "'");
				noLDAPDataCount = noLDAPDataCount + 1;
				attachment("general", userName + ",User with no LDAP data");
				addExceptionalUser(row.get("username"), new ExceptionalUserRow(row.get("username"), row.get("username"), "User with no LDAP data",
																				  row.get("email"), row.get("fullname"), "", "false"));
				if("Active".equals(row.get("status"))) {
					flagUser(new UserInfoRow(row.get("username"), row.get("username"),row.get("status"),row.get("lastlogin"),
							row.get("organization"),row.get("email"),row.get("fullname:")), ids);
				}
				else {
					changeLoginCapability(userName, loginDate, flaggedDate, userStatus);
				}
			}	
			}
			logger.log(Level.INFO, "Processing User: " + userName + " completed");
		} else {
			logger.log(Level.FINE, "Skipped excluded username: '" + userName	+ "'");
			skippedUserCount = skippedUserCount + 1;
		}
	}

	/**
	 * Reads the shared attributes field, so it is only meaningful after visitUsers has assigned
	 * it.
	 */
	boolean isAccountDisabled() {
		return isAccountDisabled(attributes, logger);
	}

	/**
	 * Starts or checks a grace period for a user who is missing from, or disabled in, the
	 * directory. The first call stores the current time as the flag date, if presence disabling is
	 * on. Later calls disable the user once the flag is older than graceCutoff: with a 14-day
	 * grace, a flag set 20 days ago is past the cutoff. Only a parse failure is caught here; a
	 * store write failure reaches the caller.
	 */
	void flagUser(UserInfoRow user, IntegrationDataStore ids) throws RemoteException {
		try {
			String flagged = getUserStringValue(user.get("username"),"flagged", ids);	 
			DateFormat d = new SimpleDateFormat("E MMM dd HH:mm:ss Z yyyy");
			// An empty string counts as not flagged, which is the value unFlagUser writes.
			if(flagged != null && !flagged.isEmpty()) //if user was previously flagged, the grace timer continues
			{
				Date flaggedOn = d.parse(flagged);
				if (flaggedOn.before(graceCutoff)) {
					logger.log(Level.FINE, "Flagged user has exceeded grace period");
					if(disableUserPresence) {
						logger.fine("Ldap sync " + user.get("username") + "  has passed grace period and will be disabled");
						disableUser(user.get("username"));
					}
				}
				else {
					logger.fine("Ldap sync " + user.get("username") + " was flagged on " + flaggedOn.toString());
				}
			}
			else {		
				if(disableUserPresence) {
					ids.putData("flagged", currentDate.toString());
					logger.log(Level.FINE, "User flagged");
					attachment("general", user.get("username") + ",User Flagged," + currentDate.toString());
				}
			}
		}
		catch(ParseException e)	{
			logger.log(Level.SEVERE, "Error parsing flaggedOn date for  user " + user.get("username") + ". Message: " + e.getMessage());
			logger.log(Level.FINE, "Error parsing flaggedOn date for  user " + user.get("username") + " ",e);		
			String exceptionStr = null;
			if(e != null) {
				if(e.getMessage() != null)
					exceptionStr = e.getMessage();
				else
					exceptionStr = e.toString();
			}
			addExceptionalUser(user.get("username"), new ExceptionalUserRow(user.get("username"), user.get("username"), "flagUserFailed", 
																			user.get("email"), user.get("fullname"), 
																			exceptionStr, "false"));																			
		}
	}

	/**
	 * Returns null instead of throwing when the read fails for any reason.
	 */
	private String getUserStringValue(String userName, String key, IntegrationDataStore ids) {
		 try {
			 return ids.getData(key);
		 }
		 catch(Exception e) {
			logger.log(Level.FINE, "Error reading ids value " + key + " from user " + userName + ", exception: " + e);
		 }
		 return null;
	}

	/**
	 * Writes one per-user value and logs a failure instead of throwing it.
	 */
	private void putUserStringValue(String userName, String key, String value, IntegrationDataStore ids) {
		 try {
	       ids.putData(key, value);
		 }
		 catch(Exception e) {
			logger.log(Level.SEVERE, "Error writing ids key " + key + " with value  " + value + " from user " + userName + ", exception: " + e.getMessage());
			logger.log(Level.FINE, "Error writing ids key " + key + " with value  " + value + " from user " + userName + ", exception: " + e);
		}
	}

	/**
	 * Fetches the user's record to get its id, then opens a per-user store under the "ldap.sync"
	 * namespace with a new client built from the default connection.
	 */
	private IntegrationDataStore getUserIntegrationDataStore(String userName) throws IOException {
		UserData user = admin.getUserData (userName);
		Properties p = SfAdmin.defaultConnection();
		String soapUrl = p.getProperty("ctf.soap.provider.url", "http://localhost:8080");
		String soapUser = p.getProperty("ctf.soap.provider.username", "admin");
		TeamForgeClient teamForgeClient = new TeamForgeClient(soapUrl,soapUser, SfAdmin.deObfuscate(p, p.getProperty("ctf.soap.provider.password")));
		return new IntegrationDataStore (teamForgeClient, "ldap.sync", user.get ("id"));
	}
	
	/**
	 * Same namespace as the per-user store, keyed by "proj1001". It holds job-wide settings and
	 * the batching progress.
	 */
	private IntegrationDataStore getProj1001IntegrationDataStore() throws IOException {
		Properties p = SfAdmin.defaultConnection();
		String soapUrl = p.getProperty("ctf.soap.provider.url", "http://localhost:8080");
		String soapUser = p.getProperty("ctf.soap.provider.username", "admin");
		TeamForgeClient teamForgeClient = new TeamForgeClient(soapUrl,soapUser, SfAdmin.deObfuscate(p, p.getProperty("ctf.soap.provider.password")));
		return new IntegrationDataStore (teamForgeClient, "ldap.sync", "proj1001");
	}

	/**
	 * Clears the flag by writing an empty string. A failure is counted and reported but does not
	 * stop the visit, and the "unflagged" log line is written either way.
	 */
	void unFlagUser(UserInfoRow user, IntegrationDataStore ids) throws RemoteException {
		try {
			ids.putData("flagged", "");
		}
		catch(Exception e)	{
			failedUserCount = failedUserCount + 1;
			attachment("general", user.get("username") + ",Failed User,While Unflagging");
			String exceptionStr = null;
			if(e != null) {
				if(e.getMessage() != null)
					exceptionStr = e.getMessage();
				else
					exceptionStr = e.toString();
			}
			addExceptionalUser(user.get("username"), new ExceptionalUserRow(user.get("username"), user.get("username"), "unFlagUserFailed", 
																			user.get("email"), user.get("fullname"), 
																			exceptionStr, "false"));
			logger.log(Level.SEVERE, "Error unflagging user " + user.get("username") + ". Message: " + e.getMessage());
			logger.log(Level.FINE, "Error unflagging user " + user.get("username") + " ",e);
		}
		logger.fine("Ldap sync " + user.get("username") + " was unflagged");
	}

	/**
	 * Parses the first userAccountControl value as an integer and passes the bits to
	 * UserAccountControl. A missing attribute, a missing value or a NamingException all give
	 * false.
	 */
	static boolean isAccountDisabled(Attributes attrs, Logger log) {
		try {
			Attribute attribute = attrs.get("userAccountControl");
			if (attribute == null)
				return false;
			Object value = attribute.get(0);
			if (value == null)
				return false;
			int bits = Integer.parseInt(value.toString());
			return UserAccountControl.isAccountDisabled(bits);
		} catch (NamingException e) {
			log.severe("Could not get userAccountControl bits: " + attrs + "; "
					+ e.getMessage());
			log.log(Level.FINE, "Checking whether account is disabled failed", e);

			return false;
		}
	}

	/**
	 * Always excludes "admin" and "scmuser", plus every name in the "user.exclude.names" list
	 * option.
	 */
	Set<String> excludedUserNames() {
		Set<String> set = new PartialHashSet();
		set.add("admin");
		set.add("scmuser");
		for (String s : options.listOf("user.exclude.names", "")) {
			set.add(s);
		}
		return set;
	}

	/**
	 * Subtracts the configured number of days from base, defaulting to 3650. For example, 30 days
	 * is 2,592,000,000 ms. On a bad value it returns the epoch, so no real date compared with
	 * before() is earlier than this cutoff.
	 */
	Date cutoffDate(Date base, String key) {
		try {
			int days = options.intOf(key, "3650");
			long millis = TimeUnit.MILLISECONDS.convert(days, TimeUnit.DAYS);
			logger.fine("CutoffDate " + key + " value '" + days + "';  msec="
					+ millis + "; base=" + base.getTime());
			return new Date(base.getTime() - millis);
		} catch (Exception e) {
			logger.fine("Bad integer value for '" + key + "'");
			return new Date(0); /* expired!! */
		}
	}
	
	/**
	 * Same subtraction with a day count already parsed by the caller.
	 */
	Date cutoffDate(Date base, int days) {
		try {
			long millis = TimeUnit.MILLISECONDS.convert(days, TimeUnit.DAYS);
			logger.fine("CutoffDate " + days + "';  msec="
					+ millis + "; base=" + base.getTime());
			return new Date(base.getTime() - millis);
		} catch (Exception e) {
			logger.fine("Bad integer value for '" + days + "'");
			return new Date(0); /* expired!! */
		}
	}

	boolean isFlagged(String userName) {
		UserData user = null;
			try
			{
				user = admin.getUserData (userName);
				String userId = user.get ("id");
				IntegrationDataStore ids = new IntegrationDataStore (admin,
						    options.getProperty("namespace"), userId);
				String flagged = ids.getData("flagged");
				Date flaggedOn = new Date(flagged);
			} catch (
			RemoteException e) {
				logger.fine("isFlagged('" + userName + "') failed: "
					+ e.toString());
				failedUserCount = failedUserCount + 1;
				attachment("general", userName + ",Failed User, While isFlagged Check");
				String exceptionStr = null;
				if(e != null) {
					if(e.getMessage() != null)
						exceptionStr = e.getMessage();
					else
						exceptionStr = e.toString();
				}
				addExceptionalUser(user.get("username"), new ExceptionalUserRow(user.get("username"), user.get("username"), "checkUserFlagStatusFailed", 
																				user.get("email"), user.get("fullname"), 
																				exceptionStr, "false"));		
			}
		return false;
	}

	/**
	 * Chooses among three outcomes. Delete a Disabled, unflagged user whose last login is before
	 * deleteCutoff, when both delete and disable actions are on. Delete a Disabled, flagged user
	 * whose flag date is before deleteCutoff, when delete and presence actions are on. Otherwise,
	 * if disabling is on and the user is not yet Disabled, disable the user. Any other case is
	 * only logged.
	 */
	void changeLoginCapability(String userName, Date lastLogin, Date flaggedDate, String userStatus) {
		logger.fine("deleteExpired: " + deleteExpired + " && deleteCutoff: " + deleteCutoff  + "&& lastLogin: " + lastLogin + " && disableExpired: " + disableExpired + " && flaggedDate: " + flaggedDate + " && userStatus: " + userStatus);
		logger.fine("disableNoImmediate: " + disableNoImmediate + " and disableNoImmediateCutoff: " + disableNoImmediateCutoff);
		
		if (flaggedDate == null && deleteExpired && disableExpired && "Disabled".equals(userStatus) && (lastLogin != null) && lastLogin.before(deleteCutoff)) {
				deleteUser(userName);
				logger.log(
						Level.FINE,
						"User '" + userName + "' login removed: last login was "
								+ lastLogin + "; cutoff is " + deleteCutoff);
		} else if (flaggedDate != null && deleteExpired && disableUserPresence && "Disabled".equals(userStatus) && flaggedDate.before(deleteCutoff)) {
				deleteUser(userName);
				logger.log(
						Level.FINE,
						"User '" + userName + "' login removed: flaggedDate was "
								+ flaggedDate + "; cutoff is " + deleteCutoff);
		} else if (disableExpired && !"Disabled".equals(userStatus)) {
			if (!disableNoImmediate) {
				disableUser(userName);
			}
			// With the delayed rule, a user with no recorded last-modified date is disabled at
			// once. A user with one is disabled only when it is older than
			// disableNoImmediateCutoff: with a 7-day interval, a change 10 days ago allows it and
			// a change 3 days ago does not.
			if (disableNoImmediate) {
				String userLastModifedStr = null;
				try{
					DBOperation dbOperation = new DBOperation();		
					userLastModifedStr = dbOperation.getUserLastModifedDate(userName);	
				}		
				catch(Exception e) {
					logger.fine("Exception while getting User's last modified date.");		
					userLastModifedStr = null;		
				}
				logger.fine("User Last Modifed as string: " + userLastModifedStr);		
				Date userLastModifedDate = null;
				if(userLastModifedStr == null || userLastModifedStr.trim().length() == 0) {
					logger.fine("This user has never been activated manually. So disabling is allowed.");
					disableUser(userName);
				}
				if(userLastModifedStr != null && userLastModifedStr.trim().length() != 0) {
					DateFormat d = new SimpleDateFormat("E MMM dd HH:mm:ss Z yyyy");
					try {
						userLastModifedDate = d.parse(userLastModifedStr);
					}
					catch (Exception e) {
						logger.fine("Exception while parsing User's last modified date.");
						userLastModifedDate = null;
					}
					logger.fine("User Last Modifed Date: " + userLastModifedDate);
					if(userLastModifedDate != null && userLastModifedDate.before(disableNoImmediateCutoff)) {
						logger.fine("Grace Period crosses for 'NoImmediate' scenario. So now we can disable the user.");
						disableUser(userName);
					}
				}
			}
			logger.log(Level.FINE, "User '" + userName + "' login disabled: last login was " + lastLogin );
		} else {
			logger.fine("User '" + userName + "' login update: last login was "
					+ lastLogin + "(" + disableExpired + "," + deleteExpired
					+ "); delete cutoff is " + deleteCutoff);
		}
	}

	/**
	 * Applies the status change through the "Status:Disabled" key, saves with update(), and counts
	 * it. If getUserData failed, user is still null, so the report falls back to empty email and
	 * name.
	 */
	void disableUser(String userName) {
		UserData user = null;
		try {
			user = admin.getUserData(userName);
			user.set("Status:Disabled", "");
			user.update();
			disabledUserCount = disabledUserCount + 1;
			attachment("general", userName + ",User Disabled");
		} catch (RemoteException e) {
			logger.severe("Disable User '" + userName
					+ "' failed: " + e.getMessage());
			logger.log(Level.FINE, "Exception while disabling user()", e);
			failedUserCount = failedUserCount + 1;
			attachment("general", userName + ",Failed User, While Disabling");
			String exceptionStr = null;
			if(e != null) {
				if(e.getMessage() != null)
					exceptionStr = e.getMessage();
				else
					exceptionStr = e.toString();
			}
			addExceptionalUser(userName, new ExceptionalUserRow(userName, userName, "disableUserFailed", 
																			user == null ? "" : user.get("email"), user == null ? "" : user.get("fullname"), 
																			exceptionStr, "false"));																			
		}
	}

	/**
	 * Marks the user Removed and saves, and then may rename the account. renameUsername runs only
	 * when the project setting reads as "true", or when the store read throws; a missing value
	 * parses as false.
	 */
	void deleteUser(String userName) {
		UserData user = null;
		try {
			user = admin.getUserData(userName);
			user.set("Status:Removed", "");
			user.update();
			deletedUserCount = deletedUserCount + 1;
			boolean reuseUsername = true; 
			try {
				IntegrationDataStore ids = getProj1001IntegrationDataStore();
				reuseUsername = Boolean.parseBoolean(ids.getData("ldap.sync.user.reuse.username"));
			}
			catch (Exception e) {
				reuseUsername = true;
			}
			logger.fine("Reuse Username: " + reuseUsername);
			if(reuseUsername) {
				renameUsername(userName);
			}
			attachment("general", userName + ",User Deleted");
			// Deletions are listed in the exceptional report with status "deleted", next to the
			// failures.
			addExceptionalUser(user.get("username"), new ExceptionalUserRow(user.get("username"), user.get("username"), "deleted", 
																			user.get("email"), user.get("fullname"), 
																			"", "false"));
		} catch (RemoteException e) {
			logger.severe("Deleting user '" + userName
					+ "' failed: " + e.getMessage());
			logger.log(Level.FINE, "Error while deleting user", e);		
			failedUserCount = failedUserCount + 1;
			attachment("general", userName + ",Failed User, While Deleting");
			String exceptionStr = null;
			if(e != null) {
				if(e.getMessage() != null)
					exceptionStr = e.getMessage();
				else
					exceptionStr = e.toString();
			}
			addExceptionalUser(userName, new ExceptionalUserRow(userName, userName, "deleteUserFailed", 
																			user == null ? "" : user.get("email"), user == null ? "" : user.get("fullname"), 
																			exceptionStr, "false"));		
																			
		}
	}
	
	/**
	 * Runs an external script with the user name as a separate argument, so spaces in it are not
	 * split. The script's output and error streams are read to the end and logged before waitFor.
	 * Any failure is logged and not passed on, so the deletion still counts.
	 */
	private void renameUsername(String userName) {
		BufferedReader in = null;
		BufferedReader error = null;
		try {
			logger.fine("Username in renameUsername: " + userName);
			String script = "/opt/examplevendor/teamforge/add-ons/ctf_authentication_manager/bin/renameUser";
			String cmd = script + " " + userName;
			logger.fine("Rename command: " + cmd);
			Process p;
			// The user name is passed as a single argument
			p = Runtime.getRuntime().exec(new String[] { script, userName });
			in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line = null;
			while((line = in.readLine()) != null) {
				logger.fine("Command output is : " + line);
			}
		    error = new BufferedReader(new InputStreamReader(p.getErrorStream()));
		    String errorLine = null;
			while ((errorLine = error.readLine()) != null) {
				logger.fine("Command output error is: " + errorLine);
			}
			logger.fine("User renamed as <user>_hist.");
			logger.fine("Wait For: " + p.waitFor());
			logger.fine("Return Status: " + p.exitValue());
		}
		catch(Exception e) {
			logger.severe("Rename Username '" + userName + "' failed: " + e.getMessage());	
			logger.log(Level.FINE, "Error while renameing username", e);
		}
		finally {
			// Both readers are closed in finally, and close errors are ignored so one cannot mask
			// the other.
			if (in != null) {
            	try {
           	     	in.close();
            	} 
            	catch (Exception e) {
   
            	}
        	}
			if (error != null) {
            	try {
           	     	error.close();
            	} 
            	catch (Exception e) {
   
            	}
        	}
		}

	}

	/* update with LDAP values if CTF has different value */
	List<String[]> getUserDataUpdates(UserRow r, IntegrationDataStore ids) {
		logger.log(Level.FINE, "UserRow used in getUserDataUpdates()");
		List<String[]> update = new ArrayList<String[]>();
		String userName = r.get("username");
		for (Map.Entry<String, String> e : aliases.entrySet()) {
			// compare these values
			String ldap_name = e.getValue();
			String soap_name = e.getKey().toLowerCase();
			String ldap_value = LightweightDirectory.getAttribute(attributes, ldap_name, null);
			String soap_value = r.get(soap_name);
			boolean same = false;
			if (ldap_value != null) {
				same = ldap_value.equalsIgnoreCase(soap_value);
			} else {
				same = (soap_value == null);
			}
			logger.fine("Compare: " + ldap_name + "[" + ldap_value + "] "
					+ soap_name + "[" + soap_value + "] " + same);
			if (!same) {
				update.add(new String[] { soap_name, ldap_value });
				logger.fine("soap_name: " + soap_name + " with value: " + soap_value + " did not match " + "ldap_name: " + ldap_name + " ldap_value: " + ldap_value);

			}
		}
		logger.fine("User Re-enable flag:: " +  Boolean.valueOf(options.getProperty("ldap.sync.user.enable.action", "true"))); 
		// When re-enabling is on (the default), a user who is neither Active nor Removed gets a
		// status change to Active and has the flag cleared. This runs only after the directory
		// showed the account as enabled.
		if(Boolean.valueOf(options.getProperty("ldap.sync.user.enable.action", "true")) && !(r.get("Status").equals("Active")) && !(r.get("Status").equals("Removed"))) {
			try {
				update.add(new String[] { "status", "Active" });
				unFlagUser(new UserInfoRow(r.get("username"), r.get("username"),r.get("status"),r.get("lastlogin"),
						r.get("organization"),r.get("email"),r.get("fullname:")),ids);
				attachment("general", userName + ",User Re-enabled");
				logger.log(Level.FINE, "Re-enabled user " + userName);
			} catch (RemoteException e) {
				logger.log(Level.SEVERE, "Error updating user " + userName + ". Message: " + e.getMessage());
				logger.log(Level.FINE, "Error updating user " + userName, e);
			}
		}
		return update;
	}
	
	/**
	 * Same comparison and re-enable rule as the UserRow overload, reading the snapshot row and
	 * passing it straight to unFlagUser.
	 */
	List<String[]> getUserDataUpdates(UserInfoRow r, IntegrationDataStore ids) {
		logger.log(Level.FINE, "UserInfoRow used in getUserDataUpdates()");
		List<String[]> update = new ArrayList<String[]>();
		String userName = r.get("username");
		for (Map.Entry<String, String> e : aliases.entrySet()) {
			// compare these values
			String ldap_name = e.getValue();
			String soap_name = e.getKey().toLowerCase();
			String ldap_value = LightweightDirectory.getAttribute(attributes,ldap_name, null);
			String soap_value = r.get(soap_name);
			boolean same = false;
			if (ldap_value != null) {
				same = ldap_value.equalsIgnoreCase(soap_value);
			} else {
				same = (soap_value == null);
			}
			logger.fine("Compare: " + ldap_name + "[" + ldap_value + "] "+ soap_name + "[" + soap_value + "] " + same);
			if (!same) {
				update.add(new String[] { soap_name, ldap_value });
				logger.fine("soap_name: " + soap_name + " with value: " + soap_value + " did not match " + "ldap_name: " + ldap_name + " ldap_value: " + ldap_value);
			}
		}
		logger.fine("User Re-enable flag:: " + Boolean.valueOf(options.getProperty("ldap.sync.user.enable.action", "true")));
		if (Boolean.valueOf(options.getProperty("ldap.sync.user.enable.action", "true")) && !(r.get("Status").equals("Active")) && !(r.get("Status").equals("Removed"))) {
			try {
				update.add(new String[] { "status", "Active" });
				unFlagUser(r, ids);
				attachment("general", userName + ",User Re-enabled");
				logger.log(Level.FINE, "Re-enabled user " + userName);
			} catch (RemoteException e) {
				logger.log(Level.SEVERE, "Error updating user " + userName + ". Message: " + e.getMessage());
				logger.log(Level.FINE, "Error updating user " + userName, e);
			}
		}
		return update;
	}
	
	/**
	 * Mirrors four directory attributes into per-user store keys: company to organization, l to
	 * city, st to state and co to country. Null and blank values both become "", so a change from
	 * null to blank writes nothing. For example, a stored city "" and a directory l of
	 * "Springfield" writes "Springfield". A write failure ends the loop through the outer catch,
	 * so the remaining attributes are skipped.
	 */
	void processExtraInfo(IntegrationDataStore ids) {
		logger.fine("Processsing the Extra informations like Organisation, City, State and Country.");
		try {
			String[] extraAttributes = new String[] { "company",  "l", "st", "co" };
			Hashtable extraAttributesHash = new Hashtable();
			extraAttributesHash.put("company", "organization");
			extraAttributesHash.put("l", "city");
			extraAttributesHash.put("st", "state");
			extraAttributesHash.put("co", "country");
			
			int extraAttributesLen = extraAttributes.length;
			for(int i = 0; i < extraAttributesLen; i++) {
				String extraAttribute = extraAttributes[i];
				logger.fine("Extra Attribute: " + extraAttribute);
				String idsVal = null;
				String ldapVal = null;
				String idsKey = (String)extraAttributesHash.get(extraAttribute);
				try {
					idsVal = ids.getData(idsKey);
					logger.fine("IDS Value: " + idsVal);
				}
				catch(Exception idsException) {
					logger.fine("No data present in IDS.");
				}
				try {
					ldapVal = LightweightDirectory.getAttribute(attributes, extraAttribute, null);
					logger.fine("Ldap Val: " + ldapVal);
				}
				catch(Exception ldapException) {
					logger.fine("No data present in LDAP.");
				}
				logger.fine("IDS Value: " + idsVal);
				logger.fine("LDAP Value: " + ldapVal);
				idsVal = (idsVal != null && idsVal.trim().length() != 0) ? idsVal : "";
				ldapVal = (ldapVal != null && ldapVal.trim().length() != 0) ? ldapVal : "";
				if(!idsVal.equals(ldapVal)) {
					logger.fine(extraAttribute + " modified from " + idsVal + " to " + ldapVal + ". So updating IDS.");
					ids.putData(idsKey, ldapVal);
					logger.fine("IDS update completed for extra informations processsing.");
				}
			}
		}
		catch(Exception e) {
			logger.log(Level.SEVERE, "Exception while processsing the Extra informations. Message: " + e.getMessage());
			logger.log(Level.FINE, "Exception while processsing the Extra informations.", e);
		}
		logger.fine("Processsing completed for Extra informations like Organisation, City, State and Country.");
	}

	/**
	 * Applies every pair and saves once with update(). If the email is empty after the changes,
	 * the configured default email is filled in first.
	 */
	void updateUserData(String username, List<String[]> update) {
		UserData user = null;
		try {
			user = admin.getUserData(username);
			for (String[] pair : update)
				user.set(pair[0], pair[1]);
			
			if(user.get("email") == null || user.get("email").isEmpty()) {
				user.set("email", options.getProperty("ldap.sync.user.default.email", "unknown@unknown.example.com"));
				logger.log(Level.FINE, "Email not set, setting to default : " + user.get("email"));
			} 
			user.update();
		} catch (RemoteException e) {
			logger.severe("Updating UserData for '" + username+ "' failed: " + e.getMessage());
			logger.fine("Updating UserData for '" + username+ "' failed: " + e);
			failedUserCount = failedUserCount + 1;
			attachment("general", username + ",Failed User, While Updating");
			String exceptionStr = null;
			if(e != null) {
				if(e.getMessage() != null)
					exceptionStr = e.getMessage();
				else
					exceptionStr = e.toString();
			}
			addExceptionalUser(user.get("username"), new ExceptionalUserRow(user.get("username"), user.get("username"), "updateUserFailed", 
																			user.get("email"), user.get("fullname"), 
																			exceptionStr, "false"));																			
		}
	}

	/**
	 * Reads the directory attribute named by "user.attribute.memberOf". Each value is a group
	 * distinguished name and is turned into a group id through allGroups; names with no mapping
	 * are ignored.
	 */
	Set<String> ldapMembership() {
		Set<String> set = new HashSet<String>();
		Attribute memberOf = attributes.get(options.stringOf("user.attribute.memberOf"));
		if (memberOf != null) {
			for (int i = 0; i < memberOf.size(); ++i) {
				String distinguishedName = getValue(memberOf, i);
				String groupId = allGroups.get(distinguishedName);
				if (groupId != null) {
					set.add(groupId);
				}
			}
		}
		return set;
	}

	/**
	 * Returns the ids of the groups the user belongs to. On failure it returns whatever was
	 * collected so far, possibly an empty set.
	 */
	Set<String> ctfMembership(String userName) {
		Set<String> set = new HashSet<String>();
		try {
			for (GroupRow group : admin.getUserMembership(userName)) {
				String groupId = group.get("Id");
				if (groupId != null) {
					set.add(groupId);
				}
			}
		} catch (RemoteException e) {
			logger.severe("Getting membership Of '" + userName
					+ "' failed: " + e.getMessage());
			logger.log(Level.FINE, "Getting membership Of '" + userName + "' failed", e);
		}
		return set;
	}

	/**
	 * Returns a group id for each membership to add and a "-" prefixed id for each one to remove.
	 * For example, current groups {g1, g2} and directory groups {g2, g3} give ["g3", "-g1"].
	 */
	List<String> getUserGroupUpdates(String userName) {
		List<String> list = new ArrayList<String>();
		Set<String> ctfGroups = ctfMembership(userName);
		Set<String> ldapGroups = ldapMembership();
		for (String ldapGroup : ldapGroups) {
			if (!ctfGroups.contains(ldapGroup)) {
				list.add(ldapGroup);
			}
		}
		for (String ctfGroup : ctfGroups) {
			if (!ldapGroups.contains(ctfGroup)) {
				list.add("-" + ctfGroup);
			}
		}
		return list;
	}

	/**
	 * Applies each change in list order, reading the group's FullName for the report line. The
	 * first failure stops the remaining changes.
	 */
	void updateUserMembership(String userName, List<String> groups) {
		try {
			for (String groupId : groups) {
				if (groupId.charAt(0) != '-') {
					admin.addUserGroupMember(groupId, userName);
					String groupName = admin.getUserGroupData(groupId).get("FullName");
					attachment("general", userName + ", User has been added to the group '" + groupName + "'.");
				} else {
					admin.removeUserGroupMember(groupId.substring(1), userName);
					String groupName = admin.getUserGroupData(groupId.substring(1)).get("FullName");
					attachment("general", userName + ", User has been removed from the group '" + groupName + "'.");	
				}
			}
		} catch (RemoteException e) {
			logger.severe("Updating UserMembership '" + userName + "' failed: " + e.getMessage());
			logger.log(Level.FINE, "Update UserMembership failed for '" + userName + "'", e);
		}
	}

	/**
	 * Returns the indexed value as text, or null when it cannot be read.
	 */
	String getValue(Attribute attribute, int index) {
		try {
			return attribute.get(index).toString();
		} catch (Exception e) {
			logger.fine("Getting Value " + index+ "/" + attribute + "; " + e.getMessage());
			return null;
		}
	}
	
	/**
	 * Works in two passes over one map. The visitor first stores each directory group's name
	 * attribute as the key and its distinguished name as the value. The loop then replaces each
	 * entry whose name equals a group FullName with distinguished name to group id. For example,
	 * "Dev" with "cn=Dev,ou=Groups" and group "group1001" becomes "cn=Dev,ou=Groups" mapped to
	 * "group1001". Names with no matching group stay as name-to-name entries.
	 */
	Map<String, String> groupIdMap() throws Exception {
	final Map<String, String> map = new HashMap<String, String>();
		logger.fine("Ldap sync groupIdMap: mapping groups");
		ldap.visitGroups(new LightweightDirectory.Visitor<SearchResult>() {
			@Override
			public void visit(SearchResult result) throws NamingException {
				Attributes attrs = result.getAttributes();
				Attribute nameAttr = attrs.get(options.stringOf("group.attribute.name"));
				String dn = result.getNameInNamespace();
				map.put(nameAttr.get(0).toString(), dn);
			}
		});

		// See which of these group names are real in the TeamForge
		for (GroupRow row : admin.getUserGroupList()) {
			// map.remove returns the distinguished name stored for this full name, which becomes
			// the new key.
			String fullName = row.get("FullName");
			if (map.containsKey(fullName)) {
				String distinguishedName = map.remove(fullName);
				String groupId = row.get("Id");
				map.put(distinguishedName, groupId);
			}
		}
		return map;
	}
	
	/**
	 * Writes one CSV line per merged user after the header. Double quotes in the detail are turned
	 * into single quotes so the quoted last column stays intact. Row order follows Hashtable
	 * iteration, not insertion. On failure, the lines built so far are still attached and
	 * returned.
	 */
	@Override
	protected String  generateExceptionalReport() throws Exception {
		String exceptionalReport =  "User Name,Email,Multiple Exception,Status,Exception\n";
		
		try{
			Set<String> keys = exceptionalUsers.keySet();
			for(String key: keys) {
				ExceptionalUserRow exceptUser = exceptionalUsers.get(key);
				String exceptionStr = exceptUser.get("userExceptionDetail") != null ? exceptUser.get("userExceptionDetail").replace("\"", "'") : null;
				exceptionalReport = exceptionalReport + exceptUser.get("username") + "," + exceptUser.get("email") 
												+ "," + exceptUser.get("foundmultipleexception") + "," + exceptUser.get("status") 
												+ ",\"" + exceptionStr + "\"" + "\n";
			}
			exceptionalAttachment("exceptional", exceptionalReport);
			return exceptionalReport;
		}
		catch(Exception e) {
			if (e != null) {
				logger.severe("Exception in generating report: " + e.getMessage());				
			}			
			logger.log(Level.FINE, "Exception in generating report: ", e);
			exceptionalAttachment("exceptional", exceptionalReport);
			return exceptionalReport;
		}
	}
	
	/**
	 * Merges repeat entries for a user into one row by appending the new status and detail to the
	 * existing ones. A null user name makes Hashtable throw, and the catch only logs it. Returns
	 * null.
	 */
	protected String addExceptionalUser(String username, ExceptionalUserRow newUser) {
		try {
			if(exceptionalUsers.containsKey(username)) {
				ExceptionalUserRow oldUser = exceptionalUsers.get(username);
				oldUser.appendStatus(newUser.getStatus());
				oldUser.appendUserExceptionDetail(newUser.getUserExceptionDetail());
				exceptionalUsers.put(username, oldUser);
			}
			else {
				exceptionalUsers.put(username, newUser);
			}
		}
		catch(Exception e) {
			logger.severe("Exception in adding Exceptional User: " + e.getMessage());
			logger.fine("Exception in adding Exceptional User: " + e);
		}
		return null;
	}
}
