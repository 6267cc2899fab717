/*
 * Writes imported train runs and their station stops into PostgreSQL tables through JDBC.
 * scriviCircolatoTreno finds or creates a train row and stores its id in the object.
 * scriviCircolatiTrenoLocalita then replaces that train's stop rows. startTransaction, commit and
 * rollback bracket these writes, sharing the transaction flag. Every method reports failure by
 * returning false after logging to "mainLogger".
 */
package com.cymelia.importazioni.circolatoSenzaPianificato;

import com.cymelia.strutture.DatiCircolatoTreno;
import com.cymelia.strutture.DatiCircolatoTrenoLocalita;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.postgresql.util.PSQLException;

/**
 * Gestione e accesso al database.
 */
public class DBConnector {
    private Connection con;
    private int idScenario;

    /**
     * Set only by startTransaction; while false, commit and rollback return true without touching
     * the connection.
     */
    private boolean transaction = false;

    protected DBConnector(Connection c, int idScenario) {
        con = c;
        this.idScenario = idScenario;
    }

    /**
     * Inserisce un treno circolato, se non esiste gia', e ne imposta l'id.
     *
     * @param dct Treno circolato da inserire.
     * @return E' andato tutto bene?
     */
    protected boolean scriviCircolatoTreno(DatiCircolatoTreno dct) {
        try {
            // A train is identified by name, start day and scenario, all taken from dct and not
            // from this object's idScenario.
            PreparedStatement pstmt = con.prepareStatement("SELECT \"IDTrenoCircolato\" FROM "
                    + "\"tblCircolatoTreno\" WHERE (\"Nome\"=? AND "
                    + "\"GiornataInizio\"=? AND \"IDScenario\"=?)"); //NOI18N

            pstmt.setString(1, dct.nome);
            pstmt.setInt(2, dct.giornataInizio);
            pstmt.setInt(3, dct.idScenario);

            Integer idTrenoCircolato = null;

            ResultSet res = pstmt.executeQuery();
            if (res.next()) {
                idTrenoCircolato = res.getInt(1);
                // getInt returns 0 for SQL NULL, so wasNull is what tells a null id apart from a
                // real 0.
                if (res.wasNull()) {
                    idTrenoCircolato = null;
                }
            }
            pstmt.close();

            if (idTrenoCircolato == null) {
                // The category may be absent; it is then written as SQL NULL.
                pstmt = con.prepareStatement("INSERT INTO \"tblCircolatoTreno\""
                        + "(\"Nome\", \"GiornataInizio\", \"IDScenario\", \"IDCategoriaTreno\") VALUES (?, ?, ?, ?);");
                pstmt.setString(1, dct.nome);
                pstmt.setInt(2, dct.giornataInizio);
                pstmt.setInt(3, dct.idScenario);
                if (dct.idCategoria != null) {
                    pstmt.setInt(4, dct.idCategoria);
                } else {
                    pstmt.setNull(4, java.sql.Types.INTEGER);
                }
                pstmt.execute();
                pstmt.close();
                // The generated id is read back by repeating the same three-field lookup on the
                // row just inserted.
                pstmt = con.prepareStatement("SELECT \"IDTrenoCircolato\" FROM "
                        + "\"tblCircolatoTreno\" WHERE (\"Nome\"=? AND "
                        + "\"GiornataInizio\"=? AND \"IDScenario\"=?)"); //NOI18N
                pstmt.setString(1, dct.nome);
                pstmt.setInt(2, dct.giornataInizio);
                pstmt.setInt(3, dct.idScenario);
                res = pstmt.executeQuery();
                if (res.next()) {
                    idTrenoCircolato = res.getInt(1);
                    if (res.wasNull()) {
                        idTrenoCircolato = null;
                    }
                }

                dct.idCircolatoTreno = idTrenoCircolato;
                pstmt.close();
                return true;

            } else {
                dct.idCircolatoTreno = idTrenoCircolato;
                return true;
            }
        } catch (PSQLException ex) {
            // Both this branch and the next log at SEVERE and return false. This branch, which
            // must stay first because PSQLException extends SQLException, adds the train's
            // identifying fields to the message.
            Logger.getLogger("mainLogger").log(Level.SEVERE, "Nome: " + dct.nome + " giornata: " + dct.giornataInizio + " idScenario " + dct.idScenario, ex);
            return false;
        } catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            return false;
        }
    }

    /**
     * Avvia una transazione.
     *
     * @return E' andato tutto bene?
     */
    protected boolean startTransaction() {
        try {
            // Turning autocommit off groups every later statement until commit or rollback.
            con.setAutoCommit(false);
            transaction = true;
        } catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            return false;
        }
        return true;
    }

    /**
     * Rolla back della transazione.
     *
     * @return E' andato tutto bene?
     */
    protected boolean rollback() {
        if (!transaction) {
            return true;
        }
        try {
            con.rollback();
            con.setAutoCommit(true);
            transaction = false;
        } catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            return false;
        }
        return true;
    }

    /**
     * Commit della transazione.
     *
     * @return E' andato tutto bene?
     */
    protected boolean commit() {
        if (!transaction) {
            return true;
        }
        // After a successful commit, autocommit is restored so that later statements run on their
        // own again.
        try {
            con.commit();
            con.setAutoCommit(true);
            transaction = false;
        } catch (SQLException ex) {
            // If the commit fails, the method still tries to undo the work and restore autocommit.
            // Errors from that attempt are discarded, and false is returned either way.
            try {
                con.rollback();
                con.setAutoCommit(true);
                transaction = false;
            } catch (SQLException e) { }
            return false;
        }
        return true;
    }

    boolean scriviCircolatiTrenoLocalita(Collection<DatiCircolatoTrenoLocalita> s, int giornoInizio) {
        // An empty collection writes nothing and deletes nothing.
        if (s.isEmpty())
            return true;
        try {
        // The train id comes from the first element only, so every element must belong to the same
        // train. All of that train's existing stops are deleted before the new ones are inserted.
        PreparedStatement pstmtDel = con.prepareStatement("DELETE FROM "
        + "\"tblCircolatoTrenoLocalita\" WHERE \"IDCircolatoTreno\"=?;"); //NOI18N
        pstmtDel.setInt(1, s.iterator().next().idCircolatoTreno);
        pstmtDel.executeUpdate();
        pstmtDel.close();
        
        
        StringBuilder sb = new StringBuilder("INSERT INTO \"tblCircolatoTrenoLocalita\" "
                + "(\"IDCircolatoTreno\", \"Progressivo\", \"IDLocalita\", "
                + "\"OraArrivo\", \"OraPartenza\") VALUES ");
        
        // A single multi-row INSERT is built with one five-placeholder group per element. For 3
        // elements, the SQL has 15 parameters.
        final int sSize = s.size();
        for (int i=0; i< sSize; i++ ) {
            sb.append("(?, ?, ?, ?, ?)");
            if (i< sSize-1)
                sb.append(", ");
        }
            sb.append(";");
        PreparedStatement pstmt = con.prepareStatement(sb.toString());
        Iterator<DatiCircolatoTrenoLocalita> it = s.iterator();
        // Element k, counted from 0, fills parameters 5k+1 to 5k+5, in the same column order as
        // the INSERT.
        int i = 1;
        while (it.hasNext()) {
            DatiCircolatoTrenoLocalita dctl = it.next();
            pstmt.setInt(i++, dctl.idCircolatoTreno);
            pstmt.setInt(i++, dctl.progressivo);
            pstmt.setInt(i++, dctl.idLocalita);
            // Times are shifted by whole days in seconds. For example, oraArrivo 3600 with
            // giornoInizio 2 becomes 3600 + 2*86400 = 176400.
            pstmt.setInt(i++, dctl.oraArrivo + giornoInizio * 86400);
            pstmt.setInt(i++, dctl.oraPartenza  + giornoInizio * 86400);
        }
       
        // When called between startTransaction and commit, the delete and this insert are undone
        // together by a rollback.
        pstmt.executeUpdate();
        pstmt.close();
        return true;
        } catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            return false;
        }
    }
}
