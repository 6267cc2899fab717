/*
 * Splits each train's measured delay at every pass into a primary part and secondary parts blamed
 * on other trains, for a chosen set of days, and stores the result. Both public
 * calcolaRitardiSecondari overloads copy their thresholds into fields and fix the days. They run
 * the same ordered preparation on CircolatoTreni twice, first after caricaOCalcolaDatiFini
 * together with pt.calcolaTempiSeparazione, then after caricaDatiGrezzi. They then clear the
 * GestoreRitardi and call the private per-train loop. That loop records primary delays and calls
 * the per-cause methods, which add secondary shares to the same GestoreRitardi that
 * memorizzaRitardiSecondari writes to the database.
 */
package com.cymelia.ritardisecondari;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.orari.CircolatoException;
import com.cymelia.fondamentali.orari.CircolatoTreni;
import com.cymelia.fondamentali.orari.DatiItinerarioStazione;
import com.cymelia.fondamentali.orari.DatiRitardiPassaggio;
import com.cymelia.fondamentali.orari.DatiRitardiPercorso;
import com.cymelia.fondamentali.orari.DatiRitardiTreno;
import com.cymelia.fondamentali.orari.Incompatibilita;
import com.cymelia.fondamentali.orari.OrarioTreno;
import com.cymelia.fondamentali.orari.PianificatoTreni;
import com.cymelia.fondamentali.orari.Rete;
import com.cymelia.fondamentali.orari.TipoOrario;
import com.cymelia.fondamentali.orari.TrenoCorrispondente;
import com.cymelia.motoreOrario.CalcoliDate;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.TipoPassaggio;

import java.sql.SQLException;
import java.time.DayOfWeek;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Holds the parameters of one calculation in fields, so the private calculation methods only give
 * correct results after one of the public calcolaRitardiSecondari methods has set them in the same
 * call.
 */
public class RitardiSecondariEngine
{
	private InterfacciaOrario io;
	private TrenoBase tb;
	private CircolatoTreni ct;
	private PianificatoTreni pt;
	private Rete rete;
	/**
	 * Accumulator of primary and secondary delays and of cancellations. It is cleared with
	 * azzeraCalcoli before each calculation pass, so results from an earlier run or from the first
	 * preparation pass do not leak into the stored ones.
	 */
	public GestoreRitardi gr;
	/**
	 * Days actually processed. Each entry point replaces it with the extended set returned by
	 * ct.getGiornateEstese, and every per-train loop, the printouts and the database write iterate
	 * over it.
	 */
	private Set<Integer> giornateCalcolate;
	/**
	 * Tolerance added to the end of each blocking interval before a secondary share is computed.
	 * It stays null until an entry point runs, and unboxing null in the arithmetic below would
	 * throw NullPointerException.
	 */
	private Integer soglia = null;
	/**
	 * Occupation time used at a station track to fill a missing start or end of another train's
	 * occupation, and added to station-track secondary delays.
	 */
	private Integer occupazioneBinarioStazioneStandard = null;
	/**
	 * Upper cap applied to every edge separation and itinerary incompatibility time taken from the
	 * planned data.
	 */
	private Integer separazioneMassima = null;
	/**
	 * Default passed to the connection-time lookups for connecting trains; it is filled from the
	 * parameter named tempoInversioneMassimo.
	 */
	private Integer tempoInversioneMinimoDefault = null;
	/**
	 * Only stored and returned by corrispondenzePerGiornata; the calculations shown here do not
	 * read it.
	 */
	private boolean perGiornata;
	
	/**
	 * Starts with an empty day set and a fresh GestoreRitardi. The thresholds stay null until a
	 * calculation method sets them.
	 */
	public RitardiSecondariEngine(TrenoBase tb, InterfacciaOrario io, PianificatoTreni pt, Rete rete, CircolatoTreni ct)
	{
		this.io = io;
		this.tb = tb;
		giornateCalcolate = new HashSet<Integer>();
		this.pt = pt;
		this.rete = rete;
		this.ct = ct;
		gr = new GestoreRitardi();
		perGiornata = false;
	}
	
	/**
	 * Returns the field itself, which each calculation replaces with a new set.
	 */
	public Set<Integer> getGiornateCalcolate()
	{
		return giornateCalcolate;
	}
	
	/**
	 * Single-day entry point with no station filter. The day is widened by ct.getGiornateEstese,
	 * and both preparation passes run in the same order as in the multi-filter overload. The
	 * private loop then gets null stations, so every pass of every given train is examined.
	 */
	public void calcolaRitardiSecondari(Collection<IDTreno> treni, int giornata, Integer soglia, Integer occupazioneBinarioStazioneStandard, Integer separazioneMassima, Integer tempoInversioneMassimo, boolean perGiornata) throws Exception
	{
		this.soglia = soglia;
		this.occupazioneBinarioStazioneStandard = occupazioneBinarioStazioneStandard;
		this.separazioneMassima = separazioneMassima;
		this.tempoInversioneMinimoDefault = tempoInversioneMassimo;
		Set<Integer> giornate = new HashSet<Integer>();
		giornate.add(giornata);
		giornateCalcolate = ct.getGiornateEstese(giornate);
		this.perGiornata = perGiornata;
		ct.caricaOCalcolaDatiFini(treni, null, giornateCalcolate);
		ct.caricaGiornataRiferimento();
		ct.correggiPassaggiParziali();
		ct.filtraCircolato();
		ct.calcolaInterpolazioni();
		ct.calcolaCircolatoArco();
		// Must follow calcolaCircolatoArco, since separation times are derived from the per-edge
		// actual data. It runs on the first load, before ct is reloaded with raw data below.
		pt.calcolaTempiSeparazione(ct);
		gr.azzeraCalcoli();
		
		// Second load: the calculation itself works on raw data, so the correction, filtering,
		// interpolation and per-edge steps are repeated on it in the same order.
		ct.caricaDatiGrezzi(giornateCalcolate, treni, null);
		
		ct.correggiPassaggiParziali();
		ct.filtraCircolato();
		System.out.println(new Date() + " - Calculating interpolations");
		ct.calcolaInterpolazioni();
		System.out.println(new Date() + " - Calculating actual times on each edge");
		ct.calcolaCircolatoArco();
		gr.azzeraCalcoli();
		
		// Passing null stations disables the per-pass locality check and the first-station check
		// for connections.
		calcolaRitardiSecondari(treni, null);
		
		memorizzaRitardiSecondari(treni);	
	}

