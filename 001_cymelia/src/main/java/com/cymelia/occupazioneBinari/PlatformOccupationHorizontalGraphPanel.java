/*
 * Draws a zoomable, pannable chart of platform occupation: one horizontal row per operating day,
 * with a bar from the train's arrival time to its departure time on a time axis measured in
 * seconds. initialize must run first, because it fixes the time window from the day map and
 * installs the mouse and key listeners; until then painting does nothing. Mouse drags, the wheel,
 * arrow keys and a rubber-band selection all change the shared zoomX/zoomY and offsetX/offsetY.
 * Every paint converts times and day positions to pixels from those values, through getPoint and
 * the same row-height formula. Painting layers the minute grid, the planned band, the occupation
 * bars, the day labels and row lines, the time labels and the selection rectangle, in that order.
 */
package com.cymelia.occupazioneBinari;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.Exportable;
import com.cymelia.fondamentali.Pair;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * Swing panel whose fields hold the chart data and the current view. The margins fence off the
 * plot area, where time runs left to right and days run top to bottom.
 */
public class PlatformOccupationHorizontalGraphPanel extends javax.swing.JPanel implements Exportable
{
    
    private int idLocalita;
    
    private TrenoBase trenoBase;

    private ResourceBundle testi;
    
    protected Map<Integer, Integer> mapNumeroPassaggiFamiglie;
    
    /**
     * Point where the current left-button gesture started, or null when no gesture is in progress.
     * While panning it moves to each drag point, so the offsets change by increments.
     */
    private Point pIniziale = null;
    /**
     * Pixel shift of the drawn content inside the plot area. The clamps keep each one in [-(plot
     * size)*(zoom-1), 0], so the zoomed content never leaves a gap at either edge.
     */
    private double offsetX = 0.0, offsetY = 0.0;
    /**
     * Scale factor on each axis; 1 shows the whole time window and every day row inside the plot
     * area.
     */
    private float zoomX = 1.0f, zoomY = 1.0f;
    private static final int MARGINE_SUPERIORE = 30;
    private static final int MARGINE_INFERIORE = 30;
    /**
     * Width of the left column that holds the day labels; it is also the x where time orarioInizio
     * is drawn before panning.
     */
    private static final int MARGINE_SINISTRO = 110;
    private static final int MARGINE_SINISTRO_ETICHETTE = 20;
    private static final int MARGINE_DESTRO = 30;
    private static final int MARGINE_OFFSET = 0;
    
    private static final float ZOOM_MIN = 1.0f;
    private static final float ZOOM_MAX = 450f;
    
    /**
     * Start and length of the time window, both in seconds and on whole minutes once initialize
     * has run.
     */
    private int orarioInizio, durataTotale;
    
    protected TrainNumberFormat formatoNumeroTreno;
    
    protected String separatoreNumeroTreno;
    
    /**
     * Tick spacings in minutes, matched against absolute minute counts. Each must be non-zero,
     * since disegnaGriglieMinuti takes x modulo the interval.
     */
    private int intervalloTaccheCorte = 1;
    private int intervalloTaccheLunghe = 5;
    private int intervalloTaccheGrigie = 60;
    
    private List<Integer> xSpacings;
    
    /**
     * Planned stop: its first arrival descriptor and last departure descriptor give the red band
     * and the labels below the plot.
     */
    private DatiOccupazioneBinario dob;
    
    /**
     * Maps a day number to the observed arrival (key) and departure (value) times in seconds. The
     * sorted key order sets each day's row.
     */
    private Map<Integer, Pair<Integer, Integer>> mapCircolato;
    
    /**
     * When true, day labels show the raw day number instead of a date looked up through trenoBase.
     */
    private boolean daFile;
    
    /**
     * Share of the time window covered by the data; the rest is split evenly into margins on both
     * sides.
     */
    private final double MAX_COVER_PCT = 0.90;
    private final int MIN_TIME_HORIZONTAL_SPACING = 5; // pixels
    private final int MIN_DATE_VERTICAL_SPACING = 1; // pixels
    /**
     * Also used as the minimum drag distance that counts as a selection in formMouseReleased.
     */
    private final int MIN_GRID_VERTICAL_SPACING = 10; // pixels
    
    private boolean isTaccheCorteVisibili = true;
    private boolean isTaccheLungheVisibili = true;
    private boolean isTaccheGrigieVisibili = true;
    private boolean isRigheOrizzontaliVisibili = true;
    
    // mouse selection rectangle
    private Rectangle draggedRectangle = null;
    
    private boolean isPanning = false;
    
    /**
     * Pixels moved per arrow-key press.
     */
    private static double DELTA_X = 10.0;
    private static double DELTA_Y = 10.0;

