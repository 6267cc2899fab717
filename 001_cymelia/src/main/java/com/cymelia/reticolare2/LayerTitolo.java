/*
 * Draws a fixed overlay box holding one or more lines of title text in the panel's top-left
 * corner. The layer owns one TitoloReticolare, which keeps an indexed list of VoceTitolo lines. A
 * setVoce call pads that list with null slots, then stores or clears one line and drops the cached
 * box shape. The next draw rebuilds the box from the measured text plus padding, fills and
 * outlines it, then paints the lines top to bottom. The pan, zoom, rotate and offset setters are
 * empty, so the box stays put on screen.
 */
package com.cymelia.reticolare2;

import com.cymelia.fondamentali.grafica.Defaults;
import com.cymelia.fondamentali.grafica.LayerGrafico;
import com.cymelia.fondamentali.grafica.OggettoGrafico;
import com.cymelia.fondamentali.grafica.PannelloGrafico;
import com.cymelia.main.TrenoMain;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import javax.swing.UIManager;

public class LayerTitolo extends LayerGrafico {

	protected TitoloReticolare titolo;
	/**
	 * Font for the setVoce overloads that take none. It is static, so building any layer while the
	 * custom look-and-feel is active replaces it for every layer.
	 */
	private static Font FONT_PREDEFINITO = new Font("Arial", Font.PLAIN, 14);
	protected static Color COLORE_DEFAULT = new Color(220, 220, 220);
	public static Color COLORE_SEGMENTO_DEFAULT = new Color(100, 100, 100);
	
	public Color coloreSegmentiDefault;

	public LayerTitolo(PannelloGrafico pannelloGrafico) {
		super(pannelloGrafico);
		coloreSegmentiDefault = COLORE_SEGMENTO_DEFAULT;
		// Must exist before the style setters below, because this class overrides them to forward
		// to titolo.
		titolo = new TitoloReticolare(this);
		setTranslucent(true);
		setTraslabile(false);
		setRotabile(false);
		setZoomabile(false);
		setUsaBackBuffer(false);
		// Black at alpha 180 of 255 gives a dark box that is about 70% opaque.
		setColoreSfondo(new Color(0,0,0,180));
		setRaggioSpigoliBordo(12.0);
		if(TrenoMain.isCustomLookAndFeel())
			FONT_PREDEFINITO = UIManager.getFont("verySmallDefaultFont") ;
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
		return new HashSet<>();
	}

	@Override
	public void disegna(Graphics2D g2d) {
		if (titolo != null) {
			initSVGGroup(g2d, "title");
			titolo.disegna(g2d, Defaults.TipoRappresentazione.STANDARD);
			endSVGGroup(g2d);
		}
	}

	public void svuotaTitolo() {
		// Once the list is empty, disegna returns early and draws neither box nor text.
		titolo.svuota();
		invalidaBackBuffer();
	}

	@Override
	public void setOffsetX(double offset) {
		// Empty overrides keep the title at a fixed screen position whatever the view's pan, zoom
		// or rotation.
		;
	}

	@Override
	public void setOffsetY(double offset) {
		;
	}

	@Override
	public void setScala(double scalaX, double scalaY) {
		;
	}

	@Override
	public void ruota(double angolo) {
		;
	}

	/**
	 * These overloads only change the line; they neither invalidate the back buffer nor call
	 * repaint, unlike setTitolo1 to setTitolo3.
	 */
	public void setVoce(int n, String s) {
		if (titolo != null)
			titolo.setVoce(n, s, FONT_PREDEFINITO);
	}

	public void setVoce(int n, String s, Font f) {
		if (titolo != null)
			titolo.setVoce(n, s, f);
	}

	public void setVoce(int n, String s, Color c) {
		if (titolo != null)
			titolo.setVoce(n, s, FONT_PREDEFINITO, c);
	}

	public void setVoce(int n, String s, Font f, Color c) {
		if (titolo != null)
			titolo.setVoce(n, s, f, c);
	}

	public void setColoreBordo(Color color) {
		titolo.setColoreBordo(color);
	}

	public void setColoreSfondo(Color color) {
		titolo.setColoreSfondo(color);
	}

	public void setRaggioSpigoliBordo(double radius) {
		titolo.setRaggioSpigoliBordo(radius);
	}

