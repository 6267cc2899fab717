/*
 * Draws the content of a time–distance train diagram for a corridor of arcs: location bands
 * stacked down by distance, time ticks along x, and one polyline per train and starting day built
 * from the sorted DatiPercorso rows. Callers supply the time window, the direct and inverse arc
 * lists and the rows; setListaArchiDirettiEInversi then derives the location sequence, km points,
 * distances and per-location arc maps, which later steps index by position. Each paint rebuilds
 * train paths, labels and selectors into maps that the hover test, the selection handling and the
 * mouse handlers read afterwards, and those handlers open editors and menus or collapse stations.
 * Zoom and pan limits follow the model height (distance plus expanded station heights) and width
 * (scalaX times duration). A timer-driven tween animates station heights.
 */
package com.cymelia.orarioGrafico;

import com.cymelia.base.eventi.SelezioneArcoEvent;
import com.cymelia.base.eventi.SelezioneTrenoEvent;
import com.cymelia.base.orario.EditorOrarioFamiglia;
import com.cymelia.base.orario.EditorOrarioTreno;
import com.cymelia.fondamentali.MatriciStazione;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.fondamentali.grafica.Defaults;
import com.cymelia.fondamentali.grafica.EtichettaGrafica;
import com.cymelia.fondamentali.grafica.LayerGrafico;
import com.cymelia.fondamentali.grafica.OggettoGrafico;
import com.cymelia.fondamentali.grafica.PannelloGrafico;
import com.cymelia.fondamentali.grafica.Utils;
import com.cymelia.fondamentali.grafica.tween.Tween;
import com.cymelia.fondamentali.grafica.tween.TweenAccessor;
import com.cymelia.fondamentali.grafica.tween.TweenManager;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.helper.UtilitaInterpolazioneOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.motoreOrario.strutture.VincoloOrarioException;
import com.cymelia.motoreOrario.treni.Treni;
import com.cymelia.motoreOrario.viste.DatiPercorso;
import com.cymelia.occupazioneBinari.TrainNumberFormat;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiArcoLocalita;
import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.DatiCollezione;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiItinerarioDrittaStazione;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiProgressivaLocalitaLinea;
import com.cymelia.strutture.DatiTipoDiLocalita;
import com.cymelia.strutture.IDatiArco;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.IDatiTipoDiLocalita;
import com.cymelia.strutture.TimeInterval;
import com.cymelia.strutture.TipoPassaggio;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.TreeSet;
import javax.swing.JFrame;
import javax.swing.JPopupMenu;
import javax.swing.UIManager;

/**
 * Layer holding the content of the timetable graphic view: its state, the
 * tween accessor for station entries and the getters/setters of the display options.
 */
public class LayerContenutoOrarioGrafico extends LayerGrafico implements SelezioneTrenoEvent {
	/**
	 * Merges the direct and inverse arc ids into a new set, so an id present in both lists appears
	 * once and changes to the returned set never reach the layer's own lists.
	 */
	public Collection<Integer> getArchi() {
		Set<Integer> s = new HashSet<Integer>(listaArchiDiretti);
		s.addAll(listaArchiInversi);
		return s;
	}

	/**
	 * Blends each RGB channel halfway towards white and keeps alpha; for example the structure
	 * grey (60,60,60) becomes (157,157,157), because (60+255)/2 truncates to 157.
	 */
	Color attenuaColore(Color c) {
		int rTenue = 255, gTenue = 255, bTenue = 255;
		return new Color((c.getRed() + rTenue) / 2, (c.getGreen() + gTenue) / 2, (c.getBlue() + bTenue) / 2,
				(c.getAlpha()));
	}

	/**
	 * Owning layer: the constructor reads the timetable interface from its base, and painting
	 * takes the content rectangle, the left border and the background colour from it.
	 */
	protected LayerOrarioGrafico layerOrarioGrafico;
	/**
	 * Arc ids of the corridor in path order. The direct list defines the location sequence and the
	 * band fills; both lists decide the direction of each row, block or point by which of them
	 * holds its arc.
	 */
	private LinkedList<Integer> listaArchiDiretti, listaArchiInversi;
	/** Mappa con chiave <i>idArco</i> e valore DatiArco */
	private Map<Integer,DatiArco> mapArchi;
	/** Lista ordinata, ossia sequenza, degli oggetti grafici LocalitaOrarioGrafico 
	 * che rappresentano le località nell'ambito dell'orario grafico. */
	protected LinkedList<LocalitaOrarioGrafico> listaLocalitaOrarioGrafico;
	/**
	 * Per-location values aligned by index with listaLocalitaOrarioGrafico: km points (line
	 * progressives or cumulative lengths) and cumulative arc lengths from the first location, in
	 * metres since the labels divide by 1000.
	 */
	private LinkedList<Integer> listaKmPointsLocalita, listaDistanzeLocalita;
    /** Tutti i {@link DatiPercorso} da visualizzare. */
    private TreeSet<DatiPercorso> percorsi;
    /** Tempo in secondi di inizio del diagramma. */
    protected int tempoInizio;
    /** Tempo in secondi di durata del diagramma, rappresenta la larghezza temporale del diagramma. */
    protected int secondiDurata;
    /** Rapporto dello zoom sull'asse y del segmento. */
    private int scalaYArchi = 1;
    /** Rapporto dello zoom sull'asse x del segmento. */
    protected int scalaX = 1;
	/** Mappa avente come chiave idLocalita e come valore l'oggetto LocalitaOrarioGrafico corrispondente. */
	private Map<Integer,LocalitaOrarioGrafico> mapLocalitaOrarioGrafico;
    /** Tipo di codice utilizzato per le descrizioni delle località. */
    private IDatiTipoCodice tipoCodice = null;
	/**
	 * Default tick spacings in seconds: short ticks every minute, long ticks and time labels every
	 * five minutes, grey vertical lines every hour.
	 */
	private static int INTERVALLO_TACCHE_CORTE_DEFAULT = 60;
	private static int INTERVALLO_TACCHE_LUNGHE_DEFAULT = 5 * 60;
	private static int INTERVALLO_TACCHE_GRIGIE_DEFAULT = 60 * 60;
	/**
	 * Horizontal and vertical size in pixels of the short stub drawn where a train enters or
	 * leaves the corridor through an arc outside it.
	 */
	private static double LUNGHEZZA_SEGMENTI_TRENI_ENTRANTI_USCENTI_X = 10;
	private static double LUNGHEZZA_SEGMENTI_TRENI_ENTRANTI_USCENTI_Y = 6;
	/**
	 * Half the pixel gap between the two lines of a non-single arc in the side track panel.
	 */
	private static double SEMIINTERDISTANZA_ARCHI_BINARI_A_LATO = 2;
	/**
	 * Distance in pixels of a track mark from the centre of a side panel box.
	 */
	private static double SEMIINTERDISTANZA_BINARI_A_LATO = 5;

	/**
	 * Tick spacings in seconds read by every tick loop in disegna; the setters keep them at 60 or
	 * more.
	 */
	int intervalloTaccheCorte = LayerContenutoOrarioGrafico.INTERVALLO_TACCHE_CORTE_DEFAULT;
	int intervalloTaccheLunghe = LayerContenutoOrarioGrafico.INTERVALLO_TACCHE_LUNGHE_DEFAULT;
	int intervalloTaccheGrigie = LayerContenutoOrarioGrafico.INTERVALLO_TACCHE_GRIGIE_DEFAULT;

    // semilunghezza_tacche_corte; mezza lunghezza delle tacche corte per ogni lato del punto in cui esse vanno posizionate
    private int SEMILUNGHEZZA_TACCHE_CORTE = 2;
	/**
	 * Half length in pixels of long ticks, drawn from 5 above to 5 below the axis or the location
	 * line.
	 */
	private int SEMILUNGHEZZA_TACCHE_LUNGHE = 5;
	/**
	 * Width reserved for the side track panel when it is shown; aggiornaLarghezzaBinariALato
	 * copies it, otherwise the width is zero.
	 */
	private static double LARGHEZZA_BINARI_A_LATO = 50;
    /** {@link Color} del diagramma spazio-tempo. */
    protected static Color COLORE_STRUTTURA = new Color(60, 60, 60);
	/**
	 * Band fill greys for direct arcs whose type reports isFSB or not; the NOISE pair is used on
	 * screen and the plain pair while exporting.
	 */
	private static Color COLORE_ARCHI_SEMPLICI_NOISE = new Color(210, 210, 210, 255);
	private static Color COLORE_ARCHI_DOPPI_NOISE = new Color(240, 240, 240, 255);
	private static Color COLORE_ARCHI_SEMPLICI = new Color(210, 210, 210);
	private static Color COLORE_ARCHI_DOPPI = new Color(240, 240, 240);
	/**
	 * Colour of the short marker lines drawn at the left edge of each band when interdistances are
	 * shown.
	 */
	private static Color COLORE_LINEE_INTERDISTANZE = new Color(140, 140, 140);
	private Color COLORE_TACCHE_GRIGIE = new Color(160, 160, 160);
	/**
	 * Two-digit format for hours and minutes in axis labels, and one-decimal format for distances
	 * in kilometres, e.g. 4600 metres shown as 4.6.
	 */
	private DecimalFormat decimalFormatOre = new DecimalFormat("00");
	private DecimalFormat decimalFormatDistanze = new DecimalFormat("0.0");
	/**
	 * Pixel offsets of the axis time labels: 8 above the top edge and 20 below the bottom edge.
	 */
	private static int DISTANZA_ORE_DA_BORDO = 8;
	private static int DISTANZA_ORE_DA_BORDO_INFERIORE = 20;

    /** {@link Map} da {@link DatiCollezione#idCollezione} a {@link DatiCollezione}, serve per accedere in modo semplice i {@link DatiCollezione#archi} e le {@link DatiCollezione#localita}. */
    protected Map<Integer, DatiCollezione> mapCollezioni;
	
	/** Riferimento alla InterfacciaOrario dalla quale recuperare tutti i dati da rappresentare. */
	protected InterfacciaOrario interfacciaOrario;
    /** {@link InterfacciaTreni}. */
    protected InterfacciaTreni interfacciaTreni;

    /** {@link Map} dal descrittore del treno nella giornata alla relativa {@link EtichettaTrenoOrarioGrafico}. */
    private Map<String, EtichettaTrenoOrarioGrafico> mapDescrittoreEtichetta;
	/**
	 * isFSB flag of each direct arc's type, aligned by index with listaArchiDiretti; it chooses
	 * the band colour and single or double lines in the side panel.
	 */
	private LinkedList<Boolean> listaArchiDirettiIsFSB;
    /** Segnala se il primo aggiornamento dello zoom deve ancora essere fatto. */
    private boolean primoAggiornamentoZoom = true;
    /** Rettangolo grafico che indica lo spazio effettivo utilizzato dall'OrarioGrafico. */
    private Rectangle2D.Double rettangoloContenuto = null;
    /** Se {@code true} lo zoom agisce su entrambi gli assi; altrimenti l'asse zoomato dipende dai tasti shift e ctrl. */
    private boolean forzaZoomDueAssi = true;
    /** Tipi di {@link DatiLocalita} permessi. */
    private Collection<VisualizzazioneTipoDiLocalita> tipiLocalitaPermessi = new HashSet<>();
	/**
	 * Mode that can hide location labels or location lines; the widths that depend on labels are
	 * reset when it changes.
	 */
	private ModalitaNascondiStazioni modalitaNascondiStazioni = ModalitaNascondiStazioni.NESSUNO;
    /** Categorie di treni permesse. */
    private Collection<Integer> categoriePermesse = new HashSet<>();
    /** Collezioni permesse. */
    private Collection<Integer> collezioniPermesse = new HashSet<>();
    /** Indica se l'etichetta del treno {@link #generaPosizioneEtichettaTrenoSeNonFatta} può assumere qualunque inclinazione oppure solo inclinazione orizzontale. */
    protected PosizioneEtichettaTreno posizioneEtichettaTreno = PosizioneEtichettaTreno.INCLINATA;
	/**
	 * Label mode checked through isVisibile, isSempre and isOnMouseOver: disegna positions labels
	 * when visible and paints them when isSempre, while the hover overlay paints them when
	 * isOnMouseOver.
	 */
	protected VisualizzazioneEtichettaTreno visualizzazioneEtichettaTreno = VisualizzazioneEtichettaTreno.ONMOUSEOVER;
	/**
	 * Toggles the side track panel; its width shifts the location labels and is cached in
	 * larghezzaBinariALato.
	 */
	private boolean mostraBinariALato = false;
    /** {@code true}: mostra le interdistanze. */
    private boolean mostraInterdistanze = false;
    /** {@code true}: mostra i nomi dei {@link DatiLocalita#getKmPoint()} di ogni DataLocalita visualizzata nell'OrarioGrafico. */
    private boolean mostraKmPoints = false;
	/**
	 * Show axis labels and edge ticks below and above the content; the grey and hour lines are
	 * drawn when either flag is on.
	 */
	private boolean mostraOreSotto = true;
	private boolean mostraOreSopra = true;
	/**
	 * When true each direct arc's band takes its arc type's colour instead of the two greys.
	 */
	private boolean usaColoriTipoDiArcoCustom = false;
    /** Larghezza che devono avere i km point; viene azzerata quando va ricalcolata. */
    private Double larghezzaKmPoints;
	/**
	 * Cached width of the widest track name, null until getLarghezzaNomiBinari measures it.
	 */
	private Double larghezzaNomiBinari;
	/**
	 * Station whose height is animated after a click on its label, and the animator driving it;
	 * close stops the animator's timer.
	 */
	private LocalitaOrarioGrafico localitaOrarioGraficoAnimata = null;
	private Animator animator;
    /** {@link Map} dal descrittore del treno nella giornata a {@link DatiTreno#idTreno} per velocizzare la generazione dei dati sul diagramma. */
    private Map<String, IDTreno> mapDescrittoreTreno = new HashMap<>();
	/**
	 * Reverse of mapDescrittoreTreno: every descriptor (train plus starting day) drawn for a
	 * train, rebuilt on each paint and read by the hover and selection overlay to find the train's
	 * labels.
	 */
	private Map<IDTreno, Set<String>> mapTrenoDescrittori = new HashMap<IDTreno, Set<String>>();
    /** {@link Map} da {@link DatiTreno#idTreno} a {@link TrenoOrarioGrafico} per velocizzare la generazione dei dati sul diagramma. */
    private Map<IDTreno, TrenoOrarioGrafico> mapTrenoOrarioGrafico = new HashMap<>();
	/**
	 * Train graphics grouped by collection description. The TreeMap keeps names sorted, so
	 * painting in descending order puts smaller names on top, matching the ascending hit test in
	 * updateOggettiHover.
	 */
	private TreeMap<String, List<TrenoOrarioGrafico>> treniPerCollezione = new TreeMap<String, List<TrenoOrarioGrafico>>();
	/**
	 * Amount passed to traslaOrari by the move-right and move-left actions, set through setShift.
	 */
	private int shift;
	/**
	 * Cached side panel width, null until getLarghezzaBinariALato computes it.
	 */
	private Double larghezzaBinariALato = null;
    /** Larghezza dei nomi delle {@link DatiLocalita#descrizioneBreve} delle {@link LocalitaOrarioGrafico}. */
    private Double larghezzaNomiLocalita = null;
	/**
	 * For each corridor location, every infrastructure arc that starts or ends there, keyed by arc
	 * id; built by ricalcolaMapLocalitaArco.
	 */
	private Map<Integer, Map<Integer, DatiArco>> mapLocalitaArchi;
	/**
	 * Per-location arc side and position data from the infrastructure, built lazily together with
	 * the layout completeness map; null means not built since the last reset.
	 */
	private Map<Integer, Map<Integer, DatiArcoLocalita>> mapLocalitaArchiLocalita;
	/**
	 * Cache of station matrices per location; a null answer is cached too, because the lookup
	 * tests containsKey.
	 */
	private Map<Integer, MatriciStazione> mapMatriciStazione;

	
	
	/* MAP_LAYOUT_COMPLETI */
	private Map<Integer, Boolean> mapLocalitaLayoutCompleto;

	/**
	 * Side panel strokes: width 1 when a single element lies on a side, width 2 when several do.
	 */
	private Stroke strokeLineeSingole = new BasicStroke(1);
	private Stroke strokeLineeMultiple = new BasicStroke(2);
	private Stroke strokeBinariSingoli = new BasicStroke(1);
	private Stroke strokeBinariMultipli = new BasicStroke(2);
	/**
	 * Per location, arc id to the position of the station track used for straight passage from
	 * that arc; built on first use and reset when the arc lists change.
	 */
	private Map<Integer, Map<Integer, Integer>> mapLocalitaArchiPosizioneBinariDritte;
	/**
	 * Lets the tween classes read and write one float, the location's real pixel height, so
	 * Animator can grow or shrink a station band. The tween type is ignored; a null target reads
	 * as zero and is never written.
	 */
	private class LocalitaAccessor implements TweenAccessor<LocalitaOrarioGrafico> {

		@Override
		public int getValues(LocalitaOrarioGrafico target, int tweenType, float[] returnValues) {
			if (target == null) {
				returnValues[0] = 0;
				return 1;
			}
			returnValues[0] = (float) target.getAltezzaTempoReale();
			return 1;
		}

		@Override
		public void setValues(LocalitaOrarioGrafico target, int tweenType, float[] newValues) {
			if (target == null) {
				return;
			}
			target.setAltezzaTempoReale(newValues[0]);
		}
	}

	/**
	 * Fill colours for a station box in the side panel when no straight track is known for the
	 * arc, and for a location whose layout is incomplete.
	 */
	private Color COLORE_STAZIONE_SENZA_DRITTA = new Color(200, 200, 200);
	private Color COLORE_LOCALITA_LAYOUT_INCOMPLETO = new Color(224, 133, 135);

	/**
	 * Side panel geometry in pixels: location box 22 by 12, track marks 8 long, line arcs drawn in
	 * a 12 by 20 box placed 6 pixels from the centre.
	 */
	private int LARGHEZZA_LOCALITA_BINARI_A_LATO = 22;
	private int ALTEZZA_LOCALITA_BINARI_A_LATO = 12;
	private int LUNGHEZZA_BINARI_A_LATO = 8;
	private int ALTEZZA_ARCO_LINEE_A_LATO = 20;
	private int LARGHEZZA_ARCO_LINEE_A_LATO = 12;
	private int DISTANZA_LINEE_A_LATO_DA_CENTRO_X = 6;
	/**
	 * Track ids whose rows may be drawn at their track height; null admits every track, while an
	 * empty collection, the initial value, admits none.
	 */
	private Collection<Integer> setIdBinariPermessi = new HashSet<>();

	protected boolean mostraPathMulticolore = false;

	/**
	 * When false the train paths and labels are still built but not painted, and the hover and
	 * selection overlay skips trains.
	 */
	protected boolean disegnaPianificato = true;
	/**
	 * Direction filters: rows, blocks, trace points and conflicts on direct or inverse arcs are
	 * dropped when the matching flag is off; the setters repaint at once.
	 */
	private boolean mostraDirezioneNormale = true;
	private boolean mostraDirezioneInversa = true;
	/**
	 * When true and planned trains are drawn, the minutes of each arrival and departure are
	 * written next to the path.
	 */
	private boolean disegnaOreArrivoPartenza;

    /**
     * formato a 2 cifre per i minuti
     */
    private DecimalFormat df = new DecimalFormat("00");

	/**
	 * Enables arc and location selectors on selected trains; mostraSelettoriArchi also hides them
	 * in print mode.
	 */
	private boolean mostraSelettori = false;

	public void setMostraSelettori(boolean mostraSelettori) {
		this.mostraSelettori = mostraSelettori;
	}

	/**
	 * When true, running time allowances before each arrival and stop allowances of selected
	 * trains are painted as coloured shapes.
	 */
	private boolean mostraTempiSostaEPercorrenza = false;


	/**
	 * Fill colours for running time allowances (additional, supplementary, further), each with a
	 * second colour used when the value is negative, and for the two stop allowances.
	 */
	private Color COLORE_TDP_ADD = new Color(255, 225, 0, 255);
	private Color COLORE_TDP_ADD_NEGATIVE = new Color(255, 104, 0, 255);
	private Color COLORE_TDP_SUP = Color.GREEN.darker();
	private Color COLORE_TDP_SUP_NEGATIVE = Color.RED;
	private Color COLORE_TDP_ULT = Color.BLUE;
	private Color COLORE_TDP_ULT_NEGATIVE = new Color(255, 0, 170, 255);
	private Color COLORE_TDS_ADD = new Color(245, 211, 40, 255);
	private Color COLORE_TDS_SUP = new Color(46, 150, 65, 255);
    /** Attiva o disattiva la propagazione dell'evento di selezione {@link SelezioneTrenoEvent}. */
    private boolean disabilitaEventoSelezione = false;
    /** {@link DatiTreno#idTreno} selezionati. */
    private Set<IDTreno> treniSelezionati = new HashSet<>();
	/**
	 * Fixed line thickness pushed to every train graphic; null is passed on as is.
	 */
	private Float spessorePianificatoFisso = null;
	private boolean isFiltroTreniAttivo = false;

	public double getXSuPannello(AffineTransform at, int secondo) {
		return at.transform(new Point2D.Double(getXSecondo(secondo), 0), null).getX();
	}

	private VisualizzazioneTipoDiLocalita getVisualizzazioneTipoDiLocalita(IDatiTipoDiLocalita tipoDiLocalita) {
		if (tipiLocalitaPermessi == null)
			return null;
		for (VisualizzazioneTipoDiLocalita vtdl : tipiLocalitaPermessi) {
			if (vtdl.getTipoDiLocalita().equals(tipoDiLocalita))
				return vtdl;
		}
		return null;
	}

	private GraphicalStopTimeEditor gste = null;
	/**
	 * Number format and separator used to build the text of every train label.
	 */
	protected TrainNumberFormat tnf = TrainNumberFormat.COMPLETE;
	protected String separatoreNumeroTreno = "";

	/**
	 * Colour source passed to the train interface by getColoreTreno.
	 */
	private Treni.SelezioneColoreTrenoEnum usaColoriTreni = Treni.SelezioneColoreTrenoEnum.DA_TRENO;

	public Treni.SelezioneColoreTrenoEnum getUsaColoriTreni() {
		return usaColoriTreni;
	}

	public void setUsaColoriTreni(Treni.SelezioneColoreTrenoEnum usaColoriTreni) {
		this.usaColoriTreni = usaColoriTreni;
	}

	/**
	 * When true and interdistances are off, km points show line progressives; when false they are
	 * cumulative arc lengths from the first location.
	 */
	private boolean mostraKmPointsComeValoriAssoluti = true;
	private ResourceBundle testi;
	/**
	 * Occupation blocks, trace points and conflict circles to overlay; each layer is drawn only
	 * when its collection is not null.
	 */
	private TreeSet<ElementoBlocco> gradiniOccupazione;
	private List<ElementoPunto> traccia;
	private List<ElementoCerchio> conflitti;

	/**
	 * Wires the layer to the shared timetable: takes the timetable and train interfaces from the
	 * owning layer's base, caches the infrastructure arc map and starts an empty station matrix
	 * cache.
	 */
	LayerContenutoOrarioGrafico(PannelloGrafico pannelloGrafico, LayerOrarioGrafico layerOrarioGrafico) {
		super(pannelloGrafico);
		this.layerOrarioGrafico = layerOrarioGrafico;
		interfacciaOrario = layerOrarioGrafico.orarioGraficoBase.interfacciaOrario;
		interfacciaTreni = layerOrarioGrafico.orarioGraficoBase.interfacciaOrario.getTreni();
		this.mapArchi = interfacciaOrario.getInfrastruttura().mapArchi();
		this.mapMatriciStazione = new HashMap<Integer, MatriciStazione>();
		// The accessor must be registered before any Animator starts a tween on a
		// LocalitaOrarioGrafico.
		Tween.registerAccessor(LocalitaOrarioGrafico.class, new LocalitaAccessor());
		// Subscribes to train events such as selection; close removes the subscription.
		pannelloGrafico.trenoBase.trenoMain.aggiungiEvento(this);
		tnf = TrainNumberFormat.COMPLETE;
		separatoreNumeroTreno = "";
	}

	/**
	 * Sets the time window: every x is measured from tempoInizio, and tick loops run up to
	 * tempoInizio plus secondiDurata inclusive.
	 */
	protected void inizializza(TimeInterval timeInterval) {
		secondiDurata = timeInterval.getSecondiDurata();
		tempoInizio = timeInterval.getTempoInizio();
	}

	/**
	 * Selectors show only when enabled and the graphics is not rendering for print, detected
	 * through the PRINT_MODE hint.
	 */
	private boolean mostraSelettoriArchi(Graphics2D g2d) {
		return mostraSelettori && !Boolean.TRUE.equals(g2d.getRenderingHint(TrenoRenderingHintsKey.PRINT_MODE));
	}

	public boolean isMostraDirezioneNormale() {
		return mostraDirezioneNormale;
	}

	public void setMostraDirezioneNormale(boolean mostraDirezioneNormale) {
		this.mostraDirezioneNormale = mostraDirezioneNormale;
		pannelloGrafico.repaint();
	}

	public boolean isMostraDirezioneInversa() {
		return mostraDirezioneInversa;
	}

	public void setMostraDirezioneInversa(boolean mostraDirezioneInversa) {
		this.mostraDirezioneInversa = mostraDirezioneInversa;
		pannelloGrafico.repaint();
	}

	public TreeSet<DatiPercorso> getPercorsi() {
		return percorsi;
	}

	/**
	 * Lazy getter: a null cache means the width must be measured again with the current font, so
	 * setters reset it to null instead of measuring.
	 */
	public Double getLarghezzaBinariALato(Graphics2D g2d) {
		if (larghezzaBinariALato == null) {
			aggiornaLarghezzaBinariALato(g2d);
		}
		return larghezzaBinariALato;
	}

	public Double getLarghezzaNomiBinari(Graphics2D g2d) {
		if (larghezzaNomiBinari == null) {
			aggiornaLarghezzaNomiBinari(g2d);
		}
		return larghezzaNomiBinari;
	}

	public boolean isMostraInterdistanze() {
		return mostraInterdistanze;
	}

	public boolean isMostraKmPoints() {
		return mostraKmPoints;
	}

	public boolean isMostraBinariALato() {
		return mostraBinariALato;
	}

	public boolean isMostraOreSotto() {
		return mostraOreSotto;
	}

	public void setMostraOreSotto(boolean mostraOreSotto) {
		this.mostraOreSotto = mostraOreSotto;
	}

	public void setMostraOreSopra(boolean mostraOreSopra) {
		this.mostraOreSopra = mostraOreSopra;
	}

	public double getLarghezzaKmPoints(Graphics2D g2d) {
		if (larghezzaKmPoints == null) {
			aggiornaLarghezzaInterdistanzeOProgressiva(g2d);
		}
		return larghezzaKmPoints;
	}

	public Double getLarghezzaNomiLocalita(Graphics2D g2d) {
		if (larghezzaNomiLocalita == null) {
			aggiornaNomiLocalita(g2d);
		}
		return larghezzaNomiLocalita;
	}

