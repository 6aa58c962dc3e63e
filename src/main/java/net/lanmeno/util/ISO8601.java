/*
 * Parses offset date-times with OffsetDateTime.parse and keeps the instant, so the offset is
 * applied: 17:59:55+01:00 and 16:59:55Z give the same Date.
 */
package net.lanmeno.util;

import java.time.OffsetDateTime;
import java.util.Date;

/**
 * ISO-8601 date-time text with an offset, as the site gives a user's last login
 * ("2026-12-15T16:59:55Z", "2026-12-15T17:59:55+01:00").
 */
public final class ISO8601 {
    private ISO8601() {
    }

    /** Text without an offset or otherwise malformed throws DateTimeParseException. */
    public static Date parse(final String text) {
        return Date.from(OffsetDateTime.parse(text).toInstant());
    }
}
