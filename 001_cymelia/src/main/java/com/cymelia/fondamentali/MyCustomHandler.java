/*
 * Keeps every published log record in memory and mirrors into a JTextArea the ones whose formatted
 * text contains a filter string. publish stores each loggable record, formats it with
 * CustomFormatter and appends the text when it matches. changeFilter rebuilds the matching list
 * and the whole area from all stored records. changeLogLevel instead passes the new level to the
 * formatter and redraws only the records that already matched. records and filteredRecords are
 * shared by all these methods, and flush empties both along with the area.
 */
package com.cymelia.fondamentali;

import java.util.LinkedList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.swing.JTextArea;

class MyCustomHandler extends Handler {

    private JTextArea jLogArea;
    private CustomFormatter formatter;
    private LinkedList<LogRecord> records;
    private LinkedList<LogRecord> filteredRecords;
    private String filterString;

    public MyCustomHandler(JTextArea jLogArea) {
        this.records = new LinkedList<>();
        this.filteredRecords = new LinkedList<>();
        this.jLogArea = jLogArea;
        this.formatter = new CustomFormatter();
        this.filterString = "";
    }

    @Override
    public void publish(LogRecord record) {
        if (!isLoggable(record)) {
            return;
        }
        records.add(record);

        String r = formatter.format(record);
        
        // A null from the formatter never matches; with the default empty filter, every non-null
        // text matches.
        if (r != null && r.contains(filterString)) {
            filteredRecords.addLast(record);
            
            jLogArea.append(r);
        }
    }

    @Override
    public void flush() {
        records.clear();
        filteredRecords.clear();
        jLogArea.setText("");
    }

    protected void changeLogLevel(Level level) {
        formatter.setLevel(level.intValue());
        jLogArea.setText("");

        for (LogRecord logR : filteredRecords) {
            jLogArea.append(formatter.format(logR));
        }
    }
    
    protected void changeFilter(String s) {
        if(s == null)
            filterString = "";
        else
            filterString = s;
        
        applyFilter();
    }
    
    private void applyFilter() {
        filteredRecords.clear();
        jLogArea.setText("");

        for (LogRecord logR : records) {
            String r = formatter.format(logR);
        
            if (r != null && r.contains(filterString)) {
                filteredRecords.add(logR);

                jLogArea.append(r);
            }
        }
    }

    @Override
    public void close() throws SecurityException {
        records.clear();
        jLogArea.setText("");
    }

    /**
     * Scans all stored records, not only the filtered ones, and matches only the exact SEVERE
     * level value.
     */
    public boolean hasSevereErrors() {
        for (LogRecord record : records) {
            if (record.getLevel().intValue() == Level.SEVERE.intValue()) {
                return true;
            }
        }
        return false;
    }
}
