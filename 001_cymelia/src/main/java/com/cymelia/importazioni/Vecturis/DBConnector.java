/*
 * Inserts circulated-line records into PostgreSQL, one row per call, over the connection given at
 * construction. Each method prepares an insert, binds the record's fields in column order,
 * executes it and closes the statement. Failures never reach the caller: duplicate rows are
 * dropped quietly and other SQL errors are logged at SEVERE on "mainLogger".
 */
package com.cymelia.importazioni.Vecturis;

import com.cymelia.strutture.DatiCircolatoLinea;
import com.cymelia.strutture.DatiCircolatoLinea2;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.postgresql.util.PSQLException;

public class DBConnector {
    private Connection con;
    private int idScenario;

    protected DBConnector(Connection c, int idScenario) {
        this.con = c;
        this.idScenario = idScenario;
    }

    /**
     * Writes one row to tblCircolatoLinea, taking the train id from the record's IDTreno object.
     */
    protected void aggiungiDatiCircolatoLinea(DatiCircolatoLinea dcl) {
        try {
            PreparedStatement pstmt = con.prepareStatement("INSERT INTO \"tblCircolatoLinea\"(\"IDTreno\", \"Giornata\", \"IDArco\", \"Progressiva\", \"Ora\") VALUES (?, ?, ?, ?, ?);");
            pstmt.setInt(1, dcl.idTreno.getIDTreno());
            pstmt.setInt(2, dcl.giornata);
            pstmt.setInt(3, dcl.idArco);
            pstmt.setInt(4, dcl.progressiva);
            pstmt.setInt(5, dcl.ora);
            pstmt.executeUpdate();
            pstmt.close();
        } catch (PSQLException ex) {
            // SQLState 23505 is PostgreSQL's unique-violation code, so a row that is already
            // stored, for example from a file imported twice, is skipped without logging.
            if(!ex.getServerErrorMessage().getSQLState().equals("23505"))
                Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        } catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        }
    }


    /**
     * Writes one row to tblCircolatoLinea2, which identifies the train by model id plus the raw
     * train-number string; the watcher thread fills this table.
     */
    protected void aggiungiDatiCircolatoLinea2(DatiCircolatoLinea2 dcl) {
        try {
            PreparedStatement pstmt = con.prepareStatement("INSERT INTO \"tblCircolatoLinea2\"(\"IDTrenoModello\", \"NumeroTreno\", \"Giornata\", \"IDArco\", \"Progressiva\", \"Ora\") VALUES (?, ?, ?, ?, ?, ?);");
            pstmt.setInt(1, dcl.idModelloTreno);
            pstmt.setString(2, dcl.numeroTreno);
            pstmt.setInt(3, dcl.giornata);
            pstmt.setInt(4, dcl.idArco);
            pstmt.setInt(5, dcl.progressiva);
            pstmt.setInt(6, dcl.ora);
            pstmt.executeUpdate();
            pstmt.close();
        } catch (PSQLException ex) {
            if(!ex.getServerErrorMessage().getSQLState().equals("23505"))
                Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        } catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        }
    }
}
