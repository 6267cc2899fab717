/*
 * Writes train deviation records into the tblCircolato table through one JDBC connection held for
 * the object's life. The batch path groups incoming records by train, passage and day, merges each
 * group into one row, and replaces the matching rows with a DELETE followed by a multi-row INSERT
 * inside one transaction. The single-record path reads the stored row first and then inserts or
 * updates it, keeping the difference stored for the opposite direction. Both methods log failures
 * and return false rather than throwing.
 */
package com.cymelia.importazioni.JBV;

import com.cymelia.importazioni.DatiScostamento;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.postgresql.util.PSQLException;

public class DBConnector {

    /**
     * Shared by both methods; inserisciScostamenti turns auto-commit off and restores it after a
     * commit or a successful rollback.
     */
    private Connection con;

    protected DBConnector(Connection c) {
        con = c;
    }

    /**
     * Map key for one table row; equals and hashCode use exactly these three ints, so records for
     * the same train, passage and day share one entry. For (1, 2, 3) hashCode gives
     * ((7*13+1)*13+2)*13+3 = 15577.
     */
    private class ChiaveMappaScostamento {

        int idTreno;
        int passaggio;
        int giornata;

        private ChiaveMappaScostamento(DatiScostamento ds) {
            idTreno = ds.idTreno;
            passaggio = ds.passaggio;
            giornata = ds.giornata;
        }

        private ChiaveMappaScostamento(int idTreno, int passaggio, int giornata) {
            this.idTreno = idTreno;
            this.passaggio = passaggio;
            this.giornata = giornata;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (!(obj instanceof ChiaveMappaScostamento)) {
                return false;
            }
            ChiaveMappaScostamento cms = (ChiaveMappaScostamento) obj;
            return idTreno == cms.idTreno && passaggio == cms.passaggio && giornata == cms.giornata;
        }

        @Override
        public int hashCode() {
            int hash = 7;
            hash = 13 * hash + this.idTreno;
            hash = 13 * hash + this.passaggio;
            hash = 13 * hash + this.giornata;
            return hash;
        }

    }

    /**
     * One merged row built from every record sharing a key. An entry with partenza true fills the
     * departure difference, otherwise the arrival difference, and fields no entry sets stay null
     * and are later stored as SQL NULL. If several entries have the same flag, the one iterated
     * last from the HashSet wins. A null platform id never clears one set earlier.
     */
    private class DatiScostamentoEsteso {

        int idTreno;
        int passaggio;
        int giornata;
        Integer differenzaPartenza = null;
        Integer differenzaArrivo = null;
        Integer idBinarioPiazzamento = null;

        private DatiScostamentoEsteso(Set<DatiScostamento> sds) {
            for (DatiScostamento ds : sds) {
                idTreno = ds.idTreno;
                passaggio = ds.passaggio;
                giornata = ds.giornata;
                if (ds.partenza) {
                    differenzaPartenza = ds.differenza;
                } else {
                    differenzaArrivo = ds.differenza;
                }
                if (ds.idBinarioPiazzamento != null) {
                    idBinarioPiazzamento = ds.idBinarioPiazzamento;
                }
            }
        }
    }

