/*
 * Keeps every field in a TreeMap ordered by String.CASE_INSENSITIVE_ORDER, so lookups ignore case
 * and toString lists the fields sorted that way.
 */
package net.lanmeno.sdk;

import java.util.Map;
import java.util.TreeMap;

/**
 * A row of named text fields, as the site's SOAP API returns them. Names are case-insensitive, and
 * only the part before a colon names the field: get("fullname:") reads "fullName", and
 * set("Status:Disabled", "") sets "Status" to the text after the colon.
 */
public class Row {
  protected final Map<String, String> fields = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

  public Row() {
  }

  /**
   * Copying into the case-insensitive map merges source keys that differ only in case, leaving a
   * single value for them.
   */
  public Row(Map<String, String> fields) {
    this.fields.putAll(fields);
  }

  public String get(String name) {
    int colon = name.indexOf(':');
    return fields.get(colon < 0 ? name : name.substring(0, colon));
  }

  public void set(String name, String value) {
    int colon = name.indexOf(':');
    if (colon < 0) {
      fields.put(name, value);
    } else {
      // With a colon in the name, the value argument is not used at all; the field gets the text
      // after the colon.
      fields.put(name.substring(0, colon), name.substring(colon + 1));
    }
  }

  @Override
  public String toString() {
    return fields.toString();
  }
}
