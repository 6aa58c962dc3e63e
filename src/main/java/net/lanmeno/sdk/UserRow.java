/*
 * Wraps one entry of the API's user list as a case-insensitive Row.
 */
package net.lanmeno.sdk;

import java.util.Map;

/** A user as listed by the site. */
public class UserRow extends Row {
  public UserRow(Map<String, String> fields) {
    super(fields);
  }
}
