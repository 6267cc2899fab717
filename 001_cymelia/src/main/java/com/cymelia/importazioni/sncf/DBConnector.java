/*
 * Records one train's arrival or departure deviation for a given pass and day in tblCircolato,
 * keeping whatever the other deviation already holds. The method first reads the row keyed by
 * train, pass and day, then inserts a new row or updates the found one, writing ds.differenza into
 * the departure slot when ds.partenza is set and into the arrival slot otherwise. SQL failures are
 * logged and reported as a false result instead of being thrown.
 */
package com.cymelia.importazioni.sncf;

import com.cymelia.importazioni.DatiScostamento;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.postgresql.util.PSQLException;

public class DBConnector {

	/**
	 * Supplied by the caller; nothing in this class closes it.
	 */
	private Connection con;
	private int idScenario;

	protected DBConnector(Connection c, int idScenario) {
		this.con = c;
		this.idScenario = idScenario;
	}

	/**
	 * Returns true once the insert or update has executed and false on any SQLException. Example:
	 * stored arrival 3 and departure null, ds is a departure with differenza 5, so the update
	 * writes arrival 3 and departure 5.
	 */
	protected boolean inserisciScostamento(DatiScostamento ds) { 
		try {
			Integer differenzaArrivo = null;
			Integer differenzaPartenza = null;
			boolean rigaTrovata = false;
			PreparedStatement pstmt = con.prepareStatement("SELECT \"DifferenzaArrivo\", \"DifferenzaPartenza\" FROM \"tblCircolato\" WHERE (\"IDTreno\"=? AND \"Passaggio\"=? AND \"Giornata\"=?)");
			pstmt.setInt(1, ds.idTreno);
			pstmt.setInt(2, ds.passaggio);
			pstmt.setInt(3 , ds.giornata);
			ResultSet res = pstmt.executeQuery();
			if (res.next()) {
				rigaTrovata = true;
				// getInt yields 0 for SQL NULL, so wasNull tells a real zero from a missing value
				// and keeps an absent deviation null when it is written back.
				differenzaArrivo = res.getInt(1);
				if (res.wasNull()) {
					differenzaArrivo = null;
				}
				differenzaPartenza = res.getInt(2);
				if (res.wasNull()) {
					differenzaPartenza = null;
				}
			}
			pstmt.close();
			// Insert only when no row exists; a row whose two deviations are null is updated.
			if (!rigaTrovata) {
				pstmt = con.prepareStatement("INSERT INTO \"tblCircolato\"(\"IDTreno\", \"Passaggio\", \"Giornata\", \"DifferenzaArrivo\", \"DifferenzaPartenza\", \"IDBinarioStazione\") VALUES (?, ?, ?, ?, ?, ?);");
				pstmt.setInt(1, ds.idTreno);
				pstmt.setInt(2, ds.passaggio);
				pstmt.setInt(3, ds.giornata);
				// Only the slot named by ds.partenza is replaced; the other keeps the value read
				// above, which on insert is always null.
				if (ds.partenza)
					differenzaPartenza = ds.differenza;
				else
					differenzaArrivo = ds.differenza;
				if (differenzaArrivo != null)
					pstmt.setInt(4, differenzaArrivo);
				else
					pstmt.setNull(4, Types.INTEGER);
				if (differenzaPartenza != null)
					pstmt.setInt(5, differenzaPartenza);
				else
					pstmt.setNull(5, Types.INTEGER);
				if (ds.idBinarioPiazzamento == null)
					pstmt.setNull(6, Types.INTEGER);
				else
					pstmt.setInt(6, ds.idBinarioPiazzamento);
				pstmt.execute();
				pstmt.close();
				return true;	
			} else {
				// Parameter order differs from the insert: the three SET columns take indices 1 to
				// 3 and the key columns take 4 to 6.
				pstmt = con.prepareStatement("UPDATE \"tblCircolato\" SET \"DifferenzaArrivo\"=?, \"DifferenzaPartenza\"=?, \"IDBinarioStazione\"=? WHERE (\"IDTreno\"=? AND \"Passaggio\"=? AND \"Giornata\"=?);");
				pstmt.setInt(4, ds.idTreno);
				pstmt.setInt(5, ds.passaggio);
				pstmt.setInt(6, ds.giornata);
				if (ds.partenza)
					differenzaPartenza = ds.differenza;
				else
					differenzaArrivo = ds.differenza;
				if (differenzaArrivo != null)
					pstmt.setInt(1, differenzaArrivo);
				else
					pstmt.setNull(1, Types.INTEGER);
				if (differenzaPartenza != null)
					pstmt.setInt(2, differenzaPartenza);
				else
					pstmt.setNull(2, Types.INTEGER);
				// IDBinarioStazione is always overwritten, so a null here clears a track stored by
				// an earlier call.
				if (ds.idBinarioPiazzamento == null)
					pstmt.setNull(3, Types.INTEGER);
				else
					pstmt.setInt(3, ds.idBinarioPiazzamento);
				pstmt.execute();
				pstmt.close();
				return true;
			}
		} catch (PSQLException ex) {
			// PSQLException is a subclass of SQLException, so it must be caught first; this branch
			// adds the train, pass and day to the log entry.
			Logger.getLogger("mainLogger").log(Level.SEVERE, "Passaggio: " + ds.passaggio + " treno coinvolto: " + ds.idTreno + " giornata " + ds.giornata,ex);
			return false;
		} catch (SQLException ex) {
			Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
			return false;
		}
	}

}
