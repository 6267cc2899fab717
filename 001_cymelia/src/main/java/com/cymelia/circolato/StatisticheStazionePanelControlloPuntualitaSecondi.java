/*
 * Draws, for each train entry with running data, the delay not exceeded by 50%, 80% and 95% of its
 * runs at its planned time. initialize and updateData filter and sort the list through setLista
 * and then hand the titles to the base class, which builds points with creaSerie and tooltips with
 * getListaTooltip. Both use listCircolato, so point i and tooltip entry i are the same train.
 */
package com.cymelia.circolato;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.interfacciaFile.InterfacciaFile;
import com.cymelia.motoreOrario.InterfacciaOrario;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import org.jfree.data.xy.XYSeries;

/**
 * Punctuality check in seconds: for each train, at its planned time, the delay that 50%, 80% and
 * 95% of its runs do not exceed, one series per percentage.
 */
@SuppressWarnings("serial")
public class StatisticheStazionePanelControlloPuntualitaSecondi extends StatisticheStazionePanelGraficoSerie {

	static final double[] PERCENTUALI = {0.5, 0.8, 0.95};

	/** The entries drawn, shared with the percent check. */
	List<DatoStatisticaStazione> listCircolato = new ArrayList<>();

	public StatisticheStazionePanelControlloPuntualitaSecondi() {
	}

	public void initialize(TrenoBase tb, InterfacciaOrario interfacciaOrario, InterfacciaFile interfacciaFile, ResourceBundle testi,
			List<DatoStatisticaStazione> listCircolato, String title, String dowSubtitle, String plannedDateSubtitle,
			String datesSubtitle, String trainsListSubtitle) {
		// The list must be set before inizializza, which builds the series from it straight away.
		setLista(listCircolato);
		inizializza(interfacciaOrario, interfacciaFile, testi, title, dowSubtitle, plannedDateSubtitle, datesSubtitle,
				trainsListSubtitle);
	}

	void updateData(List<DatoStatisticaStazione> listCircolato, String title, String dowSubtitle, String plannedDateSubtitle,
			String datesSubtitle, String trainsListSubtitle) {
		setLista(listCircolato);
		aggiorna(title, dowSubtitle, plannedDateSubtitle, datesSubtitle, trainsListSubtitle);
	}

	/**
	 * Entries with running data, by planned time, so that the points follow the list order.
	 */
	private void setLista(List<DatoStatisticaStazione> list) {
		// A new list is built on every call; entries with a NaN mean delay are dropped, and a null
		// list gives no points.
		listCircolato = new ArrayList<>();
		if (list != null) {
			for (DatoStatisticaStazione dss : list) {
				if (!Double.isNaN(dss.getRitardoMedio())) {
					listCircolato.add(dss);
				}
			}
		}
		// Each series walks this sorted order, so the tooltip list returned for every series
		// matches its points one by one.
		Collections.sort(listCircolato);
	}

	@Override
	protected List<XYSeries> creaSerie() {
		final List<XYSeries> serie = new ArrayList<>();
		for (double percentuale : PERCENTUALI) {
			// The label comes from the percentage, e.g. 0.95 gives "95%".
			final XYSeries s = new XYSeries(Math.round(percentuale * 100) + "%");
			for (DatoStatisticaStazione dss : listCircolato) {
				s.add(dss.getOrarioPianificato(), dss.getRitardoFinoAPercentuale(percentuale));
			}
			serie.add(s);
		}
		return serie;
	}

	@Override
	protected List<DatoStatisticaStazione> getListaTooltip(int serie) {
		return listCircolato;
	}

	@Override
	protected String getXAxisLabel() {
		return testi.getString("StatisticheStazionePanelGrafico.xAxis");
	}

	@Override
	protected String getYAxisLabel() {
		return testi.getString("StatisticheStazionePanelGrafico.yAxis");
	}
}
