/*
 * Creates TeamForge user groups for directory groups that have no group of the same full name yet,
 * as the group-sync job of the shared sync framework. procedure checks the job switch, then either
 * walks each active, sync-capable authentication profile read as JSON from integration data, or,
 * when external sync is off, uses the configured directory once. Each pass reloads the name-to-id
 * map of existing groups and sends every directory group to visit. visit skips nameless and known
 * groups, creates the rest, and records each creation in the map, the report attachment and
 * createdGroupCount.
 */
package net.lanmeno.ldapsync;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import javax.naming.NamingException;
import javax.naming.directory.SearchResult;

import net.lanmeno.admin.IntegrationDataStore;
import net.lanmeno.admin.SfAdmin;
import net.lanmeno.ldapsync.util.AuthenticationProfile;
import net.lanmeno.ldapsync.util.LightweightDirectory;
import net.lanmeno.sdk.GroupData;
import net.lanmeno.sdk.GroupRow;
import net.lanmeno.sdk.TeamForgeClient;

public class GroupSync extends NSync implements LightweightDirectory.Visitor<SearchResult> {
  /**
   * Maps full group name to group id; it is rebuilt before each directory walk and updated by
   * visit, so a name seen twice in one walk is created only once.
   */
  private Map<String, String> groups;
  private LightweightDirectory ldap;

  public GroupSync()
    throws Exception {
  }

  @Override
  public void procedure()
    throws Exception {

    if (isEnabled("group.job")) {
      isGroupJobEnabled = true;
			Date startDate = new Date();
      logger.info(getClass().getName() + " job start: " + new Date());
      setSubject(" - Group Sync Job");
			
			// The default is "true", so profiles are used unless the property is set to something
			// other than "true"; Boolean.valueOf ignores case and treats every other string as
			// false.
			if (Boolean.valueOf(options.getProperty("ldap.sync.external.enabled","true"))) {
				ArrayList<AuthenticationProfile> profiles = getAuthenticationProfiles();
				for (AuthenticationProfile profile: profiles) {
				  // Errors are caught per profile, so a failing profile is logged and the loop
				  // moves on to the next one.
				  try {
				    if (profile.isActive() == true) {
				      profile.getLoginModule();
				      if (profile.isValidSyncSource() == true) {
				        // The profile gets options before the directory is built from options, so
				        // this call must stay ahead of the LightweightDirectory constructor.
				        profile.setLdapServerOpts(options);
				        groups = groupNameMap();
				        ldap = new LightweightDirectory(options);
				        ldap.visitGroups(this);
				      }
				    }
				  } catch (NamingException ne) {
				    logger.log(Level.SEVERE, "NamingException while processing the profile  '" + profile.getName() + "'. Exception is "+ ne.getMessage());
				    logger.log(Level.FINE, "NamingException while processing the profile  '" + profile.getName() + "'. Exception is "+ ne.getMessage(), ne);
				  } catch (Exception e) {
				    logger.log(Level.SEVERE, "Exception while processing the profile  '" + profile.getName() + "'. Exception is "+ e.getMessage());
				    logger.log(Level.FINE, "Exception while processing the profile  '" + profile.getName() + "'. Exception is "+ e.getMessage(), e);
				  }
				}
			} else {

				groups = groupNameMap();
				ldap = new LightweightDirectory(options);
				ldap.visitGroups(this);
			}
			report("################################################ ");
			report("#### Group Sync Job started: " + startDate.toString() + ".");
			report("#### Group Sync Job finished: " + new Date().toString() + ".");
			report("################################################ ");
			report("#### Summary ");
			report("################################################ ");
			report("Groups Created = " + createdGroupCount + " ");
			report("################################################ ");
			setAttachmentFileName("groupsync","GroupSync_Report.csv");			
      logger.info(getClass().getName() + " job finish: " + new Date());
    } else {
      isGroupJobEnabled = false;
      logger.warning(getClass().getName() + " job disabled.");
    }
  }


  /**
   * Called once per directory group by visitGroups; groups must already be loaded by procedure
   * before the walk starts.
   */
  public void visit(SearchResult t) {
    String name = LightweightDirectory.getAttribute(t, options.stringOf("group.attribute.name"), "");
    logger.fine("Processing group: " + name);
    if (name.isEmpty()) {
      logger.fine("Group " + options.stringOf("group.attribute.name") + " attribute missing. " + t);
    } else if (groups.containsKey(name)) {
      logger.fine("UserGroup '" + name + "' already exists. " + t);
    } else {
      // A failed create returns null and the name stays out of the map, so a later entry with the
      // same name in this walk tries to create it again.
      String groupId = createGroup(name);
      if (groupId != null) {
        groups.put(name, groupId);
        logger.info("UserGroup '" + name + "' added.");
        logger.fine("UserGroup '" + name + "' added as '" + groupId + "'.");
        attachment("groupsync", name + ", Group Added");
        createdGroupCount++;
      } else {
        logger.fine("UserGroup '" + name + "' not added.");
      }
    }
  }

  private String createGroup(String fullName) {
    try {
      GroupData group = admin.createUserGroup(fullName, fullName);
      // The "Id" value is what the map stores, matching the "Id" column that groupNameMap reads
      // from existing rows.
      return group.get("Id");
    }
    catch (RemoteException e) {
      logger.severe("Creating group '" + fullName + "' failed; " + e.getMessage());
      logger.log(Level.FINE, "Creating group failed", e);
      return null;
    }
  }

  private Map<String, String> groupNameMap()
    throws Exception {

    Map<String, String> map = new HashMap<>();
    for (GroupRow row : admin.getUserGroupList()) {
      // If two rows share a full name, put keeps the id of the later row.
      map.put(row.get("FullName"), row.get("Id"));
    }
    return map;
  }
	
	private ArrayList<AuthenticationProfile> getAuthenticationProfiles() throws RemoteException{
		GsonBuilder builder = new GsonBuilder();
		builder.disableHtmlEscaping()
				.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_DASHES)
				.setPrettyPrinting();
		Gson gson = builder.create();
		String profilesJson = null;
		try {
			// Profiles are read through a separate client built from the default connection
			// settings rather than through admin, falling back to a local URL and user name when
			// those properties are absent.
			Properties p = SfAdmin.defaultConnection();
			String soapProviderUrl = p.getProperty("ctf.soap.provider.url", "http://localhost:8080");
			String soapProviderUserName = p.getProperty("ctf.soap.provider.username", "admin");
			String soapProviderPwd = SfAdmin.deObfuscate(p, p.getProperty("ctf.soap.provider.password"));
			TeamForgeClient teamForgeClient = new TeamForgeClient(soapProviderUrl, soapProviderUserName, soapProviderPwd);
			IntegrationDataStore ids = new IntegrationDataStore(teamForgeClient, "authManager", "user1003");
			profilesJson = ids.getData("profiles");
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Error retrieving authentication profiles. Message: " + e.getMessage());
			logger.log(Level.FINE, "Error retrieving authentication profiles"+e);
		}
		// Gson returns null for null input, so any failure to read the profiles ends as an empty
		// list and procedure then processes no profiles.
		ArrayList<AuthenticationProfile> profiles = gson.fromJson(profilesJson, AuthenticationProfile.authProfileArrayListType);
		return profiles == null ? new ArrayList<AuthenticationProfile>() : profiles;
	}
}
