package net.lanmeno.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

/**
 * A set of options (properties).
 */
public class Options extends Properties {
    /** Manage log messages. */
    private Logger logger = Logger.getLogger(this.getClass().getName());

    private static final long serialVersionUID = 1;

    /** A namepace prepended to all names. */
    protected String namespace;

    {
        this.namespace = "";
    }

    public Options() {
    }

    public Options(final InputStream in) throws IOException {
        this();
        this.load(in);
        // The namespace comes from the unprefixed "namespace" key in the loaded data. Without it
        // the namespace stays "" and every lookup key starts with a dot.
        this.setNamespace(getProperty("namespace", ""));
    }

    public Options(final String path) throws IOException {
        this();
        try (InputStream in = new FileInputStream(path)) {
            this.load(in);
        }
        this.setNamespace(getProperty("namespace", ""));
    }

    public void setDefaults(final Properties defaults) {
        // getProperty and stringPropertyNames consult these defaults, so required finds a key set
        // only in defaults.
        this.defaults = defaults;
    }

    public void setNamespace(final String namespace) {
        this.namespace = namespace;
    }

    /** Puts a name in a namespace. */
    public String named(final String key) {
        // With namespace "app", key "port" becomes "app.port".
        return namespace + "." + key;
    }

    /** Look for required, named property. */
    public String required(final String suffix) {
        final String key = named(suffix);
        if (getProperty(key) != null) {
            return getProperty(key);
        }
        throw new NoSuchElementException("missing '" + key + "'");
    }

    /** Look for optional, named property. */
    public String optional(final String key, final String def) {
        return getProperty(named(key), def);
    }

    public String stringOf(final String key) {
        return required(key);
    }

    public String stringOf(final String key, final String def) {
        return optional(key, def);
    }

    public String[] listOf(final String key) {
        return split(required(key));
    }

    public String[] listOf(final String key, final String def) {
        // A missing key with a null default makes split fail on null.
        return split(optional(key, def));
    }

    public boolean booleanOf(final String key) {
        return Boolean.parseBoolean(required(key));
    }

    public boolean booleanOf(final String key, final String def) {
        return Boolean.parseBoolean(optional(key, def));
    }

    public int intOf(final String key) {
        return Integer.parseInt(required(key));
    }

    public int intOf(final String key, final String def) {
        // The default is parsed too, so it must be an integer string. A missing key with a null
        // default throws NumberFormatException.
        return Integer.parseInt(optional(key, def));
    }

    /** Returns the names of the properties in this namespace (with the
     * namespace prefix still in place). */
    public Set<String> namespacedPropertyNames() {
        final String prefix = prefix();
        // Copied into a HashSet so entries can be removed without touching this object. The copy
        // includes names that exist only in defaults.
        final Set<String> names = new HashSet<String>(stringPropertyNames());

        for (final Iterator<String> it = names.iterator();it.hasNext();) {
            final String name = it.next();
            // The prefix ends in a dot, so namespace "app" excludes "apple.x".
            if (name.startsWith(prefix)) {
                continue;
            }
            try {
                it.remove();
            } catch (Exception ex) {
                logger.fine(name + " not removed from the iterator.");
            }
        }
        return names;
    }

    /** Returns the namespace plus dot. */
    public String prefix() {
        return namespace + ".";
    }

    /** Returns suffix of named-prefixed key (no namespace, no dot). */
    public String suffix(final String key) {
        // Assumes the key starts with prefix(). "app.db.url" gives "db.url"; a key shorter than
        // the prefix throws.
        return key.substring(namespace.length() + 1);
    }

    public static String[] split(final String s) {
        // String.split drops trailing empty parts, so "a, b,," gives ["a","b"]. "a,,b" keeps an
        // empty middle element, and "" gives [""].
        final String[] parts = s.split(",");
        for (int i=0; i<parts.length; i++) {
            parts[i] = parts[i].trim();
        }
        return parts;
    }

    /** Returns a subset of properties, whose names start with the given
     * key in this namespace. These properties are returned without the
     * namespace prefix in a new Properties object. */
    public Properties subset(final String key) {
        final Properties p = new Properties();
        final String selector = named(key);
        for (final String s : namespacedPropertyNames()) {
            // The selector has no trailing dot, so subset("db") also takes "app.dbx". Result keys
            // keep the selector: "app.db.url" becomes "db.url".
            if (s.startsWith(selector)) {
                p.setProperty(suffix(s), getProperty(s));
            }
        }
        return p;
    }
}
