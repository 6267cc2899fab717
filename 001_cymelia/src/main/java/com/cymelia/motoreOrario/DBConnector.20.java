package com.cymelia.motoreOrario;

import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiFestivitaNazionali;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.IDatiCambioComposizioneFamiglia;
import com.cymelia.strutture.IDatiCambioComposizioneTreno;
import com.cymelia.strutture.IDatiRotabiliTreno;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

public class DBConnector {

	private Connection con;
	private int idScenario;
	private boolean salvataggioStorico;
	private Statement stmt;

	private Semaphore semaphore = new Semaphore(1);

	/******************************************************************************************
	 * Scrittura percorsi treni
	 ******************************************************************************************/
	public void scriviPercorsoTreni(HashMap<IDTreno, LinkedList<DatiPercorsoLocalita>> percorsi, int idVersione) throws SQLException {
		// The semaphore works as a "no transaction open" flag: a free permit means none has been
		// started, so every write and read here refuses to run until a permit has been taken.
		if (semaphore.availablePermits() > 0) throw new RuntimeException("Devo prima iniziare una transazione!");
		// This method keeps no history tables, so it refuses to run while historical saving is on
		// instead of silently skipping the history rows.
		if (salvataggioStorico) throw new RuntimeException("No train history!");

		PreparedStatement pstmtDel1 = con.prepareStatement("DELETE FROM \"tblPercorsoLocalitaAllungamento\" WHERE \"IDTreno\"=?");
		PreparedStatement pstmtDel2 = con.prepareStatement("DELETE FROM \"tblPercorsoArcoAllungamento\" WHERE \"IDTreno\"=?");
		PreparedStatement pstmtDel3 = con.prepareStatement("DELETE FROM \"tblPercorsoLocalita\" WHERE \"IDTreno\"=?");
		PreparedStatement pstmtDel4 = con.prepareStatement("DELETE FROM \"tblPercorsoArco\" WHERE \"IDTreno\"=?");
		PreparedStatement pstmtLoc = con.prepareStatement("INSERT INTO \"tblPercorsoLocalita\"(\"IDTreno\", \"Passaggio\", \"TipoPassaggio\", \"IDLocalita\", \"IDBinario\", \"Arrivo\", \"Partenza\", \"ArrivoPubblicato\", \"PartenzaPubblicata\", \"TempoDiSostaMinimo\", \"TempoDiSostaAddizionale\", \"TempoDiSostaSupplementare\", \"OrarioInterpolato\") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
		PreparedStatement pstmtArco = con.prepareStatement("INSERT INTO \"tblPercorsoArco\"(\"IDTreno\", \"Passaggio\", \"IDArco\", \"TempoPercorrenzaMinimo\", \"TempoPercorrenzaAggiunto\", \"TempoPercorrenzaSupplementare\", \"TempoPercorrenzaUlteriore\", \"VelocitaImpostazione\", \"VelocitaMassima\", \"ServiceCode\") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");

		// Counts stop rows, not trains, so a flush can fall in the middle of one train's stops;
		// that train's deletes are already in the batch being flushed, so they still run before
		// its inserts.
		int currentBatchSize = 0;
		final int maxBatchSize = 100;
		for (Map.Entry<IDTreno, LinkedList<DatiPercorsoLocalita>> e : percorsi.entrySet()) {
			IDTreno idTreno = e.getKey();
			LinkedList<DatiPercorsoLocalita> percorso = e.getValue();

			// Cancella percorsi precedenti
			pstmtDel1.setInt(1, idTreno.getIDTreno());
			pstmtDel1.addBatch();

			pstmtDel2.setInt(1, idTreno.getIDTreno());
			pstmtDel2.addBatch();

			pstmtDel3.setInt(1, idTreno.getIDTreno());
			pstmtDel3.addBatch();

			pstmtDel4.setInt(1, idTreno.getIDTreno());
			pstmtDel4.addBatch();

			for (DatiPercorsoLocalita dpl : percorso) {
				// A departure stop keeps no arrival time and an arrival stop keeps no departure
				// time. The caller's objects are changed in place, not only the rows written.
				if (dpl.tipoPassaggio.isPartenza()) {
					// Cancella l'arrivo
					dpl.oraArrivo = null;
					dpl.arrivoPubblicato = null;
				}

				if (dpl.tipoPassaggio.isArrivo()) {
					// Cancella la partenza
					dpl.oraPartenza = null;
					dpl.partenzaPubblicata = null;
				}

				dpl.idTreno = idTreno;

				// Scrivi percorso
				pstmtLoc.setInt(1, idTreno.getIDTreno());
				pstmtLoc.setInt(2, dpl.passaggio);
				pstmtLoc.setString(3, dpl.tipoPassaggio.toString());
				pstmtLoc.setInt(4, dpl.idLocalita);
				if (dpl.idBinarioPiazzamento == null) pstmtLoc.setNull(5, Types.INTEGER); else pstmtLoc.setInt(5, dpl.idBinarioPiazzamento);
				if (dpl.oraArrivo == null) pstmtLoc.setNull(6, Types.INTEGER); else pstmtLoc.setInt(6, dpl.oraArrivo);
				if (dpl.oraPartenza == null) pstmtLoc.setNull(7, Types.INTEGER); else pstmtLoc.setInt(7, dpl.oraPartenza);
				if (dpl.arrivoPubblicato == null) pstmtLoc.setNull(8, Types.INTEGER); else pstmtLoc.setInt(8, dpl.arrivoPubblicato);
				if (dpl.partenzaPubblicata == null) pstmtLoc.setNull(9, Types.INTEGER); else pstmtLoc.setInt(9, dpl.partenzaPubblicata);
				if (dpl.tempoDiSostaMinimo == null) pstmtLoc.setNull(10, Types.INTEGER); else pstmtLoc.setInt(10, dpl.tempoDiSostaMinimo);
				if (dpl.tempoDiSostaAddizionale == null) pstmtLoc.setNull(11, Types.INTEGER); else pstmtLoc.setInt(11, dpl.tempoDiSostaAddizionale);
				if (dpl.tempoDiSostaSupplementare == null) pstmtLoc.setNull(12, Types.INTEGER); else pstmtLoc.setInt(12, dpl.tempoDiSostaSupplementare);
				pstmtLoc.setBoolean(13, dpl.orarioInterpolato);
				pstmtLoc.addBatch();

				// A stop without arc data writes only its location row. The arc row takes the
				// train and passage from its stop, so the two rows share the same key.
				if (dpl.datiPercorsoArco != null) {
					dpl.datiPercorsoArco.idTreno = dpl.idTreno;
					dpl.datiPercorsoArco.passaggio = dpl.passaggio;

					// Scrivi percorso arco
					pstmtArco.setInt(1, dpl.datiPercorsoArco.idTreno.getIDTreno());
					pstmtArco.setInt(2, dpl.datiPercorsoArco.passaggio);
					pstmtArco.setInt(3, dpl.datiPercorsoArco.idArco);
					if (dpl.datiPercorsoArco.tempoPercorrenzaMinimo == null) pstmtArco.setNull(4, Types.INTEGER); else pstmtArco.setInt(4, dpl.datiPercorsoArco.tempoPercorrenzaMinimo);
					if (dpl.datiPercorsoArco.tempoPercorrenzaAddizionale == null) pstmtArco.setNull(5, Types.INTEGER); else pstmtArco.setInt(5, dpl.datiPercorsoArco.tempoPercorrenzaAddizionale);
					if (dpl.datiPercorsoArco.tempoPercorrenzaSupplementare == null) pstmtArco.setNull(6, Types.INTEGER); else pstmtArco.setInt(6, dpl.datiPercorsoArco.tempoPercorrenzaSupplementare);
					if (dpl.datiPercorsoArco.tempoPercorrenzaUlteriore == null) pstmtArco.setNull(7, Types.INTEGER); else pstmtArco.setInt(7, dpl.datiPercorsoArco.tempoPercorrenzaUlteriore);
					if (dpl.datiPercorsoArco.getVelocitaImpostazione() == null) pstmtArco.setNull(8, Types.INTEGER); else pstmtArco.setInt(8, dpl.datiPercorsoArco.getVelocitaImpostazione());
					if (dpl.datiPercorsoArco.getVelocitaMassima() == null) pstmtArco.setNull(9, Types.INTEGER); else pstmtArco.setInt(9, dpl.datiPercorsoArco.getVelocitaMassima());
					if (dpl.datiPercorsoArco.getServiceCode() == null) pstmtArco.setNull(10, Types.VARCHAR); else pstmtArco.setString(10, dpl.datiPercorsoArco.getServiceCode());
					pstmtArco.addBatch();
				}

				// Execute your Prepared Statements
				if (++currentBatchSize == maxBatchSize) {
					pstmtDel1.executeBatch();
					pstmtDel2.executeBatch();
					pstmtDel3.executeBatch();
					pstmtDel4.executeBatch();
					pstmtLoc.executeBatch();
					pstmtArco.executeBatch();
					currentBatchSize = 0;
				}
			}
		}

		// Sends whatever is left below the batch size, including the deletes of trains whose route
		// list is empty, which never reach the counter inside the loop.
		pstmtDel1.executeBatch();
		pstmtDel2.executeBatch();
		pstmtDel3.executeBatch();
		pstmtDel4.executeBatch();
		pstmtLoc.executeBatch();
		pstmtArco.executeBatch();

		pstmtDel1.close();
		pstmtDel2.close();
		pstmtDel3.close();
		pstmtDel4.close();
		pstmtLoc.close();
		pstmtArco.close();
	}

	/******************************************************************************************
	 * Cambi di composizione treno
	 ******************************************************************************************/
	public void scriviCambiComposizioneTreno(IDTreno idTreno, List<? extends IDatiCambioComposizioneTreno> ldcc, int idVersione) throws SQLException {
		if (semaphore.availablePermits() > 0) throw new RuntimeException("Devo prima iniziare una transazione!");

		// Old rows are deleted before the null check, so passing a null list clears the train's
		// composition and rolling stock and writes nothing new.
		stmt.executeUpdate("DELETE FROM \"tblComposizioneTreno\" WHERE \"IDTreno\"=" + idTreno.getIDTreno());
		stmt.executeUpdate("DELETE FROM \"tblRotabileTreno\" WHERE \"IDTreno\"=" + idTreno.getIDTreno());

		if (ldcc == null) return;

		PreparedStatement pstmt = con.prepareStatement("INSERT INTO \"tblComposizioneTreno\"(\"IDTreno\", \"DaPassaggio\", \"IDComposizione\", \"IDRango\", \"PesoTrailer\", \"LunghezzaTrailer\", \"PesoTotale\", \"LunghezzaTotale\", \"VelocitaMassima\") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?);");
		pstmt.setInt(1, idTreno.getIDTreno());
		for (IDatiCambioComposizioneTreno dcc : ldcc) {
			// Entries without a composition model write no composition row, but the rolling-stock
			// loop below still writes their rolling stock for that same passage.
			if (dcc.getComposizioneModel() != null) {
				pstmt.setInt(2, dcc.getDaPassaggio());
				pstmt.setInt(3, dcc.getComposizioneModel().getID());
				if (dcc.getRango() == null) pstmt.setNull(4, Types.INTEGER); else pstmt.setInt(4, dcc.getRango().getID());
				if (dcc.getPesoTrailer() == null) pstmt.setNull(5, Types.DOUBLE); else pstmt.setDouble(5, dcc.getPesoTrailer());
				if (dcc.getLunghezzaTrailer() == null) pstmt.setNull(6, Types.DOUBLE); else pstmt.setDouble(6, dcc.getLunghezzaTrailer());
				if (dcc.getPesoTotale() == null) pstmt.setNull(7, Types.DOUBLE); else pstmt.setDouble(7, dcc.getPesoTotale());
				if (dcc.getLunghezzaTotale() == null) pstmt.setNull(8, Types.DOUBLE); else pstmt.setDouble(8, dcc.getLunghezzaTotale());
				if (dcc.getVelocitaMassima() == null) pstmt.setNull(9, Types.DOUBLE); else pstmt.setDouble(9, dcc.getVelocitaMassima());
				pstmt.executeUpdate();
			}
		}
		pstmt.close();

		pstmt = con.prepareStatement("INSERT INTO \"tblRotabileTreno\"(\"IDTreno\", \"DaPassaggio\", \"Progressivo\", \"IDRotabile\") VALUES (?, ?, ?, ?);");
		pstmt.setInt(1, idTreno.getIDTreno());
		for (IDatiCambioComposizioneTreno dcc : ldcc) {
			pstmt.setInt(2, dcc.getDaPassaggio());
			for (IDatiRotabiliTreno drt : dcc.getRotabili()) {
				pstmt.setInt(3, drt.getIndice());
				pstmt.setInt(4, drt.getRotabile().getID());
				pstmt.executeUpdate();
			}
		}
		pstmt.close();

		if (salvataggioStorico) {
			// Closes the open history rows of versions before this one at idVersione - 1. Open
			// rows are marked by the end version 2147483646, so for idVersione 10 every row still
			// open from a version below 10 ends at 9. The new rows below are then opened from 10
			// to 2147483646.
			stmt.executeUpdate("UPDATE \"tblComposizioneTreno_Storico\" SET \"IDVersioneOrarioA\"=" + (idVersione - 1) + " WHERE (\"IDTreno\"=" + idTreno.getIDTreno() + " AND \"IDVersioneOrarioDa\"<" + idVersione + " AND \"IDVersioneOrarioA\"=" + 2147483646L + ")");
			stmt.executeUpdate("UPDATE \"tblRotabileTreno_Storico\" SET \"IDVersioneOrarioA\"=" + (idVersione - 1) + " WHERE (\"IDTreno\"=" + idTreno.getIDTreno() + " AND \"IDVersioneOrarioDa\"<" + idVersione + " AND \"IDVersioneOrarioA\"=" + 2147483646L + ")");

			// The composition history keeps only the composition id; rank, weights, lengths and
			// speed are not kept here, unlike the family history.
			PreparedStatement pstmtStorico = con.prepareStatement("INSERT INTO \"tblComposizioneTreno_Storico\"(\"IDVersioneOrarioDa\", \"IDVersioneOrarioA\", \"IDTreno\", \"DaPassaggio\", \"IDComposizione\") VALUES (?, ?, ?, ?, ?);");
			pstmtStorico.setInt(1, idVersione);
			pstmtStorico.setLong(2, 2147483646L);
			pstmtStorico.setInt(3, idTreno.getIDTreno());
			for (IDatiCambioComposizioneTreno dcc : ldcc) {
				if (dcc.getComposizioneModel() != null) {
					pstmtStorico.setInt(4, dcc.getDaPassaggio());
					pstmtStorico.setInt(5, dcc.getComposizioneModel().getID());
					pstmtStorico.executeUpdate();
				}
			}
			pstmtStorico.close();

			pstmtStorico = con.prepareStatement("INSERT INTO \"tblRotabileTreno_Storico\"(\"IDVersioneOrarioDa\", \"IDVersioneOrarioA\", \"IDTreno\", \"DaPassaggio\", \"Progressivo\", \"IDRotabile\") VALUES (?, ?, ?, ?, ?, ?);");
			pstmtStorico.setInt(1, idVersione);
			pstmtStorico.setLong(2, 2147483646L);
			pstmtStorico.setInt(3, idTreno.getIDTreno());
			for (IDatiCambioComposizioneTreno dcc : ldcc) {
				pstmtStorico.setInt(4, dcc.getDaPassaggio());
				for (IDatiRotabiliTreno drt : dcc.getRotabili()) {
					pstmtStorico.setInt(5, drt.getIndice());
					pstmtStorico.setInt(6, drt.getRotabile().getID());
					pstmtStorico.executeUpdate();
				}
			}
			pstmtStorico.close();
		}
	}

	/******************************************************************************************
	 * Cambi di composizione famiglia
	 ******************************************************************************************/
	public void scriviCambiComposizioneFamiglia(int idFamiglia, List<IDatiCambioComposizioneFamiglia> ldcc, int idVersione) throws SQLException {
		if (semaphore.availablePermits() > 0) throw new RuntimeException("Devo prima iniziare una transazione!");

		// As for trains, a null list still deletes the family's current composition rows.
		stmt.executeUpdate("DELETE FROM \"tblComposizioneFamiglia\" WHERE \"IDFamiglia\"=" + idFamiglia);
		if (ldcc == null) return;

		PreparedStatement pstmt = con.prepareStatement("INSERT INTO \"tblComposizioneFamiglia\"(\"IDFamiglia\", \"DaPassaggio\", \"IDComposizione\", \"IDRango\", \"PesoTrailer\", \"LunghezzaTrailer\", \"PesoTotale\", \"LunghezzaTotale\", \"VelocitaMassima\") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?);");
		pstmt.setInt(1, idFamiglia);
		for (IDatiCambioComposizioneFamiglia dcc : ldcc) {
			pstmt.setInt(2, dcc.getDaPassaggio());
			// Unlike the train version, there is no null check on the composition, so every entry
			// must have one.
			pstmt.setInt(3, dcc.getComposizione().getID());
			if (dcc.getRango() == null) pstmt.setNull(4, Types.INTEGER); else pstmt.setInt(4, dcc.getRango().getID());
			if (dcc.getPesoTrailer() == null) pstmt.setNull(5, Types.DOUBLE); else pstmt.setDouble(5, dcc.getPesoTrailer());
			if (dcc.getLunghezzaTrailer() == null) pstmt.setNull(6, Types.DOUBLE); else pstmt.setDouble(6, dcc.getLunghezzaTrailer());
			if (dcc.getPesoTotale() == null) pstmt.setNull(7, Types.DOUBLE); else pstmt.setDouble(7, dcc.getPesoTotale());
			if (dcc.getLunghezzaTotale() == null) pstmt.setNull(8, Types.DOUBLE); else pstmt.setDouble(8, dcc.getLunghezzaTotale());
			if (dcc.getVelocitaMassima() == null) pstmt.setNull(9, Types.DOUBLE); else pstmt.setDouble(9, dcc.getVelocitaMassima());
			pstmt.executeUpdate();
		}
		pstmt.close();

		if (salvataggioStorico) {
			// Same closing of open history rows as for trains: anything still open at 2147483646
			// from an earlier version ends at idVersione - 1.
			stmt.executeUpdate("UPDATE \"tblComposizioneFamiglia_Storico\" SET \"IDVersioneOrarioA\"=" + (idVersione - 1) + " WHERE (\"IDFamiglia\"=" + idFamiglia + " AND \"IDVersioneOrarioDa\"<" + idVersione + " AND \"IDVersioneOrarioA\"=" + 2147483646L + ")");

			PreparedStatement pstmtStorico = con.prepareStatement("INSERT INTO \"tblComposizioneFamiglia_Storico\"(\"IDVersioneOrarioDa\", \"IDVersioneOrarioA\", \"IDFamiglia\", \"DaPassaggio\", \"IDComposizione\", \"IDRango\", \"PesoTrailer\", \"LunghezzaTrailer\", \"PesoTotale\", \"LunghezzaTotale\", \"VelocitaMassima\") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
			pstmtStorico.setInt(1, idVersione);
			pstmtStorico.setLong(2, 2147483646L);
			pstmtStorico.setInt(3, idFamiglia);
			for (IDatiCambioComposizioneFamiglia dcc : ldcc) {
				pstmtStorico.setInt(4, dcc.getDaPassaggio());
				pstmtStorico.setInt(5, dcc.getComposizione().getID());
				if (dcc.getRango() == null) pstmtStorico.setNull(6, Types.INTEGER); else pstmtStorico.setInt(6, dcc.getRango().getID());
				if (dcc.getPesoTrailer() == null) pstmtStorico.setNull(7, Types.DOUBLE); else pstmtStorico.setDouble(7, dcc.getPesoTrailer());
				if (dcc.getLunghezzaTrailer() == null) pstmtStorico.setNull(8, Types.DOUBLE); else pstmtStorico.setDouble(8, dcc.getLunghezzaTrailer());
				if (dcc.getPesoTotale() == null) pstmtStorico.setNull(9, Types.DOUBLE); else pstmtStorico.setDouble(9, dcc.getPesoTotale());
				if (dcc.getLunghezzaTotale() == null) pstmtStorico.setNull(10, Types.DOUBLE); else pstmtStorico.setDouble(10, dcc.getLunghezzaTotale());
				if (dcc.getVelocitaMassima() == null) pstmtStorico.setNull(11, Types.DOUBLE); else pstmtStorico.setDouble(11, dcc.getVelocitaMassima());
				pstmtStorico.executeUpdate();
			}
			pstmtStorico.close();
		}
	}

	/******************************************************************************************
	 * Leggi festività nazionali
	 ******************************************************************************************/
	public HashMap<Integer, DatiFestivitaNazionali> leggiFestivitaNazionali() throws SQLException {
		if (semaphore.availablePermits() > 0) throw new RuntimeException("Devo prima iniziare una transazione!");

		HashMap<Integer, DatiFestivitaNazionali> ld = new HashMap<Integer, DatiFestivitaNazionali>();

		// Holidays are read for the current scenario only, keyed by their integer date. If two
		// rows share a date, the one read last replaces the earlier one in the map.
		ResultSet set = stmt.executeQuery("SELECT \"Nome\",\"Data\" FROM \"tblFestivitaNazionali\" WHERE \"IDScenario\"=" + idScenario + ";");
		while (set.next()) {
			DatiFestivitaNazionali dfn = new DatiFestivitaNazionali();
			dfn.descrizione = set.getString(1);
			dfn.data = set.getInt(2);
			ld.put(dfn.data, dfn);
		}

		set.close();
		return ld;
	}

	/******************************************************************************************
	 * Aggiungi festività nazionale
	 ******************************************************************************************/
	public boolean aggiungiFestivitaNazionale(DatiFestivitaNazionali dfn, int idVersione) throws SQLException {
		if (semaphore.availablePermits() > 0) throw new RuntimeException("Devo prima iniziare una transazione!");

		// Removing any holiday on the same date first keeps one row per date and scenario, so
		// adding a holiday twice replaces it instead of duplicating it.
		eliminaFestivitaNazionale(dfn.data, idVersione);

		PreparedStatement pstmt = con.prepareStatement("INSERT INTO \"tblFestivitaNazionali\"(\"Nome\", \"Data\", \"IDScenario\") VALUES (?, ?, ?);");
		pstmt.setString(1, dfn.descrizione);
		pstmt.setInt(2, dfn.data);
		pstmt.setInt(3, idScenario);
		pstmt.executeUpdate();
		pstmt.close();

		if (salvataggioStorico) {
			// The history row is opened from idVersione to 2147483646, matching the open-row
			// marker used when earlier history rows are closed.
			pstmt = con.prepareStatement("INSERT INTO \"tblFestivitaNazionali_Storico\"(\"IDVersioneOrarioDa\", \"IDVersioneOrarioA\", \"Nome\", \"Data\", \"IDScenario\") VALUES (?, ?, ?, ?, ?);");
			pstmt.setInt(1, idVersione);
			pstmt.setLong(2, 2147483646L);
			pstmt.setString(3, dfn.descrizione);
			pstmt.setInt(4, dfn.data);
			pstmt.setInt(5, idScenario);
			pstmt.executeUpdate();
			pstmt.close();
		}

		// Returns false on every path, including a successful insert, so callers cannot use the
		// result to tell whether the insert happened.
		return false;
	}
}
