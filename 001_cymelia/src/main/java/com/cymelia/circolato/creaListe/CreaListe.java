/*
 * Provides a window where the user edits a table of train lists, calculates the trains and
 * stations those lists produce, and then copies, exports or pushes the results. The constructor
 * obtains a timetable interface, checks the text bundle, builds the three table models and
 * restores the previous session through caricaDati; closing the window runs salvaDati and releases
 * the interface. Row edits live in ListeTableModel, and the calculate button or a mode change
 * copies its ListaTreni objects into the trains and stations models. The selected code type, the
 * general/sim-setup mode and the list rows are shared state that every refresh, save and push
 * reads.
 */
package com.cymelia.circolato.creaListe;

import com.cymelia.base.BOMBufferedReader;
import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.CelleVerificateCellRenderer;
import com.cymelia.fondamentali.Pair;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.SimpleFilter;
import com.cymelia.fondamentali.comboBoxModels.TipoCodiceComboBoxModel;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.fondamentali.tabelle.RXTable;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.datiComuni.datamodel.IDatiGestori;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.DatiCollezione;
import com.cymelia.strutture.DatiLinea;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.DefaultTableModel;

/**
 * Frame that ties the lists table to two result tables; as AcceleratedWindow it answers
 * print/save/close, of which only close does work, and as TimetableRefreshable it reacts to
 * collection changes by refreshing the active-collections label.
 */
public class CreaListe extends TrenoFrame implements AcceleratedWindow, TimetableRefreshable {

    /**
     * Obtained from the factory with this window as key and released with the same key in
     * formWindowClosing; all lookups of trains, station names, lines, operators and collections go
     * through it.
     */
    private InterfacciaOrario interfacciaOrario;
    private TrenoBase trenoBase;
    /**
     * Localized texts; the constructor ends the process if the bundle cannot be loaded, so every
     * later getString call here assumes it is present.
     */
    private ResourceBundle testi;
    /**
     * Editable model of the lists table and the single source of the ListaTreni objects read by
     * calculate, save, summary, report and the result refreshes.
     */
    private ListeTableModel listeTM;
    /**
     * Result model filled by aggiornaDati; it stays empty until calculate or a mode change, and
     * its assignment map is what export, push to sim setup and getAssegnazioneTreni read.
     */
    private TrainsTableModel trainsTM;
    /**
     * Result model of stations, refreshed together with trainsTM with the same lists and mode
     * flag.
     */
    private StationsTableModel stationsTM;
    /**
     * Line data taken once at construction and passed on to listeTM.
     */
    private Map<Integer,DatiLinea> mapLinee;
    private IDatiGestori datiGestori;
    /**
     * Holds the selected code type, which is pushed into all three models, used to name stations
     * in the clipboard copy and saved by ID in salvaDati.
     */
    private TipoCodiceComboBoxModel tipoCodiceModel;
    /**
     * Rows targeted by the right-click popup; rebuilt by setSelectedRows on each right click and
     * null until the first one.
     */
    private List<Integer> selectedRows;
    private ButtonGroup buttonGroupMode;
    private JButton jButtonAddRow;
    private JButton jButtonCalculate;
    private JButton jButtonCarica;
    private JButton jButtonClear;
    private JButton jButtonCopyStationsToClipboardCommaList;
    private JButton jButtonCopyStationsToClipboardVerticalList;
    private JButton jButtonCopyTrainsToClipboardCommaList;
    private JButton jButtonCopyTrainsToClipboardVerticalList;
    private JButton jButtonDeleteSelected;
    private JButton jButtonExportData;
    private JButton jButtonPaste;
    private JButton jButtonPushToSimSetup;
    private JButton jButtonPushTrainsList;
    private JButton jButtonSalva;
    private JButton jButtonUseAllLists;
    private JButton jButtonUseNoList;
    private JComboBox<IDatiTipoCodice> jComboBoxTipoCodice;
    private JLabel jLabelActiveCollections;
    private JLabel jLabelMode;
    private JLabel jLabelStations;
    private JLabel jLabelTrains;
    private JMenuItem jMenuItemAddRows;
    private JMenuItem jMenuItemDeleteRows;
    private JPanel jPanelMainTable;
    private JPanel jPanelStations;
    private JPanel jPanelTrains;
    private JPopupMenu jPopupMenu;
    private JRadioButton jRadioButtonGeneralMode;
    private JRadioButton jRadioButtonSimSetupMode;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JScrollPane jScrollPane3;
    private JSplitPane jSplitPane1;
    private JSplitPane jSplitPaneTrainsStations;
    private JTable jTableListeTreni;
    private JTable jTableStations;
    private JTable jTableTrains;

