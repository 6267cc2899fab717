package com.cymelia.orarioGrafico;

import com.cymelia.fondamentali.grafica.Defaults;
import com.cymelia.fondamentali.grafica.OggettoGrafico;
import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.IDatiLocalita;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Classe relativa ai dati di una località: disegna il contenuto
 * della località con i suoi binari.
 * 
 * Dovrebbe essere figlia esclusivamente di {@link LayerContenutoOrarioGrafico}.
 *
 */
public class LocalitaOrarioGrafico extends OggettoGrafico{
	/**
	 * Location whose content this object draws; its ID selects the tracks from the infrastructure.
	 */
	protected IDatiLocalita localita;
	
	private boolean collapsed;
	private double altezzaMassima;
	private double interdistanzaBinari;
	
	private Insets insetsContenuto;
	private LayerContenutoOrarioGrafico layerContenutoOrarioGrafico;
	

	EtichettaLocalitaOrarioGrafico etichettaLocalitaOrarioGrafico;
	
	/** Colore di sfondo dell'intero contenuto della località. */
	private Color COLORE_BACKGROUND = new Color(240,240,240);
	/** Colore del bordo dell'intero contenuto della località. */
	private Color COLORE_BORDO = new Color(219,219,219);
	/** Colore di sfondo della casellina in cui andrà inserita la descrizione dei binari. */
	private Color COLORE_BACKGROUND_DESCRIZIONE_BINARI = new Color (255,255,255,220);
	/** Colore del bordo della casellina in cui andrà inserita la descrizione dei binari. */
	private Color COLORE_BORDO_DESCRIZIONE_BINARI = new Color (55,55,55,220);
	
	private double altezzaTempoReale;

	/**
	 * Costruttore.
	 * @param layerContenutoOrarioGrafico
	 * @param localita
	 */
	public LocalitaOrarioGrafico(LayerContenutoOrarioGrafico layerContenutoOrarioGrafico, IDatiLocalita localita){
		super(layerContenutoOrarioGrafico);
		// Starts collapsed. The maximum height of 200 is only a placeholder until
		// aggiornaAltezzaMassima overwrites it at the end of the constructor.
		this.collapsed = true;
		this.altezzaMassima = 200;
		this.interdistanzaBinari = 20;
		this.altezzaTempoReale = 0d;
		this.insetsContenuto = new Insets(5, 5, 5, 5);
		this.layerContenutoOrarioGrafico = layerContenutoOrarioGrafico;
		
		this.localita = localita;
		
		this.etichettaLocalitaOrarioGrafico = new EtichettaLocalitaOrarioGrafico(layerContenutoOrarioGrafico, localita, new Point2D.Double(), "");
		this.etichettaLocalitaOrarioGrafico.setIsRotabile(false);//Per il momento le rendo non rotabili.
				
		// Needs layerContenutoOrarioGrafico, localita and insetsContenuto already set, because the
		// height comes from the permitted tracks and the insets.
		aggiornaAltezzaMassima();
	}
	
