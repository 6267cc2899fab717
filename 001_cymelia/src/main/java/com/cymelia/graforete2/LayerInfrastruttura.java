/*
 * Draws the railway infrastructure on top of a geographic layer. The constructor builds one
 * LocalitaInfrastruttura for every location and one ArcoInfrastruttura for every arc whose two end
 * locations both have easting-northing coordinates, all from the timetable interface's
 * infrastructure data. Points move between screen and map through the LayerGeografico, and this
 * layer copies that layer's scale. Each paint rebuilds the sets of visible locations and arcs;
 * hover, area selection and the overlay drawing reuse those sets, filtered by the permitted
 * location types and load factors. Locations without coordinates can be placed by hand, by a
 * lookup from their descriptions or by interpolating from their neighbours, and salvaCoordinate
 * writes the changes back. Public setters manage layout files, colours, labels, legend entries and
 * train markers.
 */
package com.cymelia.graforete2;

import com.google.common.base.Preconditions;
import com.cymelia.editorlinee.EditorLinee;
import com.cymelia.fondamentali.EditorAngolo;
import com.cymelia.fondamentali.ParserLog;
import com.cymelia.fondamentali.SimpleFilter;
import com.cymelia.fondamentali.TaskAnnullabile;
import com.cymelia.fondamentali.conversioneCoordinate.CoordTransform;
import com.cymelia.fondamentali.conversioneCoordinate.Coordinate;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.fondamentali.grafica.Defaults;
import com.cymelia.fondamentali.grafica.EditorEtichettaGrafica;
import com.cymelia.fondamentali.grafica.EtichettaGrafica;
import com.cymelia.fondamentali.grafica.LayerGrafico;
import com.cymelia.fondamentali.grafica.OggettoGrafico;
import com.cymelia.fondamentali.grafica.Utils;
import com.cymelia.fondamentali.grafica.layers.LayerCaricamento;
import com.cymelia.fondamentali.grafica.layers.LayerGeografico;
import com.cymelia.fondamentali.grafica.layers.LayerLegenda;
import com.cymelia.fondamentali.grafica.layers.geo.BoundingBox;
import com.cymelia.fondamentali.grafica.layers.geo.EastNorthing;
import com.cymelia.layoutStazione.LayoutStazione;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.PersistenzaHelper;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiLinea;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.IDatiStationLoadFactor;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.IDatiTipoDiArco;
import com.cymelia.strutture.IDatiTipoDiLocalita;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.UIManager;

/**
 * Layer che rappresenta l'infrastruttura
 */
public class LayerInfrastruttura extends LayerGrafico implements TaskAnnullabile {

    /**
     * Style shared by every extra label that setEtichettaLocalita, setEtichettaArco and
     * aggiungiTreno create. These statics are read when each label is built, so assigning new
     * values later leaves existing labels as they were.
     */
    private static Color COLORE_FOREGROUND_ETICHETTE_AGGIUNTIVE = new Color(30, 30, 30);
    private static Color COLORE_BACKGROUND_ETICHETTE_AGGIUNTIVE = new Color(230, 230, 230, 200);
    private static Color COLORE_BORDO_ETICHETTE_AGGIUNTIVE = new Color(130, 130, 130, 255);
    private static boolean MOSTRA_SFONDO_ETICHETTE_AGGIUNTIVE = true;
    private static boolean MOSTRA_OMBRA_ETICHETTE_AGGIUNTIVE = false;
    /**
     * Offset given to every additional location label built by setEtichettaLocalita.
     */
    private static Point2D.Double OFFSET_ETICHETTE_AGGIUNTIVE = new Point2D.Double(0, -150);
    /**
     * Static and not final. The constructor replaces it with the theme font when the custom look
     * and feel is active, and the new font then holds for every instance of the layer.
     */
    private static Font FONT_ETICHETTE_AGGIUNTIVE = new Font("Arial", Font.PLAIN, 18);
    /**
     * Code type used to pick location descriptions. It stays null until setTipoCodice is called,
     * so the name index of locations without coordinates is empty until then.
     */
    private IDatiTipoCodice tipoCodice;
    /**
     * Text bundle loaded in the constructor. Every dialog and menu string of this layer comes from
     * it, which is why the popup menus are built only after it is loaded.
     */
    private ResourceBundle testi;
    /**
     * Popup for location and arc labels. Its actions work on etichettaCliccata, which clickDestro
     * sets just before showing the menu.
     */
    private JPopupMenu jPopupMenuEtichette;
    private JMenuItem jMenuItemEtichetteEdit;
    private JMenuItem jMenuItemEtichetteRuota;
    /**
     * Popup for locations. Its actions work on localitaCliccata, which clickDestro sets before the
     * menu appears.
     */
    private JPopupMenu jPopupMenuLocalita;
    private JMenuItem jMenuItemLocalitaApriLayout;
    private JMenuItem jMenuItemLocalitaRuota;
    /**
     * Last right-clicked location and label. Each stays set after the menu closes and is replaced
     * only by the next right click on an object of that kind.
     */
    private LocalitaInfrastruttura localitaCliccata = null;
    private EtichettaGrafica etichettaCliccata = null;
    /**
     * Symmetric pairing of arc ids: if arc 7 maps to 12, then 12 maps to 7. Arcs without a partner
     * have no entry, so lookups return null for them.
     */
    private Map<Integer, Integer> mapIdArchiAntiparalleli;
    /**
     * Replaced by aggiornaLocalitaVisibili and aggiornaArchiVisibili on every paint. Hover, area
     * selection and train drawing read whatever sets the latest refresh left.
     */
    protected Set<LocalitaInfrastruttura> localitaVisibili = new HashSet<>();
    protected Set<ArcoInfrastruttura> archiVisibili = new HashSet<>();
    //Strutture per tenere traccia delle localita' senza coordinate
    private TreeMap<String, LocalitaInfrastruttura> mapLocalitaSenzaCoordinate = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Lines of the infrastructure keyed by id, taken from the timetable interface at construction.
     */
    protected Map<Integer, DatiLinea> mapLinee;
    /**
     * Pastel colour of each arc, keyed by arc id and copied from the random colour of its line. An
     * arc whose line id is not in mapLinee gets null.
     */
    protected Map<Integer, Color> mapArchiLineaColori = new HashMap<>();
    /**
     * One entry for every location of the infrastructure, with or without coordinates, created by
     * posizionaLocalita.
     */
    protected Map<Integer, LocalitaInfrastruttura> mapLocalitaInfrastruttura;
    /**
     * Holds only arcs whose two end locations had coordinates when the arc was built.
     * posizionaLocalitaSenzaCoordinate adds arcs once their missing end gets a position, so many
     * methods test containsKey before using an arc.
     */
    protected Map<Integer, ArcoInfrastruttura> mapArchiInfrastruttura;
    protected LayerGeografico layerGeografico;
    //DBConnector che puo' essere utilizzato per query
    protected DBConnector con;
    //Insieme dei tipi di località che vengono mostrati nella parte grafica
    private Set<IDatiTipoDiLocalita> tipiLocalitaPermessi = new HashSet<>();
    /**
     * Every load factor is permitted at start. A location is labelled, hovered and listed only if
     * both its type and its load factor are in these sets.
     */
    private Set<IDatiStationLoadFactor> stationLoadFactorPermessi = new HashSet<>();
    /**
     * Ids of lines checked when listing locations without coordinates. It starts with every line
     * and is reset by mostraTutteLeLinee.
     */
    private Set<Integer> lineePermesse = new HashSet<>();

    //Localita' con coordinate modificate, da salvare
    protected Set<LocalitaInfrastruttura> localitaInfrastrutturaModificate = new HashSet<>();

    //colori per il sistema di alimentazione
    protected Map<Integer, Color> mapColoriSistemaAlimentazione = null;

    //Si puo' decidere di non rappresentare le localita' la cui posizione e' stata calcolata automaticamente
    public boolean mostraLocalitaSenzaCoordinate = true;

    /**
     * Null means the getters below return ArcoInfrastruttura's predefined value. The setters store
     * a value and push it to every built arc.
     */
    private Double spessoreArchi = null;
    private Double interdistanzaArchiSingoli = null;
    private Double interdistanzaArchiDoppi = null;
    /**
     * Se true, dati archi semplici che fanno capo allo stesso binario di stazione,
     * visualizza una sola linea di attraversamento della stazione
     */
    protected boolean lineaSingolaArchiSemplici = false;
    /**
     * Se true, gli archi mantengono la stessa dimensione al variare della scala di zoom
     */
    boolean lockDimensioniArchi = true;
    /**
     * Se true, le etichette mantengono la stessa dimensione al variare della scala di zoom
     */
    boolean lockDimensioniEtichette = true;
    /**
     * Se true, gli archi sono disegnati in alta qualita'
     */
    boolean isArchiAltaQualita = false;

    /**
     * Controls arc labels in disegna and in the hover and selection drawing. Location labels
     * depend instead on the type and load factor filters.
     */
    protected boolean mostraEtichetteAggiuntive = true;
    /**
     * Path of the last successful save. While it is null, salva always opens the file chooser.
     */
    private String fileName = null;
    //Quando annullaTask() viene chiamato, ricavaCoordinateLocalitaDaInternet esce nel prossimo ciclo di iterazione
    private boolean taskRicavaCoordinateAnnullato = false;

    /**
     * Source of infrastructure, common data and persistence for everything this layer builds.
     */
    protected InterfacciaOrario interfacciaOrario;
    // true durante il salvataggio delle coordinate
    protected boolean salvataggioCoordinate = false;
    /**
     * Thread of the running coordinate lookup, kept so that annullaTask can interrupt it. It stays
     * null until the first lookup starts.
     */
    private Thread threadAnnullabile;
    protected String localitaDroppata = null;
    private boolean evidenziaStazioni = false;

    /**
     * Used when no arc type is both in the ordered type list and marked left or right.
     */
    private static boolean SINISTRA_PREVALENTE_DEFAULT = true;
    /**
     * Set once in the constructor by determinaDirezionePrevalente and passed to every
     * ArcoInfrastruttura built afterwards.
     */
    private boolean sinistraPrevalente;
    /**
     * Owner component handed to PersistenzaHelper when coordinates are saved.
     */
    private Component parentComponent;


    /**
     * Crea un nuovo LayerInfrastruttura
     *
     * @param interfacciaOrario InterfacciaOrario utilizzato per costruire questo LayerInfrastruttura
     * @param layerGeografico   LayerGeografico da rappresentare
     * @param parentComponent   componente padre usato per il salvataggio dei dati
     */
    public LayerInfrastruttura(InterfacciaOrario interfacciaOrario, LayerGeografico layerGeografico, Component parentComponent) {
        // The superclass receives the geographic layer's panel, so layerGeografico is dereferenced
        // before anything else and must not be null.
        super(layerGeografico.pannelloGrafico);
        try {
            // The bundle must carry a VersioneProgramma entry equal to
            // TrenoMain.versioneProgramma. A missing bundle, a missing key or a different value
            // terminates the program here.
            testi = ResourceBundle.getBundle("com.cymelia.graforete2.testi", TrenoMain.lingua);
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
                System.exit(0);
            }
        } catch (MissingResourceException e) {
            /*
             * Il file delle risorse e' inesistente o non e' stato scritto correttamente
             */
            System.exit(0);
        }

