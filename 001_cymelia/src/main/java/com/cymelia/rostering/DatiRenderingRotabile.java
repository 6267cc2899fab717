package com.cymelia.rostering;

//dati di rendering di un rotabile nei turni rostering
public class DatiRenderingRotabile {
	/**
	 * Distance and time are kept separately for train runs and for invio runs, as kilometres and
	 * seconds.
	 */
	int idRotabile;
	
	double kmPercorsoTreno;
	int secondiViaggioTreno;
	
	double kmPercorsoInvio;
	int secondiViaggioInvio;
}