	// intervals are given in minutes and stored in seconds
	protected void setIntervalloTaccheGrigie(int intervalloTaccheGrigieMinuti) {
		// Clamped to at least one minute, so zero or a negative value still gives 60 seconds and
		// the tick loops advance; 15 gives 900.
		intervalloTaccheGrigie = Math.max(1, intervalloTaccheGrigieMinuti) * 60;
		invalidaBackBuffer();
		pannelloGrafico.repaint();
	}

	protected void setIntervalloTaccheLunghe(int intervalloTaccheLungheMinuti) {
		// Same clamp as the grey interval; the back buffer is invalidated so the new ticks appear.
		intervalloTaccheLunghe = Math.max(1, intervalloTaccheLungheMinuti) * 60;
		invalidaBackBuffer();
		pannelloGrafico.repaint();
	}

	protected void setIntervalloTaccheCorte(int intervalloTaccheCorteMinuti) {
		// Same clamp; short ticks are drawn on the axes and on every location line.
		intervalloTaccheCorte = Math.max(1, intervalloTaccheCorteMinuti) * 60;
		invalidaBackBuffer();
		pannelloGrafico.repaint();
	}

	@Override
	public boolean isPrintable() {
		return true;
	}

	@Override
	public boolean isOggettiGraficiModificati() {
		return false;
	}

	public int getOraInizio() {
		// Hour of day of the start, wrapping past midnight: tempoInizio 90000 gives 90000 mod
		// 86400 = 3600, hence hour 1.
		return (tempoInizio % (3600 * 24)) / 3600;
	}

	public int getOreDurata() {
		// Whole hours, truncated: 5400 seconds give 1.
		return secondiDurata / 3600;
	}

	protected Integer getKmPointLocalita(int idLocalita) {
		// Position of the location in the sequence; an id outside the corridor maps to null,
		// indexOf gives -1 and the method returns null.
		int index = listaLocalitaOrarioGrafico.indexOf(mapLocalitaOrarioGrafico.get(idLocalita));
		if (index < 0)
			return null;
		// Line progressives only when interdistances are off and absolute mode is on; otherwise
		// the cumulative distance, so interdistance labels always sum arc lengths.
		return (!mostraInterdistanze && mostraKmPointsComeValoriAssoluti) ? listaKmPointsLocalita.get(index)
				: listaDistanzeLocalita.get(index);
	}

