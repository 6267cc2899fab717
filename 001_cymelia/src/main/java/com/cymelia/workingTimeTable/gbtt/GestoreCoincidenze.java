package com.cymelia.workingTimeTable.gbtt;

import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.TipoPassaggio;
import com.cymelia.workingTimeTable.LocalitaTipo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Determina e gestisce le migliori coincidenze in arrivo o in partenza per un treno in una data localit
 */
public class GestoreCoincidenze
{
	/** Map con chiave l'id del treno e come valore le coincidenze ad esso relative */
	private Map<IDTreno, CoincidenzeTreno> coincidenze;
	/** Interfaccia verso il motore orario */
	private InterfacciaOrario io;
	/** Specifica se deve essere usato l'orario di Working in caso manchi quello di Pubblicato */
	private boolean usaWorkingSePubblicatoMancante;
	
	/** Ora (dall'inizio della giornata) oltre la quale le coincidenze vengono scartate */
	private static final int ORA_LIMITE = 26; 
	
	/** Costruttore
	 * @param interfacciaOrario Interfaccia verso il motore orario
	 * @param usaWorkingSePubblicatoMancante Specifica se usare l'orario di Working se manca quello di Pubblicato
	 */
	public GestoreCoincidenze(InterfacciaOrario interfacciaOrario, boolean usaWorkingSePubblicatoMancante)
	{
		// The cache starts empty; entries are added only by creaCoincidenze, and
		// calcolaCoincidenza reads them back before searching.
		coincidenze = new HashMap<IDTreno, CoincidenzeTreno>();
		io = interfacciaOrario;
		this.usaWorkingSePubblicatoMancante = usaWorkingSePubblicatoMancante;
	}
	
	/** Ritorna la coincidenza gia' memorizzata per il treno specificato, rispettivamente per la partenza
	 * e l'arrivo
	 * @param idTreno L'ID del treno di cui cercare le coincidenze
	 * @param idLocalitaCoincidenza L'ID della localita' per cui calcolare la coincidenza
	 * @param partenza true se si vuole la coincidenza di partenza, false se di arrivo
	 * @return Un'oggetto Coincidenza con l'orario della coincidenza stessa e l'idTreno, se trovata. Null altrimenti.
	 */
	public Coincidenza getCoincidenza(IDTreno idTreno, int idLocalitaCoincidenza, boolean partenza)
	{
		if (!coincidenze.containsKey(idTreno))
			return null;
		
		CoincidenzeTreno ct = coincidenze.get(idTreno);
		
		return ct.getCoincidenza(idLocalitaCoincidenza, partenza);
	}
	
