/*
 * Swing window that collects options for exporting trains to an XML file through
 * RailMLWriter22IVU, remembers those options between openings and runs the export on a background
 * thread. The constructor that takes a TrenoBase gets a timetable interface from
 * InterfacciaOrarioFactory, loads localized texts, fills the three code-type combos and restores
 * saved values from TrenoMain.defaultData.salvataggi under the key nomeModulo. close does the
 * reverse: it saves the values and releases the interface. Pressing OK starts ThreadEsportazione,
 * which calls esporta: it asks for the target file, picks trains from the text area or from the
 * active collections, reads an optional semicolon-separated lines file, copies every option into
 * an InformazioniEsportazione and hands it to the writer. The threadEsportazione field is the
 * shared guard against a second concurrent export, and the log field is created per export for
 * addEvent.
 */
package com.cymelia.railml;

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
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Finestra che raccoglie alcune informazioni per l'esportazione del file in formato XML
 */
public class RailMLExportIVU extends TrenoFrame implements AcceleratedWindow, TimetableRefreshable, TrainsListListener {
	/**
	 * Nome del modulo
	 */
	private static final String nomeModulo = "RailMLExportIVU";

	/**
	 * Riferimento al TrenoBase utilizzato
	 */
	private TrenoBase trenoBase;

	/**
	 * Riferimento all'Interfaccia Orario
	 */
	private InterfacciaOrario interfacciaOrario;

	/**
	 * Testi in linguaggio
	 */
	private ResourceBundle testi;

	/**
	 * Thread di esportazione
	 */
	private ThreadEsportazione threadEsportazione = null;

	/**
	 * Log di esportazione
	 */
	private ParserLog log;

	/**
	 * Creates new form RailMLExportIVU
	 */
	public RailMLExportIVU() {
		// Builds only the widgets: no texts, timetable interface or saved values are loaded, so
		// handlers that use testi or interfacciaOrario depend on the other constructor.
		initComponents();
	}

