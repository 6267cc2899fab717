/*
 * Finds the localities where pairs of trains from a comma-separated list of train numbers meet,
 * and hands the filtered result to a LocalizzazioneConnectionsTM. A meeting is a shared stop whose
 * previous stops carry different arcs while the shared stop carries the same arc for both trains.
 * run() resolves the numbers, and rilevaConnections compares every ordered pair through
 * rilevaConnection. run() then keeps only the smallest delay per first train and locality, then
 * per locality and second train, and drops rows over taglioCode or failing the priority test.
 * Routes and categories are cached in two maps during the pair loop, and the final rows reach the
 * table model on the Swing event thread.
 */
package com.cymelia.ot;

import com.cymelia.fondamentali.ParserLog;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiPercorsoLocalita;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.SwingUtilities;

/**
 * Questa classe effettua il calcolo delle connections a partire dalle interfacciaOrario<br>
 * N.B. quando in un treno partono 2 connections, queste vengono riportate solo per quella che ritarda di meno
 */
public class LocalizzazioneConnectionsWorker extends Thread
{
	private ParserLog log;
	/**
	 * Train numbers separated by commas; blanks around each number are trimmed in run().
	 */
	private String stringaTreni;
	
	private DBConnector con;
	private InterfacciaOrario interfacciaOrario;
	/**
	 * Code type id, used here only to pass on to the table model together with the result.
	 */
	private int idTipoCodice;
	/**
	 * Upper bound on delta: a connection whose delta exceeds it is dropped in run().
	 */
	private int taglioCode;
	/**
	 * Route of each train, fetched once from interfacciaOrario and reused for every pair that
	 * train is part of.
	 */
	private Map<IDTreno, List<DatiPercorsoLocalita> > percorsiTreni;
	private LocalizzazioneConnectionsTM localizzazioneConnectionsTM;
	/**
	 * Category of each train, cached the same way by the departure check in rilevaConnection.
	 */
	private Map<IDTreno, Integer> mapClassificaTreni;
	/**
	 * Priority of each category id; every category of a connection within taglioCode must be
	 * present, since run() unboxes the lookup.
	 */
	private Map<Integer, Integer> mapPrioritaTreni;
	/**
	 * Localities that count: a shared stop outside this map yields no connection. The map is also
	 * forwarded to the table model.
	 */
	private Map<Integer, DatiLocalitaFileSimulazione> mapDLZS;
	/**
	 * Chooses the priority test in run(): a tie in priority passes when true and is dropped when
	 * false.
	 */
	private boolean stessaCategoria;

	/**
	 * Only stores its arguments and creates the two caches; all work happens in run() on the
	 * worker thread.
	 */
	public LocalizzazioneConnectionsWorker(String stringaTreni, DBConnector con, LocalizzazioneConnectionsTM localizzazioneConnectionsTM, Map<Integer, Integer> mapPrioritaTreni, ParserLog log, int taglioCode, boolean stessaCategoria, int idTipoCodice, InterfacciaOrario interfacciaOrario, Map<Integer, DatiLocalitaFileSimulazione> mapDLZS)
	{
		this.interfacciaOrario = interfacciaOrario;
		this.mapDLZS = mapDLZS;
		this.log = log;
		this.stringaTreni = stringaTreni;
		this.con = con;
		this.idTipoCodice = idTipoCodice;
		this.taglioCode = taglioCode;
		this.localizzazioneConnectionsTM = localizzazioneConnectionsTM;
		percorsiTreni = new HashMap<IDTreno, List<DatiPercorsoLocalita>>();
		mapClassificaTreni = new HashMap<IDTreno, Integer>();
		this.mapPrioritaTreni = mapPrioritaTreni;
		this.stessaCategoria = stessaCategoria;
	}
	
