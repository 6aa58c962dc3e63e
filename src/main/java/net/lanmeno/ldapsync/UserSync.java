/*
 * Creates platform users from directory search results and adds each new user to the platform
 * group whose full name matches the directory group it was visited with. procedure checks three
 * job flags and reads an include-group list from an integration data store. It then either walks
 * the active authentication profiles marked for auto user sync or uses the job options directly,
 * passing this object as the visitor to LightweightDirectory.visitAutoCreateUsers. Each visit call
 * reads creation defaults, extracts the user fields from the result, skips disabled, incomplete or
 * existing users, and creates the rest. The fields below hold per-run and per-entry state, and
 * createdUserCount feeds the final report.
 */
package net.lanmeno.ldapsync;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchResult;

import net.lanmeno.admin.IntegrationDataStore;
import net.lanmeno.admin.SfAdmin;
import net.lanmeno.ldapsync.util.AuthenticationProfile;
import net.lanmeno.ldapsync.util.LightweightDirectory;
import net.lanmeno.sdk.GroupRow;
import net.lanmeno.sdk.TeamForgeClient;
import net.lanmeno.sdk.UserData;

/**
 * This creates users from the directory service in the CTF system in an automated way
 * and adds them to their group. Users that already exist in CTF are skipped.
 * 
 * 1. Get the list of auth profiles setup by the admin
 * 2. The list is searched for profiles that are active and a synchronization source
 * 3. Filtered profile/s are processed one by one - only when user.membership.action is enabled
 * 4. visitAutoCreateUsers creates the users using the information from the filtered profile
 * 5. The created users are written to the job's report attachment
 * 
 * @see UserDataSync
 */
public class UserSync extends NSync implements LightweightDirectory.VisitorCreation<SearchResult,String> {
	/**
	 * Rebuilt by every visit call through groupNameMap; if that fetch throws, the map from the
	 * previous call is kept, or null before any success.
	 */
	private Map<String,String> groups;  // group full name => id
	private LightweightDirectory ldap;
	/**
	 * Attributes of the search result currently being visited; set at the start of visit and read
	 * by isAccountDisabled and userData, so both only see the latest entry.
	 */
	private Attributes attributes;
	/**
	 * Read from user.membership.action (default false); when false on the profile path, no users
	 * are created at all.
	 */
	private boolean checkMembership;
	/**
	 * Alias-to-attribute map built by getUserAttributeAliases each time a LightweightDirectory is
	 * constructed.
	 */
	private Map<String, String> aliases;
	
	public UserSync() throws Exception {	}
	
