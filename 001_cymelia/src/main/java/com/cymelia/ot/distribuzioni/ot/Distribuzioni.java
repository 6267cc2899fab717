package com.cymelia.ot.distribuzioni.ot;

import com.michaelbaranov.microba.calendar.DatePicker;
import com.cymelia.base.TrainsListListener;
import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.ColorTableCellRenderer;
import com.cymelia.fondamentali.CustomListCellRenderer;
import com.cymelia.fondamentali.MiscUtils;
import com.cymelia.fondamentali.RenderableIDTreno;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.ot.AreaSimulazione;
import com.cymelia.ot.distribuzioni.DBConnector;
import com.cymelia.ot.distribuzioni.DistribuzioniTreeCellRenderer;
import com.cymelia.ot.distribuzioni.DistribuzioniTreeMutableTreeNode;
import com.cymelia.ot.distribuzioni.DistribuzioniTreeTransferHandler;
import com.cymelia.strutture.DatiTDSMinimo;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import javax.swing.DropMode;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.table.TableRowSorter;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeSelectionModel;
import org.jfree.chart.ChartPanel;
import org.jfree.data.xy.XYBarDataset;
import org.jfree.data.xy.XYSeriesCollection;

public class Distribuzioni extends TrenoFrame implements AcceleratedWindow, TimetableRefreshable, TrainsListListener {

    public static int ARROTONDAMENTO_DEFAULT = 30;

    private int arrotondamento = ARROTONDAMENTO_DEFAULT;
    private Map<Integer, AreaSimulazione> listaSetSim;
    private TreeMap<String, Integer> corrispondenzeSetSim;
    private DefaultTreeModel defaultTreeModel;
    private DistribuzioniTreeMutableTreeNode root;
    private DistribuzioniTreeCellRenderer distribuzioniTreeCellRenderer;
    private List<DatiTDSMinimo> datiTDSMinimi;
    private GruppiTreniTableModel gruppiTreniTM;
    // contiene le corrispondenze tra treni presenti nel treeview e corrispondente DTM
    private Map<RenderableIDTreno, DistribuzioniTreeMutableTreeNode> mapTreni;
    private Map<DistribuzioniTreeMutableTreeNode, RenderableIDTreno> mapTreniInversa;

    // tipocodice correntemente utilizzato
    private IDatiTipoCodice tipoCodice;

    // colori associati ai ritardi dei treni
    private Map<Integer, Color> delayColors;
    private DBConnector con;

    private List<DatiTipoDiLocalitaDistr> gruppiStazioneSelezionati, gruppiStazioneDisponibili;
    private int giornoInizioCircolato, giornoFineCircolato;

    private Map<ChartPanel, XYSeriesCollection> seriesDatasetMap;
    private Map<ChartPanel, XYBarDataset> datasetMap;

    private DistributionsManagerTableModel managerTM;
    private Map<Integer, AssignDistributionsTableModel> assignmentTMMap;

    private int lastSelectedRow = -1;
    private int lastSelectedIndexInComboBox = 0;
    private boolean editing = false;
    private boolean rebuildingComboBox = false;
    private Color lastRandomColor = null;
    private Random random = null;
    private Date dateFrom = null;
    private Date dateTo = null;
    private Integer tailCut = null;
    private List<Boolean> weekdays = null;
    private Integer delayThrTop = null;
    private Integer delayThrBottom = null;
    private Boolean cutStopsMinTime = null;
    private DistribuzioniXMLV2 distribuzioniXMLSave = null;
    private File saveFileTreno = null;
    private File saveFileOT = null;
    private File saveFileR = null;
    private Set<Distribution> cuttingDistributions = new HashSet<>();
    private int completeOperation;
    private int exportType;

    private int oraInizio;
    private int durata;
    private ResourceBundle testi;
    private TrenoBase trenoBase;
    private InterfacciaOrario interfacciaOrario;
    private boolean inizializzato;

