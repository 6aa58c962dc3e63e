package net.lanmeno.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * JAR class path resources utility class.
 */
public final class Resources {
    /** The given class' name as resource. Adds ".properties" suffix. */
    public static String resource(final Class<?> owner) {
        final String className = owner.getName();
        // Nested classes share their outer class's file: "a.b.Outer$Inner" gives
        // "a/b/Outer.properties".
        final int dollar = className.indexOf('$');
        return (dollar < 0 ? className : className.substring(0, dollar))
            .replace('.', '/') + ".properties";
    }

    /** Returns the path resource of the owner class and the given name. */
    public static String resource(final Class<?> owner, final String name) {
        // The path has no leading slash because ClassLoader lookups take absolute names without
        // one.
        return owner.getPackage().getName().replace('.', '/') + "/" + name;
    }

    /** Returns the resource stream of the owner class and the given name. */
    public static InputStream resourceStream(final Class<?> owner,
                                             final String name) {
        // Returns null when the resource is not found.
        return owner.getClassLoader().getResourceAsStream(resource(owner,
                                                                   name));
    }

    /** Returns contents of the named resource. */
    public static String read(final Object owner, final String name) {
        return read(owner.getClass(), name);
    }

    /** Returns contents of the named resource. */
    public static String read(final Class<?> owner, final String name) {
        return readString(resourceStream(owner, name));
    }

    /** Convert an input stream to a string, closing the stream. */
    public static String readString(final InputStream in) {
        try (InputStream stream = in) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[256];
            int len = 0;
            while ((len = in.read(buf)) > -1) {
                out.write(buf, 0, len);
            }
            // Bytes are decoded with the platform default charset.
            return out.toString();
        } catch (IOException e) {
            // I/O failures are rethrown unchecked, keeping the cause.
            throw new RuntimeException(e.toString(), e);
        }
    }

    /** Returns properties loaded from the named resource. */
    public static Properties load(final Object owner, final String name) {
        return load(owner.getClass(), name);
    }

    /** Creates properties loaded from the named resource. */
    public static Properties load(final Class<?> owner, final String name) {
        return loadProperties(resourceStream(owner, name));
    }

    /** Creates properties loaded from the resource stream, closing the stream. */
    public static Properties loadProperties(final InputStream in) {
        try (InputStream stream = in) {
            Properties properties = new Properties();
            // Loads the stream as ISO-8859-1 with escapes. A null stream from a missing resource
            // throws NullPointerException.
            properties.load(in);
            return properties;
        } catch (IOException e) {
            throw new RuntimeException(e.toString(), e);
        }
    }
}
