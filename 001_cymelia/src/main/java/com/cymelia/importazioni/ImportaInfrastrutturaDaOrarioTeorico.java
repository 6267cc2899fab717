/*
 * A Swing dialog that collects an XML file path and a set of mapping choices, then starts a
 * RailMLTimetableInfrastructure parse of that file on OK. The choices are a code type, simple and
 * double arc types, locality and station types, and an infrastructure manager. The constructor
 * gets an InterfacciaOrario from the factory, loads localized texts, stops if the scenario is not
 * editable, fills the code type combo and calls refresh once. Refresh rebuilds the
 * description-to-object maps and the dependent combos for the selected code type; picking another
 * code type updates idTipoCodiceSelezionato and refreshes again. OK, window closing and Cancel all
 * end in jButtonAnnullaActionPerformed, which saves the frame values, releases the interface and
 * hides the window.
 */
package com.cymelia.importazioni;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.SimpleFilter;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.datiComuni.datamodel.IDatiGestori;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.DatiTipoCodice;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.IDatiStationLoadFactor;
import com.cymelia.strutture.IDatiTipoDiArco;
import com.cymelia.strutture.IDatiTipoDiLocalita;

import java.awt.event.ItemEvent;
import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.TreeMap;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

public class ImportaInfrastrutturaDaOrarioTeorico extends TrenoFrame implements
        TimetableRefreshable {

	/**
	 * Scenario context: supplies datiScenario (the editable flag and idScenario), the trenoMain
	 * connection and parent window, and the saved frame values that are restored in the
	 * constructor.
	 */
	private TrenoBase trenoBase;

	/**
	 * Obtained from the factory with this frame as listener and handed back through
	 * releaseInterfacciaOrario. It is the single source of code types, arc types, locality types,
	 * managers and station load factors used by refresh and OK.
	 */
	private InterfacciaOrario interfacciaOrario;
	/**
	 * Localized texts loaded once in the constructor; every label, dialog title and warning
	 * message in the frame reads from it, so it must be set before initComponents' placeholders
	 * are replaced.
	 */
	private ResourceBundle testi;
	/**
	 * Connector bound to the main connection and the current scenario id; it is only passed on to
	 * the parser built in the OK handler.
	 */
	private DBConnector con;

	/**
	 * Code types in the same order in which they were added to jComboBoxTipiCodice, so the combo's
	 * selected index can be used directly as an index into this list.
	 */
	private List<DatiTipoCodice> listaDatiTipoCodice;
	/**
	 * Id of the code type currently chosen, starting at the mandatory default. It selects the
	 * descriptions shown in refresh, the manager list, the manager lookup on OK and the value
	 * passed to the parser.
	 */
	private int idTipoCodiceSelezionato;
	/**
	 * Guard flag: while false, both the code type item handler and refresh return at once, so item
	 * events raised while the code type combo is being filled are ignored.
	 */
	private boolean inizializzato;

	/**
	 * Manager data: elencaGestoriIM lists manager names for a code type in refresh, and
	 * cercaIDGestore turns the chosen name back into an id on OK, both keyed by
	 * idTipoCodiceSelezionato.
	 */
	private IDatiGestori datiGestori;

	/**
	 * Arc type description (as written for the selected code type) to arc type, rebuilt by each
	 * refresh. It is case-insensitive, so descriptions differing only in case share one key and
	 * the later one from getTipiDiArcoOrdinati replaces the earlier.
	 */
	private Map<String, IDatiTipoDiArco> mapTipiArco;
	/**
	 * Same scheme for locality types; its keys feed both the locality combo and the station combo.
	 */
	private Map<String, IDatiTipoDiLocalita> mapTipiLocalita;

	/**
	 * Creates new form ImportaInfrastrutturaDaTeorico
	 */
	public ImportaInfrastrutturaDaOrarioTeorico() {
		// Builds only the widgets and the icon; testi, interfacciaOrario, con, the lists and the
		// maps stay null and the labels keep their placeholder texts.
		initComponents();
		setIconImage(TrenoMain.trenoNaming.getWindowIcon());
	}

	/**
	 * Sets up the dialog for the scenario in tb. The steps run in this order: get the interface,
	 * load texts, check that the scenario is editable, build widgets, restore saved values,
	 * localize, create the connector, fill the code type combo, then refresh.
	 */
	public ImportaInfrastrutturaDaOrarioTeorico(TrenoBase tb) {
		this.trenoBase = tb;

		// The frame registers itself as the refresh listener; the matching
		// releaseInterfacciaOrario call is made in jButtonAnnullaActionPerformed, which every
		// close path goes through, or before the early return on a locked scenario.
		interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(tb,
		        (TimetableRefreshable) this);

		// The text bundle must exist and match the running program version
		try {
			testi = ResourceBundle.getBundle(
			        "com.cymelia.importazioni.testi", TrenoMain.lingua);
			if (!testi.getString("VersioneProgramma").equals(
			        TrenoMain.versioneProgramma)) {
				// System.exit stops the whole application with status 0, not just this dialog; the
				// same happens when the bundle is missing.
				System.exit(0);
			}
		} catch (MissingResourceException e) {
			System.exit(0);
		}

		// On a non-editable scenario the warning is parented to the main window. The interface is
		// released and the method returns before initComponents, so none of the widgets or lists
		// are built.
		if (!tb.datiScenario.editabile) {
			TrenoOptionPane
			        .showMessageDialog(
			                tb.trenoMain,
			                testi
			                        .getString("Generic.importazioneInfrastrutturaSuBloccato"),
			                "", javax.swing.JOptionPane.WARNING_MESSAGE);
			InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
			return;
		}

		initComponents();

		// Saved values are looked up under the key "ImportaInfrastrutturaDaTeorico", the same key
		// string the Cancel handler saves under and the file chooser keeps its "Directory" entry
		// in.
		Map<String, Object> valoriSalvati = trenoBase
		        .getValoriSalvati("ImportaInfrastrutturaDaTeorico");
		SalvataggiFrame.carica(this, valoriSalvati);

		// Texts are applied after initComponents, which sets placeholder captions like "jButton1"
		// that would otherwise remain.
		this.setTitle(testi.getString("ImportaInfrastrutturaDaTeorico.titolo"));

		jButtonOK.setText(testi.getString("Generic.OK"));
		jButtonAnnulla.setText(testi.getString("Generic.Annulla"));

		jLabelFile.setText(testi.getString("ImportaInfrastrutturaDaTeorico.file"));
		jButtonApri.setText(testi.getString("ImportaInfrastrutturaDaTeorico.apri"));

		jLabelIDTipoCodice.setText(testi
		        .getString("ImportaInfrastrutturaDaTeorico.tipoCodiceRailML"));
		jLabelTipoArcoSemplice.setText(testi
		        .getString("ImportaInfrastrutturaDaTeorico.tipoArcoSemplice"));
		jLabelTipoArcoDoppio.setText(testi
		        .getString("ImportaInfrastrutturaDaTeorico.tipoArcoDoppio"));
		jLabelTipoLocalita.setText(testi
		        .getString("ImportaInfrastrutturaDaTeorico.tipoLocalita"));
		jLabelTipoStazione.setText(testi
		        .getString("ImportaInfrastrutturaDaTeorico.tipoStazione"));
		jLabelGestore.setText(testi.getString("ImportaInfrastrutturaDaTeorico.gestore"));

		con = new DBConnector(tb.trenoMain.connection, tb.datiScenario.idScenario);

		// Kept false while the combo is filled: adding the first item to an empty combo selects it
		// and fires an item event, and so does setSelectedItem. Those events must not trigger the
		// handler or refresh yet.
		inizializzato = false;

		// The list is copied from the code type map's values in iteration order, and the loop
		// below adds descriptions in that same order, which is what keeps combo indexes and list
		// indexes aligned.
		listaDatiTipoCodice = new LinkedList<DatiTipoCodice>(interfacciaOrario.getDatiComuni().getTipiCodice().values());
		// The initial selection is the mandatory default code type; the item handler replaces it
		// only after initialization.
		idTipoCodiceSelezionato = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceObbligatorioDefault().getID();
		datiGestori = interfacciaOrario.getDatiComuni().getGestori();
		for (Iterator<DatiTipoCodice> iLDTC = listaDatiTipoCodice.iterator(); iLDTC
		        .hasNext();) {
			DatiTipoCodice dtc = iLDTC.next();

			jComboBoxTipiCodice.addItem(dtc.descrizioneCodice);
			// Moves the selection to the default type. Example: code types with ids 1, 2 and 3
			// added in that order and default id 2 leave the second entry selected. If no id
			// matches, the first entry stays shown while idTipoCodiceSelezionato keeps the default
			// id.
			if (dtc.idTipoCodice == idTipoCodiceSelezionato) {
				jComboBoxTipiCodice.setSelectedItem(dtc.descrizioneCodice);
			}
		}

		// The flag is raised before refresh because refresh itself returns while it is false; this
		// single call fills the arc, locality, station and manager combos for the default code
		// type.
		inizializzato = true;

		refresh();
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 * WARNING: Do NOT modify this code. The content of this method is always
	 * regenerated by the Form Editor.
	 */
	private void initComponents() {

		jButtonAnnulla = new javax.swing.JButton();
		jButtonOK = new javax.swing.JButton();
		jLabelFile = new javax.swing.JLabel();
		jTextFileName = new javax.swing.JTextField();
		jButtonApri = new javax.swing.JButton();
		jLabelIDTipoCodice = new javax.swing.JLabel();
		jComboBoxTipiCodice = new javax.swing.JComboBox<String>();
		jLabelTipoArcoSemplice = new javax.swing.JLabel();
		jComboBoxTipoArcoSemplice = new javax.swing.JComboBox<String>();
		jLabelTipoLocalita = new javax.swing.JLabel();
		jComboBoxTipoLocalita = new javax.swing.JComboBox<String>();
		jLabelGestore = new javax.swing.JLabel();
		jComboBoxGestore = new javax.swing.JComboBox<String>();
		jLabelTipoArcoDoppio = new javax.swing.JLabel();
		jComboBoxTipoArcoDoppio = new javax.swing.JComboBox<String>();
		jLabelTipoStazione = new javax.swing.JLabel();
		jComboBoxTipoStazione = new javax.swing.JComboBox<String>();

		// Closing from the title bar goes through formWindowClosing to the Cancel handler, so the
		// values are saved and the interface released before the window is disposed.
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
		addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(java.awt.event.WindowEvent evt) {
				formWindowClosing(evt);
			}
		});

		jButtonAnnulla.setText("jButton1");
		jButtonAnnulla.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonAnnullaActionPerformed(evt);
			}
		});

		jButtonOK.setText("jButton1");
		jButtonOK.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonOKActionPerformed(evt);
			}
		});

		jLabelFile.setText("jLabel1");

		jButtonApri.setText("jButton1");
		jButtonApri.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonApriActionPerformed(evt);
			}
		});

		jLabelIDTipoCodice.setText("jLabel1");

		// An item listener fires for the deselected item and again for the selected one, so the
		// handler may run twice per change; each run reads the current selected index, so both
		// runs set the same id.
		jComboBoxTipiCodice
		        .addItemListener(new java.awt.event.ItemListener() {
			        public void itemStateChanged(
			                java.awt.event.ItemEvent evt) {
				        jComboBoxTipiCodiceItemStateChanged(evt);
			        }
		        });

		jLabelTipoArcoSemplice.setText("jLabel1");

		jLabelTipoLocalita.setText("jLabel2");

		jLabelGestore.setText("jLabel3");

		jLabelTipoArcoDoppio.setText("jLabel1");

		jLabelTipoStazione.setText("jLabel1");

		// The layout puts the file label, path field and open button on top. Below it are two
		// columns: code type, simple arc, locality and manager on the left, double arc and station
		// on the right. OK and Cancel sit at the bottom below a stretchable gap.
		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(
		        javax.swing.GroupLayout.Alignment.LEADING).addGroup(
		        layout.createSequentialGroup()
		                .addContainerGap()
		                .addGroup(
		                        layout.createParallelGroup(
		                                javax.swing.GroupLayout.Alignment.LEADING)
		                                .addGroup(
		                                        javax.swing.GroupLayout.Alignment.TRAILING,
		                                        layout.createSequentialGroup()
		                                                .addComponent(jButtonOK)
		                                                .addPreferredGap(
		                                                        javax.swing.LayoutStyle.ComponentPlacement.RELATED,
		                                                        449,
		                                                        Short.MAX_VALUE)
		                                                .addComponent(
		                                                        jButtonAnnulla))
		                                .addComponent(jLabelFile)
		                                .addGroup(
		                                        javax.swing.GroupLayout.Alignment.TRAILING,
		                                        layout.createSequentialGroup()
		                                                .addComponent(
		                                                        jTextFileName,
		                                                        javax.swing.GroupLayout.DEFAULT_SIZE,
		                                                        516,
		                                                        Short.MAX_VALUE)
		                                                .addPreferredGap(
		                                                        javax.swing.LayoutStyle.ComponentPlacement.RELATED)
		                                                .addComponent(
		                                                        jButtonApri))
		                                .addGroup(
		                                        layout.createSequentialGroup()
		                                                .addGroup(
		                                                        layout.createParallelGroup(
		                                                                javax.swing.GroupLayout.Alignment.TRAILING,
		                                                                false)
		                                                                .addGroup(
		                                                                        javax.swing.GroupLayout.Alignment.LEADING,
		                                                                        layout.createSequentialGroup()
		                                                                                .addComponent(
		                                                                                        jLabelGestore)
		                                                                                .addPreferredGap(
		                                                                                        javax.swing.LayoutStyle.ComponentPlacement.RELATED)
		                                                                                .addComponent(
		                                                                                        jComboBoxGestore,
		                                                                                        0,
		                                                                                        200,
		                                                                                        Short.MAX_VALUE))
		                                                                .addGroup(
		                                                                        javax.swing.GroupLayout.Alignment.LEADING,
		                                                                        layout.createSequentialGroup()
		                                                                                .addComponent(
		                                                                                        jLabelTipoLocalita)
		                                                                                .addPreferredGap(
		                                                                                        javax.swing.LayoutStyle.ComponentPlacement.RELATED)
		                                                                                .addComponent(
		                                                                                        jComboBoxTipoLocalita,
		                                                                                        0,
		                                                                                        javax.swing.GroupLayout.DEFAULT_SIZE,
		                                                                                        Short.MAX_VALUE))
		                                                                .addGroup(
		                                                                        javax.swing.GroupLayout.Alignment.LEADING,
		                                                                        layout.createSequentialGroup()
		                                                                                .addComponent(
		                                                                                        jLabelTipoArcoSemplice)
		                                                                                .addPreferredGap(
		                                                                                        javax.swing.LayoutStyle.ComponentPlacement.RELATED)
		                                                                                .addComponent(
		                                                                                        jComboBoxTipoArcoSemplice,
		                                                                                        0,
		                                                                                        javax.swing.GroupLayout.DEFAULT_SIZE,
		                                                                                        Short.MAX_VALUE))
		                                                                .addGroup(
		                                                                        javax.swing.GroupLayout.Alignment.LEADING,
		                                                                        layout.createSequentialGroup()
		                                                                                .addComponent(
		                                                                                        jLabelIDTipoCodice)
		                                                                                .addPreferredGap(
		                                                                                        javax.swing.LayoutStyle.ComponentPlacement.RELATED)
		                                                                                .addComponent(
		                                                                                        jComboBoxTipiCodice,
		                                                                                        0,
		                                                                                        javax.swing.GroupLayout.DEFAULT_SIZE,
		                                                                                        Short.MAX_VALUE)))
		                                                .addPreferredGap(
		                                                        javax.swing.LayoutStyle.ComponentPlacement.RELATED)
		                                                .addGroup(
		                                                        layout.createParallelGroup(
		                                                                javax.swing.GroupLayout.Alignment.LEADING,
		                                                                false)
		                                                                .addGroup(
		                                                                        layout.createSequentialGroup()
		                                                                                .addComponent(
		                                                                                        jLabelTipoArcoDoppio)
		                                                                                .addPreferredGap(
		                                                                                        javax.swing.LayoutStyle.ComponentPlacement.RELATED)
		                                                                                .addComponent(
		                                                                                        jComboBoxTipoArcoDoppio,
		                                                                                        javax.swing.GroupLayout.PREFERRED_SIZE,
		                                                                                        200,
		                                                                                        javax.swing.GroupLayout.PREFERRED_SIZE))
		                                                                .addGroup(
		                                                                        layout.createSequentialGroup()
		                                                                                .addComponent(
		                                                                                        jLabelTipoStazione)
		                                                                                .addPreferredGap(
		                                                                                        javax.swing.LayoutStyle.ComponentPlacement.RELATED)
		                                                                                .addComponent(
		                                                                                        jComboBoxTipoStazione,
		                                                                                        0,
		                                                                                        javax.swing.GroupLayout.DEFAULT_SIZE,
		                                                                                        Short.MAX_VALUE)))))
                .addContainerGap()));
		layout.setVerticalGroup(layout.createParallelGroup(
		        javax.swing.GroupLayout.Alignment.LEADING).addGroup(
		        javax.swing.GroupLayout.Alignment.TRAILING,
		        layout.createSequentialGroup()
		                .addContainerGap()
		                .addComponent(jLabelFile)
		                .addPreferredGap(
		                        javax.swing.LayoutStyle.ComponentPlacement.RELATED)
		                .addGroup(
		                        layout.createParallelGroup(
		                                javax.swing.GroupLayout.Alignment.BASELINE)
		                                .addComponent(jButtonApri)
		                                .addComponent(
		                                        jTextFileName,
		                                        javax.swing.GroupLayout.PREFERRED_SIZE,
		                                        javax.swing.GroupLayout.DEFAULT_SIZE,
		                                        javax.swing.GroupLayout.PREFERRED_SIZE))
		                .addPreferredGap(
		                        javax.swing.LayoutStyle.ComponentPlacement.RELATED)
		                .addGroup(
		                        layout.createParallelGroup(
		                                javax.swing.GroupLayout.Alignment.BASELINE)
		                                .addComponent(jLabelIDTipoCodice)
		                                .addComponent(
		                                        jComboBoxTipiCodice,
		                                        javax.swing.GroupLayout.PREFERRED_SIZE,
		                                        javax.swing.GroupLayout.DEFAULT_SIZE,
		                                        javax.swing.GroupLayout.PREFERRED_SIZE))
		                .addPreferredGap(
		                        javax.swing.LayoutStyle.ComponentPlacement.RELATED)
		                .addGroup(
		                        layout.createParallelGroup(
		                                javax.swing.GroupLayout.Alignment.BASELINE)
		                                .addComponent(jLabelTipoArcoSemplice)
		                                .addComponent(jComboBoxTipoArcoSemplice,
		                                        javax.swing.GroupLayout.PREFERRED_SIZE,
		                                        javax.swing.GroupLayout.DEFAULT_SIZE,
		                                        javax.swing.GroupLayout.PREFERRED_SIZE)
		                                .addComponent(jLabelTipoArcoDoppio)
		                                .addComponent(jComboBoxTipoArcoDoppio,
		                                        javax.swing.GroupLayout.PREFERRED_SIZE,
		                                        javax.swing.GroupLayout.DEFAULT_SIZE,
		                                        javax.swing.GroupLayout.PREFERRED_SIZE))
		                .addPreferredGap(
		                        javax.swing.LayoutStyle.ComponentPlacement.RELATED)
		                .addGroup(
		                        layout.createParallelGroup(
		                                javax.swing.GroupLayout.Alignment.BASELINE)
		                                .addComponent(jLabelTipoLocalita)
		                                .addComponent(jComboBoxTipoLocalita,
		                                        javax.swing.GroupLayout.PREFERRED_SIZE,
		                                        javax.swing.GroupLayout.DEFAULT_SIZE,
		                                        javax.swing.GroupLayout.PREFERRED_SIZE)
		                                .addComponent(jLabelTipoStazione)
		                                .addComponent(jComboBoxTipoStazione,
		                                        javax.swing.GroupLayout.PREFERRED_SIZE,
		                                        javax.swing.GroupLayout.DEFAULT_SIZE,
		                                        javax.swing.GroupLayout.PREFERRED_SIZE))
		                .addPreferredGap(
		                        javax.swing.LayoutStyle.ComponentPlacement.RELATED)
		                .addGroup(
		                        layout.createParallelGroup(
		                                javax.swing.GroupLayout.Alignment.BASELINE)
		                                .addComponent(jLabelGestore)
		                                .addComponent(jComboBoxGestore,
		                                        javax.swing.GroupLayout.PREFERRED_SIZE,
		                                        javax.swing.GroupLayout.DEFAULT_SIZE,
		                                        javax.swing.GroupLayout.PREFERRED_SIZE))
		                .addPreferredGap(
		                        javax.swing.LayoutStyle.ComponentPlacement.RELATED,
		                        javax.swing.GroupLayout.DEFAULT_SIZE,
		                        Short.MAX_VALUE)
		                .addGroup(
		                        layout.createParallelGroup(
		                                javax.swing.GroupLayout.Alignment.BASELINE)
		                                .addComponent(jButtonAnnulla)
		                                .addComponent(jButtonOK)).addContainerGap()));

		// Sizes the window to the layout's preferred sizes; the saved values restored afterwards
		// in the constructor are applied on top of this.
		pack();
	}

	/**
	 * Common exit path for Cancel, OK and window closing, which pass null since the event is not
	 * read. It saves the widget values under the frame key, releases the interface, and only hides
	 * the window rather than disposing it.
	 */
	private void jButtonAnnullaActionPerformed(java.awt.event.ActionEvent evt) {
		Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi
		        .get("ImportaInfrastrutturaDaTeorico");
		SalvataggiFrame.salva(this, valoriSalvati);

		InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
		this.setVisible(false);
	}

	/**
	 * Does nothing and leaves the dialog open when the path field is empty. Otherwise it maps each
	 * combo selection back to its object through the maps built by refresh and resolves the
	 * manager name to an id for the current code type. It takes the first station load factor as
	 * the default, builds the parser and starts it, then closes through the Cancel handler.
	 */
	private void jButtonOKActionPerformed(java.awt.event.ActionEvent evt) {

		if (!jTextFileName.getText().equals("")) {
			// The combo strings are exactly the map keys inserted by refresh, so each lookup
			// returns the object whose description was shown.
			String s = jComboBoxTipoArcoSemplice.getSelectedItem().toString();
			IDatiTipoDiArco tipoArcoSemplice = mapTipiArco.get(s);

			s = jComboBoxTipoArcoDoppio.getSelectedItem().toString();
			IDatiTipoDiArco tipoArcoDoppio = mapTipiArco.get(s);

			s = jComboBoxTipoLocalita.getSelectedItem().toString();
			IDatiTipoDiLocalita tipoLocalita = mapTipiLocalita.get(s);

			s = jComboBoxGestore.getSelectedItem().toString();
			int idGestore = datiGestori.cercaIDGestore(idTipoCodiceSelezionato,
			        s);

			// The first entry of the station load factor list serves as the default for the
			// import; a null entry stops the import with a warning and keeps the dialog open so
			// the user can retry.
			IDatiStationLoadFactor stationLoadFactorDefault = interfacciaOrario
			        .getDatiComuni().getStationLoadFactor()
			        .getListaStationLoadFactor().get(0);

			if (stationLoadFactorDefault == null) {
				TrenoOptionPane
				        .showMessageDialog(
				                this,
				                testi
				                        .getString("ImportaInfrastrutturaDaTeorico.stationLoadFactorNonDefiniti"),
				                "", javax.swing.JOptionPane.WARNING_MESSAGE);
				return;
			}

			// The parser gets the connector, texts, scenario id, selected code type id, both arc
			// types, the locality type, the default station load factor, the literal 0 and the
			// manager id, in that order.
			RailMLTimetableInfrastructure timetableParser = new RailMLTimetableInfrastructure(
			        con, testi, trenoBase.datiScenario.idScenario,
			        idTipoCodiceSelezionato, tipoArcoSemplice, tipoArcoDoppio,
			        tipoLocalita, stationLoadFactorDefault, 0, idGestore);

			// Parsing is started with the path from the text field, and the dialog then closes
			// right away through the Cancel handler.
			timetableParser.threadParse(jTextFileName.getText());

			jButtonAnnullaActionPerformed(null);
		}
	}

	/**
	 * Lets the user pick one XML file. Only the "xml" filter is offered, with no "all files"
	 * choice. The chooser opens in the saved "Directory" when there is one, and on approval stores
	 * the file's parent folder back under that key and writes the absolute path into the text
	 * field. Cancelling the chooser leaves the field unchanged.
	 */
	private void jButtonApriActionPerformed(java.awt.event.ActionEvent evt) {

		JFileChooser jfc = new JFileChooser();
		jfc.setAcceptAllFileFilterUsed(false);
		jfc.setDialogTitle(testi.getString("ImportaInfrastrutturaDaTeorico.finestraApri"));
		jfc.setDialogType(JFileChooser.OPEN_DIALOG);

		jfc.setMultiSelectionEnabled(false);
		jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);

		FileFilter filter = new SimpleFilter("xml");
		jfc.setFileFilter(filter);

		if (TrenoMain.defaultData.salvataggi
		        .get("ImportaInfrastrutturaDaTeorico").get("Directory") != null) {
			jfc.setCurrentDirectory((File) TrenoMain.defaultData.salvataggi
			        .get("ImportaInfrastrutturaDaTeorico").get("Directory"));
		}

		// A null parent makes the chooser open without being tied to this frame.
		int response = jfc.showOpenDialog(null);

		if (response == JFileChooser.APPROVE_OPTION) {
			File file = jfc.getSelectedFile();

			TrenoMain.defaultData.salvataggi.get(
			        "ImportaInfrastrutturaDaTeorico").put("Directory",
			        jfc.getSelectedFile().getParentFile());

			jTextFileName.setText(file.getAbsolutePath());
		}
	}

	/**
	 * Ignores events until the constructor has filled the combo. After that, the selected index
	 * picks the matching DatiTipoCodice because the list and combo share one order; for example
	 * index 2 gives the third code type. Then refresh rebuilds every dependent combo for it.
	 */
	private void jComboBoxTipiCodiceItemStateChanged(ItemEvent evt) {

		if (!inizializzato) {
			return;
		}

		DatiTipoCodice datiTipoCodice = listaDatiTipoCodice
		        .get(jComboBoxTipiCodice.getSelectedIndex());
		idTipoCodiceSelezionato = datiTipoCodice.idTipoCodice;

		refresh();
	}

	private void formWindowClosing(java.awt.event.WindowEvent evt) {
		// Closing the window follows the same path as Cancel, so the saved values and the
		// interface release happen either way.
		jButtonAnnullaActionPerformed(null);
	}

	/**
	 * Rebuilds the arc and locality maps with descriptions written for the selected code type,
	 * then refills all five dependent combos. Clearing and refilling drops any earlier choice, and
	 * each non-empty combo ends up on its first item. It returns without changes until the
	 * constructor has finished filling the code type combo.
	 */
	private void refresh() {

		if (!inizializzato) {
			return;
		}

		jComboBoxTipoArcoSemplice.removeAllItems();
		jComboBoxTipoArcoDoppio.removeAllItems();

		// The code type object is looked up by id so that every description below is produced in
		// that code type's wording.
		IDatiTipoCodice tipoCodice = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceDaId(idTipoCodiceSelezionato);
		// Case-insensitive order sorts keys ignoring case: descriptions "b", "A" and "c" come out
		// as "A", "b", "c" in the combos.
		mapTipiArco = new TreeMap<String, IDatiTipoDiArco>(String.CASE_INSENSITIVE_ORDER);
		for (IDatiTipoDiArco dtda : interfacciaOrario.getDatiComuni().getTipiDiArco().getTipiDiArcoOrdinati()) {
			mapTipiArco.put(dtda.getDescrizione(tipoCodice), dtda);
		}
		mapTipiLocalita = new TreeMap<String, IDatiTipoDiLocalita>(String.CASE_INSENSITIVE_ORDER);
		for (IDatiTipoDiLocalita dtdl : interfacciaOrario.getDatiComuni().getTipiDiLocalita().getTipiDiLocalitaOrdinati()) {
			mapTipiLocalita.put(dtdl.getDescrizione(tipoCodice), dtdl);
		}

		// Both arc combos get the same sorted list, so the simple and double arc types are chosen
		// from identical options.
		for (String s : mapTipiArco.keySet()) {
			jComboBoxTipoArcoSemplice.addItem(s);
			jComboBoxTipoArcoDoppio.addItem(s);
		}

		jComboBoxTipoLocalita.removeAllItems();
		jComboBoxTipoStazione.removeAllItems();

		// The station combo is filled from the same locality type descriptions as the locality
		// combo.
		for (String s : mapTipiLocalita.keySet()) {
			jComboBoxTipoLocalita.addItem(s);
			jComboBoxTipoStazione.addItem(s);
		}

		jComboBoxGestore.removeAllItems();
		// Manager names depend on the code type, which is why this list is rebuilt on every
		// refresh; OK resolves the chosen name with the same idTipoCodiceSelezionato.
		for (String s : datiGestori.elencaGestoriIM(idTipoCodiceSelezionato)) {
			jComboBoxGestore.addItem(s);
		}
	}

	/**
	 * Left empty: timetable refresh notifications do not touch this dialog, and its combos change
	 * only when the code type changes.
	 */
	@Override
	public void dataRefreshed(DataRefreshedList dataRefreshedList) {
	}

	/**
	 * Left empty: nothing in this dialog reacts to this call.
	 */
	@Override
	public void aggiornaBottoneSalva() {

	}

	// Variables declaration - do not modify
	javax.swing.JButton jButtonAnnulla;
	javax.swing.JButton jButtonApri;
	javax.swing.JButton jButtonOK;
	private javax.swing.JComboBox<String> jComboBoxGestore;
	/**
	 * Its items follow listaDatiTipoCodice one to one, which the item handler relies on when it
	 * indexes that list.
	 */
	javax.swing.JComboBox<String> jComboBoxTipiCodice;
	private javax.swing.JComboBox<String> jComboBoxTipoArcoDoppio;
	private javax.swing.JComboBox<String> jComboBoxTipoArcoSemplice;
	private javax.swing.JComboBox<String> jComboBoxTipoLocalita;
	/**
	 * Holds locality type descriptions, filled by refresh alongside the locality combo.
	 */
	private javax.swing.JComboBox<String> jComboBoxTipoStazione;
	javax.swing.JLabel jLabelFile;
	javax.swing.JLabel jLabelGestore;
	javax.swing.JLabel jLabelIDTipoCodice;
	javax.swing.JLabel jLabelTipoArcoDoppio;
	javax.swing.JLabel jLabelTipoArcoSemplice;
	javax.swing.JLabel jLabelTipoLocalita;
	javax.swing.JLabel jLabelTipoStazione;
	/**
	 * Holds the absolute path set by the file chooser; when it is empty the OK handler does
	 * nothing.
	 */
	javax.swing.JTextField jTextFileName;
	// End of variables declaration

}
