package com.cymelia.motoreOrario;

import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.concurrent.Semaphore;

public class DBConnector {

	private Connection con;
	private boolean salvataggioStorico;
	private Statement stmt;
	private Semaphore semaphore = new Semaphore(1);

	

	/**
	 * Replaces the stored route of one family: with salvataggioStorico it first closes the open
	 * history rows at idVersione - 1 and writes new ones valid from idVersione, then deletes and
	 * rewrites the current tables. Locations are always written; an arc row is written only for a
	 * location whose datiFamigliaPercorsoArco is non-null. An empty percorso leaves the family
	 * with no current rows.
	 */
	public void scriviPercorsoFamiglia(int idFamiglia, LinkedList<DatiFamigliaPercorsoLocalita> percorso, int idVersione) throws SQLException {

		// Controllo che sia stata avviata una transazione
		if (semaphore.availablePermits() > 0) {
			// The semaphore has a single permit and is held for the length of a transaction, so a
			// free permit means no transaction is open. The check does not show whether the
			// calling thread is the one holding the permit.
			throw new RuntimeException("Devo prima iniziare una transazione!");
		}
		
		// Se ho abilitato il salvataggio storico
		if (salvataggioStorico) {
			// Chiusura degli allungamenti per questa famiglia
			stmt.executeUpdate("UPDATE \"tblFamigliaPercorsoLocalitaAllungamento_Storico\" SET \"IDVersioneOrarioA\"=" + (idVersione - 1) + " WHERE (\"IDFamiglia\"=" + idFamiglia + " AND \"IDVersioneOrarioDa\"<" + idVersione + " AND \"IDVersioneOrarioA\"=" + 2147483646L + ")");
			// The allungamento history tables are closed here but no new allungamento rows are
			// written afterwards, so with history enabled this family has no open allungamento
			// rows once the method returns.
			stmt.executeUpdate("UPDATE \"tblFamigliaPercorsoArcoAllungamento_Storico\" SET \"IDVersioneOrarioA\"=" + (idVersione - 1) + " WHERE (\"IDFamiglia\"=" + idFamiglia + " AND \"IDVersioneOrarioDa\"<" + idVersione + " AND \"IDVersioneOrarioA\"=" + 2147483646L + ")");

			// Chiusura della famiglia
			stmt.executeUpdate("UPDATE \"tblFamigliaPercorsoArco_Storico\" SET \"IDVersioneOrarioA\"=" + (idVersione - 1) + " WHERE (\"IDFamiglia\"=" + idFamiglia + " AND \"IDVersioneOrarioDa\"<" + idVersione + " AND \"IDVersioneOrarioA\"=" + 2147483646L + ")");
			// A history row counts as open while IDVersioneOrarioA equals 2147483646, one below
			// Integer.MAX_VALUE. Only open rows that started before idVersione are closed, so
			// calling again with the same idVersione leaves the rows written by the earlier call
			// untouched. Example: idVersione 12 closes open rows from version 11 or earlier,
			// setting IDVersioneOrarioA to 11.
			stmt.executeUpdate("UPDATE \"tblFamigliaPercorsoLocalita_Storico\" SET \"IDVersioneOrarioA\"=" + (idVersione - 1) + " WHERE (\"IDFamiglia\"=" + idFamiglia + " AND \"IDVersioneOrarioDa\"<" + idVersione + " AND \"IDVersioneOrarioA\"=" + 2147483646L + ")");
		}


		// Cancellazione degli allungamenti per questa famiglia
		stmt.executeUpdate("DELETE FROM \"tblFamigliaPercorsoLocalitaAllungamento\" WHERE \"IDFamiglia\"=" + idFamiglia);
		// Rows are deleted by IDFamiglia alone, so every current row of the family goes, including
		// any passaggio that is not in the new percorso.
		stmt.executeUpdate("DELETE FROM \"tblFamigliaPercorsoArcoAllungamento\" WHERE \"IDFamiglia\"=" + idFamiglia);

		// Cancellazione della famiglia
		stmt.executeUpdate("DELETE FROM \"tblFamigliaPercorsoArco\" WHERE \"IDFamiglia\"=" + idFamiglia);
		// The allungamento rows are deleted before the arc and location rows, which keeps the same
		// child-before-parent order as the history updates above.
		stmt.executeUpdate("DELETE FROM \"tblFamigliaPercorsoLocalita\" WHERE \"IDFamiglia\"=" + idFamiglia);


		if (salvataggioStorico) {

			// Preparo i due statement per i locHalt e gli edge
			PreparedStatement pstmtLocStorico = con.prepareStatement("INSERT INTO \"tblFamigliaPercorsoLocalita_Storico\"(\"IDVersioneOrarioDa\", \"IDVersioneOrarioA\", \"IDFamiglia\", \"Passaggio\", \"TipoPassaggio\", \"IDLocalita\", \"Arrivo\", \"Partenza\", \"TempoDiSostaMinimo\", \"TempoDiSostaAddizionale\", \"TempoDiSostaSupplementare\", \"AssimmetriaPartenza\", \"AssimmetriaArrivo\", \"TipologiaPiazzamento1\", \"IDBinario1\", \"TipologiaPiazzamento2\", \"IDBinario2\", \"TempoDiSostaMassimo\", \"ArrivoPubblicato\", \"PartenzaPubblicata\", \"OrarioInterpolato\") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
			// Parameters 1 to 3 are the same for every row, so they are set once and the loop
			// overwrites only the remaining ones.
			pstmtLocStorico.setInt(1, idVersione);
			// Writes the open-ended marker, the same 2147483646 that the UPDATE statements above
			// use to find open rows.
			pstmtLocStorico.setLong(2, 2147483646L);
			pstmtLocStorico.setInt(3, idFamiglia);

			PreparedStatement pstmtArcoStorico = con.prepareStatement("INSERT INTO \"tblFamigliaPercorsoArco_Storico\"(\"IDVersioneOrarioDa\", \"IDVersioneOrarioA\", \"IDFamiglia\", \"Passaggio\", \"IDArco\", \"IDArcoInverso\", \"TempoPercorrenzaMinimo\", \"TempoPercorrenzaAggiunto\", \"TempoPercorrenzaSupplementare\", \"TempoPercorrenzaUlteriore\", \"VelocitaImpostazione\", \"VelocitaImpostazioneInversa\", \"VelocitaMassima\", \"VelocitaMassimaInversa\", \"ServiceCode\", \"ServiceCodeInverso\") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
			pstmtArcoStorico.setInt(1, idVersione);
			pstmtArcoStorico.setLong(2, 2147483646L);
			pstmtArcoStorico.setInt(3, idFamiglia);

			// Salvataggio dei locHalt
			for (DatiFamigliaPercorsoLocalita dfpl : percorso) {

				// History rows are inserted one at a time with executeUpdate, while the current
				// tables further down use batches.
				pstmtLocStorico.setInt(4, dfpl.passaggio);
				pstmtLocStorico.setString(5, dfpl.tipoPassaggio.toString());
				pstmtLocStorico.setInt(6, dfpl.idLocalita);
				// Nullable Integer fields become SQL NULL, because unboxing a null with setInt
				// would throw NullPointerException. The remaining fields are unboxed directly, so
				// assimmetria, orarioInterpolato, the tipologia values and tipoPassaggio must be
				// non-null.
				if (dfpl.oraArrivo == null) pstmtLocStorico.setNull(7, java.sql.Types.INTEGER); else pstmtLocStorico.setInt(7, dfpl.oraArrivo);
				if (dfpl.oraPartenza == null) pstmtLocStorico.setNull(8, java.sql.Types.INTEGER); else pstmtLocStorico.setInt(8, dfpl.oraPartenza);
				if (dfpl.tempoDiSostaMinimo == null) pstmtLocStorico.setNull(9, java.sql.Types.INTEGER); else pstmtLocStorico.setInt(9, dfpl.tempoDiSostaMinimo);
				if (dfpl.tempoDiSostaAddizionale == null) pstmtLocStorico.setNull(10, java.sql.Types.INTEGER); else pstmtLocStorico.setInt(10, dfpl.tempoDiSostaAddizionale);
				if (dfpl.tempoDiSostaSupplementare == null) pstmtLocStorico.setNull(11, java.sql.Types.INTEGER); else pstmtLocStorico.setInt(11, dfpl.tempoDiSostaSupplementare);
				pstmtLocStorico.setInt(12, dfpl.assimmetriaPartenza);
				pstmtLocStorico.setInt(13, dfpl.assimmetriaArrivo);
				pstmtLocStorico.setString(14, dfpl.getTipologiaPiazzamento1().toString());
				if (dfpl.getPiazzamento1() == null) pstmtLocStorico.setNull(15, java.sql.Types.INTEGER); else pstmtLocStorico.setInt(15, dfpl.getPiazzamento1());
				pstmtLocStorico.setString(16, dfpl.getTipologiaPiazzamento2().toString());
				if (dfpl.getPiazzamento2() == null) pstmtLocStorico.setNull(17, java.sql.Types.INTEGER); else pstmtLocStorico.setInt(17, dfpl.getPiazzamento2());
				if (dfpl.tempoDiSostaMassimo == null) pstmtLocStorico.setNull(18, java.sql.Types.INTEGER); else pstmtLocStorico.setInt(18, dfpl.tempoDiSostaMassimo);
				if (dfpl.arrivoPubblicato == null) pstmtLocStorico.setNull(19, java.sql.Types.INTEGER); else pstmtLocStorico.setInt(19, dfpl.arrivoPubblicato);
				if (dfpl.partenzaPubblicata == null) pstmtLocStorico.setNull(20, java.sql.Types.INTEGER); else pstmtLocStorico.setInt(20, dfpl.partenzaPubblicata);
				pstmtLocStorico.setBoolean(21, dfpl.orarioInterpolato);
				pstmtLocStorico.executeUpdate();

				// Preparo gli edge
				if (dfpl.datiFamigliaPercorsoArco != null) {
					// This writes into the caller's object, so after the call each arc carries the
					// family id and the passaggio of its location, even if the insert later fails.
					dfpl.datiFamigliaPercorsoArco.idFamiglia = idFamiglia;
					dfpl.datiFamigliaPercorsoArco.passaggio = dfpl.passaggio;

					// The arc's passaggio was just copied from its location, so each arc is stored
					// under the passaggio of the location that owns it.
					pstmtArcoStorico.setInt(4, dfpl.datiFamigliaPercorsoArco.passaggio);
					pstmtArcoStorico.setInt(5, dfpl.datiFamigliaPercorsoArco.idArco);
					pstmtArcoStorico.setInt(6, dfpl.datiFamigliaPercorsoArco.idArcoInverso);
					if (dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo == null) pstmtArcoStorico.setNull(7, java.sql.Types.INTEGER); else pstmtArcoStorico.setInt(7, dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo);
					if (dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale == null) pstmtArcoStorico.setNull(8, java.sql.Types.INTEGER); else pstmtArcoStorico.setInt(8, dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale);
					if (dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare == null) pstmtArcoStorico.setNull(9, java.sql.Types.INTEGER); else pstmtArcoStorico.setInt(9, dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare);
					if (dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaUlteriore == null) pstmtArcoStorico.setNull(10, java.sql.Types.INTEGER); else pstmtArcoStorico.setInt(10, dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaUlteriore);
					if (dfpl.datiFamigliaPercorsoArco.getVelocitaImpostazione() == null) pstmtArcoStorico.setNull(11, java.sql.Types.INTEGER); else pstmtArcoStorico.setInt(11, dfpl.datiFamigliaPercorsoArco.getVelocitaImpostazione());
					if (dfpl.datiFamigliaPercorsoArco.getVelocitaImpostazioneInversa() == null) pstmtArcoStorico.setNull(12, java.sql.Types.INTEGER); else pstmtArcoStorico.setInt(12, dfpl.datiFamigliaPercorsoArco.getVelocitaImpostazioneInversa());
					if (dfpl.datiFamigliaPercorsoArco.getVelocitaMassima() == null) pstmtArcoStorico.setNull(13, java.sql.Types.INTEGER); else pstmtArcoStorico.setInt(13, dfpl.datiFamigliaPercorsoArco.getVelocitaMassima());
					if (dfpl.datiFamigliaPercorsoArco.getVelocitaMassimaInversa() == null) pstmtArcoStorico.setNull(14, java.sql.Types.INTEGER); else pstmtArcoStorico.setInt(14, dfpl.datiFamigliaPercorsoArco.getVelocitaMassimaInversa());
					// ServiceCode columns are text, so their nulls are bound as VARCHAR and not
					// INTEGER.
					if (dfpl.datiFamigliaPercorsoArco.getServiceCode() == null) pstmtArcoStorico.setNull(15, java.sql.Types.VARCHAR); else pstmtArcoStorico.setString(15, dfpl.datiFamigliaPercorsoArco.getServiceCode());
					if (dfpl.datiFamigliaPercorsoArco.getServiceCodeInverso() == null) pstmtArcoStorico.setNull(16, java.sql.Types.VARCHAR); else pstmtArcoStorico.setString(16, dfpl.datiFamigliaPercorsoArco.getServiceCodeInverso());
					pstmtArcoStorico.executeUpdate();

				}
			}

			// Both statements are left unclosed if an insert throws. The transaction is not rolled
			// back here; that is left to whoever opened it.
			pstmtLocStorico.close();
			pstmtArcoStorico.close();
		}




		// Preparo i due statement per i locHalt e gli edge
		PreparedStatement pstmtLoc = con.prepareStatement("INSERT INTO \"tblFamigliaPercorsoLocalita\"(\"IDFamiglia\", \"Passaggio\", \"TipoPassaggio\", \"IDLocalita\", \"Arrivo\", \"Partenza\", \"TempoDiSostaMinimo\", \"TempoDiSostaAddizionale\", \"TempoDiSostaSupplementare\", \"AssimmetriaPartenza\", \"AssimmetriaArrivo\", \"TipologiaPiazzamento1\", \"IDBinario1\", \"TipologiaPiazzamento2\", \"IDBinario2\", \"TempoDiSostaMassimo\", \"ArrivoPubblicato\", \"PartenzaPubblicata\", \"OrarioInterpolato\") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
		// The family id is bound once and is kept for every row added to the batch.
		pstmtLoc.setInt(1, idFamiglia);
		PreparedStatement pstmtArco = con.prepareStatement("INSERT INTO \"tblFamigliaPercorsoArco\"(\"IDFamiglia\", \"Passaggio\", \"IDArco\", \"IDArcoInverso\", \"TempoPercorrenzaMinimo\", \"TempoPercorrenzaAggiunto\", \"TempoPercorrenzaSupplementare\", \"TempoPercorrenzaUlteriore\", \"VelocitaImpostazione\", \"VelocitaImpostazioneInversa\", \"VelocitaMassima\", \"VelocitaMassimaInversa\", \"ServiceCode\", \"ServiceCodeInverso\") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
		pstmtArco.setInt(1, idFamiglia);

		// Salvataggio dei locHalt
		for (DatiFamigliaPercorsoLocalita dfpl : percorso) {

			// Sets the family id on the caller's location objects. The history loop above does not
			// do this.
			dfpl.idFamiglia = idFamiglia;


			pstmtLoc.setInt(2, dfpl.passaggio);
			pstmtLoc.setString(3, dfpl.tipoPassaggio.toString());
			pstmtLoc.setInt(4, dfpl.idLocalita);
			if (dfpl.oraArrivo == null) pstmtLoc.setNull(5, java.sql.Types.INTEGER); else pstmtLoc.setInt(5, dfpl.oraArrivo);
			if (dfpl.oraPartenza == null) pstmtLoc.setNull(6, java.sql.Types.INTEGER); else pstmtLoc.setInt(6, dfpl.oraPartenza);
			if (dfpl.tempoDiSostaMinimo == null) pstmtLoc.setNull(7, java.sql.Types.INTEGER); else pstmtLoc.setInt(7, dfpl.tempoDiSostaMinimo);
			if (dfpl.tempoDiSostaAddizionale == null) pstmtLoc.setNull(8, java.sql.Types.INTEGER); else pstmtLoc.setInt(8, dfpl.tempoDiSostaAddizionale);
			if (dfpl.tempoDiSostaSupplementare == null) pstmtLoc.setNull(9, java.sql.Types.INTEGER); else pstmtLoc.setInt(9, dfpl.tempoDiSostaSupplementare);
			pstmtLoc.setInt(10, dfpl.assimmetriaPartenza);
			pstmtLoc.setInt(11, dfpl.assimmetriaArrivo);
			pstmtLoc.setString(12, dfpl.getTipologiaPiazzamento1().toString());
			if (dfpl.getPiazzamento1() == null) pstmtLoc.setNull(13, java.sql.Types.INTEGER); else pstmtLoc.setInt(13, dfpl.getPiazzamento1());
			pstmtLoc.setString(14, dfpl.getTipologiaPiazzamento2().toString());
			if (dfpl.getPiazzamento2() == null) pstmtLoc.setNull(15, java.sql.Types.INTEGER); else pstmtLoc.setInt(15, dfpl.getPiazzamento2());
			if (dfpl.tempoDiSostaMassimo == null) pstmtLoc.setNull(16, java.sql.Types.INTEGER); else pstmtLoc.setInt(16, dfpl.tempoDiSostaMassimo);
			if (dfpl.arrivoPubblicato == null) pstmtLoc.setNull(17, java.sql.Types.INTEGER); else pstmtLoc.setInt(17, dfpl.arrivoPubblicato);
			if (dfpl.partenzaPubblicata == null) pstmtLoc.setNull(18, java.sql.Types.INTEGER); else pstmtLoc.setInt(18, dfpl.partenzaPubblicata);
			pstmtLoc.setBoolean(19, dfpl.orarioInterpolato);
			// Rows are only queued here; nothing reaches the database until executeBatch below.
			pstmtLoc.addBatch();

			// Preparo gli edge
			if (dfpl.datiFamigliaPercorsoArco != null) {
				dfpl.datiFamigliaPercorsoArco.idFamiglia = idFamiglia;
				dfpl.datiFamigliaPercorsoArco.passaggio = dfpl.passaggio;

				pstmtArco.setInt(2, dfpl.datiFamigliaPercorsoArco.passaggio);
				pstmtArco.setInt(3, dfpl.datiFamigliaPercorsoArco.idArco);
				pstmtArco.setInt(4, dfpl.datiFamigliaPercorsoArco.idArcoInverso);
				if (dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo == null) pstmtArco.setNull(5, java.sql.Types.INTEGER); else pstmtArco.setInt(5, dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo);
				if (dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale == null) pstmtArco.setNull(6, java.sql.Types.INTEGER); else pstmtArco.setInt(6, dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale);
				if (dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare == null) pstmtArco.setNull(7, java.sql.Types.INTEGER); else pstmtArco.setInt(7, dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare);
				if (dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaUlteriore == null) pstmtArco.setNull(8, java.sql.Types.INTEGER); else pstmtArco.setInt(8, dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaUlteriore);
				if (dfpl.datiFamigliaPercorsoArco.getVelocitaImpostazione() == null) pstmtArco.setNull(9, java.sql.Types.INTEGER); else pstmtArco.setInt(9, dfpl.datiFamigliaPercorsoArco.getVelocitaImpostazione());
				if (dfpl.datiFamigliaPercorsoArco.getVelocitaImpostazioneInversa() == null) pstmtArco.setNull(10, java.sql.Types.INTEGER); else pstmtArco.setInt(10, dfpl.datiFamigliaPercorsoArco.getVelocitaImpostazioneInversa());
				if (dfpl.datiFamigliaPercorsoArco.getVelocitaMassima() == null) pstmtArco.setNull(11, java.sql.Types.INTEGER); else pstmtArco.setInt(11, dfpl.datiFamigliaPercorsoArco.getVelocitaMassima());
				if (dfpl.datiFamigliaPercorsoArco.getVelocitaMassimaInversa() == null) pstmtArco.setNull(12, java.sql.Types.INTEGER); else pstmtArco.setInt(12, dfpl.datiFamigliaPercorsoArco.getVelocitaMassimaInversa());
				if (dfpl.datiFamigliaPercorsoArco.getServiceCode() == null) pstmtArco.setNull(13, java.sql.Types.VARCHAR); else pstmtArco.setString(13, dfpl.datiFamigliaPercorsoArco.getServiceCode());
				if (dfpl.datiFamigliaPercorsoArco.getServiceCodeInverso() == null) pstmtArco.setNull(14, java.sql.Types.VARCHAR); else pstmtArco.setString(14, dfpl.datiFamigliaPercorsoArco.getServiceCodeInverso());
				pstmtArco.addBatch();

			}
		}

		// Locations are flushed before arcs. If executeBatch throws, the statements are not closed
		// and the earlier deletes stay pending in the open transaction.
		pstmtLoc.executeBatch();
		pstmtLoc.close();
		// Running executeBatch with nothing queued, when no location has an arc, sends no rows.
		pstmtArco.executeBatch();
		pstmtArco.close();

	}
}
