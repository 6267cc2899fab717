/*
 * Shows a Swing window that measures headways and margins for trains on one corridor of the
 * network. The user picks a corridor, a date range and optional collection, category and operator
 * filters. The generate button fills the text area with the numbers of matching trains whose route
 * touches a corridor arc; the calculate button reads that text. Calculation passes the train set
 * to CircolatoTreni, may add margins from planned extra run times or from a per-train percentage
 * file, and stores the per-train results in mapSpaziature. Both table models and the CSV export
 * read that map, and combo handlers turn displayed names back into the selected-id fields.
 */
package com.cymelia.circolato.analisiCorridoi;

import com.michaelbaranov.microba.calendar.DatePicker;
import com.michaelbaranov.microba.calendar.VetoPolicy;
import com.cymelia.base.TrainsListListener;
import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.ComparatoreNumeroTreno;
import com.cymelia.fondamentali.CustomVetoPolicy;
import com.cymelia.fondamentali.SimpleFilter;
import com.cymelia.fondamentali.comboBoxModels.TipoCodiceComboBoxModel;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.fondamentali.orari.CircolatoTreni;
import com.cymelia.fondamentali.orari.PianificatoTreni;
import com.cymelia.fondamentali.orari.Rete;
import com.cymelia.fondamentali.orari.SpaziatureTreno;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.datiComuni.datamodel.IDatiGestore;
import com.cymelia.motoreOrario.datiComuni.datamodel.IDatiGestori;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.poi.TableWriter;
import com.cymelia.strutture.DatiCollezione;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiCorridoio;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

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
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.table.TableRowSorter;

/**
 * Besides being a frame, the window receives data refresh notifications through dataRefreshed and
 * train lists pushed by other windows through updateTrainsList. The print, save and
 * aggiornaBottoneSalva hooks are empty here. The interface it uses is obtained in the constructor
 * with this window as owner and is handed back in close().
 */
public class AnalisiCorridoi extends TrenoFrame implements AcceleratedWindow, TimetableRefreshable, TrainsListListener {

	/**
	 * Scenario holder; its datiScenario supplies the start and end dates used by the date pickers
	 * and the day conversion used when calculating.
	 */
	private TrenoBase trenoBase;
	private InterfacciaOrario interfacciaOrario;
	/**
	 * Planned timetable, created at the end of the constructor; the network and the actual-running
	 * calculator below are both derived from it, so the three fields stay null until the
	 * constructor finishes.
	 */
	private PianificatoTreni pt;
	/**
	 * Network obtained from pt; it maps a corridor to its arcs and their positions, and
	 * dataRefreshed refreshes it when the infrastructure changes.
	 */
	private Rete rete;
	/**
	 * Calculator built on the same pt; calcolaHeadwayEMargini on it produces the per-train results
	 * shown in the tables.
	 */
	private CircolatoTreni ct;

	/**
	 * Localised texts for every label, button and dialog; the constructor exits the program if the
	 * bundle is missing or its version string does not match the running program.
	 */
	private ResourceBundle testi;

	/**
	 * Corridor id set by the corridor combo, or by caricaCorridoi when no earlier choice is found;
	 * collection id is null when no collection filter is chosen.
	 */
	private Integer idCorridoioSelezionato, idCollezioneSelezionata;
	/**
	 * Category filter; null means every category passes when the train list is generated.
	 */
	private IDatiCategoriaTreno categoriaSelezionata;
	/**
	 * Operator filter; null means every operator passes when the train list is generated.
	 */
	private IDatiGestore gestoreSelezionato;
	/**
	 * Model shared with the code-type combo; its selected item decides which descriptions
	 * categories and operators are listed and looked up by, so it must exist before initComponents
	 * installs it.
	 */
	private TipoCodiceComboBoxModel tipoCodiceModel;

	/**
	 * Corridors keyed by id; the corridor combo shows only names, so its handler scans this map to
	 * find the id whose name equals the selected text.
	 */
	private Map<Integer, IDatiCorridoio> mapCorridoi;
	/**
	 * Collections keyed by id, refreshed by every caricaCollezioni call and scanned by description
	 * when the collection combo changes.
	 */
	private Map<Integer, DatiCollezione> mapCollezioni;
	private IDatiGestori datiGestori;

	/**
	 * Per-train headways and margins from the latest calculation. It is replaced on each run, and
	 * on failure with an empty map, then handed to both table models and read by the CSV export.
	 */
	private Map<IDTreno, SpaziatureTreno> mapSpaziature;
	/**
	 * Table models that display mapSpaziature; each is given the same map after every calculation.
	 */
	private HeadwaysTableModel headwaysTM;
	private MarginsTableModel marginsTM;

	/**
	 * Minimum arc and station headways passed to the calculation; only the focus-lost handlers
	 * change them, and they accept non-negative integers only.
	 */
	private int minArcHeadway = 0, minStationHeadway = 0;
	/**
	 * Upper percentage limit passed to the calculation; it starts at 100, matching the initial
	 * text of its field.
	 */
	private double maxPctMargin = 100;

	/**
	 * Per-window saved values kept in the program's defaults under the key analisiCorridoi; the
	 * run-time file chooser remembers its directory here as DirectoryApri.
	 */
	private Map<String, Object> valoriSalvati;

	/**
	 * Percentage file chosen with the load button; it is cleared whenever selection fails or the
	 * file turns out to be missing.
	 */
	private File marginsFile;
	/**
	 * Which kinds of result the last successful calculation produced. Export-all uses them to
	 * choose between a directory and a single file and to decide which CSV files to write.
	 */
	private boolean createdHeadways, createdMargins;

