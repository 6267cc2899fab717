/*
 * Draws a translucent legend box near the bottom-right corner of a PannelloGrafico, listing groups
 * of labelled, coloured sample lines. updateLegend replaces the groups and clears the cached size,
 * so disegna recomputes width and height lazily with its own Graphics2D. Computing the width also
 * records the thickest stroke in maxThickness, which disegna uses to offset lines and labels; it
 * therefore has to run before any row is drawn. disegna restores only the caller's transform, so
 * the font, colour and stroke it sets remain on the Graphics2D.
 */
package com.cymelia.graforete2;

import com.cymelia.fondamentali.grafica.PannelloGrafico;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Classe che gestisce la legenda  dell'infrastruttura.
 * 
 */
class LegendaGrafoRete {
    private static final int TOP_MARGIN = 15;
    private static final int LEFT_MARGIN = 8;
    private static final int BOTTOM_MARGIN = 0;
    private static final int RIGHT_MARGIN = 5;
    private static final int LINE_INTRAGROUP_SPACING = 2;
    private static final int LINE_INTERGROUP_SPACING = 7;
    private static final int LINE_LENGTH = 20;
    private static final int LINE_TEXT_MARGIN = 10;
    private static final int LEGEND_BOTTOM_MARGIN = 40;
    private static final int LEGEND_RIGHT_MARGIN = 20;
    
    /**
     * Cached box size; null means it has not yet been computed for the current groups.
     */
    private Integer height = null;
    private Integer width = null;
    
    private double maxThickness = 0d;

    private List<LegendLabelsGroup> legendLabelsList;
    
    private PannelloGrafico pannelloGrafico;

    LegendaGrafoRete(PannelloGrafico pannelloGrafico) {
        this.pannelloGrafico = pannelloGrafico;
        legendLabelsList = new ArrayList<>();
    }
    
    void updateLegend(List<LegendLabelsGroup> labelGroups) {
        legendLabelsList = labelGroups;
        
        height = null;
        width = null;
    }

