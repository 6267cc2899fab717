/*
 * Writes one imported delay into the tblCircolato table over a JDBC connection supplied by the
 * caller, keyed by train, passage and day. Each call first reads any row already held under that
 * key, so the delay of the opposite direction is kept. It then either inserts a new row or updates
 * the existing one with the merged pair of delays and the platform id.
 */
package com.cymelia.importazioni.SMAch;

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
     * Shared with the caller and never closed here; every statement of inserisciScostamento runs
     * on it.
     */
    private Connection con;
    private int idScenario;
    private boolean transaction;
    
    protected DBConnector (Connection c, int idScenario){
        transaction = false;
        con=c;
        this.idScenario=idScenario;
    }

    /**
     * Returns true once the insert or update has run, and false after logging any SQL error; the
     * caller counts only true results. Only the direction named by ds.partenza takes
     * ds.differenza, and the other keeps what the table held. Example: a row with arrival 120 and
     * no departure, then a departure delay of 180, leaves arrival 120 and departure 180.
     */
    protected boolean inserisciScostamento(DatiScostamento ds) {
        try {
            PreparedStatement pstmt;
            Integer differenzaArrivo=null,differenzaPartenza=null;
            pstmt=con.prepareStatement("SELECT \"DifferenzaArrivo\", \"DifferenzaPartenza\" FROM \"tblCircolato\" WHERE (\"IDTreno\"=? AND \"Passaggio\"=? AND \"Giornata\"=?)");
            pstmt.setInt(1, ds.idTreno);
            pstmt.setInt(2, ds.passaggio);
            pstmt.setInt(3, ds.giornata);
            ResultSet res=pstmt.executeQuery();
            boolean esiste = res.next();
            if (esiste) {
                // getInt gives 0 for an SQL NULL, so wasNull restores null; without it a missing
                // delay would be written back as a delay of zero.
                differenzaArrivo=res.getInt(1);
                if (res.wasNull())
                    differenzaArrivo=null;
                differenzaPartenza=res.getInt(2);
                if (res.wasNull())
                    differenzaPartenza=null;
            }
            pstmt.close();
            ///TODO: dati effettivi?
            if (!esiste) {
                pstmt = con.prepareStatement("INSERT INTO \"tblCircolato\"(\"IDTreno\", \"Passaggio\", \"Giornata\", \"DifferenzaArrivo\", \"DifferenzaPartenza\", \"IDBinarioStazione\") VALUES (?, ?, ?, ?, ?, ?);");
                pstmt.setInt(1,ds.idTreno);
                pstmt.setInt(2,ds.passaggio);
                pstmt.setInt(3,ds.giornata);
                if (ds.partenza)
                    differenzaPartenza=ds.differenza;
                else
                    differenzaArrivo=ds.differenza;
                // A null Integer cannot be unboxed for setInt, so an absent delay is sent as an
                // SQL NULL of type INTEGER.
                if (differenzaArrivo!=null)
                    pstmt.setInt(4,differenzaArrivo);
                else
                    pstmt.setNull(4,Types.INTEGER);
                if (differenzaPartenza!=null)
                    pstmt.setInt(5,differenzaPartenza);
                else
                    pstmt.setNull(5,Types.INTEGER);
                if (ds.idBinarioPiazzamento==null)
                    pstmt.setNull(6,Types.INTEGER);
                else
                    pstmt.setInt(6,ds.idBinarioPiazzamento);
                pstmt.execute();
                pstmt.close();
                return true;
            }
            else {
                ///TODO: dati effettivi?
                pstmt = con.prepareStatement("UPDATE \"tblCircolato\" SET \"DifferenzaArrivo\"=?, \"DifferenzaPartenza\"=?, \"IDBinarioStazione\"=? WHERE (\"IDTreno\"=? AND \"Passaggio\"=? AND \"Giornata\"=?);");
                // Placeholders 4 to 6 are the WHERE key and 1 to 3 the new values, following their
                // order in the UPDATE text.
                pstmt.setInt(4, ds.idTreno);
                pstmt.setInt(5, ds.passaggio);
                pstmt.setInt(6, ds.giornata);
                if (ds.partenza)
                    differenzaPartenza=ds.differenza;
                else
                    differenzaArrivo=ds.differenza;
                if (differenzaArrivo!=null)
                    pstmt.setInt(1,differenzaArrivo);
                else
                    pstmt.setNull(1,Types.INTEGER);
                if (differenzaPartenza!=null)
                    pstmt.setInt(2,differenzaPartenza);
                else
                    pstmt.setNull(2,Types.INTEGER);
                if (ds.idBinarioPiazzamento==null)
                    pstmt.setNull(3,Types.INTEGER);
                else
                    pstmt.setInt(3,ds.idBinarioPiazzamento);
                pstmt.execute();
                pstmt.close();
                return true;
            }
        }
        catch (PSQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, "Passaggio: "+ds.passaggio+" treno coinvolto: "+ds.idTreno+" giornata "+ds.giornata, ex);
            return false;
        }
        catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            return false;
        }
    }
}
