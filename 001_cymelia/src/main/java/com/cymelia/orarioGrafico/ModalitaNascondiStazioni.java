package com.cymelia.orarioGrafico;

/**
 * Per capire se basta nascondere l'etichetta o la stazione.
 *
 */
public enum ModalitaNascondiStazioni{
	/**
	 * Se questa è la modalità impostata, vogliamo che nascondere
	 * la stazione vada ad impedire la visualizzazione dell'etichetta
	 * sottesa ma lasci il resto invariato.
	 */
	ETICHETTE,
	/**
	 * Se questa è la modalità impostata, vogliamo che nascondere
	 * la stazione vada ad impedire la visualizzazione della linea
	 * sottesa ma lasci il resto invariato.
	 */
	LINEE,
	/**
	 * Se questa è la modalità impostata si ha intenzione di entrambi
	 * nascondere la linea e l'etichetta.
	 */
	ENTRAMBI, 
	/**
	 * Indica di non nascondere nulla delle stazioni.
	 */
	NESSUNO;
	
	/**
	 * Se sono in modalità di nascondere le etichette
	 * @return
	 */
	public boolean isNascondiEtichette(){
		// ENTRAMBI counts for both labels and lines, and NESSUNO for neither.
		return ETICHETTE.equals(this) || ENTRAMBI.equals(this);
	}
	/**
	 * Se sono in modalità di nascondere le linee
	 * @return
	 */
	public boolean isNascondiLinee(){
		return LINEE.equals(this) || ENTRAMBI.equals(this);
	}
}
