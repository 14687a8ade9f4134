package com.fenmero.app.utilities;

import java.util.Locale;
import java.util.UUID;

/**
 * Random ids for sessions, devices and contents, and their RFC 4122 string forms.
 */
public final class UUIDUtility {

    /**
     * A random (version 4) UUID in upper case with dashes, as in
     * "E621E1F8-C36C-495A-93FC-0C247A3E6E5F". Callers that need lower case convert it themselves.
     */
    public static String generateUuid() {
        // A fixed locale keeps the case change the same whatever the device's language.
        return UUID.randomUUID().toString().toUpperCase(Locale.US);
    }

    /**
     * The RFC 4122 string form of a UUID given with or without dashes, in any case: lower case
     * with dashes. Null when the value is not a UUID.
     */
    public static String toRfc4122(String uuid) {
        if (null == uuid) {
            return null;
        }
        // Dashes are dropped wherever they stand, so any grouping, or none, is accepted as long as
        // 32 hex digits remain.
        String hex = uuid.replace("-", "");
        if (!hex.matches("[0-9A-Fa-f]{32}")) {
            return null;
        }
        hex = hex.toLowerCase(Locale.US);
        // Groups of 8, 4, 4, 4 and 12 digits, so 32 digits give 36 characters.
        return hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-"
                + hex.substring(16, 20) + "-" + hex.substring(20);
    }

    /**
     * Same as toRfc4122 for a UUID, but an id that is not a UUID, such as one kept from an older
     * version, is returned as it is instead of null.
     */
    public static String toRfc4122Compat(String uuid) {
        String rfc4122 = toRfc4122(uuid);
        // Null in gives null out, because toRfc4122 returns null for it.
        return (null != rfc4122) ? rfc4122 : uuid;
    }
}
