package com.cymelia.micro.distribuzioni;

import com.cymelia.base.TrainBundlesListListener;
import com.cymelia.base.TrainsListListener;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.ZoomableChartPanel;
import com.cymelia.fondamentali.comboBoxModels.TipoCodiceComboBoxModel;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.TipoPassaggio;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTable;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.xy.IntervalXYDataset;
import org.jfree.data.xy.XYBarDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class Distribuzioni extends TrenoFrame implements AcceleratedWindow, TimetableRefreshable, TrainsListListener,
											TrainBundlesListListener {

	private InterfacciaOrario interfacciaOrario;
	private ResourceBundle testi;

    private TipoCodiceComboBoxModel tipoCodiceModel;

   	private DistributionsManagerTableModel managerTM;
   	private AssignDistributionsTableModel assignmentTMInitialDelay;
   	private Map<Integer, AssignDistributionsTableModel> assignmentTMMapDwellTime;
   	private AssignDistributionsTableModel assignmentTMDepartureInaccuracy;
   	private AssignDistributionsTableModel assignmentTMConnectionDelay;
   	private AssignValuesTableModel assignmentTMDriverPerformances;
	
   	private int lastSelectedRow = -1 ;
   	
	private int lastSelectedIndexInComboBoxInitialDelay = 0;
	private int lastSelectedIndexInComboBoxDwellTime = 0;
	private int lastSelectedIndexInComboBoxDepartureInaccuracy = 0;
	private int lastSelectedIndexInComboBoxConnectionDelay = 0;
	
	private boolean rebuildingComboBox = false;

	private List<ColumnDescriptor> colonneSelezionate;
	
	private DeterministicSetupPanel deterministicSetupPanel;
   	private JComboBox<String> jComboBoxDistributionsConnectionDelay;
   	private JComboBox<String> jComboBoxDistributionsDepartureInaccuracy;
   	private JComboBox<String> jComboBoxDistributionsDwellTime;
   	private JComboBox<String> jComboBoxDistributionsInitialDelay;
   	private JLabel jLabelMediaVarianza;
   	private JList<JCheckBox> jListStationLoadFactor;
   	private JPanel jPanelDistributionHistogram;
   	private JTable jTableAssignDistributionsConnectionDelay;
   	private JTable jTableAssignDistributionsDepartureInaccuracy;
   	private JTable jTableAssignDistributionsInitialDelay;
   	private JTable jTableAssignDistributionsOffPeakDwellTime;
   	private JTable jTableAssignDistributionsOnPeakDwellTime;
   	private JTable jTableAssignDriverPerformances;
   	private JTable jTableDistributionsManager;
	private TrainBundlesDefinitionPanel trainBundlesDefinitionPanel;

	/**
	 * Rebuilds or refreshes every assignment table model whenever the train bundles change.
	 */
	void fireTrainBundlesModificati() {
		updateAssignTM();
	}

	private void addRemoveSelectedStationsGroup(boolean select) {
        int selInd = jListStationLoadFactor.getSelectedIndex();
        
        // Index 0 stands for all groups; any other index maps to descriptor selInd-1. A negative
        // index means nothing is selected, so the call is ignored.
        if (selInd > ColumnDescriptor.getListDescrittoriStationLoadFactor(interfacciaOrario).size() || selInd < 0) {
			return;
		}
		else if (selInd == 0) {
			//la prima voce seleziona o deseleziona tutti i gruppi
			colonneSelezionate.clear();
			if (select) {
				colonneSelezionate.addAll(ColumnDescriptor.getListDescrittoriStationLoadFactor(interfacciaOrario));
			}
		}
		else {
			ColumnDescriptor cd = ColumnDescriptor.getListDescrittoriStationLoadFactor(interfacciaOrario).get(selInd-1);
			if (select) {
				colonneSelezionate.add(cd);
			}
			else {
				colonneSelezionate.remove(cd);
			}
		}
		
		// Every check or uncheck updates the load-factor data at once, so the tables follow the
		// selection.
		aggiornaDatiLoadFactor();
	}

	private void aggiornaListaGruppiStazioni() {
		// Checkboxes are rebuilt from the current descriptor list. Their checked state comes from
		// colonneSelezionate, so the selection survives a change of code type.
		jListStationLoadFactor.removeAll();
		LinkedList<JCheckBox> jcbList = new LinkedList<JCheckBox>();
		for (ColumnDescriptor cd : ColumnDescriptor.getListDescrittoriStationLoadFactor(interfacciaOrario)) {
			String desc;
			// The descriptor with value 0 is the departure station and gets a fixed label, not a
			// coded description.
			if (cd.getValue() == 0) {
				//stazione partenza
				desc = testi.getString("Distribuzioni.stazionePartenza");
			}
			else {
				desc = cd.getDescription(tipoCodiceModel.getSelectedItem());
			}
			 //da gestire come "vuoto"
			if (desc == null) {
				desc = "";
			}
			JCheckBox jcb = new JCheckBox(desc);
			jcb.setSelected(colonneSelezionate.contains(cd));
			jcb.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					addRemoveSelectedStationsGroup(e.getStateChange() == ItemEvent.SELECTED);
				}
			});
			jcbList.add(jcb);
		}
		jListStationLoadFactor.setListData(jcbList.toArray(new JCheckBox[jcbList.size()]));
	}
	
	/**
	 * Returns the selected descriptors in the order of the master descriptor list, not in the
	 * order they were checked.
	 */
	private List<ColumnDescriptor> getDescrittoriColonneSelezionate() {
		List<ColumnDescriptor> cdList = new LinkedList<ColumnDescriptor>();
		for (ColumnDescriptor cd : ColumnDescriptor.getListDescrittoriStationLoadFactor(interfacciaOrario)) {
			if (colonneSelezionate.contains(cd)) {
				cdList.add(cd);
			}
		}
		return cdList;
	}

	private Map<IDTreno, TrainBundlesTreeMutableTreeNode> getMapTreni() {
		return trainBundlesDefinitionPanel.getMapTreni();
	}

	private Map<TrainBundlesTreeMutableTreeNode, IDTreno> getMapTreniInversa() {
		return trainBundlesDefinitionPanel.getMapTreniInversa();
	}
	
	/**
	 * Maps each train bundle to the columns where its trains make a planned stop or departure
	 * inside the simulated zone. Passing and arrival-only entries are ignored. A null peak means
	 * no peak filter. Otherwise only stations whose load factor is among the given descriptors
	 * count. The partenza flag is not read here.
	 */
	private Map<DatiTrainBundle, Set<ColumnDescriptor>> getTrainBundlesUsages(boolean partenza, List<ColumnDescriptor> cdList, Boolean peak) {
		//creo un map con chiave il valore del descrittore colonna e valore il descrittore stesso
		Map<Integer, ColumnDescriptor> mapColDesc = new HashMap<Integer, ColumnDescriptor>(); 
		// A descriptor that is not a station load factor means peak/off-peak columns. Then stops
		// are grouped by time band, not by station.
		boolean areDescrizioniOraDiPunta = false;
		for (ColumnDescriptor cd : cdList) {
			if (!cd.isStationLoadFactor()) {
				areDescrizioniOraDiPunta = true;
			}
			mapColDesc.put(cd.getValue(), cd);
		}
		
		Map<Integer, DatiTrainBundle> mapIdTrainBundles = new HashMap<Integer, DatiTrainBundle>();
		for (DatiTrainBundle dtb : getDatiTrainBundles()) {
			mapIdTrainBundles.put(dtb.getBundleId(), dtb);
		}
		
		Map<DatiTrainBundle, Set<ColumnDescriptor>> mapUsages = new HashMap<DatiTrainBundle, Set<ColumnDescriptor>>();
		Set<Integer> setLocalitaInZonaSimulazione = getLocalitaSet();
		Map<TrainBundlesTreeMutableTreeNode, IDTreno> mapTreniInv = getMapTreniInversa();
		
		for (TrainBundlesTreeMutableTreeNode node : mapTreniInv.keySet()) {
			IDTreno idt = mapTreniInv.get(node);
			if (node.getDelayGroupID() != null) {
				DatiTrainBundle dtb = mapIdTrainBundles.get(node.getDelayGroupID());
				
				LinkedList<DatiPercorsoLocalita> dplList = interfacciaOrario.getTreni().getPercorso(idt);
				if (dplList != null && !dplList.isEmpty()) {
					for (DatiPercorsoLocalita dpl : dplList) {
						//consider only the stations in the simulated zone
						if (setLocalitaInZonaSimulazione.contains(dpl.idLocalita)) {
							if (dpl.tipoPassaggio != TipoPassaggio.TRANSITO && dpl.tipoPassaggio != TipoPassaggio.ARRIVO) {
								int idArco = dpl.datiPercorsoArco.idArco;
								int idStationLoadFactor = ((DatiLocalita) interfacciaOrario.getInfrastruttura().mapLocalita()
															.get(dpl.idLocalita)).getStationLoadFactor().getID();
								
								// With a peak filter, stations whose load-factor id has no column
								// are skipped. Otherwise the lookup below would return null.
								if (peak != null && !mapColDesc.containsKey(idStationLoadFactor)) {
									continue; 
								}
								
								boolean isOraDiPunta = interfacciaOrario.getPerditempi().isInOraDiPunta(
										interfacciaOrario.getTreni().getCategoriaTreno(idt), idArco, dpl.oraPartenza);
								
								if (areDescrizioniOraDiPunta) {
									// Descriptor values 0 and 1 are the peak and off-peak columns,
									// looked up by these keys.
									ColumnDescriptor cd = mapColDesc.get(isOraDiPunta ? 0 : 1);
									if (!mapUsages.containsKey(dtb)) {
										mapUsages.put(dtb, new HashSet<ColumnDescriptor>());
									}
									mapUsages.get(dtb).add(cd);
								}
								else {
									ColumnDescriptor cd = mapColDesc.get(idStationLoadFactor);
									
									// With peak true, only stops in a peak band are kept. With
									// peak false, a stop is kept only when its peak state equals
									// (value == 1). For example, value 1 keeps peak stops and
									// value 2 keeps off-peak stops.
									if (peak != null && cd.getValue() != null && 
											isOraDiPunta != ((cd.getValue() == 1) || peak)) {
										continue;
									}
									if (!mapUsages.containsKey(dtb)) {
										mapUsages.put(dtb, new HashSet<ColumnDescriptor>());
									}
									mapUsages.get(dtb).add(cd);
								}
							}
						}
					}
				}
			}
		}
		
		return mapUsages;
	}
	
	/**
	 * Always returns a new list, empty when the panel or its bundles are not there yet. Callers
	 * may modify it.
	 */
	private LinkedList<DatiTrainBundle> getDatiTrainBundles() {
		if (trainBundlesDefinitionPanel == null ||
				trainBundlesDefinitionPanel.getTrainBundles() == null) {
			return new LinkedList<DatiTrainBundle>();
		}
		else { 
			return new LinkedList<DatiTrainBundle>(trainBundlesDefinitionPanel.getTrainBundles().keySet());
		}
	}
	
    private Map<DatiTrainBundle, Set<ColumnDescriptor>> getUtilizziInitialDelay() {
    	return getTrainBundlesUsages(true, ColumnDescriptor.getListDescrittoriPeakOffPeak(testi), null);
    }
	
    private Map<DatiTrainBundle, Set<ColumnDescriptor>> getUtilizziDwellTime(boolean peak) {
    	return getTrainBundlesUsages(false, ColumnDescriptor.getListDescrittoriStationLoadFactor(interfacciaOrario), peak);
    }
    
    private Map<DatiTrainBundle, Set<ColumnDescriptor>> getUtilizziDepartureInaccuracy() {
    	return getTrainBundlesUsages(false, ColumnDescriptor.getListDescrittoriStationLoadFactor(interfacciaOrario), null);
    }
    
    private Map<DatiTrainBundle, Set<ColumnDescriptor>> getUtilizziConnectionDelay() {
    	return getTrainBundlesUsages(true, ColumnDescriptor.getListDescrittoriPeakOffPeak(testi), null);
    }

	private void updateAssignTM() {
    	if (deterministicSetupPanel != null) {
    		deterministicSetupPanel.updateTrainBundles(getDatiTrainBundles());
    	}

		// The first call creates the models. Later calls update them in place, so the tables keep
		// the same model objects. Key 0 of the dwell-time map is the peak model and key 1 the
		// off-peak one. The driver-performance model is only updated here, so it must already
		// exist before the second call.
		if (assignmentTMMapDwellTime == null) {
			assignmentTMInitialDelay = new AssignDistributionsTableModel(interfacciaOrario, getDatiTrainBundles(), 
						ColumnDescriptor.getListDescrittoriPeakOffPeak(testi), getUtilizziInitialDelay(), testi,
						tipoCodiceModel.getSelectedItem(), true, true);
			assignmentTMMapDwellTime = new HashMap<Integer, AssignDistributionsTableModel>();
			assignmentTMMapDwellTime.put(0, new AssignDistributionsTableModel(interfacciaOrario, getDatiTrainBundles(), 
					getDescrittoriColonneSelezionate(), getUtilizziDwellTime(true), testi,
					tipoCodiceModel.getSelectedItem(), true, true));
			assignmentTMMapDwellTime.put(1, new AssignDistributionsTableModel(interfacciaOrario, getDatiTrainBundles(),
					getDescrittoriColonneSelezionate(), getUtilizziDwellTime(false), testi,
					tipoCodiceModel.getSelectedItem(), true, true));			
			assignmentTMDepartureInaccuracy = new AssignDistributionsTableModel(interfacciaOrario, getDatiTrainBundles(),
				getDescrittoriColonneSelezionate(), getUtilizziDepartureInaccuracy(), testi,
				tipoCodiceModel.getSelectedItem(), true, true);
			assignmentTMConnectionDelay = new AssignDistributionsTableModel(interfacciaOrario, getDatiTrainBundles(),
				ColumnDescriptor.getListDescrittoriPeakOffPeak(testi), getUtilizziConnectionDelay(), testi,
				tipoCodiceModel.getSelectedItem(), true, true);			
		}
		else {
			assignmentTMInitialDelay.updateTrainBundlesEDescrittoriColonne(getDatiTrainBundles(), 
										ColumnDescriptor.getListDescrittoriPeakOffPeak(testi), jTableAssignDistributionsInitialDelay);
			assignmentTMInitialDelay.updateTipoCodice(tipoCodiceModel.getSelectedItem());
			assignmentTMInitialDelay.updatePlannedOperationsMap(getUtilizziInitialDelay());
			assignmentTMMapDwellTime.get(0).updateTrainBundlesEDescrittoriColonne(getDatiTrainBundles(), 
								getDescrittoriColonneSelezionate(), jTableAssignDistributionsOnPeakDwellTime);
			assignmentTMMapDwellTime.get(0).updateTipoCodice(tipoCodiceModel.getSelectedItem());
			assignmentTMMapDwellTime.get(0).updatePlannedOperationsMap(getUtilizziDwellTime(true));
			assignmentTMMapDwellTime.get(1).updateTrainBundlesEDescrittoriColonne(getDatiTrainBundles(), 
					getDescrittoriColonneSelezionate(), jTableAssignDistributionsOffPeakDwellTime);
			assignmentTMMapDwellTime.get(1).updateTipoCodice(tipoCodiceModel.getSelectedItem());
			assignmentTMMapDwellTime.get(1).updatePlannedOperationsMap(getUtilizziDwellTime(false));
			assignmentTMDepartureInaccuracy.updateTrainBundlesEDescrittoriColonne(getDatiTrainBundles(), 
					getDescrittoriColonneSelezionate(), jTableAssignDistributionsDepartureInaccuracy);
			assignmentTMDepartureInaccuracy.updateTipoCodice(tipoCodiceModel.getSelectedItem());
			assignmentTMDepartureInaccuracy.updatePlannedOperationsMap(getUtilizziDepartureInaccuracy());
			assignmentTMConnectionDelay.updateTrainBundlesEDescrittoriColonne(getDatiTrainBundles(), 
					ColumnDescriptor.getListDescrittoriPeakOffPeak(testi), jTableAssignDistributionsConnectionDelay);
			assignmentTMConnectionDelay.updateTipoCodice(tipoCodiceModel.getSelectedItem());
			assignmentTMConnectionDelay.updatePlannedOperationsMap(getUtilizziConnectionDelay());
			assignmentTMDriverPerformances.updateTrainBundlesEDescrittoriColonne(getDatiTrainBundles(),
				ColumnDescriptor.getListDescrittoriPrestazioniDriver(testi), jTableAssignDriverPerformances);
			assignmentTMDriverPerformances.updateTipoCodice(tipoCodiceModel.getSelectedItem());
		}
	}
	
	public void redefineDistributionsComboBox() {
		// While true, this flag tells other code that item events fired by removing and adding
		// entries come from the rebuild.
		rebuildingComboBox = true;
		
		jComboBoxDistributionsInitialDelay.removeAllItems();
		jComboBoxDistributionsDwellTime.removeAllItems();
		jComboBoxDistributionsDepartureInaccuracy.removeAllItems();
		jComboBoxDistributionsConnectionDelay.removeAllItems();
		
		//add also the "actual distribution" options only for some combo boxes
		jComboBoxDistributionsInitialDelay.addItem(testi.getString("ManagerDistribuzioni.DistribuzioneReale"));
		jComboBoxDistributionsDwellTime.addItem(testi.getString("ManagerDistribuzioni.DistribuzioneReale"));
		jComboBoxDistributionsConnectionDelay.addItem(testi.getString("ManagerDistribuzioni.DistribuzioneReale"));
		
		List<String> dNames = new ArrayList<String>();
		for (int j = 0; j < managerTM.getRowCount(); j++) {
			dNames.add(managerTM.getIthName(j));
		}
		// Names are sorted without regard to case, so the stored indexes refer to this sorted
		// order, not to the manager table rows.
		Collections.sort(dNames, String.CASE_INSENSITIVE_ORDER);
		for (String dName : dNames) {
			jComboBoxDistributionsInitialDelay.addItem(dName);
			jComboBoxDistributionsDwellTime.addItem(dName);
			jComboBoxDistributionsDepartureInaccuracy.addItem(dName);
			jComboBoxDistributionsConnectionDelay.addItem(dName);
		}
		rebuildingComboBox = false;

		// A saved index can fall outside a box that now has fewer entries. setSelectedIndex then
		// throws, and the exception is swallowed. The boxes after the failing one in this sequence
		// keep their default selection.
		try {
			jComboBoxDistributionsInitialDelay.setSelectedIndex(lastSelectedIndexInComboBoxInitialDelay);
			jComboBoxDistributionsDwellTime.setSelectedIndex(lastSelectedIndexInComboBoxDwellTime);
			jComboBoxDistributionsDepartureInaccuracy.setSelectedIndex(lastSelectedIndexInComboBoxDepartureInaccuracy);
			jComboBoxDistributionsConnectionDelay.setSelectedIndex(lastSelectedIndexInComboBoxConnectionDelay);
		}
		catch (Exception saveex) { }
	}
	
	protected void updateManagerHistogram() {
		// With no selected row, the last shown distribution is redrawn. A selected view row is
		// converted to a model index because the manager table can be sorted.
		int row = jTableDistributionsManager.getSelectedRow();
		if(row == -1){
			row = lastSelectedRow;
		}else{
			row=jTableDistributionsManager.convertRowIndexToModel(row);
			lastSelectedRow = row;
		}
	
		if (row >= 0) {
			
			Distribution distribution = managerTM.getIthDistribution(row);
			// Rows without a distribution leave the chart unchanged.
			if (distribution == null) {
				return;
			}
	
			String name = managerTM.getIthName(row);
			updateHistogram(distribution.histogram, name);
		}
	}
	
	protected void updateHistogram(Map<Integer, Integer> histogram, String title) {
		
		if (jPanelDistributionHistogram == null) {
			return;
		}
		
	    //Recupero il JFreeChart corrente e aggiorno l'istogramma
		JFreeChart jfreechart = ((ZoomableChartPanel) jPanelDistributionHistogram).getChart();
	    XYSeriesCollection seriesDataset = new XYSeriesCollection();
	    IntervalXYDataset dataset = null;
	    if (dataset == null) {
			dataset = new XYBarDataset(seriesDataset, 1/3D);
			XYPlot xyplot = (XYPlot) jfreechart.getXYPlot();
			xyplot.getRangeAxis().setLabel(testi.getString("Distribuzioni.label"));
			xyplot.setDataset(dataset);
			XYItemRenderer xyitemrenderer = xyplot.getRenderer();
			xyitemrenderer.setBaseToolTipGenerator(new XYToolTipDistribuzioneCumulativa(
					testi.getString("Distribuzioni.toolTipDistribuzioneCumulativa"),histogram));
	    }
		
	    XYSeries serie = new XYSeries(testi.getString("Distribuzioni.didascalia"));
	  	// With a null histogram, Distribution.DEFINITION is the divisor used for the axis scaling
	  	// and the series stays empty.
	  	double valsInHistogram = Distribution.DEFINITION;
	  	if (histogram != null) {
		  	valsInHistogram = 0;
			for (int count : histogram.values()) {
				valsInHistogram += count;
			}
			double percentuale = valsInHistogram;
			int ultimoValore = -1;

			Iterator<Map.Entry<Integer, Integer>> histogramIterator = histogram.entrySet().iterator();
			while (histogramIterator.hasNext()) {
				
				Map.Entry<Integer, Integer> entry = histogramIterator.next();
				// Each bar is centred on its integer bin and plotted as a percentage. For example,
				// counts {2:3, 3:1} give 4 values and points (2.5, 75.0) and (3.5, 25.0).
				serie.add(entry.getKey() + 0.5, 100.0 * entry.getValue() / valsInHistogram);
				// This holds whatever count is left after all entries are subtracted. Any
				// remainder is drawn one bin past the last key.
				percentuale -= entry.getValue();
				ultimoValore = entry.getKey();
			}
			
			if (percentuale > 0) {
				serie.add(ultimoValore + 1, percentuale / valsInHistogram);
			}
	  	}
		
	    // The dataset is new on every call, so only this series is shown.
	    seriesDataset.removeAllSeries();
	    seriesDataset.addSeries(serie);
	    
	    jfreechart.setTitle(title);
	    
	    jPanelDistributionHistogram.repaint();
	    
	    ((XYBarDataset) dataset).setBarWidth(2);
	    
	  	if (histogram != null) {
			Integer minX = null; Integer maxX = null; Integer minY = null; Integer maxY = null;
			for (int x : histogram.keySet()) {
				if (minX == null || x < minX) {
					minX = x;
				}
				if (maxX == null || x > maxX) {
					maxX = x;
				}
				Integer y = histogram.get(x);
				if (minY == null || y < minY) {
					minY = y;
				}
				if (maxY == null || y > maxY) {
					maxY = y;
				}
			}
			if (minX != null && maxX != null && minY != null && maxY != null) {
				((ZoomableChartPanel) jPanelDistributionHistogram).updateGraphBounds(minX, maxX + 1, 0.0, maxY * 100.0 / valsInHistogram, false, true);
			}
	  	}
	  	
	  	updateMediaVarianzaLabel(histogram);
	}


	/**
	 * A null histogram shows the "no distribution selected" text instead of statistics.
	 */
	private void updateMediaVarianzaLabel(Map<Integer, Integer> histogram) {
		if (histogram == null) {
			jLabelMediaVarianza.setText(testi.getString("Distribuzioni.NessunaDistribuzioneSelezionata"));
			return;
		}
		
		double mean, variance, tot = 0, nPieces = 0;
		for (Integer key : histogram.keySet()) {
			// The mean uses bin midpoints: counts {2:3, 3:1} give (2.5·3 + 3.5·1) / 4 = 2.75.
			tot += ((double) key + 0.5) * histogram.get(key);
			nPieces += histogram.get(key);
		}
		
		// An empty histogram gives 0/0, so the label shows NaN for both values.
		mean = tot / nPieces;
		
		tot = 0;
		for (Integer key : histogram.keySet()) {
			tot += Math.pow((double) key + 0 - mean, 2.0) * histogram.get(key);
		}
		
		variance = tot / nPieces;
		
		
		jLabelMediaVarianza.setText(testi.getString("CostruzioneDistribuzioni.media") + ": " + String.format("%.3f", mean) + 
				", " + testi.getString("CostruzioneDistribuzioni.varianza") + ": " + String.format("%.3f", variance));
	}
}
