package com.cymelia.rostering;

import com.cymelia.base.oraParser.OraMinutiParser;
import com.cymelia.base.oraParser.OraParser;
import com.cymelia.fondamentali.Exportable;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.JPanel;

/**
 * Questo componente disegna al suo interno un rostering
 */
public class PanelRostering extends JPanel implements Exportable {

    /**
     * Fornisce i dati da visualizzare
     */
    private DatiRostering dr;

    /**
     * Larghezza calcolata per la colonna dei nomi dei veicoli trainset
     */
    private Double larghezzaColonnaNomiVeicoliTrainset = null;

    /**
     * Larghezza calcolata per la colonna coi km percorsi dai treni
     */
    private Double larghezzaColonnaKmTreno = null;

    /**
     * Larghezza calcolata per la colonna coi tempi di percorrenza dei treni
     */
    private Double larghezzaColonnaOreTreno = null;

    /**
     * Larghezza calcolata per la colonna coi km percorsi per raggiungere
     * il treno di partenza
     */
    private Double larghezzaColonnaKmInvio = null;

    /**
     * Larghezza calcolata per la colonna coi tempi di percorrenza per
     * raggiungere il treno di partenza
     */
    private Double larghezzaColonnaOreInvio = null;

    /**
     * Distanza default fra una entry e la successiva
     */
    private static double INTERDISTANZA_ENTRY_DEFAULT = 100;

    /**
     * Unità iniziale delle tacche orizzontali che scindono l'orario in decine
     * di minuti
     */
    private static double UNITA_TACCHE_DECINE_MINUTI = 20;

    /**
     * Altezza del titolo con le descrizioni dei treni
     */
    private static double ALTEZZA_TITOLO_DEFAULT = 100;

    /**
     * The wheel handler clamps zoom factors to these limits on both axes, so the scale never goes
     * below 1 or above 50 times the default.
     */
    private static double MIN_ZOOM_Y = 1;
    private static double MIN_ZOOM_X = 1;
    private static double MAX_ZOOM_Y = 50;
    private static double MAX_ZOOM_X = 50;

    /**
     * Fattore di zoom orizzontale
     */
    private double zoomX = 1;

    /**
     * Fattore di zoom verticale
     */
    private double zoomY = 1;

    /**
     * Distanza verticale fra una entry e la successiva
     */
    private double interdistanzaEntry = INTERDISTANZA_ENTRY_DEFAULT;

    /**
     * Altezza del rettangolo che indica il tragitto di un treno del
     * rotabile
     */
    private double altezzaRettangoloTragitti = 8;

    /**
     * Unità corrrente delle tacche orizzontali che scindono l'orario in
     * dieci minuti
     */
    private double unitaTaccheDecineMinuti = UNITA_TACCHE_DECINE_MINUTI;

    /**
     * Altezza dello spazio vuoto fra la parte superiore del componente
     * e la prima entry
     */
    private double posizionePrimaEntry = 100;

    /**
     * Altezza dello spazio vuoto lasciato dopo l'ultima entry
     */
    private double posizioneUltimaEntry = 100;

    /**
     * Altezza delle due righe colle ore
     */
    private double altezzaRigheOre = 20;

    /**
     * Spazio intercorrente fra il bordo sinistro della colonna coi nomi dei veicoli
     * trainset e l'inizio del loro nome
     */
    private double gapSxColonnaNomiVeicoliTrainset = 10;

    /**
     * Spazio intercorrente fra la fine del nome del veicolo trainset e il bordo
     * sinistro dello schema
     */
    private double gapDxColonnaNomiVeicoliTrainset = 10;

    /**
     * Spazio intercorrente fra il bordo sinistro della colonna dei km e l'inizio della
     * scritta
     */
    private double gapSxColonnaKm = 10;

    /**
     * Spazio intercorrente fra la fine della scritta dei km e il bordo destro
     * della colonna km
     */
    private double gapDxColonnaKm = 10;

    /**
     * Spazio intercorrente fra il bordo sinistro della colonna delle ore e l'inizio della
     * scritta delle ore
     */
    private double gapSxColonnaOre = 10;

    /**
     * Spazio intercorrente fra la fine della scritta delle ore e il bordo destro
     * della colonna ore
     */
    private double gapDxColonnaOre = 10;

    /**
     * Gap fra il bordo sinistro del componente e il bordo sinistro delle colonne col rotabile
     */
    private double gapSx = 10;

    /**
     * Right, top and bottom margins. All layout maths subtracts them from getWidth() and
     * getHeight() to get the drawable area.
     */
    private double gapDx = 10;
    private double gapSup = 10;
    private double gapInf = 10;
    
    /**
     * Spazio intercorrente fra i nomi delle stazioni e l'orizzontale della entry
     */
    private double distanzaLocalitaDaEntry = 20;

    /**
     * Spazio intercorrente fra i numeri dei minuti relativi alla partenza dei treni e l'orizzontale della
     * entry
     */
    private double distanzaMinutoPartenzaDaEntry = 20;

    /**
     * Spazio intercorrente fra i numeri dei minuti relativi all'arrivo dei treni e l'orizzontale della
     * entry
     */
    private double distanzaMinutoArrivoDaEntry = 10;

    /**
     * Altezza del titolo con le descrizioni dei treni
     */
    private double altezzaTitolo = ALTEZZA_TITOLO_DEFAULT;

    /**
     * lunghezza del segmento di marcatore decaminuti
     */
    private double lunghezzaMarcatoreDecaminuti = 10;

    /**
     * lunghezza del segmento di marcatore ore
     */
    private double lunghezzaMarcatoreOre = 20;

    /**
     * Colore di sfondo dell'area di disegno
     */
    private Color COLORE_SFONDO = new Color(250, 250, 250);

    /**
     * Colore del testo con i nomi dei rotabili
     */
    private Color COLORE_NOMI_ROTABILI = new Color(35, 35, 35);

    /**
     * Colore del testo coi km percorsi
     */
    private Color COLORE_KM = new Color(35, 35, 35);

    /**
     * Colore del testo coi tempi di percorrenza
     */
    private Color COLORE_ORE = new Color(35, 35, 35);

    /**
     * Colore del testo della ora superiore e inferiore
     */
    private Color COLORE_RIGA_ORE = new Color(35, 35, 35);
    /**
     * Colore dei marcatori dell'ora
     */
    private Color COLORE_MARCATORE_ORE = new Color(100, 100, 100);
    /**
     * Colore dei marcatori dei decaminuti
     */
    private Color COLORE_MARCATORE_DECAMINUTI = new Color(200, 200, 200);

    /**
     * Colore del testo della etichetta
     */
    private Color COLORE_TITOLO = new Color(60, 60, 60);

    /**
     * Colore delle intestazioni delle colonne
     */
    private Color COLORE_INTESTAZIONI_COLONNE = new Color(60, 60, 60);

    /**
     * Colore del testo delle località
     */
    private Color COLORE_LOCALITA = new Color(60, 60, 60);

    /**
     * Colore del testo dei treni
     */
    private Color COLORE_ETICHETTA_TRENI = new Color(60, 60, 60);

    /**
     * Colore dei minuti riferiti alla partenza e all'arrivo dei singoli tragitti dei treni del rotabile
     */
    private Color COLORE_MINUTI = new Color(60, 60, 60);

    /**
     * Colore dello scheletro del riquadro di disegno
     */
    private Color COLORE_SCHELETRO = new Color(60, 60, 60);

    /**
     * Font col quale viene scritta la colonna dei nomi dei veicoli trainset
     */
    private Font fontColonnaNomiVeicoliTrainset = new Font("Arial", Font.PLAIN, 12);

    /**
     * Font col quale viene scritta la colonna dei km
     */
    private Font fontColonnaKm = new Font("Arial", Font.PLAIN, 12);

    /**
     * Font col quale viene scritta la colonna dei tempi di percorrenza
     */
    private Font fontColonnaOre = new Font("Arial", Font.PLAIN, 12);

    /**
     * Font col quale viene scritta la intestazione della colonna dei nomi dei veicoli trainset
     */
    private Font fontIntestazioneColonnaNomiVeicoliTrainset = new Font("Arial", Font.BOLD, 12);

    /**
     * Font col quale viene scritta la intestazione della colonna dei km
     */
    private Font fontIntestazioneColonnaKm = new Font("Arial", Font.BOLD, 12);

    /**
     * Font col quale viene scritta la intestazione della colonna dei tempi di percorrenza
     */
    private Font fontIntestazioneColonnaOre = new Font("Arial", Font.BOLD, 12);

    /**
     * Font col quale vengono scritti gli orari
     */
    private Font fontRigheOre = new Font("Arial", Font.PLAIN, 12);

    /**
     * Font col quale vengono scritti i nomi delle località sotto ogni indicatore di entry
     */
    private Font fontLocalita = new Font("Arial", Font.PLAIN, 12);

