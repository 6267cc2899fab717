/*
 * Builds the window that sets up a side-by-side comparison of several timetable scenarios and
 * opens a chart window for the chosen analysis: per corridor, per single location, or per network
 * of ticked stations. The left pane picks the code type used to name locations, the analysis tab,
 * its location selection and the statistic parameters; the right pane holds one PanelDatiScenario
 * tab per scenario. The shared list localitaSelezionate is cleared and refilled by whichever
 * source fits the active tab: the corridor table, the location combo box or the station
 * checkboxes. The flag inizializzato makes listeners return early while the constructor or the
 * code-type handler is rebuilding widgets. Code type and chart-title choices are stored in the
 * program's saved-values map when the window closes and read back by the next constructor.
 */
package com.cymelia.circolato;

import com.cymelia.base.TrainsListListener;
import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.CheckBoxList;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.SearchField;
import com.cymelia.fondamentali.SimpleFilter;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.fondamentali.tabelle.TableModelSelezioneStatisticheLocalita;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiCorridoioArco;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiTipoCodice;
import com.cymelia.strutture.IDatiCorridoio;
import com.cymelia.strutture.IDatiLocalita;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;

import org.jfree.chart.plot.DefaultDrawingSupplier;
import org.jfree.chart.plot.DrawingSupplier;

public class ConfrontoScenari extends TrenoFrame implements AcceleratedWindow, TimetableRefreshable, TrainsListListener
{
    /**
     * Program context passed to the full constructor; it supplies the saved-values map, the
     * database connection, the current scenario data, and it is handed to every PanelDatiScenario
     * created here.
     */
    protected TrenoBase trenoBase;
    
    /**
     * Localized texts loaded in the full constructor; every label, tab title and dialog message in
     * this window is read from it, so it must be set before initComponents' placeholder texts are
     * replaced.
     */
    protected ResourceBundle testi;
    
    /**
     * Scenario count read from the spinner the last time the scenario tabs were rebuilt; the
     * spinner model limits it to 1 through 9.
     */
    protected int numeroScenari;

    /**
     * Database connector built in the constructor from the program's connection and the id of the
     * scenario currently open in trenoBase.
     */
    protected DBConnector con;

    /**
     * Corridors keyed by id, reloaded from the infrastructure by aggiornaListaCorridoi and
     * dataRefreshed; jListCorridoi shows only names, so a selected name is mapped back to its
     * corridor by searching these values.
     */
    private Map<Integer, IDatiCorridoio> mapCorridoi;
    
    /**
     * Ordered arcs of the corridor last picked in jListCorridoi; it stays null until a corridor is
     * first picked, which is how the Go handler and compilaListaArchiTab1 detect that no corridor
     * has been chosen.
     */
    private List<DatiCorridoioArco> corridoioSelezionato;
    
    /**
     * Location ids used by the current analysis; each of the three fill methods clears it first,
     * so its content depends on which of them ran last, and getTipiQuery walks it in order.
     */
    protected List<Integer> localitaSelezionate;
    
    /**
     * One checkbox per location id for the network tab; entries are replaced rather than dropped
     * when the code type changes, so the old box's ticked state can be copied onto the new box for
     * the same id.
     */
    private HashMap<Integer, JCheckBox> stazioniCheckBoxMap;
    
    /**
     * Chart windows for the three analysis tabs; each is created on its first Go press for that
     * tab and then reused on later presses.
     */
    protected ConfrontoScenariFormCorridoi confrontoScenariFormCorridoi;
    protected ConfrontoScenariFormLocalita confrontoScenariFormLocalita;
    protected ConfrontoScenariFormRete confrontoScenariFormRete;
    
    /**
     * Code type whose descriptions name locations in lists, combos and the corridor table; the
     * constructor sets it from the saved id or, failing that, the mandatory default type, and the
     * code-type combo handler changes it afterwards.
     */
    protected IDatiTipoCodice tipoCodice = null;
    
    /**
     * Guard read by the code-type, analysis-tab and location-combo handlers; while false they
     * return at once, so events fired by widgets being filled programmatically do not run
     * half-built logic.
     */
    private boolean inizializzato = false;
    
    /**
     * Model behind jTable1; it must exist before initComponents runs, because initComponents
     * installs it as the table's model.
     */
    protected TableModelSelezioneStatisticheLocalita tableModelSelezioneStatisticheLocalita;

    /**
     * Timetable access obtained from the factory with this window as owner; formWindowClosing
     * hands it back through releaseInterfacciaOrario before disposing.
     */
    protected InterfacciaOrario interfacciaOrario;
    
    /**
     * Column under the last click in jTable1, or -1 after a right-click on a column other than 1
     * to 3; the popup menu items write into this column.
     */
    private int jTable1SelectedColumn = -1;
    // Variabili di classe generate automaticamente
    private javax.swing.ButtonGroup buttonGroupAPS;
    private javax.swing.ButtonGroup buttonGroupMedia;
    private javax.swing.ButtonGroup buttonGroupTitle;
    private javax.swing.JButton jButtonAggiornaNumeroScenari;
    private javax.swing.JButton jButtonCarica;
    private javax.swing.JButton jButtonGo;
    private javax.swing.JButton jButtonLeggiListaStaz;
    private javax.swing.JButton jButtonMoveLeft;
    private javax.swing.JButton jButtonMoveRight;
    private javax.swing.JButton jButtonSalva;
    private javax.swing.JButton jButtonSalvaListaStaz;
    protected javax.swing.JComboBox<String> jComboBoxLocalita;
    protected javax.swing.JComboBox<String> jComboBoxTipiCodice;
    private javax.swing.JLabel jLabelArriviSosteBottom;
    private javax.swing.JLabel jLabelArriviSosteTop;
    private javax.swing.JLabel jLabelCorridoi;
    private javax.swing.JLabel jLabelDivisione;
    private javax.swing.JLabel jLabelDurata;
    private javax.swing.JLabel jLabelIndicatoreI;
    private javax.swing.JLabel jLabelIndicatoreM;
    private javax.swing.JLabel jLabelLocalitaCorridoio;
    private javax.swing.JLabel jLabelNumeroScenariDaConfrontare;
    private javax.swing.JLabel jLabelOraInizio;
    private javax.swing.JLabel jLabelStazioni;
    private javax.swing.JLabel jLabelTipoCodice;
    private javax.swing.JLabel jLabelTitle;
    protected javax.swing.JList<String> jListCorridoi;
    /**
     * Built as a CheckBoxList in initComponents, so each element is a JCheckBox drawn as a ticking
     * row.
     */
    protected javax.swing.JList<JCheckBox> jListStazioni;
    private javax.swing.JMenuItem jMenuItemExisting;
    private javax.swing.JMenuItem jMenuItemNotExisting;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JPanel jPanel5;
    private javax.swing.JPanel jPanel6;
    private javax.swing.JPanel jPanel7;
    private javax.swing.JPanel jPanel8;
    private javax.swing.JPanel jPanelF;
    private javax.swing.JPanel jPanelI;
    private javax.swing.JPanel jPanelM;
    private javax.swing.JPanel jPanelScenari;
    private javax.swing.JPanel jPanelSum;
    private javax.swing.JPopupMenu jPopupMenuEx;
    protected javax.swing.JRadioButton jRadioButtonArrivo;
    protected javax.swing.JRadioButton jRadioButtonMedia;
    protected javax.swing.JRadioButton jRadioButtonMediaNN;
    protected javax.swing.JRadioButton jRadioButtonPartenza;
    protected javax.swing.JRadioButton jRadioButtonSosta;
    private javax.swing.JRadioButton jRadioButtonTitleCorridorName;
    private javax.swing.JRadioButton jRadioButtonTitleCustom;
    private javax.swing.JRadioButton jRadioButtonTitleStandard;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane3;
    private javax.swing.JScrollPane jScrollPane4;
    private javax.swing.JSpinner jSpinnerNumeroScenari;
    private javax.swing.JSplitPane jSplitPane1;
    protected javax.swing.JTabbedPane jTabbedScenari;
    protected javax.swing.JTabbedPane jTabbedTipoAnalisi;
    protected javax.swing.JTabbedPane jTabbedTipoStatistica;
    protected javax.swing.JTable jTable1;
    protected javax.swing.JTextField jTextArriviSosteBottom;
    protected javax.swing.JTextField jTextArriviSosteTop;
    protected javax.swing.JTextField jTextDivisione;
    protected javax.swing.JTextField jTextDurata;
    private javax.swing.JTextField jTextFieldCustomTitle;
    /**
     * Single index field, in seconds; getI and getIndiceI read it, and getI shows it as minutes or
     * minutes:seconds.
     */
    protected javax.swing.JTextField jTextIndicatoreI;
    /**
     * Comma-separated list of index values, defaulting to three values in initComponents; imposta
     * restores it from saved settings.
     */
    protected javax.swing.JTextField jTextIndicatoriI;
    protected javax.swing.JTextField jTextOraInizio;

    /**
     * Text typed here filters the corridor list by the names of locations the corridor passes
     * through.
     */
    private SearchField searchFieldFiltroStazione;
    // Fine variabili di classe generate automaticamente
    
    /**
     * Creates new form ConfrontoScenari
     */
    public ConfrontoScenari()
    {
        // Only builds the widgets: testi, the timetable interface and the location maps stay
        // unset, so handlers that use them cannot run on a window made this way.
        initComponents();
    }
    
    public ConfrontoScenari(TrenoBase tb)
    {
        // Obtained before anything else because the code-type lookups later in the constructor and
        // the initial list fills all go through it.
        interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
        
        trenoBase = tb;
        
        try
        {
            // The bundle's own version text must equal the running program's version; on a
            // mismatch, or if the bundle cannot be found, the whole process exits rather than
            // showing the window.
            testi = ResourceBundle.getBundle("com.cymelia.circolato.testi",TrenoMain.lingua);
            if (! testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma))
                System.exit(0);
        }
        catch (MissingResourceException e)
        {
            System.exit(0);
        }
        // Connector scoped to the scenario id that is open in trenoBase at the moment this window
        // is constructed.
        con = new DBConnector(tb.trenoMain.connection, tb.datiScenario.idScenario);
        
        // These three objects are created before initComponents because the generated code wires
        // the table model into jTable1, and the later handlers expect the map and the list to be
        // non-null.
        stazioniCheckBoxMap = new HashMap<>();
        
        localitaSelezionate = new LinkedList<>();
        
        tableModelSelezioneStatisticheLocalita = new TableModelSelezioneStatisticheLocalita();
        
        initComponents();
        
        // Replaces each placeholder text set by initComponents with its localized text; the tab
        // indexes below follow the order in which initComponents added the tabs.
        setTitle(testi.getString("ConfrontoScenari.titolo"));
        jLabelCorridoi.setText(testi.getString("ConfrontoScenari.corridoi"));
        jLabelLocalitaCorridoio.setText(testi.getString("ConfrontoScenari.corridoio"));
        
        jLabelNumeroScenariDaConfrontare.setText(testi.getString("ConfrontoScenari.nScenariDaConfrontare"));
        jButtonAggiornaNumeroScenari.setText(testi.getString("ConfrontoScenari.aggiornaNScenari"));
        
        jLabelArriviSosteBottom.setText(testi.getString("ConfrontoScenari.sogliaRitardoPerStimaBottom"));
        jLabelArriviSosteTop.setText(testi.getString("ConfrontoScenari.sogliaRitardoPerStimaTop"));
        
