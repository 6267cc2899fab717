package com.cymelia.graforete;

import com.cymelia.fondamentali.interfacciaFile.InterfacciaFile;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiPercorsoLocalita;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Classe a cui affidare l'elaborazione delle statistiche sui ritardi
 * di stazioni ed archi.
 */

public class ElaborazioneStatistiche{

	private InterfacciaOrario interfacciaOrario;
	/** Insieme degli idArco considerati nelle statistiche */
	private Set<Integer> archi;
	
	private Map<Integer, Map<Double, Integer>> mappaRitardiIngressoArco;
	private Map<Integer, Map<Double, Integer>> mappaRitardiUscitaArco;
	private Map<Integer, Map<Double, Integer>> mappaRitardiPercorrenzaArco;
	private Map<Integer, Map<Double, Integer>> mappaRitardiSostaLocalita;
	
	public Map<IDTreno, Map<Integer, DatiCircolatoPassaggio>> mappaPercorsi; 

	public List<IDTreno> listaTreni;

	public double low;
	public double mid;
	public double high;
	public double lowStazioni;
	public double	midStazioni;
	public double	highStazioni;
	
	public ElaborazioneStatistiche(InterfacciaOrario interfacciaOrario){
		this.interfacciaOrario = interfacciaOrario;
		this.mappaPercorsi = new HashMap<IDTreno, Map<Integer,DatiCircolatoPassaggio>>();
	}
	
	
	/**
	 * @return il numero del passaggio precedente sull'intero percorso per cui
	 * 			è noto il ritardo
	 */
	private Integer getPassaggioPrecedente(Map<Integer, DatiCircolatoPassaggio> mapCircolato, int giornata, int passaggio){
		// Walks backwards from the passage before the given one and returns the first passage
		// whose departure delay is known for that day. Passage 0 is tested only when the search
		// starts there (passaggio 1), because the do-while checks before decrementing and stops
		// once pass reaches 0. Returns null when no earlier passage has a departure delay for that
		// day.
		int pass = passaggio - 1;
		do{
			if(mapCircolato.containsKey(pass)){
				DatiCircolatoPassaggio dc = mapCircolato.get(pass);
				if(dc.differenzePartenza.containsKey(giornata))
					return pass;
			}
		}while(--pass > 0);
		return null;
	}


	/**
	 * @return il numero del passaggio successivo sull'intero percorso per cui 
	 * 			è noto il ritardo
	 */
	private Integer getPassaggioSuccessivo(Map<Integer, DatiCircolatoPassaggio> mapCircolato, int giornata, int passaggio){
		// Searches forward up to the highest passage number present in the map and returns the
		// first passage whose arrival delay is known for that day. Gaps in the numbering are
		// skipped. Returns null if there is none.
		Integer pass = passaggio + 1;
		Integer nPass = 0;
		// The upper bound is taken from the largest key, because the map's key set gives no
		// ordering guarantee. An empty map leaves nPass at 0 and the loop never runs.
		for(Integer n:mapCircolato.keySet()){
			if(n > nPass)
				nPass = n;
		}
		while(pass <= nPass){
			if(mapCircolato.containsKey(pass)){
				DatiCircolatoPassaggio dc = mapCircolato.get(pass);
				if(dc.differenzeArrivo.containsKey(giornata)){
					return pass;
				}
			}
			pass++;
		}

		return null;
	}

	/**
	 * @return il tempo necessario al treno dato per andare dal
	 * passaggio1 al passaggio2, Integer.MAX_VALUE se gli orari non sono noti
	 */
	private int getTempoPercorrenza(IDTreno idt, int passaggio1, int passaggio2){
		// Returns the scheduled time from the departure of passaggio1 to the arrival of
		// passaggio2, read from the timetable route. The scan stops as soon as both times are
		// found.
		Integer oraPartenza = null;
		Integer oraArrivo = null;
		for(DatiPercorsoLocalita dpl: interfacciaOrario.getTreni().getPercorso(idt)){
			if(dpl.passaggio == passaggio1)
				oraPartenza = dpl.oraPartenza;
			if(dpl.passaggio == passaggio2)
				oraArrivo = dpl.oraArrivo;
			if(oraPartenza!=null && oraArrivo!=null)
				break;
		}
		// Integer.MAX_VALUE signals an unknown time. The interpolation then leaves that day
		// without a value.
		if(oraPartenza==null || oraArrivo==null){
			return Integer.MAX_VALUE;
		}
		return oraArrivo-oraPartenza;
	}

	/**
	 * Determinazione dei ritardi partenza/arrivo per un determinato passaggio,
	 * con interpolazione
	 */
	private Map<Integer, Double> getDifferenzeInterpolate(
			IDTreno idt,
			int passaggio,
			int circolatoDa,
			int circolatoA,
			boolean partenza){

		// Builds a map from day to delay for one passage and each day in [circolatoDa,
		// circolatoA]. A measured value wins. Otherwise the delay is interpolated linearly against
		// scheduled running time between the nearest earlier passage with a known departure delay
		// and the nearest later passage with a known arrival delay. Days with no neighbour on
		// either side are left out of the map.
		Map<Integer, Double> differenze = new HashMap<Integer, Double>();
		// A train that was never loaded gives an empty map, and every caller then treats it as
		// having no data.
		if (!this.mappaPercorsi.containsKey(idt))
			return differenze;
		Map<Integer, DatiCircolatoPassaggio> mapCircolato = this.mappaPercorsi.get(idt);

		for(int gg=circolatoDa;gg<=circolatoA;gg++){
			boolean daInterpolare = true;
			if(mapCircolato.containsKey(passaggio)){
				// partenza selects which measured value is used: the departure delay or the
				// arrival delay of the same passage.
				if(partenza==true){
					if(mapCircolato.get(passaggio).differenzePartenza.containsKey(gg)){
						differenze.put(gg, mapCircolato.get(passaggio).differenzePartenza.get(gg));
						daInterpolare = false;
					}
				}else{
					if(mapCircolato.get(passaggio).differenzeArrivo.containsKey(gg)){
						differenze.put(gg, mapCircolato.get(passaggio).differenzeArrivo.get(gg));
						daInterpolare = false;
					}
				}
			}

			if(daInterpolare==true){
				Integer passPrec = getPassaggioPrecedente(mapCircolato, gg, passaggio);
				Integer passSucc = getPassaggioSuccessivo(mapCircolato, gg, passaggio);
				if(passPrec == null || passSucc == null){
					/*
					 * non ci sono passaggi disponibili per l'interpolazione
					 * il ritardo non è conosciuto
					 */
				}else{
					/**
					 * interpolazione tra passPrec e passSucc
					 */
					int percorrenzaTotale = getTempoPercorrenza(idt,passPrec, passSucc);
					int percorrenzaParziale = getTempoPercorrenza(idt,passPrec, passaggio);
					if(percorrenzaTotale==Integer.MAX_VALUE || percorrenzaParziale==Integer.MAX_VALUE)
						continue;
					// Unboxing here relies on the two search helpers having confirmed that these
					// very keys exist for day gg.
					double dPrec = mapCircolato.get(passPrec).differenzePartenza.get(gg);
					double dSucc = mapCircolato.get(passSucc).differenzeArrivo.get(gg);
					// If percorrenzaTotale is 0, the division is by 0.0 and gives Infinity or NaN
					// rather than an exception. That value would then be stored as a histogram
					// key.
					double dInt = Math.round(dPrec+(((dSucc-dPrec)*percorrenzaParziale)/percorrenzaTotale));
					differenze.put(gg, dInt);
				}
			}
		}
		return differenze;

	}

	/**
	 * Interpolated departure delays for one passage. See getDifferenzeInterpolate.
	 */
	private Map<Integer, Double> getDifferenzePartenzaInterpolate(IDTreno idt, int passaggio, int circolatoDa, int circolatoA){
		return this.getDifferenzeInterpolate(idt, passaggio, circolatoDa, circolatoA, true);
	}

	/**
	 * Determinazione dei ritardi di arrivo in stazione per un determinato passaggio 
	 * @param idt
	 * @param passaggio
	 * @return una mappa (giornata -> differenza interpolata)
	 */
	private Map<Integer, Double> getDifferenzeArrivoInterpolate(IDTreno idt, int passaggio, int circolatoDa, int circolatoA){
		return this.getDifferenzeInterpolate(idt, passaggio, circolatoDa, circolatoA, false);
	}	

