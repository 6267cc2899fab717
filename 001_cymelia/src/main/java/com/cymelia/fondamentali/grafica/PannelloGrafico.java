/*
 * A Swing panel that stacks ordered graphic layers, routes mouse and keyboard input to them and
 * paints them, either straight to the screen, through one off-screen image, or through a
 * background thread that alternates two images. Layers sit in a TreeMap keyed by index: painting,
 * clicks, panning and zoom visit them lowest index first, while hover detection walks them highest
 * first. The grid, selection rectangle, rotation control and blocking overlay are kept outside the
 * map. Mouse handlers share press/drag flags, the anchor point, hover/selection/drag collections
 * and the Shift/Ctrl flags, and expect press, drag, release in that order.
 */
package com.cymelia.fondamentali.grafica;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.Exportable;
import com.cymelia.fondamentali.TaskAnnullabile;
import com.cymelia.fondamentali.grafica.layers.LayerAttesa;
import com.cymelia.fondamentali.grafica.layers.LayerBloccante;
import com.cymelia.fondamentali.grafica.layers.LayerCaricamento;
import com.cymelia.fondamentali.grafica.layers.LayerControlloRotazione;
import com.cymelia.fondamentali.grafica.layers.LayerErrore;
import com.cymelia.fondamentali.grafica.layers.LayerGriglia;
import com.cymelia.fondamentali.grafica.layers.LayerLegenda;
import com.cymelia.fondamentali.grafica.layers.LayerRettangoloSelezione;
import com.cymelia.fondamentali.grafica.layers.NoLayer;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.Semaphore;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * Also implements Exportable, so the same drawing code can render into any Graphics with a given
 * transform and size, which skips hover effects, the cursor, the FPS text and non-printable
 * layers.
 */
public class PannelloGrafico extends JPanel implements Exportable {

    /**
     * Ascending key order is both the paint order and the click priority: a click goes to layers
     * in turn until one handler returns true.
     */
    private final TreeMap<Integer, LayerGrafico> mapLayers = new TreeMap<>();
    /**
     * Background painter used by disegnaContenuto only while disegnaNoLayer is true, no
     * coloreSfondo is set and, during export, it is printable.
     */
    private NoLayer noLayer;
    private LayerGriglia layerGriglia = null;
    /**
     * While non-null the panel is blocked: most mouse and key handlers return at once and disegna
     * paints only this layer. At most one exists, because each setter closes the previous one
     * before replacing it.
     */
    private LayerBloccante layerBloccante = null;
    private LayerRettangoloSelezione layerRettangoloSelezione = null;
    private LayerControlloRotazione layerControlloRotazione = null;

    /**
     * True only inside the Exportable paintComponent; it makes drawing target the caller's
     * Graphics instead of the off-screen buffer.
     */
    private boolean exporting = false;
    /**
     * When true, disegnaContenuto draws into buffer through b2d and then copies the whole image
     * onto the screen Graphics.
     */
    private boolean usaImmagineBuffer = true;
    /**
     * Set by a press that was not blocked and cleared on release; drag events are ignored while it
     * is false.
     */
    private boolean mousePressed = false;
    private boolean isShiftDown = false;
    private boolean isCtrlDown = false;

    private Color coloreSfondo = null;

    /**
     * Anchor of the current drag step; each drag event moves p2 into p1, so every pan or object
     * move uses the delta since the previous event, not since the press. Null after release.
     */
    private Point p1;
    private Point p2;
    private Point posizioneMouse = null; // tiene la posizione attuale del mouse

    /**
     * Opaque image sized to the panel, recreated by resizedEvent and lazily by disegnaContenuto;
     * b2d is its Graphics.
     */
    private BufferedImage buffer = null;
    private Graphics2D b2d = null;
    public TrenoBase trenoBase;
    public CacheGrafica cacheGrafica;
    private boolean mostraCursorePersonalizzato = false;
    /**
     * Rebuilt from scratch on each handled mouse move; the rotation handle comes first, then
     * layers from highest index down.
     */
    private final LinkedList<OggettoGrafico> oggettiHover = new LinkedList<>();
    private final LinkedList<OggettoGrafico> oggettiSelezionati = new LinkedList<>();
    private boolean usaBufferStrategy = false;
    private CustomBufferStrategy cbs = null;
    /**
     * Distinguishes a click from a drag at release time: a release without a drag, Ctrl or right
     * button clears the selection.
     */
    private boolean mouseDragged = false;
    /**
     * True when the press started with Shift held over a hovered object, so drag events move
     * objects instead of panning or sizing the selection rectangle.
     */
    private boolean dragOggetti = false;
    /**
     * Filled on a Shift-press with hovered and selected objects; release replaces it with a new
     * empty set rather than clearing it.
     */
    private Set<OggettoGrafico> oggettiDrag = new HashSet<>();
    private boolean disegnaNoLayer = true;
    private Timer t;
    /**
     * Incremented on each paintComponent; the FPS timer copies it into FPS once a second and
     * resets it, so FPS counts frames painted in the last second.
     */
    private double totalFrameCount = 0.0;
    private double FPS = 0.0;
    private boolean mostraFPS = false;
    /**
     * Holds the export transform during an export and identity otherwise; the getter hands out a
     * copy so callers cannot change it.
     */
    private AffineTransform trasformataIniziale = new AffineTransform();
    /**
     * Only the most recent wheel rotation, not a running total; aggiungiLayer applies it to a
     * newly added layer together with zoomPoint.
     */
    private int zoomNotches = 0;
    private Point zoomPoint = null;

    /**
     * Cursor states, each mapped to an image in mapCursori and drawn by disegnaCursore when the
     * custom cursor is on.
     */
    private static enum TipoCursore {
        MOUSEHOVER, DEFAULT, PRESSED, MOUSEHOVER_PRESSED;
    }
    TipoCursore tipoCursore = TipoCursore.DEFAULT;
    Map<TipoCursore, BufferedImage> mapCursori;

    /**
     * With no frame no window focus listener is added, so Shift/Ctrl flags are not reset when the
     * window loses focus.
     */
    public PannelloGrafico() {
        this(null, null, true);
    }

    public PannelloGrafico(JFrame f, TrenoBase tb) {
        this(f, tb, true);
    }

    /**
     * Shortcut with blur enabled and brightness 0.9; the same defaults are used by setInAttesa and
     * setInCaricamento.
     */
    public void setInErrore(String messaggio) {
        setInErrore(true, 0.9, true, messaggio);
    }

    public void setInAttesa(String messaggio) {
        setInAttesa(true, 0.9, true, messaggio);
    }

    public void setInCaricamento(String messaggio) {
        setInCaricamento(null, messaggio);
    }

    /**
     * The loading overlay is always created as cancellable here, with the given task possibly
     * null.
     */
    public void setInCaricamento(TaskAnnullabile ta, String messaggio) {
        setInCaricamento(true, 0.9, true, messaggio, true, ta);
    }

    /**
     * True while any blocking layer (waiting, error or loading) is installed.
     */
    public boolean isInBlocco() {
        return layerBloccante != null;
    }

