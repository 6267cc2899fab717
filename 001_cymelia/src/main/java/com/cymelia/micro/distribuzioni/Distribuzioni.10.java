package com.cymelia.micro.distribuzioni;

import com.cymelia.base.TrainBundlesListListener;
import com.cymelia.base.TrainsListListener;
import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.SimpleFilter;
import com.cymelia.fondamentali.UtilitaArrotondamento;
import com.cymelia.fondamentali.comboBoxModels.AreaSimulazioneComboBoxModel;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiTDSMinimo;
import com.cymelia.strutture.DatiTrenoCorrispondente;
import com.cymelia.strutture.TipoPassaggio;
import com.cymelia.strutture.TrenoPassaggioCorrispondenza;
import java.io.File;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

public class Distribuzioni extends TrenoFrame implements AcceleratedWindow, TimetableRefreshable, TrainsListListener, TrainBundlesListListener {
	private static String SAVE_EXTENSION = ".simsetup";
	private static String GZIP_SAVE_EXTENSION = SAVE_EXTENSION + ".gz";

	private TrenoBase trenoBase;
	private DBConnector con;
	private InterfacciaOrario interfacciaOrario;
	private ResourceBundle testi;
	private List<DatiTDSMinimo> datiTDSMinimi;

	private AreaSimulazioneComboBoxModel areaSimulazioneModel;

	private int giornoInizioCircolato; // Giorno di avvio dell'orario
										// all'interno del perido di
										// storicizzazione dei dati di
										// circolato
	private int giornoFineCircolato;

	private AssignDistributionsTableModel assignmentTMInitialDelay;
	private Map<Integer, AssignDistributionsTableModel> assignmentTMMapDwellTime;

	private AssignDistributionsTableModel assignmentTMConnectionDelay;

	// Dati di settings di questa finestra al momento del OK
	private Integer headCut = null; // Taglio delle teste
	private Integer tailCut = null; // Taglio delle code
	private List<Boolean> weekdays = null; // Giorni della settimana in cui
											// caricare data
	private Integer delayThrTop = null; // Soglia usata per il plafonamento per
										// l'analisi
	private Integer delayThrBottom = null; // Soglia usata per il plafonamento
											// per l'analisi
	private Boolean cutStopsMinTime = null; // true: taglia le fermate sotto la
											// soglia

	private DistribuzioniMicroXML distribuzioniXMLSave = null;
	private File saveFileOT = null;

	
	private TrainBundlesDefinitionPanel trainBundlesDefinitionPanel;
	
