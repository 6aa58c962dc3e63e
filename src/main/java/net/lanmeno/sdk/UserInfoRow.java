/*
 * Gathers a user's id, name, status, last login, organization, email and full name as Row fields,
 * and provides a comparator that orders rows by id text.
 */
package net.lanmeno.sdk;

import java.util.Comparator;

/** A user with the fields a user-data sync run compares, sortable by user id. */
public class UserInfoRow extends Row {
  public static Comparator<UserInfoRow> userIDComparator = new Comparator<UserInfoRow>() {
    @Override
    public int compare(UserInfoRow a, UserInfoRow b) {
      // Ids are compared as text, so "user10" sorts before "user9", and a missing id compares as
      // the text "null".
      return String.valueOf(a.get("id")).compareTo(String.valueOf(b.get("id")));
    }
  };

  public UserInfoRow(String id, String userName, String status, String lastLogin,
                     String organization, String email, String fullName) {
    set("id", id);
    set("userName", userName);
    set("status", status);
    set("lastLogin", lastLogin);
    set("organization", organization);
    set("email", email);
    set("fullName", fullName);
  }
}
