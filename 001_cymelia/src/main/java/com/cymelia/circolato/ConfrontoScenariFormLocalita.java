/*
 * Compares several timetable scenarios at one selected location, as three bar charts (partenze,
 * arrivi, soste) and a statistics table, with every input read from the parent ConfrontoScenari
 * window's controls. The constructor builds the charts over three empty datasets and restores the
 * saved frame geometry and divider positions. Each call to createDatasets then rebuilds
 * everything: creaListaDatiConfronto turns each scenario tab into a DatiConfronto2, each
 * scenario's trains are resolved either from a loaded file or from the live timetable, and
 * ElaborazioneStatisticheTreno computes the per-train values that fill the datasets and a fresh
 * table model. Closing writes the geometry back to the shared TrenoMain.defaultData.salvataggi map
 * under the keys the constructor reads, and updateColors paints each chart series with its
 * scenario tab's colour.
 */
package com.cymelia.circolato;

import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.ExcelAdapter;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.fondamentali.interfacciaFile.InterfacciaFile;
import com.cymelia.fondamentali.interfacciaFile.InterfacciaFileException;
import com.cymelia.fondamentali.interfacciaFile.ScenarioMismatchException;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.Color;
import java.io.File;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.table.DefaultTableModel;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;

/**
 * Reads the parent's package-visible widgets directly: the location combo, statistic tabs, radio
 * buttons, threshold fields and scenario tabs. The location combo must have a selected item both
 * at construction and on every createDatasets call, because each of these calls
 * getSelectedItem().toString().
 */
public class ConfrontoScenariFormLocalita extends TrenoFrame implements AcceleratedWindow {
	/**
	 * Each dataset is bound to its chart at construction. createDatasets clears and refills these
	 * same instances, so the charts update without being rebuilt.
	 */
	private DefaultCategoryDataset graficoPartenzeDataset;
	private DefaultCategoryDataset graficoArriviDataset;
	private DefaultCategoryDataset graficoSosteDataset;
	private ConfrontoScenari confrontoScenari;
	/**
	 * The charts are kept so that createDatasets can retitle them and relabel their range axes,
	 * and so that updateColors can reach their renderers.
	 */
	private JFreeChart graficoPartenze;
	private JFreeChart graficoArrivi;
	private JFreeChart graficoSoste;
	private InterfacciaOrario interfacciaOrario;
	/**
	 * This is assigned only after initComponents. The chart builders run earlier and therefore
	 * read confrontoScenari.testi instead, while the error paths of creaListaDatiConfronto use
	 * this field.
	 */
	private ResourceBundle testi;

	public ConfrontoScenariFormLocalita(ConfrontoScenari confrontoScenariMain) {
		interfacciaOrario = confrontoScenariMain.interfacciaOrario;
		// The datasets must exist before initComponents, because each chart panel is built over
		// one of them.
		graficoPartenzeDataset = new DefaultCategoryDataset();
		graficoArriviDataset = new DefaultCategoryDataset();
		graficoSosteDataset = new DefaultCategoryDataset();
		// This must be set before initComponents, because the chart builders it calls read the
		// parent's location combo and texts through it.
		confrontoScenari = confrontoScenariMain;
		initComponents();
		testi = confrontoScenari.testi;
		setTitle(testi.getString("ConfrontoScenari.analisiPerLocalita"));

		// Creates this window's saved-values map on first use, so the reads below and the writes
		// in formWindowClosing always find one.
		if (TrenoMain.defaultData.salvataggi.get("ConfrontoScenariFormLocalita") == null) TrenoMain.defaultData.salvataggi.put("ConfrontoScenariFormLocalita", new HashMap<String, Object>());
		Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get("ConfrontoScenariFormLocalita");
		SalvataggiFrame.carica(this, valoriSalvati);
		// Divider positions are stored as pixel Integers. When none is saved yet, each split falls
		// back to a proportional 0.5, which replaces the pixel values set in initComponents.
		Integer mainDividerLocation = (Integer) valoriSalvati.get("ConfrontoScenariFormLocalita.mainDividerLocation");
		Integer bottomDividerLocation = (Integer) valoriSalvati.get("ConfrontoScenariFormLocalita.bottomDividerLocation");
		Integer topDividerLocation = (Integer) valoriSalvati.get("ConfrontoScenariFormLocalita.topDividerLocation");
		if (mainDividerLocation != null) jSplitPane1.setDividerLocation(mainDividerLocation); else jSplitPane1.setDividerLocation(0.5);
		if (bottomDividerLocation != null) jSplitPaneBottom.setDividerLocation(bottomDividerLocation); else jSplitPaneBottom.setDividerLocation(0.5);
		if (topDividerLocation != null) jSplitPaneTop.setDividerLocation(topDividerLocation); else jSplitPaneTop.setDividerLocation(0.5);

		// Attaches an ExcelAdapter to the statistics table; the adapter object is not kept in a
		// field.
		new ExcelAdapter(jTableStatistiche);

	}

