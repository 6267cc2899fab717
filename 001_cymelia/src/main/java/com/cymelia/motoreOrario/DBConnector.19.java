package com.cymelia.motoreOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiPercorsoPiazzamento;
import com.cymelia.strutture.DatiTreno;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.Semaphore;

public class DBConnector {

	private Connection con;
	private int idScenario;
	private boolean salvataggioStorico;
	private Statement stmt;
	private Semaphore semaphore = new Semaphore(1);


	public Map<IDTreno, Map<Integer, DatiPercorsoPiazzamento>> leggiPiazzamentiTreniSingoli(Collection<IDTreno> collectionIDTreno) throws SQLException {
		// Every public method here requires the caller to hold the single permit of the semaphore.
		// If a permit is still available, no transaction is open and the method throws before
		// touching the database.
		if (semaphore.availablePermits() > 0) throw new RuntimeException("Devo prima iniziare una transazione!");
		// The result is keyed by the integer train id, so when two IDTreno values in the
		// collection share an id, the last one wins. Only single trains are kept here; family
		// trains are read by leggiPiazzamentiDiversiCorseFamiglie.
		Map<Integer, IDTreno> temp = new HashMap<>();
		for (IDTreno idT : collectionIDTreno) {
			if (idT.isTrenoSingolo()) {
				temp.put(idT.getIDTreno(), idT);
			}
		}
		HashMap<IDTreno, Map<Integer, DatiPercorsoPiazzamento>> datiPiazzamentiTreni = new HashMap<>();
		String query = "SELECT \"tblPercorsoLocalita\".\"IDTreno\", \"tblPercorsoLocalita\".\"Passaggio\", "
				+ "\"IDBinario\" FROM \"tblPercorsoLocalita\" JOIN \"tblTreno\" ON (\"tblPercorsoLocalita\""
				+ ".\"IDTreno\" = \"tblTreno\".\"IDTreno\") WHERE \"IDScenario\"=" + idScenario + " ORDER BY"
				+ " \"IDTreno\",\"Passaggio\";";
		// The query returns every train in the scenario, and rows whose id is not in temp are
		// skipped. An empty collection therefore gives an empty map, yet the query still runs.
		ResultSet res = stmt.executeQuery(query);
		while (res.next()) {
			DatiPercorsoPiazzamento dpp = new DatiPercorsoPiazzamento();
			IDTreno idT = temp.get(res.getInt(1));
			if (idT != null) {
				dpp.idTreno = idT;
				dpp.passaggioFamiglia = res.getInt(2);
				dpp.idBinario = res.getInt(3);
				// getInt returns 0 for a SQL NULL, so wasNull is what tells a missing track apart
				// from track 0.
				if (res.wasNull()) dpp.idBinario = null;
				Map<Integer, DatiPercorsoPiazzamento> midpp = datiPiazzamentiTreni.get(idT);
				if (midpp == null) {
					midpp = new HashMap<>();
					datiPiazzamentiTreni.put(idT, midpp);
				}
				// Within one train, entries are keyed by Passaggio, so a repeated Passaggio would
				// overwrite the earlier entry.
				midpp.put(dpp.passaggioFamiglia, dpp);
			}
		}
		return datiPiazzamentiTreni;
	}



	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	///////////////////LETTURA E SCRITTURA INFORMAZIONI TRENO COMUNI AD OGNI CORSA DI UNA STESSA FAMIGLIA///////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public HashMap<IDTreno, Map<Integer, DatiPercorsoPiazzamento>> leggiPiazzamentiDiversiCorseFamiglie(Collection<IDTreno> collectionIDTreno) throws SQLException {
		if (semaphore.availablePermits() > 0) throw new RuntimeException("Devo prima iniziare una transazione!");
		// This is the mirror of the filter in leggiPiazzamentiTreniSingoli: only non-single
		// (family) trains are kept, and their placements come from tblFamigliaTrenoPiazzamento.
		Map<Integer, IDTreno> temp = new HashMap<>();
		for (IDTreno idT : collectionIDTreno) {
			if (!idT.isTrenoSingolo()) {
				temp.put(idT.getIDTreno(), idT);
			}
		}
		HashMap<IDTreno, Map<Integer, DatiPercorsoPiazzamento>> datiPiazzamentiTreni = new HashMap<>();
		String query = "SELECT \"tblFamigliaTrenoPiazzamento\".\"IDTreno\", \"tblFamigliaTrenoPiazzamento\".\"Passaggio\", "
						+ "\"IDBinario\" FROM \"tblTreno\" JOIN \"tblFamigliaTrenoPiazzamento\" ON (\"tblFamigliaTrenoPiazzamento\""
						+ ".\"IDTreno\" = \"tblTreno\".\"IDTreno\") WHERE \"IDScenario\"=" + idScenario
						+ " ORDER BY \"IDTreno\",\"Passaggio\";";
		ResultSet res = stmt.executeQuery(query);
		while (res.next()) {
			DatiPercorsoPiazzamento dpp = new DatiPercorsoPiazzamento();
			IDTreno idT = temp.get(res.getInt(1));
			if (idT != null) {
				dpp.idTreno = idT;
				dpp.passaggioFamiglia = res.getInt(2);
				dpp.idBinario = res.getInt(3);
				if (res.wasNull()) dpp.idBinario = null;
				Map<Integer, DatiPercorsoPiazzamento> midpp = datiPiazzamentiTreni.get(idT);
				if (midpp == null) {
					midpp = new HashMap<>();
					datiPiazzamentiTreni.put(idT, midpp);
				}
				midpp.put(dpp.passaggioFamiglia, dpp);
			}
		}
		return datiPiazzamentiTreni;
	}

	public HashMap<IDTreno, Map<Integer, DatiPercorsoPiazzamento>> leggiPiazzamentiDiversi(Map<IDTreno, ? extends DatiTreno> mapTreni) throws SQLException {
		// Only the keys are used, and single trains among them are dropped by the callee.
		return leggiPiazzamentiDiversiCorseFamiglie(mapTreni.keySet());
	}	

	public void scriviPiazzamentiDiversi(IDTreno idTreno, Map<Integer, DatiPercorsoPiazzamento> mapDPP, int idVersione) throws SQLException {
		if (semaphore.availablePermits() > 0) throw new RuntimeException("Devo prima iniziare una transazione!");
		// A null map returns before any delete, so the stored placements stay untouched. An empty
		// map instead deletes them all and inserts nothing.
		if (mapDPP == null) return;
		// History update: open rows (IDVersioneOrarioA = 2147483646) that began before idVersione
		// are closed at idVersione-1. The new rows then open at idVersione. For example, with
		// idVersione 7, an open row starting at 3 becomes 3..6, and new rows are 7..2147483646.
		if (this.salvataggioStorico) {
			stmt.executeUpdate("UPDATE \"tblFamigliaTrenoPiazzamento_Storico\" SET \"IDVersioneOrarioA\"=" + (idVersione-1)
					+ " WHERE (\"IDTreno\"=" + idTreno.getIDTreno() + " AND \"IDVersioneOrarioDa\"<"
					+ idVersione + " AND \"IDVersioneOrarioA\"=" + 2147483646L + ")");
			PreparedStatement pstmtStorico = con.prepareStatement("INSERT INTO \"tblFamigliaTrenoPiazzamento_Storico\"(\"IDVersioneOrarioDa\", \"IDVersioneOrarioA\", \"IDTreno\", \"Passaggio\", \"IDBinario\") VALUES (?, ?, ?, ?, ?);");
			// Parameters 1 to 3 stay bound across executeUpdate calls, so only Passaggio and
			// IDBinario change per row.
			pstmtStorico.setInt(1, idVersione);
			pstmtStorico.setLong(2, 2147483646L);
			pstmtStorico.setInt(3, idTreno.getIDTreno());
			for (DatiPercorsoPiazzamento dpp : mapDPP.values()) {
				// This mutates the caller's objects so that they point at the train they were
				// saved under.
				dpp.idTreno = idTreno;
				pstmtStorico.setInt(4, dpp.passaggioFamiglia);
				pstmtStorico.setInt(5, dpp.idBinario);
				pstmtStorico.executeUpdate();
			}
			pstmtStorico.close();
		}
		// Current placements are replaced wholesale: every row for the train is deleted, then the
		// whole map is reinserted.
		stmt.executeUpdate("DELETE FROM \"tblFamigliaTrenoPiazzamento\" WHERE \"IDTreno\"=" + idTreno.getIDTreno());
		PreparedStatement pstmt = con.prepareStatement("INSERT INTO \"tblFamigliaTrenoPiazzamento\"(\"IDTreno\", \"Passaggio\", \"IDBinario\") VALUES (?, ?, ?);");
		pstmt.setInt(1, idTreno.getIDTreno());
		for (DatiPercorsoPiazzamento dpp : mapDPP.values()) {
			dpp.idTreno = idTreno;
			pstmt.setInt(2, dpp.passaggioFamiglia);
			pstmt.setInt(3, dpp.idBinario);
			pstmt.executeUpdate();
		}
		pstmt.close();
	}

	////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////
	/////////LETTURA E SCRITTURA PERCORSO DI OGNI CORSA DI UNA STESSA FAMIGLIA/////////
	//////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////

	public void scriviPercorsoTreno(IDTreno idTreno, LinkedList<DatiPercorsoLocalita> percorso, int idVersione) throws SQLException {
		if (semaphore.availablePermits() > 0) throw new RuntimeException("Devo prima iniziare una transazione!");
		// The four history tables are closed with the same rule as the placements. This runs
		// before the current tables are cleared, and new history rows are inserted only after the
		// current rows are written.
		if (this.salvataggioStorico) {
			stmt.executeUpdate("UPDATE \"tblPercorsoLocalitaAllungamento_Storico\" SET \"IDVersioneOrarioA\"=" + (idVersione-1)
					+ " WHERE (\"IDTreno\"=" + idTreno.getIDTreno() + " AND \"IDVersioneOrarioDa\"<"
					+ idVersione + " AND \"IDVersioneOrarioA\"=" + 2147483646L + ")");
			stmt.executeUpdate("UPDATE \"tblPercorsoArcoAllungamento_Storico\" SET \"IDVersioneOrarioA\"=" + (idVersione-1)
					+ " WHERE (\"IDTreno\"=" + idTreno.getIDTreno() + " AND \"IDVersioneOrarioDa\"<"
					+ idVersione + " AND \"IDVersioneOrarioA\"=" + 2147483646L + ")");
			stmt.executeUpdate("UPDATE \"tblPercorsoLocalita_Storico\" SET \"IDVersioneOrarioA\"=" + (idVersione-1)
					+ " WHERE (\"IDTreno\"=" + idTreno.getIDTreno() + " AND \"IDVersioneOrarioDa\"<"
					+ idVersione + " AND \"IDVersioneOrarioA\"=" + 2147483646L + ")");
			stmt.executeUpdate("UPDATE \"tblPercorsoArco_Storico\" SET \"IDVersioneOrarioA\"=" + (idVersione-1)
					+ " WHERE (\"IDTreno\"=" + idTreno.getIDTreno() + " AND \"IDVersioneOrarioDa\"<"
					+ idVersione + " AND \"IDVersioneOrarioA\"=" + 2147483646L + ")");
		}
		// All four route tables for this train are emptied, so the list passed in becomes the
		// complete route. The two Allungamento tables are cleared but not refilled here.
		stmt.executeUpdate("DELETE FROM \"tblPercorsoLocalitaAllungamento\" WHERE \"IDTreno\"=" + idTreno.getIDTreno());
		stmt.executeUpdate("DELETE FROM \"tblPercorsoArcoAllungamento\" WHERE \"IDTreno\"=" + idTreno.getIDTreno());
		stmt.executeUpdate("DELETE FROM \"tblPercorsoLocalita\" WHERE \"IDTreno\"=" + idTreno.getIDTreno());
		stmt.executeUpdate("DELETE FROM \"tblPercorsoArco\" WHERE \"IDTreno\"=" + idTreno.getIDTreno());
		PreparedStatement pstmtLoc = con.prepareStatement("INSERT INTO \"tblPercorsoLocalita\"(\"IDTreno\", \"Passaggio\", \"TipoPassaggio\", \"IDLocalita\", \"IDBinario\", \"Arrivo\", \"Partenza\", \"ArrivoPubblicato\", \"PartenzaPubblicata\", \"TempoDiSostaMinimo\", \"TempoDiSostaAddizionale\", \"TempoDiSostaSupplementare\", \"OrarioInterpolato\") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
		PreparedStatement pstmtArco = con.prepareStatement("INSERT INTO \"tblPercorsoArco\"(\"IDTreno\", \"Passaggio\", \"IDArco\", \"TempoPercorrenzaMinimo\", \"TempoPercorrenzaAggiunto\", \"TempoPercorrenzaSupplementare\", \"TempoPercorrenzaUlteriore\", \"VelocitaImpostazione\", \"VelocitaMassima\", \"ServiceCode\") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
		for (DatiPercorsoLocalita dpl : percorso) {
			// A departure passage keeps no arrival times and an arrival passage keeps no departure
			// times. These fields are cleared on the caller's objects, so both the current insert
			// and the history insert below see the nulls.
			if (dpl.tipoPassaggio.isPartenza()) {
				dpl.oraArrivo = null;
				dpl.arrivoPubblicato = null;
			}
			if (dpl.tipoPassaggio.isArrivo()) {
				dpl.oraPartenza = null;
				dpl.partenzaPubblicata = null;
			}
			// The train id is stamped on each passage and its arc. The history loop reads the
			// arc's idTreno and relies on this assignment having already happened.
			dpl.idTreno = idTreno;
			pstmtLoc.setInt(1, idTreno.getIDTreno());
			pstmtLoc.setInt(2, dpl.passaggio);
			pstmtLoc.setString(3, dpl.tipoPassaggio.toString());
			pstmtLoc.setInt(4, dpl.idLocalita);
			if (dpl.idBinarioPiazzamento == null) pstmtLoc.setNull(5, Types.INTEGER);
			else pstmtLoc.setInt(5, dpl.idBinarioPiazzamento);
			if (dpl.oraArrivo == null) pstmtLoc.setNull(6, Types.INTEGER);
			else pstmtLoc.setInt(6, dpl.oraArrivo);
			if (dpl.oraPartenza == null) pstmtLoc.setNull(7, Types.INTEGER);
			else pstmtLoc.setInt(7, dpl.oraPartenza);
			if (dpl.arrivoPubblicato == null) pstmtLoc.setNull(8, Types.INTEGER);
			else pstmtLoc.setInt(8, dpl.arrivoPubblicato);
			if (dpl.partenzaPubblicata == null) pstmtLoc.setNull(9, Types.INTEGER);
			else pstmtLoc.setInt(9, dpl.partenzaPubblicata);
			if (dpl.tempoDiSostaMinimo == null) pstmtLoc.setNull(10, Types.INTEGER);
			else pstmtLoc.setInt(10, dpl.tempoDiSostaMinimo);
			if (dpl.tempoDiSostaAddizionale == null) pstmtLoc.setNull(11, Types.INTEGER);
			else pstmtLoc.setInt(11, dpl.tempoDiSostaAddizionale);
			if (dpl.tempoDiSostaSupplementare == null) pstmtLoc.setNull(12, Types.INTEGER);
			else pstmtLoc.setInt(12, dpl.tempoDiSostaSupplementare);
			pstmtLoc.setBoolean(13, dpl.orarioInterpolato);
			// Passage and arc rows are batched and sent only after the loop, passages before arcs.
			// A passage without datiPercorsoArco contributes no arc row.
			pstmtLoc.addBatch();
			if (dpl.datiPercorsoArco != null) {
				dpl.datiPercorsoArco.idTreno = dpl.idTreno;
				dpl.datiPercorsoArco.passaggio = dpl.passaggio;
				pstmtArco.setInt(1, dpl.datiPercorsoArco.idTreno.getIDTreno());
				pstmtArco.setInt(2, dpl.datiPercorsoArco.passaggio);
				pstmtArco.setInt(3, dpl.datiPercorsoArco.idArco);
				if (dpl.datiPercorsoArco.tempoPercorrenzaMinimo == null) pstmtArco.setNull(4, Types.INTEGER);
				else pstmtArco.setInt(4, dpl.datiPercorsoArco.tempoPercorrenzaMinimo);
				if (dpl.datiPercorsoArco.tempoPercorrenzaAddizionale == null) pstmtArco.setNull(5, Types.INTEGER);
				else pstmtArco.setInt(5, dpl.datiPercorsoArco.tempoPercorrenzaAddizionale);
				if (dpl.datiPercorsoArco.tempoPercorrenzaSupplementare == null) pstmtArco.setNull(6, Types.INTEGER);
				else pstmtArco.setInt(6, dpl.datiPercorsoArco.tempoPercorrenzaSupplementare);
				if (dpl.datiPercorsoArco.tempoPercorrenzaUlteriore == null) pstmtArco.setNull(7, Types.INTEGER);
				else pstmtArco.setInt(7, dpl.datiPercorsoArco.tempoPercorrenzaUlteriore);
				if (dpl.datiPercorsoArco.getVelocitaImpostazione() == null) pstmtArco.setNull(8, Types.INTEGER);
				else pstmtArco.setInt(8, dpl.datiPercorsoArco.getVelocitaImpostazione());
				if (dpl.datiPercorsoArco.getVelocitaMassima() == null) pstmtArco.setNull(9, Types.INTEGER);
				else pstmtArco.setInt(9, dpl.datiPercorsoArco.getVelocitaMassima());
				if (dpl.datiPercorsoArco.getServiceCode() == null) pstmtArco.setNull(10, Types.VARCHAR);
				else pstmtArco.setString(10, dpl.datiPercorsoArco.getServiceCode());
				pstmtArco.addBatch();
			}
		}
		pstmtLoc.executeBatch();
		pstmtArco.executeBatch();
		pstmtLoc.close();
		pstmtArco.close();
		if (this.salvataggioStorico) {
			PreparedStatement pstmtLocStorico = con.prepareStatement("INSERT INTO \"tblPercorsoLocalita_Storico\"(\"IDVersioneOrarioDa\", \"IDVersioneOrarioA\", \"IDTreno\", \"Passaggio\", \"TipoPassaggio\", \"IDLocalita\", \"IDBinario\", \"Arrivo\", \"Partenza\", \"ArrivoPubblicato\", \"PartenzaPubblicata\", \"TempoDiSostaMinimo\", \"TempoDiSostaAddizionale\", \"TempoDiSostaSupplementare\", \"OrarioInterpolato\") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
			// The version columns are bound once for all history rows. Each row opens at
			// idVersione with the open-ended marker 2147483646.
			pstmtLocStorico.setInt(1, idVersione);
			pstmtLocStorico.setLong(2, 2147483646L);
			PreparedStatement pstmtArcoStorico = con.prepareStatement("INSERT INTO \"tblPercorsoArco_Storico\"(\"IDVersioneOrarioDa\", \"IDVersioneOrarioA\", \"IDTreno\", \"Passaggio\", \"IDArco\", \"TempoPercorrenzaMinimo\", \"TempoPercorrenzaAggiunto\", \"TempoPercorrenzaSupplementare\", \"TempoPercorrenzaUlteriore\", \"VelocitaImpostazione\", \"VelocitaMassima\", \"ServiceCode\") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
			pstmtArcoStorico.setInt(1, idVersione);
			pstmtArcoStorico.setLong(2, 2147483646L);
			// This loop walks the same list a second time, after the first loop has already
			// normalised and stamped it. Rows here are executed one at a time rather than batched.
			for (DatiPercorsoLocalita dpl : percorso) {
				pstmtLocStorico.setInt(3, idTreno.getIDTreno());
				pstmtLocStorico.setInt(4, dpl.passaggio);
				pstmtLocStorico.setString(5, dpl.tipoPassaggio.toString());
				pstmtLocStorico.setInt(6, dpl.idLocalita);
				if (dpl.idBinarioPiazzamento == null) pstmtLocStorico.setNull(7, Types.INTEGER);
				else pstmtLocStorico.setInt(7, dpl.idBinarioPiazzamento);
				if (dpl.oraArrivo == null) pstmtLocStorico.setNull(8, Types.INTEGER);
				else pstmtLocStorico.setInt(8, dpl.oraArrivo);
				if (dpl.oraPartenza == null) pstmtLocStorico.setNull(9, Types.INTEGER);
				else pstmtLocStorico.setInt(9, dpl.oraPartenza);
				if (dpl.arrivoPubblicato == null) pstmtLocStorico.setNull(10, Types.INTEGER);
				else pstmtLocStorico.setInt(10, dpl.arrivoPubblicato);
				if (dpl.partenzaPubblicata == null) pstmtLocStorico.setNull(11, Types.INTEGER);
				else pstmtLocStorico.setInt(11, dpl.partenzaPubblicata);
				if (dpl.tempoDiSostaMinimo == null) pstmtLocStorico.setNull(12, Types.INTEGER);
				else pstmtLocStorico.setInt(12, dpl.tempoDiSostaMinimo);
				if (dpl.tempoDiSostaAddizionale == null) pstmtLocStorico.setNull(13, Types.INTEGER);
				else pstmtLocStorico.setInt(13, dpl.tempoDiSostaAddizionale);
				if (dpl.tempoDiSostaSupplementare == null) pstmtLocStorico.setNull(14, Types.INTEGER);
				else pstmtLocStorico.setInt(14, dpl.tempoDiSostaSupplementare);
				pstmtLocStorico.setBoolean(15, dpl.orarioInterpolato);
				pstmtLocStorico.executeUpdate();
				if (dpl.datiPercorsoArco != null) {
					pstmtArcoStorico.setInt(3, dpl.datiPercorsoArco.idTreno.getIDTreno());
					pstmtArcoStorico.setInt(4, dpl.datiPercorsoArco.passaggio);
					pstmtArcoStorico.setInt(5, dpl.datiPercorsoArco.idArco);
					if (dpl.datiPercorsoArco.tempoPercorrenzaMinimo == null) pstmtArcoStorico.setNull(6, Types.INTEGER);
					else pstmtArcoStorico.setInt(6, dpl.datiPercorsoArco.tempoPercorrenzaMinimo);
					if (dpl.datiPercorsoArco.tempoPercorrenzaAddizionale == null) pstmtArcoStorico.setNull(7, Types.INTEGER);
					else pstmtArcoStorico.setInt(7, dpl.datiPercorsoArco.tempoPercorrenzaAddizionale);
					if (dpl.datiPercorsoArco.tempoPercorrenzaSupplementare == null) pstmtArcoStorico.setNull(8, Types.INTEGER);
					else pstmtArcoStorico.setInt(8, dpl.datiPercorsoArco.tempoPercorrenzaSupplementare);
					if (dpl.datiPercorsoArco.tempoPercorrenzaUlteriore == null) pstmtArcoStorico.setNull(9, Types.INTEGER);
					else pstmtArcoStorico.setInt(9, dpl.datiPercorsoArco.tempoPercorrenzaUlteriore);
					if (dpl.datiPercorsoArco.getVelocitaImpostazione() == null) pstmtArcoStorico.setNull(10, Types.INTEGER);
					else pstmtArcoStorico.setInt(10, dpl.datiPercorsoArco.getVelocitaImpostazione());
					if (dpl.datiPercorsoArco.getVelocitaMassima() == null) pstmtArcoStorico.setNull(11, Types.INTEGER);
					else pstmtArcoStorico.setInt(11, dpl.datiPercorsoArco.getVelocitaMassima());
					if (dpl.datiPercorsoArco.getServiceCode() == null) pstmtArcoStorico.setNull(12, Types.VARCHAR);
					else pstmtArcoStorico.setString(12, dpl.datiPercorsoArco.getServiceCode());
					pstmtArcoStorico.executeUpdate();
				}
			}
			pstmtLocStorico.close();
			pstmtArcoStorico.close();
		}
	}

}
