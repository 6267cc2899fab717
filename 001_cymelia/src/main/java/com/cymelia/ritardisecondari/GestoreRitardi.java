package com.cymelia.ritardisecondari;

import com.cymelia.motoreOrario.strutture.IDTreno;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Questa classe memorizza in particolare uno stato di un sistema relativamente ai ritardi primari e secondari verificatisi 
 * in stazioni e sezioni dopo l'applicazione neutralizzazione (e naturalmente della circolazione ).
 * La classe contiene 2 mappe: 
 * mapRitardi : per ogni treno contiene i ritardi primari e/o secondari (vedere {@link RitardoSecondario})
 * mapCancellazioni: contiene una lista di tutti i treni cancellati nel sistema o treni che forniscono un ritardo secondario quando sono cancellati.
 * 
 */

public class GestoreRitardi {

	//Map contenente, per ogni treno, i ritardi primari/secondari
	private Map<IDTreno, DatiRitardiSecondariTreno> mapRitardi;

	/**
	 * Per-train records of cancellations and delays caused by cancelled or partly cancelled
	 * preceding trains, grouped by day.
	 */
	private Map<IDTreno, RitardiSecondariTreniCancellati> mapCancellazioni;

	protected GestoreRitardi() {
		super();
		mapRitardi = new HashMap<IDTreno, DatiRitardiSecondariTreno>();
		mapCancellazioni = new HashMap<IDTreno, RitardiSecondariTreniCancellati>();
	}

	protected void addRitardoPrimario(IDTreno idTreno,boolean partenza,Integer giornata, Integer passaggio,Integer posizione,Integer ritardoPrimario) {
		// Creates the per-train container lazily so the first delay for a train is not lost.
		if (!mapRitardi .containsKey(idTreno))
			mapRitardi .put(idTreno, new DatiRitardiSecondariTreno());
		mapRitardi .get(idTreno).addRitardo(partenza,giornata, passaggio, posizione, ritardoPrimario);
	}

	protected void addRitardoPrimarioESecondario(IDTreno idTreno,boolean partenza,Integer giornata, Integer passaggio,Integer posizione,Integer ritardoPrimario,
			Integer ritardoSecondario,IDTreno idTrenoSecondario,int giornataTrenoSecondario,TipoCausaRitardo causaRitardo) {
		if (!mapRitardi .containsKey(idTreno))
			mapRitardi .put(idTreno, new DatiRitardiSecondariTreno());
		mapRitardi .get(idTreno).addRitardo(idTreno,partenza,giornata, passaggio, posizione, ritardoPrimario, ritardoSecondario, idTrenoSecondario, giornataTrenoSecondario, causaRitardo);
	}

	/**
	 * Restituisce i dati dei ritardi secondari e primari di un treno
	 * @param idTreno
	 * @return dati dei ritardi del treno, null se assenti
	 */
	public DatiRitardiSecondariTreno getRitardiTreno(IDTreno idTreno) {
		if (mapRitardi.containsKey(idTreno))
			return mapRitardi.get(idTreno);
		return null;
	}

	/**
	 * Restituisce i ritardi secondari e primari di un treno in una stazione/sezione in un certo passaggio.
	 * @param idTreno treno 
	 * @param giornata giornata in esame
	 * @param passaggio posizione del passaggio da verificare. 0: primo passaggio
	 * @param partenza 
	 * @return ritardi del passaggio, null se assenti
	 */
	public RitardiSecondariPassaggio getRitardiTreno(IDTreno idTreno,Integer giornata,Integer passaggio,boolean partenza) {
		if (!mapRitardi.containsKey( idTreno))
			return null;
		// getRitardiSecondari is expected to return a map, possibly empty, never null, since its
		// result is dereferenced directly.
		Map<Integer,RitardiSecondariPassaggio> mapRSP=mapRitardi.get(idTreno).getRitardiSecondari(partenza,giornata);
		if (!mapRSP.containsKey(passaggio))
			return null;
		return mapRSP.get(passaggio);
	}

	/**
	 * Returns the live internal map; changes made by the caller alter this manager's state.
	 */
	protected Map<IDTreno, DatiRitardiSecondariTreno> getRitardi() {
		return mapRitardi;
	}

	protected void addCancellazioneTreno(IDTreno idTreno,Integer giornata,Integer ritardoSecondario) {
		// Same lazy creation as for delays; all three cancellation methods share one container per
		// train.
		if (!mapCancellazioni .containsKey(idTreno))
			mapCancellazioni .put(idTreno, new RitardiSecondariTreniCancellati());
		mapCancellazioni .get(idTreno).addRitardo(giornata, ritardoSecondario);
	}

