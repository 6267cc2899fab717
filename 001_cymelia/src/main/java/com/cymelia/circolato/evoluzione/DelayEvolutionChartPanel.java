/*
 * A JFreeChart panel whose range reset, after the usual auto-range restore, pins the domain axis
 * from 0 to the corridor length in km.
 */
package com.cymelia.circolato.evoluzione;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.XYPlot;

/**
 * Al ripristino del range riporta l'asse del dominio alla lunghezza del corridoio
 */
class DelayEvolutionChartPanel extends ChartPanel
{
    private XYPlot plot = null;
    private Double lunghezzaCorridoioKm = null;

    public DelayEvolutionChartPanel(JFreeChart chart)
    {
        super(chart);
    }

    void setCorridorData(XYPlot plot, double lunghezzaCorridoioKm)
    {
        this.plot = plot;
        this.lunghezzaCorridoioKm = lunghezzaCorridoioKm;
    }

    @Override
    public void restoreAutoRangeBounds()
    {
        // Until setCorridorData is called, a reset does nothing at all.
        if (plot != null)
        {
            super.restoreAutoRangeBounds();
            // Runs after the default restore so that it overrides the auto-ranged domain.
            plot.getDomainAxis().setRange(0, lunghezzaCorridoioKm);
        }
    }


}