    /**
     * Paints the content in panel pixels; location y comes from the layer transform plus animated
     * station heights, and train paths, labels and selectors are rebuilt into maps the mouse
     * handlers read later. Order: band fills, side panel, location labels, time axes, overlays,
     * train paths, location lines and km labels, then trains and train labels, each with its own
     * clip.
     */
    @Override
    public void disegna(Graphics2D g2d) {
        Color c = g2d.getColor();
        Shape clip = g2d.getClip();
        // Uses the look and feel's small font when available, else 11 point Tahoma; every text
        // width below is measured with it.
        g2d.setFont(TrenoMain.isCustomLookAndFeel()
            ? UIManager.getFont("verySmallDefaultFont")
            : new Font("Tahoma", Font.PLAIN, 11));
        // Layer transform from model units (seconds times scalaX, distance times scalaYArchi) to
        // panel pixels; the graphics is reset to the initial transform, so each point is
        // transformed by hand.
        AffineTransform at = getTransform();

        // calcola il rettangolo del contenuto se non ancora fatto
        if (rettangoloContenuto == null) setRettangoloContenuto(layerOrarioGrafico.getRettangoloContenuto(g2d));

        // clip normale
        Rectangle2D.Double rettangoloContenutoOriginale = rettangoloContenuto;

        //clip per le archi di collegamento, ecc
        Rectangle2D.Double rettangoloContenutoRidimensionato = new Rectangle2D.Double(rettangoloContenutoOriginale.x + 1, rettangoloContenutoOriginale.y + 1, rettangoloContenutoOriginale.width - 2, rettangoloContenutoOriginale.height - 2);

        //clip per le tacche corte, lunghe e grigie
        Rectangle2D.Double rettangoloContenutoTacche = new Rectangle2D.Double(rettangoloContenutoRidimensionato.x, rettangoloContenutoRidimensionato.y - 20, rettangoloContenutoRidimensionato.width, rettangoloContenutoRidimensionato.height + 30);

        // Axis label clip: 20 pixels beyond the content on every side so labels at the edges are
        // not cut.
        Rectangle2D.Double rettangoloContenutoOre = new Rectangle2D.Double(rettangoloContenutoRidimensionato.x - 20, rettangoloContenutoRidimensionato.y - 20, rettangoloContenutoRidimensionato.width + 40, rettangoloContenutoRidimensionato.height + 40);

        // Location label clip spans the whole panel width and 15 pixels above and below the
        // content, since labels and the side panel sit left of the diagram.
        Rectangle2D.Double rettangoloContenutoEtichetteLocalita = new Rectangle2D.Double(0, rettangoloContenutoOriginale.y - 15, pannelloGrafico.getWidth(), rettangoloContenutoOriginale.height + 30);

        //clip per le etichette delle localita con distanza inter-localita
        Rectangle2D.Double rettangoloContenutoEtichetteDistanze = new Rectangle2D.Double(0, rettangoloContenutoOriginale.y - 1, pannelloGrafico.getWidth(), rettangoloContenutoOriginale.height + 2);

        // Drawing uses the panel's initial transform; positions computed through at are already in
        // pixels.
        AffineTransform trasformataIniziale = pannelloGrafico.getTrasformataIniziale();
        g2d.setTransform(trasformataIniziale);

        //disegna gli archi
        g2d.setClip(rettangoloContenutoRidimensionato);

        // Panel y of the top of each location band; every later y lookup by location id reads this
        // map.
        Map<Integer, Double> mapYCorretteLocalita = getMapYCorretteLocalita(at);

        // One horizontal band per direct arc, from the top of its origin band to the top of its
        // destination band, across the content width plus one pixel.
        for (int i = 0; i < listaArchiDiretti.size(); i++) {
            boolean isFsb = listaArchiDirettiIsFSB.get(i);
            // Custom arc type colours are drawn opaque while exporting and with their own alpha on
            // screen.
            if (usaColoriTipoDiArcoCustom) {
                Color coloreArco = interfacciaOrario.getInfrastruttura().mapArchi().get(listaArchiDiretti.get(i)).getTipo().getColore();
                if (pannelloGrafico.isExporting())
                    g2d.setPaint(new Color(coloreArco.getRed(), coloreArco.getGreen(), coloreArco.getBlue(), 255));
                else g2d.setPaint(coloreArco);
            } else if (pannelloGrafico.isExporting())
                g2d.setPaint(isFsb ? COLORE_ARCHI_SEMPLICI : COLORE_ARCHI_DOPPI);
            else
                g2d.setPaint(isFsb ? COLORE_ARCHI_SEMPLICI_NOISE : COLORE_ARCHI_DOPPI_NOISE
                );

            DatiArco da = mapArchi.get(listaArchiDiretti.get(i));
            double ySrc = mapYCorretteLocalita.get(da.idLocalitaProvenienza);
            double yDst = mapYCorretteLocalita.get(da.idLocalitaDestinazione);

            g2d.fillRect((int) rettangoloContenutoRidimensionato.x, (int) ySrc, (int) rettangoloContenutoRidimensionato.width + 1, (int) (yDst - ySrc) + 1);
        }

        g2d.setClip(rettangoloContenutoEtichetteLocalita);

        //disegna i binari a lato
        if (mostraBinariALato) {
            // The side panel needs the arc side data, built here when the arc lists changed since
            // the last build.
            if (mapLocalitaArchiLocalita == null) ricalcolaMapLayoutCompleti();
            AffineTransform at2 = g2d.getTransform();

            g2d.setColor(COLORE_STRUTTURA);
            // Shifts left by half the panel width so the centre x lands in the middle of the
            // reserved column.
            g2d.translate(-getLarghezzaBinariALato(g2d) / 2.0, 0);
            // Centre x: width of the location names, plus side panel width, plus the owning
            // layer's left border.
            double x = getXCentraleBinariALato(g2d);
            disegnaBinariALato(g2d, mapYCorretteLocalita, x);

            for (int i = 0; i < listaArchiDiretti.size(); i++) {
                boolean isFSB = listaArchiDirettiIsFSB.get(i);

                DatiArco da = mapArchi.get(listaArchiDiretti.get(i));
                double ySrc = mapYCorretteLocalita.get(da.idLocalitaProvenienza);
                double yDst = mapYCorretteLocalita.get(da.idLocalitaDestinazione);

                if (isFSB)
                    g2d.drawLine((int) Math.round(x), (int) Math.round(i == 0 ? ySrc + ALTEZZA_LOCALITA_BINARI_A_LATO / 2 : ySrc + ALTEZZA_LOCALITA_BINARI_A_LATO / 2), (int) Math.round(x), (int) Math.round(i == listaArchiDiretti.size() - 1 ? yDst - ALTEZZA_LOCALITA_BINARI_A_LATO / 2 : yDst - ALTEZZA_LOCALITA_BINARI_A_LATO / 2));
                else {
                    g2d.drawLine((int) Math.round(x - SEMIINTERDISTANZA_ARCHI_BINARI_A_LATO), (int) Math.round(i == 0 ? ySrc + ALTEZZA_LOCALITA_BINARI_A_LATO / 2 : ySrc + ALTEZZA_LOCALITA_BINARI_A_LATO / 2), (int) Math.round(x - SEMIINTERDISTANZA_ARCHI_BINARI_A_LATO), (int) Math.round(i == listaArchiDiretti.size() - 1 ? yDst - ALTEZZA_LOCALITA_BINARI_A_LATO / 2 : yDst - ALTEZZA_LOCALITA_BINARI_A_LATO / 2));
                    g2d.drawLine((int) Math.round(x + SEMIINTERDISTANZA_ARCHI_BINARI_A_LATO), (int) Math.round(i == 0 ? ySrc + ALTEZZA_LOCALITA_BINARI_A_LATO / 2 : ySrc + ALTEZZA_LOCALITA_BINARI_A_LATO / 2), (int) Math.round(x + SEMIINTERDISTANZA_ARCHI_BINARI_A_LATO), (int) Math.round(i == listaArchiDiretti.size() - 1 ? yDst - ALTEZZA_LOCALITA_BINARI_A_LATO / 2 : yDst - ALTEZZA_LOCALITA_BINARI_A_LATO / 2));
                }
            }
            // Undoes the half-width shift by restoring the saved transform.
            g2d.setTransform(at2);
        }
        g2d.setClip(rettangoloContenutoEtichetteLocalita);


        // Font metrics used for the vertical centring of labels and for enlarging the distance
        // clip.
        FontMetrics fmVert = g2d.getFontMetrics();
        //disegna le etichette delle localita
        for (LocalitaOrarioGrafico log : listaLocalitaOrarioGrafico) {
            VisualizzazioneTipoDiLocalita vtdl = getVisualizzazioneTipoDiLocalita(log.localita.getTipo());
            // A label is drawn only when the hiding mode keeps labels and the location's type is
            // permitted with its label visible.
            if (!modalitaNascondiStazioni.isNascondiEtichette() && vtdl != null && vtdl.isLabelVisible()) {

                // Lowers the text by a third of the ascent so it reads as centred on the location
                // line.
                double yCorretto = mapYCorretteLocalita.get(log.localita.getID()) + fmVert.getAscent() / 3;

                // The offset is the label's centre, so half its width is subtracted to end the
                // text 5 pixels left of the side panel and km column.
                log.etichettaLocalitaOrarioGrafico.setOffset(rettangoloContenutoRidimensionato.x - getLarghezzaBinariALato(g2d) - getLarghezzaKmPoints(g2d) - log.etichettaLocalitaOrarioGrafico.getRectangleTesto(g2d).width / 2.0 - 5.0, yCorretto);
                log.etichettaLocalitaOrarioGrafico.disegna(g2d, Defaults.TipoRappresentazione.STANDARD);
            }
        }

        //disegna le tacche temporali
        if (mostraOreSopra || mostraOreSotto) {

            //y di partenza delle tacche
            int y = (int) rettangoloContenutoRidimensionato.y;

            int distanzaDaBordo = -DISTANZA_ORE_DA_BORDO;

            //disegna le tacche grigie
            g2d.setClip(rettangoloContenutoTacche);

            g2d.setColor(COLORE_TACCHE_GRIGIE);
            // Grey lines every intervalloTaccheGrigie seconds over the full height, counted from
            // tempoInizio rather than from a round hour.
            for (int secondoTaccheGrigie = tempoInizio; secondoTaccheGrigie <= tempoInizio + secondiDurata; secondoTaccheGrigie += intervalloTaccheGrigie) {
                double x = getXSecondo(secondoTaccheGrigie);
                double xCorretto = at.transform(new Point2D.Double(x, 0), null).getX();

                g2d.drawLine(
                    (int) xCorretto, y,
                    (int) xCorretto, (int) (y + rettangoloContenutoRidimensionato.height));
            }

            // Solid lines every 3600 seconds from tempoInizio, drawn over the grey ones.
            g2d.setColor(COLORE_STRUTTURA);
            //disegna le linee delle ore
            for (int secondoTaccheOre = tempoInizio; secondoTaccheOre <= tempoInizio + secondiDurata; secondoTaccheOre += 3600) {
                double x = getXSecondo(secondoTaccheOre);
                double xCorretto = at.transform(new Point2D.Double(x, 0), null).getX();

                g2d.drawLine(
                    (int) xCorretto, y,
                    (int) xCorretto, (int) (y + rettangoloContenutoRidimensionato.height));
            }
        }

        if (mostraOreSopra) {
            //y di partenza delle tacche
            int y = (int) rettangoloContenutoRidimensionato.y;

            int distanzaDaBordo = -DISTANZA_ORE_DA_BORDO;

            //disegna le tacche corte sopra
            for (int secondoTaccheCorte = tempoInizio; secondoTaccheCorte <= tempoInizio + secondiDurata; secondoTaccheCorte += intervalloTaccheCorte) {
                double x = getXSecondo(secondoTaccheCorte);
                double xCorretto = at.transform(new Point2D.Double(x, 0), null).getX();

                // Short ticks cross the top edge by 2 pixels each side; the second line marks the
                // same time at the bottom edge.
                g2d.drawLine((int) xCorretto, y - SEMILUNGHEZZA_TACCHE_CORTE, (int) xCorretto, y + SEMILUNGHEZZA_TACCHE_CORTE);
                g2d.drawLine((int) xCorretto, (int) (y + rettangoloContenutoRidimensionato.height - SEMILUNGHEZZA_TACCHE_CORTE), (int) xCorretto, (int) (y + rettangoloContenutoRidimensionato.height + SEMILUNGHEZZA_TACCHE_CORTE));
            }

            //disegna tacche lunghe sopra
            for (int secondoTaccheLunghe = tempoInizio; secondoTaccheLunghe <= tempoInizio + secondiDurata; secondoTaccheLunghe += intervalloTaccheLunghe) {
                double x = getXSecondo(secondoTaccheLunghe);
                double xCorretto = at.transform(new Point2D.Double(x, 0), null).getX();

                // Long ticks cross the edges by 5 pixels each side.
                g2d.drawLine((int) xCorretto, y - SEMILUNGHEZZA_TACCHE_LUNGHE, (int) xCorretto, y + SEMILUNGHEZZA_TACCHE_LUNGHE);
                g2d.drawLine((int) xCorretto, (int) (y + rettangoloContenutoRidimensionato.height - SEMILUNGHEZZA_TACCHE_LUNGHE), (int) xCorretto, (int) (y + rettangoloContenutoRidimensionato.height + SEMILUNGHEZZA_TACCHE_LUNGHE));
            }

            //disegna numeri sopra
            g2d.setClip(rettangoloContenutoOre);
            // A label at each long tick: at a whole hour it reads HH.MM, otherwise .MM. With
            // 300-second spacing, 30600 gives secondi 1800 and .30, while 90000 gives hour 25 mod
            // 24 and 01.00.
            for (int secondoIndicazioneMinuti = tempoInizio; secondoIndicazioneMinuti <= tempoInizio + secondiDurata; secondoIndicazioneMinuti += intervalloTaccheLunghe) {
                double x = getXSecondo(secondoIndicazioneMinuti);
                double xCorretto = at.transform(new Point2D.Double(x, 0), null).getX();

                int secondi = secondoIndicazioneMinuti % 3600;
                String descrMinuti = decimalFormatOre.format(secondi / 60);

                String descr;
                if (secondi == 0) {
                    int ore = (secondoIndicazioneMinuti / 3600) % 24;
                    String descrOre = decimalFormatOre.format(ore);
                    descr = descrOre + "." + descrMinuti;
                } else {
                    descr = "." + descrMinuti;
                }

                FontMetrics fm = g2d.getFontMetrics();
                int stringWidth = fm.stringWidth(descr);
                int ascent = fm.getAscent();

                // Centred on the tick and drawn 8 pixels above the top edge.
                scriviStringa(g2d, descr, (float) xCorretto - stringWidth / 2, (float) y + distanzaDaBordo);
            }
        }

        if (mostraOreSotto) {
            //y di partenza delle tacche
            int y = (int) (rettangoloContenutoRidimensionato.y + rettangoloContenutoRidimensionato.height);

            int distanzaDaBordo = DISTANZA_ORE_DA_BORDO_INFERIORE;

            //disegna le tacche corte sotto

            g2d.setClip(rettangoloContenutoTacche);
            for (int secondoTaccheCorte = tempoInizio; secondoTaccheCorte <= tempoInizio + secondiDurata; secondoTaccheCorte += intervalloTaccheCorte) {
                double x = getXSecondo(secondoTaccheCorte);
                double xCorretto = at.transform(new Point2D.Double(x, 0), null).getX();

                g2d.drawLine((int) xCorretto, y - SEMILUNGHEZZA_TACCHE_CORTE, (int) xCorretto, y + SEMILUNGHEZZA_TACCHE_CORTE);
                g2d.drawLine((int) xCorretto, (int) (y + rettangoloContenutoRidimensionato.height - SEMILUNGHEZZA_TACCHE_CORTE), (int) xCorretto, (int) (y + rettangoloContenutoRidimensionato.height + SEMILUNGHEZZA_TACCHE_CORTE));
            }

            // disegna tacche lunghe sotto
            for (int secondoTaccheLunghe = tempoInizio; secondoTaccheLunghe <= tempoInizio + secondiDurata; secondoTaccheLunghe += intervalloTaccheLunghe) {
                double x = getXSecondo(secondoTaccheLunghe);
                double xCorretto = at.transform(new Point2D.Double(x, 0), null).getX();


                g2d.drawLine((int) xCorretto, y - SEMILUNGHEZZA_TACCHE_LUNGHE, (int) xCorretto, y + SEMILUNGHEZZA_TACCHE_LUNGHE);
                g2d.drawLine((int) xCorretto, (int) (y + rettangoloContenutoRidimensionato.height - SEMILUNGHEZZA_TACCHE_LUNGHE), (int) xCorretto, (int) (y + rettangoloContenutoRidimensionato.height + SEMILUNGHEZZA_TACCHE_LUNGHE));
            }

            //disegna numeri sotto
            g2d.setClip(rettangoloContenutoOre);
            for (int secondoIndicazioneMinuti = tempoInizio; secondoIndicazioneMinuti <= tempoInizio + secondiDurata; secondoIndicazioneMinuti += intervalloTaccheLunghe) {
                double x = getXSecondo(secondoIndicazioneMinuti);
                double xCorretto = at.transform(new Point2D.Double(x, 0), null).getX();

                int secondi = secondoIndicazioneMinuti % 3600;
                String descrMinuti = decimalFormatOre.format(secondi / 60);
                String descr;
                if (secondi == 0) {
                    int ore = (secondoIndicazioneMinuti / 3600) % 24;
                    String descrOre = decimalFormatOre.format(ore);
                    descr = descrOre + "." + descrMinuti;
                } else {
                    descr = "." + descrMinuti;
                }
                FontMetrics fm = g2d.getFontMetrics();
                int stringWidth = fm.stringWidth(descr);
                int ascent = fm.getAscent();

                scriviStringa(g2d, descr, (float) xCorretto - stringWidth / 2, (float) y + distanzaDaBordo);
            }
        }


        //disegna i gradini di occupazione
        if (gradiniOccupazione != null) {
            // Clip and colour are saved and restored after the blocks because the block code
            // changes both.
            Shape oldClip = g2d.getClip();
            Color oldColor = g2d.getColor();
            g2d.setClip(rettangoloContenutoRidimensionato);


            // Blocks are merged per train into one Area, so overlapping rectangles of a train are
            // filled once and outlined as a single shape; the colour kept is the one of the
            // train's last accepted block.
            Map<IDTreno, Color> colorsByIDTreno = new HashMap<>();
            Map<IDTreno, Area> areasByIDTreno = new HashMap<>();
            if (mostraDirezioneNormale || mostraDirezioneInversa) {

                for (ElementoBlocco elementoBlocco : gradiniOccupazione) {

                    //se l'arco del blocco non è visibile continua

                    if (!listaArchiDiretti.contains(elementoBlocco.idArco) && !listaArchiInversi.contains(elementoBlocco.idArco))
                        continue;

                    // Passages are 1-based; passage n reads row n-1 of the train's path to learn
                    // the arc the train runs on, and a block with no passage is skipped.
                    if (elementoBlocco.passaggio <= 0) continue;
                    DatiPercorsoLocalita dpl = interfacciaOrario.getTreni().getPercorso(elementoBlocco.idTreno).get(elementoBlocco.passaggio - 1);
                    if (dpl == null || dpl.datiPercorsoArco == null) continue;
                    int idArcoTreno = dpl.datiPercorsoArco.idArco;

                    // When exactly one direction is shown, a block is skipped if the train's arc
                    // is not in that direction's list; with both shown every visible block passes.
                    if ((mostraDirezioneNormale ^ mostraDirezioneInversa) && ((!listaArchiDiretti.contains(idArcoTreno) && mostraDirezioneNormale) || (!listaArchiInversi.contains(idArcoTreno) && mostraDirezioneInversa)))
                        continue;

                    boolean isArcoDiretto = listaArchiDiretti.contains(elementoBlocco.idArco);

                    // Drops blocks of trains that no longer exist or whose collection or category
                    // is not permitted.
                    if (!interfacciaOrario.isTrenoEsistente(elementoBlocco.idTreno) || !collezioniPermesse.contains(interfacciaTreni.getCollezioneTreno(elementoBlocco.idTreno)) || !categoriePermesse.contains(interfacciaTreni.getCategoriaTreno(elementoBlocco.idTreno))) {
                        continue;
                    }

                    colorsByIDTreno.put(elementoBlocco.idTreno, elementoBlocco.colore);

                    Double xInizioBlocco = getXSecondo(elementoBlocco.arcoOraDa);
                    Double xFineBlocco = getXSecondo(elementoBlocco.arcoOraA);

                    double yInizioArco = getYCorrettoProvenienzaArco(mapYCorretteLocalita, elementoBlocco.idArco);

                    // Direct arcs grow down from the origin band's bottom, so the progressives
                    // add; inverse arcs run up from the origin top, so the range is negated and
                    // swapped to keep the height positive. Scale 0.01 with progressives 1000..3000
                    // on a direct arc starting at y 200 gives 210..230.
                    Double yInizioBlocco = yInizioArco + (isArcoDiretto ? elementoBlocco.progressivaDa : (-1 * elementoBlocco.progressivaA)) * scalaYArchi * getTransform().getScaleY();
                    Double yFineBlocco = yInizioArco + (isArcoDiretto ? elementoBlocco.progressivaA : (-1 * elementoBlocco.progressivaDa)) * scalaYArchi * getTransform().getScaleY();

                    // Only x goes through the transform; y is already in pixels from the corrected
                    // location map.
                    Point2D ptInizioBlocco = at.transform(new Point2D.Double(xInizioBlocco, 0), null);
                    Point2D ptFineBlocco = at.transform(new Point2D.Double(xFineBlocco, 0), null);


                    Rectangle2D.Double rettangolo = new Rectangle2D.Double(ptInizioBlocco.getX(), yInizioBlocco, ptFineBlocco.getX() - ptInizioBlocco.getX(), yFineBlocco - yInizioBlocco);
                    {


                        if (areasByIDTreno.containsKey(elementoBlocco.idTreno)) {
                            areasByIDTreno.get(elementoBlocco.idTreno).add(new Area(rettangolo));
                        } else {
                            areasByIDTreno.put(elementoBlocco.idTreno, new Area(rettangolo));
                        }
                    }
                }
            }


            // Fills each train's merged area in its colour at alpha 100, then strokes the outline
            // in the opaque colour.
            for (Map.Entry<IDTreno, Area> entry : areasByIDTreno.entrySet()) {
                IDTreno idTreno = entry.getKey();


                Area area = entry.getValue();
                Color coloreBordo = colorsByIDTreno.get(idTreno);
                //coloreBordo si trasparentizza
                Color coloreSfondo = new Color(coloreBordo.getRed(), coloreBordo.getGreen(), coloreBordo.getBlue(), 100);
                g2d.setColor(coloreSfondo);
                g2d.fill(area);
                g2d.setColor(coloreBordo);
                g2d.draw(area);
            }

            g2d.setColor(oldColor);
            g2d.setClip(oldClip);
        }

        // Trace points follow the same train filters, but each direction is checked on its own
        // against the arc the train runs on.
        if (traccia != null) {
            Shape oldClip = g2d.getClip();
            Color oldColor = g2d.getColor();
            g2d.setClip(rettangoloContenutoRidimensionato);

            if (mostraDirezioneNormale || mostraDirezioneInversa) {
                for (ElementoPunto elementoPunto : traccia) {
                    if (elementoPunto.passaggio <= 0) continue;
                    DatiPercorsoLocalita dpl = interfacciaOrario.getTreni().getPercorso(elementoPunto.idTreno).get(elementoPunto.passaggio - 1);

                    if (dpl == null || dpl.datiPercorsoArco == null) continue;
                    int idArcoTreno = dpl.datiPercorsoArco.idArco;

                    boolean isVisibleDiretto = mostraDirezioneNormale && listaArchiDiretti.contains(idArcoTreno);
                    boolean isVisibleInverso = mostraDirezioneInversa && listaArchiInversi.contains(idArcoTreno);

                    if (!isVisibleDiretto && !isVisibleInverso) continue;

                    boolean isArcoDiretto = listaArchiDiretti.contains(elementoPunto.idArco);

                    if (!interfacciaOrario.isTrenoEsistente(elementoPunto.idTreno) || !collezioniPermesse.contains(interfacciaTreni.getCollezioneTreno(elementoPunto.idTreno)) || !categoriePermesse.contains(interfacciaTreni.getCategoriaTreno(elementoPunto.idTreno)))
                        continue;
                    Double yInizioArco = getYCorrettoProvenienzaArco(mapYCorretteLocalita, elementoPunto.idArco);
                    Double yFineArco = getYCorrettoDestinazioneArco(mapYCorretteLocalita, elementoPunto.idArco);

                    if (yInizioArco != null && yFineArco != null) {
                        Double x = getXSecondo(elementoPunto.arcoOra);
                        Point2D punto = at.transform(new Point2D.Double(x, 0), null);
                        // Linear position along the arc: fraction 0.25 with start y 100 and end y
                        // 200 gives 125.
                        Double y = yInizioArco + elementoPunto.percentualeArco * (yFineArco - yInizioArco);
                        g2d.setColor(elementoPunto.colore);
                        // The point is the ellipse's top-left corner, with width and height equal
                        // to the point's size.
                        g2d.fill(new Ellipse2D.Double(punto.getX(), y, elementoPunto.dimensione, elementoPunto.dimensione));
                    }
                }

                g2d.setColor(oldColor);
                g2d.setClip(oldClip);
            }
        }

        if (conflitti != null) {
            Shape oldClip = g2d.getClip();
            Color oldColor = g2d.getColor();
            Stroke oldStroke = g2d.getStroke();
            g2d.setClip(rettangoloContenutoRidimensionato);

            // Conflicts are skipped when their arc is outside the corridor, its direction is
            // hidden, or either train's collection or category is not permitted.
            for (ElementoCerchio elementoCerchio : conflitti) {
                if (!listaArchiDiretti.contains(elementoCerchio.getIdArco())
                    && !listaArchiInversi.contains(elementoCerchio.getIdArco())) {
                    continue;
                }

                boolean isArcoDiretto = listaArchiDiretti.contains(elementoCerchio.getIdArco());

                if (isArcoDiretto && !mostraDirezioneNormale || !isArcoDiretto && !mostraDirezioneInversa || !collezioniPermesse.contains(interfacciaTreni.getCollezioneTreno(elementoCerchio.getIdTreno1())) || !collezioniPermesse.contains(interfacciaTreni.getCollezioneTreno(elementoCerchio.getIdTreno2())) || !categoriePermesse.contains(interfacciaTreni.getCategoriaTreno(elementoCerchio.getIdTreno1())) || !categoriePermesse.contains(interfacciaTreni.getCategoriaTreno(elementoCerchio.getIdTreno2())))
                    continue;
                double yInizioArco = getYCorrettoProvenienzaArco(mapYCorretteLocalita, elementoCerchio.getIdArco());

                Double x = getXSecondo(elementoCerchio.getArcoOra());
                Point2D punto = at.transform(new Point2D.Double(x, 0), null);
                Double y = yInizioArco + (isArcoDiretto ? elementoCerchio.getProgressiva() : -1.0 * elementoCerchio.getProgressiva()) * getTransform().getScaleY();
                // The drawn circle is getDiametro()/2 across and centred on the point: a value of
                // 20 gives a circle 10 across whose corner is 5 pixels up and left.
                float raggio = elementoCerchio.getDiametro() / 4.0f;
                g2d.setColor(elementoCerchio.getColore());
                g2d.setStroke(new BasicStroke(elementoCerchio.getSpessore()));
                g2d.draw(new Ellipse2D.Double(punto.getX() - raggio, y - raggio, elementoCerchio.getDiametro() / 2.0f, elementoCerchio.getDiametro() / 2.0f));
            }

            g2d.setColor(oldColor);
            g2d.setClip(oldClip);
            g2d.setStroke(oldStroke);
        }

        // Arcs each train has been drawn along, handed to the disegnaElementiAggiuntivi hook.
        TreeMap<IDTreno, TreeSet<ElementoPercorsoArcoAssoluto>> ecaDisegnati = new TreeMap<>();

        //disegna i treni
        //clip per i treni: uguale al rettangolo contenuto
        g2d.setClip(rettangoloContenutoRidimensionato);

        //disegna i treni Pianificati
        GeneralPath gp = null;
        MultiColorPainter gpPainter = null;
        // Paths by descriptor; together with the two descriptor maps below they are rebuilt on
        // every paint.
        Map<String, GeneralPath> mapDescrittoreTrenoPath = new HashMap<>();
        // Train graphics drop their shapes; selectors survive only on selected trains, whose
        // coordinates are updated below, while other trains lose them.
        for (TrenoOrarioGrafico tog : mapTrenoOrarioGrafico.values()) {
            tog.clearShape();
            if (!getOggettiSelezionati().contains(tog)) {
                tog.selettoriArchi.clear();
                tog.selettoriLocalita.clear();
            }
        }
        String descrittorePrecedente = null;

        // Per descriptor: chosen label position, label area outside the content, and label angle,
        // filled by generaPosizioneEtichettaTrenoSeNonFatta.
        Map<String, Point2D.Double> mapDescrittorePosizioniEtichetteTreni = new HashMap<>();
        Map<String, Float> mapDescrittoreAreaFuoriContenuto = new HashMap<>();
        Map<String, Double> mapDescrittoreAngoliEtichetteTreni = new HashMap<>();
        mapDescrittoreTreno = new HashMap<>();
        mapTrenoDescrittori = new HashMap<>();
        DatiPercorso ultimoDP = null;
        // Rows are taken in TreeSet order and consecutive rows with the same descriptor become one
        // path; a change of descriptor stores the finished path and starts a new one.
        for (DatiPercorso dp : percorsi) {

            Integer idBinario = dp.idBinario;
            // Without an explicit track, the first default track from the station matrices for
            // this entry arc, exit arc and passage type is used, if any.
            if (idBinario == null) {

                MatriciStazione ms = getMatriciStazione(dp.idLocalita);
                if (ms != null) {
                    LinkedList<Integer> listaBinariDefault = ms.leggiSceltaDefaultBinari(dp.idArcoEntrante, dp.idArcoUscente, dp.tipoPassaggio, false);
                    if (listaBinariDefault != null && !listaBinariDefault.isEmpty()) {
                        idBinario = listaBinariDefault.get(0);
                    }
                }
            }

            // Skips rows touching a direct arc while direct is hidden (unless they also touch an
            // inverse arc and inverse is shown), rows touching an inverse arc while inverse is
            // hidden, rows whose collection or category is not permitted, and rows at locations
            // outside the corridor.
            if (!mostraDirezioneNormale && (listaArchiDiretti.contains(dp.idArcoEntrante) || listaArchiDiretti.contains(dp.idArcoUscente)) && (!mostraDirezioneInversa || (!listaArchiInversi.contains(dp.idArcoEntrante) && !listaArchiInversi.contains(dp.idArcoUscente))) || (!mostraDirezioneInversa && (listaArchiInversi.contains(dp.idArcoEntrante) || listaArchiInversi.contains(dp.idArcoUscente))) || (!collezioniPermesse.contains(interfacciaTreni.getCollezioneTreno(dp.idTreno)) || (!categoriePermesse.contains(interfacciaTreni.getCategoriaTreno(dp.idTreno)))) || !mapLocalitaOrarioGrafico.containsKey(dp.idLocalita)) {
                continue;
            }

            // Descriptor is train id plus starting day, so the same train on two days yields two
            // paths and two labels.
            String descrittore = getDescrittoreIDTrenoGiornata(dp);
            mapDescrittoreTreno.put(descrittore, dp.idTreno);

            if (!mapTrenoDescrittori.containsKey(dp.idTreno)) {
                mapTrenoDescrittori.put(dp.idTreno, new HashSet<>());
            }
            mapTrenoDescrittori.get(dp.idTreno).add(descrittore);

            // A new descriptor stores the finished path, creating the train graphic and its
            // collection entry the first time the train appears.
            if (!getDescrittoreIDTrenoGiornata(dp).equals(descrittorePrecedente)) {
                if (gp != null) {
                    mapDescrittoreTrenoPath.put(descrittorePrecedente, gp);

                    //aggiungi path al TrenoOrarioGrafico
                    IDTreno idTreno = mapDescrittoreTreno.get(descrittorePrecedente);
                    if (!mapTrenoOrarioGrafico.containsKey(idTreno)) {
                        TrenoOrarioGrafico tog = new TrenoOrarioGrafico(this, idTreno);
                        mapTrenoOrarioGrafico.put(idTreno, tog);
                        treniPerCollezione.computeIfAbsent(getNomeCollezioneTreno(idTreno), s -> new ArrayList<>()).add(tog);
                    }
                    mapTrenoOrarioGrafico.get(idTreno).addPath(descrittorePrecedente, gp);
                    mapTrenoOrarioGrafico.get(idTreno).addMultiColorPainter(descrittorePrecedente, gpPainter);
                }

                // Fresh path and colour painter; ultimoDP is cleared so the first arc selector of
                // the new path has no predecessor.
                gp = new GeneralPath();
                gpPainter = new MultiColorPainter();
                ultimoDP = null;
            }

            // Arrival y is the top or bottom of the band depending on the entering arc; the x
            // values are model units and are null when the time is missing.
            Double yArrivo = getYCorrettoArrivoLocalita(mapYCorretteLocalita, dp);
            Double xArrivo = getXArrivoLocalita(dp);
            Double yPartenza = getYCorrettoPartenzaLocalita(mapYCorretteLocalita, dp);
            Double xPartenza = getXPartenzaLocalita(dp);

            // Minute labels: on rows touching a direct arc the arrival goes 5 pixels above and the
            // departure 15 below, right-aligned; other rows swap the offsets. A departure equal to
            // the arrival is not written.
            if (disegnaOreArrivoPartenza && disegnaPianificato) {
                if (dp.oraArrivo != null)
                    if (xArrivo != null && yArrivo != null) {
                        if (listaArchiDiretti.contains(dp.idArcoEntrante) || listaArchiDiretti.contains(dp.idArcoUscente)) {
                            scriviStringa(g2d, formatOra(dp.oraArrivo), (int) at.transform(new Point2D.Double(xArrivo, 0), null).getX(), yArrivo - 5, false);
                        } else {
                            scriviStringa(g2d, formatOra(dp.oraArrivo), (int) at.transform(new Point2D.Double(xArrivo, 0), null).getX(), yArrivo + 15, false);
                        }
                    }
                if (dp.oraPartenza != null && !dp.oraPartenza.equals(dp.oraArrivo))
                    if (xPartenza != null && yPartenza != null) {
                        if (listaArchiDiretti.contains(dp.idArcoUscente) || listaArchiDiretti.contains(dp.idArcoEntrante)) {
                            scriviStringa(g2d, formatOra(dp.oraPartenza), (int) at.transform(new Point2D.Double(xPartenza, 0), null).getX(), yPartenza.floatValue() + 15.0F, true);
                        } else {
                            scriviStringa(g2d, formatOra(dp.oraPartenza), (int) at.transform(new Point2D.Double(xPartenza, 0), null).getX(), yPartenza.floatValue() - 5.0F, true);
                        }
                    }
            }


            // With an arrival point the path continues when the row belongs to the same descriptor
            // and its entering arc is in the corridor or absent; otherwise a new subpath starts
            // here.
            if (xArrivo != null && yArrivo != null) {
                Point2D pCorrettoArrivo = at.transform(new Point2D.Double(xArrivo, 0), null);
                pCorrettoArrivo.setLocation(pCorrettoArrivo.getX(), yArrivo);

                boolean daEntranteOk = true;
                if (dp.idArcoEntrante != null)
                    daEntranteOk = listaArchiDiretti.contains(dp.idArcoEntrante) || listaArchiInversi.contains(dp.idArcoEntrante);

                if (getDescrittoreIDTrenoGiornata(dp).equals(descrittorePrecedente) && daEntranteOk) {
                    // The segment from the previous point to this arrival is a candidate for the
                    // train label.
                    generaPosizioneEtichettaTrenoSeNonFatta(g2d, mapDescrittorePosizioniEtichetteTreni, mapDescrittoreAreaFuoriContenuto, mapDescrittoreAngoliEtichetteTreni, descrittorePrecedente, gp.getCurrentPoint(), pCorrettoArrivo);

                    IDTreno idTreno = mapDescrittoreTreno.get(descrittorePrecedente);
                    TrenoOrarioGrafico tog = mapTrenoOrarioGrafico.getOrDefault(idTreno, null);
                    // For selected trains an arc selector sits at the segment midpoint, keyed by
                    // this row: created the first time, moved afterwards.
                    if (mostraSelettoriArchi(g2d)) if (tog != null) {
                        if (getOggettiSelezionati().contains(tog)) {
                            Point2D.Double p = new Point2D.Double((gp.getCurrentPoint().getX() + pCorrettoArrivo.getX()) / 2.0, (gp.getCurrentPoint().getY() + pCorrettoArrivo.getY()) / 2.0);
                            if (!tog.selettoriArchi.containsKey(dp)) {
                                tog.selettoriArchi.put(dp, new SelettoreArcoOrarioGrafico(this, ultimoDP, dp, p));
                            } else {
                                tog.selettoriArchi.get(dp).setCoordinate(p.x, p.y);
                            }
                        }
                    }

                    if (mostraTempiSostaEPercorrenza) disegnaTempiPercorrenza(g2d, gp.getCurrentPoint(), pCorrettoArrivo, dp, at);

                    // Extends the path to the arrival, records the arc as drawn and adds a colour
                    // division at its x.
                    gp.lineTo(pCorrettoArrivo.getX(), pCorrettoArrivo.getY());
                    if (!ecaDisegnati.containsKey(dp.idTreno)) {
                        ecaDisegnati.put(dp.idTreno, new TreeSet<>());
                    }
                    ecaDisegnati.get(dp.idTreno).add(new ElementoPercorsoArcoAssoluto(ultimoDP, dp, null));
                    gpPainter.addDivisione(pCorrettoArrivo.getX(), getColoreDatiPercorso(dp));
                } else {
                    // A train entering from an arc outside the corridor gets a stub from above
                    // when it leaves on a direct arc and from below when it leaves on an inverse
                    // one; otherwise the path just moves to the point.
                    if (dp.idArcoUscente != null && dp.idArcoEntrante != null) {
                        if (!listaArchiDiretti.contains(dp.idArcoEntrante) && !listaArchiInversi.contains(dp.idArcoEntrante)) {
                            if (listaArchiDiretti.contains(dp.idArcoUscente)) {
                                aggiungiGambettaEntranteAPath(gp, true, pCorrettoArrivo);
                            } else if (listaArchiInversi.contains(dp.idArcoUscente)) {
                                aggiungiGambettaEntranteAPath(gp, false, pCorrettoArrivo);
                            } else {
                                gp.moveTo(pCorrettoArrivo.getX(), pCorrettoArrivo.getY());
                            }
                        } else {
                            gp.moveTo(pCorrettoArrivo.getX(), pCorrettoArrivo.getY());
                        }
                    } else {
                        gp.moveTo(pCorrettoArrivo.getX(), pCorrettoArrivo.getY());
                    }
                }
            } else {
                // Without an arrival the path starts at the departure point; when the descriptor
                // continues, the gap segment is still offered as a label candidate.
                if (xPartenza != null && yPartenza != null) {
                    Point2D pCorrettoPartenza = at.transform(new Point2D.Double(xPartenza, 0), null);
                    pCorrettoPartenza.setLocation(pCorrettoPartenza.getX(), yPartenza);
                    if (getDescrittoreIDTrenoGiornata(dp).equals(descrittorePrecedente)) {
                        generaPosizioneEtichettaTrenoSeNonFatta(g2d, mapDescrittorePosizioniEtichetteTreni, mapDescrittoreAreaFuoriContenuto, mapDescrittoreAngoliEtichetteTreni, descrittorePrecedente, gp.getCurrentPoint(), pCorrettoPartenza);
                        gp.moveTo(pCorrettoPartenza.getX(), pCorrettoPartenza.getY());
                    } else {
                        gp.moveTo(pCorrettoPartenza.getX(), pCorrettoPartenza.getY());
                    }
                }
            }

            // A collapsed station, under 0.0001 pixels tall, is crossed by a straight line to the
            // departure point.
            if (mapLocalitaOrarioGrafico.get(dp.idLocalita).getAltezzaTempoReale() < 0.0001) {
                if (xPartenza != null && yPartenza != null) {
                    Point2D pCorrettoPartenza = at.transform(new Point2D.Double(xPartenza, yPartenza), null);
                    pCorrettoPartenza.setLocation(pCorrettoPartenza.getX(), yPartenza);
                    gp.lineTo(pCorrettoPartenza.getX(), pCorrettoPartenza.getY());
                    gpPainter.addDivisione(pCorrettoPartenza.getX(), getColoreDatiPercorso(dp));
                }
            } else if (idBinario != null && isBinarioPermesso(idBinario)) {
                double yCorrettaLocalita = mapYCorretteLocalita.get(dp.idLocalita);
                double altezzaTempoReale = mapLocalitaOrarioGrafico.get(dp.idLocalita).getAltezzaTempoReale();
                if (xArrivo != null && yArrivo != null) {
                    Point2D pCorrettoArrivo = at.transform(new Point2D.Double(xArrivo, 0), null);
                    if (dp.oraArrivo != null) {
                        gp.lineTo(pCorrettoArrivo.getX(), Math.min(getYCorrettoBinario(mapYCorretteLocalita, dp.idLocalita, idBinario), (yCorrettaLocalita + altezzaTempoReale)));
                        gpPainter.addDivisione(pCorrettoArrivo.getX(), getColoreDatiPercorso(dp));
                    } else {
                        // Without an arrival time the path jumps to the track instead of drawing a
                        // line there.
                        gp.moveTo(pCorrettoArrivo.getX(), Math.min(getYCorrettoBinario(mapYCorretteLocalita, dp.idLocalita, idBinario), (yCorrettaLocalita + altezzaTempoReale)));
                    }
                } else {
                    // No arrival point: the path starts on the track at the departure x.
                    Point2D pCorrettoPartenza = at.transform(new Point2D.Double(xPartenza, yPartenza), null);
                    gp.moveTo(pCorrettoPartenza.getX(), Math.min(getYCorrettoBinario(mapYCorretteLocalita, dp.idLocalita, idBinario), (yCorrettaLocalita + altezzaTempoReale)));
                }

                // Runs along the track from the arrival x to the departure x.
                if (xArrivo != null && yArrivo != null && xPartenza != null && yPartenza != null) {
                    // caso con arrivo e partenza e binario sul percorso
                    Point2D pCorrettoPartenza = at.transform(new Point2D.Double(xPartenza, yPartenza), null);
                    gp.lineTo(pCorrettoPartenza.getX(), Math.min(getYCorrettoBinario(mapYCorretteLocalita, dp.idLocalita, idBinario), (yCorrettaLocalita + altezzaTempoReale)));
                    gpPainter.addDivisione(pCorrettoPartenza.getX(), getColoreDatiPercorso(dp));
                }

                if (xPartenza != null && yPartenza != null) {
                    Point2D pCorrettoPartenza = at.transform(new Point2D.Double(xPartenza, yPartenza), null);
                    pCorrettoPartenza.setLocation(pCorrettoPartenza.getX(), yPartenza);
                    if (dp.oraPartenza != null) {
                        gp.lineTo(pCorrettoPartenza.getX(), pCorrettoPartenza.getY());
                        gpPainter.addDivisione(pCorrettoPartenza.getX(), getColoreDatiPercorso(dp));
                    }
                }
            } else {
                // No usable track: a stop with both times is drawn as a line from the arrival
                // point to the departure point across the band.
                if (dp.oraArrivo != null && dp.oraPartenza != null) {
                    // caso con arrivo e partenza senza binario
                    if (xPartenza != null && yPartenza != null) {
                        Point2D pCorrettoPartenza = at.transform(new Point2D.Double(xPartenza, yPartenza), null);
                        pCorrettoPartenza.setLocation(pCorrettoPartenza.getX(), yPartenza);
                        gp.lineTo(pCorrettoPartenza.getX(), pCorrettoPartenza.getY());
                        gpPainter.addDivisione(pCorrettoPartenza.getX(), getColoreDatiPercorso(dp));
                    }
                }
            }

            // A train leaving on an arc outside the corridor gets a stub leading out downward
            // after a direct entering arc, upward after an inverse one.
            if (xPartenza != null && yPartenza != null) {
                if (dp.idArcoUscente != null && dp.idArcoEntrante != null) {
                    Point2D pCorrettoPartenza = at.transform(new Point2D.Double(xPartenza, 0), null);
                    pCorrettoPartenza.setLocation(pCorrettoPartenza.getX(), yPartenza);
                    if (!listaArchiDiretti.contains(dp.idArcoUscente) && !listaArchiInversi.contains(dp.idArcoUscente)) {
                        if (listaArchiDiretti.contains(dp.idArcoEntrante)) {
                            aggiungiGambettaUscenteAPath(gp, false, pCorrettoPartenza);
                        } else if (listaArchiInversi.contains(dp.idArcoEntrante)) {
                            aggiungiGambettaUscenteAPath(gp, true, pCorrettoPartenza);
                        }
                    }
                }
            }

            // For selected trains, a location selector is placed at each stop with both times,
            // between arrival and departure or on the track line, and stop allowances are drawn
            // when enabled.
            IDTreno idTreno = mapDescrittoreTreno.get(getDescrittoreIDTrenoGiornata(dp));
            TrenoOrarioGrafico tog = mapTrenoOrarioGrafico.getOrDefault(idTreno, null);
            if (tog != null && getOggettiSelezionati().contains(tog)) {

                if (dp != null) {
                    if (dp.oraArrivo != null && dp.oraPartenza != null) {
                        Point2D pCorrettoArrivo = null;

                        if (dp.oraArrivo != null && xArrivo != null && yArrivo != null) {
                            pCorrettoArrivo = at.transform(new Point2D.Double(xArrivo, yArrivo), null);
                            pCorrettoArrivo.setLocation(pCorrettoArrivo.getX(), yArrivo);
                        }

                        Point2D pCorrettoPartenza = null;
                        if (dp.oraPartenza != null) {
                            if (xPartenza != null && yPartenza != null) {
                                pCorrettoPartenza = at.transform(new Point2D.Double(xPartenza, yPartenza), null);
                                pCorrettoPartenza.setLocation(pCorrettoPartenza.getX(), yPartenza);
                            }
                        }

                        // When one point is missing the other stands in for both, so the selector
                        // sits on the point that exists.
                        if (pCorrettoArrivo == null) pCorrettoArrivo = pCorrettoPartenza;
                        if (pCorrettoPartenza == null) pCorrettoPartenza = pCorrettoArrivo;

                        //genera il selettore localita
                        Point2D.Double posizioneSelettoreLocalita = calculatePosizioneSelettoreLocalita(dp, idBinario, xArrivo, yArrivo, xPartenza, yPartenza, mapYCorretteLocalita, pCorrettoArrivo, pCorrettoPartenza);

                        if (!tog.selettoriLocalita.containsKey(dp)) {
                            DatiLocalita datiLocalita = interfacciaOrario.getInfrastruttura().mapLocalita().get(dp.idLocalita);
                            // Passed to the selector: true for a station that has tracks but no
                            // track for this row.
                            boolean binarioSconosciuto = datiLocalita.getTipo().isStazione() && !getBinariStazione(dp.idLocalita).isEmpty() && idBinario == null;
                            tog.selettoriLocalita.put(dp, new SelettoreLocalitaOrarioGrafico(this, dp, posizioneSelettoreLocalita, binarioSconosciuto, dp.tipoPassaggio.isTransito()));
                        } else {
                            tog.selettoriLocalita.get(dp).setCoordinate(posizioneSelettoreLocalita.x, posizioneSelettoreLocalita.y);
                        }

                        if (mostraTempiSostaEPercorrenza) disegnaTempiSosta(g2d, pCorrettoPartenza, dp, at);
                    }
                }
            }
            // Kept for the next row: the descriptor decides whether the path continues, and
            // ultimoDP becomes the arc selector's preceding row.
            descrittorePrecedente = getDescrittoreIDTrenoGiornata(dp);
            ultimoDP = dp;
        }

        //disegna l'ultimo gp
        if (gp != null) {
            // Stores the last open path, which the loop closes only when a new descriptor appears.
            IDTreno idTreno = mapDescrittoreTreno.get(descrittorePrecedente);
            if (!mapTrenoOrarioGrafico.containsKey(idTreno)) {
                TrenoOrarioGrafico tog = new TrenoOrarioGrafico(this, idTreno);
                mapTrenoOrarioGrafico.put(idTreno, tog);
                treniPerCollezione.computeIfAbsent(getNomeCollezioneTreno(idTreno), s -> new ArrayList<>()).add(tog);
            }
            mapDescrittoreTrenoPath.put(descrittorePrecedente, gp);
            mapTrenoOrarioGrafico.get(idTreno).addPath(descrittorePrecedente, gp);
            mapTrenoOrarioGrafico.get(idTreno).addMultiColorPainter(descrittorePrecedente, gpPainter);
        }

        // Extension hook; this class draws nothing there.
        disegnaElementiAggiuntivi(g2d, mapYCorretteLocalita, ecaDisegnati);


        //disegna le tacche temporali sulle linee delle localita
        g2d.setColor(COLORE_STRUTTURA);
        g2d.setClip(rettangoloContenutoRidimensionato);
        // Ticks on each visible location line, using the line style's tick stroke and restoring
        // the previous stroke afterwards.
        for (LocalitaOrarioGrafico log : listaLocalitaOrarioGrafico) {
            VisualizzazioneTipoDiLocalita vtdl = getVisualizzazioneTipoDiLocalita(log.localita.getTipo());
            if (!modalitaNascondiStazioni.isNascondiLinee() && vtdl != null && vtdl.getTipoLinea() != TipoLineaOrarioGrafico.NONE) {
                Stroke st = g2d.getStroke();
                g2d.setStroke(vtdl.getTipoLinea().getStrokeTacche());


                double y = mapYCorretteLocalita.get(log.localita.getID());
                for (int secondoTaccheCorte = tempoInizio; secondoTaccheCorte <= tempoInizio + secondiDurata; secondoTaccheCorte += intervalloTaccheCorte) {
                    double x = getXSecondo(secondoTaccheCorte);
                    Point2D pCorretto = at.transform(new Point2D.Double(x, 0), null);
                    pCorretto.setLocation(pCorretto.getX(), y);
                    g2d.drawLine((int) pCorretto.getX(), (int) pCorretto.getY() - SEMILUNGHEZZA_TACCHE_CORTE, (int) pCorretto.getX(), (int) pCorretto.getY() + SEMILUNGHEZZA_TACCHE_CORTE);
                }

                for (int secondoTaccheLunghe = tempoInizio; secondoTaccheLunghe <= tempoInizio + secondiDurata; secondoTaccheLunghe += intervalloTaccheLunghe) {
                    double x = getXSecondo(secondoTaccheLunghe);
                    Point2D pCorretto = at.transform(new Point2D.Double(x, 0), null);
                    pCorretto.setLocation(pCorretto.getX(), y);
                    g2d.drawLine((int) pCorretto.getX(), (int) pCorretto.getY() - SEMILUNGHEZZA_TACCHE_LUNGHE, (int) pCorretto.getX(), (int) pCorretto.getY() + SEMILUNGHEZZA_TACCHE_LUNGHE);
                }
                g2d.setStroke(st);
            }
        }


        //disegna strutture
        g2d.setClip(rettangoloContenutoRidimensionato);
        g2d.setColor(COLORE_STRUTTURA);
        LocalitaOrarioGrafico logPrecedente = null;
        // Starts as the first location, so no interdistance is written at it.
        if (!listaLocalitaOrarioGrafico.isEmpty()) logPrecedente = listaLocalitaOrarioGrafico.getFirst();
        // The distance clip is enlarged by half the ascent above and a full ascent below so labels
        // at the outer locations are not cut.
        int verticalEnlargement = fmVert.getAscent() / 2;
        Rectangle2D.Double enlargedRectangle = new Rectangle2D.Double(rettangoloContenutoEtichetteDistanze.x, rettangoloContenutoEtichetteDistanze.y - verticalEnlargement, rettangoloContenutoEtichetteDistanze.width, rettangoloContenutoEtichetteDistanze.height + 3 * verticalEnlargement);

        for (LocalitaOrarioGrafico log : listaLocalitaOrarioGrafico) {
            VisualizzazioneTipoDiLocalita vtdl = getVisualizzazioneTipoDiLocalita(log.localita.getTipo());

            // Locations without a permitted type or line style, or every location when lines are
            // hidden, get no line, km label or interdistance.
            if (vtdl == null || vtdl.getTipoLinea() == TipoLineaOrarioGrafico.NONE || modalitaNascondiStazioni.isNascondiLinee()) {
                continue;
            }

            //aggiusta la y
            double yCorretto = mapYCorretteLocalita.get(log.localita.getID());

            //posizione e disegna le strutture

            {
                Stroke st = g2d.getStroke();
                g2d.setStroke(vtdl.getTipoLinea().getStroke());
                // Horizontal line at the band's top across the content.
                g2d.drawLine((int) rettangoloContenutoRidimensionato.x, (int) yCorretto, (int) (rettangoloContenutoRidimensionato.x + rettangoloContenutoRidimensionato.width), (int) yCorretto);
                g2d.setStroke(st);
            }

            // The location graphic draws relative to the content's left edge at its line; the
            // translation is undone afterwards.
            g2d.translate((int) rettangoloContenutoRidimensionato.x, yCorretto);

            log.disegna(g2d, Defaults.TipoRappresentazione.STANDARD);
            g2d.translate(-(int) rettangoloContenutoRidimensionato.x, -yCorretto);


            g2d.setClip(enlargedRectangle);
            //disegna le km
            if (mostraKmPoints) {
                Integer kmPoint = getKmPointLocalita(log.localita.getID());

                FontMetrics fm = g2d.getFontMetrics();
                // Km points are in metres and shown in km with one decimal: 12345 gives "12.3".
                // A location without a km point (an arc without a line) gets no label.
                String str = kmPoint == null ? "" : decimalFormatDistanze.format(((double) kmPoint) / 1000.0);
                int strWidth = fm.stringWidth(str);

                // Right-aligned 4 pixels left of the content and centred on the line by half the
                // ascent.
                scriviStringa(g2d, str, (int) rettangoloContenutoRidimensionato.x - strWidth - 4, (int) yCorretto + fm.getAscent() / 2);

            } else {
                //disegna le distanze se richiesto
                if (mostraInterdistanze) {
                    //linee
                    g2d.setColor(COLORE_LINEE_INTERDISTANZE);
                    // Two 20-pixel markers at the top and bottom of the band.
                    g2d.drawLine((int) rettangoloContenutoRidimensionato.x - 20, (int) Math.round(yCorretto), (int) rettangoloContenutoRidimensionato.x, (int) Math.round(yCorretto));
                    double altezzaLog = log.getAltezzaTempoReale();
                    g2d.drawLine((int) rettangoloContenutoRidimensionato.x - 20, (int) Math.round(yCorretto + altezzaLog), (int) rettangoloContenutoRidimensionato.x, (int) Math.round(yCorretto + altezzaLog));

                    //testo
                    g2d.setColor(COLORE_STRUTTURA);
                    if (log != logPrecedente) {
                        FontMetrics fm = g2d.getFontMetrics();
                        // Distance in km between the previous visible location and this one,
                        // written halfway between their lines.
                        String str = decimalFormatDistanze.format(getInterdistanza(logPrecedente.localita.getID(), log.localita.getID()) / 1000.0);
                        int strWidth = fm.stringWidth(str);

                        double yInterdistanza = (mapYCorretteLocalita.get(logPrecedente.localita.getID()) + mapYCorretteLocalita.get(log.localita.getID())) / 2.0;
                        scriviStringa(g2d, str, (int) rettangoloContenutoRidimensionato.x - strWidth - 4, (int) yInterdistanza + fm.getAscent() / 2);
                    }
                }
            }
            g2d.setClip(rettangoloContenutoRidimensionato);
            logPrecedente = log;
        }

        // Trains are painted in descending collection name order, so smaller names end on top; a
        // train counts as hovered directly or through a multi-train element that contains it.
        if (disegnaPianificato) {
            for (List<TrenoOrarioGrafico> treni : treniPerCollezione.descendingMap().values()) {
                for (TrenoOrarioGrafico tog : treni) {
                    //colore di evidenziamento
                    boolean isHover = getOggettiHover().contains(tog);
                    if (!isHover) {
                        for (OggettoGrafico og : getOggettiHover()) {
                            if (og instanceof ElementoGraficoTreniMultipli elementoGraficoTreniMultipli && elementoGraficoTreniMultipli.getSetIdTreno().contains(tog.idTreno))
                                isHover = true;
                        }
                    }

                    boolean isSelezionato = getOggettiSelezionati().contains(tog);

                    tog.disegna(g2d, isSelezionato ? Defaults.TipoRappresentazione.SELEZIONATO : (isHover ? Defaults.TipoRappresentazione.EVIDENZIATO : Defaults.TipoRappresentazione.STANDARD));
                }
            }
            g2d.setClip(clip);
            g2d.setTransform(trasformataIniziale);
        }

        // disegna le etichette treno
        Shape lastClip = g2d.getClip();
        if (disegnaPianificato) {

            g2d.setClip(rettangoloContenutoOriginale);
            g2d.setTransform(trasformataIniziale);
            // Every descriptor with a position gets its label placed, angle zero in horizontal
            // mode; labels are painted here only in always-visible mode and left to the overlay in
            // on-hover mode.
            if (visualizzazioneEtichettaTreno.isVisibile())
                for (Map.Entry<String, Point2D.Double> e : mapDescrittorePosizioniEtichetteTreni.entrySet()) {
                    EtichettaTrenoOrarioGrafico etog = mapDescrittoreEtichetta.get(e.getKey());
                    preparaEtichettaTreno(g2d, etog, posizioneEtichettaTreno.equals(PosizioneEtichettaTreno.ORIZZONTALE) ? 0 : mapDescrittoreAngoliEtichetteTreni.get(e.getKey()), e.getValue());
                    if (etog != null && etog.isVisibile() && visualizzazioneEtichettaTreno.isSempre())
                        etog.disegna(g2d, Defaults.TipoRappresentazione.STANDARD);
                }
        }

        g2d.setClip(lastClip);
        // Extension hook, called with the clip in place before the label block.
        disegnaAllaFine(g2d, mapYCorretteLocalita);

        // Restores clip and colour and leaves the graphics with the layer's own transform.
        g2d.setClip(clip);
        g2d.setColor(c);
        g2d.setTransform(at);
    }

