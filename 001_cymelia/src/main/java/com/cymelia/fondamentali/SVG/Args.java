package com.cymelia.fondamentali.SVG;

/**
 * Argument checks for the SVG classes.
 */
class Args {

    /**
     * @throws IllegalArgumentException if obj is null; ref names the argument in the message
     */
    static void nullNotPermitted(Object obj, String ref) {
        // The message names the argument, for example "Null 'file' argument.".
        if (obj == null) {
            throw new IllegalArgumentException("Null '" + ref + "' argument.");
        }
    }
}
