/*
 * Shows a dialog that collects the options for importing a RailML file into the timetable, saves
 * and restores those options, and runs the import on a separate thread. Pressing OK starts
 * ThreadImportazione, which calls importa. importa checks the file and opens the event log. It
 * then builds an InformazioniImportazione11QR from the controls and the result of
 * RailMLScanner11QR.scan, and passes it to RailMLReader11QR.importa. Closing or cancelling sets
 * isAnnullato on the run's info object, which is kept in ii11QR. When the run ends, a summary with
 * the counters in ii11QR.out is shown, the window is unlocked, threadImportazione is cleared and
 * any log file is closed. The combo of default categories is rebuilt whenever the type code
 * changes, using a description-to-id map built once per type code.
 */
package com.cymelia.railml;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.SimpleFilter;
import com.cymelia.fondamentali.TreeParserLog2;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.railml.struttureRailML10.TimetablePeriod;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiTipoCodice;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * Builds on FinestraImportazioneRailML and drives its loading-state and cancellation methods
 * (setInCaricamento, setIndeterminate, setAnnullabile, setMessaggio, sblocca, annullaTask) during
 * an import.
 */
public class RailMLImportQR extends FinestraImportazioneRailML implements AcceleratedWindow, TimetableRefreshable {

	/**
	 * Holds the same text that is written out literally as the key of the saved-values maps used
	 * below.
	 */
	private static final String nomeModulo = "RailMLImportQR";
	/**
	 * Riferimento al TrenoBase per la gestione dei dati e le funzioni comuni.
	 */
	private TrenoBase trenoBase;
	/**
	 * Istanza del server di interfaccia con i dati.
	 */
	private InterfacciaOrario interfacciaOrario;
	/**
	 * Raccolta stringhe.
	 */
	private ResourceBundle testi;
	/** Mappa delle descrizioni per ogni categoria per ogni tipo codice*/
	private HashMap<IDatiTipoCodice, TreeMap<String, Integer>> mapDescrizioneCategorie = new HashMap<IDatiTipoCodice, TreeMap<String, Integer>>();
	/** Identifica il thread da usare per compiere l'importazione*/
	private ThreadImportazione threadImportazione = null;
	/** Tiene traccia degli eventi durante l'importazione.*/
	private TreeParserLog2 log;
	/** Se diverso da null, la sua esistenza indica che il log si deve scrivere su un file esterno.*/
	private PrintStream logStream = null;
	/** Memorizza l'ultimo tipo codice scelto per 1.0 per gestire automaticamente il passaggio da uno all'altro.*/
	private IDatiTipoCodice ultimoTipoCodiceCategoria10 = null;
	/** Memorizza l'ultimo tipo codice scelto per 2.2 per gestire automaticamente il passaggio da uno all'altro.*/
	private IDatiTipoCodice ultimoTipoCodiceCategoria22 = null;
	/** Usato per ottenere il percento del punteggio.*/
	private DecimalFormat floatFormatter = new DecimalFormat("#0.0");
	/** Le informazioni sull'importazione in corso per RailML11QR.*/
	private InformazioniImportazione11QR ii11QR = null;
	/**
	 * Possibili valori del filtro per source.
	 */
	protected static enum Source {

		/**
		 * These constant names are exactly the strings in the model of jComboBoxSource10, so
		 * Source.valueOf can turn the selected item straight into a constant.
		 */
		planned, actual, calculated
	}
	private javax.swing.ButtonGroup buttonGroup1;
	private javax.swing.ButtonGroup buttonGroup2;
	private javax.swing.ButtonGroup buttonGroup3;
	private javax.swing.ButtonGroup buttonGroup4;
	private javax.swing.ButtonGroup buttonGroup5;
	private javax.swing.ButtonGroup buttonGroup6;
	private javax.swing.JButton jButtonAnnulla;
	private javax.swing.JButton jButtonFileLog;
	private javax.swing.JButton jButtonOK;
	private javax.swing.JButton jButtonSfogliaFile;
	private javax.swing.JCheckBox jCheckBoxAutoTipoCodice10;
	private javax.swing.JCheckBox jCheckBoxFiltraPerSource10;
	private javax.swing.JCheckBox jCheckBoxForzaBeginEndFermate10;
	private javax.swing.JCheckBox jCheckBoxForzaBeginEndTransiti10;
	private javax.swing.JCheckBox jCheckBoxForzaImportFamiglieSenzaPeriodicita10;
	private javax.swing.JCheckBox jCheckBoxForzaImportTreniSenzaCategoria10;
	private javax.swing.JCheckBox jCheckBoxImportOnePerWeekday;
	private javax.swing.JCheckBox jCheckBoxImportaFamiglie10;
	private javax.swing.JCheckBox jCheckBoxImportaPeriodicita10;
	private javax.swing.JCheckBox jCheckBoxUsaFileLog;
	/**
	 * Lists the category descriptions of the type code last chosen in jComboBoxTipoCodice10;
	 * aggiornaCategoriaDefault10 empties and refills it.
	 */
	private javax.swing.JComboBox<String> jComboBoxCategoriaPredefinita10;
	/**
	 * Filled once in the constructor with the full service names in case-insensitive order; the
	 * selected name is turned back into an id through the same map from getNomiCompletiServizi.
	 */
	private javax.swing.JComboBox<String> jComboBoxPeriodicitaFamigliaPredefinita10;
	private javax.swing.JComboBox<String> jComboBoxSource10;
	/**
	 * Item i is the description of getTipiCodice().get(i), because riempiComboBoxTipiCodice adds
	 * them in list order; getTipoCodice11QR relies on that to turn the selected index back into a
	 * type code.
	 */
	private javax.swing.JComboBox<String> jComboBoxTipoCodice10;
	private javax.swing.JLabel jLabelNomeFile;
	private javax.swing.JLabel jLabelTipoCodice10;
	private javax.swing.JPanel jPanel1;
	private javax.swing.JPanel jPanel2;
	/**
	 * Path of the text file that receives the event log when jCheckBoxUsaFileLog is selected.
	 */
	private com.cymelia.fondamentali.PlaceHolderTextField placeHolderTextFieldFileLog;
	/**
	 * Path of the RailML file to import; it is trimmed before it is checked and used.
	 */
	private com.cymelia.fondamentali.PlaceHolderTextField placeHolderTextFieldNomeFile;

	/**
	 * Creates new form RailMLImport
	 */
	public RailMLImportQR() {
		// This constructor only builds the components: testi, trenoBase and interfacciaOrario stay
		// null, so no texts, lists or saved values are loaded.
		initComponents();
	}

