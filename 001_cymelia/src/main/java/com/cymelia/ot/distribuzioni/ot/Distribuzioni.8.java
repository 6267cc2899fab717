package com.cymelia.ot.distribuzioni.ot;

import com.cymelia.base.TrainsListListener;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.UtilitaArrotondamento;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.IDatiTipoCodice;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import javax.swing.JTextArea;

public class Distribuzioni extends TrenoFrame implements AcceleratedWindow, TimetableRefreshable, TrainsListListener {

	private ResourceBundle testi;
	
    private int arrotondamento = ARROTONDAMENTO_DEFAULT;
	private GruppiTreniTableModel gruppiTreniTM;

	private IDatiTipoCodice tipoCodice;
	private DistributionsManagerTableModel managerTM;
	
	private Map<Integer, AssignDistributionsTableModel> assignmentTMMap; 
		
	/** Date modes and periods for calculating real distributions **/  
	private Date dateFrom = null;
	private Date dateTo = null;
	private Integer tailCut = null;
	private List<Boolean> weekdays = null;
    private Integer delayThrTop = null;
    private Integer delayThrBottom = null;
    private Boolean cutStopsMinTime = null;
    private Set<Distribution> cuttingDistributions = new HashSet<Distribution>();

    private int completeOperation;
	
	private List<DatiTipoDiLocalitaDistr> gruppiStazioneDisponibili; 
	
	private JTextArea jTextAreaTreni;
	
	private List<DatiTipoDiLocalitaDistr> getDatiTipoDiLocalitaDaId(List<Integer> idGruppiStazioni) {
		List<DatiTipoDiLocalitaDistr> dtdldList = new ArrayList<DatiTipoDiLocalitaDistr>();
		for (DatiTipoDiLocalitaDistr dtdld : gruppiStazioneDisponibili) {
			if (idGruppiStazioni.contains(dtdld.getIdTipo())) dtdldList.add(dtdld);
		}
		return dtdldList;
	}

	@Override
	public void print() {

	}
	
	@Override
	public void save() {

	}
	
	@Override
	public void close() {
		formWindowClosing(null);
	}

	@Override
	public void dataRefreshed(DataRefreshedList dataRefreshedList) {
		
	}


	@Override
	public void aggiornaBottoneSalva() {
		
	}

	void refreshAssignTMs() {
		for (Integer i : assignmentTMMap.keySet()) {
			assignmentTMMap.get(i).fireTableDataChanged();
		}
	}
	
	private Map<Distribution, List<Assignment>> getAssignmentsMap() {
		Map<Distribution, List<Assignment>> aMap = new LinkedHashMap<Distribution, List<Assignment>>();
		for (Distribution d : managerTM.getDistributions()) {
			aMap.put(d, new ArrayList<Assignment>());
			// Table model 0 is queried with peak = true and model 1 with false; both keys must
			// exist in assignmentTMMap or this throws.
			aMap.get(d).addAll(assignmentTMMap.get(0).getDistributionAssignments(d, true));
			aMap.get(d).addAll(assignmentTMMap.get(1).getDistributionAssignments(d, false));
		}
		// automatic assignments
		Distribution ad = new Distribution("AUTO");
		List<Assignment> autoAssignments = new ArrayList<Assignment>();
		autoAssignments.addAll(assignmentTMMap.get(0).getDistributionAssignments(ad, true));
		autoAssignments.addAll(assignmentTMMap.get(1).getDistributionAssignments(ad, false));
		Map<Distribution, List<Assignment>> autoMap = getAutomaticAssignments(autoAssignments);
		for (Distribution d : autoMap.keySet()) {
			// Automatic entries are added after the manual ones. The LinkedHashMap keeps that
			// order, and a key equal to an existing one replaces its list.
			aMap.put(d, new ArrayList<Assignment>());
			aMap.get(d).addAll(autoMap.get(d));
		}
		return aMap;
	}
	
