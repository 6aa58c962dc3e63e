package net.lanmeno.util;

import java.util.HashSet;
import java.util.Iterator;

/**
 * A hash set with partial matching: an entry containing '*' matches every
 * string that starts with the part of the entry before the first '*'; other
 * entries must match exactly.
 */
public class PartialHashSet extends HashSet {
    /** Check against receiver acceptors with partial matching. */
    @Override
    public boolean contains(Object o) {
        try {
            // A null argument fails instanceof, so null never matches.
            if (!(o instanceof String)) {
                return false;
            }
            String s = (String) o;
            if (s == null) {
                return false;
            }
            Iterator<String> iter = iterator();
            while (iter.hasNext()) {
                String iStr = iter.next();
                if ((iStr == null) || (iStr.indexOf("*") != -1)) {
                    // Only the text before the first '*' counts. "ab*cd" matches "abxy", and "*"
                    // matches every string.
                    iStr = (iStr != null ? iStr.substring(0,
                        iStr.indexOf("*")) : null);
                    if ((iStr != null) && s.startsWith(iStr)) {
                        return true;
                    }
                } else if (s.equals(iStr)) {
                    return true;
                }
            }
        } catch(Exception e) {
            return false;
        }
        return false;
    }
}
