/*
 * Snapshot of the scenario-comparison panel's settings, held in plain public fields. The
 * no-argument constructor gives empty sets and null strings, while the second copies each widget's
 * current selection or text from a ConfrontoScenari. The sets are separate HashSets filled with
 * addAll, so later changes to the panel's selections do not alter them. Delay bounds, time
 * division, start, span and indicators are kept as raw text, not parsed.
 */
package com.cymelia.circolato;

import java.util.HashSet;
import java.util.Set;

import javax.swing.JCheckBox;

class ImpostazioniConfrontoScenari {
	// classe per salvare le impostazioni della gestione confronto scenari
	
	// criteri a sinistra
	public String tipoCodice;
	public int indiceTipoAnalisi;
	public int indiceTipoStatistica;
	public Set<String> corridoiSelezionati;
	public Set<String> arriviSelezionati;
	public Set<String> partenzeSelezionate;
	public Set<String> fermateSelezionate;
	
	// titolo grafico
	public boolean isTitoloCorridoioNome;
	public boolean isTitoloCorridoioStandard;
	public boolean isTitoloCorridoioCustom;
	public String titoloCorridoioCustom;

	// arriviSoste
	public String minArrDelay;
	public String maxArrDelay;
	
	// localita
	public String localitaSelezionata;
	public Set<String> localitaSelezionate;
	
	// tabSuddivisione
	public String timeDivision;
	public String begin;
	public String timeSpan;
	public boolean isArrival;
	public boolean isDeparture;
	public boolean isStop;
	
	// statIndex
	public String indicatoreI;
	public String indicatoriI;
	public boolean isMean;
	public boolean isNotNegativeMean;

	public ImpostazioniConfrontoScenari() {
		corridoiSelezionati = new HashSet<String>();
		arriviSelezionati = new HashSet<String>();
		partenzeSelezionate = new HashSet<String>();
		fermateSelezionate = new HashSet<String>();
		localitaSelezionate = new HashSet<String>();
	}
	
	public ImpostazioniConfrontoScenari(ConfrontoScenari cs) {
		// Runs first so the five sets exist before addAll fills them.
		this();
		
		tipoCodice = (String) cs.jComboBoxTipiCodice.getSelectedItem();
		indiceTipoAnalisi = cs.jTabbedTipoAnalisi.getSelectedIndex();
		indiceTipoStatistica = cs.jTabbedTipoStatistica.getSelectedIndex();
		corridoiSelezionati.addAll(cs.jListCorridoi.getSelectedValuesList());
		arriviSelezionati.addAll(cs.tableModelSelezioneStatisticheLocalita.getListaArrivi());
		partenzeSelezionate.addAll(cs.tableModelSelezioneStatisticheLocalita.getListaPartenze());
		fermateSelezionate.addAll(cs.tableModelSelezioneStatisticheLocalita.getListaFermate());
		isTitoloCorridoioNome = cs.isTitoloCorridoioNome();
		isTitoloCorridoioStandard = cs.isTitoloCorridoioStandard();
		String titoloCustom = cs.getTitoloCorridoioCustomSeSelezionato();
		// A null custom title means none is selected; the flag records this and the title is
		// stored as an empty string instead of null.
		isTitoloCorridoioCustom = (titoloCustom != null);
		titoloCorridoioCustom = (titoloCustom != null ? titoloCustom : "");
		// The minimum comes from the Bottom field and the maximum from the Top field.
		minArrDelay = cs.jTextArriviSosteBottom.getText();
		maxArrDelay = cs.jTextArriviSosteTop.getText();
		localitaSelezionata = (String)cs.jComboBoxLocalita.getSelectedItem();
		// The station list holds checkboxes, and only their label text is kept.
		for(JCheckBox jc : cs.jListStazioni.getSelectedValuesList())
			localitaSelezionate.add(jc.getText());
		timeDivision = cs.jTextDivisione.getText();
		begin = cs.jTextOraInizio.getText();
		timeSpan = cs.jTextDurata.getText();
		isArrival = cs.jRadioButtonArrivo.isSelected();
		isDeparture = cs.jRadioButtonPartenza.isSelected();
		isStop = cs.jRadioButtonSosta.isSelected();
		indicatoreI = cs.jTextIndicatoreI.getText();
		indicatoriI = cs.jTextIndicatoriI.getText();
		isMean = cs.jRadioButtonMedia.isSelected();
		isNotNegativeMean = cs.jRadioButtonMediaNN.isSelected();
	}
		
}