    /**
     * Creates new form PannelloGrafico
     *
     * @param f il frame che deve contenere il pannello del grafico
     */
    public PannelloGrafico(JFrame f, TrenoBase tb, boolean usaBackBuffer) {
        trenoBase = tb;
        noLayer = new NoLayer(this);
        cacheGrafica = new CacheGrafica();
        // The transparent cursor must exist before setMostraCursorePersonalizzato and the
        // mouse-enter handler use it.
        Toolkit tk = getToolkit();
        transparent = tk.createCustomCursor(tk.getImage(""), new Point(), "transparent");
        initComponents();
        aggiungiKeyBindings();

        // Key releases that happen while another window has focus never reach the bindings, so
        // losing window focus forces both modifier flags off instead of leaving them stuck on.
        if (f != null) {
            f.addWindowFocusListener(new WindowFocusListener() {
                @Override
                public void windowGainedFocus(WindowEvent evt) {
                }

                @Override
                public void windowLostFocus(WindowEvent evt) {
                    formWindowLostFocus(evt);
                }

                private void formWindowLostFocus(WindowEvent evt) {
                    shiftUp();
                    ctrlUp();
                }
            });
        }
        // Any failure while reading the cursor images is swallowed; mapCursori may then hold only
        // the images read before the error.
        caricaCursoriPersonalizzati();
        // The selection rectangle and rotation control are on by default; the custom cursor starts
        // off, which also installs the default system cursor.
        setUsaRettangoloSelezione(true);
        setUsaControlloRotazione(true);
        setMostraCursorePersonalizzato(false);
        if (mostraFPS) {
            t = new Timer();
            TimerTask updateFPS = new TimerTask() {
                @Override
                public void run() {
                    PannelloGrafico.this.FPS = PannelloGrafico.this.totalFrameCount;
                    PannelloGrafico.this.totalFrameCount = 0;
                }
            };
            // First update after 1000 ms, then every 1000 ms on the Timer's own thread, which
            // writes FPS and totalFrameCount without synchronization with painting.
            t.scheduleAtFixedRate(updateFPS, 1000L, 1000L);
        }
        setSize(400, 300);
    }

    public LayerBloccante getLayerBloccante() {
        return layerBloccante;
    }

    /**
     * Unlike the setters with false, this also repaints, so the normal content reappears at once.
     */
    public void sblocca() {
        if (layerBloccante != null) {
            layerBloccante.close();
            layerBloccante = null;
        }
        repaint();
    }

    /**
     * Passing true replaces any current overlay with a waiting one; false just closes and removes
     * the current overlay. Neither branch repaints.
     */
    public void setInAttesa(boolean selected, double blurBrightness, boolean blur, String messaggio) {
        if (selected) {
            if (layerBloccante != null)
                layerBloccante.close();
            layerBloccante = new LayerAttesa(this, blur, blurBrightness, messaggio);
        } else {
            if (layerBloccante != null) {
                layerBloccante.close();
                layerBloccante = null;
            }
        }
    }

    /**
     * Same replace-or-remove pattern as setInAttesa, with an error overlay.
     */
    public void setInErrore(boolean value, double blurBrightness, boolean blur, String messaggio) {
        if (value) {
            if (layerBloccante != null)
                layerBloccante.close();
            layerBloccante = new LayerErrore(this, blur, blurBrightness, messaggio);
        } else {
            if (layerBloccante != null) {
                layerBloccante.close();
                layerBloccante = null;
            }
        }

    }

    /**
     * Same replace-or-remove pattern, with a loading overlay that receives the cancellable flag
     * and task.
     */
    public void setInCaricamento(boolean value, double blurBrightness, boolean blur, String messaggio, boolean isAnnullabile, TaskAnnullabile taskAnnullabile) {
        if (value) {
            if (layerBloccante != null)
                layerBloccante.close();
            layerBloccante = new LayerCaricamento(this, blur, blurBrightness, messaggio, isAnnullabile, taskAnnullabile);
        } else {
            if (layerBloccante != null) {
                layerBloccante.close();
                layerBloccante = null;
            }
        }
    }

    /**
     * Returns null when no overlay is set or the current one is a waiting or error overlay.
     */
    public LayerCaricamento getLayerCaricamento() {
        if (layerBloccante != null && layerBloccante instanceof LayerCaricamento) {
            return (LayerCaricamento) layerBloccante;
        }
        return null;
    }

    public boolean isMostraFPS() {
        return mostraFPS;
    }

    /**
     * Each call builds a new control, so any object it was attached to is dropped.
     */
    private void setUsaControlloRotazione(boolean b) {
        layerControlloRotazione = b ? new LayerControlloRotazione(this) : null;
        repaint();
    }

    public void setMostraFPS(boolean mostraFPS) {
        this.mostraFPS = mostraFPS;
    }

    public boolean isDisegnaNoLayer() {
        return disegnaNoLayer;
    }

    public void setDisegnaNoLayer(boolean disegnaNoLayer) {
        this.disegnaNoLayer = disegnaNoLayer;
    }



    public Point getPosizioneMouse() {
        return posizioneMouse;
    }

    public Set<OggettoGrafico> getSetOggettiDrag() {
        return oggettiDrag;
    }

    /**
     * Enabling starts the drawing thread only once. refresh() itself turns the strategy off when
     * the panel has no GraphicsConfiguration yet, which closes and nulls cbs, hence the second
     * null check before start().
     */
    public void setUsaBufferStrategy(boolean usaBufferStrategy) {
        this.usaBufferStrategy = usaBufferStrategy;
        if (usaBufferStrategy) {
            if (cbs == null) {
                cbs = new CustomBufferStrategy();
                cbs.refresh();
                if (cbs != null) {
                    cbs.start();
                }
            }
        } else if (cbs != null) {
            cbs.close();
            cbs = null;
        }
    }

    public LinkedList<OggettoGrafico> getOggettiSelezionati() {
        return oggettiSelezionati;
    }

    /**
     * Images are loaded from the classpath next to this class; the boolean result tells whether
     * all four were read.
     */
    private boolean caricaCursoriPersonalizzati() {
        try {
            mapCursori = new HashMap<>();
            mapCursori.put(TipoCursore.DEFAULT, ImageIO.read(getClass().getResource("/com/cymelia/fondamentali/grafica/" + "cursoreDefault.png")));
            mapCursori.put(TipoCursore.MOUSEHOVER, ImageIO.read(getClass().getResource("/com/cymelia/fondamentali/grafica/" + "cursoreHover.png")));
            mapCursori.put(TipoCursore.PRESSED, ImageIO.read(getClass().getResource("/com/cymelia/fondamentali/grafica/" + "cursoreDefaultPressed.png")));
            mapCursori.put(TipoCursore.MOUSEHOVER_PRESSED, ImageIO.read(getClass().getResource("/com/cymelia/fondamentali/grafica/" + "cursoreHoverPressed.png")));
            return true;
        } catch (Exception ex) {
            return false;
        }

    }

    /**
     * This method is called from within the constructor to initialize the form.
     */

    private void initComponents() {

        addMouseMotionListener(new java.awt.event.MouseMotionAdapter() {
            @Override
            public void mouseDragged(MouseEvent evt) {
                formMouseDragged(evt);
            }

            @Override
            public void mouseMoved(MouseEvent evt) {
                formMouseMoved(evt);
            }
        });
        addMouseWheelListener(new java.awt.event.MouseWheelListener() {
            @Override
            public void mouseWheelMoved(MouseWheelEvent evt) {
                formMouseWheelMoved(evt);
            }
        });
        addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                formMouseClicked(evt);
            }

