/*
 * Tests one flag bit of an integer attribute value: 514 & 0x2 is 2, so 514 counts as disabled,
 * while 512 does not.
 */
package net.lanmeno.ldapsync.util;

/**
 * Flags of the directory's userAccountControl attribute.
 */
public final class UserAccountControl {
    private UserAccountControl() {
    }

    public static boolean isAccountDisabled(int bits) {
        // ADS_UF_ACCOUNTDISABLE
        return (bits & 0x2) != 0;
    }
}
