/*
 * Train family holding composition changes, read by index or as a list, plus colour, lengthening
 * flag and RTC calculation time and folder. Through IDatiTreno, a member train can report this
 * family's colour and compositions instead of its own.
 */
package com.cymelia.strutture;

import java.awt.Color;
import java.util.List;

public interface IDatiFamigliaTreni {
	public int getID();
	
	/**
	 * Recupera l'elenco dei cambi composizione per questa famiglia.<br/>
	 */
	public List<IDatiCambioComposizioneFamiglia> getCambiComposizione();
	
	public IDatiCambioComposizioneFamiglia getCambiComposizione(int indice);

	public Color getColor();

	public void setColor(Color color);

	public boolean isAllungamentiCalcolati();
	
	public Long getRTCCalculationTime();

	public String getRTCCalculationFolder();

	public void setRTCCalculationTimeAndFolder(long time, String folder);

	public void resetRTCCalculationTimeAndFolder();
}
