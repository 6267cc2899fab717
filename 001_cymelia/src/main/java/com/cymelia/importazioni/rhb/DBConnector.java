/*
 * Records one train's timing deviation for one passage on one day in tblCircolato, over a JDBC
 * connection supplied by the caller. inserisciScostamento first reads any existing arrival and
 * departure deviations for the (train, passage, day) key. It then either inserts a new row or
 * updates the existing one, writing the new value on the side chosen by the partenza flag and
 * keeping the other side as read. SQL errors are logged and returned as false rather than thrown.
 */
package com.cymelia.importazioni.rhb;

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

    private Connection con;
    private int idScenario;
    private boolean transaction = false;

    protected DBConnector(Connection c, int idScenario) {
        this.con = c;
        this.idScenario = idScenario;
    }

    /**
     * Returns true once the insert or update has run, and false if any SQLException occurs.
     * Example: the stored row has arrival 3 and departure NULL, ds.partenza is true and
     * ds.differenza is 5, so the update writes arrival 3 and departure 5.
     */
    protected boolean inserisciScostamento(DatiScostamento ds) {
        try {
            Integer differenzaArrivo = null;
            Integer differenzaPartenza = null;
            PreparedStatement pstmt = con.prepareStatement("SELECT \"DifferenzaArrivo\", \"DifferenzaPartenza\" FROM \"tblCircolato\" WHERE (\"IDTreno\"=? "
                    + "AND \"Passaggio\"=? AND \"Giornata\"=?)");

            pstmt.setInt(1, ds.idTreno);
            pstmt.setInt(2, ds.passaggio);
            pstmt.setInt(3, ds.giornata);

            ResultSet res = pstmt.executeQuery();

            boolean esiste = res.next();
            if (esiste) {
                // getInt returns 0 for SQL NULL, so wasNull turns it back into null; otherwise a
                // NULL column would be written back as 0.
                differenzaArrivo = res.getInt(1);
                if (res.wasNull()) {
                    differenzaArrivo = null;
                }
                differenzaPartenza = res.getInt(2);
                if (res.wasNull()) {
                    differenzaPartenza = null;
                }
            }
            // Closing the statement also closes its ResultSet, so the values must already be
            // copied into the locals above.
            pstmt.close();

            // Only a missing row gets an INSERT; a row whose two deviations are both NULL is
            // updated.
            if (!esiste) {//se non è già presente una riga relativa a quel passaggio
                pstmt = con.prepareStatement("INSERT INTO \"tblCircolato\"(\"IDTreno\", \"Passaggio\", \"Giornata\", \"DifferenzaArrivo\", "
                        + "\"DifferenzaPartenza\", \"IDBinarioStazione\") VALUES (?, ?, ?, ?, ?, ?);");

                pstmt.setInt(1, ds.idTreno);
                pstmt.setInt(2, ds.passaggio);
                pstmt.setInt(3, ds.giornata);
                // Both locals are still null on this path, so a new row gets a value only on the
                // chosen side and NULL on the other.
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
                // The platform id is a nullable Integer, so null must be bound explicitly as SQL
                // NULL.
                if (ds.idBinarioPiazzamento == null) {
                    pstmt.setNull(6, Types.INTEGER);
                } else {
                    pstmt.setInt(6, ds.idBinarioPiazzamento);
                }
                pstmt.execute();
                pstmt.close();

            } else {
                pstmt = con.prepareStatement("UPDATE \"tblCircolato\" SET \"DifferenzaArrivo\"=?, \"DifferenzaPartenza\"=?, \"IDBinarioStazione\"=? WHERE (\"IDTreno\"=? "
                        + "AND \"Passaggio\"=? AND \"Giornata\"=?);");

                // The key parameters are 4 to 6 because the three SET placeholders come first in
                // the statement text.
                pstmt.setInt(4, ds.idTreno);
                pstmt.setInt(5, ds.passaggio);
                pstmt.setInt(6, ds.giornata);
                // Only the chosen side is replaced; the other side is written back unchanged from
                // the row that was read.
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

                // IDBinarioStazione is overwritten on every update, so a null platform id clears
                // any stored one.
                if (ds.idBinarioPiazzamento == null) {
                    pstmt.setNull(3, Types.INTEGER);
                } else {
                    pstmt.setInt(3, ds.idBinarioPiazzamento);
                }
                pstmt.execute();

                pstmt.close();
            }
        } catch (PSQLException ex) {
            // PSQLException is a subclass of SQLException, so it has to be caught first to log the
            // passage, train and day that failed.
            Logger.getLogger("mainLogger").log(Level.SEVERE, "Passaggio: " + ds.passaggio + " treno coinvolto: " + ds.idTreno + " giornata " + ds.giornata, ex);
            return false;
        } catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            return false;
        }

        return true;
    }

}
