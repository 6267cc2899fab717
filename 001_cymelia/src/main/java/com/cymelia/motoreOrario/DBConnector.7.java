package com.cymelia.motoreOrario;
import com.cymelia.motoreOrario.datiComuni.datamodel.ICategorieTreni;
import com.cymelia.motoreOrario.datiComuni.datamodel.IStationLoadFactor;
import com.cymelia.motoreOrario.datiComuni.datamodel.TipiCodice;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiArcoLocalita;
import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.DatiItinerarioDrittaStazione;
import com.cymelia.strutture.DatiMarciapiede;
import com.cymelia.strutture.DatiTDSMinimo;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiStationLoadFactor;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;

public class DBConnector {

	private Connection con;

	private int idScenario;

	private boolean salvataggioStorico;

	private Statement stmt;

	private Semaphore semaphore = new Semaphore(1);

	public void modificaBinariStazione(TipiCodice datiTipiCodice, Set<DatiBinario> setBinari) throws SQLException {
		// The semaphore has one permit, so a free permit means no transaction has been started;
		// every write and most reads here must run inside one.
		if(semaphore.availablePermits() > 0)
			throw new RuntimeException("Devo prima iniziare una transazione!");

		// Returning early on an empty set avoids preparing statements that would run empty
		// batches.
		if(setBinari.isEmpty())
			return;

		PreparedStatement pstmt =  con.prepareStatement(
				"UPDATE \"tblBinarioStazione\" SET \"IDLocalita\"=?, \"Lunghezza\"=?, \"Posizione\"=?, \"PosizioneAsseStazione\"=?, \"IngressoSuOccupato\"=?, \"IDMarciapiede\"=?, \"Virtuale\"=? WHERE \"IDBinarioStazione\"=?");

		PreparedStatement pstmtDel =  con.prepareStatement(
				"DELETE FROM \"tblBinarioStazioneCodice\" WHERE \"IDBinarioStazione\"=?");

		PreparedStatement pstmtC =  con.prepareStatement(
				"INSERT INTO \"tblBinarioStazioneCodice\" (\"IDBinarioStazione\", \"IDTipoCodice\", \"Nome\", \"Lato\") VALUES (?, ?, ?, ?);");

		for(DatiBinario datiBinario:setBinari) {
			pstmt.setInt(1, datiBinario.idLocalita);
			if(datiBinario.lunghezza==null)
				pstmt.setNull(2, java.sql.Types.INTEGER);
			else
				pstmt.setInt(2, datiBinario.lunghezza);
			pstmt.setInt(3, datiBinario.posizione);
			if(datiBinario.posizioneAsseStazione==null)
				pstmt.setNull(4, java.sql.Types.INTEGER);
			else
				pstmt.setInt(4, datiBinario.posizioneAsseStazione);
			pstmt.setBoolean(5, datiBinario.ingressoSuOccupato);
			if(datiBinario.idMarciapiede==null)
				pstmt.setNull(6, java.sql.Types.INTEGER);
			else
				pstmt.setInt(6, datiBinario.idMarciapiede);
			pstmt.setBoolean(7, datiBinario.isVirtuale());
			pstmt.setInt(8, datiBinario.idBinario);
			pstmt.addBatch();

			pstmtDel.setInt(1, datiBinario.idBinario);
			pstmtDel.addBatch();

			// Plain descriptions are stored with a blank side, the left and right signal names
			// with "S" and "D"; all three go to the same table keyed by track and code type.
			for(Map.Entry<Integer, String> eis : datiTipiCodice.filtraDescrizioniPerSalvataggioOld(datiBinario.mappaDescrizioniBinario)) {
				pstmtC.setInt(1, datiBinario.idBinario);
				pstmtC.setInt(2, eis.getKey());
				pstmtC.setString(3, eis.getValue());
				pstmtC.setString(4, " ");
				pstmtC.addBatch();
			}

			for(int idTipoCodice : datiBinario.mappaDescrizioniSegnaleSx.keySet()) {
				pstmtC.setInt(1, datiBinario.idBinario);
				pstmtC.setInt(2, idTipoCodice);
				pstmtC.setString(3, datiBinario.mappaDescrizioniSegnaleSx.get(idTipoCodice));
				pstmtC.setString(4, "S");
				pstmtC.addBatch();
			}

			for(int idTipoCodice : datiBinario.mappaDescrizioniSegnaleDx.keySet()) {
				pstmtC.setInt(1, datiBinario.idBinario);
				pstmtC.setInt(2, idTipoCodice);
				pstmtC.setString(3, datiBinario.mappaDescrizioniSegnaleDx.get(idTipoCodice));
				pstmtC.setString(4, "D");
				pstmtC.addBatch();
			}
		}

		// The batches run in this order: the track updates first, then the delete of every code
		// row of those tracks, then the inserts, so the new codes are never removed by the delete
		// of the same call.
		pstmt.executeBatch();
		pstmt.close();

		pstmtDel.executeBatch();
		pstmtDel.close();

		pstmtC.executeBatch();
		pstmtC.close();
	}