	/**
	 * Builds the vertical bar chart for the partenze slot. The title is the localised
	 * confrontoPartenze pattern with the selected location as its argument, categories are train
	 * numbers, and the range label "I [%]" is only an initial value that createDatasets replaces.
	 * The legend is on with one entry per scenario series, tooltips and URLs are off, range ticks
	 * are whole numbers and category labels are turned vertical. The chart is stored in
	 * graficoPartenze as well as returned.
	 */
	private JFreeChart creaGraficoPartenze(CategoryDataset dataset) {
		String localita = confrontoScenari.jComboBoxLocalita.getSelectedItem().toString();
		graficoPartenze = org.jfree.chart.ChartFactory.createBarChart(MessageFormat.format(confrontoScenari.testi.getString("ConfrontoScenariForm.confrontoPartenze"), localita), confrontoScenari.testi.getString("ConfrontoScenariForm.numeroTreno"), "I [%]", dataset, org.jfree.chart.plot.PlotOrientation.VERTICAL, true, false, false);
		graficoPartenze.setBackgroundPaint(java.awt.Color.white);
		org.jfree.chart.plot.CategoryPlot plot = (org.jfree.chart.plot.CategoryPlot) graficoPartenze.getPlot();
		plot.setBackgroundPaint(java.awt.Color.white);
		plot.setRangeGridlinePaint(java.awt.Color.lightGray);
		org.jfree.chart.axis.NumberAxis rangeAxis = (org.jfree.chart.axis.NumberAxis) plot.getRangeAxis();
		rangeAxis.setStandardTickUnits(org.jfree.chart.axis.NumberAxis.createIntegerTickUnits());
		org.jfree.chart.renderer.category.BarRenderer renderer = (org.jfree.chart.renderer.category.BarRenderer) plot.getRenderer();
		renderer.setDrawBarOutline(false);
		renderer.setBarPainter(new org.jfree.chart.renderer.category.StandardBarPainter());
		org.jfree.chart.axis.CategoryAxis domainAxis = plot.getDomainAxis();
		domainAxis.setCategoryLabelPositions(org.jfree.chart.axis.CategoryLabelPositions.UP_90);
		return graficoPartenze;
	}

	/**
	 * Same construction as creaGraficoPartenze, for the arrivi slot, stored in graficoArrivi. The
	 * three builders are kept identical apart from the title key and field, so a change of look
	 * must be made in all of them.
	 */
	private JFreeChart creaGraficoArrivi(CategoryDataset dataset) {
		String localita = confrontoScenari.jComboBoxLocalita.getSelectedItem().toString();
		graficoArrivi = org.jfree.chart.ChartFactory.createBarChart(MessageFormat.format(confrontoScenari.testi.getString("ConfrontoScenariForm.confrontoArrivi"), localita), confrontoScenari.testi.getString("ConfrontoScenariForm.numeroTreno"), "I [%]", dataset, org.jfree.chart.plot.PlotOrientation.VERTICAL, true, false, false);
		graficoArrivi.setBackgroundPaint(java.awt.Color.white);
		org.jfree.chart.plot.CategoryPlot plot = (org.jfree.chart.plot.CategoryPlot) graficoArrivi.getPlot();
		plot.setBackgroundPaint(java.awt.Color.white);
		plot.setRangeGridlinePaint(java.awt.Color.lightGray);
		org.jfree.chart.axis.NumberAxis rangeAxis = (org.jfree.chart.axis.NumberAxis) plot.getRangeAxis();
		rangeAxis.setStandardTickUnits(org.jfree.chart.axis.NumberAxis.createIntegerTickUnits());
		org.jfree.chart.renderer.category.BarRenderer renderer = (org.jfree.chart.renderer.category.BarRenderer) plot.getRenderer();
		renderer.setDrawBarOutline(false);
		renderer.setBarPainter(new org.jfree.chart.renderer.category.StandardBarPainter());
		org.jfree.chart.axis.CategoryAxis domainAxis = plot.getDomainAxis();
		domainAxis.setCategoryLabelPositions(org.jfree.chart.axis.CategoryLabelPositions.UP_90);
		return graficoArrivi;
	}

	/**
	 * Same construction again for the soste slot, stored in graficoSoste.
	 */
	private JFreeChart creaGraficoSoste(CategoryDataset dataset) {
		String localita = confrontoScenari.jComboBoxLocalita.getSelectedItem().toString();
		graficoSoste = org.jfree.chart.ChartFactory.createBarChart(MessageFormat.format(confrontoScenari.testi.getString("ConfrontoScenariForm.confrontoSoste"), localita), confrontoScenari.testi.getString("ConfrontoScenariForm.numeroTreno"), "I [%]", dataset, org.jfree.chart.plot.PlotOrientation.VERTICAL, true, false, false);
		graficoSoste.setBackgroundPaint(java.awt.Color.white);
		org.jfree.chart.plot.CategoryPlot plot = (org.jfree.chart.plot.CategoryPlot) graficoSoste.getPlot();
		plot.setBackgroundPaint(java.awt.Color.white);
		plot.setRangeGridlinePaint(java.awt.Color.lightGray);
		org.jfree.chart.axis.NumberAxis rangeAxis = (org.jfree.chart.axis.NumberAxis) plot.getRangeAxis();
		rangeAxis.setStandardTickUnits(org.jfree.chart.axis.NumberAxis.createIntegerTickUnits());
		org.jfree.chart.renderer.category.BarRenderer renderer = (org.jfree.chart.renderer.category.BarRenderer) plot.getRenderer();
		renderer.setDrawBarOutline(false);
		renderer.setBarPainter(new org.jfree.chart.renderer.category.StandardBarPainter());
		org.jfree.chart.axis.CategoryAxis domainAxis = plot.getDomainAxis();
		domainAxis.setCategoryLabelPositions(org.jfree.chart.axis.CategoryLabelPositions.UP_90);
		return graficoSoste;
	}

