/*
 * A Swing window that computes UIC 405 line capacity on a schematic network drawn by a
 * PanelSchemaLinee and shows the results on that drawing. The user opens a schematic file, picks a
 * date, start hour, duration and either the normal-hour or peak-hour set of single-track buffer,
 * double-track buffer and supplement, then runs the calculation. Each edge group from the panel
 * becomes a Raggruppamento, and a CalcolatoreUIC405 computes per-direction capacities and train
 * counts, either after the Trilogy manager is running or by reading a saved .uicres file.
 * elaboraDatiCaricati then sets edge thickness, colour, label and legend, and writes a capacity
 * map file. Settings are read in the constructor and written in close using three TrenoBase maps
 * under the key "UIC405": cross-database, cross-scenario and scenario-specific.
 */
package com.cymelia.schemaLinee.UIC405;

import com.google.common.collect.FluentIterable;
import com.michaelbaranov.microba.calendar.DatePicker;
import com.cymelia.base.JDialogCaricamento;
import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.CustomExportDialog;
import com.cymelia.fondamentali.CustomVetoPolicy;
import com.cymelia.fondamentali.ParserLog;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.SimpleFilter;
import com.cymelia.fondamentali.comboBoxModels.TipoCodiceComboBoxModel;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.main.TrenoMain;
import com.cymelia.micro.TrilogyException;
import com.cymelia.micro.TrilogyManagementCallback;
import com.cymelia.micro.TrilogyManagementFrame;
import com.cymelia.micro.TrilogyManager;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.schemaLinee.PanelSchemaLinee;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiArcoLocalita;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.IDatiArco;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.IDatiTipoDiArco;
import com.cymelia.strutture.IDatiTipoDiLocalita;
import com.cymelia.strutture.TimeInterval;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Frame that holds the schematic panel on the left and the parameter panel on the right; it also
 * acts as the TrilogyManagementCallback handed to TrilogyManagementFrame when Trilogy is not yet
 * running.
 */
@SuppressWarnings("unused")
public class UIC405 extends TrenoFrame implements AcceleratedWindow, TimetableRefreshable, TrilogyManagementCallback {
	/**
	 * Shared pattern used both to display the picker date and to print the date in the automatic
	 * chart title.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy");
	/**
	 * Font for every chart title, whether typed by the user or built from the titoloGrafico
	 * template.
	 */
	private static final Font FONT_TITOLO = new Font("Tahoma", Font.BOLD, 16);

	/**
	 * Source of scenario data and of the three persisted settings maps; null only when the
	 * no-argument constructor is used.
	 */
	private TrenoBase trenoBase;
	/**
	 * Localised texts, loaded in the constructor for TrenoMain.lingua; every label, message and
	 * legend entry reads from it.
	 */
	private ResourceBundle testi;
	/**
	 * Timetable access obtained from InterfacciaOrarioFactory for this window and released again
	 * in close.
	 */
	private InterfacciaOrario interfacciaOrario;
	private TipoCodiceComboBoxModel tipoCodiceComboBoxModel;
	/**
	 * Code type currently chosen in the combo box; it decides which description of arcs and
	 * localities is printed in labels and exported files.
	 */
	private IDatiTipoCodice tipoCodice;
	/**
	 * Capacity per arc, filled only for arcs of single-track groups, and written as the edge lines
	 * of the .uiccap file.
	 */
	private Map<IDatiArco, Float> mapCapacita;
	/**
	 * Train count per arc, filled together with mapCapacita for the same single-track arcs, so the
	 * two maps always have the same keys.
	 */
	private Map<IDatiArco, Integer> mapContaTreni;
	/**
	 * Schematic file opened with jButtonApri; while null, saving results is refused and no
	 * capacity map is written after a calculation.
	 */
	private File fileSchemaLinee;
	/**
	 * Calculator for the current run; built anew by each calculation or result load and set to
	 * null when a new schematic is opened.
	 */
	private CalcolatoreUIC405 uic405;
	/**
	 * Edge groups of the current run, built from panelSchemaLinee.getRaggruppamentiArco() in the
	 * panel's order.
	 */
	private Collection<Raggruppamento> raggruppamenti;
	/**
	 * Period of analysis built from the picker date, start hour and duration; kept so useTrilogy
	 * can pass it to the calculator later.
	 */
	private TimeInterval timeInterval;
	/**
	 * bufferS, bufferD and supplemento hold the values of the selected hour type, parsed in
	 * jButtonCalcolaActionPerformed and read later by useTrilogy.
	 */
	private double bufferS;
	private double bufferD;
	private double supplemento;
	/**
	 * Progress dialog created before the Trilogy step and handed to the calculator.
	 */
	private JDialogCaricamento jDialogCaricamento;
	private ButtonGroup buttonGroupOraNormalePunta;
	private ButtonGroup buttonGroupTitle;
	private DatePicker datePickerData;
	private JButton jButtonApri;
	private JButton jButtonCalcola;
	private JButton jButtonElencoLocalitaNodo;
	private JButton jButtonLoadResults;
	private JButton jButtonSaveResults;
	private JButton jButtonStampa;
	private JCheckBox jCheckBoxDisegnaEtichetteArchi;
	private JCheckBox jCheckBoxMostraTitolo;
	private JCheckBox jCheckBoxTreniLunghiLunghezzaFissa;
	private JComboBox jComboBoxTipiCodice;
	private JLabel jLabel1;
	private JLabel jLabelBufferD1;
	private JLabel jLabelBufferD2;
	private JLabel jLabelBufferS1;
	private JLabel jLabelBufferS2;
	private JLabel jLabelDurata;
	private JLabel jLabelGiornoInizio;
	private JLabel jLabelLunghezzaTrenoLungo;
	private JLabel jLabelSupplemento1;
	private JLabel jLabelSupplemento2;
	private JPanel jPanel1;
	private JRadioButton jRadioButtonAutomaticTitle;
	private JRadioButton jRadioButtonCustomTitle;
	private JRadioButton jRadioButtonOraNormale;
	private JRadioButton jRadioButtonOraPunta;
	private JScrollPane jScrollPane1;
	private JSpinner jSpinnerScalaFermate;
	private JTextArea jTextAreaTitolo;
	private JTextField jTextBufferD1;
	private JTextField jTextBufferD2;
	private JTextField jTextBufferS1;
	private JTextField jTextBufferS2;
	private JTextField jTextDurata;
	private JTextField jTextLunghezzaTrenoLungo;
	private JTextField jTextOraInizio;
	private JTextField jTextSupplemento1;
	private JTextField jTextSupplemento2;
	private PanelSchemaLinee panelSchemaLinee;

	/**
	 * Creates new form UIC405
	 */
	public UIC405() {
		initComponents();
	}