	protected void addCancellazioneTrenoPrecedente(IDTreno idTreno,Integer giornata) {
		if (!mapCancellazioni .containsKey(idTreno))
			mapCancellazioni .put(idTreno, new RitardiSecondariTreniCancellati());
		mapCancellazioni .get(idTreno).addTrenoPrecedenteCancellato(giornata);
	}

	protected void addCancellazioneParzialeTrenoPrecedente(IDTreno idTreno,Integer giornata) {
		if (!mapCancellazioni .containsKey(idTreno))
			mapCancellazioni .put(idTreno, new RitardiSecondariTreniCancellati());
		mapCancellazioni .get(idTreno).addTrenoPrecedenteParzialmenteCancellato(giornata);
	}

	/**
	 * Returns the live internal map, not a copy.
	 */
	protected  Map<IDTreno,RitardiSecondariTreniCancellati> getCancellazioniTreni() {
		return mapCancellazioni ;
	}

	/**
	 * Rimuove i ritardi di tutti i treni per le giornatein ingresso. 
	 * @param giornate
	 */
	protected void rimuoviRitardiPerGiornate(Set<Integer> giornate) {
		// DatiRitardiSecondariTreno
		for (IDTreno idt:mapRitardi.keySet())
			mapRitardi.get(idt).rimuoviGiornate(giornate);

		// RitardiSecondariTreniCancellati
		for (IDTreno idt:mapCancellazioni.keySet())
			mapCancellazioni.get(idt).rimuoviGiornate(giornate);
	}

	/**
	 * Distrugge tutti i _risultati_ memorizzati nella classe.
	 */
	protected void azzeraCalcoli() {
		// Both maps are cleared together so delays and cancellations never describe different
		// runs.
		mapRitardi.clear();
		mapCancellazioni.clear();
	}

	/**
	 * Determina i ritardi fra 2 treni per giornata.
	 * @param idTrenoRitardato treno  di cui è in esame il ritardo secondario
	 * @param idTrenoRitardante treno precedente (e che fornisce il ritardo secondario)
	 * @param passaggioRitardato passaggio 
	 * @return Map<Integer, Integer> una mappa con le giornate, e per ogni giornata la somma dei ritardi secondari.
	 */
	private Map<Integer, Integer> getRitardiGiornate( IDTreno idTrenoRitardato,IDTreno idTrenoRitardante, int passaggioRitardato) {
		Map<Integer, Integer> ritardiGiornate = new HashMap<Integer, Integer>();

		if (!mapRitardi.containsKey(idTrenoRitardato))
			return ritardiGiornate;

		Map<Integer, Set<RitardoSecondario>> rsMap=mapRitardi.get(idTrenoRitardato).getRitardiSecondari(passaggioRitardato);

		for (Integer giornata:rsMap.keySet())
			for (RitardoSecondario rs:rsMap.get(giornata)) {
				// Sums every matching delay on the day, across directions and positions, unlike
				// the per-direction maximum used by the statistics methods.
				if (rs.idTrenoSecondario.equals(idTrenoRitardante)) {
					int old = 0;
					if (ritardiGiornate.containsKey(giornata))
						old = ritardiGiornate.get(giornata);

					ritardiGiornate.put(giornata,rs.ritardoSecondario + old);
				}
			}
		return ritardiGiornate;
	}
	/**
	 * Calcola le occorrenze di ritardo secondario totale fra 2 treni in una stazione/sezione.<br>
	 * <br>
	 * <b>NOTE:</b> è importante notare che le occorrenze si riferiscono al numero di volte in cui si verificano ritardi <br>
	 * tra 2 treni <b>sommati fra i 2 passaggi in stazione</b> per ogni giornata.
	 * <br><br>
	 * @param idTrenoRitardato treno  di cui è in esame il ritardo secondario
	 * @param idTrenoPrecedente treno precedente (e che fornisce il ritardo secondario)
	 * @param passaggio passaggio 
	 * @return numero di giornate con ritardo secondario
	 */
	int getOccorrenze(IDTreno idTrenoRitardato,IDTreno idTrenoPrecedente,Integer passaggio) {
		Set<Integer> giornate = new HashSet<Integer>();
		if (!mapRitardi.containsKey(idTrenoRitardato))
			return 0;
		Map<Integer, Set<RitardoSecondario>> rsMap=mapRitardi.get(idTrenoRitardato).getRitardiSecondari(passaggio);
		for (Integer giornata:rsMap.keySet()) 
			for (RitardoSecondario rs:rsMap.get(giornata)) {
				// A set of days, so several delays on the same day count as one occurrence.
				if (rs.idTrenoSecondario.equals(idTrenoPrecedente)) 
					giornate.add(giornata);
			}

		return giornate.size();
	}

