/*
 * Returns the login module's option map, creating an empty HashMap on first use and returning that
 * same map afterwards, so entries a caller puts are seen by later calls.
 */
package net.lanmeno.ldapsync.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The login module of an authentication profile; its "module-options" hold the directory
 * connection settings (java.naming.provider.url, bindDN, baseCtxDN, ...).
 */
public class LoginModule {
    private Map<String, String> moduleOptions;

    /** The module options; empty, never null, when the profile has none. */
    public Map<String, String> getFlatMap() {
        if (moduleOptions == null) {
            moduleOptions = new HashMap<String, String>();
        }
        return moduleOptions;
    }
}