	/**
	 * Caricamento dei dati in memoria
	 */
	public void caricaDati(
				InterfacciaFile iFile,
				DBConnector con,
				Set<Integer> archi,
				int circolatoDa,
				int circolatoA,
				boolean[] giornateOK){

		//SALVO L'INFORMAZIONE SUL SET DEGLI ARCHI DA LEGGERE
		this.archi = archi;

		// Each histogram maps a whole-minute delay value, stored as a Double key, to the count of
		// train-days that had it.
		this.mappaRitardiIngressoArco = new HashMap<Integer, Map<Double,Integer>>();
		this.mappaRitardiUscitaArco = new HashMap<Integer, Map<Double,Integer>>();
		this.mappaRitardiPercorrenzaArco = new HashMap<Integer, Map<Double,Integer>>();
		this.mappaRitardiSostaLocalita = new HashMap<Integer, Map<Double,Integer>>();

		//LETTURA DEI PERCORSI DEI TRENI
		
		if(this.listaTreni==null) return;
		
		// On the database path, passages on arcs outside the set are skipped. Passages without an
		// arc are kept and given idArco -1.
		if(iFile==null){  // UTILIZZATO PER CARICARE DA DB
			for(IDTreno idT:this.listaTreni){
				DatiCircolatoPassaggio dcPrec=null;
				for(DatiPercorsoLocalita dpl:this.interfacciaOrario.getTreni().getPercorso(idT)){
					// The two null tests in this condition are identical. A passage with no arc
					// data never reaches the contains test, so it is kept.
					if(dpl.datiPercorsoArco!=null && dpl.datiPercorsoArco!=null
								&& !archi.contains(dpl.datiPercorsoArco.idArco))
							continue;
					DatiCircolatoPassaggio dc = new DatiCircolatoPassaggio();
					dc.idTreno=idT;
					dc.passaggio=dpl.passaggio;
					dc.idArco=dpl.datiPercorsoArco==null?-1:dpl.datiPercorsoArco.idArco;
					// tempoDiPercorrenza is built in two steps. It starts as minus the scheduled
					// departure, and the next kept passage then adds its scheduled arrival. For
					// example, departure 600 and next arrival 645 give 45. A missing time counts
					// as 0.
					dc.tempoDiPercorrenza=(dpl.oraPartenza==null?0:-dpl.oraPartenza);
					if(dcPrec!=null)
						dcPrec.tempoDiPercorrenza+=(dpl.oraArrivo==null?0:dpl.oraArrivo);
					
					// leggiCircolato fills the delays of dc for the requested days, using
					// giornateOK as a filter.
					con.leggiCircolato(dc, circolatoDa, circolatoA, giornateOK);
					
					Map<Integer, DatiCircolatoPassaggio> m = mappaPercorsi.get(idT);
					if(m==null){
						m = new HashMap<Integer,DatiCircolatoPassaggio>();
						mappaPercorsi.put(idT, m);
					}
					m.put(dpl.passaggio, dc);
					dcPrec=dc;
				}
				// The last kept passage has no following arrival, so its half-built value (minus
				// its departure) is reset to 0.
				if(dcPrec!=null)
					dcPrec.tempoDiPercorrenza=0;
			}
		}else{ // UTILIZZATO PER CARICARE DA FILE
			// dal file verranno già caricati i vari passaggi (istanze di
			// Map<Integer, DatiCircolatoPassaggio>)
			mappaPercorsi = iFile.leggiPercorsoLimitato(archi, listaTreni, circolatoDa, circolatoA);

			// listaTreni is replaced with an empty list, so a later database load on this instance
			// finds no trains.
			listaTreni = new ArrayList<IDTreno>();
		}

		//ELABORAZIONE STATISTICHE
		for(IDTreno idt : mappaPercorsi.keySet()){
			Map<Integer, DatiCircolatoPassaggio> mapPercorsoTreno = mappaPercorsi.get(idt);

			/** idArco del passaggio precedente */
			Integer idArcoPrec = null;

			/** itero sui passaggi di ogni circolato del treno in esame*/
			for(int passaggio : mapPercorsoTreno.keySet()){	

				DatiCircolatoPassaggio dc = mapPercorsoTreno.get(passaggio);
				int idArco = dc.idArco;
				Map<Integer, Double> differenzePartenza;
				Map<Integer, Double> differenzeArrivo;

				// Both maps are computed for every passage, including those whose arc is outside
				// the selection, because the arrival delay feeds the exit histogram of the
				// previous arc.
				differenzePartenza = getDifferenzePartenzaInterpolate(idt, passaggio, circolatoDa, circolatoA);
				differenzeArrivo = getDifferenzeArrivoInterpolate(idt, passaggio, circolatoDa, circolatoA);

				// The departure delay of this passage is the entry delay of its own arc. Arc -1
				// and unselected arcs are never counted here.
				if(archi.contains(idArco)){
					//IMMAGAZZINO NELLA MAPPA DEL RITARDO ALL'INGRESSO DELL'ARCO						
					if(!mappaRitardiIngressoArco.containsKey(idArco)){
						mappaRitardiIngressoArco.put(idArco ,new HashMap<Double, Integer>());
					}
					for(Integer gg : differenzePartenza.keySet()){
						Double diff = differenzePartenza.get(gg);
						if(diff == null) continue;
						if(!mappaRitardiIngressoArco.get(idArco).containsKey(diff)){
							mappaRitardiIngressoArco.get(idArco).put(diff,1);
						}else{
							mappaRitardiIngressoArco.get(idArco).put(diff,mappaRitardiIngressoArco.get(idArco).get(diff)+1);
						}
					}
				}

				// The arrival delay at this passage is the exit delay of the arc visited just
				// before it. The exit histogram is created even if no day contributes.
				if(idArcoPrec!=null){
					//IMMAGAZZINO NELLA MAPPA DEL RITARDO ALL'USCITA DEll'ARCO precedente
					if(!mappaRitardiUscitaArco.containsKey(idArcoPrec)){
						mappaRitardiUscitaArco.put(idArcoPrec ,new HashMap<Double, Integer>());
					}
					for(Integer gg : differenzeArrivo.keySet()){
						Double diff = differenzeArrivo.get(gg);
						if(diff == null) continue;
						if(!mappaRitardiUscitaArco.get(idArcoPrec).containsKey(diff)){
							mappaRitardiUscitaArco.get(idArcoPrec).put(diff,1);
						}else{
							mappaRitardiUscitaArco.get(idArcoPrec).put(diff,mappaRitardiUscitaArco.get(idArcoPrec).get(diff)+1);
						}
					}
				}

				/**
				 * Ricavo la mappa dei ritardi di percorrenza sull'arco precedente
				 * ( preso come ritardo ALL'ARRIVO del passaggio corrente - ritardo
				 * ALLA PARTENZA del passaggio precedente )
				 */
				if(idArcoPrec != null && mappaRitardiIngressoArco.containsKey(idArcoPrec) && mappaRitardiUscitaArco.containsKey(idArcoPrec)){
					if(!mappaRitardiPercorrenzaArco.containsKey(idArcoPrec)){
						mappaRitardiPercorrenzaArco.put(idArcoPrec ,new HashMap<Double, Integer>());
					}
					Map<Integer, Double> differenzePartenzaPrec = getDifferenzePartenzaInterpolate(idt, passaggio-1, circolatoDa, circolatoA);
					for(Integer gg : differenzeArrivo.keySet()){
						if(!differenzePartenzaPrec.containsKey(gg)) continue;
						// diff is always a boxed difference of two doubles, so the null test after
						// it never skips anything.
						Double diff = differenzeArrivo.get(gg) - differenzePartenzaPrec.get(gg);
						if(diff == null) continue;
						if(!mappaRitardiPercorrenzaArco.get(idArcoPrec).containsKey(diff)){
							mappaRitardiPercorrenzaArco.get(idArcoPrec).put(diff,1);
						}else{
							mappaRitardiPercorrenzaArco.get(idArcoPrec).put(diff,mappaRitardiPercorrenzaArco.get(idArcoPrec).get(diff)+1);
						}
					}
				}

				// Dwell delay at a location is departure delay minus arrival delay of the same
				// passage, for days that have both. For example, 5 - 2 = 3 extra minutes stopped.
				// It is stored under the arc leaving that location.
				if(archi.contains(idArco)){
					/**
					 * Ricavo la mappa della permanenza in stazione -
					 * tempo di attesa sulla singola localita
					 * (ritardo di partenza - ritardo di arrivo)
					 */
					for(Integer gg : differenzePartenza.keySet()){
						if(!differenzeArrivo.containsKey(gg)) continue;
						double diff = differenzePartenza.get(gg) - differenzeArrivo.get(gg);
						if(!mappaRitardiSostaLocalita.containsKey(idArco)){
							mappaRitardiSostaLocalita.put(idArco ,new HashMap<Double, Integer>());
						}
						if(!mappaRitardiSostaLocalita.get(idArco).containsKey(diff)){
							mappaRitardiSostaLocalita.get(idArco).put(diff,1);
						}else{
							mappaRitardiSostaLocalita.get(idArco).put(diff,mappaRitardiSostaLocalita.get(idArco).get(diff)+1);
						}
					}
				}

				//MANTENGO PER LA PROSSIMA ITERAZIONE L'ARCO CORRENTE
				idArcoPrec = dc.idArco;

			}
		}
	}

	/**
	 * @return una mappa di corrispondenza
	 * idLoc di partenza => lista di idArco di partenza
	 */
	private Map<Integer, Set<Integer>> listaLocalitaPartenza(Set<Integer> s){
		Map<Integer, Set<Integer>> mapArchiProvenienza = new HashMap<Integer, Set<Integer>>();
		for(Integer idArco : s){
			DatiArco da = interfacciaOrario.getInfrastruttura().mapArchi().get(idArco);
			if(!mapArchiProvenienza.containsKey(da.idLocalitaProvenienza)){
				mapArchiProvenienza.put(da.idLocalitaProvenienza, new HashSet<Integer>());
			}
			mapArchiProvenienza.get(da.idLocalitaProvenienza).add(da.idArco);
		}
		return mapArchiProvenienza;
	}

	/**
	 * @return una mappa di corrispondenza
	 * idLoc di destinazione => lista di idArco di destinazione
	 */
	private Map<Integer, Set<Integer>> listaLocalitaDestinazione(Set<Integer> s){
		Map<Integer, Set<Integer>> mapArchiDestinazione = new HashMap<Integer, Set<Integer>>();
		for(Integer idArco : s){
			DatiArco da = interfacciaOrario.getInfrastruttura().mapArchi().get(idArco);
			if(!mapArchiDestinazione.containsKey(da.idLocalitaDestinazione)){
				mapArchiDestinazione.put(da.idLocalitaDestinazione, new HashSet<Integer>());
			}
			mapArchiDestinazione.get(da.idLocalitaDestinazione).add(da.idArco);
		}
		return mapArchiDestinazione;
	}

	/**
	 *
	 * @param setLocalita
	 * @param soglia
	 * @param taglioCode
	 * @param taglioCodePercentuale
	 * @param tipoQuery
	 * 1=stazioneIngresso
	 * 2=stazioneUscita
	 * 3=sostaLocalita
	 * @param autoColor
	 * @return la mappa idLocalita -> colore
	 */
	protected Map<Integer, Color> statisticaStazioniI( Set<Integer> setLocalita, int soglia ,int taglioCode ,int taglioCodePercentuale ,int tipoQuery ,boolean autoColor){
		double limite = soglia;
		Map<Integer, Color> mappaColoriNodo = new HashMap<Integer, Color>();			//MAPPA DA RESTITUIRE
		Map<Integer, Set<Integer>> mapArchi;
		switch(tipoQuery){
		case 1: mapArchi = listaLocalitaPartenza(this.archi); break;				//MAPPA DEGLI ARCHI DI PARTENZA PER LOCALITA'
		case 2: mapArchi = listaLocalitaDestinazione(this.archi); break;			//MAPPA DEGLI ARCHI DI DESTINAZIONE PER LOCALITA'
		// Query 3 (dwell) uses departure arcs, because dwell is stored under the arc leaving the
		// location.
		case 3: mapArchi = listaLocalitaPartenza(this.archi); break;
		default: return mappaColoriNodo;
		}
		Map<Integer, Double> mapLocalitaValore = new HashMap<Integer, Double>();	//MAPPA IN CUI MEMORIZZO IL VALORE (IN PERCENTUALE) CALCOLATO PER LA STAZIONE
		// Double.MIN_VALUE is the smallest positive value, not the most negative. That is harmless
		// here only because percentages are never negative.
		double maxValue = Double.MIN_VALUE;											//VALORE MASSIMO
		double minValue = Double.MAX_VALUE;											//VALORE MINIMO

		//SET DELLE LOCALITA TEORICHE PRESENTI
		Set<Integer> localitaSelezionate = mapArchi.keySet();

		for(Iterator<Integer>iLoc = setLocalita.iterator();iLoc.hasNext();){		//PER OGNI LOCALITA'
			Integer idLocalita = iLoc.next();
			int treniInFascia = 0;
			int treniTotali = 0;
			Iterator<Integer> iArco =
				mapArchi.containsKey(idLocalita)?
						mapArchi.get(idLocalita).iterator():null;						//CREO L'ITERATORE PER GLI ARCHI DI QUELLA LOCALITA'

				if(localitaSelezionate.contains(idLocalita) && iArco!=null)				//SE LA LOCALITA E' TRA LE SELEZIONATE
					while(iArco.hasNext()){												//PER OGNI ARCO CHE ARRIVA/PARTE DA QUELLA LOCALITA'
						Map<Double, Integer> statistica = null;							//STATISTICA SUL ARCO
						switch(tipoQuery){
						case 1: statistica = mappaRitardiIngressoArco.get(iArco.next());
						break;
						case 2: statistica = mappaRitardiUscitaArco.get(iArco.next());
						break;
						case 3: statistica = mappaRitardiSostaLocalita.get(iArco.next());
						break;
						}
						if(statistica!=null){
							// Tail cut by value: only delays strictly below taglioCode are kept,
							// so any value of taglioCode at or below the smallest delay leaves an
							// empty map.
							statistica = statistica.entrySet().stream().
							filter(r -> r.getKey() < taglioCode).
							collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

							int numeroTreniDaTenere = 0;
							Iterator<Double> iDouble = null;

							/** se il taglio delle code è una percentuale allora
							 * bisogna prima identificare il numero assoluto
							 * di treni con ritardo inferiore al
							 * taglioCodePercentuale
							 */
							if(taglioCodePercentuale>0
									&& taglioCodePercentuale<100){
								LinkedList<Double> listaDTemp = new LinkedList<Double>(statistica.keySet());
								Collections.sort(listaDTemp);
								iDouble = listaDTemp.iterator();
								while(iDouble.hasNext()){
									double ritardo = iDouble.next();
									numeroTreniDaTenere += statistica.get(ritardo);
								}
								numeroTreniDaTenere=
									numeroTreniDaTenere*
									taglioCodePercentuale/100;
								iDouble = listaDTemp.iterator();
							} else {
								iDouble = statistica.keySet().iterator();
								numeroTreniDaTenere=Integer.MAX_VALUE;
							}

							for(Iterator<Double> iStat = iDouble;iStat.hasNext();){
								double ritardo = iStat.next();
								int quantitaTreni = statistica.get(ritardo);
								// Once the budget is used up, later, larger delays are ignored. A
								// bucket that crosses the limit is counted only partly.
								if(numeroTreniDaTenere>0){
									quantitaTreni=Math.min(numeroTreniDaTenere,quantitaTreni);
									if(ritardo<limite)
										treniInFascia = treniInFascia+quantitaTreni;
									treniTotali = treniTotali + quantitaTreni;
									numeroTreniDaTenere -= quantitaTreni;
								}
							}
						}
					}
			if(treniTotali > 0){																//SE E' PRESENTE ALMENO UN TRENO PER QUELL'ARCO IN ARRIVO
				// Percentage in 0–100. For example, 30 of 40 in range gives 75.0.
				double valore = (double)(treniInFascia*100)/treniTotali ;			//CALCOLO IL VALORE PER QUELLA STAZIONE
				if(autoColor){
					if(maxValue<valore)
						maxValue=valore;
					if(minValue>valore)
						minValue=valore;
					mapLocalitaValore.put(idLocalita, valore);
				}else{
					mappaColoriNodo.put(idLocalita, coloreDaPercentualeI(valore,lowStazioni,midStazioni,highStazioni));		//E LO ASSOCIO AD UN COLORE
				}
			}else{
				mappaColoriNodo.put(idLocalita, Color.gray);								//SE NON E' PRESENTE ALCUN TRENO PER QUELL'ARCO MEMORIZZO NELLA MAPPA IL COSIDETTO "COLORE DI DEFAULT"
			}
		}

		if(autoColor){		//SOLO SE SELEZIONATO IL COLOR AUTOMATIC
			// For this percentage scale the green threshold is the best (highest) value and the
			// red threshold the lowest, matching the descending order that coloreDaPercentualeI
			// requires.
			lowStazioni=maxValue;
			midStazioni=(maxValue+minValue)/2;
			highStazioni=minValue;

			// A maximum under about 0.005 means no location reached a non-zero percentage. In that
			// case all thresholds are set to 0, and every value then meets the green test.
			if(lowStazioni<0.0049){
				lowStazioni=0;
				midStazioni=0;
				highStazioni=0;
			}else{
				// Thresholds are rounded to two decimals, with the midpoint rounded after being
				// computed from the unrounded extremes.
				lowStazioni=(double)Math.round(maxValue*100)/100;
				midStazioni=(double)Math.round(100*(maxValue+minValue)/2)/100;
				highStazioni=(double)Math.round(minValue*100)/100;
			}

			for(Iterator<Integer> iLoc =mapLocalitaValore.keySet().iterator();iLoc.hasNext();){
				int idLoc = iLoc.next();
				mappaColoriNodo.put(idLoc, coloreDaPercentualeI(mapLocalitaValore.get(idLoc),lowStazioni,midStazioni,highStazioni));			//E LO ASSOCIO AD UN COLORE
			}
		}
		return mappaColoriNodo;
	}

