package com.cymelia.orarioGrafico;

import com.cymelia.fondamentali.grafica.EtichettaGrafica;

import java.awt.Color;
import java.awt.geom.Point2D;

/**
 * Label for a train with no planned schedule; it has the train number as text, with no shadow and
 * no background.
 */
public class EtichettaTrenoOrarioGraficoSenzaPianificato extends EtichettaGrafica
{
	LayerContenutoOrarioGrafico layerContenutoOrarioGrafico;
	String numeroTreno;
	
	private boolean visibile = true;
	
	
	/** Costruttore pubblico. Crea un'istanza della classe Etichetta, ancorata
	 * alle coordinate date e con il numero del treno come testo.*/
	public EtichettaTrenoOrarioGraficoSenzaPianificato(LayerContenutoOrarioGrafico layerContenutoOrarioGrafico, Point2D.Double coordinate, String numeroTreno)
	{
		super(layerContenutoOrarioGrafico, coordinate, numeroTreno, -2, -2);
		// The layerContenutoOrarioGrafico field of this class is never assigned here and stays
		// null.
		setNascondiControlloRotazione(true);
		mostraOmbra = false;
		mostraSfondo = false;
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

}
