/*
 * Builds and paints a legend box with free title lines, an optional titled group of colour
 * entries, and an optional titled group of thickness entries. Colour entries show a coloured line
 * sample beside their text, and thickness entries show a line of the given width beside theirs.
 * Each entry lives at the same index across parallel lists, and every add or set method clears the
 * cached size. disegna turns each text into a glyph outline using the target Graphics2D's font
 * render context, then measures the box from those outlines, paints it, and restores the caller's
 * transform, colour and stroke.
 */
package com.cymelia.schemaLinee;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.util.LinkedList;

public class LegendaSchema {
	
	String titoloColori = null;
	String titoloSpessori = null;
	Font fontTitoloColori = null;
	Font fontTitoloSpessori = null;
	
	Shape shapeTitoloColori = null;
	Shape shapeTitoloSpessori = null;
	
	/**
	 * colori, descrizioniColori, fontColori and shapeColori describe one entry per index;
	 * aggiungiVoceColore grows all four together, and the spessori lists follow the same rule.
	 */
	LinkedList<Color> colori = new LinkedList<Color>();
	LinkedList<Double> spessori  = new LinkedList<Double>();
	
	LinkedList<String> descrizioniTitoli  = new LinkedList<String>();
	LinkedList<String> descrizioniColori  = new LinkedList<String>();
	LinkedList<String> descrizioniSpessori  = new LinkedList<String>();
	
	LinkedList<Font> fontTitoli  = new LinkedList<Font>();
	LinkedList<Font> fontColori  = new LinkedList<Font>();
	LinkedList<Font> fontSpessori  = new LinkedList<Font>();
	
	LinkedList<Shape> shapeTitoli  = new LinkedList<Shape>();
	LinkedList<Shape> shapeColori  = new LinkedList<Shape>();
	LinkedList<Shape> shapeSpessori  = new LinkedList<Shape>();
	
	/**
	 * Spacing in the Graphics2D's user-space units, used when measuring the box and placing rows
	 * inside it.
	 */
	static  double GAP_SX = 10;
	static  double GAP_DX = 10;
	static  double GAP_SUP = 10;
	static  double GAP_INF = 10;
	static  double GAP_LINEA_TESTO = 10;
	static  double INTERLINEA = 10;
	static  double LUNGHEZZA_LINEA = 40;
	