	/**
	 * Colours arcs by the percentage of trains with delay below soglia. Arcs with no histogram, or
	 * not in listaArchiVisualizzati, are black. Arcs left with no trains after the cuts are blue.
	 * Query 3 reads the running-delay histogram instead of the dwell one. With autoColor it
	 * rewrites the shared arc thresholds low/mid/high.
	 */
	protected Map<Integer, Color> statisticaArchiI(Set<Integer> listaArchiCompleta,Set<Integer> listaArchiVisualizzati,int soglia, int taglioCode, int taglioCodePercentuale ,int tipoQuery ,boolean autoColor){
		double limite = soglia;

		Map<Integer, Color> mappaColoriArchi = new HashMap<Integer, Color>();			//MAPPA DA RESTITUIRE
		Map<Integer, Double> mapArcoValore = new HashMap<Integer, Double>();	//MAPPA IN CUI MEMORIZZO IL VALORE (IN PERCENTUALE) CALCOLATO PER L'ARCO
		double maxValue = Double.MIN_VALUE;	//VALORE MASSIMO
		double minValue = Double.MAX_VALUE;	//VALORE MINIMO
		for(Iterator<Integer> iArco = listaArchiCompleta.iterator();iArco.hasNext();){		//PER OGNI ARCO
			int idArco = iArco.next();
			Map<Double, Integer> mappaRitardi = null;
				switch(tipoQuery){
				case 1: mappaRitardi =mappaRitardiIngressoArco.get(idArco);break;
				case 2: mappaRitardi =mappaRitardiUscitaArco.get(idArco);break;
				case 3: mappaRitardi =mappaRitardiPercorrenzaArco.get(idArco);break;
				}
			if(!(mappaRitardi==null || ! listaArchiVisualizzati.contains(idArco))){	//SE ESISTE FRA QUELLI MEMORIZZATI ED E' VISIBILE

				mappaRitardi = mappaRitardi.entrySet().stream().
				filter(r -> r.getKey() < taglioCode).
				collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

				int treniTotali = 0;															//QUANTITA' DI TRENI TOTALE
				int treniInFascia = 0;	//QUANTITA' DI TRENI CON RITARDO IN FASCIA

				Iterator<Double> iDouble = null;
				int numeroTreniDaTenere = 0;

				/** se il taglio delle code è una percentuale allora
				 * bisogna prima identificare il numero assoluto
				 * di treni con ritardo inferiore al
				 * taglioCodePercentuale
				 */
				if(taglioCodePercentuale>0
						&& taglioCodePercentuale<100){
					LinkedList<Double> listaDTemp = new LinkedList<Double>(mappaRitardi.keySet());
					Collections.sort(listaDTemp);
					iDouble = listaDTemp.iterator();
					while(iDouble.hasNext()){
						double ritardo = iDouble.next();
						numeroTreniDaTenere += mappaRitardi.get(ritardo);
					}
					numeroTreniDaTenere=
						numeroTreniDaTenere*
						taglioCodePercentuale/100;
					iDouble = listaDTemp.iterator();
				} else {
					iDouble = mappaRitardi.keySet().iterator();
					numeroTreniDaTenere=Integer.MAX_VALUE;
				}

				while(iDouble.hasNext()){
					double ritardo = iDouble.next();
					int quantitaTreni = mappaRitardi.get(ritardo);

					if(numeroTreniDaTenere>0){
						quantitaTreni=Math.min(numeroTreniDaTenere,quantitaTreni);
						if(ritardo<limite)															//TROVO QUANTI TRENI
							treniInFascia = treniInFascia+quantitaTreni;										//SONO IN FASCIA
						treniTotali = treniTotali + quantitaTreni;										//TROVO IL NUMERO TOTALE DI TRENI
						numeroTreniDaTenere -= quantitaTreni;
					}
				}
				if(treniTotali > 0){																//SE E' PRESENTE ALMENO UN TRENO PER QUELL'ARCO
					double valore = (double)(treniInFascia*100)/treniTotali ;  				//CALCOLO IL VALORE PER QUELL'ARCO
					if(autoColor){
						if(maxValue<valore)
							maxValue=valore;
						if(minValue>valore)
							minValue=valore;
						mapArcoValore.put(idArco, valore);
					}else{
						mappaColoriArchi.put(idArco, coloreDaPercentualeI(valore,low,mid,high));	//E LO ASSOCIO AD UN COLORE
					}
				}else{
					mappaColoriArchi.put(idArco, Color.blue);										//SE NON E' PRESENTE ALCUN TRENO PER QUELL'ARCO MEMORIZZO NELLA MAPPA IL COSIDETTO "COLORE DI DEFAULT"
				}
			}else{
				mappaColoriArchi.put(idArco, Color.black);											//SE NON HA STATISTICHE O NON E' TRA QUELLI VISUALIZZATI VERRA' VISUALIZZATO CON COLORE NERO
			}
		}
		if(autoColor){		//SOLO SE SELEZIONATO IL COLOR AUTOMATIC

			low=maxValue;
			mid=(maxValue+minValue)/2;
			high=minValue;

			if(low<0.0049){
				low=0;
				mid=0;
				high=0;
			}else{
				low=(double)Math.round(maxValue*100)/100;
				mid=(double)Math.round(100*(maxValue+minValue)/2)/100;
				high=(double)Math.round(minValue*100)/100;
			}

			for(Iterator<Integer> iArco =mapArcoValore.keySet().iterator();iArco.hasNext();){
				int idArco = iArco.next();
				mappaColoriArchi.put(idArco, coloreDaPercentualeI(mapArcoValore.get(idArco),low,mid,high));			//E LO ASSOCIO AD UN COLORE
			}
		}
		return mappaColoriArchi;
	}

	/**
	 * Colours locations by the mean delay of all trains on their arcs after the tail cuts. Lower
	 * is greener. With autoColor the range from the data is written to the station thresholds in
	 * ascending order, as coloreDaPercentualeMF requires.
	 */
	protected Map<Integer, Color> statisticaStazioniM(int taglioCode, int taglioCodePercentuale ,int tipoQuery ,boolean autoColor
	){

		Map<Integer, Color> mappaColoriNodo = new HashMap<Integer, Color>();			//MAPPA DA RESTITUIRE
		Map<Integer, Set<Integer>> mapArchi;
		switch(tipoQuery){
		case 1: mapArchi = listaLocalitaPartenza(this.archi); break;				//MAPPA DEGLI ARCHI DI PARTENZA PER LOCALITA'
		case 2: mapArchi = listaLocalitaDestinazione(this.archi); break;			//MAPPA DEGLI ARCHI DI DESTINAZIONE PER LOCALITA'
		case 3: mapArchi = listaLocalitaPartenza(this.archi); break;
		default: return mappaColoriNodo;
		}
		Map<Integer, Double> mapLocalitaValore = new HashMap<Integer, Double>();	//MAPPA IN CUI MEMORIZZO IL VALORE CALCOLATO PER LA STAZIONE
		// -Double.MAX_VALUE is used here because mean delays can be negative, which
		// Double.MIN_VALUE would not allow for.
		double maxValue = -Double.MAX_VALUE;											//VALORE MASSIMO
		double minValue = Double.MAX_VALUE;											//VALORE MINIMO

		for(Iterator<Integer>iLoc = mapArchi.keySet().iterator();iLoc.hasNext();){				//PER OGNI LOCALITA
			int idLocalita = iLoc.next();

			double ritardoTotale = 0.0;														//SOMMA DEI RITARDI PESATI
			int treniTotali = 0;																	//CONTATORE DEI TRENI TOTALI


			Iterator<Integer> iArco = mapArchi.get(idLocalita).iterator();				//CREO L'ITERATORE PER GLI ARCHI DI QUELLA LOCALITA

			while(iArco.hasNext()){																//PER OGNI ARCO CHE ARRIVA/PARTE DA QUELLA LOCALITA
				Integer idArco = iArco.next();
				Map<Double, Integer> statistica; 		//STATISTICA SUL ARCO
				switch(tipoQuery){
				case 1:
					statistica= mappaRitardiIngressoArco.get(idArco);
					break;
				case 2:
					statistica = mappaRitardiUscitaArco.get(idArco);
					break;
				case 3:
					statistica = mappaRitardiSostaLocalita.get(idArco);
					break;
				default:
					statistica=null;
					break;
				} // fine switch
				if(statistica==null) continue;

				statistica = statistica.entrySet().stream().
				filter(r -> r.getKey() < taglioCode).
				collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));


				Iterator<Double> iDouble = null;
				int numeroTreniDaTenere = 0;
				/** se il taglio delle code è una percentuale allora
				 * bisogna prima identificare il numero assoluto
				 * di treni con ritardo inferiore al
				 * taglioCodePercentuale
				 */
				if(taglioCodePercentuale>0
						&& taglioCodePercentuale<100){
					LinkedList<Double> listaDTemp = new LinkedList<Double>(statistica.keySet());
					Collections.sort(listaDTemp);
					iDouble = listaDTemp.iterator();
					while(iDouble.hasNext()){
						double ritardo = iDouble.next();
						numeroTreniDaTenere += statistica.get(ritardo);
					}
					numeroTreniDaTenere=
						numeroTreniDaTenere*
						taglioCodePercentuale/100;
					iDouble = listaDTemp.iterator();
				} else {
					iDouble = statistica.keySet().iterator();
					numeroTreniDaTenere=Integer.MAX_VALUE;
				}
				for (Iterator<Double> iStat = iDouble; iStat.hasNext();) {//PER OGNI RITARDO IN STATISTICA
					double ritardo = iStat.next();
					int quantitaTreni = statistica.get(ritardo);												//QUANTI SONO I TRENI CON QUEL RITARDO
					if (numeroTreniDaTenere > 0) {
						quantitaTreni = Math.min(numeroTreniDaTenere,quantitaTreni);
						ritardoTotale = ritardoTotale + (ritardo * quantitaTreni);	//SOMMO I RITARDI PESATI SUI TRENI
						treniTotali = treniTotali + quantitaTreni;	//CALCOLO IL NUMERO TOTALE DI TRENI
						numeroTreniDaTenere -= quantitaTreni;
					}

				}
			}