    private DatePicker datePickerDataGruppiTreni;
    private JButton jButtonAddCopy;
    private JButton jButtonAddDistributionFromFile;
    private JButton jButtonAddNewDistribution;
    private JButton jButtonAssignDistribution;
    private JButton jButtonAssignDistributionOffPeak;
    private JButton jButtonAssignDistributionPeak;
    private JButton jButtonCarica;
    private JButton jButtonConfermaLista;
    private JButton jButtonCopyPeakToOffPeak;
    private JButton jButtonCopyPeakToOffPeak1;
    private JButton jButtonCutAllSelectedCustom;
    private JButton jButtonDeleteAllDistributions;
    private JButton jButtonDeleteAllOffPeak;
    private JButton jButtonDeleteAllOnPeak;
    private JButton jButtonDeleteSelectedDistributions;
    private JButton jButtonDeleteUnusedDistributions;
    private JButton jButtonEditSelectedDistribution;
    private JButton jButtonExportAllDistributions;
    private JButton jButtonExportSelectedDistributions;
    private JButton jButtonGenerateFromReal;
    private JButton jButtonGruppiAutomatici;
    private JButton jButtonGruppo;
    private JButton jButtonIndividuale;
    private JButton jButtonPopolaListaTreni;
    private JButton jButtonRemoveAssignments;
    private JButton jButtonReplaceWithFittedDistributions;
    private JButton jButtonRimuoviGruppiVuoti;
    private JButton jButtonSalva;
    private JComboBox<String> jComboBoxDistributions;
    private JComboBox<String> jComboBoxTipiCodice;
    private JLabel jLabelAreeSim;
    private JLabel jLabelArrotondamento;
    private JLabel jLabelCostruttoreGruppiStazioni;
    private JLabel jLabelCostruttoreGruppiTreni;
    private JLabel jLabelFrom;
    private JLabel jLabelMediaVarianza;
    private JLabel jLabelOffPeakTitle;
    private JLabel jLabelOnPeakTitle;
    private JLabel jLabelParametriGruppi;
    private JLabel jLabelPickDistributionToAssign;
    private JLabel jLabelReferenceDate;
    private JLabel jLabelTipoCodice;
    private JLabel jLabelTo;
    private JLabel jLabelTrainsList;
    private JList<JCheckBox> jListGruppiStazioni;
    private JList<String> jListSetSimulazione;
    private JMenuItem jMenuItemGruppa;
    private JMenuItem jMenuItemNuovoGruppo;
    private JMenuItem jMenuItemRinomina;
    private JPanel jPanel1;
    private JPanel jPanel10;
    private JPanel jPanel3;
    private JPanel jPanel5;
    private JPanel jPanel6;
    private JPanel jPanelAssignDistributions;
    private JPanel jPanelAssignDistributionsButtons;
    private JPanel jPanelAssignDistributionsOffPeak;
    private JPanel jPanelAssignDistributionsOnPeak;
    private JPanel jPanelCreateDistributions;
    private JPanel jPanelDistrToAssign;
    private JPanel jPanelDistributionHistogram;
    private JPanel jPanelDistributions;
    private JPanel jPanelGruppiStazioni;
    private JPanel jPanelLargeCreateDistributions;
    private JPanel jPanelManageAddEditrButtons;
    private JPanel jPanelManageDeleteButtons;
    private JPanel jPanelManageExportButtons;
    private JPanel jPanelSelezioni;
    private JPanel jPanelSuddividiGruppi;
    private JPopupMenu jPopupMenu;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane10;
    private JScrollPane jScrollPane11;
    private JScrollPane jScrollPane2;
    private JScrollPane jScrollPane3;
    private JScrollPane jScrollPane4;
    private JScrollPane jScrollPane5;
    private JScrollPane jScrollPane7;
    private JSeparator jSeparator2;
    private JSplitPane jSplitPaneAssignDistributions;
    private JSplitPane jSplitPaneCreateDistributions;
    private JSplitPane jSplitPaneDistributions;
    private JSplitPane jSplitPaneMain;
    private JTabbedPane jTabbedPaneDistributions;
    private JTable jTableAssignDistributionsOffPeak;
    private JTable jTableAssignDistributionsOnPeak;
    private JTable jTableDistributionsManager;
    private JTable jTableGruppiTreni;
    private JTextArea jTextAreaTreni;
    private JTextField jTextDurata;
    private JTextField jTextFieldArrotondamento;
    private JTextField jTextOraInizio;
    private JTree jTreeIniziale;

