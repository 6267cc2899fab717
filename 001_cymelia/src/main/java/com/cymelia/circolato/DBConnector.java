package com.cymelia.circolato;

import com.cymelia.base.NamedParameterStatement;
import com.cymelia.fondamentali.DaysCounter;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiCircolatoTrenoLocalita;
import com.cymelia.strutture.DatiPercorrenzaTrenoLocalita;
import com.cymelia.strutture.DatiPercorsoLocalita;

import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Data access for recorded running data. Queries on "tblCircolato" are keyed by train, passage and
 * day only, while queries on "tblCircolatoTreno" are also restricted to the scenario passed to the
 * constructor.
 */
public class DBConnector
	{
	private Connection con;
	private int idScenario;
	/**
	 * The connection is held but not owned. No method here closes it, so the caller must keep it
	 * open for the life of this object.
	 */
	public DBConnector(final Connection connection, final int idScenario)
		{
		con = connection;
		// This is used only by the queries on "tblCircolatoTreno"; the "tblCircolato" readers
		// ignore it.
		this.idScenario = idScenario;
		}
	
	/**
	 * Metodo per leggere informazioni sul dato circolato; viene passato un 
	 * IDTreno, e vengono restituiti in una mappa i valori restituiti 
	 * @param idTreno IDTreno da selezionare
	 * @param passaggio passaggio da selezionare sul treno
	 * @param tipoQuery DifferenzaPartenza (1), DifferenzaArrivo (2), DifferenzaPartenza - DifferenzaArrivo (3)
	 * @param giornoInizio primo giorno da cui cominciare
	 * @param giornoFine ultimo giorno
	 * @param giornateOK array dei giorni da considerare come buoni
	 * @return SortedMap, contenente i valori dei dati richiesti in corrispondenza delle giornate. Valori passati: <br /> - Valore ottenuto <br /> - Giornate
	 */
	protected SortedMap<Integer, Integer> leggiCircolato(final IDTreno idTreno, final int passaggio, final int tipoQuery, final int giornoInizio, final int giornoFine, final boolean[] giornateOK)
		{
		// This calls getOccurrencesMap directly on the returned counter, so tipoQuery must be 1, 2
		// or 3; any other value makes the inner method return null.
		return leggiCircolatoPerGiornata(idTreno, passaggio, tipoQuery, giornoInizio, giornoFine, giornateOK).getOccurrencesMap();
		}

	/**
	 * Metodo per leggere informazioni sul dato circolato; viene passato un
	 * IDTreno, e vengono restituiti in una mappa i valori restituiti
	 * @param idTreno IDTreno da selezionare
	 * @param passaggio passaggio da selezionare sul treno
	 * @param tipoQuery DifferenzaPartenza (1), DifferenzaArrivo (2), DifferenzaPartenza - DifferenzaArrivo (3)
	 * @param giornoInizio primo giorno da cui cominciare
	 * @param giornoFine ultimo giorno
	 * @param giornateOK array dei giorni da considerare come buoni
	 * @return a DaysCounter containing the anomaly counts at the different days
	 */
	protected DaysCounter leggiCircolatoPerGiornata(final IDTreno idTreno, final int passaggio, final int tipoQuery, final int giornoInizio, final int giornoFine, final boolean[] giornateOK)
		{
		// If a SQLException occurs, the counter is still returned after logging, holding whatever
		// rows were added before the failure.
		final DaysCounter counter = new DaysCounter();

		try {
			final String query1 = "SELECT \"DifferenzaPartenza\", \"Giornata\" FROM \"tblCircolato\" WHERE \"IDTreno\" = ? AND \"Passaggio\" = ? AND \"Giornata\">=? AND \"Giornata\"<=?;";
			final String query2 = "SELECT \"DifferenzaArrivo\", \"Giornata\" FROM \"tblCircolato\" WHERE \"IDTreno\" = ? AND \"Passaggio\" = ? AND \"Giornata\">=? AND \"Giornata\"<=?;";
			final String query3 = "SELECT \"DifferenzaPartenza\" - \"DifferenzaArrivo\", \"Giornata\" FROM \"tblCircolato\" WHERE \"IDTreno\" = ? AND \"Passaggio\" = ? AND \"Giornata\">=? AND \"Giornata\"<=? AND \"DifferenzaPartenza\" IS NOT NULL AND \"DifferenzaArrivo\" IS NOT NULL;";
			PreparedStatement pstmt;
			// Only 1, 2 and 3 are recognised. Any other value returns null instead of an empty
			// counter, and no statement is prepared in that case.
			switch (tipoQuery)
				{
				case 1 -> pstmt = con.prepareStatement(query1);
				case 2 -> pstmt = con.prepareStatement(query2);
				case 3 -> pstmt = con.prepareStatement(query3);
				default -> {
				return null;
					}
				}
			// Parameter order follows the placeholders: train, passage, first day and last day,
			// with both day bounds inclusive.
			pstmt.setInt(1, idTreno.getIDTreno());
			pstmt.setInt(2, passaggio);
			pstmt.setInt(3, giornoInizio);
			pstmt.setInt(4, giornoFine);

			final ResultSet res = pstmt.executeQuery();
			while (res.next())
				{
				// getInt yields 0 for a SQL NULL, so wasNull must be checked right after this call
				// and before any other getter, or real zeros and missing values would mix.
				final Integer deviazione = res.getInt(1);
				if (!res.wasNull())
					{
					// giornateOK is indexed by offset from giornoInizio, so it needs at least
					// giornoFine - giornoInizio + 1 entries. For example, with giornoInizio 100 a
					// row for day 103 reads giornateOK[3], and the counter is then fed the
					// absolute day 103 again.
					final int giornata = res.getInt(2) - giornoInizio;
					if (giornateOK[giornata])
						{
						counter.add(deviazione, giornata + giornoInizio);
						}
					}
				}
			res.close();
			pstmt.close();

			} 
		catch (final SQLException ex) 
			{
			Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);  
			}
		return counter;
		}
	
	/**
	 * Metodo per leggere i dati delle soste di un treno; viene passato un
	 * IDTreno, e vengono restituiti in una mappa i valori di sosta
	 * @param idTreno IDTreno da selezionare
	 * @param passaggio passaggio da selezionare sul treno
	 * @param giornoInizio primo giorno da cui cominciare
	 * @param giornoFine ultimo giorno
	 * @param giornateOK array dei giorni da considerare come buoni
	 * @param taglioSosteTop anomalia massima riscontrabile, oltre la quale le letture vengono scartate
	 * @param taglioSosteBottom anomalia minima riscontrabile, sotto la quale le letture vengono scartate
	 * @return Map, contenente i valori dei dati richiesti in corrispondenza delle giornate. Valori passati: <br /> - Valore ottenuto <br /> - Giornate
	 */
	protected Map<Integer, Integer> leggiSoste(final IDTreno idTreno, final int passaggio, final int giornoInizio, final int giornoFine, final boolean[] giornateOK, final int taglioSosteTop, final int taglioSosteBottom)
		{
		return leggiSostePerGiornata(idTreno, passaggio, giornoInizio, giornoFine, giornateOK, taglioSosteTop, taglioSosteBottom).getOccurrencesMap();
		}

	/**
	 * Metodo per leggere i dati delle soste di un treno; viene passato un
	 * IDTreno, e vengono restituiti in una mappa i valori di sosta
	 * @param idTreno IDTreno da selezionare
	 * @param passaggio passaggio da selezionare sul treno
	 * @param giornoInizio primo giorno da cui cominciare
	 * @param giornoFine ultimo giorno
	 * @param giornateOK array dei giorni da considerare come buoni
	 * @param taglioSosteTop anomalia massima riscontrabile, oltre la quale le letture vengono scartate
	 * @param taglioSosteBottom anomalia minima riscontrabile, sotto la quale le letture vengono scartate
	 * @return a DaysCounter containing the anomaly counts at the different days
	 */
	protected DaysCounter leggiSostePerGiornata(final IDTreno idTreno, final int passaggio, final int giornoInizio, final int giornoFine, final boolean[] giornateOK, final int taglioSosteTop, final int taglioSosteBottom)
		{
		// As above, a SQLException leaves a partly filled counter that is still returned.
		final DaysCounter counter = new DaysCounter();

		try {
			final String query = "SELECT \"DifferenzaPartenza\", \"DifferenzaArrivo\", \"Giornata\" FROM \"tblCircolato\" WHERE \"IDTreno\" = ? AND \"Passaggio\" = ? AND \"Giornata\">=? AND \"Giornata\"<=?;";
			final PreparedStatement pstmt = con.prepareStatement(query);
			pstmt.setInt(1, idTreno.getIDTreno());
			pstmt.setInt(2, passaggio);
			pstmt.setInt(3, giornoInizio);
			pstmt.setInt(4, giornoFine);

			final ResultSet res = pstmt.executeQuery();
			while (res.next())
				{
				// Each nullable column is read and checked with wasNull immediately, because a
				// later getInt would overwrite the null flag.
				Integer deviazionePartenza = res.getInt(1);
				if (res.wasNull()) deviazionePartenza = null;
				Integer deviazioneArrivo = res.getInt(2);
				if (res.wasNull()) deviazioneArrivo = null;
				// Only rows with both deviations present and an arrival deviation strictly inside
				// (taglioSosteBottom, taglioSosteTop) are kept. A value equal to either bound is
				// discarded.
				if ((deviazioneArrivo != null) && (deviazionePartenza != null) && (deviazioneArrivo < taglioSosteTop) && (deviazioneArrivo > taglioSosteBottom))
					{
					// The dwell anomaly is departure deviation minus arrival deviation. For
					// example, arriving 120 s late and leaving 300 s late gives 180 s of extra
					// stop.
					final Integer deviazione = (deviazionePartenza - deviazioneArrivo);
					final int giornata = res.getInt(3) - giornoInizio;
					if (giornateOK[giornata])
						{
						counter.add(deviazione, giornata + giornoInizio);
						}
					}
				}
			res.close();
			pstmt.close();

			}
		catch (final SQLException ex)
			{
			Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
			}
		return counter;
		}

	/**
	 * Metodo per leggere informazioni sulla percorrenza di un treno
	 * @param idTreno IDTreno da cui ricavare i dati di percorrenza
	 * @param passaggioInizio passaggio di inizio
	 * @param passaggioFine passaggio di fine
	 * @param giornoInizio primo giorno da cui cominciare
	 * @param giornoFine ultimo giorno
	 * @param giornateOK array dei giorni da considerare come buoni
	 * @return SortedMap, contenente i valori dei dati richiesti in corrispondenza delle giornate. Valori passati: <br /> - Valore ottenuto <br /> - Giornate
	 */
	protected SortedMap<Integer, Integer> leggiPercorrenza(final IDTreno idTreno, final int passaggioInizio, final int passaggioFine, final int giornoInizio, final int giornoFine, final boolean[] giornateOK)
		{
		// This is the run-time variant with no cut-off; the eight-argument overload below adds
		// limits on the entry deviation.
		return leggiPercorrenzaPerGiornata(idTreno, passaggioInizio, passaggioFine, giornoInizio, giornoFine, giornateOK).getOccurrencesMap();
		}


	/**
	 * Metodo per leggere informazioni sulla percorrenza di un treno
	 * @param idTreno IDTreno da cui ricavare i dati di percorrenza
	 * @param passaggioInizio passaggio di inizio
	 * @param passaggioFine passaggio di fine
	 * @param giornoInizio primo giorno da cui cominciare
	 * @param giornoFine ultimo giorno
	 * @param giornateOK array dei giorni da considerare come buoni
	 * @return a DaysCounter containing the anomaly counts at the different days
	 */
	protected DaysCounter leggiPercorrenzaPerGiornata(final IDTreno idTreno, final int passaggioInizio, final int passaggioFine, final int giornoInizio, final int giornoFine, final boolean[] giornateOK)
		{
		// Both maps are keyed by absolute day. Only one value per day survives for each passage,
		// and a later row overwrites an earlier one.
		final DaysCounter counter = new DaysCounter();
		final Map<Integer, Integer> ingressi=new HashMap<>();
		final Map<Integer, Integer> uscite=new HashMap<>();
		try {
			// Exit side: the arrival deviation at passaggioFine.
			final String query1="SELECT \"DifferenzaArrivo\", \"Giornata\" FROM \"tblCircolato\" WHERE \"IDTreno\" = ? AND \"Passaggio\" = ? AND \"Giornata\">=? AND \"Giornata\"<=?;";
			PreparedStatement pstmt=con.prepareStatement(query1);
			pstmt.setInt(1, idTreno.getIDTreno());
			pstmt.setInt(2, passaggioFine);
			pstmt.setInt(3, giornoInizio);
			pstmt.setInt(4, giornoFine);

			ResultSet res=pstmt.executeQuery();
			while(res.next()) 
				{
				Integer deviazione=res.getInt(1);
				if(!res.wasNull())
					{
					final int giornata=res.getInt(2);
					uscite.put(giornata, deviazione);
					}
				}
			res.close();
			pstmt.close();

			// Entry side: the departure deviation at passaggioInizio. Both queries must use the
			// same day range so that their keys can match.
			final String query2="SELECT \"DifferenzaPartenza\", \"Giornata\" FROM \"tblCircolato\" WHERE \"IDTreno\" = ? AND \"Passaggio\" = ? AND \"Giornata\">=? AND \"Giornata\"<=?;";
			pstmt=con.prepareStatement(query2);
			pstmt.setInt(1, idTreno.getIDTreno());
			pstmt.setInt(2, passaggioInizio);
			pstmt.setInt(3, giornoInizio);
			pstmt.setInt(4, giornoFine);

			res=pstmt.executeQuery();
			while(res.next()) 
				{
				Integer deviazione=res.getInt(1);
				if(!res.wasNull())
					{
						final int giornata=res.getInt(2);
						ingressi.put(giornata, deviazione);
					}
				}
			res.close();
			pstmt.close();
			// Days are iterated from the entry map, so a day counts only when both an entry and an
			// exit deviation exist. Days with only one side are dropped.
			Iterator<Integer> iG=ingressi.keySet().iterator();
			while(iG.hasNext()) 
				{
				final int giorno=iG.next();
				final int deviazioneIn= ingressi.get(giorno);
				final Integer deviazioneOut = uscite.get(giorno);
				if(deviazioneOut!=null)
					{
					// The run-time anomaly is exit minus entry. For example, leaving the start 60
					// s late and arriving at the end 240 s late gives 180 s lost on the section.
					final int deviazione=(deviazioneOut- deviazioneIn);
					// The same offset rule applies as in leggiCircolatoPerGiornata: giornateOK is
					// indexed by giorno - giornoInizio.
					final int giornata = giorno-giornoInizio;
					if(giornateOK[giornata])
						{
						counter.add(deviazione, giornata+giornoInizio);
						}
					}
				}
			} 
		catch (final SQLException ex) 
			{
				Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
			}
		return counter;
		}

	/**
	 * Metodo per leggere informazioni sulla percorrenza di un treno
	 * @param idTreno IDTreno da cui ricavare i dati di percorrenza
	 * @param passaggioInizio passaggio di inizio
	 * @param passaggioFine passaggio di fine
	 * @param giornoInizio primo giorno da cui cominciare
	 * @param giornoFine ultimo giorno
	 * @param giornateOK array dei giorni da considerare come buoni
	 * @param taglioTop limite alle anomalie considerate
	 * @param taglioBottom limite alle anomalie considerate
	 * @return Map, contenente i valori dei dati richiesti in corrispondenza delle giornate. Valori passati: <br /> - Valore ottenuto <br /> - Giornate
	 */
	protected Map<Integer, Integer> leggiPercorrenza(final IDTreno idTreno, final int passaggioInizio, final int passaggioFine, final int giornoInizio, final int giornoFine, final boolean[] giornateOK, final int taglioTop, final int taglioBottom)
		{
		return leggiPercorrenzaPerGiornata(idTreno, passaggioInizio, passaggioFine, giornoInizio, giornoFine, giornateOK, taglioTop, taglioBottom).getOccurrencesMap();
		}


	/**
	 * Metodo per leggere informazioni sulla percorrenza di un treno
	 * @param idTreno IDTreno da cui ricavare i dati di percorrenza
	 * @param passaggioInizio passaggio di inizio
	 * @param passaggioFine passaggio di fine
	 * @param giornoInizio primo giorno da cui cominciare
	 * @param giornoFine ultimo giorno
	 * @param giornateOK array dei giorni da considerare come buoni
	 * @param taglioTop limite alle anomalie considerate
	 * @param taglioBottom limite alle anomalie considerate
	 * @return a DaysCounter containing the anomaly counts at the different days
	 */
	protected DaysCounter leggiPercorrenzaPerGiornata(final IDTreno idTreno, final int passaggioInizio, final int passaggioFine, final int giornoInizio, final int giornoFine, final boolean[] giornateOK, final int taglioTop, final int taglioBottom)
		{
		// This is identical to the overload above, except that days are also filtered on the entry
		// deviation.
		final DaysCounter counter = new DaysCounter();
		final Map<Integer, Integer> ingressi=new HashMap<>();
		final Map<Integer, Integer> uscite=new HashMap<>();
		try {
			final String query1="SELECT \"DifferenzaArrivo\", \"Giornata\" FROM \"tblCircolato\" WHERE \"IDTreno\" = ? AND \"Passaggio\" = ? AND \"Giornata\">=? AND \"Giornata\"<=?;";
			PreparedStatement pstmt=con.prepareStatement(query1);
			pstmt.setInt(1, idTreno.getIDTreno());
			pstmt.setInt(2, passaggioFine);
			pstmt.setInt(3, giornoInizio);
			pstmt.setInt(4, giornoFine);

			ResultSet res=pstmt.executeQuery();
			while(res.next()) 
				{
				Integer deviazione=res.getInt(1);
				if(!res.wasNull())
					{
					final int giornata=res.getInt(2);
					uscite.put(giornata, deviazione);
					}
				}
			res.close();
			pstmt.close();

			final String query2="SELECT \"DifferenzaPartenza\", \"Giornata\" FROM \"tblCircolato\" WHERE \"IDTreno\" = ? AND \"Passaggio\" = ? AND \"Giornata\">=? AND \"Giornata\"<=?;";
			pstmt=con.prepareStatement(query2);
			pstmt.setInt(1, idTreno.getIDTreno());
			pstmt.setInt(2, passaggioInizio);
			pstmt.setInt(3, giornoInizio);
			pstmt.setInt(4, giornoFine);

			res=pstmt.executeQuery();
			while(res.next()) 
				{
				Integer deviazione=res.getInt(1);
				if(!res.wasNull())
					{
						final int giornata=res.getInt(2);
						ingressi.put(giornata, deviazione);
					}
				}
			res.close();
			pstmt.close();
			Iterator<Integer> iG=ingressi.keySet().iterator();
			while(iG.hasNext()) 
				{
				final int giorno=iG.next();
				final int deviazioneIn= ingressi.get(giorno);
				// The cut-off applies only to the entry (departure) deviation, with strict bounds.
				// The exit deviation is not range-checked.
				if((deviazioneIn<taglioTop)&&(deviazioneIn>taglioBottom))
					{
					final Integer deviazioneOut = uscite.get(giorno);
					if(deviazioneOut!=null)
						{
						final int deviazione=(deviazioneOut- deviazioneIn);
						final int giornata = giorno-giornoInizio;
						if(giornateOK[giornata])
							{
							counter.add(deviazione, giornata+giornoInizio);
							}
						}
					}
				}
			}
		catch (final SQLException ex)
			{
			Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
			}
		return counter;
		}
	
	/**
	 * Metodo che elimina i dati circolati dal database
	 * @param cdc Collezione di treni di cui eliminare i dati di circolato
	 */
	protected void eliminaDatoCircolato(final Collection<DatiCircolatoPassaggioGiornata> cdc)
		{
		try{
			final PreparedStatement pstmt=con.prepareStatement("DELETE FROM \"tblCircolato\" WHERE (\"IDTreno\"=? AND \"Passaggio\"=? AND \"Giornata\"=?)");
			for(final DatiCircolatoPassaggioGiornata dc : cdc)
				{
				pstmt.setInt(1, dc.idTreno);
				pstmt.setInt(2, dc.passaggio);
				pstmt.setInt(3, dc.giornata);
				// If one delete throws, the loop stops and the remaining elements are left in the
				// table. Rows already deleted are not restored here.
				pstmt.executeUpdate();
				}
			pstmt.close();
			} 
		catch (final SQLException ex) 
			{
				Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
			}
		}

	/**
	 * Metodo per leggere lo storico dei piazzamenti dei binari ad un dato treno
	 * @param idTreno IDTreno a cui si vuole risalire lo storico dei piazzamenti
	 * @param passaggio passaggio da cui selezionare i valori
	 * @param ritardoMinimo ritardo minimo valido per considerare l'anomalia
	 * @param ritardoMassimo ritardo massimo valido per considerare l'anomalia
	 * @param giornate numeri delle giornate da considerare
	 * @return a map containing the previous platforms, and how many times the train had been stopped at that platform
	 */
	protected Map<Integer, Integer> leggiStoricoPiazzamenti(final IDTreno idTreno, final int passaggio, final int ritardoMinimo, final int ritardoMassimo, final Set<Integer> giornate) 
		{
		// Counts how many matching rows fall on each platform id; the map key is
		// "IDBinarioStazione".
		final Map<Integer, Integer> mapStoricoPiazzamenti = new HashMap<Integer, Integer>();
		try {
			final Statement stmt = con.createStatement();
			// Values are concatenated into the SQL text rather than bound. giornate.toString() is
			// relied on to produce the "[a, b, c]" form, so that "ARRAY" plus that string forms a
			// valid array literal, e.g. ARRAY[3, 4, 7].
			final String query = "SELECT \"IDBinarioStazione\" "
					+ "FROM \"tblCircolato\" "
					+ "WHERE (\"IDTreno\"=" + idTreno.getIDTreno()
					+ " AND \"Passaggio\"=" + passaggio
					+ " AND ((\"DifferenzaArrivo\" ISNULL OR (\"DifferenzaArrivo\"<=" + ritardoMassimo + " AND \"DifferenzaArrivo\">=" + ritardoMinimo + ")) AND (\"DifferenzaPartenza\" ISNULL OR (\"DifferenzaPartenza\"<=" + ritardoMassimo + " AND \"DifferenzaPartenza\">=" + ritardoMinimo + "))) "
					+ "AND \"Giornata\"=ANY(ARRAY" + giornate.toString() + "));";
			final ResultSet set = stmt.executeQuery(query);
			while (set.next()) 
				{
				// A NULL platform id is read by getInt as 0 and counted under key 0.
				final int idBinario = set.getInt(1);
				final Integer occorrenze = mapStoricoPiazzamenti.get(idBinario);
				if (occorrenze == null) 
					{
					mapStoricoPiazzamenti.put(idBinario, 1);
					} 
				else 
					{
					mapStoricoPiazzamenti.put(idBinario, occorrenze + 1);
					}
				}
			set.close();
			stmt.close();
			return mapStoricoPiazzamenti;
			} 
		catch (final SQLException ex) 
			{
				Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
				// On error this returns null rather than an empty map, so callers must distinguish
				// the two cases.
				return null;
			}
		}

	/**
	 * Metodo per leggere dati di circolato
	 * @param giornoInizioCircolato primo giorno da cui leggere i dati
	 * @param giornoFineCircolato ultimo giorno fino a cui leggere i dati
	 * @param datiPercorso percorso da calcolare
	 * @return Lista di DatiCircolatoPassaggioGiornata
	 */
	protected List<DatiCircolatoPassaggioGiornata> leggiCircolatoPassaggi(final int giornoInizioCircolato, final int giornoFineCircolato, final Collection<DatiPercorsoLocalita> datiPercorso) 
		{
		final List<DatiCircolatoPassaggioGiornata> ldc = new LinkedList<DatiCircolatoPassaggioGiornata>();
		// The early return avoids building "IN ()", which is not valid SQL, and yields an empty
		// list instead of null.
		if (datiPercorso.isEmpty()) return ldc;
		
		try {
			// This builds a row-value list matched against ("IDTreno","Passaggio"). For example,
			// two entries give "(12,1), (12,2)".
			final StringBuilder sb = new StringBuilder();
			
			final Iterator<DatiPercorsoLocalita> iDPL = datiPercorso.iterator();
			while (iDPL.hasNext()) 
				{
				final DatiPercorsoLocalita dpl = iDPL.next();
				sb.append("(");
				sb.append(dpl.idTreno.getIDTreno());
				sb.append(",");
				sb.append(dpl.passaggio);
				if (iDPL.hasNext()) 
					{
					sb.append("), ");
					}
				else 
					{
					sb.append(")");
					}
				}
			final Statement stmt = con.createStatement();
			// Both day bounds are inclusive. Rows come back in no guaranteed order because the
			// query has no ORDER BY.
			final ResultSet res = stmt.executeQuery("SELECT \"IDTreno\",\"Giornata\",\"DifferenzaArrivo\",\"DifferenzaPartenza\", \"Passaggio\" "
					+ "FROM \"tblCircolato\" "
					+ "WHERE (\"Giornata\">=" + giornoInizioCircolato
					+ " AND \"Giornata\"<=" + giornoFineCircolato
					+ " AND (\"IDTreno\",\"Passaggio\") IN (" + sb.toString() + "))");
			while (res.next()) 
				{
				final DatiCircolatoPassaggioGiornata dc = new DatiCircolatoPassaggioGiornata();
				dc.idTreno = res.getInt(1);
				dc.giornata = res.getInt(2);
				// Arrival and departure deviations are nullable; each wasNull check must follow
				// its own getInt directly.
				dc.scostamentoArrivo = res.getInt(3);
				if (res.wasNull()) dc.scostamentoArrivo = null;
				dc.scostamentoPartenza = res.getInt(4);
				if (res.wasNull()) dc.scostamentoPartenza = null;
				dc.passaggio = res.getInt(5);
				ldc.add(dc);
				}
			res.close();
			stmt.close();
			
			return ldc;
			} 
		catch (final SQLException ex) 
			{
				Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
				// On a SQLException this returns null, unlike the empty list returned for empty
				// input.
				return null;
			}
		}
	
	/**
	 * Metodo per leggere lo circolato di una determinata località
	 * @param giornoInizioCircolato primo giorno da cui leggere i dati
	 * @param giornoFineCircolato ultimo giorno fino a cui leggere i dati
	 * @param idLocalita id della località
	 * @return Lista di DatiCircolatoPassaggioGiornata
	 */
	protected List<DatiCircolatoPassaggioGiornata> leggiCircolatoLocalitaTreniSingoli(final int giornoInizioCircolato, final int giornoFineCircolato, final int idLocalita) 
		{
		final List<DatiCircolatoPassaggioGiornata> ldc = new LinkedList<>();

		try {
			// "IDTreno" is qualified in the select list, and the rows are read by column label.
			// The join on train and passage keeps only passages at the requested locality.
			final PreparedStatement pstmt = con.prepareStatement("SELECT \"tblPercorsoLocalita\".\"IDTreno\",\"Giornata\",\"Passaggio\",\"DifferenzaArrivo\",\"DifferenzaPartenza\" "
					+ "FROM \"tblCircolato\" JOIN \"tblPercorsoLocalita\" USING (\"IDTreno\", \"Passaggio\") "
					+ "WHERE \"IDLocalita\"=? AND \"Giornata\" BETWEEN ? AND ?");
			
			pstmt.setInt(1, idLocalita);
			pstmt.setInt(2, giornoInizioCircolato);
			pstmt.setInt(3, giornoFineCircolato);
	
			final ResultSet res = pstmt.executeQuery();
			while (res.next()) 
				{
				final DatiCircolatoPassaggioGiornata dc = new DatiCircolatoPassaggioGiornata();
				dc.idTreno = res.getInt("IDTreno");
				dc.giornata = res.getInt("Giornata");
				dc.passaggio = res.getInt("Passaggio");
				dc.scostamentoArrivo = res.getInt("DifferenzaArrivo");
				if (res.wasNull()) dc.scostamentoArrivo = null;
				dc.scostamentoPartenza = res.getInt("DifferenzaPartenza");
				if (res.wasNull()) dc.scostamentoPartenza = null;
				ldc.add(dc);
				}
			res.close();
			pstmt.close();
	
			// On success the list may be empty; only a SQLException makes this return null.
			return ldc;
			} 
		catch (final SQLException ex) 
			{
				Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
				return null;
			}
		}

	/**
	 * Metodo per leggere lo circolato di una determinata località
	 * @param listaTreni treni da considerare
	 * @param giornoInizioCircolato primo giorno da cui leggere i dati
	 * @param giornoFineCircolato ultimo giorno fino a cui leggere i dati
	 * @param idLocalita id della località
	 * @return Lista di DatiCircolatoPassaggioGiornata
	 */
	protected List<DatiCircolatoPassaggioGiornata> leggiCircolatoLocalitaTreniSingoliDaLista(Collection<IDTreno> listaTreni, final int giornoInizioCircolato, final int giornoFineCircolato, final int idLocalita) 
	{
		final List<DatiCircolatoPassaggioGiornata> ldc = new LinkedList<>();
		try {
			final PreparedStatement pstmt = con.prepareStatement(
					"SELECT \"tblPercorsoLocalita\".\"IDTreno\",\"Giornata\",\"Passaggio\",\"DifferenzaArrivo\",\"DifferenzaPartenza\" " +
							"FROM \"tblCircolato\" JOIN \"tblPercorsoLocalita\" USING (\"IDTreno\", \"Passaggio\") " +
							"WHERE \"IDLocalita\"=? AND \"Giornata\" BETWEEN ? AND ? AND \"IDTreno\" = ANY(?)");

			pstmt.setInt(1, idLocalita);
			pstmt.setInt(2, giornoInizioCircolato);
			pstmt.setInt(3, giornoFineCircolato);
			// Train ids are passed as one SQL integer array bound to "= ANY(?)", so the statement
			// text does not depend on the list size.
			Integer[] idArray = new Integer[listaTreni.size()];
			int i = 0;
			for (IDTreno idt : listaTreni){ idArray[i] = idt.getIDTreno(); i++; }
			pstmt.setArray(4, con.createArrayOf("integer", idArray));

			final ResultSet res = pstmt.executeQuery();
			while (res.next())
			{
				final DatiCircolatoPassaggioGiornata dc = new DatiCircolatoPassaggioGiornata();
				dc.idTreno = res.getInt("IDTreno");
				dc.giornata = res.getInt("Giornata");
				dc.passaggio = res.getInt("Passaggio");
				dc.scostamentoArrivo = res.getInt("DifferenzaArrivo");
				if (res.wasNull()) dc.scostamentoArrivo = null;
				dc.scostamentoPartenza = res.getInt("DifferenzaPartenza");
				if (res.wasNull()) dc.scostamentoPartenza = null;
				ldc.add(dc);
			}
			res.close();
			pstmt.close();
			return ldc;
		}
		catch (final SQLException ex)
		{
			Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
			// On a SQLException this returns null.
			return null;
		}
	}

	/**
	 * Metodo che ricava i nomi dei treni circolati, senza un orario pianificato associato,
	 * che passano dalla località di origine e successivamente dalla località di destinazione
	 *
	 *
	 * @param localitaOrigine id  della prima località
	 * @param localitaDestinazione id della seconda località
	 * @param giornate le giornate su cui calcolare
	 * @param fromTime secondo del giorno di inizio della fascia oraria
	 * @param toTime secondo del giorno di fine della fascia oraria
	 * @return collezione contenente i nomi dei treni differenti tra i due punti di riferimento
	 */
	protected Collection<String> leggiNumeriTrenoPercorso(int localitaOrigine, int localitaDestinazione, Collection<Integer> giornate, int fromTime, int toTime) {

		// fascia oraria che scavalca la mezzanotte
		if (toTime < fromTime) toTime += 86400;

		// A TreeSet removes names repeated across days and keeps them sorted.
		Collection<String> risultato = new TreeSet<>();

		try{
			final PreparedStatement pstmt = con.prepareStatement(
					"SELECT DISTINCT \"tblCircolatoTreno\".\"Nome\" "
							+ "FROM \"tblCircolatoTreno\" "
							+ "JOIN \"tblCircolatoTrenoLocalita\" AS \"localitaOrigine\" "
							+ "ON \"tblCircolatoTreno\".\"IDTrenoCircolato\"=\"localitaOrigine\".\"IDCircolatoTreno\" "
							+ "JOIN \"tblCircolatoTrenoLocalita\" AS \"localitaDestinazione\" "
							+ "ON \"tblCircolatoTreno\".\"IDTrenoCircolato\"=\"localitaDestinazione\".\"IDCircolatoTreno\" "
							+ "WHERE (\"tblCircolatoTreno\".\"IDScenario\"=? "
							+ "AND \"localitaOrigine\".\"IDLocalita\"=? "
							+ "AND \"localitaDestinazione\".\"IDLocalita\"=? "
							+ "AND \"localitaOrigine\".\"OraPartenza\" < \"localitaDestinazione\".\"OraArrivo\" "
							+ "AND ((\"localitaOrigine\".\"OraPartenza\" BETWEEN ? AND ?) "
							+ "OR (\"localitaDestinazione\".\"OraArrivo\" BETWEEN ? AND ?)))",
					ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

			for (final int giornata : giornate) {
				// Times are stored as seconds from day zero. For example, day 2 with fromTime 3600
				// gives 2 * 86400 + 3600 = 176400.
				final int secondoInizioNormalizzato = giornata * 86400 + fromTime;
				final int secondoFineNormalizzato = giornata * 86400 + toTime;
				pstmt.setInt(1, idScenario);
				pstmt.setInt(2, localitaOrigine);
				pstmt.setInt(3, localitaDestinazione);
				pstmt.setInt(4, secondoInizioNormalizzato);
				pstmt.setInt(5, secondoFineNormalizzato);
				pstmt.setInt(6, secondoInizioNormalizzato);
				pstmt.setInt(7, secondoFineNormalizzato);
				// The same statement is rerun for each day. Parameters are cleared after each run
				// and set again in full before the next.
				final ResultSet res = pstmt.executeQuery();
				while (res.next()) {
					risultato.add(res.getString(1));
				}
				res.close();
				pstmt.clearParameters();
			}
		} catch (final SQLException ex) {
			Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
		}

		return risultato;
	}

	protected Collection<String> leggiNumeriTrenoPercorso(int localitaOrigine, int localitaDestinazione, Collection<Integer> giornate) {
		// The whole day is covered, 0..86400 inclusive, so a time exactly at the next midnight is
		// also included.
		return leggiNumeriTrenoPercorso(localitaOrigine, localitaDestinazione, giornate, 0, 86400);
	}

	/**
	 * Metodo che ricava i nomi dei treni che fanno riferimento ad una determinata località,
	 * nella data giornata
	 *
	 *
	 * @param localita la localita di riferimento
	 * @param giornate le giornate su cui calcolare
	 * @return collezione contenente i nomi dei treni passati dalle località indicate
	 */
	protected Collection<String> leggiNumeriTreno(Collection<Integer> localita, Collection<Integer> giornate) {
		Collection<String> risultato = new TreeSet<>();
		// Locality ids are written into the SQL text as a comma list inside ARRAY[...]. For
		// example, ids 5 and 9 give ARRAY[5, 9].
		StringBuilder sbLocalita = new StringBuilder();

		Iterator<Integer> itLoc = localita.iterator();
		while (itLoc.hasNext()) 
			{
			sbLocalita.append(itLoc.next());
			if (itLoc.hasNext()) 
				{
				sbLocalita.append(", ");
				}
			}
		try {
			final PreparedStatement pstmt = con.prepareStatement(
					"SELECT DISTINCT \"tblCircolatoTreno\".\"Nome\" "
							+ "FROM \"tblCircolatoTreno\" "
							+ "JOIN \"tblCircolatoTrenoLocalita\" "
							+ "ON \"tblCircolatoTreno\".\"IDTrenoCircolato\"=\"tblCircolatoTrenoLocalita\".\"IDCircolatoTreno\" "
							+ "WHERE (\"tblCircolatoTreno\".\"IDScenario\"=? "
							+ "AND \"tblCircolatoTrenoLocalita\".\"IDLocalita\"="+
							"ANY(ARRAY["
							+ sbLocalita.toString()
							+ "]) "
							+ "AND ((\"tblCircolatoTrenoLocalita\".\"OraArrivo\" BETWEEN ? AND ?) "
							+ "OR (\"tblCircolatoTrenoLocalita\".\"OraPartenza\" BETWEEN ? AND ?)))",
					ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			
			for (final int giornata : giornate) {
				// The window is [giornata * 86400, (giornata + 1) * 86400] with both ends
				// inclusive, so an event exactly at midnight is found for both adjacent days.
				final int secondoInizioNormalizzato = giornata * 86400;
				final int secondoFineNormalizzato = (giornata + 1) * 86400;
				pstmt.setInt(1, idScenario);
				pstmt.setInt(2, secondoInizioNormalizzato);
				pstmt.setInt(3, secondoFineNormalizzato);
				pstmt.setInt(4, secondoInizioNormalizzato);
				pstmt.setInt(5, secondoFineNormalizzato);
				final ResultSet res = pstmt.executeQuery();
				while (res.next()) 
					{
					risultato.add(res.getString(1));	
					}
				res.close();
				pstmt.clearParameters();
				}
			} 
		catch (final SQLException ex) 
			{
				Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
			}

		return risultato;
		}
	
	protected Collection<DatiCircolatoTrenoLocalita> leggiTrenoSenzaPianificato(String nomeTreno, final Collection<Integer> localita, final Collection<Integer> giornate) 
		{
		// The single name is wrapped so that the name-array query below serves one train too.
		return leggiTreniSenzaPianificato(Collections.singleton(nomeTreno), localita, giornate);
		}
	
    protected List<TrenoCircolatoSenzaPianificato> leggiTreniSenzaPianificatoCorridoio(int idCorridoio, int giornataInizio, int giornataFine, int idTipoCodice) 
    { 
     // Origin and destination are chosen by DISTINCT ON after ordering by day and Progressivo:
     // ascending order gives the first stop of the earliest day, descending gives the last stop.
     // Only runs matching at least two rows against the corridor's arcs are kept.
     List<TrenoCircolatoSenzaPianificato> risultato = new ArrayList<>();
		String sql = "SELECT \"tblCircolatoTreno\".\"Nome\", \"Origine\".\"CodiceLocalita\" as \"LocalitaOrigine\", \"Destinazione\".\"CodiceLocalita\" as \"LocalitaDestinazione\", COUNT(*) AS \"Conteggio\"\n" +
		"FROM \"tblCircolatoTreno\"\n" +
		"INNER JOIN (\n" +
		"\t-- per ogno nome treno circolato nel periodo scelto, prendo il nome della localit\u00e0 corrispondente al primo giorno e primo passaggio\n" +
		"\tSELECT DISTINCT ON(\"Nome\") \"Nome\", \"CodiceLocalita\"\n" +
		"\tFROM \"tblCircolatoTreno\"\n" +
		"\tINNER JOIN \"tblCircolatoTrenoLocalita\" ON (\"tblCircolatoTreno\".\"IDTrenoCircolato\" = \"tblCircolatoTrenoLocalita\".\"IDCircolatoTreno\")\n" +
		"\tLEFT JOIN \"tblLocalitaCodice\" ON (\"tblLocalitaCodice\".\"IDLocalita\" = \"tblCircolatoTrenoLocalita\".\"IDLocalita\" AND \"IDTipoCodice\" = ?)\n" +
		"\tWHERE \"GiornataInizio\" BETWEEN ? AND ? AND \"tblCircolatoTreno\".\"IDScenario\" = ?\n" +
		"\tORDER BY \"Nome\", \"GiornataInizio\", \"Progressivo\"\n" +
		") AS \"Origine\" ON (\"Origine\".\"Nome\" = \"tblCircolatoTreno\".\"Nome\")\n" +
		"INNER JOIN (\n" +
		"\t-- per ogno nome treno circolato nel periodo scelto, prendo il nome della localit\u00e0 corrispondente al primo giorno e ultimo passaggio\n" +
		"\tSELECT DISTINCT ON(\"Nome\") \"Nome\", \"CodiceLocalita\"\n" +
		"\tFROM \"tblCircolatoTreno\"\n" +
		"\tINNER JOIN \"tblCircolatoTrenoLocalita\" ON (\"tblCircolatoTreno\".\"IDTrenoCircolato\" = \"tblCircolatoTrenoLocalita\".\"IDCircolatoTreno\")\n" +
		"\tLEFT JOIN \"tblLocalitaCodice\" ON (\"tblLocalitaCodice\".\"IDLocalita\" = \"tblCircolatoTrenoLocalita\".\"IDLocalita\" AND \"IDTipoCodice\" = ?)\n" +
		"\tWHERE \"GiornataInizio\" BETWEEN ? AND ? AND \"tblCircolatoTreno\".\"IDScenario\" = ?\n" +
		"\tORDER BY \"Nome\", \"GiornataInizio\", \"Progressivo\" DESC\n" +
		") AS \"Destinazione\" ON (\"Destinazione\".\"Nome\" = \"tblCircolatoTreno\".\"Nome\")\n" +
		"WHERE \"IDTrenoCircolato\" IN (\n" +
		"\t-- tutti i treni circolati su almeno due delle localita del corridoio\n" +
		"\tSELECT \"IDCircolatoTreno\"\n" +
		"\tFROM \"tblCircolatoTrenoLocalita\"  \n" +
		"\tINNER JOIN \"tblArco\" ON (\"tblCircolatoTrenoLocalita\".\"IDLocalita\" = \"tblArco\".\"IDProvenienza\"  OR \"tblCircolatoTrenoLocalita\".\"IDLocalita\"  =  \"tblArco\".\"IDDestinazione\")\n" +
		"\tINNER JOIN \"tblDatiCorridoio\" ON (\"tblDatiCorridoio\".\"IDArco\" = \"tblArco\".\"IDArco\" OR \"tblDatiCorridoio\".\"IDArcoInverso\" = \"tblArco\".\"IDArco\")\n" +
		"\tWHERE \"tblDatiCorridoio\".\"IDCorridoio\" = ?\n" +
		"     GROUP BY \"IDCircolatoTreno\"\n" +
		"     HAVING COUNT(*) > 1)\n" +
		"AND \"GiornataInizio\" BETWEEN ? AND ? AND \"tblCircolatoTreno\".\"IDScenario\" = ?\n" +
		"GROUP BY \"tblCircolatoTreno\".\"Nome\", \"Origine\".\"CodiceLocalita\", \"Destinazione\".\"CodiceLocalita\" \n" +
		"ORDER BY \"tblCircolatoTreno\".\"Nome\";\n" +
		"\n" +
		"";
	try {
		// The twelve parameters follow the placeholder order: code type, day range and scenario for
		// the origin subquery, the same for the destination subquery, then the corridor, then the
		// day range and scenario of the outer filter.
		PreparedStatement pstmt = con.prepareStatement(sql);
		int i = 1;
		pstmt.setInt(i++, idTipoCodice);
		pstmt.setInt(i++, giornataInizio);
		pstmt.setInt(i++, giornataFine);
		pstmt.setInt(i++, idScenario);
		pstmt.setInt(i++, idTipoCodice);
		pstmt.setInt(i++, giornataInizio);
		pstmt.setInt(i++, giornataFine);
		pstmt.setInt(i++, idScenario);
		pstmt.setInt(i++, idCorridoio);
		pstmt.setInt(i++, giornataInizio);
		pstmt.setInt(i++, giornataFine);
		pstmt.setInt(i++, idScenario);
		ResultSet res = pstmt.executeQuery();

		while(res.next()) 
			{	
			// The origin and destination codes come from a LEFT JOIN, so either may be null when a
			// locality has no code of the requested type. Conteggio is the number of runs sharing
			// that name and endpoint pair.
			TrenoCircolatoSenzaPianificato treno = new TrenoCircolatoSenzaPianificato(res.getString(1), res.getString(2), res.getString(3), res.getLong(4));
			risultato.add(treno);
			}
		res.close();
		pstmt.close();
		} 
	catch (final SQLException ex) 
		{
			Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
		}
	return risultato;
	}


    protected List<TrenoCircolatoSenzaPianificato> leggiTreniSenzaPianificatoStazione(int idStazione, int giornataInizio, int giornataFine, int idTipoCodice) 
    { 
     // This is the same query shape as the corridor variant, except that the inner filter keeps
     // runs that pass the given locality at least once.
     List<TrenoCircolatoSenzaPianificato> risultato = new ArrayList<>();
		String sql = "SELECT \"tblCircolatoTreno\".\"Nome\", \"Origine\".\"CodiceLocalita\" as \"LocalitaOrigine\", \"Destinazione\".\"CodiceLocalita\" as \"LocalitaDestinazione\", COUNT(*) AS \"Conteggio\"\n" +
		"FROM \"tblCircolatoTreno\"\n" +
		"INNER JOIN (\n" +
		"\t-- per ogni nome treno circolato nel periodo scelto, prendo il nome della localit\u00e0 corrispondente al primo giorno e primo passaggio\n" +
		"\tSELECT DISTINCT ON(\"Nome\") \"Nome\", \"CodiceLocalita\"\n" +
		"\tFROM \"tblCircolatoTreno\"\n" +
		"\tINNER JOIN \"tblCircolatoTrenoLocalita\" ON (\"tblCircolatoTreno\".\"IDTrenoCircolato\" = \"tblCircolatoTrenoLocalita\".\"IDCircolatoTreno\")\n" +
		"\tLEFT JOIN \"tblLocalitaCodice\" ON (\"tblLocalitaCodice\".\"IDLocalita\" = \"tblCircolatoTrenoLocalita\".\"IDLocalita\" AND \"IDTipoCodice\" = ?)\n" +
		"\tWHERE \"GiornataInizio\" BETWEEN ? AND ? AND \"tblCircolatoTreno\".\"IDScenario\" = ?\n" +
		"\tORDER BY \"Nome\", \"GiornataInizio\", \"Progressivo\"\n" +
		") AS \"Origine\" ON (\"Origine\".\"Nome\" = \"tblCircolatoTreno\".\"Nome\")\n" +
		"INNER JOIN (\n" +
		"\t-- per ogno nome treno circolato nel periodo scelto, prendo il nome della localit\u00e0 corrispondente al primo giorno e ultimo passaggio\n" +
		"\tSELECT DISTINCT ON(\"Nome\") \"Nome\", \"CodiceLocalita\"\n" +
		"\tFROM \"tblCircolatoTreno\"\n" +
		"\tINNER JOIN \"tblCircolatoTrenoLocalita\" ON (\"tblCircolatoTreno\".\"IDTrenoCircolato\" = \"tblCircolatoTrenoLocalita\".\"IDCircolatoTreno\")\n" +
		"\tLEFT JOIN \"tblLocalitaCodice\" ON (\"tblLocalitaCodice\".\"IDLocalita\" = \"tblCircolatoTrenoLocalita\".\"IDLocalita\" AND \"IDTipoCodice\" = ?)\n" +
		"\tWHERE \"GiornataInizio\" BETWEEN ? AND ? AND \"tblCircolatoTreno\".\"IDScenario\" = ?\n" +
		"\tORDER BY \"Nome\", \"GiornataInizio\", \"Progressivo\" DESC\n" +
		") AS \"Destinazione\" ON (\"Destinazione\".\"Nome\" = \"tblCircolatoTreno\".\"Nome\")\n" +
		"WHERE \"IDTrenoCircolato\" IN (\n" +
		"\t-- tutti i treni circolati sulla localita scelta\n" +
		"\tSELECT DISTINCT \"IDCircolatoTreno\"\n" +
		"\tFROM \"tblCircolatoTrenoLocalita\"  \n" +
		"\tWHERE \"tblCircolatoTrenoLocalita\".\"IDLocalita\" = ?\n" +
		")\n" +
		"AND \"GiornataInizio\" BETWEEN ? AND ? AND \"tblCircolatoTreno\".\"IDScenario\" = ?\n" +
		"GROUP BY \"tblCircolatoTreno\".\"Nome\", \"Origine\".\"CodiceLocalita\", \"Destinazione\".\"CodiceLocalita\" \n" +
		"ORDER BY \"tblCircolatoTreno\".\"Nome\";\n" +
		"\n" +
		"";
	try {
		// The parameter order is the same as in the corridor variant, with idStazione in ninth
		// place.
		PreparedStatement pstmt = con.prepareStatement(sql);
		int i = 1;
		pstmt.setInt(i++, idTipoCodice);
		pstmt.setInt(i++, giornataInizio);
		pstmt.setInt(i++, giornataFine);
		pstmt.setInt(i++, idScenario);
		pstmt.setInt(i++, idTipoCodice);
		pstmt.setInt(i++, giornataInizio);
		pstmt.setInt(i++, giornataFine);
		pstmt.setInt(i++, idScenario);
		pstmt.setInt(i++, idStazione);
		pstmt.setInt(i++, giornataInizio);
		pstmt.setInt(i++, giornataFine);
		pstmt.setInt(i++, idScenario);
		ResultSet res = pstmt.executeQuery();

		while(res.next()) 
			{	
			TrenoCircolatoSenzaPianificato treno = new TrenoCircolatoSenzaPianificato(res.getString(1), res.getString(2), res.getString(3), res.getLong(4));
			risultato.add(treno);
			}
		res.close();
		pstmt.close();
		} 
	catch (final SQLException ex) 
		{
			Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
		}
	return risultato;
	}

	protected Collection<DatiPercorrenzaTrenoLocalita> leggiPercorrenzaTreniSenzaPianificato(final Collection<String> nomiTreno, final int idLocalita1, final int idLocalita2, final Collection<Integer> giornate)
		{
		Collection<DatiPercorrenzaTrenoLocalita> risultato = new ArrayList<>();
		try{
			// The two locality ids may match either alias, so trains running in either direction
			// between them are returned. The OraPartenza < OraArrivo condition fixes which row
			// plays origin and which plays destination.
			final	NamedParameterStatement pstmt = new NamedParameterStatement(con,
					"SELECT\n"+
							"\t\"tblCircolatoTreno\".\"IDTrenoCircolato\",\n"+
							"\t\"tblCircolatoTreno\".\"Nome\",\n"+
							"\t\"localitaOrigine\".\"Progressivo\" as \"ProgressivoOrigine\",\n"+
							"\t\"localitaDestinazione\".\"Progressivo\" as \"ProgressivoDestinazione\",\n"+
							"\t\"localitaOrigine\".\"IDLocalita\" as \"IDLocalitaOrigine\",\n"+
							"\t\"localitaDestinazione\".\"IDLocalita\" as \"IDLocalitaDestinazione\",\n"+
							"\t\"localitaOrigine\".\"OraPartenza\" as \"OraPartenzaOrigine\",\n"+
							"\t\"localitaDestinazione\".\"OraArrivo\" as \"OraArrivoDestinazione\",\n"+
							"\t\"tblCircolatoTreno\".\"GiornataInizio\"\n"+
							"FROM \"tblCircolatoTreno\"\n"+
							"JOIN \"tblCircolatoTrenoLocalita\" \"localitaOrigine\" " +
							" ON \"tblCircolatoTreno\".\"IDTrenoCircolato\"=\"localitaOrigine\".\"IDCircolatoTreno\"\n"+
							"JOIN \"tblCircolatoTrenoLocalita\" \"localitaDestinazione\" " +
							" ON \"tblCircolatoTreno\".\"IDTrenoCircolato\"=\"localitaDestinazione\".\"IDCircolatoTreno\"\n"+
							"WHERE (\n    \"tblCircolatoTreno\".\"IDScenario\"= :idScenario\n"+
							"    AND \"localitaOrigine\".\"IDLocalita\" IN (:idLocalita1, :idLocalita2)\n"+
							"    AND \"localitaDestinazione\".\"IDLocalita\" IN (:idLocalita1, :idLocalita2)\n"+
							"    AND \"localitaOrigine\".\"OraPartenza\" < \"localitaDestinazione\".\"OraArrivo\"\n"+
							"    AND \"localitaOrigine\".\"OraPartenza\" BETWEEN :tempoInizio AND :tempoFine\n"+
							"    AND \"tblCircolatoTreno\".\"Nome\"=ANY(:nomiTreno)\n);",
					ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY
			);

			// Each day covers [giornata * 86400, (giornata + 1) * 86400] on the origin departure
			// time, with both ends inclusive.
			for (final int giornata : giornate) {
				final int secondoInizioNormalizzato = giornata * 86400;
				final int secondoFineNormalizzato = (giornata + 1) * 86400;
				pstmt.clearParameters();
				pstmt.setInt("idScenario", idScenario);
				pstmt.setInt("tempoInizio", secondoInizioNormalizzato);
				pstmt.setInt("tempoFine", secondoFineNormalizzato);
				pstmt.setInt("idLocalita1", idLocalita1);
				pstmt.setInt("idLocalita2", idLocalita2);
				// The name array is rebuilt for each day even though its contents do not change
				// between days.
				pstmt.setArray("nomiTreno", con.createArrayOf("text", nomiTreno.toArray()));
				final ResultSet res = pstmt.executeQuery();
				while (res.next()) {
					final DatiPercorrenzaTrenoLocalita dctl = new DatiPercorrenzaTrenoLocalita();
					// Column 2, the name, is selected but not copied into the result.
					dctl.idCircolatoTreno = res.getInt(1);
					dctl.progressivoOrigine = res.getInt(3);
					dctl.progressivoDestinazione = res.getInt(4);
					dctl.idLocalitaOrigine = res.getInt(5);
					dctl.idLocalitaDestinazione = res.getInt(6);
					dctl.oraPartenzaOrigine = res.getInt(7);
					dctl.oraArrivoDestinazione = res.getInt(8);
					dctl.giornata = res.getInt(9);
					risultato.add(dctl);
				}
				res.close();

			}
			pstmt.close();
			}
		catch (final SQLException ex) 
			{
			Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
			}
		return risultato;
		}
	
	protected Collection<DatiPercorrenzaTrenoLocalita> leggiPercorrenzaTreniSenzaPianificato(final int oraInizio, final int oraFine, final int idLocalitaOrigine, final int idLocalitaDestinazione, final Collection<Integer> giornate) 
		{
		Collection<DatiPercorrenzaTrenoLocalita> risultato = new ArrayList<>();
		try{
			// Here the direction is fixed: the origin row must match idLocalitaOrigine and the
			// destination row must match idLocalitaDestinazione.
			final	NamedParameterStatement pstmt = new NamedParameterStatement(con,
					"SELECT\n"+
							"\t\"tblCircolatoTreno\".\"IDTrenoCircolato\",\n"+
							"\t\"tblCircolatoTreno\".\"Nome\",\n"+
							"\t\"localitaOrigine\".\"Progressivo\" as \"ProgressivoOrigine\",\n"+
							"\t\"localitaDestinazione\".\"Progressivo\" as \"ProgressivoDestinazione\",\n"+
							"\t\"localitaOrigine\".\"IDLocalita\" as \"IDLocalitaOrigine\",\n"+
							"\t\"localitaDestinazione\".\"IDLocalita\" as \"IDLocalitaDestinazione\",\n"+
							"\t\"localitaOrigine\".\"OraPartenza\" as \"OraPartenzaOrigine\",\n"+
							"\t\"localitaDestinazione\".\"OraArrivo\" as \"OraArrivoDestinazione\",\n"+
							"\t\"tblCircolatoTreno\".\"GiornataInizio\"\n"+
							"FROM \"tblCircolatoTreno\"\n"+
							"JOIN \"tblCircolatoTrenoLocalita\" \"localitaOrigine\" " +
							" ON \"tblCircolatoTreno\".\"IDTrenoCircolato\"=\"localitaOrigine\".\"IDCircolatoTreno\"\n"+
							"JOIN \"tblCircolatoTrenoLocalita\" \"localitaDestinazione\" " +
							" ON \"tblCircolatoTreno\".\"IDTrenoCircolato\"=\"localitaDestinazione\".\"IDCircolatoTreno\"\n"+
							"WHERE (\n    \"tblCircolatoTreno\".\"IDScenario\"= :idScenario\n"+
							"\tAND \"localitaOrigine\".\"IDLocalita\"= :idLocalitaOrigine\n"+
							"\tAND \"localitaDestinazione\".\"IDLocalita\"= :idLocalitaDestinazione\n"+
							"\tAND \"localitaOrigine\".\"OraPartenza\" < \"localitaDestinazione\".\"OraArrivo\"\n"+
							"\tAND \"localitaOrigine\".\"OraPartenza\" BETWEEN :tempoInizio AND :tempoFine\n"+
							");",
					ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY
			);

			for (final int giornata : giornate) {
				// oraInizio and oraFine are seconds within the day and are not wrapped past
				// midnight. For example, day 1 with oraInizio 3600 gives a start of 90000.
				final int secondoInizioNormalizzato = giornata * 86400 + oraInizio;
				final int secondoFineNormalizzato = giornata * 86400 + oraFine;
				pstmt.clearParameters();
				pstmt.setInt("idScenario", idScenario);
				pstmt.setInt("tempoInizio", secondoInizioNormalizzato);
				pstmt.setInt("tempoFine", secondoFineNormalizzato);
				pstmt.setInt("idLocalitaOrigine", idLocalitaOrigine);
				pstmt.setInt("idLocalitaDestinazione", idLocalitaDestinazione);
				final ResultSet res = pstmt.executeQuery();
				while(res.next()) 
					{
					final DatiPercorrenzaTrenoLocalita dctl=new DatiPercorrenzaTrenoLocalita();
					dctl.idCircolatoTreno = res.getInt(1);
					dctl.progressivoOrigine = res.getInt(3);
					dctl.progressivoDestinazione = res.getInt(4);
					dctl.idLocalitaOrigine = res.getInt(5);
					dctl.idLocalitaDestinazione = res.getInt(6);
					dctl.oraPartenzaOrigine = res.getInt(7);
					dctl.oraArrivoDestinazione = res.getInt(8);
					dctl.giornata = res.getInt(9);
					risultato.add(dctl);
					}
				res.close();

			}
			pstmt.close();
			} 
		catch (final SQLException ex)
			{
			Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
			}
		return risultato;
		}

	/**
	 * This gives the direction of the calculation locality relative to the pivot when the two are
	 * compared by time.
	 */
	public enum VersoArco {
		FROM,
		TO;

		private int getVerso() {
			// The sign multiplies both times in the query, which reverses the comparison for FROM.
			// With a departure at 1000 and a pivot arrival at 900, TO tests 1000 < 900 (false) and
			// FROM tests -1000 < -900 (true), so FROM selects a calculation stop after the pivot.
			return this == FROM ? -1 : 1;
		}
	}

	protected Collection<DatiCircolatoTrenoLocalita> leggiTreniSenzaPianificato(final int oraInizio,
																				final int oraFine,
																				final int idLocalitaCalcolo,
																				final VersoArco versoArco,
																				final int idLocalitaPivot,
																				final Collection<Integer> giornate)
	{
		Collection<DatiCircolatoTrenoLocalita> risultato = new ArrayList<>();
		try {
			final NamedParameterStatement pstmt = new NamedParameterStatement(con,
					"SELECT\n" +
							"\t\"tblCircolatoTreno\".\"IDTrenoCircolato\",\n" +
							"\t\"tblCircolatoTreno\".\"Nome\",\n" +
							"\t\"localitaCalcolo\".\"Progressivo\",\n" +
							"\t\"localitaCalcolo\".\"IDLocalita\",\n" +
							"\t\"localitaCalcolo\".\"OraArrivo\",\n" +
							"\t\"localitaCalcolo\".\"OraPartenza\",\n" +
							"\t\"tblCircolatoTreno\".\"GiornataInizio\"\n" +
							"FROM \"tblCircolatoTreno\"\n" +
							"JOIN \"tblCircolatoTrenoLocalita\" \"localitaCalcolo\" " +
							" ON \"tblCircolatoTreno\".\"IDTrenoCircolato\"=\"localitaCalcolo\".\"IDCircolatoTreno\"\n" +
							"JOIN \"tblCircolatoTrenoLocalita\" \"localitaPivot\" " +
							" ON \"tblCircolatoTreno\".\"IDTrenoCircolato\"=\"localitaPivot\".\"IDCircolatoTreno\"\n" +
							"WHERE (\n" +
							"    \"tblCircolatoTreno\".\"IDScenario\"= :idScenario\n" +
							"\tAND \"localitaCalcolo\".\"IDLocalita\"= :idLocalitaCalcolo\n" +
							"\tAND \"localitaPivot\".\"IDLocalita\"= :idLocalitaPivot\n" +
							"\tAND \"localitaCalcolo\".\"OraPartenza\" * :verso < \"localitaPivot\".\"OraArrivo\" * :verso\n" +
							"\tAND \"localitaCalcolo\".\"OraPartenza\" BETWEEN :tempoInizio AND :tempoFine\n" +
							");",
					ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY
			);

			for (final int giornata : giornate) {
				// The window is not wrapped past midnight; oraFine must be at least oraInizio for
				// any row to match.
				final int secondoInizioNormalizzato = giornata * 86400 + oraInizio;
				final int secondoFineNormalizzato = giornata * 86400 + oraFine;
				pstmt.clearParameters();
				pstmt.setInt("idScenario", idScenario);
				pstmt.setInt("tempoInizio", secondoInizioNormalizzato);
				pstmt.setInt("tempoFine", secondoFineNormalizzato);
				pstmt.setInt("idLocalitaCalcolo", idLocalitaCalcolo);
				pstmt.setInt("idLocalitaPivot", idLocalitaPivot);
				pstmt.setInt("verso", versoArco.getVerso());
				final ResultSet res = pstmt.executeQuery();
				while (res.next())
				{
					final DatiCircolatoTrenoLocalita dctl = new DatiCircolatoTrenoLocalita();
					dctl.idCircolatoTreno = res.getInt(1);
					dctl.progressivo = res.getInt(3);
					dctl.idLocalita = res.getInt(4);
					dctl.oraArrivo = res.getInt(5);
					dctl.oraPartenza = res.getInt(6);
					dctl.giornata = res.getInt(7);
					risultato.add(dctl);
				}
				res.close();

			}
			pstmt.close();
		}
		catch (final SQLException ex)
		{
			Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
		}
		return risultato;
	}
	
	protected Collection<DatiCircolatoTrenoLocalita> leggiTreniSenzaPianificato(final Collection<String> nomiTreno, final Collection<Integer> localita, final Collection<Integer> giornate) {
		Collection<DatiCircolatoTrenoLocalita> risultato = new ArrayList<>();
		StringBuilder sbLocalita = new StringBuilder();
		// Locality ids are written into the SQL text as ARRAY[a, b, ...], while the train names
		// are bound as a text array.
		Iterator<Integer> itLoc = localita.iterator();
		while (itLoc.hasNext()) {
			sbLocalita.append(itLoc.next());
			if (itLoc.hasNext()) {
			sbLocalita.append(", ");
			}
		}

		try {
			final PreparedStatement pstmt = con.prepareStatement(
					"SELECT \"tblCircolatoTreno\".\"IDTrenoCircolato\", \"tblCircolatoTreno\".\"Nome\", \"tblCircolatoTrenoLocalita\".\"Progressivo\", \"tblCircolatoTrenoLocalita\".\"IDLocalita\", \"tblCircolatoTrenoLocalita\".\"OraArrivo\", \"tblCircolatoTrenoLocalita\".\"OraPartenza\", \"tblCircolatoTreno\".\"GiornataInizio\" "
							+ "FROM \"tblCircolatoTreno\" "
							+ "JOIN \"tblCircolatoTrenoLocalita\" "
							+ "ON \"tblCircolatoTreno\".\"IDTrenoCircolato\"=\"tblCircolatoTrenoLocalita\".\"IDCircolatoTreno\" "
							+ "WHERE (\"tblCircolatoTreno\".\"IDScenario\"=? "
							+ "AND \"tblCircolatoTrenoLocalita\".\"IDLocalita\"=" + "ANY(ARRAY["
							+ sbLocalita.toString() + "])"
							+ " AND ((\"tblCircolatoTrenoLocalita\".\"OraArrivo\" BETWEEN ? AND ?) " + "OR (\"tblCircolatoTrenoLocalita\".\"OraPartenza\" BETWEEN ? AND ?)) "
							+ "AND \"tblCircolatoTreno\".\"Nome\"=ANY(?))",
					ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			// The name array is created once and bound again for every day, since it does not
			// change.
			final Array arrayTreni = con.createArrayOf("text", nomiTreno.toArray());

			for (final int giornata : giornate) {
				// Each day covers [giornata * 86400, (giornata + 1) * 86400] inclusive, and a stop
				// matches if either its arrival or its departure falls inside that range.
				final int secondoInizioNormalizzato = giornata * 86400;
				final int secondoFineNormalizzato = (giornata + 1) * 86400;
				pstmt.clearParameters();
				pstmt.setInt(1, idScenario);
				pstmt.setInt(2, secondoInizioNormalizzato);
				pstmt.setInt(3, secondoFineNormalizzato);
				pstmt.setInt(4, secondoInizioNormalizzato);
				pstmt.setInt(5, secondoFineNormalizzato);
				pstmt.setArray(6, arrayTreni);
				final ResultSet res = pstmt.executeQuery();
				while (res.next()) 
					{
					final DatiCircolatoTrenoLocalita dctl = new DatiCircolatoTrenoLocalita();
					dctl.idCircolatoTreno = res.getInt(1);
					dctl.progressivo = res.getInt(3);
					dctl.idLocalita = res.getInt(4);
					dctl.oraArrivo = res.getInt(5);
					dctl.oraPartenza = res.getInt(6);
					dctl.giornata = res.getInt(7);
					risultato.add(dctl);
					}
				res.close();
				}

			pstmt.close();
			} 
		catch (final SQLException ex) 
			{
			Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
			}

		return risultato;
		}
	
	}
