/*
 * Draws a legend box pinned to one corner of the panel, listing text entries that may carry a
 * small icon made of filled shapes. The layer owns one inner Legenda object. The public
 * aggiungiVoce overloads fill in a default font and text colour and pass the entry on to it.
 * Legenda computes a rounded container rectangle from its entries only when needed: adding an
 * entry or changing the corner radius resets it to null. Each paint then fills the background,
 * draws the border and stacks the entries vertically. Entry text shapes come from the panel's
 * graphics cache.
 */
package com.cymelia.fondamentali.grafica.layers;

import com.cymelia.fondamentali.grafica.Defaults;
import com.cymelia.fondamentali.grafica.LayerGrafico;
import com.cymelia.fondamentali.grafica.OggettoGrafico;
import com.cymelia.fondamentali.grafica.PannelloGrafico;
import com.cymelia.main.TrenoMain;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import javax.swing.UIManager;

public class LayerLegenda extends LayerGrafico {

	/**
	 * Single drawing object; every setter and aggiungiVoce overload forwards to it.
	 */
	private Legenda legenda = null;
	
	/**
	 * Static, yet reassigned by each constructor call when the custom look and feel is active, so
	 * all instances share the last value; the overloads without a Font use it.
	 */
	private static Font FONT_PREDEFINITO = 	new Font("Arial", Font.PLAIN, 14);
	/**
	 * Text colour for entries whose caller gives no colour.
	 */
	private static Color COLORE_DEFAULT = 	new Color(220, 220, 220);
	public static Color COLORE_SEGMENTO_DEFAULT = 	new Color(100, 100, 100);
	
	public Color coloreSegmentiDefault = LayerLegenda.COLORE_SEGMENTO_DEFAULT; 
	public LinkedList<Shape> SHAPES_SEGMENTO_DEFAULT = 	creaShapesSegmento(4);
	public LinkedList<Color> COLORI_SEGMENTO_DEFAULT = 	creaColoriSegmento(LayerLegenda.COLORE_SEGMENTO_DEFAULT);
	
	public enum PosizioneLegenda{ALTO_SINISTRA, ALTO_DESTRA, BASSO_SINISTRA, BASSO_DESTRA};
	PosizioneLegenda posizioneLegenda = PosizioneLegenda.ALTO_SINISTRA;
	
	
	public LayerLegenda(PannelloGrafico pannelloGrafico) {
		super(pannelloGrafico);
		// Must be assigned before the setColoreSfondo and setRaggioSpigoliBordo calls below,
		// because those dereference legenda.
		legenda = new Legenda(this);
		
		setTranslucent(true);
		
		// With pan, rotation and zoom disabled, together with the no-op overrides further down,
		// the legend stays in fixed screen coordinates.
		setTraslabile(false);
		setRotabile(false);
		setZoomabile(false);
		
		setUsaBackBuffer(true);
		
		// Translucent black, alpha 180 of 255, so the drawing beneath shows through.
		setColoreSfondo(new Color(0, 0, 0, 180));
		setRaggioSpigoliBordo(12);
		
		if(TrenoMain.isCustomLookAndFeel()){
			FONT_PREDEFINITO = 	UIManager.getFont("verySmallDefaultFont");
		}
	}
	
	
	public void setPosizioneLegenda(PosizioneLegenda pl){
		posizioneLegenda = pl;
	}
		
	public void setColoreSegmentiDefault(Color c){
		coloreSegmentiDefault = c;
		// Only the field gets the new list; entries created earlier keep the list object they were
		// given.
		COLORI_SEGMENTO_DEFAULT = 	creaColoriSegmento(coloreSegmentiDefault);
	}

	@Override
	public boolean isPrintable() {
		return true;
	}

	@Override
	public boolean isOggettiGraficiModificati() {
		return false;
	}

	@Override
	public Collection<OggettoGrafico> updateOggettiHover() {
		return new HashSet<OggettoGrafico>();
	}