	@Override
	public void close() {

		;

	}

	/**
	 * Writes slot 0, 1 or 2 of the line list and repaints the panel at once.
	 */
	void setTitolo1(String testo, Font f, Color c) {
		titolo.setVoce(0, testo, f, c);
		invalidaBackBuffer();
		pannelloGrafico.repaint();
	}

	void setTitolo2(String testo, Font f, Color c) {
		titolo.setVoce(1, testo, f, c);
		invalidaBackBuffer();
		pannelloGrafico.repaint();
	}

	void setTitolo3(String testo, Font f, Color c) {
		titolo.setVoce(2, testo, f, c);
		invalidaBackBuffer();
		pannelloGrafico.repaint();
	}

	protected class TitoloReticolare extends OggettoGrafico {

		/**
		 * Cached box shape; null means it must be rebuilt on the next draw.
		 */
		Shape contenitore = null;
		Color coloreSfondo = null, coloreBordo = null;
		/**
		 * The index is the line position, and a null slot is a cleared line. Every access locks on
		 * this list.
		 */
		LinkedList<VoceTitolo> voci = new LinkedList<VoceTitolo>();

		private double PADDING_SUP = 10;

		private double PADDING_INF = 10;

		private double PADDING_SX = 10;

		private double PADDING_DX = 10;

		private double INTERLINEA = 10;

		/**
		 * Used as both arc width and arc height of the box corners.
		 */
		private double raggioSpigoliBordo = 0.0;

		protected TitoloReticolare(LayerGrafico layer) {
			super(layer);
		}

		/**
		 * True when the list is empty or every slot is null.
		 */
		private boolean isTitoloVuoto() {
			if (voci.isEmpty()) {
				return true;
			}
			for (VoceTitolo v : voci) {
				if (v != null) {
					return false;
				}
			}
			return true;
		}

		@Override
		public void disegna(Graphics2D g2d, Defaults.TipoRappresentazione tipoRappresentazione) {
			AffineTransform at = g2d.getTransform();
			Color c = g2d.getColor();
			// Leaves a 5-pixel margin between the layer origin and the box.
			g2d.translate(5, 5);
			// Built lazily here because measuring text needs a live Graphics2D.
			if (contenitore == null) {
				aggiornaShapeContenitrice(g2d);
			}
			synchronized (voci) {
				if (isTitoloVuoto()) {
					// The transform must be restored on this early return, as it was already
					// translated.
					g2d.setTransform(at);
					return;
				}
			}
			if (coloreSfondo != null)
				g2d.setColor(coloreSfondo);
			else
				g2d.setColor(new Color(254, 254, 254));
			g2d.fill(contenitore);
			if (coloreBordo != null) {
				g2d.setColor(coloreBordo);
				g2d.draw(contenitore);
			}
			g2d.setColor(c);
			// Text starts inside the padding; after each line the origin moves down by that line's
			// shape height plus INTERLINEA.
			g2d.translate(PADDING_SX, PADDING_SUP);
			synchronized (voci) {
				for(VoceTitolo v :voci) {
					// Null slots are skipped and take no vertical space.
					if (v == null) {
						continue;
					}
					v.disegna(g2d);
					g2d.translate(0, INTERLINEA + v.getShapeTesto(g2d).getBounds2D().getHeight());
				}
			}
			g2d.setColor(c);
			g2d.setTransform(at);
		}

		@Override
		public Collection<Shape> getShapeContenitrici() {
			// Null until a draw has built the box after the last change.
			if (contenitore == null)
				return null;
			Set<Shape> res = new HashSet<>();
			res.add(contenitore);
			return res;
		}

