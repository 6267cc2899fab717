/*
 * Turns a microscopic running-time simulation into occupation blocks ("gradini") and position
 * traces that a graphical timetable can draw. The constructor splits the caller's families and
 * trains into those drawn from one family template and those handled one by one.
 * calcolaOccupazioniMicro makes sure the external calculator runs, and useTrilogy exports one
 * input file per family direction and per single train, then waits for the results. trilogyDone
 * reads them back through ImportUtils into setDati, which shifts the simulated times onto each
 * train's timetable and splits blocks per arc. getGradiniMicro and getTracceMicro cut the results
 * to a viewing window, while dataRefreshed and setImpostazioni drop or rebuild the cached results.
 */
package com.cymelia.micro;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.TreeParserLog2;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.main.TrenoMain;
import com.cymelia.micro.distribuzioni.TrenissimoExportMessage;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.orarioGrafico.ControlloOrarioGrafico;
import com.cymelia.orarioGrafico.ElementoBlocco;
import com.cymelia.orarioGrafico.ElementoPunto;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.TipoPassaggio;

import java.io.IOException;
import java.nio.file.WatchService;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import javax.xml.transform.TransformerConfigurationException;

import org.xml.sax.SAXException;

/**
 * Acts as refresh listener of the timetable interface it obtains, as callback of the management
 * frame and as awaiter of the result files. abortUsingTrilogy, trilogyDone and trilogyFailed each
 * end by re-enabling parent.
 */
public class CalcoloOccupazioniMicro implements TimetableRefreshable, TrilogyManagementCallback, TrilogyAwaiter {

	/**
	 * Localised texts; the constructor also compares their VersioneProgramma entry with the
	 * running program version.
	 */
	private ResourceBundle testi;

	private final TrenoBase trenoBase;
	/**
	 * Timetable interface obtained from the factory with this object as refresh listener; close
	 * hands it back through releaseInterfacciaOrario.
	 */
	private final InterfacciaOrario io;
	private final ControlloOrarioGrafico parent;

	/**
	 * Line width copied into every trace point; blocks do not use it.
	 */
	private int spessoreLinea;
	/**
	 * Day index: every computed time gets giornata * 86400 seconds added, so day 2 starts at
	 * 172800.
	 */
	private int giornata;
	/**
	 * When true, block start and end times get the proportional timetable slack computed by
	 * getAllungamentoDaTempo.
	 */
	private boolean gradiniAllungati;

	/**
	 * Same set object the caller passed in; the constructor removes families from it, so the
	 * caller sees the filtered set too.
	 */
	private final Set<Integer> famigliePresenti;
	/**
	 * Same object as the caller's set; the constructor adds to it every active train that a family
	 * template cannot represent, and such trains are exported and drawn individually.
	 */
	private final HashSet<IDTreno> treniPresenti;
	private final IDatiTipoCodice tipoCodice;

	private TreeParserLog2 tplog;

	/**
	 * UUID-to-arc cache, null until getIdArcoDaUUID fills it on first use.
	 */
	private HashMap<String, DatiArco> mapArchiUUID;
	/**
	 * Per family, the passage numbers where the family path does anything but transit;
	 * dataRefreshed compares a fresh pattern against it to decide whether the imported simulation
	 * still applies.
	 */
	private final HashMap<Integer, HashSet<Integer>> mapStopPattern;
	/**
	 * Same stop patterns for each train kept in treniPresenti.
	 */
	private final HashMap<IDTreno, HashSet<Integer>> mapStopPatternTreniSingoli;

	/**
	 * Computed blocks and trace points for the current settings; set to null by dataRefreshed
	 * until setImpostazioni or setDati rebuilds them.
	 */
	private List<ElementoBlocco> gradini;
	private List<ElementoPunto> tracce;

	/**
	 * Filters the families and trains to show and records their stop patterns; both sets passed in
	 * are changed directly and kept as fields.
	 */
	public CalcoloOccupazioniMicro(ControlloOrarioGrafico parent, final TrenoBase trenoBase,
			final HashSet<Integer> famigliePresenti, HashSet<IDTreno> treniPresenti, int spessoreLinea,
			final IDatiTipoCodice tipoCodice, int giornata, boolean gradiniAllungati) {

		try {
			// A missing bundle, or a bundle for another program version, ends the whole JVM with
			// status 0 and shows no message.
			testi = ResourceBundle.getBundle("com.cymelia.micro.testi", TrenoMain.lingua);
			if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) System.exit(0);
		}
		catch (MissingResourceException mre) {
			System.exit(0);
		}

		mapArchiUUID = null;

		this.parent = parent;
		// Passing this registers the object as the refresh target of the shared timetable data.
		this.io = InterfacciaOrarioFactory.getInterfacciaOrario(trenoBase, this);
		this.trenoBase = trenoBase;
		this.spessoreLinea = spessoreLinea;
		this.giornata = giornata;
		this.gradiniAllungati = gradiniAllungati;
		this.famigliePresenti = famigliePresenti;
		this.treniPresenti = treniPresenti;
		this.tipoCodice = tipoCodice;

		// No imported results exist yet, so setImpostazioni builds empty lists until trilogyDone
		// supplies data.
		this.iu = null;

		// Starts with every family and removes each one that owns at least one uniform active
		// train; the families still left here are dropped afterwards, so a family survives only if
		// some active train runs its whole path with an empty composition list.
		Set<Integer> famiglieSenzaTreniUniformi = new HashSet<>(famigliePresenti);
		for (int idFamiglia : famigliePresenti) {
			for (IDTreno idTreno : io.getFamiglie().getTreniFamiglia(idFamiglia)) {
				if (io.getTreni().isTrenoAttivo(idTreno)) {
					// A train is non-uniform when its composition list is not empty, or it does
					// not start at family passage 1, or it does not end at the last family
					// passage. For example, on a 10-passage family a train running passages 1 to 7
					// joins treniPresenti and is exported on its own.
					if (!io.getTreni().getComposizioneTreno(idTreno, false).isEmpty() ||
							io.getTreni().getDaPassaggioFamiglia(idTreno) != 1 ||
							io.getTreni().getAPassaggioFamiglia(idTreno) != io.getFamiglie().getPercorsoFamiglia(idFamiglia).size()) {
						treniPresenti.add(idTreno);
						continue;
					}
					famiglieSenzaTreniUniformi.remove(idFamiglia);
				}
			}
		}
		famigliePresenti.removeAll(famiglieSenzaTreniUniformi);

		// Stop pattern per remaining family: the set of non-transit passage numbers, e.g. {1, 4,
		// 9} for a path stopping at passages 1, 4 and 9.
		mapStopPattern = new HashMap<>();
		for (int idF : famigliePresenti) {
			List<DatiFamigliaPercorsoLocalita> percorso = io.getFamiglie().getPercorsoFamiglia(idF);
			HashSet<Integer> patternFermate = new HashSet<>();
			for (DatiFamigliaPercorsoLocalita dpl : percorso) {
				if (!dpl.tipoPassaggio.isTransito()) {
					patternFermate.add(dpl.passaggio);
				}
			}
			mapStopPattern.put(idF, patternFermate);
		}

