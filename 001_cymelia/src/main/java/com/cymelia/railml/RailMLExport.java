/*
 * Swing dialog that exports chosen trains of the current timetable to a railML XML file, in either
 * the 1.0 layout through RailMLWriter10 or the newer layout through RailMLWriter24. The
 * constructor builds the widgets, fills them with localized texts and code-type names, and
 * restores the user's last choices from the per-module saved-values map of TrenoBase. Pressing OK
 * starts a ThreadEsportazione, which runs esporta off the event thread. esporta gathers the file,
 * train set and options into an InformazioniEsportazione and hands it to the writer. close writes
 * the choices back to the same map and releases the timetable interface.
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
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileFilter;

public class RailMLExport extends TrenoFrame implements AcceleratedWindow, TimetableRefreshable, TrainsListListener {

	/**
	 * Key under which TrenoBase keeps this dialog's saved values; esporta, caricaDati and
	 * salvaDati all read and write the same map through it.
	 */
	private static final String nomeModulo = "RailMLExport";
	private TrenoBase trenoBase;
	private InterfacciaOrario interfacciaOrario;
	private ResourceBundle testi;
	/**
	 * Non-null while an export thread is running; the OK handler refuses to start a second export
	 * until esporta clears it in its finally block.
	 */
	private ThreadEsportazione threadEsportazione = null;
	/**
	 * Created anew by each export once a file is approved; addEvent writes into it and esporta
	 * finishes it at the end.
	 */
	private ParserLog log;

	public RailMLExport() {
		this.initComponents();
	}

	/**
	 * The order matters. initComponents must create the widgets before caricaTesti labels them,
	 * and aggiornaTipiCodice must fill the combos before caricaDati selects saved entries, because
	 * a non-editable JComboBox ignores a selection not in its list.
	 */
	public RailMLExport(TrenoBase tb) {
		this.trenoBase = tb;
		this.interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(tb,
				this);
		// The process ends if the text bundle is missing or its version string differs from the
		// running program's version.
		try {
			this.testi = ResourceBundle.getBundle("com.cymelia.railml.testi",
					TrenoMain.lingua);
			if (!this.testi.getString("VersioneProgramma")
					.equals(TrenoMain.versioneProgramma)) {
				System.exit(0);
			}
		} catch (MissingResourceException e) {
			System.exit(0);
		}
		this.initComponents();
		this.caricaTesti();
		this.aggiornaTipiCodice();
		this.caricaDati();
		// Called directly with a null event so the enabled state of the newer-format controls
		// matches the restored radio selection. Swing fires no item event when setSelected leaves
		// a button unchanged.
		this.jRadioButtonRailML10ItemStateChanged(null);
		this.jRadioButtonRailML23ItemStateChanged(null);
	}

	/**
	 * Runs on the export thread. It asks for a target file, builds the train set and options, and
	 * calls the writer chosen by the format radio buttons. A writer returning false, or any
	 * exception, counts as an error. The finally block always clears the thread field, unlocks the
	 * frame and reports success or failure.
	 */
	private void esporta() {
		boolean errore = false;
		try {
			final JFileChooser jfc = new JFileChooser();
			jfc.setAcceptAllFileFilterUsed(true);
			jfc.setDialogTitle(this.testi.getString("RailMLExport.selezionaFile"));
			jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
			final FileFilter filter = new SimpleFilter("xml");
			jfc.setFileFilter(filter);
			// Start the chooser in the directory of the previous export, if one was stored.
			if (this.trenoBase.getValoriSalvati(RailMLExport.nomeModulo)
					.get("Directory") != null) {
				jfc.setCurrentDirectory((File) this.trenoBase
						.getValoriSalvati(RailMLExport.nomeModulo).get("Directory"));
			}
			final int response = jfc.showOpenDialog(this);
			// Returning here still runs the finally block, so with errore still false the
			// completion message is shown.
			if (response != JFileChooser.APPROVE_OPTION) {
				return;
			}
			this.log = new ParserLog();
			File file = jfc.getSelectedFile();
			// The check is case-sensitive and uses the canonical path. For example, "orario"
			// becomes "orario.xml", while "orario.xml" is kept as is.
			if (!file.getCanonicalPath().endsWith(".xml")) {
				file = new File(file.getCanonicalPath() + ".xml");
			}
			// The parent directory is stored so the next export's chooser opens there.
			this.trenoBase.getValoriSalvati(RailMLExport.nomeModulo)
					.put("Directory", file.getParentFile());
			// Puts the frame into its loading state, with an indeterminate progress indicator and
			// no cancel option. sblocca in the finally block undoes this.
			this.setInCaricamento(this.testi.getString("RailMLExport.esportazioneInCorso"));
			this.setIndeterminate(true);
			this.setAnnullabile(false);
			// The text area's content is resolved to train IDs by the timetable lookup. Wrapping
			// the result in a HashSet gives a mutable, duplicate-free set the loop below can
			// prune.
			final Set<IDTreno> setTreni = new HashSet<IDTreno>(
					this.interfacciaOrario.getTreni().getIDTrenoDaNumeroGlobMultiplo(
							this.jTextAreaNumeriTreno.getText()));
			// Only when the text area is blank, trains whose collection is not active in the
			// rolling-stock data are removed from whatever the lookup returned.
			if (this.jTextAreaNumeriTreno.getText().trim().isEmpty()) {
				// An explicit Iterator is used so trains can be removed while walking the set
				// without a ConcurrentModificationException.
				final Iterator<IDTreno> iIDT = setTreni.iterator();
				while (iIDT.hasNext()) {
					final IDTreno idT = iIDT.next();
					final int idCollezione = this.interfacciaOrario.getTreni()
							.getCollezioneTreno(idT);
					if (!this.interfacciaOrario.getRotabili()
							.isCollezioneAttiva(idCollezione)) {
						iIDT.remove();
					}
				}
			}
			final InformazioniEsportazione ie = new InformazioniEsportazione();
			ie.setTreni = setTreni;
			ie.file = file;
			ie.trenoBase = this.trenoBase;
			ie.esportaNomiArchi = this.jRadioButtonEsportaNomeArchi.isSelected();
			ie.esportaPeriodicita = this.jCheckBoxEsportaPeriodicita.isSelected();
			ie.usaTagPersonalizzati = this.jCheckBoxTagPersonalizzati.isSelected();
			ie.esportaSemprePiazzamento = this.jCheckBoxEsportaSemprePiazzamento
					.isSelected();
			ie.esportaArchi = this.jCheckBoxEsportaArchi.isSelected();
			ie.esportaDatiVisualizzazione = this.jCheckBoxEsportaDatiVisualizzazione
					.isSelected();
			ie.rme = this;
			// Maps each code type's description to its data, so the combos' display strings can be
			// turned back into types. If two types share a description, the later one wins.
			final HashMap<String, IDatiTipoCodice> mapNomiTipoCodice = new HashMap<String, IDatiTipoCodice>();
			for (final IDatiTipoCodice dtc : this.interfacciaOrario.getDatiComuni()
					.getDatiTipiCodice().getTipiCodice()) {
				mapNomiTipoCodice.put(dtc.getDescrizione(), dtc);
			}
			// A combo with no selection makes toString throw. The catch block then reports it as a
			// failed export. A selected text that matches no description, such as the "do not use"
			// entry added by aggiornaTipiCodice (unless a type carries that same text), yields
			// null.
			ie.tipoCodiceName = mapNomiTipoCodice
					.get(this.jComboBoxTipoCodiceName.getSelectedItem().toString());
			ie.tipoCodiceBinariStazione = mapNomiTipoCodice.get(
					this.jComboBoxTipoCodiceBinariStazione.getSelectedItem().toString());
			// Any state other than the 1.0 button being selected goes to RailMLWriter24. The code,
			// description and designator options are filled only when the 2.3 button is selected;
			// otherwise they keep their null and false defaults.
			if (this.jRadioButtonRailML10.isSelected()) {
				errore = !RailMLWriter10.esporta(this.interfacciaOrario, ie);
			} else {
				if (this.jRadioButtonRailML23.isSelected()) {
					ie.tipoCodiceCode = mapNomiTipoCodice
							.get(this.jComboBoxTipoCodiceCode.getSelectedItem().toString());
					ie.tipoCodiceDescription = mapNomiTipoCodice.get(
							this.jComboBoxTipoCodiceDescription.getSelectedItem().toString());
					ie.esportaOcpDesignator = this.jCheckBoxEsportaDesignator
							.isSelected();
				}
				errore = !RailMLWriter24.esporta(this.interfacciaOrario, ie);
			}
		} catch (final Exception ex) {
			ex.printStackTrace();
			errore = true;
		} finally {
			// Clearing the field here lets the OK button start a new export, whatever the outcome.
			this.threadEsportazione = null;
			this.sblocca();
			if (this.log != null) {
				this.log.finish();
			}
			if (!errore) {
				TrenoOptionPane.showMessageDialog(this,
						this.testi.getString("RailMLExport.esportazioneCompletata"),
						this.testi.getString("RailMLExport.esportazioneCompletataTitolo"),
						3);
			} else {
				TrenoOptionPane.showMessageDialog(this,
						this.testi.getString("RailMLExport.erroreEsportazione"),
						this.testi.getString("RailMLExport.erroreEsportazioneTitolo"),
						2);
			}
		}
	}

	/**
	 * Builds and lays out the widgets. The placeholder texts set here are replaced by caricaTesti.
	 * In the GroupLayout calls, -1 is GroupLayout.DEFAULT_SIZE, -2 is GroupLayout.PREFERRED_SIZE
	 * and 32767 is Short.MAX_VALUE, used as an unlimited maximum.
	 */
	private void initComponents() {

		this.buttonGroup1 = new ButtonGroup();
		this.buttonGroup2 = new ButtonGroup();
		this.jRadioButtonRailML10 = new JRadioButton();
		this.jRadioButtonRailML23 = new JRadioButton();
		this.jScrollPane1 = new JScrollPane();
		this.jTextAreaNumeriTreno = new JTextArea();
		this.jRadioButtonEsportaNomeArchi = new JRadioButton();
		this.jRadioButtonEsportaNomiLinee = new JRadioButton();
		this.jCheckBoxEsportaPeriodicita = new JCheckBox();
		this.jCheckBoxTagPersonalizzati = new JCheckBox();
		this.jButtonOK = new JButton();
		this.jButtonAnnulla = new JButton();
		this.jLabelListaTreni = new JLabel();
		this.jCheckBoxEsportaSemprePiazzamento = new JCheckBox();
		this.jCheckBoxEsportaArchi = new JCheckBox();
		this.jCheckBoxEsportaDesignator = new JCheckBox();
		this.jPanelStationNames = new JPanel();
		this.jComboBoxTipoCodiceDescription = new JComboBox<String>();
		this.jLabelTipoCodiceDescription = new JLabel();
		this.jComboBoxTipoCodiceName = new JComboBox<String>();
		this.jLabelTipoCodiceCode = new JLabel();
		this.jComboBoxTipoCodiceCode = new JComboBox<String>();
		this.jLabelTipoCodiceName = new JLabel();
		this.jPanelStationTracksName = new JPanel();
		this.jLabelTipoCodiceBinariStazione = new JLabel();
		this.jComboBoxTipoCodiceBinariStazione = new JComboBox<String>();
		this.jCheckBoxEsportaDatiVisualizzazione = new JCheckBox();

		// Disposal alone would skip saving. The listener below routes the close box through close
		// so choices are stored and the timetable interface is released.
		this.setDefaultCloseOperation(
				WindowConstants.DISPOSE_ON_CLOSE);
		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(final WindowEvent evt) {
				RailMLExport.this.formWindowClosing(evt);
			}
		});

		// buttonGroup1 makes the two format buttons mutually exclusive; 1.0 starts selected until
		// caricaDati restores the saved choice.
		this.buttonGroup1.add(this.jRadioButtonRailML10);
		this.jRadioButtonRailML10.setSelected(true);
		this.jRadioButtonRailML10.setText("jRadioButton1");
		this.jRadioButtonRailML10.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(final ItemEvent evt) {
				RailMLExport.this.jRadioButtonRailML10ItemStateChanged(evt);
			}
		});

		this.buttonGroup1.add(this.jRadioButtonRailML23);
		this.jRadioButtonRailML23.setText("jRadioButton2");
		this.jRadioButtonRailML23.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(final ItemEvent evt) {
				RailMLExport.this.jRadioButtonRailML23ItemStateChanged(evt);
			}
		});

		this.jTextAreaNumeriTreno.setColumns(20);
		this.jTextAreaNumeriTreno.setRows(5);
		this.jScrollPane1.setViewportView(this.jTextAreaNumeriTreno);

		// buttonGroup2 makes "arc names" and "line names" exclusive. Only the arc-names choice is
		// passed to the writers, as esportaNomiArchi.
		this.buttonGroup2.add(this.jRadioButtonEsportaNomeArchi);
		this.jRadioButtonEsportaNomeArchi.setSelected(true);
		this.jRadioButtonEsportaNomeArchi.setText("jRadioButton3");

		this.buttonGroup2.add(this.jRadioButtonEsportaNomiLinee);
		this.jRadioButtonEsportaNomiLinee.setText("jRadioButton4");

		this.jCheckBoxEsportaPeriodicita.setSelected(true);
		this.jCheckBoxEsportaPeriodicita.setText("jCheckBox1");

		this.jCheckBoxTagPersonalizzati.setSelected(true);
		this.jCheckBoxTagPersonalizzati.setText("jCheckBox3");

		this.jButtonOK.setText("jButton1");
		this.jButtonOK.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent evt) {
				RailMLExport.this.jButtonOKActionPerformed(evt);
			}
		});

		this.jButtonAnnulla.setText("jButton2");
		this.jButtonAnnulla.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent evt) {
				RailMLExport.this.jButtonAnnullaActionPerformed(evt);
			}
		});

		this.jLabelListaTreni.setText("jLabel2");

		this.jCheckBoxEsportaSemprePiazzamento.setText("jCheckBox1");

		this.jCheckBoxEsportaArchi.setText("jCheckBox1");

		this.jCheckBoxEsportaDesignator.setText("jCheckBox1");
		this.jCheckBoxEsportaDesignator
				.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(final ActionEvent evt) {
						RailMLExport.this.jCheckBoxEsportaDesignatorActionPerformed(evt);
					}
				});

		this.jPanelStationNames.setBorder(BorderFactory.createTitledBorder(""));

		this.jLabelTipoCodiceDescription.setText("jLabel1");

		this.jLabelTipoCodiceCode.setText("jLabel2");

		this.jLabelTipoCodiceName.setText("jLabel1");

		// Station-name panel: the code and name combos share the first row, and the description
		// combo sits beneath the code one.
		final GroupLayout jPanelStationNamesLayout = new GroupLayout(this.jPanelStationNames);
		this.jPanelStationNames.setLayout(jPanelStationNamesLayout);
		jPanelStationNamesLayout.setHorizontalGroup(
				jPanelStationNamesLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
		.addGroup(jPanelStationNamesLayout.createSequentialGroup().addContainerGap()
				.addGroup(jPanelStationNamesLayout
						.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
						.addGroup(GroupLayout.Alignment.LEADING,
								jPanelStationNamesLayout.createSequentialGroup()
								.addComponent(this.jLabelTipoCodiceDescription)
								.addPreferredGap(
										LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(this.jComboBoxTipoCodiceDescription, 0, -1, 32767))
										.addGroup(jPanelStationNamesLayout.createSequentialGroup()
												.addComponent(this.jLabelTipoCodiceCode)
												.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
												.addComponent(this.jComboBoxTipoCodiceCode, -2, 93,
														-2)))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 46, 32767)
				.addComponent(this.jLabelTipoCodiceName)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(this.jComboBoxTipoCodiceName, -2, 93, -2).addContainerGap()));
		jPanelStationNamesLayout
		.setVerticalGroup(jPanelStationNamesLayout
				.createParallelGroup(
						GroupLayout.Alignment.LEADING)
				.addGroup(
						jPanelStationNamesLayout
						.createSequentialGroup()
						.addContainerGap()
						.addGroup(
								jPanelStationNamesLayout
								.createParallelGroup(
										GroupLayout.Alignment.BASELINE)
										.addComponent(
												this.jComboBoxTipoCodiceCode, -2, -1, -2)
												.addComponent(this.jLabelTipoCodiceCode)
												.addComponent(this.jLabelTipoCodiceName)
												.addComponent(this.jComboBoxTipoCodiceName, -2, -1, -2))
						.addPreferredGap(
								LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(
										jPanelStationNamesLayout
										.createParallelGroup(
												GroupLayout.Alignment.BASELINE)
												.addComponent(this.jLabelTipoCodiceDescription)
												.addComponent(
														this.jComboBoxTipoCodiceDescription, -2, -1, -2))
														.addContainerGap()));

		this.jPanelStationTracksName.setBorder(BorderFactory.createTitledBorder(""));

		this.jLabelTipoCodiceBinariStazione.setText("jLabel1");

		final GroupLayout jPanelStationTracksNameLayout = new GroupLayout(
				this.jPanelStationTracksName);
		this.jPanelStationTracksName.setLayout(jPanelStationTracksNameLayout);
		jPanelStationTracksNameLayout.setHorizontalGroup(
				jPanelStationTracksNameLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
		.addGroup(jPanelStationTracksNameLayout.createSequentialGroup().addContainerGap()
				.addComponent(this.jLabelTipoCodiceBinariStazione)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(this.jComboBoxTipoCodiceBinariStazione, -2, 93, -2)
				.addContainerGap(-1, 32767)));
		jPanelStationTracksNameLayout
		.setVerticalGroup(jPanelStationTracksNameLayout
				.createParallelGroup(
						GroupLayout.Alignment.LEADING)
				.addGroup(
						jPanelStationTracksNameLayout
						.createSequentialGroup()
						.addContainerGap()
						.addGroup(
								jPanelStationTracksNameLayout
								.createParallelGroup(
										GroupLayout.Alignment.BASELINE)
										.addComponent(
												this.jLabelTipoCodiceBinariStazione)
												.addComponent(
														this.jComboBoxTipoCodiceBinariStazione, -2, -1, -2))
														.addContainerGap(-1, 32767)));

		this.jCheckBoxEsportaDatiVisualizzazione.setText("jCheckBox1");

		// Main content, top to bottom: format buttons, the two code-type panels, option boxes, the
		// train list and the OK and cancel buttons. The flexible gap before the train label
		// absorbs extra height.
		final GroupLayout layout = new GroupLayout(this.getContentPane());
		this.getContentPane().setLayout(layout);
		layout.setHorizontalGroup(layout
				.createParallelGroup(
						GroupLayout.Alignment.LEADING)
						.addGroup(
								layout.createSequentialGroup()
								.addContainerGap()
								.addGroup(
										layout.createParallelGroup(
												GroupLayout.Alignment.LEADING)
												.addComponent(this.jPanelStationNames, -1, -1, 32767)
												.addComponent(this.jPanelStationTracksName, -1, -1, 32767)
												.addComponent(this.jScrollPane1, -1, 342, 32767)
												.addGroup(
														layout.createSequentialGroup()
														.addComponent(this.jButtonOK)
														.addPreferredGap(
																LayoutStyle.ComponentPlacement.RELATED, -1,
																32767)
																.addComponent(this.jButtonAnnulla))
																.addGroup(
																		layout.createSequentialGroup()
																		.addGroup(
																				layout.createParallelGroup(
																						GroupLayout.Alignment.LEADING)
																						.addComponent(this.jRadioButtonRailML10)
																						.addComponent(this.jRadioButtonRailML23)
																						.addComponent(this.jLabelListaTreni)
																						.addComponent(this.jCheckBoxEsportaDesignator)
																						.addComponent(this.jCheckBoxEsportaPeriodicita)
																						.addComponent(this.jRadioButtonEsportaNomiLinee)
																						.addComponent(this.jRadioButtonEsportaNomeArchi)
																						.addComponent(this.jCheckBoxEsportaSemprePiazzamento)
																						.addComponent(this.jCheckBoxTagPersonalizzati)
																						.addComponent(this.jCheckBoxEsportaArchi)
																						.addComponent(this.jCheckBoxEsportaDatiVisualizzazione))
																						.addGap(0, 0, 32767)))
								.addContainerGap()));
		layout
		.setVerticalGroup(layout
				.createParallelGroup(
						GroupLayout.Alignment.LEADING)
				.addGroup(
						layout.createSequentialGroup()
						.addContainerGap()
						.addComponent(
								this.jRadioButtonRailML10)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(this.jRadioButtonRailML23)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(this.jPanelStationNames, -2, -1, -2)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(this.jPanelStationTracksName, -2, -1, -2)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(this.jCheckBoxEsportaDesignator)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(this.jRadioButtonEsportaNomeArchi)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(this.jRadioButtonEsportaNomiLinee)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(
										this.jCheckBoxEsportaPeriodicita)
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(this.jCheckBoxTagPersonalizzati)
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(
												this.jCheckBoxEsportaSemprePiazzamento)
												.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
												.addComponent(this.jCheckBoxEsportaArchi)
												.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
												.addComponent(
														this.jCheckBoxEsportaDatiVisualizzazione)
														.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, -1,
																32767)
																.addComponent(this.jLabelListaTreni, -2, 16, -2)
																.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
																.addComponent(this.jScrollPane1, -2, 134, -2)
																.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
																.addGroup(
																		layout.createParallelGroup(
																				GroupLayout.Alignment.BASELINE)
																				.addComponent(this.jButtonOK)
																				.addComponent(this.jButtonAnnulla))
																				.addContainerGap()));

		// pack sizes the frame from the preferred sizes computed by the layouts above.
		this.pack();
	}

	private void formWindowClosing(final WindowEvent evt) {
		this.close();
	}

	/**
	 * Both format listeners apply the same rule. The code and description combos, the custom-tag
	 * box and the designator box are enabled only while the 2.3 button is selected. A ButtonGroup
	 * fires item events on both the deselected and the selected button, so either listener keeps
	 * the state current.
	 */
	private void jRadioButtonRailML10ItemStateChanged(final ItemEvent evt) {
		this.jComboBoxTipoCodiceCode
		.setEnabled(this.jRadioButtonRailML23.isSelected());
		this.jComboBoxTipoCodiceDescription
		.setEnabled(this.jRadioButtonRailML23.isSelected());
		this.jCheckBoxTagPersonalizzati
		.setEnabled(this.jRadioButtonRailML23.isSelected());
		this.jCheckBoxEsportaDesignator
		.setEnabled(this.jRadioButtonRailML23.isSelected());
	}

	private void jRadioButtonRailML23ItemStateChanged(final ItemEvent evt){
		this.jComboBoxTipoCodiceCode
		.setEnabled(this.jRadioButtonRailML23.isSelected());
		this.jComboBoxTipoCodiceDescription
		.setEnabled(this.jRadioButtonRailML23.isSelected());
		this.jCheckBoxTagPersonalizzati
		.setEnabled(this.jRadioButtonRailML23.isSelected());
		this.jCheckBoxEsportaDesignator
		.setEnabled(this.jRadioButtonRailML23.isSelected());
	}

	/**
	 * Guard against double clicks. A second press while an export runs is ignored, because the
	 * field is cleared only when esporta ends.
	 */
	private void jButtonOKActionPerformed(final ActionEvent evt) {
		if (this.threadEsportazione != null) {
			return;
		}
		// The export runs on its own thread so the event thread stays free to show the loading
		// state during the export.
		this.threadEsportazione = new ThreadEsportazione(this);
		this.threadEsportazione.start();
	}

	private void jButtonAnnullaActionPerformed(final ActionEvent evt) {
		this.close();
	}

	private void jCheckBoxEsportaDesignatorActionPerformed(final ActionEvent evt) {
	}

	@Override
	public void print() {
	}

	@Override
	public void save() {
	}

	/**
	 * Shared by the window close box and the cancel button. The choices are saved before the
	 * timetable interface is released and the frame is disposed, since salvaDati still reads the
	 * widgets and TrenoBase.
	 */
	@Override
	public void close() {
		super.closeTrenoFrame();
		this.annullaTask();
		this.salvaDati();
		InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
		this.dispose();
	}

	@Override
	public void dataRefreshed(final DataRefreshedList dataRefreshedList) {

	}

	@Override
	public void aggiornaBottoneSalva() {
	}

	/**
	 * Restores saved choices. Each code-type combo falls back to the first key of the code-type
	 * name map, or null when that map is empty. The boolean options fall back to line names, the
	 * 2.3 format, custom tags on and periodicity on. The values are the combo display strings
	 * stored by salvaDati.
	 */
	private void caricaDati() {
		final Map<String, Object> valoriSalvati = this.trenoBase
				.getValoriSalvati(RailMLExport.nomeModulo);
		SalvataggiFrame.carica(this, valoriSalvati);
		this.jComboBoxTipoCodiceCode.setSelectedItem(valoriSalvati.getOrDefault(
				"TipoCodiceCode",
				this.interfacciaOrario.getDatiComuni().getNomiTipiCodice().isEmpty()
				? null
				: this.interfacciaOrario.getDatiComuni().getNomiTipiCodice().keySet()
				.iterator().next()));
		this.jComboBoxTipoCodiceName.setSelectedItem(valoriSalvati.getOrDefault(
				"TipoCodiceName",
				this.interfacciaOrario.getDatiComuni().getNomiTipiCodice().isEmpty()
				? null
				: this.interfacciaOrario.getDatiComuni().getNomiTipiCodice().keySet()
				.iterator().next()));
		this.jComboBoxTipoCodiceDescription.setSelectedItem(valoriSalvati.getOrDefault(
				"TipoCodiceDescription",
				this.interfacciaOrario.getDatiComuni().getNomiTipiCodice().isEmpty()
				? null
				: this.interfacciaOrario.getDatiComuni().getNomiTipiCodice().keySet()
				.iterator().next()));
		this.jComboBoxTipoCodiceBinariStazione.setSelectedItem(valoriSalvati.getOrDefault(
				"TipoCodiceBianariStazione",
				this.interfacciaOrario.getDatiComuni().getNomiTipiCodice().isEmpty()
				? null
				: this.interfacciaOrario.getDatiComuni().getNomiTipiCodice().keySet()
				.iterator().next()));
		// The stored values are cast to Boolean, so the map must hold Boolean objects under these
		// keys. salvaDati writes them that way.
		this.jRadioButtonEsportaNomeArchi
		.setSelected((Boolean) valoriSalvati.getOrDefault("EsportaNomeArchi", false));
		this.jRadioButtonEsportaNomiLinee
		.setSelected((Boolean) valoriSalvati.getOrDefault("EsportaNomeLinee", true));
		this.jRadioButtonRailML10
		.setSelected((Boolean) valoriSalvati.getOrDefault("RailML10", false));
		this.jRadioButtonRailML23
		.setSelected((Boolean) valoriSalvati.getOrDefault("RailML22", true));
		this.jCheckBoxTagPersonalizzati.setSelected(
				(Boolean) valoriSalvati.getOrDefault("TagPersonalizzati", true));
		this.jCheckBoxEsportaPeriodicita.setSelected(
				(Boolean) valoriSalvati.getOrDefault("EsportaPeriodicita", true));
	}

	/**
	 * Mirror of caricaDati. The combo selections are stored only when non-null, so an empty combo
	 * does not wipe a previously saved choice.
	 */
	private void salvaDati() {
		final Map<String, Object> valoriSalvati = this.trenoBase
				.getValoriSalvati(RailMLExport.nomeModulo);
		SalvataggiFrame.salva(this, valoriSalvati);
		if (null != this.jComboBoxTipoCodiceCode.getSelectedItem()) {
			valoriSalvati.put("TipoCodiceCode",
					this.jComboBoxTipoCodiceCode.getSelectedItem());
		}
		if (null != this.jComboBoxTipoCodiceName.getSelectedItem()) {
			valoriSalvati.put("TipoCodiceName",
					this.jComboBoxTipoCodiceName.getSelectedItem());
		}
		if (null != this.jComboBoxTipoCodiceDescription.getSelectedItem()) {
			valoriSalvati.put("TipoCodiceDescription",
					this.jComboBoxTipoCodiceDescription.getSelectedItem());
		}
		if (null != this.jComboBoxTipoCodiceBinariStazione.getSelectedItem()) {
			valoriSalvati.put("TipoCodiceBianariStazione",
					this.jComboBoxTipoCodiceBinariStazione.getSelectedItem());
		}
		valoriSalvati.put("EsportaNomeArchi",
				this.jRadioButtonEsportaNomeArchi.isSelected());
		valoriSalvati.put("EsportaNomeLinee",
				this.jRadioButtonEsportaNomiLinee.isSelected());
		valoriSalvati.put("RailML10", this.jRadioButtonRailML10.isSelected());
		valoriSalvati.put("RailML22", this.jRadioButtonRailML23.isSelected());
		valoriSalvati.put("TagPersonalizzati",
				this.jCheckBoxTagPersonalizzati.isSelected());
		valoriSalvati.put("EsportaPeriodicita",
				this.jCheckBoxEsportaPeriodicita.isSelected());
	}

	/**
	 * Replaces every placeholder text from initComponents with the localized string from the
	 * bundle loaded in the constructor. A missing key makes getString throw.
	 */
	private void caricaTesti() {
		this.setTitle(this.testi.getString("RailMLExport.titolo"));
		this.jRadioButtonRailML10
		.setText(this.testi.getString("RailMLExport.railML10"));
		this.jRadioButtonRailML23
		.setText(this.testi.getString("RailMLExport.railML22"));
		this.jLabelTipoCodiceCode
		.setText(this.testi.getString("RailMLExport.tipoCodiceCode"));
		this.jLabelTipoCodiceName
		.setText(this.testi.getString("RailMLExport.tipoCodiceName"));
		this.jLabelTipoCodiceDescription
		.setText(this.testi.getString("RailMLExport.tipoCodiceDescription"));
		this.jLabelTipoCodiceBinariStazione
		.setText(this.testi.getString("RailMLExport.tipoCodiceBinariStazione"));
		this.jCheckBoxEsportaDesignator
		.setText(this.testi.getString("RailMLExport.esportaDesignator"));
		this.jCheckBoxEsportaPeriodicita
		.setText(this.testi.getString("RailMLExport.esportaPeriodicita"));
		this.jRadioButtonEsportaNomeArchi
		.setText(this.testi.getString("RailMLExport.esportaNomiArchi"));
		this.jRadioButtonEsportaNomiLinee
		.setText(this.testi.getString("RailMLExport.esportaNomiLinee"));
		this.jCheckBoxTagPersonalizzati
		.setText(this.testi.getString("RailMLExport.esportaTagPersonalizzati"));
		this.jCheckBoxEsportaSemprePiazzamento.setText(
				this.testi.getString("RailMLExport.esportaSemprePiazzamento"));
		this.jCheckBoxEsportaArchi
		.setText(this.testi.getString("RailMLExport.esportaArchi"));
		this.jCheckBoxEsportaDatiVisualizzazione.setText(
				this.testi.getString("RailMLExport.esportaDatiVisualizzazione"));
		this.jLabelListaTreni
		.setText(this.testi.getString("RailMLExport.listaTreni"));
		this.jButtonOK.setText(this.testi.getString("Generic.OK"));
		this.jButtonAnnulla.setText(this.testi.getString("Generic.Annulla"));
	}

	/**
	 * Rebuilds the four code-type combos from the keys of the code-type name map, in that map's
	 * iteration order. The code and description combos get a leading "do not use" entry first. The
	 * name and station-track combos do not, so when any type exists their default selection is a
	 * real type.
	 */
	private void aggiornaTipiCodice() {
		this.jComboBoxTipoCodiceCode.removeAllItems();
		this.jComboBoxTipoCodiceCode
		.addItem(this.testi.getString("RailMLExport.tipoCodiceNonUsare"));
		this.jComboBoxTipoCodiceName.removeAllItems();
		this.jComboBoxTipoCodiceDescription.removeAllItems();
		this.jComboBoxTipoCodiceDescription
		.addItem(this.testi.getString("RailMLExport.tipoCodiceNonUsare"));
		this.jComboBoxTipoCodiceBinariStazione.removeAllItems();
		for (final String s : this.interfacciaOrario.getDatiComuni()
				.getNomiTipiCodice().keySet()) {
			this.jComboBoxTipoCodiceCode.addItem(s);
			this.jComboBoxTipoCodiceName.addItem(s);
			this.jComboBoxTipoCodiceDescription.addItem(s);
			this.jComboBoxTipoCodiceBinariStazione.addItem(s);
		}
	}

	/**
	 * Carries the frame reference and simply runs esporta, so the whole export, including its file
	 * dialog and messages, happens off the event thread.
	 */
	private class ThreadEsportazione extends Thread {
		RailMLExport rme;

		private ThreadEsportazione(final RailMLExport rme) {
			this.rme = rme;
		}

		@Override
		public void run() {
			this.rme.esporta();
		}

	}

	/**
	 * Appends a message to the current export's log. It works only after esporta has created the
	 * log for a run; before the first export the field is still null.
	 */
	protected void addEvent(final String evento) {
		this.log.addEvent(evento, false);
	}

	/**
	 * Option bundle handed to the writers; esporta fills every field before the call.
	 * tipoCodiceCode, tipoCodiceDescription and esportaOcpDesignator are set only on the 2.3 path.
	 * rme points back to this frame.
	 */
	protected class InformazioniEsportazione {
		File file;
		/**
		 * Train IDs to export, already pruned to active collections when the train text area was
		 * blank.
		 */
		Set<IDTreno> setTreni;
		TrenoBase trenoBase;
		IDatiTipoCodice tipoCodiceCode;
		IDatiTipoCodice tipoCodiceName;
		IDatiTipoCodice tipoCodiceDescription;
		IDatiTipoCodice tipoCodiceBinariStazione;
		boolean esportaOcpDesignator;
		boolean esportaNomiArchi;
		boolean esportaPeriodicita;
		boolean usaTagPersonalizzati;
		boolean esportaSemprePiazzamento;
		boolean esportaArchi;
		boolean esportaDatiVisualizzazione;
		RailMLExport rme;
	}

	private ButtonGroup buttonGroup1;
	private ButtonGroup buttonGroup2;
	private JButton jButtonAnnulla;
	private JButton jButtonOK;
	private JCheckBox jCheckBoxEsportaArchi;
	private JCheckBox jCheckBoxEsportaDatiVisualizzazione;
	private JCheckBox jCheckBoxEsportaDesignator;
	private JCheckBox jCheckBoxEsportaPeriodicita;
	private JCheckBox jCheckBoxEsportaSemprePiazzamento;
	private JCheckBox jCheckBoxTagPersonalizzati;
	private JComboBox<String> jComboBoxTipoCodiceBinariStazione;
	private JComboBox<String> jComboBoxTipoCodiceCode;
	private JComboBox<String> jComboBoxTipoCodiceDescription;
	private JComboBox<String> jComboBoxTipoCodiceName;
	private JLabel jLabelListaTreni;
	private JLabel jLabelTipoCodiceBinariStazione;
	private JLabel jLabelTipoCodiceCode;
	private JLabel jLabelTipoCodiceDescription;
	private JLabel jLabelTipoCodiceName;
	private JPanel jPanelStationNames;
	private JPanel jPanelStationTracksName;
	private JRadioButton jRadioButtonEsportaNomeArchi;
	private JRadioButton jRadioButtonEsportaNomiLinee;
	private JRadioButton jRadioButtonRailML10;
	private JRadioButton jRadioButtonRailML23;
	private JScrollPane jScrollPane1;
	private JTextArea jTextAreaNumeriTreno;

	/**
	 * Overwrites the train text area with the given list. The next export resolves that text into
	 * the train set.
	 */
	@Override
	public void updateTrainsList(final String trainsList) {
		this.jTextAreaNumeriTreno.setText(trainsList);
	}
}
