package com.cymelia.rostering;

import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.IDatiCambioComposizioneTreno;

/**
 * Oggetto che rappresenta il blocco di circolazione di un treno formato da una composizione per il ciclo 
 * di rostering rotazioni
 *
 */
class ComposizioneTrenoOraria implements ComposizioneOraria {

	private IDTreno idTreno;
	private IDatiCambioComposizioneTreno datiCambioComposizione;
	private int orarioInizio;
	private int orarioFine; 
	/**
	 * The arrival passage is stored here, while the departure passage is read from
	 * datiCambioComposizione.
	 */
	private final int aPassaggio;
	
	/**
	 * Costruttore
	 * @param idTreno
	 * @param datiCambioComposizione
	 * @param aPassaggio passaggio di arrivo
	 * @param orarioInizio
	 * @param orarioFine
	 */
	public ComposizioneTrenoOraria(
			IDTreno idTreno,
			IDatiCambioComposizioneTreno datiCambioComposizione,
			int aPassaggio,
			
			int orarioInizio,
			int orarioFine

			){
		this.idTreno = idTreno;
		this.datiCambioComposizione = datiCambioComposizione;
		this.aPassaggio = aPassaggio;
		
		// The times come from the caller and are not derived from the composition data.
		this.orarioInizio = orarioInizio;
		this.orarioFine = orarioFine;
		
		
		
	}

	public IDTreno getIdTreno() {
		return idTreno;
	}

	public IDatiCambioComposizioneTreno getDatiCambioComposizione() {
		return datiCambioComposizione;
	}

	@Override
	public int getOrarioInizio() {
		return orarioInizio;
	}

	@Override
	public int getOrarioFine() {
		return orarioFine;
	}

	/**
	 * This value comes from the composition change data, unlike getAPassaggio, which was given to
	 * the constructor.
	 */
	public int getDaPassaggio() {
		return datiCambioComposizione.getDaPassaggio();
	}

	public int getAPassaggio() {
		return aPassaggio;
	}

	@Override
	public int compareTo(ComposizioneOraria o) {
		// Order is start time, then numeric train id when both objects are train blocks. Against a
		// manoeuvre with the same start, this block sorts first.
		if (orarioInizio != o.getOrarioInizio())
			return orarioInizio - o.getOrarioInizio();
		else if (o instanceof ComposizioneTrenoOraria){
			return this.getIdTreno().getIDTreno() - ((ComposizioneTrenoOraria)o).getIdTreno().getIDTreno(); //se orarioInizio è uguale...
		}
		else
			return -1;
	}
	
}
