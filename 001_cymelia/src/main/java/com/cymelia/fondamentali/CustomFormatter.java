/*
 * java.util.logging formatter that turns records at or above a level threshold into "LEVEL:
 * message" lines and returns null for the rest. The threshold starts at SEVERE and can be changed
 * with setLevel.
 */
package com.cymelia.fondamentali;

import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

class CustomFormatter extends Formatter
{
    static final String lineSep = System.getProperty("line.separator");
    private int levelThreshold;
    public CustomFormatter()
    {
        levelThreshold = Level.SEVERE.intValue();
    }
    protected void setLevel(int levelThreshold)
    {
        this.levelThreshold = levelThreshold;
    }
    @Override
    public String format(LogRecord record)
    {
        String error;
        // getMessage returns the raw message, so record parameters are not substituted into it.
        if (record.getLevel().intValue() >= levelThreshold)
            error = "" + record.getLevel() + ": " + record.getMessage() + lineSep;
        else
            error = null;
        return error;
    }
    
}
