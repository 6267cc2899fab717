package com.cymelia.orarioTabellare;

import com.michaelbaranov.microba.calendar.DatePicker;
import com.michaelbaranov.microba.calendar.VetoPolicy;
import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.CheckBoxList;
import com.cymelia.fondamentali.CustomVetoPolicy;
import com.cymelia.fondamentali.ExcelAdapter;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.SimpleFilter;
import com.cymelia.fondamentali.comboBoxModels.GruppoCollezioniComboBoxModel;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.motoreOrario.viste.DatiPercorso;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiCollezione;
import com.cymelia.strutture.DatiCorridoioArco;
import com.cymelia.strutture.DatiGruppoCollezioni;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiCorridoio;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.TimeInterval;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyVetoException;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;

/**
 * Viste tabellari degli orari
 */
public class OrarioTabellare extends TrenoFrame implements AcceleratedWindow, TimetableRefreshable
{

	/**
	 * Source of scenario data (start and end dates, description, hash, day intervals) and of the
	 * "OrarioTabellare" stored-values map used for persistence and for remembered file locations.
	 */
	private TrenoBase trenoBase;
	/**
	 * Obtained from InterfacciaOrarioFactory for this window in the constructor and released in
	 * formWindowClosing; every infrastructure, rolling stock, family, train and view query in this
	 * class goes through it.
	 */
	private InterfacciaOrario interfacciaOrario;
	private ResourceBundle testi;
	/**
	 * Selected code type; it is null until the constructor assigns the mandatory default, and
	 * aggiornaListe does nothing while it is null. Category labels in the filter list are the
	 * descriptions for this type.
	 */
	private IDatiTipoCodice tipoCodice = null;
	/**
	 * Id of the corridor whose arcs are loaded in the selection model; it starts at 0, and the
	 * corridor handler reloads only when the id looked up from the combo differs from it.
	 */
	private int idCorridoioSelezionato;
	private Map<Integer, DatiLocalita> mapLocalita;
	private Map<Integer, DatiArco> mapArchi;
	private Map<Integer, IDatiCorridoio> mapCorridoi;
	/**
	 * Arcs of the selected corridor in order; a corridor of n arcs has n+1 places, indexed 0..n in
	 * the selection model. It stays null until the corridor handler first loads a corridor, and
	 * both table generation and setTableModel read it.
	 */
	private LinkedList<DatiCorridoioArco> corridoioSelezionato;
	/**
	 * Holds, for each place of the loaded corridor, whether its arrival and its departure are
	 * selected; it supplies the rows and arcs for generation and the place lists written to
	 * templates and stored values.
	 */
	private SelezioneLocalitaCorridoioTM selezioneLocalitaCorridoioTM;
	/**
	 * Model of the timetable table; setTableModel hands it rows, per-train routes and train order,
	 * and the CSV export reads its lines from it.
	 */
	private OrarioTabellareTM orarioTabellareTM;
	private Map<Integer, DatiCollezione> mapCollezioni;
	/**
	 * Allowed category ids; filtriSoddisfatti keeps a train only if its category is here. It is
	 * replaced by caricaDati and by template loading, and the checkbox listeners read it through
	 * the field, so they always work on the current set.
	 */
	private Set<Integer> categoriePermesse;
	/**
	 * Allowed collection ids, which may also hold null; no checkbox maps to null, so a null entry
	 * survives edits made through the list.
	 */
	private Set<Integer> collezioniPermesse;
	/**
	 * Allowed family ids, where null stands for trains without a family and is toggled by the
	 * first checkbox of the family list.
	 */
	private Set<Integer> famigliePermesse;
	/**
	 * Set to true only after the combos are filled; until then the combo handlers return at once,
	 * because addItem and setSelectedItem during construction fire their listeners before the data
	 * they need is ready.
	 */
	private boolean inizializzato = false;
	/**
	 * Combo model of collection groups plus a custom entry; it is rebuilt whenever collections or
	 * groups change.
	 */
	private GruppoCollezioniComboBoxModel gruppoCollezioniModel;
	/**
	 * Collection checkboxes keyed by collection id, rebuilt by aggiornaListaCollezione and used by
	 * the group combo to tick the checkboxes of a group's collections.
	 */
	private LinkedHashMap<Integer, JCheckBox> mapCheckboxCollezioni;
	/**
	 * Reentrancy flag between the group combo and the collection checkboxes: while a group is
	 * applied, checkbox listeners must not reset the combo to the custom entry, and while they
	 * reset it the combo handler must not reapply a group.
	 */
	private boolean isSelectingGroupOfCollections = false;
	/**
	 * Arc ids used for the last generated table; it is null until the generate button first runs,
	 * and dataRefreshed reuses it to requery only changed trains or families.
	 */
	private Set<Integer> setArchi;
	/**
	 * Table rows in corridor index order, one per selected arrival or departure, each holding the
	 * place, the arc it uses and whether it is an arrival.
	 */
	private LinkedList<LocalitaDato> righeTabella;

	private ButtonGroup buttonGroup;
	private DatePicker datePicker1;
	private JButton jButtonCaricaTemplate;
	private JButton jButtonEsportaCSV;
	private JButton jButtonListaTreni;
	private JButton jButtonSalvaTemplate;
	private JCheckBox jCheckBoxMostraOrigineDestinazione;
	private JCheckBox jCheckBoxMostraSecondi;
	private JComboBox<String> jComboBoxCorridoi;
	private JComboBox jComboBoxGruppoCollezioni;
	private JComboBox<String> jComboBoxTipiCodice;
	private JLabel jLabel2;
	private JLabel jLabelCSVSeparator;
	private JLabel jLabelCorridoio;
	private JLabel jLabelData;
	private JLabel jLabelFiltroCategoria;
	private JLabel jLabelFiltroCollezione;
	private JLabel jLabelFiltroFamiglia;
	private JLabel jLabelTipoCodice;
	private JList<JCheckBox> jListCategoria;
	private JList<JCheckBox> jListCollezione;
	private JList<JCheckBox> jListFamiglia;
	private JPanel jPanel1;
	private JPanel jPanel2;
	private JPanel jPanel3;
	private JPanel jPanel4;
	private JPanel jPanel5;
	private JPanel jPanel6;
	private JRadioButton jRadioButtonDirezioneInversa;
	private JRadioButton jRadioButtonDirezioneNormale;
	private JScrollPane jScrollPane1;
	private JScrollPane jScrollPane2;
	private JScrollPane jScrollPane3;
	private JScrollPane jScrollPane4;
	private JScrollPane jScrollPane5;
	private JSplitPane jSplitPane1;
	private JTabbedPane jTabbedPane1;
	private JTable jTableOrarioTabellare;
	private JTable jTableSelezioni;
	private JTextField jTextFieldCSVSeparator;

	/**
	 * Builds only the Swing components; none of the data fields, models or stored values are set
	 * up.
	 */
	public OrarioTabellare()
	{
		initComponents();
	}

