/*
 * Lets the user pick a scenario backup file and import it into the current scenario, limited to
 * the sections ticked in a panel of checkboxes. The constructor checks the text bundle version,
 * asks for confirmation when the timetable infrastructure already holds localities, builds the
 * frame and opens a DBConnector on the current scenario. Pressing OK opens a file chooser and
 * starts a ThreadImportazione SwingWorker, which SAX-parses the file with an
 * ImportaScenarioXMLReader; meanwhile a waiting dialog is shown. When the worker ends, done()
 * passes any exception text to importDone, which reports the result and closes the frame. The
 * checkbox handlers keep dependent sections selected and locked through checks().
 */
package com.cymelia.importazioni.backup;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.Beep;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.SimpleFilter;
import com.cymelia.fondamentali.finestre.DialogCaricamento;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileFilter;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * importazione di uno scenario dal formato xml di backup
 * 
 * 
 */

public class ImportaScenarioXML extends TrenoFrame implements TimetableRefreshable, AcceleratedWindow {
	/**
	 * Shared program data; it supplies the main frame, the current scenario and the map of saved
	 * frame values under the key "ImportaScenarioXML".
	 */
	private TrenoBase trenoBase;
	private TrenoMain trenoMain;
	private ResourceBundle testi;
	/**
	 * Built in the constructor on the main connection and the current scenario id, then handed to
	 * the XML reader, so imported data goes into the scenario that is open now.
	 */
	private DBConnector con;
	/**
	 * Obtained from InterfacciaOrarioFactory with this frame as owner and given back in close();
	 * the constructor reads its infrastructure to decide whether to ask for confirmation.
	 */
	private InterfacciaOrario interfacciaOrario;
	/**
	 * Created anew for each import in the OK handler and hidden again by importDone once the
	 * worker has finished.
	 */
	private DialogCaricamento dc;

	/**
	 * l'estensione dei file xml di treno
	 */
	public static final String ESTENSIONE_TRENO_BACKUP = ".scenarioBackup";

	/**
	 * costruttore
	 */
	public ImportaScenarioXML() {
	}
	
	/**
	 * costruttore
	 * 
	 * @param tb la struttura dati condivisa da treno
	 */
	public ImportaScenarioXML(TrenoBase tb) {
		trenoBase = tb;
		trenoMain = tb.trenoMain;

		// la traduzione
		try {
			// The bundle must exist and carry the same VersioneProgramma as the running program;
			// otherwise the whole JVM exits with status 0 before any window is built.
			testi = ResourceBundle.getBundle("com.cymelia.importazioni.testi",
					TrenoMain.lingua);
			if (!testi.getString("VersioneProgramma").equals(
					TrenoMain.versioneProgramma)) {
				System.exit(0);
			}
		} catch (MissingResourceException e) {
			System.exit(0);
		}

		// l'interfaccia con l'orario
		interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(tb,
				this);
		// A non-empty map of localities means the scenario already has infrastructure, so the user
		// is asked before importing on top of it.
		if (!interfacciaOrario.getInfrastruttura().mapLocalita().isEmpty()) {
			int response = TrenoOptionPane.showConfirmDialog(this,
					testi.getString("ImportaBackupScenario.importSuScenarioEsistente"),
					"", 10);
			// On a reply of 13 the constructor returns at once, so initComponents, the connector,
			// the saved values and the labels are never set up.
			if (response == 13)
				return;
		}
		
		// inizializza il frame
		initComponents();
		// The connector is created after initComponents and before the labels are set, and it uses
		// the id of the scenario currently loaded in trenoBase.
		con = new DBConnector(trenoMain.connection, tb.datiScenario.idScenario);
		setTitle(testi.getString("ImportaBackupScenario.titolo"));
		// Restores the frame from the same saved-values map that close() writes back with
		// SalvataggiFrame.salva.
		Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati("ImportaScenarioXML");
		SalvataggiFrame.carica(this, valoriSalvati);
		// Real texts replace the placeholder labels set in initComponents; the checkbox labels
		// reuse the export dialog's keys, so both dialogs name the sections the same way.
		jButtonOK.setText(testi.getString("Generic.OK"));
		jCheckBoxInfrastrutturaBase.setText(testi.getString("EsportaBackupScenario.infrastrutturaBase"));
		jCheckBoxLayoutStazione.setText(testi.getString("EsportaBackupScenario.layoutStazione"));
		jCheckBoxAreeSim.setText(testi.getString("EsportaBackupScenario.areeSim"));
		jCheckBoxCorridoi.setText(testi.getString("EsportaBackupScenario.corridoi"));
		jCheckBoxRotabili.setText(testi.getString("EsportaBackupScenario.rotabili"));
		jCheckBoxPeriodicita.setText(testi.getString("EsportaBackupScenario.periodicita"));
		jCheckBoxTempiTreni.setText(testi.getString("EsportaBackupScenario.tempiTreni"));
		jCheckBoxTreni.setText(testi.getString("EsportaBackupScenario.treni"));
		jCheckBoxManovre.setText(testi.getString("EsportaBackupScenario.manovre"));
	}

