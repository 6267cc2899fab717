/*
 * Lists main signal functions. parseString upper-cases its input, so matching ignores case; it
 * returns OTHER for unknown names, while null input throws.
 */
package com.cyrilia.microaggr.model;

public enum MainSignalFunction {
    HOME, EXIT, BLOCK, NONE, OTHER;

    public static MainSignalFunction parseString(String s) {
        try {
            return valueOf(s.toUpperCase());
        } catch (IllegalArgumentException e) {
            return OTHER;
        }
    }
}
