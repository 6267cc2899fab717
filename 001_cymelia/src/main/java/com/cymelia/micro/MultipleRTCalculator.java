/*
 * Runs a batch running-time calculation in two phases. calcola writes one or more pattern files
 * through ExportUtils2 for each train and family that is not marked uncalculable. It then blocks
 * in TrilogyManager.waitForFiles until the expected files are reported. elaborate reads the
 * resulting passing times back through ImportUtils and stores them in the shared
 * MultipleRunningTimeData. Failures are gathered per train and per family in two maps that calcola
 * recreates, so elaborate must follow calcola on the same instance. Export messages go to a log
 * window that is created lazily and closed at the start of each calcola run.
 */
package com.cymelia.micro;

import com.cymelia.fondamentali.TreeParserLog2;
import com.cymelia.micro.distribuzioni.TrenissimoExportMessage;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.IDatiTipoCodice;

import java.nio.file.WatchService;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

public class MultipleRTCalculator {
	private InterfacciaOrario interfacciaOrario;
	private IDatiTipoCodice tipoCodice;
	private List<IDTreno> listTreni;
	private List<Integer> listFamiglie;
	private DatiPrestazioneMicro datiPrestazione;
	private DatiPrestazioneMicro datiPrestazioneMax;
	/**
	 * When true, an item with a non-empty per-item performance string uses data parsed from that
	 * string. Otherwise the shared datiPrestazione and datiPrestazioneMax are used.
	 */
	private boolean usaDatiPrestazioneTreniFamiglie;

	private TreeParserLog2 tplog;
	private MultipleRunningTimeData mrtd;
	/**
	 * Each map is keyed by train or family id, and an entry makes elaborate skip that item. Both
	 * maps are null until calcola assigns them, so getMapFamiglieFallite, hasErrori and
	 * getStringErrori depend on calcola having run.
	 */
	private Map<IDTreno, RTCError> mapTreniFalliti;
	private Map<Integer, RTCError> mapFamiglieFallite;

	public MultipleRTCalculator(InterfacciaOrario interfacciaOrario, IDatiTipoCodice tipoCodice,
			List<IDTreno> listTreni, List<Integer> listFamiglie, DatiPrestazioneMicro datiPrestazione,
			DatiPrestazioneMicro datiPrestazioneMax, boolean usaDatiPrestazioneTreniFamiglie) {
		this.interfacciaOrario = interfacciaOrario;
		this.tipoCodice = tipoCodice;
		this.listTreni = listTreni;
		this.listFamiglie = listFamiglie;
		// Created once per instance and reused. Each elaborate call replaces its maps and refills
		// its id lists.
		this.mrtd = new MultipleRunningTimeData();

		this.datiPrestazione = datiPrestazione;
		this.datiPrestazioneMax = datiPrestazioneMax;

		this.usaDatiPrestazioneTreniFamiglie = usaDatiPrestazioneTreniFamiglie;
	}

