package com.cymelia.ot.distribuzioni.ot;

import com.cymelia.base.TrainsListListener;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.ot.distribuzioni.DistribuzioniTreeMutableTreeNode;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.Color;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTree;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.xy.XYBarDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class Distribuzioni extends TrenoFrame implements AcceleratedWindow, TimetableRefreshable, TrainsListListener {

	// Communication
	private InterfacciaOrario interfacciaOrario;
	private ResourceBundle testi;
	private int arrotondamento = Distribuzioni.ARROTONDAMENTO_DEFAULT;
	private DistribuzioniTreeMutableTreeNode root;
	private GruppiTreniTableModel gruppiTreniTM;
	private IDatiTipoCodice tipoCodice;

	private Map<ChartPanel, XYSeriesCollection> seriesDatasetMap;
	private Map<ChartPanel, XYBarDataset> datasetMap;

	private DistributionsManagerTableModel managerTM;
	private Map<Integer, AssignDistributionsTableModel> assignmentTMMap;
	private int lastSelectedRow = -1;
	private int lastSelectedIndexInComboBox = 0;
	private boolean rebuildingComboBox = false;
	private List<DatiTipoDiLocalitaDistr> gruppiStazioneSelezionati;
	private List<DatiTipoDiLocalitaDistr> gruppiStazioneDisponibili;
	private JComboBox<String> jComboBoxDistributions;
	private JLabel jLabelMediaVarianza;
	private JList<JCheckBox> jListGruppiStazioni;
	private JPanel jPanelDistributionHistogram;
	private JTable jTableDistributionsManager;
	private JTree jTreeIniziale;

	private void addRemoveSelectedStationsGroup(boolean select) {
		// Detect the selected index in the list box
		int selInd = jListGruppiStazioni.getSelectedIndex();
		// Index 0 is the "all groups" entry, so a valid index runs from 0 to
		// gruppiStazioneDisponibili.size(); anything larger is ignored.
		if (selInd > gruppiStazioneDisponibili.size())
			return;

		if (selInd < 0)
			return;

		// Index 0 selects or clears all the groups at once
		if (selInd == 0) {
			gruppiStazioneSelezionati.clear();
			if (select) {
				gruppiStazioneSelezionati.addAll(gruppiStazioneDisponibili);
			}
		} else { // Regular station
			// List index i maps to gruppiStazioneDisponibili index i - 1 because of the leading
			// "all groups" entry.
			DatiTipoDiLocalitaDistr dtdld = gruppiStazioneDisponibili.get(selInd - 1);
			
			if (select) { // adding the station
				// Nothing prevents duplicates: selecting a group that is already selected adds it
				// a second time.
				gruppiStazioneSelezionati.add(dtdld);
			} else { 				// removing the station
				gruppiStazioneSelezionati.remove(dtdld);
			}
		}
	}
	
	private void aggiornaListaGruppiStazioni() {
		// Here we have to fill the JList with a set of check boxes
		// taking the descriptions of the station groups in
		// gruppiStazioneDisponibili
		jListGruppiStazioni.removeAll();
		// Buffer
		ArrayList<JCheckBox> jcbList = new ArrayList<JCheckBox>();
		// Only the available groups get a check box, so the list has no entry at index 0 for "all
		// groups" and indices shift by one relative to addAll/remove handling.
		for (DatiTipoDiLocalitaDistr dtdld : gruppiStazioneDisponibili) {
			String desc;
			if (dtdld.isPartenza()) {
				desc = testi.getString("Distribuzioni.stazionePartenza");
			} else {
				desc = dtdld.getDescrizione(tipoCodice);
			}

			if (desc == null) {
				desc = "";
			}
			JCheckBox jcb = new JCheckBox(desc);
			jcb.setSelected(gruppiStazioneSelezionati.contains(dtdld));
			jcb.addItemListener(new ItemListener() {

				@Override
				public void itemStateChanged(ItemEvent e) {
					// State change 1 is ItemEvent.SELECTED; any other change counts as a
					// deselection.
					addRemoveSelectedStationsGroup(e.getStateChange() == 1);
				}

			});
			jcbList.add(jcb);
		}
		jListGruppiStazioni.setListData(jcbList
				.toArray(new JCheckBox[jcbList.size()]));
	}

	public boolean updateNomeGruppoTreni(DatiGruppoTreni gruppo, String nome) {
		// controllare se gruppo esiste già
		if (!verificaNomeGruppoTreniInCartellaDisponibile(gruppo.folder, nome))
			return false;

		ArrayList<DistribuzioniTreeMutableTreeNode> folders =
			DistribuzioniTreeMutableTreeNode.properCast(root.children());

		for (DistribuzioniTreeMutableTreeNode node : folders) {
			String nomeFolder =
				node.getUserObject() == null ? ""
						: node.getUserObject().toString();
			if (!nomeFolder.equals(gruppo.folder))
				continue;
			
			// Folder found! Loop over children
			ArrayList<DistribuzioniTreeMutableTreeNode> famiglie =
				DistribuzioniTreeMutableTreeNode.properCast(node.children());
			for (DistribuzioniTreeMutableTreeNode node2 : famiglie) {
				String nomeFamiglia =
					node2.getUserObject() == null ? ""
							: node2.getUserObject().toString();
				if (nomeFamiglia.equals(gruppo.nome)) {
					node2.setUserObject(nome);
					jTreeIniziale.updateUI();
					return true;
				}
			}
		}
		return false;
	}

	public boolean updateNomeCartellaTreni(DatiGruppoTreni gruppo, String nome) {
		// Verifica che il nome non sia già usato da un'altra cartella
		if (!verificaNomeCartellaDisponibile(nome))
			return false;

		// Cerca il folder per nome in cui si trova il gruppo passato
		ArrayList<DistribuzioniTreeMutableTreeNode> folders =
			DistribuzioniTreeMutableTreeNode.properCast(root.children());
		boolean done = false;

		for (DistribuzioniTreeMutableTreeNode node : folders) {
			// Unlike the group methods, a folder with a null user object throws here instead of
			// being treated as "".
			String nomeFolder = node.getUserObject().toString();
			if (nomeFolder.equals(gruppo.folder)) {
				node.setUserObject(nome);
				done = true;
				break;
			}
		}
		if (!done)
			return false;

		jTreeIniziale.updateUI();
		return true;
	}

	private boolean verificaNomeCartellaDisponibile(String nome) {
		ArrayList<DistribuzioniTreeMutableTreeNode> folders =
			DistribuzioniTreeMutableTreeNode.properCast(root.children());

		for (DistribuzioniTreeMutableTreeNode node : folders) {
			String nomeFolder = node.getUserObject().toString();
			// Compares without case, so renaming a folder to a case variant of its own name is
			// rejected.
			if (nome.equalsIgnoreCase(nomeFolder))
				return false;
		}
		return true;
	}

	private boolean
	verificaNomeGruppoTreniInCartellaDisponibile(String nomeCartella,
			String nomeGruppo) {
		ArrayList<DistribuzioniTreeMutableTreeNode> folders =
			DistribuzioniTreeMutableTreeNode.properCast(root.children());
		for (DistribuzioniTreeMutableTreeNode node : folders) {
			String nomeFolder =
				node.getUserObject() == null ? ""
						: node.getUserObject().toString();

			if (!nomeFolder.equals(nomeCartella))
				continue;

			ArrayList<DistribuzioniTreeMutableTreeNode> famiglie =
				DistribuzioniTreeMutableTreeNode.properCast(node.children());

			for (DistribuzioniTreeMutableTreeNode node2 : famiglie) {
				String nomeFamiglia =
					node2.getUserObject() == null ? ""
							: node2.getUserObject().toString();

				if (nomeFamiglia.equalsIgnoreCase(nomeGruppo))
					return false;
			}

		}
		return true; // Tutti gli step di verifica passati, ok!
	}
	
	private List<DatiTipoDiLocalitaDistr> getGruppiStazioniSelezionati() {
		// A copy is returned, so later edits to the selection do not reach the table models that
		// already hold it.
		return new ArrayList<DatiTipoDiLocalitaDistr>(gruppiStazioneSelezionati);
	}
	
	private void updateAssignTM() {
		// There are two AssignmentTableModels: created on first call, updated afterwards
		if (assignmentTMMap == null) {
			assignmentTMMap = new HashMap<Integer,AssignDistributionsTableModel>();

			assignmentTMMap.put(0, new AssignDistributionsTableModel(
					interfacciaOrario, gruppiTreniTM.listaDatiGruppo,
					getGruppiStazioniSelezionati(),
					testi, tipoCodice));
			assignmentTMMap.put(1, new AssignDistributionsTableModel(
					interfacciaOrario, gruppiTreniTM.listaDatiGruppo,
					getGruppiStazioniSelezionati(),
					testi, tipoCodice));
		} else {
			// Here we update every time
			assignmentTMMap.get(0).updateGruppiTreni(
					gruppiTreniTM.listaDatiGruppo);
			assignmentTMMap.get(0).updateGruppiStazioni(
					getGruppiStazioniSelezionati());
			assignmentTMMap.get(0).updateTipoCodice(tipoCodice);
			
			assignmentTMMap.get(1).updateGruppiTreni(
					gruppiTreniTM.listaDatiGruppo);
			assignmentTMMap.get(1).updateGruppiStazioni(
					getGruppiStazioniSelezionati());
			assignmentTMMap.get(1).updateTipoCodice(tipoCodice);
		}
		
	}

	public void redefineDistributionsComboBox() {
		// Distribuzione reale, poi le distribuzioni del manager
		rebuildingComboBox = true;
		jComboBoxDistributions.removeAllItems();
		// Index 0 is always the real distribution; manager row j appears at combo index j + 1.
		jComboBoxDistributions.addItem(testi.getString("ManagerDistribuzioni.DistribuzioneReale"));
		for (int j = 0; j < managerTM.getRowCount(); j++) {
			jComboBoxDistributions.addItem(managerTM.getIthName(j));
		}
		rebuildingComboBox = false;
		try {
			// An index that is no longer valid throws and is swallowed, leaving whatever selection
			// the rebuild left.
			jComboBoxDistributions.setSelectedIndex(lastSelectedIndexInComboBox);
		} catch (Exception e) {
			// Indice non più valido: selezione invariata
		}
	}

	protected void updateManagerHistogram() {
		int i = jTableDistributionsManager.getSelectedRow();
		if (i == -1) {
			// Nessuna riga selezionata: usa l'ultima
			i = lastSelectedRow;
		} else {
			// The selected row is converted to a model index so that sorting or filtering the view
			// still picks the right distribution.
			i = jTableDistributionsManager.convertRowIndexToModel(i);
			lastSelectedRow = i;
		}
		if (i >= 0) {
			Distribution d = managerTM.getIthDistribution(i);
			if (d == null)
				return;
			String name = managerTM.getIthName(i);
			updateHistogram((ChartPanel) jPanelDistributionHistogram, d.histogram, name);
		}
	}

	/** updateHistogram */
	protected void updateHistogram(ChartPanel cp,
			Map<Integer, Integer> histogram, String title) {
		JFreeChart jfreechart = cp.getChart();
		XYSeriesCollection seriesDataset = seriesDatasetMap.get(cp);
		XYBarDataset dataset = datasetMap.get(cp);
		// The XYBarDataset is looked up in datasetMap, but the one built here is not put there, so
		// this branch runs on every call and builds a new dataset each time.
		if (dataset == null) {
			seriesDataset = new XYSeriesCollection();
			// A series collection from seriesDatasetMap is replaced here by a fresh one, so the
			// dataset filled below is the one set on the plot.
			dataset = new XYBarDataset(seriesDataset, 1.0 / 3.0);

			XYPlot xyplot = jfreechart.getXYPlot();
			xyplot.getRangeAxis().setLabel(testi.getString("Distribuzioni.label"));
			xyplot.setDataset(dataset);
		}
		
		XYSeries serie = new XYSeries(testi.getString("Distribuzioni.didascalia"));

		if (histogram != null) {
			if (histogram != null) {
				// The histogram counts are taken as tenths of a percent out of 1000; whatever the
				// entries leave unaccounted is drawn as one extra bar.
				int percentuale = 1000;
				// Starting at -arrotondamento puts the leftover bar of an empty histogram at x =
				// 0.
				int ultimoValore = -arrotondamento;
				for (Iterator<Map.Entry<Integer, Integer>> iterator = histogram.entrySet()
				.iterator(); iterator.hasNext();) {
					Map.Entry<Integer, Integer> entry = (Map.Entry<Integer, Integer>) iterator.next();
					// Each bar is centred on its bucket, e.g. key 30 with arrotondamento 10 plots
					// at x = 35; the value is in tenths of a percent, so 125 becomes 12.5.
					serie.add(entry.getKey() + arrotondamento / 2.0, entry.getValue() / 10.0);
					percentuale -= (Integer) entry.getValue();
					ultimoValore = (Integer) entry.getKey();
				}
				// Only a shortfall is drawn; if the entries add up to more than 1000 no extra bar
				// appears.
				if (percentuale > 0) {
					// Remaining percentage goes after the last element
					serie.add(ultimoValore + arrotondamento, percentuale / 10.0);
				}
			}
		}
		seriesDataset.removeAllSeries();
		seriesDataset.addSeries(serie);
		jfreechart.setTitle(title);
		// The bar width is reset on every update so that it follows the current arrotondamento.
		dataset.setBarWidth(arrotondamento * 2.0);
		
		updateMediaVarianzaLabel(histogram);
	}

	private void updateMediaVarianzaLabel(Map<Integer, Integer> histogram) {
		if (histogram==null) {
			jLabelMediaVarianza.setText(testi.getString("Distribuzioni.NessunaDistribuzioneSelezionata"));
			return;
		}
		double tot = 0;
		for (Integer key: histogram.keySet()) {
			// The mean uses bucket centres and divides by 1000, so it assumes the counts add up to
			// 1000 and leaves out the leftover bar.
			tot += (key+arrotondamento/2.0) * histogram.get(key);
		}
		
		double media = tot / 1000.0;
		
		tot = 0;
		for (Integer key: histogram.keySet()) {
			// The variance is computed around the bucket centres, weighted the same way and also
			// divided by 1000.
			tot += Math.pow(((key+arrotondamento/2.0) - media),2) * histogram.get(key);
		}
		double varianza = tot / 1000.0;
		jLabelMediaVarianza.setText(testi.getString("CostruzioneDistribuzioni.media")+": "+
				String.format("%.3f",media)+", "+
				testi.getString("CostruzioneDistribuzioni.varianza")+": "+
				String.format("%.3f",varianza));
	}

	// Builds the bar chart used for the distribution histograms
	private ChartPanel createChart() {
		XYSeriesCollection seriesDataset = new XYSeriesCollection();
		JFreeChart jfc = ChartFactory.createXYBarChart("", testi.getString("Distribuzioni.secondi"), false,
				testi.getString("Distribuzioni.treni"), seriesDataset,
				PlotOrientation.VERTICAL, false, false, false);

		jfc.setBackgroundPaint(Color.white);
		XYPlot xyplot = jfc.getXYPlot();
		XYItemRenderer itemRenderer = xyplot.getRenderer();
		StandardXYToolTipGenerator tooltipGenerator
		= new StandardXYToolTipGenerator(testi.getString("Distribuzioni.commentoBarra1Sec"), new DecimalFormat(),
				new DecimalFormat("0"));
		itemRenderer.setBaseToolTipGenerator(tooltipGenerator);
		
		XYBarRenderer renderer = (XYBarRenderer) xyplot.getRenderer();
		// A margin of 0.5 leaves only half of each bar's width filled.
		renderer.setMargin(0.5);
		xyplot.setBackgroundPaint(Color.lightGray);
		xyplot.setRangeGridlinePaint(Color.white);
		
		ChartPanel cp = new ChartPanel(jfc);
		// Only the series collection is recorded; updateHistogram looks this panel up in both
		// maps.
		seriesDatasetMap.put(cp, seriesDataset);
		return cp;
	}

}
