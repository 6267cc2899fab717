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
 * Punctuality check in percent: for each train, at its planned time, the percentage of its runs
 * with a delay of at most 1, 3 and 5 minutes, one series per threshold.
 */
@SuppressWarnings("serial")
public class StatisticheStazionePanelControlloPuntualitaPercentuale extends StatisticheStazionePanelGraficoSerie {

	static final int[] SOGLIE = {60, 180, 300};

	private List<DatoStatisticaStazione> listCircolato = new ArrayList<>();

	public StatisticheStazionePanelControlloPuntualitaPercentuale() {
	}

	public void initialize(TrenoBase tb, InterfacciaOrario interfacciaOrario, InterfacciaFile interfacciaFile, ResourceBundle testi,
			List<DatoStatisticaStazione> listCircolato, String title, String dowSubtitle, String plannedDateSubtitle,
			String datesSubtitle, String trainsListSubtitle) {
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
		listCircolato = new ArrayList<>();
		if (list != null) {
			for (DatoStatisticaStazione dss : list) {
				if (!Double.isNaN(dss.getRitardoMedio())) {
					listCircolato.add(dss);
				}
			}
		}
		Collections.sort(listCircolato);
	}

	@Override
	protected List<XYSeries> creaSerie() {
		final List<XYSeries> serie = new ArrayList<>();
		for (int soglia : SOGLIE) {
			final XYSeries s = new XYSeries("\u2264 " + soglia / 60 + " min");
			for (DatoStatisticaStazione dss : listCircolato) {
				s.add(dss.getOrarioPianificato(), 100.0 * dss.getPercentileFinoARitardo(soglia));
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
		return testi.getString("StatisticheStazionePanelGrafico.yAxisPercentuale");
	}
}
