/*
 * Paints a separator by filling its area with the parent's background, or with "control" when
 * there is no parent. It then draws a single line across the middle in the separator colour.
 */
package com.cymelia.fondamentali.grafica.laf;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.Painter;
import javax.swing.UIManager;

public class TrenoSeparatorPainter implements Painter<JComponent> {

    public TrenoSeparatorPainter(){
    }
    

    @Override
    public void paint(Graphics2D g, JComponent object, int width, int height) {
	Color coloreSfondo = UIManager.getColor("control");
	Color coloreFinale = UIManager.getColor("TrenoLookAndFeel.coloreSeparator");

	
	if(object.getParent()!=null){
	    coloreSfondo = object.getParent().getBackground();
	}
	
	g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	g.setColor(coloreSfondo);
	g.fillRect(0, 0, width, height);
	
	g.setColor(coloreFinale);
	
	// The line runs from x=1 to width-1 at y=height/2; with a height of 5, for example, it lies at
	// y=2.
	g.drawLine(1, height/2, width-1, height/2);
    }
    

}