	private void initComponents() {
		
		// Every box starts selected, and those disabled here are exactly the ones checks() would
		// disable with all boxes selected, so the first state needs no call to checks().
		buttonGroup1 = new ButtonGroup();
		jButtonOK = new JButton();
		jPanel2 = new JPanel();
		jCheckBoxLayoutStazione = new JCheckBox();
		jCheckBoxPeriodicita = new JCheckBox();
		jCheckBoxCorridoi = new JCheckBox();
		jCheckBoxRotabili = new JCheckBox();
		jCheckBoxAreeSim = new JCheckBox();
		jCheckBoxManovre = new JCheckBox();
		jCheckBoxInfrastrutturaBase = new JCheckBox();
		jCheckBoxTreni = new JCheckBox();
		jCheckBoxTempiTreni = new JCheckBox();

		// Closing the window does nothing by default; formWindowClosing routes it through close(),
		// which saves the frame values and releases the timetable interface before disposing.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		setCursor(new java.awt.Cursor(Cursor.DEFAULT_CURSOR));
		setResizable(false);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				formWindowClosing(evt);
			}
		});

		jButtonOK.setText("jButton1");
		jButtonOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jButtonOKActionPerformed(evt);
			}
		});

		jPanel2.setBorder(BorderFactory.createEtchedBorder());

		jCheckBoxLayoutStazione.setSelected(true);
		jCheckBoxLayoutStazione.setText("jcb Layout Stazione");
		jCheckBoxLayoutStazione.setEnabled(false);
		// Only Layout Stazione, Corridoi, Manovre and Treni have listeners that re-run checks();
		// the other boxes change nothing else when clicked.
		jCheckBoxLayoutStazione.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt) {
				jCheckBoxLayoutStazioneItemStateChanged(evt);
			}
		});

		jCheckBoxPeriodicita.setSelected(true);
		jCheckBoxPeriodicita.setText("jcb Periodicita");
		jCheckBoxPeriodicita.setEnabled(false);

		jCheckBoxCorridoi.setSelected(true);
		jCheckBoxCorridoi.setText("jcb Corridoi");
		jCheckBoxCorridoi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jCheckBoxCorridoiActionPerformed(evt);
			}
		});

		jCheckBoxRotabili.setSelected(true);
		jCheckBoxRotabili.setText("jcb Rotabili");
		jCheckBoxRotabili.setEnabled(false);

		jCheckBoxAreeSim.setSelected(true);
		jCheckBoxAreeSim.setText("jcb AreeSimulazione");

		jCheckBoxManovre.setSelected(true);
		jCheckBoxManovre.setText("jcb Manovre");
		jCheckBoxManovre.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt) {
				jCheckBoxManovreItemStateChanged(evt);
			}
		});

		jCheckBoxInfrastrutturaBase.setSelected(true);
		jCheckBoxInfrastrutturaBase.setText("jcb Infrastruttura base");
		jCheckBoxInfrastrutturaBase.setEnabled(false);

		jCheckBoxTreni.setSelected(true);
		jCheckBoxTreni.setText("jcb Treni");
		jCheckBoxTreni.setEnabled(false);
		jCheckBoxTreni.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt) {
				jCheckBoxTreniItemStateChanged(evt);
			}
		});

		jCheckBoxTempiTreni.setSelected(true);
		jCheckBoxTempiTreni.setText("jcb RH MRT");

		// Stacks the nine checkboxes vertically, infrastructure first and manoeuvres last, inside
		// the bordered panel.
		GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
		jPanel2.setLayout(jPanel2Layout);
		jPanel2Layout
				.setHorizontalGroup(jPanel2Layout
						.createParallelGroup(Alignment.LEADING)
						.addGroup(
								jPanel2Layout
										.createSequentialGroup()
										.addContainerGap()
										.addGroup(
												jPanel2Layout
														.createParallelGroup(
																Alignment.LEADING)
														.addComponent(
																jCheckBoxAreeSim)
														.addComponent(
																jCheckBoxCorridoi)
														.addComponent(
																jCheckBoxLayoutStazione)
														.addComponent(
																jCheckBoxInfrastrutturaBase)
														.addComponent(
																jCheckBoxPeriodicita)
														.addComponent(
																jCheckBoxTreni)
														.addComponent(
																jCheckBoxManovre)
														.addComponent(
																jCheckBoxRotabili)
														.addComponent(
																jCheckBoxTempiTreni))
										.addContainerGap(81, Short.MAX_VALUE)));
		jPanel2Layout.setVerticalGroup(jPanel2Layout.createParallelGroup(
				Alignment.LEADING).addGroup(
				jPanel2Layout
						.createSequentialGroup()
						.addContainerGap()
						.addComponent(jCheckBoxInfrastrutturaBase)
						.addPreferredGap(ComponentPlacement.RELATED)
						.addComponent(jCheckBoxLayoutStazione)
						.addPreferredGap(ComponentPlacement.RELATED)
						.addComponent(jCheckBoxAreeSim)
						.addPreferredGap(ComponentPlacement.RELATED)
						.addComponent(jCheckBoxCorridoi)
						.addPreferredGap(ComponentPlacement.RELATED)
						.addComponent(jCheckBoxRotabili)
						.addPreferredGap(ComponentPlacement.RELATED)
						.addComponent(jCheckBoxPeriodicita)
						.addPreferredGap(ComponentPlacement.RELATED)
						.addComponent(jCheckBoxTempiTreni)
						.addPreferredGap(ComponentPlacement.RELATED)
						.addComponent(jCheckBoxTreni)
						.addPreferredGap(ComponentPlacement.RELATED)
						.addComponent(jCheckBoxManovre)
						.addContainerGap(GroupLayout.DEFAULT_SIZE,
								Short.MAX_VALUE)));

		// Places the panel above the OK button; the stretchable gap lets the button stay at the
		// bottom.
		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(Alignment.LEADING)
				.addGroup(
						layout.createSequentialGroup().addContainerGap()
								.addGroup(
										layout.createParallelGroup(
												Alignment.LEADING).addComponent(
												jPanel2, GroupLayout.DEFAULT_SIZE,
												GroupLayout.DEFAULT_SIZE,
												Short.MAX_VALUE).addGroup(
												layout.createSequentialGroup()
														.addComponent(jButtonOK)
														.addGap(0, 0,
																Short.MAX_VALUE)))
								.addContainerGap()));
		layout.setVerticalGroup(layout
				.createParallelGroup(Alignment.LEADING)
				.addGroup(
						Alignment.TRAILING,
						layout.createSequentialGroup()
								.addContainerGap()
								.addComponent(jPanel2,
										GroupLayout.PREFERRED_SIZE,
										GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(ComponentPlacement.RELATED,
										GroupLayout.DEFAULT_SIZE,
										Short.MAX_VALUE).addComponent(jButtonOK)
								.addContainerGap()));

		pack();
	}

	private void jButtonOKActionPerformed(ActionEvent evt) { // GEN-FIRST:event_jButtonOKActionPerformed
		// Returns early when the button is disabled, so a queued click does not start a second
		// import.
		if (!jButtonOK.isEnabled())
			return;

		// il chooser per il nome del file
		JFileChooser jfc = new JFileChooser();
		// Only names ending in .scenarioBackup or .xml are offered, since the all-files filter is
		// turned off.
		jfc.setAcceptAllFileFilterUsed(false);
		jfc.setDialogType(JFileChooser.OPEN_DIALOG);
		jfc.setMultiSelectionEnabled(false);
		jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		String[] sa = { ESTENSIONE_TRENO_BACKUP, ".xml" };
		FileFilter filter = new SimpleFilter(sa);
		jfc.setFileFilter(filter);
		// conserva la directory selezionata
		Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati("ImportaScenarioXML");
		// The directory saved by the previous import, if any, becomes the chooser's starting
		// folder.
		if (valoriSalvati.get("Directory") != null)
			jfc.setCurrentDirectory((File)valoriSalvati.get("Directory"));

		int response = jfc.showOpenDialog(this);
		if (response == JFileChooser.APPROVE_OPTION) {
			String f = jfc.getSelectedFile().getPath();
			// The parent folder of the chosen file is stored under "Directory" for the next
			// import.
			valoriSalvati.put("Directory",jfc.getSelectedFile().getParentFile());

			// crea il thread di importazione
			ThreadImportazione ti = new ThreadImportazione(f, this);
			
			// esegue il thread di importazione			
			ti.execute();

			// visualizza il dialog di caricamento
			dc = new DialogCaricamento(null, true);

			// il controllo e' nel thread di importazione
			dc.setVisible(true);
		}
	} // GEN-LAST:event_jButtonOKActionPerformed

	/**
	 * l'importazione e' terminata: chiude il dialog di attesa, mostra l'esito
	 * dell'importazione e chiude il frame
	 * 
	 * @param message messaggio d'errore di importazione
	 */
	void importDone(String message) {
		// Called from done() on the Swing thread; hides the waiting dialog that the OK handler is
		// blocked on.
		dc.setVisible(false);
		Beep.beep();

		// non importato
		if (message != null) {
			// The message is the exception's toString from the worker, or "Error" when its result
			// could not be read.
			TrenoOptionPane.showMessageDialog(this, message, "",
					2);
		}
		// importato
		else {
			TrenoOptionPane.showMessageDialog(this, testi.getString("ImportaBackupScenario.finito"),
					"", 3);
		}
		// The frame is closed after success and after failure alike, so each import needs a new
		// frame.
		close();
	}

	private void jCheckBoxManovreItemStateChanged(ItemEvent evt) {
		// Selecting manoeuvres forces trains and everything trains need; selecting Treni here also
		// fires its own listener, so checks() runs twice.
		if (jCheckBoxManovre.isSelected()) {
			jCheckBoxInfrastrutturaBase.setSelected(true);
			jCheckBoxLayoutStazione.setSelected(true);
			jCheckBoxRotabili.setSelected(true);
			jCheckBoxPeriodicita.setSelected(true);
			jCheckBoxTreni.setSelected(true);
		}
		checks();
	}

	private void jCheckBoxTreniItemStateChanged(ItemEvent evt) {
		// Trains need base infrastructure, station layout, rolling stock and periodicities, so
		// these are selected together with it.
		if (jCheckBoxTreni.isSelected()) {
			jCheckBoxInfrastrutturaBase.setSelected(true);
			jCheckBoxLayoutStazione.setSelected(true);
			jCheckBoxRotabili.setSelected(true);
			jCheckBoxPeriodicita.setSelected(true);
		}
		checks();
	}

	private void jCheckBoxLayoutStazioneItemStateChanged(ItemEvent evt) {
		checks();
	}

	private void jCheckBoxCorridoiActionPerformed(ActionEvent evt) {
		// Enabled states are computed first; InfrastrutturaBase is already locked when Corridoi is
		// selected, since checks() reads Corridoi's new state, and is then ticked.
		checks();
		if (jCheckBoxCorridoi.isSelected())
			jCheckBoxInfrastrutturaBase.setSelected(true);
	}

	/**
	 * The import frame ignores timetable refresh notifications, as well as the save, print and
	 * save-button hooks below.
	 */
	@Override
	public void dataRefreshed(DataRefreshedList dataRefreshedList) {
	}

	@Override
	public void aggiornaBottoneSalva() {
	}

	@Override
	public void print() {
	}

	@Override
	public void save() {
	}

	@Override
	public void close() {
		// Saves the frame values and releases the timetable interface before disposing, so the
		// factory no longer holds this frame as owner.
		super.closeTrenoFrame();
		Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati("ImportaScenarioXML");
		SalvataggiFrame.salva(this, valoriSalvati);
		InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
		dispose();
	}

	private void formWindowClosing(WindowEvent evt) {
		close();
	}

	private void checks() {
		// A box is locked while a section that depends on it is selected; for example with Manovre
		// ticked, Treni is disabled, and with Treni ticked, Periodicita, Rotabili and Layout
		// Stazione are disabled.
		jCheckBoxTreni.setEnabled(!jCheckBoxManovre.isSelected());
		jCheckBoxPeriodicita.setEnabled(!jCheckBoxTreni.isSelected());
		jCheckBoxRotabili.setEnabled(!jCheckBoxTreni.isSelected());
		jCheckBoxLayoutStazione.setEnabled(!jCheckBoxTreni.isSelected());
		// Base infrastructure stays locked while any of layout, corridors, simulation areas or
		// trains is ticked; it becomes editable only when all four are cleared.
		jCheckBoxInfrastrutturaBase.setEnabled(!jCheckBoxLayoutStazione.isSelected() && !jCheckBoxCorridoi.isSelected() && !jCheckBoxAreeSim.isSelected() && !jCheckBoxTreni.isSelected());
	}

	/**
	 * thread per l'importazione
	 */
	private class ThreadImportazione extends SwingWorker {
		/**
		 * Full path of the chosen file; its ending decides whether the stream is gunzipped.
		 */
		private String f;
		private ImportaScenarioXML parent;

		/**
		 * costruttore
		 * 
		 * @param f nome del file xml
		 * @param parent frame parent chiamante. Serve per sapere quando
		 * l'importazione e' finita
		 */
		ThreadImportazione(String f, ImportaScenarioXML parent) {
			this.f = f;
			this.parent = parent;
		}

		/**
		 * esegue l'importazione in background e restituisce l'eventuale eccezione
		 */
		@Override
		public Object doInBackground() {
			// Default look-and-feel decoration of dialogs is turned off while importing and the
			// earlier value is restored before returning.
			boolean b = JDialog.isDefaultLookAndFeelDecorated();
			JDialog.setDefaultLookAndFeelDecorated(false);

			// importa
			Exception exOut = null;
			try {
				SAXParserFactory factory = SAXParserFactory.newInstance();
				// nessuna entita' o DTD esterni nel file importato
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				SAXParser saxParser = factory.newSAXParser();
				// The checkbox states are read when the background work starts, not when OK was
				// pressed, and are passed in the order the reader's constructor takes them.
				ImportaScenarioXMLReader isxr = new ImportaScenarioXMLReader(
						con, interfacciaOrario, trenoBase,
						jCheckBoxInfrastrutturaBase.isSelected(),
						jCheckBoxLayoutStazione.isSelected(),
						jCheckBoxCorridoi.isSelected(),
						jCheckBoxRotabili.isSelected(),
						jCheckBoxPeriodicita.isSelected(),
						jCheckBoxTempiTreni.isSelected(),
						jCheckBoxTreni.isSelected(),
						jCheckBoxManovre.isSelected(),
						jCheckBoxAreeSim.isSelected());
				// l'inputstream del file confermato
				FileInputStream fis = new FileInputStream(f);
				// Stays null for names ending in "xml"; for example "rete.scenarioBackup" is read
				// through gzip while "rete.xml" is parsed straight from the file.
				GzipCompressorInputStream gzis = null;
				// i file che non finiscono in xml sono compressi gzip
				if (!f.endsWith("xml")) {
					gzis = new GzipCompressorInputStream(fis);
				}
				try {
					if (gzis == null) {
						saxParser.parse(fis, isxr);
					} else {
						saxParser.parse(gzis, isxr);
					}
				}
				// se il formato e' sbagliato
				catch (SAXParseException ex) {
					// A malformed file is caught here so the streams below are still closed; the
					// exception is kept as the result.
					System.out.println("Incorrect file format");
					exOut = ex;
				}
				// chiude tutto
				if (gzis != null)
					gzis.close();
				fis.close();
			} catch (ParserConfigurationException | SAXException
					| IOException ex) {
				// Configuration, SAX and IO failures are logged and returned, so the import is
				// reported as failed.
				Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
				// Logged to "mainLogger" and kept as the result, so done() reports the import as
				// failed.
				exOut = ex;
			} catch (Exception ex) {
				// Any other exception, such as a RuntimeException thrown while parsing, becomes
				// the result without being logged.
				exOut = ex;
			}

			JDialog.setDefaultLookAndFeelDecorated(b);

			// Null means the import ended without an exception.
			return exOut;
		}

		/**
		 * implementa il metodo di SwingWorker. Esegue quello che deve essere eseguito dopo che il
		 * thread in background e' terminato
		 */
		@Override
		protected void done() {
			try {
				// get() returns the Object built by doInBackground, which is either null or the
				// caught Exception.
				Exception e = (Exception)get();
				// On success null is passed and importDone shows the finished message; on failure
				// the exception's text is shown and its stack trace printed.
				parent.importDone(e == null ? null : e.toString());
				if (e != null)
					e.printStackTrace();
			} catch (Exception ex) {
				// Reached when the result itself cannot be read, for instance if the worker was
				// interrupted; a generic message is reported so the frame still closes.
				parent.importDone("Error");
			}
		}
	}

	/**
	 * il buttongroup
	 */
	private javax.swing.ButtonGroup buttonGroup1;
	/**
	 * il bottone OK
	 */
	private javax.swing.JButton jButtonOK;
	/**
	 * il checkbox per le aree di simulazione
	 */
	private javax.swing.JCheckBox jCheckBoxAreeSim;
	/**
	 * il checkbox per i corridoi
	 */
	private javax.swing.JCheckBox jCheckBoxCorridoi;
	/**
	 * il checkbox per la selezione della infrastruttura di base
	 */
	private javax.swing.JCheckBox jCheckBoxInfrastrutturaBase;
	/**
	 * il checkbox per la selezione del layout della stazione
	 */
	private javax.swing.JCheckBox jCheckBoxLayoutStazione;
	/**
	 * il checkbox per la selezione delle manovre
	 */
	private javax.swing.JCheckBox jCheckBoxManovre;
	/**
	 * il checkbox per la selezione delle periodicita'
	 */
	private javax.swing.JCheckBox jCheckBoxPeriodicita;
	/**
	 * il checkbox per la selezione dei rotabili
	 */
	private javax.swing.JCheckBox jCheckBoxRotabili;
	/**
	 * il checkbox per la selezione dei tempi dei treni
	 */
	private javax.swing.JCheckBox jCheckBoxTempiTreni;
	/**
	 * il checkbox per la selezione dei treni
	 */
	private javax.swing.JCheckBox jCheckBoxTreni;
	/**
	 * il panel dei checkbox di selezione
	 */
	private javax.swing.JPanel jPanel2;
	// End of variables declaration

}