	/** Calcola e ritorna la coincidenza piu' prossima (successiva o precedente).
	 * Utilizza i dati relativi ai treni disponibili in io per la ricerca.
	 * Le coincidenze con orario oltre ORA_LIMITE vengono scartate.
	 * @param idTreno L'ID del treno di cui cercare le coincidenze
	 * @param passaggio Il passaggio del treno in esame
	 * @param idLocalitaCoincidenza L'ID della localita' per cui calcolare la coincidenza
	 * @param partenza true se si vuole la coincidenza di partenza, false se di arrivo
	 * @return Un'oggetto Coincidenza con l'orario della coincidenza stessa e l'idTreno, se trovata. Null altrimenti.
	 */
	private Coincidenza calcolaCoincidenza(IDTreno idTreno, int passaggio, int idLocalitaCoincidenza, boolean partenza)
	{
		if (idTreno == null)
			return null;
		
		// A stored connection for the same train, location and direction short-circuits the full
		// scan of every train.
		Coincidenza coincidenzaTentativa = getCoincidenza(idTreno, idLocalitaCoincidenza, partenza);
		if (coincidenzaTentativa != null)
			return coincidenzaTentativa;
		
		Integer orarioCoincidenzaCandidatoAltraStazione = null;
		Integer orarioCoincidenzaCandidatoInStazione = null;
		IDTreno idTrenoCoincidenteCandidato = null;
		
		List<DatiPercorsoLocalita> dplList = io.getTreni().getPercorso(idTreno);
		Integer orarioTreno = null;
		Integer idLocalita = null;
		for (DatiPercorsoLocalita dpl : dplList)
		{
			if (dpl.passaggio == passaggio)
			{
				orarioTreno = ColonneManager.getOrarioPubblicato(dpl, partenza, usaWorkingSePubblicatoMancante);
				idLocalita = dpl.idLocalita;
				break;
			}
		}
		// If no stop of the train has the given passage number, or it has no published time, there
		// is nothing to compare against.
		if (orarioTreno == null || idLocalita == null)
			return null;
		
		// Assumo che non possa ripassare per la stessa stazione!!!
		Integer idStazioneOrigine = partenza ? idLocalitaCoincidenza : idLocalita;
		Integer idStazioneDestinazione = !partenza ? idLocalitaCoincidenza : idLocalita;
		
		for (IDTreno idt : io.getTreni().getListaIDTreni())
		{
			Integer orarioCoincidenzaAltraStazione = null;
			Integer orarioCoincidenzaInStazione = null;
			boolean origineTrovata = false;
			boolean arrivoTrovato = false;
			// A train counts only if it leaves the origin with a departure time and later reaches
			// the destination with an arrival time; a destination seen before the origin is
			// ignored.
			for (DatiPercorsoLocalita dpl : io.getTreni().getPercorso(idt))
			{
				if (!origineTrovata)
				{
					if (idStazioneOrigine.equals(dpl.idLocalita))
					{
						if (partenza)
						{
							orarioCoincidenzaAltraStazione = ColonneManager.getOrarioPubblicato(dpl, true, usaWorkingSePubblicatoMancante);
							if (orarioCoincidenzaAltraStazione != null)
								origineTrovata = true;
						} else
						{
							orarioCoincidenzaInStazione = ColonneManager.getOrarioPubblicato(dpl, true, usaWorkingSePubblicatoMancante);
							if (orarioCoincidenzaInStazione != null)
								origineTrovata = true;
						}
					}
				} else
				{
					if (idStazioneDestinazione.equals(dpl.idLocalita))
					{
						if (partenza)
						{
							orarioCoincidenzaInStazione = ColonneManager.getOrarioPubblicato(dpl, false, usaWorkingSePubblicatoMancante);
							// An arrival without a time does not end the scan, so a later stop at
							// the same location can still match.
							if (orarioCoincidenzaInStazione == null)
								continue;
							else
								arrivoTrovato = true;
						} else
						{
							orarioCoincidenzaAltraStazione = ColonneManager.getOrarioPubblicato(dpl, false, usaWorkingSePubblicatoMancante);
							if (orarioCoincidenzaAltraStazione == null)
								continue;
							else
								arrivoTrovato = true;
						}
						break;
					}
				}
			}
			
			if (arrivoTrovato)
			{
				// The first usable train becomes the candidate only if it meets this train at the
				// right side of its time: arriving before a departure, leaving after an arrival.
				if (orarioCoincidenzaCandidatoInStazione == null)
				{
					if (partenza)
					{
						if (orarioCoincidenzaInStazione < orarioTreno)
						{
							orarioCoincidenzaCandidatoInStazione = orarioCoincidenzaInStazione;
							orarioCoincidenzaCandidatoAltraStazione = orarioCoincidenzaAltraStazione;
							idTrenoCoincidenteCandidato = idt;
						}
						
					} else if (orarioCoincidenzaInStazione > orarioTreno)
					{
						orarioCoincidenzaCandidatoInStazione = orarioCoincidenzaInStazione;
						orarioCoincidenzaCandidatoAltraStazione = orarioCoincidenzaAltraStazione;
						idTrenoCoincidenteCandidato = idt;
					}
					
				} else
				{
					if (partenza)
					{
						if (orarioCoincidenzaInStazione < orarioTreno)
						{
							// Among valid trains, departures keep the one leaving the other
							// station latest, arrivals the one reaching it earliest, so the wait
							// is the shortest.
							if (orarioCoincidenzaAltraStazione > orarioCoincidenzaCandidatoAltraStazione)
							{
								orarioCoincidenzaCandidatoInStazione = orarioCoincidenzaInStazione;
								orarioCoincidenzaCandidatoAltraStazione = orarioCoincidenzaAltraStazione;
								idTrenoCoincidenteCandidato = idt;
							}
						}
						
					} else if (orarioCoincidenzaInStazione > orarioTreno)
					{
						if (orarioCoincidenzaAltraStazione < orarioCoincidenzaCandidatoAltraStazione)
						{
							orarioCoincidenzaCandidatoInStazione = orarioCoincidenzaInStazione;
							orarioCoincidenzaCandidatoAltraStazione = orarioCoincidenzaAltraStazione;
							idTrenoCoincidenteCandidato = idt;
						}
					}
				}
			}
		}
		
		if (orarioCoincidenzaCandidatoAltraStazione == null)
			return null;
		
		// Times are seconds from the start of the day; with ORA_LIMITE at 26 the cutoff is 93600,
		// so a connection at 26:00 or later is dropped.
		if (orarioCoincidenzaCandidatoAltraStazione >= ORA_LIMITE*3600)
			return null;
		
		return new Coincidenza(orarioCoincidenzaCandidatoAltraStazione, idTrenoCoincidenteCandidato);
	}
	