	public void eliminaBinarioStazione(int idBinarioStazione) throws SQLException {
		if(semaphore.availablePermits() > 0)
			throw new RuntimeException("Devo prima iniziare una transazione!");

		// Rows that point to the track are removed or cleared first, and the track row itself
		// last, so no reference to it is left when it is deleted.
		stmt.executeUpdate("DELETE FROM \"tblPath\" WHERE \"IDBinarioStart\"="+idBinarioStazione);
		stmt.executeUpdate("DELETE FROM \"tblPath\" WHERE \"IDBinarioStop\"="+idBinarioStazione);
		stmt.executeUpdate("DELETE FROM \"tblMatriceStazione\" WHERE \"IDBinarioStazione\"="+idBinarioStazione);
		stmt.executeUpdate("DELETE FROM \"tblBinarioStazioneCodice\" WHERE \"IDBinarioStazione\"="+idBinarioStazione);
		stmt.executeUpdate("UPDATE \"tblPercorsoLocalita\" SET \"IDBinario\" = NULL WHERE \"IDBinario\"="+idBinarioStazione);
		stmt.executeUpdate("DELETE FROM \"tblBinarioStazione\" WHERE \"IDBinarioStazione\"="+idBinarioStazione);
	}

	public Map<Integer, Map<Integer, DatiMarciapiede>> leggiMarciapiedi() throws SQLException {
		if(semaphore.availablePermits() > 0)
			throw new RuntimeException("Devo prima iniziare una transazione!");

		Map<Integer, Map<Integer, DatiMarciapiede>> ret = new HashMap<Integer, Map<Integer, DatiMarciapiede>>();
		PreparedStatement pstmt = con.prepareStatement("SELECT \"tblMarciapiede\".\"IDMarciapiede\", \"tblMarciapiede\".\"IDLocalita\", "
						+ "\"Lunghezza\", \"Posizione\", \"PosizioneAsseStazione\" " + "FROM \"tblMarciapiede\" "
						+ "JOIN \"tblLocalita\" ON (\"tblLocalita\".\"IDLocalita\" = \"tblMarciapiede\".\"IDLocalita\") "
						+ "WHERE \"IDScenario\"=?");
		pstmt.setInt(1, idScenario);
		ResultSet set = pstmt.executeQuery();
		while (set.next()) {
			int idLocalita = set.getInt(2);
			// Results are grouped by station: the outer key is IDLocalita, the inner key
			// IDMarciapiede.
			Map<Integer, DatiMarciapiede> mapDM = ret.get(idLocalita);
			if (mapDM == null) {
				mapDM = new HashMap<Integer, DatiMarciapiede>();
				ret.put(idLocalita, mapDM);
			}
			DatiMarciapiede dm = new DatiMarciapiede(false);
			dm.idMarciapiede = set.getInt(1);
			dm.idLocalita = idLocalita;
			dm.lunghezza = set.getInt(3);
			// getInt returns 0 for SQL NULL, so wasNull is checked right after each nullable
			// column to keep null apart from a real 0.
			if (set.wasNull())
				dm.lunghezza = null;
			// Posizione is read with no null check, so a NULL there becomes 0.
			dm.posizione = set.getInt(4);
			dm.posizioneAsseStazione = set.getInt(5);
			if (set.wasNull())
				dm.posizioneAsseStazione = null;
			mapDM.put(dm.idMarciapiede, dm);
		}
		set.close();
		pstmt.close();

		return ret;
	}