	/**
	 * True when the train appears as a departing train, at its first passage, in any of its own
	 * turnaround records.
	 */
	private boolean isTrenoWithConnectionAtDeparture(IDTreno idTreno) {
		List<DatiTrenoCorrispondente> dtcList = interfacciaOrario.getManovre().getGiroTreni(idTreno);
		if (dtcList == null || dtcList.isEmpty()) {
			return false;
		}
		for (DatiTrenoCorrispondente dtc : dtcList) {
			for (TrenoPassaggioCorrispondenza tpc : dtc.idTreniInPartenza) {
				if (tpc.getIDTreno().equals(idTreno) && tpc.getPassaggio() == 1) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns an empty histogram whenever the assignment has no bundle, a bundle below 1, a column
	 * not found in the list, an empty area or no selected days.
	 */
	private RealDistributionHistogram getDistribuzioneRitardo(Assignment a, boolean initialDelay) {
		List<ColumnDescriptor> cdList = initialDelay ? ColumnDescriptor.getListDescrittoriPeakOffPeak(testi)
				: ColumnDescriptor.getListDescrittoriStationLoadFactor(interfacciaOrario);

		if (a.trainBundleId == null) {
			return new RealDistributionHistogram();
		}

		int trainBundleId = a.trainBundleId;
		// If several descriptors equal the assignment's column, the last one found wins.
		int idStationLoadFactor = -1;
		for (ColumnDescriptor cd : cdList) {
			if (cd.equals(a.columnDescriptor)) {
				idStationLoadFactor = cd.getValue();
			}
		}

		if (trainBundleId < 1) {
			return new RealDistributionHistogram();
		}

		if (idStationLoadFactor < 0) {
			return new RealDistributionHistogram();
		}

		// Unset settings mean no limit: the cuts and thresholds fall back to the int extremes.
		int taglioTeste = Integer.MIN_VALUE; // Taglia teste
		if (this.headCut != null) {
			taglioTeste = this.headCut;
		}
		int taglioCode = Integer.MAX_VALUE; // Taglia code
		if (this.tailCut != null) {
			taglioCode = this.tailCut;
		}

		HashSet<Integer> setLocalitaZone = getLocalitaSet();
		if (setLocalitaZone.isEmpty()) { // Niente zone niente localita' nessun
											// risultato!
			return new RealDistributionHistogram();
		}

		// Giorni della settimana
		boolean[] giornateOK = new boolean[7];
		// With no weekday selection every day is taken; otherwise the list must hold at least
		// seven entries.
		for (int i = 0; i < 7; i++) {
			if (this.weekdays == null) {
				giornateOK[i] = true;
			} else {
				giornateOK[i] = this.weekdays.get(i);
			}
		}

		// A null or empty day set gives an empty histogram rather than a query over no days.
		Set<Integer> selezioneGiornate = giornate(giornateOK);
		if (selezioneGiornate == null) {
			return new RealDistributionHistogram();
		} else if (selezioneGiornate.isEmpty()) {
			return new RealDistributionHistogram();
		}

		int sogliaRitardoPerStimaTop = this.delayThrTop == null ? Integer.MAX_VALUE : this.delayThrTop;
		int sogliaRitardoPerStimaBottom = this.delayThrBottom == null ? Integer.MIN_VALUE : this.delayThrBottom;

		Map<Integer, Integer> datiCircolatoOnPeak = new HashMap<Integer, Integer>();
		Map<Integer, Integer> datiCircolatoOffPeak = new HashMap<Integer, Integer>();

		for (Map.Entry<TrainBundlesTreeMutableTreeNode, IDTreno> eDTMTNI : getMapTreniInversa().entrySet()) {
			// Only trains whose node belongs to the requested bundle are used; nodes with no
			// bundle are skipped.
			if (eDTMTNI.getKey().getDelayGroupID() == null || eDTMTNI.getKey().getDelayGroupID() != trainBundleId) {
				continue;
			}
			IDTreno idTreno = eDTMTNI.getValue();

			Set<Integer> setLocalitaZoneTreno = new HashSet<Integer>(setLocalitaZone);

			// For initial delay the area is narrowed to the first area station the train passes
			// without merely arriving; a train never doing so contributes nothing.
			if (initialDelay) {
				boolean found = false;
				for (DatiPercorsoLocalita dpl : interfacciaOrario.getTreni().getPercorso(idTreno)) {
					if (setLocalitaZoneTreno.contains(dpl.idLocalita) && dpl.tipoPassaggio != TipoPassaggio.ARRIVO) {
						found = true;
						setLocalitaZoneTreno.clear();
						setLocalitaZoneTreno.add(dpl.idLocalita);
						break;
					}
				}
				if (!found) {
					setLocalitaZoneTreno.clear();
				}
			}

			if (!setLocalitaZoneTreno.isEmpty())
				calcolaDistribuzioneTrenoLocalita(idTreno, initialDelay ? 0 : idStationLoadFactor, setLocalitaZoneTreno, selezioneGiornate,
						sogliaRitardoPerStimaTop, sogliaRitardoPerStimaBottom, taglioTeste, taglioCode, datiCircolatoOnPeak, datiCircolatoOffPeak);
		}

		// Only the map matching the assignment's peak flag is returned, though both are filled.
		HashMap<Integer, Double> percentualeRitardo = a.peak ? occorrenzeAPercentuali(datiCircolatoOnPeak) : occorrenzeAPercentuali(datiCircolatoOffPeak);
		int nOccorrenze = a.peak ? RealDistributionHistogram.getNOccorrenze(datiCircolatoOnPeak) : RealDistributionHistogram.getNOccorrenze(datiCircolatoOffPeak);

		// Percentages are rounded to 7 decimal places.
		return new RealDistributionHistogram(UtilitaArrotondamento.arrotonda(percentualeRitardo, 7), nOccorrenze);
	}

	private void calcolaDistribuzioneTrenoLocalita(IDTreno idTreno, int idStationLoadFactor, Set<Integer> setLocalitaZone, Set<Integer> selezioneGiornate,
			int sogliaRitardoPerStimaTop, int sogliaRitardoPerStimaBottom, int taglioTeste, int taglioCode, Map<Integer, Integer> datiCircolatoOnPeak,
			Map<Integer, Integer> datiCircolatoOffPeak) {

		LinkedList<DatiPercorsoLocalita> listPassaggiDaCaricare = new LinkedList<DatiPercorsoLocalita>();
		LinkedList<Boolean> listOraPunta = new LinkedList<Boolean>();

		int idArcoPrecedente = -1;
		int idClassifica = interfacciaOrario.getTreni().getCategoriaTreno(idTreno);

		List<DatiPercorsoLocalita> percorso = interfacciaOrario.getTreni().getPercorso(idTreno);
		for (DatiPercorsoLocalita dpl : percorso) {

			int idStationLoadFactorAttuale = ((DatiLocalita) interfacciaOrario.getInfrastruttura().mapLocalita().get(dpl.idLocalita)).getStationLoadFactor().getID();

			// A passage counts only if it is in the area and its station load factor matches the
			// requested one, or the requested one is 0 (initial delay, any factor). With 0,
			// collection stops after the first accepted passage, so initial delay uses one point
			// per train.
			if (setLocalitaZone.contains(dpl.idLocalita) && (idStationLoadFactorAttuale == idStationLoadFactor || idStationLoadFactor == 0) && !(listPassaggiDaCaricare.size() == 1 && idStationLoadFactor == 0)) {
				if (dpl.datiPercorsoArco != null && (dpl.tipoPassaggio.isFermata() || idStationLoadFactor == 0) ) {
					int idArco = idArcoPrecedente < 0 ? dpl.datiPercorsoArco.idArco : idArcoPrecedente;
					int ora = dpl.oraPartenza == null ? dpl.oraArrivo : dpl.oraPartenza;
					boolean inOraPunta = interfacciaOrario.getPerditempi().isInOraDiPunta(idClassifica, idArco, ora);
					listPassaggiDaCaricare.add(dpl);
					listOraPunta.add(inOraPunta);
				}
			}
			idArcoPrecedente = -1;
		}

		for (int x = 0; x < listPassaggiDaCaricare.size(); x++) {
			DatiPercorsoLocalita dpl = listPassaggiDaCaricare.get(x);
			// Service stops are collected only for initial delay; for dwell distributions they are
			// skipped here even though they passed the filter above.
			if (dpl.tipoPassaggio == TipoPassaggio.FERMATA_SERVIZIO && idStationLoadFactor != 0) {
				continue;
			}

			boolean inOraPunta = listOraPunta.get(x);

			Map<Double, Integer> mapCircolatoD = null;

			// Factor 0 reads delays without the dwell flag; otherwise the stored values are
			// shifted by the scheduled dwell (departure minus arrival) so the map holds actual
			// dwell times. Example: a stored 1.5 at a stop scheduled 10 to 12 becomes 3.5.
			if (idStationLoadFactor == 0) {
				mapCircolatoD = con.leggiDatiCircolato(idTreno, dpl.passaggio, false, giornoInizioCircolato, giornoFineCircolato, selezioneGiornate, sogliaRitardoPerStimaTop, sogliaRitardoPerStimaBottom);
			} else {
				Map<Double, Integer> m = con.leggiDatiCircolato(idTreno, dpl.passaggio, true, giornoInizioCircolato, giornoFineCircolato, selezioneGiornate, sogliaRitardoPerStimaTop, sogliaRitardoPerStimaBottom);
				if (m != null) {
					mapCircolatoD = new HashMap<Double, Integer>();
					for (Map.Entry<Double, Integer> eDI : m.entrySet()) {
						if (dpl.oraPartenza != null && dpl.oraArrivo != null) {
							Double d = (double) eDI.getKey() + (dpl.oraPartenza - dpl.oraArrivo);
							// With the cut off, every dwell is kept. With it on, dwells below the
							// minimum are dropped: the passage's own minimum wins, else the first
							// table row matching train category and station load factor,
							// preferring the off-peak value. With no matching row, the value is
							// kept.
							if (cutStopsMinTime == null || !cutStopsMinTime) {
								mapCircolatoD.put(d, eDI.getValue());
							} else {
								if (dpl.tempoDiSostaMinimo != null) {
									if (d >= dpl.tempoDiSostaMinimo) {
										mapCircolatoD.put(d, eDI.getValue());
									}
								} else {
									boolean trovato = false;
									// The minimum dwell table is loaded lazily once and then
									// reused for every later train.
									if (this.datiTDSMinimi == null)
										this.datiTDSMinimi = this.interfacciaOrario.getPerditempi().getDatiTDSMinimi();
									for (DatiTDSMinimo dtds : this.datiTDSMinimi) {
										if (dtds.getCategoriaTreno().getID() == idClassifica && dtds.getStationLoadFactor().getID() == ((DatiLocalita) interfacciaOrario.getInfrastruttura().mapLocalita().get(dpl.idLocalita)).getStationLoadFactor().getID()) {
											trovato = true;
											int tds = dtds.tdsMinimoMorbida == null ? dtds.tdsMinimoPunta : dtds.tdsMinimoMorbida;
											if (d >= tds) {
												mapCircolatoD.put(d, eDI.getValue());
											}
										}
									}
									if (!trovato) {
										mapCircolatoD.put(d, eDI.getValue());
									}
								}
							}
						} else {
							// A passage missing either time cannot give a dwell and is dropped;
							// only passages after the first are reported.
							if (dpl.passaggio > 1) {
								System.out.println("Errore: il treno #" + dpl.idTreno + " ha errori nell'orario nella stazione al passaggio " + dpl.passaggio);
							}
						}
					}
				}
			}

			// Salviamo i ritardi del treno
			Map<Integer, Integer> circolatoTreno = null;
			if (mapCircolatoD != null) {
				circolatoTreno = new HashMap<Integer, Integer>();

				for (Map.Entry<Double, Integer> eDI : mapCircolatoD.entrySet()) {
					// Rounds to the nearest whole minute, e.g. 2.5 becomes 3 and -2.5 becomes -2;
					// values meeting in the same minute have their counts summed.
					int deviazioneNew = (int) Math.round((eDI.getKey() * 1.0) / 1.0) * 1; // Arrotondamento al minuto

					Integer occorrenze = circolatoTreno.get(deviazioneNew);
					if (occorrenze == null) {
						circolatoTreno.put(deviazioneNew, eDI.getValue());
					} else {
						circolatoTreno.put(deviazioneNew, occorrenze + eDI.getValue());
					}
				}
			}

			if (circolatoTreno != null) {
				for (Map.Entry<Integer, Integer> eDI : circolatoTreno.entrySet()) {
					// Both bounds are exclusive: with head cut -5 and tail cut 30, only minutes -4
					// through 29 are counted. Unset bounds default to the int extremes, so nothing
					// is cut.
					if (eDI.getKey() > taglioTeste && eDI.getKey() < taglioCode) {

						// Peak and off-peak are decided per passage from the scheduled time, so
						// one train can feed both maps.
						if (inOraPunta) {
							if (datiCircolatoOnPeak.containsKey(eDI.getKey())) {
								int quanti = datiCircolatoOnPeak.get(eDI.getKey());
								datiCircolatoOnPeak.put(eDI.getKey(), quanti + eDI.getValue());
							} else {
								datiCircolatoOnPeak.put(eDI.getKey(), eDI.getValue());
							}
						} else {
							if (datiCircolatoOffPeak.containsKey(eDI.getKey())) {
								int quanti = datiCircolatoOffPeak.get(eDI.getKey());
								datiCircolatoOffPeak.put(eDI.getKey(), quanti + eDI.getValue());
							} else {
								datiCircolatoOffPeak.put(eDI.getKey(), eDI.getValue());
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Turns counts into percentages of the total, e.g. {0:3, 5:1} becomes {0:75.0, 5:25.0}. An
	 * empty map yields an empty result; the key sort does not order the returned HashMap.
	 */
	private HashMap<Integer, Double> occorrenzeAPercentuali(Map<Integer, Integer> datiCircolato) {
		int numeroTreni = 0;
		for (int nTreni : datiCircolato.values()) {
			numeroTreni += nTreni;
		}

		LinkedList<Integer> temp = new LinkedList<Integer>(datiCircolato.keySet());
		Collections.sort(temp);

		HashMap<Integer, Double> percentualeRitardo = new HashMap<Integer, Double>();
		for (int ritardoAttuale : temp) {

			Integer occorrenze = datiCircolato.get(ritardoAttuale);
			if (occorrenze == null) {
				occorrenze = 0;
			}
			double percentuale = (occorrenze * 100.0d) / numeroTreni;
			percentualeRitardo.put(ritardoAttuale, percentuale);
		}

		return percentualeRitardo;
	}

	private HashSet<Integer> getLocalitaSet() {
		HashSet<Integer> setLocalitaZone = new HashSet<Integer>();

		if (areaSimulazioneModel.getSelectedObject() != null)
			setLocalitaZone.addAll(areaSimulazioneModel.getSelectedObject().localitaComprese);

		return setLocalitaZone;
	}

	private void saveData() {
		JFileChooser jfc = new JFileChooser();
		jfc.setAcceptAllFileFilterUsed(false);
		jfc.setDialogType(JFileChooser.SAVE_DIALOG);
		jfc.setMultiSelectionEnabled(false);
		jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);

		// The filter accepts both plain and gzip save extensions.
		FileFilter filter = new SimpleFilter(GZIP_SAVE_EXTENSION, SAVE_EXTENSION);
		jfc.setFileFilter(filter);

		// The default folder takes precedence over the last folder used for saving.
		File dFolder = getCartellaDefault();
		if (dFolder != null) {
			jfc.setCurrentDirectory(dFolder);
		} else if (this.trenoBase.getValoriSalvatiCrossDatabase("TrenissimoSimSetup").containsKey("Directory")) {
			jfc.setCurrentDirectory((File) this.trenoBase.getValoriSalvatiCrossDatabase("TrenissimoSimSetup").get("Directory"));
		}

		int response = jfc.showSaveDialog(this);
		if (response == JFileChooser.APPROVE_OPTION) {
			saveFileOT = jfc.getSelectedFile();
			// The chosen folder is remembered even if the save is later refused.
			this.trenoBase.getValoriSalvatiCrossDatabase("TrenissimoSimSetup").put("Directory", jfc.getSelectedFile().getParentFile());
			boolean idClassEmpty = false;
			// Every top-level bundle needs a non-empty name; the first unnamed one stops the save
			// with a warning.
			for (Enumeration<?> e1 = trainBundlesDefinitionPanel.getRoot().children(); e1.hasMoreElements();) {
				TrainBundlesTreeMutableTreeNode dmtn1 = (TrainBundlesTreeMutableTreeNode) e1.nextElement();
				if (dmtn1.getUserObject() == null || dmtn1.getUserObject().toString().isEmpty()) {
					TrenoOptionPane.showMessageDialog(this, testi.getString("Distribuzioni.erroreNomeClassifica"), "", JOptionPane.WARNING_MESSAGE);
					idClassEmpty = true;
					break;
				}
			}
			if (!idClassEmpty) {
				distribuzioniXMLSave = new DistribuzioniMicroXML(null, testi);
				Distribution ad = Distribution.getAutoDistribution();

				List<Assignment> autoAssignments = new LinkedList<Assignment>();

				autoAssignments.addAll(assignmentTMInitialDelay.getDistributionAssignments(ad, ColumnDescriptor.getListDescrittoriPeakOffPeak(testi), true));
				// Dwell models 0 and 1 are read with different flags; both keys must be present in
				// the map.
				autoAssignments.addAll(assignmentTMMapDwellTime.get(0).getDistributionAssignments(ad, ColumnDescriptor.getListDescrittoriStationLoadFactor(interfacciaOrario), true));
				autoAssignments.addAll(assignmentTMMapDwellTime.get(1).getDistributionAssignments(ad, ColumnDescriptor.getListDescrittoriStationLoadFactor(interfacciaOrario), false));
				autoAssignments.addAll(assignmentTMConnectionDelay.getDistributionAssignments(ad, ColumnDescriptor.getListDescrittoriPeakOffPeak(testi), true));

				// Saving goes ahead only when no assignment still uses the automatic distribution.
				if (autoAssignments.isEmpty()) {
					completeSave();
				} else {
					TrenoOptionPane.showMessageDialog(this, testi.getString("Distribuzioni.erroreDistribuzioniAutoPresenti"), JOptionPane.WARNING_MESSAGE);
				}
			}
		}
	}

}
