package com.cymelia.circolato;

import java.util.ArrayList;
import java.util.List;

import org.jfree.data.xy.XYSeries;

/**
 * Punctuality check in percent: for each train, at its planned time, the percentage of its runs
 * with a delay of at most 1, 3 and 5 minutes, one series per threshold; the entries are those of
 * the check in seconds.
 */
@SuppressWarnings("serial")
public class StatisticheStazionePanelControlloPuntualitaPercentuale extends StatisticheStazionePanelControlloPuntualitaSecondi {

	/**
	 * 1, 3 and 5 minutes, in seconds; the series are labelled "≤ 1 min" and so on.
	 */
	static final int[] SOGLIE = {60, 180, 300};

	public StatisticheStazionePanelControlloPuntualitaPercentuale() {
	}

	@Override
	protected List<XYSeries> creaSerie() {
		final List<XYSeries> serie = new ArrayList<>();
		for (int soglia : SOGLIE) {
			final XYSeries s = new XYSeries("\u2264 " + soglia / 60 + " min");
			for (DatoStatisticaStazione dss : listCircolato) {
				// Scaled by 100 for the percent axis.
				s.add(dss.getOrarioPianificato(), 100.0 * dss.getPercentileFinoARitardo(soglia));
			}
			serie.add(s);
		}
		return serie;
	}

	@Override
	protected String getYAxisLabel() {
		return testi.getString("StatisticheStazionePanelGrafico.yAxisPercentuale");
	}
}