    /**
     * Font col quale vengono scritti i nomi dei treni del rotabile
     */
    private Font fontTreni = new Font("Arial", Font.BOLD, 12);

    /**
     * Font col quale vengono scritti i minuti riferiti alla partenza e all'arrivo
     * dei singoli tragitti del treno del rotabile
     */
    private Font fontMinuti = new Font("Arial", Font.PLAIN, 12);

    /**
     * Font col quale viene scritto il testo in primo piano
     */
    private Font fontComposizioni = new Font("Arial", Font.BOLD, 20);

    /**
     * Mappa di shape delle descrizioni dei veicoli trainset
     */
    private Map<String, Shape> mapNomiVeicoliTrainsetShape = new HashMap<String, Shape>();

    /**
     * Mappa di shape dei numeri treni
     */
    private Map<String, Shape> mapDescrizioniTreni = new HashMap<String, Shape>();

    /**
     * Mappa di shape delle descrizioni delle località
     */
    private Map<String, Shape> mapDescrizioniLocalita = new HashMap<String, Shape>();

    /**
     * Mappa di shape dei minuti riferiti alla partenza e all'arrivo dei treni
     */
    private Map<Integer, Shape> mapMinutiShape = new HashMap<Integer, Shape>();

    /**
     * Shape dell'intestazione della colonna dei km dei treni
     */
    private Shape shapeIntestazioneKmTreni = null;

    /**
     * Header outlines for the other three right-hand columns. Each is built lazily on first need
     * and then reused.
     */
    private Shape shapeIntestazioneOreTreni = null;

    private Shape shapeIntestazioneKmInvii = null;

    private Shape shapeIntestazioneOreInvii = null;

    /**
     * Shape dell'intestazione della colonna dei nomi dei veicoli trainset
     */
    private Shape shapeIntestazioneNomiVeicoliTrainset = null;

    /**
     * Posizione correntemente associata all'offset del componente
     */
    private Point2D.Double offset = new Point2D.Double(0, 0);

    /**
     * Punto iniziale del trascinamento
     */
    private Point pInizialeTrascinamento = null;

    /**
     * Indica se il tasto SHIFT della tastiera e' in posizione premuto
     */
    private boolean isShiftDown = false;

    /**
     * Indica se il tasto CTRL della tastiera e' in posizione premuto
     */
    private boolean isCtrlDown = false;

    /**
     * True se si sta esportando ad altra risoluzione
     */
    private boolean exporting = false;

    /**
     * Dati di internazionalizzazione, di sistema
     */
    private ResourceBundle testi;

    /**
     * Dati di tipo codice
     */
    protected IDatiTipoCodice tipoCodice;

    /**
     * Parser ore
     */
    private OraParser oraParser = new OraMinutiParser();

    /**
     * INterfaccia col modulo orario
     */
    private InterfacciaOrario interfacciaOrario;

    /**
     * Indica se si deve usare un vettore di colori indicati da ciascun treno
     * in luogo della categoria treno
     */
    private boolean usaColoriTreni = false;

    /**
     * Angolo di rotazione del testo dei nomi dei treni, in gradi
     */
    private double rotationDegrees = 22.5;

    /**
     * Costruttore di default
     */
    public PanelRostering() {
        // The no-argument path leaves testi and dr unset. Nothing is drawn until dr is set,
        // because paintComponent returns early while dr is null.
        initComponents();
    }

