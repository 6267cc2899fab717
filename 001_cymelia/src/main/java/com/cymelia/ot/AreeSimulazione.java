/*
 * Swing window for editing two kinds of polygons drawn over a map of localities and lines:
 * simulation files and simulation areas, each holding a vertex list and a set of contained
 * localities. Records are loaded through a database connector into two id-keyed maps and edited in
 * memory. Every added, changed or deleted id is tracked in six sets until a save replays them
 * through the connector in a fixed order. A graphic panel stacks a geographic layer, an
 * infrastructure layer and a simulation layer, and the selected tab decides what the simulation
 * layer draws. The window also exports chosen polygons to CSV, imports them back as new records,
 * and builds an area from the routes of listed trains.
 */
package com.cymelia.ot;

import com.cymelia.base.TrainsListListener;
import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.CheckBoxList;
import com.cymelia.fondamentali.ComponentWithDataToSave;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.SimpleFilter;
import com.cymelia.fondamentali.comboBoxModels.TipoCodiceComboBoxModel;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.fondamentali.grafica.LayerGrafico;
import com.cymelia.fondamentali.grafica.PannelloGrafico;
import com.cymelia.fondamentali.grafica.layers.LayerGeografico;
import com.cymelia.fondamentali.grafica.layers.geo.ControlloLayerGeografico;
import com.cymelia.graforete2.LayerInfrastruttura;
import com.cymelia.graforete2.PannelloControlloLayerInfrastruttura;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.IDatiTipoDiLocalita;

import java.awt.EventQueue;
import java.awt.GridLayout;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.filechooser.FileFilter;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;

/**
 * As a TimetableRefreshable it rebuilds its infrastructure layer when network data is refreshed.
 * As a ComponentWithDataToSave it reports pending edits through hasUnsavedData and can save and
 * close in one call. As a TrainsListListener it receives train lists into the create-from-trains
 * tab.
 */
public class AreeSimulazione extends TrenoFrame implements AcceleratedWindow, TimetableRefreshable, TrainsListListener, ComponentWithDataToSave {
    
    /**
     * Nome utilizzato per salvataggi
     */
    private static String nomeModulo = "AreaSimulazione";
    
    /**
     * Source of the database connection, the scenario id and the saved window values. Set only by
     * the one-argument constructor, before initComponents, because the layer control panel is
     * built from it there.
     */
    private TrenoBase trenoBase;
    /**
     * Interfaccia Orario
     */
    private InterfacciaOrario interfacciaOrario;
    /**
     * Layer geografico
     */
    private LayerGeografico geografico;
    /**
     * Layer infrastruttura
     */
    private LayerInfrastruttura infrastruttura;
    /**
     * Layer simulazione
     */
    private LayerSimulazione layerSimulazione;
    /**
     * indice del layer infrastruttura
     */
    private static final int INDICE_LAYER_INFRASTRUTTURA = 2;
    /**
    * Separatore usato nei file CSV o TXT
    */
   private static final String DEFAULT_CSV_SEPARATOR = ",";
   /**
    * Nome intestazione colonna contenente il nome dell'area
    */
   private static final String EXPORT_AREA_HEADER_NAME = "Name";
   /**
    * Nome intestazione colonna contenente il tipo del dato
    */
   private static final String EXPORT_AREA_HEADER_TYPE = "Type";
   /**
    * Nome intestazione colonna contenente la posizione nella lista
    */
   private static final String EXPORT_AREA_HEADER_POS = "Index";
   /**
    * Nome intestazione colonna contenente la latitudine del punto
    */
   private static final String EXPORT_AREA_HEADER_LATITUDE = "Latitude";
   /**
    * Nome intestazione colonna contenente la longitudine del punto
    */
   private static final String EXPORT_AREA_HEADER_LONGITUDE = "Longitude";
   /**
    * Type column value written for area rows. On import, a row whose Type equals this text
    * ignoring case becomes an area point; a row with any other Type becomes a file point.
    */
   private static final String EXPORT_AREA_DATA_TYPE_SIMAREA = "Area";
   /**
    * Type column value written for file rows. Import never compares against it, so it only labels
    * exported rows.
    */
   private static final String EXPORT_AREA_DATA_TYPE_SIMFILE = "File";
    /**
     * Pannello grafico dell'area simulazione
     */
    private PannelloGrafico pannelloRete;
    /**
     * Testi dell'area simulazione
     */
    private ResourceBundle testi;

    /**
     * False until the constructor has loaded texts, saved values and lists. The code-type and tab
     * handlers return at once while it is false, so events fired during setup change nothing.
     */
    private boolean inizializzato = false;
    
     /**
      * Mappa dei FileSimulazione presenti in database
      */
    private Map<Integer, FileSimulazione> mapFileSimulazione;
    /**
     * Mappa delle AreaSimulazione presenti in database
     */
    private Map<Integer, AreaSimulazione> mapAreaSimulazione;
    
    /**
     * Connettore database
     */
    private DBConnector con;

    /**
     * Models behind the file and area name lists, refilled by aggiornaListe from the description
     * maps every time those are rebuilt.
     */
    private DefaultListModel<String> areaListModel;
    private DefaultListModel<String> fileListModel;
    /**
     * Models for the localities and lines of the selected file or area. Each is cleared and
     * refilled on every selection change or code-type change.
     */
    private DefaultListModel<String> localitaAreaListModel;
    private DefaultListModel<String> localitaFileListModel;
    private DefaultListModel<String> lineeFileListModel;
    private DefaultListModel<String> lineeAreaListModel;
    /**
     * Mappa descrizioni dei FileSimulazione
     */
    private TreeMap<String, Integer> mapDescrizioneFileSimulazione;
    /**
     * Mappa descrizioni delle AreaSimulazione
     */
    private TreeMap<String, Integer> mapDescrizioneAreaSimulazione;
    
    /**
     * Import candidates from the last parsed CSV, keyed by the checkbox the user ticks. A
     * LinkedHashMap keeps the order in which names first appear in the file. These records get no
     * id until they are imported.
     */
    private Map<JCheckBox, AreaSimulazione> mapCheckboxImportSimArea = new LinkedHashMap<>();
    private Map<JCheckBox, FileSimulazione> mapCheckboxImportSimFile = new LinkedHashMap<>();
    
    /**
     * Export checkboxes keyed by record id. They are rebuilt in case-insensitive name order on
     * every list refresh, so earlier ticks are lost whenever aggiornaListe runs.
     */
    private Map<Integer, JCheckBox> mapExportSimAreaIdCheckbox = new LinkedHashMap<>();
    private Map<Integer, JCheckBox> mapExportSimFileIdCheckbox = new LinkedHashMap<>();
    
    /**
     * The selected code type decides which name each locality and line shows in every list of the
     * window. Its id is saved under TipoCodice and restored by caricaDati.
     */
    private TipoCodiceComboBoxModel tipoCodiceModel;
    
    /**
     * Pending-change sets by record id: deleted, added and modified files and areas.
     * hasUnsavedData is true while any of them is non-empty. aggiornaMappe replaces all six with
     * empty sets, and salva puts back copies of them when a step fails.
     */
    private Set<Integer> setFileEliminati = new HashSet<>();
    private Set<Integer> setAreeEliminate = new HashSet<>();
    private Set<Integer> setFileAggiunti = new HashSet<>();
    private Set<Integer> setAreeAggiunte = new HashSet<>();
    private Set<Integer> setFileModificati = new HashSet<>();
    private Set<Integer> setAreeModificate = new HashSet<>();
    private List<JCheckBox> simAreaCheckBoxes = new ArrayList<>();
    
    /**
     * Next id for a record created here, counting down from -1, then -2 and so on. Each create,
     * duplicate or import takes one. The modify steps skip negative ids and leave such records to
     * the add steps.
     */
    private int nuovoIdArea = -1;
    private int nuovoIdFile = -1;
    private int maxNumeroLocalitaAvviso = 10;

    /**
     * Set when a data refresh reports changed infrastructure. It counts as unsaved data and is
     * cleared only after a successful save.
     */
    private boolean isInfrastrutturaModificata = false;
    private ControlloLayerGeografico controlloLayerGeografico1;
    private JButton jButtonCreateSimArea;
    private JButton jButtonDuplicaArea;
    private JButton jButtonDuplicaFile;
    private JButton jButtonEliminaArea;
    private JButton jButtonEliminaFile;
    private JButton jButtonExportAreas;
    private JButton jButtonImportAreas;
    private JButton jButtonNuovaArea;
    private JButton jButtonNuovoFile;
    private JButton jButtonOpenImportAreaCsvFile;
    private JButton jButtonRenameArea;
    private JButton jButtonRenameFile;
    private JButton jButtonSalva;
    private JCheckBox jCheckBoxSelectAreaOnClick;
    private JCheckBox jCheckBoxShowStationOnClickArea;
    private JCheckBox jCheckBoxShowStationOnClickFile;
    /**
     * Code-type selector. Its model is tipoCodiceModel, so that model must exist before
     * initComponents hands it to the combo box.
     */
    private JComboBox<IDatiTipoCodice> jComboBoxTipoCodice;
    private JLabel jLabelCreateSimAreaTrainList;
    private JLabel jLabelExportSimArea;
    private JLabel jLabelExportSimFile;
    private JLabel jLabelImportAreaCsvFile;
    private JLabel jLabelImportSimArea;
    private JLabel jLabelImportSimFile;
    private JLabel jLabelLineeArea;
    private JLabel jLabelLineeFile;
    private JLabel jLabelLocalitaArea;
    private JLabel jLabelLocalitaFile;
    private JLabel jLabelTipoCodice;
    private JLabel jLabelUUID;
    private JList<String> jListArea;
    /**
     * The export and import lists are created as CheckBoxList, and the code casts them back to
     * call setListData with checkbox collections.
     */
    private JList<JCheckBox> jListExportSimArea;
    private JList<JCheckBox> jListExportSimFiles;
    private JList<String> jListFile;
    private JList<JCheckBox> jListImportSimArea;
    private JList<JCheckBox> jListImportSimFiles;
    private JList<String> jListLineeArea;
    private JList<String> jListLineeFile;
    private JList<String> jListLocalitaArea;
    private JList<String> jListLocalitaFile;
    private JList<String> jListLocalitaRicerca;
    private JPanel jPanel1;
    private JPanel jPanel10;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JPanel jPanel4;
    private JPanel jPanel5;
    private JPanel jPanel6;
    private JPanel jPanel8;
    private JPanel jPanel9;
    private JPanel jPanelAreaElements;
    private JPanel jPanelAreaLines;
    private JPanel jPanelAreaStations;
    private JPanel jPanelExport;
    private JPanel jPanelFile;
    private JPanel jPanelFileElements;
    private JPanel jPanelFileLines;
    private JPanel jPanelFileStations;
    private JPanel jPanelSearch;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane10;
    private JScrollPane jScrollPane11;
    private JScrollPane jScrollPane12;
    private JScrollPane jScrollPane2;
    private JScrollPane jScrollPane3;
    private JScrollPane jScrollPane4;
    private JScrollPane jScrollPane5;
    private JScrollPane jScrollPane6;
    private JScrollPane jScrollPane7;
    private JScrollPane jScrollPane8;
    private JScrollPane jScrollPane9;
    private JSplitPane jSplitPane1;
    /**
     * Tab indices 0 to 6 follow the addTab order in initComponents. caricaTesti,
     * aggiornaSelezioneTabbedPane, aggiorna and the create-from-trains handler all refer to tabs
     * by these numbers.
     */
    private JTabbedPane jTabbedPane1;
    private JTextArea jTextAreaCreateSimAreaTrainList;
    private JTextField jTextFieldImportAreaInputPath;
    private JTextField jTextUUID;
    private PannelloControlloLayerInfrastruttura pannelloControlloLayerInfrastruttura1;

    public AreeSimulazione() {
        initComponents();
    }