	/**
	 * Restituisce il totale dei ritardi fra 2 treni per giornata in una stazione per un passaggio. Calcola la SOMMA, giornata per giornata, dei ritardi nei 2 passaggi (partenza/arrivo) tra 2 treni.
	 * @param idTrenoRitardato
	 * @param idTrenoRitardante
	 * @param passaggio
	 * @return ritardo totale
	 */
	int getTotaleRitardiSecondari(IDTreno idTrenoRitardato,IDTreno idTrenoRitardante,Integer passaggio) {

		Map<Integer, Integer> ritardiGiornate =getRitardiGiornate(idTrenoRitardato, idTrenoRitardante, passaggio);

		if (ritardiGiornate.isEmpty())
			return 0;
		int tot=0;
		// Iterates every day recorded for the passage, not only the days in ritardiGiornate; days
		// where this pair has no delay are skipped by the null check below.
		for (Integer giornata:mapRitardi.get(idTrenoRitardato).getRitardiSecondari(passaggio).keySet()) {

			// ritardo in partenza
			RitardoSecondario rs1=getRitardiTreno(idTrenoRitardato,idTrenoRitardante, giornata, passaggio,true);
			// ritardo in arrivo
			RitardoSecondario rs2=getRitardiTreno(idTrenoRitardato,idTrenoRitardante, giornata, passaggio,false);

			if (rs1==null&&rs2==null)
				continue;

			if (rs1!=null)
				tot+=rs1.getRitardoSecondario();
			if (rs2!=null)
				tot+=rs2.getRitardoSecondario();
		}
		return tot;
	}

	/**
	 * Media dei ritardi fra 2 treni, considerando per ogni giornata i ritardi dei 2 passaggi. Considera solo le occorrenze<br>
	 * nelle quali si verificano le 2 condizioni: treno <b>succ segue treno prec</b>, e ne calcola la media.
	 * @param idTrenoRitardato
	 * @param idTrenoRitardante
	 * @param passaggio
	 * @return media dei ritardi secondari
	 */
	double getMediaRitardiSecondari(IDTreno idTrenoRitardato,IDTreno idTrenoRitardante,Integer passaggio) {

		Map<Integer, Integer> ritardiGiornate =getRitardiGiornate(idTrenoRitardato, idTrenoRitardante, passaggio);

		if (ritardiGiornate.isEmpty())
			return 0;
		double tot=0.;
		int occorrenze=0;
		for (Integer giornata:mapRitardi.get(idTrenoRitardato).getRitardiSecondari(passaggio).keySet()) {

			// ritardo in partenza
			RitardoSecondario rs1=getRitardiTreno(idTrenoRitardato,idTrenoRitardante, giornata, passaggio,true);
			// ritardo in arrivo
			RitardoSecondario rs2=getRitardiTreno(idTrenoRitardato,idTrenoRitardante, giornata, passaggio,false);

			if (rs1==null&&rs2==null)
				continue;

			if (rs1!=null)
				tot+=rs1.getRitardoSecondario();
			if (rs2!=null)
				tot+=rs2.getRitardoSecondario();	

			// Counts days, not individual delays: a day with both departure and arrival delays
			// adds one occurrence, so the mean is the average per-day total.
			occorrenze++;
		}

		// occorrenze is at least 1 here only if some day yields a positive delay; if every
		// matching delay is zero, getRitardiTreno returns null for both and this divides by zero,
		// giving NaN for 0.0/0.
		return tot/occorrenze;
	}

	/**
	 * Calcola la devStandard dei rittardi totali dei 2 treni (arr/part). 
	 * @param idTrenoRitardato
	 * @param idTrenoRitardante
	 * @param passaggio
	 * @return deviazione standard dei ritardi secondari
	 */
	double getDevStdRitardiSecondari(IDTreno idTrenoRitardato,IDTreno idTrenoRitardante,Integer passaggio) {

		Map<Integer, Integer> ritardiGiornate =getRitardiGiornate(idTrenoRitardato, idTrenoRitardante, passaggio);

		if (ritardiGiornate.isEmpty())
			return 0;
		double tot=0.;
		int occorrenze=0;
		// ottieni media
		double avg=getMediaRitardiSecondari(idTrenoRitardato,idTrenoRitardante,passaggio);
		for (Integer giornata:mapRitardi.get(idTrenoRitardato).getRitardiSecondari(passaggio).keySet()) {

			// ritardo in partenza
			RitardoSecondario rs1=getRitardiTreno(idTrenoRitardato,idTrenoRitardante, giornata, passaggio,true);
			// ritardo in arrivo
			RitardoSecondario rs2=getRitardiTreno(idTrenoRitardato,idTrenoRitardante, giornata, passaggio,false);

			if (rs1==null&&rs2==null)
				continue;

			// Missing direction counts as zero, matching how the mean sums the two directions.
			tot+=Math.pow(((rs1==null)?0:rs1.getRitardoSecondario())+((rs2==null)?0:rs2.getRitardoSecondario())- avg,2);
			occorrenze++;
		}
		if (occorrenze==0)
			return 0.;
		return Math.sqrt(tot/occorrenze);
	}

