/*
 * Draws, for one location, how the tracks were actually occupied over a range of observed days.
 * Each occupation is drawn as a profile of the share of valid days on which a train stood on its
 * track at each second. setIDLocalitaECollezioni rebuilds listaOccupazioniBinario from route data,
 * read from the live timetable through interfacciaOrario or from a loaded file through
 * interfacciaFile. It merges occupations joined by a train connection and attaches manoeuvres,
 * then calls calcolaCircolato to fill mapCircolato and mapArriviPartenzeCircolato. paintComponent
 * draws the minute grid, occupations, track rows, hour labels and titles, and records each drawn
 * shape in areeCircolato for mouse hit-testing. Menu handlers change placements, connections and
 * manoeuvres through interfacciaOrario, and the update methods forward display settings to the
 * detail windows opened from this panel.
 */
package com.cymelia.occupazioneBinari;

import com.cymelia.base.DuplicaTreni;
import com.cymelia.base.TrenoBase;
import com.cymelia.base.orario.EditorOrarioFamiglia;
import com.cymelia.base.orario.EditorOrarioTreno;
import com.cymelia.fondamentali.Exportable;
import com.cymelia.fondamentali.MatriciStazione;
import com.cymelia.fondamentali.Pair;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.fondamentali.interfacciaFile.InterfacciaFile;
import com.cymelia.fondamentali.orari.CircolatoTreni;
import com.cymelia.fondamentali.orari.DatiRitardiPassaggio;
import com.cymelia.fondamentali.orari.DatiRitardiPercorso;
import com.cymelia.fondamentali.orari.DatiRitardiTreno;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.manovre.ConflittoCorrispondenzeException;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.motoreOrario.strutture.PiazzamentoException;
import com.cymelia.motoreOrario.strutture.VincoloOrarioException;
import com.cymelia.motoreOrario.treni.Treni;
import com.cymelia.motoreOrario.viste.DatiPercorso;
import com.cymelia.orarioGrafico.InterfacciaTreni;
import com.cymelia.strutture.DatiArcoLocalita;
import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.DatiCollezione;
import com.cymelia.strutture.DatiColoredListCellModel;
import com.cymelia.strutture.DatiManovra;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiTrenoCorrispondente;
import com.cymelia.strutture.IDatiCambioComposizioneTreno;
import com.cymelia.strutture.IDatiComposizione;
import com.cymelia.strutture.IDatiLocalita;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.TipoPassaggio;
import com.cymelia.strutture.TrenoPassaggio;
import com.cymelia.strutture.TrenoPassaggioCorrispondenza;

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
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Panel for the Occupation Report.
 */
public class OccupazioneBinariCircolatoPanel extends javax.swing.JPanel implements Exportable {

    /**
     * Location being shown. setIDLocalitaECollezioni sets it, and painting and every menu handler
     * read its ID, so that method must run before the panel is painted with a non-null
     * interfacciaOrario.
     */
    private IDatiLocalita localita;
    private IDatiTipoCodice tipoCodice;
    /**
     * Collection IDs whose trains may be drawn. With live data, disegnaTreni skips any occupation
     * holding a train whose collection is not in this set. disegnaCollection compares its size
     * with the number of all collections to decide whether to print the "all collections" text.
     */
    private Set<Integer> setCollezioni;
    // *** VISUAL ***
    // element attributes
    protected boolean visualizzaCollezioni;

    // internal indications
    private ResourceBundle testi;
    /**
     * Parent form. It supplies trenoBase, applies its settings to new detail windows, and owns the
     * obc.refreshStazioneLocked flag that the linking methods set to true only around timetable
     * writes.
     */
    protected OccupazioneBinariCircolatoForm obcf;
    // interface to Orario
    private InterfacciaOrario interfacciaOrario;
    private TrenoBase trenoBase;
    // track
    private MatriciStazione matriciStazione;
    /**
     * Arcs at the location, keyed by arc ID. They give the side (lato) of each arrival or
     * departure descriptor. An arc missing from the map, including the ID 0 used for "no arc",
     * falls back to side S.
     */
    private Map<Integer, DatiArcoLocalita> mapDatiArcoLocalita;
    /* number of passages per family */
    protected Map<Integer, Integer> mapNumeroPassaggiFamiglie;
    /**
     * IDs of the active trains that pass the location inside the time window. calcolaCircolato
     * uses them as input and as part of its cache key.
     */
    private Set<IDTreno> treniVisualizzati;

    // set of depot sites
    private Set<Integer> setDepositi;
    // trains occupying the stop location
    protected List<DatiOccupazioneBinario> listaOccupazioniBinario;

    // zooming and scrolling
    private Point pIniziale = null;
    /**
     * Horizontal pan in pixels. The drawing methods apply it as a translate, and
     * rescalePointFromSelection subtracts it from mouse points. controllaLimitiOffset keeps it
     * between 0 and the negative overflow of the zoomed content.
     */
    private double offsetX = 0;
    /**
     * Horizontal zoom factor that multiplies the pixels per hour. The wheel handler clamps it to
     * ZOOM_MIN..ZOOM_MAX, so 1 shows the whole window exactly across the plot width.
     */
    private float zoomX = 1;
    /**
     * The plot area is the panel minus the top, bottom, left and right margins. Track labels start
     * at MARGINE_SINISTRO_ETICHETTE, inside the left margin.
     */
    private static final int MARGINE_SUPERIORE = 50;
    private static final int MARGINE_INFERIORE = 20;
    private static final int MARGINE_SINISTRO = 40;
    private static final int MARGINE_SINISTRO_ETICHETTE = 10;
    private static final int MARGINE_DESTRO = 40;
    /**
     * Extra slack subtracted when controllaLimitiOffset computes the pan limit. At 0, the right
     * end of the content can be pulled exactly to the right margin.
     */
    private static final int MARGINE_OFFSET = 0;
    private static final float ZOOM_MIN = 1;
    private static final float ZOOM_MAX = 450;
    // extremes of the time window covered
    protected int oraInizio; // starting hour
    /**
     * Width of the time window in hours. The pixels-per-hour scale divides by it, so it must be
     * positive for a finite scale. The minute loops in the grid and label drawing run durata*60
     * steps.
     */
    protected int durata; // duration in hours
    /**
     * Day index of the window. Every time in seconds is shifted by giornata*86400 before it is
     * mapped to pixels.
     */
    protected int giornata; // day index
    // format of the train number
    protected TrainNumberFormat formatoNumeroTreno;
    /**
     * Passed to formatoNumeroTreno when labels are built. When formatoNumeroTreno is null,
     * descriptor labels start as null and only the composition text, if enabled, is added.
     */
    protected String separatoreNumeroTreno;
    // to display the train composition string
    protected boolean disegnaDefault;
    /**
     * Passed to CercaConflitti.rilevaConflitti after a family track change.
     */
    protected boolean disegnaOccupazioni;
    /**
     * When true, the composition description is appended to each descriptor label after " / ".
     */
    protected boolean mostraComposizioni;
    // variable parameters
    protected int intervalloTaccheCorte;
    /**
     * Tick spacings in minutes for short, long and full-height grid marks. disegnaGriglieMinuti
     * takes the minute index modulo each one, so each must be nonzero.
     */
    protected int intervalloTaccheLunghe;
    protected int intervalloTaccheGrigie;
    // other information for selection
    private Set<AreaOccupazioneCircolato> areeCircolato;
    /**
     * Train passage that the composition menu actions act on. Most handlers dereference it without
     * a null check, apart from the passenger toggle.
     */
    private TrenoPassaggio trenoSelezionato;
    /**
     * Manoeuvre edited by the manoeuvre menu item.
     */
    private DatiManovra manovraSelezionata;
    // data for graphical representation
    private Font plain;
    // in the case of selected tracks at the station
    protected Integer idBinarioScelto;
    /**
     * IDs of the tracks shown as rows. If null, the first paint fills it with every track of the
     * location. Its size sets the row height, plot height / (size + 1).
     */
    protected Set<Integer> binariSelezionati;
    /**
     * Candidate label spacings in minutes, tried in order by getStep. The constructor fills it
     * with 5, 10, 15, 20 and 30.
     */
    private List<Integer> xSpacings;
    private InterfacciaFile interfacciaFile;
    /**
     * Source of observed delays in live mode. When null, calcolaCircolato reads delays from
     * interfacciaFile instead.
     */
    private CircolatoTreni ct;
    /**
     * For each connection of an arrival and a departure, an ordered map from second of day to the
     * share of counted days on which the track was occupied in that second. The keys run
     * contiguously from the earliest to the latest occupied second.
     */
    private Map<ConnessioneTreniBinario, LinkedHashMap<Integer, Float>> mapCircolato;
    /**
     * The location, day set and train set of the last successful calcolaCircolato. They form the
     * cache key that lets a rebuild skip the recomputation.
     */
    private Integer idLocalitaCaricata;
    private Set<Integer> setGiornateCaricate;
    private Set<IDTreno> setTreniCaricati;
    /**
     * For each connection, a map from day index to the observed (arrival, departure) seconds. Only
     * days where arrival is not later than departure are kept. Detail windows receive the inner
     * map. Entries are reset only for connections met in the latest calculation.
     */
    private Map<ConnessioneTreniBinario, Map<Integer, Pair<Integer, Integer>>> mapArriviPartenzeCircolato;
    // range of days for which the line of delays is to be calculated for the selected seconds
    protected int giornataInizioCircolato = 0;
    /**
     * End of the inclusive day range. When it is below giornataInizioCircolato, getSetGiornate
     * returns an empty set.
     */
    protected int giornataFineCircolato = 0;
    // days of the week included in the beats
    protected boolean monday = true;
    protected boolean tuesday = true;
    protected boolean wednesday = true;
    protected boolean thursday = true;
    protected boolean friday = true;
    protected boolean saturday = true;
    protected boolean sunday = true;
    //last track colour drawn to get an alternative one if too similar to the current one
    private Color lastColorDrawn = null;
    /**
     * Direction of the next colour adjustment: true tries darker(), false tries brighter(). It
     * flips only when an adjustment is actually applied.
     */
    private boolean lastLighter = true;
    /**
     * Dialog listing the trains under a right click. The wheel handler disposes of it before
     * zooming.
     */
    private CircolatoDialog circolatoDialog;
    /**
     * Detail windows opened from this panel or registered through addFinestraDettagliAperta. Every
     * update method forwards its setting to each of them.
     */
    private Set<DettagliOccupazioneBinariCircolato> setFinestreDettagliAperte;
    /**
     * Chooses where train colours come from. It is passed to getColoreTreno both when descriptors
     * are built and when occupations are coloured.
     */
    private Treni.SelezioneColoreTrenoEnum usaColoriTreni = Treni.SelezioneColoreTrenoEnum.DA_TRENO;

    // *** prefissi per gli elementi **
    private javax.swing.JMenuItem jMenuItemAggiungiManovraC;
    private javax.swing.JMenuItem jMenuItemCollegaSuccessivo;
    private javax.swing.JMenuItem jMenuItemCollegaSuccessivoFamiglia;
    private javax.swing.JMenuItem jMenuItemDuplicaTrenoC;
    private javax.swing.JMenuItem jMenuItemEditManovra;
    private javax.swing.JCheckBoxMenuItem jMenuItemPasseggeri;
    private javax.swing.JMenuItem jMenuItemRimuoviManovraC;
    private javax.swing.JMenuItem jMenuItemRimuoviRostering;
    private javax.swing.JMenuItem jMenuItemSchedaTrenoC;
    private javax.swing.JMenuItem jMenuItemSchedaTrenoR;
    private javax.swing.JMenuItem jMenuItemScollegaGiroMateriale;
    private javax.swing.JMenuItem jMenuItemScollegaGiroMaterialeFamiglia;
    private javax.swing.JMenuItem jMenuItemSpostaBinarioC;
    private javax.swing.JMenuItem jMenuItemSpostaBinarioFamiglia;
    private javax.swing.JMenuItem jMenuItemTrenoC;
    private javax.swing.JMenuItem jMenuItemTrenoR;
    private javax.swing.JPopupMenu jPopupMenuComposizione;
    private javax.swing.JPopupMenu jPopupMenuManovra;
    private javax.swing.JPopupMenu jPopupMenuRotabile;
    private javax.swing.JPopupMenu.Separator jSeparator1;
    private javax.swing.JPopupMenu.Separator jSeparator2;
    private javax.swing.JPopupMenu.Separator jSeparator3;
    private javax.swing.JPopupMenu.Separator jSeparator4;

    /**
     * Builds an empty panel.
     */
    public OccupazioneBinariCircolatoPanel() {
    }

    /**
     * Builds a panel containing an Occupation Report.
     *
     * @param testi resource bundle
     * @param obcf parent window
     * @param interfacciaOrario interface to the train motor
     * @param interfacciaFile interface to an occupation report read from file
     * @param ct object to support the train delay information
     */
    public OccupazioneBinariCircolatoPanel(ResourceBundle testi, OccupazioneBinariCircolatoForm obcf, InterfacciaOrario interfacciaOrario, InterfacciaFile interfacciaFile, CircolatoTreni ct) {
        // trenoBase comes from the parent form before initComponents runs. The collections are
        // allocated afterwards, so the handlers see non-null sets once events arrive. The
        // xSpacings values are minute steps tried from finest to coarsest by getStep, with 60 as
        // its fallback.
        this.testi = testi;
        this.obcf = obcf;
        this.interfacciaOrario = interfacciaOrario;
        this.trenoBase = obcf.trenoBase;
        initComponents();
        setFinestreDettagliAperte = new HashSet<>();
        mapNumeroPassaggiFamiglie = new HashMap<>();
        areeCircolato = new HashSet<>();
        mapCircolato = new HashMap<>();
        setGiornateCaricate = new HashSet<>();
        setTreniCaricati = new HashSet<>();
        mapArriviPartenzeCircolato = new HashMap<>();
        this.interfacciaFile = interfacciaFile;
        this.ct = ct;
        xSpacings = new LinkedList<>();
        xSpacings.add(5);
        xSpacings.add(10);
        xSpacings.add(15);
        xSpacings.add(20);
        xSpacings.add(30);

    }