	@Override
	public void disegna(Graphics2D g2d) {
		if(legenda!=null){
			initSVGGroup(g2d, "legend");
			legenda.disegna(g2d, Defaults.TipoRappresentazione.STANDARD);
			endSVGGroup(g2d);
		}
	}

	
	public void svuotaLegenda(){
		legenda.svuota();
		// Clearing leaves the container shape as it was; Legenda.disegna returns on an empty list
		// before filling it.
		invalidaBackBuffer(false);
	}

	
	/**
	 * These overrides do nothing, so the legend ignores pan, zoom and rotate requests.
	 */
	@Override
	public void setOffsetX(double offset) {}
	@Override
	public void setOffsetY(double offset) {}
	@Override
	public void setScala(double scalaX, double scalaY) {}
	@Override
	public void ruota(double d) {}

	/**
	 * All overloads use FONT_PREDEFINITO when no font is given and COLORE_DEFAULT when no colour
	 * is given, and do nothing if legenda is null.
	 */
	public void aggiungiVoce(String s) {
		if(legenda!=null){
			legenda.aggiungiVoce(s, FONT_PREDEFINITO);
		}
	}
	
	public void aggiungiVoce(String s, Font f){
		if(legenda!=null){
			legenda.aggiungiVoce(s, f);
		}	
	}
	
	public void aggiungiVoce(String s, Color c) {
		if(legenda!=null){
			legenda.aggiungiVoce(s, FONT_PREDEFINITO, c);
		}
	}

	public void aggiungiVoce(String s, Font f, Color c){
		if(legenda!=null){
			legenda.aggiungiVoce(s, f, c);
		}		
	}
	
	public void aggiungiVoce(String s, Color c, LinkedList<Shape> ss, LinkedList<Color> cc) {
		if(legenda!=null){
			legenda.aggiungiVoce(s, FONT_PREDEFINITO, c, ss, cc);
		}
	}
	
	public void aggiungiVoce(String s,  LinkedList<Shape> ss, LinkedList<Color> cc) {
		if(legenda!=null){
			legenda.aggiungiVoce(s, FONT_PREDEFINITO, COLORE_DEFAULT, ss, cc);
		}
	}
	
	public void aggiungiVoce(String s, Font f,  LinkedList<Shape> ss, LinkedList<Color> cc) {
		if(legenda!=null){
			legenda.aggiungiVoce(s, f, COLORE_DEFAULT, ss, cc);
		}
	}
	
	
	public void aggiungiVoce(String s, Font f, Color c, LinkedList<Shape> ss, LinkedList<Color> cc) {
		if(legenda!=null){
			legenda.aggiungiVoce(s, f, c, ss, cc);
		}
	}

	public void setColoreBordo(Color color) {
		legenda.setColoreBordo(color);
	}

	public void setColoreSfondo(Color color) {
		legenda.setColoreSfondo(color);
	}
	
	public void setRaggioSpigoliBordo(double radius) {
		legenda.setRaggioSpigoliBordo(radius);
	}
	
