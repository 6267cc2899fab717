package com.cymelia.motoreOrario;

import com.cymelia.motoreOrario.datiComuni.datamodel.TipiCodice;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.DatiMarciapiede;
import com.cymelia.strutture.IDatiArco;
import com.cymelia.strutture.IDatiTipoDiArco;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.Semaphore;

public class DBConnector
{
	/** Indica la connessione al DB in corso. */
	private Connection con;

	/** ID dello scenario in lavorazione. */
	private int idScenario;

	/** Oggetto Statement per passare query preconfezionate al db. */
	private Statement stmt;

	/** Semaforo transazione DB. */
	private Semaphore semaphore = new Semaphore(1);
	
	/** Lista identificativi Binari stazione precaricati. */
	private final LinkedList<Integer> idBinariPrecaricati = new LinkedList<Integer>();

	/** Lista identificativi Archi precaricati. */
	private final LinkedList<Integer> idArchiPrecaricati = new LinkedList<Integer>();
	
	/**
	 * Legge da db gli archi dello scenario corrente con i relativi codici.
	 * @param datiTipiCodice i tipi codice con cui completare le descrizioni.
	 * @param lDTDA i tipi di arco disponibili.
	 * @return la mappa degli archi per ID.
	 * @throws SQLException se si ottiene un errore dal DB
	 */
	public Map<Integer, DatiArco> mapArchi(TipiCodice datiTipiCodice, List<IDatiTipoDiArco> lDTDA) throws SQLException
	{
		// Every public data method requires a transaction already in progress. That state is
		// marked by the only semaphore permit being taken, so any available permit means no
		// transaction has started.
		if (semaphore.availablePermits()>0) throw new RuntimeException("Devo prima iniziare una transazione!");

		Map<Integer, IDatiTipoDiArco> mapDTDA = new HashMap<Integer, IDatiTipoDiArco>();
		for (IDatiTipoDiArco dtda:lDTDA) mapDTDA.put(dtda.getID(), dtda);

		Map<Integer, DatiArco> mapArchi = new HashMap<Integer, DatiArco>();
		
        // The LEFT JOIN gives one row per code of each arc, and arcs with no codes still appear
        // once. Ordering by IDArco keeps all rows of one arc next to each other, which the
        // change-of-arc check below relies on.
        PreparedStatement pstmt =  con.prepareStatement("SELECT * FROM \"tblArco\" LEFT JOIN \"tblArcoCodice\" ON (\"tblArco\".\"IDArco\"=\"tblArcoCodice\".\"IDArco\") WHERE (\"IDScenario\"=?) ORDER BY \"tblArco\".\"IDArco\";");
        pstmt.setInt(1, idScenario);
        ResultSet res = pstmt.executeQuery();
        HashMap<Integer, String> mapDescrizioni = null;
        // A fresh DatiArco is expected to start with idArco 0. That is how the first row is told
        // apart from a real arc change.
        DatiArco da = new DatiArco(false);
        while (res.next())
			{
        	int idArco = res.getInt("IDArco");
        	// A new IDArco means the previous arc's rows are finished. Its codes are completed and
        	// it is stored before a new holder and a new code map are started.
        	if (idArco!=da.idArco)
        		{
    			if (da.idArco!=0) // salta il primo record, quando non c'e' ancora un arco letto da salvare
    				{
    				// Key 0 is removed because an arc with no codes yields a row with null
    				// IDTipoCodice, and getInt turns that into 0.
    				da.mappaDescrizioni.remove(Integer.valueOf(0));
    				da.mappaDescrizioni = datiTipiCodice.completaLetturaDescrizioniOld(da.idArco, mapDescrizioni);					
    				mapArchi.put(da.idArco, da);
    				}
    			da = new DatiArco(false);
    			mapDescrizioni = new HashMap<Integer, String>();
        		}
        	da.idArco = idArco;
    		da.uuid = res.getString("UUID");
			da.idLocalitaDestinazione = res.getInt("IDDestinazione");
			da.idLocalitaProvenienza = res.getInt("IDProvenienza");
			da.lunghezza = res.getInt("Lunghezza");
			da.setTipo(mapDTDA.get(res.getInt("IDTipo")));
			da.idGestore = res.getInt("IDGestore");
			da.trattaDiStazione = res.getBoolean("TrattaDiStazione");
			da.idLinea = res.getInt("IDLinea");
			// wasNull refers only to the column read just before it, so each check must stay
			// directly after its getInt or getString.
			if (res.wasNull()) da.idLinea = null;
			da.progressivo = res.getInt("Progressiva");
			if (res.wasNull()) da.progressivo = null;
			String usoArco = res.getString("UsoArco");
			if (res.wasNull()) {da.usoArco = null;}
			else da.usoArco = IDatiArco.UsoArco.valueOf(usoArco);
			if (res.wasNull()) da.usoArco = null;
			// Each row adds one code for the current arc. On a rows-only-without-codes arc this
			// entry has key 0.
			mapDescrizioni.put(res.getInt("IDTipoCodice"), res.getString("CodiceArco"));
			}
		// The loop only flushes an arc when the next one starts, so the last arc must be saved
		// here. An empty result leaves idArco at 0 and saves nothing.
		if (da.idArco>0)
			{
			da.mappaDescrizioni.remove(Integer.valueOf(0));
			da.mappaDescrizioni = datiTipiCodice.completaLetturaDescrizioniOld(da.idArco, mapDescrizioni);					
			mapArchi.put(da.idArco, da);
			}
		res.close();
		pstmt.close();
		return mapArchi;
	}


