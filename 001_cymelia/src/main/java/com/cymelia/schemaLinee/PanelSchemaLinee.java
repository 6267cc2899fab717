package com.cymelia.schemaLinee;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.Exportable;
import com.cymelia.fondamentali.ParserLog;
import com.cymelia.fondamentali.SVG.SVGGraphics2D;
import com.cymelia.fondamentali.SimpleFilter;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.layoutStazione.LayoutStazione;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiArcoLocalita;
import com.cymelia.strutture.DatiLinea;
import com.cymelia.strutture.DatiLineaProgressive;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiTipoCodice;
import com.cymelia.strutture.DatiTipoDiArco;
import com.cymelia.strutture.IDatiArco;
import com.cymelia.strutture.IDatiLocalita;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import javax.imageio.ImageIO;
import javax.swing.GroupLayout;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * A world point w appears on screen at w*zoom + offset, and trasformaPunto and antitrasformaPunto
 * convert between the two; the fields below hold view state (zoom, offset, snap), editing state
 * (selection, hover, drag anchors, insertion modes) and the placed content (localities, arc
 * schemas, labels).
 */
@SuppressWarnings("serial")
public class PanelSchemaLinee extends JPanel implements Exportable {

    /**
     * Left null by the no-argument constructor, in which case paintComponent(Graphics) draws
     * nothing; a double-click on a locality uses it to open the station layout tool.
     */
    TrenoBase trenoBase;

    /**
     * Rotation handle for a single selected ElementoMesoRotabile; it is created while Shift is
     * held (shiftDown or a Shift press) and dropped when the selection changes, Shift is released,
     * the element is deleted or the schematic is reset.
     */
    AnelloSelezioneAngolo anelloSelezioneAngolo = null;

    /**
     * Snap step in world units; snap() rounds to multiples of SNAP times getMoltiplicatoreSnap,
     * which returns 1, so with the default 20 a point at x = 33 goes to 40.
     */
    static double SNAP_PREDEFINITO = 20;
    double SNAP = SNAP_PREDEFINITO;

    /**
     * Grid cell size in world units; disegnaGriglia multiplies it by zoom, so at zoom 0.5 a
     * 20-unit cell is drawn every 10 pixels.
     */
    double LARGHEZZA_CELLA_GRIGLIA = SNAP_PREDEFINITO;
    double ALTEZZA_CELLA_GRIGLIA = SNAP_PREDEFINITO;

    /**
     * World-unit gap that inserisciLinea leaves between two consecutive newly placed localities,
     * added to their half widths.
     */
    static double DISTANZA_PREDEFINITA_LOCALITA_LINEA = 400;

    static Color COLORE_GRIGLIA = new Color(230, 230, 230);
    static Color COLORE_SFONDO = new Color(245, 245, 245);
    /**
     * Screen pixels per world unit; the wheel handler and centraSchermata keep it between
     * ZOOM_MINIMO and ZOOM_MASSIMO.
     */
    public double zoom = 1;
    static double SCALA_FERMATE_DEFAULT = 1;
    /**
     * Size factor for stop drawings; setScalaFermate sets it at 0.005 per percent, so 200 percent
     * gives the default 1.
     */
    public double scalaFermate = SCALA_FERMATE_DEFAULT;

    static double ZOOM_MINIMO = 0.01;
    static double ZOOM_MASSIMO = 20;

    double ZOOM_LIMITE_1 = 0.01;
    double ZOOM_LIMITE_2 = 0.05;
    double ZOOM_LIMITE_3 = 0.1;
    double ZOOM_LIMITE_4 = 0.5;
    double ZOOM_LIMITE_5 = 1;
    double ZOOM_LIMITE_6 = 5;

    /**
     * Screen position of the world origin; panning changes only this field, while zooming changes
     * it together with zoom.
     */
    public Point2D.Double offset = new Point2D.Double(0,0);

    /**
     * True only while the export paintComponent runs; disegna and paintComponent then skip the
     * grid, the back-buffer shift, the selection rectangle and the insertion cursor.
     */
    protected boolean exporting = false;

    protected IDatiTipoCodice tipoCodice = null;

    /**
     * Mixed set of LocalitaSchema, EtichettaSchema, VerticeArcoSchema and NuovoVerticeArcoSchema
     * objects; several methods replace the whole set rather than clearing it, so no outside
     * reference to it stays current.
     */
    private Set<Object> oggettiSelezionati = new HashSet<>();

    /**
     * Last screen point of a pan or object drag; a pan moves offset by the difference between the
     * current mouse point and this one.
     */
    private Point posizioneDrag;
    /**
     * Screen anchor of an object drag, set only when a Shift press hits an already selected
     * object; it advances only when the snapped displacement is not zero, so moves shorter than a
     * snap step add up.
     */
    private Point posizioneInizialeDragOggetti;

    /**
     * Last mouse position in screen pixels, where the insertion cursor image is drawn.
     */
    private Point puntoCursore = null;

    /**
     * Corners of the Shift rubber band in screen pixels: v1 is the press point on empty space and
     * v2 the current drag point; they are turned into world coordinates only on release.
     */
    private Point v1RettangoloSelezione = null;
    private Point v2RettangoloSelezione = null;

    public boolean mostraGriglia = true;
    public boolean mostraFermate = true;
    public boolean disegnaRettangoloSelezione = false;
    public boolean mostraEtichetteAggiuntive = true;

    /**
     * When false, snap() returns its argument unchanged, so placement and dragging are continuous.
     */
    public boolean snap = false;

    /**
     * Makes the next line insertion start from the line's last locality and walk the return chain
     * instead of the first locality and the forward chain.
     */
    public boolean lineaDaInserireRovescia = false;

    public  boolean etichettaDaInserire = false;

    /**
     * Set in the constructor from the first arc that is not single-track; stays false when no such
     * arc exists.
     */
    public boolean guidaADestra;

    /**
     * Set by shiftDown/shiftUp and ctrlDown/ctrlUp, not by the mouse handlers, which read these
     * fields instead of the event modifiers.
     */
    public boolean isShiftDown = false;
    public boolean isCtrlDown = false;

    /**
     * True between a press and its release; a drag without it is ignored and a release without it
     * runs the press logic first.
     */
    private boolean pressed = false;
    private boolean anelloSelezioneAngoloInUso = false;

    private String fileName = null;

    protected Map<Integer, DatiTipoCodice> mapTipiCodice;

    /**
     * Line data keyed by line id, replaced in the constructor by the infrastructure's map.
     */
    protected Map<Integer, DatiLinea> mapLinee = new HashMap<>();

    /**
     * Per line, the forward (DN) and return (IN) arcs chained end to end by
     * creaListaArchiLineaOrdinati; the insertion and index code takes the return chain as the
     * mirror of the forward one, pairing forward arc k with return arc size - k - 1.
     */
    protected Map<Integer, LinkedList<DatiArco>> mapLineaListaArchiAndata = new HashMap<>();
    protected Map<Integer, LinkedList<DatiArco>> mapLineaListaArchiRitorno = new HashMap<>();

    /**
     * Per station or junction id, the per-arc layout data from getDatiArcoLocalitaLegacy with
     * positions already compacted by aggiustaDatiArcoLocalita; isLayoutIncompleto compares its
     * keys with mapLocalitaArchi.
     */
    protected Map<Integer, Map<Integer, DatiArcoLocalita>> mapLocalitaArchiLocalita;

    /**
     * Every arc id is listed under both its origin and its destination locality id.
     */
    protected Map<Integer, Set<Integer>> mapLocalitaArchi = new HashMap<>();

    /**
     * Localities placed on the schematic, at most one per locality id, since inserisciLocalita
     * refuses a second placement.
     */
    protected Map<Integer, LocalitaSchema> mapLocalitaSchemaInserite = new HashMap<>();
    /**
     * Each ArcoSchema is stored twice, under the id of its first arc and of its last arc, so a
     * lookup by either end finds it and values() meets it twice.
     */
    protected Map<Integer, ArcoSchema> mapArchiMesoInseriti = new HashMap<>();

    /**
     * Per arc id, its progressive changes ordered by the point where they occur.
     */
    protected Map<Integer, TreeMap<Integer, DatiLineaProgressive>> mapCambiProgressivaArco = new HashMap<>();

    /**
     * Lazy index from each DatiArco, in either direction, to the key of the ArcoSchema that covers
     * it; null means getMapArcoSchemaSetIdArchi must rebuild it.
     */
    protected Map<DatiArco, Integer> mapArcoArcoSchema = null;

    /**
     * Free labels placed through label insertion; delete and the label menu remove entries from
     * here.
     */
    protected LinkedList<EtichettaSchema> listaEtichetteMesoInserite = new LinkedList<>();
    /**
     * Ids of the lines inserted so far; inserisciECollegaLocalita connects a new locality only
     * along these lines.
     */
    protected Set<Integer> setLineeMesoInserite = new HashSet<>();

    /**
     * A non-null value arms locality insertion: the next click places this locality and resets the
     * field to null.
     */
    public Integer idLocalitaDaInserire = null;

    /**
     * A non-null value arms line insertion: the next click places the whole line and resets the
     * field to null.
     */
    public Integer idLineaDaInserire = null;
    

    private LegendaSchema legenda = null;

    private TitoloSchema titolo = null;

    /**
     * Cursor images by key at full size, plus copies reduced by FATTORE_DI_SCALA_IMMAGINI_SCALATE
     * and blurred; a key stays absent when neither the resource nor the default image could be
     * read.
     */
    protected Map<String, Image> mapImmagini = new HashMap<>();
    protected Map<String, Image> mapImmaginiScalate = new HashMap<>();

    protected static int FATTORE_DI_SCALA_IMMAGINI_SCALATE = 4;

    protected SchemaLinee rm = null;
    protected ResourceBundle testi;

    /**
     * Progressive data per line id, read once in the constructor and turned into
     * mapCambiProgressivaArco by creaListaCambiProgressiveSuArchi.
     */
    private Map<Integer, List<DatiLineaProgressive>> mapLineeCambiProgressiva = new HashMap<>();

    protected static Color COLORE_RETTANGOLO_SELEZIONE = new Color(0,0,0, 50);

