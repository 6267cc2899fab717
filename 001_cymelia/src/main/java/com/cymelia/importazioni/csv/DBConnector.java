/*
 * Writes train deviation records (arrival and departure differences plus a platform id) into
 * tblCircolato, and reads the scenario's simulation areas back out. There are three write paths: a
 * per-record read followed by an insert or update, a JDBC batch upsert that keeps existing values
 * wherever the new ones are null, and a chunked multi-row upsert that writes only one of the two
 * difference columns. startTransaction, commit and rollback share the transaction flag to group
 * these writes manually. Everything runs on the single Connection given to the constructor, and
 * idScenario only filters the area queries.
 */
package com.cymelia.importazioni.csv;

import com.cymelia.importazioni.DatiScostamento;
import com.cymelia.importazioni.DatiScostamentoBatch;
import com.cymelia.ot.AreaSimulazione;
import com.cymelia.ot.Posizione;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.postgresql.util.PSQLException;

public class DBConnector {

    private Connection con;
    private int idScenario;
    /**
     * Set only by startTransaction and cleared by commit or rollback; while it is false, commit
     * and rollback return true without touching the connection.
     */
    private boolean transaction=false;

    public DBConnector(Connection c, int idScenario) {
        con = c;
        this.idScenario = idScenario;
    }





