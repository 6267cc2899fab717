package com.cymelia.orarioGrafico;

import com.cymelia.base.eventi.SelezioneTrenoEvent;
import com.cymelia.fondamentali.MatriciStazione;
import com.cymelia.fondamentali.grafica.LayerGrafico;
import com.cymelia.fondamentali.grafica.PannelloGrafico;
import com.cymelia.fondamentali.grafica.tween.Tween;
import com.cymelia.fondamentali.grafica.tween.TweenAccessor;
import com.cymelia.fondamentali.grafica.tween.TweenManager;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.treni.Treni;
import com.cymelia.motoreOrario.viste.DatiPercorso;
import com.cymelia.occupazioneBinari.TrainNumberFormat;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiArcoLocalita;
import com.cymelia.strutture.DatiCollezione;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.IDatiTipoDiLocalita;
import com.cymelia.strutture.TimeInterval;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Layer holding the content of the timetable graphic view: its state, the
 * tween accessor for station entries and the getters/setters of the display options.
 */
public class LayerContenutoOrarioGrafico extends LayerGrafico implements SelezioneTrenoEvent {
	/**
	 * Union of direct and inverse arcs in a new set, so an arc in both lists appears once and
	 * changes to the result do not touch either list.
	 */
	public Collection<Integer> getArchi() {
		Set<Integer> s = new HashSet<Integer>(listaArchiDiretti);
		s.addAll(listaArchiInversi);
		return s;
	}

	/**
	 * Blends each RGB channel halfway toward white and keeps alpha: (60, 60, 60) becomes (157,
	 * 157, 157), since (60 + 255) / 2 = 157 with integer division.
	 */
	Color attenuaColore(Color c) {
		int rTenue = 255, gTenue = 255, bTenue = 255;
		return new Color((c.getRed() + rTenue) / 2, (c.getGreen() + gTenue) / 2, (c.getBlue() + bTenue) / 2,
				(c.getAlpha()));
	}

	protected LayerOrarioGrafico layerOrarioGrafico;
	private LinkedList<Integer> listaArchiDiretti, listaArchiInversi;
	private Map<Integer, DatiArco> mapArchi;
	protected LinkedList<LocalitaOrarioGrafico> listaLocalitaOrarioGrafico;
	private LinkedList<Integer> listaKmPointsLocalita, listaDistanzeLocalita;
	private TreeSet<DatiPercorso> percorsi;
	protected int tempoInizio;
	protected int secondiDurata;
	private int scalaYArchi = 1;
	protected int scalaX = 1;
	private Map<Integer, LocalitaOrarioGrafico> mapLocalitaOrarioGrafico;
	private IDatiTipoCodice tipoCodice = null;
	private static int INTERVALLO_TACCHE_CORTE_DEFAULT = 60;
	private static int INTERVALLO_TACCHE_LUNGHE_DEFAULT = 5 * 60;
	private static int INTERVALLO_TACCHE_GRIGIE_DEFAULT = 60 * 60;
	private static double LUNGHEZZA_SEGMENTI_TRENI_ENTRANTI_USCENTI_X = 10;
	private static double LUNGHEZZA_SEGMENTI_TRENI_ENTRANTI_USCENTI_Y = 6;
	private static double SEMIINTERDISTANZA_ARCHI_BINARI_A_LATO = 2;
	private static double SEMIINTERDISTANZA_BINARI_A_LATO = 5;

