/*
 * Swing window that imports timetable runs, read through a DBConnector, into a new collection of
 * trains, creating one train per run and direction. The constructor binds an InterfacciaOrario and
 * a DBConnector for the current scenario and restores saved field values. The Import button starts
 * a background thread that runs importa and then calls sblocca. importa decodes the rows into
 * per-family maps of run start times, then builds direct trains along each family path and inverse
 * trains along the reversed path; close releases the interface and saves the field values.
 */
package com.cymelia.importazioni;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.PlaceHolderTextField;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.motoreOrario.strutture.VincoloOrarioException;
import com.cymelia.motoreOrario.treni.IllegalTrainNumberException;
import com.cymelia.motoreOrario.treni.NoTrainSetDefinedException;
import com.cymelia.strutture.DatiCollezione;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiPercorsoArco;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.TipoPassaggio;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.LayoutStyle;

public class ImportaDaPesenti extends TrenoFrame implements TimetableRefreshable {
	/**
	 * Key of this window's entry in TrenoMain.defaultData.salvataggi, shared by caricaDati and
	 * salvaDati.
	 */
	private static final String nomeModulo = "ImportaDaPesenti";
	
	private TrenoBase trenoBase;
	/**
	 * Reads timetable rows from the main connection, scoped to the scenario id given at
	 * construction.
	 */
	private DBConnector con;
	/**
	 * Non-null while an import runs; the Import handler returns early while it is set, so only one
	 * import thread starts at a time.
	 */
	private Thread thread;
	
	private InterfacciaOrario interfacciaOrario;
	
	private JButton jButton1;
	private JButton jButtonImporta;
	private PlaceHolderTextField placeHolderCollezione;
	
	/**
	 * Builds only the widgets; no timetable interface, connector or saved values are set up, so
	 * importing or closing needs the TrenoBase constructor.
	 */
	public ImportaDaPesenti() {
		initComponents();
	}
	
	public ImportaDaPesenti(TrenoBase tb) {
		this.trenoBase = tb;
		// The frame passes itself as owner, and close hands the same reference back to
		// releaseInterfacciaOrario.
		this.interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
		con = new DBConnector(tb.trenoMain.connection, tb.datiScenario.idScenario);
		
		initComponents();
		placeHolderCollezione.setPlaceholder("Collection");
		// Runs after initComponents, because SalvataggiFrame.carica fills the widgets that
		// initComponents creates.
		caricaDati();
	}
	
	private void salvaDati() {
		// Relies on the map entry that caricaDati creates for nomeModulo.
		Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get(nomeModulo);
		SalvataggiFrame.salva(this, valoriSalvati);
	}
	private void caricaDati() {
		// Creates an empty entry on first use, so the lookup just below and the later one in
		// salvaDati both find a map.
		if (!TrenoMain.defaultData.salvataggi.containsKey(nomeModulo)) {
			TrenoMain.defaultData.salvataggi.put(nomeModulo, new HashMap<String, Object>());
		}

		Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get(nomeModulo);
		SalvataggiFrame.carica(this, valoriSalvati);
	}
	
