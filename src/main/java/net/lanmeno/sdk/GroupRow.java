/*
 * Wraps one entry of a group list returned by the API as a case-insensitive Row.
 */
package net.lanmeno.sdk;

import java.util.Map;

/** A user group as listed by the site. */
public class GroupRow extends Row {
  public GroupRow(Map<String, String> fields) {
    super(fields);
  }
}
