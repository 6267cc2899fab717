/*
 * Fills a menu bar's entire area with one flat UIManager colour picked by the kind set at
 * construction. The Graphics2D colour in use before the call is put back afterwards.
 */
package com.cymelia.fondamentali.grafica.laf;

import java.awt.Color;
import java.awt.Graphics2D;

import javax.swing.JComponent;
import javax.swing.Painter;
import javax.swing.UIManager;

public class TrenoMenuBarPainter implements Painter<JComponent> {

    Tipo tipo;
    
    enum Tipo{
	BACKGROUND_SELECTED,BACKGROUND_ENABLED,BORDER_ENABLED;
    }
    
    protected TrenoMenuBarPainter(Tipo tipo){
	this.tipo = tipo;
    }
    
    @Override
    public void paint(Graphics2D g2d, JComponent object, int width, int height) {
	
	// The colour is saved here so that the caller's Graphics2D ends up with the same colour it had
	// before.
	Color c = g2d.getColor();
	
	
	switch(tipo){
	    case BACKGROUND_SELECTED:{
		Color coloreSfondo = UIManager.getColor("TrenoLookAndFeel.MenuBar:BackgroundSelected");
		g2d.setColor(coloreSfondo);
		g2d.fillRect(0, 0, width, height);
		break;
	    }
	    case BACKGROUND_ENABLED:{
		Color coloreSfondo = UIManager.getColor("TrenoLookAndFeel.MenuBar:BackgroundEnabled");
		g2d.setColor(coloreSfondo);
		g2d.fillRect(0, 0, width, height);
		break;
	    }
	    // BORDER_ENABLED is the only value without its own case, so it ends up here and reads the
	    // BorderEnabled key.
	    default:{
		Color coloreSfondo = UIManager.getColor("TrenoLookAndFeel.MenuBar:BorderEnabled");
		g2d.setColor(coloreSfondo);
		g2d.fillRect(0, 0, width, height);
		break;
	    }
	}

	g2d.setColor(c);
    }
    

}
