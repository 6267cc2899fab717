package com.cymelia.main;

import javax.swing.JCheckBox;

/**
 * Form delle impostazioni di salvataggio: se le impostazioni e i valori salvati dei moduli sono
 * scritti all'uscita dal programma.
 */
public class OpzioniSalvataggi extends FinestraOpzioni {

	private final JCheckBox jCheckBoxSalvaAllUscita;

	public OpzioniSalvataggi(TrenoMain trenoMain) {
		super(trenoMain, "OpzioniSalvataggi.titolo");
		jCheckBoxSalvaAllUscita = new JCheckBox(testi.getString("OpzioniSalvataggi.salvaAllUscita"));
		aggiungiRiga(null, jCheckBoxSalvaAllUscita);
	}

	@Override
	protected void carica() {
		// This is the flag terminaApplicazione checks before writing the settings; with it off,
		// changes are not written on exit.
		jCheckBoxSalvaAllUscita.setSelected(TrenoMain.defaultData.isSalvaAllUscita());
	}

	@Override
	protected void salva() {
		TrenoMain.defaultData.setSalvaAllUscita(jCheckBoxSalvaAllUscita.isSelected());
	}
}