    /**
     * Sets the source for colors of train tracks.
     *
     * @param usaColoriTreni source for colors of train tracks
     */
    public void setUsaColoriTreni(Treni.SelezioneColoreTrenoEnum usaColoriTreni) {
        this.usaColoriTreni = usaColoriTreni;
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Generated by the form editor. The composition menu holds the train actions, the
        // rolling-stock menu holds card and rostering reset, and the manoeuvre menu holds the
        // manoeuvre editor.
        jPopupMenuComposizione = new javax.swing.JPopupMenu();
        jMenuItemTrenoC = new javax.swing.JMenuItem();
        jSeparator1 = new javax.swing.JPopupMenu.Separator();
        jMenuItemSchedaTrenoC = new javax.swing.JMenuItem();
        jMenuItemDuplicaTrenoC = new javax.swing.JMenuItem();
        jSeparator3 = new javax.swing.JPopupMenu.Separator();
        jMenuItemSpostaBinarioC = new javax.swing.JMenuItem();
        jMenuItemSpostaBinarioFamiglia = new javax.swing.JMenuItem();
        jMenuItemCollegaSuccessivo = new javax.swing.JMenuItem();
        jMenuItemCollegaSuccessivoFamiglia = new javax.swing.JMenuItem();
        jMenuItemScollegaGiroMateriale = new javax.swing.JMenuItem();
        jMenuItemScollegaGiroMaterialeFamiglia = new javax.swing.JMenuItem();
        jMenuItemAggiungiManovraC = new javax.swing.JMenuItem();
        jMenuItemRimuoviManovraC = new javax.swing.JMenuItem();
        jSeparator4 = new javax.swing.JPopupMenu.Separator();
        jMenuItemPasseggeri = new javax.swing.JCheckBoxMenuItem();
        jPopupMenuRotabile = new javax.swing.JPopupMenu();
        jMenuItemTrenoR = new javax.swing.JMenuItem();
        jSeparator2 = new javax.swing.JPopupMenu.Separator();
        jMenuItemSchedaTrenoR = new javax.swing.JMenuItem();
        jMenuItemRimuoviRostering = new javax.swing.JMenuItem();
        jPopupMenuManovra = new javax.swing.JPopupMenu();
        jMenuItemEditManovra = new javax.swing.JMenuItem();

        jMenuItemTrenoC.setText("jMenuItem1");
        jPopupMenuComposizione.add(jMenuItemTrenoC);
        jPopupMenuComposizione.add(jSeparator1);

        jMenuItemSchedaTrenoC.setText("jMenuItem1");
        jMenuItemSchedaTrenoC.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemSchedaTrenoCActionPerformed(evt);
            }
        });
        jPopupMenuComposizione.add(jMenuItemSchedaTrenoC);

        jMenuItemDuplicaTrenoC.setText("jMenuItem1");
        jMenuItemDuplicaTrenoC.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemDuplicaTrenoCActionPerformed(evt);
            }
        });
        jPopupMenuComposizione.add(jMenuItemDuplicaTrenoC);
        jPopupMenuComposizione.add(jSeparator3);

        jMenuItemSpostaBinarioC.setText("jMenuItem2");
        jMenuItemSpostaBinarioC.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemSpostaBinarioCActionPerformed(evt);
            }
        });
        jPopupMenuComposizione.add(jMenuItemSpostaBinarioC);

        jMenuItemSpostaBinarioFamiglia.setText("jMenuItem1");
        jMenuItemSpostaBinarioFamiglia.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemSpostaBinarioFamigliaActionPerformed(evt);
            }
        });
        jPopupMenuComposizione.add(jMenuItemSpostaBinarioFamiglia);

        jMenuItemCollegaSuccessivo.setText("jMenuItem1");
        jMenuItemCollegaSuccessivo.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemCollegaSuccessivoActionPerformed(evt);
            }
        });
        jPopupMenuComposizione.add(jMenuItemCollegaSuccessivo);

        jMenuItemCollegaSuccessivoFamiglia.setText("jMenuItem1");
        jMenuItemCollegaSuccessivoFamiglia.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemCollegaSuccessivoFamigliaActionPerformed(evt);
            }
        });
        jPopupMenuComposizione.add(jMenuItemCollegaSuccessivoFamiglia);

        jMenuItemScollegaGiroMateriale.setText("jMenuItem1");
        jMenuItemScollegaGiroMateriale.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemScollegaGiroMaterialeActionPerformed(evt);
            }
        });
        jPopupMenuComposizione.add(jMenuItemScollegaGiroMateriale);

        jMenuItemScollegaGiroMaterialeFamiglia.setText("jMenuItem2");
        jMenuItemScollegaGiroMaterialeFamiglia.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemScollegaGiroMaterialeFamigliaActionPerformed(evt);
            }
        });
        jPopupMenuComposizione.add(jMenuItemScollegaGiroMaterialeFamiglia);

        jMenuItemAggiungiManovraC.setText("jMenuItem1");
        jMenuItemAggiungiManovraC.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemAggiungiManovraCActionPerformed(evt);
            }
        });
        jPopupMenuComposizione.add(jMenuItemAggiungiManovraC);

        jMenuItemRimuoviManovraC.setText("jMenuItem1");
        jMenuItemRimuoviManovraC.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemRimuoviManovraCActionPerformed(evt);
            }
        });
        jPopupMenuComposizione.add(jMenuItemRimuoviManovraC);
        jPopupMenuComposizione.add(jSeparator4);

        // The passenger-connection checkbox starts checked. Its action handler copies the current
        // state into the matching connection, and its item listener does nothing.
        jMenuItemPasseggeri.setSelected(true);
        jMenuItemPasseggeri.setText("Passengers connection");
        jMenuItemPasseggeri.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jMenuItemPasseggeriItemStateChanged(evt);
            }
        });
        jMenuItemPasseggeri.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemPasseggeriActionPerformed(evt);
            }
        });
        jPopupMenuComposizione.add(jMenuItemPasseggeri);

        jMenuItemTrenoR.setText("jMenuItem1");
        jPopupMenuRotabile.add(jMenuItemTrenoR);
        jPopupMenuRotabile.add(jSeparator2);

        jMenuItemSchedaTrenoR.setText("jMenuItem1");
        jMenuItemSchedaTrenoR.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemSchedaTrenoRActionPerformed(evt);
            }
        });
        jPopupMenuRotabile.add(jMenuItemSchedaTrenoR);

        jMenuItemRimuoviRostering.setText("jMenuItem1");
        jMenuItemRimuoviRostering.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemRimuoviRosteringActionPerformed(evt);
            }
        });
        jPopupMenuRotabile.add(jMenuItemRimuoviRostering);

        jMenuItemEditManovra.setText("jMenuItem1");
        jMenuItemEditManovra.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemEditManovraActionPerformed(evt);
            }
        });
        jPopupMenuManovra.add(jMenuItemEditManovra);

        // The mouse listeners route dragging to panning, the wheel to zooming around the cursor,
        // press and release to starting and ending a drag, and clicks to hit-testing on the drawn
        // occupations.
        setBackground(new java.awt.Color(255, 255, 255));
        addMouseMotionListener(new java.awt.event.MouseMotionAdapter() {
            public void mouseDragged(java.awt.event.MouseEvent evt) {
                formMouseDragged(evt);
            }
        });
        addMouseWheelListener(new java.awt.event.MouseWheelListener() {
            public void mouseWheelMoved(java.awt.event.MouseWheelEvent evt) {
                formMouseWheelMoved(evt);
            }
        });
        addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                formMouseClicked(evt);
            }
            public void mousePressed(java.awt.event.MouseEvent evt) {
                formMousePressed(evt);
            }
            public void mouseReleased(java.awt.event.MouseEvent evt) {
                formMouseReleased(evt);
            }
        });

        // The group layout only fixes a preferred size of 400 by 300 pixels. Everything visible is
        // painted by paintComponent.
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
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Double left click opens details for the occupations under the cursor. Several hits open a
     * chooser with one delay map per occupation. A single hit opens a detail window directly and
     * registers it, so later setting changes reach it. A right click on any hit shows a small
     * dialog with one line per hit, first arrival number -> last departure number.
     */
    private void formMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_formMouseClicked
        if (areeCircolato == null) {
            return;
        }
        if (evt.getButton() == MouseEvent.BUTTON1 && evt.getClickCount() == 2) {
            // The shapes were recorded under translate(offsetX, 0), so the click is moved into the
            // same space. For example, with offsetX = -120, a click at x = 300 is tested at x =
            // 420.
            List<AreaOccupazioneCircolato> areeContenentiPunto = getAreeContenentiPunto(rescalePointFromSelection(evt.getPoint()));
            if (areeContenentiPunto.size() > 1) {
                Map<DatiOccupazioneBinario, Map<Integer, Pair<Integer, Integer>>> dobMap = new LinkedHashMap<>();
                for (AreaOccupazioneCircolato aoc : areeContenentiPunto) {
                    dobMap.put(aoc.getDob(), getMapCircolatoOccupazione(new ConnessioneTreniBinario(aoc.getDob())));
                }
                DettagliOccupazioneBinariCircolatoChooser dobcc = new DettagliOccupazioneBinariCircolatoChooser(this, trenoBase,
                        testi, dobMap, evt.getLocationOnScreen());
                dobcc.setVisible(true);
            } else if (areeContenentiPunto.size() == 1) {
                DatiOccupazioneBinario dob = areeContenentiPunto.get(0).getDob();
                DettagliOccupazioneBinariCircolato dobc = new DettagliOccupazioneBinariCircolato(testi, trenoBase, dob,
                        getMapCircolatoOccupazione(new ConnessioneTreniBinario(dob)), isDaFile());
                obcf.setSettingsDettagli(dobc); // apply the settings of the current window
                setFinestreDettagliAperte.add(dobc);
                dobc.setVisible(true);
            }
        } else if (evt.getButton() == MouseEvent.BUTTON3) {
            List<AreaOccupazioneCircolato> areeContenentiPunto = getAreeContenentiPunto(rescalePointFromSelection(evt.getPoint()));
            if (!areeContenentiPunto.isEmpty()) {
                String str = null;
                for (AreaOccupazioneCircolato aoc : areeContenentiPunto) {
                    if (str != null) {
                        str += "\n";
                    } else {
                        str = "";
                    }
                    str += aoc.getDob().descrittoreArrivo.getFirst().numeroTreno + " -> " + aoc.getDob().descrittorePartenza.getLast().numeroTreno;
                }
                circolatoDialog = new CircolatoDialog(obcf, false, str, evt.getLocationOnScreen());
                circolatoDialog.setVisible(true);
            }
        }
    }//GEN-LAST:event_formMouseClicked

    /**
     * Looks up the per-day observed arrival and departure pairs for a connection. It returns null
     * when calcolaCircolato stored nothing under an equal key.
     */
    private Map<Integer, Pair<Integer, Integer>> getMapCircolatoOccupazione(ConnessioneTreniBinario ctb) {
        return mapArriviPartenzeCircolato.get(ctb);
    }

    /**
     * Linear scan over the shapes of the last paint. The result order follows the iteration of a
     * HashSet, so it does not follow drawing order.
     */
    private List<AreaOccupazioneCircolato> getAreeContenentiPunto(Point p) {
        List<AreaOccupazioneCircolato> areeContenentiPunto = new ArrayList<>();
        Iterator<AreaOccupazioneCircolato> iterator = areeCircolato.iterator();
        while (iterator.hasNext()) {
            AreaOccupazioneCircolato a = iterator.next();
            if (a.getArea().contains(p)) {
                areeContenentiPunto.add(a);
            }
        }
        return areeContenentiPunto;
    }
    
    /**
     * Reverses the horizontal pan applied while drawing. y is unchanged because only x is
     * translated.
     */
    private Point rescalePointFromSelection(Point point) {
        //rescale the point with OffsetX
        int x = (int)(point.getX() - Math.round(offsetX));
        int y = (int) point.getY();
        return new Point(x, y);
    }    

    /**
     * Moves the selected train passage to another track, only at stations or junctions. The scan
     * stops after the first occupation that lists the train on either side. Tracks are offered in
     * position order with the current one preselected. The chosen text is matched back to a track
     * by its description.
     */
    private void jMenuItemSpostaBinarioCActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemSpostaBinarioCActionPerformed
        if (!((localita.getTipo().isStazione()) || (localita.getTipo().isBivio()))) {
            return;
        }
        LinkedList<String> temp = new LinkedList<>();
        String binarioSelezionato = null;

        DatiOccupazioneBinario dobInteressato = null;
        Iterator<DatiOccupazioneBinario> iDOB = listaOccupazioniBinario.iterator();
        while (iDOB.hasNext() && dobInteressato == null) {
            DatiOccupazioneBinario dob = iDOB.next();
            for (DescrittoreTreno dt : dob.descrittoreArrivo) {
                if (dt.trenoPassaggio != null && dt.trenoPassaggio.equals(trenoSelezionato)) {
                    dobInteressato = dob;
                }
            }
            for (DescrittoreTreno dt : dob.descrittorePartenza) {
                if (dt.trenoPassaggio != null && dt.trenoPassaggio.equals(trenoSelezionato)) {
                    dobInteressato = dob;
                }
            }
        }
        if (dobInteressato != null) {
            Map<Integer, DatiBinario> mapDatiBinario = interfacciaOrario.getInfrastruttura().getBinariStazione(localita.getID());
            TreeMap<Integer, DatiBinario> tmBinari = new TreeMap<>();
            for (DatiBinario db : mapDatiBinario.values()) {
                tmBinari.put(db.posizione, db);
            }

            for (DatiBinario db : tmBinari.values()) {
                String s = db.getDescrizione(tipoCodice);
                temp.addLast(s);
                if (db.idBinario == dobInteressato.idBinarioPiazzamento.intValue()) {
                    binarioSelezionato = s;
                }
            }
            // Returns null when the dialog is cancelled, and then nothing changes.
            Object o = TrenoOptionPane.showInputDialog(this, testi.getString("OccupazioneBinari.binarioDestinazione"), "", 5, null, temp.toArray(), binarioSelezionato);
            if (o == null) {
                //Not confirmed
            } else { // it has been confirmed
                for (DatiBinario db : mapDatiBinario.values()) {
                    String s = db.getDescrizione(tipoCodice);
                    if (s.equals(o.toString())) {
                        // The in-memory occupation takes the new track at once. This handler does
                        // not rebuild the report.
                        dobInteressato.idBinarioPiazzamento = db.idBinario;

                        try {
                            interfacciaOrario.getTreni().setPiazzamento(trenoSelezionato.getIDTreno(), trenoSelezionato.getPassaggio(), db.idBinario);
                        } catch (PermessiException | PiazzamentoException ex) {
                            TrenoOptionPane.showMessageDialog(this, ex.getMessage(), "", 2);
                        }
                    }
                }
            }
        }
    }//GEN-LAST:event_jMenuItemSpostaBinarioCActionPerformed

    /**
     * Rebuilding through setIDLocalitaECollezioni regroups occupations, so a newly created
     * connection shows as one merged occupation.
     */
    private void jMenuItemCollegaSuccessivoActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemCollegaSuccessivoActionPerformed
        collegaTreni(trenoSelezionato);
        setIDLocalitaECollezioni(localita, setCollezioni);
    }//GEN-LAST:event_jMenuItemCollegaSuccessivoActionPerformed

    /**
     * Rebuilds the report so the occupations split back after the connection is removed.
     */
    private void jMenuItemScollegaGiroMaterialeActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemScollegaGiroMaterialeActionPerformed
        scollegaTreni(trenoSelezionato);
        setIDLocalitaECollezioni(localita, setCollezioni);
    }//GEN-LAST:event_jMenuItemScollegaGiroMaterialeActionPerformed

    /**
     * Opens the manoeuvre editor for the selected train. If the train only arrives in an
     * occupation, it edits that occupation's last departure-side manoeuvre or a new one with
     * arrivoDaDeposito false. If it only departs, it uses the last arrival-side manoeuvre or a new
     * one with arrivoDaDeposito true. The first occupation that yields a manoeuvre opens the
     * dialog and ends the scan.
     */
    private void jMenuItemAggiungiManovraCActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemAggiungiManovraCActionPerformed
        for (DatiOccupazioneBinario dob : listaOccupazioniBinario) {
            boolean trenoCorrispondenteArrivoTrovato = false;
            boolean trenoCorrispondentePartenzaTrovato = false;
            DatiManovra dmArr = null;
            DatiManovra dmPart = null;
            for (DescrittoreTreno dta : dob.descrittoreArrivo) {
                if (dta.trenoPassaggio != null && dta.trenoPassaggio.equals(trenoSelezionato)) {
                    trenoCorrispondenteArrivoTrovato = true;
                }
                if (dta.datiManovra != null) {
                    dmArr = dta.datiManovra;
                }
            }
            for (DescrittoreTreno dtp : dob.descrittorePartenza) {
                if (dtp.trenoPassaggio != null && dtp.trenoPassaggio.equals(trenoSelezionato)) {
                    trenoCorrispondentePartenzaTrovato = true;
                }
                if (dtp.datiManovra != null) {
                    dmPart = dtp.datiManovra;
                }
            }
            // A train that both arrives and departs in the same occupation stops the whole scan
            // without a dialog.
            if (trenoCorrispondenteArrivoTrovato && trenoCorrispondentePartenzaTrovato) {
                return;
            }
            DatiManovra dm = null;
            if (trenoCorrispondenteArrivoTrovato) {
                if (dmPart == null) {
                    dm = new DatiManovra();
                    dm.arrivoDaDeposito = false;
                    dm.idCorrispondenza = dob.idCorrispondenza;
                } else {
                    dm = dmPart;
                }
            }
            if (trenoCorrispondentePartenzaTrovato) {
                if (dmArr == null) {
                    dm = new DatiManovra();
                    dm.arrivoDaDeposito = true;
                    dm.idCorrispondenza = dob.idCorrispondenza;
                } else {
                    dm = dmArr;
                }
            }
            if (dm != null) {
                EditorManovraDialog nmd = new EditorManovraDialog(obcf, interfacciaOrario, testi, dm,
                        trenoSelezionato, dob.idBinarioPiazzamento, trenoCorrispondenteArrivoTrovato, tipoCodice, setDepositi);
                nmd.setVisible(true);
                return;
            }
        }
    }//GEN-LAST:event_jMenuItemAggiungiManovraCActionPerformed

    /**
     * Removes the manoeuvre on the opposite side of the first occupation that lists the selected
     * train. For an arrival it removes the last departure-side manoeuvre, and for a departure the
     * last arrival-side one. It stops after that occupation even when there is no manoeuvre to
     * remove.
     */
    private void jMenuItemRimuoviManovraCActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemRimuoviManovraCActionPerformed
        for (DatiOccupazioneBinario dob : listaOccupazioniBinario) {
            DescrittoreTreno trenoCorrispondenteArrivo = null;
            DescrittoreTreno trenoCorrispondentePartenza = null;
            for (DescrittoreTreno dt : dob.descrittoreArrivo) {
                if (dt.trenoPassaggio != null && dt.trenoPassaggio.equals(trenoSelezionato)) {
                    trenoCorrispondenteArrivo = dt;
                }
            }
            for (DescrittoreTreno dt : dob.descrittorePartenza) {
                if (dt.trenoPassaggio != null && dt.trenoPassaggio.equals(trenoSelezionato)) {
                    trenoCorrispondentePartenza = dt;
                }
            }
            if (trenoCorrispondenteArrivo != null && trenoCorrispondentePartenza != null) {
                return; // the selected train both arrives and departs in this occupation
            }
            if (trenoCorrispondenteArrivo != null) {
                DatiManovra dm = null;
                for (DescrittoreTreno dt : dob.descrittorePartenza) {
                    if (dt.datiManovra != null) {
                        dm = dt.datiManovra;
                    }
                }
                if (dm != null) {
                    try {
                        // Manoeuvres are identified by the occupation's connection ID together
                        // with their arrivoDaDeposito flag.
                        interfacciaOrario.getManovre().eliminaManovra(dob.idCorrispondenza, dm.arrivoDaDeposito);
                    } catch (PermessiException ex) {
                        TrenoOptionPane.showMessageDialog(this, ex.getMessage(), "", 2);
                    }
                }
                return;
            }
            if (trenoCorrispondentePartenza != null) {
                DatiManovra dm = null;
                for (DescrittoreTreno dt : dob.descrittoreArrivo) {
                    if (dt.datiManovra != null) {
                        dm = dt.datiManovra;
                    }
                }
                if (dm != null) {
                    try {
                        interfacciaOrario.getManovre().eliminaManovra(dob.idCorrispondenza, dm.arrivoDaDeposito);
                    } catch (PermessiException ex) {
                        TrenoOptionPane.showMessageDialog(this, ex.getMessage(), "", 2);
                    }
                }
                return;
            }
        }
    }//GEN-LAST:event_jMenuItemRimuoviManovraCActionPerformed

    /**
     * Moves every family member in the occupation holding the selected train to another track,
     * using family placements. Manoeuvre descriptors are tested first, since their trenoPassaggio
     * is null and the && stops before equals. Unlike the single-train action, the tracks are
     * listed in map iteration order, not by position.
     */
    private void jMenuItemSpostaBinarioFamigliaActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemSpostaBinarioFamigliaActionPerformed
        if (!((localita.getTipo().isStazione()) || (localita.getTipo().isBivio()))) {
            return;
        }
        LinkedList<String> temp = new LinkedList<>();
        String binarioSelezionato = null;

        DatiOccupazioneBinario dobInteressato = null;
        Iterator<DatiOccupazioneBinario> iDOB = listaOccupazioniBinario.iterator();
        while (iDOB.hasNext() && dobInteressato == null) {
            DatiOccupazioneBinario dob = iDOB.next();
            for (DescrittoreTreno dt : dob.descrittoreArrivo) {
                if (dt.datiManovra == null && dt.trenoPassaggio.equals(trenoSelezionato)) {
                    dobInteressato = dob;
                }
            }
            for (DescrittoreTreno dt : dob.descrittorePartenza) {
                if (dt.datiManovra == null && dt.trenoPassaggio.equals(trenoSelezionato)) {
                    dobInteressato = dob;
                }
            }
        }
        Map<Integer, DatiBinario> mapDatiBinario = interfacciaOrario.getInfrastruttura().getBinariStazione(localita.getID());
        if (dobInteressato != null) {

            for (DatiBinario db : mapDatiBinario.values()) {
                String s = db.getDescrizione(tipoCodice);
                temp.addLast(s);
                if (db.idBinario == dobInteressato.idBinarioPiazzamento.intValue()) {
                    binarioSelezionato = s;
                }
            }
            Object o = TrenoOptionPane.showInputDialog(this, testi.getString("OccupazioneBinari.binarioDestinazione"), "", 5, null, temp.toArray(), binarioSelezionato);
            if (o == null) {
                //Not confirmed
            } else { // it has been confirmed

                // All family placements are wrapped in one action group. An exception skips
                // commitGruppoAzioni and shows the message instead.
                try {
                    interfacciaOrario.getAzioniManager().iniziaGruppoAzioni();
                    for (DatiBinario db : mapDatiBinario.values()) {
                        String s = db.getDescrizione(tipoCodice);
                        if (s.equals(o.toString())) {
                            Set<DescrittoreTreno> descrittori = new HashSet<>();
                            for (DescrittoreTreno dt : dobInteressato.descrittoreArrivo) {
                                if (dt.datiManovra == null && !dt.trenoPassaggio.idTreno.isTrenoSingolo()) {
                                    descrittori.add(dt);
                                }
                            }
                            for (DescrittoreTreno dt : dobInteressato.descrittorePartenza) {
                                if (dt.datiManovra == null && !dt.trenoPassaggio.idTreno.isTrenoSingolo()) {
                                    descrittori.add(dt);
                                }
                            }
                            for (DescrittoreTreno dt : descrittori) {
                                // Converts the train's passage number into the family's passage
                                // number. andata is true when the train has a direct progressive,
                                // and false when it belongs to the symmetric series.
                                int passaggio = interfacciaOrario.getTreni().getPassaggioFamigliaDaPassaggioTreno(dt.trenoPassaggio.idTreno, dt.trenoPassaggio.passaggio);
                                boolean andata = dt.trenoPassaggio.idTreno.getProgressivaTrenoFamiglia() != null;
                                interfacciaOrario.getFamiglie().setPiazzamentoFamiglia(dt.trenoPassaggio.idTreno.getIDFamiglia(), passaggio, db.idBinario, andata);
                            }
                        }
                    }
                    interfacciaOrario.getAzioniManager().commitGruppoAzioni();
                } catch (PermessiException | VincoloOrarioException ex) {
                    TrenoOptionPane.showMessageDialog(this, ex.getMessage(), "", 2);
                }
            }
        }
        // Conflict detection reruns on the current list whether or not a track was chosen.
        CercaConflitti.rilevaConflitti(listaOccupazioniBinario, mapDatiBinario, disegnaOccupazioni);
    }//GEN-LAST:event_jMenuItemSpostaBinarioFamigliaActionPerformed

    /**
     * Family linking needs a family train, and single trains get a message instead. Unlike the
     * single-train action, the report is not rebuilt afterwards.
     */
    private void jMenuItemCollegaSuccessivoFamigliaActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemCollegaSuccessivoFamigliaActionPerformed
        if (trenoSelezionato.getIDTreno().isTrenoSingolo()) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("OccupazioneBinari.trenoFuoriFamiglia"), "", 2);
            return;
        }
        collegaTreniFamiglia(trenoSelezionato);
    }//GEN-LAST:event_jMenuItemCollegaSuccessivoFamigliaActionPerformed

    private void jMenuItemScollegaGiroMaterialeFamigliaActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemScollegaGiroMaterialeFamigliaActionPerformed
        if (trenoSelezionato.getIDTreno().isTrenoSingolo()) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("OccupazioneBinari.trenoFuoriFamiglia"), "", 2);
            return;
        }
        scollegaTreniFamiglia(trenoSelezionato);
    }//GEN-LAST:event_jMenuItemScollegaGiroMaterialeFamigliaActionPerformed

    /**
     * Opens the timetable editor. A single train gets the train editor, and a family train gets
     * the family editor focused on this member. Either editor is registered with trenoBase.
     */
    private void jMenuItemSchedaTrenoCActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemSchedaTrenoCActionPerformed
        if (trenoSelezionato.getIDTreno().isTrenoSingolo()) {
            EditorOrarioTreno eo = new EditorOrarioTreno(trenoSelezionato.getIDTreno(), trenoBase, tipoCodice);
            eo.setVisible(true);
            trenoBase.aggiungiFinestraOrarioTreno(trenoSelezionato.getIDTreno(), eo);
        } else {
            EditorOrarioFamiglia eo = new EditorOrarioFamiglia(trenoSelezionato.getIDTreno().getIDFamiglia(), null, trenoBase, tipoCodice);
            eo.setTrenoVisualizzato(trenoSelezionato.getIDTreno());
            eo.setVisible(true);
            trenoBase.aggiungiFinestraOrarioFamiglia(trenoSelezionato.getIDTreno().getIDFamiglia(), eo);
        }
    }//GEN-LAST:event_jMenuItemSchedaTrenoCActionPerformed

    private void jMenuItemSchedaTrenoRActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemSchedaTrenoRActionPerformed
        // Reuses the composition-menu handler, which ignores its event argument.
        jMenuItemSchedaTrenoCActionPerformed(null);
    }//GEN-LAST:event_jMenuItemSchedaTrenoRActionPerformed

    /**
     * Pans by the horizontal movement since the last drag event. For example, pIniziale.x = 100
     * and a new x of 130 add 30 to offsetX before clamping. A drag that did not start with a left
     * press only records the point.
     */
    private void formMouseDragged(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_formMouseDragged
        if (pIniziale != null) {
            offsetX += evt.getPoint().x - pIniziale.x;
        }

        controllaLimitiOffset();
        pIniziale = evt.getPoint();
        repaint();
    }//GEN-LAST:event_formMouseDragged

    /**
     * Zooms horizontally around the cursor. One notch multiplies zoom by 1 - 0.1/notches: notches
     * = 1 gives 0.9, notches = -1 gives 1.1, notches = 2 gives 0.95.
     */
    private void formMouseWheelMoved(java.awt.event.MouseWheelEvent evt) {//GEN-FIRST:event_formMouseWheelMoved
        if (circolatoDialog != null) {
            circolatoDialog.dispose();
            circolatoDialog = null;
        }
        int notches = evt.getWheelRotation();
        // A zero rotation would divide by zero in the zoom formula.
        if (notches == 0) {
            return;
        }

        float zoomX2 = zoomX - zoomX * 0.1f / (float) (notches);
        zoomX2 = java.lang.Math.max(zoomX2, ZOOM_MIN);
        zoomX2 = java.lang.Math.min(zoomX2, ZOOM_MAX);
        // Cursor distance from the plot's left edge in unpanned content pixels. Moving the offset
        // by deltaX * (1 - zoomX2/zoomX) keeps the time under the cursor in place. For example,
        // zoom 1 -> 1.1, cursor x = 240 and offset 0 give deltaX = 200 and a new offset of -20.
        double deltaX = evt.getPoint().x - MARGINE_SINISTRO - offsetX;
        offsetX += deltaX * (1 - zoomX2 / zoomX);
        zoomX = zoomX2;

        controllaLimitiOffset();
        repaint();
    }//GEN-LAST:event_formMouseWheelMoved

    private void jMenuItemEditManovraActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemEditManovraActionPerformed
        // Edits the selected manoeuvre with no train and track 0. After setVisible returns, it is
        // saved only when it has a connection ID.
        EditorManovraDialog nmd = new EditorManovraDialog(obcf, interfacciaOrario, testi, manovraSelezionata, null, 0, true, tipoCodice, setDepositi);
        nmd.setVisible(true);
        if (manovraSelezionata.idCorrispondenza != 0) {
            try {
                interfacciaOrario.getManovre().setManovra(manovraSelezionata);
            } catch (PermessiException ex) {
                TrenoOptionPane.showMessageDialog(this, ex.getMessage(), "", 2);
            }
        }
    }//GEN-LAST:event_jMenuItemEditManovraActionPerformed

    /**
     * Opens the duplication dialog, for the single train or for its whole family.
     */
    private void jMenuItemDuplicaTrenoCActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemDuplicaTrenoCActionPerformed
        // proposal of a new train produced automatically
        if (trenoSelezionato.getIDTreno().isTrenoSingolo()) {
            DuplicaTreni duplicaTreni = new DuplicaTreni(trenoSelezionato.getIDTreno(), trenoBase);
            duplicaTreni.setVisible(true);
        } else {
            DuplicaTreni duplicaTreni = new DuplicaTreni(trenoSelezionato.getIDTreno().getIDFamiglia(), trenoBase);
            duplicaTreni.setVisible(true);
        }
    }//GEN-LAST:event_jMenuItemDuplicaTrenoCActionPerformed

    private void jMenuItemRimuoviRosteringActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemRimuoviRosteringActionPerformed
        // Clears rolling-stock assignments through the rolling-stock interface, with no
        // confirmation.
        interfacciaOrario.getRotabili().resetRotabili();
    }//GEN-LAST:event_jMenuItemRimuoviRosteringActionPerformed

    private void jMenuItemPasseggeriItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_jMenuItemPasseggeriItemStateChanged

    }//GEN-LAST:event_jMenuItemPasseggeriItemStateChanged

    /**
     * Copies the checkbox state into the passenger-connection flag of the connection at this
     * location that holds the selected train at the same passage. It stops at the first match.
     * Errors are logged, not shown.
     */
    private void jMenuItemPasseggeriActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemPasseggeriActionPerformed
        if (trenoSelezionato == null) {
            return;
        }

        for (DatiTrenoCorrispondente dtc : interfacciaOrario.getManovre().getGiroTreniLoc(localita.getID())) {
            TrenoPassaggioCorrispondenza trenoPassaggio = dtc.findTrenoPassaggioCorrispondenza(trenoSelezionato.getIDTreno());
            if (trenoPassaggio != null && trenoPassaggio.getPassaggio() == trenoSelezionato.getPassaggio()) {
                trenoPassaggio.corrispondenzaPasseggeri = jMenuItemPasseggeri.isSelected();
                try {
                    interfacciaOrario.getManovre().setGiroTreni(dtc);
                    interfacciaOrario.getAzioniManager().commitGruppoAzioni();
                } catch (PermessiException | ConflittoCorrispondenzeException ex) {
                    Logger.getLogger(OccupazioneBinariCircolatoPanel.class.getName()).log(Level.SEVERE, null, ex);
                }
                return;
            }
        }
    }//GEN-LAST:event_jMenuItemPasseggeriActionPerformed

    private void formMousePressed(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_formMousePressed
        // Only the left button starts a drag, so pIniziale stays null for others and the first
        // drag event just records its point.
        if (evt.getButton() != MouseEvent.BUTTON1) {
            return;
        }
        pIniziale = evt.getPoint();
        repaint();
    }//GEN-LAST:event_formMousePressed

    private void formMouseReleased(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_formMouseReleased
        // Ends the drag, so the next drag event anchors from its own position.
        pIniziale = null;

        float deltaH = (getHeight() - MARGINE_SUPERIORE - MARGINE_INFERIORE) / (binariSelezionati.size() + 1f);
        float d = MARGINE_SUPERIORE + deltaH;
        float distanza = Float.MAX_VALUE;
        Map<Integer, DatiBinario> mapDatiBinario = interfacciaOrario.getInfrastruttura().getBinariStazione(localita.getID());
        TreeMap<Integer, DatiBinario> tmBinari = new TreeMap<>();
        for (DatiBinario db : mapDatiBinario.values()) {
            tmBinari.put(db.posizione, db);
        }
        for (DatiBinario db : tmBinari.values()) {
            if (binariSelezionati.contains(db.idBinario)) {
                float delta = Math.abs(d - evt.getY());
                if (delta < distanza) {
                    distanza = delta;
                }
                d += deltaH;
            }
        }
    }//GEN-LAST:event_formMouseReleased

    // paints the panel with the given transform
    @Override
    public void paintComponent(Graphics g, AffineTransform t, Dimension d) {
        // Overload for drawing under a given transform. It applies t only when non-null, paints as
        // usual and restores the previous transform. The size argument d is not read.
        Graphics2D g2d = (Graphics2D) g;
        AffineTransform oldTransform = g2d.getTransform();
        if (t != null) {
            g2d.setTransform(t);
        }
        paintComponent(g);
        g2d.setTransform(oldTransform);
    }

    /**
     * Draws the panel referring to a graphic context provided by the system.
     *
     * @param g graphic context
     */
    @Override
    public void paintComponent(Graphics g) {
        // Drawing order sets layering. Minute grid first, then occupations (which also rebuild
        // areeCircolato), then track lines and labels above them, and finally hour labels and
        // titles.
        super.paintComponent(g);

        if (interfacciaOrario == null) {
            return;
        }

        Map<Integer, DatiBinario> mapDatiBinario = interfacciaOrario.getInfrastruttura().getBinariStazione(localita.getID());
        if (mapDatiBinario == null) {
            return;
        }
        // Tracks are re-keyed by their position, so rows are laid out in position order by every
        // method that walks this map.
        TreeMap<Integer, DatiBinario> tmBinari = new TreeMap<>();
        for (DatiBinario db : mapDatiBinario.values()) {
            tmBinari.put(db.posizione, db);
        }

        // With no selection yet, every track of the location is shown.
        if (binariSelezionati == null) {
            binariSelezionati = new HashSet<>();
            for (DatiBinario db : tmBinari.values()) {
                binariSelezionati.add(db.idBinario);
            }
        }

        Graphics2D g2d = (Graphics2D) g;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        disegnaGriglieMinuti(g2d);

        plain = g.getFont().deriveFont(Font.PLAIN);

        // Replaced before disegnaTreni so hit-testing only sees shapes drawn with the current pan
        // and zoom.
        areeCircolato = new HashSet<>();

        disegnaTreni(g2d, tmBinari);

        disegnaBinari(g2d, tmBinari);
        disegnaGrigliaOraria(g2d);
        disegnaTitolo(g2d);
        disegnaCollection(g2d);
    }

    /**
     * Maps a time in seconds and a height share to a point in unpanned pixels. The pan is added
     * later by the caller's translate. maxPct is overwritten with 0.5, so a share of 1 rises
     * exactly one row spacing. It returns null when the occupation's track is not a shown row.
     */
    private Pair<Float, Float> getPoint(int orario, float pct, float maxPct, DatiOccupazioneBinario dob,
            float thickness, Map<Integer, DatiBinario> mapDatiBinario) {
        maxPct = 0.5f; // fixed vertical scale for the occupation height

        float deltaH = (getHeight() - MARGINE_SUPERIORE - MARGINE_INFERIORE) / (binariSelezionati.size() + 1f);
        float quota = 0;
        float d = deltaH;
        // Row y of the occupation's track. Shown tracks count in map order, and the k-th is at
        // k*deltaH. With a 300 px plot and two shown tracks, deltaH = 100, so the second row is
        // 200.
        for (DatiBinario db : mapDatiBinario.values()) {
            if (binariSelezionati.contains(db.idBinario)) {
                if (db.idBinario == dob.idBinarioPiazzamento.intValue()) {
                    quota = d;
                }
                d += deltaH;
            }
        }
        if (quota == 0) {
            return null;
        }
        float deltaW = zoomX * (getWidth() - MARGINE_SINISTRO - MARGINE_DESTRO) / (durata * 1f);
        // For example, a 1000 px plot, durata 10 and zoom 1 give 100 px per hour. With oraInizio 6
        // and giornata 0, orario 27000 (7:30) maps to 40 + 1.5*100 = 190.
        float puntoXcentrale = MARGINE_SINISTRO + deltaW * (orario - (oraInizio * 60 * 60 + giornata * 24 * 3600)) / 3600f;
        // For example, quota 200, thickness 2, share 0.25 and deltaH 100 give 200 + 50 - 1 - 25 =
        // 224. Larger shares draw higher, since screen y grows downwards.
        float quotaY = quota + MARGINE_SUPERIORE - thickness / 2f - pct * (deltaH / (2 * maxPct));
        return new Pair<>(puntoXcentrale, quotaY);

    }

    /**
     * Draws one occupation. With exactly one arrival and one departure, a scheduled-time frame is
     * drawn with the train numbers. When both sides exist and an observed profile is found, the
     * profile is filled and its shape is stored for hit-testing.
     */
    private void disegnaRettangoloOccupazione(Graphics2D g, DatiOccupazioneBinario dob, float thickness, Map<Integer, DatiBinario> mapDatiBinario) {
        float deltaH = (getHeight() - MARGINE_SUPERIORE - MARGINE_INFERIORE) / (binariSelezionati.size() + 1f);
        float quota = 0;
        float d = deltaH;
        for (DatiBinario db : mapDatiBinario.values()) {
            if (binariSelezionati.contains(db.idBinario)) {
                if (db.idBinario == dob.idBinarioPiazzamento.intValue()) {
                    quota = d;
                }
                d += deltaH;
            }
        }
        if (quota == 0) {
            return;
        }
        int oraP = Integer.MAX_VALUE;
        if (dob.descrittorePartenza.isEmpty()) {
            for (DescrittoreTreno dt : dob.descrittoreArrivo) {
                oraP = Math.min(oraP, dt.ora);
            }
        } else {
            for (DescrittoreTreno dt : dob.descrittorePartenza) {
                oraP = Math.min(oraP, (dt.deltaOccupazione == null ? dt.ora : dt.ora + dt.deltaOccupazione));
            }
        }
        int oraA = Integer.MIN_VALUE;
        if (dob.descrittoreArrivo.isEmpty()) {
            for (DescrittoreTreno dt : dob.descrittorePartenza) {
                oraA = Math.max(oraA, dt.ora);
            }
        } else {
            for (DescrittoreTreno dt : dob.descrittoreArrivo) {
                oraA = Math.max(oraA, (dt.deltaOccupazione == null ? dt.ora : dt.ora - dt.deltaOccupazione));
            }
        }

        if (dob.livello < -10000) {
            dob.livello = 0;
        }
        quota -= dob.livello * 10;

        // The frame spans scheduled arrival to scheduled departure across a full row height. One
        // shared number is centred inside it. Otherwise the arrival number sits left of the frame
        // and the departure number to its right, 20 px below the top.
        if (dob.descrittoreArrivo.size() == 1 && dob.descrittorePartenza.size() == 1) {
            DescrittoreTreno dtArr = dob.descrittoreArrivo.getFirst();
            DescrittoreTreno dtPart = dob.descrittorePartenza.getLast();

            IDTreno idtArr = dtArr.trenoPassaggio.idTreno;
            int passArr = dtArr.trenoPassaggio.passaggio;
            IDTreno idtPart = dtPart.trenoPassaggio.idTreno;
            int passPart = dtPart.trenoPassaggio.passaggio;
            int arrivo, partenza;
            if (interfacciaFile == null) {
                // Live routes are indexed from passage 1, so passage n is element n-1.
                arrivo = interfacciaOrario.getTreni().getPercorso(idtArr).get(passArr - 1).oraArrivo + giornata * 24 * 3600;
                partenza = interfacciaOrario.getTreni().getPercorso(idtPart).get(passPart - 1).oraPartenza + giornata * 24 * 3600;
            } else {
                LinkedList<DatiPercorsoLocalita> pArr = interfacciaFile.getPercorso(idtArr);
                // File routes may begin at a later passage, so the index is taken from the first
                // stored passage. For example, a list starting at passage 4 holds passage 6 at
                // index 2.
                arrivo = pArr.get(passArr - pArr.getFirst().passaggio).oraArrivo + giornata * 24 * 3600;
                LinkedList<DatiPercorsoLocalita> pPart = interfacciaFile.getPercorso(idtPart);
                partenza = pPart.get(passPart - pPart.getFirst().passaggio).oraPartenza + giornata * 24 * 3600;
            }

            // Thickness 0 keeps the frame on the row line, while the profile below is lifted by
            // half the stroke width.
            Pair<Float, Float> pointArr = getPoint(arrivo, 0f, 1, dob, 0f, mapDatiBinario);
            Pair<Float, Float> pointPart = getPoint(partenza, 0f, 1, dob, 0f, mapDatiBinario);
            Pair<Float, Float> pointTop = getPoint(partenza, 1f, 1, dob, 0f, mapDatiBinario);
            Rectangle rect = new Rectangle(pointArr.getKey().intValue(), pointTop.getValue().intValue(),
                    (int) (pointPart.getKey() - pointArr.getKey()), (int) (pointPart.getValue() - pointTop.getValue()));
            g.setColor(java.awt.Color.DARK_GRAY);
            g.draw(rect);
            if (dtArr.numeroTreno != null && dtPart.numeroTreno != null && dtArr.numeroTreno.equals(dtPart.numeroTreno)) {
                g.setFont(plain);
                Font fnt = g.getFont();
                FontMetrics fme = g.getFontMetrics(fnt);
                float coordinataX = pointArr.getKey() + (pointPart.getKey() - pointArr.getKey()) / 2f - fme.stringWidth(dtArr.numeroTreno) / 2f;
                float coordinataY = pointTop.getValue() + 20f;
                g.setColor(getColoreOccupazione(dob));
                g.drawString(dtArr.numeroTreno, coordinataX, coordinataY);
            } else {
                if (dtArr.numeroTreno != null) {
                    g.setFont(plain);
                    Font fnt = g.getFont();
                    FontMetrics fme = g.getFontMetrics(fnt);
                    float coordinataX = pointArr.getKey() - 5f - fme.stringWidth(dtArr.numeroTreno);
                    float coordinataY = pointTop.getValue() + 20f;
                    g.setColor(getColoreOccupazione(dob));
                    g.drawString(dtArr.numeroTreno, coordinataX, coordinataY);
                }
                if (dtPart.numeroTreno != null) {
                    g.setFont(plain);
                    float coordinataX = pointPart.getKey() + 5f;
                    float coordinataY = pointTop.getValue() + 20f;
                    g.setColor(getColoreOccupazione(dob));
                    g.drawString(dtPart.numeroTreno, coordinataX, coordinataY);
                }
            }
        }

        if (dob.descrittoreArrivo.isEmpty() || dob.descrittorePartenza.isEmpty()) {
            return;
        }
        // The profile is looked up from the first arrival and first departure descriptors.
        LinkedHashMap<Integer, Float> istogramma = getIstogramma(dob.descrittoreArrivo.getFirst(), dob.descrittorePartenza.getFirst());
        if (istogramma == null || istogramma.isEmpty()) {
            return;
        }
        float maxVal = Collections.max(istogramma.values());
        Path2D p2d = new Path2D.Double();

        boolean initialized = false;
        Integer lastKey = null;
        // The outline starts on the row line one second before the first key, climbs to each
        // second's share and returns to the line one second after the last key. Since keys are
        // contiguous seconds, this closes one polygon.
        for (int key : istogramma.keySet()) {
            int ggKey = key + giornata * 24 * 3600;
            Pair<Float, Float> punto = getPoint(ggKey, istogramma.get(key), maxVal, dob, thickness, mapDatiBinario);
            if (!initialized) {
                Pair<Float, Float> puntoInit = getPoint(ggKey - 1, 0, maxVal, dob, thickness, mapDatiBinario);
                p2d.moveTo(puntoInit.getKey(), puntoInit.getValue());
                initialized = true;
            }
            p2d.lineTo(punto.getKey(), punto.getValue());
            lastKey = ggKey;
        }
        Pair<Float, Float> puntoEnd = getPoint(lastKey + 1, 0, maxVal, dob, thickness, mapDatiBinario);
        p2d.lineTo(puntoEnd.getKey(), puntoEnd.getValue());
        Area area = new Area(p2d);

        g.setColor(getColoreOccupazione(dob));
        g.fill(area);
        g.draw(area);
        // The shape is stored with its occupation so clicks can be resolved to it.
        areeCircolato.add(new AreaOccupazioneCircolato(dob, area));

    }

    /**
     * Averages the RGB of every train in the occupation and returns it at alpha 128. When the
     * average is within distance 100 of the previous colour, it tries darker() or brighter() and
     * keeps the change only if it widens the gap. Each call updates the stored colour, so the
     * label and fill calls for the same occupation are compared with each other too.
     */
    private Color getColoreOccupazione(DatiOccupazioneBinario dob) {
        Color defaultColor = new Color(255, 0, 0, 128);
        if (dob == null) {
            return defaultColor;
        }

        int n = 0;
        int r = 0, g = 0, b = 0;
        Set<DescrittoreTreno> dtSet = new HashSet<>();
        if (dob.descrittoreArrivo != null) {
            dtSet.addAll(dob.descrittoreArrivo);
        }
        if (dob.descrittorePartenza != null) {
            dtSet.addAll(dob.descrittorePartenza);
        }
        InterfacciaTreni it = (interfacciaFile == null ? interfacciaOrario.getTreni() : interfacciaFile);
        for (DescrittoreTreno dt : dtSet) {
            Color col = it.getColoreTreno(dt.trenoPassaggio.idTreno, usaColoriTreni);
            r += col.getRed();
            g += col.getGreen();
            b += col.getBlue();
            n++;
        }
        Color retCol = new Color(r / n, g / n, b / n, 128);

        double euclideanDist = getColorDifference(retCol, lastColorDrawn);

        // For example, previous (200,50,50) and new (210,60,40) are about 17.3 apart. With
        // lastLighter true, darker() gives (147,42,28), about 57.9 away, so it is used and the
        // direction flips.
        if (euclideanDist < 100) {
            Color newColor;
            if (lastLighter) {
                newColor = retCol.darker();
            } else {
                newColor = retCol.brighter();
            }
            if (getColorDifference(newColor, lastColorDrawn) > euclideanDist) {
                retCol = newColor;
                lastLighter = !lastLighter;
            }
        }
        lastColorDrawn = retCol;
        return retCol;
    }

    /**
     * A missing colour counts as infinitely far, so the first occupation drawn on a track keeps
     * its average colour. Alpha is ignored.
     */
    private double getColorDifference(Color c1, Color c2) {
        if (c1 == null || c2 == null) { // initial conditions
            return Double.MAX_VALUE;
        }
        return Math.sqrt(Math.pow(c1.getRed() - c2.getRed(), 2) + Math.pow(c1.getGreen() - c2.getGreen(), 2)
                + Math.pow(c1.getBlue() - c2.getBlue(), 2));
    }

    /**
     * Resolves the route entries of both descriptors, live by passage-1 or from file relative to
     * the first stored passage. It looks up their profile by a connection key built from those
     * entries, and returns null when none was computed.
     */
    private LinkedHashMap<Integer, Float> getIstogramma(DescrittoreTreno dtArrivo, DescrittoreTreno dtPartenza) {
        DatiPercorsoLocalita dplArrivo, dplPartenza;
        if (interfacciaFile == null) {
            dplArrivo = interfacciaOrario.getTreni().getPercorso(dtArrivo.trenoPassaggio.idTreno).get(dtArrivo.trenoPassaggio.passaggio - 1);
            dplPartenza = interfacciaOrario.getTreni().getPercorso(dtPartenza.trenoPassaggio.idTreno).get(dtPartenza.trenoPassaggio.passaggio - 1);
        } else {
            LinkedList<DatiPercorsoLocalita> pArr = interfacciaFile.getPercorso(dtArrivo.trenoPassaggio.idTreno);
            dplArrivo = pArr.get(dtArrivo.trenoPassaggio.passaggio - pArr.getFirst().passaggio);
            LinkedList<DatiPercorsoLocalita> pPart = interfacciaFile.getPercorso(dtPartenza.trenoPassaggio.idTreno);
            dplPartenza = pPart.get(dtPartenza.trenoPassaggio.passaggio - pPart.getFirst().passaggio);
        }

        ConnessioneTreniBinario ctb = new ConnessioneTreniBinario(dplArrivo, dplPartenza);
        return mapCircolato.get(ctb);
    }

    /*recalculate the occupation report */
    protected void setIDLocalitaECollezioni(IDatiLocalita localita, Set<Integer> setCollezioni) {
        // Rebuilds the report for a location. It reads route data for the window, makes one
        // occupation per route record, and merges occupations joined by a connection on the same
        // day. Unjoined passages get their computed track. Manoeuvres are added as
        // pseudo-descriptors, then the observed profiles are recomputed and a repaint is
        // requested.
        this.localita = localita;
        // The station matrices may be null, and then unplaced records keep a null track until the
        // computed placement is applied further down.
        this.matriciStazione = interfacciaOrario.getInfrastruttura().getMatriciStazione(localita.getID());
        this.setCollezioni = setCollezioni;

        mapDatiArcoLocalita = interfacciaOrario.getInfrastruttura().getDatiArcoLocalitaNoIndet(localita.getID());
        Set<DatiPercorso> setDatiPercorso;
        if (interfacciaFile == null) {
            setDatiPercorso = interfacciaOrario.getViste().leggiDatiPercorsoDaLocalita(trenoBase.datiScenario.timeIntervalForDayIndexAndHours(giornata, oraInizio, durata), localita.getID());
        } else {
            // Clearing the loaded train set makes calcolaCircolato's cache check fail whenever any
            // train is shown. File data is therefore recomputed on each rebuild.
            setTreniCaricati.clear();
            setDatiPercorso = interfacciaFile.leggiDatiPercorsoDaLocalita(oraInizio, oraInizio + durata, localita.getID());
        }

        treniVisualizzati = new HashSet<>();
        Iterator<DatiPercorso> iDP = setDatiPercorso.iterator();
        while (iDP.hasNext()) {
            DatiPercorso dp = iDP.next();
            IDTreno idT = dp.idTreno;
            // With live data, inactive trains are removed from the route set itself, so no
            // occupation is built for them.
            if (interfacciaFile == null && !interfacciaOrario.getTreni().isTrenoAttivo(idT)) {
                iDP.remove();
                continue;
            }
            treniVisualizzati.add(idT);
        }

        listaOccupazioniBinario = new LinkedList<>();
        Map<TrenoPassaggioCorrispondenza, Map<Integer, DatiOccupazioneBinario>> mapOccupazioniBinario = new HashMap<>();
        Set<DatiTrenoCorrispondente> setGiroTreni = interfacciaOrario.getManovre().getGiroTreniLoc(localita.getID());

        for (DatiPercorso dp : setDatiPercorso) {
            DatiOccupazioneBinario dob = new DatiOccupazioneBinario();
            dob.idBinarioPiazzamento = dp.idBinario;
            int idArcoIngresso = 0;
            if (dp.idArcoEntrante != null) {
                idArcoIngresso = dp.idArcoEntrante;
            }
            int idArcoUscita = 0;
            if (dp.idArcoUscente != null) {
                idArcoUscita = dp.idArcoUscente;
            }

            boolean isPiazzamentoDefault = false;
            if (dp.idBinario == null) {
                isPiazzamentoDefault = true;
                if (matriciStazione != null) {
                    // A record without a track takes the matrix default for its entry arc, exit
                    // arc and passage type, and is flagged as a default placement.
                    dob.idBinarioPiazzamento = matriciStazione.leggiSceltaDefaultBinario(idArcoIngresso, idArcoUscita, dp.tipoPassaggio, false);
                }
            }

            if (dp.tipoPassaggio.isTransito() || dp.tipoPassaggio.isFermata()) {
                dob.tipoPassaggio = dp.tipoPassaggio;
            }
            InterfacciaTreni it;
            TipoPassaggio tipoPass;
            if (interfacciaFile == null) {
                it = interfacciaOrario.getTreni();
                tipoPass = dp.tipoPassaggio;
            } else {
                it = interfacciaFile;
                // In file data a stop with no incoming arc is treated as a departure, because the
                // train starts here.
                if (dp.idArcoEntrante == null && dp.tipoPassaggio.isFermata()) {
                    tipoPass = TipoPassaggio.PARTENZA;
                } else if (dp.idArcoUscente == null && dp.tipoPassaggio.isFermata()) {
                    tipoPass = TipoPassaggio.ARRIVO;   // no outgoing arc: the train ends here
                } else {
                    tipoPass = dp.tipoPassaggio;
                }
            }

            // Transits and stops put both a departure and an arrival descriptor into the same
            // occupation. Pure departures and arrivals fill only one side.
            if (tipoPass.isPartenza() || tipoPass.isTransito() || tipoPass.isFermata()) {
                DescrittoreTreno dt = new DescrittoreTreno();
                dt.trenoPassaggio = new TrenoPassaggioGiorno(dp.idTreno, dp.passaggio, dp.giornataInizio, false);
                dt.isPiazzamentoDefault = isPiazzamentoDefault;
                dt.ora = dp.oraPartenza;
                dt.oraDaOrario = dp.oraPartenzaDaOrario;
                dt.numeroTreno = formatoNumeroTreno == null ? null : formatoNumeroTreno.getNumeroTrenoFormattato(it, dt.trenoPassaggio.idTreno, dt.trenoPassaggio.passaggio, separatoreNumeroTreno);
                if (mostraComposizioni) {
                    // The departure label uses the composition at this passage, and the arrival
                    // label uses the one at passage-1. composizioniEquivalenti looks them up the
                    // same way.
                    IDatiCambioComposizioneTreno dcc = it.getComposizioneTreno(dp.idTreno, dp.passaggio);
                    if (dcc != null) {
                        dt.numeroTreno = (dt.numeroTreno != null ? dt.numeroTreno + " / " : "") + dcc.getComposizioneModel().getDescrizione(tipoCodice);
                    }
                }
                dt.idArco = idArcoUscita;
                // Side of the exit arc. Unknown arcs and the 0 used for no arc default to S.
                if (mapDatiArcoLocalita.get(idArcoUscita) == null) {
                    dt.lato = DatiArcoLocalita.LatoStazione.S;
                } else {
                    dt.lato = mapDatiArcoLocalita.get(idArcoUscita).lato;
                }
                dt.colore = it.getColoreTreno(dp.idTreno, usaColoriTreni);
                dob.descrittorePartenza.add(dt);
                TrenoPassaggioCorrispondenza tp;
                if (interfacciaFile == null) {
                    tp = new TrenoPassaggioCorrispondenza(dp.idTreno, dp.passaggio, TrenoPassaggioCorrispondenza.Stato.IN_PARTENZA, false);
                } else {
                    IDTreno idTDB = interfacciaFile.getIDTrenoDB(dp.idTreno);
                    if (idTDB == null || interfacciaOrario.getTreni().getNumeroTreno(idTDB) == null) {
                        // The continue leaves this occupation out of every map, so it never
                        // reaches listaOccupazioniBinario.
                        continue;
                    }
                    tp = new TrenoPassaggioCorrispondenza(idTDB, dp.passaggio, TrenoPassaggioCorrispondenza.Stato.IN_PARTENZA, false);
                }
                Map<Integer, DatiOccupazioneBinario> mapGDOB = mapOccupazioniBinario.get(tp);
                if (mapGDOB == null) {
                    mapGDOB = new HashMap<>();
                    mapOccupazioniBinario.put(tp, mapGDOB);
                }

                // Day key with the whole days inside the timetable time removed. For example,
                // giornataInizio 5 and oraDaOrario 90000 (25:00) give key 4. The connection's
                // offsetGiornata is subtracted later when grouping.
                mapGDOB.put(dp.giornataInizio - dt.oraDaOrario / 86400, dob);
            }
            if (tipoPass.isArrivo() || tipoPass.isTransito() || tipoPass.isFermata()) {
                DescrittoreTreno dt = new DescrittoreTreno();
                dt.trenoPassaggio = new TrenoPassaggioGiorno(dp.idTreno, dp.passaggio, dp.giornataInizio, false);
                dt.isPiazzamentoDefault = isPiazzamentoDefault;
                dt.ora = dp.oraArrivo;
                dt.oraDaOrario = dp.oraArrivoDaOrario;
                dt.numeroTreno = formatoNumeroTreno == null ? null : formatoNumeroTreno.getNumeroTrenoFormattato(it, dt.trenoPassaggio.idTreno, dt.trenoPassaggio.passaggio, separatoreNumeroTreno);
                if (mostraComposizioni) {
                    // The arrival label always gets " / " when compositions are shown, even when
                    // no composition is found and the appended text is empty.
                    IDatiCambioComposizioneTreno dcc = it.getComposizioneTreno(dp.idTreno, dp.passaggio - 1);
                    String stringComposizione = dcc == null ? "" : dcc.getComposizioneModel().getDescrizione(tipoCodice);
                    dt.numeroTreno = (dt.numeroTreno != null ? dt.numeroTreno + " / " : "") + stringComposizione;
                }
                dt.idArco = idArcoIngresso;
                dt.lato = DatiArcoLocalita.LatoStazione.S;
                if (mapDatiArcoLocalita.get(idArcoIngresso) == null) {
                    dt.lato = DatiArcoLocalita.LatoStazione.S;
                } else {
                    dt.lato = mapDatiArcoLocalita.get(idArcoIngresso).lato;
                }
                dt.colore = it.getColoreTreno(dp.idTreno, usaColoriTreni);
                dob.descrittoreArrivo.add(dt);
                TrenoPassaggioCorrispondenza tp;
                if (interfacciaFile == null) {
                    tp = new TrenoPassaggioCorrispondenza(dp.idTreno, dp.passaggio, TrenoPassaggioCorrispondenza.Stato.IN_ARRIVO, false);
                } else {
                    IDTreno idTDB = interfacciaFile.getIDTrenoDB(dp.idTreno);
                    if (idTDB == null || interfacciaOrario.getTreni().getNumeroTreno(idTDB) == null) {
                        continue;
                    }
                    tp = new TrenoPassaggioCorrispondenza(idTDB, dp.passaggio, TrenoPassaggioCorrispondenza.Stato.IN_ARRIVO, false);
                }
                Map<Integer, DatiOccupazioneBinario> mapGDOB = mapOccupazioniBinario.get(tp);
                if (mapGDOB == null) {
                    mapGDOB = new HashMap<>();
                    mapOccupazioniBinario.put(tp, mapGDOB);
                }
                mapGDOB.put(dp.giornataInizio - dt.oraDaOrario / 86400, dob);
            }
        }

        // Pulls out the arrival and departure passages of each connection at this location and
        // groups their occupations by day. Groups of two or more become one new occupation on the
        // connection's track. Single ones keep their own track but take the connection ID.
        for (DatiTrenoCorrispondente dtc : setGiroTreni) {
            Map<Integer, Set<DatiOccupazioneBinario>> gruppiDob = new HashMap<>();
            for (TrenoPassaggioCorrispondenza tp : dtc.idTreniInArrivo) {
                // remove, not get, so the passages left in the map afterwards are exactly those in
                // no connection.
                Map<Integer, DatiOccupazioneBinario> mdob = mapOccupazioniBinario.remove(tp);
                if (mdob != null) {
                    for (Map.Entry<Integer, DatiOccupazioneBinario> edob : mdob.entrySet()) {
                        int giorn = edob.getKey() - tp.offsetGiornata;
                        DatiOccupazioneBinario dob = edob.getValue();
                        dob.idCorrispondenza = dtc.getIDCorrispondenza();
                        Set<DatiOccupazioneBinario> sdob = gruppiDob.get(giorn);
                        if (sdob == null) {
                            sdob = new HashSet<>();
                            gruppiDob.put(giorn, sdob);
                        }
                        sdob.add(dob);
                    }
                }
            }
            for (TrenoPassaggioCorrispondenza tp : dtc.idTreniInPartenza) {
                Map<Integer, DatiOccupazioneBinario> mdob = mapOccupazioniBinario.remove(tp);
                if (mdob != null) {
                    for (Map.Entry<Integer, DatiOccupazioneBinario> edob : mdob.entrySet()) {
                        int giorn = edob.getKey() - tp.offsetGiornata;
                        DatiOccupazioneBinario dob = edob.getValue();
                        dob.idCorrispondenza = dtc.getIDCorrispondenza();
                        Set<DatiOccupazioneBinario> sdob = gruppiDob.get(giorn);
                        if (sdob == null) {
                            sdob = new HashSet<>();
                            gruppiDob.put(giorn, sdob);
                        }
                        sdob.add(dob);
                    }
                }
            }
            for (Map.Entry<Integer, Set<DatiOccupazioneBinario>> eidob : gruppiDob.entrySet()) {
                Set<DatiOccupazioneBinario> dobDaRaggruppare = eidob.getValue();
                if (dobDaRaggruppare.size() > 1) {
                    DatiOccupazioneBinario dobNew = null;
                    for (DatiOccupazioneBinario dob : dobDaRaggruppare) {
                        if (dobNew == null) {
                            dobNew = new DatiOccupazioneBinario();
                            dobNew.conflitto = false;
                            dobNew.idBinarioPiazzamento = dtc.getIDBinario();
                            dobNew.idCorrispondenza = dtc.getIDCorrispondenza();
                            dobNew.descrittoreArrivo.addAll(dob.descrittoreArrivo);
                            dobNew.descrittorePartenza.addAll(dob.descrittorePartenza);
                            listaOccupazioniBinario.add(dobNew);
                        } else {
                            dobNew.descrittoreArrivo.addAll(dob.descrittoreArrivo);
                            dobNew.descrittorePartenza.addAll(dob.descrittorePartenza);
                        }
                    }
                    if (dobNew != null) {
                        dobNew.composizioneErrata = !composizioniEquivalenti(dobNew.descrittoreArrivo, dobNew.descrittorePartenza);
                    }

                } else {
                    listaOccupazioniBinario.addAll(dobDaRaggruppare);
                }
            }
        }

        // Unconnected passages take the placement computed by the timetable, which replaces any
        // matrix default set earlier.
        for (Map.Entry<TrenoPassaggioCorrispondenza, Map<Integer, DatiOccupazioneBinario>> e : mapOccupazioniBinario.entrySet()) {
            TrenoPassaggioCorrispondenza tpc = e.getKey();
            Integer idBinario = interfacciaOrario.getTreni().getIdBinarioPiazzamentoCalcolato(tpc.getIDTreno(), tpc.getPassaggio());
            for (DatiOccupazioneBinario dob : e.getValue().values()) {
                dob.idBinarioPiazzamento = idBinario;
                listaOccupazioniBinario.add(dob);
            }
        }
        Collections.sort(listaOccupazioniBinario);

        for (DatiOccupazioneBinario dob : listaOccupazioniBinario) {
            // Manoeuvres appear as descriptors with a null trenoPassaggio and the label "M",
            // borrowing the colour of the first train descriptor. Those flagged arrivoDaDeposito
            // go first on the arrival side, and the others go last on the departure side.
            Set<DatiManovra> setDM = interfacciaOrario.getManovre().getManovre(dob.idCorrispondenza);
            for (DatiManovra dm : setDM) {
                DescrittoreTreno dt = new DescrittoreTreno();
                dt.trenoPassaggio = null;
                dt.datiManovra = dm;
                dt.numeroTreno = "M";
                if (dm.arrivoDaDeposito) {
                    if (dob.descrittoreArrivo.isEmpty()) {
                        dt.colore = dob.descrittorePartenza.getFirst().colore;
                        dt.ora = dm.getOraInizioManovra() + dob.descrittorePartenza.getFirst().ora / 86400;
                    } else {
                        dt.colore = dob.descrittoreArrivo.getFirst().colore;
                        dt.ora = dm.getOraInizioManovra() + dob.descrittoreArrivo.getFirst().ora / 86400;
                    }
                    dob.descrittoreArrivo.addFirst(dt);
                } else {
                    if (dob.descrittorePartenza.isEmpty()) {
                        dt.colore = dob.descrittoreArrivo.getFirst().colore;
                        dt.ora = dm.getOraInizioManovra();
                    } else {
                        dt.colore = dob.descrittorePartenza.getFirst().colore;
                        dt.ora = dm.getOraInizioManovra();
                    }
                    dob.descrittorePartenza.addLast(dt);
                }
            }
            // Both sides are sorted by DescrittoreTreno's own ordering, and the composition check
            // is redone with manoeuvres included.
            Collections.sort(dob.descrittoreArrivo);
            Collections.sort(dob.descrittorePartenza);
            dob.composizioneErrata = !composizioniEquivalenti(dob.descrittoreArrivo, dob.descrittorePartenza);
        }

        setDepositi = interfacciaOrario.getInfrastruttura().getDepositiLocalita(localita.getID());

        // Needs treniVisualizzati and the finished list, so it must follow everything above.
        calcolaCircolato(localita.getID(), treniVisualizzati, listaOccupazioniBinario);

        repaint();
    }

    protected void setTipoCodice(IDatiTipoCodice tipoCodice) {
        this.tipoCodice = tipoCodice;
    }

    protected IDatiLocalita getLocalita() {
        return localita;
    }

    /**
     * Inclusive days from giornataInizioCircolato to giornataFineCircolato. With live data, day
     * codes 0..6 from the scenario date map to sunday..saturday and are dropped when their flag is
     * false. For example, days 10..16 with saturday and sunday off keep five days. File mode keeps
     * every day.
     */
    private Set<Integer> getSetGiornate() {
        Set<Integer> setGG = new HashSet<>();
        for (int gg = giornataInizioCircolato; gg <= giornataFineCircolato; gg++) {
            if (interfacciaFile == null) {
                switch (trenoBase.datiScenario.dataDaGiornata(gg).getDay()) {
                    case 0:
                        if (!sunday) {
                            continue;
                        }
                        break;
                    case 1:
                        if (!monday) {
                            continue;
                        }
                        break;
                    case 2:
                        if (!tuesday) {
                            continue;
                        }
                        break;
                    case 3:
                        if (!wednesday) {
                            continue;
                        }
                        break;
                    case 4:
                        if (!thursday) {
                            continue;
                        }
                        break;
                    case 5:
                        if (!friday) {
                            continue;
                        }
                        break;
                    case 6:
                        if (!saturday) {
                            continue;
                        }
                        break;
                }
            }
            setGG.add(gg);
        }
        return setGG;
    }

    /**
     * Builds the observed profile of each occupation that has both an arrival and a departure. For
     * each counted day, arrival and departure are the scheduled times plus that day's delays, and
     * every second between them is counted. A second's value is its count divided by the number of
     * days where arrival is not after departure.
     */
    private void calcolaCircolato(int idLocalita, Set<IDTreno> treniVisualizzati, List<DatiOccupazioneBinario> dobList) {
        Set<Integer> setGiornate = getSetGiornate();
        // Skips the work when the train set, day set and location all equal those of the last
        // successful run. Integer == int unboxes, so the location test compares values.
        if (treniVisualizzati.containsAll(setTreniCaricati) && setTreniCaricati.containsAll(treniVisualizzati)
                && setGiornate.containsAll(setGiornateCaricate) && setGiornateCaricate.containsAll(setGiornate)
                && idLocalitaCaricata != null && idLocalitaCaricata == idLocalita) {
            return; // already calculated
        }

        mapCircolato = new HashMap<>();
        Set<Integer> setLoc = new HashSet<>();
        setLoc.add(idLocalita);
        try {
            if (ct != null) {
                ct.caricaDatiFiniCompletatiDaGrezzo(treniVisualizzati, setGiornate, setLoc);
            }

            for (DatiOccupazioneBinario dob : dobList) {

                int conta = 0;
                Map<Integer, Integer> mapPermanenzeSecondi = new HashMap<>();
                if (dob.descrittoreArrivo.isEmpty() || dob.descrittorePartenza.isEmpty()) {
                    continue;
                }
                DescrittoreTreno dtArrivo = dob.descrittoreArrivo.getFirst();
                DescrittoreTreno dtPartenza = dob.descrittorePartenza.getLast();
                ConnessioneTreniBinario ctb = new ConnessioneTreniBinario(dtArrivo.trenoPassaggio.idTreno, dtArrivo.trenoPassaggio.passaggio,
                        dtPartenza.trenoPassaggio.idTreno, dtPartenza.trenoPassaggio.passaggio);

                // Set before any skip, so detail windows find an empty map rather than none when
                // delay data is missing.
                mapArriviPartenzeCircolato.put(ctb, new HashMap<>());

                if (ct != null) {
                    DatiRitardiTreno drtArrivo = ct.getCircolatoTreno(dtArrivo.trenoPassaggio.idTreno);
                    DatiRitardiTreno drtPartenza = ct.getCircolatoTreno(dtPartenza.trenoPassaggio.idTreno);
                    if (drtArrivo == null || drtPartenza == null) {
                        continue;
                    }
                    Map<Integer, DatiRitardiPercorso> ritGiornateMap = drtArrivo.getRitardiGiornate();
                    if (ritGiornateMap == null) {
                        continue;
                    }

                    for (int gg : setGiornate) {
                        DatiRitardiPercorso drpArr = drtArrivo.getRitardiGiornata(gg);
                        DatiRitardiPercorso drpPart = drtPartenza.getRitardiGiornata(gg);
                        if (drpArr == null || drpPart == null) {
                            continue;
                        }

                        DatiRitardiPassaggio drpassArr = drpArr.getRitardiPassaggi().get(dtArrivo.trenoPassaggio.passaggio);
                        DatiRitardiPassaggio drpassPart = drpPart.getRitardiPassaggi().get(dtPartenza.trenoPassaggio.passaggio);
                        if (drpassArr == null || drpassPart == null || drpassArr.getDifferenzaArrivo() == null || drpassPart.getDifferenzaPartenza() == null) {
                            continue;
                        }

                        int arrivo = interfacciaOrario.getTreni().getPercorso(dtArrivo.trenoPassaggio.idTreno).get(dtArrivo.trenoPassaggio.passaggio - 1).oraArrivo + drpassArr.getDifferenzaArrivo();
                        int partenza = interfacciaOrario.getTreni().getPercorso(dtPartenza.trenoPassaggio.idTreno).get(dtPartenza.trenoPassaggio.passaggio - 1).oraPartenza + drpassPart.getDifferenzaPartenza();
                        if (arrivo <= partenza) {
                            conta++;
                            mapArriviPartenzeCircolato.get(ctb).put(gg, new Pair<>(arrivo, partenza));
                        }

                        // A day whose arrival is later than its departure adds nothing here and is
                        // not counted in conta.
                        for (int t = arrivo; t <= partenza; t++) {
                            if (!mapPermanenzeSecondi.containsKey(t)) {
                                mapPermanenzeSecondi.put(t, 1);
                            } else {
                                mapPermanenzeSecondi.put(t, mapPermanenzeSecondi.get(t) + 1);
                            }
                        }
                    }
                } else {

                    // File mode reads arrival and departure delays per day for the whole range.
                    // Only days in setGiornate are then used.
                    Map<Integer, Integer> mapDiffArr = interfacciaFile.leggiRitardiCircolatoPerGiornata(dtArrivo.trenoPassaggio.idTreno, dtArrivo.trenoPassaggio.passaggio,
                            true, giornataInizioCircolato, giornataFineCircolato);
                    Map<Integer, Integer> mapDiffPart = interfacciaFile.leggiRitardiCircolatoPerGiornata(dtPartenza.trenoPassaggio.idTreno, dtPartenza.trenoPassaggio.passaggio,
                            false, giornataInizioCircolato, giornataFineCircolato);
                    for (int gg : setGiornate) {

                        Integer diffArr = mapDiffArr.get(gg);
                        Integer diffPart = mapDiffPart.get(gg);
                        if (diffArr == null || diffPart == null) {
                            continue;
                        }

                        LinkedList<DatiPercorsoLocalita> ldplArr = interfacciaFile.getPercorso(dtArrivo.trenoPassaggio.idTreno);
                        int arrivo = ldplArr.get(dtArrivo.trenoPassaggio.passaggio - ldplArr.getFirst().passaggio).oraArrivo + diffArr;
                        LinkedList<DatiPercorsoLocalita> ldplPart = interfacciaFile.getPercorso(dtPartenza.trenoPassaggio.idTreno);
                        int partenza = ldplPart.get(dtPartenza.trenoPassaggio.passaggio - ldplPart.getFirst().passaggio).oraPartenza + diffPart;
                        if (arrivo <= partenza) {
                            conta++;
                            mapArriviPartenzeCircolato.get(ctb).put(gg, new Pair<>(arrivo, partenza));
                        }
                        for (int t = arrivo; t <= partenza; t++) {
                            if (!mapPermanenzeSecondi.containsKey(t)) {
                                mapPermanenzeSecondi.put(t, 1);
                            } else {
                                mapPermanenzeSecondi.put(t, mapPermanenzeSecondi.get(t) + 1);
                            }
                        }
                    }
                }

                if (!mapPermanenzeSecondi.isEmpty()) {
                    LinkedHashMap<Integer, Float> mapOrdinata = new LinkedHashMap<>();
                    // Fills every second between the extremes, with 0 where no day was present.
                    // For example, day 1 at 1000..1002 and day 2 at 1001..1003 with conta 2 give
                    // 0.5, 1, 1, 0.5.
                    for (int t = Collections.min(mapPermanenzeSecondi.keySet()); t <= Collections.max(mapPermanenzeSecondi.keySet()); t++) {
                        mapOrdinata.put(t, mapPermanenzeSecondi.containsKey(t) ? (float) mapPermanenzeSecondi.get(t) / conta : 0);
                    }
                    mapCircolato.put(ctb, mapOrdinata);
                }
            }
            // The cache key moves only after success. After an exception the stack trace is
            // printed, the old key remains and the next call recomputes.
            setGiornateCaricate = new HashSet<>(setGiornate);
            setTreniCaricati = new HashSet<>(this.treniVisualizzati);
            idLocalitaCaricata = idLocalita;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the visualized track stack at the station.
     *
     * @return set of train-ID circulating
     */
    protected Set<IDTreno> getTreni() {
        return treniVisualizzati;
    }

    /**
     * Indicates a list of train tracks that occupy a stop location.
     *
     * @return track list
     */
    protected LinkedList<DatiColoredListCellModel> getListaNomiTreni() {
        // Lists each distinct train-day passage once, skipping manoeuvres, and greys passages
        // whose occupation has no track. When an equal entry is already listed, the new one
        // replaces it only if the old one has a foreground colour set. The per-train sets in
        // resPerTreno stay in step with the list.
        if (listaOccupazioniBinario == null) {
            return null;
        }
        LinkedList<DatiColoredListCellModel> res = new LinkedList<>();
        Map<IDTreno, Set<DatiColoredListCellModel>> resPerTreno = new HashMap<>();
        Set<TrenoPassaggioGiorno> treniInseriti = new HashSet<>();
        Iterator<DatiOccupazioneBinario> iDOB = listaOccupazioniBinario.iterator();
        while (iDOB.hasNext()) {
            DatiOccupazioneBinario dob = iDOB.next();
            for (DescrittoreTreno dt : dob.descrittoreArrivo) {
                if (dt.datiManovra != null || treniInseriti.contains(dt.trenoPassaggio)) {
                    continue;
                }
                DatiColoredListCellModel dclcr = new DatiColoredListCellModel(dt.trenoPassaggio.toTrenoPassaggio(), dt.numeroTreno, resPerTreno);
                treniInseriti.add(dt.trenoPassaggio);
                if (dob.idBinarioPiazzamento == null) {
                    dclcr.foregroundNotSelected = java.awt.Color.gray;
                }
                if (dclcr.getValore() != null) {
                    if (res.contains(dclcr)) {
                        int i = res.indexOf(dclcr);
                        DatiColoredListCellModel dclcr2 = res.get(i);
                        if (dclcr2.foregroundNotSelected != null) {
                            DatiColoredListCellModel dclcrOld = res.remove(i);

                            Set<DatiColoredListCellModel> s = resPerTreno.get(dclcr.getTrenoPassaggio().getIDTreno());
                            if (s == null) {
                                s = new HashSet<>();
                                resPerTreno.put(dclcr.getTrenoPassaggio().getIDTreno(), s);
                            }
                            if (dclcrOld != null) {
                                s.remove(dclcrOld);
                            }
                            res.add(dclcr);
                            s.add(dclcr);
                        }
                    } else {
                        res.add(dclcr);
                        resPerTreno.computeIfAbsent(dclcr.getTrenoPassaggio().getIDTreno(), k -> new HashSet<>()).add(dclcr);
                    }
                }
            }
            for (DescrittoreTreno dt : dob.descrittorePartenza) {
                if (dt.datiManovra != null || treniInseriti.contains(dt.trenoPassaggio)) {
                    continue;
                }
                DatiColoredListCellModel dclcr = new DatiColoredListCellModel(dt.trenoPassaggio.toTrenoPassaggio(), dt.numeroTreno, resPerTreno);
                treniInseriti.add(dt.trenoPassaggio);
                if (dob.idBinarioPiazzamento == null) {
                    dclcr.foregroundNotSelected = java.awt.Color.gray;
                }

                if (dclcr.getValore() != null) {
                    if (res.contains(dclcr)) {
                        int i = res.indexOf(dclcr);
                        DatiColoredListCellModel dclcr2 = res.get(i);
                        if (dclcr2.foregroundNotSelected != null) {
                            DatiColoredListCellModel dclcrOld = res.remove(i);

                            Set<DatiColoredListCellModel> s = resPerTreno.get(dclcr.getTrenoPassaggio().getIDTreno());
                            if (s == null) {
                                s = new HashSet<>();
                                resPerTreno.put(dclcr.getTrenoPassaggio().getIDTreno(), s);
                            }
                            if (dclcrOld != null) {
                                s.remove(dclcrOld);
                            }
                            res.add(dclcr);
                            s.add(dclcr);
                        }
                    } else {
                        res.add(dclcr);
                        resPerTreno.computeIfAbsent(dclcr.getTrenoPassaggio().getIDTreno(), k -> new HashSet<>()).add(dclcr);
                    }
                }
            }
        }
        Collections.sort(res, new ComparatoreOccupazioneTreniCircolato());
        return res;
    }

    /**
     * Correlates the current train with the subsequent one for the day of
     * arrival.
     */
    void collegaTreni(TrenoPassaggio tp) {
        // Links the selected train to the occupation that follows its own in the sorted list, on
        // the same track, in live mode only. An arrival-only occupation followed by a
        // departure-only one becomes one connection. For stations and junctions, the track is also
        // written to passages with no placement.
        if (interfacciaFile != null) {
            return;
        }
        DatiOccupazioneBinario[] r = cercaDob(tp);
        DatiOccupazioneBinario datiOccupazioneInizio = r[0];
        DatiOccupazioneBinario datiOccupazioneFine = r[1];
        DatiOccupazioneBinario datiOccupazioneSuccessivo = r[2];

        // the train arrives without departing: link it to the next occupation
        if (datiOccupazioneInizio != null && datiOccupazioneFine == null && datiOccupazioneInizio.idBinarioPiazzamento != null) {
            if (datiOccupazioneSuccessivo != null) {
                DatiOccupazioneBinario dob = datiOccupazioneSuccessivo;
                if (datiOccupazioneInizio.idBinarioPiazzamento.equals(dob.idBinarioPiazzamento)) {
                    if (dob.descrittoreArrivo.isEmpty()) {
                        DatiTrenoCorrispondente dtc;
                        if (datiOccupazioneInizio.idCorrispondenza != 0) {
                            dtc = interfacciaOrario.getManovre().getGiroTreni(datiOccupazioneInizio.idCorrispondenza);
                        } else {
                            dtc = interfacciaOrario.getManovre().creaGiroTreni();
                        }
                        dtc.idLocalita = localita.getID();
                        try {
                            interfacciaOrario.getAzioniManager().iniziaGruppoAzioni();
                            for (DescrittoreTreno dt : datiOccupazioneInizio.descrittoreArrivo) {
                                if (dt.datiManovra == null) {
                                    dtc.idTreniInArrivo.add(dt.trenoPassaggio.toTrenoPassaggioCorrispondenza(true));
                                    if (localita.getTipo().isStazione() || localita.getTipo().isBivio()) { // if it is a station or junction
                                        Integer idBin = interfacciaOrario.getTreni().getPercorso(dt.trenoPassaggio.idTreno).get(dt.trenoPassaggio.passaggio - 1).idBinarioPiazzamento;
                                        if (idBin == null) {
                                            obcf.obc.refreshStazioneLocked = true;
                                            interfacciaOrario.getTreni().setPiazzamento(dt.trenoPassaggio.idTreno, dt.trenoPassaggio.passaggio, dob.idBinarioPiazzamento);
                                            obcf.obc.refreshStazioneLocked = false;
                                        }
                                    }
                                }
                            }
                            for (DescrittoreTreno dt : dob.descrittorePartenza) {
                                if (dt.datiManovra == null) {
                                    dtc.idTreniInPartenza.add(dt.trenoPassaggio.toTrenoPassaggioCorrispondenza(false));
                                    if (localita.getTipo().isStazione() || localita.getTipo().isBivio()) { // if it is a station or junction
                                        Integer idBin = interfacciaOrario.getTreni().getPercorso(dt.trenoPassaggio.idTreno).get(dt.trenoPassaggio.passaggio - 1).idBinarioPiazzamento;
                                        if (idBin == null) {
                                            obcf.obc.refreshStazioneLocked = true;
                                            interfacciaOrario.getTreni().setPiazzamento(dt.trenoPassaggio.idTreno, dt.trenoPassaggio.passaggio, dob.idBinarioPiazzamento);
                                            obcf.obc.refreshStazioneLocked = false;
                                        }
                                    }
                                }
                            }
                            interfacciaOrario.getManovre().setGiroTreni(dtc);
                            interfacciaOrario.getAzioniManager().commitGruppoAzioni();
                        } catch (PermessiException | ConflittoCorrispondenzeException | PiazzamentoException ex) {
                            TrenoOptionPane.showMessageDialog(this, ex.getMessage(), "", 2);
                        }
                    } else if (!dob.descrittoreArrivo.isEmpty() && !dob.descrittorePartenza.isEmpty()) { // the destination node is also an arrival node
                        boolean daCollegare = !composizioniEquivalenti(dob.descrittoreArrivo, dob.descrittorePartenza);
                        if (daCollegare) {
                            try {
                                interfacciaOrario.getAzioniManager().iniziaGruppoAzioni();
                                DatiTrenoCorrispondente dtc = interfacciaOrario.getManovre().getGiroTreni(dob.idCorrispondenza);
                                if (dtc == null && dob.descrittoreArrivo.size() == 1 && dob.descrittorePartenza.size() == 1
                                        && dob.descrittoreArrivo.getFirst().trenoPassaggio.idTreno.equals(dob.descrittorePartenza.getFirst().trenoPassaggio.idTreno)) {
                                    dtc = interfacciaOrario.getManovre().creaGiroTreni();
                                    dtc.idLocalita = localita.getID();
                                    dtc.idTreniInArrivo.add(dob.descrittoreArrivo.getFirst().trenoPassaggio.toTrenoPassaggioCorrispondenza(true));
                                    dtc.idTreniInPartenza.add(dob.descrittorePartenza.getFirst().trenoPassaggio.toTrenoPassaggioCorrispondenza(false));
                                }
                                if (dtc != null) {
                                    for (DescrittoreTreno dt : datiOccupazioneInizio.descrittoreArrivo) {
                                        dtc.idTreniInArrivo.add(dt.trenoPassaggio.toTrenoPassaggioCorrispondenza(true));
                                    }
                                    obcf.obc.refreshStazioneLocked = true;
                                    interfacciaOrario.getManovre().setGiroTreni(dtc);
                                    obcf.obc.refreshStazioneLocked = false;
                                }
                                interfacciaOrario.getAzioniManager().commitGruppoAzioni();
                            } catch (PermessiException | ConflittoCorrispondenzeException ex) {
                                TrenoOptionPane.showMessageDialog(this, ex.getMessage(), "", 2);
                            }
                        }
                    }
                }
            }
        } else if (datiOccupazioneInizio != null && datiOccupazioneFine != null && datiOccupazioneInizio == datiOccupazioneFine
                && datiOccupazioneFine.idBinarioPiazzamento != null) {
            // the train arrives and departs in the same occupation
            if (datiOccupazioneSuccessivo != null) {
                DatiOccupazioneBinario dob = datiOccupazioneSuccessivo;
                if (datiOccupazioneInizio.idBinarioPiazzamento.equals(dob.idBinarioPiazzamento)) {
                    boolean daCollegare = !composizioniEquivalenti(datiOccupazioneInizio.descrittoreArrivo, datiOccupazioneInizio.descrittorePartenza);
                    if (daCollegare) {
                        try {
                            interfacciaOrario.getAzioniManager().iniziaGruppoAzioni();
                            DatiTrenoCorrispondente dtc = interfacciaOrario.getManovre().getGiroTreni(datiOccupazioneInizio.idCorrispondenza);
                            if (dtc == null && datiOccupazioneInizio.descrittoreArrivo.size() == 1 && datiOccupazioneInizio.descrittorePartenza.size() == 1
                                    && datiOccupazioneInizio.descrittoreArrivo.getFirst().trenoPassaggio.idTreno.equals(datiOccupazioneInizio.descrittorePartenza.getFirst().trenoPassaggio.idTreno)) {
                                dtc = interfacciaOrario.getManovre().creaGiroTreni();
                                dtc.idLocalita = localita.getID();
                                dtc.idTreniInArrivo.add(datiOccupazioneInizio.descrittoreArrivo.getFirst().trenoPassaggio.toTrenoPassaggioCorrispondenza(true));
                                dtc.idTreniInPartenza.add(datiOccupazioneInizio.descrittorePartenza.getFirst().trenoPassaggio.toTrenoPassaggioCorrispondenza(false));
                            }
                            if (dtc != null) {
                                for (DescrittoreTreno dt : dob.descrittoreArrivo) {
                                    dtc.idTreniInArrivo.add(dt.trenoPassaggio.toTrenoPassaggioCorrispondenza(true));
                                }
                                for (DescrittoreTreno dt : dob.descrittorePartenza) {
                                    dtc.idTreniInPartenza.add(dt.trenoPassaggio.toTrenoPassaggioCorrispondenza(false));
                                }
                                obcf.obc.refreshStazioneLocked = true;
                                interfacciaOrario.getManovre().setGiroTreni(dtc);
                                obcf.obc.refreshStazioneLocked = false;
                            }
                            interfacciaOrario.getAzioniManager().commitGruppoAzioni();
                        } catch (PermessiException | ConflittoCorrispondenzeException ex) {
                            TrenoOptionPane.showMessageDialog(this, ex.getMessage(), "", 2);
                        }
                    }
                }
            }
        }
    }

    /**
     * Unlinks a train of the day.
     */
    private void scollegaTreni(TrenoPassaggio tp) {
        // Removes the train from the connections of its arrival and departure occupations, each in
        // its own action group. When both are the same occupation, both calls target the same
        // connection ID.
        DatiOccupazioneBinario[] r = cercaDob(tp);
        DatiOccupazioneBinario datiOccupazioneInizio = r[0];
        DatiOccupazioneBinario datiOccupazioneFine = r[1];

        if (datiOccupazioneInizio != null) {
            try {
                interfacciaOrario.getAzioniManager().iniziaGruppoAzioni();
                obcf.obc.refreshStazioneLocked = true;
                interfacciaOrario.getManovre().eliminaGiroTreni(datiOccupazioneInizio.idCorrispondenza, tp.getIDTreno());
                obcf.obc.refreshStazioneLocked = false;
                interfacciaOrario.getAzioniManager().commitGruppoAzioni();
            } catch (PermessiException ex) {
                TrenoOptionPane.showMessageDialog(this, ex.getMessage(), "", 2);
            }
        }
        if (datiOccupazioneFine != null) {
            try {
                interfacciaOrario.getAzioniManager().iniziaGruppoAzioni();
                obcf.obc.refreshStazioneLocked = true;
                interfacciaOrario.getManovre().eliminaGiroTreni(datiOccupazioneFine.idCorrispondenza, tp.getIDTreno());
                obcf.obc.refreshStazioneLocked = false;
                interfacciaOrario.getAzioniManager().commitGruppoAzioni();
            } catch (PermessiException ex) {
                TrenoOptionPane.showMessageDialog(this, ex.getMessage(), "", 2);
            }
        }
    }

    /**
     * Correlates the current train with the subsequent corresponding one in the
     * family.
     */
    private void collegaTreniFamiglia(TrenoPassaggio tp) {
        // Links a family member's arrival to the single family departure on the same track in the
        // next occupation. It then connects whole series member by member, keeping the progressive
        // offset between the two trains. For stations and junctions, both family placements are
        // set to that track first.
        if (tp.getIDTreno().isTrenoSingolo()) {
            return; // this is not a family-train
        }
        DatiOccupazioneBinario[] r = cercaDob(tp);
        DatiOccupazioneBinario datiOccupazioneInizio = r[0];
        DatiOccupazioneBinario datiOccupazioneFine = r[1];
        DatiOccupazioneBinario datiOccupazioneSuccessivo = r[2];

        // True when both or neither were found. Only one side may be present, and the next test
        // further requires it to be the arrival.
        if (!(datiOccupazioneInizio == null ^ datiOccupazioneFine == null)) { // exactly one of arrival and departure must be found
            return;
        }
        if (datiOccupazioneInizio != null && datiOccupazioneInizio.idBinarioPiazzamento != null && datiOccupazioneSuccessivo != null) {
            if (datiOccupazioneSuccessivo.descrittoreArrivo.isEmpty() && datiOccupazioneSuccessivo.idBinarioPiazzamento.intValue() == datiOccupazioneInizio.idBinarioPiazzamento.intValue()) {
                // the next track must be free of arrivals
                if (datiOccupazioneSuccessivo.descrittorePartenza.size() != 1) {
                    return;
                }
                TrenoPassaggioGiorno tpPartenza = datiOccupazioneSuccessivo.descrittorePartenza.iterator().next().trenoPassaggio;
                if (tpPartenza.idTreno.isTrenoSingolo()) {
                    return;
                }
                // identification of family-train IDs in the arrival and departure phase
                IDTreno idTA = tp.getIDTreno();
                IDTreno idTP = tpPartenza.idTreno;
                //multi-family correlation up to the smallest series
                int correnteA = 0;
                int correnteP = 0;
                boolean direttoA;
                int indiceA;
                int corseA;
                if (tp.getIDTreno().getProgressivaTrenoFamiglia() == null) {
                    direttoA = false;
                    indiceA = tp.getIDTreno().getProgressivaTrenoFamigliaSimmetrico();
                    corseA = interfacciaOrario.getFamiglie().getNumeroCorseSimmetrico(tp.getIDTreno().getIDFamiglia());
                } else {
                    direttoA = true;
                    indiceA = tp.getIDTreno().getProgressivaTrenoFamiglia();
                    corseA = interfacciaOrario.getFamiglie().getNumeroCorse(tp.getIDTreno().getIDFamiglia());
                }
                boolean direttoP;
                int indiceP;
                int corseP;
                if (tpPartenza.idTreno.getProgressivaTrenoFamiglia() == null) {
                    direttoP = false;
                    indiceP = tpPartenza.idTreno.getProgressivaTrenoFamigliaSimmetrico();
                    corseP = interfacciaOrario.getFamiglie().getNumeroCorseSimmetrico(tpPartenza.idTreno.getIDFamiglia());
                } else {
                    direttoP = true;
                    indiceP = tpPartenza.idTreno.getProgressivaTrenoFamiglia();
                    corseP = interfacciaOrario.getFamiglie().getNumeroCorse(tpPartenza.idTreno.getIDFamiglia());
                }
                // Departure series index starts at the progressive offset. For example, indiceA 2,
                // indiceP 5, corseA 10 and corseP 8 pair 0-3, 1-4 and so on up to 4-7, then stop
                // when correnteP reaches 8.
                correnteP = indiceP - indiceA;
                try {
                    interfacciaOrario.getAzioniManager().iniziaGruppoAzioni();
                    if (localita.getTipo().isStazione() || localita.getTipo().isBivio()) { // if it is a station or junction
                        int passF = interfacciaOrario.getTreni().getPassaggioFamigliaDaPassaggioTreno(tp.getIDTreno(), tp.getPassaggio());
                        interfacciaOrario.getFamiglie().setPiazzamentoFamiglia(idTA.getIDFamiglia(), passF, datiOccupazioneInizio.idBinarioPiazzamento, direttoA);
                        passF = interfacciaOrario.getTreni().getPassaggioFamigliaDaPassaggioTreno(tpPartenza.idTreno, tpPartenza.passaggio);
                        interfacciaOrario.getFamiglie().setPiazzamentoFamiglia(idTP.getIDFamiglia(), passF, datiOccupazioneInizio.idBinarioPiazzamento, direttoP);
                    }
                    while (correnteA < corseA && correnteP < corseP) {
                        IDTreno a;
                        if (direttoA) {
                            a = interfacciaOrario.getFamiglie().getTrenoFamigliaDaProgressivaTrenoFamiglia(idTA.getIDFamiglia(), correnteA);
                        } else {
                            a = interfacciaOrario.getFamiglie().getTrenoFamigliaDaProgressivaTrenoFamigliaSimmetrico(idTA.getIDFamiglia(), correnteA);
                        }
                        IDTreno p;
                        if (direttoP) {
                            p = interfacciaOrario.getFamiglie().getTrenoFamigliaDaProgressivaTrenoFamiglia(idTP.getIDFamiglia(), correnteP);
                        } else {
                            p = interfacciaOrario.getFamiglie().getTrenoFamigliaDaProgressivaTrenoFamigliaSimmetrico(idTP.getIDFamiglia(), correnteP);
                        }
                        // A connection is created only when both members exist. Each uses the
                        // selected train's passage number and the departure's passage number.
                        if (a != null && p != null) {
                            DatiTrenoCorrispondente dtc = interfacciaOrario.getManovre().creaGiroTreni();
                            dtc.idLocalita = localita.getID();
                            dtc.idTreniInArrivo.add(new TrenoPassaggioCorrispondenza(a, tp.getPassaggio(), TrenoPassaggioCorrispondenza.Stato.IN_ARRIVO, false));
                            dtc.idTreniInPartenza.add(new TrenoPassaggioCorrispondenza(p, tpPartenza.passaggio, TrenoPassaggioCorrispondenza.Stato.IN_PARTENZA, false));

                            interfacciaOrario.getManovre().setGiroTreni(dtc);
                        }
                        correnteA++;
                        correnteP++;
                    }
                    interfacciaOrario.getAzioniManager().commitGruppoAzioni();
                } catch (PermessiException | ConflittoCorrispondenzeException | VincoloOrarioException ex) {
                    TrenoOptionPane.showMessageDialog(this, ex.getMessage(), "", 2);
                }
            }
        }
    }

    /**
     * Unlinks a family of trains.
     */
    private void scollegaTreniFamiglia(TrenoPassaggio tp) {
        // Removes from every connection at this location each family member running in the same
        // direction as the selected train. Direct progressives match direct ones, and symmetric
        // ones match symmetric ones.
        if (tp.getIDTreno().isTrenoSingolo()) {
            return;
        }
        try {
            interfacciaOrario.getAzioniManager().iniziaGruppoAzioni();
            Set<IDTreno> setT = interfacciaOrario.getFamiglie().getTreniFamiglia(tp.getIDTreno().getIDFamiglia());
            for (IDTreno idT : setT) {
                if (tp.getIDTreno().getProgressivaTrenoFamiglia() != null && idT.getProgressivaTrenoFamiglia() != null
                        || tp.getIDTreno().getProgressivaTrenoFamigliaSimmetrico() != null && idT.getProgressivaTrenoFamigliaSimmetrico() != null) {
                    List<DatiTrenoCorrispondente> ldtc = interfacciaOrario.getManovre().getGiroTreni(idT);

                    for (DatiTrenoCorrispondente dtc : ldtc) {
                        if (dtc.idLocalita == localita.getID()) {
                            interfacciaOrario.getManovre().eliminaGiroTreni(dtc.getIDCorrispondenza(), idT);
                        }
                    }
                }
            }
            interfacciaOrario.getAzioniManager().commitGruppoAzioni();
        } catch (PermessiException ex) {
            TrenoOptionPane.showMessageDialog(this, ex.getMessage(), "", 2);
        }
    }

    /**
     * Searches the occupations concerning the selected train: arrival,
     * departure and the following occupation.
     */
    private DatiOccupazioneBinario[] cercaDob(TrenoPassaggio tp) {
        // Returns the occupation where the train arrives, the one where it departs and the one
        // right after. The scan stops after the first occupation listing the train on either side,
        // so both found entries come from that occupation. The third entry is the next element of
        // the sorted list.
        DatiOccupazioneBinario datiOccupazioneInizio = null;
        DatiOccupazioneBinario datiOccupazioneFine = null;
        DatiOccupazioneBinario datiOccupazioneSuccessivo = null;
        int giornataInizio = Integer.MAX_VALUE;
        int giornataFine = Integer.MAX_VALUE;
        Iterator<DatiOccupazioneBinario> iDOB = listaOccupazioniBinario.iterator();
        while (iDOB.hasNext() && datiOccupazioneInizio == null && datiOccupazioneFine == null) {
            DatiOccupazioneBinario dob = iDOB.next();
            for (DescrittoreTreno dt : dob.descrittoreArrivo) {
                if (dt.trenoPassaggio != null && dt.trenoPassaggio.equals(tp)) {
                    // Within that occupation, the descriptor with the smallest day wins.
                    if (dt.trenoPassaggio.giornata < giornataInizio) {
                        giornataInizio = dt.trenoPassaggio.giornata;
                        datiOccupazioneInizio = dob;
                    }
                }
            }
            for (DescrittoreTreno dt : dob.descrittorePartenza) {
                if (dt.trenoPassaggio != null && dt.trenoPassaggio.equals(tp)) {
                    if (dt.trenoPassaggio.giornata < giornataFine) {
                        giornataFine = dt.trenoPassaggio.giornata;
                        datiOccupazioneFine = dob;
                    }
                }
            }
        }

        if (iDOB.hasNext()) {
            datiOccupazioneSuccessivo = iDOB.next();
        }
        DatiOccupazioneBinario[] ret = new DatiOccupazioneBinario[3];
        ret[0] = datiOccupazioneInizio;
        ret[1] = datiOccupazioneFine;
        ret[2] = datiOccupazioneSuccessivo;
        return ret;
    }

    /**
     * Checks train compositions
     */
    @SuppressWarnings("unchecked")
    private boolean composizioniEquivalenti(Collection<DescrittoreTreno> descrittoreArrivo, Collection<DescrittoreTreno> descrittorePartenza) {
        // Compares arrival compositions (at passage-1) with departure compositions (at this
        // passage), with manoeuvres taking their own composition from the common data. Trains
        // without a composition are left out. An empty side returns false.
        if (descrittoreArrivo.isEmpty() || descrittorePartenza.isEmpty()) {
            return false; //one of the trains terminates
        }
        InterfacciaTreni it = (interfacciaFile == null ? interfacciaOrario.getTreni() : interfacciaFile);

        LinkedList<IDatiComposizione> composizioni1 = new LinkedList<>();
        LinkedList<IDatiComposizione> composizioni2 = new LinkedList<>();
        for (DescrittoreTreno dt : descrittoreArrivo) {
            if (dt.datiManovra == null) {
                IDatiCambioComposizioneTreno cct = it.getComposizioneTreno(dt.trenoPassaggio.idTreno, dt.trenoPassaggio.passaggio - 1);
                if (cct != null) {
                    IDatiComposizione composizione = cct.getComposizioneModel();
                    composizioni1.add(composizione);
                }
            } else {
                composizioni1.add(interfacciaOrario.getDatiComuni().getComposizioni().mapComposizioni().get(dt.datiManovra.idComposizione));
            }
        }
        for (DescrittoreTreno dt : descrittorePartenza) {
            if (dt.datiManovra == null) {
                IDatiCambioComposizioneTreno cct = it.getComposizioneTreno(dt.trenoPassaggio.idTreno, dt.trenoPassaggio.passaggio);
                if (cct != null) {
                    IDatiComposizione composizione = cct.getComposizioneModel();
                    composizioni2.add(composizione);
                }
            } else {
                composizioni2.add(interfacciaOrario.getDatiComuni().getComposizioni().mapComposizioni().get(dt.datiManovra.idComposizione));
            }
        }
        return interfacciaOrario.getRotabili().composizioniEquivalenti(composizioni1, composizioni2);
    }

    /**
     * Method for drawing grids of tracks.
     */
    private void disegnaGriglieMinuti(Graphics2D g2d) {
        // Draws minute ticks on the top line, each track row and the bottom line, size+2 lines in
        // all, panned and clipped to the plot. Short marks reach ±1 px and long ones ±2 px.
        // Full-height lines are drawn once, on the first line. For example, 100 px per hour and a
        // short interval of 5 give a short tick every 8.33 px.
        Shape s = g2d.getClip();
        AffineTransform at = g2d.getTransform();
        g2d.setClip(new Rectangle2D.Double(MARGINE_SINISTRO, MARGINE_SUPERIORE, getWidth() - MARGINE_SINISTRO - MARGINE_DESTRO, getHeight() - MARGINE_SUPERIORE - MARGINE_INFERIORE));
        g2d.translate(offsetX, 0);

        float deltaH = (getHeight() - MARGINE_SUPERIORE - MARGINE_INFERIORE) / (binariSelezionati.size() + 1f);
        float deltaW = zoomX * (getWidth() - MARGINE_SINISTRO - MARGINE_DESTRO) / (durata * 1f);
        g2d.setColor(java.awt.Color.black);
        float dy = 0;
        float dx = 0;

        for (int m = 0; m < binariSelezionati.size() + 2; m++) {
            dx = 0;

            for (int x = 0; x <= durata * 60; x++) {
                if (x % intervalloTaccheCorte == 0) {
                    g2d.draw(new java.awt.geom.Line2D.Float(MARGINE_SINISTRO + dx, dy + MARGINE_SUPERIORE - 1f, MARGINE_SINISTRO + dx, dy + MARGINE_SUPERIORE + 1f));
                }
                if (x % intervalloTaccheLunghe == 0) {
                    g2d.draw(new java.awt.geom.Line2D.Float(MARGINE_SINISTRO + dx, dy + MARGINE_SUPERIORE - 2f, MARGINE_SINISTRO + dx, dy + MARGINE_SUPERIORE + 2f));
                }
                if (x % intervalloTaccheGrigie == 0 && m == 0) {
                    g2d.draw(new java.awt.geom.Line2D.Float(MARGINE_SINISTRO + dx, MARGINE_SUPERIORE, MARGINE_SINISTRO + dx, getHeight() - MARGINE_INFERIORE));
                }
                dx += deltaW / 60;
            }
            dy += deltaH;
        }
        g2d.setTransform(at);
        g2d.setClip(s);
    }

    /**
     * Method to draw tracks.
     */
    private void disegnaBinari(Graphics2D g2d, Map<Integer, DatiBinario> mapDatiBinario) {
        // Draws the plot's top and bottom borders and one line per shown track, labelled with its
        // description for the current code type. No pan is applied, so lines and labels stay fixed
        // while panning.
        if (mapDatiBinario == null) {
            return;
        }
        float deltaH = (getHeight() - MARGINE_SUPERIORE - MARGINE_INFERIORE) / (binariSelezionati.size() + 1f);

        Font normal = g2d.getFont();
        g2d.setColor(java.awt.Color.black);
        g2d.setFont(normal);
        g2d.draw(new java.awt.geom.Line2D.Float(MARGINE_SINISTRO, MARGINE_SUPERIORE, getWidth() - MARGINE_DESTRO, MARGINE_SUPERIORE));
        g2d.draw(new java.awt.geom.Line2D.Float(MARGINE_SINISTRO, getHeight() - MARGINE_INFERIORE, getWidth() - MARGINE_DESTRO, getHeight() - MARGINE_INFERIORE));
        float d = deltaH;
        for (DatiBinario db : mapDatiBinario.values()) {
            if (binariSelezionati.contains(db.idBinario)) {
                g2d.draw(new java.awt.geom.Line2D.Float(MARGINE_SINISTRO, d + MARGINE_SUPERIORE, getWidth() - MARGINE_DESTRO, d + MARGINE_SUPERIORE));

                String nome = db.mappaDescrizioniBinario.get(tipoCodice.getID());
                g2d.drawString(nome == null ? "" : nome, MARGINE_SINISTRO_ETICHETTE, d + MARGINE_SUPERIORE + 5);

                d += deltaH;
            }
        }
    }

    /**
     * Method for drawing a vertical grid.
     */
    private void disegnaGrigliaOraria(Graphics2D g2d) {
        // Draws the plot's side borders, then panned hour labels above the plot. nMax allows one
        // label per 36 px of zoomed width. Hours are not wrapped, so oraInizio 22 plus 180 minutes
        // prints 25:00.
        AffineTransform at = g2d.getTransform();
        g2d.draw(new java.awt.geom.Line2D.Float(MARGINE_SINISTRO, MARGINE_SUPERIORE, MARGINE_SINISTRO, getHeight() - MARGINE_INFERIORE));
        g2d.draw(new java.awt.geom.Line2D.Float(getWidth() - MARGINE_DESTRO, MARGINE_SUPERIORE, getWidth() - MARGINE_DESTRO, getHeight() - MARGINE_INFERIORE));

        g2d.translate(offsetX, 0);

        float nMax = zoomX * (getWidth() - MARGINE_SINISTRO - MARGINE_DESTRO) / (3600f / 100f);
        int step = this.getStep(nMax, durata);
        // Pixels between labels. For example, a 1000 px plot at zoom 1 with durata 10 and a
        // 30-minute step gives 1000/20 = 50 px.
        float deltaW = zoomX * (getWidth() - MARGINE_SINISTRO - MARGINE_DESTRO) / (durata * (60 / step) * 1f);

        float d = 0;
        FontMetrics fm = g2d.getFontMetrics();
        for (int x = 0; x <= durata * 60; x += step) {
            int h = (oraInizio * 60 + x) / 60;
            int m = (x + oraInizio * 60) - (h * 60);
            String s = "" + h + ":" + ((m < 10 ? "0" : "") + m);

            g2d.drawString(s, MARGINE_SINISTRO + d - fm.stringWidth(s) / 2, MARGINE_SUPERIORE - 5);
            d += deltaW;

        }
        g2d.setTransform(at);
    }

    /**
     * Returns the first spacing whose label count, 60/spacing*duration, fits maxSteps, or 60 when
     * none fits. For example, maxSteps 27.8 and 10 hours reject 5 (120), 10 (60), 15 (40) and 20
     * (30), then accept 30 (20).
     */
    private int getStep(float maxSteps, int duration) {

        for (Integer spacing : xSpacings) {
            if (60 / spacing * duration <= maxSteps) {
                return spacing;
            }
        }
        return 60;
    }

    /**
     * Location name in 20-point bold at (10, 25), the same spot and font disegnaCollection uses.
     */
    private void disegnaTitolo(Graphics2D g2d) {
        String nomeStazione = localita.getDescrizione(tipoCodice);
        g2d.setFont(new Font("Tahoma", Font.BOLD, 20));
        g2d.drawString(nomeStazione == null ? "" : nomeStazione, 10, 25);
    }

    /**
     * Draws occupations track by track, panned, clipped to the plot and with a 2 px stroke. The
     * keys come from a map keyed by position, so get(bin) returns that position's track. With live
     * data, an occupation is skipped when any of its trains lies outside the selected collections.
     * The previous stroke, transform and clip are restored at the end.
     */
    private void disegnaTreni(Graphics2D g2d, Map<Integer, DatiBinario> mapDatiBinario) {
        Shape s = g2d.getClip();
        AffineTransform at = g2d.getTransform();
        g2d.setClip(new Rectangle2D.Double(MARGINE_SINISTRO, MARGINE_SUPERIORE, getWidth() - MARGINE_SINISTRO - MARGINE_DESTRO, getHeight() - MARGINE_SUPERIORE - MARGINE_INFERIORE));
        g2d.translate(offsetX, 0);

        Stroke oldStroke = g2d.getStroke();
        float thickness = 2f;
        g2d.setStroke(new BasicStroke(thickness));

        Collections.sort(listaOccupazioniBinario);

        for (int bin : mapDatiBinario.keySet()) {
            // Colour alternation restarts on every track.
            lastColorDrawn = null;
            lastLighter = true;
            if (listaOccupazioniBinario != null) {
                for (DatiOccupazioneBinario dob : listaOccupazioniBinario) {
                    boolean toSkip = false;
                    Set<DescrittoreTreno> dtSet = new HashSet<>();
                    dtSet.addAll(dob.descrittoreArrivo);
                    dtSet.addAll(dob.descrittorePartenza);
                    if (interfacciaFile == null) {
                        for (DescrittoreTreno dt : dtSet) {
                            if (dt.trenoPassaggio != null && !setCollezioni.contains(interfacciaOrario.getTreni().getCollezioneTreno(dt.trenoPassaggio.idTreno))) {
                                toSkip = true;
                                break;
                            }
                        }
                    }
                    if (!toSkip) {
                        if (dob.idBinarioPiazzamento != null) {
                            if (dob.idBinarioPiazzamento.equals(mapDatiBinario.get(bin).idBinario)) {
                                disegnaRettangoloOccupazione(g2d, dob, thickness, mapDatiBinario);
                            }
                        }
                    }
                }
            }
        }
        g2d.setStroke(oldStroke);
        g2d.setTransform(at);
        g2d.setClip(s);
    }

    /**
     * Right-aligns a line naming the selected collections, in live mode only when
     * visualizzaCollezioni is set. The font shrinks from 16 points while the text is too wide.
     * Once the font has reached 8 points, trailing names are dropped and replaced by an "and N
     * more" suffix until the text fits or one name is left.
     */
    private void disegnaCollection(Graphics2D g2d) { //method for drawing the current collection of rotating stock
        if (!visualizzaCollezioni || interfacciaFile != null) {
            return;
        }

        String nomiCollezioni = "";
        List<String> listaNomi = new ArrayList<>();
        Map<Integer, DatiCollezione> mapCollezioni = interfacciaOrario.getRotabili().mapCollezioni();
        if (mapCollezioni.size() == setCollezioni.size()) {
            nomiCollezioni = testi.getString("OccupazioneBinariPanel.allCollections");
        } else {
            for (int idColl : setCollezioni) {
                listaNomi.add(mapCollezioni.get(idColl).descrizione);
            }
            Collections.sort(listaNomi);
            String stringLista = null;
            for (String nome : listaNomi) {
                if (stringLista == null) {
                    stringLista = nome;
                } else {
                    stringLista += ", " + nome;
                }
            }
            if (listaNomi.isEmpty()) {
                stringLista = testi.getString("OccupazioneBinariPanel.none");
            }
            nomiCollezioni = MessageFormat.format(testi.getString("OccupazioneBinariPanel.collections"), stringLista);
        }

        // The title is drawn again so its width can be measured and subtracted from the space left
        // for the collection line.
        String nomeStazione = localita.getDescrizione(tipoCodice);
        g2d.setFont(new Font("Tahoma", Font.BOLD, 20));
        g2d.drawString(nomeStazione == null ? "" : nomeStazione, 10, 25);
        FontMetrics fm = g2d.getFontMetrics();
        int titleWidth = fm.stringWidth(nomeStazione == null ? "" : nomeStazione);

        int fontSize = 16;
        int maxWidth = getWidth() - MARGINE_SINISTRO - MARGINE_DESTRO - titleWidth;
        // The loop decrements after setting the font, so fontSize ends one below the size in use.
        // A value under 8 means the 8-point font was reached.
        do {
            g2d.setFont(new Font("Tahoma", Font.PLAIN, fontSize));
            fm = g2d.getFontMetrics();
            fontSize--;
        } while (fm.stringWidth(nomiCollezioni) > maxWidth && fontSize >= 8);

        if (mapCollezioni.size() != setCollezioni.size()) { //shorten the title
            if (!setCollezioni.isEmpty() && fontSize < 8) {
                int n = listaNomi.size();

                // For example, four names that do not fit try all four, then three plus "1 more",
                // two plus "2 more" and one plus "3 more".
                do {
                    String stringLista = null;
                    int i = 0;
                    for (String nome : listaNomi) {
                        if (stringLista == null) {
                            stringLista = nome;
                        } else {
                            stringLista += ", " + nome;
                        }
                        if (++i == n) {
                            break;
                        }
                    }
                    if (listaNomi.isEmpty()) {
                        stringLista = testi.getString("OccupazioneBinariPanel.none");
                    }
                    nomiCollezioni = MessageFormat.format(testi.getString("OccupazioneBinariPanel.collections"), stringLista);
                    if (n != listaNomi.size()) {
                        nomiCollezioni += ", " + MessageFormat.format(testi.getString("OccupazioneBinariPanel.andNmore"), listaNomi.size() - (n));
                    }

                    n--;
                } while (fm.stringWidth(nomiCollezioni) > maxWidth && n >= 1);
            }
        }
        g2d.drawString(nomiCollezioni, getWidth() - MARGINE_SINISTRO - fm.stringWidth(nomiCollezioni), 25);
    }

    /**
     * Method for checking displacements after dragging or zooming.
     */
    private void controllaLimitiOffset() {
        // Keeps the zoomed content covering the plot. The limit is the plot width minus the
        // content width, zoomX times the plot. For example, a 1000 px plot at zoom 2 gives a limit
        // of -1000, so offsetX stays within -1000..0. At zoom 1 it is forced to 0.
        float deltaW = zoomX * (getWidth() - MARGINE_SINISTRO - MARGINE_DESTRO) / (durata * 1f);
        double limiteX = (getWidth() - MARGINE_SINISTRO - MARGINE_DESTRO - MARGINE_OFFSET - deltaW * durata);
        offsetX = Math.min(offsetX, Math.max(0, limiteX));
        offsetX = Math.max(offsetX, Math.min(0, limiteX));
    }

    /**
     * The current availability status of the element is set.
     *
     * @param blocca {@code true} (can be used) / {@code false} (disabled)
     */
    protected void bloccaSblocca(boolean blocca) {
        // Enables or disables this panel and its parent form together.
        this.setEnabled(blocca);
        obcf.setEnabled(blocca);
    }

    /**
     * Registers a detail window so later setting changes reach it.
     */
    void addFinestraDettagliAperta(DettagliOccupazioneBinariCircolato dobc) {
        setFinestreDettagliAperte.add(dobc);
    }

    /**
     * Forwards the short-tick interval to every registered detail window, skipping null entries.
     * The following update methods do the same for their own setting.
     */
    void updateTaccheCorte(int i) {
        Iterator<DettagliOccupazioneBinariCircolato> iFD = setFinestreDettagliAperte.iterator();
        while (iFD.hasNext()) {
            DettagliOccupazioneBinariCircolato dobc = iFD.next();
            if (dobc != null) {
                dobc.updateTaccheCorte(i);
            }
        }
    }

    void updateTaccheLunghe(int i) {
        Iterator<DettagliOccupazioneBinariCircolato> iFD = setFinestreDettagliAperte.iterator();
        while (iFD.hasNext()) {
            DettagliOccupazioneBinariCircolato dobc = iFD.next();
            if (dobc != null) {
                dobc.updateTaccheLunghe(i);
            }
        }
    }

    void updateTaccheGrigie(int i) {
        Iterator<DettagliOccupazioneBinariCircolato> iFD = setFinestreDettagliAperte.iterator();
        while (iFD.hasNext()) {
            DettagliOccupazioneBinariCircolato dobc = iFD.next();
            if (dobc != null) {
                dobc.updateTaccheGrigie(i);
            }
        }
    }

    void updateMostraRigheOrizzontali(boolean b) {
        Iterator<DettagliOccupazioneBinariCircolato> iFD = setFinestreDettagliAperte.iterator();
        while (iFD.hasNext()) {
            DettagliOccupazioneBinariCircolato dobc = iFD.next();
            if (dobc != null) {
                dobc.updateMostraRigheOrizzontali(b);
            }
        }
    }

    void updateMostraTaccheCorte(boolean b) {
        Iterator<DettagliOccupazioneBinariCircolato> iFD = setFinestreDettagliAperte.iterator();
        while (iFD.hasNext()) {
            DettagliOccupazioneBinariCircolato dobc = iFD.next();
            if (dobc != null) {
                dobc.updateMostraTaccheCorte(b);
            }
        }
    }

    void updateMostraTaccheLunghe(boolean b) {
        Iterator<DettagliOccupazioneBinariCircolato> iFD = setFinestreDettagliAperte.iterator();
        while (iFD.hasNext()) {
            DettagliOccupazioneBinariCircolato dobc = iFD.next();
            if (dobc != null) {
                dobc.updateMostraTaccheLunghe(b);
            }
        }
    }

    void updateMostraTaccheGrigie(boolean b) {
        Iterator<DettagliOccupazioneBinariCircolato> iFD = setFinestreDettagliAperte.iterator();
        while (iFD.hasNext()) {
            DettagliOccupazioneBinariCircolato dobc = iFD.next();
            if (dobc != null) {
                dobc.updateMostraTaccheGrigie(b);
            }
        }
    }

    void updateHistogramStep(int step) {
        Iterator<DettagliOccupazioneBinariCircolato> iFD = setFinestreDettagliAperte.iterator();
        while (iFD.hasNext()) {
            DettagliOccupazioneBinariCircolato dobc = iFD.next();
            if (dobc != null) {
                dobc.updateHistogramStep(step);
            }
        }
    }

    /**
     * True when the report comes from a loaded file rather than the live timetable. In that mode
     * linking is skipped, delays are read from the file and weekday filters are not applied.
     */
    boolean isDaFile() {
        return interfacciaFile != null;
    }
}