	/**
	 * Calcola il max dei ritardi secondari registrati per 2 treni in una stazione/sezione per un passaggio
	 * @param idTrenoRitardato
	 * @param idTrenoRitardante
	 * @param passaggio
	 * @return ritardo secondario massimo
	 */
	int getMaxRitardoSecondario(IDTreno idTrenoRitardato,IDTreno idTrenoRitardante,Integer passaggio) {

		Map<Integer, Integer> ritardiGiornate =getRitardiGiornate( idTrenoRitardato, idTrenoRitardante, passaggio);

		if (ritardiGiornate.isEmpty())
			return 0;

		// Starting at zero means a pair whose delays are all zero or negative reports 0.
		int max=0;
		for (Integer giornata :mapRitardi.get(idTrenoRitardato).getRitardiSecondari(passaggio).keySet()) {
			// ritardo in partenza
			RitardoSecondario rs1=getRitardiTreno(idTrenoRitardato,idTrenoRitardante,giornata, passaggio,true);
			// ritardo in arrivo
			RitardoSecondario rs2=getRitardiTreno(idTrenoRitardato,idTrenoRitardante, giornata, passaggio,false);

			if (rs1==null&&rs2==null)
				continue;

			int rs=0;
			if (rs1!=null)
				rs+=rs1.getRitardoSecondario();
			if (rs2!=null)
				rs+=rs2.getRitardoSecondario();	

			if (rs> max)
				max=rs;
		}

		return max;
	}


	/**
	 * Restituisce la posizione in stazione/sezione di un treno che ritarda un altro treno.
	 * @param idTreno treno in ritardo
	 * @param idTrenoSecondario treno che genera il ritardo secondario
	 * @param giornata giornata
	 * @param passaggio passaggio
	 * @param partenza boolean
	 * @return null se non trovato, altrimenti posizione del ritardo (0 : primo posto disponibile)
	 */
	public Integer getPosizioneRitardo(IDTreno idTreno,IDTreno idTrenoSecondario,Integer giornata,Integer passaggio,boolean partenza) {
		if (!mapRitardi.containsKey( idTreno))
			return null;
		Map<Integer,RitardiSecondariPassaggio> mapRSP=mapRitardi.get(idTreno).getRitardiSecondari(partenza,giornata);
		if (!mapRSP.containsKey(passaggio))
			return null;

		RitardiSecondariPassaggio rsp=mapRSP.get(passaggio);
		// If the passage has no delay caused by idTrenoSecondario, Integer.MAX_VALUE is returned
		// rather than null, so callers must treat that value as "not found".
		int minPos=Integer.MAX_VALUE;
		Map<Integer,List<RitardoSecondario>> rspMap=rsp.getRitardiSecondari();

		for (int p:rspMap.keySet()) 
			for (RitardoSecondario rs:rspMap.get(p)) {
				if (rs.idTrenoSecondario.equals(idTrenoSecondario))
					if (p<minPos)
						minPos=p;

			}
		return minPos;
	}

	/**
	 * Restituisce il ritardo maggiore di un treno che ritarda un treno.
	 * Può capitare che un treno T1 (precedente) ritardi T2 in stazione/sezione con più ritardi per uno stesso passaggio. 
	 * In questo caso viene riportato il ritardo maggiore.
	 * @param idTreno treno di cui verificare il ritardo secondario
	 * @param idTrenoSecondario treno che genera il ritardo secondario
	 * @param giornata giornata
	 * @param passaggio passaggio
	 * @param partenza boolean
	 * @return null se non trovato, altrimenti <b>un ritardo secondario</b> per il passaggio in ingresso.
	 */
	public RitardoSecondario getRitardiTreno(IDTreno idTreno,IDTreno idTrenoSecondario,Integer giornata,Integer passaggio,boolean partenza) {
		if (!mapRitardi.containsKey( idTreno))
			return null;
		Map<Integer,RitardiSecondariPassaggio> mapRSP=mapRitardi.get(idTreno).getRitardiSecondari(partenza,giornata);
		if (!mapRSP.containsKey(passaggio))
			return null;

		RitardoSecondario rsRet=null;
		// Starting from zero, only strictly positive delays can be selected; a match with delay 0
		// yields null as if absent. On ties the first one met wins, and HashMap key order decides
		// which.
		int maxRS=0;
		for (int p:mapRSP.get(passaggio).getRitardiSecondari().keySet()) 
			for (RitardoSecondario rs:mapRSP.get(passaggio).getRitardiSecondari().get(p)) 
				if (rs.idTrenoSecondario.equals(idTrenoSecondario) && rs.ritardoSecondario>maxRS ) {
					maxRS=rs.ritardoSecondario;
					rsRet=rs;
				}
		return rsRet;
	}



}