    /**
     * Builds the window and restores the last-used settings from the "Distribuzioni2" map. The
     * order matters: the table models must exist before initComponents(), the widgets must exist
     * before their texts and saved values are set, and the listeners and the inizializzato flag
     * come last.
     */
    public Distribuzioni(TrenoBase trenoBase) {
        this.trenoBase = trenoBase;
        con = new DBConnector(trenoBase.trenoMain.connection, trenoBase.datiScenario.idScenario);
        inizializzato = false;
        seriesDatasetMap = new HashMap<ChartPanel, XYSeriesCollection>();
        datasetMap = new HashMap<ChartPanel, XYBarDataset>();
        oraInizio = 0;
        durata = 0;
        interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(trenoBase, this);

        // Creates the "Distribuzioni2" settings map on first use, so every later get on
        // valoriSalvati works on a non-null map. Missing keys just return null and keep the
        // defaults.
        if (TrenoMain.defaultData.salvataggi.get("Distribuzioni2") == null) {
            TrenoMain.defaultData.salvataggi.put("Distribuzioni2", new HashMap<String, Object>());
        }
        Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get("Distribuzioni2");
        tipoCodice = null;
        try {
            // A missing "TipoCodice" key makes toString() throw, and so does a value that is not a
            // number. The empty catch below absorbs both cases, and tipoCodice stays null.
            int idTipoCodice = Integer.parseInt(valoriSalvati.get("TipoCodice").toString());
            for (IDatiTipoCodice dtc : interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice()) {
                // Takes the first code type whose ID matches the saved one. If none match,
                // tipoCodice stays null and the default below is used instead.
                if (dtc.getID() == idTipoCodice) {
                    tipoCodice = dtc;
                    break;
                }
            }
        } catch (Exception e) {
        }
        // Fallback when nothing was saved, the saved value was unreadable, or the saved ID no
        // longer exists. After this point tipoCodice is expected to be non-null.
        if (tipoCodice == null) {
            tipoCodice = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceObbligatorioDefault();
        }

        try {
            testi = ResourceBundle.getBundle("com.cymelia.ot.distribuzioni.ot.testi", TrenoMain.lingua);
            // The program exits with status 0 when the text bundle's version string differs from
            // the running program's version. It also exits when the bundle or that key is missing.
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
                System.exit(0);
            }
        } catch (MissingResourceException e) {
            System.exit(0);
        }

        // The selected station groups start as a copy of all available groups. Changing one list
        // does not change the other.
        gruppiStazioneDisponibili = DatiTipoDiLocalitaDistr.getAll(interfacciaOrario, tipoCodice);
        gruppiStazioneSelezionati = new ArrayList<DatiTipoDiLocalitaDistr>(gruppiStazioneDisponibili);

        root = new DistribuzioniTreeMutableTreeNode(testi.getString("Distribuzioni.root"));
        defaultTreeModel = new DefaultTreeModel(root);

        // Created before the table models and the UI, but only registered as a selection listener
        // near the end of the constructor. This keeps construction-time changes from reaching it.
        TableSelectionHandler tsh = new TableSelectionHandler(this);

        // The manager and assignment models are built before initComponents(), because the
        // generated UI code binds its tables to them.
        managerTM = new DistributionsManagerTableModel(testi, this);
        assignmentTMMap = new HashMap<Integer, AssignDistributionsTableModel>();
        // 0 = on peak, 1 = off peak
        assignmentTMMap.put(
                0,
                new AssignDistributionsTableModel(interfacciaOrario, new ArrayList<>(), gruppiStazioneDisponibili, testi, tipoCodice)
        );
        // Key 1 holds the off-peak assignments. Both models start from an empty list and the full
        // set of station groups. updateAssignTM() fills them later.
        assignmentTMMap.put(
                1,
                new AssignDistributionsTableModel(interfacciaOrario, new ArrayList<>(), gruppiStazioneDisponibili, testi, tipoCodice)
        );

        initComponents();

        // Each assignment model receives its table's column model, which only exists once
        // initComponents() has run.
        assignmentTMMap.get(0).setColumnModel(jTableAssignDistributionsOnPeak.getColumnModel());
        assignmentTMMap.get(1).setColumnModel(jTableAssignDistributionsOffPeak.getColumnModel());