	/**
	 *
	 * @param tb Riferimento al TrenoBase per la gestione dei dati e le funzioni
	 * comuni.
	 */
	public RailMLImportQR(TrenoBase tb) {

		trenoBase = tb;
		// The interface obtained for this window is given back in close() through
		// releaseInterfacciaOrario(this).
		interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);

		try {

			// If the bundle or its VersioneProgramma key is missing, or the version differs from
			// TrenoMain.versioneProgramma, the whole program ends with status 0 before any
			// component is built.
			testi = ResourceBundle.getBundle("com.cymelia.railml.testi", TrenoMain.lingua);
			if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
				System.exit(0);
			}
		} catch (MissingResourceException e) {
			System.exit(0);
		}

		// The components must exist before any combo is filled below.
		initComponents();
		// Maps each full service name to its id; generaInformazioniImportazione11QR reads the same
		// map to turn the chosen name back into an id.
		Map<String, Integer> mapNomiServizi = interfacciaOrario.getPeriodicita().getNomiCompletiServizi();

		/* Per far apparire in ordine le periodicità. */
		TreeSet<String> ts = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		// Because of the case-insensitive order, names that differ only in case become a single
		// entry: with "Feriale" and "feriale" only the first one added stays in the combo.
		ts.addAll(mapNomiServizi.keySet());

		for (String descr : ts) {
			jComboBoxPeriodicitaFamigliaPredefinita10.addItem(descr);
		}

		// The order matters: the type-code combo and the category map must be filled before
		// caricaDati selects the saved type code, because that selection refills the category
		// combo from the map.
		caricaTesti();
		riempiComboBoxTipiCodice();
		caricaDati();

		/* Inibisce i comandi incompatibili. */
		jCheckBoxAutoTipoCodice10ItemStateChanged(null);
		jCheckBoxFiltraPerSource10ItemStateChanged(null);
		jCheckBoxForzaImportTreniSenzaCategoria10ItemStateChanged(null);
		// This handler also calls the handler for families without periodicity, so the periodicity
		// combo is updated here too.
		jCheckBoxImportaFamiglie10ItemStateChanged(null);
		jCheckBoxForzaBeginEndFermate10ItemStateChanged(null);
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	@SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
	private void initComponents() {

		buttonGroup1 = new javax.swing.ButtonGroup();
		buttonGroup2 = new javax.swing.ButtonGroup();
		buttonGroup3 = new javax.swing.ButtonGroup();
		buttonGroup4 = new javax.swing.ButtonGroup();
		buttonGroup5 = new javax.swing.ButtonGroup();
		buttonGroup6 = new javax.swing.ButtonGroup();
		jButtonSfogliaFile = new javax.swing.JButton();
		placeHolderTextFieldNomeFile = new com.cymelia.fondamentali.PlaceHolderTextField();
		jLabelNomeFile = new javax.swing.JLabel();
		jButtonOK = new javax.swing.JButton();
		jButtonAnnulla = new javax.swing.JButton();
		jButtonFileLog = new javax.swing.JButton();
		placeHolderTextFieldFileLog = new com.cymelia.fondamentali.PlaceHolderTextField();
		jCheckBoxUsaFileLog = new javax.swing.JCheckBox();
		jPanel1 = new javax.swing.JPanel();
		jPanel2 = new javax.swing.JPanel();
		jComboBoxTipoCodice10 = new javax.swing.JComboBox<>();
		jLabelTipoCodice10 = new javax.swing.JLabel();
		jCheckBoxImportaPeriodicita10 = new javax.swing.JCheckBox();
		jCheckBoxImportaFamiglie10 = new javax.swing.JCheckBox();
		jCheckBoxForzaBeginEndFermate10 = new javax.swing.JCheckBox();
		jCheckBoxForzaBeginEndTransiti10 = new javax.swing.JCheckBox();
		jCheckBoxFiltraPerSource10 = new javax.swing.JCheckBox();
		jComboBoxSource10 = new javax.swing.JComboBox<>();
		jCheckBoxAutoTipoCodice10 = new javax.swing.JCheckBox();
		jCheckBoxForzaImportTreniSenzaCategoria10 = new javax.swing.JCheckBox();
		jComboBoxCategoriaPredefinita10 = new javax.swing.JComboBox<>();
		jCheckBoxForzaImportFamiglieSenzaPeriodicita10 = new javax.swing.JCheckBox();
		jComboBoxPeriodicitaFamigliaPredefinita10 = new javax.swing.JComboBox<>();
		jCheckBoxImportOnePerWeekday = new javax.swing.JCheckBox();

		// Disposal also happens in close(), which the windowClosing listener runs first to cancel,
		// save and release resources.
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setResizable(false);
		addWindowListener(new java.awt.event.WindowAdapter() {
			@Override
			public void windowClosing(java.awt.event.WindowEvent evt) {
				formWindowClosing(evt);
			}
		});

		jButtonSfogliaFile.setText("jButton1");
		jButtonSfogliaFile.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonSfogliaFileActionPerformed(evt);
			}
		});

		jLabelNomeFile.setText("jLabel1");

		jButtonOK.setText("jButton2");
		jButtonOK.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonOKActionPerformed(evt);
			}
		});

		jButtonAnnulla.setText("jButton3");
		jButtonAnnulla.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonAnnullaActionPerformed(evt);
			}
		});

		jButtonFileLog.setText("jButton4");
		jButtonFileLog.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonFileLogActionPerformed(evt);
			}
		});

		jCheckBoxUsaFileLog.setText("jCheckBox1");

		jPanel1.setBorder(javax.swing.BorderFactory.createEtchedBorder());
		// The card layout holds a single card, jPanel2, with all the import options.
		jPanel1.setLayout(new java.awt.CardLayout());

		jComboBoxTipoCodice10.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jComboBoxTipoCodice10ActionPerformed(evt);
			}
		});

		jLabelTipoCodice10.setText("jLabel2");

		jCheckBoxImportaPeriodicita10.setText("jCheckBox2");

		jCheckBoxImportaFamiglie10.setText("jCheckBox4");
		jCheckBoxImportaFamiglie10.addItemListener(new java.awt.event.ItemListener() {
			@Override
			public void itemStateChanged(java.awt.event.ItemEvent evt) {
				jCheckBoxImportaFamiglie10ItemStateChanged(evt);
			}
		});

		jCheckBoxForzaBeginEndFermate10.setText("jCheckBox5");
		jCheckBoxForzaBeginEndFermate10.addItemListener(new java.awt.event.ItemListener() {
			@Override
			public void itemStateChanged(java.awt.event.ItemEvent evt) {
				jCheckBoxForzaBeginEndFermate10ItemStateChanged(evt);
			}
		});

		jCheckBoxForzaBeginEndTransiti10.setText("jCheckBox6");

		jCheckBoxFiltraPerSource10.setText("jCheckBox7");
		jCheckBoxFiltraPerSource10.addItemListener(new java.awt.event.ItemListener() {
			@Override
			public void itemStateChanged(java.awt.event.ItemEvent evt) {
				jCheckBoxFiltraPerSource10ItemStateChanged(evt);
			}
		});

		// These strings must stay equal to the names of the Source constants for the valueOf call
		// in generaInformazioniImportazione11QR.
		jComboBoxSource10.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "planned", "actual", "calculated" }));

		jCheckBoxAutoTipoCodice10.setText("jCheckBox17");
		jCheckBoxAutoTipoCodice10.addItemListener(new java.awt.event.ItemListener() {
			@Override
			public void itemStateChanged(java.awt.event.ItemEvent evt) {
				jCheckBoxAutoTipoCodice10ItemStateChanged(evt);
			}
		});

		jCheckBoxForzaImportTreniSenzaCategoria10.setText("jCheckBox16");
		jCheckBoxForzaImportTreniSenzaCategoria10.addItemListener(new java.awt.event.ItemListener() {
			@Override
			public void itemStateChanged(java.awt.event.ItemEvent evt) {
				jCheckBoxForzaImportTreniSenzaCategoria10ItemStateChanged(evt);
			}
		});

		jCheckBoxForzaImportFamiglieSenzaPeriodicita10.setText("jCheckBox1");
		jCheckBoxForzaImportFamiglieSenzaPeriodicita10.addItemListener(new java.awt.event.ItemListener() {
			@Override
			public void itemStateChanged(java.awt.event.ItemEvent evt) {
				jCheckBoxForzaImportFamiglieSenzaPeriodicita10ItemStateChanged(evt);
			}
		});

		jCheckBoxImportOnePerWeekday.setText("jCheckBox1");

		javax.swing.GroupLayout jPanel2Layout = new javax.swing.GroupLayout(jPanel2);
		jPanel2.setLayout(jPanel2Layout);
		jPanel2Layout.setHorizontalGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(jPanel2Layout.createSequentialGroup().addContainerGap()
						.addGroup(jPanel2Layout
								.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
								.addComponent(jCheckBoxImportOnePerWeekday)
								.addComponent(jCheckBoxAutoTipoCodice10)
								.addGroup(jPanel2Layout.createSequentialGroup()
										.addComponent(jComboBoxTipoCodice10, javax.swing.GroupLayout.PREFERRED_SIZE, 160, javax.swing.GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(jLabelTipoCodice10))
								.addComponent(jCheckBoxImportaPeriodicita10)
								.addComponent(jCheckBoxImportaFamiglie10)
								.addComponent(jCheckBoxForzaImportTreniSenzaCategoria10)
								.addGroup(jPanel2Layout.createSequentialGroup()
										.addComponent(jCheckBoxFiltraPerSource10)
										.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(jComboBoxSource10, javax.swing.GroupLayout.PREFERRED_SIZE, 130, javax.swing.GroupLayout.PREFERRED_SIZE))
								.addComponent(jCheckBoxForzaBeginEndFermate10)
								.addGroup(jPanel2Layout.createSequentialGroup()
										.addGap(21, 21, 21)
										.addGroup(jPanel2Layout
												.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
												.addComponent(jCheckBoxForzaImportFamiglieSenzaPeriodicita10)
												.addGroup(jPanel2Layout.createSequentialGroup()
														.addGap(21, 21, 21)
														.addComponent(jComboBoxPeriodicitaFamigliaPredefinita10, javax.swing.GroupLayout.PREFERRED_SIZE, 190, javax.swing.GroupLayout.PREFERRED_SIZE))
												.addComponent(jComboBoxCategoriaPredefinita10, javax.swing.GroupLayout.PREFERRED_SIZE, 130, javax.swing.GroupLayout.PREFERRED_SIZE)
												.addComponent(jCheckBoxForzaBeginEndTransiti10)))).addContainerGap(74, Short.MAX_VALUE)));
		jPanel2Layout.setVerticalGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(jPanel2Layout.createSequentialGroup().addContainerGap()
						.addComponent(jCheckBoxAutoTipoCodice10)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
								.addComponent(jComboBoxTipoCodice10, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
								.addComponent(jLabelTipoCodice10))
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(jCheckBoxImportaPeriodicita10)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jCheckBoxImportaFamiglie10)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jCheckBoxForzaImportFamiglieSenzaPeriodicita10)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jComboBoxPeriodicitaFamigliaPredefinita10, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jCheckBoxForzaImportTreniSenzaCategoria10)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jComboBoxCategoriaPredefinita10, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jCheckBoxForzaBeginEndFermate10)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jCheckBoxForzaBeginEndTransiti10)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
								.addComponent(jCheckBoxFiltraPerSource10)
								.addComponent(jComboBoxSource10, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jCheckBoxImportOnePerWeekday)
						.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

		jPanel1.add(jPanel2, "card2");

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup().addContainerGap()
						.addGroup(layout
								.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
								.addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addGroup(layout.createSequentialGroup()
										.addComponent(jLabelNomeFile)
										.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(placeHolderTextFieldNomeFile, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
										.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(jButtonSfogliaFile))
								.addGroup(layout.createSequentialGroup()
										.addComponent(jButtonOK)
										.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
										.addComponent(jButtonAnnulla))
								.addGroup(javax.swing.GroupLayout.Alignment.TRAILING,
										layout.createSequentialGroup()
												.addComponent(jCheckBoxUsaFileLog)
												.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
												.addComponent(placeHolderTextFieldFileLog, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
												.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
												.addComponent(jButtonFileLog)))
						.addContainerGap()));
		layout.setVerticalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup().addContainerGap()
						.addGroup(layout
								.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
								.addComponent(jButtonSfogliaFile)
								.addComponent(placeHolderTextFieldNomeFile, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
								.addComponent(jLabelNomeFile))
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
								.addComponent(jButtonFileLog)
								.addComponent(placeHolderTextFieldFileLog, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
								.addComponent(jCheckBoxUsaFileLog))
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
								.addComponent(jButtonOK)
								.addComponent(jButtonAnnulla))
						.addContainerGap()));

		// Sizes the non-resizable window to the preferred sizes of the layouts above.
		pack();
	}// </editor-fold>//GEN-END:initComponents

	/** Chiude la finestra.
	 * @param evt
	 */