	/**
	 * Takes the next value of the platform sequence without checking for a transaction; each call
	 * uses up a value even if the platform is never saved.
	 */
	public int getNuovoIDMarciapiede() throws SQLException {
		ResultSet set = stmt.executeQuery("SELECT nextval('public.\"tblMarciapiede_IDMarciapiede_seq\"')");
		set.next();
		int newID = set.getInt(1);
		set.close();
		return newID;
	}

	public void aggiungiMarciapiede(DatiMarciapiede datiMarciapiede) throws SQLException {
		if(semaphore.availablePermits() > 0)
			throw new RuntimeException("Devo prima iniziare una transazione!");

		PreparedStatement pstmt = con.prepareStatement("INSERT INTO \"tblMarciapiede\" (\"IDMarciapiede\", \"IDLocalita\", "
						+ "\"Lunghezza\", \"Posizione\", \"PosizioneAsseStazione\") "
						+ "VALUES (?, ?, ?, ?, ?);");

		pstmt.setInt(1, datiMarciapiede.idMarciapiede);
		pstmt.setInt(2, datiMarciapiede.idLocalita);
		if(datiMarciapiede.lunghezza==null)
			pstmt.setNull(3, java.sql.Types.INTEGER);
		else
			pstmt.setInt(3, datiMarciapiede.lunghezza);
		pstmt.setInt(4, datiMarciapiede.posizione);
		if(datiMarciapiede.posizioneAsseStazione==null)
			pstmt.setNull(5, java.sql.Types.INTEGER);
		else
			pstmt.setInt(5, datiMarciapiede.posizioneAsseStazione);

		pstmt.executeUpdate();
		pstmt.close();

		// Marked as no longer new only after the insert has run, so a failed insert leaves the
		// object new.
		datiMarciapiede.setNonNuovo();
	}

	public void modificaMarciapiede(DatiMarciapiede datiMarciapiede) throws SQLException {
		if(semaphore.availablePermits() > 0)
			throw new RuntimeException("Devo prima iniziare una transazione!");

		PreparedStatement pstmt = con.prepareStatement(
				"UPDATE \"tblMarciapiede\" SET \"IDLocalita\"=?, \"Lunghezza\"=?, \"Posizione\"=?, \"PosizioneAsseStazione\"=? WHERE \"IDMarciapiede\"=?");

		pstmt.setInt(1, datiMarciapiede.idLocalita);
		if(datiMarciapiede.lunghezza==null)
			pstmt.setNull(2, java.sql.Types.INTEGER);
		else
			pstmt.setInt(2, datiMarciapiede.lunghezza);
		pstmt.setInt(3, datiMarciapiede.posizione);
		if(datiMarciapiede.posizioneAsseStazione==null)
			pstmt.setNull(4, java.sql.Types.INTEGER);
		else
			pstmt.setInt(4, datiMarciapiede.posizioneAsseStazione);
		pstmt.setInt(5, datiMarciapiede.idMarciapiede);

		pstmt.executeUpdate();
		pstmt.close();
	}

	public void eliminaMarciapiede(int idBinarioMarciapiede) throws SQLException {
		if(semaphore.availablePermits() > 0)
			throw new RuntimeException("Devo prima iniziare una transazione!");

		// Tracks lose their platform link before the platform row is deleted, so they stay but
		// with no platform.
		stmt.executeUpdate("UPDATE \"tblBinarioStazione\" SET \"IDMarciapiede\"=null WHERE \"IDMarciapiede\"="+idBinarioMarciapiede);
		stmt.executeUpdate("DELETE FROM \"tblMarciapiede\" WHERE \"IDMarciapiede\"="+idBinarioMarciapiede);
	}

