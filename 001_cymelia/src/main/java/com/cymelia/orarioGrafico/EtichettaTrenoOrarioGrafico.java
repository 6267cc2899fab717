package com.cymelia.orarioGrafico;

import com.cymelia.fondamentali.grafica.EtichettaGrafica;
import com.cymelia.motoreOrario.strutture.IDTreno;

import java.awt.Color;
import java.awt.geom.Point2D;

/**
 * Label anchored to a train line in the graphic timetable; it carries the train id so the label
 * can be tied back to its train.
 */
public class EtichettaTrenoOrarioGrafico extends EtichettaGrafica
{
	LayerContenutoOrarioGrafico layerContenutoOrarioGrafico;
	/**Id del treno a cui appartiene questa etichetta*/
	IDTreno idTreno;
	
	private boolean visibile = true;
	
	
	/** Costruttore pubblico. Crea un'istanza della classe Etichetta, dando
	 * in input un riferimento al LayerContenuto, le coordinate del punto
	 * a cui l'etichetta deve apparire ancorata e una stringa di testo da
	 * utilizzare come testo principale dell'etichetta.*/
	public EtichettaTrenoOrarioGrafico(LayerContenutoOrarioGrafico layerContenutoOrarioGrafico, IDTreno idTreno, Point2D.Double coordinate, String testo)
	{
		// The two -2 arguments are passed unchanged to EtichettaGrafica; the label is drawn with
		// no shadow, no background and black text.
		super(layerContenutoOrarioGrafico, coordinate, testo, -2, -2);
		this.idTreno = idTreno;
		setNascondiControlloRotazione(true);
		mostraOmbra = false;
		mostraSfondo = false;
		foregroundColor = Color.BLACK;
	}

	/**
	 * The visibility flag is kept only here and is independent of any visibility state in
	 * EtichettaGrafica.
	 */
	boolean isVisibile()
	{
		return visibile;
	}

	void setVisibile(boolean valore)
	{
		visibile = valore;
	}

}
