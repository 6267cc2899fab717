package com.cymelia.motoreOrario;

import com.cymelia.strutture.DatiPeriodicitaCodice;
import com.cymelia.strutture.DatiPeriodicitaServizio;
import com.cymelia.strutture.DatiPeriodicitaSpeciale;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Semaphore;

/**
 * La classe {@link DBConnector} effettua l'interfacciamento col database
 * effettivo.
 */
public class DBConnector
{

	private Connection con;
	private int idScenario;
	private boolean salvataggioStorico;
	private Statement stmt;
	private Semaphore semaphore = new Semaphore(1);

	public void eliminaFestivitaNazionale(int data, int idVersione) throws SQLException
	{

		// The semaphore starts with one permit; a free permit means no transaction has been begun,
		// so every writing or reading method refuses to run outside one.
		if (semaphore.availablePermits() > 0)
		{
			throw new RuntimeException("Devo prima iniziare una transazione!");
		}

		if (salvataggioStorico)
		{
			// History rows still open (IDVersioneOrarioA=2147483646) and started before this
			// version are closed at idVersione-1; the live row is then deleted. Example:
			// idVersione 5 sets the end to 4.
			stmt.executeUpdate("UPDATE \"tblFestivitaNazionali_Storico\" SET \"IDVersioneOrarioA\"=" + (idVersione - 1) + " WHERE ("
								+ "\"Data\"=" + data + " AND \"IDScenario\"=" + idScenario + " AND \"IDVersioneOrarioDa\"<" + idVersione + " AND \"IDVersioneOrarioA\"=" + 2147483646L + ")");
		}

		stmt.executeUpdate("DELETE FROM \"tblFestivitaNazionali\" WHERE (\"Data\"=" + data + " AND \"IDScenario\"=" + idScenario + ");");

	}