	/**
	 * @return the minimum TDS values of the current scenario; station load factors
	 *         and train categories not found in slf and ct are left null
	 */
	public List<DatiTDSMinimo> leggiTDSMinimo(ICategorieTreni ct, IStationLoadFactor slf) throws SQLException {
		if(semaphore.availablePermits() > 0)
			throw new RuntimeException("Devo prima iniziare una transazione!");

		// Lookup maps by ID; a later ID repeated in the lists replaces the earlier one.
		Map<Integer, IDatiStationLoadFactor> mapStationLoadFactor = new HashMap<Integer, IDatiStationLoadFactor>();
		for(IDatiStationLoadFactor dslf:slf.getListaStationLoadFactor())
			mapStationLoadFactor.put(dslf.getID(), dslf);

		Map<Integer, IDatiCategoriaTreno> mapCategorieTreno = new HashMap<Integer, IDatiCategoriaTreno>();
		for(IDatiCategoriaTreno dct:ct.getCategorieOrdinate())
			mapCategorieTreno.put(dct.getID(), dct);
		List<DatiTDSMinimo> ret = new LinkedList<DatiTDSMinimo>();
		String query = "SELECT \"IDStationLoadFactor\", \"IDCategoriaTreno\", \"TDSMinimoPunta\", \"TDSMinimoMorbida\", "
				+ "\"TDSPianificato\", \"DeltaTDSGiro\" FROM \"tblTDSMinimo\" WHERE (\"IDScenario\"=" + idScenario + ");";
		ResultSet set = stmt.executeQuery(query);
		while (set.next()) {
			DatiTDSMinimo dtds = new DatiTDSMinimo();
			dtds.setStationLoadFactor(mapStationLoadFactor.get(set.getInt(1)));
			dtds.setCategoriaTreno(mapCategorieTreno.get(set.getInt(2)));
			// Only the off-peak and planned values are turned back to null; a NULL peak or delta
			// value is read as 0.
			dtds.tdsMinimoPunta = set.getInt(3);
			dtds.tdsMinimoMorbida = set.getInt(4);
			if(set.wasNull())
				dtds.tdsMinimoMorbida = null;
			dtds.tdsPianificato = set.getInt(5);
			if(set.wasNull())
				dtds.tdsPianificato = null;
			dtds.deltaTDSGiro = set.getInt(6);
			ret.add(dtds);
		}
		set.close();

		return ret;
	}