    public CreaListe(TrenoBase tb) {
        // Passing this as the key lets formWindowClosing release exactly this window's interface
        // later.
        this.interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
        this.trenoBase = tb;
        try {
            this.testi = ResourceBundle.getBundle("com.cymelia.circolato.creaListe.testi", TrenoMain.lingua);
            // A bundle whose VersioneProgramma differs from the running program's version ends the
            // whole process with status 0, as does a missing bundle below.
            if (!this.testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
                System.exit(0);
            }
        } catch (MissingResourceException mre) {
            System.exit(0);
        }
        // Lines and operators are read before listeTM is built because its constructor receives
        // them.
        this.mapLinee = interfacciaOrario.getInfrastruttura().mapLinee();
        this.datiGestori = interfacciaOrario.getDatiComuni().getGestori();
        this.tipoCodiceModel = new TipoCodiceComboBoxModel(interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice());
        // Must exist before initComponents, which installs it as the lists table model; it starts
        // in general mode and receives this window as a parameter, and caricaDati later sets the
        // saved mode.
        this.listeTM = new ListeTableModel(this, interfacciaOrario, trenoBase, testi, tipoCodiceModel.getSelectedItem(), mapLinee, datiGestori, false);

        initComponents();
        // The custom renderer replaces the default one for every column, since all column classes
        // fall back to Object.
        this.jTableListeTreni.setDefaultRenderer(Object.class, new CelleVerificateCellRenderer());
        this.jComboBoxTipoCodice.setModel(tipoCodiceModel);

        // Created after initComponents but before the manual combo call below, which calls
        // setTipoCodice on both result models and would fail if they were still null.
        this.trainsTM = new TrainsTableModel(interfacciaOrario, testi);
        this.stationsTM = new StationsTableModel(interfacciaOrario, testi);

        // Invoked by hand with a null event, which the handler ignores, so that the initial code
        // type reaches listeTM, trainsTM and stationsTM before any row is loaded.
        jComboBoxTipoCodiceActionPerformed(null);

        // Replaces the empty placeholder models set in initComponents.
        this.jTableTrains.setModel(trainsTM);
        this.jTableStations.setModel(stationsTM);

        this.jTableTrains.setDefaultRenderer(Object.class, new CelleVerificateCellRenderer());
        this.jTableStations.setDefaultRenderer(Object.class, new CelleVerificateCellRenderer());

        // imposto testi
        this.jButtonAddRow.setText(this.testi.getString("CreaListe.addRow"));
        this.jButtonClear.setText(this.testi.getString("CreaListe.clear"));
        this.jButtonCarica.setText(this.testi.getString("CreaListe.load"));
        this.jButtonSalva.setText(this.testi.getString("CreaListe.save"));
        this.jButtonDeleteSelected.setText(this.testi.getString("CreaListe.deleteSelected"));
        this.jButtonPaste.setText(this.testi.getString("CreaListe.paste"));
        this.jButtonCalculate.setText(this.testi.getString("CreaListe.calculate"));
        this.jButtonExportData.setText(this.testi.getString("CreaListe.esportaDatiCreaListe"));
        this.jButtonPushTrainsList.setText(this.testi.getString("CreaListe.pushListaTreni"));
        this.jLabelMode.setText(this.testi.getString("CreaListe.modalita"));
        this.jRadioButtonGeneralMode.setText(this.testi.getString("CreaListe.modalitaGenerale"));
        this.jRadioButtonSimSetupMode.setText(this.testi.getString("CreaListe.modalitaSimSetup"));
        this.jLabelTrains.setText(this.testi.getString("CreaListe.treni"));
        this.jLabelStations.setText(this.testi.getString("CreaListe.stazioni"));
        this.jButtonCopyTrainsToClipboardCommaList.setText(this.testi.getString("CreaListe.copiaSuClipboardOrizzontale"));
        this.jButtonCopyStationsToClipboardCommaList.setText(this.testi.getString("CreaListe.copiaSuClipboardOrizzontale"));
        this.jButtonCopyTrainsToClipboardVerticalList.setText(this.testi.getString("CreaListe.copiaSuClipboardVerticale"));
        this.jButtonCopyStationsToClipboardVerticalList.setText(this.testi.getString("CreaListe.copiaSuClipboardVerticale"));
        this.jButtonPushToSimSetup.setText(this.testi.getString("CreaListe.pushSimSetup"));
        this.jMenuItemAddRows.setText(this.testi.getString("CreaListe.aggiungiRighe"));
        this.jMenuItemDeleteRows.setText(this.testi.getString("CreaListe.eliminaRighe"));
        this.jButtonUseAllLists.setText(this.testi.getString("CreaListe.usaTutte"));
        this.jButtonUseNoList.setText(this.testi.getString("CreaListe.usaNessuna"));
        this.setTitle(this.testi.getString("CreaListe.title"));

        // Built for the lists table and not kept in a field.
        new CopyPasteActionListener(jTableListeTreni);
        // Restoring runs after all models and captions exist, so saved rows, code type and mode
        // land in ready models; the collections label is filled last.
        caricaDati();
        aggiornaCollezioniAttive();
    }

    /**
     * Fills the active-collections label with one of three texts: the no-collection text when none
     * is active, the all-collections text when every collection is active, or a sorted,
     * comma-joined list of active names capped at maxN.
     */
    private void aggiornaCollezioniAttive() {
        final int maxN = 10;
        String nomiCollezioni = "";
        Map<Integer, DatiCollezione> mapCollezioni = interfacciaOrario.getRotabili().mapCollezioni();
        int nActive = 0;
        for (DatiCollezione dc : mapCollezioni.values()) {
            // First pass only counts, so the common all-active and none-active cases never build
            // the name list.
            if (dc.attivo) {
                nActive++;
            }
        }
        // An empty collection map also lands here, since nActive stays 0.
        if (nActive == 0) {
            nomiCollezioni = testi.getString("CreaListe.noCollection");
        } else if (mapCollezioni.size() != nActive) {
            List<String> listaNomi = new ArrayList<>();
            for (DatiCollezione dc : mapCollezioni.values()) {
                if (dc.attivo) {
                    listaNomi.add(dc.descrizione);
                }
            }
            // Case-insensitive sort keeps names such as "alpha" and "Beta" in alphabetical order
            // regardless of capitals.
            Collections.sort(listaNomi, String.CASE_INSENSITIVE_ORDER);
            // Null marks that no name has been added yet, so the first name gets no leading comma.
            nomiCollezioni = null;
            int nAdded = 0;
            for (String nome : listaNomi) {
                if (nomiCollezioni == null)
                    nomiCollezioni = nome;
                else
                    nomiCollezioni = nomiCollezioni + ", " + nome;
                nAdded++;
                // The cut only happens when at least two names would be hidden: with 12 active
                // names, after the tenth the label ends in the and-N-more text with N = 12 - 10 =
                // 2; with 11, 11 > 11 is false and all 11 names are listed.
                if ((nAdded == maxN) && (listaNomi.size() > maxN + 1)) {
                    nomiCollezioni = nomiCollezioni + ", " + MessageFormat.format(testi.getString("CreaListe.andNMore"), listaNomi.size() - maxN);
                    break;
                }
            }
        } else {
            nomiCollezioni = testi.getString("CreaListe.allCollections");
        }
        // The chosen text is inserted into the collezioniAttive pattern as its first argument.
        jLabelActiveCollections.setText(MessageFormat.format(testi.getString("CreaListe.collezioniAttive"), nomiCollezioni));
    }

    /**
     * Restores the last session from the saved-values map: code type by ID, then the list rows,
     * then the general/sim-setup mode, then the frame state handled by SalvataggiFrame.
     */
    private void caricaDati() {
        //carica ultimo tipo di codice utilizzato
        Map<String,Object> valoriSalvati = trenoBase.getValoriSalvati("CreaListe");
        if (valoriSalvati.containsKey("idTipoCodice")) {
            // The stored value is matched against each code type's ID; if no type has that ID, the
            // current selection stays unchanged.
            int idtc = (int) valoriSalvati.get("idTipoCodice");
            for (IDatiTipoCodice dtc : interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice()) {
                if (dtc.getID() == idtc) {
                    // The combo model is given the description rather than the object, and listeTM
                    // is switched explicitly on the next line.
                    this.tipoCodiceModel.setSelectedItem(dtc.getDescrizione());
                    this.listeTM.cambiaTipoCodice(dtc);
                    break;
                }
            }
        }

        //carica dati precedentemente utilizzati
        if (valoriSalvati.containsKey("tabella")) {
            String tabella = (String) valoriSalvati.get("tabella");
            if ((tabella != null) && !tabella.isEmpty()) {
                // Rows are stored joined by newline in salvaDati, so splitting on newline yields
                // one ListaTreni output string per row.
                List<String> tabList = Arrays.asList(tabella.split("\n"));
                this.listeTM.addRows(tabList);
            }
        }

        //modalità general/sim setup (default: general)
        boolean generalMode = (boolean) valoriSalvati.getOrDefault("generalMode", true);
        // setSelected does not fire the radio buttons' ActionListeners, so the mode must be pushed
        // into listeTM explicitly below.
        this.jRadioButtonGeneralMode.setSelected(generalMode);
        this.jRadioButtonSimSetupMode.setSelected(!generalMode);
        this.listeTM.setSimSetupMode(!generalMode);

        SalvataggiFrame.carica(this, valoriSalvati);
    }

