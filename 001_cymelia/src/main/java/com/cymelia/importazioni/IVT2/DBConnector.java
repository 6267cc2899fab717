/*
 * Reads and writes line data over one JDBC connection: comments by arc and progressive-change
 * points by line. Writes replace all rows for an id by deleting them and then inserting the new
 * ones. A transaction flag set by beginTransaction lets commit and rollback close that work
 * together and restore auto-commit. The read methods log SQL errors and return whatever they
 * collected, while the write methods throw SQLException to the caller.
 */
package com.cymelia.importazioni.IVT2;

import com.cymelia.strutture.DatiCommentoLinea;
import com.cymelia.strutture.DatiLineaProgressive;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBConnector {
    private Connection con;
    private int idScenario;    
    /**
     * True only between a successful beginTransaction and the next commit or rollback; while it is
     * false, both commit and rollback return true without touching the connection.
     */
    private boolean transaction = false;

    public DBConnector(Connection c, int idScenario){
        this.con = c;
        this.idScenario = idScenario;
    }

    /**
     * If the commit or the auto-commit reset fails, the method attempts a rollback and returns
     * false. The flag is cleared only if that rollback and the auto-commit reset succeed.
     */
    protected boolean commit(){
        if(!transaction) return true;
        try {
            con.commit();
            con.setAutoCommit(true);
            transaction = false;
            return true;
        } catch (SQLException ex) {
        }
        try {
            con.rollback();
            con.setAutoCommit(true);
            transaction = false;
        } catch (SQLException ex) {
        }
        return false;
    }

    protected boolean isTransaction(){
        return transaction;
    }

    /**
     * On failure the flag is left unchanged and the method returns false.
     */
    protected boolean beginTransaction(){
        try {
            con.setAutoCommit(false);
            transaction = true;
            return true;
        } catch (SQLException ex) {
        }
        return false;
    }

    /**
     * The flag is cleared before the attempt, so a failed rollback still leaves the connector
     * outside transaction mode, with a false result.
     */
    protected boolean rollback(){
        if(!transaction) return true;
        transaction = false;
        try {
            con.rollback();
            con.setAutoCommit(true);
            return true;
        } catch (SQLException ex) {
        }
        return false;
    }

    /**
     * Keyed by ProgressivaMetrica; rows with an empty comment are skipped, and if two rows share a
     * metric progressive the later one wins.
     */
    protected Map<Integer, DatiCommentoLinea> mapProgressivaCommentiLinea(int idArco){
        Map<Integer, DatiCommentoLinea> mdp = new HashMap<>();
        try {
            DatiCommentoLinea dcl;
            PreparedStatement pstmt = con.prepareStatement("SELECT \"IDArco\", \"ProgressivaMetrica\", \"Commento\" "
                    + "FROM \"tblCommentiLinea\" WHERE \"IDArco\"=?;");
            pstmt.setInt(1, idArco);
            ResultSet set = pstmt.executeQuery();
            while(set.next()) {
                dcl = new DatiCommentoLinea();
                dcl.idArco = set.getInt(1);
                dcl.progressivaMetrica = set.getInt(2);
                dcl.commento = set.getString(3);
                if(!dcl.commento.isEmpty())
                    mdp.put(dcl.progressivaMetrica, dcl);
            }
            set.close();
            pstmt.close();
        } catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        }
        return mdp;
    }

    /**
     * Groups rows by ProgressivaArco into TreeMaps ordered by PuntoCambioProgressiva. For example,
     * rows (arc 2, point 100) and (arc 2, point 50) give res[2] = {50, 100}. Direzione "N" becomes
     * kmCrescente true and any other value becomes false.
     */
    protected Map<Integer, TreeMap<Integer, DatiLineaProgressive>> mapProgressiveLinea(int idLinea){
        Map<Integer, TreeMap<Integer, DatiLineaProgressive>> res = new HashMap<>();
        try {
            DatiLineaProgressive dlp;
            PreparedStatement pstmt = con.prepareStatement("SELECT * FROM \"tblLineaProgressive\" WHERE \"IDLinea\"=? ORDER BY \"ProgressivaArco\";");
            pstmt.setInt(1, idLinea);
            ResultSet set = pstmt.executeQuery();
            while(set.next()) {
                dlp = new DatiLineaProgressive();
                dlp.idLinea = set.getInt("IDLinea");
                dlp.progressivaArco = set.getInt("ProgressivaArco");
                dlp.puntoCambioProgressiva = set.getInt("PuntoCambioProgressiva");
                dlp.nuovaProgressiva = set.getInt("NuovaProgressiva");
                dlp.kmCrescente = set.getString("Direzione").equals("N");
                if(!res.containsKey(dlp.progressivaArco))
                    res.put(dlp.progressivaArco, new TreeMap<>());
                res.get(dlp.progressivaArco).put(dlp.puntoCambioProgressiva, dlp);
            }
            set.close();
            pstmt.close();
        } catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        }
        return res;
    }

    /**
     * Deletes every comment of the arc, then inserts only those with a non-null, non-empty text.
     * With auto-commit on, the delete is committed before the inserts run.
     */
    protected void aggiungiCommentiLinea(int idArco, Collection<DatiCommentoLinea> c) throws SQLException{
        Statement stmt = con.createStatement();
        stmt.executeUpdate("DELETE FROM \"tblCommentiLinea\" WHERE \"IDArco\"=" + idArco + ";");
        PreparedStatement pstmt = con.prepareStatement("INSERT INTO \"tblCommentiLinea\"(\"IDArco\", \"ProgressivaMetrica\", \"Commento\") VALUES (?, ?, ?);");
        pstmt.setInt(1, idArco);
        for(DatiCommentoLinea dcl: c){
            if(dcl.commento != null && !dcl.commento.isEmpty()){
                pstmt.setInt(2, dcl.progressivaMetrica);
                pstmt.setString(3, dcl.commento);
                pstmt.executeUpdate();
            }
        }
        pstmt.close();
        stmt.close();
    }

    /**
     * Only adjacent elements are compared, so entries with the same arc and change point must be
     * consecutive to be merged. The later entry's nuovaProgressiva and kmCrescente overwrite the
     * earlier one, and the later entry is removed through the iterator, which the collection must
     * support. For example (arc 1, point 500, new 700) followed by (arc 1, point 500, new 800)
     * leaves one entry with new 800.
     */
    protected void scriviProgressiveLinea(int idLinea, Collection<DatiLineaProgressive> listaProgressiveLinea)  throws SQLException{

        //controllo che non ci siano due progressive con lo stesso cambio:
        DatiLineaProgressive dlpOld = null;
        for(Iterator<DatiLineaProgressive> iDLP = listaProgressiveLinea.iterator(); iDLP.hasNext();){
            DatiLineaProgressive dlp = iDLP.next();
            //porto a 1 le progressive arco minori di 1:
            if(dlp.progressivaArco < 1) dlp.progressivaArco = 1;

            if(dlpOld!=null && dlp.puntoCambioProgressiva==dlpOld.puntoCambioProgressiva && dlp.progressivaArco==dlpOld.progressivaArco){
                dlpOld.nuovaProgressiva=dlp.nuovaProgressiva;
                dlpOld.kmCrescente=dlp.kmCrescente;
                iDLP.remove();
            } else {
               dlpOld = dlp;
            }
        }

        Statement stmt = con.createStatement();
        stmt.executeUpdate("DELETE FROM \"tblLineaProgressive\" WHERE \"IDLinea\"=" + idLinea + ";");
        PreparedStatement pstmt = con.prepareStatement("INSERT INTO \"tblLineaProgressive\"(\"IDLinea\", \"ProgressivaArco\", \"PuntoCambioProgressiva\", \"NuovaProgressiva\", \"Direzione\") "
                + " VALUES (?, ?, ?, ?, ?);");
        for(DatiLineaProgressive dlp: listaProgressiveLinea){
            // Overwrites idLinea on the caller's objects; Direzione is written as "N" or "I", the
            // inverse of the mapping in mapProgressiveLinea.
            dlp.idLinea = idLinea;
            pstmt.setInt(1, dlp.idLinea);
            pstmt.setInt(2, dlp.progressivaArco);
            pstmt.setInt(3, dlp.puntoCambioProgressiva);
            pstmt.setInt(4, dlp.nuovaProgressiva);
            if(dlp.kmCrescente)
                pstmt.setString(5, "N");
            else
                pstmt.setString(5, "I");
            
            if(dlp.progressivaArco > 0)
                pstmt.executeUpdate();
        }
        pstmt.close();
        stmt.close();
    }

}