			if(treniTotali > 0){															//SE E' PRESENTE ALMENO UN TRENO PER L'ARCO ATTUALE
				// Mean weighted by train count. For example, 3 trains at 2 and 1 train at 10 give
				// 16/4 = 4.0.
				double valore = ritardoTotale/treniTotali;										//CALCOLO IL VALORE PER LA STAZIONE DI PARTENZA
				if(autoColor){
					if(maxValue<valore)
						maxValue=valore;
					if(minValue>valore)
						minValue=valore;
					mapLocalitaValore.put(idLocalita, valore);
				}else{
					mappaColoriNodo.put(idLocalita, coloreDaPercentualeMF(valore,lowStazioni,midStazioni,highStazioni));		//E LO ASSOCIO AD UN COLORE
				}
			}else{
				mappaColoriNodo.put(idLocalita, Color.gray);								//SE NON E' PRESENTE ALCUN TRENO PER QUELL'ARCO MEMORIZZO NELLA MAPPA IL COSIDETTO "COLORE NULLO"
			}
		}

		if(autoColor){		//SOLO SE SELEZIONATO IL COLOR AUTOMATIC
			highStazioni=maxValue;
			midStazioni=(maxValue+minValue)/2;
			lowStazioni=minValue;

			for(Iterator<Integer> iLoc = mapLocalitaValore.keySet().iterator();iLoc.hasNext();){
				int idLoc = iLoc.next();
				mappaColoriNodo.put(idLoc, coloreDaPercentualeMF(mapLocalitaValore.get(idLoc),lowStazioni,midStazioni,highStazioni));			//E LO ASSOCIO AD UN COLORE
			}
		}

		return mappaColoriNodo;
	}


	/**
	 * Colours arcs by mean delay after the tail cuts. Missing histograms are black and arcs with
	 * no remaining trains are blue. Unlike statisticaArchiI, there is no visibility filter.
	 */
	protected Map<Integer, Color> statisticaArchiM(Set<Integer> listaArchi,int taglioCode, int taglioCodePercentuale ,int tipoQuery ,boolean autoColor
	){

		Map<Integer, Color> mappaColoriArchi = new HashMap<Integer, Color>();			//MAPPA DA RESTITUIRE
		Map<Integer, Double> mapArcoValore = new HashMap<Integer, Double>();	//MAPPA IN CUI MEMORIZZO IL VALORE CALCOLATO PER L'ARCO
		double maxValue = -Double.MAX_VALUE;	//VALORE MASSIMO
		double minValue = Double.MAX_VALUE;	//VALORE MINIMO
		for(Iterator<Integer> iArco = listaArchi.iterator();iArco.hasNext();){		//PER OGNI ARCO
			int idArco = iArco.next();
			Map<Double, Integer> mappaRitardi = null;
				switch(tipoQuery){
				case 1: mappaRitardi=mappaRitardiIngressoArco.get(idArco);break;
				case 2: mappaRitardi=mappaRitardiUscitaArco.get(idArco);break;
				case 3: mappaRitardi=mappaRitardiPercorrenzaArco.get(idArco);break;
				}
			if(!(mappaRitardi==null)){	//SE ESISTE FRA QUELLI MEMORIZZATI

				mappaRitardi = mappaRitardi.entrySet().stream().
				filter(r -> r.getKey() < taglioCode).
				collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

				int treniTotali = 0;															//QUANTITA DI TRENI TOTALE
				double ritardoTotale = 0.0;																	//SOMMA DEI RITARDI DEGLI ARCHI

				Iterator<Double> iDouble = null;
				int numeroTreniDaTenere = 0;
				/** se il taglio delle code è una percentuale allora
				 * bisogna prima identificare il numero assoluto
				 * di treni con ritardo inferiore al
				 * taglioCodePercentuale
				 */
				if(taglioCodePercentuale>0
						&& taglioCodePercentuale<100){
					LinkedList<Double> listaDTemp =
						new LinkedList<Double>(mappaRitardi.keySet());
					Collections.sort(listaDTemp);
					iDouble = listaDTemp.iterator();
					while(iDouble.hasNext()){
						double ritardo = iDouble.next();
						numeroTreniDaTenere += mappaRitardi.get(ritardo);
					}
					numeroTreniDaTenere=
						numeroTreniDaTenere*
						taglioCodePercentuale/100;
					iDouble = listaDTemp.iterator();
				} else {
					iDouble =
						mappaRitardi.keySet().iterator();
					numeroTreniDaTenere=Integer.MAX_VALUE;
				}

				while(iDouble.hasNext()){
					double ritardo = iDouble.next();
					int quantitaTreni = mappaRitardi.get(ritardo);

					if(numeroTreniDaTenere>0){
						quantitaTreni=Math.min(numeroTreniDaTenere,quantitaTreni);
						ritardoTotale = ritardoTotale+(quantitaTreni*(ritardo));
						treniTotali = treniTotali + quantitaTreni;	//CALCOLO IL NUMERO TOTALE DI TRENI
						numeroTreniDaTenere -= quantitaTreni;
					}
				}
				if(treniTotali > 0){																//SE E' PRESENTE ALMENO UN TRENO PER L'ARCO ATTUALE
					double valore = ritardoTotale/treniTotali;										//CALCOLO IL VALORE PER L'ARCO
					if(autoColor){
						if(maxValue<valore)
							maxValue=valore;

						if(minValue>valore)
							minValue=valore;

						mapArcoValore.put(idArco, valore);
					}else{
						mappaColoriArchi.put(idArco, coloreDaPercentualeMF(valore,low,mid,high));	//E LO ASSOCIO AD UN COLORE
					}
				}else{
					mappaColoriArchi.put(idArco, Color.blue);										//SE NON E' PRESENTE ALCUN TRENO PER QUELL'ARCO MEMORIZZO NELLA MAPPA IL COSIDETTO "COLORE DI DEFAULT"
				}
			}else{
				mappaColoriArchi.put(idArco, Color.black);											//SE NON HA STATISTICHE VERRA VISUALIZZATO CON COLORE NERO
			} //else
		} //for(archi)
		if(autoColor){		//SOLO SE SELEZIONATO IL COLOR AUTOMATIC

			high=maxValue;
			mid=(maxValue+minValue)/2;
			low=minValue;

			for(Iterator<Integer> iArco =mapArcoValore.keySet().iterator();iArco.hasNext();){
				int idArco = iArco.next();
				mappaColoriArchi.put(idArco, coloreDaPercentualeMF(mapArcoValore.get(idArco),low,mid,high));			//E LO ASSOCIO AD UN COLORE
			}
		}
		return mappaColoriArchi;

	}

	/**
	 * Colours locations by a weighted coefficient. Delays are capped at dMax, positive delays
	 * count fully, and zero or early values count with weight -0.5. Everything is divided by p,
	 * then averaged per train and scaled by 100. Lower is greener. Arcs are always grouped by
	 * departure location, whatever tipoQuery is.
	 */
	protected Map<Integer, Color> statisticaStazioniF(int taglioCode, int taglioCodePercentuale, int dMax ,int p ,int tipoQuery ,boolean autoColor
	){

		Map<Integer, Color> mappaColoriNodo = new HashMap<Integer, Color>();				//MAPPA DA RESTITUIRE
		Map<Integer, Set<Integer>> mapArchi = listaLocalitaPartenza(this.archi);			//MAPPA DEGLI ARCHI DI PARTENZA PER LOCALITA
		Map<Integer, Double> mapLocalitaValore = new HashMap<Integer, Double>();		//MAPPA IN CUI MEMORIZZO IL VALORE (IN PERCENTUALE) CALCOLATO PER LA STAZIONE
		// Double.MIN_VALUE as the starting maximum fails when every coefficient is negative:
		// maxValue stays at a tiny positive value and the thresholds then span past the real data.
		double maxValue = Double.MIN_VALUE;												//VALORE MASSIMO
		double minValue = Double.MAX_VALUE;												//VALORE MINIMO

		for(Iterator<Integer>iLoc= mapArchi.keySet().iterator();iLoc.hasNext();){		//PER OGNI LOCALITA
			int idLocalita = iLoc.next();																//IDENTIFICO LA LOCALITA CORRENTE
			double coefficiente = 0.0;																									//SOMMATORIA DEI RITARDI PESATI
			int treniTotali = 0;																		//CONTATORE DEI TRENI TOTALI


			Iterator<Integer> iArco = mapArchi.get(idLocalita).iterator();					//CREO L'ITERATORE PER GLI ARCHI DI QUELLA LOCALITA

			while(iArco.hasNext()){																		//PER OGNI ARCO CHE ARRIVA/PARTE DA QUELLA LOCALITA
				Integer idArco = iArco.next();
				Map<Double, Integer> statistica; 		//STATISTICA SUL ARCO
				switch(tipoQuery){
				case 1:
					 statistica= mappaRitardiIngressoArco.get(idArco);
					break;
				case 2: statistica = mappaRitardiUscitaArco.get(idArco);
				break;
				case 3: statistica = mappaRitardiSostaLocalita.get(idArco);
				break;
				default:
					statistica=null;
					break;
				} // fine switch
				if(statistica==null) continue;

				statistica = statistica.entrySet().stream().
				filter(r -> r.getKey() < taglioCode).
				collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

				int numeroTreniDaTenere = 0;
				Iterator<Double> iDouble = null;
				/** se il taglio delle code è una percentuale allora
				 * bisogna prima identificare il numero assoluto
				 * di treni con ritardo inferiore al
				 * taglioCodePercentuale
				 */
				if(taglioCodePercentuale>0
						&& taglioCodePercentuale<100){
					LinkedList<Double> listaDTemp = new LinkedList<Double>(statistica.keySet());
					Collections.sort(listaDTemp);
					iDouble = listaDTemp.iterator();
					while(iDouble.hasNext()){
						double ritardo = iDouble.next();
						numeroTreniDaTenere += statistica.get(ritardo);
					}
					numeroTreniDaTenere=
						numeroTreniDaTenere*
						taglioCodePercentuale/100;
					iDouble = listaDTemp.iterator();
				} else {
					iDouble = statistica.keySet().iterator();
					numeroTreniDaTenere=Integer.MAX_VALUE;
				}
				for(Iterator<Double> iStat = iDouble;iStat.hasNext();){				//PER OGNI RITARDO IN STATISTICA
					double ritardo = iStat.next();
					int quantitaTreni = statistica.get(ritardo);												//QUANTI SONO I TRENI CON QUEL RITARDO

					if(numeroTreniDaTenere>0){
						quantitaTreni=Math.min(numeroTreniDaTenere,quantitaTreni);
						
						if(ritardo>dMax){
							ritardo=dMax;
						}
						// Worked example: a delay of -4 gives -4 * -0.5 = +2. So early trains also
						// raise the coefficient, at half weight, rather than lowering it.
						double f; if (ritardo>0){f=1;}
						else {f=-0.5;}												// CALCOLO LA FUNZIONE f DI RITARDO
	
						treniTotali = treniTotali + quantitaTreni;												//CALCOLO IL NUMERO TOTALE DI TRENI
	
						// p is an int here. quantitaTreni*ritardo*f is already a double, so the
						// division is not truncated, and p equal to 0 gives Infinity or NaN.
						coefficiente = coefficiente + ((quantitaTreni*ritardo*f)/p);						//CALCOLO LA SOMMATORIA (QUANTITA DI TRENI * RITARDO) DEGLI ARCHI
					
					numeroTreniDaTenere -= quantitaTreni;
					}
				}
			}			

			if(treniTotali > 0){																//SE E' PRESENTE ALMENO UN TRENO PER QUELL'ARCO IN ARRIVO
				double valore = (coefficiente*100)/treniTotali;									//CALCOLO IL VALORE PER LA STAZIONE CORRENTE
				if(autoColor){																	//SE SELEZIONATO IL COLORAGGIO AUTOMATICO
					if(maxValue < valore)														//AGGIORNA IL MASSIMO
						maxValue = valore;
					if(minValue > valore)														//AGGIORNA IL MINIMO
						minValue = valore;
					mapLocalitaValore.put(idLocalita, valore);								//INSERISCI LA NUOVA STAZIONE CON IL RELATIVO VALORE NELLA MAPPA CORRISPONDENTE
				}else{																			//ALTRIMENTI
					mappaColoriNodo.put(idLocalita, coloreDaPercentualeMF(valore,lowStazioni,midStazioni,highStazioni));	//ASSOCIO IL COLORE ALLA STAZIONE
				}

			}else{

				mappaColoriNodo.put(idLocalita, Color.gray);								//SE NON E' PRESENTE ALCUN TRENO PER QUELL'ARCO MEMORIZZO NELLA MAPPA IL COSIDETTO "COLORE NULLO"
			}
		}

		if(autoColor){		//SOLO SE SELEZIONATO IL COLOR AUTOMATIC

			highStazioni=maxValue;
			midStazioni=(maxValue+minValue)/2;
			lowStazioni=minValue;

			for(Iterator<Integer> iLoc = mapLocalitaValore.keySet().iterator();iLoc.hasNext();){
				int idLoc = iLoc.next();
				mappaColoriNodo.put(idLoc, coloreDaPercentualeMF(mapLocalitaValore.get(idLoc),lowStazioni,midStazioni,highStazioni));			//E LO ASSOCIO AD UN COLORE
			}
		}
		return mappaColoriNodo;
	}

	/**
	 * Arc version of statisticaStazioniF, with p as a double. Arcs with no histogram are black and
	 * those with no remaining trains are blue.
	 */
	public Map<Integer, Color> statisticaArchiF(Set<Integer> listaArchi, int taglioCode, int taglioCodePercentuale, int dMax , double p ,int tipoQuery, boolean autoColor
	){
		
		Map<Integer, Color> mappaColoriArchi = new HashMap<Integer, Color>();			//MAPPA DA RESTITUIRE
		Map<Integer, Double> mapArcoValore = new HashMap<Integer, Double>();		//MAPPA IN CUI MEMORIZZO IL VALORE (IN PERCENTUALE) CALCOLATO PER L'ARCO
		// As in statisticaStazioniF, starting the maximum at Double.MIN_VALUE assumes that at
		// least one coefficient is positive.
		double maxValue = Double.MIN_VALUE;										//VALORE MASSIMO
		double minValue = Double.MAX_VALUE;										//VALORE MINIMO

		for(Iterator<Integer> iArco = listaArchi.iterator();iArco.hasNext();){ 		//PER CIASCUNO DEGLI ARCHI visibili
			int idArco = iArco.next();
			Map<Double, Integer> mappaRitardi = null;								//MAPPA ORGANIZZATA (RITARDO->QUANTITA) IN CUI MEMORIZZO I RITARDI
			switch(tipoQuery){
			case 1: 	mappaRitardi = mappaRitardiIngressoArco.get(idArco);break;				//STATISTICA DELL'ARCO IN INGRESSO
			case 2: 	mappaRitardi = mappaRitardiUscitaArco.get(idArco);break;		//STATISTICA DELL'ARCO IN USCITA
			case 3: 	mappaRitardi = mappaRitardiPercorrenzaArco.get(idArco);break;
			}

			if(mappaRitardi==null){
				mappaColoriArchi.put(idArco, Color.black);
				continue;
			}

			mappaRitardi = mappaRitardi.entrySet().stream().
			filter(r -> r.getKey() < taglioCode).
			collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

			double coefficiente = 0.0;															//CREO IL COEFFICIENTE (SOMMATORIA DEI RITARDI PESATI)
			int treniTotali = 0;

			int numeroTreniDaTenere = 0;
			Iterator<Double> iDouble = null;
			/** se il taglio delle code è una percentuale allora
			 * bisogna prima identificare il numero assoluto
			 * di treni con ritardo inferiore al
			 * taglioCodePercentuale
			 */
			if(taglioCodePercentuale>0
					&& taglioCodePercentuale<100){
				LinkedList<Double> listaDTemp = new LinkedList<Double>(mappaRitardi.keySet());
				Collections.sort(listaDTemp);
				iDouble = listaDTemp.iterator();
				while(iDouble.hasNext()){
					double ritardo = iDouble.next();
					numeroTreniDaTenere += mappaRitardi.get(ritardo);
				}
				numeroTreniDaTenere=
					numeroTreniDaTenere*
					taglioCodePercentuale/100;
				iDouble = listaDTemp.iterator();
			} else {
				iDouble = mappaRitardi.keySet().iterator();
				numeroTreniDaTenere=Integer.MAX_VALUE;
			}
			while(	iDouble.hasNext() ){														//PER OGNI RITARDO PRESENTE NELL'ARCO
				double ritardo = iDouble.next();
				int quantitaTreni = mappaRitardi.get(ritardo).intValue();

				if(numeroTreniDaTenere>0){
					quantitaTreni=Math.min(numeroTreniDaTenere,quantitaTreni);
					if(ritardo>dMax){											//SE SUPERA IL VALORE MASSIMO

						ritardo = dMax;											//ALLORA VIENE FORZATO A VALORE MASSIMO
					}

					double f;
					if (ritardo>0){												// CALCOLO LA FUNZIONE f DI RITARDO
						f=1; }
					else {f=-0.5;}

					treniTotali = treniTotali + quantitaTreni;							//CALCOLO IL NUMERO TOTALE DI TRENI
					coefficiente = coefficiente + ((quantitaTreni*ritardo*f)/p);					//CALCOLO LA SOMMATORIA (QUANTITA DI TRENI * RITARDO) DEGLI ARCHI
					numeroTreniDaTenere -= quantitaTreni;
				}
			}
			if (treniTotali > 0){														//SE E' PRESENTE ALMENO UN TRENO PER QUELL'ARCO IN ARRIVO
				double valore = coefficiente * 100 /treniTotali; 						//CALCOLO IL VALORE PER L'ARCO CORRENTE

				if(autoColor){	//SOLO SE SELEZIONATO IL COLOR AUTO
					if(maxValue<valore)
						maxValue=valore;
					if(minValue>valore)
						minValue=valore;
					mapArcoValore.put(idArco, valore);
				}else{
					mappaColoriArchi.put(idArco, coloreDaPercentualeMF(valore,low,mid,high));
				}
			}else{
				mappaColoriArchi.put(idArco, Color.blue);
			}


		}
		//ultimo calcolo dopo aver visitato tutto
		if(autoColor){		//SOLO SE SELEZIONATO IL COLOR AUTOMATIC

			high=maxValue;
			mid=(maxValue+minValue)/2;
			low=minValue;

			for(Iterator<Integer> iArco =mapArcoValore.keySet().iterator();iArco.hasNext();){
				int idArco = iArco.next();
				mappaColoriArchi.put(idArco, coloreDaPercentualeMF(mapArcoValore.get(idArco),low,mid,high));			//E LO ASSOCIO AD UN COLORE
			}
		}


		return mappaColoriArchi;
	}

	/**
	 * Paints every departure location of the selected arcs grey. Locations reached only as a
	 * destination are not included.
	 */
	protected Map<Integer, Color> statisticaStazioniNone(){

		Map<Integer, Color> x = new HashMap<Integer, Color>();

		for(Integer i : this.listaLocalitaPartenza(this.archi).keySet()){
			x.put(i, Color.gray);
		}
		return x;

	}


	/**
	 * Colours locations by the total of delay times count over their departure arcs. This is not
	 * an average, so busy locations score higher. Lower is greener.
	 */
	protected Map<Integer, Color> statisticaStazioniSum(int taglioCode, int taglioCodePercentuale ,int tipoQuery ,boolean autoColor
	){

		Map<Integer, Color> mappaColoriNodo = new HashMap<Integer, Color>();			//MAPPA DA RESTITUIRE
		Map<Integer, Set<Integer>> mapArchi = listaLocalitaPartenza(this.archi);		//MAPPA DEGLI ARCHI DI PARTENZA PER LOCALITA
		Map<Integer, Double> mapLocalitaValore = new HashMap<Integer, Double>();		//MAPPA IN CUI MEMORIZZO IL VALORE CALCOLATO PER LA STAZIONE
		double maxValue = -Double.MAX_VALUE;											//VALORE MASSIMO
		double minValue = Double.MAX_VALUE;											//VALORE MINIMO

		for(Iterator<Integer>iLoc = mapArchi.keySet().iterator();iLoc.hasNext();){
			int idLocalita = iLoc.next();
			double ritardoTotale = 0.0;
			int treniTotali = 0;

			Iterator<Integer> iArco = mapArchi.get(idLocalita).iterator();				//CREO L'ITERATORE PER GLI ARCHI DI QUELLA LOCALITA

			while(iArco.hasNext()){																		//PER OGNI ARCO CHE ARRIVA/PARTE DA QUELLA LOCALITA
				Integer idArco = iArco.next();
				Map<Double, Integer> statistica; 		//STATISTICA SUL ARCO
				switch(tipoQuery){
				case 1: statistica = mappaRitardiIngressoArco.get(idArco);
				break;
				case 2: statistica = mappaRitardiUscitaArco.get(idArco);
				break;
				case 3: statistica = mappaRitardiSostaLocalita.get(idArco);
				break;
				default:
					statistica=null;
					break;
				} // fine switch
				if(statistica==null) continue;
				statistica = statistica.entrySet().stream().
				filter(r -> r.getKey() < taglioCode).
				collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

				Iterator<Double> iDouble = null;
				int numeroTreniDaTenere = 0;
				/** se il taglio delle code è una percentuale allora
				 * bisogna prima identificare il numero assoluto
				 * di treni con ritardo inferiore al
				 * taglioCodePercentuale
				 */
				if(taglioCodePercentuale>0
						&& taglioCodePercentuale<100){
					LinkedList<Double> listaDTemp = new LinkedList<Double>(statistica.keySet());
					Collections.sort(listaDTemp);
					iDouble = listaDTemp.iterator();
					while(iDouble.hasNext()){
						double ritardo = iDouble.next();
						numeroTreniDaTenere += statistica.get(ritardo);
					}
					numeroTreniDaTenere=
						numeroTreniDaTenere*
						taglioCodePercentuale/100;
					iDouble = listaDTemp.iterator();
				} else {
					iDouble = statistica.keySet().iterator();
					numeroTreniDaTenere=Integer.MAX_VALUE;
				}
				for(Iterator<Double> iStat = iDouble;iStat.hasNext();){				//PER OGNI RITARDO IN STATISTICA
					double ritardo = iStat.next();
					int quantitaTreni = statistica.get(ritardo);												//QUANTI SONO I TRENI CON QUEL RITARDO

					if(numeroTreniDaTenere>0){
						quantitaTreni=Math.min(numeroTreniDaTenere,quantitaTreni);
						ritardoTotale=ritardoTotale+(ritardo*quantitaTreni);
						treniTotali = treniTotali + quantitaTreni;
						numeroTreniDaTenere -= quantitaTreni;
					}
				}
			}

			if(treniTotali > 0){															//SE E' PRESENTE ALMENO UN TRENO PER L'ARCO ATTUALE
				// The sum is used directly. For example, 3 trains at 2 and 1 at 10 give 16.
				double valore = ritardoTotale;								//CALCOLO IL VALORE PER LA STAZIONE DI PARTENZA
				if(autoColor){
					if(maxValue<valore)
						maxValue=valore;
					if(minValue>valore)
						minValue=valore;
					mapLocalitaValore.put(idLocalita, valore);
				}else{
					mappaColoriNodo.put(idLocalita, coloreDaPercentualeMF(valore,lowStazioni,midStazioni,highStazioni));		//E LO ASSOCIO AD UN COLORE
				}
			}else{
				mappaColoriNodo.put(idLocalita, Color.gray);								//SE NON E' PRESENTE ALCUN TRENO PER QUELL'ARCO MEMORIZZO NELLA MAPPA IL COSIDETTO "COLORE NULLO"
			}
		}

		if(autoColor){		//SOLO SE SELEZIONATO IL COLOR AUTOMATIC
			highStazioni=maxValue;
			midStazioni=(maxValue+minValue)/2;
			lowStazioni=minValue;

			for(Iterator<Integer> iLoc = mapLocalitaValore.keySet().iterator();iLoc.hasNext();){
				int idLoc = iLoc.next();
				mappaColoriNodo.put(idLoc, coloreDaPercentualeMF(mapLocalitaValore.get(idLoc),lowStazioni,midStazioni,highStazioni));		//E LO ASSOCIO AD UN COLORE
			}
		}

		return mappaColoriNodo;
	}

	/**
	 * Arc version of statisticaStazioniSum: the total weighted delay per arc, with black for no
	 * histogram and blue for no remaining trains.
	 */
	protected Map<Integer, Color> statisticaArchiSum(Set<Integer> listaArchi,int taglioCode, int taglioCodePercentuale ,int tipoQuery ,boolean autoColor
	){

		Map<Integer, Color> mappaColoriArchi = new HashMap<Integer, Color>();				//MAPPA DA RESTITUIRE
		Map<Integer, Double> mapArcoValore = new HashMap<Integer, Double>();			//MAPPA IN CUI MEMORIZZO IL VALORE CALCOLATO PER L'ARCO
		double maxValue = -Double.MAX_VALUE;
		double minValue = Double.MAX_VALUE;
		for(Iterator<Integer> iArco = listaArchi.iterator();iArco.hasNext();){		//PER OGNI ARCO
			int idArco = iArco.next();
				Map<Double, Integer> mappaRitardi = null;									//MAPPA ORGANIZZATA IN CUI MEMORIZZO I RITARDI(RITARDO->QUANTITA)
				switch(tipoQuery){
				case 1: mappaRitardi=mappaRitardiIngressoArco.get(idArco);break;
				case 2: mappaRitardi=mappaRitardiUscitaArco.get(idArco);break;
				case 3: mappaRitardi=mappaRitardiPercorrenzaArco.get(idArco);break;
				}			
				if(mappaRitardi==null){
					mappaColoriArchi.put(idArco, Color.black);
					continue;
				}

				mappaRitardi = mappaRitardi.entrySet().stream().
				filter(r -> r.getKey() < taglioCode).
				collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

				int treniTotali = 0;											//QUANTITA DI TRENI TOTALE
				double ritardoTotale = 0.0;														//SOMMA DEI RITARDI DEGLI ARCHI

				Iterator<Double> iDouble = null;
				int numeroTreniDaTenere = 0;
				/** se il taglio delle code è una percentuale allora
				 * bisogna prima identificare il numero assoluto
				 * di treni con ritardo inferiore al
				 * taglioCodePercentuale
				 */
				if(taglioCodePercentuale>0
						&& taglioCodePercentuale<100){
					LinkedList<Double> listaDTemp = new LinkedList<Double>(mappaRitardi.keySet());
					Collections.sort(listaDTemp);
					iDouble = listaDTemp.iterator();
					while(iDouble.hasNext()){
						double ritardo = iDouble.next();
						numeroTreniDaTenere += mappaRitardi.get(ritardo);
					}
					numeroTreniDaTenere=
						numeroTreniDaTenere*
						taglioCodePercentuale/100;
					iDouble = listaDTemp.iterator();
				} else {
					iDouble = mappaRitardi.keySet().iterator();
					numeroTreniDaTenere=Integer.MAX_VALUE;
				}
				while(iDouble.hasNext()){
					double ritardo = iDouble.next();
					int quantitaTreni = mappaRitardi.get(ritardo);

					if(numeroTreniDaTenere>0){
						quantitaTreni=Math.min(numeroTreniDaTenere,quantitaTreni);
						ritardoTotale = ritardoTotale+(quantitaTreni*(ritardo));
						treniTotali = treniTotali + quantitaTreni;
						numeroTreniDaTenere -= quantitaTreni;
					}
				}
				if(treniTotali > 0){
					double valore = ritardoTotale;								//CALCOLO IL VALORE PER L'ARCO
					if(autoColor){
						if(maxValue<valore)
							maxValue=valore;
						if(minValue>valore)
							minValue=valore;
						mapArcoValore.put(idArco, valore);
					}else{
						mappaColoriArchi.put(idArco, coloreDaPercentualeMF(valore,low,mid,high));		//E LO ASSOCIO AD UN COLORE
					}
				}else{
					mappaColoriArchi.put(idArco, Color.blue);								//SE NON E' PRESENTE ALCUN TRENO PER QUELL'ARCO MEMORIZZO NELLA MAPPA IL COSIDETTO "COLORE NULLO"
				}
		}//for archi
		if(autoColor){		//SOLO SE SELEZIONATO IL COLOR AUTOMATIC

			high=maxValue;
			mid=(maxValue+minValue)/2;
			low=minValue;

			for(Iterator<Integer> iArco =mapArcoValore.keySet().iterator();iArco.hasNext();){
				int idArco = iArco.next();
				mappaColoriArchi.put(idArco, coloreDaPercentualeMF(mapArcoValore.get(idArco),low,mid,high));			//E LO ASSOCIO AD UN COLORE
			}
		}
		return mappaColoriArchi;

	}