	/**
	 * Rebuilds charts and table for the selected location and statistic type. It returns true once
	 * the new model and headers are installed. It returns false, leaving the current table model
	 * untouched, when the scenario list cannot be built or getIndiceI yields null. The datasets
	 * are cleared first, so an early false can leave the charts empty or holding only the
	 * scenarios already processed.
	 */
	protected boolean createDatasets() {
		String localita = confrontoScenari.jComboBoxLocalita.getSelectedItem().toString();
		graficoPartenzeDataset.clear();
		graficoPartenze.setTitle(MessageFormat.format(confrontoScenari.testi.getString("ConfrontoScenariForm.confrontoPartenze"), localita));
		graficoArriviDataset.clear();
		graficoArrivi.setTitle(MessageFormat.format(confrontoScenari.testi.getString("ConfrontoScenariForm.confrontoArrivi"), localita));
		graficoSosteDataset.clear();
		graficoSoste.setTitle(MessageFormat.format(confrontoScenari.testi.getString("ConfrontoScenariForm.confrontoSoste"), localita));

		if (confrontoScenari.jTabbedTipoStatistica.getSelectedIndex() == 0) {
			org.jfree.chart.plot.CategoryPlot plotPartenze = (org.jfree.chart.plot.CategoryPlot) graficoPartenze.getPlot();
			plotPartenze.getRangeAxis().setLabel(MessageFormat.format(confrontoScenari.testi.getString("ConfrontoScenariForm.I"), confrontoScenari.getI()));
			org.jfree.chart.plot.CategoryPlot plotArrivi = (org.jfree.chart.plot.CategoryPlot) graficoArrivi.getPlot();
			plotArrivi.getRangeAxis().setLabel(MessageFormat.format(confrontoScenari.testi.getString("ConfrontoScenariForm.I"), confrontoScenari.getI()));
			org.jfree.chart.plot.CategoryPlot plotSoste = (org.jfree.chart.plot.CategoryPlot) graficoSoste.getPlot();
			plotSoste.getRangeAxis().setLabel(MessageFormat.format(confrontoScenari.testi.getString("ConfrontoScenariForm.I"), confrontoScenari.getI()));
		}
		if (confrontoScenari.jTabbedTipoStatistica.getSelectedIndex() == 1) {
			if (confrontoScenari.jRadioButtonMediaNN.isSelected()) {
				org.jfree.chart.plot.CategoryPlot plotPartenze = (org.jfree.chart.plot.CategoryPlot) graficoPartenze.getPlot();
				plotPartenze.getRangeAxis().setLabel(confrontoScenari.testi.getString("ConfrontoScenariForm.NNM"));
				org.jfree.chart.plot.CategoryPlot plotArrivi = (org.jfree.chart.plot.CategoryPlot) graficoArrivi.getPlot();
				plotArrivi.getRangeAxis().setLabel(confrontoScenari.testi.getString("ConfrontoScenariForm.NNM"));
				org.jfree.chart.plot.CategoryPlot plotSoste = (org.jfree.chart.plot.CategoryPlot) graficoSoste.getPlot();
				plotSoste.getRangeAxis().setLabel(confrontoScenari.testi.getString("ConfrontoScenariForm.NNM"));
			} else {
				org.jfree.chart.plot.CategoryPlot plotPartenze = (org.jfree.chart.plot.CategoryPlot) graficoPartenze.getPlot();
				plotPartenze.getRangeAxis().setLabel(confrontoScenari.testi.getString("ConfrontoScenariForm.M"));
				org.jfree.chart.plot.CategoryPlot plotArrivi = (org.jfree.chart.plot.CategoryPlot) graficoArrivi.getPlot();
				plotArrivi.getRangeAxis().setLabel(confrontoScenari.testi.getString("ConfrontoScenariForm.M"));
				org.jfree.chart.plot.CategoryPlot plotSoste = (org.jfree.chart.plot.CategoryPlot) graficoSoste.getPlot();
				plotSoste.getRangeAxis().setLabel(confrontoScenari.testi.getString("ConfrontoScenariForm.M"));
			}
		}
		if (confrontoScenari.jTabbedTipoStatistica.getSelectedIndex() == 2) {
			org.jfree.chart.plot.CategoryPlot plotPartenze = (org.jfree.chart.plot.CategoryPlot) graficoPartenze.getPlot();
			plotPartenze.getRangeAxis().setLabel(confrontoScenari.testi.getString("ConfrontoScenariForm.Sum"));
			org.jfree.chart.plot.CategoryPlot plotArrivi = (org.jfree.chart.plot.CategoryPlot) graficoArrivi.getPlot();
			plotArrivi.getRangeAxis().setLabel(confrontoScenari.testi.getString("ConfrontoScenariForm.Sum"));
			org.jfree.chart.plot.CategoryPlot plotSoste = (org.jfree.chart.plot.CategoryPlot) graficoSoste.getPlot();
			plotSoste.getRangeAxis().setLabel(confrontoScenari.testi.getString("ConfrontoScenariForm.Sum"));
		}
		// A null list means an error was already shown to the user, so the refresh simply stops
		// here.
		List<DatiConfronto2> listaDatiScenario = creaListaDatiConfronto();
		if (listaDatiScenario == null) return false;

		IDatiTipoCodice tipoCodice = confrontoScenari.tipoCodice;
		// Finds the location id by comparing the combo text with each location's description in
		// the parent's tipoCodice. With no match, idLocalita stays 0. With several matches, the
		// last one in map iteration order wins.
		int idLocalita = 0;
		Iterator<DatiLocalita> iDL = interfacciaOrario.getInfrastruttura().mapLocalita().values().iterator();
		while (iDL.hasNext()) {
			DatiLocalita dl = iDL.next();
			if (localita.equals(dl.getDescrizione(tipoCodice))) idLocalita = dl.idLocalita;
		}
		// Standard-deviation columns appear only for tab 1 with jRadioButtonMedia selected, which
		// is the only case where statisticaDS maps are computed. Each scenario then takes six
		// columns instead of three, plus column 0 for the train number: two scenarios give 13
		// columns, or 7 without deviations.
		boolean devStd = false;
		if (confrontoScenari.jTabbedTipoStatistica.getSelectedIndex() == 1 && confrontoScenari.jRadioButtonMedia.isSelected()) devStd = true;
		DefaultTableModel tableModel = new DefaultTableModel();
		int numeroScenari = listaDatiScenario.size();
		if (devStd) {
			tableModel.setColumnCount(numeroScenari * 6 + 1);
		} else {
			tableModel.setColumnCount(numeroScenari * 3 + 1);
		}
		// colonnaAttuale is the index of the scenario being processed; ultimaRiga counts the rows
		// added so far.
		int colonnaAttuale = 0;
		int ultimaRiga = 0;

		Iterator<DatiConfronto2> iDatiConfronto = listaDatiScenario.iterator();
		while (iDatiConfronto.hasNext()) {
			DatiConfronto2 datiScenario = iDatiConfronto.next();
			// Resolves each selected train number to an IDTreno and its passage at the location,
			// from the scenario's file when nomeFile is set and otherwise from the live timetable.
			// Numbers without an id are skipped. In the live case a train with no data at this
			// location is also skipped, while the file case stores whatever leggiPassaggio
			// returns.
			Iterator<String> iString = datiScenario.setTreni.iterator();
			while (iString.hasNext()) {
				String numeroTreno = iString.next();
				if (datiScenario.nomeFile != null) {
					IDTreno idTreno = datiScenario.interfacciaFile.leggiIDTrenoDaNumero(numeroTreno);
					if (idTreno != null) {
						int passaggio = datiScenario.interfacciaFile.leggiPassaggio(idTreno, idLocalita, 1);
						datiScenario.mapTrenoPassaggio.put(idTreno, passaggio);
					}
				} else {
					IDTreno idTreno = confrontoScenari.interfacciaOrario.getTreni().getIDTrenoDaNumero(numeroTreno);
					if (idTreno != null) {
						DatiPercorsoLocalita dpl = confrontoScenari.interfacciaOrario.getViste().leggiDatiTrenoPrimaLocalita(idTreno, idLocalita);
						if (dpl != null) datiScenario.mapTrenoPassaggio.put(idTreno, dpl.passaggio);
					}
				}
			}
			// The thresholds fall back to the extreme int values when the parent's fields are
			// empty or not numeric. They are passed on only when a statistics slot is still empty.
			int sogliaRitardoPerStimaTop = Integer.MAX_VALUE;
			int sogliaRitardoPerStimaBottom = Integer.MIN_VALUE;
			try {
				sogliaRitardoPerStimaBottom = Integer.parseInt(confrontoScenari.jTextArriviSosteBottom.getText());
			} catch (NumberFormatException e) {
			}
			try {
				sogliaRitardoPerStimaTop = Integer.parseInt(confrontoScenari.jTextArriviSosteTop.getText());
			} catch (NumberFormatException e) {
			}
			// Slots 0, 1 and 2 are loaded with modes 1, 2 and 3 and feed the partenze, arrivi and
			// soste charts and columns respectively. A slot already filled on this DatiConfronto2
			// is reused as it is.
			if (datiScenario.elaborazioneStatistiche[0] == null) {
				datiScenario.elaborazioneStatistiche[0] = new ElaborazioneStatisticheTreno();
				datiScenario.elaborazioneStatistiche[0].caricaDati(datiScenario.interfacciaFile, confrontoScenari.con, datiScenario.mapTrenoPassaggio, 1, datiScenario.giornoInizio, datiScenario.giornoFine, datiScenario.giornateOK, sogliaRitardoPerStimaTop, sogliaRitardoPerStimaBottom);
			}
			if (datiScenario.elaborazioneStatistiche[1] == null) {
				datiScenario.elaborazioneStatistiche[1] = new ElaborazioneStatisticheTreno();
				datiScenario.elaborazioneStatistiche[1].caricaDati(datiScenario.interfacciaFile, confrontoScenari.con, datiScenario.mapTrenoPassaggio, 2, datiScenario.giornoInizio, datiScenario.giornoFine, datiScenario.giornateOK, sogliaRitardoPerStimaTop, sogliaRitardoPerStimaBottom);
			}
			if (datiScenario.elaborazioneStatistiche[2] == null) {
				datiScenario.elaborazioneStatistiche[2] = new ElaborazioneStatisticheTreno();
				datiScenario.elaborazioneStatistiche[2].caricaDati(datiScenario.interfacciaFile, confrontoScenari.con, datiScenario.mapTrenoPassaggio, 3, datiScenario.giornoInizio, datiScenario.giornoFine, datiScenario.giornateOK, sogliaRitardoPerStimaTop, sogliaRitardoPerStimaBottom);
			}
			// getIndiceI receives this window. A null result aborts the whole refresh, possibly
			// after earlier scenarios have already been added to the datasets.
			Integer indiceI = confrontoScenari.getIndiceI(this);
			if (indiceI == null) return false;
			// Every statistic map is computed whatever tab is selected; below, only the block
			// matching the tab is read.
			Map<IDTreno, Double> statisticaI0 = datiScenario.elaborazioneStatistiche[0].statisticaI(indiceI, datiScenario.taglioCode);
			Map<IDTreno, Double> statisticaI1 = datiScenario.elaborazioneStatistiche[1].statisticaI(indiceI, datiScenario.taglioCode);
			Map<IDTreno, Double> statisticaI2 = datiScenario.elaborazioneStatistiche[2].statisticaI(indiceI, datiScenario.taglioCode);
			Map<IDTreno, Double> statisticaM0 = null, statisticaDS0 = null, statisticaM1 = null, statisticaDS1 = null, statisticaM2 = null, statisticaDS2 = null;
			// With jRadioButtonMedia, the mean and its standard deviation are computed. Otherwise
			// statisticaMNonNeg is used and the DS maps stay null, which is consistent with devStd
			// being false in that case.
			if (confrontoScenari.jRadioButtonMedia.isSelected()) {
				statisticaM0 = datiScenario.elaborazioneStatistiche[0].statisticaM(datiScenario.taglioCode);
				statisticaDS0 = datiScenario.elaborazioneStatistiche[0].statisticaDS(datiScenario.taglioCode, statisticaM0);
				statisticaM1 = datiScenario.elaborazioneStatistiche[1].statisticaM(datiScenario.taglioCode);
				statisticaDS1 = datiScenario.elaborazioneStatistiche[1].statisticaDS(datiScenario.taglioCode, statisticaM1);
				statisticaM2 = datiScenario.elaborazioneStatistiche[2].statisticaM(datiScenario.taglioCode);
				statisticaDS2 = datiScenario.elaborazioneStatistiche[2].statisticaDS(datiScenario.taglioCode, statisticaM2);
			} else {
				statisticaM0 = datiScenario.elaborazioneStatistiche[0].statisticaMNonNeg(datiScenario.taglioCode);
				statisticaM1 = datiScenario.elaborazioneStatistiche[1].statisticaMNonNeg(datiScenario.taglioCode);
				statisticaM2 = datiScenario.elaborazioneStatistiche[2].statisticaMNonNeg(datiScenario.taglioCode);
			}
			Map<IDTreno, Double> statisticaSum0 = datiScenario.elaborazioneStatistiche[0].statisticaSum(datiScenario.taglioCode);
			Map<IDTreno, Double> statisticaSum1 = datiScenario.elaborazioneStatistiche[1].statisticaSum(datiScenario.taglioCode);
			Map<IDTreno, Double> statisticaSum2 = datiScenario.elaborazioneStatistiche[2].statisticaSum(datiScenario.taglioCode);

			// Iterates only the trains that actually got a passage, not every selected number, and
			// converts each id back to its number through the same source used to resolve it.
			Iterator<IDTreno> iIDTreno = datiScenario.mapTrenoPassaggio.keySet().iterator();
			while (iIDTreno.hasNext()) {
				String numeroTreno;
				IDTreno idTreno = iIDTreno.next();
				if (datiScenario.nomeFile != null) {
					numeroTreno = datiScenario.interfacciaFile.getNumeroTreno(idTreno);
				} else {
					numeroTreno = interfacciaOrario.getTreni().getNumeroTreno(idTreno);
				}
				// Rows are shared across scenarios by train-number text. A linear search over the
				// rows added so far finds an existing row; otherwise a new row is appended with
				// the number in column 0. A train present in only some scenarios leaves the other
				// scenarios' cells empty.
				int rigaTreno = -1;
				for (int x = 0; x < ultimaRiga; x++) {
					if (tableModel.getValueAt(x, 0).toString().equals(numeroTreno)) rigaTreno = x;
				}
				if (rigaTreno < 0) {
					rigaTreno = ultimaRiga;
					ultimaRiga++;
					Object[] o = new Object[numeroScenari * 3 + 1];
					tableModel.addRow(o);
					tableModel.setValueAt(numeroTreno, rigaTreno, 0);
				}
				// Series are keyed by scenario name and categories by train number, so two
				// scenarios with the same name write into one series and the later value replaces
				// the earlier one. Table columns start at colonnaAttuale*3+1, so scenario 1 fills
				// columns 4, 5 and 6.
				if (confrontoScenari.jTabbedTipoStatistica.getSelectedIndex() == 0) {
					graficoPartenzeDataset.addValue(statisticaI0.get(idTreno), datiScenario.nomeScenario, numeroTreno);
					graficoArriviDataset.addValue(statisticaI1.get(idTreno), datiScenario.nomeScenario, numeroTreno);
					graficoSosteDataset.addValue(statisticaI2.get(idTreno), datiScenario.nomeScenario, numeroTreno);
					tableModel.setValueAt(statisticaI0.get(idTreno), rigaTreno, colonnaAttuale * 3 + 1);
					tableModel.setValueAt(statisticaI1.get(idTreno), rigaTreno, colonnaAttuale * 3 + 2);
					tableModel.setValueAt(statisticaI2.get(idTreno), rigaTreno, colonnaAttuale * 3 + 3);
				}
				if (confrontoScenari.jTabbedTipoStatistica.getSelectedIndex() == 1) {
					graficoPartenzeDataset.addValue(statisticaM0.get(idTreno), datiScenario.nomeScenario, numeroTreno);
					graficoArriviDataset.addValue(statisticaM1.get(idTreno), datiScenario.nomeScenario, numeroTreno);
					graficoSosteDataset.addValue(statisticaM2.get(idTreno), datiScenario.nomeScenario, numeroTreno);
					// With devStd each scenario uses a block of six columns: for scenario 1,
					// columns 7 to 12 hold mean and deviation pairs for partenze, arrivi and
					// soste.
					if (devStd) {
						tableModel.setValueAt(statisticaM0.get(idTreno), rigaTreno, colonnaAttuale * 6 + 1);
						tableModel.setValueAt(statisticaDS0.get(idTreno), rigaTreno, colonnaAttuale * 6 + 2);
						tableModel.setValueAt(statisticaM1.get(idTreno), rigaTreno, colonnaAttuale * 6 + 3);
						tableModel.setValueAt(statisticaDS1.get(idTreno), rigaTreno, colonnaAttuale * 6 + 4);
						tableModel.setValueAt(statisticaM2.get(idTreno), rigaTreno, colonnaAttuale * 6 + 5);
						tableModel.setValueAt(statisticaDS2.get(idTreno), rigaTreno, colonnaAttuale * 6 + 6);
					} else {
						tableModel.setValueAt(statisticaM0.get(idTreno), rigaTreno, colonnaAttuale * 3 + 1);
						tableModel.setValueAt(statisticaM1.get(idTreno), rigaTreno, colonnaAttuale * 3 + 2);
						tableModel.setValueAt(statisticaM2.get(idTreno), rigaTreno, colonnaAttuale * 3 + 3);
					}
				}
				if (confrontoScenari.jTabbedTipoStatistica.getSelectedIndex() == 2) {
					graficoPartenzeDataset.addValue(statisticaSum0.get(idTreno), datiScenario.nomeScenario, numeroTreno);
					graficoArriviDataset.addValue(statisticaSum1.get(idTreno), datiScenario.nomeScenario, numeroTreno);
					graficoSosteDataset.addValue(statisticaSum2.get(idTreno), datiScenario.nomeScenario, numeroTreno);
					tableModel.setValueAt(statisticaSum0.get(idTreno), rigaTreno, colonnaAttuale * 3 + 1);
					tableModel.setValueAt(statisticaSum1.get(idTreno), rigaTreno, colonnaAttuale * 3 + 2);
					tableModel.setValueAt(statisticaSum2.get(idTreno), rigaTreno, colonnaAttuale * 3 + 3);
				}
			}

			// Advanced once per scenario, so when the loop ends it equals the scenario count and
			// drives the header loop below.
			colonnaAttuale++;
		}
		// The model is replaced only after every scenario has been processed. Headers are then set
		// on the new column model and repeat the same labels for each scenario block.
		jTableStatistiche.setModel(tableModel);
		jTableStatistiche.getColumnModel().getColumn(0).setHeaderValue(confrontoScenari.testi.getString("ConfrontoScenariForm.numeroTreno"));
		for (int x = 0; x < colonnaAttuale; x++) {
			if (devStd) {
				jTableStatistiche.getColumnModel().getColumn(x * 6 + 1).setHeaderValue(confrontoScenari.testi.getString("ConfrontoScenariForm.partenze"));
				jTableStatistiche.getColumnModel().getColumn(x * 6 + 2).setHeaderValue(confrontoScenari.testi.getString("ConfrontoScenariForm.partenzeDS"));
				jTableStatistiche.getColumnModel().getColumn(x * 6 + 3).setHeaderValue(confrontoScenari.testi.getString("ConfrontoScenariForm.arrivi"));
				jTableStatistiche.getColumnModel().getColumn(x * 6 + 4).setHeaderValue(confrontoScenari.testi.getString("ConfrontoScenariForm.arriviDS"));
				jTableStatistiche.getColumnModel().getColumn(x * 6 + 5).setHeaderValue(confrontoScenari.testi.getString("ConfrontoScenariForm.soste"));
				jTableStatistiche.getColumnModel().getColumn(x * 6 + 6).setHeaderValue(confrontoScenari.testi.getString("ConfrontoScenariForm.sosteDS"));
			} else {
				jTableStatistiche.getColumnModel().getColumn(x * 3 + 1).setHeaderValue(confrontoScenari.testi.getString("ConfrontoScenariForm.partenze"));
				jTableStatistiche.getColumnModel().getColumn(x * 3 + 2).setHeaderValue(confrontoScenari.testi.getString("ConfrontoScenariForm.arrivi"));
				jTableStatistiche.getColumnModel().getColumn(x * 3 + 3).setHeaderValue(confrontoScenari.testi.getString("ConfrontoScenariForm.soste"));
			}
		}
		((ChartPanel) jPanelPartenze).setMinimumDrawWidth(0);
		((ChartPanel) jPanelPartenze).setMinimumDrawHeight(0);
		((ChartPanel) jPanelPartenze).setMaximumDrawWidth(7680);
		((ChartPanel) jPanelPartenze).setMaximumDrawHeight(4320);
		((ChartPanel) jPanelArrivi).setMinimumDrawWidth(0);
		((ChartPanel) jPanelArrivi).setMinimumDrawHeight(0);
		((ChartPanel) jPanelArrivi).setMaximumDrawWidth(7680);
		((ChartPanel) jPanelArrivi).setMaximumDrawHeight(4320);
		((ChartPanel) jPanelSoste).setMinimumDrawWidth(0);
		((ChartPanel) jPanelSoste).setMinimumDrawHeight(0);
		((ChartPanel) jPanelSoste).setMaximumDrawWidth(7680);
		((ChartPanel) jPanelSoste).setMaximumDrawHeight(4320);
		return true;
	}