private void formWindowClosing(java.awt.event.WindowEvent evt) {// GEN-FIRST:event_formWindowClosing

	// Closing the window takes the same path as the Annulla button, so an import in progress is
	// marked as cancelled and the options are saved.
	close();
}// GEN-LAST:event_formWindowClosing

/** Se non c'è già un'importazione in corso, la esegue in un thread distinto.
 * @param evt
 */
private void jButtonOKActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_jButtonOKActionPerformed

	// threadImportazione is not null while an import runs and is set back to null in the finally
	// block of importa, so a second press of OK during a run is ignored.
	if (threadImportazione != null) {
		return;
	}

	// The import, including its dialogs, runs on this new thread and not on the thread that
	// delivered the button event.
	threadImportazione = new ThreadImportazione(this);
	threadImportazione.start();
}// GEN-LAST:event_jButtonOKActionPerformed

/**
 * @param evt
 */
private void jButtonSfogliaFileActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_jButtonSfogliaFileActionPerformed

	// Both the RailML filter for .xml and .rml and the accept-all filter are offered.
	JFileChooser jfc = new JFileChooser();
	jfc.setAcceptAllFileFilterUsed(true);
	jfc.setDialogTitle(testi.getString("RailMLImport.selezionaFile"));
	jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
	FileFilter filter = new SimpleFilter(".xml", ".rml");
	jfc.setFileFilter(filter);

	// The last folder is kept as a File in trenoBase's saved values under "Directory"; when
	// nothing is stored, the chooser opens at its own default folder.
	if (trenoBase.getValoriSalvati("RailMLImportQR").get("Directory") != null) {
		jfc.setCurrentDirectory((File) trenoBase.getValoriSalvati("RailMLImportQR").get("Directory"));
	}

	int response = jfc.showOpenDialog(this);
	if (response == JFileChooser.APPROVE_OPTION) {
		placeHolderTextFieldNomeFile.setText(jfc.getSelectedFile().getPath());
		// The parent folder of the chosen file is stored, so the next browse starts where this
		// file was found.
		trenoBase.getValoriSalvati("RailMLImportQR").put("Directory", jfc.getSelectedFile().getParentFile());
	}
}// GEN-LAST:event_jButtonSfogliaFileActionPerformed

