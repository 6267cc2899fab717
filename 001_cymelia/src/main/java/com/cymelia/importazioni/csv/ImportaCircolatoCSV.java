/*
 * Swing window that imports observed train running data from a delimited text file, which may be
 * gzip-compressed, into the scenario as per-stop deviations. The constructor asks for a file and
 * reads up to ten records for a preview table. The user then maps preview columns to train number,
 * location, date, arrival and departure time and platform; the combo handlers store those
 * zero-based indexes in fields and relabel the table headers. Templates save and replay these
 * widget settings as tab-separated key/value lines. The load button starts a worker thread running
 * carica, which resolves each record against the timetable interface, logs rejected rows and sends
 * DatiScostamentoBatch entries to the DBConnector in chunks.
 */
package com.cymelia.importazioni.csv;

import com.cymelia.base.TrenoBase;
import com.cymelia.base.oraParser.MyTimeFormat;
import com.cymelia.fondamentali.ExcelAdapter;
import com.cymelia.fondamentali.ParserLog;
import com.cymelia.fondamentali.PlaceHolderTextField;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.SimpleFilter;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.importazioni.DatiScostamentoBatch;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.CalcoliDate;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.DatiCambioNumero;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiTipoCodice;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.regex.PatternSyntaxException;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

/**
 * The frame is its own column-selection listener for the preview table and registers itself with
 * the timetable interface factory; both TimetableRefreshable callbacks are left empty.
 */
public class ImportaCircolatoCSV extends TrenoFrame implements ListSelectionListener, TimetableRefreshable {
	
	/**
	 * Key for this window's values in TrenoMain.defaultData.salvataggi and in the cross-database
	 * store; the constructor, the close handler and the file chooser use the same literal, so they
	 * must stay equal.
	 */
	private static String nomeModulo = "ImportaCircolatoCSV";															//$NON-NLS-1$
	/**
	 * Source of the scenario data read by the import: start date, duration and id.
	 */
	private TrenoBase trenoBase;
	private TrenoMain trenoMain;
	private ResourceBundle testi;
	/**
	 * Receives the import batches; built in the constructor from the main connection and the
	 * current scenario id.
	 */
	private DBConnector con;
	/**
	 * Model shared by the preview table, filled by cambiaSuddivisione and relabelled by
	 * aggiornaNomiColonne; it must exist before initComponents runs, because that method installs
	 * it on the table.
	 */
	private IntestazioneFileTableModel intestazioneFileTableModel;
	/**
	 * Encoding used to decode the file for both the preview and the import; only the charset combo
	 * handler and the constructor change it.
	 */
	private Charset charset;
	/**
	 * Path chosen in the constructor, or null when the chooser was cancelled; the worker thread
	 * reads it when the import starts.
	 */
	protected String nomeFile;
	/**
	 * Up to ten raw records from the start of the file, header rows included, or null when no file
	 * could be opened; rebuilt on every separator or skip-rows edit.
	 */
	private CSVRecord[] dieciRighe;
	/**
	 * Preview rows split into cells; rows may differ in length and unused slots stay null.
	 */
	private String[][] righeSeparate;
	/**
	 * Width of the widest preview row, which is also the number of entries offered by each column
	 * combo.
	 */
	private int numeroMassimoColonne = 0;
	/**
	 * Count of preview rows handed to the table model.
	 */
	private int numeroRighe = 0;
	/**
	 * Preview column most recently selected, kept up to date by valueChanged.
	 */
	private int colonnaSelezionata = -1;
	/**
	 * Id of the code type whose descriptions are used to match location and platform names; set
	 * from the code-type combo.
	 */
	private int idTipoCodice;
	/**
	 * Zero-based column indexes chosen in the combos; -1 means no column has been chosen yet, and
	 * aggiornaNomiColonne leaves that role unlabelled.
	 */
	private int colonnaLocalita = -1;
	private int colonnaNumeroTreno = -1;
	private int colonnaData = -1;
	private int colonnaOraArrivo = -1;
	private int colonnaOraPartenza = -1;
	private int colonnaBinario = -1;																							//colonna con il numero del binario
	/**
	 * Non-null while an import is running; the load button refuses to start a second one, and
	 * carica resets it in its finally block.
	 */
	private ImportaCircolatoCSV.ThreadImportazioneCircolato threadImportazione = null;
	/**
	 * Timetable, infrastructure and common data source, obtained for this frame in the constructor
	 * and released when the window closes.
	 */
	private InterfacciaOrario interfacciaOrario;
	/**
	 * Platform lookup built once at construction: code type id, then station location id, then
	 * platform description in that code type, giving the platform id.
	 */
	private Map<Integer, Map<Integer, Map<String, Integer>>> mapBinari;

	/*==================================================================================================================================*/
	private ButtonGroup buttonGroupData;
	private ButtonGroup buttonGroupLocalita;
	private ButtonGroup buttonGroupNumeroTreno;
	private ButtonGroup buttonGroupOraDelta;
	private ButtonGroup buttonGroupTipoSeparazione;
	private JButton jButtonCarica;
	private JButton jButtonCaricaTemplate;
	private JButton jButtonLogFile;
	private JButton jButtonSalvaTemplate;
	private JCheckBox jCheckBoxImportaBinari;
	private JCheckBox jCheckBoxLogSuFile;
	private JComboBox<String> jComboBoxCharset;
	private JComboBox<String> jComboBoxColonnaBinario;
	private JComboBox<String> jComboBoxColonnaData;
	private JComboBox<String> jComboBoxColonnaLocalita;
	private JComboBox<String> jComboBoxColonnaNumeroTreno;
	private JComboBox<String> jComboBoxColonnaOraArrivo;
	private JComboBox<String> jComboBoxColonnaOraPartenza;
	private JComboBox<String> jComboBoxLocalita;
	private JComboBox<String> jComboBoxTipoCodice;
	private JLabel jLabelCharset;
	private JLabel jLabelColonnaOraArrivo;
	private JLabel jLabelColonnaOraPartenza;
	private JLabel jLabelDataParseExample;
	private JLabel jLabelFormatoData;
	private JLabel jLabelFormatoOra;
	private JLabel jLabelOraParseExample1;
	private JLabel jLabelOraParseExample2;
	private JLabel jLabelSeparatoreColonna;
	private JLabel jLabelSkipRighe;
	private JLabel jLabelTipoCodice;
	private JPanel jPanel1;
	private JPanel jPanel2;
	private JPanel jPanel3;
	private JPanel jPanel4;
	private JPanel jPanel5;
	private JPanel jPanel6;
	private JPanel jPanel7;
	private JRadioButton jRadioButtonColonnaNumeroTreno;
	private JRadioButton jRadioButtonDataColonna;
	private JRadioButton jRadioButtonDataFissa;
	private JRadioButton jRadioButtonDifferenza;
	private JRadioButton jRadioButtonLocalitaFissa;
	private JRadioButton jRadioButtonLocalitaSuColonna;
	private JRadioButton jRadioButtonNumeroFisso;
	private JRadioButton jRadioButtonOra;
	private JScrollPane jScrollPane1;
	private JTable jTableAnteprima;
	private JTextField jTextDataRiferimento;
	private JTextField jTextFormatoData;
	private JTextField jTextFormatoOra;
	private JTextField jTextNumeroTreno;
	private JTextField jTextSeparatoreColonna;
	private JTextField jTextSkipRighe;
	private PlaceHolderTextField placeHolderLogFile;
	/*==================================================================================================================================*/

	/**
	 * Creates new form ImportaCircolatoCSV
	 */
	public ImportaCircolatoCSV() {
		initComponents();
	}