	/**
	 * Builds the window as an outer vertical split. Its top half splits the partenze chart on the
	 * left from the arrivi chart on the right, and its bottom half splits the soste chart from the
	 * scrolled statistics table. The chart panels are created here through the chart builders, so
	 * the datasets and confrontoScenari must already be set. The divider pixel values set here are
	 * overwritten by the constructor right after.
	 */
	private void initComponents() {

		jSplitPane1 = new javax.swing.JSplitPane();
		jSplitPaneTop = new javax.swing.JSplitPane();
		jPanelPartenze = new org.jfree.chart.ChartPanel(creaGraficoPartenze(graficoPartenzeDataset));
		jPanelArrivi = new org.jfree.chart.ChartPanel(creaGraficoArrivi(graficoArriviDataset));
		jSplitPaneBottom = new javax.swing.JSplitPane();
		jPanelSoste = new org.jfree.chart.ChartPanel(creaGraficoSoste(graficoSosteDataset));
		jScrollPane1 = new javax.swing.JScrollPane();
		jTableStatistiche = new javax.swing.JTable();

		// The window is disposed on close, after the listener below has run formWindowClosing,
		// which also calls dispose.
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(java.awt.event.WindowEvent evt) {
				formWindowClosing(evt);
			}
		});

		jSplitPane1.setDividerLocation(50);
		jSplitPane1.setOrientation(javax.swing.JSplitPane.VERTICAL_SPLIT);
		jSplitPane1.setResizeWeight(0.5);

		jSplitPaneTop.setDividerLocation(200);
		jSplitPaneTop.setResizeWeight(0.5);

		// These GroupLayout gaps only give the chart panels their preferred sizes, since no child
		// components are added to them.
		javax.swing.GroupLayout jPanelPartenzeLayout = new javax.swing.GroupLayout(jPanelPartenze);
		jPanelPartenze.setLayout(jPanelPartenzeLayout);
		jPanelPartenzeLayout.setHorizontalGroup(
			jPanelPartenzeLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGap(0, 0, Short.MAX_VALUE)
		);
		jPanelPartenzeLayout.setVerticalGroup(
			jPanelPartenzeLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGap(0, 47, Short.MAX_VALUE)
		);

		jSplitPaneTop.setLeftComponent(jPanelPartenze);

		javax.swing.GroupLayout jPanelArriviLayout = new javax.swing.GroupLayout(jPanelArrivi);
		jPanelArrivi.setLayout(jPanelArriviLayout);
		jPanelArriviLayout.setHorizontalGroup(
			jPanelArriviLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGap(0, 614, Short.MAX_VALUE)
		);
		jPanelArriviLayout.setVerticalGroup(
			jPanelArriviLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGap(0, 47, Short.MAX_VALUE)
		);

		jSplitPaneTop.setRightComponent(jPanelArrivi);

		jSplitPane1.setLeftComponent(jSplitPaneTop);

		jSplitPaneBottom.setDividerLocation(200);
		jSplitPaneBottom.setResizeWeight(0.5);

		javax.swing.GroupLayout jPanelSosteLayout = new javax.swing.GroupLayout(jPanelSoste);
		jPanelSoste.setLayout(jPanelSosteLayout);
		jPanelSosteLayout.setHorizontalGroup(
			jPanelSosteLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGap(0, 0, Short.MAX_VALUE)
		);
		jPanelSosteLayout.setVerticalGroup(
			jPanelSosteLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGap(0, 410, Short.MAX_VALUE)
		);

		jSplitPaneBottom.setLeftComponent(jPanelSoste);

		jScrollPane1.setBorder(javax.swing.BorderFactory.createEtchedBorder());

		// Starts with an empty model that createDatasets swaps out. The automatic row sorter is
		// recreated for each new model, so the table stays sortable by header.
		jTableStatistiche.setAutoCreateRowSorter(true);
		jTableStatistiche.setModel(new javax.swing.table.DefaultTableModel(
			new Object [][] {

			},
			new String [] {

			}
		));
		jScrollPane1.setViewportView(jTableStatistiche);

		jSplitPaneBottom.setRightComponent(jScrollPane1);

		jSplitPane1.setRightComponent(jSplitPaneBottom);

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
					.addContainerGap()
					.addComponent(jSplitPane1)
					.addContainerGap())
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
					.addContainerGap()
					.addComponent(jSplitPane1)
					.addContainerGap())
		);

		pack();
	}

	/**
	 * Saves frame state and the three divider positions into the map the constructor created,
	 * under the keys it reads back, then disposes the window. The event argument is never read,
	 * which lets close() pass null.
	 */
	private void formWindowClosing(java.awt.event.WindowEvent evt) {
		Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get("ConfrontoScenariFormLocalita");
		SalvataggiFrame.salva(this, valoriSalvati);
		valoriSalvati.put("ConfrontoScenariFormLocalita.mainDividerLocation", jSplitPane1.getDividerLocation());
		valoriSalvati.put("ConfrontoScenariFormLocalita.bottomDividerLocation", jSplitPaneBottom.getDividerLocation());
		valoriSalvati.put("ConfrontoScenariFormLocalita.topDividerLocation", jSplitPaneTop.getDividerLocation());
		dispose();
	}

	/**
	 * Builds one DatiConfronto2 per tab of the parent's jTabbedScenari, in tab order, and expects
	 * every tab component to be a PanelDatiScenario. A bad number, a negative day range or a file
	 * load failure shows a warning and returns null, discarding the entries built so far.
	 */
	private List<DatiConfronto2> creaListaDatiConfronto() {
		List<DatiConfronto2> listaDatiScenario = new ArrayList<DatiConfronto2>();
		for (int x = 0; x < confrontoScenari.jTabbedScenari.getComponentCount(); x++) {
			PanelDatiScenario pds = (PanelDatiScenario) confrontoScenari.jTabbedScenari.getComponentAt(x);
			try {
				DatiConfronto2 datiConfronto = new DatiConfronto2();
				datiConfronto.nomeScenario = pds.jTextEtichetta.getText();
				// A blank label becomes the localised scenario word plus the 1-based tab position,
				// so tab index 2 becomes number 3.
				if (datiConfronto.nomeScenario.equals("")) datiConfronto.nomeScenario = confrontoScenari.testi.getString("ConfrontoScenari.scenario") + " " + (x + 1);
				// nomeFile is non-null exactly for file-based scenarios, and createDatasets relies
				// on that to choose between the file and the live timetable.
				if (pds.isUsaFile()) {
					datiConfronto.nomeFile = pds.jTextNomeFile.getText();
				} else {
					datiConfronto.nomeFile = null;
				}
				// An empty cut value becomes Integer.MAX_VALUE. Non-numeric text throws a
				// NumberFormatException, which is caught below.
				String tc = pds.jTextTaglioCode.getText();
				if (tc.isEmpty()) {
					datiConfronto.taglioCode = Integer.MAX_VALUE;
				} else {
					datiConfronto.taglioCode = Integer.parseInt(tc);
				}
				if (datiConfronto.nomeFile == null) {
					datiConfronto.setTreni.addAll(pds.getNumeriTrenoSelezionatiAsList(false, null));
					Date dataInizioScenario = confrontoScenari.trenoBase.datiScenario.dataInizio;
					datiConfronto.giornoInizio = pds.getGiornoCircolatoDa();
					datiConfronto.giornoFine = pds.getGiornoCircolatoA();
					boolean[] selezioneGiornate = new boolean[7];
					selezioneGiornate[0] = pds.jCheckLunedi.isSelected();
					selezioneGiornate[1] = pds.jCheckMartedi.isSelected();
					selezioneGiornate[2] = pds.jCheckMercoledi.isSelected();
					selezioneGiornate[3] = pds.jCheckGiovedi.isSelected();
					selezioneGiornate[4] = pds.jCheckVenerdi.isSelected();
					selezioneGiornate[5] = pds.jCheckSabato.isSelected();
					selezioneGiornate[6] = pds.jCheckDomenica.isSelected();
					// Holds one flag per day from giornoInizio to giornoFine inclusive. If
					// giornoFine is two or more below giornoInizio, the size is negative and the
					// NegativeArraySizeException handler reports it. A gap of exactly one gives an
					// empty array.
					datiConfronto.giornateOK = new boolean[datiConfronto.giornoFine - datiConfronto.giornoInizio + 1];
					Calendar dayOfWeek = new GregorianCalendar();
					dayOfWeek.setTime(dataInizioScenario);
					// Calendar numbers weekdays from 1 (Sunday) to 7 (Saturday), while
					// selezioneGiornate runs from Monday (0) to Sunday (6); the switch below
					// translates between the two.
					int giornataInizioScenario = dayOfWeek.get(Calendar.DAY_OF_WEEK);
					for (int i = 0; i < datiConfronto.giornoFine - datiConfronto.giornoInizio + 1; i++) {
						// For example, a scenario starting on a Wednesday (4) with giornoInizio 0
						// gives (4+0+0-1)%7 = 3 for i 0, so case 4 (WEDNESDAY) reads
						// selezioneGiornate[2]. For i 4 it gives 7%7 = 0, so case 1 (SUNDAY). A
						// negative sum yields a negative remainder, which matches no weekday and
						// falls to default, marking the day excluded.
						int giornoSettimanale = ((giornataInizioScenario + i + datiConfronto.giornoInizio - 1) % 7);
						switch (giornoSettimanale + 1) {
							case Calendar.SUNDAY:
								datiConfronto.giornateOK[i] = selezioneGiornate[6];
								break;
							case Calendar.MONDAY:
								datiConfronto.giornateOK[i] = selezioneGiornate[0];
								break;
							case Calendar.TUESDAY:
								datiConfronto.giornateOK[i] = selezioneGiornate[1];
								break;
							case Calendar.WEDNESDAY:
								datiConfronto.giornateOK[i] = selezioneGiornate[2];
								break;
							case Calendar.THURSDAY:
								datiConfronto.giornateOK[i] = selezioneGiornate[3];
								break;
							case Calendar.FRIDAY:
								datiConfronto.giornateOK[i] = selezioneGiornate[4];
								break;
							case Calendar.SATURDAY:
								datiConfronto.giornateOK[i] = selezioneGiornate[5];
								break;
							default:
								datiConfronto.giornateOK[i] = false;
								break;
						}

					}
				} else {
					// File scenarios are loaded through InterfacciaFile and take their train
					// numbers from the loaded file and their day range from the panel. giornateOK
					// is not filled here.
					datiConfronto.interfacciaFile = InterfacciaFile.createNew(new File(pds.jTextNomeFile.getText()), interfacciaOrario, true);
					try {
						datiConfronto.interfacciaFile.caricaFile();
					} catch (InterfacciaFileException ex) {
						Logger.getLogger(ConfrontoScenariFormLocalita.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
						TrenoOptionPane.showMessageDialog(this, testi.getString("ConfrontoScenari.erroreFile"), "", JOptionPane.WARNING_MESSAGE);
						return null;
					} catch (ScenarioMismatchException ex) {
						Logger.getLogger(ConfrontoScenariFormRete.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
						TrenoOptionPane.showMessageDialog(this, testi.getString("ConfrontoScenari.erroreScenarioMismatch"), "", JOptionPane.WARNING_MESSAGE);
						return null;
					}
					datiConfronto.setTreni.addAll(pds.getNumeriTrenoSelezionatiAsList(true, datiConfronto.interfacciaFile));
					datiConfronto.giornoInizio = pds.getGiornoCircolatoDa();
					datiConfronto.giornoFine = pds.getGiornoCircolatoA();
				}
				listaDatiScenario.add(datiConfronto);
			} catch (NumberFormatException ex) {
				TrenoOptionPane.showMessageDialog(this, confrontoScenari.testi.getString("ConfrontoScenariForm.erroreNumero"), "", JOptionPane.WARNING_MESSAGE);
				return null;
			} catch (NegativeArraySizeException ex) {
				TrenoOptionPane.showMessageDialog(this, confrontoScenari.testi.getString("ConfrontoScenariForm.erroreNumero"), "", JOptionPane.WARNING_MESSAGE);
				return null;
			}
		}
		return listaDatiScenario;
	}

	/**
	 * This override is empty, so printing does nothing for this window.
	 */
	@Override
	public void print() {
	}

	/**
	 * This override is empty, so saving does nothing for this window.
	 */
	@Override
	public void save() {
	}

	/**
	 * Closing through the interface runs the same save-and-dispose path as the window's close
	 * button.
	 */
	@Override
	public void close() {
		formWindowClosing(null);
	}

	/**
	 * Gives series x of all three charts the colour of scenario tab x, skipping tabs that have no
	 * colour. Series indices follow the order in which scenario names first reach the datasets, so
	 * they line up with the tabs only when every scenario adds values, under distinct names, in
	 * tab order.
	 */
	void updateColors() {
		CategoryPlot plotArrivi = (CategoryPlot) graficoArrivi.getPlot();
		CategoryPlot plotPartenze = (CategoryPlot) graficoPartenze.getPlot();
		CategoryPlot plotSoste = (CategoryPlot) graficoSoste.getPlot();

		org.jfree.chart.renderer.category.CategoryItemRenderer rendererArrivi = plotArrivi.getRenderer();
		org.jfree.chart.renderer.category.CategoryItemRenderer rendererPartenze = plotPartenze.getRenderer();
		org.jfree.chart.renderer.category.CategoryItemRenderer rendererSoste = plotSoste.getRenderer();

		for (int x = 0; x < confrontoScenari.jTabbedScenari.getComponentCount(); x++) {
			PanelDatiScenario pds = (PanelDatiScenario) confrontoScenari.jTabbedScenari.getComponentAt(x);
			Color colore = pds.coloreScenario.getColore();

			if (colore != null) {
				rendererArrivi.setSeriesPaint(x, colore);
				rendererPartenze.setSeriesPaint(x, colore);
				rendererSoste.setSeriesPaint(x, colore);
			}

		}

	}
	/**
	 * Declared as JPanel but always created as ChartPanel in initComponents, which the ChartPanel
	 * casts in createDatasets depend on. Those casts set a minimum draw size of 0 and a maximum of
	 * 7680 by 4320, so the chart is drawn at the panel's real size up to that limit instead of
	 * being scaled.
	 */
	private javax.swing.JPanel jPanelArrivi;
	private javax.swing.JPanel jPanelPartenze;
	private javax.swing.JPanel jPanelSoste;
	private javax.swing.JScrollPane jScrollPane1;
	private javax.swing.JSplitPane jSplitPane1;
	private javax.swing.JSplitPane jSplitPaneBottom;
	private javax.swing.JSplitPane jSplitPaneTop;
	private javax.swing.JTable jTableStatistiche;
}
