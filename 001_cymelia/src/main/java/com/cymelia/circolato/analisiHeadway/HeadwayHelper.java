package com.cymelia.circolato.analisiHeadway;

import com.cymelia.circolato.CircolatoHelper;

import java.text.MessageFormat;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * Calculations on a distribution of headways (headway in seconds to number of occurrences): those
 * of the running-data helper, opened to this package, and the headway report.
 */
class HeadwayHelper extends CircolatoHelper {

	/**
	 * These overrides only call the base class; declaring them in this package makes them callable
	 * by the classes here.
	 */
	@Override
	protected Map<Integer, Number> arrotonda(Map<Integer, Integer> circolato, int arrotondamento, int taglioCode) {
		return super.arrotonda(circolato, arrotondamento, taglioCode);
	}

	@Override
	protected Map<Integer, Number> cumulativo(Map<Integer, Number> circolato, int arrotondamento) {
		return super.cumulativo(circolato, arrotondamento);
	}

	@Override
	protected Map<Integer, Number> percentuale(Map<Integer, Number> circolato) {
		return super.percentuale(circolato);
	}

	@Override
	protected int media() {
		return super.media();
	}

	@Override
	protected int mediana() {
		return super.mediana();
	}

	@Override
	protected String calcolaSoglia(Map<Integer, Integer> circolato, String elencoSoglie) {
		return super.calcolaSoglia(circolato, elencoSoglie);
	}

	@Override
	protected String calcolaPercentualiRitardo(Map<Integer, Integer> circolato, String elencoPercentuali) {
		return super.calcolaPercentualiRitardo(circolato, elencoPercentuali);
	}

	/**
	 * Report of the headways counted by the last arrotonda: their number, mean, median and standard
	 * deviation in seconds; empty when there are none.
	 */
	protected String statisticheHeadway(Map<Integer, Integer> headways, ResourceBundle testi) {
		// The headways argument is not read: the count, deviazioneStandard and the values behind
		// media and mediana are inherited state, so arrotonda must run on the same distribution
		// first.
		if (numeroTreniVisualizzati == 0) {
			return "";
		}
		return MessageFormat.format(testi.getString("HeadwayHelper.statistiche"), numeroTreniVisualizzati, media(),
				mediana(), deviazioneStandard);
	}
}
