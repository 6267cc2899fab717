/*
 * Holds an operational undertaking's id, code, name and description.
 */
package com.cymelia.railml.struttureRailML22;

public class OperationalUndertaking {
    public String id;
    public String code;
    public String name;
    public String description;

    /**
     * Returns the name when it is non-null; otherwise returns the description, which may itself be
     * null.
     */
    public String getNameOrDescription() {
        if (name != null) {
            return name;
        }
        return description;
    }
}
