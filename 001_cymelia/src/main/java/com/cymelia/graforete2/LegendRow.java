/*
 * One legend entry: the colour and stroke thickness of its sample line, and the label drawn beside
 * it. All three are fixed at construction.
 */
package com.cymelia.graforete2;

import java.awt.Color;

class LegendRow {
    private Color color;
    private double thickness;
    private String label;
    
    LegendRow(Color color, double thickness, String label) {
        this.color = color;
        this.thickness = thickness;
        this.label = label;
    }

    Color getColor() {
        return color;
    }

    double getThickness() {
        return thickness;
    }

    String getLabel() {
        return label;
    }
    
}
