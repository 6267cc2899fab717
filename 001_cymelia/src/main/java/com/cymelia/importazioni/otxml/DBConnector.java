package com.cymelia.importazioni.otxml;

import com.cymelia.importazioni.DatiScostamento;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.postgresql.util.PSQLException;

/**
 * Classe per facilitare l'inserimento dei ritardi nel DB
 */
public class DBConnector {

	private Connection con;
	private int idScenario;
	private boolean transaction = false;

	/**
	 * Costruttore
	 * @param c Connection al DB
	 * @param idScenario IDScenario a cui applicare i ritardi
	 */
	protected DBConnector(Connection c, int idScenario) {
		this.con = c;
		this.idScenario = idScenario;
	}

	/**
	 * Inserisce lo scostamento nel DB, aggiornando la linea del circolato se già presente
	 * @param ds scostamento da inserire
	 * @return true se l'operazione è riuscita, false in caso di errore SQL
	 */
	protected boolean inserisciScostamento(DatiScostamento ds) {
		try {
			//legge dati circolato già presenti
			PreparedStatement pstmt;
			Integer differenzaArrivo = null;
			Integer differenzaPartenza = null;
			boolean lineaPresente = false;
			pstmt = con.prepareStatement("SELECT \"DifferenzaArrivo\", \"DifferenzaPartenza\" FROM \"tblCircolato\""
					+ " WHERE (\"IDTreno\"=? AND \"Passaggio\"=? AND \"Giornata\"=?)");
			pstmt.setInt(1, ds.idTreno);
			pstmt.setInt(2, ds.passaggio);
			pstmt.setInt(3, ds.giornata);
			ResultSet res = pstmt.executeQuery();
			// At most one row is read for the key IDTreno, Passaggio, Giornata. getInt returns 0
			// for SQL NULL, so wasNull keeps null distinct from a zero difference.
			if (res.next()) {	//linea circolata già presente
                lineaPresente = true;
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
            // A new row is inserted when no existing row was read. Only the side named by
            // ds.partenza gets ds.differenza; the other stays null.
            if (!lineaPresente) {//inserisce nuova linea del circolato
                pstmt = con.prepareStatement("INSERT INTO \"tblCircolato\"(\"IDTreno\", \"Passaggio\", \"Giornata\","
                        + " \"DifferenzaArrivo\", \"DifferenzaPartenza\", \"IDBinarioStazione\")"
                        + " VALUES (?, ?, ?, ?, ?, ?);");
                pstmt.setInt(1, ds.idTreno);
                pstmt.setInt(2, ds.passaggio);
                pstmt.setInt(3, ds.giornata);
                // Example: partenza true and differenza 5 insert DifferenzaPartenza 5 and
                // DifferenzaArrivo NULL.
                if (ds.partenza) {
                    differenzaPartenza = ds.differenza;
                } else {
                    differenzaArrivo = ds.differenza;
                }
                if (differenzaArrivo != null) {
                    pstmt.setInt(4, differenzaArrivo);
                } else {
                    pstmt.setNull(4, Types.INTEGER);
                }
                if (differenzaPartenza != null) {
                    pstmt.setInt(5, differenzaPartenza);
                } else {
                    pstmt.setNull(5, Types.INTEGER);
                }
                if (ds.idBinarioPiazzamento == null) {
                    pstmt.setNull(6, Types.INTEGER);
                } else {
                    pstmt.setInt(6, ds.idBinarioPiazzamento);
                }
                pstmt.execute();
                pstmt.close();
                return true;
			} else {	//aggiorna una linea già esistente
				// Parameters 1 to 3 are the SET values and 4 to 6 the key, matching the order of
				// the SQL text.
				pstmt = con.prepareStatement("UPDATE \"tblCircolato\""
						+ " SET \"DifferenzaArrivo\"=?, \"DifferenzaPartenza\"=?, \"IDBinarioStazione\"=?"
						+ " WHERE (\"IDTreno\"=? AND \"Passaggio\"=? AND \"Giornata\"=?);");
				pstmt.setInt(4, ds.idTreno);
				pstmt.setInt(5, ds.passaggio);
				pstmt.setInt(6, ds.giornata);
				// Only one side is overwritten; the other keeps the value read from the row, so an
				// arrival and a departure update for the same stop both survive.
				if (ds.partenza) {
					differenzaPartenza = ds.differenza;
				} else {
					differenzaArrivo = ds.differenza;
				}
				if (differenzaArrivo != null) {
					pstmt.setInt(1, differenzaArrivo);
				} else {
					pstmt.setNull(1, Types.INTEGER);
				}
				if (differenzaPartenza != null) {
					pstmt.setInt(2, differenzaPartenza);
				} else {
					pstmt.setNull(2, Types.INTEGER);
				}
				// IDBinarioStazione is always rewritten, with NULL when the scostamento has no
				// track.
				if (ds.idBinarioPiazzamento == null) {
					pstmt.setNull(3, Types.INTEGER);
				} else {
					pstmt.setInt(3, ds.idBinarioPiazzamento);
				}
				pstmt.execute();
				pstmt.close();
				return true;
			}
		} catch (PSQLException ex) {
			Logger.getLogger("mainLogger").log(Level.SEVERE,
					"Passaggio: " + ds.passaggio + " treno coinvolto: " + ds.idTreno + " giornata " + ds.giornata, ex);
		} catch (SQLException ex) {
			Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
		}
		return false;
	}
}
