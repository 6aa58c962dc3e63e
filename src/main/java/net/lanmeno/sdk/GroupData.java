/*
 * Wraps the field map the API returns for one group as a case-insensitive Row.
 */
package net.lanmeno.sdk;

import java.util.Map;

/** The data of one user group. */
public class GroupData extends Row {
  public GroupData(Map<String, String> fields) {
    super(fields);
  }
}