	/**
	 * Constructs a new window
	 * 
	 * @param tb the TrenoBase used
	 */
	public RailMLExportIVU(TrenoBase tb) {
		trenoBase = tb;
		// The interface is acquired for this window and must be handed back with
		// releaseInterfacciaOrario, which close does.
		interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
		try {
			// The bundle follows TrenoMain.lingua. If it is missing, or its VersioneProgramma
			// entry differs from TrenoMain.versioneProgramma, the whole program exits with status
			// 0 instead of opening the window.
			testi = ResourceBundle.getBundle("com.cymelia.railml.testi", TrenoMain.lingua);
			if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma))
				System.exit(0);
		} catch (MissingResourceException e) {
			System.exit(0);
		}
		// Widgets must exist before the next three calls touch them. aggiornaTipiCodice fills the
		// combos before caricaDati so that a saved code-type name can be found among the items.
		initComponents();
		caricaTesti();
		aggiornaTipiCodice();
		// caricaDati also creates this module's map in salvataggi when it is absent; esporta and
		// the browse handler later read that map without a null check.
		caricaDati();
	}

	/**
	 * Starts the export
	 */
	private void esporta() {
		// Stays false unless an exception is caught or the writer reports failure.
		boolean errore = false;
		try {
			JFileChooser jfc = new JFileChooser();
			jfc.setAcceptAllFileFilterUsed(true);
			jfc.setDialogTitle(testi.getString("RailMLExport.selezionaFile"));
			jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
			// SimpleFilter narrows the listing to xml files, while setAcceptAllFileFilterUsed
			// keeps the all-files choice available.
			FileFilter filter = new SimpleFilter("xml");
			jfc.setFileFilter(filter);
			if (null != TrenoMain.defaultData.salvataggi.get(nomeModulo).get("Directory"))
				jfc.setCurrentDirectory(
						(File) TrenoMain.defaultData.salvataggi.get(nomeModulo).get("Directory"));
			int response = jfc.showOpenDialog(this);
			if (response == JFileChooser.APPROVE_OPTION) {
				// A fresh log for each export; addEvent writes into it, so events can only be
				// added once this point has been passed.
				log = new ParserLog();
				File file = jfc.getSelectedFile();
				// endsWith is case-sensitive: "orario" becomes "orario.xml", "orario.xml" stays,
				// and "orario.XML" becomes "orario.XML.xml". getCanonicalPath can throw
				// IOException, which reaches the catch below and counts as an error.
				if (!file.getCanonicalPath().endsWith(".xml"))
					file = new File(file.getCanonicalPath() + ".xml");
				// Stores the parent folder so the next export opens the chooser there.
				TrenoMain.defaultData.salvataggi.get(nomeModulo).put("Directory", file.getParentFile());
				// Puts the window into its loading state with indeterminate progress that cannot
				// be cancelled; sblocca in the finally block undoes this on every path.
				setInCaricamento(testi.getString("RailMLExport.esportazioneInCorso"));
				setIndeterminate(true);
				setAnnullabile(false);
				Set<IDTreno> setTreni;
				// Non-blank text selects trains by the numbers typed or set by updateTrainsList.
				// The HashSet drops duplicate ids, so a train matched by two entries is exported
				// once.
				if (!jTextAreaNumeriTreno.getText().trim().isEmpty())
					setTreni = new HashSet<>(
							interfacciaOrario.getTreni().getIDTrenoDaNumeroGlobMultiplo(jTextAreaNumeriTreno.getText()));
				else {
					// With a blank text area every train is a candidate; those whose collection is
					// not active in the rolling-stock data are then dropped.
					setTreni = interfacciaOrario.getTreni().getListaIDTreni();
					Iterator<IDTreno> iIDT = setTreni.iterator();
					while (iIDT.hasNext()) {
						IDTreno idT = iIDT.next();
						int idCollezione = interfacciaOrario.getTreni().getCollezioneTreno(idT);
						// Removal goes through the iterator, so the set can shrink while it is
						// walked without a ConcurrentModificationException.
						if (!interfacciaOrario.getRotabili().isCollezioneAttiva(idCollezione))
							iIDT.remove();
					}
				}
				RailMLWriter22IVU.InformazioniEsportazione ie = new RailMLWriter22IVU.InformazioniEsportazione();
				// A null or empty path means no line specifications; otherwise each line of the
				// file is parsed.
				String linesFilePath = jTextFieldLinesFile.getText();
				if (null == linesFilePath || linesFilePath.isEmpty()) {
					ie.trainLines = Collections.emptyList();
				} else {
					// Files.lines reads the file as UTF-8. An unreadable path or a malformed line
					// throws, and the outer catch reports it as an export error.
					ie.trainLines = Files.lines(Paths.get(linesFilePath))
							.map(line -> {
								// String.split drops trailing empty fields, so "A;B;C;D;" gives
								// four fragments just like "A;B;C;D", while "A;B;;D" keeps the
								// empty third field.
								String[] fragments = line.split(";");
								// Only lines with four or five fields build a specification. Any
								// other count returns null and is silently discarded by the filter
								// below; examples are a blank line, which splits into one empty
								// fragment, and "A;B;C".
								if (fragments.length == 4) {
									return new RailMLWriter22IVU.IVUTrainLineSpecification(
											fragments[0],
											fragments[1],
											fragments[2],
											fragments[3]);
								} else if (fragments.length == 5) {
									return new RailMLWriter22IVU.IVUTrainLineSpecification(
											fragments[0],
											fragments[1],
											fragments[2],
											fragments[3],
											fragments[4]);
								} else {
									return null;
								}
							})
							.filter(Objects::nonNull)
							.collect(Collectors.toList());
				}
				// A fallback line named DEFAULT is always supplied alongside the parsed
				// specifications.
				ie.defaultTrainLine = new RailMLWriter22IVU.IVUTrainLine("DEFAULT", "Default line", 1);
				ie.setTreni = setTreni;
				ie.file = file;
				ie.trenoBase = trenoBase;
				// Only the archi radio button is read. Because both radio buttons share
				// buttonGroup2, an unselected archi button means the lines button is the chosen
				// one.
				ie.esportaNomiArchi = jRadioButtonEsportaNomeArchi.isSelected();
				ie.esportaPeriodicita = jCheckBoxEsportaPeriodicita.isSelected();
				ie.esportaDatiEstesiComposizione = jCheckBoxEsportaDatiEstesiComposizione.isSelected();
				// Custom tags are never enabled from this window.
				ie.usaTagPersonalizzati = false;
				ie.esportaSemprePiazzamento = jCheckBoxEsportaSemprePiazzamento.isSelected();
				ie.esportaArchi = jCheckBoxEsportaArchi.isSelected();
				// Hands this window to the writer together with the options.
				ie.rme = this;
				// Each combo's selected name is turned into a code type by getTipoCodiceDaNome; an
				// empty combo leaves the matching field null.
				ie.tipoCodiceAbbrevation = jComboBoxTipoCodiceAbbrevation.getSelectedItem() == null ? null
						: interfacciaOrario.getDatiComuni().getDatiTipiCodice()
								.getTipoCodiceDaNome((String) jComboBoxTipoCodiceAbbrevation.getSelectedItem());
				ie.tipoCodiceName = jComboBoxTipoCodiceName.getSelectedItem() == null ? null
						: interfacciaOrario.getDatiComuni().getDatiTipiCodice()
								.getTipoCodiceDaNome((String) jComboBoxTipoCodiceName.getSelectedItem());
				ie.tipoCodiceCode = jComboBoxTipoCodiceCode.getSelectedItem() == null ? null
						: interfacciaOrario.getDatiComuni().getDatiTipiCodice()
								.getTipoCodiceDaNome((String) jComboBoxTipoCodiceCode.getSelectedItem());

				ie.soapEnvelope = jCheckBoxSoapEnvelope.isSelected();

				// The writer returns true on success, so a false result marks the export as
				// failed.
				errore = !RailMLWriter22IVU.esporta(interfacciaOrario, ie);
			}
		} catch (Exception ex) {
			// Any exception, including I/O failures while resolving the target path or reading the
			// lines file, is printed and leads to the error message below.
			ex.printStackTrace();
			errore = true;
		} finally {
			// Clearing the field in finally reopens the OK button's guard on every exit path, so a
			// failed export does not block later ones.
			threadEsportazione = null;
			sblocca();
			// log is assigned only after a file has been approved, so it can still be null here.
			if (log != null)
				log.finish();
			// The success or error message is chosen from errore, with titles and texts from the
			// bundle.
			if (!errore)
				TrenoOptionPane.showMessageDialog(this, testi.getString("RailMLExport.esportazioneCompletata"),
						testi.getString("RailMLExport.esportazioneCompletataTitolo"), 3);
			else
				TrenoOptionPane.showMessageDialog(this, testi.getString("RailMLExport.erroreEsportazione"),
						testi.getString("RailMLExport.erroreEsportazioneTitolo"), 2);
		}
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	@SuppressWarnings("unchecked")
	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents() {

		// Creates each widget, wires the listeners and lays everything out with GroupLayout.
		// caricaTesti replaces the Italian texts set here when the TrenoBase constructor is used,
		// except for the SOAP Envelope checkbox and the Browse button.
		buttonGroup1 = new javax.swing.ButtonGroup();
		buttonGroup2 = new javax.swing.ButtonGroup();
		jScrollPane1 = new javax.swing.JScrollPane();
		jTextAreaNumeriTreno = new javax.swing.JTextArea();
		jComboBoxTipoCodiceAbbrevation = new javax.swing.JComboBox<>();
		jComboBoxTipoCodiceName = new javax.swing.JComboBox<>();
		jRadioButtonEsportaNomeArchi = new javax.swing.JRadioButton();
		jRadioButtonEsportaNomiLinee = new javax.swing.JRadioButton();
		jCheckBoxEsportaPeriodicita = new javax.swing.JCheckBox();
		jCheckBoxEsportaDatiEstesiComposizione = new javax.swing.JCheckBox();
		jLabelTipoCodiceAbbrevation = new javax.swing.JLabel();
		jLabelTipoCodiceName = new javax.swing.JLabel();
		jButtonOK = new javax.swing.JButton();
		jButtonAnnulla = new javax.swing.JButton();
		jLabelListaTreni = new javax.swing.JLabel();
		jCheckBoxEsportaSemprePiazzamento = new javax.swing.JCheckBox();
		jCheckBoxEsportaArchi = new javax.swing.JCheckBox();
		jCheckBoxSoapEnvelope = new javax.swing.JCheckBox();
		jTextFieldLinesFile = new javax.swing.JTextField();
		jButtonBrowseLinesFile = new javax.swing.JButton();
		jLabelFileLinee = new javax.swing.JLabel();
		jComboBoxTipoCodiceCode = new javax.swing.JComboBox<>();
		jLabelTipoCodiceCode = new javax.swing.JLabel();

		// Closing from the title bar disposes the window; the listener below first routes the
		// event to close, so options are saved and the timetable interface is released.
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(java.awt.event.WindowEvent evt) {
				formWindowClosing(evt);
			}
		});

		jTextAreaNumeriTreno.setColumns(20);
		jTextAreaNumeriTreno.setRows(5);
		jScrollPane1.setViewportView(jTextAreaNumeriTreno);

		buttonGroup2.add(jRadioButtonEsportaNomeArchi);
		// Starting radio choice; caricaDati can change it afterwards from saved values.
		jRadioButtonEsportaNomeArchi.setSelected(true);
		jRadioButtonEsportaNomeArchi.setText("Nome archi");

		buttonGroup2.add(jRadioButtonEsportaNomiLinee);
		jRadioButtonEsportaNomiLinee.setText("Nomi linee");

		// These checkboxes start selected, while jCheckBoxEsportaSemprePiazzamento starts
		// unselected.
		jCheckBoxEsportaPeriodicita.setSelected(true);
		jCheckBoxEsportaPeriodicita.setText("Esporta periodicità");

		jCheckBoxEsportaDatiEstesiComposizione.setSelected(true);
		jCheckBoxEsportaDatiEstesiComposizione.setText("Esporta composizione");

		jLabelTipoCodiceAbbrevation.setText("Tipo codice");

		jLabelTipoCodiceName.setText("Tipo codice esteso");

		jButtonOK.setText("Ok");
		// OK starts the export on a background thread.
		jButtonOK.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonOKActionPerformed(evt);
			}
		});

		jButtonAnnulla.setText("Annulla");
		jButtonAnnulla.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonAnnullaActionPerformed(evt);
			}
		});

		jLabelListaTreni.setText("Treni");

		jCheckBoxEsportaSemprePiazzamento.setText("Esporta piazzamenti");

		jCheckBoxEsportaArchi.setSelected(true);
		jCheckBoxEsportaArchi.setText("Esporta archi");

		jCheckBoxSoapEnvelope.setSelected(true);
		jCheckBoxSoapEnvelope.setText("SOAP Envelope");
		jCheckBoxSoapEnvelope.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jCheckBoxSoapEnvelopeActionPerformed(evt);
			}
		});

		jTextFieldLinesFile.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jTextFieldLinesFileActionPerformed(evt);
			}
		});

		jButtonBrowseLinesFile.setText("Browse");
		// Fills the lines-file field with a path picked in a file dialog.
		jButtonBrowseLinesFile.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonBrowseLinesFileActionPerformed(evt);
			}
		});

		jLabelFileLinee.setText("File linee");

		jLabelTipoCodiceCode.setText("Tipo codice breve");

		// Stacks the code-type combos with their labels, the options, the lines-file row, the
		// train list and the buttons. Only the train list's scroll pane grows vertically, from a
		// preferred height of 171.
		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
					.addGroup(layout.createSequentialGroup()
						.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
							.addComponent(jScrollPane1)
							.addGroup(layout.createSequentialGroup()
								.addComponent(jButtonOK)
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addComponent(jButtonAnnulla)))
						.addContainerGap())
					.addGroup(layout.createSequentialGroup()
						.addComponent(jTextFieldLinesFile, javax.swing.GroupLayout.PREFERRED_SIZE, 278, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addComponent(jButtonBrowseLinesFile))
					.addGroup(layout.createSequentialGroup()
						.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
							.addComponent(jLabelListaTreni)
							.addComponent(jCheckBoxEsportaSemprePiazzamento)
							.addComponent(jCheckBoxEsportaDatiEstesiComposizione)
							.addComponent(jCheckBoxEsportaPeriodicita)
							.addComponent(jRadioButtonEsportaNomiLinee)
							.addComponent(jRadioButtonEsportaNomeArchi)
							.addComponent(jCheckBoxEsportaArchi)
							.addComponent(jCheckBoxSoapEnvelope)
							.addComponent(jLabelFileLinee)
							.addGroup(layout.createSequentialGroup()
								.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING, false)
									.addComponent(jComboBoxTipoCodiceCode, javax.swing.GroupLayout.Alignment.LEADING, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
									.addComponent(jComboBoxTipoCodiceAbbrevation, javax.swing.GroupLayout.Alignment.LEADING, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
									.addComponent(jComboBoxTipoCodiceName, javax.swing.GroupLayout.Alignment.LEADING, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
									.addComponent(jLabelTipoCodiceAbbrevation)
									.addComponent(jLabelTipoCodiceName)
									.addComponent(jLabelTipoCodiceCode))))
						.addGap(0, 0, Short.MAX_VALUE))))
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(jComboBoxTipoCodiceAbbrevation, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
					.addComponent(jLabelTipoCodiceAbbrevation))
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(jComboBoxTipoCodiceName, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
					.addComponent(jLabelTipoCodiceName))
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(jComboBoxTipoCodiceCode, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
					.addComponent(jLabelTipoCodiceCode))
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jRadioButtonEsportaNomeArchi)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jRadioButtonEsportaNomiLinee)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jCheckBoxEsportaPeriodicita)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jCheckBoxEsportaDatiEstesiComposizione)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jCheckBoxEsportaSemprePiazzamento)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jCheckBoxEsportaArchi)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jCheckBoxSoapEnvelope)
				.addGap(18, 18, 18)
				.addComponent(jLabelFileLinee, javax.swing.GroupLayout.PREFERRED_SIZE, 16, javax.swing.GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(jTextFieldLinesFile, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
					.addComponent(jButtonBrowseLinesFile))
				.addGap(18, 18, 18)
				.addComponent(jLabelListaTreni, javax.swing.GroupLayout.PREFERRED_SIZE, 16, javax.swing.GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 171, Short.MAX_VALUE)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(jButtonOK)
					.addComponent(jButtonAnnulla))
				.addContainerGap())
		);

		// Sizes the window to the layout's preferred sizes.
		pack();
	}// </editor-fold>//GEN-END:initComponents

	private void formWindowClosing(java.awt.event.WindowEvent evt) {// GEN-FIRST:event_formWindowClosing
		// Same path as the Annulla button.
		close();
	}// GEN-LAST:event_formWindowClosing

	private void jButtonOKActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_jButtonOKActionPerformed
		// A non-null field means an export is still running, so further clicks are ignored until
		// esporta clears the field in its finally block.
		if (threadEsportazione != null)
			return;
		threadEsportazione = new ThreadEsportazione(this);
		threadEsportazione.start();
	}// GEN-LAST:event_jButtonOKActionPerformed

	private void jButtonAnnullaActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_jButtonAnnullaActionPerformed
		close();
	}// GEN-LAST:event_jButtonAnnullaActionPerformed

	private void jCheckBoxSoapEnvelopeActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_jCheckBoxSoapEnvelopeActionPerformed
	}// GEN-LAST:event_jCheckBoxSoapEnvelopeActionPerformed

	private void jTextFieldLinesFileActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_jTextFieldLinesFileActionPerformed
	}// GEN-LAST:event_jTextFieldLinesFileActionPerformed

	private void jButtonBrowseLinesFileActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_jButtonBrowseLinesFileActionPerformed
		// A chooser like the one in esporta, with a CSV filter next to the all-files filter. It
		// remembers its own folder under DirectoryFileLinee, separately from the export target
		// folder.
		JFileChooser jfc = new JFileChooser();
		jfc.setAcceptAllFileFilterUsed(true);
		jfc.setDialogTitle(testi.getString("RailMLExport.selezionaFile"));
		jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		jfc.addChoosableFileFilter(new FileNameExtensionFilter("CSV", "csv"));
		if (null != TrenoMain.defaultData.salvataggi.get(nomeModulo).get("DirectoryFileLinee"))
			jfc.setCurrentDirectory(
					(File) TrenoMain.defaultData.salvataggi.get(nomeModulo).get("DirectoryFileLinee"));
		int response = jfc.showOpenDialog(this);
		// Cancelling leaves both the field and the saved folder unchanged.
		if (response != JFileChooser.APPROVE_OPTION)
			return;
		// Saves the folder the chooser was showing when the file was approved.
		TrenoMain.defaultData.salvataggi.get(nomeModulo).put("DirectoryFileLinee",
				jfc.getCurrentDirectory());
		// esporta later reads this absolute path from the field.
		jTextFieldLinesFile.setText(jfc.getSelectedFile().getAbsolutePath());
	}// GEN-LAST:event_jButtonBrowseLinesFileActionPerformed

	/**
	 * The print, save, dataRefreshed and aggiornaBottoneSalva hooks have empty bodies.
	 * aggiornaTipiCodice runs only from the constructor, so refreshed timetable data does not
	 * reach the code-type combos while the window is open.
	 */
	@Override
	public void print() {
	}

	@Override
	public void save() {
	}

	/**
	 * Order matters: the frame is closed first and any running task is cancelled. The widget state
	 * is saved while the widgets still exist, the timetable interface is released, and only then
	 * is the window disposed.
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
	public void dataRefreshed(DataRefreshedList dataRefreshedList) {
	}

	@Override
	public void aggiornaBottoneSalva() {
	}

	/**
	 * Metodo che carica i dati salvati nelle precedenti sessioni
	 */
	@SuppressWarnings("unchecked")
	private void caricaDati() {
		// Prendo l'oggetto che contiene i dati salvati
		if (!TrenoMain.defaultData.salvataggi.containsKey(nomeModulo))
			TrenoMain.defaultData.salvataggi.put(nomeModulo, new HashMap<String, Object>());
		// From here on the map exists; esporta and the browse handler rely on it.
		Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get(nomeModulo);
		SalvataggiFrame.carica(this, valoriSalvati);

		// With no saved name, each combo falls back to the first key of getNomiTipiCodice, or to
		// null when there are none. A saved name that is no longer an item is ignored by the
		// non-editable combo, and its current selection stays.
		jComboBoxTipoCodiceAbbrevation.setSelectedItem(valoriSalvati.getOrDefault("TipoCodice",
				interfacciaOrario.getDatiComuni().getNomiTipiCodice().isEmpty() ? null
						: interfacciaOrario.getDatiComuni().getNomiTipiCodice().keySet().iterator().next()));
		jComboBoxTipoCodiceName.setSelectedItem(valoriSalvati.getOrDefault("TipoCodiceEsteso",
				interfacciaOrario.getDatiComuni().getNomiTipiCodice().isEmpty() ? null
						: interfacciaOrario.getDatiComuni().getNomiTipiCodice().keySet().iterator().next()));
		jComboBoxTipoCodiceCode.setSelectedItem(valoriSalvati.getOrDefault("TipoCodiceBreve",
				interfacciaOrario.getDatiComuni().getNomiTipiCodice().isEmpty() ? null
						: interfacciaOrario.getDatiComuni().getNomiTipiCodice().keySet().iterator().next()));
		// Both radio buttons share buttonGroup2, so the call that passes true decides the
		// selection. With nothing saved, the lines button ends up chosen, unlike the
		// initComponents default.
		jRadioButtonEsportaNomeArchi.setSelected((Boolean) valoriSalvati.getOrDefault("EsportaNomeArchi", false));
		jRadioButtonEsportaNomiLinee.setSelected((Boolean) valoriSalvati.getOrDefault("EsportaNomeLinee", true));
		jCheckBoxEsportaDatiEstesiComposizione
				.setSelected((Boolean) valoriSalvati.getOrDefault("EsportaDatiEstesiComposizione", true));
		jCheckBoxEsportaPeriodicita.setSelected((Boolean) valoriSalvati.getOrDefault("EsportaPeriodicita", true));
		jCheckBoxSoapEnvelope.setSelected((Boolean) valoriSalvati.getOrDefault("EsportaSoapEnvelope", true));
		// A missing FileLinee key passes null, which the text field shows as empty text.
		jTextFieldLinesFile.setText((String) valoriSalvati.get("FileLinee"));
	}

	/**
	 * Salva i dati della finestra nella mappa temporanea in memoria
	 */
	private void salvaDati() {
		// Assumes caricaDati created the map. The current widget state is written into it so the
		// next opening restores it.
		Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get(nomeModulo);
		SalvataggiFrame.salva(this, valoriSalvati);
		// A null combo selection is not written, so the previously saved name survives when no
		// code types exist.
		if (null != jComboBoxTipoCodiceAbbrevation.getSelectedItem())
			valoriSalvati.put("TipoCodice", jComboBoxTipoCodiceAbbrevation.getSelectedItem());
		if (null != jComboBoxTipoCodiceName.getSelectedItem())
			valoriSalvati.put("TipoCodiceEsteso", jComboBoxTipoCodiceName.getSelectedItem());
		if (null != jComboBoxTipoCodiceCode.getSelectedItem())
			valoriSalvati.put("TipoCodiceBreve", jComboBoxTipoCodiceCode.getSelectedItem());
		valoriSalvati.put("EsportaNomeArchi", jRadioButtonEsportaNomeArchi.isSelected());
		valoriSalvati.put("EsportaNomeLinee", jRadioButtonEsportaNomiLinee.isSelected());
		valoriSalvati.put("EsportaDatiEstesiComposizione", jCheckBoxEsportaDatiEstesiComposizione.isSelected());
		valoriSalvati.put("EsportaPeriodicita", jCheckBoxEsportaPeriodicita.isSelected());
		// Empty text is stored as "", which esporta treats as having no lines file.
		valoriSalvati.put("FileLinee", jTextFieldLinesFile.getText());
		valoriSalvati.put("EsportaSoapEnvelope", jCheckBoxSoapEnvelope.isSelected());
	}

	/**
	 * Metodo che carica i testi in linguaggio
	 */
	private void caricaTesti() {
		// Replaces the placeholder texts from initComponents; getString throws
		// MissingResourceException for any missing key.
		setTitle(testi.getString("RailMLExportIVU.titolo"));
		jLabelTipoCodiceAbbrevation.setText(testi.getString("RailMLExport.tipoCodiceAbbrevation"));
		jLabelTipoCodiceName.setText(testi.getString("RailMLExport.tipoCodiceName"));
		jLabelTipoCodiceCode.setText(testi.getString("RailMLExport.tipoCodiceCode"));
		jCheckBoxEsportaPeriodicita.setText(testi.getString("RailMLExport.esportaPeriodicita"));
		jCheckBoxEsportaDatiEstesiComposizione.setText(testi.getString("RailMLExport.esportaDatiComposizioneEstesi"));
		jRadioButtonEsportaNomeArchi.setText(testi.getString("RailMLExport.esportaNomiArchi"));
		jRadioButtonEsportaNomiLinee.setText(testi.getString("RailMLExport.esportaNomiLinee"));
		jCheckBoxEsportaSemprePiazzamento.setText(testi.getString("RailMLExport.esportaSemprePiazzamento"));
		jCheckBoxEsportaArchi.setText(testi.getString("RailMLExport.esportaArchi"));
		jLabelListaTreni.setText(testi.getString("RailMLExport.listaTreni"));
		jButtonOK.setText(testi.getString("Generic.OK"));
		jButtonAnnulla.setText(testi.getString("Generic.Annulla"));
		jLabelFileLinee.setText(testi.getString("RailMLExportIVU.FileLinee"));
	}

	/**
	 * Metodo che aggiorna i tipi codice
	 */
	private void aggiornaTipiCodice() {
		// Clears the three combos and refills them with the same names, in the key order of
		// getNomiTipiCodice. The first item added becomes each combo's selection.
		jComboBoxTipoCodiceAbbrevation.removeAllItems();
		jComboBoxTipoCodiceName.removeAllItems();
		jComboBoxTipoCodiceCode.removeAllItems();
		for (String s : interfacciaOrario.getDatiComuni().getNomiTipiCodice().keySet()) {
			jComboBoxTipoCodiceAbbrevation.addItem(s);
			jComboBoxTipoCodiceName.addItem(s);
			jComboBoxTipoCodiceCode.addItem(s);
		}
	}

	/**
	 * Replaces the whole train list text; esporta reads it when the export starts.
	 */
	@Override
	public void updateTrainsList(String trainsList) {
		jTextAreaNumeriTreno.setText(trainsList);
	}

	/**
	 * Variables declaration - do not modify//GEN-BEGIN:variables
	 */
	private javax.swing.ButtonGroup buttonGroup1;
	/**
	 * Makes the two radio buttons for the name choice mutually exclusive.
	 */
	private javax.swing.ButtonGroup buttonGroup2;
	private javax.swing.JButton jButtonAnnulla;
	private javax.swing.JButton jButtonBrowseLinesFile;
	private javax.swing.JButton jButtonOK;
	private javax.swing.JCheckBox jCheckBoxEsportaArchi;
	private javax.swing.JCheckBox jCheckBoxEsportaDatiEstesiComposizione;
	private javax.swing.JCheckBox jCheckBoxEsportaPeriodicita;
	private javax.swing.JCheckBox jCheckBoxEsportaSemprePiazzamento;
	private javax.swing.JCheckBox jCheckBoxSoapEnvelope;
	private javax.swing.JComboBox<String> jComboBoxTipoCodiceAbbrevation;
	private javax.swing.JComboBox<String> jComboBoxTipoCodiceCode;
	private javax.swing.JComboBox<String> jComboBoxTipoCodiceName;
	private javax.swing.JLabel jLabelFileLinee;
	private javax.swing.JLabel jLabelListaTreni;
	private javax.swing.JLabel jLabelTipoCodiceAbbrevation;
	private javax.swing.JLabel jLabelTipoCodiceCode;
	private javax.swing.JLabel jLabelTipoCodiceName;
	private javax.swing.JRadioButton jRadioButtonEsportaNomeArchi;
	private javax.swing.JRadioButton jRadioButtonEsportaNomiLinee;
	private javax.swing.JScrollPane jScrollPane1;
	private javax.swing.JTextArea jTextAreaNumeriTreno;
	private javax.swing.JTextField jTextFieldLinesFile;
	// End of variables declaration//GEN-END:variables

	/**
	 * Thread di esportazione per la finestra
	 */
	private class ThreadEsportazione extends Thread {
		/**
		 * Riferimento alla finestra di esportazione
		 */
		RailMLExportIVU rme;

		/**
		 * Costruttore
		 * 
		 * @param rme il riferimento alla finestra di esportazione
		 */
		private ThreadEsportazione(RailMLExportIVU rme) {
			// Keeps the window whose esporta this thread runs.
			this.rme = rme;
		}

		/**
		 * Runs the whole export, file dialog included, outside the event thread, so the window is
		 * not frozen while the writer works.
		 */
		@Override
		public void run() {
			rme.esporta();
		}
	}

	/**
	 * Method to track events in the export log.
	 * @param evento l'evento da registrare
	 */
	protected void addEvent(String evento) {
		// Always passes false as the second argument. The log is the one created by the most
		// recent esporta after a file was approved.
		log.addEvent(evento, false);
	}
}
