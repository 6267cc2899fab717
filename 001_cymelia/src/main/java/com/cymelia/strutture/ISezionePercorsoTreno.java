package com.cymelia.strutture;

/**
 * Astrazione del concetto di "cosa fa un treno da A ad B".<br/>
 * La semantica di A e B dipende dall'implementazione - possono valere 'inizio' e 'fine' del treno, 
 * o inizio e fine di un cambio di composizione per treni singoli, o inizio e fine di una periodicità
 * dell'evento treno.
 */
public interface ISezionePercorsoTreno {
    /**
     * Coincide col passaggio di percorso localita di partenza.
     */
	public int getDaPassaggio();
	
	/**
	 * Passaggio col percorso localita' dal quale inizia la sezione.
	 */
	public DatiPercorsoLocalita getPercorsoLocalitaInizio();
	
	/**
	 * Passaggio col percorso localita' dal quale finisce la sezione.
	 */
	public DatiPercorsoLocalita getPercorsoLocalitaFine();
	
	/**
	 * Sezione precedente a questa.
	 */
	public ISezionePercorsoTreno getSezionePrecedente();
	
	/**
	 * Sezione successiva a questa.
	 */
	public ISezionePercorsoTreno getSezioneSuccessiva();
}