	@Override
	public void close() {}

	
	/**
	 * Strokes a line from -10 to 10 centred on the origin; with spessore 4 the round caps add 2 at
	 * each end, giving bounds of about 24 by 4.
	 */
	public static LinkedList<Shape> creaShapesSegmento(double spessore){
		LinkedList<Shape> res = new LinkedList<Shape>();
		Stroke s = new BasicStroke((float)spessore, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
		Shape trattino = s.createStrokedShape(new Line2D.Double(-10, 0, 10, 0));
		res.add(trattino);
		return res;
	}
	
	/**
	 * Wraps a single colour so it pairs with the single shape from creaShapesSegmento.
	 */
	public static LinkedList<Color> creaColoriSegmento(Color colore){
		LinkedList<Color> res = new LinkedList<Color>();
		Color c = colore;
		res.add(c);
		return res;
	}
	
	private class Legenda extends OggettoGrafico{

		/**
		 * Null means the size must be measured again; it is rebuilt on the next paint.
		 */
		Shape contenitore = null;
		Color coloreSfondo = null;
		Color coloreBordo = null;
		
		LinkedList<VoceLegenda> voci = new LinkedList<VoceLegenda>();
		
		/**
		 * Pixel padding around the entries; INTERLINEA is the vertical gap between consecutive
		 * entries.
		 */
		private double PADDING_SUP = 10;
		private double PADDING_INF = 10;
		private double PADDING_SX = 10;
		private double PADDING_DX = 10;
		private double INTERLINEA = 10;
		
		private double raggioSpigoliBordo = 0;
		
		
		protected Legenda(LayerGrafico l){
			super(l);
		}

		@Override
		public void disegna(Graphics2D g2d, Defaults.TipoRappresentazione tipoRappresentazione) {
			// Transform and colour are saved so every exit path can restore them for the caller.
			AffineTransform at = g2d.getTransform();
			
			Color c = g2d.getColor();
			
			if(contenitore==null){
				// Measuring needs g2d for font metrics, so the shape can only be rebuilt while
				// painting.
				aggiornaShapeContenitrice(g2d);
			}
			
			Rectangle2D b2d = contenitore.getBounds2D();
			// Keeps a 5-pixel margin from the panel edges; e.g. a panel 800 wide and a box 120
			// wide at ALTO_DESTRA gives x = 800 - 5 - 120 = 675.
			switch (LayerLegenda.this.posizioneLegenda) {
				case ALTO_SINISTRA:
					g2d.translate(5, 5);
					break;
				case ALTO_DESTRA:
					g2d.translate(LayerLegenda.this.pannelloGrafico.getWidth()-5-b2d.getWidth(), 5);
					break;
				case BASSO_SINISTRA:
					g2d.translate(5, LayerLegenda.this.pannelloGrafico.getHeight()-5-b2d.getHeight());
					break;
				case BASSO_DESTRA:
					g2d.translate(LayerLegenda.this.pannelloGrafico.getWidth()-5-b2d.getWidth(), LayerLegenda.this.pannelloGrafico.getHeight()-5-b2d.getHeight());
					break;
			}
			
			synchronized (voci) {
				// The check runs after the corner translation, so the transform is restored before
				// the early return.
				if(voci.isEmpty()) {
					g2d.setTransform(at);
					return;
				}
			}
			
			if(coloreSfondo!=null){
				g2d.setColor(coloreSfondo);
			}else{
				// Near-white is used when no background colour has been set.
				g2d.setColor(new Color(254, 254, 254));
			}
			
			g2d.fill(contenitore);
			
			// The border is drawn only when a colour has been set.
			if(coloreBordo!=null){
				g2d.setColor(coloreBordo);
				g2d.draw(contenitore);
			}
			
			g2d.setColor(c);
			
			// Each entry is drawn from its own top-left corner, then the origin moves down by its
			// height plus INTERLINEA.
			g2d.translate(PADDING_SX, PADDING_SUP);
			
			synchronized (voci) {
				for (VoceLegenda v : voci) {
					v.disegna(g2d);
					g2d.translate(0, INTERLINEA +v.getAltezza(g2d));
				}
			}
			
			g2d.setColor(c);
			g2d.setTransform(at);
		}

		@Override
		public Collection<Shape> getShapeContenitrici() {
			if(contenitore==null){
				// Returns null, not an empty set, while the shape has not been measured.
				return null;
			}else{
				Set<Shape> res = new HashSet<Shape>();
				res.add(contenitore);
				return res;
			}
		}

		@Override
		public boolean contenutoInRettangolo(Rectangle2D.Double rect) {
			// The legend never counts as hit by selection rectangles or pointer tests.
			return false;
		}

		@Override
		public boolean intersecaRettangolo(Rectangle2D.Double rect) {
			return false;
		}

		@Override
		public boolean contienePunto(Point2D.Double p) {
			return false;
		}

		private void svuota() {
			synchronized (voci) {
				voci.clear();
			}
		}

		private void aggiungiVoce(String s, Font f) {
			synchronized (voci) {
				voci.addLast(new VoceLegenda(s, f));
				// Resetting the shape makes the next paint measure the new entry.
				contenitore = null;
			}
		}		
		private void aggiungiVoce(String s, Font f, Color c) {
			voci.addLast(new VoceLegenda(s, f, c));
			contenitore = null;
		}
		private void aggiungiVoce(String s, Font f, Color c, LinkedList<Shape> ss, LinkedList<Color> cc) {
			synchronized (voci) {
				voci.addLast(new VoceLegenda(s, f, c, ss, cc));
				contenitore = null;
			}
		}

		private void aggiornaShapeContenitrice(Graphics2D g2d) {
			double larghezza = 0;
			// Starts at minus INTERLINEA because the loop adds a gap after every entry, which
			// leaves n-1 gaps; entries of height 16 and 20 give 10+10-10+26+30 = 66.
			double altezza = PADDING_SUP + PADDING_INF + (voci.isEmpty()?0:-INTERLINEA);
			
			synchronized (voci) {
				for (VoceLegenda v : voci) {
					altezza += v.getAltezza(g2d)+INTERLINEA;
					larghezza = Math.max(larghezza, v.getLarghezza(g2d));
				}
			}
			// Width is the widest entry plus the left and right padding.
			larghezza = larghezza + PADDING_SX + PADDING_DX;
			
			contenitore = new RoundRectangle2D.Double(0, 0, larghezza, altezza, raggioSpigoliBordo, raggioSpigoliBordo);
		}

		
		private void setColoreSfondo(Color c) {
			this.coloreSfondo = c; 
		}

		private void setRaggioSpigoliBordo(double radius) {
			// The radius is part of the stored shape, so the shape must be rebuilt.
			contenitore = null;
			raggioSpigoliBordo = radius;
		}
		
		private void setColoreBordo(Color color) {
			coloreBordo = color;
		}
		
		private class VoceLegenda{
			/**
			 * The cache key joins the class name with the string forms of the text, font and
			 * colour, so a text shape is reused only for that exact combination.
			 */
			String s; Font f; Color c; String key;
			
			IconaVoceLegenda ivc = null;
			
			/**
			 * Horizontal gap between the icon and the text.
			 */
			private double DISTANZA_ICONA_TESTO = 10;
			
			protected VoceLegenda(String s, Font f){
				this(s, f, COLORE_DEFAULT);
			}
			protected VoceLegenda(String s, Font f, Color c){
				this.s = s; this.f = f; this.c = c;
				key = getClass().getName() + "voceLegenda"+this.s+this.f+this.c;
			}
			/**
			 * Shape and colour lists are parallel by index; if either is null the entry has no
			 * icon, and unequal sizes are rejected.
			 */
			protected VoceLegenda(String s, Font f, Color c, LinkedList<Shape> ss, LinkedList<Color> cc){
				this.s = s; this.f = f; this.c = c;
				
				if(ss!=null && cc!=null){
					if(ss.size()!=cc.size()) throw new IllegalArgumentException("Shapes and colors size for legend records must be equal");
					ivc = new IconaVoceLegenda(ss, cc);
				}
				
				key = getClass().getName() + "voceLegenda"+this.s+this.f+this.c;
			}
			
			/**
			 * Returns the cached text shape, or asks the cache to create one under this entry's
			 * key.
			 */
			Shape getShapeTesto(Graphics2D g2d){
				if(LayerLegenda.this.pannelloGrafico.cacheGrafica.contieneShapeTesto(key)){
					return LayerLegenda.this.pannelloGrafico.cacheGrafica.getShapeTesto(key);
				}else{
					return LayerLegenda.this.pannelloGrafico.cacheGrafica.creaShapeTesto(s, key, f, g2d);
				}
			}
			
			double getLarghezza(Graphics2D g2d){
				Shape shapeTesto = getShapeTesto(g2d);
				// Width of the text, plus the gap and the icon width when there is an icon.
				return shapeTesto.getBounds2D().getWidth() + (ivc==null?0:DISTANZA_ICONA_TESTO+ivc.getLarghezza());
			}
			
			double getAltezzaTesto(Graphics2D g2d){
				Font oldF = g2d.getFont();
				g2d.setFont(f);
				// Line height minus leading, i.e. ascent plus descent, measured with the entry's
				// own font; the previous font is restored.
				double altezzaTesto = g2d.getFontMetrics().getHeight() - g2d.getFontMetrics().getLeading();
				g2d.setFont(oldF);
				return altezzaTesto;
			}
			
			double getMedianaTesto(Graphics2D g2d){
				Font oldF = g2d.getFont();
				g2d.setFont(f);
				// Half of ascent minus descent; this vertical shift lines up the text with the
				// icon's centre line.
				double medianaTesto = (g2d.getFontMetrics().getAscent() - g2d.getFontMetrics().getDescent())/2.0;
				g2d.setFont(oldF);
				return medianaTesto;
			}			
			
			double getAltezza(Graphics2D g2d){
				// The row height is the taller of the text and the icon.
				return ivc==null?getAltezzaTesto(g2d):Math.max(getAltezzaTesto(g2d), ivc.getAltezza());
			}
			
			private void disegna(Graphics2D g2d){
				AffineTransform at = g2d.getTransform();
				Color oldC = g2d.getColor();
				
				double altezza = getAltezza(g2d);
				
				if(ivc!=null){
					// Moves to the centre of the icon slot, because IconaVoceLegenda.disegna
					// centres the icon on the origin; the next translate moves past the icon's
					// right half and the gap.
					g2d.translate(ivc.getLarghezza()/2, altezza/2);
					ivc.disegna(g2d);
					g2d.translate(ivc.getLarghezza()/2 + DISTANZA_ICONA_TESTO, getMedianaTesto(g2d));

				}else{
					// With no icon, the text is shifted down by half the row height.
					g2d.translate(0, getAltezza(g2d)/2);
				}
				
				g2d.setColor(c);
				g2d.fill(getShapeTesto(g2d));

				g2d.setColor(oldC);
				g2d.setTransform(at);				
			}
			
		}

		private class IconaVoceLegenda {

			LinkedList<Shape> ss;
			LinkedList<Color> cc;
			
			/**
			 * Computed from the union of the shapes on first request and then kept.
			 */
			private Double larghezza = null;
			private Double altezza = null;
			
			protected IconaVoceLegenda(LinkedList<Shape> ss, LinkedList<Color> cc){
				this.ss = ss; this.cc = cc; 
			}
			
			/**
			 * Union of all icon shapes, used only for bounds and centring.
			 */
			protected Shape getShapeContenitrice(){
				Area a = new Area();
				for (Shape s : ss) {
					a.add(new Area(s));
				}
				return a;
			}

			protected double getLarghezza() {
				// An empty shape list measures 0 and stores nothing.
				if(ss.isEmpty()) return 0;
				if(larghezza==null){
					Shape s = getShapeContenitrice();
					larghezza = s.getBounds2D().getWidth();
				}
				return larghezza;
			}
			
			protected double getAltezza() {
				if(ss.isEmpty()) return 0;
				if(altezza==null){
					Shape s = getShapeContenitrice();
					altezza = s.getBounds2D().getHeight();
				}
				return altezza;
			}

			private void disegna(Graphics2D g2d) {
				AffineTransform at = g2d.getTransform();
				Color oldC = g2d.getColor();

				Shape sCont = getShapeContenitrice();
				Rectangle2D bounds2D = sCont.getBounds2D();
				// Centres the icon's bounding box on the current origin.
				g2d.translate(-bounds2D.getCenterX() , -bounds2D.getCenterY());
				
				// Shapes are filled in list order with the colour at the same index, so later
				// shapes cover earlier ones.
				for (int i = 0; i < ss.size(); i++) {
					Shape s = ss.get(i);
					Color c = cc.get(i);
					g2d.setColor(c);
					g2d.fill(s);
				}

				g2d.setColor(oldC);
				g2d.setTransform(at);					
			}
			
		}
		
	}
	
}