	/**
	 * Builds the window in a fixed order: texts, then code-type model, components, labels, table
	 * models, sorters, reference data, combos, date pickers, and finally the timetable objects and
	 * the saved-values map. Each step relies on objects made by an earlier one.
	 */
	public AnalisiCorridoi(TrenoBase trenoBase) {
		this.trenoBase = trenoBase;

		// The interface is requested with this window as owner; close() releases it with the same
		// reference.
		this.interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(trenoBase, this);

		// A missing bundle or a VersioneProgramma that differs from TrenoMain.versioneProgramma
		// ends the program with System.exit(0) before any component exists.
		try {
			this.testi = ResourceBundle.getBundle("com.cymelia.circolato.analisiCorridoi.testi", TrenoMain.lingua);
			if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma))
				System.exit(0);
		}
		catch (MissingResourceException mre) {
			System.exit(0);
		}

		// Created before initComponents because initComponents installs this model in the
		// code-type combo.
		tipoCodiceModel = new TipoCodiceComboBoxModel(interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice());

		// initComponents places placeholder texts, and initLabels then replaces them with
		// localised ones, so it must run second.
		initComponents();
		initLabels();

		idCorridoioSelezionato = null;
		idCollezioneSelezionata = null;
		categoriaSelezionata = null;
		gestoreSelezionato = null;
		mapSpaziature = new HashMap<IDTreno, SpaziatureTreno>();
		createdHeadways = false;
		createdMargins = false;

		// Per-table export buttons stay hidden until a calculation reports which kinds of result
		// it produced.
		jButtonExportHeadways.setVisible(false);
		jButtonExportMargins.setVisible(false);

		headwaysTM = new HeadwaysTableModel(interfacciaOrario, testi);
		jTableHeadways.setModel(headwaysTM);

		marginsTM = new MarginsTableModel(interfacciaOrario, testi);
		jTableMargins.setModel(marginsTM);

		// Sorters wrap the models, so they can only be set after both models are installed on
		// their tables.
		impostaOrdinamenti();

		// Loads the corridor map and operator data used by caricaCorridoi and caricaGestori, so it
		// has to precede them.
		caricaDatiDb();

		// The selection fields were just set to null, so these loaders start with the first
		// corridor and the no-filter entry in each filter combo.
		caricaCorridoi();
		caricaCollezioni();
		caricaCategorie();
		caricaGestori();

		// One veto policy, built from the scenario start and end dates, is shared by both pickers.
		VetoPolicy vp = new CustomVetoPolicy(trenoBase.datiScenario.dataInizio, trenoBase.datiScenario.dataFine);

		datePickerStartDate.setDateFormat(new SimpleDateFormat("dd/MM/yyyy"));
		datePickerStartDate.setShowNoneButton(false);
		datePickerStartDate.setVetoPolicy(vp);
		// Any exception from setDate is swallowed, leaving the picker as it was; both pickers
		// start on the scenario start date, giving a one-day range.
		try {
			datePickerStartDate.setDate(trenoBase.datiScenario.dataInizio);
		}
		catch (Exception e) { }
		datePickerEndDate.setDateFormat(new SimpleDateFormat("dd/MM/yyyy"));
		datePickerEndDate.setShowNoneButton(false);
		datePickerEndDate.setVetoPolicy(vp);
		try {
			datePickerEndDate.setDate(trenoBase.datiScenario.dataInizio);
		}
		catch (Exception e) { }

		// Created last; before this point pt, rete and ct are null, so nothing called earlier in
		// the constructor may use them.
		pt = new PianificatoTreni(interfacciaOrario, trenoBase);
		rete = pt.getRete();
		ct = new CircolatoTreni(interfacciaOrario, trenoBase, pt);

		// The saved-values map for this window is created on first use and then shared through
		// TrenoMain.defaultData, so later windows see the directory remembered here.
		if (TrenoMain.defaultData.salvataggi.get("analisiCorridoi") == null)
			TrenoMain.defaultData.salvataggi.put("analisiCorridoi", new HashMap<String, Object>());
		valoriSalvati = TrenoMain.defaultData.salvataggi.get("analisiCorridoi");
	}

	/**
	 * Replaces every placeholder text set in initComponents with the bundle text; the file label
	 * is filled with the no-file text because marginsFile starts null.
	 */
	private void initLabels() {

		setTitle(testi.getString("AnalisiCorridoi.titolo"));

		jLabelTypeName.setText(testi.getString("AnalisiCorridoi.typeName"));
		jLabelCorridor.setText(testi.getString("AnalisiCorridoi.corridor"));
		jLabelActualDatesFrom.setText(testi.getString("AnalisiCorridoi.datesFrom"));
		jLabelActualDatesTo.setText(testi.getString("AnalisiCorridoi.datesTo"));
		jLabelCollectionFilter.setText(testi.getString("AnalisiCorridoi.filterByCollection"));
		jLabelCategoryFilter.setText(testi.getString("AnalisiCorridoi.filterByCategory"));
		jLabelTOCFilter.setText(testi.getString("AnalisiCorridoi.filterByTOC"));
		jLabelTrainsList.setText(testi.getString("AnalisiCorridoi.trainsList"));
		jButtonGenerateTrainsList.setText(testi.getString("AnalisiCorridoi.generateTrainsList"));
		jButtonCalculateReport.setText(testi.getString("AnalisiCorridoi.calcolaHeadwayMargini"));
		jLabelMinEdgeHeadway.setText(testi.getString("AnalisiCorridoi.minArcHeadway"));
		jLabelMinStationHeadway.setText(testi.getString("AnalisiCorridoi.minStationHeadway"));
		jLabelHeadways.setText(testi.getString("AnalisiCorridoi.headways"));
		jLabelMargins.setText(testi.getString("AnalisiCorridoi.margins"));
		jButtonExportHeadways.setText(testi.getString("AnalisiCorridoi.export"));
		jButtonExportMargins.setText(testi.getString("AnalisiCorridoi.export"));
		jButtonExportAll.setText(testi.getString("AnalisiCorridoi.exportAll"));
		jCheckBoxShowHeadways.setText(testi.getString("AnalisiCorridoi.mostra"));
		jCheckBoxShowMargins.setText(testi.getString("AnalisiCorridoi.mostra"));
		jCheckBoxCalculateHeadways.setText(testi.getString("AnalisiCorridoi.calcolaHeadway"));
		jCheckBoxCalculateMargins.setText(testi.getString("AnalisiCorridoi.calcolaMargini"));
		jRadioButtonMarginsFromActual.setText(testi.getString("AnalisiCorridoi.calcolaMarginiDaCircolato"));
		jRadioButtonMarginsFromPlanned.setText(testi.getString("AnalisiCorridoi.calcolaMarginiDaPianificato"));
		jRadioButtonHeadwaysFromActual.setText(testi.getString("AnalisiCorridoi.calcolaHeadwayDaCircolato"));
		jRadioButtonHeadwaysFromPlanned.setText(testi.getString("AnalisiCorridoi.calcolaHeadwayDaPianificato"));
		jCheckBoxHeadwaysConsiderAllTrains.setText(testi.getString("AnalisiCorridoi.calcolaHeadwayConsideraTuttiITreni"));
		jRadioButtonMarginsFromRunTimePct.setText(testi.getString("AnalisiCorridoi.calcolaMarginiDaPercentualeTempoPercorrenza"));
		jButtonLoadRunTimePctFile.setText(testi.getString("AnalisiCorridoi.caricaFilePercentualiTempoPercorrenza"));
		jLabelRunTimePctFileName.setText(MessageFormat.format(testi.getString("AnalisiCorridoi.nomeFilePercentualiTempoPercorrenzaSelezionato"), testi.getString("AnalisiCorridoi.nessunFile")));
	}

	/**
	 * Reads the corridor map and operator data from the timetable interface once; later combo
	 * reloads reuse them.
	 */
	private void caricaDatiDb() {
		mapCorridoi = interfacciaOrario.getInfrastruttura().mapCorridoi();

		datiGestori = interfacciaOrario.getDatiComuni().getGestori();
	}

	/**
	 * Refills the corridor combo with names sorted case-insensitively and reselects the corridor
	 * in idCorridoioSelezionato when its name is present. Otherwise it falls back to the first
	 * name and maps it back to an id. For example, corridors named b and A appear as A, b, and
	 * with no earlier choice A is selected.
	 */
	private void caricaCorridoi() {
		jComboBoxCorridor.setEnabled(false);
		jComboBoxCorridor.removeAllItems();

		// Names go to a list for sorting, while the reverse map turns a displayed name back into
		// its id; with duplicate names the map keeps the last id seen.
		LinkedList<String> temp = new LinkedList<String>();

		Map<String, Integer> mapCorridoiInversa = new HashMap<String, Integer>();

		String selezionato = "";

		for (IDatiCorridoio dc :mapCorridoi.values()) {
			mapCorridoiInversa.put(dc.getNomeCorridoio(), dc.getID());
			temp.add(dc.getNomeCorridoio());
			if ((idCorridoioSelezionato != null) && (dc.getID() == idCorridoioSelezionato.intValue()))
				selezionato = dc.getNomeCorridoio();
		}

	   	// Case-insensitive order, so names differing only in case sort next to each other.
	   	Collections.sort(temp, String.CASE_INSENSITIVE_ORDER);

		boolean selezioneTrovata = false;

		for (String s : temp) {
			jComboBoxCorridor.addItem(s);
			if (s.equals(selezionato)) {
				jComboBoxCorridor.setSelectedIndex(jComboBoxCorridor.getItemCount() - 1);
				selezioneTrovata = true;
			}
		}

		// Only when nothing was reselected and the combo is not empty is the first entry chosen
		// and its id stored; with no corridors the id keeps its earlier value.
		if ((!selezioneTrovata) && (jComboBoxCorridor.getItemCount() > 0)) {
			jComboBoxCorridor.setSelectedIndex(0);
			idCorridoioSelezionato = mapCorridoiInversa.get(jComboBoxCorridor.getItemAt(0));
		}

		jComboBoxCorridor.setEnabled(true);
	}

	/**
	 * Reloads collections from the timetable interface and refills the combo with the no-filter
	 * entry first, then sorted descriptions; collections with a null description are left out and
	 * cannot be chosen.
	 */
	private void caricaCollezioni() {

		mapCollezioni = interfacciaOrario.getRotabili().mapCollezioni();

		jComboBoxCollection.setEnabled(false);
		jComboBoxCollection.removeAllItems();
		jComboBoxCollection.addItem(testi.getString("AnalisiCorridoi.nessunFiltro"));
		jComboBoxCollection.setSelectedIndex(0);

		LinkedList<String> temp = new LinkedList<String>();

		int i;
		String s, selezionato = "";
		for (Integer i1 : mapCollezioni.keySet()) {
			i = i1;
			s = mapCollezioni.get(i).descrizione;
			if (s != null) {
				temp.add(s);
				if ((idCollezioneSelezionata != null) && (i == idCollezioneSelezionata.intValue()))
					selezionato = s;
			}
		}

	   	Collections.sort(temp, String.CASE_INSENSITIVE_ORDER);

		for (String string : temp)
			jComboBoxCollection.addItem(string);

		// When the earlier collection is not found, selezionato is empty text that matches no
		// entry, so the no-filter entry chosen above stays selected.
		jComboBoxCollection.setSelectedItem(selezionato);

		jComboBoxCollection.setEnabled(true);
	}

	/**
	 * Refills the category combo with descriptions under the current code type. A category with no
	 * description under that type is left out, and the earlier choice is reselected only if its
	 * description still exists.
	 */
	private void caricaCategorie() {

		jComboBoxCategory.setEnabled(false);
		jComboBoxCategory.removeAllItems();
		jComboBoxCategory.addItem(testi.getString("AnalisiCorridoi.nessunFiltro"));
		jComboBoxCategory.setSelectedIndex(0);

		LinkedList<String> temp = new LinkedList<String>();

		String s, selezionato = "";
		for (IDatiCategoriaTreno dct :interfacciaOrario.getDatiComuni().getCategorieTreni().getCategorieOrdinate()) {
			// Descriptions depend on the code type chosen in jComboBoxTypeName, which is why
			// changing the type reloads this combo.
			s = dct.getDescrizione(tipoCodiceModel.getSelectedItem());
			if (s != null) {
				temp.add(s);
				if ((categoriaSelezionata != null) && (dct.equals(categoriaSelezionata)))
					selezionato = s;
			}
		}

	   	Collections.sort(temp, String.CASE_INSENSITIVE_ORDER);

		for (String string : temp) {
			jComboBoxCategory.addItem(string);
			if (string.equals(selezionato))
				jComboBoxCategory.setSelectedIndex(jComboBoxCategory.getItemCount() - 1);
		}

		jComboBoxCategory.setEnabled(true);
	}

	/**
	 * Refills the operator combo with names listed for the current code type, sorted
	 * case-insensitively after the no-filter entry. Each name is looked up again so the earlier
	 * operator can be reselected by identity rather than by text.
	 */
	private void caricaGestori() {

		jComboBoxTOC.setEnabled(false);
		jComboBoxTOC.removeAllItems();
		jComboBoxTOC.addItem(testi.getString("AnalisiCorridoi.nessunFiltro"));
		jComboBoxTOC.setSelectedIndex(0);

		List<String> temp = datiGestori.elencaGestoriTOC(tipoCodiceModel.getSelectedItem());
		IDatiGestore gestore;

		// Sorts the list returned by elencaGestoriTOC in place before adding it to the combo.
		Collections.sort(temp, String.CASE_INSENSITIVE_ORDER);

		for (String s : temp) {
			jComboBoxTOC.addItem(s);
			gestore = datiGestori.cercaGestore(tipoCodiceModel.getSelectedItem(), s);
			if (gestoreSelezionato != null && gestore != null) {
				if (gestore.equals(gestoreSelezionato))
					jComboBoxTOC.setSelectedIndex(jComboBoxTOC.getItemCount() - 1);
			}
		}

		jComboBoxTOC.setEnabled(true);
	}

	/**
	 * Installs row sorters with explicit comparators per column index: natural order for the
	 * integer and string columns, and ComparatoreNumeroTreno for column 2 of the headways table
	 * and column 1 of the margins table.
	 */
	private void impostaOrdinamenti() {
		TableRowSorter<HeadwaysTableModel> trsHdwy = new TableRowSorter<HeadwaysTableModel>(headwaysTM);
		trsHdwy.setComparator(0, Comparator.<Integer>naturalOrder());
		trsHdwy.setComparator(1, Comparator.<String>naturalOrder());
		trsHdwy.setComparator(3, Comparator.<Integer>naturalOrder());
		trsHdwy.setComparator(2, new ComparatoreNumeroTreno<String>());
		jTableHeadways.setRowSorter(trsHdwy);
		// updateUI refreshes the table after its sorter is replaced.
		jTableHeadways.updateUI();

		TableRowSorter<MarginsTableModel> trsMarg = new TableRowSorter<MarginsTableModel>(marginsTM);
		trsMarg.setComparator(0, Comparator.<Integer>naturalOrder());
		trsMarg.setComparator(2, Comparator.<Integer>naturalOrder());
		trsMarg.setComparator(1, new ComparatoreNumeroTreno<String>());
		jTableMargins.setRowSorter(trsMarg);
		jTableMargins.updateUI();
	}

	// <editor-fold defaultstate="collapsed" desc=" Generated Code ">
    private void initComponents() {

        // Creates every component and layout; texts set here are placeholders that initLabels
        // overwrites, and each listener only forwards to a handler method further down.
        buttonGroupMarginsCalculation = new ButtonGroup();
        buttonGroupHeadwaysCalculation = new ButtonGroup();
        jSplitPane1 = new JSplitPane();
        jPanelParameters = new JPanel();
        jLabelActualDatesFrom = new JLabel();
        datePickerStartDate = new DatePicker();
        jLabelActualDatesTo = new JLabel();
        datePickerEndDate = new DatePicker();
        jLabelCorridor = new JLabel();
        jComboBoxCorridor = new JComboBox<>();
        jLabelCollectionFilter = new JLabel();
        jComboBoxCollection = new JComboBox<>();
        jLabelCategoryFilter = new JLabel();
        jComboBoxCategory = new JComboBox<>();
        jLabelTOCFilter = new JLabel();
        jComboBoxTOC = new JComboBox<>();
        jLabelTrainsList = new JLabel();
        jButtonGenerateTrainsList = new JButton();
        jScrollPane1 = new JScrollPane();
        jTextAreaTrainsList = new JTextArea();
        jButtonCalculateReport = new JButton();
        jLabelTypeName = new JLabel();
        jComboBoxTypeName = new JComboBox<>();
        jButtonExportAll = new JButton();
        jPanel1 = new JPanel();
        jCheckBoxCalculateHeadways = new JCheckBox();
        jPanel3 = new JPanel();
        jTextFieldMinStationHeadway = new JTextField();
        jTextFieldMinEdgeHeadway = new JTextField();
        jLabelMinEdgeHeadway = new JLabel();
        jLabelMinStationHeadway = new JLabel();
        jPanel4 = new JPanel();
        jRadioButtonHeadwaysFromActual = new JRadioButton();
        jRadioButtonHeadwaysFromPlanned = new JRadioButton();
        jCheckBoxHeadwaysConsiderAllTrains = new JCheckBox();
        jPanel2 = new JPanel();
        jRadioButtonMarginsFromActual = new JRadioButton();
        jTextFieldMaxPctMargin = new JTextField();
        jLabelPct = new JLabel();
        jRadioButtonMarginsFromPlanned = new JRadioButton();
        jRadioButtonMarginsFromRunTimePct = new JRadioButton();
        jButtonLoadRunTimePctFile = new JButton();
        jLabelRunTimePctFileName = new JLabel();
        jCheckBoxCalculateMargins = new JCheckBox();
        jSplitPane2 = new JSplitPane();
        jPanelHeadways = new JPanel();
        jLabelHeadways = new JLabel();
        jScrollPane2 = new JScrollPane();
        jTableHeadways = new JTable();
        jButtonExportHeadways = new JButton();
        jCheckBoxShowHeadways = new JCheckBox();
        jPanelMargins = new JPanel();
        jLabelMargins = new JLabel();
        jScrollPane3 = new JScrollPane();
        jTableMargins = new JTable();
        jButtonExportMargins = new JButton();
        jCheckBoxShowMargins = new JCheckBox();

        // Closing is left to the window listener so that formWindowClosing can run close(), which
        // releases the timetable interface before disposing the frame.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
			public void windowClosing(WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jSplitPane1.setDividerLocation(420);

        jLabelActualDatesFrom.setHorizontalAlignment(SwingConstants.TRAILING);
        jLabelActualDatesFrom.setText("act dates from");

        datePickerStartDate.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent evt) {
                datePickerStartDateActionPerformed(evt);
            }
        });

        jLabelActualDatesTo.setHorizontalAlignment(SwingConstants.TRAILING);
        jLabelActualDatesTo.setText("act dates to");

        datePickerEndDate.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent evt) {
                datePickerEndDateActionPerformed(evt);
            }
        });

        jLabelCorridor.setText("corr");

        jComboBoxCorridor.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent evt) {
                jComboBoxCorridorActionPerformed(evt);
            }
        });

        jLabelCollectionFilter.setText("filter by coll");

        jComboBoxCollection.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent evt) {
                jComboBoxCollectionActionPerformed(evt);
            }
        });

        jLabelCategoryFilter.setText("filter by cat");

        jComboBoxCategory.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent evt) {
                jComboBoxCategoryActionPerformed(evt);
            }
        });

        jLabelTOCFilter.setText("filter by toc");

        jComboBoxTOC.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent evt) {
                jComboBoxTOCActionPerformed(evt);
            }
        });

        jLabelTrainsList.setText("t list");

        jButtonGenerateTrainsList.setText("gen");
        jButtonGenerateTrainsList.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent evt) {
                jButtonGenerateTrainsListActionPerformed(evt);
            }
        });

        jTextAreaTrainsList.setColumns(20);
        jTextAreaTrainsList.setLineWrap(true);
        jTextAreaTrainsList.setRows(5);
        jTextAreaTrainsList.setWrapStyleWord(true);
        jScrollPane1.setViewportView(jTextAreaTrainsList);

        jButtonCalculateReport.setText("calc");
        jButtonCalculateReport.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent evt) {
                jButtonCalculateReportActionPerformed(evt);
            }
        });

        jLabelTypeName.setText("tp nm");

        // The combo shares tipoCodiceModel, so choosing an item changes the code type seen by the
        // category and operator loaders.
        jComboBoxTypeName.setModel(tipoCodiceModel);
        jComboBoxTypeName.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent evt) {
                jComboBoxTypeNameActionPerformed(evt);
            }
        });

        jButtonExportAll.setText("exp");
        jButtonExportAll.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent evt) {
                jButtonExportAllActionPerformed(evt);
            }
        });

        // Defaults: both calculations enabled, headways from actual data considering all trains,
        // and margins from actual data with a 100 percent limit; the field values match the
        // initial fields minArcHeadway, minStationHeadway and maxPctMargin.
        jCheckBoxCalculateHeadways.setSelected(true);
        jCheckBoxCalculateHeadways.setText("calc hdwys");
        jCheckBoxCalculateHeadways.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent evt) {
                jCheckBoxCalculateHeadwaysActionPerformed(evt);
            }
        });

        // Initial text 0 matches minStationHeadway; the focus-lost handler parses it back into
        // that field.
        jTextFieldMinStationHeadway.setText("0");
        jTextFieldMinStationHeadway.addFocusListener(new FocusAdapter() {
            @Override
			public void focusLost(FocusEvent evt) {
                jTextFieldMinStationHeadwayFocusLost(evt);
            }
        });

        jTextFieldMinEdgeHeadway.setText("0");
        jTextFieldMinEdgeHeadway.addFocusListener(new FocusAdapter() {
            @Override
			public void focusLost(FocusEvent evt) {
                jTextFieldMinEdgeHeadwayFocusLost(evt);
            }
        });

        jLabelMinEdgeHeadway.setText("min edge hdwy");

        jLabelMinStationHeadway.setText("min stat hdwy");

        GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(GroupLayout.Alignment.TRAILING, jPanel3Layout.createSequentialGroup()
                        .addComponent(jLabelMinStationHeadway)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(jTextFieldMinStationHeadway, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE))
                    .addGroup(GroupLayout.Alignment.TRAILING, jPanel3Layout.createSequentialGroup()
                        .addComponent(jLabelMinEdgeHeadway)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(jTextFieldMinEdgeHeadway, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanel3Layout.setVerticalGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelMinEdgeHeadway)
                    .addComponent(jTextFieldMinEdgeHeadway, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelMinStationHeadway)
                    .addComponent(jTextFieldMinStationHeadway, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );

        // The button group makes the actual and planned headway options mutually exclusive.
        buttonGroupHeadwaysCalculation.add(jRadioButtonHeadwaysFromActual);
        jRadioButtonHeadwaysFromActual.setSelected(true);
        jRadioButtonHeadwaysFromActual.setText("from actual");

        buttonGroupHeadwaysCalculation.add(jRadioButtonHeadwaysFromPlanned);
        jRadioButtonHeadwaysFromPlanned.setText("from planned");

        jCheckBoxHeadwaysConsiderAllTrains.setSelected(true);
        jCheckBoxHeadwaysConsiderAllTrains.setText("consider all trains");

        GroupLayout jPanel4Layout = new GroupLayout(jPanel4);
        jPanel4.setLayout(jPanel4Layout);
        jPanel4Layout.setHorizontalGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel4Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jRadioButtonHeadwaysFromActual)
                    .addComponent(jRadioButtonHeadwaysFromPlanned)
                    .addComponent(jCheckBoxHeadwaysConsiderAllTrains))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanel4Layout.setVerticalGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel4Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jRadioButtonHeadwaysFromActual)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jRadioButtonHeadwaysFromPlanned)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jCheckBoxHeadwaysConsiderAllTrains)
                .addGap(0, 0, 0))
        );

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(jCheckBoxCalculateHeadways)
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(jPanel4, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jPanel3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                .addComponent(jCheckBoxCalculateHeadways)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jPanel3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jPanel4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(0, 0, 0))
        );

        // The margins group holds three options: actual, planned and run-time percentage; only the
        // first two have action listeners.
        buttonGroupMarginsCalculation.add(jRadioButtonMarginsFromActual);
        jRadioButtonMarginsFromActual.setSelected(true);
        jRadioButtonMarginsFromActual.setText("from actual");
        jRadioButtonMarginsFromActual.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent evt) {
                jRadioButtonMarginsFromActualActionPerformed(evt);
            }
        });

        // Initial text 100 matches maxPctMargin; edits take effect only when the field loses
        // focus.
        jTextFieldMaxPctMargin.setText("100");
        jTextFieldMaxPctMargin.addFocusListener(new FocusAdapter() {
            @Override
			public void focusLost(FocusEvent evt) {
                jTextFieldMaxPctMarginFocusLost(evt);
            }
        });

        jLabelPct.setText("%");

        buttonGroupMarginsCalculation.add(jRadioButtonMarginsFromPlanned);
        jRadioButtonMarginsFromPlanned.setText("from planned");
        jRadioButtonMarginsFromPlanned.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent evt) {
                jRadioButtonMarginsFromPlannedActionPerformed(evt);
            }
        });

        buttonGroupMarginsCalculation.add(jRadioButtonMarginsFromRunTimePct);
        jRadioButtonMarginsFromRunTimePct.setText("from RT pct");

        jButtonLoadRunTimePctFile.setText("load");
        jButtonLoadRunTimePctFile.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent evt) {
                jButtonLoadRunTimePctFileActionPerformed(evt);
            }
        });

        jLabelRunTimePctFileName.setText("sel. file: ...");

        jCheckBoxCalculateMargins.setSelected(true);
        jCheckBoxCalculateMargins.setText("calc margins");
        jCheckBoxCalculateMargins.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent evt) {
                jCheckBoxCalculateMarginsActionPerformed(evt);
            }
        });

        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addGap(21, 21, 21)
                        .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(jPanel2Layout.createSequentialGroup()
                                .addComponent(jRadioButtonMarginsFromRunTimePct)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(jButtonLoadRunTimePctFile))
                            .addGroup(jPanel2Layout.createSequentialGroup()
                                .addGap(21, 21, 21)
                                .addComponent(jLabelRunTimePctFileName))
                            .addComponent(jRadioButtonMarginsFromPlanned)
                            .addGroup(jPanel2Layout.createSequentialGroup()
                                .addComponent(jRadioButtonMarginsFromActual)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jTextFieldMaxPctMargin, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jLabelPct))))
                    .addComponent(jCheckBoxCalculateMargins))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanel2Layout.setVerticalGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addComponent(jCheckBoxCalculateMargins)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jRadioButtonMarginsFromActual)
                    .addComponent(jTextFieldMaxPctMargin, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelPct))
                .addGap(1, 1, 1)
                .addComponent(jRadioButtonMarginsFromPlanned)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jRadioButtonMarginsFromRunTimePct)
                    .addComponent(jButtonLoadRunTimePctFile))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabelRunTimePctFileName)
                .addContainerGap())
        );

        GroupLayout jPanelParametersLayout = new GroupLayout(jPanelParameters);
        jPanelParameters.setLayout(jPanelParametersLayout);
        jPanelParametersLayout.setHorizontalGroup(jPanelParametersLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanelParametersLayout.createSequentialGroup()
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jButtonGenerateTrainsList)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            .addGroup(jPanelParametersLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabelTrainsList)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            .addGroup(jPanelParametersLayout.createSequentialGroup()
                .addGap(10, 10, 10)
                .addGroup(jPanelParametersLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanelParametersLayout.createSequentialGroup()
                        .addGroup(jPanelParametersLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                            .addComponent(jLabelCorridor)
                            .addComponent(jLabelActualDatesTo)
                            .addComponent(jLabelActualDatesFrom))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(jPanelParametersLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(datePickerStartDate, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(datePickerEndDate, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jComboBoxCorridor, GroupLayout.Alignment.TRAILING, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                    .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 399, Short.MAX_VALUE)
                    .addGroup(jPanelParametersLayout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(jButtonCalculateReport)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonExportAll)
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addGroup(GroupLayout.Alignment.TRAILING, jPanelParametersLayout.createSequentialGroup()
                        .addGroup(jPanelParametersLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                            .addComponent(jLabelCollectionFilter)
                            .addComponent(jLabelCategoryFilter)
                            .addComponent(jLabelTOCFilter)
                            .addComponent(jLabelTypeName))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(jPanelParametersLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jComboBoxTOC, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jComboBoxCategory, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jComboBoxCollection, GroupLayout.Alignment.TRAILING, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jComboBoxTypeName, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))))
                .addGap(10, 10, 10))
            .addGroup(jPanelParametersLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
            .addGroup(jPanelParametersLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        );
        jPanelParametersLayout.setVerticalGroup(jPanelParametersLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanelParametersLayout.createSequentialGroup()
                .addGap(10, 10, 10)
                .addGroup(jPanelParametersLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelCorridor)
                    .addComponent(jComboBoxCorridor, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(jPanelParametersLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(datePickerStartDate, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jLabelActualDatesFrom, GroupLayout.PREFERRED_SIZE, 21, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanelParametersLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(datePickerEndDate, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelActualDatesTo, GroupLayout.PREFERRED_SIZE, 21, GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jLabelTrainsList, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 139, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(jPanelParametersLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonCalculateReport)
                    .addComponent(jButtonExportAll))
                .addGap(18, 18, 18)
                .addGroup(jPanelParametersLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelTypeName)
                    .addComponent(jComboBoxTypeName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(jPanelParametersLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelCollectionFilter)
                    .addComponent(jComboBoxCollection, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(jPanelParametersLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelCategoryFilter)
                    .addComponent(jComboBoxCategory, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(jPanelParametersLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelTOCFilter)
                    .addComponent(jComboBoxTOC, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(10, 10, 10)
                .addComponent(jButtonGenerateTrainsList)
                .addContainerGap())
        );

        // The left side of the main split holds all parameters, and the right side holds a
        // vertical split with headways on top and margins below.
        jSplitPane1.setLeftComponent(jPanelParameters);

        jSplitPane2.setDividerLocation(300);
        jSplitPane2.setOrientation(JSplitPane.VERTICAL_SPLIT);

        jLabelHeadways.setText("hdways");

        jTableHeadways.setToolTipText("");
        jScrollPane2.setViewportView(jTableHeadways);

        jButtonExportHeadways.setText("exp");
        jButtonExportHeadways.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent evt) {
                jButtonExportHeadwaysActionPerformed(evt);
            }
        });

        jCheckBoxShowHeadways.setSelected(true);
        jCheckBoxShowHeadways.setText("show");
        jCheckBoxShowHeadways.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent evt) {
                jCheckBoxShowHeadwaysActionPerformed(evt);
            }
        });

        GroupLayout jPanelHeadwaysLayout = new GroupLayout(jPanelHeadways);
        jPanelHeadways.setLayout(jPanelHeadwaysLayout);
        jPanelHeadwaysLayout.setHorizontalGroup(jPanelHeadwaysLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanelHeadwaysLayout.createSequentialGroup()
                .addGap(8, 8, 8)
                .addGroup(jPanelHeadwaysLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addGroup(jPanelHeadwaysLayout.createSequentialGroup()
                        .addComponent(jLabelHeadways)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jCheckBoxShowHeadways))
                    .addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 356, Short.MAX_VALUE))
                .addGap(8, 8, 8))
            .addGroup(jPanelHeadwaysLayout.createSequentialGroup()
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jButtonExportHeadways)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanelHeadwaysLayout.setVerticalGroup(jPanelHeadwaysLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanelHeadwaysLayout.createSequentialGroup()
                .addGap(4, 4, 4)
                .addGroup(jPanelHeadwaysLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelHeadways)
                    .addComponent(jCheckBoxShowHeadways))
                .addGap(3, 3, 3)
                .addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 230, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButtonExportHeadways)
                .addGap(10, 10, 10))
        );

        jSplitPane2.setTopComponent(jPanelHeadways);

        jLabelMargins.setText("mgns");

        jTableMargins.setToolTipText("");
        jScrollPane3.setViewportView(jTableMargins);

        jButtonExportMargins.setText("exp");
        jButtonExportMargins.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent evt) {
                jButtonExportMarginsActionPerformed(evt);
            }
        });

        jCheckBoxShowMargins.setSelected(true);
        jCheckBoxShowMargins.setText("show");
        jCheckBoxShowMargins.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent evt) {
                jCheckBoxShowMarginsActionPerformed(evt);
            }
        });

        GroupLayout jPanelMarginsLayout = new GroupLayout(jPanelMargins);
        jPanelMargins.setLayout(jPanelMarginsLayout);
        jPanelMarginsLayout.setHorizontalGroup(jPanelMarginsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanelMarginsLayout.createSequentialGroup()
                .addGap(8, 8, 8)
                .addGroup(jPanelMarginsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanelMarginsLayout.createSequentialGroup()
                        .addComponent(jLabelMargins)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jCheckBoxShowMargins))
                    .addComponent(jScrollPane3, GroupLayout.DEFAULT_SIZE, 356, Short.MAX_VALUE))
                .addGap(8, 8, 8))
            .addGroup(GroupLayout.Alignment.TRAILING, jPanelMarginsLayout.createSequentialGroup()
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jButtonExportMargins)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanelMarginsLayout.setVerticalGroup(jPanelMarginsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanelMarginsLayout.createSequentialGroup()
                .addGap(4, 4, 4)
                .addGroup(jPanelMarginsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelMargins)
                    .addComponent(jCheckBoxShowMargins))
                .addGap(3, 3, 3)
                .addComponent(jScrollPane3, GroupLayout.DEFAULT_SIZE, 373, Short.MAX_VALUE)
                .addGap(8, 8, 8)
                .addComponent(jButtonExportMargins)
                .addGap(8, 8, 8))
        );

        jSplitPane2.setRightComponent(jPanelMargins);

        jSplitPane1.setRightComponent(jSplitPane2);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jSplitPane1)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jSplitPane1)
        );

        // pack sizes the frame from the preferred sizes given in the layouts above.
        pack();
    }// </editor-fold>

    /**
     * Window closing goes through close(), so the interface is released the same way as any other
     * close.
     */
    private void formWindowClosing(WindowEvent evt) {
    	close();
    }

    /**
     * Category and operator descriptions depend on the code type, so both combos are rebuilt,
     * trying to keep the current category and operator selections.
     */
    private void jComboBoxTypeNameActionPerformed(ActionEvent evt) {
    	caricaCategorie();
    	caricaGestori();
    }

    /**
     * Builds a comma-separated list of the numbers of trains that pass all three filters and have
     * at least one route arc among the arcs of the selected corridor. For example, trains 100 and
     * 102 give 100, 102. The text replaces whatever the area held.
     */
    private void jButtonGenerateTrainsListActionPerformed(ActionEvent evt) {
    	// generazione della lista dei treni
		String trainsListStr = "";

		Set<Integer> archiCorridoio;
		boolean passaggioSuCorridoioTrovato;

		for (IDTreno idTreno : interfacciaOrario.getTreni().getListaIDTreni()) {
			// A null filter lets every train through. The collection filter compares ids
			// numerically, the category filter compares the train's category with the chosen
			// category's id, and the operator filter compares operator objects; trains with no
			// category or operator fail an active filter.
			if (((idCollezioneSelezionata == null) || (interfacciaOrario.getTreni().getCollezioneTreno(idTreno) == idCollezioneSelezionata.intValue())) &&
				((categoriaSelezionata == null) || ((interfacciaOrario.getTreni().getCategoriaTreno(idTreno) != null) && (interfacciaOrario.getTreni().getCategoriaTreno(idTreno).equals(categoriaSelezionata.getID())))) &&
				((gestoreSelezionato == null) || ((interfacciaOrario.getTreni().getGestoreTreno(idTreno) != null) && (interfacciaOrario.getTreni().getGestoreTreno(idTreno).equals(gestoreSelezionato))))) {
				// verifico se il treno passa sul corridoio
				passaggioSuCorridoioTrovato = false;
				// The key set of the corridor's arc-position map is used as the set of corridor
				// arc ids; it is fetched again for each train that passes the filters.
				archiCorridoio = rete.getPosizioneArchiCorridoio(idCorridoioSelezionato).keySet();
				// Single trains are checked along their own route, while other trains are checked
				// along their family's route.
				if (idTreno.isTrenoSingolo()) {
					for (DatiPercorsoLocalita dpl : interfacciaOrario.getTreni().getPercorso(idTreno))
						if ((dpl.datiPercorsoArco != null) && (archiCorridoio.contains(dpl.datiPercorsoArco.idArco))) {
							passaggioSuCorridoioTrovato = true;
							break;
						}
				}
				else {
					for (DatiFamigliaPercorsoLocalita dfpl : interfacciaOrario.getFamiglie().getPercorsoFamiglia(idTreno.getIDFamiglia()))
						if ((dfpl.datiFamigliaPercorsoArco != null) && (archiCorridoio.contains(dfpl.datiFamigliaPercorsoArco.idArco))) {
							passaggioSuCorridoioTrovato = true;
							break;
						}
				}
				// Trains that never touch a corridor arc are left out; the first matching arc ends
				// the scan.
				if (!passaggioSuCorridoioTrovato)
					continue;

				// The separator goes only between entries, so the text has no leading comma.
				if (!trainsListStr.isEmpty())
					trainsListStr += ", ";
				trainsListStr += interfacciaOrario.getTreni().getNumeroTreno(idTreno);
			}
		}

		jTextAreaTrainsList.setText(trainsListStr);
    }

    /**
     * Finds the corridor whose name equals the selected text and stores its id; the first match
     * wins, and if none matches the previous id is kept. Index -1 occurs while the combo is being
     * emptied and refilled.
     */
    private void jComboBoxCorridorActionPerformed(ActionEvent evt) {
   		if (jComboBoxCorridor.getSelectedIndex() == -1)
			return;

		for (Integer idCorr : mapCorridoi.keySet())
			if (jComboBoxCorridor.getSelectedItem().toString().equals(mapCorridoi.get(idCorr).getNomeCorridoio())) {
				idCorridoioSelezionato = idCorr;
				return;
			}
    }

    /**
     * An entry matching no collection description, such as the no-filter entry, sets the filter to
     * null.
     */
    private void jComboBoxCollectionActionPerformed(ActionEvent evt) {
   		if (jComboBoxCollection.getSelectedIndex() == -1)
			return;

		for (Integer idColl :mapCollezioni.keySet())
			if (jComboBoxCollection.getSelectedItem().toString().equals(mapCollezioni.get(idColl).descrizione)) {
				idCollezioneSelezionata = idColl;
				return;
			}

		idCollezioneSelezionata = null;
    }

    /**
     * Looks the selected text up among category descriptions under the current code type; no
     * match, as with the no-filter entry, clears the filter.
     */
    private void jComboBoxCategoryActionPerformed(ActionEvent evt) {
   		if (jComboBoxCategory.getSelectedIndex() == -1)
			return;

		String desc;
		for (IDatiCategoriaTreno dct :interfacciaOrario.getDatiComuni().getCategorieTreni().getCategorieOrdinate()) {
			desc = dct.getDescrizione(tipoCodiceModel.getSelectedItem());
			if ((desc != null) && (desc.equals(jComboBoxCategory.getSelectedItem().toString()))) {
				categoriaSelezionata = dct;
				return;
			}
		}
		categoriaSelezionata = null;
    }

    /**
     * The operator is found by code type and name; when the lookup returns null, for example for
     * the no-filter entry, the filter is cleared.
     */
    private void jComboBoxTOCActionPerformed(ActionEvent evt) {
   		if (jComboBoxTOC.getSelectedIndex() == -1)
			return;

		IDatiGestore gestore = datiGestori.cercaGestore(tipoCodiceModel.getSelectedItem(), jComboBoxTOC.getSelectedItem().toString());

		if (gestore != null)
			gestoreSelezionato = gestore;
		else
			gestoreSelezionato = null;
    }

    /**
     * Checks the date order and a non-empty train list, then loads percentages if needed and turns
     * the text into a set of train ids and a range of scenario days. It runs the calculation,
     * applies planned or percentage margins afterwards, and gives the result map to both tables.
     * Each failed check shows a dialog and returns before anything is changed.
     */
    private void jButtonCalculateReportActionPerformed(ActionEvent evt) {
    	if (datePickerStartDate.getDate().after(datePickerEndDate.getDate())) {
			TrenoOptionPane.showMessageDialog(this,
					testi.getString("AnalisiCorridoi.endDateAfterStartDate"),
					testi.getString("AnalisiCorridoi.error"),
					2);
			return;
		}
    	if (jTextAreaTrainsList.getText().isEmpty()) {
    		TrenoOptionPane.showMessageDialog(this,
    				testi.getString("AnalisiCorridoi.emptyTrainsList"),
    				testi.getString("AnalisiCorridoi.error"),
    				2);
			return;
    	}

    	// With run-time percentage margins selected, the file is read before any calculation; a
    	// null result means a dialog was already shown, so the run stops.
    	Map<IDTreno, Double> marginsPcts = null;
    	if (jCheckBoxCalculateMargins.isSelected() && jRadioButtonMarginsFromRunTimePct.isSelected() == true) {
    		marginsPcts = loadMarginPercentages();
    		if (marginsPcts == null)
    			return;
    	}

		// The text area is parsed by getIDTrenoDaNumeroGlobMultiplo, and the set drops any train
		// named twice.
		Set<IDTreno> setTreni = new HashSet<IDTreno>(interfacciaOrario.getTreni().getIDTrenoDaNumeroGlobMultiplo(jTextAreaTrainsList.getText()));

		// Dates are converted to scenario day numbers; the start must not be after the end, which
		// the first check enforces.
		int giornataInizio = trenoBase.datiScenario.giornoDaData(datePickerStartDate.getDate()),
			giornataFine = trenoBase.datiScenario.giornoDaData(datePickerEndDate.getDate());

		try {
			// The last argument asks the calculator for margins only when margins are enabled with
			// the actual option; planned and percentage margins are added to the returned map by
			// the helpers below.
			mapSpaziature = ct.calcolaHeadwayEMargini(setTreni, idCorridoioSelezionato, true, giornataInizio, giornataFine, maxPctMargin, minArcHeadway, minStationHeadway, jRadioButtonHeadwaysFromPlanned.isSelected(), jCheckBoxHeadwaysConsiderAllTrains.isSelected(), jCheckBoxCalculateHeadways.isSelected(), jCheckBoxCalculateMargins.isSelected() && jRadioButtonMarginsFromActual.isSelected());

			// Result flags and export buttons change only after a successful calculation; the
			// export-all button stays enabled when either kind was produced.
			createdHeadways = jCheckBoxCalculateHeadways.isSelected();
			createdMargins = jCheckBoxCalculateMargins.isSelected();
			jButtonExportAll.setEnabled(createdHeadways || createdMargins);
			jButtonExportHeadways.setVisible(createdHeadways);
			jButtonExportMargins.setVisible(createdMargins);
		}
		catch (Exception e) {
			e.printStackTrace();
			// After an error the map is empty, the flags keep their earlier values, and both
			// tables are later given the empty map.
			mapSpaziature = new HashMap<IDTreno, SpaziatureTreno>();
			TrenoOptionPane.showMessageDialog(this,
					testi.getString("AnalisiCorridoi.errorElaboratingActualData"),
					testi.getString("AnalisiCorridoi.error"),
					2);
		}

		// The percentage branch runs whenever that option is selected; marginsPcts is null unless
		// margins were enabled, and the helper returns at once on null or empty input, as both
		// helpers do for an empty result map.
		if (jCheckBoxCalculateMargins.isSelected() && jRadioButtonMarginsFromPlanned.isSelected() == true)
			calcolaMarginiDaPianificato(idCorridoioSelezionato, setTreni, mapSpaziature);
		else if (jRadioButtonMarginsFromRunTimePct.isSelected() == true)
			calcolaMarginiDaPercentualeTempoPercorrenza(idCorridoioSelezionato, setTreni, mapSpaziature, marginsPcts);

		// Both tables show the same map, so the headways and margins views always come from one
		// calculation.
		headwaysTM.setMapSpaziature(mapSpaziature);
		marginsTM.setMapSpaziature(mapSpaziature);

		TrenoOptionPane.showMessageDialog(this, testi.getString("AnalisiCorridoi.corridoiCalcolati"), testi.getString("AnalisiCorridoi.corridoiCalcolatiTitolo"), 3);
    }

	/**
	 * Adds planned margins per corridor position. For every arc of a train's route that lies on
	 * the corridor, it adds the sum of the three extra run times, counting null as 0, at each
	 * position the arc holds. For example, an arc at positions 2 and 5 with extra times 30, null
	 * and 15 adds 45 at 2 and at 5. The result map needs an entry for each train in setTreni.
	 */
	private void calcolaMarginiDaPianificato(int idCorridoio, Set<IDTreno> setTreni, Map<IDTreno, SpaziatureTreno> mapSpaziatureTreni) {

		if ((setTreni == null) || (setTreni.isEmpty()))
			return;

		if ((mapSpaziatureTreni == null) || (mapSpaziatureTreni.isEmpty()))
			return;

		// Keys are corridor arc ids, and each value lists the positions along the corridor where
		// that arc occurs; one arc can therefore contribute to several positions.
		Map<Integer, List<Integer>> mapPosizioneArchi = rete.getPosizioneArchiCorridoio(idCorridoio);
		if ((mapPosizioneArchi == null) || (mapPosizioneArchi.isEmpty()))
			return;

		List<DatiPercorsoLocalita> dplList;
		List<DatiFamigliaPercorsoLocalita> dfplList;

		// margine di ogni arco del corridoio = somma dei tempi di percorrenza aggiuntivi pianificati
		for (IDTreno idt : setTreni) {
			// Single trains read their own route; other trains read the route of their family, so
			// family members on that route get the same planned margins.
			if (idt.isTrenoSingolo() == true) {
				dplList = interfacciaOrario.getTreni().getPercorsoTrenoSingolo(idt);
				if (dplList != null)
					for (DatiPercorsoLocalita dpl : dplList) {
						if (dpl.datiPercorsoArco == null)
							continue;
						// Arcs outside the corridor are skipped; for corridor arcs the same total
						// is added at every listed position.
						if (mapPosizioneArchi.containsKey(dpl.datiPercorsoArco.idArco))
							for (Integer pass : mapPosizioneArchi.get(dpl.datiPercorsoArco.idArco))
								mapSpaziatureTreni.get(idt).addMargine(pass, (dpl.datiPercorsoArco.tempoPercorrenzaAddizionale != null ? dpl.datiPercorsoArco.tempoPercorrenzaAddizionale.intValue() : 0) + (dpl.datiPercorsoArco.tempoPercorrenzaSupplementare != null ? dpl.datiPercorsoArco.tempoPercorrenzaSupplementare.intValue() : 0) + (dpl.datiPercorsoArco.tempoPercorrenzaUlteriore != null ? dpl.datiPercorsoArco.tempoPercorrenzaUlteriore.intValue() : 0));
					}
			}
			else {
				dfplList = interfacciaOrario.getFamiglie().getPercorsoFamiglia(idt.getIDFamiglia());
				if (dfplList != null)
					for (DatiFamigliaPercorsoLocalita dfpl : dfplList) {
						if (dfpl.datiFamigliaPercorsoArco == null)
							continue;
						if (mapPosizioneArchi.containsKey(dfpl.datiFamigliaPercorsoArco.idArco))
							for (Integer pass : mapPosizioneArchi.get(dfpl.datiFamigliaPercorsoArco.idArco))
								mapSpaziatureTreni.get(idt).addMargine(pass, (dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale != null ? dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale.intValue() : 0) + (dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare != null ? dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare.intValue() : 0) + (dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaUlteriore != null ? dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaUlteriore.intValue() : 0));
					}
			}
		}
	}

	/**
	 * Adds margins equal to a per-train percentage of each corridor arc's run time. Run time is
	 * taken as the arrival at a stop minus the departure from the stop before it, and the arc
	 * stored with the previous stop is the one travelled. Trains missing from the percentage map
	 * are skipped entirely.
	 */
	private void calcolaMarginiDaPercentualeTempoPercorrenza(int idCorridoio, Set<IDTreno> setTreni, Map<IDTreno, SpaziatureTreno> mapSpaziatureTreni, Map<IDTreno, Double> mapMargins) {

		// se non sono stati caricati i treni per i quali calcolare i margini non faccio nulla
		if ((mapMargins == null) || (mapMargins.isEmpty()))
			return;

		if ((setTreni == null) || (setTreni.isEmpty()))
			return;

		if ((mapSpaziatureTreni == null) || (mapSpaziatureTreni.isEmpty()))
			return;

		// The same arc-position map as in the planned case decides which arcs count and at which
		// positions the margin is added.
		Map<Integer, List<Integer>> mapPosizioneArchi = rete.getPosizioneArchiCorridoio(idCorridoio);
		if ((mapPosizioneArchi == null) || (mapPosizioneArchi.isEmpty()))
			return;

		List<DatiPercorsoLocalita> dplList;
		DatiPercorsoLocalita dplPrec;
		Integer runTime;
		List<DatiFamigliaPercorsoLocalita> dfplList;
		DatiFamigliaPercorsoLocalita dfplPrec;
		int margin;

		// margine di ogni arco = percentuale del tempo di percorrenza tra partenza dalla localita precedente e arrivo alla successiva
		for (IDTreno idt : setTreni) {
			if (mapMargins.containsKey(idt) == false)
				continue;
			if (idt.isTrenoSingolo() == true) {
				dplList = interfacciaOrario.getTreni().getPercorsoTrenoSingolo(idt);
				if (dplList != null) {
					dplPrec = null;
					for (DatiPercorsoLocalita dpl : dplList) {
						// The first stop only becomes dplPrec; from the second stop on, each pair
						// of consecutive stops gives one arc.
						if (dplPrec != null) {
							if ((dplPrec.datiPercorsoArco != null) && (mapPosizioneArchi.containsKey(dplPrec.datiPercorsoArco.idArco))) {
								// A missing departure on the previous stop or a missing arrival on
								// this stop leaves runTime null, and that arc gets no margin.
								runTime = (dplPrec.oraPartenza == null ? null :
										   dpl.oraArrivo == null ? null :
										   dpl.oraArrivo.intValue() - dplPrec.oraPartenza.intValue());
								if (runTime != null) {
									// For example, departure 600 and arrival 1200 give a run time
									// of 600; with 5 percent the margin is round(600 * 5 / 100) =
									// 30, added at each position of the arc.
									margin = (int)Math.round(runTime * mapMargins.get(idt) / 100.0);
									for (Integer pass : mapPosizioneArchi.get(dplPrec.datiPercorsoArco.idArco))
										mapSpaziatureTreni.get(idt).addMargine(pass, margin);
								}
							}
						}
						dplPrec = dpl;
					}
				}
			}
			else {
				// Other trains follow the same pairwise walk over their family's route, taking
				// times from the family route entries.
				dfplList = interfacciaOrario.getFamiglie().getPercorsoFamiglia(idt.getIDFamiglia());
				if (dfplList != null) {
					dfplPrec = null;
					for (DatiFamigliaPercorsoLocalita dfpl : dfplList) {
						if (dfplPrec != null) {
							if ((dfplPrec.datiFamigliaPercorsoArco != null) && (mapPosizioneArchi.containsKey(dfplPrec.datiFamigliaPercorsoArco.idArco))) {
								runTime = (dfplPrec.oraPartenza == null ? null :
										   dfpl.oraArrivo == null ? null :
										   dfpl.oraArrivo.intValue() - dfplPrec.oraPartenza.intValue());
								if (runTime != null) {
									margin = (int)Math.round(runTime * mapMargins.get(idt) / 100.0);
									for (Integer pass : mapPosizioneArchi.get(dfplPrec.datiFamigliaPercorsoArco.idArco))
										mapSpaziatureTreni.get(idt).addMargine(pass, margin);
								}
							}
						}
						dfplPrec = dfpl;
					}
				}
			}
		}
	}

	/**
	 * Reads the chosen percentage file into a map from train id to percentage. It returns null
	 * after showing a dialog when no file is chosen, the file is gone, a line cannot be read or a
	 * percentage does not parse. An empty or fully skipped file gives an empty map.
	 */
	private Map<IDTreno, Double> loadMarginPercentages() {
		Map<IDTreno, Double> margins = new HashMap<IDTreno, Double>();

		if (marginsFile == null) {
			TrenoOptionPane.showMessageDialog(this, testi.getString("AnalisiCorridoi.nessunFileSelezionato"), testi.getString("AnalisiCorridoi.error"), 2);
			return null;
		}

		if (marginsFile.exists() == false) {
			TrenoOptionPane.showMessageDialog(this, testi.getString("AnalisiCorridoi.fileNonEsistente"), testi.getString("AnalisiCorridoi.error"), 2);
			// A file that has disappeared is also forgotten, and the label is reset to show that
			// no file is selected.
			marginsFile = null;
			updateMarginsFileName();
			return null;
		}

		// formato di ogni riga: numero treno;percentuale
		try (BufferedReader br = new BufferedReader(new FileReader(marginsFile))) {
			String sCurrentLine;
			String[] scArr;
			String tn;
			double pct;
			int nRow = 0;
			// nRow counts every line, skipped ones included, so the row number in the error dialog
			// matches the line in the file.
			while ((sCurrentLine = br.readLine()) != null) {
				nRow++;
				scArr = sCurrentLine.split(";");
				// Lines with fewer than two semicolon fields are ignored, and fields after the
				// second are not read.
				if (scArr.length < 2)
					continue;
				tn = scArr[0];
				pct = 0;
				try {
					 // parseDouble expects a dot decimal separator. For example, 1234;7.5 stores
					 // 7.5, while 1234;7,5 or a header line with text in the second field stops
					 // the whole load at that row.
					 pct = Double.parseDouble(scArr[1]);
				}
				catch (NumberFormatException nfe) {
					TrenoOptionPane.showMessageDialog(this, MessageFormat.format(testi.getString("AnalisiCorridoi.valorePercentualeNonValido"), nRow, scArr[1]), testi.getString("AnalisiCorridoi.error"), 2);
					return null;
				}
				// Unknown train numbers are skipped silently; a train listed twice keeps the
				// percentage from its last line.
				IDTreno idt = interfacciaOrario.getTreni().getIDTrenoDaNumero(tn);
				if (idt != null)
					margins.put(idt, pct);
			}
		}
		catch (IOException ioe) {
			TrenoOptionPane.showMessageDialog(this, MessageFormat.format(testi.getString("AnalisiCorridoi.erroreLetturaFile"), ioe.getMessage()), testi.getString("AnalisiCorridoi.error"), 2);
			return null;
		}
		return margins;
	}

    /**
     * Exports the headways table model, so the file holds whatever rows and values that model
     * currently gives, in one of the offered formats.
     */
    private void jButtonExportHeadwaysActionPerformed(ActionEvent evt) {
    	TableWriter tw = new TableWriter();
    	tw.supportCSV();
    	tw.supportXLS();
    	tw.supportXLSX();
    	tw.launchWriter(this, null, headwaysTM, testi.getString("AnalisiCorridoi.headways"));
    }

    /**
     * Writes semicolon-separated text: headways as Start, End and Station rows, or margins as one
     * row per position. Rows follow the iteration order of mapSpaziature and its inner maps. Any
     * exception makes it return false, and the caller shows the failure.
     */
    private boolean esportaSuFile(boolean esportaHdwy, File f) {
    	try (BufferedWriter bw = new BufferedWriter(new FileWriter(f))) {
    		if (esportaHdwy) {
    			// Header row matching the four values written for each headway row below.
    			bw.write("Pass;Headway type;Train number;Headway\n");
	    		SpaziatureTreno st;
		    	for (IDTreno idt : mapSpaziature.keySet()) {
		    		st = mapSpaziature.get(idt);
		    		for (Integer pass : st.getHeadwayPartenzaPartenza().keySet())
		    			bw.write(pass + ";" + "Start" + ";" + interfacciaOrario.getTreni().getNumeroTreno(idt) + ";" + st.getHeadwayPartenzaPartenza().get(pass) + "\n");
		    		// End rows are written with the position key minus one; for example, key 4
		    		// appears as 3;End;... in the file.
		    		for (Integer pass : st.getHeadwayArrivoArrivo().keySet())
		    			bw.write(pass - 1 + ";" + "End" + ";" + interfacciaOrario.getTreni().getNumeroTreno(idt) + ";" + st.getHeadwayArrivoArrivo().get(pass) + "\n");
		    		for (Integer pass : st.getHeadwayStazione().keySet())
		    			bw.write(pass + ";" + "Station" + ";" + interfacciaOrario.getTreni().getNumeroTreno(idt) + ";" + st.getHeadwayStazione().get(pass) + "\n");
		    	}
    		}
    		else {
    			// Margins use their own three-column layout, with one row per train and position.
    			bw.write("Pass;Train number;Margin\n");
	    		SpaziatureTreno st;
		    	for (IDTreno idt : mapSpaziature.keySet()) {
		    		st = mapSpaziature.get(idt);
		    		for (Integer pass : st.getMargini().keySet())
		    			bw.write(pass + ";" + interfacciaOrario.getTreni().getNumeroTreno(idt) + ";" + st.getMargini().get(pass) + "\n");
		    	}
    		}
    	}
    	catch (Exception e) {
    		return false;
    	}
    	return true;
    }

    /**
     * Exports the margins table model through the same writer and formats as the headways export.
     */
    private void jButtonExportMarginsActionPerformed(ActionEvent evt) {
    	TableWriter tw = new TableWriter();
    	tw.supportCSV();
    	tw.supportXLS();
    	tw.supportXLSX();
    	tw.launchWriter(this, null, marginsTM, testi.getString("AnalisiCorridoi.margins"));
    }

    /**
     * Accepts only a non-negative integer; anything else, such as -5 or text, puts the last
     * accepted value back in the field.
     */
    private void jTextFieldMinEdgeHeadwayFocusLost(FocusEvent evt) {
		try {
			int val = Integer.parseInt(jTextFieldMinEdgeHeadway.getText());
			if (val < 0)
				throw new NumberFormatException();
			minArcHeadway = val;
		}
		catch (Exception e) {
			jTextFieldMinEdgeHeadway.setText("" + minArcHeadway);
		}
    }

    private void jTextFieldMinStationHeadwayFocusLost(FocusEvent evt) {
		try {
			int val = Integer.parseInt(jTextFieldMinStationHeadway.getText());
			if (val < 0)
				throw new NumberFormatException();
			minStationHeadway = val;
		}
		catch (Exception e) {
			jTextFieldMinStationHeadway.setText("" + minStationHeadway);
		}
    }

    /**
     * The check is written as !(val >= 0) so that NaN, which parseDouble accepts, is rejected
     * along with negative values.
     */
    private void jTextFieldMaxPctMarginFocusLost(FocusEvent evt) {
		try {
			double val = Double.parseDouble(jTextFieldMaxPctMargin.getText());
			if (!(val >= 0))
				throw new NumberFormatException();
			maxPctMargin = val;
		}
		catch (Exception e) {
			jTextFieldMaxPctMargin.setText("" + maxPctMargin);
		}
    }

    /**
     * Keeps the range ordered: moving the start past the end moves the end to the same date, and
     * any exception from the pickers is ignored.
     */
    private void datePickerStartDateActionPerformed(ActionEvent evt) {
		try {
			if (datePickerEndDate.getDate().before(datePickerStartDate.getDate()))
				datePickerEndDate.setDate(datePickerStartDate.getDate());
		}
		catch (Exception e) { }
    }

    /**
     * Moving the end before the start pulls the start back to the same date.
     */
    private void datePickerEndDateActionPerformed(ActionEvent evt) {
		try {
			if (datePickerEndDate.getDate().before(datePickerStartDate.getDate()))
				datePickerStartDate.setDate(datePickerEndDate.getDate());
		}
		catch (Exception e) { }
    }

    /**
     * Only changes what the headways table shows; the stored results are untouched, so re-enabling
     * shows them again.
     */
    private void jCheckBoxShowHeadwaysActionPerformed(ActionEvent evt) {
    	headwaysTM.setShowResults(jCheckBoxShowHeadways.isSelected());
    }

    /**
     * Same display switch for the margins table.
     */
    private void jCheckBoxShowMarginsActionPerformed(ActionEvent evt) {
    	marginsTM.setShowResults(jCheckBoxShowMargins.isSelected());
    }

    /**
     * Writes the results of the last calculation as CSV. With both kinds, the user picks a
     * directory that receives headways.csv and margins.csv; with one kind, the user picks a single
     * file. The directory used is remembered for the next export.
     */
    private void jButtonExportAllActionPerformed(ActionEvent evt) {
        JFileChooser fileChooser = new JFileChooser();

        // This map is stored under AnalisiCorridoi, a key distinct from the analisiCorridoi map
        // held in the field, so the export directory is remembered apart from the percentage-file
        // directory.
        if (!TrenoMain.defaultData.salvataggi.containsKey("AnalisiCorridoi"))
        	TrenoMain.defaultData.salvataggi.put("AnalisiCorridoi", new HashMap<String, Object>());
        Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get("AnalisiCorridoi");

		try {
			if (valoriSalvati.get("DirectoryExport") != null)
				fileChooser.setCurrentDirectory((File)valoriSalvati.get("DirectoryExport"));

	    	// The chooser mode follows the result flags: directories when both kinds exist, files
	    	// otherwise.
	    	fileChooser.setFileSelectionMode(createdHeadways && createdMargins ? JFileChooser.DIRECTORIES_ONLY : JFileChooser.FILES_ONLY);

	    	// Open dialog box
	        File fHdwy = null, fMarg = null;
	        // Cancelling returns before anything is written or remembered.
	        if (fileChooser.showDialog(this, testi.getString("AnalisiCorridoi.export")) != JFileChooser.APPROVE_OPTION)
	        	return;

	        if (createdHeadways && createdMargins) {
	        	String fn = fileChooser.getSelectedFile().getCanonicalPath();
	        	fHdwy = createdHeadways ? new File(fn + "/headways.csv") : null;
	        	fMarg = createdMargins ? new File(fn + "/margins.csv") : null;
	        }
	        else if (createdHeadways) {
	        	// A .csv extension is added when missing, with a case-sensitive check; for
	        	// example, out becomes out.csv and OUT.CSV becomes OUT.CSV.csv.
	        	fHdwy = fileChooser.getSelectedFile();
	        	if (fHdwy.getAbsolutePath().endsWith(".csv") == false)
	        		fHdwy = new File(fHdwy.getAbsolutePath() + ".csv");
	        }
	        else if (createdMargins) {
	        	fMarg = fileChooser.getSelectedFile();
	        	if (fMarg.getAbsolutePath().endsWith(".csv") == false)
	        		fMarg = new File(fMarg.getAbsolutePath() + ".csv");
	        }

	        // check whether file already exists
	        if (((fHdwy != null) && (fHdwy.exists())) ||
	        	((fMarg != null) && (fMarg.exists()))) {
	        	int res = TrenoOptionPane.showConfirmDialog(this, testi.getString("AnalisiCorridoi.sostituireFileEsistente"), testi.getString("AnalisiCorridoi.sostituireFileEsistenteTitolo"), 9, 4);
	        	if (res != 11)
	        		return;
	    	}

	        // The directory is saved only after the user has confirmed the destination.
	        valoriSalvati.put("DirectoryExport", fileChooser.getCurrentDirectory());
	        TrenoMain.defaultData.salvataggi.put("AnalisiCorridoi", valoriSalvati);

	        // save file
	        if ((fHdwy != null) && (!esportaSuFile(true, fHdwy)))
	        	TrenoOptionPane.showMessageDialog(this, testi.getString("AnalisiCorridoi.exportHeadwayFallito"), testi.getString("AnalisiCorridoi.exportFallitoTitolo"), 2);
	        if ((fMarg != null) && (!esportaSuFile(false, fMarg)))
	        	TrenoOptionPane.showMessageDialog(this, testi.getString("AnalisiCorridoi.exportMarginiFallito"), testi.getString("AnalisiCorridoi.exportFallitoTitolo"), 2);
	        TrenoOptionPane.showMessageDialog(this, testi.getString("AnalisiCorridoi.exportEseguito"), testi.getString("AnalisiCorridoi.exportEseguitoTitolo"), 3);
		}
		catch (Exception e) {
			TrenoOptionPane.showMessageDialog(this, testi.getString("AnalisiCorridoi.exportFallito"), testi.getString("AnalisiCorridoi.exportFallitoTitolo"), 2);
		}
    }

    /**
     * The percentage limit applies to margins from actual data, so its field is enabled when that
     * option is chosen.
     */
    private void jRadioButtonMarginsFromActualActionPerformed(ActionEvent evt) {
    	jTextFieldMaxPctMargin.setEnabled(jRadioButtonMarginsFromActual.isSelected());
    }

    /**
     * Choosing the planned option disables the limit field; the run-time percentage option has no
     * listener, so the field keeps its state when that option is picked.
     */
    private void jRadioButtonMarginsFromPlannedActionPerformed(ActionEvent evt) {
    	jTextFieldMaxPctMargin.setEnabled(!jRadioButtonMarginsFromPlanned.isSelected());
    }

    /**
     * Lets the user choose the percentage file, filtered to .csv. Cancelling, a missing file or
     * any exception clears the current choice; the file label is updated in every case, and the
     * chosen directory is remembered under DirectoryApri.
     */
    private void jButtonLoadRunTimePctFileActionPerformed(ActionEvent evt) {
    	JFileChooser fileChooser = new JFileChooser();
		try {
			// The saved map is created in the constructor, so this check only guards the directory
			// lookup.
			if (valoriSalvati != null) {
				if (valoriSalvati.get("DirectoryApri") != null)
					fileChooser.setCurrentDirectory((File)valoriSalvati.get("DirectoryApri"));
			}

	    	fileChooser.setMultiSelectionEnabled(false);
	    	fileChooser.setAcceptAllFileFilterUsed(false);
	    	SimpleFilter.configureMultipleFilters(fileChooser, ".csv");

	    	// Open dialog box
	        if (fileChooser.showDialog(this, testi.getString("AnalisiCorridoi.carica")) != JFileChooser.APPROVE_OPTION) {
	        	marginsFile = null;
	    		updateMarginsFileName();
	        	return;
	    	}

	        valoriSalvati.put("DirectoryApri", fileChooser.getCurrentDirectory());

        	String fn = fileChooser.getSelectedFile().getCanonicalPath();
        	// The extension test ignores case here, so DATA.CSV is kept as is while data becomes
        	// data.csv.
        	if (fn.toLowerCase().endsWith(".csv") == false)
        		fn += ".csv";
        	File f = new File(fn);
        	if (f.exists() == false) {
        		TrenoOptionPane.showMessageDialog(this, testi.getString("AnalisiCorridoi.fileNonEsistente"), testi.getString("AnalisiCorridoi.error"), 2);
        		marginsFile = null;
        		updateMarginsFileName();
        		return;
        	}

        	// Only a file that exists is kept; it is read when the next calculation starts, not
        	// now.
        	marginsFile = f;
        	updateMarginsFileName();
		}
		catch (Exception e) {
			TrenoOptionPane.showMessageDialog(this, testi.getString("AnalisiCorridoi.erroreSelezioneFile"), testi.getString("AnalisiCorridoi.error"), 2);
			marginsFile = null;
    		updateMarginsFileName();
		}
    }

    /**
     * Enables or disables every margin control with the checkbox, including the limit field
     * whichever option is selected, then updates the calculate button.
     */
    private void jCheckBoxCalculateMarginsActionPerformed(ActionEvent evt) {
    	jRadioButtonMarginsFromActual.setEnabled(jCheckBoxCalculateMargins.isSelected());
    	jRadioButtonMarginsFromPlanned.setEnabled(jCheckBoxCalculateMargins.isSelected());
    	jRadioButtonMarginsFromRunTimePct.setEnabled(jCheckBoxCalculateMargins.isSelected());
    	jTextFieldMaxPctMargin.setEnabled(jCheckBoxCalculateMargins.isSelected());
    	jButtonLoadRunTimePctFile.setEnabled(jCheckBoxCalculateMargins.isSelected());
    	jLabelRunTimePctFileName.setEnabled(jCheckBoxCalculateMargins.isSelected());
    	jPanelMargins.setEnabled(jCheckBoxCalculateMargins.isSelected());
    	updateCalculateButton();
    }

    /**
     * Enables or disables every headway control with the checkbox, then updates the calculate
     * button.
     */
    private void jCheckBoxCalculateHeadwaysActionPerformed(ActionEvent evt) {
    	jTextFieldMinEdgeHeadway.setEnabled(jCheckBoxCalculateHeadways.isSelected());
    	jTextFieldMinStationHeadway.setEnabled(jCheckBoxCalculateHeadways.isSelected());
    	jPanelHeadways.setEnabled(jCheckBoxCalculateHeadways.isSelected());
    	jRadioButtonHeadwaysFromActual.setEnabled(jCheckBoxCalculateHeadways.isSelected());
    	jRadioButtonHeadwaysFromPlanned.setEnabled(jCheckBoxCalculateHeadways.isSelected());
    	jCheckBoxHeadwaysConsiderAllTrains.setEnabled(jCheckBoxCalculateHeadways.isSelected());
    	updateCalculateButton();
    }

    /**
     * Disables the calculate button when neither calculation is enabled and otherwise sets its
     * text to the enabled combination; with none enabled the text is left as it was.
     */
    private void updateCalculateButton() {
    	jButtonCalculateReport.setEnabled(jCheckBoxCalculateHeadways.isSelected() || jCheckBoxCalculateMargins.isSelected());
    	if (jCheckBoxCalculateHeadways.isSelected() == true) {
    		if (jCheckBoxCalculateMargins.isSelected() == true)
    			jButtonCalculateReport.setText(testi.getString("AnalisiCorridoi.calcolaHeadwayMargini"));
    		else
    			jButtonCalculateReport.setText(testi.getString("AnalisiCorridoi.calcolaHeadway"));
    	}
    	else if (jCheckBoxCalculateMargins.isSelected() == true)
			jButtonCalculateReport.setText(testi.getString("AnalisiCorridoi.calcolaMargini"));
    }

    /**
     * Shows the chosen file name, or the no-file text when marginsFile is null, inside the
     * localised label pattern.
     */
    private void updateMarginsFileName() {
    	jLabelRunTimePctFileName.setText(MessageFormat.format(testi.getString("AnalisiCorridoi.nomeFilePercentualiTempoPercorrenzaSelezionato"), marginsFile == null ? testi.getString("AnalisiCorridoi.nessunFile") : marginsFile.getName()));
    }

    // elements data
    private ButtonGroup buttonGroupHeadwaysCalculation;
    private ButtonGroup buttonGroupMarginsCalculation;
    private DatePicker datePickerEndDate;
    private DatePicker datePickerStartDate;
    private JButton jButtonCalculateReport;
    private JButton jButtonExportAll;
    private JButton jButtonExportHeadways;
    private JButton jButtonExportMargins;
    private JButton jButtonGenerateTrainsList;
    private JButton jButtonLoadRunTimePctFile;
    private JCheckBox jCheckBoxCalculateHeadways;
    private JCheckBox jCheckBoxCalculateMargins;
    private JCheckBox jCheckBoxHeadwaysConsiderAllTrains;
    private JCheckBox jCheckBoxShowHeadways;
    private JCheckBox jCheckBoxShowMargins;
    private JComboBox<String> jComboBoxCategory;
    private JComboBox<String> jComboBoxCollection;
    private JComboBox<String> jComboBoxCorridor;
    private JComboBox<String> jComboBoxTOC;
    /**
     * Untyped combo because it holds tipoCodiceModel instead of a list of strings.
     */
    private JComboBox jComboBoxTypeName;
    private JLabel jLabelActualDatesFrom;
    private JLabel jLabelActualDatesTo;
    private JLabel jLabelCategoryFilter;
    private JLabel jLabelCollectionFilter;
    private JLabel jLabelCorridor;
    private JLabel jLabelHeadways;
    private JLabel jLabelMargins;
    private JLabel jLabelMinEdgeHeadway;
    private JLabel jLabelMinStationHeadway;
    private JLabel jLabelPct;
    private JLabel jLabelRunTimePctFileName;
    private JLabel jLabelTOCFilter;
    private JLabel jLabelTrainsList;
    private JLabel jLabelTypeName;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JPanel jPanel4;
    private JPanel jPanelHeadways;
    private JPanel jPanelMargins;
    private JPanel jPanelParameters;
    private JRadioButton jRadioButtonHeadwaysFromActual;
    private JRadioButton jRadioButtonHeadwaysFromPlanned;
    private JRadioButton jRadioButtonMarginsFromActual;
    private JRadioButton jRadioButtonMarginsFromPlanned;
    private JRadioButton jRadioButtonMarginsFromRunTimePct;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JScrollPane jScrollPane3;
    private JSplitPane jSplitPane1;
    private JSplitPane jSplitPane2;
    private JTable jTableHeadways;
    private JTable jTableMargins;
    private JTextArea jTextAreaTrainsList;
    private JTextField jTextFieldMaxPctMargin;
    private JTextField jTextFieldMinEdgeHeadway;
    private JTextField jTextFieldMinStationHeadway;
    // End of variables declaration

	@Override
	public void print() {
	}

	@Override
	public void save() {
	}

	/**
	 * Releases the timetable interface obtained in the constructor, then disposes the frame; the
	 * window-closing handler comes here too.
	 */
	@Override
	public void close() {
		InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
		dispose();
	}

	/**
	 * Refreshes the network when the infrastructure changed and the planned timetable when any
	 * trains or families changed. The combos, the train list and the current results are not
	 * reloaded.
	 */
	@Override
	public void dataRefreshed(DataRefreshedList dataRefreshedList) {
		if (dataRefreshedList.infrastrutturaModificata == true) {
			rete.refresh();
		}

		if (((dataRefreshedList.famiglieModificate != null) && (!dataRefreshedList.famiglieModificate.isEmpty())) ||
			((dataRefreshedList.treniModificati != null) && (!dataRefreshedList.treniModificati.isEmpty())))
			pt.refresh();
	}

	@Override
	public void aggiornaBottoneSalva() {
	}

	/**
	 * Replaces the text area with a list pushed from elsewhere; the next calculation reads this
	 * text, as it would a generated list.
	 */
	@Override
	public void updateTrainsList(String trainsList) {
		jTextAreaTrainsList.setText(trainsList);
	}
}
