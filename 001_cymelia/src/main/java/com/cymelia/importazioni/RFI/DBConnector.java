/*
 * Holds a JDBC connection and a scenario id, reads the simulation areas and reads and writes the
 * actual-running table tblCircolato, keyed by train, passage and day. SQL errors are logged to
 * mainLogger and become empty results or false, so callers get no exceptions. inserisciScostamento
 * writes one delay at a time: it reads the stored arrival and departure values first, so two calls
 * for the same key, one for arrival and one for departure, fill the same row.
 */
package com.cymelia.importazioni.RFI;

import com.cymelia.importazioni.DatiScostamento;
import com.cymelia.ot.AreaSimulazione;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.postgresql.util.PSQLException;

public class DBConnector {
    
    private Connection con;
    private final int idScenario;
    
    private int ultimoScenarioLocalita, ultimoTipoCodiceLocalita;
    
    protected DBConnector(Connection c, int idScenario) {
        this.con = c;
        this.idScenario = idScenario;
        ultimoScenarioLocalita = -1;
        ultimoTipoCodiceLocalita = -1;
    }
    
    public Map<Integer, AreaSimulazione> leggiAreeSimulazione() {
        Map<Integer, AreaSimulazione> ret = new HashMap<Integer, AreaSimulazione>();
        try {
            Statement stmt = con.createStatement();
            // The first query creates this scenario's areas keyed by their ID, so the second can
            // attach their localities.
            ResultSet res = stmt.executeQuery("SELECT * FROM \"tblAreaSimulazione\" WHERE \"IDScenario\"=" + idScenario + ";");
            while (res.next()) {
                AreaSimulazione sSim = new AreaSimulazione();
                sSim.descrizione = res.getString("Descrizione");
                sSim.idArea = res.getInt("IDAreaSimulazione");
                ret.put(sSim.idArea, sSim);
            }
            res.close();
            // The join keeps only localities of this scenario's areas, so each one found here has
            // an area created by the first query.
            res = stmt.executeQuery(
                    "SELECT \"IDLocalita\", "
                    + "\"tblLocalitaAreaSimulazione\".\"IDAreaSimulazione\" "
                    + "FROM \"tblLocalitaAreaSimulazione\" "
                    + "JOIN \"tblAreaSimulazione\" ON (\"tblLocalitaAreaSimulazione\".\"IDAreaSimulazione\"="
                        + "\"tblAreaSimulazione\".\"IDAreaSimulazione\") "
                    + "WHERE \"IDScenario\"=" + idScenario + ";");
            while (res.next()) {
                AreaSimulazione sSim = ret.get(res.getInt(2));
                sSim.localitaComprese.add(res.getInt(1));
            }
            res.close();
            stmt.close();
            
        }
        catch (SQLException ex) {
            // An error part way returns whatever was read until then.
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        }
        return ret;
    }
    
