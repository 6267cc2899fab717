/*
 * Location label for the graphic timetable: its font comes from the location's type, and it is
 * drawn with near-black text and no shadow or background.
 */
package com.cymelia.orarioGrafico;

import com.cymelia.fondamentali.grafica.EtichettaGrafica;
import com.cymelia.strutture.IDatiLocalita;

import java.awt.Color;
import java.awt.Font;
import java.awt.geom.Point2D;

class EtichettaLocalitaOrarioGrafico extends EtichettaGrafica {
	LayerContenutoOrarioGrafico layerContenutoOrarioGrafico;
	public IDatiLocalita localita;

	public EtichettaLocalitaOrarioGrafico(LayerContenutoOrarioGrafico layerContenutoOrarioGrafico, IDatiLocalita localita, Point2D.Double coordinate, String testo) {
		super(layerContenutoOrarioGrafico, coordinate, testo);
		this.localita = localita;
		// localita must not be null, since its type is read here.
		Font font = localita.getTipo().getFont();
		super.setFont(font);
		mostraOmbra = false;
		mostraSfondo = false;
		foregroundColor = new Color(20, 20, 20);
	}
	}