    /**
     * Dashed stroke for the rubber band border when the band is dragged leftwards.
     */
    protected static Stroke STROKE_SELEZIONE_TRATTEGGIO = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 6,new float[]{3},0);

    /**
     * Objects under the cursor as found by getObjectsOnPoint; not updated while bloccaSelezione is
     * set, and drawn live over the cached image.
     */
    private Set<Object> oggettiHover = new HashSet<>();


    /**
     * Cached rendering of the schematic, BACK_BUFFER_MULTIPLIER times the panel size, with the
     * panel area one width and one height in from its top-left corner; null means it must be
     * redrawn.
     */
    private BufferedImage backBuffer = null;

    private Graphics2D backBufferG2d = null;


    /**
     * Paints since the last timer tick; the timer task prints it and sets it back to zero every
     * second.
     */
    int totalFrameCount = 0;

    public boolean usaBufferedImage = true;

    double ZOOM_LIMITE_BUFFERED_IMAGE = 0.35;

    /**
     * Selects the cached-image painting path; when false, every paint redraws the schematic
     * directly.
     */
    public boolean usaImmagineBuffer = true;

    private static final int BACK_BUFFER_MULTIPLIER = 4;
    
    /**
     * Mouse positions at press time and during a pan; paintComponent shifts the cached image by
     * their difference, so a pan needs no redraw until release.
     */
    private Point puntoInizialeBackBuffer = null;
    private Point puntoFinaleBackBuffer = null;

    private Timer t = null;

    public boolean printFPS = false;

    /**
     * Freezes selection, hover and modifier handling and keeps the context menus from opening.
     */
    public boolean bloccaSelezione = false;
    
    public boolean mostraLegenda = false;

    public boolean mostraTitolo = false;

    /**
     * Localities that insertion may place; null means any locality may be placed.
     * caricaListaLocalitaDiramazione fills it from a text file.
     */
    public Set<Integer> setIdLocalitaUtilizzabili = null;

    /**
     * Keeps arc widths constant on screen by rescaling them at every zoom step and by dividing
     * widths passed to setSpessoreArco by zoom.
     */
    public boolean mantieniSpessoriArchiFissati = false;

    public boolean mostraEtichetteAggiuntiveArchiELocalita = true;

    InterfacciaOrario interfacciaOrario;
    
    /**
     * Builds only the Swing components; trenoBase stays null, so paintComponent draws nothing.
     */
    public PanelSchemaLinee() {
        initComponents();
    }

    public PanelSchemaLinee(TrenoBase tb, InterfacciaOrario io) {
        this(tb, io, null);
    }

    /**
     * Cancels the timer, frees the back-buffer graphics and then closes and drops the parse log of
     * caricaListaLocalitaDiramazione.
     */
    public void close() {
    	closeBackBuffer();

    	if (log != null) {
    		log.close();
    		log = null;
    	}
    }

    /**
     * The order of steps matters: the text bundle must load before the menu texts are set, the arc
     * chains must exist before creaListaCambiProgressiveSuArchi reads them, and
     * aggiustaDatiArcoLocalita fills mapLocalitaArchiLocalita, which isLayoutIncompleto reads
     * later.
     */
    public PanelSchemaLinee(TrenoBase tb, InterfacciaOrario io, SchemaLinee rm) {
        this.trenoBase = tb;

        this.rm = rm;

        interfacciaOrario = io;

        try {
            testi = ResourceBundle.getBundle(
                    "com.cymelia.schemaLinee.testi", TrenoMain.lingua);

            // The process exits when the bundle's VersioneProgramma differs from
            // TrenoMain.versioneProgramma or the bundle cannot be found.
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
                System.exit(0);
            }
        }
        catch (MissingResourceException e) {
            System.exit(0);
        }


        initComponents();

        {
            jMenuItemSetAngoloLocalita.setText(testi.getString("SchemaLinee.cambiaAngoloLocalita"));
            jMenuItemSetAngoloEtichetta.setText(testi.getString("SchemaLinee.cambiaAngoloEtichetta"));

            jMenuItemModificaEtichetta.setText(testi.getString("SchemaLinee.modificaEtichetta"));
            jMenuItemRimuoviEtichetta.setText(testi.getString("SchemaLinee.rimuoviEtichetta"));

            jMenuItemRimuoviLocalita.setText(testi.getString("SchemaLinee.rimuoviLocalita"));
        }

        mapLinee = interfacciaOrario.getInfrastruttura().mapLinee();
        for (int idLinea : mapLinee.keySet()) {
            mapLineeCambiProgressiva.put(idLinea, interfacciaOrario.getInfrastruttura().getProgressiveLinea(idLinea));
        }
        this.mapTipiCodice = interfacciaOrario.getDatiComuni().getTipiCodice();

        // Indexing each arc under both endpoints lets isLayoutIncompleto list every arc that
        // touches a locality.
        for (DatiArco da : interfacciaOrario.getInfrastruttura().mapArchi().values()) {
            if (!mapLocalitaArchi.containsKey(da.idLocalitaProvenienza)) {
                mapLocalitaArchi.put(da.idLocalitaProvenienza, new HashSet<>());
            }
            if (!mapLocalitaArchi.containsKey(da.idLocalitaDestinazione)) {
                mapLocalitaArchi.put(da.idLocalitaDestinazione, new HashSet<>());
            }

            mapLocalitaArchi.get(da.idLocalitaProvenienza).add(da.idArco);
            mapLocalitaArchi.get(da.idLocalitaDestinazione).add(da.idArco);
        }


        creaListaArchiLineaOrdinati(interfacciaOrario.getInfrastruttura().mapArchi());
        creaListaCambiProgressiveSuArchi();
        aggiustaDatiArcoLocalita();

        caricaImmagini();

        // il senso di marcia si ricava dal primo arco non a binario semplice
        for (DatiArco da : interfacciaOrario.getInfrastruttura().mapArchi().values()) {
            // FDS and FBS set false, FDD, FBD and every other type set true, and the break after
            // the switch stops at that first decisive arc; which arc comes first follows the map's
            // iteration order.
            switch (da.getTipo().getTipo()) {
                case FSB:
                    continue;
                case FDS:
                case FBS:
                    guidaADestra = false;
                    break;
                case FDD:
                case FBD:
                default:
                    guidaADestra = true;
                    break;
            }
            break;
        }
        
        // Counts paints per second by reading and resetting totalFrameCount, which paintComponent
        // increments; printing happens only when printFPS is set.
        TimerTask updateFPS = new TimerTask() {

            @Override
            public void run() {
                if (printFPS && totalFrameCount > 0) {
                    System.out.println("FPS: " + totalFrameCount);
                }

                totalFrameCount = 0;
            }
            
        };

        t = new Timer();

        // The task runs after one second and then every second, and only when the licence reports
        // the entitlement checked here; otherwise the counter is never reset.
        if (TrenoMain.getLicenza().hasEntitlement("LFT"))
            t.scheduleAtFixedRate(updateFPS, 1000, 1000);

        // Draws the first back buffer; while the panel has no GraphicsConfiguration nothing is
        // drawn and the first buffered paint rebuilds it.
        resettaBackBuffer();
    }

    /**
     * Reads a classpath image and stores it together with a copy scaled to a quarter and blurred;
     * a 200x100 picture gives a 50x25 copy. Any failure falls back to the default image under the
     * same key, and if that also fails the key stays unset and getImmagine returns null for it.
     */
    private void caricaImmagine(String key, String resource) {
        try {
            BufferedImage bi = ImageIO.read(getClass().getResourceAsStream(resource));

            mapImmagini.put(key, bi);

            BufferedImage bi2 = imageToBufferedImage(bi.getScaledInstance(bi.getWidth() / FATTORE_DI_SCALA_IMMAGINI_SCALATE, bi.getHeight()/FATTORE_DI_SCALA_IMMAGINI_SCALATE, Image.SCALE_SMOOTH));

            bi2 = PanelSchemaLinee.blurImage(bi2, 5);

            mapImmaginiScalate.put(key, bi2);
        }
        catch(Exception ex) {
            System.out.println("immagine " + resource + " non esistente");

            try {
                BufferedImage bi = ImageIO.read(getClass().getResourceAsStream("/com/cymelia/SchemaLinee/imgDefault.png"));

                mapImmagini.put(key, bi);

                BufferedImage bi2 = imageToBufferedImage(bi.getScaledInstance(bi.getWidth() / FATTORE_DI_SCALA_IMMAGINI_SCALATE, bi.getHeight()/FATTORE_DI_SCALA_IMMAGINI_SCALATE, Image.SCALE_SMOOTH));

                bi2 = PanelSchemaLinee.blurImage(bi2, 5);

                mapImmaginiScalate.put(key, bi2);
            }
            catch(Exception ex2) {
            }
        }        
    }

    /**
     * Both title and font are required; a null in either one removes the title.
     */
    public void setTitolo(String titolo, Font fontTitolo) {
        if (titolo == null || fontTitolo == null) {
            this.titolo = null;
        } else {
            this.titolo = new TitoloSchema(titolo, fontTitolo);
        }
    }

    /**
     * Copies any Image into an ARGB BufferedImage of the size the image reports, since ConvolveOp
     * works on BufferedImage.
     */
    private BufferedImage imageToBufferedImage(Image image) {
        BufferedImage bi = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = (Graphics2D) bi.getGraphics();
        g2d.drawImage(image, new AffineTransform(), null);
        g2d.dispose();
        return bi;
    }

    /**
     * Fills a kernel array with equal weights of 1/(blurSize*blurSize), convolves the image into a
     * premultiplied copy with EDGE_NO_OP so border pixels are copied as they are, then paints the
     * original and the blurred copy onto a new image, the blurred one on top.
     */
    public static BufferedImage blurImage(BufferedImage image, int blurSize) {
        float blurKernel[]= new float[blurSize*blurSize];
        float k = blurSize * blurSize;

        for (int i = 0; i < k; i++) { blurKernel[i]=1.0f/k; }

        Map<RenderingHints.Key, Object> map = new HashMap<>();

        map.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        map.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);  
        map.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON); 

        RenderingHints hints = new RenderingHints(map);

        BufferedImageOp op = new ConvolveOp(new Kernel(3, 3, blurKernel), ConvolveOp.EDGE_NO_OP, hints);

        BufferedImage blurred = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB_PRE);

        op.filter(image, blurred);

        // sovrappone l'immagine sfocata all'originale
        BufferedImage correctedBlurred = new BufferedImage(blurred.getWidth(), blurred.getHeight(), BufferedImage.TYPE_INT_ARGB_PRE);
        Graphics2D g2d = (Graphics2D) correctedBlurred.getGraphics();

        g2d.drawImage(image, new AffineTransform(), null);
        g2d.drawImage(blurred, new AffineTransform(), null);

        g2d.dispose();

        return correctedBlurred; 
    }

    /**
     * Registers the three cursor images shown while an insertion mode is armed.
     */
    private void caricaImmagini() {
        caricaImmagine("imageLocalitaCursore", "/com/cymelia/schemaLinee/localitaCursore.png");
        caricaImmagine("imageLineaCursore", "/com/cymelia/schemaLinee/lineaCursore.png");
        caricaImmagine("imageEtichettaCursore", "/com/cymelia/schemaLinee/etichettaCursore.png");
    }

    private boolean isSTA(DatiLocalita dl) {
        return interfacciaOrario.getInfrastruttura().isStazione(dl.idLocalita);
    }

    private boolean isJUN(DatiLocalita dl) {
        return interfacciaOrario.getInfrastruttura().isBivio(dl.idLocalita);
    }

    /**
     * True for any locality the infrastructure reports as a station or a junction; line and
     * locality insertion place only these.
     */
    protected boolean isSTAJUN(int idLocalita) {
        return interfacciaOrario.getInfrastruttura().isStazione(idLocalita) || interfacciaOrario.getInfrastruttura().isBivio(idLocalita);
    }

    protected boolean isSTAJUN(DatiLocalita dl) {
        return interfacciaOrario.getInfrastruttura().isStazione(dl.idLocalita) || interfacciaOrario.getInfrastruttura().isBivio(dl.idLocalita);
    }

    /**
     * True for a station or junction that has at least one touching arc without per-arc layout
     * data; a locality missing from mapLocalitaArchiLocalita counts as having no data, so any
     * touching arc makes it incomplete. Every other locality gives false.
     */
    protected boolean isLayoutIncompleto(DatiLocalita dl) {
        if (isSTA(dl) || isJUN(dl)) {
            Set<Integer> idArcoConDatiArcoLocalita;

            if (mapLocalitaArchiLocalita.containsKey(dl.idLocalita)) {
                idArcoConDatiArcoLocalita = mapLocalitaArchiLocalita.get(dl.idLocalita).keySet();
            }
            else {
                idArcoConDatiArcoLocalita = new HashSet<>();
            }

            if (mapLocalitaArchi.containsKey(dl.idLocalita)) {
                for (Integer idArco : mapLocalitaArchi.get(dl.idLocalita)) {
                    if (!idArcoConDatiArcoLocalita.contains(idArco))
                        return true;
                }
            }
        }

        return false;
    }


    private JMenuItem jMenuItemModificaEtichetta;
    private JMenuItem jMenuItemRimuoviEtichetta;

    private JMenuItem jMenuItemRimuoviLocalita;
    private JMenuItem jMenuItemSetAngoloLocalita;
    private JMenuItem jMenuItemSetAngoloEtichetta;

    private JPopupMenu jPopupMenuEtichetta;
    private JPopupMenu jPopupMenuLocalita;

    /**
     * Creates the two context menus with placeholder texts, which the main constructor replaces
     * from the bundle, and routes every mouse and resize event to the form* handlers.
     */
    private void initComponents() {
        jPopupMenuLocalita = new JPopupMenu();
        jMenuItemSetAngoloLocalita = new JMenuItem();
        jMenuItemRimuoviLocalita = new JMenuItem();
        jPopupMenuEtichetta = new JPopupMenu();
        jMenuItemModificaEtichetta = new JMenuItem();
        jMenuItemSetAngoloEtichetta = new JMenuItem();
        jMenuItemRimuoviEtichetta = new JMenuItem();

        jMenuItemSetAngoloLocalita.setText("jMenuItem1");
        jMenuItemSetAngoloLocalita.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jMenuItemSetAngoloLocalitaActionPerformed(evt);
            }
        });
        jPopupMenuLocalita.add(jMenuItemSetAngoloLocalita);

        jMenuItemRimuoviLocalita.setText("jMenuItem1");
        jMenuItemRimuoviLocalita.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jMenuItemRimuoviLocalitaActionPerformed(evt);
            }
        });
        jPopupMenuLocalita.add(jMenuItemRimuoviLocalita);

        jMenuItemModificaEtichetta.setText("jMenuItem1");
        jMenuItemModificaEtichetta.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jMenuItemModificaEtichettaActionPerformed(evt);
            }
        });
        jPopupMenuEtichetta.add(jMenuItemModificaEtichetta);

        jMenuItemSetAngoloEtichetta.setText("jMenuItem1");
        jMenuItemSetAngoloEtichetta.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jMenuItemSetAngoloEtichettaActionPerformed(evt);
            }
        });
        jPopupMenuEtichetta.add(jMenuItemSetAngoloEtichetta);

        jMenuItemRimuoviEtichetta.setText("jMenuItem1");
        jMenuItemRimuoviEtichetta.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jMenuItemRimuoviEtichettaActionPerformed(evt);
            }
        });
        jPopupMenuEtichetta.add(jMenuItemRimuoviEtichetta);

        addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseDragged(MouseEvent evt) {
                formMouseDragged(evt);
            }
            @Override
            public void mouseMoved(MouseEvent evt) {
                formMouseMoved(evt);
            }
        });
        addMouseWheelListener(new MouseWheelListener() {
            @Override
            public void mouseWheelMoved(MouseWheelEvent evt) {
                formMouseWheelMoved(evt);
            }
        });
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                formMouseClicked(evt);
            }
            @Override
            public void mousePressed(MouseEvent evt) {
                formMousePressed(evt);
            }
            @Override
            public void mouseReleased(MouseEvent evt) {
                formMouseReleased(evt);
            }
        });
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent evt) {
                formComponentResized(evt);
            }
        });

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 400, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 300, Short.MAX_VALUE)
        );
    }

    /**
     * Both back-buffer anchors start at the press point, so the cached image is drawn unshifted
     * until a pan moves the end anchor.
     */
    private void formMousePressed(MouseEvent evt) {
        setPuntoInizialeBackBuffer(evt.getPoint());
        setPuntoFinaleBackBuffer(evt.getPoint());

        pressed = true;

        Point2D.Double p = trasformaPunto(evt.getPoint());

        // The selection changes on press, not on click, so a drag can start on the object just
        // hit.
        if (!bloccaSelezione)
            updateOggettiSelezionati(p);

        posizioneDrag = evt.getPoint();

        // A Shift press on empty space starts the rubber band; a Shift press on an object does
        // not.
        if (isShiftDown)
            if (getObjectsOnPoint(p).isEmpty()) {
                v1RettangoloSelezione = evt.getPoint();
            }

        if (anelloSelezioneAngolo != null && anelloSelezioneAngolo.isSelected(trasformaPunto(evt.getPoint()))) {
            anelloSelezioneAngoloInUso = true;
        }

        // The ring exists only while Shift is held and exactly one rotatable element is selected;
        // an existing ring is kept so its in-use state survives the press.
        if (isShiftDown && oggettiSelezionati.size() == 1 && (oggettiSelezionati.iterator().next() instanceof ElementoMesoRotabile)) {
            if (anelloSelezioneAngolo == null)
                anelloSelezioneAngolo = new AnelloSelezioneAngolo(this, (ElementoMesoRotabile)oggettiSelezionati.iterator().next());
        }
        else {
            anelloSelezioneAngolo = null;
            anelloSelezioneAngoloInUso = false;
        }

        // An object drag needs Shift and a press on something already selected; otherwise the
        // following drag pans the view.
        if (isShiftDown && puntoSuOggettoSelezionato(trasformaPunto(evt.getPoint()))) {
            posizioneInizialeDragOggetti = evt.getPoint();
        }
    }

    /**
     * Without Shift any pending object drag is cancelled, so a drag either pans or, with Shift,
     * rotates through the ring, stretches the rubber band or moves the selection.
     */
    private void formMouseDragged(MouseEvent evt) {
        if (!pressed) {
            return;
        }

        puntoCursore = evt.getPoint();

        if (!isShiftDown) {
            posizioneInizialeDragOggetti = null;
        }
        else {
            if (anelloSelezioneAngoloInUso) {
                anelloSelezioneAngolo.aggiornaAngolo(trasformaPunto(evt.getPoint()));
            }
            else if (v1RettangoloSelezione!=null) {
                v2RettangoloSelezione = evt.getPoint();
                disegnaRettangoloSelezione = true;
            }
        }

        if (posizioneInizialeDragOggetti == null) {
            if (posizioneDrag!=null && !disegnaRettangoloSelezione && !anelloSelezioneAngoloInUso) {
                // Panning moves the world origin by the mouse delta: dragging from (100,100) to
                // (130,90) adds (30,-10) to offset, and the back-buffer end anchor follows so the
                // cached image shifts by the same amount.
                offset.x -= (posizioneDrag.getX() - evt.getPoint().x);
                offset.y -= (posizioneDrag.getY() - evt.getPoint().y);

                posizioneDrag = evt.getPoint();

                setPuntoFinaleBackBuffer(evt.getPoint());
            }
        }
        else if (!anelloSelezioneAngoloInUso) {
            posizioneDrag = evt.getPoint();

            // Both ends are snapped before the comparison, so with snapping on, zoom 1 and SNAP
            // 20, a 7-pixel move can leave p1 equal to p2 and nothing moves until the cursor
            // crosses a snap line; the anchor then jumps to the current point.
            Point2D.Double p1 = snap(trasformaPunto(posizioneInizialeDragOggetti));
            Point2D.Double p2 = snap(trasformaPunto(posizioneDrag));

            if (!p1.equals(p2)) {

                Set<ArcoSchema.VerticeArcoSchema> nuoviVertici = new HashSet<>();

                // A selected NuovoVerticeArcoSchema handle becomes a real VerticeArcoSchema
                // inserted into its arc at the handle's index, is moved, and the handle leaves the
                // selection; the new vertices are added only after the loops because the set
                // cannot grow while it is being iterated.
                for (Iterator<Object> it = oggettiSelezionati.iterator(); it.hasNext(); ) {
                    Object obj = it.next();
                    if (obj instanceof ArcoSchema.NuovoVerticeArcoSchema) {
                        ArcoSchema.NuovoVerticeArcoSchema nvam = (ArcoSchema.NuovoVerticeArcoSchema)obj;
                        ArcoSchema.VerticeArcoSchema vam = new ArcoSchema.VerticeArcoSchema(nvam.am, nvam.coordinate);
                        nuoviVertici.add(vam);
                        nvam.am.vertici.add(nvam.indice, vam);
                        vam.trasla(new Point2D.Double(p2.x - p1.x, p2.y - p1.y), oggettiHover.contains(nvam));
                        it.remove();
                    }
                    else if (obj instanceof ArcoSchema.VerticeArcoSchema) {
                        ArcoSchema.VerticeArcoSchema vam = (ArcoSchema.VerticeArcoSchema)obj;
                        // Only intermediate vertices are moved by this loop; end vertices stay
                        // where they are.
                        if (vam.am.isVerticeIntermedio(vam))
                            vam.trasla(new Point2D.Double(p2.x - p1.x, p2.y - p1.y), oggettiHover.contains(vam));
                    }
                }

                for (Iterator<Object> it = oggettiSelezionati.iterator(); it.hasNext(); ) {
                    Object obj = it.next();
                    if (obj instanceof EtichettaSchema) {
                        EtichettaSchema em = (EtichettaSchema)obj;
                        em.trasla(new Point2D.Double(p2.x - p1.x, p2.y - p1.y), oggettiHover.contains(em));
                    }
                }

                // Localities move after vertices and labels, and aggiornaArchiCollegati runs on
                // each one right after it moves.
                for (Iterator<Object> it = oggettiSelezionati.iterator(); it.hasNext(); ) {
                    Object obj = it.next();
                    if (obj instanceof LocalitaSchema) {
                        LocalitaSchema lm = (LocalitaSchema)obj;
                        lm.trasla(new Point2D.Double(p2.x - p1.x, p2.y - p1.y), oggettiHover.contains(lm));
                        lm.aggiornaArchiCollegati();
                    }
                }

                oggettiSelezionati.addAll(nuoviVertici);

                posizioneInizialeDragOggetti = posizioneDrag;
            }
        }

        repaint();
    }

    /**
     * A release without a recorded press first runs the press logic, so selection and anchors are
     * set as if the press had been seen.
     */
    private void formMouseReleased(MouseEvent evt) {
        if (!pressed) {
            formMousePressed(evt);
        }

        pressed = false;
        posizioneDrag = null;
        posizioneInizialeDragOggetti = null;
        anelloSelezioneAngoloInUso = false;


        // The rubber band becomes a world rectangle with positive width and height; the last
        // argument is true when the band was dragged rightwards and is passed as the containment
        // flag to each intersecaRettangolo call.
        if (v1RettangoloSelezione != null && v2RettangoloSelezione != null ) {
            Point2D.Double p1 = new Point2D.Double();
            Point2D.Double p2 = new Point2D.Double();

            Point2D.Double v1 = trasformaPunto(v1RettangoloSelezione);
            Point2D.Double v2 = trasformaPunto(v2RettangoloSelezione);

            p1.x = Math.min(v1.x, v2.x);
            p1.y = Math.min(v1.y, v2.y);

            p2.x = Math.max(v1.x, v2.x);
            p2.y = Math.max(v1.y, v2.y);

            updateOggettiSelezionati(new Rectangle2D.Double(p1.x,p1.y,p2.x-p1.x,p2.y-p1.y), v1RettangoloSelezione.x < v2RettangoloSelezione.x);
        }

        disegnaRettangoloSelezione = false;
        v1RettangoloSelezione = null;
        v2RettangoloSelezione = null;

        // Invalidates the cached image so the next paint redraws it at the new offset with a zero
        // pan shift.
        ridisegnaBackBuffer();
        
        repaint();
    }

    /**
     * Fits all placed localities in the panel: their bounds grow by 200 world units per side, zoom
     * becomes the smaller of panel size over span, clamped to the zoom limits, and offset puts the
     * box centre at the panel centre. Localities at x 0 and 600 give a span of 1000, so a
     * 500-pixel panel gets zoom 0.5 if the height allows, and world x 300 lands at pixel 250. With
     * no localities zoom returns to 1 and offset to the origin.
     */
    public void centraSchermata() {
        Point2D.Double p = new Point2D.Double();

        double xMin = Double.MAX_VALUE, yMin = Double.MAX_VALUE;
        double xMax = -Double.MAX_VALUE, yMax = -Double.MAX_VALUE;

        for (LocalitaSchema lm : mapLocalitaSchemaInserite.values()) {
            xMin = Math.min(xMin, lm.getCoordinate().x); 
            yMin = Math.min(yMin, lm.getCoordinate().y); 

            xMax = Math.max(xMax, lm.getCoordinate().x); 
            yMax = Math.max(yMax, lm.getCoordinate().y); 
        }

        xMin -= 200;
        xMax += 200;

        yMin -= 200;
        yMax += 200;
        
        if (!mapLocalitaSchemaInserite.isEmpty()) {

        	offset.x = - (xMax + xMin)/2;
        	offset.y = - (yMax + yMin)/2;

            p.x = - (xMax + xMin)/2;
            p.y = - (yMax + yMin)/2;

            offset.x += getWidth() / 2.0;
            offset.y += getHeight() / 2.0;

            if (xMax - xMin > 0 && yMax - yMin > 0) {
                try {
                    double zoomX = getWidth() / (xMax - xMin);
                    double zoomY = getHeight() / (yMax - yMin);

                    zoom = Math.min(zoomX, zoomY);

                    if (zoom < ZOOM_MINIMO)
                        zoom = ZOOM_MINIMO;

                    if (zoom > ZOOM_MASSIMO)
                        zoom = ZOOM_MASSIMO;


                    // The two transforms give the panel centre in world units before and after the
                    // zoom change; adding their difference times zoom to offset moves the box
                    // centre, first centred at zoom 1, back to the panel centre at the new zoom.
                    AffineTransform at = new AffineTransform();

                    at.translate(- offset.x, - offset.y);

                    Point2D vecchio = at.transform(new Point2D.Double(getWidth() / 2.0, getHeight() / 2.0), null);

                    at = new AffineTransform();

                    at.scale(1 / zoom, 1/zoom);
                    at.translate(- offset.x, - offset.y);

                    Point2D nuovo = at.transform(new Point2D.Double(getWidth() / 2.0, getHeight() / 2.0), null);

                    offset.x += (nuovo.getX() - vecchio.getX()) * zoom;
                    offset.y += (nuovo.getY() - vecchio.getY()) * zoom;
                }
                catch (Exception ex) {
                    zoom = 1;

                    offset.x = getWidth() / 2.0;
                    offset.y = getHeight() / 2.0;
                }

            }
            else {
                zoom = 1;

                offset.x = getWidth() / 2.0;
                offset.y = getHeight() / 2.0;
            }
        }
        else {
        	zoom = 1.0;
        	offset = new Point2D.Double();
        }
    }

    /**
     * Each wheel event scales zoom by 1 - 0.1/notches: a rotation of +1 gives 0.9 times, -1 gives
     * 1.1 times and +2 gives 0.95 times.
     */
    private void formMouseWheelMoved(MouseWheelEvent evt) {
        int notches = evt.getWheelRotation();

        AffineTransform at = new AffineTransform();

        double zoomPrima = zoom;
        
        at.scale(1/zoom, 1/zoom);
        at.translate(- offset.x, - offset.y);


        // vecchio is the world point under the cursor, (cursor - offset) / zoom, taken before zoom
        // changes.
        Point2D vecchio = at.transform(new Point2D.Double(evt.getX(), evt.getY()), null);


        if (notches != 0)
            zoom -= zoom * .1 / notches;

        if (zoom < ZOOM_MINIMO)
            zoom = ZOOM_MINIMO;

        if (zoom > ZOOM_MASSIMO)
            zoom = ZOOM_MASSIMO;


        at = new AffineTransform();

        at.scale(1/zoom, 1/zoom);
        at.translate(- offset.x, - offset.y);


        // Example: offset 0, zoom 1, cursor x 100, one step to zoom 1.1: vecchio is 100, nuovo
        // about 90.91, so offset.x becomes -10 and (100 + 10) / 1.1 is again 100.
        Point2D nuovo = at.transform(new Point2D.Double(evt.getX(), evt.getY()), null);


        // mantiene fermo il punto sotto il cursore durante lo zoom
        offset.x += (nuovo.getX() - vecchio.getX()) * zoom;
        offset.y += (nuovo.getY() - vecchio.getY()) * zoom;

        // Arc widths and stop sizes are scaled by zoomPrima/zoom so their on-screen size stays
        // put: width 2 at zoom 2 becomes about 1.82 at zoom 2.2, still 4 pixels. The values are
        // copied into a set because each ArcoSchema sits in the map twice and must be scaled once;
        // label shapes are dropped so they are rebuilt for the new width.
        if (mantieniSpessoriArchiFissati) {
            Set<ArcoSchema> s = new HashSet<>(mapArchiMesoInseriti.values());

            for (ArcoSchema as : s) {
                double spessore = as.tratta.spessore;
                as.tratta.setSpessore(spessore * zoomPrima / zoom);

                if (as.etichettaDiretta != null)
                    as.etichettaDiretta.shape = null;

                if (as.etichettaInversa != null)
                    as.etichettaInversa.shape = null;

                as.zoomDimensioniFermate(zoomPrima, zoom);
            }
        }

        ridisegnaBackBuffer();

        repaint();
    }

    /**
     * An armed insertion mode takes precedence over selection, in the order locality, line, label;
     * each one places its item at the snapped world point and disarms itself.
     */
    private void formMouseClicked(MouseEvent evt) {
        if (idLocalitaDaInserire != null) {
            inserisciECollegaLocalita(snap(trasformaPunto(evt.getPoint())), idLocalitaDaInserire);
            idLocalitaDaInserire = null;

            ridisegnaBackBuffer();
        }
        else if (idLineaDaInserire != null) {
            inserisciLinea(snap(trasformaPunto(evt.getPoint())), idLineaDaInserire, lineaDaInserireRovescia, true);
            idLineaDaInserire = null;

            ridisegnaBackBuffer();
        }
        else if (etichettaDaInserire) {
	    	inserisciEtichetta(snap(trasformaPunto(evt.getPoint())));
	    	etichettaDaInserire = false;

	    	ridisegnaBackBuffer();
        }
        else {
            // A click on empty space clears the selection and the ring, except when it falls on
            // the ring itself.
            if (getObjectsOnPoint(trasformaPunto(evt.getPoint())).isEmpty()) {
                if (anelloSelezioneAngolo == null || !anelloSelezioneAngolo.isSelected(trasformaPunto(evt.getPoint()))) {
                    oggettiSelezionati.clear();
                    anelloSelezioneAngolo = null;
                    anelloSelezioneAngoloInUso = false;
                }

                ridisegnaBackBuffer();
                repaint();
                return;
            }

            // Only the first hovered object, in set iteration order, decides which menu or action
            // runs.
            if (!oggettiHover.isEmpty()) {
                if (oggettiHover.iterator().next() instanceof LocalitaSchema) {
                    if (evt.getButton() == MouseEvent.BUTTON3 && !bloccaSelezione) {
                        jPopupMenuLocalita.show(this, evt.getX(), evt.getY());
                    }
                    else {
                        // A double-click on a locality releases both modifiers, opens the station
                        // layout tool through trenoBase and points it at this locality with the
                        // current code type.
                        if (evt.getClickCount() >= 2) {
                            evt.consume();
                            LocalitaSchema lm = (LocalitaSchema)oggettiHover.iterator().next();

                            shiftUp();
                            ctrlUp();

                            LayoutStazione ls = (LayoutStazione)trenoBase.eseguiAzione("com.cymelia.layoutStazione.LayoutStazione");

                            ls.updateTipoCodice(tipoCodice);

                            ls.setTipoCodiceELocalita(tipoCodice, lm.dl.idLocalita);
                        }
                    }
                }
                else if (oggettiHover.iterator().next() instanceof EtichettaSchema) {
                    EtichettaSchema em = (EtichettaSchema)oggettiHover.iterator().next();

                    if (evt.getButton() == MouseEvent.BUTTON3 && !bloccaSelezione) {
                        jPopupMenuEtichetta.show(this, evt.getX(), evt.getY());
                        jMenuItemRimuoviEtichetta.setEnabled(em.isEditabile());
                    }
                    else {
                        if (evt.getClickCount() >= 2) {
                            evt.consume();
                            jMenuItemModificaEtichettaActionPerformed(null);
                        }
                    }
                }
            }
        }
    }

    /**
     * Hover is recomputed on every move unless selection is locked.
     */
    private void formMouseMoved(MouseEvent evt) {
        puntoCursore = evt.getPoint();

        if (!bloccaSelezione)
            oggettiHover = getObjectsOnPoint(trasformaPunto(evt.getPoint()));

        repaint();
    }

    /**
     * The dialog starts from the hovered locality's angle, but the chosen angle goes to every
     * selected locality.
     */
    private void jMenuItemSetAngoloLocalitaActionPerformed(ActionEvent evt) {
        repaint();

        if (oggettiHover.isEmpty() || !(oggettiHover.iterator().next() instanceof LocalitaSchema)) {
            return;
        }

        LocalitaSchema lm = (LocalitaSchema) oggettiHover.iterator().next();

        JDialogCambioAngolo jd = new JDialogCambioAngolo(rm, true, testi, lm.getAngolo());
        jd.setVisible(true);

        if (jd.okPressed && jd.angolo != null) {
            for (Object obj : oggettiSelezionati) {
                if (obj instanceof LocalitaSchema) {
                    LocalitaSchema lm2 = (LocalitaSchema)obj; 
                    lm2.setAngolo(jd.angolo);
                }
            }

            ridisegnaBackBuffer();
            repaint();
        }
    }

    /**
     * One selected label opens the editor for it with its own editability; otherwise all selected
     * labels are edited together with the flag false. No dialog opens when no label is selected,
     * but the buffer is still redrawn.
     */
    private void jMenuItemModificaEtichettaActionPerformed(ActionEvent evt) {
        if (oggettiSelezionati.size() == 1 && oggettiSelezionati.iterator().next() instanceof EtichettaSchema) {
            EtichettaSchema em = (EtichettaSchema) oggettiSelezionati.iterator().next();

            Set<EtichettaSchema> sem = new HashSet<>();
            sem.add(em);

            JDialogEditorEtichetta jd = new JDialogEditorEtichetta(rm, true, sem, em.isEditabile());
            jd.setVisible(true); 
        }
        else {
            Set<EtichettaSchema> sem = new HashSet<>();

            for (Object o : oggettiSelezionati) {
                if (o instanceof EtichettaSchema) {
                    sem.add((EtichettaSchema)o);
                }
            }

            if (!sem.isEmpty()) {
                JDialogEditorEtichetta jd = new JDialogEditorEtichetta(rm, true, sem, false);
                jd.setVisible(true);
            }
        }

        ridisegnaBackBuffer();
        repaint();
    }

    /**
     * Removes only editable labels, from both the label list and the selection; hover is cleared
     * because it may still hold a removed label.
     */
    private void jMenuItemRimuoviEtichettaActionPerformed(ActionEvent evt) {
        for (Iterator<Object> it = oggettiSelezionati.iterator(); it.hasNext(); ) {
            Object obj = it.next();

            if (obj instanceof EtichettaSchema) {
                EtichettaSchema em = (EtichettaSchema)obj;

                if (em.isEditabile()) {
                    listaEtichetteMesoInserite.remove(em);
                    it.remove();
                }
            }
        }

        this.oggettiHover.clear();

        ridisegnaBackBuffer();
        repaint();
    }

    /**
     * The dialog starts from the hovered label's angle, but the chosen angle goes to every
     * selected label.
     */
    private void jMenuItemSetAngoloEtichettaActionPerformed(ActionEvent evt) {
        repaint();

        if (oggettiHover.isEmpty() || !(oggettiHover.iterator().next() instanceof EtichettaSchema)) {
            return;
        }

        EtichettaSchema em = (EtichettaSchema) oggettiHover.iterator().next();

        JDialogCambioAngolo jd = new JDialogCambioAngolo(rm, true, testi, em.getAngolo());
        jd.setVisible(true);

        if (jd.okPressed && jd.angolo != null) {
            for (Object obj : oggettiSelezionati) {
                if (obj instanceof EtichettaSchema) {
                    EtichettaSchema em2 = (EtichettaSchema)obj; 
                    em2.setAngolo(jd.angolo);
                }
            }

            ridisegnaBackBuffer();
            repaint();
        }
    }

    /**
     * A size change needs a buffer four times the new size, so it is rebuilt at once rather than
     * on the next paint.
     */
    private void formComponentResized(ComponentEvent evt) {
        resettaBackBuffer();
    }

    /**
     * Localities that isCancellabile refuses are still in the map afterwards, so they stay in the
     * restored selection.
     */
    private void jMenuItemRimuoviLocalitaActionPerformed(ActionEvent evt) {
        Set<Object> temp = new HashSet<>(this.oggettiSelezionati);

        // cancella solo le localita, poi ripristina il resto della selezione
        for (Iterator<Object> it = oggettiSelezionati.iterator(); it.hasNext();) {
            if (!(it.next() instanceof LocalitaSchema))
                it.remove();
        }

        delete(false);

        for (Iterator<Object> it = temp.iterator(); it.hasNext();) {
            Object obj = it.next();

            if (obj instanceof LocalitaSchema) {
                LocalitaSchema lm = (LocalitaSchema) obj;
                
                if (!mapLocalitaSchemaInserite.containsKey(lm.dl.idLocalita))
                    it.remove();
            }
        }

        this.oggettiSelezionati = temp;

        ridisegnaBackBuffer();
        repaint();
    }

    /**
     * Without Ctrl the selection is replaced unless it already holds everything under the point,
     * which lets a press on one member of a group keep the group for dragging. An empty point
     * leaves the selection as it is, because containsAll of an empty set is true; clearing happens
     * in formMouseClicked. At most one object under the point is added.
     */
    private void updateOggettiSelezionati(Point2D.Double p) {
        Set<Object> oggettiSuPunto = getObjectsOnPoint(p);

        if (!isCtrlDown && !oggettiSelezionati.containsAll(oggettiSuPunto)) {
            oggettiSelezionati = new HashSet<>();

            anelloSelezioneAngolo = null;
            anelloSelezioneAngoloInUso = false;
        }

        if (!oggettiSuPunto.isEmpty())
            oggettiSelezionati.add(oggettiSuPunto.iterator().next());
    }

    /**
     * Ctrl adds to the current selection; without it the set is replaced. Localities, vertices of
     * visible arcs and every free label are tested against the world rectangle.
     */
    private void updateOggettiSelezionati(Rectangle2D.Double r, boolean contenutoCompletamente) {
        if (!isCtrlDown)
            oggettiSelezionati = new HashSet<>();

        for (LocalitaSchema lm : mapLocalitaSchemaInserite.values()) {
            if (lm.intersecaRettangolo(r, contenutoCompletamente))
                oggettiSelezionati.add(lm);
        }

        for (ArcoSchema am : getArchiVisibili()) {
            for (ArcoSchema.VerticeArcoSchema vam : am.vertici) {
                if (vam.intersecaRettangolo(r, contenutoCompletamente))
                    oggettiSelezionati.add(vam);
            }
        }

        for (EtichettaSchema e : listaEtichetteMesoInserite) {
            if (e.intersecaRettangolo(r, contenutoCompletamente))
                oggettiSelezionati.add(e);
        }
    }


    /**
     * Collects what lies under a world point among visible items: a locality's label instead of
     * the locality when the label is hit, then vertices and new-vertex handles of visible arcs,
     * then visible free labels.
     */
    private Set<Object> getObjectsOnPoint(Point2D.Double p) {
        Set<Object> s = new HashSet<>();

        boolean verticiAggiunti = false;

        for (LocalitaSchema lm : getLocalitaVisibili()) {
            if (lm.etichettaContienePunto(p)) {
                s.add(lm.getEtichetta());
            }
            else if (lm.contienePunto(p)) {
                s.add(lm);
            }
        }

        for (ArcoSchema am : getArchiVisibili()) {
            for (ArcoSchema.VerticeArcoSchema vam : am.vertici) {
                if (vam.contienePunto(p)) {
                    verticiAggiunti = true;
                    s.add(vam);
                }
            }

            for (ArcoSchema.NuovoVerticeArcoSchema nvam : am.nuoviVertici) {
                if (nvam.contienePunto(p))
                    s.add(nvam);
            }
        }

        for (EtichettaSchema em : getEtichetteVisibili()) {            
            if (em.contienePunto(p)) {
                s.add(em);
            }
        }

        // se ci sono vertici, il primo elemento viene scartato quando non e' un vertice
        if (verticiAggiunti) {
            // At most one object is dropped, the first in HashSet order, so other non-vertex hits
            // can remain.
            Iterator<Object> it = s.iterator();

            if (! (it.next() instanceof ArcoSchema.VerticeArcoSchema))
                it.remove();
        }

        return s;
    }    

    /**
     * Paints the schematic in layers, each finished before the next: background, grid, first pass
     * of arcs and localities, stops, label shape refresh, free labels, second pass of localities
     * and arcs, optional third arc pass, then the ring in screen space; a later layer covers an
     * earlier one.
     */
    protected void disegna(Graphics g){
        super.paintComponent(g);

        Graphics2D g2d = (Graphics2D)g;

        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);

        g2d.setColor(COLORE_SFONDO);
        
        // In buffered mode g is the back buffer, so the whole enlarged image is filled and the
        // world is shifted by one panel width and height to put the panel area inside it.
        if (usaImmagineBuffer)
        	g2d.fillRect(0, 0, getWidth() * BACK_BUFFER_MULTIPLIER, getHeight() * BACK_BUFFER_MULTIPLIER);
        else
        	g2d.fillRect(0, 0, getWidth(), getHeight());

        if (mostraGriglia && !exporting)
            disegnaGriglia(g2d);

        AffineTransform at = g2d.getTransform();

        if (usaImmagineBuffer && !exporting)
            g2d.translate(getWidth(), getHeight());

        g2d.translate(offset.x, offset.y);
        g2d.scale(zoom, zoom);

        // Visibility is computed once and reused for every layer of this paint.
        Set<ArcoSchema> archiVisibili = getArchiVisibili();
        Set<LocalitaSchema> localitaVisibili = getLocalitaVisibili();

        for (ArcoSchema am : archiVisibili)
            am.disegna1(g2d);


        for (LocalitaSchema lm : localitaVisibili)
            lm.disegna1(g2d);


        // The transform is saved before stop drawing and restored after it, so whatever transform
        // disegnaFermate leaves does not reach the later layers.
        AffineTransform aft = g2d.getTransform();

        for (ArcoSchema am : archiVisibili) {
            am.disegnaFermate(interfacciaOrario, g2d);
        }

        g2d.setTransform(aft);

        // Labels whose shape needs updating are rebuilt with this graphics context before any
        // label is drawn, including labels outside the visible area.
        for (EtichettaSchema e : listaEtichetteMesoInserite) {
            if (e.needsUpdate())
                e.aggiornaShape(g2d);
        }

        if (mostraEtichetteAggiuntive) {
            for (EtichettaSchema e : getEtichetteVisibili()) {
                e.disegna(g2d);
            }
        }

        for (LocalitaSchema lm : localitaVisibili)
            lm.disegna2(g2d);

        for (ArcoSchema am : archiVisibili)
            am.disegna2(g2d);
        
        if (mostraEtichetteAggiuntiveArchiELocalita) {
        	for (ArcoSchema am : archiVisibili)
        		am.disegna3(g2d);
        }

        g2d.setTransform(at);

        if (anelloSelezioneAngolo != null) {
            anelloSelezioneAngolo.disegna(g2d);
        }
    }

    /**
     * Lines start at offset modulo the step so they fall on world multiples of the cell, with one
     * panel size added in buffered mode. Example: zoom 1, cell 20, offset.x 35, width 500: the
     * first buffer column is 535 % 20 = 15, which is world x -520, a multiple of 20.
     */
    void disegnaGriglia(Graphics2D g2d) {
        g2d.setColor(COLORE_GRIGLIA);

        double moltiplicatoreSnap = getMoltiplicatoreSnap(zoom);

        double unitaGrigliaX = LARGHEZZA_CELLA_GRIGLIA * zoom * moltiplicatoreSnap;
        double unitaGrigliaY = ALTEZZA_CELLA_GRIGLIA * zoom * moltiplicatoreSnap;

        double w = getWidth();
        double h = getHeight();

        if (usaImmagineBuffer) {

        	for (double i = (offset.x + w)%unitaGrigliaX; i <= w * BACK_BUFFER_MULTIPLIER; i += unitaGrigliaX)
        		g2d.drawLine((int)Math.round(i), -(int)Math.round(h), (int)Math.round(i), (int)Math.round(h * BACK_BUFFER_MULTIPLIER));

            for (double i = (offset.y + h)%unitaGrigliaY; i <= h * BACK_BUFFER_MULTIPLIER; i += unitaGrigliaY)
                g2d.drawLine(-(int)Math.round(w), (int)Math.round(i), (int)Math.round(w * BACK_BUFFER_MULTIPLIER), (int)Math.round(i));
        } else {

        	for (double i = offset.x%unitaGrigliaX; i <= w; i += unitaGrigliaX)
        		g2d.drawLine((int)Math.round(i), 0, (int)Math.round(i), (int)Math.round(h));

            for (double i = offset.y%unitaGrigliaY; i <= h; i += unitaGrigliaY)
                g2d.drawLine(0, (int)Math.round(i), (int)Math.round(w), (int)Math.round(i));
        }
    }

    /**
     * World rectangle used to cull drawing and hit testing; in buffered mode it covers the whole
     * back buffer. Example: offset (0,0), zoom 2 and a 400x300 panel give x from -200 with width
     * 800.
     */
    private Rectangle2D.Double getRettangoloVisibile() {
        if (usaImmagineBuffer) {
            return new Rectangle2D.Double(- offset.x / zoom - getWidth() / zoom, - offset.y / zoom - getHeight() / zoom, BACK_BUFFER_MULTIPLIER*getWidth() / zoom, BACK_BUFFER_MULTIPLIER*getHeight() / zoom);
        }
        else {
            return new Rectangle2D.Double(- offset.x / zoom, - offset.y / zoom, 4*getWidth() / zoom, 4*getHeight() / zoom);
        }
    }

    /**
     * These helpers open and close an SVG group only when the target is SVGGraphics2D and do
     * nothing on other graphics, so drawing code can call them in any case.
     */
    void initSVGGroup(Graphics2D g2d) {
        if (!(g2d instanceof SVGGraphics2D))
            return;

        SVGGraphics2D svgGenerator = (SVGGraphics2D) g2d;
        svgGenerator.initGroup();
    }

    void initSVGGroup(Graphics2D g2d, String commento) {
        if (!(g2d instanceof SVGGraphics2D))
            return;

        SVGGraphics2D svgGenerator = (SVGGraphics2D) g2d;
        svgGenerator.initGroup(commento);
    }

    void endSVGGroup(Graphics2D g2d) {
        if (!(g2d instanceof SVGGraphics2D))
            return;

        SVGGraphics2D svgGenerator = (SVGGraphics2D) g2d;
        svgGenerator.endGroup();
    }


    /**
     * Exports into the given graphics: the panel is resized to d for the duration, so sizes,
     * culling and the legend corner follow the export area; the transform becomes at, or the
     * identity when null; exporting turns off grid, buffer shift and editing overlays. Size,
     * transform and the flag are restored at the end.
     */
    @Override
    public void paintComponent(Graphics g, AffineTransform at, Dimension d) {
        exporting = true;

        Dimension d2 = getSize();

        Graphics2D g2d = (Graphics2D) g;

        AffineTransform at2 = g2d.getTransform();

        setSize(d);


        if (at == null) {
            at = new AffineTransform();
            g2d.setTransform(at);
        }
        else {
            g2d.setTransform(at);
        }
        
        disegna(g);

        // The legend is anchored at the bottom-right corner point of the export area and scaled
        // like the export transform.
        if (mostraLegenda && legenda != null) {
            AffineTransform at3 = new AffineTransform();
            at3.translate(getWidth(), getHeight());
            at3.scale(at.getScaleX(), at.getScaleY());

            g2d.setTransform(at3);

            legenda.disegna(g2d);
            g2d.setTransform(new AffineTransform());
        }

        if (mostraTitolo && titolo != null) {
            AffineTransform at3 = new AffineTransform();
            at3.translate(20, 50);
            at3.scale(g2d.getTransform().getScaleX(), g2d.getTransform().getScaleY());

            g2d.setTransform(at3);

            titolo.disegna(g2d);
            g2d.setTransform(new AffineTransform());
        }

        setSize(d2);

        g2d.setTransform(at2);

        exporting = false;
    }

    /**
     * A GraphicsConfiguration exists only once the panel is displayable; without it this returns
     * false and leaves the buffer fields as they were.
     */
    private boolean createBackBuffer()
    {
        GraphicsConfiguration gc = getGraphicsConfiguration();

        if (gc == null)
            return false;

        if (usaImmagineBuffer)
            backBuffer = gc.createCompatibleImage(getWidth() * BACK_BUFFER_MULTIPLIER, getHeight() * BACK_BUFFER_MULTIPLIER);
        else
            backBuffer = gc.createCompatibleImage(getWidth(), getHeight());

        backBufferG2d = (Graphics2D) backBuffer.getGraphics();

        backBufferG2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        return true;
    }


    /**
     * Direct mode redraws everything and adds the overlays; buffered mode draws the cached image,
     * shifted by the pan in progress, then the live overlays (ring element, hovered objects,
     * rubber band, insertion cursor, ring) at the current offset and zoom. The legend and title go
     * on top in both modes.
     */
    @Override
    public void paintComponent(Graphics g) {
        if ( trenoBase == null ) {
            return;
        }

        if (!usaImmagineBuffer || exporting) {
            disegna(g);

            Graphics2D g2d = (Graphics2D) g;

            g2d.translate(offset.x, offset.y);
            g2d.scale(zoom, zoom);

            if (disegnaRettangoloSelezione && !exporting) {
                disegnaRettangoloSelezione(g2d);
            }

            if (!exporting && puntoCursore != null) {
                if (idLocalitaDaInserire != null) {
                    disegnaLocalitaCursore(g2d, puntoCursore);
                }
                else if (idLineaDaInserire != null) {
                    disegnaLineaCursore(g2d, puntoCursore);
                }
                else if (etichettaDaInserire) {
                    disegnaEtichettaCursore(g2d, puntoCursore);
                }
            }
        }
        else {
            if (backBuffer == null)
                resettaBackBuffer();

            Graphics2D g2d = (Graphics2D) g;

            // il back buffer e' piu' grande del pannello: lo si sposta del trascinamento in corso
            g2d.translate(-this.getWidth(), -this.getHeight());

            // During a pan, offset has moved by exactly this difference since the buffer was
            // drawn, so the shifted image matches the new view; a release resets both anchors to
            // (0,0) and rebuilds the buffer.
            g2d.translate(puntoFinaleBackBuffer.getX() - puntoInizialeBackBuffer.getX(),
                    puntoFinaleBackBuffer.getY() - puntoInizialeBackBuffer.getY());

            g2d.drawImage(this.backBuffer, 0, 0, this);

            g2d.setRenderingHint(
                    RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);

            // Overlays start from a fresh transform, since the shift above applies only to the
            // cached image.
            g2d.setTransform(new AffineTransform());



            g2d.translate(offset.x, offset.y);
            g2d.scale(zoom, zoom);

            if (anelloSelezioneAngolo != null) {
                anelloSelezioneAngolo.elemento.disegna(g2d);
            }

            // Hovered items are drawn again over the cached image, so hover feedback needs no
            // buffer rebuild; a hovered vertex redraws its whole arc.
            if (oggettiHover != null && !oggettiHover.isEmpty()) {
                for (Object obj : oggettiHover) {
                    if (obj instanceof LocalitaSchema) {
                        LocalitaSchema lm = (LocalitaSchema)obj;
                        lm.disegna1(g2d);
                        lm.disegna2(g2d);
                    }
                    else if (obj instanceof ArcoSchema.VerticeArcoSchema) {
                        ArcoSchema.VerticeArcoSchema vam = (ArcoSchema.VerticeArcoSchema)obj;
                        vam.am.disegna1(g2d);
                        vam.am.disegna2(g2d);
                        
                        if (mostraEtichetteAggiuntiveArchiELocalita)
                        	vam.am.disegna3(g2d);
                    }
                    else if (obj instanceof EtichettaSchema) {
                        EtichettaSchema em = (EtichettaSchema)obj;

                        em.disegna(g2d);
                    }
                }
            }

            g2d.setTransform(new AffineTransform());

            if (disegnaRettangoloSelezione && !exporting) {
                disegnaRettangoloSelezione(g2d);
            }

            if (!exporting && puntoCursore != null) {
                if (idLocalitaDaInserire != null) {
                    disegnaLocalitaCursore(g2d, puntoCursore);
                }
                else if (idLineaDaInserire != null) {
                    disegnaLineaCursore(g2d, puntoCursore);
                }
                else if (etichettaDaInserire) {
                    disegnaEtichettaCursore(g2d, puntoCursore);
                }
            }



            if (anelloSelezioneAngolo != null) {
                anelloSelezioneAngolo.disegna(g2d);
            }
        }

        if (mostraLegenda && legenda != null) {
            Graphics2D g2d = (Graphics2D) g;
            AffineTransform at2 = new AffineTransform();
            at2.translate(getWidth(), getHeight());
            at2.scale(g2d.getTransform().getScaleX(), g2d.getTransform().getScaleY());

            g2d.setTransform(at2);

            legenda.disegna(g2d);
            g2d.setTransform(new AffineTransform());
        }

        if (mostraTitolo && titolo != null) {
            Graphics2D g2d = (Graphics2D) g;
            AffineTransform at2 = new AffineTransform();
            at2.translate(20, 50);
            at2.scale(g2d.getTransform().getScaleX(), g2d.getTransform().getScaleY());

            g2d.setTransform(at2);

            titolo.disegna(g2d);
            g2d.setTransform(new AffineTransform());
        }


        totalFrameCount++;
    }

    /**
     * Arcs whose shape meets the visible rectangle; the result is a set, so an arc stored under
     * two keys appears once.
     */
    private Set<ArcoSchema> getArchiVisibili() {
        Set<ArcoSchema> res = new HashSet<>();

        Rectangle2D.Double rVisibile = getRettangoloVisibile();

        for (ArcoSchema am : mapArchiMesoInseriti.values()) {
            if (am.intersecaRettangolo(rVisibile))
                res.add(am);
        }

        return res;
    }

    /**
     * Localities whose type reports isOther are neither drawn nor hit, even when placed.
     */
    private Set<LocalitaSchema> getLocalitaVisibili() {
        Set<LocalitaSchema> res = new HashSet<>();

        Rectangle2D.Double rVisibile = getRettangoloVisibile();

        for (LocalitaSchema lm : mapLocalitaSchemaInserite.values()) {
            if (!lm.dl.getTipo().isOther() && lm.intersecaRettangolo(rVisibile, false))
                res.add(lm);
        }

        return res;
    }

    /**
     * Places a locality and joins it to the nearest placed station or junction on each side along
     * every inserted line. Each line's forward chain becomes a list of localities, the first arc's
     * origin followed by every arc's destination, so arc k runs from item k to item k+1.
     */
    private void inserisciECollegaLocalita(Point2D.Double p, Integer idLocalita) {
        if (setIdLocalitaUtilizzabili != null && !setIdLocalitaUtilizzabili.contains(idLocalita)) {
            return;
        }
        
        if (!inserisciLocalita(p, idLocalita)) {
            return;                
        }

        Map<Integer, LinkedList<Integer>> mapIdLineaLocalitaDirette = new HashMap<>();

        for (int idLinea : setLineeMesoInserite) {
            mapIdLineaLocalitaDirette.put(idLinea, new LinkedList<Integer>());

            LinkedList<DatiArco> lda = mapLineaListaArchiAndata.get(idLinea);

            if (!lda.isEmpty()) {
                mapIdLineaLocalitaDirette.get(idLinea).add(lda.getFirst().idLocalitaProvenienza);
            }

            for (int i = 0; i < lda.size(); i++) {
                mapIdLineaLocalitaDirette.get(idLinea).add(lda.get(i).idLocalitaDestinazione);
            }
        }

        for (Map.Entry<Integer, LinkedList<Integer>> e : mapIdLineaLocalitaDirette.entrySet()) {
            int idLinea = e.getKey();

            LinkedList<Integer> listaLocalita = e.getValue();

            // Example: list [A, b, C] with A a station, b neither a station nor a junction, and C
            // just placed at index 2: A at index 0 is the last station or junction before C, so
            // the new ArcoSchema runs from arc 0 (A to b) to arc 1 (b to C) with 2 - 0 - 1 = 1
            // locality in between.
            if (listaLocalita.contains(idLocalita)) {
                int indiceLocalita = listaLocalita.indexOf(idLocalita);

                Integer idLocalitaPrecedente = null;

                for (Iterator<Integer> it = listaLocalita.iterator(); it.hasNext();) {
                    int idLocalita2 = it.next();

                    if (idLocalita2 == idLocalita)
                        break;

                    if (isSTAJUN(idLocalita2))
                        idLocalitaPrecedente = idLocalita2;
                }

                if (idLocalitaPrecedente != null && mapLocalitaSchemaInserite.containsKey(idLocalitaPrecedente)) {
                    int indiceLocalitaPrecedente = listaLocalita.indexOf(idLocalitaPrecedente);

                    DatiArco daPartenza = mapLineaListaArchiAndata.get(idLinea).get(indiceLocalitaPrecedente);
                    DatiArco daArrivo = mapLineaListaArchiAndata.get(idLinea).get(indiceLocalita - 1);

                    // Return arcs are found by mirrored index: with n return arcs, forward arc k
                    // pairs with return arc n - k - 1. The schema is created only when either
                    // mirrored end is missing from the map, so a span already placed from the
                    // opposite direction is not duplicated.
                    DatiArco daPartenzaRev = mapLineaListaArchiRitorno.get(idLinea).get(mapLineaListaArchiRitorno.get(idLinea).size() - indiceLocalitaPrecedente - 1);
                    DatiArco daArrivoRev = mapLineaListaArchiRitorno.get(idLinea).get(mapLineaListaArchiRitorno.get(idLinea).size() - indiceLocalita);

                    if (!mapArchiMesoInseriti.containsKey(daPartenzaRev.idArco) || !mapArchiMesoInseriti.containsKey(daArrivoRev.idArco)) {
                        ArcoSchema am = new ArcoSchema(this, daPartenza, daArrivo, mapLocalitaSchemaInserite, indiceLocalita - indiceLocalitaPrecedente - 1);
                        mapArchiMesoInseriti.put(daPartenza.idArco, am);
                        mapArchiMesoInseriti.put(daArrivo.idArco, am);
                    }

                    mapLocalitaSchemaInserite.get(idLocalitaPrecedente).aggiornaShape();
                }


                Integer idLocalitaSuccessiva = null;

                // Walking the list backwards, the last assignment before reaching the new locality
                // is the nearest station or junction after it.
                for (Iterator<Integer> it = listaLocalita.descendingIterator(); it.hasNext();) {
                    int idLocalita2 = it.next();

                    if (idLocalita2 == idLocalita)
                        break;

                    if (isSTAJUN(idLocalita2))
                        idLocalitaSuccessiva = idLocalita2;
                }

                if (idLocalitaSuccessiva != null && mapLocalitaSchemaInserite.containsKey(idLocalitaSuccessiva)) {
                    int indiceLocalitaSuccessiva = listaLocalita.indexOf(idLocalitaSuccessiva);

                    DatiArco daPartenza = mapLineaListaArchiAndata.get(idLinea).get(indiceLocalita);
                    DatiArco daArrivo = mapLineaListaArchiAndata.get(idLinea).get(indiceLocalitaSuccessiva - 1);

                    DatiArco daPartenzaRev = mapLineaListaArchiRitorno.get(idLinea).get(mapLineaListaArchiRitorno.get(idLinea).size() - indiceLocalita - 1);
                    DatiArco daArrivoRev = mapLineaListaArchiRitorno.get(idLinea).get(mapLineaListaArchiRitorno.get(idLinea).size() - indiceLocalitaSuccessiva);

                    if (!mapArchiMesoInseriti.containsKey(daPartenzaRev.idArco) || !mapArchiMesoInseriti.containsKey(daArrivoRev.idArco)) {
                        ArcoSchema am = new ArcoSchema(this, daPartenza, daArrivo, mapLocalitaSchemaInserite, indiceLocalitaSuccessiva - indiceLocalita - 1);
                        mapArchiMesoInseriti.put(daPartenza.idArco, am);
                        mapArchiMesoInseriti.put(daArrivo.idArco, am);
                    }

                    mapLocalitaSchemaInserite.get(idLocalitaSuccessiva).aggiornaShape();
                }
            }
        }
    }

    /**
     * Returns false and changes nothing when the locality is already placed; otherwise
     * traslaIniziale runs before the locality is stored.
     */
    private boolean inserisciLocalita(Point2D.Double p, Integer idLocalita) {
        if (mapLocalitaSchemaInserite.containsKey(idLocalita)) {
            return false;
        }

        LocalitaSchema lm = new LocalitaSchema(this, p, interfacciaOrario.getInfrastruttura().mapLocalita().get(idLocalita), true);
        lm.traslaIniziale();

        mapLocalitaSchemaInserite.put(idLocalita, lm);

        return true;
    }

    /**
     * Screen pixel to world unit, (p - offset) / zoom: with offset (100, 50) and zoom 2, pixel
     * (300, 150) gives world (100, 50), and antitrasformaPunto maps it back.
     */
    private Point2D.Double trasformaPunto(Point p) {
        return new Point2D.Double(-(offset.x - p.x) / zoom, -(offset.y - p.y) / zoom);
    }

    protected Point antitrasformaPunto(Point2D.Double p) {
        return new Point((int)Math.round(p.x * zoom + offset.x), (int) Math.round(p.y * zoom + offset.y));
    }

    /**
     * Rounds each coordinate to the nearest multiple of SNAP times the multiplier: with SNAP 20,
     * (33, -11) becomes (40, -20), since Math.round(-0.55) is -1.
     */
    public Point2D.Double snap(Point2D.Double p) {
        if (!snap)
            return p;

        double m = getMoltiplicatoreSnap(zoom);

        return new Point2D.Double(SNAP * m * Math.round(p.x / SNAP / m),
                                  SNAP * m * Math.round(p.y / SNAP / m));
    }


    /**
     * Disarms every insertion mode and drops the selection and the ring.
     */
    void escape() {
        idLocalitaDaInserire = null;
        idLineaDaInserire = null;
        etichettaDaInserire = false;

        oggettiSelezionati = new HashSet<>();

        anelloSelezioneAngolo = null;
        anelloSelezioneAngoloInUso = false;

        ridisegnaBackBuffer();
        repaint();
    }


    /**
     * Places every station or junction met along one direction of a line, from p towards growing
     * x, and creates one ArcoSchema per span between consecutive placed ones; nothing happens when
     * the starting locality is not a station or junction.
     */
    private void inserisciLinea(Point2D.Double p, Integer idLineaDaInserire, boolean rovescia, boolean inizializzaArchi) {
        Point2D.Double p2 = new Point2D.Double(p.x, p.y);

        int idPartenza = rovescia ? getIdLocalitaDestinazioneLinea(mapLinee.get(idLineaDaInserire).getID()) : getIdLocalitaProvenienzaLinea(mapLinee.get(idLineaDaInserire).getID());

        LinkedList<DatiArco> lda = rovescia ? mapLineaListaArchiRitorno.get(idLineaDaInserire) : mapLineaListaArchiAndata.get(idLineaDaInserire);

        LinkedList<DatiArco> ldaRev = !rovescia ? mapLineaListaArchiRitorno.get(idLineaDaInserire) : mapLineaListaArchiAndata.get(idLineaDaInserire);


        if (!isSTAJUN(idPartenza))
            return;

        boolean inserita = true;

        LocalitaSchema ultimaLocalitaSchemaInserita = null;

        if (this.setIdLocalitaUtilizzabili == null || this.setIdLocalitaUtilizzabili.contains(idPartenza)) {
            inserita = inserisciLocalita(p2, idPartenza);

            ultimaLocalitaSchemaInserita = mapLocalitaSchemaInserite.get(idPartenza);
        }

        int iUltimaLocalita = 0;

        for (int i = 0; i < lda.size(); i++) {
            DatiArco da = lda.get(i);

            // Localities that are not stations or junctions, or are outside the allowed set, are
            // skipped; their arcs end up inside the next span.
            if (!isSTAJUN(da.idLocalitaDestinazione) || this.setIdLocalitaUtilizzabili != null && !this.setIdLocalitaUtilizzabili.contains(da.idLocalitaDestinazione))
                continue;

            inserita = inserisciLocalita(p2, da.idLocalitaDestinazione);

            LocalitaSchema localitaSchema = mapLocalitaSchemaInserite.get(da.idLocalitaDestinazione);

            if (ultimaLocalitaSchemaInserita != null) {

                // Only freshly placed localities move; one already on the schematic keeps its
                // position and p2 does not advance. Widths 40 and 60 give a shift of 400 + 20 + 30
                // = 450 world units.
                if (inserita) {
                    double offsetX = DISTANZA_PREDEFINITA_LOCALITA_LINEA + ultimaLocalitaSchemaInserita.getLarghezza() / 2.0 + localitaSchema.getLarghezza() / 2.0;

                    p2.x += offsetX;

                    localitaSchema.setCoordinate(new Point2D.Double(localitaSchema.getCoordinate().x + offsetX, localitaSchema.getCoordinate().y), true);
                }



                // The span runs from the arc after the previous placed locality to the current
                // arc, and the last argument counts the localities skipped in between: arcs A to b
                // and b to C with b skipped give arcs 0 to 1 and a count of 1.
                DatiArco daPartenza = lda.get(iUltimaLocalita);
                DatiArco daArrivo = lda.get(i);

                DatiArco daPartenzaRev = ldaRev.get(ldaRev.size() - iUltimaLocalita - 1);
                DatiArco daArrivoRev = ldaRev.get(ldaRev.size() - i - 1);

                if (!mapArchiMesoInseriti.containsKey(daPartenzaRev.idArco) || !mapArchiMesoInseriti.containsKey(daArrivoRev.idArco)) {
                    ArcoSchema am = new ArcoSchema(this, daPartenza, daArrivo, mapLocalitaSchemaInserite, i - iUltimaLocalita);
                    mapArchiMesoInseriti.put(daPartenza.idArco, am);
                    mapArchiMesoInseriti.put(daArrivo.idArco, am);
                }

                ultimaLocalitaSchemaInserita.aggiornaShape();
            }

            ultimaLocalitaSchemaInserita = localitaSchema;
            iUltimaLocalita = i + 1;
        }

        if (ultimaLocalitaSchemaInserita != null) {
            ultimaLocalitaSchemaInserita.aggiornaShape();
        }

        setLineeMesoInserite.add(idLineaDaInserire);

        repaint();
    }


    /**
     * Repeats whole passes over the selection until one removes nothing. Locality labels (those
     * with an idLocalita) and end vertices are not removed here, and localities go only when
     * isCancellabile allows; removed objects also leave the hover set.
     */
    void delete(boolean checkShiftDown) {
        if (checkShiftDown && !isShiftDown) {
            return;
        }

        boolean rimosso = true;

        while(rimosso) {
            rimosso = false;

            for (Iterator<Object> it = oggettiSelezionati.iterator(); it.hasNext(); ) {
                Object o = it.next();

                if (o instanceof LocalitaSchema) {
                    LocalitaSchema l = (LocalitaSchema)o;

                    if (cancellaLocalita(l)) {
                        anelloSelezioneAngolo = null;
                        anelloSelezioneAngoloInUso = false;
                        it.remove();

                        oggettiHover.remove(o);
                        rimosso = true;
                    }
                }
                else if (o instanceof EtichettaSchema) {
                    EtichettaSchema e = (EtichettaSchema)o;

                    if (e.idLocalita == null && cancellaEtichetta(e)) {
                        anelloSelezioneAngolo = null;
                        anelloSelezioneAngoloInUso = false;
                        it.remove();

                        oggettiHover.remove(o);
                        rimosso = true;
                    }
                }
                else if (o instanceof ArcoSchema.VerticeArcoSchema) {
                    ArcoSchema.VerticeArcoSchema vem = (ArcoSchema.VerticeArcoSchema)o;

                    if (vem.am.isVerticeIntermedio(vem)) {
                        vem.am.vertici.remove(vem);
                        vem.am.aggiorna();
                        it.remove();

                        oggettiHover.remove(o);
                        rimosso = true;
                    }
                }

            }
        }

        ridisegnaBackBuffer();

        repaint();
    }

    /**
     * Modifier changes are ignored while selection is locked.
     */
    void ctrlDown() {
    	if (bloccaSelezione)
    		return;
    	
        isCtrlDown = true;
    }

    void ctrlUp() {
    	if (bloccaSelezione)
    		return;

        isCtrlDown = false;
    }

    /**
     * Drag anchors are reset only on the change from released to pressed, so repeated calls while
     * Shift is held do not cancel a drag in progress; the ring appears when one rotatable element
     * is selected.
     */
    void shiftDown() {
    	if (bloccaSelezione)
    		return;

        if (!isShiftDown) {
            posizioneDrag = null;
            posizioneInizialeDragOggetti = null;
        }

        isShiftDown=true;

        if (oggettiSelezionati.size() == 1 && (oggettiSelezionati.iterator().next() instanceof ElementoMesoRotabile)) {
            anelloSelezioneAngolo = new AnelloSelezioneAngolo(this, (ElementoMesoRotabile)oggettiSelezionati.iterator().next());
        }

        ridisegnaBackBuffer();
        
        repaint();
    }

    /**
     * Releasing Shift ends ring rotation and the rubber band at once, without selecting what the
     * band covered.
     */
    void shiftUp() {
    	if (bloccaSelezione)
    		return;

        isShiftDown=false;

        anelloSelezioneAngolo = null;
        anelloSelezioneAngoloInUso = false;

        disegnaRettangoloSelezione = false;

        v1RettangoloSelezione = null;
        v2RettangoloSelezione = null;

        ridisegnaBackBuffer();

        repaint();
    }

    private boolean cancellaEtichetta(EtichettaSchema e) {
        listaEtichetteMesoInserite.remove(e);

        return true;
    }

    /**
     * Returns false without changes when the locality is not placed or isCancellabile refuses.
     * Otherwise every ArcoSchema touching it through its last arc, or else its first arc, is
     * removed under both of its keys, and the locality at the far end refreshes its shape before
     * the locality itself is removed.
     */
    private boolean cancellaLocalita(LocalitaSchema l) {
        boolean res = false;

        if (mapLocalitaSchemaInserite.containsKey(l.dl.idLocalita)) {
            res = l.isCancellabile();
            if (res) {
                Iterator<Map.Entry<Integer, ArcoSchema>> itArchi = mapArchiMesoInseriti.entrySet().iterator();

                while (itArchi.hasNext()) {
                    Map.Entry<Integer, ArcoSchema> e = itArchi.next();

                    DatiArco da = e.getValue().arcoArrivo;

                    // rimuove l'arco e aggiorna la localita all'altro estremo
                    if (da.idLocalitaProvenienza == l.dl.idLocalita || da.idLocalitaDestinazione == l.dl.idLocalita ) {
                        itArchi.remove();

                        if (mapLocalitaSchemaInserite.containsKey(e.getValue().arcoPartenza.idLocalitaProvenienza))
                            mapLocalitaSchemaInserite.get(e.getValue().arcoPartenza.idLocalitaProvenienza).aggiornaShape();
                    }
                    else {

                        da = e.getValue().arcoPartenza;

                        if (da.idLocalitaProvenienza == l.dl.idLocalita || da.idLocalitaDestinazione == l.dl.idLocalita ) {
                            itArchi.remove();

                            if (mapLocalitaSchemaInserite.containsKey(e.getValue().arcoArrivo.idLocalitaDestinazione))
                                mapLocalitaSchemaInserite.get(e.getValue().arcoArrivo.idLocalitaDestinazione).aggiornaShape();
                        }
                    }
                }

                mapLocalitaSchemaInserite.remove(l.dl.idLocalita);
            }
        }

        return res;
    }


    /**
     * The rubber band is drawn only while Shift is held.
     */
    private void disegnaRettangoloSelezione(Graphics2D g2d) {
        if (!isShiftDown) {
            return;
        }

        if (disegnaRettangoloSelezione && v1RettangoloSelezione!=null && v2RettangoloSelezione != null ) {
            g2d.setColor(COLORE_RETTANGOLO_SELEZIONE);

            Point p1 = new Point();
            Point p2 = new Point();

            p1.x = Math.round(Math.min(v1RettangoloSelezione.x, v2RettangoloSelezione.x));
            p1.y = Math.round(Math.min(v1RettangoloSelezione.y, v2RettangoloSelezione.y));

            p2.x = Math.round(Math.max(v1RettangoloSelezione.x, v2RettangoloSelezione.x));
            p2.y = Math.round(Math.max(v1RettangoloSelezione.y, v2RettangoloSelezione.y));

            g2d.fillRect(p1.x, p1.y, p2.x - p1.x, p2.y - p1.y);

            g2d.setColor(Color.BLACK);

            // trascinando verso sinistra il bordo e' tratteggiato
            if (v2RettangoloSelezione.x < v1RettangoloSelezione.x)
                g2d.setStroke(STROKE_SELEZIONE_TRATTEGGIO);


            g2d.drawRect(p1.x, p1.y, p2.x - p1.x, p2.y - p1.y);
        }
    }

    /**
     * Cursor images are drawn with their top-left corner at the mouse position.
     */
    private void disegnaLocalitaCursore(Graphics2D g2d, Point p) {
        g2d.drawImage(getImmagine("imageLocalitaCursore", true), p.x, p.y, null);
    }

    private void disegnaLineaCursore(Graphics2D g2d, Point p) {
        g2d.drawImage(getImmagine("imageLineaCursore", true), p.x, p.y, null);
    }

    private void disegnaEtichettaCursore(Graphics2D g2d, Point p) {
        g2d.drawImage(getImmagine("imageEtichettaCursore", true), p.x, p.y, null);
    }

    /**
     * A new label takes the default text from the bundle.
     */
    private void inserisciEtichetta(Point2D.Double p) {
        EtichettaSchema e = new EtichettaSchema(this, p, testi.getString("SchemaLinee.testoNuovaEtichetta"));

        listaEtichetteMesoInserite.add(e);

        repaint();
    }



    /**
     * Free labels meeting the visible rectangle, used for drawing and hit testing.
     */
    private Set<EtichettaSchema> getEtichetteVisibili() {
        Set<EtichettaSchema> res = new HashSet<>();

        Rectangle2D.Double rVisibile = getRettangoloVisibile();

        for (EtichettaSchema e : listaEtichetteMesoInserite) {
            if (e.intersecaRettangolo(rVisibile, false))
                res.add(e);
        }

        return res;
    }


    /**
     * Builds, per line, the forward chain of DN arcs and the return chain of IN arcs. Each pass
     * seeds an empty chain with the first arc met, appends an arc whose origin is the chain's last
     * destination or prepends one whose destination is its first origin; passes repeat while arcs
     * are consumed. Example: Y to Z, X to Y, W to X, met in that order, chain in one pass to W, X,
     * Y, Z. Arcs that never touch a chain end, and arcs of other uses, stay out.
     */
    private void creaListaArchiLineaOrdinati(Map<Integer, DatiArco> m) {
        mapLineaListaArchiAndata = new HashMap<>();
        mapLineaListaArchiRitorno = new HashMap<>();


        Map<Integer, Set<DatiArco>> m2 = new HashMap<>();

        for (DatiArco da : m.values()) {
            if (da.idLinea != null) {
                if (!m2.containsKey(da.idLinea))
                    m2.put(da.idLinea, new HashSet<DatiArco>());

                m2.get(da.idLinea).add(da);
            }
        }

        for (Map.Entry<Integer, Set<DatiArco>> e : m2.entrySet()) {
            DatiLinea dl = mapLinee.get(e.getKey());

            Set<DatiArco> archiLinea = new HashSet<>(e.getValue());


            LinkedList<DatiArco> ldn = new LinkedList<>();
            LinkedList<DatiArco> lin = new LinkedList<>();

            int sizePrecedente = 0;

            // concatena gli archi in sequenza finche' la lista si allunga
            while (archiLinea.size() != sizePrecedente) {
                sizePrecedente = archiLinea.size();

                for (Iterator<DatiArco> it = archiLinea.iterator(); it.hasNext();) {
                    DatiArco dal = it.next();

                    if (IDatiArco.UsoArco.DN.equals(dal.usoArco)) {
                        if (ldn.isEmpty()) {
                            ldn.add(dal);
                            it.remove();
                        }
                        else if (dal.idLocalitaProvenienza == ldn.getLast().idLocalitaDestinazione) {
                            ldn.addLast(dal);
                            it.remove();
                        }
                        else if (dal.idLocalitaDestinazione == ldn.getFirst().idLocalitaProvenienza) {
                            ldn.addFirst(dal);
                            it.remove();
                        }                   
                    }

                    if (IDatiArco.UsoArco.IN.equals(dal.usoArco)) {
                        if (lin.isEmpty()) {
                            lin.add(dal);
                            it.remove();
                        }
                        else if (dal.idLocalitaProvenienza == lin.getLast().idLocalitaDestinazione) {
                            lin.addLast(dal);
                            it.remove();
                        }
                        else if (dal.idLocalitaDestinazione == lin.getFirst().idLocalitaProvenienza) {
                            lin.addFirst(dal);
                            it.remove();
                        }                   
                    }
                }
            }

            mapLineaListaArchiAndata.put(dl.getID(), ldn);
            mapLineaListaArchiRitorno.put(dl.getID(), lin);
        }
    }

    /**
     * Chains the line's DN arcs the same way and returns the origin of the first arc; the line
     * needs at least one DN arc, since getFirst on an empty list throws NoSuchElementException.
     */
    private int getIdLocalitaProvenienzaLinea(Integer idLinea) {
        Set<DatiArco> archiLinea = new HashSet<>();

        for (DatiArco da : interfacciaOrario.getInfrastruttura().mapArchi().values()) {
            if (idLinea.equals(da.idLinea)) {
                if (IDatiArco.UsoArco.DN.equals(da.usoArco)) {
                    archiLinea.add(da);                    
                }
            }
        }

        LinkedList<DatiArco> res = new LinkedList<>();

        int sizePrecedente = 0;

        while (archiLinea.size() != sizePrecedente) {
            sizePrecedente = archiLinea.size();

            for (Iterator<DatiArco> it = archiLinea.iterator(); it.hasNext();) {
                DatiArco dal = it.next();

                if (IDatiArco.UsoArco.DN.equals(dal.usoArco)) {
                    if (res.isEmpty()) {
                        res.add(dal);
                        it.remove();
                    }
                    else if (dal.idLocalitaProvenienza == res.getLast().idLocalitaDestinazione) {
                        res.addLast(dal);
                        it.remove();
                    }
                    else if (dal.idLocalitaDestinazione == res.getFirst().idLocalitaProvenienza) {
                        res.addFirst(dal);
                        it.remove();
                    }                   
                }
            }
        }

        return res.getFirst().idLocalitaProvenienza;
    }

    /**
     * Chains the line's DN arcs the same way and returns the destination of the last arc, with the
     * same need for at least one DN arc.
     */
    private int getIdLocalitaDestinazioneLinea(Integer idLinea) {
        Set<DatiArco> archiLinea = new HashSet<>();

        for (DatiArco da : interfacciaOrario.getInfrastruttura().mapArchi().values()) {
            if (idLinea.equals(da.idLinea)) {
                if (IDatiArco.UsoArco.DN.equals(da.usoArco)) {
                    archiLinea.add(da);                    
                }
            }
        }

        LinkedList<DatiArco> res = new LinkedList<>();

        int sizePrecedente = 0;

        while (archiLinea.size() != sizePrecedente) {
            sizePrecedente = archiLinea.size();

            for (Iterator<DatiArco> it = archiLinea.iterator(); it.hasNext();) {
                DatiArco dal = it.next();

                if (IDatiArco.UsoArco.DN.equals(dal.usoArco)) {
                    if (res.isEmpty()) {
                        res.add(dal);
                        it.remove();
                    }
                    else if (dal.idLocalitaProvenienza == res.getLast().idLocalitaDestinazione) {
                        res.addLast(dal);
                        it.remove();
                    }
                    else if (dal.idLocalitaDestinazione == res.getFirst().idLocalitaProvenienza) {
                        res.addFirst(dal);
                        it.remove();
                    }                   
                }
            }
        }

        return res.getLast().idLocalitaDestinazione;
    }


    /**
     * Returns 1 for every zoom, so snapping and the grid use the plain cell size.
     */
    private double getMoltiplicatoreSnap(double zoom) {

        return 1;
    }


    /**
     * Tells whether a world point falls on any selected object, which decides whether a Shift
     * press starts an object drag.
     */
    private boolean puntoSuOggettoSelezionato(Point2D.Double p) {
        for (Object obj : oggettiSelezionati) {
            if (obj instanceof LocalitaSchema) {
                LocalitaSchema lm = (LocalitaSchema)obj;
                if (lm.contienePunto(p))
                    return true;
            }

            if (obj instanceof ArcoSchema.NuovoVerticeArcoSchema) {
                ArcoSchema.NuovoVerticeArcoSchema nvam = (ArcoSchema.NuovoVerticeArcoSchema)obj;
                if (nvam.contienePunto(p))
                    return true;
            }

            if (obj instanceof ArcoSchema.VerticeArcoSchema) {
                ArcoSchema.VerticeArcoSchema vam = (ArcoSchema.VerticeArcoSchema)obj;
                if (vam.contienePunto(p))
                    return true;
            }

            if (obj instanceof EtichettaSchema) {
                EtichettaSchema em = (EtichettaSchema)obj;
                if (em.contienePunto(p))
                    return true;
            }
        }

        return false;
    }


    // compatta le posizioni degli archi semplici accoppiati al loro antiparallelo
    private void aggiustaDatiArcoLocalita() {
        // For each station or junction, a single-track arc and its antiparallel partner that both
        // have data here are handled once as a pair: the smaller of their positions is kept, and
        // every entry on the first arc's side with a larger position moves down by one. Example:
        // positions 0, 1, 2, 3 with the pair at 1 and 2: the 2 becomes 1, sharing the pair's slot,
        // and the 3 becomes 2.
        Set<Integer> incompleteLayoutIdSet = new HashSet<>();
        Map<Integer, DatiLocalita> mapLocalita = interfacciaOrario.getInfrastruttura().mapLocalita();
        mapLocalitaArchiLocalita = new HashMap<>();

        for (DatiLocalita dl : mapLocalita.values()) {
            if (isSTAJUN(dl)) {
                Map<Integer, DatiArcoLocalita> m = interfacciaOrario.getInfrastruttura().getDatiArcoLocalitaLegacy(dl.idLocalita);


                // The map is stored before its entries are adjusted, and the adjustments change
                // those same entries, so the stored map holds the adjusted positions.
                mapLocalitaArchiLocalita.put(dl.idLocalita, m);

                Set<Integer> archiGiaElaborati = new HashSet<>();

                for (DatiArcoLocalita dal1 : m.values()) {
                    if (archiGiaElaborati.contains(dal1.idArco))
                        continue;

                    if (!isArcoSemplice(dal1.idArco)) {
                        continue;
                    }

                    Integer idArco2 = getIdArcoAntiparallelo(dal1.idArco);

                    if (idArco2 == null)
                        continue;

                    // A partner without data at this locality marks the layout as incomplete; the
                    // message goes to standard error once per locality.
                    if (!m.containsKey(idArco2)) {
                        if (!incompleteLayoutIdSet.contains(dl.idLocalita)) {
                            incompleteLayoutIdSet.add(dl.idLocalita);
                            String desc = dl.getDescrizione(tipoCodice);
                            System.err.println("Incomplete layout at " + (desc == null ? "#" + dl.idLocalita : desc));
                        }
                        continue;
                    }

                    archiGiaElaborati.add(dal1.idArco);
                    archiGiaElaborati.add(idArco2);

                    int posizione = Math.min(dal1.posizione, m.get(idArco2).posizione);


                    for (DatiArcoLocalita dal2 : m.values()) {
                        if (dal1.lato == dal2.lato) {
                            if (dal2.posizione > posizione)
                                dal2.posizione--;
                        }
                    }
                }       
            }
        }
    }

    /**
     * Single-track means arc type FSB; only those arcs are paired in aggiustaDatiArcoLocalita.
     */
    protected boolean isArcoSemplice(int idArco) {
        DatiTipoDiArco.TipoDiArco tipo = interfacciaOrario.getInfrastruttura().mapArchi().get(idArco).getTipo().getTipo(); 

        return (tipo == DatiTipoDiArco.TipoDiArco.FSB);
    }

    /**
     * Scans every arc for one with swapped endpoints on the same line, two null lines counting as
     * the same; returns the first match in map order, or null.
     */
    protected Integer getIdArcoAntiparallelo(int idArco) {
        DatiArco da1 = interfacciaOrario.getInfrastruttura().mapArchi().get(idArco);

        for (DatiArco da2 : interfacciaOrario.getInfrastruttura().mapArchi().values()) {
            if (da1.idLocalitaProvenienza == da2.idLocalitaDestinazione) {
                if (da1.idLocalitaDestinazione == da2.idLocalitaProvenienza) {
                    if ((da1.idLinea != null && da1.idLinea.equals(da2.idLinea)) || (da1.idLinea == null && da2.idLinea == null) ) {
                        return da2.idArco;
                    }
                }
            }
        }

        return null;
    }
    
    
    /**
     * progressivaArco is a 1-based index into the line's forward chain; entries past its end and
     * lines without a chain are skipped. Example: progressivaArco 3 attaches the change to
     * lAndata.get(2), keyed in that arc's TreeMap by puntoCambioProgressiva.
     */
    private void creaListaCambiProgressiveSuArchi() {        
        for (Map.Entry<Integer, List<DatiLineaProgressive>> e : mapLineeCambiProgressiva.entrySet()) {
            int idLinea = e.getKey();           
            List<DatiLineaProgressive> lista = e.getValue();
            
            LinkedList<DatiArco> lAndata = mapLineaListaArchiAndata.get(idLinea);
            
            if (lAndata == null)
            	continue;
            
            for (DatiLineaProgressive dlp : lista) {
            	
            	if (lAndata.size() <= dlp.progressivaArco - 1)
            		continue;
            	
            	DatiArco da = lAndata.get(dlp.progressivaArco - 1);
            	
                if (!mapCambiProgressivaArco.containsKey(da.idArco)) {
                    mapCambiProgressivaArco.put(da.idArco, new TreeMap<Integer, DatiLineaProgressive>());
                }
                
                
                mapCambiProgressivaArco.get(da.idArco).put(dlp.puntoCambioProgressiva, dlp);
            }
        }
    }


    boolean isSelezionato(Object obj) {
        return oggettiSelezionati.contains(obj);
    }

    boolean isHover(Object obj) {
        return oggettiHover.contains(obj);
    }

    /**
     * Removes every placed locality, arc, label and inserted line and drops the ring, then
     * invalidates the buffer without repainting.
     */
    void reset() {
        this.mapLocalitaSchemaInserite.clear();
        this.mapArchiMesoInseriti.clear();
        this.listaEtichetteMesoInserite.clear();
        this.setLineeMesoInserite.clear();

        anelloSelezioneAngolo = null;
        anelloSelezioneAngoloInUso = false;

        ridisegnaBackBuffer();
    }

    /**
     * Locality labels are always selected; free labels only while they are shown.
     */
    void selezionaTutteLeEtichette() {
        oggettiSelezionati.clear();

        if (mostraEtichetteAggiuntive)
            oggettiSelezionati.addAll(listaEtichetteMesoInserite);

        for (LocalitaSchema lm : mapLocalitaSchemaInserite.values())
            oggettiSelezionati.add(lm.getEtichetta());

        repaint();
    }

    /**
     * Selects all localities, their labels, every arc vertex and, while shown, the free labels; it
     * also invalidates the buffer before repainting.
     */
    void selectAll() {
        oggettiSelezionati.clear();

        oggettiSelezionati.addAll(mapLocalitaSchemaInserite.values());

        for (LocalitaSchema lm : mapLocalitaSchemaInserite.values())
            oggettiSelezionati.add(lm.getEtichetta());

        if (mostraEtichetteAggiuntive)
            oggettiSelezionati.addAll(listaEtichetteMesoInserite);

        for (ArcoSchema am : mapArchiMesoInseriti.values())
            oggettiSelezionati.addAll(am.vertici);

        ridisegnaBackBuffer();
        
        repaint();
    }

    /**
     * Selects all localities and every arc vertex, leaving labels out.
     */
    void selezionaTutteLeLocalita() {
        oggettiSelezionati.clear();

        oggettiSelezionati.addAll(mapLocalitaSchemaInserite.values());
        
        for (ArcoSchema am : mapArchiMesoInseriti.values())
            oggettiSelezionati.addAll(am.vertici);

        repaint();
    }

    /**
     * Lazy invalidation: frees the buffer's graphics, forgets the image and zeroes the pan
     * anchors; the next buffered paint calls resettaBackBuffer to rebuild. Most edits call this
     * and then repaint.
     */
    public void ridisegnaBackBuffer() {
        if (backBufferG2d != null)
            backBufferG2d.dispose();
        
        backBufferG2d = null;
        backBuffer = null;

        puntoInizialeBackBuffer = new Point(0, 0);
        puntoFinaleBackBuffer = new Point(0, 0);
    }
    
    /**
     * Eager rebuild: creates a buffer for the current size and draws the schematic into it at
     * once; in direct mode it only zeroes the anchors.
     */
    private void resettaBackBuffer() {
        puntoInizialeBackBuffer = new Point(0, 0);
        puntoFinaleBackBuffer = new Point(0, 0);

        if (!usaImmagineBuffer) {
            return;
        }

        
        if (backBufferG2d != null)
            backBufferG2d.dispose();

        if (createBackBuffer()) {        	
        	disegna(backBufferG2d);            
        }
        
    }

    /**
     * Stores the pan anchors that paintComponent reads to shift the cached image.
     */
    private void setPuntoInizialeBackBuffer(Point point) {
        this.puntoInizialeBackBuffer = point;

        if (!usaImmagineBuffer) {
            return;
        }
    }

    private void setPuntoFinaleBackBuffer(Point point) {
        this.puntoFinaleBackBuffer = point;

        if (!usaImmagineBuffer) {
            return;
        }
    }

    /**
     * Cancels the FPS timer, in either painting mode, then frees the buffer graphics when
     * buffering is on.
     */
    public void closeBackBuffer() {
        if (t != null)
            t.cancel();


        if (!usaImmagineBuffer)
            return;

        if (backBufferG2d != null)
            backBufferG2d.dispose();
    }


    /**
     * The locality must be placed, since the lookup result is used directly.
     */
    int getPSxDaAsseStazione(int idLocalita, int idArco) {
        LocalitaSchema lm = mapLocalitaSchemaInserite.get(idLocalita);
        return lm.getDistanzaDaAsseStazione(idArco);
    }

    /**
     * forzaFullRes does not change the result: the full-size image is returned, or null for a key
     * that was never loaded.
     */
    Image getImmagine(String key, boolean forzaFullRes) {
        return mapImmagini.get(key);
    }

    Image getImmagine(String key) {
        return this.getImmagine(key, false);
    }

    /**
     * Clears every arc colour, then paints red each listed arc id that keys an ArcoSchema; other
     * ids are ignored.
     */
    void coloraArchiAttraversatiDaTreni(Set<Integer> setArchi) {
        for (ArcoSchema am : mapArchiMesoInseriti.values()) {
            am.tratta.colore = null;
        }

        for (int idArco : setArchi) {
            if (mapArchiMesoInseriti.containsKey(idArco)) {
                ArcoSchema am = mapArchiMesoInseriti.get(idArco);

                am.tratta.colore = Color.RED;
            }
        }

        ridisegnaBackBuffer();
        
        repaint();
    }

    /**
     * Flags each placed locality by whether its id is in the given set, then redraws.
     */
    void coloraLocalitaAttraversateDaTreni(Set<Integer> setLocalita) {
        for (LocalitaSchema lm : mapLocalitaSchemaInserite.values()) {
            lm.disegnaLocalitaAttraversataDaTreno = setLocalita.contains(lm.dl.idLocalita);
        }

        ridisegnaBackBuffer();

        repaint();
    }


    /**
     * Remembers the chooser's selected file under DirectoryApri in the shared
     * TrenoMain.defaultData store and starts the next chooser from it; the SchemaLinee entry of
     * that store is created on first use.
     */
    public boolean apriFileSchemaLinee() {
        if ( TrenoMain.defaultData.salvataggi.get("SchemaLinee") == null ) {
            TrenoMain.defaultData.salvataggi.put("SchemaLinee", new HashMap<>());
        }

        Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get("SchemaLinee");

        File f = null;
        if (valoriSalvati.get("DirectoryApri") != null)
            f = (File)valoriSalvati.get("DirectoryApri");

        File f2 = apriFileSchemaLinee(f);

        if (f2 != null) {
            valoriSalvati.put("DirectoryApri", f2);
            return true;
        }

        return false;
    }

    /**
     * On any exception the panel is emptied with reset and an error dialog is shown. The arc index
     * is dropped because the loaded arc schemas replace those it was built from.
     */
    public boolean carica(File file) {
        try {
            Serializzatore.carica(file, this, interfacciaOrario);

            mapArcoArcoSchema = null;

            ridisegnaBackBuffer();
            
            repaint();
            return true;
        }
        catch (Exception ex) {
            reset();
            TrenoOptionPane.showMessageDialog(this, testi.getString("SchemaLinee.erroreCaricamentoGenerico"), testi.getString("SchemaLinee.erroreCaricamentoGenericoTitolo"), 2);
            return false;
        }             
    }

    /**
     * Appends .sl when the chosen name lacks it, but returns the file as selected in the chooser,
     * without the added extension; returns null on cancel or failure.
     */
    public File apriFileSchemaLinee(File file) {
        JFileChooser fileChooser = new JFileChooser();

        try {
            String fn;

            int buttonPressed;

            fileChooser.setMultiSelectionEnabled(false);
            fileChooser.setAcceptAllFileFilterUsed(false);
            fileChooser.setFileFilter(new SimpleFilter("sl"));

            if (file != null) {
                fileChooser.setCurrentDirectory(file);
            }

            buttonPressed = fileChooser.showDialog(this, testi.getString("SchemaLinee.apriApproveButton"));

            if (buttonPressed != JFileChooser.APPROVE_OPTION) return null;


            fn = fileChooser.getSelectedFile().getCanonicalPath();

            if (!fn.toLowerCase().endsWith(".sl")) {
                fn = fn + ".sl";
            }

            Serializzatore.carica(new File(fn), this, interfacciaOrario);

            mapArcoArcoSchema = null;

            ridisegnaBackBuffer();
            
            repaint();

            return fileChooser.getSelectedFile();
        }
        catch (Exception ex) {
            reset();
            TrenoOptionPane.showMessageDialog(this, testi.getString("SchemaLinee.erroreCaricamentoGenerico"), testi.getString("SchemaLinee.erroreCaricamentoGenericoTitolo"), 2);
            return null;
        }
    }
    
    /**
     * Changing the code type changes how locality names read, so every placed locality refreshes
     * its label.
     */
    public void setTipoCodice(IDatiTipoCodice tipoCodice) {
        this.tipoCodice = tipoCodice;
        
        for (LocalitaSchema lm : mapLocalitaSchemaInserite.values())
            lm.aggiornaEtichetta();
        
        ridisegnaBackBuffer();
        
        repaint();
    }

    public void setEtichettaArco(IDatiArco ida, boolean isBinarioSemplice, String s) {
        this.setEtichettaArco(ida, isBinarioSemplice, s, null);
    }
    
    /**
     * A null or blank text clears the slot. The slot is the single-track label when
     * isBinarioSemplice is set, else the direct or inverse label depending on whether the arc has
     * the same use as the schema's first arc; arcs without a use or without a schema are ignored.
     */
    public void setEtichettaArco(IDatiArco ida, boolean isBinarioSemplice, String s, Color coloreBackground) {
        DatiArco da = (DatiArco)ida;
        
        if (da == null || da.usoArco == null)
            return;
        
        ArcoSchema as = getArcoSchema(da);
        
        if (as == null)
            return;
        
        boolean isArcoDiretto = this.isArcoConcordeAdArcoSchema(da.idArco, as);
        EtichettaArcoSchema eas = null;
        
        if (s != null && !s.trim().isEmpty())
            eas = new EtichettaArcoSchema(as, s, isBinarioSemplice, isArcoDiretto, da.getTipo().getTipo().isDestra(), Color.black, coloreBackground);
        
        if (isBinarioSemplice)
            as.etichettaBinarioSemplice = eas;
        else if (isArcoDiretto)
            as.etichettaDiretta = eas;
        else
            as.etichettaInversa = eas;
        
        ridisegnaBackBuffer();
    }
    
    /**
     * Ignored for localities that are not placed.
     */
    public void setEtichettaLocalita(int idLocalita, String s) {
        if (!mapLocalitaSchemaInserite.containsKey(idLocalita))
            return;
        
        mapLocalitaSchemaInserite.get(idLocalita).setEtichettaAggiuntiva(s);
        
        ridisegnaBackBuffer();
        
        repaint();
    }
    
    /**
     * The colour belongs to the whole schema covering the arc, so every arc of that span shares
     * it.
     */
    public void setColoreArco(IDatiArco da, Color c) {
        ArcoSchema as = getArcoSchema(da);
        
        if (as == null)
            return;
        
        as.tratta.colore = c;
        
        ridisegnaBackBuffer();
    }
    
    public void setColoreLocalita(int idLocalita, Color c) {
        if (mapLocalitaSchemaInserite.containsKey(idLocalita)) {
            mapLocalitaSchemaInserite.get(idLocalita).setColore(c);
            
            ridisegnaBackBuffer();
            
            repaint();
        }
    }
    
    /**
     * With fixed widths the given on-screen width is turned into world units: 4 at zoom 2 stores
     * 2, still 4 pixels. Label shapes are dropped so they follow the new width.
     */
    public void setSpessoreArco(IDatiArco da, double s) {
        double spessore = mantieniSpessoriArchiFissati ? s / this.zoom : s;
        
        ArcoSchema as = getArcoSchema(da);
        
        if (as == null)
            return;
        
        as.tratta.setSpessore(spessore);
        
        if (as.etichettaDiretta != null)
            as.etichettaDiretta.shape = null;
        
        if (as.etichettaInversa != null)
            as.etichettaInversa.shape = null;
        
        ridisegnaBackBuffer();
    }
    
    /**
     * Compares the x of the two connection points; on equal x idLocalitaSinistra returns the
     * arrival locality and idLocalitaDestra the departure one. Both end localities must be placed.
     */
    public Integer idLocalitaSinistra(IDatiArco da) {
        ArcoSchema as = getArcoSchema(da);
        
        if (as == null)
            return null;
        
        LocalitaSchema localitaPartenza = mapLocalitaSchemaInserite.get(as.arcoPartenza.idLocalitaProvenienza);
        LocalitaSchema localitaArrivo = mapLocalitaSchemaInserite.get(as.arcoArrivo.idLocalitaDestinazione);
        
        double xPartenza = localitaPartenza.getCoordinateCollegamento(as.arcoPartenza.idArco).x;
        double xArrivo = localitaArrivo.getCoordinateCollegamento(as.arcoArrivo.idArco).x;
        
        return xPartenza < xArrivo ? localitaPartenza.dl.idLocalita : localitaArrivo.dl.idLocalita;
    }
    
    public Integer idLocalitaDestra(IDatiArco da) {
        ArcoSchema as = getArcoSchema(da);
        
        if (as == null)
            return null;
        
        LocalitaSchema localitaPartenza = mapLocalitaSchemaInserite.get(as.arcoPartenza.idLocalitaProvenienza);
        LocalitaSchema localitaArrivo = mapLocalitaSchemaInserite.get(as.arcoArrivo.idLocalitaDestinazione);
        
        double xPartenza = localitaPartenza.getCoordinateCollegamento(as.arcoPartenza.idArco).x;
        double xArrivo = localitaArrivo.getCoordinateCollegamento(as.arcoArrivo.idArco).x;
        
        return xPartenza >= xArrivo ? localitaPartenza.dl.idLocalita : localitaArrivo.dl.idLocalita;
    }
    
    /**
     * Groups DatiArco by the schema that covers them, so each group holds the forward and return
     * arcs of one span; the index is rebuilt when missing or empty.
     */
    public Collection<Set<DatiArco>> getRaggruppamentiArco() {
        Map<Integer, Set<DatiArco>> m = new HashMap<>();
        
        if (mapArcoArcoSchema == null || mapArcoArcoSchema.isEmpty())
            mapArcoArcoSchema = getMapArcoSchemaSetIdArchi();
        
        for (Map.Entry<DatiArco, Integer> e : mapArcoArcoSchema.entrySet()) {
            if (!m.containsKey(e.getValue()))
                m.put(e.getValue(), new HashSet<DatiArco>());
            
            m.get(e.getValue()).add(e.getKey());
        }
        
        return m.values();
    }
    
    /**
     * Builds the arc index on first use; returns null when the arc is covered by no placed schema.
     */
    private ArcoSchema getArcoSchema(IDatiArco da) {
        if (mapArcoArcoSchema == null)
            mapArcoArcoSchema = getMapArcoSchemaSetIdArchi();
        
        return mapArchiMesoInseriti.get(mapArcoArcoSchema.get(da));
    }
    
    // associa ogni arco della linea (in entrambi i sensi) all'ArcoSchema che lo rappresenta
    private Map<DatiArco, Integer> getMapArcoSchemaSetIdArchi() {
        // For each schema, the two end localities are found in the line's locality list, and every
        // forward arc between them, plus its mirrored return arc, maps to the schema's first-arc
        // id, which is also its key in mapArchiMesoInseriti. Ends at positions 1 and 3 cover
        // forward arcs 1 and 2 and return arcs n-2 and n-3; a schema visited twice writes the same
        // entries.
        Map<DatiArco, Integer> m = new HashMap<>();
        
        for (ArcoSchema as : mapArchiMesoInseriti.values()) {
            int idLocalitaPartenza = as.arcoPartenza.idLocalitaProvenienza;
            int idLocalitaArrivo = as.arcoArrivo.idLocalitaDestinazione;
            
            int idLinea = as.arcoPartenza.idLinea;
            
            LinkedList<DatiArco> ldaDir = PanelSchemaLinee.this.mapLineaListaArchiAndata.get(idLinea);
            LinkedList<DatiArco> ldaRev = PanelSchemaLinee.this.mapLineaListaArchiRitorno.get(idLinea);
            
            LinkedList<Integer> listaLocalita = new LinkedList<>();
            
            if (!ldaDir.isEmpty()) {
                listaLocalita.add(ldaDir.getFirst().idLocalitaProvenienza);
            }
            
            for (int i = 0; i < ldaDir.size(); i++) {
                listaLocalita.add(ldaDir.get(i).idLocalitaDestinazione);
            }
            
            int indexLocalitaPartenza = listaLocalita.indexOf(idLocalitaPartenza);
            int indexLocalitaArrivo = listaLocalita.indexOf(idLocalitaArrivo);
            
            int minIndex = Math.min(indexLocalitaPartenza, indexLocalitaArrivo);
            int maxIndex = Math.max(indexLocalitaPartenza, indexLocalitaArrivo);
            
            for (int i = minIndex; i < maxIndex; i++) {
                m.put(ldaDir.get(i), as.arcoPartenza.idArco);
                m.put(ldaRev.get(ldaRev.size() - i - 1), as.arcoPartenza.idArco);
            }
        }
        
        return m;
    }

    /**
     * Drops the legend; the next legend call starts a new empty one.
     */
    public void svuotaLegenda() {
        if (this.legenda != null)
            this.legenda = null;
        
        repaint();
    }
    
    /**
     * Each legend method creates the legend on first use, so any of them can be called first.
     */
    public void inserisciTitoloVociColoreLegenda(String titolo, Font font) {
        if (this.legenda == null)
            this.legenda = new LegendaSchema();
        
        this.legenda.setTitoloColori(titolo, font);
        
        repaint();
    }

    public void inserisciTitoloVociSpessoreLegenda(String titolo, Font font) {
        if (this.legenda == null)
            this.legenda = new LegendaSchema();
        
        this.legenda.setTitoloSpessori(titolo, font);
        
        repaint();
    }

    public void inserisciTitolo(String titolo, Font font) {
        if (this.legenda == null)
            this.legenda = new LegendaSchema();
        
        this.legenda.aggiungiTitolo(titolo, font);
        
        repaint();
    }

    public void aggiungiVoceColore(String descrizione, Font font, Color c) {
        if (this.legenda == null)
            this.legenda = new LegendaSchema();
        
        this.legenda.aggiungiVoceColore(descrizione, font, c);
        
        repaint();
    }

    public void aggiungiVoceSpessore(String descrizione, Font font, double d) {
        if (this.legenda == null)
            this.legenda = new LegendaSchema();
        
        this.legenda.aggiungiVoceSpessore(descrizione, font, d);
        
        repaint();
    }

    public void setColoreSpessoriLegenda(Color c) {
        if (this.legenda == null)
            this.legenda = new LegendaSchema();
        
        this.legenda.COLORE_SHAPE_SPESSORI_LEGENDA = c;
        
        repaint();
    }
    
    private ParserLog log;
    
    /**
     * Reads a tab-separated text file, one locality per line with its name in the first field, and
     * limits insertion to the localities found by that name under the current code type. Unknown
     * non-empty names are logged, except a name equal to the code type's description; empty lines
     * are skipped. On any failure the limit is removed by setting the set back to null, and false
     * is returned.
     */
    boolean caricaListaLocalitaDiramazione() {
        JFileChooser fileChooser = new JFileChooser();
        
        if ( TrenoMain.defaultData.salvataggi.get("SchemaLinee") == null )
            TrenoMain.defaultData.salvataggi.put("SchemaLinee", new HashMap<String, Object>());
        
        Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get("SchemaLinee");
        File directory = null;
        
        if (valoriSalvati.get("DirectoryListaNodi") != null)
            directory = (File)valoriSalvati.get("DirectoryListaNodi");
        
        if (log != null)
            log.close();
        
        log = new ParserLog();
        
        BufferedReader br = null;
        
        try{
            fileChooser.setMultiSelectionEnabled(false);
            fileChooser.setAcceptAllFileFilterUsed(false);
            fileChooser.setFileFilter(new SimpleFilter("txt"));
            
            if (directory != null)
                fileChooser.setSelectedFile(directory);
            
            if (fileChooser.showDialog(this, testi.getString("SchemaLinee.apriApproveButton")) != JFileChooser.APPROVE_OPTION)
                return false;
            
            String fn = fileChooser.getSelectedFile().getCanonicalPath();
            
            if (!fn.toLowerCase().endsWith(".txt")) {
                fn = fn + ".txt";
            }
            
            File file = new File(fn);
            
            // A new empty set replaces any earlier limit before reading starts.
            this.setIdLocalitaUtilizzabili = new HashSet<>();

            br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            
            String line;
                
            Map<String, IDatiLocalita> mapNomiLocalita = this.interfacciaOrario.getInfrastruttura().getMapNomiLocalita(tipoCodice);
            
            line = br.readLine();
            
            // una localita per riga, il nome e' il primo campo separato da tabulazione
            while (line != null) {
                try {
                    String[] nomi = line.split("\t");
                    
                    if (nomi.length == 0) {
                        line = br.readLine();
                        continue;
                    }
                    
                    IDatiLocalita dl = mapNomiLocalita.get(nomi[0]);
                    
                    if (dl != null)
                        this.setIdLocalitaUtilizzabili.add(dl.getID());
                    else if (!nomi[0].trim().isEmpty() && !nomi[0].equals(tipoCodice.getDescrizione())) {
                        log.addEvent(MessageFormat.format(testi.getString("SchemaLinee.localitaNonRiconosciuta"), nomi[0], tipoCodice.getDescrizione()));
                    }
                }
                catch (NumberFormatException ex) {                
                            
                }
               
                line = br.readLine();
            }
            
            br.close();
            
            valoriSalvati.put("DirectoryListaNodi", fileChooser.getSelectedFile());
            
            return true;
        }
        catch(Exception ex) {
            try { br.close(); } catch ( Exception e ) {}
            
            this.setIdLocalitaUtilizzabili = null;

        	return false;
        }
    }
    
    /**
     * Saves to the remembered fileName unless chiediFile is set or no file was used yet, appending
     * .sl when missing. fileName and the directory are updated only when Serializzatore.salva
     * reports success, and the confirmation appears only when the user was asked for a file.
     */
    void salva(boolean chiediFile) {
        if ( TrenoMain.defaultData.salvataggi.get("SchemaLinee") == null )
            TrenoMain.defaultData.salvataggi.put("SchemaLinee", new HashMap<String, Object>());
        
        Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get("SchemaLinee");

        File f = null;
        if (valoriSalvati.get("DirectorySalva") != null)
            f = (File)valoriSalvati.get("DirectorySalva");
        
        JFileChooser fileChooser = new JFileChooser();

        if (f != null)
            fileChooser.setCurrentDirectory(f);
        
        try {
            String fn = fileName;
            
            if (chiediFile || fileName == null) {
                fileChooser.setMultiSelectionEnabled(false);
                fileChooser.setAcceptAllFileFilterUsed(false);

                fileChooser.setFileFilter(new SimpleFilter("sl"));
                fileChooser.setApproveButtonText(testi.getString("SchemaLinee.salvaApproveButton"));

                if (fileChooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
                    return;

                fn = fileChooser.getSelectedFile().getCanonicalPath();
            }

            if (!fn.toLowerCase().endsWith(".sl")) {
                fn = fn + ".sl";
            }

            if (Serializzatore.salva(new File(fn), this)) {
            	fileName = fn;
            	
                valoriSalvati.put("DirectorySalva", fileChooser.getSelectedFile());
                
                if (chiediFile)
                    TrenoOptionPane.showMessageDialog(this, testi.getString("SchemaLinee.salvataggioEseguito"), testi.getString("SchemaLinee.salvataggioEseguitoTitolo"), 3);
            }
        }
        catch (Exception ex) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("SchemaLinee.salvataggioNonEseguito"), testi.getString("SchemaLinee.salvataggioNonEseguitoTitolo"), 2);
        }
    }
    
    public void setColoreTutteLocalita(Color c) {
        for (LocalitaSchema ls : this.mapLocalitaSchemaInserite.values())
            ls.setColore(c);
    }

    /**
     * 100 percent gives 0.5 and 200 percent gives the default 1.
     */
    public void setScalaFermate(int scalaPercentuale) {
        this.scalaFermate = 0.005 * scalaPercentuale;
    }
    
    /**
     * True when the arc has the same use as the schema's first arc, or when that first arc has no
     * use.
     */
    private boolean isArcoConcordeAdArcoSchema(int idArco, ArcoSchema as) {
        if (as.arcoPartenza.usoArco == null)
            return true;
            
        return as.arcoPartenza.usoArco.equals(interfacciaOrario.getInfrastruttura().mapArchi().get(idArco).usoArco);
        
    }

    /**
     * Returns the live key set of placed localities, which changes with later insertions and
     * deletions.
     */
    public Set<Integer> getLocalitaPrincipali() {
        return mapLocalitaSchemaInserite.keySet();
    }
}