        this.interfacciaOrario = interfacciaOrario;
        if (TrenoMain.isCustomLookAndFeel()) {
            // con il look and feel personalizzato usa il font definito nel tema
            FONT_ETICHETTE_AGGIUNTIVE = UIManager.getFont("mediumDefaultFont");
        }
        // Must follow the bundle load, because the menu texts are read from testi.
        inizializzaPopupMenu();
        //Costruisci l'infrastruttura
        this.layerGeografico = layerGeografico;
        this.parentComponent = parentComponent;
        // Database connector built from the main connection and the scenario data of the panel's
        // base window.
        con = new DBConnector(pannelloGrafico.trenoBase.trenoMain.connection, pannelloGrafico.trenoBase.datiScenario);
        mapLinee = interfacciaOrario.getInfrastruttura().mapLinee();
        // These are new sets, so later edits to the filters never touch the common data. At start
        // every location type, every line and every load factor is permitted.
        tipiLocalitaPermessi = new HashSet<>(interfacciaOrario.getDatiComuni().getTipiDiLocalita().getTipiDiLocalitaOrdinati());
        lineePermesse = new HashSet<>(mapLinee.keySet());
        //tutte le localita sono visualizzate a prescindere dalla load factor assegnata
        stationLoadFactorPermessi = new HashSet<>(interfacciaOrario.getDatiComuni().getStationLoadFactor().getListaStationLoadFactor());
        // Each line gets its own random pastel colour, and every arc then takes its line's colour.
        // The colours are drawn again on every construction, so they differ from run to run.
        Map<Integer, Color> mapLineeColori = new HashMap<>();
        for (Integer idLinea : mapLinee.keySet()) {
            mapLineeColori.put(idLinea, getColorePastello());
        }
        for (DatiArco dal : interfacciaOrario.getInfrastruttura().mapArchi().values()) {
            mapArchiLineaColori.put(dal.idArco, mapLineeColori.get(dal.idLinea));
        }
        // Must run before posizionaArchi, because every ArcoInfrastruttura receives
        // sinistraPrevalente in its constructor.
        determinaDirezionePrevalente();
        //Costruisci il grafo in memoria
        inizializzaMapArchiAntiparalleli();
        // posizionaLocalita creates both maps but fills only the locations. Every later step reads
        // mapLocalitaInfrastruttura, and posizionaArchi fills the arc map that it leaves empty.
        posizionaLocalita();
        aggiustaLayoutLocalitaConCoordinate();
        inizializzaAngoliLocalita();
        eliminaIncrociArchiLocalitaConLayoutAutomatico();
        // Arcs are built only after their end locations have layouts, angles and crossing removal.
        // Then every arc's vertices are initialised, and the arc vertices of each location are
        // created last, in that order.
        posizionaArchi();
        resettaVerticiArchi();
        creaVerticiArchiLocalita();
        setUsaBackBuffer(true);
        setTranslucent(true);
    }


    /**
     * Returns the live set, so a caller that modifies it changes the filter directly.
     */
    public Set<Integer> getLineePermesse() {
        return lineePermesse;
    }


    /**
     * Stores the caller's set itself, not a copy.
     */
    public void setLineePermesse(Set<Integer> lineePerm) {
        lineePermesse = lineePerm;
    }


    /**
     * Picks the left or right orientation from arc types, most frequent first. Types are counted
     * over all arcs and the most frequent is tried; if it is missing from the ordered type list or
     * is neither left nor right, it is dropped and the next is tried. Example: 40 arcs of a
     * neither type and 30 of a left type give sinistraPrevalente = true. With no arcs, or no
     * qualifying type, the default applies.
     */
    private void determinaDirezionePrevalente() {
        Map<IDatiTipoDiArco, Integer> contaTipiDiArco = new HashMap<>();
        List<IDatiTipoDiArco> dtdaList = interfacciaOrario.getDatiComuni().getTipiDiArco().getTipiDiArcoOrdinati();
        Map<Integer, DatiArco> mapArco = interfacciaOrario.getInfrastruttura().mapArchi();
        for (Integer idArco : mapArco.keySet()) {
            DatiArco da = mapArco.get(idArco);
            // Null arc entries are skipped and not counted.
            if (da == null) continue;
            if (!contaTipiDiArco.containsKey(da.getTipo())) {
                contaTipiDiArco.put(da.getTipo(), 1);
            } else {
                contaTipiDiArco.put(da.getTipo(), contaTipiDiArco.get(da.getTipo()) + 1);
            }
        }
        // Each pass removes one type, so the loop runs at most once per distinct type.
        while (!contaTipiDiArco.isEmpty()) {
            IDatiTipoDiArco tipoPrevalente = null;
            int contaPrevalente = -1;
            // trova il tipo di arco prevalente
            for (IDatiTipoDiArco tipo : contaTipiDiArco.keySet()) {
                int n = contaTipiDiArco.get(tipo);
                // The comparison is strict, so on equal counts the type met first in HashMap
                // iteration order wins.
                if (n > contaPrevalente) {
                    tipoPrevalente = tipo;
                    contaPrevalente = n;
                }
            }
            if (dtdaList.contains(tipoPrevalente) && tipoPrevalente != null) {
                if (tipoPrevalente.getTipo().isSinistra()) {
                    this.sinistraPrevalente = true;
                    return;
                } else if (tipoPrevalente.getTipo().isDestra()) {
                    this.sinistraPrevalente = false;
                    return;
                }
            }
            // trattiamo solo i casi sinistra e destra
            contaTipiDiArco.remove(tipoPrevalente);
        }
        this.sinistraPrevalente = SINISTRA_PREVALENTE_DEFAULT;
    }


    /**
     * Loads a .geo layout file into this layer. Arc vertices are reset first, so the file is
     * applied over freshly initialised vertices. GestoreXML then applies the file, and arcs and
     * the back buffer are invalidated so the next paint uses the loaded geometry. Returns
     * GestoreXML's log messages; exceptions reach the caller.
     */
    public LinkedList<String> apriFile(String fn) throws Exception {
        resettaVerticiArchi();
        LinkedList<String> messaggiLog = GestoreXML.carica(new File(fn), this);
        invalidaArchi();
        invalidaBackBuffer(false);
        return messaggiLog;
    }


    /**
     * Same as the two-argument form, with errors shown.
     */
    public void apriFile(boolean mostraWarning) {
        apriFile(mostraWarning, false);
    }


    /**
     * Interactive open in four steps: an optional confirmation, a file chooser limited to .geo
     * that starts in the last directory used, a scenario check through GestoreXML.scansiona, then
     * the load. Any exception on this path shows an error dialog, unless nascondiErrori is set, in
     * which case it is ignored.
     */
    public void apriFile(boolean mostraWarning, boolean nascondiErrori) {

        int res;
        if (mostraWarning) {
            res = TrenoOptionPane.showConfirmDialog(pannelloGrafico.getRootPane(), testi.getString("GrafoRete." +
                    "warningAperturaFile"), testi.getString("GrafoRete.warningAperturaFileTitolo"),
                    9, 4);
        } else {
            // Sets res to the value the check below accepts, so skipping the warning goes straight
            // to the chooser.
            res = 11;
        }

        if (res == 11) {
            JFileChooser fileChooser = new JFileChooser();
            try {
                // Reads the "GrafoRete2" map of saved values. The chosen file is stored back in it
                // at the end as the next starting point.
                Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get("GrafoRete2");
                if (valoriSalvati.get("DirectoryApri") != null) {
                    fileChooser.setCurrentDirectory((File) valoriSalvati.get("DirectoryApri"));
                }
                fileChooser.setMultiSelectionEnabled(false);
                //rimuove la voce 'All Files' dalla rappresentazione dei filtri
                fileChooser.setAcceptAllFileFilterUsed(false);
                fileChooser.setFileFilter(new SimpleFilter("geo"));
                if (fileChooser.showDialog(pannelloGrafico.getRootPane(), testi.getString("GrafoRete.apriApproveButton")) ==
                        JFileChooser.APPROVE_OPTION) {
                    String fn = fileChooser.getSelectedFile().getCanonicalPath();
                    // A name without the extension gets ".geo" appended, so "rete" becomes
                    // "rete.geo". "RETE.GEO" is kept as it is, because the test ignores case.
                    if (!fn.toLowerCase().endsWith(".geo")) {
                        fn += ".geo";
                    }
                    //Verificare che il file sia coerente con lo scenario
                    if (!GestoreXML.scansiona(new File(fn), this) && !nascondiErrori) {
                        res = TrenoOptionPane.showConfirmDialog(pannelloGrafico.getRootPane(), testi
                                        .getString("GrafoRete.warningScenarioDiverso"),
                                testi.getString("GrafoRete.warningScenarioDiversoTitolo"),
                                9, 4);
                        if (res != 11) {
                            return;
                        }

                    }
                    LinkedList<String> messaggiLog = apriFile(fn);

                    // Each log message is fed into a new ParserLog in turn. Nothing happens when
                    // the list is empty.
                    if (!messaggiLog.isEmpty()) {
                        ParserLog parserLog = new ParserLog();
                        for (String s : messaggiLog) {
                            parserLog.addEvent(s);
                        }
                    }
                    // Stores the selected file itself, not its folder, as the chooser's next
                    // starting point.
                    valoriSalvati.put("DirectoryApri", fileChooser.getSelectedFile());
                    pannelloGrafico.repaint();
                }
            } catch (Exception ex) {
                if (!nascondiErrori) {
                    TrenoOptionPane.showMessageDialog(pannelloGrafico.getRootPane(), testi.getString("GrafoRete" +
                                    ".erroreCaricamentoGenerico"), testi.getString("GrafoRete" +
                                    ".erroreCaricamentoGenericoTitolo"),
                            2);
                }
            }
        }
    }


    /**
     * Writes the layout to a .geo file through GestoreXML. The chooser appears when chiediFile is
     * true or nothing has been saved yet; otherwise the last path is reused without asking. On
     * success the path is kept in fileName and under UltimoFile, and a confirmation dialog appears
     * only if the chooser was shown. An exception shows the failure dialog; a false result from
     * GestoreXML.salva shows nothing and leaves fileName unchanged.
     */
    public void salva(boolean chiediFile) {
        JFileChooser fileChooser = new JFileChooser();
        try {
            Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get("GrafoRete2");
            if (valoriSalvati.get("UltimoFile") != null) {
                fileChooser.setCurrentDirectory(new File((String) valoriSalvati.get("UltimoFile")));
            }

            // Starts from the remembered path and is replaced only when the chooser is used.
            String fn = fileName;
            if (chiediFile || fileName == null) {
                fileChooser.setMultiSelectionEnabled(false);
                //rimuove la voce 'All Files' dalla rappresentazione dei filtri
                fileChooser.setAcceptAllFileFilterUsed(false);
                fileChooser.setFileFilter(new SimpleFilter("geo"));
                fileChooser.setApproveButtonText(testi.getString("GrafoRete.salvaApproveButton"));
                if (fileChooser.showSaveDialog(pannelloGrafico.getRootPane()) == JFileChooser
                        .APPROVE_OPTION) {
                    fn = fileChooser.getSelectedFile().getCanonicalPath();
                } else {
                    // Cancelling the chooser returns without saving and without any message.
                    return;
                }
            }
            if (!fn.toLowerCase().endsWith(".geo")) {
                fn += ".geo";
            }
            if (GestoreXML.salva(new File(fn), this)) {
                valoriSalvati.put("UltimoFile", fn);

                if (chiediFile || fileName == null) {
                    TrenoOptionPane.showMessageDialog(pannelloGrafico.getRootPane(), testi.getString("GrafoRete" +
                            ".salvataggioEseguito"), testi.getString("GrafoRete" +
                            ".salvataggioEseguitoTitolo"), 3);
                }
                // Updated only after a successful write, so a failed first save keeps asking for a
                // file the next time.
                fileName = fn;
            }
        } catch (Exception ex) {
            TrenoOptionPane.showMessageDialog(pannelloGrafico.getRootPane(), testi.getString("GrafoRete.salvataggioNonEseguito"),
                    testi.getString("GrafoRete.salvataggioNonEseguitoTitolo"),
                    2);
        }
    }


    /**
     * Opens the line editor for the arc's line on a separate thread, while the panel shows a
     * waiting overlay. It returns true at once, before the thread has run, so doppioClick reports
     * the double click as handled. The thread unlocks the panel both when the arc has no line and
     * after the editor is made visible.
     */
    private boolean apriLineaArco(ArcoInfrastruttura a) {
        pannelloGrafico.setInAttesa(true, 0.9, true, testi.getString("GrafoRete.aperturaLinea"));
        new Thread() {
            @Override
            public void run() {
                if (a.da.idLinea == null) {
                    TrenoOptionPane.showMessageDialog(pannelloGrafico.getRootPane(), testi.getString("GrafoRete.arcoSenzaLinea"),
                            testi.getString("GrafoRete.arcoSenzaLineaTitolo"), 2);
                    pannelloGrafico.sblocca();
                    return;
                }
                DatiLinea dl = mapLinee.get(a.da.idLinea);
                // Passes tipoCodice as it stands when the thread runs.
                EditorLinee editorLinea = new EditorLinee(pannelloGrafico.trenoBase, dl.getID(), tipoCodice);
                editorLinea.setVisible(true);
                pannelloGrafico.sblocca();
            }
        }.start();
        return true;
    }


    /**
     * Values below 1000 are shown in metres and larger ones divided by 1000 in kilometres. The
     * value is a double, so 800 gives "800.0 m" and 4000 gives "4.0 km".
     */
    private String getDescrizioneDistanza(double metri) {
        return metri < 1000 ? (metri + " m") : ((metri / 1000) + " km");
    }

    /**
     * Cancels the coordinate lookup: the flag makes ricavaCoordinateLocalitaDaInternet return at
     * its next loop check, and the recorded thread is interrupted. Any exception from interrupt is
     * swallowed, including the NullPointerException when no lookup has ever run, so the panel is
     * unlocked in every case.
     */
    @Override
    public void annullaTask() {
        taskRicavaCoordinateAnnullato = true;
        try {
            threadAnnullabile.interrupt();
        } catch (Exception e) {
        }

        pannelloGrafico.sblocca();
    }


    /**
     * Converts the panel's top-left and bottom-right corners to latitude and longitude. The
     * resulting box describes the area on screen and narrows the coordinate lookup.
     */
    private BoundingBox getBoundingBoxVisibile() {
        EastNorthing enAltoSx = getEastNorthingFromPointOnPanel(new Point2D.Double());
        EastNorthing enBassoDx = getEastNorthingFromPointOnPanel(new Point2D.Double(pannelloGrafico.getWidth(),
                pannelloGrafico.getHeight()));
        BoundingBox bb = new BoundingBox();
        bb.north = getLatitudine(enAltoSx);
        bb.west = getLongitudine(enAltoSx);
        bb.south = getLatitudine(enBassoDx);
        bb.east = getLongitudine(enBassoDx);
        return bb;
    }


    /**
     * Attiva o disattiva l'evidenziazione delle stazioni
     */
    public void evidenziaStazioni(boolean evidenzia) {
        evidenziaStazioni = evidenzia;
    }


    boolean isEvidenziaStazioni() {
        return evidenziaStazioni;
    }


    /**
     * Arc colouring modes. The train highlighting methods below colour arcs and locations only in
     * STANDARD.
     */
    public enum TipoColoreArchi {
        NO_COLORI, COLORI_LINEE, COLORI_TIPO_ARCO, STANDARD;
    }

    private TipoColoreArchi tipoColoreArchi = TipoColoreArchi.STANDARD;
    /**
     * Trains added by aggiungiTreno, keyed by the id it returned. A train is drawn only once it is
     * placed on an arc that is currently visible.
     */
    protected Map<Integer, TrenoInfrastruttura> mapTreniInfrastrutturaInseriti = new HashMap<>();
    /**
     * Next train id. It only increases, so the ids of removed trains are never reused.
     */
    private int idNuovoTrenoInfrastruttura = 0;


    //  Generatore di colori pastello: mischia un colore casuale con il bianco
    //  Questo metodo viene usato per impostare i colori di default delle linee
    public Color getColorePastello() {
        // Averages each random channel (0 to 255) with the 255 of white, so every channel ends up
        // between 127 and 255 and the colour is light. Example: red 100, green 0 and blue 255 give
        // (177, 127, 255).
        Color mix = Color.WHITE;
        Random random = new Random();
        int red = random.nextInt(256);
        int green = random.nextInt(256);
        int blue = random.nextInt(256);

        // Mischia il colore casuale con il colore "mischiato"
        if (mix != null) {
            red = (red + mix.getRed()) / 2;
            green = (green + mix.getGreen()) / 2;
            blue = (blue + mix.getBlue()) / 2;
        }

        return new Color(red, green, blue);
    }


    public Set<IDatiTipoDiLocalita> getTipiLocalitaPermessi() {
        return tipiLocalitaPermessi;
    }


    /**
     * Ritorna i LoadFactor delle localita' visualizzate
     */
    public Set<IDatiStationLoadFactor> getStationLoadFactorPermessi() {
        // Live set. The setter below refills it in place, so references obtained here see later
        // changes.
        return stationLoadFactorPermessi;
    }


    /**
     * Filtra la visualizzazione
     * di localita' con certi LoadFactor
     *
     * @param dslfColl lista dei LF di cui si vogliono mostrare le localita'
     */
    public void setStationLoadFactorPermessi(Collection<IDatiStationLoadFactor> dslfColl) {
        // The set is cleared and refilled rather than replaced, so references returned earlier by
        // the getter stay in step. An empty collection hides every location label and stops
        // locations from being hovered.
        stationLoadFactorPermessi.clear();
        stationLoadFactorPermessi.addAll(dslfColl);
    }


    public Set<Integer> getIDTipiLocalitaPermessi() {
        // Builds a new set of type ids, so changes to the result do not affect the filter.
        Set<Integer> ret = new HashSet<>();
        for (IDatiTipoDiLocalita dtdl : tipiLocalitaPermessi) {
            ret.add(dtdl.getID());
        }
        return ret;
    }


    /**
     * Definisce i tipi di localita' che possono essere visualizzati.
     */
    public void setTipiLocalitaPermessi(Set<IDatiTipoDiLocalita> tipiLocalitaPermessi) {
        // Takes the caller's set itself, so later changes the caller makes to it change what the
        // next repaint draws.
        this.tipiLocalitaPermessi = tipiLocalitaPermessi;
        invalidaBackBuffer();
    }


    /**
     * Filtra i tipi di localita' ammessi con quelli presenti nel parametro
     *
     * @param setTipiLocPermessi - id dei tipi di localita da permettere
     */
    public void filtraIDTipiLocalitaPermessi(Set<Integer> setTipiLocPermessi) {
        // Removes through the iterator, the way a HashSet can shrink while it is walked without a
        // ConcurrentModificationException. This only narrows the set: ids that are not already
        // permitted are never added.
        Iterator<IDatiTipoDiLocalita> iDTDL = tipiLocalitaPermessi.iterator();
        while (iDTDL.hasNext()) {
            if (!setTipiLocPermessi.contains(iDTDL.next().getID())) {
                iDTDL.remove();
            }
        }
        invalidaBackBuffer();
    }


    /**
     * Aggiunge un tipo di localita' ai tipi ammessi per la visualizzazione
     *
     * @param tipo - tipo da ammettere
     */
    public void aggiungiTipoLocalitaPermessa(IDatiTipoDiLocalita tipo) {
        tipiLocalitaPermessi.add(tipo);
    }


    /**
     * Rimuove un tipo di localita' dai tipi ammessi per la visualizzazione
     *
     * @param tipo - tipo da rimuovere
     */
    public void rimuoviTipoLocalitaPermessa(IDatiTipoDiLocalita tipo) {
        tipiLocalitaPermessi.remove(tipo);
    }


    /**
     * Stored as a Double so that the getter returns it instead of the predefined value. Every
     * built arc is updated, then arcs and the back buffer are invalidated so the next paint
     * rebuilds them.
     */
    public void setInterdistanzaArchiDoppi(float f) {
        interdistanzaArchiDoppi = (double) f;
        for (ArcoInfrastruttura ai : mapArchiInfrastruttura.values()) {
            ai.setInterdistanzaArchiDoppi(interdistanzaArchiDoppi);
        }
        invalidaArchi();
        invalidaBackBuffer(false);
    }


    /**
     * Same pattern as setInterdistanzaArchiDoppi, for the spacing of simple arcs.
     */
    public void setInterdistanzaArchiSemplici(float f) {
        interdistanzaArchiSingoli = (double) f;
        for (ArcoInfrastruttura ai : mapArchiInfrastruttura.values()) {
            ai.setInterdistanzaArchiSemplici(interdistanzaArchiSingoli);
        }
        invalidaArchi();
        invalidaBackBuffer(false);
    }


    /**
     * Same pattern for the thickness of all arcs. setSpessoreArco below changes a single arc.
     */
    public void setSpessoreArchi(float f) {
        spessoreArchi = (double) f;
        for (ArcoInfrastruttura ai : mapArchiInfrastruttura.values()) {
            ai.setSpessore(spessoreArchi);
        }
        invalidaArchi();
        invalidaBackBuffer(false);
    }


    public boolean isArchiAltaQualita() {
        return isArchiAltaQualita;
    }


    /**
     * Invalidates every arc as well as the back buffer, like the other arc settings.
     */
    public void setArchiAltaQualita(boolean isArchiAltaQualita) {
        this.isArchiAltaQualita = isArchiAltaQualita;
        invalidaArchi();
        invalidaBackBuffer(false);
    }


    /**
     * Only the flag changes; disegna reads it at the next paint.
     */
    public void setMostraEtichetteAggiuntive(boolean b) {
        mostraEtichetteAggiuntive = b;
    }


    /**
     * Applies the scale to every location's main label, to every additional label that exists, and
     * to both labels of every built arc where present. Only the back buffer is invalidated
     * afterwards.
     */
    public void setScalaFont(double d) {
        for (LocalitaInfrastruttura li : mapLocalitaInfrastruttura.values()) {
            li.eli.setScalaFont(d);
        }
        for (LocalitaInfrastruttura li : mapLocalitaInfrastruttura.values()) {
            if (li.eliDescrizioneAggiuntiva != null) {
                li.eliDescrizioneAggiuntiva.setScalaFont(d);
            }
        }
        for (ArcoInfrastruttura ai : mapArchiInfrastruttura.values()) {
            if (ai.etichettaDiretta != null) {
                ai.etichettaDiretta.setScalaFont(d);
            }
            if (ai.etichettaInversa != null) {
                ai.etichettaInversa.setScalaFont(d);
            }
        }
        invalidaBackBuffer(false);
    }


    /**
     * Cambia per tutti gli oggetti grafici (le etichette in particolare) il tipo di font da usare
     *
     * @param fontFamily
     */
    public void setFontFamily(String fontFamily) {

        // Same walk as setScalaFont: every main location label, then additional labels where
        // present, then direct and inverse arc labels where present.
        for (LocalitaInfrastruttura li : mapLocalitaInfrastruttura.values()) {
            li.eli.setFontFamily(fontFamily);
        }
        for (LocalitaInfrastruttura li : mapLocalitaInfrastruttura.values()) {
            if (li.eliDescrizioneAggiuntiva != null) {
                li.eliDescrizioneAggiuntiva.setFontFamily(fontFamily);
            }
        }
        for (ArcoInfrastruttura ai : mapArchiInfrastruttura.values()) {
            if (ai.etichettaDiretta != null) {
                ai.etichettaDiretta.setFontFamily(fontFamily);
            }
            if (ai.etichettaInversa != null) {
                ai.etichettaInversa.setFontFamily(fontFamily);
            }
        }

        invalidaBackBuffer(false);

    }


    /**
     * Returns ArcoInfrastruttura.SPESSORE_PREDEFINITO until setSpessoreArchi stores a value, then
     * that value.
     */
    double getSpessoreArchi() {
        if (spessoreArchi == null) {
            return ArcoInfrastruttura.SPESSORE_PREDEFINITO;
        }
        return spessoreArchi;
    }


    /**
     * Same null-means-default rule as getSpessoreArchi.
     */
    double getInterdistanzaArchiSingoli() {
        if (interdistanzaArchiSingoli == null) {
            return ArcoInfrastruttura.INTERDISTANZA_PREDEFINITA_ARCHI_SEMPLICI;
        }
        return interdistanzaArchiSingoli;
    }


    /**
     * Same null-means-default rule, for the spacing of double arcs.
     */
    double getInterdistanzaArchiDoppi() {
        if (interdistanzaArchiDoppi == null) {
            return ArcoInfrastruttura.INTERDISTANZA_PREDEFINITA_ARCHI_DOPPI;
        }
        return interdistanzaArchiDoppi;
    }


    /**
     * Only FSB arcs are invalidated, matching the field's documentation about simple arcs that
     * share a station track.
     */
    void setLineaSingolaArchiSemplici(boolean selected) {
        lineaSingolaArchiSemplici = selected;
        for (ArcoInfrastruttura ai : mapArchiInfrastruttura.values()) {
            if (isArcoFSB(ai.da)) {
                ai.invalida();
            }
        }
        invalidaBackBuffer(false);

    }


    /**
     * Arcs are invalidated together with the back buffer. setLockDimensioniEtichette below
     * invalidates only the back buffer.
     */
    public void setLockDimensioniArchi(boolean selected) {
        lockDimensioniArchi = selected;
        invalidaArchi();
        invalidaBackBuffer(false);
    }


    public void setLockDimensioniEtichette(boolean selected) {
        lockDimensioniEtichette = selected;
        invalidaBackBuffer(false);
    }


    /**
     * Centra la vista sulle localita presenti
     */
    void centraVistaConZoom() {

        Double x = null;//somma delle x delle localita
        Double y = null;//somma delle y delle localita
        Double maxX = null;
        Double maxY = null;
        Double minX = null;
        Double minY = null;

        //calcola i limiti delle localita' con coordinate
        int k = 0;
        // Only locations with coordinates count. The first one sets the bounds and each later one
        // widens them. k counts them, so when none has coordinates the view is left untouched.
        for (LocalitaInfrastruttura li : mapLocalitaInfrastruttura.values()) {
            if (li.en == null) {
                continue;
            }
            if (x == null) {
                x = 0d;
            }
            if (y == null) {
                y = 0d;
            }

            if (maxX == null) {
                maxX = li.en.getX();
            }
            if (maxY == null) {
                maxY = li.en.getY();
            }
            if (minX == null) {
                minX = li.en.getX();
            }
            if (minY == null) {
                minY = li.en.getY();
            }
            x += li.en.getX();
            y += li.en.getY();

            maxX = Math.max(maxX, li.en.getX());
            minX = Math.min(minX, li.en.getX());
            maxY = Math.max(maxY, li.en.getY());
            minY = Math.min(minY, li.en.getY());

            k++;
        }
        if (k > 0) {

            //determina il centro dei nodi
            EastNorthing en = new EastNorthing((maxX + minX) / 2, (maxY + minY) / 2);
            // The centre is the middle of the bounding box, not the average of the positions.
            // distanza is the longer side of the box; a single location, or several at one point,
            // gives 0, and then the view is only centred without zooming.
            double distanza = Math.max(Math.abs(maxX - minX), Math.abs(maxY - minY));

            if (distanza > 0) {
                // EastNorthing che si vede in alto a sinistra del pannello
                EastNorthing enAltoSx = getEastNorthingFromPointOnPanel(new Point2D.Double(0, 0));
                // EastNorthing che si vede in basso a destra del pannello
                EastNorthing enBassoDx = getEastNorthingFromPointOnPanel(new Point2D.Double(pannelloGrafico.getWidth(),
                        pannelloGrafico.getHeight()));

                // uso la differenza,
                // perche' non sono sicuro che le variazioni siano sempre con segno positivo
                double deltaXPrima = Math.abs(enAltoSx.getX() - enBassoDx.getX());
                double deltaYPrima = Math.abs(enAltoSx.getY() - enBassoDx.getY());
                // The box plus a fixed 300000 margin on each axis is compared with what the panel
                // shows now, and dividing the scale by the larger ratio makes both axes fit.
                // Example: a visible span of 1,000,000 by 600,000 and a box of 1,700,000 by
                // 300,000 give ratios 2.0 and 1.0, so the scale is halved.
                double deltaXDopo = Math.abs(maxX - minX) + 300000;  // lascia un bordino
                double deltaYDopo = Math.abs(maxY - minY) + 300000;
                try {
                    double ratioX = deltaXDopo / deltaXPrima;
                    double ratioY = deltaYDopo / deltaYPrima;
                    layerGeografico.setScala(layerGeografico.getScalaX() / Math.max(ratioX, ratioY));
                    // Copies the new geographic scale into this layer, which also invalidates
                    // every arc.
                    setScala(layerGeografico.getScalaX());
                } catch (Exception e) {

                }
            }
            centraSu(en);

            pannelloGrafico.repaint();
        }
    }


    /**
     * Finds a location by any of its descriptions, ignoring case, in three passes that get less
     * strict: exact match, then prefix, then substring. A pass succeeds only on a location that is
     * in this layer and has coordinates; a match without coordinates is kept in li but the search
     * goes on. If "ro" equals no description, the prefix pass can match "Roma". When found, both
     * layers go to scale 0.1 and the view is centred on it; otherwise nothing changes.
     */
    public void centraSuLocalita(String s) {
        LocalitaInfrastruttura li = null;
        boolean trovato = false;
        for (DatiLocalita dl : interfacciaOrario.getInfrastruttura().mapLocalita().values()) {
            if (trovato) {
                break;
            }
            for (String s2 : dl.mappaDescrizioni.values()) {
                if (s2.toLowerCase().equals(s.toLowerCase())) {
                    if (mapLocalitaInfrastruttura.containsKey(dl.idLocalita)) {
                        li = mapLocalitaInfrastruttura.get(dl.idLocalita);
                        if (li.en != null) {
                            trovato = true;
                        }
                        // Leaves only the loop over this location's descriptions. The outer loop
                        // moves on to the next location unless trovato was set.
                        break;
                    }
                }
            }
        }
        for (DatiLocalita dl : interfacciaOrario.getInfrastruttura().mapLocalita().values()) {
            if (trovato) {
                break;
            }
            for (String s2 : dl.mappaDescrizioni.values()) {
                if (s2.toLowerCase().startsWith(s.toLowerCase())) {
                    if (mapLocalitaInfrastruttura.containsKey(dl.idLocalita)) {
                        li = mapLocalitaInfrastruttura.get(dl.idLocalita);
                        if (li.en != null) {
                            trovato = true;
                        }
                        break;
                    }
                }
            }
        }
        for (DatiLocalita dl : interfacciaOrario.getInfrastruttura().mapLocalita().values()) {
            if (trovato) {
                break;
            }
            for (String s2 : dl.mappaDescrizioni.values()) {
                if (s2.toLowerCase().contains(s.toLowerCase())) {
                    if (mapLocalitaInfrastruttura.containsKey(dl.idLocalita)) {
                        li = mapLocalitaInfrastruttura.get(dl.idLocalita);
                        if (li.en != null) {
                            trovato = true;
                        }
                        break;
                    }
                }
            }
        }
        if (trovato) {
            layerGeografico.setScala(0.1);
            setScala(0.1);
            centraSu(li.en);
            pannelloGrafico.repaint();
        }
    }


    //	Centra il panel ( la vista ) sull'EastNorthing delle coordinate in input
    protected void centraSu(double latitudine, double longitudine) {
        // Converts the degrees to easting-northing first, through getEastNorthing.
        centraSu(getEastNorthing(latitudine, longitudine));
    }


    /**
     * Centra il panel ( la vista ) sull'EastNorthing  in ingresso
     */
    protected void centraSu(EastNorthing en) {
        // After the geographic layer moves, every arc and the back buffer are invalidated so that
        // the next paint recomputes them.
        layerGeografico.centraSu(en);
        invalidaArchi();
        invalidaBackBuffer(false);
    }


    /**
     * Replaces the selection with every location that has coordinates. Arcs, vertices and labels
     * are not selected.
     */
    @Override
    public Collection<OggettoGrafico> selezionaTutto() {
        Set<OggettoGrafico> res = new HashSet<>();
        clearOggettiSelezionati();
        for (LocalitaInfrastruttura li : mapLocalitaInfrastruttura.values()) {
            if (li.en != null) {
                res.add(li);
                addOggettoSelezionato(li);
            }
        }
        return res;
    }


    /**
     * Runs in the constructor only after every arc has been built, so each location sees all of
     * its arcs.
     */
    private void creaVerticiArchiLocalita() {
        for (LocalitaInfrastruttura li : mapLocalitaInfrastruttura.values()) {
            li.creaVerticiArchi();
        }
    }


    /**
     * Evidenzia a colori tutti gli archi contenuti nell'insieme
     */
    public void coloraArchiAttraversatiDaTreni(Set<Integer> setArchi) {
        // Acts only in STANDARD mode: every arc colour is reset to null, then each arc in the set
        // that was built turns red. Ids of arcs that were not built are ignored. In any other mode
        // the call does nothing.
        if (tipoColoreArchi == TipoColoreArchi.STANDARD) {
            for (ArcoInfrastruttura ai : mapArchiInfrastruttura.values()) {
                ai.setColore(null);
            }
            for (int idArco : setArchi) {
                if (mapArchiInfrastruttura.containsKey(idArco)) {
                    mapArchiInfrastruttura.get(idArco).setColore(Color.RED);
                }
            }
        }
    }


    /**
     * Evidenzia a colori tutte le localita' contenute nell'insieme
     */
    void coloraLocalitaAttraversateDaTreni(Set<Integer> setLocalita) {
        // Same rule for locations: only in STANDARD mode are all colours reset and the listed
        // locations turned red.
        if (tipoColoreArchi == TipoColoreArchi.STANDARD) {
            for (LocalitaInfrastruttura li : mapLocalitaInfrastruttura.values()) {
                li.setColore(null);
            }
            for (int idLocalita : setLocalita) {
                if (mapLocalitaInfrastruttura.containsKey(idLocalita)) {
                    LocalitaInfrastruttura li = mapLocalitaInfrastruttura.get(idLocalita);
                    li.setColore(Color.RED);
                }
            }
        }
    }


    public void centraVistaSuLocalitaPresenti() {
        centraVistaConZoom();
    }


    /**
     * Re-initialises the vertices of every built arc. It runs at construction and before a file is
     * loaded.
     */
    public void resettaVerticiArchi() {
        for (ArcoInfrastruttura ai : mapArchiInfrastruttura.values()) {
            ai.inizializzaVertici();
        }
    }


    /**
     * Converts the panel point to easting-northing and delegates. A null name is ignored.
     */
    void posizionaLocalitaSenzaCoordinate(String str, Point p) {
        if (str == null)
            return;
        EastNorthing en = getEastNorthingFromPointOnPanel(new Point2D.Double(p.x, p.y));
        posizionaLocalitaSenzaCoordinate(str, en);
    }


    void posizionaLocalitaSenzaCoordinate(String str, EastNorthing en) {
        if (str == null)
            return;
        // The name must be a key of mapLocalitaSenzaCoordinate, compared ignoring case; unknown
        // names are ignored. That map is filled only by setTipoCodice, so no location can be
        // placed by name before that call.
        if (mapLocalitaSenzaCoordinate.containsKey(str)) {
            LocalitaInfrastruttura li = mapLocalitaSenzaCoordinate.get(str);
            posizionaLocalitaSenzaCoordinate(li, en);
        }
    }


    /**
     * Gives li a manual position and queues it for salvaCoordinate. Every arc touching li whose
     * two ends now have coordinates gets a new ArcoInfrastruttura, replacing any earlier one with
     * the same id. For each such arc, both ends recalculate their layout, automatic layouts are
     * rebuilt, the arc's vertices are initialised, and automatic layouts are rebuilt again. Keep
     * this order when changing the method.
     */
    void posizionaLocalitaSenzaCoordinate(LocalitaInfrastruttura li, EastNorthing en) {
        li.en = en;

        //La posizione non e' piu' calcolata automaticamente
        li.setCoordinateCalcolate(false);

        localitaInfrastrutturaModificate.add(li);

        //Costruisce tutti gli archi in questione
        for (DatiArco da : interfacciaOrario.getInfrastruttura().mapArchi().values()) {
            if (da.idLocalitaProvenienza == li.dl.idLocalita || da.idLocalitaDestinazione == li.dl.idLocalita) {
                LocalitaInfrastruttura liProvenienza = mapLocalitaInfrastruttura.get(da.idLocalitaProvenienza);
                LocalitaInfrastruttura liDestinazione = mapLocalitaInfrastruttura.get(da.idLocalitaDestinazione);
                // Arcs whose other end still has no coordinates are skipped. They are built when
                // that end is placed through this method.
                if (liProvenienza.en != null && liDestinazione.en != null) {
                    ArcoInfrastruttura ai = new ArcoInfrastruttura(interfacciaOrario, this, da,
                            this.sinistraPrevalente, null);
                    mapArchiInfrastruttura.put(da.idArco, ai);
                    liProvenienza.ricalcolaLayout();
                    liDestinazione.ricalcolaLayout();
                    //Se i nodi hanno un layout automatico, devono essere ricalcolati
                    if (liProvenienza.isLayoutGeneratoAutomaticamente()) {
                        liProvenienza.costruisciLayout();
                    }
                    if (liDestinazione.isLayoutGeneratoAutomaticamente()) {
                        liDestinazione.costruisciLayout();
                    }
                    ai.inizializzaVertici();
                    if (liProvenienza.isLayoutGeneratoAutomaticamente()) {
                        liProvenienza.costruisciLayout();
                    }
                    if (liDestinazione.isLayoutGeneratoAutomaticamente()) {
                        liDestinazione.costruisciLayout();
                    }
                }
            }
        }

        invalidaBackBuffer(false);
        pannelloGrafico.repaint();
    }


    /**
     * Resets the line filter to all lines with a new set, so sets returned earlier by
     * getLineePermesse are no longer the live one.
     */
    public void mostraTutteLeLinee() {
        lineePermesse = new HashSet<>(mapLinee.keySet());
    }


    /**
     * The argument is ignored: the layer always takes the geographic layer's current scale, so the
     * two stay in step, and every arc is invalidated.
     */
    @Override
    protected void setScala(double scala) {
        super.setScala(layerGeografico.getScalaX());

        invalidaArchi();
    }


    /**
     * Same for the two-axis form, which takes both scales from the geographic layer.
     */
    @Override
    public void setScala(double scalaX, double scalaY) {
        super.setScala(layerGeografico.getScalaX(), layerGeografico.getScalaY());

        invalidaArchi();
    }


    /**
     * Arcs use the layer's horizontal scale.
     */
    public double getScalaArchi() {
        return getScalaX();
    }


    /**
     * Calcola la distanza approssimativa (in metri) misurata sulla diagonale del pannello
     * Da usare per disegnare l'indicatore di scala grafico sui pannelli
     */
    double calcolaDistanzaMetriDiagonalePannello() {
        // Converts the two opposite panel corners to latitude and longitude, then measures the
        // great-circle distance between them with the haversine formula on a sphere of radius
        // 6371000 m.
        EastNorthing en1 = getEastNorthingFromPointOnPanel(new Point2D.Double(0, 0));
        EastNorthing en2 = getEastNorthingFromPointOnPanel(new Point2D.Double(pannelloGrafico.getWidth(),
                pannelloGrafico.getHeight()));

        double lat1 = getLatitudine(en1);
        double lon1 = getLongitudine(en1);
        double lat2 = getLatitudine(en2);
        double lon2 = getLongitudine(en2);

        final double r = 6371000;   //raggio della terra in metri
        double lat1Rad = Math.toRadians(lat1);
        double lat2Rad = Math.toRadians(lat2);
        double deltaLatRad = Math.toRadians(lat2 - lat1);
        double deltaLonRad = Math.toRadians(lon2 - lon1);
        // emisenoverso is the haversine of the central angle. atan2 of its square root and of the
        // square root of its complement gives half that angle, and the result is 2·r times it.
        // Example: corners one degree of latitude apart on the same meridian give about 111 km.
        double emisenoverso = (Math.pow(Math.sin(deltaLatRad / 2), 2) + Math.cos(lat1Rad) * Math.cos
                (lat2Rad) * (Math.pow(Math.sin(deltaLonRad / 2), 2)));
        return 2 * r * Math.atan2(Math.sqrt(emisenoverso), Math.sqrt(1 - emisenoverso));
    }


    /**
     * Calcola un segmento da usare per disegnare l'indicatore di scala grafico sui pannelli
     * La x e' la lunghezza del segmento in pixel, y e' la distanza 'metrica' corrispondente
     *
     * @return un Point2D dove la x e' il numero di pixel da usare per disegnare il segmento,
     * la y e' la lunghezza del segmento 'metrica' nel territorio
     */
    Point2D.Double calcolaSegmentoDistanza() {
        // Starts at (0, 0), which is what comes back when no segment fits.
        Point2D.Double res = new Point2D.Double();
        double diagonale = Math.sqrt(Math.pow(pannelloGrafico.getWidth(), 2) + Math.pow
                (pannelloGrafico.getHeight(), 2));
        double metriDiagonale = calcolaDistanzaMetriDiagonalePannello();
        // ratio is pixels per metre along the diagonal. The round distances are tried from largest
        // to smallest, and the first one drawn shorter than 100 pixels is used. Example: a 1000 px
        // diagonal covering 50000 m gives 0.02 px/m; 5000 m would be exactly 100 px, which is not
        // below 100, so 4000 m at 80 px is chosen.
        if (metriDiagonale > 0) {
            double ratio = diagonale / metriDiagonale;
            double[] metri = new double[]{8000000, 5000000, 4000000, 2000000, 1000000, 800000, 500000, 400000,
                    200000, 100000, 80000, 50000, 40000, 20000, 10000, 8000, 5000, 4000, 2000, 1000, 800, 500,
                    400, 200, 100, 80, 50, 40, 20, 10, 8, 5, 4, 2, 1};
            for (int i = 0; i < metri.length; i++) {
                if (ratio * metri[i] < 100) {
                    res.x = ratio * metri[i];
                    res.y = metri[i];
                    return res;
                }
            }
        }
        return res;
    }


    /**
     * Paints in the panel's initial transform. The visible sets are refreshed, then come arcs,
     * locations, arc labels when enabled, and last the location labels, so all labels lie on top
     * of the shapes. Location labels appear only for permitted types and load factors. When
     * exporting, trains placed on visible arcs and the scale indicator are added too; during
     * normal display disegnaOggettiHoverOSelezionati draws them instead.
     */
    @Override
    public void disegna(Graphics2D g2d) {
        AffineTransform at = g2d.getTransform();
        g2d.setTransform(pannelloGrafico.getTrasformataIniziale());

        g2d.setColor(new Color(255, 255, 0, 200));

        aggiornaLocalitaVisibili();
        aggiornaArchiVisibili();

        for (ArcoInfrastruttura ai : archiVisibili) {
            ai.disegna(g2d, Defaults.TipoRappresentazione.STANDARD);
        }

        for (LocalitaInfrastruttura li : localitaVisibili) {
            li.disegna(g2d, Defaults.TipoRappresentazione.STANDARD);
        }

        if (mostraEtichetteAggiuntive) {
            for (ArcoInfrastruttura ai : archiVisibili) {
                ai.disegnaEtichette(g2d, Defaults.TipoRappresentazione.STANDARD);
            }
        }

        for (LocalitaInfrastruttura li : localitaVisibili) {
            //Solo se il tipo e il load factor della localita' sono permessi
            if (tipiLocalitaPermessi.contains(li.dl.getTipo()) &&
                    stationLoadFactorPermessi.contains(li.dl.getStationLoadFactor())) {
                li.disegnaEtichette(g2d, Defaults.TipoRappresentazione.STANDARD);
            }
        }

        // in esportazione disegna anche i treni inseriti e l'indicatore di distanza
        if (pannelloGrafico.isExporting()) {
            //disegna i treni inseriti
            for (TrenoInfrastruttura ti : mapTreniInfrastrutturaInseriti.values()) {
                if (ti.ai != null) {
                    if (archiVisibili.contains(ti.ai)) {
                        ti.disegna(g2d, Defaults.TipoRappresentazione.STANDARD);
                    }
                }
            }
            disegnaIndicatoreDistanza(g2d);
        }

        // Restores the caller's transform, so the layers painted afterwards are unaffected.
        g2d.setTransform(at);
    }


    /**
     * A location is visible when it has coordinates, lies between getENAltoSX and getENBassoDX,
     * and is connected to visible lines. A location whose position was computed also needs
     * mostraLocalitaSenzaCoordinate to be true. A new set replaces the old one on every call.
     */
    protected void aggiornaLocalitaVisibili() {
        EastNorthing enAltoSX = getENAltoSX();
        EastNorthing enBassoDX = getENBassoDX();

        localitaVisibili = new HashSet<>();

        for (LocalitaInfrastruttura li : mapLocalitaInfrastruttura.values()) {
            if (li.en != null && (!li.isCoordinateCalcolate() || mostraLocalitaSenzaCoordinate)
                    && isDentro(enAltoSX, enBassoDX, li.en) && li.isCollegatoALineeVisibili()) {
                localitaVisibili.add(li);
            }
        }


    }


    /**
     * Rebuilds the name index of locations without coordinates from their descriptions under the
     * current code type. The map ignores case, so of two descriptions that differ only in case,
     * only the location met later is kept. Locations with a null description are left out.
     */
    protected void aggiornaLocalitaSenzaCoordinate() {
        mapLocalitaSenzaCoordinate.clear();
        for (LocalitaInfrastruttura li : mapLocalitaInfrastruttura.values()) {
            if (li.en == null) {
                String descr = li.dl.getDescrizione(tipoCodice);
                if (descr != null) {
                    mapLocalitaSenzaCoordinate.put(descr, li);
                }
            }
        }

    }


    /**
     * Lists names in the case-insensitive order of the map. A location is kept only if its type
     * and load factor are permitted and at least one of its arcs is on a permitted line; the break
     * adds each name once. The result is a new LinkedList.
     */
    public List<String> getListaLocalitaSenzaCoordinate() {
        List<String> lista = new ArrayList<>();
        for (Map.Entry<String, LocalitaInfrastruttura> entry : mapLocalitaSenzaCoordinate.entrySet()) {
            String nomeLocalita = entry.getKey();
            LocalitaInfrastruttura localitaInfrastruttura = entry.getValue();
            if (tipiLocalitaPermessi.contains(localitaInfrastruttura.dl.getTipo()) &&
                    stationLoadFactorPermessi.contains(localitaInfrastruttura.dl.getStationLoadFactor())) {
                for (DatiArco arco : localitaInfrastruttura.mapArchi.values()) {
                    if (lineePermesse.contains(arco.idLinea)) {
                        lista.add(nomeLocalita);
                        break;
                    }
                }
            }
        }
        return new LinkedList<>(lista);
    }


    /**
     * Refreshes the visible arcs first, so the result follows the current view rather than the
     * last paint.
     */
    public Set<Integer> getIdArchiVisibili() {
        aggiornaArchiVisibili();
        Set<Integer> res = new HashSet<>();
        for (ArcoInfrastruttura ai : archiVisibili) {
            res.add(ai.da.idArco);
        }
        return res;
    }


    /**
     * Visibility is tested against the panel rectangle from (0, 0) to its width and height. When
     * computed locations are hidden, an arc also needs both of its end locations to have real, not
     * computed, coordinates.
     */
    void aggiornaArchiVisibili() {

        Dimension dim = getDimensioniPannello();

        archiVisibili = new HashSet<>();

        Rectangle2D.Double r2dVisibile = new Rectangle2D.Double(0, 0, dim.width, dim.height);

        if (mostraLocalitaSenzaCoordinate) {
            for (ArcoInfrastruttura ai : mapArchiInfrastruttura.values()) {
                if (ai.isVisibile(r2dVisibile)) {
                    archiVisibili.add(ai);
                }
            }
        } else {
            for (ArcoInfrastruttura ai : mapArchiInfrastruttura.values()) {
                LocalitaInfrastruttura liProvenienza = mapLocalitaInfrastruttura.get(ai.da.idLocalitaProvenienza);
                LocalitaInfrastruttura liDestinazione = mapLocalitaInfrastruttura.get(ai.da.idLocalitaDestinazione);
                if (!liProvenienza.isCoordinateCalcolate() && !liDestinazione.isCoordinateCalcolate()) {
                    if (ai.isVisibile(r2dVisibile)) {
                        archiVisibili.add(ai);
                    }
                }
            }
        }

    }


    /**
     * Ritorna il set di oggetti che vengono selezionati mediante un rettangolo
     *
     * @param rettangoloSelezione               - rettangolo usato per selezionare
     * @param contenutoCompletamente - se true, vengono selezionati gli oggetti completamente contenuti nel rettangolo
     */
    @Override
    public Collection<OggettoGrafico> selezionaArea(Rectangle2D.Double rettangoloSelezione, boolean contenutoCompletamente) {
        // Adds to the current selection without clearing it. For each visible location its labels
        // are tested first; if the location shape itself matches, its labels are taken out again
        // and the location is selected in their place. Intermediate arc vertices, except the first
        // and last of each arc, are collected but added only if the selection is still empty at
        // the end, so a rectangle that catches anything else never picks vertices.
        for (LocalitaInfrastruttura li : localitaVisibili) {
            //Aggiungi le etichette
            if ((contenutoCompletamente && li.eli.contenutoInRettangolo(rettangoloSelezione)) ||
                    (!contenutoCompletamente && li.eli.intersecaRettangolo(rettangoloSelezione))) {
                addOggettoSelezionato(li.eli);
            }
            if (li.eliDescrizioneAggiuntiva != null) {
                if ((contenutoCompletamente && li.eliDescrizioneAggiuntiva.contenutoInRettangolo(rettangoloSelezione)) ||
                        (!contenutoCompletamente && li.eliDescrizioneAggiuntiva.intersecaRettangolo(rettangoloSelezione))) {
                    addOggettoSelezionato(li.eliDescrizioneAggiuntiva);
                }
            }
            //Aggiungi localita
            if ((contenutoCompletamente && li.contenutoInRettangolo(rettangoloSelezione)) ||
                    (!contenutoCompletamente && li.intersecaRettangolo(rettangoloSelezione))) {
                if (getOggettiSelezionati().contains(li.eli)) {
                    removeOggettoSelezionato(li.eli);
                }
                if (li.eliDescrizioneAggiuntiva != null) {
                    if (getOggettiSelezionati().contains(li.eliDescrizioneAggiuntiva)) {
                        removeOggettoSelezionato(li.eliDescrizioneAggiuntiva);
                    }
                }
                addOggettoSelezionato(li);
            }
        }
        Set<VerticeArcoInfrastruttura> verticiArcoSelezionati = new HashSet<>();
        for (ArcoInfrastruttura ai : archiVisibili) {
            for (VerticeArcoInfrastruttura v : ai.verticiIntermedi) {
                // Skips the first and last entries, just as updateOggettiHover tests only indexes
                // 1 to size minus 2.
                if (!ai.verticiIntermedi.isEmpty() && v != ai.verticiIntermedi.getFirst() && v !=
                        ai.verticiIntermedi.getLast()) {
                    if ((contenutoCompletamente && v.contenutoInRettangolo(rettangoloSelezione)) ||
                            (!contenutoCompletamente && v.intersecaRettangolo(rettangoloSelezione))) {
                        verticiArcoSelezionati.add(v);
                    }
                }
            }
        }
        //Se non ho nulla di selezionato, selezionare i vertici arco
        if (getOggettiSelezionati().isEmpty()) {
            for (VerticeArcoInfrastruttura v : verticiArcoSelezionati) {
                addOggettoSelezionato(v);
            }
        }
        return getOggettiSelezionati();
    }


    /**
     * Marks every built arc invalid. It is called after changes to scale, view position and arc
     * settings.
     */
    public void invalidaArchi() {
        for (ArcoInfrastruttura ai : mapArchiInfrastruttura.values()) {
            ai.invalida();
        }
    }


    //  Trasforma le "coordinate geografiche" in "coordinate sullo schermo"
    @Override
    public AffineTransform getTransform() {
        return super.getTransform();
    }


    //	Ritorna la latitudine legata all'easting northing in input
    public static double getLatitudine(CoordTransform ct, EastNorthing en) {
        // The inverse projection gives radians with latitude in y, converted here to degrees. This
        // static form is for callers that hold their own transform.
        Coordinate c = ct.inverse(en);
        return Math.toDegrees(c.getY());
    }


    //	Ritorna la longitudine legata all'easting northing in input
    public static double getLongitudine(CoordTransform ct, EastNorthing en) {
        Coordinate c = ct.inverse(en);
        return Math.toDegrees(c.getX());
    }


    //	Ritorna la latitudine legata all'easting northing in input
    public double getLatitudine(EastNorthing en) {
        // Same as the static form, using the geographic layer's transform.
        Coordinate c = getCoordTransform().inverse(en);
        return Math.toDegrees(c.getY());
    }


    //	Ritorna la longitudine legata all'easting northing in input
    public double getLongitudine(EastNorthing en) {
        Coordinate c = getCoordTransform().inverse(en);
        return Math.toDegrees(c.getX());
    }


    //	Ritorna le easting northing coordinate legate alla latitudine e la longitudine in input
    public EastNorthing getEastNorthing(double latitudine, double longitudine) {
        // Inverse of getLatitudine and getLongitudine: the degrees become radians, with longitude
        // in x and latitude in y, before the forward projection.
        Coordinate c = new Coordinate();
        c.setX(Math.toRadians(longitudine));
        c.setY(Math.toRadians(latitudine));
        return new EastNorthing(getCoordTransform().forward(c));
    }


    @Override
    public void close() {
    }


    // Trasformazione per l'Easting-Northing del TOP-LEFT del graphic layer
    public EastNorthing getENAltoSX() {
        // When drawing into the back buffer, the area used for visibility starts a third of the
        // panel beyond the top-left corner. Otherwise it starts at the panel's own corner.
        if (isDisegnoSuBackBuffer()) {
            Dimension dim = getDimensioniPannello();
            return getEastNorthingFromPointOnPanel(new Point2D.Double(-dim.width / 3d, -dim.height / 3d));
        }
        return getEastNorthingFromPointOnPanel(new Point2D.Double(0d, 0d));
    }


    // Trasformazione per l'Easting-Northing del BOTTOM-RIGHT del graphic layer
    public EastNorthing getENBassoDX() {
        // With the back buffer, the lower-right limit is at two thirds of the panel width and
        // height. Otherwise it is the panel's own lower-right corner.
        if (isDisegnoSuBackBuffer()) {
            Dimension dim = getDimensioniPannello();
            return getEastNorthingFromPointOnPanel(new Point2D.Double(2 * dim.width / 3, 2 * dim.height / 3));
        }
        Dimension dim = getDimensioniPannello();
        return getEastNorthingFromPointOnPanel(new Point2D.Double(dim.width, dim.height));
    }


    /**
     * Verifica se la easting northing p e' compresa nel rettangolo che e' determinato
     * dagli angoli LeftTop e BottomDown.
     *
     * @param limiteAltoSx  - En dell'angolo in alto a sinistra
     * @param limiteBassoDx - En dell'angolo in basso a destra
     * @param en            - Easting-Northing da verificare se dentro il rettangolo da verificare
     * @return true se l'oggetto e' dentro alla regione limite
     */
    protected boolean isDentro(EastNorthing limiteAltoSx, EastNorthing limiteBassoDx, EastNorthing en) {
        // Northing grows upward, so the top-left limit has the larger y and the bottom-right limit
        // the smaller. Example: limits (100, 500) and (400, 200) accept (250, 300) and reject
        // (250, 600). Points on the boundary count as inside.
        return en.getX() <= limiteBassoDx.getX() && en.getX() >= limiteAltoSx.getX() && en.getY() <=
                limiteAltoSx.getY() && en.getY() >= limiteBassoDx.getY();
    }


    /**
     * Scans every arc of the infrastructure, built or not, keeping those with either end at
     * idLocalita. Results are keyed by arc id, so a loop arc appears once.
     */
    Map<Integer, DatiArco> getArchiSuLocalita(int idLocalita) {
        Map<Integer, DatiArco> res = new HashMap<>();
        for (DatiArco da : interfacciaOrario.getInfrastruttura().mapArchi().values()) {
            if (da.idLocalitaProvenienza == idLocalita || da.idLocalitaDestinazione == idLocalita) {
                res.put(da.idArco, da);
            }
        }
        return res;
    }


    /**
     * Creates both maps new. Only locations are added here, every one of them, with or without
     * coordinates.
     */
    private void posizionaLocalita() {
        mapLocalitaInfrastruttura = new HashMap<>();
        mapArchiInfrastruttura = new HashMap<>();
        for (DatiLocalita dl : interfacciaOrario.getInfrastruttura().mapLocalita().values()) {
            mapLocalitaInfrastruttura.put(dl.idLocalita, new LocalitaInfrastruttura(this, dl));
        }
    }


    /**
     * At this stage only located locations with an automatic layout have their layout built.
     */
    private void aggiustaLayoutLocalitaConCoordinate() {
        for (LocalitaInfrastruttura li : mapLocalitaInfrastruttura.values()) {
            if (li.en != null && li.isLayoutGeneratoAutomaticamente()) {
                li.costruisciLayout();
            }
        }
    }


    /**
     * Same selection as aggiustaLayoutLocalitaConCoordinate; the constructor runs this after the
     * angles are initialised.
     */
    private void eliminaIncrociArchiLocalitaConLayoutAutomatico() {
        for (LocalitaInfrastruttura li : mapLocalitaInfrastruttura.values()) {
            if (li.en != null && li.isLayoutGeneratoAutomaticamente()) {
                li.eliminaIncrociArchiMultipliConLocalitaConnesse();
            }
        }
    }


    private void inizializzaMapArchiAntiparalleli() {
        mapIdArchiAntiparalleli = new HashMap<>();
        Map<Integer, DatiArco> mapArchi = new HashMap<>(interfacciaOrario.getInfrastruttura().mapArchi());
        Map<Integer, DatiArco> mapArchiRimanenti = new HashMap<>(mapArchi);
        for (DatiArco da : mapArchi.values()) {
            if (!mapIdArchiAntiparalleli.containsKey(da.idArco)) {
                DatiArco daAntiparallelo = getArcoAntiparallelo(da, mapArchiRimanenti);
                if (daAntiparallelo != null) {
                    mapIdArchiAntiparalleli.put(da.idArco, daAntiparallelo.idArco);
                    mapIdArchiAntiparalleli.put(daAntiparallelo.idArco, da.idArco);
                    mapArchiRimanenti.remove(da.idArco);
                    mapArchiRimanenti.remove(daAntiparallelo.idArco);
                } else {
                    // An arc without a partner leaves the pool with no entry, so
                    // getArcoAntiparallelo returns null for it.
                    System.out.println("WARNING: arco senza antiparallelo");
                    mapArchiRimanenti.remove(da.idArco);
                }
            }
        }
    }


    /**
     * An arc is built only when both of its ends have coordinates. Any other arc is created later
     * by posizionaLocalitaSenzaCoordinate.
     */
    private void posizionaArchi() {
        //Costruisce tutti gli archi dell'infrastruttura
        for (DatiArco da : interfacciaOrario.getInfrastruttura().mapArchi().values()) {
            LocalitaInfrastruttura liProvenienza = mapLocalitaInfrastruttura.get(da.idLocalitaProvenienza);
            LocalitaInfrastruttura liDestinazione = mapLocalitaInfrastruttura.get(da.idLocalitaDestinazione);
            if (liProvenienza.en != null && liDestinazione.en != null) {
                ArcoInfrastruttura ai = new ArcoInfrastruttura(interfacciaOrario, this, da, this.sinistraPrevalente,
                        null);
                mapArchiInfrastruttura.put(da.idArco, ai);
            }
        }
    }


    /**
     * Se FSB, ritorna true
     *
     * @param idArco
     */
    protected boolean isArcoFSB(int idArco) {
        // Looks the arc up in the infrastructure, so it also works for arcs that were not built in
        // this layer.
        DatiArco da = interfacciaOrario.getInfrastruttura().mapArchi().get(idArco);
        return isArcoFSB(da);
    }


    /**
     * Se FSB, ritorna true
     *
     * @param da
     */
    protected boolean isArcoFSB(DatiArco da) {
        return da.getTipo().isFSB();
    }


    /**
     * Ritorna l'identificatore dell'arco opposto
     *
     * @param idArco - arco di cui si vuole conoscere l'arco antiparallelo
     * @return arco antiparallelo
     */
    protected Integer getArcoAntiparallelo(int idArco) {
        // Null when the arc has no partner.
        return mapIdArchiAntiparalleli.get(idArco);
    }


    /**
     * Linear scan that returns the first match in the map's iteration order.
     */
    private DatiArco getArcoAntiparallelo(DatiArco da1, Map<Integer, DatiArco> m) {
        for (DatiArco da2 : m.values()) {
            if (isArchiAntiparalleli(da1, da2)) {
                return da2;
            }
        }
        return null;
    }


    /**
     * Elimina tutti gli oggetti selezionati
     */
    @Override
    public Collection<OggettoGrafico> deleteKeyPress() {
        // Works on a copy of the selection, because objects are removed from the selection inside
        // the loop. Each object decides through elimina whether it can go; those that return false
        // stay selected and hovered.
        Set<OggettoGrafico> oggettiRimossi = new HashSet<>();
        Set<OggettoGrafico> s = new HashSet<>(getOggettiSelezionati());
        for (OggettoGrafico og : s) {
            if (og.elimina()) {
                oggettiRimossi.add(og);
                getOggettiSelezionati().remove(og);
                getOggettiHover().remove(og);
            }
        }
        if (!oggettiRimossi.isEmpty()) {
            invalidaBackBuffer(false);
        }
        return oggettiRimossi;
    }


    /**
     * Ritorna l'arco antiparallelo di quello passato al metodo.
     * Se l'arco non ha antiparallelo (ad esempio un arco di confine) ritorna null
     *
     * @param ai
     * @return
     */
    protected ArcoInfrastruttura getArcoInfrastrutturaAntiparallelo(ArcoInfrastruttura ai) {
        // Null both when no partner exists and when the partner was never built because one of its
        // ends lacks coordinates.
        Integer idArcoAntiparallelo = getArcoAntiparallelo(ai.da.idArco);
        if (idArcoAntiparallelo == null) {
            return null;
        }
        return mapArchiInfrastruttura.getOrDefault(idArcoAntiparallelo, null);
    }


    /**
     * Ritorna true se i due archi hanno gli stessi parametri da fungere da antiparalleli
     *
     * @param idArco1
     * @param idArco2
     * @return
     */
    protected boolean isArchiAntiparalleli(int idArco1, int idArco2) {
        DatiArco da1 = interfacciaOrario.getInfrastruttura().mapArchi().get(idArco1);
        DatiArco da2 = interfacciaOrario.getInfrastruttura().mapArchi().get(idArco2);
        return isArchiAntiparalleli(da1, da2);
    }


    /**
     * Ritorna true se i due archi hanno gli stessi parametri da fungere da antiparalleli
     *
     * @param da1
     * @param da2
     * @return
     */
    protected boolean isArchiAntiparalleli(DatiArco da1, DatiArco da2) {
        if (da1.idLocalitaDestinazione != da2.idLocalitaProvenienza) {
            return false;
        }
        if (da1.idLocalitaProvenienza != da2.idLocalitaDestinazione) {
            return false;
        }
        if (da1.idLinea == null) {
            return false;
        }
        return da1.idLinea.equals(da2.idLinea);
    }


    /**
     * Ritorna l'EastNorthing del punto p sul pannello grafico
     *
     * @param p - punto sul pannello grafico del quale si vuole conoscere l'easting northing
     * @return - easting northing corrispondente al punto di input
     */
    //Trasforma le "coordinate sullo schermo" in "coordinate geografiche"
    public EastNorthing getEastNorthingFromPointOnPanel(Point2D.Double p) {
        // Hands the geographic layer a new point with the same coordinates rather than p itself.
        Point2D.Double p2 = new Point2D.Double(p.x, p.y);
        return layerGeografico.getEastNorthingFromPointOnPanel(p2);
    }


    //Trasformazione per EastNorthing
    protected Point2D.Double getPointOnPanel(EastNorthing en) {
        // When drawing into the back buffer, the point is shifted by one panel width and one panel
        // height.
        Point2D.Double p = layerGeografico.getPointOnPanel(en);
        Point2D.Double p2 = new Point2D.Double(p.x, p.y);
        if (isDisegnoSuBackBuffer()) {
            p2.x += pannelloGrafico.getWidth();
            p2.y += pannelloGrafico.getHeight();
        }
        return p2;
    }


    //	Decide se l'oggetto deve essere disegnato nell'area di stampa
    @Override
    public boolean isPrintable() {
        return true;
    }


    //Ritorna il tipo di trasformazione usata per passare da East-Northing a Lat-Lon
    CoordTransform getCoordTransform() {
        return layerGeografico.getCoordTransform();
    }


    /**
     * Ritorna lo scale factor geografico del layer infrastruttura
     *
     * @return scala geografica
     */
    double getScalaGeografica() {
        return layerGeografico.getScalaGeografica();
    }


    /**
     * Inizializza gli angoli delle localita'
     */
    private void inizializzaAngoliLocalita() {
        for (LocalitaInfrastruttura li : mapLocalitaInfrastruttura.values()) {
            li.inizializzaAngolo();
        }
    }


    /**
     * Setta il tipo di codice usato per caratterizzare le localita'
     *
     * @param tipoCodice - tipo di codice, non null
     */
    public void setTipoCodice(IDatiTipoCodice tipoCodice) {
        // A null argument throws NullPointerException from Guava's checkNotNull before any state
        // changes. Otherwise the name index of locations without coordinates is rebuilt for the
        // new code type.
        Preconditions.checkNotNull(tipoCodice);
        this.tipoCodice = tipoCodice;
        aggiornaLocalitaSenzaCoordinate();
        invalidaBackBuffer(false);
    }


    public IDatiTipoCodice getTipoCodice() {
        return tipoCodice;
    }


    /**
     * Returns at most one object: the first one under the cursor, in this order. For each
     * permitted visible location: its main label, its additional label, its arc vertices, then the
     * location itself. Then, for each visible arc inside the panel: its direct label, its inverse
     * label, its inner vertices, then the arc. A null cursor position clears the hover set, and a
     * miss leaves it empty.
     */
    @Override
    public Collection<OggettoGrafico> updateOggettiHover() {
        Point2D.Double pMouse = getPosizioneHoverCursore();
        if (pMouse == null) {
            clearOggettiHover();
            return new HashSet<OggettoGrafico>();
        }
        Set<OggettoGrafico> s = new HashSet<>();

        for (LocalitaInfrastruttura li : localitaVisibili) {
            if (tipiLocalitaPermessi.contains(li.dl.getTipo()) &&
                    stationLoadFactorPermessi.contains(li.dl.getStationLoadFactor())) {
                if (li.eli.contienePunto(pMouse, false)) {
                    s.add(li.eli);
                    setOggettiHover(s);
                    return s;
                }
                if (li.eliDescrizioneAggiuntiva != null) {
                    if (li.eliDescrizioneAggiuntiva.contienePunto(pMouse, false)) {
                        s.add(li.eliDescrizioneAggiuntiva);
                        setOggettiHover(s);
                        return s;
                    }
                }
                for (VerticeArcoLocalita v : li.mapVerticiArchi.values()) {
                    if (v.contienePunto(pMouse, false)) {
                        s.add(v);
                        setOggettiHover(s);
                        return s;
                    }
                }
                if (li.contienePunto(pMouse, false)) {
                    s.add(li);
                    setOggettiHover(s);
                    return s;
                }
            }
        }

        Dimension dim = getDimensioniPannello();

        Rectangle2D.Double r2dVisibile = new Rectangle2D.Double(0, 0, dim.width, dim.height);

        for (ArcoInfrastruttura ai : archiVisibili) {
            if (ai.isVisibile(r2dVisibile)) {
                if (ai.etichettaDiretta != null) {
                    if (ai.etichettaDiretta.contienePunto(pMouse, false)) {
                        s.add(ai.etichettaDiretta);
                        setOggettiHover(s);
                        return s;
                    }
                }
                if (ai.etichettaInversa != null) {
                    if (ai.etichettaInversa.contienePunto(pMouse, false)) {
                        s.add(ai.etichettaInversa);
                        setOggettiHover(s);
                        return s;
                    }
                }
                // Starts at index 1 and stops before the last, so an arc's end vertices are never
                // hovered here.
                for (int i = 1; i < ai.verticiIntermedi.size() - 1; i++) {
                    VerticeArcoInfrastruttura v = ai.verticiIntermedi.get(i);
                    if (v.contienePunto(pMouse, false)) {
                        s.add(v);
                        setOggettiHover(s);
                        return s;
                    }
                }
                if (ai.contienePunto(pMouse, false)) {
                    s.add(ai);
                    setOggettiHover(s);
                    return s;
                }
            }
        }

        setOggettiHover(s);
        return s;
    }


    /**
     * Chooses a popup by the kind of object, in this order: location labels, then arc labels, then
     * locations; the clicked object is stored for the menu actions. Returns false when nothing is
     * hovered or the hovered object is of another kind, such as a vertex.
     */
    @Override
    public boolean clickDestro(MouseEvent evt) {
        Point point = evt.getPoint();
        Collection<OggettoGrafico> oggettiHover = getOggettiHover();
        if (oggettiHover.isEmpty()) {
            return false;
        }
        for (OggettoGrafico og : oggettiHover) {
            if (og instanceof EtichettaLocalitaInfrastruttura) {
                etichettaCliccata = (EtichettaLocalitaInfrastruttura) og;
                jPopupMenuEtichette.show(pannelloGrafico, point.x, point.y);
                return true;
            }
        }
        for (OggettoGrafico og : oggettiHover) {
            if (og instanceof EtichettaArcoInfrastruttura) {
                etichettaCliccata = (EtichettaArcoInfrastruttura) og;
                jPopupMenuEtichette.show(pannelloGrafico, point.x, point.y);
                return true;
            }
        }
        for (OggettoGrafico og : oggettiHover) {
            if (og instanceof LocalitaInfrastruttura) {
                localitaCliccata = (LocalitaInfrastruttura) og;
                jPopupMenuLocalita.show(pannelloGrafico, point.x, point.y);
                return true;
            }
        }
        return false;
    }


    /**
     * A double click opens the station layout for a location or its label, and the line editor for
     * an arc. Location labels are checked before locations, and locations before arcs. Any other
     * object, or no hover, gives false.
     */
    @Override
    public boolean doppioClick(MouseEvent evt) {
        Collection<OggettoGrafico> oggettiHover = getOggettiHover();
        if (oggettiHover.isEmpty()) {
            return false;
        }
        for (OggettoGrafico og : oggettiHover) {
            if (og instanceof EtichettaLocalitaInfrastruttura) {
                EtichettaLocalitaInfrastruttura eli = (EtichettaLocalitaInfrastruttura) og;
                return apriLayoutLocalita(eli.localitaInfrastruttura.dl);
            }
        }
        for (OggettoGrafico og : oggettiHover) {
            if (og instanceof LocalitaInfrastruttura) {
                LocalitaInfrastruttura li = (LocalitaInfrastruttura) og;
                return apriLayoutLocalita(li.dl);
            }
        }
        for (OggettoGrafico og : oggettiHover) {
            if (og instanceof ArcoInfrastruttura) {
                ArcoInfrastruttura a = (ArcoInfrastruttura) og;
                return apriLineaArco(a);
            }
        }
        return false;
    }


    public boolean isSTA(DatiLocalita dl) {
        return interfacciaOrario.getInfrastruttura().isStazione(dl.idLocalita);
    }


    /**
     * True as soon as any location or any built arc reports a modification.
     */
    @Override
    public boolean isOggettiGraficiModificati() {
        for (LocalitaInfrastruttura li : mapLocalitaInfrastruttura.values()) {
            if (li.isModificato()) {
                return true;
            }
        }
        for (ArcoInfrastruttura ai : mapArchiInfrastruttura.values()) {
            if (ai.isModificato()) {
                return true;
            }
        }
        return false;
    }


    /**
     * When the layer is editable, hovered objects are drawn as pressed or highlighted depending on
     * the mouse button, and selected objects as selected. For arcs and arc vertices their labels
     * are redrawn too when arc labels are enabled. Trains placed on visible arcs and the scale
     * indicator are drawn in every case, editable or not.
     */
    @Override
    public void disegnaOggettiHoverOSelezionati(Graphics2D g2d) {
        if (isEditabile()) {
            boolean mousePressed = pannelloGrafico.isMousePressed();
            for (OggettoGrafico og : getOggettiHover()) {

                og.disegna(g2d, mousePressed ? Defaults.TipoRappresentazione.PREMUTO :
                        Defaults.TipoRappresentazione.EVIDENZIATO);
                if (og instanceof ArcoInfrastruttura) {
                    ArcoInfrastruttura ai = (ArcoInfrastruttura) og;
                    if (mostraEtichetteAggiuntive) {
                        if (ai.etichettaDiretta != null) {
                            ai.etichettaDiretta.disegna(g2d,
                                    mousePressed ? Defaults.TipoRappresentazione.EVIDENZIATO_INDIRETTAMENTE :
                                            Defaults.TipoRappresentazione.EVIDENZIATO_INDIRETTAMENTE);
                        }
                        if (ai.etichettaInversa != null) {
                            ai.etichettaInversa.disegna(g2d,
                                    mousePressed ? Defaults.TipoRappresentazione.EVIDENZIATO_INDIRETTAMENTE :
                                            Defaults.TipoRappresentazione.EVIDENZIATO_INDIRETTAMENTE);
                        }
                    }
                } else if (og instanceof VerticeArcoInfrastruttura) {
                    VerticeArcoInfrastruttura v = (VerticeArcoInfrastruttura) og;
                    if (mostraEtichetteAggiuntive) {
                        if (v.ai.etichettaDiretta != null) {
                            v.ai.etichettaDiretta.disegna(g2d,
                                    mousePressed ? Defaults.TipoRappresentazione.PREMUTO :
                                            Defaults.TipoRappresentazione.EVIDENZIATO_INDIRETTAMENTE);
                        }
                        if (v.ai.etichettaInversa != null) {
                            v.ai.etichettaInversa.disegna(g2d,
                                    mousePressed ? Defaults.TipoRappresentazione.PREMUTO :
                                            Defaults.TipoRappresentazione.EVIDENZIATO_INDIRETTAMENTE);
                        }
                    }
                }
            }
            // Selected objects are drawn after hovered ones, so an object that is both selected
            // and hovered ends up in the selected style.
            for (OggettoGrafico og : getOggettiSelezionati()) {
                og.disegna(g2d, Defaults.TipoRappresentazione.SELEZIONATO);
                if (og instanceof ArcoInfrastruttura) {
                    ArcoInfrastruttura ai = (ArcoInfrastruttura) og;
                    if (mostraEtichetteAggiuntive) {
                        if (ai.etichettaDiretta != null) {
                            ai.etichettaDiretta.disegna(g2d, Defaults.TipoRappresentazione.SELEZIONATO);
                        }
                        if (ai.etichettaInversa != null) {
                            ai.etichettaInversa.disegna(g2d, Defaults.TipoRappresentazione.SELEZIONATO);
                        }
                    }
                } else if (og instanceof VerticeArcoInfrastruttura) {
                    VerticeArcoInfrastruttura v = (VerticeArcoInfrastruttura) og;
                    if (mostraEtichetteAggiuntive) {
                        if (v.ai.etichettaDiretta != null) {
                            v.ai.etichettaDiretta.disegna(g2d, Defaults.TipoRappresentazione.SELEZIONATO_INDIRETTAMENTE);
                        }
                        if (v.ai.etichettaInversa != null) {
                            v.ai.etichettaInversa.disegna(g2d, Defaults.TipoRappresentazione.SELEZIONATO_INDIRETTAMENTE);
                        }
                    }
                }
            }
        }
        //disegna i treni inseriti
        for (TrenoInfrastruttura ti : mapTreniInfrastrutturaInseriti.values()) {
            if (ti.ai != null) {
                if (archiVisibili.contains(ti.ai)) {
                    ti.disegna(g2d, Defaults.TipoRappresentazione.STANDARD);
                }
            }
        }
        disegnaIndicatoreDistanza(g2d);
    }


    /**
     * Draws the scale bar at the bottom right in the panel's initial transform. It consists of a
     * translucent rounded box 30 high and 20 wider than the bar, a horizontal bar 10 above the
     * bottom and 10 from the right edge, two end ticks 6 high, and the distance text just above
     * the bar. Example: a segment of 80 px for 4000 m gives a box 100 wide and the text "4.0 km".
     */
    private void disegnaIndicatoreDistanza(Graphics2D g2d) {
        Point2D.Double segmentoDistanza = calcolaSegmentoDistanza();
        AffineTransform at = g2d.getTransform();
        g2d.setTransform(pannelloGrafico.getTrasformataIniziale());
        int scaledPanelHeight = (int) (pannelloGrafico.getHeight() / pannelloGrafico.getTrasformataIniziale()
                .getScaleX());
        int scaledPanelWidth = (int) (pannelloGrafico.getWidth() / pannelloGrafico.getTrasformataIniziale()
                .getScaleY());

        Stroke s = g2d.getStroke();
        g2d.setStroke(new BasicStroke(2.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        Color c = g2d.getColor();
        g2d.setColor(new Color(40, 40, 40, 100));
        g2d.fillRoundRect(scaledPanelWidth - 20 - (int) segmentoDistanza.x, scaledPanelHeight - 30,
                20 + (int) segmentoDistanza.x, 30, 10, 10);
        g2d.setColor(new Color(230, 230, 230));
        Font f = g2d.getFont();

        g2d.drawLine(scaledPanelWidth - 10 - (int) segmentoDistanza.x,
                scaledPanelHeight - 10,
                scaledPanelWidth - 10,
                scaledPanelHeight - 10);
        g2d.drawLine(scaledPanelWidth - 10 - (int) segmentoDistanza.x,
                scaledPanelHeight - 13,
                scaledPanelWidth - 10 - (int) segmentoDistanza.x,
                scaledPanelHeight - 7);
        g2d.drawLine(scaledPanelWidth - 10,
                scaledPanelHeight - 13,
                scaledPanelWidth - 10,
                scaledPanelHeight - 7);
        g2d.drawString(getDescrizioneDistanza(segmentoDistanza.y),
                scaledPanelWidth - 6 - (int) segmentoDistanza.x,
                scaledPanelHeight - 14);

        // Stroke, colour, font and transform are all restored, so the caller's drawing state is
        // unchanged.
        g2d.setColor(c);
        g2d.setStroke(s);
        g2d.setFont(f);
        g2d.setTransform(at);
    }


    /**
     * Opens the station layout on a separate thread behind a waiting overlay and returns true at
     * once. The layout window is obtained from the base window by class name, then given the code
     * type and the location id. An exception is printed, and the panel is unlocked in either case.
     */
    private boolean apriLayoutLocalita(DatiLocalita dl) {
        pannelloGrafico.setInAttesa(true, 0.9, true, testi.getString("GrafoRete.aperturaLayoutStazione"));
        new Thread() {
            @Override
            public void run() {
                pannelloGrafico.shiftUp();
                pannelloGrafico.ctrlUp();
                try {
                    LayoutStazione ls = (LayoutStazione) pannelloGrafico.trenoBase.eseguiAzione
                            ("com.cymelia.layoutStazione.LayoutStazione");
                    ls.updateTipoCodice(tipoCodice);
                    ls.setTipoCodiceELocalita(tipoCodice, dl.idLocalita);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                pannelloGrafico.sblocca();
            }
        }.start();
        return true;
    }


    /**
     * Builds both popup menus with texts from the bundle and connects each item to its handler
     * method below.
     */
    private void inizializzaPopupMenu() {
        jPopupMenuEtichette = new JPopupMenu();
        jMenuItemEtichetteEdit = new JMenuItem();
        jMenuItemEtichetteRuota = new JMenuItem();
        jPopupMenuLocalita = new JPopupMenu();
        jMenuItemLocalitaApriLayout = new JMenuItem();
        jMenuItemLocalitaRuota = new JMenuItem();

        jMenuItemEtichetteEdit.setText(testi.getString("LayerInfrastruttura.modificaEtichetta"));
        jPopupMenuEtichette.add(jMenuItemEtichetteEdit);

        jMenuItemEtichetteRuota.setText(testi.getString("LayerInfrastruttura.ruotaEtichetta"));
        jPopupMenuEtichette.add(jMenuItemEtichetteRuota);

        jMenuItemLocalitaApriLayout.setText(testi.getString("LayerInfrastruttura.apriLayoutLocalita"));
        jPopupMenuLocalita.add(jMenuItemLocalitaApriLayout);

        jMenuItemLocalitaRuota.setText(testi.getString("LayerInfrastruttura.ruotaLocalita"));
        jPopupMenuLocalita.add(jMenuItemLocalitaRuota);

        jMenuItemEtichetteEdit.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jMenuItemEtichetteEditActionPerformed(evt);
            }
        });

        jMenuItemEtichetteRuota.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jMenuItemEtichetteRuotaActionPerformed(evt);
            }
        });

        jMenuItemLocalitaApriLayout.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jMenuItemLocalitaApriLayoutActionPerformed(evt);
            }
        });

        jMenuItemLocalitaRuota.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jMenuItemLocalitaRuotaActionPerformed(evt);
            }
        });
    }


    /**
     * Edits, in one dialog, every label in the current selection plus both labels of every
     * selected location. The clicked label only guards the action and is not added by itself. The
     * back buffer is invalidated once setVisible returns.
     */
    private void jMenuItemEtichetteEditActionPerformed(ActionEvent evt) {
        if (etichettaCliccata == null) {
            return;
        }
        Set<EtichettaGrafica> s = new HashSet<>();
        for (OggettoGrafico og : getOggettiSelezionati()) {
            if (og instanceof EtichettaGrafica) {
                s.add((EtichettaGrafica) og);
            } else if (og instanceof LocalitaInfrastruttura) {
                LocalitaInfrastruttura li = (LocalitaInfrastruttura) og;
                s.add(li.eli);
                if (li.eliDescrizioneAggiuntiva != null) {
                    s.add(li.eliDescrizioneAggiuntiva);
                }
            }
        }
        EditorEtichettaGrafica editor = new EditorEtichettaGrafica(pannelloGrafico, true, s, false);
        editor.setVisible(true);
        invalidaBackBuffer(false);
        pannelloGrafico.repaint();
    }


    /**
     * The new angle is applied only when the dialog reports OK; the repaint happens in both cases.
     */
    private void jMenuItemEtichetteRuotaActionPerformed(ActionEvent evt) {
        if (etichettaCliccata == null) {
            return;
        }
        EditorAngolo editorAngolo = new EditorAngolo(true, etichettaCliccata.getAngolo());
        editorAngolo.setVisible(true);
        if (editorAngolo.okPressed) {
            etichettaCliccata.setAngolo(editorAngolo.angolo);
        }
        invalidaBackBuffer(false);
        pannelloGrafico.repaint();
    }


    /**
     * Same action as a double click on the location.
     */
    private void jMenuItemLocalitaApriLayoutActionPerformed(ActionEvent evt) {
        if (localitaCliccata == null) {
            return;
        }
        apriLayoutLocalita(localitaCliccata.dl);
    }


    /**
     * Same rule as rotating a label: the angle changes only when the dialog reports OK.
     */
    private void jMenuItemLocalitaRuotaActionPerformed(ActionEvent evt) {
        if (localitaCliccata == null) {
            return;
        }
        EditorAngolo editorAngolo = new EditorAngolo(true, localitaCliccata.getAngolo());
        editorAngolo.setVisible(true);
        if (editorAngolo.okPressed) {
            localitaCliccata.setAngolo(editorAngolo.angolo);
        }
        invalidaBackBuffer(false);
        pannelloGrafico.repaint();
    }


    /**
     * Cerca di assegnare una posizione a tutte le localita' che non hanno coordinate
     */
    private void provaAPosizionareLocalitaSenzaCoordinate() {
        // Handles each location still without coordinates that has connected locations. If every
        // neighbour has coordinates, a single neighbour places it 500 units east of that neighbour
        // and several place it at their centroid. If some neighbour lacks coordinates, the whole
        // chain is filled from a regression. Positions set here are marked as computed, so
        // mostraLocalitaSenzaCoordinate can hide them.
        for (LocalitaInfrastruttura li : mapLocalitaInfrastruttura.values()) {
            if (li.en == null) {
                Set<Integer> setIdLocalitaConnesse = li.getIdLocalitaConnesse();
                if (setIdLocalitaConnesse.isEmpty()) {
                    continue;
                }
                // Verifica se esiste una localita' connessa ad li senza coordinate
                boolean esisteLocalitaConnessaSenzaCoordinate = false;
                for (int idLocalita : setIdLocalitaConnesse) {
                    if (mapLocalitaInfrastruttura.get(idLocalita).en == null) {
                        esisteLocalitaConnessaSenzaCoordinate = true;
                        break;
                    }
                }

                if (esisteLocalitaConnessaSenzaCoordinate) {

                    // Per ogni localita' senza coordinate, in ordine di visita, si usa la media delle
                    // localita' connesse con coordinate; i punti ottenuti servono per una regressione lineare
                    LinkedHashMap<Integer, Set<Integer>> m = getMapOrdinataLocalitaConnesse(li.dl.idLocalita, new
                            HashSet<>());


                    // Each map entry becomes one point: the mean of the located neighbours of that
                    // chain location. For example, neighbours at (0, 0) and (1000, 200) give (500,
                    // 100). The points keep the map's visit order.
                    LinkedList<Point2D.Double> lista = new LinkedList<>();
                    for (Set<Integer> setIdLocalitaConCoordinate : m.values()) {
                        if (!setIdLocalitaConCoordinate.isEmpty()) {
                            Point2D.Double media = new Point2D.Double();
                            for (Integer idLocalitaConCoordinate : setIdLocalitaConCoordinate) {
                                LocalitaInfrastruttura li2 = mapLocalitaInfrastruttura.get(idLocalitaConCoordinate);
                                media.x += li2.en.getX();
                                media.y += li2.en.getY();
                            }
                            media.x /= setIdLocalitaConCoordinate.size();
                            media.y /= setIdLocalitaConCoordinate.size();
                            lista.add(media);
                        } else {
                            lista.add(null);
                        }
                    }

                    Utils utils = new Utils();
                    Utils.RegressioneLineare reg = utils.getRegressioneLineare(lista);

                    // n counts only locations that still lack coordinates, so the k-th such
                    // location in visit order takes the k-th point of the regression.
                    int n = 0;
                    for (int idLocalita : m.keySet()) {
                        LocalitaInfrastruttura li2 = mapLocalitaInfrastruttura.get(idLocalita);
                        if (li2.en == null) {
                            Point2D.Double p = reg.getNthPoint(n++);
                            li2.en = new EastNorthing(p.x, p.y);
                            li2.setCoordinateCalcolate(true);
                        }
                    }
                } else {
                    if (setIdLocalitaConnesse.size() == 1) {
                        EastNorthing en2 = mapLocalitaInfrastruttura.get(setIdLocalitaConnesse.iterator().next()).en;
                        // Example: a neighbour at (10000, 20000) places the location at (10500,
                        // 20000).
                        li.en = new EastNorthing(en2.getX() + 500, en2.getY());
                        li.setCoordinateCalcolate(true);
                    } else {
                        // baricentro
                        double x = 0;
                        double y = 0;
                        for (int idLocalita : setIdLocalitaConnesse) {
                            EastNorthing en2 = mapLocalitaInfrastruttura.get(idLocalita).en;
                            x += en2.getX();
                            y += en2.getY();
                        }
                        // Centroid: neighbours at (0, 0), (300, 0) and (0, 600) give (100, 200).
                        x /= setIdLocalitaConnesse.size();
                        y /= setIdLocalitaConnesse.size();
                        li.en = new EastNorthing(x, y);
                        li.setCoordinateCalcolate(true);
                    }
                }

            }
        }
    }


    /**
     * Prova a ricavare da Internet le coordinate delle localita' che non ne hanno
     *
     * @param threadAnnullabile Thread che esegue il task, puo' essere interrotto
     */
    protected void ricavaCoordinateLocalitaDaInternet(Thread threadAnnullabile) {
        // Looks up a position, one location at a time, for each location without coordinates, from
        // its description under the current code type and the visible bounding box. Each location
        // found is then placed through posizionaLocalitaSenzaCoordinate, which builds its arcs and
        // queues it for salvaCoordinate. annullaTask can stop the work between locations.
        this.threadAnnullabile = threadAnnullabile;
        taskRicavaCoordinateAnnullato = false;

        // conta quante localita' non hanno coordinate
        int n = 0;
        int progress = 0;
        for (LocalitaInfrastruttura li : mapLocalitaInfrastruttura.values()) {
            if (taskRicavaCoordinateAnnullato) {
                return;
            }

            if (li.en == null) {
                n++;
            }
        }
        if (n == 0) {
            return;
        }

        try {
            // mette la finestra in caricamento, con possibilita' di annullare il task
            pannelloGrafico.setInCaricamento(true, 0.9, true, testi.getString("GrafoRete" +
                    ".caricamentoPosizioniLocalita"), true, this);
            LayerCaricamento layerCaricamento = pannelloGrafico.getLayerCaricamento();
            Map<Integer, LocalitaInfrastruttura> mapLocalitaInserite = new HashMap<>();
            Map<Integer, Point2D.Double> mapLocalitaCoordinate = new HashMap<>();

            // The maximum counts every location without coordinates, while progress advances only
            // for locations that have a description.
            if (layerCaricamento != null) {
                layerCaricamento.setToProgress(0);
                layerCaricamento.setMaximumProgress(n);
            }
            BoundingBox bb = getBoundingBoxVisibile();
            for (LocalitaInfrastruttura li : mapLocalitaInfrastruttura.values()) {
                // This return is inside the try, so the finally block still invalidates and
                // unlocks.
                if (taskRicavaCoordinateAnnullato) {
                    return;
                }
                if (li.en == null) {
                    String descrizione = li.dl.getDescrizione(tipoCodice);
                    if (descrizione == null) {
                        continue;
                    }
                    // The lookup gets the description and the visible area. A null result leaves
                    // the location untouched.
                    Point2D.Double p = CoordinatesDownloader.getCoordinateLocalitaOSM(descrizione, bb);
                    if (layerCaricamento != null) {
                        progress++;
                        layerCaricamento.setToProgress(progress);
                    }
                    if (p != null) {
                        mapLocalitaCoordinate.put(li.dl.idLocalita, p);
                        mapLocalitaInserite.put(li.dl.idLocalita, li);
                    }
                }
            }

            // aggiorna le coordinate
            for (Map.Entry<Integer, Point2D.Double> e : mapLocalitaCoordinate.entrySet()) {
                // Results are applied only after all lookups, in this second loop. The x of each
                // result is passed as latitude and the y as longitude.
                Point2D.Double p = e.getValue();
                LocalitaInfrastruttura li = mapLocalitaInserite.get(e.getKey());
                // con layout automatico, il layout viene costruito sulla nuova posizione
                if (li.isLayoutGeneratoAutomaticamente()) {
                    // For an automatic layout, the position is set and the layout built first;
                    // posizionaLocalitaSenzaCoordinate then sets the same position and builds the
                    // arcs.
                    li.en = getEastNorthing(p.x, p.y);
                    li.costruisciLayout();
                }
                posizionaLocalitaSenzaCoordinate(li, getEastNorthing(p.x, p.y));
                localitaInfrastrutturaModificate.add(li);
            }

            // Angles are initialised only for the locations placed in this run.
            for (LocalitaInfrastruttura li : mapLocalitaInserite.values()) {
                li.inizializzaAngolo();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Runs on success, on failure and on a cancellation inside the try alike.
            invalidaArchi();
            invalidaBackBuffer();
            pannelloGrafico.sblocca();
        }
    }


    /**
     * Visita ricorsivamente le localita' senza coordinate connesse a idLocalita e ritorna, in ordine di visita,
     * per ciascuna localita' senza coordinate l'insieme delle localita' connesse che hanno coordinate.
     *
     * @param idLocalita - localita' di inizio
     * @param giaUsate   - localita' gia' visitate
     * @return mappa ordinata delle localita' connesse
     */
    private LinkedHashMap<Integer, Set<Integer>> getMapOrdinataLocalitaConnesse(int idLocalita, Set<Integer> giaUsate) {
        // Depth-first walk over neighbours without coordinates; giaUsate is shared across the
        // recursion, so each location is visited once. A location gets an entry only if it has at
        // least one located neighbour. The entry is inserted when the first such neighbour is met,
        // after any entries that deeper calls made before then. Example: chain A–X–Y–B with A and
        // B located, starting at X and meeting A first, gives X→{A} then Y→{B}.
        LinkedHashMap<Integer, Set<Integer>> m = new LinkedHashMap<>();
        giaUsate.add(idLocalita);
        LocalitaInfrastruttura li = mapLocalitaInfrastruttura.get(idLocalita);
        for (int idLocalita2 : li.getIdLocalitaConnesse()) {
            LocalitaInfrastruttura li2 = mapLocalitaInfrastruttura.get(idLocalita2);
            if (li2.en == null && !giaUsate.contains(li2.dl.idLocalita)) {
                m.putAll(getMapOrdinataLocalitaConnesse(idLocalita2, giaUsate));
            } else if (li2.en != null) {
                if (!m.containsKey(idLocalita)) {
                    m.put(idLocalita, new HashSet<>());
                }
                m.get(idLocalita).add(idLocalita2);
            }
        }
        return m;
    }


    boolean isNoColori() {
        return tipoColoreArchi == TipoColoreArchi.NO_COLORI;
    }


    boolean isColoriTipoArco() {
        return tipoColoreArchi == TipoColoreArchi.COLORI_TIPO_ARCO;
    }


    boolean isColoriLinee() {
        return tipoColoreArchi == TipoColoreArchi.COLORI_LINEE;
    }


    /**
     * Changes only the mode and invalidates the back buffer; colours already set on arcs stay as
     * they are.
     */
    public void setColoriArchi(TipoColoreArchi t) {
        tipoColoreArchi = t;
        invalidaBackBuffer(false);
    }


    /**
     * Salva le coordinate delle localita' modificate nell'infrastruttura
     * e rende persistenti i dati comuni e l'orario
     */
    void salvaCoordinate() {
        // Writes the latitude and longitude of every location placed since the last save into its
        // data and into the infrastructure, then persists the common data and the timetable with
        // the owner component. The pending set is replaced before persisting.
        // salvataggioCoordinate stays true for the whole operation and is reset in the finally
        // block even if persistence throws; the exception still reaches the caller.
        try {
            salvataggioCoordinate = true;
            for (LocalitaInfrastruttura li : localitaInfrastrutturaModificate) {
                li.dl.latitudine = li.getLatitudine();
                li.dl.longitudine = li.getLongitudine();
                interfacciaOrario.getInfrastruttura().modificaLocalita(li.dl);

            }
            localitaInfrastrutturaModificate = new HashSet<>();

            PersistenzaHelper.salvaDatiComuniEOrario(interfacciaOrario, parentComponent);
        } finally {
            salvataggioCoordinate = false;
        }
    }


    /**
     * Elimina tutti i colori assegnati alle localita'
     */
    public void resetColoriLocalita() {

        // Clears the custom colour of every location; arc colours stay as they are.
        for (int idLocalita : mapLocalitaInfrastruttura.keySet()) {
            mapLocalitaInfrastruttura.get(idLocalita).setColore(null);
        }
        invalidaBackBuffer(false);


    }


    /**
     * Assegna un colore a piacere alla localita'
     *
     * @param c - colore da assegnare alla localita'
     *
     * @return - false se la localita' non e' presente
     */
    public boolean setColoreLocalita(int idLocalita, Color c) {
        // An unknown id returns false with no change. A null c clears the colour, which is how
        // resetColoriLocalita uses it.
        if (!mapLocalitaInfrastruttura.containsKey(idLocalita)) {
            return false;
        }

        mapLocalitaInfrastruttura.get(idLocalita).setColore(c);

        invalidaBackBuffer(false);
        return true;
    }


    /**
     * Assegna un colore a piacere al tratto di binario
     *
     * @return - false se l'arco non e' presente
     */
    public boolean setColoreArco(int idArco, Color c) {
        // Only built arcs can be coloured, so an arc with an end lacking coordinates returns
        // false.
        if (!mapArchiInfrastruttura.containsKey(idArco)) {
            return false;
        }

        mapArchiInfrastruttura.get(idArco).setColore(c);

        invalidaBackBuffer(false);
        return true;
    }


    /**
     * Assegna uno spessore a piacere al tratto di binario
     *
     * @return - false se l'arco non e' presente
     */
    public boolean setSpessoreArco(int idArco, Double d) {
        // Same rule as setColoreArco. The value applies to one arc only, unlike setSpessoreArchi,
        // which sets every arc.
        if (!mapArchiInfrastruttura.containsKey(idArco)) {
            return false;
        }

        mapArchiInfrastruttura.get(idArco).setSpessore(d);

        invalidaBackBuffer(false);
        return true;
    }


    /**
     * This and the legend methods below are thin wrappers around the panel's LayerLegenda and do
     * not invalidate this layer.
     */
    public LayerLegenda getLegenda() {
        return pannelloGrafico.getLegenda();
    }


    public void setMostraLegenda(boolean isVisible) {
        pannelloGrafico.getLegenda().setVisibile(isVisible);
    }


    /**
     * Replaces any previous additional label of the location with a new one at the fixed offset,
     * with locked text and the shared style. Unknown ids return false and change nothing.
     */
    public boolean setEtichettaLocalita(int idLocalita, String text) {
        if (!mapLocalitaInfrastruttura.containsKey(idLocalita)) {
            return false;
        }

        LocalitaInfrastruttura li = mapLocalitaInfrastruttura.get(idLocalita);
        li.eliDescrizioneAggiuntiva = new EtichettaLocalitaInfrastruttura(this, li, OFFSET_ETICHETTE_AGGIUNTIVE);
        li.eliDescrizioneAggiuntiva.setTesto(text);
        li.eliDescrizioneAggiuntiva.lockTesto(true);
        li.eliDescrizioneAggiuntiva.foregroundColor = COLORE_FOREGROUND_ETICHETTE_AGGIUNTIVE;
        li.eliDescrizioneAggiuntiva.backgroundColor = COLORE_BACKGROUND_ETICHETTE_AGGIUNTIVE;
        li.eliDescrizioneAggiuntiva.mostraSfondo = MOSTRA_SFONDO_ETICHETTE_AGGIUNTIVE;
        li.eliDescrizioneAggiuntiva.mostraOmbra = MOSTRA_OMBRA_ETICHETTE_AGGIUNTIVE;
        li.eliDescrizioneAggiuntiva.borderColor = COLORE_BORDO_ETICHETTE_AGGIUNTIVE;
        li.eliDescrizioneAggiuntiva.setFont(FONT_ETICHETTE_AGGIUNTIVE);
        invalidaBackBuffer(false);
        return true;
    }


    /**
     * Individua il nodo posizionato sulla destra (lato destro) dell'arco passato al metodo.
     * Se l'arco non e' stato posizionato, ritorna il nodo terminale di destinazione
     *
     * @param idArco
     * @return
     */
    public Integer idLocalitaDestra(int idArco) {
        // Unknown arcs give null. Arcs that were not built, or whose ends lack coordinates, give
        // the destination. Otherwise the end with the larger easting is returned, and the
        // destination on equal eastings. Example: a source at x 1000 and a destination at x 500
        // give the source.
        if (!interfacciaOrario.getInfrastruttura().mapArchi().containsKey(idArco)) {
            return null;
        }
        if (!mapArchiInfrastruttura.containsKey(idArco)) {
            return interfacciaOrario.getInfrastruttura().mapArchi().get(idArco).idLocalitaDestinazione;
        }
        DatiArco da = interfacciaOrario.getInfrastruttura().mapArchi().get(idArco);
        EastNorthing enSrc = mapLocalitaInfrastruttura.get(da.idLocalitaProvenienza).en;
        EastNorthing enDst = mapLocalitaInfrastruttura.get(da.idLocalitaDestinazione).en;
        if (enSrc != null && enDst != null) {
            return enSrc.getX() > enDst.getX() ? da.idLocalitaProvenienza : da.idLocalitaDestinazione;
        } else {
            return interfacciaOrario.getInfrastruttura().mapArchi().get(idArco).idLocalitaDestinazione;
        }
    }


    /**
     * Individua il nodo posizionato sulla sinistra (lato sinistro) dell'arco passato al metodo.
     * Se l'arco non e' ancora stato posizionato, ritorna il nodo terminale di provenienza
     *
     * @param idArco
     * @return
     */
    public Integer idLocalitaSinistra(int idArco) {
        // Same fallbacks as idLocalitaDestra, returning the source instead. Otherwise the end with
        // the smaller easting is returned, and the destination on equal eastings. Example: a
        // source at x 1000 and a destination at x 500 give the destination.
        if (!interfacciaOrario.getInfrastruttura().mapArchi().containsKey(idArco)) {
            return null;
        }
        if (!mapArchiInfrastruttura.containsKey(idArco)) {
            return interfacciaOrario.getInfrastruttura().mapArchi().get(idArco).idLocalitaProvenienza;
        }
        DatiArco da = interfacciaOrario.getInfrastruttura().mapArchi().get(idArco);
        EastNorthing enSrc = mapLocalitaInfrastruttura.get(da.idLocalitaProvenienza).en;
        EastNorthing enDst = mapLocalitaInfrastruttura.get(da.idLocalitaDestinazione).en;
        if (enSrc != null && enDst != null) {
            return enSrc.getX() < enDst.getX() ? da.idLocalitaProvenienza : da.idLocalitaDestinazione;
        } else {
            return interfacciaOrario.getInfrastruttura().mapArchi().get(idArco).idLocalitaProvenienza;
        }
    }


    /**
     * Ritorna un'insieme di insiemi contenente i raggruppamenti di archi
     *
     * @return
     */
    public Collection<Set<Integer>> getRaggruppamentiIdArco() {

        // Groups the built arcs: an FSB arc forms a group with its partner, and any other arc
        // stands alone. The FSB test is made on whichever arc of the pair is met first. The
        // partner id is added even if that partner was not built. The inseriti set puts each id in
        // a single group.
        Collection<Set<Integer>> res = new HashSet<>();

        Set<Integer> inseriti = new HashSet<>();
        for (ArcoInfrastruttura ai : mapArchiInfrastruttura.values()) {
            if(!inseriti.contains(ai.da.idArco)){
                Set<Integer> s = new HashSet<>();
                s.add(ai.da.idArco);
                inseriti.add(ai.da.idArco);
                Integer idArcoAntiparallelo = getArcoAntiparallelo(ai.da.idArco);
                if(idArcoAntiparallelo != null && isArcoFSB(ai.da.idArco)){
                    s.add(idArcoAntiparallelo);
                    inseriti.add(idArcoAntiparallelo);
                }
                res.add(s);
            }
        }
        return res;
    }

    /**
     * A title entry uses only text and font; the two title methods further down add the same kind
     * of entry.
     */
    public void inserisciTitoloLegenda(String s, Font f){
        LayerLegenda legenda = pannelloGrafico.getLegenda();
        legenda.aggiungiVoce(s,f);
    }

    public void setColoreSpessoriLegenda(Color c){

        LayerLegenda legenda = pannelloGrafico.getLegenda();
        legenda.setColoreSegmentiDefault(c);

    }

    public void inserisciTitoloVociColoreLegenda(String s, Font f){
        LayerLegenda legenda = pannelloGrafico.getLegenda();
        legenda.aggiungiVoce(s,f);

    }

    public void inserisciTitoloVociSpessoreLegenda(String s, Font f){

        LayerLegenda legenda = pannelloGrafico.getLegenda();
        legenda.aggiungiVoce(s,f);

    }

    /**
     * A colour entry pairs the given colour with the default segment shape. aggiungiVoceSpessore
     * below pairs a segment of the given thickness with the default colours.
     */
    public void aggiungiVoceColore(String s, Font f, Color c){

        LayerLegenda legenda = pannelloGrafico.getLegenda();
        legenda.aggiungiVoce(s,f,c,legenda.SHAPES_SEGMENTO_DEFAULT,LayerLegenda.creaColoriSegmento(c));
    }

    public void aggiungiVoceSpessore(String s, Font f, double d){
        LayerLegenda legenda = pannelloGrafico.getLegenda();
        legenda.aggiungiVoce(s,f,LayerLegenda.creaShapesSegmento(d),legenda.COLORI_SEGMENTO_DEFAULT);
    }

    public void svuotaLegenda(){

        LayerLegenda legenda = pannelloGrafico.getLegenda();
        legenda.svuotaLegenda();
    }

    /**
     * Imposta l'etichetta di un arco: se l'arco e' inverso rispetto alla linea, l'etichetta
     * e' quella inversa, costruita sull'arco antiparallelo; altrimenti quella diretta.
     * Se s e' nullo o vuoto viene eliminata l'etichetta
     *
     * @param idArco
     * @param s
     */
    public void setEtichettaArco(int idArco, String s) {
        // For an arc that runs against its line, the label is built on the partner arc with false
        // and stored as the inverse label; without a built partner nothing changes. Otherwise it
        // is built on the arc itself with true and stored as the direct label. A null, empty or
        // blank text removes that label instead. New labels get the shared extra-label style.
        ArcoInfrastruttura ai = mapArchiInfrastruttura.getOrDefault(idArco, null);
        if (ai == null) {
            return;
        }

        EtichettaArcoInfrastruttura eai = null;
        if (ai.isArcoInversoLinea()) {
            //individua arco opposto
            ArcoInfrastruttura aiAntiparallelo = getArcoInfrastrutturaAntiparallelo(ai);
            if (aiAntiparallelo != null) {
                if (s == null || s.trim().isEmpty()) {
                    ai.setEtichettaInversa(null);
                } else {
                    eai = new EtichettaArcoInfrastruttura(aiAntiparallelo, s, false);
                    ai.setEtichettaInversa(eai);
                }
            }
        } else {
            if (s == null || s.trim().isEmpty()) {
                ai.setEtichettaDiretta(null);
            } else {
                eai = new EtichettaArcoInfrastruttura(ai, s, true);
                ai.setEtichettaDiretta(eai);
            }
        }

        if (eai != null) {
            eai.foregroundColor = COLORE_FOREGROUND_ETICHETTE_AGGIUNTIVE;
            eai.backgroundColor = COLORE_BACKGROUND_ETICHETTE_AGGIUNTIVE;
            eai.mostraSfondo = MOSTRA_SFONDO_ETICHETTE_AGGIUNTIVE;
            eai.mostraOmbra = MOSTRA_OMBRA_ETICHETTE_AGGIUNTIVE;
            eai.borderColor = COLORE_BORDO_ETICHETTE_AGGIUNTIVE;
            eai.setFont(FONT_ETICHETTE_AGGIUNTIVE);
        }
        invalidaBackBuffer();
    }


    /**
     * Aggiunge un treno all'infrastruttura.
     * Ritorna l'id da associare al treno, che e' da usare nelle operazioni future sullo stesso
     *
     * @param descrizione
     *
     * @return
     */
    public int aggiungiTreno(String descrizione) {
        // The new train's label gets the shared style. The train is stored under the counter's
        // current value, which is returned and then incremented, so the first call returns 0 and
        // the second 1. A train is not drawn until posizionaTrenoSuArco places it.
        TrenoInfrastruttura ti = new TrenoInfrastruttura(this, descrizione);
        ti.eti.foregroundColor = COLORE_FOREGROUND_ETICHETTE_AGGIUNTIVE;
        ti.eti.backgroundColor = COLORE_BACKGROUND_ETICHETTE_AGGIUNTIVE;
        ti.eti.mostraSfondo = MOSTRA_SFONDO_ETICHETTE_AGGIUNTIVE;
        ti.eti.mostraOmbra = MOSTRA_OMBRA_ETICHETTE_AGGIUNTIVE;
        ti.eti.borderColor = COLORE_BORDO_ETICHETTE_AGGIUNTIVE;
        ti.eti.setFont(FONT_ETICHETTE_AGGIUNTIVE);
        mapTreniInfrastrutturaInseriti.put(idNuovoTrenoInfrastruttura, ti);
        return idNuovoTrenoInfrastruttura++;
    }


    public boolean rimuoviTreno(int idTreno) {
        // Returns true only when a train with that id existed; the back buffer is invalidated
        // either way.
        invalidaBackBuffer(false);
        return null != mapTreniInfrastrutturaInseriti.remove(idTreno);
    }


    /**
     * Posiziona un treno in base all'arco e alla progressiva
     *
     * @param idTreno
     * @param idArco
     * @param progressiva
     *
     * @return
     */
    public boolean posizionaTrenoSuArco(int idTreno, int idArco, int progressiva) {
        // Returns false with no change for an unknown train, an arc that is unknown or not built
        // here, or a progressiva outside 0 to lunghezza minus one. With lunghezza 1200, for
        // example, values 0 to 1199 are accepted. On success the train keeps the built arc and the
        // position.
        if (!mapTreniInfrastrutturaInseriti.containsKey(idTreno)) {
            return false;
        }
        if (!interfacciaOrario.getInfrastruttura().mapArchi().containsKey(idArco)) {
            return false;
        }
        DatiArco da = interfacciaOrario.getInfrastruttura().mapArchi().get(idArco);
        if (!mapArchiInfrastruttura.containsKey(idArco)) {
            return false;
        }
        if (progressiva < 0 || progressiva >= da.lunghezza) {
            return false;
        }
        TrenoInfrastruttura ti = mapTreniInfrastrutturaInseriti.get(idTreno);
        ti.ai = mapArchiInfrastruttura.get(idArco);
        ti.progressiva = progressiva;
        invalidaBackBuffer(false);
        return true;
    }
}