	/**
	 * Builds the window in a fixed order: check the text bundle, get the timetable interface,
	 * create the models the components need, build the components, localise the labels, fill the
	 * corridor and code-type combos, then restore saved state and run the combo handlers once.
	 */
	public OrarioTabellare(TrenoBase tb)
	{
		trenoBase = tb;
		try
		{
			testi = ResourceBundle.getBundle("com.cymelia.orarioTabellare.testi", TrenoMain.lingua);
			// The bundle must exist and its VersioneProgramma entry must equal
			// TrenoMain.versioneProgramma; otherwise System.exit(0) ends the whole program, not
			// just this window.
			if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma))
			{
				System.exit(0);
			}
		} catch (MissingResourceException e)
		{
			System.exit(0);
		}

		// Passing this registers the window as the refresh target, so dataRefreshed receives the
		// change notifications; formWindowClosing releases it.
		interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);

		mapLocalita = interfacciaOrario.getInfrastruttura().mapLocalita();
		mapArchi = interfacciaOrario.getInfrastruttura().mapArchi();

		// Both table models must exist before initComponents, which installs them on the two
		// tables.
		selezioneLocalitaCorridoioTM = new SelezioneLocalitaCorridoioTM(testi);
		orarioTabellareTM = new OrarioTabellareTM(testi, interfacciaOrario);
		gruppoCollezioniModel = GruppoCollezioniComboBoxModel.creaNuovo(
				interfacciaOrario.getRotabili().mapGruppiCollezioni().values(),
				testi.getString("OrarioTabellare.gruppoCollezioniCustom"));

		initComponents();

		// Replaces the placeholder items set by initComponents with the collection-group model
		// built above.
		jComboBoxGruppoCollezioni.setModel(gruppoCollezioniModel);
		// This format is also used to write and parse dates in templates and in the stored values,
		// so changing it means previously saved dates would no longer parse.
		datePicker1.setDateFormat(new SimpleDateFormat("dd/MM/yyyy"));
		datePicker1.setShowNoneButton(false);
		// Columns keep their own widths and the table scrolls horizontally instead of shrinking
		// every column to fit the view.
		jTableOrarioTabellare.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

		setTitle(testi.getString("OrarioTabellare.titolo"));
		jLabelCorridoio.setText(testi.getString("OrarioTabellare.corridoio"));
		jLabelData.setText(testi.getString("OrarioTabellare.data"));
		jLabelTipoCodice.setText(testi.getString("Generic.tipoCodice"));
		jRadioButtonDirezioneNormale.setText(testi.getString("OrarioTabellare.direzioneNormale"));
		jRadioButtonDirezioneInversa.setText(testi.getString("OrarioTabellare.direzioneInversa"));
		jButtonListaTreni.setText(testi.getString("OrarioTabellare.genera"));
		jTabbedPane1.setTitleAt(0, testi.getString("OrarioTabellare.arriviPartenze"));
		jTabbedPane1.setTitleAt(1, testi.getString("OrarioTabellare.filtri"));
		jLabelFiltroCategoria.setText(testi.getString("OrarioTabellare.filtraPerCategoria"));
		jLabelFiltroCollezione.setText(testi.getString("OrarioTabellare.filtraPerCollezione"));
		jLabelFiltroFamiglia.setText(testi.getString("OrarioTabellare.filtraPerFamiglia"));
		jButtonEsportaCSV.setText(testi.getString("OrarioTabellare.esportaCSV"));
		jButtonSalvaTemplate.setText(testi.getString("OrarioTabellare.salvaTemplate"));
		jButtonCaricaTemplate.setText(testi.getString("OrarioTabellare.caricaTemplate"));
		jCheckBoxMostraOrigineDestinazione.setText(testi.getString("OrarioTabellare.mostraOrigineDestinazione"));
		jCheckBoxMostraSecondi.setText(testi.getString("OrarioTabellare.mostraSecondi"));
		jLabelCSVSeparator.setText(testi.getString("OrarioTabellare.sepratoreCSV"));

		mapCorridoi = interfacciaOrario.getInfrastruttura().mapCorridoi();
		mapCollezioni = interfacciaOrario.getRotabili().mapCollezioni();

		// tipoCodice is still null here, so this call returns without building the filter lists;
		// they are built by the code-type handler that runs later in the constructor.
		aggiornaListe();

		// The combo holds only corridor names, sorted case-insensitively; the corridor handler
		// maps the chosen name back to an id by scanning mapCorridoi.
		LinkedList<String> temp = new LinkedList();
		Iterator<IDatiCorridoio> icr = mapCorridoi.values().iterator();
		while (icr.hasNext())
		{
			IDatiCorridoio dc = icr.next();
			temp.add(dc.getNomeCorridoio());
		}
		Collections.sort(temp, String.CASE_INSENSITIVE_ORDER);
		jComboBoxCorridoi.removeAllItems();
		for (String s : temp)
		{
			jComboBoxCorridoi.addItem(s);
		}
		jComboBoxTipiCodice.removeAllItems();
		// Starts from the default mandatory code type and preselects its description while the
		// combo is filled; the handler later resolves the selected description back to a type by
		// name.
		tipoCodice = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceObbligatorioDefault();
		Iterator<IDatiTipoCodice> idtc = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice().iterator();
		while (idtc.hasNext())
		{
			IDatiTipoCodice dtc = idtc.next();
			jComboBoxTipiCodice.addItem(dtc.getDescrizione());
			if (dtc.equals(tipoCodice))
			{
				jComboBoxTipiCodice.setSelectedItem(dtc.getDescrizione());
			}
		}
		// The flag is raised before caricaDati so that restoring the code type and corridor
		// through setSelectedItem runs the handlers; caricaDati assigns the filter sets before
		// those selections, so aggiornaListe finds them non-null.
		inizializzato = true;
		caricaDati();

		new ExcelAdapter(jTableOrarioTabellare);
		new ExcelAdapter(jTableSelezioni);

		// Called directly because setSelectedItem fires no event when the item does not change.
		// The first call sets the code type on both models and builds the three filter lists; the
		// second loads the corridor unless its id already equals idCorridoioSelezionato.
		jComboBoxTipiCodiceItemStateChanged(null);
		jComboBoxCorridoiActionPerformed(null);

	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 * WARNING: Do NOT modify this code. The content of this method is always
	 * regenerated by the Form Editor.
	 */
	private void initComponents()//GEN-BEGIN:initComponents
	{

		buttonGroup = new javax.swing.ButtonGroup();
		jLabel2 = new javax.swing.JLabel();
		jSplitPane1 = new javax.swing.JSplitPane();
		jPanel1 = new javax.swing.JPanel();
		jScrollPane2 = new javax.swing.JScrollPane();
		jTableOrarioTabellare = new javax.swing.JTable();
		jPanel2 = new javax.swing.JPanel();
		jComboBoxTipiCodice = new javax.swing.JComboBox<>();
		jLabelTipoCodice = new javax.swing.JLabel();
		jLabelData = new javax.swing.JLabel();
		jComboBoxCorridoi = new javax.swing.JComboBox<>();
		jLabelCorridoio = new javax.swing.JLabel();
		jButtonListaTreni = new javax.swing.JButton();
		jRadioButtonDirezioneNormale = new javax.swing.JRadioButton();
		jRadioButtonDirezioneInversa = new javax.swing.JRadioButton();
		datePicker1 = new com.michaelbaranov.microba.calendar.DatePicker();
		jTabbedPane1 = new javax.swing.JTabbedPane();
		jScrollPane1 = new javax.swing.JScrollPane();
		jTableSelezioni = new javax.swing.JTable();
		jPanel3 = new javax.swing.JPanel();
		jPanel4 = new javax.swing.JPanel();
		jLabelFiltroCategoria = new javax.swing.JLabel();
		jScrollPane4 = new javax.swing.JScrollPane();
		jListCategoria = new com.cymelia.fondamentali.CheckBoxList();
		jPanel5 = new javax.swing.JPanel();
		jLabelFiltroCollezione = new javax.swing.JLabel();
		jScrollPane3 = new javax.swing.JScrollPane();
		jListCollezione = new com.cymelia.fondamentali.CheckBoxList();
		jComboBoxGruppoCollezioni = new javax.swing.JComboBox();
		jPanel6 = new javax.swing.JPanel();
		jLabelFiltroFamiglia = new javax.swing.JLabel();
		jScrollPane5 = new javax.swing.JScrollPane();
		jListFamiglia = new com.cymelia.fondamentali.CheckBoxList();
		jButtonEsportaCSV = new javax.swing.JButton();
		jButtonSalvaTemplate = new javax.swing.JButton();
		jButtonCaricaTemplate = new javax.swing.JButton();
		jCheckBoxMostraSecondi = new javax.swing.JCheckBox();
		jCheckBoxMostraOrigineDestinazione = new javax.swing.JCheckBox();
		jLabelCSVSeparator = new javax.swing.JLabel();
		jTextFieldCSVSeparator = new javax.swing.JTextField();

		jLabel2.setText("jLabel2");

		// Closing disposes the window, and the listener below first releases the timetable
		// interface and saves the settings.
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		addWindowListener(new java.awt.event.WindowAdapter()
		{
			@Override
			public void windowClosing(java.awt.event.WindowEvent evt)
			{
				formWindowClosing(evt);
			}
		});

		jSplitPane1.setDividerLocation(250);

		jScrollPane2.setBorder(javax.swing.BorderFactory.createEtchedBorder());

		jTableOrarioTabellare.setModel(orarioTabellareTM);
		jScrollPane2.setViewportView(jTableOrarioTabellare);

		javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
		jPanel1.setLayout(jPanel1Layout);
		jPanel1Layout.setHorizontalGroup(
				jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(jPanel1Layout.createSequentialGroup()
								.addGap(0, 0, 0)
								.addComponent(jScrollPane2))
		);
		jPanel1Layout.setVerticalGroup(
				jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addComponent(jScrollPane2, javax.swing.GroupLayout.DEFAULT_SIZE, 754, Short.MAX_VALUE)
		);

		jSplitPane1.setRightComponent(jPanel1);

		jComboBoxTipiCodice.addItemListener(new java.awt.event.ItemListener()
		{
			@Override
			public void itemStateChanged(java.awt.event.ItemEvent evt)
			{
				jComboBoxTipiCodiceItemStateChanged(evt);
			}
		});

		jLabelTipoCodice.setText("jLabelTC");

		jLabelData.setText("jLabelData");

		jComboBoxCorridoi.addActionListener(new java.awt.event.ActionListener()
		{
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				jComboBoxCorridoiActionPerformed(evt);
			}
		});

		jLabelCorridoio.setText("jLabelCorridoio");

		jButtonListaTreni.setText("jButton1");
		jButtonListaTreni.addActionListener(new java.awt.event.ActionListener()
		{
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				jButtonListaTreniActionPerformed(evt);
			}
		});

		buttonGroup.add(jRadioButtonDirezioneNormale);
		// Normal direction is the default until caricaDati restores the stored choice.
		jRadioButtonDirezioneNormale.setSelected(true);
		jRadioButtonDirezioneNormale.setText("jRadioButton1");

		buttonGroup.add(jRadioButtonDirezioneInversa);
		jRadioButtonDirezioneInversa.setText("jRadioButton2");

		jScrollPane1.setBorder(javax.swing.BorderFactory.createEtchedBorder());

		jTableSelezioni.setModel(selezioneLocalitaCorridoioTM);
		jScrollPane1.setViewportView(jTableSelezioni);

		jTabbedPane1.addTab("tab1", jScrollPane1);

		jPanel3.setLayout(new java.awt.GridLayout(3, 1));

		jLabelFiltroCategoria.setText("jLabel1");

		jScrollPane4.setViewportView(jListCategoria);

		javax.swing.GroupLayout jPanel4Layout = new javax.swing.GroupLayout(jPanel4);
		jPanel4.setLayout(jPanel4Layout);
		jPanel4Layout.setHorizontalGroup(
				jPanel4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(jPanel4Layout.createSequentialGroup()
								.addContainerGap()
								.addGroup(jPanel4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
										.addComponent(jScrollPane4, javax.swing.GroupLayout.DEFAULT_SIZE, 214, Short.MAX_VALUE)
										.addGroup(jPanel4Layout.createSequentialGroup()
												.addComponent(jLabelFiltroCategoria)
												.addGap(0, 0, Short.MAX_VALUE)))
								.addContainerGap())
		);
		jPanel4Layout.setVerticalGroup(
				jPanel4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(jPanel4Layout.createSequentialGroup()
								.addContainerGap()
								.addComponent(jLabelFiltroCategoria)
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(jScrollPane4, javax.swing.GroupLayout.DEFAULT_SIZE, 64, Short.MAX_VALUE)
								.addContainerGap())
		);

		jPanel3.add(jPanel4);

		jLabelFiltroCollezione.setText("jLabel3");

		jScrollPane3.setViewportView(jListCollezione);

		jComboBoxGruppoCollezioni.setModel(new javax.swing.DefaultComboBoxModel<>(new String[]
				{
						"Item 1", "Item 2", "Item 3", "Item 4"
				}));
		jComboBoxGruppoCollezioni.addActionListener(new java.awt.event.ActionListener()
		{
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				jComboBoxGruppoCollezioniActionPerformed(evt);
			}
		});

		javax.swing.GroupLayout jPanel5Layout = new javax.swing.GroupLayout(jPanel5);
		jPanel5.setLayout(jPanel5Layout);
		jPanel5Layout.setHorizontalGroup(
				jPanel5Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(jPanel5Layout.createSequentialGroup()
								.addContainerGap()
								.addGroup(jPanel5Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
										.addComponent(jScrollPane3, javax.swing.GroupLayout.DEFAULT_SIZE, 214, Short.MAX_VALUE)
										.addGroup(jPanel5Layout.createSequentialGroup()
												.addComponent(jLabelFiltroCollezione)
												.addGap(18, 18, 18)
												.addComponent(jComboBoxGruppoCollezioni, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
								.addContainerGap())
		);
		jPanel5Layout.setVerticalGroup(
				jPanel5Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(jPanel5Layout.createSequentialGroup()
								.addContainerGap()
								.addGroup(jPanel5Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
										.addComponent(jLabelFiltroCollezione)
										.addComponent(jComboBoxGruppoCollezioni, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(jScrollPane3, javax.swing.GroupLayout.DEFAULT_SIZE, 58, Short.MAX_VALUE)
								.addContainerGap())
		);

		jPanel3.add(jPanel5);

		jLabelFiltroFamiglia.setText("jLabel4");

		jScrollPane5.setViewportView(jListFamiglia);

		javax.swing.GroupLayout jPanel6Layout = new javax.swing.GroupLayout(jPanel6);
		jPanel6.setLayout(jPanel6Layout);
		jPanel6Layout.setHorizontalGroup(
				jPanel6Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(jPanel6Layout.createSequentialGroup()
								.addContainerGap()
								.addGroup(jPanel6Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
										.addGroup(jPanel6Layout.createSequentialGroup()
												.addComponent(jLabelFiltroFamiglia)
												.addGap(0, 0, Short.MAX_VALUE))
										.addComponent(jScrollPane5, javax.swing.GroupLayout.DEFAULT_SIZE, 214, Short.MAX_VALUE))
								.addContainerGap())
		);
		jPanel6Layout.setVerticalGroup(
				jPanel6Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(jPanel6Layout.createSequentialGroup()
								.addContainerGap()
								.addComponent(jLabelFiltroFamiglia)
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(jScrollPane5, javax.swing.GroupLayout.DEFAULT_SIZE, 64, Short.MAX_VALUE)
								.addContainerGap())
		);

		jPanel3.add(jPanel6);

		jTabbedPane1.addTab("tab2", jPanel3);

		jButtonEsportaCSV.setText("jButton1");
		jButtonEsportaCSV.addActionListener(new java.awt.event.ActionListener()
		{
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				jButtonEsportaCSVActionPerformed(evt);
			}
		});

		jButtonSalvaTemplate.setText("jButton1");
		jButtonSalvaTemplate.addActionListener(new java.awt.event.ActionListener()
		{
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				jButtonSalvaTemplateActionPerformed(evt);
			}
		});

		jButtonCaricaTemplate.setText("jButton2");
		jButtonCaricaTemplate.addActionListener(new java.awt.event.ActionListener()
		{
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				jButtonCaricaTemplateActionPerformed(evt);
			}
		});

		jCheckBoxMostraSecondi.setText("Mostra secondi");

		jCheckBoxMostraOrigineDestinazione.setText("Mostra origine destinazione");

		jLabelCSVSeparator.setText("csv sep");

		// Default CSV separator; the export accepts only a single character.
		jTextFieldCSVSeparator.setText(";");

		javax.swing.GroupLayout jPanel2Layout = new javax.swing.GroupLayout(jPanel2);
		jPanel2.setLayout(jPanel2Layout);
		jPanel2Layout.setHorizontalGroup(
				jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(jPanel2Layout.createSequentialGroup()
								.addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
										.addComponent(jLabelTipoCodice, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
										.addComponent(jLabelData, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
										.addComponent(jLabelCorridoio, javax.swing.GroupLayout.DEFAULT_SIZE, 243, Short.MAX_VALUE)
										.addComponent(jComboBoxCorridoi, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
										.addComponent(jComboBoxTipiCodice, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
										.addComponent(jButtonListaTreni, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
										.addComponent(jRadioButtonDirezioneInversa, javax.swing.GroupLayout.DEFAULT_SIZE, 242, Short.MAX_VALUE)
										.addComponent(jRadioButtonDirezioneNormale, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
										.addComponent(datePicker1, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
										.addComponent(jTabbedPane1, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 239, Short.MAX_VALUE)
										.addComponent(jButtonEsportaCSV, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
										.addComponent(jButtonSalvaTemplate, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
										.addComponent(jButtonCaricaTemplate, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
										.addComponent(jCheckBoxMostraOrigineDestinazione, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
										.addComponent(jCheckBoxMostraSecondi, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
										.addGroup(jPanel2Layout.createSequentialGroup()
												.addComponent(jLabelCSVSeparator)
												.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
												.addComponent(jTextFieldCSVSeparator, javax.swing.GroupLayout.PREFERRED_SIZE, 40, javax.swing.GroupLayout.PREFERRED_SIZE)
												.addGap(0, 0, Short.MAX_VALUE)))
								.addContainerGap())
		);
		jPanel2Layout.setVerticalGroup(
				jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(jPanel2Layout.createSequentialGroup()
								.addComponent(jLabelCorridoio)
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(jComboBoxCorridoi, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(jLabelData)
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(datePicker1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(jLabelTipoCodice)
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(jComboBoxTipiCodice, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(jTabbedPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 346, Short.MAX_VALUE)
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(jCheckBoxMostraSecondi)
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(jCheckBoxMostraOrigineDestinazione)
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(jRadioButtonDirezioneNormale)
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(jRadioButtonDirezioneInversa)
								.addGap(18, 18, 18)
								.addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
										.addComponent(jLabelCSVSeparator)
										.addComponent(jTextFieldCSVSeparator, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
								.addComponent(jButtonListaTreni)
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(jButtonEsportaCSV)
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
								.addComponent(jButtonSalvaTemplate)
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(jButtonCaricaTemplate)
								.addContainerGap())
		);

		jSplitPane1.setLeftComponent(jPanel2);

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(layout.createSequentialGroup()
								.addContainerGap()
								.addComponent(jSplitPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 970, Short.MAX_VALUE)
								.addContainerGap())
		);
		layout.setVerticalGroup(
				layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(layout.createSequentialGroup()
								.addContainerGap()
								.addComponent(jSplitPane1))
		);

		pack();
	}//GEN-END:initComponents

	/**
	 * Maps the selected corridor name to its id by scanning every corridor; with duplicate names
	 * the last one met in the map's iteration order wins. A changed id reloads that corridor's
	 * arcs into the selection model, which then offers that corridor's places.
	 */
	private void jComboBoxCorridoiActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jComboBoxCorridoiActionPerformed
	{//GEN-HEADEREND:event_jComboBoxCorridoiActionPerformed
		if (!inizializzato)
		{
			return;
		}
		if (jComboBoxCorridoi.getSelectedItem() == null)
		{
			return;
		}
		String s = jComboBoxCorridoi.getSelectedItem().toString();
		int i = 0;
		Iterator<Map.Entry<Integer, IDatiCorridoio>> eis = mapCorridoi.entrySet().iterator();
		while (eis.hasNext())
		{
			Map.Entry<Integer, IDatiCorridoio> entry = eis.next();
			if (entry.getValue().getNomeCorridoio().equals(s))
			{
				i = entry.getKey();
			}
		}
		// Reselecting the corridor that is already loaded skips setCorridoio and leaves the
		// selection model untouched.
		if (i != idCorridoioSelezionato)
		{
			idCorridoioSelezionato = i;
			corridoioSelezionato = mapCorridoi.get(idCorridoioSelezionato).getDatiCorridoioArchi();
			selezioneLocalitaCorridoioTM.setCorridoio(corridoioSelezionato, mapLocalita, mapArchi);
		}
	}//GEN-LAST:event_jComboBoxCorridoiActionPerformed

	/**
	 * JComboBox fires this for the deselected and then the selected item, and both calls read the
	 * current selection, so the work runs twice with the same result. The description is resolved
	 * to a type by name and pushed to both models as an id. The filter lists are rebuilt because
	 * category labels depend on the code type.
	 */
	private void jComboBoxTipiCodiceItemStateChanged(java.awt.event.ItemEvent evt)//GEN-FIRST:event_jComboBoxTipiCodiceItemStateChanged
	{//GEN-HEADEREND:event_jComboBoxTipiCodiceItemStateChanged
		if (!inizializzato)
		{
			return;
		}
		if (jComboBoxTipiCodice.getSelectedItem() == null)
		{
			return;
		}
		String s = jComboBoxTipiCodice.getSelectedItem().toString();
		tipoCodice = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceDaNome(s);
		selezioneLocalitaCorridoioTM.setTipoCodice(tipoCodice.getID());
		orarioTabellareTM.setTipoCodice(tipoCodice.getID());
		aggiornaListe();
	}//GEN-LAST:event_jComboBoxTipiCodiceItemStateChanged

	/**
	 * Turns the place selections into table rows and into the arc set to query, then loads every
	 * route on those arcs for the picked day between hours 0 and 24.
	 */
	private void jButtonListaTreniActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jButtonListaTreniActionPerformed
	{//GEN-HEADEREND:event_jButtonListaTreniActionPerformed
		TimeInterval timeInterval = trenoBase.datiScenario.timeIntervalForDateAndHours(datePicker1.getDate(), 0, 24);
		setArchi = new HashSet<>();
		righeTabella = new LinkedList<>();
		// Loops over places, not arcs: n arcs give places 0..n, hence <= size. In normal direction
		// an arrival at place i uses arc i-1 and a departure uses arc i; in reverse an arrival
		// uses inverse arc i and a departure uses inverse arc i-1.
		for (int i = 0; i <= corridoioSelezionato.size(); i++)
		{
			// Reset for each place; it stays -1 when the chosen arc index falls outside 0..size-1,
			// such as an arrival at place 0 in normal direction, and then this selection adds no
			// arc to setArchi.
			int indexCorridoioSelezionato = -1;
			if (selezioneLocalitaCorridoioTM.isSelectedArrivo(i))
			{
				LocalitaDato ld = new LocalitaDato();
				ld.arrivo = true;
				ld.idLocalita = selezioneLocalitaCorridoioTM.getLoc(i);
				if (jRadioButtonDirezioneNormale.isSelected())
				{
					ld.idArco = selezioneLocalitaCorridoioTM.getArco(i - 1);
					if (i > 0)
					{
						indexCorridoioSelezionato = i - 1;
					}
				} else
				{
					ld.idArco = selezioneLocalitaCorridoioTM.getArcoInv(i);
					if (i < corridoioSelezionato.size())
					{
						indexCorridoioSelezionato = i;
					}
				}
				righeTabella.addLast(ld);
			}
			// When a place has both selections, the departure's index overwrites the arrival's, so
			// only the departure's arc and its neighbour are queried for that place.
			if (selezioneLocalitaCorridoioTM.isSelectedPartenza(i))
			{
				LocalitaDato ld = new LocalitaDato();
				ld.arrivo = false;
				ld.idLocalita = selezioneLocalitaCorridoioTM.getLoc(i);
				if (jRadioButtonDirezioneNormale.isSelected())
				{
					ld.idArco = selezioneLocalitaCorridoioTM.getArco(i);
					righeTabella.addLast(ld);
					if (i < corridoioSelezionato.size())
					{
						indexCorridoioSelezionato = i;
					}
				} else
				{
					ld.idArco = selezioneLocalitaCorridoioTM.getArcoInv(i - 1);
					// In reverse direction a departure from the same place as the last row is
					// inserted before that row, so for one place the departure precedes the
					// arrival in list order; in normal direction the arrival row comes first.
					if (!righeTabella.isEmpty() && righeTabella.getLast().idLocalita == ld.idLocalita)
					{
						righeTabella.add(righeTabella.size() - 1, ld);
					} else
					{
						righeTabella.addLast(ld);
					}
					if (i > 0)
					{
						indexCorridoioSelezionato = i - 1;
					}
				}
			}
			// Example, normal direction on arcs 0..2: a departure at place 1 gives index 1 and
			// adds arc 1 and its predecessor arc 0. In reverse, the inverse arc at the index is
			// added together with that of the following arc, which exists only below the last
			// index.
			if (indexCorridoioSelezionato >= 0)
			{
				DatiCorridoioArco dca = corridoioSelezionato.get(indexCorridoioSelezionato);
				DatiCorridoioArco dcaPrec = null;
				DatiCorridoioArco dcaSucc = null;
				if (jRadioButtonDirezioneNormale.isSelected())
				{
					setArchi.add(dca.idArco);
					if (indexCorridoioSelezionato > 0)
					{
						dcaPrec = corridoioSelezionato.get(indexCorridoioSelezionato - 1);
					}
					if (dcaPrec != null)
					{
						setArchi.add(dcaPrec.idArco);
					}
				} else
				{
					setArchi.add(dca.idArcoInverso);
					if (indexCorridoioSelezionato < corridoioSelezionato.size() - 1)
					{
						dcaSucc = corridoioSelezionato.get(indexCorridoioSelezionato + 1);
					}
					if (dcaSucc != null)
					{
						setArchi.add(dcaSucc.idArcoInverso);
					}
				}
			}
		}
		// Routes of all trains crossing any collected arc within the day; setTableModel then
		// filters and orders them and discards the previous table contents.
		Set<DatiPercorso> treniVisualizzati = interfacciaOrario.getViste().getPercorsi(timeInterval, setArchi);

		setTableModel(treniVisualizzati, true);
	}//GEN-LAST:event_jButtonListaTreniActionPerformed

	/**
	 * Builds the per-train route lists and the train order for the table. With reset a new map is
	 * started. Otherwise the map returned by the table model is edited: each incoming train is
	 * removed first so its routes are replaced, and a train that now fails the filters drops out.
	 * The place order along the corridor drives both sorts.
	 */
	private void setTableModel(Set<DatiPercorso> treniVisualizzati, boolean reset)
	{
		HashMap<IDTreno, LinkedList<DatiPercorso>> mapVisualizzazioni = orarioTabellareTM.getVisualizzazioni();
		if (reset)
		{
			mapVisualizzazioni = new HashMap<>();
		} else
		{
			for (DatiPercorso dp : treniVisualizzati)
			{
				mapVisualizzazioni.remove(dp.idTreno);
			}
		}
		for (DatiPercorso dp : treniVisualizzati)
		{
			// Trains failing the category, collection or family filters are left out here, so a
			// checkbox change only affects the next generation or refresh.
			if (filtriSoddisfatti(dp.idTreno))
			{
				LinkedList<DatiPercorso> ldp = mapVisualizzazioni.get(dp.idTreno);
				if (ldp == null)
				{
					ldp = new LinkedList<>();
					mapVisualizzazioni.put(dp.idTreno, ldp);
				}
				ldp.addLast(dp);
			}
		}
		//per ordinare le righe metto in ordine i percorsi. Poi metto in ordine i treni
		LinkedList<Integer> listaLocalitaCorridoio = new LinkedList<>();
		// Builds the corridor's place sequence from each arc's origin plus the last arc's
		// destination, using the forward arcs in both directions: arcs A→B and B→C give [A, B, C]
		// normally and [C, B, A] in reverse, because reverse prepends.
		for (DatiCorridoioArco dca : corridoioSelezionato)
		{
			if (jRadioButtonDirezioneNormale.isSelected())
			{
				listaLocalitaCorridoio.addLast(mapArchi.get(dca.idArco).idLocalitaProvenienza);
			} else
			{
				listaLocalitaCorridoio.addFirst(mapArchi.get(dca.idArco).idLocalitaProvenienza);
			}
		}
		if (jRadioButtonDirezioneNormale.isSelected())
		{
			listaLocalitaCorridoio.addLast(mapArchi.get(corridoioSelezionato.getLast().idArco).idLocalitaDestinazione);
		} else
		{
			listaLocalitaCorridoio.addFirst(mapArchi.get(corridoioSelezionato.getLast().idArco).idLocalitaDestinazione);
		}
		// Each train's routes are sorted along that place sequence; the trains are then ordered by
		// ComparatorePercorso, which sees every train's sorted routes. The train list starts in
		// the hash map's key order.
		OrdinatorePercorso op = new OrdinatorePercorso(listaLocalitaCorridoio);
		for (LinkedList<DatiPercorso> ldp : mapVisualizzazioni.values())
		{
			Collections.sort(ldp, op);
		}
		LinkedList<IDTreno> indexTreni = new LinkedList<>();
		for (IDTreno id : mapVisualizzazioni.keySet())
		{
			indexTreni.addLast(id);
		}
		ComparatorePercorso cp = new ComparatorePercorso(listaLocalitaCorridoio, mapVisualizzazioni);
		try
		{
			Collections.sort(indexTreni, cp);
		} catch (IllegalArgumentException ex)
		{
			//se il comparatore non è transitivo l'ordinamento standard fallisce: si ripiega sul bubble sort
			bubbleSort(indexTreni, cp);
		}
		// The checkbox and direction states are read now, so toggling them takes effect on the
		// next generation or refresh.
		orarioTabellareTM.setMostraOrigineDestinazione(
				jCheckBoxMostraOrigineDestinazione.isSelected());
		orarioTabellareTM.setMostraSecondi(jCheckBoxMostraSecondi.isSelected());
		orarioTabellareTM.setData(righeTabella, mapVisualizzazioni, indexTreni, mapLocalita, jRadioButtonDirezioneNormale.isSelected());
	}

	/**
	 * Runs on window closing and from close(); the interface is released first, then the settings
	 * are written to the stored-values map.
	 */
	private void formWindowClosing(java.awt.event.WindowEvent evt)//GEN-FIRST:event_formWindowClosing
	{//GEN-HEADEREND:event_formWindowClosing
		InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
		salvaDati();
	}//GEN-LAST:event_formWindowClosing

	/**
	 * Exports the table model's CSV lines to a file the user picks, writing each string followed
	 * by the platform line separator. The separator field must hold exactly one character, so an
	 * empty field or a two-character separator is refused with a message.
	 */
	private void jButtonEsportaCSVActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jButtonEsportaCSVActionPerformed
	{//GEN-HEADEREND:event_jButtonEsportaCSVActionPerformed
		String separator = jTextFieldCSVSeparator.getText();
		if (separator.length() != 1)
		{
			TrenoOptionPane.showMessageDialog(
					this,
					testi.getString("OrarioTabellare.specificareSeparatoreCSV"),
					testi.getString("OrarioTabellare.errore"),
					2);
			return;
		}

		JFileChooser fileChooser = new JFileChooser();
		try
		{
			Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati("OrarioTabellare");
			// The key holds the last exported file rather than a directory;
			// JFileChooser.setCurrentDirectory uses the parent when it is given a file that is not
			// a directory.
			if (valoriSalvati.get("DirectoryApri") != null)
			{
				fileChooser.setCurrentDirectory((File) valoriSalvati.get("DirectoryApri"));
			}
			fileChooser.setMultiSelectionEnabled(false);
			fileChooser.setAcceptAllFileFilterUsed(false);
			fileChooser.setFileFilter(new SimpleFilter("csv"));

			if (fileChooser.showDialog(this, testi.getString("OrarioTabellare.esportaApproveButton")) != JFileChooser.APPROVE_OPTION)
			{
				return;
			}
			// The extension check ignores case, so a name ending in .CSV is kept as it is, while
			// "orario" becomes "orario.csv".
			String fn = fileChooser.getSelectedFile().getCanonicalPath();
			if (!fn.toLowerCase().endsWith(".csv"))
			{
				fn += ".csv";
			}
			File f = new File(fn);
			if (f.exists())
			{
				// Overwrite confirmation; any answer other than 11 cancels the export.
				int res = TrenoOptionPane.showConfirmDialog(
						this,
						testi.getString("OrarioTabellare.sostituireFileEsistente"),
						testi.getString("OrarioTabellare.sostituireFileEsistenteTitolo"),
						9, 4);
				if (res != 11)
				{
					return;
				}
			}
			BufferedWriter w = null;
			try
			{
				w = new BufferedWriter(new FileWriter(f));
				for (String s : orarioTabellareTM.getAsCSV(separator))
				{
					w.write(s);
					w.newLine();
				}
				w.flush();
			} finally
			{
				try
				{
					w.close();
				} catch (Exception e)
				{
				}
			}

			// Stored only after a successful write; an I/O or other failure lands in the catch
			// below and is shown as the exception's text.
			valoriSalvati.put("DirectoryApri", fileChooser.getSelectedFile());
		} catch (Exception ex)
		{
			TrenoOptionPane.showMessageDialog(
					this,
					ex.toString(),
					testi.getString("OrarioTabellare.errore"),
					2);
		}
	}//GEN-LAST:event_jButtonEsportaCSVActionPerformed

	/**
	 * Writes the current settings as a text template. Each section is a header line ending in a
	 * colon, followed by its values one per line, in this order: scenario hash, corridor name,
	 * date, code type description, NORMAL or REVERSE, arrival place ids, departure place ids,
	 * category ids, collection ids and family ids; the last two may contain the word null. The
	 * loader relies on these exact header texts.
	 */
	private void jButtonSalvaTemplateActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jButtonSalvaTemplateActionPerformed
	{//GEN-HEADEREND:event_jButtonSalvaTemplateActionPerformed
		JFileChooser fileChooser = new JFileChooser();
		try
		{
			Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati("OrarioTabellare");
			if (valoriSalvati.get("DirectoryTemplate") != null)
			{
				fileChooser.setCurrentDirectory((File) valoriSalvati.get("DirectoryTemplate"));
			}
			fileChooser.setMultiSelectionEnabled(false);
			fileChooser.setAcceptAllFileFilterUsed(false);
			fileChooser.setFileFilter(new SimpleFilter("cttemplate"));

			if (fileChooser.showDialog(this, testi.getString("OrarioTabellare.salvaTemplateApproveButton")) != JFileChooser.APPROVE_OPTION)
			{
				return;
			}
			String fn = fileChooser.getSelectedFile().getCanonicalPath();
			if (!fn.toLowerCase().endsWith(".cttemplate"))
			{
				fn += ".cttemplate";
			}
			File f = new File(fn);
			if (f.exists())
			{
				int res = TrenoOptionPane.showConfirmDialog(
						this,
						testi.getString("OrarioTabellare.sostituireFileEsistente"),
						testi.getString("OrarioTabellare.sostituireFileEsistenteTitolo"),
						9, 4);
				if (res != 11)
				{
					return;
				}
			}
			BufferedWriter w = null;
			try
			{
				w = new BufferedWriter(new FileWriter(f));

				w.write("SCENARIO:");w.newLine();
				// The loader compares this hash and refuses templates written for another
				// scenario.
				w.write(trenoBase.datiScenario.hashCodeScenario);w.newLine();
				w.write("CORRIDOR:");w.newLine();
				// An empty value line is written when no corridor or code type is selected, so the
				// header and value layout stays intact.
				if (jComboBoxCorridoi.getSelectedItem() != null)
				{
					w.write((String)jComboBoxCorridoi.getSelectedItem());
				}
				w.newLine();
				w.write("DATE:");w.newLine();
				// The date uses the picker's dd/MM/yyyy format, the same format the loader parses.
				w.write(datePicker1.getDateFormat().format(datePicker1.getDate()));w.newLine();
				w.write("TYPE NAME:");w.newLine();
				if (jComboBoxTipiCodice.getSelectedItem() != null)
				{
					w.write((String)jComboBoxTipiCodice.getSelectedItem());
				}
				w.newLine();
				w.write("DIRECTION:");w.newLine();
				w.write(jRadioButtonDirezioneNormale.isSelected() ? "NORMAL" : "REVERSE");
				w.newLine();

				w.write("ARRIVALS:");
				w.newLine();
				for (int idLocalita : selezioneLocalitaCorridoioTM.getLocalitaArrivoSelezionate())
				{
					w.write(String.valueOf(idLocalita));w.newLine();
				}
				w.write("DEPARTURES:");
				w.newLine();
				for (int idLocalita : selezioneLocalitaCorridoioTM.getLocalitaPartenzaSelezionate())
				{
					w.write(String.valueOf(idLocalita));w.newLine();
				}
				w.write("CATEGORY FILTER:");w.newLine();
				for (int idCategoria : categoriePermesse)
				{
					w.write(String.valueOf(idCategoria));w.newLine();
				}
				w.write("COLLECTION FILTER:");w.newLine();
				for (Integer idCollezione : collezioniPermesse)
				{
					if (idCollezione == null)
					{
						w.write("null");
					} else
					{
						w.write(idCollezione.toString());
					}
					w.newLine();
				}
				w.write("TRAIN GROUP FILTER:");w.newLine();
				for (Integer idFamiglia : famigliePermesse)
				{
					if (idFamiglia == null)
					{
						w.write("null");
					} else
					{
						w.write(idFamiglia.toString());
					}
					w.newLine();
				}
				w.flush();
			} finally
			{
				try
				{
					w.close();
				} catch (Exception e)
				{
				}
			}

			valoriSalvati.put("DirectoryTemplate", fileChooser.getSelectedFile());
		} catch (Exception ex)
		{
			TrenoOptionPane.showMessageDialog(
					this,
					ex.toString(),
					testi.getString("OrarioTabellare.errore"),
					2);
		}
	}//GEN-LAST:event_jButtonSalvaTemplateActionPerformed

	/**
	 * Reads a template line by line. A line equal to a known header switches the current section,
	 * and every other line is applied as a value of the last header seen. Lines before any header
	 * are ignored, because tipoVoce starts empty and matches no case.
	 */
	private void jButtonCaricaTemplateActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jButtonCaricaTemplateActionPerformed
	{//GEN-HEADEREND:event_jButtonCaricaTemplateActionPerformed
		JFileChooser fileChooser = new JFileChooser();
		try
		{
			Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati("OrarioTabellare");
			if (valoriSalvati.get("DirectoryTemplate") != null)
			{
				fileChooser.setCurrentDirectory((File) valoriSalvati.get("DirectoryTemplate"));
			}
			fileChooser.setMultiSelectionEnabled(false);
			fileChooser.setAcceptAllFileFilterUsed(false);
			fileChooser.setFileFilter(new SimpleFilter("cttemplate"));

			if (fileChooser.showDialog(this, testi.getString("OrarioTabellare.salvaTemplateApproveButton")) != JFileChooser.APPROVE_OPTION)
			{
				return;
			}
			String fn = fileChooser.getSelectedFile().getCanonicalPath();
			if (!fn.toLowerCase().endsWith(".cttemplate"))
			{
				fn += ".cttemplate";
			}

			File f = new File(fn);
			BufferedReader r = null;
			try
			{
				r = new BufferedReader(new FileReader(f));
				String line;
				String tipoVoce = "";

				while ((line = r.readLine()) != null)
				{
					switch (line)
					{
						case "SCENARIO:":
						case "TYPE NAME:":
						case "CORRIDOR:":
						case "DATE:":
						case "ARRIVALS:":
						case "DEPARTURES:":
						case "DIRECTION:":
						case "CATEGORY FILTER:":
						case "COLLECTION FILTER:":
						case "TRAIN GROUP FILTER:":
							tipoVoce = line;
							break;
						default:
							switch (tipoVoce)
						{
							case "SCENARIO:":
								// A mismatching scenario stops the load before anything is
								// applied, since the writer puts the scenario first. A matching
								// one empties the three filter sets, so the filter lines that
								// follow replace the current filters instead of adding to them.
								if (!trenoBase.datiScenario.hashCodeScenario.equals(line))
								{
									TrenoOptionPane.showMessageDialog(
											this,
											testi.getString("OrarioTabellare.scenarioNonCorretto"),
											testi.getString("OrarioTabellare.scenarioNonCorrettoTitolo"),
											2);
									return;
								}
								categoriePermesse = new HashSet<>();
								collezioniPermesse = new HashSet<>();
								famigliePermesse = new HashSet<>();
								break;
							case "DIRECTION:":
								// Any value other than NORMAL selects reverse.
								jRadioButtonDirezioneNormale.setSelected("NORMAL".equals(line));
								jRadioButtonDirezioneInversa.setSelected(!"NORMAL".equals(line));
								break;
							case "TYPE NAME:":
								// setSelectedItem fires the code-type handler, which rebuilds the
								// filter lists from the sets as they are at this moment; they are
								// rebuilt again after the whole file is read.
								jComboBoxTipiCodice.setSelectedItem(line);
								break;
							case "CORRIDOR:":
								// Selecting the corridor runs its handler when the name differs;
								// the selection model is then cleared, so the arrival and
								// departure lines below start from nothing and are checked against
								// this corridor's places.
								jComboBoxCorridoi.setSelectedItem(line);
								selezioneLocalitaCorridoioTM.azzera();
								break;
							case "DATE:":
								// A date outside the scenario range is vetoed by the picker. That
								// exception, like a parse error or a malformed number, ends the
								// load silently through the outer catch, and the lines already
								// applied stay in place.
								datePicker1.setDate(datePicker1.getDateFormat().parse(line));
								break;
							case "ARRIVALS:":
								// Place ids not on the current corridor are skipped, as are
								// unknown categories, collections and families below, so a
								// template still loads after the data it was saved from has
								// changed.
								int idLocalitaArr = Integer.parseInt(line);
								if (selezioneLocalitaCorridoioTM.getListLocalita().contains(idLocalitaArr))
								{
									selezioneLocalitaCorridoioTM.setLocalitaArrivo(idLocalitaArr, true);
								}
								break;
							case "DEPARTURES:":
								int idLocalitaDep = Integer.parseInt(line);
								if (selezioneLocalitaCorridoioTM.getListLocalita().contains(idLocalitaDep))
								{
									selezioneLocalitaCorridoioTM.setLocalitaPartenza(idLocalitaDep, true);
								}
								break;
							case "CATEGORY FILTER:":
								int idCategoria = Integer.parseInt(line);
								if (interfacciaOrario.getDatiComuni().getCategorieTreni().getCategoriaTrenoDaID(idCategoria) != null)
								{
									categoriePermesse.add(idCategoria);
								}
								break;
							case "COLLECTION FILTER:":
								// The word null restores the null entry that the save wrote for a
								// null id.
								if (line.equals("null"))
								{
									collezioniPermesse.add(null);

								} else
								{
									int idCollezione = Integer.parseInt(line);
									if (mapCollezioni.containsKey(idCollezione))
									{
										collezioniPermesse.add(idCollezione);
									}

								}
								break;
							case "TRAIN GROUP FILTER:":
								if (line.equals("null"))
								{
									famigliePermesse.add(null);

								} else
								{
									int idFamiglia = Integer.parseInt(line);
									if (interfacciaOrario.getFamiglie().getListaIDFamiglie().contains(idFamiglia))
									{
										famigliePermesse.add(idFamiglia);
									}
								}
								break;
						}
					}
				}
			} finally
			{
				try
				{
					r.close();
				} catch (Exception e)
				{
				}
			}
			// Stores the chosen file, not its directory, as the start location for the next
			// template dialog.
			valoriSalvati.put("DirectoryTemplate", fileChooser.getSelectedFile());

			// Replays both handlers now that all sections are read: the code-type handler rebuilds
			// the checkbox lists from the loaded filter sets, and the corridor handler loads the
			// corridor only if its id differs from the one already loaded.
			jComboBoxTipiCodiceItemStateChanged(null);
			jComboBoxCorridoiActionPerformed(null);
		} catch (Exception ex)
		{

		}
	}//GEN-LAST:event_jButtonCaricaTemplateActionPerformed

	/**
	 * Applies the chosen collection group: each collection checkbox is ticked when its id belongs
	 * to the group and cleared otherwise, and each change reaches collezioniPermesse through the
	 * checkbox listeners. When getSelectedObject returns null, no checkbox changes. The list is
	 * repainted afterwards because its checkboxes are drawn as list items, so their state changes
	 * do not repaint the list by themselves.
	 */
	private void jComboBoxGruppoCollezioniActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jComboBoxGruppoCollezioniActionPerformed
	{//GEN-HEADEREND:event_jComboBoxGruppoCollezioniActionPerformed
		if (isSelectingGroupOfCollections)
		{
			return;
		}
		// The flag keeps the checkbox listeners from resetting this combo to the custom entry (id
		// -1) while the group is being applied, and it blocks reentry from that reset.
		isSelectingGroupOfCollections = true;
		DatiGruppoCollezioni dgc = gruppoCollezioniModel.getSelectedObject();
		if (dgc != null)
		{
			for (int idCollezione : interfacciaOrario.getRotabili().mapCollezioni().keySet())
			{
				// Collections sharing a description have no checkbox of their own and are
				// skipped here; they follow the checkbox with the same description.
				JCheckBox jcbCollezione = mapCheckboxCollezioni.get(idCollezione);
				if (jcbCollezione != null)
				{
					jcbCollezione.setSelected(
							dgc.getCollezioniIncluse().contains(idCollezione));
				}
			}
		}
		((CheckBoxList) jListCollezione).repaintAll();
		isSelectingGroupOfCollections = false;
	}//GEN-LAST:event_jComboBoxGruppoCollezioniActionPerformed

	/**
	 * Fallback sort that does not depend on transitivity: n passes of adjacent compare-and-swap
	 * always finish. For example, [B, C, A] with A<B<C becomes [B, A, C] after the first pass and
	 * [A, B, C] after the second, and the third pass changes nothing.
	 */
	private void bubbleSort(LinkedList<IDTreno> indexTreni, ComparatorePercorso cp)
	{
		for (int x = 0; x < indexTreni.size(); x++)
		{
			for (int y = 1; y < indexTreni.size(); y++)
			{
				IDTreno i1 = indexTreni.get(y - 1);
				IDTreno i2 = indexTreni.get(y);
				if (cp.compare(i1, i2) > 0)
				{
					indexTreni.set(y - 1, i2);
					indexTreni.set(y, i1);
				}
			}
		}
	}

	/**
	 * Rebuilds the category, collection and family checkbox lists, and is skipped while no code
	 * type is set. The filter sets must already be assigned, since each list reads them to tick
	 * its boxes.
	 */
	private void aggiornaListe()
	{
		if (tipoCodice == null)
		{
			return;
		}
		aggiornaListaCategoria();
		aggiornaListaCollezione();
		aggiornaListaFamiglia();
	}

	/**
	 * Lists the categories that have a description for the current code type, sorted
	 * case-insensitively by that description. Categories without one get no checkbox and keep the
	 * membership categoriePermesse already gives them. Of categories whose descriptions differ
	 * only by case, only the last one put gets a checkbox.
	 */
	private void aggiornaListaCategoria()
	{
		Iterator<IDatiCategoriaTreno> iDCT = interfacciaOrario.getDatiComuni().getCategorieTreni().getCategorieOrdinate().iterator();
		TreeMap<String, IDatiCategoriaTreno> tmCategorie = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		while (iDCT.hasNext())
		{
			IDatiCategoriaTreno dct = iDCT.next();
			String desc = dct.getDescrizione(tipoCodice);
			if (desc == null)
			{
				continue;
			}
			tmCategorie.put(desc, dct);
		}
		iDCT = tmCategorie.values().iterator();
		final LinkedList<JCheckBox> jcbCategoria = new LinkedList<>();
		while (iDCT.hasNext())
		{
			final IDatiCategoriaTreno dct = iDCT.next();
			final JCheckBox jcb = new JCheckBox();
			jcb.setText(dct.getDescrizione(tipoCodice));
			if (categoriePermesse.contains(dct.getID()))
			{
				jcb.setSelected(true);
			}
			jcb.addItemListener(new ItemListener()
			{
				@Override
				public void itemStateChanged(ItemEvent e)
				{
					// Any checkbox change resyncs every checkbox: each category whose description
					// equals a checkbox's text exactly is added or removed to match that checkbox,
					// so categories sharing a label are toggled together.
					Iterator<JCheckBox> iJCB = jcbCategoria.iterator();
					while (iJCB.hasNext())
					{
						JCheckBox jcb = iJCB.next();
						Iterator<IDatiCategoriaTreno> it = interfacciaOrario.getDatiComuni().getCategorieTreni().getCategorieOrdinate().iterator();
						while (it.hasNext())
						{
							IDatiCategoriaTreno dct = it.next();
							String nome = dct.getDescrizione(tipoCodice);
							if (jcb.getText() != null && jcb.getText().equals(nome))
							{
								if (jcb.isSelected())
								{
									categoriePermesse.add(dct.getID());
								} else
								{
									categoriePermesse.remove(dct.getID());
								}
							}
						}
					}
				}
			});
			jcbCategoria.add(jcb);
		}
		jListCategoria.setListData(jcbCategoria.toArray(new JCheckBox[jcbCategoria.size()]));
	}

	/**
	 * Same pattern for collections, keyed by descrizione: collections with the same description,
	 * ignoring case, collapse into one checkbox, stored in mapCheckboxCollezioni under the id of
	 * the last one put. The map is a new object on every call, and the listeners read it through
	 * the field, so they always walk the current checkboxes.
	 */
	private void aggiornaListaCollezione()
	{
		Iterator<DatiCollezione> iDC = mapCollezioni.values().iterator();
		TreeMap<String, DatiCollezione> tmCollezioni = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		while (iDC.hasNext())
		{
			DatiCollezione dct = iDC.next();
			tmCollezioni.put(dct.descrizione, dct);
		}
		iDC = tmCollezioni.values().iterator();
		mapCheckboxCollezioni = new LinkedHashMap<>();
		while (iDC.hasNext())
		{
			final DatiCollezione dct = iDC.next();
			final JCheckBox jcb = new JCheckBox();
			jcb.setText(dct.descrizione);
			if (collezioniPermesse.contains(dct.idCollezione))
			{
				jcb.setSelected(true);
			}
			jcb.addItemListener(new ItemListener()
			{
				@Override
				public void itemStateChanged(ItemEvent e)
				{
					// On each change, every checkbox is matched against every collection with
					// exactly the same description, so all collections behind a shared label
					// follow that checkbox.
					Iterator<JCheckBox> iJCB = mapCheckboxCollezioni.values().iterator();
					while (iJCB.hasNext())
					{
						JCheckBox jcb = iJCB.next();
						Iterator<DatiCollezione> it = mapCollezioni.values().iterator();
						while (it.hasNext())
						{
							DatiCollezione dc = it.next();
							if (jcb.getText() != null && jcb.getText().equals(dc.descrizione))
							{
								if (jcb.isSelected())
								{
									collezioniPermesse.add(dc.idCollezione);
								} else
								{
									collezioniPermesse.remove(dc.idCollezione);
								}
								// A manual change switches the group combo to the custom entry (id
								// -1); the check skips this while a group is being applied, and
								// raising the flag stops the combo's handler from running on the
								// reset.
								if (!isSelectingGroupOfCollections)
								{
									isSelectingGroupOfCollections = true;
									gruppoCollezioniModel.setSelectedItemById(-1);
									isSelectingGroupOfCollections = false;
								}
							}
						}
					}
				}
			});
			mapCheckboxCollezioni.put(dct.idCollezione, jcb);
		}
		jListCollezione.setListData(
				mapCheckboxCollezioni.values().toArray(
						new JCheckBox[mapCheckboxCollezioni.size()]));
	}

	/**
	 * Family list: a first checkbox for trains without a family, mapped to null, then one checkbox
	 * per family sorted case-insensitively by description. Families with the same description,
	 * ignoring case, share the checkbox of the last id put, and the listener maps each label back
	 * to that single id only.
	 */
	private void aggiornaListaFamiglia()
	{
		TreeMap<String, Integer> tmFamiglie = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		for (int idFamiglia : interfacciaOrario.getFamiglie().getListaIDFamiglie())
		{
			tmFamiglie.put(interfacciaOrario.getFamiglie().getDescrizioneFamiglia(idFamiglia), idFamiglia);
		}
		final LinkedList<JCheckBox> jcbFamiglia = new LinkedList<>();
		final JCheckBox jcbNoFamiglia = new JCheckBox();
		jcbNoFamiglia.setText(testi.getString("OrarioTabellare.nessunaFamiglia"));
		if (famigliePermesse.contains(null))
		{
			jcbNoFamiglia.setSelected(true);
		}
		jcbNoFamiglia.addItemListener(new ItemListener()
		{
			@Override
			public void itemStateChanged(ItemEvent e)
			{
				if (jcbNoFamiglia.isSelected())
				{
					famigliePermesse.add(null);
				} else
				{
					famigliePermesse.remove(null);
				}
			}
		});
		jcbFamiglia.add(jcbNoFamiglia);
		for (Map.Entry<String, Integer> esi : tmFamiglie.entrySet())
		{
			String descrizione = esi.getKey();
			final int idFamiglia = esi.getValue();
			final JCheckBox jcb = new JCheckBox();
			jcb.setText(descrizione);
			if (famigliePermesse.contains(idFamiglia))
			{
				jcb.setSelected(true);
			}
			jcb.addItemListener(new ItemListener()
			{
				@Override
				public void itemStateChanged(ItemEvent e)
				{
					// Every change resyncs all family checkboxes by looking up their text in
					// tmFamiglie; the no-family checkbox is matched there only if a family has the
					// same label, and is otherwise handled by its own listener.
					Iterator<JCheckBox> iJCB = jcbFamiglia.iterator();
					while (iJCB.hasNext())
					{
						JCheckBox jcb = iJCB.next();
						if (jcb.getText() != null && tmFamiglie.containsKey(jcb.getText()))
						{
							int idFamiglia = tmFamiglie.get(jcb.getText());
							if (jcb.isSelected())
							{
								famigliePermesse.add(idFamiglia);
							} else
							{
								famigliePermesse.remove(idFamiglia);
							}
						}
					}
				}
			});
			jcbFamiglia.add(jcb);
		}
		jListFamiglia.setListData(jcbFamiglia.toArray(new JCheckBox[jcbFamiglia.size()]));
	}

	/**
	 * Required by the window interface; does nothing here.
	 */
	@Override
	public void print()
	{

	}

	@Override
	public void save()
	{

	}

	/**
	 * Releases the interface and saves the settings but does not dispose the window; dataRefreshed
	 * disposes it right after calling this.
	 */
	@Override
	public void close()
	{
		formWindowClosing(null);
	}

	/**
	 * A train passes only when its category, its collection and its family id are all allowed, so
	 * an empty set in any of the three makes every train fail. The family id comes from the
	 * IDTreno itself, the other two from the train data.
	 */
	private boolean filtriSoddisfatti(IDTreno idTreno)
	{
		int idClassifica = interfacciaOrario.getTreni().getCategoriaTreno(idTreno);
		int idCollezione = interfacciaOrario.getTreni().getCollezioneTreno(idTreno);
		return (categoriePermesse.contains(idClassifica)
				&& collezioniPermesse.contains(idCollezione)
				&& famigliePermesse.contains(idTreno.getIDFamiglia()));
	}

	/**
	 * Restores the window from the stored values. The filter sets default to everything allowed
	 * and are then trimmed to ids that still exist: saved collections {3, 7, null} with current
	 * collections {3, 5} become {3, null}, because retainAll drops the null and the code puts it
	 * back. The code type and corridor are selected afterwards, so their handlers run with the
	 * sets in place and the corridor's places are known before arrivals and departures are
	 * restored.
	 */
	private void caricaDati()
	{
		Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati("OrarioTabellare");

		SalvataggiFrame.carica(this, valoriSalvati);

		Set<Integer> setIdCategorie = new HashSet<>();
		for (IDatiCategoriaTreno dct : interfacciaOrario.getDatiComuni().getCategorieTreni().getCategorieOrdinate())
		{
			setIdCategorie.add(dct.getID());
		}
		// The stored category and collection sets are used as the very objects held in the stored
		// map, so later edits change them there too, while the family set is copied.
		categoriePermesse = (Set<Integer>) valoriSalvati.getOrDefault("CategorieSelezionate", setIdCategorie);
		collezioniPermesse = (Set<Integer>) valoriSalvati.getOrDefault("CollezioniSelezionate", new HashSet<>(mapCollezioni.keySet()));
		Set<Integer> setFamiglie = new HashSet<>(interfacciaOrario.getFamiglie().getListaIDFamiglie());
		// Everything allowed includes the trains without a family (null).
		setFamiglie.add(null);
		famigliePermesse = new HashSet<>((Set<Integer>) valoriSalvati.getOrDefault("FamiglieSelezionate", setFamiglie));

		categoriePermesse.retainAll(setIdCategorie);
		boolean nullPresenteInCollezioni = collezioniPermesse.contains(null);
		collezioniPermesse.retainAll(mapCollezioni.keySet());
		if (nullPresenteInCollezioni)
		{
			collezioniPermesse.add(null);
		}
		boolean nullPresenteInFamiglie = famigliePermesse.contains(null);
		famigliePermesse.retainAll(setFamiglie);
		if (nullPresenteInFamiglie)
		{
			famigliePermesse.add(null);
		}

		if (valoriSalvati.getOrDefault("TipoCodice", null) != null)
		{
			jComboBoxTipiCodice.setSelectedItem(valoriSalvati.getOrDefault("TipoCodice", null));
		}
		if (valoriSalvati.getOrDefault("Corridoio", null) != null)
		{
			jComboBoxCorridoi.setSelectedItem(valoriSalvati.getOrDefault("Corridoio", null));
		}

		// Arrival and departure places are restored only when the scenario description matches;
		// the saved ids are narrowed to the current corridor's places, and with nothing saved
		// every place is selected.
		if (trenoBase.datiScenario.descrizione.equals(valoriSalvati.getOrDefault("Scenario", null)))
		{
			Collection<Integer> cArr = (Collection<Integer>) valoriSalvati.getOrDefault("LocalitaArrivo",
					selezioneLocalitaCorridoioTM.getListLocalita());
			cArr.retainAll(selezioneLocalitaCorridoioTM.getListLocalita());
			selezioneLocalitaCorridoioTM.setLocalitaArrivoSelezionate(cArr);

			Collection<Integer> cPart = (Collection<Integer>) valoriSalvati.getOrDefault("LocalitaPartenza",
					selezioneLocalitaCorridoioTM.getListLocalita());
			cPart.retainAll(selezioneLocalitaCorridoioTM.getListLocalita());
			selezioneLocalitaCorridoioTM.setLocalitaPartenzaSelezionate(cPart);
		}
		// A missing key means normal direction, with both display options unchecked.
		if ((boolean) valoriSalvati.getOrDefault("DirezioneNormale", true))
		{
			jRadioButtonDirezioneNormale.setSelected(true);
		} else
		{
			jRadioButtonDirezioneInversa.setSelected(true);
		}
		jCheckBoxMostraOrigineDestinazione.setSelected((boolean) valoriSalvati.getOrDefault("MostraOrigineDestinazione", false));
		jCheckBoxMostraSecondi.setSelected((boolean) valoriSalvati.getOrDefault("MostraSecondi", false));

		// The picker vetoes dates outside the scenario's start and end. A vetoed saved date falls
		// back to the scenario start, while an unparsable one leaves the picker's date as it is.
		VetoPolicy vp = new CustomVetoPolicy(
				trenoBase.datiScenario.dataInizio,
				trenoBase.datiScenario.dataFine);

		datePicker1.setVetoPolicy(vp);

		if (valoriSalvati.get("Data") != null)
		{
			try
			{
				datePicker1.setDate(datePicker1.getDateFormat().parse(valoriSalvati.get("Data").toString()));
			} catch (PropertyVetoException ex)
			{
				try
				{
					datePicker1.setDate(trenoBase.datiScenario.dataInizio);
				} catch (PropertyVetoException ex1)
				{

				}
			} catch (ParseException ex)
			{

			}
		} else
		{
			try
			{
				datePicker1.setDate(trenoBase.datiScenario.dataInizio);
			} catch (PropertyVetoException ex)
			{

			}
		}
	}

	/**
	 * Writes the window and filter state to the stored-values map; the filter sets are stored by
	 * reference, and the scenario description stored here gates the place restore in caricaDati.
	 */
	private void salvaDati()
	{
		Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati("OrarioTabellare");

		SalvataggiFrame.salva(this, valoriSalvati);

		valoriSalvati.put("TipoCodice", jComboBoxTipiCodice.getSelectedItem());
		valoriSalvati.put("Corridoio", jComboBoxCorridoi.getSelectedItem());
		// Saved as a dd/MM/yyyy string, which caricaDati parses back with the same format.
		valoriSalvati.put("Data", datePicker1.getDateFormat().format(datePicker1.getDate()));
		valoriSalvati.put("DirezioneNormale", jRadioButtonDirezioneNormale.isSelected());
		valoriSalvati.put("MostraSecondi", jCheckBoxMostraSecondi.isSelected());
		valoriSalvati.put("MostraOrigineDestinazione", jCheckBoxMostraOrigineDestinazione.isSelected());

		valoriSalvati.put("CategorieSelezionate", categoriePermesse);
		valoriSalvati.put("CollezioniSelezionate", collezioniPermesse);
		valoriSalvati.put("FamiglieSelezionate", famigliePermesse);

		valoriSalvati.put("LocalitaArrivo", selezioneLocalitaCorridoioTM.getLocalitaArrivoSelezionate());
		valoriSalvati.put("LocalitaPartenza", selezioneLocalitaCorridoioTM.getLocalitaPartenzaSelezionate());

		valoriSalvati.put("Scenario", trenoBase.datiScenario.descrizione);
	}

	@Override
	public void dataRefreshed(DataRefreshedList dataRefreshedList)
	{
		// Changes to common data, infrastructure or corridors close the window, since its lists
		// and table were built from them.
		if (dataRefreshedList.datiComuniModificati
				|| dataRefreshedList.infrastrutturaModificata
				|| !dataRefreshedList.corridoiModificati.isEmpty())
		{
			close();
			dispose();
			return;
		}
		// A train or family refresh is applied only after a table has been generated at least
		// once, because setArchi is null before that.
		if (((dataRefreshedList.famiglieModificate != null && !dataRefreshedList.famiglieModificate.isEmpty())
				|| (dataRefreshedList.treniModificati != null && !dataRefreshedList.treniModificati.isEmpty()))
				&& setArchi != null)
		{
			// Uses the date now in the picker, which may differ from the one the table was
			// generated for. Routes from both queries are merged in a TreeSet, so routes that
			// compare equal under DatiPercorso's ordering appear once.
			TimeInterval timeInterval = trenoBase.datiScenario.timeIntervalForDateAndHours(datePicker1.getDate(), 0, 24);
			TreeSet<DatiPercorso> ret = new TreeSet<>();
			if (dataRefreshedList.famiglieModificate != null && !dataRefreshedList.famiglieModificate.isEmpty())
			{
				ret.addAll(interfacciaOrario.getViste().getPercorsiF(timeInterval, setArchi, dataRefreshedList.famiglieModificate));
			}
			if (dataRefreshedList.treniModificati != null && !dataRefreshedList.treniModificati.isEmpty())
			{
				ret.addAll(interfacciaOrario.getViste().getPercorsiT(timeInterval, setArchi, dataRefreshedList.treniModificati));
			}
			// With reset false, only the returned trains' routes are replaced and the rest of the
			// table is kept.
			setTableModel(ret, false);
		}
		if ((dataRefreshedList.collezioniModificate != null && !dataRefreshedList.collezioniModificate.isEmpty())
				|| (dataRefreshedList.gruppiCollezioniModificati != null && !dataRefreshedList.gruppiCollezioniModificati.isEmpty()))
		{
			// The selected group id is kept across the model rebuild and selected again after the
			// checkbox list has been rebuilt from collezioniPermesse.
			int idGruppoSelezionato = gruppoCollezioniModel.getSelectedItemId();
			gruppoCollezioniModel = GruppoCollezioniComboBoxModel.creaNuovo(
					interfacciaOrario.getRotabili().mapGruppiCollezioni().values(),
					testi.getString("OrarioTabellare.gruppoCollezioniCustom"));
			jComboBoxGruppoCollezioni.setModel(gruppoCollezioniModel);
			aggiornaListaCollezione();
			gruppoCollezioniModel.setSelectedItemById(idGruppoSelezionato);
		}
	}

	@Override
	public void aggiornaBottoneSalva()
	{
		//do nothing
	}

}