    /**
     * Costruttore
     *
     * @param inter l'interfaccia col modulo orario, e tutto il resto
     * @param ds    il DatiRostering relativo
     */
    public PanelRostering(InterfacciaOrario inter, DatiRostering ds) {
        // The interface is needed later in disegnaTragitti to look up each train's colour, whether
        // by train or by category.
        this.interfacciaOrario = inter;
        /**
         * Dati di internazionalizzazione, di sistema
         */
        try {
            // The text bundle must also carry a version string equal to the running program's. On
            // a mismatch, or if the bundle is missing, the whole application ends with
            // System.exit(0) and no message.
            testi = ResourceBundle.getBundle("com.cymelia.rostering.testi", TrenoMain.lingua);
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma))
                System.exit(0);
        } catch (MissingResourceException mre) {
            System.exit(0);
        }
        // dr must be set before initComponents only in the sense that the listeners it installs
        // may later call controllaLimitiOffset, which reads dr.
        dr = ds;
        initComponents();
    }

    /**
     * When true, tragitti are painted in the per-train colour. When false, they use the colour of
     * the train's category.
     */
    public void setUsaColoriTreni(boolean usaColoriTreni) {
        this.usaColoriTreni = usaColoriTreni;
    }

    /**
     * Replacing the data clears the cached name and train-km column widths, so the next paint
     * measures them again against the new vehicle names.
     */
    void setDatiRostering(DatiRostering ds) {
        dr = ds;

        /**
         * Si forza il ricalcolo della larghezza delle colonne
         */
        larghezzaColonnaNomiVeicoliTrainset = null;
        larghezzaColonnaKmTreno = null;

        repaint();
    }

    /**
     * One ten-minute tick is UNITA_TACCHE_DECINE_MINUTI * zoom pixels wide. For example, zoom 1.5
     * gives a 30 px tick and a 180 px hour. The offset is then re-clamped to the new content
     * width.
     */
    void setZoomX(double zoom) {
        zoomX = zoom;
        unitaTaccheDecineMinuti = UNITA_TACCHE_DECINE_MINUTI * zoomX;
        controllaLimitiOffset();
    }

    /**
     * Vertical zoom scales both the row spacing and the title height. For example, zoom 2 gives
     * 200 px between entries. The offset is re-clamped afterwards.
     */
    void setZoomY(double zoom) {
        zoomY = zoom;
        interdistanzaEntry = INTERDISTANZA_ENTRY_DEFAULT * zoomY;
        altezzaTitolo = ALTEZZA_TITOLO_DEFAULT * zoomY;
        controllaLimitiOffset();
    }

    /**
     * The angle applies only to train labels, in degrees. It takes effect on the next repaint,
     * because no repaint is requested here.
     */
    void setRotation(double degrees) {
        rotationDegrees = degrees;
    }

    /**
     * Paint order matters. First the background, then the column widths that every later x
     * position depends on, then each region under its own clip, and last the frame. The frame is
     * drawn after the transform is restored, because it uses absolute component coordinates.
     */
    @Override
    protected void paintComponent(Graphics g) {
        /**
         * Se dati non presenti, niente da disegnare
         */
        if (dr == null) {
            // With no data only the standard Swing background is painted. All layout fields would
            // need dr, so nothing else is attempted.
            super.paintComponent(g);
            return;
        }

        // The transform and colour are saved here and restored at the end, so the caller's
        // Graphics is handed back unchanged.
        Graphics2D g2d = (Graphics2D) g;
        AffineTransform at = g2d.getTransform();
        Color c = g2d.getColor();

        /**
         * Prima di tutto si disegna lo sfondo
         */
        g2d.setColor(COLORE_SFONDO);
        g2d.fillRect(0, 0, getWidth(), getHeight());
        g2d.setColor(c);

        // calcolaRotabiliUtilizzati must run before the width and row computations, because they
        // iterate dr.rotabiliUtilizzati.
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        /**
         * Si calcola la lista dei rotabili utilizzati, in base alle intestazioni
         */
        calcolaRotabiliUtilizzati();

        /**
         * Calcolo delle larghezze delle colonne non ancora determinate
         */
        if (larghezzaColonnaNomiVeicoliTrainset == null)
            aggiornaLarghezzaColonnaNomiVeicoliTrainset(g2d);

        // Each width is cached in a Double and measured only while null. Null means "not yet
        // measured for the current texts".
        if (larghezzaColonnaKmTreno == null)
            aggiornaLarghezzaColonnaKmTreno(g2d);

        // The time columns only ever measure their header text. Any formatted value wider than the
        // header overflows the column.
        if (larghezzaColonnaOreTreno == null)
            aggiornaLarghezzaColonnaOreTreno(g2d);

        // The dispatch columns share the fonts and gaps of the train columns, but they have their
        // own header shapes.
        if (larghezzaColonnaKmInvio == null)
            aggiornaLarghezzaColonnaKmInvio(g2d);

        // These widths must all be known before getWidthSchema, because the schema takes whatever
        // width the five columns leave.
        if (larghezzaColonnaOreInvio == null)
            aggiornaLarghezzaColonnaOreInvio(g2d);

        /**
         * Con un traslamento si presuppone l'area di disegno sia già al sicuro dagli spazi
         * previsti a margine
         */
        g2d.translate(gapSx, gapSup);

        /**
         * Pescaggio di un clip per intero dal Graphics2D
         */
        Shape s = g2d.getClip();

        /**
         * Le scritte di intestazione delle colonne
         */
        disegnaIntestazioniColonne(g2d);

        /**
         * Impostazione del clipping per la prima colonna coi nomi dei veicoli trainset,
         * in considerazione della altezza delle due righe colle ore
         */
        g2d.setClip(new Rectangle2D.Double(0, altezzaRigheOre, getWidth() - gapSx - gapDx, getHeightSchema()));

        /**
         * PRIMA COLONNA, nomi complessivi veicoli trainset
         */
        disegnaColonnaNomiRotabili(g2d);

        /**
         * SECONDA COLONNA, km treni rotabile
         */
        disegnaColonnaKmTreno(g2d);

        /**
         * TERZA COLONNA, ore treni rotabile
         */
        disegnaColonnaOreTreno(g2d);

        /**
         * QUARTA COLONNA, km invii rotabile
         */
        disegnaColonnaKmInvio(g2d);

        /**
         * QUINTA COLONNA, ore invii rotabile
         */
        disegnaColonnaOreInvio(g2d);

        /**
         * Impostazione del clipping per lo schema
         */
        g2d.setClip(new Rectangle2D.Double(larghezzaColonnaNomiVeicoliTrainset, 0, getWidthSchema(), getHeightSchema() + altezzaRigheOre * 2));

        /**
         * Riga colle ore soprastante
         */
        disegnaRigaOreSopra(g2d);

        /**
         * Riga colle ore sottostante
         */
        disegnaRigaOreSotto(g2d);

        /**
         * Impostazione del clipping per lo schema
         */
        g2d.setClip(new Rectangle2D.Double(larghezzaColonnaNomiVeicoliTrainset, altezzaRigheOre, getWidthSchema(), getHeightSchema()));

        /**
         * Disegno dei contenuti dello schema, quali ad esempio entry, stazioni e tragitti
         */
        disegnaContenutoSchema(g2d);

        /**
         * Ripristino del clip
         */
        g2d.setClip(s);

        /**
         * Ripristino della matrice di trasformazione default
         */
        g2d.setTransform(at);

        /**
         * Scheletro del componente, colonne, righe colle ore
         */
        disegnaScheletro(g2d);

        // The colour and transform are restored a second time because disegnaScheletro ran after
        // the first restore and changed the colour.
        g2d.setColor(c);
        g2d.setTransform(at);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {
        // The listeners route drag, wheel and press/release events into the pan and zoom logic
        // below.
        addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseDragged(MouseEvent evt) {
                formMouseDragged(evt);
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
            public void mousePressed(MouseEvent evt) {
                formMousePressed(evt);
            }

            @Override
            public void mouseReleased(MouseEvent evt) {
                formMouseReleased(evt);
            }
        });

        // GroupLayout with a flexible gap gives the panel a preferred size of 400x300 that can
        // grow without limit. The panel itself holds no child components.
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
     * The press point anchors panning. A drag that starts without a press is ignored.
     */
    private void formMousePressed(MouseEvent evt) {
        pInizialeTrascinamento = evt.getPoint();
    }

    /**
     * Clearing the anchor stops any further drag movement until the next press.
     */
    private void formMouseReleased(MouseEvent evt) {
        pInizialeTrascinamento = null;
        repaint();
    }

    /**
     * The anchor is moved to the current point after every event, so each drag step adds only the
     * movement since the previous event.
     */
    private void formMouseDragged(MouseEvent evt) {
        if (pInizialeTrascinamento == null)
            return;
        Point pFinaleTrascinamento = evt.getPoint();
        offset.x += pFinaleTrascinamento.x - pInizialeTrascinamento.x;
        offset.y += pFinaleTrascinamento.y - pInizialeTrascinamento.y;
        /**
         * Controllo limiti offset
         */
        controllaLimitiOffset();
        pInizialeTrascinamento = pFinaleTrascinamento;
        repaint();
    }

    /**
     * Controlla i limiti che regolano l'offset
     */
    void controllaLimitiOffset() {
        // Offset bounds for panning. The limit is the visible size minus the content size. When
        // content is larger, the limit is negative, and the offset is kept in [limit, 0]. When
        // content is smaller, the offset is kept in [0, limit]. Example: a 800 px schema with 24 h
        // at 20 px ticks (2880 px) gives limiteX = -2080, so offset.x stays in [-2080, 0].
        double widthSchema = getWidthSchema();
        double heightSchema = getHeightSchema();
        // This needs dr and rotabiliUtilizzati already set, so it must run after
        // calcolaRotabiliUtilizzati has filled the list.
        int nEntry = dr.rotabiliUtilizzati.size();
        // The content width is durata hours times 6 ten-minute ticks each.
        double limiteX = widthSchema - dr.durata * 6 * unitaTaccheDecineMinuti;
        double limiteY = heightSchema - posizionePrimaEntry - posizioneUltimaEntry - nEntry * interdistanzaEntry;
        // This pair of min/max calls clamps toward the limit whatever its sign, so the same code
        // serves both content larger and content smaller than the view.
        offset.x = Math.min(offset.x, Math.max(0, limiteX));
        offset.x = Math.max(offset.x, Math.min(0, limiteX));
        offset.y = Math.min(offset.y, Math.max(0, limiteY));
        offset.y = Math.max(offset.y, Math.min(0, limiteY));

    }

    /**
     * A wheel step with zero rotation changes nothing and is skipped, which also avoids dividing
     * by zero below.
     */
    private void formMouseWheelMoved(MouseWheelEvent evt) {
        int notches = evt.getWheelRotation();
        if (notches == 0)
            return;

        /**
         * Si calcola il nuovo valore di zoom
         */
        double nuovoZoomX = zoomX - (zoomX * 0.1) / notches;
        double nuovoZoomY = zoomY - (zoomY * 0.1) / notches;
        /**
         * Controllo minimo e massimo
         */
        nuovoZoomX = Math.max(nuovoZoomX, MIN_ZOOM_X);
        nuovoZoomX = Math.min(nuovoZoomX, MAX_ZOOM_X);
        nuovoZoomY = Math.max(nuovoZoomY, MIN_ZOOM_Y);
        nuovoZoomY = Math.min(nuovoZoomY, MAX_ZOOM_Y);

        /**
         * Coordinate mouse cursor, relative al componente reale
         */
        double deltaX = evt.getPoint().x - gapSx - larghezzaColonnaNomiVeicoliTrainset - offset.x;
        double deltaY = evt.getPoint().y - gapSup - altezzaRigheOre - offset.y - altezzaTitolo;

        /**
         * Nessun tasto: zoom verticale; SHIFT: zoom orizzontale; CTRL: zoom su entrambi gli assi
         */
        if (!isShiftDown && !isCtrlDown) {
            offset.y += deltaY * (1 - nuovoZoomY / zoomY);
            // The offset is corrected before setZoom, because setZoom re-clamps the offset against
            // the new content size.
            setZoomY(nuovoZoomY);
        } else if (isShiftDown && !isCtrlDown) {
            offset.x += deltaX * (1 - nuovoZoomX / zoomX);
            setZoomX(nuovoZoomX);
        } else {
            offset.x += deltaX * (1 - nuovoZoomX / zoomX);
            offset.y += deltaY * (1 - nuovoZoomY / zoomY);
            setZoomX(nuovoZoomX);
            setZoomY(nuovoZoomY);
        }
        // Zoom and offset change together, and the panel repaints once after both are set.
        repaint();
    }

    /**
     * Aggiorna la larghezza della colonna coi nomi dei veicoli trainset
     *
     * @param g2d Graphics2D di riferimento
     */
    private void aggiornaLarghezzaColonnaNomiVeicoliTrainset(Graphics2D g2d) {
        // The column width is the widest of the header and all used vehicle names, plus the left
        // and right gaps, rounded up to a whole pixel. Example: a 63.4 px widest text with 10+10
        // gaps gives 84.
        double d = 0;
        if (shapeIntestazioneNomiVeicoliTrainset == null) {
            // Outlines are taken under the identity transform, so the cached shapes are in plain
            // font units, independent of the current zoom or translation.
            AffineTransform at2 = g2d.getTransform();
            g2d.setTransform(new AffineTransform());
            GlyphVector gv = fontIntestazioneColonnaNomiVeicoliTrainset.createGlyphVector(g2d.getFontRenderContext(),
                    testi.getString("PanelRostering.rotabili"));
            shapeIntestazioneNomiVeicoliTrainset = gv.getOutline();
            g2d.setTransform(at2);
        }
        d = Math.max(d, shapeIntestazioneNomiVeicoliTrainset.getBounds2D().getWidth());
        // Name outlines are cached by string, and each distinct name is measured only once.
        for (String str : dr.rotabiliUtilizzati) {
            if (!mapNomiVeicoliTrainsetShape.containsKey(str)) {
                AffineTransform at2 = g2d.getTransform();
                g2d.setTransform(new AffineTransform());
                GlyphVector gv = fontColonnaNomiVeicoliTrainset.createGlyphVector(g2d.getFontRenderContext(), str);
                mapNomiVeicoliTrainsetShape.put(str, gv.getOutline());
                g2d.setTransform(at2);
            }
            d = Math.max(d, mapNomiVeicoliTrainsetShape.get(str).getBounds2D().getWidth());
        }
        // This translate changes only g2d's transform, which paintComponent later resets. It has
        // no effect on the width.
        g2d.translate(0, altezzaTitolo);
        d += gapSxColonnaNomiVeicoliTrainset + gapDxColonnaNomiVeicoliTrainset;
        larghezzaColonnaNomiVeicoliTrainset = Math.ceil(d);
    }

    /**
     * Aggiorna la larghezza della colonna dei km calcolati sul percorso dei treni
     *
     * @param g2d Graphics2D di riferimento
     */
    private void aggiornaLarghezzaColonnaKmTreno(Graphics2D g2d) {
        // This width depends only on the header text, so it does not change with the data.
        double d = 0;
        if (shapeIntestazioneKmTreni == null) {
            AffineTransform at2 = g2d.getTransform();
            g2d.setTransform(new AffineTransform());
            GlyphVector gv = fontIntestazioneColonnaKm.createGlyphVector(g2d.getFontRenderContext(),
                    testi.getString("PanelRostering.kmTreni"));
            shapeIntestazioneKmTreni = gv.getOutline();
            g2d.setTransform(at2);
        }
        d = Math.max(d, shapeIntestazioneKmTreni.getBounds2D().getWidth());
        d += gapSxColonnaKm + gapDxColonnaKm;
        larghezzaColonnaKmTreno = Math.ceil(d);
    }

    /**
     * Aggiorna la larghezza della colonna dei tempi di percorrenza calcolati sul percorso dei treni
     *
     * @param g2d Graphics2D di riferimento
     */
    private void aggiornaLarghezzaColonnaOreTreno(Graphics2D g2d) {
        double d = 0;
        if (shapeIntestazioneOreTreni == null) {
            AffineTransform at2 = g2d.getTransform();
            g2d.setTransform(new AffineTransform());
            GlyphVector gv = fontIntestazioneColonnaOre.createGlyphVector(g2d.getFontRenderContext(),
                    testi.getString("PanelRostering.oreTreni"));
            shapeIntestazioneOreTreni = gv.getOutline();
            g2d.setTransform(at2);
        }
        d = Math.max(d, shapeIntestazioneOreTreni.getBounds2D().getWidth());
        d += gapSxColonnaOre + gapDxColonnaOre;
        larghezzaColonnaOreTreno = Math.ceil(d);
    }

    /**
     * Aggiorna la larghezza della colonna dei km calcolati sul percorso di invio
     *
     * @param g2d Graphics2D di riferimento
     */
    private void aggiornaLarghezzaColonnaKmInvio(Graphics2D g2d) {
        double d = 0;
        if (shapeIntestazioneKmInvii == null) {
            AffineTransform at2 = g2d.getTransform();
            g2d.setTransform(new AffineTransform());
            GlyphVector gv = fontIntestazioneColonnaKm.createGlyphVector(g2d.getFontRenderContext(),
                    testi.getString("PanelRostering.kmInvii"));
            shapeIntestazioneKmInvii = gv.getOutline();
            g2d.setTransform(at2);
        }
        d = Math.max(d, shapeIntestazioneKmInvii.getBounds2D().getWidth());
        d += gapSxColonnaKm + gapDxColonnaKm;
        larghezzaColonnaKmInvio = Math.ceil(d);
    }

    /**
     * Aggiorna la larghezza della colonna dei tempi di percorrenza calcolati sul percorso di invio
     *
     * @param g2d Graphics2D di riferimento
     */
    private void aggiornaLarghezzaColonnaOreInvio(Graphics2D g2d) {
        double d = 0;
        if (shapeIntestazioneOreInvii == null) {
            AffineTransform at2 = g2d.getTransform();
            g2d.setTransform(new AffineTransform());
            GlyphVector gv = fontIntestazioneColonnaOre.createGlyphVector(g2d.getFontRenderContext(),
                    testi.getString("PanelRostering.oreInvii"));
            shapeIntestazioneOreInvii = gv.getOutline();
            g2d.setTransform(at2);
        }
        d = Math.max(d, shapeIntestazioneOreInvii.getBounds2D().getWidth());
        d += gapSxColonnaOre + gapDxColonnaOre;
        larghezzaColonnaOreInvio = Math.ceil(d);
    }

    /**
     * Disegna la colonna che precede lo schema coi nomi dei veicoli trainset che sono stati utilizzati
     *
     * @param g2d Graphics2D di riferimento
     */
    private void disegnaColonnaNomiRotabili(Graphics2D g2d) {
        // Each column method saves and restores the transform, colour and stroke, so the methods
        // can be called in any order.
        AffineTransform at = g2d.getTransform();
        Color c = g2d.getColor();
        Stroke s = g2d.getStroke();

        // Only the vertical offset applies to the side columns, so they scroll with the rows but
        // not with time.
        g2d.translate(0, offset.y);

        // The first baseline aligns with the first entry line. The -5 lifts the text slightly
        // above the row line, and gapSup plus the hour row account for the frame above.
        g2d.translate(gapSxColonnaNomiVeicoliTrainset, posizionePrimaEntry - 5 + gapSup + altezzaRigheOre);
        for (String str : dr.rotabiliUtilizzati) {
            if (!mapNomiVeicoliTrainsetShape.containsKey(str)) {
                AffineTransform at2 = g2d.getTransform();
                g2d.setTransform(new AffineTransform());
                GlyphVector gv = fontColonnaNomiVeicoliTrainset.createGlyphVector(g2d.getFontRenderContext(), str);
                mapNomiVeicoliTrainsetShape.put(str, gv.getOutline());
                g2d.setTransform(at2);
            }
            g2d.setColor(COLORE_NOMI_ROTABILI);
            // Each name is shifted up by its own height before filling. The outline origin is the
            // baseline, so this places the text above the row reference.
            double h = mapNomiVeicoliTrainsetShape.get(str).getBounds2D().getHeight();
            g2d.translate(0, -h);
            g2d.fill(mapNomiVeicoliTrainsetShape.get(str));
            g2d.translate(0, h);
            g2d.translate(0, interdistanzaEntry);
        }

        // Like the translate in the width method, this has no effect, because the transform is
        // restored just below.
        g2d.translate(0, altezzaTitolo);
        g2d.setStroke(s);
        g2d.setColor(c);
        g2d.setTransform(at);
    }

    /**
     * Disegna la colonna che segue lo schema coi km dei treni
     *
     * @param g2d Graphics2D di riferimento
     */
    private void disegnaColonnaKmTreno(Graphics2D g2d) {
        AffineTransform at = g2d.getTransform();
        Color c = g2d.getColor();
        Stroke s = g2d.getStroke();
        g2d.translate(0, offset.y);
        // The column's x position is the sum of everything to its left: the name column, the
        // schema, and the column's own left gap.
        g2d.translate(getWidthSchema() + larghezzaColonnaNomiVeicoliTrainset + gapSxColonnaKm, posizionePrimaEntry - 5 + gapSup + altezzaRigheOre);
        for (String descrizioneRotabile : dr.rotabiliUtilizzati) {
            DatiRenderingRotabile drr = dr.mapDatiRenderingRotabile.get(descrizioneRotabile);
            AffineTransform at2 = g2d.getTransform();
            g2d.setTransform(new AffineTransform());
            // km are shown with three decimals. For example, 12.5 is shown as "12.500". The values
            // are formatted again on every paint and not cached.
            Shape shp = fontColonnaKm.createGlyphVector(g2d.getFontRenderContext(), new DecimalFormat("0.000").format(drr.kmPercorsoTreno)).getOutline();
            g2d.setTransform(at2);
            g2d.setColor(COLORE_KM);
            Rectangle2D r = shp.getBounds2D();
            // The text is centred in the space left after removing two left gaps. The translation
            // is undone right after filling, so the next row starts from the same x.
            g2d.translate((larghezzaColonnaKmTreno - 2 * gapSxColonnaKm - r.getWidth()) / 2, 0);
            g2d.translate(0, -r.getHeight());
            g2d.fill(shp);
            g2d.translate(-(larghezzaColonnaKmTreno - 2 * gapSxColonnaKm - r.getWidth()) / 2, 0);
            g2d.translate(0, r.getHeight());
            g2d.translate(0, interdistanzaEntry);
        }
        g2d.setStroke(s);
        g2d.setColor(c);
        g2d.setTransform(at);
    }

    /**
     * Disegna la colonna coi tempi di percorrenza dei treni
     *
     * @param g2d Graphics2D di riferimento
     */
    private void disegnaColonnaOreTreno(Graphics2D g2d) {
        AffineTransform at = g2d.getTransform();
        Color c = g2d.getColor();
        Stroke s = g2d.getStroke();
        g2d.translate(0, offset.y);
        g2d.translate(getWidthSchema() + larghezzaColonnaNomiVeicoliTrainset + larghezzaColonnaKmTreno + gapSxColonnaOre, posizionePrimaEntry - 5 + gapSup + altezzaRigheOre);
        for (String descrizioneRotabile : dr.rotabiliUtilizzati) {
            DatiRenderingRotabile drr = dr.mapDatiRenderingRotabile.get(descrizioneRotabile);
            AffineTransform at2 = g2d.getTransform();
            g2d.setTransform(new AffineTransform());
            // The travel time in seconds is turned into text by the OraMinutiParser instance.
            Shape shp = fontColonnaOre.createGlyphVector(g2d.getFontRenderContext(), oraParser.format(drr.secondiViaggioTreno)).getOutline();
            g2d.setTransform(at2);
            g2d.setColor(COLORE_ORE);
            Rectangle2D r = shp.getBounds2D();
            g2d.translate(0, -r.getHeight());
            g2d.translate((larghezzaColonnaOreTreno - 2 * gapSxColonnaOre - r.getWidth()) / 2, 0);
            g2d.fill(shp);
            g2d.translate(-(larghezzaColonnaOreTreno - 2 * gapSxColonnaOre - r.getWidth()) / 2, 0);
            g2d.translate(0, r.getHeight());
            g2d.translate(0, interdistanzaEntry);
        }
        g2d.setStroke(s);
        g2d.setColor(c);
        g2d.setTransform(at);
    }

    /**
     * Disegna la colonna coi km dei percorsi di invio
     *
     * @param g2d Graphics2D di riferimento
     */
    private void disegnaColonnaKmInvio(Graphics2D g2d) {
        AffineTransform at = g2d.getTransform();
        Color c = g2d.getColor();
        Stroke s = g2d.getStroke();
        g2d.translate(0, offset.y);
        g2d.translate(getWidthSchema() + larghezzaColonnaNomiVeicoliTrainset + larghezzaColonnaKmTreno + larghezzaColonnaOreTreno + gapSxColonnaKm, posizionePrimaEntry - 5 + gapSup + altezzaRigheOre);
        for (String descrizioneRotabile : dr.rotabiliUtilizzati) {
            DatiRenderingRotabile drr = dr.mapDatiRenderingRotabile.get(descrizioneRotabile);
            AffineTransform at2 = g2d.getTransform();
            g2d.setTransform(new AffineTransform());
            Shape shp = fontColonnaKm.createGlyphVector(g2d.getFontRenderContext(), new DecimalFormat("0.000").format(drr.kmPercorsoInvio)).getOutline();
            g2d.setTransform(at2);
            g2d.setColor(COLORE_KM);
            Rectangle2D r = shp.getBounds2D();
            g2d.translate((larghezzaColonnaKmInvio - 2 * gapSxColonnaKm - r.getWidth()) / 2, 0);
            g2d.translate(0, -r.getHeight());
            g2d.fill(shp);
            g2d.translate(-(larghezzaColonnaKmInvio - 2 * gapSxColonnaKm - r.getWidth()) / 2, 0);
            g2d.translate(0, r.getHeight());
            g2d.translate(0, interdistanzaEntry);
        }
        g2d.setStroke(s);
        g2d.setColor(c);
        g2d.setTransform(at);
    }

    /**
     * Disegna la colonna coi tempi di percorrenza dei percorsi di invio
     *
     * @param g2d Graphics2D di riferimento
     */
    private void disegnaColonnaOreInvio(Graphics2D g2d) {
        AffineTransform at = g2d.getTransform();
        Color c = g2d.getColor();
        Stroke s = g2d.getStroke();

        g2d.translate(0, offset.y);

        g2d.translate(getWidthSchema() + larghezzaColonnaNomiVeicoliTrainset + larghezzaColonnaKmTreno + larghezzaColonnaOreTreno + larghezzaColonnaKmInvio + gapSxColonnaOre, posizionePrimaEntry - 5 + gapSup + altezzaRigheOre);
        for (String descrizioneRotabile : dr.rotabiliUtilizzati) {
            DatiRenderingRotabile drr = dr.mapDatiRenderingRotabile.get(descrizioneRotabile);
            AffineTransform at2 = g2d.getTransform();
            g2d.setTransform(new AffineTransform());
            Shape shp = fontColonnaOre.createGlyphVector(g2d.getFontRenderContext(), oraParser.format(drr.secondiViaggioInvio)).getOutline();
            g2d.setTransform(at2);
            g2d.setColor(COLORE_ORE);
            Rectangle2D r = shp.getBounds2D();
            g2d.translate(0, -r.getHeight());
            g2d.translate((larghezzaColonnaOreInvio - 2 * gapSxColonnaOre - r.getWidth()) / 2, 0);
            g2d.fill(shp);
            g2d.translate(-(larghezzaColonnaOreInvio - 2 * gapSxColonnaOre - r.getWidth()) / 2, 0);
            g2d.translate(0, r.getHeight());
            g2d.translate(0, interdistanzaEntry);
        }
        g2d.setStroke(s);
        g2d.setColor(c);
        g2d.setTransform(at);
    }

    /**
     * Disegna una riga colle ore (la parte intera delle ore)
     *
     * @param g2d Graphics2D di riferimento
     */
    private void disegnaRigaOre(Graphics2D g2d) {
        // Draws one label per hour from dr.ora to dr.ora + durata inclusive, so a span of N hours
        // gets N+1 labels.
        AffineTransform at = g2d.getTransform();
        Color c = g2d.getColor();
        Stroke s = g2d.getStroke();

        /**
         * Si trasla orizzontalmente con l'offset corrente
         */
        g2d.translate(offset.x, 0);

        /**
         * Si trasla di 5 pixels a destra e in alto
         */
        g2d.translate(5, -5);

        /**
         * Si scrivono le ore una dopo l'altra
         */
        for (int ora = dr.ora; ora <= dr.ora + dr.durata; ora++) {
            // Hours wrap past midnight. For example, 23 + 2 is shown as "1".
            String str = String.valueOf(ora % 24);
            AffineTransform at2 = g2d.getTransform();
            g2d.setTransform(new AffineTransform());
            Shape sh = fontRigheOre.createGlyphVector(g2d.getFontRenderContext(), str).getOutline();
            g2d.setTransform(at2);
            g2d.setColor(COLORE_RIGA_ORE);
            g2d.fill(sh);
            // The step is one hour, which is six ten-minute ticks.
            g2d.translate(6 * unitaTaccheDecineMinuti, 0);
        }
        g2d.setStroke(s);
        g2d.setColor(c);
        g2d.setTransform(at);
    }

    /**
     * Disegna le tacche verticali della riga colle ore
     *
     * @param g2d Graphics2D di riferimento
     */
    private void disegnaSegmentiRigaOre(Graphics2D g2d) {
        AffineTransform at = g2d.getTransform();
        Color c = g2d.getColor();
        Stroke s = g2d.getStroke();

        /**
         * Si trasla orizzontalmente con l'offset corrente
         */
        g2d.translate(offset.x, 0);
        // disegnaSegmentiRigaOre runs on the restored component transform, so it applies the outer
        // margins itself.
        g2d.translate(gapSx, gapSup);

        /**
         * Si procede a disegnare tutte le tacche con le ore relative
         */
        for (int ora = dr.ora; ora <= dr.ora + dr.durata; ora++) {
            // One vertical tick per hour, spanning the height of the hour row.
            g2d.drawLine(0, 0, 0, (int) Math.round(altezzaRigheOre));
            g2d.translate(6 * unitaTaccheDecineMinuti, 0);
        }
        g2d.setStroke(s);
        g2d.setColor(c);
        g2d.setTransform(at);
    }

    /**
     * Disegna il contenuto dello schema
     *
     * @param g2d Graphics2D di riferimento
     */
    private void disegnaContenutoSchema(Graphics2D g2d) {
        AffineTransform at = g2d.getTransform();
        Color c = g2d.getColor();
        // All schema drawing is relative to the top-left of the schema area, just right of the
        // name column and below the upper hour row.
        g2d.translate(larghezzaColonnaNomiVeicoliTrainset, altezzaRigheOre);

        /**
         * Disegno dei marcatori delle entry e dei marcatori delle ore
         */
        disegnaMarcatoriOreMinuti(g2d);

        /**
         * Disegno delle descrizioni dei treni
         */
        disegnaDescrizioneTreni(g2d);

        /**
         * Disegno delle località
         */
        disegnaLocalita(g2d);

        /**
         * Disegno dei tragitti
         */
        disegnaTragitti(g2d);

        g2d.setColor(c);
        g2d.setTransform(at);
    }

    /**
     * Calcola la lista dei rotabili, in base ai dati
     */
    private void calcolaRotabiliUtilizzati() {
        // The list is computed once and stored on dr. Vehicles with an empty train list are left
        // out. Every name in dr.rotabili must have a list in mapRiferimentiTreno, or the isEmpty
        // call fails.
        if (dr.rotabiliUtilizzati == null) {
            dr.rotabiliUtilizzati = new LinkedList<String>();
            for (String descrizioneRotabile : dr.rotabili) {
                LinkedList<RiferimentoTreno> lrt = dr.mapRiferimentiTreno.get(descrizioneRotabile);
                if (!lrt.isEmpty())
                    dr.rotabiliUtilizzati.add(descrizioneRotabile);
            }
        }
    }

    /**
     * Disegna le località di partenza e di arrivo
     *
     * @param g2d il Graphics di riferimento
     */
    private void disegnaLocalita(Graphics2D g2d) {
        AffineTransform at = g2d.getTransform();
        Color c = g2d.getColor();

        // The schema content scrolls on both axes, while the side columns use only offset.y.
        g2d.translate(offset.x, offset.y);
        g2d.translate(0, posizionePrimaEntry);
        for (String descrizioneRotabile : dr.rotabiliUtilizzati) {
            LinkedList<RiferimentoTreno> lrt = dr.mapRiferimentiTreno.get(descrizioneRotabile);
            // The first train of a vehicle also labels its departure station. After that only
            // arrival stations are labelled. Successive labels alternate between two heights so
            // neighbouring names are less likely to overlap.
            boolean isPari = false;
            boolean isPrimo = true;
            for (RiferimentoTreno rt : lrt) {
                if (isPrimo) {
                    disegnaStringaLocalita(g2d, rt.stazionePartenza, rt.oraPartenza, isPari);
                    isPrimo = false;
                    isPari = !isPari;
                }
                disegnaStringaLocalita(g2d, rt.stazioneArrivo, rt.oraArrivo, isPari);
                isPari = !isPari;
            }
            g2d.translate(0, interdistanzaEntry);
        }
        g2d.setColor(c);
        g2d.setTransform(at);
    }

    /**
     * Disegna la stringa contenente il nome della località sotto l'indicatore della entry
     *
     * @param g2d Graphics2D di riferimento
     */
    private void disegnaStringaLocalita(Graphics2D g2d, String descr, int ora, boolean isPari) {
        AffineTransform at2 = g2d.getTransform();

        // Times are in seconds, with 600 s per ten-minute tick. For example, 27000 s (07:30) with
        // 20 px ticks lands at x = 900.
        g2d.translate(unitaTaccheDecineMinuti * ora / 600, distanzaLocalitaDaEntry);
        // Every other label is pushed 10 px further down.
        if (isPari)
            g2d.translate(0, 10);

        if (!mapDescrizioniLocalita.containsKey(descr)) {
            AffineTransform at3 = g2d.getTransform();
            g2d.setTransform(new AffineTransform());
            GlyphVector gv = fontLocalita.createGlyphVector(g2d.getFontRenderContext(), descr);
            mapDescrizioniLocalita.put(descr, gv.getOutline());
            g2d.setTransform(at3);
        }
        g2d.setColor(COLORE_LOCALITA);
        // The label is centred horizontally on its time position.
        g2d.translate(-mapDescrizioniLocalita.get(descr).getBounds2D().getWidth() / 2, 0);
        g2d.fill(mapDescrizioniLocalita.get(descr));
        g2d.setTransform(at2);
    }

    /**
     * Disegna le descrizioni dei treni
     *
     * @param g2d Graphics2D di riferimento
     */
    private void disegnaDescrizioneTreni(Graphics2D g2d) {
        AffineTransform at = g2d.getTransform();
        Color c = g2d.getColor();
        g2d.translate(offset.x, offset.y);
        g2d.translate(0, posizionePrimaEntry);
        for (String descrizioneRotabile : dr.rotabiliUtilizzati) {
            LinkedList<RiferimentoTreno> lrt = dr.mapRiferimentiTreno.get(descrizioneRotabile);
            for (RiferimentoTreno rt : lrt) {
                AffineTransform at2 = g2d.getTransform();
                // The train label is centred over the middle of the journey, above the row line.
                g2d.translate(unitaTaccheDecineMinuti * (rt.oraArrivo + rt.oraPartenza) / 2 / 600, -distanzaLocalitaDaEntry);
                /**
                 * Numero o descrizione del treno
                 */
                String descr = rt.numeroTreno;
                if (!mapDescrizioniTreni.containsKey(descr)) {
                    AffineTransform at3 = g2d.getTransform();
                    g2d.setTransform(new AffineTransform());
                    GlyphVector gv = fontTreni.createGlyphVector(g2d.getFontRenderContext(), descr);
                    mapDescrizioniTreni.put(descr, gv.getOutline());
                    g2d.setTransform(at3);
                }

                // The angle is negated, so in Java2D's y-down space the text rises to the right.
                double radians = -Math.PI * rotationDegrees / 180;
                // The shift of half the text width times cos(angle) keeps the rotated label
                // roughly centred on the journey midpoint. For example, at 22.5° and 40 px, it
                // shifts about 18.5 px left.
                g2d.translate(-Math.cos(radians) * g2d.getFontMetrics().stringWidth(descr) / 2, 0);
                g2d.setColor(COLORE_ETICHETTA_TRENI);
                g2d.rotate(radians);
                g2d.fill(mapDescrizioniTreni.get(descr));
                g2d.setTransform(at2);
            }
            g2d.translate(0, interdistanzaEntry);
        }
        // This has no effect, because the transform is restored just below.
        g2d.translate(0, altezzaTitolo + interdistanzaEntry);
        g2d.setColor(c);
        g2d.setTransform(at);
    }

    /**
     * Disegna i tragitti attribuiti al rotabile trainset
     *
     * @param g2d Graphics2D di riferimento
     */
    private void disegnaTragitti(Graphics2D g2d) {
        AffineTransform at = g2d.getTransform();
        Color c = g2d.getColor();
        g2d.translate(offset.x, offset.y);
        g2d.translate(0, posizionePrimaEntry);
        for (String descrizioneRotabile : dr.rotabiliUtilizzati) {
            LinkedList<RiferimentoTreno> lrt = dr.mapRiferimentiTreno.get(descrizioneRotabile);
            for (RiferimentoTreno rt : lrt) {
                AffineTransform at2 = g2d.getTransform();
                Color color;
                if (usaColoriTreni)
                    color = interfacciaOrario.getTreni().getColoreTreno(rt.idTreno, true);
                else
                    color = interfacciaOrario.getDatiComuni().getCategorieTreni().getCategoriaTrenoDaID(interfacciaOrario.getTreni().getCategoriaTreno(rt.idTreno)).getColore();
                // When no colour is available, the bar falls back to black.
                if (color == null)
                    color = Color.BLACK;
                g2d.setColor(color);
                // The bar runs from departure to arrival, scaled at 600 s per tick, and is centred
                // vertically on the row line.
                g2d.fill(new Rectangle2D.Double(unitaTaccheDecineMinuti * rt.oraPartenza / 600, -altezzaRettangoloTragitti / 2,
                        unitaTaccheDecineMinuti * (rt.oraArrivo - rt.oraPartenza) / 600, altezzaRettangoloTragitti));

                /**
                 * I minuti dell'ora di partenza e di arrivo
                 */
                int minutoPartenza = (rt.oraPartenza / 60) % 60;
                int minutoArrivo = (rt.oraArrivo / 60) % 60;
                // Minute outlines are cached by value, so there are at most 60 entries.
                if (!mapMinutiShape.containsKey(minutoPartenza)) {
                    AffineTransform at3 = g2d.getTransform();
                    g2d.setTransform(new AffineTransform());
                    GlyphVector gv = fontMinuti.createGlyphVector(g2d.getFontRenderContext(), String.valueOf(minutoPartenza));
                    mapMinutiShape.put(minutoPartenza, gv.getOutline());
                    g2d.setTransform(at3);
                }
                if (!mapMinutiShape.containsKey(minutoArrivo)) {
                    AffineTransform at3 = g2d.getTransform();
                    g2d.setTransform(new AffineTransform());
                    GlyphVector gv = fontMinuti.createGlyphVector(g2d.getFontRenderContext(), String.valueOf(minutoArrivo));
                    mapMinutiShape.put(minutoArrivo, gv.getOutline());
                    g2d.setTransform(at3);
                }
                g2d.setColor(COLORE_MINUTI);
                Shape shapeMinuto = mapMinutiShape.get(minutoPartenza);
                // Departure minutes sit higher above the line than arrival minutes, so that a
                // departure and arrival at close times stay apart.
                g2d.translate(unitaTaccheDecineMinuti * rt.oraPartenza / 600 - shapeMinuto.getBounds2D().getWidth() / 2, -distanzaMinutoPartenzaDaEntry);
                g2d.fill(shapeMinuto);
                shapeMinuto = mapMinutiShape.get(minutoArrivo);
                // The row transform is restored before placing the arrival minute, because the
                // departure translation is not undone.
                g2d.setTransform(at2);
                g2d.translate(unitaTaccheDecineMinuti * rt.oraArrivo / 600 - shapeMinuto.getBounds2D().getWidth() / 2, -distanzaMinutoArrivoDaEntry);
                g2d.fill(shapeMinuto);
                g2d.setTransform(at2);
            }
            g2d.translate(0, interdistanzaEntry);
        }
        g2d.setColor(c);
        g2d.setTransform(at);
    }

    /**
     * Disegna i marcatori delle ore e dei minuti
     *
     * @param g2d Graphics2D di riferimento
     */
    private void disegnaMarcatoriOreMinuti(Graphics2D g2d) {
        AffineTransform at = g2d.getTransform();
        Color c = g2d.getColor();
        g2d.setColor(COLORE_MARCATORE_DECAMINUTI);
        g2d.translate(offset.x, offset.y);
        g2d.translate(0, posizionePrimaEntry);
        for (String rotabile : dr.rotabiliUtilizzati) {
            AffineTransform at2 = g2d.getTransform();
            // The first pass draws a ten-minute tick on every row. Every sixth tick is skipped,
            // because that place is an hour mark drawn by the second pass.
            for (int i = 1; i <= dr.durata * 6; i++) {
                g2d.translate(unitaTaccheDecineMinuti, 0);
                if (i % 6 != 0)
                    g2d.drawLine(0, -(int) Math.round(lunghezzaMarcatoreDecaminuti / 2), 0, (int) Math.round(lunghezzaMarcatoreDecaminuti / 2));
            }
            g2d.setTransform(at2);
            g2d.translate(0, interdistanzaEntry);
        }
        // This and the later translate have no effect, because the transform is reset right after.
        g2d.translate(0, interdistanzaEntry);

        g2d.setTransform(at);
        g2d.translate(offset.x, offset.y);
        g2d.translate(0, posizionePrimaEntry);
        g2d.setColor(COLORE_MARCATORE_ORE);
        for (String rotabile : dr.rotabiliUtilizzati) {
            AffineTransform at2 = g2d.getTransform();
            // The hour marks are drawn from 0 to durata inclusive, which matches the hour labels.
            for (int i = 0; i <= dr.durata; i++) {
                g2d.drawLine(0, -(int) Math.round(lunghezzaMarcatoreOre / 2), 0, (int) Math.round(lunghezzaMarcatoreOre / 2));
                g2d.translate(unitaTaccheDecineMinuti * 6, 0);
            }
            g2d.setTransform(at2);
            g2d.translate(0, interdistanzaEntry);
        }

        g2d.translate(0, interdistanzaEntry);
        g2d.setColor(c);
        g2d.setTransform(at);
    }

    /**
     * Disegna la riga colle ore sottostante
     */
    private void disegnaRigaOreSotto(Graphics2D g2d) {
        AffineTransform at = g2d.getTransform();
        // The lower hour labels sit at the bottom of the second hour row. Labels are drawn 5 px
        // above their origin.
        g2d.translate(larghezzaColonnaNomiVeicoliTrainset, getHeightSchema() + 2 * altezzaRigheOre);
        /**
         * Si disegna la riga del rotabile con le ore
         */
        disegnaRigaOre(g2d);
        g2d.setTransform(at);
    }

    /**
     * Disegna la riga colle ore soprastante
     */
    private void disegnaRigaOreSopra(Graphics2D g2d) {
        AffineTransform at = g2d.getTransform();
        g2d.translate(larghezzaColonnaNomiVeicoliTrainset, altezzaRigheOre);
        /**
         * Si disegna la riga del rotabile con le ore
         */
        disegnaRigaOre(g2d);
        g2d.setTransform(at);
    }

    /**
     * Disegna la riga delle ore sotto
     */
    private void disegnaSegmentiRigaOreSotto(Graphics2D g2d) {
        AffineTransform at = g2d.getTransform();
        // The y value is relative to the frame origin. The segment method adds gapSup.
        g2d.translate(larghezzaColonnaNomiVeicoliTrainset, getHeightSchema() + altezzaRigheOre);
        /**
         * Si disegnano i segmenti verticali
         */
        disegnaSegmentiRigaOre(g2d);
        g2d.setTransform(at);
    }

    /**
     * Disegna la riga delle ore sopra
     */
    private void disegnaSegmentiRigaOreSopra(Graphics2D g2d) {
        AffineTransform at = g2d.getTransform();
        g2d.translate(larghezzaColonnaNomiVeicoliTrainset, 0);
        /**
         * Si disegnano i segmenti verticali
         */
        disegnaSegmentiRigaOre(g2d);
        g2d.setTransform(at);
    }

    /**
     * Disegna lo scheletro del componente
     */
    private void disegnaScheletro(Graphics2D g2d) {
        Color c = g2d.getColor();
        g2d.setColor(COLORE_SCHELETRO);

        /**
         * Nessuna modifica alla matrice
         */
        Shape s = g2d.getClip();
        // Everything here is in absolute component coordinates. The outer frame, the column
        // separators and the two hour-row separators are computed from the right edge inward using
        // the cached column widths.
        g2d.drawRect((int) Math.round(gapSx), (int) Math.round(gapSup), (int) Math.round(getWidth() - gapSx - gapDx), (int) Math.round(getHeight() - gapSup - gapInf));
        g2d.drawLine((int) Math.round(gapSx + larghezzaColonnaNomiVeicoliTrainset), (int) Math.round(gapSup), (int) Math.round(gapSx + larghezzaColonnaNomiVeicoliTrainset), (int) Math.round(getHeight() - gapInf));
        g2d.drawLine((int) Math.round(getWidth() - gapDx - larghezzaColonnaOreInvio), (int) Math.round(gapSup), (int) Math.round(getWidth() - gapDx - larghezzaColonnaOreInvio), (int) Math.round(getHeight() - gapInf));
        g2d.drawLine((int) Math.round(getWidth() - gapDx - larghezzaColonnaKmInvio - larghezzaColonnaOreInvio), (int) Math.round(gapSup), (int) Math.round(getWidth() - gapDx - larghezzaColonnaKmInvio - larghezzaColonnaOreInvio), (int) Math.round(getHeight() - gapInf));
        g2d.drawLine((int) Math.round(getWidth() - gapDx - larghezzaColonnaOreTreno - larghezzaColonnaKmInvio - larghezzaColonnaOreInvio), (int) Math.round(gapSup), (int) Math.round(getWidth() - gapDx - larghezzaColonnaOreTreno - larghezzaColonnaKmInvio - larghezzaColonnaOreInvio), (int) Math.round(getHeight() - gapInf));
        g2d.drawLine((int) Math.round(getWidth() - gapDx - larghezzaColonnaKmTreno - larghezzaColonnaOreTreno - larghezzaColonnaKmInvio - larghezzaColonnaOreInvio), (int) Math.round(gapSup), (int) Math.round(getWidth() - gapDx - larghezzaColonnaKmTreno - larghezzaColonnaOreTreno - larghezzaColonnaKmInvio - larghezzaColonnaOreInvio), (int) Math.round(getHeight() - gapInf));
        g2d.drawLine((int) Math.round(gapSx), (int) Math.round(gapSup + altezzaRigheOre), (int) Math.round(getWidth() - gapDx), (int) Math.round(gapSup + altezzaRigheOre));
        g2d.drawLine((int) Math.round(gapSx), (int) Math.round(getHeight() - gapInf - altezzaRigheOre), (int) Math.round(getWidth() - gapDx), (int) Math.round(getHeight() - gapInf - altezzaRigheOre));

        // The second setClip replaces the first, so the hour ticks are limited to the schema's
        // horizontal range over the full frame height.
        g2d.setClip(new Rectangle2D.Double(gapSx, gapSup + altezzaRigheOre, getWidth() - gapSx - gapDx, getHeightSchema()));
        g2d.setClip(new Rectangle2D.Double(gapSx + larghezzaColonnaNomiVeicoliTrainset, gapSup, getWidthSchema(), getHeight() - gapSup - gapInf));

        /**
         * Si disegnano i segmenti verticali
         */
        disegnaSegmentiRigaOreSopra(g2d);
        disegnaSegmentiRigaOreSotto(g2d);
        g2d.setClip(s);
        g2d.setColor(c);
    }

    /**
     * Disegna le scritte attribuite alle intestazioni delle colonne
     *
     * @param g2d Graphics2D di riferimento
     */
    private void disegnaIntestazioniColonne(Graphics2D g2d) {
        AffineTransform at = g2d.getTransform();
        g2d.setColor(COLORE_INTESTAZIONI_COLONNE);

        // The headers are created here too, in case this runs before any width method has built
        // them.
        if (shapeIntestazioneKmTreni == null) {
            AffineTransform at2 = g2d.getTransform();
            g2d.setTransform(new AffineTransform());
            GlyphVector gv = fontIntestazioneColonnaKm.createGlyphVector(g2d.getFontRenderContext(),
                    testi.getString("PanelRostering.kmTreni"));
            shapeIntestazioneKmTreni = gv.getOutline();
            g2d.setTransform(at2);
        }
        if (shapeIntestazioneOreTreni == null) {
            AffineTransform at2 = g2d.getTransform();
            g2d.setTransform(new AffineTransform());
            GlyphVector gv = fontIntestazioneColonnaOre.createGlyphVector(g2d.getFontRenderContext(),
                    testi.getString("PanelRostering.oreTreni"));
            shapeIntestazioneOreTreni = gv.getOutline();
            g2d.setTransform(at2);
        }
        if (shapeIntestazioneKmInvii == null) {
            AffineTransform at2 = g2d.getTransform();
            g2d.setTransform(new AffineTransform());
            GlyphVector gv = fontIntestazioneColonnaKm.createGlyphVector(g2d.getFontRenderContext(),
                    testi.getString("PanelRostering.kmInvii"));
            shapeIntestazioneKmInvii = gv.getOutline();
            g2d.setTransform(at2);
        }
        if (shapeIntestazioneOreInvii == null) {
            AffineTransform at2 = g2d.getTransform();
            g2d.setTransform(new AffineTransform());
            GlyphVector gv = fontIntestazioneColonnaOre.createGlyphVector(g2d.getFontRenderContext(),
                    testi.getString("PanelRostering.oreInvii"));
            shapeIntestazioneOreInvii = gv.getOutline();
            g2d.setTransform(at2);
        }
        // This header uses the "PanelRostering.treni" key, while the width method builds the same
        // field from "PanelRostering.rotabili". Whichever runs first fixes the cached text.
        if (shapeIntestazioneNomiVeicoliTrainset == null) {
            AffineTransform at2 = g2d.getTransform();
            g2d.setTransform(new AffineTransform());
            GlyphVector gv = fontIntestazioneColonnaNomiVeicoliTrainset.createGlyphVector(g2d.getFontRenderContext(),
                    testi.getString("PanelRostering.treni"));
            shapeIntestazioneNomiVeicoliTrainset = gv.getOutline();
            g2d.setTransform(at2);
        }

        double larghezzaSchema = getWidthSchema();
        Rectangle2D r = shapeIntestazioneNomiVeicoliTrainset.getBounds2D();
        // Each header is centred in its column and sits 5 px above the first hour-row line.
        g2d.translate((larghezzaColonnaNomiVeicoliTrainset - r.getWidth()) / 2, altezzaRigheOre - 5);
        g2d.fill(shapeIntestazioneNomiVeicoliTrainset);
        g2d.setColor(COLORE_INTESTAZIONI_COLONNE);
        g2d.setTransform(at);

        r = shapeIntestazioneKmTreni.getBounds2D();
        g2d.translate(larghezzaColonnaNomiVeicoliTrainset + larghezzaSchema + (larghezzaColonnaKmTreno - r.getWidth()) / 2, altezzaRigheOre - 5);
        g2d.fill(shapeIntestazioneKmTreni);
        g2d.setColor(COLORE_INTESTAZIONI_COLONNE);
        g2d.setTransform(at);

        r = shapeIntestazioneOreTreni.getBounds2D();
        g2d.translate(larghezzaColonnaNomiVeicoliTrainset + larghezzaColonnaKmTreno + larghezzaSchema + (larghezzaColonnaOreTreno - r.getWidth()) / 2, altezzaRigheOre - 5);
        g2d.fill(shapeIntestazioneOreTreni);
        g2d.setColor(COLORE_INTESTAZIONI_COLONNE);
        g2d.setTransform(at);

        r = shapeIntestazioneKmInvii.getBounds2D();
        g2d.translate(larghezzaColonnaNomiVeicoliTrainset + larghezzaColonnaKmTreno + larghezzaColonnaOreTreno
                + larghezzaSchema + (larghezzaColonnaKmInvio - r.getWidth()) / 2, altezzaRigheOre - 5);
        g2d.fill(shapeIntestazioneKmInvii);
        g2d.setColor(COLORE_INTESTAZIONI_COLONNE);
        g2d.setTransform(at);

        r = shapeIntestazioneOreInvii.getBounds2D();
        g2d.translate(larghezzaColonnaNomiVeicoliTrainset + larghezzaColonnaKmTreno + larghezzaColonnaOreTreno
                + larghezzaColonnaKmInvio + larghezzaSchema + (larghezzaColonnaOreInvio - r.getWidth()) / 2, altezzaRigheOre - 5);
        g2d.fill(shapeIntestazioneOreInvii);
        g2d.setColor(COLORE_INTESTAZIONI_COLONNE);
        g2d.setTransform(at);
    }

    /**
     * Restituisce la larghezza attribuibile alla zona di scorrimento dello schema
     *
     * @return la larghezza
     */
    private double getWidthSchema() {
        // The schema gets whatever width remains after the margins and the five fixed columns. It
        // can be negative if the panel is narrow.
        return getWidth() - gapSx - gapDx - larghezzaColonnaNomiVeicoliTrainset - larghezzaColonnaKmTreno
                - larghezzaColonnaOreTreno - larghezzaColonnaKmInvio
                - larghezzaColonnaOreInvio;
    }

    /**
     * Restituisce l'altezza attribuibile alla zona di scorrimento dello schema
     *
     * @return l'altezza
     */
    private double getHeightSchema() {
        // The schema height is the inner height minus the two hour rows.
        return getHeight() - gapSup - gapInf - altezzaRigheOre * 2;
    }

    /**
     * The modifier state is pushed in from outside. The wheel handler reads it to pick the zoom
     * axis.
     */
    void shiftDown() {
        isShiftDown = true;
    }

    void shiftUp() {
        isShiftDown = false;
    }

    void ctrlDown() {
        isCtrlDown = true;
    }

    void ctrlUp() {
        isCtrlDown = false;
    }

    /**
     * Disegna questo componente con la grandezza specificata
     *
     * @param g          l'oggetto grafico di riferimento per il rendering
     * @param at         la trasformata eventuale per il rendering
     * @param dimensione la dimensione richiesta per l'esportazione
     */
    @Override
    public void paintComponent(Graphics g, AffineTransform at, Dimension dimensione) {

        // For export, the panel is temporarily resized so that, after the given transform is
        // applied, the drawing fills the requested size. For example, a width of 2000 at scale 2
        // gives a 1000 px logical width.
        exporting = true;
        /**
         * Dimensione del componente, attualmente
         */
        Dimension d = getSize();
        Graphics2D g2d = (Graphics2D) g;
        AffineTransform at2 = g2d.getTransform();

        /**
         * Impostazione della nuova dimensione
         */
        double scalaX = at == null ? 1 : at.getScaleX();
        double scalaY = at == null ? 1 : at.getScaleY();
        // The setSize casts truncate, so a fractional result is rounded down.
        setSize((int) (dimensione.width / scalaX), (int) (dimensione.height / scalaY));
        if (at == null)
            g2d.setTransform(new AffineTransform());
        else
            g2d.setTransform(at);
        // The export always starts from the unscrolled origin, and the user's pan offset is put
        // back afterwards.
        Point2D.Double off = offset;
        offset = new Point2D.Double(0, 0);
        paintComponent(g);
        offset = off;
        /**
         * Ripristino della dimensione
         */
        setSize(d);
        g2d.setTransform(at2);
        exporting = false;
    }

    /**
     * ritorna l'altezza reale del componente, in funzione dello zoom e dei dati
     *
     * @return l'altezza reale, in pixel
     */
    protected int getAltezzaReale() {
        // The full content height is the margins, the two hour rows, the top space and one spacing
        // per used vehicle. Unlike the offset limit, the bottom space is not included.
        int nEntry = dr.rotabiliUtilizzati.size();
        return (int) Math.ceil((gapSup + gapInf + altezzaRigheOre * 2 + posizionePrimaEntry + nEntry * interdistanzaEntry));
    }

    /**
     * ritorna la larghezza reale del componente
     * in funzione della durata del rostering e dello zoom
     *
     * @return la larghezza reale, in pixel
     */
    protected int getLarghezzaReale() {

        // The full content width is the margins, durata*6 ticks and the five column widths. The
        // widths must already be measured, which means a paint has run since they were last reset.
        return (int) Math.ceil((gapSx + gapDx + dr.durata * 6 * unitaTaccheDecineMinuti + larghezzaColonnaNomiVeicoliTrainset + larghezzaColonnaKmTreno + larghezzaColonnaOreTreno + larghezzaColonnaKmInvio + larghezzaColonnaOreInvio));
    }

}