/**
 * @param evt
 */
private void jButtonAnnullaActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_jButtonAnnullaActionPerformed

	close();
}// GEN-LAST:event_jButtonAnnullaActionPerformed

/** Permette di scegliere un file testo dove scrivere il log degli eventi.
 * @param evt
 */
private void jButtonFileLogActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_jButtonFileLogActionPerformed

	final JFileChooser chooser = new JFileChooser();
	// Reads the entry that caricaDati creates in the constructor; when "logDir" is absent, the
	// chooser starts from the current directory ".".
	String logDir = (String) TrenoMain.defaultData.salvataggi.get("RailMLImportQR").getOrDefault("logDir", ".");
	chooser.setCurrentDirectory(new File(logDir));
	chooser.setDialogTitle(testi.getString("RailMLImport.fileLog"));
	chooser.setAcceptAllFileFilterUsed(false);

	if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
		// Only the path is recorded here; the file is created or opened in inizializzaLog at the
		// start of an import, and only if jCheckBoxUsaFileLog is selected.
		placeHolderTextFieldFileLog.setText(chooser.getSelectedFile().toString());
		// The full path of the chosen file is stored as a String, matching the String cast used
		// when it is read back above.
		TrenoMain.defaultData.salvataggi.get("RailMLImportQR").put("logDir", chooser.getSelectedFile().toString());
	}
}// GEN-LAST:event_jButtonFileLogActionPerformed

/** Abilita o disabilita la combo che deve indicare la periodicità predefinita per le famiglie senza periodicità.
 * @param evt
 */
private void jCheckBoxForzaImportFamiglieSenzaPeriodicita10ItemStateChanged(java.awt.event.ItemEvent evt) {// GEN-FIRST:event_jCheckBoxForzaImportFamiglieSenzaPeriodicita10ItemStateChanged

	// The combo is enabled only when both boxes are selected, the same condition that sets
	// forzaImportazioneFamiglieSenzaPeriodicita when the import options are built.
	jComboBoxPeriodicitaFamigliaPredefinita10.setEnabled(jCheckBoxForzaImportFamiglieSenzaPeriodicita10.isSelected() && jCheckBoxImportaFamiglie10.isSelected());
}// GEN-LAST:event_jCheckBoxForzaImportFamiglieSenzaPeriodicita10ItemStateChanged

/** Abilita o disabilita la combo che deve indicare la categoria predefinita per i treni senza categoria.
 * @param evt
 */
private void jCheckBoxForzaImportTreniSenzaCategoria10ItemStateChanged(java.awt.event.ItemEvent evt) {// GEN-FIRST:event_jCheckBoxForzaImportTreniSenzaCategoria10ItemStateChanged

	// With the box cleared the combo is disabled, and its selection is not read when the import
	// options are built.
	jComboBoxCategoriaPredefinita10.setEnabled(jCheckBoxForzaImportTreniSenzaCategoria10.isSelected());
}// GEN-LAST:event_jCheckBoxForzaImportTreniSenzaCategoria10ItemStateChanged

/** Abilita o disabilita la combo per la scelta del tipo codice.
 * @param evt
 */
private void jCheckBoxAutoTipoCodice10ItemStateChanged(java.awt.event.ItemEvent evt) {// GEN-FIRST:event_jCheckBoxAutoTipoCodice10ItemStateChanged

	// With automatic selection the type code comes from the scan, so the manual combo is disabled.
	jComboBoxTipoCodice10.setEnabled(!jCheckBoxAutoTipoCodice10.isSelected());
}// GEN-LAST:event_jCheckBoxAutoTipoCodice10ItemStateChanged

/** Abilita o disabilita la combo per scegliere la source da filtrare.
 * @param evt
 */
private void jCheckBoxFiltraPerSource10ItemStateChanged(java.awt.event.ItemEvent evt) {// GEN-FIRST:event_jCheckBoxFiltraPerSource10ItemStateChanged

	// When filtering is off, the source passed to the import is null.
	jComboBoxSource10.setEnabled(jCheckBoxFiltraPerSource10.isSelected());
}// GEN-LAST:event_jCheckBoxFiltraPerSource10ItemStateChanged

/** abilita/disabilita il forza begin end transiti
 * @param evt
 */