////////////////////////////////////////////////////////////////
	/**
	 * Variano le componenti di colore in modo PROGRESSIVO sulla base della
	 * percentuale in input. La logica prepara complessivamente 2 fasce, una
	 * dal rosso (questo non compreso) al giallo (questo non compreso); una
	 * dal giallo al verde.
	 * <br>Per costruire il colore mi sposto dal verde variando le componenti
	 * di rosso e verde
	 *
	 * @param percentuale
	 * @param sogliaVerde
	 * @param sogliaGiallo
	 * @param sogliaRosso
	 * @return il colore, null se le soglie non sono decrescenti
	 */
	private Color coloreDaPercentualeI( double percentuale , double sogliaVerde , double sogliaGiallo , double sogliaRosso ){
		// Maps a value to a colour for a scale where higher is better. At or above sogliaVerde it
		// is pure green. Between green and yellow the red component rises from 0 to 255. Between
		// yellow and red the green component falls from 255 to 0. Below sogliaRosso it is pure
		// red. The thresholds must be non-increasing, otherwise the result is null.
		double x;
		if( sogliaVerde<sogliaGiallo || sogliaGiallo<sogliaRosso )	// se le soglie non sono decrescenti
			return null;
		if( percentuale >= sogliaVerde )
			return Color.GREEN;
		if( percentuale >= sogliaGiallo ){
			// Example with thresholds 90/60/30 and value 75: x = 15*255/30 = 127.5, giving (128,
			// 255, 0), halfway to yellow. If two adjacent thresholds are equal, their band is
			// never reached, because the >= test above catches the value first.
			x = (sogliaVerde-percentuale) * 255 / (sogliaVerde-sogliaGiallo);
			return new Color( (int) Math.round(x) , 255 , 0 );
		}
		if( percentuale >= sogliaRosso ){
			x = (sogliaGiallo-percentuale) * 255 / (sogliaGiallo-sogliaRosso);
			return new Color( 255 , (int) Math.round((255-x)) , 0 );
		}
		return Color.red;
	}

	/**
	 * Colori multiscala crescente
	 * @param percentuale
	 * @param sogliaVerde
	 * @param sogliaGiallo
	 * @param sogliaRosso
	 * @return il colore, null se le soglie non sono crescenti
	 */
	private Color coloreDaPercentualeMF( double percentuale , double sogliaVerde , double sogliaGiallo , double sogliaRosso ){
		// Mirror of coloreDaPercentualeI for a scale where lower is better. The thresholds must be
		// non-decreasing, otherwise the result is null, and callers store that null as the colour.
		double x;
		if( sogliaVerde>sogliaGiallo || sogliaGiallo>sogliaRosso )	// se le soglie non sono crescenti
			return null;
		if( percentuale <= sogliaVerde )
			return Color.GREEN;
		if( percentuale <= sogliaGiallo ){
			// Example with thresholds 0/5/10 and value 7.5: in the second band x = 2.5*255/5 =
			// 127.5, giving (255, 127, 0). Math.round gives 128 and 255-127.5 = 127.5 rounds to
			// 128, so the result is (255, 128, 0).
			x = (percentuale-sogliaVerde) * 255 / (sogliaGiallo-sogliaVerde);
			return new Color( (int) Math.round(x) , 255 , 0 );
		}
		if( percentuale <= sogliaRosso ){
			x = (percentuale-sogliaGiallo) * 255 / (sogliaRosso-sogliaGiallo);
			return new Color( 255 , (int) Math.round((255-x)) , 0 );
		}
		return Color.red;
	}