	@Override
	public void disegna(Graphics2D g2d, Defaults.TipoRappresentazione tipoRappresentazione){
		Shape clip = g2d.getClip();
		int larghezza = (int)Math.round(getLarghezza(g2d));
		int altezzaTempoReale = (int)Math.round(getAltezzaTempoReale());
		int altezza = (int)Math.round(getAltezzaMassima());
		Rectangle clipContenuto;
		//Disegna solo se lo stesso pannello deve comparire all'interno dell'area del clip.
		if(clip == null || !(clip instanceof Rectangle2D)){
			// Without a rectangular clip, the whole content area is used: full width by the
			// real-time height.
			clipContenuto = new Rectangle(0, 0, larghezza, altezzaTempoReale);
		}
		else{
			Rectangle2D r2d = (Rectangle2D) clip;
			// Drops the top pixel row of the incoming clip and shortens the height by one to
			// match.
			Rectangle rect = new Rectangle((int)r2d.getX(),(int)r2d.getY() + 1,(int)r2d.getWidth(),(int)r2d.getHeight() -1);
			clipContenuto = rect.intersection(new Rectangle(0, 0, Math.round(larghezza), altezzaTempoReale));
			// Returns before any clip, colour or transform change, so the caller's graphics stay
			// untouched.
			if(clipContenuto.isEmpty()) return;
		}
		
		g2d.setClip(clipContenuto);
		// The label area is the 1000 px strip left of x=0, at the content height, so track names
		// can sit outside the content but never above, below or to the right of the frame.
		Rectangle clipEtichetteBinari = new Rectangle(-1000,0,1000,altezzaTempoReale);//Utile per evitare di disegnare le etichette dei binari al di fuori della cornice dell'infografica (ad esempio al di sopra, al di sotto o al lato destro).
		
		AffineTransform at = g2d.getTransform();
		Color c = g2d.getColor();
		
		//Disegna il rettangolo che conterrà l'infrastruttura della località.
		g2d.setColor(COLORE_BORDO);
		// The border colour fills everything, then the background is inset over it. With insets of
		// 5 and width 300, the background starts at x=4 and is 289 px wide.
		g2d.fillRect(-1,0,larghezza-1,altezzaTempoReale);
		g2d.setColor(COLORE_BACKGROUND);
		g2d.fillRect(-1 + insetsContenuto.left, 1 + insetsContenuto.top, larghezza -1 - insetsContenuto.left - insetsContenuto.right, altezzaTempoReale - insetsContenuto.top - insetsContenuto.bottom - 1);

		//Disegno di tutte le linee.
		Map<Integer, DatiBinario> mapBinari = layerContenutoOrarioGrafico.interfacciaOrario.getInfrastruttura().getBinariStazione(localita.getID());
		if(mapBinari != null){
			g2d.setColor(LayerContenutoOrarioGrafico.COLORE_STRUTTURA);
			//Alcuni binari possono avere una posizione negativa: le porto tutte a partire da 1.
			int minPos = Integer.MAX_VALUE;
			// Shifts the stored positions so the smallest becomes 1, e.g. -2, 0, 3 become 1, 3, 6.
			// This changes the shared DatiBinario objects, so later calls shift by zero.
			for(DatiBinario db:mapBinari.values()){
				minPos = Math.min(minPos, db.posizione);
			}
			for(DatiBinario db:mapBinari.values()){
				db.posizione += 1-minPos;
			}
			for(int idBinario:mapBinari.keySet()){
				// Tracks not permitted on the layer get neither a line nor a label.
				if(!layerContenutoOrarioGrafico.isBinarioPermesso(idBinario)) continue;
				double altezzaBinario = getAltezzaBinario(idBinario);
				g2d.drawLine(0, (int)altezzaBinario, larghezza, (int)altezzaBinario);
				//Disegna il nome del binario.
				String descr = layerContenutoOrarioGrafico.interfacciaOrario.getInfrastruttura().getNomeBinarioStazione(this.localita.getID(), idBinario, layerContenutoOrarioGrafico.getTipoCodice().getID());
				if(descr == null) continue;
				FontMetrics fm = g2d.getFontMetrics();				
				
				// The label lies left of x=0, outside clipContenuto, so the label clip is used
				// until it is restored after drawing.
				g2d.setClip(clipEtichetteBinari);
				
				int w = fm.stringWidth(descr);
				
				g2d.setColor(COLORE_BORDO_DESCRIZIONE_BINARI);					
				// The box has 2 px of padding around the text, and its right edge ends 2 px left
				// of x=0.
				Rectangle2D.Double r2d = new Rectangle2D.Double(-w-4-2 , -fm.getAscent() + altezzaBinario - 2, w+4, fm.getAscent() + 4);
				g2d.draw(r2d);
				g2d.setColor(COLORE_BACKGROUND_DESCRIZIONE_BINARI);
				g2d.fill(r2d);					
				
				g2d.setColor(LayerContenutoOrarioGrafico.COLORE_STRUTTURA);
				g2d.drawString(descr, -w-4, (float)altezzaBinario);	
				
				g2d.setClip(clipContenuto);
			}
		}
		
		g2d.setColor(LayerContenutoOrarioGrafico.COLORE_STRUTTURA);
		
		//Disegna la cornice della località.
		g2d.setClip(clip);
		g2d.drawRect(-1,0,larghezza,altezzaTempoReale);
		
		//Riporta a posto il graphics.
		g2d.setColor(c);
		g2d.setTransform(at);			
	}
	
	/**
	 * Ritorna l'altezza letteralmente in pixel che il contenuto dovrebbe
	 * avere, indipendentemente dall'effettiva presenza di altezza
	 * al momento dell'esecuzione del metodo.
	 * @return
	 */
	protected double getAltezzaMassima(){
		return altezzaMassima;
	}
	