private void jCheckBoxForzaBeginEndFermate10ItemStateChanged(java.awt.event.ItemEvent evt) {// GEN-FIRST:event_jCheckBoxForzaBeginEndFermate10ItemStateChanged

	// The transit option is enabled only while the stop option is selected; its own checked state
	// is left as it is.
	jCheckBoxForzaBeginEndTransiti10.setEnabled(jCheckBoxForzaBeginEndFermate10.isSelected());
}// GEN-LAST:event_jCheckBoxForzaBeginEndFermate10ItemStateChanged

	/** abilita/disabilita il forza importazione famiglie senza periodicità e aggiorna la combo delle periodicità
	 * @param evt
	 */
	private void jCheckBoxImportaFamiglie10ItemStateChanged(java.awt.event.ItemEvent evt) {// GEN-FIRST:event_jCheckBoxImportaFamiglie10ItemStateChanged

		// Disabling the nested box does not clear it; the combo handler below and the options
		// built for the import both also require jCheckBoxImportaFamiglie10 to be selected.
		jCheckBoxForzaImportFamiglieSenzaPeriodicita10.setEnabled(jCheckBoxImportaFamiglie10.isSelected());
		jCheckBoxForzaImportFamiglieSenzaPeriodicita10ItemStateChanged(null);
	}// GEN-LAST:event_jCheckBoxImportaFamiglie10ItemStateChanged

/** Aggiorna la combo delle categorie predefinite per includere quelle nuove.
 * @param evt
 */