	/**
	 * Tick intervals are kept in seconds: 60 for short ticks, 300 for long ticks and 3600 for grey
	 * ticks by default.
	 */
	int intervalloTaccheCorte = LayerContenutoOrarioGrafico.INTERVALLO_TACCHE_CORTE_DEFAULT;
	int intervalloTaccheLunghe = LayerContenutoOrarioGrafico.INTERVALLO_TACCHE_LUNGHE_DEFAULT;
	int intervalloTaccheGrigie = LayerContenutoOrarioGrafico.INTERVALLO_TACCHE_GRIGIE_DEFAULT;
	private int SEMILUNGHEZZA_TACCHE_CORTE = 2;
	private int SEMILUNGHEZZA_TACCHE_LUNGHE = 5;
	private static double LARGHEZZA_BINARI_A_LATO = 50;
	protected static Color COLORE_STRUTTURA = new Color(60, 60, 60);
	private static Color COLORE_ARCHI_SEMPLICI_NOISE = new Color(210, 210, 210, 255);
	private static Color COLORE_ARCHI_DOPPI_NOISE = new Color(240, 240, 240, 255);
	private static Color COLORE_ARCHI_SEMPLICI = new Color(210, 210, 210);
	private static Color COLORE_ARCHI_DOPPI = new Color(240, 240, 240);
	private static Color COLORE_LINEE_INTERDISTANZE = new Color(140, 140, 140);
	private Color COLORE_TACCHE_GRIGIE = new Color(160, 160, 160);
	private DecimalFormat decimalFormatOre = new DecimalFormat("00");
	private DecimalFormat decimalFormatDistanze = new DecimalFormat("0.0");
	private static int DISTANZA_ORE_DA_BORDO = 8;
	private static int DISTANZA_ORE_DA_BORDO_INFERIORE = 20;
	protected Map<Integer, DatiCollezione> mapCollezioni;
	protected InterfacciaOrario interfacciaOrario;
	protected InterfacciaTreni interfacciaTreni;
	private Map<String, EtichettaTrenoOrarioGrafico> mapDescrittoreEtichetta;
	private LinkedList<Boolean> listaArchiDirettiIsFSB;
	private boolean primoAggiornamentoZoom = true;
	private Rectangle2D.Double rettangoloContenuto = null;
	private boolean forzaZoomDueAssi = true;
	private Collection<VisualizzazioneTipoDiLocalita> tipiLocalitaPermessi = new HashSet<VisualizzazioneTipoDiLocalita>();
	private ModalitaNascondiStazioni modalitaNascondiStazioni = ModalitaNascondiStazioni.NESSUNO;
	private Collection<Integer> categoriePermesse = new HashSet<Integer>();
	private Collection<Integer> collezioniPermesse = new HashSet<Integer>();
	protected PosizioneEtichettaTreno posizioneEtichettaTreno = PosizioneEtichettaTreno.INCLINATA;
	protected VisualizzazioneEtichettaTreno visualizzazioneEtichettaTreno = VisualizzazioneEtichettaTreno.ONMOUSEOVER;
	private boolean mostraBinariALato = false;
	private boolean mostraInterdistanze = false;
	private boolean mostraKmPoints = false;
	private boolean mostraOreSotto = true;
	private boolean mostraOreSopra = true;
	private boolean usaColoriTipoDiArcoCustom = false;
	private Double larghezzaKmPoints;
	private Double larghezzaNomiBinari;
	private LocalitaOrarioGrafico localitaOrarioGraficoAnimata = null;
	private TweenManager manager;
	private Animator animator;
	private Map<String, IDTreno> mapDescrittoreTreno = new HashMap<String, IDTreno>();
	private Map<IDTreno, Set<String>> mapTrenoDescrittori = new HashMap<IDTreno, Set<String>>();
	private Map<IDTreno, TrenoOrarioGrafico> mapTrenoOrarioGrafico = new HashMap<IDTreno, TrenoOrarioGrafico>();
	private TreeMap<String, List<TrenoOrarioGrafico>> treniPerCollezione = new TreeMap<String, List<TrenoOrarioGrafico>>();
	private int shift;
	private Double larghezzaBinariALato = null;
	private Double larghezzaNomiLocalita = null;
	private Map<Integer, Map<Integer, DatiArco>> mapLocalitaArchi;
	private Map<Integer, Map<Integer, DatiArcoLocalita>> mapLocalitaArchiLocalita;
	private Map<Integer, MatriciStazione> mapMatriciStazione;
	private Map<Integer, Boolean> mapLocalitaLayoutCompleto;

	private Stroke strokeLineeSingole = new BasicStroke(1);
	private Stroke strokeLineeMultiple = new BasicStroke(2);
	private Stroke strokeBinariSingoli = new BasicStroke(1);
	private Stroke strokeBinariMultipli = new BasicStroke(2);
	private Map<Integer, Map<Integer, Integer>> mapLocalitaArchiPosizioneBinariDritte;
	/**
	 * Tween accessor that animates one float per location, its real-time height. Both methods
	 * accept a null target: reading yields 0 and writing does nothing, so a tween whose target has
	 * been cleared does not throw.
	 */
	private class LocalitaAccessor implements TweenAccessor<LocalitaOrarioGrafico> {

