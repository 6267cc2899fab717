package com.cymelia.orarioGrafico;

import com.cymelia.fondamentali.grafica.Defaults;
import com.cymelia.fondamentali.grafica.EtichettaGrafica;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;

/**
 * Label showing a train number in the circulated-line view, with a white background colour and
 * near-black text.
 */
public class EtichettaTrenoOrarioGraficoCircolato extends EtichettaGrafica
{
	LayerContenutoOrarioGrafico layerContenutoOrarioGrafico;
	String numeroTreno;
	
	private boolean visibile = true;
	
	
	/** Costruttore pubblico. Crea un'istanza della classe Etichetta, dando
	 * in input un riferimento al LayerContenuto, le coordinate del punto
	 * a cui l'etichetta deve apparire ancorata e una stringa di testo da
	 * utilizzare come testo principale dell'etichetta.*/
	public EtichettaTrenoOrarioGraficoCircolato(LayerContenutoOrarioGrafico layerContenutoOrarioGrafico, Point2D.Double coordinate, String numeroTreno)
	{
		super(layerContenutoOrarioGrafico, coordinate, numeroTreno, -2, -2);
		// Unlike the other two label classes, this one stores the layer reference in its own
		// field, which would otherwise stay null.
		this.layerContenutoOrarioGrafico = layerContenutoOrarioGrafico;
		setNascondiControlloRotazione(true);
		mostraOmbra = false;
		mostraSfondo = false;
		// Background colour is set even though mostraSfondo is false, so it takes effect only if
		// the background is later turned on.
		backgroundColor = Color.WHITE;
		foregroundColor = new Color(20, 20, 20);
		this.numeroTreno = numeroTreno;
	}

	boolean isVisibile()
	{
		return visibile;
	}

	void setVisibile(boolean valore)
	{
		visibile = valore;
	}

	/**
	 * Override that only delegates to the superclass; it is kept as the hook for drawing specific
	 * to this label.
	 */
	@Override
	public void disegna(Graphics2D g2d, Defaults.TipoRappresentazione tipoRappresentazione)
	{
		super.disegna(g2d, tipoRappresentazione);
	}

}