    /**
     * Inserisce i dati relativi allo scostamento di un treno nel database.
     *
     * @param ds scostamento da inserire
     * @return true se è stato tutto ok
     */
    protected boolean inserisciScostamento(DatiScostamento ds) {
        try {
            // leggo gli scostamenti altrimenti vedo che uno rimpiazza l'altro quanto dovrebbero stare insieme
            ResultSet res;
            PreparedStatement pstmt;
            // A null here means the column is NULL or no row exists, so the difference that is not
            // being written keeps its stored value instead of being lost.
            Integer differenzaArrivo = null, differenzaPartenza = null;
            boolean rigaPresente = false;

            // The key is (IDTreno, Passaggio, Giornata); only the first matching row is read.
            pstmt = con.prepareStatement("SELECT \"DifferenzaArrivo\", \"DifferenzaPartenza\" FROM \"tblCircolato\" WHERE (\"IDTreno\"=? AND \"Passaggio\"=? AND \"Giornata\"=?)");
            pstmt.setInt(1, ds.idTreno);
            pstmt.setInt(2, ds.passaggio);
            pstmt.setInt(3, ds.giornata);
            res = pstmt.executeQuery();
            if (res.next()) {
                rigaPresente = true;
                differenzaArrivo = res.getInt(1);
                // getInt returns 0 for a SQL NULL, so wasNull is what separates a stored 0 from an
                // empty column.
                if (res.wasNull()) {
                    differenzaArrivo = null;
                }
                differenzaPartenza = res.getInt(2);
                if (res.wasNull()) {
                    differenzaPartenza = null;
                }
            }
            pstmt.close();

            // A row that exists, even with both differences NULL, takes the update path.
            if (!rigaPresente) {
                pstmt = con.prepareStatement("INSERT INTO \"tblCircolato\"(\"IDTreno\", \"Passaggio\", \"Giornata\", \"DifferenzaArrivo\", \"DifferenzaPartenza\", \"IDBinarioStazione\") VALUES (?, ?, ?, ?, ?, ?);");
                pstmt.setInt(1, ds.idTreno);
                pstmt.setInt(2, ds.passaggio);
                pstmt.setInt(3, ds.giornata);

                // Only the difference matching ds.partenza is replaced; the other stays null for a
                // new row.
                if (ds.partenza) {
                    differenzaPartenza = ds.differenza;
                } else {
                    differenzaArrivo = ds.differenza;
                }

                // A null difference is bound with setNull, because setInt takes a primitive and
                // would fail on unboxing.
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
            } else {
                pstmt = con.prepareStatement("UPDATE \"tblCircolato\" SET \"DifferenzaArrivo\"=?, \"DifferenzaPartenza\"=?, \"IDBinarioStazione\"=? WHERE (\"IDTreno\"=? AND \"Passaggio\"=? AND \"Giornata\"=?);");
                // Parameters 4 to 6 are the WHERE key, and 1 to 3 are the SET values bound below.
                pstmt.setInt(4, ds.idTreno);
                pstmt.setInt(5, ds.passaggio);
                pstmt.setInt(6, ds.giornata);

                // For example, a stored arrival of 3 with no departure, plus a departure record
                // with differenza 5, updates the row to arrival 3 and departure 5.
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

                // IDBinarioStazione is always rewritten, and becomes NULL when the record carries
                // no platform.
                if (ds.idBinarioPiazzamento == null) {
                    pstmt.setNull(3, Types.INTEGER);
                } else {
                    pstmt.setInt(3, ds.idBinarioPiazzamento);
                }

                pstmt.execute();
                pstmt.close();
            }



            return true;
        } catch (PSQLException ex) {
            // PSQLException is caught before its superclass SQLException so the log names the
            // train, pass and day; either failure returns false.
            Logger.getLogger("mainLogger").log(Level.SEVERE, "Passaggio: " + ds.passaggio + " treno coinvolto: " + ds.idTreno + " giornata " + ds.giornata, ex);
            return false;
        } catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            return false;
        }
    }
    /**
     * Inserisce un elenco di dati relativi allo scostamento di un treno nel database (metodo batch)
     * @param items lista scostamenti
     */
    public void inserisciScostamentoBatch(List<DatiScostamentoBatch> items){
        try {
            // ON CONFLICT needs a unique constraint or index on the three key columns. COALESCE
            // keeps the stored value when the new one is NULL: a stored arrival of 2 plus an item
            // with arrival null and departure 4 leaves arrival 2 and sets departure 4.
            String upsert="INSERT INTO \"tblCircolato\" (\"IDTreno\", \"Passaggio\", \"Giornata\", \"DifferenzaArrivo\", \"DifferenzaPartenza\", \"IDBinarioStazione\")\n" +
                    "VALUES (?, ?, ?, ?, ?, ?)\n" +
                    "ON CONFLICT (\"IDTreno\", \"Passaggio\", \"Giornata\") DO UPDATE SET\n" +
                    "\"DifferenzaArrivo\" =  COALESCE(EXCLUDED.\"DifferenzaArrivo\", \"tblCircolato\".\"DifferenzaArrivo\"),\n" +
                    "\"DifferenzaPartenza\" = COALESCE(EXCLUDED.\"DifferenzaPartenza\", \"tblCircolato\".\"DifferenzaPartenza\"),\n" +
                    "\"IDBinarioStazione\" = COALESCE(EXCLUDED.\"IDBinarioStazione\", \"tblCircolato\".\"IDBinarioStazione\")";
            // The caller's auto-commit mode is saved and restored in the finally block, whether
            // the batch succeeds or fails.
            final boolean autoCommit = con.getAutoCommit();

            try (final PreparedStatement pstmt = con.prepareStatement(upsert, Statement.NO_GENERATED_KEYS)) {
                // With auto-commit off, the whole list is committed once, after executeBatch.
                con.setAutoCommit(false);
                // An empty list runs an empty batch and a commit with no rows.
                for (DatiScostamentoBatch ds : items) {

                    pstmt.setInt(1, ds.getIdTreno());
                    pstmt.setInt(2, ds.getPassaggio());
                    pstmt.setInt(3, ds.getGiornata());

                    if (ds.getDifferenzaArrivo() != null) {
                        pstmt.setInt(4, ds.getDifferenzaArrivo());
                    } else {
                        pstmt.setNull(4, Types.INTEGER);
                    }
                    if (ds.getDifferenzaPartenza() != null) {
                        pstmt.setInt(5, ds.getDifferenzaPartenza());
                    } else {
                        pstmt.setNull(5, Types.INTEGER);
                    }
                    if (ds.getIdBinarioPiazzamento() != null) {
                        pstmt.setInt(6, ds.getIdBinarioPiazzamento());
                    } else {
                        pstmt.setNull(6, Types.INTEGER);
                    }

                    pstmt.addBatch();
                }
                pstmt.executeBatch();
                con.commit();
            } finally {
                con.setAutoCommit(autoCommit);
            }
        }
        catch (SQLException ex){
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            // Unlike the other write methods, failure is rethrown unchecked instead of returned as
            // false.
            throw new RuntimeException(ex);
        }
    }
    /**
     * Inserisce un elenco di dati relativi allo scostamento di un treno nel database (metodo bulk)
     *
     * @param dsList     lista scostamenti
     * @param departures se true scrive la differenza di partenza, altrimenti quella di arrivo
     * @return true se è stato tutto ok
     */
    protected boolean inserisciScostamentiBulk(List<DatiScostamento> dsList,  boolean departures) {
        // A null or empty list counts as success and issues no query.
        if ((dsList == null) || dsList.isEmpty()) {
            return true;
        }
        /**
         * Rimuove i duplicati (senza considerare partenza o arrivo)
         */
        List<DatiScostamento> dsListClean = new ArrayList<>();
        boolean found;
        // Scanning from the end keeps the last occurrence of each key. For example, two items for
        // train 1, pass 2, day 3 with differences 4 then 7 keep only 7. PostgreSQL rejects one
        // INSERT ... ON CONFLICT DO UPDATE that hits the same row twice, so duplicates in a chunk
        // would fail it. The cleaned list is in reverse order.
        for (int i = dsList.size() - 1; i >= 0; i--) {
            DatiScostamento ds = dsList.get(i);
            found = false;
            for (DatiScostamento ds2 : dsListClean) {
                if (ds2.idTreno == ds.idTreno && ds2.giornata == ds.giornata && ds2.passaggio == ds.passaggio) {
                    found = true; //ds corrente già presente nella lista
                    break;
                }
            }
            if (!found) {
                dsListClean.add(ds);//ds corrente non è ancora presente nella lista
            }
        }
        // The target column depends only on departures, not on each item's partenza flag.
        String nomeScostamento = departures ? "\"DifferenzaPartenza\"" : "\"DifferenzaArrivo\"";
        // 1000 rows of 5 parameters give 5000 bind parameters per statement, under PostgreSQL's
        // limit of 65535 per statement.
        int STEP = 1000;
        try {
            for (int j = 0; j < dsListClean.size(); j+=STEP) {

                // One "(?,?,?,?,?)" group is appended per row in this chunk, so a final chunk of 3
                // rows gets three comma-separated groups.
                String query = "INSERT INTO \"tblCircolato\"(\"IDTreno\", \"Passaggio\", \"Giornata\", " + nomeScostamento + ", \"IDBinarioStazione\") VALUES ";
                for (int i = j; i < j + STEP && i < dsListClean.size(); i++) {
                    if (i != j) {
                        query += ", ";
                    }
                    query += "(?,?,?,?,?)";
                }
                // On conflict only the chosen difference column is updated; IDBinarioStazione is
                // written for new rows only.
                query += " ON CONFLICT (\"IDTreno\", \"Passaggio\", \"Giornata\") DO UPDATE SET "
                        + nomeScostamento + " = EXCLUDED." + nomeScostamento + ";";
                PreparedStatement pstmt = con.prepareStatement(query);

                // Row i in the chunk uses parameters (i - j) * 5 + 1 to + 5; with j = 1000 and i =
                // 1002 these are 11 to 15.
                int N = 5;
                for (int i = j; i < j + STEP && i < dsListClean.size(); i++) {
                    DatiScostamento ds = dsListClean.get(i);

                    pstmt.setInt((i - j) * N + 1, ds.idTreno);
                    pstmt.setInt((i - j) * N + 2, ds.passaggio);
                    pstmt.setInt((i - j) * N + 3, ds.giornata);
                    Integer differenzaPartenza = null, differenzaArrivo = null;
                    // An item whose partenza does not match departures binds NULL. With departures
                    // true and partenza false, NULL is inserted, or overwrites the stored
                    // departure on conflict.
                    if (ds.partenza) {
                        differenzaPartenza = ds.differenza;
                    } else {
                        differenzaArrivo = ds.differenza;
                    }
                    if (departures) {
                        if (differenzaPartenza != null) {
                            pstmt.setInt((i - j) * N + 4, differenzaPartenza);
                        } else {
                            pstmt.setNull((i - j) * N + 4, Types.INTEGER);
                        }
                    } else {
                        if (differenzaArrivo != null) {
                            pstmt.setInt((i - j) * N + 4, differenzaArrivo);
                        } else {
                            pstmt.setNull((i - j) * N + 4, Types.INTEGER);
                        }
                    }

                    if (ds.idBinarioPiazzamento == null) {
                        pstmt.setNull((i - j) * N + 5, Types.INTEGER);
                    } else {
                        pstmt.setInt((i - j) * N + 5, ds.idBinarioPiazzamento);
                    }
                }
                // Each chunk runs as its own statement. Under auto-commit, chunks already executed
                // stay committed if a later one fails, unless startTransaction was called first.
                pstmt.execute();
                pstmt.close();
            }



            return true;
        } catch (PSQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, ex.getMessage(), ex);
            return false;
        } catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            return false;
        }
    }
    /**
     * Inizia una transazione per i database JDBC-PostgreSQL
     * @return True se l'operazione ha avuto successo, False altrimenti.
     */
    protected boolean startTransaction() {
        try {
            // Later statements accumulate until commit or rollback, which switch auto-commit back
            // on.
            con.setAutoCommit(false);
            transaction = true;
            return true;
        } catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            return false;
        }
    }

    /**
     * Annulla tutte le operazioni fatte nel database JDBC-PostgreSQL dall'ultima
     * transazione.
     * @return True se l'operazione ha avuto successo, False altrimenti.
     */
    protected boolean rollback() {
        // Without an open transaction there is nothing to undo, and true is returned.
        if (!transaction) {
            return true;
        }
        try {
            con.rollback();
            // Auto-commit is restored, so writes after a rollback commit individually again.
            con.setAutoCommit(true);
            transaction = false;
            return true;
        } catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            return false;
        }
    }

    /**
     * Conferma tutte le operazioni fatte nel database JDBC-PostgreSQL dall'ultima
     * transazione.
     * @return True se l'operazione ha avuto successo, False altrimenti.
     */
    protected boolean commit() {
        if (!transaction) {
            return true;
        }
        try {
            con.commit();
            con.setAutoCommit(true);
            transaction = false;
            return true;
        } catch (SQLException ex) {
            // If the commit fails, the work is rolled back and the flag is cleared so the
            // connection is back in auto-commit mode. Errors from this cleanup are swallowed, and
            // the method returns false.
            try {
                con.rollback();
                con.setAutoCommit(true);
                transaction = false;
            } catch (SQLException ex1) {
            }
            return false;
        }
    }

    /**
     * Legge le aree di simulazione dello scenario, con le località comprese e il poligono.
     */
    public Map<Integer, AreaSimulazione> mapAreeSimulazione() {
        // Keyed by IDAreaSimulazione. On a SQLException the entries filled so far are returned.
        Map<Integer, AreaSimulazione> ret = new HashMap<>();
        try {
            Statement stmt = con.createStatement();

            // idScenario is an int, so it is concatenated directly into the SQL text.
            ResultSet res = stmt.executeQuery("SELECT * FROM \"tblAreaSimulazione\" WHERE \"IDScenario\"=" + idScenario + ";");
            while (res.next()) {
                AreaSimulazione zSim = new AreaSimulazione();
                zSim.descrizione = res.getString("Descrizione");
                zSim.idArea = res.getInt("IDAreaSimulazione");
                ret.put(zSim.idArea, zSim);
            }
            res.close();

            res = stmt.executeQuery("SELECT \"IDLocalita\", \"tblLocalitaAreaSimulazione\".\"IDAreaSimulazione\" FROM \"tblLocalitaAreaSimulazione\" JOIN \"tblAreaSimulazione\" ON (\"tblLocalitaAreaSimulazione\".\"IDAreaSimulazione\"=\"tblAreaSimulazione\".\"IDAreaSimulazione\") WHERE \"IDScenario\"=" + idScenario + ";");

            while (res.next()) {
                // The join applies the same scenario filter as the first query, so each area id
                // found here is already in the map.
                AreaSimulazione zSim = ret.get(res.getInt(2));
                zSim.localitaComprese.add(res.getInt(1));
            }
            res.close();

            // Rows come sorted by Progressivo, so each area receives its vertices in ascending
            // order.
            res = stmt.executeQuery("SELECT \"Progressivo\", \"tblPoligonoAreaSimulazione\".\"IDAreaSimulazione\", \"Latitudine\", \"Longitudine\" FROM \"tblPoligonoAreaSimulazione\" JOIN \"tblAreaSimulazione\" ON (\"tblPoligonoAreaSimulazione\".\"IDAreaSimulazione\"=\"tblAreaSimulazione\".\"IDAreaSimulazione\") WHERE \"IDScenario\"=" + idScenario + " ORDER BY \"Progressivo\";");
            while (res.next()) {
                AreaSimulazione zSim = ret.get(res.getInt(2));
                Posizione p = new Posizione();
                p.latitudine = res.getDouble(3);
                p.longitudine = res.getDouble(4);
                // A vertex goes to position Progressivo - 1, so Progressivo 1 is the first vertex;
                // the sorting means each position is filled after the lower ones of the same area.
                zSim.polilinea.add(res.getInt(1) - 1, p);
            }
            res.close();

            stmt.close();
        } catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        }
        return ret;
    }
}
