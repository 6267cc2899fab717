/*
 * Composition change of a single train that also acts as a route section, adding composition,
 * rank, weight, length and speed figures, rolling stock and a copy operation to the section's
 * start and end passages.
 */
package com.cymelia.strutture;

import java.util.List;

public interface IDatiCambioComposizioneTreno extends Comparable<IDatiCambioComposizioneTreno>, ISezionePercorsoTreno {

	/**
	 * @deprecated
	 */
	@Deprecated
    public int getIdComposizione();
	
	/**
	 * @see #getSezioneSuccessiva()
	 * @see #getPercorsoLocalitaFine()
	 * @deprecated
	 */
	@Deprecated
	public int getAPassaggio();
	
	public IDatiComposizione getComposizioneModel();
	
    public IDatiComposizione getComposizione();
    public IDatiRango getRango();
    public Double getPesoTrailer();
    public Double getPesoTotale();
    public Double getLunghezzaTrailer();
    public Double getLunghezzaTotale();
    public Double getVelocitaMassima();
    
    /**
     * Deep-copy della composizione.
     */
    public IDatiCambioComposizioneTreno copia();
	/**
	 * Vehicles attached to this change, which DatiTrenoSingolo fills per starting passage through
	 * setRotabiliTreno.
	 */
	public List<IDatiRotabiliTreno> getRotabili();
}
