package com.cymelia.motoreOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiCambioNumero;
import com.cymelia.strutture.DatiCategoriaTreno;
import com.cymelia.strutture.DatiTrenoSingolo;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.LinkedList;
import java.util.concurrent.Semaphore;

/**
 * Writes train data to the current tables and, when salvataggioStorico is set, to the _Storico
 * history tables as version ranges. Every write method needs a transaction already opened on the
 * semaphore.
 */
public class DBConnector
{
	private Connection con;
	private Statement stmt;
	private int idScenario;
	private boolean salvataggioStorico;
	
	private Semaphore semaphore=new Semaphore(1);
	
	// FUNZIONI PER TRENO SINGOLO

	public void aggiungiTrenoSingolo(IDTreno idTreno, int idVersione, DatiTrenoSingolo dt) throws SQLException
	{
		// The semaphore has one permit, held while a transaction is open; a free permit means no
		// transaction was started, so nothing is written.
		if (semaphore.availablePermits()>0)
			throw new RuntimeException("Devo prima iniziare una transazione!");
		PreparedStatement pstmt=con.prepareStatement("INSERT INTO \"tblTreno\"(\"IDTreno\", \"IDVersione\", \"IDScenario\", \"Tipo\", \"IDCollezione\", \"Nome\", \"Attivo\", \"Colore\") VALUES (?, ?, ?, ?, ?, ?, ?, ?);");
		pstmt.setInt(1, idTreno.getIDTreno());
		pstmt.setInt(2, idVersione);
		pstmt.setInt(3, idScenario);
		pstmt.setString(4, "S");
		// An idCollezione of 0 is stored as NULL, so 0 cannot be saved as a real collection id.
		if (dt.idCollezione==0)
			pstmt.setNull(5, Types.INTEGER);
		else
			pstmt.setInt(5, dt.idCollezione);
		if (dt.nome==null)
			pstmt.setNull(6, Types.VARCHAR);
		else
			pstmt.setString(6, dt.nome);
		pstmt.setBoolean(7, dt.attivo);
		if (dt.getColor(false)==null)
			pstmt.setNull(8, Types.VARCHAR);
		else
			pstmt.setString(8, DatiCategoriaTreno.daColoreAStringa(dt.getColor(false)));
		
		pstmt.executeUpdate();
		pstmt.close();
		// Set only after the tblTreno row has been written; if this insert throws, the train stays
		// marked as new.
		idTreno.setNonNuovo();
	
		// Salvo i dati specifici del treno singolo
		
		pstmt=con.prepareStatement("INSERT INTO \"tblTrenoSingolo\"(\"IDTreno\", \"IDCategoriaTreno\", \"IDGestore\", \"BufferPrima\", \"UtenteBlocco\", \"RTCTime\", \"RTCFolder\", \"DatiCalcoloTDP\", \"AllungamentiCalcolati\") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?);");
		// Uses dt.idTreno, whereas tblTreno above used idTreno.getIDTreno(); both must hold the
		// same id or the two rows will not match.
		pstmt.setInt(1, dt.idTreno);
		pstmt.setInt(2, dt.idCategoria);
		if (dt.idGestore==null)
			pstmt.setNull(3, Types.INTEGER);
		else
			pstmt.setInt(3, dt.idGestore);
		if (dt.bufferPrima==null)
			pstmt.setNull(4, Types.INTEGER);
		else
			pstmt.setInt(4, dt.bufferPrima);
		if (dt.utenteBlocco==null)
			pstmt.setNull(5, Types.VARCHAR);
		else
			pstmt.setString(5, dt.utenteBlocco);
		// The RTC time and folder are written or nulled together, and the time decides which; a
		// folder without a time is saved as NULL.
		if (dt.getRTCCalculationTime()!=null)
		{
			pstmt.setLong(6, dt.getRTCCalculationTime());
			pstmt.setString(7, dt.getRTCCalculationFolder());
		}
		else
		{
			pstmt.setNull(6, Types.BIGINT);
			pstmt.setNull(7, Types.VARCHAR);
		}
		if (dt.getDatiCalcoloTDP()==null)
			pstmt.setNull(8, Types.VARCHAR);
		else
			pstmt.setString(8, dt.getDatiCalcoloTDP());
		pstmt.setBoolean(9, dt.isAllungamentiCalcolati());
		
		pstmt.executeUpdate();
		pstmt.close();
		
		// Se richiesto, duplico le informazioni salvate anche nella versione storica
		if (salvataggioStorico)
		{
			pstmt=con.prepareStatement("INSERT INTO \"tblTreno_Storico\"(\"IDVersioneOrarioDa\", \"IDVersioneOrarioA\", \"IDTreno\", \"IDScenario\", \"Tipo\", \"IDCollezione\", \"Nome\", \"Attivo\", \"Colore\") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?);");
			pstmt.setInt(1, idVersione);
			// Integer.MAX_VALUE-1 marks a history row as still valid; the close-out UPDATEs look
			// for exactly this value, so changing it here means changing it in every UPDATE too.
			pstmt.setLong(2, Integer.MAX_VALUE-1);
			pstmt.setInt(3, dt.idTreno);
			pstmt.setInt(4, idScenario);
			pstmt.setString(5, "S");
			if (dt.idCollezione==0)
				pstmt.setNull(6, Types.INTEGER);
			else
				pstmt.setInt(6, dt.idCollezione);
			// Here nome goes through setString even when null, while the insert into tblTreno sets
			// NULL explicitly.
			pstmt.setString(7, dt.nome);
			pstmt.setBoolean(8, dt.attivo);
			if (dt.getColor(false)==null)
				pstmt.setNull(9, Types.VARCHAR);
			else
				pstmt.setString(9, DatiCategoriaTreno.daColoreAStringa(dt.getColor(false)));
		
			pstmt.executeUpdate();
			pstmt.close();
			
			pstmt=con.prepareStatement("INSERT INTO \"tblTrenoSingolo_Storico\"(\"IDVersioneOrarioDa\", \"IDVersioneOrarioA\", \"IDTreno\", \"IDCategoriaTreno\", \"IDGestore\", \"BufferPrima\", \"UtenteBlocco\", \"RTCTime\", \"RTCFolder\", \"DatiCalcoloTDP\", \"AllungamentiCalcolati\") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
			pstmt.setInt(1, idVersione);
			pstmt.setLong(2, Integer.MAX_VALUE-1);
			pstmt.setInt(3, dt.idTreno);
			pstmt.setInt(4, dt.idCategoria);
			if (dt.idGestore==null)
				pstmt.setNull(5, Types.INTEGER);
			else
				pstmt.setInt(5, dt.idGestore);
			if (dt.bufferPrima==null)
				pstmt.setNull(6, Types.INTEGER);
			else
				pstmt.setInt(6, dt.bufferPrima);
			if (dt.utenteBlocco==null)
				pstmt.setNull(7, Types.VARCHAR);
			else
				pstmt.setString(7, dt.utenteBlocco);
			if (dt.getRTCCalculationTime()!=null)
			{
				pstmt.setLong(8, dt.getRTCCalculationTime());
				pstmt.setString(9, dt.getRTCCalculationFolder());
			}
			else
			{
				pstmt.setNull(8, Types.BIGINT);
				pstmt.setNull(9, Types.VARCHAR);
			}
			if (dt.getDatiCalcoloTDP()==null)
				pstmt.setNull(10, Types.VARCHAR);
			else
				pstmt.setString(10, dt.getDatiCalcoloTDP());
			pstmt.setBoolean(11, dt.isAllungamentiCalcolati());

			pstmt.executeUpdate();
			pstmt.close();
		}
	}
	
	// i nuovi dati sono già dentro a DatiTreno in memoria
	public void modificaDatiTrenoSingolo(IDTreno idTreno, int idVersione, DatiTrenoSingolo dt) throws SQLException
	{
		if (semaphore.availablePermits()>0)
			throw new RuntimeException("Devo prima iniziare una transazione!");
	    // Mette data di validità massima all'ultimo record di questo treno nello storico
		if (salvataggioStorico)
		{
			// Closes the open history row before a new one is added: rows still valid carry
			// Integer.MAX_VALUE-1 as their end version, and they now end at idVersione-1. Example:
			// a row from 3 to 2147483646, saved again at version 7, becomes 3..6, and the insert
			// below adds 7..2147483646.
			stmt.executeUpdate("UPDATE \"tblTreno_Storico\" SET \"IDVersioneOrarioA\"=" + (idVersione-1) + " WHERE (\"IDTreno\"=" + idTreno.getIDTreno() + " AND \"IDVersioneOrarioDa\"<" + idVersione + " AND \"IDVersioneOrarioA\"=" + (Integer.MAX_VALUE-1) + ")");
			
			// Inserisce una nuova riga nello storico con l'attuale versione fino a "infinito"
			PreparedStatement pstmt=con.prepareStatement("INSERT INTO \"tblTreno_Storico\"(\"IDVersioneOrarioDa\", \"IDVersioneOrarioA\", \"IDTreno\", \"IDScenario\", \"Tipo\", \"IDCollezione\", \"Nome\", \"Attivo\", \"Colore\") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?);");
			pstmt.setInt(1, idVersione);
			pstmt.setLong(2, Integer.MAX_VALUE-1);
			pstmt.setInt(3, idTreno.getIDTreno());
			pstmt.setInt(4, idScenario);
			pstmt.setString(5, "S");
			if (dt.idCollezione==0)
				pstmt.setNull(6, Types.INTEGER);
			else
				pstmt.setInt(6, dt.idCollezione);
			pstmt.setString(7, dt.nome);
			pstmt.setBoolean(8, dt.attivo);
			if (dt.getColor(false)==null)
				pstmt.setNull(9, Types.VARCHAR);
			else
				pstmt.setString(9, DatiCategoriaTreno.daColoreAStringa(dt.getColor(false)));
			pstmt.executeUpdate();
			pstmt.close();
			
			// Same close-out as for tblTreno_Storico, on the single-train history; the two tables
			// are closed at the same version so their ranges stay aligned.
			stmt.executeUpdate("UPDATE \"tblTrenoSingolo_Storico\" SET \"IDVersioneOrarioA\"=" + (idVersione-1) + " WHERE (\"IDTreno\"=" + idTreno.getIDTreno() + " AND \"IDVersioneOrarioDa\"<" + idVersione + " AND \"IDVersioneOrarioA\"=" + (Integer.MAX_VALUE-1) + ")");
			
			pstmt=con.prepareStatement("INSERT INTO \"tblTrenoSingolo_Storico\"(\"IDVersioneOrarioDa\", \"IDVersioneOrarioA\", \"IDTreno\", \"IDCategoriaTreno\", \"IDGestore\", \"BufferPrima\", \"UtenteBlocco\", \"RTCTime\", \"RTCFolder\", \"DatiCalcoloTDP\", \"AllungamentiCalcolati\") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
			pstmt.setInt(1, idVersione);
			pstmt.setLong(2, Integer.MAX_VALUE-1);
			pstmt.setInt(3, idTreno.getIDTreno());
			pstmt.setInt(4, dt.idCategoria);
			if (dt.idGestore==null)
				pstmt.setNull(5, Types.INTEGER);
			else
				pstmt.setInt(5, dt.idGestore);
			if (dt.bufferPrima==null)
				pstmt.setNull(6, Types.INTEGER);
			else
				pstmt.setInt(6, dt.bufferPrima);
			if (dt.utenteBlocco==null)
				pstmt.setNull(7, Types.VARCHAR);
			else
				pstmt.setString(7, dt.utenteBlocco);
			if (dt.getRTCCalculationTime()!=null)
			{
				pstmt.setLong(8, dt.getRTCCalculationTime());
				pstmt.setString(9, dt.getRTCCalculationFolder());
			}
			else
			{
				pstmt.setNull(8, Types.BIGINT);
				pstmt.setNull(9, Types.VARCHAR);
			}
			if (dt.getDatiCalcoloTDP()==null)
				pstmt.setNull(10, Types.VARCHAR);
			else
				pstmt.setString(10, dt.getDatiCalcoloTDP());
			pstmt.setBoolean(11, dt.isAllungamentiCalcolati());
			pstmt.executeUpdate();
			pstmt.close();
		}
		
		// Salva i cambiamenti nella tabella treni
		PreparedStatement pstmt=con.prepareStatement("UPDATE \"tblTreno\" SET \"IDVersione\"=?, \"Tipo\"=?, \"IDCollezione\"=?, \"Nome\"=?, \"Attivo\"=?, \"Colore\"=? WHERE \"IDTreno\"=?;");
		pstmt.setInt(1, idVersione);
		pstmt.setString(2, "S");
		if (dt.idCollezione==0)
			pstmt.setNull(3, Types.INTEGER);
		else
			pstmt.setInt(3, dt.idCollezione);
		pstmt.setString(4, dt.nome);
		pstmt.setBoolean(5, dt.attivo);
		if (dt.getColor(false)==null)
			pstmt.setNull(6, Types.VARCHAR);
		else
			pstmt.setString(6, DatiCategoriaTreno.daColoreAStringa(dt.getColor(false)));
		pstmt.setInt(7, idTreno.getIDTreno());
		pstmt.executeUpdate();
		pstmt.close();
		
		// Salva i cambiamenti nella tabella treni singoli
		pstmt=con.prepareStatement("UPDATE \"tblTrenoSingolo\" SET \"IDCategoriaTreno\"=?, \"IDGestore\"=?, \"BufferPrima\"=?, \"UtenteBlocco\"=?, \"RTCTime\"=?, \"RTCFolder\"=?, \"DatiCalcoloTDP\"=?, \"AllungamentiCalcolati\"=? WHERE \"IDTreno\"=?;");
		pstmt.setInt(1, dt.idCategoria);
		if (dt.idGestore==null)
			pstmt.setNull(2, Types.INTEGER);
		else
			pstmt.setInt(2, dt.idGestore);
		if (dt.bufferPrima==null)
			pstmt.setNull(3, Types.INTEGER);
		else
			pstmt.setInt(3, dt.bufferPrima);
		if (dt.utenteBlocco==null)
			pstmt.setNull(4, Types.VARCHAR);
		else
			pstmt.setString(4, dt.utenteBlocco);
		if (dt.getRTCCalculationTime()!=null)
		{
			pstmt.setLong(5, dt.getRTCCalculationTime());
			pstmt.setString(6, dt.getRTCCalculationFolder());
		}
		else
		{
			pstmt.setNull(5, Types.BIGINT);
			pstmt.setNull(6, Types.VARCHAR);
		}
		if (dt.getDatiCalcoloTDP()==null)
			pstmt.setNull(7, Types.VARCHAR);
		else
			pstmt.setString(7, dt.getDatiCalcoloTDP());
		pstmt.setBoolean(8, dt.isAllungamentiCalcolati());
		pstmt.setInt(9, idTreno.getIDTreno());
		pstmt.executeUpdate();
		pstmt.close();
	}
	
	/**
	 * Replaces the full list of number changes for the train: history rows are closed and written
	 * again, then the current rows are deleted and inserted again. An empty list closes the
	 * history and leaves the train with no number changes.
	 */
	public void scriviCambiNumero(IDTreno idTreno, LinkedList<DatiCambioNumero> ldcn, int idVersione) throws SQLException
	{
		if (semaphore.availablePermits()>0)
			throw new RuntimeException("Devo prima iniziare una transazione!");
		
		// Mette data di validità massima all'ultimo record di ogni cambio di numero di questo numero di treno
		if (salvataggioStorico)
		{
			// Closes every open number-change row of this train at once, because the whole list is
			// written again below.
			stmt.executeUpdate("UPDATE \"tblCambioNumero_Storico\" SET \"IDVersioneOrarioA\"=" + (idVersione-1) + " WHERE (\"IDTreno\"=" + idTreno.getIDTreno() + " AND \"IDVersioneOrarioDa\"<" + idVersione + " AND \"IDVersioneOrarioA\"=" + (Integer.MAX_VALUE-1) + ")");
			
			// Inserisce le nuove righe nello storico
			PreparedStatement pstmtStorico=con.prepareStatement("INSERT INTO \"tblCambioNumero_Storico\"(\"IDVersioneOrarioDa\", \"IDVersioneOrarioA\", \"IDTreno\", \"Passaggio\", \"NumeroTreno\") VALUES (?, ?, ?, ?, ?);");
			// The parameters that stay the same are set once outside the loop; only passage and
			// number change on each row.
			pstmtStorico.setInt(1, idVersione);
			pstmtStorico.setLong(2, Integer.MAX_VALUE-1);
			pstmtStorico.setInt(3, idTreno.getIDTreno());
			for (DatiCambioNumero dcn: ldcn)
			{
				pstmtStorico.setInt(4, dcn.daPassaggio);
				pstmtStorico.setString(5, dcn.numero);
				pstmtStorico.executeUpdate();
			}
			pstmtStorico.close();
		}
		
		// Cancella tutti i dati vecchi dalla tabella dei cambi numero
		stmt.executeUpdate("DELETE FROM \"tblCambioNumero\" WHERE \"IDTreno\"=" + idTreno.getIDTreno());
		
		// Inserisce i nuovi dati
		PreparedStatement pstmt=con.prepareStatement("INSERT INTO \"tblCambioNumero\"(\"IDTreno\", \"Passaggio\", \"NumeroTreno\") VALUES (?, ?, ?);");
		pstmt.setInt(1, idTreno.getIDTreno());
		for (DatiCambioNumero dcn: ldcn)
		{
			// Points each change back at its train, so the objects in the list are changed in
			// memory as well as saved.
			dcn.idTreno=idTreno;
			pstmt.setInt(2, dcn.daPassaggio);
			pstmt.setString(3, dcn.numero);
			pstmt.executeUpdate();
		}
		pstmt.close();
	}
}