    /**
     * Replaces the rows for every key in c and returns true on commit, false after a rollback. An
     * empty collection returns true at once, which also keeps the DELETE below from ending in an
     * unclosed WHERE (. Rows are deleted and reinserted, so a key sent only with a departure
     * record ends up with a NULL arrival difference even if the table held one, unlike
     * inserisciScostamento.
     */
    protected boolean inserisciScostamenti(Collection<DatiScostamento> c) {
        if (c.isEmpty()) {
            return true;
        }
        try {
            // Auto-commit is off so the DELETE and INSERT commit or roll back together; otherwise
            // a failing INSERT would leave the rows already deleted.
            con.setAutoCommit(false);
            StringBuilder listaIDTreno = new StringBuilder();
            StringBuilder listaPassaggio = new StringBuilder();
            StringBuilder listaGiornata = new StringBuilder();
            listaIDTreno.append("[");
            listaPassaggio.append("[");
            listaGiornata.append("[");
            Iterator<DatiScostamento> it = c.iterator();
            Map<ChiaveMappaScostamento, Set<DatiScostamento>> mapScostamenti
                    = new HashMap<>();
            while (it.hasNext()) {
                DatiScostamento ds = it.next();
                ChiaveMappaScostamento cms = new ChiaveMappaScostamento(ds);
                if (!mapScostamenti.containsKey(cms)) {
                    mapScostamenti.put(cms, new HashSet<>());
                }
                mapScostamenti.get(cms).add(ds);
            }

            // This map is not modified after being built, so both value iterations below see the
            // same entries in the same number as the placeholders generated from size().
            Map<ChiaveMappaScostamento, DatiScostamentoEsteso> mapScostamentiEstesi = new HashMap<>();
            for (Map.Entry<ChiaveMappaScostamento, Set<DatiScostamento>> e
                    : mapScostamenti.entrySet()) {
                mapScostamentiEstesi.put(e.getKey(), new DatiScostamentoEsteso(e.getValue()));
            }

            StringBuilder entry = new StringBuilder();
            // One OR-ed placeholder triple per key; with two keys the condition is (A) OR (B) and
            // takes parameters 1 to 6.
            entry.append("DELETE FROM \"tblCircolato\" WHERE (");
            for (int i = 0; i < mapScostamentiEstesi.size(); i++) {
                entry.append("(\"IDTreno\" = ? AND \"Passaggio\" = ? AND \"Giornata\" = ?)");
                if (i < mapScostamentiEstesi.size() - 1) {
                    entry.append(" OR ");
                } else {
                    entry.append(");");
                }
            }
            PreparedStatement pstmt = con.prepareStatement(entry.toString());
            Iterator<DatiScostamentoEsteso> itScostamentiEstesi = mapScostamentiEstesi.values().iterator();
            // The k-th row, counting from 0, binds indices 3k+1 to 3k+3; the second row uses 4, 5
            // and 6.
            int i = 1;
            while (itScostamentiEstesi.hasNext()) {
                DatiScostamentoEsteso dse = itScostamentiEstesi.next();
                pstmt.setInt(i, dse.idTreno);
                pstmt.setInt(i + 1, dse.passaggio);
                pstmt.setInt(i + 2, dse.giornata);
                i += 3;
            }

            pstmt.execute();
            pstmt.close();

            //rinizializzazione entry
            entry = new StringBuilder();
            // One six-placeholder tuple per merged row, so the whole batch is inserted by a single
            // execute.
            entry.append("INSERT INTO \"tblCircolato\" (\"IDTreno\", \"Passaggio\", \"Giornata\", \"DifferenzaArrivo\", \"DifferenzaPartenza\", \"IDBinarioStazione\") VALUES ");
            for (int j = 0; j < mapScostamentiEstesi.size(); j++) {
                entry.append("(?, ?, ?, ?, ?, ?)");
                if (j < mapScostamentiEstesi.size() - 1) {
                    entry.append(", ");
                } else {
                    entry.append(";");
                }
            }
            //rinizializzazione pstmt
            pstmt = con.prepareStatement(entry.toString());
            //rinizializzazione iteratore
            itScostamentiEstesi = mapScostamentiEstesi.values().iterator();
            //rinizializzazione contatore
            i = 1;
            //itero sulle entry del pstmt
            while (itScostamentiEstesi.hasNext()) {
                // The k-th row binds 6k+1 to 6k+6; for the second row the key takes 7 to 9,
                // arrival 10, departure 11 and platform id 12.
                DatiScostamentoEsteso ds = itScostamentiEstesi.next();
                pstmt.setInt(i, ds.idTreno);
                pstmt.setInt(i + 1, ds.passaggio);
                pstmt.setInt(i + 2, ds.giornata);
                //setto al valore di differenzaArrivo;
                if (ds.differenzaArrivo != null) {
                    pstmt.setInt(i + 3, ds.differenzaArrivo);
                } else {
                    pstmt.setNull(i + 3, Types.INTEGER);
                }
                if (ds.differenzaPartenza != null) {
                    pstmt.setInt(i + 4, ds.differenzaPartenza);
                } else {
                    pstmt.setNull(i + 4, Types.INTEGER);
                }
                if (ds.idBinarioPiazzamento == null) {
                    pstmt.setNull(i + 5, Types.INTEGER);
                } else {
                    pstmt.setInt(i + 5, ds.idBinarioPiazzamento);
                }
                //incremento del contatore
                i += 6;
            }

            pstmt.execute();
            pstmt.close();
            // Auto-commit is restored after the commit so later writes on the shared connection,
            // such as inserisciScostamento, apply immediately.
            con.commit();
            con.setAutoCommit(true);
            return true;
        } catch (PSQLException ex) {
            ex.printStackTrace();
            try {
                con.rollback();
                con.setAutoCommit(true);
            } catch (SQLException ex1) {
                Logger.getLogger(DBConnector.class.getName()).log(Level.SEVERE, null, ex1);
            }
            return false;
        } catch (SQLException ex) {
            try {
                con.rollback();
                con.setAutoCommit(true);
            } catch (SQLException ex1) {
                Logger.getLogger(DBConnector.class.getName()).log(Level.SEVERE, null, ex1);
            }
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            return false;
        }
    }