	@SuppressWarnings("unchecked")
	private void initComponents() {

		jButtonImporta = new JButton();
		placeHolderCollezione = new PlaceHolderTextField();
		jButton1 = new JButton();

		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(java.awt.event.WindowEvent evt) {
				formWindowClosing(evt);
			}
		});

		jButtonImporta.setText("Import");
		jButtonImporta.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonImportaActionPerformed(evt);
			}
		});

		jButton1.setText("Cancel");
		jButton1.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButton1ActionPerformed(evt);
			}
		});

		// The collection field spans the full width above a row holding Import on the left and
		// Cancel on the right, with a stretchable gap between them.
		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(layout
				.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(
						layout.createSequentialGroup()
								.addContainerGap()
								.addGroup(
										layout.createParallelGroup(
												GroupLayout.Alignment.LEADING)
												.addGroup(
														layout.createSequentialGroup()
																.addComponent(
																		jButtonImporta)
																.addPreferredGap(
																		LayoutStyle.ComponentPlacement.RELATED,
																		200,
																		Short.MAX_VALUE)
																.addComponent(
																		jButton1))
												.addComponent(
														placeHolderCollezione,
														GroupLayout.Alignment.TRAILING,
														GroupLayout.DEFAULT_SIZE,
														GroupLayout.DEFAULT_SIZE,
														Short.MAX_VALUE))
								.addContainerGap()));
		layout.setVerticalGroup(layout
				.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(
						layout.createSequentialGroup()
								.addContainerGap()
								.addComponent(placeHolderCollezione,
										GroupLayout.PREFERRED_SIZE,
										GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(
										LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(
										layout.createParallelGroup(
												GroupLayout.Alignment.BASELINE)
												.addComponent(jButtonImporta)
												.addComponent(jButton1))
								.addContainerGap(
										GroupLayout.DEFAULT_SIZE,
										Short.MAX_VALUE)));

		pack();
	}

	private void jButtonImportaActionPerformed(java.awt.event.ActionEvent evt) {
		if (thread != null)
			return;
		// The finally block clears the guard and calls sblocca even when importa returns early or
		// throws, so the button can be used again.
		thread = new Thread() {
			@Override
			public void run() {
				try {
					importa();
				} finally {
					thread = null;
					sblocca();
				}
			}
		};
		thread.start();
	}
	private void importa() {
		String descrizioneCollezione = placeHolderCollezione.getText().trim();
		if (descrizioneCollezione.isEmpty()) {
			// The import continues only when the returned option equals 11; any other answer
			// abandons it.
			int res = TrenoOptionPane.showConfirmDialog(this, "Collection name is empty, continue anyway?", "Empty collection name", 9);
			if (res != 11)
				return;
		}

		setInCaricamento("loading");
		setIndeterminate(true);
		setAnnullabile(false);

		// controllo multisessione eventuale
		boolean nomeDuplicato = false;
		// Scans every existing collection description; an exact match with the trimmed name stops
		// the import before anything is created.
		for (DatiCollezione dcOld : interfacciaOrario.getRotabili().mapCollezioni().values()) {
			if (dcOld.descrizione.equals(descrizioneCollezione))
				nomeDuplicato = true;
		}

		if (nomeDuplicato) {
			TrenoOptionPane.showMessageDialog(this, "Could not add collection to the database. Collection already existing?", "Error", 2);
			sblocca();
			return;
		}

		// creazione della collezione
		int idCollezione = interfacciaOrario.getRotabili().creaNuovaCollezione(descrizioneCollezione);

		LinkedList<DatiTimetable> listTimetable = con.leggiTimetable();

		// riempi set familyID impliciti
		HashSet<Integer> setFamiglie = new HashSet<Integer>();
		for (DatiTimetable datiTT : listTimetable) {
			int idFamiglia = datiTT.idFamiglia;
			if (idFamiglia>100000)
				idFamiglia -= 100000;

			setFamiglie.add(idFamiglia);
		}

		HashMap<Integer, HashMap<Integer, Integer>> mapPartenzaCorseDirette = new HashMap<>();
		HashMap<Integer, HashMap<Integer, Integer>> mapPartenzaCorseInverse = new HashMap<>();

		// Rows with a family id above 100000 belong to the inverse direction: both ids lose 100000
		// and the row goes to the inverse map. The run number is then (idTreno - idFamiglia) /
		// 1000000; for example family 100042 and train 3100042 become family 42 and train 3000042,
		// which gives run 3.
		for (DatiTimetable datiTT : listTimetable) {
			int idFamiglia = datiTT.idFamiglia;
			int idTreno = datiTT.idTreno;
			HashMap<Integer, HashMap<Integer, Integer>> mapPartenzaCorse = mapPartenzaCorseDirette;
			if (idFamiglia>100000) {
				idFamiglia -= 100000;
				idTreno -= 100000;
				mapPartenzaCorse = mapPartenzaCorseInverse;
			}
			idTreno = (idTreno - idFamiglia)/1000000;

			HashMap<Integer, Integer> mapCorsaOrarioStart = mapPartenzaCorse.get(idFamiglia);
			if (mapCorsaOrarioStart == null) {
				mapCorsaOrarioStart = new HashMap<>();
				mapPartenzaCorse.put(idFamiglia, mapCorsaOrarioStart);
			}
			// Only the row for passage 1 stores the run's start time, so each map ends up as run
			// number to first departure time, per family.
			if (datiTT.passaggio == 1) {
				mapCorsaOrarioStart.put(idTreno, datiTT.oraPartenza);
			}
		}

		Map<Integer, IDTreno> mapIDIDTreno = new HashMap<>();
		for (IDTreno idTreno : interfacciaOrario.getTreni().getListaIDTreni()) {
			mapIDIDTreno.put(idTreno.getIDTreno(), idTreno);
		}
		Set<Integer> listaFamiglie = interfacciaOrario.getFamiglie().getListaIDFamiglie();
		// Families without direct rows are skipped, and inverse rows are reached only through the
		// run numbers of direct runs in the same family.
		for (int idFamiglia : listaFamiglie) {
			HashMap<Integer, Integer> mapCorsaOrarioStartDiretto = mapPartenzaCorseDirette.get(idFamiglia);
			HashMap<Integer, Integer> mapCorsaOrarioStartInverso = mapPartenzaCorseInverse.get(idFamiglia);
			if (mapCorsaOrarioStartDiretto == null)
				continue;
			LinkedList<DatiFamigliaPercorsoLocalita> ldfpl = interfacciaOrario.getFamiglie().getPercorsoFamiglia(idFamiglia);
			for (int corsa : mapCorsaOrarioStartDiretto.keySet()) {
				int oraStartDiretto = mapCorsaOrarioStartDiretto.get(corsa);
				Integer oraStartInverso = null;
				// When a family has no inverse rows, its inverse map is null and the get throws;
				// the catch leaves oraStartInverso null, so no inverse train is made.
				try {
					oraStartInverso = mapCorsaOrarioStartInverso.get(corsa);
				} catch (Exception e) {}

				// A start time of zero or less creates no direct train for that run.
				if (oraStartDiretto > 0) {
					// crea treno
					// numero treno = idfamiglia.corsa
					try {
						IDTreno idTreno = interfacciaOrario.getTreni().creaNuovoTreno();
						interfacciaOrario.getTreni().setTrenoAttivo(idTreno, true);
						try {
							// Number format is family.runD, e.g. 42.3D; if the number is rejected
							// the exception is swallowed and the train is still built.
							interfacciaOrario.getTreni().setNumeroTreno(idTreno, idFamiglia + "." + corsa+"D");
						} catch (IllegalTrainNumberException e) {}
						interfacciaOrario.getTreni().setCategoriaTreno(idTreno, interfacciaOrario.getFamiglie().getCategoriaFamiglia(idFamiglia));
						interfacciaOrario.getTreni().setCollezioneTreno(idTreno, idCollezione);
						interfacciaOrario.getTreni().setGestoreTreno(idTreno, interfacciaOrario.getFamiglie().getGestoreFamiglia(idFamiglia));
	
						// carica percorso
						Iterator<DatiFamigliaPercorsoLocalita> iDFPL = ldfpl.iterator();
						DatiFamigliaPercorsoLocalita dfpl;
						DatiPercorsoLocalita dpl;
						LinkedList<DatiPercorsoLocalita> percorso = new LinkedList<>();
						while (iDFPL.hasNext()) {
							dfpl = iDFPL.next();
							dpl = new DatiPercorsoLocalita();
	
							// pcl
							dpl.idLocalita = dfpl.idLocalita;
							dpl.idTreno = idTreno;
							dpl.passaggio = dfpl.passaggio;
	
							// passy
							for (DatiTimetable datiTT : listTimetable) {
								if (datiTT.idFamiglia==idFamiglia && datiTT.idTreno==(corsa*1000000+idFamiglia) && datiTT.passaggio==dfpl.passaggio){
									dpl.idBinarioPiazzamento = datiTT.idBinario;
									dpl.oraArrivo = datiTT.oraArrivo;
									dpl.oraPartenza = datiTT.oraPartenza;
									dpl.tipoPassaggio = (datiTT.oraPartenza==datiTT.oraArrivo?TipoPassaggio.TRANSITO:TipoPassaggio.FERMATA);
								}
							}
	
							// pca
							if (iDFPL.hasNext()) {
								dpl.datiPercorsoArco = new DatiPercorsoArco();
								dpl.datiPercorsoArco.idTreno = idTreno;
								dpl.datiPercorsoArco.passaggio = dpl.passaggio;
								dpl.datiPercorsoArco.idArco = dfpl.datiFamigliaPercorsoArco.idArco;
							}
	
							percorso.addLast(dpl);
						}
						interfacciaOrario.getTreni().setPercorsoTreno(idTreno, percorso);
						interfacciaOrario.getTreni().setPeriodicitaTrenoDefault(idTreno);
					} catch (VincoloOrarioException | PermessiException | NoTrainSetDefinedException ex) {
						TrenoOptionPane.showMessageDialog(this, ex.getMessage(), 2);
						ex.printStackTrace();
					}
				}
				if (oraStartInverso != null && oraStartInverso > 0) {
					// crea treno
					// numero treno = idfamiglia.corsa
					try {
						IDTreno idTreno = interfacciaOrario.getTreni().creaNuovoTreno();
						interfacciaOrario.getTreni().setTrenoAttivo(idTreno, true);
						try {
							interfacciaOrario.getTreni().setNumeroTreno(idTreno, idFamiglia + "." + corsa+"I");
						} catch (IllegalTrainNumberException e) {}
						interfacciaOrario.getTreni().setCategoriaTreno(idTreno, interfacciaOrario.getFamiglie().getCategoriaFamiglia(idFamiglia));
						interfacciaOrario.getTreni().setCollezioneTreno(idTreno, idCollezione);
						interfacciaOrario.getTreni().setGestoreTreno(idTreno, interfacciaOrario.getFamiglie().getGestoreFamiglia(idFamiglia));

						// carica percorso
						Iterator<DatiFamigliaPercorsoLocalita> iDFPL = ldfpl.descendingIterator();
						DatiFamigliaPercorsoLocalita dfpl;
						DatiPercorsoLocalita dpl = null;
						DatiPercorsoLocalita dplPrec = null;
						LinkedList<DatiPercorsoLocalita> percorso = new LinkedList<>();
						while (iDFPL.hasNext()) {
							dfpl = iDFPL.next();
							dpl = new DatiPercorsoLocalita();

							// pcl
							dpl.idLocalita = dfpl.idLocalita;
							dpl.idTreno = idTreno;
							// Renumbers passages from the reversed end: on a five-stop path,
							// family passage 5 becomes 1 and passage 1 becomes 5.
							dpl.passaggio = ldfpl.size() - dfpl.passaggio + 1;

							// passy
							for (DatiTimetable datiTT : listTimetable) {
								// Inverse rows keep their 100000 offsets, so both the family id
								// and the encoded train id are compared with 100000 added.
								if (datiTT.idFamiglia==(idFamiglia+100000) && datiTT.idTreno==(corsa*1000000+idFamiglia + 100000) && datiTT.passaggio==dpl.passaggio){
									dpl.idBinarioPiazzamento = datiTT.idBinario;
									dpl.oraArrivo = datiTT.oraArrivo;
									dpl.oraPartenza = datiTT.oraPartenza;
									dpl.tipoPassaggio = datiTT.oraPartenza==datiTT.oraArrivo?TipoPassaggio.TRANSITO:TipoPassaggio.FERMATA;
								}
							}

							// pca
							if (dplPrec != null && dfpl.datiFamigliaPercorsoArco != null) {
								dplPrec.datiPercorsoArco = new DatiPercorsoArco();
								dplPrec.datiPercorsoArco.idTreno = idTreno;
								dplPrec.datiPercorsoArco.passaggio = dplPrec.passaggio;
								dplPrec.datiPercorsoArco.idArco = dfpl.datiFamigliaPercorsoArco.idArcoInverso;
							}

							dplPrec = dpl;
							percorso.addLast(dpl);
						}
						interfacciaOrario.getTreni().setPercorsoTreno(idTreno, percorso);
						interfacciaOrario.getTreni().setPeriodicitaTrenoDefault(idTreno);
					} catch (VincoloOrarioException | PermessiException | NoTrainSetDefinedException ex) {
						TrenoOptionPane.showMessageDialog(this, ex.getMessage(), 2);
						ex.printStackTrace();
					}
				}
			}
		}
	}

	private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {
		close();
	}

	private void formWindowClosing(java.awt.event.WindowEvent evt) {
		close();
	}

	@Override
	public void dataRefreshed(DataRefreshedList dataRefreshedList) {
	}

	@Override
	public void aggiornaBottoneSalva() {
		
	}
	
	/**
	 * Releases the timetable interface and saves the field values before disposing of the window.
	 */
	public void close() {
		super.closeTrenoFrame();
		InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
		salvaDati();
		this.dispose();
	}

	@SuppressWarnings("unused")
	private void addEvent(String string) {
		// Writes the message to standard output only.
		System.out.println(string);
	}
}
