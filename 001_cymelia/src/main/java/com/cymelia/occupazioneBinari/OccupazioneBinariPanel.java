/*
 * Draws, for one location, a chart of tracks against time showing how trains and manoeuvres occupy
 * each track, and lets the user change placements and train connections (giro treni) from it.
 * setIDLocalitaCollezioniTreni must run before painting: it reads the period's passages from
 * InterfacciaOrario, pairs arrivals with departures through stored connections into
 * listaOccupazioniBinario, adds manoeuvres and marks conflicts. paintComponent draws that list and
 * rebuilds the hit areas that the mouse handlers search, after subtracting offsetX, to find what
 * was clicked. Drags pan the view, draw a shift selection rectangle or move a train to another
 * track; menu actions edit the model, mostly in an action group, then rebuild the list.
 */
package com.cymelia.occupazioneBinari;

import com.cymelia.base.DuplicaTreni;
import com.cymelia.base.TrenoBase;
import com.cymelia.base.eventi.SelezioneTrenoEvent;
import com.cymelia.base.oraParser.MyTimeFormat;
import com.cymelia.base.orario.EditorOrarioFamiglia;
import com.cymelia.base.orario.EditorOrarioTreno;
import com.cymelia.fondamentali.Exportable;
import com.cymelia.fondamentali.Pair;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.manovre.ConflittoCorrispondenzeException;
import com.cymelia.motoreOrario.manovre.ConflittoCorrispondenzeNoEquivalentTrainPartException;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.motoreOrario.strutture.PiazzamentoException;
import com.cymelia.motoreOrario.strutture.VincoloOrarioException;
import com.cymelia.motoreOrario.treni.Treni;
import com.cymelia.motoreOrario.viste.DatiPercorso;
import com.cymelia.orarioGrafico.AreaNumeroTreno;
import com.cymelia.strutture.DatiArcoLocalita;
import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.DatiCollezione;
import com.cymelia.strutture.DatiColoredListCellModel;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiManovra;
import com.cymelia.strutture.DatiPercorsoArco;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiTrenoCorrispondente;
import com.cymelia.strutture.IDatiCambioComposizioneTreno;
import com.cymelia.strutture.IDatiComposizione;
import com.cymelia.strutture.IDatiLocalita;
import com.cymelia.strutture.IDatiParteComposizione;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.TipoPassaggio;
import com.cymelia.strutture.TrenoPassaggio;
import com.cymelia.strutture.TrenoPassaggioCorrispondenza;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/*
 * OccupazioneBinariPanel.java
 */
/**
 * Swing panel showing track occupation for one location; implements Exportable. Depends on the
 * form passed in, whose trenoBase and scenario editability are read once at construction.
 * <p>
 * Pannello che visualizza l'occupazione binari
 * <p>
 * Panel per la visualizzaione dell'occupazione dei binari di una localita'.
 * <p>
 * Track-occupation panel for one location: builds the coloured train list and links arriving and
 * departing trains into a connection (giro treni).
 */
public class OccupazioneBinariPanel extends JPanel implements Exportable {

	/**
	 * Foreground colours for entries of the train list built by getListaNomiTreni: grey marks an
	 * occupation with no track, red a connection with missing pieces, light blue a connection
	 * whose pieces fall on different days.
	 */
	private final static Color COLORE_PIAZZAMENTO_INDETERMINATO = Color.gray;
	private final static Color COLORE_ELEMENTI_CONNECTION_MANCANTI = Color.red;
	private final static Color COLORE_ELEMENTI_CONNECTION_FUORI_ORDINE = new Color(78,183,255);

	
	/**
	 * Sort-group numbers with the same values as the literals that getListaNomiTreni assigns: 3
	 * for an undetermined track, 2 for missing connection pieces, 1 for pieces out of order.
	 */
	private final static int GRUPPO_PIAZZAMENTO_INDETERMINATO = 3;
	private final static int GRUPPO_ELEMENTI_CONNECTION_MANCANTI = 2;
	private final static int GRUPPO_ELEMENTI_CONNECTION_FUORI_ORDINE = 1;

    
    /* dati passati nell'ultima chiamata al metodo setIDLocalitaCollezioniTreni */
    private IDatiLocalita localita;
	/**
	 * Code type used for every name shown: tracks, locations, compositions and collections.
	 */
	private IDatiTipoCodice tipoCodice;
	/**
	 * Collection ids whose trains are shown; setIDLocalitaCollezioniTreni drops every passage of a
	 * train whose collection is not in this set.
	 */
	private Set<Integer> setCollezioni;
	/**
	 * Optional whitelist of trains; null lets every active train of the selected collections
	 * through, otherwise only the listed ids stay.
	 */
	private Collection<IDTreno> treniFiltrati;

	/**
	 * Flags read only by disegnaTitoloCollectionEStationType to decide whether the location type
	 * and the collection names are written in the header.
	 */
	protected boolean visualizzaTipoLocalita;  
	protected boolean visualizzaCollezioni; 
	/**
	 * Bundle supplying every menu label, dialog text and message format used by the panel.
	 */
	private ResourceBundle testi; 

	/**
	 * Owning form; it parents every dialog, and its ob object receives refreshStazioneLocked,
	 * which is set to true around placement and connection writes.
	 */
	private OccupazioneBinariForm obf;
    private InterfacciaOrario interfacciaOrario;
    private TrenoBase trenoBase;
    /**
     * Read once in the constructor from the scenario data; a later change to the scenario's
     * editability is not seen by this panel.
     */
    private boolean scenarioEditabile;    

	// Mappa degli archi
	private Map<Integer,DatiArcoLocalita> mapDatiArcoLocalita;

	// Mappa di riferimento per numero di binario e famiglia 
	protected Map<Integer,Integer> mapNumeroPassaggiFamiglie;
    

    
    
    
    /* ------------------------ Campi prodotti dalla ricerca dei dati -------------------------- */
    
    // elenco dei treni visualizzati
    private Set<IDTreno> treniVisualizzati;
    
    // insieme dei depositi della localita ricercata
    private Set<Integer> setDepositi;
	
	// Coordinate di partenza grid
	private Point pIniziale = null;
		
	
	// % di spostamento di canvas rispetto all'orizzontale
	private double offsetX = 0;
	
	// % dimensioni orizzontale
	private float zoomX = 1;
	
	/**
	 * Pixel margins shared by painting, row hit testing and the pan limits; the plot area is the
	 * panel minus these, so a 840x470 panel has a 760x400 plot.
	 */
	private static final int MARGINE_SUPERIORE = 50;  
	private static final int MARGINE_INFERIORE = 20;
	private static final int MARGINE_SINISTRO = 40;
	private static final int MARGINE_SINISTRO_ETICHETTE = 10; 
	private static final int MARGINE_DESTRO = 40;
	/**
	 * Extra slack subtracted in controllaLimitiOffset; with zero the rightmost edge of the content
	 * can align exactly with the right margin.
	 */
	private static final int MARGINE_OFFSET = 0;

	// Limiti dello zoom orizzontale
	private static final float ZOOM_MIN = (float)1.0;
	/**
	 * Horizontal zoom is clamped to this range by the wheel handler, so the content is between one
	 * and 45 times the plot width.
	 */
	private static final float ZOOM_MAX = (float)45.0;
    
    /* ------------------------- Dati sulla modalita' di visualizzazione ------------------------ */
    
    // ora di inizio, durata e giornata del periodo visualizzato
    protected int oraInizio;
	/**
	 * Period length in hours; together with oraInizio (hour of day) and giornata (day index) it
	 * gives the window start in seconds as giornata*86400 + oraInizio*3600.
	 */
	protected int durata;
	protected int giornata;
    
    // formato di visualizzazione del numero di treno
    protected TrainNumberFormat formatoNumeroTreno;
    
    // separatore del numero di treno
    protected String separatoreNumeroTreno;
	/**
	 * Display options: draw computed (default) placements, draw occupation times as boxes, append
	 * compositions to labels, hide the wrong-composition triangles, and show hour labels above
	 * and/or below.
	 */
	protected boolean disegnaDefault,disegnaOccupazioni,mostraComposizioni,nascondiWarningGiri,mostraOrarioSopra,mostraOrarioSotto;
	/**
	 * Tick intervals in minutes used by disegnaGriglieMinuti as divisors; each must be non-zero or
	 * the modulo there throws ArithmeticException.
	 */
	protected int intervalloTaccheCorte,intervalloTaccheLunghe,intervalloTaccheGrigie;
	/**
	 * Hit areas rebuilt on every paint, in the content coordinates before the offsetX translation,
	 * so mouse tests subtract offsetX from the event x.
	 */
	private HashSet <AreaNumeroTreno> areeNumeriTreni;
	private HashSet <AreaManovra> areeManovre;
	/**
	 * Passage chosen by the last right-click on a train; every composition-menu action works on
	 * it.
	 */
	private TrenoPassaggio trenoSelezionato;
	private DatiManovra manovraSelezionata;
	/**
	 * Passage under the last left press; formMouseReleased uses it to move the train to another
	 * track, then clears it.
	 */
	private TrenoPassaggio idTrenoDaSpostare;
	/**
	 * Occupations built by setIDLocalitaCollezioniTreni, each one track stint holding arrival and
	 * departure descriptors; painting, menu actions and cercaDob all scan it in its sorted order.
	 */
	protected List<DatiOccupazioneBinario> listaOccupazioniBinario;

	/**
	 * Derived from the current font at every paint: plain labels mark computed (default)
	 * placements, italic ones explicit placements.
	 */
	private Font plain;
	private Font italic;
	protected Integer idBinarioScelto;
    
    /** Binari da visualizzare */
    protected  Set<Integer> binariSelezionati;
	
    /**
     * Candidate minute steps for the hour labels, in ascending order; getStep returns the first
     * that fits, so the order decides which step is chosen.
     */
    private List<Integer> xSpacings;
    
    /**
     * Mode passed to getColoreTreno when colouring each descriptor; it takes effect at the next
     * rebuild of the occupations.
     */
    private Treni.SelezioneColoreTrenoEnum usaColoriTreni = Treni.SelezioneColoreTrenoEnum.DA_TRENO;
	
	// elementi utilizzati per la selezione con l'area di trascinamento
    private boolean wasReleased = false;
    /**
     * Corners of the selection rectangle in screen coordinates, without the offsetX pan;
     * getOffsetSelectionRectangle converts them for hit testing.
     */
    private Point startRettangoloSelezione = null;
    private Point endRettangoloSelezione = null;
    /**
     * Train ids inside the last released selection rectangle, rebuilt on every release and cleared
     * by clicks and new drags.
     */
    private Set<IDTreno> setTreniSelezionati = null;
    /**
     * contiene l'elenco dei TRENO_PASSAGGIO selezionati.
     */
    private Set<TrenoPassaggio> setTrenoPassaggioSelezionati = null;
    
    
    // elementi utilizzati per lo spostamento fra binari con lo shift, e per l'indirizzamento fra i binari con il click di destro del mouse
    private boolean isSelectMode = false;
    /**
     * Same 5-pixel value as the literal minimum diagonal that formMouseClicked requires before a
     * right-click inside the rectangle opens the area menu.
     */
    private final double MIN_RIGHT_CLICK_DRAG_DISTANCE = 5d;
        

    /* variabili e costanti utilizzate per la gestione delle etichette: */
    private final MyTimeFormat timeFormatter = new MyTimeFormat("HH:mm:ss");
    private static final float ALPHA = (float) 60.0;
    
    /**
     * Location names in the popup longer than 28 characters are cut to this many characters plus
     * "...".
     */
    private static final int MAXCHARS = 25;

    
    private JMenuItem jMenuItemAggiungiManovraC;
    private JMenuItem jMenuItemCollegaSuccessivo;
    private JMenuItem jMenuItemCollegaSuccessivoFamiglia;
    private JMenuItem jMenuItemCreateConnectionSelectedArea;
    private JMenuItem jMenuItemDuplicaTrenoC;
    private JMenuItem jMenuItemEditManovra;
    private JMenuItem jMenuItemMoveToTrack;
    private JCheckBoxMenuItem jMenuItemPasseggeri;
    private JMenuItem jMenuItemRemoveConnections;
    private JMenuItem jMenuItemRimuoviFamigliaDaGiro;
    private JMenuItem jMenuItemRimuoviManovraC;
    private JMenuItem jMenuItemRimuoviRostering;
    private JMenuItem jMenuItemRimuoviTrenoDaGiro;
    private JMenuItem jMenuItemSchedaTrenoC;
    private JMenuItem jMenuItemSchedaTrenoR;
    private JMenuItem jMenuItemScollegaGiroMateriale;
    private JMenuItem jMenuItemScollegaGiroMaterialeFamiglia;
    private JMenuItem jMenuItemSpostaBinarioC;
    private JMenuItem jMenuItemSpostaBinarioFamiglia;
    private JMenuItem jMenuItemTrenoC;
    private JMenuItem jMenuItemTrenoDestinationC;
    private JMenuItem jMenuItemTrenoDestinationR;
    private JMenuItem jMenuItemTrenoOriginC;
    private JMenuItem jMenuItemTrenoOriginR;
    private JMenuItem jMenuItemTrenoR;
    private JMenuItem jMenuItemTurnaroundsBlockedTracks;
    private JMenuItem jMenuItemTurnaroundsFreeTracks;
    /**
     * Four popups: the area menu for a shift selection, the composition menu for a train, the
     * manoeuvre menu and the rolling-stock menu.
     */
    private JPopupMenu jPopupMenuAreaSelezione;
    private JPopupMenu jPopupMenuComposizione;
    private JPopupMenu jPopupMenuManovra;
    private JPopupMenu jPopupMenuRotabile;
    private JPopupMenu.Separator jSeparator1;
    private JPopupMenu.Separator jSeparator2;
    private JPopupMenu.Separator jSeparator3;
    private JPopupMenu.Separator jSeparator4;
    
    
    
    /** Creates a new instance of OccupazioneBinariPanel */
    public OccupazioneBinariPanel() {
    }
    
    //*****************************************************
    
    
	public OccupazioneBinariPanel(ResourceBundle testi,				
			OccupazioneBinariForm obf, InterfacciaOrario iOrario) {
		super();

		this.testi = testi; 
		this.obf = obf;
		this.interfacciaOrario = iOrario;
		// The form must already carry trenoBase, since editability and scenario data are read from
		// it right away.
		this.trenoBase = obf.trenoBase;
		
		initComponents();	

		mapNumeroPassaggiFamiglie = new HashMap<Integer,Integer>();	
						
		// Non-editable scenarios lose the duplicate and move-track items here; the matching
		// handlers also return early on this flag, so removing the guard in one place keeps the
		// other.
		this.scenarioEditabile = trenoBase.datiScenario.editabile;
		
        if (!scenarioEditabile) {
            this.jPopupMenuComposizione.remove(jMenuItemDuplicaTrenoC);
            this.jPopupMenuComposizione.remove(jMenuItemSpostaBinarioC);
            this.jPopupMenuComposizione.remove(jMenuItemSpostaBinarioFamiglia);
        }                

	    //Traduco i menu dei pop-up
		jMenuItemSchedaTrenoC.setText(testi.getString("OccupazioneBinari.schedaTreno"));
        jMenuItemDuplicaTrenoC.setText(testi.getString("OccupazioneBinari.duplicaTreno"));
        jMenuItemSpostaBinarioC.setText(testi.getString("OccupazioneBinari.spostaBinario"));
        jMenuItemSpostaBinarioFamiglia.setText(testi.getString("OccupazioneBinari.spostaBinarioFamiglia"));
        jMenuItemCollegaSuccessivo.setText(testi.getString("OccupazioneBinari.collegaSuccessivo"));
        jMenuItemCollegaSuccessivoFamiglia.setText(testi.getString("OccupazioneBinari.collegaSuccessivoFamiglia"));
        jMenuItemScollegaGiroMateriale.setText(testi.getString("OccupazioneBinari.scollegaGiroMateriale"));
        jMenuItemRimuoviTrenoDaGiro.setText(testi.getString("OccupazioneBinari.rimuoviTrenoDaGiro"));
        jMenuItemScollegaGiroMaterialeFamiglia.setText(testi.getString("OccupazioneBinari.scollegaGiroMaterialeFamiglia"));
        jMenuItemRimuoviFamigliaDaGiro.setText(testi.getString("OccupazioneBinari.rimuoviFamigliaDaGiro"));
        jMenuItemAggiungiManovraC.setText(testi.getString("OccupazioneBinari.aggiungiManovra"));
        jMenuItemRimuoviManovraC.setText(testi.getString("OccupazioneBinari.rimuoviManovra"));
        
        jMenuItemSchedaTrenoR.setText(testi.getString("OccupazioneBinari.schedaTreno"));
        jMenuItemRimuoviRostering.setText(testi.getString("OccupazioneBinari.rimuoviRostering"));
        jMenuItemTurnaroundsBlockedTracks.setText(testi.getString("OccupazioneBinari.turnaroundsBlockedTracks"));
        jMenuItemTurnaroundsFreeTracks.setText(testi.getString("OccupazioneBinari.turnaroundsFreeTracks"));
        
        // Ascending steps of 5, 10, 15, 20 and 30 minutes; getStep falls back to 60 when none of
        // them fits.
        this.xSpacings = new LinkedList<>();
        xSpacings.add(5);
        xSpacings.add(10);
        xSpacings.add(15);
        xSpacings.add(20);
        xSpacings.add(30);
        
		// Focus lets formKeyPressed receive Ctrl+C for copying the selected train numbers.
		setFocusable(true);
		requestFocusInWindow();
	} 


		
	/**
	 * Mode used for train colours at the next rebuild; changing it does not recolour descriptors
	 * already built.
	 */
	public Treni.SelezioneColoreTrenoEnum getUsaColoriTreni() {
		return usaColoriTreni;
	}


