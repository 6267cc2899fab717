/*
 * Provides a window that reads a semicolon-separated file of observed train running data in one of
 * three column layouts. For each matched train, day and stop, it stores the deviation from the
 * timetable through DBConnector.inserisciScostamento. The OK button starts a ThreadImportazione,
 * which runs carica off the event thread. carica builds a name-to-locality map for the chosen code
 * type, reads the file line by line with the matching elaboraRiga method, and counts every line as
 * a success or as skipped. Per-line problems go to addEvent, which writes to a chosen log file or
 * to a ParserLog window; the volatile flag annullato stops the loop between lines, and form
 * choices persist in TrenoMain.defaultData.salvataggi.
 */
package com.cymelia.importazioni.sncf;

import com.cymelia.base.TrenoBase;
import com.cymelia.base.oraParser.OraParser;
import com.cymelia.base.oraParser.StandardOraParser;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.ParserLog;
import com.cymelia.fondamentali.PlaceHolderTextField;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.SimpleFilter;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.importazioni.DatiScostamento;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.CalcoliDate;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiTipoCodice;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * Carica dati di circolato SNCF da file CSV
 */

public class CaricaCircolatoDaSNCF extends TrenoFrame implements AcceleratedWindow,TimetableRefreshable {
	/**
	 * Key of this window's entry in TrenoMain.defaultData.salvataggi, under which caricaDati,
	 * salvaDati and both file choosers keep their values.
	 */
	private static final String nomeModulo="CaricaCircolatoDaSNCF";
	
	//Variabili principali
	private TrenoBase trenoBase;          //La base treno
	private DBConnector con;              //Il connector database
    private List<DatiTipoCodice> listaDatiTipoCodice;
	/**
	 * Built at the start of each carica. It maps the trimmed description of every locality for the
	 * chosen code type to its idLocalita, so station text from the file is looked up directly. If
	 * two localities share a description, the one seen later replaces the earlier.
	 */
	private Map<String,Integer> mapNomiLocalita; //La mappa pre-creata dei nomi localita
	PrintWriter logFileWriter=null;       //Il file di output per il LOG
	/**
	 * Set by carica before reading: dd/MM/yyyy for layout 1, yyyyMMdd for layouts 2 and 3. The
	 * elaboraRiga methods rely on it being set.
	 */
	private SimpleDateFormat sdf;         //Il parser per le date
	/**
	 * Turns the six time characters of layouts 2 and 3 into values that are subtracted from each
	 * other to get a delay.
	 */
	private OraParser oraParser;          //Il parser per l'ora
	/**
	 * Per-import route cache, recreated in carica, so a route fetched with getPercorso is reused
	 * for later lines of the same train instead of being fetched again.
	 */
	private Map<IDTreno,LinkedList<DatiPercorsoLocalita>> cachePercorsi;
	private InterfacciaOrario interfacciaOrario;
	/**
	 * When non-null, addEvent writes through logWriter; when null, messages go to the ParserLog
	 * window.
	 */
	private File logFile = null;
	private BufferedWriter logWriter = null;
	private ResourceBundle testi;         //I testi
	
	/**
	 * CaricaCircolatoDaSNCF
	 */
	public CaricaCircolatoDaSNCF() {
		// Only builds the Swing components; testi, the timetable interface and the database
		// connector are not set on this path.
		initComponents();
	}
	
	/**
	 * CaricaCircolatoDaSNCF
	 * @param tb una trenoBase
	 */
	public CaricaCircolatoDaSNCF(TrenoBase tb) {
		// Obtained first so that the code-type names used below are available; close hands it back
		// through releaseInterfacciaOrario.
		interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
		
		//Carica i testi
		try {
			// A missing bundle, or a VersioneProgramma text that differs from
			// TrenoMain.versioneProgramma, ends the whole program through System.exit(0) without
			// any message.
			testi=ResourceBundle.getBundle("com.cymelia.importazioni.sncf.testi", TrenoMain.lingua);
			//Verifica che la versione sia corretta
			if(!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma))
				System.exit(0);
			} catch (MissingResourceException e) {
				System.exit(0);
		}
		
		//Imposta la trenoBase come passata
		trenoBase=tb;
		// All deviation records are written through this connector, bound to the current
		// scenario's idScenario.
		con = new DBConnector(tb.trenoMain.connection, tb.datiScenario.idScenario);
				
		//Inizia i componenti
		initComponents();
		
		// Replaces the placeholder items from initComponents with the code-type names. This must
		// precede caricaDati so the saved selection can be found among the items.
		jComboBoxTipoCodice.removeAllItems();
		for (String s : interfacciaOrario.getDatiComuni().getNomiTipiCodice().keySet())
			jComboBoxTipoCodice.addItem(s);
		