	/**
	 * Ritorna la larghezza in pixel del contenuto della località.
	 * Serve sapere il suo Graphics2D per calcolare il rettangolo del contenuto.
	 * @param g2d
	 * @return
	 */
	protected double getLarghezza(Graphics2D g2d){
		return layerContenutoOrarioGrafico.layerOrarioGrafico.getRettangoloContenuto(g2d).width;
	}

	@Override
	public Collection<Shape> getShapeContenitrici() {
		return null;
	}
	/**
	 * Ricalcola l'altezza massima in base al numero di binari permessi della località.
	 */
	protected void aggiornaAltezzaMassima(){
		// Height is the vertical insets plus (permitted tracks + 1) times the spacing. With 3
		// permitted tracks: 10 + 4*20 = 90.
		double altezzaMassima = 0d;
		
		Map<Integer, DatiBinario> mapBinari = layerContenutoOrarioGrafico.interfacciaOrario.getInfrastruttura().getBinariStazione(localita.getID());
		if(mapBinari == null) {
			this.altezzaMassima = insetsContenuto.top + insetsContenuto.bottom;
			return;
		}
		//Qui devo controllare quanti binari effettivamente permessi sono presenti per quella località.
		Map<Integer, DatiBinario> m = new HashMap<Integer, DatiBinario>(mapBinari);
		
		Iterator<Map.Entry<Integer, DatiBinario>> i = m.entrySet().iterator();
		while(i.hasNext()){
			Map.Entry<Integer, DatiBinario> e = i.next();
			if(!layerContenutoOrarioGrafico.isBinarioPermesso(e.getKey())) i.remove();
		}
		
		// A location with no permitted tracks gets only the inset height, the same as one with no
		// tracks at all.
		if(m.isEmpty()){
			this.altezzaMassima = insetsContenuto.top + insetsContenuto.bottom;
			return;
		}
		
		altezzaMassima = insetsContenuto.top + insetsContenuto.bottom;
		altezzaMassima += (m.size()+1) * interdistanzaBinari;
		
		this.altezzaMassima = altezzaMassima;
	}
	protected double getAltezzaTempoReale(){
		return altezzaTempoReale;
	}
	protected void setAltezzaTempoReale(double altezza){
		altezzaTempoReale = altezza;
	}
	
	/**
	 * Per capire se la localita è collassata o meno, e di conseguenza capire se disegnare l'altezza massima o meno.
	 * @return
	 */
	boolean isCollapsed() {
		return collapsed;
	}
	/**
	 * Setta lo stato di collassamento della località.
	 */
	void setCollapsed(boolean stato){
		this.collapsed = stato;
	}	
	
	/**
	 * Ritorna l'altezza del binario specificato di questa stazione.
	 * Può ritornare {@code null} se non è definito nessun binario per
	 * la stazione richiesta o se il binario non è presente tra quelli permessi.
	 * @return
	 */
	Double getAltezzaBinario(int idBinario){
		Map<Integer, DatiBinario> mapBinari = layerContenutoOrarioGrafico.interfacciaOrario.getInfrastruttura().getBinariStazione(localita.getID());
		if(mapBinari == null) return null;
		
		//Mi servono solamente i permessi.
		Map<Integer, DatiBinario> m = new HashMap<Integer, DatiBinario>(mapBinari);
		Iterator<Map.Entry<Integer, DatiBinario>> i = m.entrySet().iterator();
		while(i.hasNext()){
			Map.Entry<Integer, DatiBinario> e = i.next();
			if(!layerContenutoOrarioGrafico.isBinarioPermesso(e.getKey())) i.remove();
		}		
		
		//Binari permessi ordinati per posizione.
		TreeMap<Integer, DatiBinario> tm = new TreeMap<Integer, DatiBinario>();
		
		// Returns null for a track that is not permitted or not at this location.
		DatiBinario db = m.getOrDefault(idBinario, null);
		if(db == null) return null;

		
		// Tracks sharing a posizione collapse into one TreeMap entry, so the later one wins.
		for(DatiBinario dati:m.values()){
			tm.put(dati.posizione, dati);
		}
		//Trova la posizione del binario.
		int posizione = 1;
		for(DatiBinario dati:tm.values()){
			if(dati.idBinario == db.idBinario) break;
			posizione++;
		}
		
		return interdistanzaBinari*posizione + (double)insetsContenuto.top;
	}
}
