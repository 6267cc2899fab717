/*
 * Draws the frame around a graphical timetable: the background, a header with title, date and
 * collection names, a drop shadow, and a border around the content rectangle. A
 * LayerContenutoOrarioGrafico held in layerContenuto draws the trains, and most setters here just
 * forward to it. The content rectangle is computed lazily from the borders and from the label
 * widths the content layer reports. It is then pushed back to that layer to set its zoom and
 * translation limits. Setters that change the layout call resizedEvent, which only nulls the
 * rectangle, so the next paint rebuilds it.
 */
package com.cymelia.orarioGrafico;

import com.cymelia.fondamentali.grafica.LayerGrafico;
import com.cymelia.fondamentali.grafica.OggettoGrafico;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.treni.Treni;
import com.cymelia.motoreOrario.viste.DatiPercorso;
import com.cymelia.occupazioneBinari.TrainNumberFormat;
import com.cymelia.strutture.DatiCollezione;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.TimeInterval;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.UIManager;

/**
 * Frame layer that stays fixed on screen while the content layer inside it is panned and zoomed.
 */
public class LayerOrarioGrafico extends LayerGrafico 
{
	/** Quanto spazio lasciare tra in bordi ed il rettangolo del contenuto */
	protected Insets bordi = new Insets(10,10,10,30);

	protected OrarioGraficoBase orarioGraficoBase;
	
	/** layer contenente l'orario grafico vero e proprio, in cui si disegnano i treni, etc. */
	LayerContenutoOrarioGrafico layerContenuto;

	/** posizione della y (in pixel) del rettangolo contenente la visualizzazione dei treni fatta dalla classe
	 * LayerContenutoOrarioGrafico */
	private static double POSIZIONE_Y_RETTANGOLO_CONTENITORE = 50;
	/**
	 * Alpha 120 lets the background show through the shadow strip.
	 */
	private static Color COLORE_PREDEFINITO_OMBRA = new Color(20,20,20,120);

	/** il rettangolo contenente (senza ombra) */
	private Rectangle2D.Double rettangoloContenuto = null;
	
	/** l'area (::Shape) contenente lo spazio dell'ombra */
	private Shape ombra = null;
	
	/** deve mostrare la data nel titolo ? */
	private boolean mostraData = true;
	/** deve mostrare il titolo ('nome OD') nel titolo ? */
	private boolean mostraTitolo = true;

	/** testi internazionalizzati */
	private ResourceBundle testi;

	/**
	 * Used only while mostraTitolo is true: true picks titoloOD, false picks titoloNomeCorridoio.
	 */
	private boolean mostraTitoloOD = true;

	private String titoloOD;
	private String titoloNomeCorridoio;
	private String descrizioneData;

	/**
	 * Painted over the whole panel only when the panel is not exporting.
	 */
	final Color COLORE_BACKGROUND_NOISE = new Color(248, 242, 218, 255);

	/** deve mostrare l'insieme delle collezioni dei rotabili */
	private boolean mostraCollezioni = false;
	
	// METODI -----------------------------------------------------------
	