        // Restores the reference date from the saved key "Giornata".
        MiscUtils.initializeDatePicker(trenoBase, datePickerDataGruppiTreni, valoriSalvati, "Giornata");
        // testi dei componenti
        setTitle(testi.getString("Distribuzioni.titolo"));
        jLabelAreeSim.setText(testi.getString("Distribuzioni.areeSim"));
        jLabelReferenceDate.setText(testi.getString("Distribuzioni.dataRiferimento"));
        jLabelFrom.setText(testi.getString("Distribuzioni.oraInizio"));
        jLabelTo.setText(testi.getString("Distribuzioni.durata"));
        jLabelTipoCodice.setText(testi.getString("Generic.tipoCodice"));

        jButtonPopolaListaTreni.setText(testi.getString("Distribuzioni.popolaListaTreni"));
        jButtonConfermaLista.setText(testi.getString("Distribuzioni.usaListaTreni"));
        jButtonCarica.setText(testi.getString("Distribuzioni.carica"));
        jButtonSalva.setText(testi.getString("Distribuzioni.salva"));
        jButtonIndividuale.setText(testi.getString("Distribuzioni.individuale"));
        jButtonGruppo.setText(testi.getString("Distribuzioni.gruppo"));
        jButtonGruppiAutomatici.setText(testi.getString("Distribuzioni.creaGruppiAuto"));
        jButtonRimuoviGruppiVuoti.setText(testi.getString("Distribuzioni.rimuoviGruppiVuoti"));
        // Tab index 0 splits trains into groups and index 1 manages distributions. These indices
        // must follow the tab order set in initComponents().
        jTabbedPaneDistributions.setTitleAt(0, testi.getString("Distribuzioni.suddividiGruppi"));
        jTabbedPaneDistributions.setTitleAt(1, testi.getString("Distribuzioni.gestoreDistribuzioni"));
        // The "new group" menu item is hidden but still gets its text, so making it visible again
        // only needs this flag changed.
        jMenuItemNuovoGruppo.setVisible(false);
        jMenuItemNuovoGruppo.setText(testi.getString("Distribuzioni.nuovoGruppo"));
        jMenuItemRinomina.setText(testi.getString("Distribuzioni.rimomina"));
        jMenuItemGruppa.setText(testi.getString("Distribuzioni.gruppa"));
        jLabelParametriGruppi.setText(testi.getString("Distribuzioni.parametriGruppi"));

        jButtonAddNewDistribution.setText(testi.getString("ManagerDistribuzioni.NuovaDistribuzione"));
        jButtonAddDistributionFromFile.setText(testi.getString("ManagerDistribuzioni.NuovaDistribuzioneDaFile"));
        jButtonEditSelectedDistribution.setText(testi.getString("ManagerDistribuzioni.ModificaDistribuzione"));
        jButtonDeleteSelectedDistributions.setText(testi.getString("ManagerDistribuzioni.EliminaDistribuzione"));
        jButtonDeleteAllDistributions.setText(testi.getString("ManagerDistribuzioni.EliminaTutteDistribuzioni"));
        jButtonDeleteUnusedDistributions.setText(testi.getString("ManagerDistribuzioni.EliminaDistribuzioniInutilizzate"));

        jButtonExportSelectedDistributions.setText(testi.getString("ManagerDistribuzioni.EspotaSelezionate"));
        jButtonExportAllDistributions.setText(testi.getString("ManagerDistribuzioni.EspotaTutte"));

        jLabelPickDistributionToAssign.setText(testi.getString("ManagerDistribuzioni.DistribuzioneDaAssegnare"));

        jButtonAssignDistribution.setText(testi.getString("ManagerDistribuzioni.Assegna"));
        jButtonAssignDistributionPeak.setText(testi.getString("ManagerDistribuzioni.AssegnaPeak"));
        jButtonAssignDistributionOffPeak.setText(testi.getString("ManagerDistribuzioni.AssegnaOffPeak"));
        jLabelOnPeakTitle.setText(testi.getString("ManagerDistribuzioni.OnPeak"));
        jLabelOffPeakTitle.setText(testi.getString("ManagerDistribuzioni.OffPeak"));
        jButtonDeleteAllOnPeak.setText(testi.getString("ManagerDistribuzioni.Clear"));
        jButtonDeleteAllOffPeak.setText(testi.getString("ManagerDistribuzioni.Clear"));