////////////////////////////////////////////////////////////////

	static Pair taglioCode(Map<Double,Integer> statistica, int taglioCode, int taglioCodePercentuale){
		int numeroTreniDaTenere = 0;

		Iterator<Double> iDouble = null;

		/** se il taglio delle code è una percentuale allora
		 * bisogna prima identificare il numero assoluto
		 * di treni con ritardo inferiore al
		 * taglioCodePercentuale
		 */
		if(taglioCodePercentuale > 0){
			// Ascending order means the budget is used up by the smallest delays first. So once
			// the budget is spent, the delays at or above taglioCode, which sort after them,
			// receive nothing. Example: counts {2:5, 8:5, 40:3} with taglioCode 30 and 80% give a
			// budget of (5+5)*80/100 = 8, taken as 5 at delay 2 and 3 at delay 8.
			LinkedList<Double> listaDTemp = new LinkedList<Double>(
					statistica.keySet()
			);
			Collections.sort(listaDTemp);
			for(double ritardo : listaDTemp ){
				if ( ritardo < taglioCode ){
					numeroTreniDaTenere += statistica.get(ritardo);
				}

			}
			// At exactly 100 the value cut alone applies. The inline copies in the statistica
			// methods instead treat 100 as having no percentage cut.
			if(taglioCodePercentuale < 100)
				numeroTreniDaTenere=numeroTreniDaTenere*taglioCodePercentuale/100;
			iDouble = listaDTemp.iterator();
		} else {
			iDouble = statistica.keySet().iterator();
			numeroTreniDaTenere=Integer.MAX_VALUE;
		}

		return new Pair(iDouble,numeroTreniDaTenere);
	}

	///////////////////////////////////////////////////////////////////SOSTA STAZIONI////////////////////////////////////
	/**
	 *
	 * @param soglia soglia
	 * @param taglioCode
	 * @param taglioCodePercentuale taglioCodePercentuale
	 * @return la mappa idArco -> percentuale dei treni con sosta inferiore alla soglia
	 */
	protected Map<Integer, Double> allarmeStazioniI(int soglia, int taglioCode, int taglioCodePercentuale){

		double limite = soglia;
		Map<Integer, Double> mappaValoriNodo = new HashMap<Integer, Double>();				//MAPPA DA RESTITUIRE
		Iterator<Integer> iArco = this.archi.iterator();

		while(iArco.hasNext()){	//PER OGNI ARCO
			int idArco = iArco.next();

			int treniInFascia = 0;																	//CONTATORE DEI TRENI IN FASCIA
			int treniTotali = 0;

			Map<Double,Integer> statistica = mappaRitardiSostaLocalita.get(idArco);

			if(statistica!=null){
				Pair p = taglioCode(statistica,taglioCode,taglioCodePercentuale);
				int numeroTreniDaTenere = p.getNumeroTreniDaTenere();
				for(Iterator<Double> iStat = p.getStat(); iStat.hasNext();){				//PER OGNI RITARDO IN STATISTICA
					double ritardo = iStat.next();
					int quantitaTreni = statistica.get(ritardo);												//QUANTI SONO I TRENI CON QUEL RITARDO

					if(numeroTreniDaTenere>0){
						quantitaTreni=Math.min(numeroTreniDaTenere,quantitaTreni);
						if(ritardo < limite)																	//SE IL RITARDO E' COMPRESO NELLA FASCIA DI INTERESSE
							treniInFascia = treniInFascia + quantitaTreni;											//LO CONTO COME TRENO IN FASCIA
						treniTotali = treniTotali + quantitaTreni;											//INCREMENTO IL CONTATORE DEI TRENI TOTALI PER L'ARCO DI INTERESSE
						numeroTreniDaTenere -= quantitaTreni;
					}
				}
			}
			if(treniTotali > 0){																//SE E' PRESENTE ALMENO UN TRENO PER QUELL'ARCO IN ARRIVO
				double valore = (double)(treniInFascia*100)/treniTotali ;   						// * 100 serve per calcolare la percentuale di treni in fascia sul totale
				mappaValoriNodo.put(idArco, valore);											//MEMORIZZO NELLA MAPPA LA PERCENTUALE CALCOLATA
			}else{
				mappaValoriNodo.put(idArco, null);											//SE NON E' PRESENTE ALCUN TRENO PER QUELL'ARCO MEMORIZZO NULL
			}
		}
		return mappaValoriNodo;
	}

	/**
	 * Il risultato restituito è la percentuale dei treni che hanno
	 * ritardo minore di una soglia
	 * @param soglia
	 */
	protected Map<Integer, Double> allarmeArchiI(int soglia, int taglioCode, int taglioCodePercentuale, int tipoQuery){
		double limite = soglia;
		Map<Integer, Double> mappaValoriArchi = new HashMap<Integer, Double>();				//MAPPA DA RESTITUIRE
		Iterator<Integer> iArco = this.archi.iterator();
		while(iArco.hasNext()){		//PER OGNI ARCO
			int idArco = iArco.next();

			Map<Double, Integer> mappaRitardiArco = null;									//MAPPA ORGANIZZATA IN CUI MEMORIZZO I RITARDI(RITARDO->QUANTITA)
			switch(tipoQuery){
			case 1: mappaRitardiArco = this.mappaRitardiIngressoArco.get(idArco);break;
			case 2: mappaRitardiArco = this.mappaRitardiUscitaArco.get(idArco);break;
			case 3: mappaRitardiArco = this.mappaRitardiPercorrenzaArco.get(idArco);break;
			}

			if(mappaRitardiArco==null) {
				mappaValoriArchi.put(idArco, null);
				continue;
			}
			int treniTotali = 0;
			int treniInFascia = 0;	//QUANTITA DI TRENI CON RITARDO IN FASCIA

			Pair p = taglioCode(mappaRitardiArco,taglioCode,taglioCodePercentuale);
			int numeroTreniDaTenere = p.getNumeroTreniDaTenere();
			for(Iterator<Double> iStat = p.getStat(); iStat.hasNext();){				//PER OGNI RITARDO IN STATISTICA
				double ritardo = iStat.next();
				int quantitaTreni = mappaRitardiArco.get(ritardo);												//QUANTI SONO I TRENI CON QUEL RITARDO

				if(numeroTreniDaTenere>0){
					quantitaTreni=Math.min(numeroTreniDaTenere,quantitaTreni);

					/**
					 * Se il ritardo è minore alla soglia puntata
					 */
					if(ritardo < limite)															//TROVO QUANTI TRENI
						treniInFascia = treniInFascia+quantitaTreni;										//SONO IN FASCIA
					treniTotali = treniTotali + quantitaTreni;										//TROVO IL NUMERO TOTALE DI TRENI
					numeroTreniDaTenere -= quantitaTreni;
				}
			}




			if(treniTotali > 0){																//SE E' PRESENTE ALMENO UN TRENO PER QUELL'ARCO
				double valore = (double)(treniInFascia*100)/treniTotali ;  				//CALCOLO IL VALORE PER QUELL'ARCO
				mappaValoriArchi.put(idArco, valore);

			}else{
				mappaValoriArchi.put(idArco, null);										//SE NON E' PRESENTE ALCUN TRENO PER QUELL'ARCO MEMORIZZO NULL
			}
		}
		return mappaValoriArchi;
	}

	/**
	 * Per arc: the mean dwell delay after the tail cut, with null when there is no data.
	 */
	protected Map<Integer, Double> allarmeStazioniM( int taglioCode , int taglioCodePercentuale ){

		Map<Integer, Double> mappaValoriNodo = new HashMap<Integer, Double>();				//MAPPA DA RESTITUIRE
		Iterator<Integer> iArco = this.archi.iterator();					//ITERATORE PER GLI ARCHI
		while(iArco.hasNext()){	//PER OGNI ARCO
			int idArco = iArco.next();
			int treniTotali = 0;															//CONTATORE DEI TRENI TOTALI
			double ritardoTotale = 0.0;																//RITARDO PONDERATO SUI TRENI

			Map<Double,Integer> statistica = mappaRitardiSostaLocalita.get(idArco);

			if(statistica!=null){
				Pair p = taglioCode(statistica,taglioCode,taglioCodePercentuale);
				int numeroTreniDaTenere = p.getNumeroTreniDaTenere();
				for(Iterator<Double> iStat = p.getStat(); iStat.hasNext();){				//PER OGNI RITARDO IN STATISTICA
					double ritardo = iStat.next();
					int quantitaTreni = statistica.get(ritardo);												//QUANTI SONO I TRENI CON QUEL RITARDO

					if(numeroTreniDaTenere>0){
						quantitaTreni=Math.min(numeroTreniDaTenere,quantitaTreni);

					ritardoTotale = ritardoTotale+(ritardo*quantitaTreni);	//SOMMO I RITARDI PESATI SUI TRENI
					treniTotali = treniTotali + quantitaTreni;							//CALCOLO IL NUMERO TOTALE DI TRENI

					numeroTreniDaTenere -= quantitaTreni;
					}
				}
			}

			if(treniTotali > 0){																//SE E' PRESENTE ALMENO UN TRENO PER QUELL'ARCO IN ARRIVO
				double valore = ritardoTotale/treniTotali;										//CALCOLO IL VALORE PER LA STAZIONE DI PARTENZA (RITARDO PONDERATO dei treni)
				mappaValoriNodo.put(idArco, valore);
			}else{
				mappaValoriNodo.put(idArco, null);							//SE NON E' PRESENTE ALCUN TRENO PER QUELL'ARCO MEMORIZZO NULL
			}
		}

		return mappaValoriNodo;
	}

	/**
	 * Like allarmeStazioniM, but early dwell values count as 0. They still add to the train count,
	 * so they pull the mean toward 0. For example, counts {-4:1, 6:1} give 3.0.
	 */
	protected Map<Integer, Double> allarmeStazioniMnn( int taglioCode , int taglioCodePercentuale ){	//calcola solo i ritardi positivi
		Map<Integer, Double> mappaValoriNodo = new HashMap<Integer, Double>();				//MAPPA DA RESTITUIRE

		Iterator<Integer> iArco = this.archi.iterator();	//ITERATORE PER GLI ARCHI

		while(iArco.hasNext()){
			int idArco = iArco.next();
			int treniTotali = 0;																		//CONTATORE DEI TRENI TOTALI
			double ritardoTotale = 0.0;																		//RITARDO PONDERATO SUI TRENI

			Map<Double,Integer> statistica = mappaRitardiSostaLocalita.get(idArco);

			if(statistica!=null){
				Pair p = taglioCode(statistica,taglioCode,taglioCodePercentuale);
				int numeroTreniDaTenere = p.getNumeroTreniDaTenere();
				for(Iterator<Double> iStat = p.getStat(); iStat.hasNext();){				//PER OGNI RITARDO IN STATISTICA
					double ritardo = iStat.next();
					int quantitaTreni = statistica.get(ritardo);												//QUANTI SONO I TRENI CON QUEL RITARDO

					// Clamping happens before the budget test, but it only changes the delay
					// value, not which trains are kept.
					if(ritardo < 0)
						ritardo = 0;				//SOLO I RITARDI POSITIVI
					if(numeroTreniDaTenere>0){
						quantitaTreni=Math.min(numeroTreniDaTenere,quantitaTreni);

					ritardoTotale = ritardoTotale+(ritardo*quantitaTreni);

					treniTotali = treniTotali + quantitaTreni;									//CALCOLO IL NUMERO TOTALE DI TRENI

					numeroTreniDaTenere -= quantitaTreni;
					}
				}
			}
			if(treniTotali > 0){
				double valore = ritardoTotale/treniTotali;
				mappaValoriNodo.put(idArco, valore);
			}else{
				mappaValoriNodo.put(idArco, null); //se non ho valori metto
														//null per indicare la
														//mancanza di valori
			}
		}

		return mappaValoriNodo;
	}


	/**
	 * Per arc: the mean delay for the histogram chosen by tipoQuery, after the shared tail cut.
	 * Null marks no data.
	 */
	protected Map<Integer, Double> allarmeArchiM( int taglioCode , int taglioCodePercentuale , int tipoQuery ){

		Map<Integer, Double> mappaValoriArchi = new HashMap<Integer, Double>();				//MAPPA DA RESTITUIRE
		Iterator<Integer> iArco = this.archi.iterator();
		while(iArco.hasNext()){	//PER OGNI ARCO

			int idArco = iArco.next();

			Map<Double, Integer> mappaRitardi = null;									//MAPPA ORGANIZZATA IN CUI MEMORIZZO I RITARDI(RITARDO->QUANTITA)
			switch(tipoQuery){
			case 1: mappaRitardi = this.mappaRitardiIngressoArco.get(idArco);break;
			case 2: mappaRitardi = this.mappaRitardiUscitaArco.get(idArco);break;
			case 3: mappaRitardi = this.mappaRitardiPercorrenzaArco.get(idArco); break;
			}


			if(mappaRitardi==null){
				mappaValoriArchi.put(idArco, null);//se non ho valori metto null per indicare la mancanza di valori
				continue;
			}

			int treniTotali = 0;															//QUANTITA DI TRENI TOTALE
			double ritardoTotale = 0.0;																	//SOMMA DEI RITARDI DEGLI ARCHI


			Pair p = taglioCode(mappaRitardi,taglioCode,taglioCodePercentuale);
			int numeroTreniDaTenere = p.getNumeroTreniDaTenere();
			for(Iterator<Double> iStat = p.getStat(); iStat.hasNext();){				//PER OGNI RITARDO IN STATISTICA
				double ritardo = iStat.next();
				int quantitaTreni = mappaRitardi.get(ritardo);												//QUANTI SONO I TRENI CON QUEL RITARDO

				if(numeroTreniDaTenere>0){
					quantitaTreni=Math.min(numeroTreniDaTenere,quantitaTreni);

				ritardoTotale = ritardoTotale + (quantitaTreni*ritardo);								//CALCOLO I TRENI CON RITARDO PONDERATO

				treniTotali = treniTotali + quantitaTreni;								//CALCOLO IL NUMERO TOTALE DI TRENI

				numeroTreniDaTenere -= quantitaTreni;

				}
			}


			if(treniTotali > 0){
				double valore = ritardoTotale/treniTotali;
				mappaValoriArchi.put(idArco, valore);

			}else{
				mappaValoriArchi.put(idArco, null);

			}

		}
		return mappaValoriArchi;
	}


	/**
	 * Like allarmeArchiM, but negative delays count as 0 while still adding to the train count.
	 */
	protected Map<Integer, Double> allarmeArchiMnn( int taglioCode , int taglioCodePercentuale , int tipoQuery ){	//non considera i ritardi negativi
		Map<Integer, Double> mappaValoriArchi = new HashMap<Integer, Double>();				//MAPPA DA RESTITUIRE
		Iterator<Integer> iArco = this.archi.iterator();
		while(iArco.hasNext()){		//PER OGNI ARCO
			int idArco = iArco.next();

			Map<Double, Integer> mappaRitardi = null;									//MAPPA ORGANIZZATA IN CUI MEMORIZZO I RITARDI(RITARDO->QUANTITA)
			switch(tipoQuery){
			case 1: mappaRitardi = this.mappaRitardiIngressoArco.get(idArco);break;
			case 2: mappaRitardi = this.mappaRitardiUscitaArco.get(idArco);break;
			case 3: mappaRitardi = this.mappaRitardiPercorrenzaArco.get(idArco); break;
			}

			if(mappaRitardi==null){
				mappaValoriArchi.put(idArco, null); //se non ho valori metto null per indicare la mancanza di valori
				continue;
			}
			int treniTotali = 0;
			double ritardoTotale = 0.0;

			Pair p = taglioCode(mappaRitardi,taglioCode,taglioCodePercentuale);
			int numeroTreniDaTenere = p.getNumeroTreniDaTenere();
			for(Iterator<Double> iStat = p.getStat(); iStat.hasNext();){				//PER OGNI RITARDO IN STATISTICA
				double ritardo = iStat.next();																			//RITARDO ATTUALE DELL'ARCO
				int quantitaTreni = mappaRitardi.get(ritardo);	//QUANTI SONO I TRENI CON QUEL RITARDO

				if(ritardo < 0)
					ritardo = 0;

				if(numeroTreniDaTenere>0){
					quantitaTreni=Math.min(numeroTreniDaTenere,quantitaTreni);
				ritardoTotale = ritardoTotale + (quantitaTreni*ritardo);									//CALCOLO I TRENI CON RITARDO PONDERATO

				treniTotali = treniTotali + quantitaTreni;								//CALCOLO IL NUMERO TOTALE DI TRENI

				numeroTreniDaTenere -= quantitaTreni;
				}
			}

			if(treniTotali > 0){
				double valore = ritardoTotale/treniTotali;				//CALCOLO IL VALORE PER L'ARCO
				mappaValoriArchi.put(idArco, valore);
			}else{
				mappaValoriArchi.put(idArco, null);	//se non ho valori metto null per indicare la mancanza di valori
			}
		}
		return mappaValoriArchi;
	}

	/**
	 * Per arc: the dwell coefficient. Delays are capped at dMax, positive delays count fully and
	 * zero or negative ones with weight -0.5, all divided by p and then times 100 per train. Same
	 * formula as statisticaStazioniF, but without colours.
	 */
	protected Map<Integer, Double> allarmeStazioniF( int dMax, double p, int taglioCode, int taglioCodePercentuale ){

		Map<Integer, Double> mappaValoriNodo = new HashMap<Integer, Double>();				//MAPPA DA RESTITUIRE
		Iterator<Integer> iArco = this.archi.iterator();	//ITERATORE PER GLI ARCHI

		while(iArco.hasNext()){				//PER OGNI ARCO
			int idArco = iArco.next();

			int treniTotali = 0;

			double coefficiente = 0.0;

			Map<Double,Integer> statistica = mappaRitardiSostaLocalita.get(idArco);

			if(statistica!=null){
				Pair pair = taglioCode(statistica,taglioCode,taglioCodePercentuale);
				int numeroTreniDaTenere = pair.getNumeroTreniDaTenere();
				for(Iterator<Double> iStat = pair.getStat(); iStat.hasNext();){				//PER OGNI RITARDO IN STATISTICA
					double ritardo = iStat.next();
					int quantitaTreni = statistica.get(ritardo);												//QUANTI SONO I TRENI CON QUEL RITARDO

					if(numeroTreniDaTenere>0){
						quantitaTreni=Math.min(numeroTreniDaTenere,quantitaTreni);

					if(ritardo>dMax){
						ritardo=dMax;																		//SE SUPERA IL VALORE MASSIMO
					}

					double f;																				// CALCOLO LA FUNZIONE f DI RITARDO
					if (ritardo>0){
						f=1;
					}else{
						f=-0.5;
					}

					treniTotali = treniTotali + quantitaTreni;																//CALCOLO IL NUMERO TOTALE DI TRENI

					coefficiente = coefficiente + ((quantitaTreni*ritardo*f)/p);//CALCOLO LA SOMMATORIA (QUANTITA DI TRENI * RITARDO) DEGLI ARCHI
					numeroTreniDaTenere -= quantitaTreni;
					}
				}
			}

			if(treniTotali > 0){																//SE E' PRESENTE ALMENO UN TRENO PER QUELL'ARCO IN ARRIVO
				double valore = (coefficiente*100)/treniTotali;
				mappaValoriNodo.put(idArco, valore);
			}else{
				mappaValoriNodo.put(idArco, null);																//SE NON E' PRESENTE ALCUN TRENO PER QUELL'ARCO MEMORIZZO NULL
			}
		}

		return mappaValoriNodo;
	}


	/**
	 * Per arc: the same coefficient as allarmeStazioniF, applied to the histogram chosen by
	 * tipoQuery. Null marks no data.
	 */
	public Map<Integer, Double> allarmeArchiF( int dMax , double p , int taglioCode , int taglioCodePercentuale ,int tipoQuery ){

		Map<Integer, Double> mappaValoriArchi = new HashMap<Integer, Double>();			//MAPPA DA RESTITUIRE

		Iterator<Integer> iArco = this.archi.iterator();					//ITERATORE PER GLI ARCHI
		while(iArco.hasNext()){	//PER CIASCUNO DEGLI ARCHI
			int idArco = iArco.next();

			Map<Double, Integer> mappaRitardi = null;								//MAPPA ORGANIZZATA (RITARDO->QUANTITA) IN CUI MEMORIZZO I RITARDI
			switch(tipoQuery){
			case 1: mappaRitardi = this.mappaRitardiIngressoArco.get(idArco);break;				//STATISTICA DELL'ARCO IN INGRESSO
			case 2: mappaRitardi = this.mappaRitardiUscitaArco.get(idArco);break;		//STATISTICA DELL'ARCO IN USCITA
			case 3: mappaRitardi = this.mappaRitardiPercorrenzaArco.get(idArco); break;
			}


			if(mappaRitardi==null){
				mappaValoriArchi.put(idArco, null);
				continue;
			}

			double coefficiente = 0.0;															//CREO IL COEFFICIENTE (SOMMATORIA DEI RITARDI PESATI)
			int treniTotali = 0;

			Pair pair = taglioCode(mappaRitardi,taglioCode,taglioCodePercentuale);
			int numeroTreniDaTenere = pair.getNumeroTreniDaTenere();
			for(Iterator<Double> iStat = pair.getStat(); iStat.hasNext();){				//PER OGNI RITARDO IN STATISTICA
				double ritardo = iStat.next();
				int quantitaTreni = mappaRitardi.get(ritardo).intValue();												//QUANTI SONO I TRENI CON QUEL RITARDO

				if(numeroTreniDaTenere>0){
					quantitaTreni=Math.min(numeroTreniDaTenere,quantitaTreni);

				if(ritardo>dMax){																//SE SUPERA IL VALORE MASSIMO

					ritardo = dMax;										//ALLORA VIENE FORZATO A VALORE MASSIMO
				}

				double f;
				if (ritardo>0){																	// CALCOLO LA FUNZIONE f DI RITARDO
					f=1; }
				else {f=-0.5;}

				treniTotali = treniTotali + quantitaTreni;							//CALCOLO IL NUMERO TOTALE DI TRENI
				coefficiente = coefficiente + ((quantitaTreni*ritardo*f)/p);					//CALCOLO LA SOMMATORIA (QUANTITA DI TRENI * RITARDO) DEGLI ARCHI
				numeroTreniDaTenere -= quantitaTreni;
				}
			}
			if (treniTotali > 0){															//SE E' PRESENTE ALMENO UN TRENO PER QUELL'ARCO IN ARRIVO
				double valore = coefficiente * 100 /treniTotali; 						//CALCOLO IL VALORE PER L'ARCO CORRENTE
				mappaValoriArchi.put(idArco, valore);
			}else{
				mappaValoriArchi.put(idArco, null);
			}
		}
		return mappaValoriArchi;
	}

	/**
	 * Per arc: the total of dwell delay times count after the tail cut. Null marks no remaining
	 * trains.
	 */
	protected Map<Integer, Double> allarmeStazioniSum( int taglioCode , int taglioCodePercentuale){

		Map<Integer, Double> mappaValoriNodo = new HashMap<Integer, Double>();				//MAPPA DA RESTITUIRE
		Iterator<Integer> iArco = this.archi.iterator();						//ITERATORE DEGLI ARCHI
		while(iArco.hasNext()){		//PER OGNI ARCO
			int idArco = iArco.next();

			int treniTotali = 0;
			double ritardoTotale = 0.0;

			Map<Double,Integer> statistica = mappaRitardiSostaLocalita.get(idArco);

			if(statistica!=null){
				Pair p = taglioCode(statistica,taglioCode,taglioCodePercentuale);
				int numeroTreniDaTenere = p.getNumeroTreniDaTenere();
				for(Iterator<Double> iStat = p.getStat(); iStat.hasNext();){				//PER OGNI RITARDO IN STATISTICA
					double ritardo = iStat.next();
					int quantitaTreni = statistica.get(ritardo);												//QUANTI SONO I TRENI CON QUEL RITARDO

					if(numeroTreniDaTenere>0){
						quantitaTreni=Math.min(numeroTreniDaTenere,quantitaTreni);

					ritardoTotale = ritardoTotale+(ritardo*quantitaTreni);											//SOMMO I RITARDI PESATI SUI TRENI
					treniTotali = treniTotali + quantitaTreni;																			//CALCOLO IL NUMERO TOTALE DI TRENI

					numeroTreniDaTenere -= quantitaTreni;
					}
				}
			}

			if(treniTotali > 0){							//SE E' PRESENTE ALMENO UN TRENO PER L'ARCO ATTUALE
				mappaValoriNodo.put(idArco,ritardoTotale);//MEMORIZZO LA SOMMA DEI RITARDI
			}else{
				mappaValoriNodo.put(idArco, null);								//SE NON E' PRESENTE ALCUN TRENO PER QUELL'ARCO MEMORIZZO NULL
			}
		}

		return mappaValoriNodo;
	}

	/**
	 * Per arc: the total of delay times count for the histogram chosen by tipoQuery. Null marks no
	 * data.
	 */
	protected Map<Integer, Double> allarmeArchiSum( int taglioCode , int taglioCodePercentuale , int tipoQuery){//calcola il
											//valore come somma dei ritardi
		Map<Integer, Double> mappaValoriArchi = new HashMap<Integer, Double>();				//MAPPA DA RESTITUIRE
		Iterator<Integer> iArco = this.archi.iterator();							//ITERATORE PER GLI ARCHI
		while(iArco.hasNext()){		//PER OGNI ARCO
			int idArco = iArco.next();							//ID DELL'ARCO CORRENTE
			Map<Double, Integer> mappaRitardi = null;									//MAPPA ORGANIZZATA IN CUI MEMORIZZO I RITARDI(RITARDO->QUANTITA)
			switch(tipoQuery){
			case 1: mappaRitardi=this.mappaRitardiIngressoArco.get(idArco);break;
			case 2: mappaRitardi=this.mappaRitardiUscitaArco.get(idArco);break;
			case 3: mappaRitardi=this.mappaRitardiPercorrenzaArco.get(idArco); break;
			}

			if(mappaRitardi==null){
				mappaValoriArchi.put(idArco, null);											//METTO A NULL (NEMMENO LO CONSIDERO)
				continue;
			}
			int treniTotali = 0;								//QUANTITA DI TRENI TOTALE
			double ritardoTotale = 0.0;										//SOMMA DEI RITARDI DEGLI ARCHI

			Pair p = taglioCode(mappaRitardi,taglioCode,taglioCodePercentuale);
			int numeroTreniDaTenere = p.getNumeroTreniDaTenere();
			for(Iterator<Double> iStat = p.getStat(); iStat.hasNext();){				//PER OGNI RITARDO IN STATISTICA
				double ritardo = iStat.next();
				int quantitaTreni = mappaRitardi.get(ritardo);												//QUANTI SONO I TRENI CON QUEL RITARDO

				if(numeroTreniDaTenere>0){
					quantitaTreni=Math.min(numeroTreniDaTenere,quantitaTreni);

				ritardoTotale = ritardoTotale+(quantitaTreni*(ritardo));								//SOMMO I TRENI PER I RITARDI
				treniTotali = treniTotali + quantitaTreni;										//IDENTIFICO IL NUMERO DI TRENI TOTALI

				numeroTreniDaTenere -= quantitaTreni;
				}
			}


			if(treniTotali > 0){
				mappaValoriArchi.put(idArco, ritardoTotale);
			}else{
				mappaValoriArchi.put(idArco, null);
			}

		}
		return mappaValoriArchi;
	}

	/**
	 * Per arc: the number of train-days left after the tail cut, with null for none. The value cut
	 * only shrinks the percentage budget. With no percentage (0 or at least 100), delays at or
	 * above taglioCode are still counted.
	 */
	protected Map<Integer, Integer> occorrenze(int taglioCode , int taglioCodePercentuale, int tipoQuery ){
		Map<Integer, Integer> mappaValoriArchi = new HashMap<Integer, Integer>();
		Iterator<Integer> iArco = this.archi.iterator();	//ITERATORE PER GLI ARCHI
		while(iArco.hasNext()){
			int idArco = iArco.next();
			Map<Double, Integer> mappaOccorrenze = null;
			switch(tipoQuery){
			case 1: mappaOccorrenze=mappaRitardiIngressoArco.get(idArco);break;
			case 2: mappaOccorrenze=mappaRitardiUscitaArco.get(idArco);break;
			case 3: mappaOccorrenze=mappaRitardiPercorrenzaArco.get(idArco); break;
			}

			if(mappaOccorrenze==null){
				mappaValoriArchi.put(idArco, null);
				continue;
			}

			int treniTotali = 0;	//QUANTITA DI TRENI TOTALE
			int numeroTreniDaTenere = 0;

			Iterator<Double> iDouble = null;

			/** se il taglio delle code è una percentuale allora
			 * bisogna prima identificare il numero assoluto
			 * di treni con ritardo inferiore al
			 * taglioCodePercentuale
			 */
			if(taglioCodePercentuale>0
					&& taglioCodePercentuale<100){
				LinkedList<Double> listaDTemp = new LinkedList<Double>(mappaOccorrenze.keySet());
				Collections.sort(listaDTemp);
				iDouble = listaDTemp.iterator();
				while(iDouble.hasNext()){
					double ritardo = iDouble.next();
					// Only delays below taglioCode feed the budget. Larger delays sort last and so
					// are reached only after the budget is spent.
					if ( ritardo < taglioCode ){
						numeroTreniDaTenere += mappaOccorrenze.get(ritardo);
					}
				}
				numeroTreniDaTenere=
					numeroTreniDaTenere*
					taglioCodePercentuale/100;
				iDouble = listaDTemp.iterator();
			} else {
				iDouble = mappaOccorrenze.keySet().iterator();
				numeroTreniDaTenere=Integer.MAX_VALUE;
			}

			while(iDouble.hasNext()){
				double ritardo = iDouble.next();
				int quantitaTreni = mappaOccorrenze.get(ritardo);
				if(numeroTreniDaTenere>0){
					quantitaTreni=Math.min(numeroTreniDaTenere,quantitaTreni);
					treniTotali = treniTotali + quantitaTreni;
					numeroTreniDaTenere -= quantitaTreni;

				}
			}
			if(treniTotali > 0){
				mappaValoriArchi.put(idArco, treniTotali);
			}else{
				mappaValoriArchi.put(idArco, null);
			}
		}
		return mappaValoriArchi;
	}



}