		@Override
		public int getValues(LocalitaOrarioGrafico target, int tweenType, float[] returnValues) {
			if (target == null) {
				returnValues[0] = 0;
				// Always reports one value, matching the single slot the accessor writes.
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

	private Color COLORE_STAZIONE_SENZA_DRITTA = new Color(200, 200, 200);
	private Color COLORE_LOCALITA_LAYOUT_INCOMPLETO = new Color(224, 133, 135);

	private int LARGHEZZA_LOCALITA_BINARI_A_LATO = 22;
	private int ALTEZZA_LOCALITA_BINARI_A_LATO = 12;
	private int LUNGHEZZA_BINARI_A_LATO = 8;
	private int ALTEZZA_ARCO_LINEE_A_LATO = 20;
	private int LARGHEZZA_ARCO_LINEE_A_LATO = 12;
	private int DISTANZA_LINEE_A_LATO_DA_CENTRO_X = 6;
	private Collection<Integer> setIdBinariPermessi = new HashSet<>();

	protected boolean mostraPathMulticolore = false;

	protected boolean disegnaPianificato = true;
	private boolean mostraDirezioneNormale = true;
	private boolean mostraDirezioneInversa = true;
	private boolean disegnaOreArrivoPartenza;

	private DecimalFormat df = new DecimalFormat("00");

	private boolean mostraSelettori = false;

	public void setMostraSelettori(boolean mostraSelettori) {
		this.mostraSelettori = mostraSelettori;
	}

	private boolean mostraTempiSostaEPercorrenza = false;


	private Color COLORE_TDP_ADD = new Color(255, 225, 0, 255);
	private Color COLORE_TDP_ADD_NEGATIVE = new Color(255, 104, 0, 255);
	private Color COLORE_TDP_SUP = Color.GREEN.darker();
	private Color COLORE_TDP_SUP_NEGATIVE = Color.RED;
	private Color COLORE_TDP_ULT = Color.BLUE;
	private Color COLORE_TDP_ULT_NEGATIVE = new Color(255, 0, 170, 255);
	private Color COLORE_TDS_ADD = new Color(245, 211, 40, 255);
	private Color COLORE_TDS_SUP = new Color(46, 150, 65, 255);


	private boolean disabilitaEventoSelezione = false;

	private Set<IDTreno> treniSelezionati = new HashSet<IDTreno>();
	private Float spessorePianificatoFisso = null;
	private boolean isFiltroTreniAttivo = false;

	public double getXSuPannello(AffineTransform at, int secondo) {
		// Converts a second of the timetable to a panel x coordinate through the given transform;
		// y is fixed at 0 because only the horizontal position is needed.
		return at.transform(new Point2D.Double(getXSecondo(secondo), 0), null).getX();
	}

	private VisualizzazioneTipoDiLocalita getVisualizzazioneTipoDiLocalita(IDatiTipoDiLocalita tipoDiLocalita) {
		// Returns null when the collection is null or when no entry matches the location type;
		// callers must treat null as "not shown".
		if (tipiLocalitaPermessi == null)
			return null;
		for (VisualizzazioneTipoDiLocalita vtdl : tipiLocalitaPermessi) {
			if (vtdl.getTipoDiLocalita().equals(tipoDiLocalita))
				return vtdl;
		}
		return null;
	}

	private GraphicalStopTimeEditor gste = null;
	protected TrainNumberFormat tnf = TrainNumberFormat.COMPLETE;
	protected String separatoreNumeroTreno = "";

	private Treni.SelezioneColoreTrenoEnum usaColoriTreni = Treni.SelezioneColoreTrenoEnum.DA_TRENO;

	public Treni.SelezioneColoreTrenoEnum getUsaColoriTreni() {
		return usaColoriTreni;
	}

	public void setUsaColoriTreni(Treni.SelezioneColoreTrenoEnum usaColoriTreni) {
		this.usaColoriTreni = usaColoriTreni;
	}

	private boolean mostraKmPointsComeValoriAssoluti = true;
	private ResourceBundle testi;
	private TreeSet<ElementoBlocco> gradiniOccupazione;
	private List<ElementoPunto> traccia;
	private List<ElementoCerchio> conflitti;

	LayerContenutoOrarioGrafico(PannelloGrafico pannelloGrafico, LayerOrarioGrafico layerOrarioGrafico) {
		super(pannelloGrafico);
		this.layerOrarioGrafico = layerOrarioGrafico;
		interfacciaOrario = layerOrarioGrafico.orarioGraficoBase.interfacciaOrario;
		interfacciaTreni = layerOrarioGrafico.orarioGraficoBase.interfacciaOrario.getTreni();
		this.mapArchi = interfacciaOrario.getInfrastruttura().mapArchi();
		this.mapMatriciStazione = new HashMap<Integer, MatriciStazione>();
		// The accessor must be registered before any tween on LocalitaOrarioGrafico is started, so
		// it is done in the constructor.
		Tween.registerAccessor(LocalitaOrarioGrafico.class, new LocalitaAccessor());
		// The layer registers itself for train-selection events as soon as it is built.
		pannelloGrafico.trenoBase.trenoMain.aggiungiEvento(this);
		tnf = TrainNumberFormat.COMPLETE;
		separatoreNumeroTreno = "";
	}

	protected void inizializza(TimeInterval timeInterval) {
		secondiDurata = timeInterval.getSecondiDurata();
		tempoInizio = timeInterval.getTempoInizio();
	}

	private boolean mostraSelettoriArchi(Graphics2D g2d) {
		// Selectors are drawn only when enabled and the graphics context is not flagged for
		// printing, so printed output never contains them.
		return mostraSelettori && !Boolean.TRUE.equals(g2d.getRenderingHint(TrenoRenderingHintsKey.PRINT_MODE));
	}

	public boolean isMostraDirezioneNormale() {
		return mostraDirezioneNormale;
	}

	public void setMostraDirezioneNormale(boolean mostraDirezioneNormale) {
		// Setters that change the visible direction repaint at once; the hour-label setters below
		// only store the flag and need an external repaint.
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

	public Double getLarghezzaBinariALato(Graphics2D g2d) {
		// The widths below are computed lazily from the current font metrics on first request and
		// then cached; resetting the field to null forces a new measurement.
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
		// Values below one minute are raised to one, so the interval is never zero or negative and
		// tick loops always advance: 0 or -5 minutes both become 60 seconds.
		intervalloTaccheGrigie = Math.max(1, intervalloTaccheGrigieMinuti) * 60;
		// The cached background holds the drawn ticks, so it must be invalidated before the
		// repaint or the old spacing would still show.
		invalidaBackBuffer();
		pannelloGrafico.repaint();
	}

	protected void setIntervalloTaccheLunghe(int intervalloTaccheLungheMinuti) {
		intervalloTaccheLunghe = Math.max(1, intervalloTaccheLungheMinuti) * 60;
		invalidaBackBuffer();
		pannelloGrafico.repaint();
	}

	protected void setIntervalloTaccheCorte(int intervalloTaccheCorteMinuti) {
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
		// Hour of day at which the view starts, ignoring whole days: tempoInizio 97200 s (one day
		// plus 3 h) gives (97200 % 86400) / 3600 = 3. Minutes and seconds are dropped by integer
		// division.
		return (tempoInizio % (3600 * 24)) / 3600;
	}

	public int getOreDurata() {
		// Whole hours only: a duration of 5400 s gives 1.
		return secondiDurata / 3600;
	}

	protected Integer getKmPointLocalita(int idLocalita) {
		// A location id with no entry in the map gives a null lookup, indexOf returns -1 and the
		// method returns null rather than throwing.
		int index = listaLocalitaOrarioGrafico.indexOf(mapLocalitaOrarioGrafico.get(idLocalita));
		if (index < 0)
			return null;
		// Absolute km points are used only when interdistances are hidden and absolute values are
		// requested; otherwise the distance list is used. Both lists are read by the same index,
		// so they must stay aligned with listaLocalitaOrarioGrafico.
		return (!mostraInterdistanze && mostraKmPointsComeValoriAssoluti) ? listaKmPointsLocalita.get(index)
				: listaDistanzeLocalita.get(index);
	}

}
