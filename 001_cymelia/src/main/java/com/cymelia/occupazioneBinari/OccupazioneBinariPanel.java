package com.cymelia.occupazioneBinari;

import com.cymelia.base.TrenoBase;
import com.cymelia.base.oraParser.MyTimeFormat;
import com.cymelia.fondamentali.Exportable;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.treni.Treni;
import com.cymelia.orarioGrafico.AreaNumeroTreno;
import com.cymelia.strutture.DatiArcoLocalita;
import com.cymelia.strutture.DatiManovra;
import com.cymelia.strutture.IDatiLocalita;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.TrenoPassaggio;
import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * Swing panel showing track occupation for one location; implements Exportable. Depends on the
 * form passed in, whose trenoBase and scenario editability are read once at construction.
 */
public class OccupazioneBinariPanel extends JPanel implements Exportable {

	/**
	 * Colours for the same three cases as the group numbers below: indeterminate placement,
	 * missing connection, connection out of order.
	 */
	private final static Color COLORE_PIAZZAMENTO_INDETERMINATO = Color.gray;
	private final static Color COLORE_ELEMENTI_CONNECTION_MANCANTI = Color.red;
	private final static Color COLORE_ELEMENTI_CONNECTION_FUORI_ORDINE = new Color(78,183,255);

	
	/**
	 * Group numbers for special track placements; each pairs with the colour constant of the same
	 * suffix above.
	 */
	private final static int GRUPPO_PIAZZAMENTO_INDETERMINATO = 3;
	private final static int GRUPPO_ELEMENTI_CONNECTION_MANCANTI = 2;
	private final static int GRUPPO_ELEMENTI_CONNECTION_FUORI_ORDINE = 1;
	
	
	private IDatiLocalita localita;	
	private IDatiTipoCodice tipoCodice;
	private Set<Integer> setCollezioni;
	private Collection<IDTreno> treniFiltrati;

	protected boolean visualizzaTipoLocalita;  
	protected boolean visualizzaCollezioni; 
	private ResourceBundle testi; 

	private OccupazioneBinariForm obf;
    private InterfacciaOrario interfacciaOrario;
    private TrenoBase trenoBase;
    private boolean scenarioEditabile;    

	// Mappa degli archi
	private Map<Integer,DatiArcoLocalita> mapDatiArcoLocalita;

	// Mappa di riferimento per numero di binario e famiglia 
	protected Map<Integer,Integer> mapNumeroPassaggiFamiglie;
	
	// Tiene traccia dei treni visualizzati
	private Set<IDTreno> treniVisualizzati;
	
	private Set<Integer> setDepositi;
	
	// Coordinate di partenza grid
	private Point pIniziale = null;
		
	
	// % di spostamento di canvas rispetto all'orizzontale
	private double offsetX = 0;
	
	// % dimensioni orizzontale
	private float zoomX = 1;
	
	/**
	 * Pixel margins around the drawing area; the left label margin is smaller than the plot's left
	 * margin.
	 */
	private static final int MARGINE_SUPERIORE = 50;  
	private static final int MARGINE_INFERIORE = 20;
	private static final int MARGINE_SINISTRO = 40;
	private static final int MARGINE_SINISTRO_ETICHETTE = 10; 
	private static final int MARGINE_DESTRO = 40;
	private static final int MARGINE_OFFSET = 0;

	// Limiti dello zoom orizzontale
	private static final float ZOOM_MIN = (float)1.0;
	/**
	 * The horizontal zoom is bounded between 1x and 45x.
	 */
	private static final float ZOOM_MAX = (float)45.0;

	// Parametri generali di visualizzazione occupazione binari
	protected int oraInizio;
	protected int durata;
	protected int giornata;
	protected TrainNumberFormat formatoNumeroTreno;	
	protected String separatoreNumeroTreno;
	protected boolean disegnaDefault,disegnaOccupazioni,mostraComposizioni,nascondiWarningGiri,mostraOrarioSopra,mostraOrarioSotto;
	protected int intervalloTaccheCorte,intervalloTaccheLunghe,intervalloTaccheGrigie;
	private HashSet <AreaNumeroTreno> areeNumeriTreni;
	private HashSet <AreaManovra> areeManovre;
	private TrenoPassaggio trenoSelezionato;
	private DatiManovra manovraSelezionata;
	private TrenoPassaggio idTrenoDaSpostare;
	protected List<DatiOccupazioneBinario> listaOccupazioniBinario;

