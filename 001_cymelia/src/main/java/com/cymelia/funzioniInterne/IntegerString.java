package com.cymelia.funzioniInterne;

/**
 * A list entry that shows a text and carries an integer (an arc id or a position in the line
 * being built). Lists and combos display it through toString.
 */
class IntegerString {
    final int integer;
    final String string;

    /**
     * The integer is never shown, so two entries with the same text look identical in a list.
     */
    IntegerString(int integer, String string) {
        this.integer = integer;
        this.string = string;
    }

    @Override
    public String toString() {
        return string;
    }
}