private void jComboBoxTipoCodice10ActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_jComboBoxTipoCodice10ActionPerformed

	// The type code is found by the description shown in the combo, the same text
	// riempiComboBoxTipiCodice added for it.
	IDatiTipoCodice tipoCodice = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceDaNome(jComboBoxTipoCodice10.getSelectedItem().toString());

	if (tipoCodice != null) {
		// The previous type code is passed so that the category selected under it can be found
		// again under the new one.
		aggiornaCategoriaDefault10(ultimoTipoCodiceCategoria10, tipoCodice);
	}

	// Stored even when the lookup returns null, so the next switch and
	// generaInformazioniImportazione11QR know which type code's descriptions the category combo
	// lists.
	ultimoTipoCodiceCategoria10 = tipoCodice;
}// GEN-LAST:event_jComboBoxTipoCodice10ActionPerformed

	/**
	 * Esegue l'importazione.
	 */
	private void importa() {

		try {

			// Runs on ThreadImportazione; every early return below still passes through the
			// finally block, which unlocks the window and clears threadImportazione.
			String fileRailML = placeHolderTextFieldNomeFile.getText().trim();

			// An empty, missing or unreadable path stops the import before the log is opened;
			// ii11QR is still null then, so no summary is shown.
			if (fileRailML.isEmpty() || !new File(fileRailML).exists() || !new File(fileRailML).canRead()) {
				TrenoOptionPane.showMessageDialog(this,
						testi.getString("RailMLImport.fileRailMLNonValido"),
						testi.getString("RailMLImport.fileRailMLNonValidoTitolo"),
						2);
				return;
			}

			// The log is opened before the first event can be recorded.
			inizializzaLog();
			setInCaricamento(testi.getString("RailMLImport.importazioneInCorso"));
			setIndeterminate(true);
			setAnnullabile(false);

			// False means the options were not completed (a dialog was cancelled or a field was
			// missing) or the reader returned false.
			if (!importaRailML11QR()) {
				return;
			}
		} finally {

			// A summary appears only when the options were built, since ii11QR is set only by
			// importaRailML11QR. The counters come from ii11QR.out, and isAnnullato, set by
			// annullaTask, selects the cancelled or the completed message.
			if (ii11QR != null) {

				if (ii11QR.isAnnullato) {
					TrenoOptionPane.showMessageDialog(this,
							MessageFormat.format(testi.getString("RailMLImport.annullato"), ii11QR.out.importati, ii11QR.out.nonImportati),
							testi.getString("RailMLImport.annullatoTitolo"), 3);
				} else {
					TrenoOptionPane.showMessageDialog(this,
							MessageFormat.format(testi.getString("RailMLImport.completato"), ii11QR.out.importati, ii11QR.out.nonImportati),
							testi.getString("RailMLImport.completatoTitolo"), 3);
				}

				// Cleared so that a later annullaTask and the next run do not see the info of this
				// run.
				ii11QR = null;
			}

			// Unlocking the window and clearing the thread field let OK start a new import.
			sblocca();
			threadImportazione = null;

			// The log file is closed however the import ends.
			if (logStream != null) {
				logStream.close();
			}
		}
	}

	/**
	 * The window has nothing to print or save, so print, save and aggiornaBottoneSalva are left
	 * empty.
	 */
	@Override
	public void print() {

	}

	@Override
	public void save() {

	}

	@Override
	public void close() {

		// Order: the frame closes, any running import is marked cancelled, the options are saved
		// while the controls still exist, and only then is the timetable interface released and
		// the window disposed. The import thread is not waited for.
		super.closeTrenoFrame();
		annullaTask();
		salvaDati();
		InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
		this.dispose();
	}

	/**
	 * Timetable refresh notifications change nothing in this window.
	 */
	@Override
	public void dataRefreshed(DataRefreshedList dataRefreshedList) {

	}

	@Override
	public void aggiornaBottoneSalva() {

	}

	/**
	 * With a log file open, only the message is written to it and tipoEvento is dropped. Otherwise
	 * the event goes to the in-memory log, which is created here if it does not exist yet.
	 */
	protected void addEvent(String tipoEvento, String messaggio) {

		if (logStream == null) {
			if (log == null) log = new TreeParserLog2();
			log.addEvent(tipoEvento, messaggio);
		} else {
			logStream.println(messaggio);
		}
	}

	/** Prova ad aprire il file di log.
	 */
	private void inizializzaLog() {

		// When the checkbox is cleared, control goes straight to the in-memory log at the end of
		// the method.
		if (jCheckBoxUsaFileLog.isSelected()) {

			File f = new File(placeHolderTextFieldFileLog.getText().trim());

			// A missing log file is created first. If it cannot be created or written, the events
			// are collected in the in-memory log instead.
			boolean scrivibile = true;
			if (!f.exists()) {
				try {
					f.createNewFile();
					// canWrite is checked only for a file created here; an existing file that
					// cannot be written makes the stream constructor below throw, and that
					// exception is caught.
					scrivibile = f.canWrite();
				} catch (IOException ex) {
					scrivibile = false;
				}
			}

			if (scrivibile) {
				try {
					// The stream is opened without append, so an existing log file is rewritten
					// from its start. Output is buffered and reaches the file when the stream is
					// closed in importa's finally block.
					logStream = new PrintStream(new BufferedOutputStream(new FileOutputStream(f.getAbsoluteFile())));
					// With the in-memory log cleared, addEvent sends every message to the file.
					log = null;
					return;
				} catch (IOException ex) {
					// Falls through to the in-memory log below.
				}
			}

		}

		// A new in-memory log is made for each run, so events from an earlier import are not mixed
		// in.
		logStream = null;
		log = new TreeParserLog2();
	}

	private void caricaDati() {

		// This creates the map entry that salvaDati and the log-file chooser later read without
		// checking.
		if (!TrenoMain.defaultData.salvataggi.containsKey("RailMLImportQR")) {
			TrenoMain.defaultData.salvataggi.put("RailMLImportQR", new HashMap<String, Object>());
		}

		Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get("RailMLImportQR");
		SalvataggiFrame.carica(this, valoriSalvati);

		// When a value is missing, most boxes default to selected; only the one-per-weekday
		// option, saved under "ImportOnePerDay", defaults to cleared. Stored values must be
		// Boolean for these casts.
		jCheckBoxAutoTipoCodice10.setSelected((Boolean) valoriSalvati.getOrDefault("autoTipoCodice10", true));
		// With nothing saved, the first key of getNomiTipiCodice is chosen, or null if that map is
		// empty. Setting the selection also runs jComboBoxTipoCodice10ActionPerformed, which fills
		// the category combo.
		jComboBoxTipoCodice10.setSelectedItem(valoriSalvati.getOrDefault("TipoCodice10", interfacciaOrario.getDatiComuni().getNomiTipiCodice().isEmpty() ? null : interfacciaOrario.getDatiComuni().getNomiTipiCodice().keySet().iterator().next()));
		jCheckBoxImportaPeriodicita10.setSelected((Boolean) valoriSalvati.getOrDefault("ImportaPeriodicita10", true));
		jCheckBoxImportaFamiglie10.setSelected((Boolean) valoriSalvati.getOrDefault("ImportaFamiglie10", true));
		jCheckBoxForzaBeginEndFermate10.setSelected((Boolean) valoriSalvati.getOrDefault("ForzaBeginEndFermate10", true));
		jCheckBoxForzaBeginEndTransiti10.setSelected((Boolean) valoriSalvati.getOrDefault("ForzaBeginEndTransiti10", true));
		jCheckBoxFiltraPerSource10.setSelected((Boolean) valoriSalvati.getOrDefault("FiltraPerSource10", true));
		// Without a saved value the source filter starts at "planned".
		jComboBoxSource10.setSelectedItem(valoriSalvati.getOrDefault("Source10", Source.planned.toString()));
		jCheckBoxForzaImportTreniSenzaCategoria10.setSelected((Boolean) valoriSalvati.getOrDefault("ForzaImportTreniSenzaCategoria10", true));
		jCheckBoxForzaImportFamiglieSenzaPeriodicita10.setSelected((Boolean) valoriSalvati.getOrDefault("ForzaImportFamiglieSenzaPeriodicita10", true));
		// When no periodicity was saved, the combo keeps the selection it got when it was filled.
		if (valoriSalvati.containsKey("PeriodicitaFamigliaPredefinita10")) {
			jComboBoxPeriodicitaFamigliaPredefinita10.setSelectedItem(valoriSalvati.get("PeriodicitaFamigliaPredefinita10"));
		}
		jCheckBoxImportOnePerWeekday.setSelected((Boolean) valoriSalvati.getOrDefault("ImportOnePerDay", false));
	}

	private void salvaDati() {

		// The map was put in place by caricaDati when the window was built.
		Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get("RailMLImportQR");
		SalvataggiFrame.salva(this, valoriSalvati);

		if (null != jComboBoxTipoCodice10.getSelectedItem()) {
			valoriSalvati.put("TipoCodice10", jComboBoxTipoCodice10.getSelectedItem());
		}

		// Values are stored as Boolean objects and as the combos' selected items, which is what
		// the casts in caricaDati read back.
		valoriSalvati.put("autoTipoCodice10", jCheckBoxAutoTipoCodice10.isSelected());
		valoriSalvati.put("TipoCodice10", jComboBoxTipoCodice10.getSelectedItem());
		valoriSalvati.put("ImportaPeriodicita10", jCheckBoxImportaPeriodicita10.isSelected());
		valoriSalvati.put("ForzaImportTreniSenzaCategoria10", jCheckBoxForzaImportTreniSenzaCategoria10.isSelected());
		valoriSalvati.put("CategoriaPredefinita10", jComboBoxCategoriaPredefinita10.getSelectedItem());
		valoriSalvati.put("PeriodicitaFamigliaPredefinita10", jComboBoxPeriodicitaFamigliaPredefinita10.getSelectedItem());
		valoriSalvati.put("ImportaFamiglie10", jCheckBoxImportaFamiglie10.isSelected());
		valoriSalvati.put("ForzaBeginEndFermate10", jCheckBoxForzaBeginEndFermate10.isSelected());
		valoriSalvati.put("ForzaBeginEndTransiti10", jCheckBoxForzaBeginEndTransiti10.isSelected());
		valoriSalvati.put("ForzaImportFamiglieSenzaPeriodicita10", jCheckBoxForzaImportFamiglieSenzaPeriodicita10.isSelected());
		valoriSalvati.put("FiltraPerSource10", jCheckBoxFiltraPerSource10.isSelected());
		valoriSalvati.put("Source10", jComboBoxSource10.getSelectedItem());
		valoriSalvati.put("ImportOnePerDay", jCheckBoxImportOnePerWeekday.isSelected());
	}

	private void caricaTesti() {

		// Every key must be in the bundle loaded by the constructor; a missing one makes getString
		// throw MissingResourceException.
		setTitle(testi.getString("RailMLImport.titolo"));
		jLabelNomeFile.setText(testi.getString("RailMLImport.nomeFile"));
		placeHolderTextFieldNomeFile.setPlaceholder(testi.getString("RailMLImport.nomeFile"));
		jButtonSfogliaFile.setText(testi.getString("RailMLImport.sfoglia"));
		jButtonOK.setText(testi.getString("Generic.OK"));
		jButtonAnnulla.setText(testi.getString("Generic.Annulla"));
		jCheckBoxUsaFileLog.setText(testi.getString("RailMLImport.usaFileLog"));
		placeHolderTextFieldFileLog.setPlaceholder(testi.getString("RailMLImport.fileLog"));
		jButtonFileLog.setText(testi.getString("RailMLImport.sfogliaFileLog"));
		jCheckBoxAutoTipoCodice10.setText(testi.getString("RailMLImport.selezioneAutomaticaTipoCodice10"));
		jCheckBoxFiltraPerSource10.setText(testi.getString("RailMLImport.filtraPerSource10"));
		jCheckBoxForzaBeginEndFermate10.setText(testi.getString("RailMLImport.forzaInizioFineFermate10"));
		jCheckBoxForzaBeginEndTransiti10.setText(testi.getString("RailMLImport.forzaInizioFineTransiti10"));
		jCheckBoxForzaImportTreniSenzaCategoria10.setText(testi.getString("RailMLImport.forzaImportazioneTreniSenzaCategoria10"));
		jCheckBoxImportaFamiglie10.setText(testi.getString("RailMLImport.importaFamiglie10"));
		jCheckBoxImportaPeriodicita10.setText(testi.getString("RailMLImport.importaPeriodicita10"));
		jLabelTipoCodice10.setText(testi.getString("RailMLImport.tipoCodice10"));
		jCheckBoxForzaImportFamiglieSenzaPeriodicita10.setText(testi.getString("RailMLImport.forzaImportazioneFamigliaSenzaPeriodicita10"));
		jCheckBoxImportOnePerWeekday.setText(testi.getString("RailMLImport.importOnePerWeekday"));
	}

	private void riempiComboBoxTipiCodice() {

		// Also rebuilds the description-to-id map of every type code, and puts in a new map for
		// each one.
		jComboBoxTipoCodice10.removeAllItems();

		for (IDatiTipoCodice dtc : interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice()) {

			// Case-insensitive keys: if two categories have "IC" and "ic" as descriptions under
			// the same type code, one key remains and holds the id of the later category in
			// getCategorieOrdinate order.
			mapDescrizioneCategorie.put(dtc, new TreeMap<String, Integer>(String.CASE_INSENSITIVE_ORDER));

			for (IDatiCategoriaTreno dct : interfacciaOrario.getDatiComuni().getCategorieTreni().getCategorieOrdinate()) {

				String desc = dct.getDescrizione(dtc);
				// A category with no description for this type code cannot be chosen as the
				// default while this type code is selected.
				if (desc != null) {
					mapDescrizioneCategorie.get(dtc).put(desc, dct.getID());
				}
			}

			// The map entry for this type code is complete before its description enters the
			// combo, because a selection in that combo reads the map through
			// aggiornaCategoriaDefault10.
			jComboBoxTipoCodice10.addItem(dtc.getDescrizione());
		}
	}

	/**
	 * Keeps the same category chosen across a change of type code. The current description is
	 * turned into an id with the old type code's map, the combo is refilled with the new type
	 * code's descriptions, and the description of that id under the new type code is selected.
	 * Example: id 5 shown as "Regionale" under the old code and "R" under the new one; after the
	 * change "R" is selected.
	 */
	private void aggiornaCategoriaDefault10(IDatiTipoCodice ultimoTipoCodiceCategoria, IDatiTipoCodice tipoCodiceCategoria) {

		// Nothing is rebuilt while the type-code combo has no selection.
		if (jComboBoxTipoCodice10.getSelectedItem() != null) {

			Integer idSelezioneCategoria = null;

			// On the first change there is no previous type code, so no earlier choice is carried
			// over.
			if (ultimoTipoCodiceCategoria != null && jComboBoxCategoriaPredefinita10.getSelectedItem() != null) {
				idSelezioneCategoria = mapDescrizioneCategorie.get(ultimoTipoCodiceCategoria).get((String) jComboBoxCategoriaPredefinita10.getSelectedItem());
			}

			jComboBoxCategoriaPredefinita10.removeAllItems();

			for (String descr : mapDescrizioneCategorie.get(tipoCodiceCategoria).keySet()) {
				jComboBoxCategoriaPredefinita10.addItem(descr);
			}

			// When the previous description had no id, or the category has no description under
			// the new type code, the combo keeps the selection left by the refill.
			if (idSelezioneCategoria != null) {

				IDatiCategoriaTreno dct = interfacciaOrario.getDatiComuni().getCategorieTreni().getCategoriaTrenoDaID(idSelezioneCategoria);
				String desc = dct.getDescrizione(tipoCodiceCategoria);
				if (desc != null) {
					jComboBoxCategoriaPredefinita10.setSelectedItem(desc);
				}
			}
		}
	}

	/** Genera le informazioni per RailML11QR in base alle scelte compiute.
	 * @return Restituisce l'oggetto da passare a RailMLReader11QR; è null se i dati sono stati inseriti incompleti.
	 */
	private InformazioniImportazione11QR generaInformazioniImportazione11QR() {

		// Every run gets a new object. importaRailML11QR stores it in ii11QR so that cancellation
		// and the final summary can reach it.
		InformazioniImportazione11QR ii = new InformazioniImportazione11QR();
		ii.forzaBeginEndFermate = jCheckBoxForzaBeginEndFermate10.isSelected();
		ii.forzaBeginEndTransiti = jCheckBoxForzaBeginEndTransiti10.isSelected();
		ii.file = new File(placeHolderTextFieldNomeFile.getText().trim());
		ii.importaFamiglia = jCheckBoxImportaFamiglie10.isSelected();
		ii.importaPeriodicita = jCheckBoxImportaPeriodicita10.isSelected();
		// These three options have no control in this window and are always false here.
		ii.numeroTrenoDaID = false;
		ii.nomeArcoDaSection = false;
		ii.nomeBinarioStazioneDaInfo = false;
		// A null source means no filtering by source.
		ii.source = jCheckBoxFiltraPerSource10.isSelected() ? Source.valueOf((String) jComboBoxSource10.getSelectedItem()) : null;
		// The window and trenoBase go with the options, so the import code can reach this window
		// during the run.
		ii.rmi = this;
		ii.trenoBase = trenoBase;
		ii.isAnnullato = false;

		// The file is scanned before any question is asked, because the scan supplies the
		// timetable periods and the recognised type code used below.
		setMessaggio(testi.getString("RailMLImport.scansione"));
		InformazioniScan11QR is = RailMLScanner11QR.scan(interfacciaOrario, ii.file, ii.importaPeriodicita);

		// A failed scan ends the preparation after a message, and importa then shows no summary
		// because ii11QR is null.
		if (is == null) {
			TrenoOptionPane.showMessageDialog(this,
					testi.getString("RailMLImport.scanNonRiuscito"),
					testi.getString("RailMLImport.scanNonRiuscitoTitolo"),
					2);
			return null;
		}

		// The modal selection dialog appears only when the scan found more than one period. With
		// zero or one period, timetablePeriodID stays null. Closing the dialog without a choice
		// aborts the import.
		if (is.timetablePeriods.size() > 1) {
			SelezioneTimetablePeriodDialog10 stpd = new SelezioneTimetablePeriodDialog10(this, true, is.timetablePeriods.values(), testi, trenoBase);
			stpd.setVisible(true);

			if (stpd.timetablePeriod == null) {
				return null;
			}

			ii.timetablePeriodID = stpd.timetablePeriod;
		}

		// When the scan recognised no type code, the first configured one is used. The user
		// confirms it together with the match score, formatted with one decimal: 42.57 is shown as
		// "42.6".
		if (jCheckBoxAutoTipoCodice10.isSelected()) {

			if (is.tipoCodice11QR == null) {
				is.tipoCodice11QR = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice().get(0);
			}

			if (is.tipoCodice11QR != null) {

				String descrTipoCodice = is.tipoCodice11QR == null ? testi.getString("RailMLImport.nessuno") : is.tipoCodice11QR.getDescrizione();
				int res = TrenoOptionPane.showConfirmDialog(this,
						MessageFormat.format(testi.getString("RailMLImport.tipiCodiceRiconosciuti10"), descrTipoCodice, floatFormatter.format(is.numeroMatchPosID)),
						testi.getString("RailMLImport.tipiCodiceRiconosciutiTitolo10"),
						7,
						5);

				// Any answer other than 11 aborts the import before anything is read.
				if (res != 11) {
					return null;
				}
			}
		}

		// Automatic mode returns the scanned or fallback type code; otherwise the code picked in
		// the combo is used.
		ii.tipoCodice = getTipoCodice11QR(is);
		ii.forzaImportazioneTreniSenzaCategoria = jCheckBoxForzaImportTreniSenzaCategoria10.isSelected();

		// A default category is needed only when trains without a category are forced in; an empty
		// combo stops the import with a message.
		if (ii.forzaImportazioneTreniSenzaCategoria) {

			if (jComboBoxCategoriaPredefinita10.getSelectedItem() == null) {
				TrenoOptionPane.showMessageDialog(this,
						testi.getString("RailMLImport.categoriaNulla"),
						testi.getString("RailMLImport.categoriaNullaTitolo"),
						2);
				return null;
			}

			// The default category is looked up by its description under the type code whose
			// descriptions the combo currently lists.
			ii.idCategoriaPredefinita = mapDescrizioneCategorie.get(ultimoTipoCodiceCategoria10 != null ? ultimoTipoCodiceCategoria10 : ii.tipoCodice).get((String) jComboBoxCategoriaPredefinita10.getSelectedItem());
		}

		// Families without periodicity are forced in only when families are imported at all, the
		// same rule that enables the periodicity combo.
		ii.forzaImportazioneFamiglieSenzaPeriodicita = jCheckBoxForzaImportFamiglieSenzaPeriodicita10.isSelected() && jCheckBoxImportaFamiglie10.isSelected();

		if (ii.forzaImportazioneFamiglieSenzaPeriodicita) {

			if (jComboBoxPeriodicitaFamigliaPredefinita10.getSelectedItem() == null) {
				TrenoOptionPane.showMessageDialog(this,
						testi.getString("RailMLImport.periodicitaFamigliaNulla"),
						testi.getString("RailMLImport.periodicitaFamigliaNullaTitolo"),
						2);
				return null;
			}

			// The chosen full name is turned back into its service id with the map that filled
			// this combo in the constructor.
			ii.idServizioFamigliaPredefinita = interfacciaOrario.getPeriodicita().getNomiCompletiServizi().get((String) jComboBoxPeriodicitaFamigliaPredefinita10.getSelectedItem());
		}

		ii.importOnePerWeekday = jCheckBoxImportOnePerWeekday.isSelected();

		return ii;
	}

	/** Usa il tipo codice riconosciuto dalla scansione se è attiva la selezione automatica, altrimenti quello scelto nella combo. */
	private IDatiTipoCodice getTipoCodice11QR(InformazioniScan11QR is) {

		// The scan result is used in automatic mode or when the combo has no selection (index -1);
		// otherwise combo index 2, for example, gives getTipiCodice().get(2).
		if (is != null && (jCheckBoxAutoTipoCodice10.isSelected() || jComboBoxTipoCodice10.getSelectedIndex() < 0)) {
			return is.tipoCodice11QR;
		}

		return interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice().get(jComboBoxTipoCodice10.getSelectedIndex());
	}

	/**
	 * Holds what the scan found: the recognised type code (null when none), the match score shown
	 * as a percentage in the confirmation dialog, and the timetable periods whose values are
	 * offered for selection.
	 */
	protected static class InformazioniScan11QR {

		IDatiTipoCodice tipoCodice11QR;
		float numeroMatchPosID = 0.f;
		Map<String, TimetablePeriod> timetablePeriods = new HashMap<String, TimetablePeriod>();
	}

	private boolean importaRailML11QR() {

		// Stored in the field before the read starts, so annullaTask can mark it and importa's
		// finally block can report its counters.
		ii11QR = generaInformazioniImportazione11QR();

		if (ii11QR == null) {
			return false;
		}

		setMessaggio(testi.getString("RailMLImport.importazione"));
		// The reader's result becomes the result of the whole import step.
		return RailMLReader11QR.importa(interfacciaOrario, ii11QR, this);
	}

	@Override
	public void annullaTask() {

		// The parent's cancellation runs first; the flag then marks the current run, if there is
		// one, and importa reads it to choose the cancelled message.
		super.annullaTask();

		if (ii11QR != null) {
			ii11QR.isAnnullato = true;
		}
	}

	/**
	 * Counts of imported and not imported items, shown in the final summary message.
	 */
	protected static class Out {

		int importati, nonImportati;
	}

	/**
	 * Carries every option of one run from this window to RailMLReader11QR.importa, together with
	 * the cancellation flag and the counters it reports back.
	 */
	protected static class InformazioniImportazione11QR {

		IDatiTipoCodice tipoCodice;
		boolean importaPeriodicita, isAnnullato;
		boolean numeroTrenoDaID, nomeArcoDaSection, nomeBinarioStazioneDaInfo, importaFamiglia, forzaBeginEndFermate, forzaBeginEndTransiti;
		boolean forzaImportazioneFamiglieSenzaPeriodicita;
		Source source;
		File file;
		FinestraImportazioneRailML rmi;
		TrenoBase trenoBase;
		Out out = new Out();
		String timetablePeriodID;
		boolean forzaImportazioneTreniSenzaCategoria;
		Integer idCategoriaPredefinita;
		Integer idServizioFamigliaPredefinita;
		boolean importOnePerWeekday;
	}

	/**
	 * Thread per eseguire l'importazione in modo distinto dalla finestra.
	 */
	private class ThreadImportazione extends Thread {

		/**
		 * The window whose importa method this thread runs.
		 */
		RailMLImportQR rmi;

		private ThreadImportazione(RailMLImportQR rmi) {
			this.rmi = rmi;
		}

		/**
		 * Richiama la funzione importa di RailMLImportQR.
		 */
		@Override
		public void run() {

			// When importa returns, its finally block has already cleared threadImportazione, so a
			// new thread can be started.
			rmi.importa();
		}
	}
}
