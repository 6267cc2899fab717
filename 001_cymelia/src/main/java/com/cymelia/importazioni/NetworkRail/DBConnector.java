/*
 * Writes and reads simulation data in a PostgreSQL database through a JDBC connection supplied by
 * the caller, scoped to one scenario ID. One path upserts a train's arrival or departure deviation
 * into tblCircolato, merging it with whatever deviation is already stored for the same train,
 * passage and day. The other builds simulation areas from three queries: area headers first, then
 * their member locations, then their polygon points. Both log SQL errors to "mainLogger" instead
 * of throwing.
 */
package com.cymelia.importazioni.NetworkRail;

import com.cymelia.importazioni.DatiScostamento;
import com.cymelia.ot.AreaSimulazione;
import com.cymelia.ot.Posizione;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.postgresql.util.PSQLException;

public class DBConnector {
    
    /**
     * Used but never closed here, so the caller keeps ownership of the connection.
     */
    private Connection con;
    /**
     * Filters every area query; deviation writes are not scoped by it.
     */
    private int idScenario;

    public DBConnector(Connection con, int idScenario) {
        this.con=con;
        this.idScenario=idScenario;
    }
    
    /**
     * Returns true once the INSERT or UPDATE runs and false after logging any SQL error. For
     * example, an existing row with arrival 120 and departure null, given partenza true and
     * differenza 90, is updated to arrival 120 and departure 90, keeping the stored side.
     */
    protected boolean inserisciScostamento(DatiScostamento ds) {
        ResultSet res;
        PreparedStatement pstmt;
        try {
            //prima controllo che non esista già uno scostamento per questo treno
            Integer differenzaArrivo=null;
            Integer differenzaPartenza=null;
            pstmt = con.prepareStatement("SELECT \"DifferenzaArrivo\", \"DifferenzaPartenza\" FROM \"tblCircolato\" "
                    + "WHERE (\"IDTreno\"=? AND \"Passaggio\"=? AND \"Giornata\"=?)");
            pstmt.setInt(1, ds.idTreno);
            pstmt.setInt(2, ds.passaggio);
            pstmt.setInt(3, ds.giornata);
            res = pstmt.executeQuery();
            // Only the first matching row is read if the key matches more than one.
            boolean esiste = res.next();
            if(esiste){
                 differenzaArrivo=res.getInt(1);
                 // getInt yields 0 for SQL NULL, so wasNull is checked to keep a missing deviation
                 // distinct from a real zero.
                 if(res.wasNull()) differenzaArrivo=null;
                 differenzaPartenza=res.getInt(2);
                 if(res.wasNull()) differenzaPartenza=null;
            }
            pstmt.close();
            
            // Only a missing row gets an INSERT; a row whose two deviations are both null is
            // updated.
            if(!esiste){
                //se non c'è lo faccio
                pstmt = con.prepareStatement("INSERT INTO \"tblCircolato\"(\"IDTreno\", \"Passaggio\", \"Giornata\","
                        + " \"DifferenzaArrivo\", \"DifferenzaPartenza\", \"IDBinarioStazione\") VALUES (?, ?, ?, ?, ?, ?);");
                pstmt.setInt(1,ds.idTreno);
                pstmt.setInt(2,ds.passaggio);
                pstmt.setInt(3,ds.giornata);
                if(ds.partenza)
                    differenzaPartenza=ds.differenza;
                else
                    differenzaArrivo=ds.differenza;
                if(differenzaArrivo!=null) pstmt.setInt(4,differenzaArrivo);
                else pstmt.setNull(4, java.sql.Types.INTEGER);
                if(differenzaPartenza!=null) pstmt.setInt(5, differenzaPartenza);
                else pstmt.setNull(5, java.sql.Types.INTEGER);
                // A null platform is stored as SQL NULL; the UPDATE branch overwrites the stored
                // platform the same way.
                if(ds.idBinarioPiazzamento==null) pstmt.setNull(6, java.sql.Types.INTEGER);
                else pstmt.setInt(6, ds.idBinarioPiazzamento);
                pstmt.execute();
                pstmt.close();
                return true;
            }
            else{
                //Se c'è lo aggiorno
                //Quindi in teoria dovrebbe essere stato già messo il valore di arrivo o partenza...quindi lo lascio
                //deduco quindi quale valore sia quello nuovo (occhio che potrebbe esserci stato un errore... attenzione)
                
                pstmt = con.prepareStatement("UPDATE \"tblCircolato\" SET \"DifferenzaArrivo\"=?, \"DifferenzaPartenza\"=?, \"IDBinarioStazione\"=? "
                        + "WHERE (\"IDTreno\"=? AND \"Passaggio\"=? AND \"Giornata\"=?);");
                // Parameters 4 to 6 bind the WHERE key, while 1 to 3 are the SET columns bound
                // below.
                pstmt.setInt(4,ds.idTreno);
                pstmt.setInt(5,ds.passaggio);
                pstmt.setInt(6,ds.giornata);
                if(ds.partenza)
                    differenzaPartenza=ds.differenza;
                else
                    differenzaArrivo=ds.differenza;
                if(differenzaArrivo!=null) pstmt.setInt(1,differenzaArrivo);
                else pstmt.setNull(1, java.sql.Types.INTEGER);
                if(differenzaPartenza!=null) pstmt.setInt(2, differenzaPartenza);
                else pstmt.setNull(2, java.sql.Types.INTEGER);
                if(ds.idBinarioPiazzamento==null) pstmt.setNull(3, java.sql.Types.INTEGER);
                else pstmt.setInt(3, ds.idBinarioPiazzamento);
                pstmt.execute();
                pstmt.close();
                return true;
            }
        } catch (PSQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, "Passaggio: "+ds.passaggio+" treno coinvolto: "+ds.idTreno+" giornata "+ds.giornata, ex);
            return false;
        } catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            return false;
        }
    }
    
    /**
     * Legge tutte le aree di simulazione descritte nelle tabelle
     * @return mappa delle aree di simulazione indicizzate per ID
     */
    public Map<Integer,AreaSimulazione> mapAreeSimulazione(){
        Statement stmt;
        ResultSet res;

        Map<Integer,AreaSimulazione> ret=new HashMap<>();
        
        try {
            stmt = con.createStatement();
            // The first query must fill the map before the next two run, because they look areas
            // up by ID.
            res = stmt.executeQuery("SELECT * FROM \"tblAreaSimulazione\" WHERE \"IDScenario\"="+idScenario+";");
            while(res.next()){
                AreaSimulazione zSim=new AreaSimulazione();
                zSim.descrizione=res.getString("Descrizione");
                zSim.idArea=res.getInt("IDAreaSimulazione");
                ret.put(zSim.idArea, zSim);
            }
            res.close();
            res = stmt.executeQuery("SELECT \"IDLocalita\", \"tblLocalitaAreaSimulazione\".\"IDAreaSimulazione\" FROM \"tblLocalitaAreaSimulazione\" "
                    + "JOIN \"tblAreaSimulazione\" ON (\"tblLocalitaAreaSimulazione\".\"IDAreaSimulazione\"=\"tblAreaSimulazione\".\"IDAreaSimulazione\") "
                    + "WHERE \"IDScenario\"="+idScenario+";");
            while(res.next()){
                // The join keeps only areas of this scenario, so the ID was already loaded by the
                // first query.
                AreaSimulazione zSim=ret.get(res.getInt(2));
                zSim.localitaComprese.add(res.getInt(1));
            }
            res.close();
            res = stmt.executeQuery("SELECT \"Progressivo\", \"tblPoligonoAreaSimulazione\".\"IDAreaSimulazione\", \"Latitudine\", \"Longitudine\" FROM "
                    + "\"tblPoligonoAreaSimulazione\" JOIN \"tblAreaSimulazione\" ON (\"tblPoligonoAreaSimulazione\".\"IDAreaSimulazione\"=\"tblAreaSimulazione\".\"IDAreaSimulazione\") "
                    + "WHERE \"IDScenario\"="+idScenario+" ORDER BY \"Progressivo\";");
            while(res.next()){
                AreaSimulazione zSim=ret.get(res.getInt(2));
                Posizione p=new Posizione();
                p.latitudine=res.getDouble(3);
                p.longitudine=res.getDouble(4);
                // Progressivo is 1-based, so points 1, 2, 3 land at positions 0, 1, 2 of the
                // area's polyline.
                zSim.polilinea.add(res.getInt(1)-1, p);
            }
            res.close();
            
            stmt.close();
            
        } catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        }
        return ret;
    }
}
