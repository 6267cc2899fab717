/*
 * Builds and paints the chart outline of one train on a graphic timetable layer. Callers feed
 * paths through addPath, each under a string descriptor, and every path is stroked twice: once
 * with a stroke picked from the train's collection and the optional fixed width, which is drawn,
 * and once with a 4-unit stroke, whose outline getShapeContenitrici returns as the selectable
 * area. disegna fills one of the two sets, depending on the representation, optionally with a
 * per-descriptor MultiColorPainter, and then draws the arc and location selectors. clearShape
 * drops only the geometry, keeping painters and selectors.
 */
package com.cymelia.orarioGrafico;

import com.cymelia.fondamentali.StrokeParser;
import com.cymelia.fondamentali.grafica.Defaults;
import com.cymelia.fondamentali.grafica.OggettoGrafico;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.viste.DatiPercorso;
import com.cymelia.strutture.DatiCollezione;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class TrenoOrarioGrafico extends OggettoGrafico
{
	IDTreno idTreno;
	LayerContenutoOrarioGrafico layerContenutoOrarioGrafico;
	/**
	 * Fixed 4-unit stroke that turns each path into the wider outline stored in
	 * mapShapesSelezionabili.
	 */
	Stroke strokeIngrossamento;
	
	/**
	 * The three maps share the same descriptor keys, so a painter applies to the shapes added
	 * under its descriptor.
	 */
	Map<String, Shape> mapShapesDaDisegnare;
	Map<String, Shape> mapShapesSelezionabili;
	Map<String, MultiColorPainter> mapPainters;
	
	private BasicStroke strokeDefault;
	/**
	 * Null means no override; when set, it replaces the width of whichever stroke
	 * getStrokeForIdCollezione picks.
	 */
	private Float spessoreFisso;
	
	//	Elementi di disegno:
	TreeMap<DatiPercorso, SelettoreArcoOrarioGrafico> selettoriArchi;
	TreeMap<DatiPercorso, SelettoreLocalitaOrarioGrafico> selettoriLocalita;
	
	public TrenoOrarioGrafico(LayerContenutoOrarioGrafico layer, IDTreno idTreno)
	{
		super(layer);
		this.strokeIngrossamento = new BasicStroke(4);
		this.mapShapesDaDisegnare = new HashMap<>();
		this.mapShapesSelezionabili = new HashMap<>();
		this.mapPainters = new HashMap<>();
		this.strokeDefault = new BasicStroke(1F);
		this.spessoreFisso = null;
		this.selettoriArchi = new TreeMap<>();
		this.selettoriLocalita = new TreeMap<>();
		this.layerContenutoOrarioGrafico = layer;
		this.idTreno = idTreno;
		// The train outline cannot be rotated or moved as a graphic object, and the rotation
		// handle is hidden.
		this.setIsRotabile(false);
		this.setNascondiControlloRotazione(true);
		this.setIsTraslabile(false);
	}
	
	/**
	 * Read only when addPath builds shapes, so outlines already built keep their old width until
	 * they are added again.
	 */
	public void setSpessoreFisso(Float spessore)
	{
		this.spessoreFisso = spessore;
	}
	
	@Override
	public void disegna(Graphics2D g2d, Defaults.TipoRappresentazione tipoRappresentazione)
	{
		if (this.mapShapesDaDisegnare == null || this.mapShapesDaDisegnare.isEmpty()) return;
		
		Color cToSet = this.layerContenutoOrarioGrafico.getColoreTreno(this.idTreno);
		// With no colour for this train from the layer, nothing is drawn, not even the selectors.
		if (cToSet == null) return;
		Color c = g2d.getColor();
		g2d.setColor(cToSet);
		
		// Any representation other than STANDARD fills the 4-unit selectable outlines instead of
		// the drawn ones.
		if(tipoRappresentazione == Defaults.TipoRappresentazione.STANDARD)
		{
			for(Map.Entry<String, Shape> e : this.mapShapesDaDisegnare.entrySet())
			{
				String descrittore = e.getKey();
				Shape shape = e.getValue();

				// The paint is restored only in multicolour mode, the only case where it may have
				// been replaced; descriptors without a painter fill in the train colour.
				Paint p = g2d.getPaint();
				if(layerContenutoOrarioGrafico.mostraPathMulticolore)
				{
					MultiColorPainter multiColorPainter = this.mapPainters.getOrDefault(descrittore, null);
					if(multiColorPainter != null) g2d.setPaint(multiColorPainter);
				}
				g2d.fill(shape);
				if(layerContenutoOrarioGrafico.mostraPathMulticolore) g2d.setPaint(p);
			}
		}
		else
		{
			for(Map.Entry<String, Shape> e : this.mapShapesSelezionabili.entrySet())
			{
				String descrittore = e.getKey();
				Shape shape = e.getValue();

				Paint p = g2d.getPaint();
				if(layerContenutoOrarioGrafico.mostraPathMulticolore)
				{
					MultiColorPainter multiColorPainter = this.mapPainters.getOrDefault(descrittore, null);
					if(multiColorPainter != null) g2d.setPaint(multiColorPainter);
				}
				g2d.fill(shape);
				if(layerContenutoOrarioGrafico.mostraPathMulticolore) g2d.setPaint(p);
			}
		}
		// Selectors are always drawn in STANDARD, whatever representation was requested.
		for(SelettoreArcoOrarioGrafico s : this.selettoriArchi.values())
		{
			s.disegna(g2d, Defaults.TipoRappresentazione.STANDARD);
		}		
		for(SelettoreLocalitaOrarioGrafico s : this.selettoriLocalita.values())
		{
			s.disegna(g2d, Defaults.TipoRappresentazione.STANDARD);
		}		
		// Restores the colour saved before drawing, so later drawing on the same Graphics2D is
		// unaffected.
		g2d.setColor(c);
	}

	@Override
	public Collection<Shape> getShapeContenitrici()
	{
		// A live view of the current map; after clearShape it still refers to the old, discarded
		// map.
		return this.mapShapesSelezionabili.values();
	}

	/**
	 * Painters and selectors survive, so a rebuilt path under the same descriptor keeps its
	 * painter.
	 */
	void clearShape()
	{
		this.mapShapesDaDisegnare = new HashMap<>();
		this.mapShapesSelezionabili = new HashMap<>();
	}

	void addPath(String descrittore, GeneralPath gp)
	{
		// The collection is looked up on every call, so each path uses the train's collection at
		// the time it is added.
		int idCollezione = this.layerContenutoOrarioGrafico.interfacciaTreni.getCollezioneTreno(this.idTreno);
		Stroke s = getStrokeForIdCollezione(idCollezione);
		// A repeated descriptor replaces both earlier shapes.
		this.mapShapesDaDisegnare.put(descrittore, s.createStrokedShape(gp));
		this.mapShapesSelezionabili.put(descrittore, this.strokeIngrossamento.createStrokedShape(gp));
	}
	
	/**
	 * Collection 0, an unknown collection and a collection without a stroke all fall back to the
	 * 1-unit default. With a fixed width of 2.5, the chosen stroke is turned into text, its width
	 * is set to 2.5 and it is parsed back into a Stroke.
	 */
	private Stroke getStrokeForIdCollezione(int idCollezione)
	{
		if(idCollezione == 0) 
		{
			return this.spessoreFisso == null ? this.strokeDefault : StrokeParser.parse(StrokeParser.setStrokeWidth(StrokeParser.toString(this.strokeDefault), this.spessoreFisso));
		}
		DatiCollezione dc = this.layerContenutoOrarioGrafico.mapCollezioni.get(idCollezione);
		if (dc == null || dc.stroke == null)
		{
			return this.spessoreFisso == null ? this.strokeDefault : StrokeParser.parse(StrokeParser.setStrokeWidth(StrokeParser.toString(this.strokeDefault), this.spessoreFisso));
		}
		else
		{
			return this.spessoreFisso == null ? StrokeParser.parse(dc.stroke) : StrokeParser.parse(StrokeParser.setStrokeWidth(dc.stroke, this.spessoreFisso));
		}
	}

	/**
	 * Replaces any painter already held for the descriptor; it is used only while the layer's
	 * mostraPathMulticolore is on.
	 */
	void addMultiColorPainter(String descrittore, MultiColorPainter gpPainter)
	{
		this.mapPainters.put(descrittore, gpPainter);
	}	

}