	public Map<Integer, DatiPeriodicitaServizio> leggiPeriodicitaServizi(InterfacciaOrarioImpl io) throws SQLException
	{
		// ***************************************************
		// Le periodicita di base
		// ***************************************************
		if (semaphore.availablePermits() > 0)
		{
			throw new RuntimeException("Devo prima iniziare una transazione!");
		}

		HashMap<Integer, DatiPeriodicitaServizio> mapDP = new HashMap<>();
		PreparedStatement pstmt = con.prepareStatement("SELECT * FROM \"tblPeriodicitaServizio\" WHERE \"IDScenario\"=?;");
		pstmt.setInt(1, idScenario);
		ResultSet set = pstmt.executeQuery();

		while (set.next())
		{
			DatiPeriodicitaServizio dp = new DatiPeriodicitaServizio(false, io);

			dp.idServizio = set.getInt("IDServizio");
			dp.descrizione = set.getString("Descrizione");
			dp.nomeBreve = set.getString("NomeBreve");

			dp.daGiorno = set.getInt("DaGiorno");
			// getInt returns 0 for SQL NULL, so wasNull is needed to tell a missing day apart from
			// day 0.
			if (set.wasNull())
			{
				dp.daGiorno = null;
			}

			dp.aGiorno = set.getInt("AGiorno");
			if (set.wasNull())
			{
				dp.aGiorno = null;
			}

			mapDP.put(dp.idServizio, dp);

		}
		set.close();
		pstmt.close();

		// **************************************************
		// I codici di periodicita: il codice e' salvato come array di booleani
		// **************************************************
		pstmt = con.prepareStatement("SELECT \"IDServizio\", \"Codice\", \"Progressivo\", \"OffsetPeriodicita\" FROM \"tblPeriodicitaCodici\" ORDER BY \"Progressivo\";");
		set = pstmt.executeQuery();
		while (set.next())
		{
			// Il primo elemento e' l'id del servizio
			int idServizio = set.getInt(1);

			// Trovo l'anello corretto
			DatiPeriodicitaServizio dps = mapDP.get(idServizio);

			// Il servizio puo' non essere tra quelli letti per questo scenario
			if (dps != null)
			{

				DatiPeriodicitaCodice dpc = new DatiPeriodicitaCodice(dps);

				// Postgres returns a bool[] column as Boolean[]; each element is unboxed into
				// dpc.codice, so a NULL element in the stored array throws a NullPointerException
				// here.
				Boolean[] occorrenze = (Boolean[]) set.getArray(2).getArray();
				dpc.codice = new boolean[occorrenze.length];
				for (int x = 0; x < occorrenze.length; x++)
				{
					dpc.codice[x] = occorrenze[x];
				}

				dpc.progressivo = set.getInt(3);
				dpc.offsetPeriodicita = set.getInt(4);
				// A null offset marks a base code; other codes carry an offset.
				if (set.wasNull())
				{
					dpc.offsetPeriodicita = null;
				}

				dps.periodicitaCodici.add(dpc);

			}

		}
		set.close();
		pstmt.close();

		// Se ci sono piu' codici di base (vale a dire, con offsetPeriodicita=null)
		// ne tengo uno solo: il primo, sostituito dal successivo se ha codice vuoto
		for (DatiPeriodicitaServizio dps : mapDP.values())
		{

			DatiPeriodicitaCodice dpcBaseCorretto = null;
			for (DatiPeriodicitaCodice dpc : dps.periodicitaCodici)
			{
				if (dpc.offsetPeriodicita == null)
				{
					if (dpcBaseCorretto == null)
					{
						dpcBaseCorretto = dpc;
					}
					else if (Arrays.equals(dpcBaseCorretto.codice, new boolean[7]))
					{
						dpcBaseCorretto = dpc;
					}
				}
			}

			// All base codes (offsetPeriodicita null) are removed and only the chosen one is put
			// back at the head of the list, so after loading a service has at most one base code
			// and it always comes first.
			if (dpcBaseCorretto != null)
			{
				// elimino i codici di base e poi aggiungo quello corretto per primo
				Iterator<DatiPeriodicitaCodice> iDPC = dps.periodicitaCodici.iterator();
				while (iDPC.hasNext())
				{
					DatiPeriodicitaCodice dpc = iDPC.next();
					if (dpc.offsetPeriodicita == null)
					{
						iDPC.remove();
					}
				}
				dps.periodicitaCodici.addFirst(dpcBaseCorretto);
			}

		}

		// **************************************************
		// Le periodicita speciali
		// **************************************************
		pstmt = con.prepareStatement("SELECT * FROM \"tblPeriodicitaSpeciale\";");
		set = pstmt.executeQuery();
		while (set.next())
		{

			int idServizio = set.getInt("IDServizio");

			// Dovrebbe essere non null
			DatiPeriodicitaServizio dps = mapDP.get(idServizio);

			// Rows whose service is not in this scenario's map are skipped.
			if (dps != null)
			{
				DatiPeriodicitaSpeciale dpsp = new DatiPeriodicitaSpeciale(dps);

				dpsp.sequenza = set.getInt("Sequenza");
				dpsp.includi = set.getBoolean("Includi");
				dpsp.daGiorno = set.getInt("DaGiorno");
				dpsp.aGiorno = set.getInt("AGiorno");

				dps.periodicitaSpeciali.add(dpsp);
			}

		}
		set.close();
		pstmt.close();

		return mapDP;

	}

	public int getNuovoIDPeriodicitaServizio() throws SQLException
	{

		// Il nuovo id viene preso dalla sequenza del database
		ResultSet set = stmt.executeQuery("SELECT nextval('public.\"tblPeriodicitaServizio_IDServizio_seq\"')");
		// Assumes nextval always returns one row.
		set.next();
		int newID = set.getInt(1);
		set.close();

		return newID;

	}