    /**
     * Disegna la legenda nell'angolo in basso a destra dell'area di disegno.
     * 
     * @param g2d oggetto g2d sul quale disegnare
     */
    protected void disegna(Graphics2D g2d) {
        AffineTransform at = g2d.getTransform();

        Color c = new Color(0, 0, 0, 100);

        // Draws in the coordinates of the panel's initial transform, not in the caller's current
        // one.
        g2d.setTransform(pannelloGrafico.getTrasformataIniziale());
        g2d.setColor(c);
        
        // Converts the panel's pixel size into those coordinates; for example, 800 pixels at scale
        // 2 give 400.
        int scaledPanelHeight = (int)(pannelloGrafico.getHeight() / pannelloGrafico.getTrasformataIniziale().getScaleY());
        int scaledPanelWidth = (int)(pannelloGrafico.getWidth() / pannelloGrafico.getTrasformataIniziale().getScaleX());
        
        // The box ends 10 units left of the panel's right edge and 40 above its bottom, and it is
        // drawn 10 wider than the computed width, with corner arcs of 10.
        g2d.fillRoundRect(scaledPanelWidth - getLarghezza(g2d) - LEGEND_RIGHT_MARGIN, scaledPanelHeight - getAltezza(g2d) - LEGEND_BOTTOM_MARGIN, getLarghezza(g2d) + 10, getAltezza(g2d), 10, 10);

        FontMetrics fm = g2d.getFontMetrics();
        
        int maxWidth = 0;
        int x = scaledPanelWidth - getLarghezza(g2d) - LEGEND_RIGHT_MARGIN + LEFT_MARGIN;
        // y is a text baseline, so starting TOP_MARGIN below the box top leaves room for the first
        // title's ascent.
        int y = scaledPanelHeight - getAltezza(g2d) - LEGEND_BOTTOM_MARGIN + TOP_MARGIN;
        
        if (legendLabelsList != null) {
            for (int i = 0; i < legendLabelsList.size(); i++) {
                if (i > 0) {
                    // This 5-unit gap before each later group must match the one in
                    // aggiornaAltezza, or the content would overflow the box.
                    y += 5;
                }

                LegendLabelsGroup legendGroup = legendLabelsList.get(i);

                g2d.setFont(g2d.getFont().deriveFont(Font.BOLD));
                g2d.setColor(Color.WHITE);

                g2d.drawString(legendGroup.getTitle(), x, y);
                y += fm.getHeight() + LINE_INTRAGROUP_SPACING;

                maxWidth = Math.max(maxWidth, fm.stringWidth(legendGroup.getTitle()));

                g2d.setFont(g2d.getFont().deriveFont(Font.PLAIN));

                for (LegendRow lr : legendGroup.getRowsList()) {
                    // A row thicker than the text height gets the surplus as extra space. With
                    // text height 15 and thickness 20, additionalY is 5, the line sits 15/4 = 3
                    // above the baseline plus 5/2 = 2, and y advances 15 + 5 + 2 = 22, just as
                    // aggiornaAltezza counts it.
                    int additionalY = Math.max((int) Math.max(fm.getHeight(), lr.getThickness()) - fm.getHeight(), 0);

                    // Shifting right by half the thickest stroke leaves room for the round cap,
                    // which reaches half a stroke width past each end.
                    Line2D.Double line = new Line2D.Double(x + maxThickness/2, y - fm.getHeight()/4 + additionalY/2, x + LINE_LENGTH + maxThickness/2, y - fm.getHeight()/4 + additionalY/2);

                    g2d.setColor(lr.getColor());

                    g2d.setStroke(new BasicStroke((float) lr.getThickness(), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                    g2d.draw(line);

                    g2d.setColor(Color.WHITE);
                    // Labels start after the line, the text gap and the full maxThickness, so
                    // every label in the legend lines up in one column.
                    g2d.drawString(lr.getLabel(), x + LINE_LENGTH + LINE_TEXT_MARGIN + (int) maxThickness, y + additionalY/2);

                    y += fm.getHeight() + additionalY + LINE_INTRAGROUP_SPACING;
                }
            }
        }

        g2d.setTransform(at);
    }

    /**
     * Restituisce la larghezza della legenda.
     * 
     * @param g2d oggetto g2d
     * 
     * @return la larghezza della legenda.
     */
    private int getLarghezza(Graphics2D g2d) {
        if (width == null) {
            aggiornaLarghezza(g2d);
        }

        return width;
    }

    /**
     * Restituisce l'altezza della legenda.
     * 
     * @param g2d oggetto g2d
     * 
     * @return l'altezza della legenda.
     */
    private int getAltezza(Graphics2D g2d) {
        if (height == null) {
            aggiornaAltezza(g2d);
        }

        return height;
    }

    /**
     * Calcola e aggiorna la larghezza della legenda.
     * 
     * @param g2d oggetto g2d
     */
    private void aggiornaLarghezza(Graphics2D g2d) {
        FontMetrics fm = g2d.getFontMetrics();
        
        // maxThickness is reset together with width, so after this runs it reflects only the
        // current groups.
        width = 0;
        maxThickness = 0d;
        
        for (int i = 0; i < legendLabelsList.size(); i++) {
            LegendLabelsGroup legendGroup = legendLabelsList.get(i);

            g2d.setFont(g2d.getFont().deriveFont(Font.BOLD));
            
            width = Math.max(width, fm.stringWidth(legendGroup.getTitle()));
            
            g2d.setFont(g2d.getFont().deriveFont(Font.PLAIN));
            
            for (LegendRow lr : legendGroup.getRowsList()) {
                width = Math.max(width, fm.stringWidth(lr.getLabel()));

                maxThickness = Math.max(maxThickness, lr.getThickness());
            }
        }
        
        // Adds the fixed line and margin widths to the widest title or label. For example, widest
        // text 60 and maxThickness 6 give 60 + 20 + 3 + 10 + 8 + 5 = 106.
        width += LINE_LENGTH + (int)(maxThickness/2) + LINE_TEXT_MARGIN + LEFT_MARGIN + RIGHT_MARGIN;
    }
    
    /**
     * Calcola e aggiorna l'altezza della legenda.
     * 
     * @param g2d oggetto g2d
     */
    private void aggiornaAltezza(Graphics2D g2d) {
        FontMetrics fm = g2d.getFontMetrics();
        
        // Sums the same advances that disegna applies to y. For example, text height 15 and one
        // group with rows of thickness 3 and 20 give 15 + 17 + 17 + 22 - 2 = 69.
        height = TOP_MARGIN;
        
        for (int i = 0; i < legendLabelsList.size(); i++) {
            if (i > 0) {
                height += 5;
            }

            LegendLabelsGroup legendGroup = legendLabelsList.get(i);
            
            height += fm.getHeight() + LINE_INTRAGROUP_SPACING;

            for (LegendRow lr : legendGroup.getRowsList()) {
                height += (int) Math.max(fm.getHeight(), lr.getThickness()) + LINE_INTRAGROUP_SPACING;
            }
        }
        
        if (!legendLabelsList.isEmpty()) { // rimuovi l'ultimo spazio
            height -= LINE_INTRAGROUP_SPACING;
        }
    }
}
