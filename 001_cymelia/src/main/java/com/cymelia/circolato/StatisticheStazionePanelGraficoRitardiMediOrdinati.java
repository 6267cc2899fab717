/*
 * Ranks trains by mean delay and plots rank against mean delay, with an optional comparison list
 * ranked on its own. initialize and updateData both rebuild the sorted copies through setListe
 * before the base class asks creaSerie for points and getListaTooltip for the matching entries.
 * Series 0 and its tooltips use listOrdinata, series 1 uses listConfrontoOrdinata.
 */
package com.cymelia.circolato;

import com.cymelia.fondamentali.interfacciaFile.InterfacciaFile;
import com.cymelia.motoreOrario.InterfacciaOrario;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.ResourceBundle;

import org.jfree.data.xy.XYSeries;

/**
 * Mean delays of the trains sorted from the smallest to the largest: the x value is the rank of the
 * train, the y value its mean delay. An optional second list, for comparison, is drawn sorted the
 * same way as a second series. Trains without running data are left out.
 */
@SuppressWarnings("serial")
public class StatisticheStazionePanelGraficoRitardiMediOrdinati extends StatisticheStazionePanelGraficoSerie {

	private List<DatoStatisticaStazione> listOrdinata = new ArrayList<>();
	private List<DatoStatisticaStazione> listConfrontoOrdinata = null;

	public StatisticheStazionePanelGraficoRitardiMediOrdinati() {
	}

	public void initialize(InterfacciaOrario interfacciaOrario, InterfacciaFile interfacciaFile, ResourceBundle testi,
			List<DatoStatisticaStazione> listCircolato, List<DatoStatisticaStazione> listCircolatoConfronto, String title,
			String dowSubtitle, String plannedDateSubtitle, String datesSubtitle, String trainsListSubtitle) {
		// The lists are set before inizializza because it builds the series at once.
		setListe(listCircolato, listCircolatoConfronto);
		inizializza(interfacciaOrario, interfacciaFile, testi, title, dowSubtitle, plannedDateSubtitle, datesSubtitle,
				trainsListSubtitle);
	}

	void updateData(List<DatoStatisticaStazione> listCircolato, List<DatoStatisticaStazione> listCircolatoConfronto,
			String title, String dowSubtitle, String plannedDateSubtitle, String datesSubtitle, String trainsListSubtitle) {
		setListe(listCircolato, listCircolatoConfronto);
		aggiorna(title, dowSubtitle, plannedDateSubtitle, datesSubtitle, trainsListSubtitle);
	}

	private void setListe(List<DatoStatisticaStazione> listCircolato, List<DatoStatisticaStazione> listCircolatoConfronto) {
		listOrdinata = ordina(listCircolato);
		// A null comparison list leaves listConfrontoOrdinata null, so creaSerie adds one series
		// only and the base class never asks for tooltip index 1.
		listConfrontoOrdinata = listCircolatoConfronto == null ? null : ordina(listCircolatoConfronto);
	}

	/**
	 * A copy of the entries with running data, by increasing mean delay.
	 */
	static List<DatoStatisticaStazione> ordina(List<DatoStatisticaStazione> list) {
		final List<DatoStatisticaStazione> ordinata = new ArrayList<>();
		if (list != null) {
			for (DatoStatisticaStazione dss : list) {
				if (!Double.isNaN(dss.getRitardoMedio())) {
					ordinata.add(dss);
				}
			}
		}
		// The sort is stable, so entries with equal mean delays keep their input order.
		ordinata.sort(Comparator.comparingDouble(DatoStatisticaStazione::getRitardoMedio));
		return ordinata;
	}

	@Override
	protected List<XYSeries> creaSerie() {
		final List<XYSeries> serie = new ArrayList<>();
		serie.add(creaSerie("1", listOrdinata));
		if (listConfrontoOrdinata != null) {
			serie.add(creaSerie("2", listConfrontoOrdinata));
		}
		return serie;
	}

	private static XYSeries creaSerie(String nome, List<DatoStatisticaStazione> lista) {
		final XYSeries serie = new XYSeries(nome);
		// Ranks start at 1: mean delays 30, -20 and 120 sort to -20, 30, 120 and give the points
		// (1, -20), (2, 30) and (3, 120).
		int posizione = 1;
		for (DatoStatisticaStazione dss : lista) {
			serie.add(posizione++, dss.getRitardoMedio());
		}
		return serie;
	}

	@Override
	protected List<DatoStatisticaStazione> getListaTooltip(int serie) {
		// Index 1 exists only when a comparison list was given.
		return serie == 0 ? listOrdinata : listConfrontoOrdinata;
	}

	@Override
	protected boolean isXOrario() {
		// The x values are ranks, not times, so the base class leaves the default numeric axis
		// labels.
		return false;
	}

	@Override
	protected String getXAxisLabel() {
		return testi.getString("StatisticheStazionePanelGrafico.xAxisOrdinati");
	}

	@Override
	protected String getYAxisLabel() {
		return testi.getString("StatisticheStazionePanelGrafico.yAxis");
	}
}
