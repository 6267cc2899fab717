/*
 * A demo drawing layer holding two fixed objects: a rounded square rotated by 45 degrees and a
 * text label rotated by 60 degrees. Area selection checks each object against the rectangle and
 * adds the ones that match to the layer's selection. Hover checks the cursor against the label
 * first, then the square. Drawing sets a font, asks the panel's graphics cache for a text shape,
 * then draws both objects in standard mode.
 */
package com.cymelia.fondamentali.grafica.test;

import com.cymelia.fondamentali.grafica.Defaults;
import com.cymelia.fondamentali.grafica.EtichettaGrafica;
import com.cymelia.fondamentali.grafica.LayerGrafico;
import com.cymelia.fondamentali.grafica.OggettoGrafico;
import com.cymelia.fondamentali.grafica.PannelloGrafico;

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
import java.util.Set;

public class LayerTest extends LayerGrafico
{
	TestOggettoGrafico tog;
	EtichettaGrafica eg;
	
	public LayerTest(PannelloGrafico pannelloGrafico)
	{
		super(pannelloGrafico);
		// The back buffer must stay on here because updateOggettiHover checks isUsaBackBuffer to
		// decide whether to shift the cursor position.
		setUsaBackBuffer(true);
		
		tog = new TestOggettoGrafico(this);
		tog.ruota(Math.PI/4);
		
		// The label sits at (-200,-200) in layer coordinates and is turned by PI/3, which is 60
		// degrees.
		eg = new EtichettaGrafica(this, new Point2D.Double(-200,-200), "Test layer");
		eg.setAngolo(Math.PI/3);
	}
	
	@Override
	public Collection<OggettoGrafico> selezionaArea(Rectangle2D.Double rettangoloSelezione, boolean contenutoCompletamente)
	{
		// With contenutoCompletamente the object must lie wholly inside the rectangle; without it,
		// any overlap is enough. Objects that are already selected are never removed here.
		if( (contenutoCompletamente && tog.contenutoInRettangolo(rettangoloSelezione))
			|| (!contenutoCompletamente && tog.intersecaRettangolo(rettangoloSelezione)))
		{
			addOggettoSelezionato(tog);
		}
		
		if( (contenutoCompletamente && eg.contenutoInRettangolo(rettangoloSelezione))
			|| (!contenutoCompletamente && eg.intersecaRettangolo(rettangoloSelezione)))
		{
			addOggettoSelezionato(eg);
		}
		
		return getOggettiSelezionati();
	}

	@Override
	public void disegna(Graphics2D g2d)
	{
		Font f = g2d.getFont();
		g2d.setFont(new Font("Quicksand", Font.BOLD, 24));
		// The font captured before the change, not the bold 24-point one, is the one passed to the
		// cache.
		pannelloGrafico.cacheGrafica.creaShapeTesto("Test layer","Test layer",f,g2d);
		tog.disegna(g2d, Defaults.TipoRappresentazione.STANDARD);
		eg.disegna(g2d, Defaults.TipoRappresentazione.STANDARD);
	}

	@Override
	public boolean isPrintable()
	{
		return true;
	}

	@Override
	public boolean isOggettiGraficiModificati()
	{
		return false;
	}

	@Override
	public void close()
	{
	}

	@Override
	public Collection<OggettoGrafico> updateOggettiHover()
	{
		Point2D.Double pMouse = getPosizioneHoverCursore();
		// With the back buffer on, the cursor is shifted by the panel size. For example, a panel
		// of 800x600 and a cursor at (900,700) give (100,100).
		if(pMouse != null && isUsaBackBuffer())
		{
			pMouse.x -= pannelloGrafico.getWidth();
			pMouse.y -= pannelloGrafico.getHeight();
		}
		if(pMouse == null)
		{
			clearOggettiHover();
			return new HashSet<>();
		}

		// The label is tested first, so where the two objects overlap only the label is hovered.
		// The hover set never holds more than one object.
		if(eg.contienePunto(pMouse))
		{
			Set<OggettoGrafico> s = new HashSet<>();
			s.add(eg);
			setOggettiHover(s);
			return s;
		}
		
		else if(tog.contienePunto(pMouse))
		{
			Set<OggettoGrafico> s = new HashSet<>();
			s.add(tog);
			setOggettiHover(s);
			return s;
		}
		
		clearOggettiHover();
		return new HashSet<>();
	}
	
	class TestOggettoGrafico extends OggettoGrafico
	{
		/**
		 * A 200x200 square centred on the origin, with corner arcs of 10.
		 */
		RoundRectangle2D.Double rr = new RoundRectangle2D.Double(-100,-100,200,200,10,10);

		public TestOggettoGrafico(LayerGrafico l)
		{
			super(l);
		}

		@Override
		public void disegna(Graphics2D g2d, Defaults.TipoRappresentazione tipoRappresentazione)
		{
			// The caller's transform and colour are saved and restored at the end, so the object's
			// transform does not leak into later drawing.
			AffineTransform at = g2d.getTransform();
			g2d.transform(getTransform());
			Color c = g2d.getColor();
			
			switch(tipoRappresentazione)
			{
				case EVIDENZIATO:
				{
					g2d.setColor(Defaults.coloreRiempimentoEvidenziato);
					break;
				}
				case SELEZIONATO:
				{
					g2d.setColor(Defaults.coloreRiempimentoSelezionato);
					break;
				}
				default :
				{
					// Translucent yellow, alpha 100 of 255. The dark outline drawn below is the
					// same in every mode.
					g2d.setColor(new Color(255,255,0,100));
					break;
				}
			}
			
			g2d.fill(rr);
			g2d.setColor(new Color(40,40,40,200));
			g2d.draw(rr);
			
			g2d.setColor(c);
			g2d.setTransform(at);
		}

		@Override
		public Collection<Shape> getShapeContenitrici()
		{
			// Because rr is set when it is declared, this returns a one-element set unless the
			// field is later cleared.
			if(rr == null)
			{
				return null;
			}
			else
			{
				Set<Shape> res = new HashSet<>();
				res.add(rr);
				return res;
			}
		}
		
	}
}
