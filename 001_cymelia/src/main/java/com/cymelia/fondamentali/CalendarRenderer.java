package com.cymelia.fondamentali;

import com.cymelia.base.Colori;
import com.cymelia.motoreOrario.CalcoliDate;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.sql.Date;
import java.util.Calendar;

import javax.swing.JTable;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Colours each day of the month by the schedule: yellow when it runs that day, red when the day
 * falls outside the schedule array.
 */
class CalendarRenderer extends DefaultTableCellRenderer {

    private Date dataInizio;
    private boolean[] periodicita;
    protected Font defaultFont;

    public CalendarRenderer(Date dataInizio) {
        super();
        this.dataInizio = dataInizio;

        UIDefaults defaults = UIManager.getDefaults();
        defaultFont = defaults.getFont("Label.font");
    }

    @Override // This method is called each time a cell in a column using this renderer needs to be rendered.
    public Component getTableCellRendererComponent(JTable table,
                                                   Object value, boolean isSelected,
                                                   boolean hasFocus, int row, int column) {
        // The colours are reset before the superclass call so that one cell's colour does not
        // carry into the next.
        super.setForeground(null);
        super.setBackground(null);
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus,row, column);

        super.setOpaque(true);

        super.setHorizontalAlignment(CENTER);// Allineamento orizzontale della cella utilizzata per il rendering
        CalendarTable calendarTable = (CalendarTable)table;
        CalendarTableModel calendarModel = calendarTable.getCalendarModel();
        Calendar calendar = calendarModel.getCalendarAt(row, column);

        /* Giorno appartenente al mese */
        if (row >= 0 && calendar.get(Calendar.MONTH) == calendarModel.getMonth()) {

            // Trovo la giornata contata a partire dalla data di inizio
            if (periodicita != null) {
                int giornata = CalcoliDate.differenzaDate(dataInizio, calendar.getTime());

                // The day is counted from dataInizio, so a day before the start is negative and
                // gets the red colour.
                if (giornata >= 0 && giornata < periodicita.length) {
                    if (periodicita[giornata])
                        super.setBackground(isSelected ? Colori.media(Color.YELLOW, super.getBackground()).brighter() : Color.YELLOW);
                }
                else {
                    super.setBackground(isSelected ? Colori.media(Color.RED, super.getBackground()).brighter() : Color.RED);
                }}

        }
        // Text colour is picked against the final background so it stays readable over yellow and
        // red.
        super.setForeground(Colori.getContrastingColor(super.getBackground()));

        // Change Font size
        Font f = defaultFont.deriveFont((float) defaultFont.getSize() + 3);
        super.setFont(f);
        return this;
    }

    // Leggo la giornata della cella, -1 se la cella e' fuori dal mese mostrato
    public int leggiGiornataCella(int row, int col, CalendarTableModel calendarModel) {
        Calendar calendar = calendarModel.getCalendarAt(row, col);
        // Row 2, column 3 is taken as a reference cell that always lies inside the shown month.
        if (calendar.get(Calendar.MONTH) != calendarModel.getCalendarAt(2,3).get(Calendar.MONTH)) {
            return -1; // Fuori del mese del calendario
        }
        return CalcoliDate.differenzaDate(dataInizio, calendar.getTime());
    }

    void setOccorrenze(boolean[] occorrenze) {
        this.periodicita = occorrenze;
    }
}