	void calcola(TrilogyAwaiter awaiter) throws TrilogyException {
		mapTreniFalliti = new TreeMap<>();
		mapFamiglieFallite = new TreeMap<>();
		// The watch service is obtained before any export file is written and is later handed to
		// waitForFiles.
		WatchService watcher = TrilogyManager.createWatchKey();

		// Disposing of the previous window makes writeLog open a fresh one, so each run's messages
		// start in a new window.
		if (tplog != null) {
			tplog.close();
			tplog = null;
		}

		// Holds the name returned by each export call. Being a set, a name returned twice is
		// waited for only once.
		Set<String> waitingFileNames = new HashSet<>();

		ExportUtils2 eu = new ExportUtils2(TrilogyManager.getCurrentInputFolder(), interfacciaOrario, tipoCodice,
				this::writeLog);
		DatiPrestazioneMicro dp, dpMax;
		// Each train yields at most two files: the normal pattern, written only when its
		// allungamenti are calculated, and the max pattern, which is always written.
		for (IDTreno idTreno : listTreni) {
			// Treni
			if (TrilogyManager.getRTCState(interfacciaOrario, idTreno) == RTCState.UNCALCULABLE) {
				addRTCError(mapTreniFalliti, idTreno, interfacciaOrario.getTreni().getNumeroTreno(idTreno),
						"Out of infra");
				continue;
			}

			// getDatiCalcoloTDP is called again for each check and parse, so it is read up to four
			// times per item.
			if (usaDatiPrestazioneTreniFamiglie &&
					interfacciaOrario.getTreni().getDatiCalcoloTDP(idTreno) != null
					&& !interfacciaOrario.getTreni().getDatiCalcoloTDP(idTreno).isEmpty()) {
				try {
					dp = ParserPrestazioniMicro
							.prestazioniDaString(interfacciaOrario.getTreni().getDatiCalcoloTDP(idTreno));
				} catch (Exception e) {
					dp = datiPrestazione;
				}
				try {
					dpMax = ParserPrestazioniMicro
							.prestazioniMaxDaString(interfacciaOrario.getTreni().getDatiCalcoloTDP(idTreno));
				} catch (Exception e) {
					dpMax = datiPrestazioneMax;
				}
			} else {
				dp = datiPrestazione;
				dpMax = datiPrestazioneMax;
			}

			if (interfacciaOrario.getTreni().isAllungamentiCalcolati(idTreno)) {
				try {
					waitingFileNames.add(eu.scriviFilePatternFermataNormale(idTreno, dp));
				} catch (Exception e) {
					// The first export failure aborts the whole run. Files already written stay on
					// disk and waitForFiles is never reached.
					throw new TrilogyException(idTreno.getIDTreno() + ": " + e.getMessage());
				}
			}
			try {
				waitingFileNames.add(eu.scriviFilePatternFermataNormaleMax(idTreno, dpMax));
			} catch (Exception e) {
				throw new TrilogyException(idTreno + " (max): " + e.getMessage());
			}
		}
		// Each family yields up to four files: direct normal and max, plus inverse normal and max
		// when getNumeroCorseSimmetrico is positive. For example, a family with 3 symmetric runs
		// and calculated allungamenti gives 4 files; without allungamenti it gives 2.
		for (int idFamiglia : listFamiglie) {
			if (TrilogyManager.getRTCState(interfacciaOrario, idFamiglia) == RTCState.UNCALCULABLE) {
				addRTCError(mapFamiglieFallite, idFamiglia,
						interfacciaOrario.getFamiglie().getDescrizioneFamiglia(idFamiglia), "Out of infra");
				continue;
			}

			if (usaDatiPrestazioneTreniFamiglie &&
					interfacciaOrario.getFamiglie().getDatiCalcoloTDP(idFamiglia) != null
					&& !interfacciaOrario.getFamiglie().getDatiCalcoloTDP(idFamiglia).isEmpty()) {
				try {
					dp = ParserPrestazioniMicro
							.prestazioniDaString(interfacciaOrario.getFamiglie().getDatiCalcoloTDP(idFamiglia));
				} catch (Exception e) {
					dp = datiPrestazione;
				}
				try {
					dpMax = ParserPrestazioniMicro
							.prestazioniMaxDaString(interfacciaOrario.getFamiglie().getDatiCalcoloTDP(idFamiglia));
				} catch (Exception e) {
					dpMax = datiPrestazioneMax;
				}
			} else {
				dp = datiPrestazione;
				dpMax = datiPrestazioneMax;
			}

			if (interfacciaOrario.getFamiglie().isAllungamentiCalcolati(idFamiglia)) {
				try {
					waitingFileNames.add(eu.scriviFilePatternFermataNormale(idFamiglia, dp));
				} catch (Exception e) {
					throw new TrilogyException(idFamiglia + " direct: " + e.getMessage());
				}
			}
			try {
				waitingFileNames.add(eu.scriviFilePatternFermataNormaleMax(idFamiglia, dpMax));
			} catch (Exception e) {
				throw new TrilogyException(idFamiglia + " direct (max): " + e.getMessage());
			}

			if (interfacciaOrario.getFamiglie().getNumeroCorseSimmetrico(idFamiglia) > 0) {
				if (interfacciaOrario.getFamiglie().isAllungamentiCalcolati(idFamiglia)) {
					try {
						waitingFileNames.add(eu.scriviFilePatternFermataInverso(idFamiglia, dp));
					} catch (Exception e) {
						throw new TrilogyException(idFamiglia + " inverse: " + e.getMessage());
					}
				}
				try {
					waitingFileNames.add(eu.scriviFilePatternFermataInversoMax(idFamiglia, dpMax));
				} catch (Exception e) {
					throw new TrilogyException(idFamiglia + " inverse (max): " + e.getMessage());
				}
			}
		}
		// The awaiter is passed through unchanged, and calcola returns only once waitForFiles
		// does.
		TrilogyManager.waitForFiles(watcher, waitingFileNames, awaiter);
	}

