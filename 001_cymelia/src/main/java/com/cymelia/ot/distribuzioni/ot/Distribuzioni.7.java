package com.cymelia.ot.distribuzioni.ot;

import com.michaelbaranov.microba.calendar.DatePicker;
import com.cymelia.base.TrainsListListener;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.RenderableIDTreno;
import com.cymelia.fondamentali.SimpleFilter;
import com.cymelia.fondamentali.UtilitaArrotondamento;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.ot.AreaSimulazione;
import com.cymelia.ot.distribuzioni.DBConnector;
import com.cymelia.ot.distribuzioni.DistribuzioniTreeMutableTreeNode;
import com.cymelia.ot.distribuzioni.DistribuzioniUtils;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiTDSMinimo;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.IDatiTipoDiLocalita;
import com.cymelia.strutture.TipoPassaggio;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.filechooser.FileFilter;

public class Distribuzioni extends TrenoFrame implements AcceleratedWindow, TimetableRefreshable,
		TrainsListListener {

	private DBConnector con;

	private InterfacciaOrario interfacciaOrario;

	private ResourceBundle testi;

	/**
	 * Corrispondenze tra il nome del set di simulazione e il suo ID
	 */
	private TreeMap<String, Integer> corrispondenzeSetSim;
	private Map<Integer, AreaSimulazione> listaSetSim;
	private DistribuzioniTreeMutableTreeNode root;
	private List<DatiTDSMinimo> datiTDSMinimi;
	private GruppiTreniTableModel gruppiTreniTM;
	/**
	 * Mappa treno -> nodo
	 */
	private Map<RenderableIDTreno, DistribuzioniTreeMutableTreeNode> mapTreni;
	/**
	 * Mappa nodo -> treno
	 */
	private Map<DistribuzioniTreeMutableTreeNode, RenderableIDTreno> mapTreniInversa;
	private IDatiTipoCodice tipoCodice;
	private int giornoInizioCircolato;
	private int giornoFineCircolato;
	private DistributionsManagerTableModel managerTM;
	private Map<Integer, AssignDistributionsTableModel> assignmentTMMap;
	private int arrotondamento = ARROTONDAMENTO_DEFAULT;

	/*
	 * Parametri delle distribuzioni
	 */
	private Integer tailCut = null;
	private List<Boolean> weekdays = null;
	private Integer delayThrTop = null;
	private Integer delayThrBottom = null;
	private Boolean cutStopsMinTime = null;

	private DistribuzioniXMLV2 distribuzioniXMLSave = null;
	private File saveFileOT = null;

	/**
	 * Lista dei gruppi di stazione che l'utente ha selezionato
	 */
	private List<DatiTipoDiLocalitaDistr> gruppiStazioneSelezionati;
	/**
	 * Lista dei gruppi di stazioni disponibili
	 */
	private List<DatiTipoDiLocalitaDistr> gruppiStazioneDisponibili;

	private int oraInizio;
	private int durata;
	private JComboBox<String> jComboBoxTipiCodice;
	private JList<String> jListSetSimulazione;
	private JTabbedPane jTabbedPaneDistributions;
	private JTable jTableGruppiTreni;
	private JTextArea jTextAreaTreni;
	private JTextField jTextDurata;
	private JTextField jTextFieldArrotondamento;
	private JTextField jTextOraInizio;
	private JTree jTreeIniziale;
	private DatePicker datePickerDataGruppiTreni;

	/**
	 * Dato un assignment, restituisce la distribuzione calcolata automaticamente
	 */
	private Map<Integer, Integer> getDistribuzioneAuto(Assignment a) {
		if (a.trainGroupId == null) {
			return new HashMap<Integer, Integer>();
		}

		int idg = a.trainGroupId;
		int idtl = -1;
		for (DatiTipoDiLocalitaDistr dtdld : gruppiStazioneDisponibili) {
			// a.stationGroupId is unboxed here, so a null station group id would throw.
			if (dtdld.getIdTipo() == a.stationGroupId.intValue()) {
				idtl = dtdld.getIdTipo();
			}
		}

		// Train group ids below 1 are treated as having no distribution.
		if (idg < 1 || idtl < 0) {
			return new HashMap<Integer, Integer>();
		}

		int taglioCode = Integer.MAX_VALUE;
		if (tailCut != null) {
			taglioCode = tailCut;
		}

		// Prendi le località del set di simulazione
		HashSet<Integer> setLocalitaZone = getLocalitaSet();
		if (setLocalitaZone.isEmpty()) {
			return new HashMap<Integer, Integer>();
		}

		// Prendi i giorni della settimana abilitati
		boolean giornateOK[] = new boolean[7];
		for (int i = 0; i < 7; i++) {
			if (weekdays == null) {
				giornateOK[i] = true;
			} else {
				// weekdays is expected to hold seven entries, one per day, when set.
				giornateOK[i] = weekdays.get(i);
			}
		}

		Set<Integer> selezioneGiornate = giornate(giornateOK);
		if (selezioneGiornate == null) {
			return new HashMap<Integer, Integer>();
		} else if (selezioneGiornate.isEmpty()) {
			return new HashMap<Integer, Integer>();
		}

		// Soglie di ritardo entro cui i dati del circolato sono considerati
		int sogliaRitardoPerStimaTop = (delayThrTop == null) ? Integer.MAX_VALUE : delayThrTop.intValue();
		// Without thresholds every recorded delay is accepted.
		int sogliaRitardoPerStimaBottom = (delayThrBottom == null) ? Integer.MIN_VALUE : delayThrBottom.intValue();

		// Occorrenze di numero di treni con ritardo Key.intValue() in ognuna
		// delle categorie in cui si divide la circolazione
		Map<Integer, Integer> datiCircolatoOnPeak = new HashMap<Integer, Integer>();
		Map<Integer, Integer> datiCircolatoOffPeak = new HashMap<Integer, Integer>();

		/*
		 * Cicla su tutti i treni collegati al gruppo di ritardi della distribuzione
		 * calcolata
		 */
		for (Map.Entry<DistribuzioniTreeMutableTreeNode, RenderableIDTreno> eDTMTNI : mapTreniInversa.entrySet()) {
			// Only trains whose tree node belongs to the assignment's delay group contribute.
			if (eDTMTNI.getKey().getDelayGroupID() == null || eDTMTNI.getKey().getDelayGroupID().intValue() != idg) {
				continue; // È un treno che non c'interessa
			}
			// Dati del treno da elaborare
			RenderableIDTreno idTreno = eDTMTNI.getValue();

			calcolaDistribuzioneTrenoLocalita(idTreno.getIDTreno(interfacciaOrario), idtl, setLocalitaZone,
					selezioneGiornate, sogliaRitardoPerStimaTop, sogliaRitardoPerStimaBottom, taglioCode,
					datiCircolatoOnPeak, datiCircolatoOffPeak);

		}

		// Ora dalle occorrenze (numero di treni per ritardo) si possono
		// calcolare le distribuzioni percentuali
		HashMap<Integer, Double> percentualeRitardo = (a.peak) ? occorrenzeAPercentuali(datiCircolatoOnPeak)
				: occorrenzeAPercentuali(datiCircolatoOffPeak);

		// Arrotonda la distribuzione
		return UtilitaArrotondamento.arrotonda(percentualeRitardo, 1);
	}

	/**
	 * Collects the delay occurrences of one train at the passages of the requested location type
	 * inside the simulation set, adding them into the peak or off-peak map passed in; both maps
	 * are mutated and accumulate across trains.
	 */
	private void calcolaDistribuzioneTrenoLocalita(IDTreno idTreno, int idTipoLocalita, Set<Integer> setLocalitaZone,
			Set<Integer> selezioneGiornate, int sogliaRitardoPerStimaTop, int sogliaRitardoPerStimaBottom, int taglioCode,
			Map<Integer, Integer> datiCircolatoOnPeak, Map<Integer, Integer> datiCircolatoOffPeak) {
		final List<DatiPercorsoLocalita> listPassaggiDaCaricare = new ArrayList<DatiPercorsoLocalita>();
		final List<Boolean> listOraPunta = new ArrayList<Boolean>();
		int idArcoPrecedente = -1;

		final int idClassifica = interfacciaOrario.getTreni().getCategoriaTreno(idTreno);
		final List<DatiPercorsoLocalita> percorso = interfacciaOrario.getTreni().getPercorso(idTreno);
		for (DatiPercorsoLocalita dpl : percorso) {

			IDatiTipoDiLocalita tipoLocalitaAttuale = interfacciaOrario.getInfrastruttura()
					.getTipoLocalita(dpl.idLocalita);

			// Se la località fa parte del set di simulazione
			if (setLocalitaZone.contains(dpl.idLocalita)
					// and Se si tratta del tipo di località richiesto (0 = tutti)
					&& (tipoLocalitaAttuale.getID() == idTipoLocalita || idTipoLocalita == 0)
					// and Se con tipo 0 non c'è già esattamente un passaggio nella lista
					&& !(listPassaggiDaCaricare.size() == 1 && idTipoLocalita == 0)
					// and Se esiste il dato di arco percorso a cavallo
					&& dpl.datiPercorsoArco != null
					// and Se passa fermo oppure vuole il tempo di percorrenza
					&& (dpl.tipoPassaggio.isFermata() || idTipoLocalita == 0)) {

				// idArcoPrecedente is reset to -1 at the end of every iteration, so this always
				// picks the arc of the current passage.
				final int idArco = (idArcoPrecedente < 0) ? dpl.datiPercorsoArco.idArco : idArcoPrecedente;
				// Departure time is preferred; arrival is used only when there is no departure,
				// e.g. at a terminal stop.
				final int ora = (dpl.oraPartenza == null) ? dpl.oraArrivo : dpl.oraPartenza;
				final boolean inOraPunta = interfacciaOrario.getPerditempi().isInOraDiPunta(idClassifica, idArco, ora);

				listPassaggiDaCaricare.add(dpl);
				// listOraPunta stays index-aligned with listPassaggiDaCaricare; both must be
				// appended together.
				listOraPunta.add(inOraPunta);
			}
			idArcoPrecedente = -1;
		}

		// Second pass: reads recorded data for each collected passage; type 0 reads with false,
		// specific types with true and then add the dwell.
		for (int x = 0; x < listPassaggiDaCaricare.size(); x++) {
			DatiPercorsoLocalita dpl = listPassaggiDaCaricare.get(x);

			// Elimina i passaggi di servizio
			if (dpl.tipoPassaggio == TipoPassaggio.FERMATA_SERVIZIO) {
				continue;
			}

			final boolean inOraPunta = listOraPunta.get(x);
			Map<Double, Integer> mapCircolatoD = null;
			if (idTipoLocalita == 0) {
				mapCircolatoD = con.leggiDatiCircolato(idTreno, dpl.passaggio, false, giornoInizioCircolato,
						giornoFineCircolato, selezioneGiornate, sogliaRitardoPerStimaTop, sogliaRitardoPerStimaBottom);

			} else {
				Map<Double, Integer> m = con.leggiDatiCircolato(idTreno, dpl.passaggio, true, giornoInizioCircolato,
						giornoFineCircolato, selezioneGiornate, sogliaRitardoPerStimaTop, sogliaRitardoPerStimaBottom);
				if (m != null) {
					mapCircolatoD = new HashMap<Double, Integer>();
					for (Map.Entry<Double, Integer> eDI : m.entrySet()) {

						// The dwell time needs both times, so a passage missing one of them
						// contributes no samples; the message is printed only after the first
						// passage.
						if (dpl.oraPartenza == null || dpl.oraArrivo == null) {
							if (dpl.passaggio > 1) {
								System.out.println(
										"Errore: il treno #" + dpl.idTreno + " ha errori nell'orario nella stazione "
												+ "al passaggio " + dpl.passaggio);
							}
							continue;
						}

						// valore letto sommato alla sosta prevista dall'orario
						Double d = eDI.getKey() + (dpl.oraPartenza - dpl.oraArrivo);

						if (cutStopsMinTime != null && cutStopsMinTime == true) {
							/*
							 * Taglia la distribuzione sotto la sosta minima.
							 * 
							 * Se per la stazione non è ricavabile il dato di sosta minima
							 * salta il controllo sulla sosta minima.
							 */
							boolean trovato = false;

							// A per-passage minimum dwell takes precedence over the
							// category/load-factor table and ends the check for this sample.
							if (dpl.tempoDiSostaMinimo != null) {
								if (d >= dpl.tempoDiSostaMinimo) {
									mapCircolatoD.put(d, eDI.getValue());
								}
								continue;
							}

							// The minimum dwell table is loaded lazily once and then kept for
							// later calls.
							if (datiTDSMinimi == null) {
								datiTDSMinimi = interfacciaOrario.getPerditempi().getDatiTDSMinimi();
							}

							for (DatiTDSMinimo dtds : datiTDSMinimi) {
								if (dtds.getCategoriaTreno().getID() == idClassifica && dtds.getStationLoadFactor()
										.getID() == ((DatiLocalita) interfacciaOrario.getInfrastruttura().mapLocalita()
												.get(dpl.idLocalita)).getStationLoadFactor().getID()) {
									trovato = true;
									// La condizione è soddisfatta
									int tds = dtds.tdsMinimoMorbida == null ? dtds.tdsMinimoPunta
											: dtds.tdsMinimoMorbida;

									// Every matching table row can insert the sample; when several
									// rows match, the value is simply put again.
									if (d >= tds) {
										mapCircolatoD.put(d, eDI.getValue());
									}
								}
							}

							// Se non c'è una tabella di soglie di sosta minima in cui è contemplato
							// l'attuale valore di tipo di stazione allora procediamo senza alcun
							// taglio
							if (!trovato) {
								mapCircolatoD.put(d, eDI.getValue());
							}
						} else {
							mapCircolatoD.put(d, eDI.getValue());
						}
					}
				}
			}
			Map<Integer, Integer> circolatoTreno = null;
			if (mapCircolatoD != null) {
				circolatoTreno = new HashMap<Integer, Integer>();
				for (Map.Entry<Double, Integer> eDI : mapCircolatoD.entrySet()) {
					// L'arrotondamento è al multiplo di arrotondamento
					// più vicino
					int deviazioneNew = (int) Math.round(eDI.getKey() * 1.0 / arrotondamento) * arrotondamento;
					// Samples that round to the same multiple have their occurrences summed.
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

					/*
					 * Elimina le code eccessive, pari o superiori al taglio code
					 */
					if (eDI.getKey() >= taglioCode) {
						continue;
					}

					// Peak classification comes from the passage time computed in the first pass,
					// not from the date of the recorded data.
					if (inOraPunta) {
						if (datiCircolatoOnPeak.containsKey(eDI.getKey())) {
							// Se la distribuzione ha già la data chiave
							int quanti = datiCircolatoOnPeak.get(eDI.getKey());
							datiCircolatoOnPeak.put(eDI.getKey(), quanti + eDI.getValue());
						} else {
							// Altrimenti
							datiCircolatoOnPeak.put(eDI.getKey(), eDI.getValue());
						}
					} else {
						if (datiCircolatoOffPeak.containsKey(eDI.getKey())) {
							// Se la distribuzione ha già la data chiave
							int quanti = datiCircolatoOffPeak.get(eDI.getKey());
							datiCircolatoOffPeak.put(eDI.getKey(), quanti + eDI.getValue());
						} else {
							// Altrimenti
							datiCircolatoOffPeak.put(eDI.getKey(), eDI.getValue());
						}
					}
				}
			}
		}

	}

	/**
	 * Turns occurrence counts into percentages of the total, e.g. counts {0:3, 5:1} give {0:75.0,
	 * 5:25.0}; an empty map yields an empty result.
	 */
	private HashMap<Integer, Double> occorrenzeAPercentuali(Map<Integer, Integer> datiCircolato) {
		int numeroTreni = 0;
		for (int integer : datiCircolato.values()) {
			int nTreni = ((Integer) integer).intValue();
			numeroTreni += nTreni;
		}
		List<Integer> temp = new ArrayList<Integer>(datiCircolato.keySet());
		Collections.sort(temp);
		HashMap<Integer, Double> percentualeRitardo = new HashMap<Integer, Double>();
		for (int ritardoAttuale : temp) {
			Integer occorrenze = datiCircolato.get(ritardoAttuale);
			if (occorrenze == null) {
				// non ci sono treni in questa difficoltà (il relativo nodo
				// si potrebbe eliminare)
				occorrenze = 0;
			}
			// calcola la percentuale di treni di questo ritardo sul
			// totale di treni in questa categoria
			double percentuale = (occorrenze * 100.0) / numeroTreni;

			percentualeRitardo.put(ritardoAttuale, percentuale);
		}
		return percentualeRitardo;
	}

	private HashSet<Integer> getLocalitaSet() {
		HashSet<Integer> setLocalitaZone = new HashSet<Integer>();
		// Requires a selected simulation set; with no selection the lookup fails with a null key
		// or missing entry.
		int setSim = corrispondenzeSetSim.get((jListSetSimulazione.getSelectedValue())).intValue();
		setLocalitaZone.addAll(listaSetSim.get(setSim).localitaComprese);
		return setLocalitaZone;
	}

	private void saveData() {
		JFileChooser jfc = new JFileChooser();
		jfc.setAcceptAllFileFilterUsed(false);
		jfc.setDialogType(JFileChooser.SAVE_DIALOG);
		jfc.setMultiSelectionEnabled(false);
		jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		FileFilter filter = new SimpleFilter("distr");
		jfc.setFileFilter(filter);
		// Saving uses the "Distribuzioni2" preferences entry while loading uses "Distribuzioni",
		// so the two remember separate directories.
		if (TrenoMain.defaultData.salvataggi.get("Distribuzioni2").get("Directory") != null) {
			jfc.setCurrentDirectory((File) TrenoMain.defaultData.salvataggi.get("Distribuzioni2").get("Directory"));
		}
		int response = jfc.showSaveDialog(this);
		if (response == JFileChooser.APPROVE_OPTION) {
			saveFileOT = jfc.getSelectedFile();
			TrenoMain.defaultData.salvataggi.get("Distribuzioni2").put("Directory", jfc.getSelectedFile().getParentFile());
			for (Enumeration e1 = root.children(); e1.hasMoreElements();) {
				DistribuzioniTreeMutableTreeNode dmtn1 = (DistribuzioniTreeMutableTreeNode) e1.nextElement();
				// Saving is refused if any top-level node has an empty or missing name; the chosen
				// file and directory are still remembered.
				if (dmtn1.getUserObject() == null || dmtn1.getUserObject().toString().isEmpty()) {
					TrenoOptionPane.showMessageDialog(this, testi.getString("Distribuzioni.erroreNomeClassifica"), "",
							JOptionPane.WARNING_MESSAGE);
					return;
				}
			}
			distribuzioniXMLSave = new DistribuzioniXMLV2(null, testi);
			updateParametersIfNecessary();
		}
	}

	/**
	 * Carica dati, non vuole argomenti
	 */
	@SuppressWarnings("unchecked")
	private void loadData() {
		JFileChooser jfc = new JFileChooser();
		jfc.setAcceptAllFileFilterUsed(false);
		jfc.setDialogType(JFileChooser.OPEN_DIALOG);
		jfc.setMultiSelectionEnabled(false);
		jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		FileFilter filter = new SimpleFilter("distr");
		jfc.setFileFilter(filter);
		try {
			if (TrenoMain.defaultData.salvataggi.get("Distribuzioni").get("Directory") != null) {
				jfc.setCurrentDirectory((File) TrenoMain.defaultData.salvataggi.get("Distribuzioni").get("Directory"));
			}
		} catch (Exception e) {
		}
		int response = jfc.showOpenDialog(this);
		if (response == JFileChooser.APPROVE_OPTION) {
			File f = jfc.getSelectedFile();
			DistribuzioniXMLV2 distribuzioniXML = new DistribuzioniXMLV2(f, testi);
			// The group table is cleared before validation, so an invalid file leaves it empty.
			gruppiTreniTM.listaDatiGruppo.clear();
			LinkedList<DatiGruppoTreni> ldg = distribuzioniXML.leggiGruppi();
			if (ldg == null) {
				TrenoOptionPane.showMessageDialog(this, testi.getString("Distribuzioni.fileNonValido"), "",
						JOptionPane.WARNING_MESSAGE);
				return;
			}
			gruppiTreniTM.listaDatiGruppo.addAll(ldg);

			Date dataCaricata = distribuzioniXML.leggiData();
			if (dataCaricata != null) {
				try {
					datePickerDataGruppiTreni.setDate(dataCaricata);
				} catch (Exception e) {
				}
			}

			String nomeTipoCodice = distribuzioniXML.leggiTipoCodice();
			if (nomeTipoCodice != null && !nomeTipoCodice.equals("")) {
				for (Iterator iterator = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice()
						.iterator(); iterator.hasNext();) {
					IDatiTipoCodice dtc = (IDatiTipoCodice) iterator.next();
					String desc = dtc.getDescrizione();
					if (desc.equals(nomeTipoCodice)) {
						tipoCodice = dtc;
						jComboBoxTipiCodice.setSelectedItem(desc);
						break;
					}
				}
			}
			arrotondamento = distribuzioniXML.leggiArrotondamento();
			jTextFieldArrotondamento.setText("" + arrotondamento);
			String setSim = distribuzioniXML.leggiSetSimulazione();
			if (setSim != null && !setSim.isEmpty()) {
				jListSetSimulazione.setSelectedValue(setSim, true);
			}

			Integer oraInizio = distribuzioniXML.leggiOraInizio();
			if (oraInizio != null) {
				jTextOraInizio.setText("" + oraInizio);
				this.oraInizio = oraInizio.intValue();
			}

			Integer durata = distribuzioniXML.leggiDurata();
			if (durata != null) {
				jTextDurata.setText("" + durata);
				this.durata = durata.intValue();
			}

			gruppiTreniTM.aggiorna();
			// mapTreni is rebuilt from the file; mapTreniInversa is rebuilt from it further down,
			// and the two must stay inverse of each other.
			mapTreni.clear();
			Map<IDTreno, DistribuzioniTreeMutableTreeNode> treniTree = distribuzioniXML.leggiListeTreni(root,
					interfacciaOrario);
			Map<RenderableIDTreno, DistribuzioniTreeMutableTreeNode> transferableTreniTree = new HashMap<RenderableIDTreno, DistribuzioniTreeMutableTreeNode>();
			for (IDTreno idt : treniTree.keySet()) {
				transferableTreniTree.put(new RenderableIDTreno(idt), treniTree.get(idt));
			}
			mapTreni.putAll(transferableTreniTree);
			DistribuzioniUtils.orderBranch(root);
			DistribuzioniUtils.refreshJTree(jTreeIniziale);

			List<String> listTreni = new ArrayList<String>();
			for (IDTreno idt : treniTree.keySet()) {
				listTreni.add(interfacciaOrario.getTreni().getNumeroTreno(idt));
			}
			Collections.sort(listTreni);

			String strTreni = "";
			for (String nt : listTreni) {
				if (strTreni.length() > 0) {
					strTreni += ", ";
				}
				strTreni += nt;
			}
			jTextAreaTreni.setText(strTreni);

			/*
			 * Iniziamo ad aggiornare il gestore di assegnazioni
			 */
			List<Integer> idGruppiStazioniSelezionati = distribuzioniXML.leggiGruppiStazioniSelezionati();
			List<DatiTipoDiLocalitaDistr> dtdlList = getDatiTipoDiLocalitaDaId(idGruppiStazioniSelezionati);
			gruppiStazioneSelezionati = dtdlList;
			aggiornaListaGruppiStazioni();

			// Index 0 holds peak assignments and 1 off-peak ones, matching the a.peak choice
			// below.
			assignmentTMMap.get(0).updateGruppiStazioni(gruppiStazioneSelezionati);
			assignmentTMMap.get(1).updateGruppiStazioni(gruppiStazioneSelezionati);

			// Svuota l'elenco di assegnazioni
			Map<Distribution, List<Assignment>> assegnazioni = distribuzioniXML.leggiAssegnazioneDistribuzioni();
			assignmentTMMap.get(0).clear();
			assignmentTMMap.get(1).clear();
			managerTM.clear();
			// Distributions the manager refuses are skipped so their assignments are not loaded.
			List<Distribution> nonAddedDistrList = managerTM.addDistributions(assegnazioni.keySet(), false);
			for (Distribution d : assegnazioni.keySet()) {
				if (nonAddedDistrList.contains(d)) {
					continue;
				}
				List<Assignment> aList = assegnazioni.get(d);
				if (aList != null) {
					for (Assignment a : aList) {
						assignmentTMMap.get(a.peak ? 0 : 1).addAssignment(a, d);
					}
				}
			}

			redefineDistributionsComboBox();
			mapTreniInversa.clear();
			for (Map.Entry<RenderableIDTreno, DistribuzioniTreeMutableTreeNode> eidtmt : mapTreni.entrySet()) {
				mapTreniInversa.put(eidtmt.getValue(), eidtmt.getKey());
			}
			try {
				TrenoMain.defaultData.salvataggi.get("Distribuzioni").put("Directory", f.getParentFile());
			} catch (Exception exception) {
			}
			jTabbedPaneDistributions.setEnabled(true);
			jTableGruppiTreni.setEnabled(true);
		}
	}

}