	public void setUsaColoriTreni(Treni.SelezioneColoreTrenoEnum usaColoriTreni) {
		this.usaColoriTreni = usaColoriTreni;
	}

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents()
    {
        jPopupMenuComposizione = new javax.swing.JPopupMenu();
        jMenuItemTrenoC = new javax.swing.JMenuItem();
        jMenuItemTrenoOriginC = new javax.swing.JMenuItem();
        jMenuItemTrenoDestinationC = new javax.swing.JMenuItem();
        jSeparator1 = new javax.swing.JPopupMenu.Separator();
        jMenuItemSchedaTrenoC = new javax.swing.JMenuItem();
        jMenuItemDuplicaTrenoC = new javax.swing.JMenuItem();
        jSeparator3 = new javax.swing.JPopupMenu.Separator();
        jMenuItemSpostaBinarioC = new javax.swing.JMenuItem();
        jMenuItemSpostaBinarioFamiglia = new javax.swing.JMenuItem();
        jMenuItemCollegaSuccessivo = new javax.swing.JMenuItem();
        jMenuItemCollegaSuccessivoFamiglia = new javax.swing.JMenuItem();
        jMenuItemScollegaGiroMateriale = new javax.swing.JMenuItem();
        jMenuItemRimuoviTrenoDaGiro = new javax.swing.JMenuItem();
        jMenuItemScollegaGiroMaterialeFamiglia = new javax.swing.JMenuItem();
        jMenuItemRimuoviFamigliaDaGiro = new javax.swing.JMenuItem();
        jMenuItemAggiungiManovraC = new javax.swing.JMenuItem();
        jMenuItemRimuoviManovraC = new javax.swing.JMenuItem();
        jSeparator4 = new javax.swing.JPopupMenu.Separator();
        jMenuItemPasseggeri = new javax.swing.JCheckBoxMenuItem();
        jPopupMenuRotabile = new javax.swing.JPopupMenu();
        jMenuItemTrenoR = new javax.swing.JMenuItem();
        jMenuItemTrenoOriginR = new javax.swing.JMenuItem();
        jMenuItemTrenoDestinationR = new javax.swing.JMenuItem();
        jSeparator2 = new javax.swing.JPopupMenu.Separator();
        jMenuItemSchedaTrenoR = new javax.swing.JMenuItem();
        jMenuItemRimuoviRostering = new javax.swing.JMenuItem();
        jPopupMenuManovra = new javax.swing.JPopupMenu();
        jMenuItemEditManovra = new javax.swing.JMenuItem();
        jPopupMenuAreaSelezione = new javax.swing.JPopupMenu();
        jMenuItemCreateConnectionSelectedArea = new javax.swing.JMenuItem();
        jMenuItemMoveToTrack = new javax.swing.JMenuItem();
        jMenuItemRemoveConnections = new javax.swing.JMenuItem();
        jMenuItemTurnaroundsBlockedTracks = new javax.swing.JMenuItem();
        jMenuItemTurnaroundsFreeTracks = new javax.swing.JMenuItem();

        jMenuItemTrenoC.setText("jMenuItem1");
        jPopupMenuComposizione.add(jMenuItemTrenoC);

        jMenuItemTrenoOriginC.setText("jMenuItem1");
        jPopupMenuComposizione.add(jMenuItemTrenoOriginC);

        jMenuItemTrenoDestinationC.setText("jMenuItem1");
        jPopupMenuComposizione.add(jMenuItemTrenoDestinationC);
        jPopupMenuComposizione.add(jSeparator1);

        jMenuItemSchedaTrenoC.setText("jMenuItem1");
        jMenuItemSchedaTrenoC.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jMenuItemSchedaTrenoCActionPerformed(evt);
            }
        });
        jPopupMenuComposizione.add(jMenuItemSchedaTrenoC);

        jMenuItemDuplicaTrenoC.setText("jMenuItem1");
        jMenuItemDuplicaTrenoC.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jMenuItemDuplicaTrenoCActionPerformed(evt);
            }
        });
        jPopupMenuComposizione.add(jMenuItemDuplicaTrenoC);
        jPopupMenuComposizione.add(jSeparator3);

        jMenuItemSpostaBinarioC.setText("jMenuItem2");
        jMenuItemSpostaBinarioC.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jMenuItemSpostaBinarioCActionPerformed(evt);
            }
        });
        jPopupMenuComposizione.add(jMenuItemSpostaBinarioC);

        jMenuItemSpostaBinarioFamiglia.setText("jMenuItem1");
        jMenuItemSpostaBinarioFamiglia.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jMenuItemSpostaBinarioFamigliaActionPerformed(evt);
            }
        });
        jPopupMenuComposizione.add(jMenuItemSpostaBinarioFamiglia);

        jMenuItemCollegaSuccessivo.setText("jMenuItem1");
        jMenuItemCollegaSuccessivo.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jMenuItemCollegaSuccessivoActionPerformed(evt);
            }
        });
        jPopupMenuComposizione.add(jMenuItemCollegaSuccessivo);

        jMenuItemCollegaSuccessivoFamiglia.setText("jMenuItem1");
        jMenuItemCollegaSuccessivoFamiglia.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jMenuItemCollegaSuccessivoFamigliaActionPerformed(evt);
            }
        });
        jPopupMenuComposizione.add(jMenuItemCollegaSuccessivoFamiglia);

        jMenuItemScollegaGiroMateriale.setText("jMenuItem1");
        jMenuItemScollegaGiroMateriale.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jMenuItemScollegaGiroMaterialeActionPerformed(evt);
            }
        });
        jPopupMenuComposizione.add(jMenuItemScollegaGiroMateriale);

        jMenuItemRimuoviTrenoDaGiro.setText("jMenuItem1");
        jMenuItemRimuoviTrenoDaGiro.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jMenuItemRimuoviTrenoDaGiroActionPerformed(evt);
            }
        });
        jPopupMenuComposizione.add(jMenuItemRimuoviTrenoDaGiro);

        jMenuItemScollegaGiroMaterialeFamiglia.setText("jMenuItem2");
        jMenuItemScollegaGiroMaterialeFamiglia.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jMenuItemScollegaGiroMaterialeFamigliaActionPerformed(evt);
            }
        });
        jPopupMenuComposizione.add(jMenuItemScollegaGiroMaterialeFamiglia);

        jMenuItemRimuoviFamigliaDaGiro.setText("jMenuItem1");
        jMenuItemRimuoviFamigliaDaGiro.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jMenuItemRimuoviFamigliaDaGiroActionPerformed(evt);
            }
        });
        jPopupMenuComposizione.add(jMenuItemRimuoviFamigliaDaGiro);

        jMenuItemAggiungiManovraC.setText("jMenuItem1");
        jMenuItemAggiungiManovraC.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jMenuItemAggiungiManovraCActionPerformed(evt);
            }
        });
        jPopupMenuComposizione.add(jMenuItemAggiungiManovraC);

        jMenuItemRimuoviManovraC.setText("jMenuItem1");
        jMenuItemRimuoviManovraC.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jMenuItemRimuoviManovraCActionPerformed(evt);
            }
        });
        jPopupMenuComposizione.add(jMenuItemRimuoviManovraC);
        jPopupMenuComposizione.add(jSeparator4);

        // Starts ticked, but each right-click on a train resets its enabled and ticked state from
        // the connection that contains that passage.
        jMenuItemPasseggeri.setSelected(true);
        jMenuItemPasseggeri.setText("Passengers connection");
        jMenuItemPasseggeri.addItemListener(new java.awt.event.ItemListener()
        {
            public void itemStateChanged(java.awt.event.ItemEvent evt)
            {
                jMenuItemPasseggeriItemStateChanged(evt);
            }
        });
        jMenuItemPasseggeri.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jMenuItemPasseggeriActionPerformed(evt);
            }
        });
        jPopupMenuComposizione.add(jMenuItemPasseggeri);

        jMenuItemTrenoR.setText("jMenuItem1");
        jPopupMenuRotabile.add(jMenuItemTrenoR);

        jMenuItemTrenoOriginR.setText("jMenuItem1");
        jPopupMenuRotabile.add(jMenuItemTrenoOriginR);

        jMenuItemTrenoDestinationR.setText("jMenuItem1");
        jPopupMenuRotabile.add(jMenuItemTrenoDestinationR);
        jPopupMenuRotabile.add(jSeparator2);

        jMenuItemSchedaTrenoR.setText("jMenuItem1");
        jMenuItemSchedaTrenoR.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jMenuItemSchedaTrenoRActionPerformed(evt);
            }
        });
        jPopupMenuRotabile.add(jMenuItemSchedaTrenoR);

        jMenuItemRimuoviRostering.setText("jMenuItem1");
        jMenuItemRimuoviRostering.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jMenuItemRimuoviRosteringActionPerformed(evt);
            }
        });
        jPopupMenuRotabile.add(jMenuItemRimuoviRostering);

        jMenuItemEditManovra.setText("jMenuItem1");
        jMenuItemEditManovra.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jMenuItemEditManovraActionPerformed(evt);
            }
        });
        jPopupMenuManovra.add(jMenuItemEditManovra);

        jMenuItemCreateConnectionSelectedArea.setText("jMenuItem1");
        jMenuItemCreateConnectionSelectedArea.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jMenuItemCreateConnectionSelectedAreaActionPerformed(evt);
            }
        });
        jPopupMenuAreaSelezione.add(jMenuItemCreateConnectionSelectedArea);

        jMenuItemMoveToTrack.setText("jMenuItem2");
        jMenuItemMoveToTrack.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jMenuItemMoveToTrackActionPerformed(evt);
            }
        });
        jPopupMenuAreaSelezione.add(jMenuItemMoveToTrack);

        jMenuItemRemoveConnections.setText("jMenuItem1");
        jMenuItemRemoveConnections.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jMenuItemRemoveConnectionsActionPerformed(evt);
            }
        });
        jPopupMenuAreaSelezione.add(jMenuItemRemoveConnections);

        jMenuItemTurnaroundsBlockedTracks.setText("jMenuItem1");
        jMenuItemTurnaroundsBlockedTracks.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jMenuItemTurnaroundsBlockedTracksActionPerformed(evt);
            }
        });
        jPopupMenuAreaSelezione.add(jMenuItemTurnaroundsBlockedTracks);

        jMenuItemTurnaroundsFreeTracks.setText("jMenuItem2");
        jMenuItemTurnaroundsFreeTracks.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jMenuItemTurnaroundsFreeTracksActionPerformed(evt);
            }
        });
        jPopupMenuAreaSelezione.add(jMenuItemTurnaroundsFreeTracks);

        // White background; the mouse adapters route click, press, release, drag and wheel to the
        // form* handlers that share the selection and pan state.
        this.setBackground(new java.awt.Color(255, 255, 255));
        this.addMouseMotionListener(new java.awt.event.MouseMotionAdapter()
        {
            public void mouseDragged(java.awt.event.MouseEvent evt)
            {
                formMouseDragged(evt);
            }
        });
        this.addMouseWheelListener(new java.awt.event.MouseWheelListener()
        {
            public void mouseWheelMoved(java.awt.event.MouseWheelEvent evt)
            {
                formMouseWheelMoved(evt);
            }
        });
        this.addMouseListener(new java.awt.event.MouseAdapter()
        {
            public void mouseClicked(java.awt.event.MouseEvent evt)
            {
                formMouseClicked(evt);
            }
            public void mousePressed(java.awt.event.MouseEvent evt)
            {
                formMousePressed(evt);
            }
            public void mouseReleased(java.awt.event.MouseEvent evt)
            {
                formMouseReleased(evt);
            }
        });

        // Group layout with a 400x300 preferred size and no child components; everything visible
        // is painted directly.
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
     * Selected passages minus transits; the route list is indexed from zero while passages count
     * from one, so passage 3 reads entry 2.
     */
    private Set<TrenoPassaggio> getSetTrenoPassaggioSelezionatiSenzaTransiti() {

        HashSet<TrenoPassaggio> tpSet = new HashSet<TrenoPassaggio>();
        if (setTrenoPassaggioSelezionati!=null) {
            for (TrenoPassaggio tp : setTrenoPassaggioSelezionati) {
                // i passaggi sono numerati a partire da 1
                if (interfacciaOrario.getTreni().getPercorso(tp.getIDTreno()).get(tp.getPassaggio()-1).tipoPassaggio != TipoPassaggio.TRANSITO) tpSet.add(tp);
            }
        }
        return tpSet;
    }

    /**
     * Collapses the selected passages to distinct train ids, so a train selected at two passages
     * counts once.
     */
    private Set<IDTreno> getSetTreniSelezionati() {

        HashSet<IDTreno> idtSet = new HashSet<IDTreno>();
        if (setTrenoPassaggioSelezionati!=null) {
            for (TrenoPassaggio tp : setTrenoPassaggioSelezionati) {
                idtSet.add(tp.getIDTreno());
            }
        }
        return idtSet;
    }

    /**
     * Connections attached to any train label or bar inside the offset-corrected selection
     * rectangle; the set keeps each connection once even if several of its trains are selected.
     */
    private Set<DatiTrenoCorrispondente> getGiriSelezionati() {
        Set<DatiTrenoCorrispondente> connSet = new HashSet<DatiTrenoCorrispondente>();
        Rectangle2D rettagoloSelezione = getOffsetSelectionRectangle();
        for (AreaNumeroTreno ant : areeNumeriTreni) {
            if (ant.isPartOfArea(rettagoloSelezione)) {
                DatiTrenoCorrispondente dtc = interfacciaOrario.getManovre().getGiroTreni(ant.idTreno, ant.passaggio.intValue());
                if (dtc != null) {
                    connSet.add(dtc);
                }
            }
        }
        return connSet;
    }

    /**
     * A right-click inside a shift rectangle opens the area menu; any other click clears the
     * selection, and a left-click starts a new zero-size one; other buttons test train areas
     * first, then manoeuvre areas.
     */
    private void formMouseClicked(MouseEvent evt) {
        Rectangle2D rettagoloSelezione = getRectangleFromPoints(startRettangoloSelezione, endRettangoloSelezione);
        // The area menu needs a rectangle with a diagonal of at least 5 pixels that contains the
        // click point; both tests use screen coordinates, as the rectangle is stored without the
        // pan.
        if ((evt.getButton() == MouseEvent.BUTTON3) && (rettagoloSelezione != null) && (startRettangoloSelezione.distance(endRettangoloSelezione) >= 5d) && rettagoloSelezione.contains(evt.getPoint())) {
            Set<IDTreno> treniSelezionatiSenzaTransiti = getSetTreniSelezionati();
            // Nothing selected means no menu; the visibility settings below then only matter for
            // the other two items.
            if (treniSelezionatiSenzaTransiti.isEmpty()) {return;}
            jMenuItemCreateConnectionSelectedArea.setVisible(!treniSelezionatiSenzaTransiti.isEmpty());
            jMenuItemCreateConnectionSelectedArea.setText(MessageFormat.format(testi.getString("OccupazioneBinari.createConnectionSelectedArea"), treniSelezionatiSenzaTransiti.size()));
            jMenuItemMoveToTrack.setVisible(!setTreniSelezionati.isEmpty());
            jMenuItemMoveToTrack.setText(MessageFormat.format(testi.getString("OccupazioneBinari.moveToTrackSelectedArea"), setTreniSelezionati.size()));
            
            Set<DatiTrenoCorrispondente> dtcSet = getGiriSelezionati();
            // The item shows the count of connections touched by the selection, for example "3";
            // it is hidden when the selection touches none.
            jMenuItemRemoveConnections.setText(MessageFormat.format(testi.getString("OccupazioneBinari.deleteConnectionsSelectedArea"), dtcSet.size()));
            jMenuItemRemoveConnections.setVisible(!dtcSet.isEmpty());
            
            // The menu opens only when at least one of its three items is visible.
            if (jMenuItemCreateConnectionSelectedArea.isVisible() || jMenuItemMoveToTrack.isVisible() || jMenuItemRemoveConnections.isVisible()) {
                jPopupMenuAreaSelezione.show(evt.getComponent(), evt.getX(), evt.getY());
            }
        } else {
            // Every click outside the area-menu case discards the previous selection and leaves
            // select mode until shift is seen again.
            startRettangoloSelezione = null;
            endRettangoloSelezione = null;
            setTreniSelezionati = null;
            setTrenoPassaggioSelezionati = null;
            isSelectMode = false;
            // A left-click only records the start point and returns, so it never reaches the train
            // hit test below.
            if ((evt.getButton() == MouseEvent.BUTTON1)) {
                trenoSelezionato = null;
                startRettangoloSelezione = evt.getPoint();
                endRettangoloSelezione = evt.getPoint();
                if (evt.isShiftDown()) {
                    isSelectMode = true;
                }
                return;
            }
            try {
                for (AreaNumeroTreno ant : areeNumeriTreni) {
                    // Areas are stored in content coordinates; subtracting the rounded pan maps
                    // the screen x onto them, so with offsetX -120 a click at x 200 tests x 320.
                    if (ant.seleziona(evt.getX() - (int) Math.round(offsetX), evt.getY())) {

                        if (evt.getButton() == MouseEvent.BUTTON3) {
                            // Stays null when the passage belongs to no connection at this
                            // location; the checkbox is then disabled and shown unticked.
                            Boolean corrispondenzaPasseggeri = null;
                            for (DatiTrenoCorrispondente dtc : interfacciaOrario.getManovre().getGiroTreniLoc(localita.getID())) {
                                TrenoPassaggioCorrispondenza trenoPassaggio = dtc.findTrenoPassaggioCorrispondenza(ant.idTreno);
                                if ((trenoPassaggio != null) && (trenoPassaggio.getPassaggio() == ant.passaggio.intValue())) {
                                    corrispondenzaPasseggeri = trenoPassaggio.corrispondenzaPasseggeri;
                                    break;
                                }
                            }
                            // With this flag set the composition popup is the one filled in and
                            // shown.
                            boolean isComposizione = true;

                            DatiPercorsoLocalita dplOrigin = interfacciaOrario.getTreni().getPercorso(ant.idTreno).getFirst();
                            DatiPercorsoLocalita dplDest = interfacciaOrario.getTreni().getPercorso(ant.idTreno).getLast();
                            String strOrigin = interfacciaOrario.getInfrastruttura().getNomeLocalita(dplOrigin.idLocalita, tipoCodice.getID());
                            String strDest = interfacciaOrario.getInfrastruttura().getNomeLocalita(dplDest.idLocalita, tipoCodice.getID());
                            // For example a 30-character name becomes its first 25 characters plus
                            // "...", 28 in all.
                            if (strOrigin.length() > 28) {
                                strOrigin = strOrigin.substring(0, MAXCHARS) + "...";
                            }
                            if (strDest.length() > 28) {
                                strDest = strDest.substring(0, MAXCHARS) + "...";
                            }
                            // Origin time is the first route entry's departure and destination
                            // time the last entry's arrival, both as seconds formatted HH:mm:ss.
                            String strDepartureTime = (timeFormatter.format(dplOrigin.oraPartenza.intValue()));
                            String strArrivalTime = (timeFormatter.format(dplDest.oraArrivo.intValue()));
                            if (isComposizione) {
                                jMenuItemTrenoC.setText(ant.numeroTreno);
                                jMenuItemTrenoOriginC.setText(MessageFormat.format(testi.getString("OccupazioniBinari.luogoOraPartenza"), strOrigin, strDepartureTime));
                                jMenuItemTrenoDestinationC.setText(MessageFormat.format(testi.getString("OccupazioniBinari.luogoOraArrivo"), strDest, strArrivalTime));
                                // Boolean.TRUE.equals treats null as unticked, so a passage
                                // outside any connection shows an empty, disabled box.
                                jMenuItemPasseggeri.setEnabled(corrispondenzaPasseggeri != null);
                                jMenuItemPasseggeri.setSelected(Boolean.TRUE.equals(corrispondenzaPasseggeri));
                                jPopupMenuComposizione.show(evt.getComponent(), evt.getX(), evt.getY());
                            } else {
                                jMenuItemTrenoR.setText(ant.numeroTreno);
                                jMenuItemTrenoOriginR.setText(MessageFormat.format(testi.getString("OccupazioniBinari.luogoOraPartenza"), strOrigin, strDepartureTime));
                                jMenuItemTrenoDestinationR.setText(MessageFormat.format(testi.getString("OccupazioniBinari.luogoOraArrivo"), strDest, strArrivalTime));
                                jPopupMenuRotabile.show(evt.getComponent(), evt.getX(), evt.getY());
                            }
                            // Stored after the popup is shown, before any item can be picked, so
                            // the menu actions read this passage.
                            trenoSelezionato = new TrenoPassaggio(ant.idTreno, ant.passaggio.intValue());
                        }

                        if ((evt.getClickCount() > 1) && (evt.getButton() == MouseEvent.BUTTON1) && (scenarioEditabile)) {
                            //doppio click: si riassegna il piazzamento corrente al treno selezionato, in un unico gruppo di azioni
                            interfacciaOrario.getAzioniManager().iniziaGruppoAzioni();
                            // Each arrival and departure descriptor of the clicked passage,
                            // manoeuvres excluded, has its current occupation track written as an
                            // explicit placement; PiazzamentoException is ignored per descriptor
                            // so the others still run.
                            for (DatiOccupazioneBinario dob : listaOccupazioniBinario) {
                                for (DescrittoreTreno dt : dob.descrittoreArrivo) {
                                    if ((dt.datiManovra == null)
                                            && (dt.trenoPassaggio.idTreno.equals(ant.idTreno))
                                            && (dt.trenoPassaggio.passaggio == ant.passaggio.intValue())) {
                                        try {
                                            interfacciaOrario.getTreni().setPiazzamento(dt.trenoPassaggio.idTreno, dt.trenoPassaggio.passaggio, dob.idBinarioPiazzamento);
                                        } catch (PiazzamentoException e) {
                                        }
                                    }
                                }
                                for (DescrittoreTreno dt : dob.descrittorePartenza) {
                                    if ((dt.datiManovra == null)
                                            && (dt.trenoPassaggio.idTreno.equals(ant.idTreno))
                                            && (dt.trenoPassaggio.passaggio == ant.passaggio.intValue())) {
                                        try {
                                            interfacciaOrario.getTreni().setPiazzamento(dt.trenoPassaggio.idTreno, dt.trenoPassaggio.passaggio, dob.idBinarioPiazzamento);
                                        } catch (PiazzamentoException e) {
                                        }
                                    }
                                }
                            }
                            interfacciaOrario.getAzioniManager().commitGruppoAzioni();
                        }

                        // The first hit ends the handler, so a train area on top of a manoeuvre
                        // area wins.
                        return;
                    }
                }
                interfacciaOrario.getAzioniManager().commitGruppoAzioni();
            } catch (PermessiException ex) {
                // PermessiException is reported as a warning to the user instead of propagating.
                TrenoOptionPane.showMessageDialog(obf, ex.getMessage(), "", JOptionPane.WARNING_MESSAGE);
            }

            // Manoeuvre areas are tested only when no train area matched; a right-click on one
            // remembers its manoeuvre for the edit item.
            for (AreaManovra am : areeManovre) {
                if (am.seleziona(evt.getX() - (int) Math.round(offsetX), evt.getY()) && (evt.getButton() == MouseEvent.BUTTON3)) {
                    //ci troviamo su di una manovra
                    manovraSelezionata = am.dm;
                    jMenuItemEditManovra.setText(testi.getString("OccupazioneBinari.modificaManovra"));
                    jPopupMenuManovra.show(evt.getComponent(), evt.getX(), evt.getY());
                }
            }
        }
    }

    /**
     * Moves the right-clicked passage to a track picked from a dialog listing the station's tracks
     * in position order, pre-selecting the current one.
     */
    private void jMenuItemSpostaBinarioCActionPerformed(ActionEvent evt) {
        if (!scenarioEditabile) {
            return;
        }
        LinkedList<String> temp = new LinkedList<String>();

        String binarioSelezionato = null;

        DatiOccupazioneBinario dobInteressato = null;

        Iterator<DatiOccupazioneBinario> iDOB = listaOccupazioniBinario.iterator();
        // Stops at the first occupation containing the passage on either side; descriptors without
        // a passage (manoeuvres) are skipped.
        while (iDOB.hasNext() && (dobInteressato == null)) {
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

        if (dobInteressato != null) {//si crea una lista di binari da un TreeMap per ordinarli per posizione
            Map<Integer, DatiBinario> mapDatiBinario = interfacciaOrario.getInfrastruttura().getBinariStazione(localita.getID());
            TreeMap<Integer, DatiBinario> tmBinari = new TreeMap<Integer, DatiBinario>();

            for (DatiBinario db : mapDatiBinario.values()) {
                // Keyed by posizione so the dialog lists tracks in display order; two tracks with
                // the same position keep only the later one.
                tmBinari.put(db.posizione, db);
            }

            for (DatiBinario db : tmBinari.values()) {
                String s = db.getDescrizione(tipoCodice);
                temp.addLast(s);
                if (db.idBinario == dobInteressato.idBinarioPiazzamento.intValue()) {
                    binarioSelezionato = s;
                }
            }
            // The dialog returns the chosen description, or null on cancel, in which case nothing
            // changes.
            Object o = TrenoOptionPane.showInputDialog(obf, testi.getString("OccupazioneBinari.binarioDestinazione"), "", 5, null, temp.toArray(), binarioSelezionato);//NOI18N
            if (o != null) {
                // The choice is matched back by description text, so each track whose description
                // equals the chosen one is applied in turn.
                for (DatiBinario db : mapDatiBinario.values()) {
                    String s = db.getDescrizione(tipoCodice);
                    if (s.equals(o.toString())) {
                        // The local occupation is updated at once so the next repaint shows the
                        // new track before any rebuild.
                        dobInteressato.idBinarioPiazzamento = db.idBinario;
                        try {
                            interfacciaOrario.getTreni().setPiazzamento(trenoSelezionato.getIDTreno(), trenoSelezionato.getPassaggio(), db.idBinario);
                        } catch (PermessiException ex) {
                            TrenoOptionPane.showMessageDialog(obf, ex.getMessage(), "", JOptionPane.WARNING_MESSAGE);
                        } catch (PiazzamentoException ex) {
                            TrenoOptionPane.showMessageDialog(obf, ex.getMessage(), "", JOptionPane.WARNING_MESSAGE);
                        }
                    }
                }
            }
        }
        // Conflicts are recomputed on the local list in every case, including cancel, so the
        // markers match the shown tracks.
        CercaConflitti.rilevaConflitti(listaOccupazioniBinario, interfacciaOrario.getInfrastruttura().getBinariStazione(localita.getID()), true);
    }

    /**
     * Only the left button starts a pan or a train drag; pIniziale becomes the pan anchor for
     * formMouseDragged.
     */
    private void formMousePressed(MouseEvent evt) {//GEN-FIRST:event_formMousePressed
        if (evt.getButton() != MouseEvent.BUTTON1) {
            return;
        }
        pIniziale = evt.getPoint();
        if (areeNumeriTreni == null) {
            return;
        }
        // Every matching area overwrites the candidate, so with overlapping areas the last one in
        // set iteration order is the train that will be dragged.
        for (AreaNumeroTreno ant : areeNumeriTreni) {
            if (ant.seleziona(evt.getX() - (int) Math.round(offsetX), evt.getY())) {
                idTrenoDaSpostare = new TrenoPassaggio(ant.idTreno, ant.passaggio.intValue());
            }
        }
        repaint();
    }

    /**
     * True when the drag is steeper than 60 degrees: dx must be below dy/tan 60 ≈ 0.577*dy, so a
     * 100-pixel vertical drag allows at most 57 pixels sideways.
     */
    private boolean isTrainToBeMoved(Point p1, Point p2) {
        if ((p1 == null) || (p2 == null)) {
            return false;
        }
        double dx = Math.abs(p1.getX() - p2.getX());
        double dy = Math.abs(p1.getY() - p2.getY());
        return (dx < (dy / (Math.tan(Math.toRadians(60d)))));
    }


/**
 * Ends a gesture: collects the selection, announces it, stops the pan and, for a steep drag that
 * started on a train, moves that train to the track row nearest the release point.
 */
private void formMouseReleased(MouseEvent evt)
{
   wasReleased = true;

   // Pan-corrected corners; only their difference is used by isTrainToBeMoved, so subtracting the
   // same offset keeps the slope test unchanged.
   Point p1 = startRettangoloSelezione == null ? null : new Point((int)(startRettangoloSelezione.x - offsetX), startRettangoloSelezione.y);
   Point p2 = endRettangoloSelezione == null ? null : new Point((int)(endRettangoloSelezione.x - offsetX), endRettangoloSelezione.y);

   Rectangle2D r2d = getOffsetSelectionRectangle();

   // Both sets are rebuilt on each release; without shift the rectangle is null and they stay
   // empty.
   setTreniSelezionati = new HashSet<IDTreno> ();
   setTrenoPassaggioSelezionati = new HashSet<TrenoPassaggio>();

   if (r2d != null)
   {

      for (AreaNumeroTreno ant : areeNumeriTreni)
      {

         if (ant.isPartOfArea(r2d))
         {
            setTreniSelezionati.add(ant.idTreno);
            setTrenoPassaggioSelezionati.add(new TrenoPassaggio(ant.idTreno, ant.passaggio));

         }
      }
   }

   repaint();

   if (!setTreniSelezionati.isEmpty())
   {
      // Other views receive the selected train ids; an empty selection sends no event.
      trenoBase.trenoMain.callEvent(SelezioneTrenoEvent.class, setTreniSelezionati);
   }

   // Clearing the anchor stops further drag events from panning until the next left press.
   pIniziale = null;

   if (idTrenoDaSpostare == null)
   {
      return;
   }

   // Read-only scenarios drop the pending move but keep the selection made above.
   if (!scenarioEditabile)
   {
      idTrenoDaSpostare = null;
      return;
   }

   if(isTrainToBeMoved(p1, p2))
   {
      // Tracks share the height left after a 50-pixel top margin and a 20-pixel bottom margin,
      // split into size + 0.5 rows as in painting; e.g. height 470 with 4 selected tracks gives
      // deltaH ≈ 88.9.
      float deltaH = (this.getHeight() - MARGINE_SUPERIORE - MARGINE_INFERIORE)/(this.binariSelezionati.size() + 0.5f);

      // The first row centre sits one row below the top margin, as painted; with deltaH ≈ 88.9
      // that is y ≈ 138.9, then 227.8, 316.7, 405.6.
      float d = MARGINE_SUPERIORE + deltaH;

      DatiBinario dbSel = null;
      float distanza = Float.MAX_VALUE;

      // Rows are walked in posizione order, the same order used for painting, so the n-th selected
      // track matches the n-th painted row.
      Map<Integer, DatiBinario> mapDatiBinario =
      interfacciaOrario.getInfrastruttura().getBinariStazione(localita.getID());

      TreeMap<Integer, DatiBinario> tmBinari = new TreeMap<Integer, DatiBinario>();

      for (DatiBinario db : mapDatiBinario.values())
      {
         tmBinari.put(db.posizione, db);
      }

      for (DatiBinario db : tmBinari.values())
      {

         if (this.binariSelezionati.contains(db.idBinario))
         {
            // Only tracks shown as rows advance d; the nearest centre wins, for example y 300 with
            // centres 138.9, 227.8, 316.7 picks the third (distance 16.7).
            float delta = Math.abs(d - evt.getY());

            if (delta < distanza)
            {
               distanza = delta;
               dbSel = db;
            }
            d += deltaH;
         }
      }

      if (dbSel != null)
      {

         DatiOccupazioneBinario dobInteressato = null;

         // Scans every occupation, so when the passage appears in several the last one in list
         // order is the one changed.
         for (DatiOccupazioneBinario dob : listaOccupazioniBinario)
         {

            for (DescrittoreTreno dt : dob.descrittoreArrivo)
            {
               if (dt.trenoPassaggio == null)
               {
                  continue;
               }

               if (dt.trenoPassaggio.equals(idTrenoDaSpostare))
               {
                  dobInteressato = dob;
               }
            }

            for (DescrittoreTreno dt : dob.descrittorePartenza)
            {
               if (dt.trenoPassaggio == null)
               {
                  continue;
               }

               if (dt.trenoPassaggio.equals(idTrenoDaSpostare))
               {
                  dobInteressato = dob;
               }
            }
         }

         if (dobInteressato != null)
         {
            // Writes only when the track actually changes or none was set, avoiding a useless
            // model action for a drop on the same row.
            if (dobInteressato.idBinarioPiazzamento == null || dobInteressato.idBinarioPiazzamento != dbSel.idBinario)
            {
               dobInteressato.idBinarioPiazzamento = dbSel.idBinario;

               try
               {
                  interfacciaOrario.getTreni().setPiazzamento(idTrenoDaSpostare.getIDTreno(),
                      idTrenoDaSpostare.getPassaggio(), dbSel.idBinario);

               }
               catch (PermessiException | PiazzamentoException ex)
               {
                  TrenoOptionPane.showMessageDialog(obf, ex.getMessage(), "", JOptionPane.WARNING_MESSAGE);
               }
            }
         }

         // Recomputes conflict markers on the local list after a drop on any row, whether or not
         // the track changed.
         CercaConflitti.rilevaConflitti(listaOccupazioniBinario,
            interfacciaOrario.getInfrastruttura().getBinariStazione(localita.getID()), true);
      }
   }

   // The pending move is consumed whether or not a track was found, so the next release cannot
   // reuse it.
   idTrenoDaSpostare = null;
   repaint();
}

private void jMenuItemCollegaSuccessivoActionPerformed(ActionEvent evt)
{
   // Links with its own action group, then rebuilds the occupations from the model to show the new
   // connection.
   this.collegaTreni(trenoSelezionato, true);
   this.setIDLocalitaCollezioniTreni(localita, setCollezioni, treniFiltrati);
}

private void jMenuItemScollegaGiroMaterialeActionPerformed(ActionEvent evt)
{

   // Deletes the whole connection holding the selected passage, then rebuilds the view.
   rimuoviGiroCollegatoATrenoPassaggio(trenoSelezionato);
   this.setIDLocalitaCollezioniTreni(localita, setCollezioni, treniFiltrati);
}

/**
 * Opens the manoeuvre dialog for the first occupation containing the selected passage, editing its
 * existing manoeuvre or preparing a new one.
 */
private void jMenuItemAggiungiManovraCActionPerformed(ActionEvent evt)
{

   for (DatiOccupazioneBinario dob : listaOccupazioniBinario)
   {
      boolean trenoCorrispondenteArrivoTrovato = false;
      boolean trenoCorrispondentePartenzaTrovato = false;
      DatiManovra dm = null;

      for (DescrittoreTreno dta : dob.descrittoreArrivo)
      {
         if (dta.trenoPassaggio != null && dta.trenoPassaggio.equals(trenoSelezionato))
         {
            trenoCorrispondenteArrivoTrovato = true;
         }

         // Any manoeuvre descriptor in the occupation is taken, whichever train it sits next to; a
         // departure-side one found later replaces an arrival-side one.
         if (dta.datiManovra != null)
         {
            dm = dta.datiManovra;
         }
      }

      for (DescrittoreTreno dtp : dob.descrittorePartenza)
      {
         if (dtp.trenoPassaggio != null && dtp.trenoPassaggio.equals(trenoSelezionato))
         {
            trenoCorrispondentePartenzaTrovato = true;
         }

         if (dtp.datiManovra != null)
         {
            dm = dtp.datiManovra;
         }
      }

      if (!trenoCorrispondenteArrivoTrovato && !trenoCorrispondentePartenzaTrovato)
      {
         continue;
      }

      // A new manoeuvre comes from the depot when the selected passage is on the arrival side, and
      // is bound to this occupation's connection id.
      if (dm == null)
      {
         dm = new DatiManovra();
         dm.arrivoDaDeposito = trenoCorrispondenteArrivoTrovato;
         dm.idCorrispondenza = dob.idCorrispondenza;
      }

      EditorManovraDialog nmd = new EditorManovraDialog(this.obf,
      interfacciaOrario, testi, dm, trenoSelezionato, dob.idBinarioPiazzamento,
      trenoCorrispondenteArrivoTrovato, tipoCodice, setDepositi);
      nmd.setVisible(true);
      // Only the first occupation containing the passage is handled.
      break;
   }
}

/**
 * Deletes the manoeuvre found in the first occupation holding the selected passage, identified by
 * connection id and by whether it arrives from the depot.
 */
private void jMenuItemRimuoviManovraCActionPerformed(ActionEvent evt)
{

   for (DatiOccupazioneBinario dob : listaOccupazioniBinario)
   {
      boolean trenoCorrispondenteArrivoTrovato = false;
      boolean trenoCorrispondentePartenzaTrovato = false;
      DatiManovra dm = null;

      for (DescrittoreTreno dta : dob.descrittoreArrivo)
      {
         if (dta.trenoPassaggio != null && dta.trenoPassaggio.equals(trenoSelezionato))
         {
            trenoCorrispondenteArrivoTrovato = true;
         }

         if (dta.datiManovra != null)
         {
            dm = dta.datiManovra;
         }
      }

      for (DescrittoreTreno dtp : dob.descrittorePartenza)
      {
         if (dtp.trenoPassaggio != null && dtp.trenoPassaggio.equals(trenoSelezionato))
         {
            trenoCorrispondentePartenzaTrovato = true;
         }

         if (dtp.datiManovra != null)
         {
            dm = dtp.datiManovra;
         }
      }

      if (!trenoCorrispondenteArrivoTrovato && !trenoCorrispondentePartenzaTrovato)
      {
         continue;
      }

      if (dm != null)
      {

         try
         {
            interfacciaOrario.getManovre().eliminaManovra(dob.idCorrispondenza, dm.arrivoDaDeposito);
         }
         catch (PermessiException ex)
         {
            TrenoOptionPane.showMessageDialog(obf, ex.getMessage(), "", JOptionPane.WARNING_MESSAGE);
         }
      }
      // Stops after the first matching occupation even when it has no manoeuvre to delete.
      break;
   }
}

/**
 * Moves every family train of the selected passage's occupation to a chosen track by setting the
 * family placement, all in one action group.
 */
private void jMenuItemSpostaBinarioFamigliaActionPerformed(ActionEvent evt)
{

   if (!scenarioEditabile)
   {
      return;
   }

   LinkedList<String> temp = new LinkedList<String>();
   String binarioSelezionato = null;
   DatiOccupazioneBinario dobInteressato = null;
   Iterator<DatiOccupazioneBinario> iDOB = listaOccupazioniBinario.iterator();

   while (iDOB.hasNext() && dobInteressato == null)
   {
      DatiOccupazioneBinario dob = iDOB.next();

      // Manoeuvre descriptors are skipped before the passage comparison, since they carry no
      // passage.
      for (DescrittoreTreno dt : dob.descrittoreArrivo)
      {
         if (dt.datiManovra != null)
         {
            continue;
         }

         if (dt.trenoPassaggio.equals(this.trenoSelezionato))
         {
            dobInteressato = dob;
         }
      }

      for (DescrittoreTreno dt : dob.descrittorePartenza)
      {
         if (dt.datiManovra != null)
         {
            continue;
         }

         if (dt.trenoPassaggio.equals(this.trenoSelezionato))
         {
            dobInteressato = dob;
         }
      }
   }

   Map<Integer, DatiBinario> mapDatiBinario =
   interfacciaOrario.getInfrastruttura().getBinariStazione(localita.getID());

   if (dobInteressato != null)
   {
      // Tracks are listed in map order here, unlike the position-sorted list of the single-train
      // move.
      for (DatiBinario db : mapDatiBinario.values())
      {
         String s = db.getDescrizione(this.tipoCodice);
         temp.addLast(s);

         if (db.idBinario == dobInteressato.idBinarioPiazzamento)
         {
            binarioSelezionato = s;
         }
      }

      Object o = TrenoOptionPane.showInputDialog(this.obf,
          testi.getString("OccupazioneBinari.binarioDestinazione"), "", 5,
          null, temp.toArray(), binarioSelezionato);

      if (o != null)
      {
         try
         {
            interfacciaOrario.getAzioniManager().iniziaGruppoAzioni();

            for (DatiBinario db : mapDatiBinario.values())
            {
               String s = db.getDescrizione(this.tipoCodice);

               if (s.equals(o.toString()))
               {

                  Set<DescrittoreTreno> descrittori = new HashSet<DescrittoreTreno>();

                  for (DescrittoreTreno dt : dobInteressato.descrittoreArrivo)
                  {
                     if (dt.datiManovra != null)
                     {
                        continue;
                     }

                     // Single trains are left out because they have no family placement to set.
                     if (!dt.trenoPassaggio.idTreno.isTrenoSingolo())
                     {
                        descrittori.add(dt);
                     }
                  }

                  for (DescrittoreTreno dt : dobInteressato.descrittorePartenza)
                  {
                     if (dt.datiManovra != null)
                     {
                        continue;
                     }

                     if (!dt.trenoPassaggio.idTreno.isTrenoSingolo())
                     {
                        descrittori.add(dt);
                     }
                  }

                  for (DescrittoreTreno dt : descrittori)
                  {
                     // Converts the train passage to the matching family passage; the direction
                     // flag is true when the train has a forward progressive number in the family.
                     int passaggio = interfacciaOrario.getTreni().
                     getPassaggioFamigliaDaPassaggioTreno(dt.trenoPassaggio.idTreno, dt.trenoPassaggio.passaggio);

                     boolean andata = dt.trenoPassaggio.idTreno.getProgressivaTrenoFamiglia() != null;

                     interfacciaOrario.getFamiglie().setPiazzamentoFamiglia(dt.trenoPassaggio.idTreno.getIDFamiglia(),
                     passaggio, db.idBinario, andata);
                  }
               }
            }

            // All family placements commit together; a permission or timetable constraint
            // exception reports a warning instead.
            interfacciaOrario.getAzioniManager().commitGruppoAzioni();
         }
         catch (PermessiException | VincoloOrarioException ex)
         {
            TrenoOptionPane.showMessageDialog(this.obf, ex.getMessage(), "", JOptionPane.WARNING_MESSAGE);
         }
      }
   }

   // Conflicts are recomputed on the local list, which keeps the old tracks until the next
   // rebuild.
   CercaConflitti.rilevaConflitti(this.listaOccupazioniBinario, mapDatiBinario, true);
}

private void jMenuItemCollegaSuccessivoFamigliaActionPerformed(ActionEvent evt)
{

   // Family linking needs a family; a single train gets the out-of-family warning.
   if (trenoSelezionato.getIDTreno().isTrenoSingolo())
   {
      TrenoOptionPane.showMessageDialog(this.obf, testi.getString("OccupazioneBinari.trenoFuoriFamiglia"), "", JOptionPane.WARNING_MESSAGE);
      return;
   }

   collegaTreniFamiglia(trenoSelezionato);
}

private void jMenuItemScollegaGiroMaterialeFamigliaActionPerformed(ActionEvent evt)
{

   if (trenoSelezionato.getIDTreno().isTrenoSingolo())
   {
      TrenoOptionPane.showMessageDialog(this.obf, testi.getString("OccupazioneBinari.trenoFuoriFamiglia"), "", JOptionPane.WARNING_MESSAGE);
      return;
   }

   rimuoviGiriDaTrenoPassaggioFamiglia(trenoSelezionato);
}

/**
 * Single trains open their timetable editor, family trains the family editor focused on this
 * train; either window is registered with trenoBase.
 */
private void jMenuItemSchedaTrenoCActionPerformed(ActionEvent evt)
{

   if (trenoSelezionato.getIDTreno().isTrenoSingolo())
   {
      EditorOrarioTreno eo = new EditorOrarioTreno(trenoSelezionato.getIDTreno(), trenoBase, tipoCodice);
      eo.setVisible(true);
      trenoBase.aggiungiFinestraOrarioTreno(trenoSelezionato.getIDTreno(), eo);
   }
   else
   {
      EditorOrarioFamiglia eo = new EditorOrarioFamiglia(trenoSelezionato.getIDTreno().getIDFamiglia(),
          null, trenoBase, tipoCodice);

      eo.setTrenoVisualizzato(trenoSelezionato.getIDTreno());

      eo.setVisible(true);

      trenoBase.aggiungiFinestraOrarioFamiglia(trenoSelezionato.getIDTreno().getIDFamiglia(), eo);
   }
}

private void jMenuItemSchedaTrenoRActionPerformed(ActionEvent evt)
{

   // Same action as the composition menu item; the event argument is not needed.
   this.jMenuItemSchedaTrenoCActionPerformed(null);
}

/**
 * Without shift, a left-button drag pans the view horizontally; with shift it grows the selection
 * rectangle; either way endRettangoloSelezione follows the pointer.
 */
private void formMouseDragged(MouseEvent evt)
{
   // After a release the first drag event starts a fresh gesture, discarding the previous
   // rectangle and selected sets.
   if (wasReleased)
   {
      startRettangoloSelezione = null;
      endRettangoloSelezione = null;
      wasReleased = false;
      setTreniSelezionati = null;
      setTrenoPassaggioSelezionati = null;
   }

   // The first drag event of a gesture fixes the rectangle's start and whether it is a selection.
   if (startRettangoloSelezione == null)
   {
      startRettangoloSelezione = evt.getPoint();
      isSelectMode = evt.isShiftDown();
   }

   endRettangoloSelezione = evt.getPoint();

   if (evt.isShiftDown())
   {
      isSelectMode = true;
      repaint();
      return;
   }

   if (pIniziale != null)
   {
      // Pans by the x distance since the previous event, for example moving from 300 to 312 adds
      // 12 pixels.
      offsetX += (evt.getPoint().x - pIniziale.x);
   }

   // Clamps the pan so the content cannot leave a gap at either end of the plot.
   controllaLimitiOffset();

   // Advancing the anchor makes each event add only its own delta.
   pIniziale = evt.getPoint();
   repaint();
}

/**
 * Zooms the time axis around the pointer: each wheel event changes zoomX by about ten percent.
 */
private void formMouseWheelMoved(MouseWheelEvent evt)
{

   int notches = evt.getWheelRotation();

   if (notches == 0)
   {
      return;
   }

   // One notch gives zoomX*0.9 and minus one gives zoomX*1.1; two notches in a single event give
   // 0.95, so larger counts zoom in smaller steps.
   float zoomX2 = zoomX - ((zoomX * 0.1f) / notches);

   zoomX2 = Math.max(zoomX2, ZOOM_MIN);
   zoomX2 = Math.min(zoomX2, ZOOM_MAX);

   // keep the point under the cursor fixed while zooming
   double deltaX = evt.getPoint().x - MARGINE_SINISTRO - offsetX;
   // With zoom going from 1 to 1.1, offset 0 and pointer 200 pixels right of the margin, the
   // offset becomes -20, so the content point at 200 (now drawn at 220) stays under the pointer.
   offsetX += deltaX * (1f - zoomX2 / zoomX);

   zoomX = zoomX2;

   // The selection is dropped because its screen corners no longer match the rescaled content.
   this.startRettangoloSelezione = null;
   this.endRettangoloSelezione = null;

   controllaLimitiOffset();

   this.repaint();
}

/**
 * Opens the manoeuvre dialog for the manoeuvre clicked in the chart, then saves it when it is
 * bound to a connection (id not zero).
 */
private void jMenuItemEditManovraActionPerformed(ActionEvent evt)
{

   EditorManovraDialog nmd = new EditorManovraDialog(this.obf,
   interfacciaOrario, testi, manovraSelezionata, null, 0, true, tipoCodice, setDepositi);

   nmd.setVisible(true);

   if (manovraSelezionata.idCorrispondenza != 0)
   {
      try
      {
         interfacciaOrario.getManovre().setManovra(manovraSelezionata);
      }
      catch (PermessiException ex)
      {
         TrenoOptionPane.showMessageDialog(this.obf, ex.getMessage(), "", JOptionPane.WARNING_MESSAGE);
      }
   }
}

/**
 * Duplicates the selected single train, or its whole family when it belongs to one.
 */
private void jMenuItemDuplicaTrenoCActionPerformed(ActionEvent evt)
{

   if (!scenarioEditabile)
   {
      return;
   }

   if (trenoSelezionato.getIDTreno().isTrenoSingolo())
   {
      DuplicaTreni duplicaTreni = new DuplicaTreni(trenoSelezionato.getIDTreno(),
          trenoBase);
      duplicaTreni.setVisible(true);
   }
   else
   {
      DuplicaTreni duplicaTreni = new DuplicaTreni(trenoSelezionato.getIDTreno().getIDFamiglia().intValue(),
          trenoBase);
      duplicaTreni.setVisible(true);
   }
}

private void jMenuItemRimuoviRosteringActionPerformed(ActionEvent evt)
{

   // Resets the rolling-stock assignment of the whole model, not only of the selected train.
   interfacciaOrario.getRotabili().resetRotabili();
}

    /**
     * Handler per click del mouse sul menu contestuale
     * Attiva / disattiva la corrispondenza dei passeggeri per il treno
     * @param evt 
     */
    private void jMenuItemPasseggeriActionPerformed(java.awt.event.ActionEvent evt) {
	if(trenoSelezionato == null)
	    return;
	// Finds the connection at this location holding the selected passage, writes the checkbox
	// state into its passenger flag, saves it and commits; failures are only logged.
	for(DatiTrenoCorrispondente dtc : interfacciaOrario.getManovre().getGiroTreniLoc(localita.getID())){
	    TrenoPassaggioCorrispondenza trenoPassaggio = dtc.findTrenoPassaggioCorrispondenza(trenoSelezionato.getIDTreno());
	    if(trenoPassaggio != null && trenoPassaggio.getPassaggio() == trenoSelezionato.getPassaggio()){
		trenoPassaggio.corrispondenzaPasseggeri = jMenuItemPasseggeri.isSelected();
		try {
		    interfacciaOrario.getManovre().setGiroTreni(dtc);
		    interfacciaOrario.getAzioniManager().commitGruppoAzioni();
		} catch (PermessiException | ConflittoCorrispondenzeException ex) {
		    Logger.getLogger(OccupazioneBinariPanel.class.getName()).log(Level.SEVERE, null, ex);
		}

		break;
	    }
	}
    }

    /**
     * Selection changes are handled by the action listener; this item listener does nothing.
     */
    private void jMenuItemPasseggeriItemStateChanged(java.awt.event.ItemEvent evt) {
    }

    /**
     * Restituisce l'orario più piccolo fra quelli forniti, opportunamente traslati
     * per tenere conto di un eventuale spostamento del treno a 24 ore in avanti
     * @param t1
     * @param t2
     * @param offsetGiornata2
     * @return 
     */
    private Integer getEarliest(Integer t1, Integer t2, Integer offsetGiornata2){
	// Both t1 missing returns t2 shifted by whole days; t1=82800 (23:00) and t2=3600 with offset 1
	// give 90000, so 82800 is earlier.
	if(t1 == null){
	    if(t2 == null)
		return null;
	    else
		return t2+(offsetGiornata2 == null ? 0 : offsetGiornata2*86400);
	}
	else{
	    // With t1 present, a missing t2 or missing offset returns t1 unchanged.
	    if(t2 == null || offsetGiornata2 == null)
		return t1;
	    else{
		//si sincronizzano gli orari
		t2 = t2 + offsetGiornata2*86400;
		return t1 < t2 ? t1 : t2;
	    }
	}
    }
    
    /**
     * Restituisce l'orario più grande fra quelli forniti, opportunamente traslati
     * per tenere conto di un eventuale spostamento del treno a 24 ore in avanti
     * @param t1
     * @param t2
     * @param offsetGiornata2
     * @return 
     */
    private Integer getLatest(Integer t1, Integer t2, Integer offsetGiornata2){
	// Same shift as getEarliest, keeping the larger value: t1=82800 and t2=3600 with offset 1 give
	// 90000.
	if(t1 == null){
	    if(t2 == null)
		return null;
	    else
		return t2+(offsetGiornata2 == null ? 0 : offsetGiornata2*86400);
	}
	else{
	    if(t2 == null || offsetGiornata2 == null)
		return t1;
	    else{
				t2 = t2 + offsetGiornata2*86400;
		return t1 > t2 ? t1 : t2;
	    }
	}
    }
    
    /**
     * Scorre le liste di occupazione dei binari per trovare i riferimenti ad un
     * certo trenoPassaggio e restituire un Pair<OffsetGiorni arrivo, OffsetGiorni partenza>
     * @param tp
     * @return 
     */
    private Pair<Integer, Integer> getOffsetGiornata(TrenoPassaggio tp){
	Integer arrivalDay = null, departureDay = null;
	// The break leaves only the inner loop, so a passage found in several occupations takes its
	// days from the last one in list order; the key is the arrival day, the value the departure
	// day, null when absent.
	for(DatiOccupazioneBinario dob : listaOccupazioniBinario){
	    for(DescrittoreTreno dt : dob.descrittoreArrivo)
		if(dt.trenoPassaggio != null && Objects.equals(dt.trenoPassaggio.idTreno, tp.getIDTreno()) && dt.trenoPassaggio.passaggio == tp.getPassaggio()){
		    arrivalDay = dt.trenoPassaggio.giornata;
		    break;
		}
	    for(DescrittoreTreno dt : dob.descrittorePartenza)
		if(dt.trenoPassaggio != null && Objects.equals(dt.trenoPassaggio.idTreno, tp.getIDTreno()) && dt.trenoPassaggio.passaggio == tp.getPassaggio()){
		    departureDay = dt.trenoPassaggio.giornata;
		    break;
		}
	}
	return new Pair<>(arrivalDay, departureDay);
    }
    
    /**
     * Crea una connection fra tutti i treni selezionati, se possibile.
     * @param evt 
     */
    private void jMenuItemCreateConnectionSelectedAreaActionPerformed(java.awt.event.ActionEvent evt) {
	// Creates one connection from the selected non-transit passages after checking that they share
	// one track and that arrivals and departures are in a usable order.
	Set<TrenoPassaggio> tpSet = getSetTrenoPassaggioSelezionatiSenzaTransiti();
	Map<Integer, Set<TrenoPassaggio>> mapPerBinario = new HashMap<>();
	Integer orarioPrimoArrivo = null, orarioUltimoArrivo = null, orarioPrimaPartenza = null, orarioUltimaPartenza = null;
	for(TrenoPassaggio tp : tpSet){
	    Pair<Integer, Integer> offsetGiornata = getOffsetGiornata(tp);
	    // The route index is passaggio minus 1, so passaggio is 1-based.
	    DatiPercorsoLocalita dpl = interfacciaOrario.getTreni().getPercorso(tp.getIDTreno()).get(tp.getPassaggio() - 1);
	    // Departure times use the departure-side day offset and arrival times the arrival-side
	    // one, so all four bounds are compared on one time line.
	    orarioPrimaPartenza = getEarliest(orarioPrimaPartenza, dpl.oraPartenza, offsetGiornata.getValue());
	    orarioPrimoArrivo = getEarliest(orarioPrimoArrivo, dpl.oraArrivo, offsetGiornata.getKey());
	    orarioUltimaPartenza = getLatest(orarioUltimaPartenza, dpl.oraPartenza, offsetGiornata.getValue());
	    orarioUltimoArrivo = getLatest(orarioUltimoArrivo, dpl.oraArrivo, offsetGiornata.getKey());
	    Integer idBinario = interfacciaOrario.getTreni().getPercorso(tp.getIDTreno()).get(tp.getPassaggio() - 1).idBinarioPiazzamento;
	    // An unplaced passage takes the first default track of the station matrix for its incoming
	    // arc (from the previous route entry) and outgoing arc; with no default the whole action
	    // stops with a message.
	    if(idBinario == null){
		// The first passage of a route has no incoming arc, so null is passed for it.
		DatiPercorsoArco dpaIn = (tp.getPassaggio() == 1) ? null : interfacciaOrario.getTreni().getPercorso(tp.getIDTreno()).get(tp.getPassaggio() - 2).datiPercorsoArco;
		DatiPercorsoArco dpaOut = interfacciaOrario.getTreni().getPercorso(tp.getIDTreno()).get(tp.getPassaggio() - 1).datiPercorsoArco;
		Integer idArcoIn = dpaIn == null ? null : dpaIn.idArco;
		Integer idArcoOut = dpaOut == null ? null : dpaOut.idArco;
		List<Integer> binariDefault = interfacciaOrario.getInfrastruttura().getMatriciStazione(localita.getID()).leggiSceltaDefaultBinari(idArcoIn, idArcoOut, interfacciaOrario.getTreni().getPercorso(tp.getIDTreno()).get(tp.getPassaggio() - 1).tipoPassaggio, false);
		if(binariDefault == null || binariDefault.isEmpty()){
		    TrenoOptionPane.showMessageDialog(obf, testi.getString("OccupazioneBinari.defaultPlatformIgnoto"), "", 2);
		    return;
		}
		idBinario = binariDefault.get(0);
	    }
	    if(!mapPerBinario.containsKey(idBinario))
		mapPerBinario.put(idBinario, new HashSet<>());
	    mapPerBinario.get(idBinario).add(tp);
	}
	if(mapPerBinario.isEmpty())
	    return;
	// Passages on two or more tracks cannot form one connection.
	if(mapPerBinario.size() > 1){
	    TrenoOptionPane.showMessageDialog(obf, testi.getString("OccupazioneBinari.treniSuBinariDiversiSelezionati"), "", 2);
	    return;
	}
	// A connection needs at least one arriving and one departing passage.
	if(orarioPrimoArrivo == null){
	    TrenoOptionPane.showMessageDialog(obf, testi.getString("OccupazioneBinari.trenoInArrivoMancante"), "", 2);
	    return;
	}
	if(orarioPrimaPartenza == null){
	    TrenoOptionPane.showMessageDialog(obf, testi.getString("OccupazioneBinari.trenoInPartenzaMancante"), "", 2);
	    return;
	}
	// The first departure may not precede the first arrival, nor the last departure the last
	// arrival; arrivals 10:00 and 10:30 with departures 10:15 and 10:45 pass both checks.
	if(orarioPrimaPartenza < orarioPrimoArrivo){
	    TrenoOptionPane.showMessageDialog(obf, testi.getString("OccupazioneBinari.primoTrenoConnectionNonArrivo"), "", 2);
	    return;
	}
	if(orarioUltimaPartenza < orarioUltimoArrivo){
	    TrenoOptionPane.showMessageDialog(obf, testi.getString("OccupazioneBinari.ultimoTrenoConnectionNonArrivo"), "", 2);
	    return;
	}
	// After creating, the rectangle is cleared and the occupations rebuilt so the new connection
	// shows.
	createConnection(tpSet);
	startRettangoloSelezione = null;
	endRettangoloSelezione = null;
	setIDLocalitaCollezioniTreni (localita, setCollezioni, treniFiltrati);
    }

    /**
     * Sposta i treni selezionati sul binario specificato in una finestra di
     * dialogo
     * @param evt 
     */
    private void jMenuItemMoveToTrackActionPerformed(java.awt.event.ActionEvent evt) {
	// Lists tracks in position order with the first one pre-selected, then places every selected
	// passage, transits included, on the chosen track in one action group.
	Map<Integer, DatiBinario> mapDatiBinario = interfacciaOrario.getInfrastruttura().getBinariStazione(localita.getID());
	TreeMap<Integer, DatiBinario> tmBinari = new TreeMap<>();
	List<String> temp = new ArrayList<>();
	for(DatiBinario db : mapDatiBinario.values()){
	    tmBinari.put(db.posizione, db);
	}
	for(DatiBinario db : tmBinari.values()){
	    String s = db.getDescrizione(tipoCodice);
	    temp.add(s);
	}
	// The list must hold at least one track, as temp.get(0) supplies the default choice.
	Object o = TrenoOptionPane.showInputDialog(obf, testi.getString("OccupazioneBinari.binarioDestinazione"), "", 5, null, temp.toArray(), temp.get(0));
	if(o != null){
	    interfacciaOrario.getAzioniManager().iniziaGruppoAzioni();
	    for(DatiBinario db : mapDatiBinario.values()){
		String s = db.getDescrizione(tipoCodice);
		if(s.equals(o.toString())){
		    for(TrenoPassaggio tp : setTrenoPassaggioSelezionati){
			try {
			    interfacciaOrario.getTreni().setPiazzamento(tp.getIDTreno(), tp.getPassaggio(), db.idBinario);
			} catch (PermessiException | PiazzamentoException ex) {
			    // The permission check has already rolled back the whole group, so placements
			    // applied to earlier passages are undone as well.
			    TrenoOptionPane.showMessageDialog(obf, ex.getMessage(), "", 2);
			    return;
			}
		    }
		}
	    }
	    interfacciaOrario.getAzioniManager().commitGruppoAzioni();
	}
	// On success or cancel the rectangle is cleared and the view rebuilt; the early return on an
	// error skips both.
	startRettangoloSelezione = null;
	endRettangoloSelezione = null;
	setIDLocalitaCollezioniTreni (localita, setCollezioni, treniFiltrati);
    }

    /**
     * Rimuove la corrispondenza dai treni
     * @param evt 
     */
    private void jMenuItemRemoveConnectionsActionPerformed(java.awt.event.ActionEvent evt) {
	// Deletes every connection touched by the selection in one group, then clears the rectangle
	// and rebuilds.
	Set<DatiTrenoCorrispondente> dtcSet = getGiriSelezionati();
	if(!dtcSet.isEmpty()){
	    interfacciaOrario.getAzioniManager().iniziaGruppoAzioni();
	    for(DatiTrenoCorrispondente dtc : dtcSet){
		try {
		    interfacciaOrario.getManovre().eliminaGiroTreni(dtc.getIDCorrispondenza());
		} catch (PermessiException ex) {
		    // The permission check has already rolled back the whole group, so eliminations done
		    // before the failure are undone as well, and the commit below finds no open group.
		    interfacciaOrario.getAzioniManager().commitGruppoAzioni();
		    TrenoOptionPane.showMessageDialog(obf, ex.getMessage(), "", 2);
		    return;
		}
	    }
	    interfacciaOrario.getAzioniManager().commitGruppoAzioni();
	}
	startRettangoloSelezione = null;
	endRettangoloSelezione = null;
	setIDLocalitaCollezioniTreni (localita, setCollezioni, treniFiltrati);
    }

    private void jMenuItemRimuoviTrenoDaGiroActionPerformed(java.awt.event.ActionEvent evt) {
	// Removes only the selected train from the connections of its arrival and departure
	// occupations, then rebuilds.
	scollegaTreni(trenoSelezionato);
	setIDLocalitaCollezioniTreni (localita, setCollezioni, treniFiltrati);
    }

    /**
     * Family trains only; removes the family's trains that run in the same direction from
     * connections here.
     */
    private void jMenuItemRimuoviFamigliaDaGiroActionPerformed(java.awt.event.ActionEvent evt) {
	if(trenoSelezionato.getIDTreno().isTrenoSingolo()){
	    TrenoOptionPane.showMessageDialog(obf, testi.getString("OccupazioneBinari.trenoFuoriFamiglia"), "", 2);
	    return;
	}
	scollegaTreniFamiglia(trenoSelezionato);
    }

    private void jMenuItemTurnaroundsBlockedTracksActionPerformed (java.awt.event.ActionEvent evt) {
		// Hands the occupations of the selected non-transit passages to the form's automatic
		// turnaround routine.
		obf.ob.giriAutomaticiBinariBloccati(getDatiOccupazioneBinarioAreaSelezione());
	}

	private void jMenuItemTurnaroundsFreeTracksActionPerformed (java.awt.event.ActionEvent evt) {
		obf.ob.giriAutomaticiFree(getDatiOccupazioneBinarioAreaSelezione());
	}

	/**
	 * Occupations holding any selected non-transit passage on either side, each added at most once
	 * and in list order.
	 */
	private List<DatiOccupazioneBinario> getDatiOccupazioneBinarioAreaSelezione () {
		List<DatiOccupazioneBinario> dobList = new ArrayList<>();
		Set<TrenoPassaggio> tpSet = getSetTrenoPassaggioSelezionatiSenzaTransiti();
		for (DatiOccupazioneBinario dob : listaOccupazioniBinario) {
			boolean added = false;
			for (DescrittoreTreno dt : dob.descrittoreArrivo) {
				if (dt.trenoPassaggio != null && tpSet.contains(dt.trenoPassaggio.toTrenoPassaggio())) {
					dobList.add(dob);
					added = true;
					break;
				}
			}
			if (!added) {
				for (DescrittoreTreno dt : dob.descrittorePartenza) {
					if (dt.trenoPassaggio != null && tpSet.contains(dt.trenoPassaggio.toTrenoPassaggio())) {
						dobList.add(dob);
						added = true;
						break;
					}
				}
			}
		}
		return dobList;
	}

    /**
     * Replaces any existing connection of each passage with one new connection grouping all of
     * them, in one action group.
     */
    private void createConnection(Set<TrenoPassaggio> tpSet){
	interfacciaOrario.getAzioniManager().iniziaGruppoAzioni();
	for(TrenoPassaggio tp : tpSet){
	    // Each passage's current connection is deleted first, so no passage ends up in two
	    // connections.
	    DatiTrenoCorrispondente dtc = interfacciaOrario.getManovre().getGiroTreni(tp.getIDTreno(), tp.getPassaggio());
	    if(dtc != null){
		try {
		    interfacciaOrario.getManovre().eliminaGiroTreni(dtc.getIDCorrispondenza());
		} catch (PermessiException e) {
		    // On failure the group is committed before the message, keeping what was already
		    // deleted in the model.
		    interfacciaOrario.getAzioniManager().commitGruppoAzioni();
		    TrenoOptionPane.showMessageDialog(obf, e.getMessage(), "", 2);
		    return;
		} catch (Exception e) {
		    interfacciaOrario.getAzioniManager().commitGruppoAzioni();
		    TrenoOptionPane.showMessageDialog(obf, testi.getString("OccupazioneBinari.erroreGenericoCreazioneConnection"), "", 2);
		    return;
		}
	    }
	}
	//A questo punto i treni non sono più in connection
	DatiTrenoCorrispondente newDtc = interfacciaOrario.getManovre().creaGiroTreni();
	newDtc.idLocalita = localita.getID();
	for(TrenoPassaggio tp : tpSet){
	    // A passage gets a departure entry when its route continues after it and an arrival entry
	    // when it is not the first; in a 5-stop route passage 1 only departs, 5 only arrives, 3
	    // does both.
	    if(interfacciaOrario.getTreni().getPercorso(tp.getIDTreno()).size() > tp.getPassaggio())
		newDtc.idTreniInPartenza.add(new TrenoPassaggioCorrispondenza(tp.getIDTreno(), tp.getPassaggio(), TrenoPassaggioCorrispondenza.Stato.IN_PARTENZA, false));
	    if(tp.getPassaggio() > 1)
		newDtc.idTreniInArrivo.add(new TrenoPassaggioCorrispondenza(tp.getIDTreno(), tp.getPassaggio(), TrenoPassaggioCorrispondenza.Stato.IN_ARRIVO, false));
	}
	try {
	    // A balanced connection is saved directly; otherwise the user confirms and it is saved
	    // with the second argument false.
	    if(interfacciaOrario.getManovre().isConnectionBilanciata(newDtc)){
		interfacciaOrario.getManovre().setGiroTreni(newDtc);
	    }
	    else{
		int response = TrenoOptionPane.showConfirmDialog(obf, testi.getString("OccupazioneBinari.warningNumeroTreniArrivoPartenzaDiverso"), "", 7, 4);
		if(response == 11)
		    interfacciaOrario.getManovre().setGiroTreni(newDtc, false);
	    }
	} catch (ConflittoCorrispondenzeException | PermessiException e) {
	    interfacciaOrario.getAzioniManager().commitGruppoAzioni();
	    TrenoOptionPane.showMessageDialog(obf, e.getMessage(), "", 2);
	    return;
	} catch (Exception e) {
	    interfacciaOrario.getAzioniManager().commitGruppoAzioni();
	    TrenoOptionPane.showMessageDialog(obf, testi.getString("OccupazioneBinari.erroreGenericoCreazioneConnection"), "", 2);
	    return;
	}
	interfacciaOrario.getAzioniManager().commitGruppoAzioni();
    }
    
    /**
     * Joins the selected train numbers in case-insensitive string order, for example "100, 25", as
     * "1" sorts before "2"; returns null when nothing is selected.
     */
    private String getListaTreniSelezionatiComeStringa(){
	if(setTreniSelezionati == null || setTreniSelezionati.isEmpty())
	    return null;
	List<String> listTreni = new ArrayList<>();
	for(IDTreno idt : setTreniSelezionati)
	    listTreni.add(interfacciaOrario.getTreni().getNumeroTreno(idt));
	Collections.sort(listTreni, String.CASE_INSENSITIVE_ORDER);
	String retStr = null;
	for(String nt : listTreni){
	    if(retStr == null)
		retStr = "";
	    else
		retStr = retStr + ", ";
	    retStr = retStr + nt;
	}
	return retStr;
    }
    
    void formKeyPressed(KeyEvent evt){
	// Ctrl+C copies the selected numbers to the system clipboard, or an empty string when none are
	// selected.
	if(evt.getKeyCode() == KeyEvent.VK_C && (evt.getModifiers() & KeyEvent.CTRL_MASK) != 0){
	    String treniSel = getListaTreniSelezionatiComeStringa();
	    Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
	    clipboard.setContents(new StringSelection(treniSel == null ? "" : treniSel), null);
	}
    }
    
    

	/**
	 * Export entry point: paints the normal content under the given transform, then restores the
	 * previous transform.
	 */
	@Override
	public void paintComponent(Graphics g, AffineTransform t, Dimension d) {
		
		Graphics2D g2d = (Graphics2D)g;
		AffineTransform oldTransform = g2d.getTransform();
		if (t != null)
			g2d.setTransform(t);
		paintComponent(g);
		g2d.setTransform(oldTransform);
	}
	
    @Override
    public void paintComponent( Graphics g )
    {
        // Needs localita to be set first, since its id is read at once to fetch the station's
        // tracks.
        super.paintComponent( g );

        if (interfacciaOrario == null)
        	return;
        
        Map<Integer, DatiBinario> mapDatiBinario = interfacciaOrario.getInfrastruttura().getBinariStazione(localita.getID());
        if (mapDatiBinario == null)
        	return;
        
        // ordina in funzione del parametro "posizione" del binario
        TreeMap<Integer, DatiBinario> tmBinari = new TreeMap<Integer, DatiBinario>();
        for (DatiBinario db: mapDatiBinario.values()) {
        	tmBinari.put(db.posizione, db);
        }
        
        if (binariSelezionati == null) {
        	binariSelezionati = new HashSet<Integer>();
        	for (DatiBinario db : tmBinari.values())
        		binariSelezionati.add(db.idBinario);
        }
        
        if (binariSelezionati.isEmpty())
        	binariSelezionati.addAll(mapDatiBinario.keySet());
        
        // Hit areas are recreated on every paint so they always match what is drawn.
        areeNumeriTreni = new HashSet<AreaNumeroTreno>();
        areeManovre = new HashSet<AreaManovra>();
        
        Graphics2D g2d = (Graphics2D) g;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        
        // Drawing order: minute grid, occupations, track lines and names, hour labels, header,
        // then the selection rectangle on top in screen coordinates.
        disegnaGriglieMinuti(g2d);
        
        // creo due stili  (italico, normale)
        plain = g.getFont().deriveFont(Font.PLAIN);
        italic = g.getFont().deriveFont(Font.ITALIC);
        
        disegnaTreni(g2d, tmBinari);
        
        disegnaBinari(g2d, tmBinari);
       
		// disegna la riga con l'ora in alto
		if (mostraOrarioSopra)
			disegnaGrigliaOraria(g2d, true);
		// disegna la riga con l'ora in basso
		if (mostraOrarioSotto)
			disegnaGrigliaOraria(g2d, false);
	
		disegnaTitoloCollectionEStationType(g2d);
		
		disegnaRettangoloSelezione(g2d);
    }

	/**
	 * Converts the stored screen corners into content coordinates by removing the pan, matching
	 * the coordinate space of the hit areas.
	 */
	private Rectangle2D getOffsetSelectionRectangle() {
    	Point p1 = startRettangoloSelezione == null ? null : new Point((int)(startRettangoloSelezione.x-offsetX), startRettangoloSelezione.y);
    	Point p2 = endRettangoloSelezione == null ? null : new Point((int)(endRettangoloSelezione.x-offsetX), endRettangoloSelezione.y);
    	return getRectangleFromPoints(p1, p2);
    }
    
    private void disegnaRettangoloSelezione(Graphics2D g) {
    	Rectangle2D r2d = getRectangleFromPoints(startRettangoloSelezione, endRettangoloSelezione);
    	if (r2d == null)
    		return;
    	Color c = g.getColor();
    	// Semi-transparent black (alpha 128) over the content, drawn in screen coordinates.
    	g.setColor(new Color(0,0,0,128));
    	g.fill(r2d);
    	g.setColor(c);
    }

	/**
	 * Normalises two corners into a rectangle; null when a corner is missing or shift selection is
	 * not active.
	 */
	private Rectangle2D getRectangleFromPoints(Point p1, Point p2) {
		if (p1 == null || p2 == null || !isSelectMode)
    		return null;
	    	float x = Math.min(p1.x, p2.x);
	    	float y = Math.min(p1.y, p2.y);
	    	float w = Math.abs(p1.x - p2.x);
	    	float h = Math.abs(p1.y - p2.y);
	    	return new Rectangle2D.Float(x, y, w, h);
		
	}
    
    /**
	 * disegna l'occupazione del binario
	 */
	private void disegnaRettangoloOccupazione(Graphics2D g, DatiOccupazioneBinario dob, float thickness, Map<Integer, DatiBinario> mapDatiBinario) {
		
		FontMetrics fm = g.getFontMetrics();
		
		
		// Occupations on tracks not shown are skipped entirely, adding no hit areas.
		if (binariSelezionati != null) {
			if (!binariSelezionati.contains(dob.idBinarioPiazzamento)) 
				return;
		}
		
		// Row height splits the plot into size + 0.5 rows; pixels per hour are the zoomed plot
		// width over the duration, e.g. 760 px for 4 hours at zoom 1 gives 190.
		float deltaH = (getHeight()-MARGINE_SUPERIORE-MARGINE_INFERIORE) / (binariSelezionati.size()+0.5f); 
		float sommaMarginiSuperiori = MARGINE_SUPERIORE+ deltaH/2;
		float deltaW = zoomX * (getWidth()-MARGINE_SINISTRO-MARGINE_DESTRO) / (durata*1.0f); // spazio da usare sui due lati, stiamo larghi ;-)
		
		float quota = 0;
		float d = deltaH/2;
		// The row offset counts only shown tracks in map order; with a sorted map the third shown
		// track gets deltaH/2 + 2*deltaH.
		for (DatiBinario db : mapDatiBinario.values()) {
			if (binariSelezionati.contains(db.idBinario)) {
				if (db.idBinario == dob.idBinarioPiazzamento.intValue())
					quota = d;
				d+=deltaH;
			}
		}
		
		// Earliest departure plus its occupation time, or the earliest arrival when there is no
		// departure.
		int oraP = Integer.MAX_VALUE;
		if (dob.descrittorePartenza.isEmpty())
			for (DescrittoreTreno dt : dob.descrittoreArrivo)
				oraP = Math.min(oraP, dt.ora);
		else
			for (DescrittoreTreno dt : dob.descrittorePartenza)
				oraP = Math.min(oraP, dt.deltaOccupazione == null ? dt.ora : (dt.ora + dt.deltaOccupazione));
		
		// Latest arrival minus its occupation time, or the latest departure when there is no
		// arrival.
		int oraA = Integer.MIN_VALUE;
		if (dob.descrittoreArrivo.isEmpty())
			for (DescrittoreTreno dt : dob.descrittorePartenza)
				oraA = Math.max(oraA, dt.ora);
		else
			for (DescrittoreTreno dt : dob.descrittoreArrivo)
				oraA = Math.max(oraA, dt.deltaOccupazione == null ? dt.ora : (dt.ora - dt.deltaOccupazione));
	
		
		// hot fix
		if (dob.livello < -10000)
			dob.livello = 0;
			
		// Each level lifts the occupation 10 pixels so overlapping occupations on one row do not
		// cover each other.
		quota -= dob.livello*10;
		
		// Midpoint of the two times in pixels; arrival 10:00 and departure 10:30 give 10:15, and
		// with window start 9:00 at 190 px/hour that is 40 + 190*1.25 = 277.5.
		double puntoXcentrale = MARGINE_SINISTRO + deltaW * ((oraP+oraA)/2.0 - (oraInizio*3600+(giornata*24*3600))) / 3600.0; // in pixel
		float quotaYwThickness = quota + sommaMarginiSuperiori - 10 - thickness/2;
		float quotaY = quota + sommaMarginiSuperiori - 10;
		boolean qualcosaDisegnato = false;
		for (DescrittoreTreno dt : dob.descrittoreArrivo) {
			if (dt.isPiazzamentoDefault && !disegnaDefault)
				continue;
			qualcosaDisegnato = true;
			Color baseColor;
			if (dt.colore != null)
				baseColor = dt.colore;
			else 
				baseColor = Color.black;
			
			// Trains use a solid colour; manoeuvres get a 3x3 light-grey texture with one diagonal
			// in the base colour, giving a hatched bar.
			if (dt.trenoPassaggio != null || dt.datiManovra == null)
				g.setColor(baseColor);
			else {
	    		  BufferedImage bi = new BufferedImage(3,3, BufferedImage.TYPE_INT_RGB);
	    		  Graphics2D big = bi.createGraphics();
	    		  big.setColor(Color.lightGray);
	    		  big.fillRect(0,0,3,3);
	    		  big.setColor(baseColor);
	    		  big.drawLine(0, 0, 3, 3);
	    		  Rectangle r = new Rectangle(0, 0, 3,3);
	    		  TexturePaint tp = new TexturePaint(bi, r);       
	    		  g.setPaint(tp);
			}

		
			// Arrival x in pixels: seconds from the window start over 3600 times pixels per hour,
			// plus the left margin.
			double puntoXinizio = MARGINE_SINISTRO + deltaW * (dt.ora - oraInizio*3600 - (giornata*24*3600)) / 3600.0; // in pixel
			
			if (dt.trenoPassaggio != null) {
				// The bar area flag is false, the label areas below pass true; manoeuvres get
				// AreaManovra instead.
				AreaNumeroTreno ant = new AreaNumeroTreno(dt.trenoPassaggio.toTrenoPassaggio(), dt.numeroTreno, false, (float)puntoXinizio, quotaYwThickness, (float)(puntoXcentrale+1), quotaYwThickness+10+thickness/2 );
				areeNumeriTreni.add(ant);
			}
			else {
				AreaManovra am = new AreaManovra(dt.datiManovra, " ", (float)puntoXinizio, quotaYwThickness, (float)(puntoXcentrale+1), quotaYwThickness+10+thickness/2 );
				areeManovre.add(am);
			}
			
			Rectangle2D r2d;
			// Bars narrower than one pixel are drawn 2 pixels wide so arrivals at the central
			// point stay visible.
			if (Math.abs(puntoXcentrale-puntoXinizio)>1)
				r2d = new Rectangle2D.Double(puntoXinizio, (quotaYwThickness), puntoXcentrale-puntoXinizio, 10+thickness/2);
			else
				r2d = new Rectangle2D.Double(puntoXinizio, (quotaYwThickness), 2, 10+thickness/2);
			
			g.fill(r2d);
			
			if ((dt.trenoPassaggio != null ||dt.datiManovra != null) && dt.deltaOccupazione != null) {
				// Occupation time drawn as an outline before the arrival, scaled to hours when
				// enabled, otherwise a 1-pixel mark.
				float w1 = disegnaOccupazioni ? deltaW * dt.deltaOccupazione / 3600 : 1;
				r2d = new Rectangle2D.Double(puntoXinizio-w1, quotaY, w1, 9);
				g.draw(r2d);
			} 
			
			Line2D l2d = null;
			// A short diagonal shows the side the train enters from: from above-left for side S,
			// from below-left for side D.
			if (dt.lato == DatiArcoLocalita.LatoStazione.S)	{ // Parte da S
				l2d = new Line2D.Double(puntoXinizio-10, quotaY-10, puntoXinizio, quotaY);
			}
			if (dt.lato == DatiArcoLocalita.LatoStazione.D) {// Parte da D 
				l2d = new Line2D.Double(puntoXinizio-10, quotaY+20, puntoXinizio, quotaY+10);
			}
			if (l2d != null)
				g.draw(l2d);
			
			// disegna il numero del treno
			if ((dt.numeroTreno != null)) {
				
				// Plain for computed placements and italic for explicit ones, so the user can tell
				// the two apart.
				if (dt.isPiazzamentoDefault)
					g.setFont(plain);
				else
					g.setFont(italic);
				
				Font fnt = g.getFont();
				
				if (dt.lato == DatiArcoLocalita.LatoStazione.S)	{ // Parte da S
					float coordinataX = (float) (puntoXinizio-5);
	    			float coordinataY = quotaY-10;
					g.drawString(dt.numeroTreno, coordinataX, coordinataY);
	    			// The label's own rectangle is also a hit area, so clicking the number selects
	    			// the train like clicking its bar.
	    			AreaNumeroTreno ant = new AreaNumeroTreno(dt.trenoPassaggio.toTrenoPassaggio(), dt.numeroTreno, true, coordinataX, coordinataY-fnt.getSize(),coordinataX+fm.stringWidth(dt.numeroTreno), coordinataY);
    				areeNumeriTreni.add(ant);
				}
				if (dt.lato == DatiArcoLocalita.LatoStazione.D)	{ // Parte da D
					float coordinataX = (float) (puntoXinizio-5);
	    			float coordinataY = quotaY+40-fnt.getSize();
		    		g.drawString(dt.numeroTreno, coordinataX, coordinataY);
	    			AreaNumeroTreno ant = new AreaNumeroTreno(dt.trenoPassaggio.toTrenoPassaggio(), dt.numeroTreno, true, coordinataX, coordinataY-fnt.getSize(), coordinataX+fm.stringWidth(dt.numeroTreno), coordinataY);
    				areeNumeriTreni.add(ant);
				}
			}
		}
		
		// Departures mirror arrivals: bars run from the central point to the departure time and
		// stubs leave to the right.
		for (DescrittoreTreno dt : dob.descrittorePartenza) {
			if (dt.isPiazzamentoDefault && !disegnaDefault)
				continue;
			qualcosaDisegnato = true;
			Color baseColor=null ;
			if (dt.colore != null)
				baseColor = dt.colore;
			if (dt.datiManovra != null) {
	    		  BufferedImage bi = new BufferedImage(3,3, BufferedImage.TYPE_INT_RGB);
	    		  Graphics2D big = bi.createGraphics();
	    		  big.setColor(Color.lightGray);
	    		  big.fillRect(0,0,3,3);
	    		  big.setColor(baseColor);
	    		  big.drawLine(0, 0, 3, 3);
	    		  Rectangle r = new Rectangle(0, 0, 3,3);
	    		  TexturePaint tp = new TexturePaint(bi, r);       
	    		  g.setPaint(tp);
			} else
				g.setColor(baseColor);
			// Departure x in pixels, computed like the arrival x.
			float puntoXfine = MARGINE_SINISTRO + deltaW * (dt.ora - oraInizio*3600 - (giornata*24*3600)) / 3600;
			quotaYwThickness = quotaY - thickness/2;
			if (dt.trenoPassaggio != null) { // solo per i treni
				AreaNumeroTreno ant = new AreaNumeroTreno(dt.trenoPassaggio.toTrenoPassaggio(), dt.numeroTreno, false, (float)puntoXcentrale, quotaYwThickness, puntoXfine+1, quotaYwThickness+10+thickness/2 );
				areeNumeriTreni.add(ant);
			} else {
				AreaManovra am = new AreaManovra(dt.datiManovra, " ", (float)puntoXcentrale, quotaYwThickness, puntoXfine+1, quotaYwThickness+10+thickness/2 );
				areeManovre.add(am);
			}
			
			Rectangle2D r2d;
			if (Math.abs(puntoXfine-puntoXcentrale)>1)
				r2d = new Rectangle2D.Double(puntoXcentrale, quotaYwThickness, puntoXfine-puntoXcentrale, 10+thickness/2);
			else
				r2d = new Rectangle2D.Double(puntoXcentrale, quotaYwThickness, 2, 10+thickness/2);
			
			g.fill(r2d);
			g.setColor(baseColor);
			// Occupation time drawn as an outline after the departure.
			if ((dt.trenoPassaggio != null || dt.datiManovra != null) && dt.deltaOccupazione != null) {
				float w2 = disegnaOccupazioni ? deltaW * dt.deltaOccupazione / 3600 : 1;
				r2d = new Rectangle2D.Double(puntoXfine, quotaY, w2, 9);
				g.draw(r2d);
			}
           
			Line2D l2d = null;
			if (dt.lato == DatiArcoLocalita.LatoStazione.S) // Parte da S
					l2d = new Line2D.Float(puntoXfine+1, quotaY, puntoXfine+10, quotaY-10);
			if (dt.lato == DatiArcoLocalita.LatoStazione.D)// Parte da D 
					l2d = new Line2D.Float(puntoXfine+1, quotaY+10, puntoXfine+10, quotaY+20);
			if (l2d != null)
				g.draw(l2d);
			
			// disegna il numero del treno
			if (dt.numeroTreno != null)  {
				
				if (dt.isPiazzamentoDefault)
					g.setFont(plain);
				else
					g.setFont(italic);
				
				Font fnt = g.getFont();
				if (dt.lato == DatiArcoLocalita.LatoStazione.D)	{
					// Labels are right-aligned so they end 5 pixels past the departure point.
					int rientro = fm.stringWidth(dt.numeroTreno);
					float coordinataX = puntoXfine-rientro+5;
					float coordinataY = quotaY+40-fnt.getSize();
		    		g.drawString(dt.numeroTreno, coordinataX, coordinataY);
	    			AreaNumeroTreno ant = new AreaNumeroTreno(dt.trenoPassaggio.toTrenoPassaggio(), dt.numeroTreno, true, coordinataX, coordinataY-fnt.getSize(), coordinataX + fm.stringWidth(dt.numeroTreno), coordinataY);
    				areeNumeriTreni.add(ant);
				}
				if (dt.lato == DatiArcoLocalita.LatoStazione.S)	{	
						int rientro = fm.stringWidth(dt.numeroTreno);
						float coordinataX = puntoXfine-rientro+5;
						float coordinataY = quotaY-10;
			    		g.drawString(dt.numeroTreno, coordinataX, coordinataY);
		    			AreaNumeroTreno ant = new AreaNumeroTreno(dt.trenoPassaggio.toTrenoPassaggio(), dt.numeroTreno, true, coordinataX, coordinataY-fnt.getSize(), coordinataX + fm.stringWidth(dt.numeroTreno), coordinataY);
	    				areeNumeriTreni.add(ant);
				}
			}
		}
				
		// Markers only when a descriptor was drawn: a red circle for a conflict and an orange
		// triangle for a composition mismatch unless such warnings are hidden.
		if (qualcosaDisegnato) {
			if (dob.conflitto) {
				Ellipse2D e2d = new Ellipse2D.Double(puntoXcentrale-10, quotaYwThickness, 20, 20);
				g.setColor(Color.RED);
				g.draw(e2d);
			}
			if (dob.composizioneErrata && !nascondiWarningGiri) {
				GeneralPath gp = new GeneralPath();
				gp.moveTo(puntoXcentrale+8, quotaYwThickness+10);
				gp.lineTo(puntoXcentrale, quotaYwThickness-6);
				gp.lineTo(puntoXcentrale-8, quotaYwThickness+10);
				gp.closePath();
				g.setColor(Color.orange);
				g.draw(gp);
			}
		}
	}
    

    
    
    /** Imposta quali dati mostrare
     */
    protected void setIDLocalitaCollezioniTreni(IDatiLocalita localita, Set<Integer> setCollezioni, Collection<IDTreno> treniFiltrati) {
        // registra le impostazioni
        this.localita = localita;
        this.setCollezioni = setCollezioni;
        this.treniFiltrati = treniFiltrati;
        
        // dati sull'infrastruttura
        mapDatiArcoLocalita = interfacciaOrario.getInfrastruttura().getDatiArcoLocalitaNoIndet(localita.getID());
        
        // legge dal motore orario il collegamento treni del periodo di interesse con la localita'
        Set<DatiPercorso> setDatiPercorso = interfacciaOrario.getViste().leggiDatiPercorsoDaLocalita(trenoBase.datiScenario.timeIntervalForDayIndexAndHours(giornata, oraInizio, durata), localita.getID());
        
        // calcola l'elenco dei treni coinvolti
        treniVisualizzati = new HashSet<IDTreno>();
        
        Iterator<DatiPercorso> iDP = setDatiPercorso.iterator();
        
        while(iDP.hasNext()) {
            DatiPercorso dp = iDP.next();
            
            // identificativo treno
            IDTreno idT = dp.idTreno;
            
            // identificativo della collezione del treno
            Integer idColl = interfacciaOrario.getTreni().getCollezioneTreno(idT);
            
            // Drops inactive trains, trains outside the selected collections and, with a filter,
            // unlisted trains; removing through the iterator keeps them out of the loop below too.
            if ((!interfacciaOrario.getTreni().isTrenoAttivo(idT)) || (!setCollezioni.contains(idColl)) || ((treniFiltrati != null) && (!treniFiltrati.contains(idT)))) {
                iDP.remove();
                continue;
            } else {
                treniVisualizzati.add(idT);
            }
        }
        
        
        /* --------------------- ricostruzione degli occupamenti dei binari --------------------- */
        
        listaOccupazioniBinario = new LinkedList<DatiOccupazioneBinario>();
        
        // mappa per l'indentificazione delle composizioni arrivo/partenza
        Map<TrenoPassaggioCorrispondenza, Map<Integer, DatiOccupazioneBinario>> mapOccupazioniBinario = new HashMap<TrenoPassaggioCorrispondenza, Map<Integer, DatiOccupazioneBinario>>();
        
        // giro treni della localita'
        Set<DatiTrenoCorrispondente> setGiroTreni = interfacciaOrario.getManovre().getGiroTreniLoc(localita.getID());
        
        
        
        // elenco dei passaggi ricavato dalla ricerca
        for(DatiPercorso dp : setDatiPercorso) {
            
            DatiOccupazioneBinario dob = new DatiOccupazioneBinario();
            
            // valorizza l'arco di ingesso
            Integer idArcoIngresso = null;
            
            // The incoming arc belongs to the previous route entry; a family train's first passage
            // looks it up in the family route instead.
            if (dp.passaggio > 1) {
                idArcoIngresso = interfacciaOrario.getViste().leggiDatiTrenoPassaggio(dp.idTreno, dp.passaggio-1).datiPercorsoArco.idArco;
            } else if (dp.idTreno.getIDFamiglia() != null) {
                // passaggio di un treno appartenente a una famiglia: l'arco e' quello relativo al passaggio precedente (diretto o inverso)
                int daPassaggio = interfacciaOrario.getTreni().getDaPassaggioFamiglia(dp.idTreno);
                
                // Passages count from one and the arc hangs on the preceding passage, so
                // daPassaggio 4 reads family entry 2, the arc into passage 4.
                if ((daPassaggio > 1) && (dp.idTreno.getProgressivaTrenoFamiglia() != null)) {
                    // passaggio diretto
                    idArcoIngresso = interfacciaOrario.getFamiglie().getPercorsoFamiglia(dp.idTreno.getIDFamiglia()).get(interfacciaOrario.getTreni().getDaPassaggioFamiglia(dp.idTreno)-2).datiFamigliaPercorsoArco.idArco;
                } else {
                    int aPassaggio = interfacciaOrario.getTreni().getAPassaggioFamiglia(dp.idTreno);
                    int numPassFamiglia = interfacciaOrario.getFamiglie().getPercorsoFamiglia(dp.idTreno.getIDFamiglia()).size();
                    
                    // A reverse family train takes the inverse arc of the family entry at its end
                    // passage.
                    if ((aPassaggio < numPassFamiglia) && (dp.idTreno.getProgressivaTrenoFamigliaSimmetrico() != null)) {
                        // passaggio inverso
                        idArcoIngresso = interfacciaOrario.getFamiglie().getPercorsoFamiglia(dp.idTreno.getIDFamiglia()).get(interfacciaOrario.getTreni().getAPassaggioFamiglia(dp.idTreno)-1).datiFamigliaPercorsoArco.idArcoInverso;
                    }
                }
            }
            
            Integer idArcoUscita = null;
            
            if (dp.idArcoUscente != null) {
                idArcoUscita = dp.idArcoUscente;
            }
            
            if (dp.tipoPassaggio.isTransito() || dp.tipoPassaggio.isFermata()) {
                // per transiti e fermate si registra il tipo di passaggio
                dob.tipoPassaggio = dp.tipoPassaggio;
            }
            
            // Departures, transits and stops get a departure descriptor; transits and stops also
            // get an arrival one below, on the same occupation.
            if (dp.tipoPassaggio.isPartenza() || dp.tipoPassaggio.isTransito() || dp.tipoPassaggio.isFermata()) {
                DescrittoreTreno dt = new DescrittoreTreno();
                
                dt.trenoPassaggio = new TrenoPassaggioGiorno(dp.idTreno, dp.passaggio, dp.giornataInizio, false);
                
                // Computed placements are flagged so they are drawn plain and can be hidden.
                dt.isPiazzamentoDefault = interfacciaOrario.getTreni().isPiazzamentoCalcolato(dp.idTreno, dp.passaggio);
                
                dt.ora = dp.oraPartenza;
                
                dt.oraDaOrario = dp.oraPartenzaDaOrario;
                
                dt.numeroTreno = formatoNumeroTreno == null ? null : formatoNumeroTreno.getNumeroTrenoFormattato(interfacciaOrario.getTreni(), dt.trenoPassaggio.idTreno, dt.trenoPassaggio.passaggio, separatoreNumeroTreno);
                
                if (mostraComposizioni) {
                    // leggi la composizione del treno
                    IDatiCambioComposizioneTreno dcc = interfacciaOrario.getTreni().getComposizioneTreno(dp.idTreno, dp.passaggio);
                    
                    // Departure labels use the composition from this passage onward, arrivals the
                    // one on the incoming leg (passage - 1).
                    dt.numeroTreno = (dt.numeroTreno != null ? dt.numeroTreno + " / " : "")+dcc.getComposizione().getDescrizione(tipoCodice);
                }
                
                dt.idArco = idArcoUscita;
                
                if (mapDatiArcoLocalita.get(idArcoUscita) == null) {
                    dt.lato = DatiArcoLocalita.LatoStazione.S;
                } else {
                    dt.lato = mapDatiArcoLocalita.get(idArcoUscita).lato;
                }
                
                dt.colore =  interfacciaOrario.getTreni().getColoreTreno(dp.idTreno, usaColoriTreni);
                
                dob.descrittorePartenza.add(dt);
                
                
                if (dp.tipoPassaggio.isPartenza()) {
                    // registra l'ora di partenza del treno (tenendo conto se e' stata riportata al giorno precedente)
                    TrenoPassaggioCorrispondenza tp = new TrenoPassaggioCorrispondenza(dp.idTreno, dp.passaggio, TrenoPassaggioCorrispondenza.Stato.IN_PARTENZA, false);
                    
                    Map<Integer, DatiOccupazioneBinario> mapGDOB = mapOccupazioniBinario.get(tp);
                    
                    if (mapGDOB == null) {
                        mapGDOB = new HashMap<Integer, DatiOccupazioneBinario>();
                        mapOccupazioniBinario.put(tp, mapGDOB);
                    }
                    
                    // Day key is the start day minus whole days in the timetable time: start day 3
                    // with 90000 s (01:00 next day) gives key 2.
                    mapGDOB.put(dp.giornataInizio-(dt.oraDaOrario/(86400)), dob);
                    
                } else /* transito o fermata: nella mappa si registrano entrambe le partenze/arrivi */ {
                    // Transits and stops are stored once under ENTRAMBI, from this departure block
                    // only, so both sides of a connection can find them.
                    TrenoPassaggioCorrispondenza tp = new TrenoPassaggioCorrispondenza(dp.idTreno, dp.passaggio, TrenoPassaggioCorrispondenza.Stato.ENTRAMBI, false);
                    
                    Map<Integer, DatiOccupazioneBinario> mapGDOB = mapOccupazioniBinario.get(tp);
                    
                    if (mapGDOB == null) {
                        mapGDOB = new HashMap<Integer, DatiOccupazioneBinario>();
                        mapOccupazioniBinario.put(tp, mapGDOB);
                    }
                    
                    mapGDOB.put(dp.giornataInizio-(dt.oraDaOrario/(86400)), dob);
                }
            }
            
            if (dp.tipoPassaggio.isArrivo() || dp.tipoPassaggio.isTransito() || dp.tipoPassaggio.isFermata()) {
                DescrittoreTreno dt = new DescrittoreTreno();
                
                dt.trenoPassaggio = new TrenoPassaggioGiorno(dp.idTreno, dp.passaggio, dp.giornataInizio, false);
                
                dt.isPiazzamentoDefault = interfacciaOrario.getTreni().isPiazzamentoCalcolato(dp.idTreno, dp.passaggio);
                
                dt.ora = dp.oraArrivo;
                
                dt.oraDaOrario = dp.oraArrivoDaOrario;
                
                dt.numeroTreno = formatoNumeroTreno == null ? null : formatoNumeroTreno.getNumeroTrenoFormattato(interfacciaOrario.getTreni(), dt.trenoPassaggio.idTreno, dt.trenoPassaggio.passaggio, separatoreNumeroTreno);
                
                if (mostraComposizioni) {
                    // leggi la composizione del treno
                    IDatiCambioComposizioneTreno dcc = interfacciaOrario.getTreni().getComposizioneTreno(dp.idTreno, dp.passaggio-1);
                    
                    dt.numeroTreno = (dt.numeroTreno != null ? dt.numeroTreno + " / " : "")+dcc.getComposizione().getDescrizione(tipoCodice);
                }
                
                dt.idArco = idArcoIngresso;
                
                if (mapDatiArcoLocalita.get(idArcoIngresso) == null) {
                    dt.lato = DatiArcoLocalita.LatoStazione.S;
                } else {
                    dt.lato = mapDatiArcoLocalita.get(idArcoIngresso).lato;
                }
                
                dt.colore =  interfacciaOrario.getTreni().getColoreTreno(dp.idTreno, usaColoriTreni);
                
                dob.descrittoreArrivo.add(dt);
                
                
                if (dp.tipoPassaggio.isArrivo()) {
                    // registra l'ora di arrivo del treno (tenendo conto se e' stata riportata al giorno precedente)
                    TrenoPassaggioCorrispondenza tp = new TrenoPassaggioCorrispondenza(dp.idTreno, dp.passaggio, TrenoPassaggioCorrispondenza.Stato.IN_ARRIVO, false);
                    
                    Map<Integer, DatiOccupazioneBinario> mapGDOB = mapOccupazioniBinario.get(tp);
                    
                    if (mapGDOB == null) {
                        mapGDOB = new HashMap<Integer, DatiOccupazioneBinario>();
                        mapOccupazioniBinario.put(tp, mapGDOB);
                    }
                    
                    mapGDOB.put(dp.giornataInizio-(dt.oraDaOrario/(86400)), dob);
                }
            }
        }
        
        
        // associa i servizi/composizioni ai rispettivi binari
        for(DatiTrenoCorrispondente dtc : setGiroTreni) {
            boolean elementiCorrispondenzaMancanti = false;
            
            // suddivisione in gruppi dei treni in arrivo e in partenza in base al numero di giornata
            Map<Integer, Set<DatiOccupazioneBinario>> gruppiDob = new HashMap<Integer, Set<DatiOccupazioneBinario>>();
            
            for(TrenoPassaggioCorrispondenza tp : dtc.idTreniInArrivo) {
                // Removing the entry means a passage is claimed by one connection; an unclaimed
                // passage stays for the pass below.
                Map<Integer, DatiOccupazioneBinario> mdob = mapOccupazioniBinario.remove(tp);
                
                if (mdob == null) {
                    // si ricerca anche il passaggio registrato come transito/fermata (resta nella mappa per la partenza)
                    TrenoPassaggioCorrispondenza tpPass = new TrenoPassaggioCorrispondenza(tp.getIDTreno(), tp.getPassaggio(), TrenoPassaggioCorrispondenza.Stato.ENTRAMBI, tp.corrispondenzaPasseggeri, tp.offsetGiornata);
                    
                    // The ENTRAMBI entry is read without removing it so the departing side of the
                    // same transit or stop can still claim it.
                    mdob = mapOccupazioniBinario.get(tpPass);
                }
                
                if (mdob != null) {
                    for(Map.Entry<Integer, DatiOccupazioneBinario> edob : mdob.entrySet()) {
                        // numero di giornata
                        int giorn = edob.getKey() - tp.offsetGiornata;
                        
                        DatiOccupazioneBinario dob = edob.getValue();
                        
                        // assegna l'IDCorrispondenza all'occupamento di binario
                        dob.idCorrispondenza = dtc.getIDCorrispondenza();
                        
                        Set<DatiOccupazioneBinario> sdob = gruppiDob.get(giorn);
                        
                        if (sdob == null) {
                            sdob = new HashSet<DatiOccupazioneBinario>();
                            gruppiDob.put(giorn, sdob);
                        }
                        
                        sdob.add(dob);
                    }//for interno
                } else {
                    // elemento della corrispondenza mancante
                    elementiCorrispondenzaMancanti = true;
                }
            }//for
            
            
            
            for(TrenoPassaggioCorrispondenza tp : dtc.idTreniInPartenza) {
                Map<Integer, DatiOccupazioneBinario> mdob = mapOccupazioniBinario.remove(tp);
                
                if (mdob == null) {
                    // si ricerca anche il passaggio registrato come transito/fermata
                    TrenoPassaggioCorrispondenza tpPass = new TrenoPassaggioCorrispondenza(tp.getIDTreno(), tp.getPassaggio(), TrenoPassaggioCorrispondenza.Stato.ENTRAMBI, tp.corrispondenzaPasseggeri, tp.offsetGiornata);
                    // The departure side removes the shared ENTRAMBI entry, so it is claimed only
                    // once.
                    mdob = mapOccupazioniBinario.remove(tpPass);
                }
                
                if (mdob != null) {
                    for(Map.Entry<Integer, DatiOccupazioneBinario> edob : mdob.entrySet()) {
                        // numero di giornata
                        int giorn = edob.getKey() - tp.offsetGiornata;
                        
                        DatiOccupazioneBinario dob = edob.getValue();
                        
                        // assegna l'IDCorrispondenza all'occupamento di binario
                        dob.idCorrispondenza = dtc.getIDCorrispondenza();
                        
                        Set<DatiOccupazioneBinario> sdob = gruppiDob.get(giorn);
                        
                        if (sdob == null) {
                            sdob = new HashSet<DatiOccupazioneBinario>();
                            gruppiDob.put(giorn, sdob);
                        }
                        
                        sdob.add(dob);
                    }//for interno
                } else {
                    // elemento della corrispondenza mancante
                    elementiCorrispondenzaMancanti = true;
                }
            }//for
            
            for(Map.Entry<Integer, Set<DatiOccupazioneBinario>> eidob : gruppiDob.entrySet()) {
                Set<DatiOccupazioneBinario> dobDaRaggruppare = eidob.getValue();
                
                // Several occupations on one day become one new occupation on the connection's
                // track, and only the merged one is added to the list.
                if (dobDaRaggruppare.size() > 1) {
                    // nella stessa giornata sono presenti piu' elementi in arrivo e/o partenza della corrispondenza: vanno raggruppati
                    DatiOccupazioneBinario dobNew = null;
                    
                    for(DatiOccupazioneBinario dob : dobDaRaggruppare) {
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
                    }//for
                    
                    if (dobNew != null) {
                        dobNew.setElementiCorrispondenzaMancanti(elementiCorrispondenzaMancanti);
                        
                        // imposta l'errore della composizione in base al confronto tra arrivo/partenza
                        dobNew.composizioneErrata = !composizioniEquivalenti(dobNew.descrittoreArrivo, dobNew.descrittorePartenza);
                    }
                    
                } else /* partenze e/o arrivi di una unica giornata */ {
                    for(DatiOccupazioneBinario dob : dobDaRaggruppare) {
                        dob.idBinarioPiazzamento = dtc.getIDBinario();
                        
                        // A single occupation is flagged out of order when the connection spans
                        // more days; otherwise it carries the missing-pieces flag.
                        if (gruppiDob.size() > 1) {
                            // elementi della corrispondenza distribuiti su piu' giornate
                            dob.setElementiCorrispondenzaFuoriOrdine(true);
                        } else {
                            // corrispondenza in un'unica giornata: si riportano gli eventuali elementi mancanti
                            dob.setElementiCorrispondenzaMancanti(elementiCorrispondenzaMancanti);
                        }
                    }
                    
                    listaOccupazioniBinario.addAll(dobDaRaggruppare);
                }
            }
        }
        
        
        // rimangono i treni che non compaiono in nessuna corrispondenza
        for(Map.Entry<TrenoPassaggioCorrispondenza, Map<Integer, DatiOccupazioneBinario>> e1 : mapOccupazioniBinario.entrySet()) {
            TrenoPassaggioCorrispondenza tpc = e1.getKey();
            
            Integer idBinario = interfacciaOrario.getTreni().getIdBinarioPiazzamentoCalcolato(tpc.getIDTreno(), tpc.getPassaggio());
            
            for(DatiOccupazioneBinario dob : e1.getValue().values()) {
                dob.idBinarioPiazzamento = idBinario;
                
                listaOccupazioniBinario.add(dob);
            }
        }
        
        // Sorted by the occupation's natural order, which cercaDob and the track-move lookups
        // depend on when scanning for the first match.
        Collections.sort(listaOccupazioniBinario);
        
        
        /* ------------------ Inserisce i treni relativi alle manovre ------------------ */
        // L'indicazione del treno per ordini di manovra e' posticcia: si copia il colore del primo treno del terminale
        
        for(DatiOccupazioneBinario dob : listaOccupazioniBinario) {
            // Manoeuvres are attached after sorting; each becomes an "M" descriptor coloured like
            // the first train on its side, or the other side when that is empty.
            Set<DatiManovra> setDM = interfacciaOrario.getManovre().getManovre(dob.idCorrispondenza);
            
            for(DatiManovra dm : setDM) {
                DescrittoreTreno dt = new DescrittoreTreno();
                
                dt.trenoPassaggio = null;
                
                dt.datiManovra = dm;
                
                dt.numeroTreno = "M";
                
                if (dm.arrivoDaDeposito) {
                    // caso dell'inserimento del treno di manovra in testa al terminale di arrivo
                    
                    if (dob.descrittoreArrivo.isEmpty()) {
                        // manca il treno in arrivo: i dati della partenza servono come riferimento
                        dt.colore = dob.descrittorePartenza.getFirst().colore;
                        // The manoeuvre start is shifted by the displayed day so it shares the
                        // time line with the train descriptors.
                        dt.ora = dm.getOraInizioManovra() + (giornata*86400);
                    } else {
                        dt.colore = dob.descrittoreArrivo.getFirst().colore;
                        dt.ora = dm.getOraInizioManovra() + (giornata*86400);
                    }
                    
                    // Depot arrivals go first among arrivals and others last among departures,
                    // before both lists are sorted again.
                    dob.descrittoreArrivo.addFirst(dt);
                } else {
                    // caso dell'inserimento del treno di manovra in coda al terminale di partenza
                    
                    if (dob.descrittorePartenza.isEmpty()) {
                        // manca il treno in partenza: i dati dell'arrivo servono come riferimento
                        dt.colore = dob.descrittoreArrivo.getFirst().colore;
                        dt.ora = dm.getOraInizioManovra() + (giornata*86400);
                    } else {
                        dt.colore = dob.descrittorePartenza.getFirst().colore;
                        dt.ora = dm.getOraInizioManovra() + (giornata*86400);
                    }
                    
                    dob.descrittorePartenza.addLast(dt);
                }
                
            }//for
            
            Collections.sort(dob.descrittoreArrivo);
            Collections.sort(dob.descrittorePartenza);
            
            // confronta le composizioni in arrivo e in partenza
            dob.composizioneErrata = !composizioniEquivalenti(dob.descrittoreArrivo, dob.descrittorePartenza);
        }
        
        
        // carica l'insieme dei depositi della localita'
        setDepositi = interfacciaOrario.getInfrastruttura().getDepositiLocalita(localita.getID());
        
        // esegue la ricerca degli occupamenti di binario che conflittano
        CercaConflitti.rilevaConflitti(listaOccupazioniBinario, interfacciaOrario.getInfrastruttura().getBinariStazione(localita.getID()), true);

        // richiede il disegno del contenuto
        repaint();
    }

    protected IDatiLocalita getLocalita() {
        return localita;
    }

    /**
     * Track and station names follow at the next paint; compositions already baked into train
     * labels change only at the next rebuild.
     */
    protected void setTipoCodice(IDatiTipoCodice tipoCodice) {
        this.tipoCodice = tipoCodice;
        
        // richiede il disegno del contenuto
        repaint();
    }

    protected Set<IDTreno> getTreni() {
        return treniVisualizzati;
    }
    
    
    /**
     * Builds the coloured list of displayed passages for the side list; null before the first
     * rebuild.
     */
    protected LinkedList<DatiColoredListCellModel> getListaNomiTreni() {
        
        if (this.listaOccupazioniBinario == null) return (null);
        
        LinkedList<DatiColoredListCellModel> res = new LinkedList<>();
        Map<IDTreno, Set<DatiColoredListCellModel>> resPerTreno = new HashMap<>();
        Set<TrenoPassaggioGiorno> treniInseriti = new HashSet<>();
        
        Iterator<DatiOccupazioneBinario> iDOB = listaOccupazioniBinario.iterator();
        
        while (iDOB.hasNext()) {
            
            DatiOccupazioneBinario dob = iDOB.next();
            
            // inserimento treni in arrivo:
            
            for (DescrittoreTreno dt : dob.descrittoreArrivo) {
                
                // Each day passage enters once, even when it appears on both sides; manoeuvres are
                // left out.
                if ((dt.datiManovra == null) && (! treniInseriti.contains(dt.trenoPassaggio))){
                    
                    DatiColoredListCellModel dclcr = new DatiColoredListCellModel(dt.trenoPassaggio.toTrenoPassaggio(), dt.numeroTreno, resPerTreno);
                    
                    // colore e gruppo di ordinamento secondo lo stato dell'occupazione:
                    treniInseriti.add(dt.trenoPassaggio);
                    // Colour priority: missing pieces first, then out-of-order pieces, then no
                    // track; a normal occupation leaves the colour null.
                    if (dob.isPezziCorrispondenzaMancanti()){
                        dclcr.foregroundNotSelected = OccupazioneBinariPanel.COLORE_ELEMENTI_CONNECTION_MANCANTI;
                        dclcr.gruppoOrdinamento = 2;
                    } else if (dob.isPezziCorrispondenzaFuoriOrdine()) {
                        dclcr.foregroundNotSelected = OccupazioneBinariPanel.COLORE_ELEMENTI_CONNECTION_FUORI_ORDINE;
                        dclcr.gruppoOrdinamento = 1;
                    } else if (dob.idBinarioPiazzamento == null) {
                        dclcr.foregroundNotSelected = OccupazioneBinariPanel.COLORE_PIAZZAMENTO_INDETERMINATO;
                        dclcr.gruppoOrdinamento = 3;
                    }
                    
                    // Entries whose value is null are not listed.
                    if (dclcr.getValore() != null) {
                    
                        // When an equal entry is already present and coloured, the new one
                        // replaces it and the per-train index is updated the same way.
                        if (res.contains(dclcr)) {

                            // in collezione: controllo "colorati":

                            int i = res.indexOf(dclcr);
                            DatiColoredListCellModel dm = res.get(i);

                            if (dm.foregroundNotSelected != null) {
                                DatiColoredListCellModel dclcrOld = res.remove(i);  // tolgo il vecchio e metto il nuovo
                                Set<DatiColoredListCellModel> s = resPerTreno.get(dclcr.getTrenoPassaggio().getIDTreno());
                                if (s == null) {
                                    s = new HashSet<>();
                                    resPerTreno.put(dclcr.getTrenoPassaggio().getIDTreno(), s);
                                }
                                if (dclcrOld != null) s.remove(dclcrOld);
                                res.add(dclcr);
                                s.add(dclcr);
                            }

                        } else {
                            res.add(dclcr);
                            Set<DatiColoredListCellModel> s = resPerTreno.get(dclcr.getTrenoPassaggio().getIDTreno());
                            if (s == null) {
                                s = new HashSet<>();
                                resPerTreno.put(dclcr.getTrenoPassaggio().getIDTreno(), s);
                            }
                            s.add(dclcr);

                        }
                    }
                }
            }
            
            // inserimento treni in partenza:
            
            for (DescrittoreTreno dt : dob.descrittorePartenza) {
                
                if ((dt.datiManovra == null) && (! treniInseriti.contains(dt.trenoPassaggio))){
                    
                    DatiColoredListCellModel dclcr = new DatiColoredListCellModel(dt.trenoPassaggio.toTrenoPassaggio(), dt.numeroTreno, resPerTreno);
                    
                    // colore e gruppo di ordinamento secondo lo stato dell'occupazione:
                    treniInseriti.add(dt.trenoPassaggio);
                    if (dob.isPezziCorrispondenzaMancanti()){
                        dclcr.foregroundNotSelected = OccupazioneBinariPanel.COLORE_ELEMENTI_CONNECTION_MANCANTI;
                        dclcr.gruppoOrdinamento = 2;
                    } else if (dob.isPezziCorrispondenzaFuoriOrdine()) {
                        dclcr.foregroundNotSelected = OccupazioneBinariPanel.COLORE_ELEMENTI_CONNECTION_FUORI_ORDINE;
                        dclcr.gruppoOrdinamento = 1;
                    } else if (dob.idBinarioPiazzamento == null) {
                        dclcr.foregroundNotSelected = OccupazioneBinariPanel.COLORE_PIAZZAMENTO_INDETERMINATO;
                        dclcr.gruppoOrdinamento = 3;
                    }
                    
                    if (dclcr.getValore() != null) {
                    
                        if (res.contains(dclcr)) {

                            // in collezione: controllo "colorati":

                            int i = res.indexOf(dclcr);
                            DatiColoredListCellModel dm = res.get(i);

                            if (dm.foregroundNotSelected != null) {
                                DatiColoredListCellModel dclcrOld = res.remove(i);  // tolgo il vecchio e metto il nuovo
                                Set<DatiColoredListCellModel> s = resPerTreno.get(dclcr.getTrenoPassaggio().getIDTreno());
                                if (s == null) {
                                    s = new HashSet<>();
                                    resPerTreno.put(dclcr.getTrenoPassaggio().getIDTreno(), s);
                                }
                                if (dclcrOld != null) s.remove(dclcrOld);
                                res.add(dclcr);
                                s.add(dclcr);
                            }

                        } else {
                            res.add(dclcr);
                            Set<DatiColoredListCellModel> s = resPerTreno.get(dclcr.getTrenoPassaggio().getIDTreno());
                            if (s == null) {
                                s = new HashSet<>();
                                resPerTreno.put(dclcr.getTrenoPassaggio().getIDTreno(), s);
                            }
                            s.add(dclcr);

                        }
                    }
                }
            }

        }
        
        // Final order comes from ComparatoreOccupazioneTreni, which can use the sort groups set
        // above.
        Collections.sort(res, new ComparatoreOccupazioneTreni());
        return (res);
        
    }
    
    /**
     * Links the passage's arrival occupation with the following one on the same track into a
     * connection and returns it, or null on refusal or error; iniziaGruppoAzioni false lets a
     * caller keep its own group open.
     */
    private DatiTrenoCorrispondente collegaTreni(TrenoPassaggio tp, boolean iniziaGruppoAzioni) {
        
        DatiTrenoCorrispondente dtc = null;
        
        DatiOccupazioneBinario[] r = cercaDob(tp);
        
        DatiOccupazioneBinario datiOccupazioneInizio = r[0];
        DatiOccupazioneBinario datiOccupazioneFine = r[1];
        DatiOccupazioneBinario datiOccupazioneSuccessivo = r[2];
        
        // Without an arrival occupation or a following one there is nothing to link, and the user
        // is warned.
        if (datiOccupazioneInizio == null || datiOccupazioneSuccessivo == null) {
            TrenoOptionPane.showMessageDialog(OccupazioneBinariPanel.this,
                    testi.getString("OccupazioneBinari.warningSelezionatoTrenoInPartenza"), 4);
            return null;
        }
        
        // When the first departure of either occupation is a transit, the method returns null
        // without a message.
        if (datiOccupazioneInizio.isPassaggio()) {
            TrenoPassaggioGiorno tpg = datiOccupazioneInizio.descrittorePartenza.get(0).trenoPassaggio;
            DatiPercorsoLocalita dpl = interfacciaOrario.getTreni().getPercorso(tpg.idTreno).get(tpg.passaggio - 1);
            if (dpl.tipoPassaggio.isTransito()) return null;
        }
        if (datiOccupazioneSuccessivo.isPassaggio()) {
            TrenoPassaggioGiorno tpg = datiOccupazioneSuccessivo.descrittorePartenza.get(0).trenoPassaggio;
            DatiPercorsoLocalita dpl = interfacciaOrario.getTreni().getPercorso(tpg.idTreno).get(tpg.passaggio - 1);
            if (dpl.tipoPassaggio.isTransito()) return null;
        }
        
        // Case 1: tp has no end occupation, and the following occupation is on the same track as
        // the start. A following occupation without a track does not match.
        if (datiOccupazioneFine == null && datiOccupazioneInizio.idBinarioPiazzamento != null) {
            DatiOccupazioneBinario dob = datiOccupazioneSuccessivo;
            if (datiOccupazioneInizio.idBinarioPiazzamento.equals(dob.idBinarioPiazzamento)) {
                // The following occupation only departs: the start's connection is copied, or a
                // new one created, and it receives the start's arrivals and the following
                // departures.
                if (dob.descrittoreArrivo.isEmpty()) {
                    try {
                        if (iniziaGruppoAzioni) interfacciaOrario.getAzioniManager().iniziaGruppoAzioni();
                        if (datiOccupazioneInizio.idCorrispondenza != 0) {
                            dtc = interfacciaOrario.getManovre().getGiroTreni(datiOccupazioneInizio.idCorrispondenza);
                            dtc = new DatiTrenoCorrispondente(dtc);
                        } else {
                            dtc = interfacciaOrario.getManovre().creaGiroTreni();
                            dtc.idLocalita = localita.getID();
                        }

                        for (DescrittoreTreno dt : datiOccupazioneInizio.descrittoreArrivo) {
                            if (dt.datiManovra == null) {
                                // Arrivals are converted with true and departures with false.
                                TrenoPassaggioCorrispondenza tpc = dt.trenoPassaggio.toTrenoPassaggioCorrispondenza(true);
                                dtc.idTreniInArrivo.add(tpc);
                                Integer idBin = interfacciaOrario.getTreni().getPercorso(dt.trenoPassaggio.idTreno)
                                        .get(dt.trenoPassaggio.passaggio - 1).idBinarioPiazzamento;
                                // An unplaced passage is placed on the following occupation's
                                // track, with the form's refresh lock held during the write.
                                if (idBin == null) {
                                    obf.ob.refreshStazioneLocked = true;
                                    interfacciaOrario.getTreni().setPiazzamento(dt.trenoPassaggio.idTreno, dt.trenoPassaggio.passaggio, dob.idBinarioPiazzamento);
                                    obf.ob.refreshStazioneLocked = false;
                                }
                            }
                        }

                        for (DescrittoreTreno dt : dob.descrittorePartenza) {
                            if (dt.datiManovra == null) {
                                TrenoPassaggioCorrispondenza tpc = dt.trenoPassaggio.toTrenoPassaggioCorrispondenza(false);
                                dtc.idTreniInPartenza.add(tpc);
                                Integer idBin = interfacciaOrario.getTreni().getPercorso(dt.trenoPassaggio.idTreno)
                                        .get(dt.trenoPassaggio.passaggio - 1).idBinarioPiazzamento;
                                if (idBin == null) {
                                    obf.ob.refreshStazioneLocked = true;
                                    interfacciaOrario.getTreni().setPiazzamento(dt.trenoPassaggio.idTreno, dt.trenoPassaggio.passaggio, dob.idBinarioPiazzamento);
                                    obf.ob.refreshStazioneLocked = false;
                                }
                            }
                        }
                        
                        if (interfacciaOrario.getManovre().isConnectionBilanciata(dtc)) {
                            interfacciaOrario.getManovre().setGiroTreni(dtc);
                        } else {
                            int response = TrenoOptionPane.showConfirmDialog(obf, testi.getString("OccupazioneBinari." +
                                                        "warningNumeroTreniArrivoPartenzaDiverso"), "",
                                                        7, 4);
                            // A declined unbalanced connection is reloaded from the model,
                            // discarding the local additions.
                            if (response == 11) {
                                interfacciaOrario.getManovre().setGiroTreni(dtc, false);
                            } else {
                                dtc = interfacciaOrario.getManovre().getGiroTreni(dtc.getIDCorrispondenza());
                            }
                        }
                        
                        if (iniziaGruppoAzioni) interfacciaOrario.getAzioniManager().commitGruppoAzioni();
                        
                    } catch (PermessiException | ConflittoCorrispondenzeException | PiazzamentoException ex) {
                        // On failure the result is null and the message type comes from the
                        // conflict exception when it carries one.
                        dtc = null;
                        int messageType = 2;
                        if (ex instanceof ConflittoCorrispondenzeException) {
                            Integer exMsgType = ((ConflittoCorrispondenzeException)ex).getMessageType();
                            if (exMsgType != null) messageType = exMsgType;
                        }
                        TrenoOptionPane.showMessageDialog(obf, ex.getMessage(), "", messageType);
                    }
                } else if (! dob.descrittoreArrivo.isEmpty() && ! dob.descrittorePartenza.isEmpty()) {
                    try {
                        if (iniziaGruppoAzioni) interfacciaOrario.getAzioniManager().iniziaGruppoAzioni();
                                // The following occupation has both sides: its stored connection
                                // is extended with the start's arrivals.
                                dtc = interfacciaOrario.getManovre().getGiroTreni(dob.idCorrispondenza);
                                // With no stored connection, a following occupation holding one
                                // arrival and one departure of the same train becomes a new
                                // connection for that pair.
                                if (dtc == null && dob.descrittoreArrivo.size() == 1 && dob.descrittorePartenza.size() == 1 &&
                                        dob.descrittoreArrivo.getFirst().trenoPassaggio.idTreno.equals(dob.descrittorePartenza.getFirst().trenoPassaggio.idTreno)) {
                                    dtc = interfacciaOrario.getManovre().creaGiroTreni();
                                    dtc.idLocalita = localita.getID();
                                    dtc.idTreniInArrivo.add(dob.descrittoreArrivo.getFirst().trenoPassaggio.toTrenoPassaggioCorrispondenza(true));
                                    dtc.idTreniInPartenza.add(dob.descrittorePartenza.getFirst().trenoPassaggio.toTrenoPassaggioCorrispondenza(false));
                                } else {
                                    // When getGiroTreni returned null and the single-train
                                    // shortcut did not apply, nothing is linked.
                                    if (dtc != null) dtc = new DatiTrenoCorrispondente(dtc);
                                }
                                
                                if (dtc != null) {
                                    // These arrivals are added without the track placement used
                                    // in the branch above; manoeuvres have no passage and are
                                    // skipped.
                                    for (DescrittoreTreno dt : datiOccupazioneInizio.descrittoreArrivo) {
                                        if (dt.trenoPassaggio == null) continue;
                                        dtc.idTreniInArrivo.add(dt.trenoPassaggio.toTrenoPassaggioCorrispondenza(true));
                                    }

                                    obf.ob.refreshStazioneLocked = true;
                                    if (interfacciaOrario.getManovre().isConnectionBilanciata(dtc)) {
                                        interfacciaOrario.getManovre().setGiroTreni(dtc);
                                    } else {
                                        int response = TrenoOptionPane.showConfirmDialog(obf, testi.getString("OccupazioneBinari." +
                                                                    "warningNumeroTreniArrivoPartenzaDiverso"), "",
                                                                    7, 4);
                                        if (response == 11) {
                                            interfacciaOrario.getManovre().setGiroTreni(dtc, false);
                                        } else {
                                            dtc = interfacciaOrario.getManovre().getGiroTreni(dtc.getIDCorrispondenza());
                                        }
                                    }
                                    obf.ob.refreshStazioneLocked = false;
                                }
                        
                        if (iniziaGruppoAzioni) interfacciaOrario.getAzioniManager().commitGruppoAzioni();
                        
                    } catch (PermessiException | ConflittoCorrispondenzeException ex) {
                        dtc = null;
                        TrenoOptionPane.showMessageDialog(obf, ex.getMessage(), "", 2);
                    }
                }
            }
        } else if (datiOccupazioneFine != null && datiOccupazioneInizio == datiOccupazioneFine && datiOccupazioneFine.idBinarioPiazzamento != null) {
            DatiOccupazioneBinario dob = datiOccupazioneSuccessivo;
            if (datiOccupazioneInizio.idBinarioPiazzamento.equals(dob.idBinarioPiazzamento)) {
                try {
                    if (iniziaGruppoAzioni) interfacciaOrario.getAzioniManager().iniziaGruppoAzioni();
                    dtc = interfacciaOrario.getManovre().getGiroTreni(datiOccupazioneInizio.idCorrispondenza);
                    // Same single-train shortcut as above, applied to the start occupation.
                    if (dtc == null && datiOccupazioneInizio.descrittoreArrivo.size() == 1 && datiOccupazioneInizio.descrittorePartenza.size() == 1 &&
                            datiOccupazioneInizio.descrittoreArrivo.getFirst().trenoPassaggio.idTreno.equals(datiOccupazioneInizio.descrittorePartenza.getFirst().trenoPassaggio.idTreno)) {
                        dtc = interfacciaOrario.getManovre().creaGiroTreni();
                        dtc.idLocalita = localita.getID();
                        dtc.idTreniInArrivo.add(datiOccupazioneInizio.descrittoreArrivo.getFirst().trenoPassaggio.toTrenoPassaggioCorrispondenza(true));
                        dtc.idTreniInPartenza.add(datiOccupazioneInizio.descrittorePartenza.getFirst().trenoPassaggio.toTrenoPassaggioCorrispondenza(false));
                    }
                    if (dtc != null) {
                        for (DescrittoreTreno dt : dob.descrittoreArrivo) {
                            if (dt.trenoPassaggio == null) continue;
                            dtc.idTreniInArrivo.add(dt.trenoPassaggio.toTrenoPassaggioCorrispondenza(true));
                        }
                        for (DescrittoreTreno dt : dob.descrittorePartenza) {
                            if (dt.trenoPassaggio == null) continue;
                            dtc.idTreniInPartenza.add(dt.trenoPassaggio.toTrenoPassaggioCorrispondenza(false));
                        }
                        
                        obf.ob.refreshStazioneLocked = true;
                        interfacciaOrario.getManovre().setGiroTreni(dtc);
                        obf.ob.refreshStazioneLocked = false;
                    }
                    
                    if (iniziaGruppoAzioni) interfacciaOrario.getAzioniManager().commitGruppoAzioni();
                    
                } catch (ConflittoCorrispondenzeNoEquivalentTrainPartException ex) {
                    String message = MessageFormat.format(
                                "Trains within connection have no equivalent trainset parts at station {0}:\n{1}",
                                ex.getDatiLocalita().getDescrizioneDefault(),ex.getDescrizioneCorrispondenza());
                    int ret = TrenoOptionPane.showConfirmDialog(obf, message,
                            "", 7);
                    if (ret == 11) {
                        try {
                            interfacciaOrario.getManovre().setGiroTreni(dtc, false);
                        } catch (PermessiException | ConflittoCorrispondenzeException ex2) {
                            dtc = null;
                            TrenoOptionPane.showMessageDialog(obf, ex.getMessage(), "", 2);
                        }
                    }
                    // The lock is released on every error path, as setGiroTreni may have thrown
                    // while it was held.
                    obf.ob.refreshStazioneLocked = false;
                } catch (PermessiException | ConflittoCorrispondenzeException ex) {
                    dtc = null;
                    TrenoOptionPane.showMessageDialog(obf, ex.getMessage(), "", 2);
                    obf.ob.refreshStazioneLocked = false;
                }
            }
        }
        
        return (dtc);
    }

	/**
	 * Automatic linking: returns the connection created, or null when a condition fails; parts
	 * that arrive must all leave again through later departures on the same track.
	 */
	DatiTrenoCorrispondente collegaTrenoConSuccessivo(TrenoPassaggio tp, int numeroMassimoRicorsioni) throws PermessiException, ConflittoCorrispondenzeException{
		DatiOccupazioneBinario[] dobs = cercaDob(tp);
		DatiOccupazioneBinario datiOccupazioneInizio = dobs[0];
		DatiOccupazioneBinario datiOccupazioneFine = dobs[1];
		DatiOccupazioneBinario datiOccupazioneSuccessivo = dobs[2];

		IDatiCambioComposizioneTreno dcct = interfacciaOrario.getTreni().getComposizioneTreno(tp.getIDTreno(), tp.getPassaggio());
		// True when the passage's composition has at least one part.
		boolean hasMaterialeIniziale = dcct==null?false:!dcct.getComposizione().getPartiComposizione().isEmpty();
			
		// Il treno è collegato solo per la parte iniziale, viene collegato automaticamente
		if (datiOccupazioneInizio!=null && 
				datiOccupazioneFine==null && 
				datiOccupazioneInizio.idBinarioPiazzamento != null && 
				datiOccupazioneSuccessivo!=null &&
				datiOccupazioneInizio.idCorrispondenza==0 && 
				datiOccupazioneSuccessivo.idCorrispondenza==0

				){
			
			// Con materiale iniziale serve materiale anche nell'occupazione successiva
			if (hasMaterialeIniziale){
				// With material, some arrival or departure in the following occupation must carry
				// parts as well, or nothing is linked.
				boolean hasMaterialeIntermedio = false;
				for (DescrittoreTreno dt : datiOccupazioneSuccessivo.descrittoreArrivo){
					IDatiCambioComposizioneTreno dcct2 = interfacciaOrario.getTreni().getComposizioneTreno(dt.trenoPassaggio.idTreno, dt.trenoPassaggio.passaggio);
					if (dcct2!=null && !dcct2.getComposizione().getPartiComposizione().isEmpty()) hasMaterialeIntermedio=true;
				}
				for (DescrittoreTreno dt : datiOccupazioneSuccessivo.descrittorePartenza){
					IDatiCambioComposizioneTreno dcct2 = interfacciaOrario.getTreni().getComposizioneTreno(dt.trenoPassaggio.idTreno, dt.trenoPassaggio.passaggio);
					if (dcct2!=null && !dcct2.getComposizione().getPartiComposizione().isEmpty()) hasMaterialeIntermedio=true;
				}
				if (!hasMaterialeIntermedio){
					return null;
				}
			}

			TrenoPassaggioGiorno tpgArr=datiOccupazioneInizio.descrittoreArrivo.getFirst().trenoPassaggio;
			LinkedList<DatiPercorsoLocalita> percorsoArr = interfacciaOrario.getTreni().getPercorso(tpgArr.idTreno);
			// Applies only when the arriving passage is its train's last route stop.
			if (percorsoArr.size()==tpgArr.passaggio){
				
				IDatiCambioComposizioneTreno dccArr = interfacciaOrario.getTreni().getComposizioneTreno(tpgArr.idTreno, tpgArr.passaggio-1);
				if (dccArr.getComposizione().getPartiComposizione().isEmpty()){

					// An empty arriving composition is linked to one departing train that starts
					// here (passage 1) on the same track, has no connection and no parts.
					if (datiOccupazioneInizio.idBinarioPiazzamento.intValue() == datiOccupazioneSuccessivo.idBinarioPiazzamento.intValue() && 
							datiOccupazioneSuccessivo.isPartenzaSingola() ){


						TrenoPassaggioGiorno tpgPart = datiOccupazioneSuccessivo.descrittorePartenza.get(0).trenoPassaggio;
						LinkedList<DatiPercorsoLocalita> percorsoPart = interfacciaOrario.getTreni().getPercorso(tpgPart.idTreno);
						IDatiCambioComposizioneTreno dccPart = interfacciaOrario.getTreni().getComposizioneTreno(tpgPart.idTreno, tpgPart.passaggio);
					
						if (tpgPart.passaggio==1 && datiOccupazioneSuccessivo.idCorrispondenza==0 && dccPart.getComposizione().getPartiComposizione().isEmpty()){


							DatiTrenoCorrispondente dtc = interfacciaOrario.getManovre().creaGiroTreni();
							
							dtc.idLocalita = localita.getID();
							dtc.idTreniInArrivo.add(new TrenoPassaggioCorrispondenza(tpgArr.idTreno, tpgArr.passaggio, TrenoPassaggioCorrispondenza.Stato.IN_ARRIVO, true));
							
							TrenoPassaggioCorrispondenza tpc = new TrenoPassaggioCorrispondenza(tpgPart.idTreno, tpgPart.passaggio, TrenoPassaggioCorrispondenza.Stato.IN_PARTENZA, true);
							// A departure earlier in the day than the arrival goes to the next
							// day: arrival 23:30 (84600) and departure 00:15 (900) give offset 1.
							if (percorsoArr.getLast().oraArrivo % (24*60*60)>percorsoPart.getFirst().oraPartenza % (24*60*60)){
								tpc.offsetGiornata = 1;
							}
							dtc.idTreniInPartenza.add(tpc);
							interfacciaOrario.getManovre().setGiroTreni(dtc);

						
							
						}
					}
					

				}
				else{
					// Controllo che si possa accoppiare con il successivo


					Multiset<IDatiParteComposizione> multiset = HashMultiset.create(dccArr.getComposizione().getPartiComposizione());

					HashSet<TrenoPassaggioCorrispondenza>idTreniInArrivo = new HashSet<>();
					HashSet<TrenoPassaggioCorrispondenza>idTreniInPartenza = new HashSet<>();

					Set<TrenoPassaggio> tpAnalizzati = new HashSet<>();
					TrenoPassaggio tpNext = null;
					while (!multiset.isEmpty()){
						// Gives up once more parts are pending than the allowed limit.
						if (multiset.size() > numeroMassimoRicorsioni) return null;
						if (datiOccupazioneSuccessivo==null){
							// From the second round on, the next occupation is found from a
							// passage picked in the previous round.
							dobs = cercaDob(tpNext);
							datiOccupazioneSuccessivo =  dobs[2];
							tpNext=null;
						}
						if (datiOccupazioneSuccessivo==null) return null;
						if (!Objects.equals(datiOccupazioneInizio.idBinarioPiazzamento, datiOccupazioneSuccessivo.idBinarioPiazzamento)) return null;
						for (DescrittoreTreno dt:datiOccupazioneSuccessivo.descrittoreArrivo){
							// Any passage already in a connection stops the search.
							if (interfacciaOrario.getManovre().getGiroTreni(dt.trenoPassaggio.idTreno,dt.trenoPassaggio.passaggio)!=null) return null;
							IDatiCambioComposizioneTreno dcc = interfacciaOrario.getTreni().getComposizioneTreno(dt.trenoPassaggio.idTreno, dt.trenoPassaggio.passaggio-1);
							
							multiset.addAll(dcc.getComposizione().getPartiComposizione());

							// Day offset from the window's day: window day 2 and time 2*86400 +
							// 90000 give 90000/86400 = 1.
							idTreniInArrivo.add(new TrenoPassaggioCorrispondenza(dt.trenoPassaggio.idTreno,dt.trenoPassaggio.passaggio, TrenoPassaggioCorrispondenza.Stato.IN_ARRIVO,dt.trenoPassaggio.corrispondenzaPasseggeri, (dt.ora-giornata*86400)/86400));
							if (tpNext == null && !tpAnalizzati.contains(dt.trenoPassaggio.toTrenoPassaggio())){
								tpNext = dt.trenoPassaggio.toTrenoPassaggio();
								tpAnalizzati.add(tpNext);
							}
						}
						for (DescrittoreTreno dt:datiOccupazioneSuccessivo.descrittorePartenza){
							if (interfacciaOrario.getManovre().getGiroTreni(dt.trenoPassaggio.idTreno,dt.trenoPassaggio.passaggio)!=null) return null;
							IDatiCambioComposizioneTreno dcc = interfacciaOrario.getTreni().getComposizioneTreno(dt.trenoPassaggio.idTreno, dt.trenoPassaggio.passaggio);
							for (IDatiParteComposizione dpc: dcc.getComposizione().getPartiComposizione()){
								// A departing part that is not pending stops the search: arrivals
								// {A,B} then departures {A} and {B} link, a departure {C} does
								// not.
								if (!multiset.remove(dpc)) return null;
							}
														
							idTreniInPartenza.add(new TrenoPassaggioCorrispondenza(dt.trenoPassaggio.idTreno,dt.trenoPassaggio.passaggio, TrenoPassaggioCorrispondenza.Stato.IN_PARTENZA,dt.trenoPassaggio.corrispondenzaPasseggeri, (dt.ora-giornata*86400)/86400));
							
							if (tpNext == null && !tpAnalizzati.contains(dt.trenoPassaggio.toTrenoPassaggio())){
								tpNext = dt.trenoPassaggio.toTrenoPassaggio();
								tpAnalizzati.add(tpNext);	
							}
						}
						datiOccupazioneSuccessivo=null;
					}

					
					// All parts matched: one connection holds the first arrival and every
					// collected arrival and departure.
					if (multiset.isEmpty()){
						DatiTrenoCorrispondente dtc = interfacciaOrario.getManovre().creaGiroTreni();
						
						
						dtc.idLocalita = localita.getID();
						dtc.idTreniInArrivo.add(new TrenoPassaggioCorrispondenza(tpgArr.idTreno, tpgArr.passaggio, TrenoPassaggioCorrispondenza.Stato.IN_ARRIVO, true));
						
						dtc.idTreniInArrivo.addAll(idTreniInArrivo);
						dtc.idTreniInPartenza.addAll(idTreniInPartenza);
					
						interfacciaOrario.getManovre().setGiroTreni(dtc);
						return dtc;
					}
				
				}
			}
		}
		return null;
	}


	/**
	 * Finds the first of the arrival, departure and following occupations that holds the passage
	 * and deletes its whole connection.
	 */
	private void rimuoviGiroCollegatoATrenoPassaggio(TrenoPassaggio tp){
		DatiOccupazioneBinario[] dobArray = cercaDob(tp);
		for (int i=0;i<dobArray.length;i++){
			DatiOccupazioneBinario dob = dobArray[i];
			if (dob!=null){
				
				
				boolean isTrenoPassaggioInThisDob = false;
				for (DescrittoreTreno dt : dob.descrittoreArrivo){
					if (dt.trenoPassaggio.idTreno.equals(tp.getIDTreno()) && 
							dt.trenoPassaggio.passaggio == tp.getPassaggio()){
						isTrenoPassaggioInThisDob = true;
						break;
					}
				}

				if (!isTrenoPassaggioInThisDob){
					for (DescrittoreTreno dt : dob.descrittorePartenza){
						if (dt.trenoPassaggio.idTreno.equals(tp.getIDTreno()) && 
								dt.trenoPassaggio.passaggio == tp.getPassaggio()){
							isTrenoPassaggioInThisDob = true;
							break;
						}
					}
				}

				if (isTrenoPassaggioInThisDob){
					try {
						interfacciaOrario.getManovre().eliminaGiroTreni(dob.idCorrispondenza);
					} catch (PermessiException ex) {
						TrenoOptionPane.showMessageDialog(obf, ex.getMessage(), "", 2);
					}
					return;
				}
			}
		}
	}
	/**
	 * Removes only this train from the connections of its arrival and departure occupations, each
	 * in its own action group.
	 */
	private void scollegaTreni(TrenoPassaggio tp){
		DatiOccupazioneBinario[] dobs = cercaDob(tp);
		DatiOccupazioneBinario datiOccupazioneInizio = dobs[0];
		DatiOccupazioneBinario datiOccupazioneFine = dobs[1];
		
		if (datiOccupazioneInizio!=null) {
			try {
				interfacciaOrario.getAzioniManager().iniziaGruppoAzioni();
				obf.ob.refreshStazioneLocked = true;
				interfacciaOrario.getManovre().eliminaGiroTreni(datiOccupazioneInizio.idCorrispondenza,tp.getIDTreno());
				obf.ob.refreshStazioneLocked = false;
				interfacciaOrario.getAzioniManager().commitGruppoAzioni();
			} catch (PermessiException ex) {
				TrenoOptionPane.showMessageDialog(obf, ex.getMessage(), "", 2);
			}
		}
		
		if (datiOccupazioneFine!=null) {
			try {
				interfacciaOrario.getAzioniManager().iniziaGruppoAzioni();
				obf.ob.refreshStazioneLocked = true;
				interfacciaOrario.getManovre().eliminaGiroTreni(datiOccupazioneFine.idCorrispondenza,tp.getIDTreno());
				obf.ob.refreshStazioneLocked = false;
				interfacciaOrario.getAzioniManager().commitGruppoAzioni();
			} catch (PermessiException ex) {
				TrenoOptionPane.showMessageDialog(obf, ex.getMessage(), "", 2);
			}
		}
	}

	/**
	 * Links the selected passage, then every other family train arriving here without a
	 * connection, in arrival-time order, all in one action group.
	 */
	private void collegaTreniFamiglia(TrenoPassaggio tp){
		if (tp.getIDTreno().isTrenoSingolo()) return;
		// Collego il treno selezionato
		interfacciaOrario.getAzioniManager().iniziaGruppoAzioni();
		DatiTrenoCorrispondente dtc = collegaTreni(tp,false);
		if (dtc==null){
			interfacciaOrario.getAzioniManager().commitGruppoAzioni();
			return;
		}
		TreeMap<Integer,List<TrenoPassaggio>> tpMap = new TreeMap<>();
		boolean warningGenerated = false;
		
		for (DatiOccupazioneBinario dob : listaOccupazioniBinario){
			for (DescrittoreTreno dt : dob.descrittoreArrivo){
				if (dt.trenoPassaggio == null) continue;
				TrenoPassaggio tpCorrente = new TrenoPassaggio(dt.trenoPassaggio.idTreno, dt.trenoPassaggio.passaggio);
				if (!tpCorrente.equals(tp)){
					if (Objects.equals(dt.trenoPassaggio.idTreno.getIDFamiglia(), tp.getIDTreno().getIDFamiglia())){
						// A family train that already has connections is skipped; the first one
						// found asks the user once whether to continue.
						List<DatiTrenoCorrispondente> dtcList = interfacciaOrario.getManovre().getGiroTreni(dt.trenoPassaggio.idTreno);
						if (dtcList==null || dtcList.isEmpty()){
							int oraArrivo = interfacciaOrario.getTreni().getPercorso(dt.trenoPassaggio.idTreno).get(dt.trenoPassaggio.passaggio-1).oraArrivo;
							if (!tpMap.containsKey(oraArrivo)){
								tpMap.put(oraArrivo, new ArrayList<TrenoPassaggio>());
							}
							tpMap.get(oraArrivo).add(tpCorrente);
						}
						else {
							if (!warningGenerated){
								if (11!=TrenoOptionPane.showConfirmDialog(obf,testi.getString("OccupazioneBinari.corseGiaInUnGiroMessaggio"),testi.getString("OccupazioneBinari.corseGiaInUnGiroTitolo"),7)){
									// Declining commits what was done so far, including the link
									// of the selected train.
									interfacciaOrario.getAzioniManager().commitGruppoAzioni();
									return ;
								}
								warningGenerated=true;
							}
						}
					}
				}
			}
		}
		// The TreeMap key is the arrival time, so trains are linked from earliest to latest
		// arrival.
		for (List<TrenoPassaggio> tpList:tpMap.values()){
			for (TrenoPassaggio tpFam:tpList){
				collegaTreni(tpFam,false);

			}
		}
		interfacciaOrario.getAzioniManager().commitGruppoAzioni();
		
	}

	/**
	 * Removes from connections at this location every family train running the same way as the
	 * selected one (both with a forward number, or both with a reverse one).
	 */
	private void scollegaTreniFamiglia(TrenoPassaggio tp){
		if (tp.getIDTreno().isTrenoSingolo()) return;
		// Scollego i treni della famiglia in questa località
		try {
			interfacciaOrario.getAzioniManager().iniziaGruppoAzioni();
			Set<IDTreno> setT = interfacciaOrario.getFamiglie().getTreniFamiglia(tp.getIDTreno().getIDFamiglia());
			for(IDTreno idT:setT){
				if ((tp.getIDTreno().getProgressivaTrenoFamiglia()!=null && idT.getProgressivaTrenoFamiglia()!=null) || (tp.getIDTreno().getProgressivaTrenoFamigliaSimmetrico()!=null && idT.getProgressivaTrenoFamigliaSimmetrico()!=null)){
					List<DatiTrenoCorrispondente> ldtc = interfacciaOrario.getManovre().getGiroTreni(idT);
					for (DatiTrenoCorrispondente dtc : ldtc){
						if (dtc.idLocalita==localita.getID()){
							interfacciaOrario.getManovre().eliminaGiroTreni(dtc.getIDCorrispondenza(),idT);
						}
					}
				}
			}
			interfacciaOrario.getAzioniManager().commitGruppoAzioni();
		} catch (PermessiException ex) {
			TrenoOptionPane.showMessageDialog(obf, ex.getMessage(), "", 2);
		}
	}
	/**
	 * Deletes each connection at this location that involves any family train, once, in one action
	 * group.
	 */
	private void rimuoviGiriDaTrenoPassaggioFamiglia(TrenoPassaggio tp){
		if (tp.getIDTreno().isTrenoSingolo()) return;
		try {
			Set<Integer> corrispondenzeEliminate = new HashSet<>();
			interfacciaOrario.getAzioniManager().iniziaGruppoAzioni();
			Set<IDTreno> setT = interfacciaOrario.getFamiglie().getTreniFamiglia(tp.getIDTreno().getIDFamiglia());
			for(IDTreno idT:setT){
				List<DatiTrenoCorrispondente> ldtc = interfacciaOrario.getManovre().getGiroTreni(idT);
				for (DatiTrenoCorrispondente dtc : ldtc){
					if (!corrispondenzeEliminate.contains(dtc.getIDCorrispondenza())){
						if (dtc.idLocalita==localita.getID()){
							interfacciaOrario.getManovre().eliminaGiroTreni(dtc.getIDCorrispondenza());
							corrispondenzeEliminate.add(dtc.getIDCorrispondenza());
						}
					}
				}
			}
			interfacciaOrario.getAzioniManager().commitGruppoAzioni();
		} catch (PermessiException ex) {
			TrenoOptionPane.showMessageDialog(obf, ex.getMessage(), "", 2);
		}
	}

	// Returns the occupations of arrival [0], departure [1] and the following one [2] for the given train
	private DatiOccupazioneBinario[] cercaDob(TrenoPassaggio tp) {
		DatiOccupazioneBinario datiOccupazioneInizio = null;
		DatiOccupazioneBinario datiOccupazioneFine = null;
		DatiOccupazioneBinario datiOccupazionePrecedente = null;
		DatiOccupazioneBinario datiOccupazioneSuccessivo = null;
		int giornataInizio = Integer.MAX_VALUE;
		int giornataFine = Integer.MAX_VALUE;
		Iterator<DatiOccupazioneBinario> iDOB = listaOccupazioniBinario.iterator();
		while (iDOB.hasNext() && datiOccupazioneInizio == null && datiOccupazioneFine == null) {
			DatiOccupazioneBinario dob = iDOB.next();
			if (dob.idBinarioPiazzamento == null)
				continue;
			for (DescrittoreTreno dt : dob.descrittoreArrivo)
				if (dt.trenoPassaggio != null && dt.trenoPassaggio.equals(tp))
					if (dt.trenoPassaggio.giornata < giornataInizio) {
						giornataInizio = dt.trenoPassaggio.giornata;
						datiOccupazioneInizio = dob;
					}
			for (DescrittoreTreno dt : dob.descrittorePartenza)
				if (dt.trenoPassaggio != null && dt.trenoPassaggio.equals(tp))
					if (dt.trenoPassaggio.giornata < giornataFine) {
						giornataFine = dt.trenoPassaggio.giornata;
						datiOccupazioneFine = dob;
					}
			// Keeps the occupation just before the found one only if it is on the same track.
			if (datiOccupazionePrecedente != null && datiOccupazionePrecedente.idBinarioPiazzamento != null
					&& datiOccupazionePrecedente.idBinarioPiazzamento.intValue() != dob.idBinarioPiazzamento.intValue())
				datiOccupazionePrecedente = null;
			if (datiOccupazioneInizio == null && datiOccupazioneFine == null)
				datiOccupazionePrecedente = dob;
		}

		// That earlier occupation counts as following when its last departure is later than the
		// start's first arrival, i.e. it is still open.
		if (datiOccupazionePrecedente != null && datiOccupazioneInizio != null) {
			if (!datiOccupazionePrecedente.descrittorePartenza.isEmpty()) {
				int oraRef = datiOccupazionePrecedente.descrittorePartenza.getLast().ora;
				if (oraRef > datiOccupazioneInizio.descrittoreArrivo.getFirst().ora) {
					datiOccupazioneSuccessivo = datiOccupazionePrecedente;
				}
			}
		}

		// Otherwise the next occupation in the list follows, whatever its track, unless it starts
		// after the window end, e.g. 36000 s for day 0, start 6, 4 hours.
		if (iDOB.hasNext() && datiOccupazioneSuccessivo == null) {
			datiOccupazioneSuccessivo = iDOB.next();
			int oraRef;
			if (datiOccupazioneSuccessivo.descrittoreArrivo.isEmpty())
				oraRef = datiOccupazioneSuccessivo.descrittorePartenza.getFirst().ora;
			else
				oraRef = datiOccupazioneSuccessivo.descrittoreArrivo.getFirst().ora;

			if (oraRef > (giornata * 24 * 3600 + (oraInizio + durata) * 3600))
				datiOccupazioneSuccessivo = null;
		}

		DatiOccupazioneBinario[] ret = new DatiOccupazioneBinario[3];
		ret[0] = datiOccupazioneInizio;
		ret[1] = datiOccupazioneFine;
		ret[2] = datiOccupazioneSuccessivo;
		return ret;
	}

	/**
	 * Compares arrival and departure compositions through the rolling-stock module; false when
	 * either side is empty.
	 */
	private boolean composizioniEquivalenti(Collection<DescrittoreTreno> descrittoreArrivo,
			Collection<DescrittoreTreno> descrittorePartenza) {
		if (descrittoreArrivo.isEmpty() || descrittorePartenza.isEmpty())
			return false;

		LinkedList<IDatiComposizione> composizioni1 = new LinkedList<>();
		LinkedList<IDatiComposizione> composizioni2 = new LinkedList<>();

		for (DescrittoreTreno dt : descrittoreArrivo)
			if (dt.datiManovra == null) {
				// Arrivals use the composition of the incoming leg (passage - 1), departures that
				// of the outgoing one; manoeuvres use their own composition id.
				IDatiCambioComposizioneTreno cct = interfacciaOrario.getTreni()
						.getComposizioneTreno(dt.trenoPassaggio.idTreno, dt.trenoPassaggio.passaggio - 1);
				IDatiComposizione composizione = cct.getComposizione();
				composizioni1.add(composizione);
			} else
				composizioni1.add(interfacciaOrario.getDatiComuni().getComposizioni().mapComposizioni()
						.get(dt.datiManovra.idComposizione));

		for (DescrittoreTreno dt : descrittorePartenza)
			if (dt.datiManovra == null) {
				IDatiCambioComposizioneTreno cct = interfacciaOrario.getTreni()
						.getComposizioneTreno(dt.trenoPassaggio.idTreno, dt.trenoPassaggio.passaggio);
				IDatiComposizione composizione = cct.getComposizione();
				composizioni2.add(composizione);
			} else
				composizioni2.add(interfacciaOrario.getDatiComuni().getComposizioni().mapComposizioni()
						.get(dt.datiManovra.idComposizione));

		return interfacciaOrario.getRotabili().composizioniEquivalenti(composizioni1, composizioni2);
	}


	/**
	 * Draws minute ticks on every track row and on the top and bottom borders, clipped to the plot
	 * and shifted by the pan.
	 */
	private void disegnaGriglieMinuti(Graphics2D g2d) {
		Shape s = g2d.getClip();
		AffineTransform at = g2d.getTransform();
		g2d.setClip(new Rectangle2D.Double(MARGINE_SINISTRO, MARGINE_SUPERIORE, getWidth() - MARGINE_SINISTRO - MARGINE_DESTRO, getHeight() - MARGINE_SUPERIORE - MARGINE_INFERIORE));
		g2d.translate(offsetX, 0.0);

		float deltaH = (getHeight() - MARGINE_SUPERIORE - MARGINE_INFERIORE) / (binariSelezionati.size() + 0.5f);
		float sommaMarginiSuperiori = MARGINE_SUPERIORE + deltaH / 2;

		float deltaW = zoomX * (getWidth() - MARGINE_SINISTRO - MARGINE_DESTRO) / (durata * 1f);
		g2d.setColor(Color.black);
		float dy = deltaH / 2;
		for (int m = 0; m < binariSelezionati.size(); m++) {
			float dx = 0;
			// x counts minutes; with short ticks every 5 minutes and 4 hours there are 241 steps
			// and 49 short ticks per row.
			for (int x = 0; x <= durata * 60; x++) {
				if (x % intervalloTaccheCorte == 0)
					g2d.draw(new Line2D.Float(MARGINE_SINISTRO + dx, dy + sommaMarginiSuperiori - 1, MARGINE_SINISTRO + dx,
							dy + sommaMarginiSuperiori + 1));
				if (x % intervalloTaccheLunghe == 0)
					g2d.draw(new Line2D.Float(MARGINE_SINISTRO + dx, dy + sommaMarginiSuperiori - 2, MARGINE_SINISTRO + dx, dy + sommaMarginiSuperiori + 2));
				// Full-height grid lines are drawn only on the first row pass so they are not
				// repeated per track.
				if (x % intervalloTaccheGrigie == 0 && m == 0)
					g2d.draw(new Line2D.Float(MARGINE_SINISTRO + dx, MARGINE_SUPERIORE, MARGINE_SINISTRO + dx, getHeight() - MARGINE_INFERIORE));
				dx += deltaW / 60;
			}

			dy += deltaH;
		}
		float dx = 0;
		for (int x = 0; x <= durata * 60; x++) {
			if (x % intervalloTaccheCorte == 0) {
				// The border ticks reach 1 or 2 pixels inside the top margin line at y 50.
				g2d.draw(new Line2D.Float(MARGINE_SINISTRO + dx, MARGINE_SUPERIORE, MARGINE_SINISTRO + dx, 51));
				g2d.draw(new Line2D.Float(MARGINE_SINISTRO + dx, getHeight() - MARGINE_INFERIORE - 1, MARGINE_SINISTRO + dx, getHeight() - MARGINE_INFERIORE));
			}
			if (x % intervalloTaccheLunghe == 0) {
				g2d.draw(new Line2D.Float(MARGINE_SINISTRO + dx, MARGINE_SUPERIORE, MARGINE_SINISTRO + dx, 52));
				g2d.draw(new Line2D.Float(MARGINE_SINISTRO + dx, getHeight() - MARGINE_INFERIORE - 2, MARGINE_SINISTRO + dx, getHeight() - MARGINE_INFERIORE));
			}
			dx += deltaW / 60;
		}

		g2d.setTransform(at);
		g2d.setClip(s);
	}

	/**
	 * Draws the border lines and, for each shown track, its row line and its name at x 10; not
	 * translated, so names stay put while panning.
	 */
	private void disegnaBinari(Graphics2D g2d, Map<Integer, DatiBinario> mapDatiBinario) {
		if (mapDatiBinario == null)
			return;
		float deltaH = (getHeight() - MARGINE_SUPERIORE - MARGINE_INFERIORE) / (binariSelezionati.size() + 0.5f);
		float sommaMarginiSuperiori = MARGINE_SUPERIORE + deltaH / 2;

		Font normal = g2d.getFont();
		g2d.setColor(Color.black);
		g2d.setFont(normal);
		g2d.draw(new Line2D.Float(MARGINE_SINISTRO, MARGINE_SUPERIORE, getWidth() - MARGINE_DESTRO, MARGINE_SUPERIORE));
		g2d.draw(new Line2D.Float(MARGINE_SINISTRO, getHeight() - MARGINE_INFERIORE, getWidth() - MARGINE_DESTRO, getHeight() - MARGINE_INFERIORE));

		float d = deltaH / 2;
		for (DatiBinario db : mapDatiBinario.values())
			if (binariSelezionati.contains(db.idBinario)) {
				g2d.draw(new Line2D.Float(MARGINE_SINISTRO, d + sommaMarginiSuperiori, getWidth() - MARGINE_DESTRO, d + sommaMarginiSuperiori));
				String nome = db.getDescrizione(tipoCodice);
				g2d.drawString(nome == null ? "" : nome, MARGINE_SINISTRO_ETICHETTE, d + sommaMarginiSuperiori + 5);
				d += deltaH;
			}
	}


	/**
	 * Writes hour labels along the top, or translated below the plot, shifted by the pan; hours
	 * are not reduced modulo 24, so 22:00 plus 180 minutes reads 25:00.
	 */
	private void disegnaGrigliaOraria(Graphics2D g2d, boolean top) {
		AffineTransform at = g2d.getTransform();

		g2d.draw(new Line2D.Float(MARGINE_SINISTRO, MARGINE_SUPERIORE, MARGINE_SINISTRO, getHeight() - MARGINE_INFERIORE));
		g2d.draw(new Line2D.Float(getWidth() - MARGINE_DESTRO, MARGINE_SUPERIORE, getWidth() - MARGINE_DESTRO, getHeight() - MARGINE_INFERIORE));

		FontMetrics fm = g2d.getFontMetrics();
		// For the bottom row a 470-pixel panel with a 15-pixel font shifts by 420, moving the
		// baseline from 45 to 465.
		g2d.translate(offsetX, top ? 0 : getHeight() - MARGINE_SUPERIORE - MARGINE_INFERIORE + fm.getHeight() + 5);

		// One label per 36 pixels of zoomed width at most; 760 pixels at zoom 1 allow 21.1.
		float nMax = zoomX * (getWidth() - MARGINE_SINISTRO - MARGINE_DESTRO) / 36;
		int step = getStep(nMax, durata);
		float deltaW = zoomX * (getWidth() - MARGINE_SINISTRO - MARGINE_DESTRO) / (durata * (60 / step) * 1f);
		float d = 0;
		for (int x = 0; x <= durata * 60; x += step) {
			int h = (oraInizio * 60 + x) / 60;
			int m = x + oraInizio * 60 - h * 60;
			String s = "" + h + ":" + (m < 10 ? "0" : "") + m;
			g2d.drawString(s, MARGINE_SINISTRO + d - fm.stringWidth(s) / 2, 45);
			d += deltaW;
		}


		g2d.setTransform(at);

	}

	/**
	 * Returns the first step whose label count fits: for 4 hours and 21.1 allowed, 5 gives 48, 10
	 * gives 24, 15 gives 16, so 15 minutes.
	 */
	private int getStep(float maxSteps, int duration) {
		for (Integer spacing : xSpacings) {
			if (60 / spacing * duration <= maxSteps)
				return spacing;
		}
		return 60;
	}

	/**
	 * Writes the station name on the left and, on the right, the location type and collection
	 * names, shrinking or shortening the text to fit.
	 */
	private void disegnaTitoloCollectionEStationType(Graphics2D g2d) {
		FontMetrics fm = g2d.getFontMetrics();
		String nomeStazione = localita.getDescrizione(tipoCodice);

		g2d.setFont(new Font("Tahoma", Font.BOLD, 20));
		g2d.drawString(nomeStazione == null ? "" : nomeStazione, 10, 25);
		// Measured with the metrics of the font in effect before the bold title font was set.
		int titleWidth = fm.stringWidth(nomeStazione == null ? "" : nomeStazione);

		String tipoDiLocalita = null;
		if (visualizzaTipoLocalita)
			tipoDiLocalita = MessageFormat.format(testi.getString("OccupazioneBinari.tipoLocalita"), localita
					.getTipo().getDescrizione(tipoCodice));
		if (visualizzaCollezioni) {
			String nomiCollezioni = "";
			List<String> listaNomi = new ArrayList<>();
			Map<Integer, DatiCollezione> mapCollezioni = interfacciaOrario.getRotabili().mapCollezioni();
			// When every collection is selected the header says so instead of listing names.
			if (mapCollezioni.size() == setCollezioni.size())
				nomiCollezioni = testi.getString("OccupazioneBinariPanel.allCollections");
			else {
				for (Integer idColl : setCollezioni)
					listaNomi.add(mapCollezioni.get(idColl).descrizione);
				Collections.sort(listaNomi);
				String stringLista = null;
				for (String nome : listaNomi)
					stringLista = stringLista == null ? nome : stringLista + ", " + nome;
				if (listaNomi.isEmpty())
					stringLista = testi.getString("OccupazioneBinariPanel.none");
				nomiCollezioni = MessageFormat.format(testi.getString("OccupazioneBinariPanel.collections"),
						stringLista);
			}
			String tipoDiLocalitaENomiCollezioni = nomiCollezioni;
			if (tipoDiLocalita != null)
				tipoDiLocalitaENomiCollezioni = tipoDiLocalita + " | " + nomiCollezioni;
			int fontSize = 16;
			int maxWidth = getWidth() - MARGINE_SINISTRO - MARGINE_DESTRO - titleWidth;
			// Tries sizes from 16 down to 8; fontSize is decremented after each try, so a value
			// below 8 means the 8-point size was reached.
			do {
				g2d.setFont(new Font("Tahoma", Font.PLAIN, fontSize));
				fm = g2d.getFontMetrics();
				fontSize--;
			} while (fm.stringWidth(tipoDiLocalitaENomiCollezioni) > maxWidth && fontSize >= 8);
			// Still too long at 8 points: names are dropped from the end with an "and N more"
			// suffix until the text fits or one name remains.
			if (mapCollezioni.size() != setCollezioni.size() && !setCollezioni.isEmpty() && fontSize < 8) {
				int n = listaNomi.size();
				do {
					String stringLista = null;
					int i = 0;
					for (String nome : listaNomi) {
						stringLista = stringLista == null ? nome : stringLista + ", " + nome;
						if (++i == n)
							break;
					}
					if (listaNomi.isEmpty())
						stringLista = testi.getString("OccupazioneBinariPanel.none");
					nomiCollezioni = MessageFormat
							.format(testi.getString("OccupazioneBinariPanel.collections"), stringLista);
					if (n != listaNomi.size())
						nomiCollezioni = nomiCollezioni
								+ ", "
								+ MessageFormat.format(testi.getString("OccupazioneBinariPanel.andNmore"),
										listaNomi.size() - n);
					n--;
					tipoDiLocalitaENomiCollezioni = nomiCollezioni;
					if (tipoDiLocalita != null)
						tipoDiLocalitaENomiCollezioni = tipoDiLocalita + " | " + nomiCollezioni;
				} while (fm.stringWidth(tipoDiLocalitaENomiCollezioni) > maxWidth && n >= 1);

			}
			g2d.drawString(tipoDiLocalitaENomiCollezioni, getWidth() - MARGINE_DESTRO - fm.stringWidth(tipoDiLocalitaENomiCollezioni),
					25);
		} else if (tipoDiLocalita != null) {
			g2d.setFont(new Font("Tahoma", Font.PLAIN, 16));
			fm = g2d.getFontMetrics();
			g2d.drawString(tipoDiLocalita, getWidth() - MARGINE_DESTRO - fm.stringWidth(tipoDiLocalita), 25);
		}
	}

	/**
	 * Draws every placed occupation with a 2-pixel stroke, clipped to the plot and shifted by the
	 * pan, then restores the clip, transform and stroke.
	 */
	private void disegnaTreni(Graphics2D g2d, Map<Integer, DatiBinario> mapDatiBinario) {
		Shape s = g2d.getClip();
		AffineTransform at = g2d.getTransform();
		g2d.setClip(new Rectangle2D.Double(MARGINE_SINISTRO, MARGINE_SUPERIORE, getWidth() - MARGINE_SINISTRO - MARGINE_DESTRO, getHeight() - MARGINE_SUPERIORE - MARGINE_INFERIORE));
		g2d.translate(offsetX, 0.0);

		Stroke oldStroke = g2d.getStroke();
		float thickness = 2f;
		g2d.setStroke(new BasicStroke(thickness));

		if (listaOccupazioniBinario != null)
			for (DatiOccupazioneBinario dob : listaOccupazioniBinario) {
				if (dob.idBinarioPiazzamento == null)
					continue;

				disegnaRettangoloOccupazione(g2d, dob, thickness, mapDatiBinario);
			}
		g2d.setStroke(oldStroke);
		g2d.setTransform(at);
		g2d.setClip(s);
	}

	/**
	 * Keeps the pan inside the zoomed content: 760 pixels at zoom 2 give 1520, limit -760 and
	 * offset in [-760, 0]; at zoom 1 the offset is forced to 0.
	 */
	private void controllaLimitiOffset() {
		float deltaW = zoomX * (getWidth() - MARGINE_SINISTRO - MARGINE_DESTRO) / (durata * 1f);
		double limiteX = (getWidth() - MARGINE_SINISTRO - MARGINE_DESTRO - MARGINE_OFFSET) - deltaW * (durata);
		offsetX = Math.min(offsetX, Math.max(0, limiteX));
		offsetX = Math.max(offsetX, Math.min(0, limiteX));
	}

	/**
	 * Applies a new collection set by rebuilding with the current location and filter.
	 */
	void setCollezioni(Set<Integer> selectedCollections) {
		setIDLocalitaCollezioniTreni(localita, selectedCollections, treniFiltrati);
	}
}