	private Font plain;
	private Font italic;
	protected Integer idBinarioScelto;
	
	protected Set<Integer> binariSelezionati;
	
    private List<Integer> xSpacings;
    

	// Modalita' di colorazione dei treni
	private Treni.SelezioneColoreTrenoEnum usaColoriTreni = Treni.SelezioneColoreTrenoEnum.DA_TRENO;
	
	// elementi utilizzati per la selezione con l'area di trascinamento
    private boolean wasReleased = false;
    /**
     * Corners of the drag-selection rectangle; null while no selection drag is in progress.
     */
    private Point startRettangoloSelezione = null;
    private Point endRettangoloSelezione = null;
    /**
     * Selections made with the drag rectangle; null until a selection exists.
     */
    private Set<IDTreno> setTreniSelezionati = null;
    private Set<TrenoPassaggio> setTrenoPassaggioSelezionati = null;
    
    
    // elementi utilizzati per lo spostamento fra binari con lo shift, e per l'indirizzamento fra i binari con il click di destro del mouse
    private boolean isSelectMode = false;
    /**
     * A right-button drag shorter than this distance, in pixels, is not treated as a drag.
     */
    private final double MIN_RIGHT_CLICK_DRAG_DISTANCE = 5d;
        

    /* variabili e costanti utilizzate per la gestione delle etichette: */
    private final MyTimeFormat timeFormatter = new MyTimeFormat("HH:mm:ss");
    /**
     * Alpha component used for label rendering; it is stored as a float value on the 0..255 scale,
     * here 60.
     */
    private static final float ALPHA = (float) 60.0;
    
    /**
     * Upper bound, in characters, for label text.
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
		// obf must be non-null here; its trenoBase is read at once, and its datiScenario is
		// dereferenced a few lines below.
		this.trenoBase = obf.trenoBase;
		
		// initComponents must run before any menu item is touched: the removals and setText calls
		// below would otherwise hit null fields.
		initComponents();	

		mapNumeroPassaggiFamiglie = new HashMap<Integer,Integer>();	
						
		this.scenarioEditabile = trenoBase.datiScenario.editabile;
		
        // Editing entries are removed from the composition popup when the scenario is not
        // editable. This runs after initComponents, so the menu items exist; a later change of
        // editability is not reflected.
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
        
        // The same "schedaTreno" text is used in both popups so the train card entry reads the
        // same in each.
        jMenuItemSchedaTrenoR.setText(testi.getString("OccupazioneBinari.schedaTreno"));
        jMenuItemRimuoviRostering.setText(testi.getString("OccupazioneBinari.rimuoviRostering"));
        jMenuItemTurnaroundsBlockedTracks.setText(testi.getString("OccupazioneBinari.turnaroundsBlockedTracks"));
        jMenuItemTurnaroundsFreeTracks.setText(testi.getString("OccupazioneBinari.turnaroundsFreeTracks"));
        
        // Candidate spacings kept in ascending order; a LinkedList is used, so lookups by index
        // walk the list.
        this.xSpacings = new LinkedList<>();
        xSpacings.add(5);
        xSpacings.add(10);
        xSpacings.add(15);
        xSpacings.add(20);
        xSpacings.add(30);
        
		// Focus is requested so the panel can receive keyboard input; requestFocusInWindow may be
		// refused while the panel is not yet displayable.
		setFocusable(true);
		requestFocusInWindow();
	} 


		
	/**
	 * Current train colouring mode; defaults to DA_TRENO.
	 */
	public Treni.SelezioneColoreTrenoEnum getUsaColoriTreni() {
		return usaColoriTreni;
	}


	/**
	 * Only stores the mode; no repaint is triggered here.
	 */
	public void setUsaColoriTreni(Treni.SelezioneColoreTrenoEnum usaColoriTreni) {
		this.usaColoriTreni = usaColoriTreni;
	}

	
	
}