    /**
     * Loads a station's matrices once per location, caching null results as well;
     * aggiornaMatriciStazione clears the cache.
     */
    private MatriciStazione getMatriciStazione(int idLocalita) {
        if (!mapMatriciStazione.containsKey(idLocalita)) {
            mapMatriciStazione.put(idLocalita, interfacciaOrario.getInfrastruttura().getMatriciStazione(idLocalita));
        }
        return mapMatriciStazione.get(idLocalita);
    }

    /**
     * Collection description used as grouping key; trains without collection data share the empty
     * name, which sorts first.
     */
    private String getNomeCollezioneTreno(IDTreno idTreno) {
        Integer idCollezioneTreno = interfacciaTreni.getCollezioneTreno(idTreno);
        DatiCollezione datiCollezione = interfacciaOrario.getRotabili().mapCollezioni().get(idCollezioneTreno);
        if (datiCollezione != null) {
            return datiCollezione.descrizione;
        }
        return "";
    }

    /**
     * Selector position: midpoint of arrival and departure, moved onto the track line (capped at
     * the band bottom) only when the station is expanded over 1 pixel, the track is permitted and
     * all four coordinates exist.
     */
    private Point2D.Double calculatePosizioneSelettoreLocalita(DatiPercorso dp, Integer idBinario, Double xArrivo, Double yArrivo, Double xPartenza, Double yPartenza, Map<Integer, Double> mapYCorretteLocalita, Point2D pCorrettoArrivo, Point2D pCorrettoPartenza) {
        if (!(mapLocalitaOrarioGrafico.get(dp.idLocalita).getAltezzaTempoReale() > 1) || idBinario == null || !isBinarioPermesso(idBinario) || xArrivo == null || yArrivo == null || xPartenza == null || yPartenza == null) {
            return new Point2D.Double((pCorrettoArrivo.getX() + pCorrettoPartenza.getX()) / 2, (pCorrettoArrivo.getY() + pCorrettoPartenza.getY()) / 2);
        } else {
            double yCorrettaLocalita = mapYCorretteLocalita.get(dp.idLocalita);
            double altezzaTempoReale = mapLocalitaOrarioGrafico.get(dp.idLocalita).getAltezzaTempoReale();
            return new Point2D.Double((pCorrettoArrivo.getX() + pCorrettoPartenza.getX()) / 2, Math.min(getYCorrettoBinario(mapYCorretteLocalita, dp.idLocalita, idBinario), yCorrettaLocalita + altezzaTempoReale));
        }
    }

    public PosizioneEtichettaTreno getPosizioneEtichettaTreno() {
        return posizioneEtichettaTreno;
    }

    public void setPosizioneEtichettaTreno(PosizioneEtichettaTreno posizioneEtichettaTreno) {
        this.posizioneEtichettaTreno = posizioneEtichettaTreno;
    }

    public VisualizzazioneEtichettaTreno getVisualizzazioneEtichettaTreno() {
        return visualizzazioneEtichettaTreno;
    }

    public void setVisualizzazioneEtichettaTreno(VisualizzazioneEtichettaTreno visualizzazioneEtichettaTreno) {
        this.visualizzazioneEtichettaTreno = visualizzazioneEtichettaTreno;
    }

    /**
     * Only the minutes of the time, wrapped to the day: 30900 gives 30900 mod 3600 = 2100 seconds,
     * so 35.
     */
    private String formatOra(int secondi) {
        secondi = secondi % 86400;
        return df.format((secondi % 3600) / 60);
    }

    /**
     * Builds a colour from three random channels in 0..255, so each call returns a new colour.
     */
    private Color getColoreDatiPercorso(DatiPercorso dp) {
        return new Color((int) (256 * Math.random()), (int) (256 * Math.random()), (int) (256 * Math.random()));
    }

    /**
     * Moves the selected trains later by shift: single trains through the train service and family
     * members through their families, each group in its own try, so a rejected group leaves the
     * other applied. Selectors are cleared since their positions no longer match; errors are shown
     * in a message dialog.
     */
    @Override
    public void traslaOggettiADestra() {
        Set<IDTreno> treni = new HashSet<>();
        Set<Integer> famiglie = new HashSet<>();
        for (OggettoGrafico og : getOggettiSelezionati()) {
            if (og instanceof TrenoOrarioGrafico) {
                TrenoOrarioGrafico tog = (TrenoOrarioGrafico) og;
                if (tog.idTreno.isTrenoSingolo()) {
                    treni.add(tog.idTreno);
                } else {
                    famiglie.add(tog.idTreno.getIDFamiglia());
                }
            }
        }
        if (!treni.isEmpty()) {
            try {
                interfacciaOrario.getTreni().traslaOrari(treni, shift);
                for (OggettoGrafico og : getOggettiSelezionati()) {
                    if (og instanceof TrenoOrarioGrafico) {
                        TrenoOrarioGrafico tog = (TrenoOrarioGrafico) og;
                        tog.selettoriArchi.clear();
                        tog.selettoriLocalita.clear();
                    }
                }
            } catch (VincoloOrarioException | PermessiException ex) {
                TrenoOptionPane.showMessageDialog(pannelloGrafico, ex.getMessage(), "", 2);
            }
        }
        if (!famiglie.isEmpty()) {
            try {
                interfacciaOrario.getFamiglie().traslaOrari(famiglie, shift);
                for (OggettoGrafico og : getOggettiSelezionati()) {
                    if (og instanceof TrenoOrarioGrafico) {
                        TrenoOrarioGrafico tog = (TrenoOrarioGrafico) og;
                        tog.selettoriArchi.clear();
                        tog.selettoriLocalita.clear();
                    }
                }
            } catch (VincoloOrarioException | PermessiException ex) {
                TrenoOptionPane.showMessageDialog(pannelloGrafico, ex.getMessage(), "", 2);
            }
        }
    }

    /**
     * Same as traslaOggettiADestra with the shift negated.
     */
    @Override
    public void traslaOggettiASinistra() {
        Set<IDTreno> treni = new HashSet<>();
        Set<Integer> famiglie = new HashSet<>();
        for (OggettoGrafico og : getOggettiSelezionati()) {
            if (og instanceof TrenoOrarioGrafico) {
                TrenoOrarioGrafico tog = (TrenoOrarioGrafico) og;
                if (tog.idTreno.isTrenoSingolo()) {
                    treni.add(tog.idTreno);
                } else {
                    famiglie.add(tog.idTreno.getIDFamiglia());
                }
            }
        }
        if (!treni.isEmpty()) {
            try {
                interfacciaOrario.getTreni().traslaOrari(treni, -shift);
                for (OggettoGrafico og : getOggettiSelezionati()) {
                    if (og instanceof TrenoOrarioGrafico) {
                        TrenoOrarioGrafico tog = (TrenoOrarioGrafico) og;
                        tog.selettoriArchi.clear();
                        tog.selettoriLocalita.clear();
                    }
                }
            } catch (VincoloOrarioException | PermessiException ex) {
                TrenoOptionPane.showMessageDialog(pannelloGrafico, ex.getMessage(), "", 2);
            }
        }
        if (!famiglie.isEmpty()) {
            try {
                interfacciaOrario.getFamiglie().traslaOrari(famiglie, -shift);
                for (OggettoGrafico og : getOggettiSelezionati()) {
                    if (og instanceof TrenoOrarioGrafico) {
                        TrenoOrarioGrafico tog = (TrenoOrarioGrafico) og;
                        tog.selettoriArchi.clear();
                        tog.selettoriLocalita.clear();
                    }
                }
            } catch (VincoloOrarioException | PermessiException ex) {
                TrenoOptionPane.showMessageDialog(pannelloGrafico, ex.getMessage(), "", 2);
            }
        }

    }

    /**
     * Key for a train's path and label in one paint: the id's text, a colon and the starting day.
     */
    protected String getDescrittoreIDTrenoGiornata(DatiPercorso dp) {
        return dp.idTreno.toString() + ":" + dp.giornataInizio;
    }

    /**
     * Whether the path enters the band at its top: a direct entering arc comes from above, an
     * inverse one from below. For an entering arc outside the corridor the side follows the exit
     * arc: the same side when both arcs sit on the same station side, the opposite otherwise. The
     * call into isArcoUscenteSopra returns at once because the exit arc is in the corridor.
     */
    private boolean isArcoEntranteSopra(DatiPercorso dp) {
        if (listaArchiDiretti.contains(dp.idArcoEntrante)) {
            return true;
        } else {
            if (listaArchiInversi.contains(dp.idArcoEntrante)) {
                return false;
            } else {

                if (mapLocalitaArchiLocalita == null) {
                    ricalcolaMapLayoutCompleti();
                }
                if (dp.idArcoUscente == null) {
                    // A row with no corridor arc to derive the side from cannot be placed and
                    // raises IllegalArgumentException.
                    throw new IllegalArgumentException("caso non contemplato: arco entrante non appartenente al corridoio e arco uscente nullo");
                } else {
                    if (listaArchiInversi.contains(dp.idArcoUscente) || listaArchiDiretti.contains(dp.idArcoUscente)) {//arco uscente di corridoio
                        //calcolo se l'arco uscente è sotto o sopra e ne deduco la posizione dell'entrante
                        DatiLocalita dl = interfacciaOrario.getInfrastruttura().mapLocalita().get(dp.idLocalita);
                        IDatiTipoDiLocalita tipo = dl.getTipo();
                        if (tipo.isStazione()) {
                            Map<Integer, DatiArcoLocalita> archiLocalita = mapLocalitaArchiLocalita.getOrDefault(dp.idLocalita, new HashMap<>());
                            if (archiLocalita.containsKey(dp.idArcoEntrante) && archiLocalita.containsKey(dp.idArcoUscente)) {
                                DatiArcoLocalita.LatoStazione latoEntrante = archiLocalita.get(dp.idArcoEntrante).lato;
                                DatiArcoLocalita.LatoStazione latoUscente = archiLocalita.get(dp.idArcoUscente).lato;
                                if (latoEntrante == latoUscente) {//se arrivo e partenza sono dallo stesso lato, anche la linea dovrà essere dallo stesso lato
                                    return isArcoUscenteSopra(dp);
                                } else {
                                    return !isArcoUscenteSopra(dp);
                                }
                            } else {//in teoria non dovrebbe mai succedere
                                return !isArcoUscenteSopra(dp);
                            }
                        } else {//non è stazione, non valgono regole speciali
                            return !isArcoUscenteSopra(dp);
                        }

                    } else {//nemmeno l'arco uscente appartiene al corridoio
                        throw new IllegalArgumentException("caso non contemplato: arco entrante e arco uscente non appartenenti al corridoio");
                    }
                }
            }
        }
    }

    /**
     * Start y of an arc in pixels: a direct arc leaves from the bottom of its origin band, an
     * inverse one from the top; an origin at y 200 with height 40 gives 240 and 200.
     */
    protected Double getYCorrettoProvenienzaArco(Map<Integer, Double> mapYCorretteLocalita, int idArco) {
        DatiArco da = mapArchi.get(idArco);
        if (listaArchiDiretti.contains(idArco)) {
            return mapYCorretteLocalita.get(da.idLocalitaProvenienza) + mapLocalitaOrarioGrafico.get(da.idLocalitaProvenienza).getAltezzaTempoReale();
        } else {
            return mapYCorretteLocalita.get(da.idLocalitaProvenienza);
        }
    }

    /**
     * End y of an arc: top of the destination band for direct arcs, bottom for inverse ones; null
     * when the arc or its destination is unknown or outside the corridor.
     */
    protected Double getYCorrettoDestinazioneArco(Map<Integer, Double> mapYCorretteLocalita, int idArco) {
        if (!mapArchi.containsKey(idArco)) {
            return null;
        }
        DatiArco da = mapArchi.get(idArco);
        if (!mapYCorretteLocalita.containsKey(da.idLocalitaDestinazione) || !mapLocalitaOrarioGrafico.containsKey(da.idLocalitaDestinazione)) {
            return null;
        }
        if (listaArchiDiretti.contains(idArco)) {
            return mapYCorretteLocalita.get(da.idLocalitaDestinazione);
        } else {
            return mapYCorretteLocalita.get(da.idLocalitaDestinazione) + mapLocalitaOrarioGrafico.get(da.idLocalitaDestinazione).getAltezzaTempoReale();
        }
    }

    /**
     * Whether the path leaves the band from its top: an inverse exit arc goes up and a direct one
     * down; an exit arc outside the corridor mirrors the rule of isArcoEntranteSopra.
     */
    private boolean isArcoUscenteSopra(DatiPercorso dp) {
        if (listaArchiInversi.contains(dp.idArcoUscente)) {
            return true;
        } else {
            if (listaArchiDiretti.contains(dp.idArcoUscente)) {
                return false;
            } else {
                //l'arco uscente non appartiene al corridoio
                if (mapLocalitaArchiLocalita == null) {
                    ricalcolaMapLayoutCompleti();
                }
                if (dp.idArcoEntrante == null) {
                    throw new IllegalArgumentException("caso non contemplato: arco uscente non appartenente al corridoio e arco entrante nullo");
                } else {
                    if (listaArchiInversi.contains(dp.idArcoEntrante) || listaArchiDiretti.contains(dp.idArcoEntrante)) {
                        //calcolo se l'arco entrante è sotto o sopra e ne deduco la posizione dell'uscente
                        DatiLocalita dl = interfacciaOrario.getInfrastruttura().mapLocalita().get(dp.idLocalita);
                        IDatiTipoDiLocalita tipo = dl.getTipo();
                        if (tipo.isStazione()) {
                            Map<Integer, DatiArcoLocalita> archiLocalita = mapLocalitaArchiLocalita.getOrDefault(dp.idLocalita, new HashMap<>());
                            if (archiLocalita.containsKey(dp.idArcoEntrante) && archiLocalita.containsKey(dp.idArcoUscente)) {
                                DatiArcoLocalita.LatoStazione latoEntrante = archiLocalita.get(dp.idArcoEntrante).lato;
                                DatiArcoLocalita.LatoStazione latoUscente = archiLocalita.get(dp.idArcoUscente).lato;
                                if (latoEntrante == latoUscente) {//se arrivo e partenza sono dallo stesso lato, anche la linea dovrà essere dallo stesso lato
                                    return isArcoEntranteSopra(dp);
                                } else {
                                    return !isArcoEntranteSopra(dp);
                                }
                            } else {//in teoria non dovrebbe mai succedere
                                return !isArcoEntranteSopra(dp);
                            }
                        } else {//non è stazione, non valgono regole speciali
                            return !isArcoEntranteSopra(dp);
                        }

                    } else {//nemmeno l'arco entrante appartiene al corridoio
                        throw new IllegalArgumentException("caso non contemplato: arco entrante e arco uscente non appartenenti al corridoio");
                    }
                }
            }
        }
    }

    /**
     * Departure y is the band top or bottom, or null without an exit arc, as at a final stop.
     */
    private Double getYCorrettoPartenzaLocalita(Map<Integer, Double> mapYCorretteLocalita, DatiPercorso dp) {
        return dp.idArcoUscente != null ? mapYCorretteLocalita.get(dp.idLocalita) + (isArcoUscenteSopra(dp) ? 0 : mapLocalitaOrarioGrafico.get(dp.idLocalita).getAltezzaTempoReale()) : null;
    }

    /**
     * Arrival y likewise, null without an entering arc, as at a first stop.
     */
    private Double getYCorrettoArrivoLocalita(Map<Integer, Double> mapYCorretteLocalita, DatiPercorso dp) {
        return dp.idArcoEntrante != null ? mapYCorretteLocalita.get(dp.idLocalita) + (isArcoEntranteSopra(dp) ? 0 : mapLocalitaOrarioGrafico.get(dp.idLocalita).getAltezzaTempoReale()) : null;
    }

    /**
     * Model x of the departure, null without a departure time; the arrival version follows the
     * same rule.
     */
    private Double getXPartenzaLocalita(DatiPercorso dp) {
        return dp.oraPartenza != null ? getXSecondo(dp.oraPartenza) : null;
    }

    private Double getXArrivoLocalita(DatiPercorso dp) {
        return dp.oraArrivo != null ? getXSecondo(dp.oraArrivo) : null;
    }

    /**
     * Stops the animation timer and unsubscribes from train events.
     */
    @Override
    public void close() {
        if (animator != null) {
            animator.close();
        }
        pannelloGrafico.trenoBase.trenoMain.rimuoviEvento(this);
    }

    /**
     * Clears the base selection; only if trains were selected does it replace the set with a new
     * empty one and announce it, unless announcements are suppressed.
     */
    @Override
    public void clearOggettiSelezionati() {
        super.clearOggettiSelezionati();
        if (treniSelezionati.isEmpty()) {
            return;
        }
        treniSelezionati = new HashSet<>();
        if (!disabilitaEventoSelezione) {
            pannelloGrafico.trenoBase.trenoMain.callEvent(SelezioneTrenoEvent.class, treniSelezionati);
        }
    }

    /**
     * Database id of a train; null means it cannot be opened, and the click handlers then return
     * false.
     */
    private IDTreno getIDTrenoNonDaFile(IDTreno idTreno) {
        return interfacciaTreni.getIDTrenoDB(idTreno);
    }