	/**
	 * Multi-filter entry point. A negative corridor, category, collection or station id counts as
	 * no filter. A null result from filtraTreni or filtraStazioni means all trains or all
	 * localities, and the calls below replace it with ct.getIDTreni() and pt.getSetLocalita().
	 */
	public void calcolaRitardiSecondari(Integer soglia, Integer occupazioneBinarioStazioneStandard, Integer separazioneMassima, Integer tempoInversioneMassimo, Set<Integer> giornate, boolean perGiornata, boolean calcolaCancellazioni, Integer corridoio, Integer categoria, Integer collezione, Integer stazione, Collection<IDTreno> collTreni, Set<DayOfWeek> giorniSettimana) throws Exception
	{
		this.soglia = soglia;
		this.occupazioneBinarioStazioneStandard = occupazioneBinarioStazioneStandard;
		this.separazioneMassima = separazioneMassima;
		this.tempoInversioneMinimoDefault = tempoInversioneMassimo;

		// giornate selezionate filtrate per giorno della settimana ed estese
		giornateCalcolate = getGiornateDaCalcolare(giornate, giorniSettimana);
		this.perGiornata = perGiornata;
		
		// Null when no train filter is active or the filters keep every train.
		Set<IDTreno> treni = filtraTreni(corridoio, categoria, collezione, stazione, collTreni);
		// Null when neither corridor nor station is set or the set covers every locality;
		// otherwise it limits loading to these localities.
		Set<Integer> stazioni = filtraStazioni(corridoio, stazione);
		ct.caricaOCalcolaDatiFini(treni, stazioni, giornateCalcolate);
		ct.caricaGiornataRiferimento();
		ct.correggiPassaggiParziali();
		ct.filtraCircolato();
		ct.calcolaInterpolazioni();
		ct.calcolaCircolatoArco();
		pt.calcolaTempiSeparazione(ct);
		gr.azzeraCalcoli();
		
		ct.caricaDatiGrezzi(giornateCalcolate, treni, stazioni);
			
		System.out.println(new Date() + " - Correcting partial passes");
		ct.correggiPassaggiParziali();
		System.out.println(new Date() + " - Filtering actual data: excluding infeasible values");
		ct.filtraCircolato();
		System.out.println(new Date() + " - Calculating interpolations");
		ct.calcolaInterpolazioni();
		System.out.println(new Date() + " - Calculating actual times on each edge");
		ct.calcolaCircolatoArco();

		// When a single station is chosen the calculation uses only that station, while loading
		// used its neighbours too. A negative id, as the windows pass for none, is no filter.
		if (stazione != null && stazione >= 0)
		{
			stazioni = new HashSet<Integer>();
			stazioni.add(stazione);
		}
		
		gr.azzeraCalcoli();
		
		// The fallbacks to ct.getIDTreni() and pt.getSetLocalita() give the private loop non-null
		// collections, so with no filter every pass of every loaded train is still checked against
		// the full locality set.
		calcolaRitardiSecondari(treni != null ? treni : ct.getIDTreni(), stazioni != null ? stazioni : pt.getSetLocalita());
		// Cancellations are computed only on request and after the delays, using the same train
		// and station sets.
		if (calcolaCancellazioni)
			calcolaCancellazioniPerRitardiSecondari(treni != null ? treni : ct.getIDTreni(), stazioni != null ? stazioni : pt.getSetLocalita());
		
		// Writes results for the filtered trains, or for every train known to ct when no train
		// filter applied.
		memorizzaRitardiSecondari(treni != null ? treni :ct.getIDTreni());	
	}

	public PianificatoTreni getPianificatoTreni()
	{
		return pt;
	}
	
	public CircolatoTreni getCircolatoTreni()
	{
		return ct;
	}
	
	public Rete getRete()
	{
		return rete;
	}
	
	/**
	 * DayOfWeek.getValue() runs 1 (Monday) to 7 (Sunday), so subtracting 1 gives 0 to 6; for
	 * example MONDAY becomes 0. A day is kept only when calcolaGiornoSettimanale, counted from the
	 * scenario start date, returns that same number. An empty weekday set keeps no day before the
	 * extension.
	 */
	private Set<Integer> getGiornateDaCalcolare(Set<Integer> giornate, Set<DayOfWeek> giornateSettimana) throws CircolatoException
	{
		Set<Integer> setGgSett = new HashSet<Integer>();
		Set<Integer> giornateValide = new HashSet<Integer>();
		for (DayOfWeek dow : giornateSettimana)
			setGgSett.add(dow.getValue() - 1);
		for (Integer giornata : giornate)
		{
			int ggSett = CalcoliDate.calcolaGiornoSettimanale(pt.getTrenoBase().datiScenario.dataInizio, giornata);
			if (setGgSett.contains(ggSett))
				giornateValide.add(giornata);
		}
		return ct.getGiornateEstese(giornateValide);
	}
	
	/**
	 * Corridor filter: the end localities of every edge of the corridor; for example edges 1→2 and
	 * 2→3 give {1, 2, 3}. If a station is also set and lies in that set, or no corridor is set,
	 * the result becomes the station's neighbouring stations from rete. A station outside the
	 * corridor leaves the corridor set unchanged.
	 */
	private Set<Integer> filtraStazioni(Integer corridoio, Integer stazione)
	{
		if (corridoio != null && corridoio < 0)
			corridoio = null;
		if (stazione != null && stazione < 0)
			stazione = null;
		if (corridoio == null && stazione == null)
			return null;
		
		Set<Integer> stazioniFiltrate = null;
		if (corridoio != null)
		{
			stazioniFiltrate = new HashSet<Integer>();
			Map<Integer, Set<Integer>> mapCorridoioArchi = rete.getMapCorridoiSetArchi();
			Set<Integer> archiCorridoio = mapCorridoioArchi.get(corridoio);
			for (Integer idArco : archiCorridoio)
			{
				DatiArco da = rete.getDatiArco(idArco);
				stazioniFiltrate.add(da.idLocalitaProvenienza);
				stazioniFiltrate.add(da.idLocalitaDestinazione);
			}
		}
		if (stazioniFiltrate == null)
		{
			stazioniFiltrate = new HashSet<Integer>();
			stazioniFiltrate.addAll(rete.getStazioniLimitrofe(stazione));
		}
		else if (stazioniFiltrate.contains(stazione))
		{
			stazioniFiltrate.clear();
			stazioniFiltrate.addAll(rete.getStazioniLimitrofe(stazione));
		}
		// A set as large as the whole locality set is treated as no filter and returned as null.
		if (stazioniFiltrate.size() == pt.getSetLocalita().size())
			return null;
		else
			return stazioniFiltrate;
	}
	
	/**
	 * Applies the filters as successive intersections: an explicit train list replaces the
	 * starting set, then corridor, category, collection and station each keep only matching
	 * trains. The result is returned as null when the count equals the starting count, so callers
	 * read null as "all trains". For example, 500 trains with a category filter keeping 120 give a
	 * set of 120, while a filter that keeps all 500 gives null.
	 */
	private Set<IDTreno> filtraTreni(Integer corridoio, Integer categoria, Integer collezione, Integer stazione, Collection<IDTreno> collTreni)
	{
		if (corridoio != null && corridoio < 0)
			corridoio = null;
		if (categoria != null && categoria < 0)
			categoria = null;
		if (collezione != null && collezione < 0)
			collezione = null;
		if (stazione != null && stazione < 0)
			stazione = null;
		if (corridoio == null && categoria == null && collezione == null && stazione == null && collTreni == null)
			return null;
		
		// The starting set is cleared and refilled in place by the filters below.
		Set<IDTreno> treniFiltrati = this.io.getTreni().getListaIDTreni();
		int initialSize = treniFiltrati.size();
		Set<IDTreno> filtroTemp = new HashSet<IDTreno>();
		Map<Integer, Set<Integer>> mapCorridoioArchi = rete.getMapCorridoiSetArchi();
		// This local io, taken from pt, serves the route, category and collection lookups below,
		// while the starting list came from the field io.
		InterfacciaOrario io = pt.getInterfacciaOrario();
		
		if (collTreni != null)
		{
			treniFiltrati.clear();
			treniFiltrati.addAll(collTreni);
		}
		if (corridoio != null)
		{
			filtroTemp.clear();
			// A train passes the corridor filter when at least one pass leaves on an edge
			// belonging to the corridor; a train without a route is dropped.
			for (IDTreno idt : treniFiltrati)
			{
				boolean found = false;
				LinkedList<DatiPercorsoLocalita> percorso = io.getTreni().getPercorso(idt);
				if (percorso != null)
				{
					for (DatiPercorsoLocalita dpl : percorso)
					{
						if (dpl.datiPercorsoArco != null)
						{
							Set<Integer> archiCorridoio = mapCorridoioArchi.get(corridoio);
							if (archiCorridoio != null && archiCorridoio.contains(dpl.datiPercorsoArco.idArco))
							{
								found = true;
								break;
							}
						}
					}
				}
				if (found)
					filtroTemp.add(idt);
			}
			treniFiltrati.clear();
			treniFiltrati.addAll(filtroTemp);
		}
		if (categoria != null)
		{
			filtroTemp.clear();
			for (IDTreno idt : treniFiltrati)
			{
				if (io.getTreni().getCategoriaTreno(idt).equals(categoria))
					filtroTemp.add(idt);
			}
			treniFiltrati.clear();
			treniFiltrati.addAll(filtroTemp);
		}
		if (collezione != null)
		{
			filtroTemp.clear();
			// Objects.equals lets a train with a null collection be compared without an exception;
			// such a train never matches because collezione is non-null here.
			for (IDTreno idt : treniFiltrati)
				if (Objects.equals(io.getTreni().getCollezioneTreno(idt), collezione))
					filtroTemp.add(idt);
			treniFiltrati.clear();
			treniFiltrati.addAll(filtroTemp);
		}
		if (stazione != null)
		{
			filtroTemp.clear();
			for (IDTreno idt : treniFiltrati)
			{
				// Keeps trains whose planned localities include the station.
				if (pt.getSetLocalita(idt).contains(stazione))
					filtroTemp.add(idt);
			}
			treniFiltrati.clear();
			try
			{
				treniFiltrati.addAll(filtroTemp);
			}
			catch (Exception e)
			{
				System.out.println("Exception: " + e.getMessage());
			}
		}
		if (treniFiltrati.size() == initialSize)
			return null;
		else
			return treniFiltrati;
	}
	
