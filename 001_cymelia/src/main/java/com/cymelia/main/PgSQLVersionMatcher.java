package com.cymelia.main;

/**
 * Checks that a PostgreSQL client tool (pg_restore) fits the server it works on.
 */
class PgSQLVersionMatcher {

    private PgSQLVersionMatcher() {
    }

    /**
     * True when both versions have the same major version: the first number from 10 on
     * ("15.4" and "15.1"), the first two numbers before 10 ("9.6.2" and "9.6.24").
     */
    static boolean versionCompatible(String toolVersion, String serverVersion) {
        String toolMajor = majorVersion(toolVersion);
        // An unparsable or null version is never compatible, not even with an equally unparsable
        // one.
        return toolMajor != null && toolMajor.equals(majorVersion(serverVersion));
    }

    private static String majorVersion(String version) {
        if (version == null || version.isEmpty()) {
            return null;
        }
        String[] parts = version.split("\\.");
        try {
            // Only the first part is parsed. A non-numeric first part, e.g. "x.1", gives null.
            if (Integer.parseInt(parts[0]) >= 10) {
                return parts[0];
            }
        } catch (NumberFormatException ex) {
            return null;
        }
        // A version before 10 with a single part, e.g. "9", has major version "9".
        return parts.length > 1 ? parts[0] + "." + parts[1] : parts[0];
    }
}