        jLabelTrainsList.setText(testi.getString("Distribuzioni.listaTreni"));
        jLabelCostruttoreGruppiStazioni.setText(testi.getString("Distribuzioni.costruttoreGruppiStazioni"));
        jLabelCostruttoreGruppiTreni.setText(testi.getString("Distribuzioni.costruttoreGruppiTreni"));

        // The first combo entry is always the real distribution. Custom distributions are added
        // after it, so index 0 keeps this meaning.
        jComboBoxDistributions.addItem(testi.getString("ManagerDistribuzioni.DistribuzioneReale"));

        jLabelMediaVarianza.setText(testi.getString("Distribuzioni.NessunaDistribuzioneSelezionata"));
        jLabelArrotondamento.setText(testi.getString("Distribuzioni.step"));
        jButtonCutAllSelectedCustom.setText(testi.getString("TaglioDistribuzioni.tagliaTutte"));
        jButtonGenerateFromReal.setText(testi.getString("Distribuzioni.generaCustomDaReal"));
        jButtonRemoveAssignments.setText(testi.getString("Distribuzioni.rimuoviAssegnazioniSelezionate"));
        jButtonAddCopy.setText(testi.getString("Distribuzioni.aggiungiCopiaDistribuzione"));
        jButtonReplaceWithFittedDistributions.setText(testi.getString("ManagerDistribuzioni.sostituisciDistribuzioniConFit"));

        // vengono ripristinati i valori precedenti
        if (valoriSalvati.get("OraInizio") != null) {
            // Restores the start hour and duration as text. They are parsed later, so a bad saved
            // value does not fail here.
            jTextOraInizio.setText(valoriSalvati.get("OraInizio").toString());
        }
        if (valoriSalvati.get("Durata") != null) {
            jTextDurata.setText(valoriSalvati.get("Durata").toString());
        }
        // parametri per il taglio dei tempi
        if (valoriSalvati.get("TaglioCode") != null) {
            try {
                // A saved value of the wrong type makes the cast throw. The empty catch then keeps
                // the field's default, which is null for the cut parameters and
                // ARROTONDAMENTO_DEFAULT for the step.
                tailCut = (Integer) valoriSalvati.get("TaglioCode");
            } catch (Exception e) {
            }
        }
        if (valoriSalvati.get("Weekdays") != null) {
            try {
                // This unchecked cast only checks that the value is a List. Non-Boolean elements
                // would fail later, when they are read.
                weekdays = (List<Boolean>) valoriSalvati.get("Weekdays");
            } catch (Exception e) {
            }
        }
        if (valoriSalvati.get("CircolatoDa") != null) {
            try {
                dateFrom = (Date) valoriSalvati.get("CircolatoDa");
            } catch (Exception e) {
            }
        }
        if (valoriSalvati.get("CircolatoA") != null) {
            try {
                dateTo = (Date) valoriSalvati.get("CircolatoA");
            } catch (Exception e) {
            }
        }
        if (valoriSalvati.get("SogliaRitardoMax") != null) {
            try {
                delayThrTop = (Integer) valoriSalvati.get("SogliaRitardoMax");
            } catch (Exception e) {
            }
        }
        if (valoriSalvati.get("SogliaRitardoMin") != null) {
            try {
                delayThrBottom = (Integer) valoriSalvati.get("SogliaRitardoMin");
            } catch (Exception e) {
            }
        }
        if (valoriSalvati.get("TaglioFermate") != null) {
            try {
                cutStopsMinTime = (Boolean) valoriSalvati.get("TaglioFermate");
            } catch (Exception e) {
            }
        }
        if (valoriSalvati.get("Step") != null) {
            try {
                // If the step cast fails, arrotondamento keeps ARROTONDAMENTO_DEFAULT (30). Either
                // way, the text field below shows the value in effect.
                arrotondamento = (Integer) valoriSalvati.get("Step");
            } catch (Exception e) {
            }
        }
        jTextFieldArrotondamento.setText("" + arrotondamento);

