/*
 * Builds a Swing form that exports selected passenger trains from the timetable engine into an
 * .spg text file, with one fixed-layout record per stop. On OK, esporta loads an optional
 * service-codes file into SPGServiceSpecification entries and filters trains with TrainSelector.
 * It then picks group heads with isTrenoMain and gathers the joined, split and continuing trains
 * of each head with aggiungiTreniAssociati. Each group is written as a block of stop lines for its
 * join, main and split trains, with a service code from getServiceCode and findLine and times
 * formatted by the stampa methods. Data problems go to a ParserLog instead of stopping the export,
 * and the form's choices persist in the shared salvataggi map between openings.
 */
package com.cymelia.importazioni.NetworkRail.SPG;

import com.impossibl.postgres.utils.guava.Preconditions;
import com.cymelia.base.TrainsListListener;
import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.ParserLog;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.SimpleFilter;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.datiComuni.datamodel.IDatiGestore;
import com.cymelia.motoreOrario.datiComuni.datamodel.IDatiGestori;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiTrenoCorrispondente;
import com.cymelia.strutture.IDatiCambioComposizioneTreno;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiComposizione;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.TipoPassaggio;
import com.cymelia.strutture.TrenoPassaggio;
import com.cymelia.strutture.TrenoPassaggioCorrispondenza;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.commons.lang3.StringUtils;

/**
 * A frame that also acts as a timetable listener and a trains-list listener, so updateTrainsList
 * can fill the train-number box from elsewhere in the program.
 */
public class SPGExport extends TrenoFrame implements AcceleratedWindow, TimetableRefreshable, TrainsListListener {

	/**
	 * Keys under which the selected combo items are stored in this module's salvataggi map;
	 * caricaDati and salvaDati must use the same keys.
	 */
	private static final String OPERATORE = "Operatore";
	private static final String CLASSIFICA = "Classifica";
	private static final String TIPO_CODICE_3ALPHA = "TipoCodice3Alpha";
	private static final String TIPO_CODICE_DESC = "TipoCodiceDesc";

	/**
	 * Key and the two stored values for the times radio buttons; on load, any stored value other
	 * than SORGENTE_ORARI_PROGRAMMATO selects published times.
	 */
	private static final String SORGENTE_ORARI = "SorgenteOrari";
	private static final String SORGENTE_ORARI_PROGRAMMATO = "Programmato";
	private static final String SORGENTE_ORARI_PUBBLICATO = "Pubblicato";

	/**
	 * DIRECTORY holds the last folder used for the output file as a File; SERVICE_CODES_FILE holds
	 * the service-codes path as a String.
	 */
	private static final String DIRECTORY = "Directory";
	private static final String SERVICE_CODES_FILE = "serviceCodesFileText";

	/**
	 * Name of this module's entry in TrenoMain.defaultData.salvataggi; caricaDati creates the
	 * entry, and chiediFile and salvaDati read it without a null check.
	 */
	private static final String NOME_MODULO = "SPGExport";

	/**
	 * Sentinel keys of the "All categories" and "All operators" combo entries; TrainSelector
	 * treats them as "no filter".
	 */
	private static final int ALL_CATEGORIES = -1;
	private static final int ALL_OPERATORS = -1;

	private TrenoBase trenoBase;
	private InterfacciaOrario interfacciaOrario;
	private ResourceBundle testi;
	/**
	 * Created afresh at the start of each esporta run; every addEvent call in this class is made
	 * during an export.
	 */
	private ParserLog log;
	/**
	 * Service-code rules, reloaded from the text field's file on every export; an empty set when
	 * no file is given, which also silences the "Missing service code" messages.
	 */
	private Collection<SPGServiceSpecification> trainLines;
	/**
	 * Returned by findLine when no rule matches, and treated by getServiceCode the same as "no
	 * line found" when deciding whether to log.
	 */
	private SPGTrainLine defaultTrainLine;

	/**
	 * Combo item holding an id and a display text. Equality and hashing use only the key, so
	 * setSelectedItem with a restored pair matches by id, while ordering uses only the text, so a
	 * TreeSet keeps one entry per distinct text.
	 */
	private static class KeyValuePair implements Comparable<KeyValuePair>, Serializable {
		private final int key;
		private final String value;

		public KeyValuePair(int key, String value) {
			super();
			this.key = key;
			this.value = value;
		}

		public int getKey() {
			return key;
		}

		public String getValue() {
			return value;
		}

		/**
		 * Depends on key alone, in line with equals: for key 5 the hash is 71 * 3 + 5 = 218.
		 */
		@Override
		public int hashCode() {
			int hash = 3;
			hash = 71 * hash + key;
			return hash;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			KeyValuePair other = (KeyValuePair) obj;
			if (key != other.key)
				return false;
			return true;
		}

		/**
		 * Sorts by display text only; two pairs with different keys and the same text compare as
		 * equal.
		 */
		@Override
		public int compareTo(KeyValuePair o) {
			return value.compareTo(o.value);
		}

		@Override
		public String toString() {
			return value;
		}

	}

	/**
	 * Builds only the form; trenoBase, interfacciaOrario and testi stay unset.
	 */
	public SPGExport() {
		initComponents();
	}