		@Override
		public boolean contenutoInRettangolo(Rectangle2D.Double rect) {
			// The three hit tests return false, so the title never answers selection or hover.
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

		private void setVoce(int n, String s, Font f) {
			synchronized (voci) {
				// Pads with nulls so set(n) is valid: n=2 on an empty list adds three nulls, then
				// replaces index 2. A blank or whitespace-only string stores null, clearing that
				// line.
				while (voci.size() <= n) {
					voci.addLast(null);
				}
				if (!s.trim().isEmpty()) {
					voci.set(n, new VoceTitolo(s, f));
				} else {
					voci.set(n, null);
				}
				// Clearing the cached box forces disegna to re-measure with the new text.
				contenitore = null;
			}
		}

		private void setVoce(int n, String s, Font f, Color c) {
			synchronized (voci) {
				while (voci.size() <= n) {
					voci.addLast(null);
				}
				if (!s.trim().isEmpty()) {
					voci.set(n, new VoceTitolo(s, f, c));
				} else {
					voci.set(n, null);
				}
				contenitore = null;
			}
		}

		private void aggiornaShapeContenitrice(Graphics2D g2d) {
			double larghezza = 0;
			double altezza = PADDING_SUP + PADDING_INF;
			altezza += (isTitoloVuoto() ? 0 : -INTERLINEA);
			synchronized (voci) {
				for (VoceTitolo v : voci) {
					if (v == null)
						continue;
					altezza += v.getShapeTesto(g2d).getBounds2D().getHeight() + INTERLINEA;
					larghezza = Math.max(larghezza, v.getLarghezza(g2d));
				}
			}
			larghezza += PADDING_SX + PADDING_DX;
			contenitore = new RoundRectangle2D.Double(0, 0, larghezza, altezza, raggioSpigoliBordo, raggioSpigoliBordo);
		}

		private void setColoreSfondo(Color c) {
			coloreSfondo = c;
		}

		private void setRaggioSpigoliBordo(double radius) {
			// A new corner radius changes the box, so it is rebuilt on the next draw.
			contenitore = null;
			raggioSpigoliBordo = radius;
		}

		private void setColoreBordo(Color color) {
			coloreBordo = color;
		}

		public class VoceTitolo {

			public String s;
			public Font f;
			public Color c;
			String key;

			private double DISTANZA_ICONA_TESTO = 10;

			protected VoceTitolo(String s, Font f) {
				this(s, f, COLORE_DEFAULT);
			}

			protected VoceTitolo(String s, Font f, Color c) {
				super();
				this.s = s;
				this.f = f;
				this.c = (c == null ? COLORE_DEFAULT : c);
				// Cache key built from class, text, font and colour; the same key also stores a
				// newly built shape.
				key = getClass().getName() + "VoceTitolo" + this.s + this.f + this.c;
			}

			Shape getShapeTesto(Graphics2D g2d) {
				// Reuses the cached outline for this key, otherwise asks the cache to build one
				// from the text and font.
				if (pannelloGrafico.cacheGrafica.contieneShapeTesto(key)) {
					return pannelloGrafico.cacheGrafica.getShapeTesto(key);
				} else {
					return pannelloGrafico.cacheGrafica.creaShapeTesto(s, key, f, g2d);
				}
			}

			double getLarghezza(Graphics2D g2d) {
				Shape shapeTesto = getShapeTesto(g2d);
				return shapeTesto.getBounds2D().getWidth();
			}

			double getAltezzaTesto(Graphics2D g2d) {
				Font oldF = g2d.getFont();
				g2d.setFont(f);
				double altezzaTesto = g2d.getFontMetrics().getHeight();
				g2d.setFont(oldF);
				return altezzaTesto;
			}

			double getMedianaTesto(Graphics2D g2d) {
				Font oldF = g2d.getFont();
				g2d.setFont(f);
				// Half of ascent minus descent; ascent 12 and descent 4 give 4.
				double medianaTesto = (g2d.getFontMetrics().getAscent() - g2d.getFontMetrics().getDescent()) / 2.0;
				g2d.setFont(oldF);
				return medianaTesto;
			}

			double getAltezza(Graphics2D g2d) {
				return getAltezzaTesto(g2d);
			}

			private void disegna(Graphics2D g2d) {
				AffineTransform at = g2d.getTransform();
				Color oldC = g2d.getColor();
				g2d.setColor(c);
				Rectangle2D r = getShapeTesto(g2d).getBounds2D();
				// Text bounds usually start above the baseline at a negative y. Shifting by minus
				// their origin puts the shape's top-left at the current origin, so the line hangs
				// below the pen position.
				g2d.translate(-r.getX(), -r.getY());
				g2d.fill(getShapeTesto(g2d));
				g2d.setColor(oldC);
				g2d.setTransform(at);
			}

		}
	}

}