        jTabbedTipoStatistica.setTitleAt(0, testi.getString("ConfrontoScenari.I"));
        jTabbedTipoStatistica.setTitleAt(1, testi.getString("ConfrontoScenari.M"));
        jTabbedTipoStatistica.setTitleAt(2, testi.getString("ConfrontoScenari.Sum"));
        jTabbedTipoStatistica.setTitleAt(3, testi.getString("ConfrontoScenari.F"));
        
        jLabelIndicatoreI.setText(testi.getString("ConfrontoScenari.indicatoreI"));
        jLabelIndicatoreM.setText(testi.getString("ConfrontoScenari.indicatoreM"));
        jRadioButtonMedia.setText(testi.getString("ConfrontoScenari.media"));
        jRadioButtonMediaNN.setText(testi.getString("ConfrontoScenari.mediaNN"));

        jButtonGo.setText(testi.getString("ConfrontoScenari.aggiorna"));

        jLabelTipoCodice.setText(testi.getString("Generic.tipoCodice"));
        
        jTabbedTipoAnalisi.setTitleAt(0, testi.getString("ConfrontoScenari.analisiPerCorridoio"));
        jTabbedTipoAnalisi.setTitleAt(1, testi.getString("ConfrontoScenari.analisiPerLocalita"));
        jTabbedTipoAnalisi.setTitleAt(2,testi.getString("ConfrontoScenari.analisiPerRete"));
        
        jLabelStazioni.setText(testi.getString("ConfrontoScenari.corridoio"));
        jButtonLeggiListaStaz.setText(testi.getString("ConfrontoScenari.leggiStaz"));
        jButtonSalvaListaStaz.setText(testi.getString("ConfrontoScenari.salvaStaz"));
        jLabelDivisione.setText(testi.getString("ConfrontoScenari.divisione"));
        jLabelOraInizio.setText(testi.getString("PanelDatiScenario.oraInizio"));
        jLabelDurata.setText(testi.getString("PanelDatiScenario.durata"));
        jRadioButtonArrivo.setText(testi.getString("ConfrontoScenari.arrivo"));
        jRadioButtonPartenza.setText(testi.getString("ConfrontoScenari.partenza"));
        jRadioButtonSosta.setText(testi.getString("ConfrontoScenari.sosta"));
        
        jButtonCarica.setText(testi.getString("ConfrontoScenari.carica"));
        jButtonSalva.setText(testi.getString("ConfrontoScenari.salva"));

        jLabelTitle.setText(testi.getString("ConfrontoScenari.titoloGraficoCorridoi"));
        jRadioButtonTitleCorridorName.setText(testi.getString("ConfrontoScenari.titoloNomeCorridoio"));
        jRadioButtonTitleStandard.setText(testi.getString("ConfrontoScenari.titoloStandard"));
        jRadioButtonTitleCustom.setText(testi.getString("ConfrontoScenari.titoloCustom"));
        
        jMenuItemExisting.setText(testi.getString("ConfrontoScenari.esistente"));
        jMenuItemNotExisting.setText(testi.getString("ConfrontoScenari.nonEsistente"));
        
        // The same map object is written back by formWindowClosing and by the file dialogs, so
        // values put into it later survive to the next time this window opens.
        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati("ConfrontoScenari");

        // Restores the generic saved state of the frame before the specific keys below are read.
        SalvataggiFrame.carica(this, valoriSalvati);
        
        // The saved code type is an id; going through toString lets both an Integer and a text
        // form parse, for example a stored 7 or "7" both give 7, while a missing key leaves idtc
        // null.
        Integer idtc =  valoriSalvati.get("TipoCodice") != null ? Integer.parseInt(valoriSalvati.get("TipoCodice").toString()) : null;
        if (idtc != null)
        {
            // Linear search of the known code types for the saved id; if the id no longer exists,
            // tipoCodice stays null and the default below is used.
            for (IDatiTipoCodice dtc : interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice())
            {
                if (dtc.getID() == idtc.intValue())
                {
                    tipoCodice = dtc;
                    break;
                }
            }
        }
        
        if (tipoCodice == null)
        {
            // Fallback when nothing was saved or the saved id is gone, so tipoCodice is never null
            // once the constructor leaves this block.
            tipoCodice = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceObbligatorioDefault();
        }

        // Each key may be absent, so the Boolean.TRUE.equals tests treat null as false; if none is
        // true, the corridor-name button chosen in initComponents stays selected.
        Boolean isTitleCorridorName = (Boolean) valoriSalvati.get("IsTitleCorridorName");
        Boolean isTitleStandard = (Boolean) valoriSalvati.get("IsTitleStandard");
        Boolean isTitleCustom = (Boolean) valoriSalvati.get("IsTitleCustom");
    
        if (Boolean.TRUE.equals(isTitleCorridorName))
        {
            jRadioButtonTitleCorridorName.setSelected(true);
        }
        else if (Boolean.TRUE.equals(isTitleStandard))
        {
            jRadioButtonTitleStandard.setSelected(true);
        }
        else if (Boolean.TRUE.equals(isTitleCustom))
        {
            jRadioButtonTitleCustom.setSelected(true);        
        }

        // A saved custom title is restored even if another title mode is selected; the field stays
        // disabled until the custom button is chosen.
        String customTitle = (String) valoriSalvati.get("CustomTitle");
        if (customTitle != null)
        {
            jTextFieldCustomTitle.setText(customTitle);
        }

        // Adding the first item to the empty combo selects it and fires an item event, but
        // inizializzato is still false, so the handler returns without rebuilding anything.
        for (IDatiTipoCodice dtc : interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice())
        {
            jComboBoxTipiCodice.addItem(dtc.getDescrizione());
            if (dtc.equals(tipoCodice))
            {
                jComboBoxTipiCodice.setSelectedItem(dtc.getDescrizione());
            }
        }
        
        // The search field is still empty here, so every corridor passes the filter and the list
        // shows all corridor names sorted.
        aggiornaListaCorridoi();
        
        // The flag is raised before the direct call so that the code-type handler does its work
        // once; it ignores its event argument, so null is fine.
        inizializzato = true;
        
        jComboBoxTipiCodiceItemStateChanged(null);

        // Crea le schede iniziali degli scenari
        jButtonAggiornaNumeroScenariActionPerformed(null);
        