    public void initialize(TrenoBase tb, ResourceBundle testi, DatiOccupazioneBinario dob, Map<Integer, Pair<Integer, Integer>> mapCircolato, boolean daFile)
    {
        this.trenoBase = tb;
        this.testi = testi;
        this.dob = dob;
        this.mapCircolato = mapCircolato;
        this.daFile = daFile;
        // Listeners are attached here, so each call to initialize registers another set.
        initComponents();
        
        mapNumeroPassaggiFamiglie = new HashMap<>();
        
        int t1, t2, delta;
        
        // calcola orario di inizio/durata in base ai treni anziché
        // all'orario del giro
        t1 = getOrarioMinimo();
        t2 = getOrarioMassimo();
        delta = t2-t1;
        // margini a sinistra/destra convertiti in secondi
        t1 -= (int)(delta*(1.0-MAX_COVER_PCT)/(2*MAX_COVER_PCT));
        t2 += (int)(delta*(1.0-MAX_COVER_PCT)/(2*MAX_COVER_PCT));
        
        // arrotonda orari di inizio/fine (minuti esatti)
        if (t1%60 != 0)
            t1 = t1-(t1%60);
        if (t2%60 != 0)
            t2 = t2+(60-t2%60);
        
        orarioInizio = t1;
        durataTotale = t2-t1;
        
        this.xSpacings = new LinkedList<>();
        xSpacings.add(MIN_TIME_HORIZONTAL_SPACING);
        xSpacings.add(10);
        xSpacings.add(15);
        xSpacings.add(20);
        xSpacings.add(30);
    }
    
    /**
    * Funzione per il calcolo dell'orario minimo all'interno della figura.
    * Viene usata per dimensionare la figura
    */
    private int getOrarioMinimo()
    {
        // Smallest arrival over all days. An empty map gives 0, which together with
        // getOrarioMassimo's 24*3600 yields a full-day window.
        Integer min = null;
        for(int gg: mapCircolato.keySet())
        {
            if (min == null || mapCircolato.get(gg).getKey() < min)
                min = mapCircolato.get(gg).getKey();
        }
        
        if (min == null)
            return 0;
        
        return min;
    }

    /**
    * Funzione per il calcolo dell'orario massimo all'interno della figura.
    * Viene usata per dimensionare la figura
    */
    private int getOrarioMassimo()
    {
        // Largest departure over all days, or 24*3600 when the map is empty.
        Integer max = null;
        for(int gg:mapCircolato.keySet())
            if (max == null || mapCircolato.get(gg).getValue() > max)
                max = mapCircolato.get(gg).getValue();
        
        if (max == null)
            return 24*3600;
        
        return max;
    }
    
