/*
 * Paints the parts of a scroll bar in one of four roles fixed at construction: the thumb at rest,
 * under the mouse, or pressed, and the track behind it. Calls to paint switch antialiasing on and
 * pass to one helper per role. The three thumb helpers only look up their own UIManager fill and
 * border keys and then share paintBarra, which draws a filled, outlined rounded rectangle. The
 * track helper draws a rounded "control" panel over a border-coloured fill. Every helper saves the
 * Graphics2D colour before drawing and restores it at the end.
 */
package com.cymelia.fondamentali.grafica.laf;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;

import javax.swing.JComponent;
import javax.swing.Painter;
import javax.swing.UIManager;

public class TrenoScrollBarPainter implements Painter<JComponent> {
    //TODO implementare gli sfondi + la freccia col giusto stroke

    Stroke strokeFrecce = new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
    
    /**
     * Base arc size: paintBarra uses it for the outline and adds 2 for the fill, while
     * paintSfondoBarra adds 5.
     */
    int raggioSpigoliArrotondatiBarra = 8;
    
    Shape frecciaBase;
    
    Tipo tipo;

    /**
     * The fill is inset one pixel further than the outline, so the border is drawn around it
     * rather than on top of it.
     */
    private void paintBarra(Graphics2D g2d,Color riempimento,Color bordo,Color sfondo, int width, int height){
	Color c = g2d.getColor();
	
	// fill interior
	g2d.setColor(riempimento);
	// Example with width 20: the fill covers x 2 to 17 with an arc of 10, while the outline at x=1
	// and width 17 spans x 1 to 18 with an arc of 8.
	g2d.fillRoundRect(2, 2, width - 4, height - 4, raggioSpigoliArrotondatiBarra+2,raggioSpigoliArrotondatiBarra+2);
	
	// draw border
	g2d.setColor(bordo);
	g2d.drawRoundRect(1, 1, width - 3, height - 3, raggioSpigoliArrotondatiBarra, raggioSpigoliArrotondatiBarra);
	
	g2d.setColor(c);
    }
    
    
    
    private void paintBarraDefault(Graphics2D g2d, JComponent object, int width, int height){
	Color coloreRiempimentoBarra = UIManager.getColor("TrenoLookAndFeel.ScrollBar:coloreRiempimentoBarraDefault");
	Color coloreBordoBarra = UIManager.getColor("TrenoLookAndFeel.ScrollBar:coloreBordoBarraDefault");

	Color coloreSfondo;
	coloreSfondo = UIManager.getColor("control");


	paintBarra(g2d, coloreRiempimentoBarra, coloreBordoBarra, coloreSfondo, width, height);
    }
    
    private void paintBarraMouseHover(Graphics2D g2d, JComponent object, int width, int height){
	Color coloreRiempimentoBarra = UIManager.getColor("TrenoLookAndFeel.ScrollBar:coloreRiempimentoBarraHover");
	Color coloreBordoBarra = UIManager.getColor("TrenoLookAndFeel.ScrollBar:coloreBordoBarraHover");

	Color coloreSfondo;
	coloreSfondo = UIManager.getColor("control");


	paintBarra(g2d, coloreRiempimentoBarra, coloreBordoBarra, coloreSfondo, width, height);
    }
    
    private void paintBarraPressed(Graphics2D g2d, JComponent object, int width, int height){
	Color coloreRiempimentoBarra = UIManager.getColor("TrenoLookAndFeel.ScrollBar:coloreRiempimentoBarraPressed");
	Color coloreBordoBarra = UIManager.getColor("TrenoLookAndFeel.ScrollBar:coloreBordoBarraPressed");

	Color coloreSfondo;
	coloreSfondo = UIManager.getColor("control");


	paintBarra(g2d, coloreRiempimentoBarra, coloreBordoBarra, coloreSfondo, width, height);
    }
    
    /**
     * The whole area is first flooded with the border colour, then covered by a "control" rounded
     * rectangle inset by one pixel. The border colour therefore remains only as a one-pixel frame
     * and in the corners outside the arc of 13.
     */
    private void paintSfondoBarra(Graphics2D g2d, JComponent object, int width, int height){
	
	Color coloreBordo = UIManager.getColor("TrenoLookAndFeel.ScrollBar:coloreBordoSfondo");
	Color c = g2d.getColor();
	
	// draw border + fill (anche se dovrebbe essere sostituito dal fillRoundRect per i bordi)
	g2d.setColor(coloreBordo);
	g2d.fillRect(0, 0, width, height);
	
	Color coloreSfondo = UIManager.getColor("control");
	g2d.setColor(coloreSfondo);
	g2d.fillRoundRect(1, 1, width-2, height-2, raggioSpigoliArrotondatiBarra+5,raggioSpigoliArrotondatiBarra+5);
	
	
	g2d.setColor(c);
    }
    
    protected static enum Tipo{
	BARRA_NO_MOUSE_OVER,BARRA_MOUSE_OVER,BARRA_SFONDO,BARRA_PRESSED
    }
    
    public  TrenoScrollBarPainter(Tipo tipo){
	this.tipo = tipo;
    }
    
    @Override
    public void paint(Graphics2D g2d, JComponent object, int width, int height) {

	
	g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	
	// All four enum values have their own case, so the empty default branch is reached by none of
	// them.
	switch(tipo){
	    case BARRA_NO_MOUSE_OVER:{
		paintBarraDefault(g2d, object, width, height);
		break;
	    }
	    case BARRA_MOUSE_OVER:{
		paintBarraMouseHover(g2d, object, width, height);
		break;
	    }
	    case BARRA_PRESSED:{
		paintBarraPressed(g2d, object, width, height);
		break;
	    }
	    case BARRA_SFONDO:{
		paintSfondoBarra(g2d, object, width, height);
		break;
	    }
	    default:{
		
		break;
	    }
	} 
    }
    

}
