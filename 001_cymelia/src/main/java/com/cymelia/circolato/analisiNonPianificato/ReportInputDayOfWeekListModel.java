/*
 * Shows the report input's selected weekdays in a Swing list, reading both size and elements live
 * from the shared ReportInputModel.
 */
package com.cymelia.circolato.analisiNonPianificato;

import java.time.DayOfWeek;

import javax.swing.AbstractListModel;

public class ReportInputDayOfWeekListModel extends AbstractListModel<DayOfWeek> {
    private final ReportInputModel reportInputModel;

    public ReportInputDayOfWeekListModel(ReportInputModel reportInputModel) {
        this.reportInputModel = reportInputModel;
    }

    public int getSize() {
        return reportInputModel.getDaysOfWeek().size();
    }

    /**
     * Each call copies the EnumSet into a new list, so index positions follow DayOfWeek order,
     * Monday first.
     */
    public DayOfWeek getElementAt(int index) {
        return reportInputModel.getDaysOfWeekList().get(index);
    }
}