        // Runs after the individual fields above, so whatever SalvataggiFrame restores for this
        // frame applies last.
        SalvataggiFrame.carica(this, valoriSalvati);

        // The same color map instance is shared by the tree renderer and the group table model.
        // Filling it later updates both without rewiring.
        delayColors = new HashMap<Integer, Color>();
        distribuzioniTreeCellRenderer = new DistribuzioniTreeCellRenderer(delayColors);
        jTreeIniziale.setCellRenderer(distribuzioniTreeCellRenderer);

        gruppiTreniTM = new GruppiTreniTableModel(this, testi, delayColors);
        jTableGruppiTreni.setModel(gruppiTreniTM);
        jTableGruppiTreni.setDefaultRenderer(Color.class, new ColorTableCellRenderer(true));

        // mapTreni and mapTreniInversa must stay mutual inverses. The transfer handler receives
        // these exact instances below, so they are created here and never replaced.
        mapTreni = new HashMap<RenderableIDTreno, DistribuzioniTreeMutableTreeNode>();
        mapTreniInversa = new HashMap<DistribuzioniTreeMutableTreeNode, RenderableIDTreno>();

        listaSetSim = con.leggiAreeSimulazione();
        ArrayList<String> temp = new ArrayList<String>();
        // Area descriptions are looked up case-insensitively. Two areas whose descriptions differ
        // only in case collide, and the later one wins.
        corrispondenzeSetSim = new TreeMap<String, Integer>(String.CASE_INSENSITIVE_ORDER);
        for (AreaSimulazione gas : listaSetSim.values()) {
            temp.add(gas.descrizione);
            corrispondenzeSetSim.put(gas.descrizione, gas.idArea);
        }
        // The list shows the descriptions sorted by natural String order. That order can differ
        // from the case-insensitive order of corrispondenzeSetSim.
        Collections.sort(temp);
        jListSetSimulazione.removeAll();
        jListSetSimulazione.setListData(temp.toArray(new String[temp.size()]));

        jTabbedPaneDistributions.setEnabled(false);

        // Caricamento tipi codice
        jComboBoxTipiCodice.removeAllItems();
        // found is set when the current code type appears in the combo, but nothing here reads it.
        boolean found = false;
        for (IDatiTipoCodice dtc : interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice()) {
            jComboBoxTipiCodice.addItem(dtc.getDescrizione());
            if (dtc.equals(tipoCodice)) {
                jComboBoxTipiCodice.setSelectedItem(dtc.getDescrizione());
                found = true;
            }
        }
        // caricamento informazioni assegnazione distribuzioni
        updateAssignTM();

        jTreeIniziale.setDragEnabled(true);
        jTreeIniziale.setDropMode(DropMode.ON_OR_INSERT);
        DistribuzioniTreeTransferHandler dtth = new DistribuzioniTreeTransferHandler(jTreeIniziale, interfacciaOrario, mapTreni, mapTreniInversa);
        jTreeIniziale.setTransferHandler(dtth);
        jTreeIniziale.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        jListSetSimulazione.setCellRenderer(new CustomListCellRenderer());
        try {
            // Selects the first simulation area. The catch covers an empty list, where no area can
            // be selected.
            jListSetSimulazione.setSelectedIndex(0);
        } catch (Exception ex) {
            // nessun set di simulazione
        }
        // From here on, UI events are treated as user actions. The explicit call that follows
        // applies the selected code type once, now that everything is built.
        inizializzato = true;
        jComboBoxTipiCodiceItemStateChanged(null);
        jTableDistributionsManager.getSelectionModel().addListSelectionListener(tsh);
        // Column sorting in the manager table goes through this sorter. Any code that maps a view
        // row to a model row must use convertRowIndexToModel.
        TableRowSorter<DistributionsManagerTableModel> trs = new TableRowSorter<DistributionsManagerTableModel>(managerTM);
        // le prime due colonne sono ordinate come stringhe
        trs.setComparator(0, String.CASE_INSENSITIVE_ORDER);
        trs.setComparator(1, String.CASE_INSENSITIVE_ORDER);
        jTableDistributionsManager.setRowSorter(trs);
        // Keeps the current position and fixes the size at 800×700 pixels.
        setBounds(getLocation().x, getLocation().y, 800, 700);
    }

}