	/**
	 * Step order matters: initComponents needs the table model, the localized captions need the
	 * widgets, and the first file read uses the separator text restored from saved values.
	 */
	public ImportaCircolatoCSV(TrenoBase tb) {
		// The interface is tied to this frame; formWindowClosing hands it back with the matching
		// factory call.
		this.interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
		this.trenoBase = tb;
		this.trenoMain = tb.trenoMain;

		intestazioneFileTableModel = new IntestazioneFileTableModel();

		initComponents();

		try {
			// The text bundle must carry the same program version as TrenoMain; a missing bundle
			// or a mismatch ends the whole process instead of opening the window.
			testi = ResourceBundle.getBundle("com.cymelia.importazioni.csv.testi", TrenoMain.lingua);				//$NON-NLS-1$
			if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma))						//$NON-NLS-1$
				System.exit(0);
		} catch (MissingResourceException e) {
			System.exit(0);
		}

		// Replace the placeholder captions set in initComponents with the localized texts.
		setTitle(testi.getString("ImportaCircolatoDaCSV.titolo"));												//$NON-NLS-1$
		jLabelCharset.setText(testi.getString("ImportaCircolatoDaCSV.charset"));									//$NON-NLS-1$
		jLabelSeparatoreColonna.setText(testi.getString("ImportaCircolatoDaCSV.separatoreColonna"));			//$NON-NLS-1$
		jLabelSkipRighe.setText(testi.getString("ImportaCircolatoDaCSV.skipRighe"));							// NON-NLS-1$
		jLabelFormatoData.setText(testi.getString("ImportaCircolatoDaCSV.formatoData"));						//$NON-NLS-1$
		jRadioButtonOra.setText(testi.getString("ImportaCircolatoDaCSV.bottoneOra"));							//$NON-NLS-1$
		jRadioButtonDifferenza.setText(testi.getString("ImportaCircolatoDaCSV.bottoneDifferenza"));				//$NON-NLS-1$
		jLabelFormatoOra.setText(testi.getString("ImportaCircolatoDaCSV.formatoOra"));							//$NON-NLS-1$
		jRadioButtonLocalitaFissa.setText(testi.getString("ImportaCircolatoDaCSV.localitaFissa"));				//$NON-NLS-1$
		jRadioButtonLocalitaSuColonna.setText(testi.getString("ImportaCircolatoDaCSV.localitaSuColonna"));		//$NON-NLS-1$
		jLabelTipoCodice.setText(testi.getString("Generic.tipoCodice"));										//$NON-NLS-1$
		jRadioButtonDataFissa.setText(testi.getString("ImportaCircolatoDaCSV.dataFissa"));						//$NON-NLS-1$
		jRadioButtonDataColonna.setText(testi.getString("ImportaCircolatoDaCSV.dataSuColonna"));				//$NON-NLS-1$
		jRadioButtonNumeroFisso.setText(testi.getString("ImportaCircolatoDaCSV.numeroFisso"));					//$NON-NLS-1$
		jRadioButtonColonnaNumeroTreno.setText(testi.getString("ImportaCircolatoDaCSV.colonnaNumeroTreno"));		//$NON-NLS-1$
		jLabelColonnaOraArrivo.setText(testi.getString("ImportaCircolatoDaCSV.colonnaOraArrivo"));				//$NON-NLS-1$
		jLabelColonnaOraPartenza.setText(testi.getString("ImportaCircolatoDaCSV.colonnaOraPartenza"));			//$NON-NLS-1$
		jCheckBoxImportaBinari.setText(testi.getString("ImportaCircolatoDaCSV.importaNumeroBinario"));			//$NON-NLS-1$
		jButtonCarica.setText(testi.getString("Generic.OK"));													//$NON-NLS-1$
		jButtonCaricaTemplate.setText(testi.getString("ImportaCircolatoDaCSV.caricaTemplate"));					//$NON-NLS-1$
		jButtonSalvaTemplate.setText(testi.getString("ImportaCircolatoDaCSV.salvaTemplate"));					//$NON-NLS-1$
		jButtonLogFile.setText(testi.getString("ImportaCircolatoDaCSV.selezionaLogFile"));						//$NON-NLS-1$
		placeHolderLogFile.setPlaceholder(testi.getString("ImportaCircolatoDaCSV.logFile"));					//$NON-NLS-1$
		jCheckBoxLogSuFile.setText(testi.getString("ImportaCircolatoDaCSV.logSuFile"));							//$NON-NLS-1$

		// Create this window's entry in the shared saved-values map on first use, so
		// SalvataggiFrame and the template buttons always find a map under the key.
		if (TrenoMain.defaultData.salvataggi.get("ImportaCircolatoCSV") == null)								//$NON-NLS-1$
			TrenoMain.defaultData.salvataggi.put("ImportaCircolatoCSV", new HashMap<String, Object>());			//$NON-NLS-1$
		Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get("ImportaCircolatoCSV");		//$NON-NLS-1$
		// Restore widget values from the last session before the file is read, so a saved
		// separator is used for the first preview read.
		SalvataggiFrame.carica(this, valoriSalvati);

		// Start from the platform default; the charset combo is refilled further down and its item
		// listener updates this field again.
		charset = Charset.defaultCharset();
		// The connector is bound to the current scenario id for the lifetime of the window.
		con = new DBConnector(trenoMain.connection, tb.datiScenario.idScenario);
		// Opens the file chooser and reads the first records; only dieciRighe is filled here,
		// while splitting into table rows and column combos is left to cambiaSuddivisione.
		nomeFile = caricaIntestazioneFile(null);

		// Whole columns rather than rows are selectable, so a click picks one file column.
		jTableAnteprima.setColumnSelectionAllowed(true);
		jTableAnteprima.setRowSelectionAllowed(false);
		jTableAnteprima.getColumnModel().getSelectionModel().addListSelectionListener(this);

		/* Carica tipi codice */
		jComboBoxTipoCodice.removeAllItems();
		// List every code type by its description and keep the selection on the entry whose id
		// equals idTipoCodice.
		Iterator<DatiTipoCodice> iDTC = interfacciaOrario.getDatiComuni().getTipiCodice().values().iterator();
		while (iDTC.hasNext()) {
			DatiTipoCodice dtc = iDTC.next();
			jComboBoxTipoCodice.addItem(dtc.descrizioneCodice);
			if (idTipoCodice == dtc.idTipoCodice)
				jComboBoxTipoCodice.setSelectedItem(dtc.descrizioneCodice);
		}

		/* Aggiorna combo localita' */
		jComboBoxTipoCodiceItemStateChanged(null);

		/* Charset */
		LinkedList<String> temp = new LinkedList<String>(Charset.availableCharsets().keySet());
		// Sort the charset names without regard to letter case; each addItem below can fire the
		// charset listener.
		Collections.sort(temp, String.CASE_INSENSITIVE_ORDER);
		jComboBoxCharset.removeAllItems();
		for (String s : temp)
			jComboBoxCharset.addItem(s);
		// Reselecting the default after the refill also resets the charset field through the
		// listener.
		jComboBoxCharset.setSelectedItem(Charset.defaultCharset().name());

		new ExcelAdapter(jTableAnteprima);

		// Must run after interfacciaOrario is set; ricavaBinario depends on the map built here.
		definisciMapBinari();
	}

	/**
	 * Visits only locations the infrastructure reports as stations. For each of their platforms
	 * and each code type, the platform's description in that type is recorded, and a platform with
	 * no description in a type is left out for that type. If two platforms of a station share a
	 * description, the one visited last keeps the entry. Example: platform 17 described as "3" in
	 * code type 1 at location 42 becomes mapBinari[1][42]["3"] = 17.
	 */
	private void definisciMapBinari() {
		mapBinari = new HashMap<Integer, Map<Integer, Map<String, Integer>>>();

		List<IDatiTipoCodice> ldtc = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice();

		for (DatiLocalita dl : interfacciaOrario.getInfrastruttura().mapLocalita().values()) {
			if (interfacciaOrario.getInfrastruttura().isStazione(dl.idLocalita)) {
				for (DatiBinario db : interfacciaOrario.getInfrastruttura().getBinariStazione(dl.idLocalita).values()) {
					for (IDatiTipoCodice dtc : ldtc) {
						// Inner maps are created on demand, so a station with at least one
						// platform gets an entry for every code type even if all its descriptions
						// there are null.
						Map<Integer, Map<String, Integer>> map2 = mapBinari.get(dtc.getID());
						if (map2 == null) {
							map2 = new HashMap<Integer, Map<String, Integer>>();
							mapBinari.put(dtc.getID(), map2);
						}
						Map<String, Integer> map3 = map2.get(dl.idLocalita);
						if (map3 == null) {
							map3 = new HashMap<String, Integer>();
							map2.put(dl.idLocalita, map3);
						}
						String s = db.getDescrizione(dtc);
						if (s != null)
							map3.put(s, db.idBinario);
					}
				}
			}
		}
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	private void initComponents() {// GEN-BEGIN:initComponents
		// Builds every widget, wires each listener to the handler methods below and lays out seven
		// bordered panels around the preview table. The defaults chosen here (fixed location,
		// fixed train number, fixed date, clock-time mode, platform import on) are what the window
		// shows unless saved values or a template override them.
		buttonGroupTipoSeparazione = new ButtonGroup();
		buttonGroupLocalita = new ButtonGroup();
		buttonGroupNumeroTreno = new ButtonGroup();
		buttonGroupData = new ButtonGroup();
		buttonGroupOraDelta = new ButtonGroup();
		jScrollPane1 = new JScrollPane();
		jTableAnteprima = new JTable();
		jPanel1 = new JPanel();
		jLabelSeparatoreColonna = new JLabel();
		jTextSeparatoreColonna = new JTextField();
		jLabelSkipRighe = new JLabel();
		jTextSkipRighe = new JTextField();
		jLabelCharset = new JLabel();
		jComboBoxCharset = new JComboBox<>();
		jPanel2 = new JPanel();
		jRadioButtonLocalitaFissa = new JRadioButton();
		jRadioButtonLocalitaSuColonna = new JRadioButton();
		jComboBoxLocalita = new JComboBox<>();
		jComboBoxColonnaLocalita = new JComboBox<>();
		jLabelTipoCodice = new JLabel();
		jComboBoxTipoCodice = new JComboBox<>();
		jPanel3 = new JPanel();
		jRadioButtonNumeroFisso = new JRadioButton();
		jTextNumeroTreno = new JTextField();
		jRadioButtonColonnaNumeroTreno = new JRadioButton();
		jComboBoxColonnaNumeroTreno = new JComboBox<>();
		jPanel4 = new JPanel();
		jLabelFormatoData = new JLabel();
		jTextFormatoData = new JTextField();
		jLabelFormatoOra = new JLabel();
		jTextFormatoOra = new JTextField();
		jRadioButtonOra = new JRadioButton();
		jRadioButtonDifferenza = new JRadioButton();
		jPanel5 = new JPanel();
		jComboBoxColonnaData = new JComboBox<>();
		jRadioButtonDataColonna = new JRadioButton();
		jTextDataRiferimento = new JTextField();
		jRadioButtonDataFissa = new JRadioButton();
		jLabelDataParseExample = new JLabel();
		jPanel6 = new JPanel();
		jComboBoxColonnaOraArrivo = new JComboBox<>();
		jLabelColonnaOraArrivo = new JLabel();
		jLabelColonnaOraPartenza = new JLabel();
		jComboBoxColonnaOraPartenza = new JComboBox<>();
		jLabelOraParseExample2 = new JLabel();
		jLabelOraParseExample1 = new JLabel();
		jButtonCarica = new JButton();
		jPanel7 = new JPanel();
		jCheckBoxImportaBinari = new JCheckBox();
		jComboBoxColonnaBinario = new JComboBox<>();
		jButtonCaricaTemplate = new JButton();
		jButtonSalvaTemplate = new JButton();
		jCheckBoxLogSuFile = new JCheckBox();
		placeHolderLogFile = new PlaceHolderTextField();
		jButtonLogFile = new JButton();

		// The window listener registered next runs formWindowClosing, which saves state, releases
		// the timetable interface and disposes the frame.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
		setMinimumSize(new java.awt.Dimension(712, 531));
		addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(java.awt.event.WindowEvent evt) {
				formWindowClosing(evt);
			}
		});

		jScrollPane1.setBorder(BorderFactory.createEtchedBorder());

		// The preview table uses the model the constructor created before calling this method.
		jTableAnteprima.setModel(intestazioneFileTableModel);
		jScrollPane1.setViewportView(jTableAnteprima);

		jPanel1.setBorder(BorderFactory.createEtchedBorder());

		jLabelSeparatoreColonna.setText("jLabelSeparatoreColonna");										// NON-NLS-1$

		// Every key release in the separator field re-reads the file and rebuilds the preview.
		jTextSeparatoreColonna.addKeyListener(new java.awt.event.KeyAdapter() {
			public void keyReleased(java.awt.event.KeyEvent evt) {
				jTextSeparatoreColonnaKeyReleased(evt);
			}
		});

		jLabelSkipRighe.setText("jLabelSkipRighe");													// NON-NLS-1$

		// The skip-rows field does the same; its value also moves where the parse-example labels
		// start looking.
		jTextSkipRighe.addKeyListener(new java.awt.event.KeyAdapter() {
			public void keyReleased(java.awt.event.KeyEvent evt) {
				jTextSkipRigheKeyReleased(evt);
			}
		});

		jLabelCharset.setText("jLabelCharset");														// NON-NLS-1$

		// Fires for programmatic selections too, including the combo refill in the constructor and
		// template loading.
		jComboBoxCharset.addItemListener(new java.awt.event.ItemListener() {
			public void itemStateChanged(java.awt.event.ItemEvent evt) {
				jComboBoxCharsetItemStateChanged(evt);
			}
		});

		// Panel 1 holds the charset, the column separator and the rows to skip, each label paired
		// with its field.
		GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
		jPanel1.setLayout(jPanel1Layout);
		jPanel1Layout.setHorizontalGroup(
				jPanel1Layout.createParallelGroup(Alignment.LEADING)
						.addGroup(jPanel1Layout.createSequentialGroup()
								.addContainerGap()
								.addGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING)
										.addGroup(jPanel1Layout.createSequentialGroup()
												.addComponent(jLabelSeparatoreColonna)
												.addPreferredGap(ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
												.addComponent(jTextSeparatoreColonna, GroupLayout.PREFERRED_SIZE, 40,
														GroupLayout.PREFERRED_SIZE))
										.addGroup(jPanel1Layout.createSequentialGroup()
												.addComponent(jLabelSkipRighe)
												.addPreferredGap(ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
												.addComponent(jTextSkipRighe, GroupLayout.PREFERRED_SIZE, 40,
														GroupLayout.PREFERRED_SIZE))
										.addGroup(jPanel1Layout.createSequentialGroup()
												.addComponent(jLabelCharset)
												.addPreferredGap(ComponentPlacement.RELATED)
												.addComponent(jComboBoxCharset, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
								.addContainerGap()));
		jPanel1Layout.setVerticalGroup(
				jPanel1Layout.createParallelGroup(Alignment.LEADING)
						.addGroup(Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
								.addContainerGap()
								.addGroup(jPanel1Layout.createParallelGroup(Alignment.BASELINE)
										.addComponent(jLabelCharset)
										.addComponent(jComboBoxCharset, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE))
								.addPreferredGap(ComponentPlacement.UNRELATED)
								.addGroup(jPanel1Layout.createParallelGroup(Alignment.BASELINE)
										.addComponent(jLabelSeparatoreColonna)
										.addComponent(jTextSeparatoreColonna, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE))
								.addPreferredGap(ComponentPlacement.UNRELATED)
								.addGroup(jPanel1Layout.createParallelGroup(Alignment.BASELINE)
										.addComponent(jLabelSkipRighe)
										.addComponent(jTextSkipRighe, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE))
								.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

		jPanel2.setBorder(BorderFactory.createEtchedBorder());

		// The location group defaults to one fixed location picked from the combo.
		buttonGroupLocalita.add(jRadioButtonLocalitaFissa);
		jRadioButtonLocalitaFissa.setSelected(true);
		jRadioButtonLocalitaFissa.setText("jRadioButtonLocalitaFissa");							// NON-NLS-1$
		jRadioButtonLocalitaFissa.addItemListener(new java.awt.event.ItemListener() {
			public void itemStateChanged(java.awt.event.ItemEvent evt) {
				jRadioButtonLocalitaFissaItemStateChanged(evt);
			}
		});

		buttonGroupLocalita.add(jRadioButtonLocalitaSuColonna);
		jRadioButtonLocalitaSuColonna.setText("jRadioButtonLocalitaSuColonna");					// NON-NLS-1$
		jRadioButtonLocalitaSuColonna.addItemListener(new java.awt.event.ItemListener() {
			public void itemStateChanged(java.awt.event.ItemEvent evt) {
				jRadioButtonLocalitaSuColonnaItemStateChanged(evt);
			}
		});

		// Picking a column only takes effect while the location-column radio is selected; the
		// handler checks it.
		jComboBoxColonnaLocalita.addItemListener(new java.awt.event.ItemListener() {
			public void itemStateChanged(java.awt.event.ItemEvent evt) {
				jComboBoxColonnaLocalitaItemStateChanged(evt);
			}
		});

		jLabelTipoCodice.setText("jLabel1");														// NON-NLS-1$

		// Changing the code type refills the location combo with that type's descriptions.
		jComboBoxTipoCodice.addItemListener(new java.awt.event.ItemListener() {
			public void itemStateChanged(java.awt.event.ItemEvent evt) {
				jComboBoxTipoCodiceItemStateChanged(evt);
			}
		});

		// Panel 2 holds the location source and the code type.
		GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
		jPanel2.setLayout(jPanel2Layout);
		jPanel2Layout.setHorizontalGroup(
				jPanel2Layout.createParallelGroup(Alignment.LEADING)
						.addGroup(jPanel2Layout.createSequentialGroup()
								.addContainerGap()
								.addGroup(jPanel2Layout.createParallelGroup(Alignment.LEADING)
										.addComponent(jRadioButtonLocalitaSuColonna,
												GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
										.addComponent(jComboBoxLocalita, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
										.addComponent(jComboBoxColonnaLocalita, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
										.addComponent(jComboBoxTipoCodice, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
										.addGroup(jPanel2Layout.createSequentialGroup()
												.addGroup(jPanel2Layout.createParallelGroup(Alignment.LEADING)
														.addComponent(jRadioButtonLocalitaFissa)
														.addComponent(jLabelTipoCodice))
												.addGap(0, 0, Short.MAX_VALUE)))
								.addContainerGap()));
		jPanel2Layout.setVerticalGroup(
				jPanel2Layout.createParallelGroup(Alignment.LEADING)
						.addGroup(jPanel2Layout.createSequentialGroup()
								.addContainerGap()
								.addComponent(jRadioButtonLocalitaFissa)
								.addGap(3, 3, 3)
								.addComponent(jComboBoxLocalita, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(ComponentPlacement.UNRELATED)
								.addComponent(jRadioButtonLocalitaSuColonna)
								.addPreferredGap(ComponentPlacement.RELATED)
								.addComponent(jComboBoxColonnaLocalita, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(ComponentPlacement.RELATED)
								.addComponent(jLabelTipoCodice)
								.addPreferredGap(ComponentPlacement.RELATED)
								.addComponent(jComboBoxTipoCodice, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE)
								.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

		jPanel3.setBorder(BorderFactory.createEtchedBorder());

		// The train number defaults to the fixed text field.
		buttonGroupNumeroTreno.add(jRadioButtonNumeroFisso);
		jRadioButtonNumeroFisso.setSelected(true);
		jRadioButtonNumeroFisso.setText("jRadioButtonNumeroFisso");								// NON-NLS-1$
		jRadioButtonNumeroFisso.addItemListener(new java.awt.event.ItemListener() {
			public void itemStateChanged(java.awt.event.ItemEvent evt) {
				jRadioButtonNumeroFissoItemStateChanged(evt);
			}
		});

		buttonGroupNumeroTreno.add(jRadioButtonColonnaNumeroTreno);
		jRadioButtonColonnaNumeroTreno.setText("jRadioButtonColonnaNumeroTreno");					// NON-NLS-1$
		jRadioButtonColonnaNumeroTreno.addItemListener(new java.awt.event.ItemListener() {
			public void itemStateChanged(java.awt.event.ItemEvent evt) {
				jRadioButtonColonnaNumeroTrenoItemStateChanged(evt);
			}
		});

		jComboBoxColonnaNumeroTreno.addItemListener(new java.awt.event.ItemListener() {
			public void itemStateChanged(java.awt.event.ItemEvent evt) {
				jComboBoxColonnaNumeroTrenoItemStateChanged(evt);
			}
		});

		// Panel 3 holds the train-number source.
		GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
		jPanel3.setLayout(jPanel3Layout);
		jPanel3Layout.setHorizontalGroup(
				jPanel3Layout.createParallelGroup(Alignment.LEADING)
						.addGroup(jPanel3Layout.createSequentialGroup()
								.addContainerGap()
								.addGroup(jPanel3Layout.createParallelGroup(Alignment.LEADING)
										.addComponent(jTextNumeroTreno)
										.addComponent(jRadioButtonNumeroFisso)
										.addComponent(jRadioButtonColonnaNumeroTreno)
										.addComponent(jComboBoxColonnaNumeroTreno, 0, 234, Short.MAX_VALUE))
								.addContainerGap()));
		jPanel3Layout.setVerticalGroup(
				jPanel3Layout.createParallelGroup(Alignment.LEADING)
						.addGroup(jPanel3Layout.createSequentialGroup()
								.addContainerGap()
								.addComponent(jRadioButtonNumeroFisso)
								.addPreferredGap(ComponentPlacement.RELATED)
								.addComponent(jTextNumeroTreno, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(ComponentPlacement.RELATED)
								.addComponent(jRadioButtonColonnaNumeroTreno)
								.addPreferredGap(ComponentPlacement.RELATED)
								.addComponent(jComboBoxColonnaNumeroTreno, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE)
								.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

		jPanel4.setBorder(BorderFactory.createEtchedBorder());

		jLabelFormatoData.setText("jLabelFormatoData");										// NON-NLS-1$

		// Default SimpleDateFormat pattern used for the date column or the fixed date.
		jTextFormatoData.setText("dd/MM/yyyy");												// NON-NLS-1$

		jLabelFormatoOra.setText("jLabelFormatoOra");										// NON-NLS-1$

		// Default pattern handed to MyTimeFormat for clock-time cells.
		jTextFormatoOra.setText("HH:mm:ss");												// NON-NLS-1$

		// Clock-time mode is the default; difference mode reads integer deltas instead.
		buttonGroupOraDelta.add(jRadioButtonOra);
		jRadioButtonOra.setSelected(true);
		jRadioButtonOra.setText("jRadioButtonOra");											// NON-NLS-1$
		jRadioButtonOra.addItemListener(new java.awt.event.ItemListener() {
			public void itemStateChanged(java.awt.event.ItemEvent evt) {
				jRadioButtonOraItemStateChanged(evt);
			}
		});

		buttonGroupOraDelta.add(jRadioButtonDifferenza);
		jRadioButtonDifferenza.setText("jRadioButtonDifferenza");							// NON-NLS-1$
		jRadioButtonDifferenza.addItemListener(new java.awt.event.ItemListener() {
			public void itemStateChanged(java.awt.event.ItemEvent evt) {
				jRadioButtonDifferenzaItemStateChanged(evt);
			}
		});

		// Panel 4 holds the date and time patterns plus the clock-time or difference choice.
		GroupLayout jPanel4Layout = new GroupLayout(jPanel4);
		jPanel4.setLayout(jPanel4Layout);
		jPanel4Layout.setHorizontalGroup(
				jPanel4Layout.createParallelGroup(Alignment.LEADING)
						.addGroup(jPanel4Layout.createSequentialGroup()
								.addContainerGap()
								.addGroup(jPanel4Layout.createParallelGroup(Alignment.LEADING)
										.addComponent(jTextFormatoData)
										.addComponent(jTextFormatoOra)
										.addGroup(jPanel4Layout.createSequentialGroup()
												.addGroup(jPanel4Layout.createParallelGroup(Alignment.LEADING)
														.addComponent(jLabelFormatoData)
														.addComponent(jLabelFormatoOra)
														.addGroup(jPanel4Layout.createSequentialGroup()
																.addComponent(jRadioButtonOra)
																.addPreferredGap(ComponentPlacement.RELATED)
																.addComponent(jRadioButtonDifferenza)))
												.addGap(0, 0, Short.MAX_VALUE)))
								.addContainerGap()));
		jPanel4Layout.setVerticalGroup(
				jPanel4Layout.createParallelGroup(Alignment.LEADING)
						.addGroup(jPanel4Layout.createSequentialGroup()
								.addContainerGap()
								.addComponent(jLabelFormatoData)
								.addPreferredGap(ComponentPlacement.RELATED)
								.addComponent(jTextFormatoData, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(ComponentPlacement.RELATED)
								.addGroup(jPanel4Layout.createParallelGroup(Alignment.BASELINE)
										.addComponent(jRadioButtonOra)
										.addComponent(jRadioButtonDifferenza))
								.addPreferredGap(ComponentPlacement.RELATED)
								.addComponent(jLabelFormatoOra)
								.addPreferredGap(ComponentPlacement.RELATED)
								.addComponent(jTextFormatoOra, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE)
								.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

		jPanel5.setBorder(BorderFactory.createEtchedBorder());

		jComboBoxColonnaData.addItemListener(new java.awt.event.ItemListener() {
			public void itemStateChanged(java.awt.event.ItemEvent evt) {
				jComboBoxColonnaDataItemStateChanged(evt);
			}
		});

		buttonGroupData.add(jRadioButtonDataColonna);
		jRadioButtonDataColonna.setText("jRadioButtonDataColonna");												// NON-NLS-1$
		jRadioButtonDataColonna.addItemListener(new java.awt.event.ItemListener() {
			public void itemStateChanged(java.awt.event.ItemEvent evt) {
				jRadioButtonDataColonnaItemStateChanged(evt);
			}
		});

		// The date defaults to a single fixed reference date typed by the user.
		buttonGroupData.add(jRadioButtonDataFissa);
		jRadioButtonDataFissa.setSelected(true);
		jRadioButtonDataFissa.setText("jRadioButtonDataFissa");													// NON-NLS-1$
		jRadioButtonDataFissa.addItemListener(new java.awt.event.ItemListener() {
			public void itemStateChanged(java.awt.event.ItemEvent evt) {
				jRadioButtonDataFissaItemStateChanged(evt);
			}
		});

		jLabelDataParseExample.setText("Parse example");																// NON-NLS-1$

		// Panel 5 holds the date source and its parse-example label.
		GroupLayout jPanel5Layout = new GroupLayout(jPanel5);
		jPanel5.setLayout(jPanel5Layout);
		jPanel5Layout.setHorizontalGroup(
				jPanel5Layout.createParallelGroup(Alignment.LEADING)
						.addGroup(jPanel5Layout.createSequentialGroup()
								.addContainerGap()
								.addGroup(jPanel5Layout.createParallelGroup(Alignment.LEADING)
										.addComponent(jRadioButtonDataColonna)
										.addComponent(jTextDataRiferimento)
										.addComponent(jRadioButtonDataFissa)
										.addComponent(jComboBoxColonnaData, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
										.addComponent(jLabelDataParseExample))
								.addContainerGap()));
		jPanel5Layout.setVerticalGroup(
				jPanel5Layout.createParallelGroup(Alignment.LEADING)
						.addGroup(jPanel5Layout.createSequentialGroup()
								.addContainerGap()
								.addComponent(jRadioButtonDataFissa)
								.addPreferredGap(ComponentPlacement.RELATED)
								.addComponent(jTextDataRiferimento, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(ComponentPlacement.UNRELATED)
								.addComponent(jRadioButtonDataColonna)
								.addPreferredGap(ComponentPlacement.RELATED)
								.addComponent(jComboBoxColonnaData, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(ComponentPlacement.RELATED)
								.addComponent(jLabelDataParseExample)
								.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

		jPanel6.setBorder(BorderFactory.createEtchedBorder());

		// Unlike location, number and date, the time columns have no radio guard, so any selection
		// here updates the index.
		jComboBoxColonnaOraArrivo.addItemListener(new java.awt.event.ItemListener() {
			public void itemStateChanged(java.awt.event.ItemEvent evt) {
				jComboBoxColonnaOraArrivoItemStateChanged(evt);
			}
		});

		jLabelColonnaOraArrivo.setText("jLabelColonnaOraArrivo");												// NON-NLS-1$

		jLabelColonnaOraPartenza.setText("jLabelColonnaOraPartenza");											// NON-NLS-1$

		jComboBoxColonnaOraPartenza.addItemListener(new java.awt.event.ItemListener() {
			public void itemStateChanged(java.awt.event.ItemEvent evt) {
				jComboBoxColonnaOraPartenzaItemStateChanged(evt);
			}
		});

		jLabelOraParseExample2.setText("Parse example");														// NON-NLS-1$

		jLabelOraParseExample1.setText("Parse example");														// NON-NLS-1$

		// Panel 6 holds the arrival and departure columns with their parse examples.
		GroupLayout jPanel6Layout = new GroupLayout(jPanel6);
		jPanel6.setLayout(jPanel6Layout);
		jPanel6Layout.setHorizontalGroup(
				jPanel6Layout.createParallelGroup(Alignment.LEADING)
						.addGroup(jPanel6Layout.createSequentialGroup()
								.addContainerGap()
								.addGroup(jPanel6Layout.createParallelGroup(Alignment.LEADING)
										.addComponent(jComboBoxColonnaOraArrivo, GroupLayout.Alignment.TRAILING,
												0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
										.addComponent(jComboBoxColonnaOraPartenza, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
										.addGroup(jPanel6Layout.createSequentialGroup()
												.addGroup(jPanel6Layout.createParallelGroup(Alignment.LEADING)
														.addComponent(jLabelColonnaOraArrivo)
														.addComponent(jLabelOraParseExample1)
														.addComponent(jLabelColonnaOraPartenza)
														.addComponent(jLabelOraParseExample2))
												.addGap(0, 0, Short.MAX_VALUE)))
								.addContainerGap()));
		jPanel6Layout.setVerticalGroup(
				jPanel6Layout.createParallelGroup(Alignment.LEADING)
						.addGroup(jPanel6Layout.createSequentialGroup()
								.addContainerGap()
								.addComponent(jLabelColonnaOraArrivo)
								.addPreferredGap(ComponentPlacement.RELATED)
								.addComponent(jComboBoxColonnaOraArrivo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(ComponentPlacement.RELATED)
								.addComponent(jLabelOraParseExample1)
								.addPreferredGap(ComponentPlacement.RELATED)
								.addComponent(jLabelColonnaOraPartenza)
								.addPreferredGap(ComponentPlacement.RELATED)
								.addComponent(jComboBoxColonnaOraPartenza, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(ComponentPlacement.RELATED)
								.addComponent(jLabelOraParseExample2)
								.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

		jButtonCarica.setText("jButtonCarica");														// NON-NLS-1$
		jButtonCarica.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonCaricaActionPerformed(evt);
			}
		});

		jPanel7.setBorder(BorderFactory.createEtchedBorder());

		// Platform import starts enabled, so the platform column combo is active by default.
		jCheckBoxImportaBinari.setSelected(true);
		jCheckBoxImportaBinari.setText("jCheckBoxImportaBinari");										// NON-NLS-1$
		jCheckBoxImportaBinari.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jCheckBoxImportaBinariActionPerformed(evt);
			}
		});

		jComboBoxColonnaBinario.addItemListener(new java.awt.event.ItemListener() {
			public void itemStateChanged(java.awt.event.ItemEvent evt) {
				jComboBoxColonnaBinarioItemStateChanged(evt);
			}
		});

		// Panel 7 holds the platform-import checkbox and its column.
		GroupLayout jPanel7Layout = new GroupLayout(jPanel7);
		jPanel7.setLayout(jPanel7Layout);
		jPanel7Layout.setHorizontalGroup(
				jPanel7Layout.createParallelGroup(Alignment.LEADING)
						.addGroup(jPanel7Layout.createSequentialGroup()
								.addContainerGap()
								.addGroup(jPanel7Layout.createParallelGroup(Alignment.LEADING)
										.addComponent(jComboBoxColonnaBinario, GroupLayout.Alignment.TRAILING,
												0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
										.addGroup(jPanel7Layout.createSequentialGroup()
												.addComponent(jCheckBoxImportaBinari)
												.addGap(0, 0, Short.MAX_VALUE)))
								.addContainerGap()));
		jPanel7Layout.setVerticalGroup(
				jPanel7Layout.createParallelGroup(Alignment.LEADING)
						.addGroup(jPanel7Layout.createSequentialGroup()
								.addContainerGap()
								.addComponent(jCheckBoxImportaBinari)
								.addPreferredGap(ComponentPlacement.RELATED)
								.addComponent(jComboBoxColonnaBinario, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE)
								.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

		jButtonCaricaTemplate.setText("load tmplt");														// NON-NLS-1$
		jButtonCaricaTemplate.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonCaricaTemplateActionPerformed(evt);
			}
		});

		jButtonSalvaTemplate.setText("sv tmplt");															// NON-NLS-1$
		jButtonSalvaTemplate.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonSalvaTemplateActionPerformed(evt);
			}
		});

		jCheckBoxLogSuFile.setText("jCheckBox1");															// NON-NLS-1$
		// Logging to a file toggles the path field and its browse button together.
		jCheckBoxLogSuFile.addItemListener(new java.awt.event.ItemListener() {
			public void itemStateChanged(java.awt.event.ItemEvent evt) {
				jCheckBoxLogSuFileItemStateChanged(evt);
			}
		});

		jButtonLogFile.setText("jButton4");																	// NON-NLS-1$
		jButtonLogFile.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonLogFileActionPerformed(evt);
			}
		});

		// Top-level layout: three columns of panels above the preview table, with the buttons and
		// the log-file controls in the bottom row.
		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(Alignment.LEADING)
						.addGroup(layout.createSequentialGroup()
								.addContainerGap()
								.addGroup(layout.createParallelGroup(Alignment.LEADING)
										.addComponent(jScrollPane1)
										.addGroup(layout.createSequentialGroup()
												.addGroup(layout.createParallelGroup(Alignment.LEADING)
														.addComponent(jPanel4, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
														.addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
												.addPreferredGap(ComponentPlacement.RELATED)
												.addGroup(layout.createParallelGroup(Alignment.LEADING)
														.addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
														.addComponent(jPanel5, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
												.addPreferredGap(ComponentPlacement.RELATED)
												.addGroup(layout.createParallelGroup(Alignment.LEADING)
														.addComponent(jPanel3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
														.addComponent(jPanel7, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
														.addComponent(jPanel6, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
										.addGroup(layout.createSequentialGroup()
												.addComponent(jButtonCarica)
												.addGap(18, 18, 18)
												.addComponent(jButtonCaricaTemplate)
												.addPreferredGap(ComponentPlacement.RELATED)
												.addComponent(jButtonSalvaTemplate)
												.addGap(80, 80, 80)
												.addComponent(jCheckBoxLogSuFile)
												.addPreferredGap(ComponentPlacement.UNRELATED)
												.addComponent(placeHolderLogFile, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
												.addPreferredGap(ComponentPlacement.RELATED)
												.addComponent(jButtonLogFile)))
								.addContainerGap()));
		layout.setVerticalGroup(
				layout.createParallelGroup(Alignment.LEADING)
						.addGroup(Alignment.TRAILING, layout.createSequentialGroup()
								.addContainerGap()
								.addGroup(layout.createParallelGroup(Alignment.LEADING, false)
										.addGroup(layout.createSequentialGroup()
												.addComponent(jPanel3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
														GroupLayout.PREFERRED_SIZE)
												.addPreferredGap(ComponentPlacement.RELATED)
												.addComponent(jPanel7, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
														GroupLayout.PREFERRED_SIZE))
										.addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
										.addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
								.addPreferredGap(ComponentPlacement.RELATED)
								.addGroup(layout.createParallelGroup(Alignment.TRAILING, false)
										.addComponent(jPanel5, GroupLayout.Alignment.LEADING,
												GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
										.addComponent(jPanel6, GroupLayout.Alignment.LEADING,
												GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
										.addComponent(jPanel4, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
								.addPreferredGap(ComponentPlacement.RELATED)
								.addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 145, Short.MAX_VALUE)
								.addPreferredGap(ComponentPlacement.RELATED)
								.addGroup(layout.createParallelGroup(Alignment.LEADING)
										.addGroup(layout.createParallelGroup(Alignment.BASELINE)
												.addComponent(jCheckBoxLogSuFile)
												.addComponent(placeHolderLogFile, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
												.addComponent(jButtonLogFile))
										.addGroup(layout.createParallelGroup(Alignment.BASELINE)
												.addComponent(jButtonCarica)
												.addComponent(jButtonCaricaTemplate)
												.addComponent(jButtonSalvaTemplate)))
								.addContainerGap()));

		// Sizes the frame to the preferred sizes the layouts computed.
		pack();
	}// GEN-END:initComponents

	/**
	 * The separator is applied by the CSV parser, not by splitting cached text, so the file is
	 * read again; the read must come before the re-split, which consumes dieciRighe. An empty
	 * separator leaves all ten slots null, so the preview and every column combo end up empty.
	 */
	private void jTextSeparatoreColonnaKeyReleased(KeyEvent evt) {// GEN-FIRST:event_jTextSeparatoreColonnaKeyReleased
		caricaIntestazioneFile(nomeFile);
		cambiaSuddivisione();
	}// GEN-LAST:event_jTextSeparatoreColonnaKeyReleased

	/**
	 * Also called with a null event from the constructor and fireEventi, and does nothing while
	 * the combo is empty, as it is during a refill. The location combo is rebuilt with each
	 * location's description in the new code type, skipping locations that lack one; the previous
	 * choice comes back only if the same text is still listed, since a non-editable combo ignores
	 * items it does not hold.
	 */
	private void jComboBoxTipoCodiceItemStateChanged(ItemEvent evt) {// GEN-FIRST:event_jComboBoxTipoCodiceItemStateChanged
		String sel = (String) jComboBoxTipoCodice.getSelectedItem();

		if (sel == null)
			return;

		idTipoCodice = interfacciaOrario.getDatiComuni().getNomiTipiCodice().get(sel);

		// Remember the current location before the list is emptied.
		Object localitaSelezionata = jComboBoxLocalita.getSelectedItem();
		jComboBoxLocalita.removeAllItems();
		Iterator<DatiLocalita> iDL = interfacciaOrario.getInfrastruttura().mapLocalita().values().iterator();
		while (iDL.hasNext()) {
			DatiLocalita dl = iDL.next();
			String s = dl.mappaDescrizioni.get(idTipoCodice);
			if (s != null)
				jComboBoxLocalita.addItem(s);
		}
		if (localitaSelezionata != null)
			jComboBoxLocalita.setSelectedItem(localitaSelezionata);
	}// GEN-LAST:event_jComboBoxTipoCodiceItemStateChanged

	/**
	 * Switching to column mode re-runs the column handler, so the column currently shown becomes
	 * the location column.
	 */
	private void jRadioButtonLocalitaSuColonnaItemStateChanged(ItemEvent evt) {// GEN-FIRST:event_jRadioButtonLocalitaSuColonnaItemStateChanged
		jComboBoxColonnaLocalitaItemStateChanged(null);
	}// GEN-LAST:event_jRadioButtonLocalitaSuColonnaItemStateChanged

	/**
	 * Combo items are 1-based strings built by cambiaSuddivisione, so "3" becomes index 2. Leaving
	 * column mode does not reset the index, so aggiornaNomiColonne keeps labelling that column.
	 */
	private void jComboBoxColonnaLocalitaItemStateChanged(ItemEvent evt) {// GEN-FIRST:event_jComboBoxColonnaLocalitaItemStateChanged
		if (jComboBoxColonnaLocalita.getSelectedItem() != null && jRadioButtonLocalitaSuColonna.isSelected()) {
			String sel = jComboBoxColonnaLocalita.getSelectedItem().toString();
			int colonna = Integer.parseInt(sel) - 1;
			colonnaLocalita = colonna;
			aggiornaNomiColonne();
		}
	}// GEN-LAST:event_jComboBoxColonnaLocalitaItemStateChanged

	/**
	 * Only relabels the headers; the fixed location itself is read from the combo at import time.
	 */
	private void jRadioButtonLocalitaFissaItemStateChanged(ItemEvent evt) {// GEN-FIRST:event_jRadioButtonLocalitaFissaItemStateChanged
		aggiornaNomiColonne();
	}// GEN-LAST:event_jRadioButtonLocalitaFissaItemStateChanged

	/**
	 * Same 1-based to 0-based conversion as the location column, applied only while the
	 * number-column radio is selected.
	 */
	private void jComboBoxColonnaNumeroTrenoItemStateChanged(ItemEvent evt) {// GEN-FIRST:event_jComboBoxColonnaNumeroTrenoItemStateChanged
		if (jComboBoxColonnaNumeroTreno.getSelectedItem() != null && jRadioButtonColonnaNumeroTreno.isSelected()) {
			String sel = jComboBoxColonnaNumeroTreno.getSelectedItem().toString();
			int colonna = Integer.parseInt(sel) - 1;
			colonnaNumeroTreno = colonna;
			aggiornaNomiColonne();
		}
	}// GEN-LAST:event_jComboBoxColonnaNumeroTrenoItemStateChanged

	/**
	 * Only relabels the headers; the fixed number is read from the text field at import time.
	 */
	private void jRadioButtonNumeroFissoItemStateChanged(ItemEvent evt) {// GEN-FIRST:event_jRadioButtonNumeroFissoItemStateChanged
		aggiornaNomiColonne();
	}// GEN-LAST:event_jRadioButtonNumeroFissoItemStateChanged

	/**
	 * Besides storing the index, this tries the date pattern on a sample cell and shows the parsed
	 * value or an error text in the example label. Preview rows count from the start of the file,
	 * so starting at the skip-rows value steps over header rows: with one row to skip, the search
	 * begins at preview row 1. A non-numeric skip field counts as 0.
	 */
	private void jComboBoxColonnaDataItemStateChanged(ItemEvent evt) {// GEN-FIRST:event_jComboBoxColonnaDataItemStateChanged
		if (jComboBoxColonnaData.getSelectedItem() != null && jRadioButtonDataColonna.isSelected()) {
			String sel = jComboBoxColonnaData.getSelectedItem().toString();
			int colonna = Integer.parseInt(sel) - 1;
			colonnaData = colonna;
			aggiornaNomiColonne();
			int saltaRighe = 0;
			try {
				saltaRighe = Integer.parseInt(jTextSkipRighe.getText());
			} catch (NumberFormatException e) {
			}
			try {
				// SimpleDateFormat rejects an invalid pattern with IllegalArgumentException, which
				// produces the "Illegal pattern" text below.
				SimpleDateFormat sdf = new SimpleDateFormat(jTextFormatoData.getText());
				String[] rigaSeparata = righeSeparate[saltaRighe];
				/* Cerca la prima riga con un valore nella colonna */
				int x = saltaRighe;
				while ((rigaSeparata.length < colonna || righeSeparate[x][colonna].trim().isEmpty()) && x < righeSeparate.length) {
					x++;
					rigaSeparata = righeSeparate[x];
				}
				Date d = sdf.parse(rigaSeparata[colonna]);
				// Shown with Date.toString, so the label shows the parsed instant in the default
				// time zone rather than in the input pattern.
				jLabelDataParseExample.setText(d.toString());
			} catch (IllegalArgumentException ex) {
				jLabelDataParseExample.setText("Illegal pattern");												// NON-NLS-1$
			} catch (ParseException | DateTimeParseException ex) {
				jLabelDataParseExample.setText("Parse error");													// NON-NLS-1$
			} catch (NullPointerException ex) {
				jLabelDataParseExample.setText("Parse error");													// NON-NLS-1$
			} catch (IndexOutOfBoundsException e) {
				/* Nessuna riga di anteprima ha un valore nella colonna della data */
			}
		}
	}// GEN-LAST:event_jComboBoxColonnaDataItemStateChanged

	/**
	 * Same sample search as the date column, but the cell is parsed with MyTimeFormat and echoed
	 * back through its own format, so a wrong pattern shows up in the label. In difference mode
	 * the cell is read as an integer and shown through the localized seconds text instead.
	 */
	private void jComboBoxColonnaOraArrivoItemStateChanged(ItemEvent evt) {// GEN-FIRST:event_jComboBoxColonnaOraArrivoItemStateChanged
		if (jComboBoxColonnaOraArrivo.getSelectedItem() != null) {
			String sel = jComboBoxColonnaOraArrivo.getSelectedItem().toString();
			int colonna = Integer.parseInt(sel) - 1;
			colonnaOraArrivo = colonna;
			aggiornaNomiColonne();
			int saltaRighe = 0;
			try {
				saltaRighe = Integer.parseInt(jTextSkipRighe.getText());
			} catch (NumberFormatException e) {
			}
			try {
				MyTimeFormat sdf = new MyTimeFormat(jTextFormatoOra.getText());
				String[] rigaSeparata = righeSeparate[saltaRighe];
				/* Cerca la prima riga con un valore nella colonna */
				int x = saltaRighe;
				while ((rigaSeparata.length < colonna || righeSeparate[x][colonna].trim().isEmpty()) && x < righeSeparate.length) {
					x++;
					rigaSeparata = righeSeparate[x];
				}
				if (jRadioButtonDifferenza.isSelected())
					jLabelOraParseExample1.setText(MessageFormat.format(testi.getString("ImportaCircolatoDaCSV.secondi"), Integer.toString(Integer.parseInt(rigaSeparata[colonna]))));	//$NON-NLS-1$
				else {
					// MyTimeFormat turns the text into an int, and format converts that back to
					// text for display.
					int d = sdf.parse(rigaSeparata[colonna]);
					jLabelOraParseExample1.setText(sdf.format(d));
				}
			} catch (IllegalArgumentException ex) {
				jLabelOraParseExample1.setText("Illegal pattern");												// NON-NLS-1$
			} catch (ParseException | DateTimeParseException | NullPointerException ex) {
				jLabelOraParseExample1.setText("Parse error");													// NON-NLS-1$
			} catch (IndexOutOfBoundsException e) {
				/* Nessuna riga di anteprima ha un valore nella colonna dell'ora */
			}
		}
	}// GEN-LAST:event_jComboBoxColonnaOraArrivoItemStateChanged

	/**
	 * Mirror of the arrival handler for the departure column, writing to its own example label.
	 */
	private void jComboBoxColonnaOraPartenzaItemStateChanged(ItemEvent evt) {// GEN-FIRST:event_jComboBoxColonnaOraPartenzaItemStateChanged
		if (jComboBoxColonnaOraPartenza.getSelectedItem() != null) {
			String sel = jComboBoxColonnaOraPartenza.getSelectedItem().toString();
			int colonna = Integer.parseInt(sel) - 1;
			colonnaOraPartenza = colonna;
			aggiornaNomiColonne();
			int saltaRighe = 0;
			try {
				saltaRighe = Integer.parseInt(jTextSkipRighe.getText());
			} catch (NumberFormatException e) {
			}
			try {
				MyTimeFormat sdf = new MyTimeFormat(jTextFormatoOra.getText());
				String[] rigaSeparata = righeSeparate[saltaRighe];
				/* Cerca la prima riga con un valore nella colonna */
				int x = saltaRighe;
				while ((rigaSeparata.length < colonna || righeSeparate[x][colonna].trim().isEmpty()) && x < righeSeparate.length) {
					x++;
					rigaSeparata = righeSeparate[x];
				}
				if (jRadioButtonDifferenza.isSelected())
					jLabelOraParseExample2.setText(MessageFormat.format(testi.getString("ImportaCircolatoDaCSV.secondi"), Integer.toString(Integer.parseInt(rigaSeparata[colonna]))));	//$NON-NLS-1$
				else {
					int d = sdf.parse(rigaSeparata[colonna]);
					jLabelOraParseExample2.setText(sdf.format(d));
				}
			} catch (IllegalArgumentException ex) {
				jLabelOraParseExample2.setText("Illegal pattern");												// NON-NLS-1$
			} catch (ParseException | DateTimeParseException | NullPointerException ex) {
				jLabelOraParseExample2.setText("Parse error");													// NON-NLS-1$
			} catch (IndexOutOfBoundsException e) {
				/* Nessuna riga di anteprima ha un valore nella colonna dell'ora */
			}
		}
	}// GEN-LAST:event_jComboBoxColonnaOraPartenzaItemStateChanged

	/**
	 * Writes the widget values into the map the constructor created, gives back the timetable
	 * interface obtained there, then disposes the frame.
	 */
	private void formWindowClosing(WindowEvent evt) {// GEN-FIRST:event_formWindowClosing
		Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get("ImportaCircolatoCSV");		//$NON-NLS-1$
		SalvataggiFrame.salva(this, valoriSalvati);
		InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
		dispose();
	}// GEN-LAST:event_formWindowClosing

	/**
	 * The preview always shows the first records of the file; the skip value matters for the parse
	 * examples and for carica.
	 */
	private void jTextSkipRigheKeyReleased(KeyEvent evt) {// GEN-FIRST:event_jTextSkipRigheKeyReleased
		caricaIntestazioneFile(nomeFile);
		cambiaSuddivisione();
	}// GEN-LAST:event_jTextSkipRigheKeyReleased

	/**
	 * Only one import runs at a time, and a second click is ignored while the field is set; carica
	 * runs on the new thread and clears the field when it ends.
	 */
	private void jButtonCaricaActionPerformed(ActionEvent evt) {// GEN-FIRST:event_jButtonCaricaActionPerformed
		if (threadImportazione != null)
			return;

		threadImportazione = new ThreadImportazioneCircolato(this);
		threadImportazione.start();
	}// GEN-LAST:event_jButtonCaricaActionPerformed

	/**
	 * Only later reads use the new charset; the preview is not re-read here, so it changes on the
	 * next separator or skip edit.
	 */
	private void jComboBoxCharsetItemStateChanged(ItemEvent evt) {// GEN-FIRST:event_jComboBoxCharsetItemStateChanged
		charset = Charset.forName(jComboBoxCharset.getSelectedItem().toString());
	}// GEN-LAST:event_jComboBoxCharsetItemStateChanged

	private void jRadioButtonColonnaNumeroTrenoItemStateChanged(ItemEvent evt) {// GEN-FIRST:event_jRadioButtonColonnaNumeroTrenoItemStateChanged
		jComboBoxColonnaNumeroTrenoItemStateChanged(null);
	}// GEN-LAST:event_jRadioButtonColonnaNumeroTrenoItemStateChanged

	private void jRadioButtonDataFissaItemStateChanged(ItemEvent evt) {// GEN-FIRST:event_jRadioButtonDataFissaItemStateChanged
		aggiornaNomiColonne();
	}// GEN-LAST:event_jRadioButtonDataFissaItemStateChanged

	private void jRadioButtonDataColonnaItemStateChanged(ItemEvent evt) {// GEN-FIRST:event_jRadioButtonDataColonnaItemStateChanged
		jComboBoxColonnaDataItemStateChanged(null);
	}// GEN-LAST:event_jRadioButtonDataColonnaItemStateChanged

	/**
	 * Also called from fireEventi, so a loaded template's checkbox state enables or disables the
	 * combo.
	 */
	private void jCheckBoxImportaBinariActionPerformed(ActionEvent evt) {// GEN-FIRST:event_jCheckBoxImportaBinariActionPerformed
		jComboBoxColonnaBinario.setEnabled(jCheckBoxImportaBinari.isSelected());
	}// GEN-LAST:event_jCheckBoxImportaBinariActionPerformed

	/**
	 * No radio guard; the platform index is used only while the import checkbox is ticked.
	 */
	private void jComboBoxColonnaBinarioItemStateChanged(ItemEvent evt) {// GEN-FIRST:event_jComboBoxColonnaBinarioItemStateChanged
		if (jComboBoxColonnaBinario.getSelectedItem() != null) {
			String sel = jComboBoxColonnaBinario.getSelectedItem().toString();
			int colonna = Integer.parseInt(sel) - 1;
			colonnaBinario = colonna;
			aggiornaNomiColonne();
		}
	}// GEN-LAST:event_jComboBoxColonnaBinarioItemStateChanged

	/**
	 * Save dialog starting in the last template folder; any failure reading that setting, a
	 * missing key included, leaves the chooser at its default folder.
	 */
	private void jButtonSalvaTemplateActionPerformed(ActionEvent evt) {// GEN-FIRST:event_jButtonSalvaTemplateActionPerformed
		JFileChooser jfc = new JFileChooser();
		String templateDir = null;
		try {
			templateDir = TrenoMain.defaultData.salvataggi.get(nomeModulo).get("templateDir").toString();		//$NON-NLS-1$
		} catch (Exception e) {
		}
		if (templateDir != null)
			jfc.setCurrentDirectory(new File(templateDir));
		jfc.setDialogTitle(testi.getString("ImportaPianificatoCSV2.salvaTemplate"));								//$NON-NLS-1$
		jfc.setAcceptAllFileFilterUsed(false);
		jfc.setFileFilter(new SimpleFilter("tmpl"));																//$NON-NLS-1$
		int response = jfc.showSaveDialog(this);
		if (response == JFileChooser.APPROVE_OPTION) {
			String f = jfc.getSelectedFile().getPath();
			// A name without the extension gets it appended, e.g. "orari" becomes "orari.tmpl".
			if (!f.endsWith(".tmpl"))																				//$NON-NLS-1$
				f = f + ".tmpl";																					//$NON-NLS-1$
			// The chosen file's parent folder is remembered for the next dialog.
			TrenoMain.defaultData.salvataggi.get(nomeModulo).put("templateDir", jfc.getSelectedFile().getParentFile().toString());	//$NON-NLS-1$
			salvaTemplate(f);
		}

	}// GEN-LAST:event_jButtonSalvaTemplateActionPerformed

	private void jButtonCaricaTemplateActionPerformed(ActionEvent evt) {// GEN-FIRST:event_jButtonCaricaTemplateActionPerformed
		/* Scegli il template da caricare */
		JFileChooser chooser = new JFileChooser();
		// The remembered location, defaulting to the working directory.
		String logDir = TrenoMain.defaultData.salvataggi.get(nomeModulo).getOrDefault("templateDir", ".").toString();//$NON-NLS-1$//$NON-NLS-2$
		chooser.setCurrentDirectory(new File(logDir));
		chooser.setDialogTitle(testi.getString("ImportaPianificatoCSV2.caricaTemplate"));							//$NON-NLS-1$
		chooser.setAcceptAllFileFilterUsed(false);
		chooser.setFileFilter(new SimpleFilter("tmpl"));															//$NON-NLS-1$
		int response = chooser.showOpenDialog(this);
		if (response != JFileChooser.APPROVE_OPTION)
			return;
		File f = chooser.getSelectedFile();
		// Stores the chosen file path itself; JFileChooser.setCurrentDirectory falls back to the
		// parent when given a file, so the next dialog still opens in that folder.
		TrenoMain.defaultData.salvataggi.get(nomeModulo).put("templateDir", f.toString());						//$NON-NLS-1$
		caricaTemplate(f);
	}// GEN-LAST:event_jButtonCaricaTemplateActionPerformed

	private void jCheckBoxLogSuFileItemStateChanged(ItemEvent evt) {// GEN-FIRST:event_jCheckBoxLogSuFileItemStateChanged
		placeHolderLogFile.setEnabled(jCheckBoxLogSuFile.isSelected());
		jButtonLogFile.setEnabled(jCheckBoxLogSuFile.isSelected());
	}// GEN-LAST:event_jCheckBoxLogSuFileItemStateChanged

	/**
	 * The starting folder comes from the cross-database saved values under "logDir", defaulting to
	 * the working directory.
	 */
	private void jButtonLogFileActionPerformed(ActionEvent evt) {// GEN-FIRST:event_jButtonLogFileActionPerformed
		JFileChooser chooser = new JFileChooser();
		String logDir = trenoBase.getValoriSalvatiCrossDatabase(nomeModulo).getOrDefault("logDir", ".").toString();	//$NON-NLS-1$//$NON-NLS-2$
		chooser.setCurrentDirectory(new File(logDir));
		chooser.setDialogTitle(testi.getString("ImportaCircolatoDaCSV.logFile"));								//$NON-NLS-1$
		chooser.setAcceptAllFileFilterUsed(false);
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			// Only fills the path field; the file is created, if missing, when the import starts.
			placeHolderLogFile.setText(chooser.getSelectedFile().toString());
			trenoBase.getValoriSalvatiCrossDatabase(nomeModulo).put("logDir", chooser.getSelectedFile().toString());	//$NON-NLS-1$
		}
	}// GEN-LAST:event_jButtonLogFileActionPerformed

	private void jRadioButtonOraItemStateChanged(ItemEvent evt) {// GEN-FIRST:event_jRadioButtonOraItemStateChanged
		radioButtonTimeFormatEvent();
	}// GEN-LAST:event_jRadioButtonOraItemStateChanged

	private void jRadioButtonDifferenzaItemStateChanged(ItemEvent evt) {// GEN-FIRST:event_jRadioButtonDifferenzaItemStateChanged
		radioButtonTimeFormatEvent();
	}// GEN-LAST:event_jRadioButtonDifferenzaItemStateChanged

	/**
	 * Differences are plain integers, so the time pattern is disabled in that mode; both radio
	 * handlers share this method.
	 */
	private void radioButtonTimeFormatEvent() {
		jTextFormatoOra.setEnabled(!jRadioButtonDifferenza.isSelected());
	}

	/*===========================================================================================================================================================*/

	private void caricaTemplate(File f) {
		// Each non-blank line is applied in file order by leggiKeyValue; an I/O error is printed
		// and leaves the lines already applied in place.
		try {
			try (BufferedReader br = new BufferedReader(new FileReader(f))) {
				String line = br.readLine();
				while (line != null) {
					if (line != null && !line.trim().isEmpty())
						leggiKeyValue(line);
					line = br.readLine();
				}
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		// Once all values are set, the handlers are replayed so column indexes, header labels, the
		// charset and the parse examples match the final widget state, whatever order the lines
		// came in; setText on the pattern fields fires no key event by itself.
		fireEventi();
	}

	/**
	 * Order matters: the charset comes first, and each radio handler runs before its column
	 * handler so the column handler sees the current mode. The code type comes after the location
	 * radios so the location combo is refilled for it. Handlers guarded by a radio do nothing
	 * while that mode is off.
	 */
	private void fireEventi() {
		jComboBoxCharsetItemStateChanged(null);

		/* Localita fissa / localita su colonna */
		jRadioButtonLocalitaFissaItemStateChanged(null);
		jRadioButtonLocalitaSuColonnaItemStateChanged(null);
		jComboBoxTipoCodiceItemStateChanged(null);

		/* Data fissa / data su colonna */
		jRadioButtonDataFissaItemStateChanged(null);
		jRadioButtonDataColonnaItemStateChanged(null);
		jComboBoxColonnaDataItemStateChanged(null);

		/* Numero treno fisso / numero treno su colonna */
		jRadioButtonNumeroFissoItemStateChanged(null);
		jRadioButtonColonnaNumeroTrenoItemStateChanged(null);
		jComboBoxColonnaNumeroTrenoItemStateChanged(null);

		/* Numero binario */
		jCheckBoxImportaBinariActionPerformed(null);
		jComboBoxColonnaBinarioItemStateChanged(null);

		/* Ora arrivo/partenza */
		jComboBoxColonnaOraArrivoItemStateChanged(null);
		jComboBoxColonnaOraPartenzaItemStateChanged(null);
	}

	/**
	 * Template lines are a key, a tab and a value; the -1 limit keeps trailing empty fields, so
	 * "numeroTreno" followed by a tab yields an empty value. Unknown keys are ignored. A combo
	 * value only selects an item already listed, and a non-editable combo keeps its selection for
	 * a value it does not hold.
	 */
	private void leggiKeyValue(String line) {
		String[] split = line.split("\t", -1);																										//$NON-NLS-1$

		switch (split[0]) {
		case "charset":																																//$NON-NLS-1$
			jComboBoxCharset.setSelectedItem(split[1]);
			break;
		case "sepCol":																																//$NON-NLS-1$
			jTextSeparatoreColonna.setText(split[1]);
			// Re-reading the file here fills the column combos, which is why salvaTemplate writes
			// the separator and skip rows before any column key.
			jTextSeparatoreColonnaKeyReleased(null);
			break;
		case "skipRighe":																															//$NON-NLS-1$
			jTextSkipRighe.setText(split[1]);
			jTextSkipRigheKeyReleased(null);
			break;
		case "formatoData":																															//$NON-NLS-1$
			jTextFormatoData.setText(split[1]);
			break;
		case "oraSelezionata":																														//$NON-NLS-1$
			// Boolean.parseBoolean gives true only for "true" in any letter case; both radios of a
			// group are stored, so the one saved as true ends up selected.
			jRadioButtonOra.setSelected(Boolean.parseBoolean(split[1]));
			break;
		case "differenzaSelezionata":																												//$NON-NLS-1$
			jRadioButtonDifferenza.setSelected(Boolean.parseBoolean(split[1]));
			break;
		case "formatoOra":																															//$NON-NLS-1$
			jTextFormatoOra.setText(split[1]);
			break;
		case "localitaFissa":																														//$NON-NLS-1$
			jRadioButtonLocalitaFissa.setSelected(Boolean.parseBoolean(split[1]));
			break;
		case "localitaSelezionata":																													//$NON-NLS-1$
			// Matches only if the combo already lists this text for the current code type; the
			// code-type key later refills the combo and tries to keep the selection.
			jComboBoxLocalita.setSelectedItem(split[1]);
			break;
		case "localitaSuColonna":																													//$NON-NLS-1$
			jRadioButtonLocalitaSuColonna.setSelected(Boolean.parseBoolean(split[1]));
			break;
		case "colonnaLocalita":																														//$NON-NLS-1$
			jComboBoxColonnaLocalita.setSelectedItem(split[1]);
			break;
		case "tipoCodice":																															//$NON-NLS-1$
			// Selecting a different code type fires its listener, which refills the location
			// combo.
			jComboBoxTipoCodice.setSelectedItem(split[1]);
			break;
		case "dataFissaSelezionata":																												//$NON-NLS-1$
			jRadioButtonDataFissa.setSelected(Boolean.parseBoolean(split[1]));
			break;
		case "dataRiferimento":																														//$NON-NLS-1$
			jTextDataRiferimento.setText(split[1]);
			break;
		case "dataColonnaSelezionata":																												//$NON-NLS-1$
			jRadioButtonDataColonna.setSelected(Boolean.parseBoolean(split[1]));
			break;
		case "colonnaData":																															//$NON-NLS-1$
			jComboBoxColonnaData.setSelectedItem(split[1]);
			break;
		case "numeroFissoSelezionato":																												//$NON-NLS-1$
			jRadioButtonNumeroFisso.setSelected(Boolean.parseBoolean(split[1]));
			break;
		case "numeroTreno":																														//$NON-NLS-1$
			jTextNumeroTreno.setText(split[1]);
			break;
		case "colonnaNumeroTrenoSelezionata":																										//$NON-NLS-1$
			jRadioButtonColonnaNumeroTreno.setSelected(Boolean.parseBoolean(split[1]));
			break;
		case "colonnaNumeroTreno":																													//$NON-NLS-1$
			jComboBoxColonnaNumeroTreno.setSelectedItem(split[1]);
			break;
		case "importaBinariSelezionata":																											//$NON-NLS-1$
			jCheckBoxImportaBinari.setSelected(Boolean.parseBoolean(split[1]));
			break;
		case "colonnaBinario":																														//$NON-NLS-1$
			jComboBoxColonnaBinario.setSelectedItem(split[1]);
			break;
		case "colonnaOraArrivo":																													//$NON-NLS-1$
			jComboBoxColonnaOraArrivo.setSelectedItem(split[1]);
			break;
		case "colonnaOraPartenza":																													//$NON-NLS-1$
			jComboBoxColonnaOraPartenza.setSelectedItem(split[1]);
			break;
		}
	}

	/**
	 * Writes one line per setting through scriviKeyValue, in the order leggiKeyValue relies on:
	 * charset, separator and skip rows before any column key. An I/O error while writing is
	 * dropped silently, and the finally block closes the writer whether or not writing succeeded.
	 */
	private void salvaTemplate(String f) {
		BufferedWriter w = null;
		try {
			w = new BufferedWriter(new FileWriter(f));

			/* charset */
			scriviKeyValue(w, "charset", jComboBoxCharset.getSelectedItem());									//$NON-NLS-1$

			/* sep_col */
			scriviKeyValue(w, "sepCol", jTextSeparatoreColonna.getText());										//$NON-NLS-1$

			/* skip_righe */
			scriviKeyValue(w, "skipRighe", jTextSkipRighe.getText());											//$NON-NLS-1$

			/* pattern_data */
			scriviKeyValue(w, "formatoData", jTextFormatoData.getText());										//$NON-NLS-1$

			/* tipo delta ora */
			scriviKeyValue(w, "oraSelezionata", jRadioButtonOra.isSelected());									//$NON-NLS-1$
			scriviKeyValue(w, "differenzaSelezionata", jRadioButtonDifferenza.isSelected());					//$NON-NLS-1$

			/* pattern_ora */
			scriviKeyValue(w, "formatoOra", jTextFormatoOra.getText());											//$NON-NLS-1$

			/* localita_fissa */
			scriviKeyValue(w, "localitaFissa", jRadioButtonLocalitaFissa.isSelected());							//$NON-NLS-1$
			scriviKeyValue(w, "localitaSelezionata", jComboBoxLocalita.getSelectedItem());			//$NON-NLS-1$

			/* localita_su_colonna */
			scriviKeyValue(w, "localitaSuColonna", jRadioButtonLocalitaSuColonna.isSelected());					//$NON-NLS-1$
			scriviKeyValue(w, "colonnaLocalita", jComboBoxColonnaLocalita.getSelectedItem());		//$NON-NLS-1$
			scriviKeyValue(w, "tipoCodice", jComboBoxTipoCodice.getSelectedItem().toString());					//$NON-NLS-1$

			/* data_fissa */
			scriviKeyValue(w, "dataFissaSelezionata", jRadioButtonDataFissa.isSelected());						//$NON-NLS-1$
			scriviKeyValue(w, "dataRiferimento", jTextDataRiferimento.getText());								//$NON-NLS-1$

			/* data_su_colonna */
			scriviKeyValue(w, "dataColonnaSelezionata", jRadioButtonDataColonna.isSelected());					//$NON-NLS-1$
			scriviKeyValue(w, "colonnaData", jComboBoxColonnaData.getSelectedItem());				//$NON-NLS-1$

			/* numero_fisso */
			scriviKeyValue(w, "numeroFissoSelezionato", jRadioButtonNumeroFisso.isSelected());					//$NON-NLS-1$
			scriviKeyValue(w, "numeroTreno", jTextNumeroTreno.getText());										//$NON-NLS-1$

			/* numero_su_colonna */
			scriviKeyValue(w, "colonnaNumeroTrenoSelezionata", jRadioButtonColonnaNumeroTreno.isSelected());		//$NON-NLS-1$
			scriviKeyValue(w, "colonnaNumeroTreno", jComboBoxColonnaNumeroTreno.getSelectedItem());		//$NON-NLS-1$

			/* importa_numero_binario */
			scriviKeyValue(w, "importaBinariSelezionata", jCheckBoxImportaBinari.isSelected());					//$NON-NLS-1$
			scriviKeyValue(w, "colonnaBinario", jComboBoxColonnaBinario.getSelectedItem());			//$NON-NLS-1$

			/* ora_arrivo */
			scriviKeyValue(w, "colonnaOraArrivo", jComboBoxColonnaOraArrivo.getSelectedItem());		//$NON-NLS-1$

			/* ora_partenza */
			scriviKeyValue(w, "colonnaOraPartenza", jComboBoxColonnaOraPartenza.getSelectedItem());	//$NON-NLS-1$
		} catch (IOException e) {
		} finally {
			try {
				if (w != null)
					w.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Example: key "sepCol" with value ";" writes "sepCol", a tab, ";" and the platform line
	 * separator; a null value writes only the key and the tab.
	 */
	private void scriviKeyValue(BufferedWriter w, String key, Object value) throws IOException {
		w.append(key + "\t");																			//$NON-NLS-1$
		w.append(value != null ? value.toString() : "");												//$NON-NLS-1$
		w.newLine();
	}

	/**
	 * Header labels are rebuilt from scratch on every change, in the order departure, arrival,
	 * date, location, train number, platform, so when two roles share a column the later one wins:
	 * with arrival and departure both on column 3, the header reads as arrival. The platform label
	 * appears only while platform import is ticked.
	 */
	private void aggiornaNomiColonne() {
		intestazioneFileTableModel.clearColumnNames();
		if (colonnaOraPartenza != -1)
			intestazioneFileTableModel.setColumnName(colonnaOraPartenza, testi.getString("ImportaCircolatoDaCSV.oraPartenza"));		//$NON-NLS-1$
		if (colonnaOraArrivo != -1)
			intestazioneFileTableModel.setColumnName(colonnaOraArrivo, testi.getString("ImportaCircolatoDaCSV.oraArrivo"));			//$NON-NLS-1$
		if (colonnaData != -1)
			intestazioneFileTableModel.setColumnName(colonnaData, testi.getString("ImportaCircolatoDaCSV.giornoPianificato"));			//$NON-NLS-1$
		if (colonnaLocalita != -1)
			intestazioneFileTableModel.setColumnName(colonnaLocalita, testi.getString("ImportaCircolatoDaCSV.localita"));				//$NON-NLS-1$
		if (colonnaNumeroTreno != -1)
			intestazioneFileTableModel.setColumnName(colonnaNumeroTreno, testi.getString("ImportaCircolatoDaCSV.numeroTreno"));		//$NON-NLS-1$
		if (colonnaBinario != -1 && jCheckBoxImportaBinari.isSelected())
			intestazioneFileTableModel.setColumnName(colonnaBinario, testi.getString("ImportaCircolatoDaCSV.binario"));				//$NON-NLS-1$
	}

	/**
	 * Turns the cached preview records into cell arrays for the table model and refills the six
	 * column combos with "1" up to the widest row. With rows of 5, 7 and 6 fields,
	 * numeroMassimoColonne is 7 and each combo lists "1" to "7".
	 */
	private void cambiaSuddivisione() {
		// Fixed at ten rows, the same size as dieciRighe.
		righeSeparate = new String[10][];
		numeroMassimoColonne = 0;

		// With no cached records the table model is not updated and the combos keep their items.
		if (dieciRighe == null)
			return;

		for (int x = 0; x < dieciRighe.length; x++) {
			if (dieciRighe[x] == null)
				continue;
			if (dieciRighe[x].size() <= x)
				continue;
			try {
				righeSeparate[x] = new String[dieciRighe[x].size()];
				for (int i = 0; i < dieciRighe[x].size(); i++)
					righeSeparate[x][i] = dieciRighe[x].get(i);
				numeroMassimoColonne = Math.max(righeSeparate[x].length, numeroMassimoColonne);
				// Ends at one past the last row that was copied.
				numeroRighe = x + 1;
			} catch (PatternSyntaxException e) {
			}
		}

		// The model receives the row and column counts together with the rows.
		intestazioneFileTableModel.setData(numeroRighe, numeroMassimoColonne, righeSeparate);

		// Removing and re-adding items fires each combo's item listener, and adding the first item
		// to an emptied combo selects it. The arrival, departure and platform handlers, plus any
		// column handler whose radio is selected, therefore move their index to 0 until the user
		// chooses again.
		jComboBoxColonnaLocalita.removeAllItems();
		jComboBoxColonnaNumeroTreno.removeAllItems();
		jComboBoxColonnaData.removeAllItems();
		jComboBoxColonnaOraArrivo.removeAllItems();
		jComboBoxColonnaOraPartenza.removeAllItems();
		jComboBoxColonnaBinario.removeAllItems();

		for (int i = 0; i < numeroMassimoColonne; i++) {
			jComboBoxColonnaLocalita.addItem(Integer.toString(i + 1));
			jComboBoxColonnaNumeroTreno.addItem(Integer.toString(i + 1));
			jComboBoxColonnaData.addItem(Integer.toString(i + 1));
			jComboBoxColonnaOraArrivo.addItem(Integer.toString(i + 1));
			jComboBoxColonnaOraPartenza.addItem(Integer.toString(i + 1));
			jComboBoxColonnaBinario.addItem(Integer.toString(i + 1));
		}
	}

	/**
	 * Column selection events report the changed range, which spans both the old and the new
	 * column. Keeping the end that differs from the current selection gives the newly chosen one:
	 * moving from column 2 to 5 reports 2..5 and stores 5; moving back from 5 to 2 reports 2..5
	 * and stores 2.
	 */
	@Override
	public void valueChanged(ListSelectionEvent e) {
		// Ignore intermediate events while the selection is still being dragged.
		if (e.getValueIsAdjusting())
			return;

		if (e.getFirstIndex() == colonnaSelezionata)
			colonnaSelezionata = e.getLastIndex();
		else
			colonnaSelezionata = e.getFirstIndex();
	}

	/**
	 * With a null name the user picks a file first; the chooser starts in the folder remembered
	 * under "Directory" and stores the new folder after approval. Up to ten records are then read
	 * for the preview. Returns the chosen or given path, or null when the chooser was cancelled,
	 * in which case dieciRighe stays null.
	 */
	private String caricaIntestazioneFile(String nomeFile) {
		dieciRighe = null;

		if (nomeFile == null) {
			JFileChooser jfc = new JFileChooser();
			jfc.setAcceptAllFileFilterUsed(false);
			jfc.setDialogType(JFileChooser.OPEN_DIALOG);
			jfc.setMultiSelectionEnabled(false);
			jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
			jfc.setFileFilter(new SimpleFilter(".csv"));																//$NON-NLS-1$

			if (trenoBase.getValoriSalvati("ImportaCircolatoCSV").get("Directory") != null)							//$NON-NLS-1$//$NON-NLS-2$
				jfc.setCurrentDirectory((File) trenoBase.getValoriSalvati("ImportaCircolatoCSV").get("Directory"));	//$NON-NLS-1$//$NON-NLS-2$

			int response = jfc.showOpenDialog(this);
			if (response == JFileChooser.APPROVE_OPTION) {
				nomeFile = jfc.getSelectedFile().getPath();
				trenoBase.getValoriSalvati("ImportaCircolatoCSV").put("Directory", jfc.getSelectedFile().getParentFile());	//$NON-NLS-1$//$NON-NLS-2$
			}
			else
				nomeFile = null;
		}

		if (nomeFile != null)
			try {
				// Fresh array before reading, so slots not reached stay null and
				// cambiaSuddivisione skips them.
				dieciRighe = new CSVRecord[10];
				numeroRighe = 0;

				InputStream fis = new FileInputStream(nomeFile);
				// Names ending in "gz" are decompressed on the fly with Commons Compress before
				// CSV parsing.
				if (nomeFile.endsWith("gz"))																			//$NON-NLS-1$
					fis = new GzipCompressorInputStream(fis);

				String sep = jTextSeparatoreColonna.getText();
				// With an empty separator nothing is parsed, and all ten slots stay null.
				if (!sep.isEmpty()) {

					// A read error, or a delimiter Commons CSV rejects such as a line break, is
					// swallowed here, keeping whatever records were read before it.
					try {
						// RFC 4180 rules (double-quote quoting, doubled quotes inside fields),
						// with the first character of the separator field as delimiter: "; "
						// splits on ';' only.
						CSVFormat csvFormat = CSVFormat.RFC4180.withDelimiter(sep.charAt(0));
						CSVParser parser = new CSVParser(new InputStreamReader(fis, charset), csvFormat);

						for (CSVRecord csvRecord : parser) {
							// Stops after the tenth record, when the counter reaches the array
							// length.
							dieciRighe[numeroRighe++] = csvRecord;
							if (numeroRighe < dieciRighe.length)
								continue;
							break;
						}
					} catch (IOException e) {
					} catch (IllegalArgumentException e) {
					}
				}
			} catch (IOException ex) {
				// Reached when the file cannot be opened; the user is warned and the cached
				// records are dropped.
				TrenoOptionPane.showMessageDialog(this, testi.getString("ImportaCircolatoDaCSV.erroreIO"), "", JOptionPane.WARNING_MESSAGE);			//$NON-NLS-1$//$NON-NLS-2$
				dieciRighe = null;
			}

		return nomeFile;
	}

	/**
	 * Reads the whole file on the worker thread and turns each accepted record into one
	 * DatiScostamentoBatch entry: train id, passage number on the route, day offset from scenario
	 * start, arrival and departure deviations and an optional platform. Rejected records are
	 * logged with a reason and skipped. Column indexes, radio choices and patterns are read from
	 * the window while the thread runs.
	 */
	protected void carica(String nomeFile) {
		if (nomeFile == null)
			return;

		// Puts the frame into its loading state; the log-file early exits, the success path and
		// the I/O error path each call sblocca.
		setInCaricamento(testi.getString("ImportaCircolatoDaCSV.importazioneInCorso"));											//$NON-NLS-1$
		setIndeterminate(true);

		// Unknown numbers are remembered so that each one is logged only once.
		HashSet<String> numeriTrenoNonEsistenti = new HashSet<String>();
		List<DatiScostamentoBatch> datiScostamentoBatch = new ArrayList<DatiScostamentoBatch>();
		// Entries are sent to the database once this many have accumulated.
		int batchSize = 10000;
		long startTime = System.nanoTime();
		boolean isImportatoConSuccesso = false;
		try {
			// Number of raw records to skip; a non-numeric value means none.
			int saltaRighe = 0;
			try {
				saltaRighe = Integer.parseInt(jTextSkipRighe.getText());
			} catch (NumberFormatException e) {
			}

			InputStream fis = new FileInputStream(nomeFile);
			if (nomeFile.endsWith("gz")) {
				fis = new GzipCompressorInputStream(fis);
			}

			File f;
			ParserLog log;
			// With file logging, a missing log file is created; if creation fails or the new file
			// is not writable, the user is warned and the import stops before any data is read. An
			// existing file is used as it is.
			if (jCheckBoxLogSuFile.isSelected()) {
				f = new File(placeHolderLogFile.getText().trim());
				if (!f.exists()) {
					try {
						f.createNewFile();
						if (!f.canWrite()) {
							TrenoOptionPane.showMessageDialog(this, testi.getString("ImportaCircolatoDaCSV.fileLogNonCorretto"),	//$NON-NLS-1$
									testi.getString("ImportaCircolatoDaCSV.fileLogNonCorrettoTitolo"), JOptionPane.WARNING_MESSAGE);	//$NON-NLS-1$
							sblocca();
							return;
						}
					} catch (IOException ex) {
						TrenoOptionPane.showMessageDialog(this, testi.getString("ImportaCircolatoDaCSV.fileLogNonCorretto"),		//$NON-NLS-1$
								testi.getString("ImportaCircolatoDaCSV.fileLogNonCorrettoTitolo"), JOptionPane.WARNING_MESSAGE);		//$NON-NLS-1$
						sblocca();
						return;
					}
				}
				// The log is given the absolute path of the chosen file; without file logging it
				// is built with no path.
				log = new ParserLog(f.getAbsolutePath());
			}
			else
				log = new ParserLog();

			log.setVisible(true);

			// Maps location descriptions in the selected code type to location ids; if two
			// locations share a description, the one seen last wins.
			Map<String, Integer> mapNomiStazione = new HashMap<String, Integer>();
			for (DatiLocalita dl : interfacciaOrario.getInfrastruttura().mapLocalita().values())
				if (dl.mappaDescrizioni.containsKey(idTipoCodice))
					mapNomiStazione.put(dl.mappaDescrizioni.get(idTipoCodice), dl.idLocalita);

			// Caches per train number, filled the first time a number appears: the full route, and
			// that number's stops grouped by location.
			Map<String, List<DatiPercorsoLocalita>> mapPercorsiTreni = new HashMap<String, List<DatiPercorsoLocalita>>();
			Map<String, Map<Integer, List<DatiPercorsoLocalita>>> mapTrenoLocalitaPassaggio = new HashMap<String, Map<Integer, List<DatiPercorsoLocalita>>>();

			// Patterns are read once, so edits made during the import have no effect.
			SimpleDateFormat sdf = new SimpleDateFormat(jTextFormatoData.getText());
			MyTimeFormat stf = new MyTimeFormat(jTextFormatoOra.getText());

			String sep = jTextSeparatoreColonna.getText();
			CSVFormat csvFormat = CSVFormat.RFC4180.withDelimiter(sep.charAt(0));
			CSVParser parser = new CSVParser(new InputStreamReader(fis, charset), csvFormat);

			int skipped = 0;
			// Skipping counts raw records, so header lines are included in the skip count.
			for (CSVRecord record : parser) {
				if (skipped < saltaRighe) {
					skipped++;
					continue;
				}

				String[] rigaDivisa = dividiRiga(record);
				int passaggio = 0;
				int giornata = -1;

				Integer differenzaArrivo = null;
				Integer differenzaPartenza = null;
				Integer idBinarioPiazzamento = null;

				// Fixed mode gives every row the same number; in column mode a row too short for
				// the column returns null and is dropped without a log entry.
				String numeroTreno = ricavaNumeroTreno(rigaDivisa);
				if (numeroTreno == null)
					continue;
				numeroTreno = numeroTreno.trim();
				// The number was trimmed, so " 1234 " and "1234" look up the same train.
				IDTreno idTreno = interfacciaOrario.getTreni().getIDTrenoDaNumero(numeroTreno);
				if (idTreno == null) {
					/* Aggiungi a log file numero treno errato se non aggiunto prima */
					if (numeriTrenoNonEsistenti.add(numeroTreno)) {
						// HashSet.add returned true, so this is the first row with this unknown
						// number.
						log.addEvent(MessageFormat.format(testi.getString("ImportaCircolatoDaCSV.erroreNumeroTrenoNonTrovato"), numeroTreno));//$NON-NLS-1$
					}
					continue;
				}

				// A location name missing from the code type's descriptions is logged on every
				// row, unlike unknown train numbers.
				String nomeLocalita = ricavaLocalita(rigaDivisa);
				Integer idLocalita = mapNomiStazione.get(nomeLocalita);
				if (idLocalita == null) {
					/* Aggiungi a log file stazione errata */
					log.addEvent(MessageFormat.format(testi.getString("ImportaCircolatoDaCSV.erroreStazioneNonTrovata"), nomeLocalita, numeroTreno));	//$NON-NLS-1$
					continue;
				}

				/* Mappa location passaggio, una parte della treno-localita passaggio map */
				Map<Integer, List<DatiPercorsoLocalita>> mapLocalitaPassaggio = mapTrenoLocalitaPassaggio.get(numeroTreno);
				// First row for this train number: find the part of the route run under this
				// number and group those stops by location.
				if (mapLocalitaPassaggio == null) {
					mapLocalitaPassaggio = new HashMap<Integer, List<DatiPercorsoLocalita>>();
					mapTrenoLocalitaPassaggio.put(numeroTreno, mapLocalitaPassaggio);

					// The number's range starts at the passage where its change entry begins and
					// ends before the next change to another number, walking the changes in the
					// order returned. Example: changes A from 1, B from 6, C from 12 and number B
					// give passages 6 to 11. If the number matches no change, the lower bound
					// stays at the minimum, the upper bound is never set and the whole route is
					// used.
					int daPassaggio = Integer.MIN_VALUE;
					int aPassaggio = Integer.MAX_VALUE;
					for (DatiCambioNumero cambioNumero : interfacciaOrario.getTreni().getCambiNumero(idTreno)) {
						if (cambioNumero.numero.equals(numeroTreno))
							daPassaggio = cambioNumero.daPassaggio;
						else
							if (daPassaggio >= 0) {
								aPassaggio = cambioNumero.daPassaggio;
								break;
							}
					}

					// With no route the map stays empty, so every row of this train is logged as a
					// wrong passage location.
					List<DatiPercorsoLocalita> percorso = interfacciaOrario.getTreni().getPercorso(idTreno);
					// A location the train serves twice within the range gets a list of two stops,
					// resolved per row further down.
					if (percorso != null) {
						for (DatiPercorsoLocalita dpl : percorso)
							if (dpl.passaggio >= daPassaggio && dpl.passaggio < aPassaggio)
								mapLocalitaPassaggio.computeIfAbsent(dpl.idLocalita, k -> new ArrayList<DatiPercorsoLocalita>()).add(dpl);

						/* Una parte della map dei percorsi dei treni */
						mapPercorsiTreni.put(numeroTreno, percorso);
					}
				}

				// Stops of this train at the row's location; none means the train does not call
				// there within this number's range.
				List<DatiPercorsoLocalita> passaggi = mapLocalitaPassaggio.get(idLocalita);
				if (passaggi == null || passaggi.isEmpty()) {
					/* Aggiungi a log file stazione passaggio errata */
					log.addEvent(MessageFormat.format(testi.getString("ImportaCircolatoDaCSV.erroreStazionePassaggio"), numeroTreno, nomeLocalita));	//$NON-NLS-1$
					continue;
				}

				// A blank or missing platform cell leaves the entry without a platform; an unknown
				// platform name is logged, but the row is still imported with a null platform.
				if (jCheckBoxImportaBinari.isSelected()) {
					String nomeBinario = rigaDivisa.length > colonnaBinario ? rigaDivisa[colonnaBinario] : "";	//$NON-NLS-1$
					if (!nomeBinario.isEmpty()) {
						Integer idBinario = ricavaBinario(idLocalita, rigaDivisa);
						if (idBinario == null)
							log.addEvent(MessageFormat.format(testi.getString("ImportaCircolatoDaCSV.erroreBinarioNonTrovato"), nomeBinario, nomeLocalita));	//$NON-NLS-1$
						idBinarioPiazzamento = idBinario;
					}
				}

				// Fixed date text or the date cell; null only when the row is too short for the
				// date column, since a blank fixed date fails later, in parsing.
				String giorno = ricavaGiornata(rigaDivisa);
				if (giorno == null) {
					/* Aggiungi a log file data vuota */
					log.addEvent(MessageFormat.format(testi.getString("ImportaCircolatoDaCSV.erroreDataVuota"), numeroTreno));						//$NON-NLS-1$
					continue;
				}

				/* Trasforma giorno in intero con offset = data inizio scenario */
				try {
					// Day offset of the row's date from the scenario start, computed by
					// CalcoliDate; valid values run from 0 to durata - 1, so with a duration of 7
					// an offset of 7 is rejected.
					giornata = CalcoliDate.differenzaDate(trenoBase.datiScenario.dataInizio, sdf.parse(giorno));
					if (giornata < 0 || giornata >= trenoBase.datiScenario.durata) {
						/* Aggiungi a log file data fuori range */
						log.addEvent(MessageFormat.format(testi.getString("ImportaCircolatoDaCSV.erroreGiornataCircolato"), giorno, numeroTreno));	//$NON-NLS-1$
						continue;
					}

					// Clock-time mode: cells are times of day, turned into deviations from the
					// timetable. A missing or unparseable time is left null without a log entry.
					if (jRadioButtonOra.isSelected()) {
						Integer oraA = null;
						Integer oraP = null;
						String arrivo = ricavaDeltaArrivo(rigaDivisa);
						if (arrivo != null)
							try {
								oraA = stf.parse(arrivo);
							} catch (ParseException | DateTimeParseException e) {
							}
						String partenza = ricavaDeltaPartenza(rigaDivisa);
						if (partenza != null)
							try {
								oraP = stf.parse(partenza);
							} catch (ParseException | DateTimeParseException e) {
							}

						// Only one stop at this location, so there is no choice to make.
						if (passaggi.size() == 1) {
							passaggio = passaggi.get(0).passaggio;
						}
						else {
							Integer oraPartenza = oraP;
							Integer oraArrivo = oraA;
							// Several stops: take the one whose scheduled time, reduced modulo
							// 86400, is nearest the observed departure, or the observed arrival
							// when no departure parsed, with stops lacking that scheduled time
							// sorted last. Example: scheduled departures 28800 and 64800, observed
							// 29000: distances 200 and 35800, so the first stop wins. With neither
							// time parsed the comparator returns 0, and the first stop in list
							// order is kept.
							passaggio = passaggi.stream()
									.sorted((o1, o2) -> {
										if (oraPartenza != null) {
											if (o1.oraPartenza == null)
												return 1;
											if (o2.oraPartenza == null)
												return -1;

											long diff1 = Math.abs((o1.oraPartenza) % 86400 - oraPartenza);
											long diff2 = Math.abs((o2.oraPartenza) % 86400 - oraPartenza);
											return Long.compare(diff1, diff2);
										}
										else
											if (oraArrivo != null) {
												if (o1.oraArrivo == null)
													return 1;
												if (o2.oraArrivo == null)
													return -1;

												long diff1 = Math.abs((o1.oraArrivo) % 86400 - oraArrivo);
												long diff2 = Math.abs((o2.oraArrivo) % 86400 - oraArrivo);
												return Long.compare(diff1, diff2);
											}

										return (0);
									})
									.findFirst()
									.map(dpl -> dpl.passaggio)
									.orElse(-1);
						}

						if (passaggio == -1) {
							log.addEvent(MessageFormat.format(testi.getString("ImportaCircolatoDaCSV.erroreStazionePassaggio"), numeroTreno, nomeLocalita));
							continue;
						}

						/* Ricava i delta rispetto all'orario giornata */
						List<DatiPercorsoLocalita> ldpl = mapPercorsiTreni.get(numeroTreno);
						try {
							// The stop is fetched by position, relying on passage n sitting at
							// index n - 1 of the route list; any failure in this block logs a
							// timetable error and skips the row.
							DatiPercorsoLocalita dpl = ldpl.get(passaggio - 1);
							if (oraA != null && dpl.oraArrivo != null) {
								// The deviation is folded into -43199..43200 seconds, so crossing
								// midnight counts as a small delay or advance. Example: observed
								// 100, scheduled 86300: (100 - 86300 + 86400) % 86400 = 200, so
								// 200 seconds late. Observed 86300, scheduled 100: 86200, which is
								// above 43200, so subtracting 86400 gives -200, 200 seconds early.
								differenzaArrivo = (oraA - dpl.oraArrivo + 86400) % 86400;
								if (differenzaArrivo > 43200)
									differenzaArrivo -= 86400;
							}
							if (oraP != null && dpl.oraPartenza != null) {
								// Same folding rule for the departure deviation.
								differenzaPartenza = (oraP - dpl.oraPartenza + 86400) % 86400;
								if (differenzaPartenza > 43200)
									differenzaPartenza -= 86400;
							}

							/* Per le fermate intermedie ricopia il delta quando solo uno dei due e' presente */
							if (passaggio > 1 && passaggio < ldpl.size()) {
								// Only stops strictly between the first and the last passage get
								// the copy: an intermediate stop with only arrival +120 also gets
								// departure +120, while origin and terminus keep a single value.
								if (differenzaArrivo == null && differenzaPartenza != null)
									differenzaArrivo = differenzaPartenza;
								else
									if (differenzaArrivo != null && differenzaPartenza == null)
										differenzaPartenza = differenzaArrivo;
							}
						} catch (Exception ex) {
							log.addEvent(testi.getString("ImportaCircolatoDaCSV.erroreScritturaOrario"));//$NON-NLS-1$
							continue;
						}
					}
					else {
						// Difference mode: the cells already hold integer deviations; a blank cell
						// means no deviation for that event, and a non-integer cell is logged and
						// drops the row.
						String deltaArrivo = ricavaDeltaArrivo(rigaDivisa);
						if (deltaArrivo != null && !deltaArrivo.isEmpty()) {
							try {
								differenzaArrivo = Integer.parseInt(deltaArrivo);
							} catch (NumberFormatException ex) {
								log.addEvent(MessageFormat.format(testi.getString("ImportaCircolatoDaCSV.erroreFormatoOra"), deltaArrivo, numeroTreno));	//$NON-NLS-1$
								continue;
							}
						}
						String deltaPartenza = ricavaDeltaPartenza(rigaDivisa);
						if (deltaPartenza != null && !deltaPartenza.isEmpty()) {
							try {
								differenzaPartenza = Integer.parseInt(deltaPartenza);
							} catch (NumberFormatException ex) {
								log.addEvent(MessageFormat.format(testi.getString("ImportaCircolatoDaCSV.erroreFormatoOra"), deltaPartenza, numeroTreno));	//$NON-NLS-1$
								continue;
							}
						}

						// Several stops: take the first stop that lacks the scheduled event the
						// row also lacks. A train that starts and ends at the same location has an
						// origin stop with no arrival and a terminus with no departure, so a row
						// with only a departure delta matches the origin. If no stop fits, the
						// passage stays 0 and the row is logged as ambiguous.
						if (passaggi.size() != 1) {
							for (DatiPercorsoLocalita dpl : passaggi)
								if (differenzaArrivo == null && dpl.oraArrivo == null) {
									passaggio = dpl.passaggio;
									break;
								}
								else
									if (differenzaPartenza == null && dpl.oraPartenza == null) {
										passaggio = dpl.passaggio;
										break;
									}

							if (passaggio == 0) {
								log.addEvent(MessageFormat.format(testi.getString("ImportaCircolatoDaCSV.errorePassaggioDoppio"), numeroTreno, nomeLocalita));	//$NON-NLS-1$
								continue;
							}
						}
						else
							passaggio = passaggi.get(0).passaggio;
					}

					// One entry per accepted row, built once day offset and passage are both
					// known.
					DatiScostamentoBatch ds = new DatiScostamentoBatch(idTreno, passaggio, giornata, differenzaArrivo, differenzaPartenza, idBinarioPiazzamento);
					datiScostamentoBatch.add(ds);
				} catch (ParseException | DateTimeParseException ex) {								// formato data errata
					/* Aggiungi a log file formato data errata */
					log.addEvent(MessageFormat.format(testi.getString("ImportaCircolatoDaCSV.erroreFormatoData"), giorno, numeroTreno));		//$NON-NLS-1$
					// Reached when the date text does not match the date pattern.
					continue;
				} catch (Exception ex) {
					// Any other failure in the row logs the raw record and moves on to the next
					// row.
					log.addEvent("Errore non gestito: " + record);
					continue;
				}

				/* Scrittura delle istruzioni su DB */
				if (datiScostamentoBatch.size() >= batchSize) {
					con.inserisciScostamentoBatch(datiScostamentoBatch);
					datiScostamentoBatch.clear();
				}
			}
			// Sends the rest, which may be less than a full batch.
			con.inserisciScostamentoBatch(datiScostamentoBatch);
			datiScostamentoBatch.clear();
			// The loading state ends before the closing log line and the log's finish call.
			sblocca();
			long endTime = System.nanoTime();
			// Integer division gives whole seconds: 2.9 billion nanoseconds are reported as 2.
			log.addEvent("Completed in " + ((endTime - startTime) / (1000 * 1000 * 1000)) + " seconds");//$NON-NLS-1$//$NON-NLS-2$
			log.finish();
			isImportatoConSuccesso = true;
		} catch (IOException ex) {
			// An I/O failure while reading stops the import; nothing already passed to the
			// connector is undone here.
			sblocca();
			TrenoOptionPane.showMessageDialog(this, testi.getString("ImportaCircolatoDaCSV.erroreIO"), "", JOptionPane.WARNING_MESSAGE);		//$NON-NLS-1$//$NON-NLS-2$
		} finally {
			// Runs on every exit once the try is entered, the log-file early returns included, so
			// the load button can start a new import.
			threadImportazione = null;
		}

		// The completion message appears only when the whole file was processed.
		if (isImportatoConSuccesso) {
			TrenoOptionPane.showMessageDialog(this, testi.getString("ImportaCircolatoDaCSV.importazioneCompletata"),
					testi.getString("ImportaCircolatoDaCSV.fatto"),																//$NON-NLS-1$ //$NON-NLS-1$
					JOptionPane.QUESTION_MESSAGE);
		}
	}

	/**
	 * Dividi la riga in record
	 */
	private String[] dividiRiga(CSVRecord record) {
		// One string per field, in record order.
		String[] rigaSeparata = new String[record.size()];
		for (int i = 0; i < record.size(); i++)
			rigaSeparata[i] = record.get(i);
		return rigaSeparata;
	}

	/**
	 * Fixed mode returns the text field as typed, empty included.
	 */
	private String ricavaNumeroTreno(String[] rigaDivisa) {
		if (jRadioButtonNumeroFisso.isSelected())
			return (jTextNumeroTreno.getText());
		else
			if (jRadioButtonColonnaNumeroTreno.isSelected() && rigaDivisa.length > colonnaNumeroTreno)
				return (rigaDivisa[colonnaNumeroTreno]);

		return (null);
	}

	/**
	 * Fixed mode uses the location combo's current text for every row.
	 */
	private String ricavaLocalita(String[] rigaDivisa) {
		if (jRadioButtonLocalitaFissa.isSelected())
			return (jComboBoxLocalita.getSelectedItem().toString());
		else
			if (jRadioButtonLocalitaSuColonna.isSelected() && rigaDivisa.length > colonnaLocalita)
				return (rigaDivisa[colonnaLocalita]);

		return (null);
	}

	/**
	 * Three-level lookup in mapBinari that returns null when the code type, the location or the
	 * platform name is absent, e.g. a station with no platform described "4" in the selected code
	 * type.
	 */
	private Integer ricavaBinario(int idLocalita, String[] rigaDivisa) {
		if (!jCheckBoxImportaBinari.isSelected())
			return null;

		if (rigaDivisa.length > colonnaBinario) {
			String nomeBinario = rigaDivisa[colonnaBinario];

			if (mapBinari.containsKey(idTipoCodice))
				if (mapBinari.get(idTipoCodice).containsKey(idLocalita))
					return mapBinari.get(idTipoCodice).get(idLocalita).get(nomeBinario);
		}

		return null;
	}

	/**
	 * Fixed mode returns the reference date text for every row, and carica parses it for each row.
	 */
	private String ricavaGiornata(String[] rigaDivisa) {
		if (jRadioButtonDataFissa.isSelected())
			return (jTextDataRiferimento.getText());
		else
			if (jRadioButtonDataColonna.isSelected() && rigaDivisa.length > colonnaData)
				return (rigaDivisa[colonnaData]);

		return (null);
	}

	/**
	 * No mode check: the arrival column is read in both clock-time and difference mode, and a
	 * short row yields null.
	 */
	private String ricavaDeltaArrivo(String[] rigaDivisa) {
		if (rigaDivisa.length > colonnaOraArrivo)
			return (rigaDivisa[colonnaOraArrivo]);

		return (null);
	}

	/**
	 * Departure counterpart of ricavaDeltaArrivo, with the same short-row rule.
	 */
	private String ricavaDeltaPartenza(String[] rigaDivisa) {
		if (rigaDivisa.length > colonnaOraPartenza)
			return (rigaDivisa[colonnaOraPartenza]);

		return (null);
	}

	/*===========================================================================================================================================================*/

	class ThreadImportazioneCircolato extends Thread {
		/**
		 * Frame whose import is run; held so the thread can read its file name and call carica.
		 */
		ImportaCircolatoCSV icCSV;

		/**
		 * A new thread is created for each click of the load button.
		 */
		public ThreadImportazioneCircolato(ImportaCircolatoCSV icCSV) {
			super();
			this.icCSV = icCSV;
		}

		@Override
		public void run() {
			// Runs the whole import off the event thread, using the file chosen in the
			// constructor.
			icCSV.carica(icCSV.nomeFile);
		}
	}

	/**
	 * Timetable refresh notifications are ignored by this window.
	 */
	@Override
	public void dataRefreshed(DataRefreshedList dataRefreshed) {
	}

	/**
	 * This window has no save button to update.
	 */
	@Override
	public void aggiornaBottoneSalva() {
	}
}