	public void aggiungiPeriodicitaServizio(DatiPeriodicitaServizio dps, int idVersione) throws SQLException
	{

		if (semaphore.availablePermits() > 0)
		{
			throw new RuntimeException("Devo prima iniziare una transazione!");
		}

		PreparedStatement pstmt = con.prepareStatement("INSERT INTO \"tblPeriodicitaServizio\"(\"IDServizio\", \"Descrizione\", \"IDScenario\", \"NomeBreve\", \"DaGiorno\", \"AGiorno\") VALUES (?, ?, ?, ?, ?, ?);");
		pstmt.setInt(1, dps.idServizio);
		pstmt.setString(2, dps.descrizione);
		pstmt.setInt(3, idScenario);
		pstmt.setString(4, dps.nomeBreve);

		if (dps.daGiorno == null)
		{
			pstmt.setNull(5, Types.INTEGER);
		}
		else
		{
			pstmt.setInt(5, dps.daGiorno);
		}

		if (dps.aGiorno == null)
		{
			pstmt.setNull(6, Types.INTEGER);
		}
		else
		{
			pstmt.setInt(6, dps.aGiorno);
		}

		pstmt.executeUpdate();
		pstmt.close();

		// I codici di periodicita
		pstmt = con.prepareStatement("INSERT INTO \"tblPeriodicitaCodici\"(\"IDServizio\", \"Codice\", \"Progressivo\", \"OffsetPeriodicita\") VALUES (?, ?, ?, ?);");
		// Progressivo is reassigned from 0 in list order and written back into dpc, so the base
		// code placed first on load is stored with Progressivo 0 and the history insert below
		// reuses these numbers.
		int index = 0;
		for (DatiPeriodicitaCodice dpc : dps.periodicitaCodici)
		{
			dpc.progressivo = index;
			index++;

			pstmt.setInt(1, dps.idServizio);

			pstmt.setArray(2, con.createArrayOf("bool", toObject(dpc.codice)));

			pstmt.setInt(3, dpc.progressivo);

			if (dpc.offsetPeriodicita == null)
			{
				pstmt.setNull(4, Types.INTEGER);
			}
			else
			{
				pstmt.setInt(4, dpc.offsetPeriodicita);
			}
			pstmt.executeUpdate();
		}

		pstmt.close();

		// Le periodicita speciali
		if (!dps.periodicitaSpeciali.isEmpty())
		{
			pstmt = con.prepareStatement("INSERT INTO \"tblPeriodicitaSpeciale\"(\"IDServizio\", \"Sequenza\", \"Includi\", \"DaGiorno\", \"AGiorno\") VALUES (?, ?, ?, ?, ?);");
			// Sequenza of special periodicities starts from 1, unlike Progressivo which starts
			// from 0; the values are written back into each object before the history insert reads
			// them.
			index = 1;
			for (DatiPeriodicitaSpeciale dpSpec : dps.periodicitaSpeciali)
			{
				dpSpec.sequenza = index;
				index++;
				pstmt.setInt(1, dps.idServizio);
				pstmt.setInt(2, dpSpec.sequenza);
				pstmt.setBoolean(3, dpSpec.includi);
				// daGiorno and aGiorno of special periodicities are set with setInt, so they
				// cannot be null here, unlike the service's own day range.
				pstmt.setInt(4, dpSpec.daGiorno);
				pstmt.setInt(5, dpSpec.aGiorno);
				pstmt.executeUpdate();
			}

			pstmt.close();
		}

		// Aggiungo il valore storico
		if (salvataggioStorico)
		{
			PreparedStatement pstmtStorico = con.prepareStatement("INSERT INTO \"tblPeriodicitaServizio_Storico\""
								+ "(\"IDVersioneOrarioDa\", \"IDVersioneOrarioA\", \"IDServizio\", \"Descrizione\", \"IDScenario\", "
								+ "\"NomeBreve\", \"DaGiorno\", \"AGiorno\")" + " VALUES (?, ?, ?, ?, ?, ?, ?, ?);");
			pstmtStorico.setInt(1, idVersione);
			// 2147483646 marks a history row as still valid; closing updates look for exactly this
			// value, so it must match the one used in the UPDATE statements.
			pstmtStorico.setLong(2, 2147483646L);

			pstmtStorico.setInt(3, dps.idServizio);
			pstmtStorico.setString(4, dps.descrizione);
			pstmtStorico.setInt(5, idScenario);
			pstmtStorico.setString(6, dps.nomeBreve);

			if (dps.daGiorno == null)
			{
				pstmtStorico.setNull(7, Types.INTEGER);
			}
			else
			{
				pstmtStorico.setInt(7, dps.daGiorno);
			}

			if (dps.aGiorno == null)
			{
				pstmtStorico.setNull(8, Types.INTEGER);
			}
			else
			{
				pstmtStorico.setInt(8, dps.aGiorno);
			}

			pstmtStorico.executeUpdate();
			pstmtStorico.close();

			pstmtStorico = con.prepareStatement("INSERT INTO \"tblPeriodicitaCodici_Storico\""
								+ "(\"IDVersioneOrarioDa\", \"IDVersioneOrarioA\", \"IDServizio\", \"Codice\", \"Progressivo\", \"OffsetPeriodicita\")"
								+ " VALUES (?, ?, ?, ?, ?, ?);");

			pstmtStorico.setInt(1, idVersione);
			pstmtStorico.setLong(2, 2147483646L);
			for (DatiPeriodicitaCodice dpc : dps.periodicitaCodici)
			{

				pstmtStorico.setInt(3, dps.idServizio);
				pstmtStorico.setArray(4, con.createArrayOf("bool", toObject(dpc.codice)));
				pstmtStorico.setInt(5, dpc.progressivo);

				if (dpc.offsetPeriodicita == null)
				{
					pstmtStorico.setNull(6, Types.INTEGER);
				}
				else
				{
					pstmtStorico.setInt(6, dpc.offsetPeriodicita);
				}
				pstmtStorico.executeUpdate();
			}

			pstmtStorico.close();

			if (!dps.periodicitaSpeciali.isEmpty())
			{
				pstmtStorico = con.prepareStatement("INSERT INTO \"tblPeriodicitaSpeciale_Storico\""
									+ "(\"IDVersioneOrarioDa\", \"IDVersioneOrarioA\", \"IDServizio\", \"Sequenza\", \"Includi\", "
									+ "\"DaGiorno\", \"AGiorno\") VALUES "
									+ "(?, ?, ?, ?, ?, ?, ?);");

				pstmtStorico.setInt(1, idVersione);
				pstmtStorico.setLong(2, 2147483646L);
				for (DatiPeriodicitaSpeciale dpSpec : dps.periodicitaSpeciali)
				{
					pstmtStorico.setInt(3, dps.idServizio);
					pstmtStorico.setInt(4, dpSpec.sequenza);
					pstmtStorico.setBoolean(5, dpSpec.includi);
					pstmtStorico.setInt(6, dpSpec.daGiorno);
					pstmtStorico.setInt(7, dpSpec.aGiorno);
					pstmtStorico.executeUpdate();
				}
			}

		}
		// The service is marked as no longer new only after all inserts succeed; an SQLException
		// leaves it flagged as new.
		dps.setNonNuovo();
	}

