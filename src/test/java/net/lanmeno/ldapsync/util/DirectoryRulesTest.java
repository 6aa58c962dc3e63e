/*
 * Unit tests for the directory helpers: NameMatcher wildcards, when an AuthenticationProfile
 * counts as a sync source, how a profile fills the ldap.sync.* options, and LightweightDirectory's
 * attribute keys and filter escaping. Profiles are parsed from JSON with the same Gson naming
 * policy throughout, so dashed JSON keys feed camel-case fields.
 */
package net.lanmeno.ldapsync.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;

import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;

import net.lanmeno.admin.SfAdmin;
import net.lanmeno.util.Options;

import org.junit.Test;

public class DirectoryRulesTest {
    /**
     * With LOWER_CASE_WITH_DASHES, Gson reads a field named loginModule from the key
     * "login-module".
     */
    private static AuthenticationProfile profile(String json) {
        return new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_DASHES).create()
            .fromJson(json, AuthenticationProfile.class);
    }

    /**
     * A JSON member, not a whole object: tests splice it after other members inside their own
     * braces. It describes an LdapExtLoginModule with URL, bind, search base and filter options.
     */
    private static final String MODULE = "\"login-module\":{\"module-options\":{\"java.naming.provider.url\":\"ldap://h:1\","
        + "\"bindDN\":\"cn=admin\",\"bindCredential\":\"secret\",\"baseCtxDN\":\"ou=people\",\"baseFilter\":\"(uid={0})\","
        + "\"rolesCtxDN\":\"ou=groups\",\"java.naming.referral\":\"ignore\",\"searchScope\":\"SUBTREE_SCOPE\"}}";

    @Test
    public void nameMatcherTakesStarsAsWildcardsAndTheRestLiterally() {
        // Matching ignores case (j*e matches JDoe) and must cover the whole name (jdoex fails); a
        // dot is literal, not any character.
        assertTrue(new NameMatcher("*").match("anyone"));
        assertTrue(new NameMatcher("j*e").match("JDoe"));
        assertFalse(new NameMatcher("j*e").match("jdoex"));
        assertFalse(new NameMatcher("a.c").match("abc"));
    }

    @Test
    public void validSyncSourceNeedsActiveSyncLdapExtTypeAndBindSettings() {
        // A valid source needs active and sync both true, plus either the LdapExtLoginModule type
        // with module options or the "ldapext" type with bind-user and bind-password. "Ldap", no
        // type, or ldapext without bind settings all fail.
        assertTrue(profile("{\"active\":true,\"sync\":true,\"type\":\"LdapExtLoginModule\"," + MODULE + "}").isValidSyncSource());
        assertFalse(profile("{\"active\":false,\"sync\":true,\"type\":\"LdapExtLoginModule\"," + MODULE + "}").isValidSyncSource());
        assertFalse(profile("{\"active\":true,\"sync\":false,\"type\":\"LdapExtLoginModule\"," + MODULE + "}").isValidSyncSource());
        assertFalse(profile("{\"active\":true,\"sync\":true,\"type\":\"Ldap\"," + MODULE + "}").isValidSyncSource());
        assertFalse(profile("{\"active\":true,\"sync\":true," + MODULE + "}").isValidSyncSource());
        assertFalse(profile("{\"active\":true,\"sync\":true,\"type\":\"ldapext\"}").isValidSyncSource());
        assertTrue(profile("{\"active\":true,\"sync\":true,\"type\":\"ldapext\",\"bind-user\":\"u\",\"bind-password\":\"p\"}")
            .isValidSyncSource());
    }

    @Test
    public void profileSnapshotReadsBackAsAProfile() {
        AuthenticationProfile p = AuthenticationProfile.testProfileFactory("{\"module-options\":{\"bindDN\":\"cn=admin\"}}");
        // getProfileJSON output parsed with the same Gson setup keeps the profile id.
        assertEquals(p.getId(), profile(p.getProfileJSON()).getId());
    }

    @Test
    public void ldapServerOptsComeFromTheModuleOrFromTheLdapProfile() {
        Options o = profile("{\"type\":\"LdapExtLoginModule\",\"ldapsyncemail\":\"mail\"," + MODULE + "}")
            .setLdapServerOpts(new Options());
        assertEquals("ldap://h:1", o.getProperty("ldap.sync.provider.url"));
        assertEquals("cn=admin", o.getProperty("ldap.sync.provider.username"));
        assertEquals("secret", SfAdmin.deObfuscate(o, o.getProperty("ldap.sync.provider.password")));
        assertEquals("ou=people", o.getProperty("ldap.sync.user.search.scope"));
        assertEquals("(uid={0})", o.getProperty("ldap.sync.user.search.filter.expr"));
        assertEquals("mail", o.getProperty("ldap.sync.user.attribute.email"));
        assertEquals("fullname", o.getProperty("ldap.sync.user.attribute.fullName"));

        // For type Ldap the bind-user and bind-password win over the module's bind options,
        // rolesCtxDN becomes the group scope, and no user scope is set.
        o = profile("{\"type\":\"Ldap\",\"bind-user\":\"u\",\"bind-password\":\"p\"," + MODULE + "}")
            .setLdapServerOpts(new Options());
        assertEquals("u", o.getProperty("ldap.sync.provider.username"));
        assertEquals("p", SfAdmin.deObfuscate(o, o.getProperty("ldap.sync.provider.password")));
        assertEquals("ou=groups", o.getProperty("ldap.sync.group.search.scope"));
        assertEquals(null, o.getProperty("ldap.sync.user.search.scope"));
    }

    @Test
    public void attributesAndAliasesComeFromPrefixedKeys() {
        Properties p = new Properties();
        p.setProperty("x.user.attribute.email", "mail");
        // The blank value makes the key suffix itself ("st") the attribute, while a non-blank
        // value ("mail") is used as given. Only non-blank values give aliases, and keys outside
        // the prefix are ignored.
        p.setProperty("x.user.attribute.st", " ");
        p.setProperty("x.other", "o");
        String[] attributes = LightweightDirectory.attributes(p, "x.user.attribute.");
        Arrays.sort(attributes);
        assertArrayEquals(new String[] {"mail", "st"}, attributes);
        assertEquals(Collections.singletonMap("email", "mail"), LightweightDirectory.attributeAliases(p, "x.user.attribute."));
    }

    @Test
    public void filterValuesAreEscaped() {
        // Escaped per RFC 4515 with lower-case hex: * → \2a, ( → \28, ) → \29, backslash → \5c,
        // NUL → \00.
        assertEquals("a\\2ab\\28c\\29\\5c\\00", LightweightDirectory.escapeFilterValue("a*b(c)\\\0"));
    }
}