	private Map<Distribution, List<Assignment>> getAutomaticAssignments(List<Assignment> autoAssignments) {
		Map<Distribution, List<Assignment>> autoAssignmentsMap = new HashMap<Distribution, List<Assignment>>();
		for (Assignment a : autoAssignments) {
			Map<Integer, Integer> histogram = getDistribuzioneAuto(a);
			DatiGruppoTreni dgt = getGruppoTreniById(a.trainGroupId);
			String trainGroupName = a.trainGroupId.toString();
			if (dgt != null) trainGroupName = dgt.folder + " " + dgt.nome;
			String dName = "Real " + trainGroupName + " " + getStationGroupNameById(a.stationGroupId)+ " " + (a.peak ? "p" : "op"); 
			// An empty histogram replaces the descriptive name with "EMPTY", so all empty
			// automatic assignments share one name and are marked EMPTY below.
			if (histogram.isEmpty()) dName = "EMPTY";
			Distribution d = new Distribution(dName, histogram);
			if (dName.equals("EMPTY")) d.type = DistributionType.EMPTY;
			// Assignments are grouped by Distribution as a map key, so those whose distributions
			// compare equal end up in one list.
			if (!autoAssignmentsMap.containsKey(d)) autoAssignmentsMap.put(d, new ArrayList<Assignment>());
			autoAssignmentsMap.get(d).add(a);
		}
		return autoAssignmentsMap;
	}

	private String getStationGroupNameById(int id) {
		for (DatiTipoDiLocalitaDistr dtdld : gruppiStazioneDisponibili) {
			if (dtdld.getIdTipo() == id) {
				if (dtdld.isPartenza()) return testi.getString("Distribuzioni.stazionePartenza");
				else return dtdld.getDescrizione(tipoCodice);
			}
		}
		// Unknown ids fall back to the numeric id as text.
		return id + "";
	}
	
	private DatiGruppoTreni getGruppoTreniById(int idGruppo) {
		for (DatiGruppoTreni dgt : gruppiTreniTM.listaDatiGruppo) {
			if (dgt.idGruppo == idGruppo) return dgt;
		}
		return null;
	}

	void setRealDistributionParameters(
			Date dateFrom,
			Date dateTo, Integer tailCut, 
			List<Boolean> weekdays, 
			Integer delayThrTop, Integer delayThrBottom, Boolean cutStopsMinTime) {
		
		this.dateFrom = dateFrom;
		this.dateTo = dateTo;
		this.tailCut = tailCut;
		this.weekdays = weekdays;
		this.delayThrTop = delayThrTop;
		this.delayThrBottom = delayThrBottom;
		this.cutStopsMinTime = cutStopsMinTime;
		// The parameters are only stored, and completeOperation() runs after all of them are set.
		completeOperation();
	}

	void applyCut(int startCut, int endCut) {
		// Nothing is selected for cutting, so the manager table and histogram are left untouched.
		if (cuttingDistributions.isEmpty()) return;			
		Set<Distribution> updatedDistributions = new HashSet<Distribution>();
		for (Distribution cuttingDistribution : cuttingDistributions) {
			// CUSTOM distributions have no source data to recompute from, so their stored
			// histogram is trimmed and renormalised directly; other types keep the cut bounds and
			// rebuild from their data.
			if (cuttingDistribution.type == DistributionType.CUSTOM) {
				Map<Integer, Integer> cutHistogram = new HashMap<Integer, Integer>();
				//	calculate original total
				int tot = 0;
				for (Integer key : cuttingDistribution.histogram.keySet()) {
					// A bin is kept only if it starts at or after startCut and its whole width
					// (arrotondamento) ends before endCut, so a bin touching endCut is dropped.
					if (key >= startCut && key + arrotondamento < endCut) tot += cuttingDistribution.histogram.get(key);
				}
				// creates new histogram
				for (Integer key : cuttingDistribution.histogram.keySet()) {
					// Each kept bin is rescaled to parts per thousand of the kept total, e.g. bins
					// 6 and 4 with tot 10 become 600 and 400. If no bin falls inside the window,
					// tot stays 0 and the division throws ArithmeticException.
					if (key >= startCut && key + arrotondamento < endCut) cutHistogram.put(key, cuttingDistribution.histogram.get(key) * 1000 / tot);
				}
				// rounds new histogram
				cuttingDistribution.histogram = UtilitaArrotondamento.arrotonda(cutHistogram, 1);
				updatedDistributions.add(cuttingDistribution);
			} else {
				cuttingDistribution.startCut = startCut;
				cuttingDistribution.endCut = endCut;
				cuttingDistribution.calculateHistogram(arrotondamento);
				updatedDistributions.add(cuttingDistribution);
			}
		}
		managerTM.addDistributions(updatedDistributions, true);
		updateManagerHistogram();
	}
	
	// START
	// to implement the interface TrainsListListener
	
	@Override
	public void updateTrainsList(String trainsList) {
		jTextAreaTreni.setText(trainsList);
	}
	
	// END
		
}