	/**
	 * Precarica un blocco di ID Archi, effettuando un'unica operazione sul DB.
	 * @param count numero di id da generare.
	 * @throws SQLException se si ottiene un errore dal DB
	 */
	public void precaricaIDArchi(int count) throws SQLException
	{
		idArchiPrecaricati.addAll(getValuesFromSequence("tblArco_IDArco_seq", count));
	}

	/**
	 * Restituisce un nuovo ID Arco, prendendolo dai precaricati se disponibili, altrimenti dalla sequenza a db.
	 */
	public int getNuovoIDArco() throws SQLException
	{
		// Preloaded IDs are used first-in first-out. Only when the list is empty is a single value
		// drawn from the database sequence, one round trip per ID.
		if (idArchiPrecaricati.size()>0) return idArchiPrecaricati.removeFirst();
		ResultSet set=stmt.executeQuery("SELECT nextval('public.\"tblArco_IDArco_seq\"')");
		set.next();
		int newID=set.getInt(1);
		set.close();
		return newID;
	}

	
	/**
	 * Inserisce a db l'insieme di archi indicato insieme ai loro codici, e li marca come non nuovi.
	 *   
	 * @param archi l'insieme di oggetti DatiArco da inserire.
	 * @throws SQLException
	 */
	public void aggiungiArchi(TipiCodice datiTipiCodice, Set<DatiArco> archi) throws SQLException
	{
		// An empty set returns before any statement is prepared.
		if (semaphore.availablePermits()>0) throw new RuntimeException("Devo prima iniziare una transazione!");
		if (archi.isEmpty()) return;
        PreparedStatement pstmtArco = con.prepareStatement("INSERT INTO \"tblArco\" (\"IDArco\", \"IDScenario\", \"IDGestore\", \"IDProvenienza\", \"IDDestinazione\", \"IDTipo\", \"Lunghezza\", \"TrattaDiStazione\", \"IDLinea\", \"Progressiva\", \"UsoArco\", \"UUID\") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
        PreparedStatement pstmtArcoC = con.prepareStatement("INSERT INTO \"tblArcoCodice\" (\"IDArco\", \"IDTipoCodice\", \"CodiceArco\") VALUES (?, ?, ?);");
		for (DatiArco datiArco:archi)
			{
			pstmtArco.setInt(1, datiArco.idArco);
            pstmtArco.setInt(2, idScenario);
            pstmtArco.setInt(3, datiArco.idGestore);
			pstmtArco.setInt(4,datiArco.idLocalitaProvenienza);
            pstmtArco.setInt(5, datiArco.idLocalitaDestinazione);
			pstmtArco.setInt(6, datiArco.getTipo().getID());
			// A length of 0 is written as 1. For example, an arc with lunghezza 0 is stored with
			// Lunghezza 1, while 250 stays 250.
			if (datiArco.lunghezza==0) pstmtArco.setInt(7, 1);
			else pstmtArco.setInt(7, datiArco.lunghezza);
            pstmtArco.setBoolean(8, datiArco.trattaDiStazione);
			// Optional columns are written as SQL NULL when the field is null. The null type must
			// match the column type.
			if (datiArco.idLinea!=null) pstmtArco.setInt(9, datiArco.idLinea);
			else pstmtArco.setNull(9, Types.INTEGER);
            if (datiArco.progressivo!=null) pstmtArco.setInt(10, datiArco.progressivo);
			else pstmtArco.setNull(10, Types.INTEGER);
			if (datiArco.usoArco!=null) pstmtArco.setString(11, datiArco.usoArco.name());
			else pstmtArco.setNull(11, Types.VARCHAR);
            pstmtArco.setString(12, datiArco.getUUID());
            pstmtArco.addBatch();
			// Only the codes kept by the filter are inserted. Each code row repeats the arc ID so
			// it links back to the arc row batched above.
			for (Entry<Integer, String> eis:datiTipiCodice.filtraDescrizioniPerSalvataggioOld(datiArco.mappaDescrizioni))
				{
                pstmtArcoC.setInt(1, datiArco.idArco);
				pstmtArcoC.setInt(2, eis.getKey());
                pstmtArcoC.setString(3, eis.getValue());
                pstmtArcoC.addBatch();
                }
			// The arc is marked not new while the batch is still pending. If executeBatch then
			// fails, the object is already marked even though nothing was written.
			datiArco.setNonNuovo();
			}
        // The arc batch runs before the code batch, so the tblArco rows exist when their
        // tblArcoCodice rows are inserted.
        pstmtArco.executeBatch();
        pstmtArcoC.executeBatch();
		pstmtArco.close();
		pstmtArcoC.close();
		}

	/**
	 * Aggiorna a db l'insieme di archi indicato; i codici di ogni arco vengono cancellati e reinseriti.
	 * 
	 * @param archi l'insieme di oggetti DatiArco da aggiornare.
	 * @throws SQLException
	 */

	public void modificaArchi(TipiCodice datiTipiCodice, Set<DatiArco> archi) throws SQLException
	{
		if (semaphore.availablePermits()>0) throw new RuntimeException("Devo prima iniziare una transazione!");
		if (archi.isEmpty()) return;
        // The UUID and the scenario are not updated. Only the listed columns change, matched by
        // IDArco.
        PreparedStatement pstmtU = con.prepareStatement("UPDATE \"tblArco\" SET \"IDGestore\"=?, \"IDProvenienza\"=?, \"IDDestinazione\"=?, \"IDTipo\"=?, \"Lunghezza\"=?, \"TrattaDiStazione\"=?, \"IDLinea\"=?, \"Progressiva\"=?, \"UsoArco\"=? WHERE \"IDArco\"=?;");
        PreparedStatement pstmtDel = con.prepareStatement("DELETE FROM \"tblArcoCodice\" WHERE \"IDArco\" = ?;");
        PreparedStatement pstmtC = con.prepareStatement("INSERT INTO \"tblArcoCodice\" (\"IDArco\", \"IDTipoCodice\", \"CodiceArco\") VALUES (?, ?, ?);");
        
		for (DatiArco datiArco:archi)
			{
			pstmtU.setInt(1, datiArco.idGestore);
			pstmtU.setInt(2,datiArco.idLocalitaProvenienza);
            pstmtU.setInt(3, datiArco.idLocalitaDestinazione);
			pstmtU.setInt(4, datiArco.getTipo().getID());
			if (datiArco.lunghezza==0) pstmtU.setInt(5, 1);
			else pstmtU.setInt(5, datiArco.lunghezza);
            pstmtU.setBoolean(6, datiArco.trattaDiStazione);
			if (datiArco.idLinea!=null) pstmtU.setInt(7, datiArco.idLinea);
			else pstmtU.setNull(7, Types.INTEGER);
            if (datiArco.progressivo!=null) pstmtU.setInt(8, datiArco.progressivo);
			else pstmtU.setNull(8, Types.INTEGER);
			if (datiArco.usoArco!=null) pstmtU.setString(9, datiArco.usoArco.name());
			else pstmtU.setNull(9, Types.VARCHAR);
            pstmtU.setInt(10, datiArco.idArco);
            
            pstmtU.addBatch();
            
            pstmtDel.setInt(1, datiArco.idArco);
            pstmtDel.addBatch();
            
			for (Entry<Integer, String> eis:datiTipiCodice.filtraDescrizioniPerSalvataggioOld(datiArco.mappaDescrizioni))
				{
                pstmtC.setInt(1, datiArco.idArco);
				pstmtC.setInt(2, eis.getKey());
				pstmtC.setString(3, eis.getValue());
                pstmtC.addBatch();
                }
			}
        // The order matters. Updates run first, then every old code of the arcs is deleted, then
        // the current codes are inserted. Running the deletes after the inserts would wipe the
        // newly inserted codes.
        pstmtU.executeBatch();
        pstmtU.close();
        pstmtDel.executeBatch();
        pstmtDel.close();
        pstmtC.executeBatch();
        pstmtC.close();
		}
	
	/**
	 * e' il metodo che elimina tutti i campi di db riferiti a un particolare arco (id = idarco). 
	 * La elimina quindi logicamente da qualunque percorso preesistente 
	 * @param idArco id dell'arco da eliminare.
	 * @throws SQLException
	 */
	public void eliminaArco(int idArco) throws SQLException
		{
		// This method also requires an active transaction, so the dependent deletes and the final
		// arc delete succeed or fail together.
		if (semaphore.availablePermits()>0) throw new RuntimeException("Devo prima iniziare una transazione!");
		
		// Rows in other tables that refer to the arc are removed first, including matrix and
		// itinerary rows that use it as entry or exit. The tblArco row is deleted last.
		stmt.executeUpdate("DELETE FROM \"tblArcoCodice\" WHERE \"IDArco\"="+idArco+";");
		stmt.executeUpdate("DELETE FROM \"tblArcoLocalita\" WHERE \"IDArco\"="+idArco+";");
        stmt.executeUpdate("DELETE FROM \"tblMatriceStazione\" WHERE (\"IDArcoIngresso\"="+idArco+" OR \"IDArcoUscita\"="+idArco+");");
        stmt.executeUpdate("DELETE FROM \"tblPath\" WHERE \"IDArco\"="+idArco+";");
        stmt.executeUpdate("DELETE FROM \"tblOreDiPunta\" WHERE \"IDArco\"="+idArco+";");
        stmt.executeUpdate("DELETE FROM \"tblItinerariStazione\" WHERE \"IDArco\" = "+idArco+";");
        stmt.executeUpdate("DELETE FROM \"tblItinerariBivio\" WHERE (\"IDArcoIn\" = "+idArco+" OR \"IDArcoOut\" = "+idArco+");");
        int rowCount = stmt.executeUpdate("DELETE FROM \"tblArco\" WHERE \"IDArco\"="+idArco+";");
        // Exactly one arc row must be deleted. Zero rows, meaning the arc does not exist, also
        // raises the exception.
        if(rowCount!=1)throw new SQLException("Errore eliminazione");
		}
	
	/**
	 * e' il metodo che legge da db le caratteristiche dei binari di stazione dello scenario, raggruppati
	 * per localita'. Le posizioni dei binari vengono ricalcolate saltando quelle occupate dai marciapiedi
	 * della localita'.
	 * 
	 * @param mapMarciapiedi la mappa dei marciapiedi per localita'.
	 * @return la mappa dei binari per localita' e per ID binario.
	 * @throws SQLException
	 */
	public Map<Integer, Map<Integer, DatiBinario>> leggiBinariStazione(TipiCodice datiTipiCodice, Map<Integer, Map<Integer, DatiMarciapiede>> mapMarciapiedi) throws SQLException
		{
		if (semaphore.availablePermits()>0) throw new RuntimeException("Devo prima iniziare una transazione!");
		Map<Integer, Map<Integer, DatiBinario>> ret = new HashMap<Integer, Map<Integer, DatiBinario>>();
        // The inner join with the code table means a station track with no code rows at all is not
        // read. The join with tblLocalita restricts tracks to the current scenario.
        PreparedStatement pstmt = con.prepareStatement("SELECT \"tblBinarioStazione\".\"IDBinarioStazione\", \"tblBinarioStazione\".\"IDLocalita\", \"Lunghezza\", \"Posizione\", \"PosizioneAsseStazione\", \"IngressoSuOccupato\", \"Virtuale\", \"IDMarciapiede\", \"IDTipoCodice\", \"Nome\", \"Lato\", \"tblBinarioStazione\".\"UUID\" FROM \"tblBinarioStazione\" JOIN \"tblBinarioStazioneCodice\" ON (\"tblBinarioStazione\".\"IDBinarioStazione\"=\"tblBinarioStazioneCodice\".\"IDBinarioStazione\") JOIN \"tblLocalita\" ON (\"tblLocalita\".\"IDLocalita\" = \"tblBinarioStazione\".\"IDLocalita\") WHERE \"IDScenario\"=?");
        pstmt.setInt(1, idScenario);
        ResultSet set = pstmt.executeQuery();
        HashMap<Integer, HashMap<Integer, String>> mapDescrizioni = new HashMap<Integer, HashMap<Integer, String>>();
		// A track appears once per code row. The same DatiBinario is reused across its rows, and
		// plain fields are simply overwritten with the same values.
		while (set.next())
			{
			int idBinario=set.getInt(1);
			int idLocalita=set.getInt(2);
			Map<Integer, DatiBinario> mapDB = ret.get(idLocalita);
			if (mapDB==null)
				{
				mapDB=new HashMap<Integer, DatiBinario>();
				ret.put(idLocalita, mapDB);
				}
			DatiBinario db=mapDB.get(idBinario);
			if (db==null)
				{
				db=new DatiBinario(false);
				mapDB.put(idBinario, db);
				}
			db.idBinario = idBinario;
			db.idLocalita=idLocalita;
			db.lunghezza=set.getInt(3);
			if (set.wasNull()) db.lunghezza=null;
			db.posizione=set.getInt(4);
			db.posizioneAsseStazione=set.getInt(5);
			if (set.wasNull()) db.posizioneAsseStazione=null;
			db.ingressoSuOccupato=set.getBoolean(6);
			db.setVirtuale(set.getBoolean(7));
			db.idMarciapiede=set.getInt(8);
			if (set.wasNull()) db.idMarciapiede=null;
			// Lato selects the target of the code. "S" is a left signal code, " " is a track code
			// and "D" is a right signal code. Writing uses the same three values.
			String lato = set.getString(11);
			if (lato.equals("S")) db.mappaDescrizioniSegnaleSx.put(set.getInt(9), set.getString(10));
			if (lato.equals(" "))
				{
				HashMap<Integer, String> mapB = mapDescrizioni.get(idBinario);
				if (mapB==null)
					{
					mapB=new HashMap<Integer, String>();
					mapDescrizioni.put(idBinario, mapB);
					}
				// Track codes are collected per track and completed only after all rows are read.
				mapB.put(set.getInt(9), set.getString(10));
				}
			if (lato.equals("D")) db.mappaDescrizioniSegnaleDx.put(set.getInt(9), set.getString(10));
			db.uuid=set.getString(12);
			}
		for (Entry<Integer, Map<Integer, DatiBinario>> eB:ret.entrySet())
			{
			// Tracks are grouped by location. Each location gets its own numbering, which skips
			// the positions of that location's platforms.
			Map<Integer, DatiMarciapiede> mapM = mapMarciapiedi.get(eB.getKey());
			// recupero le posizioni dei marciapiedi di quella località in un Set; mi servirà per saltarli in sede di aggiornamento delle posizioni
			// dei binari, che devono crescere progressivamente.
			Set<Integer> setPosizioniMarciapiedi = new HashSet<Integer>();
			if (mapM!=null)
				{
				for (DatiMarciapiede dm:mapM.values())
					{
					setPosizioniMarciapiedi.add(dm.posizione);
					}
				}
			Map<Integer, DatiBinario> mapB=eB.getValue();
			LinkedList<DatiBinario> ldb=new LinkedList<DatiBinario>(mapB.values());
			// Sorting uses the natural ordering of DatiBinario. The positions read from the
			// database are then replaced with the renumbered ones.
			Collections.sort(ldb);
			//ora aggiorno il campo posizione
			/* partendo da 1 assegno posizioni crescenti ai binari ordinati, saltando quelle
			 * presenti nell'insieme delle posizioni marciapiedi di cui sopra 
			 */
			int p = 1;
			while (setPosizioniMarciapiedi.contains(p)) p++;
			// The numbering is worked as follows. With platforms at positions 2 and 4 and three
			// tracks, the tracks get positions 1, 3 and 5.
			for (DatiBinario db:ldb)
				{
				// The lookup returns null for a track that has only signal codes. The completion
				// step then receives null.
				db.mappaDescrizioniBinario = datiTipiCodice.completaLetturaDescrizioniOld(db.idBinario, mapDescrizioni.get(db.idBinario));
				db.posizione = p;
				p++;
				while (setPosizioniMarciapiedi.contains(p)) p++;
				}
			}
		set.close();
		pstmt.close();
		return ret;
		}

	
	/**
	 * Precarica un blocco di ID BinariStazione, effettuando un'unica operazione sul DB.
	 * @param count numero di id da generare.
	 * @throws SQLException se si ottiene un errore dal DB
	 */
	public void precaricaIDBinariStazione(int count) throws SQLException
	{
		// IDs from the sequence are appended to the preload list and used before any further call
		// to nextval.
		idBinariPrecaricati.addAll(getValuesFromSequence("tblBinariStazione_IDBinarioStazione_seq", count));
	}

	/**
	 * Restituisce un nuovo ID BinarioStazione, prendendolo dai precaricati se disponibili, altrimenti dalla sequenza a db.
	 */
	public int getNuovoIDBinarioStazione() throws SQLException
	{
		// This follows the same first-in first-out rule as arc IDs. A single nextval is used only
		// when the list is empty.
		if (idBinariPrecaricati.size()>0) return idBinariPrecaricati.removeFirst();
		ResultSet set=stmt.executeQuery("SELECT nextval('public.\"tblBinariStazione_IDBinarioStazione_seq\"')");
		set.next();
		int newID=set.getInt(1);
		set.close();
		return newID;
	}

	/**
	 * Inserisce a db i binari di stazione indicati con i loro codici (binario, segnale sinistro e destro),
	 * e li marca come non nuovi. I binari senza descrizioni vengono saltati.
	 */
	public void aggiungiBinariStazione(TipiCodice datiTipiCodice, Set<DatiBinario> setBinari) throws SQLException
	{
		if (semaphore.availablePermits()>0) throw new RuntimeException("Devo prima iniziare una transazione!");
		if (setBinari.isEmpty()) return;
        PreparedStatement pstmt = con.prepareStatement("INSERT INTO \"tblBinarioStazione\" (\"IDBinarioStazione\", \"IDLocalita\", \"Lunghezza\", \"Posizione\", \"PosizioneAsseStazione\", \"IngressoSuOccupato\", \"IDMarciapiede\", \"UUID\", \"Virtuale\") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?);");
        PreparedStatement pstmtC = con.prepareStatement("INSERT INTO \"tblBinarioStazioneCodice\" (\"IDBinarioStazione\", \"IDTipoCodice\", \"Nome\", \"Lato\") VALUES (?, ?, ?, ?);");
		for (DatiBinario datiBinario:setBinari)
			{
            // A track without track codes is skipped entirely. Its signal codes are not written
            // either, and it is not marked as not new.
            if(datiBinario.mappaDescrizioniBinario.isEmpty()) continue;
            
            pstmt.setInt(1, datiBinario.idBinario);
			pstmt.setInt(2, datiBinario.idLocalita);
			if (datiBinario.lunghezza==null) pstmt.setNull(3, Types.INTEGER);
			else pstmt.setInt(3, datiBinario.lunghezza);
			pstmt.setInt(4, datiBinario.posizione);
			if (datiBinario.posizioneAsseStazione==null) pstmt.setNull(5, Types.INTEGER);
			else pstmt.setInt(5, datiBinario.posizioneAsseStazione);
			pstmt.setBoolean(6, datiBinario.ingressoSuOccupato);
			if (datiBinario.idMarciapiede==null) pstmt.setNull(7, Types.INTEGER);
			else pstmt.setInt(7, datiBinario.idMarciapiede);
			pstmt.setString(8, datiBinario.uuid);
            pstmt.setBoolean(9, datiBinario.isVirtuale());
            pstmt.addBatch();
			for (Entry<Integer, String> eis:datiTipiCodice.filtraDescrizioniPerSalvataggioOld(datiBinario.mappaDescrizioniBinario))
				{
                pstmtC.setInt(1, datiBinario.idBinario);
				pstmtC.setInt(2, eis.getKey());
                pstmtC.setString(3, eis.getValue());
                // The single space marks a track code, matching the value checked when reading.
                pstmtC.setString(4, " ");
                pstmtC.addBatch();
                }
			for (int idTipoCodice:datiBinario.mappaDescrizioniSegnaleSx.keySet())
				{
                pstmtC.setInt(1, datiBinario.idBinario);
				pstmtC.setInt(2, idTipoCodice);
                pstmtC.setString(3, datiBinario.mappaDescrizioniSegnaleSx.get(idTipoCodice));
                pstmtC.setString(4, "S");
                pstmtC.addBatch();
                }
			for (int idTipoCodice:datiBinario.mappaDescrizioniSegnaleDx.keySet())
				{
                pstmtC.setInt(1, datiBinario.idBinario);
				pstmtC.setInt(2, idTipoCodice);
                pstmtC.setString(3, datiBinario.mappaDescrizioniSegnaleDx.get(idTipoCodice));
                pstmtC.setString(4, "D");
                pstmtC.addBatch();
                }
			datiBinario.setNonNuovo();
			}
        // The track batch runs before the code batch, so the parent rows exist when the code rows
        // are inserted.
        pstmt.executeBatch();
        pstmt.close();
        pstmtC.executeBatch();
        pstmtC.close();
		}

}
