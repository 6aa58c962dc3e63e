/*
 * Stores a problem user's details as Row fields, and extends the status and detail texts with "; "
 * separators as more problems turn up for the same user.
 */
package net.lanmeno.sdk;

/** A user with problems in a sync run; later problems are appended to status and detail. */
public class ExceptionalUserRow extends Row {
  public ExceptionalUserRow(String userId, String userName, String status, String email,
                            String fullName, String userExceptionDetail, String foundMultipleException) {
    set("userId", userId);
    set("userName", userName);
    set("status", status);
    set("email", email);
    set("fullName", fullName);
    set("userExceptionDetail", userExceptionDetail);
    set("foundMultipleException", foundMultipleException);
  }

  public String getStatus() {
    return get("status");
  }

  public String getUserExceptionDetail() {
    return get("userExceptionDetail");
  }

  /**
   * Also sets foundMultipleException to "true". Appending "No LDAP data" to the status "Disabled"
   * gives "Disabled; No LDAP data".
   */
  public void appendStatus(String status) {
    set("status", get("status") + "; " + status);
    set("foundMultipleException", "true");
  }

  public void appendUserExceptionDetail(String detail) {
    set("userExceptionDetail", get("userExceptionDetail") + "; " + detail);
  }
}
