/*
 * Unit tests for Options (namespace-prefixed lookups, defaults, subsets, comma splitting),
 * PartialHashSet prefix matching and ISO8601 parsing. Options are built from property text encoded
 * as ISO-8859-1 bytes.
 */
package net.lanmeno.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.time.format.DateTimeParseException;
import java.util.Collections;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Set;

import org.junit.Test;

public class UtilRulesTest {
    private static Options options(String text) throws Exception {
        return new Options(new ByteArrayInputStream(text.getBytes("ISO-8859-1")));
    }

    @Test
    public void optionsNamespaceSelectsOnlyPrefixedNames() throws Exception {
        // namespace=app selects names starting "app.", so apple.x is left out. Short names are
        // looked up under the prefix: port reads app.port (80), and a missing key falls back to
        // the given default.
        Options o = options("namespace=app\napp.port=80\napple.x=1\nother=2\n");
        assertEquals(Collections.singleton("app.port"), o.namespacedPropertyNames());
        assertEquals(80, o.intOf("port"));
        assertEquals("d", o.optional("missing", "d"));
    }

    @Test(expected = NoSuchElementException.class)
    public void optionsRequiredMissingKeyThrows() throws Exception {
        options("namespace=app\n").required("port");
    }

    @Test
    public void optionsRequiredFindsKeysSetOnlyInDefaults() throws Exception {
        // Defaults set after loading are still consulted, so intOf finds app.port even though the
        // text defines only the namespace.
        Options o = options("namespace=app\n");
        Properties defaults = new Properties();
        defaults.setProperty("app.port", "80");
        o.setDefaults(defaults);
        assertEquals(80, o.intOf("port"));
    }

    @Test
    public void optionsSubsetKeepsTheSelectorWithoutNamespace() throws Exception {
        // subset matches on the plain prefix after the namespace is removed, without requiring a
        // dot, so both db.url and dbx are kept.
        Properties p = options("namespace=app\napp.db.url=u\napp.dbx=x\napp.other=o\n").subset("db");
        assertEquals("u", p.getProperty("db.url"));
        assertEquals("x", p.getProperty("dbx"));
        assertEquals(2, p.size());
    }

    @Test
    public void optionsSplitTrimsAndDropsTrailingEmptyParts() {
        // Parts are trimmed and empty trailing parts are dropped, while an empty part between two
        // others is kept.
        assertArrayEquals(new String[] {"a", "b"}, Options.split(" a, b,,"));
        assertArrayEquals(new String[] {"a", "", "b"}, Options.split("a,,b"));
    }

    @Test
    public void partialHashSetMatchesPrefixesBeforeStarAndExactNames() {
        @SuppressWarnings("unchecked")
        Set<String> set = new PartialHashSet();
        // A star entry matches any name starting with the text before the star. A plain entry
        // matches only exactly, and null is reported as absent.
        set.add("svc*");
        set.add("admin");
        assertTrue(set.contains("svc-build"));
        assertTrue(set.contains("admin"));
        assertFalse(set.contains("admin2"));
        assertFalse(set.contains("xsvc"));
        assertFalse(set.contains(null));
    }

    @Test
    public void iso8601ReadsUtcAndOffsets() {
        // Both strings name the epoch; the +01:00 offset is subtracted, giving 0 ms.
        assertEquals(0L, ISO8601.parse("1970-01-01T00:00:00Z").getTime());
        assertEquals(0L, ISO8601.parse("1970-01-01T01:00:00+01:00").getTime());
    }

    @Test(expected = DateTimeParseException.class)
    public void iso8601RefusesTextWithoutOffset() {
        // Text without an offset or Z is refused rather than read in a default zone.
        ISO8601.parse("1970-01-01T00:00:00");
    }
}