	/**
	 * Creates new form UIC405
	 * 
	 * @param tb istanza di TrenoBase da cui leggere i dati
	 */
	public UIC405(TrenoBase tb) {
		// interfacciaOrario and tipoCodiceComboBoxModel must be set before initComponents, because
		// initComponents builds the schematic panel with trenoBase and interfacciaOrario and
		// installs the combo model.
		interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
		trenoBase = tb;
		try {
			// The text bundle must carry a VersioneProgramma entry equal to the running program
			// version; a different value or a missing bundle ends the whole process through
			// System.exit(0).
			this.testi = ResourceBundle.getBundle("com.cymelia.schemaLinee.UIC405.testi", TrenoMain.lingua);
			if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma))
				System.exit(0);
		} catch (MissingResourceException e) {
			System.exit(0);
		}

		// The combo lists every code type known to the common data, in the order that list
		// returns.
		tipoCodiceComboBoxModel = new TipoCodiceComboBoxModel(
				interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice());

		initComponents();

		// Three maps under the same key: the cross-database map holds display and period settings,
		// the cross-scenario map the code type, and the scenario-specific map the date, directory
		// and title options.
		Map<String, Object> valoriSalvatiCrossDb = tb.getValoriSalvatiCrossDatabase("UIC405");
		Map<String, Object> valoriSalvatiCrossScenario = tb.getValoriSalvatiCrossScenario("UIC405");
		Map<String, Object> valoriSalvatiScenarioSpecific = tb.getValoriSalvati("UIC405");
		// The stop scale falls back to 100 when it was never saved; the spinner model allows 1 to
		// 400.
		jSpinnerScalaFermate
				.setValue(valoriSalvatiCrossDb.get("ScalaHalOth") == null ? 100 : valoriSalvatiCrossDb.get("ScalaHalOth"));
		// Hands the cross-database map to SalvataggiFrame.carica, the counterpart of the
		// SalvataggiFrame.salva call in close.
		SalvataggiFrame.carica(this, valoriSalvatiCrossDb);
		// The saved code type id is applied only when it is stored as an Integer; anything else
		// leaves the combo on its default selection.
		if (valoriSalvatiCrossScenario.get("TipiCodice") != null
				&& valoriSalvatiCrossScenario.get("TipiCodice") instanceof Integer)
			tipoCodiceComboBoxModel.setSelectedItemId((Integer) valoriSalvatiCrossScenario.get("TipiCodice"));
		// Called directly so tipoCodice and the panel's code type follow the restored selection
		// without waiting for a combo event.
		jComboBoxTipiCodiceActionPerformed(null);
		datePickerData.setDateFormat(DATE_FORMAT);
		datePickerData.setShowNoneButton(false);
		// The veto policy is built from the scenario's start and end dates, so the picker is
		// bounded by that span.
		datePickerData.setVetoPolicy(new CustomVetoPolicy(tb.datiScenario.dataInizio, tb.datiScenario.dataFine));
		// Start hour, duration and long-train length come back as text; a missing key gives an
		// empty field.
		jTextOraInizio.setText(valoriSalvatiCrossDb.getOrDefault("OraInizio", "").toString());
		jTextDurata.setText(valoriSalvatiCrossDb.getOrDefault("Durata", "").toString());
		jTextLunghezzaTrenoLungo.setText(valoriSalvatiCrossDb.getOrDefault("LunghezzaTrenoLungo", "").toString());
		// The saved day is stored as epoch milliseconds by close; without it the picker shows the
		// scenario start date, and any failure here is ignored, leaving the picker's own date.
		try {
			if (valoriSalvatiScenarioSpecific.get("Giorno") != null)
				datePickerData.setDate(new Date((Long) valoriSalvatiScenarioSpecific.get("Giorno")));
			else
				datePickerData.setDate(tb.datiScenario.dataInizio);
		} catch (Exception ex) {
		}

		// Edge labels are shown by default; the saved flag is copied both to the checkbox and to
		// the panel so the first drawing matches the checkbox.
		boolean etichetteArchiSel = (Boolean) valoriSalvatiCrossDb.getOrDefault("DisegnaEtichetteArchi", true);
		jCheckBoxDisegnaEtichetteArchi.setSelected(etichetteArchiSel);
		panelSchemaLinee.mostraEtichetteAggiuntiveArchiELocalita = etichetteArchiSel;

		// Replaces every placeholder caption set in initComponents with its localised text.
		setTitle(testi.getString("UIC405.titolo"));
		jButtonApri.setText(testi.getString("UIC405.apri"));
		jButtonCalcola.setText(testi.getString("UIC405.calcola"));
		jButtonElencoLocalitaNodo.setText(testi.getString("UIC405.elencoLocalita"));
		jRadioButtonOraNormale.setText(testi.getString("UIC405.oraNormale"));
		jRadioButtonOraPunta.setText(testi.getString("UIC405.oraPunta"));
		jLabelBufferD1.setText(testi.getString("UIC405.bufferD"));
		jLabelBufferD2.setText(testi.getString("UIC405.bufferD"));
		jLabelBufferS1.setText(testi.getString("UIC405.bufferS"));
		jLabelBufferS2.setText(testi.getString("UIC405.bufferS"));
		jLabelSupplemento1.setText(testi.getString("UIC405.supplemento"));
		jLabelSupplemento2.setText(testi.getString("UIC405.supplemento"));
		jLabel1.setText(testi.getString("UIC405.scalaFermate"));
		jButtonSaveResults.setText(testi.getString("UIC405.SaveResults"));
		jButtonLoadResults.setText(testi.getString("UIC405.LoadResults"));
		// The buffer and supplement fields are never restored from saved settings: each opening
		// starts from 0.67, 0.67 and 0.25 for normal hour and 0.33, 0.33 and 0.25 for peak hour.
		jTextBufferS1.setText("0.67");
		jTextBufferS2.setText("0.33");
		jTextBufferD1.setText("0.67");
		jTextBufferD2.setText("0.33");
		jTextSupplemento1.setText("0.25");
		jTextSupplemento2.setText("0.25");
		jLabelGiornoInizio.setText(testi.getString("UIC405.data"));
		jLabelDurata.setText(testi.getString("UIC405.ora/durata"));
		jButtonStampa.setText(testi.getString("UIC405.stampa"));
		jLabelLunghezzaTrenoLungo.setText(testi.getString("UIC405.lunghezzaTreniLunghi"));
		jCheckBoxTreniLunghiLunghezzaFissa.setText(testi.getString("UIC405.lunghezzaFissataTreniLunghi"));
		jCheckBoxDisegnaEtichetteArchi.setText(testi.getString("UIC405.disegnaEtichetteArchi"));
		jCheckBoxMostraTitolo.setText(testi.getString("UIC405.mostraTitolo"));
		jRadioButtonAutomaticTitle.setText(testi.getString("UIC405.titoloAutomatico"));
		// Called with null to enable the field set of the hour type selected in initComponents,
		// which is normal hour.
		jRadioButtonOraNormaleItemStateChanged(null);

		// Sets the panel's flags bloccaSelezione, mantieniSpessoriArchiFissati and mostraGriglia;
		// the thickness flag lets setSpessoreArco values be used when the panel draws.
		panelSchemaLinee.bloccaSelezione = true;
		panelSchemaLinee.requestFocusInWindow();
		panelSchemaLinee.mantieniSpessoriArchiFissati = true;
		panelSchemaLinee.mostraGriglia = false;

		// Pushes the restored stop scale into the panel and redraws it, since setting the spinner
		// value before may not reach the panel.
		jSpinnerScalaFermateStateChanged(null);

		// Title display is off and the automatic title is chosen unless the scenario saved
		// otherwise; the enable states are then aligned to these two choices.
		jCheckBoxMostraTitolo.setSelected((Boolean) valoriSalvatiScenarioSpecific.getOrDefault("MostraTitolo", false));
		jRadioButtonAutomaticTitle
				.setSelected((Boolean) valoriSalvatiScenarioSpecific.getOrDefault("TitoloAutomatico", true));
		aggiornaEnablingElementiTitolo();
	}

	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents() {

		// NetBeans-generated layout: creates each control, wires each listener to its handler
		// method and places the controls with GroupLayout.
		buttonGroupOraNormalePunta = new javax.swing.ButtonGroup();
		buttonGroupTitle = new ButtonGroup();
		jPanel1 = new javax.swing.JPanel();
		jRadioButtonOraNormale = new javax.swing.JRadioButton();
		jTextBufferS2 = new javax.swing.JTextField();
		jTextBufferS1 = new javax.swing.JTextField();
		jTextSupplemento1 = new javax.swing.JTextField();
		jLabelSupplemento1 = new javax.swing.JLabel();
		jLabelSupplemento2 = new javax.swing.JLabel();
		jButtonApri = new javax.swing.JButton();
		jLabelBufferD2 = new javax.swing.JLabel();
		jRadioButtonOraPunta = new javax.swing.JRadioButton();
		jLabelBufferS1 = new javax.swing.JLabel();
		jButtonCalcola = new javax.swing.JButton();
		jTextSupplemento2 = new javax.swing.JTextField();
		jTextBufferD1 = new javax.swing.JTextField();
		jTextBufferD2 = new javax.swing.JTextField();
		jLabelBufferD1 = new javax.swing.JLabel();
		jLabelBufferS2 = new javax.swing.JLabel();
		jButtonElencoLocalitaNodo = new javax.swing.JButton();
		jComboBoxTipiCodice = new javax.swing.JComboBox<IDatiTipoCodice>();
		jButtonStampa = new javax.swing.JButton();
		jSpinnerScalaFermate = new javax.swing.JSpinner();
		jLabel1 = new javax.swing.JLabel();
		jLabelGiornoInizio = new javax.swing.JLabel();
		datePickerData = new DatePicker();
		jLabelDurata = new javax.swing.JLabel();
		jTextOraInizio = new javax.swing.JTextField();
		jTextDurata = new javax.swing.JTextField();
		jLabelLunghezzaTrenoLungo = new javax.swing.JLabel();
		jTextLunghezzaTrenoLungo = new javax.swing.JTextField();
		jCheckBoxTreniLunghiLunghezzaFissa = new javax.swing.JCheckBox();
		jCheckBoxDisegnaEtichetteArchi = new javax.swing.JCheckBox();
		jButtonSaveResults = new javax.swing.JButton();
		jButtonLoadResults = new javax.swing.JButton();
		jCheckBoxMostraTitolo = new javax.swing.JCheckBox();
		jRadioButtonAutomaticTitle = new javax.swing.JRadioButton();
		jRadioButtonCustomTitle = new javax.swing.JRadioButton();
		jScrollPane1 = new javax.swing.JScrollPane();
		jTextAreaTitolo = new javax.swing.JTextArea();
		// Uses the trenoBase and interfacciaOrario fields as they are at this moment, so the
		// calling constructor must assign them first.
		panelSchemaLinee = new PanelSchemaLinee(trenoBase, interfacciaOrario, null);

		// Closing the window does nothing by itself; the window listener routes it to close, which
		// saves settings, releases the timetable interface and disposes.
		setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(java.awt.event.WindowEvent evt) {
				formWindowClosing(evt);
			}
		});

		jPanel1.setBorder(javax.swing.BorderFactory.createEtchedBorder());

		// The two hour-type radios share one group, so selecting peak hour deselects normal hour
		// and fires the item listener below as well.
		buttonGroupOraNormalePunta.add(jRadioButtonOraNormale);
		jRadioButtonOraNormale.setSelected(true);
		jRadioButtonOraNormale.setText("jRadioButton1");
		// Only the normal-hour radio has an item listener, which covers both radios because each
		// selection change deselects the other.
		jRadioButtonOraNormale.addItemListener(new java.awt.event.ItemListener() {
			public void itemStateChanged(java.awt.event.ItemEvent evt) {
				jRadioButtonOraNormaleItemStateChanged(evt);
			}
		});
		jRadioButtonOraNormale.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jRadioButtonOraNormaleActionPerformed(evt);
			}
		});

		jTextBufferS2.addKeyListener(new java.awt.event.KeyAdapter() {
			public void keyReleased(java.awt.event.KeyEvent evt) {
				jTextBufferS2KeyReleased(evt);
			}
		});

		jTextBufferS1.addKeyListener(new java.awt.event.KeyAdapter() {
			public void keyReleased(java.awt.event.KeyEvent evt) {
				jTextBufferS1KeyReleased(evt);
			}
		});

		jTextSupplemento1.addKeyListener(new java.awt.event.KeyAdapter() {
			public void keyReleased(java.awt.event.KeyEvent evt) {
				jTextSupplemento1KeyReleased(evt);
			}
		});

		jLabelSupplemento1.setText("jLabel2");

		jLabelSupplemento2.setText("jLabel2");

		jButtonApri.setText("jButtonApri");
		jButtonApri.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonApriActionPerformed(evt);
			}
		});

		jLabelBufferD2.setText("jLabel1");

		buttonGroupOraNormalePunta.add(jRadioButtonOraPunta);
		jRadioButtonOraPunta.setText("jRadioButton1");
		// The peak-hour radio only reacts to key releases for the title refresh; its selection
		// change is handled through the normal-hour item listener.
		jRadioButtonOraPunta.addKeyListener(new java.awt.event.KeyAdapter() {
			public void keyReleased(java.awt.event.KeyEvent evt) {
				jRadioButtonOraPuntaKeyReleased(evt);
			}
		});

		jLabelBufferS1.setText("jLabel1");

		jButtonCalcola.setText("jButtonCalcola");
		jButtonCalcola.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonCalcolaActionPerformed(evt);
			}
		});

		jTextSupplemento2.addKeyListener(new java.awt.event.KeyAdapter() {
			public void keyReleased(java.awt.event.KeyEvent evt) {
				jTextSupplemento2KeyReleased(evt);
			}
		});

		jTextBufferD1.addKeyListener(new java.awt.event.KeyAdapter() {
			public void keyReleased(java.awt.event.KeyEvent evt) {
				jTextBufferD1KeyReleased(evt);
			}
		});

		jTextBufferD2.addKeyListener(new java.awt.event.KeyAdapter() {
			public void keyReleased(java.awt.event.KeyEvent evt) {
				jTextBufferD2KeyReleased(evt);
			}
		});

		jLabelBufferD1.setText("jLabel1");

		jLabelBufferS2.setText("jLabel2");

		jButtonElencoLocalitaNodo.setText("jButton1");
		jButtonElencoLocalitaNodo.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonElencoLocalitaNodoActionPerformed(evt);
			}
		});

		// The combo model is the one built in the constructor from the common code types; the
		// no-argument constructor leaves it null.
		jComboBoxTipiCodice.setModel(tipoCodiceComboBoxModel);
		jComboBoxTipiCodice.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jComboBoxTipiCodiceActionPerformed(evt);
			}
		});

		jButtonStampa.setText("jButton1");
		jButtonStampa.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonStampaActionPerformed(evt);
			}
		});

		// Stop scale range 1 to 400 in steps of 1; the initial value 1 is replaced in the
		// constructor.
		jSpinnerScalaFermate.setModel(new javax.swing.SpinnerNumberModel(1, 1, 400, 1));
		jSpinnerScalaFermate.addChangeListener(new javax.swing.event.ChangeListener() {
			public void stateChanged(javax.swing.event.ChangeEvent evt) {
				jSpinnerScalaFermateStateChanged(evt);
			}
		});

		jLabel1.setText("jLabel1");

		jLabelGiornoInizio.setText("jLabel1");

		datePickerData.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				datePickerDataActionPerformed(evt);
			}
		});

		jLabelDurata.setText("jLabel1");

		jTextOraInizio.addKeyListener(new java.awt.event.KeyAdapter() {
			public void keyReleased(java.awt.event.KeyEvent evt) {
				jTextOraInizioKeyReleased(evt);
			}
		});

		jTextDurata.addKeyListener(new java.awt.event.KeyAdapter() {
			public void keyReleased(java.awt.event.KeyEvent evt) {
				jTextDurataKeyReleased(evt);
			}
		});

		jLabelLunghezzaTrenoLungo.setText("jLabel2");

		// The long-train length field refreshes the title only when the user presses Enter, not on
		// every key.
		jTextLunghezzaTrenoLungo.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jTextLunghezzaTrenoLungoActionPerformed(evt);
			}
		});

		jCheckBoxTreniLunghiLunghezzaFissa.setText("jCheckBox1");

		jCheckBoxDisegnaEtichetteArchi.setSelected(true);
		jCheckBoxDisegnaEtichetteArchi.setText("show edge labels");
		jCheckBoxDisegnaEtichetteArchi.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jCheckBoxDisegnaEtichetteArchiActionPerformed(evt);
			}
		});

		jButtonSaveResults.setText("save res");
		jButtonSaveResults.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonSaveResultsActionPerformed(evt);
			}
		});

		jButtonLoadResults.setText("ld res");
		jButtonLoadResults.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonLoadResultsActionPerformed(evt);
			}
		});

		jCheckBoxMostraTitolo.setText("jCheckBox1");
		jCheckBoxMostraTitolo.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jCheckBoxMostraTitoloActionPerformed(evt);
			}
		});

		// The automatic and custom title radios form their own group, independent of the hour-type
		// group.
		buttonGroupTitle.add(jRadioButtonAutomaticTitle);
		jRadioButtonAutomaticTitle.setText("auto");
		jRadioButtonAutomaticTitle.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jRadioButtonAutomaticTitleActionPerformed(evt);
			}
		});

		buttonGroupTitle.add(jRadioButtonCustomTitle);
		// Custom title is the generated default; the constructor then selects the automatic radio
		// unless the scenario saved false.
		jRadioButtonCustomTitle.setSelected(true);
		jRadioButtonCustomTitle.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jRadioButtonCustomTitleActionPerformed(evt);
			}
		});

		// The title text area never scrolls sideways, so long titles must be broken into lines by
		// the user.
		jScrollPane1.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

		jTextAreaTitolo.setColumns(20);
		jTextAreaTitolo.setRows(5);
		jTextAreaTitolo.addKeyListener(new java.awt.event.KeyAdapter() {
			public void keyReleased(java.awt.event.KeyEvent evt) {
				jTextAreaTitoloKeyReleased(evt);
			}
		});
		jScrollPane1.setViewportView(jTextAreaTitolo);

		// The parameter panel stacks, from top to bottom, open button, normal-hour fields,
		// peak-hour fields, display options, title options, code type and the action buttons.
		javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
		jPanel1.setLayout(jPanel1Layout);
		jPanel1Layout.setHorizontalGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(jPanel1Layout.createSequentialGroup().addContainerGap()
						.addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
								.addComponent(jComboBoxTipiCodice, javax.swing.GroupLayout.Alignment.TRAILING,
										0, javax.swing.GroupLayout.DEFAULT_SIZE,
										Short.MAX_VALUE)
								.addComponent(jButtonApri, javax.swing.GroupLayout.DEFAULT_SIZE,
										javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addComponent(jRadioButtonOraNormale, javax.swing.GroupLayout.DEFAULT_SIZE,
										javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addComponent(jRadioButtonOraPunta, javax.swing.GroupLayout.DEFAULT_SIZE,
										javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addGroup(jPanel1Layout.createSequentialGroup()
										.addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
												.addComponent(jLabelBufferS1, javax.swing.GroupLayout.DEFAULT_SIZE, 192,
														Short.MAX_VALUE)
												.addComponent(jLabelBufferD1, javax.swing.GroupLayout.DEFAULT_SIZE,
														javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
												.addComponent(jLabelSupplemento1, javax.swing.GroupLayout.DEFAULT_SIZE,
														javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
										.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
												.addComponent(jTextSupplemento1, javax.swing.GroupLayout.PREFERRED_SIZE, 80,
														javax.swing.GroupLayout.PREFERRED_SIZE)
												.addComponent(jTextBufferD1, javax.swing.GroupLayout.PREFERRED_SIZE, 80,
														javax.swing.GroupLayout.PREFERRED_SIZE)
												.addComponent(jTextBufferS1, javax.swing.GroupLayout.PREFERRED_SIZE, 80,
														javax.swing.GroupLayout.PREFERRED_SIZE)))
								.addGroup(javax.swing.GroupLayout.Alignment.TRAILING,
										jPanel1Layout.createSequentialGroup()
												.addGroup(jPanel1Layout
														.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
														.addComponent(jLabelSupplemento2, javax.swing.GroupLayout.DEFAULT_SIZE,
																javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
														.addComponent(jLabelBufferS2, javax.swing.GroupLayout.DEFAULT_SIZE,
																javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
												.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
												.addGroup(jPanel1Layout
														.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
														.addComponent(jTextBufferS2, javax.swing.GroupLayout.Alignment.TRAILING,
																javax.swing.GroupLayout.PREFERRED_SIZE, 80,
																javax.swing.GroupLayout.PREFERRED_SIZE)
														.addComponent(jTextSupplemento2, javax.swing.GroupLayout.Alignment.TRAILING,
																javax.swing.GroupLayout.PREFERRED_SIZE, 80,
																javax.swing.GroupLayout.PREFERRED_SIZE)))
								.addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
										.addComponent(jLabelBufferD2, javax.swing.GroupLayout.DEFAULT_SIZE,
												javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
										.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(jTextBufferD2, javax.swing.GroupLayout.PREFERRED_SIZE, 80,
												javax.swing.GroupLayout.PREFERRED_SIZE))
								.addComponent(jButtonElencoLocalitaNodo, javax.swing.GroupLayout.DEFAULT_SIZE,
										javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addComponent(jButtonCalcola, javax.swing.GroupLayout.Alignment.TRAILING,
										javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
										Short.MAX_VALUE)
								.addComponent(jButtonStampa, javax.swing.GroupLayout.Alignment.TRAILING,
										javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
										Short.MAX_VALUE)
								.addComponent(jButtonSaveResults, javax.swing.GroupLayout.DEFAULT_SIZE,
										javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addGroup(javax.swing.GroupLayout.Alignment.TRAILING,
										jPanel1Layout.createSequentialGroup().addGap(0, 0, Short.MAX_VALUE)
												.addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
														.addComponent(jCheckBoxDisegnaEtichetteArchi, javax.swing.GroupLayout.Alignment.TRAILING)
														.addComponent(jCheckBoxTreniLunghiLunghezzaFissa, javax.swing.GroupLayout.Alignment.TRAILING)
														.addGroup(javax.swing.GroupLayout.Alignment.TRAILING,
																jPanel1Layout.createSequentialGroup().addComponent(jLabel1)
																		.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
																		.addComponent(jSpinnerScalaFermate,
																				javax.swing.GroupLayout.PREFERRED_SIZE, 78,
																				javax.swing.GroupLayout.PREFERRED_SIZE))
														.addGroup(javax.swing.GroupLayout.Alignment.TRAILING,
																jPanel1Layout.createSequentialGroup().addComponent(jLabelGiornoInizio)
																		.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
																		.addComponent(datePickerData,
																				javax.swing.GroupLayout.PREFERRED_SIZE, 150,
																				javax.swing.GroupLayout.PREFERRED_SIZE))
														.addGroup(javax.swing.GroupLayout.Alignment.TRAILING,
																jPanel1Layout.createSequentialGroup().addComponent(jLabelLunghezzaTrenoLungo)
																		.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
																		.addComponent(jTextLunghezzaTrenoLungo,
																				javax.swing.GroupLayout.PREFERRED_SIZE, 60,
																				javax.swing.GroupLayout.PREFERRED_SIZE))
														.addGroup(javax.swing.GroupLayout.Alignment.TRAILING,
																jPanel1Layout.createSequentialGroup().addComponent(jLabelDurata)
																		.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
																		.addComponent(jTextOraInizio,
																				javax.swing.GroupLayout.PREFERRED_SIZE, 50,
																				javax.swing.GroupLayout.PREFERRED_SIZE)
																		.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
																		.addComponent(jTextDurata,
																				javax.swing.GroupLayout.PREFERRED_SIZE, 50,
																				javax.swing.GroupLayout.PREFERRED_SIZE))))
								.addComponent(jButtonLoadResults, javax.swing.GroupLayout.DEFAULT_SIZE,
										javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addGroup(jPanel1Layout.createSequentialGroup()
										.addComponent(jCheckBoxMostraTitolo)
										.addGap(18, 18, 18)
										.addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
												.addGroup(jPanel1Layout.createSequentialGroup()
														.addComponent(jRadioButtonCustomTitle)
														.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
														.addComponent(jScrollPane1, javax.swing.GroupLayout.PREFERRED_SIZE,
																0, Short.MAX_VALUE))
												.addGroup(jPanel1Layout.createSequentialGroup().addComponent(jRadioButtonAutomaticTitle)
														.addGap(0, 0, Short.MAX_VALUE)))))
						.addContainerGap()));
		jPanel1Layout
				.setVerticalGroup(jPanel1Layout
						.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(jPanel1Layout.createSequentialGroup().addContainerGap().addComponent(jButtonApri)
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(jRadioButtonOraNormale)
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
										.addComponent(jLabelBufferS1).addComponent(jTextBufferS1, javax.swing.GroupLayout.PREFERRED_SIZE,
												javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
										.addComponent(jTextBufferD1, javax.swing.GroupLayout.PREFERRED_SIZE,
												javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
										.addGroup(jPanel1Layout.createSequentialGroup().addGap(6, 6, 6)
												.addComponent(jLabelBufferD1, javax.swing.GroupLayout.PREFERRED_SIZE,
														22, javax.swing.GroupLayout.PREFERRED_SIZE)))
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
										.addComponent(jLabelSupplemento1)
										.addComponent(jTextSupplemento1, javax.swing.GroupLayout.PREFERRED_SIZE,
												javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(jRadioButtonOraPunta)
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
										.addComponent(jTextBufferS2, javax.swing.GroupLayout.PREFERRED_SIZE,
												javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
										.addComponent(jLabelBufferS2))
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
										.addComponent(jTextBufferD2, javax.swing.GroupLayout.PREFERRED_SIZE,
												javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
										.addComponent(jLabelBufferD2))
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
										.addComponent(jLabelSupplemento2)
										.addComponent(jTextSupplemento2, javax.swing.GroupLayout.PREFERRED_SIZE,
												javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
								.addGap(18, 18, 18)
								.addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
										.addComponent(jSpinnerScalaFermate, javax.swing.GroupLayout.PREFERRED_SIZE,
												javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
										.addComponent(jLabel1))
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
										.addComponent(jLabelGiornoInizio, javax.swing.GroupLayout.DEFAULT_SIZE,
												javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
										.addComponent(datePickerData, javax.swing.GroupLayout.PREFERRED_SIZE,
												javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
										.addComponent(jLabelDurata).addComponent(jTextDurata, javax.swing.GroupLayout.PREFERRED_SIZE,
												javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
										.addComponent(jTextOraInizio, javax.swing.GroupLayout.PREFERRED_SIZE,
												javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
										.addComponent(jLabelLunghezzaTrenoLungo)
										.addComponent(jTextLunghezzaTrenoLungo, javax.swing.GroupLayout.PREFERRED_SIZE,
												javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(jCheckBoxTreniLunghiLunghezzaFissa)
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(jCheckBoxDisegnaEtichetteArchi)
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
										.addComponent(jCheckBoxMostraTitolo).addComponent(jRadioButtonAutomaticTitle))
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
										.addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 65, Short.MAX_VALUE)
										.addComponent(jRadioButtonCustomTitle))
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
								.addComponent(jComboBoxTipiCodice, javax.swing.GroupLayout.PREFERRED_SIZE,
										javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
								.addGap(34, 34, 34).addComponent(jButtonCalcola)
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(jButtonStampa)
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(jButtonSaveResults)
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(jButtonLoadResults)
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(jButtonElencoLocalitaNodo).addContainerGap()));

		// The schematic panel asks for 500 pixels of width and no fixed height, leaving the height
		// to the window.
		panelSchemaLinee.setPreferredSize(new java.awt.Dimension(500, 0));

		javax.swing.GroupLayout panelSchemaLineeLayout = new javax.swing.GroupLayout(panelSchemaLinee);
		panelSchemaLinee.setLayout(panelSchemaLineeLayout);
		panelSchemaLineeLayout
				.setHorizontalGroup(panelSchemaLineeLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addGap(0, 480, Short.MAX_VALUE));
		panelSchemaLineeLayout
				.setVerticalGroup(panelSchemaLineeLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addGap(0, 0, Short.MAX_VALUE));

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		// The schematic panel takes all extra horizontal space on the left, while the parameter
		// panel keeps its preferred width on the right.
		layout.setHorizontalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup().addComponent(panelSchemaLinee, javax.swing.GroupLayout.DEFAULT_SIZE, 480, Short.MAX_VALUE)
						.addGap(0, 0, 0).addComponent(jPanel1, javax.swing.GroupLayout.PREFERRED_SIZE,
								javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)));
		layout.setVerticalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addComponent(panelSchemaLinee, javax.swing.GroupLayout.DEFAULT_SIZE, 714, Short.MAX_VALUE)
				.addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
						Short.MAX_VALUE));

		pack();
	}// </editor-fold>//GEN-END:initComponents

	private void jButtonApriActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonApriActionPerformed
		// The file chooser starts from the scenario's saved Directory entry when one exists.
		File f = null;
		if (trenoBase.getValoriSalvati("UIC405").get("Directory") != null)
			f = (File) trenoBase.getValoriSalvati("UIC405").get("Directory");
		fileSchemaLinee = panelSchemaLinee.apriFileSchemaLinee(f);
		// Only a successful open discards the previous results, so a cancelled open keeps the old
		// schematic and its results usable.
		if (fileSchemaLinee != null) {
			mapCapacita = null;
			mapContaTreni = null;
			uic405 = null;
			raggruppamenti = null;
			// Stores the opened file under Directory so the next chooser starts there.
			trenoBase.getValoriSalvati("UIC405").put("Directory", fileSchemaLinee);
		}
	}//GEN-LAST:event_jButtonApriActionPerformed

	private void formWindowClosing(WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
		close();
	}//GEN-LAST:event_formWindowClosing

	private void jButtonCalcolaActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonCalcolaActionPerformed
		// Start hour and duration must both be present and parse as integers; otherwise the same
		// missing-timespan message is shown and nothing changes.
		if (jTextOraInizio.getText().isEmpty() || jTextDurata.getText().isEmpty()) {
			TrenoOptionPane.showMessageDialog(this, testi.getString("UIC405.missingTimespan"),
					testi.getString("UIC405.Error"), 2);
			return;
		}
		try {
			Integer.parseInt(jTextOraInizio.getText());
			Integer.parseInt(jTextDurata.getText());
		} catch (NumberFormatException nfe) {
			TrenoOptionPane.showMessageDialog(this, testi.getString("UIC405.missingTimespan"),
					testi.getString("UIC405.Error"), 2);
			return;
		}
		// The result maps are replaced before the remaining checks, so a later early return leaves
		// them empty and saving reports that no results exist.
		mapCapacita = new HashMap<>();
		mapContaTreni = new HashMap<>();

		// Controllo che sia definito un ambiente
		raggruppamenti = new LinkedHashSet<>();
		// Each edge group drawn on the schematic becomes one Raggruppamento; no groups means no
		// schematic was loaded.
		for (Set<DatiArco> s : panelSchemaLinee.getRaggruppamentiArco()) {
			Raggruppamento r = new Raggruppamento(s, interfacciaOrario);
			raggruppamenti.add(r);
		}
		if (raggruppamenti.isEmpty()) {
			TrenoOptionPane.showMessageDialog(this, testi.getString("UIC405.missingInfraFile"),
					testi.getString("UIC405.Error"), 2);
			return;
		}

		// Only the field set of the chosen hour type is read: normal hour uses the fields ending
		// in 1, peak hour those ending in 2.
		if (jRadioButtonOraNormale.isSelected()) {
			bufferS = Double.parseDouble(jTextBufferS1.getText());
			bufferD = Double.parseDouble(jTextBufferD1.getText());
			supplemento = Double.parseDouble(jTextSupplemento1.getText());
		} else {
			bufferS = Double.parseDouble(jTextBufferS2.getText());
			bufferD = Double.parseDouble(jTextBufferD2.getText());
			supplemento = Double.parseDouble(jTextSupplemento2.getText());
		}

		// An IllegalArgumentException from the scenario means the date and hours do not form a
		// usable interval, and the run stops with timeInterval cleared.
		try {
			timeInterval = trenoBase.datiScenario.timeIntervalForDateAndHours(datePickerData.getDate(),
					jTextOraInizio.getText(), jTextDurata.getText());
		} catch (IllegalArgumentException ex) {
			timeInterval = null;
			TrenoOptionPane.showMessageDialog(this, testi.getString("UIC405.giornataNonValida"), "", 2);
			return;
		}

		// A blank or non-numeric long-train length is passed to the calculator as null.
		Integer lunghezzaTreniLunghi = null;
		try {
			lunghezzaTreniLunghi = Integer.parseInt(jTextLunghezzaTrenoLungo.getText());
		} catch (NumberFormatException nfe) {
		}

		// Collects the ids of every arc drawn on the schematic; the LinkedHashSet keeps the
		// panel's order and drops duplicates shared by groups.
		HashSet<Integer> archiDisegnatiSulGrafico = new LinkedHashSet<Integer>();
		for (Set<DatiArco> s : panelSchemaLinee.getRaggruppamentiArco())
			archiDisegnatiSulGrafico.addAll(FluentIterable.from(s).transform(DatiArco::getID).toSet());

		// A fresh calculator per run, built with the current code type, long-train options and
		// drawn arcs.
		uic405 = new CalcolatoreUIC405(trenoBase, interfacciaOrario, tipoCodice, lunghezzaTreniLunghi,
				jCheckBoxTreniLunghiLunghezzaFissa.isSelected(), archiDisegnatiSulGrafico, testi);

		jDialogCaricamento = new JDialogCaricamento(this, true, testi.getString("UIC405.calcolando"), "");

		// When Trilogy is not running, the management frame receives this window and the window
		// stays disabled until useTrilogy or abortUsingTrilogy enables it again.
		if (!TrilogyManager.isRunning()) {
			// Apre il Trilogy manager e disabilita questa finestra fino alla sua risposta
			TrilogyManagementFrame man = new TrilogyManagementFrame(trenoBase, this);
			man.setVisible(true);
			setEnabled(false);
		} else {
			// Trilogy è già in esecuzione
			try {
				// With Trilogy already running it is run directly; a TrilogyException is printed
				// and reported and stops the run before any calculation.
				TrilogyManager.run(trenoBase);
			} catch (TrilogyException tex) {
				tex.printStackTrace(System.out);
				TrenoOptionPane.showMessageDialog(this, tex.getMessage(), testi.getString("UIC405.Error"), 2);
				return;
			}
			useTrilogy();
		}
	}//GEN-LAST:event_jButtonCalcolaActionPerformed

	/**
	 * Only re-enables the window; the fields stored by the interrupted run stay as they are.
	 */
	public void abortUsingTrilogy() {
		setEnabled(true);
	}

	/**
	 * Must follow jButtonCalcolaActionPerformed, which builds uic405 and stores the groups,
	 * interval, buffers, supplement and progress dialog used here.
	 */
	public void useTrilogy() {
		setEnabled(true);
		uic405.caricaDatiECalcola(raggruppamenti, timeInterval, bufferS, bufferD, supplemento, jDialogCaricamento);
		elaboraDatiCaricati();
	}

	/**
	 * Turns calculator results into the drawing: thickness from capacity, label and colour from
	 * usage, then legend, redraw and an automatic capacity map file.
	 */
	private void elaboraDatiCaricati() {
		// A calculator without a capacity map leaves the drawing untouched.
		if (uic405.getMapArcoCapacita() == null)
			return;
		// Capacità massima tra tutti gli archi, per scalare gli spessori
		double capacitaMax = .1, spessoreMax = 12;
		for (Double c : uic405.getMapArcoCapacita().values())
			capacitaMax = Math.max(capacitaMax, c);
		for (RisultatoArco risultatiArco : uic405.getRisultatiArco()) {
			// Determina la destra e la sinistra.
			Iterator<IDatiArco> iArco;
			// Left and right ends come from the first arc of the group for which the panel returns
			// a non-null locality id.
			Integer idLocSx = null, idLocDx = null;
			// Sinistra:
			iArco = risultatiArco.getArchiRaggruppamento().iterator();
			while (iArco.hasNext() && idLocSx == null) {
				IDatiArco arco = iArco.next();
				idLocSx = panelSchemaLinee.idLocalitaSinistra(arco);
			}
			// Destra:
			iArco = risultatiArco.getArchiRaggruppamento().iterator();
			while (iArco.hasNext() && idLocDx == null) {
				IDatiArco arco = iArco.next();
				idLocDx = panelSchemaLinee.idLocalitaDestra(arco);
			}
			double capacitaSD, capacitaDS;
			int contaTreniSD, contaTreniDS;
			// When the group's first locality is on the left, the A-to-B values are left-to-right;
			// otherwise the two directions are swapped.
			if (risultatiArco.getLocalita1().getID() == idLocSx) {
				capacitaSD = risultatiArco.capacitaAB;
				capacitaDS = risultatiArco.capacitaBA;
				contaTreniSD = risultatiArco.numeroTreniAB;
				contaTreniDS = risultatiArco.numeroTreniBA;
			} else {
				capacitaSD = risultatiArco.capacitaBA;
				capacitaDS = risultatiArco.capacitaAB;
				contaTreniSD = risultatiArco.numeroTreniBA;
				contaTreniDS = risultatiArco.numeroTreniAB;
			}
			// The smaller of the two directions sets the thickness; Double.MAX_VALUE marks a
			// direction without capacity. With capacitaMax 80 and capacita 40, the thickness is 40
			// / 80 * 12 = 6.
			double capacita = Math.min(capacitaSD, capacitaDS);
			// A group with no capacity in either direction keeps the fixed thickness 3.
			panelSchemaLinee.setSpessoreArco(risultatiArco.getArcoDelRaggruppamento(),
					capacita != Double.MAX_VALUE ? capacita * 1. / capacitaMax * spessoreMax : 3d);

			// Pattern #0 prints whole numbers only; capacities are rounded with Math.round first,
			// percentages are rounded by the formatter itself.
			NumberFormat doubleFormatter = new DecimalFormat("#0");
			String descrCapacitaSD = capacitaSD != Double.MAX_VALUE ? doubleFormatter.format(Math.round(capacitaSD))
					: "-";
			String descrCapacitaDS = capacitaDS != Double.MAX_VALUE ? doubleFormatter.format(Math.round(capacitaDS))
					: "-";
			// Percentuali di utilizzo della capacità
			String descrPercentualeSD, descrPercentualeDS;
			int contaTreni;
			// On single track both directions share the line, so trains of both directions are
			// measured against the left-to-right capacity: 12 and 18 trains on capacity 40 give 30
			// / 40 = 75% for both.
			if (!risultatiArco.isDoubleTrack()) {
				descrPercentualeSD = descrPercentualeDS = capacitaSD != Double.MAX_VALUE
						? doubleFormatter.format(100d * (contaTreniSD + contaTreniDS) / capacitaSD)
						: "-";
				contaTreni = contaTreniSD + contaTreniDS;
			} else {
				// On double track each direction is measured against its own capacity, and the
				// busier direction's count is used for the colour.
				descrPercentualeSD = capacitaSD != Double.MAX_VALUE
						? doubleFormatter.format(100d * contaTreniSD / capacitaSD)
						: "-";
				descrPercentualeDS = capacitaDS != Double.MAX_VALUE
						? doubleFormatter.format(100d * contaTreniDS / capacitaDS)
						: "-";
				contaTreni = Math.max(contaTreniSD, contaTreniDS);
			}

			// Aggiorna l'etichetta dell'arco
			if (risultatiArco.isDoubleTrack()) {
				// Double track gets one label on each direction's arc, in the form trains /
				// capacity / percentage%.
				panelSchemaLinee.setEtichettaArco(risultatiArco.getArcoSDRaggruppamento(), false,
						contaTreniSD + " / " + descrCapacitaSD + " / " + descrPercentualeSD + "%");
				panelSchemaLinee.setEtichettaArco(risultatiArco.getArcoDSRaggruppamento(), false,
						contaTreniDS + " / " + descrCapacitaDS + " / " + descrPercentualeDS + "%");
			} else {
				// Single track gets a single label with the combined count, for example "30 / 40 /
				// 75%".
				panelSchemaLinee.setEtichettaArco(risultatiArco.getArcoDelRaggruppamento(), true,
						(contaTreniSD + contaTreniDS) + " / " + descrCapacitaSD + " / " + descrPercentualeSD + "%");
			}

			// Colore dell'arco in base alla percentuale di utilizzo; nero se la capacità non è disponibile
			Color c = Color.black;
			if (capacita != Double.MAX_VALUE && contaTreni >= 0) {
				c = gradazioneRossi(contaTreni * 100f / (float) capacita);
				if (c == null)
					c = Color.BLACK;
			}

			// Every arc of the group gets the same colour, but only single-track groups enter
			// mapCapacita and mapContaTreni. A missing capacity is stored as Float infinity,
			// because Double.MAX_VALUE exceeds the float range.
			for (IDatiArco arco : risultatiArco.getArchiRaggruppamento()) {
				if (!risultatiArco.isDoubleTrack()) {
					mapCapacita.put(arco, (float) capacita);
					mapContaTreni.put(arco, contaTreni);
				}
				panelSchemaLinee.setColoreArco(arco, c);
			}
		}
		// The legend is rebuilt from scratch each time, with fixed colour entries and fixed sample
		// thicknesses 10, 5 and 1 rather than values taken from the results.
		panelSchemaLinee.mostraLegenda = true;
		panelSchemaLinee.mostraTitolo = jCheckBoxMostraTitolo.isSelected();
		panelSchemaLinee.svuotaLegenda();
		aggiornaTitoloGrafico();
		panelSchemaLinee.inserisciTitoloVociColoreLegenda(testi.getString("UIC405.capacitaUtilizzata"),
				new Font("Tahoma", Font.BOLD, 11));
		panelSchemaLinee.aggiungiVoceColore(testi.getString("UIC405.nonDisponibile"), new Font("Tahoma", Font.PLAIN, 12),
				Color.BLACK);
		panelSchemaLinee.aggiungiVoceColore(testi.getString("UIC405.scarsa"), new Font("Tahoma", Font.PLAIN, 12),
				Color.red);
		panelSchemaLinee.aggiungiVoceColore(testi.getString("UIC405.media"), new Font("Tahoma", Font.PLAIN, 12),
				Color.orange);
		panelSchemaLinee.aggiungiVoceColore(testi.getString("UIC405.alta"), new Font("Tahoma", Font.PLAIN, 12),
				Color.green);
		panelSchemaLinee.inserisciTitoloVociSpessoreLegenda(testi.getString("UIC405.capacitaMassima"),
				new Font("Tahoma", Font.BOLD, 11));
		panelSchemaLinee.aggiungiVoceSpessore(testi.getString("UIC405.massima"), new Font("Tahoma", Font.PLAIN, 12),
				10d);
		panelSchemaLinee.aggiungiVoceSpessore(testi.getString("UIC405.media"), new Font("Tahoma", Font.PLAIN, 12), 5d);
		panelSchemaLinee.aggiungiVoceSpessore(testi.getString("UIC405.bassa"), new Font("Tahoma", Font.PLAIN, 12), 1d);
		// The panel receives the current stop scale again before its back buffer is redrawn.
		panelSchemaLinee.setScalaFermate((Integer) jSpinnerScalaFermate.getValue());
		panelSchemaLinee.ridisegnaBackBuffer();
		panelSchemaLinee.repaint();
		panelSchemaLinee.requestFocusInWindow();

		// After each calculation or load the capacity map is also written to UIC405Cap.uiccap in
		// the program base directory, named after the schematic without ".sl": "rete.sl" gives
		// "rete".
		if (fileSchemaLinee != null) {
			String name = fileSchemaLinee.getName();
			if (name.endsWith(".sl"))
				name = name.substring(0, name.length() - 3);
			writeUicCapFile(new File(TrenoMain.baseDir + "UIC405Cap.uiccap"), name);
		}
	}

	private void jRadioButtonOraNormaleItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_jRadioButtonOraNormaleItemStateChanged
		// Enables the three fields of the selected hour type and disables the other three, so only
		// the values that will be used can be edited.
		if (jRadioButtonOraNormale.isSelected()) {
			jTextBufferS1.setEnabled(true);
			jTextBufferD1.setEnabled(true);
			jTextSupplemento1.setEnabled(true);
			jTextBufferS2.setEnabled(false);
			jTextBufferD2.setEnabled(false);
			jTextSupplemento2.setEnabled(false);
		} else {
			jTextBufferS1.setEnabled(false);
			jTextBufferD1.setEnabled(false);
			jTextSupplemento1.setEnabled(false);
			jTextBufferS2.setEnabled(true);
			jTextBufferD2.setEnabled(true);
			jTextSupplemento2.setEnabled(true);
		}
	}//GEN-LAST:event_jRadioButtonOraNormaleItemStateChanged

	private void jButtonElencoLocalitaNodoActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonElencoLocalitaNodoActionPerformed
		// Saves a tab-separated list of node localities found on the routes of active families.
		JFileChooser jfc = new JFileChooser();
		jfc.setAcceptAllFileFilterUsed(true);
		jfc.setDialogTitle(testi.getString("UIC405.apri"));
		jfc.setDialogType(JFileChooser.SAVE_DIALOG);
		jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		FileFilter filter = new SimpleFilter("txt");
		jfc.setFileFilter(filter);
		if (trenoBase.getValoriSalvati("UIC405").get("Directory") != null)
			jfc.setCurrentDirectory((File) trenoBase.getValoriSalvati("UIC405").get("Directory"));
		int response = jfc.showSaveDialog(this);
		if (response == JFileChooser.APPROVE_OPTION) {
			// Sets the chooser directory again from the saved Directory entry after approval.
			jfc.setCurrentDirectory((File) trenoBase.getValoriSalvati("UIC405").get("Directory"));

			// Determina l'elenco delle località nodo delle famiglie attive.
			Map<Integer, Boolean> localitaDiramazione = new HashMap<>();
			Set<Integer> stazioniNodo = new LinkedHashSet<>();
			// Families whose rolling-stock collection is not active are skipped entirely.
			for (int idFamiglia : interfacciaOrario.getFamiglie().getListaIDFamiglie()) {
				boolean attivo = interfacciaOrario.getRotabili()
						.isCollezioneAttiva(interfacciaOrario.getFamiglie().getCollezioneFamiglia(idFamiglia));
				if (!attivo)
					continue;
				LinkedList<DatiFamigliaPercorsoLocalita> percorso = interfacciaOrario.getFamiglie()
						.getPercorsoFamiglia(idFamiglia);
				for (DatiFamigliaPercorsoLocalita dfpl : percorso) {
					// A locality already marked as a node needs no further check.
					if (stazioniNodo.contains(dfpl.idLocalita))
						continue;
					Boolean diramazione = localitaDiramazione.get(dfpl.idLocalita);
					if (diramazione == null) {
						// Esegue la decisione
						IDatiTipoDiLocalita dtdl = interfacciaOrario.getInfrastruttura().getTipoLocalita(dfpl.idLocalita);
						// Localities that are neither stations nor junctions are never nodes,
						// unless they start or end a route.
						if (!dtdl.isStazione() && !dtdl.isBivio()) {
							localitaDiramazione.put(dfpl.idLocalita, false);
						} else {
							// Analizza gli archi agganciati alla stazione
							Map<Integer, DatiArcoLocalita> mdal = interfacciaOrario.getInfrastruttura()
									.getDatiArcoLocalitaIndet(dfpl.idLocalita);
							// A locality with no arc-locality data is recorded as not a node.
							if (mdal == null)
								localitaDiramazione.put(dfpl.idLocalita, false);
							else
								// Si tratta di un bivio?
								if (mdal.size() == 4) {
									Set<IDatiTipoDiArco> setTipi = new LinkedHashSet<>();
									for (DatiArcoLocalita dal : mdal.values()) {
										DatiArco da = interfacciaOrario.getInfrastruttura().mapArchi()
												.get(dal.idArco);
										setTipi.add(da.getTipo());
									}
									if (setTipi.size() > 1) {
										// Bivio con tipi di binario differenti
										localitaDiramazione.put(dfpl.idLocalita, true);
										stazioniNodo.add(dfpl.idLocalita);
									} else
										localitaDiramazione.put(dfpl.idLocalita, false);
								} else {
									// passaggio is used as a 1-based position: entries 2 to size-1
									// are interior, and get(passaggio - 2) is the previous entry.
									// On a 5-stop route, stops 2, 3 and 4 are compared here.
									if (dfpl.passaggio > 1 && dfpl.passaggio < percorso.size()) {
										// Si tratta di una stazione capo linea o nodo?
										DatiFamigliaPercorsoLocalita dfplPrec = percorso.get(dfpl.passaggio - 2);
										DatiArco daPrec = interfacciaOrario.getInfrastruttura()
												.mapArchi().get(dfplPrec.datiFamigliaPercorsoArco.idArco);
										DatiArco da = interfacciaOrario.getInfrastruttura().mapArchi()
												.get(dfpl.datiFamigliaPercorsoArco.idArco);
										// An interior locality whose arc belongs to a different
										// line than the previous entry's arc is a node. When the
										// lines match nothing is cached, so another family's route
										// can still mark it.
										if (!Objects.equals(da.idLinea, daPrec.idLinea)) {
											localitaDiramazione.put(dfpl.idLocalita, true);
											stazioniNodo.add(dfpl.idLocalita);
										}
									} else {
										// Sicuramente una stazione capolinea
										localitaDiramazione.put(dfpl.idLocalita, true);
										stazioniNodo.add(dfpl.idLocalita);
									}
								}
						}
					}
				}
				// The first and last localities of each active route are always added, whatever
				// the checks above decided.
				stazioniNodo.add(percorso.getFirst().idLocalita);
				stazioniNodo.add(percorso.getLast().idLocalita);
			}
			// Crea il file
			try {
				String f = jfc.getSelectedFile().getAbsolutePath();
				// The chosen name gets ".txt" appended when the user left it out.
				if (!f.endsWith(".txt"))
					f += ".txt";
				// Opening the file can throw FileNotFoundException, the IOException handled below;
				// PrintStream itself reports write errors without throwing.
				PrintStream ps = new PrintStream(new BufferedOutputStream(new FileOutputStream(f)));
				List<IDatiTipoCodice> tipiCodice = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice();
				StringJoiner sjHeader = new StringJoiner("\t");
				// The selected code type forms the first column and the others follow in list
				// order: with types A, B, C and B selected, the header is B, A, C.
				sjHeader.add(tipoCodice.getDescrizione());
				for (IDatiTipoCodice tc : tipiCodice)
					if (!tc.equals(tipoCodice))
						sjHeader.add(tc.getDescrizione());
				ps.println(sjHeader.toString());
				// One row per node locality, with its descriptions in the same column order as the
				// header.
				for (int idLoc : stazioniNodo) {
					DatiLocalita dl = interfacciaOrario.getInfrastruttura().mapLocalita().get(idLoc);
					StringJoiner sjRecord = new StringJoiner("\t");
					sjRecord.add(dl.getDescrizione(tipoCodice));
					for (IDatiTipoCodice tc : tipiCodice)
						if (!tc.equals(tipoCodice))
							sjRecord.add(dl.getDescrizione(tc));
					ps.println(sjRecord.toString());
				}
				ps.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}//GEN-LAST:event_jButtonElencoLocalitaNodoActionPerformed

	private void jComboBoxTipiCodiceActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jComboBoxTipiCodiceActionPerformed
		// Keeps tipoCodice and the panel's code type in step with the combo; the constructor also
		// calls this directly with a null event.
		tipoCodice = tipoCodiceComboBoxModel.getSelectedItem();
		panelSchemaLinee.setTipoCodice(tipoCodice);
	}//GEN-LAST:event_jComboBoxTipiCodiceActionPerformed

	private void jButtonStampaActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonStampaActionPerformed
		print();
	}//GEN-LAST:event_jButtonStampaActionPerformed

	private void jSpinnerScalaFermateStateChanged(ChangeEvent evt) {//GEN-FIRST:event_jSpinnerScalaFermateStateChanged
		// Applies the new stop scale and redraws the back buffer before repainting, so the change
		// is visible at once.
		panelSchemaLinee.setScalaFermate((Integer) jSpinnerScalaFermate.getValue());
		panelSchemaLinee.ridisegnaBackBuffer();
		panelSchemaLinee.repaint();
	}//GEN-LAST:event_jSpinnerScalaFermateStateChanged

	private void jCheckBoxDisegnaEtichetteArchiActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jCheckBoxDisegnaEtichetteArchiActionPerformed
		// Toggles the extra arc and locality labels on the panel and redraws.
		panelSchemaLinee.mostraEtichetteAggiuntiveArchiELocalita = jCheckBoxDisegnaEtichetteArchi.isSelected();
		panelSchemaLinee.ridisegnaBackBuffer();
		panelSchemaLinee.repaint();
	}//GEN-LAST:event_jCheckBoxDisegnaEtichetteArchiActionPerformed

	private void jButtonSaveResultsActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonSaveResultsActionPerformed
		// Saving needs an opened schematic and a non-empty mapCapacita; since only single-track
		// groups fill that map, results with only double-track groups count as not calculated
		// here.
		if (fileSchemaLinee == null) {
			TrenoOptionPane.showMessageDialog(this, testi.getString("UIC405.ErrorLoadSchematicFileFirst"),
					testi.getString("UIC405.Error"), 2);
			return;
		}
		if (mapCapacita == null || mapCapacita.isEmpty()) {
			TrenoOptionPane.showMessageDialog(this, testi.getString("UIC405.ErrorCalculateResultsFirst"),
					testi.getString("UIC405.Error"), 2);
		} else {
			JFileChooser jfc = new JFileChooser();
			jfc.setMultiSelectionEnabled(false);
			jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
			// Only the two filters below can be chosen, so the active filter's description always
			// finds an extension in fileFilterMap.
			jfc.setAcceptAllFileFilterUsed(false);
			LinkedHashMap<String, String> fileFilterMap = new LinkedHashMap<>();
			fileFilterMap.put("UIC405 results file (.uicres)", "uicres");
			fileFilterMap.put("Capacity map file (.uiccap)", "uiccap");
			for (String desc : fileFilterMap.keySet()) {
				jfc.addChoosableFileFilter(new FileNameExtensionFilter(desc, fileFilterMap.get(desc)));
			}
			Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati("UIC405");
			// Directory
			if (valoriSalvati.containsKey("Directory"))
				try {
					jfc.setCurrentDirectory((File) valoriSalvati.get("Directory"));
				} catch (Exception ex) {
				}
			;
			if (jfc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
				return;
			String outFilePath = jfc.getSelectedFile().getAbsolutePath();
			// Maps the chosen filter back to its extension and appends it when missing: typing
			// "run1" with the results filter gives "run1.uicres".
			String selectedExtension = "." + fileFilterMap.get(jfc.getFileFilter().getDescription());
			if (!outFilePath.endsWith(selectedExtension)) {
				outFilePath += selectedExtension;
			}
			File outFile = new File(outFilePath);
			// An existing file is overwritten only when the confirm dialog returns the expected
			// answer code; any other answer stops the save.
			if (outFile.exists()) {
				// Confirm overwrite
				if (TrenoOptionPane.showConfirmDialog(this, testi.getString("UIC405.ConfirmOverwriteFile"),
						testi.getString("UIC405.Confirm"), 7) != 11)
					return;
			}
			try {
				// The folder of the chosen file becomes the new Directory for later choosers.
				valoriSalvati.put("Directory", jfc.getSelectedFile().getParentFile());
			} catch (Exception ex) {
			}

			// Nome del file senza estensione
			String name = outFile.getName();
			// Both extensions are seven characters long, so cutting seven characters leaves the
			// bare name: "run1.uiccap" gives "run1".
			name = name.substring(0, name.length() - 7);

			// The capacity map file uses the chosen name in its name line; the results file is
			// written by the calculator.
			if (selectedExtension.equals(".uiccap")) { // Opzione capacità
				if (writeUicCapFile(outFile, name))
					TrenoOptionPane.showMessageDialog(this, testi.getString("UIC405.FileSuccessfullyWritten"),
							testi.getString("UIC405.Done"), 3);
			} else { // Opzione risultati
				if (writeUicResFile(outFile))
					TrenoOptionPane.showMessageDialog(this, testi.getString("UIC405.FileSuccessfullyWritten"),
							testi.getString("UIC405.Done"), 3);
			}

		}
	}//GEN-LAST:event_jButtonSaveResultsActionPerformed

	private void jButtonLoadResultsActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonLoadResultsActionPerformed
		// Loading needs the schematic's edge groups, since saved results are matched to the groups
		// currently drawn.
		if (panelSchemaLinee.getRaggruppamentiArco().isEmpty()) {
			TrenoOptionPane.showMessageDialog(this, testi.getString("UIC405.missingInfraFile"),
					testi.getString("UIC405.Error"), 2);
			return;
		}
		JFileChooser jfc = new JFileChooser();
		jfc.setAcceptAllFileFilterUsed(true);
		jfc.setDialogTitle(testi.getString("UIC405.apri"));
		jfc.setDialogType(JFileChooser.SAVE_DIALOG);
		jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		// The open dialog starts with this SimpleFilter and the accept-all filter remains
		// available.
		FileFilter filter = new SimpleFilter(".uicres");
		jfc.setFileFilter(filter);
		Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati("UIC405");
		if (valoriSalvati.containsKey("Directory")) // Directory
			try {
				jfc.setCurrentDirectory((File) valoriSalvati.get("Directory"));
			} catch (Exception ex) {
			}
		;
		int response = jfc.showOpenDialog(this);
		if (response == JFileChooser.APPROVE_OPTION) {
			try {
				valoriSalvati.put("Directory", jfc.getSelectedFile().getParentFile());
			} catch (Exception ex) {
			}
			// The calculator is rebuilt with the current long-train options, code type and drawn
			// arcs, as in a calculation, but neither Trilogy nor the time fields are needed.
			Integer lunghezzaTreniLunghi = null;
			try {
				lunghezzaTreniLunghi = Integer.parseInt(jTextLunghezzaTrenoLungo.getText());
			} catch (NumberFormatException nfe) {
			}

			HashSet<Integer> archiDisegnatiSulGrafico = new LinkedHashSet<>();
			for (Set<DatiArco> s : panelSchemaLinee.getRaggruppamentiArco())
				archiDisegnatiSulGrafico.addAll(s.stream().map(t -> t.getID()).collect(Collectors.toSet()));
			uic405 = new CalcolatoreUIC405(trenoBase, interfacciaOrario, tipoCodice, lunghezzaTreniLunghi,
					jCheckBoxTreniLunghiLunghezzaFissa.isSelected(), archiDisegnatiSulGrafico, testi);
			// Maps and groups are reset before loading so results from an earlier run cannot mix
			// with the loaded ones.
			mapCapacita = new HashMap<>();
			mapContaTreni = new HashMap<>();
			raggruppamenti = new LinkedHashSet<>();
			for (Set<DatiArco> s : panelSchemaLinee.getRaggruppamentiArco()) {
				Raggruppamento r = new Raggruppamento(s, interfacciaOrario);
				raggruppamenti.add(r);
			}
			// Reads the chosen results file into the calculator, then draws it exactly as after a
			// calculation.
			uic405.caricaRisultati(raggruppamenti, jfc.getSelectedFile(), new ParserLog());
			elaboraDatiCaricati();
		}
	}//GEN-LAST:event_jButtonLoadResultsActionPerformed

	/**
	 * The title choice radios work only while the title is shown, and the text area only when the
	 * custom title is also chosen.
	 */
	private void aggiornaEnablingElementiTitolo() {
		jRadioButtonAutomaticTitle.setEnabled(jCheckBoxMostraTitolo.isSelected());
		jRadioButtonCustomTitle.setEnabled(jCheckBoxMostraTitolo.isSelected());
		jTextAreaTitolo.setEnabled(jCheckBoxMostraTitolo.isSelected() && jRadioButtonCustomTitle.isSelected());
	}

	/**
	 * Each title control first fixes the enable states and then rebuilds the title, so the drawing
	 * follows the new choice at once.
	 */
	private void jCheckBoxMostraTitoloActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jCheckBoxMostraTitoloActionPerformed
		aggiornaEnablingElementiTitolo();
		aggiornaTitoloGrafico();
	}//GEN-LAST:event_jCheckBoxMostraTitoloActionPerformed

	private void jRadioButtonCustomTitleActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jRadioButtonCustomTitleActionPerformed
		aggiornaEnablingElementiTitolo();
		aggiornaTitoloGrafico();
	}//GEN-LAST:event_jRadioButtonCustomTitleActionPerformed

	private void jRadioButtonAutomaticTitleActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jRadioButtonAutomaticTitleActionPerformed
		aggiornaEnablingElementiTitolo();
		aggiornaTitoloGrafico();
	}//GEN-LAST:event_jRadioButtonAutomaticTitleActionPerformed

	/**
	 * The title is rebuilt on each key release so typing shows live on the schematic.
	 */
	private void jTextAreaTitoloKeyReleased(KeyEvent evt) {//GEN-FIRST:event_jTextAreaTitoloKeyReleased
		aggiornaTitoloGrafico();
	}//GEN-LAST:event_jTextAreaTitoloKeyReleased

	/**
	 * Each parameter handler below only refreshes the chart title, because the automatic title
	 * shows these values.
	 */
	private void jRadioButtonOraNormaleActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jRadioButtonOraNormaleActionPerformed
		aggiornaTitoloGrafico();
	}//GEN-LAST:event_jRadioButtonOraNormaleActionPerformed

	private void jTextBufferS1KeyReleased(KeyEvent evt) {//GEN-FIRST:event_jTextBufferS1KeyReleased
		aggiornaTitoloGrafico();
	}//GEN-LAST:event_jTextBufferS1KeyReleased

	private void jTextBufferD1KeyReleased(KeyEvent evt) {//GEN-FIRST:event_jTextBufferD1KeyReleased
		aggiornaTitoloGrafico();
	}//GEN-LAST:event_jTextBufferD1KeyReleased

	private void jTextSupplemento1KeyReleased(KeyEvent evt) {//GEN-FIRST:event_jTextSupplemento1KeyReleased
		aggiornaTitoloGrafico();
	}//GEN-LAST:event_jTextSupplemento1KeyReleased

	private void jRadioButtonOraPuntaKeyReleased(KeyEvent evt) {//GEN-FIRST:event_jRadioButtonOraPuntaKeyReleased
		aggiornaTitoloGrafico();
	}//GEN-LAST:event_jRadioButtonOraPuntaKeyReleased

	private void jTextBufferS2KeyReleased(KeyEvent evt) {//GEN-FIRST:event_jTextBufferS2KeyReleased
		aggiornaTitoloGrafico();
	}//GEN-LAST:event_jTextBufferS2KeyReleased

	private void jTextBufferD2KeyReleased(KeyEvent evt) {//GEN-FIRST:event_jTextBufferD2KeyReleased
		aggiornaTitoloGrafico();
	}//GEN-LAST:event_jTextBufferD2KeyReleased

	private void jTextSupplemento2KeyReleased(KeyEvent evt) {//GEN-FIRST:event_jTextSupplemento2KeyReleased
		aggiornaTitoloGrafico();
	}//GEN-LAST:event_jTextSupplemento2KeyReleased

	private void jTextLunghezzaTrenoLungoActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jTextLunghezzaTrenoLungoActionPerformed
		aggiornaTitoloGrafico();
	}//GEN-LAST:event_jTextLunghezzaTrenoLungoActionPerformed

	private void datePickerDataActionPerformed(ActionEvent evt) {//GEN-FIRST:event_datePickerDataActionPerformed
		aggiornaTitoloGrafico();
	}//GEN-LAST:event_datePickerDataActionPerformed

	private void jTextOraInizioKeyReleased(KeyEvent evt) {//GEN-FIRST:event_jTextOraInizioKeyReleased
		aggiornaTitoloGrafico();
	}//GEN-LAST:event_jTextOraInizioKeyReleased

	private void jTextDurataKeyReleased(KeyEvent evt) {//GEN-FIRST:event_jTextDurataKeyReleased
		aggiornaTitoloGrafico();
	}//GEN-LAST:event_jTextDurataKeyReleased

	private void aggiornaTitoloGrafico() {
		// panelSchemaLinee is created late in initComponents, so a call before that point does
		// nothing.
		if (panelSchemaLinee != null) {
			if (jCheckBoxMostraTitolo.isSelected()) {
				panelSchemaLinee.mostraTitolo = true;
				// A custom title is copied from the text area as typed.
				if (jRadioButtonCustomTitle.isSelected())
					panelSchemaLinee.setTitolo(jTextAreaTitolo.getText(), FONT_TITOLO);
				else {
					// Unparsable start hour or duration stays null and is shown as "?" in the
					// title.
					Integer oraInizio = null, durata = null;
					try {
						oraInizio = Integer.parseInt(jTextOraInizio.getText());
					} catch (Exception ex) {
					}
					try {
						durata = Integer.parseInt(jTextDurata.getText());
					} catch (Exception ex) {
					}
					// The title quotes the raw text of the selected hour type's fields, not parsed
					// numbers.
					String bufferSingoloBinario, bufferDoppioBinario, supplemento;
					if (jRadioButtonOraNormale.isSelected()) {
						bufferSingoloBinario = jTextBufferS1.getText();
						bufferDoppioBinario = jTextBufferD1.getText();
						supplemento = jTextSupplemento1.getText();
					} else {
						bufferSingoloBinario = jTextBufferS2.getText();
						bufferDoppioBinario = jTextBufferD2.getText();
						supplemento = jTextSupplemento2.getText();
					}
					// The end hour is start plus duration: 7 and 3 give 10; if either is missing
					// it shows "?".
					panelSchemaLinee.setTitolo(MessageFormat.format(testi.getString("UIC405.titoloGrafico"), // {0}: descrizione scenario;
																												// {1}: data; {2}: ora
																												// inizio; {3}: ora fine;
																												// {4}: fascia oraria; {5}:
																												// buffer singolo binario;
																												// {6}: buffer doppio
																												// binario, {7}:
																												// supplemento
							trenoBase.datiScenario.descrizione, DATE_FORMAT.format(datePickerData.getDate()),
							oraInizio == null ? "?" : oraInizio,
							(durata != null && oraInizio != null) ? oraInizio + durata : "?",
							jRadioButtonOraNormale.isSelected() ? testi.getString("UIC405.oraNormale")
									: testi.getString("UIC405.oraPunta"),
							bufferSingoloBinario, bufferDoppioBinario, supplemento), FONT_TITOLO);
				}
			} else
				panelSchemaLinee.mostraTitolo = false;
			// Only a repaint is needed, since the title is not part of the redrawn back buffer
			// handled by ridisegnaBackBuffer.
			panelSchemaLinee.repaint();
		}
	}

	/**
	 * Writes a semicolon-separated UTF-8 file: info lines for the run settings, one edge line per
	 * single-track arc with capacity and train count, then one node line per principal locality.
	 * Returns false after showing an error on any exception.
	 */
	private boolean writeUicCapFile(File outFile, String name) {
		try (PrintWriter pw = new PrintWriter(outFile, "UTF-8")) {
			pw.println("info;name;" + name);
			pw.println("info;startHour;" + jTextOraInizio.getText());
			pw.println("info;duration;" + jTextDurata.getText());
			// peak is written as true or false from the peak-hour radio.
			pw.println("info;peak;" + jRadioButtonOraPunta.isSelected());
			// Buffers and supplement are taken from the field set of the selected hour type, as
			// raw text.
			pw.println("info;singleTrackBuffer;" + (jRadioButtonOraNormale.isSelected() ? jTextBufferS1.getText()
					: jTextBufferS2.getText()));
			pw.println("info;doubleTrackBuffer;" + (jRadioButtonOraNormale.isSelected() ? jTextBufferD1.getText()
					: jTextBufferD2.getText()));
			pw.println("info;sectionMargin;" + (jRadioButtonOraNormale.isSelected() ? jTextSupplemento1.getText()
					: jTextSupplemento2.getText()));
			// The date is written as epoch milliseconds, the same form close stores in the
			// settings.
			pw.println("info;date;" + datePickerData.getDate().getTime());
			// Needs an opened schematic; its name without ".sl" identifies the schematic network
			// file.
			String nameSchemaLinee = fileSchemaLinee.getName();
			if (nameSchemaLinee.endsWith(".sl"))
				nameSchemaLinee = nameSchemaLinee.substring(0, nameSchemaLinee.length() - 3);
			pw.println("info;schematicNetworkFile;" + nameSchemaLinee);
			// Edge lines follow mapCapacita's HashMap order, so their order may differ between
			// runs.
			for (IDatiArco arco : mapCapacita.keySet())
				pw.println("edge;" + arco.getDescrizione(tipoCodice) + ";" + mapCapacita.get(arco) + ";"
						+ mapContaTreni.get(arco));
			// Node lines list the panel's principal localities by their description in the
			// selected code type.
			for (int idLoc : panelSchemaLinee.getLocalitaPrincipali())
				pw.println("node;" + interfacciaOrario.getInfrastruttura().mapLocalita().get(idLoc)
						.getDescrizione(tipoCodice));
		} catch (Exception ex) {
			TrenoOptionPane.showMessageDialog(this, testi.getString("UIC405.ErrorWritingFile"),
					testi.getString("UIC405.Error"), 2);
			return false;
		}
		return true;
	}

	private boolean writeUicResFile(File outFile) {
		// Returns false when no calculator exists yet; otherwise the calculator writes the .uicres
		// file and reports success.
		return uic405 != null && uic405.scriviRisultatiUICRes(outFile);
	}

	@Override
	public void dataRefreshed(DataRefreshedList dataRefreshedList) {
	}

	@Override
	public void print() {
		// Repaints first so the export dialog starts from the panel's current drawing at its
		// current size.
		if (panelSchemaLinee == null)
			return;
		panelSchemaLinee.repaint();
		CustomExportDialog export = new CustomExportDialog(trenoBase.trenoMain, panelSchemaLinee, null,
				panelSchemaLinee.getWidth(), panelSchemaLinee.getHeight());
		export.setVisible(true);
		panelSchemaLinee.requestFocusInWindow();

	}

	@Override
	public void save() {
	}

	@Override
	public void close() {
		// Salva i valori
		Map<String, Object> valoriSalvatiCrossDb = trenoBase.getValoriSalvatiCrossDatabase("UIC405");
		Map<String, Object> valoriSalvatiCrossScenario = trenoBase.getValoriSalvatiCrossScenario("UIC405");
		Map<String, Object> valoriSalvatiScenarioSpecific = trenoBase.getValoriSalvati("UIC405");
		// The code type is saved per database across scenarios, by id, matching the Integer check
		// in the constructor.
		valoriSalvatiCrossScenario.put("TipiCodice", tipoCodiceComboBoxModel.getSelectedItem().getID());
		SalvataggiFrame.salva(this, valoriSalvatiCrossDb);
		// Extra
		valoriSalvatiCrossDb.put("ScalaHalOth", jSpinnerScalaFermate.getValue());
		valoriSalvatiCrossDb.put("OraInizio", jTextOraInizio.getText());
		valoriSalvatiCrossDb.put("Durata", jTextDurata.getText());
		// The day is saved per scenario as epoch milliseconds, read back in the constructor with
		// new Date.
		valoriSalvatiScenarioSpecific.put("Giorno", datePickerData.getDate().getTime());
		valoriSalvatiCrossDb.put("LunghezzaTrenoLungo", jTextLunghezzaTrenoLungo.getText());
		valoriSalvatiCrossDb.put("DisegnaEtichetteArchi", jCheckBoxDisegnaEtichetteArchi.isSelected());
		// Releases the timetable interface obtained in the constructor for this window.
		InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
		dispose();
	}

	@Override
	public void aggiornaBottoneSalva() {
	}

	/**
	 * Restituisce un colore nella scala di tinte che va dal verde (0%) al rosso
	 * (100%) in base alla percentuale. Percentuali oltre 100 danno rosso.
	 */
	private Color gradazioneRossi(float percentuale) {
		// Hue runs from 100 degrees at 0% to 0 degrees at 100% and above: 0% gives 100/360, 50%
		// gives 50/360 and 150% is capped to 0, with full saturation and brightness.
		float h = (100f - Math.min(percentuale, 100f)) / 360f;
		return Color.getHSBColor(h, 1, 1);
	}
}