    /**
     * Double click priority: a station label opens its placements; an arc or location selector
     * opens the train or family editor on the passage; otherwise, in a second pass, a hovered
     * train opens its editor. Editors already registered are reused, shown and brought to front.
     */
    @Override
    public boolean doppioClick(MouseEvent evt) {
        if (!getOggettiHover().isEmpty()) {
            for (OggettoGrafico og : getOggettiHover()) {
                if (og instanceof EtichettaLocalitaOrarioGrafico) {
                    EtichettaLocalitaOrarioGrafico elog = (EtichettaLocalitaOrarioGrafico) og;
                    IDatiTipoDiLocalita tipo = elog.localita.getTipo();
                    if (tipo.isStazione()) {
                        layerOrarioGrafico.orarioGraficoBase.apriPiazzamenti(elog.localita);
                        return true;
                    }
                }
                if (og instanceof SelettoreArcoOrarioGrafico) {
                    SelettoreArcoOrarioGrafico s = (SelettoreArcoOrarioGrafico) og;
                    IDTreno idTreno = getIDTrenoNonDaFile(s.dpPrec.idTreno);
                    if (idTreno == null) {
                        return false;
                    }
                    if (idTreno.isTrenoSingolo()) {
                        int passaggio = s.dpPrec.passaggio;
                        EditorOrarioTreno eo = pannelloGrafico.trenoBase.getFinestraOrarioTreno(idTreno);
                        if (eo == null) {
                            eo = new EditorOrarioTreno(idTreno, pannelloGrafico.trenoBase, layerOrarioGrafico.layerContenuto.getTipoCodice());
                            pannelloGrafico.trenoBase.aggiungiFinestraOrarioTreno(idTreno, eo);
                        }
                        eo.selectPassaggio(passaggio);
                        eo.setVisible(true);
                        eo.toFront();
                        eo.setState(JFrame.NORMAL);
                    } else {
                        // For a family member without a progressive the arc's following row gives
                        // the passage, otherwise its preceding row; the passage is then converted
                        // to the family's numbering.
                        int passaggio = idTreno.getProgressivaTrenoFamiglia() == null ? s.dpSucc.passaggio : s.dpPrec.passaggio;
                        //ora converto:
                        passaggio = interfacciaOrario.getTreni().getPassaggioFamigliaDaPassaggioTreno(idTreno, passaggio);
                        EditorOrarioFamiglia eo = pannelloGrafico.trenoBase.getFinestraOrarioFamiglia(idTreno.getIDFamiglia());
                        if (eo == null) {
                            eo = new EditorOrarioFamiglia(idTreno.getIDFamiglia(), null, pannelloGrafico.trenoBase, layerOrarioGrafico.layerContenuto.getTipoCodice());
                            pannelloGrafico.trenoBase.aggiungiFinestraOrarioFamiglia(idTreno.getIDFamiglia(), eo);
                        }
                        eo.setTrenoVisualizzato(idTreno);
                        eo.selectPassaggio(passaggio);
                        eo.setVisible(true);
                        eo.toFront();
                        eo.setState(JFrame.NORMAL);
                    }
                    return true;
                } else if (og instanceof SelettoreLocalitaOrarioGrafico) {
                    SelettoreLocalitaOrarioGrafico sel = (SelettoreLocalitaOrarioGrafico) og;
                    IDTreno idTreno = getIDTrenoNonDaFile(sel.dp.idTreno);
                    if (idTreno == null) {
                        return false;
                    }
                    if (idTreno.isTrenoSingolo()) {
                        int passaggio = sel.dp.passaggio;
                        EditorOrarioTreno eo = pannelloGrafico.trenoBase.getFinestraOrarioTreno(idTreno);
                        if (eo == null) {
                            eo = new EditorOrarioTreno(idTreno, pannelloGrafico.trenoBase, layerOrarioGrafico.layerContenuto.getTipoCodice());
                            pannelloGrafico.trenoBase.aggiungiFinestraOrarioTreno(idTreno, eo);
                        }
                        eo.selectPassaggio(passaggio);
                        eo.setVisible(true);
                        eo.toFront();
                        eo.setState(JFrame.NORMAL);
                    } else {
                        int passaggio = sel.dp.passaggio;
                        //ora converto:
                        passaggio = interfacciaOrario.getTreni().getPassaggioFamigliaDaPassaggioTreno(idTreno, passaggio);
                        EditorOrarioFamiglia eo = pannelloGrafico.trenoBase.getFinestraOrarioFamiglia(idTreno.getIDFamiglia());
                        if (eo == null) {
                            eo = new EditorOrarioFamiglia(idTreno.getIDFamiglia(), null, pannelloGrafico.trenoBase, layerOrarioGrafico.layerContenuto.getTipoCodice());
                            pannelloGrafico.trenoBase.aggiungiFinestraOrarioFamiglia(idTreno.getIDFamiglia(), eo);
                        }
                        eo.setTrenoVisualizzato(idTreno);
                        eo.selectPassaggio(passaggio);
                        eo.setVisible(true);
                        eo.toFront();
                        eo.setState(JFrame.NORMAL);
                    }
                    return true;
                }
            }
            for (OggettoGrafico og : getOggettiHover()) {
                if (og instanceof TrenoOrarioGrafico) {
                    TrenoOrarioGrafico t = (TrenoOrarioGrafico) og;
                    IDTreno idTreno = getIDTrenoNonDaFile(t.idTreno);
                    if (idTreno == null) {
                        return false;
                    }
                    if (idTreno.isTrenoSingolo()) {
                        EditorOrarioTreno eo = pannelloGrafico.trenoBase.getFinestraOrarioTreno(idTreno);
                        if (eo == null) {
                            eo = new EditorOrarioTreno(idTreno, pannelloGrafico.trenoBase, layerOrarioGrafico.layerContenuto.getTipoCodice());
                            pannelloGrafico.trenoBase.aggiungiFinestraOrarioTreno(idTreno, eo);
                        }
                        eo.setVisible(true);
                        eo.toFront();
                        eo.setState(JFrame.NORMAL);
                    } else {
                        EditorOrarioFamiglia eo = pannelloGrafico.trenoBase.getFinestraOrarioFamiglia(idTreno.getIDFamiglia());
                        if (eo == null) {
                            eo = new EditorOrarioFamiglia(idTreno.getIDFamiglia(), null, pannelloGrafico.trenoBase, layerOrarioGrafico.layerContenuto.getTipoCodice());
                            pannelloGrafico.trenoBase.aggiungiFinestraOrarioFamiglia(idTreno.getIDFamiglia(), eo);
                        }
                        eo.setTrenoVisualizzato(idTreno);
                        eo.setVisible(true);
                        eo.toFront();
                        eo.setState(JFrame.NORMAL);
                    }
                    return true;
                }
            }
        }
        return super.doppioClick(evt);
    }

    /**
     * A left click on a station label toggles its collapsed state and animates its height to 0 or
     * to its full height; the previous animator is stopped only when it drives the same station.
     */
    @Override
    public boolean clickSinistro(MouseEvent evt) {
        for (OggettoGrafico og : getOggettiHover()) {
            if (og instanceof EtichettaLocalitaOrarioGrafico) {
                EtichettaLocalitaOrarioGrafico elog =
                        (EtichettaLocalitaOrarioGrafico) og;
                LocalitaOrarioGrafico log =
                        mapLocalitaOrarioGrafico.get(
                        elog.localita.getID());
                if (elog.localita.getTipo().isStazione()) {
                    log.setCollapsed(!log.isCollapsed());
                    localitaOrarioGraficoAnimata = log;
                    if (animator != null
                            && animator.log.localita.getID() == elog.localita.getID()) {
                        animator.close();
                    }
                    animator = new Animator(localitaOrarioGraficoAnimata);
                    animator.avvia(log.isCollapsed() ? 0 : localitaOrarioGraficoAnimata.getAltezzaMassima());
                    // Pan limits depend on the diagram height, so they are refreshed at once.
                    aggiornaTraslazioneMassimaEMinima(rettangoloContenuto);
                    return true;
                }
            }
        }
        return super.clickSinistro(evt);
    }

    /**
     * Right click picks one hovered object: with shift, a location selector for a stop other than
     * a plain arrival or departure, or an arc selector, wins at once; otherwise the first object
     * is taken, a label overrides it and a train overrides anything but a label. Labels and trains
     * open popup menus at the cursor; selectors open the stop or running time editor.
     */
    @Override
    public boolean clickDestro(MouseEvent evt) {
        if (!getOggettiHover().isEmpty()) {
            OggettoGrafico og = null;
            for (OggettoGrafico ogTemp : getOggettiHover()) {
                if (ogTemp instanceof SelettoreLocalitaOrarioGrafico) {
                    if (!pannelloGrafico.isShiftDown()) {
                        continue;
                    }
                    SelettoreLocalitaOrarioGrafico sel =
                            (SelettoreLocalitaOrarioGrafico) ogTemp;
                    if (sel.dp.tipoPassaggio == TipoPassaggio.ARRIVO
                            || sel.dp.tipoPassaggio == TipoPassaggio.PARTENZA) {
                        continue;
                    }
                    og = ogTemp;
                } else if (ogTemp instanceof SelettoreArcoOrarioGrafico) {
                    if (!pannelloGrafico.isShiftDown()) {
                        continue;
                    }
                    og = ogTemp;
                } else if (og == null) {
                    og = ogTemp;
                    if (ogTemp instanceof SelettoreLocalitaOrarioGrafico) {
                        break;
                    }
                    continue;
                } else {
                    if (ogTemp instanceof EtichettaLocalitaOrarioGrafico) {
                        og = ogTemp;
                    } else if (ogTemp instanceof TrenoOrarioGrafico
                            && !(og instanceof EtichettaLocalitaOrarioGrafico)) {
                        og = ogTemp;
                    }
                    continue;
                }
                break;
            }
            pannelloGrafico.shiftUp();
            if (og instanceof EtichettaLocalitaOrarioGrafico) {
                EtichettaLocalitaOrarioGrafico elog = ((EtichettaLocalitaOrarioGrafico) og);
                JPopupMenu menu =
                        layerOrarioGrafico.orarioGraficoBase.getMenuLocalita(
                        elog.localita);
                if (menu != null) {
                    menu.show(layerOrarioGrafico.orarioGraficoBase,
                            (int) getPosizioneHoverCursore().x,
                            (int) getPosizioneHoverCursore().y);
                    return true;
                }
            } else if (og instanceof TrenoOrarioGrafico) {
                TrenoOrarioGrafico tog = (TrenoOrarioGrafico) og;
                JPopupMenu menu =
                        layerOrarioGrafico.orarioGraficoBase.getMenuTreno(
                        tog.idTreno);
                if (menu != null) {
                    menu.show(layerOrarioGrafico.orarioGraficoBase,
                            (int) getPosizioneHoverCursore().x,
                            (int) getPosizioneHoverCursore().y);
                    return true;
                }
            } else if (og instanceof SelettoreLocalitaOrarioGrafico) {
                SelettoreLocalitaOrarioGrafico sel =
                        (SelettoreLocalitaOrarioGrafico) og;
                // Family stops locked by symmetry cannot be edited.
                if (!sel.dp.idTreno.isTrenoSingolo()
                        && isPassaggioFamigliaNonEditabile(sel.dp.idTreno.getIDFamiglia(),
                        sel.dp.passaggio)) {
                    return false;
                }
                // An interpolated time needs confirmation; any dialog answer other than 11 cancels
                // the edit.
                if (interfacciaOrario.getTreni().
                        getPercorso(sel.dp.idTreno).
                        get(sel.dp.passaggio - 1).orarioInterpolato) {
                    if (TrenoOptionPane.showConfirmDialog(pannelloGrafico,
                            layerOrarioGrafico.orarioGraficoBase.testi.
                            getString("LayerContenutoOrarioGrafico.togliereInterpolazione"),
                            layerOrarioGrafico.orarioGraficoBase.testi.
                            getString("LayerContenutoOrarioGrafico.warningInterpolato"),
                            10) != 11) {
                        return false;
                    }
                }
                GraphicalStopTimeEditor gste =
                        new GraphicalStopTimeEditor(
                        pannelloGrafico.trenoBase, sel.dp.idTreno,
                        sel.dp.passaggio, tipoCodice);
                gste.setVisible(true);

                return true;
            } else if (og instanceof SelettoreArcoOrarioGrafico) {
                SelettoreArcoOrarioGrafico sel =
                        (SelettoreArcoOrarioGrafico) og;
                // An arc of a family member is locked when either of its end stops is.
                if (!sel.dpPrec.idTreno.isTrenoSingolo()
                        && (isPassaggioFamigliaNonEditabile(sel.dpPrec.idTreno.getIDFamiglia(),
                        sel.dpPrec.passaggio)
                        || isPassaggioFamigliaNonEditabile(sel.dpSucc.idTreno.getIDFamiglia(),
                                sel.dpSucc.passaggio))) {
                    return false;
                }
                GraphicalRunningTimeEditor grte =
                        new GraphicalRunningTimeEditor(
                        pannelloGrafico.trenoBase, sel.dpPrec.idTreno,
                        sel.dpPrec.passaggio, tipoCodice);
                grte.setVisible(true);
                return true;
            }
        }
        return super.clickDestro(evt);
    }

    /**
     * A family passage is locked when symmetry progressives lie both before and after it: with {2,
     * 8}, passage 5 is locked and 9 is not. The lock is reported in an error dialog as a side
     * effect.
     */
    private boolean isPassaggioFamigliaNonEditabile(int idFamiglia, int passaggio) {
        Set<Integer> progressiveSimmetria
                = interfacciaOrario.getFamiglie().getProgressiveSimmetria(idFamiglia);
        if (!progressiveSimmetria.isEmpty()) {
            boolean before = false;
            boolean after = false;
            for (int progressiva : progressiveSimmetria) {
                if (progressiva < passaggio) {
                    before = true;
                } else if (progressiva > passaggio) {
                    after = true;
                }
            }
            if (before && after) {
                TrenoOptionPane.showMessageDialog(pannelloGrafico,
                        layerOrarioGrafico.orarioGraficoBase.testi.
                        getString("LayerContenutoOrarioGrafico.lockedTimetable"),
                        layerOrarioGrafico.orarioGraficoBase.testi.
                        getString("LayerContenutoOrarioGrafico.error"),
                        2);
                return true;
            }
        }
        return false;
    }

    /**
     * Overlays hovered objects as highlighted and selected ones as selected, in the initial
     * transform; train paths are clipped to the content, and in on-hover label mode the labels of
     * all the train's descriptors are drawn as well.
     */
    @Override
    public void disegnaOggettiHoverOSelezionati(Graphics2D g2d) {
        Shape clip = g2d.getClip();
        Rectangle2D.Double rettangoloContenutoOriginale = rettangoloContenuto;
        Rectangle2D.Double rettangoloContenutoRidimensionato =
                new Rectangle2D.Double(
                rettangoloContenutoOriginale.x + 1,
                rettangoloContenutoOriginale.y + 1,
                rettangoloContenutoOriginale.width - 2,
                rettangoloContenutoOriginale.height - 2);
        AffineTransform at = g2d.getTransform();
        AffineTransform trasformataIniziale = pannelloGrafico.getTrasformataIniziale();
        g2d.setTransform(trasformataIniziale);
        for (OggettoGrafico og : getOggettiHover()) {
            if (og instanceof TrenoOrarioGrafico) {
                if (!disegnaPianificato) {
                    continue;
                }
                g2d.setClip(rettangoloContenutoRidimensionato);
            }
            if (!(og instanceof EtichettaTrenoOrarioGraficoCircolato)) {
                og.disegna(g2d, Defaults.TipoRappresentazione.EVIDENZIATO);
            }
            if (og instanceof TrenoOrarioGrafico) {
                g2d.setClip(clip);
                TrenoOrarioGrafico tog = (TrenoOrarioGrafico) og;
                if (mapTrenoDescrittori.containsKey(tog.idTreno)) {
                    for (String descrittore : mapTrenoDescrittori.get(tog.idTreno)) {
                        EtichettaTrenoOrarioGrafico etog = mapDescrittoreEtichetta.get(descrittore);
                        if (visualizzazioneEtichettaTreno.isOnMouseOver() && etog != null && etog.isVisibile()) {
                            etog.disegna(g2d, Defaults.TipoRappresentazione.EVIDENZIATO_INDIRETTAMENTE);
                        }
                    }
                } else {
                    System.out.println("mapTrenoDescrittori non contiene il treno in hover!");
                }
            }
        }
        for (OggettoGrafico og : getOggettiSelezionati()) {
            if (og instanceof TrenoOrarioGrafico) {
                if (!disegnaPianificato) {
                    continue;
                }
                g2d.setClip(rettangoloContenutoRidimensionato);
            }
            if (!(og instanceof EtichettaTrenoOrarioGraficoCircolato)) {
                og.disegna(g2d, Defaults.TipoRappresentazione.SELEZIONATO);
            }
            if (og instanceof TrenoOrarioGrafico) {
                g2d.setClip(clip);
                TrenoOrarioGrafico tog = (TrenoOrarioGrafico) og;
                if (visualizzazioneEtichettaTreno.isOnMouseOver()) {
                    Set<String> ss = mapTrenoDescrittori.get(tog.idTreno);
                    if (ss != null) {
                        for (String descrittore : ss) {
                            EtichettaTrenoOrarioGrafico etog = mapDescrittoreEtichetta.get(descrittore);
                            if (etog != null && etog.isVisibile()) {
                                etog.disegna(g2d, Defaults.TipoRappresentazione.SELEZIONATO_INDIRETTAMENTE);
                            }
                        }
                    }
                }
            }
        }
        g2d.setTransform(at);
        g2d.setClip(clip);
    }

    /**
     * Hit test in priority order, each stage returning at its first hit: location labels, then
     * train labels in on-hover mode (yielding their train), then inside the content each train's
     * selectors, which collect along with their train, and its path.
     */
    @Override
    public Collection<OggettoGrafico> updateOggettiHover() {
        Collection<OggettoGrafico> c = new HashSet<OggettoGrafico>();
        for (LocalitaOrarioGrafico log : mapLocalitaOrarioGrafico.values()) {
            if (!modalitaNascondiStazioni.isNascondiEtichette()) {
                if (getVisualizzazioneTipoDiLocalita(log.localita.getTipo()) != null
                        && log.etichettaLocalitaOrarioGrafico.contienePunto(
                        getPosizioneHoverCursore(), false)) {
                    c.add(log.etichettaLocalitaOrarioGrafico);
                    setOggettiHover(c);
                    return c;
                }
            }
        }
        if (visualizzazioneEtichettaTreno.isOnMouseOver()) {
            for (EtichettaTrenoOrarioGrafico etog : mapDescrittoreEtichetta.values()) {
                if (etog.contienePunto(getPosizioneHoverCursore(), false)) {
                    c.add(mapTrenoOrarioGrafico.get(etog.idTreno));
                    setOggettiHover(c);
                    return c;
                }
            }
        }
        if (rettangoloContenuto != null && rettangoloContenuto.contains(getPosizioneHoverCursore())) {
            // Ascending collection order matches the descending paint order, so the train drawn on
            // top is tested first.
            for (List<TrenoOrarioGrafico> treni : treniPerCollezione.values()) {
                for (TrenoOrarioGrafico tog : treni) {
                    for (SelettoreLocalitaOrarioGrafico s : tog.selettoriLocalita.values()) {
                        if (s.contienePunto(getPosizioneHoverCursore(), false)) {
                            c.add(s);
                            c.add(tog);
                        }
                    }
                    for (SelettoreArcoOrarioGrafico s : tog.selettoriArchi.values()) {
                        if (s.contienePunto(getPosizioneHoverCursore(), false)) {
                            c.add(s);
                            c.add(tog);
                        }
                    }
                    if (tog.contienePunto(getPosizioneHoverCursore(), false)) {
                        c.add(tog);
                        setOggettiHover(c);
                        return c;
                    }
                }
            }
        }
        setOggettiHover(c);
        return c;
    }

    /**
     * Rubber-band selection: adds every train whose path crosses the rectangle with per-train
     * events suppressed, then sends one train event and one arc event.
     */
    @Override
    public Collection<OggettoGrafico> selezionaArea(
            Rectangle2D.Double rettangoloSelezione, boolean contenutoCompletamente) {
        disabilitaEventoSelezione = true;
        for (TrenoOrarioGrafico value : mapTrenoOrarioGrafico.values()) {
            if (value.intersecaRettangolo(rettangoloSelezione)) {
                addOggettoSelezionato(value);
            }
        }
        pannelloGrafico.trenoBase.trenoMain.callEvent(
                SelezioneTrenoEvent.class, treniSelezionati);
        disabilitaEventoSelezione = false;
        definisciArchiSelezionati();
        return getOggettiSelezionati();
    }

    /**
     * Announces the exit arcs of every row of the selected trains, scanning all rows once per
     * selected train.
     */
    private void definisciArchiSelezionati() {
        Set<Integer> archiSelezionati = new HashSet<>();
        for (IDTreno idTreno : treniSelezionati) {
            for (DatiPercorso datiPercorso : percorsi) {
                if (datiPercorso.idTreno.equals(idTreno)
                        && datiPercorso.idArcoUscente != null) {
                    archiSelezionati.add(datiPercorso.idArcoUscente);
                }
            }
        }
        pannelloGrafico.trenoBase.trenoMain.callEvent(
                SelezioneArcoEvent.class, archiSelezionati);
    }

    public void setForzaZoomDueAssi(boolean forzaZoomDueAssi) {
        this.forzaZoomDueAssi = forzaZoomDueAssi;
    }

    /**
     * Installs both arc lists and rebuilds what depends on them, the location sequence first
     * because the arc map, km points and distances follow it; side panel caches are reset and
     * rebuilt on demand.
     */
    void setListaArchiDirettiEInversi(
            LinkedList<Integer> listaArchiDiretti,
            LinkedList<Integer> listaArchiInversi) {
        this.listaArchiDiretti = listaArchiDiretti;
        this.listaArchiInversi = listaArchiInversi;
        // Synchronizes on the new direct list object while rebuilding.
        synchronized (listaArchiDiretti) {
            aggiornaListaLocalitaDaArchi();
            ricalcolaMapLocalitaArco();
            aggiornaListaKMPoints();
            aggiornaListaDistanze();
            aggiornaListaTipiArchiDiretti();
            mapLocalitaArchiPosizioneBinariDritte = null;
            mapLocalitaLayoutCompleto = null;
        }
    }

    /**
     * Builds the location sequence from the chain of direct arcs: the first arc's origin, then
     * each arc's destination, so n arcs give n+1 locations. An empty list leaves no locations;
     * label width caches are reset.
     */
    protected void aggiornaListaLocalitaDaArchi() {
        listaLocalitaOrarioGrafico = new LinkedList<>();
        mapLocalitaOrarioGrafico = new HashMap<>();
        if (listaArchiDiretti.isEmpty()) {
            return;
        }
        Map<Integer, DatiLocalita> mapLocalita =
                interfacciaOrario.getInfrastruttura().mapLocalita();
        listaLocalitaOrarioGrafico.addLast(
                new LocalitaOrarioGrafico(this,
                mapLocalita.get(
                mapArchi.get(
                listaArchiDiretti.getFirst()).idLocalitaProvenienza)));
        mapLocalitaOrarioGrafico.put(
                listaLocalitaOrarioGrafico.getLast().localita.getID(),
                listaLocalitaOrarioGrafico.getLast());
        for (int idA : listaArchiDiretti) {
            listaLocalitaOrarioGrafico.addLast(
                    new LocalitaOrarioGrafico(this,
                    mapLocalita.get(
                    mapArchi.get(idA).idLocalitaDestinazione)));
            mapLocalitaOrarioGrafico.put(
                    listaLocalitaOrarioGrafico.getLast().localita.getID(),
                    listaLocalitaOrarioGrafico.getLast());
        }
        larghezzaKmPoints = null;
        larghezzaNomiLocalita = null;
    }

    /**
     * One km point per location. Absolute mode reads each arc's line progressives, cached per
     * line: for uses DC and DN the origin takes the departure value of entry progressivo-1 and the
     * destination the arrival value of entry progressivo, other uses read them the other way
     * round; arcs without a line add null. Relative mode sums lengths: 1200 and 3400 give 0, 1200,
     * 4600.
     */
    private void aggiornaListaKMPoints() {
        listaKmPointsLocalita = new LinkedList<>();
        if (listaArchiDiretti.isEmpty()) {
            return;
        }
        if (mostraKmPointsComeValoriAssoluti) {
            Map<Integer, List<DatiProgressivaLocalitaLinea>> mapProgressiveLinee =
                    new HashMap<>();
            for (int idA : listaArchiDiretti) {
                DatiArco da =
                        interfacciaOrario.getInfrastruttura().mapArchi().get(idA);
                if (da.idLinea == null) {
                    if (listaKmPointsLocalita.isEmpty()) {
                        listaKmPointsLocalita.add(null);
                    }
                    listaKmPointsLocalita.add(null);
                    continue;
                }
                if (!mapProgressiveLinee.containsKey(da.idLinea)) {
                    mapProgressiveLinee.put(da.idLinea,
                            interfacciaOrario.getInfrastruttura().getProgressiveLocalitaLinea(da.idLinea));
                }
                if (da.usoArco == IDatiArco.UsoArco.DC || da.usoArco == IDatiArco.UsoArco.DN) {
                    if (listaKmPointsLocalita.isEmpty()) {
                        listaKmPointsLocalita.add(
                                mapProgressiveLinee.get(da.idLinea).get(
                                da.progressivo - 1).getProgressivaPartenza());
                    }
                    listaKmPointsLocalita.add(
                            mapProgressiveLinee.get(da.idLinea).get(
                            da.progressivo).getProgressivaArrivo());
                } else {
                    if (listaKmPointsLocalita.isEmpty()) {
                        listaKmPointsLocalita.add(
                                mapProgressiveLinee.get(da.idLinea).get(
                                da.progressivo).getProgressivaArrivo());
                    }
                    listaKmPointsLocalita.add(
                            mapProgressiveLinee.get(da.idLinea).get(
                            da.progressivo - 1).getProgressivaPartenza());
                }
            }
        } else {
            int kmPoint = 0;
            listaKmPointsLocalita.addLast(kmPoint);
            for (int idA : listaArchiDiretti) {
                kmPoint += mapArchi.get(idA).lunghezza;
                listaKmPointsLocalita.addLast(kmPoint);
            }
        }
    }

    /**
     * Cumulative arc lengths, one per location: lengths 1200 and 3400 give 0, 1200, 4600.
     */
    private void aggiornaListaDistanze() {
        listaDistanzeLocalita = new LinkedList<>();
        if (listaArchiDiretti.isEmpty()) {
            return;
        }
        int kmPoint = 0;
        listaDistanzeLocalita.addLast(kmPoint);
        for (int idA : listaArchiDiretti) {
            kmPoint += mapArchi.get(idA).lunghezza;
            listaDistanzeLocalita.addLast(kmPoint);
        }
    }

    /**
     * Model y of each location, ignoring station heights: scalaYArchi times the cumulative
     * distance, so 0, 1200, 4600 at scale 1 stay the same. The list must hold a location, since
     * getFirst throws on an empty list.
     */
    protected Map<Integer, Double> getMapYLocalita() {
        Map<Integer, Double> m = new HashMap<>();
        double y = 0;
        int kmPointPrecedente = 0;
        m.put(listaLocalitaOrarioGrafico.getFirst().localita.getID(), y);
        for (int i = 1; i < listaLocalitaOrarioGrafico.size(); i++) {
            int kmPoint = listaDistanzeLocalita.get(i);
            y += scalaYArchi * Math.abs(kmPoint - kmPointPrecedente);
            m.put(listaLocalitaOrarioGrafico.get(i).localita.getID(), y);
            kmPointPrecedente = kmPoint;
        }
        return m;
    }

    /**
     * Model y including expanded stations: each band's pixel height is turned back into model
     * units by dividing by scalaYArchi and the y scale; a first station 30 pixels tall at scale
     * 0.01 adds 3000. Returns null for an empty list or an id not found.
     */
    protected Double getYLocalita(int idLocalita) {
        if (listaLocalitaOrarioGrafico.isEmpty()) {
            return null;
        }

        double y = 0;
        if (listaLocalitaOrarioGrafico.getFirst().localita.getID() == idLocalita) {
            return 0d;
        }
        int kmPointPrecedente = 0;
        y += (listaLocalitaOrarioGrafico.getFirst().getAltezzaTempoReale() / scalaYArchi) / getTransform().getScaleY();
        for (int i = 1; i < listaLocalitaOrarioGrafico.size(); i++) {
            int kmPoint = listaDistanzeLocalita.get(i);
            y += scalaYArchi * Math.abs(kmPoint - kmPointPrecedente);
            if (listaLocalitaOrarioGrafico.get(i).localita.getID() == idLocalita) {
                return y;
            }

            y += (listaLocalitaOrarioGrafico.get(i).getAltezzaTempoReale() / scalaYArchi) / getTransform().getScaleY();
            kmPointPrecedente = kmPoint;
        }

        return null;
    }

    /**
     * Model x of a time: with tempoInizio 28800 and scalaX 1, second 30600 gives 1800.
     */
    protected Double getXSecondo(int secondo) {
        return scalaX * (double) (secondo - tempoInizio);
    }

    protected Color getColoreTreno(IDTreno idt) {
        return interfacciaTreni.getColoreTreno(idt, usaColoriTreni);
    }

