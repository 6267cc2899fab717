package com.cymelia.motoreOrario;
import com.cymelia.motoreOrario.datiComuni.datamodel.TipiCodice;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.IDatiStationLoadFactor;
import com.cymelia.strutture.IDatiTipoDiLocalita;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;

public class DBConnector {
	
	private Connection con;
	private int idScenario;
	
	private Statement stmt;
	private Semaphore semaphore = new Semaphore(1);
	private final LinkedList<Integer> idLocalitaPrecaricati = new LinkedList<Integer>();

	public Map<Integer, DatiLocalita> mapLocalita(TipiCodice datiTipiCodice, List<IDatiTipoDiLocalita> lDTDL, List<IDatiStationLoadFactor> lDSLF) throws SQLException {
		// A permit still available means no transaction has been started. Reading is refused until
		// one is open, so all the rows come from the same transaction.
		if(semaphore.availablePermits()>0)throw new RuntimeException("Devo prima iniziare una transazione!");
		Map<Integer, IDatiTipoDiLocalita> mapDTDL = new HashMap<Integer, IDatiTipoDiLocalita>();
		for(IDatiTipoDiLocalita dtdl : lDTDL)mapDTDL.put(dtdl.getID(), dtdl);
		Map<Integer, IDatiStationLoadFactor> mapDSLF = new HashMap<Integer, IDatiStationLoadFactor>();
		for(IDatiStationLoadFactor dslf : lDSLF)mapDSLF.put(dslf.getID(), dslf);
		Map<Integer, DatiLocalita> mapLocalita = new HashMap<Integer, DatiLocalita>();
		// The join gives one row per code of a locality. Ordering by IDLocalita keeps all rows of
		// the same locality next to each other, and the loop below depends on that to group them.
		PreparedStatement pstmt = con.prepareStatement("SELECT * FROM \"tblLocalita\" JOIN \"tblLocalitaCodice\" ON (\"tblLocalita\".\"IDLocalita\" = \"tblLocalitaCodice\".\"IDLocalita\") WHERE \"IDScenario\"=? ORDER BY \"tblLocalita\".\"IDLocalita\";");
		pstmt.setInt(1, idScenario);
		ResultSet res = pstmt.executeQuery();
		HashMap<Integer, String> mapDescrizioni = null;
		DatiLocalita dl = new DatiLocalita(false);
		while(res.next()){
			int idLoc = res.getInt("IDLocalita");
			// When the id changes, the previous locality is complete. It is stored with its
			// collected codes, and a new locality and a new code map are started.
			if(dl.idLocalita != idLoc){
				// The object created before the loop has not been filled yet. Only a locality with
				// an id greater than zero is stored, so that first object never reaches the map.
				if(dl.idLocalita > 0){
					dl.mappaDescrizioni = datiTipiCodice.completaLetturaDescrizioniOld(dl.idLocalita, mapDescrizioni);
					mapLocalita.put(dl.idLocalita, dl);
				}
				dl = new DatiLocalita(false);
				mapDescrizioni = new HashMap<Integer, String>();
			}
			dl.idLocalita = idLoc;
			dl.uuid = res.getString("UUID");
			dl.idGestore = res.getInt("IDGestore");
			// An IDTipoLocalita or IDStationLoadFactor missing from the lists passed in gives null
			// from the lookup maps.
			dl.setTipo(mapDTDL.get(res.getInt("IDTipoLocalita")));
			dl.setStationLoadFactor(mapDSLF.get(res.getInt("IDStationLoadFactor")));
			dl.latitudine = res.getDouble("Latitudine");
			// getDouble and getInt return 0 for SQL NULL. wasNull is used to turn that 0 back into
			// null, so a real 0 is kept apart from a missing value.
			if(res.wasNull())dl.latitudine = null;
			dl.longitudine = res.getDouble("Longitudine");
			if(res.wasNull())dl.longitudine = null;
			dl.distanzaPSSx = res.getInt("DistanzaPuntaScambiSx");
			if(res.wasNull())dl.distanzaPSSx = null;
			dl.distanzaPSDx = res.getInt("DistanzaPuntaScambiDx");
			if(res.wasNull())dl.distanzaPSDx = null;
			dl.coincidenzaStessoMarciapiede = res.getInt("CoincidenzaStessoMarciapiede");
			if(res.wasNull())dl.coincidenzaStessoMarciapiede = null;
			dl.coincidenzaAltroMarciapiede = res.getInt("CoincidenzaAltroMarciapiede");
			if(res.wasNull())dl.coincidenzaAltroMarciapiede = null;
			dl.coincidenzaStessoMarciapiede = res.getInt("CoincidenzaStessoMarciapiede");
			if(res.wasNull())dl.coincidenzaStessoMarciapiede = null;
			dl.coincidenzaAltroMarciapiede = res.getInt("CoincidenzaAltroMarciapiede");
			if(res.wasNull())dl.coincidenzaAltroMarciapiede = null;
			dl.setCommento(res.getBytes("Commento"));
			if(res.wasNull())dl.setCommento(null);
			// Each row adds one code type and its code to the current locality. The other columns
			// repeat on every row of the same locality.
			mapDescrizioni.put(res.getInt("IDTipoCodice"), res.getString("CodiceLocalita"));
			dl.stazioneDiConfine = res.getBoolean("StazioneDiConfine");
			dl.setGradoImportanza(res.getInt("GradoImportanza"));
			dl.dataUltimaModifica = new Date(res.getTimestamp("DataUltimaModifica").getTime());
		}
		// The last group never sees an id change, so it is stored here. With no rows, dl still has
		// no id and the map returned is empty.
		if(dl.idLocalita > 0){
			dl.mappaDescrizioni = datiTipiCodice.completaLetturaDescrizioniOld(dl.idLocalita, mapDescrizioni);
			mapLocalita.put(dl.idLocalita, dl);
		}
		res.close();
		pstmt.close();
		return mapLocalita;
	}