	// **************************************************************
	// Modifica con storico: cancello i vecchi valori, aggiorno la versione
	// di fine e aggiungo i nuovi.
	// **************************************************************
	public void modificaPeriodicitaServizio(DatiPeriodicitaServizio dps, int idVersione) throws SQLException
	{
		if (semaphore.availablePermits() > 0)
		{
			throw new RuntimeException("Devo prima iniziare una transazione!");
		}

		// Codes and special periodicities are deleted and re-inserted in full instead of updated
		// row by row, so the stored set always equals the in-memory lists.
		stmt.executeUpdate("DELETE FROM \"tblPeriodicitaCodici\" WHERE \"IDServizio\"=" + dps.idServizio);
		stmt.executeUpdate("DELETE FROM \"tblPeriodicitaSpeciale\" WHERE \"IDServizio\"=" + dps.idServizio);

		if (salvataggioStorico)
		{

			// Open history rows are closed at idVersione-1 before new ones are inserted with
			// IDVersioneOrarioDa=idVersione; the condition Da<idVersione keeps rows added in this
			// same version from being closed.
			stmt.executeUpdate("UPDATE \"tblPeriodicitaCodici_Storico\" SET \"IDVersioneOrarioA\"=" + (idVersione - 1)
								+ " WHERE (\"IDServizio\"=" + dps.idServizio + " AND \"IDVersioneOrarioDa\"<" + idVersione + " AND \"IDVersioneOrarioA\"=" + 2147483646L + ")");

			stmt.executeUpdate("UPDATE \"tblPeriodicitaSpeciale_Storico\" SET \"IDVersioneOrarioA\"=" + (idVersione - 1)
								+ " WHERE (\"IDServizio\"=" + dps.idServizio + " AND \"IDVersioneOrarioDa\"<" + idVersione + " AND \"IDVersioneOrarioA\"=" + 2147483646L + ")");

			stmt.executeUpdate("UPDATE \"tblPeriodicitaServizio_Storico\" SET \"IDVersioneOrarioA\"=" + (idVersione - 1)
								+ " WHERE (\"IDServizio\"=" + dps.idServizio + " AND \"IDVersioneOrarioDa\"<" + idVersione + " AND \"IDVersioneOrarioA\"=" + 2147483646L + ")");

		}

		// The WHERE clause filters only on IDServizio, not on IDScenario, unlike the load which
		// selects by scenario.
		PreparedStatement pstmt = con.prepareStatement("UPDATE \"tblPeriodicitaServizio\" SET \"Descrizione\"=?, "
							+ "\"NomeBreve\"=?, \"DaGiorno\"=?, \"AGiorno\"=? WHERE \"IDServizio\"=?;");

		pstmt.setString(1, dps.descrizione);
		pstmt.setString(2, dps.nomeBreve);

		if (dps.daGiorno == null)
		{
			pstmt.setNull(3, Types.INTEGER);
		}
		else
		{
			pstmt.setInt(3, dps.daGiorno);
		}

		if (dps.aGiorno == null)
		{
			pstmt.setNull(4, Types.INTEGER);
		}
		else
		{
			pstmt.setInt(4, dps.aGiorno);
		}

		pstmt.setInt(5, dps.idServizio);

		pstmt.executeUpdate();
		pstmt.close();

		// I codici di periodicita
		pstmt = con.prepareStatement("INSERT INTO \"tblPeriodicitaCodici\"(\"IDServizio\", \"Codice\", \"Progressivo\", \"OffsetPeriodicita\") VALUES (?, ?, ?, ?);");
		int index = 0;
		for (DatiPeriodicitaCodice dpc : dps.periodicitaCodici)
		{
			dpc.progressivo = index;
			index++;

			pstmt.setInt(1, dps.idServizio);

			pstmt.setArray(2, con.createArrayOf("bool", toObject(dpc.codice)));

			pstmt.setInt(3, dpc.progressivo);

			if (dpc.offsetPeriodicita == null)
			{
				pstmt.setNull(4, Types.INTEGER);
			}
			else
			{
				pstmt.setInt(4, dpc.offsetPeriodicita);
			}
			pstmt.executeUpdate();
		}

		pstmt.close();

		// Le periodicita speciali
		if (!dps.periodicitaSpeciali.isEmpty())
		{
			pstmt = con.prepareStatement("INSERT INTO \"tblPeriodicitaSpeciale\"(\"IDServizio\", \"Sequenza\", \"Includi\", \"DaGiorno\", \"AGiorno\") VALUES (?, ?, ?, ?, ?);");
			index = 1;
			for (DatiPeriodicitaSpeciale dpSpec : dps.periodicitaSpeciali)
			{
				dpSpec.sequenza = index;
				index++;
				pstmt.setInt(1, dps.idServizio);
				pstmt.setInt(2, dpSpec.sequenza);
				pstmt.setBoolean(3, dpSpec.includi);
				pstmt.setInt(4, dpSpec.daGiorno);
				pstmt.setInt(5, dpSpec.aGiorno);
				pstmt.executeUpdate();
			}

			pstmt.close();
		}

		// Aggiungo il valore storico
		if (salvataggioStorico)
		{
			PreparedStatement pstmtStorico = con.prepareStatement("INSERT INTO \"tblPeriodicitaServizio_Storico\"" + "(\"IDVersioneOrarioDa\", \"IDVersioneOrarioA\", \"IDServizio\", \"Descrizione\", \"IDScenario\", "
								+ "\"NomeBreve\", \"DaGiorno\", \"AGiorno\")" + " VALUES (?, ?, ?, ?, ?, ?, ?, ?);");
			pstmtStorico.setInt(1, idVersione);
			pstmtStorico.setLong(2, 2147483646L);

			pstmtStorico.setInt(3, dps.idServizio);
			pstmtStorico.setString(4, dps.descrizione);
			pstmtStorico.setInt(5, idScenario);
			pstmtStorico.setString(6, dps.nomeBreve);

			if (dps.daGiorno == null)
			{
				pstmtStorico.setNull(7, Types.INTEGER);
			}
			else
			{
				pstmtStorico.setInt(7, dps.daGiorno);
			}

			if (dps.aGiorno == null)
			{
				pstmtStorico.setNull(8, Types.INTEGER);
			}
			else
			{
				pstmtStorico.setInt(8, dps.aGiorno);
			}
			pstmtStorico.executeUpdate();
			pstmtStorico.close();

			pstmtStorico = con.prepareStatement("INSERT INTO \"tblPeriodicitaCodici_Storico\"" + "(\"IDVersioneOrarioDa\", \"IDVersioneOrarioA\", \"IDServizio\", \"Codice\", \"Progressivo\", \"OffsetPeriodicita\")"
								+ " VALUES (?, ?, ?, ?, ?, ?);");

			pstmtStorico.setInt(1, idVersione);
			pstmtStorico.setLong(2, 2147483646L);
			for (DatiPeriodicitaCodice dpc : dps.periodicitaCodici)
			{

				pstmtStorico.setInt(3, dps.idServizio);
				pstmtStorico.setArray(4, con.createArrayOf("bool", toObject(dpc.codice)));
				pstmtStorico.setInt(5, dpc.progressivo);

				if (dpc.offsetPeriodicita == null)
				{
					pstmtStorico.setNull(6, Types.INTEGER);
				}
				else
				{
					pstmtStorico.setInt(6, dpc.offsetPeriodicita);
				}
				pstmtStorico.executeUpdate();
			}

			pstmtStorico.close();

			// Sequenza values used here were assigned in the insert loop above, so history and
			// live rows carry the same numbers.
			if (!dps.periodicitaSpeciali.isEmpty())
			{
				pstmtStorico = con.prepareStatement("INSERT INTO \"tblPeriodicitaSpeciale_Storico\"" + "(\"IDVersioneOrarioDa\", \"IDVersioneOrarioA\", \"IDServizio\", \"Sequenza\", \"Includi\", "
									+ "\"DaGiorno\", \"AGiorno\") VALUES " + "(?, ?, ?, ?, ?, ?, ?);");

				pstmtStorico.setInt(1, idVersione);
				pstmtStorico.setLong(2, 2147483646L);

				for (DatiPeriodicitaSpeciale dpSpec : dps.periodicitaSpeciali)
				{
					pstmtStorico.setInt(3, dps.idServizio);
					pstmtStorico.setInt(4, dpSpec.sequenza);
					pstmtStorico.setBoolean(5, dpSpec.includi);
					pstmtStorico.setInt(6, dpSpec.daGiorno);
					pstmtStorico.setInt(7, dpSpec.aGiorno);
					pstmtStorico.executeUpdate();
				}
				pstmtStorico.close();
			}

		}

	}

