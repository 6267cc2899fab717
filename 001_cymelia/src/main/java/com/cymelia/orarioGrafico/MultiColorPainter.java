/*
 * A Paint whose divisions (ending x plus colour) are kept in two parallel lists. Each time Java2D
 * asks for a context, the lists are handed to a new MultiColorPaintContext. That context is also
 * kept, so later additions or clears reach it.
 */
package com.cymelia.orarioGrafico;

import java.awt.Color;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.util.ArrayList;
import java.util.List;

public class MultiColorPainter implements Paint{
	
	MultiColorPaintContext context = null;
	private List<Integer> listaAscisse = new ArrayList<Integer>();
	private List<Integer> listaColori = new ArrayList<Integer>();
	
	public MultiColorPainter(){
		
	}

	@Override
	public PaintContext createContext(ColorModel cm, Rectangle deviceBounds,
			Rectangle2D userBounds, AffineTransform xform, RenderingHints hints) {
		// The context receives this painter's own list objects, not copies.
		context = new MultiColorPaintContext(listaAscisse, listaColori);		
		return context;
	}

	@Override
	public int getTransparency() {
		// Translucent because each division's colour carries its own alpha.
		return Transparency.TRANSLUCENT;
	}
	
	public void addDivisione(double ascissaFinale, Color c){
		// The x is truncated toward zero, e.g. 99.7 becomes 99.
		listaAscisse.add((int)ascissaFinale);
		listaColori.add(c.getRed());
		listaColori.add(c.getGreen());
		listaColori.add(c.getBlue());
		listaColori.add(c.getAlpha());		
		if(context != null) context.addDivisione((int)ascissaFinale,c);
	}
	
	public void clearDivisioni(){
		listaAscisse = new ArrayList<Integer>();
		listaColori = new ArrayList<Integer>();
		if(context != null)
			context.clearDivisioni();
	}
}