	public void precaricaIDLocalita(int count) throws SQLException {
		// Ids taken in one block from the sequence are kept in order and handed out first by
		// getNuovoIDLocalita.
		idLocalitaPrecaricati.addAll(getValuesFromSequence("tblLocalita_IDLocalita_seq", count));
	}

	public int getNuovoIDLocalita() throws SQLException {
		// Preloaded ids are used first, oldest first. Only when the list is empty does each call
		// make a round trip to the sequence.
		if(idLocalitaPrecaricati.size()>0)return idLocalitaPrecaricati.removeFirst();
		ResultSet set = stmt.executeQuery("SELECT nextval('public.\"tblLocalita_IDLocalita_seq\"')");
		set.next();
		int newID = set.getInt(1);
		set.close();
		return newID;
	}

	/**
	 * Each locality must already hold its final idLocalita, for example one from
	 * getNuovoIDLocalita.
	 */
	public void aggiungiLocalita(TipiCodice datiTipiCodice, Set<DatiLocalita> datiLoc) throws SQLException {
		if(datiLoc.isEmpty())return;
		PreparedStatement pstmt = con.prepareStatement("INSERT INTO \"tblLocalita\" (\"IDLocalita\", \"IDScenario\", \"IDGestore\", \"IDTipoLocalita\",\"Latitudine\", \"Longitudine\", \"DistanzaPuntaScambiSx\", \"DistanzaPuntaScambiDx\", \"CoincidenzaStessoMarciapiede\", \"CoincidenzaAltroMarciapiede\", \"StazioneDiConfine\", \"GradoImportanza\", \"UUID\", \"IDStationLoadFactor\", \"Commento\") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
		PreparedStatement pstmtC = con.prepareStatement("INSERT INTO \"tblLocalitaCodice\" (\"IDLocalita\", \"IDTipoCodice\", \"CodiceLocalita\") VALUES (?, ?, ?);");
		for(DatiLocalita dl : datiLoc){
			// A locality with no descriptions is neither inserted nor marked as not new. It stays
			// new and will be offered again on the next save.
			if(dl.mappaDescrizioni.isEmpty())continue;
			pstmt.setInt(1, dl.idLocalita);
			pstmt.setInt(2, idScenario);
			pstmt.setInt(3, dl.idGestore);
			pstmt.setInt(4, dl.getTipo().getID());
			if(dl.latitudine == null)pstmt.setNull(5, Types.DOUBLE);
			else pstmt.setDouble(5, dl.latitudine);
			if(dl.longitudine == null)pstmt.setNull(6, Types.DOUBLE);
			else pstmt.setDouble(6, dl.longitudine);
			if(dl.distanzaPSSx == null)pstmt.setNull(7, Types.INTEGER);
			else pstmt.setInt(7, dl.distanzaPSSx);
			if(dl.distanzaPSDx == null)pstmt.setNull(8, Types.INTEGER);
			else pstmt.setInt(8, dl.distanzaPSDx);
			if(dl.coincidenzaStessoMarciapiede == null)pstmt.setNull(9, Types.INTEGER);
			else pstmt.setInt(9, dl.coincidenzaStessoMarciapiede);
			if(dl.coincidenzaAltroMarciapiede == null)pstmt.setNull(10, Types.INTEGER);
			else pstmt.setInt(10, dl.coincidenzaAltroMarciapiede);
			pstmt.setBoolean(11, dl.stazioneDiConfine);
			pstmt.setInt(12, dl.getGradoImportanza());
			pstmt.setString(13, dl.uuid);
			pstmt.setInt(14, dl.getStationLoadFactor().getID());
			if(dl.getCommento() == null)pstmt.setNull(15, Types.BINARY);
			else pstmt.setBytes(15, dl.getCommento());
			pstmt.addBatch();
			for(Map.Entry<Integer, String> eis : datiTipiCodice.filtraDescrizioniPerSalvataggioOld(dl.mappaDescrizioni)){
				// Null or empty codes are not written. An empty string never becomes a row in
				// tblLocalitaCodice.
				if(eis.getValue() == null || eis.getValue().isEmpty())continue;
				pstmtC.setInt(1, dl.idLocalita);
				pstmtC.setInt(2, eis.getKey());
				pstmtC.setString(3, eis.getValue());
				pstmtC.addBatch();
			}
			dl.setNonNuovo();
		}
		// The tblLocalita batch runs before the code batch, so every code row refers to a locality
		// that already exists within the transaction.
		pstmt.executeBatch();
		pstmt.close();
		pstmtC.executeBatch();
		pstmtC.close();
	}

	/**
	 * The codes of each locality are replaced completely: all old rows are deleted, then the
	 * filtered current ones are inserted.
	 */
	public void modificaLocalita(TipiCodice datiTipiCodice, Set<DatiLocalita> datiLoc) throws SQLException {
		if(datiLoc.isEmpty())return;
		PreparedStatement pstmt = con.prepareStatement("UPDATE \"tblLocalita\" SET \"IDGestore\"=?, \"IDTipoLocalita\"=?, \"Latitudine\"=?, \"Longitudine\"=?, \"DistanzaPuntaScambiSx\"=?, \"DistanzaPuntaScambiDx\"=?, \"CoincidenzaStessoMarciapiede\"=?, \"CoincidenzaAltroMarciapiede\"=?, \"StazioneDiConfine\"=?, \"GradoImportanza\"=?, \"IDStationLoadFactor\"=?, \"DataUltimaModifica\"=?, \"Commento\"=? WHERE (\"IDLocalita\"=?);");
		PreparedStatement pstmtDel = con.prepareStatement("DELETE FROM \"tblLocalitaCodice\" WHERE \"IDLocalita\"=?;");
		PreparedStatement pstmtC = con.prepareStatement("INSERT INTO \"tblLocalitaCodice\" (\"IDLocalita\", \"IDTipoCodice\", \"CodiceLocalita\") VALUES (?, ?, ?);");
		for(DatiLocalita dl : datiLoc){
			pstmt.setInt(1, dl.idGestore);
			pstmt.setInt(2, dl.getTipo().getID());
			if(dl.latitudine == null)pstmt.setNull(3, Types.FLOAT);
			else pstmt.setDouble(3, dl.latitudine);
			if(dl.longitudine == null)pstmt.setNull(4, Types.FLOAT);
			else pstmt.setDouble(4, dl.longitudine);
			if(dl.distanzaPSSx == null)pstmt.setNull(5, Types.INTEGER);
			else pstmt.setInt(5, dl.distanzaPSSx);
			if(dl.distanzaPSDx == null)pstmt.setNull(6, Types.INTEGER);
			else pstmt.setInt(6, dl.distanzaPSDx);
			if(dl.coincidenzaStessoMarciapiede == null)pstmt.setNull(7, Types.INTEGER);
			else pstmt.setInt(7, dl.coincidenzaStessoMarciapiede);
			if(dl.coincidenzaAltroMarciapiede == null)pstmt.setNull(8, Types.INTEGER);
			else pstmt.setInt(8, dl.coincidenzaAltroMarciapiede);
			pstmt.setBoolean(9, dl.stazioneDiConfine);
			pstmt.setInt(10, dl.getGradoImportanza());
			pstmt.setInt(11,dl.getStationLoadFactor().getID());
			pstmt.setTimestamp(12, new Timestamp(dl.dataUltimaModifica.getTime()));
			if(dl.getCommento() == null)pstmt.setNull(13, Types.BINARY);
			else pstmt.setBytes(13, dl.getCommento());
			pstmt.setInt(14, dl.idLocalita);
			pstmt.addBatch();
			pstmtDel.setInt(1, dl.idLocalita);
			pstmtDel.addBatch();
			for(Map.Entry<Integer, String> eis : datiTipiCodice.filtraDescrizioniPerSalvataggioOld(dl.mappaDescrizioni)){
				pstmtC.setInt(1, dl.idLocalita);
				pstmtC.setInt(2, eis.getKey());
				pstmtC.setString(3, eis.getValue());
				pstmtC.addBatch();
			}
		}
		// The order of the three batches matters. If the delete ran after the insert, it would
		// also remove the codes that were just written.
		pstmt.executeBatch();
		pstmt.close();
		pstmtDel.executeBatch();
		pstmtDel.close();
		pstmtC.executeBatch();
		pstmtC.close();
	}

	/**
	 * This does the same replacement as the batch version for a single locality, with one
	 * statement run at a time.
	 */
	public void modificaLocalita(TipiCodice datiTipiCodice, DatiLocalita dl) throws SQLException {
		PreparedStatement pstmt = con.prepareStatement("UPDATE \"tblLocalita\" SET \"IDGestore\"=?, \"IDTipoLocalita\"=?, \"Latitudine\"=?, \"Longitudine\"=?, \"DistanzaPuntaScambiSx\"=?, \"DistanzaPuntaScambiDx\"=?, \"CoincidenzaStessoMarciapiede\"=?, \"CoincidenzaAltroMarciapiede\"=?, \"StazioneDiConfine\"=?, \"GradoImportanza\"=?, \"IDStationLoadFactor\"=?, \"DataUltimaModifica\"=?, \"Commento\"=? WHERE (\"IDLocalita\"=?);");
		pstmt.setInt(1, dl.idGestore);
		pstmt.setInt(2, dl.getTipo().getID());
		if(dl.latitudine == null)pstmt.setNull(3, Types.FLOAT);
		else pstmt.setDouble(3, dl.latitudine);
		if(dl.longitudine == null)pstmt.setNull(4, Types.FLOAT);
		else pstmt.setDouble(4, dl.longitudine);
		if(dl.distanzaPSSx == null)pstmt.setNull(5, Types.INTEGER);
		else pstmt.setInt(5, dl.distanzaPSSx);
		if(dl.distanzaPSDx == null)pstmt.setNull(6, Types.INTEGER);
		else pstmt.setInt(6, dl.distanzaPSDx);
		if(dl.coincidenzaStessoMarciapiede == null)pstmt.setNull(7, Types.INTEGER);
		else pstmt.setInt(7, dl.coincidenzaStessoMarciapiede);
		if(dl.coincidenzaAltroMarciapiede == null)pstmt.setNull(8, Types.INTEGER);
		else pstmt.setInt(8, dl.coincidenzaAltroMarciapiede);
		pstmt.setBoolean(9, dl.stazioneDiConfine);
		pstmt.setInt(10, dl.getGradoImportanza());
		pstmt.setInt(11,dl.getStationLoadFactor().getID());
		pstmt.setTimestamp(12, new Timestamp(dl.dataUltimaModifica.getTime()));
		if(dl.getCommento() == null)pstmt.setNull(13, Types.BINARY);
		else pstmt.setBytes(13, dl.getCommento());
		pstmt.setInt(14, dl.idLocalita);
		pstmt.executeUpdate();
		pstmt.close();
		pstmt = con.prepareStatement("DELETE FROM \"tblLocalitaCodice\" WHERE \"IDLocalita\"=?;");
		pstmt.setInt(1, dl.idLocalita);
		pstmt.executeUpdate();
		pstmt.close();
		pstmt = con.prepareStatement("INSERT INTO \"tblLocalitaCodice\" (\"IDLocalita\", \"IDTipoCodice\", \"CodiceLocalita\") VALUES (?, ?, ?);");
		// The locality id stays bound across the repeated executions below, so only the code type
		// and the code change on each row.
		pstmt.setInt(1,dl.idLocalita);
		for(Map.Entry<Integer, String> eis : datiTipiCodice.filtraDescrizioniPerSalvataggioOld(dl.mappaDescrizioni)){
			pstmt.setInt(2, eis.getKey());
			pstmt.setString(3, eis.getValue());
			pstmt.executeUpdate();
		}
		pstmt.close();
	}

	public void eliminaLocalita(int idLocalita) throws SQLException {
		// The track ids are collected first, because the rows that refer to them must go before
		// the tracks themselves.
		ResultSet res = stmt.executeQuery("SELECT \"IDBinarioStazione\" FROM \"tblBinarioStazione\" WHERE \"IDLocalita\"="+idLocalita);
		String binariDaEliminare = "ARRAY[";
		while(res.next())binariDaEliminare += res.getInt(1)+", ";
		res.close();
		// Cutting two characters removes the final ", ". For ids 4 and 9 this gives "ARRAY[4, 9]".
		// With no tracks, "ARRAY[" becomes "ARRA]", which is 5 characters.
		binariDaEliminare = binariDaEliminare.substring(0, binariDaEliminare.length()-2)+"]";
		//Binari della stazione
		if(binariDaEliminare.length()>6){
			stmt.executeUpdate("DELETE FROM \"tblBinarioStazioneCodice\" WHERE \"IDBinarioStazione\"=ANY("+binariDaEliminare+");");
			stmt.executeUpdate("DELETE FROM \"tblPath\" WHERE \"IDBinarioStart\"=ANY("+binariDaEliminare+");");
			stmt.executeUpdate("DELETE FROM \"tblPath\" WHERE \"IDBinarioStop\"=ANY("+binariDaEliminare+");");
			stmt.executeUpdate("DELETE FROM \"tblItinerariStazione\" WHERE \"IDBinarioStazione\"=ANY("+binariDaEliminare+");");
		}
		// The dependent rows are deleted before the tblLocalita row itself, which is the last
		// statement of the method.
		stmt.executeUpdate("DELETE FROM \"tblMatriceStazione\" WHERE \"IDLocalita\"="+idLocalita);
		stmt.executeUpdate("DELETE FROM \"tblBinarioStazione\" WHERE \"IDLocalita\"="+idLocalita);
		stmt.executeUpdate("DELETE FROM \"tblMarciapiede\" WHERE \"IDLocalita\"="+idLocalita);
		stmt.executeUpdate("DELETE FROM \"tblArcoLocalita\" WHERE \"IDLocalita\"="+idLocalita);
		stmt.executeUpdate("DELETE FROM \"tblLocalitaCodice\" WHERE \"IDLocalita\"="+idLocalita);
		stmt.executeUpdate("DELETE FROM \"tblLocalitaDeposito\" WHERE \"IDLocalita\"="+idLocalita);
		// A locality can appear in tblLocalitaDeposito both as the locality and as the depot, so
		// both references are removed.
		stmt.executeUpdate("DELETE FROM \"tblLocalitaDeposito\" WHERE \"IDDeposito\"="+idLocalita);
		stmt.executeUpdate("DELETE FROM \"tblLocalitaAreaSimulazione\" WHERE \"IDLocalita\"="+idLocalita);
		stmt.executeUpdate("DELETE FROM \"tblLocalitaFileSimulazione\" WHERE \"IDLocalita\"="+idLocalita);
		stmt.executeUpdate("DELETE FROM \"tblPathManovra\" WHERE \"IDLocalita\"="+idLocalita);
		stmt.executeUpdate("DELETE FROM \"tblLocalita\" WHERE \"IDLocalita\"="+idLocalita);
	}

	public void aggiornaDataInfrastruttura() throws SQLException {
		if(semaphore.availablePermits()>0)throw new RuntimeException("Devo prima iniziare una transazione!");
		// NOW() takes the time from the database, not from this machine, so the value matches the
		// server time of the transaction.
		stmt.executeUpdate("UPDATE \"tblScenario\" SET \"UltimoEditingInfrastruttura\"=NOW() WHERE \"IDScenario\"="+idScenario);
	}

	/**
	 * Returns true, and deletes nothing, when the composition is still used by a train, family,
	 * depot capacity or manoeuvre. Returns false after deleting it.
	 */
	public boolean eliminaComposizione(int idComposizione) throws SQLException {
		if(semaphore.availablePermits()>0)throw new RuntimeException("Devo prima iniziare una transazione!");
		ResultSet set = stmt.executeQuery("SELECT * FROM \"tblComposizioneTreno\" WHERE \"IDComposizione\"="+idComposizione);
		//composizioni associate ad un treno!!!
		if(set.next()){
			set.close();
			return true; //non faccio nulla
		}
		set.close();
		set = stmt.executeQuery("SELECT * FROM \"tblComposizioneFamiglia\" WHERE \"IDComposizione\"="+idComposizione);
		if(set.next()){
			set.close();
			return true; //non faccio nulla
		}
		set.close();
		set = stmt.executeQuery("SELECT * FROM \"tblDepositoCapacita\" WHERE \"IDComposizione\"="+idComposizione);
		if(set.next()){
			set.close();
			return true; //non faccio nulla
		}
		set.close();
		set = stmt.executeQuery("SELECT * FROM \"tblManovra\" WHERE \"IDComposizione\"="+idComposizione);
		if(set.next()){
			set.close();
			return true; //non faccio nulla
		}
		set.close();
		// The part and code rows are deleted before tblComposizione, which is removed last.
		stmt.executeUpdate("DELETE FROM \"tblComposizioneParte\" WHERE \"IDComposizione\"="+idComposizione+";");
		stmt.executeUpdate("DELETE FROM \"tblComposizioneCodice\" WHERE \"IDComposizione\"="+idComposizione+";");
		stmt.executeUpdate("DELETE FROM \"tblComposizione\" WHERE \"IDComposizione\"="+idComposizione+";");
		return false;
		
	}

	
}