    /**
     * Does not touch auto-commit; it reads the stored differences for the key, replaces the one
     * chosen by ds.partenza with ds.differenza and writes both back. A row with arrival 5 and
     * departure NULL plus a departure record of -2 becomes arrival 5, departure -2. The platform
     * id always comes from ds, so null there clears the stored one.
     */
    protected boolean inserisciScostamento(DatiScostamento ds) {
        try {
            Integer differenzaArrivo = null;
            Integer differenzaPartenza = null;
            PreparedStatement pstmt = con.prepareStatement("SELECT \"DifferenzaArrivo\", \"DifferenzaPartenza\" FROM \"tblCircolato\" WHERE (\"IDTreno\"=? AND \"Passaggio\"=? AND \"Giornata\"=?)");
            pstmt.setInt(1, ds.idTreno);
            pstmt.setInt(2, ds.passaggio);
            pstmt.setInt(3, ds.giornata);
            ResultSet res = pstmt.executeQuery();
            boolean esiste = res.next();
            if (esiste) {
                // getInt returns 0 for SQL NULL, so wasNull keeps a NULL difference as null
                // instead of 0.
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
            // An INSERT is done only when no row exists; an existing row, even one with both
            // differences NULL, is updated.
            if (!esiste) {
                pstmt = con.prepareStatement("INSERT INTO \"tblCircolato\"(\"IDTreno\", \"Passaggio\", \"Giornata\", \"DifferenzaArrivo\", \"DifferenzaPartenza\", \"IDBinarioStazione\") VALUES (?, ?, ?, ?, ?, ?);");
                pstmt.setInt(1, ds.idTreno);
                pstmt.setInt(2, ds.passaggio);
                pstmt.setInt(3, ds.giornata);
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
            }
            // Placeholders 1 to 3 are the SET values and 4 to 6 the WHERE key.
            pstmt = con.prepareStatement("UPDATE \"tblCircolato\" SET \"DifferenzaArrivo\"=?, \"DifferenzaPartenza\"=?, \"IDBinarioStazione\"=? WHERE (\"IDTreno\"=? AND \"Passaggio\"=? AND \"Giornata\"=?);");
            pstmt.setInt(4, ds.idTreno);
            pstmt.setInt(5, ds.passaggio);
            pstmt.setInt(6, ds.giornata);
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
            if (ds.idBinarioPiazzamento == null) {
                pstmt.setNull(3, Types.INTEGER);
            } else {
                pstmt.setInt(3, ds.idBinarioPiazzamento);
            }

            pstmt.execute();
            pstmt.close();
            return true;
        } catch (PSQLException ex) {
            // Only this branch logs the key of the failed record; nothing is rolled back here.
            Logger.getLogger("mainLogger").log(Level.SEVERE, "Passaggio: " + ds.passaggio + " treno coinvolto: " + ds.idTreno + " giornata " + ds.giornata, ex);
            return false;
        } catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            return false;
        }
    }
}