	@Override
	public void run()
	{
		// Duplicates are logged and kept once, so each train enters the pair loop a single time;
		// unknown numbers are logged and skipped.
		List<IDTreno> listaTreni = new LinkedList<IDTreno>();
		String[] treni = stringaTreni.split(",");
		for(int x = 0; x < treni.length; x++)
		{
			String numeroTreno = treni[x].trim();
			IDTreno idTreno = interfacciaOrario.getTreni().getIDTrenoDaNumero(numeroTreno);
			if(idTreno != null)
			{
				if(listaTreni.contains(idTreno))
					log.addEvent("Treno duplicato "+numeroTreno);
				else
					listaTreni.add(idTreno);
			}else 
				log.addEvent("Non conosco il treno "+numeroTreno);
		}
		// Raw connections, both from departure times and from arrival times, before any reduction.
		Set<LocalizzazioneConnectionsReport> setConnections = rilevaConnections(listaTreni);
		
		// First reduction: for each first train and locality, keep the connection with the
		// smallest delta. For example, train A at locality 5 with delta 300 to B and 120 to C
		// keeps only the one to C.
		Map<IDTreno, Map<Integer, LocalizzazioneConnectionsReport>> mapConnections1 = new HashMap<IDTreno, Map<Integer, LocalizzazioneConnectionsReport>>();
		Iterator<LocalizzazioneConnectionsReport> iConnections = setConnections.iterator();
		while(iConnections.hasNext())
		{
			LocalizzazioneConnectionsReport conn = iConnections.next();
			Map<Integer, LocalizzazioneConnectionsReport> map1 = mapConnections1.get(conn.idTreno1);
			if(map1 == null)
			{
				map1 = new HashMap<Integer, LocalizzazioneConnectionsReport>();
				mapConnections1.put(conn.idTreno1, map1);
			}
			LocalizzazioneConnectionsReport lcr = map1.get(conn.idLocalita);
			if(lcr != null)
			{
				if(lcr.delta > conn.delta)
					map1.put(conn.idLocalita, conn);
			}else
				map1.put(conn.idLocalita, conn);
		}
		// Flattens the first reduction back into a set so it can be regrouped by a different key.
		Set<LocalizzazioneConnectionsReport> setConnections1 = new HashSet<LocalizzazioneConnectionsReport>();
		Iterator<Map<Integer, LocalizzazioneConnectionsReport>> iMLCR = mapConnections1.values().iterator();
		while(iMLCR.hasNext())
		{
			Map<Integer, LocalizzazioneConnectionsReport> mlcr = iMLCR.next();
			Iterator<LocalizzazioneConnectionsReport> iLCR = mlcr.values().iterator();
			while(iLCR.hasNext())
			{
				LocalizzazioneConnectionsReport lcr = iLCR.next();
				setConnections1.add(lcr);
			}
		}
		
		// Second reduction over the survivors: for each locality and second train, keep the
		// smallest delta, so a second train is reported with only one first train per locality.
		Map<Integer, Map<IDTreno, LocalizzazioneConnectionsReport>> mapConnections2 = new HashMap<Integer, Map<IDTreno, LocalizzazioneConnectionsReport>>();
		iConnections = setConnections1.iterator();
		while(iConnections.hasNext())
		{
			LocalizzazioneConnectionsReport conn = iConnections.next();
			Map<IDTreno, LocalizzazioneConnectionsReport> map1 = mapConnections2.get(conn.idLocalita);
			if(map1 == null)
			{
				map1 = new HashMap<IDTreno, LocalizzazioneConnectionsReport>();
				mapConnections2.put(conn.idLocalita, map1);
			}
			LocalizzazioneConnectionsReport lcr = map1.get(conn.idTreno2);
			if(lcr != null)
			{
				if(lcr.delta > conn.delta)
					map1.put(conn.idTreno2, conn);
			}else
				map1.put(conn.idTreno2, conn);
		}
		Vector<LocalizzazioneConnectionsReport> vectorConnections = new Vector<LocalizzazioneConnectionsReport>();
		
		Iterator<Map<IDTreno, LocalizzazioneConnectionsReport>> ii = mapConnections2.values().iterator();
		while(ii.hasNext())
		{
			Map<IDTreno, LocalizzazioneConnectionsReport> mlcr = ii.next();
			Iterator<LocalizzazioneConnectionsReport> iLCR = mlcr.values().iterator();
			while(iLCR.hasNext())
			{
				LocalizzazioneConnectionsReport lcr = iLCR.next();
				vectorConnections.add(lcr);
			}
		}
		// Final filter: a delta above taglioCode is dropped. Otherwise the priority values of the
		// two categories decide: with stessaCategoria a tie passes, without it only a strictly
		// lower value for the first train passes. For example, priorities 2 and 2 are kept only
		// when stessaCategoria is true.
		Iterator<LocalizzazioneConnectionsReport> iLCR = vectorConnections.iterator();
		List<LocalizzazioneConnectionsReport> daTagliare = new LinkedList<LocalizzazioneConnectionsReport>();
		while(iLCR.hasNext())
		{
			LocalizzazioneConnectionsReport lcr = iLCR.next();
			if(lcr.delta > taglioCode)
				daTagliare.add(lcr);
			else
			{
				if(stessaCategoria)
				{
					if(mapPrioritaTreni.get(lcr.idClassifica1) > mapPrioritaTreni.get(lcr.idClassifica2))
						daTagliare.add(lcr);
				}else
				{
					if(mapPrioritaTreni.get(lcr.idClassifica1) >= mapPrioritaTreni.get(lcr.idClassifica2))
						daTagliare.add(lcr);
				}
				
			}
		}
		// Removal happens after the loop because removing from the Vector while its iterator is in
		// use would throw a ConcurrentModificationException.
		vectorConnections.removeAll(daTagliare);
		// The table model is updated on the Swing event thread, because Swing components and their
		// models are meant to be touched only there.
		SwingUtilities.invokeLater(() -> localizzazioneConnectionsTM.setReport(vectorConnections, idTipoCodice, mapDLZS));
	}
	
