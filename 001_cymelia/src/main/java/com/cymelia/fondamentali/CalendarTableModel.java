package com.cymelia.fondamentali;

import java.text.DateFormatSymbols;
import java.util.Calendar;

import javax.swing.table.AbstractTableModel;

/**
 * A month as a calendar sheet: six weeks of seven days, Monday first, starting from the week of the
 * month's first day. Each cell shows its day of the month; the days of the weeks around that fall
 * in the months before and after are shown too.
 */
public class CalendarTableModel extends AbstractTableModel {

    private static final int SETTIMANE = 6;
    private static final int GIORNI = 7;

    private int mese;
    private int anno;

    /**
     * @param mese the month, 0 for January as in Calendar
     */
    public CalendarTableModel(int mese, int anno) {
        this.mese = mese;
        this.anno = anno;
    }

    public void setDate(int mese, int anno) {
        this.mese = mese;
        this.anno = anno;
        // Every cell changes with the month while the 6 by 7 shape stays the same, so the whole
        // table is refreshed.
        fireTableDataChanged();
    }

    /** The month shown, 0 for January. */
    public int getMonth() {
        return mese;
    }

    /** The date of a cell. */
    public Calendar getCalendarAt(int row, int column) {
        Calendar c = Calendar.getInstance();
        // clear() drops the time of day, so the dates of the cells are midnights that differ by
        // whole days.
        c.clear();
        c.set(anno, mese, 1);
        // Days from the Monday of the first week to the first of the month.
        int scarto = (c.get(Calendar.DAY_OF_WEEK) + 5) % GIORNI;
        // Example: a month starting on a Wednesday (DAY_OF_WEEK 4) gives scarto 2, so row 0 column
        // 2 is the 1st and column 0 is the Monday before it. add() rolls into the neighbouring
        // months.
        c.add(Calendar.DAY_OF_MONTH, row * GIORNI + column - scarto);
        return c;
    }

    @Override
    public int getRowCount() {
        return SETTIMANE;
    }

    @Override
    public int getColumnCount() {
        return GIORNI;
    }

    @Override
    public Object getValueAt(int row, int column) {
        return getCalendarAt(row, column).get(Calendar.DAY_OF_MONTH);
    }

    /** The short name of the weekday, Monday first. */
    @Override
    public String getColumnName(int column) {
        // Short weekday names are indexed from 1 for Sunday. (column+1)%7+1 maps column 0 to 2
        // (Monday) and column 6 to 1 (Sunday).
        return new DateFormatSymbols().getShortWeekdays()[(column + 1) % GIORNI + 1];
    }
}
