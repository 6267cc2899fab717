package com.cymelia.strutture;

/**
 * Vehicle of a given {@link DatiCambioComposizioneTreno}.
 */
public interface IDatiRotabiliTreno extends Comparable<IDatiRotabiliTreno> {
	public int getIndice();
	public IDatiRotabile getRotabile();
}