	public LayerOrarioGrafico(OrarioGraficoBase orarioGraficoBase)
	{
		super(orarioGraficoBase);
		this.orarioGraficoBase = orarioGraficoBase;
		
		// The method is private, so a subclass cannot override it; a subclass needing another
		// content layer must replace layerContenuto after this constructor returns.
		inizializzaLayerContenuto();

		// inizializza i titoli ed i testi
		try
		{
			testi = ResourceBundle.getBundle("com.cymelia.orarioGrafico.testi", TrenoMain.lingua);
			// The bundle must carry a VersioneProgramma key equal to TrenoMain.versioneProgramma,
			// otherwise the JVM exits with status 0 and no message.
			if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma))
			{
				// versione dei testi diversa da quella del programma: chiude
				System.exit(0);
			}
		}
		catch(MissingResourceException e)
		{
			// A missing bundle, or a missing VersioneProgramma key, also ends the JVM with status
			// 0.
			System.exit(0);
		}


		// The frame is neither translated, zoomed nor rotated, and it is redrawn directly on each
		// paint without a back buffer.
		setTraslabile(false);
		setZoomabile (false);
		setRotabile(false);
		
		setTranslucent(false);
		setUsaBackBuffer(false);
	}

	/****************************************
	 * 
	 * @param titolo descrizione del contenuto
	 */
	void inizializza
	(
			String titolo, 
			String nomeCorridoio, 
			TimeInterval timeInterval,
			LinkedList<Integer> listaArchiDiretti, 
			LinkedList<Integer> listaArchiInversi, 
			TrainNumberFormat tnf, 
			String separatoreNumeroTreno
	)
	{
		this.titoloOD = titolo;
		this.titoloNomeCorridoio = nomeCorridoio;
		// The date text is computed once here; timeInterval must not be null, and testi must
		// already be loaded to get the weekday name.
		this.descrizioneData = getDescrizioneData(timeInterval.getDataInizio());
		
		layerContenuto.setListaArchiDirettiEInversi(listaArchiDiretti, listaArchiInversi);

		layerContenuto.inizializza(timeInterval);
		
		// A null format or separator leaves the content layer's current value unchanged.
		if(tnf != null)
		{
			layerContenuto.setTrainNumberFormat(tnf);
		}
		if(separatoreNumeroTreno != null)
		{
			layerContenuto.setSeparatoreNumeroTreno(separatoreNumeroTreno);
		}
	}
	
	/***************************************
	 * 
	 * @return {@link #mostraTitolo}
	 */
	public boolean isMostraTitolo() {
		return mostraTitolo;
	}

	/********************************************
	 * 
	 * @return {@link #mostraData}
	 */
	public boolean isMostraData() {
		return mostraData;
	}

	/***********************************************
	 * 
	 * @return true se si deve mostrare l'insieme delle collezioni
	 */
	public boolean isMostraCollezioni() {
		return mostraCollezioni;
	}

	/*****************************************
	 * Sets {@link #mostraTitolo}
	 * 
	 * @param mostraTitolo
	 * @param mostraTitoloOD : se <em>mostraTitolo</em> e' <em>true</em> questa variabile indica
	 * se deve mostrare i nomi delle OD (true), oppure l'etichetta del corridoio
	 * (false)
	 */
	public void setMostraTitolo(boolean mostraTitolo, boolean mostraTitoloOD) 
	{
		this.mostraTitolo = mostraTitolo;
		this.mostraTitoloOD= mostraTitoloOD;
		// Showing or hiding the title changes the header height, so the content rectangle is
		// invalidated and rebuilt on the next paint.
		resizedEvent();
	}

	/*********************************
	 * Sets this {@link #mostraData} 
	 * @param mostraData
	 */
	public void setMostraData(boolean mostraData) 
	{
		this.mostraData = mostraData;
		resizedEvent();
	}
	
	/*************************************
	 * 
	 * Indica se si deve mostrare l'insieme delle collezioni (true) oppure no
	 * 
	 * @param mostraCollezioni
	 */
	public void setMostraCollezioni(boolean mostraCollezioni) 
	{
		this.mostraCollezioni = mostraCollezioni;
		resizedEvent();
	}
	
	public void setUsaColoriTreni(Treni.SelezioneColoreTrenoEnum usaColoriTreni)
	{
		layerContenuto.setUsaColoriTreni(usaColoriTreni);
	}

	@Override
	public void invalidaBackBuffer() 
	{
		super.invalidaBackBuffer();
		// Also clears the content layer's buffer, so a forced redraw of the frame repaints the
		// trains too.
		layerContenuto.invalidaBackBuffer();
	}


	@Override
	public boolean isPrintable() 
	{
		return true;
	}

	@Override
	public boolean isOggettiGraficiModificati() {
		return false;
	}
	
	/***************************************
	 * 
	 * @return od o corridoio, a seconda di {@link #mostraTitoloOD}
	 */
	private String getTitolo()
	{
		if (mostraTitoloOD)
			return titoloOD;
		else
			return titoloNomeCorridoio;
	}

	@Override
	public void disegna(Graphics2D g2d) 
	{
		// The caller's font and colour are saved here and restored at the end, because the header
		// drawing changes them.
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		Font f = g2d.getFont();
		Color c = g2d.getColor();
		
		// Non disegnare lo sfondo se sta esportando
		if (!pannelloGrafico.isExporting())
		{
			g2d.setPaint(COLORE_BACKGROUND_NOISE);
			g2d.fillRect(0, 0, pannelloGrafico.getWidth(), pannelloGrafico.getHeight());
		}
		
		// The rectangle needs a Graphics2D because the label widths come from font metrics, so it
		// can only be built here or in getRettangoloContenuto.
		if(rettangoloContenuto == null)
		{
			aggiornaRettangoloContenuto(g2d);
		}
		
		disegnaElementiFuoriLayerContenuto(g2d);

		g2d.setColor(c);
		g2d.setFont(f);
	}

	private void disegnaElementiFuoriLayerContenuto(Graphics2D g2d)
	{
		// The clip and transform are reset below, so all four values are restored at the end to
		// leave the caller's later drawing unaffected.
		Font oldFont = g2d.getFont();
		Color oldColor = g2d.getColor();
		AffineTransform oldTransf = g2d.getTransform();
		Shape oldClip = g2d.getClip();
		
		// With no clip, the header and shadow can be drawn outside the area the panel may have
		// clipped to.
		g2d.setClip(null);
		
		// The panel's initial transform puts the header in screen pixels, independent of any pan
		// or zoom.
		g2d.setTransform(pannelloGrafico.getTrasformataIniziale());

		/* infila il titolo */
		g2d.setColor(new Color(20,20,20));
		Font fTitolo =  TrenoMain.isCustomLookAndFeel() ? UIManager.getFont("mediumDefaultFont"):
			new Font("Tahoma",Font.PLAIN,30);
		g2d.setFont(fTitolo);
		
		// Running width of the header text, used to place the date and to limit the collection
		// text. Example: a 300 px title puts the date at x = 20 + 300 = 320, and sizeTitolo
		// becomes 320 plus the date width.
		int sizeTitolo = 0;
		if (mostraTitolo)
		{
			scriviStringa(g2d, getTitolo(), bordi.left, bordi.top+20);
			sizeTitolo += g2d.getFontMetrics(fTitolo).stringWidth(getTitolo());
		}
			
		g2d.setFont(TrenoMain.isCustomLookAndFeel() ? UIManager.getFont("smallDefaultFont"):new Font("Tahoma",Font.PLAIN,18));
		if (mostraData)
		{
			// Without a title the date starts at the left border instead of 20 px after the title.
			scriviStringa(g2d, descrizioneData, (sizeTitolo > 0 ? 20: bordi.left) + sizeTitolo, bordi.top+20);
			sizeTitolo += 20+g2d.getFontMetrics().stringWidth(descrizioneData);
		}
		
		disegnaCollection
		(
				g2d,
				sizeTitolo
		);
		
		/* infila l'ombra */
		g2d.setColor(COLORE_PREDEFINITO_OMBRA);
		// ombra is always set by aggiornaRettangoloContenuto, which disegna runs first whenever
		// the rectangle is null.
		g2d.fill(ombra);
		
		g2d.setColor(new Color(20,20,20));
		// The border uses coordinates truncated to int, so it can sit up to one pixel off the
		// double-precision rectangle.
		g2d.drawRect((int)rettangoloContenuto.x, (int)rettangoloContenuto.y, (int)rettangoloContenuto.width, (int)rettangoloContenuto.height);
		
		g2d.setClip(oldClip);
		g2d.setColor(oldColor);
		g2d.setFont(oldFont);
		g2d.setTransform(oldTransf);
	}
	
	
	public void setTipoCodice(IDatiTipoCodice tipoCodice) 
	{
		layerContenuto.setTipoCodice(tipoCodice);
	}


	@Override
	public void close() 
	{
	}

	@Override
	public Collection<OggettoGrafico> updateOggettiHover() 
	{
		// A new empty set on every call, so the frame offers no hoverable objects.
		return new HashSet<OggettoGrafico>();
	}


	void setFontNumeriTreno(Font f)
	{
		layerContenuto.setFontNumeriTreno(f);
	}

	/********************************************
	 * 
	 * @param data
	 * @return la data formattata opportunamente con il giorno della settimana
	 */
	private String getDescrizioneData(Date data)
	{
		// Without testi the weekday stays empty and the result starts with ", ".
		String giornoDellaSettimana = "";
		
		if(data != null && testi != null)
		{
			Calendar dayOfWeek = new GregorianCalendar();
			dayOfWeek.setTime(data);
			// singolo giorno
			int giorno = dayOfWeek.get(Calendar.DAY_OF_WEEK);
			// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so each case maps one weekday
			// to its localized abbreviation.
			switch(giorno)
			{
				case 1: 
					giornoDellaSettimana = testi.getString("OrarioGraficoBase.dom");
					break;
				case 2: 
					giornoDellaSettimana = testi.getString("OrarioGraficoBase.lun");
					break;
				case 3: 
					giornoDellaSettimana = testi.getString("OrarioGraficoBase.mar");
					break;
				case 4: 
					giornoDellaSettimana = testi.getString("OrarioGraficoBase.mer");
					break;
				case 5: 
					giornoDellaSettimana = testi.getString("OrarioGraficoBase.gio");
					break;
				case 6: 
					giornoDellaSettimana = testi.getString("OrarioGraficoBase.ven");
					break;
				case 7: 
					giornoDellaSettimana = testi.getString("OrarioGraficoBase.sab");
					break;
			}
		}
		// The date is formatted as dd/MM/yyyy and follows the weekday name, separated by a comma.
		String descrData = new SimpleDateFormat("dd/MM/yyyy").format(data);
		return giornoDellaSettimana + ", " + descrData;
	}
	
	@Override
	public void resizedEvent() 
	{
		// Recomputation is deferred: the rectangle is rebuilt on the next disegna or
		// getRettangoloContenuto.
		aggiorna();
	}
	
	/**************************************************
	 * Vedi quanto spazio ci sta
	 * @param g2d 
	 * 
	 */
	private void aggiornaRettangoloContenuto(Graphics2D g2d)
	{
		double x = 0;
		double y;
		
		// Leaving out all three header elements moves the content up by 30 px.
		if (!mostraData && !mostraTitolo && !mostraCollezioni)
			y = bordi.top +20 ;
		else
			y = bordi.top + POSIZIONE_Y_RETTANGOLO_CONTENITORE;
		
		x = x + bordi.left;
		// The left edge adds the widths of the km points, location names, side tracks and track
		// names, as the content layer measures them with this g2d.
		x = x + layerContenuto.getLarghezzaKmPoints(g2d);
		x = x + layerContenuto.getLarghezzaNomiLocalita(g2d);
		x = x + layerContenuto.getLarghezzaBinariALato(g2d);
		x = x + layerContenuto.getLarghezzaNomiBinari(g2d);
		
		double w = orarioGraficoBase.getWidth()- x - bordi.right;
		// Example: a 1000x600 panel with a header and 200 px of labels gives x = 210, y = 60, w =
		// 1000 - 210 - 30 = 760 and h = 600 - 60 - 10 - 20 = 510.
		double h = orarioGraficoBase.getHeight() - y - bordi.bottom- (layerContenuto.isMostraOreSotto()? 20:20);
		
		rettangoloContenuto  = new Rectangle2D.Double(x,y,w,h);

		// questo nuovo rettangoloContenuto devi passarlo al layerContenuto ed aggiornare 
		// il suo zoom e traslazione massima. Poi lo riporti a false
		layerContenuto.setRettangoloContenuto(rettangoloContenuto);
		// The two-axis zoom flag is set only around the zoom and translation limit updates, so it
		// affects just this recomputation.
		layerContenuto.setForzaZoomDueAssi(true);

		layerContenuto.aggiornaZoomMassimoEMinimo(rettangoloContenuto,false);
		layerContenuto.aggiornaTraslazioneMassimaEMinima(rettangoloContenuto);
		layerContenuto.setForzaZoomDueAssi(false);
		
		// ombra : area esterna al rettangoloContenuto
		
		RoundRectangle2D.Double rettangoloOmbra = new RoundRectangle2D.Double(rettangoloContenuto.x+4, rettangoloContenuto.y+4,
				rettangoloContenuto.width, rettangoloContenuto.height, 5,5);
		Area areaOmbra = new Area(rettangoloOmbra);
		areaOmbra.subtract(new Area(rettangoloContenuto));
		this.ombra = areaOmbra;
	}

	/***********************************************************
	 * Riaggiorna il rettangoloContenuto in quanto qualcosa di esterno ha cambiato
	 * le dimensioni del contenuto grafico.
	 * 
	 */
	public void aggiorna() 
	{
		rettangoloContenuto = null;
	}

	void setPercorsi(TreeSet<DatiPercorso> percorsi) 
	{
		layerContenuto.setPercorsi(percorsi);
	}

	void setIsFiltroTreniAttivo(boolean isAttivo ) 
	{
		layerContenuto.setIsFiltroTreniAttivo(isAttivo);
	}

	/**
	 * Lets callers, such as the content layer, obtain the rectangle before the first paint has
	 * built it.
	 */
	Rectangle2D.Double getRettangoloContenuto(Graphics2D g2d)
	{
		if(rettangoloContenuto == null)
			aggiornaRettangoloContenuto(g2d);
		
		return rettangoloContenuto;
	}

	void setMapCollezioni(Map<Integer, DatiCollezione> mapCollezioni) 
	{
		layerContenuto.setMapCollezioni(mapCollezioni);
	}

	void setArchiDiretti(LinkedList<Integer> l) 
	{
		layerContenuto.setArchiDiretti(l);
	}

	void setArchiInversi(LinkedList<Integer> l) 
	{
		layerContenuto.setArchiInversi(l);
	}

	/***************************************************************
	 * 
	 * Imposta quali siano i tipi delle localita' che devono essere visualizzate
	 * 
	 * @param tipiLocalitaPermessi
	 */
	void setTipiLocalitaPermessi(Collection<VisualizzazioneTipoDiLocalita> tipiLocalitaPermessi) 
	{
		layerContenuto.setTipiLocalitaPermessi(tipiLocalitaPermessi);
	}

	/*******************************************************
	 * Stabilisce le categorie permesse dei treni
	 * 
	 * @param categoriePermesse
	 */
	void setCategoriePermesse(Collection<Integer> categoriePermesse) 
	{
		layerContenuto.setCategoriePermesse(categoriePermesse);
	}

	/**********************************************
	 * 
	 * Setta le collezioni permesse dei treni
	 * 
	 * @param collezioniPermesse
	 */
	void setCollezioniPermesse(Collection<Integer> collezioniPermesse) 
	{
		layerContenuto.setCollezioniPermesse(collezioniPermesse);
	}
	
	Collection<Integer> getCollezioniPermesse()
	{
		return layerContenuto.getCollezioniPermesse();
	}

	public PosizioneEtichettaTreno getPosizioneEtichettaTreno() {
		return layerContenuto.getPosizioneEtichettaTreno();
	}

	public void setPosizioneEtichettaTreno(
			PosizioneEtichettaTreno posizioneEtichettaTreno) {
		layerContenuto.setPosizioneEtichettaTreno(posizioneEtichettaTreno);
	}

	public VisualizzazioneEtichettaTreno getVisualizzazioneEtichettaTreno() {
		return layerContenuto.getVisualizzazioneEtichettaTreno();
	}

	public void setVisualizzazioneEtichettaTreno(
			VisualizzazioneEtichettaTreno visualizzazioneEtichettaTreno) {
		layerContenuto.setVisualizzazioneEtichettaTreno(visualizzazioneEtichettaTreno);
	}

	
	protected void setIntervalloTaccheGrigie(int intervalloTaccheGrigie) {
		layerContenuto.setIntervalloTaccheGrigie(intervalloTaccheGrigie);
	}

	
	protected void setIntervalloTaccheLunghe(int intervalloTaccheLunghe) {
		layerContenuto.setIntervalloTaccheLunghe(intervalloTaccheLunghe);
	}

	
	protected void setIntervalloTaccheCorte(int intervalloTaccheCorte) {
		layerContenuto.setIntervalloTaccheCorte(intervalloTaccheCorte);
	}

	/************************************************
	 * 
	 * mostra i km point
	 * @param b
	 */
	protected void setMostraKmPoints(boolean b) 
	{
		layerContenuto.setMostraKmPoints(b);
		invalidaBackBuffer();
		resizedEvent();
	}

	protected void setMostraKmPointsAssoluti(boolean b) 
	{
		layerContenuto.setMostraKmPointsAssoluti(b);
		invalidaBackBuffer();
		resizedEvent();
	}

	protected void setMostraInterdistanze(boolean b) 
	{
		layerContenuto.setMostraInterdistanze(b);
		invalidaBackBuffer();
		resizedEvent();
	}

	protected void setMostraOreSotto(boolean b) 
	{
		layerContenuto.setMostraOreSotto(b);
		resizedEvent();
	}

	protected void setMostraOreSopra(boolean b) 
	{
		layerContenuto.setMostraOreSopra(b);
		resizedEvent();
	}

	void setShift(int shift) 
	{
		layerContenuto.setShift(shift);
	}

	void setMostraBinariALato(boolean selected) 
	{
		layerContenuto.setMostraBinariALato(selected);
		resizedEvent();
	}

	void ricalcolaMapLocalitaArco() {
		layerContenuto.ricalcolaMapLocalitaArco();
	}

	void aggiornaMatriciStazione() 
	{
		layerContenuto.aggiornaMatriciStazione();
	}

	
	Set<Integer> getStazioniCorridoio()
	{
		return layerContenuto.getStazioniCorridoio();
	}
	
	boolean isBinarioPermesso(int idBinario)
	{
		return layerContenuto.isBinarioPermesso(idBinario);
	}

	/*************************************************************
	 * Imposta i binari permessi
	 * 
	 * @param setIdBinariPermessi id dei binari permessi
	 * 
	 */
	protected void setBinariPermessi(Collection<Integer> setIdBinariPermessi) {
		layerContenuto.setBinariPermessi(setIdBinariPermessi);
	}

	private void inizializzaLayerContenuto()
	{
		layerContenuto = new LayerContenutoOrarioGrafico(orarioGraficoBase, this);
	}
	
	//
	// PLOT TESTO
	//
	
	
		
	/*****************************************************************+
	 * Disegna la stringa usando la cache delle shape di testo
	 * 
	 * @param g2d
	 * @param str
	 * @param x
	 * @param y
	 */
	void scriviStringa(Graphics2D g2d,  String str, float x, float y)
	{
		// The key joins Font.toString and the text, so the same text in another font gets its own
		// cached shape.
		String key = g2d.getFont().toString() + "+" + str;
		Shape s ;
		if (!this.pannelloGrafico.cacheGrafica.contieneShapeTesto(key))
		{
			s = this.pannelloGrafico.cacheGrafica.creaShapeTesto(str,key,g2d.getFont(),g2d);
		}
		else
		{
			s = this.pannelloGrafico.cacheGrafica.getShapeTesto(key);
		}
		// The cached shape is positioned by translating the graphics and translating back, so the
		// shape itself is reused unchanged.
		g2d.translate(x,y);
		g2d.fill(s);
		g2d.translate(-x,-y);
	}
	/*****************************************************************
	 * Disegna le CollezioniPermesse 
	 * 
	 * @param g2d
	 * @param sizeTitolo : Dimensione in pixel del titolo
	 */
	private void disegnaCollection(Graphics2D g2d, int sizeTitolo) 
	{
		if (!mostraCollezioni)
			return;

		if (getCollezioniPermesse() == null)
			return;
		
		
		// A copy is taken so that removing null does not change the content layer's collection,
		// and null is not counted in the size comparison.
		Set<Integer> collezioniPermesse = new HashSet<Integer>(getCollezioniPermesse());
		collezioniPermesse.remove(null);

		String nomiCollezioni;
		
		List<String> listaNomi = new ArrayList<String>();
		Map<Integer, DatiCollezione> mapCollezioni = layerContenuto.interfacciaOrario.getRotabili().mapCollezioni();
		// Only the counts are compared, so the all-collections text appears whenever the number of
		// permitted ids equals the number of known collections.
		if (mapCollezioni.size() == collezioniPermesse.size())
		{
			nomiCollezioni = testi.getString("LayerOrarioGrafico.allCollections");
		}
		else
		{
			// Ids missing from the map are skipped; the names found are sorted and joined with ",
			// ", and an empty list shows the none text.
			for (Integer idColl : collezioniPermesse)
			{
				if (mapCollezioni.containsKey(idColl))
				{
					DatiCollezione dc = mapCollezioni.get(idColl);
					listaNomi.add(dc.descrizione);
				}
			}
			
			Collections.sort(listaNomi);
			
			String stringLista = null;
			for (String nome : listaNomi)
			{
				if (stringLista == null)
				{
					stringLista = nome;
				}
				else
				{
					stringLista += ", " + nome;
				}
			}
			
			if (listaNomi.isEmpty())
				stringLista = testi.getString("LayerOrarioGrafico.collectionsNone");
			
			nomiCollezioni = MessageFormat.format(testi.getString("LayerOrarioGrafico.collections"), stringLista);
		}
		
		// Width left after both borders, the header text and a 20 px gap.
		int fontSize = 16;
		int maxWidth =orarioGraficoBase.getWidth() - bordi.right - bordi.left - sizeTitolo - 20 ;  
		FontMetrics fm;
		// The font shrinks from 16 point until the text fits or 8 point is reached. fontSize ends
		// one below the last size set, so it drops under 8 whenever 8 point was reached, whether
		// or not the text fits.
		do
		{
			g2d.setFont(new Font("Tahoma", Font.PLAIN, fontSize));
			fm = g2d.getFontMetrics();
			fontSize--;
		}
		while(fm.stringWidth(nomiCollezioni) > maxWidth && fontSize >= 8);
		
		// se non entra neanche col font minimo, mostra solo i primi n nomi
		if (mapCollezioni.size() != collezioniPermesse.size() 
				&& !collezioniPermesse.isEmpty() 
				&& fontSize < 8
		)
		{
			// Each pass joins the first n sorted names and, when n is below the total, appends the
			// and-N-more text. Example: with 5 names, the passes show 5, then 4 plus 1 more, and
			// so on down to 1 name plus 4 more, stopping at the first that fits.
			int n = listaNomi.size();
			
			do
			{
				String stringLista = null;
				int i = 0;
				for (String nome : listaNomi)
				{
					if (stringLista == null)
					{
						stringLista = nome;
					}
					else
					{
						stringLista += ", " + nome;
					}
					if (++i == n) break;
				}

				if (listaNomi.isEmpty())
					stringLista = testi.getString("LayerOrarioGrafico.collectionsNone");

				nomiCollezioni = MessageFormat.format(testi.getString("LayerOrarioGrafico.collections"), stringLista);
				
				if (n != listaNomi.size())
				{
					nomiCollezioni += ", " + MessageFormat.format(testi.getString("LayerOrarioGrafico.collectionsAndNmore"), (listaNomi.size() - n));
				}
				
				n--;
				
			}
			while(fm.stringWidth(nomiCollezioni) > maxWidth && n >= 1);
		}

		// Right-aligned against the right border, with its baseline at y = 25. It is drawn with
		// drawString rather than the shape cache, using the last font tried.
		g2d.drawString(nomiCollezioni, orarioGraficoBase.getWidth() - bordi.right - fm.stringWidth(nomiCollezioni),25);
	}
}