	/**
	 * Passed to ExportUtils2 as its message callback. It reopens the window if it was hidden, so
	 * every message is shown.
	 */
	void writeLog(TrenissimoExportMessage message) {
		if (tplog == null) {
			tplog = new TreeParserLog2("Running time calculator messages");
			tplog.setVisible(true);
		} else if (!tplog.isVisible())
			tplog.setVisible(true);

		tplog.addEvent(message.getCategory().toString(), message.getMessage());
	}

	public Map<Integer, RTCError> getMapFamiglieFallite() {
		return mapFamiglieFallite;
	}

	/**
	 * Only family errors are included; train failures are not. Messages from all families are
	 * sorted as strings and joined one per line.
	 */
	public String getStringErrori() {
		return mapFamiglieFallite.values().stream().flatMap(it -> it.getMapErrori().values().stream()).sorted()
				.collect(Collectors.joining("\n"));
	}

	/**
	 * Reflects family failures only, so a run where only trains failed reports no errors.
	 */
	public boolean hasErrori() {
		return !mapFamiglieFallite.isEmpty();
	}

	/**
	 * Watcher failures are recorded before any file is read, so the read loop below skips those
	 * families.
	 */
	public void elaborate(List<WatcherResult> watcherResult) throws Exception {
		for (WatcherResult wr : watcherResult)
			if (!wr.isSuccess())
				addRTCError(mapFamiglieFallite, wr.getIdFamiglia(), wr.getTrainDescriptor(), wr.getErrorMessage());

		ImportUtils iu = new ImportUtils(TrilogyManager.getCurrentInputFolder(), interfacciaOrario);
		List<Integer> passaggi;

		Map<IDTreno, List<Integer>> mapTempiPassaggiNormaleTreni = new HashMap<>();
		Map<IDTreno, List<Integer>> mapTempiPassaggiNormaleMaxTreni = new HashMap<>();
		for (IDTreno idTreno : listTreni) {
			if (mapTreniFalliti.containsKey(idTreno))
				continue;
			// A read list is accepted only if its size equals the route length. For example, a
			// 12-point route with 11 values read is rejected for that variant.
			int passaggiTreno = interfacciaOrario.getTreni().getPercorso(idTreno).size();

			boolean added = false;
			passaggi = iu.leggiPassaggiNormale(idTreno);
			if (passaggi.size() == passaggiTreno) {
				mapTempiPassaggiNormaleTreni.put(idTreno, passaggi);
				added = true;
			}
			passaggi = iu.leggiPassaggiNormaleMax(idTreno);
			if (passaggi.size() == passaggiTreno) {
				mapTempiPassaggiNormaleMaxTreni.put(idTreno, passaggi);
				added = true;
			}
			// A train counts as calculated if either its normal or its max list matched. Only when
			// both fail is an error recorded, under the descriptor id plus "S".
			if (!added)
				addRTCError(mapTreniFalliti, idTreno, idTreno + "S", "Simulation failed");
		}
		mrtd.setMapTempiPassaggiNormaleTreni(mapTempiPassaggiNormaleTreni);
		mrtd.setMapTempiPassaggiNormaleMaxTreni(mapTempiPassaggiNormaleMaxTreni);
		mrtd.getListTreni().clear();
		mrtd.getListTreni().addAll(listTreni);
		// retainAll keeps the input order but drops trains that have no entry in either map.
		mrtd.getListTreni().retainAll(getTreniCalcolati());

		Map<Integer, List<Integer>> mapTempiPassaggiNormale = new HashMap<>();
		Map<Integer, List<Integer>> mapTempiPassaggiNormaleMax = new HashMap<>();
		Map<Integer, List<Integer>> mapTempiPassaggiInverso = new HashMap<>();
		Map<Integer, List<Integer>> mapTempiPassaggiInversoMax = new HashMap<>();
		for (int idFamiglia : listFamiglie) {
			if (mapFamiglieFallite.containsKey(idFamiglia))
				continue;

			int passaggiFamiglia = interfacciaOrario.getFamiglie().getPercorsoFamiglia(idFamiglia).size();

			boolean added = false;
			passaggi = iu.leggiPassaggiNormale(idFamiglia);
			if (passaggi.size() == passaggiFamiglia) {
				mapTempiPassaggiNormale.put(idFamiglia, passaggi);
				added = true;
			}
			passaggi = iu.leggiPassaggiNormaleMax(idFamiglia);
			if (passaggi.size() == passaggiFamiglia) {
				mapTempiPassaggiNormaleMax.put(idFamiglia, passaggi);
				added = true;
			}
			if (!added) {
				addRTCError(mapFamiglieFallite, idFamiglia, idFamiglia + "D", "Simulation failed");
				// Skipping here means the inverse files of a family whose direct read failed are
				// never read.
				continue;
			}

			if (interfacciaOrario.getFamiglie().getNumeroCorseSimmetrico(idFamiglia) > 0) {
				added = false;
				passaggi = iu.leggiPassaggiInverso(idFamiglia);
				if (passaggi.size() == passaggiFamiglia) {
					mapTempiPassaggiInverso.put(idFamiglia, passaggi);
					added = true;
				}
				passaggi = iu.leggiPassaggiInversoMax(idFamiglia);
				if (passaggi.size() == passaggiFamiglia) {
					mapTempiPassaggiInversoMax.put(idFamiglia, passaggi);
					added = true;
				}
				// A family that fails here keeps its direct entries in the maps.
				// getFamiglieCalcolate still excludes it, because it has no inverse entry.
				if (!added)
					addRTCError(mapFamiglieFallite, idFamiglia, idFamiglia + "U", "Simulation failed");
			}
		}
		mrtd.setMapTempiPassaggiNormale(mapTempiPassaggiNormale);
		mrtd.setMapTempiPassaggiNormaleMax(mapTempiPassaggiNormaleMax);
		mrtd.setMapTempiPassaggiInverso(mapTempiPassaggiInverso);
		mrtd.setMapTempiPassaggiInversoMax(mapTempiPassaggiInversoMax);
		mrtd.getListFamiglie().clear();
		mrtd.getListFamiglie().addAll(listFamiglie);
		// The inverse maps are set just above, which getFamiglieCalcolate needs because it reads
		// them without a null check.
		mrtd.getListFamiglie().retainAll(getFamiglieCalcolate());
	}