	/** Ritorna il valore di localita' a cui cercare le coincidenze.
	 * Per una riga di arrivo ritorna l'ultima localita' precedente in cui il treno ferma (fermata non di servizio);
	 * per le altre righe ritorna la prima riga successiva non secondaria. Null se non trovata.
	 * @param idt L'ID del treno considerato
	 * @param riga La riga per cui cercare la coincidenza
	 * @param righeTabella La lista delle righe dell'orario GBTT
	 * @return L'ID della riga a cui cercare coincidenze
	 */
	Integer getLocalitaCoincidenza(IDTreno idt, LocalitaTipo riga, List<LocalitaTipo> righeTabella)
	{
		Integer idLocalita = null;
		boolean mostraSuccessiva = false;
		for (LocalitaTipo lt : righeTabella)
		{
			// Locations are compared as int, so a null from either getIdLocalita would throw here.
			if (lt.getIdLocalita() == riga.getIdLocalita())
			{
				// For an arrival row the answer is the last stopping location seen above it, or
				// null if the train stopped at none.
				if (riga.isDatoArrivo())
					return idLocalita;
				else
				{
					mostraSuccessiva = true;
					continue;
				}
				
			} else if (mostraSuccessiva)
			{
				if (!lt.isSecondaria())
					return lt.getIdLocalita();
			}
			
			// Memorizza la localita' se il treno vi effettua una fermata non di servizio
			List<DatiPercorsoLocalita> dplList = io.getTreni().getPercorso(idt);
			for (DatiPercorsoLocalita dpl : dplList)
			{
				if (dpl.idLocalita != lt.getIdLocalita())
					continue;
				
				// Only real stops are remembered: transits and service stops never become the
				// connection location.
				if (!dpl.tipoPassaggio.isTransito() && !dpl.tipoPassaggio.equals(TipoPassaggio.FERMATA_SERVIZIO))
					idLocalita = dpl.idLocalita;
			}
		}
		// Reached when the row is not in the table, or no non-secondary row follows a departure
		// row.
		return null;
	}
	
	/** Crea la lista di coincidenze
	 * @param righe Le righe visualizzate sull'orario GBTT
	 * @param colonne La colonne visualizzate sull'orario GBTT
	 */
	void creaCoincidenze(List<LocalitaTipo> righe, List<ColonnaGBTT> colonne)
	{
		for (LocalitaTipo lt : righe)
		{
			// Only secondary rows and rows that ask to show connections get connections.
			if (!lt.isSecondaria() && !lt.isMostraConnessioni())
					continue;
			
			if (lt.isDatoPartenza())
			{
				int ultimoOrario = -1;
				
				for (ColonnaGBTT col : colonne)
				{
					// Columns whose train already calls at this location need no connection there.
					if (col.getPassaggioLocalita(lt.getIdLocalita()) != null)
						continue;
					
					Integer idLocalitaCoincidenza = getLocalitaCoincidenza(col.getIdTreno(), lt, righe);
					if (idLocalitaCoincidenza == null)
						continue;
					
					if (col.getPassaggioLocalita(idLocalitaCoincidenza) == null)
						continue;
					
					Coincidenza coincidenza = calcolaCoincidenza(col.getIdTreno(), col.getPassaggioLocalita(idLocalitaCoincidenza), lt.getIdLocalita(), true);
					
					if (coincidenza == null)
						continue;
					
					// Scanning columns left to right, a connection is kept only if later than the
					// last kept one, so the same connection is not repeated across consecutive
					// columns.
					if (coincidenza.orario > ultimoOrario)
					{
						if (!coincidenze.containsKey(col.getIdTreno()))
							coincidenze.put(col.getIdTreno(), new CoincidenzeTreno());
						
						coincidenze.get(col.getIdTreno()).addCoincidenza(lt.getIdLocalita(), true, coincidenza.orario, coincidenza.idTreno);
						ultimoOrario = coincidenza.orario;
					}
				}
				
			} else
			{
				// Arrival rows scan columns right to left, starting from 72 hours in seconds so
				// the first connection found is always kept, and then only strictly earlier ones.
				int ultimoOrario = 72*3600;
				for (int i = colonne.size()-1; i >= 0; i--)
				{
					ColonnaGBTT col = colonne.get(i);
					
					Integer idLocalitaCoincidenza = getLocalitaCoincidenza(col.getIdTreno(), lt, righe);
					if (idLocalitaCoincidenza == null)
						continue;
					
					if (col.getPassaggioLocalita(idLocalitaCoincidenza) == null)
						continue;
					
					Coincidenza coincidenza = calcolaCoincidenza(col.getIdTreno(), col.getPassaggioLocalita(idLocalitaCoincidenza), lt.getIdLocalita(), false);
					
					if (coincidenza == null)
						continue;
					
					if (coincidenza.orario < ultimoOrario)
					{
						if (!coincidenze.containsKey(col.getIdTreno()))
							coincidenze.put(col.getIdTreno(), new CoincidenzeTreno());
						
						coincidenze.get(col.getIdTreno()).addCoincidenza(lt.getIdLocalita(), false, coincidenza.orario, coincidenza.idTreno);
						ultimoOrario = coincidenza.orario;
					}
				}
			}
		}
	}
}
