/*
 * Builds and shows a legend for line colors and line widths, and hands the actual drawing to a
 * LegendaGrafoRete created for the same panel. aggiornaLegenda assembles groups of labelled rows
 * from localized strings in the resource bundle and pushes them to that legend. disegna draws only
 * while the visibility flag is set, and the same flag decides whether the layer is printable.
 * Hover and modification queries report nothing.
 */
package com.cymelia.graforete2;

import com.cymelia.fondamentali.grafica.LayerGrafico;
import com.cymelia.fondamentali.grafica.OggettoGrafico;
import com.cymelia.fondamentali.grafica.PannelloGrafico;

import java.awt.Color;
import java.awt.Graphics2D;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;

public class LayerLegenda extends LayerGrafico {
    
    private ResourceBundle testi;
    private LegendaGrafoRete legenda;
    private boolean isVisualizzato;
    
    public void setIsVisualizzato(boolean isVisualizzato) {
        this.isVisualizzato = isVisualizzato;
    }
    
    @Override
    public boolean isPrintable() {
        return isVisualizzato;
    }
    
    @Override
    public boolean isOggettiGraficiModificati() {
        return false;
    }
    
    @Override
    public void disegna(Graphics2D g2d) {
        if (isVisualizzato)
            legenda.disegna(g2d);
    }

    @Override
    public void close() {
    }
    
    public LayerLegenda(ResourceBundle testi, PannelloGrafico pannelloGrafico, boolean isVisualizzato) {
        super(pannelloGrafico);
        this.testi = testi;
        legenda = new LegendaGrafoRete(pannelloGrafico);
        this.isVisualizzato = isVisualizzato;
    }

    @Override
    public Collection<OggettoGrafico> updateOggettiHover() {
        return new HashSet<OggettoGrafico>();
    }
    
    void aggiornaLegenda(float minLineWidth, float maxLineWidth, boolean progressiveColors,
            Integer minThreshold, Integer maxThreshold, Float maxCapacity) {
        // Groups go into the list in order, the color group first and the width group second; when
        // neither applies, an empty list is passed on.
        List<LegendLabelsGroup> llgList = new ArrayList<LegendLabelsGroup>();
        
        String capTitle = null;
        String naString = testi.getString("Legenda.notAvailable");
        String redCap = null;
        String yellowCap = null;
        String greenCap = null;
        // Progressive colors take precedence over thresholds. If progressive colors are off and
        // either threshold is null, every caption stays null and the color group is skipped.
        if (progressiveColors) {
            capTitle = testi.getString("Legenda.lineResidualCapacity");
            redCap = testi.getString("Legenda.lowResidualCapacity");
            yellowCap = testi.getString("Legenda.mediumResidualCapacity");
            greenCap = testi.getString("Legenda.highResidualCapacity");
        } else if (minThreshold != null && maxThreshold != null) {
            capTitle = testi.getString("Legenda.lineLoad");
            // The threshold values are substituted into the localized patterns; for example,
            // thresholds 40 and 70 give a high-load label built with 70, a medium label with 40
            // and 70, and a low label with 40.
            redCap = MessageFormat.format(
                    testi.getString("Legenda.highLoad"), maxThreshold);
            yellowCap = MessageFormat.format(
                    testi.getString("Legenda.mediumLoad"), minThreshold, maxThreshold);
            greenCap = MessageFormat.format(
                    testi.getString("Legenda.lowLoad"), minThreshold);
        }
        if (capTitle != null && redCap != null && yellowCap != null && greenCap != null) {
            List<LegendRow> lrList = new ArrayList<LegendRow>();
            // Every color row uses the fixed width 2. The black row carries the not-available
            // text.
            lrList.add(new LegendRow(Color.BLACK, 2., naString));
            lrList.add(new LegendRow(Color.RED, 2., redCap));
            lrList.add(new LegendRow(Color.YELLOW, 2., yellowCap));
            lrList.add(new LegendRow(Color.GREEN, 2., greenCap));
            llgList.add(new LegendLabelsGroup(capTitle, lrList));
        }
        
        // The width group appears only when the maximum width is positive, and its rows run from
        // widest to narrowest. The middle row uses the midpoint of the two widths and half the
        // capacity; for example, widths 1 and 9 with capacity 120 give width 5 labelled 60. A null
        // capacity prints the literal NA.
        if (maxLineWidth > 0) {
            List<LegendRow> lrList = new ArrayList<LegendRow>();
            lrList.add(new LegendRow(Color.BLACK, maxLineWidth,
                    MessageFormat.format(testi.getString("Legenda.highMaxCapacity"),
                    maxCapacity == null ? "NA" : maxCapacity
            )));
            lrList.add(new LegendRow(Color.BLACK, minLineWidth
                    + (maxLineWidth-minLineWidth)/2f, MessageFormat.format(
                    testi.getString("Legenda.mediumMaxCapacity"),
                    maxCapacity == null ? "NA" : maxCapacity/2f
            )));
            lrList.add(new LegendRow(Color.BLACK, minLineWidth, 
                    testi.getString("Legenda.lowMaxCapacity")));
            llgList.add(new LegendLabelsGroup(testi.getString("Legenda.maxCapacity"), lrList));
        }
        
        legenda.updateLegend(llgList);
    }
}