		// Built after the filtering loop, so it also covers every train that loop added to
		// treniPresenti.
		mapStopPatternTreniSingoli = new HashMap<>();
		for (IDTreno idTreno : treniPresenti) {
			LinkedList<DatiPercorsoLocalita> percorso = io.getTreni().getPercorso(idTreno);
			HashSet<Integer> patternFermate = new HashSet<>();
			for (DatiPercorsoLocalita dpl : percorso) {
				if (!dpl.tipoPassaggio.isTransito()) {
					patternFermate.add(dpl.passaggio);
				}
			}
			mapStopPatternTreniSingoli.put(idTreno, patternFermate);
		}

	}

	/**
	 * Entry point. If the external calculator is not running, it disables parent and opens the
	 * management frame with this object as callback, which then leads to useTrilogy or
	 * abortUsingTrilogy. Otherwise it starts the calculator and goes straight to useTrilogy.
	 */
	public void calcolaOccupazioniMicro() {
		// Check if RTC is running. If it is not, open the management frame.
		if (!TrilogyManager.isRunning()) {
			parent.setEnabled(false);
			TrilogyManagementFrame man = new TrilogyManagementFrame(trenoBase, this);
			man.setVisible(true);
			return;
		}
		try {
			// On failure the exception text is shown and the method returns; parent was not
			// disabled on this branch, so it stays as it was.
			TrilogyManager.run(trenoBase);
		}
		catch (TrilogyException tex) {
			tex.printStackTrace(System.out);
			TrenoOptionPane.showMessageDialog(parent, tex.getMessage(), testi.getString("CalcoloOccupazioniMicro.error"),
					2);
			return;
		}
		this.useTrilogy();
	}

	@Override
	public void abortUsingTrilogy() {
		parent.setEnabled(true);
	}

	@Override
	public void useTrilogy() {
		try {
			TrilogyManager.run(trenoBase);
			// The watcher is obtained before exporting and passed to waitForFiles together with
			// the names returned by the writers.
			WatchService watcher = TrilogyManager.createWatchKey();

			DatiPrestazioneMicro dPre = new DatiPrestazioneMicro();

			// Each run starts a fresh message window: the old one is closed here, and writeLog
			// creates a new one on the first message.
			if (tplog != null) {
				tplog.close();
				tplog = null;
			}

			// Write microscopic occupation files
			ExportUtils2 eu = new ExportUtils2(TrilogyManager.getCurrentInputFolder(), io, tipoCodice, this::writeLog);
			// A set, so a name returned twice by the writers is watched once.
			Set<String> filesToWatch = new HashSet<>();
			try {
				for (Integer idFamiglia : famigliePresenti) {
					// Forward runs and symmetric (reverse) runs are counted separately; a family
					// with only reverse runs gets only the inverse file.
					if (io.getFamiglie().getNumeroCorse(idFamiglia) > 0) {
						filesToWatch.add(eu.scriviFilePatternFermataNormale(idFamiglia, dPre));
					}
					if (io.getFamiglie().getNumeroCorseSimmetrico(idFamiglia) > 0) {
						filesToWatch.add(eu.scriviFilePatternFermataInverso(idFamiglia, dPre));
					}
				}
				for (IDTreno idTreno : treniPresenti) {
					filesToWatch.add(eu.scriviFilePatternFermataNormale(idTreno, dPre));
				}
			}
			catch (TransformerConfigurationException | SAXException | IOException ex) {
				// A failure while writing aborts before waiting: a generic localised message is
				// shown and parent is re-enabled.
				ex.printStackTrace();
				TrenoOptionPane.showMessageDialog(parent, testi.getString("CalcoloOccupazioniMicro.eccezione"),
						testi.getString("CalcoloOccupazioniMicro.error"), 2);
				parent.setEnabled(true);
				return;
			}

			TrilogyManager.waitForFiles(watcher, filesToWatch, this);

		}
		catch (TrilogyException tex) {
			tex.printStackTrace(System.out);
			TrenoOptionPane.showMessageDialog(parent, tex.getMessage(), testi.getString("CalcoloOccupazioniMicro.error"),
					2);
			parent.setEnabled(true);
		}
	}

	void writeLog(TrenissimoExportMessage message) {
		// The window is created on the first message and shown again if it is no longer visible,
		// so every event is added to a visible window.
		if (tplog == null) {
			tplog = new TreeParserLog2("Running time calculator messages");
			tplog.setVisible(true);
		}
		else {
			if (!tplog.isVisible()) {
				tplog.setVisible(true);
			}
		}
		tplog.addEvent(message.getCategory().toString(), message.getMessage());
	}

	@Override
	public void trilogyDone(List<WatcherResult> watcherResult) {
		try {
			String errorMessage = null;
			for (WatcherResult wr : watcherResult) {
				if (!wr.isSuccess()) {
					errorMessage = (errorMessage == null ? "" : errorMessage + "\n") + wr.getTrainDescriptor() + ": " +
							wr.getErrorMessage();
				}
			}

			// Results are read from the same input folder the export wrote to.
			ImportUtils iu = new ImportUtils(TrilogyManager.getCurrentInputFolder(), io);

			setDati(iu, errorMessage);

		}
		catch (NullPointerException tex) {
			TrenoOptionPane.showMessageDialog(parent, "Internal error", testi.getString("CalcoloOccupazioniMicro.error"),
					2);
		}
		catch (Exception tex) {
			TrenoOptionPane.showMessageDialog(parent, tex.getMessage(), testi.getString("CalcoloOccupazioniMicro.error"),
					2);
		}
		parent.setEnabled(true);
	}

	@Override
	public void trilogyFailed(TrilogyException exception) {
		// A cancelled run ends silently; any other failure is reported with its message inserted
		// into the localised template.
		if (!exception.isCancelled()) {
			TrenoOptionPane.showMessageDialog(parent,
					MessageFormat.format(testi.getString("CalcolatoreTempoPercorrenza.erroreRTCMicro"), exception.getMessage()),
					testi.getString("CalcolatoreTempoPercorrenza.errore"), 2);
		}
		parent.setEnabled(true);
	}

	public void close() {
		// Matches the getInterfacciaOrario call made in the constructor with this same object.
		InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
	}

	/**
	 * Parsed simulation results of the last completed run. They are kept so setImpostazioni can
	 * rebuild blocks without running the calculator again, and dataRefreshed clears them when they
	 * no longer match the timetable.
	 */
	private ImportUtils iu;

	/**
	 * Rebuilds blocks and traces from scratch: families in each direction that has runs first,
	 * then single trains, each computation catching its own exceptions. parent.carica is called
	 * only when no run reported an error.
	 */
	public void setDati(ImportUtils iu, String errorMessage) {

		this.iu = iu;

		// New lists replace the old ones, so results of a previous run never mix with this one.
		gradini = new ArrayList<>();
		tracce = new ArrayList<>();

		for (Integer idFamiglia : famigliePresenti) {
			if (io.getFamiglie().getNumeroCorse(idFamiglia) > 0) {
				gradini.addAll(calcolaGradiniFamigliaDiretta(iu, idFamiglia));
				tracce.addAll(calcolaTracceFamiglia(iu, idFamiglia, true));
			}
			if (io.getFamiglie().getNumeroCorseSimmetrico(idFamiglia) > 0) {
				gradini.addAll(calcolaGradiniFamigliaInversa(iu, idFamiglia));
				tracce.addAll(calcolaTracceFamiglia(iu, idFamiglia, false));
			}
		}
		for (IDTreno idTreno : treniPresenti) {
			gradini.addAll(calcolaGradiniTrenoDiretta(iu, idTreno));
			tracce.addAll(calcolaTracceTreno(iu, idTreno));
		}
		if (errorMessage != null) {
			TrenoOptionPane.showMessageDialog(parent,
					MessageFormat.format(testi.getString("CalcolatoreTempoPercorrenza.erroreRTCMicro"), errorMessage),
					testi.getString("CalcolatoreTempoPercorrenza.warning"), 4);
		}
		else parent.carica();
	}

	@Override
	public void dataRefreshed(DataRefreshedList dataRefreshedList) {

		if (dataRefreshedList.datiComuniModificati || dataRefreshedList.infrastrutturaModificata) {
			iu = null;
			gradini = null;
			tracce = null;
			return;
		}

		// Only families shown here matter; changes to other families leave everything in place.
		if (dataRefreshedList.famiglieModificate != null && !Collections.disjoint(dataRefreshedList.famiglieModificate, famigliePresenti)) {
			gradini = null;
			tracce = null;
			for (int idF : dataRefreshedList.famiglieModificate) {
				if (famigliePresenti.contains(idF)) {
					List<DatiFamigliaPercorsoLocalita> percorso = io.getFamiglie().getPercorsoFamiglia(idF);
					HashSet<Integer> patternFermate = new HashSet<>();
					for (DatiFamigliaPercorsoLocalita dpl : percorso) {
						if (!dpl.tipoPassaggio.isTransito()) {
							patternFermate.add(dpl.passaggio);
						}
					}
					// Patterns are compared by set content, so a changed time at the same stops
					// keeps iu, while adding or removing a stop drops it and stops further
					// checking.
					if (!mapStopPattern.get(idF).equals(patternFermate)) {
						iu = null;
						return;
					}
				}
			}
		}

		// Same test for individually exported trains against mapStopPatternTreniSingoli.
		if (dataRefreshedList.treniModificati != null && !Collections.disjoint(dataRefreshedList.treniModificati, treniPresenti)) {
			gradini = null;
			tracce = null;
			for (IDTreno idTreno : dataRefreshedList.treniModificati) {
				if (treniPresenti.contains(idTreno)) {
					List<DatiPercorsoLocalita> percorso = io.getTreni().getPercorso(idTreno);
					HashSet<Integer> patternFermate = new HashSet<>();
					for (DatiPercorsoLocalita dpl : percorso) {
						if (!dpl.tipoPassaggio.isTransito()) {
							patternFermate.add(dpl.passaggio);
						}
					}
					if (!mapStopPatternTreniSingoli.get(idTreno).equals(patternFermate)) {
						iu = null;
						return;
					}
				}
			}
		}

	}

	@Override
	public void aggiornaBottoneSalva() {
	}

	/**
	 * Returns at once when nothing changed and blocks exist. After dataRefreshed has set gradini
	 * to null, the same settings still force a rebuild, and that is how surviving imported results
	 * are redrawn.
	 */
	public void setImpostazioni(int spessoreLinea, int giornata, boolean gradiniAllungati) {
		if (this.spessoreLinea == spessoreLinea && this.giornata == giornata && this.gradiniAllungati == gradiniAllungati &&
				gradini != null) {
			return;
		}
		this.spessoreLinea = spessoreLinea;
		this.giornata = giornata;
		this.gradiniAllungati = gradiniAllungati;

		// Ricalcola tutto
		gradini = new ArrayList<>();
		tracce = new ArrayList<>();

		// Without imported results the lists stay empty, so the getters return nothing.
		if (iu != null) {
			for (Integer idFamiglia : famigliePresenti) {
				if (io.getFamiglie().getNumeroCorse(idFamiglia) > 0) {
					gradini.addAll(calcolaGradiniFamigliaDiretta(iu, idFamiglia));
					tracce.addAll(calcolaTracceFamiglia(iu, idFamiglia, true));
				}
				if (io.getFamiglie().getNumeroCorseSimmetrico(idFamiglia) > 0) {
					gradini.addAll(calcolaGradiniFamigliaInversa(iu, idFamiglia));
					tracce.addAll(calcolaTracceFamiglia(iu, idFamiglia, false));
				}
			}

			for (IDTreno idTreno : treniPresenti) {
				gradini.addAll(calcolaGradiniTrenoDiretta(iu, idTreno));
				tracce.addAll(calcolaTracceTreno(iu, idTreno));
			}
		}
	}

	/**
	 * The window is measured in seconds from the start of day 0: giornata 1, oraInizio 6 and
	 * durata 4 give 108000 to 122400. Each stored block contributes itself if one of its ends lies
	 * strictly inside, plus day-shifted copies. gradini must already be built, since a null list
	 * cannot be iterated.
	 */
	public List<ElementoBlocco> getGradiniMicro(int oraInizio, int durata) {
		List<ElementoBlocco> ebList = new ArrayList<>();
		int inizio = giornata * 86400 + oraInizio * 3600;
		int fine = inizio + durata * 3600;
		for (ElementoBlocco eb : gradini) {
			ebList.addAll(getGradiniDaVisualizzare(eb, inizio, fine));
		}
		return ebList;
	}

	/**
	 * Same window arithmetic as getGradiniMicro, applied to trace points.
	 */
	public List<ElementoPunto> getTracceMicro(int oraInizio, int durata) {
		List<ElementoPunto> epList = new ArrayList<>();
		int inizio = giornata * 86400 + oraInizio * 3600;
		int fine = inizio + durata * 3600;
		for (ElementoPunto ep : tracce) {
			epList.addAll(getTracceDaVisualizzare(ep, inizio, fine));
		}
		return epList;
	}

	/**
	 * Reads the simulated points of one family direction once and copies them for every family
	 * train running that direction that is not exported on its own. Each copy gets the train, the
	 * configured width and the train's own time shift. Reverse positions are mirrored, e.g. 0.25
	 * along the arc becomes 0.75. Any exception yields an empty list.
	 */
	private List<ElementoPunto> calcolaTracceFamiglia(ImportUtils iu, int idFamiglia, boolean direzioneNormale) {
		try {
			List<ElementoPunto> tracceFamiglia = iu.leggiSteps(idFamiglia, direzioneNormale);
			// "D" selects the forward simulation and "U" the reverse one, the same codes the block
			// methods use.
			List<Integer> timesList = iu.leggiPercorso(idFamiglia, direzioneNormale ? "D" : "U");
			List<ElementoPunto> tracceTreniFamiglia = new ArrayList<>();
			for (IDTreno idt : io.getFamiglie().getTreniFamiglia(idFamiglia)) {
				if (!treniPresenti.contains(idt) && (isDirezioneNormaleFamiglia(idFamiglia, idt) == direzioneNormale)) {
					for (ElementoPunto ep : tracceFamiglia) {
						ElementoPunto ep2 = new ElementoPunto();
						ep2.passaggio = ep.passaggio;
						ep2.colore = ep.colore;
						ep2.dimensione = spessoreLinea;
						ep2.idArco = ep.idArco;
						ep2.idTreno = idt;
						ep2.percentualeArco = (direzioneNormale ? ep.percentualeArco : 1.0 - ep.percentualeArco);
						// Simulated time plus day offset plus the train's shift, evaluated at the
						// simulated time, so a different shift applies after each stop that has a
						// departure time.
						ep2.arcoOra = ep.arcoOra + giornata * 86400 +
								getTraslazioneTrenoDaTempo(idt, ep.arcoOra, timesList);
						tracceTreniFamiglia.add(ep2);
					}
				}
			}
			return tracceTreniFamiglia;
		}
		catch (Exception e) {
			return new ArrayList<>();
		}
	}

	/**
	 * Single-train variant: the simulated points are copied once for that train, positions are
	 * used as they are, and any exception yields an empty list.
	 */
	private List<ElementoPunto> calcolaTracceTreno(ImportUtils iu, IDTreno idTreno) {
		try {
			List<ElementoPunto> tracceTreno = iu.leggiSteps(idTreno);
			List<Integer> timesList = iu.leggiPassaggiNormale(idTreno);
			List<ElementoPunto> tracceTreniSingolo = new ArrayList<>();
			for (ElementoPunto ep : tracceTreno) {
				ElementoPunto ep2 = new ElementoPunto();
				ep2.passaggio = ep.passaggio;
				ep2.colore = ep.colore;
				ep2.dimensione = spessoreLinea;
				ep2.idArco = ep.idArco;
				ep2.idTreno = idTreno;
				ep2.percentualeArco = ep.percentualeArco;
				ep2.arcoOra = ep.arcoOra + giornata * 86400 +
						getTraslazioneTrenoDaTempo(idTreno, ep.arcoOra, timesList);
				tracceTreniSingolo.add(ep2);
			}
			return tracceTreniSingolo;
		}
		catch (Exception e) {
			return new ArrayList<>();
		}
	}

	/**
	 * A train counts as running the family forward only if it belongs to the family and its path
	 * has the same length and, position by position, the same locality and pass type. Anything
	 * else, reverse trains included, gives false.
	 */
	private boolean isDirezioneNormaleFamiglia(int idFamiglia, IDTreno idt) {
		if (idt.getIDFamiglia() != null && idt.getIDFamiglia() == idFamiglia) {
			List<DatiFamigliaPercorsoLocalita> dfplList = io.getFamiglie().getPercorsoFamiglia(idFamiglia);
			List<DatiPercorsoLocalita> dplList = io.getTreni().getPercorso(idt);
			if (dfplList.size() != dplList.size()) {
				return false;
			}
			for (int i = 0; i < dfplList.size(); i++) {
				if ((dfplList.get(i).idLocalita != dplList.get(i).idLocalita) ||
						(dfplList.get(i).tipoPassaggio != dplList.get(i).tipoPassaggio)) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Builds the blocks of the family's reverse runs. Reservations come split into stretches at
	 * the passages from getPassaggiRibattute, and each stretch measures distances from its first
	 * passage. Consecutive sorted positions delimit one block, whose times come from the
	 * reservation rows; pairs lacking either time are skipped. Path indexes are mirrored with size
	 * - p - 1 because the reverse run walks the family path backwards. One invalid stretch
	 * discards the whole family, while other exceptions keep the blocks built so far.
	 */
	private List<ElementoBlocco> calcolaGradiniFamigliaInversa(ImportUtils iu, int idFamiglia) {
		List<DatiFamigliaPercorsoLocalita> dfplList = io.getFamiglie().getPercorsoFamiglia(idFamiglia);

		List<ElementoBlocco> gradini = new ArrayList<>();
		try {
			List<Integer> timesList = iu.leggiPercorso(idFamiglia, "U");
			List<Integer> passaggiRibattute = iu.getPassaggiRibattute(idFamiglia, timesList);
			int minPass = 0;
			List<List<MicroReservationRow>> tratte = iu.leggiReservations(idFamiglia, timesList, "U");
			int iTratta = 0;
			for (List<MicroReservationRow> rows : tratte) {
				// The first stretch starts at passage 1, and stretch i at the passage that
				// getPassaggiRibattute lists at position i - 1.
				int minPassTratta = iTratta == 0 ? 1 : passaggiRibattute.get(iTratta - 1);
				ProgressivaTrenoCorridoio lastProgressiva = null;
				List<ProgressivaTrenoCorridoio> listProgressive = getProgressiveDaReservations(idFamiglia, rows, false, minPassTratta);
				// null means a reservation row named an end arc not found on the path; the whole
				// family is then drawn without blocks.
				if (listProgressive == null) {
					System.err.println("Invalid blocking times for inverse train group #" + idFamiglia);
					return new ArrayList<>();
				}
				for (ProgressivaTrenoCorridoio progressiva : listProgressive) {
					if (lastProgressiva != null) {
						Integer resTime = getReservationTimeProgressiva(idFamiglia, progressiva, rows, minPassTratta, false);
						Integer libTime = getLiberationTimeProgressiva(idFamiglia, progressiva, rows, minPassTratta, false);
						if (resTime == null || libTime == null) {
							lastProgressiva = progressiva;
							continue;
						}
						int passEnd = lastProgressiva.getPassaggio();
						int passStart = passEnd;
						// Calcola progressiva residua
						int progressivaResidua = progressiva.getProgressivaTreno();
						for (int p = passEnd - 1; p >= minPassTratta; p--) {
							progressivaResidua -= io.getInfrastruttura().mapArchi().get(dfplList.get(dfplList.size() - p - 1).datiFamigliaPercorsoArco.idArcoInverso).lunghezza;
						}
						// Also stops once passStart + 1 reaches the path size, which keeps the
						// mirrored index size - passStart - 1 at 1 or more.
						while (passStart + 1 >= dfplList.size() ||
								(io.getFamiglie().getPercorsoFamiglia(idFamiglia).get(passStart - 1).datiFamigliaPercorsoArco != null &&
										progressivaResidua > io.getInfrastruttura().mapArchi().get(dfplList.get(dfplList.size() - passStart - 1).datiFamigliaPercorsoArco.idArco).lunghezza)) {
							if (passStart + 1 >= dfplList.size()) break;
							progressivaResidua -= io.getInfrastruttura().mapArchi().get(dfplList.get(dfplList.size() - passStart - 1).datiFamigliaPercorsoArco.idArcoInverso).lunghezza;
							passStart++;
						}
						for (IDTreno idTreno : io.getFamiglie().getTreniFamiglia(idFamiglia)) {
							if (!treniPresenti.contains(idTreno) && !isDirezioneNormaleFamiglia(idFamiglia, idTreno)) {
								// Lengthening at both ends is computed per train, because each
								// train has its own timetable slack.
								int allungamentoIniziale = gradiniAllungati ? getAllungamentoDaTempo(idTreno, timesList, resTime, libTime, progressiva.getProgressivaArco(), passEnd, passStart, true) : 0;
								int allungamentoFinale = gradiniAllungati ? getAllungamentoDaTempo(idTreno, timesList, resTime, libTime, progressiva.getProgressivaArco(), passEnd, passStart, false) : 0;
								// End distance of the block: arcs crossed from passEnd up to
								// passStart, plus the offset of the current position on its arc.
								int progressivaA = 0;
								for (int p = passEnd; p < passStart; p++) {
									progressivaA += io.getInfrastruttura().mapArchi().get(dfplList.get(dfplList.size() - p - 1).datiFamigliaPercorsoArco.idArcoInverso).lunghezza;
								}
								progressivaA += progressiva.getProgressivaArco();
								ElementoBlocco eb = new ElementoBlocco();
								// A position with a non-zero offset on a passage without arc
								// cannot be placed, so this train gets no block for the pair.
								if (dfplList.get(dfplList.size() - passEnd - 1).datiFamigliaPercorsoArco == null && progressiva.getProgressivaArco() != 0) {
									continue;
								}
								eb.idArco = dfplList.get(dfplList.size() - passStart - 1).datiFamigliaPercorsoArco.idArcoInverso;
								eb.giornataRef = giornata;
								eb.colore = io.getDatiComuni().getCategorieTreni().getCategoriaTrenoDaID(
										io.getFamiglie().getCategoriaFamiglia(idFamiglia)).getColore();
								eb.passaggio = passStart;
								eb.idRoute = 0;
								eb.idTreno = idTreno;
								// Offsets are measured from the other end of the arc, since the
								// reverse run enters it from there; e.g. arc length 1000 and
								// offset 300 give progressivaDa 700.
								eb.progressivaDa = io.getInfrastruttura().mapArchi().get(eb.idArco).lunghezza - progressiva.getProgressivaArco();
								eb.progressivaA = (io.getInfrastruttura().mapArchi().get(eb.idArco).lunghezza - progressiva.getProgressivaArco() + progressivaA) -
										lastProgressiva.getProgressivaArco();
								eb.arcoOraDa = resTime + giornata * 86400 + getTraslazioneTrenoDaTempo(idTreno, resTime, timesList) + allungamentoIniziale;
								eb.arcoOraA = libTime + giornata * 86400 + getTraslazioneTrenoDaTempo(idTreno, libTime, timesList) + allungamentoFinale;
								// Blocks of zero length or zero duration are dropped.
								if (!(eb.progressivaA == eb.progressivaDa || eb.arcoOraDa == eb.arcoOraA)) {
									gradini.add(eb);
									if (minPass < eb.passaggio) minPass = eb.passaggio;
								}
							}
						}
					}
					lastProgressiva = progressiva;
				}
				iTratta++;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return getGradiniInversiSuddivisiPerStazione(gradini);
	}

	/**
	 * Strict on both sides: a time equal to inizio or fine does not count.
	 */
	private boolean isOraTraInizioEFine(int orario, int inizio, int fine) {
		return (orario > inizio) && (orario < fine);
	}

	/**
	 * Keeps the block if its start or end lies strictly inside the window, and always adds the
	 * day-shifted copies, which run their own range test. A block that spans the whole window with
	 * both ends outside it is not kept by the first test.
	 */
	private List<ElementoBlocco> getGradiniDaVisualizzare(ElementoBlocco eb, int inizio, int fine) {
		List<ElementoBlocco> ebList = new ArrayList<>();
		if (isOraTraInizioEFine(eb.arcoOraDa, inizio, fine) || isOraTraInizioEFine(eb.arcoOraA, inizio, fine)) {
			ebList.add(eb);
		}
		ebList.addAll(getGradiniGiorniPrimaEDopo(eb, inizio, fine));
		return ebList;
	}

	private List<ElementoPunto> getTracceDaVisualizzare(ElementoPunto ep, int inizio, int fine) {
		List<ElementoPunto> epList = new ArrayList<>();
		if (isOraTraInizioEFine(ep.arcoOra, inizio, fine)) {
			epList.add(ep);
		}
		epList.addAll(getTracceGiorniPrimaEDopo(ep, inizio, fine));
		return epList;
	}

	/**
	 * Repeats a block on earlier and later days, stepping 86400 seconds and moving giornataRef
	 * along with the times.
	 */
	private List<ElementoBlocco> getGradiniGiorniPrimaEDopo(ElementoBlocco eb, int inizio, int fine) {
		List<ElementoBlocco> ebList = new ArrayList<>();
		int gg2 = giornata - 1;
		int arcoOraDa2 = eb.arcoOraDa - 86400;
		int arcoOraA2 = eb.arcoOraA - 86400;
		// Earlier copies are made while their end is after the window start. For example, block
		// 200000 to 200600 with window 108000 to 122400 yields one copy, 113600 to 114200, on day
		// giornata - 1.
		while (arcoOraA2 > inizio) {
			ElementoBlocco eb2 = new ElementoBlocco(eb);
			eb2.giornataRef = gg2;
			eb2.arcoOraDa = arcoOraDa2;
			eb2.arcoOraA = arcoOraA2;
			ebList.add(eb2);
			gg2--;
			arcoOraDa2 -= 86400;
			arcoOraA2 -= 86400;
		}
		gg2 = giornata + 1;
		arcoOraDa2 = eb.arcoOraDa + 86400;
		arcoOraA2 = eb.arcoOraA + 86400;
		// Later copies are made while their start is before the window end: 30000 to 30600 in the
		// same window yields 116400 to 117000 on day giornata + 1.
		while (arcoOraDa2 < fine) {
			ElementoBlocco eb2 = new ElementoBlocco(eb);
			eb2.giornataRef = gg2;
			eb2.arcoOraDa = arcoOraDa2;
			eb2.arcoOraA = arcoOraA2;
			ebList.add(eb2);
			gg2++;
			arcoOraDa2 += 86400;
			arcoOraA2 += 86400;
		}
		return ebList;
	}

	/**
	 * Same day repetition for a single trace time, with no day field to update.
	 */
	private List<ElementoPunto> getTracceGiorniPrimaEDopo(ElementoPunto ep, int inizio, int fine) {
		List<ElementoPunto> epList = new ArrayList<>();
		int arcoOra2 = ep.arcoOra - 86400;
		while (arcoOra2 > inizio) {
			ElementoPunto ep2 = new ElementoPunto(ep);
			ep2.arcoOra = arcoOra2;
			epList.add(ep2);
			arcoOra2 -= 86400;
		}
		arcoOra2 = ep.arcoOra + 86400;
		while (arcoOra2 < fine) {
			ElementoPunto ep2 = new ElementoPunto(ep);
			ep2.arcoOra = arcoOra2;
			epList.add(ep2);
			arcoOra2 += 86400;
		}
		return epList;
	}

	/**
	 * Forward counterpart of calcolaGradiniFamigliaInversa: path index p - 1, arc offsets used as
	 * they are, and the block placed on the arc of passEnd. Only family trains that pass
	 * isDirezioneNormaleFamiglia and are not exported on their own receive copies.
	 */
	private List<ElementoBlocco> calcolaGradiniFamigliaDiretta(ImportUtils iu, int idFamiglia) {
		List<ElementoBlocco> gradini = new ArrayList<>();
		try {
			List<Integer> timesList = iu.leggiPercorso(idFamiglia, "D");
			List<Integer> passaggiRibattute = iu.getPassaggiRibattute(idFamiglia, timesList);
			List<List<MicroReservationRow>> tratte = iu.leggiReservations(idFamiglia, timesList, "D");
			int minPass = 0;
			int iTratta = 0;
			for (List<MicroReservationRow> rows : tratte) {
				int minPassTratta = iTratta == 0 ? 1 : passaggiRibattute.get(iTratta - 1);
				ProgressivaTrenoCorridoio lastProgressiva = null;
				List<ProgressivaTrenoCorridoio> listProgressive = getProgressiveDaReservations(idFamiglia, rows, true, minPassTratta);
				if (listProgressive == null) {
					System.err.println("Invalid blocking times for direct train group #" + idFamiglia);
					return new ArrayList<>();
				}
				for (ProgressivaTrenoCorridoio progressiva : listProgressive) {
					if (lastProgressiva != null) {
						Integer resTime = getReservationTimeProgressiva(idFamiglia, progressiva, rows, minPassTratta, true);
						Integer libTime = getLiberationTimeProgressiva(idFamiglia, progressiva, rows, minPassTratta, true);
						if (resTime == null || libTime == null) {
							lastProgressiva = progressiva;
							continue;
						}
						int passEnd = lastProgressiva.getPassaggio();
						int passStart = passEnd;
						// Calcola progressiva residua
						int progressivaResidua = progressiva.getProgressivaTreno();
						// Family passage p uses its arc at index p - 1. For example, train
						// distance 2600 with stretch start 1, passEnd 3 and arcs of 1000 and 800
						// leaves 800. If the passEnd arc is 500 long, the loop below then leaves
						// 300 with passStart 4.
						for (int p = passEnd - 1; p >= minPassTratta; p--) {
							progressivaResidua -= io.getInfrastruttura().mapArchi().get(io.getFamiglie().getPercorsoFamiglia(idFamiglia).get(p - 1).datiFamigliaPercorsoArco.idArco).lunghezza;
						}
						while (io.getFamiglie().getPercorsoFamiglia(idFamiglia).get(passStart - 1).datiFamigliaPercorsoArco != null &&
								progressivaResidua > io.getInfrastruttura().mapArchi().get(io.getFamiglie().getPercorsoFamiglia(idFamiglia).get(passStart - 1).datiFamigliaPercorsoArco.idArco).lunghezza) {
							progressivaResidua -= io.getInfrastruttura().mapArchi().get(io.getFamiglie().getPercorsoFamiglia(idFamiglia).get(passStart - 1).datiFamigliaPercorsoArco.idArco).lunghezza;
							passStart++;
						}
						for (IDTreno idTreno : io.getFamiglie().getTreniFamiglia(idFamiglia)) {
							if (!treniPresenti.contains(idTreno) && isDirezioneNormaleFamiglia(idFamiglia, idTreno)) {
								int allungamentoIniziale = gradiniAllungati ? getAllungamentoDaTempo(idTreno, timesList, resTime, libTime, progressiva.getProgressivaArco(), passEnd, passStart, true) : 0;
								int allungamentoFinale = gradiniAllungati ? getAllungamentoDaTempo(idTreno, timesList, resTime, libTime, progressiva.getProgressivaArco(), passEnd, passStart, false) : 0;
								int progressivaA = 0;
								for (int p = passEnd; p < passStart; p++) {
									progressivaA += io.getInfrastruttura().mapArchi().get(io.getFamiglie().getPercorsoFamiglia(idFamiglia).get(p - 1).datiFamigliaPercorsoArco.idArco).lunghezza;
								}
								progressivaA += progressiva.getProgressivaArco();
								ElementoBlocco eb = new ElementoBlocco();
								if (io.getFamiglie().getPercorsoFamiglia(idFamiglia).get(passEnd - 1).datiFamigliaPercorsoArco == null &&
										progressiva.getProgressivaArco() != 0) {
									continue;
								}
								eb.idArco = io.getFamiglie().getPercorsoFamiglia(idFamiglia).get(passEnd - 1).datiFamigliaPercorsoArco.idArco;
								eb.giornataRef = giornata;
								eb.colore = io.getDatiComuni().getCategorieTreni().getCategoriaTrenoDaID(
										io.getFamiglie().getCategoriaFamiglia(idFamiglia)).getColore();
								eb.passaggio = passEnd;
								eb.idRoute = 0;
								eb.idTreno = idTreno;
								// The block runs from the previous position's offset on the
								// passEnd arc to progressivaA. That may exceed the arc's length
								// when passStart moved on, and
								// getGradiniDirettiSuddivisiPerStazione splits such blocks.
								eb.progressivaDa = lastProgressiva.getProgressivaArco();
								eb.progressivaA = progressivaA;
								eb.arcoOraDa = resTime + giornata * 86400 + getTraslazioneTrenoDaTempo(idTreno, resTime, timesList) + allungamentoIniziale;
								eb.arcoOraA = libTime + giornata * 86400 + getTraslazioneTrenoDaTempo(idTreno, libTime, timesList) + allungamentoFinale;
								if (!(eb.progressivaA == eb.progressivaDa || eb.arcoOraDa == eb.arcoOraA)) {
									gradini.add(eb);
									if (minPass < eb.passaggio) minPass = eb.passaggio;
								}
							}
						}
					}
					lastProgressiva = progressiva;
				}
				iTratta++;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return getGradiniDirettiSuddivisiPerStazione(gradini);
	}

	/**
	 * Same as calcolaGradiniFamigliaDiretta for one exported train, using its own path, simulated
	 * passages and category colour, with one block per position pair instead of one per family
	 * train.
	 */
	private List<ElementoBlocco> calcolaGradiniTrenoDiretta(ImportUtils iu, IDTreno idTreno) {
		List<ElementoBlocco> gradini = new ArrayList<>();
		try {
			List<Integer> timesList = iu.leggiPassaggiNormale(idTreno);
			List<Integer> passaggiRibattute = iu.getPassaggiRibattute(idTreno, timesList);
			List<List<MicroReservationRow>> tratte = iu.leggiReservations(idTreno, timesList);
			int minPass = 0;
			int iTratta = 0;
			for (List<MicroReservationRow> rows : tratte) {
				int minPassTratta = iTratta == 0 ? 1 : passaggiRibattute.get(iTratta - 1);
				ProgressivaTrenoCorridoio lastProgressiva = null;
				List<ProgressivaTrenoCorridoio> listProgressive = getProgressiveDaReservations(idTreno, rows, minPassTratta);
				if (listProgressive == null) {
					System.err.println("Invalid blocking times for direct train group #" + idTreno);
					return new ArrayList<>();
				}
				for (ProgressivaTrenoCorridoio progressiva : listProgressive) {
					if (lastProgressiva != null) {
						Integer resTime = getReservationTimeProgressiva(idTreno, progressiva, rows, minPassTratta);
						Integer libTime = getLiberationTimeProgressiva(idTreno, progressiva, rows, minPassTratta);
						if (resTime == null || libTime == null) {
							lastProgressiva = progressiva;
							continue;
						}
						int passEnd = lastProgressiva.getPassaggio();
						int passStart = passEnd;
						// Calcola progressiva residua
						int progressivaResidua = progressiva.getProgressivaTreno();
						for (int p = passEnd - 1; p >= minPassTratta; p--) {
							progressivaResidua -= io.getInfrastruttura().mapArchi().get(io.getTreni().getPercorso(idTreno).get(p - 1).datiPercorsoArco.idArco).lunghezza;
						}
						while (io.getTreni().getPercorso(idTreno).get(passStart - 1).datiPercorsoArco != null &&
								progressivaResidua > io.getInfrastruttura().mapArchi().get(io.getTreni().getPercorso(idTreno).get(passStart - 1).datiPercorsoArco.idArco).lunghezza) {
							progressivaResidua -= io.getInfrastruttura().mapArchi().get(io.getTreni().getPercorso(idTreno).get(passStart - 1).datiPercorsoArco.idArco).lunghezza;
							passStart++;
						}
						int allungamentoIniziale = gradiniAllungati ? getAllungamentoDaTempo(idTreno, timesList, resTime, libTime, progressiva.getProgressivaArco(), passEnd, passStart, true) : 0;
						int allungamentoFinale = gradiniAllungati ? getAllungamentoDaTempo(idTreno, timesList, resTime, libTime, progressiva.getProgressivaArco(), passEnd, passStart, false) : 0;
						int progressivaA = 0;
						for (int p = passEnd; p < passStart; p++) {
							progressivaA += io.getInfrastruttura().mapArchi().get(io.getTreni().getPercorso(idTreno).get(p - 1).datiPercorsoArco.idArco).lunghezza;
						}
						progressivaA += progressiva.getProgressivaArco();
						ElementoBlocco eb = new ElementoBlocco();
						if (io.getTreni().getPercorso(idTreno).get(passEnd - 1).datiPercorsoArco == null &&
								progressiva.getProgressivaArco() != 0) {
							continue;
						}
						eb.idArco = io.getTreni().getPercorso(idTreno).get(passEnd - 1).datiPercorsoArco.idArco;
						eb.giornataRef = giornata;
						eb.colore = io.getDatiComuni().getCategorieTreni().getCategoriaTrenoDaID(
								io.getTreni().getCategoriaTreno(idTreno)).getColore();
						eb.passaggio = passEnd;
						eb.idRoute = 0;
						eb.idTreno = idTreno;
						eb.progressivaDa = lastProgressiva.getProgressivaArco();
						eb.progressivaA = progressivaA;
						eb.arcoOraDa = resTime + giornata * 86400 + getTraslazioneTrenoDaTempo(idTreno, resTime, timesList) + allungamentoIniziale;
						eb.arcoOraA = libTime + giornata * 86400 + getTraslazioneTrenoDaTempo(idTreno, libTime, timesList) + allungamentoFinale;
						if (!(eb.progressivaA == eb.progressivaDa || eb.arcoOraDa == eb.arcoOraA)) {
							gradini.add(eb);
							if (minPass < eb.passaggio) minPass = eb.passaggio;
						}
					}
					lastProgressiva = progressiva;
				}
				iTratta++;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return getGradiniDirettiSuddivisiPerStazione(gradini);
	}

	/**
	 * Splits each reverse block into pieces that each lie on one arc, walking the family path
	 * backwards with a decreasing lastPassaggio read at index size - lastPassaggio - 1. Each full
	 * piece ends at its arc's length and the next starts at 0. The walk stops at the path start or
	 * at a passage without arc, and the remaining distance forms a final piece.
	 */
	private List<ElementoBlocco> getGradiniInversiSuddivisiPerStazione(List<ElementoBlocco> gradini) {
		List<ElementoBlocco> gradiniNew = new ArrayList<>();
		for (ElementoBlocco eb : gradini) {
			// Suddividi il blocco per pezzi che giacciono interamente su un arco.
			List<DatiFamigliaPercorsoLocalita> dfplList = io.getFamiglie().getPercorsoFamiglia(eb.idTreno.getIDFamiglia());
			int lastPassaggio = eb.passaggio;
			int progressivaIniziale = eb.progressivaDa;
			int progressivaResidua = (eb.progressivaA - eb.progressivaDa);
			while (dfplList.size() - lastPassaggio - 1 >= 0 && progressivaIniziale + progressivaResidua > io.getInfrastruttura().mapArchi().get(dfplList.get(dfplList.size() - lastPassaggio - 1).datiFamigliaPercorsoArco.idArco).lunghezza) {
				ElementoBlocco newEb = new ElementoBlocco();
				newEb.arcoOraA = eb.arcoOraA;
				newEb.arcoOraDa = eb.arcoOraDa;
				newEb.colore = eb.colore;
				newEb.giornataRef = eb.giornataRef;
				newEb.idArco = dfplList.get(dfplList.size() - lastPassaggio - 1).datiFamigliaPercorsoArco.idArco;
				newEb.idRoute = eb.idRoute;
				newEb.idTreno = eb.idTreno;
				newEb.passaggio = lastPassaggio;
				// When the adjacent list entry has no arc, this piece takes the whole remainder
				// instead of stopping at the arc length.
				if (dfplList.get(dfplList.size() - lastPassaggio).datiFamigliaPercorsoArco == null) {
					newEb.progressivaA = progressivaIniziale + progressivaResidua;
				}
				else {
					newEb.progressivaA = io.getInfrastruttura().mapArchi().get(dfplList.get(dfplList.size() - lastPassaggio - 1).datiFamigliaPercorsoArco.idArco).lunghezza;
				}
				newEb.progressivaDa = lastPassaggio == eb.passaggio ? eb.progressivaDa : 0;
				gradiniNew.add(newEb);
				progressivaResidua -= newEb.progressivaA - newEb.progressivaDa;
				progressivaIniziale = 0;
				lastPassaggio--;
				if (dfplList.get(dfplList.size() - lastPassaggio - 1).datiFamigliaPercorsoArco == null) break;
			}
			if (dfplList.size() - lastPassaggio - 1 >= 0 &&
					dfplList.get(dfplList.size() - lastPassaggio - 1).datiFamigliaPercorsoArco != null) {
				ElementoBlocco newEb = new ElementoBlocco();
				newEb.arcoOraA = eb.arcoOraA;
				newEb.arcoOraDa = eb.arcoOraDa;
				newEb.colore = eb.colore;
				newEb.giornataRef = eb.giornataRef;
				newEb.idArco = dfplList.get(dfplList.size() - lastPassaggio - 1).datiFamigliaPercorsoArco.idArco;
				newEb.idRoute = eb.idRoute;
				newEb.idTreno = eb.idTreno;
				newEb.passaggio = lastPassaggio;
				newEb.progressivaA = (lastPassaggio == eb.passaggio ? eb.progressivaA : progressivaResidua);
				newEb.progressivaDa = (lastPassaggio == eb.passaggio ? eb.progressivaDa : 0);
				gradiniNew.add(newEb);
			}
		}
		return gradiniNew;
	}

	/**
	 * Splits each forward block into pieces on single arcs. Example with arcs of 1000 and 800 and
	 * a block at passage 3 from 600 to 1500: the first piece is 600 to 1000 on the arc of passage
	 * 3, leaving 500, and the tail piece is 0 to 500 on passage 4.
	 */
	private List<ElementoBlocco> getGradiniDirettiSuddivisiPerStazione(List<ElementoBlocco> gradini) {
		List<ElementoBlocco> gradiniNew = new ArrayList<>();
		for (ElementoBlocco eb : gradini) {
			// Suddividi il blocco per pezzi che giacciono interamente su un arco.
			List<DatiPercorsoLocalita> dplList = io.getTreni().getPercorso(eb.idTreno);
			int lastPassaggio = eb.passaggio;
			int progressivaIniziale = eb.progressivaDa;
			int progressivaResidua = (eb.progressivaA - eb.progressivaDa);
			// While the block's end lies beyond the arc of passage lastPassaggio, a piece is cut
			// up to that arc's end.
			while (progressivaIniziale + progressivaResidua > io.getInfrastruttura().mapArchi().get(dplList.get(lastPassaggio - 1).datiPercorsoArco.idArco).lunghezza) {
				ElementoBlocco newEb = new ElementoBlocco();
				newEb.arcoOraA = eb.arcoOraA;
				newEb.arcoOraDa = eb.arcoOraDa;
				newEb.colore = eb.colore;
				newEb.giornataRef = eb.giornataRef;
				newEb.idArco = dplList.get(lastPassaggio - 1).datiPercorsoArco.idArco;
				newEb.idRoute = eb.idRoute;
				newEb.idTreno = eb.idTreno;
				newEb.passaggio = lastPassaggio;
				// dplList.get(lastPassaggio) is the following passage; when it has no arc, the
				// current arc is the last one and receives all remaining distance.
				if (dplList.get(lastPassaggio).datiPercorsoArco == null) {
					newEb.progressivaA = progressivaIniziale + progressivaResidua;
				}
				else {
					newEb.progressivaA = io.getInfrastruttura().mapArchi().get(dplList.get(lastPassaggio - 1).datiPercorsoArco.idArco).lunghezza;
				}
				// Only the first piece keeps the block's start offset; later pieces start at 0.
				newEb.progressivaDa = lastPassaggio == eb.passaggio ? eb.progressivaDa : 0;
				gradiniNew.add(newEb);
				progressivaResidua -= newEb.progressivaA - newEb.progressivaDa;
				progressivaIniziale = 0;
				lastPassaggio++;
				// Stops at a passage without arc; the test below then emits no tail piece.
				if (dplList.get(lastPassaggio - 1).datiPercorsoArco == null) break;
			}
			// Tail piece: the block itself when no split happened, otherwise 0 up to the remaining
			// distance.
			if (dplList.get(lastPassaggio - 1).datiPercorsoArco != null) {
				ElementoBlocco newEb = new ElementoBlocco();
				newEb.arcoOraA = eb.arcoOraA;
				newEb.arcoOraDa = eb.arcoOraDa;
				newEb.colore = eb.colore;
				newEb.giornataRef = eb.giornataRef;
				newEb.idArco = dplList.get(lastPassaggio - 1).datiPercorsoArco.idArco;
				newEb.idRoute = eb.idRoute;
				newEb.idTreno = eb.idTreno;
				newEb.passaggio = lastPassaggio;
				newEb.progressivaA = (lastPassaggio == eb.passaggio ? eb.progressivaA : progressivaResidua);
				newEb.progressivaDa = (lastPassaggio == eb.passaggio ? eb.progressivaDa : 0);
				gradiniNew.add(newEb);
			}
		}
		return gradiniNew;
	}

	/**
	 * Turns reservation rows into sorted positions along the path. Each row names the arcs where
	 * the reserved section starts and ends, with offsets within them. Both scans resume from the
	 * passages the previous row reached, so rows must advance along the path. A position is the
	 * arc lengths walked past (progBefore*) plus the offset. Reverse runs read passage p at index
	 * size - p - 1. Returns null when an end arc is not found.
	 */
	private List<ProgressivaTrenoCorridoio> getProgressiveDaReservations(int idFamiglia, List<MicroReservationRow> rows, boolean direzioneNormale, int minPass) {
		List<ProgressivaTrenoCorridoio> progressive = new ArrayList<>();
		List<DatiFamigliaPercorsoLocalita> dfplList = io.getFamiglie().getPercorsoFamiglia(idFamiglia);
		int passEnd = minPass;
		int passStart = minPass;
		int progBeforeEnd = 0;
		int progBeforeStart = 0;
		for (MicroReservationRow row : rows) {
			boolean found = false;
			for (int p = passEnd; p < dfplList.size(); p++) {
				int pNorm = direzioneNormale ? p : (dfplList.size() - p);
				DatiFamigliaPercorsoLocalita dfpl = dfplList.get(pNorm - 1);
				if (getIdArcoDaUUID(row.endEdgeUUID) == dfpl.datiFamigliaPercorsoArco.idArco ||
						getIdArcoDaUUID(row.endEdgeUUID) == dfpl.datiFamigliaPercorsoArco.idArcoInverso) {
					found = true;
					break;
				}
				if (p >= minPass) {
					progBeforeEnd += io.getInfrastruttura().mapArchi().get(dfplList.get(pNorm - 1).datiFamigliaPercorsoArco.idArco).lunghezza;
				}
				passEnd++;
			}
			// An end arc missing from the rest of the path invalidates the whole stretch.
			if (!found) return null;
			// The start scan never fails: without a match it stops with passStart at size - 1.
			for (int p = passStart; p < dfplList.size() - 1; p++) {
				int pNorm = direzioneNormale ? p : (dfplList.size() - p);
				DatiFamigliaPercorsoLocalita dfpl = dfplList.get(pNorm - 1);
				if (getIdArcoDaUUID(row.startEdgeUUID) == dfpl.datiFamigliaPercorsoArco.idArco ||
						getIdArcoDaUUID(row.startEdgeUUID) == dfpl.datiFamigliaPercorsoArco.idArcoInverso) break;
				if (p >= minPass) {
					progBeforeStart += io.getInfrastruttura().mapArchi().get(dfplList.get(pNorm - 1).datiFamigliaPercorsoArco.idArco).lunghezza;
				}
				passStart++;
			}
			int partEnd = row.partEnd;
			int partStart = row.partStart;
			// Example with arcs of 1000 then 800: a row ending at offset 0 of the second arc gives
			// passEnd 1 and partEnd 1000, with progBeforeEnd lowered from 1000 to 0. The total
			// stays 1000, but it is attributed to the previous arc.
			if (partEnd == 0 && passEnd > 1) {
				// Aggiusta slittamento del tempo di liberazione
				// La reservation table indica un partEnd pari a 0, quando riguarda un arco appena
				// percorso dal treno.
				passEnd--;
				int pNorm = direzioneNormale ? passEnd : (dfplList.size() - passEnd);
				if (passEnd >= minPass) {
					partEnd = io.getInfrastruttura().mapArchi().get(dfplList.get(pNorm - 1).datiFamigliaPercorsoArco.idArco).lunghezza;
				}
				progBeforeEnd -= partEnd;
			}
			if (partStart == 0 && passStart > 1) {
				// Aggiusta slittamento del tempo di prenotazione
				// La reservation table indica un partStart pari a 0, quando riguarda un arco appena
				// percorso dal treno. Vado quindi a vedere quanto è lungo quell'arco.
				passStart--;
				int pNorm = direzioneNormale ? passStart : (dfplList.size() - passStart);
				partStart = io.getInfrastruttura().mapArchi().get(dfplList.get(pNorm - 1).datiFamigliaPercorsoArco.idArco).lunghezza;
				if (passStart >= minPass) {
					progBeforeStart -= partStart;
				}
			}
			// pe and ps are list positions mirrored for reverse runs, used only to read the arc
			// id.
			int pe = passEnd;
			int ps = passStart;
			if (!direzioneNormale) {
				pe = dfplList.size() - passEnd;
				ps = dfplList.size() - passStart;
			}
			ProgressivaTrenoCorridoio ptc2 = new ProgressivaTrenoCorridoio(partEnd + progBeforeEnd, partEnd, passEnd, dfplList.get(pe - 1).datiFamigliaPercorsoArco.idArco);
			ProgressivaTrenoCorridoio ptc1 = new ProgressivaTrenoCorridoio(partStart + progBeforeStart, partStart, passStart, dfplList.get(ps - 1).datiFamigliaPercorsoArco.idArco);
			// Entries equal by ProgressivaTrenoCorridoio.equals are added once.
			if (!progressive.contains(ptc2)) {
				progressive.add(ptc2);
			}
			if (!progressive.contains(ptc1)) {
				progressive.add(ptc1);
			}
		}
		// Sorted by the natural order of ProgressivaTrenoCorridoio; the block builders walk the
		// result pair by pair.
		Collections.sort(progressive);
		return progressive;
	}

	/**
	 * Single-train variant: forward only, with the reverse arc id read from the parent's map of
	 * inverse arcs instead of the path data.
	 */
	private List<ProgressivaTrenoCorridoio> getProgressiveDaReservations(IDTreno idTreno, List<MicroReservationRow> rows, int minPass) {
		List<ProgressivaTrenoCorridoio> progressive = new ArrayList<>();
		LinkedList<DatiPercorsoLocalita> dfplList = io.getTreni().getPercorso(idTreno);
		Map<Integer, Integer> archiInversi = parent.getMapArchiInversi();
		int passEnd = minPass;
		int passStart = minPass;
		int progBeforeEnd = 0;
		int progBeforeStart = 0;
		for (MicroReservationRow row : rows) {
			boolean found = false;
			for (int p = passEnd; p < dfplList.size(); p++) {
				int pNorm = p;
				DatiPercorsoLocalita dfpl = dfplList.get(pNorm - 1);
				if (getIdArcoDaUUID(row.endEdgeUUID) == dfpl.datiPercorsoArco.idArco ||
						getIdArcoDaUUID(row.endEdgeUUID) == archiInversi.get(dfpl.datiPercorsoArco.idArco).intValue()) {
					found = true;
					break;
				}
				if (p >= minPass) {
					progBeforeEnd += io.getInfrastruttura().mapArchi().get(dfplList.get(pNorm - 1).datiPercorsoArco.idArco).lunghezza;
				}
				passEnd++;
			}
			if (!found) return null;
			for (int p = passStart; p < dfplList.size() - 1; p++) {
				int pNorm = p;
				DatiPercorsoLocalita dfpl = dfplList.get(pNorm - 1);
				if (getIdArcoDaUUID(row.startEdgeUUID) == dfpl.datiPercorsoArco.idArco ||
						getIdArcoDaUUID(row.startEdgeUUID) == archiInversi.get(dfpl.datiPercorsoArco.idArco).intValue()) break;
				if (p >= minPass) {
					progBeforeStart += io.getInfrastruttura().mapArchi().get(dfplList.get(pNorm - 1).datiPercorsoArco.idArco).lunghezza;
				}
				passStart++;
			}
			int partEnd = row.partEnd;
			int partStart = row.partStart;
			if (partEnd == 0 && passEnd > 1) {
				// Aggiusta slittamento del tempo di liberazione
				// La reservation table indica un partEnd pari a 0, quando riguarda un arco appena
				// percorso dal treno.
				passEnd--;
				int pNorm = passEnd;
				if (passEnd >= minPass) {
					partEnd = io.getInfrastruttura().mapArchi().get(dfplList.get(pNorm - 1).datiPercorsoArco.idArco).lunghezza;
				}
				progBeforeEnd -= partEnd;
			}
			if (partStart == 0 && passStart > 1) {
				// Aggiusta slittamento del tempo di prenotazione
				// La reservation table indica un partStart pari a 0, quando riguarda un arco appena
				// percorso dal treno. Vado quindi a vedere quanto è lungo quell'arco.
				passStart--;
				int pNorm = passStart;
				partStart = io.getInfrastruttura().mapArchi().get(dfplList.get(pNorm - 1).datiPercorsoArco.idArco).lunghezza;
				if (passStart >= minPass) {
					progBeforeStart -= partStart;
				}
			}
			int pe = passEnd;
			int ps = passStart;
			ProgressivaTrenoCorridoio ptc2 = new ProgressivaTrenoCorridoio(partEnd + progBeforeEnd, partEnd, passEnd, dfplList.get(pe - 1).datiPercorsoArco.idArco);
			ProgressivaTrenoCorridoio ptc1 = new ProgressivaTrenoCorridoio(partStart + progBeforeStart, partStart, passStart, dfplList.get(ps - 1).datiPercorsoArco.idArco);
			if (!progressive.contains(ptc2)) {
				progressive.add(ptc2);
			}
			if (!progressive.contains(ptc1)) {
				progressive.add(ptc1);
			}
		}
		Collections.sort(progressive);
		return progressive;
	}

	/**
	 * The UUID map over all arcs is built on the first call and reused afterwards; an unknown UUID
	 * gives null.
	 */
	private Integer getIdArcoDaUUID(String uuid) {
		if (mapArchiUUID == null) {
			mapArchiUUID = new HashMap<>();
			for (DatiArco da : io.getInfrastruttura().mapArchi().values()) {
				mapArchiUUID.put(da.getUUID(), da);
			}
		}
		DatiArco da = mapArchiUUID.get(uuid);
		if (da == null) {
			return null;
		}
		return da.idArco;
	}

	/**
	 * Returns the time of the first row whose reserved section starts at or beyond the position's
	 * train distance, found by summing arc lengths up to each row's start arc. For example, 1000
	 * walked plus partStart 250 reaches a position at 1200. It returns null when no row reaches
	 * the position, and the caller then skips that pair. For reverse runs the family path list is
	 * reversed first.
	 */
	private Integer getReservationTimeProgressiva(int idFamiglia, ProgressivaTrenoCorridoio progressiva, List<MicroReservationRow> rows, int minPass, boolean diretta) {
		int passStart = minPass;
		int progBeforeStart = 0;
		List<DatiFamigliaPercorsoLocalita> dfplList = io.getFamiglie().getPercorsoFamiglia(idFamiglia);
		if (!diretta) Collections.reverse(dfplList);
		for (MicroReservationRow row : rows) {
			for (int p = passStart; p < dfplList.size(); p++) {
				DatiFamigliaPercorsoLocalita dfpl = dfplList.get(p - (diretta ? 1 : 0));
				if (p >= minPass && (getIdArcoDaUUID(row.startEdgeUUID) == dfpl.datiFamigliaPercorsoArco.idArco ||
						getIdArcoDaUUID(row.startEdgeUUID) == dfpl.datiFamigliaPercorsoArco.idArcoInverso)) {
					break;
				}
				progBeforeStart += io.getInfrastruttura().mapArchi().get(dfplList.get(p - (diretta ? 1 : 0)).datiFamigliaPercorsoArco.idArco).lunghezza;
				passStart++;
			}
			if (progBeforeStart + row.partStart >= progressiva.getProgressivaTreno()) {
				return row.time;
			}
		}
		return null;
	}

	/**
	 * Same search for a single train, using the parent's inverse-arc map to match reverse arc ids.
	 */
	private Integer getReservationTimeProgressiva(IDTreno idTreno, ProgressivaTrenoCorridoio progressiva, List<MicroReservationRow> rows, int minPass) {
		int passStart = minPass;
		int progBeforeStart = 0;
		LinkedList<DatiPercorsoLocalita> dfplList = io.getTreni().getPercorso(idTreno);
		Map<Integer, Integer> archiInversi = parent.getMapArchiInversi();
		for (MicroReservationRow row : rows) {
			for (int p = passStart; p < dfplList.size(); p++) {
				DatiPercorsoLocalita dfpl = dfplList.get(p - 1);
				if (p >= minPass && (getIdArcoDaUUID(row.startEdgeUUID) == dfpl.datiPercorsoArco.idArco ||
						getIdArcoDaUUID(row.startEdgeUUID) == archiInversi.get(dfpl.datiPercorsoArco.idArco).intValue())) {
					break;
				}
				progBeforeStart += io.getInfrastruttura().mapArchi().get(dfplList.get(p - 1).datiPercorsoArco.idArco).lunghezza;
				passStart++;
			}
			if (progBeforeStart + row.partStart >= progressiva.getProgressivaTreno()) {
				return row.time;
			}
		}
		return null;
	}

	/**
	 * Same scan over the end arcs. When no row's end reaches the position, it returns the last
	 * row's time, or 0 for no rows, so it never returns null.
	 */
	private Integer getLiberationTimeProgressiva(int idFamiglia, ProgressivaTrenoCorridoio progressiva, List<MicroReservationRow> rows, int minPass, boolean diretta) {
		int passEnd = minPass;
		int progBeforeEnd = 0;
		int prevTime = 0;
		List<DatiFamigliaPercorsoLocalita> dfplList = io.getFamiglie().getPercorsoFamiglia(idFamiglia);
		if (!diretta) Collections.reverse(dfplList);
		for (MicroReservationRow row : rows) {
			for (int p = passEnd; p < dfplList.size(); p++) {
				DatiFamigliaPercorsoLocalita dfpl = dfplList.get(p - (diretta ? 1 : 0));
				if (p >= minPass && (getIdArcoDaUUID(row.endEdgeUUID) == dfpl.datiFamigliaPercorsoArco.idArco ||
						getIdArcoDaUUID(row.endEdgeUUID) == dfpl.datiFamigliaPercorsoArco.idArcoInverso)) {
					break;
				}
				progBeforeEnd += io.getInfrastruttura().mapArchi().get(dfplList.get(p - (diretta ? 1 : 0)).datiFamigliaPercorsoArco.idArco).lunghezza;
				passEnd++;
			}
			if (progBeforeEnd + row.partEnd >= progressiva.getProgressivaTreno()) {
				return row.time;
			}
			prevTime = row.time;
		}
		return prevTime;
	}

	/**
	 * Single-train variant of the liberation search, with the same fallback to the last row's
	 * time.
	 */
	private Integer getLiberationTimeProgressiva(IDTreno idTreno, ProgressivaTrenoCorridoio progressiva, List<MicroReservationRow> rows, int minPass) {
		int passEnd = minPass;
		int progBeforeEnd = 0;
		int prevTime = 0;
		LinkedList<DatiPercorsoLocalita> dfplList = io.getTreni().getPercorso(idTreno);
		Map<Integer, Integer> archiInversi = parent.getMapArchiInversi();
		for (MicroReservationRow row : rows) {
			for (int p = passEnd; p < dfplList.size(); p++) {
				DatiPercorsoLocalita dfpl = dfplList.get(p - 1);
				if (p >= minPass && (getIdArcoDaUUID(row.endEdgeUUID) == dfpl.datiPercorsoArco.idArco ||
						getIdArcoDaUUID(row.endEdgeUUID) == archiInversi.get(dfpl.datiPercorsoArco.idArco).intValue())) {
					break;
				}
				progBeforeEnd += io.getInfrastruttura().mapArchi().get(dfplList.get(p - 1).datiPercorsoArco.idArco).lunghezza;
				passEnd++;
			}
			if (progBeforeEnd + row.partEnd >= progressiva.getProgressivaTreno()) {
				return row.time;
			}
			prevTime = row.time;
		}
		return prevTime;
	}

	/**
	 * Slack added to a block end when gradiniAllungati is set. delta3 is the timetable time gained
	 * or lost up to the next stop. It is shared in proportion to distance: s1p0, from the last
	 * stop to the block end, over s13, from that stop to the next. For example, s1p0 2000, s13
	 * 5000 and delta3 60 give 24 seconds.
	 */
	private int getAllungamentoDaTempo(IDTreno idTreno, List<Integer> times, int resTime, int libTime, int progressivaArcoPassaggioFinale, int passIniziale, int passFinale, boolean allungamentoStart) {
		if (!gradiniAllungati) return 0;
		double s1p0 = 0;
		double delta3 = 0;
		double s13 = 0;
		Integer passaggioTracciaStazione = null;
		int lastStopPass = 1;
		// Walks the passages up to the first stop after passIniziale, or a stop whose simulated
		// time falls after resTime and at or before libTime. delta3 there is the timetable arrival
		// minus the shifted simulated time.
		for (int p = 1; p <= io.getTreni().getPercorso(idTreno).size(); p++) {
			DatiPercorsoLocalita dpl = io.getTreni().getPercorso(idTreno).get(p - 1);
			if (dpl.tipoPassaggio != TipoPassaggio.TRANSITO) {
				if (p >= passIniziale + 1 || (resTime < times.get(p - 1) && times.get(p - 1) <= libTime)) {
					delta3 = dpl.oraArrivo - (times.get(p - 1) + getTraslazioneTrenoDaTempo(idTreno, times.get(lastStopPass - 1), times));
					passaggioTracciaStazione = p;
					break;
				}
				lastStopPass = p;
				// Reset allungamento
				if (p <= passIniziale) {
					s1p0 = 0;
					s13 = 0;
				}
			}
			// s1p0 counts only arcs before passFinale, while s13 counts every arc up to the stop
			// found.
			if (p < passFinale) {
				s1p0 += io.getInfrastruttura().mapArchi().get(dpl.datiPercorsoArco.idArco).lunghezza;
			}
			s13 += io.getInfrastruttura().mapArchi().get(dpl.datiPercorsoArco.idArco).lunghezza;
		}
		// Se la fermata trovata è l'ultima del percorso, si usa il passaggio precedente.
		if (passaggioTracciaStazione == io.getTreni().getPercorso(idTreno).size()) {
			passaggioTracciaStazione--;
		}
		// For a block end released at or after the simulated time of that station, the share is
		// recomputed over the next section: s13 restarts with that station's arc, and delta3 is
		// taken at the next stop after it.
		if (!allungamentoStart && times.get(passaggioTracciaStazione - 1) <= libTime) {
			// Reset allungamento!
			s1p0 = 0;
			s13 = io.getInfrastruttura().mapArchi().get(io.getTreni().getPercorso(idTreno).get(passaggioTracciaStazione - 1).datiPercorsoArco.idArco).lunghezza;
			for (int p = passaggioTracciaStazione + 1; p < io.getTreni().getPercorso(idTreno).size(); p++) {
				DatiPercorsoLocalita dpl = io.getTreni().getPercorso(idTreno).get(p - 1);
				if (dpl.tipoPassaggio != TipoPassaggio.TRANSITO) {
					delta3 = dpl.oraArrivo - (times.get(p - 1) + getTraslazioneTrenoDaTempo(
							idTreno, times.get(passaggioTracciaStazione - 1), times));
					break;
				}
				s13 += io.getInfrastruttura().mapArchi().get(dpl.datiPercorsoArco.idArco).lunghezza;
				if (passFinale >= passaggioTracciaStazione && p < passFinale) {
					s1p0 += io.getInfrastruttura().mapArchi().get(dpl.datiPercorsoArco.idArco).lunghezza;
				}
			}
			// Arcs beyond passFinale are taken back out of s1p0.
			for (int p = passaggioTracciaStazione; p > passFinale; p--) {
				s1p0 -= io.getInfrastruttura().mapArchi().get(io.getTreni().getPercorso(idTreno).get(p - 1).datiPercorsoArco.idArco).lunghezza;
			}
		}
		// The block end's offset within its arc completes s1p0, and the result is rounded down to
		// whole seconds.
		s1p0 += progressivaArcoPassaggioFinale;
		return (int) Math.floor(s1p0 * delta3 / s13);
	}

	/**
	 * Shift that maps simulated times onto this train's timetable. The base is the train's first
	 * departure. Once the simulated time has passed a later non-transit passage with a departure
	 * time, the base becomes that departure minus the simulated time there. Example: first
	 * departure 28800, stop 3 departing 30000 and simulated at 1100; time 500 gets 28800, and time
	 * 1200 gets 28900.
	 */
	private int getTraslazioneTrenoDaTempo(IDTreno idTreno, int time, List<Integer> times) {
		int traslazione = 0;
		int lastPass = 1;
		Integer oraPartenzaTreno = io.getTreni().getPercorso(idTreno).get(0).oraPartenza;
		for (DatiPercorsoLocalita dpl : io.getTreni().getPercorso(idTreno)) {
			// Passages are visited in order until one is simulated after the given time; times is
			// indexed by passage number minus 1.
			if (times.get(dpl.passaggio - 1) > time) {
				break;
			}
			// lastPass starts at 1, so passage 1 never changes the shift, and each later passage
			// is examined once.
			for (int p = lastPass + 1; p <= dpl.passaggio; p++) {
				if (io.getTreni().getPercorso(idTreno).get(p - 1).tipoPassaggio != TipoPassaggio.TRANSITO) {
					Integer oraPartenza = io.getTreni().getPercorso(idTreno).get(p - 1).oraPartenza;
					if (oraPartenza != null) {
						int tTraccia = times.get(p - 1);
						traslazione = oraPartenza - tTraccia - oraPartenzaTreno;
					}
				}
			}
			lastPass = dpl.passaggio;
		}
		// Adding oraPartenzaTreno back turns traslazione into the last passed stop's departure
		// minus its simulated time.
		return traslazione + oraPartenzaTreno;
	}

}
