/*
 * Holds one authentication profile (identity, flags, a LoginModule with its options, bind
 * credentials and the directory attribute names used for sync) and is serialized with Gson, which
 * leaves out the transient logger, profileJSON and eType. isValidSyncSource decides from the type
 * string, the active and sync flags and the available credentials whether the profile can act as a
 * sync source. setLdapServerOpts copies the module's flat option map and the attribute names into
 * an Options object, and getDirCtxEnv copies that map into a Hashtable environment. Equality and
 * hashing rest on id and name alone.
 */
package net.lanmeno.ldapsync.util;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.inject.internal.Objects;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.lanmeno.admin.SfAdmin;
import net.lanmeno.util.Options;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthenticationProfile {

    /**
     * Transient, so Gson neither writes nor reads it, and each instance gets its own logger at
     * construction.
     */
    public transient Logger logger = LoggerFactory.getLogger(this.getClass().getName());
    /**
     * Gson needs the full generic type to rebuild an ArrayList of profiles from a JSON array, and
     * the anonymous TypeToken subclass keeps the element type that erasure would otherwise drop.
     */
    public static transient Type authProfileArrayListType = (new TypeToken<ArrayList<AuthenticationProfile>>(){}).getType();

    private String id;
    private String name;
    private boolean active;
    private boolean advanced;
    private boolean sync;
    private boolean autousersync;
    /**
     * Transient, so a JSON snapshot stored here is never written into a later snapshot of the same
     * profile.
     */
    private transient String profileJSON;
    private LoginModule loginModule;
    /**
     * Transient and therefore absent from JSON; the persisted string field type is what
     * setLdapServerOpts and isValidSyncSource test.
     */
    private transient Enum<mTypeEnum> eType;
    /**
     * Boxed and set to 0 by initializer, so a profile built through any constructor starts at 0
     * unless a setter or JSON supplies another value.
     */
    private Integer position = 0;
    private Integer rank = 0;
    private Date lastModified;
    private String lastModifiedBy;
    private String type;
    private String bindUser;
    private String bindPassword;
    /**
     * The five ldapsync fields hold directory attribute names, defaulting in most constructors to
     * "fullname", "email", "organization", "name" and "memberOf", and setLdapServerOpts copies
     * them into the ldap.sync attribute option keys.
     */
    private String ldapsyncfullname;
    private String ldapsyncemail;
    private String ldapsyncorganization;
    private String ldapsyncgroupname;
    private String ldapsyncusermemberof;

    public String getLdapSyncUserMemberOf() {
        return ldapsyncusermemberof;
    }
    public void setLdapSyncUserMemberOf(String memberof) {
        this.ldapsyncusermemberof = memberof;
    }
    public String getLdapSyncGroupName() {
        return ldapsyncgroupname;
    }
    public void setLdapSyncGroupName(String ldapsyncgroupname) {
        this.ldapsyncgroupname = ldapsyncgroupname;
    }
    public String getLdapSyncFullName() {
        return ldapsyncfullname;
    }
    public void setLdapSyncFullName(String ldapsyncfullname) {
        this.ldapsyncfullname = ldapsyncfullname;
    }
    public String getLdapSyncEmail() {
        return ldapsyncemail;
    }
    public void setLdapSyncEmail(String ldapsyncemail) {
        this.ldapsyncemail = ldapsyncemail;
    }
    public String getLdapSyncOrganization() {
        return ldapsyncorganization;
    }
    public void setLdapSyncOrganization(String ldapsyncorganization) {
        this.ldapsyncorganization = ldapsyncorganization;
    }

    public String getBindUser() {
        return bindUser;
    }

    public void setBindUser(String bindUser) {
        this.bindUser = bindUser;
    }

    public String getBindPassword() {
        return bindPassword;
    }

    public void setBindPassword(String mBindPassword) {
        this.bindPassword = mBindPassword;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public org.slf4j.Logger getLogger() {
        return logger;
    }

    public void setLogger(org.slf4j.Logger logger) {
        this.logger = logger;
    }

    /**
     * Parses the JSON into a LoginModule, builds an active LDAP profile named test_ldap with a
     * random UUID id, then stores a JSON snapshot of that profile in profileJSON before returning
     * it.
     */
    public static AuthenticationProfile testProfileFactory(String jsonLoginModuleValues) {

        System.out.println("In AuthenticationProfile.testProfileFactory ");
        System.out.println("Creating LoginModule member ");

        // With LOWER_CASE_WITH_DASHES a field such as bindPassword maps to the JSON key
        // "bind-password", so the input JSON must use the dashed forms; disabling HTML escaping
        // keeps characters such as = in DN strings literal rather than as unicode escapes.
        Gson testGson = new GsonBuilder()
                .disableHtmlEscaping()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_DASHES)
                .create();

        LoginModule logInModule = testGson.fromJson(jsonLoginModuleValues, LoginModule.class);
        System.out.println("Building default_ldap profile..");
        AuthenticationProfile testProfile = new AuthenticationProfile(mTypeEnum.LDAP, "test_ldap", logInModule);
        testProfile.setType("ldap");
        testProfile.setActive(true);
        testProfile.setAdvanced(false);
        testProfile.setLdapSyncFullName("fullname");
        testProfile.setLdapSyncEmail("email");
        testProfile.setLdapSyncOrganization("organization");
        System.out.println("Generating UUID... ");
        UUID profileUUID = UUID.randomUUID();
        testProfile.setId(profileUUID.toString());
        System.out.println("UUID = " + testProfile.getId());
        System.out.println("AuthenticationProfile is: " + testProfile.toString());

        System.out.println("Saving as Json");
        // The snapshot is taken now, so the setter calls below do not change profileJSON even
        // though they run on the same object.
        testProfile.setProfileJSON(testGson.toJson(testProfile, AuthenticationProfile.class));


        System.out.println("profileJSON is: " + testProfile.getProfileJSON());
        testProfile.setLdapSyncFullName("fullname");
        testProfile.setLdapSyncEmail("email");
        testProfile.setLdapSyncOrganization("organization");
        testProfile.setLdapSyncGroupName("name");

        return testProfile;
    }

    public boolean isSync() {
        return sync;
    }

    public void setSync(boolean sync) {
        this.sync = sync;
    }

    public boolean isAutousersync() {
        return autousersync;
    }

    public void setAutousersync(boolean autousersync) {
        this.autousersync = autousersync;
    }

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public Integer getRank() {
        return rank;
    }

    public void setRank(Integer rank) {
        this.rank = rank;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    public String getLastModifiedBy() {
        return lastModifiedBy;
    }

    public void setLastModifiedBy(String lastModifiedBy) {
        this.lastModifiedBy = lastModifiedBy;
    }

    /**
     * Gson can use this no-arg constructor when deserializing, so any field missing from the JSON
     * keeps the defaults set here, including a fresh LoginModule.
     */
    public AuthenticationProfile () {
        name = null;
        active = false;
        advanced = false;
        sync = false;
        autousersync = false;
        id = null;
        loginModule = new LoginModule();
        ldapsyncfullname = "fullname";
        ldapsyncemail = "email";
        ldapsyncorganization = "organization";
        ldapsyncgroupname = "name";
        ldapsyncusermemberof = "memberOf";
    }

    /**
     * sync and autousersync are not set here and stay false through Java's default value.
     */
    public AuthenticationProfile (Enum<mTypeEnum> eType) {
        this.eType = eType;
        name = null;
        active = false;
        advanced = false;
        id = null;
        loginModule = new LoginModule();
        ldapsyncfullname = "fullname";
        ldapsyncemail = "email";
        ldapsyncorganization = "organization";
        ldapsyncgroupname = "name";
        ldapsyncusermemberof = "memberOf";
    }

    /**
     * loginModule stays null here, so it must be set before setLdapServerOpts, isValidSyncSource
     * or getDirCtxEnv, which all call getFlatMap on it.
     */
    public AuthenticationProfile (Enum<mTypeEnum> eType, String name) {
        this.eType = eType;
        this.name = name;
        ldapsyncfullname = "fullname";
        ldapsyncemail = "email";
        ldapsyncorganization = "organization";
        ldapsyncgroupname = "name";
        ldapsyncusermemberof = "memberOf";
    }

    /**
     * Like the constructor above, this one leaves loginModule and id null.
     */
    public AuthenticationProfile (String profileJSON, Enum<mTypeEnum> eType, boolean active) {
        this.profileJSON = profileJSON;
        this.eType = eType;
        this.active = active;
        ldapsyncfullname = "fullname";
        ldapsyncemail = "email";
        ldapsyncorganization = "organization";
        ldapsyncgroupname = "name";
        ldapsyncusermemberof = "memberOf";
    }

    /**
     * This constructor alone among them assigns a random UUID string as the id.
     */
    public AuthenticationProfile (String name, LoginModule loginModule) {
        this.loginModule = loginModule;
        this.eType = eType;
        this.name = name;
        this.active = false;
        this.advanced = false;
        this.id = UUID.randomUUID().toString();
        ldapsyncfullname = "fullname";
        ldapsyncemail = "email";
        ldapsyncorganization = "organization";
        ldapsyncgroupname = "name";
        ldapsyncusermemberof = "memberOf";
    }

    public AuthenticationProfile (LoginModule loginModule, String profileJSON) {
        this.loginModule = loginModule;
        this.profileJSON = profileJSON;
        ldapsyncfullname = "fullname";
        ldapsyncemail = "email";
        ldapsyncorganization = "organization";
        ldapsyncgroupname = "name";
        ldapsyncusermemberof = "memberOf";
    }

    public AuthenticationProfile (Enum<mTypeEnum> eType, String name, LoginModule loginModule) {
        this.eType = eType;
        this.name = name;
        this.loginModule = loginModule;
        ldapsyncfullname = "fullname";
        ldapsyncemail = "email";
        ldapsyncorganization = "organization";
        ldapsyncgroupname = "name";
        ldapsyncusermemberof = "memberOf";
    }

    public AuthenticationProfile (String mId, String name, boolean active, boolean advanced, String profileJSON, LoginModule loginModule) {
        this.id = mId;
        this.name = name;
        this.active = active;
        this.advanced = advanced;
        this.profileJSON = profileJSON;
        this.loginModule = loginModule;
        ldapsyncfullname = "fullname";
        ldapsyncemail = "email";
        ldapsyncorganization = "organization";
        ldapsyncgroupname = "name";
        ldapsyncusermemberof = "memberOf";
    }

    /**
     * The only constructor that takes the five attribute names from the caller instead of the
     * fixed defaults.
     */
    public AuthenticationProfile (String mId, String name, boolean active, boolean advanced, String profileJSON, LoginModule loginModule,
                                  String ldapsyncfullname, String ldapsyncemail, String ldapsyncorganization, String ldapsyncgroupname, String ldapsyncusermemberof) {
        this.id = mId;
        this.name = name;
        this.active = active;
        this.advanced = advanced;
        this.profileJSON = profileJSON;
        this.loginModule = loginModule;
        this.ldapsyncfullname = ldapsyncfullname;
        this.ldapsyncemail = ldapsyncemail;
        this.ldapsyncorganization = ldapsyncorganization;
        this.ldapsyncgroupname = ldapsyncgroupname;
        this.ldapsyncusermemberof = ldapsyncusermemberof;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Replaces the id with a new random UUID, which changes hashCode and equals, so it should not
     * run on a profile already held in a hash-based collection.
     */
    public void setId() {
        this.id = UUID.randomUUID().toString();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Unlike the other setters it returns this, so calls can be chained.
     */
    public AuthenticationProfile setActive(boolean active) {
        this.active = active;
        return this;
    }

    public boolean isAdvanced() {
        return advanced;
    }

    public void setAdvanced(boolean advanced) {
        this.advanced = advanced;
    }

    public LoginModule getLoginModule() {
        return loginModule;
    }

    public void setLoginModule(LoginModule loginModule) {
        this.loginModule = loginModule;
    }

    public Enum<mTypeEnum> geteType() {
        return eType;
    }

    public void seteType(Enum<mTypeEnum> eType) {
        this.eType = eType;
    }

    public String getProfileJSON() {
        return profileJSON;
    }

    public void setProfileJSON(String profileJSON) {
        this.profileJSON = profileJSON;
    }

    @Override
    public String toString() {
        // Includes profileJSON and the LoginModule's own toString, but not bindUser, bindPassword,
        // position, rank, the sync flags or the modification fields.
        return "AuthenticationProfile{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", active=" + active +
                ", advanced=" + advanced +
                ", profileJSON='" + profileJSON + '\'' +
                ", loginModule=" + loginModule +
                ", eType=" + eType +
                ", type='" + type + '\'' +
                ", ldapsyncfullname='" + ldapsyncfullname + '\'' +
                ", ldapsyncemail='" + ldapsyncemail + '\'' +
                ", ldapsyncorganization='" + ldapsyncorganization + '\'' +
                ", ldapsyncgroupname='" + ldapsyncgroupname + '\'' +
                ", ldapsyncusermemberof='" + ldapsyncusermemberof + '\'' +
                '}';
    }

    public Options setLdapServerOpts(Options options) {

        Map<String,String> moduleOpts = getLoginModule().getFlatMap();

        options.setProperty("ldap.sync.provider.url", moduleOpts.get("java.naming.provider.url"));

        // The comparison is exact and case-sensitive: a type of "Ldap" takes this branch, while
        // "ldap" or "LdapExt" take the else branch, and in this branch only the user-supplied bind
        // fields and rolesCtxDN are used, so the user search scope, filter, referral and
        // searchScope options are not set.
        if ("Ldap".equals(getType())) {
            options.setProperty("ldap.sync.provider.password", SfAdmin.obfuscate(options,getBindPassword()));
            options.setProperty("ldap.sync.provider.username", getBindUser());
            options.setProperty("ldap.sync.group.search.scope", moduleOpts.get("rolesCtxDN"));
        } else {
            // Here the bind credentials and every search setting come from the module options
            // under the keys bindCredential, bindDN, baseCtxDN, baseFilter, rolesCtxDN,
            // java.naming.referral and searchScope.
            options.setProperty("ldap.sync.provider.password", SfAdmin.obfuscate(options, moduleOpts.get("bindCredential")));
            options.setProperty("ldap.sync.provider.username", moduleOpts.get("bindDN"));
            options.setProperty("ldap.sync.user.search.scope", moduleOpts.get("baseCtxDN"));
            options.setProperty("ldap.sync.user.search.filter.expr", moduleOpts.get("baseFilter"));
            options.setProperty("ldap.sync.group.search.scope", moduleOpts.get("rolesCtxDN"));
            options.setProperty("java.naming.referral", moduleOpts.get("java.naming.referral"));
            options.setProperty("ldap.sync.searchScope", moduleOpts.get("searchScope"));
        }
        // Both branches end by writing the attribute names, so these keys are set whatever the
        // type.
        options.setProperty("ldap.sync.user.attribute.fullName",ldapsyncfullname);
        options.setProperty("ldap.sync.user.attribute.email",ldapsyncemail);
        options.setProperty("ldap.sync.user.attribute.organization",ldapsyncorganization);
        options.setProperty("ldap.sync.group.attribute.name",ldapsyncgroupname);
        options.setProperty("ldap.sync.user.attribute.memberOf",ldapsyncusermemberof);
        // Returns the same Options instance it was given, now holding the added properties.
        return options;
    }

    public boolean isValidSyncSource() {

        // The pattern is compiled on every call, and matches() must cover the whole string, so the
        // surrounding wildcards accept any type containing ldapext in any case, e.g. "LdapExt" or
        // "my-LDAPEXT-module".
        Pattern ldapModule = Pattern.compile(".*ldapext.*", Pattern.CASE_INSENSITIVE);
        // A null type returns false before the matcher is built.
        if (this.type == null) {
            return false;
        }
        Matcher matcher = null;

        try {
            matcher = ldapModule.matcher(this.getType());
        } catch (Exception e) {
            logger.error("ldap.sync error testing sync source: " + e);
        }

        // The checks run in order (active, type pattern, sync flag, then credentials), and the
        // first failure returns false.
        if (!this.isActive()) {
            return false;
        }

        if (!matcher.matches()) {
            return false;
        }

        if (!this.isSync()) {
            return false;
        }

        // Each credential must come from somewhere: if the module options hold no bindDN key,
        // bindUser must be non-empty; e.g. no bindDN and a bindUser of "" gives false.
        if (!this.getLoginModule().getFlatMap().containsKey("bindDN")) {
            if ((this.getBindUser() == null) || (this.getBindUser().isEmpty()))
                return false;
        }

        if (!this.getLoginModule().getFlatMap().containsKey("bindCredential")) {
            if ( (this.getBindPassword() == null) || this.getBindPassword().isEmpty())
                return false;
        }

        // Every earlier check has passed, so this repeats the pattern test that already succeeded
        // and returns true.
        return matcher.matches();
    }

    public Hashtable<String, String> getDirCtxEnv(){

        // Hashtable rejects null keys and values, so a null entry in the flat map makes putAll
        // throw NullPointerException.
        Hashtable<String, String> env = new Hashtable<>();

        Map<String, String> moduleOptions = this.getLoginModule().getFlatMap();
        // Copies the entries into a new table, so later changes to env do not write back into the
        // map it was filled from.
        env.putAll(moduleOptions);

        return env;
    }

    /**
     * Held only in the transient eType field, so these constants are never written to JSON.
     */
    public enum mTypeEnum {
        LDAP,
        LDAPEXT,
        DEFAULT,
        UKNOWN
    }

    @Override
    public int hashCode() {
        // Built from id and name alone, matching equals, so two profiles with the same id and name
        // hash alike whatever their other settings.
        return Objects.hashCode(this.id, this.name);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // The class check requires the exact same runtime class, so a subclass instance is never
        // equal to a plain profile.
        if (obj == null || getClass() != obj.getClass())
            return false;

        final AuthenticationProfile other = (AuthenticationProfile) obj;
        // Null-aware comparison of id and name, so two profiles that both have a null id and the
        // same name count as equal.
        return Objects.equal(this.id, other.id) &&
                Objects.equal(this.name, other.name);
    }

}