    /**
     * Stores the rows and creates one train label per descriptor at its first row, bordered in the
     * category colour or the structure grey; selectors are cleared because they refer to old rows.
     */
    void setPercorsi(TreeSet<DatiPercorso> percorsi) {
        this.percorsi = percorsi;
        mapDescrittoreEtichetta = new HashMap<>();
        String descrittorePrecedente = null;
        for (DatiPercorso dp : percorsi) {
            String descrittore = getDescrittoreIDTrenoGiornata(dp);
            if (descrittore.equals(descrittorePrecedente)) {
                continue;
            }

            IDatiCategoriaTreno dct = interfacciaOrario.getDatiComuni().getCategorieTreni().getCategoriaTrenoDaID(interfacciaTreni.getCategoriaTreno(dp.idTreno));
            Color c = dct == null ? COLORE_STRUTTURA : dct.getColore();
            mapDescrittoreEtichetta.put(
                    descrittore,
                    new EtichettaTrenoOrarioGrafico(this, dp.idTreno, new Point2D.Double(), interfacciaTreni.getNumeroTreno(dp.idTreno))
            );
            mapDescrittoreEtichetta.get(descrittore).borderColor = c;

            descrittorePrecedente = descrittore;
        }

        for (TrenoOrarioGrafico tog : mapTrenoOrarioGrafico.values()) {
            tog.selettoriArchi.clear();
            tog.selettoriLocalita.clear();
        }
        invalidaBackBuffer();
    }

    /**
     * Seleziona nel diagramma i treni ricevuti con l'evento di selezione.
     *
     * @param gteClass the event class
     * @param data     the data
     */
    @Override
    public void genericTrenoEvent(Class<?> gteClass, Object data) {
        // Only a HashSet of train ids counts: the layer reselects those that have a graphic,
        // suppressing its own event. Any event ends with a repaint.
        if (gteClass.equals(SelezioneTrenoEvent.class) && data != null && data instanceof HashSet) {
            @SuppressWarnings("unchecked")
            HashSet<IDTreno> treniSelezionati = (HashSet<IDTreno>) data;

            disabilitaEventoSelezione = true;
            clearOggettiSelezionati();
            for (IDTreno idTreno : treniSelezionati) {
                // Trains without a graphic, not yet drawn, are skipped.
                TrenoOrarioGrafico tog = mapTrenoOrarioGrafico.getOrDefault(idTreno, null);
                if (tog != null) {
                    addOggettoSelezionato(tog);
                }
            }
            disabilitaEventoSelezione = false;
        }

        invalidaBackBuffer();
        pannelloGrafico.repaint();
    }

    /**
     * Records selected trains and announces the whole set unless suppressed; other object types
     * only join the base selection.
     */
    @Override
    public void addOggettoSelezionato(OggettoGrafico og) {
        super.addOggettoSelezionato(og);

        TrenoOrarioGrafico tog = null;
        if (og instanceof TrenoOrarioGrafico) {
            tog = (TrenoOrarioGrafico) og;
            treniSelezionati.add(tog.idTreno);
            if (disabilitaEventoSelezione) {
                return;
            }

            if (og instanceof TrenoOrarioGrafico) {
                pannelloGrafico.trenoBase.trenoMain.callEvent(SelezioneTrenoEvent.class, treniSelezionati);
            }

            return;
        }
    }

    /**
     * Removal updates the set but sends no event.
     */
    @Override
    public void removeOggettoSelezionato(OggettoGrafico og) {
        super.removeOggettoSelezionato(og);
        if (og instanceof TrenoOrarioGrafico) {
            TrenoOrarioGrafico tog = (TrenoOrarioGrafico) og;
            treniSelezionati.remove(tog.idTreno);
        }
    }

    /**
     * Unless both axes are forced, shift zooms only x, ctrl zooms both and no modifier zooms only
     * y.
     */
    @Override
    public void setScala(double scalaX, double scalaY) {
        if (forzaZoomDueAssi) {
            super.setScala(scalaX, scalaY);
        } else {
            if (pannelloGrafico.isShiftDown()) {
                super.setScala(scalaX, getScalaY());
            } else if (pannelloGrafico.isCtrlDown()) {
                super.setScala(scalaX, scalaY);
            } else {
                super.setScala(getScalaX(), scalaY);
            }
        }
    }

    /**
     * Aggiorna lo zoom massimo e minimo possibile.
     */
    protected void aggiornaZoomMassimoEMinimo(Rectangle2D.Double r2d, boolean forzaZoomSuPunto) {
        // zoom e traslazione massima
        Double maxHeight = getAltezzaMassima();
        Double maxWidth = getLarghezzaMassima();

        // The minimum scale fits the whole diagram into the rectangle, e.g. height 600 over model
        // height 60000 gives 0.01; the maximum is fixed at 10 on both axes.
        double scalaY = maxHeight == null ? 1 : (r2d.height / maxHeight);
        double scalaX = maxWidth == null ? 1 : (r2d.width / maxWidth);

        setScalaMinima(new Point2D.Double(scalaX, scalaY));

        setScalaMassima(new Point2D.Double(10, 10));

        // The fitting scale is applied only on the first call or when forced; later calls keep the
        // user's zoom.
        if (forzaZoomSuPunto || primoAggiornamentoZoom) {
            super.setScala(scalaX, scalaY);
            primoAggiornamentoZoom = false;
        }

        // Re-zooms at the centre so the current scale and translation respect the new limits.
        zoomSuPunto(
                new Point((int) r2d.getCenterX(), (int) r2d.getCenterY()),
                getScalaX(), getScalaY()
        );
    }

    /**
     * Model height is the y of the last location including expanded stations, zero when there are
     * none.
     */
    private double getAltezzaMassima() {
        if (listaLocalitaOrarioGrafico.isEmpty()) {
            return 0;
        }

        return getYLocalita(listaLocalitaOrarioGrafico.getLast().localita.getID());
    }

    /**
     * Model width: scalaX times the duration in seconds.
     */
    private double getLarghezzaMassima() {
        return (double) scalaX * secondiDurata;
    }

    /**
     * Pan bounds: the diagram origin may not move right of or below the content corner, nor its
     * far corner inside the opposite one. Content at (100,50), 800 by 600, with a diagram 2000 by
     * 1500 pixels gives maximum (100,50) and minimum (-1100,-850).
     */
    void aggiornaTraslazioneMassimaEMinima(Rectangle2D.Double r2d) {
        Point2D p1 = getTransform().transform(new Point2D.Double(), null);
        // Transforming both model corners gives the diagram's size in pixels.
        Point2D p2 = getTransform().transform(new Point2D.Double(getLarghezzaMassima(), getAltezzaMassima()), null);
        Point2D.Double delta = new Point2D.Double(p2.getX() - p1.getX(), p2.getY() - p1.getY());

        setTraslazioneMassima(new Point2D.Double(r2d.x, r2d.y));
        setTraslazioneMinima(
                new Point2D.Double(
                        getTraslazioneMassima().x - delta.x + rettangoloContenuto.width,
                        getTraslazioneMassima().y - delta.y + rettangoloContenuto.height
                )
        );
    }

    @Override
    protected void trasla(double deltaX, double deltaY) {
        aggiornaTraslazioneMassimaEMinima(rettangoloContenuto);
        super.trasla(deltaX, deltaY);
    }

    /**
     * Imposta il tipo di codice da usare.
     *
     * @param tipoCodice the tipo codice
     */
    protected void setTipoCodice(IDatiTipoCodice tipoCodice) {
        this.tipoCodice = tipoCodice;
        // Relabels every location in the chosen code.
        for (LocalitaOrarioGrafico log : listaLocalitaOrarioGrafico) {
            log.etichettaLocalitaOrarioGrafico.setTesto(log.localita.getDescrizione(tipoCodice));
        }
        invalidaBackBuffer();
    }

    public IDatiTipoCodice getTipoCodice() {
        return tipoCodice;
    }

    protected void setFontNumeriTreno(Font f) {
        // Applies the font to every train label; placement follows at the next paint.
        for (EtichettaTrenoOrarioGrafico etog : mapDescrittoreEtichetta.values()) {
            etog.setFont(f);
        }
        invalidaBackBuffer();
    }

    void setMapCollezioni(Map<Integer, DatiCollezione> mapCollezioni) {
        this.mapCollezioni = mapCollezioni;
    }

    LinkedList<Integer> getArchiDiretti() {
        return listaArchiDiretti;
    }

    void setArchiDiretti(LinkedList<Integer> l) {
        // Replaces only the list and refreshes the arc map; unlike setListaArchiDirettiEInversi it
        // rebuilds nothing derived.
        mapArchi = interfacciaOrario.getInfrastruttura().mapArchi();
        listaArchiDiretti = l;
    }

    LinkedList<Integer> getArchiInversi() {
        return listaArchiInversi;
    }

    void setArchiInversi(LinkedList<Integer> l) {
        mapArchi = interfacciaOrario.getInfrastruttura().mapArchi();
        listaArchiInversi = l;
    }

    /**
     * One isFSB flag per direct arc, in list order.
     */
    private void aggiornaListaTipiArchiDiretti() {
        listaArchiDirettiIsFSB = new LinkedList<>();
        for (Integer idA : listaArchiDiretti) {
            listaArchiDirettiIsFSB.addLast(mapArchi.get(idA).getTipo().isFSB());
        }
    }

    void setRettangoloContenuto(Rectangle2D.Double rettangoloContenuto) {
        this.rettangoloContenuto = rettangoloContenuto;
    }

    /**
     * Selectors hold panel positions, so they are dropped from the selection and from every train
     * before zooming; paint recreates them for selected trains.
     */
    @Override
    public void zoomSuPunto(Point p, double scalaX, double scalaY) {
        aggiornaTraslazioneMassimaEMinima(rettangoloContenuto);

        // clear dei selettori
        for (Iterator<OggettoGrafico> it = getOggettiSelezionati().iterator(); it.hasNext(); ) {
            OggettoGrafico og = it.next();
            if (og instanceof SelettoreArcoOrarioGrafico) {
                it.remove();
            }
            if (og instanceof SelettoreLocalitaOrarioGrafico) {
                it.remove();
            }
        }
        for (TrenoOrarioGrafico tog : mapTrenoOrarioGrafico.values()) {
            tog.selettoriArchi.clear();
            tog.selettoriLocalita.clear();
        }

        super.zoomSuPunto(p, scalaX, scalaY);
    }

    void setTipiLocalitaPermessi(Collection<VisualizzazioneTipoDiLocalita> tipiLocalitaPermessi) {
        // Permitted types change which labels and km texts count, so both widths are reset.
        this.tipiLocalitaPermessi = tipiLocalitaPermessi;
        larghezzaKmPoints = null;
        larghezzaNomiLocalita = null;

        invalidaBackBuffer();
    }

    void setCategoriePermesse(Collection<Integer> categoriePermesse) {
        this.categoriePermesse = categoriePermesse;
        invalidaBackBuffer();
    }

    void setCollezioniPermesse(Collection<Integer> collezioniPermesse) {
        this.collezioniPermesse = collezioniPermesse;
        invalidaBackBuffer();
    }

    Collection<Integer> getCollezioniPermesse() {
        return collezioniPermesse;
    }

    /**
     * Imposta il nuovo zoom e centra su p, un punto interno al rettangoloContenuto.
     *
     * @param nuovaScalaX the nuova scala x
     * @param nuovaScalaY the nuova scala y
     */
    private void centraSuPunto(Point p, double nuovaScalaX, double nuovaScalaY) {
        // Zooms around p and then pans by the distance from p to the content centre, bringing p to
        // the centre.
        zoomSuPunto(p, nuovaScalaX, nuovaScalaY);
        trasla(rettangoloContenuto.getCenterX() - p.x, rettangoloContenuto.getCenterY() - p.y);
    }

    /**
     * Genera la posizione dell'etichetta del treno tra p1 e p2, cercando quella
     * con la minore area fuori dal rettangolo del contenuto.
     *
     * @param g2d                              the g2d
     * @param mapDescrittorePosizioni          posizioni già calcolate per descrittore
     * @param mapDescrittoreAreaFuoriContenuto area dell'etichetta fuori dal contenuto per descrittore
     * @param mapDescrittoreAngoli             angoli già calcolati per descrittore
     * @param descrittore                      descrittore del treno
     * @param p1                               the p 1
     * @param p2                               the p 2
     */
    private void generaPosizioneEtichettaTrenoSeNonFatta(Graphics2D g2d, Map<String, Point2D.Double> mapDescrittorePosizioni, Map<String, Float> mapDescrittoreAreaFuoriContenuto, Map<String, Double> mapDescrittoreAngoli, String descrittore, Point2D p1, Point2D p2) {
        // The text comes from the number format, refreshed once per paint before the descriptor's
        // first position is stored.
        EtichettaTrenoOrarioGrafico etog = mapDescrittoreEtichetta.get(descrittore);
        if (etog != null && !mapDescrittorePosizioni.containsKey(descrittore)) {
            etog.setTesto(getNumeroTreno(mapDescrittoreTreno.get(descrittore)));
        }

        // First candidate for a descriptor: midpoint and angle of the segment clipped to the
        // content; a segment outside the content hides the label until a later segment yields a
        // position.
        if (!mapDescrittorePosizioni.containsKey(descrittore)) {
            Line2D.Double l2d = Utils.clipLinea(p1.getX(), p1.getY(), p2.getX(), p2.getY(), rettangoloContenuto);
            if (l2d == null) {
                if (mapDescrittoreEtichetta.get(descrittore) != null) {
                    mapDescrittoreEtichetta.get(descrittore).setVisibile(false);
                } else {
                    System.out.println("DEBUG: null mapDescrittoreEtichetta.get(descrittore)");
                }
            } else {
                if (mapDescrittoreEtichetta.get(descrittore) != null) {
                    mapDescrittoreEtichetta.get(descrittore).setVisibile(true);
                } else {
                    System.out.println("DEBUG: null mapDescrittoreEtichetta.get(descrittore)");
                }

                // etichetta genericamente nel campo del treno
                Point2D.Double p = new Point2D.Double();
                p.x = (l2d.x1 + l2d.x2) / 2.0;
                p.y = (l2d.y1 + l2d.y2) / 2.0;
                // Angle of the clipped segment in radians, atan2 of its rise over its run.
                mapDescrittoreAngoli.put(descrittore, Math.atan2(l2d.y2 - l2d.y1, l2d.x2 - l2d.x1));
                mapDescrittorePosizioni.put(descrittore, p);
            }
        }

        // Refinement while the label still sticks out: clips the segment to the content shrunk by
        // 5 pixels, places the label at its midpoint and keeps it when less of it lies outside the
        // content than before; once that area is zero no later segment is tried.
        if (etog != null && mapDescrittorePosizioni.containsKey(descrittore) && mapDescrittoreAreaFuoriContenuto.getOrDefault(descrittore, Float.MAX_VALUE) > 0) {
            // etichetta nel campo del treno tenendoseli alla larga dai bordi
            Rectangle2D.Double rettangoloContenutoRistretto = new Rectangle2D.Double(rettangoloContenuto.x + 5, rettangoloContenuto.y + 5, rettangoloContenuto.width - 10, rettangoloContenuto.height - 10);
            Line2D.Double l2d = Utils.clipLinea(p1.getX(), p1.getY(), p2.getX(), p2.getY(), rettangoloContenutoRistretto);

            if (l2d != null) {
                // etichetta genericamente nel campo del treno
                Point2D.Double p = new Point2D.Double();
                p.x = (l2d.x1 + l2d.x2) / 2.0;
                p.y = (l2d.y1 + l2d.y2) / 2.0;

                // calcolo l'area fuori dal contenuto
                double angolo = Math.atan2(l2d.y2 - l2d.y1, l2d.x2 - l2d.x1);
                preparaEtichettaTreno(g2d, etog, posizioneEtichettaTreno.equals(PosizioneEtichettaTreno.ORIZZONTALE) ? 0d : angolo, p);
                Rectangle2D.Double textRect = etog.getRectangle();
                if (textRect != null) {
                    Area textShape = new Area(textRect);
                    textShape.transform(etog.getTransform());
                    textShape.subtract(new Area(rettangoloContenuto));

                    // The area's sign depends on outline orientation, so its absolute value is
                    // compared.
                    float area = Math.abs(getShapeArea(textShape));
                    if (area < mapDescrittoreAreaFuoriContenuto.getOrDefault(descrittore, Float.MAX_VALUE)) {
                        mapDescrittoreAngoli.put(descrittore, angolo);
                        mapDescrittorePosizioni.put(descrittore, p);
                        mapDescrittoreAreaFuoriContenuto.put(descrittore, area);
                    } else {
                        // A worse candidate puts the label back at the best stored position and
                        // angle, since preparaEtichettaTreno moved it.
                        preparaEtichettaTreno(g2d, etog, posizioneEtichettaTreno.equals(PosizioneEtichettaTreno.ORIZZONTALE) ? 0.0 : mapDescrittoreAngoli.get(descrittore),
                                mapDescrittorePosizioni.get(descrittore));
                    }
                }
            }
        }
    }

    /**
     * Calcola l'area con segno della forma sommando i suoi segmenti lineari
     * (formula dell'area di Gauss).
     *
     * @param area the area
     * @return l'area con segno
     */
    public static float getShapeArea(Area area) {
        // Shoelace sum over straight segments only, curves and closes ignored, with the last point
        // joined to the very first. A 4 by 2 rectangle from (0,0) gives 0+8+8+0 = 16, halved to 8.
        float sum = 0.0f;

        PathIterator pathIterator = area.getPathIterator(null);
        float[] coords = new float[6];
        float[] last = null;
        float[] first = null;

        while (!pathIterator.isDone()) {
            int currentSegment = pathIterator.currentSegment(coords);
            switch (currentSegment) {
                case PathIterator.SEG_MOVETO:
                    last = new float[]{coords[0], coords[1]};
                    if (first == null) {
                        first = new float[]{coords[0], coords[1]};
                    }
                    break;
                case PathIterator.SEG_LINETO:
                    if (last != null) {
                        sum += last[0] * coords[1] - last[1] * coords[0];
                    }
                    last = new float[]{coords[0], coords[1]};
                    break;
                default:
                    break;
            }
            pathIterator.next();
        }

        if (last != null && first != null) {
            sum += last[0] * first[1] - last[1] * first[0];
        }
        return sum / 2.0f;
    }

    /**
     * Restituisce la giornata in cui inizia il diagramma.
     *
     * @return the giornata
     */
    int getGiornata() {
        // Day index of the start: 100000 seconds give day 1.
        return tempoInizio / (24 * 60 * 60);
    }

    /**
     * Prepara l'angolo dell'etichetta del treno.
     *
     * @param g2d    the g2d
     * @param etog   the etog
     * @param angolo the angolo
     * @param p      the p
     */
    public void preparaEtichettaTreno(Graphics2D g2d, EtichettaGrafica etog, double angolo, Point2D.Double p) {
        if (etog == null) {
            return;
        }

        // Calcola l'offset rispetto alla linea su cui è etichetto.
        Point2D.Double delta = new Point2D.Double();
        Rectangle2D.Double r = null;
        // Measuring may throw, so it is tried up to ten times with errors ignored; a label never
        // measured is left unchanged.
        for (int i = 0; r == null && i < 10; i++) {
            try {
                r = etog.getRectangle(g2d);
            } catch (Exception e) {
            }
        }
        if (r == null) {
            return;
        }

        // Offset perpendicular to the line by the label height: angle 0 with height 12 gives (0,
        // -12), lifting the label above the line; horizontal mode also shifts it right by half its
        // width.
        delta.x = r.height * Math.sin(angolo);
        delta.y = -r.height * Math.cos(angolo);
        switch (posizioneEtichettaTreno) {
            case INCLINATA:
                etog.setOffset(p.x + delta.x, p.y + delta.y);
                break;
            case ORIZZONTALE:
                etog.setOffset(p.x + r.width / 2 + delta.x, p.y + delta.y);
                break;
        }
        etog.setAngolo(angolo);
    }

    void setMostraInterdistanze(boolean b) {
        // Interdistance and km texts differ in width, so the cached width is reset.
        this.mostraInterdistanze = b;
        larghezzaKmPoints = null;
    }

    void setMostraKmPoints(boolean b) {
        mostraKmPoints = b;
        larghezzaKmPoints = null;
    }

    void setMostraKmPointsAssoluti(boolean b) {
        // Km points are rebuilt only when the mode actually changes.
        if (mostraKmPointsComeValoriAssoluti != b) {
            mostraKmPointsComeValoriAssoluti = b;
            aggiornaListaKMPoints();
        }
    }

    public boolean isMostraKmPointsComeValoriAssoluti() {
        return mostraKmPointsComeValoriAssoluti;
    }

    /**
     * Sums absolute km point differences walking from one location to the other: 10000, 12500,
     * 11000 give 2500 + 1500 = 4000. A missing km point adds nothing for the steps on either side
     * of it.
     */
    private double getInterdistanza(int idLocalitaPrecedente, int idLocalitaSuccessiva) {
        int interdistanza = 0;
        boolean locPrecedenteSuperata = false;
        Integer kmPointPrecedente = 0;

        for (LocalitaOrarioGrafico log : listaLocalitaOrarioGrafico) {
            if (!locPrecedenteSuperata && log.localita.getID() != idLocalitaPrecedente) {
                continue;
            } else {
                if (log.localita.getID() == idLocalitaPrecedente) {
                    locPrecedenteSuperata = true;
                    // At the start location its own km point is the reference, so its step adds
                    // zero.
                    kmPointPrecedente = getKmPointLocalita(log.localita.getID());
                }

                Integer kmPoint = getKmPointLocalita(log.localita.getID());
                // A location without a km point adds no distance.
                if (kmPoint != null && kmPointPrecedente != null)
                    interdistanza += Math.abs(kmPointPrecedente - kmPoint);
                kmPointPrecedente = kmPoint;
                if (log.localita.getID() == idLocalitaSuccessiva) {
                    break;
                }
            }
        }

        return interdistanza;
    }


	/* KM POINT */
	private void aggiornaLarghezzaInterdistanzeOProgressiva(Graphics2D g2d) {
		// Widest interdistance or km text among visible locations, zero when neither is shown.
		larghezzaKmPoints=0d;
		if (!mostraInterdistanze&&!mostraKmPoints) return;

		LocalitaOrarioGrafico logPrecedente=null;
		for (LocalitaOrarioGrafico log:listaLocalitaOrarioGrafico) {
			if (modalitaNascondiStazioni.isNascondiLinee()) continue;
			VisualizzazioneTipoDiLocalita visualizzazione=getVisualizzazioneTipoDiLocalita(log.localita.getTipo());
			if (visualizzazione==null) continue;
			FontMetrics fm=g2d.getFontMetrics();

			// Interdistanza
			if (logPrecedente!=null) {
				String descrInterdistanza=decimalFormatDistanze.format(Math.abs(getInterdistanza(logPrecedente.localita.getID(), log.localita.getID()))/1000d);
				larghezzaKmPoints=Math.max(larghezzaKmPoints, fm.stringWidth(descrInterdistanza));
			}
			logPrecedente=log;

			// Progressiva
			Integer kmPoint=getKmPointLocalita(log.localita.getID());
			String descrProgressiva=kmPoint==null ? "" : decimalFormatDistanze.format((double)kmPoint/1000d);
			larghezzaKmPoints=Math.max(larghezzaKmPoints, fm.stringWidth(descrProgressiva));
		}
	}


	/* NOME_BINARIO */
	private void aggiornaLarghezzaNomiBinari(Graphics2D g2d) {
		// Widest track name among expanded, labelled stations in the current code; tipoCodice must
		// be set before this runs.
		larghezzaNomiBinari=0d;
		for (LocalitaOrarioGrafico log:listaLocalitaOrarioGrafico) {
			if (log.getAltezzaTempoReale()<=0) continue;
			if (modalitaNascondiStazioni.isNascondiEtichette()) continue;
			VisualizzazioneTipoDiLocalita visualizzazione=getVisualizzazioneTipoDiLocalita(log.localita.getTipo());
			if (visualizzazione==null) continue;

			FontMetrics fm=g2d.getFontMetrics();
			for (int idBinario:interfacciaOrario.getInfrastruttura().getBinariStazione(log.localita.getID()).keySet()) {
				String descr=interfacciaOrario.getInfrastruttura().getNomeBinarioStazione(log.localita.getID(), idBinario, tipoCodice.getID());
				larghezzaNomiBinari=Math.max(larghezzaNomiBinari, fm.stringWidth(descr));
			}
		}
	}



	/**
	 * Panel y of each band top: the transformed model y plus the real heights of all earlier
	 * locations. Model y 0 and 1000 at scale 0.1, translation 50 and a first band 40 pixels tall
	 * give 50 and 50+100+40 = 190.
	 */
	private Map<Integer, Double> getMapYCorretteLocalita(AffineTransform at) {
		Map<Integer, Double> mapYLocalita=getMapYLocalita();
		Map<Integer, Double> m=new HashMap<>();
		double offset=0;
		for (int i=0;i<listaLocalitaOrarioGrafico.size();i++) {
			LocalitaOrarioGrafico log=listaLocalitaOrarioGrafico.get(i);
			double y=mapYLocalita.get(log.localita.getID());
			m.put(log.localita.getID(), at.transform(new Point2D.Double(0, y), null).getY()+offset);
			offset+=log.getAltezzaTempoReale();
		}
		return m;
	}

	private double getYCorrettoBinario(Map<Integer, Double> mapYCorretteLocalita, int idLocalita, int idBinario) {
		LocalitaOrarioGrafico log=mapLocalitaOrarioGrafico.get(idLocalita);
		// Track line y: band top plus the track's offset inside the expanded station.
		return mapYCorretteLocalita.get(idLocalita)+log.getAltezzaBinario(idBinario);
	}



	void setShift(int shift) {
		this.shift = shift;
	}



	void setMostraBinariALato(boolean b) {
		this.larghezzaBinariALato=null;
		this.mostraBinariALato=b;
	}

	private void aggiornaLarghezzaBinariALato(Graphics2D g2d) {
		// Panel width is 50 when shown, otherwise 0.
		larghezzaBinariALato=mostraBinariALato?LARGHEZZA_BINARI_A_LATO:0;
	}

	private double getXCentraleBinariALato(Graphics2D g2d) {
		// Centre x of the side panel: names width, panel width and the owning layer's left border.
		return getLarghezzaNomiLocalita(g2d)+getLarghezzaBinariALato(g2d)+layerOrarioGrafico.bordi.left;
	}

	private void aggiornaNomiLocalita(Graphics2D g2d) {
		double l=0;
		for (LocalitaOrarioGrafico log:listaLocalitaOrarioGrafico) {
			if (modalitaNascondiStazioni.isNascondiEtichette()) continue;
			VisualizzazioneTipoDiLocalita visualizzazione=getVisualizzazioneTipoDiLocalita(log.localita.getTipo());
			if (visualizzazione==null) continue;
			l=Math.max(l, log.etichettaLocalitaOrarioGrafico.getRectangle(g2d).width);
		}
		larghezzaNomiLocalita=l;
	}

	

