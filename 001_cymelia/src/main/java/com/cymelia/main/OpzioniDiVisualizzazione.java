/*
 * Form choosing the program's appearance. Combo item i shows the text of CHIAVI_ASPETTI[i] and
 * stands for ASPETTI[i], so the selected index links shown text and stored value.
 */
package com.cymelia.main;

import javax.swing.JComboBox;
import javax.swing.JLabel;

/**
 * Form delle opzioni di visualizzazione: l'aspetto del programma (quello del sistema, chiaro o
 * scuro), che vale dal prossimo avvio.
 */
public class OpzioniDiVisualizzazione extends FinestraOpzioni {

	public static final String ASPETTO_SISTEMA = "Sistema";
	public static final String ASPETTO_CHIARO = "Chiaro";
	public static final String ASPETTO_SCURO = "Scuro";
	/**
	 * ASPETTI and CHIAVI_ASPETTI must keep the same length and order.
	 */
	private static final String[] ASPETTI = { ASPETTO_SISTEMA, ASPETTO_CHIARO, ASPETTO_SCURO };
	private static final String[] CHIAVI_ASPETTI = { "OpzioniDiVisualizzazione.aspettoSistema",
			"OpzioniDiVisualizzazione.aspettoChiaro", "OpzioniDiVisualizzazione.aspettoScuro" };

	private final JComboBox<String> jComboBoxAspetto = new JComboBox<>();

	public OpzioniDiVisualizzazione(TrenoMain trenoMain) {
		super(trenoMain, "OpzioniDiVisualizzazione.titolo");
		for (String chiave : CHIAVI_ASPETTI)
			jComboBoxAspetto.addItem(testi.getString(chiave));
		aggiungiRiga("OpzioniDiVisualizzazione.aspetto", jComboBoxAspetto);
		aggiungiRiga(null, new JLabel(testi.getString("OpzioniDiVisualizzazione.riavvio")));
	}

	@Override
	protected void carica() {
		// Index 0 is selected first, so a stored value matching none of ASPETTI shows the system
		// appearance, and OK then stores ASPETTO_SISTEMA.
		jComboBoxAspetto.setSelectedIndex(0);
		for (int i = 0; i < ASPETTI.length; i++) {
			if (ASPETTI[i].equals(TrenoMain.defaultData.getAspetto()))
				jComboBoxAspetto.setSelectedIndex(i);
		}
	}

	@Override
	protected void salva() {
		TrenoMain.defaultData.setAspetto(ASPETTI[jComboBoxAspetto.getSelectedIndex()]);
	}
}