	public void eliminaPeriodicitaServizio(int idServizio, int idVersione) throws SQLException
	{
		if (semaphore.availablePermits() > 0)
		{
			throw new RuntimeException("Devo prima iniziare una transazione!");
		}

		// Child rows of codes and special periodicities are deleted before the service row itself.
		stmt.executeUpdate("DELETE FROM \"tblPeriodicitaCodici\" WHERE \"IDServizio\"=" + idServizio);
		stmt.executeUpdate("DELETE FROM \"tblPeriodicitaSpeciale\" WHERE \"IDServizio\"=" + idServizio);
		stmt.executeUpdate("DELETE FROM \"tblPeriodicitaServizio\" WHERE \"IDServizio\"=" + idServizio);

		if (salvataggioStorico)
		{

			// History is not deleted: the open rows of codes, special periodicities and service
			// are closed at idVersione-1, leaving the service visible in earlier versions.
			stmt.executeUpdate("UPDATE \"tblPeriodicitaCodici_Storico\" SET \"IDVersioneOrarioA\"=" + (idVersione - 1) + " WHERE ("
								+ "\"IDServizio\"=" + idServizio + " AND \"IDVersioneOrarioDa\"<" + idVersione + " AND \"IDVersioneOrarioA\"=" + 2147483646L + ")");

			stmt.executeUpdate("UPDATE \"tblPeriodicitaSpeciale_Storico\" SET \"IDVersioneOrarioA\"=" + (idVersione - 1) + " WHERE ("
								+ "\"IDServizio\"=" + idServizio + " AND \"IDVersioneOrarioDa\"<" + idVersione + " AND \"IDVersioneOrarioA\"=" + 2147483646L + ")");

			stmt.executeUpdate("UPDATE \"tblPeriodicitaServizio_Storico\" SET \"IDVersioneOrarioA\"=" + (idVersione - 1) + " WHERE ("
								+ "\"IDServizio\"=" + idServizio + " AND \"IDVersioneOrarioDa\"<" + idVersione + " AND \"IDVersioneOrarioA\"=" + 2147483646L + ")");
		}

	}

}