	@Override
	public void procedure() throws Exception {
		// Each early return clears isAutoCreationJobEnabled; only this first check happens before
		// the start time is taken.
		if(!isEnabled("user.job")){
			isAutoCreationJobEnabled = false;
			logger.warning(getClass().getName() + " job disabled.");
			return;
		}
		
		Date startDate = new Date();
    	logger.info(getClass().getName() + " job start: " + new Date());
    	
		// Auto creation runs only when the group sync and user data sync jobs are both enabled as
		// well.
		if(!isEnabled("group.job")){
			isAutoCreationJobEnabled = false;
			logger.warning("Group sync should be enabled for auto create user sync job to work.");
			return;
		}
		if(!isEnabled("user.data.job")) {
			isAutoCreationJobEnabled = false;
			logger.warning("UserData sync should be enabled for auto create user sync job to work.");
			return;
		}
		isAutoCreationJobEnabled = true;
		setSubject(" - Auto Creation Sync job");
		
		List allowedGroup = null;
		
		IntegrationDataStore ids = getProj1001IntegrationDataStore();
		
		// A missing or blank value becomes "*", which leaves allowedGroup null, so no group
		// restriction applies. "dev,qa" yields ["dev","qa"]; items are not trimmed, so "dev, qa"
		// yields " qa".
		String includegroupscsv = ids.getData("ldap.sync.user.auto.create.includegroups") != null 
		&& ids.getData("ldap.sync.user.auto.create.includegroups").toString().trim().length() != 0 ? ids.getData("ldap.sync.user.auto.create.includegroups") : "*";
		
		if(includegroupscsv != null && includegroupscsv.trim().length() != 0 && !includegroupscsv.trim().equals("*"))
			allowedGroup = Arrays.asList(includegroupscsv.split(","));
		logger.fine("Allowed Group list: " +allowedGroup);
		
		checkMembership = this.options.booleanOf("user.membership.action", "false");
		logger.fine("Check Membership: " + checkMembership);
		
		// The property defaults to "true", so authentication profiles are consulted unless it is
		// explicitly turned off.
		if(Boolean.valueOf(this.options.getProperty("ldap.sync.external.enabled", "true"))) {
			ArrayList<AuthenticationProfile> profiles = getAuthenticationProfiles();
			
			for(AuthenticationProfile profile : profiles) {
				try {
					if(profile.isActive()) {
						profile.getLoginModule();
						//if this profile is not having the option, it does not concern the user or group sync
						boolean autoUserSync = profile.isValidSyncSource() && profile.isAutousersync();
						// The profile is given the shared options before the LightweightDirectory
						// is built from them, so any settings it writes are seen by the new
						// directory; this order must be kept.
						if(autoUserSync && checkMembership) {
							profile.setLdapServerOpts(this.options);
							this.ldap = new LightweightDirectory(this.options);
							aliases = getUserAttributeAliases();
							ldap.visitAutoCreateUsers(this, allowedGroup);
						}
						else logger.fine("The profile "+profile.getName()+" is not enabled with 'Use As Auto User Sync Source'/'Use As LDAP Sync Source' flag.");
					}else logger.fine("Either the profile "+profile.getName()+" is not active.");
				} catch (NamingException ne) {
					logger.log(Level.SEVERE, "NamingException while processing the profile  '"+profile.getName()+"'. Exception is " + ne.getMessage());
					logger.log(Level.FINE, "NamingException while processing the profile  '"+profile.getName()+"'. Exception is " + ne.getMessage(), ne);
				}catch (Exception e) {
					logger.log(Level.SEVERE, "Exception while processing the profile  '"+profile.getName()+"'. Exception is " + e.getMessage());
					logger.log(Level.FINE, "Exception while processing the profile  '"+profile.getName()+"'. Exception is " + e.getMessage(), e);
				}
			}	
		}
		else {
			// Without external profiles, the directory is built from the job options exactly as
			// configured.
			this.ldap = new LightweightDirectory(this.options);
			aliases = getUserAttributeAliases();
			ldap.visitAutoCreateUsers(this, allowedGroup);
		}
		
		// The summary is written once after all profiles, so createdUserCount is the total across
		// every profile and group visited.
		report("################################################################### ");
		report("#### Auto Creation Sync Job started: "+startDate.toString()+".   ");
		report("#### Auto CreationSync Job finished: "+new Date().toString()+". ");
		report("################################################################### ");
		report("#### Summary ");
		report("################################################################### ");
		report("User Created = "+createdUserCount+" ###################### ");
		report("################################################################### ");
		
		setAttachmentFileName("usersync", "AutoCreationSync_Report.csv");
		
		logger.info(getClass().getName() + " job finish: " + new Date());
	}
	
	/**
	 * Builds a new client from the default connection properties on every call; it runs once in
	 * procedure and again for every visited entry. Data is scoped to "ldap.sync" and "proj1001".
	 */
	private IntegrationDataStore getProj1001IntegrationDataStore() throws IOException {
		Properties props = SfAdmin.defaultConnection();
		String url = props.getProperty("ctf.soap.provider.url", "http://localhost:8080");
		String username = props.getProperty("ctf.soap.provider.username", "admin");
		String passwd = SfAdmin.deObfuscate(props, props.getProperty("ctf.soap.provider.password"));
		
		
		TeamForgeClient teamForgeClient = new TeamForgeClient(url, username, passwd);
		
		return new IntegrationDataStore(teamForgeClient, "ldap.sync", "proj1001");
	}
	
	/**
	 * groupName is looked up against platform group full names after the user is created; a name
	 * with no matching platform group leaves the user outside any group.
	 */
	@Override
	public void visit(SearchResult result, String groupName) {
		// Collects the creation settings and user fields that userCreated later reads back by key.
		Hashtable userInfo = new Hashtable();
		String userName = "";
		this.attributes = result.getAttributes();
		logger.fine("Group Name: " +groupName);
		try{
			// The group list is fetched again for every visited user rather than once per run.
			this.groups = groupNameMap();
		}catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while getting ctf user groups list. Exception is " + e.getMessage());
			logger.log(Level.FINE, "Exception while getting ctf user groups list. Exception is " + e.getMessage(), e);
		}
			