    /**
     * Routes every mouse and key event to the form* handlers below. The empty GroupLayout gaps
     * give the panel a 400x300 preferred size.
     */
    private void initComponents()
    {
        setBackground(new java.awt.Color(255, 255, 255));
        addMouseMotionListener(new java.awt.event.MouseMotionAdapter()
        {

            public void mouseDragged(java.awt.event.MouseEvent evt)
            {
                formMouseDragged(evt);
            }
            
        });
        addMouseWheelListener(new java.awt.event.MouseWheelListener()
        {
            public void mouseWheelMoved(java.awt.event.MouseWheelEvent evt)
            {
                formMouseWheelMoved(evt);
            }
        });

        addMouseListener(new java.awt.event.MouseAdapter()
        {
            public void mousePressed(java.awt.event.MouseEvent evt)
            {
                formMousePressed(evt);
            }

            public void mouseReleased(java.awt.event.MouseEvent evt)
            {
                formMouseReleased(evt);
            }

        });
        
        // sposta la parte visualizzata con i tasti freccia
        addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                formKeyPressed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 400, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 300, Short.MAX_VALUE)
        );
    }

    /**
     * Either pans (when Ctrl was held at press time) or grows the selection rectangle from the
     * press point. Drags with no recorded press only repaint.
     */
    private void formMouseDragged(java.awt.event.MouseEvent evt)
    {
        if (pIniziale == null)
            ;
        else if (isPanning)
        {
            // Lower offset limit. With a plot width of 660 and zoomX 2, the content is 1320 px
            // wide and may shift left by up to 660 px.
            double minOffsetX = -(getSize().width-MARGINE_SINISTRO-MARGINE_DESTRO)*(zoomX-ZOOM_MIN);
            double maxOffsetX = 0;
            double minOffsetY = -(getSize().height-MARGINE_SUPERIORE-MARGINE_INFERIORE)*(zoomY-ZOOM_MIN);
            double maxOffsetY = 0;
            
            // Adds the mouse movement since the previous drag event, then clamps the result.
            offsetX = Math.max(minOffsetX, Math.min(maxOffsetX, offsetX-pIniziale.x+evt.getPoint().x));
            offsetY = Math.max(minOffsetY, Math.min(maxOffsetY, offsetY-pIniziale.y+evt.getPoint().y));
            
            pIniziale = evt.getPoint();
        }
        else
        {
            // Stored in screen coordinates; width and height become negative when dragging left or
            // up.
            draggedRectangle = new Rectangle(pIniziale.x, pIniziale.y, evt.getPoint().x-pIniziale.x, evt.getPoint().y-pIniziale.y);
        }
        repaint();
    }

    private void formMouseWheelMoved(java.awt.event.MouseWheelEvent evt)
    {
        int notches = evt.getWheelRotation();
        float preferredPct = 0.10f;
        
        if (notches == 0)
            return;
        
        // Each event scales by 0.1/notches: notches=1 gives zoom*0.9, notches=-1 gives zoom*1.1
        // and notches=2 gives zoom*0.95. The result is clamped to [ZOOM_MIN, ZOOM_MAX].
        float zoomX2 = zoomX-preferredPct*zoomX/notches;
        zoomX2 = Math.max(zoomX2, ZOOM_MIN);
        zoomX2 = Math.min(zoomX2, ZOOM_MAX);
        // mantiene fermo il punto sotto il mouse
        double deltaX = evt.getPoint().x-MARGINE_SINISTRO-offsetX;
        offsetX += deltaX*(1-zoomX2/zoomX);
        zoomX = zoomX2;
        
        float zoomY2 = zoomY-preferredPct*zoomY/notches;
        zoomY2 = Math.max(zoomY2, ZOOM_MIN);
        zoomY2 = Math.min(zoomY2, ZOOM_MAX);
        double deltaY = evt.getPoint().y-MARGINE_SUPERIORE-offsetY;
        offsetY += deltaY*(1-zoomY2/zoomY);
        zoomY = zoomY2;
        
        // The shift can push the content past an edge, especially when zooming out, so the offsets
        // are clamped afterwards.
        controllaLimitiOffset();
            
        repaint();
    }

    private void formMousePressed(java.awt.event.MouseEvent evt)
    {
        // Only the left button starts a gesture. Ctrl at press time chooses panning over selection
        // for the whole drag.
        if (evt.getButton() != MouseEvent.BUTTON1)
            return;
        
        pIniziale = evt.getPoint();
        isPanning = evt.isControlDown();
        repaint();
    }

    private void formMouseReleased(java.awt.event.MouseEvent evt)
    {
        Point pFinale = evt.getPoint();
        // Panning ends on any release; the branches below decide whether a selection zooms.
        isPanning = false;
        
        if (pIniziale == null)
        {
            /*
             * Quando si fa alt+tab, viene ricevuto un mouseReleased senza
             * dragged/pressed, sporcando la condition di drag.
             */
        }
        // click destro: annulla la selezione
        else if (evt.getButton() == MouseEvent.BUTTON3)
        {
            pIniziale = null;
            draggedRectangle = null;
            repaint();
        }
        // trascinamento troppo breve
        else if (pIniziale.distance(pFinale) <= MIN_GRID_VERTICAL_SPACING)
        {
            // A release within 10 px of pIniziale counts as a click and clears the gesture without
            // zooming. After a pan, pIniziale sits at the last drag point, so a release there
            // usually lands in this branch.
            pIniziale = null;
            draggedRectangle = null;
            repaint();
        }
        // trascinamento dentro i bordi
        else
        {
            // riporta i punti del trascinamento dentro l'area del grafico
            int x1 = Math.min(Math.max(pIniziale.x, MARGINE_SINISTRO), getWidth()-MARGINE_DESTRO);
            int x2 = Math.min(Math.max(pFinale.x, MARGINE_SINISTRO), getWidth()-MARGINE_DESTRO);
            int y1 = Math.min(Math.max(pIniziale.y, MARGINE_SUPERIORE), getHeight()-MARGINE_INFERIORE);
            int y2 = Math.min(Math.max(pFinale.y, MARGINE_SUPERIORE), getHeight()-MARGINE_INFERIORE);
            
            // A selection dragged left or up resets to the full view instead of zooming.
            if(pFinale.x < pIniziale.x || pFinale.y < pIniziale.y)
            {
                //se devo diminuire lo zoom
                zoomX = 1.f;
                zoomY = 1.f;
                offsetX = 0;
                offsetY = 0;
            }
            else
            {
                // caso normale
                float zoomX2 = (float)((double)(getWidth()-MARGINE_SINISTRO-MARGINE_DESTRO)/(x2-x1));
                // zoomX2 is the factor that stretches the selected width to the plot width; a 660
                // px plot and a 165 px selection give 4. A selection clamped to zero width gives
                // infinity, which becomes ZOOM_MAX. Only this factor is clamped, not the resulting
                // zoomX product.
                zoomX2 = Math.max(zoomX2, ZOOM_MIN);
                zoomX2 = Math.min(zoomX2, ZOOM_MAX);
                // Moves the content at x1 to the left margin. With offset 0 and x1 275, that point
                // sits 165 px in, becomes 660 after ×4, and offsetX becomes -660.
                offsetX = zoomX2*(offsetX+MARGINE_SINISTRO-x1);
                zoomX *= zoomX2;
                
                // Same computation on the vertical axis, measured from the top margin.
                float zoomY2 = (float)((double)(getHeight()-MARGINE_SUPERIORE-MARGINE_INFERIORE)/(y2-y1));
                zoomY2 = Math.max(zoomY2, ZOOM_MIN);
                zoomY2 = Math.min(zoomY2, ZOOM_MAX);
                offsetY = zoomY2*(offsetY+MARGINE_SUPERIORE-y1);
                zoomY *= zoomY2;
            }

            pIniziale = null;
            draggedRectangle = null;
            repaint();
        }
    }
    
    /**
     * Public entry into the arrow-key handling, for key events that another focused component
     * receives. The panel's own KeyListener only gets keys while the panel has focus.
     */
    public void forwardFormKeyPressed(java.awt.event.KeyEvent evt)
    {
        formKeyPressed(evt);
    }
    
    /**
     * Arrow keys move the view by DELTA_X/DELTA_Y pixels within the same limits as panning. Up
     * raises offsetY, which moves the content down.
     */
    private void formKeyPressed(java.awt.event.KeyEvent evt) {
        double minOffsetX = -(getSize().width-MARGINE_SINISTRO-MARGINE_DESTRO)*(zoomX-ZOOM_MIN);
        double maxOffsetX = 0.0;
        double minOffsetY = -(getSize().height-MARGINE_SUPERIORE-MARGINE_INFERIORE)*(zoomY-ZOOM_MIN);
        double maxOffsetY = 0.0;
            
        if (evt.getKeyCode() == KeyEvent.VK_UP) {
            offsetY = Math.max(minOffsetY, Math.min(maxOffsetY, offsetY+DELTA_Y));
            repaint();
        }
        if (evt.getKeyCode() == KeyEvent.VK_DOWN) {
            offsetY = Math.max(minOffsetY, Math.min(maxOffsetY, offsetY-DELTA_Y));
            repaint();
        }
        if (evt.getKeyCode() == KeyEvent.VK_LEFT) {
            offsetX = Math.max(minOffsetX, Math.min(maxOffsetX, offsetX+DELTA_X));
            repaint();
        }
        if (evt.getKeyCode() == KeyEvent.VK_RIGHT) {
            offsetX = Math.max(minOffsetX, Math.min(maxOffsetX, offsetX-DELTA_X));
            repaint();
        }
    }

    /**
     * Paints through the caller's transform t when one is given, then restores the previous
     * transform.
     */
    public void paintComponent(Graphics g, AffineTransform t, Dimension d)
    {
        Graphics2D g2d = (Graphics2D) g;
        AffineTransform oldTransform = g2d.getTransform();
        
        if (t != null)
            g2d.setTransform(t);
        
        paintComponent(g);
        
        g2d.setTransform(oldTransform);
    }
    
    /**
     * Returns before clearing the background until initialize has set mapCircolato. Layers are
     * drawn in this order so later ones overlay earlier ones, leaving the selection rectangle on
     * top.
     */
    public void paintComponent(Graphics g)
    {
        if (mapCircolato == null)
            return;
        
        super.paintComponent(g);

        Graphics2D g2d = (Graphics2D) g;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

        disegnaGriglieMinuti(g2d);
        disegnaAreaPianificato(g2d);
        disegnaCircolato(g2d);
        disegnaGiornate(g2d);
        disegnaStringheOrarie(g2d);
        disegnaRettangoloDragging(g2d);
    }
    
    /**
     * Row index of a day among the sorted day keys, or -1 when the day is absent. The keys are
     * re-sorted on every call.
     */
    private int getPosizioneGiornata(int giornata)
    {
        List<Integer> gList = new ArrayList<Integer>(mapCircolato.keySet());
        Collections.sort(gList);
        return gList.indexOf(giornata);
    }
    
    /**
     * Maps a time in seconds and a day to pixels, before offsets are applied. Rows are deltaH =
     * zoomY*plotHeight/(days+2) tall, and day index i spans (i+1)*deltaH to (i+2)*deltaH below the
     * top margin. maxPct is always overridden to 0.5, so pct=0 gives the row's bottom and pct=1
     * its top, each raised by thickness/2. Returns null for an unknown day.
     */
    private Pair<Float, Float> getPoint(int orario, float pct, float maxPct, float thickness, int giornata)
    {
        int ggInd = getPosizioneGiornata(giornata);
        
        if (ggInd == -1)
            return null;
        
        ggInd++;
        maxPct = 0.5f;
        float deltaH = zoomY*(getHeight()-MARGINE_SUPERIORE-MARGINE_INFERIORE)/(mapCircolato.size()+2.0f);
        float quota = (ggInd+1)*deltaH;
        // quota is at least 2*deltaH, so it is zero only when deltaH is zero, as with a zero plot
        // height.
        if (quota == 0)
            return null;
        // deltaW è il numero di pixel/h
        float deltaW = zoomX*(getWidth()-MARGINE_SINISTRO-MARGINE_DESTRO)/((durataTotale*1.f)/3600);
        // With a plot width of 660, zoom 1 and durataTotale 4080 s, deltaW ≈ 582.4 px/h. A time
        // 1800 s after orarioInizio therefore lands at x ≈ 110+291.2 = 401.2.
        float puntoXcentrale = MARGINE_SINISTRO+ deltaW*(orario-orarioInizio)/3600;
        
        float quotaY = quota+MARGINE_SUPERIORE-thickness/2-pct*(deltaH/(maxPct*2));
        return new Pair<>(puntoXcentrale, quotaY);
    }
    
    /**
     * Fills one day's bar from arrival to departure, spanning the full height of its row (pct 0 to
     * 1).
     */
    private void disegnaRettangoloOccupazione(Graphics2D g, int giornata)
    {
        if (!mapCircolato.containsKey(giornata))
            return;
        
        int arrivo = mapCircolato.get(giornata).getKey();
        int partenza = mapCircolato.get(giornata).getValue();
        
        Pair<Float, Float> pointArr = getPoint(arrivo, 0.0f, 1.0f, 0.f, giornata);
        Pair<Float, Float> pointPart = getPoint(partenza, 0.0f, 1.0f, 0.f, giornata);
        Pair<Float, Float> pointTop = getPoint(partenza, 1.0f, 1.0f, 0.f, giornata);
        
        if (pointArr == null || pointPart == null || pointTop == null)
            return;
        
        Rectangle rect = new Rectangle(pointArr.getKey().intValue(), pointTop.getValue().intValue(),
            (int)(pointPart.getKey()-pointArr.getKey()), (int)(pointPart.getValue()-pointTop.getValue()));
        
        g.setColor(getColoreOccupazione(giornata));
        g.fill(rect);
        g.draw(rect);
    }
    
    /**
     * Alternates shades by sorted row position so neighbouring days differ: even rows are darker,
     * odd rows brighter, both starting from translucent dark gray.
     */
    private Color getColoreOccupazione(int giornata)
    {
        Color baseColor = new Color(Color.DARK_GRAY.getRed(), Color.DARK_GRAY.getGreen(), Color.DARK_GRAY.getBlue(), 0xC4);
        if (getPosizioneGiornata(giornata)%2 == 0)
            return baseColor.darker().darker();
        else
            return baseColor.brighter();
    }

    /**
     * Draws ticks along every row boundary. The n+3 passes, at dy = 0, deltaH, …, (n+2)*deltaH,
     * cover the top margin line, every row edge and the bottom. Content is translated by both
     * offsets and clipped to the plot.
     */
    private void disegnaGriglieMinuti(Graphics2D g2d)
    {
        Shape s = g2d.getClip();
        AffineTransform at = g2d.getTransform();
        g2d.setClip(new Rectangle2D.Double(MARGINE_SINISTRO, MARGINE_SUPERIORE, getWidth()-MARGINE_SINISTRO-MARGINE_DESTRO, getHeight()
            -MARGINE_SUPERIORE-MARGINE_INFERIORE));
        
        g2d.setStroke(new BasicStroke(1f));
        
        g2d.translate(offsetX, offsetY);
        
        float deltaH = zoomY*(getHeight()-MARGINE_SUPERIORE-MARGINE_INFERIORE)/(mapCircolato.size()+2.0f);
        float deltaW = zoomX*(getWidth()-MARGINE_SINISTRO-MARGINE_DESTRO)/((durataTotale/3600.f)*1.f);
        // disegno la griglia dei minuti: tacche corte, tacche lunghe e linee verticali
        
        float dy,dx;
        g2d.setColor(Color.black);
        dy=0;
        dx=0;
        
        for(int m = 0; m < mapCircolato.size()+3; m++)
        {   // per ogni giornata
            
            dx=0;
            
            // x counts absolute minutes, so with the initial interval of 60 the vertical lines
            // fall on whole hours. dx starts at 0 because orarioInizio is a whole minute.
            for(int x=orarioInizio/60;x<=(orarioInizio+durataTotale)/60;x++)
            {       // per ogni minuto
                if (x%intervalloTaccheCorte == 0 && isTaccheCorteVisibili)
                {
                    g2d.draw(new Line2D.Float(MARGINE_SINISTRO+dx,dy+MARGINE_SUPERIORE - 1, MARGINE_SINISTRO+dx,dy+MARGINE_SUPERIORE + 1));
                }
                if (x%intervalloTaccheLunghe == 0 && isTaccheLungheVisibili)
                {
                    g2d.draw(new Line2D.Float(MARGINE_SINISTRO+dx,dy+MARGINE_SUPERIORE - 2, MARGINE_SINISTRO+dx,dy+MARGINE_SUPERIORE+2));
                }
                
                if (x%intervalloTaccheGrigie == 0 && isTaccheGrigieVisibili)
                {
                    // Line from the top margin down to the zoomed plot bottom, drawn again on each
                    // pass over the rows.
                    g2d.draw(new Line2D.Float(MARGINE_SINISTRO+dx, MARGINE_SUPERIORE, MARGINE_SINISTRO+dx, zoomY*getHeight()-MARGINE_INFERIORE));
                }
                dx+=deltaW/60.f;
            }
            dy+=deltaH;
        }
        
        g2d.setTransform(at);
        g2d.setClip(s);
    }
    
    /**
     * The rectangle is in screen coordinates, so it is drawn without the offset translation.
     */
    private void disegnaRettangoloDragging(Graphics2D g2d)
    {
        if (draggedRectangle == null)
            return;
        
        Shape s = g2d.getClip();
        AffineTransform at = g2d.getTransform();
        g2d.setClip(new Rectangle2D.Double(MARGINE_SINISTRO, MARGINE_SUPERIORE, getWidth()-MARGINE_SINISTRO-MARGINE_DESTRO, getHeight()
            -MARGINE_SUPERIORE-MARGINE_INFERIORE));
        
        g2d.setStroke(new BasicStroke(0));
        
        g2d.setColor(new Color(128, 128, 255, 128));
        g2d.fill(draggedRectangle);
        
        g2d.setTransform(at);
        g2d.setClip(s);
    }
    
    /**
     * Shades the planned stop from the first arrival to the last departure time of day, over the
     * full plot height. Only X is translated, so vertical panning does not move it.
     */
    private void disegnaAreaPianificato(Graphics2D g2d)
    {
        Shape s = g2d.getClip();
        AffineTransform at = g2d.getTransform();
        g2d.setClip(new Rectangle2D.Double(MARGINE_SINISTRO, MARGINE_SUPERIORE, getWidth()-MARGINE_SINISTRO-MARGINE_DESTRO, getHeight()
            -MARGINE_SUPERIORE-MARGINE_INFERIORE));
        
        g2d.setStroke(new BasicStroke(5f));
        g2d.translate(offsetX, 0);
        
        g2d.setColor(new Color(255, 0, 0, 60));
        
        // % 86400 keeps only the time of day in seconds.
        int arr = dob.descrittoreArrivo.getFirst().ora%(86400);
        int part = dob.descrittorePartenza.getLast().ora%(86400);
        
        //TODO: togliere min e prevedere un range di giornate!
        int gg = mapCircolato.isEmpty() ? 0 : Collections.min(mapCircolato.keySet());
        // Only the x of these points is used; the day just has to exist. An empty map gives gg 0,
        // which is not a key, so nothing is drawn.
        Pair<Float, Float> arrPoint = getPoint(arr, 1, 1, 5.f, gg);
        Pair<Float, Float> depPoint = getPoint(part, 1, 1, 5.f, gg);
        if (arrPoint == null || depPoint == null)
            ;
        else if (arr == part)
            g2d.draw(new Line2D.Float(arrPoint.getKey(), MARGINE_SUPERIORE, arrPoint.getKey(), getHeight()-MARGINE_INFERIORE));
        else
            g2d.fill(new Rectangle(arrPoint.getKey().intValue(), MARGINE_SUPERIORE, depPoint.getKey().intValue()-arrPoint.getKey().intValue(), getHeight()
                -MARGINE_SUPERIORE-MARGINE_INFERIORE));
        
        g2d.setTransform(at);
        g2d.setClip(s);
    }
    
    /**
     * Draws the plot's top and bottom borders, the day labels in the left column and the
     * horizontal row lines; labels and row lines move with offsetY only.
     */
    private void disegnaGiornate(Graphics2D g2d)
    {
        Shape s = g2d.getClip();
        AffineTransform at = g2d.getTransform();
        
        float d;
        float deltaH = zoomY*(getHeight()-MARGINE_SUPERIORE-MARGINE_INFERIORE)/(mapCircolato.size()+2.0f);
        // disegno i bordi
        Font normal = g2d.getFont();
        
        g2d.setColor(Color.black);
        g2d.setStroke(new BasicStroke(1f));
        g2d.setFont(normal);
        g2d.draw(new Line2D.Float(MARGINE_SINISTRO, MARGINE_SUPERIORE, getWidth()-MARGINE_DESTRO, MARGINE_SUPERIORE));
        
        g2d.draw(new Line2D.Float(MARGINE_SINISTRO, getHeight()-MARGINE_INFERIORE, getWidth()-MARGINE_DESTRO, getHeight()-MARGINE_INFERIORE));
        
        d = deltaH;
        
        // Scrivo le giornate allineate al centro
        List<Integer> giornateList = new ArrayList<>(mapCircolato.keySet());
        Collections.sort(giornateList);
        
        // d now equals 2*deltaH, the bottom of the first day row, matching getPoint.
        d+=deltaH;
        
        FontMetrics fm = getFontMetrics(g2d.getFont());
        Integer lastYEnd = null;
        
        g2d.setClip(new Rectangle2D.Double(MARGINE_OFFSET, MARGINE_SUPERIORE, MARGINE_SINISTRO+MARGINE_OFFSET, getHeight()-MARGINE_INFERIORE-MARGINE_SUPERIORE));
        
        for(Integer gg:giornateList)
        {
            String dateStr;
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            
            // Each label is either the day number itself or the scenario's date for that day.
            if (daFile)
                dateStr = Integer.toString(gg);
            else
                dateStr = sdf.format(trenoBase.datiScenario.dataDaGiornata(gg));
            
            // se questa scritta non sovrappone con l'ulima scritta scrivila
            int yStart = (int)(d+MARGINE_SUPERIORE+5f-((int)(deltaH/2))+offsetY);
            if(lastYEnd == null || (yStart-lastYEnd > MIN_DATE_VERTICAL_SPACING))
            {    
                lastYEnd = yStart+fm.getHeight();
                g2d.drawString(dateStr, MARGINE_SINISTRO_ETICHETTE+MARGINE_OFFSET, yStart);
            }
            
            d+=deltaH;
        }
        g2d.setClip(s);
        
        // Disegno le righe orizzontali
        int lastYGrid = (int)(deltaH+MARGINE_SUPERIORE);
        d=deltaH;
        g2d.setClip(new Rectangle2D.Double(MARGINE_SINISTRO, MARGINE_SUPERIORE, getWidth()-MARGINE_SINISTRO-MARGINE_DESTRO, getHeight()-MARGINE_SUPERIORE-MARGINE_INFERIORE));
        
        if (isRigheOrizzontaliVisibili)
        {
            // Top line of the first day row, always drawn when rows are visible. The first loop
            // pass is then skipped by the spacing check.
            g2d.draw(new Line2D.Float(MARGINE_SINISTRO, d+MARGINE_SUPERIORE+(float)offsetY, getWidth()-MARGINE_DESTRO, d+MARGINE_SUPERIORE+(float)offsetY));
            
            for(Integer gg:giornateList)
            {
                // disegna solo se è abbastanza lontana dall'ultima linea disegnata
                if (d+MARGINE_SUPERIORE-lastYGrid >= MIN_GRID_VERTICAL_SPACING)
                {
                    lastYGrid = (int)(d+MARGINE_SUPERIORE);
                    g2d.draw(new Line2D.Float(MARGINE_SINISTRO, d+MARGINE_SUPERIORE+(float)offsetY, getWidth()-MARGINE_DESTRO, d+MARGINE_SUPERIORE+(float)offsetY));
                }
                d+=deltaH;
            }
        }
        
        // After the loop, d is (n+1)*deltaH, the last row's bottom. With rows hidden, d is still
        // deltaH, and this draws the first row's top.
        g2d.draw(new Line2D.Float(MARGINE_SINISTRO, d+MARGINE_SUPERIORE+(float)offsetY, getWidth()-MARGINE_DESTRO, d+MARGINE_SUPERIORE+(float)offsetY));
        
        g2d.setTransform(at);
        g2d.setClip(s);
    }
    
    /**
     * Draws the plot's left and right borders, the minute labels above the plot and the
     * arrival/departure labels below it; the labels move with offsetX only.
     */
    private void disegnaStringheOrarie(Graphics2D g2d)
    {
        AffineTransform at = g2d.getTransform();
        
        g2d.draw(new Line2D.Float(MARGINE_SINISTRO, MARGINE_SUPERIORE, MARGINE_SINISTRO, getHeight()-MARGINE_INFERIORE));
        g2d.draw(new Line2D.Float(getWidth()-MARGINE_DESTRO, MARGINE_SUPERIORE, getWidth()-MARGINE_DESTRO, getHeight()-MARGINE_INFERIORE));
        
        // Only the transform is saved and restored in this method, so this clip stays set for
        // later drawing in the same paint.
        g2d.setClip(new Rectangle2D.Double(MARGINE_SINISTRO, 0, getWidth()-MARGINE_SINISTRO-MARGINE_DESTRO, getHeight()));
        
        g2d.setStroke(new BasicStroke(1f));
        
        g2d.translate(offsetX, 0);
        
        /**
        * La durataTotale è uguale a durata totale (esatta) + qualche minuto, riassumo quindi in tacchette
        */
        int step = 1;
        
        float deltaW = zoomX*(getWidth()-MARGINE_SINISTRO-MARGINE_DESTRO)/((durataTotale/3600.f)*1.f);
        float d = 0;
        
        /** Se scrivo tutti i minuti.. */
        int h;
        int m;
        FontMetrics fm = g2d.getFontMetrics(g2d.getFont());
        
        String s;
        
        Integer lastXEnd = null;
        
        // Labels every minute from orarioInizio, dropping any label that would start within
        // MIN_TIME_HORIZONTAL_SPACING of the last one drawn. At about 9.7 px per minute with 30 px
        // wide labels, one in four is kept.
        for(int x=0; x<=durataTotale/60; x+=step)
        {
            // Hours come from absolute minutes. orarioInizio 35760 s is minute 596, so x=4 gives
            // minute 600, h=10, m=0 and "10:00". Hours past 23 keep counting up.
            h = (int)((orarioInizio/60.f+x)/60.f);
            m = x+(int)(orarioInizio/60.f)-h*60;
            s = "" + h + ":" + (m < 10 ? "0" : "") + m;
            
            int newXStart = (int)(MARGINE_SINISTRO+d-fm.stringWidth(s)/2);
            
            if(lastXEnd != null && (newXStart-lastXEnd <= MIN_TIME_HORIZONTAL_SPACING))
            {
                d+=deltaW/60.f;
                continue;
            }
            
            // Disegna ore sopra il grafico
            g2d.drawString(s, newXStart, MARGINE_SUPERIORE-fm.getHeight()+10);
            
            lastXEnd = newXStart+fm.stringWidth(s);
            d+=deltaW/60.f;
        }
        
        // orari di arrivo e partenza scritti sotto il grafico
        int oraArrivo = this.dob.descrittoreArrivo.getFirst().ora%(86400);
        int oraPartenza = this.dob.descrittorePartenza.getLast().ora%(86400);
        
        //ARRIVO!!
        h = (int)(oraArrivo/3600.f);
        m = (int)((oraArrivo- h*3600.f)/60.f);
        s = "" + h + ":" + (m < 10 ? "0" : "") + m;
        String sArr = s;
        
        int xStartArr = (int)(MARGINE_SINISTRO+deltaW/60.f*((oraArrivo-orarioInizio)/60.f)-fm.stringWidth(s)/2);
        int xEndArr = xStartArr+fm.stringWidth(s);
        
        //PARTENZA!!
        h = (int)(oraPartenza/3600.f);
        m = (int)((oraPartenza- h*3600.f)/60.f);
        s = "" + h + ":" + (m < 10 ? "0" : "") + m;
        
        int xStartPart = (int)(MARGINE_SINISTRO+deltaW/60.f*((oraPartenza-orarioInizio)/60.f)-fm.stringWidth(s)/2);
        int xEndPart = xStartPart+fm.stringWidth(s);
        
        //Se la stringa dell'arrivo interseca la stringa della partenza, allora le sposto a sinistra e a destra della metà della sovrapposizione.
        // se arrivo e partenza sono sullo stesso minuto NON sposto le stringhe!
        int delta = 0;
        // When the labels would come within 5 px of each other, each moves by half the overlap
        // plus the gap. For example, xEndArr 300 and xStartPart 290 give delta = ceil(15/2) = 8,
        // so the arrival label ends at 292 and the departure label starts at 298.
        if(xStartPart < xEndArr+MIN_TIME_HORIZONTAL_SPACING && oraPartenza != oraArrivo)
            delta = (int)Math.ceil(((xEndArr-xStartPart+MIN_TIME_HORIZONTAL_SPACING)/2.f));
        
        g2d.drawString(sArr, xStartArr-delta, getHeight()-MARGINE_INFERIORE+fm.getHeight());
        
        // Equal times, compared in seconds, print a single label.
        if(oraPartenza != oraArrivo)
        {
            g2d.drawString(s, xStartPart+delta, getHeight()-MARGINE_INFERIORE+fm.getHeight());
        }
        
        g2d.setTransform(at);
    }
    
    /**
     * Draws one occupation bar per day in sorted order, translated by both offsets and clipped to
     * the plot. Days mapped to null are skipped, and the 2 px stroke sets each bar's outline
     * width.
     */
    private void disegnaCircolato(Graphics2D g2d)
    {
        Shape s = g2d.getClip();
        AffineTransform at = g2d.getTransform();
        
        g2d.setClip(new Rectangle2D.Double(MARGINE_SINISTRO, MARGINE_SUPERIORE, getWidth()-MARGINE_SINISTRO-MARGINE_DESTRO, getHeight()
            -MARGINE_SUPERIORE-MARGINE_INFERIORE));
        g2d.translate(offsetX, offsetY);
        
        Stroke oldStroke = g2d.getStroke();
        float thickness = 2f;
        g2d.setStroke(new BasicStroke(thickness));
        
        // ordino le giornate per visualizzarle ordinate
        List<Integer> giornateList = new ArrayList<Integer>(mapCircolato.keySet());
        Collections.sort(giornateList);
        
        for(int gg:giornateList)
        {
            if (mapCircolato.get(gg) == null)
                continue;
            
            disegnaRettangoloOccupazione(g2d, gg);
        }
        
        g2d.setStroke(oldStroke);
        
        g2d.setTransform(at);
        g2d.setClip(s);
    }
    
    /**
     * Clamps each offset to [limite, 0], where limite = -(zoom-1)*plot size for zoom ≥ 1 — the
     * same range used by dragging and the arrow keys. The min/max pair also holds if limite is
     * positive.
     */
    private void controllaLimitiOffset()
    {
        double limiteX = getWidth()-MARGINE_DESTRO-MARGINE_SINISTRO-MARGINE_OFFSET-zoomX*(getWidth()-MARGINE_SINISTRO-MARGINE_DESTRO);
        offsetX = Math.min(offsetX, Math.max(0, limiteX));
        offsetX = Math.max(offsetX, Math.min(0, limiteX));
        double limiteY = getHeight()-MARGINE_INFERIORE-MARGINE_SUPERIORE-MARGINE_OFFSET-zoomY*(getHeight()-MARGINE_SUPERIORE-MARGINE_INFERIORE);
        offsetY = Math.min(offsetY, Math.max(0, limiteY));
        offsetY = Math.max(offsetY, Math.min(0, limiteY));
    }

    /**
     * The interval setters repaint at once. Intervals are in minutes and must be non-zero.
     */
    public void setIntervalloTaccheCorte(int intervalloTaccheCorte)
    {
        this.intervalloTaccheCorte = intervalloTaccheCorte;
        repaint();
    }
    
    public void setIntervalloTaccheLunghe(int intervalloTaccheLunghe)
    {
        this.intervalloTaccheLunghe = intervalloTaccheLunghe;
        repaint();
    }
    
    public void setIntervalloTaccheGrigie(int intervalloTaccheGrigie)
    {
        this.intervalloTaccheGrigie = intervalloTaccheGrigie;
        repaint();
    }
    
    public void setIsRigheOrizzontaliVisibili(boolean visibili)
    {
        this.isRigheOrizzontaliVisibili = visibili;
        repaint();
    }
    
    /**
     * Each visibility toggle takes effect on the repaint it triggers.
     */
    public void setIsTaccheCorteVisibili(boolean isTaccheCorteVisibili)
    {
        this.isTaccheCorteVisibili = isTaccheCorteVisibili;
        repaint();
    }

    public void setIsTaccheLungheVisibili(boolean isTaccheLungheVisibili)
    {
        this.isTaccheLungheVisibili = isTaccheLungheVisibili;
        repaint();
    }

    public void setIsTaccheGrigieVisibili(boolean isTaccheGrigieVisibili)
    {
        this.isTaccheGrigieVisibili = isTaccheGrigieVisibili;
        repaint();
    }
}