	public void aggiungiTDSMinimi(Iterable<DatiTDSMinimo> listaDatiTDSMinimi, int idVersione) throws SQLException {
		if(semaphore.availablePermits() > 0)
			throw new RuntimeException("Devo prima iniziare una transazione!");

		// Open history rows carry 2147483646 as their upper version; they are closed at
		// idVersione-1 before the new rows are written open, so for idVersione 12 the old rows end
		// at 11 and the new ones start at 12.
		if(salvataggioStorico) {
			//Chiudo le righe dello storico ancora aperte alla versione precedente
			stmt.executeUpdate("UPDATE \"tblTDSMinimo_Storico\" SET \"IDVersioneOrarioA\"=" + (idVersione-1)
					+ " WHERE (\"IDScenario\"=" + idScenario + " AND \"IDVersioneOrarioA\"=" + 2147483646L + ");");
		}

		// The live table is replaced wholesale for the scenario, so listaDatiTDSMinimi must hold
		// every row to keep, not only changed ones; an empty iterable leaves the scenario with no
		// rows.
		stmt.executeUpdate("DELETE FROM \"tblTDSMinimo\" WHERE \"IDScenario\"=" + idScenario);

		PreparedStatement pstmt1 = con.prepareStatement(
						"INSERT INTO \"tblTDSMinimo_Storico\"(\"IDVersioneOrarioDa\", \"IDVersioneOrarioA\", "
						+ "\"IDStationLoadFactor\", \"IDCategoriaTreno\", \"TDSMinimoPunta\", \"TDSMinimoMorbida\", "
						+ "\"TDSPianificato\", \"DeltaTDSGiro\", \"IDScenario\") "
						+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?);");
		PreparedStatement pstmt2 = con.prepareStatement(
						"INSERT INTO \"tblTDSMinimo\"(\"IDStationLoadFactor\", \"IDCategoriaTreno\", \"TDSMinimoPunta\", "
						+ "\"TDSMinimoMorbida\", \"TDSPianificato\", \"DeltaTDSGiro\", \"IDScenario\") "
						+ "VALUES (?, ?, ?, ?, ?, ?, ?);");
		for(DatiTDSMinimo dtds:listaDatiTDSMinimi) {
			if(salvataggioStorico) {
				pstmt1.setInt(1, idVersione);
				pstmt1.setLong(2, 2147483646L);
				// Both the station load factor and the train category must be set here, since
				// getID() is called on them; rows read by leggiTDSMinimo with unknown IDs carry
				// null and cannot be saved back as they are.
				pstmt1.setInt(3, dtds.getStationLoadFactor().getID());
				pstmt1.setInt(4, dtds.getCategoriaTreno().getID());
				pstmt1.setInt(5, dtds.tdsMinimoPunta);
				if(dtds.tdsMinimoMorbida==null)
					pstmt1.setNull(6, java.sql.Types.INTEGER);
				else
					pstmt1.setInt(6, dtds.tdsMinimoMorbida);
				if(dtds.tdsPianificato==null)
					pstmt1.setNull(7, java.sql.Types.INTEGER);
				else
					pstmt1.setInt(7, dtds.tdsPianificato);
				pstmt1.setInt(8, dtds.deltaTDSGiro);
				pstmt1.setInt(9, idScenario);
				pstmt1.addBatch();
			}

			pstmt2.setInt(1, dtds.getStationLoadFactor().getID());
			pstmt2.setInt(2, dtds.getCategoriaTreno().getID());
			pstmt2.setInt(3, dtds.tdsMinimoPunta);
			if(dtds.tdsMinimoMorbida==null)
				pstmt2.setNull(4, java.sql.Types.INTEGER);
			else
				pstmt2.setInt(4, dtds.tdsMinimoMorbida);
			if(dtds.tdsPianificato==null)
				pstmt2.setNull(5, java.sql.Types.INTEGER);
			else
				pstmt2.setInt(5, dtds.tdsPianificato);
			pstmt2.setInt(6, dtds.deltaTDSGiro);
			pstmt2.setInt(7, idScenario);
			pstmt2.addBatch();
		}

		// If salvataggioStorico is false nothing was added to pstmt1 and the batch runs empty.
		pstmt1.executeBatch();
		pstmt1.close();

		pstmt2.executeBatch();
		pstmt2.close();
	}

	public Map<Integer, LinkedList<DatiArcoLocalita>> leggiDatiArcoLocalita(Map<Integer, DatiArco> mapArchi) throws SQLException {
		if(semaphore.availablePermits() > 0) throw new RuntimeException("Devo prima iniziare una transazione!");

		Map<Integer, LinkedList<DatiArcoLocalita>> ret = new HashMap<Integer, LinkedList<DatiArcoLocalita>>();
		PreparedStatement pstmt = con.prepareStatement("SELECT \"IDArco\", \"tblArcoLocalita\".\"IDLocalita\", \"Lato\", "
				+ "\"Posizione\" FROM \"tblArcoLocalita\" JOIN \"tblLocalita\" ON (\"tblArcoLocalita\".\"IDLocalita\"=\"tblLocalita\".\"IDLocalita\") "
				+ "WHERE \"IDScenario\"=?;");
		pstmt.setInt(1, idScenario);
		ResultSet set = pstmt.executeQuery();
		while (set.next()) {
			DatiArcoLocalita dal = new DatiArcoLocalita();
			dal.idArco = set.getInt("IDArco");
			dal.idLocalita = set.getInt("IDLocalita");

			DatiArco da = mapArchi.get(dal.idArco);
			// An edge is kept only if it is known and one of its two ends is this station; any
			// other row is reported on stderr and skipped, so the result can hold fewer rows than
			// the table.
			if(da==null || (da.idLocalitaProvenienza!=dal.idLocalita && da.idLocalitaDestinazione!=dal.idLocalita)) {
				System.err.println("Ignoring edge " +  (da==null?"null":da.idArco)
						+ " in layout of station/juction " + dal.idLocalita
						+ ". It is advised to reset the layout of this station to permanently remove this error.");
				continue;
			}

			dal.posizione = set.getInt("Posizione");
			// An unknown or null side name falls back to S instead of failing the whole read.
			try{ dal.lato = DatiArcoLocalita.LatoStazione.valueOf(set.getString("Lato")); }
			catch(IllegalArgumentException ex) { dal.lato = DatiArcoLocalita.LatoStazione.S; }

			// Edges are grouped by station in the order the rows come back from the query.
			LinkedList<DatiArcoLocalita> ldal = ret.get(dal.idLocalita);
			if(ldal == null) {
				ldal = new LinkedList<DatiArcoLocalita>();
				ret.put(dal.idLocalita,ldal);
			}
			ldal.add(dal);
		}
		set.close();

		pstmt.close();

		return ret;
	}