		try{
			try{
				String locale = "";
				String licenseType = "";
				String timeZone = "";
				boolean isSiteAdmin = false;
				boolean isRestricted = false;
				IntegrationDataStore ids;
					ids = getProj1001IntegrationDataStore();
					// Defaults are "en", "ALM_PRO", "PST", site admin "0" and restricted "1"; only
					// the exact string "1" yields true, so "true" or " 1" gives false. If this
					// block throws, the boolean keys are never put, the unboxing in userCreated
					// throws, and the handler at the end of visit logs it, so no user is created.
					locale = ids.getData("ldap.sync.user.auto.create.locale") != null && ids.getData("ldap.sync.user.auto.create.locale").toString().trim().length() != 0 ? ids.getData("ldap.sync.user.auto.create.locale") : "en";
					licenseType = ids.getData("ldap.sync.user.auto.create.license") != null && ids.getData("ldap.sync.user.auto.create.license").toString().trim().length() != 0 ? ids.getData("ldap.sync.user.auto.create.license") : "ALM_PRO";
					timeZone = ids.getData("ldap.sync.user.auto.create.timezone") != null && ids.getData("ldap.sync.user.auto.create.timezone").toString().trim().length() != 0 ? ids.getData("ldap.sync.user.auto.create.timezone") : "PST";
					String isSiteAdminStr = ids.getData("ldap.sync.user.auto.create.siteadmin") != null && ids.getData("ldap.sync.user.auto.create.siteadmin").toString().trim().length() != 0 ? ids.getData("ldap.sync.user.auto.create.siteadmin") : "0";
					String isRestrictedStr = ids.getData("ldap.sync.user.auto.create.restricted") != null && ids.getData("ldap.sync.user.auto.create.restricted").toString().trim().length() != 0 ? ids.getData("ldap.sync.user.auto.create.restricted") : "1";
					isSiteAdmin = isSiteAdminStr.equals("1");
					isRestricted = isRestrictedStr.equals("1");
					logger.fine("Local String: " +locale);
					logger.fine("License Type: " +licenseType);
					logger.fine("Timezone: " +timeZone);
					logger.fine("Is Site Admin: " +isSiteAdmin);
					logger.fine("Is Restricted: " +isRestricted);
					userInfo.put("locale", locale);
					userInfo.put("licenseType", licenseType);
					userInfo.put("timeZone", timeZone);
					userInfo.put("isSiteAdmin", isSiteAdmin);
					userInfo.put("isRestricted", isRestricted);
			}catch (Exception e) {
					logger.log(Level.SEVERE, "Exception while getting locale, timezone, licenseType, isSiteAdmin, isRestricted. Exception is " + e.getMessage());
					logger.log(Level.FINE, "Exception while getting locale, timezone, licenseType, isSiteAdmin, isRestricted. Exception is " + e.getMessage(), e);
			}

			// the user name attribute is the one compared with {0} in the search filter
			String filterExpr = options.stringOf("user.search.filter.expr");
			logger.fine("Filter Expr: " +filterExpr);
			// Example: "(&(objectClass=person)(uid={0}))" is cut before "={0}" to
			// "(&(objectClass=person)(uid", and the part after the last "(" is "uid". Without
			// "={0}" the index is -1, substring throws, and userName stays "".
			int index = filterExpr.indexOf("={0}");
			filterExpr = filterExpr.substring(0, index);
			index = filterExpr.lastIndexOf("(");
			filterExpr = filterExpr.substring(index+1);
			logger.fine("Name to be used is: " +filterExpr);
			userName = LightweightDirectory.getAttribute(result, filterExpr, "");
			// Blank or null attribute values are normalized to "", so later checks need only test
			// length.
			userName = userName != null && userName.trim().length() != 0 ? userName : "";
			logger.fine("Username: " +userName);
			String fullName = LightweightDirectory.getAttribute(result, options.stringOf("user.attribute.fullName"),"");
			fullName = fullName != null && fullName.trim().length() != 0 ? fullName : "";
			logger.fine("Fullname: " +fullName);
			String email = LightweightDirectory.getAttribute(result, options.stringOf("user.attribute.email"),"");
			email = email != null && email.trim().length() != 0 ? email : "";
			logger.fine("Email: " +email);
			String org = LightweightDirectory.getAttribute(result, options.stringOf("user.attribute.organization"),"");
			org = org != null && org.trim().length() != 0 ? org : "";
			logger.fine("Organisation: " +org);
			userInfo.put("org", org);
			
			// Username, full name and email are all required, while org may be empty; this return
			// leaves visit entirely.
			if(userName.trim().length() == 0 || fullName.trim().length() == 0 || email.trim().length() == 0 ){
				logger.log(Level.FINE, "Either userName or fullName or email is null. So returning.");
				return;
			}
			userInfo.put("userName", userName);
			userInfo.put("fullName", fullName);
			userInfo.put("email", email);
		}catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while getting userName, fullName, email, org. Exception is " + e.getMessage());
			logger.log(Level.FINE, "Exception while getting userName, fullName, email, org. Exception is " + e.getMessage(), e);
		}
		
		try{
			// Checks this.attributes, so it must run after attributes are set at the top of visit.
			if (isAccountDisabled()) {
				logger.fine("Disabled account: " + result);
				return;
			}
	
			String name = userName;
			if (name.isEmpty()) {
				logger.fine("User 'name' attribute missing. " + result);
				return;
			}
			// userExists answers false when the lookup fails remotely, so creation is still
			// attempted and its own failure is logged.
			if (userExists(name)) {
				logger.fine("User '" + name + "' already exists.");
				return;
			}		
			// The count rises only on successful creation, and the group add is attempted only for
			// newly created users, never for ones that already existed.
			if (userCreated(name, userInfo)) {

				logger.info("User '" + name + "' created.");
				attachment("usersync", "User '" + name + "' created.");
				this.createdUserCount++;
				
				// also add to group
				if (addToGroup(name, groupName)) {
					attachment("usersync", "User '" + name + "' added to the group '"+groupName+"'");
					logger.fine("User '" + name + "' added to the group '"+groupName+"'");
				} else {
					attachment("usersync", "User '" + name + "' NOT added to the group '"+groupName+"'");
					logger.fine("User '" + name + "' NOT added to the group '"+groupName+"'");
				}
			} else {
				attachment("usersync", "User '" + name + "' not created.");
				logger.fine("User '" + name + "' not created.");
			}
		}catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while getting creating and adding the user in CTF side. Exception is " + e.getMessage());
			logger.log(Level.FINE, "Exception while getting creating and adding the user in CTF side. Exception is " + e.getMessage(), e);
		}
	}

	boolean isAccountDisabled() {
		return UserDataSync.isAccountDisabled(attributes, logger);
	}

	/**
	 * A null UserData from the admin client is taken to mean the user does not exist.
	 */
	boolean userExists(String userName) {
		try {
			UserData user = admin.getUserData(userName);
			return user != null;
		} catch (RemoteException e) {
			logger.severe("Getitng User Data '" + userName + "' failed: "+e.getMessage());
			logger.log(Level.FINE,"Whether user exists check failed",e);
			return false;
		}
	}

	/**
	 * A missing or blank group id returns false without calling the admin client; any exception
	 * from the lookup or the add also yields false.
	 */
	boolean addToGroup(String userName, String groupName) {
		try {
			String groupId = this.groups.get(groupName);
			
			if(groupId != null && groupId.trim().length() != 0){
			logger.fine("Adding userName '" + userName + "' to the group '" + groupName + "' and its group id is: '"+groupId+"'");
			admin.addUserGroupMember(groupId, userName);
			return true;
			}
			
			logger.fine("CTF doesn't have a group with name '" + groupName+"'");
			
		} catch (Exception e) {
			logger.severe("Add To Group '" + userName + "' failed: "+e.getMessage());
			logger.log(Level.FINE,"Adding user to group failed",e);
		}
		return false;
	}

	/**
	 * The two boolean casts run outside the try, so a missing isSiteAdmin or isRestricted key
	 * throws to the caller instead of returning false.
	 */
	boolean userCreated(String userName, Hashtable userInfo) {
		String email = (String) userInfo.get("email");
		String fullName = (String) userInfo.get("fullName");
		String organization = (String) userInfo.get("org");
		String locale = (String) userInfo.get("locale");
		String timeZone = (String) userInfo.get("timeZone");
		String licenseType = (String) userInfo.get("licenseType");
		boolean isSuperUser = (boolean) userInfo.get("isSiteAdmin");
		boolean isRestrictedUser = (boolean) userInfo.get("isRestricted");
		
		try {
			admin.createUser(userName, email, fullName, organization, locale, timeZone, licenseType, isSuperUser, isRestrictedUser, null);
			return true;
		} catch (Exception e) {
			logger.severe("Create User '" + userName + "' failed: " + e.getMessage());
			logger.log(Level.FINE,"User creation failed()",e);
		}
		return false;
	}

	/** Extract a single attribute by code name */
	String userData(String key, String defaultValue) {
		// A key with no alias, an absent attribute, or a NamingException all give defaultValue. A
		// null first value falls back to ldap.getUserDefault(key), and to defaultValue when that
		// is null or empty.
		String attrId = aliases.get(key);
		if (attrId != null) {
			try {
				Attribute attribute = attributes.get(attrId);
				if (attribute == null) {
					return defaultValue;
				}
				Object value = attribute.get(0);
				if (value != null) {
					return value.toString();
				}
				String fallback = ldap.getUserDefault(key);
				if (fallback == null || fallback.isEmpty()) {
					return defaultValue;
				}
				return fallback;
			} catch (NamingException e) {
				logger.severe("Could not get '" + key + "/"+attrId+"' value from "+attributes+"; " + e.getMessage());
				logger.log(Level.FINE,"Getting user data failed",e);
			}
		}
		return defaultValue;
	}



	/**
	 * Inverts the directory alias table: an entry "user.attribute.email" -> "mail" becomes "mail"
	 * -> "email". Entries with a null or empty alias, or a key without a dot, are dropped.
	 */
	Map<String, String> getUserAttributeAliases() throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		for (Map.Entry<String, String> entry : ldap.userAttributeAliases().entrySet()) {
			String alias = entry.getValue();
			if (alias != null && !alias.isEmpty()) {
				String key = entry.getKey();
				int dotIndex = key.lastIndexOf('.');
				if (dotIndex > -1) {
					map.put(alias, key.substring(dotIndex + 1));
				}
			}
		}
		return map;
	}

	private ArrayList<AuthenticationProfile> getAuthenticationProfiles() throws RemoteException {
		Gson gson = null;
		String profilesJson = null;
		
		// With LOWER_CASE_WITH_DASHES, a JSON name such as "login-module" binds to a field named
		// loginModule; pretty printing and no HTML escaping only affect serialization.
		GsonBuilder gsonBuilder = new GsonBuilder().disableHtmlEscaping()
	            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_DASHES)
	            .setPrettyPrinting();
		gson = gsonBuilder.create();	
		try{		
		Properties props = SfAdmin.defaultConnection();
		String url = props.getProperty("ctf.soap.provider.url", "http://localhost:8080");
		String username = props.getProperty("ctf.soap.provider.username", "admin");
		String passwd = SfAdmin.deObfuscate(props, props.getProperty("ctf.soap.provider.password"));
				
		TeamForgeClient teamForgeClient = new TeamForgeClient(url, username, passwd);			
		// Profiles are read from a separate store scoped to "authManager" and "user1003" under the
		// key "profiles".
		IntegrationDataStore ids = new IntegrationDataStore(teamForgeClient, "authManager", "user1003");
			
		// On IOException profilesJson stays null, and Gson returns null for null input; the caller
		// then receives an empty list.
		profilesJson = ids.getData("profiles");
		}catch(IOException e){
			logger.log(Level.SEVERE, "Error retrieving authentication profiles. Message: " + e.getMessage());
			logger.log(Level.FINE, "Error retrieving authentication profiles" +e);
		}
		
		// A RemoteException from the client calls above is not caught here and reaches procedure,
		// which does not catch it.
		ArrayList<AuthenticationProfile> profiles = gson.fromJson(profilesJson,  AuthenticationProfile.authProfileArrayListType);
		return profiles == null ? new ArrayList<AuthenticationProfile>() : profiles;
	}
	
	/**
	 * @return a Map of the group full names to their group ids.
	 * @throws Exception
	 */
	private Map<String,String> groupNameMap() throws Exception {
		Map<String,String> map = new HashMap<String,String>();
		for (GroupRow row : admin.getUserGroupList()) {
			// Rows sharing a full name overwrite one another, so the last row's id is the one
			// returned for that name.
			map.put(row.get("FullName"), row.get("Id"));
		}
		return map;
	}



}