	// this function calculates all the secondary delays that are not inside cancellations
	private void calcolaRitardiSecondari(Collection<IDTreno> setIdTreni, Set<Integer> setStazioni) throws  Exception
	{
		// For each train, day and pass this records the primary delay first and then lets the
		// cause methods move parts of it to secondary, all in the same GestoreRitardi. Trains or
		// days without actual data are skipped.
		for (IDTreno idTreno : setIdTreni)
		{
			for (Integer giornata : giornateCalcolate)
			{
				DatiRitardiTreno dtc = ct.getCircolatoTreno(idTreno);
				if (dtc == null)
					continue;
				DatiRitardiPercorso rperc = dtc.getRitardiGiornata(giornata);
				if (rperc == null)
					continue;
				for (Integer passaggio : rperc.getPassaggi(true))
				{
					// With a station filter, passes whose locality is unknown or outside the set
					// are skipped. The edge method below still runs once per train and day.
					if (setStazioni != null)
					{
						Integer idLocalitaPassaggio = pt.getIDLocalitaDaPassaggioTreno(idTreno, passaggio);
						if (idLocalitaPassaggio == null || !setStazioni.contains(idLocalitaPassaggio))
							continue;
					}
					DatiRitardiPassaggio rpass = rperc.getRitardiPassaggio(passaggio);
					if (rpass == null)
						continue;
					// Null for the first pass; the inherited delay is then taken as 0.
					DatiRitardiPassaggio rpassPrec = rperc.getRitardiPassaggio(passaggio - 1);
					Integer diffPartenza = rpass.getDifferenzaPartenza();
					Integer diffArrivo = rpass.getDifferenzaArrivo();
					// Passes without planned route data are skipped before anything is recorded.
					if (pt.getDatiPercorsoLocalitaPassaggioTreno(idTreno, passaggio) == null)
						continue;
					if (pt.getOrario(idTreno, TipoOrario.ARRIVO, passaggio) != null && diffArrivo != null)
					{
						// Arrival primary delay is the arrival difference minus the non-negative
						// departure difference at the previous pass. For example, a previous
						// departure difference of 120 s and an arrival difference of 300 s give
						// 180 s. The position is the planned arrival plus the inherited 120 s; a
						// negative result, meaning recovered time, is recorded too.
						Integer ritArrivo = diffArrivo - Math.max(0, rpassPrec == null ? 0 : rpassPrec.getDifferenzaPartenza() == null ? 0 : rpassPrec.getDifferenzaPartenza());
						Integer posArrivo = pt.getOrario(idTreno, TipoOrario.ARRIVO, passaggio) + Math.max(0, rpass.getDifferenzaArrivo() - ritArrivo); 
						gr.addRitardoPrimario(idTreno, false, giornata, passaggio, posArrivo, ritArrivo);
					}
					if (pt.getOrario(idTreno, TipoOrario.PARTENZA, passaggio) != null && diffPartenza != null)
					{
						// Departure primary delay is the departure difference minus the
						// non-negative arrival difference. For example, 300 s at arrival and 360 s
						// at departure give 60 s, positioned at the planned departure plus 300 s.
						Integer ritPartenza = diffPartenza - Math.max(0, rpass.getDifferenzaArrivo() == null ? 0 : rpass.getDifferenzaArrivo());
						Integer posPartenza = pt.getOrario(idTreno, TipoOrario.PARTENZA, passaggio) + Math.max(0, rpass.getDifferenzaPartenza() - ritPartenza);
						gr.addRitardoPrimario(idTreno, true, giornata, passaggio, posPartenza, ritPartenza);
					}
				
					calcolaRitardoPerItinerariIncompatibili(idTreno, giornata, passaggio);
					calcolaRitardoPerTrenoSuBinarioStazione(idTreno, giornata, passaggio);
				}

				// Edge causes are examined once per train and day over all passes, with the
				// station set used only for the single-track check at departure.
				calcolaRitardoPerTrenoSuArco(idTreno, giornata, setStazioni);
				// limito il calcolo dei treni corrispondenti alla prima stazione
				if (setStazioni == null || setStazioni.contains(pt.getIDLocalitaDaPassaggioTreno(idTreno, 1)))
					calcolaRitardoPerCorrispondenza(idTreno, giornata);
			}
		}
	}