	public void salvaDatiArcoLocalita(Map<Integer, Collection<DatiArcoLocalita>> datiArcoLocalitaDaSalvare) throws SQLException {
		if(semaphore.availablePermits() > 0)
			throw new RuntimeException("Devo prima iniziare una transazione!");

		PreparedStatement pstmtDel = con.prepareStatement("DELETE FROM \"tblArcoLocalita\" WHERE \"IDLocalita\"=?;");
		PreparedStatement pstmtIns = con.prepareStatement("INSERT INTO \"tblArcoLocalita\"(\"IDArco\", \"IDLocalita\", \"Lato\", "
				+ "\"Posizione\") VALUES (?, ?, ?, ?);");
		// Each station listed is cleared first, so a null or empty collection just removes all its
		// edges.
		for (Map.Entry<Integer, Collection<DatiArcoLocalita>> e : datiArcoLocalitaDaSalvare.entrySet()) {
			int idLocalita = e.getKey();
			Collection<DatiArcoLocalita> listaDatiArcoLocalita = e.getValue();

			pstmtDel.setInt(1, idLocalita);
			pstmtDel.addBatch();
			if (listaDatiArcoLocalita != null) {
				for(DatiArcoLocalita dal:listaDatiArcoLocalita) {
					pstmtIns.setInt(1, dal.idArco);
					pstmtIns.setInt(2, idLocalita);
					// lato must not be null, since toString() is called on it.
					pstmtIns.setString(3, dal.lato.toString());
					pstmtIns.setInt(4, dal.posizione);
					pstmtIns.addBatch();
				}
			}
		}
		// All deletes run before any insert, so rows inserted for a station in this call are never
		// deleted by it.
		pstmtDel.executeBatch();
		pstmtDel.close();
		pstmtIns.executeBatch();
		pstmtIns.close();
	}

	/**
	 * Unlike most reads here this one runs without checking for a started transaction.
	 */
	public Map<Integer, Set<DatiItinerarioDrittaStazione>> leggiDatiItinerariDrittaStazione() throws SQLException {
		Map<Integer, Set<DatiItinerarioDrittaStazione>> ret = new HashMap<Integer, Set<DatiItinerarioDrittaStazione>>();

		ResultSet res = stmt.executeQuery(
				 "SELECT \"tblItinerariStazione\".\"IDArco\", \"tblItinerariStazione\".\"IDBinarioStazione\", \"tblLocalita\".\"IDLocalita\" "
				+"FROM \"tblItinerariStazione\" "
				+"JOIN \"tblBinarioStazione\" ON (\"tblBinarioStazione\".\"IDBinarioStazione\"=\"tblItinerariStazione\".\"IDBinarioStazione\") "
				+"JOIN \"tblLocalita\" ON (\"tblLocalita\".\"IDLocalita\"=\"tblBinarioStazione\".\"IDLocalita\") "
				+"WHERE \"IDScenario\"=" + idScenario);
		while(res.next()) {
			DatiItinerarioDrittaStazione dids = new DatiItinerarioDrittaStazione();
			dids.idArco = res.getInt(1);
			dids.idBinarioStazione = res.getInt(2);
			int idLocalita = res.getInt(3);

			// Routes are grouped by the station of their track; duplicates are removed only as far
			// as DatiItinerarioDrittaStazione defines equality.
			Set<DatiItinerarioDrittaStazione> sdids = ret.get(idLocalita);
			if(sdids == null)
			{
				sdids = new HashSet<DatiItinerarioDrittaStazione>();
				ret.put(idLocalita, sdids);
			}

			sdids.add(dids);
		}
		res.close();

		return ret;
	}


}