    /**
     * Writes the current rows, code type ID and mode into the saved-values map under the same keys
     * caricaDati reads, then hands the map to SalvataggiFrame.
     */
    private void salvaDati() {
        Map<String,Object> valoriSalvati = trenoBase.getValoriSalvati("CreaListe");

        //salva tabella in uso
        String tabellaStr = "";
        // Joins each ListaTreni output string with newline and no trailing separator; an empty
        // table stores an empty string, which caricaDati skips.
        for (ListaTreni lt : listeTM.getListaTreni()) {
            if (!tabellaStr.isEmpty()) {
                tabellaStr += "\n";
            }
            tabellaStr += lt.getStringaOutput();
        }
        valoriSalvati.put("tabella", tabellaStr);

        //salva tipo di codice utilizzato
        valoriSalvati.put("idTipoCodice", tipoCodiceModel.getSelectedItem().getID());

        //salva modalità general/sim setup
        valoriSalvati.put("generalMode", this.jRadioButtonGeneralMode.isSelected());

        SalvataggiFrame.salva(this, valoriSalvati);
    }

    /**
     * Builds all components with placeholder captions that the constructor later replaces, wires
     * each control to its handler method and lays out two nested split panes: lists above, trains
     * and stations side by side below.
     */
    private void initComponents() {

        buttonGroupMode = new ButtonGroup();
        jPopupMenu = new JPopupMenu();
        jMenuItemAddRows = new JMenuItem();
        jMenuItemDeleteRows = new JMenuItem();
        jSplitPane1 = new JSplitPane();
        jPanelMainTable = new JPanel();
        jButtonClear = new JButton();
        jComboBoxTipoCodice = new JComboBox<>();
        jButtonDeleteSelected = new JButton();
        jButtonCalculate = new JButton();
        jScrollPane1 = new JScrollPane();
        jTableListeTreni = new RXTable();
        jButtonCarica = new JButton();
        jButtonSalva = new JButton();
        jButtonAddRow = new JButton();
        jRadioButtonGeneralMode = new JRadioButton();
        jLabelMode = new JLabel();
        jRadioButtonSimSetupMode = new JRadioButton();
        jLabelActiveCollections = new JLabel();
        jButtonPaste = new JButton();
        jButtonUseAllLists = new JButton();
        jButtonUseNoList = new JButton();
        jSplitPaneTrainsStations = new JSplitPane();
        jPanelTrains = new JPanel();
        jLabelTrains = new JLabel();
        jScrollPane2 = new JScrollPane();
        jTableTrains = new JTable();
        jButtonCopyTrainsToClipboardCommaList = new JButton();
        jButtonPushTrainsList = new JButton();
        jButtonPushToSimSetup = new JButton();
        jButtonCopyTrainsToClipboardVerticalList = new JButton();
        jButtonExportData = new JButton();
        jPanelStations = new JPanel();
        jScrollPane3 = new JScrollPane();
        jTableStations = new JTable();
        jLabelStations = new JLabel();
        jButtonCopyStationsToClipboardCommaList = new JButton();
        jButtonCopyStationsToClipboardVerticalList = new JButton();

        jMenuItemAddRows.setText("jMenuItem1");
        jMenuItemAddRows.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItemAddRowsActionPerformed(evt);
            }
        });
        jPopupMenu.add(jMenuItemAddRows);

        jMenuItemDeleteRows.setText("jMenuItem1");
        jMenuItemDeleteRows.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItemDeleteRowsActionPerformed(evt);
            }
        });
        jPopupMenu.add(jMenuItemDeleteRows);

        // Closing by the window button does nothing by itself; the listener below routes it to
        // formWindowClosing so the session is saved and the interface released before disposal.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jSplitPane1.setDividerLocation(300);
        jSplitPane1.setOrientation(JSplitPane.VERTICAL_SPLIT);
        // The top pane takes 20% of any extra height, the lower split the rest.
        jSplitPane1.setResizeWeight(0.2);

        jButtonClear.setText("clear");
        jButtonClear.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonClearActionPerformed(evt);
            }
        });

        jComboBoxTipoCodice.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jComboBoxTipoCodiceActionPerformed(evt);
            }
        });

        jButtonDeleteSelected.setText("delete selected");
        jButtonDeleteSelected.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonDeleteSelectedActionPerformed(evt);
            }
        });

        jButtonCalculate.setText("calculate");
        jButtonCalculate.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonCalculateActionPerformed(evt);
            }
        });

        // listeTM is already built by the constructor at this point; selection allows several
        // ranges, which the delete and popup actions rely on.
        jTableListeTreni.setModel(listeTM);
        jTableListeTreni.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // Only clicks are forwarded; the handler itself filters for the right button.
        jTableListeTreni.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                jTableListeTreniMouseClicked(evt);
            }
        });
        jScrollPane1.setViewportView(jTableListeTreni);

        jButtonCarica.setText("load");
        jButtonCarica.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonCaricaActionPerformed(evt);
            }
        });

        jButtonSalva.setText("save");
        jButtonSalva.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonSalvaActionPerformed(evt);
            }
        });

        jButtonAddRow.setText("add row");
        jButtonAddRow.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonAddRowActionPerformed(evt);
            }
        });

        // The group makes the two mode buttons mutually exclusive; general is selected until
        // caricaDati applies the saved mode.
        buttonGroupMode.add(jRadioButtonGeneralMode);
        jRadioButtonGeneralMode.setSelected(true);
        jRadioButtonGeneralMode.setText("gen");
        jRadioButtonGeneralMode.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jRadioButtonGeneralModeActionPerformed(evt);
            }
        });

        jLabelMode.setText("md");

        buttonGroupMode.add(jRadioButtonSimSetupMode);
        jRadioButtonSimSetupMode.setText("sim");
        jRadioButtonSimSetupMode.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jRadioButtonSimSetupModeActionPerformed(evt);
            }
        });

        jLabelActiveCollections.setText("act coll");

        jButtonPaste.setText("pst");
        jButtonPaste.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonPasteActionPerformed(evt);
            }
        });

        jButtonUseAllLists.setText("all");
        jButtonUseAllLists.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonUseAllListsActionPerformed(evt);
            }
        });

        jButtonUseNoList.setText("none");
        jButtonUseNoList.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonUseNoListActionPerformed(evt);
            }
        });

        GroupLayout jPanelMainTableLayout = new GroupLayout(jPanelMainTable);
        jPanelMainTable.setLayout(jPanelMainTableLayout);
        jPanelMainTableLayout.setHorizontalGroup(
            jPanelMainTableLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanelMainTableLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanelMainTableLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanelMainTableLayout.createSequentialGroup()
                        .addGap(2, 2, 2)
                        .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 833, Short.MAX_VALUE))
                    .addGroup(GroupLayout.Alignment.TRAILING, jPanelMainTableLayout.createSequentialGroup()
                        .addComponent(jButtonCalculate)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jLabelMode)
                        .addGap(6, 6, 6)
                        .addComponent(jRadioButtonGeneralMode)
                        .addGap(18, 18, 18)
                        .addComponent(jRadioButtonSimSetupMode)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jComboBoxTipoCodice, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addGroup(jPanelMainTableLayout.createSequentialGroup()
                        .addComponent(jButtonAddRow)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonDeleteSelected)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonClear)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jButtonSalva)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonPaste)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonCarica))
                    .addGroup(jPanelMainTableLayout.createSequentialGroup()
                        .addComponent(jButtonUseAllLists)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonUseNoList)
                        .addGap(18, 18, 18)
                        .addComponent(jLabelActiveCollections)
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        jPanelMainTableLayout.setVerticalGroup(
            jPanelMainTableLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanelMainTableLayout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addGroup(jPanelMainTableLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelActiveCollections)
                    .addComponent(jButtonUseAllLists)
                    .addComponent(jButtonUseNoList))
                .addGap(6, 6, 6)
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 195, Short.MAX_VALUE)
                .addGap(7, 7, 7)
                .addGroup(jPanelMainTableLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanelMainTableLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(jRadioButtonGeneralMode)
                        .addComponent(jRadioButtonSimSetupMode)
                        .addComponent(jLabelMode))
                    .addGroup(jPanelMainTableLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(jComboBoxTipoCodice, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(jButtonCalculate)))
                .addGap(6, 6, 6)
                .addGroup(jPanelMainTableLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonClear)
                    .addComponent(jButtonAddRow)
                    .addComponent(jButtonCarica)
                    .addComponent(jButtonDeleteSelected)
                    .addComponent(jButtonPaste, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jButtonSalva))
                .addContainerGap())
        );

        jSplitPane1.setLeftComponent(jPanelMainTable);

        jSplitPaneTrainsStations.setDividerLocation(450);
        // Trains take 80% of extra width, stations 20%.
        jSplitPaneTrainsStations.setResizeWeight(0.8);

        jLabelTrains.setHorizontalAlignment(SwingConstants.CENTER);
        jLabelTrains.setText("tr");

        // Empty placeholder, replaced by trainsTM in the constructor; the stations table below
        // gets the same treatment.
        jTableTrains.setModel(new DefaultTableModel(new Object[][]{}, new String[]{}));
        jScrollPane2.setViewportView(jTableTrains);

        jButtonCopyTrainsToClipboardCommaList.setText("copy to clp comma");
        jButtonCopyTrainsToClipboardCommaList.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonCopyTrainsToClipboardCommaListActionPerformed(evt);
            }
        });

        jButtonPushTrainsList.setText("push");
        jButtonPushTrainsList.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonPushTrainsListActionPerformed(evt);
            }
        });

        jButtonPushToSimSetup.setText("push to sim");
        jButtonPushToSimSetup.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonPushToSimSetupActionPerformed(evt);
            }
        });

        jButtonCopyTrainsToClipboardVerticalList.setText("copy to clp vert");
        jButtonCopyTrainsToClipboardVerticalList.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonCopyTrainsToClipboardVerticalListActionPerformed(evt);
            }
        });

        jButtonExportData.setText("exp");
        jButtonExportData.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonExportDataActionPerformed(evt);
            }
        });

        GroupLayout jPanelTrainsLayout = new GroupLayout(jPanelTrains);
        jPanelTrains.setLayout(jPanelTrainsLayout);
        jPanelTrainsLayout.setHorizontalGroup(
            jPanelTrainsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jLabelTrains, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addGroup(jPanelTrainsLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanelTrainsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 456, Short.MAX_VALUE)
                    .addGroup(jPanelTrainsLayout.createSequentialGroup()
                        .addComponent(jButtonPushTrainsList)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 26, Short.MAX_VALUE)
                        .addComponent(jButtonCopyTrainsToClipboardCommaList)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonCopyTrainsToClipboardVerticalList)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 27, Short.MAX_VALUE)
                        .addComponent(jButtonPushToSimSetup))
                    .addGroup(jPanelTrainsLayout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(jButtonExportData)
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        jPanelTrainsLayout.setVerticalGroup(
            jPanelTrainsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanelTrainsLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabelTrains)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 82, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanelTrainsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonCopyTrainsToClipboardCommaList)
                    .addComponent(jButtonPushTrainsList)
                    .addComponent(jButtonPushToSimSetup)
                    .addComponent(jButtonCopyTrainsToClipboardVerticalList))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButtonExportData)
                .addContainerGap())
        );

        jSplitPaneTrainsStations.setLeftComponent(jPanelTrains);

        jTableStations.setModel(new DefaultTableModel(new Object[][]{}, new String[]{}));
        jScrollPane3.setViewportView(jTableStations);

        jLabelStations.setHorizontalAlignment(SwingConstants.CENTER);
        jLabelStations.setText("st");

        jButtonCopyStationsToClipboardCommaList.setText("copy to clp comma");
        jButtonCopyStationsToClipboardCommaList.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonCopyStationsToClipboardCommaListActionPerformed(evt);
            }
        });

        jButtonCopyStationsToClipboardVerticalList.setText("copy to clp vert");
        jButtonCopyStationsToClipboardVerticalList.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonCopyStationsToClipboardVerticalListActionPerformed(evt);
            }
        });

        GroupLayout jPanelStationsLayout = new GroupLayout(jPanelStations);
        jPanelStations.setLayout(jPanelStationsLayout);
        jPanelStationsLayout.setHorizontalGroup(
            jPanelStationsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jLabelStations, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addGroup(jPanelStationsLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanelStationsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane3, GroupLayout.DEFAULT_SIZE, 352, Short.MAX_VALUE)
                    .addGroup(jPanelStationsLayout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(jButtonCopyStationsToClipboardCommaList)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonCopyStationsToClipboardVerticalList)
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        jPanelStationsLayout.setVerticalGroup(
            jPanelStationsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanelStationsLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabelStations)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane3, GroupLayout.DEFAULT_SIZE, 111, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanelStationsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonCopyStationsToClipboardCommaList)
                    .addComponent(jButtonCopyStationsToClipboardVerticalList))
                .addContainerGap())
        );

        jSplitPaneTrainsStations.setRightComponent(jPanelStations);

        jSplitPane1.setRightComponent(jSplitPaneTrainsStations);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jSplitPane1)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jSplitPane1, GroupLayout.Alignment.TRAILING)
        );

        // Sizes the frame from the layout's preferred sizes before SalvataggiFrame.carica may
        // apply saved bounds.
        pack();
    }

    private void jButtonAddRowActionPerformed(ActionEvent evt) {
        listeTM.addRow();
    }

    /**
     * Also run once from the constructor with a null event; a null selection is skipped so no
     * model receives a null code type.
     */
    private void jComboBoxTipoCodiceActionPerformed(ActionEvent evt) {
        IDatiTipoCodice tipoCodice = tipoCodiceModel.getSelectedItem();
        if (tipoCodice != null) {
            listeTM.cambiaTipoCodice(tipoCodice);
            trainsTM.setTipoCodice(tipoCodice);
            stationsTM.setTipoCodice(tipoCodice);
        }
    }

    private void jButtonDeleteSelectedActionPerformed(ActionEvent evt) {
        // Only a result of 11 from the confirmation goes on to remove the selected rows; any other
        // answer leaves the table untouched.
        int res = TrenoOptionPane.showConfirmDialog(this, testi.getString("CreaListe.confirmDelete"), testi.getString("CreaListe.confirmDeleteTitle"), 10);
        if (res != 11) {
            return;
        }
        listeTM.removeRows(jTableListeTreni.getSelectedRows());
    }

    private void jButtonClearActionPerformed(ActionEvent evt) {
        int res = TrenoOptionPane.showConfirmDialog(this, testi.getString("CreaListe.confirmClear"), testi.getString("CreaListe.confirmClearTitle"), 10);
        if (res != 11) {
            return;
        }
        // Builds the index list 0..n-1 so clearing reuses the same removeRows path as deleting a
        // selection.
        int[] allRows = new int[listeTM.getRowCount()];
        for (int i = 0; i < listeTM.getRowCount(); i++) {
            allRows[i] = i;
        }
        listeTM.removeRows(allRows);
    }

    /**
     * Lets the user pick one or more CSV files and appends every non-empty line of each file, in
     * file order, to the lists table in one addRows call.
     */
    private void jButtonCaricaActionPerformed(ActionEvent evt) {
        JFileChooser jfc = new JFileChooser();
        jfc.setAcceptAllFileFilterUsed(false);
        jfc.setDialogType(JFileChooser.OPEN_DIALOG);
        jfc.setMultiSelectionEnabled(true);
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);

        FileFilter filter = new SimpleFilter(".csv");
        jfc.setFileFilter(filter);
        try {
            // The last directory is restored when present; any failure, including a stored path
            // that is no longer valid, is swallowed and the chooser keeps its default folder.
            if ((TrenoMain.defaultData.salvataggi.get("CreaListe") != null) && (TrenoMain.defaultData.salvataggi.get("CreaListe").get("Directory") != null)) {
                try {
                    jfc.setCurrentDirectory(new File((String) TrenoMain.defaultData.salvataggi.get("CreaListe").get("Directory")));
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
        int response = jfc.showOpenDialog(this);
        if (response == JFileChooser.APPROVE_OPTION) {
            if (!TrenoMain.defaultData.salvataggi.containsKey("CreaListe")) {
                TrenoMain.defaultData.salvataggi.put("CreaListe", new HashMap<>());
            }
            // The parent of the first selected file becomes the remembered directory shared with
            // the save dialog.
            TrenoMain.defaultData.salvataggi.get("CreaListe").put("Directory", jfc.getSelectedFile().getParent());

            List<String> righe = new LinkedList<>();

            for (File f : jfc.getSelectedFiles()) {
                // Each file is read as UTF-8 through BOMBufferedReader, and try-with-resources
                // closes the reader even when reading fails.
                try (BOMBufferedReader br = BOMBufferedReader.create(f, StandardCharsets.UTF_8)) {
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        if (!line.isEmpty()) {
                            righe.add(line);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    TrenoOptionPane.showMessageDialog(this, testi.getString("CreaListe.erroreLetturaFile"), testi.getString("CreaListe.errore"), 2);
                }
            }

            // With zero readable lines an empty list is passed, so the table is unchanged.
            listeTM.addRows(righe);
        }
    }

    /**
     * Writes the table's output strings, one per line, to a CSV file chosen by the user, asking
     * before overwriting.
     */
    private void jButtonSalvaActionPerformed(ActionEvent evt) {
        JFileChooser jfc = new JFileChooser();
        jfc.setAcceptAllFileFilterUsed(false);
        jfc.setDialogType(JFileChooser.SAVE_DIALOG);
        jfc.setMultiSelectionEnabled(false);
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);

        FileFilter filter = new SimpleFilter(".csv");
        jfc.setFileFilter(filter);
        if ((TrenoMain.defaultData.salvataggi.get("CreaListe") != null) && (TrenoMain.defaultData.salvataggi.get("CreaListe").get("Directory") != null)) {
            try {
                jfc.setCurrentDirectory(new File((String) TrenoMain.defaultData.salvataggi.get("CreaListe").get("Directory")));
            } catch (Exception e) {
            }
        }
        int response = jfc.showSaveDialog(this);
        if (response == JFileChooser.APPROVE_OPTION) {
            File saveFile = jfc.getSelectedFile();
            if (saveFile == null) {
                return;
            }

            // The extension is added only when missing, so "liste" becomes "liste.csv" while
            // "liste.csv" stays as is; the existence check then runs on the final name.
            if (!saveFile.getAbsolutePath().endsWith(".csv")) {
                saveFile = new File(saveFile.getAbsolutePath() + ".csv");
            }
            if (saveFile.exists()) {
                // Overwriting goes ahead only on a result of 11.
                int res = TrenoOptionPane.showConfirmDialog(this, testi.getString("CreaListe.confermaSovrascrivi"), testi.getString("CreaListe.confermaSovrascriviTitolo"), 7);
                if (res != 11) {
                    return;
                }
            }
            if (!TrenoMain.defaultData.salvataggi.containsKey("CreaListe")) {
                TrenoMain.defaultData.salvataggi.put("CreaListe", new HashMap<>());
            }
            // The remembered directory comes from the chooser selection, whose parent equals that
            // of the extended name.
            TrenoMain.defaultData.salvataggi.get("CreaListe").put("Directory", jfc.getSelectedFile().getParent());

            try {
                // A write failure shows the error dialog instead of the completion message.
                PrintWriter pw = new PrintWriter(saveFile);
                for (String str : listeTM.getStringaOutput()) {
                    pw.println(str);
                }
                pw.close();
                TrenoOptionPane.showMessageDialog(this, testi.getString("CreaListe.scritturaFileCompletata"), testi.getString("CreaListe.completato"), 3);
            } catch (Exception e) {
                TrenoOptionPane.showMessageDialog(this, testi.getString("CreaListe.erroreScritturaFile"), testi.getString("CreaListe.errore"), 2);
            }
        }
    }

    /**
     * Validates the table first, then asks listeTM to calculate trains and stations; only a
     * successful calculation refreshes the two result tables, using the current sim-setup flag.
     */
    private void jButtonCalculateActionPerformed(ActionEvent evt) {
        if (!listeTM.isTabellaValida()) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("CreaListe.valoriNonValidiInTabella"), testi.getString("CreaListe.errore"), 2);
            return;
        }
        if (!listeTM.calcolaTreniEStazioni()) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("CreaListe.erroreCalcoloTreniEStazioni"), testi.getString("CreaListe.errore"), 2);
        } else {
            trainsTM.aggiornaDati(listeTM.getListaTreni(), jRadioButtonSimSetupMode.isSelected());
            stationsTM.aggiornaDati(listeTM.getListaTreni(), jRadioButtonSimSetupMode.isSelected());
        }
    }

    /**
     * Recomputes both result tables from listeTM's current lists and mode without validating or
     * recalculating; package-private so other classes in this package can ask for a refresh.
     */
    void datiAggiornati() {
        trainsTM.aggiornaDati(listeTM.getListaTreni(), jRadioButtonSimSetupMode.isSelected());
        stationsTM.aggiornaDati(listeTM.getListaTreni(), jRadioButtonSimSetupMode.isSelected());
    }

    /**
     * Order matters: the session is saved while components and models still hold their values,
     * then the timetable interface is released, then the frame disposed; the event is never read.
     */
    private void formWindowClosing(WindowEvent evt) {
        salvaDati();
        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
        dispose();
    }

    /**
     * Writes a summary of the current lists to a CSV file through SummaryListeTreni and reports
     * success or failure; the directory is remembered under RecapDirectory, separate from the
     * load/save directory.
     */
    void createSummary() {
        JFileChooser jfc = new JFileChooser();
        try {
            if ((TrenoMain.defaultData.salvataggi.get("CreaListe") != null) && (TrenoMain.defaultData.salvataggi.get("CreaListe").get("RecapDirectory") != null)) {
                try {
                    jfc.setCurrentDirectory(new File((String) TrenoMain.defaultData.salvataggi.get("CreaListe").get("RecapDirectory")));
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        SimpleFilter.configureMultipleFilters(jfc, ".csv");
        if (JFileChooser.APPROVE_OPTION == jfc.showSaveDialog(this)) {
            if (!TrenoMain.defaultData.salvataggi.containsKey("CreaListe")) {
                TrenoMain.defaultData.salvataggi.put("CreaListe", new HashMap<>());
            }
            // The directory is stored before the extension is added; both names share the same
            // parent.
            TrenoMain.defaultData.salvataggi.get("CreaListe").put("RecapDirectory", jfc.getSelectedFile().getParent());
            String filePath = jfc.getSelectedFile().getAbsolutePath();
            // "recap" becomes "recap.csv"; a name already ending in .csv is kept.
            if (!filePath.endsWith(".csv")) {
                filePath += ".csv";
            }
            SummaryListeTreni slt = new SummaryListeTreni(interfacciaOrario, listeTM.getListaTreni(), new File(filePath));
            // writeSummary reports failure by returning false, which selects the error dialog.
            if (!slt.writeSummary()) {
                TrenoOptionPane.showMessageDialog(this, testi.getString("CreaListe.erroreCreazioneRiepilogo"), testi.getString("CreaListe.errore"), 2);
            } else {
                TrenoOptionPane.showMessageDialog(this, testi.getString("CreaListe.creazioneRiepilogoCompletata"), testi.getString("CreaListe.completato"), 3);
            }
        }
    }

    /**
     * Opens the report window over the current lists, with this frame as owner.
     */
    void createReport() {
        ReportListeTreni rlt = new ReportListeTreni(this, trenoBase, interfacciaOrario, listeTM.getListaTreni());
        rlt.setVisible(true);
    }

    /**
     * Sends the computed train numbers, joined with ", ", to trenoBase; an empty result shows an
     * error and sends nothing.
     */
    private void jButtonPushTrainsListActionPerformed(ActionEvent evt) {
        String trainsList = null;
        if (trainsTM.getListaTreni().isEmpty()) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("CreaListe.listaTreniVuota"), testi.getString("CreaListe.errore"), 2);
        } else {
            for (IDTreno idt : trainsTM.getListaTreni()) {
                if (trainsList == null) {
                    // The empty-string prefix turns the train number into a String before later
                    // concatenations.
                    trainsList = "" + interfacciaOrario.getTreni().getNumeroTreno(idt);
                } else {
                    trainsList += ", " + interfacciaOrario.getTreni().getNumeroTreno(idt);
                }
            }
            trenoBase.pushTrainsList(trainsList);
        }
    }

    /**
     * Both mode buttons set listeTM's mode and then refresh the result tables, so the user sees
     * the new mode without pressing calculate.
     */
    private void jRadioButtonGeneralModeActionPerformed(ActionEvent evt) {
        listeTM.setSimSetupMode(false);
        datiAggiornati();
    }

    private void jRadioButtonSimSetupModeActionPerformed(ActionEvent evt) {
        listeTM.setSimSetupMode(true);
        datiAggiornati();
    }

    private void jButtonCopyTrainsToClipboardCommaListActionPerformed(ActionEvent evt) {
        copyTrainsToClipboard(", ");
    }

    private void jButtonCopyStationsToClipboardCommaListActionPerformed(ActionEvent evt) {
        copyStationsToClipboard(", ");
    }

    /**
     * Pushes the computed trains to sim setup with, for each train, the folder and bundle of its
     * first assigned list; it refuses to run outside sim-setup mode, aborts if any first list
     * lacks a valid folder or bundle, and asks confirmation when a train has conflicting
     * assignments.
     */
    private void jButtonPushToSimSetupActionPerformed(ActionEvent evt) {
        if (!this.jRadioButtonSimSetupMode.isSelected()) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("CreaListe.nonInSimSetupMode"), testi.getString("CreaListe.errore"), 2);
            return;
        }
        Map<IDTreno, Pair<String,String>> mapAssegnazioni = new HashMap<>();

        boolean hasNomiMancanti = false;
        List<IDTreno> listaMultipli = new ArrayList<>();

        // Trains missing from the assignment map, or mapped to an empty list, are skipped here,
        // get no entry in mapAssegnazioni, yet are still part of the list pushed at the end.
        for (IDTreno idt : trainsTM.getListaTreni()) {
            // A train repeated in the list and already mapped is handled once.
            if (mapAssegnazioni.containsKey(idt)) {
                continue;
            }
            List<ListaTreni> ltList = trainsTM.getMapAssegnazioni().get(idt);
            if ((ltList == null) || ltList.isEmpty()) {
                continue;
            }
            // Only the first list's pair is used; both checks are called with true, and if either
            // fails the train is flagged rather than mapped.
            if (ltList.get(0).isBundleValido(true) && ltList.get(0).isCartellaValida(true)) {
                mapAssegnazioni.put(idt, new Pair<>(ltList.get(0).getCartella(), ltList.get(0).getBundle()));
            } else {
                hasNomiMancanti = true;
            }
            // A train counts as multiple only when its lists give two or more different
            // folder/bundle pairs; several lists sharing the same pair do not count, since the set
            // keeps one copy.
            if (ltList.size() > 1) {
                Set<Pair<String,String>> simSetupPairs = new HashSet<>();
                for (ListaTreni lt : ltList) {
                    simSetupPairs.add(new Pair<>(lt.getCartella(), lt.getBundle()));
                    if (simSetupPairs.size() > 1) {
                        listaMultipli.add(idt);
                        break;
                    }
                }
            }
        }

        // Any missing name aborts the whole push, even if other trains are complete.
        if (hasNomiMancanti) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("CreaListe.cartelleOBundleMancanti"), testi.getString("CreaListe.errore"), 2);
            return;
        }
        if (!listaMultipli.isEmpty()) {
            String strMultipli = "";
            int i = 0;
            final int MAX_COLONNE = 15;
            final int MAX_RIGHE = 20;
            // Numbers are joined with ", " and a line break after every 15; at i = 300 (row 20
            // full) the loop stops with the and-N-more text if more than 302 trains remain in
            // total, so 310 conflicts show 300 numbers plus N = 310 - 300 = 10, while 301 or 302
            // are all listed.
            for (IDTreno idt : listaMultipli) {
                if (i > 0) {
                    strMultipli += ", ";
                    if ((i % MAX_COLONNE) == 0) {
                        strMultipli += "\n";
                        if (((i / MAX_COLONNE) == MAX_RIGHE) && (listaMultipli.size() > MAX_RIGHE * MAX_COLONNE + 2)) {
                            strMultipli += MessageFormat.format(testi.getString("CreaListe.andNMore"), listaMultipli.size() - MAX_RIGHE * MAX_COLONNE);
                            break;
                        }
                    }
                }
                strMultipli += interfacciaOrario.getTreni().getNumeroTreno(idt);
                i++;
            }
            // The pattern receives the joined numbers as its argument; only a result of 11 lets
            // the push continue.
            int res = TrenoOptionPane.showConfirmDialog(this, MessageFormat.format(testi.getString("CreaListe.confermaAssegnazioniMultiple"), strMultipli), testi.getString("CreaListe.conferma"), 7);
            if (res != 11) {
                return;
            }
        }

        // The full train list and the map of first-list pairs are passed together; for conflicting
        // trains the first list's pair is the one sent.
        trenoBase.pushTrainsListToSimSetup(trainsTM.getListaTreni(), mapAssegnazioni);
    }

    private void jButtonCopyTrainsToClipboardVerticalListActionPerformed(ActionEvent evt) {
        copyTrainsToClipboard("\n");
    }

    /**
     * Joins the computed train numbers with the given separator, ", " for a single line or newline
     * for a column, and places the text on the system clipboard; an empty result shows an error
     * instead.
     */
    private void copyTrainsToClipboard(String separator) {
        String trainsList = null;
        if (trainsTM.getListaTreni().isEmpty()) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("CreaListe.listaTreniVuota"), testi.getString("CreaListe.errore"), 2);
        } else {
            for (IDTreno idt : trainsTM.getListaTreni()) {
                if (trainsList == null) {
                    trainsList = "" + interfacciaOrario.getTreni().getNumeroTreno(idt);
                } else {
                    trainsList += separator + interfacciaOrario.getTreni().getNumeroTreno(idt);
                }
            }
            java.awt.datatransfer.Clipboard clipboard = java.awt.Toolkit.getDefaultToolkit().getSystemClipboard();
            java.awt.datatransfer.StringSelection stringSelection = new java.awt.datatransfer.StringSelection(trainsList);
            // No clipboard owner is registered, so losing the contents is not reported back.
            clipboard.setContents(stringSelection, null);
        }
    }

    private void jButtonCopyStationsToClipboardVerticalListActionPerformed(ActionEvent evt) {
        copyStationsToClipboard("\n");
    }

    /**
     * Only a right click opens the popup, and only when setSelectedRows found at least one target
     * row.
     */
    private void jTableListeTreniMouseClicked(MouseEvent evt) {
        if (evt.getButton() == MouseEvent.BUTTON3) {
            setSelectedRows(evt);
            if (!selectedRows.isEmpty()) {
                jPopupMenu.show(jTableListeTreni, evt.getPoint().x, evt.getPoint().y);
            }
        }
    }

    /**
     * Prompts until the user enters a positive integer, starting from "1"; cancelling returns
     * null. Text that is not a number, such as "abc", or values like 0 or -3 reset intVal to null
     * and the dialog is shown again.
     */
    private Integer askHowMany(String message) {
        Integer intVal = null;
        do {
            String val = TrenoOptionPane.showInputDialog(this, message, "1");
            if (val == null) {
                return null;
            }
            try {
                intVal = Integer.parseInt(val);
            } catch (NumberFormatException nfe) {
            }
            if ((intVal != null) && (intVal <= 0)) {
                intVal = null;
            }
        } while (intVal == null);
        return intVal;
    }

    /**
     * Inserts the requested number of rows at the first targeted row; getSelectedRows returns
     * ascending indices, so that is the topmost selected row.
     */
    private void jMenuItemAddRowsActionPerformed(ActionEvent evt) {
        Integer intVal = askHowMany(testi.getString("CreaListe.addRowsText"));
        if (intVal != null) {
            listeTM.addRows(selectedRows.get(0), intVal);
        }
    }

    /**
     * Removes the popup's target rows at once, without the confirmation the delete button asks
     * for.
     */
    private void jMenuItemDeleteRowsActionPerformed(ActionEvent evt) {
        listeTM.removeRows(selectedRows.stream().mapToInt(Integer::intValue).toArray());
    }

    /**
     * Pastes tab-separated clipboard text as new rows, converting each line to the semicolon
     * format addRows reads; any failure, such as non-text clipboard content, ends the method
     * before addRows, leaving the table unchanged.
     */
    private void jButtonPasteActionPerformed(ActionEvent evt) {
        try {
            java.awt.datatransfer.Clipboard cb = java.awt.Toolkit.getDefaultToolkit().getSystemClipboard();
            String pastedStr = (String) cb.getContents(this).getTransferData(DataFlavor.stringFlavor);
            // trim on each cell below also removes a trailing carriage return left by CRLF line
            // ends.
            final String[] rows = pastedStr.split("\n");
            List<String> rowsList = new ArrayList<>();
            for (String row : rows) {
                String[] vals = row.split("\t");
                String newRow;
                int i;
                // A first cell reading true or false, in any case and spacing, is used as the
                // row's own flag and skipped; otherwise the row starts with true and every cell is
                // kept.
                Boolean isSelected = parseBoolean(vals[0].trim().toLowerCase());
                if (isSelected != null) {
                    newRow = isSelected.toString();
                    i = 1;
                } else {
                    newRow = "true";
                    i = 0;
                }
                for (; i < vals.length; i++) {
                    newRow += ";";
                    // In general mode the second cell is written again before the third; so
                    // "true\tA\tB\tC" becomes "true;A;A;B;C" in general mode and "true;A;B;C" in
                    // sim-setup mode, and "A\tB\tC" becomes "true;A;B;B;C" in general mode.
                    if ((i == 2) && jRadioButtonGeneralMode.isSelected()) {
                        newRow += vals[1].trim() + ";";
                    }
                    newRow += vals[i].trim();
                }
                rowsList.add(newRow);
            }
            // All pasted lines are added in one call, after every line has been converted.
            listeTM.addRows(rowsList);
        } catch (Exception e) {}
    }

    /**
     * Export needs a non-empty assignment map, which exists only after a successful calculation or
     * refresh has filled trainsTM.
     */
    private void jButtonExportDataActionPerformed(ActionEvent evt) {
        if (trainsTM.getMapAssegnazioni().isEmpty()) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("CreaListe.noDataToExport"), testi.getString("CreaListe.errore"), 2);
            return;
        }
        ExportDatiCreaListe edcl = new ExportDatiCreaListe(this, trenoBase, tipoCodiceModel.getSelectedItem());
        edcl.setVisible(true);
        // This frame is disabled right after the export window is shown, so input goes to that
        // window.
        setEnabled(false);
    }

    private void jButtonUseAllListsActionPerformed(ActionEvent evt) {
        listeTM.selectAll();
    }

    private void jButtonUseNoListActionPerformed(ActionEvent evt) {
        listeTM.deselectAll();
    }

    /**
     * Recognises only the exact strings "true" and "false"; anything else, including "TRUE" or "
     * true", and null return null, so callers trim and lower-case first.
     */
    static Boolean parseBoolean(String str) {
        if (str == null) {
            return null;
        }
        if (str.equals("true")) {
            return true;
        }
        if (str.equals("false")) {
            return false;
        }
        return null;
    }

    /**
     * Uses the table's current selection when there is one; otherwise targets the single row under
     * the pointer, and leaves the list empty when the click falls outside any cell, where
     * rowAtPoint or columnAtPoint return -1.
     */
    private void setSelectedRows(MouseEvent evt) {
        System.out.println("com.cymelia.circolato.creaListe.CreaListe.setSelectedRows()");
        if (jTableListeTreni.getSelectedRows().length > 0) {
            selectedRows = Arrays.stream(jTableListeTreni.getSelectedRows()).boxed().collect(Collectors.toList());
        } else {
            int row = jTableListeTreni.rowAtPoint(evt.getPoint());
            int col = jTableListeTreni.columnAtPoint(evt.getPoint());
            selectedRows = new ArrayList<>();
            if ((row != -1) && (col != -1)) {
                selectedRows.add(row);
            }
        }
    }

     /**
      * Joins the computed station names with the given separator and places them on the system
      * clipboard; names are looked up by the currently selected code type's ID, so changing the
      * combo changes the copied names.
      */
     private void copyStationsToClipboard(String separator) {
        String stationsList = null;
        if (stationsTM.getListaStazioni().isEmpty()) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("CreaListe.listaStazioniVuota"), testi.getString("CreaListe.errore"), 2);
        } else {
            IDatiTipoCodice tipoCodice = tipoCodiceModel.getSelectedItem();
            for (Integer idLoc : stationsTM.getListaStazioni()) {
                if (stationsList == null) {
                    stationsList = "" + interfacciaOrario.getInfrastruttura().getNomeLocalita(idLoc, tipoCodice.getID());
                } else {
                    stationsList += separator + interfacciaOrario.getInfrastruttura().getNomeLocalita(idLoc, tipoCodice.getID());
                }
            }
            java.awt.datatransfer.Clipboard clipboard = java.awt.Toolkit.getDefaultToolkit().getSystemClipboard();
            java.awt.datatransfer.StringSelection stringSelection = new java.awt.datatransfer.StringSelection(stationsList);
            clipboard.setContents(stringSelection, null);
        }
    }

    /**
     * Print and save hooks are empty for this window.
     */
    @Override
    public void print() {
    }

    @Override
    public void save() {
    }

    /**
     * Routes the close request through the same save, release and dispose path as the window's
     * close button.
     */
    @Override
    public void close() {
        formWindowClosing(null); //l'evento non è in realtà utilizzato
    }

    /**
     * Only collection changes are handled here: the active-collections label is rebuilt; other
     * refreshed data does not touch this window.
     */
    @Override
    public void dataRefreshed(DataRefreshedList dataRefreshedList) {
        //collezioni modificate
        if (!dataRefreshedList.collezioniModificate.isEmpty()) {
            aggiornaCollezioniAttive();
        }
    }

    @Override
    public void aggiornaBottoneSalva() {

    }

    /**
     * Gives package classes the trains model's map from each train to the lists that produce it,
     * as filled by the latest aggiornaDati; it is empty before any calculation.
     */
    Map<IDTreno, List<ListaTreni>> getAssegnazioneTreni() {
        return trainsTM.getMapAssegnazioni();
    }
}