	// questa funzione calcola i ritardi secondari causati da treni corrispondenti per inversione di marcia nelle stesse stazioni
	private void calcolaRitardoPerCorrispondenza(IDTreno idTreno, Integer giornata) throws  RitardiSecondariException
	{
		// A connecting train delays this one when its late arrival plus the minimum connection
		// time plus soglia passes this train's planned departure. The secondary share is
		// min(excess, departure difference at pass 1), recorded at pass 1. For example, planned
		// departure 36000, connecting arrival 35400 plus 900 s delay, minimum time 300 and soglia
		// 60 give 36660. The excess is 660; with a 500 s departure delay the secondary share is
		// 500 and the primary 0.
		try
		{
			Integer partenzaPianificata = pt.getOrarioPartenza(idTreno);
			if (partenzaPianificata == null)
				return;
			DatiPercorsoLocalita dplArrivo = io.getTreni().getPercorso(idTreno).get(io.getTreni().getPercorso(idTreno).size() - 1);
			DatiLocalita dl = io.getInfrastruttura().mapLocalita().get(dplArrivo.idLocalita);
			for (TrenoCorrispondente tc : pt.getTreniCorrispondenti(idTreno))
			{
				// A null connection, a missing or non positive arrival delay, a missing planned
				// arrival or a connection that causes no delay skips only the current connecting
				// train.
				if (tc == null)
					continue;
				Integer primaPartenzaPossibile = null;
				DatiRitardiPassaggio rpPrecedente = ct.getRitardiPassaggioTrenoGiornata(tc.getIDTreno(), giornata, pt.getNPassaggi(tc.getIDTreno()));
				if (rpPrecedente == null)
					continue;
				if (rpPrecedente.getDifferenzaArrivo() == null)
					continue;
				if (rpPrecedente.getDifferenzaArrivo() <= 0)
					continue;
				Integer arrivoPrecedente = pt.getOrarioArrivoADestinazione(tc.getIDTreno());
				if (arrivoPrecedente == null)
					continue;
				// Times are in seconds within a day. A connecting arrival later than the planned
				// departure belongs to the previous day, so 86400 s is subtracted. For example, an
				// arrival at 86000 and a departure at 600 give -400 before the delay is added.
				if (arrivoPrecedente.intValue() > partenzaPianificata.intValue())
					arrivoPrecedente = arrivoPrecedente.intValue() - 24 * 60 * 60;
					
				arrivoPrecedente += rpPrecedente.getDifferenzaArrivo();
				int tempoSostaMinimo = pt.getTempoConnessioneMinimo(tc.getIDTreno(), idTreno, this.tempoInversioneMinimoDefault);
				primaPartenzaPossibile = arrivoPrecedente.intValue() + tempoSostaMinimo + soglia.intValue();
				if (primaPartenzaPossibile.intValue() <= partenzaPianificata.intValue())
					continue;
				
				DatiRitardiTreno dtc = ct.getCircolatoTreno(idTreno);
				DatiRitardiTreno dtcPrec = ct.getCircolatoTreno(tc.getIDTreno());
				// Unlike the skips above, missing actual data for either train or day, or a
				// missing first or last pass, leaves the whole method and skips any remaining
				// connecting trains.
				if (dtc != null && dtcPrec != null)
				{
					DatiRitardiPercorso rp = dtc.getRitardiGiornate().get(giornata);
					if (rp == null)
						return;
					DatiRitardiPassaggio primoPass = rp.getRitardiPassaggio(1);
					DatiRitardiPercorso rpPrec = dtcPrec.getRitardiGiornate().get(giornata);
					if (rpPrec == null)
						return;
					DatiRitardiPassaggio ultimoPassPrec = rpPrec.getRitardiPassaggio(rpPrec.getUltimoPassaggio());
					if (primoPass != null && ultimoPassPrec != null)
					{
						Integer rs = Math.min(primaPartenzaPossibile - partenzaPianificata, primoPass.getDifferenzaPartenza());
						if (rs > 0 )
							gr.addRitardoPrimarioESecondario(idTreno, true, giornata, 1, partenzaPianificata, Math.max(primoPass.getDifferenzaPartenza() - rs, 0), rs, tc.getIDTreno(), giornata, TipoCausaRitardo.RITARDO_CORRISPONDENTE);						
					}
					else
						return;
				}
				else
					return;
			}
		}
		catch (Exception e)
		{
			// Any failure is printed and replaced by a RitardiSecondariException carrying the
			// connection code, which stops the whole calculation.
			e.printStackTrace();
			throw new RitardiSecondariException(RitardiSecondariExceptionCode.CALCOLO_RITARDO_CORRISPONDENZA);
		}
	}
	
	public boolean corrispondenzePerGiornata()
	{
		return perGiornata;
	}
	