	/**
	 * Creates the RTCError on an item's first failure. Later failures for the same item accumulate
	 * in that entry, each under its own descriptor.
	 */
	private void addRTCError(Map<IDTreno, RTCError> mapTreniFallite, IDTreno idTreno, String tgDescriptor,
			String errMessage) {
		if (!mapTreniFallite.containsKey(idTreno))
			mapTreniFallite.put(idTreno, new RTCError(idTreno));
		mapTreniFallite.get(idTreno).addError(tgDescriptor, errMessage);
	}

	private void addRTCError(Map<Integer, RTCError> mapFamiglieFallite, int idFamiglia, String tgDescriptor,
			String errMessage) {
		if (!mapFamiglieFallite.containsKey(idFamiglia))
			mapFamiglieFallite.put(idFamiglia, new RTCError(idFamiglia));
		mapFamiglieFallite.get(idFamiglia).addError(tgDescriptor, errMessage);
	}

	public MultipleRunningTimeData getMultipleRunningTimeData() {
		return mrtd;
	}

	/**
	 * Union of the keys of the normal and max train maps. The null checks cover calls made before
	 * elaborate has set them.
	 */
	Set<IDTreno> getTreniCalcolati() {
		Set<IDTreno> idTrenoCalc = new HashSet<>();
		if (mrtd.getMapTempiPassaggiNormaleTreni() != null)
			idTrenoCalc.addAll(mrtd.getMapTempiPassaggiNormaleTreni().keySet());
		if (mrtd.getMapTempiPassaggiNormaleMaxTreni() != null)
			idTrenoCalc.addAll(mrtd.getMapTempiPassaggiNormaleMaxTreni().keySet());
		return idTrenoCalc;
	}

	/**
	 * A family with symmetric runs counts only if it also has an inverse or inverse-max entry. For
	 * example, family 7 with 2 symmetric runs and only direct lists is excluded, while the same
	 * family with 0 symmetric runs is included.
	 */
	Set<Integer> getFamiglieCalcolate() {
		Set<Integer> idFamCalc = new HashSet<>();

		Set<Integer> idFamiglieMap = new HashSet<>();
		if (mrtd.getMapTempiPassaggiNormale() != null)
			idFamiglieMap.addAll(mrtd.getMapTempiPassaggiNormale().keySet());
		if (mrtd.getMapTempiPassaggiNormaleMax() != null)
			idFamiglieMap.addAll(mrtd.getMapTempiPassaggiNormaleMax().keySet());

		for (int key : idFamiglieMap)
			if (interfacciaOrario.getFamiglie().getNumeroCorseSimmetrico(key) != 0) {
				if (mrtd.getMapTempiPassaggiInverso().containsKey(key)
						|| mrtd.getMapTempiPassaggiInversoMax().containsKey(key))
					idFamCalc.add(key);
			} else
				idFamCalc.add(key);
		return idFamCalc;
	}
}