	/**
	 * Order matters: listeners are wired in initComponents, aggiornaTipiCodice then fills the
	 * code-type combos (whose selection listener fills operators and categories), and caricaDati
	 * last restores saved selections into the now-filled combos.
	 */
	public SPGExport(final TrenoBase tb) {
		trenoBase = tb;
		interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
		try {
			// The bundle name is this class's name with ".SPGExport" swapped for ".testi", so it
			// sits in the same package and follows TrenoMain.lingua.
			testi = ResourceBundle.getBundle(SPGExport.class.getName().replace(".SPGExport", ".testi"),
					TrenoMain.lingua);
			// A bundle whose VersioneProgramma differs from the running program's version, or a
			// missing bundle, ends the whole JVM via System.exit.
			if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma))
				System.exit(0);
		} catch (final MissingResourceException e) {
			System.exit(0);
		}
		initComponents();
		caricaTesti();
		aggiornaTipiCodice();
		caricaDati();
	}

	/**
	 * Asks for the output file, starting in the remembered directory; returns null when the dialog
	 * is not approved, which esporta treats as a silent cancel.
	 */
	private File chiediFile() throws IOException {
		final JFileChooser jfc = new JFileChooser();
		jfc.setAcceptAllFileFilterUsed(true);
		jfc.setDialogTitle(testi.getString("SPGExport.selezionaFile"));
		jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		final FileFilter filter = new SimpleFilter("spg");
		jfc.setFileFilter(filter);
		if (TrenoMain.defaultData.salvataggi.get(NOME_MODULO).get(DIRECTORY) != null)
			jfc.setCurrentDirectory((File) TrenoMain.defaultData.salvataggi.get(NOME_MODULO).get(DIRECTORY));

		final int response = jfc.showOpenDialog(this);
		if (response != JFileChooser.APPROVE_OPTION)
			return null;
		File file = jfc.getSelectedFile();
		// Appends ".spg" when the chosen canonical path lacks it, so "out" becomes "out.spg" while
		// "out.spg" is left alone.
		if (!file.getCanonicalPath().endsWith(".spg")) {
			file = new File(file.getCanonicalPath() + ".spg");
		}
		return file;
	}

	/**
	 * Callback from the trains-list source; the text replaces the train-number box, which then
	 * drives createTrainSelector.
	 */
	@Override
	public void updateTrainsList(final String trainsList) {
		jTextAreaTrainNumbers.setText(trainsList);
	}

	/**
	 * Filters trains by category, operator and either activity or an explicit id list; it reads
	 * through interfacciaOrario at test time, so results follow the current timetable.
	 */
	private class TrainSelector implements Predicate<IDTreno> {
		private final int classificaSelezionata;
		private final int gestoreSelezionato;
		private final Collection<IDTreno> idTreniSelezionati;

		/**
		 * Filter mode: category and operator as chosen, with an empty id list so test falls back
		 * to isTrenoAttivo.
		 */
		public TrainSelector(final int classificaSelezionata, final int gestoreSelezionato) {
			super();
			this.classificaSelezionata = classificaSelezionata;
			this.gestoreSelezionato = gestoreSelezionato;
			idTreniSelezionati = Collections.emptySet();
		}

		/**
		 * List mode: category and operator are set to their "all" sentinels, so only membership in
		 * the given ids decides.
		 */
		public TrainSelector(final Collection<IDTreno> idTreniSelezionati) {
			super();
			this.idTreniSelezionati = idTreniSelezionati;
			classificaSelezionata = ALL_CATEGORIES;
			gestoreSelezionato = ALL_OPERATORS;
		}

		/**
		 * A train passes only if category and operator both match (or are unfiltered); a null
		 * category or operator fails a specific filter. Example: selection category 7, train
		 * category null gives false.
		 */
		@Override
		public boolean test(final IDTreno idTreno) {
			final Integer classifica = interfacciaOrario.getTreni().getCategoriaTreno(idTreno);
			if (classificaSelezionata == ALL_CATEGORIES
					|| classifica != null && classifica.intValue() == classificaSelezionata) {
				final Integer gestore = interfacciaOrario.getTreni().getGestoreTreno(idTreno);
				if (gestoreSelezionato == ALL_OPERATORS
						|| gestore != null && gestore.intValue() == gestoreSelezionato) {
					// With an explicit list, the train's active flag is not checked at all.
					if (idTreniSelezionati.isEmpty())
						return interfacciaOrario.getTreni().isTrenoAttivo(idTreno);
					else
						return idTreniSelezionati.contains(idTreno);
				}
			}
			return false;
		}
	}

	/**
	 * Reads both filter combos and the train-number box; returns null after showing a message when
	 * the box has text but no train matches it, and esporta then stops.
	 */
	private TrainSelector createTrainSelector() {
		final int classificaSelezionata = ((KeyValuePair) jComboBoxClassifica.getSelectedItem()).getKey();
		final int gestoreSelezionato = ((KeyValuePair) jComboBoxGestore.getSelectedItem()).getKey();
		// An empty box means "all active trains matching the filters"; any text is parsed by
		// getIDTrenoDaNumeroGlobMultiplo instead.
		if (jTextAreaTrainNumbers.getText().isEmpty()) {
			return new TrainSelector(classificaSelezionata, gestoreSelezionato);
		} else {
			final Collection<IDTreno> idTreniSelezionati = interfacciaOrario.getTreni()
					.getIDTrenoDaNumeroGlobMultiplo(jTextAreaTrainNumbers.getText());
			if (idTreniSelezionati.isEmpty()) {
				TrenoOptionPane.showMessageDialog(this, testi.getString("SPGExport.erroreEsportazione"),
						testi.getString("SPGExport.listaTreniVuota"), 4);
				return null;
			}
			return new TrainSelector(idTreniSelezionati);
		}
	}

	/**
	 * Runs the whole export on the calling thread: parse rules, select trains, group them, check
	 * the grouping covers every selected train exactly once, ask for a file, then write each
	 * group.
	 */
	private void esporta() {
		boolean errore = false;
		int numeroTreniEsportati = 0;
		int numeroTreniSelezionati = 0;

		// A new log per run, so events of one export are finished and shown together in the
		// finally block.
		log = new ParserLog();

		try {

			// Each line of the rules file is split on ';' and the field count picks the
			// constructor; lines with any other count are dropped by the null filter.
			final String linesFilePath = jTextFieldLinesFile.getText();
			if (!linesFilePath.isEmpty())
				trainLines = (Files.lines(Paths.get(linesFilePath)).map(line -> {
					final String[] fragments = line.split(";");
					switch (fragments.length) {
					case 3:
						return new SPGServiceSpecification(fragments[0], fragments[0], fragments[1], fragments[2]);
					case 4:
						return new SPGServiceSpecification(fragments[0], fragments[1], fragments[2], fragments[3]);
					case 5:
						return new SPGServiceSpecification(fragments[0], fragments[1], fragments[2], fragments[3],
								fragments[4]);
					case 6:
						return new SPGServiceSpecification(fragments[0], fragments[1], fragments[2], fragments[3],
								fragments[4], fragments[5]);
					default:
						return null;
					}
				}).filter(s -> s != null).collect(Collectors.toList()));
			else
				trainLines = Collections.emptySet();

			// Built after the rules so a bad train list still returns; the finally block runs on
			// every return in this try as well, so the summary dialog follows each early exit.
			final TrainSelector trainSelector = createTrainSelector();
			if (trainSelector == null)
				return;

			// Applies the filter to every train in the timetable to get the set the export must
			// account for.
			final Set<IDTreno> treniSelezionati = new HashSet<>();
			for (final IDTreno treno : interfacciaOrario.getTreni().getListaIDTreni()) {
				if (trainSelector.test(treno))
					treniSelezionati.add(treno);
			}

			numeroTreniSelezionati = treniSelezionati.size();

			// Group heads map to the set of trains attached to them; isTrenoMain sees the heads
			// chosen so far, so the result depends on HashSet iteration order when two candidates
			// connect mid-route.
			final Map<IDTreno, Set<IDTreno>> treniMain = new HashMap<>();
			for (final IDTreno treno : treniSelezionati) {
				if (isTrenoMain(treno, trainSelector, treniMain.keySet()))
					treniMain.put(treno, new HashSet<>());
			}

			// Fills each head's set by recursive walk; the head is removed afterwards because the
			// walk can reach it again through a chain of connections.
			for (final Entry<IDTreno, Set<IDTreno>> entry : treniMain.entrySet()) {
				final IDTreno trenoMain = entry.getKey();
				final Set<IDTreno> treniAssociati = entry.getValue();
				aggiungiTreniAssociati(trenoMain, treniAssociati, trainSelector);
				treniAssociati.remove(trenoMain);
			}

			// Check for doubled trains. Must be exported only once!
			final Set<IDTreno> tuttiTreniAssociati = new HashSet<>();
			for (final Set<IDTreno> value : treniMain.values()) {
				tuttiTreniAssociati.addAll(value);
			}
			// The union of attached trains collapses duplicates between groups, so a sum above the
			// selection means some attached train is also a head; those overlaps are logged and
			// the export stops.
			if (tuttiTreniAssociati.size() + treniMain.size() > treniSelezionati.size()) {
				System.out.println("Ouch!");
				// Keeps only attached trains that are also heads, which are exactly the trains
				// counted twice.
				tuttiTreniAssociati.retainAll(treniMain.keySet());
				for (final IDTreno iDTreno : tuttiTreniAssociati)
					addEvent("Duplicate train: " + interfacciaOrario.getTreni().getNumeroTreno(iDTreno));
				TrenoOptionPane.showMessageDialog(this, testi.getString("SPGExport.erroreEsportazione"),
						testi.getString("SPGExport.erroreEsportazione"), 4);
				return;
			}
			// A sum below the selection means some selected trains belong to no group; they are
			// logged as missing and the export stops.
			if (tuttiTreniAssociati.size() + treniMain.size() < treniSelezionati.size()) {
				final Set<IDTreno> treniDaEsportare = new HashSet<>(treniSelezionati);
				treniDaEsportare.removeAll(treniMain.keySet());
				treniDaEsportare.removeAll(tuttiTreniAssociati);
				for (final IDTreno iDTreno : treniDaEsportare)
					addEvent("Missing train: " + interfacciaOrario.getTreni().getNumeroTreno(iDTreno));
				TrenoOptionPane.showMessageDialog(this, testi.getString("SPGExport.erroreEsportazione"),
						testi.getString("SPGExport.erroreEsportazione"), 4);
				return;
			}

			// Reached only when grouping is consistent; no heads means nothing selected, reported
			// as an empty list.
			if (treniMain.isEmpty()) {
				TrenoOptionPane.showMessageDialog(this, testi.getString("SPGExport.erroreEsportazione"),
						testi.getString("SPGExport.listaTreniVuota"), 4);
				return;
			}

			// The file is requested only after validation, so a rejected selection never creates
			// an empty file.
			final File file = chiediFile();
			if (file == null)
				return;

			// Remembers the output folder for the next chooser; chiediFile casts this value back
			// to File.
			TrenoMain.defaultData.salvataggi.get(NOME_MODULO).put(DIRECTORY, file.getParentFile());

			// select 3ALPHA type from available types
			final IDatiTipoCodice tipoCodice3alpha = interfacciaOrario.getDatiComuni().getDatiTipiCodice()
					.getTipoCodiceDaNome(((KeyValuePair) jComboBoxTipoCodice3Alpha.getSelectedItem()).getValue());

			// The frame is set busy and non-cancellable while writing; sblocca in the finally
			// block undoes this on every path.
			setInCaricamento(testi.getString("SPGExport.esportazioneInCorso"));
			setIndeterminate(true);
			setAnnullabile(false);

			// The stream is closed by try-with-resources even when a train's data throws
			// mid-write; a partial file can remain.
			try (PrintStream out = new PrintStream(file)) {

				int splitCount;
				int joinCount;
				// Each group is written as a "T" line followed by its join records J1.., the main
				// record M0, trains continuing from the main's arrival as M1.., then split records
				// V1..; counters restart per group.
				for (final Entry<IDTreno, Set<IDTreno>> entry : treniMain.entrySet()) {
					final IDTreno trenoMain = entry.getKey();
					final Set<IDTreno> treniAssociati = entry.getValue();
					splitCount = 1;
					joinCount = 1;
					int mainCount = 0;
					// Lines end in CRLF explicitly, whatever the platform; another "T" line closes
					// the file after the last group.
					out.print("T" + "\r\n");
					numeroTreniEsportati++;
					final LinkedList<DatiPercorsoLocalita> percorso = interfacciaOrario.getTreni()
							.getPercorso(trenoMain);
					// An empty route prints a console note, and getFirst below then throws, which
					// the outer catch turns into the error dialog.
					if (percorso.isEmpty())
						System.out.println("Unexpected condition!");
					// Origin, destination and every route location, including both ends, feed the
					// main train's service code lookup.
					final int departureLocationId = percorso.getFirst().idLocalita;
					final int arrivalLocationId = percorso.getLast().idLocalita;
					final List<Integer> viaLocationIds = percorso.stream().map(DatiPercorsoLocalita::getIdLocalita)
							.collect(Collectors.toList());

					// The main train's code also serves as the fallback for attached trains whose
					// own lookup gives null.
					String serviceCode = getServiceCode(departureLocationId, arrivalLocationId, viaLocationIds,
							tipoCodice3alpha, trenoMain);
					// JOIN pass: for each attached train, scans its connection records and writes
					// trains that merge into the main train before the main record.
					for (final IDTreno trenoAssociato : treniAssociati) {
						final LinkedList<DatiPercorsoLocalita> percorsoAssociato = interfacciaOrario.getTreni()
								.getPercorso(trenoAssociato);
						int departureLocationIdAssociated = percorsoAssociato.getFirst().idLocalita;
						int arrivalLocationIdAssociated = percorsoAssociato.getLast().idLocalita;
						for (final DatiTrenoCorrispondente datiTrenoCorrispondente : interfacciaOrario.getManovre()
								.getGiroTreni(trenoAssociato)) {
							// Simple turnarounds are not joins or splits and are skipped in both
							// passes.
							if (datiTrenoCorrispondente.isRibattutaSemplice())
								continue;
							// Only the three cases below write records; the first two are left for
							// the continuation and split passes.
							final int idLocalitaConnection = datiTrenoCorrispondente.idLocalita;
							/*
							 * JOIN
							 */
							if (datiTrenoCorrispondente.isInArrivo(trenoMain)
									&& datiTrenoCorrispondente.isInPartenza(trenoAssociato)) {
								// The attached train starts where the main train ends: a
								// continuation, written later as an M record.
								continue;
							} else if (datiTrenoCorrispondente.isInMezzo(trenoMain)
									&& datiTrenoCorrispondente.isInPartenza(trenoAssociato)) {
								// The attached train starts mid-route of the main train: a split,
								// written in the split pass.
								continue;
							} else if (datiTrenoCorrispondente.isInMezzo(trenoMain)
									&& datiTrenoCorrispondente.isInArrivo(trenoAssociato)) {
								// The attached train ends mid-route of the main train: via list is
								// the attached route up to the connection plus the main route from
								// there on.
								final List<Integer> viaLocationAssociatedIds = getIdLocalità(trenoAssociato, trenoMain,
										datiTrenoCorrispondente, idLocalitaConnection);
								// Destination is the main train's terminus, since passengers
								// continue on the main train.
								String serviceCodeTrenoAssociato = getServiceCode(departureLocationIdAssociated,
										arrivalLocationId, viaLocationAssociatedIds, tipoCodice3alpha, trenoAssociato);
								if (serviceCodeTrenoAssociato == null)
									serviceCodeTrenoAssociato = serviceCode;
								// The full route of the attached train is written, with the main
								// train as the source for times missing at the connection.
								stampaPercorsoTreno(out, tipoCodice3alpha, trenoAssociato, trenoMain, "J" + joinCount++,
										serviceCodeTrenoAssociato);
								// Marks the attached train as written; the same train written
								// again is logged as exported twice.
								checkTrenoAssociato(tuttiTreniAssociati, trenoAssociato);
								numeroTreniEsportati++;
							} else if (datiTrenoCorrispondente.isInMezzo(trenoMain)
									&& datiTrenoCorrispondente.isInMezzo(trenoAssociato)) {
								// Both trains pass through the connection: passing the same train
								// twice yields its prefix plus suffix, that is its whole route.
								final List<Integer> viaLocationAssociatedIds = getIdLocalità(trenoAssociato,
										trenoAssociato, datiTrenoCorrispondente, idLocalitaConnection);
								String serviceCodeTrenoAssociato = getServiceCode(departureLocationIdAssociated,
										arrivalLocationIdAssociated, viaLocationAssociatedIds, tipoCodice3alpha,
										trenoAssociato);
								if (serviceCodeTrenoAssociato == null)
									serviceCodeTrenoAssociato = serviceCode;
								// Only the part from the attached train's origin up to the
								// connection is written as a join.
								stampaPercorsoParzialeTreno(out, tipoCodice3alpha, trenoAssociato, trenoMain,
										"J" + joinCount++, serviceCodeTrenoAssociato, departureLocationIdAssociated,
										idLocalitaConnection);
								checkTrenoAssociato(tuttiTreniAssociati, trenoAssociato);
								numeroTreniEsportati++;
							} else if (datiTrenoCorrispondente.isInArrivo(trenoAssociato)) {
								IDTreno trenoMainEffettivo = null;
								// Any departing train other than the attached one becomes the
								// effective main; with several, the last one in the list wins.
								for (final TrenoPassaggioCorrispondenza trenoPassaggio : datiTrenoCorrispondente.idTreniInPartenza)
									if (!trenoPassaggio.getIDTreno().equals(trenoAssociato))
										trenoMainEffettivo = trenoPassaggio.getIDTreno();
								// Route is the attached train up to the connection plus the
								// effective main from the connection on.
								final List<Integer> viaLocationAssociatedIds = getIdLocalità(trenoAssociato,
										trenoMainEffettivo, datiTrenoCorrispondente, idLocalitaConnection);
								String serviceCodeTrenoAssociato = getServiceCode(departureLocationIdAssociated,
										arrivalLocationId, viaLocationAssociatedIds, tipoCodice3alpha, trenoAssociato);
								if (serviceCodeTrenoAssociato == null)
									serviceCodeTrenoAssociato = serviceCode;
								stampaPercorsoTreno(out, tipoCodice3alpha, trenoAssociato, trenoMainEffettivo,
										"J" + joinCount++, serviceCodeTrenoAssociato);
								checkTrenoAssociato(tuttiTreniAssociati, trenoAssociato);
								numeroTreniEsportati++;
							}
						}
					}
					// The head of the group, labelled M0, with no corresponding train, so its own
					// times are used for gaps.
					stampaPercorsoTreno(out, tipoCodice3alpha, trenoMain, null, "M" + mainCount++, serviceCode);
					// CONTINUATION pass: only a train departing where the main train arrives is
					// written here, as M1, M2 and so on in set order, using its own whole route
					// for the service code.
					for (final IDTreno trenoAssociato : treniAssociati) {
						final LinkedList<DatiPercorsoLocalita> percorsoAssociato = interfacciaOrario.getTreni()
								.getPercorso(trenoAssociato);
						final int departureLocationIdAssociated = percorsoAssociato.getFirst().idLocalita;
						final int arrivalLocationIdAssociated = percorsoAssociato.getLast().idLocalita;
						final List<Integer> viaLocationAssociatedIds = percorsoAssociato.stream()
								.map(DatiPercorsoLocalita::getIdLocalita).collect(Collectors.toList());
						for (final DatiTrenoCorrispondente datiTrenoCorrispondente : interfacciaOrario.getManovre()
								.getGiroTreni(trenoAssociato)) {
							if (datiTrenoCorrispondente.isInArrivo(trenoMain)
									&& datiTrenoCorrispondente.isInPartenza(trenoAssociato)) {
								String serviceCodeTrenoAssociato = getServiceCode(departureLocationIdAssociated,
										arrivalLocationIdAssociated, viaLocationAssociatedIds, tipoCodice3alpha,
										trenoAssociato);
								if (serviceCodeTrenoAssociato == null)
									serviceCodeTrenoAssociato = serviceCode;
								stampaPercorsoTreno(out, tipoCodice3alpha, trenoAssociato, trenoMain,
										"M" + mainCount++, serviceCodeTrenoAssociato);
								checkTrenoAssociato(tuttiTreniAssociati, trenoAssociato);
								numeroTreniEsportati++;
							} else if (datiTrenoCorrispondente.isInMezzo(trenoMain)
									&& datiTrenoCorrispondente.isInPartenza(trenoAssociato)) {
							} else if (datiTrenoCorrispondente.isInMezzo(trenoMain)
									&& datiTrenoCorrispondente.isInArrivo(trenoAssociato)) {
							} else if (datiTrenoCorrispondente.isInMezzo(trenoMain)
									&& datiTrenoCorrispondente.isInMezzo(trenoAssociato)) {
							} else if (datiTrenoCorrispondente.isInArrivo(trenoAssociato)) {
							} else {
							}
						}
					}
					// SPLIT pass: writes attached trains that leave the main train, after the main
					// record, as V1, V2 and so on.
					for (final IDTreno trenoAssociato : treniAssociati) {
						final LinkedList<DatiPercorsoLocalita> percorsoAssociato = interfacciaOrario.getTreni()
								.getPercorso(trenoAssociato);
						final int departureLocationIdAssociated = percorsoAssociato.getFirst().idLocalita;
						final int arrivalLocationIdAssociated = percorsoAssociato.getLast().idLocalita;
						for (final DatiTrenoCorrispondente datiTrenoCorrispondente : interfacciaOrario.getManovre()
								.getGiroTreni(trenoAssociato)) {
							// Turnarounds are skipped here too, matching the join pass.
							if (datiTrenoCorrispondente.isRibattutaSemplice())
								continue;
							final int idLocalitaConnection = datiTrenoCorrispondente.idLocalita;
							/*
							 * SPLIT
							 */
							if (datiTrenoCorrispondente.isInArrivo(trenoMain)
									&& datiTrenoCorrispondente.isInPartenza(trenoAssociato)) {
							} else if (datiTrenoCorrispondente.isInMezzo(trenoMain)
									&& datiTrenoCorrispondente.isInPartenza(trenoAssociato)) {
								// Split off mid-route: via list is the main route up to the
								// connection plus the attached route after it.
								final List<Integer> viaLocationAssociatedIds = getIdLocalità(trenoMain, trenoAssociato,
										datiTrenoCorrispondente, idLocalitaConnection);
								// Origin is the main train's origin, since passengers boarded on
								// the main train.
								String serviceCodeTrenoAssociato = getServiceCode(departureLocationId,
										arrivalLocationIdAssociated, viaLocationAssociatedIds, tipoCodice3alpha,
										trenoAssociato);
								if (serviceCodeTrenoAssociato == null)
									serviceCodeTrenoAssociato = serviceCode;
								// The attached train's full route is written, with the main train
								// supplying missing connection times.
								stampaPercorsoTreno(out, tipoCodice3alpha, trenoAssociato, trenoMain,
										"V" + splitCount++, serviceCodeTrenoAssociato);
								checkTrenoAssociato(tuttiTreniAssociati, trenoAssociato);
								numeroTreniEsportati++;
							} else if (datiTrenoCorrispondente.isInMezzo(trenoMain)
									&& datiTrenoCorrispondente.isInArrivo(trenoAssociato)) {
							} else if (datiTrenoCorrispondente.isInMezzo(trenoMain)
									&& datiTrenoCorrispondente.isInMezzo(trenoAssociato)) {
								// Both mid-route: the attached train's whole route is used for the
								// code, and only the part from the connection to its terminus is
								// written.
								final List<Integer> viaLocationAssociatedIds = getIdLocalità(trenoAssociato,
										trenoAssociato, datiTrenoCorrispondente, idLocalitaConnection);
								String serviceCodeTrenoAssociato = getServiceCode(departureLocationIdAssociated,
										arrivalLocationIdAssociated, viaLocationAssociatedIds, tipoCodice3alpha,
										trenoAssociato);
								if (serviceCodeTrenoAssociato == null)
									serviceCodeTrenoAssociato = serviceCode;
								stampaPercorsoParzialeTreno(out, tipoCodice3alpha, trenoAssociato, trenoMain,
										"V" + splitCount++, serviceCodeTrenoAssociato, idLocalitaConnection,
										arrivalLocationIdAssociated);
								// This case marks the train as written without adding to
								// numeroTreniEsportati, which feeds the final count comparison.
								checkTrenoAssociato(tuttiTreniAssociati, trenoAssociato);
							} else if (datiTrenoCorrispondente.isInPartenza(trenoAssociato)) {
								// Fallback split case: the effective main is the last departing
								// train other than the attached one.
								IDTreno trenoMainEffettivo = null;
								for (final TrenoPassaggioCorrispondenza trenoPassaggio : datiTrenoCorrispondente.idTreniInPartenza)
									if (!trenoPassaggio.getIDTreno().equals(trenoAssociato))
										trenoMainEffettivo = trenoPassaggio.getIDTreno();
								final List<Integer> viaLocationAssociatedIds = getIdLocalità(trenoMainEffettivo,
										trenoAssociato, datiTrenoCorrispondente, idLocalitaConnection);
								String serviceCodeTrenoAssociato = getServiceCode(departureLocationId,
										arrivalLocationIdAssociated, viaLocationAssociatedIds, tipoCodice3alpha,
										trenoAssociato);
								if (serviceCodeTrenoAssociato == null)
									serviceCodeTrenoAssociato = serviceCode;
								stampaPercorsoTreno(out, tipoCodice3alpha, trenoAssociato, trenoMainEffettivo,
										"V" + splitCount++, serviceCodeTrenoAssociato);
								checkTrenoAssociato(tuttiTreniAssociati, trenoAssociato);
								numeroTreniEsportati++;
							} else {
							}
						}
					}
				}
				// Closing "T" line after all groups.
				out.print("T" + "\r\n");
				// Trains still in the set were expected as attached but were never written by any
				// case above.
				if (!tuttiTreniAssociati.isEmpty())
					addEvent("Some train was not exported:");
				for (final IDTreno idTreno : tuttiTreniAssociati) {
					addEvent("  - " + interfacciaOrario.getTreni().getNumeroTreno(idTreno));
				}
			}
		} catch (final Exception ex) {
			// Any exception, including I/O and empty-route failures, is printed and turns the
			// final dialog into the error message.
			ex.printStackTrace();
			errore = true;
		} finally {
			// Runs after every return inside the try as well as after errors, so the frame is
			// always unlocked and the log finished.
			sblocca();
			if (log != null)
				log.finish();
			// Compares written trains with selected ones: equal counts show "completed", otherwise
			// the partial message with both numbers.
			if (!errore) {
				if (numeroTreniEsportati == numeroTreniSelezionati)
					TrenoOptionPane.showMessageDialog(this,
							MessageFormat.format(testi.getString("SPGExport.esportazioneCompletata"),
									numeroTreniEsportati),
							testi.getString("SPGExport.esportazioneCompletataTitolo"), 3);
				else
					TrenoOptionPane.showMessageDialog(this,
							MessageFormat.format(testi.getString("SPGExport.esportazioneParziale"),
									numeroTreniEsportati, numeroTreniSelezionati),
							testi.getString("SPGExport.esportazioneCompletataTitolo"), 3);
			} else
				TrenoOptionPane.showMessageDialog(this, testi.getString("SPGExport.erroreEsportazione"),
						testi.getString("SPGExport.erroreEsportazioneTitolo"), 2);
		}
	}

	/**
	 * Builds the location ids of a combined route: the first train's locations before its passage
	 * index in the connection, then the second train's from its passage index to the end. Example:
	 * first [A,B,C,D] at index 2 and second [C,E,F] at index 0 give [A,B,C,E,F].
	 */
	private List<Integer> getIdLocalità(final IDTreno primoTreno, final IDTreno secondoTreno,
			final DatiTrenoCorrispondente datiTrenoCorrispondente, final int idLocalitaConnection) {
		final List<Integer> idLocalita = new ArrayList<>();
		final LinkedList<DatiPercorsoLocalita> primoPercorso = interfacciaOrario.getTreni().getPercorso(primoTreno);
		final LinkedList<DatiPercorsoLocalita> secondoPercorso = interfacciaOrario.getTreni().getPercorso(secondoTreno);
		final int passaggioPrimoTreno = datiTrenoCorrispondente.getIndicePassaggio(primoTreno);
		final int passaggioSecondoTreno = datiTrenoCorrispondente.getIndicePassaggio(secondoTreno);
		// subList takes indices from 0 up to, not including, the passage index, so the connection
		// location comes from the second train only.
		for (final DatiPercorsoLocalita datiPercorsoLocalita : primoPercorso.subList(0, passaggioPrimoTreno)) {
			idLocalita.add(datiPercorsoLocalita.idLocalita);
		}
		for (final DatiPercorsoLocalita datiPercorsoLocalita : secondoPercorso.subList(passaggioSecondoTreno,
				secondoPercorso.size())) {
			idLocalita.add(datiPercorsoLocalita.idLocalita);
		}
		return idLocalita;
	}

	/**
	 * Removes the train from the pending set; a false result means it was already written or was
	 * never pending, and is logged.
	 */
	protected void checkTrenoAssociato(final Set<IDTreno> tuttiTreniAssociati, final IDTreno trenoAssociato) {
		if (!tuttiTreniAssociati.remove(trenoAssociato))
			addEvent("Train exported twice: " + interfacciaOrario.getTreni().getNumeroTreno(trenoAssociato));
	}

	/**
	 * Returns a service code for a route, or "" when origin or destination has no name in the
	 * chosen code type or no rule applies; missing names and codes are logged.
	 */
	private String getServiceCode(final int departureLocationId, final int arrivalLocationId,
			final List<Integer> viaLocationIds, final IDatiTipoCodice tipoCodice3alpha, final IDTreno trenoMain) {
		final String departureLocationName = interfacciaOrario.getInfrastruttura().getNomeLocalita(departureLocationId,
				tipoCodice3alpha.getID());
		final String arrivalLocationName = interfacciaOrario.getInfrastruttura().getNomeLocalita(arrivalLocationId,
				tipoCodice3alpha.getID());
		// Empty names count as missing, so rules are never matched against a blank origin.
		if (departureLocationName == null || departureLocationName.isEmpty()) {
			addEvent("Missing origin station name for train " + interfacciaOrario.getTreni().getNumeroTreno(trenoMain));
			return "";
		}
		if (arrivalLocationName == null || arrivalLocationName.isEmpty()) {
			addEvent("Missing origin station name for train " + interfacciaOrario.getTreni().getNumeroTreno(trenoMain));
			return "";
		}
		// Via names skip locations without a name in the chosen code type, so the via list may be
		// shorter than the route.
		final List<String> viaLocationNames = new ArrayList<>(viaLocationIds.size());
		for (final Integer viaLocationId : viaLocationIds) {
			final String viaLocationName = interfacciaOrario.getInfrastruttura().getNomeLocalita(viaLocationId,
					tipoCodice3alpha.getID());
			if (viaLocationName != null && !viaLocationName.isEmpty())
				viaLocationNames.add(viaLocationName);
		}
		// The category text is the train's category description in the 3-alpha code type, and is
		// compared with the rule's category field.
		final String trainCategory = interfacciaOrario.getDatiComuni().getCategorieTreni()
				.getCategoriaTrenoDaID(interfacciaOrario.getTreni().getCategoriaTreno(trenoMain))
				.getDescrizione(tipoCodice3alpha);
		// Forward rules are tried before reversed ones; see findLine.
		final SPGTrainLine ivuTrainLine = findLine(trainCategory, departureLocationName, arrivalLocationName,
				viaLocationNames);
		// With no rules loaded nothing is logged, since every train would otherwise be reported.
		if (ivuTrainLine == null || ivuTrainLine == defaultTrainLine)
			if (!trainLines.isEmpty()) {
				final String trainNumber = interfacciaOrario.getTreni().getNumeroTreno(trenoMain);
				// The pair is printed in alphabetical order, so both directions of the same pair
				// give the same message text.
				if (departureLocationName.compareTo(arrivalLocationName) < 0)
					addEvent("Missing service code for " + departureLocationName + " - " + arrivalLocationName
							+ " train " + trainNumber);
				else
					addEvent("Missing service code for " + arrivalLocationName + " - " + departureLocationName
							+ " train " + trainNumber);
			}
		// A null line yields "", which callers cut to four characters when printing.
		return ivuTrainLine == null ? "" : ivuTrainLine.name;
	}

	/**
	 * A matched service code: name, description and direction, where findLine sets 1 for a forward
	 * match and 2 for a reverse one.
	 */
	public static final class SPGTrainLine {
		private final String name;
		private final String description;
		private final int direction;

		public SPGTrainLine(final String name, final String description, final int direction) {
			super();
			this.name = name;
			this.description = description;
			this.direction = direction;
		}

		public String getName() {
			return name;
		}

		public String getDescription() {
			return description;
		}

		public int getDirection() {
			return direction;
		}

	}

	/**
	 * One rule from the service-codes file; origins and destinations are sets of names, vias an
	 * ordered list, and an empty or null category matches any train.
	 */
	public static final class SPGServiceSpecification {
		private final String name;
		private final String description;
		private final Set<String> origins;
		private final Set<String> destinations;
		private final List<String> vias;
		private final String category;

		/**
		 * Three- or four-field form: comma-separated origins and destinations, no category and no
		 * vias.
		 */
		public SPGServiceSpecification(final String name, final String description, final String origins,
				final String destinations) {
			this(name, description, null, Arrays.asList(origins.split(",")), Arrays.asList(destinations.split(",")),
					Collections.emptyList());
		}

		/**
		 * Five-field form: adds a category that the train category must equal.
		 */
		public SPGServiceSpecification(final String name, final String description, final String category,
				final String origins, final String destinations) {
			this(name, description, category, Arrays.asList(origins.split(",")), Arrays.asList(destinations.split(",")),
					Collections.emptyList());
		}

		/**
		 * Six-field form: adds comma-separated vias that must appear in order along the train
		 * route.
		 */
		public SPGServiceSpecification(final String name, final String description, final String category,
				final String origins, final String destinations, final String vias) {
			this(name, description, category, Arrays.asList(origins.split(",")), Arrays.asList(destinations.split(",")),
					Arrays.asList(vias.split(",")));
		}

		/**
		 * Copies the inputs into new collections, so later changes to the caller's lists do not
		 * alter the rule.
		 */
		public SPGServiceSpecification(final String name, final String description, final String category,
				final Collection<String> origins, final Collection<String> destinations,
				final Collection<String> vias) {
			super();
			this.name = name;
			this.description = description;
			this.origins = new HashSet<>(origins);
			this.destinations = new HashSet<>(destinations);
			this.vias = new ArrayList<>(vias);
			this.category = category;
		}

		/**
		 * True when category (if set), origin and destination match and, if vias are given, the
		 * train's vias filtered to the rule's names equal the rule list exactly.
		 */
		public boolean matches(final String category, final String origin, final String destination,
				final List<String> via) {
			if ((this.category != null && !this.category.isEmpty() && !this.category.equals(category))
					|| !origins.contains(origin) || !destinations.contains(destination))
				return false;
			if (vias.isEmpty())
				return true;
			// Example: rule vias [P,Q], train via [A,P,B,Q] keeps [P,Q] and matches; [Q,P] keeps
			// [Q,P] and fails; a route through P twice keeps [P,P,Q] and fails.
			final List<String> matchingVias = new ArrayList<>(via);
			matchingVias.retainAll(vias);
			return vias.equals(matchingVias);
		}

		/**
		 * Same test with origin and destination swapped, and with the filtered vias reversed, so
		 * the rule written for one direction also fits the return train.
		 */
		public boolean matchesReverse(final String category, final String origin, final String destination,
				final List<String> via) {
			if ((this.category != null && !this.category.isEmpty() && !this.category.equals(category))
					|| !origins.contains(destination) || !destinations.contains(origin))
				return false;
			if (vias.isEmpty())
				return true;
			final List<String> matchingVias = new ArrayList<>(via);
			matchingVias.retainAll(vias);
			// Example: rule vias [P,Q], return train via [Q,B,P] keeps [Q,P], reversed to [P,Q],
			// and matches.
			Collections.reverse(matchingVias);
			return vias.equals(matchingVias);
		}

		public String getName() {
			return name;
		}

		public String getDescription() {
			return description;
		}

		public String getCategory() {
			return category;
		}

		public Collection<String> getOrigins() {
			return origins;
		}

		public Collection<String> getDestinations() {
			return destinations;
		}

		public Collection<String> getVias() {
			return vias;
		}
	}

	/**
	 * Scans all rules forward first, so a forward match anywhere in the file wins over a reverse
	 * match earlier in it; the first match in file order wins within a pass.
	 */
	public SPGTrainLine findLine(final String trainCategory, final String from, final String to,
			final List<String> via) {
		for (final SPGServiceSpecification trainLineSpecification : trainLines) {
			if (trainLineSpecification.matches(trainCategory, from, to, via))
				return new SPGTrainLine(trainLineSpecification.getName(), trainLineSpecification.getDescription(), 1);
		}
		// inverte from to
		for (final SPGServiceSpecification trainLineSpecification : trainLines) {
			// A reverse match is reported with direction 2.
			if (trainLineSpecification.matchesReverse(trainCategory, from, to, via))
				return new SPGTrainLine(trainLineSpecification.getName(), trainLineSpecification.getDescription(), 2);
		}
		// No rule fits in either direction.
		return defaultTrainLine;
	}

	/**
	 * Time shown in the arrival column: arrival, or departure when arrival is missing; with
	 * published times selected, each published value is first moved next to its scheduled one.
	 */
	private Integer getMinutiArrivoOPartenza(final DatiPercorsoLocalita dpl) {
		Preconditions.checkArgument(dpl != null);
		if (jRadioButtonPublishedTimes.isSelected())
			return getMinutiCoalesce(getPublishedNearScheduled(dpl.arrivoPubblicato, dpl.oraArrivo),
					getPublishedNearScheduled(dpl.partenzaPubblicata, dpl.oraPartenza));
		else
			return getMinutiCoalesce(dpl.oraArrivo, dpl.oraPartenza);
	}

	/**
	 * Mirror of getMinutiArrivoOPartenza for the departure column: departure first, arrival as
	 * fallback.
	 */
	private Integer getMinutiPartenzaOArrivo(final DatiPercorsoLocalita dpl) {
		Preconditions.checkArgument(dpl != null);
		if (jRadioButtonPublishedTimes.isSelected())
			return getMinutiCoalesce(getPublishedNearScheduled(dpl.partenzaPubblicata, dpl.oraPartenza),
					getPublishedNearScheduled(dpl.arrivoPubblicato, dpl.oraArrivo));
		else
			return getMinutiCoalesce(dpl.oraPartenza, dpl.oraArrivo);
	}

	/**
	 * Arrival only, with no fallback; null when the stop has no arrival time.
	 */
	private Integer getMinutiArrivo(final DatiPercorsoLocalita dpl) {
		Preconditions.checkArgument(dpl != null);
		if (jRadioButtonPublishedTimes.isSelected())
			return getMinutiCoalesce(getPublishedNearScheduled(dpl.arrivoPubblicato, dpl.oraArrivo));
		else
			return getMinutiCoalesce(dpl.oraArrivo);
	}

	/**
	 * Departure only, with no fallback; null when the stop has no departure time.
	 */
	private Integer getMinutiPartenza(final DatiPercorsoLocalita dpl) {
		Preconditions.checkArgument(dpl != null);
		if (jRadioButtonPublishedTimes.isSelected())
			return getMinutiCoalesce(getPublishedNearScheduled(dpl.partenzaPubblicata, dpl.oraPartenza));
		else
			return getMinutiCoalesce(dpl.oraPartenza);
	}

	/**
	 * Times here are seconds: a published time more than 12 hours before the scheduled one is
	 * moved on by whole days. Example: scheduled 90000 and published 3600 gives 3600 + 86400 =
	 * 90000.
	 */
	private Integer getPublishedNearScheduled(Integer published, final Integer scheduled) {
		if (scheduled == null)
			return null;
		if (published == null)
			return scheduled;
		// Stops once the published time is within 12 hours below the scheduled time; a published
		// time later than scheduled is returned as is.
		while (scheduled > published + 12 * 60 * 60)
			published += 24 * 60 * 60;
		return published;
	}

	/**
	 * Returns the first non-null argument converted from seconds to whole minutes, truncating:
	 * 3659 gives 60; null when every argument is null.
	 */
	private Integer getMinutiCoalesce(final Integer... ora) {
		for (final Integer i : ora) {
			if (i != null)
				return i / 60;
		}
		return null;
	}

	/**
	 * Writes only the stops from localitaIniziale through localitaFinale of a train; at the first
	 * the arrival comes from the corresponding train, at the last the departure does.
	 */
	private void stampaPercorsoParzialeTreno(final PrintStream out, final IDatiTipoCodice tipoCodice3alpha,
			final IDTreno idTreno, final IDTreno idTrenoCorrispondente, final String indicatore,
			final String serviceCode, final int localitaIniziale, final int localitaFinale) {
		final String numeroTreno = interfacciaOrario.getTreni().getNumeroTreno(idTreno);
		final IDatiComposizione composizione = interfacciaOrario.getTreni().getComposizioneTreno(idTreno, true).get(0)
				.getComposizione();
		final String nomeComposizione = composizione.getDescrizione(tipoCodice3alpha);
		final LinkedList<DatiPercorsoLocalita> percorso = interfacciaOrario.getTreni().getPercorso(idTreno);
		// Writing starts at the first occurrence of the start location; if the start location is
		// not on the route, nothing is written.
		boolean arrivatoLocalitaIniziale = false;
		for (final DatiPercorsoLocalita dpl : percorso) {
			if (dpl.idLocalita == localitaIniziale)
				arrivatoLocalitaIniziale = true;
			// Only stop types listed in STOP_TYPES are written; other passages are skipped but
			// still checked for the end location.
			if (arrivatoLocalitaIniziale && STOP_TYPES.containsKey(dpl.tipoPassaggio)) {
				final int idLocalita = dpl.idLocalita;
				final String nomeLocalita = interfacciaOrario.getInfrastruttura().mapLocalita().get(idLocalita)
						.getDescrizione(tipoCodice3alpha);
				if (nomeLocalita != null && !nomeLocalita.isEmpty()) {
					// A stop left with a missing time is logged and not written.
					Integer minutiArrivo = getMinutiArrivoOPartenza(dpl);
					Integer minutiPartenza = getMinutiPartenzaOArrivo(dpl);
					// At the connection where this part begins, the arrival time is taken from the
					// corresponding train's matching passage when one is found.
					if (dpl.idLocalita == localitaIniziale) {
						final TrenoPassaggio passaggioTrenoMain = findPassaggioMain(idTrenoCorrispondente, idTreno,
								idLocalita);
						if (passaggioTrenoMain != null) {
							final LinkedList<DatiPercorsoLocalita> percorsoMain = interfacciaOrario.getTreni()
									.getPercorso(idTrenoCorrispondente);
							for (final DatiPercorsoLocalita datiPercorsoLocalita : percorsoMain) {
								if (datiPercorsoLocalita.passaggio == passaggioTrenoMain.getPassaggio())
									minutiArrivo = getMinutiArrivo(datiPercorsoLocalita);
							}
						}
					} else if (dpl.idLocalita == localitaFinale) {
						// At the connection where this part ends, the departure time is taken from
						// the corresponding train's matching passage when one is found.
						final TrenoPassaggio passaggioTrenoMain = findPassaggioMain(idTrenoCorrispondente, idTreno,
								idLocalita);
						if (passaggioTrenoMain != null) {
							final LinkedList<DatiPercorsoLocalita> percorsoMain = interfacciaOrario.getTreni()
									.getPercorso(idTrenoCorrispondente);
							for (final DatiPercorsoLocalita datiPercorsoLocalita : percorsoMain) {
								if (datiPercorsoLocalita.passaggio == passaggioTrenoMain.getPassaggio())
									minutiPartenza = getMinutiPartenza(datiPercorsoLocalita);
							}
						}
					}
					if (minutiArrivo == null || minutiPartenza == null)
						addEvent("Missing times for stop at " + nomeLocalita + " train " + numeroTreno);
					else
						out.printf(getFormatString(), nomeLocalita, indicatore, minutiArrivo, minutiPartenza,
								STOP_TYPES.get(dpl.tipoPassaggio), StringUtils.left(serviceCode, 4), nomeComposizione,
								numeroTreno, minutiArrivo / 60, minutiArrivo % 60, minutiPartenza / 60,
								minutiPartenza % 60);
				}
			}
			// Stops the walk right after the end location, so later passages, including a second
			// visit to the start, are ignored.
			if (dpl.idLocalita == localitaFinale)
				break;
		}
	}

	/**
	 * Stop types written to the file and their activity letter: FERMATA_DISCESA gives "D",
	 * FERMATA_SALITA gives "U", the other listed types give "N".
	 */
	private static final Map<TipoPassaggio, String> STOP_TYPES = new HashMap<>();
	static {
		STOP_TYPES.put(TipoPassaggio.ARRIVO, "N");
		STOP_TYPES.put(TipoPassaggio.FERMATA, "N");
		STOP_TYPES.put(TipoPassaggio.FERMATA_DISCESA, "D");
		STOP_TYPES.put(TipoPassaggio.FERMATA_SALITA, "U");
		STOP_TYPES.put(TipoPassaggio.FERMATA_SENZA_ORARIO, "N");
		STOP_TYPES.put(TipoPassaggio.PARTENZA, "N");
	}

	/**
	 * Record layout: "I", location name, record label, arrival and departure minutes each
	 * right-aligned in 4 columns, activity letter, service code padded to 4, then the composition.
	 */
	private String getFormatString() {
		final String sep = "\r\n";
		// With debug info, the composition is padded to 26, followed by the train number and both
		// times as HH:MM; 485 minutes prints as 08:05. The short format takes the same arguments
		// and ignores the extras.
		if (jCheckBoxExportTrainNumbers.isSelected())
			return "I" + "%s" + "%s" + "%4d" + "%4d" + "%s" + "%-4s" + "%-26s" + "%s" + " %02d:%02d %02d:%02d" + sep;
		else
			return "I" + "%s" + "%s" + "%4d" + "%4d" + "%s" + "%-4s" + "%s" + sep;
	}

	/**
	 * Prints the stops of a train. Missing times are taken from the corresponding
	 * train, when there is one.
	 */
	private void stampaPercorsoTreno(final PrintStream out, final IDatiTipoCodice tipoCodice3alpha,
			final IDTreno idTreno, final IDTreno idTrenoCorrispondente, final String indicatore,
			final String serviceCode) {
		// The first composition in the list supplies the composition text for every record of this
		// train.
		final String numeroTreno = interfacciaOrario.getTreni().getNumeroTreno(idTreno);
		final IDatiComposizione composizione = interfacciaOrario.getTreni().getComposizioneTreno(idTreno, true).get(0)
				.getComposizione();
		final String nomeComposizione = composizione.getDescrizione(tipoCodice3alpha);
		final LinkedList<DatiPercorsoLocalita> percorso = interfacciaOrario.getTreni().getPercorso(idTreno);
		for (final DatiPercorsoLocalita dpl : percorso) {
			// Passages without a listed stop type, such as transits, are left out of the file.
			if (!STOP_TYPES.containsKey(dpl.tipoPassaggio))
				continue;
			final int idLocalita = dpl.idLocalita;
			final String nomeLocalita = interfacciaOrario.getInfrastruttura().mapLocalita().get(idLocalita)
					.getDescrizione(tipoCodice3alpha);
			// A location without a 3-alpha name is logged under its first available description
			// and skipped.
			if (nomeLocalita == null || nomeLocalita.isEmpty()) {
				addEvent("3Alpha code missing for stop at " + interfacciaOrario.getInfrastruttura().mapLocalita()
						.get(idLocalita).mappaDescrizioni.values().iterator().next());
				continue;
			}

			// Un orario mancante viene recuperato dal treno corrispondente, se presente
			Integer minutiArrivo = getMinutiArrivo(dpl);
			Integer minutiPartenza = getMinutiPartenza(dpl);
			// A missing arrival is taken from the corresponding train's matching passage at this
			// location; with no corresponding train or no matching passage, this stop's departure
			// is used.
			if (minutiArrivo == null)
				if (idTrenoCorrispondente != null) {
					final TrenoPassaggio passaggioTrenoMain = findPassaggioMain(idTrenoCorrispondente, idTreno,
							idLocalita);
					if (passaggioTrenoMain != null) {
						final LinkedList<DatiPercorsoLocalita> percorsoMain = interfacciaOrario.getTreni()
								.getPercorso(idTrenoCorrispondente);
						for (final DatiPercorsoLocalita datiPercorsoLocalita : percorsoMain) {
							if (datiPercorsoLocalita.passaggio == passaggioTrenoMain.getPassaggio())
								minutiArrivo = getMinutiArrivo(datiPercorsoLocalita);
						}
					} else
						minutiArrivo = getMinutiPartenza(dpl);
				} else
					minutiArrivo = getMinutiPartenza(dpl);
			// Same rule for a missing departure, falling back to this stop's arrival.
			if (minutiPartenza == null)
				if (idTrenoCorrispondente != null) {
					final TrenoPassaggio passaggioTrenoMain = findPassaggioMain(idTrenoCorrispondente, idTreno,
							idLocalita);
					if (passaggioTrenoMain != null) {
						final LinkedList<DatiPercorsoLocalita> percorsoMain = interfacciaOrario.getTreni()
								.getPercorso(idTrenoCorrispondente);
						for (final DatiPercorsoLocalita datiPercorsoLocalita : percorsoMain) {
							if (datiPercorsoLocalita.passaggio == passaggioTrenoMain.getPassaggio())
								minutiPartenza = getMinutiPartenza(datiPercorsoLocalita);
						}
					} else
						minutiPartenza = getMinutiArrivo(dpl);
				} else
					minutiPartenza = getMinutiArrivo(dpl);
			// If a time is still null, the stop is logged and not written.
			if (minutiArrivo == null || minutiPartenza == null) {
				addEvent("Missing times for stop at " + nomeLocalita + " train " + numeroTreno);
				continue;
			}
			// Writes one record using the format chosen by the debug checkbox; the service code is
			// cut to its first four characters.
			out.printf(getFormatString(), nomeLocalita, indicatore, minutiArrivo, minutiPartenza,
					STOP_TYPES.get(dpl.tipoPassaggio), StringUtils.left(serviceCode, 4), nomeComposizione, numeroTreno,
					minutiArrivo / 60, minutiArrivo % 60, minutiPartenza / 60, minutiPartenza % 60);
		}
	}

	/**
	 * Looks in the associated train's connection records for one at this location where the main
	 * train carries passengers, and returns the main train's passage there, or null.
	 */
	private TrenoPassaggio findPassaggioMain(final IDTreno main, final IDTreno associated, final int idLocalita) {
		final List<DatiTrenoCorrispondente> giroTreni = interfacciaOrario.getManovre().getGiroTreni(associated);
		for (final DatiTrenoCorrispondente datiTrenoCorrispondente : giroTreni) {
			if (datiTrenoCorrispondente.idLocalita == idLocalita
					&& datiTrenoCorrispondente.isCorrispondenzaPasseggeri(main)) {
				final TrenoPassaggio trenoPassaggio = datiTrenoCorrispondente.findTrenoPassaggio(main);
				if (trenoPassaggio != null)
					return trenoPassaggio;
			}
		}
		return null;
	}

	/**
	 * Returns the main train's connection record at this location that includes the associated
	 * train, or null.
	 */
	private DatiTrenoCorrispondente findConnection(final IDTreno main, final IDTreno associated, final int idLocalita) {
		final List<DatiTrenoCorrispondente> giroTreni = interfacciaOrario.getManovre().getGiroTreni(main);
		for (final DatiTrenoCorrispondente datiTrenoCorrispondente : giroTreni)
			if (datiTrenoCorrispondente.idLocalita == idLocalita) {
				final TrenoPassaggioCorrispondenza trenoPassaggio = datiTrenoCorrispondente
						.findTrenoPassaggioCorrispondenza(associated);
				if (trenoPassaggio != null)
					return datiTrenoCorrispondente;
			}
		return null;
	}

	/**
	 * Called from within the constructor to initialise the form.
	 */
	private void initComponents() {
		// Form builder code: components, listeners and GroupLayout; the English texts set here are
		// replaced by caricaTesti when the bundle is loaded.
		buttonGroupTimesSource = new ButtonGroup();
		jComboBoxTipoCodice3Alpha = new JComboBox<>();
		jLabelTipoCodice3Alpha = new JLabel();
		jButtonOK = new JButton();
		jButtonAnnulla = new JButton();
		jComboBoxGestore = new JComboBox<>();
		jLabelGestore = new JLabel();
		jComboBoxClassifica = new JComboBox<>();
		jLabelClassifica = new JLabel();
		jComboBoxTipoCodiceDesc = new JComboBox<>();
		jLabelTipoCodiceDesc = new JLabel();
		jLabelFileLinee = new JLabel();
		jTextFieldLinesFile = new JTextField();
		jButtonBrowseLinesFile = new JButton();
		jLabelFileLinee1 = new JLabel();
		jScrollPane1 = new JScrollPane();
		jTextAreaTrainNumbers = new JTextArea();
		jRadioButtonScheduledTimes = new JRadioButton();
		jRadioButtonPublishedTimes = new JRadioButton();
		jCheckBoxExportTrainNumbers = new JCheckBox();

		// Closing disposes the frame, and formWindowClosing runs close so the settings are saved
		// first.
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(final WindowEvent evt) {
				formWindowClosing(evt);
			}
		});

		jComboBoxTipoCodice3Alpha.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(final ItemEvent evt) {
				jComboBoxTipoCodice3AlphaItemStateChanged(evt);
			}
		});

		jLabelTipoCodice3Alpha.setText("3Alpha Code");

		jButtonOK.setText("OK");
		jButtonOK.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent evt) {
				jButtonOKActionPerformed(evt);
			}
		});

		jButtonAnnulla.setText("Cancel");
		jButtonAnnulla.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent evt) {
				jButtonAnnullaActionPerformed(evt);
			}
		});

		jLabelGestore.setText("Operator");

		jLabelClassifica.setText("Category");

		// Selecting a description code type rebuilds operator and category lists, since their
		// display names depend on it.
		jComboBoxTipoCodiceDesc.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(final ItemEvent evt) {
				jComboBoxTipoCodiceDescItemStateChanged(evt);
			}
		});

		jLabelTipoCodiceDesc.setText("Desc Code");

		jLabelFileLinee.setText("Service codes file");

		jTextFieldLinesFile.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent evt) {
				jTextFieldLinesFileActionPerformed(evt);
			}
		});

		jButtonBrowseLinesFile.setText("Browse");
		jButtonBrowseLinesFile.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent evt) {
				jButtonBrowseLinesFileActionPerformed(evt);
			}
		});

		jLabelFileLinee1.setText("Train numbers");

		jTextAreaTrainNumbers.setColumns(20);
		jTextAreaTrainNumbers.setRows(5);
		jScrollPane1.setViewportView(jTextAreaTrainNumbers);

		buttonGroupTimesSource.add(jRadioButtonScheduledTimes);
		jRadioButtonScheduledTimes.setSelected(true);
		jRadioButtonScheduledTimes.setText("Scheduled times");

		buttonGroupTimesSource.add(jRadioButtonPublishedTimes);
		jRadioButtonPublishedTimes.setText("Published times");

		jCheckBoxExportTrainNumbers.setText("Debug info");
		jCheckBoxExportTrainNumbers.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent evt) {
				jCheckBoxExportTrainNumbersActionPerformed(evt);
			}
		});

		// Vertical order: code-type combos, operator, category, time source and debug checkbox,
		// service-codes file, train numbers, then the buttons.
		final GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup().addContainerGap()
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addComponent(jScrollPane1, GroupLayout.Alignment.TRAILING)
								.addGroup(layout.createSequentialGroup().addComponent(jButtonOK)
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED,
												GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
										.addComponent(jButtonAnnulla, GroupLayout.PREFERRED_SIZE, 80,
												GroupLayout.PREFERRED_SIZE))
								.addGroup(GroupLayout.Alignment.TRAILING,
										layout.createSequentialGroup()
												.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
														.addComponent(jComboBoxClassifica,
																GroupLayout.Alignment.TRAILING, 0,
																GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
														.addComponent(jComboBoxTipoCodice3Alpha, 0,
																GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
														.addComponent(jComboBoxGestore, 0, GroupLayout.DEFAULT_SIZE,
																Short.MAX_VALUE)
														.addComponent(jComboBoxTipoCodiceDesc,
																GroupLayout.Alignment.TRAILING, 0,
																GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
														.addComponent(jTextFieldLinesFile, GroupLayout.Alignment.TRAILING)
														.addComponent(jLabelFileLinee))
												.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
												.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
														.addGroup(GroupLayout.Alignment.TRAILING,
																layout.createSequentialGroup()
																		.addComponent(jButtonBrowseLinesFile,
																				GroupLayout.PREFERRED_SIZE, 80,
																				GroupLayout.PREFERRED_SIZE)
																		.addGap(6, 6, 6))
														.addGroup(GroupLayout.Alignment.TRAILING,
																layout.createParallelGroup(GroupLayout.Alignment.LEADING,
																		false)
																		.addComponent(jLabelTipoCodiceDesc,
																				GroupLayout.DEFAULT_SIZE,
																				GroupLayout.DEFAULT_SIZE,
																				Short.MAX_VALUE)
																		.addComponent(jLabelTipoCodice3Alpha,
																				GroupLayout.DEFAULT_SIZE,
																				GroupLayout.DEFAULT_SIZE,
																				Short.MAX_VALUE)
																		.addComponent(jLabelGestore,
																				GroupLayout.DEFAULT_SIZE,
																				GroupLayout.DEFAULT_SIZE,
																				Short.MAX_VALUE)
																		.addComponent(jLabelClassifica,
																				GroupLayout.DEFAULT_SIZE,
																				GroupLayout.DEFAULT_SIZE,
																				Short.MAX_VALUE))))
								.addGroup(layout.createSequentialGroup()
										.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
												.addComponent(jLabelFileLinee1)
												.addGroup(layout.createSequentialGroup()
														.addComponent(jRadioButtonScheduledTimes).addGap(18, 18, 18)
														.addComponent(jRadioButtonPublishedTimes)
														.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
														.addComponent(jCheckBoxExportTrainNumbers)))
										.addGap(0, 0, Short.MAX_VALUE)))
						.addContainerGap()));
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout
				.createSequentialGroup().addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(jComboBoxTipoCodiceDesc, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE)
						.addComponent(jLabelTipoCodiceDesc))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(jComboBoxTipoCodice3Alpha, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE)
						.addComponent(jLabelTipoCodice3Alpha))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(jComboBoxGestore, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE)
						.addComponent(jLabelGestore))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(jComboBoxClassifica, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE)
						.addComponent(jLabelClassifica))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(jRadioButtonScheduledTimes).addComponent(jRadioButtonPublishedTimes)
						.addComponent(jCheckBoxExportTrainNumbers))
				.addGap(18, 18, 18)
				.addComponent(jLabelFileLinee, GroupLayout.PREFERRED_SIZE, 16, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(jTextFieldLinesFile, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE)
						.addComponent(jButtonBrowseLinesFile))
				.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
				.addComponent(jLabelFileLinee1, GroupLayout.PREFERRED_SIZE, 16, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
				.addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 226, Short.MAX_VALUE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(jButtonOK).addComponent(jButtonAnnulla))
				.addContainerGap()));

		pack();
	}

	private void formWindowClosing(final WindowEvent evt) {
		close();
	}

	private void jButtonOKActionPerformed(final ActionEvent evt) {
		esporta();
	}

	private void jButtonAnnullaActionPerformed(final ActionEvent evt) {
		close();
	}

	private void jComboBoxTipoCodice3AlphaItemStateChanged(final ItemEvent evt) {
	}

	/**
	 * Reacts only to the SELECTED event, as each change of selection also fires a DESELECTED
	 * event.
	 */
	private void jComboBoxTipoCodiceDescItemStateChanged(final ItemEvent evt) {
		if (evt.getStateChange() == ItemEvent.SELECTED) {
			aggiornaGestori();
			aggiornaClassifiche();
		}
	}

	private void jTextFieldLinesFileActionPerformed(final ActionEvent evt) {
	}

	/**
	 * Picks the service-codes file; a CSV filter is offered but all files remain allowed.
	 */
	private void jButtonBrowseLinesFileActionPerformed(final ActionEvent evt) {
		final JFileChooser jfc = new JFileChooser();
		jfc.setAcceptAllFileFilterUsed(true);
		jfc.setDialogTitle(testi.getString("SPGExport.selezionaFile"));
		jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		jfc.addChoosableFileFilter(new FileNameExtensionFilter("CSV", "csv"));
		if (TrenoMain.defaultData.salvataggi.get(NOME_MODULO).get("DirectoryFileLinee") != null)
			jfc.setCurrentDirectory(
					(File) TrenoMain.defaultData.salvataggi.get(NOME_MODULO).get("DirectoryFileLinee"));

		final int response = jfc.showOpenDialog(this);
		if (response != JFileChooser.APPROVE_OPTION)
			return;

		// The folder and the path are remembered under their own keys, separate from the output
		// folder.
		TrenoMain.defaultData.salvataggi.get(NOME_MODULO).put("DirectoryFileLinee", jfc.getCurrentDirectory());

		TrenoMain.defaultData.salvataggi.get(NOME_MODULO).put("FileServicesCode", jfc.getSelectedFile().getAbsolutePath());

		// The text field is what esporta reads and what salvaDati stores.
		jTextFieldLinesFile.setText(jfc.getSelectedFile().getAbsolutePath());
	}

	private void jCheckBoxExportTrainNumbersActionPerformed(final ActionEvent evt) {
	}

	@Override
	public void print() {
	}

	@Override
	public void save() {
	}

	/**
	 * Saves settings before releasing the timetable interface and disposing the frame.
	 */
	@Override
	public void close() {
		super.closeTrenoFrame();
		annullaTask();
		salvaDati();
		InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
		dispose();
	}

	@Override
	public void dataRefreshed(final DataRefreshedList dataRefreshedList) {
	}

	private ButtonGroup buttonGroupTimesSource;
	private JButton jButtonAnnulla;
	private JButton jButtonBrowseLinesFile;
	private JButton jButtonOK;
	private JCheckBox jCheckBoxExportTrainNumbers;
	private JComboBox<KeyValuePair> jComboBoxClassifica;
	private JComboBox<KeyValuePair> jComboBoxGestore;
	private JComboBox<KeyValuePair> jComboBoxTipoCodice3Alpha;
	private JComboBox<KeyValuePair> jComboBoxTipoCodiceDesc;
	private JLabel jLabelClassifica;
	private JLabel jLabelFileLinee;
	private JLabel jLabelFileLinee1;
	private JLabel jLabelGestore;
	private JLabel jLabelTipoCodice3Alpha;
	private JLabel jLabelTipoCodiceDesc;
	private JRadioButton jRadioButtonPublishedTimes;
	private JRadioButton jRadioButtonScheduledTimes;
	private JScrollPane jScrollPane1;
	private JTextArea jTextAreaTrainNumbers;
	private JTextField jTextFieldLinesFile;

	@Override
	public void aggiornaBottoneSalva() {
	}

	/**
	 * Restores the form's last settings; the saved combo items match current items by key through
	 * KeyValuePair.equals.
	 */
	private void caricaDati() {
		// Creates the module's map on first use; later reads elsewhere assume it exists.
		if (!TrenoMain.defaultData.salvataggi.containsKey(NOME_MODULO))
			TrenoMain.defaultData.salvataggi.put(NOME_MODULO, new HashMap<>());
		final Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get(NOME_MODULO);

		SalvataggiFrame.carica(this, valoriSalvati);
		if (valoriSalvati.containsKey(TIPO_CODICE_3ALPHA))
			jComboBoxTipoCodice3Alpha.setSelectedItem(valoriSalvati.get(TIPO_CODICE_3ALPHA));
		if (valoriSalvati.containsKey(TIPO_CODICE_DESC))
			jComboBoxTipoCodiceDesc.setSelectedItem(valoriSalvati.get(TIPO_CODICE_DESC));
		if (valoriSalvati.containsKey(CLASSIFICA))
			jComboBoxClassifica.setSelectedItem(valoriSalvati.get(CLASSIFICA));
		if (valoriSalvati.containsKey(OPERATORE))
			jComboBoxGestore.setSelectedItem(valoriSalvati.get(OPERATORE));

		if (valoriSalvati.containsKey(SERVICE_CODES_FILE))
			jTextFieldLinesFile.setText((String) valoriSalvati.get(SERVICE_CODES_FILE));

		// Any stored value other than "Programmato" selects published times.
		if (valoriSalvati.containsKey(SORGENTE_ORARI))
			if (valoriSalvati.get(SORGENTE_ORARI).equals(SORGENTE_ORARI_PROGRAMMATO))
				jRadioButtonScheduledTimes.setSelected(true);
			else
				jRadioButtonPublishedTimes.setSelected(true);
	}

	/**
	 * Stores current selections; null combo selections are skipped, leaving any earlier saved
	 * value in place.
	 */
	private void salvaDati() {
		final Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get(NOME_MODULO);

		SalvataggiFrame.salva(this, valoriSalvati);
		if (null != jComboBoxTipoCodice3Alpha.getSelectedItem())
			valoriSalvati.put(TIPO_CODICE_3ALPHA, jComboBoxTipoCodice3Alpha.getSelectedItem());
		if (null != jComboBoxTipoCodiceDesc.getSelectedItem())
			valoriSalvati.put(TIPO_CODICE_DESC, jComboBoxTipoCodiceDesc.getSelectedItem());
		if (null != jComboBoxClassifica.getSelectedItem())
			valoriSalvati.put(CLASSIFICA, jComboBoxClassifica.getSelectedItem());
		if (null != jComboBoxGestore.getSelectedItem())
			valoriSalvati.put(OPERATORE, jComboBoxGestore.getSelectedItem());

		valoriSalvati.put(SERVICE_CODES_FILE, jTextFieldLinesFile.getText());

		if (jRadioButtonScheduledTimes.isSelected())
			valoriSalvati.put(SORGENTE_ORARI, SORGENTE_ORARI_PROGRAMMATO);
		else
			valoriSalvati.put(SORGENTE_ORARI, SORGENTE_ORARI_PUBBLICATO);
	}

	/**
	 * Replaces the builder's English texts with the bundle's localised ones.
	 */
	private void caricaTesti() {
		setTitle(testi.getString("SPGExport.titolo"));
		jLabelTipoCodice3Alpha.setText(testi.getString("SPGExport.tipoCodice3Alpha"));
		jLabelTipoCodiceDesc.setText(testi.getString("SPGExport.tipoCodiceDesc"));
		jLabelClassifica.setText(testi.getString("SPGExport.classifica"));
		jLabelGestore.setText(testi.getString("SPGExport.gestore"));
		jButtonOK.setText(testi.getString("Generic.OK"));
		jButtonAnnulla.setText(testi.getString("Generic.Annulla"));
		jRadioButtonScheduledTimes.setText(testi.getString("SPGExport.programmato"));
		jRadioButtonPublishedTimes.setText(testi.getString("SPGExport.pubblicato"));
	}

	/**
	 * Fills both code-type combos with the same items and preselects by name; removing items first
	 * lets this run again without duplicates.
	 */
	private void aggiornaTipiCodice() {
		jComboBoxTipoCodice3Alpha.removeAllItems();
		jComboBoxTipoCodiceDesc.removeAllItems();
		for (final Entry<String, Integer> entry : interfacciaOrario.getDatiComuni().getNomiTipiCodice().entrySet()) {
			final String nomeTipoCodice = entry.getKey();
			final KeyValuePair kv = new KeyValuePair(entry.getValue(), nomeTipoCodice);
			jComboBoxTipoCodice3Alpha.addItem(kv);
			jComboBoxTipoCodiceDesc.addItem(kv);
			// Case-insensitive: a name containing "desc" is chosen for descriptions, one
			// containing "3" or "crs" for the 3-alpha code; a later matching name overrides an
			// earlier one.
			if (nomeTipoCodice.toLowerCase().contains("desc"))
				jComboBoxTipoCodiceDesc.setSelectedItem(kv);
			if (nomeTipoCodice.toLowerCase().contains("3") || nomeTipoCodice.toLowerCase().contains("crs"))
				jComboBoxTipoCodice3Alpha.setSelectedItem(kv);
		}

	}

	/**
	 * Lists only operators flagged as TOC, named in the selected description code type or else by
	 * their first available name.
	 */
	private void aggiornaGestori() {
		jComboBoxGestore.removeAllItems();
		final int idTipoCodiceDesc = ((KeyValuePair) jComboBoxTipoCodiceDesc.getSelectedItem()).getKey();
		final IDatiGestori gestori = interfacciaOrario.getDatiComuni().getGestori();
		// Sorted by display text; operators with identical names collapse into one entry.
		final Set<KeyValuePair> items = new TreeSet<>();
		for (int pos = 0; pos < gestori.size(); pos++) {
			final IDatiGestore dg = gestori.leggiGestoriOrdinati().get(pos);
			// Operators with no names at all are left out.
			if (dg.isTOC()) {
				Map<Integer, String> nomiGestore = gestori.leggiDatiGestore(dg.getID());
				if (nomiGestore.containsKey(idTipoCodiceDesc))
					items.add(new KeyValuePair(dg.getID(), nomiGestore.get(idTipoCodiceDesc)));
				else if (!nomiGestore.isEmpty())
					items.add(new KeyValuePair(dg.getID(), nomiGestore.values().iterator().next()));
			}
		}
		// The "All operators" entry comes first, ahead of the sorted names.
		jComboBoxGestore.addItem(new KeyValuePair(ALL_OPERATORS, "<html><i>All operators</i></html>"));
		for (final KeyValuePair item : items)
			jComboBoxGestore.addItem(item);
	}

	/**
	 * Lists non-freight categories that have a description in the selected description code type,
	 * sorted by that text, after an "All categories" entry.
	 */
	private void aggiornaClassifiche() {
		jComboBoxClassifica.removeAllItems();
		// The code type is found by the selected item's name, not its id.
		final IDatiTipoCodice idTipoCodiceDesc = interfacciaOrario.getDatiComuni().getDatiTipiCodice()
				.getTipoCodiceDaNome(((KeyValuePair) jComboBoxTipoCodiceDesc.getSelectedItem()).getValue());
		final Set<KeyValuePair> items = new TreeSet<>();
		for (final IDatiCategoriaTreno datiClassificaTreno : interfacciaOrario.getDatiComuni().getCategorieTreni()
				.getCategorieOrdinate())
			if (!datiClassificaTreno.isMerci())
				if (datiClassificaTreno.getDescrizione(idTipoCodiceDesc) != null)
					items.add(
							new KeyValuePair(datiClassificaTreno.getID(), datiClassificaTreno.getDescrizione(idTipoCodiceDesc)));
		jComboBoxClassifica.addItem(new KeyValuePair(ALL_CATEGORIES, "<html><i>All categories</i></html>"));
		for (final KeyValuePair item : items)
			jComboBoxClassifica.addItem(item);
	}

	// ****************************
	// Log

	protected void addEvent(final String str) {
		// Events are added with false as the second argument of ParserLog.addEvent.
		log.addEvent(str, false);
	}

	private boolean sameCategory(final IDTreno t1, final IDTreno t2) {
		// Category check disabled: any two trains are treated as compatible.
		return true;
	}

	/**
	 * Recursively collects every selected train linked to trenoMain by a passenger connection:
	 * departures where it arrives, and arrivals and departures where it passes mid-route; the
	 * contains check stops cycles.
	 */
	private void aggiungiTreniAssociati(final IDTreno trenoMain, final Set<IDTreno> treniAssociati,
			final TrainSelector trainSelector) {
		final List<DatiTrenoCorrispondente> giroTreni = interfacciaOrario.getManovre().getGiroTreni(trenoMain);
		for (final DatiTrenoCorrispondente datiTrenoCorrispondente : giroTreni) {
			if (datiTrenoCorrispondente.isRibattutaSemplice())
				continue;
			if (!datiTrenoCorrispondente.isCorrispondenzaPasseggeri(trenoMain))
				continue;
			// Where trenoMain ends, each departing passenger train that passes the filter joins
			// the group and is explored in turn.
			if (datiTrenoCorrispondente.isInArrivo(trenoMain)) {
				for (final TrenoPassaggioCorrispondenza trenoPassaggioAssociato : datiTrenoCorrispondente.idTreniInPartenza) {
					if (datiTrenoCorrispondente.isCorrispondenzaPasseggeri(trenoPassaggioAssociato.getIDTreno())) {
						IDTreno trenoAssociato = trenoPassaggioAssociato.getIDTreno();
						// This branch has no check against trenoMain itself, so the head can be
						// reached again; esporta removes it afterwards.
						if (trenoPassaggioAssociato.corrispondenzaPasseggeri && sameCategory(trenoMain, trenoAssociato)
								&& !treniAssociati.contains(trenoAssociato) && trainSelector.test(trenoAssociato)) {
							treniAssociati.add(trenoAssociato);
							aggiungiTreniAssociati(trenoAssociato, treniAssociati, trainSelector);
						}
					}
				}
			} else if (datiTrenoCorrispondente.isInMezzo(trenoMain)) {
				// Mid-route connections take both trains arriving there (joins) and trains
				// departing there (splits), excluding trenoMain.
				for (final TrenoPassaggioCorrispondenza trenoPassaggioAssociato : datiTrenoCorrispondente.idTreniInArrivo) {
					if (datiTrenoCorrispondente.isCorrispondenzaPasseggeri(trenoPassaggioAssociato.getIDTreno())) {
						IDTreno trenoAssociato = trenoPassaggioAssociato.getIDTreno();
						if (trenoPassaggioAssociato.corrispondenzaPasseggeri && sameCategory(trenoMain, trenoAssociato)
								&& !trenoMain.equals(trenoAssociato) && !treniAssociati.contains(trenoAssociato)
								&& trainSelector.test(trenoAssociato)) {
							treniAssociati.add(trenoAssociato);
							aggiungiTreniAssociati(trenoAssociato, treniAssociati, trainSelector);
						}
					}
				}
				for (final TrenoPassaggioCorrispondenza trenoPassaggioAssociato : datiTrenoCorrispondente.idTreniInPartenza) {
					if (datiTrenoCorrispondente.isCorrispondenzaPasseggeri(trenoPassaggioAssociato.getIDTreno())) {
						IDTreno trenoAssociato = trenoPassaggioAssociato.getIDTreno();
						if (trenoPassaggioAssociato.corrispondenzaPasseggeri && sameCategory(trenoMain, trenoAssociato)
								&& !trenoMain.equals(trenoAssociato) && !treniAssociati.contains(trenoAssociato)
								&& trainSelector.test(trenoAssociato)) {
							treniAssociati.add(trenoAssociato);
							aggiungiTreniAssociati(trenoAssociato, treniAssociati, trainSelector);
						}
					}
				}
			} else if (datiTrenoCorrispondente.isInPartenza(trenoMain)) {
			}
		}
	}

	/**
	 * Tells whether this train heads its group of trains sharing passengers.
	 *
	 * @param treno
	 * @param trainSelector
	 * @param altriTreniMain
	 * @return
	 */
	private boolean isTrenoMain(final IDTreno treno, final TrainSelector trainSelector, Set<IDTreno> altriTreniMain) {
		// First check: a train passing mid-route through a passenger connection where an already
		// chosen head also passes mid-route is not a head, so only one train of such a pair leads.
		List<DatiTrenoCorrispondente> giroTreni = interfacciaOrario.getManovre().getGiroTreni(treno);
		for (final DatiTrenoCorrispondente datiTrenoCorrispondente : giroTreni) {
			if (datiTrenoCorrispondente.isRibattutaSemplice())
				continue;
			if (!datiTrenoCorrispondente.isCorrispondenzaPasseggeri(treno))
				continue;
			for (IDTreno altroTrenoMain : altriTreniMain) {
				if (datiTrenoCorrispondente.isInMezzo(treno) && datiTrenoCorrispondente.isInMezzo(altroTrenoMain))
					if (datiTrenoCorrispondente.isCorrispondenzaPasseggeri(altroTrenoMain))
						return false;
			}
		}
		// Second check: a train is not a head when it continues a selected passenger train.
		for (final DatiTrenoCorrispondente datiTrenoCorrispondente : giroTreni) {
			if (datiTrenoCorrispondente.isRibattutaSemplice())
				continue;
			if (!datiTrenoCorrispondente.isCorrispondenzaPasseggeri(treno))
				continue;
			// Departing from a connection where a selected passenger train arrives or passes
			// mid-route means this train follows that one.
			if (datiTrenoCorrispondente.isInPartenza(treno)) {
				for (TrenoPassaggioCorrispondenza trenoPassaggio : datiTrenoCorrispondente.idTreniInArrivo)
					if (datiTrenoCorrispondente.isCorrispondenzaPasseggeri(trenoPassaggio.getIDTreno()))
						if (trainSelector.test(trenoPassaggio.getIDTreno())) {
							if (datiTrenoCorrispondente.isInMezzo(trenoPassaggio.getIDTreno()))
								return false;
							else if (datiTrenoCorrispondente.isInArrivo(trenoPassaggio.getIDTreno()))
								return false;
						}
			}
			// Arriving where a selected passenger train departs with a passage number above 1 also
			// rules this train out.
			if (datiTrenoCorrispondente.isInArrivo(treno)) {
				for (TrenoPassaggioCorrispondenza trenoPassaggio : datiTrenoCorrispondente.idTreniInPartenza) {
					if (datiTrenoCorrispondente.isCorrispondenzaPasseggeri(trenoPassaggio.getIDTreno()))
						if (trainSelector.test(trenoPassaggio.getIDTreno()))
							if (trenoPassaggio.getPassaggio() > 1)
								return false;
				}
			}
		}
		// No disqualifying connection found.
		return true;
	}

}