	/**
	 * Looks pass by pass for delay gained on the edge into the pass (arrival part) and on the edge
	 * leaving it (departure part). That delay is blamed on trains using the same edge within the
	 * separation time, or an opposing edge of a single-track section. A pass with no arrival
	 * difference is skipped entirely, so its departure is not examined either.
	 */
	private void calcolaRitardoPerTrenoSuArco(IDTreno idTreno, Integer giornata, Set<Integer> setStazioni) throws Exception
	{
		// questa lista serve per contenere la lista delle tratte SBSI.
		// Ogni tratta è definita come treno che arriva all'inizio della tratta -> treno che lascia la tratta
		// Questa lista serve per verificare i ritardi dei treni che usano più tratte
		List<TrattaSenzaIncroci> tratteSenzaIncroci = rete.getTratteBinarioSempliceSenzaIncrociTreno(idTreno, false);
		// Only moves forward as passes increase, so the sections are expected in increasing
		// end-pass order.
		int indiceUltimaTrattaSenzaIncroci = 0;
		try
		{
			TrattaSenzaIncroci tratta = null;
			for (int passaggio = 1; passaggio <= pt.getPercorsoTreno(idTreno).size(); passaggio++)
			{
				// avanza fino alla prima tratta che termina dopo il passaggio corrente
				while (indiceUltimaTrattaSenzaIncroci < tratteSenzaIncroci.size())
				{
					if (tratteSenzaIncroci.get(indiceUltimaTrattaSenzaIncroci).getPassaggioFineTratta() <= passaggio)
						indiceUltimaTrattaSenzaIncroci++;
					else
						break;
				}
				// After the last section no current section remains, and the single-track checks
				// are skipped.
				if (indiceUltimaTrattaSenzaIncroci == tratteSenzaIncroci.size())
					tratta = null;
				else
					tratta = tratteSenzaIncroci.get(indiceUltimaTrattaSenzaIncroci);
					
				DatiRitardiTreno dtc = ct.getCircolatoTreno(idTreno);
				DatiRitardiPercorso rp =  dtc.getRitardiGiornata(giornata);
				if (rp == null)
					return;
				DatiRitardiPassaggio rpass = rp.getRitardiPassaggio(passaggio);
				if (rpass == null || rpass.getDifferenzaArrivo() == null)
					continue;
				DatiRitardiPassaggio rpassPrec = rp.getRitardiPassaggio(passaggio - 1);
				if (rpassPrec != null && rpassPrec.getDifferenzaPartenza() != null)
				{
					// The delay gained on the incoming edge is applied from the desired time, the
					// planned arrival plus the inherited delay.
					Integer nuovoRitardo = rpass.getDifferenzaArrivo() - Math.max(0, rpassPrec.getDifferenzaPartenza());
					Integer pianificato = pt.getOrario(idTreno, TipoOrario.ARRIVO, passaggio);
					if (nuovoRitardo > 0 && pianificato != null)
					{
						Integer desiderato = pianificato + Math.max(0, rpassPrec.getDifferenzaPartenza());
						DatiPercorsoLocalita dpl = pt.getDatiPercorsoLocalitaPassaggioTreno(idTreno, passaggio - 1);
						if (dpl != null && dpl.datiPercorsoArco != null)
						{
							Integer sepMin = pt.getSeparazioneMinimaTreniSuArco(dpl.datiPercorsoArco.idArco);
							// The edge's own minimum separation is capped by separazioneMassima,
							// which is also used alone when the edge has none.
							if (sepMin == null)
								sepMin = separazioneMassima;
							else
								sepMin = Math.min(separazioneMassima, sepMin);
							List<OrarioTreno> listOrari = ct.getTreniSuArcoTraOrari(dpl.datiPercorsoArco.idArco, giornata, desiderato - sepMin + 1, desiderato + nuovoRitardo - 1, false);
							for (OrarioTreno ot : listOrari)
							{
								// For each train on the edge inside the window, the blocked span
								// runs from max(its end, desired) to min(its end + sepMin +
								// soglia, desired + new delay). For example, desired 1000, new
								// delay 300, sepMin 120, soglia 30 and another train ending at 950
								// give a span from 1000 to 1100, so 100 s is secondary and 200 s
								// primary.
								Integer primoLibero = Math.min(ot.getOrarioFine() + sepMin + soglia, desiderato + nuovoRitardo);
								Integer posizione = Math.max(ot.getOrarioFine(), desiderato);
								gr.addRitardoPrimarioESecondario(idTreno, false, giornata, passaggio, posizione, nuovoRitardo - (primoLibero - posizione), primoLibero - posizione, ot.getIDTreno(), ot.getGiornataPartenza(), TipoCausaRitardo.RITARDO_ARCO_SEPARAZIONE);
							}
							// The opposing-track check applies only when the next section starts
							// at or after this pass.
							if (tratta != null && tratta.getPassaggioInizioTratta() >= passaggio) 							// se sono nelle tratte con tratta non vuota, controllo quella per l'inutilizzo binario
							{
								boolean hasFermataPrimaDellaProssimaTratta = false;
								List<DatiPercorsoLocalita> percorso = pt.getPercorsoTreno(idTreno);
								for (int p = passaggio; p <= tratta.getPassaggioInizioTratta(); p++)
									if (percorso.get(p - 1).tipoPassaggio != TipoPassaggio.TRANSITO)
									{
										hasFermataPrimaDellaProssimaTratta = true;
										break;
									}
								// Only when every pass up to the section start is a transit with
								// no stop, the opposing trains are searched. The search starts at
								// the delayed departure from the section start and spans the
								// section's running time.
								if (!hasFermataPrimaDellaProssimaTratta)
								{
									Integer oraPartenzaTrattaSingolaConRitardoVecchio = percorso.get((tratta.getPassaggioInizioTratta()) - 1).oraPartenza;
									if (oraPartenzaTrattaSingolaConRitardoVecchio != null)
									{
										oraPartenzaTrattaSingolaConRitardoVecchio += rpassPrec.getDifferenzaPartenza();
										for (Integer idArco : tratta.getIdArchiOpposti())
										{
											Integer inutMin = 0; // tempo inutilizzo
											
											// FORSE GIUSTO -1 NEL FONDO TRATTA, MA NON E' SICURO... VERIFICARE...
											listOrari = ct.getTreniSuArcoTraOrari(idArco, giornata, oraPartenzaTrattaSingolaConRitardoVecchio, oraPartenzaTrattaSingolaConRitardoVecchio + tratta.getTempoPercorrenza() + inutMin + 1 - 1, null);
											for (OrarioTreno ot : listOrari)
											{
												// questo filtro serve per evitare di calcolare ritardi causati dal treno anche quando è sullo stesso arco ma in senso di marcia diverso
												// rpassPrec e rpass sono i passaggi rispettivamente prima delle tratta opposta, e il primo (finito) con orario dopo la tratta opposta
												if (!isOrariOverlapping(rpassPrec.getOraPartenzaCircolato(), rpass.getOraArrivoCircolato(), ot.getOrarioInizio(), ot.getOrarioFine()))
												{
													Integer primoLibero = Math.min(ot.getOrarioFine() + inutMin + soglia, desiderato + nuovoRitardo);
													Integer posizione = desiderato;
													gr.addRitardoPrimarioESecondario(idTreno, false, giornata, passaggio, posizione, nuovoRitardo - (primoLibero - posizione), primoLibero - posizione, ot.getIDTreno(), ot.getGiornataPartenza(), TipoCausaRitardo.RITARDO_ARCO_INUTILIZZO);
												}
											}
										}								
									}
								}
							}
						}
					}
				}
				// Departure part: only when the delay grew during the stop and the departure is
				// late.
				if (rpass.getDifferenzaArrivo() != null && rpass.getDifferenzaPartenza() != null && rpass.getDifferenzaArrivo() < rpass.getDifferenzaPartenza() && rpass.getDifferenzaPartenza() > 0)
				{
					Integer nuovoRitardo = rpass.getDifferenzaPartenza() - Math.max(0, rpass.getDifferenzaArrivo());
					Integer pianificato = pt.getOrario(idTreno, TipoOrario.PARTENZA, passaggio);
					if (pianificato != null)
					{
						Integer desiderato = pianificato + Math.max(0, rpass.getDifferenzaArrivo());
						DatiPercorsoLocalita dpl = pt.getDatiPercorsoLocalitaPassaggioTreno(idTreno, passaggio);
						if (dpl != null && dpl.datiPercorsoArco != null)
						{
							// The single-track check at departure runs only on edges whose type
							// reports isFSB.
							if (rete.getDatiArco(dpl.datiPercorsoArco.idArco).getTipo().isFSB())
							{
								// The opposing track check at departure needs a current track
								// and applies only when the track starts exactly at
								// this pass and touches the selected stations.
								if (tratta != null)
									if (tratta.getPassaggioInizioTratta() == passaggio)
										if (setStazioni == null || setStazioni.isEmpty() || tratta.isTrattaContenenteStazione(setStazioni))
										{
											Integer inutMin = 0; // tempo inutilizzo
											int tempoPercorrenzaArco = tratta.getTempoPercorrenza();
											// inutMin was just set to 0, so it becomes
											// min(separazioneMassima, 0), which is 0 for a
											// non-negative separazioneMassima.
											if (inutMin == null)
												inutMin = separazioneMassima;
											else
												inutMin = Math.min(separazioneMassima, inutMin);
											for (Integer idArcoOpposto : tratta.getIdArchiOpposti())
											{
												List<OrarioTreno> listOrari = ct.getTreniSuArcoTraOrari(idArcoOpposto, giornata, desiderato - inutMin, desiderato + tempoPercorrenzaArco + inutMin - 1, null);
												for (OrarioTreno ot : listOrari)
												{
													// questo filtro serve per evitare di calcolare ritardi causati dal treno anche quando è sullo stesso arco ma in senso di marcia diverso
													// rpass e rpassNext sono i passaggi in cui parte il primo treno (finito) che arriva in stazione con orario dopo la tratta opposta
													DatiRitardiPassaggio rpassNext = rp.getRitardiPassaggio(passaggio + 1);
													// A train needs its next pass for the overlap test;
													// at the last pass nothing is blamed here.
													if (rpassNext != null && !isOrariOverlapping(rpass.getOraPartenzaCircolato(), rpassNext.getOraArrivoCircolato(), ot.getOrarioInizio(), ot.getOrarioFine()))
													{														
														Integer primoLibero = Math.min(ot.getOrarioFine() + inutMin + soglia, desiderato + nuovoRitardo);
														Integer posizione = desiderato;
														gr.addRitardoPrimarioESecondario(idTreno, true, giornata, passaggio, posizione, nuovoRitardo - (primoLibero - posizione), primoLibero - posizione, ot.getIDTreno(), ot.getGiornataPartenza(), TipoCausaRitardo.RITARDO_ARCO_INUTILIZZO);
													}
												}
											}
										}
							}
							Integer sepMin = pt.getSeparazioneMinimaTreniSuArco(dpl.datiPercorsoArco.idArco);
							if (sepMin == null)
								sepMin = separazioneMassima;
							else
								sepMin = Math.min(separazioneMassima, sepMin);
							List<OrarioTreno> listOrari = ct.getTreniSuArcoTraOrari(dpl.datiPercorsoArco.idArco, giornata, desiderato - sepMin + 1, desiderato + nuovoRitardo - 1, true);
							for (OrarioTreno ot : listOrari)
							{
								// Same span as the arrival case but measured from the other
								// train's start on the departure edge.
								Integer primoLibero = Math.min(ot.getOrarioInizio() + sepMin + soglia, desiderato + nuovoRitardo);
								Integer posizione = Math.max(ot.getOrarioInizio(), desiderato);
								gr.addRitardoPrimarioESecondario(idTreno, true, giornata, passaggio, posizione, nuovoRitardo - (primoLibero - posizione), primoLibero - posizione, ot.getIDTreno(), ot.getGiornataPartenza(), TipoCausaRitardo.RITARDO_ARCO_SEPARAZIONE);
							}
						}
					}
				}	
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Any failure is printed and replaced by a RitardiSecondariException with the edge
			// code.
			throw new RitardiSecondariException(RitardiSecondariExceptionCode.CALCOLO_RITARDO_TRENO_ARCO);
		}
	}
	
	/**
	 * The caller only calls this for a train, day and pass with actual data, so dtc and rpass
	 * exist. The actual track is preferred, and the priority track from pt is used when none was
	 * recorded. The desired time passed on is the planned time plus the inherited delay. For
	 * example, planned arrival 5000, arrival difference 400 and previous departure difference 100
	 * give a new delay of 300 and a desired time of 5100.
	 */
	private void calcolaRitardoPerItinerariIncompatibili(IDTreno idTreno, Integer giornata, Integer passaggio) throws Exception
	{
		DatiRitardiTreno dtc = ct.getCircolatoTreno(idTreno);
		DatiRitardiPercorso rp =  dtc.getRitardiGiornata(giornata);
		if (rp == null)
			return;
		DatiRitardiPassaggio rpass = rp.getRitardiPassaggio(passaggio);
		DatiRitardiPassaggio rpassPrec = rp.getRitardiPassaggio(passaggio - 1);
		DatiPercorsoLocalita dpl = pt.getDatiPercorsoLocalitaPassaggioTreno(idTreno, passaggio);
		if (dpl == null)
			return;
		DatiPercorsoLocalita dplPrec = pt.getDatiPercorsoLocalitaPassaggioTreno(idTreno, passaggio - 1);
		int idLocalita = dpl.idLocalita;
		Integer idBinario = rpass.getIdBinarioStazione();
		if (idBinario == null)
			idBinario = pt.getIdBinarioStazionePrioritario(idTreno, idLocalita, rete);
				
		if (rpass.getDifferenzaArrivo() != null && dplPrec != null && dpl.oraArrivo != null)
		{			
			Integer nuovoRitardo = rpass.getDifferenzaArrivo() - Math.max(0, rpassPrec == null ? 0 : rpassPrec.getDifferenzaPartenza() == null ? 0 : rpassPrec.getDifferenzaPartenza());
			if (nuovoRitardo > 0 && dplPrec.datiPercorsoArco != null)
				calcolaRitardoPerItinerariIncompatibili(idTreno, passaggio, rete.getItinerario(idLocalita, dplPrec.datiPercorsoArco.idArco, idBinario), giornata, nuovoRitardo, dpl.oraArrivo + rpass.getDifferenzaArrivo() - nuovoRitardo, false);
		}
	
		if (rpass.getDifferenzaPartenza() != null)
		{
			Integer nuovoRitardo = rpass.getDifferenzaPartenza() - Math.max(0, rpass.getDifferenzaArrivo() == null ? 0 : rpass.getDifferenzaArrivo());
			if (nuovoRitardo > 0 && dpl.datiPercorsoArco != null && dpl.oraPartenza != null)
				calcolaRitardoPerItinerariIncompatibili(idTreno, passaggio, rete.getItinerario(idLocalita, dpl.datiPercorsoArco.idArco, idBinario), giornata, nuovoRitardo, dpl.oraPartenza + rpass.getDifferenzaPartenza() - nuovoRitardo, true);
		}
	}
	
	/**
	 * For each itinerary incompatible with the one used, the window starts before the desired time
	 * when a before-margin exists and extends over the new delay when an after-margin exists;
	 * otherwise only the desired instant is searched. Each occupation blocks from its start minus
	 * the margin to its start plus the margin plus soglia, clipped to the delay. For example,
	 * desired 1000, delay 200, an occupation starting at 1050 with a 60 s after-margin and soglia
	 * 30 give 1000 to 1140, so 140 s secondary and 60 s primary.
	 */
	private void calcolaRitardoPerItinerariIncompatibili(IDTreno idTreno, Integer passaggio, DatiItinerarioStazione itinerario, Integer giornata, Integer ritardo, Integer desiderato, boolean partenza) throws Exception
	{
		Map<DatiItinerarioStazione, Incompatibilita> mapIncompatibili = pt.getItinerariIncompatibili(itinerario);
		for (DatiItinerarioStazione itinerarioIncompatibile : mapIncompatibili.keySet())
		{
			Incompatibilita sepMin = mapIncompatibili.get(itinerarioIncompatibile);
			if (sepMin == null)
				continue;
			Integer startIncompatibile = desiderato;
			Integer endIncompatibile = desiderato;
			if (sepMin.getIncompatibilePrima() != null)
				startIncompatibile = desiderato - (Math.min(sepMin.getIncompatibilePrima(), separazioneMassima) - 1);
			if (sepMin.getIncompatibileDopo() != null)
			{
				endIncompatibile = desiderato + ritardo - 1;
			}
			List<OrarioTreno> listOt = ct.getCircolatoItinerario(itinerarioIncompatibile, giornata, startIncompatibile, endIncompatibile); 				
			for (OrarioTreno ot : listOt)
			{
				Integer separazione = Math.min(separazioneMassima, ot.getOrarioInizio() > desiderato ? sepMin.getIncompatibileDopo() == null ? 0 : sepMin.getIncompatibileDopo() : sepMin.getIncompatibilePrima() == null ? 0 : sepMin.getIncompatibilePrima());
				Integer rBeg = Math.max(desiderato, ot.getOrarioInizio() - separazione);
				Integer rEnd = Math.min(desiderato + ritardo, ot.getOrarioInizio() + separazione + soglia);
				Integer rs = rEnd - rBeg;
				if (rs > 0)
					gr.addRitardoPrimarioESecondario(idTreno, partenza, giornata, passaggio, rBeg, ritardo - rs, rs, ot.getIDTreno(), ot.getGiornataPartenza(), TipoCausaRitardo.RITARDO_INCOMPATIBILITA);
			}
		}
	}
	
	/**
	 * Blames delay gained before reaching a station track on trains occupying that track, or on
	 * trains standing at a stop in the same direction. It needs a previous pass and an arrival
	 * difference larger than both the previous departure difference and zero.
	 */
	private void calcolaRitardoPerTrenoSuBinarioStazione(IDTreno idTreno, Integer giornata, Integer passaggio) throws RitardiSecondariException
	{
		try
		{
			DatiRitardiTreno dtc = ct.getCircolatoTreno(idTreno);
			DatiRitardiPercorso rp =  dtc.getRitardiGiornate().get(giornata);
			DatiRitardiPassaggio rpass = rp.getRitardiPassaggio(passaggio);
			DatiRitardiPassaggio rpassPrec = rp.getRitardiPassaggio(passaggio - 1);
			if (rpass == null || rpassPrec == null)
				return;
			DatiPercorsoLocalita dpl = pt.getDatiPercorsoLocalitaPassaggioTreno(idTreno, passaggio);
			if (dpl == null)
				return;
			DatiPercorsoLocalita dplPrec = pt.getDatiPercorsoLocalitaPassaggioTreno(idTreno, passaggio - 1);
			if (dplPrec == null)
				return;
			if (rpassPrec.getDifferenzaPartenza() == null || rpass.getDifferenzaArrivo() == null || dpl.oraArrivo == null)
				return;
			if (rpassPrec.getDifferenzaPartenza() < rpass.getDifferenzaArrivo() && rpass.getDifferenzaArrivo() > 0)
			{
				Integer desiderato = dpl.oraArrivo + Math.max(0, rpassPrec.getDifferenzaPartenza());
				Integer circolato = dpl.oraArrivo + rpass.getDifferenzaArrivo();
				if (rete.isStazione(dpl.idLocalita))
				{				
					Integer idBinario = ct.getIdBinarioPassaggioTreno(idTreno, giornata, passaggio);
					List<OrarioTreno> treniSec = ct.getTreniSuBinarioTraOrari(idBinario, giornata, desiderato, circolato);
					for (OrarioTreno ot : treniSec)
					{
						// Skips this train itself and occupations with neither start nor end, so
						// the fill-in below always has one of the two.
						if (ot.getIDTreno().equals(idTreno) || (ot.getOrarioInizio() == null && ot.getOrarioFine() == null))
							continue;
						// adesso cerco la fermata del treno secondario a cui verificare il ritardo
						for (Integer pass : pt.getPassaggiLocalita(ot.getIDTreno(), dpl.idLocalita))
						{
							if (pass == null)
								continue;							
							DatiPercorsoLocalita dplSec = pt.getDatiPercorsoLocalitaPassaggioTreno(ot.getIDTreno(), pass);
							if (dplSec == null)
								continue;
							DatiRitardiPassaggio drp = ct.getRitardiPassaggioTrenoGiornata(ot.getIDTreno(), giornata, pass);
							// Keeps only the pass of the other train whose actual times, planned
							// plus difference, match this occupation.
							if (drp == null || (drp.getDifferenzaArrivo() != null && dplSec.oraArrivo != null && ot.getOrarioInizio() != null && (drp.getDifferenzaArrivo() + dplSec.oraArrivo != ot.getOrarioInizio())) || 
									(drp.getDifferenzaPartenza() != null && dplSec.oraPartenza != null && ot.getOrarioFine() != null && (drp.getDifferenzaPartenza() + dplSec.oraPartenza != ot.getOrarioFine())))
								continue;
							// verifico se i treni si sovrappongono. In caso, le circolazioni non potrebbero avvenire e passo oltre
							if (dplSec.oraArrivo != null && dplSec.oraPartenza != null && dpl.oraArrivo != null && dpl.oraPartenza != null)
							{
								// Passes whose planned times already overlap this train's planned
								// stay are not treated as a cause.
								if ((dplSec.oraArrivo >= dpl.oraArrivo && dplSec.oraArrivo <= dpl.oraPartenza) ||
										(dplSec.oraPartenza >= dpl.oraArrivo && dplSec.oraPartenza <= dpl.oraPartenza) ||
										(dplSec.oraArrivo <= dpl.oraArrivo && dplSec.oraPartenza >= dpl.oraPartenza))
									continue;
							}
							else if (dplSec.oraArrivo != null && dplSec.oraPartenza != null)
							{
								Integer orario = dpl.oraPartenza != null ? dpl.oraPartenza : dpl.oraArrivo;
								if (orario != null && dplSec.oraArrivo <= orario && dplSec.oraPartenza >= orario)
									continue;
							}
							else if (dpl.oraArrivo != null && dpl.oraPartenza != null)
							{
								Integer orario = dplSec.oraPartenza != null ? dplSec.oraPartenza : dplSec.oraArrivo;
								if (orario != null && dpl.oraArrivo <= orario && dpl.oraPartenza >= orario)
									continue;
							}
							else
								continue;
							
							DatiPercorsoLocalita dplSecSucc = pt.getDatiPercorsoLocalitaPassaggioTreno(ot.getIDTreno(), pass + 1);
							// Inside this branch the locality is a station, so this skip applies
							// when the other train heads next to this train's previous locality
							// and both adjacent edges are single-track.
							if (dplSecSucc != null && dplSecSucc.idLocalita == dplPrec.idLocalita && 
									(!rete.isStazione(dpl.idLocalita) || (dpl.datiPercorsoArco != null && dplPrec.datiPercorsoArco != null && rete.isArcoSempliceBinario(dpl.datiPercorsoArco.idArco) && rete.isArcoSempliceBinario(dplPrec.datiPercorsoArco.idArco))))
								continue;
							Integer otInizio = ot.getOrarioInizio() != null ? ot.getOrarioInizio() : ot.getOrarioFine() - occupazioneBinarioStazioneStandard;
							Integer otFine = ot.getOrarioFine() != null ? ot.getOrarioFine() : ot.getOrarioInizio() + occupazioneBinarioStazioneStandard;
							Integer posizione = Math.max(desiderato, otInizio);
							Integer nuovoRitardo = rpass.getDifferenzaArrivo() - Math.max(rpassPrec.getDifferenzaPartenza(), 0);
							// The overlap of the other occupation with this train's late span,
							// plus soglia and the standard occupation, capped at the new delay.
							// For example, desired 1000, actual 1400, an occupation from 900 to
							// 1100, soglia 30, occupation 120 and a new delay of 400 give 250
							// secondary and 150 primary.
							Integer ritardoSecondario = Math.min(circolato, otFine) - posizione;
							if (ritardoSecondario <= 0)
								continue;
							ritardoSecondario += soglia + occupazioneBinarioStazioneStandard;
							if (ritardoSecondario > nuovoRitardo)
								ritardoSecondario = nuovoRitardo;
							Integer ritardoPrimario = nuovoRitardo - ritardoSecondario;
							gr.addRitardoPrimarioESecondario(idTreno, false, giornata, passaggio, posizione, ritardoPrimario, ritardoSecondario, ot.getIDTreno(), ot.getGiornataPartenza(), TipoCausaRitardo.RITARDO_BINARIO);
						}
					}
				}
				else if (rete.isFermata(dpl.idLocalita))
				{
					DatiPercorsoLocalita dplSucc = pt.getDatiPercorsoLocalitaPassaggioTreno(idTreno, passaggio + 1);
					if (dplSucc != null)
					{
						// At a stop, trains heading from the same previous locality to the same
						// next one are searched from the desired time minus the standard
						// occupation. Only soglia is added to their overlap.
						List<OrarioTreno> listaTreni = ct.getTreniInFermataInDirezioneTraOrari(dpl.idLocalita, dplPrec.idLocalita, dplSucc.idLocalita, giornata, desiderato - occupazioneBinarioStazioneStandard, circolato);
						for (OrarioTreno ot : listaTreni)
						{
							if (ot.getIDTreno().equals(idTreno))
								continue;
							Integer posizione = Math.max(desiderato, ot.getOrarioInizio());
							Integer nuovoRitardo = rpass.getDifferenzaArrivo() - Math.max(rpassPrec.getDifferenzaPartenza(), 0);
							Integer ritardoSecondario = Math.min(circolato, ot.getOrarioFine()) - posizione;
							if (ritardoSecondario <= 0)
								continue;
							ritardoSecondario += soglia;
							if (ritardoSecondario > nuovoRitardo)
								ritardoSecondario = nuovoRitardo;
							int ritardoPrimario = nuovoRitardo - ritardoSecondario;
							gr.addRitardoPrimarioESecondario(idTreno, false, giornata, passaggio, posizione, ritardoPrimario, ritardoSecondario, ot.getIDTreno(), ot.getGiornataPartenza(), TipoCausaRitardo.RITARDO_BINARIO);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any failure becomes a RitardiSecondariException with the station-track code and
			// nothing is printed.
			throw new RitardiSecondariException(RitardiSecondariExceptionCode.CALCOLO_RITARDO_BINARIO_STAZIONE);
		}
	}
	
	/**
	 * Only trains whose first locality is in the station set are examined. For a cancelled train,
	 * each connecting train is checked on the same day. A fully or partially cancelled connecting
	 * train is recorded as such. Otherwise the departure delay the connection would have forced is
	 * computed as in the connection method, and recorded only if positive. A train with no
	 * connecting trains records nothing.
	 */
	private void calcolaCancellazioniPerRitardiSecondari(Set<IDTreno> treni, Set<Integer> stazioni) throws RitardiSecondariException
	{
		try
		{
			for (IDTreno idt : treni)
			{
				if (!stazioni.contains(pt.getIDLocalitaDaPassaggioTreno(idt, 1)))
					continue;
				for (Integer giornata : giornateCalcolate)
				{				
					for (TrenoCorrispondente tc : pt.getTreniCorrispondenti(idt))
					{
						if (ct.isTrenoCancellato(idt, giornata))
						{
							if (ct.isTrenoCancellato(tc.getIDTreno(), giornata))
								gr.addCancellazioneTrenoPrecedente(idt, giornata);
							else if (ct.isTrenoParzialmenteCancellato(tc.getIDTreno(), giornata))
								gr.addCancellazioneParzialeTrenoPrecedente(idt, giornata);
							else
							{
								DatiRitardiPassaggio ritPrec = ct.getRitardiPassaggioTrenoGiornata(tc.getIDTreno(), giornata, pt.getNPassaggi(tc.getIDTreno()));						
								if (ritPrec == null || ritPrec.getDifferenzaArrivo() == null)
									continue;
								Integer arrivoPrecPianificato = pt.getOrarioArrivoADestinazione(tc.getIDTreno());
								if (arrivoPrecPianificato == null)
									continue;
								Integer arrivoPrecedente = arrivoPrecPianificato;
								if (pt.getOrarioPartenza(idt) == null)
									continue;
								// Same day wrap as in the connection calculation: a planned arrival
								// after the planned departure is moved back by 86400 s before the
								// delay is added, so the two times are comparable.
								if (arrivoPrecedente > pt.getOrarioPartenza(idt))
									arrivoPrecedente -= 24 * 60 * 60;
								arrivoPrecedente += ritPrec.getDifferenzaArrivo();
								// For example, a connecting arrival of 35400 delayed 600, a
								// connection time of 300 and soglia 60 give 36360; against a
								// planned departure of 36000 the recorded delay is 360.
								Integer primaPartenzaPossibile = arrivoPrecedente + tc.getTempoInversione(tempoInversioneMinimoDefault) + soglia;
								Integer rs = primaPartenzaPossibile - pt.getOrarioPartenza(idt);
								if (rs > 0)
									gr.addCancellazioneTreno(idt, giornata, rs);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			throw new RitardiSecondariException(RitardiSecondariExceptionCode.CALCOLO_CANCELLAZIONI);
		}
	}

	public Map<IDTreno, DatiRitardiSecondariTreno> getRitardi()
	{
		return gr.getRitardi();
	}
	
	/**
	 * Prints one tab-separated row per cancelled train, day and connecting train, repeating the
	 * day's secondary delay for each connecting train.
	 */
	public void visualizzaTreniCancellati()
	{
		System.out.println("idT\tTN\tgg\tsec cnc\tidT sec\tNT sec\trs");
		for (IDTreno idt : gr.getCancellazioniTreni().keySet())
		{
			RitardiSecondariTreniCancellati rstc = gr.getCancellazioniTreni().get(idt);
			for (Integer gg : rstc.getGiornate())
			{
				for (TrenoCorrispondente tc : pt.getTreniCorrispondenti(idt))
					System.out.println(idt.getIDTreno() + "\t" + pt.getNumeroTreno(idt) + "\t" + gg + "\t" + rstc.getPrecedenteCancellato(gg) + "\t" + tc.getIDTreno().getIDTreno() + "\t" + pt.getNumeroTreno(tc.getIDTreno()) + "\t" + rstc.getRitardoSecondario(gg));
			}
		}
	}
	
	/**
	 * Prints, for each train known to ct with results and each calculated day, every departure and
	 * then every arrival pass whose secondary delay is positive. Each row ends with the
	 * contributing trains, keys, amounts and causes. If ct.getIDTreni throws, only the header is
	 * printed.
	 */
	public void visualizzaRitardiSecondari(Integer idTipoCodice)
	{
		System.out.println("idT\tTN\tgg\tpass\tstaz\tp/a\tpos\tRP\tRS\tTS");
		Set<IDTreno> idTreniSet;
		try
		{
			idTreniSet = ct.getIDTreni();
		} catch (Exception e)
		{
			return;
		}
		for (IDTreno idt : idTreniSet)
		{
			DatiRitardiSecondariTreno rt = gr.getRitardiTreno(idt);
			if (rt == null)
				continue;
			for (Integer gg : giornateCalcolate)
			{
				Map<Integer, RitardiSecondariPassaggio> ritardiPartenza = rt.getRitardiSecondari(true, gg);
				Map<Integer, RitardiSecondariPassaggio> ritardiArrivo = rt.getRitardiSecondari(false, gg);
				
				for (Integer passaggio : ritardiPartenza.keySet())
					if (ritardiPartenza.get(passaggio).getRitardoSecondario() > 0)
					{
						String listaSecondari = "";
						for (Integer p : ritardiPartenza.get(passaggio).getRitardiSecondari().keySet())
						{
							for (RitardoSecondario rs : ritardiPartenza.get(passaggio).getRitardiSecondari().get(p))
								listaSecondari += "\tSEC: " + rs.idTrenoSecondario + " (TN:" + pt.getNumeroTreno(rs.idTrenoSecondario) + "), " + p + ", " + rs.ritardoSecondario + ", " + rs.causaRitardo;
						}
						System.out.println(idt.getIDTreno() + "\t" + pt.getNumeroTreno(idt) + "\t" + gg + "\t" + passaggio + "\t" + pt.getNomeStazioneDaPassaggioTreno(idt, passaggio, idTipoCodice) + "\tpart\t" + (ritardiPartenza.get(passaggio).getPosizione() == null ? "NULL" : ritardiPartenza.get(passaggio).getPosizione()) + "\t" + ritardiPartenza.get(passaggio).getRitardoPrimario() + "\t" + ritardiPartenza.get(passaggio).getRitardoSecondario() + listaSecondari);
					}
				for (Integer passaggio : ritardiArrivo.keySet())
					if (ritardiArrivo.get(passaggio).getRitardoSecondario() > 0)
					{
						String listaSecondari = "";
						for (Integer p : ritardiArrivo.get(passaggio).getRitardiSecondari().keySet())
						{
							for (RitardoSecondario rs : ritardiArrivo.get(passaggio).getRitardiSecondari().get(p))
								listaSecondari += "\tSEC: " + rs.idTrenoSecondario + " (TN:" + pt.getNumeroTreno(rs.idTrenoSecondario) + "), " + p + ", " + rs.ritardoSecondario + ", " + rs.causaRitardo;
						}						
						System.out.println(idt.getIDTreno() + "\t" + pt.getNumeroTreno(idt) + "\t" + gg + "\t" + passaggio + "\t" + pt.getNomeStazioneDaPassaggioTreno(idt, passaggio, idTipoCodice) + "\tarr\t" + (ritardiArrivo.get(passaggio).getPosizione() == null ? "NULL" : ritardiArrivo.get(passaggio).getPosizione()) + "\t" + ritardiArrivo.get(passaggio).getRitardoPrimario() + "\t" + ritardiArrivo.get(passaggio).getRitardoSecondario() + listaSecondari);
					}
			}
		}
	}
	
	/**
	 * Writes the accumulated results for the given trains and calculated days, using the
	 * connection and scenario id of the TrenoBase.
	 */
	private void memorizzaRitardiSecondari(Collection<IDTreno> treni) throws SQLException
	{
		DBConnector dbConn = new DBConnector(tb.trenoMain.connection, tb.datiScenario.idScenario);
		dbConn.memorizzaRitardiSecondari(gr, treni, giornateCalcolate);
	}
	
	/**
	 * Strict overlap: intervals that only touch do not overlap; for example 100–200 and 200–300
	 * give max 200 < min 200, which is false.
	 */
	private boolean isOrariOverlapping(int inizio1, int fine1, int inizio2, int fine2)
	{
		return Math.max(inizio1, inizio2) < Math.min(fine1, fine2);
	}
}