	/**
	 * Colour samples share one 3-wide stroke with round caps; thickness samples get their own
	 * stroke per row.
	 */
	static Stroke STROKE_LINEA_COLORE = new BasicStroke(3.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
	
	/**
	 * One shared horizontal segment from x 0 to LUNGHEZZA_LINEA; every sample row draws it after
	 * translating, so it never needs rebuilding.
	 */
	static Line2D.Double LINEA = new Line2D.Double(0, 0, LUNGHEZZA_LINEA, 0);
	
	/**
	 * Null means the size must be recomputed from the outlines on the next getAltezza or
	 * getLarghezza call.
	 */
	Integer altezza = null;
	Integer larghezza = null;

	protected Color COLORE_SHAPE_SPESSORI_LEGENDA = Color.BLACK;

		
	
	/**
	 * Paints the legend so that its lower-right corner falls on the current origin, moving down
	 * one translate at a time through titles, colour rows and thickness rows.
	 */
	protected void disegna(Graphics2D g2d){
		
		//salvo stato grafico per ripristinarlo alla fine
		AffineTransform at = g2d.getTransform();
		Color c = g2d.getColor();
		Stroke s = g2d.getStroke();
	
		//se non c'è niente da disegnare non fare nulla...
		if( titoloColori==null && 
			colori.isEmpty() && 
			titoloSpessori==null && 
			spessori.isEmpty() &&
			descrizioniTitoli.isEmpty()){
			return;
		}
		
		//creo le shape delle scritte
		for(int i=0; i<descrizioniTitoli.size(); i++){
			// Outlines are built only when missing, because glyph outlines need this Graphics2D's
			// FontRenderContext, which the add methods do not have.
			if(shapeTitoli.get(i)==null){
				shapeTitoli.add(i, getShapeDaTesto(g2d, descrizioniTitoli.get(i), fontTitoli.get(i)));
			}
		}
		if(titoloColori!=null){
			if(shapeTitoloColori==null){
				shapeTitoloColori = getShapeDaTesto(g2d, titoloColori, fontTitoloColori);
			}
		}
		if(titoloSpessori!=null){
			if(shapeTitoloSpessori==null){
				shapeTitoloSpessori = getShapeDaTesto(g2d, titoloSpessori, fontTitoloSpessori);
			}	
		}
		for(int i=0; i<colori.size(); i++){
			if(shapeColori.get(i)==null){
				shapeColori.add(i, getShapeDaTesto(g2d, descrizioniColori.get(i), fontColori.get(i)));
			}
		}
		for(int i=0; i<spessori.size(); i++){
			if(shapeSpessori.get(i)==null){
				shapeSpessori.add(i, getShapeDaTesto(g2d, descrizioniSpessori.get(i), fontSpessori.get(i)));
			}
		}	
		
		//riporta origine in alto a sx
		g2d.translate(-getLarghezza(), -getAltezza());
		
		//background legenda
		g2d.setColor(new Color(240, 240,240));
		// The size is first asked for just above, once the outlines exist; the measuring methods
		// skip null outlines, so measuring earlier would cache a box that leaves out unbuilt text.
		g2d.fillRect(0, 0, getLarghezza(), getAltezza());
		g2d.setColor(Color.BLACK);
		// The border is drawn after the fill so the background does not cover it.
		g2d.drawRect(0, 0, getLarghezza(), getAltezza());
		
		//applica gap di sinistra
		g2d.translate(GAP_SX, 0);
		
		//applica gap sopra
		g2d.translate(0, INTERLINEA);
		
		//disegna le descrizioni dei titoli vari
		for(int i=0; i<descrizioniTitoli.size(); i++){
			g2d.setColor(Color.BLACK);
			// Glyph outlines sit above their baseline at y 0, so shifting down before filling
			// keeps the text inside the row; the next line undoes the shift.
			g2d.translate(0, INTERLINEA);
			g2d.fill(shapeTitoli.get(i));
			g2d.translate(0, -INTERLINEA);
			
			//sposta in giù
			g2d.translate(0, shapeTitoli.get(i).getBounds2D().getHeight()+INTERLINEA);	
		}
		
		// sposta in giù per il prossimo titolo
		if(shapeTitoloColori != null){
			// Moves down by the title's height first, so its above-baseline outline lands below
			// the rows already painted.
			g2d.translate(0, shapeTitoloColori.getBounds2D().getHeight());			
		}
		// disegna il titolo colori
		if(titoloColori != null){
			g2d.setColor(Color.BLACK);
			g2d.fill(shapeTitoloColori);
			g2d.translate(0, shapeTitoloColori.getBounds2D().getHeight()+INTERLINEA);			
		}
		
		g2d.setStroke(STROKE_LINEA_COLORE);
		
		for(int i=0; i<colori.size(); i++){
			g2d.setColor(colori.get(i));
			
			double altezzaTesto = shapeColori.get(i).getBounds2D().getHeight();
			// Raises the sample by half the text height to line it up with the middle of the text;
			// for example, text 12 high puts the line at y -6.
			g2d.translate(0, -altezzaTesto/2);
			g2d.draw(LINEA);
			g2d.translate(0, altezzaTesto/2);
			
			g2d.translate(LUNGHEZZA_LINEA+GAP_LINEA_TESTO, 0);
			g2d.setColor(Color.BLACK);
			g2d.fill(shapeColori.get(i));
			// Returns x to the left margin and moves down one text height plus INTERLINEA for the
			// next row.
			g2d.translate(-LUNGHEZZA_LINEA-GAP_LINEA_TESTO, shapeColori.get(i).getBounds2D().getHeight()+INTERLINEA);	
			
		}
		
		// Gives back the caller's stroke before the thickness rows, which each set their own.
		g2d.setStroke(s);
		
		// disegna il titolo degli spessori
		if(titoloSpessori != null){
			g2d.setColor(Color.BLACK);
			g2d.fill(shapeTitoloSpessori);
			g2d.translate(0, shapeTitoloSpessori.getBounds2D().getHeight()+INTERLINEA);			
		}		
		for(int i=0; i<spessori.size(); i++){
			g2d.setColor(new Color(50,50,50));
			g2d.setStroke(new BasicStroke(spessori.get(i).floatValue(), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		
			g2d.setColor(COLORE_SHAPE_SPESSORI_LEGENDA);
			double altezzaTesto = shapeSpessori.get(i).getBounds2D().getHeight();
			g2d.translate(0, -altezzaTesto/2);
			g2d.draw(LINEA);
			g2d.translate(0, altezzaTesto/2);
			
			g2d.translate(LUNGHEZZA_LINEA+GAP_LINEA_TESTO, 0);
			g2d.setColor(Color.BLACK);
			g2d.fill(shapeSpessori.get(i));
			g2d.translate(-LUNGHEZZA_LINEA-GAP_LINEA_TESTO, shapeSpessori.get(i).getBounds2D().getHeight()+INTERLINEA);			
		}		
		
		// termina ripristinando stato iniziale
		g2d.setTransform(at);
		g2d.setColor(c);
		g2d.setStroke(s);		
		
	}
	
	/**
	 * se la larghezza non è impostata prova a calcolarla, altrimenti usa quella in cache.
	 */
	int getLarghezza(){
		if(larghezza==null){
			aggiornaLarghezza();
		}
		return larghezza;
	}
	
	/**
	 * se l'altezza non  è impostata prova a calcolarla, altrimenti usa quella in cache.
	 */
	int getAltezza(){
		if(altezza==null){
			aggiornaAltezza();
		}
		return altezza;
	}

	/**
	 * Clearing the shape and both sizes makes the next disegna rebuild this outline and measure
	 * again; a null text removes the colour title.
	 */
	void setTitoloColori(String s, Font f){
		titoloColori = s;
		fontTitoloColori = f;
		shapeTitoloColori = null;
		altezza = null;
		larghezza = null;
	}
	void setTitoloSpessori(String s, Font f){
		titoloSpessori = s;
		fontTitoloSpessori = f;
		shapeTitoloSpessori = null;
		altezza = null;
		larghezza = null;
	}
	
	/**
	 * The null shape keeps the index lined up with the other lists until disegna builds the
	 * outline.
	 */
	void aggiungiVoceColore(String s, Font f, Color c){
		colori.addLast(c);
		descrizioniColori.addLast(s);
		shapeColori.addLast(null);
		fontColori.addLast(f);
		altezza = null;
		larghezza = null;
	}
	void aggiungiTitolo(String s, Font f){
		descrizioniTitoli.addLast(s);
		shapeTitoli.addLast(null);
		fontTitoli.addLast(f);
		altezza = null;
		larghezza = null;
	}
	void aggiungiVoceSpessore(String s, Font f, double d){
		spessori.addLast(d);
		descrizioniSpessori.addLast(s);
		shapeSpessori.addLast(null);
		fontSpessori.addLast(f);
		altezza = null;
		larghezza = null;
	}	
	private Shape getShapeDaTesto(Graphics2D g2d, String s, Font f){
		// The outline starts at the baseline's left end, with its ascent at negative y.
		GlyphVector gv = f.createGlyphVector(g2d.getFontRenderContext(), s);
        return gv.getOutline();
	}
	/**
	 * The width is the widest row plus both side gaps, where sample rows also count the line and
	 * its gap; for example, text 60 wide gives 60+40+10 = 110, plus 20 = 130.
	 */
	private void aggiornaLarghezza(){
		double l = 0;
		for(Shape s:shapeTitoli){
			if(s!=null){
				l = Math.max(l, s.getBounds2D().getWidth());
			}
		}
		if(shapeTitoloColori!=null){
			l = Math.max(l, shapeTitoloColori.getBounds2D().getWidth());
		}
		for(Shape s:shapeColori){
			if(s!=null){
				l = Math.max(l, s.getBounds2D().getWidth()+LUNGHEZZA_LINEA+GAP_LINEA_TESTO);
			}
		}
		if(shapeTitoloSpessori!=null){
			l = Math.max(l, shapeTitoloSpessori.getBounds2D().getWidth());
		}
		for(Shape s:shapeSpessori){
			if(s!=null){
				l = Math.max(l, s.getBounds2D().getWidth()+LUNGHEZZA_LINEA+GAP_LINEA_TESTO);
			}
		}
		l+= GAP_SX + GAP_DX;
		larghezza = (int)Math.ceil(l);
	}
	/**
	 * Sums the heights of all measured items, adds INTERLINEA only between items and not before
	 * the first, then adds the top and bottom gaps; for example, a title 12 high and two rows 10
	 * high give 12+10+10+20 = 52, plus 20 = 72.
	 */
	private void aggiornaAltezza(){
		//calcola altezza
		double a = 0;
		boolean aggiungiInterlinea = false;
		for(Shape s:shapeTitoli){
			if(s!=null){
				a += s.getBounds2D().getHeight();
				if(aggiungiInterlinea)a+=INTERLINEA;
				aggiungiInterlinea = true;
			}
		}
		if(shapeTitoloColori!=null){
			a += shapeTitoloColori.getBounds2D().getHeight();
			if(aggiungiInterlinea)a+=INTERLINEA;
			aggiungiInterlinea = true;
		}
		for(Shape s:shapeColori){
			if(s!=null){
				a += s.getBounds2D().getHeight();
				if(aggiungiInterlinea)a+=INTERLINEA;
				aggiungiInterlinea = true;
			}
		}
		if(shapeTitoloSpessori!=null){
			a += shapeTitoloSpessori.getBounds2D().getHeight();
			if(aggiungiInterlinea)a+=INTERLINEA;
			aggiungiInterlinea = true;
		}
		for(Shape s:shapeSpessori){
			if(s!=null){
				a += s.getBounds2D().getHeight();
				if(aggiungiInterlinea)a+=INTERLINEA;
				aggiungiInterlinea = true;
			}
		}
		a += GAP_SUP + GAP_INF;
		altezza = (int)Math.ceil(a);
	}
}