            @Override
            public void mouseEntered(MouseEvent evt) {
                formMouseEntered(evt);
            }

            @Override
            public void mouseExited(MouseEvent evt) {
                formMouseExited(evt);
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
        addComponentListener(new java.awt.event.ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent evt) {
                formComponentResized(evt);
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
     * A blocking layer receives every click as a left click. Otherwise a single left or right
     * click goes to clickSinistro or clickDestro, and any click with count 2 goes to doppioClick,
     * which alone consumes the event.
     */
    private void formMouseClicked(MouseEvent evt) {
        if (layerBloccante != null) {
            layerBloccante.clickSinistro(evt);
        } else {
            if (evt.getButton() == MouseEvent.BUTTON1 && evt.getClickCount() == 1) {
                for (LayerGrafico l : mapLayers.values()) {
                    if (l.clickSinistro(evt)) {
                        break;
                    }
                }
            } else if (evt.getButton() == MouseEvent.BUTTON3 && evt.getClickCount() == 1) {
                for (LayerGrafico l : mapLayers.values()) {
                    if (l.clickDestro(evt)) {
                        break;
                    }
                }
            } else if (evt.getClickCount() == 2) {
                for (LayerGrafico l : mapLayers.values()) {
                    if (l.doppioClick(evt)) {
                        evt.consume();
                        break;
                    }
                }
            }
        }
    }

    /**
     * posizioneMouse is updated first so the custom cursor follows the mouse even when the press
     * was ignored and mousePressed is false.
     */
    private void formMouseDragged(MouseEvent evt) {
        if (layerBloccante != null) {
            return;
        }
        posizioneMouse = evt.getPoint();
        if (!mousePressed) {
            return;
        }
        mouseDragged = true;
        if (dragOggetti) {
            p2 = evt.getPoint();
            // When the rotation handle is among the dragged objects only the handle moves, so
            // rotating never also translates the selection.
            if (layerControlloRotazione != null && !oggettiDrag.isEmpty() && oggettiDrag.contains(layerControlloRotazione.controlloRotazione)) {
                layerControlloRotazione.controlloRotazione.drag(p1, p2);
            } else {
                // Iterating a copy keeps the loop unaffected if a drag call adds to or removes
                // from oggettiDrag.
                Set<OggettoGrafico> s = new HashSet<>(oggettiDrag);
                for (OggettoGrafico og : s) {
                    og.drag(p1, p2);
                }
            }
            p1 = p2;
        } else {
            // Panning or rubber-banding drops hover highlights; without Ctrl the selection is
            // dropped too, while Ctrl keeps it so the rectangle adds to it.
            oggettiHover.clear();
            for (LayerGrafico lg : mapLayers.values()) {
                lg.clearOggettiHover();
            }

            if (!isCtrlDown) {
                oggettiSelezionati.clear();
                for (LayerGrafico lg : mapLayers.values()) {
                    lg.clearOggettiSelezionati();
                }
            }

            p2 = evt.getPoint();
            // Without modifiers every layer and the grid are panned; with Shift or Ctrl only the
            // rectangle's moving corner is updated.
            if (!isShiftDown && !isCtrlDown) {
                for (LayerGrafico l : mapLayers.values()) {
                    traslaLayer(l, p1, p2);
                }
                if (layerGriglia != null) {
                    traslaLayer(layerGriglia, p1, p2);
                }
            } else {
                if (layerRettangoloSelezione != null) {
                    layerRettangoloSelezione.setV2(evt.getPoint());
                }
            }
            p1 = p2;
        }
        repaint();
    }

    /**
     * Returns a new list in ascending index order, so callers can change it without touching the
     * panel's map.
     */
    public LinkedList<LayerGrafico> getLayers() {
        LinkedList<LayerGrafico> l = new LinkedList<>();
        l.addAll(mapLayers.values());
        return l;
    }

    private void formMouseEntered(MouseEvent evt) {
        if (layerBloccante != null) {
            return;
        }
        // Hides the system cursor while the panel paints its own cursor image.
        setCursor(mostraCursorePersonalizzato ? transparent : Cursor.getDefaultCursor());
    }

    private void formMouseExited(MouseEvent evt) {
        if (layerBloccante != null) {
            return;
        }
        // Null position stops disegnaCursore from drawing the custom cursor outside the panel.
        posizioneMouse = null;
        if (mostraCursorePersonalizzato) {
            setCursor(Cursor.getDefaultCursor());
        }
        repaint();
    }

    /**
     * Only handled while the panel has keyboard focus. The hover list is rebuilt from the rotation
     * handle first and then from layers in descending index order, so the topmost objects come
     * first; only editable layers add hover objects, though every layer gets mouseMovedEvent.
     */
    private void formMouseMoved(MouseEvent evt) {
        if (!hasFocus()) {
            return;
        }
        // With an overlay installed only the overlay is asked for hover objects, so the layers
        // underneath never highlight.
        if (layerBloccante != null) {
            posizioneMouse = evt.getPoint();
            oggettiHover.clear();
            if (oggettiHover != null) {
                layerBloccante.mouseMovedEvent();
                if (layerBloccante.isEditabile()) {
                    layerBloccante.setPosizioneHoverCursore(posizioneMouse);
                    oggettiHover.addAll(layerBloccante.updateOggettiHover());
                }
            }
        } else {
            posizioneMouse = evt.getPoint();

            oggettiHover.clear();
            if (layerControlloRotazione != null) {
                layerControlloRotazione.setPosizioneHoverCursore(posizioneMouse);
                oggettiHover.addAll(layerControlloRotazione.updateOggettiHover());
            }
if (oggettiHover != null)
        for (LayerGrafico l : mapLayers.descendingMap().values()) {
            l.mouseMovedEvent();
            if (l.isEditabile()) {
                l.setPosizioneHoverCursore(posizioneMouse);
                oggettiHover.addAll(l.updateOggettiHover());
            }
        }
        }

        // The cursor type depends only on whether anything is hovered, for both branches above.
        tipoCursore = oggettiHover.isEmpty() ? TipoCursore.DEFAULT : TipoCursore.MOUSEHOVER;
        repaint();
    }

    private void formMousePressed(MouseEvent evt) {
        if (layerBloccante != null) {
            return;
        }
        // Taking focus matters because the move, release and wheel handlers do nothing without it.
        this.requestFocusInWindow();

        // The selection is cleared only when a hovered object is not yet selected; pressing on an
        // already selected object keeps the group for a Shift drag. With nothing hovered
        // containsAll is true, so clearing is left to the release of a plain click.
        if (!isCtrlDown && evt.getButton() != MouseEvent.BUTTON3 && !oggettiSelezionati.containsAll(oggettiHover)) {
            oggettiSelezionati.clear();
            for (LayerGrafico lg : mapLayers.values()) {
                lg.clearOggettiSelezionati();
            }
        }

        tipoCursore = oggettiHover.isEmpty() ? TipoCursore.PRESSED : TipoCursore.MOUSEHOVER_PRESSED;
        mousePressed = true;
        // No hover or no Shift starts a pan: every layer's back-buffer start and end points are
        // set to the press point, and the rectangle starts only when Shift or Ctrl is down. Shift
        // over a hovered object starts an object drag of hovered plus selected objects.
        if (oggettiHover.isEmpty() || !isShiftDown) {
            for (LayerGrafico l : mapLayers.values()) {
                l.setPuntoInizialeBackBuffer(evt.getPoint());
                l.setPuntoFinaleBackBuffer(evt.getPoint());
            }
            p1 = evt.getPoint();
            if (layerRettangoloSelezione != null) {
                if (isShiftDown || isCtrlDown) {
                    layerRettangoloSelezione.setV1(evt.getPoint());
                    layerRettangoloSelezione.setV2(evt.getPoint());
                }
            }
        } else if (!oggettiHover.isEmpty() && isShiftDown) {
            dragOggetti = true;
            oggettiDrag.addAll(oggettiHover);
            oggettiDrag.addAll(oggettiSelezionati);
            p1 = evt.getPoint();
        }

        repaint();
    }

    /**
     * Runs only when not blocked and focused. Order matters: a plain click clears the selection,
     * hovered objects are then added (the rotation handle never), and only afterwards is the
     * selection rectangle applied.
     */
    private void formMouseReleased(MouseEvent evt) {
        if (layerBloccante != null) {
            return;
        }
        if (!hasFocus()) {
            return;
        }
        tipoCursore = oggettiHover.isEmpty() ? TipoCursore.DEFAULT : TipoCursore.MOUSEHOVER;
        if (!isCtrlDown && !mouseDragged && evt.getButton() != MouseEvent.BUTTON3) {
            oggettiSelezionati.clear();
            for (LayerGrafico lg : mapLayers.values()) {
                lg.clearOggettiSelezionati();
            }
        }

        for (OggettoGrafico og : oggettiHover) {
            if (!oggettiSelezionati.contains(og) && !(og instanceof LayerControlloRotazione.ControlloRotazione)) {
                oggettiSelezionati.add(og);
                og.getLayerGrafico().addOggettoSelezionato(og);
            }
        }

        // The rotation control attaches only when exactly one object is selected and it is
        // rotatable in an editable layer; any other count detaches it.
        if (oggettiSelezionati.size() == 1) {
            OggettoGrafico og = oggettiSelezionati.iterator().next();
            if (og.getLayerGrafico().isEditabile() && og.isRotabile() && layerControlloRotazione != null) {
                layerControlloRotazione.setOggettoGrafico(og);
            }
        } else {
            if (layerControlloRotazione != null) {
                layerControlloRotazione.setOggettoGrafico(null);
            }
        }
        // Resets all per-gesture state so the next press starts fresh.
        p1 = null;
        mousePressed = false;
        mouseDragged = false;
        dragOggetti = false;
        oggettiDrag = new HashSet<>();
        if (layerRettangoloSelezione != null) {
            // Shift replaces the selection with the area hits of editable layers; Ctrl adds those
            // hits to what is already selected. The rectangle is cleared in every case afterwards.
            if (layerRettangoloSelezione.isRettangoloValido()) {
                Rectangle2D.Double rettangoloSelezione = layerRettangoloSelezione.getRettangoloSelezione();
                if (isShiftDown) {
                    oggettiSelezionati.clear();
                    for (LayerGrafico l : mapLayers.values()) {
                        if (l.isEditabile()) {
                            l.clearOggettiSelezionati();
                            oggettiSelezionati.addAll(l.selezionaArea(rettangoloSelezione, layerRettangoloSelezione.isSelezioneContenutaCompletamente()));
                        }
                    }
                } else if (isCtrlDown) {
                    for (LayerGrafico l : mapLayers.values()) {
                        if (l.isEditabile()) {
                            oggettiSelezionati.addAll(l.selezionaArea(rettangoloSelezione, layerRettangoloSelezione.isSelezioneContenutaCompletamente()));
                        }
                    }
                }
            }
            layerRettangoloSelezione.setV1(null);
            layerRettangoloSelezione.setV2(null);
        }
        // Back buffers are invalidated softly (false) so layers redraw after pans and moves made
        // during the gesture.
        for (LayerGrafico l : mapLayers.values()) {
            l.invalidaBackBuffer(false);
        }
        formMouseMoved(evt); // per tenere conto di eventuali oggetti spostati sotto il mouse
        repaint();
    }

    /**
     * Each wheel event zooms all zoomable layers and the grid around the mouse point by the number
     * of notches. isShiftDown is temporarily taken from the event so isShiftDown() reports it
     * during the zoom calls, and the finally block restores the key-binding value even if a layer
     * throws.
     */
    private void formMouseWheelMoved(MouseWheelEvent evt) {
        if (layerBloccante != null) {
            return;
        }
        if (!hasFocus()) {
            return;
        }

        boolean previousShiftDown = isShiftDown;
        isShiftDown = evt.isShiftDown();
        zoomNotches = evt.getWheelRotation();
        zoomPoint = evt.getPoint();
        try {
            for (LayerGrafico l : mapLayers.values()) {
                zoomSuLayer(l);
                l.invalidaBackBuffer(false);
            }
            if (layerGriglia != null) {
                zoomSuLayer(layerGriglia);
                layerGriglia.invalidaBackBuffer(false);
            }
            repaint();
        } finally {
            isShiftDown = previousShiftDown;
        }

    }

    private void formComponentResized(ComponentEvent evt) {
        resizedEvent();
    }

    /**
     * Recreates the opaque off-screen image at the new size and tells the buffer thread, the
     * layers and any overlay about it. A zero width or height returns right after disposing the
     * old Graphics, skipping the notifications and the repaint.
     */
    public void resizedEvent() {
        if (b2d != null) {
            b2d.dispose();
        }

        GraphicsConfiguration gc = getGraphicsConfiguration();
        if (gc != null && usaImmagineBuffer) {
            if (getWidth() == 0 || getHeight() == 0) {
                return;
            }
            buffer = gc.createCompatibleImage(getWidth(), getHeight(),
                    Transparency.OPAQUE);
            b2d = buffer.createGraphics();
        }
        if (usaBufferStrategy) {
            cbs.refresh();
        }
        for (LayerGrafico l : mapLayers.values()) {
            l.resizedEvent();
        }
        if (layerBloccante != null) {
            layerBloccante.resizedEvent();
        }
        ridisegna(true);
    }

    /**
     * hardReset is passed through to each layer's invalidaBackBuffer; the grid and overlay are not
     * invalidated here.
     */
    public void ridisegna(boolean hardReset) {
        for (LayerGrafico l : mapLayers.values()) {
            l.invalidaBackBuffer(hardReset);
        }

        repaint();
    }

    public boolean isMousePressed() {
        return mousePressed;
    }

    public boolean isMouseDragged() {
        return mouseDragged;
    }

    /**
     * The crosshair appears only if at least one layer is editable and the panel is not drawing
     * its own cursor.
     */
    private void shiftDown() {
        if (layerBloccante != null) {
            return;
        }
        isShiftDown = true;
        boolean cambiaCursore = false;
        for (LayerGrafico l : mapLayers.values()) {
            cambiaCursore |= l.isEditabile();
        }

        if (cambiaCursore && !mostraCursorePersonalizzato) {
            setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
        }
    }

    public boolean isCtrlDown() {
        return isCtrlDown;
    }

    public boolean isShiftDown() {
        return isShiftDown;
    }

    /**
     * Releasing Shift cancels a selection rectangle in progress and restores the default cursor
     * unless the custom cursor is on.
     */
    public void shiftUp() {
        if (layerBloccante != null) {
            return;
        }
        isShiftDown = false;
        if (layerRettangoloSelezione != null) {
            layerRettangoloSelezione.setV1(null);
            layerRettangoloSelezione.setV2(null);
        }
        if (!mostraCursorePersonalizzato) {
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
    }

    private void ctrlDown() {
        if (layerBloccante != null) {
            return;
        }
        isCtrlDown = true;
        boolean cambiaCursore = false;
        for (LayerGrafico l : mapLayers.values()) {
            cambiaCursore |= l.isEditabile();
        }

        if (cambiaCursore && !mostraCursorePersonalizzato) {
            setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
        }
    }

    public void ctrlUp() {
        if (layerBloccante != null) {
            return;
        }
        isCtrlDown = false;
        if (layerRettangoloSelezione != null) {
            layerRettangoloSelezione.setV1(null);
            layerRettangoloSelezione.setV2(null);
        }
        if (!mostraCursorePersonalizzato) {
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
    }

    /**
     * Each layer deletes its own selected objects and returns them; they are purged from the
     * panel-level hover, selection and drag collections so no removed object stays referenced
     * there. The rotation control is then detached whatever was deleted.
     */
    public void delete() {
        if (layerBloccante != null) {
            return;
        }
        for (LayerGrafico l : mapLayers.values()) {
            Collection<OggettoGrafico> c = l.deleteKeyPress();
            oggettiHover.removeAll(c);
            oggettiSelezionati.removeAll(c);
            oggettiDrag.removeAll(c);
        }
        // tiene conto se si disegna o meno il layer controllo rotazione
        if (layerControlloRotazione != null) {
            layerControlloRotazione.setOggettoGrafico(null);
        }

        repaint();
    }

    public void deselezionaControlloRotazione() {
        if (layerControlloRotazione != null) {
            layerControlloRotazione.setOggettoGrafico(null);
        }
    }

    /**
     * Escape is forwarded to every layer; the panel keeps its own selection collections unchanged.
     */
    public void escape() {
        if (layerBloccante != null) {
            return;
        }
        for (LayerGrafico l : mapLayers.values()) {
            l.escapeKeyPress();
        }

        repaint();
    }

    /**
     * Each arrow key press asks every layer to move its objects by a step in that direction; the
     * step size is decided by the layers.
     */
    public void upDown() {
        if (layerBloccante != null) {
            return;
        }
        for (LayerGrafico l : mapLayers.values()) {
            l.traslaOggettiInSu();
        }
        repaint();
    }

    public void downDown() {
        if (layerBloccante != null) {
            return;
        }
        for (LayerGrafico l : mapLayers.values()) {
            l.traslaOggettiInGiu();
        }
        repaint();
    }

    public void leftDown() {
        if (layerBloccante != null) {
            return;
        }
        for (LayerGrafico l : mapLayers.values()) {
            l.traslaOggettiASinistra();
        }

        repaint();
    }

    public void rightDown() {
        if (layerBloccante != null) {
            return;
        }
        for (LayerGrafico l : mapLayers.values()) {
            l.traslaOggettiADestra();
        }

        repaint();
    }

    public void upUp() {
        if (layerBloccante != null) {
            return;
        }

    }

    public void downUp() {
        if (layerBloccante != null) {
            return;
        }

    }

    public void leftUp() {
        if (layerBloccante != null) {
            return;
        }

    }

    public void rightUp() {
        if (layerBloccante != null) {
            return;
        }

    }

    /**
     * Rebuilds the selection from every layer's selezionaTutto, regardless of whether the layer is
     * editable.
     */
    public void selectAll() {
        if (layerBloccante != null) {
            return;
        }
        oggettiSelezionati.clear();
        for (LayerGrafico l : mapLayers.values()) {
            l.clearOggettiSelezionati();
            oggettiSelezionati.addAll(l.selezionaTutto());
        }
        repaint();
    }

    /**
     * Bindings use WHEN_IN_FOCUSED_WINDOW, so they fire whenever the window holding the panel has
     * focus, even if the panel itself does not.
     */
    private void aggiungiKeyBindings() {

        Action shiftPressAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                shiftDown();
            }
        };

        Action shiftReleaseAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                shiftUp();
            }
        };

        Action ctrlPressAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ctrlDown();
            }
        };

        Action ctrlReleaseAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ctrlUp();
            }
        };

        Action deleteReleaseAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                delete();
            }
        };

        Action escapeReleaseAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                escape();
            }
        };

        Action upPressAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                upDown();
            }
        };

        Action downPressAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                downDown();
            }
        };

        Action leftPressAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                leftDown();
            }
        };

        Action rightPressAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                rightDown();
            }
        };

        Action upReleaseAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                upUp();
            }
        };

        Action downReleaseAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                downUp();
            }
        };

        Action leftReleaseAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                leftUp();
            }
        };

        Action rightReleaseAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                rightUp();
            }
        };

        Action aReleaseAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                selectAll();
            }
        };

        InputMap inputMap = getInputMap(WHEN_IN_FOCUSED_WINDOW);
        ActionMap actionMap = getActionMap();

        if (inputMap != null && actionMap != null) {

            // Pressing Shift reports its own SHIFT_DOWN_MASK, while releasing it reports no Shift
            // mask; the extra strokes cover the other modifier being held, e.g. Shift released
            // with Ctrl still down.
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SHIFT, KeyEvent.SHIFT_DOWN_MASK, false), "shiftPress");
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SHIFT, KeyEvent.SHIFT_DOWN_MASK | KeyEvent.CTRL_DOWN_MASK, false), "shiftPress");
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SHIFT, 0, true), "shiftRelease");
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SHIFT, KeyEvent.CTRL_DOWN_MASK, true), "shiftRelease");
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_CONTROL, KeyEvent.CTRL_DOWN_MASK, false), "ctrlPress");
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_CONTROL, KeyEvent.SHIFT_DOWN_MASK | KeyEvent.CTRL_DOWN_MASK, false), "ctrlPress");
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_CONTROL, 0, true), "ctrlRelease");
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_CONTROL, KeyEvent.SHIFT_DOWN_MASK, true), "ctrlRelease");

            // Delete and Escape fire on release without Ctrl or with Shift only, but on press when
            // Ctrl is part of the stroke.
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0, true), "deleteRelease");

            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, KeyEvent.SHIFT_DOWN_MASK, true), "deleteRelease");
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, KeyEvent.CTRL_DOWN_MASK, false), "deleteRelease");
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, KeyEvent.SHIFT_DOWN_MASK | KeyEvent.CTRL_DOWN_MASK, false), "deleteRelease");

            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, true), "escapeRelease");
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, KeyEvent.SHIFT_DOWN_MASK, true), "escapeRelease");
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, KeyEvent.CTRL_DOWN_MASK, false), "escapeRelease");
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, KeyEvent.SHIFT_DOWN_MASK | KeyEvent.CTRL_DOWN_MASK, false), "escapeRelease");

            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0, false), "upPress");
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, KeyEvent.SHIFT_DOWN_MASK, false), "upPress");
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0, false), "downPress");
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, KeyEvent.SHIFT_DOWN_MASK, false), "downPress");
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0, false), "leftPress");
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, KeyEvent.SHIFT_DOWN_MASK, false), "leftPress");
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0, false), "rightPress");
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, KeyEvent.SHIFT_DOWN_MASK, false), "rightPress");

            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0, true), "upRelease");
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, KeyEvent.SHIFT_DOWN_MASK, true), "upRelease");
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0, true), "downRelease");
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, KeyEvent.SHIFT_DOWN_MASK, true), "downRelease");
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0, true), "leftRelease");
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, KeyEvent.SHIFT_DOWN_MASK, true), "leftRelease");
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0, true), "rightRelease");
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, KeyEvent.SHIFT_DOWN_MASK, true), "rightRelease");
            // Ctrl+A fires on press and selects everything.
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_A, KeyEvent.CTRL_DOWN_MASK, false), "aRelease");

            actionMap.put("shiftPress", shiftPressAction);
            actionMap.put("shiftRelease", shiftReleaseAction);
            actionMap.put("ctrlPress", ctrlPressAction);
            actionMap.put("ctrlRelease", ctrlReleaseAction);
            actionMap.put("deleteRelease", deleteReleaseAction);
            actionMap.put("escapeRelease", escapeReleaseAction);
            actionMap.put("upPress", upPressAction);
            actionMap.put("downPress", downPressAction);
            actionMap.put("leftPress", leftPressAction);
            actionMap.put("rightPress", rightPressAction);
            actionMap.put("upRelease", upReleaseAction);
            actionMap.put("downRelease", downReleaseAction);
            actionMap.put("leftRelease", leftReleaseAction);
            actionMap.put("rightRelease", rightReleaseAction);
            actionMap.put("aRelease", aReleaseAction);
        }

    }

    /**
     * Temporarily resizes the panel to the export size and installs the given transform (identity
     * if null), draws through disegna, then restores the previous size, transform and export flag
     * in reverse order.
     */
    @Override
    public void paintComponent(Graphics g, AffineTransform at, Dimension d) {
        exporting = true;
        Dimension d2 = getSize();
        Graphics2D g2d = (Graphics2D) g;
        AffineTransform at2 = g2d.getTransform();
        setSize(d);
        trasformataIniziale = at == null ? new AffineTransform() : new AffineTransform(at);
        if (at == null)
            g2d.setTransform(new AffineTransform());
        else g2d.setTransform(at);
        disegna(g2d);
        setSize(d2);
        g2d.setTransform(at2);
        trasformataIniziale = new AffineTransform();
        exporting = false;
    }

    public AffineTransform getTrasformataIniziale() {
        return new AffineTransform(trasformataIniziale);
    }

    /**
     * Two paths: with the buffer strategy the last image finished by the thread is copied and the
     * thread is woken for the next frame; otherwise everything is drawn now. Either way drawing is
     * clipped to the panel bounds and the previous clip is restored.
     */
    @Override
    public void paintComponent(Graphics g) {
        Graphics2D g2d = (Graphics2D) g;
        AffineTransform at = g2d.getTransform();
        totalFrameCount++;

        if (usaBufferStrategy && !exporting) {
            // qui usiamo una custom buffer strategy:
            // disegniamo l'immagine già pronta nel buffer
            Shape c = g2d.getClip();
            g2d.setClip(new Rectangle2D.Double(0, 0, getWidth(), getHeight()));
            BufferedImage bi = cbs.getBufferedImage();
            if (bi != null) {
                g2d.drawImage(bi, 0, 0, null);
            }
            cbs.callRepaint();
            disegnaCursore(g2d);
            g2d.setClip(c);
        } else {
            // disegniamo il contenuto e poi il cursore
            Shape c = g2d.getClip();
            g2d.setClip(new Rectangle2D.Double(0, 0, getWidth(), getHeight()));
            disegna(g2d);
            disegnaCursore(g2d);
            g2d.setClip(c);
        }
        // While the FPS text is shown each paint requests another repaint, so the panel redraws
        // continuously.
        if (mostraFPS && !exporting) {
            g2d.setTransform(at);
            Color c = g2d.getColor();
            g2d.setColor(new Color(100, 200, 100, 200));
            g2d.drawString("FPS: " + FPS, 10, getHeight() - 4);
            g2d.setColor(c);
            repaint();
        }
    }

    public boolean isExporting() {
        return exporting;
    }

    /**
     * Draws the full non-blocked scene bottom to top: background or NoLayer, grid, layers in index
     * order with their hover, selection rectangle, then the rotation control and its hover. It
     * targets the off-screen buffer unless exporting or buffering is off, and copies the buffer to
     * g2d at the end.
     */
    public void disegnaContenuto(Graphics2D g2d) {
        Graphics2D b2d = usaImmagineBuffer && !exporting ? this.b2d : g2d;
        // The lazy creation covers a first paint before any resize event has produced the buffer.
        if (b2d == null) {
            GraphicsConfiguration gc = getGraphicsConfiguration();
            if (gc != null && usaImmagineBuffer) {
                buffer = gc.createCompatibleImage(getWidth(), getHeight(),
                        Transparency.OPAQUE);
                b2d = buffer.createGraphics();
            }
        }
        AffineTransform at = b2d.getTransform();
        // A plain fill replaces NoLayer when NoLayer is disabled, when exporting and NoLayer is
        // not printable, or whenever an explicit background colour is set; without that colour the
        // fill is white.
        if (!disegnaNoLayer || (exporting && !noLayer.isPrintable()) || coloreSfondo != null) {
            Color c = b2d.getColor();
            b2d.setColor(coloreSfondo == null ? Color.WHITE : coloreSfondo);
            b2d.fillRect(0, 0, getWidth(), getHeight());
            b2d.setColor(c);
        } else {
            noLayer.disegna(b2d);
        }

        b2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        b2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

        if (layerGriglia != null && (!exporting || (exporting && layerGriglia.isPrintable()))) {
            layerGriglia.disegnaLayer(b2d);
        }
        for (LayerGrafico l : mapLayers.values()) {
            // During export, layers that are not printable are skipped entirely.
            if (exporting && (exporting && !l.isPrintable())) {
                continue;
            }
            AffineTransform bat = b2d.getTransform();
            l.disegnaLayer(b2d); // nel caso faccia delle trasformazioni, conviene farle resettare
            b2d.setTransform(bat);
            if (!exporting) {
                l.disegnaLayerHover(b2d);
            }
            // The transform is reset again so a hover painter's changes do not leak into the next
            // layer.
            b2d.setTransform(bat);
        }

        if (layerRettangoloSelezione != null && (!exporting || (exporting && layerRettangoloSelezione.isPrintable()))) {
            layerRettangoloSelezione.disegna(b2d);
        }

        if (layerControlloRotazione != null && (!exporting || (exporting && layerControlloRotazione.isPrintable()))) {
            layerControlloRotazione.disegna(b2d);
        }
        if (layerControlloRotazione != null && (!exporting || (exporting && layerControlloRotazione.isPrintable()))) {
            layerControlloRotazione.disegnaLayerHover(b2d);
        }
        // Restores the transform saved before any layer drew, so the buffer's Graphics starts
        // identical on the next frame.
        b2d.setTransform(at);
        if (usaImmagineBuffer && !exporting) {
            g2d.drawImage(buffer, 0, 0, null);
        }
    }

    /**
     * A blocking overlay is painted instead of the content unless it reports an update in
     * progress, in which case the normal content is drawn.
     */
    public void disegna(Graphics2D g2d) {
        if (layerBloccante != null && !layerBloccante.isUpdateInCorso()) {
            if (layerBloccante != null) {
                LayerBloccante lb = layerBloccante;
                if (lb != null) {
                    AffineTransform at = g2d.getTransform();
                    lb.disegnaLayer(g2d);
                    if (lb.isEditabile()) {
                        lb.disegnaLayerHover(g2d);
                    }
                    g2d.setTransform(at);

                    if (mostraFPS && !exporting) {
                        g2d.setTransform(at);
                        Color c = g2d.getColor();
                        g2d.setColor(new Color(100, 200, 100, 200));
                        g2d.drawString("FPS: " + FPS, 10, getHeight() - 4);
                        g2d.setColor(c);
                        repaint();
                    }
                }
            }
        } else {
            disegnaContenuto(g2d);
        }
    }

    /**
     * The cursor image is drawn one pixel up and left of the mouse point, using the image for the
     * current tipoCursore.
     */
    private void disegnaCursore(Graphics2D g2d) {
        if (!exporting && mostraCursorePersonalizzato) {
            // disegniamo il cursore
            if (posizioneMouse != null) {
                g2d.drawImage(mapCursori.get(tipoCursore), posizioneMouse.x - 1, posizioneMouse.y - 1, null);
            }
        }
    }

    /**
     * Replays the last wheel zoom on the new layer so it matches the others. A layer already at
     * the same index is replaced in the map without being closed here.
     */
    public void aggiungiLayer(LayerGrafico l, int indice) {
        if (zoomNotches != 0 && zoomPoint != null) {
            l.zoomSuPunto(zoomNotches, zoomPoint);
        }
        mapLayers.put(indice, l);
        repaint();
    }

    public List<Integer> getIndiciLayer() {
        return new ArrayList<Integer>(mapLayers.keySet());
    }

    /**
     * Returns the legend with the highest index if one exists; otherwise adds a hidden legend one
     * index above the current highest, or at index 1 when there are no layers.
     */
    public LayerLegenda getLegenda() {
        for (LayerGrafico l : mapLayers.descendingMap().values()) {
            if (l instanceof LayerLegenda) {
                return (LayerLegenda) l;
            }
        }
        LayerLegenda l = new LayerLegenda(this);
        l.setVisibile(false);
        aggiungiLayer(l, mapLayers.isEmpty() ? 1 : mapLayers.lastKey() + 1);
        return l;
    }

    /**
     * Removing an unused index does nothing but repaint.
     */
    public void rimuoviLayer(int indice) {
        LayerGrafico lg = mapLayers.remove(indice);
        if (lg != null)
            lg.close();
        repaint();
    }

    /**
     * Iterator removal closes and drops each layer while walking the map; the blocking overlay is
     * closed as well.
     */
    public void rimuoviLayers() {
        Iterator<Map.Entry<Integer, LayerGrafico>> it = mapLayers.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, LayerGrafico> eGrafico = it.next();
            LayerGrafico lg = eGrafico.getValue();
            lg.close();
            it.remove();
        }
        if (layerBloccante != null) {
            layerBloccante.close();
        }
        repaint();
    }

    public boolean isLayerPresente(int indice) {
        return (mapLayers != null && mapLayers.containsKey(indice));
    }

    public void setEditabile(boolean isEditabile) {
    }

    public void setTraslabile(boolean isTraslabile) {
    }

    public void setRotabile(boolean isRotabile) {
    }

    public void setZoomabile(boolean isZoomabile) {
    }

    public void setOggettiInCursore(Map<Integer, Collection<OggettoGrafico>> mapIndiceLayerCollection) {
    }

    /**
     * The flag is passed on to NoLayer, the selection rectangle and every layer, each redrawn so
     * its back buffer is ready; map layers are redrawn only when buffering is turned on.
     */
    public void setUsaBackBuffer(boolean usaBackBuffer) {
        this.usaImmagineBuffer = usaBackBuffer;
        if (noLayer != null) {
            noLayer.setUsaBackBuffer(usaBackBuffer);
            noLayer.ridisegnaBackBuffer();
        }
        if (layerGriglia != null) {
        }
        if (layerRettangoloSelezione != null) {
            layerRettangoloSelezione.setUsaBackBuffer(usaBackBuffer);
            layerRettangoloSelezione.ridisegnaBackBuffer();
        }
        for (LayerGrafico l : mapLayers.values()) {
            l.setUsaBackBuffer(usaBackBuffer);
            if (usaBackBuffer) {
                l.ridisegnaBackBuffer();
            }
        }
        repaint();
    }

    public void setColoreSfondo(Color c) {
        coloreSfondo = c;
        repaint();
    }

    /**
     * Caches text outlines and their font ascent under a caller-chosen key, so repeated labels
     * need not rebuild glyph vectors; creating with an existing key overwrites both entries.
     */
    public class CacheGrafica {

        Map<String, Shape> mapShapes = new HashMap<>();
        Map<String, Integer> mapAscents = new HashMap<>();

        public Shape getShapeTesto(String key) {
            return mapShapes.getOrDefault(key, null);
        }

        public Integer getAscentTesto(String key) {
            return mapAscents.getOrDefault(key, null);
        }

        public boolean contieneShapeTesto(String key) {
            return mapShapes.containsKey(key);
        }

        public Shape creaShapeTesto(String text, String key, Font f, Graphics2D g2d) {
            return creaShapeTesto(text, key, f, null, g2d);
        }

        /**
         * The glyph vector is built under an identity transform so the outline is in plain text
         * units with its origin on the baseline; the optional stroke turns the outline into a
         * stroked shape. The caller's transform is restored before returning.
         */
        public Shape creaShapeTesto(String text, String key, Font f, Stroke str, Graphics2D g2d) {
            AffineTransform at = g2d.getTransform();
            g2d.setTransform(new AffineTransform());
            GlyphVector gv = f.createGlyphVector(g2d.getFontRenderContext(), text);
            Shape s = gv.getOutline();
            Shape s2 = s;
            if (str != null) {
                s2 = str.createStrokedShape(s);
            }
            mapShapes.put(key, s2);
            mapAscents.put(key, g2d.getFontMetrics(f).getAscent());
            g2d.setTransform(at);
            return s2;
        }
    }

    /**
     * With the buffer strategy active, any repaint request also marks the thread to repaint the
     * panel after it has redrawn the buffer.
     */
    @Override
    public void repaint() {
        // con la custom buffer strategy si richiede anche il ridisegno del buffer
        if (usaBufferStrategy) {
            cbs.richiediRepaintPannello();
        }

        super.repaint();
    }

    /**
     * The grid is rebuilt on each call and never uses a back buffer; it is panned and zoomed
     * separately because it is not in the layer map.
     */
    public void setDisegnaGriglia(boolean isDisegnaGriglia) {
        layerGriglia = isDisegnaGriglia ? new LayerGriglia(this) : null;
        if (layerGriglia != null) {
            layerGriglia.setUsaBackBuffer(false);
        }
        repaint();
    }

    public void setUsaRettangoloSelezione(boolean isDisegnaRettangoloSelezione) {
        layerRettangoloSelezione = isDisegnaRettangoloSelezione ? new LayerRettangoloSelezione(this) : null;
        if (layerRettangoloSelezione != null) {
            layerRettangoloSelezione.setUsaBackBuffer(usaImmagineBuffer);
        }
        repaint();
    }

    /**
     * Zero notches, or a layer that is not zoomable, leaves the layer unchanged.
     */
    private void zoomSuLayer(LayerGrafico l) {
        if (zoomNotches == 0) {
            return;
        }
        if (l.isZoomabile()) {
            l.zoomSuPunto(zoomNotches, zoomPoint);
        }
    }

    /**
     * Converts the screen delta into the layer's own coordinates through its inverse transform,
     * e.g. a layer scaled by 2 and a drag from (10,10) to (16,12) translates by (3,1). A
     * non-invertible transform skips the translation but still moves the back-buffer end point.
     */
    private void traslaLayer(LayerGrafico l, Point pStart, Point pEnd) {
        try {
            Point2D p1Transformed = l.getTransform().inverseTransform(pStart, null);
            Point2D p2Transformed = l.getTransform().inverseTransform(pEnd, null);
            l.trasla(p2Transformed.getX() - p1Transformed.getX(),
                    p2Transformed.getY() - p1Transformed.getY());
        } catch (NoninvertibleTransformException e) {
        }
        if (l.isUsaBackBuffer()) {
            l.setPuntoFinaleBackBuffer(pEnd);
        }
    }

    /**
     * Closes all layers, stops the FPS timer if present and stops the buffer thread.
     */
    public void close() {
        rimuoviLayers();
        if (t != null) {
            t.cancel();
        }
        setUsaBufferStrategy(false);
    }

    public void setMostraCursorePersonalizzato(boolean b) {
        mostraCursorePersonalizzato = b;
        setCursor(b ? transparent : Cursor.getDefaultCursor());
    }
    Cursor transparent;

    /**
     * Background thread that redraws the whole panel into one of two opaque images while
     * paintComponent shows the other. A semaphore wakes it, and the repaint flag tells it whether
     * to repaint the panel afterwards.
     */
    private class CustomBufferStrategy extends Thread {

        BufferedImage bi1 = null, bi2 = null, bi = null;
        Graphics2D g2d1 = null, g2d2 = null, g2d = null;
        /**
         * Starts with one permit so the thread draws once as soon as it runs; the same object also
         * guards repaintPannelloRichiesto.
         */
        private Semaphore semaforoRepaint = new Semaphore(1);
        private boolean interrupted = false;
        private boolean isDisponibile = false;
        private boolean repaintPannelloRichiesto = true;

        public CustomBufferStrategy() {
            super("Custom buffer strategy");
        }

        /**
         * Wakes the thread without asking for a panel repaint, so showing a frame triggers a new
         * buffer draw but not another paint, which would loop.
         */
        private final void callRepaint() {
            semaforoRepaint.release();
        }

        private void richiediRepaintPannello() {
            synchronized (semaforoRepaint) {
                repaintPannelloRichiesto = true;
            }
            semaforoRepaint.release();
        }

        /**
         * Disposing both Graphics and setting interrupted makes the loop end after the released
         * permit wakes it.
         */
        public final void close() {
            if (g2d1 != null) {
                g2d1.dispose();
            }
            if (g2d2 != null) {
                g2d2.dispose();
            }
            interrupted = true;
            semaforoRepaint.release(); // libera il semaforo per sbloccare il thread e lasciarlo terminare
        }

        /**
         * Synchronized with buffer drawing so images are never swapped mid-draw. The thread draws
         * into bi1 while bi2 is the shown image, and isDisponibile is false so the next
         * getBufferedImage draws synchronously first.
         */
        private synchronized void refresh() {
            GraphicsConfiguration gc = PannelloGrafico.this.getGraphicsConfiguration();
            if (gc != null) {
                bi1 = gc.createCompatibleImage(PannelloGrafico.this.getWidth(), PannelloGrafico.this.getHeight(),
                        Transparency.OPAQUE);
                bi2 = gc.createCompatibleImage(PannelloGrafico.this.getWidth(), PannelloGrafico.this.getHeight(),
                        Transparency.OPAQUE);
                if (g2d1 != null) {
                    g2d1.dispose();
                }
                if (g2d2 != null) {
                    g2d2.dispose();
                }
                g2d1 = bi1.createGraphics();
                g2d2 = bi2.createGraphics();
                g2d = g2d1;
                bi = bi2;
                isDisponibile = false;
                richiediRepaintPannello();
            } else {
                PannelloGrafico.this.setUsaBufferStrategy(false);
            }
        }

        /**
         * Each wake-up takes all pending permits, reads and clears the repaint flag under the
         * semaphore's monitor, draws one frame under this object's lock, then optionally repaints.
         */
        @Override
        public void run() {
            while (!interrupted) {
                try {
                    semaforoRepaint.acquire();
                    semaforoRepaint.drainPermits(); // scarta i repaint accodati se troppo rapidi
                    if (!interrupted) {
                        boolean repaintRichiesto;
                        synchronized (semaforoRepaint) {
                            repaintRichiesto = repaintPannelloRichiesto;
                            repaintPannelloRichiesto = false;
                        }
                        synchronized (this) {
                            disegnaBuffer(g2d);
                        }
                        if (repaintRichiesto) {
                            // Calls JPanel's repaint directly, skipping the override that would
                            // flag another panel repaint.
                            PannelloGrafico.super.repaint();
                        }
                        System.out.println("ciclo di repaint eseguito");
                    }
                } catch (InterruptedException ex) {
                }
            }
        }

        /**
         * Draws the full scene into the current target and flips, after which the new image
         * becomes the one returned to paintComponent.
         */
        private void disegnaBuffer(Graphics2D g2d) {
            if (g2d != null) {
                PannelloGrafico.this.disegna(g2d);
                flip();
                isDisponibile = true;
            }
        }

        /**
         * Called from paintComponent; when no frame is ready it draws on the calling thread, then
         * returns the shown image.
         */
        private BufferedImage getBufferedImage() {
            if (!isDisponibile || bi == null) {
                // Only this path draws on the thread's graphics, so only it waits for the thread.
                synchronized (this) {
                    disegnaBuffer(g2d);
                    disegnaBuffer(g2d); // per sicurezza evita una immagine vuota
                }
                PannelloGrafico.this.repaint();
            }
            synchronized (bi) {
                return bi;
            }
        }

        /**
         * g2d and bi always point at different images. From g2d = g2d1 and bi = bi2: one flip
         * gives g2d2 and bi1, a second gives g2d1 and bi2, so bi is always the image just
         * finished.
         */
        private void flip() {
            synchronized (bi) {
                g2d = g2d == g2d1 ? g2d2 : g2d1;
                bi = g2d == g2d1 ? bi2 : bi1;
            }
        }
    }
}