        // Any edit of the filter text rebuilds the corridor list; changedUpdate is included so
        // attribute changes of the document also trigger a rebuild.
        searchFieldFiltroStazione.getDocument().addDocumentListener(new DocumentListener()
        {
            @Override
            public void changedUpdate(DocumentEvent e)
            {
                aggiornaListaCorridoi();
            }

            @Override
            public void removeUpdate(DocumentEvent e)
            {
                aggiornaListaCorridoi();
            }

            @Override
            public void insertUpdate(DocumentEvent e)
            {
                aggiornaListaCorridoi();
            }
        });
    }

    /**
     * Passes the train list to the scenario tab currently on top, so the other scenario tabs are
     * left unchanged.
     */
    @Override
    public void updateTrainsList(String trainsList)
    {
        ((PanelDatiScenario)jTabbedScenari.getSelectedComponent()).updateTrainsList(trainsList);
    }

    private void aggiornaListaCorridoi()
    {
        // Reloaded on each call so corridors added or removed elsewhere show up without reopening
        // the window.
        mapCorridoi = interfacciaOrario.getInfrastruttura().mapCorridoi();
        
        jListCorridoi.removeAll();
        // Keeps only corridors that pass the station filter and turns them into their names; the
        // list widget then holds names only, not ids.
        List<String> nomiCorridoiFiltrati = mapCorridoi.values().stream().filter(e -> corridoioSoddisfaFiltroStazioni(e.getID())).map(e -> e.getNomeCorridoio()).collect(Collectors.toList());

        // Case-insensitive sort, so for example "bologna" and "Bari" order as Bari, bologna rather
        // than by character code.
        Collections.sort(nomiCorridoiFiltrati, String.CASE_INSENSITIVE_ORDER);
        String[] arrayNomiCorridoiFiltrati = nomiCorridoiFiltrati.toArray(new String[nomiCorridoiFiltrati.size()]);
        jListCorridoi.setListData(arrayNomiCorridoiFiltrati);
    }
    
    /**
     * Case-insensitive substring test on the location's description in the current code type; a
     * location that has no description in that type never matches. For example "Roma Termini"
     * matches the filter "TERM".
     */
    private boolean localitaSoddisfaFiltro(int idLocalita, String filtro)
    {
        String str = interfacciaOrario.getInfrastruttura().mapLocalita().get(idLocalita).getDescrizione(tipoCodice);
        if (str == null)
            return false;
        return str.toLowerCase().contains(filtro.toLowerCase());
    }
    
    /**
     * A corridor passes if any location on it passes; an empty filter after trimming lets every
     * corridor through, and a corridor with no arcs never passes.
     */
    private boolean corridoioSoddisfaFiltroStazioni(int idCorridoio)
    {
        String filtro = searchFieldFiltroStazione.getText().trim();
        if (filtro.isEmpty())
            return true;
        
        Map<Integer, DatiArco> mapArchi = interfacciaOrario.getInfrastruttura().mapArchi();
        LinkedList<DatiCorridoioArco> archiCorridoio = mapCorridoi.get(idCorridoio).getDatiCorridoioArchi();
        if (archiCorridoio.isEmpty())
            return false;
        // The chain of arcs is walked as origin of the first arc, then the destination of each
        // arc, which visits every location of a connected corridor exactly once.
        if (localitaSoddisfaFiltro(mapArchi.get(archiCorridoio.get(0).idArco).idLocalitaProvenienza, filtro))
            return true;
        for (DatiCorridoioArco arcoCorridoio : archiCorridoio)
        {
            if (localitaSoddisfaFiltro(mapArchi.get(arcoCorridoio.idArco).idLocalitaDestinazione, filtro))
                return true;
        }
        return false;
    }
    
    /**
     * This method is called from within the constructor to initialize the
     * form. WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    private void initComponents()
    {
        // Each button group makes its radio buttons mutually exclusive: mean type,
        // arrival/departure/stop choice for the network tab, and chart title mode.
        buttonGroupMedia = new javax.swing.ButtonGroup();
        buttonGroupAPS = new javax.swing.ButtonGroup();
        buttonGroupTitle = new javax.swing.ButtonGroup();
        jPopupMenuEx = new javax.swing.JPopupMenu();
        jMenuItemExisting = new javax.swing.JMenuItem();
        jMenuItemNotExisting = new javax.swing.JMenuItem();
        jSplitPane1 = new javax.swing.JSplitPane();
        jPanel5 = new javax.swing.JPanel();
        jTabbedTipoStatistica = new javax.swing.JTabbedPane();
        jPanelI = new javax.swing.JPanel();
        jLabelIndicatoreI = new javax.swing.JLabel();
        jTextIndicatoreI = new javax.swing.JTextField();
        jTextIndicatoriI = new javax.swing.JTextField();
        jPanelM = new javax.swing.JPanel();
        jLabelIndicatoreM = new javax.swing.JLabel();
        jRadioButtonMedia = new javax.swing.JRadioButton();
        jRadioButtonMediaNN = new javax.swing.JRadioButton();
        jPanelSum = new javax.swing.JPanel();
        jPanelF = new javax.swing.JPanel();
        jTabbedTipoAnalisi = new javax.swing.JTabbedPane();
        jPanel1 = new javax.swing.JPanel();
        jPanel6 = new javax.swing.JPanel();
        jPanel7 = new javax.swing.JPanel();
        jLabelCorridoi = new javax.swing.JLabel();
        jScrollPane1 = new javax.swing.JScrollPane();
        jListCorridoi = new javax.swing.JList<>();
        searchFieldFiltroStazione = new com.cymelia.fondamentali.SearchField();
        jPanel8 = new javax.swing.JPanel();
        jLabelLocalitaCorridoio = new javax.swing.JLabel();
        jScrollPane4 = new javax.swing.JScrollPane();
        jTable1 = new JTable();
        jLabelTitle = new javax.swing.JLabel();
        jRadioButtonTitleCorridorName = new javax.swing.JRadioButton();
        jRadioButtonTitleStandard = new javax.swing.JRadioButton();
        jRadioButtonTitleCustom = new javax.swing.JRadioButton();
        jTextFieldCustomTitle = new javax.swing.JTextField();
        jPanel2 = new javax.swing.JPanel();
        jComboBoxLocalita = new javax.swing.JComboBox<>();
        jPanel3 = new javax.swing.JPanel();
        jScrollPane3 = new javax.swing.JScrollPane();
        jListStazioni = new CheckBoxList();
        jLabelStazioni = new javax.swing.JLabel();
        jTextDivisione = new javax.swing.JTextField();
        jTextOraInizio = new javax.swing.JTextField();
        jLabelDivisione = new javax.swing.JLabel();
        jLabelOraInizio = new javax.swing.JLabel();
        jRadioButtonArrivo = new javax.swing.JRadioButton();
        jRadioButtonPartenza = new javax.swing.JRadioButton();
        jRadioButtonSosta = new javax.swing.JRadioButton();
        jButtonLeggiListaStaz = new javax.swing.JButton();
        jButtonSalvaListaStaz = new javax.swing.JButton();
        jTextDurata = new javax.swing.JTextField();
        jLabelDurata = new javax.swing.JLabel();
        jComboBoxTipiCodice = new javax.swing.JComboBox<>();
        jLabelTipoCodice = new javax.swing.JLabel();
        jLabelArriviSosteBottom = new javax.swing.JLabel();
        jTextArriviSosteBottom = new javax.swing.JTextField();
        jTextArriviSosteTop = new javax.swing.JTextField();
        jLabelArriviSosteTop = new javax.swing.JLabel();
        jPanelScenari = new javax.swing.JPanel();
        jLabelNumeroScenariDaConfrontare = new javax.swing.JLabel();
        jSpinnerNumeroScenari = new javax.swing.JSpinner();
        jButtonAggiornaNumeroScenari = new javax.swing.JButton();
        jTabbedScenari = new javax.swing.JTabbedPane();
        jButtonCarica = new javax.swing.JButton();
        jButtonSalva = new javax.swing.JButton();
        jButtonGo = new javax.swing.JButton();
        jButtonMoveLeft = new javax.swing.JButton();
        jButtonMoveRight = new javax.swing.JButton();

        jMenuItemExisting.setText("jMenuItem1");
        jMenuItemExisting.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jMenuItemExistingActionPerformed(evt);
            }
        });
        jPopupMenuEx.add(jMenuItemExisting);

        jMenuItemNotExisting.setText("jMenuItem1");
        jMenuItemNotExisting.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jMenuItemNotExistingActionPerformed(evt);
            }
        });
        jPopupMenuEx.add(jMenuItemNotExisting);

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
        addWindowListener(new java.awt.event.WindowAdapter()
        {
            public void windowClosing(java.awt.event.WindowEvent evt)
            {
                formWindowClosing(evt);
            }
        });

        // Left pane starts 300 pixels wide; the user can drag the divider.
        jSplitPane1.setDividerLocation(300);

        jLabelIndicatoreI.setText("jLabel1");

        // Default single index of 300 seconds, which getI shows as 5.
        jTextIndicatoreI.setText("300");

        jTextIndicatoriI.setText("300,600,900");

        javax.swing.GroupLayout jPanelILayout = new javax.swing.GroupLayout(jPanelI);
        jPanelI.setLayout(jPanelILayout);
        jPanelILayout.setHorizontalGroup(
            jPanelILayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelILayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanelILayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jPanelILayout.createSequentialGroup()
                        .addComponent(jTextIndicatoreI, javax.swing.GroupLayout.PREFERRED_SIZE, 72, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGap(18, 18, 18)
                        .addComponent(jTextIndicatoriI, javax.swing.GroupLayout.DEFAULT_SIZE, 160, Short.MAX_VALUE))
                    .addComponent(jLabelIndicatoreI, javax.swing.GroupLayout.DEFAULT_SIZE, 250, Short.MAX_VALUE))
                .addContainerGap())
        );
        jPanelILayout.setVerticalGroup(
            jPanelILayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelILayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabelIndicatoreI)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanelILayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jTextIndicatoreI, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jTextIndicatoriI, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        jTabbedTipoStatistica.addTab("tab1", jPanelI);

        jLabelIndicatoreM.setText("jLabel1");

        // Plain mean is the default choice; imposta can switch to the non-negative mean from saved
        // settings.
        buttonGroupMedia.add(jRadioButtonMedia);
        jRadioButtonMedia.setSelected(true);
        jRadioButtonMedia.setText("Media");

        buttonGroupMedia.add(jRadioButtonMediaNN);
        jRadioButtonMediaNN.setText("Media non negativa");

        javax.swing.GroupLayout jPanelMLayout = new javax.swing.GroupLayout(jPanelM);
        jPanelM.setLayout(jPanelMLayout);
        jPanelMLayout.setHorizontalGroup(
            jPanelMLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelMLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanelMLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jPanelMLayout.createSequentialGroup()
                        .addComponent(jRadioButtonMedia)
                        .addGap(18, 18, 18)
                        .addComponent(jRadioButtonMediaNN))
                    .addComponent(jLabelIndicatoreM, javax.swing.GroupLayout.DEFAULT_SIZE, 250, Short.MAX_VALUE))
                .addContainerGap())
        );
        jPanelMLayout.setVerticalGroup(
            jPanelMLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelMLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabelIndicatoreM)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanelMLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jRadioButtonMedia)
                    .addComponent(jRadioButtonMediaNN))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        jTabbedTipoStatistica.addTab("tab2", jPanelM);

        javax.swing.GroupLayout jPanelSumLayout = new javax.swing.GroupLayout(jPanelSum);
        jPanelSum.setLayout(jPanelSumLayout);
        jPanelSumLayout.setHorizontalGroup(
            jPanelSumLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 262, Short.MAX_VALUE)
        );
        jPanelSumLayout.setVerticalGroup(
            jPanelSumLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 70, Short.MAX_VALUE)
        );

        jTabbedTipoStatistica.addTab("tab3", jPanelSum);

        javax.swing.GroupLayout jPanelFLayout = new javax.swing.GroupLayout(jPanelF);
        jPanelF.setLayout(jPanelFLayout);
        jPanelFLayout.setHorizontalGroup(
            jPanelFLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 262, Short.MAX_VALUE)
        );
        jPanelFLayout.setVerticalGroup(
            jPanelFLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 70, Short.MAX_VALUE)
        );

        jTabbedTipoStatistica.addTab("tab3", jPanelF);

        // Switching analysis tab refills localitaSelezionate from the source that belongs to the
        // new tab.
        jTabbedTipoAnalisi.addChangeListener(new javax.swing.event.ChangeListener()
        {
            public void stateChanged(javax.swing.event.ChangeEvent evt)
            {
                jTabbedTipoAnalisiStateChanged(evt);
            }
        });

        jPanel6.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
        jPanel6.setLayout(new java.awt.GridLayout(0, 1));

        jLabelCorridoi.setText("jLabel1");

        jScrollPane1.setBorder(javax.swing.BorderFactory.createEtchedBorder());

        // Picking a corridor loads its locations into the table below it.
        jListCorridoi.addListSelectionListener(new javax.swing.event.ListSelectionListener()
        {
            public void valueChanged(javax.swing.event.ListSelectionEvent evt)
            {
                jListCorridoiValueChanged(evt);
            }
        });
        jScrollPane1.setViewportView(jListCorridoi);

        javax.swing.GroupLayout jPanel7Layout = new javax.swing.GroupLayout(jPanel7);
        jPanel7.setLayout(jPanel7Layout);
        jPanel7Layout.setHorizontalGroup(
            jPanel7Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel7Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel7Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel7Layout.createSequentialGroup()
                        .addComponent(jLabelCorridoi)
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 248, Short.MAX_VALUE)
                    .addComponent(searchFieldFiltroStazione, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        jPanel7Layout.setVerticalGroup(
            jPanel7Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel7Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabelCorridoi)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 123, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(searchFieldFiltroStazione, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
        );

        jPanel6.add(jPanel7);

        jLabelLocalitaCorridoio.setText("jLabel1");

        jScrollPane4.setBorder(javax.swing.BorderFactory.createEtchedBorder());

        jTable1.setModel(tableModelSelezioneStatisticheLocalita);
        // Leaving the table refreshes the location list from its checkboxes, so edits made there
        // are picked up even without pressing Go.
        jTable1.addFocusListener(new java.awt.event.FocusAdapter()
        {
            public void focusLost(java.awt.event.FocusEvent evt)
            {
                jTable1FocusLost(evt);
            }
        });
        // Mouse clicks drive the right-click popup that fills a whole column of the selected rows.
        jTable1.addMouseListener(new java.awt.event.MouseAdapter()
        {
            public void mouseClicked(java.awt.event.MouseEvent evt)
            {
                jTable1MouseClicked(evt);
            }
        });
        jScrollPane4.setViewportView(jTable1);

        javax.swing.GroupLayout jPanel8Layout = new javax.swing.GroupLayout(jPanel8);
        jPanel8.setLayout(jPanel8Layout);
        jPanel8Layout.setHorizontalGroup(
            jPanel8Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel8Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel8Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel8Layout.createSequentialGroup()
                        .addComponent(jLabelLocalitaCorridoio)
                        .addGap(0, 206, Short.MAX_VALUE))
                    .addComponent(jScrollPane4, javax.swing.GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE))
                .addContainerGap())
        );
        jPanel8Layout.setVerticalGroup(
            jPanel8Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel8Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabelLocalitaCorridoio)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane4, javax.swing.GroupLayout.DEFAULT_SIZE, 149, Short.MAX_VALUE))
        );

        jPanel6.add(jPanel8);

        jLabelTitle.setText("tt");

        // Corridor-name title is the default mode until the constructor or imposta selects
        // another.
        buttonGroupTitle.add(jRadioButtonTitleCorridorName);
        jRadioButtonTitleCorridorName.setSelected(true);
        jRadioButtonTitleCorridorName.setText("corr name");

        buttonGroupTitle.add(jRadioButtonTitleStandard);
        jRadioButtonTitleStandard.setText("std");

        buttonGroupTitle.add(jRadioButtonTitleCustom);
        jRadioButtonTitleCustom.setText("cust");
        // Enables the custom title field only while the custom mode is selected, on both select
        // and deselect events.
        jRadioButtonTitleCustom.addItemListener(new java.awt.event.ItemListener()
        {
            public void itemStateChanged(java.awt.event.ItemEvent evt)
            {
                jRadioButtonTitleCustomItemStateChanged(evt);
            }
        });

        jTextFieldCustomTitle.setEnabled(false);

        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jPanel6, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabelTitle)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(jRadioButtonTitleCustom)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(jTextFieldCustomTitle))
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jRadioButtonTitleStandard)
                            .addComponent(jRadioButtonTitleCorridorName))
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                .addComponent(jPanel6, javax.swing.GroupLayout.DEFAULT_SIZE, 363, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelTitle)
                    .addComponent(jRadioButtonTitleCorridorName))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jRadioButtonTitleStandard)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jRadioButtonTitleCustom)
                    .addComponent(jTextFieldCustomTitle, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );

        jTabbedTipoAnalisi.addTab("Corridoio", jPanel1);

        // Placeholder items; the code-type handler clears them and adds the real location
        // descriptions.
        jComboBoxLocalita.setModel(new javax.swing.DefaultComboBoxModel<>(
        new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
        jComboBoxLocalita.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jComboBoxLocalitaActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jPanel2Layout = new javax.swing.GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jComboBoxLocalita, 0, 250, Short.MAX_VALUE)
                .addContainerGap())
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jComboBoxLocalita, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(413, Short.MAX_VALUE))
        );

        jTabbedTipoAnalisi.addTab("Staz", jPanel2);

        jScrollPane3.setBorder(javax.swing.BorderFactory.createEtchedBorder());

        jScrollPane3.setViewportView(jListStazioni);

        jLabelStazioni.setText("jLabel1");

        // Defaults for the network tab: time division 60, start 0 and duration 0, all kept as text
        // for the chart window to read.
        jTextDivisione.setText("60");

        jTextOraInizio.setText("0");

        jLabelDivisione.setText("jLabel1");

        jLabelOraInizio.setText("jLabel2");

        buttonGroupAPS.add(jRadioButtonArrivo);
        // Arrival is the default event type for the network analysis.
        jRadioButtonArrivo.setSelected(true);
        jRadioButtonArrivo.setText("jRadioButton1");

        buttonGroupAPS.add(jRadioButtonPartenza);
        jRadioButtonPartenza.setText("jRadioButton2");

        buttonGroupAPS.add(jRadioButtonSosta);
        jRadioButtonSosta.setText("jRadioButton3");

        jButtonLeggiListaStaz.setText("jButton1");
        jButtonLeggiListaStaz.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jButtonLeggiListaStazActionPerformed(evt);
            }
        });

        jButtonSalvaListaStaz.setText("jButton2");
        jButtonSalvaListaStaz.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jButtonSalvaListaStazActionPerformed(evt);
            }
        });

        jTextDurata.setText("0");

        jLabelDurata.setText("jLabel1");

        javax.swing.GroupLayout jPanel3Layout = new javax.swing.GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
            jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane3, javax.swing.GroupLayout.DEFAULT_SIZE, 250, Short.MAX_VALUE)
                    .addGroup(jPanel3Layout.createSequentialGroup()
                        .addComponent(jButtonLeggiListaStaz)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jButtonSalvaListaStaz))
                    .addGroup(jPanel3Layout.createSequentialGroup()
                        .addComponent(jLabelDivisione)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jTextDivisione, javax.swing.GroupLayout.PREFERRED_SIZE, 71, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel3Layout.createSequentialGroup()
                        .addGroup(jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jLabelOraInizio)
                            .addComponent(jLabelDurata))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addGroup(jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                            .addComponent(jTextDurata, javax.swing.GroupLayout.Alignment.TRAILING)
                            .addComponent(jTextOraInizio, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 71, Short.MAX_VALUE)))
                    .addGroup(jPanel3Layout.createSequentialGroup()
                        .addGroup(jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jLabelStazioni)
                            .addComponent(jRadioButtonArrivo)
                            .addComponent(jRadioButtonPartenza)
                            .addComponent(jRadioButtonSosta))
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        jPanel3Layout.setVerticalGroup(
            jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabelStazioni)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane3, javax.swing.GroupLayout.DEFAULT_SIZE, 223, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonLeggiListaStaz)
                    .addComponent(jButtonSalvaListaStaz))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jTextDivisione, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelDivisione))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jTextOraInizio, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelOraInizio))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jTextDurata, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelDurata))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jRadioButtonArrivo)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jRadioButtonPartenza)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jRadioButtonSosta)
                .addContainerGap())
        );

        jTabbedTipoAnalisi.addTab("Rete", jPanel3);

        // A new code type renames every location in the lists, combo and corridor table.
        jComboBoxTipiCodice.addItemListener(new java.awt.event.ItemListener()
        {
            public void itemStateChanged(java.awt.event.ItemEvent evt)
            {
                jComboBoxTipiCodiceItemStateChanged(evt);
            }
        });

        jLabelTipoCodice.setText("jLabel1");

        jLabelArriviSosteBottom.setText("jLabel1");

        jLabelArriviSosteTop.setText("jLabel2");

        javax.swing.GroupLayout jPanel5Layout = new javax.swing.GroupLayout(jPanel5);
        jPanel5.setLayout(jPanel5Layout);
        jPanel5Layout.setHorizontalGroup(
            jPanel5Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel5Layout.createSequentialGroup()
                .addGroup(jPanel5Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel5Layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(jPanel5Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jTabbedTipoAnalisi, javax.swing.GroupLayout.Alignment.TRAILING)
                            .addComponent(jTabbedTipoStatistica, javax.swing.GroupLayout.Alignment.TRAILING)
                            .addGroup(jPanel5Layout.createSequentialGroup()
                                .addComponent(jComboBoxTipiCodice, javax.swing.GroupLayout.PREFERRED_SIZE, 154, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jLabelTipoCodice)
                                .addGap(0, 0, Short.MAX_VALUE))))
                    .addGroup(jPanel5Layout.createSequentialGroup()
                        .addGap(20, 20, 20)
                        .addGroup(jPanel5Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jLabelArriviSosteBottom)
                            .addComponent(jLabelArriviSosteTop))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addGroup(jPanel5Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jTextArriviSosteTop, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE, 60, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(jTextArriviSosteBottom, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE, 60, javax.swing.GroupLayout.PREFERRED_SIZE))))
                .addContainerGap())
        );
        jPanel5Layout.setVerticalGroup(
            jPanel5Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel5Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel5Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jComboBoxTipiCodice, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelTipoCodice))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jTabbedTipoAnalisi)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel5Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelArriviSosteBottom)
                    .addComponent(jTextArriviSosteBottom, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel5Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jTextArriviSosteTop, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelArriviSosteTop))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jTabbedTipoStatistica, javax.swing.GroupLayout.PREFERRED_SIZE, 100, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18))
        );

        jSplitPane1.setLeftComponent(jPanel5);

        jLabelNumeroScenariDaConfrontare.setText("jLabel1");

        // Spinner model: starts at 1, allows 1 to 9 scenarios, step 1.
        jSpinnerNumeroScenari.setModel(new javax.swing.SpinnerNumberModel(1, 1, 9, 1));

        jButtonAggiornaNumeroScenari.setText("jButton1");
        jButtonAggiornaNumeroScenari.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jButtonAggiornaNumeroScenariActionPerformed(evt);
            }
        });

        jButtonCarica.setText("jButtonCarica");
        jButtonCarica.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jButtonCaricaActionPerformed(evt);
            }
        });

        jButtonSalva.setText("jButtonSalva");
        jButtonSalva.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jButtonSalvaActionPerformed(evt);
            }
        });

        jButtonGo.setText("jButton1");
        jButtonGo.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jButtonGoActionPerformed(evt);
            }
        });

        jButtonMoveLeft.setText("<");
        jButtonMoveLeft.setMargin(new java.awt.Insets(2, 6, 2, 6));
        jButtonMoveLeft.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jButtonMoveLeftActionPerformed(evt);
            }
        });

        jButtonMoveRight.setText(">");
        jButtonMoveRight.setMargin(new java.awt.Insets(2, 6, 2, 6));
        jButtonMoveRight.setMinimumSize(new java.awt.Dimension(0, 0));
        jButtonMoveRight.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jButtonMoveRightActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jPanelScenariLayout = new javax.swing.GroupLayout(jPanelScenari);
        jPanelScenari.setLayout(jPanelScenariLayout);
        jPanelScenariLayout.setHorizontalGroup(
            jPanelScenariLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanelScenariLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanelScenariLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(jTabbedScenari)
                    .addGroup(javax.swing.GroupLayout.Alignment.LEADING, jPanelScenariLayout.createSequentialGroup()
                        .addComponent(jButtonCarica, javax.swing.GroupLayout.DEFAULT_SIZE, 169, Short.MAX_VALUE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonSalva, javax.swing.GroupLayout.DEFAULT_SIZE, 169, Short.MAX_VALUE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonGo, javax.swing.GroupLayout.DEFAULT_SIZE, 159, Short.MAX_VALUE))
                    .addGroup(jPanelScenariLayout.createSequentialGroup()
                        .addComponent(jLabelNumeroScenariDaConfrontare)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(jSpinnerNumeroScenari, javax.swing.GroupLayout.PREFERRED_SIZE, 44, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jButtonMoveLeft)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonMoveRight, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jButtonAggiornaNumeroScenari)))
                .addContainerGap())
        );
        jPanelScenariLayout.setVerticalGroup(
            jPanelScenariLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanelScenariLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanelScenariLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonAggiornaNumeroScenari)
                    .addComponent(jSpinnerNumeroScenari, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelNumeroScenariDaConfrontare)
                    .addComponent(jButtonMoveLeft)
                    .addComponent(jButtonMoveRight, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jTabbedScenari, javax.swing.GroupLayout.DEFAULT_SIZE, 639, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanelScenariLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonGo)
                    .addComponent(jButtonSalva)
                    .addComponent(jButtonCarica))
                .addContainerGap())
        );

        jSplitPane1.setRightComponent(jPanelScenari);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jSplitPane1)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jSplitPane1)
        );

        // Sizes the frame to its components' preferred sizes.
        pack();
    }//GEN-END:initComponents

    private void jButtonAggiornaNumeroScenariActionPerformed(java.awt.event.ActionEvent evt)// GEN-FIRST:event_jButtonAggiornaNumeroScenariActionPerformed
    {// GEN-HEADEREND:event_jButtonAggiornaNumeroScenariActionPerformed
        try
        {
            // A fresh supplier hands out the default chart palette from the start on each call;
            // one colour is drawn for every new tab, so tab x is offered the x-th palette colour
            // even when it keeps its old one.
            DrawingSupplier supplier = new DefaultDrawingSupplier();

            // The spinner value is converted through its text; a NumberFormatException here is
            // caught at the bottom and leaves the tabs as they were.
            numeroScenari = Integer.parseInt(jSpinnerNumeroScenari.getValue().toString());
            
            // Snapshot of every field of the existing tabs, one entry per tab in tab order, taken
            // before the tabs are discarded.
            LinkedList<Boolean> lLunedi = new LinkedList<>();
            LinkedList<Boolean> lMartedi = new LinkedList<>();
            LinkedList<Boolean> lMercoledi = new LinkedList<>();
            LinkedList<Boolean> lGiovedi = new LinkedList<>();
            LinkedList<Boolean> lVenerdi = new LinkedList<>();
            LinkedList<Boolean> lSabato = new LinkedList<>();
            LinkedList<Boolean> lDomenica = new LinkedList<>();
            LinkedList<Integer> lCircolatoDa = new LinkedList<>();
            LinkedList<Integer> lCircolatoA = new LinkedList<>();
            LinkedList<String> lOraInizio = new LinkedList<>();
            LinkedList<String> lDurata = new LinkedList<>();
            LinkedList<Boolean> lUsaFile = new LinkedList<>();
            LinkedList<String> lNomeFile = new LinkedList<>();
            LinkedList<String> lTaglioCode = new LinkedList<>();
            LinkedList<Color> lColoreScenario = new LinkedList<>();
            LinkedList<String> lTreni = new LinkedList<>();
            LinkedList<String> lScenari = new LinkedList<>();
            LinkedList<Color> lEtichette = new LinkedList<>();

            for (int x = 0; x < jTabbedScenari.getComponentCount(); x++)
            {
                PanelDatiScenario pds = (PanelDatiScenario) jTabbedScenari.getComponentAt(x);

                lLunedi.addLast(pds.jCheckLunedi.isSelected());
                lMartedi.addLast(pds.jCheckMartedi.isSelected());
                lMercoledi.addLast(pds.jCheckMercoledi.isSelected());
                lGiovedi.addLast(pds.jCheckGiovedi.isSelected());
                lVenerdi.addLast(pds.jCheckVenerdi.isSelected());
                lSabato.addLast(pds.jCheckSabato.isSelected());
                lDomenica.addLast(pds.jCheckDomenica.isSelected());
                lCircolatoDa.addLast(pds.getGiornoCircolatoDa());
                lCircolatoA.addLast(pds.getGiornoCircolatoA());
                lOraInizio.addLast(pds.jTextOraInizio.getText());
                lDurata.addLast(pds.jTextDurata.getText());
                lUsaFile.addLast(pds.isUsaFile());
                lNomeFile.addLast(pds.jTextNomeFile.getText());
                lTaglioCode.addLast(pds.jTextTaglioCode.getText());
                lColoreScenario.addLast(pds.coloreScenario.getColore());
                lTreni.addLast(pds.getNumeriTrenoInTextArea());
                lScenari.addLast(pds.jTextEtichetta.getText());
            }

            // All old panels are dropped and new ones built from scratch; only the values copied
            // into the lists above are carried over.
            jTabbedScenari.removeAll();

            for (int x = 0; x < numeroScenari; x++)
            {
                PanelDatiScenario pds = new PanelDatiScenario(testi, trenoBase, this, tipoCodice);
                // Tabs are titled by position, so after moving tabs around and rebuilding, the
                // titles count 1, 2, 3 again.
                jTabbedScenari.add(testi.getString("ConfrontoScenari.scenario") + " " + (x + 1), pds);
            }
            
	
	    // On the first call, made by the constructor, there were no old tabs, so the new panels
	    // keep their own defaults.
	    if (lLunedi.isEmpty())
		    return;

            for (int x = 0; x < jTabbedScenari.getComponentCount(); x++)
            {
                PanelDatiScenario pds = (PanelDatiScenario) jTabbedScenari.getComponentAt(x);
                
                // Tab x takes old tab x's value, or the last old tab's value when there are more
                // tabs than before. For example going from 2 to 4 scenarios, tabs 3 and 4 copy tab
                // 2's weekdays, times and file settings.
                pds.jCheckLunedi.setSelected(x < lLunedi.size() ? lLunedi.get(x) : lLunedi.getLast());
                pds.jCheckMartedi.setSelected(x < lMartedi.size() ? lMartedi.get(x) : lMartedi.getLast());
                pds.jCheckMercoledi.setSelected(x < lMercoledi.size() ? lMercoledi.get(x) : lMercoledi.getLast());
                pds.jCheckGiovedi.setSelected(x < lGiovedi.size() ? lGiovedi.get(x) : lGiovedi.getLast());
                pds.jCheckVenerdi.setSelected(x < lVenerdi.size() ? lVenerdi.get(x) : lVenerdi.getLast());
                pds.jCheckSabato.setSelected(x < lSabato.size() ? lSabato.get(x) : lSabato.getLast());
                pds.jCheckDomenica.setSelected(x < lDomenica.size() ? lDomenica.get(x) : lDomenica.getLast());
                
                // Rejected day ranges only print their message; the remaining fields of this tab
                // and all later tabs are still filled in.
                try
                {
                    int giornataDa = x < lCircolatoDa.size() ? lCircolatoDa.get(x) : lCircolatoDa.getLast();
                    int giornataA = x < lCircolatoA.size() ? lCircolatoA.get(x) : lCircolatoA.getLast();
                    boolean usaFile = x < lUsaFile.size() ? lUsaFile.get(x) : lUsaFile.getLast();
                    pds.setGiornateCircolato(giornataDa, giornataA, usaFile);
                }
                catch (IllegalArgumentException iae)
                {
                    System.err.println(iae.getMessage());
                }
                
                pds.jTextOraInizio.setText(x < lOraInizio.size() ? lOraInizio.get(x) : lOraInizio.getLast());
                pds.jTextDurata.setText(x < lDurata.size() ? lDurata.get(x) : lDurata.getLast());
                pds.jTextNomeFile.setText(x < lNomeFile.size() ? lNomeFile.get(x) : lNomeFile.getLast());
                pds.jTextTaglioCode.setText(x < lTaglioCode.size() ? lTaglioCode.get(x) : lTaglioCode.getLast());

                Color autoColor = (Color) supplier.getNextPaint();
                // New tabs beyond the old count take a palette colour instead of the last tab's
                // colour, so their chart lines can be told apart.
                pds.coloreScenario.setColore(x < lColoreScenario.size() ? lColoreScenario.get(x) : autoColor);
                
                pds.setNumeriTreno(x < lTreni.size() ? lTreni.get(x) : lTreni.getLast());
                // Labels are not copied onto extra tabs; they start empty.
                pds.jTextEtichetta.setText(x < lScenari.size() ? lScenari.get(x) : "");
                
                // Run after the file name and file flag are set, so the panel's file-dependent
                // state matches the restored values.
                pds.checkUsaFile();
            }
            
        }
        catch (NumberFormatException ex)
        {
            ex.printStackTrace();
        }
    }// GEN-LAST:event_jButtonAggiornaNumeroScenariActionPerformed

    private void jListCorridoiValueChanged(javax.swing.event.ListSelectionEvent evt)// GEN-FIRST:event_jListCorridoiValueChanged
    {// GEN-HEADEREND:event_jListCorridoiValueChanged
        // The value is null when the selection is cleared, for example when the list data is
        // replaced by a new filter, and nothing is changed then.
        String selectedValue = jListCorridoi.getSelectedValue();
        if (selectedValue == null)
            return;
        
        Integer idCorridoio = null;
        
        // Finds the corridor by its displayed name; if two corridors share a name, the one met
        // last in the map wins.
        for (IDatiCorridoio dc : mapCorridoi.values())
        {
            if (dc.getNomeCorridoio().equals(selectedValue))
                idCorridoio = dc.getID();
        }
            
        if (idCorridoio == null)
            return;
        
        corridoioSelezionato = mapCorridoi.get(idCorridoio).getDatiCorridoioArchi();

        aggiornaListaLocalitaCorridoio();
    }// GEN-LAST:event_jListCorridoiValueChanged

    /**
     * Rebuilds the corridor table with one row per location, in corridor order, with all three
     * flags cleared. For arcs A to B and B to C the rows are A, B, C; an empty corridor gives an
     * empty table.
     */
    private void aggiornaListaLocalitaCorridoio()
    {
        DatiCorridoioArco dca = null;
        
        Iterator<DatiCorridoioArco> iDCA = corridoioSelezionato.iterator();
        
        LinkedList<LinkedList<Object>> data = new LinkedList<>();
        
        while (iDCA.hasNext())
        {
            dca = iDCA.next();
            
            int idLoc = interfacciaOrario.getInfrastruttura().mapArchi().get(dca.idArco).idLocalitaProvenienza;
            
            String nome = interfacciaOrario.getInfrastruttura().mapLocalita().get(idLoc).getDescrizione(tipoCodice);
            
            LinkedList<Object> riga = new LinkedList<>();
            
            // Row layout: description, three boolean columns that start unticked, then the
            // location id, which the table model uses to answer per-location queries.
            riga.addLast(nome);
            riga.addLast(false);
            riga.addLast(false);
            riga.addLast(false);
            riga.addLast(idLoc);
            
            data.addLast(riga);
        }
        
        // After the loop dca holds the last arc, whose destination closes the chain; it is still
        // null only when the corridor has no arcs.
        if (dca != null)
        {
            int idLoc = interfacciaOrario.getInfrastruttura().mapArchi().get(dca.idArco).idLocalitaDestinazione;
        
            String nome = interfacciaOrario.getInfrastruttura().mapLocalita().get(idLoc).getDescrizione(tipoCodice);
            
            LinkedList<Object> riga = new LinkedList<>();
            
            riga.addLast(nome);
            riga.addLast(false);
            riga.addLast(false);
            riga.addLast(false);
            riga.addLast(idLoc);
            
            data.addLast(riga);
        
        }
        
        tableModelSelezioneStatisticheLocalita.setData(data);
    }
    
    /**
     * Chooses the corridor chart title from the title mode; the corridor-name mode inserts the
     * selected list value into the localized pattern, and the custom mode returns the field text
     * as typed.
     */
    private String getCorridorGraphTitle()
    {
        if (jRadioButtonTitleStandard.isSelected())
            return testi.getString("ConfrontoScenariForm.graficoCorridoio");
        if (jRadioButtonTitleCorridorName.isSelected())
            return MessageFormat.format(testi.getString("ConfrontoScenariForm.graficoCorridoioNome"), jListCorridoi.getSelectedValue());
        
        return jTextFieldCustomTitle.getText();
    }
    
    private void jButtonGoActionPerformed(java.awt.event.ActionEvent evt)// GEN-FIRST:event_jButtonGoActionPerformed
    {// GEN-HEADEREND:event_jButtonGoActionPerformed

        // Every file-based scenario is checked before any chart is built; the first one with an
        // empty or missing file shows a warning naming its label and stops the whole action.
        for (int i = 0; i < jTabbedScenari.getTabCount(); i++)
        {
            PanelDatiScenario pds = (PanelDatiScenario) jTabbedScenari.getComponentAt(i);
            if (pds.isUsaFile())
            {
                if (pds.jTextNomeFile.getText().trim().isEmpty())
                {
                    TrenoOptionPane.showMessageDialog(this, MessageFormat.format(testi.getString("ConfrontiScenari.nomeFileVuoto"), pds.jTextEtichetta.getText().trim()), javax.swing.JOptionPane.WARNING_MESSAGE);
                    return;
                }
                File f = new File(pds.jTextNomeFile.getText().trim());
                if (! f.exists())
                {
                    TrenoOptionPane.showMessageDialog(this, MessageFormat.format(testi.getString("ConfrontiScenari.fileNonEsistente"), pds.jTextNomeFile.getText().trim(), pds.jTextEtichetta.getText().trim()), javax.swing.JOptionPane.WARNING_MESSAGE);
                    return;
                }
            }
        }

        // The active analysis tab decides which chart window is prepared; the three tests use
        // indexes 0, 1 and 2 in the order the tabs were added.
        if (jTabbedTipoAnalisi.getSelectedIndex() == 0)
        {
            if (corridoioSelezionato == null)
            {
                TrenoOptionPane.showMessageDialog(this, testi.getString("ConfrontoScenari.nessunCorridoioSelezionato"), testi.getString("ConfrontoScenari.errore"), javax.swing.JOptionPane.WARNING_MESSAGE);
                return;
            }
            // Refreshes the selected locations from the table right before building, so ticks that
            // have not yet lost focus are included.
            compilaListaArchiTab1();
            if (confrontoScenariFormCorridoi == null)
            {
                confrontoScenariFormCorridoi = new ConfrontoScenariFormCorridoi(this);
            }
            confrontoScenariFormCorridoi.setGraphTitle(getCorridorGraphTitle());
            // The window is shown only if its datasets were built; colours are then taken from the
            // scenario tabs.
            confrontoScenariFormCorridoi.setVisible(confrontoScenariFormCorridoi.createDatasets());
            confrontoScenariFormCorridoi.updateColors();
        }
        if (jTabbedTipoAnalisi.getSelectedIndex() == 1)
        {
            if (confrontoScenariFormLocalita == null)
            {
                confrontoScenariFormLocalita = new ConfrontoScenariFormLocalita(this);
            }
            // The location analysis uses localitaSelezionate as last set by the location combo or
            // by a tab switch.
            confrontoScenariFormLocalita.setVisible(confrontoScenariFormLocalita.createDatasets());
            confrontoScenariFormLocalita.updateColors();
        }
        if (jTabbedTipoAnalisi.getSelectedIndex() == 2)
        {
            if (confrontoScenariFormRete == null)
            {
                confrontoScenariFormRete = new ConfrontoScenariFormRete(this);
            }
            // The network analysis relies on localitaSelezionate as last set by the station
            // checkboxes.
            confrontoScenariFormRete.setVisible(confrontoScenariFormRete.createDatasets());
	    confrontoScenariFormRete.updateColors();
        }

    }// GEN-LAST:event_jButtonGoActionPerformed

    private void jComboBoxTipiCodiceItemStateChanged(java.awt.event.ItemEvent evt)// GEN-FIRST:event_jComboBoxTipiCodiceItemStateChanged
    {// GEN-HEADEREND:event_jComboBoxTipiCodiceItemStateChanged
        // Returns during construction and during its own rebuild; it also runs for both the
        // deselection and selection events that a combo change produces.
        if (! inizializzato)
            return;
        
        // Lowered for the rest of the rebuild so that clearing and refilling the location combo,
        // which fires its action listener, does not update localitaSelezionate midway.
        inizializzato = false;
        
        // Rebuilding the corridor table also clears every tick in it.
        if (corridoioSelezionato != null)
            aggiornaListaLocalitaCorridoio();
        
        // Finds the code type by its description; if no description matches, tipoCodice keeps its
        // previous value.
        for (IDatiTipoCodice dtc : interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice())
        {
            if (dtc.getDescrizione().equals(jComboBoxTipiCodice.getSelectedItem()))
            {
                tipoCodice = dtc;
            }
        }
        
        // Locations with no description in the new code type are left out of both the combo and
        // the checkbox list; the map turns each description back into its id.
        LinkedList<String> listaLocalita = new LinkedList<>();
        HashMap<String, Integer> mapLoc = new HashMap<>();
        
        for (DatiLocalita dloc : interfacciaOrario.getInfrastruttura().mapLocalita().values())
        {
            String loc = dloc.getDescrizione(tipoCodice);
            if (loc != null)
            {
                listaLocalita.add(loc);
                mapLoc.put(loc, dloc.idLocalita);
            }
        }
        
        // Same case-insensitive order as the corridor list, so the combo and the checkbox list
        // show locations in the same order.
        Collections.sort(listaLocalita, String.CASE_INSENSITIVE_ORDER);
        jComboBoxLocalita.removeAllItems();

        LinkedList<JCheckBox> stazioniCheckBoxList = new LinkedList<>();
        
        for (String nome : listaLocalita)
        {
            jComboBoxLocalita.addItem(nome);
            
            JCheckBox jcb = new JCheckBox();

            int idLoc = mapLoc.get(nome);
            
            // Carries the tick over from the checkbox this id had before, so switching code type
            // renames stations without losing the network selection.
            JCheckBox oldJCB = stazioniCheckBoxMap.get(idLoc);
            
            if (oldJCB != null && oldJCB.isSelected())
                jcb.setSelected(true);
            
            jcb.setText(nome);
            
            // Each tick or untick recomputes localitaSelezionate from all checkboxes at once.
            jcb.addItemListener(new ItemListener()
            {
                @Override
                public void itemStateChanged(ItemEvent e)
                {
                    compilaListaArchiTab3();
                }
            });
            
            stazioniCheckBoxList.add(jcb);
            stazioniCheckBoxMap.put(idLoc, jcb);
        }
        
        // The list shows the freshly built boxes; the map now points at these same objects, so
        // reads and writes through either agree.
        jListStazioni.setListData(stazioniCheckBoxList.toArray(new JCheckBox[stazioniCheckBoxList.size()]));
        
        inizializzato = true;
    }

    /**
     * Ignores calls made during initialization and calls with a null event. Corridor tab:
     * recompute the selected locations from the table. Location tab:
     * take the combo box item. Network tab: leave the checkbox-driven selection alone.
     */
    private void jTabbedTipoAnalisiStateChanged(javax.swing.event.ChangeEvent evt)// GEN-FIRST:event_jTabbedTipoAnalisiStateChanged
    {// GEN-HEADEREND:event_jTabbedTipoAnalisiStateChanged
        if (! inizializzato)
            return;
        
        if (evt == null)
            return;
        
        // Only changes coming from a tabbed pane are handled, which makes the cast below valid.
        if (evt != null && (! (evt.getSource() instanceof JTabbedPane)))
            return;
        
        JTabbedPane jtp = evt != null ? (JTabbedPane) evt.getSource() : jTabbedTipoAnalisi;
        
        switch (jtp.getSelectedIndex())
        {
        case 0:
            // Corridoio
            compilaListaArchiTab1();
            break;
        // Localita
        case 1:
            // Called with null so the combo handler rebuilds the list from the combo's current
            // item, as if the user had just picked it.
            jComboBoxLocalitaActionPerformed(null);
            break;
        // Rete
        default:
            break;
        }
    }// GEN-LAST:event_jTabbedTipoAnalisiStateChanged

    private void jButtonSalvaActionPerformed(java.awt.event.ActionEvent evt)// GEN-FIRST:event_jButtonSalvaActionPerformed
    {// GEN-HEADEREND:event_jButtonSalvaActionPerformed
        // Save dialog limited to .csdata files, opening in the folder used last by any of this
        // window's file dialogs.
        JFileChooser jfc = new JFileChooser();
        jfc.setAcceptAllFileFilterUsed(false);
        jfc.setDialogTitle(testi.getString("ConfrontoScenari.finestraImportaDati"));
        jfc.setDialogType(JFileChooser.SAVE_DIALOG);
        jfc.setMultiSelectionEnabled(false);
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        FileFilter filter = new SimpleFilter(".csdata");
        jfc.setFileFilter(filter);
        
        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati("ConfrontoScenari");
        
        if (valoriSalvati.get("Directory") != null)
            jfc.setCurrentDirectory((File) valoriSalvati.get("Directory"));
        
        int response = jfc.showSaveDialog(this);
        if (response == JFileChooser.APPROVE_OPTION)
        {
            String f = jfc.getSelectedFile().getPath();
            // The extension is added when missing, so a typed name "study" is saved as
            // "study.csdata".
            if (! f.endsWith(".csdata"))
                f = f + ".csdata";
            // The chosen folder is remembered in the shared saved values, so all four file dialogs
            // of this window open there next time.
            valoriSalvati.put("Directory", jfc.getSelectedFile().getParentFile());
            // Writing the settings file is done by ConfrontoScenariFile, given this window and the
            // current scenario data.
            ConfrontoScenariFile.salva(this, f, trenoBase.datiScenario);
        }
    }// GEN-LAST:event_jButtonSalvaActionPerformed

    private void jButtonCaricaActionPerformed(java.awt.event.ActionEvent evt)// GEN-FIRST:event_jButtonCaricaActionPerformed
    {// GEN-HEADEREND:event_jButtonCaricaActionPerformed
        // Same dialog setup as saving, but in open mode, with the same remembered folder.
        JFileChooser jfc = new JFileChooser();
        jfc.setAcceptAllFileFilterUsed(false);
        jfc.setDialogTitle(testi.getString("ConfrontoScenari.finestraImportaDati"));
        jfc.setDialogType(JFileChooser.OPEN_DIALOG);
        jfc.setMultiSelectionEnabled(false);
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        FileFilter filter = new SimpleFilter(".csdata");
        jfc.setFileFilter(filter);
        
        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati("ConfrontoScenari");
        
        if (valoriSalvati.get("Directory") != null)
            jfc.setCurrentDirectory((File) valoriSalvati.get("Directory"));
        
        int response = jfc.showOpenDialog(this);
        if (response == JFileChooser.APPROVE_OPTION)
        {
            String f = jfc.getSelectedFile().getPath();
            // The extension is added even when opening, so a file picked without it is looked for
            // under the name with .csdata appended.
            if (! f.endsWith(".csdata"))
                f = f + ".csdata";
            valoriSalvati.put("Directory", jfc.getSelectedFile().getParentFile());
            // Loading is done by ConfrontoScenariFile, which receives this window and the current
            // code type for rebuilding scenario panels.
            ConfrontoScenariFile.carica(this, f, trenoBase, this, tipoCodice);
        }
    }// GEN-LAST:event_jButtonCaricaActionPerformed

    private void formWindowClosing(java.awt.event.WindowEvent evt)// GEN-FIRST:event_formWindowClosing
    {// GEN-HEADEREND:event_formWindowClosing
        
        // Also reached from close() with a null event; the stored code type id is what the
        // constructor looks for under the key TipoCodice.
        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati("ConfrontoScenari");

        valoriSalvati.put("TipoCodice", tipoCodice.getID());
        valoriSalvati.put("IsTitleCorridorName", jRadioButtonTitleCorridorName.isSelected());
        valoriSalvati.put("IsTitleStandard", jRadioButtonTitleStandard.isSelected());
        valoriSalvati.put("IsTitleCustom", jRadioButtonTitleCustom.isSelected());
        valoriSalvati.put("CustomTitle", jTextFieldCustomTitle.getText());
        
        SalvataggiFrame.salva(this, valoriSalvati);
        
        // The timetable interface is released before the frame is disposed, ending this window's
        // ownership of it.
        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
        dispose();
    }// GEN-LAST:event_formWindowClosing

    private void jComboBoxLocalitaActionPerformed(java.awt.event.ActionEvent evt)// GEN-FIRST:event_jComboBoxLocalitaActionPerformed
    {// GEN-HEADEREND:event_jComboBoxLocalitaActionPerformed
   	// Skips the events fired while the code-type handler refills the combo, and those during
   	// construction.
   	if (! inizializzato)
		return;

        // The location analysis works on exactly one location: the list is emptied and one id
        // added.
        localitaSelezionate.clear();
        
        String nome = jComboBoxLocalita.getSelectedItem().toString();
        
        // The selected description is mapped back to its id by scanning all locations; if none
        // matches, id 0 is added.
        int idLoc = 0;
        
        for (DatiLocalita dloc : interfacciaOrario.getInfrastruttura().mapLocalita().values())
        {
            String loc = dloc.getDescrizione(tipoCodice);
            if (loc != null)
            {
                if (nome.equals(loc))
                    idLoc = dloc.idLocalita;
            }
        }
        localitaSelezionate.add(idLoc);
    }
    // GEN-LAST:event_jComboBoxLocalitaActionPerformed

    private void jButtonLeggiListaStazActionPerformed(java.awt.event.ActionEvent evt)// GEN-FIRST:event_jButtonLeggiListaStazActionPerformed
    {// GEN-HEADEREND:event_jButtonLeggiListaStazActionPerformed
        // Opens a station list file, one location code per line, with all files also allowed in
        // the dialog.
        JFileChooser jfc = new JFileChooser();
        jfc.setAcceptAllFileFilterUsed(true);
        jfc.setDialogTitle(testi.getString("ConfrontoScenari.apriFile"));
        jfc.setMultiSelectionEnabled(false);
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        FileFilter filter = new SimpleFilter(".staz");
        jfc.setFileFilter(filter);
        
        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati("ConfrontoScenari");
        
        if (valoriSalvati.get("Directory") != null)
            jfc.setCurrentDirectory((File) valoriSalvati.get("Directory"));
        
        int response = jfc.showOpenDialog(this);
        if (response == JFileChooser.APPROVE_OPTION)
        {
            File f = jfc.getSelectedFile();
            
            // Codes are read in the mandatory default code type, the same type the save action
            // writes, so a file does not depend on the code type shown in the combo.
            IDatiTipoCodice tipoCodiceObbligatorio = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceObbligatorioDefault();
            
            try
            {
                Set<Integer> setStazioniUsate = new HashSet<>();
                BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
                for (String codiceLocalita = br.readLine(); codiceLocalita != null; codiceLocalita = br.readLine())
                {
                    // Lines that do not name a known location are skipped; the same location
                    // listed twice counts once because of the set.
                    IDatiLocalita datiLocalita = interfacciaOrario.getInfrastruttura().getMapNomiLocalita(tipoCodiceObbligatorio).get(codiceLocalita);
                    if (datiLocalita != null)
                    {
                        setStazioniUsate.add(datiLocalita.getID());
                    }
                }
                
                br.close();
                
                // The file replaces the whole selection: each checkbox is ticked only if its id
                // was read, and every change of state fires that box's listener, which refills
                // localitaSelezionate.
                for (Map.Entry<Integer, JCheckBox> eijcb : stazioniCheckBoxMap.entrySet())
                {
                    JCheckBox jcb = eijcb.getValue();
                    if (setStazioniUsate.contains(eijcb.getKey()))
                    {
                        jcb.setSelected(true);
                    }
                    else
                    {
                        jcb.setSelected(false);
                    }
                }
                
                // The checkboxes are drawn inside the list, so it must be repainted to show the
                // new ticks.
                jListStazioni.repaint();
            }
            catch (IOException e)
            {
            }

            // The folder is remembered even if reading failed.
            valoriSalvati.put("Directory", jfc.getSelectedFile().getParentFile());
        }
    }// GEN-LAST:event_jButtonLeggiListaStazActionPerformed

    private void jButtonSalvaListaStazActionPerformed(java.awt.event.ActionEvent evt)// GEN-FIRST:event_jButtonSalvaListaStazActionPerformed
    {// GEN-HEADEREND:event_jButtonSalvaListaStazActionPerformed
        
        // Save dialog for station lists, forcing the .staz extension on the chosen name.
        JFileChooser jfc = new JFileChooser();
        jfc.setAcceptAllFileFilterUsed(false);
        jfc.setDialogTitle(testi.getString("ConfrontoScenari.salvaFile"));
        jfc.setDialogType(JFileChooser.SAVE_DIALOG);
        jfc.setMultiSelectionEnabled(false);
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        FileFilter filter = new SimpleFilter(".staz");
        jfc.setFileFilter(filter);
        
        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati("ConfrontoScenari");
        
        if (valoriSalvati.get("Directory") != null)
            jfc.setCurrentDirectory((File) valoriSalvati.get("Directory"));
        
        int response = jfc.showSaveDialog(this);
        if (response == JFileChooser.APPROVE_OPTION)
        {
            String f = jfc.getSelectedFile().getPath();
            if (! f.endsWith(".staz"))
                f = f + ".staz";

            // Writes each ticked station's description in the mandatory default code type, one per
            // line, so the read action can map them back; the order follows the checkbox map's
            // iteration order.
            IDatiTipoCodice tipoCodiceObbligatorio = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceObbligatorioDefault();
            
            try
            {
                PrintStream ps = new PrintStream(new FileOutputStream(f));
                
                for (Map.Entry<Integer, JCheckBox> eijcb : stazioniCheckBoxMap.entrySet())
                {
                    JCheckBox jcb = eijcb.getValue();
                    
                    if (jcb != null && jcb.isSelected())
                    {
                        int idLocalita = eijcb.getKey();
                        ps.println(interfacciaOrario.getInfrastruttura().mapLocalita().get(idLocalita).getDescrizione(tipoCodiceObbligatorio));
                    }
                                            
                }
                
                ps.close();
            }
            catch (IOException e)
            {
                // A write failure is reported in a warning dialog with the exception message.
                TrenoOptionPane.showMessageDialog(this, e.getMessage(), testi.getString("ConfrontoScenari.errore"), javax.swing.JOptionPane.WARNING_MESSAGE);
            }

            valoriSalvati.put("Directory", jfc.getSelectedFile().getParentFile());
        }
    }// GEN-LAST:event_jButtonSalvaListaStazActionPerformed

    private void jTable1FocusLost(java.awt.event.FocusEvent evt)// GEN-FIRST:event_jTable1FocusLost
    {// GEN-HEADEREND:event_jTable1FocusLost
        // Keeps localitaSelezionate in step with the table's ticks whenever focus leaves the
        // table.
        compilaListaArchiTab1();
    }// GEN-LAST:event_jTable1FocusLost

    private void jButtonMoveLeftActionPerformed(java.awt.event.ActionEvent evt)// GEN-FIRST:event_jButtonMoveLeftActionPerformed
    {// GEN-HEADEREND:event_jButtonMoveLeftActionPerformed
        // Swaps the selected tab with the one on its left; switchTabs is given the right-hand
        // index of the pair, which is the selected index here.
        if (jTabbedScenari.getTabCount() > 0 && jTabbedScenari.getSelectedIndex() > 0)
            switchTabs(jTabbedScenari.getSelectedIndex(), true);
    }// GEN-LAST:event_jButtonMoveLeftActionPerformed

    private void jButtonMoveRightActionPerformed(java.awt.event.ActionEvent evt)// GEN-FIRST:event_jButtonMoveRightActionPerformed
    {// GEN-HEADEREND:event_jButtonMoveRightActionPerformed
        // Swaps the selected tab with the one on its right; the right-hand index of the pair is
        // the selected index plus one.
        if (jTabbedScenari.getTabCount() > 0 && jTabbedScenari.getSelectedIndex() < jTabbedScenari.getTabCount() - 1)
            switchTabs(jTabbedScenari.getSelectedIndex() + 1, false);
    }// GEN-LAST:event_jButtonMoveRightActionPerformed

    private void jRadioButtonTitleCustomItemStateChanged(java.awt.event.ItemEvent evt)// GEN-FIRST:event_jRadioButtonTitleCustomItemStateChanged
    {// GEN-HEADEREND:event_jRadioButtonTitleCustomItemStateChanged
        // Follows the custom title button: selecting it enables the text field, selecting another
        // mode disables it.
        jTextFieldCustomTitle.setEnabled(jRadioButtonTitleCustom.isSelected());
    }// GEN-LAST:event_jRadioButtonTitleCustomItemStateChanged

    private void jMenuItemExistingActionPerformed(java.awt.event.ActionEvent evt)// GEN-FIRST:event_jMenuItemExistingActionPerformed
    {// GEN-HEADEREND:event_jMenuItemExistingActionPerformed
        // Ticks the clicked column for every selected row.
        setSelectedColumnsValuesFromPopup(jTable1, true);
    }// GEN-LAST:event_jMenuItemExistingActionPerformed

    private void jTable1MouseClicked(java.awt.event.MouseEvent evt)// GEN-FIRST:event_jTable1MouseClicked
    {// GEN-HEADEREND:event_jTable1MouseClicked
        // Any click first hides the popup; then the clicked column is recorded for the menu items.
        hidePopupMenus();
        
        jTable1SelectedColumn = jTable1.columnAtPoint(evt.getPoint());
        
        // Only a right-click on one of the three checkbox columns opens the popup at the screen
        // point; on other columns the stored column is reset to -1 so the menu items do nothing.
        if (evt.getButton() == MouseEvent.BUTTON3)
        {
            switch (jTable1SelectedColumn)
            {
            case 1:
            case 2:
            case 3:
                jPopupMenuEx.setVisible(true);
                jPopupMenuEx.setLocation(evt.getLocationOnScreen());
                break;
            default:
                jTable1SelectedColumn = -1;
                break;
            }
        }
    }// GEN-LAST:event_jTable1MouseClicked

    private void jMenuItemNotExistingActionPerformed(java.awt.event.ActionEvent evt)// GEN-FIRST:event_jMenuItemNotExistingActionPerformed
    {// GEN-HEADEREND:event_jMenuItemNotExistingActionPerformed
        // Unticks the clicked column for every selected row.
        setSelectedColumnsValuesFromPopup(jTable1, false);
    }// GEN-LAST:event_jMenuItemNotExistingActionPerformed

    /**
     * Writes the value into the stored column for each selected row; with no rows selected or a
     * column outside the table it returns without changes.
     */
    private void setSelectedColumnsValuesFromPopup(JTable jTable, Object value)
    {
        hidePopupMenus();
        
        int[] selectedRows = jTable.getSelectedRows();
        if (selectedRows == null || selectedRows.length == 0)
            return;
        
        if (jTable1SelectedColumn < 0 || jTable1SelectedColumn >= jTable.getColumnCount())
            return;
        
        for (int row : selectedRows)
        {
            jTable.setValueAt(value, row, jTable1SelectedColumn);
        }
        
        // Forces the table to redraw with the new values.
        jTable.updateUI();
    }
    
    private void hidePopupMenus()
    {
        jPopupMenuEx.setVisible(false);
    }
    
    /**
     * Rebuilds all tabs with the pair at nextInd-1 and nextInd exchanged, titles travelling with
     * their panels. For three tabs with the third selected and moving left, nextInd is 2, the
     * order becomes 0, 2, 1 and tab 1 is selected.
     */
    private void switchTabs(int nextInd, boolean goLeft)
    {
        List<Component> tabComponents = new ArrayList<Component>();
        List<String> tabTitles = new ArrayList<String>();
        for (int i = 0; i < jTabbedScenari.getTabCount(); i++)
        {
            if (i == nextInd)
            {
                // Invertiamo le due tab
                tabComponents.add(jTabbedScenari.getComponentAt(nextInd - 1));
                tabTitles.add(jTabbedScenari.getTitleAt(nextInd - 1));
            }
            else if (i == nextInd - 1)
            {
                tabComponents.add(jTabbedScenari.getComponentAt(nextInd));
                tabTitles.add(jTabbedScenari.getTitleAt(nextInd));
            }
            else
            {
                tabComponents.add(jTabbedScenari.getComponentAt(i));
                tabTitles.add(jTabbedScenari.getTitleAt(i));
            }
        }
        
        // Tabs are rebuilt rather than moved in place; the scenario panels themselves are reused,
        // so their contents stay intact.
        jTabbedScenari.removeAll();
        for (int i = 0; i < tabComponents.size(); i++)
        {
            jTabbedScenari.add(tabComponents.get(i));
            // Adding a bare component does not keep the old title, so it is set again at the same
            // index.
            jTabbedScenari.setTitleAt(i, tabTitles.get(i));
        }
        // The moved panel stays selected: after a left move it sits at nextInd-1, after a right
        // move at nextInd.
        jTabbedScenari.setSelectedIndex(nextInd - (goLeft ? 1 : 0));
    }
    
    /**
     * Same walk as aggiornaListaLocalitaCorridoio, keeping the ids the table model reports as
     * selected, in corridor order; with no corridor picked the list is simply left empty.
     */
    private void compilaListaArchiTab1()
    {
    	localitaSelezionate.clear();
    	
    	if (corridoioSelezionato == null)
    		return;
    		
        DatiCorridoioArco dca = null;
        
        Iterator<DatiCorridoioArco> iDCA = corridoioSelezionato.iterator();
        
        while (iDCA.hasNext())
        {
            dca = iDCA.next();
            
            DatiArco da = interfacciaOrario.getInfrastruttura().mapArchi().get(dca.idArco);
            
            int idLoc = da.idLocalitaProvenienza;
            
            if (tableModelSelezioneStatisticheLocalita.isLocalitaSelezionata(idLoc))
            {
            	localitaSelezionate.add(idLoc);
            }
            
        }
        
        // The final destination is checked separately, since the loop only looks at arc origins.
        if (dca != null)
        {
            DatiArco da = interfacciaOrario.getInfrastruttura().mapArchi().get(dca.idArco);
            
            int idLoc = da.idLocalitaDestinazione;
            
            if (tableModelSelezioneStatisticheLocalita.isLocalitaSelezionata(idLoc))
            {
                localitaSelezionate.add(idLoc);
            }
        }

    }
    
    /**
     * Collects every ticked station id; the order follows the map's iteration order, not the
     * alphabetical order shown in the list.
     */
    private void compilaListaArchiTab3()
    {
	localitaSelezionate.clear();
        
	for (Map.Entry<Integer, JCheckBox> eijcb : stazioniCheckBoxMap.entrySet())
	{
		JCheckBox jcb = eijcb.getValue();            
		if (jcb.isSelected())
		{
			localitaSelezionate.add(eijcb.getKey());
		}
	}
    }
    
    /**
     * One code per selected location, made of "A" for arrival, "D" for departure and "S" for stop
     * in that fixed order, taken from the table's ticks. For example arrival and stop ticked give
     * "AS", nothing ticked gives "".
     */
    String [] getTipiQuery()
    {
        String [] tipiQuery = new String[tableModelSelezioneStatisticheLocalita.getNumeroLocalitaSelezionate()];
        
        int i = 0;
        
        for (int idLocalita : localitaSelezionate)
        {
            boolean arrivo = tableModelSelezioneStatisticheLocalita.isArrivoSelezionato(idLocalita);
            boolean partenza = tableModelSelezioneStatisticheLocalita.isPartenzaSelezionata(idLocalita);
            boolean fermata = tableModelSelezioneStatisticheLocalita.isFermataSelezionata(idLocalita);
            
            tipiQuery[i++] = (arrivo ? "A" : "") + (partenza ? "D" : "") + (fermata ? "S" : "");
        }
        
        return tipiQuery;
    }
    
    /**
     * Applies settings loaded from a .csdata file; if their code type description is not known,
     * nothing at all is changed.
     */
    void imposta(ImpostazioniConfrontoScenari impostazioni)
    {
        boolean continua = false;
        for (DatiTipoCodice dtc : interfacciaOrario.getDatiComuni().getTipiCodice().values())
        {
            if (dtc.descrizioneCodice.equals(impostazioni.tipoCodice))
            {
                continua = true;
                break;
            }
        }
        
        if (! continua)
            return;
        
        // Choosing a different code type fires the code-type handler, which rebuilds the location
        // combo, the station list and the corridor table.
        jComboBoxTipiCodice.setSelectedItem(impostazioni.tipoCodice);
        
        // Setting the tab index fires the tab-change listener when the index changes.
        jTabbedTipoAnalisi.setSelectedIndex(impostazioni.indiceTipoAnalisi);
        
        jTabbedTipoStatistica.setSelectedIndex(impostazioni.indiceTipoStatistica);
        
        LinkedList<Integer> listaSelezioniCorridoi = new LinkedList<>();
        
        // Corridors are matched by displayed name, so a saved corridor whose name is not in the
        // current filtered list is not selected.
        for (int i = 0; i < jListCorridoi.getModel().getSize(); i++)
        {
            if (impostazioni.corridoiSelezionati.contains(jListCorridoi.getModel().getElementAt(i)))
                listaSelezioniCorridoi.addLast(i);
        }
        
        int[] arraySelezioniCorridoi = new int[listaSelezioniCorridoi.size()];
        for (int i = 0; i < listaSelezioniCorridoi.size(); i++)
            arraySelezioniCorridoi[i] = listaSelezioniCorridoi.get(i);
        
        // Selecting fires jListCorridoiValueChanged, which loads the corridor table used by the
        // loop below.
        jListCorridoi.setSelectedIndices(arraySelezioniCorridoi);
        
        // Each row's description is looked up in the saved arrival, departure and stop lists to
        // set its three flags.
        for (int i = 0; i < tableModelSelezioneStatisticheLocalita.getNumeroLocalita(); i++)
        {
            String nomeLocalita = (String) tableModelSelezioneStatisticheLocalita.getValueAt(i + 1, 0);
            tableModelSelezioneStatisticheLocalita.setValueAt(impostazioni.arriviSelezionati.contains(nomeLocalita), i + 1, 1);
            tableModelSelezioneStatisticheLocalita.setValueAt(impostazioni.partenzeSelezionate.contains(nomeLocalita), i + 1, 2);
            tableModelSelezioneStatisticheLocalita.setValueAt(impostazioni.fermateSelezionate.contains(nomeLocalita), i + 1, 3);
        }
        // Tells the table to redraw after all flags are set.
        tableModelSelezioneStatisticheLocalita.fireTableDataChanged();
        
        // Corridor name takes priority over standard; the custom flag is tested independently, and
        // when false the custom text is cleared.
        if (impostazioni.isTitoloCorridoioNome)
            jRadioButtonTitleCorridorName.setSelected(true);
        else if (impostazioni.isTitoloCorridoioStandard)
            jRadioButtonTitleStandard.setSelected(true);
        if (impostazioni.isTitoloCorridoioCustom)
        {
            jRadioButtonTitleCustom.setSelected(true);
            jTextFieldCustomTitle.setText(impostazioni.titoloCorridoioCustom);
        }
        else
            jTextFieldCustomTitle.setText("");
        
        jTextArriviSosteBottom.setText(impostazioni.minArrDelay);
        jTextArriviSosteTop.setText(impostazioni.maxArrDelay);
        
        // The saved location is selected by its description.
        jComboBoxLocalita.setSelectedItem(impostazioni.localitaSelezionata);
        
        // The station checkboxes are rebuilt with ticks taken from the saved station names rather
        // than from the previous boxes.
        LinkedList<JCheckBox> stazioniCheckBoxList = new LinkedList<>();
        LinkedList<String> listaLocalita = new LinkedList<>();
        HashMap<String, Integer> mapLoc = new HashMap<>();
        
        for (DatiLocalita dloc : interfacciaOrario.getInfrastruttura().mapLocalita().values())
        {
            String loc = dloc.getDescrizione(tipoCodice);
            if (loc != null)
            {
                listaLocalita.add(loc);
                mapLoc.put(loc, dloc.idLocalita);
            }
        }
        
        Collections.sort(listaLocalita, String.CASE_INSENSITIVE_ORDER);
        
        for (String nome : listaLocalita)
        {
            jComboBoxLocalita.addItem(nome);
            
            JCheckBox jcb = new JCheckBox();

            int idLoc = mapLoc.get(nome);
            
            jcb.setSelected(impostazioni.localitaSelezionate.contains(nome));
            
            jcb.setText(nome);
            
            jcb.addItemListener(new ItemListener()
            {
                @Override
                public void itemStateChanged(ItemEvent e)
                {
                    compilaListaArchiTab3();
                }
            });
            
            stazioniCheckBoxList.add(jcb);
            stazioniCheckBoxMap.put(idLoc, jcb);
        }

        // Refilled here from the new map entries, before the list widget is handed the new boxes.
        compilaListaArchiTab3();
        
        jListStazioni.setListData(stazioniCheckBoxList.toArray(new JCheckBox[stazioniCheckBoxList.size()]));
        
        jTextDivisione.setText(impostazioni.timeDivision);
        jTextOraInizio.setText(impostazioni.begin);
        jTextDurata.setText(impostazioni.timeSpan);

        // Each radio button is set from its own saved flag.
        jRadioButtonArrivo.setSelected(impostazioni.isArrival);
        jRadioButtonPartenza.setSelected(impostazioni.isDeparture);
        jRadioButtonSosta.setSelected(impostazioni.isStop);
        
        jTextArriviSosteBottom.setText(impostazioni.minArrDelay);
        jTextArriviSosteTop.setText(impostazioni.maxArrDelay);

        jTextIndicatoreI.setText(impostazioni.indicatoreI);
        jTextIndicatoriI.setText(impostazioni.indicatoriI);
        
        jRadioButtonMedia.setSelected(impostazioni.isMean);
        jRadioButtonMediaNN.setSelected(impostazioni.isNotNegativeMean);

        // A synthetic change event from the analysis tabbed pane makes localitaSelezionate match
        // the restored tab, whether or not the tab index actually changed.
        jTabbedTipoAnalisiStateChanged(new javax.swing.event.ChangeEvent(jTabbedTipoAnalisi));
    }

    @Override
    public void print()
    {
    }

    @Override
    public void save()
    {
        // The save shortcut runs the same dialog as the save button.
        jButtonSalvaActionPerformed(null);
    }

    @Override
    public void close()
    {
        // Closing through the shortcut stores settings and releases resources exactly like closing
        // the window.
        formWindowClosing(null);
    }

    @Override
    public void dataRefreshed(DataRefreshedList dataRefreshedList)
    {
        // Only changes to corridors matter here; the corridor list is reloaded and refiltered with
        // the current search text.
        if (dataRefreshedList.corridoiModificati != null && ! dataRefreshedList.corridoiModificati.isEmpty())
        {
            mapCorridoi = interfacciaOrario.getInfrastruttura().mapCorridoi();
            aggiornaListaCorridoi();
        }
    }

    @Override
    public void aggiornaBottoneSalva()
    {
    }
    
    public String getI()
    {      
           // The single index formatted as minutes, for example 300 gives "5".
           return secondsToTime(jTextIndicatoreI.getText());
    } 

    /**
     * The single index for the charts, read from jTextIndicatoreI. A value that is not a whole
     * number is reported over the given window and gives null.
     */
    Integer getIndiceI(Component parent) {
        try {
            return Integer.parseInt(jTextIndicatoreI.getText());
        } catch (NumberFormatException ex) {
            TrenoOptionPane.showMessageDialog(parent, testi.getString("ConfrontoScenariForm.erroreNumero"), "", javax.swing.JOptionPane.WARNING_MESSAGE);
            return null;
        }
    }
    
    /**
     * Converts a whole number of seconds to minutes, adding seconds only when needed: 300 gives
     * "5", 330 gives "5:30". Text that is not an integer throws NumberFormatException.
     */
    public static String secondsToTime(String seconds) {
        int s = Integer.parseInt(seconds);
        if (s%60 == 0) {
            return String.valueOf(s/60);
        } else {
            return String.format("%d:%02d", s/60, s%60);
        }
    }

    boolean isTitoloCorridoioNome()
    {
        // Read when saving settings, together with the two accessors below.
        return jRadioButtonTitleCorridorName.isSelected();
    }

    boolean isTitoloCorridoioStandard()
    {
        return jRadioButtonTitleStandard.isSelected();
    }
    
    String getTitoloCorridoioCustomSeSelezionato()
    {
        // Returns null unless the custom mode is selected, so callers can tell "no custom title"
        // from an empty one.
        return (jRadioButtonTitleCustom.isSelected() ? jTextFieldCustomTitle.getText() : null);
    }
    
}