		// The localized texts overwrite the English defaults set in initComponents, so this must
		// come after it.
		caricaTesti();
		caricaDati();
		oraParser = new StandardOraParser(); 
		// Called directly because setSelected in caricaDati fires the item listener only when the
		// state actually changes. This keeps the log field and button enabled state in step with
		// the checkbox in every case.
		jCheckBoxLogSuFileItemStateChanged(null);
	}
	/**
	 * Inizializza il log
	 */
	private void inizializzaLog() {
		// Resets the log state for each import. With the checkbox on, the file is created if
		// missing and opened with a FileWriter, which replaces any earlier content. On any failure
		// a dialog is shown and logFile stays null, so addEvent falls back to the ParserLog
		// window. With the checkbox off, a fresh ParserLog is created.
		logFile=null;
		logWriter=null;
		log=null;
		if (jCheckBoxLogSuFile.isSelected()==true) {
			File f =new File(placeHolderLogFile.getText().trim());
			if (!f.exists()) {
				try {
					// An IOException here, or a new file that cannot be written, ends with the
					// warning dialog and no file log.
					f.createNewFile();
					if (!f.canWrite()) {
						TrenoOptionPane.showMessageDialog(this, testi.getString("CaricaOrarioDaSNCF.fileLogNonCorretto"),  testi.getString("CaricaOrarioDaSNCF.fileLogNonCorrettoTitolo"),  2);
						return;
					}
				} catch (IOException ex) {
					TrenoOptionPane.showMessageDialog(this, testi.getString("CaricaOrarioDaSNCF.fileLogNonCorretto"),  testi.getString("CaricaOrarioDaSNCF.fileLogNonCorrettoTitolo"),  2);
					return;
				}
			}
			try {
				java.io.FileWriter fw = new java.io.FileWriter(f.getAbsoluteFile());
	            logWriter = new BufferedWriter(fw);
				logFile=f;
			}
			catch (IOException ex) {
				TrenoOptionPane.showMessageDialog(this, testi.getString("CaricaOrarioDaSNCF.fileLogNonCorretto"),  testi.getString("CaricaOrarioDaSNCF.fileLogNonCorrettoTitolo"),  2);
				return;
			}
		}
		else {
			logFile=null;	        			  
			log=new ParserLog();
		}
	}
	/**
	 * Aggiunge un evento al log
	 * @param str l'evento
	 */
	private void addEvent(String str) {
		// Routes each message according to whether inizializzaLog opened a file: to the file, one
		// line per event, or else to the ParserLog window, which is created and shown on first
		// use. Write errors are only printed to the error stream, and the import goes on.
		if (logFile!=null)
		      try {
		    	  logWriter.write(str);
		    	  logWriter.newLine();
			} catch (IOException e) {
				e.printStackTrace();
			}
		else {
			if (log==null) log=new ParserLog();
			if (!log.isVisible()) log.setVisible(true);
			log.addEvent(str);
		}
	}

	/**
	 * Basic object initialization
	 */
	@SuppressWarnings("unchecked")
	private void initComponents() {
		buttonGroup1 = new javax.swing.ButtonGroup();
		jLabelFile = new javax.swing.JLabel();
		jButtonSfoglia = new javax.swing.JButton();
		jComboBoxTipoCodice = new javax.swing.JComboBox<String>();
		jLabelTipoCodice = new javax.swing.JLabel();
		jButtonOK = new javax.swing.JButton();
		jButtonAnnulla = new javax.swing.JButton();
		jRadioButtonTipo1 = new javax.swing.JRadioButton();
		jRadioButtonTipo2 = new javax.swing.JRadioButton();
		jButtonLogFile = new javax.swing.JButton();
		jRadioButtonTipo3 = new javax.swing.JRadioButton();
		jSeparator1 = new javax.swing.JSeparator();
		jCheckBoxLogSuFile = new javax.swing.JCheckBox();
		placeHolderFile = new com.cymelia.fondamentali.PlaceHolderTextField();
		placeHolderLogFile = new PlaceHolderTextField();

		// Closing from the title bar goes through formWindowClosing to close(), so settings are
		// saved and a running import is stopped exactly as with Cancel.
		setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
		// This English title and the texts below are overwritten by caricaTesti in the main
		// constructor.
		setTitle("Load SNCF train traffic data");
		addWindowListener(new java.awt.event.WindowAdapter() {
			@Override
			public void windowClosing(java.awt.event.WindowEvent evt) {
				formWindowClosing(evt);
			}
		});

		jLabelFile.setText("File");

		jButtonSfoglia.setText("Open");
		jButtonSfoglia.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonSfogliaActionPerformed(evt);
			}
		});

		// Placeholder items; the main constructor replaces them with the code-type names.
		jComboBoxTipoCodice.setModel(new javax.swing.DefaultComboBoxModel<String>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));

		jLabelTipoCodice.setText("Type name");

		jButtonOK.setText("OK");
		jButtonOK.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonOKActionPerformed(evt);
			}
		});

		jButtonAnnulla.setText("Cancel");
		jButtonAnnulla.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonAnnullaActionPerformed(evt);
			}
		});

		// The three radio buttons share one group, so at most one layout is chosen; carica turns
		// them into tipo 1, 2 or 3.
		buttonGroup1.add(jRadioButtonTipo1);
		jRadioButtonTipo1.setSelected(true);
		jRadioButtonTipo1.setText("Type 1");

		buttonGroup1.add(jRadioButtonTipo2);
		jRadioButtonTipo2.setText("Type 2 (7/2014)");

		jButtonLogFile.setText("Open");
		jButtonLogFile.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonLogFileActionPerformed(evt);
			}
		});

		buttonGroup1.add(jRadioButtonTipo3);
		jRadioButtonTipo3.setText("Type 3 (3/2015)");

		jCheckBoxLogSuFile.setText("jCheckBox1");
		jCheckBoxLogSuFile.addItemListener(new java.awt.event.ItemListener() {
			@Override
			public void itemStateChanged(java.awt.event.ItemEvent evt) {
				jCheckBoxLogSuFileItemStateChanged(evt);
			}
		});

		// Layout from top to bottom: the file row, the code-type combo beside the layout radio
		// buttons, a separator, the log-file row, then OK and Cancel at the two bottom corners.
		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
					.addComponent(jSeparator1, javax.swing.GroupLayout.Alignment.TRAILING)
					.addGroup(layout.createSequentialGroup()
						.addComponent(jButtonOK)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addComponent(jButtonAnnulla))
					.addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
						.addComponent(jCheckBoxLogSuFile)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(placeHolderLogFile, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jButtonLogFile))
					.addGroup(layout.createSequentialGroup()
						.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
							.addComponent(jLabelFile)
							.addComponent(jLabelTipoCodice))
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
							.addGroup(layout.createSequentialGroup()
								.addComponent(jComboBoxTipoCodice, javax.swing.GroupLayout.PREFERRED_SIZE, 160, javax.swing.GroupLayout.PREFERRED_SIZE)
								.addGap(18, 18, 18)
								.addComponent(jRadioButtonTipo1)
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
								.addComponent(jRadioButtonTipo2)
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(jRadioButtonTipo3)
								.addGap(0, 245, Short.MAX_VALUE))
							.addGroup(layout.createSequentialGroup()
								.addComponent(placeHolderFile, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(jButtonSfoglia)))))
				.addContainerGap())
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(jLabelFile)
					.addComponent(jButtonSfoglia)
					.addComponent(placeHolderFile, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
					.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
						.addComponent(jRadioButtonTipo1)
						.addComponent(jRadioButtonTipo2)
						.addComponent(jRadioButtonTipo3))
					.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
						.addComponent(jComboBoxTipoCodice, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addComponent(jLabelTipoCodice)))
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 6, Short.MAX_VALUE)
				.addComponent(jSeparator1, javax.swing.GroupLayout.PREFERRED_SIZE, 10, javax.swing.GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(jButtonLogFile)
					.addComponent(jCheckBoxLogSuFile)
					.addComponent(placeHolderLogFile, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(jButtonOK)
					.addComponent(jButtonAnnulla))
				.addContainerGap())
		);

		pack();
	}
	
	/**
	 * Evento sul click del tasto sfoglia
	 * @param evt il ActionEvent
	 */
	private void jButtonSfogliaActionPerformed(java.awt.event.ActionEvent evt) {
		JFileChooser jfc = new JFileChooser();
		jfc.setAcceptAllFileFilterUsed(true);
		jfc.setDialogTitle(testi.getString("CaricaCircolatoDaSNCF.selezionaFileSNCF"));
		jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		// The csv filter is preselected, but the accept-all filter stays available, so any file
		// can be chosen.
		FileFilter filter = new SimpleFilter("csv");
		jfc.setFileFilter(filter);
		// The last folder is stored as a File under Directory. The map for nomeModulo exists
		// because caricaDati creates it during construction.
		if (TrenoMain.defaultData.salvataggi.get(nomeModulo).get("Directory") != null)
			jfc.setCurrentDirectory((File)TrenoMain.defaultData.salvataggi.get(nomeModulo).get("Directory"));

		int response = jfc.showOpenDialog(this);
		if (response == JFileChooser.APPROVE_OPTION) {
			placeHolderFile.setText(jfc.getSelectedFile().getPath());
			// Saves the parent folder rather than the file, so the next chooser opens in the same
			// place.
			TrenoMain.defaultData.salvataggi.get(nomeModulo).put("Directory", jfc.getSelectedFile().getParentFile());
		}	
	}

	/**
	 * Evento sulla chiusura della finestra
	 * @param evt il WindowEvent
	 */
	private void formWindowClosing(java.awt.event.WindowEvent evt) {
		close();
	}

	/**
	 * Evento sul click del tasto annulla
	 * @param evt il ActionEvent
	 */
	private void jButtonAnnullaActionPerformed(java.awt.event.ActionEvent evt) {
		close();
	}
	/**
	 * La funzione che si occupa effettivamente della importazione
	 */
	private void carica() {
		try {
			//Verifica che il file sia corretto
			String fileName = placeHolderFile.getText().trim();
			// Rejects an empty path, a missing file or an unreadable one before any state is
			// touched. This return still runs the finally block, which clears threadImportazione
			// so OK can be used again.
			if ((fileName.isEmpty())||(!new File(fileName).exists())||(!new File(fileName).canRead())) {
				TrenoOptionPane.showMessageDialog(this, testi.getString("CaricaCircolatoDaSNCF.fileNonValido"),  testi.getString("CaricaCircolatoDaSNCF.fileNonValidoTitolo"),  2);
				return;
			}
			
			//Segnala l'inizio del caricamento
			setInCaricamento(testi.getString("CaricaCircolatoDaSNCF.importazioneInCorso"));
			setIndeterminate(true);
			setAnnullabile(true);
			// The log target is chosen now, from the checkbox state at the moment the import
			// starts.
			inizializzaLog();
			// The cancel flag and counters live in fields that persist between imports, so they
			// are reset for each run.
			annullato = false;
			success=0;
			skipped=0;
			
			//Scopri quale tipo è da usare
			Integer idTipoCodice = null;
			// With no code type selected, or a name that getNomiTipiCodice no longer contains, the
			// import ends here without reading the file.
			if (jComboBoxTipoCodice.getSelectedItem() == null) return;
			idTipoCodice = interfacciaOrario.getDatiComuni().getNomiTipiCodice().getOrDefault(jComboBoxTipoCodice.getSelectedItem(), null);
			if (idTipoCodice == null) return;
			
			//Pre-crea la mappa nomi localita
			mapNomiLocalita = new HashMap<String,Integer>();
			// Only localities with a description for this code type enter the map; the rest can
			// never match a station from the file.
			for (DatiLocalita dl : interfacciaOrario.getInfrastruttura().mapLocalita().values()) {
				String s = dl.mappaDescrizioni.get(idTipoCodice);
				if (s!=null)
					mapNomiLocalita.put(s.trim(),dl.idLocalita);
			} 
			
			//Scopri quale sottotipo è da usare
			int tipo = 0;
			if (jRadioButtonTipo1.isSelected()) tipo=1;
			if (jRadioButtonTipo2.isSelected()) tipo=2;
			if (jRadioButtonTipo3.isSelected()) tipo=3;

			//Apri il file e poi la base di lettura
			File f=new File(fileName);
			// The file is decoded as ISO-8859-1, one record per line; each case branch closes the
			// reader after its loop.
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f),"ISO-8859-1"));
			String riga = null;
			boolean fatto;
			cachePercorsi = new HashMap<IDTreno,LinkedList<DatiPercorsoLocalita>>();
			
			//Leggi a seconda del tipo
			switch (tipo) {
			case 1:
				sdf = new SimpleDateFormat("dd/MM/yyyy");
				riga = br.readLine();
				// The cancel flag is checked before each line, so a cancel takes effect only after
				// the line in progress finishes. Every line read, headers and rejected ones
				// included, adds one to success or skipped.
				while ((riga!=null)&&(!annullato)) {
					fatto = elaboraRiga1(riga);				//Elabora la singola riga
					aggiornaProgresso(fatto);
					riga=br.readLine();
				}
				br.close();
				break;
			case 2:
				sdf = new SimpleDateFormat("yyyyMMdd");
				riga = br.readLine();
				while ((riga!=null)&&(!annullato)) {
					fatto = elaboraRiga2(riga);				//Elabora la singola riga
					aggiornaProgresso(fatto);
					riga=br.readLine();
				}
				br.close();
				break;
			case 3:
				sdf = new SimpleDateFormat("yyyyMMdd");
				riga = br.readLine();
				while ((riga!=null)&&(!annullato)) {
					fatto = elaboraRiga3(riga);				//Elabora la singola riga
					aggiornaProgresso(fatto);
					riga=br.readLine();
				}
				br.close();
				break;
			default:
				// No layout selected: nothing is read.
				return;
			}
			
			//Segnala il completamento
			if (!annullato)
				TrenoOptionPane.showMessageDialog(this, MessageFormat.format(testi.getString("CaricaCircolatoDaSNCF.completato"), success,skipped),  testi.getString("CaricaCircolatoDaSNCF.completatoTitolo"),  3);
		} catch (Exception ex) {
			// Any unexpected exception only prints a stack trace. The finally block still unlocks
			// the window and ends the log.
			ex.printStackTrace();
		} finally {
			// Clearing the reference lets the OK button start a new import.
			threadImportazione=null;
			if (annullato) {
				TrenoOptionPane.showMessageDialog(this, MessageFormat.format(testi.getString("CaricaCircolatoDaSNCF.annullato"), success, skipped),  testi.getString("CaricaCircolatoDaSNCF.annullatoTitolo"),  3);
			}
			sblocca();
			// Closes the file log, or calls finish on the ParserLog window when logging went
			// there.
			if (logWriter!=null) try {logWriter.close();} catch (IOException ex) {}
			else if (log!=null) log.finish();
		}
	}

	/**
	 * Aggiorna il progresso di numero stazioni/errori dell'importazione
	 * @param fatto se true ha importato correttamente
	 */
	private void aggiornaProgresso(boolean fatto) {
		// Example: after 10 accepted lines and 3 rejected ones, the message shows 10 and 3. The
		// same counters feed the final completion or cancel dialog.
		if (fatto) success++; else skipped++;
		setMessaggio(MessageFormat.format(testi.getString("CaricaCircolatoDaSNCF.progresso"), success, skipped));
	}

	
	/**
	 * Evento sul click del tasto OK
	 * @param evt il ActionEvent
	 */
	private void jButtonOKActionPerformed(ActionEvent evt) {
		// Only one import runs at a time; a click while threadImportazione is set is ignored.
		if (threadImportazione!=null) return;		//Non si può iniziare se ce n'è già uno in corso
		// The import runs on its own thread, so the window stays responsive and the task can be
		// cancelled.
		threadImportazione = new ThreadImportazione(this);
		threadImportazione.start();
	}
	
	/**
	 * Evento sul click del tasto apri log file
	 * @param evt il ActionEvent
	 */
	private void jButtonLogFileActionPerformed(ActionEvent evt) {
		JFileChooser jfc = new JFileChooser();
		jfc.setAcceptAllFileFilterUsed(true);
		jfc.setDialogTitle(testi.getString("CaricaCircolatoDaSNCF.logFile"));
		jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		// Opens the chooser in the folder of the previous log file, stored as a File under
		// LogFile.
		if (TrenoMain.defaultData.salvataggi.get(nomeModulo).get("LogFile")!=null)
			jfc.setCurrentDirectory((File)TrenoMain.defaultData.salvataggi.get(nomeModulo).get("LogFile"));

		int response = jfc.showOpenDialog(this);
		if (response == JFileChooser.APPROVE_OPTION) {
			placeHolderLogFile.setText(jfc.getSelectedFile().getPath());
			TrenoMain.defaultData.salvataggi.get(nomeModulo).put("LogFile", jfc.getSelectedFile().getParentFile());
		}
	}
	
	/**
	 * Evento sul cambiamento di log su file
	 * @param evt il ItemEvent
	 */
	private void jCheckBoxLogSuFileItemStateChanged(ItemEvent evt) {
		// The path field and its button are usable only while logging to a file is selected.
		placeHolderLogFile.setEnabled(jCheckBoxLogSuFile.isSelected());
		jButtonLogFile.setEnabled(jCheckBoxLogSuFile.isSelected());
	}
	
	/**
	 * Elabora una riga di file nel formato tipo 1
	 * @param riga la riga
	 * @return se abbia avuto successo o no
	 */
	private boolean elaboraRiga1(String riga) {
		// Layout 1 columns by index: 1 is the date as dd/MM/yyyy, 2 the train number, 4 the
		// station description, 10 the passage letter, and 13 the integer deviation. String.split
		// drops trailing empty fields, so a line whose last columns are empty can fall below the
		// 14-field minimum and be rejected.
		String[] rigaSplit = riga.split(";");
		if (rigaSplit.length < 14) return false;		//Presumibilmente l'intestazione
		Date refDate;
		try {
			refDate = sdf.parse(rigaSplit[1].trim());
		} catch (ParseException e) {return false;}		//Presumibilmente l'intestazione
		
		// Day index of the record relative to the scenario's dataInizio, as computed by
		// CalcoliDate.differenzaDate; it becomes giornata in the stored record.
		int giornata = CalcoliDate.differenzaDate(trenoBase.datiScenario.dataInizio, refDate);
		String numeroTreno = rigaSplit[2].trim();
		String stazione = rigaSplit[4].trim();
		String tipoPassaggio = rigaSplit[10].trim();
		String ritardo = rigaSplit[13];
		// Spaces and dots are removed before parsing, so "1 2" becomes "12". A value that is still
		// not an integer is logged, and the line is skipped.
		ritardo = ritardo.replace(" ", "");
		ritardo = ritardo.replace(".", "");
		
		// Each lookup below logs its own message and rejects the line: for an unknown train
		// number, for station text missing from mapNomiLocalita, and for a station not on the
		// train's route.
		IDTreno idTreno = interfacciaOrario.getTreni().getIDTrenoDaNumero(numeroTreno);
		if (idTreno==null) {addEvent(MessageFormat.format(testi.getString("CaricaCircolatoDaSNCF.trenoNonTrovato"), numeroTreno)); return false;}
		Integer idLocalita = mapNomiLocalita.get(stazione);
		if (idLocalita==null) {addEvent(MessageFormat.format(testi.getString("CaricaCircolatoDaSNCF.localitaSconosciuta"), stazione, numeroTreno)); return false;}
		LinkedList<DatiPercorsoLocalita> percorso = cachePercorsi.get(idTreno);
		if (percorso==null) {
			percorso = interfacciaOrario.getTreni().getPercorso(idTreno);
			cachePercorsi.put(idTreno, percorso);
		}
		Integer passaggio = null;
		// Scans the whole route; if the locality occurs more than once, the passaggio of the last
		// occurrence is used.
		for (DatiPercorsoLocalita dpl : percorso) {
			if (dpl.idLocalita==idLocalita)
				passaggio = dpl.passaggio;
		}
		if (passaggio == null) {addEvent(MessageFormat.format(testi.getString("CaricaCircolatoDaSNCF.stazioneNonTrovata"), stazione, numeroTreno)); return false;}
		
		// One record object is filled once and inserted up to twice, with only partenza changing
		// between the inserts.
		DatiScostamento ds = new DatiScostamento();
		ds.giornata = giornata; ds.idTreno = idTreno.getIDTreno(); ds.passaggio = passaggio; 
		try {
			ds.differenza = Integer.parseInt(ritardo);
		} catch (NumberFormatException ex) {addEvent(MessageFormat.format(testi.getString("CaricaCircolatoDaSNCF.formatoNumeroErrato"), ritardo)); return false;}
		// Letter A stores one record with partenza false, D one with partenza true, and P stores
		// both. Any other letter stores nothing, yet the line still counts as a success. A failed
		// insert rejects the line.
		if ((tipoPassaggio.equalsIgnoreCase("P")) || (tipoPassaggio.equalsIgnoreCase("A"))) {
			ds.partenza = false;
			if (!con.inserisciScostamento(ds)) return false;
		}
		if ((tipoPassaggio.equalsIgnoreCase("P")) || (tipoPassaggio.equalsIgnoreCase("D"))) {
			ds.partenza = true;
			if (!con.inserisciScostamento(ds)) return false;
		}
		return true;
	}
	
	/**
	 * Elabora una riga di file nel formato tipo 2 (7/2014)
	 * @param riga la riga
	 * @return se abbia avuto successo o no
	 */
	private boolean elaboraRiga2(String riga) {
		// Layout 2 columns: 0 is the train number and 1 a timestamp whose first 8 characters are
		// the day. Columns 2 and 3 are joined with + as the station key, 5 to 7 are the scheduled
		// arrival, transit and departure, and 12 to 14 the actual ones. Columns 13 and 14 may be
		// absent because split drops trailing empty fields, hence the length checks.
		String[] rigaSplit = riga.split(";");
		if (rigaSplit.length < 13) return false;		//Presumibilmente l'intestazione
		// The day column must hold at least the 8 date characters that substring takes below.
		if (rigaSplit[1].length() < 8) return false;
		
		String circolatoOraArrivo = rigaSplit[12];
		String circolatoOraTransito = "";
		if (rigaSplit.length >= 14) circolatoOraTransito = rigaSplit[13];
		String circolatoOraPartenza = "";
		if (rigaSplit.length >= 15) circolatoOraPartenza = rigaSplit[14];
		Integer ritardo;
		
		Date refDate, datacarico;
		try {
			String numeroTreno = rigaSplit[0].trim();
			// Only the first 8 characters of the day column form the date; anything after them is
			// ignored here.
			refDate = sdf.parse(rigaSplit[1].substring(0, 8));
			int giornata = CalcoliDate.differenzaDate(trenoBase.datiScenario.dataInizio, refDate);
	
			// Example: fields "X" and "Y" give the key "X+Y", which must equal a trimmed
			// description in mapNomiLocalita.
			String stazione = rigaSplit[2].trim() + "+" + rigaSplit[3].trim();
			IDTreno idTreno = interfacciaOrario.getTreni().getIDTrenoDaNumero(numeroTreno);
			if (idTreno==null) {addEvent(MessageFormat.format(testi.getString("CaricaCircolatoDaSNCF.trenoNonTrovato"), numeroTreno)); return false;}
			Integer idLocalita = mapNomiLocalita.get(stazione);
			if (idLocalita==null) {addEvent(MessageFormat.format(testi.getString("CaricaCircolatoDaSNCF.localitaSconosciuta"), stazione, numeroTreno)); return false;}
			LinkedList<DatiPercorsoLocalita> percorso = cachePercorsi.get(idTreno);
			if (percorso==null) {
				percorso = interfacciaOrario.getTreni().getPercorso(idTreno);
				cachePercorsi.put(idTreno, percorso);
			}
			Integer passaggio = null;
			for (DatiPercorsoLocalita dpl : percorso) {
				if (dpl.idLocalita==idLocalita)
					passaggio = dpl.passaggio;
			}
			if (passaggio == null) {addEvent(MessageFormat.format(testi.getString("CaricaCircolatoDaSNCF.stazioneNonTrovata"), stazione, numeroTreno)); return false;}
			
			String dataOraArrivo = rigaSplit[5];
			String dataOraTransito = rigaSplit[6];
			String dataOraPartenza = rigaSplit[7];
			
			DatiScostamento ds = new DatiScostamento();
			ds.giornata = giornata; ds.idTreno = idTreno.getIDTreno(); ds.passaggio = passaggio; 
			// Arrival is stored only when both the actual and the scheduled value are present.
			// Each value is an 8-character yyyyMMdd day followed by six time characters, taken by
			// substring(8, 14); a shorter value throws and rejects the line.
			if ((!circolatoOraArrivo.isEmpty())&&(!dataOraArrivo.isEmpty())) {
				ritardo = oraParser.parsaOra(circolatoOraArrivo.substring(8, 8+6));
				ritardo = ritardo - oraParser.parsaOra(dataOraArrivo.substring(8, 8+6));
				datacarico = sdf.parse(dataOraArrivo.substring(0, 8));
				Date datascarico = sdf.parse(circolatoOraArrivo.substring(0, 8));
				// Worked example, taking parsaOra as seconds from midnight, as the 86400-per-day
				// term implies, and differenzaDate as the days from the first date to the second.
				// Scheduled 235800 on day D and actual 000300 on day D+1 give -86100 plus 86400,
				// which is 300, a 5-minute delay.
				ritardo = ritardo + 86400 * CalcoliDate.differenzaDate(datacarico, datascarico);
				ds.differenza = ritardo; ds.partenza = false;
				if (!con.inserisciScostamento(ds)) return false;
			}
			// Departure follows the same steps but is stored with partenza true; the inserts run
			// in the order arrival, departure, transit.
			if ((!circolatoOraPartenza.isEmpty())&&(!dataOraPartenza.isEmpty())) {
				ritardo = oraParser.parsaOra(circolatoOraPartenza.substring(8, 8+6));
				ritardo = ritardo - oraParser.parsaOra(dataOraPartenza.substring(8, 8+6));
				datacarico = sdf.parse(dataOraPartenza.substring(0, 8));
				Date datascarico = sdf.parse(circolatoOraPartenza.substring(0, 8));
				ritardo = ritardo + 86400 * CalcoliDate.differenzaDate(datacarico, datascarico);
				ds.differenza = ritardo; ds.partenza = true;
				if (!con.inserisciScostamento(ds)) return false;
			}
			// A transit time produces one delay, stored twice: once with partenza false and once
			// with partenza true.
			if ((!circolatoOraTransito.isEmpty())&&(!dataOraTransito.isEmpty())) {
				ritardo = oraParser.parsaOra(circolatoOraTransito.substring(8, 8+6));
				ritardo = ritardo - oraParser.parsaOra(dataOraTransito.substring(8, 8+6));
				datacarico = sdf.parse(dataOraTransito.substring(0, 8));
				Date datascarico = sdf.parse(circolatoOraTransito.substring(0, 8));
				ritardo = ritardo + 86400 * CalcoliDate.differenzaDate(datacarico, datascarico);
				ds.differenza = ritardo; ds.partenza = false;
				if (!con.inserisciScostamento(ds)) return false;
				ds.differenza = ritardo; ds.partenza = true;
				if (!con.inserisciScostamento(ds)) return false;	
			}
		} catch (ParseException | IndexOutOfBoundsException e) {return false;}		//Presumibilmente l'intestazione
		return true;
	}
	
	/**
	 * Elabora una riga di file nel nuovo formato 3/2015
	 * @param riga la riga
	 * @return se abbia avuto successo o no
	 */
	private boolean elaboraRiga3(String riga) {
		// Layout 3 columns: 0 is the train number and 1 the day timestamp. Columns 7 and 8 are
		// joined with + as the station key, 10 to 12 are the scheduled arrival, transit and
		// departure, 29 to 31 the actual ones, and 35 to 37 the deviations in minutes for arrival,
		// transit and departure.
		String[] rigaSplit = riga.split(";");
		if (rigaSplit.length < 30) return false;		//Presumibilmente l'intestazione
		if (rigaSplit[1].length() < 8) return false;
		
		String circolatoOraArrivo = rigaSplit[29];
		String circolatoOraTransito = "";
		if (rigaSplit.length >= 31) circolatoOraTransito = rigaSplit[30];
		String circolatoOraPartenza = "";
		if (rigaSplit.length >= 32) circolatoOraPartenza = rigaSplit[31];
		
		try {
			String numeroTreno = rigaSplit[0].trim();
			Date refDate =  sdf.parse(rigaSplit[1].substring(0, 8));
			int giornata = CalcoliDate.differenzaDate(trenoBase.datiScenario.dataInizio, refDate);
	
			String stazione = rigaSplit[7].trim() + "+" + rigaSplit[8].trim();
			IDTreno idTreno = interfacciaOrario.getTreni().getIDTrenoDaNumero(numeroTreno);
			if (idTreno==null) {addEvent(MessageFormat.format(testi.getString("CaricaCircolatoDaSNCF.trenoNonTrovato"), numeroTreno)); return false;}
			Integer idLocalita = mapNomiLocalita.get(stazione);
			if (idLocalita==null) {addEvent(MessageFormat.format(testi.getString("CaricaCircolatoDaSNCF.localitaSconosciuta"), stazione, numeroTreno)); return false;}
			LinkedList<DatiPercorsoLocalita> percorso = cachePercorsi.get(idTreno);
			if (percorso==null) {
				percorso = interfacciaOrario.getTreni().getPercorso(idTreno);
				cachePercorsi.put(idTreno, percorso);
			}
			Integer passaggio = null;
			for (DatiPercorsoLocalita dpl : percorso) {
				if (dpl.idLocalita==idLocalita)
					passaggio = dpl.passaggio;
			}
			if (passaggio == null) {addEvent(MessageFormat.format(testi.getString("CaricaCircolatoDaSNCF.stazioneNonTrovata"), stazione, numeroTreno)); return false;}
			
			String dataOraArrivo = rigaSplit[10];
			String dataOraTransito = rigaSplit[11];
			String dataOraPartenza = rigaSplit[12];
			
			//Scostamenti in minuti, usati se manca l'orario programmato
			Integer scostamentoTransitoMinuti = null;
			// Each minute value is parsed on its own. A missing column, empty text or a non-number
			// leaves it null instead of rejecting the line.
			try {scostamentoTransitoMinuti = Integer.parseInt(rigaSplit[36]);} catch (Exception ex) {}
			Integer scostamentoArrivoMinuti = null;
			try {scostamentoArrivoMinuti = Integer.parseInt(rigaSplit[35]);} catch (Exception ex) {}
			Integer scostamentoPartenzaMinuti = null;
			try {scostamentoPartenzaMinuti = Integer.parseInt(rigaSplit[37]);} catch (Exception ex) {}
			
			Integer ritardo;
			// Unlike layouts 1 and 2, a line that stores no record at all counts as skipped rather
			// than as a success.
			boolean scostamentoInserito=false;
			Date datacarico;
			
			DatiScostamento ds = new DatiScostamento();
			ds.giornata = giornata; ds.idTreno = idTreno.getIDTreno(); ds.passaggio = passaggio; 
			// For each event with an actual time, the delay is computed as in layout 2 when the
			// scheduled time exists. Otherwise the minute deviation is converted to seconds, so 4
			// becomes 240. With neither, nothing is stored for that event.
			if (!circolatoOraArrivo.isEmpty()) {
				ritardo=null;
				if (!dataOraArrivo.isEmpty()) {
					ritardo = oraParser.parsaOra(circolatoOraArrivo.substring(8, 8+6));
					ritardo = ritardo - oraParser.parsaOra(dataOraArrivo.substring(8, 8+6));
					datacarico = sdf.parse(dataOraArrivo.substring(0, 8));
					Date datascarico = sdf.parse(circolatoOraArrivo.substring(0, 8));
					ritardo = ritardo + 86400 * CalcoliDate.differenzaDate(datacarico, datascarico);
				}
				else if (scostamentoArrivoMinuti!=null) ritardo = scostamentoArrivoMinuti*60;
				if (ritardo!=null) {
					ds.differenza = ritardo; ds.partenza = false;
					if (!con.inserisciScostamento(ds)) return false;
					scostamentoInserito = true;
				}
			}
			if (!circolatoOraPartenza.isEmpty()) {
				ritardo=null;
				if (!dataOraPartenza.isEmpty()) {
					ritardo = oraParser.parsaOra(circolatoOraPartenza.substring(8, 8+6));
					ritardo = ritardo - oraParser.parsaOra(dataOraPartenza.substring(8, 8+6));
					datacarico = sdf.parse(dataOraPartenza.substring(0, 8));
					Date datascarico = sdf.parse(circolatoOraPartenza.substring(0, 8));
					ritardo = ritardo + 86400 * CalcoliDate.differenzaDate(datacarico, datascarico);
				}
				else if (scostamentoPartenzaMinuti!=null) ritardo = scostamentoPartenzaMinuti*60;
				if (ritardo!=null) {
					ds.differenza = ritardo; ds.partenza = true;
					if (!con.inserisciScostamento(ds)) return false;
					scostamentoInserito = true;
				}
			}
			if (!circolatoOraTransito.isEmpty()) {
				ritardo=null;
				if (!dataOraTransito.isEmpty()) {
					ritardo = oraParser.parsaOra(circolatoOraTransito.substring(8, 8+6));
					ritardo = ritardo - oraParser.parsaOra(dataOraTransito.substring(8, 8+6));
					datacarico = sdf.parse(dataOraTransito.substring(0, 8));
					Date datascarico = sdf.parse(circolatoOraTransito.substring(0, 8));
					ritardo = ritardo + 86400 * CalcoliDate.differenzaDate(datacarico, datascarico);
				}
				else if (scostamentoTransitoMinuti!=null) ritardo = scostamentoTransitoMinuti*60;
				// As in layout 2, a transit delay is stored with partenza false and again with
				// partenza true.
				if (ritardo!=null) {
					ds.differenza = ritardo; ds.partenza = false;
					if (!con.inserisciScostamento(ds)) return false;
					scostamentoInserito = true;
					ds.partenza = true;
					if (!con.inserisciScostamento(ds)) return false;	
					scostamentoInserito = true;				
				}
			}
			// False when no actual time, or no usable delay, was found on the line.
			return scostamentoInserito;
		} catch (ParseException | IndexOutOfBoundsException e) {return false;}		//Presumibilmente l'intestazione
	}

	/**
	 * No reaction to timetable refreshes; routes are cached only for the length of one import.
	 */
	@Override
	public void dataRefreshed(DataRefreshedList dataRefreshedList) {
	}

	/**
	 * This window has no save button state to update.
	 */
	@Override
	public void aggiornaBottoneSalva() {
	}

	@Override
	public void close() {
		// Order: frame teardown, then settings saved while the components still hold their values,
		// then the import asked to stop after its current line, the timetable interface released,
		// and the window disposed.
		super.closeTrenoFrame();
		salvaDati();
		annullato=true;
		InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
		dispose();
	}

	@Override
	public void annullaTask() {
		super.annullaTask();
		// The flag is read by the import loop between lines.
		annullato=true;
	}

	/**
	 * Printing and saving do nothing for this window.
	 */
	@Override
	public void print() {
	}

	@Override
	public void save() {
	}
	/**
	 * Carica i dati della sessione precedente
	 */
	private void caricaDati() {
		// Makes sure the module's settings map exists; the file choosers and salvaDati fetch it
		// without checking.
		if (!TrenoMain.defaultData.salvataggi.containsKey(nomeModulo))
			TrenoMain.defaultData.salvataggi.put(nomeModulo, new HashMap<String,Object>());
		Map<String,Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get(nomeModulo);
		SalvataggiFrame.carica(this,valoriSalvati);
		// When no code type was saved, the default is the first name from the key set of
		// getNomiTipiCodice, or none if there are no types.
		jComboBoxTipoCodice.setSelectedItem(valoriSalvati.getOrDefault("TipoCodice", interfacciaOrario.getDatiComuni().getNomiTipiCodice().isEmpty()?null:interfacciaOrario.getDatiComuni().getNomiTipiCodice().keySet().iterator().next()));
		// The defaults select layout 1 and logging to the window when nothing was saved.
		jRadioButtonTipo1.setSelected((Boolean)valoriSalvati.getOrDefault("tipo1",true));
		jRadioButtonTipo2.setSelected((Boolean)valoriSalvati.getOrDefault("tipo2",false));
		jRadioButtonTipo3.setSelected((Boolean)valoriSalvati.getOrDefault("tipo3",false));
		jCheckBoxLogSuFile.setSelected((Boolean)valoriSalvati.getOrDefault("logSuFile",false));
	}

	/**
	 * Salva i dati per la prossima sessione
	 */
	private void salvaDati() {
		// Stores the keys that caricaDati reads. TipoCodice is written only when a type is
		// selected, so an earlier value survives an empty combo.
		Map<String,Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get(nomeModulo);
		SalvataggiFrame.salva(this,valoriSalvati);
		//Salva il tipo di codice
		if (null != jComboBoxTipoCodice.getSelectedItem())
			valoriSalvati.put("TipoCodice",jComboBoxTipoCodice.getSelectedItem());
		valoriSalvati.put("tipo1",jRadioButtonTipo1.isSelected());
		valoriSalvati.put("tipo2",jRadioButtonTipo2.isSelected());
		valoriSalvati.put("tipo3",jRadioButtonTipo3.isSelected());
		valoriSalvati.put("logSuFile",jCheckBoxLogSuFile.isSelected());
	}

	/**
	 * Tutti i testi
	 */
	private void caricaTesti() {
		// Every visible text comes from the testi bundle; getString throws
		// MissingResourceException for a missing key.
		setTitle(testi.getString("CaricaCircolatoDaSNCF.titolo"));
		jButtonAnnulla.setText(testi.getString("Generic.Annulla"));
		jButtonOK.setText(testi.getString("Generic.OK"));
		jButtonSfoglia.setText(testi.getString("CaricaCircolatoDaSNCF.apri"));
		jLabelFile.setText(testi.getString("CaricaCircolatoDaSNCF.file"));
		jLabelTipoCodice.setText(testi.getString("CaricaCircolatoDaSNCF.tipoCodice"));
		placeHolderFile.setPlaceholder(testi.getString("CaricaCircolatoDaSNCF.file"));
		jRadioButtonTipo1.setText(testi.getString("CaricaCircolatoDaSNCF.tipo1"));
		jRadioButtonTipo2.setText(testi.getString("CaricaCircolatoDaSNCF.tipo2"));
		jRadioButtonTipo3.setText(testi.getString("CaricaCircolatoDaSNCF.tipo3"));
		jButtonLogFile.setText(testi.getString("CaricaCircolatoDaSNCF.selezionaLogFile"));
		placeHolderLogFile.setPlaceholder(testi.getString("CaricaCircolatoDaSNCF.logFile"));
		jCheckBoxLogSuFile.setText(testi.getString("CaricaCircolatoDaSNCF.logSuFile"));
	}
	
	/**
	 * Runs carica for the owning window; carica clears threadImportazione in its finally block
	 * when the run ends.
	 */
	private class ThreadImportazione extends Thread {
		private CaricaCircolatoDaSNCF ccsncf;
		private ThreadImportazione(CaricaCircolatoDaSNCF ccsncf) {
			this.ccsncf=ccsncf;
		}
		@Override
		public void run() {
			ccsncf.carica();
		}
	}
	private ParserLog log;					//Il log
	/**
	 * Volatile because annullaTask and close write it on the event thread while the import thread
	 * reads it between lines.
	 */
	private volatile boolean annullato;
	private ThreadImportazione threadImportazione=null;			//Il thread in corso, null se non in corso
	/**
	 * Lines accepted and rejected in the current import, header lines included among the rejected;
	 * shown in the progress messages and the final dialogs.
	 */
	private int success, skipped;
    private javax.swing.ButtonGroup buttonGroup1;
    private javax.swing.JButton jButtonAnnulla;
    private javax.swing.JButton jButtonLogFile;
    private javax.swing.JButton jButtonOK;
    private javax.swing.JButton jButtonSfoglia;
    private javax.swing.JCheckBox jCheckBoxLogSuFile;
    private javax.swing.JComboBox<String> jComboBoxTipoCodice;
    private javax.swing.JLabel jLabelFile;
    private javax.swing.JLabel jLabelTipoCodice;
    private javax.swing.JRadioButton jRadioButtonTipo1;
    private javax.swing.JRadioButton jRadioButtonTipo2;
    private javax.swing.JRadioButton jRadioButtonTipo3;
    private javax.swing.JSeparator jSeparator1;
    private com.cymelia.fondamentali.PlaceHolderTextField placeHolderFile;
    private com.cymelia.fondamentali.PlaceHolderTextField placeHolderLogFile;
}