	/* BINARIO A LATO */
	private void disegnaBinariALato(Graphics2D g2d, Map<Integer, Double> mapYCorretteLocalita, double x) {
		// For each direct arc, at its destination and origin when they are a station or junction
		// with complete layout, draws small arcs for the other lines on the same side, split by
		// position before or after this arc; side S swaps which count goes left, and more than one
		// line thickens the arc. Then boxes, then track marks.
		if (listaArchiDiretti.isEmpty()) return;

		for (int idArco:listaArchiDiretti) {
			DatiArco da=mapArchi.get(idArco);
			IDatiTipoDiLocalita tipoSrc=interfacciaOrario.getInfrastruttura().mapLocalita().get(da.idLocalitaProvenienza).getTipo();
			IDatiTipoDiLocalita tipoDst=interfacciaOrario.getInfrastruttura().mapLocalita().get(da.idLocalitaDestinazione).getTipo();
			boolean isLayoutSrcCompleto=isLayoutCompleto(da.idLocalitaProvenienza);
			boolean isLayoutDstCompleto=isLayoutCompleto(da.idLocalitaDestinazione);

			boolean disegnaLineaAltoSx=false, disegnaLineaAltoDx=false, disegnaLineaBassoSx=false, disegnaLineaBassoDx=false;
			boolean aumentaSpessoreLineaAltoSx=false, aumentaSpessoreLineaAltoDx=false, aumentaSpessoreLineaBassoSx=false, aumentaSpessoreLineaBassoDx=false;



			/* ARCHI_ENTRANTI */
			if ((tipoDst.isStazione()||tipoDst.isBivio())&&isLayoutDstCompleto) {
				int nLineePosizioneMinore=getNumeroLineeEntrantiPosizioneMinore(da.idLocalitaDestinazione, da.idArco);
				int nLineePosizioneMaggiore=getNumeroLineeEntrantiPosizioneMaggiore(da.idLocalitaDestinazione, da.idArco);
				DatiArcoLocalita.LatoStazione lato=mapLocalitaArchiLocalita.get(da.idLocalitaDestinazione).get(da.idArco).lato;
				if (lato==DatiArcoLocalita.LatoStazione.S) {
					if (nLineePosizioneMinore>0) {
						disegnaLineaAltoDx=true;
						if (nLineePosizioneMinore>1) aumentaSpessoreLineaAltoDx=true;
					}
					if (nLineePosizioneMaggiore>0) {
						disegnaLineaAltoSx=true;
						if (nLineePosizioneMaggiore>1) aumentaSpessoreLineaAltoSx=true;
					}
				} else {
					if (nLineePosizioneMinore>0) {
						disegnaLineaAltoSx=true;
						if (nLineePosizioneMinore>1) aumentaSpessoreLineaAltoSx=true;
					}
					if (nLineePosizioneMaggiore>0) {
						disegnaLineaAltoDx=true;
						if (nLineePosizioneMaggiore>1) aumentaSpessoreLineaAltoDx=true;
					}
				}
			}



			/* ARCHI_USCENTI */
			if ((tipoSrc.isStazione()||tipoSrc.isBivio())&&isLayoutSrcCompleto) {
				int nLineePosizioneMinore=getNumeroLineeUscentiPosizioneMinore(da.idLocalitaProvenienza, da.idArco);
				int nLineePosizioneMaggiore=getNumeroLineeUscentiPosizioneMaggiore(da.idLocalitaProvenienza, da.idArco);
				DatiArcoLocalita.LatoStazione lato=mapLocalitaArchiLocalita.get(da.idLocalitaProvenienza).get(da.idArco).lato;
				if (lato==DatiArcoLocalita.LatoStazione.S) {
					if (nLineePosizioneMinore>0) {
						disegnaLineaBassoSx=true;
						if (nLineePosizioneMinore>1) aumentaSpessoreLineaBassoSx=true;
					}
					if (nLineePosizioneMaggiore>0) {
						disegnaLineaBassoDx=true;
						if (nLineePosizioneMaggiore>1) aumentaSpessoreLineaBassoDx=true;
					}
				} else {
					if (nLineePosizioneMinore>0) {
						disegnaLineaBassoDx=true;
						if (nLineePosizioneMinore>1) aumentaSpessoreLineaBassoDx=true;
					}
					if (nLineePosizioneMaggiore>0) {
						disegnaLineaBassoSx=true;
						if (nLineePosizioneMaggiore>1) aumentaSpessoreLineaBassoSx=true;
					}
				}
			}



			/* DISEGNA_LINEE */
			if (disegnaLineaAltoSx) disegnaLinee(g2d, true, true, aumentaSpessoreLineaAltoSx, x, mapYCorretteLocalita.get(da.idLocalitaDestinazione));
			if (disegnaLineaAltoDx) disegnaLinee(g2d, false, true, aumentaSpessoreLineaAltoDx, x, mapYCorretteLocalita.get(da.idLocalitaDestinazione));
			if (disegnaLineaBassoSx) disegnaLinee(g2d, true, false, aumentaSpessoreLineaBassoSx, x, mapYCorretteLocalita.get(da.idLocalitaProvenienza));
			if (disegnaLineaBassoDx) disegnaLinee(g2d, false, false, aumentaSpessoreLineaBassoDx, x, mapYCorretteLocalita.get(da.idLocalitaProvenienza));
		}

		disegnaSfondoBinariALato(g2d, mapYCorretteLocalita, x);

		for (int i=0; i<listaArchiDiretti.size(); i++) {
			DatiArco da=mapArchi.get(listaArchiDiretti.get(i));
			IDatiTipoDiLocalita tipoDst=interfacciaOrario.getInfrastruttura().mapLocalita().get(da.idLocalitaDestinazione).getTipo();
			boolean disegnaBinarioSx=false, disegnaBinarioDx=false;
			boolean aumentaSpessoreBinarioSx=false, aumentaSpessoreBinarioDx=false;



			/* STAZIONE_DI_PARTENZA */
			if (i==0&&tipoDst.isStazione()) {
				// For the first arc, when its destination is a station, track marks are drawn at
				// the origin as well; every arc draws them at its destination.
				boolean isLayoutSrcCompleto=isLayoutCompleto(da.idLocalitaProvenienza);
				Integer posizioneDritta=getPosizioneDritta(da.idLocalitaProvenienza, da.idArco);
				if (isLayoutSrcCompleto&&posizioneDritta!=null) {
					DatiArcoLocalita.LatoStazione lato=mapLocalitaArchiLocalita.get(da.idLocalitaProvenienza).get(da.idArco).lato;
					int nBinariPosizioneMinore=getNumeroBinariPosizioneMinore(da.idLocalitaProvenienza, posizioneDritta);
					int nBinariPosizioneMaggiore=getNumeroBinariPosizioneMaggiore(da.idLocalitaProvenienza, posizioneDritta);
					if (lato==DatiArcoLocalita.LatoStazione.S) {
						if (nBinariPosizioneMinore>0) {
							disegnaBinarioSx=true;
							if (nBinariPosizioneMinore>1) aumentaSpessoreBinarioSx=true;
						}
						if (nBinariPosizioneMaggiore>0) {
							disegnaBinarioDx=true;
							if (nBinariPosizioneMaggiore>1) aumentaSpessoreBinarioDx=true;
						}
					} else {
						if (nBinariPosizioneMinore>0) {
							disegnaBinarioDx=true;
							if (nBinariPosizioneMinore>1) aumentaSpessoreBinarioDx=true;
						}
						if (nBinariPosizioneMaggiore>0) {
							disegnaBinarioSx=true;
							if (nBinariPosizioneMaggiore>1) aumentaSpessoreBinarioSx=true;
						}
					}

					if (disegnaBinarioSx) disegnaBinario(g2d, true, aumentaSpessoreBinarioSx, x, mapYCorretteLocalita.get(da.idLocalitaProvenienza));
					if (disegnaBinarioDx) disegnaBinario(g2d, false, aumentaSpessoreBinarioDx, x, mapYCorretteLocalita.get(da.idLocalitaProvenienza));
				}
			}



			/* STAZIONE_DI_ARRIVO */
			if (tipoDst.isStazione()) {
				boolean isLayoutDstCompleto=isLayoutCompleto(da.idLocalitaDestinazione);
				Integer posizioneDritta=getPosizioneDritta(da.idLocalitaDestinazione, da.idArco);
				if (isLayoutDstCompleto&&posizioneDritta!=null) {
					DatiArcoLocalita.LatoStazione lato=mapLocalitaArchiLocalita.get(da.idLocalitaDestinazione).get(da.idArco).lato;
					int nBinariPosizioneMinore=getNumeroBinariPosizioneMinore(da.idLocalitaDestinazione, posizioneDritta);
					int nBinariPosizioneMaggiore=getNumeroBinariPosizioneMaggiore(da.idLocalitaDestinazione, posizioneDritta);
					if (lato==DatiArcoLocalita.LatoStazione.S) {
						if (nBinariPosizioneMinore>0) {
							disegnaBinarioSx=true;
							if (nBinariPosizioneMinore>1) aumentaSpessoreBinarioSx=true;
						}
						if (nBinariPosizioneMaggiore>0) {
							disegnaBinarioDx=true;
							if (nBinariPosizioneMaggiore>1) aumentaSpessoreBinarioDx=true;
						}
					} else {
						if (nBinariPosizioneMinore>0) {
							disegnaBinarioDx=true;
							if (nBinariPosizioneMinore>1) aumentaSpessoreBinarioDx=true;
						}
						if (nBinariPosizioneMaggiore>0) {
							disegnaBinarioSx=true;
							if (nBinariPosizioneMaggiore>1) aumentaSpessoreBinarioSx=true;
						}
					}

					if (disegnaBinarioSx) disegnaBinario(g2d, true, aumentaSpessoreBinarioSx, x, mapYCorretteLocalita.get(da.idLocalitaDestinazione));
					if (disegnaBinarioDx) disegnaBinario(g2d, false, aumentaSpessoreBinarioDx, x, mapYCorretteLocalita.get(da.idLocalitaDestinazione));
				}
			}

		}
	}

	/**
	 * Tracks with a position below the straight track; the next method counts those above, and the
	 * two counts pick the sides that get marks.
	 */
	private int getNumeroBinariPosizioneMinore(int idLocalita, int posizione) {
		Map<Integer, DatiBinario> binariStazione=getBinariStazione(idLocalita);
		int n=0;
		for (DatiBinario db:binariStazione.values()) {
			if (db.posizione<posizione) n++;
		}
		return n;
	}

	private int getNumeroBinariPosizioneMaggiore(int idLocalita, int posizione) {
		Map<Integer, DatiBinario> binariStazione=getBinariStazione(idLocalita);
		int n=0;
		for (DatiBinario db:binariStazione.values()) {
			if (db.posizione>posizione) n++;
		}
		return n;
	}

	/**
	 * Other exit lines on the same side with a higher position than this arc; the following
	 * methods count lower positions and entry lines.
	 */
	private int getNumeroLineeUscentiPosizioneMaggiore(int idLocalita, int idArco) {
		int n=0;
		Set<Integer> posizioni=getPosizioniAltreLineeUscentiStessoLato(idLocalita, idArco);
		int posizione=mapLocalitaArchiLocalita.get(idLocalita).get(idArco).posizione;
		for (int pos:posizioni) {
			if (pos>posizione) n++;
		}
		return n;
	}

	private int getNumeroLineeUscentiPosizioneMinore(int idLocalita, int idArco) {
		int n=0;
		Set<Integer> posizioni=getPosizioniAltreLineeUscentiStessoLato(idLocalita, idArco);
		int posizione=mapLocalitaArchiLocalita.get(idLocalita).get(idArco).posizione;
		for (int pos:posizioni) {
			if (pos<posizione) n++;
		}
		return n;
	}

	private int getNumeroLineeEntrantiPosizioneMaggiore(int idLocalita, int idArco) {
		int n=0;
		Set<Integer> posizioni=getPosizioniAltreLineeEntrantiStessoLato(idLocalita, idArco);
		int posizione=mapLocalitaArchiLocalita.get(idLocalita).get(idArco).posizione;
		for (int pos:posizioni) {
			if (pos>posizione) n++;
		}
		return n;
	}

	private int getNumeroLineeEntrantiPosizioneMinore(int idLocalita, int idArco) {
		int n=0;
		Set<Integer> posizioni=getPosizioniAltreLineeEntrantiStessoLato(idLocalita, idArco);
		int posizione=mapLocalitaArchiLocalita.get(idLocalita).get(idArco).posizione;
		for (int pos:posizioni) {
			if (pos<posizione) n++;
		}
		return n;
	}

	/**
	 * Positions of other arcs ending at the location on the same side as this arc; the next method
	 * does the same for arcs starting there.
	 */
	private Set<Integer> getPosizioniAltreLineeEntrantiStessoLato(int idLocalita, int idArco) {
		Set<Integer> res=new HashSet<>();
		Map<Integer, DatiArco> mArchi=mapLocalitaArchi.get(idLocalita);
		Map<Integer, DatiArcoLocalita> mArchiLocalita=mapLocalitaArchiLocalita.get(idLocalita);
		DatiArcoLocalita dal=mArchiLocalita.get(idArco);
		for (DatiArco da2:mArchi.values()) {
			if (da2.idArco==idArco) continue;
			if (da2.idLocalitaDestinazione!=idLocalita) continue;
			DatiArcoLocalita dal2=mArchiLocalita.get(da2.idArco);
			if (dal2.lato==dal.lato) res.add(dal2.posizione);
		}
		return res;
	}

	private Set<Integer> getPosizioniAltreLineeUscentiStessoLato(int idLocalita, int idArco) {
		Set<Integer> res=new HashSet<>();
		Map<Integer, DatiArco> mArchi=mapLocalitaArchi.get(idLocalita);
		Map<Integer, DatiArcoLocalita> mArchiLocalita=mapLocalitaArchiLocalita.get(idLocalita);
		DatiArcoLocalita dal=mArchiLocalita.get(idArco);
		for (DatiArco da2:mArchi.values()) {
			if (da2.idArco==idArco) continue;
			if (da2.idLocalitaProvenienza!=idLocalita) continue;
			DatiArcoLocalita dal2=mArchiLocalita.get(da2.idArco);
			if (dal2.lato==dal.lato) res.add(dal2.posizione);
		}
		return res;
	}
	
	/**
	 * Builds the completeness map on first use; a location outside the corridor raises
	 * IllegalArgumentException.
	 */
	boolean isLayoutCompleto(int idLocalita) {
		if (mapLocalitaLayoutCompleto==null) ricalcolaMapLayoutCompleti();
		if (!mapLocalitaLayoutCompleto.containsKey(idLocalita)) throw new IllegalArgumentException("località "+idLocalita+" non appartenente al corridoio");
		return mapLocalitaLayoutCompleto.get(idLocalita);
	}
	
	/**
	 * Scans every infrastructure arc once and files it under its origin and destination when those
	 * are corridor locations, so each location sees arcs inside and outside the corridor.
	 */
	void ricalcolaMapLocalitaArco() {
		mapLocalitaArchi=new HashMap<>();
		for (LocalitaOrarioGrafico log:listaLocalitaOrarioGrafico) mapLocalitaArchi.put(log.localita.getID(), new HashMap<>());
		for (DatiArco da:mapArchi.values()) {
			if (mapLocalitaArchi.containsKey(da.idLocalitaProvenienza)) mapLocalitaArchi.get(da.idLocalitaProvenienza).put(da.idArco, da);
			if (mapLocalitaArchi.containsKey(da.idLocalitaDestinazione)) mapLocalitaArchi.get(da.idLocalitaDestinazione).put(da.idArco, da);
		}
	}
	
	void aggiornaMatriciStazione()
	{
		// Clears the station matrix cache so the next paint reloads it.
		mapMatriciStazione.clear();
	}

	private void ricalcolaMapLayoutCompleti() 
	{
		// A layout is complete when arc side data exist, count as many arcs as touch the location
		// and contain each of them; mapLocalitaArchi must be built first.
		mapLocalitaLayoutCompleto = new HashMap<>();
		mapLocalitaArchiLocalita = new HashMap<>();
	
		for(LocalitaOrarioGrafico log : listaLocalitaOrarioGrafico)
		{
			Map<Integer,DatiArco> mArchi = mapLocalitaArchi.get(log.localita.getID());
			Map<Integer,DatiArcoLocalita> mArchiLocalita = interfacciaOrario.getInfrastruttura().getDatiArcoLocalitaNoIndet(log.localita.getID());
			if(mArchiLocalita==null)
			{
				mapLocalitaLayoutCompleto.put(log.localita.getID(),false);
				continue;
			}
			mapLocalitaArchiLocalita.put(log.localita.getID(),mArchiLocalita);
			
			// Different counts mean some arc has no side data.
			if(mArchi.size()!=mArchiLocalita.size())
			{
				mapLocalitaLayoutCompleto.put(log.localita.getID(),false);
				continue;
			}

			boolean completo = true;
			for(int idArco : mArchi.keySet())
				if(!mArchiLocalita.containsKey(idArco))
				{
					mapLocalitaLayoutCompleto.put(log.localita.getID(),false);
					completo = false;
				}
			if(completo)
				mapLocalitaLayoutCompleto.put(log.localita.getID(),true);
		}
	}

	/** Disegna un arco di entrata o di uscita a lato di un binario.
	 * @param isSx se true disegna le linee nella metà sinistra altrimenti nella metà destra
	 * @param isEntrante se true disegna l'ingresso altrimenti l'uscita 
	 * @param xCentro coordinata x del centro su cui sono disegnate le linee
	 * @param yCentro coordinata y del centro su cui sono disegnate le linee
	 */
	private void disegnaLinee(Graphics2D g2d, boolean isSx, boolean isEntrante, boolean lineaGrossa, double xCentro, double yCentro) 
	{
		Stroke s = g2d.getStroke();
		// Thick stroke when more than one other line shares the side; the caller's stroke is
		// restored at the end.
		g2d.setStroke(lineaGrossa ? strokeLineeMultiple : strokeLineeSingole);
		
		// Left arcs sit in a box from 18 to 6 pixels left of the centre, right arcs from 6 to 18
		// right; entering arcs sit above the location line.
		double x = xCentro + (isSx ? (-DISTANZA_LINEE_A_LATO_DA_CENTRO_X-LARGHEZZA_ARCO_LINEE_A_LATO) : DISTANZA_LINEE_A_LATO_DA_CENTRO_X);
		double y = yCentro + (isEntrante ? -ALTEZZA_ARCO_LINEE_A_LATO : 0);

		double startAngle;
		double ext;
		// Each case draws 60 degrees of ellipse, starting at 45, -45, 135 or -135 degrees and
		// turning in the sense of ext's sign.
		if(		isSx && isEntrante	)
		{
			startAngle = Math.PI/4;
			ext = -Math.PI/3;
		}
		else if(isSx && !isEntrante )
		{
			startAngle = -Math.PI/4;
			ext = Math.PI/3;
		}
		else if(!isSx && isEntrante	)
		{
			startAngle = 3*Math.PI/4;
			ext = Math.PI/3;
		}
		else 
		{
			startAngle = -3*Math.PI/4;
			ext = -Math.PI/3;
		}
		g2d.drawArc(
				(int)x,
				(int)y,
				LARGHEZZA_ARCO_LINEE_A_LATO, 
				ALTEZZA_ARCO_LINEE_A_LATO,
				(int) Math.toDegrees(startAngle), 
				(int) Math.toDegrees(ext));
		
		g2d.setStroke(s);
	}
	
	private void disegnaBinariInStazione(Graphics2D g2d, int idLocalita, double x, double y)
	{
		
		DatiTipoDiLocalita.TipoDiLocalita tdl = interfacciaOrario.getInfrastruttura().mapLocalita().get(idLocalita).getTipo().getTipo();
		if((!(tdl==DatiTipoDiLocalita.TipoDiLocalita.STA)) || interfacciaOrario.getInfrastruttura().getBinariStazione(idLocalita)==null)
			return;

		int nBinari = interfacciaOrario.getInfrastruttura().getBinariStazione(idLocalita).size();

		int xCx = (int) Math.round(x);
		int xSx = xCx + LARGHEZZA_LOCALITA_BINARI_A_LATO/4 - LARGHEZZA_LOCALITA_BINARI_A_LATO/2;
		int xDx = xCx + 3*LARGHEZZA_LOCALITA_BINARI_A_LATO/4 - LARGHEZZA_LOCALITA_BINARI_A_LATO/2 + 1;
		
		int intY = (int) Math.round(y);

		Color c = g2d.getColor();
		g2d.setColor(Color.black);

		if(		nBinari == 1 ||
				nBinari >= 3 )
			g2d.drawLine(xCx, intY - ALTEZZA_LOCALITA_BINARI_A_LATO/2, xCx, intY + ALTEZZA_LOCALITA_BINARI_A_LATO/2);

		if(nBinari == 2)
		{
			g2d.drawLine(xSx + 2, intY - ALTEZZA_LOCALITA_BINARI_A_LATO/2, xSx + 2, intY + ALTEZZA_LOCALITA_BINARI_A_LATO/2);
			g2d.drawLine(xDx - 2, intY - ALTEZZA_LOCALITA_BINARI_A_LATO/2, xDx - 2, intY + ALTEZZA_LOCALITA_BINARI_A_LATO/2);
		}
		else
		if(nBinari >= 3)
		{
			g2d.drawLine(xSx, intY - ALTEZZA_LOCALITA_BINARI_A_LATO/2, xSx, intY + ALTEZZA_LOCALITA_BINARI_A_LATO/2);
			g2d.drawLine(xDx, intY - ALTEZZA_LOCALITA_BINARI_A_LATO/2, xDx, intY + ALTEZZA_LOCALITA_BINARI_A_LATO/2);
		}
		
		g2d.setColor(c);
	}

	
	/** Disegna il rettangolo di sfondo di ogni località della sequenza di archi diretti,
	 * con il suo bordo e i binari di stazione.
	 * @param g2d
	 * @param mapYCorretteLocalita 
	 * @param x
	 */
	private void disegnaSfondoBinariALato(Graphics2D g2d, Map<Integer, Double> mapYCorretteLocalita, double x) 
	{
		// Fills and outlines a 22 by 12 box at each location, the first arc's origin first and
		// then each destination, and draws its track marks; plain locations take the background
		// colour and stations or junctions white.
		if(listaArchiDiretti.isEmpty())
			return;

		/* primo arco della sequenza */
		DatiArco primoArco = mapArchi.get(listaArchiDiretti.getFirst());
		IDatiTipoDiLocalita tipo = interfacciaOrario.getInfrastruttura().mapLocalita().get(primoArco.idLocalitaProvenienza).getTipo();
		boolean isLayoutCompleto = isLayoutCompleto(primoArco.idLocalitaProvenienza);

		if(!(tipo.isStazione() || tipo.isBivio()))
			g2d.setColor(layerOrarioGrafico.COLORE_BACKGROUND_NOISE);
		else
		{
			if(isLayoutCompleto)
			{
				if(tipo.isStazione())
					if(getPosizioneDritta(primoArco.idLocalitaProvenienza,primoArco.idArco) == null)
					{
						Color c = g2d.getColor();
						g2d.setColor(COLORE_STAZIONE_SENZA_DRITTA);
						g2d.fillRect((int) (x-LARGHEZZA_LOCALITA_BINARI_A_LATO/2), (int) (mapYCorretteLocalita.get(primoArco.idLocalitaProvenienza)-ALTEZZA_LOCALITA_BINARI_A_LATO/2), LARGHEZZA_LOCALITA_BINARI_A_LATO, ALTEZZA_LOCALITA_BINARI_A_LATO);
						g2d.setColor(c);
					}
			}
			else
			{
				Color c = g2d.getColor();
				g2d.setColor(COLORE_LOCALITA_LAYOUT_INCOMPLETO);
				g2d.fillRect((int) (x-LARGHEZZA_LOCALITA_BINARI_A_LATO/2), (int) (mapYCorretteLocalita.get(primoArco.idLocalitaProvenienza)-ALTEZZA_LOCALITA_BINARI_A_LATO/2), LARGHEZZA_LOCALITA_BINARI_A_LATO, ALTEZZA_LOCALITA_BINARI_A_LATO);
				g2d.setColor(c);
			}
			g2d.setColor(Color.white);
		}

		g2d.fillRect((int) (x-LARGHEZZA_LOCALITA_BINARI_A_LATO/2), (int) (mapYCorretteLocalita.get(primoArco.idLocalitaProvenienza)-ALTEZZA_LOCALITA_BINARI_A_LATO/2), LARGHEZZA_LOCALITA_BINARI_A_LATO, ALTEZZA_LOCALITA_BINARI_A_LATO);
		g2d.setColor(COLORE_STRUTTURA);
		g2d.drawRect((int) (x-LARGHEZZA_LOCALITA_BINARI_A_LATO/2), (int) (mapYCorretteLocalita.get(primoArco.idLocalitaProvenienza)-ALTEZZA_LOCALITA_BINARI_A_LATO/2), LARGHEZZA_LOCALITA_BINARI_A_LATO, ALTEZZA_LOCALITA_BINARI_A_LATO);
		disegnaBinariInStazione(g2d, primoArco.idLocalitaProvenienza, x, mapYCorretteLocalita.get(primoArco.idLocalitaProvenienza));

		for(int idArco : listaArchiDiretti)
		{
			DatiArco da = mapArchi.get(idArco);
			tipo = interfacciaOrario.getInfrastruttura().mapLocalita().get(da.idLocalitaDestinazione).getTipo();
			isLayoutCompleto = isLayoutCompleto(da.idLocalitaDestinazione);

			if(!(tipo.isStazione() || tipo.isBivio()))
				g2d.setColor(layerOrarioGrafico.COLORE_BACKGROUND_NOISE);
			else
			{
				if(isLayoutCompleto)
				{
					if(tipo.isStazione())
						if(getPosizioneDritta(da.idLocalitaDestinazione,da.idArco) == null)
						{
							Color c = g2d.getColor();
							g2d.setColor(COLORE_STAZIONE_SENZA_DRITTA);
							g2d.fillRect((int) (x-LARGHEZZA_LOCALITA_BINARI_A_LATO/2), (int) (mapYCorretteLocalita.get(da.idLocalitaDestinazione)-ALTEZZA_LOCALITA_BINARI_A_LATO/2), LARGHEZZA_LOCALITA_BINARI_A_LATO, ALTEZZA_LOCALITA_BINARI_A_LATO);
							g2d.setColor(c);
						}
				}
				else
				{
					Color c = g2d.getColor();
					g2d.setColor(COLORE_LOCALITA_LAYOUT_INCOMPLETO);
					g2d.fillRect((int) (x-LARGHEZZA_LOCALITA_BINARI_A_LATO/2), (int) (mapYCorretteLocalita.get(da.idLocalitaDestinazione)-ALTEZZA_LOCALITA_BINARI_A_LATO/2), LARGHEZZA_LOCALITA_BINARI_A_LATO, ALTEZZA_LOCALITA_BINARI_A_LATO);
					g2d.setColor(c);
				}
				g2d.setColor(Color.white);
			}

			g2d.fillRect((int) (x-LARGHEZZA_LOCALITA_BINARI_A_LATO/2), (int) (mapYCorretteLocalita.get(da.idLocalitaDestinazione)-ALTEZZA_LOCALITA_BINARI_A_LATO/2), LARGHEZZA_LOCALITA_BINARI_A_LATO, ALTEZZA_LOCALITA_BINARI_A_LATO);
			g2d.setColor(COLORE_STRUTTURA);
			g2d.drawRect((int) (x-LARGHEZZA_LOCALITA_BINARI_A_LATO/2), (int) (mapYCorretteLocalita.get(da.idLocalitaDestinazione)-ALTEZZA_LOCALITA_BINARI_A_LATO/2), LARGHEZZA_LOCALITA_BINARI_A_LATO, ALTEZZA_LOCALITA_BINARI_A_LATO);
			disegnaBinariInStazione(g2d, da.idLocalitaDestinazione, (int) x, mapYCorretteLocalita.get(da.idLocalitaDestinazione).intValue());
		}
	}