    /**
     * Whether the actual running already holds a report for that train passage and day.
     */
    protected boolean esisteScostamento(int idTreno, int passaggio, int giornata) {
        try {
            PreparedStatement pstmt = con.prepareStatement("SELECT 1 FROM \"tblCircolato\" "
                    + "WHERE (\"IDTreno\"=? AND \"Passaggio\"=? AND \"Giornata\"=?)");
            pstmt.setInt(1, idTreno);
            pstmt.setInt(2, passaggio);
            pstmt.setInt(3, giornata);
            boolean esiste = pstmt.executeQuery().next();
            pstmt.close();
            return esiste;
        }
        catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            // A failed check reads as absent, so the callers go on to write.
            return false;
        }
    }
    
    /**
     * inserisce il dato rendicontazione per quel passaggio-treno e giornata nel DB circolato
     * @param ds
     * @return 
     */
    protected boolean inserisciScostamento(DatiScostamento ds) {
        try {
            Integer differenzaArrivo = null, differenzaPartenza = null;
            PreparedStatement pstmt = con.prepareStatement("SELECT \"DifferenzaArrivo\", \"DifferenzaPartenza\" FROM \"tblCircolato\" "
                    + "WHERE (\"IDTreno\"=? AND \"Passaggio\"=? AND \"Giornata\"=?)");
            pstmt.setInt(1, ds.idTreno);
            pstmt.setInt(2, ds.passaggio);
            pstmt.setInt(3, ds.giornata);
            ResultSet res = pstmt.executeQuery();
            boolean esiste = res.next();
            if (esiste) {
                // getInt gives 0 for SQL NULL; wasNull keeps "no value" apart from a zero delay.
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
            // The INSERT is tried only when no row exists for the key; an existing row, even one
            // with both values null, is updated.
            if (!esiste) {
                pstmt = con.prepareStatement("INSERT INTO \"tblCircolato\"(\"IDTreno\", \"Passaggio\", \"Giornata\", "
                        + "\"DifferenzaArrivo\", \"DifferenzaPartenza\", \"IDBinarioStazione\") VALUES (?, ?, ?, ?, ?, ?);");

                //nella differenza passata è riportato il ritardo, in arrivo o in partenza a seconda del flag partenza
                
                pstmt.setInt(1, ds.idTreno);
                pstmt.setInt(2, ds.passaggio);
                pstmt.setInt(3, ds.giornata);
                // Only the side named by partenza changes; the other keeps its stored value, which
                // is null when the row is new. For example, departure 120 on a new key inserts
                // (null, 120), and a later arrival 60 updates the row to (60, 120).
                if (ds.partenza) {
                    differenzaPartenza = ds.differenza;
                }
                else {
                    differenzaArrivo = ds.differenza;
                }
                if (differenzaArrivo != null) {
                    pstmt.setInt(4, differenzaArrivo);
                }
                else {
                    pstmt.setNull(4, Types.INTEGER);
                }
                if (differenzaPartenza != null) {
                    pstmt.setInt(5, differenzaPartenza);
                }
                else {
                    pstmt.setNull(5, Types.INTEGER);
                }
                // The track column always takes the record's value, null included, on insert and
                // on update alike.
                if (ds.idBinarioPiazzamento == null) {
                    pstmt.setNull(6, Types.INTEGER);
                }
                else {
                    pstmt.setInt(6, ds.idBinarioPiazzamento);
                }
                pstmt.execute();
                pstmt.close();
            }
            else {
                pstmt = con.prepareStatement("UPDATE \"tblCircolato\" SET \"DifferenzaArrivo\"=?, \"DifferenzaPartenza\"=?, "
                        + "\"IDBinarioStazione\"=? "
                        + "WHERE (\"IDTreno\"=? AND \"Passaggio\"=? AND \"Giornata\"=?);");
                // Parameters 4 to 6 are the WHERE key; 1 to 3 are the new values set below.
                pstmt.setInt(4, ds.idTreno);
                pstmt.setInt(5, ds.passaggio);
                pstmt.setInt(6, ds.giornata);
                
                if (ds.partenza) {
                    differenzaPartenza = ds.differenza;
                }
                else {
                    differenzaArrivo = ds.differenza;
                }
                if (differenzaArrivo != null) {
                    pstmt.setInt(1, differenzaArrivo);
                }
                else {
                    pstmt.setNull(1, Types.INTEGER);
                }
                if (differenzaPartenza != null) {
                    pstmt.setInt(2, differenzaPartenza);
                }
                else {
                    pstmt.setNull(2, Types.INTEGER);
                }
                if (ds.idBinarioPiazzamento == null) {
                    pstmt.setNull(3, Types.INTEGER);
                }
                else {
                    pstmt.setInt(3, ds.idBinarioPiazzamento);
                }
                pstmt.execute();
                pstmt.close();
            }
            return true;
        }
        catch (PSQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, "Passaggio: " + ds.passaggio
                    + " treno coinvolto: " + ds.idTreno + " giornata " + ds.giornata, ex);
            return false;
        }
        catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            return false;
        }
        
    }
    
}
