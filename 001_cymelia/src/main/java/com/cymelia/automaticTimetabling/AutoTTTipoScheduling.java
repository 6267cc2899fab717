/*
 * Enumerates three scheduling kinds: fixed, movable and optional.
 */
package com.cymelia.automaticTimetabling;

public enum AutoTTTipoScheduling {
    FIXED, MOVABLE, OPTIONAL
}