	/**
	 * Position of the straight track for an arc at a location, null when none is known; the map is
	 * built on first use.
	 */
	private Integer getPosizioneDritta(int idLocalita, int idArco) 
	{
		if(mapLocalitaArchiPosizioneBinariDritte == null)
			aggiornaPosizioniBinariDritte();
		return mapLocalitaArchiPosizioneBinariDritte.containsKey(idLocalita) 
				? mapLocalitaArchiPosizioneBinariDritte.get(idLocalita).get(idArco) 
						: null;
	}
	
	/**
	 * Costruisce, per ogni località, la mappa da idArco alla posizione del binario di dritta.
	 */
	private void aggiornaPosizioniBinariDritte()
	{
		// For each corridor location, maps each straight-passage itinerary's arc to its track's
		// position.
		mapLocalitaArchiPosizioneBinariDritte = new HashMap<Integer, Map<Integer, Integer>>();
		for(LocalitaOrarioGrafico locOG:listaLocalitaOrarioGrafico)
		{
			int idLoc = locOG.localita.getID();
			mapLocalitaArchiPosizioneBinariDritte.put(idLoc, new HashMap<>());
			Set<DatiItinerarioDrittaStazione> didsSet = interfacciaOrario.getInfrastruttura().getItinerariDrittaStazione(idLoc);
			if(didsSet!=null)
				for(DatiItinerarioDrittaStazione dids : didsSet)
				{
					mapLocalitaArchiPosizioneBinariDritte.get(idLoc).put(dids.idArco,interfacciaOrario.getInfrastruttura().getBinariStazione(locOG.localita.getID()).get(dids.idBinarioStazione).posizione);
				}
		}
	}

	@SuppressWarnings("unused")
	private Map<Integer,DatiBinario> getBinariStazione(int idLocalita) 
	{
		// Never returns null, so counts and emptiness checks also work for stations without
		// tracks.
		Map<Integer,DatiBinario> ret = interfacciaOrario.getInfrastruttura().getBinariStazione(idLocalita);
		if(ret==null)
			return new HashMap<Integer, DatiBinario>();
		return ret;
	}

	/**
	 * Ids of the corridor locations whose type is a station.
	 */
	Set<Integer> getStazioniCorridoio()
	{
		Set<Integer> res = new HashSet<Integer>();
		for(LocalitaOrarioGrafico log:listaLocalitaOrarioGrafico)
		{
			if(log.localita.getTipo().isStazione())
				res.add(log.localita.getID());
		}
		return res;
	}

	
	/** Disegna una linea verticale centrata in (x,y), con altezza il valore costante LUNGHEZZA_BINARI_A_LATO e con grossezza a piacere. */
	private void disegnaBinario(Graphics2D g2d, boolean isSx, boolean lineaGrossa, double x, double y) 
	{
		Stroke s = g2d.getStroke();
		g2d.setStroke(lineaGrossa ? strokeLineeMultiple : strokeLineeSingole);
		
		// Drawn 5 pixels left or right of x.
		g2d.drawLine(
				(int) (x + (isSx ? -SEMIINTERDISTANZA_BINARI_A_LATO : SEMIINTERDISTANZA_BINARI_A_LATO)),
				(int) (y - LUNGHEZZA_BINARI_A_LATO/2),
				(int) (x + (isSx ? -SEMIINTERDISTANZA_BINARI_A_LATO : SEMIINTERDISTANZA_BINARI_A_LATO)),
				(int) (y + LUNGHEZZA_BINARI_A_LATO/2));
		
		g2d.setStroke(s);
	}

	/**
	 * Entry stub: moves to 10 pixels left and 6 above or below p, then draws to p, so the path
	 * continues from p.
	 */
	private void aggiungiGambettaEntranteAPath(GeneralPath gp, boolean isSopra, Point2D p)
	{
		gp.moveTo(p.getX()-LUNGHEZZA_SEGMENTI_TRENI_ENTRANTI_USCENTI_X, p.getY() + (isSopra ? -LUNGHEZZA_SEGMENTI_TRENI_ENTRANTI_USCENTI_Y : LUNGHEZZA_SEGMENTI_TRENI_ENTRANTI_USCENTI_Y));
		gp.lineTo(p.getX(),p.getY());
	}
	
	/**
	 * Exit stub: the same shape 10 pixels right of p, leaving the path's current point at p.
	 */
	private void aggiungiGambettaUscenteAPath(GeneralPath gp, boolean isSopra, Point2D p)
	{
		gp.moveTo(p.getX()+LUNGHEZZA_SEGMENTI_TRENI_ENTRANTI_USCENTI_X, p.getY() + (isSopra ? -LUNGHEZZA_SEGMENTI_TRENI_ENTRANTI_USCENTI_Y : LUNGHEZZA_SEGMENTI_TRENI_ENTRANTI_USCENTI_Y));
		gp.lineTo(p.getX(),p.getY());
	}
	
	boolean isBinarioPermesso(int idBinario)
	{
		if(setIdBinariPermessi == null)
			return true;
		return setIdBinariPermessi.contains(idBinario);
	}

	protected void setBinariPermessi(Collection<Integer> setIdBinariPermessi)
	{
		// Permitted tracks change an expanded station's height: its height is snapped to the old
		// maximum, the maximum is recomputed and then animated to; collapsed stations only get the
		// new maximum.
		this.setIdBinariPermessi = setIdBinariPermessi;
		for(LocalitaOrarioGrafico log:mapLocalitaOrarioGrafico.values())
			if(log.localita.getTipo().isStazione())
			{
				if(!log.isCollapsed())
					log.setAltezzaTempoReale(log.getAltezzaMassima());
				log.aggiornaAltezzaMassima();
				if(!log.isCollapsed())
					new Animator(log).avvia(log.getAltezzaMassima());
			}
		layerOrarioGrafico.orarioGraficoBase.repaint();
	}

	public void disegnaElementiAggiuntivi(Graphics2D g2d, Map<Integer, Double> mapYCorretteLocalita, Map<IDTreno, TreeSet<ElementoPercorsoArcoAssoluto>> dpDisegnati) 
	{
		// nessun elemento aggiuntivo da disegnare
	}

	/** Invia una formattazione del numero di treno secondo il formato di tipo corrente. Usato in sostanza per ricavare la stringa con cui è vestita l'etichetta del treno */
	public String getNumeroTreno(IDTreno idTreno) 
	{
		// Same call used when all labels are refreshed after a format or separator change.
		return tnf.getNumeroTrenoFormattato(interfacciaTreni, idTreno, 1, separatoreNumeroTreno);
	}

	/** Modifica la rappresentazione del numero di treno e aggiorna la rappresentazione delle etichette dei treni visualizzate. */
	public void setTrainNumberFormat(TrainNumberFormat tnf) 
	{
		// Refreshes every label's text at once, then repaints.
		this.tnf = tnf;
		if(tnf != null && mapDescrittoreEtichetta != null)
			for(EtichettaTrenoOrarioGrafico etog : mapDescrittoreEtichetta.values())
				etog.setTesto(tnf.getNumeroTrenoFormattato(interfacciaTreni, etog.idTreno, 1, separatoreNumeroTreno));
		layerOrarioGrafico.orarioGraficoBase.repaint();
	}

	/** Assegna il separatore per la formattazione del numero di treno. */
	public void setSeparatoreNumeroTreno(String separatore) 
	{
		separatoreNumeroTreno = separatore;
		if(tnf != null && mapDescrittoreEtichetta != null)
			for(EtichettaTrenoOrarioGrafico etog : mapDescrittoreEtichetta.values())
				etog.setTesto(tnf.getNumeroTrenoFormattato(interfacciaTreni, etog.idTreno, 1, separatoreNumeroTreno));
		layerOrarioGrafico.orarioGraficoBase.repaint();
	}

	void setMostraTempiSostaEPercorrenza(boolean b) 
	{
		mostraTempiSostaEPercorrenza = b;
	}
	
	/**
	 * Splits the running time before an arrival into triangles from the previous point p1: further
	 * allowance between p2 and p3, supplementary between p3 and p4, additional between p4 and p5,
	 * where p3..p5 lie back along the arrival line by the cumulative allowances. Arrival 36000
	 * with 30, 60 and 90 seconds puts them at 35970, 35910 and 35820.
	 */
	private void disegnaTempiPercorrenza(Graphics2D g2d, Point2D p1,
			Point2D p2, DatiPercorso dp, AffineTransform at) {
		Color c = g2d.getColor();
		//Quando i dati del corrispondente DatiPercorso sono null, impediamo al
		//programma di disegnare i tempi di percorrenza.
		if (dp.oraArrivo == null) {
			return;
		}
		// The first passage has no preceding arc.
		if (dp.passaggio == 1)
			return;
		int addRunTime = 0;
		int supRunTime = 0;
		int ultRunTime = 0;
		// Single train: the arc before this stop belongs to row passaggio-2 (zero-based), with
		// null allowances read as zero.
		if (dp.idTreno.isTrenoSingolo()) {
			DatiPercorsoLocalita dpl = interfacciaOrario.getTreni()
					.getPercorso(dp.idTreno).get(dp.passaggio - 2);
			if (dpl.datiPercorsoArco == null) {
				return;
			}
			addRunTime = dpl.datiPercorsoArco.tempoPercorrenzaAddizionale == null ? 0
					: dpl.datiPercorsoArco.tempoPercorrenzaAddizionale;
			supRunTime = dpl.datiPercorsoArco.tempoPercorrenzaSupplementare == null ? 0
					: dpl.datiPercorsoArco.tempoPercorrenzaSupplementare;
			ultRunTime = dpl.datiPercorsoArco.tempoPercorrenzaUlteriore == null ? 0
					: dpl.datiPercorsoArco.tempoPercorrenzaUlteriore;
		} else {
			DatiFamigliaPercorsoLocalita dpl;
			// Family member with a progressive: the gap between the family passage and the train
			// passage at this location shifts the lookup into the family route.
			if (dp.idTreno.getProgressivaTrenoFamiglia() != null) {
				// fermate inserite
				int passTagliati = 0;
				for (DatiFamigliaPercorsoLocalita dfpl : interfacciaOrario
						.getFamiglie().getPercorsoFamiglia(
								dp.idTreno.getIDFamiglia())) {
					if (dfpl.idLocalita == dp.idLocalita) {
						passTagliati = dfpl.passaggio - dp.passaggio;
						break;
					}
				}
				if (dp.passaggio - 2 - passTagliati < 0)
					return;
				if (dp.passaggio - 2 + passTagliati < 0)
					dpl = null;
				else {
					dpl = interfacciaOrario.getFamiglie().getPercorsoFamiglia(
							dp.idTreno.getIDFamiglia())
							.get(dp.passaggio - 2 + passTagliati);
				}
			} else {
				// Family member without a progressive: the location is searched from the end of
				// the family route and the row counted from that end; an index outside the route
				// draws nothing.
				LinkedList<DatiFamigliaPercorsoLocalita> percorsoFamiglia = interfacciaOrario
						.getFamiglie().getPercorsoFamiglia(
								dp.idTreno.getIDFamiglia());

				// fermate tagliate;
				int passTagliati = 0;
				for (int i = 1; i <= percorsoFamiglia.size(); i++) {
					final DatiFamigliaPercorsoLocalita dfpl = percorsoFamiglia
							.get(percorsoFamiglia.size() - i);
					if (dfpl.idLocalita == dp.idLocalita) {
						passTagliati = i - dp.passaggio;
						break;
					}
				}
				if ((percorsoFamiglia.size() - dp.passaggio - passTagliati < 0)
						|| percorsoFamiglia.size() - dp.passaggio
								- passTagliati >= percorsoFamiglia.size()) {
					return;
				}
				dpl = percorsoFamiglia
						.get(percorsoFamiglia.size() - dp.passaggio
								- passTagliati);

			}

			if ((dpl == null) || (dpl.datiFamigliaPercorsoArco == null)) {
				return;
			}
			addRunTime = dpl.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale == null ? 0
					: dpl.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale;
			
			// Percentage allowances are turned into seconds from the minimum running time and the
			// arc length.
			if (interfacciaOrario.getFamiglie().isAllungamentiPercentualiAdd(dpl.idFamiglia)) {
				
				addRunTime = UtilitaInterpolazioneOrario.percentualiInSecondiPercorrenza(
						dpl.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale,
						dpl.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo,
						interfacciaOrario.getInfrastruttura().mapArchi().get(dpl.datiFamigliaPercorsoArco.idArco).lunghezza);
			}
			
			supRunTime = dpl.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare == null ? 0
					: dpl.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare;
			
			if (interfacciaOrario.getFamiglie().isAllungamentiPercentualiSupp(dpl.idFamiglia)) {
				supRunTime = UtilitaInterpolazioneOrario.percentualiInSecondiPercorrenza(
						dpl.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare,
						dpl.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo,
						interfacciaOrario.getInfrastruttura().mapArchi().get(dpl.datiFamigliaPercorsoArco.idArco).lunghezza);
			}
			
			ultRunTime = dpl.datiFamigliaPercorsoArco.tempoPercorrenzaUlteriore == null ? 0
					: dpl.datiFamigliaPercorsoArco.tempoPercorrenzaUlteriore;
		}

		// Each point is the transformed arrival time minus the cumulative allowances, placed at
		// the arrival's y.
		Point2D p3 = at.transform(new Point2D.Double(getXSecondo(
				dp.oraArrivo - ultRunTime).doubleValue(), 0), null);
		p3.setLocation(p3.getX(), p2.getY());
		Point2D p4 = at.transform(
				new Point2D.Double(getXSecondo(
						(dp.oraArrivo - ultRunTime - supRunTime)).doubleValue(),
						0), null);
		p4.setLocation(p4.getX(), p2.getY());
		Point2D p5 = at.transform(
				new Point2D.Double(getXSecondo(
						(dp.oraArrivo - ultRunTime - supRunTime - addRunTime))
						.doubleValue(), 0), null);
		p5.setLocation(p5.getX(), p2.getY());

		 // riempimento
		if (ultRunTime != 0) {
			GeneralPath gp = new GeneralPath();
			gp.moveTo(p1.getX(), p1.getY());
			gp.lineTo(p2.getX(), p2.getY());
			gp.lineTo(p3.getX(), p3.getY());
			gp.closePath();
			//disegniamo il tempo di percorrenza ULTERIORE con colore diverso
			//in base al fatto che sia cioè positivo o negativo.
			g2d.setPaint(ultRunTime > 0 ? COLORE_TDP_ULT : COLORE_TDP_ULT_NEGATIVE);
			g2d.fill(gp);
		}
		if (supRunTime != 0) {
			GeneralPath gp = new GeneralPath();
			gp.moveTo(p1.getX(), p1.getY());
			gp.lineTo(p3.getX(), p3.getY());
			gp.lineTo(p4.getX(), p4.getY());
			gp.closePath();
			//disegniamo il tempo di percorrenza SUPPLEMENTARE con colore diverso
			//in base al fatto che sia cioè positivo o negativo.
			g2d.setPaint(supRunTime > 0 ? COLORE_TDP_SUP : COLORE_TDP_SUP_NEGATIVE);
			g2d.fill(gp);
		}
		if (addRunTime != 0) {
			GeneralPath gp = new GeneralPath();
			gp.moveTo(p1.getX(), p1.getY());
			gp.lineTo(p4.getX(), p4.getY());
			gp.lineTo(p5.getX(), p5.getY());
			gp.closePath();
			//disegniamo il tempo di percorrenza ADDIZIONALE con colore diverso
			//in base al fatto che sia cioè positivo o negativo.
			g2d.setColor(addRunTime > 0 ? COLORE_TDP_ADD : COLORE_TDP_ADD_NEGATIVE);
			g2d.fill(gp);
		}

		g2d.setColor(c);
	}

	/**
	 * For stop types, draws bars 18 pixels tall above the departure point: the supplementary stop
	 * allowance right before departure and the additional one before that, negative or null values
	 * counting as zero. Departure 36000 with 60 and 120 seconds gives 35940..36000 and
	 * 35820..35940.
	 */
	private void disegnaTempiSosta(Graphics2D g2d, Point2D p1, DatiPercorso dp,
			AffineTransform at) {
		if (dp.oraPartenza == null) {
			return;
		}
		// calcolo del tempo di sosta
			
		Point2D p3=p1;
		
		switch (dp.tipoPassaggio) {
		case FERMATA_SERVIZIO:
		case FERMATA_DISCESA:
		case FERMATA_SALITA:
		case FERMATA:
			int supStopTime;
			int addStopTime;
			// The stop's row is passaggio-1; family members without a progressive count it from
			// the end of the family route.
			if(dp.idTreno.isTrenoSingolo()){
				DatiPercorsoLocalita dpl = interfacciaOrario.getTreni()
						.getPercorso(dp.idTreno).get(dp.passaggio - 1);
				supStopTime = (dpl.tempoDiSostaSupplementare != null)
						&& (dpl.tempoDiSostaSupplementare >= 0) ? dpl.tempoDiSostaSupplementare
						: 0;
				addStopTime = (dpl.tempoDiSostaAddizionale != null)
						&& (dpl.tempoDiSostaAddizionale >= 0) ? dpl.tempoDiSostaAddizionale
						: 0;
				
			
			}else{
				DatiFamigliaPercorsoLocalita dpl;
				if(dp.idTreno.getProgressivaTrenoFamiglia() != null){
					dpl = interfacciaOrario.getFamiglie()
							.getPercorsoFamiglia(dp.idTreno.getIDFamiglia()).get(dp.passaggio-1);
					supStopTime = (dpl.tempoDiSostaSupplementare != null)
							&& (dpl.tempoDiSostaSupplementare >= 0) ? dpl.tempoDiSostaSupplementare
							: 0;
					addStopTime = (dpl.tempoDiSostaAddizionale != null)
							&& (dpl.tempoDiSostaAddizionale >= 0) ? dpl.tempoDiSostaAddizionale
							: 0;
					
				}else{
					LinkedList<DatiFamigliaPercorsoLocalita> percorsoFamiglia = interfacciaOrario.getFamiglie()
							.getPercorsoFamiglia(dp.idTreno.getIDFamiglia());
					dpl = percorsoFamiglia.get(percorsoFamiglia.size()-dp.passaggio);
					supStopTime = (dpl.tempoDiSostaSupplementare != null)
							&& (dpl.tempoDiSostaSupplementare >= 0) ? dpl.tempoDiSostaSupplementare
							: 0;
					addStopTime = (dpl.tempoDiSostaAddizionale != null)
							&& (dpl.tempoDiSostaAddizionale >= 0) ? dpl.tempoDiSostaAddizionale
							: 0;
					
				}
						
				
			}

			
			if (supStopTime > 0) {
				Point2D p2 = at.transform(new Point2D.Double(getXSecondo(
						dp.oraPartenza - supStopTime).doubleValue(), 0), null);
				p2.setLocation(p2.getX(), p1.getY());

				GeneralPath gp= new GeneralPath();
				gp.moveTo(p3.getX(), p3.getY());
				gp.lineTo(p2.getX(), p2.getY());
				gp.lineTo(p2.getX(), p2.getY()-18);
				gp.lineTo(p3.getX(), p3.getY()-18);
				gp.closePath();

				g2d.setColor(COLORE_TDS_SUP);
				g2d.fill(gp);
			}
			if (addStopTime > 0) {
				Point2D p2 = at.transform(new Point2D.Double(getXSecondo(
						dp.oraPartenza - supStopTime).doubleValue(), 0), null);
				Point2D p4 = at.transform(new Point2D.Double(getXSecondo(
						dp.oraPartenza - supStopTime - addStopTime).doubleValue(), 0), null);
				p2.setLocation(p2.getX(), p1.getY());
				p4.setLocation(p4.getX(), p1.getY());

				GeneralPath gp= new GeneralPath();
				gp.moveTo(p2.getX(), p2.getY());
				gp.lineTo(p4.getX(), p4.getY());
				gp.lineTo(p4.getX(), p4.getY()-18);
				gp.lineTo(p2.getX(), p2.getY()-18);
				gp.closePath();

				g2d.setColor(COLORE_TDS_ADD);
				g2d.fill(gp);
			}
			break;
		default:
			break;
		}
	}
	
	public void disegnaAllaFine(Graphics2D g2d, Map<Integer, Double> mapYCorretteLocalita) {
	}
	
	/**
	 * @param spessore the spessorePianificatoFisso to set
	 */
	public void setSpessorePianificatoFisso(Float spessore) {
		// Stores the thickness and pushes it to every existing train graphic.
		this.spessorePianificatoFisso = spessore;
		for(TrenoOrarioGrafico tog : this.mapTrenoOrarioGrafico.values()){
			tog.setSpessoreFisso(spessore);
		}
	}
	

	void setModalitaNascondiStazioni(ModalitaNascondiStazioni modalitaNascondiStazioni) {
		// Hiding labels or lines changes the reserved widths, so both are reset.
		this.modalitaNascondiStazioni = modalitaNascondiStazioni;
		this.larghezzaKmPoints = null;
		this.larghezzaNomiLocalita = null;
		invalidaBackBuffer();
	}

	void setIsFiltroTreniAttivo(boolean b) {
		isFiltroTreniAttivo = b;
	}

	boolean isFiltroTreniAttivo() {
		return isFiltroTreniAttivo;
	}


	void setUsaColoriTipoDiArcoCustom(boolean b) {
		this.usaColoriTipoDiArcoCustom = b;
	}

	/**
	 * Animates one station's real height on a java.util.Timer ticking every 10 ms; each tick
	 * advances the tween and refreshes the zoom and pan limits, and the task cancels the timer
	 * once the height is within 1e-6 of the target.
	 */
	class Animator {
		private Toolkit toolkit;
		private Timer timer;
		private TweenManager manager;
		private boolean interrupted=false;
		private LocalitaOrarioGrafico log;

		/**
		 * Each animator owns its Timer; avvia replaces it.
		 */
		Animator(LocalitaOrarioGrafico log) {
			this.log=log;
			toolkit = Toolkit.getDefaultToolkit();
			timer = new Timer();
		}

		/**
		 * Starts a tween to the target with duration argument 30; the old Timer is cancelled and
		 * replaced because a cancelled java.util.Timer cannot schedule again.
		 */
		private void avvia(double valoreFinale) {
			
			this.interrupted=false;
			
			// setup tween
			manager = new TweenManager();
			Tween.set(log, 0);
			Tween.to(log, 0, 30).target((float) valoreFinale, (float) valoreFinale).start(manager);
			timer.cancel();
			timer = new Timer();
			timer.schedule(new CustomTimerTask(valoreFinale), 0, 10);
		}

		/**
		 * Cancels the timer, ignoring any error.
		 */
		private void close() {
			try {
				timer.cancel();
			} catch (Exception e) {
			}
		}

		private class CustomTimerTask extends TimerTask {
			
			double valoreFinale;

			private CustomTimerTask(double valoreFinale) {
				this.valoreFinale=valoreFinale;
			}
			

			@Override
			public void run() {
				// Stops when interrupted, without a station, or once the target is reached.
				if(interrupted ||(log == null)
						|| !(Math.abs(log.getAltezzaTempoReale() - valoreFinale) > 0.000001)){
					timer.cancel();
					return;
				}
				// Advances the tween by one unit, moving the station height towards the target.
				manager.update(1);
				// Forces two-axis zoom while the limits are refreshed, then leaves the flag false.
				setForzaZoomDueAssi(true);
				aggiornaZoomMassimoEMinimo(rettangoloContenuto,false);
				aggiornaTraslazioneMassimaEMinima(rettangoloContenuto);
				setForzaZoomDueAssi(false);
				
				pannelloGrafico.repaint();
			}
		}
	}


	/**
	 * @return the disegnaOreArrivoPartenza
	 */
	public boolean isDisegnaOreArrivoPartenza() {
		return disegnaOreArrivoPartenza;
	}




	/**
	 * @param disegnaOreArrivoPartenza the disegnaOreArrivoPartenza to set
	 */
	public void setDisegnaOreArrivoPartenza(boolean disegnaOreArrivoPartenza) {
		this.disegnaOreArrivoPartenza = disegnaOreArrivoPartenza;
		this.layerOrarioGrafico.orarioGraficoBase.repaint();
	}


	/**
	 * Left-aligned text at (x, y).
	 */
	void scriviStringa(Graphics2D g2d, String str, double x, double y) {
		scriviStringa(g2d, str, x, y, false);
	}
	
	/**
	 * Fills the cached outline of the text translated to (x, y), and translates back so the
	 * graphics' transform is unchanged afterwards.
	 */
	void scriviStringa(Graphics2D g2d, String str, double x, double y, boolean rightAlign) {
		Shape s = getStringShape(g2d, str);
		if (rightAlign) {
			// Right alignment moves the start left by the outline's width so the text ends at x.
			g2d.translate(x - s.getBounds().getWidth(), y);
			g2d.fill(s);
			g2d.translate(-x + s.getBounds().getWidth(), -y);
		} else {
			g2d.translate(x, y);
			g2d.fill(s);
			g2d.translate(-x, -y);
		}
	}

	/**
	 * Outlines are cached by font description plus text, so the same text in another font gets its
	 * own entry.
	 */
	private Shape getStringShape(Graphics2D g2d, String str) {
		String key = g2d.getFont().toString() + "+" + str;
		if (!pannelloGrafico.cacheGrafica.contieneShapeTesto(key)) {
			return pannelloGrafico.cacheGrafica.creaShapeTesto(str, key, g2d.getFont(), g2d);
		} else
			return pannelloGrafico.cacheGrafica.getShapeTesto(key);
	}


	/**
	 * @return the gradiniOccupazione
	 */
	Set<ElementoBlocco> getGradiniOccupazione() {
		return gradiniOccupazione;
	}


	/**
	 * @param gradiniOccupazione the gradiniOccupazione to set
	 */
	 void setGradiniOccupazione(List<ElementoBlocco> gradiniOccupazione) {
		// Copies the blocks into a TreeSet, which orders them by their own comparison and keeps
		// one of any that compare equal; null turns the block layer off.
		if (gradiniOccupazione == null)
			this.gradiniOccupazione = null;
		else
			this.gradiniOccupazione = new TreeSet<ElementoBlocco>(gradiniOccupazione);
	}


	/**
	 * @param traccia the traccia to set
	 */
	 void setTraccia(List<ElementoPunto> traccia) {
		// Stored as given; null turns the trace off.
		this.traccia = traccia;
	}


	/**
	 * @param conflitti the conflitti to set
	 */
	 void setConflitti(List<ElementoCerchio> conflitti) {
		// Stored as given; null turns the conflict circles off.
		this.conflitti = conflitti;
	}
}
