/*
 * Builds one case-insensitive regular expression from the pattern at construction and reuses it
 * for every whole-name match.
 */
package net.lanmeno.ldapsync.util;

import java.util.regex.Pattern;

/**
 * Matches names against an LDAP-style pattern: '*' stands for any text, everything else is
 * literal, and case is ignored as in LDAP name matching. "j*" matches "jdoe" and "JANE".
 */
public class NameMatcher {
    private final Pattern pattern;

    public NameMatcher(String pattern) {
        StringBuilder regex = new StringBuilder();
        // The limit -1 keeps trailing empty parts, so "j*" splits into "j" and "" and becomes
        // quote("j") + ".*" + quote(""). Because quote never returns empty text, a leading "*"
        // still puts ".*" after the first part.
        for (String part : pattern.split("\\*", -1)) {
            if (regex.length() > 0) {
                regex.append(".*");
            }
            regex.append(Pattern.quote(part));
        }
        this.pattern = Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE);
    }

    public boolean match(String name) {
        return name != null && pattern.matcher(name).matches();
    }
}
