package com.cymelia.micro.distribuzioni;

import com.cymelia.ot.distribuzioni.DistribuzioniTreeGroupIcon;

import java.awt.Color;

/**
 * Quadratino pieno del colore del bundle di treni, con un bordo del secondo colore se dato: lo
 * stesso dei gruppi di ritardo delle distribuzioni OT.
 */
class TrainBundlesTreeGroupIcon extends DistribuzioniTreeGroupIcon
{
	/**
	 * Adds nothing to DistribuzioniTreeGroupIcon; it gives this package its own icon type.
	 */
	TrainBundlesTreeGroupIcon(Color colore, Color coloreBordo)
	{
		super(colore, coloreBordo);
	}
}
