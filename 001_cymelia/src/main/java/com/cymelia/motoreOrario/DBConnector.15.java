package com.cymelia.motoreOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiCategoriaTreno;
import com.cymelia.strutture.DatiFamigliaTreni;
import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.concurrent.Semaphore;

public class DBConnector {
	private Connection con;
	private Statement stmt;
	private int idScenario;
	private boolean salvataggioStorico;
	
	private Semaphore semaphore = new Semaphore(1);

	public void modificaFamigliaTreni(DatiFamigliaTreni dft, int idVersione) throws SQLException {
		// The semaphore acts as a transaction flag: a free permit means no transaction has been
		// started, so every write here requires the single permit to be already taken.
		if (semaphore.availablePermits() > 0)
			throw new RuntimeException("Devo prima iniziare una transazione!");

		// With history saving on, the open history row (IDVersioneOrarioA = 2147483646) is first
		// closed at idVersione-1, then a new open row is inserted from idVersione. Closing must
		// come first, or the update would also match the row just inserted and close it too.
		if (salvataggioStorico) {
			//devo predisporre una storicizzazione della riga precedente ed una nuova riga con i dati correnti.

			//chiudo la riga di storico precedente
			stmt.executeUpdate("UPDATE \"tblFamigliaTreni_Storico\" " +
					"SET \"IDVersioneOrarioA\"=" + (idVersione-1) + " WHERE (\"IDFamiglia\"=" + dft.idFamiglia + 
					" AND \"IDVersioneOrarioDa\"<" + idVersione + " AND \"IDVersioneOrarioA\"=" + 2147483646L + ")");

			PreparedStatement pstmt = con.prepareStatement("INSERT INTO \"tblFamigliaTreni_Storico\""
					+ "(\"IDVersioneOrarioDa\", \"IDVersioneOrarioA\", \"IDFamiglia\", \"IDScenario\", \"Cadenza\", \"IDCategoriaTreno\", \"IDGestore\", "
					+ "\"DescrizioneFamiglia\", \"DatiCalcoloTDP\", "
					+ "\"PartenzaPrimoTreno\", \"NumeroCorse\", \"PartenzaPrimoTrenoSimmetrico\", \"NumeroCorseSimmetrico\", \"BufferPrima\", "
					+ "\"IDCollezione\", \"ProgressiveSimmetria\", \"NumeroPrimoTreno\", \"ShiftSimmetrico\", \"StepSomma\", "
					+ "\"AllungamentiObbligatori\", \"AllungamentiCalcolati\", \"AllungamentiPercentualiAdd\", \"AllungamentiPercentualiSupp\", \"UtenteBlocco\", \"Commento\", "
					+ "\"Colore\", \"RTCTime\", \"RTCFolder\")"
					+ " VALUES (?, ?, ?, ?, ?, "
					+ "?, ?, ?, ?, ?, "
					+ "?, ?, ?, ?, ?, "
					+ "?, ?, ?, ?, ?, "
					+ "?, ?, ?, ?, ?, "
					+ "?, ?, ?);");


			pstmt.setInt(1, idVersione);
			// 2147483646 marks a history row as still open; the closing UPDATEs in this class
			// match exactly this value, so any other sentinel would leave rows unclosed.
			pstmt.setLong(2, 2147483646L);
			pstmt.setInt(3, dft.idFamiglia);

			pstmt.setInt(4, idScenario);
			pstmt.setInt(5, dft.cadenza);
			pstmt.setInt(6, dft.idCategoria);

			if (dft.idGestore==null)
				pstmt.setNull(7, Types.INTEGER);
			else {
				// A manager id of zero or below is stored as NULL rather than as a value.
				if (dft.idGestore>0)
					pstmt.setInt(7, dft.idGestore);
				else
					pstmt.setNull(7, Types.INTEGER);
			}

			// An empty description is stored as NULL, the same as a missing one.
			if (dft.descrizione == null || (dft.descrizione != null && dft.descrizione.isEmpty()))
				pstmt.setNull(8, Types.VARCHAR);
			else					
				pstmt.setString(8, dft.descrizione);

			//il dato puo' essere null
			if (dft.datiCalcoloTDP == null)
				pstmt.setNull(9, Types.VARCHAR);
			else
				pstmt.setString(9, dft.datiCalcoloTDP);

			pstmt.setInt(10, dft.partenzaPrimoTreno);
			pstmt.setInt(11, dft.numeroCorse);
			pstmt.setInt(12, dft.partenzaPrimoTrenoSimmetrico);
			pstmt.setInt(13, dft.numeroCorseSimmetrico);
			// A missing bufferPrima is written as 4, not NULL, both here and in the main table.
			if (dft.bufferPrima == null)
				pstmt.setInt(14, 4);
			else
				pstmt.setInt(14, dft.bufferPrima);
			// An idCollezione of 0 means no collection and is stored as NULL.
			if (dft.idCollezione == 0)
				pstmt.setNull(15, Types.INTEGER);
			else
				pstmt.setInt(15, dft.idCollezione);


			// The "int4" array type requires progressiveSimmetria to hold integers; a null list
			// fails here before any insert, after the previous history row has already been
			// closed.
			Array ary = con.createArrayOf("int4", dft.progressiveSimmetria.toArray());
			pstmt.setArray(16, ary);

			if (dft.numeroPrimoTreno == null)
				pstmt.setNull(17, Types.INTEGER);
			else
				pstmt.setInt(17, dft.numeroPrimoTreno);

			if (dft.shiftSimmetrico == null)
				pstmt.setNull(18, Types.INTEGER);
			else
				pstmt.setInt(18, dft.shiftSimmetrico);

			if (dft.stepSomma == null)
				pstmt.setNull(19, Types.INTEGER);
			else
				pstmt.setInt(19, dft.stepSomma);

			pstmt.setBoolean(20, dft.allungamentiObbigatori);
			pstmt.setBoolean(21, dft.allungamentiCalcolati);
			pstmt.setBoolean(22, dft.allungamentiPercentualiAdd);
			pstmt.setBoolean(23, dft.allungamentiPercentualiSupp);


			if (dft.utenteBlocco==null)
				pstmt.setNull(24, Types.VARCHAR);
			else
				pstmt.setString(24, dft.utenteBlocco);

			if (dft.commento==null)
				pstmt.setNull(25, Types.VARCHAR);
			else
				pstmt.setBytes(25, dft.commento);

			if (dft.getColor() == null)
				pstmt.setNull(26, Types.VARCHAR);
			else
				pstmt.setString(26, DatiCategoriaTreno.daColoreAStringa(dft.getColor()));
			
			// Time and folder are written together, keyed only on the time being present, so a
			// folder with no time is dropped.
			if (dft.getRTCCalculationTime() != null) {
				pstmt.setLong(27, dft.getRTCCalculationTime());
				pstmt.setString(28, dft.getRTCCalculationFolder());
			} else {
				pstmt.setNull(27, Types.BIGINT);
				pstmt.setNull(28, Types.VARCHAR);
			}
			
			pstmt.executeUpdate();

			pstmt.close();
		}

		
		// The main row is always updated, whether or not history is saved, and its IDVersione is
		// set to the new version.
		PreparedStatement pstmt = con.prepareStatement("UPDATE \"tblFamigliaTreni\" SET \"IDVersione\"=?, \"Cadenza\"=?, \"IDCategoriaTreno\"=?, \"IDGestore\"=?, "
				+ "\"DescrizioneFamiglia\"=?, \"DatiCalcoloTDP\"=?, "
				+ "\"PartenzaPrimoTreno\"=?, \"NumeroCorse\"=?, \"PartenzaPrimoTrenoSimmetrico\"=?, \"NumeroCorseSimmetrico\"=?, \"BufferPrima\"=?, "
				+ "\"IDCollezione\"=?, \"ProgressiveSimmetria\"=?, \"NumeroPrimoTreno\"=?, \"ShiftSimmetrico\"=?, \"StepSomma\"=?, "
				+ "\"AllungamentiObbligatori\"=?, \"AllungamentiCalcolati\"=?, \"AllungamentiPercentualiAdd\"=?, \"AllungamentiPercentualiSupp\"=?, \"UtenteBlocco\"=?, "
				+ "\"Commento\"=?, \"Colore\"=?, "
				+ "\"RTCTime\"=?, \"RTCFolder\"=? WHERE \"IDFamiglia\"=?;");

		pstmt.setInt(1, idVersione);
		pstmt.setInt(2, dft.cadenza);
		pstmt.setInt(3, dft.idCategoria);

		if (dft.idGestore==null)
			pstmt.setNull(4, Types.INTEGER);
		else {
			if (dft.idGestore>0)
				pstmt.setInt(4, dft.idGestore);
			else
				pstmt.setNull(4, Types.INTEGER);
		}

		//5 set descrizione
		if (dft.descrizione == null || (dft.descrizione != null && dft.descrizione.isEmpty()))
			pstmt.setNull(5, Types.VARCHAR);
		else					
			pstmt.setString(5, dft.descrizione);

		//6 set dati calcolo TDP
		//il dato puo' essere null
		if (dft.datiCalcoloTDP == null)
			pstmt.setNull(6, Types.VARCHAR);
		else
			pstmt.setString(6, dft.datiCalcoloTDP);

		//7	
		pstmt.setInt(7, dft.partenzaPrimoTreno);
		pstmt.setInt(8, dft.numeroCorse);
		pstmt.setInt(9, dft.partenzaPrimoTrenoSimmetrico);
		pstmt.setInt(10, dft.numeroCorseSimmetrico);

		if (dft.bufferPrima == null)
			pstmt.setInt(11, 4);
		else
			pstmt.setInt(11, dft.bufferPrima);

		if (dft.idCollezione == 0)
			pstmt.setNull(12, Types.INTEGER);
		else
			pstmt.setInt(12, dft.idCollezione);

		Array ary = con.createArrayOf("int4", dft.progressiveSimmetria.toArray());
		pstmt.setArray(13, ary);

		if (dft.numeroPrimoTreno == null)
			pstmt.setNull(14, Types.INTEGER);
		else
			pstmt.setInt(14, dft.numeroPrimoTreno);
		//15 shift simmetrico
		if (dft.shiftSimmetrico == null)
			pstmt.setNull(15, Types.INTEGER);
		else
			pstmt.setInt(15, dft.shiftSimmetrico);
		//16
		if (dft.stepSomma == null)
			pstmt.setNull(16, Types.INTEGER);
		else
			pstmt.setInt(16, dft.stepSomma);
		//17
		pstmt.setBoolean(17, dft.allungamentiObbigatori);
		pstmt.setBoolean(18, dft.allungamentiCalcolati);
		pstmt.setBoolean(19, dft.allungamentiPercentualiAdd);
		pstmt.setBoolean(20, dft.allungamentiPercentualiSupp);

		if (dft.utenteBlocco==null)
			pstmt.setNull(21, Types.VARCHAR);
		else
			pstmt.setString(21, dft.utenteBlocco);

		if (dft.commento==null)
			pstmt.setNull(22, Types.BINARY);
		else
			pstmt.setBytes(22, dft.commento);

		if (dft.getColor() == null)
			pstmt.setNull(23, Types.VARCHAR);
		else
			pstmt.setString(23, DatiCategoriaTreno.daColoreAStringa(dft.getColor()));
		
		if (dft.getRTCCalculationTime() != null) {
			pstmt.setLong(24, dft.getRTCCalculationTime());
			pstmt.setString(25, dft.getRTCCalculationFolder());
		} else {
			pstmt.setNull(24, Types.BIGINT);
			pstmt.setNull(25, Types.VARCHAR);
		}
		

		// The row is matched by family id only; if it does not exist, the update changes nothing
		// and no error is raised.
		pstmt.setInt(26, dft.idFamiglia);

		pstmt.executeUpdate();

		pstmt.close();
	}
	
	
	/**
	 * Deletes a train and its dependent rows, and with history saving on closes their open history
	 * rows at idVersione-1. No new history rows are written, so the train simply ends at the
	 * previous version.
	 */
	public void eliminaTreno(IDTreno idTreno, int idVersione) throws SQLException {
		if (semaphore.availablePermits() > 0)
			throw new RuntimeException("Devo prima iniziare una transazione!");
		
		int idT = idTreno.getIDTreno();
		// A single train owns route, periodicity and number-change rows; a family train owns
		// placement and family-link rows. Only the matching set is removed.
		if (idTreno.isTrenoSingolo()) {
			//cancello irilegamiti corrispondenti
			stmt.executeUpdate("DELETE FROM \"tblTrenoCorrispondente\" WHERE \"IDTreno\"=" + idTreno.getIDTreno());
			
			stmt.executeUpdate("DELETE FROM \"tblPeriodicitaTreno\" WHERE \"IDTreno\"=" + idT);
			stmt.executeUpdate("DELETE FROM \"tblCambioNumero\" WHERE \"IDTreno\"=" + idT);
			stmt.executeUpdate("DELETE FROM \"tblPercorsoArcoAllungamento\" WHERE \"IDTreno\"=" + idT);
			stmt.executeUpdate("DELETE FROM \"tblPercorsoLocalitaAllungamento\" WHERE \"IDTreno\"=" + idT);
			stmt.executeUpdate("DELETE FROM \"tblPercorsoArco\" WHERE \"IDTreno\"=" + idT);
			stmt.executeUpdate("DELETE FROM \"tblPercorsoLocalita\" WHERE \"IDTreno\"=" + idT);
			stmt.executeUpdate("DELETE FROM \"tblTrenoSingolo\" WHERE \"IDTreno\"=" + idT);
			
			// Only rows that opened before idVersione are closed; a history row opened in this
			// same version keeps its open end.
			if (salvataggioStorico) {
				stmt.executeUpdate("UPDATE \"tblPeriodicitaTreno_Storico\" " +
						"SET \"IDVersioneOrarioA\"=" + (idVersione-1) + " WHERE (\"IDTreno\"=" + idTreno.getIDTreno() + 
						" AND \"IDVersioneOrarioDa\"<" + idVersione + " AND \"IDVersioneOrarioA\"=" + 2147483646L + ")");
				stmt.executeUpdate("UPDATE \"tblCambioNumero_Storico\" " +
						"SET \"IDVersioneOrarioA\"=" + (idVersione-1) + " WHERE (\"IDTreno\"=" + idTreno.getIDTreno() + 
						" AND \"IDVersioneOrarioDa\"<" + idVersione + " AND \"IDVersioneOrarioA\"=" + 2147483646L + ")");
				stmt.executeUpdate("UPDATE \"tblPercorsoArcoAllungamento_Storico\" " +
						"SET \"IDVersioneOrarioA\"=" + (idVersione-1) + " WHERE (\"IDTreno\"=" + idTreno.getIDTreno() + 
						" AND \"IDVersioneOrarioDa\"<" + idVersione + " AND \"IDVersioneOrarioA\"=" + 2147483646L + ")");
				stmt.executeUpdate("UPDATE \"tblPercorsoLocalitaAllungamento_Storico\" " +
						"SET \"IDVersioneOrarioA\"=" + (idVersione-1) + " WHERE (\"IDTreno\"=" + idTreno.getIDTreno() + 
						" AND \"IDVersioneOrarioDa\"<" + idVersione + " AND \"IDVersioneOrarioA\"=" + 2147483646L + ")");
				stmt.executeUpdate("UPDATE \"tblPercorsoArco_Storico\" " +
						"SET \"IDVersioneOrarioA\"=" + (idVersione-1) + " WHERE (\"IDTreno\"=" + idTreno.getIDTreno() + 
						" AND \"IDVersioneOrarioDa\"<" + idVersione + " AND \"IDVersioneOrarioA\"=" + 2147483646L + ")");
				stmt.executeUpdate("UPDATE \"tblPercorsoLocalita_Storico\" " +
						"SET \"IDVersioneOrarioA\"=" + (idVersione-1) + " WHERE (\"IDTreno\"=" + idTreno.getIDTreno() + 
						" AND \"IDVersioneOrarioDa\"<" + idVersione + " AND \"IDVersioneOrarioA\"=" + 2147483646L + ")");
				stmt.executeUpdate("UPDATE \"tblTrenoSingolo_Storico\" " +
						"SET \"IDVersioneOrarioA\"=" + (idVersione-1) + " WHERE (\"IDTreno\"=" + idTreno.getIDTreno() + 
						" AND \"IDVersioneOrarioDa\"<" + idVersione + " AND \"IDVersioneOrarioA\"=" + 2147483646L + ")");
			}
		} else {
			
			
			stmt.executeUpdate("DELETE FROM \"tblFamigliaTrenoPiazzamento\" WHERE \"IDTreno\"=" + idT);
			stmt.executeUpdate("DELETE FROM \"tblTrenoFamiglia\" WHERE \"IDTreno\"=" + idT);
			
			if (salvataggioStorico) {
				
				stmt.executeUpdate("UPDATE \"tblFamigliaTrenoPiazzamento_Storico\" " +
						"SET \"IDVersioneOrarioA\"=" + (idVersione-1) + " WHERE (\"IDTreno\"=" + idTreno.getIDTreno() + 
						" AND \"IDVersioneOrarioDa\"<" + idVersione + " AND \"IDVersioneOrarioA\"=" + 2147483646L + ")");
				stmt.executeUpdate("UPDATE \"tblTrenoFamiglia_Storico\" " +
						"SET \"IDVersioneOrarioA\"=" + (idVersione-1) + " WHERE (\"IDTreno\"=" + idTreno.getIDTreno() + 
						" AND \"IDVersioneOrarioDa\"<" + idVersione + " AND \"IDVersioneOrarioA\"=" + 2147483646L + ")");
				
			}
		}
		
		// Rolling stock, composition and the base train row are removed for both kinds of train,
		// always last.
		stmt.executeUpdate("DELETE FROM \"tblRotabileTreno\" WHERE \"IDTreno\"=" + idT);
		stmt.executeUpdate("DELETE FROM \"tblComposizioneTreno\" WHERE \"IDTreno\"=" + idT);
		stmt.executeUpdate("DELETE FROM \"tblTreno\" WHERE \"IDTreno\"=" + idT);
		
		if (salvataggioStorico) {
			
			stmt.executeUpdate("UPDATE \"tblRotabileTreno_Storico\" " +
					"SET \"IDVersioneOrarioA\"=" + (idVersione-1) + " WHERE (\"IDTreno\"=" + idTreno.getIDTreno() + 
					" AND \"IDVersioneOrarioDa\"<" + idVersione + " AND \"IDVersioneOrarioA\"=" + 2147483646L + ")");
			stmt.executeUpdate("UPDATE \"tblComposizioneTreno_Storico\" " +
					"SET \"IDVersioneOrarioA\"=" + (idVersione-1) + " WHERE (\"IDTreno\"=" + idTreno.getIDTreno() + 
					" AND \"IDVersioneOrarioDa\"<" + idVersione + " AND \"IDVersioneOrarioA\"=" + 2147483646L + ")");
			stmt.executeUpdate("UPDATE \"tblTreno_Storico\" " +
					"SET \"IDVersioneOrarioA\"=" + (idVersione-1) + " WHERE (\"IDTreno\"=" + idTreno.getIDTreno() + 
					" AND \"IDVersioneOrarioDa\"<" + idVersione + " AND \"IDVersioneOrarioA\"=" + 2147483646L + ")");
		}
		
	}

}
