package com.cymelia.fondamentali.grafica.layers.geo;

/**
 * Qualunque oggetto che listener di questa classe vuole ricevere la notifica delle necessità di ridisegnare il layer geografico.
 */
public interface LayerChangeListener
{
	/**
	 * This is called after a change that means the geographic layer must be redrawn, for example
	 * after the map type changes.
	 */
	void layerChanged();
}