    /**
     * Crea una nuova istanza di AreeSimulazione
     * @param tb TrenoBase
     */
    public AreeSimulazione(TrenoBase tb) {
        this.trenoBase = tb;
        
        // The connector is bound to the program connection and the current scenario id, so every
        // load and save in this window works on that scenario only.
        this.con = new DBConnector(tb.trenoMain.connection, tb.datiScenario.idScenario);
        
        // The schedule interface is obtained with this window as owner and is released again in
        // close.
        this.interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
        // Ends the whole process when the text bundle is missing, or when its VersioneProgramma
        // entry differs from TrenoMain.versioneProgramma.
        try {
            testi = ResourceBundle.getBundle("com.cymelia.ot.testi", TrenoMain.lingua);
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma))
                System.exit(0);
        } catch (MissingResourceException e) {
            System.exit(0);
        }
        // The graphic panel must exist before initComponents, which places it as the right side of
        // the split pane.
        this.pannelloRete = new PannelloGrafico(this, trenoBase);
        
        
        // Layers are stacked by index: geographic at 1, infrastructure at
        // INDICE_LAYER_INFRASTRUTTURA (2), simulation at 3. dataRefreshed later swaps only the
        // layer at index 2. The infrastructure layer is set read-only here and highlights
        // stations.
        this.geografico = new LayerGeografico(pannelloRete);
        this.infrastruttura = new LayerInfrastruttura(interfacciaOrario, geografico, this);
        this.infrastruttura.evidenziaStazioni(true);
        this.layerSimulazione = new LayerSimulazione(interfacciaOrario, geografico, this);
        this.infrastruttura.setEditabile(false);
        this.pannelloRete.setUsaRettangoloSelezione(true);
        this.pannelloRete.setDisegnaGriglia(false);
        this.pannelloRete.aggiungiLayer(geografico, 1);
        this.pannelloRete.aggiungiLayer(infrastruttura, INDICE_LAYER_INFRASTRUTTURA);
        this.pannelloRete.aggiungiLayer(layerSimulazione, 3);
        this.pannelloRete.setDisegnaNoLayer(false);
        
        // Built before initComponents because the combo box takes this model when it is created.
        this.tipoCodiceModel = new TipoCodiceComboBoxModel(interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice());

        initComponents();

        // Preparo i ListModel delle liste
        this.fileListModel = new DefaultListModel<>();
        this.areaListModel = new DefaultListModel<>();
        this.localitaFileListModel = new DefaultListModel<>();
        this.localitaAreaListModel = new DefaultListModel<>();
        this.lineeFileListModel = new DefaultListModel<>();
        this.lineeAreaListModel = new DefaultListModel<>();
        // Models are attached after initComponents because the lists themselves are created there.
        this.jListFile.setModel(fileListModel);
        this.jListArea.setModel(areaListModel);
        this.jListLocalitaFile.setModel(localitaFileListModel);
        this.jListLocalitaArea.setModel(localitaAreaListModel);
        this.jListLineeFile.setModel(lineeFileListModel);
        this.jListLineeArea.setModel(lineeAreaListModel);

        // The control panels are pointed at the layers before caricaDati loads saved values into
        // them.
        controlloLayerGeografico1.setPannelloGrafico(pannelloRete);
        pannelloControlloLayerInfrastruttura1.setLayerInfrastruttura(infrastruttura);
        pannelloControlloLayerInfrastruttura1.setLayerSimulazione(layerSimulazione);
        // caricaDati runs while inizializzato is still false, so restoring the saved code type
        // does not fire the combo handler. The handler is called once by hand after the flag is
        // set, which fills the search list and the detail lists.
        caricaTesti();
        caricaDati();
        this.infrastruttura.mostraTutteLeLinee();
        inizializzato = true;
        
        // Preparo le localitÃ  / linee
        jComboBoxTipoCodiceActionPerformed(null);
        
        // Loads files and areas from the database and marks each record whose recomputed
        // localities differ from the stored ones. If any were marked, a warning lists them.
        // Example: files B and A differ and no area does, so the message gets "A, B" and the
        // no-changes text.
        if (aggiornaMappe(true)) {
            
            // A list starts as the no-changes text only when its set is empty; otherwise it starts
            // empty, and the names are sorted and joined with commas.
            String strFileModificati = setFileModificati.isEmpty() ? testi.getString("AreaSimulazione.nessunaModifica") : "";
            String strAreeModificate = setAreeModificate.isEmpty() ? testi.getString("AreaSimulazione.nessunaModifica") : "";
            
            List<String> listNomi = new ArrayList<>();
            for (int idFile : setFileModificati) {
                listNomi.add(mapFileSimulazione.get(idFile).descrizione);
            }
            Collections.sort(listNomi);
            for (String nome : listNomi) {
                if (!strFileModificati.isEmpty())
                    strFileModificati += ", ";
                strFileModificati += nome;
            }
            
            listNomi = new ArrayList<>();
            for (int idArea : setAreeModificate) {
                listNomi.add(mapAreaSimulazione.get(idArea).descrizione);
            }
            Collections.sort(listNomi);
            for (String nome : listNomi) {
                if (!strAreeModificate.isEmpty())
                    strAreeModificate += ", ";
                strAreeModificate += nome;
            }
            
            TrenoOptionPane.showMessageDialog(this, 
                    MessageFormat.format(testi.getString("AreaSimulazione.modificheEsterne"), strFileModificati, strAreeModificate),
                    testi.getString("AreaSimulazione.warning"),
                    11);
        }
        
        // Shows the polygons for the tab selected at start; this works only now that inizializzato
        // is true.
        caricaUltimoFileUsato();
        aggiornaSelezioneTabbedPane();
    }
    
    /**
     * Fills the search tab with every locality name for the selected code type. Localities with no
     * name of that type are skipped, and the rest are sorted case-sensitively. A fresh model
     * replaces the old one on each call.
     */
    private void riempiListLocalitaRicerca() {
        DefaultListModel<String> locList = new DefaultListModel<>();
        List<String> strList = new ArrayList<>();
        for (DatiLocalita dl : interfacciaOrario.getInfrastruttura().mapLocalita().values()) {
            String nomeLoc = dl.getDescrizione(tipoCodiceModel.getSelectedItem());
            if (nomeLoc != null)
                strList.add(nomeLoc);
        }
        
        Collections.sort(strList);
        for (String loc : strList)
            locList.addElement(loc);
        jListLocalitaRicerca.setModel(locList);
    }

    /**
     * Pass-through to the simulation layer for file transparency.
     */
    void setTrasparenzaFiles(int val) {
        this.layerSimulazione.setTrasparenzaFiles(val);
    }

    /**
     * Pass-through to the simulation layer for area transparency.
     */
    void setTrasparenzaAree(int val) {
        this.layerSimulazione.setTrasparenzaAree(val);
    }

    
    /**
     * Ricarica le mappe FileSimulazione e AreaSimulazione da database
     * @param segnaModifiche se true, ricompila le liste di zone e aree modificate
     * @return true se ci sono modifiche da salvare
     */
    private boolean aggiornaMappe(boolean segnaModifiche) {
        
        // Se possibile, ricarico dati da database
        setAreeAggiunte = new HashSet<>();
        // All change sets start empty, because a reload makes the database the new baseline. The
        // sets are replaced before the maps are reloaded.
        setFileAggiunti = new HashSet<>();
        setAreeModificate = new HashSet<>();
        setFileModificati = new HashSet<>();
        setAreeEliminate = new HashSet<>();
        setFileEliminati = new HashSet<>();

        // Replacing the maps discards every in-memory edit. It is therefore run only at start and
        // after a successful save.
        mapFileSimulazione = con.mapFileSimulazione();
        mapAreaSimulazione = con.mapAreeSimulazione();

        // Aggiorno localita comprese e segno modifiche
        for (FileSimulazione zs : mapFileSimulazione.values()) {
            // Keeps the set read from the database so it can be compared with what the layer
            // recomputes from the polygon. Sizes are compared first, then containment. Example:
            // stored {1,2,3} and recomputed {1,2,4} have the same size, but containsAll fails, so
            // the record is marked.
            Set<Integer> localitaCaricate = zs.localitaComprese;
            layerSimulazione.aggiornaListaPosizioniELocalitaContenute(zs);
            if (segnaModifiche &&
                    (zs.localitaComprese.size() != localitaCaricate.size() ||
                    !localitaCaricate.containsAll(zs.localitaComprese)))
                    setFileModificati.add(zs.idFile);
        }
        for (AreaSimulazione ss : mapAreaSimulazione.values()) {
            Set<Integer> localitaCaricate = ss.localitaComprese;
            layerSimulazione.aggiornaListaPosizioniELocalitaContenute(ss);
            if (segnaModifiche &&
                    (ss.localitaComprese.size() != localitaCaricate.size() ||
                    !localitaCaricate.containsAll(ss.localitaComprese)))
                    setAreeModificate.add(ss.idArea);
        }

        // Riempio le mappe delle descrizioni delle zone/aree per le liste
        aggiornaMappeDescrizioni();

        // The result is true only when at least one file or area was marked; additions and
        // deletions cannot exist right after a reload.
        return !setFileModificati.isEmpty() || !setAreeModificate.isEmpty();
    }

    /**
     * Refresh liste per il view della finestra
     */
    private void aggiornaMappeDescrizioni() {
        // Names of deleted records are left out, so they leave the lists and become free again.
        // The case-insensitive order sorts the lists alphabetically and makes name checks ignore
        // case, so "north" is taken when "North" exists. Two records whose names differ only in
        // case share one key, and the one iterated last wins.
        mapDescrizioneFileSimulazione = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (FileSimulazione fs : mapFileSimulazione.values()) {
            if (!setFileEliminati.contains(fs.idFile))
                mapDescrizioneFileSimulazione.put(fs.descrizione, fs.idFile);
        }
        mapDescrizioneAreaSimulazione = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (AreaSimulazione as : mapAreaSimulazione.values()) {
            if (!setAreeEliminate.contains(as.idArea))
                mapDescrizioneAreaSimulazione.put(as.descrizione, as.idArea);
        }

        // Rebuilds the lists and the export and import checkboxes from these maps, then sets the
        // save button from hasUnsavedData.
        aggiornaListe();

        jButtonSalva.setEnabled(hasUnsavedData());
    }

    /**
     * Reopens the infrastructure file remembered under UltimoFile in the per-database saved
     * values. Any exception from opening it is swallowed, and the window then opens without it.
     */
    private void caricaUltimoFileUsato() {
        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati(nomeModulo);
        String ultimoFileUsato = (String)valoriSalvati.getOrDefault("UltimoFile", null);
        if (ultimoFileUsato != null) {
            try {
                infrastruttura.apriFile(ultimoFileUsato);
            } catch (Exception e) {
                // Niente
            }
        }
    }
    
    @Override
    public void setVisible(boolean b) {
        super.setVisible(b);
        // Centres the view on the localities at once, and again through invokeLater, after the
        // events already queued have run.
        if (b)
            infrastruttura.centraVistaSuLocalitaPresenti();
        EventQueue.invokeLater(() -> {
            if (b)
                infrastruttura.centraVistaSuLocalitaPresenti();
        });
    }
    
    /**
     * Creates every widget, wires each listener to its handler method, and lays out the tabbed
     * control panel on the left and the graphic panel on the right of a split pane. Most texts set
     * here are replaced by caricaTesti.
     */
    private void initComponents() {
        jSplitPane1 = new JSplitPane();
        jPanel1 = new JPanel();
        jTabbedPane1 = new JTabbedPane();
        jPanelFile = new JPanel();
        jPanel6 = new JPanel();
        jPanel5 = new JPanel();
        jButtonNuovoFile = new JButton();
        jButtonRenameFile = new JButton();
        jButtonDuplicaFile = new JButton();
        jButtonEliminaFile = new JButton();
        jScrollPane1 = new JScrollPane();
        jListFile = new JList<>();
        jPanelFileElements = new JPanel();
        jPanelFileStations = new JPanel();
        jLabelLocalitaFile = new JLabel();
        jScrollPane2 = new JScrollPane();
        jListLocalitaFile = new JList<>();
        jCheckBoxShowStationOnClickFile = new JCheckBox();
        jPanelFileLines = new JPanel();
        jLabelLineeFile = new JLabel();
        jScrollPane6 = new JScrollPane();
        jListLineeFile = new JList<>();
        jPanel8 = new JPanel();
        jPanel9 = new JPanel();
        jPanel10 = new JPanel();
        jButtonNuovaArea = new JButton();
        jButtonRenameArea = new JButton();
        jButtonDuplicaArea = new JButton();
        jButtonEliminaArea = new JButton();
        jScrollPane3 = new JScrollPane();
        jListArea = new JList<>();
        jCheckBoxSelectAreaOnClick = new JCheckBox();
        jPanelAreaElements = new JPanel();
        jPanelAreaStations = new JPanel();
        jLabelLocalitaArea = new JLabel();
        jScrollPane4 = new JScrollPane();
        jListLocalitaArea = new JList<>();
        jCheckBoxShowStationOnClickArea = new JCheckBox();
        jPanelAreaLines = new JPanel();
        jLabelLineeArea = new JLabel();
        jScrollPane7 = new JScrollPane();
        jListLineeArea = new JList<>();
        jLabelUUID = new JLabel();
        jTextUUID = new JTextField();
        jPanel4 = new JPanel();
        controlloLayerGeografico1 = new ControlloLayerGeografico();
        // The layer control panel is built from trenoBase, so that field must already be set when
        // this runs.
        pannelloControlloLayerInfrastruttura1 = new PannelloControlloLayerInfrastruttura(trenoBase);
        jPanelSearch = new JPanel();
        jScrollPane5 = new JScrollPane();
        jListLocalitaRicerca = new JList<>();
        jPanelExport = new JPanel();
        jScrollPane8 = new JScrollPane();
        jListExportSimArea = new CheckBoxList();
        jScrollPane9 = new JScrollPane();
        jListExportSimFiles = new CheckBoxList();
        jButtonExportAreas = new JButton();
        jLabelExportSimFile = new JLabel();
        jLabelExportSimArea = new JLabel();
        jPanel2 = new JPanel();
        jLabelImportAreaCsvFile = new JLabel();
        jTextFieldImportAreaInputPath = new JTextField();
        jButtonOpenImportAreaCsvFile = new JButton();
        jLabelImportSimArea = new JLabel();
        jScrollPane10 = new JScrollPane();
        jListImportSimArea = new CheckBoxList();
        jLabelImportSimFile = new JLabel();
        jScrollPane11 = new JScrollPane();
        jListImportSimFiles = new CheckBoxList();
        jButtonImportAreas = new JButton();
        jPanel3 = new JPanel();
        jScrollPane12 = new JScrollPane();
        jTextAreaCreateSimAreaTrainList = new JTextArea();
        jLabelCreateSimAreaTrainList = new JLabel();
        jButtonCreateSimArea = new JButton();
        jComboBoxTipoCodice = new JComboBox<>();
        jLabelTipoCodice = new JLabel();
        jButtonSalva = new JButton();
        pannelloRete = this.pannelloRete;

        // Closing is handled by formWindowClosing, which can keep the window open when there are
        // unsaved changes.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        // Any tab switch changes what the simulation layer shows, through
        // aggiornaSelezioneTabbedPane.
        jTabbedPane1.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                jTabbedPane1StateChanged(evt);
            }
        });

        // The files tab has two rows: the file list with its four buttons above, and the locality
        // and line lists below. The areas tab repeats this pattern.
        jPanelFile.setLayout(new java.awt.GridLayout(2, 1));

        jPanel5.setLayout(new java.awt.GridLayout(1, 2));

        jButtonNuovoFile.setText("new");
        jButtonNuovoFile.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonNuovoFileActionPerformed(evt);
            }
        });
        jPanel5.add(jButtonNuovoFile);

        jButtonRenameFile.setText("rename");
        jButtonRenameFile.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonRenameFileActionPerformed(evt);
            }
        });
        jPanel5.add(jButtonRenameFile);

        jButtonDuplicaFile.setText("duplicate");
        jButtonDuplicaFile.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonDuplicaFileActionPerformed(evt);
            }
        });
        jPanel5.add(jButtonDuplicaFile);

        jButtonEliminaFile.setText("delete");
        jButtonEliminaFile.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonEliminaFileActionPerformed(evt);
            }
        });
        jPanel5.add(jButtonEliminaFile);

        jScrollPane1.setBorder(javax.swing.BorderFactory.createEtchedBorder());

        // Selecting a file selects its polygon on the map and fills the locality and line lists.
        jListFile.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
            public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
                jListFileValueChanged(evt);
            }
        });
        jScrollPane1.setViewportView(jListFile);

        GroupLayout jPanel6Layout = new GroupLayout(jPanel6);
        jPanel6.setLayout(jPanel6Layout);
        jPanel6Layout.setHorizontalGroup(
            jPanel6Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel6Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel6Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(jScrollPane1, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 325, Short.MAX_VALUE)
                    .addComponent(jPanel5, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 349, Short.MAX_VALUE))
                .addContainerGap())
        );
        jPanel6Layout.setVerticalGroup(
            jPanel6Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel6Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 192, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel5, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        jPanelFile.add(jPanel6);

        jPanelFileElements.setLayout(new GridLayout(1, 2, 5, 0));

        jLabelLocalitaFile.setText("jLabel1");

        jScrollPane2.setBorder(javax.swing.BorderFactory.createEtchedBorder());

        jListLocalitaFile.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
            public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
                jListLocalitaFileValueChanged(evt);
            }
        });
        jScrollPane2.setViewportView(jListLocalitaFile);

        jCheckBoxShowStationOnClickFile.setSelected(true);
        jCheckBoxShowStationOnClickFile.setText("show on graph");

        GroupLayout jPanelFileStationsLayout = new GroupLayout(jPanelFileStations);
        jPanelFileStations.setLayout(jPanelFileStationsLayout);
        jPanelFileStationsLayout.setHorizontalGroup(
            jPanelFileStationsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanelFileStationsLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanelFileStationsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane2, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                    .addGroup(jPanelFileStationsLayout.createSequentialGroup()
                        .addGroup(jPanelFileStationsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jLabelLocalitaFile)
                            .addComponent(jCheckBoxShowStationOnClickFile))
                        .addContainerGap(63, Short.MAX_VALUE)))
            )
        );
        jPanelFileStationsLayout.setVerticalGroup(
            jPanelFileStationsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanelFileStationsLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabelLocalitaFile)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 171, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jCheckBoxShowStationOnClickFile)
                .addContainerGap())
        );

        jPanelFileElements.add(jPanelFileStations);

        jLabelLineeFile.setText("jLabel1");

        jScrollPane6.setBorder(javax.swing.BorderFactory.createEtchedBorder());

        jListLineeFile.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
            public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
                jListLineeFileValueChanged(evt);
            }
        });
        jScrollPane6.setViewportView(jListLineeFile);

        GroupLayout jPanelFileLinesLayout = new GroupLayout(jPanelFileLines);
        jPanelFileLines.setLayout(jPanelFileLinesLayout);
        jPanelFileLinesLayout.setHorizontalGroup(
            jPanelFileLinesLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanelFileLinesLayout.createSequentialGroup()
                .addComponent(jScrollPane6, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                .addContainerGap())
            .addGroup(jPanelFileLinesLayout.createSequentialGroup()
                .addComponent(jLabelLineeFile)
                .addGap(0, 136, Short.MAX_VALUE))
        );
        jPanelFileLinesLayout.setVerticalGroup(
            jPanelFileLinesLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanelFileLinesLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabelLineeFile)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane6, GroupLayout.DEFAULT_SIZE, 198, Short.MAX_VALUE)
                .addContainerGap())
        );

        jPanelFileElements.add(jPanelFileLines);

        jPanelFile.add(jPanelFileElements);

        // Tab 0 makes the simulation layer show the files only.
        jTabbedPane1.addTab("sim files", jPanelFile);

        jPanel8.setLayout(new java.awt.GridLayout(2, 1));

        jPanel10.setLayout(new java.awt.GridLayout(1, 3));

        jButtonNuovaArea.setText("new");
        jButtonNuovaArea.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonNuovaAreaActionPerformed(evt);
            }
        });
        jPanel10.add(jButtonNuovaArea);

        jButtonRenameArea.setText("rename");
        jButtonRenameArea.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonRenameAreaActionPerformed(evt);
            }
        });
        jPanel10.add(jButtonRenameArea);

        jButtonDuplicaArea.setText("duplicate");
        jButtonDuplicaArea.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonDuplicaAreaActionPerformed(evt);
            }
        });
        jPanel10.add(jButtonDuplicaArea);

        jButtonEliminaArea.setText("delete");
        jButtonEliminaArea.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonEliminaAreaActionPerformed(evt);
            }
        });
        jPanel10.add(jButtonEliminaArea);

        jScrollPane3.setBorder(javax.swing.BorderFactory.createEtchedBorder());

        jListArea.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
            public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
                jListAreaValueChanged(evt);
            }
        });
        jScrollPane3.setViewportView(jListArea);

        jCheckBoxSelectAreaOnClick.setSelected(true);
        jCheckBoxSelectAreaOnClick.setText("Enable automatic selection on graph click");
        // A mouse listener, not an action listener, passes the checkbox state to the layer, so a
        // programmatic setSelected does not reach it. caricaDati calls the handler directly for
        // that reason.
        jCheckBoxSelectAreaOnClick.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                jCheckBoxSelectAreaOnClickMouseClicked(evt);
            }
        });

        GroupLayout jPanel9Layout = new GroupLayout(jPanel9);
        jPanel9.setLayout(jPanel9Layout);
        jPanel9Layout.setHorizontalGroup(
            jPanel9Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel9Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel9Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jPanel10, GroupLayout.DEFAULT_SIZE, 349, Short.MAX_VALUE)
                    .addComponent(jScrollPane3, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                    .addGroup(jPanel9Layout.createSequentialGroup()
                        .addGap(0, 0, 0)
                        .addComponent(jCheckBoxSelectAreaOnClick)
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        jPanel9Layout.setVerticalGroup(
            jPanel9Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel9Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jCheckBoxSelectAreaOnClick)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane3, GroupLayout.DEFAULT_SIZE, 165, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel10, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        jPanel8.add(jPanel9);

        jPanelAreaElements.setLayout(new GridLayout(1, 2, 5, 0));

        jLabelLocalitaArea.setText("jLabel1");

        jScrollPane4.setBorder(javax.swing.BorderFactory.createEtchedBorder());

        jListLocalitaArea.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
            public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
                jListLocalitaAreaValueChanged(evt);
            }
        });
        jScrollPane4.setViewportView(jListLocalitaArea);

        jCheckBoxShowStationOnClickArea.setSelected(true);
        jCheckBoxShowStationOnClickArea.setText("show on graph");

        GroupLayout jPanelAreaStationsLayout = new GroupLayout(jPanelAreaStations);
        jPanelAreaStations.setLayout(jPanelAreaStationsLayout);
        jPanelAreaStationsLayout.setHorizontalGroup(
            jPanelAreaStationsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanelAreaStationsLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanelAreaStationsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane4, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                    .addGroup(jPanelAreaStationsLayout.createSequentialGroup()
                        .addGroup(jPanelAreaStationsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jCheckBoxShowStationOnClickArea)
                            .addComponent(jLabelLocalitaArea))
                        .addContainerGap(63, Short.MAX_VALUE)))
        ));
        jPanelAreaStationsLayout.setVerticalGroup(
            jPanelAreaStationsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanelAreaStationsLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabelLocalitaArea)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane4, GroupLayout.DEFAULT_SIZE, 171, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jCheckBoxShowStationOnClickArea)
                .addContainerGap())
        );

        jPanelAreaElements.add(jPanelAreaStations);

        jLabelLineeArea.setText("jLabel1");

        jScrollPane7.setBorder(javax.swing.BorderFactory.createEtchedBorder());

        jListLineeArea.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
            public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
                jListLineeAreaValueChanged(evt);
            }
        });
        jScrollPane7.setViewportView(jListLineeArea);

        jLabelUUID.setText("jLabel1");

        // The UUID field only shows the UUID of the selected area; it is filled by
        // jListAreaValueChanged.
        jTextUUID.setEditable(false);
        jTextUUID.setText("jTextField1");

        GroupLayout jPanelAreaLinesLayout = new GroupLayout(jPanelAreaLines);
        jPanelAreaLines.setLayout(jPanelAreaLinesLayout);
        jPanelAreaLinesLayout.setHorizontalGroup(
            jPanelAreaLinesLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanelAreaLinesLayout.createSequentialGroup()
                .addComponent(jLabelLineeArea)
                .addGap(0, 0, Short.MAX_VALUE))
            .addGroup(jPanelAreaLinesLayout.createSequentialGroup()
                .addGroup(jPanelAreaLinesLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane7, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                    .addGroup(jPanelAreaLinesLayout.createSequentialGroup()
                        .addComponent(jLabelUUID)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jTextUUID, GroupLayout.DEFAULT_SIZE, 122, Short.MAX_VALUE)))
                .addContainerGap())
        );
        jPanelAreaLinesLayout.setVerticalGroup(
            jPanelAreaLinesLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanelAreaLinesLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabelLineeArea)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane7, GroupLayout.DEFAULT_SIZE, 169, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(jPanelAreaLinesLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jTextUUID, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelUUID)))
        );

        jPanelAreaElements.add(jPanelAreaLines);

        jPanel8.add(jPanelAreaElements);

        // Tab 1 makes the simulation layer show areas together with files.
        jTabbedPane1.addTab("sim area", jPanel8);

        GroupLayout jPanel4Layout = new GroupLayout(jPanel4);
        jPanel4.setLayout(jPanel4Layout);
        jPanel4Layout.setHorizontalGroup(
            jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel4Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(controlloLayerGeografico1, GroupLayout.DEFAULT_SIZE, 325, Short.MAX_VALUE)
                    .addComponent(pannelloControlloLayerInfrastruttura1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        jPanel4Layout.setVerticalGroup(
            jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel4Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(controlloLayerGeografico1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(pannelloControlloLayerInfrastruttura1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Tab 2 holds the map controls and makes the simulation layer draw nothing.
        jTabbedPane1.addTab("view", jPanel4);

        jScrollPane5.setBorder(javax.swing.BorderFactory.createEtchedBorder());

        jListLocalitaRicerca.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
            public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
                jListLocalitaRicercaValueChanged(evt);
            }
        });
        jScrollPane5.setViewportView(jListLocalitaRicerca);

        GroupLayout jPanelSearchLayout = new GroupLayout(jPanelSearch);
        jPanelSearch.setLayout(jPanelSearchLayout);
        jPanelSearchLayout.setHorizontalGroup(
            jPanelSearchLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanelSearchLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane5, GroupLayout.DEFAULT_SIZE, 349, Short.MAX_VALUE)
                .addContainerGap())
        );
        jPanelSearchLayout.setVerticalGroup(
            jPanelSearchLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanelSearchLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane5, GroupLayout.DEFAULT_SIZE, 454, Short.MAX_VALUE)
                .addContainerGap())
        );

        jTabbedPane1.addTab("search", jPanelSearch);

        jListExportSimArea.setBorder(BorderFactory.createEmptyBorder(1,1,1,1)
        );
        jScrollPane8.setViewportView(jListExportSimArea);

        jListExportSimFiles.setBorder(BorderFactory.createEmptyBorder(1,1,1,1)
        );
        jScrollPane9.setViewportView(jListExportSimFiles);

        jButtonExportAreas.setText("export");
        jButtonExportAreas.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonExportAreasActionPerformed(evt);
            }
        });

        jLabelExportSimFile.setText("SimFiles");

        jLabelExportSimArea.setText("SimArea");

        GroupLayout jPanelExportLayout = new GroupLayout(jPanelExport);
        jPanelExport.setLayout(jPanelExportLayout);
        jPanelExportLayout.setHorizontalGroup(
            jPanelExportLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanelExportLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanelExportLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane8)
                    .addComponent(jScrollPane9, GroupLayout.DEFAULT_SIZE, 349, Short.MAX_VALUE)
                    .addComponent(jButtonExportAreas, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(jPanelExportLayout.createSequentialGroup()
                        .addGroup(jPanelExportLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jLabelExportSimFile)
                            .addComponent(jLabelExportSimArea))
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        jPanelExportLayout.setVerticalGroup(
            jPanelExportLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanelExportLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabelExportSimFile)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane9, GroupLayout.DEFAULT_SIZE, 184, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jLabelExportSimArea)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane8, GroupLayout.DEFAULT_SIZE, 183, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButtonExportAreas)
                .addContainerGap())
        );

        jTabbedPane1.addTab("export", jPanelExport);

        jLabelImportAreaCsvFile.setText("input file");

        jButtonOpenImportAreaCsvFile.setText("select");
        jButtonOpenImportAreaCsvFile.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonOpenImportAreaCsvFileActionPerformed(evt);
            }
        });

        jLabelImportSimArea.setText("SimArea");

        jListImportSimArea.setBorder(BorderFactory.createEmptyBorder(1,1,1,1)
        );
        jScrollPane10.setViewportView(jListImportSimArea);

        jLabelImportSimFile.setText("SimFiles");

        jListImportSimFiles.setBorder(BorderFactory.createEmptyBorder(1,1,1,1)
        );
        jScrollPane11.setViewportView(jListImportSimFiles);

        jButtonImportAreas.setText("import");
        jButtonImportAreas.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonImportAreasActionPerformed(evt);
            }
        });

        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jButtonImportAreas, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addComponent(jLabelImportAreaCsvFile)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jTextFieldImportAreaInputPath)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(jButtonOpenImportAreaCsvFile))
                    .addComponent(jScrollPane10, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 349, Short.MAX_VALUE)
                    .addComponent(jScrollPane11, GroupLayout.DEFAULT_SIZE, 349, Short.MAX_VALUE)
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jLabelImportSimFile)
                            .addComponent(jLabelImportSimArea))
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelImportAreaCsvFile)
                    .addComponent(jTextFieldImportAreaInputPath, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jButtonOpenImportAreaCsvFile))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jLabelImportSimFile)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane11, GroupLayout.DEFAULT_SIZE, 169, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabelImportSimArea)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane10, GroupLayout.DEFAULT_SIZE, 163, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jButtonImportAreas)
                .addContainerGap())
        );

        jTabbedPane1.addTab("import", jPanel2);

        jTextAreaCreateSimAreaTrainList.setColumns(20);
        jTextAreaCreateSimAreaTrainList.setLineWrap(true);
        jTextAreaCreateSimAreaTrainList.setRows(5);
        jScrollPane12.setViewportView(jTextAreaCreateSimAreaTrainList);

        jLabelCreateSimAreaTrainList.setText("train list");

        jButtonCreateSimArea.setText("create sim area");
        jButtonCreateSimArea.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonCreateSimAreaActionPerformed(evt);
            }
        });

        GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
            jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel3Layout.createSequentialGroup()
                        .addComponent(jLabelCreateSimAreaTrainList)
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addComponent(jButtonCreateSimArea, GroupLayout.DEFAULT_SIZE, 349, Short.MAX_VALUE)
                    .addComponent(jScrollPane12, GroupLayout.Alignment.TRAILING))
                .addContainerGap())
        );
        jPanel3Layout.setVerticalGroup(
            jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabelCreateSimAreaTrainList)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane12, GroupLayout.DEFAULT_SIZE, 402, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButtonCreateSimArea)
                .addContainerGap())
        );

        // Tabs 3 to 6 (search, export, import, from trains) leave the simulation layer as it was
        // when one of them is selected.
        jTabbedPane1.addTab("simulation area from trains", jPanel3);

        jComboBoxTipoCodice.setModel(tipoCodiceModel);
        jComboBoxTipoCodice.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jComboBoxTipoCodiceActionPerformed(evt);
            }
        });

        jLabelTipoCodice.setText("jLabel5");

        jButtonSalva.setText("save");
        jButtonSalva.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonSalvaActionPerformed(evt);
            }
        });

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jTabbedPane1)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(jComboBoxTipoCodice, GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jLabelTipoCodice)
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addComponent(jButtonSalva, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addGap(0, 0, 0))
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jComboBoxTipoCodice, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelTipoCodice))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jTabbedPane1)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButtonSalva)
                .addContainerGap())
        );

        jSplitPane1.setLeftComponent(jPanel1);
        

        // The graphic panel gets an empty GroupLayout whose only gap sets a preferred width of
        // 434; the layers draw on it directly.
        pannelloRete.setBorder(javax.swing.BorderFactory.createEtchedBorder());

        GroupLayout pannelloReteLayout = new GroupLayout(pannelloRete);
        pannelloRete.setLayout(pannelloReteLayout);
        pannelloReteLayout.setHorizontalGroup(
            pannelloReteLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 434, Short.MAX_VALUE)
        );
        pannelloReteLayout.setVerticalGroup(
            pannelloReteLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 0, Short.MAX_VALUE)
        );

        jSplitPane1.setRightComponent(pannelloRete);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addComponent(jSplitPane1)
                .addGap(0, 0, 0))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addComponent(jSplitPane1)
                .addGap(0, 0, 0))
        );

        // pack sizes the frame from the preferred sizes of the layout groups above.
        pack();
    }

    private void formWindowClosing(java.awt.event.WindowEvent evt) {                                   
        // With unsaved data, the window closes only when the confirm dialog returns 11; any other
        // answer keeps it open. Without unsaved data it closes at once. Closing does not save the
        // simulation edits.
        if (hasUnsavedData()) {
            int res = TrenoOptionPane.showConfirmDialog(this,
                    testi.getString("AreaSimulazione.unsavedChangesMessage"),
                    testi.getString("AreaSimulazione.unsavedChangesTitle"),
                    10);
            if (res != 11) {
                return;
            }
        }
        close();
    }                                  

    private void jComboBoxTipoCodiceActionPerformed(java.awt.event.ActionEvent evt) {
        // Ignored before setup is done or when nothing is selected. Otherwise it passes the code
        // type to the infrastructure layer and rebuilds the search list.
        if (!inizializzato || jComboBoxTipoCodice.getSelectedItem() == null)
            return;

        infrastruttura.setTipoCodice(tipoCodiceModel.getSelectedItem());
        
        riempiListLocalitaRicerca();
        
        // Refreshes both detail lists, so locality and line names switch to the new code type.
        jListFileValueChanged(null);
        jListAreaValueChanged(null);
        pannelloRete.repaint();
    }                                               

    private void jButtonSalvaActionPerformed(java.awt.event.ActionEvent evt) {
        // The overlap check runs first and the coverage check second. Either one shows its own
        // error and stops the save. Only when both pass does save run, with its completion
        // message.
        if (verificaOverlapSimulationFiles() &&
                verificaLocalitaInSimAreaESimFile()) {
            save();
        }
    }

    /**
     * Verifica che le località delle aree di simulazione siano coperte da un file di simulazione
     * @return true se verifica superata
     */
    private boolean verificaLocalitaInSimAreaESimFile() {
        
        // When no file remains, any locality is accepted and the check passes.
        boolean noSimulationFiles = true;
        for (Integer idFile : mapFileSimulazione.keySet())
            if (!setFileEliminati.contains(idFile))
                noSimulationFiles = false;
        
        if (noSimulationFiles)
            return true;
        
        // Starts from every locality of the infrastructure and removes those inside any file; what
        // is left is covered by no file.
        Set<Integer> idLocalitaScoperte = new HashSet<>(interfacciaOrario.getInfrastruttura().mapLocalita().keySet());
        for (FileSimulazione fs : mapFileSimulazione.values())
            idLocalitaScoperte.removeAll(fs.localitaComprese);
        
        if (!idLocalitaScoperte.isEmpty()) {
            // Errore, ho localita non coperte da file simulazione
            for (AreaSimulazione as : mapAreaSimulazione.values()) {
                Set<Integer> asSet = new HashSet<>(as.localitaComprese);
                asSet.retainAll(idLocalitaScoperte);
                if (!asSet.isEmpty()) {
                    int n = 0;
                    String stationsList = "";
                    for (Integer idLoc : asSet) {
                        if (!stationsList.isEmpty())
                            stationsList += ", ";
                        // Names are joined with commas, with a line break before every 20th name.
                        // At the 400th name the remaining count is appended instead and the loop
                        // stops. Example: with 450 uncovered localities, 400 names are shown in 20
                        // lines, followed by the text for 50 more; with exactly 400 there is no
                        // suffix.
                        if (n > 0 && n % 20 == 0 && n < asSet.size()) {
                            if (n % 400 == 0) {
                                stationsList += MessageFormat.format(testi.getString("AreaSimulazione.eAltriN"), asSet.size() - n);
                                break;
                            }
                            stationsList += "\n";
                        }
                        stationsList += interfacciaOrario.getInfrastruttura().mapLocalita().get(idLoc).getDescrizione(tipoCodiceModel.getSelectedItem());
                        n++;
                    }

                    TrenoOptionPane.showMessageDialog(this, 
                        MessageFormat.format(testi.getString("AreaSimulazione.localitaSetNonInAreaCompleto"),
                                as.descrizione,
                                stationsList
                        ), testi.getString("AreaSimulazione.errore"), 2);
                    return false;
                }
            }
        }
        
        return true;
    }

    /**
     * Verifica che i simulation file non si sovrappongano per area
     * @return true se verifica ok
     */
    private boolean verificaOverlapSimulationFiles() {
        // Compares every pair of files not marked deleted, in both orders, and reports the first
        // pair that shares a locality. The work grows with the square of the file count times the
        // size of their locality sets.
        for (Integer idFile : mapFileSimulazione.keySet()) {
            if (!setFileEliminati.contains(idFile)) {
                for (Integer idFile2 : mapFileSimulazione.keySet()) {
                    if (!idFile.equals(idFile2) && !setFileEliminati.contains(idFile2)) {
                        for (Integer idLoc1 : mapFileSimulazione.get(idFile).localitaComprese) {
                            if (mapFileSimulazione.get(idFile2).localitaComprese.contains(idLoc1)) {
                                TrenoOptionPane.showMessageDialog(this,
                                        MessageFormat.format(testi.getString("AreaSimulazione.fileOverlapping"),
                                                mapFileSimulazione.get(idFile).descrizione,
                                                mapFileSimulazione.get(idFile2).descrizione),
                                        testi.getString("AreaSimulazione.errore"),
                                        2);
                                return false;
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    private void jListFileValueChanged(javax.swing.event.ListSelectionEvent evt) {                                       
        // The handler is also called with a null event to refresh the lists. When nothing is
        // selected, both detail lists are cleared.
        String sel = jListFile.getSelectedValue();
        if (sel == null) {
            aggiornaListaLocalitaFile(null);
            aggiornaListaLineeFile(null);
            return;
        }
        if (this.mapDescrizioneFileSimulazione.containsKey(sel)) {
            int idFileSimulazione = this.mapDescrizioneFileSimulazione.get(sel);
            layerSimulazione.setPoligonoSelezionato(idFileSimulazione);
            aggiornaListaLocalitaFile(idFileSimulazione);
            aggiornaListaLineeFile(idFileSimulazione);
        }
        // Duplicate and rename act on one record, so they are disabled while several names are
        // selected.
        jButtonDuplicaFile.setEnabled(jListFile.getSelectedValuesList().size() <= 1);
        jButtonRenameFile.setEnabled(jListFile.getSelectedValuesList().size() <= 1);
    }                                      

    private void jListAreaValueChanged(javax.swing.event.ListSelectionEvent evt) {                                       
        // Same pattern as for files, and it also shows the area UUID; with no selection the UUID
        // field is cleared.
        String sel = jListArea.getSelectedValue();
        if (sel == null) {
            aggiornaListaLocalitaArea(null);
            aggiornaListaLineeArea(null);
            jTextUUID.setText("");
            return;
        }
        if (this.mapDescrizioneAreaSimulazione.containsKey(sel)) {
            int idAreaSimulazione = this.mapDescrizioneAreaSimulazione.get(sel);
            layerSimulazione.setPoligonoSelezionato(idAreaSimulazione);
            aggiornaListaLocalitaArea(idAreaSimulazione);
            aggiornaListaLineeArea(idAreaSimulazione);
            jTextUUID.setText(mapAreaSimulazione.get(idAreaSimulazione).uuid);
        }
        jButtonDuplicaArea.setEnabled(jListArea.getSelectedValuesList().size() <= 1);
        jButtonRenameArea.setEnabled(jListArea.getSelectedValuesList().size() <= 1);
    }                                      

    /**
     * Looks up the locality id by name for the selected code type. If the name is known, every
     * layer whose class is exactly LayerInfrastruttura is centred on it; subclasses are not
     * matched.
     */
    private void selezionaLocalitaSuMappa(String sel) {
        Integer idLoc = interfacciaOrario.getInfrastruttura().getMapNomiLocalita(tipoCodiceModel.getSelectedItemId()).get(sel);
        if (idLoc != null) {
            for (LayerGrafico lg : pannelloRete.getLayers()) {
                if (lg.getClass().equals(LayerInfrastruttura.class)) {
                    ((LayerInfrastruttura)lg).centraSuLocalita(sel);
                }
            }
        }
    }
    
    private void jButtonNuovaAreaActionPerformed(java.awt.event.ActionEvent evt) {                                                 
        // Suggests the default name, or the first free variant with a counter if it is taken.
        // Example: "Set" and "Set 2" exist, so "Set 3" is offered.
        String nuovoNome = "";
        String preselezione = testi.getString("AreaSimulazione.nomePredefinitoNuovoSet");
        String preselezioneNonInUso = preselezione;
        int i = 2;
        while (isNomeAreaInUso(preselezioneNonInUso))
            preselezioneNonInUso = preselezione + " " + (i++);
        preselezione = preselezioneNonInUso;
        // Prompts again until a valid name is given or the dialog is cancelled. An empty or taken
        // name shows an error and comes back prefilled with the rejected text. Cancel yields null,
        // which ends the loop without creating anything.
        while (nuovoNome != null) {
            nuovoNome = TrenoOptionPane.showInputDialog(this,
                    testi.getString("AreaSimulazione.nomeNuovoSet"),
                    preselezione);
            if (nuovoNome != null) {
                nuovoNome = nuovoNome.trim();
                if (nuovoNome.isEmpty()  || isNomeAreaInUso(nuovoNome)) {
                    preselezione = nuovoNome;
                    TrenoOptionPane.showMessageDialog(this,
                            testi.getString("AreaSimulazione.nomeSetInUso"),
                            testi.getString("AreaSimulazione.nomeSetInUsoTitolo"),
                            2);
                } else {
                    // The new area has no polygon and no localities. Its negative id is recorded
                    // as added, and the lists are rebuilt before the name is selected, otherwise
                    // setSelectedValue would not find it.
                    AreaSimulazione as = new AreaSimulazione();
                    as.idArea = nuovoIdArea--;
                    as.descrizione = nuovoNome;
                    mapAreaSimulazione.put(as.idArea, as);
                    setAreeAggiunte.add(as.idArea);
                    aggiornaMappeDescrizioni();
                    jListArea.setSelectedValue(nuovoNome, true);
                    return;
                }
            }
        }
    }                                                

    private void jButtonNuovoFileActionPerformed(java.awt.event.ActionEvent evt) {                                                 
        // Same naming loop as for a new area, checked against file names. The new file starts with
        // an empty polygon, which save rejects until the polygon has at least three vertices.
        String nuovoNome = "";
        String preselezione = testi.getString("AreaSimulazione.nomePredefinitoNuovaArea");
        String preselezioneNonInUso = preselezione;
        int i = 2;
        while (isNomeFileInUso(preselezioneNonInUso))
            preselezioneNonInUso = preselezione + " " + (i++);
        preselezione = preselezioneNonInUso;
        while (nuovoNome != null) {
            nuovoNome = TrenoOptionPane.showInputDialog(this,
                    testi.getString("AreaSimulazione.nomeNuovaArea"),
                    preselezione);
            if (nuovoNome != null) {
                nuovoNome = nuovoNome.trim();
                if (nuovoNome.isEmpty()  || isNomeFileInUso(nuovoNome)) {
                    preselezione = nuovoNome;
                    TrenoOptionPane.showMessageDialog(this,
                            testi.getString("AreaSimulazione.nomeAreaInUso"),
                            testi.getString("AreaSimulazione.nomeAreaInUsoTitolo"),
                            2);
                } else {
                    FileSimulazione fs = new FileSimulazione();
                    fs.idFile = nuovoIdFile--;
                    fs.descrizione = nuovoNome;
                    mapFileSimulazione.put(fs.idFile, fs);
                    setFileAggiunti.add(fs.idFile);
                    aggiornaMappeDescrizioni();
                    jListFile.setSelectedValue(nuovoNome, true);
                    return;
                }
            }
        }
    }                                                

    private void jButtonEliminaFileActionPerformed(java.awt.event.ActionEvent evt) {                                                   
        // Each selected name is resolved to its id, recorded as deleted and removed from the map;
        // the database row is removed only at save. A record deleted before it was ever saved
        // stays in the added set, but the add step skips it because it is no longer in the map.
        for (String sel : jListFile.getSelectedValuesList()) {
            setFileEliminati.add(this.mapDescrizioneFileSimulazione.get(sel));
            mapFileSimulazione.remove(this.mapDescrizioneFileSimulazione.get(sel));
            aggiornaMappeDescrizioni();
            aggiornaSelezioneTabbedPane();
        }
    }                                                  

    private void jButtonEliminaAreaActionPerformed(java.awt.event.ActionEvent evt) {                                                   
        // Same as deleting files, applied to the area map and the deleted-areas set.
        for (String sel : jListArea.getSelectedValuesList()) {
            setAreeEliminate.add(this.mapDescrizioneAreaSimulazione.get(sel));
            mapAreaSimulazione.remove(this.mapDescrizioneAreaSimulazione.get(sel));
            aggiornaMappeDescrizioni();
            aggiornaSelezioneTabbedPane();
        }
    }                                                  

    private void jTabbedPane1StateChanged(javax.swing.event.ChangeEvent evt) {                                          
        // Every tab switch updates what the map shows.
        aggiornaSelezioneTabbedPane();
    }                                         

    private void jButtonDuplicaAreaActionPerformed(java.awt.event.ActionEvent evt) {                                                   
        // Works only on a single selection. The original is found by exact name, the last match
        // winning. The suggestion starts from the original name, which is taken, so the first
        // offer is that name followed by " 2".
        if (jListArea.getSelectedValuesList().size() > 1)
            return;
        String nuovoNome = "";
        String preselezione = jListArea.getSelectedValue();
        AreaSimulazione areaSimOrig = null;
        for (AreaSimulazione as : mapAreaSimulazione.values())
            if (as.descrizione.equals(preselezione))
                areaSimOrig = as;
        if (areaSimOrig == null)
            return;
        String preselezioneNonInUso = preselezione;
        int i = 2;
        while (isNomeAreaInUso(preselezioneNonInUso))
            preselezioneNonInUso = preselezione + " " + (i++);
        preselezione = preselezioneNonInUso;
        while (nuovoNome != null) {
            nuovoNome = TrenoOptionPane.showInputDialog(this,
                    testi.getString("AreaSimulazione.nomeNuovoSet"),
                    preselezione);
            if (nuovoNome != null) {
                nuovoNome = nuovoNome.trim();
                if (nuovoNome.isEmpty()  || isNomeAreaInUso(nuovoNome)) {
                    preselezione = nuovoNome;
                    TrenoOptionPane.showMessageDialog(this,
                            testi.getString("AreaSimulazione.nomeSetInUso"),
                            testi.getString("AreaSimulazione.nomeSetInUsoTitolo"),
                            2);
                } else {
                    AreaSimulazione as = new AreaSimulazione();
                    as.idArea = nuovoIdArea--;
                    as.descrizione = nuovoNome;
                    mapAreaSimulazione.put(as.idArea, as);
                    setAreeAggiunte.add(as.idArea);
                    // A new Posizione is built from each vertex and a new HashSet from the
                    // localities, so the duplicate holds its own list and set.
                    for (Posizione p : areaSimOrig.polilinea)
                        as.polilinea.add(new Posizione(p));
                    as.localitaComprese = new HashSet<>(areaSimOrig.localitaComprese);
                    aggiornaMappeDescrizioni();
                    jListArea.setSelectedValue(nuovoNome, true);
                    return;
                }
            }
        }
    }                                                  

    private void jButtonRenameFileActionPerformed(java.awt.event.ActionEvent evt) {                                                  
        // Acts on one selected name. Cancel, an unchanged name or an empty name does nothing, and
        // a name already in the description map shows a duplicate error. Unlike the create
        // dialogs, the input is not trimmed.
        if (jListFile.getSelectedValuesList().size() > 1)
            return;
        String sel = jListFile.getSelectedValue();
        if (sel == null) return;

        String newName = TrenoOptionPane.showInputDialog(
                testi.getString("AreaSimulazione.enterNewSetName"), sel);
        if (newName != null && !newName.equals(sel) && !newName.isEmpty()) {
            if (this.mapDescrizioneFileSimulazione.containsKey(newName)) {
                TrenoOptionPane.showMessageDialog(this, testi.getString("AreaSimulazione.erroreNomeDuplicato"),
                        testi.getString("AreaSimulazione.errore"),
                        2);
                return;
            }
            int val = mapDescrizioneFileSimulazione.get(sel);
            mapFileSimulazione.get(val).descrizione = newName;
            // The id is marked modified so the new name is written at save. For a never-saved
            // negative id, the modify step skips it and the add step writes the record with its
            // new name.
            setFileModificati.add(val);
            aggiornaMappeDescrizioni();
            aggiornaSelezioneTabbedPane();
            jListFile.setSelectedValue(newName, true);
        }
    }                                                 

    private void jButtonRenameAreaActionPerformed(java.awt.event.ActionEvent evt) {                                                  
        // Same rules as renaming a file, checked against area names and marking the area modified.
        if (jListArea.getSelectedValuesList().size() > 1)
            return;
        String sel = jListArea.getSelectedValue();
        if (sel == null) return;
        String newName = TrenoOptionPane.showInputDialog(
                testi.getString("AreaSimulazione.enterNewSetName"), sel);
        if (newName != null && !newName.equals(sel) && !newName.isEmpty()) {
            if (this.mapDescrizioneAreaSimulazione.containsKey(newName)) {
                TrenoOptionPane.showMessageDialog(this, testi.getString("AreaSimulazione.erroreNomeDuplicato"),
                        testi.getString("AreaSimulazione.errore"),
                        2);
                return;
            }
            int val = mapDescrizioneAreaSimulazione.get(sel);
            mapAreaSimulazione.get(val).descrizione = newName;
            setAreeModificate.add(val);
            aggiornaMappeDescrizioni();
            aggiornaSelezioneTabbedPane();
            jListArea.setSelectedValue(newName, true);
        }
    }                                                 

    private void jListLocalitaFileValueChanged(javax.swing.event.ListSelectionEvent evt) {                                               
        // Centres the map on the clicked locality only while the show-on-graph box of the files
        // tab is ticked.
        if (jCheckBoxShowStationOnClickFile.isSelected()) {
            String sel = jListLocalitaFile.getSelectedValue();
            selezionaLocalitaSuMappa(sel);
        }
    }                                              

    private void jListLocalitaAreaValueChanged(javax.swing.event.ListSelectionEvent evt) {                                               
        if (jCheckBoxShowStationOnClickArea.isSelected()) {
            String sel = jListLocalitaArea.getSelectedValue();
            selezionaLocalitaSuMappa(sel);
        }
    }                                              

    private void jListLocalitaRicercaValueChanged(javax.swing.event.ListSelectionEvent evt) {                                                  
        // The search list centres the map on every selection, with no checkbox to turn it off.
        String sel = jListLocalitaRicerca.getSelectedValue();
        selezionaLocalitaSuMappa(sel);
    }                                                 

    private void jListLineeFileValueChanged(javax.swing.event.ListSelectionEvent evt) {                                            
        
    }                                           

    private void jListLineeAreaValueChanged(javax.swing.event.ListSelectionEvent evt) {                                            
        
    }                                           

    private void jCheckBoxSelectAreaOnClickMouseClicked(java.awt.event.MouseEvent evt) {                                                        
        // Passes the checkbox state to the simulation layer, which decides whether clicking a
        // polygon on the map selects it.
        layerSimulazione.setClickSelectionEnabled(jCheckBoxSelectAreaOnClick.isSelected());
    }                                                       

    /**
     *  Apre il dialog con export area e genera il CSV con le aree e files selezionati
     * @param evt ActionEvent generato dal pulsante
     */
    private void jButtonExportAreasActionPerformed(java.awt.event.ActionEvent evt) {                                                   
        // Asks for a target file, writes a header row and one row per vertex of each ticked area
        // and file, and reports completion. If writing fails, only the exception message is shown.
        JFileChooser jfc = new JFileChooser();
        jfc.setAcceptAllFileFilterUsed(true);
        jfc.setDialogTitle(testi.getString("AreaSimulazione.ExportFile"));
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        FileFilter filter = new SimpleFilter("csv");
        jfc.setFileFilter(filter);

        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati(nomeModulo);
        // The last export folder is kept as a File under SimAreaExportDirectory in the
        // per-database saved values.
        if (valoriSalvati.get("SimAreaExportDirectory") != null)
            jfc.setCurrentDirectory((File)valoriSalvati.get("SimAreaExportDirectory"));

        int response = jfc.showSaveDialog(this);
        if (response == JFileChooser.APPROVE_OPTION) {
            // The folder is stored before writing, so the next export starts there even if this
            // write fails.
            valoriSalvati.put("SimAreaExportDirectory", jfc.getSelectedFile().getParentFile());

            File outputFile = jfc.getSelectedFile();
            // The extension check ignores case. Example: "areas" becomes "areas.csv", while
            // "AREAS.CSV" is kept as it is.
            if (!outputFile.getName().toLowerCase().endsWith(".csv"))
                outputFile = new File(outputFile.getAbsolutePath() + ".csv");

            // RFC 4180 quoting with the first character of the separator. The try block closes the
            // printer, which closes the writer.
            try (CSVPrinter printer = new CSVPrinter(new FileWriter(outputFile),
                CSVFormat.RFC4180.withDelimiter(DEFAULT_CSV_SEPARATOR.charAt(0)))) {
                printExportSimAreaHeader(printer);
                printExportAreaData(printer);
            } catch (IOException ex) {
                TrenoOptionPane.showMessageDialog(this, ex.getMessage(), 2);
                return;
            }

            TrenoOptionPane.showMessageDialog(this, testi.getString("AreaSimulazione.ExportCompleted"), 3);
        }

    }

    /**
     * Scrive l'intestazione dell'export CSV con le aree SimArea
     * @param printer CSVPrinter a cui scrivere l'intestazione
     * @throws IOException
     */
    private static void printExportSimAreaHeader(CSVPrinter printer) throws IOException {
        // Column order is Name, Type, Index, Latitude, Longitude. readImportAreaCsvFile reads the
        // same columns by position, not by header name.
        List<String> columns = Arrays.asList(EXPORT_AREA_HEADER_NAME, EXPORT_AREA_HEADER_TYPE, EXPORT_AREA_HEADER_POS, EXPORT_AREA_HEADER_LATITUDE, EXPORT_AREA_HEADER_LONGITUDE);
        printer.printRecord(columns);
    }

    /**
     * Scrive i dati selezionati per l'export SimAreaExport
     * @param printer CSVPrinter a cui scrivere i dati
     * @throws IOException
     */
    private void printExportAreaData(CSVPrinter printer) throws IOException {
        // Areas are written in the order of the export map, which follows case-insensitive names;
        // unticked ones are skipped.
        for (Entry<Integer, JCheckBox> e : mapExportSimAreaIdCheckbox.entrySet()) {
            if (!e.getValue().isSelected())
                continue;
            AreaSimulazione area = mapAreaSimulazione.get(e.getKey());
            // An area without a polygon still gets one row, with index 0 and empty coordinates, so
            // its name survives a round trip. On import that row fails the number check, and the
            // area is created with an empty polygon.
            if (area.polilinea.isEmpty()) {
                List<String> columns = Arrays.asList(area.descrizione, EXPORT_AREA_DATA_TYPE_SIMAREA, Integer.toString(0),"","");
                printer.printRecord(columns);
            } else {
                // Vertex indexes start at 1. Example: an area with three vertices gives rows with
                // indexes 1, 2 and 3.
                int pointPos = 1;
                for (Posizione pos : area.polilinea) {
                    List<String> columns = Arrays.asList(area.descrizione, EXPORT_AREA_DATA_TYPE_SIMAREA, Integer.toString(pointPos++),Double.toString(pos.latitudine),Double.toString(pos.longitudine));
                    printer.printRecord(columns);
                }
            }
        }
        // A file with no vertices writes no row, so it is absent from the CSV.
        for (Entry<Integer, JCheckBox> e : mapExportSimFileIdCheckbox.entrySet()) {
            if (!e.getValue().isSelected())
                continue;
            FileSimulazione area = mapFileSimulazione.get(e.getKey());
            int pointPos = 1;
            for (Posizione pos : area.polilinea) {
                List<String> columns = Arrays.asList(area.descrizione, EXPORT_AREA_DATA_TYPE_SIMFILE, Integer.toString(pointPos++),Double.toString(pos.latitudine),Double.toString(pos.longitudine));
                printer.printRecord(columns);
            }
        }
    }

    private void jButtonOpenImportAreaCsvFileActionPerformed(java.awt.event.ActionEvent evt) {                                                             
        //create a JFileChooser
        JFileChooser jfc = new JFileChooser();
        jfc.setAcceptAllFileFilterUsed(true);
        jfc.setDialogTitle(testi.getString("AreaSimulazione.SelectImportFile"));
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        FileFilter filter = new SimpleFilter("csv");
        jfc.setFileFilter(filter);

        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati(nomeModulo);
        if (valoriSalvati.get("SimAreaImportDirectory") != null)
            jfc.setCurrentDirectory((File)valoriSalvati.get("SimAreaImportDirectory"));

        int response = jfc.showOpenDialog(this);
        if (response == JFileChooser.APPROVE_OPTION) {
            //open input file
            try {
                // The path is shown and the folder stored before parsing, so both stay even if
                // parsing fails.
                jTextFieldImportAreaInputPath.setText(jfc.getSelectedFile().getPath());
                valoriSalvati.put("SimAreaImportDirectory", jfc.getSelectedFile().getParentFile());
                readImportAreaCsvFile(jfc.getSelectedFile());
            } catch (IOException ex) {
                TrenoOptionPane.showMessageDialog(this, ex.getMessage(), 2);
            } catch (NumberFormatException ex) {
                // Also catches an index that parses as a double but not as an int, such as "2.0",
                // which passes isDouble.
                TrenoOptionPane.showMessageDialog(this, "Could not convert data to number: " + ex.getMessage(), 2);
            }
        }
    }

    /**
     * Legge dati di import dal file scelto
     * @param file
     */
    private void readImportAreaCsvFile(File file) throws IOException {
        // The first record is treated as a header and skipped, but the fields are still read by
        // position 0 to 4.
        final CSVFormat CSV_FORMAT = CSVFormat.RFC4180.withDelimiter(DEFAULT_CSV_SEPARATOR.charAt(0)).withFirstRecordAsHeader();

        // A missing or unreadable file shows an error and leaves the previous candidates as they
        // were.
        if (file == null || !file.exists() || !file.canRead()) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("AreaSimulazione.cannotOpenFile"), 2);
        } else {
            try (FileReader reader = new FileReader(file)) {
                // Keep insertion order
                Map<String, List<Posizione>> mapSimAreaPosizione = new LinkedHashMap<>();
                Map<String, List<Posizione>> mapSimFilesPosizione = new LinkedHashMap<>();
                CSVParser parser = new CSVParser(reader, CSV_FORMAT);
                // getRecords loads every row into memory before the loop.
                for (CSVRecord record : parser.getRecords()) {
                    String name = record.get(0);
                    String type = record.get(1);
                    Map<String, List<Posizione>> area;
                    if (EXPORT_AREA_DATA_TYPE_SIMAREA.equalsIgnoreCase(type)) {
                        area = mapSimAreaPosizione;
                    } else {
                        area = mapSimFilesPosizione;
                    }
                    // The name is registered before the number check, so a row with invalid
                    // numbers still creates an entry, possibly with no points.
                    area.putIfAbsent(name, new LinkedList<>());
                    // Latitude, longitude and index must all parse as double, or the row adds no
                    // point.
                    if (!isDouble(record.get(3), record.get(4), record.get(2)))
                        continue;
                    int pos = Integer.parseInt(record.get(2));
                    // A non-positive index is skipped, which drops the index-0 row exported for an
                    // area without a polygon.
                    if (pos <= 0)
                        continue;
                    double latitude = Double.parseDouble(record.get(3));
                    double longitude = Double.parseDouble(record.get(4));
                    // Inserts at index minus one, so the rows for one name must give indexes that
                    // never exceed the current point count plus one. In ascending order 1, 2, 3
                    // each point is appended; a gap such as 1 then 3 throws
                    // IndexOutOfBoundsException.
                    area.get(name).add(pos - 1, new Posizione(latitude, longitude));
                }


                // Area simulazione
                mapCheckboxImportSimArea.clear();
                // Builds one unsaved area per name, without an id. Its checkbox is disabled when
                // the name is empty or already used by an area, ignoring case.
                for (Entry<String, List<Posizione>> e : mapSimAreaPosizione.entrySet()) {
                    String nome = e.getKey();
                    AreaSimulazione area = new AreaSimulazione();
                    area.descrizione = nome;
                    area.polilinea.addAll(e.getValue());
                    JCheckBox cb = new JCheckBox(nome);
                    if (nome.isEmpty()  || isNomeAreaInUso(nome)) {
                        cb.setEnabled(false);
                    }
                    mapCheckboxImportSimArea.put(cb, area);
                }

                // Files simulazione
                mapCheckboxImportSimFile.clear();
                // Same for files, checked against file names.
                for (Entry<String, List<Posizione>> e : mapSimFilesPosizione.entrySet()) {
                    String nome = e.getKey();
                    FileSimulazione area = new FileSimulazione();
                    area.descrizione = nome;
                    area.polilinea.addAll(e.getValue());
                    JCheckBox cb = new JCheckBox(nome);
                    if (nome.isEmpty()  || isNomeFileInUso(nome)) {
                        cb.setEnabled(false);
                    }
                    mapCheckboxImportSimFile.put(cb, area);
                }

                ((CheckBoxList)jListImportSimArea).setListData(mapCheckboxImportSimArea.keySet());
                ((CheckBoxList)jListImportSimFiles).setListData(mapCheckboxImportSimFile.keySet());
                // One shared warning is shown if any area or file candidate was disabled because
                // of its name.
                if (mapCheckboxImportSimArea.keySet().stream().filter(c -> !c.isEnabled()).findAny().isPresent() ||
                        mapCheckboxImportSimFile.keySet().stream().filter(c -> !c.isEnabled()).findAny().isPresent()) {
                    TrenoOptionPane.showMessageDialog(this, testi.getString("AreaSimulazione.areaNameAlreadyInUse"), 4);
                }
            }
        }
    }

    /**
     * Testa che la stringa passata sia un double valido
      * @param numbers numeri da verificare
     * @return true se numeri validi
     */
    private boolean isDouble(String... numbers) {
        // Returns false at the first string that does not parse, and true for an empty argument
        // list. Double.parseDouble also accepts forms such as "NaN" or "1e3".
        for (String number : numbers) {
            try {
                Double.parseDouble(number);
            } catch (NumberFormatException ex) {
                return false;
            }
        }
        return true;
    }

    /**
     * Importa i set selezionati
     * @param evt
     */
    private void jButtonImportAreasActionPerformed(java.awt.event.ActionEvent evt) {                                                   
        // Imported records get fresh negative ids only when they are imported, so records parsed
        // but not ticked never use up an id. The same object is put into the map, and its entry is
        // unticked so that importing again does not re-key that same object.
        for (Entry<JCheckBox, AreaSimulazione> e : mapCheckboxImportSimArea.entrySet()) {
            if (e.getKey().isSelected()) {
                AreaSimulazione area = e.getValue();
                area.idArea = nuovoIdArea--;
                mapAreaSimulazione.put(area.idArea, area);
                setAreeAggiunte.add(area.idArea);
                e.getKey().setSelected(false);
            }
        }
        for (Entry<JCheckBox, FileSimulazione> e : mapCheckboxImportSimFile.entrySet()) {
            if (e.getKey().isSelected()) {
                FileSimulazione area = e.getValue();
                area.idFile = nuovoIdFile--;
                mapFileSimulazione.put(area.idFile, area);
                setFileAggiunti.add(area.idFile);
                e.getKey().setSelected(false);
            }
        }
        // Rebuilding the lists also rechecks every import checkbox, so a name just imported
        // disables its own candidate. The completion message appears even when nothing was ticked.
        aggiornaMappeDescrizioni();
        TrenoOptionPane.showMessageDialog(this, testi.getString("AreaSimulazione.importCompleted"), 3);
    }

    private void jButtonCreateSimAreaActionPerformed(java.awt.event.ActionEvent evt) {                                                     
        // Parses the text area into train ids and gathers every locality on their routes; the set
        // collapses localities shared by several trains.
        Collection<IDTreno> treni = interfacciaOrario.getTreni().getIDTrenoDaNumeroGlobMultiplo(jTextAreaCreateSimAreaTrainList.getText());
        Set<Integer> localita = new HashSet<>();
        for (IDTreno idTreno : treni)
            for (DatiPercorsoLocalita dpl : interfacciaOrario.getTreni().getPercorso(idTreno))
                localita.add(dpl.idLocalita);

        String nuovoNome = "";
        String preselezione = testi.getString("AreaSimulazione.nomePredefinitoNuovoSet");
        String preselezioneNonInUso = preselezione;
        int i = 2;
        while (isNomeAreaInUso(preselezioneNonInUso))
            preselezioneNonInUso = preselezione + " " + (i++);
        preselezione = preselezioneNonInUso;
        while (nuovoNome != null) {
            nuovoNome = TrenoOptionPane.showInputDialog(this,
                    testi.getString("AreaSimulazione.nomeNuovoSet"),
                    preselezione);
            if (nuovoNome != null) {
                nuovoNome = nuovoNome.trim();
                if (nuovoNome.isEmpty()  || isNomeAreaInUso(nuovoNome)) {
                    preselezione = nuovoNome;
                    TrenoOptionPane.showMessageDialog(this,
                            testi.getString("AreaSimulazione.nomeSetInUso"),
                            testi.getString("AreaSimulazione.nomeSetInUsoTitolo"),
                            2);
                } else {
                    // The area gets these localities directly and no polygon. Save accepts an area
                    // with zero vertices, and the area lists show these stored localities together
                    // with any inside a polygon.
                    AreaSimulazione area = new AreaSimulazione();
                    area.idArea = nuovoIdArea--;
                    area.descrizione = nuovoNome;
                    area.localitaComprese.addAll(localita);
                    mapAreaSimulazione.put(area.idArea, area);
                    setAreeAggiunte.add(area.idArea);
                    aggiornaMappeDescrizioni();
                    jListArea.setSelectedValue(nuovoNome, true);
                    // Switches to tab 1 so the new area is visible and selected.
                    jTabbedPane1.setSelectedIndex(1);
                    return;
                }
            }
        }
    }                                                    

    private void jButtonDuplicaFileActionPerformed(java.awt.event.ActionEvent evt) {                                                   
        // Same steps as duplicating an area, applied to files: a single selection, lookup by exact
        // name, a suggested name with a counter, and its own copies of vertices and localities.
        if (jListFile.getSelectedValuesList().size() > 1)
            return;
        String nuovoNome = "";
        String preselezione = jListFile.getSelectedValue();
        FileSimulazione fileSimOrig = null;
        for (FileSimulazione fs : mapFileSimulazione.values())
            if (fs.descrizione.equals(preselezione))
                fileSimOrig = fs;
        if (fileSimOrig == null)
            return;
        String preselezioneNonInUso = preselezione;
        int i = 2;
        while (isNomeFileInUso(preselezioneNonInUso))
            preselezioneNonInUso = preselezione + " " + (i++);
        preselezione = preselezioneNonInUso;
        while (nuovoNome != null) {
            nuovoNome = TrenoOptionPane.showInputDialog(this,
                    testi.getString("AreaSimulazione.nomeNuovoSet"),
                    preselezione);
            if (nuovoNome != null) {
                nuovoNome = nuovoNome.trim();
                if (nuovoNome.isEmpty()  || isNomeFileInUso(nuovoNome)) {
                    preselezione = nuovoNome;
                    TrenoOptionPane.showMessageDialog(this,
                            testi.getString("AreaSimulazione.nomeSetInUso"),
                            testi.getString("AreaSimulazione.nomeSetInUsoTitolo"),
                            2);
                } else {
                    FileSimulazione fs = new FileSimulazione();
                    fs.idFile = nuovoIdFile--;
                    fs.descrizione = nuovoNome;
                    mapFileSimulazione.put(fs.idFile, fs);
                    setFileAggiunti.add(fs.idFile);
                    for (Posizione p : fileSimOrig.polilinea)
                        fs.polilinea.add(new Posizione(p));
                    fs.localitaComprese = new HashSet<>(fileSimOrig.localitaComprese);
                    aggiornaMappeDescrizioni();
                    jListFile.setSelectedValue(nuovoNome, true);
                    return;
                }
            }
        }
    }                                                  

    @Override
    public void close() {
        // Order: frame closing, saved view values written, schedule interface released, panel
        // closed, window disposed. Unsaved simulation edits are not written here, so callers check
        // hasUnsavedData first.
        super.closeTrenoFrame();
        salvaDati();
        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
        this.pannelloRete.close();
        
        dispose();
    }

    /**
     * Seleziona un poligono, se esiste, a partire dal suo id.
     *
     * @param idPoligono L'id (positivo se Ã¨ dal server, negativo se la forma Ã¨
     * nuova) del poligono da selezionare.
     */
    public void selectAreaSimulazione(int idPoligono) {
        // The id is looked up in both maps. If files and areas both hold it, both lists get a
        // selection.
        if (this.mapFileSimulazione.containsKey(idPoligono)) {
            jListFile.setSelectedValue(mapFileSimulazione.get(idPoligono).descrizione, true);
        }
        if (this.mapAreaSimulazione.containsKey(idPoligono)) {
            jListArea.setSelectedValue(mapAreaSimulazione.get(idPoligono).descrizione, true);
        }
    }

    @Override
    public void print() {
        
    }

    
    @Override
    public void save() {
        // The one-argument form with true shows the completion message after a successful save.
        save(true);
    }
    
    private void save(boolean prompt) {
        // Recupero localitÃ  contenute in ogni area 
        Set<Integer> setLocalitaArea = new HashSet<>();
        // Recomputes the contained localities of every file before the checks. A file needs at
        // least three vertices, or the save stops with a message naming it.
        for (FileSimulazione zs : mapFileSimulazione.values()) {
            layerSimulazione.aggiornaListaPosizioniELocalitaContenute(zs);
            if (zs.polilinea.size() < 3) {
                TrenoOptionPane.showMessageDialog(this,
                MessageFormat.format(testi.getString("AreaSimulazione.menoDiTreVerticiArea"), zs.descrizione),
                testi.getString("AreaSimulazione.menoDiTreVerticiAreaTitolo"),
                2);
                return;
            }
            setLocalitaArea.addAll(zs.localitaComprese);
        }
        for (AreaSimulazione ss : mapAreaSimulazione.values()) {
            layerSimulazione.aggiornaListaPosizioniELocalitaContenute(ss);
            // An area may have no vertices at all, like one made from trains, or three or more.
            // Exactly one or two vertices stop the save.
            if (ss.polilinea.size() < 3 && !ss.polilinea.isEmpty()) {
                TrenoOptionPane.showMessageDialog(this,
                MessageFormat.format(testi.getString("AreaSimulazione.menoDiTreVerticiSet"), ss.descrizione),
                testi.getString("AreaSimulazione.menoDiTreVerticiSetTitolo"),
                2);
                return;
            }
        }
        
        // Verifica che le area siano disgiunte
        Set<Integer> setLocalitaUsate = new HashSet<>();
        // Walks the files in map order, collecting their localities. The first file that shares a
        // locality with an earlier file stops the save.
        for (FileSimulazione zs : mapFileSimulazione.values()) {
            Set<Integer> temp = new HashSet<>(zs.localitaComprese);
            temp.retainAll(setLocalitaUsate);
            if (!temp.isEmpty()) {
                TrenoOptionPane.showMessageDialog(this,
                testi.getString("AreaSimulazione.areeNonDisgiunte"),
                testi.getString("AreaSimulazione.areeNonDisgiunteTitolo"),
                2);
                return;
            }
            setLocalitaUsate.addAll(zs.localitaComprese);
        }
        
        // When salva fails, it has already restored the change sets, so the edits stay pending and
        // can be saved again.
        if (!salva())
            return;
        isInfrastrutturaModificata = false;
        // Reloads from the database without marking changes. This replaces the in-memory records
        // with the stored ones and empties the change sets.
        aggiornaMappe(false);
        aggiornaSelezioneTabbedPane();
        
        if (prompt)
            TrenoOptionPane.showMessageDialog(this, testi.getString("AreaSimulazione.salvataggioCompletato"),
                    testi.getString("AreaSimulazione.fatto"), 3);

    }

    /**
     * Replays the changes in one editing session of the connector, in a fixed order: deleted
     * files, deleted areas, modified files, modified areas, added files, added areas, then
     * completion. The first step that fails shows its message, except completion, puts back the
     * sets copied at the start and returns false. This method does not itself undo steps already
     * sent.
     */
    private boolean salva() {
        // Backup Sets
        Set<Integer> setFilesEliminatiBackup = new HashSet<>(setFileEliminati);
        Set<Integer> setFilesModificatiBackup = new HashSet<>(setFileModificati);
        Set<Integer> setFilesAggiuntiBackup = new HashSet<>(setFileAggiunti);
        Set<Integer> setAreeEliminateBackup = new HashSet<>(setAreeEliminate);
        Set<Integer> setAreeModificateBackup = new HashSet<>(setAreeModificate);
        Set<Integer> setAreeAggiunteBackup = new HashSet<>(setAreeAggiunte);
        
        con.startEditingSimulazione();
        
        if (!salvaEliminaFiles()) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("AreaSimulazione.eliminazioneZoneFallita"), 
                testi.getString("AreaSimulazione.errore"),
                2);
            restoreSets(setFilesEliminatiBackup, setFilesModificatiBackup, setFilesAggiuntiBackup, setAreeEliminateBackup, setAreeModificateBackup, setAreeAggiunteBackup);
            return false;
        }
        if (!salvaEliminaAree()) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("AreaSimulazione.eliminazioneSetFallita"),
                testi.getString("AreaSimulazione.errore"),
                2);
            restoreSets(setFilesEliminatiBackup, setFilesModificatiBackup, setFilesAggiuntiBackup, setAreeEliminateBackup, setAreeModificateBackup, setAreeAggiunteBackup);
            return false;
        }
        if (!salvaModificaFile()) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("AreaSimulazione.salvataggioModificaZoneFallito"),
                testi.getString("AreaSimulazione.errore"),
                2);
            restoreSets(setFilesEliminatiBackup, setFilesModificatiBackup, setFilesAggiuntiBackup, setAreeEliminateBackup, setAreeModificateBackup, setAreeAggiunteBackup);
            return false;
        }
        if (!salvaModificaArea()) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("AreaSimulazione.salvataggioModificaSetFallito"),
                testi.getString("AreaSimulazione.errore"),
                2);
            restoreSets(setFilesEliminatiBackup, setFilesModificatiBackup, setFilesAggiuntiBackup, setAreeEliminateBackup, setAreeModificateBackup, setAreeAggiunteBackup);
            return false;
        }
        if (!salvaAggiuntaFiles()) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("AreaSimulazione.salvataggioAggiuntaZoneFallito"),
                testi.getString("AreaSimulazione.errore"),
                2);
            restoreSets(setFilesEliminatiBackup, setFilesModificatiBackup, setFilesAggiuntiBackup, setAreeEliminateBackup, setAreeModificateBackup, setAreeAggiunteBackup);
            return false;
        }
        if (!salvaAggiuntaAree()) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("AreaSimulazione.salvataggioAggiuntaSetFallito"),
                testi.getString("AreaSimulazione.errore"),
                2);
            restoreSets(setFilesEliminatiBackup, setFilesModificatiBackup, setFilesAggiuntiBackup, setAreeEliminateBackup, setAreeModificateBackup, setAreeAggiunteBackup);
            return false;
        }
        
        if (!con.completeEditingSimulazione()) {
            restoreSets(setFilesEliminatiBackup, setFilesModificatiBackup, setFilesAggiuntiBackup, setAreeEliminateBackup, setAreeModificateBackup, setAreeAggiunteBackup);
            return false;
        }
        
        return true;
    }

    private void restoreSets(Set<Integer> setFilesEliminatiBackup, Set<Integer> setFilesModificatiBackup, Set<Integer> setFilesAggiuntiBackup, Set<Integer> setAreeEliminateBackup, Set<Integer> setAreeModificateBackup, Set<Integer> setAreeAggiunteBackup) {
        // Only the six sets are swapped back; the maps are not touched, so records moved to a new
        // key by the add steps keep that key.
        setFileEliminati = setFilesEliminatiBackup;
        setFileModificati = setFilesModificatiBackup;
        setFileAggiunti = setFilesAggiuntiBackup;
        setAreeEliminate = setAreeEliminateBackup;
        setAreeModificate = setAreeModificateBackup;
        setAreeAggiunte = setAreeAggiunteBackup;
    }

    @Override
    public void dataRefreshed(DataRefreshedList dataRefreshedList) {
        // Acts only when infrastructure or common data changed. For infrastructure changes it also
        // sets the modified flag and refreshes the detail lists of the current selections to match
        // the new network.
        if (dataRefreshedList.infrastrutturaModificata || dataRefreshedList.datiComuniModificati) {
            if (dataRefreshedList.infrastrutturaModificata) {
                isInfrastrutturaModificata = true;
                // Aggiorno l'appartenenza zone/aree
                String selFile = jListFile.getSelectedValue();
                Integer idFileSel = selFile == null ? null : mapDescrizioneFileSimulazione.get(selFile);
                aggiornaListaLocalitaFile(idFileSel);
                aggiornaListaLineeFile(idFileSel);
                String selArea = jListArea.getSelectedValue();
                Integer idAreaSel = selArea == null ? null : mapDescrizioneAreaSimulazione.get(selArea);
                aggiornaListaLocalitaArea(idAreaSel);
                aggiornaListaLineeArea(idAreaSel);
            }
            // Mantengo le localitÃ  e linee visibili
            pannelloRete.rimuoviLayer(INDICE_LAYER_INFRASTRUTTURA);
            Set<IDatiTipoDiLocalita> tipiLocPermessi = infrastruttura.getTipiLocalitaPermessi();
            Set<Integer> lineePermesse = infrastruttura.getLineePermesse();
            infrastruttura = new LayerInfrastruttura(interfacciaOrario, geografico, this);
            infrastruttura.setTipiLocalitaPermessi(tipiLocPermessi);
            infrastruttura.setLineePermesse(lineePermesse);
            infrastruttura.evidenziaStazioni(true);
            fireAllUpdates();
            pannelloRete.aggiungiLayer(infrastruttura, INDICE_LAYER_INFRASTRUTTURA);
        }

    }

    /**
     * Nothing to do here: the save button is set by aggiornaMappeDescrizioni and by the marca
     * methods.
     */
    @Override
    public void aggiornaBottoneSalva() {
        // niente
    }

    /**
     * Brings the current infrastructure layer and the widgets that depend on it into line: code
     * type on the layer, search list, control panel target and its refresh, then a repaint.
     */
    private void fireAllUpdates() {

        infrastruttura.setTipoCodice(tipoCodiceModel.getSelectedItem());

        riempiListLocalitaRicerca();
        
        // Panello controllo layer infrastruttura
        pannelloControlloLayerInfrastruttura1.setLayerInfrastruttura(infrastruttura);
        
        pannelloControlloLayerInfrastruttura1.fireAllUpdates();
        
        pannelloRete.repaint();
    }

    private void caricaDati() {
        // Restores view settings from the cross-database saved values: frame state, code type, map
        // controls and three checkboxes, which default to ticked when absent.
        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvatiCrossDatabase(nomeModulo);
        SalvataggiFrame.carica(this, valoriSalvati);
        if (valoriSalvati.containsKey("TipoCodice")) {
            try {
                // A stored code type that cannot be applied is ignored, and the model keeps its
                // current selection.
                tipoCodiceModel.setSelectedItemId((int)valoriSalvati.get("TipoCodice"));
            } catch (Exception e) {
                // Niente
            }
        }
        
        // These two keys are removed before the map goes to the control panels, so they are not
        // restored from here.
        valoriSalvati.remove("TipiLocalitaSelezionati");
        valoriSalvati.remove("LineeSelezionate");
        controlloLayerGeografico1.caricaDati(valoriSalvati);
        pannelloControlloLayerInfrastruttura1.caricaDati(valoriSalvati, false);
        jCheckBoxSelectAreaOnClick.setSelected((boolean)valoriSalvati.getOrDefault("SelectAreaOnClick", true));
        // Called directly because setSelected does not fire the mouse listener that passes the
        // state to the layer.
        jCheckBoxSelectAreaOnClickMouseClicked(null);
        jCheckBoxShowStationOnClickArea.setSelected((boolean)valoriSalvati.getOrDefault("ShowStationOnClickArea", true));
        jCheckBoxShowStationOnClickFile.setSelected((boolean)valoriSalvati.getOrDefault("ShowStationOnClickFile", true));
    }
    
    private void salvaDati() {
        // Writes the keys that caricaDati reads back. It runs from close, so view settings are
        // kept even when simulation edits are not saved.
        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvatiCrossDatabase(nomeModulo);
        SalvataggiFrame.salva(this, valoriSalvati);
        valoriSalvati.put("TipoCodice", (Integer)tipoCodiceModel.getSelectedItemId());
        controlloLayerGeografico1.salvaDati(valoriSalvati);
        pannelloControlloLayerInfrastruttura1.salvaDati(valoriSalvati, false);
        valoriSalvati.put("SelectAreaOnClick", jCheckBoxSelectAreaOnClick.isSelected());
        valoriSalvati.put("ShowStationOnClickArea", jCheckBoxShowStationOnClickArea.isSelected());
        valoriSalvati.put("ShowStationOnClickFile", jCheckBoxShowStationOnClickFile.isSelected());
    }
    
    private void caricaTesti() {
        // Tab titles are set by index and must match the addTab order in initComponents.
        this.setTitle(testi.getString("AreaSimulazione.titolo"));
        this.jTabbedPane1.setTitleAt(0, testi.getString("AreaSimulazione.file"));
        this.jTabbedPane1.setTitleAt(1, testi.getString("AreaSimulazione.area"));
        this.jTabbedPane1.setTitleAt(2, testi.getString("AreaSimulazione.vista"));
        this.jTabbedPane1.setTitleAt(3, testi.getString("AreaSimulazione.cerca"));
        this.jTabbedPane1.setTitleAt(4, testi.getString("AreaSimulazione.export"));
        this.jTabbedPane1.setTitleAt(5, testi.getString("AreaSimulazione.import"));
        this.jTabbedPane1.setTitleAt(6, testi.getString("AreaSimulazione.createAreaFromTrains"));
        this.jButtonNuovoFile.setText(testi.getString("AreaSimulazione.nuovaArea"));
        this.jButtonRenameFile.setText(testi.getString("AreaSimulazione.renameArea"));
        this.jButtonEliminaFile.setText(testi.getString("AreaSimulazione.eliminaArea"));
        this.jButtonNuovaArea.setText(testi.getString("AreaSimulazione.nuovoSet"));
        this.jButtonRenameArea.setText(testi.getString("AreaSimulazione.renameSet"));
        this.jButtonDuplicaArea.setText(testi.getString("AreaSimulazione.duplicaSet"));
        this.jButtonDuplicaFile.setText(testi.getString("AreaSimulazione.duplicaSet"));
        this.jButtonEliminaArea.setText(testi.getString("AreaSimulazione.eliminaSet"));
        this.jButtonSalva.setText(testi.getString("AreaSimulazione.salva"));
        this.jLabelLocalitaFile.setText(testi.getString("AreaSimulazione.localitaFile"));
        this.jLabelLocalitaArea.setText(testi.getString("AreaSimulazione.localitaArea"));
        this.jLabelLineeFile.setText(testi.getString("AreaSimulazione.lineeFile"));
        this.jLabelLineeArea.setText(testi.getString("AreaSimulazione.lineeArea"));
        this.jLabelTipoCodice.setText(testi.getString("Generic.tipoCodice"));
        this.jCheckBoxShowStationOnClickFile.setText(testi.getString("AreaSimulazione.showStationOnClick"));
        this.jCheckBoxShowStationOnClickArea.setText(testi.getString("AreaSimulazione.showStationOnClick"));
        this.jCheckBoxSelectAreaOnClick.setText(testi.getString("AreaSimulazione.selectAreaOnClick"));
        this.jLabelUUID.setText(testi.getString("Generic.UUID"));
        this.jLabelExportSimArea.setText(testi.getString("AreaSimulazione.area"));
        this.jLabelExportSimFile.setText(testi.getString("AreaSimulazione.file"));
        this.jLabelImportSimArea.setText(testi.getString("AreaSimulazione.area"));
        this.jLabelImportSimFile.setText(testi.getString("AreaSimulazione.file"));
        this.jButtonExportAreas.setText(testi.getString("AreaSimulazione.export"));
        this.jButtonImportAreas.setText(testi.getString("AreaSimulazione.import"));
        this.jLabelImportAreaCsvFile.setText(testi.getString("AreaSimulazione.csvFile"));
        this.jButtonOpenImportAreaCsvFile.setText(testi.getString("AreaSimulazione.selectFile"));
        this.jLabelCreateSimAreaTrainList.setText(testi.getString("AreaSimulazione.trainList"));
        this.jButtonCreateSimArea.setText(testi.getString("AreaSimulazione.createSimArea"));
    }
    
    private void aggiornaListe() {
        // The lists follow the case-insensitive order of the description maps.
        this.areaListModel.removeAllElements();
        this.fileListModel.removeAllElements();
        for (String s : mapDescrizioneFileSimulazione.keySet()) {
            fileListModel.addElement(s);
        }
        for (String s : mapDescrizioneAreaSimulazione.keySet()) {
            areaListModel.addElement(s);
        }
        
        // Export checkboxes are created new, so all start unticked after any rebuild.
        mapExportSimAreaIdCheckbox.clear();
        mapExportSimFileIdCheckbox.clear();
        for (Entry<String, Integer> e : mapDescrizioneAreaSimulazione.entrySet())
            mapExportSimAreaIdCheckbox.put(e.getValue(), new JCheckBox(e.getKey()));
        for (Entry<String, Integer> e : mapDescrizioneFileSimulazione.entrySet())
            mapExportSimFileIdCheckbox.put(e.getValue(), new JCheckBox(e.getKey()));
        ((CheckBoxList)jListExportSimArea).setListData(mapExportSimAreaIdCheckbox.values());
        ((CheckBoxList)jListExportSimFiles).setListData(mapExportSimFileIdCheckbox.values());
        // Import candidates are checked again, so a name that became free or taken since parsing
        // enables or disables its box.
        for (Entry<JCheckBox, AreaSimulazione> e : mapCheckboxImportSimArea.entrySet())
            e.getKey().setEnabled(e.getValue().descrizione != null &&
                !e.getValue().descrizione.isEmpty() &&
                !isNomeAreaInUso(e.getValue().descrizione));
        for (Entry<JCheckBox, FileSimulazione> e : mapCheckboxImportSimFile.entrySet())
            e.getKey().setEnabled(e.getValue().descrizione != null &&
                !e.getValue().descrizione.isEmpty() &&
                !isNomeFileInUso(e.getValue().descrizione));
    }

    private void aggiornaListaLocalitaFile(Integer idFile) {
        // Asks the layer for the localities inside the file polygon, maps them to names for the
        // selected code type, drops the unnamed ones and sorts case-insensitively. A null id only
        // clears the list.
        localitaFileListModel.removeAllElements();
        if (idFile == null)
            return;
        Set<Integer> localitaComprese = layerSimulazione.getLocalitaInFileSimulazione(mapFileSimulazione.get(idFile));
        TreeSet<String> setDescrizioneLocalita = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (int idLocalita : localitaComprese) {
            String n = interfacciaOrario.getInfrastruttura().getNomeLocalita(idLocalita, tipoCodiceModel.getSelectedItemId());
            if (n != null)
                setDescrizioneLocalita.add(n);
        }

        for (String descr : setDescrizioneLocalita)
            localitaFileListModel.addElement(descr);
    }

    private void aggiornaListaLineeFile(Integer idFile) {
        // Lines are derived from the localities inside the file polygon through
        // getLineeDaSetLocalita. Lines with no name for the selected code type are left out.
        lineeFileListModel.removeAllElements();
        if (idFile == null)
            return;
        Set<Integer> lineeComprese = getLineeDaSetLocalita(layerSimulazione.getLocalitaInFileSimulazione(mapFileSimulazione.get(idFile)));
        TreeSet<String> setDescrizioneLinee = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (int idLinea : lineeComprese) {
            String n = interfacciaOrario.getInfrastruttura().mapLinee().get(idLinea).getDescrizione(tipoCodiceModel.getSelectedItem());
            if (n != null)
                setDescrizioneLinee.add(n);
        }

        for (String descr : setDescrizioneLinee)
            lineeFileListModel.addElement(descr);
    }

    private void aggiornaListaLineeArea(Integer idArea) {
        // Unites the lines of localities inside the area polygon with those of the localities
        // stored on the area, so areas made from trains also list lines.
        lineeAreaListModel.removeAllElements();
        if (idArea == null)
            return;
        Set<Integer> lineeComprese = getLineeDaSetLocalita(layerSimulazione.getLocalitaInAreaSimulazione(mapAreaSimulazione.get(idArea)));
        lineeComprese.addAll(getLineeDaSetLocalita(mapAreaSimulazione.get(idArea).localitaComprese));
        TreeSet<String> setDescrizioneLinee = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (int idLinea : lineeComprese) {
            String n = interfacciaOrario.getInfrastruttura().mapLinee().get(idLinea).getDescrizione(tipoCodiceModel.getSelectedItem());
            if (n != null)
                setDescrizioneLinee.add(n);
        }

        for (String descr : setDescrizioneLinee)
            lineeAreaListModel.addElement(descr);
    }

    private Set<Integer> getLineeDaSetLocalita(Set<Integer> setIdLocalita) {
        Set<Integer> setLinee = new HashSet<>();
        if (setIdLocalita == null || setIdLocalita.isEmpty())
            return setLinee;
        for (DatiArco da : interfacciaOrario.getInfrastruttura().mapArchi().values()) {
            if (da.idLinea != null && (setIdLocalita.contains(da.idLocalitaDestinazione) || setIdLocalita.contains(da.idLocalitaProvenienza)))
                setLinee.add(da.idLinea);
        }
        return setLinee;
    }

    private void aggiornaListaLocalitaArea(Integer idSet) {
        // Unites the localities inside the polygon with those stored on the area, then names and
        // sorts them as for files.
        localitaAreaListModel.removeAllElements();
        if (idSet == null)
            return;
        Set<Integer> localitaComprese = layerSimulazione.getLocalitaInAreaSimulazione(mapAreaSimulazione.get(idSet));
        localitaComprese.addAll(mapAreaSimulazione.get(idSet).localitaComprese);
        TreeSet<String> setDescrizioneLocalita = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (int idLocalita : localitaComprese) {
            String n = interfacciaOrario.getInfrastruttura().getNomeLocalita(idLocalita, tipoCodiceModel.getSelectedItemId());
            if (n != null)
                setDescrizioneLocalita.add(n);
        }

        for (String descr : setDescrizioneLocalita)
            localitaAreaListModel.addElement(descr);
    }
    
    private boolean isNomeAreaInUso(String nuovoNome) {
        // Checks the description map, which ignores case and leaves out deleted records.
        return mapDescrizioneAreaSimulazione.containsKey(nuovoNome);
    }

    private boolean isNomeFileInUso(String nuovoNome) {
        return mapDescrizioneFileSimulazione.containsKey(nuovoNome);
    }
    
    private void aggiornaSelezioneTabbedPane() {
        // Tab 0 shows the files, tab 1 shows areas and files, and tab 2 shows nothing. Other tabs
        // return early and leave the layer and the picture as they were.
        if (!inizializzato)
            return;
        switch (jTabbedPane1.getSelectedIndex()) {
            case 0:
                layerSimulazione.setMostraFile(mapFileSimulazione);
                jListAreaValueChanged(null);
                break;
            case 1:
                layerSimulazione.setMostraAreaEFile(mapAreaSimulazione, mapFileSimulazione);
                jListAreaValueChanged(null);
                break;
            case 2:
                layerSimulazione.setNonMostrareNiente();
                break;
            default:
                return;
        }
        pannelloRete.repaint();
    }

    private boolean salvaAggiuntaFiles() {
        try {
        // Sends each added file that is still in the map, skipping files deleted after creation.
        // After a successful add the object is removed under its old key and put back under its
        // current idFile, so the map follows any id the add call set. Any exception is printed and
        // reported as failure.
        for (int idFile : setFileAggiunti) {
            FileSimulazione fs = mapFileSimulazione.get(idFile);
            
            if (fs!=null) {
                if (!con.aggiungiFileSimulazione(fs))
                    return false;
                mapFileSimulazione.remove(idFile);
                mapFileSimulazione.put(fs.idFile, fs);
            }
        }
        return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    private boolean salvaAggiuntaAree() {
        try {
        // Same steps as for files, applied to areas and their idArea.
        for (int idSet : setAreeAggiunte) {
            AreaSimulazione as = mapAreaSimulazione.get(idSet);
            if (as!=null) {
                if (!con.aggiungiAreaSimulazione(as))
                    return false;
                mapAreaSimulazione.remove(idSet);
                mapAreaSimulazione.put(as.idArea, as);
            }
        }
        return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }
    
    private boolean salvaModificaFile() {
        try {
        // Negative ids are skipped because those records are written by the add step. remove(null)
        // drops ids no longer in the map. The remaining files go to the connector in one call,
        // even when the collection is empty.
        Collection<FileSimulazione> fsColl = new HashSet<>();
        for (int idFile : setFileModificati) {
            if (idFile>=0) {
                fsColl.add(mapFileSimulazione.get(idFile));
            }
        }
        fsColl.remove(null);

        if (con.modificaFileSimulazione(fsColl))
            return true;

        return false;
        
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    private boolean salvaModificaArea() {
        try {
        // Unlike files, each stored area is sent in its own call, and the first failure stops the
        // loop.
        for (int idArea : setAreeModificate) {
            if (idArea>=0) {
                if (!con.modificaAreaSimulazione(mapAreaSimulazione.get(idArea)))
                    return false;
            }
        }

        return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    private boolean salvaEliminaFiles() {
        try {
        // Sends one delete per recorded id, and the first failure stops the loop. Ids may be
        // negative when a never-saved record was deleted.
        for (int idFile : setFileEliminati) {
            if (!con.eliminaFileSimulazione(idFile))
                return false;
        }
        
        return true;

        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    private boolean salvaEliminaAree() {
        try {
            // Same as deleting files, applied to areas.
            for (int idArea : setAreeEliminate) {
                if (!con.eliminaAreaSimulazione(idArea))
                    return false;
            }
            
            return true;
        
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Aggiorna le liste della scheda selezionata e ridisegna il pannello
     */
    void aggiorna() {
        // Refreshes the detail lists of the visible files or areas tab and repaints. On any other
        // tab it does nothing.
        switch (jTabbedPane1.getSelectedIndex()) {
            case 0:
                jListFileValueChanged(null);
                break;
            case 1:
                jListAreaValueChanged(null);
                break;
            default:
            return;
        }
        pannelloRete.repaint();
    }

    void marcaFileModificato(Integer idFile) {
        // Marks a record as changed and refreshes the save button; an id already present has no
        // further effect.
        setFileModificati.add(idFile);
        jButtonSalva.setEnabled(hasUnsavedData());
    }

    void marcaAreaModificata(Integer idArea) {
        setAreeModificate.add(idArea);
        jButtonSalva.setEnabled(hasUnsavedData());
    }

    @Override
    public void updateTrainsList(String trainList) {
        // Replaces the train list text; the create button reads it only when pressed.
        this.jTextAreaCreateSimAreaTrainList.setText(trainList);
    }

    @Override
    public boolean saveDataAndClose() {
        // With pending edits it runs both checks and a save without the completion message. If
        // edits remain because a check or a save step failed, it returns false and the window
        // stays open. With no pending edits it returns true without closing.
        if (hasUnsavedData()) {
            if (verificaOverlapSimulationFiles() && 
                    verificaLocalitaInSimAreaESimFile())
                save(false);
            if (hasUnsavedData())
                return false;
            close();
        }
        return true;
    }
    
    @Override
    public String getTitle() {
        return super.getTitle();

    }
    

    @Override
    public boolean hasUnsavedData() {
        // True while the infrastructure flag is set or any of the six change sets holds an id.
        return isInfrastrutturaModificata ||
                !setAreeAggiunte.isEmpty() ||
                !setAreeEliminate.isEmpty() ||
                !setAreeModificate.isEmpty() ||
                !setFileAggiunti.isEmpty() ||
                !setFileEliminati.isEmpty() ||
                !setFileModificati.isEmpty();
    }
    
}
