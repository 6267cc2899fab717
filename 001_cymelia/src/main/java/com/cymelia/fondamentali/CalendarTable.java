package com.cymelia.fondamentali;

import java.sql.Date;
import java.util.Calendar;

import javax.swing.JTable;

/**
 * A month of a schedule as a calendar sheet: the days on which the schedule runs are yellow, the
 * days outside the schedule's period red. The schedule is given as one flag per day counted from
 * its first date.
 */
public class CalendarTable extends JTable {

    private final CalendarTableModel calendarModel;
    private final CalendarRenderer renderer;

    /**
     * @param dataInizio the first day of the schedule, day 0 of the flags; the sheet opens on its
     * month
     */
    public CalendarTable(Date dataInizio) {
        Calendar c = Calendar.getInstance();
        c.setTime(dataInizio);
        // Calendar.MONTH counts from 0, which is the numbering the model expects.
        calendarModel = new CalendarTableModel(c.get(Calendar.MONTH), c.get(Calendar.YEAR));
        setModel(calendarModel);
        // The renderer keeps dataInizio so it can turn each cell's date into an index into the
        // flags.
        renderer = new CalendarRenderer(dataInizio);
        setDefaultRenderer(Object.class, renderer);
        setCellSelectionEnabled(true);
        getTableHeader().setReorderingAllowed(false);
    }

    public CalendarTableModel getCalendarModel() {
        return calendarModel;
    }

    /**
     * @param mese the month, 0 for January
     */
    public void setDate(int mese, int anno) {
        calendarModel.setDate(mese, anno);
    }

    /**
     * occorrenze[i] is the flag for day i counted from dataInizio. The repaint shows the new
     * colours at once.
     */
    public void setOccorrenze(boolean[] occorrenze) {
        renderer.setOccorrenze(occorrenze);
        repaint();
    }

    /**
     * @return the day of the schedule (0 for its first date) that a cell shows, -1 for a cell
     * outside the month shown
     */
    public int leggiGiornataCella(int row, int col) {
        return renderer.leggiGiornataCella(row, col, calendarModel);
    }
}