	/**
	 * Compares every ordered pair of list entries that are not the same object, so A with B and B
	 * with A both run. Because rilevaConnection keeps only positive deltas, the first train of
	 * each kept report is the one that passes earlier. log.finish() is called once, after all
	 * pairs.
	 */
	private Set<LocalizzazioneConnectionsReport> rilevaConnections(List<IDTreno> listaTreni1)
	{
		Set<LocalizzazioneConnectionsReport> setConnections = new HashSet<LocalizzazioneConnectionsReport>();
		List<IDTreno> listaTreni2 = new LinkedList<IDTreno>(listaTreni1);
		Iterator<IDTreno> iInt1 = listaTreni1.iterator(); 
		while(iInt1.hasNext())
		{
			IDTreno idTreno1 = iInt1.next();
			 Iterator<IDTreno> iInt2 = listaTreni2.iterator(); 
			 while(iInt2.hasNext())
			 {
				 IDTreno idTreno2 = iInt2.next();
				 if(idTreno1 != idTreno2)
				 {
						setConnections.addAll(rilevaConnection(idTreno1, idTreno2, mapDLZS.values()));
				 }
			 }
		}
		log.finish();
		
		return setConnections;
	}
	
	/**
	 * Scans every stop of route 1 against every stop of route 2. At a shared locality in cDLZS, it
	 * builds a report when the recorded previous arcs differ and the current stops carry the same
	 * arc. delta is the second train's time minus the first's, e.g. 36300 - 36000 = 300, and is
	 * kept only when positive.
	 */
	private Set<LocalizzazioneConnectionsReport> rilevaConnection(IDTreno idTreno1, IDTreno idTreno2, Collection<DatiLocalitaFileSimulazione> cDLZS)
	{
		Set<LocalizzazioneConnectionsReport> setConnections = new HashSet<LocalizzazioneConnectionsReport>();
		List<DatiPercorsoLocalita> percorso1 = percorsiTreni.get(idTreno1);
		if(percorso1 == null)
		{
			percorso1 = interfacciaOrario.getTreni().getPercorso(idTreno1);
			percorsiTreni.put(idTreno1, percorso1);
		}
		List<DatiPercorsoLocalita> percorso2 = percorsiTreni.get(idTreno2);
		if(percorso2 == null)
		{
			percorso2 = interfacciaOrario.getTreni().getPercorso(idTreno2);
			percorsiTreni.put(idTreno2, percorso2);
		}
		// Arc of the stop scanned just before, one per route. While either is null, unboxing it
		// throws inside the try and that locality is skipped.
		Integer idArco1Precedente = null;
		Integer idArco2Precedente = null;
		Iterator<DatiPercorsoLocalita> iDPL1 = percorso1.iterator();
		while(iDPL1.hasNext())
		{
			DatiPercorsoLocalita dpl1 = iDPL1.next();
			Iterator<DatiPercorsoLocalita> iDPL2 = percorso2.iterator();
			while(iDPL2.hasNext())
			{
				DatiPercorsoLocalita dpl2 = iDPL2.next();
				// Localities are compared by id; the inner test then checks that this id is one of
				// the localities of interest.
				if(dpl1.idLocalita == dpl2.idLocalita)
				{
					//Verifico che la località sia nel gruppo di quelle che mi interessano
					boolean trovato = false;
					// Linear search that stops at the first locality of interest with the same id.
					Iterator<DatiLocalitaFileSimulazione> iDLZS = cDLZS.iterator();
					while(iDLZS.hasNext() && !trovato)
					{
						int idLoc = iDLZS.next().idLocalita;
						if(idLoc == dpl1.idLocalita)
						{
							trovato = true;
						}
					}
					if(trovato)
					{
						try
						{
							//Verifico che siano sullo stesso arco
							if(idArco1Precedente.intValue() != idArco2Precedente.intValue())
							{
								if(dpl1.datiPercorsoArco.idArco == dpl2.datiPercorsoArco.idArco)
								{
									LocalizzazioneConnectionsReport lcr = new LocalizzazioneConnectionsReport();
									lcr.idTreno1 = idTreno1;
									lcr.idTreno2 = idTreno2;
									lcr.idLocalita = dpl1.idLocalita;
									lcr.delta = dpl2.oraPartenza - dpl1.oraPartenza;
									
									// Category lookups go through mapClassificaTreni, so each
									// train is asked of interfacciaOrario once across all pairs.
									Integer class1 = mapClassificaTreni.get(idTreno1);
									if(class1 == null)
									{
										class1 = interfacciaOrario.getTreni().getCategoriaTreno(idTreno1);
										mapClassificaTreni.put(idTreno1, class1);
									}
									lcr.idClassifica1 = class1;
									
									Integer class2 = mapClassificaTreni.get(idTreno2);
									if(class2 == null)
									{
										class2 = interfacciaOrario.getTreni().getCategoriaTreno(idTreno2);
										mapClassificaTreni.put(idTreno2, class2);
									}
									lcr.idClassifica2 = class2;
									
									if(lcr.delta > 0)
										setConnections.add(lcr);
								}
							}
						}catch (NullPointerException e)
						{
						}
					}
					// The same check on arrival times, at the localities of the group as well; the
					// report carries the categories that the priority filter of run() reads.
					if(trovato)
					try
					{
						//Verifico che siano sullo stesso arco, confrontando gli orari di arrivo
						if(idArco1Precedente.intValue() != idArco2Precedente.intValue())
						{
							if(dpl1.datiPercorsoArco.idArco == dpl2.datiPercorsoArco.idArco)
							{
								LocalizzazioneConnectionsReport lcr = new LocalizzazioneConnectionsReport();
								lcr.idTreno1 = idTreno1;
								lcr.idTreno2 = idTreno2;
								lcr.idLocalita = dpl1.idLocalita;
								// Same comparison on arrival times. This block reads the
								// categories straight from interfacciaOrario instead of the cache.
								lcr.delta = dpl2.oraArrivo - dpl1.oraArrivo;
								lcr.idClassifica1 = interfacciaOrario.getTreni().getCategoriaTreno(idTreno1);
								lcr.idClassifica2 = interfacciaOrario.getTreni().getCategoriaTreno(idTreno2);
								
								if(lcr.delta > 0)
									setConnections.add(lcr);
							}
						}
					}catch (NullPointerException e)
					{
					}
				}
				// Recorded after the stop is compared, so at the next stop it holds the previous
				// arc; a stop without an arc resets it to null.
				if(dpl2.datiPercorsoArco != null)
					idArco2Precedente = (Integer)dpl2.datiPercorsoArco.idArco;
				else 
					idArco2Precedente = null;
			}
			// Same bookkeeping for route 1, done once per outer stop after the whole of route 2
			// has been scanned.
			if(dpl1.datiPercorsoArco != null)
				idArco1Precedente = (Integer)dpl1.datiPercorsoArco.idArco;
			else
				idArco1Precedente = null;
		}
		return setConnections;
	}

}
