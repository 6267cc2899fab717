/*
 * Inserts one line actual data passage per call into the tblCircolatoLinea table, over a
 * connection the caller opens and keeps. The statement is prepared and closed on each call, with
 * values bound in column order: train, day, arc, position on the arc, time.
 */
package com.cymelia.importazioni.circolatoLinea;

import com.cymelia.strutture.DatiCircolatoLinea;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Database access of the line actual data import.
 */
class DBConnector {

    private final Connection con;

    DBConnector(Connection con) {
        this.con = con;
    }

    /** Stores one passage of a train at a point of an arc. */
    boolean aggiungiDatiCircolatoLinea(DatiCircolatoLinea dcl) {
        try (PreparedStatement pstmt = con.prepareStatement("INSERT INTO \"tblCircolatoLinea\"(\"IDTreno\", \"Giornata\", \"IDArco\", \"Progressiva\", \"Ora\") VALUES (?, ?, ?, ?, ?);")) {
            pstmt.setInt(1, dcl.idTreno.getIDTreno());
            pstmt.setInt(2, dcl.giornata);
            pstmt.setInt(3, dcl.idArco);
            pstmt.setInt(4, dcl.progressiva);
            pstmt.setInt(5, dcl.ora);
            pstmt.executeUpdate();
            return true;
        } catch (SQLException ex) {
            // A failed insert is logged to "mainLogger" and reported as false, so the caller
            // counts nothing for that row.
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            return false;
        }
    }
}
