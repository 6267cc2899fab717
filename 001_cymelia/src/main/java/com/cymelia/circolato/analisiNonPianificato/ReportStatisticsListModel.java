/*
 * Lets a Swing list show the input model's statistics, reading size and elements from that list on
 * every call so it reflects the list's current contents.
 */
package com.cymelia.circolato.analisiNonPianificato;

import javax.swing.AbstractListModel;

public class ReportStatisticsListModel extends AbstractListModel<ReportStatistic>
{
    private final ReportInputModel reportInputModel;

    public ReportStatisticsListModel(ReportInputModel reportInputModel)
    {
        this.reportInputModel = reportInputModel;
    }

    @Override
    public int getSize()
    {
        return reportInputModel.getStatistics().size();
    }

    @Override
    public ReportStatistic getElementAt(int index)
    {
        return reportInputModel.getStatistics().get(index);
    }
}
