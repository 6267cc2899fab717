/*
 * Shows the report input's included and excluded dates in a Swing list, reading both size and
 * elements live from the shared ReportInputModel.
 */
package com.cymelia.circolato.analisiNonPianificato;

import javax.swing.AbstractListModel;

public class ReportInputDatesListModel extends AbstractListModel<LocalDateInclusion> {
    private final ReportInputModel reportInputModel;

    public ReportInputDatesListModel(ReportInputModel reportInputModel) {
        this.reportInputModel = reportInputModel;
    }

    public int getSize() {
        return reportInputModel.getDateExceptions().size();
    }

    /**
     * Reads from the cached list copy of the same set that getSize counts, so positions stay
     * stable until a date add clears the cache.
     */
    public LocalDateInclusion getElementAt(int index) {
        return reportInputModel.getDateExceptionsList().get(index);
    }
}
