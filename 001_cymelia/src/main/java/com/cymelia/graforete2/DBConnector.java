/*
 * Wraps a JDBC connection tied to one scenario: it reads that scenario's stored hash code and runs
 * manual transactions. The constructor takes the scenario id and the weekday of the scenario start
 * date. The transaction methods share one flag. startTransaction turns auto-commit off and sets
 * the flag, and commit or rollback act only while it is set, restoring auto-commit afterwards.
 * Failures are logged to the "mainLogger" logger and reported as null or false instead of being
 * thrown.
 */
package com.cymelia.graforete2;

import com.cymelia.motoreOrario.CalcoliDate;
import com.cymelia.strutture.DatiScenario;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBConnector {

    public DBConnector(Connection c, DatiScenario ds){
        con = c;
        idScenario = ds.idScenario;
        // The weekday is computed once here from ds.dataInizio with an offset of 0.
        giornoSettimanaleInizioOrario = CalcoliDate.calcolaGiornoSettimanale(ds.dataInizio, 0);
    }

    public String hashCodeScenario(){
        String hash;
        try {
            final String query = "SELECT \"HashCodeScenario\" FROM \"tblScenario\" WHERE \"IDScenario\"=?;";
            PreparedStatement pstmt = con.prepareStatement(query);
            pstmt.setInt(1, idScenario);
            ResultSet res = pstmt.executeQuery();
            // The result of next() is not checked, so when no row matches, getString raises an
            // SQLException, which is logged and turned into null.
            res.next();
            hash = res.getString(1);
            res.close();
            pstmt.close();
        } catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            return null;
        }
        return hash;
    }
    
    /**
     * Same lookup for any scenario id; the parameter shadows the field of the same name.
     */
    public String hashCodeScenario(int idScenario){
        String hash;
        try {
            final String query = "SELECT \"HashCodeScenario\" FROM \"tblScenario\" WHERE \"IDScenario\"=?;";
            PreparedStatement pstmt = con.prepareStatement(query);
            pstmt.setInt(1, idScenario);
            ResultSet res = pstmt.executeQuery();
            res.next();
            hash = res.getString(1);
            res.close();
            pstmt.close();
        } catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            return null;
        }
        return hash;
    }  
    
    
    /**
     * Until this succeeds, commit and rollback return true without touching the connection.
     */
    protected boolean startTransaction(){
        try {
            con.setAutoCommit(false);
            transaction = true;
            return true;
        } catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            return false;
        }
    }
    
    protected boolean rollback(){
        // With no open transaction there is nothing to undo, so the call counts as success.
        if(! transaction)
            return true;
        try {
            con.rollback();
            con.setAutoCommit(true);
            transaction = false;
            return true;
        } catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            return false;
        }
    }
    
    protected boolean commit(){
        if(! transaction)
            return true;
        try {
            con.commit();
            con.setAutoCommit(true);
            transaction = false;
            return true;
        } catch (SQLException ex) {
            // A failed commit is rolled back and auto-commit restored so the flag and the
            // connection agree again; errors raised during this cleanup are dropped and the method
            // still returns false.
            try {
                con.rollback();
                con.setAutoCommit(true);
                transaction = false;
            } catch (SQLException ex1) {}
            return false;
        }
    }
    
    
    private Connection con;
    private int idScenario;
    private int giornoSettimanaleInizioOrario;
    /**
     * The flag is true from startTransaction until the next successful commit or rollback.
     */
    private boolean transaction = false;
}
