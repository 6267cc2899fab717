package com.cymelia.orarioGrafico;
import com.cymelia.base.eventi.SelezioneTrenoEvent;
import com.cymelia.fondamentali.MatriciStazione;
import com.cymelia.fondamentali.grafica.LayerGrafico;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.occupazioneBinari.TrainNumberFormat;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiArcoLocalita;
import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.DatiItinerarioDrittaStazione;
import com.cymelia.strutture.DatiTipoDiLocalita;
import com.cymelia.strutture.IDatiTipoDiLocalita;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class LayerContenutoOrarioGrafico extends LayerGrafico implements SelezioneTrenoEvent 
{
	protected LayerOrarioGrafico layerOrarioGrafico;

	/** Lista ordinata, ossia sequenza, di id degli archi che attraversano l'infrastruttura nell'ambito dell'orario grafico. */
	private LinkedList<Integer> listaArchiDiretti;
	/** Mappa con chiave <i>idArco</i> e valore DatiArco */
	private Map<Integer,DatiArco> mapArchi;
	/** Lista ordinata, ossia sequenza, degli oggetti grafici LocalitaOrarioGrafico 
	 * che rappresentano le località nell'ambito dell'orario grafico. */
	protected LinkedList<LocalitaOrarioGrafico> listaLocalitaOrarioGrafico;
	/** Mappa avente come chiave idLocalita e come valore l'oggetto LocalitaOrarioGrafico corrispondente. */
	private Map<Integer,LocalitaOrarioGrafico> mapLocalitaOrarioGrafico;

	private static double LUNGHEZZA_SEGMENTI_TRENI_ENTRANTI_USCENTI_X = 10;
	private static double LUNGHEZZA_SEGMENTI_TRENI_ENTRANTI_USCENTI_Y = 6;
	private static double SEMIINTERDISTANZA_BINARI_A_LATO = 5;
	
	protected static Color COLORE_STRUTTURA = new Color(60,60,60);
	
	/** Riferimento alla InterfacciaOrario dalla quale recuperare tutti i dati da rappresentare. */
	protected InterfacciaOrario interfacciaOrario;

	protected InterfacciaTreni interfacciaTreni;

	private Map<String,EtichettaTrenoOrarioGrafico> mapDescrittoreEtichetta;

	private Map<Integer, Map<Integer,DatiArco>> mapLocalitaArchi;
	private Map<Integer, Map<Integer,DatiArcoLocalita>> mapLocalitaArchiLocalita;

	private Map<Integer,MatriciStazione> mapMatriciStazione;

	private Map<Integer, Boolean> mapLocalitaLayoutCompleto;

	private Stroke strokeLineeSingole = new BasicStroke(1f);
	private Stroke strokeLineeMultiple = new BasicStroke(2f);

	private Map<Integer, Map<Integer, Integer>> mapLocalitaArchiPosizioneBinariDritte;

	private Color COLORE_STAZIONE_SENZA_DRITTA = new Color(200,200,200);
	private Color COLORE_LOCALITA_LAYOUT_INCOMPLETO = new Color(224,133,135);
	private int LARGHEZZA_LOCALITA_BINARI_A_LATO = 22;
	private int ALTEZZA_LOCALITA_BINARI_A_LATO = 12;
	
	private int LUNGHEZZA_BINARI_A_LATO = 8;
	
	private int ALTEZZA_ARCO_LINEE_A_LATO = 20;
	private int LARGHEZZA_ARCO_LINEE_A_LATO = 12;
	private int DISTANZA_LINEE_A_LATO_DA_CENTRO_X = 6;
	
	private Collection<Integer> setIdBinariPermessi = new HashSet<Integer>();
	
	void aggiornaMatriciStazione()
	{
		mapMatriciStazione.clear();
	}

	/**
	 * Rebuilds both maps from scratch: a località is complete only when its arcs from
	 * mapLocalitaArchi and the arcs returned by the infrastructure are the same set of ids. A null
	 * answer from the infrastructure, a different count or one missing id all mark it false.
	 */
	private void ricalcolaMapLayoutCompleti() 
	{
		mapLocalitaLayoutCompleto = new HashMap<>();
		mapLocalitaArchiLocalita = new HashMap<>();
	
		for(LocalitaOrarioGrafico log : listaLocalitaOrarioGrafico)
		{
			// mArchi is read without a null check, so every località in listaLocalitaOrarioGrafico
			// must already have an entry in mapLocalitaArchi, or the size comparison below throws.
			Map<Integer,DatiArco> mArchi = mapLocalitaArchi.get(log.localita.getID());
			Map<Integer,DatiArcoLocalita> mArchiLocalita = interfacciaOrario.getInfrastruttura().getDatiArcoLocalitaNoIndet(log.localita.getID());
			if(mArchiLocalita==null)
			{
				mapLocalitaLayoutCompleto.put(log.localita.getID(),false);
				continue;
			}
			mapLocalitaArchiLocalita.put(log.localita.getID(),mArchiLocalita);
			
			if(mArchi.size()!=mArchiLocalita.size())
			{
				mapLocalitaLayoutCompleto.put(log.localita.getID(),false);
				continue;
			}

			boolean completo = true;
			// The loop keeps going after a missing id and may write false more than once; the
			// result is still false, because true is written only when no id was missing.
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
		// The caller's stroke is saved and put back at the end, so the thicker stroke does not
		// leak into later drawing.
		Stroke s = g2d.getStroke();
		g2d.setStroke(lineaGrossa ? strokeLineeMultiple : strokeLineeSingole);
		
		// The arc's bounding box is 12 px wide. On the left it ends 6 px short of the centre, and
		// on the right it starts 6 px past it. For an entering line it is lifted by its full 20 px
		// height so that it ends at yCentro.
		double x = xCentro + (isSx ? (-DISTANZA_LINEE_A_LATO_DA_CENTRO_X-LARGHEZZA_ARCO_LINEE_A_LATO) : DISTANZA_LINEE_A_LATO_DA_CENTRO_X);
		double y = yCentro + (isEntrante ? -ALTEZZA_ARCO_LINEE_A_LATO : 0);

		double startAngle;
		double ext;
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
		// drawArc takes whole degrees, so the casts turn 45 and 60 degrees into exact integers.
		// Changing the angles to values that are not whole degrees would be truncated.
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
		// Only stations with a known track map get tracks drawn; junctions and other località
		// types return at once.
		if((!(tdl==DatiTipoDiLocalita.TipoDiLocalita.STA)) || interfacciaOrario.getInfrastruttura().getBinariStazione(idLocalita)==null)
			return;

		int nBinari = interfacciaOrario.getInfrastruttura().getBinariStazione(idLocalita).size();

		// Worked numbers with LARGHEZZA_LOCALITA_BINARI_A_LATO = 22 and x = 100: xSx = 100 + 5 -
		// 11 = 94, xDx = 100 + 16 - 11 + 1 = 106, so the side marks sit about 6 px either side of
		// the centre, inside the 22 px box.
		int xCx = (int) Math.round(x);
		int xSx = xCx + LARGHEZZA_LOCALITA_BINARI_A_LATO/4 - LARGHEZZA_LOCALITA_BINARI_A_LATO/2;
		int xDx = xCx + 3*LARGHEZZA_LOCALITA_BINARI_A_LATO/4 - LARGHEZZA_LOCALITA_BINARI_A_LATO/2 + 1;
		
		int intY = (int) Math.round(y);

		Color c = g2d.getColor();
		g2d.setColor(Color.black);

		// A single track or three or more tracks get a centre line; two tracks get only the pair
		// below, moved 2 px inwards. Zero tracks draw nothing.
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

			// Località that are neither stations nor junctions keep the noise colour. White is set
			// only after any tint has been drawn and the previous colour put back.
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
			// Here x and y are truncated to int before the call, while the first località passes
			// them unrounded, so the positions can differ by up to one pixel.
			disegnaBinariInStazione(g2d, da.idLocalitaDestinazione, (int) x, mapYCorretteLocalita.get(da.idLocalitaDestinazione).intValue());
		}
	}

	/**
	 * Builds the position map lazily on first use. It is never rebuilt here, so later changes to
	 * the località list or itineraries are not reflected until the map is set back to null.
	 * Returns null when the località or the arc has no straight-through track.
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
		mapLocalitaArchiPosizioneBinariDritte = new HashMap<Integer, Map<Integer, Integer>>();
		for(LocalitaOrarioGrafico locOG:listaLocalitaOrarioGrafico)
		{
			int idLoc = locOG.localita.getID();
			mapLocalitaArchiPosizioneBinariDritte.put(idLoc, new HashMap<>());
			Set<DatiItinerarioDrittaStazione> didsSet = interfacciaOrario.getInfrastruttura().getItinerariDrittaStazione(idLoc);
			if(didsSet!=null)
				for(DatiItinerarioDrittaStazione dids : didsSet)
				{
					// Assumes that every itinerary's idBinarioStazione is present among the
					// station's tracks; a null track map or an unknown id throws here instead of
					// leaving the arc without a position.
					mapLocalitaArchiPosizioneBinariDritte.get(idLoc).put(dids.idArco,interfacciaOrario.getInfrastruttura().getBinariStazione(locOG.localita.getID()).get(dids.idBinarioStazione).posizione);
				}
		}
	}

	@SuppressWarnings("unused")
	private Map<Integer,DatiBinario> getBinariStazione(int idLocalita) 
	{
		Map<Integer,DatiBinario> ret = interfacciaOrario.getInfrastruttura().getBinariStazione(idLocalita);
		if(ret==null)
			return new HashMap<Integer, DatiBinario>();
		return ret;
	}

	/**
	 * Returns the ids of the località in the sequence whose type is station, in no particular
	 * order.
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
		
		g2d.drawLine(
				(int) (x + (isSx ? -SEMIINTERDISTANZA_BINARI_A_LATO : SEMIINTERDISTANZA_BINARI_A_LATO)),
				(int) (y - LUNGHEZZA_BINARI_A_LATO/2),
				(int) (x + (isSx ? -SEMIINTERDISTANZA_BINARI_A_LATO : SEMIINTERDISTANZA_BINARI_A_LATO)),
				(int) (y + LUNGHEZZA_BINARI_A_LATO/2));
		
		g2d.setStroke(s);
	}

	/**
	 * The entering stub starts 10 px to the left and 6 px above or below the point, depending on
	 * isSopra, and ends at the point. The exiting stub mirrors it on the right.
	 */
	private void aggiungiGambettaEntranteAPath(GeneralPath gp, boolean isSopra, Point2D p)
	{
		gp.moveTo(p.getX()-LUNGHEZZA_SEGMENTI_TRENI_ENTRANTI_USCENTI_X, p.getY() + (isSopra ? -LUNGHEZZA_SEGMENTI_TRENI_ENTRANTI_USCENTI_Y : LUNGHEZZA_SEGMENTI_TRENI_ENTRANTI_USCENTI_Y));
		gp.lineTo(p.getX(),p.getY());
	}
	
	private void aggiungiGambettaUscenteAPath(GeneralPath gp, boolean isSopra, Point2D p)
	{
		gp.moveTo(p.getX()+LUNGHEZZA_SEGMENTI_TRENI_ENTRANTI_USCENTI_X, p.getY() + (isSopra ? -LUNGHEZZA_SEGMENTI_TRENI_ENTRANTI_USCENTI_Y : LUNGHEZZA_SEGMENTI_TRENI_ENTRANTI_USCENTI_Y));
		gp.lineTo(p.getX(),p.getY());
	}
	
	/**
	 * A null set means no filter, so every track is allowed. The default empty set allows none.
	 */
	boolean isBinarioPermesso(int idBinario)
	{
		if(setIdBinariPermessi == null)
			return true;
		return setIdBinariPermessi.contains(idBinario);
	}

	/**
	 * Stores the collection without copying it. For each station that is not collapsed, the
	 * current maximum height is kept as the starting point, and then an animation runs to the new
	 * maximum. Collapsed stations only get their maximum recalculated.
	 */
	protected void setBinariPermessi(Collection<Integer> setIdBinariPermessi)
	{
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
		return tnf.getNumeroTrenoFormattato(interfacciaTreni, idTreno, 1, separatoreNumeroTreno);
	}

	/** Modifica la rappresentazione del numero di treno e aggiorna la rappresentazione delle etichette dei treni visualizzate. */
	public void setTrainNumberFormat(TrainNumberFormat tnf) 
	{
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

	protected TrainNumberFormat tnf = TrainNumberFormat.COMPLETE;
	protected String separatoreNumeroTreno = "";
	private boolean mostraTempiSostaEPercorrenza = false;
}
