/*
 * Read-only view of one composition change of a train family over a passage range, with its
 * composition, rank, weight, length and speed figures; changes are mutually comparable.
 */
package com.cymelia.strutture;

public interface IDatiCambioComposizioneFamiglia extends Comparable<IDatiCambioComposizioneFamiglia> {
	public int getDaPassaggio();
	public int getAPassaggio();
	public IDatiComposizione getComposizione();
    public IDatiRango getRango();
    public Double getPesoTrailer();
    public Double getPesoTotale();
    public Double getLunghezzaTrailer();
    public Double getLunghezzaTotale();
    public Double getVelocitaMassima();
	
    /**
     * Deep-copy
     */
    public IDatiCambioComposizioneFamiglia copia();
}
