/*
 * Reads and rewrites one scenario's headway, minimum running time and alternative-track
 * penalisation rows over a single JDBC connection held for the object's life. Every statement
 * binds the scenario id given at construction. Headway and minimum-time rows are reached through
 * their arc's scenario, and penalisation rows through their location's scenario. Each write method
 * deletes the scenario's existing rows and inserts the supplied list in one transaction, sending
 * inserts in batches of 1000, then turns autocommit back on. SQL errors are printed, logged to
 * "mainLogger" and not rethrown, so a read that fails midway returns the rows collected before the
 * failure.
 */
package com.cymelia.automaticTimetabling;

import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.TipoPassaggio;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBConnector {

    /**
     * Shared by every method. A write switches its autocommit off for the length of the
     * transaction, and any other user of the same connection sees that change meanwhile.
     */
    private Connection con;
    /**
     * Bound as the single parameter of every query and delete, so rows of other scenarios are
     * never read, deleted or replaced by this object.
     */
    private int idScenario;

    public DBConnector(Connection c, int idScenario) {
        this.con = c;
        this.idScenario = idScenario;
    }

    /**
     * Returns one Headway per headway row whose arc belongs to the scenario. Passage-type strings
     * go through TipoPassaggio.valueOf, so a stored value that is not a constant name throws
     * IllegalArgumentException, which the SQLException handler below does not catch.
     */
    public List<Headway> leggiHeadways() {
        List<Headway> headways = new ArrayList<>();

        try {
            PreparedStatement pstmt = con.prepareStatement("SELECT TH.\"IDArco\", TH.\"IDComposizione1\", TH.\"IDComposizione2\", TH.\"DaTipoPassaggio1\", TH.\"DaTipoPassaggio2\", TH.\"ATipoPassaggio1\", TH.\"ATipoPassaggio2\", TH.\"IDBinarioProvenienza1\", TH.\"IDBinarioProvenienza2\", TH.\"IDBinarioDestinazione1\", TH.\"IDBinarioDestinazione2\", TH.\"Distanziamento\" FROM \"tblHeadway\" TH JOIN \"tblArco\" TA ON TH.\"IDArco\" = TA.\"IDArco\" WHERE TA.\"IDScenario\" = ?");
            pstmt.setInt(1, idScenario);

            ResultSet res = pstmt.executeQuery();
            while (res.next()) {
                Integer idBinarioProvenienza1;
                idBinarioProvenienza1 = res.getInt(8);

                // getInt returns 0 for SQL NULL, so wasNull must be checked straight after each
                // read to tell a real track id 0 from a missing track; moving another getInt
                // between them would test the wrong column.
                if (res.wasNull()) {
                    idBinarioProvenienza1 = null;
                }

                Integer idBinarioProvenienza2 = res.getInt(9);

                if (res.wasNull()) {
                    idBinarioProvenienza2 = null;
                }

                Integer idBinarioDestinazione1 = res.getInt(10);

                if (res.wasNull()) {
                    idBinarioDestinazione1 = null;
                }

                Integer idBinarioDestinazione2 = res.getInt(11);

                if (res.wasNull()) {
                    idBinarioDestinazione2 = null;
                }

                // Column indexes follow the SELECT order: 1 the arc, 2 and 3 the two compositions,
                // 4 to 7 the from and to passage types of each, 8 to 11 the nullable tracks read
                // above, 12 Distanziamento.
                headways.add(new Headway(res.getInt(1), res.getInt(2), res.getInt(3),
                        TipoPassaggio.valueOf(res.getString(4)), TipoPassaggio.valueOf(res.getString(5)),
                        TipoPassaggio.valueOf(res.getString(6)), TipoPassaggio.valueOf(res.getString(7)),
                        idBinarioProvenienza1, idBinarioProvenienza2, idBinarioDestinazione1, idBinarioDestinazione2,
                        res.getInt(12)));
            }

            pstmt.close();
        } catch (SQLException sqle) {
            sqle.printStackTrace();
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, sqle);
        }

        return headways;
    }

    /**
     * Replaces the scenario's headways with the given list. It deletes them, inserts every element
     * and commits, so a failure at any step rolls back and leaves the previous rows in place. The
     * exception is rethrown to the outer handler, which only logs it, so the caller is not told.
     */
    public void scriviHeadways(List<Headway> headways) {
        try {
            // Rows are sent every 1000 inserts, so the statement never holds more than that many
            // pending. For example, 2500 headways run batches of 1000, 1000 and a final 500.
            final int batchSize = 1000;
            int counter = 0;

            try {
                try (PreparedStatement pstmt = con.prepareStatement("INSERT INTO \"tblHeadway\" (\"IDArco\", \"IDComposizione1\", \"IDComposizione2\", "
                        + "\"DaTipoPassaggio1\", \"DaTipoPassaggio2\", \"ATipoPassaggio1\", "
                        + "\"ATipoPassaggio2\", \"IDBinarioProvenienza1\",  \"IDBinarioProvenienza2\", \"IDBinarioDestinazione1\", "
                        + "\"IDBinarioDestinazione2\", \"Distanziamento\")"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);")) {
                    // With autocommit off, the delete and all inserted batches become visible together at commit.
                    con.setAutoCommit(false);

                    // The delete runs inside the same transaction and before any insert, so an
                    // empty list commits with the scenario's headways simply removed.
                    PreparedStatement pstmtDelete = con.prepareStatement("DELETE FROM \"tblHeadway\" WHERE \"IDArco\" IN (SELECT \"IDArco\" FROM \"tblArco\" WHERE \"IDScenario\" = ?);");
                    pstmtDelete.setInt(1, idScenario);

                    pstmtDelete.executeUpdate();

                    for (Headway hdwy : headways) {
                        pstmt.setInt(1, hdwy.getIdArco());
                        pstmt.setInt(2, hdwy.getIdComposizione1());
                        pstmt.setInt(3, hdwy.getIdComposizione2());
                        pstmt.setString(4, hdwy.getDaTipoPassaggio1().toString());
                        pstmt.setString(5, hdwy.getDaTipoPassaggio2().toString());
                        pstmt.setString(6, hdwy.getATipoPassaggio1().toString());
                        pstmt.setString(7, hdwy.getATipoPassaggio2().toString());

                        // Null track ids are written as SQL NULL, matching the wasNull handling in
                        // leggiHeadways so that a write followed by a read gives the nulls back.
                        if (hdwy.getIdBinarioProvenienza1() == null) {
                            pstmt.setNull(8, java.sql.Types.INTEGER);
                        } else {
                            pstmt.setInt(8, hdwy.getIdBinarioProvenienza1());
                        }

                        if (hdwy.getIdBinarioProvenienza2() == null) {
                            pstmt.setNull(9, java.sql.Types.INTEGER);
                        } else {
                            pstmt.setInt(9, hdwy.getIdBinarioProvenienza2());
                        }

                        if (hdwy.getIdBinarioDestinazione1() == null) {
                            pstmt.setNull(10, java.sql.Types.INTEGER);
                        } else {
                            pstmt.setInt(10, hdwy.getIdBinarioDestinazione1());
                        }

                        if (hdwy.getIdBinarioDestinazione2() == null) {
                            pstmt.setNull(11, java.sql.Types.INTEGER);
                        } else {
                            pstmt.setInt(11, hdwy.getIdBinarioDestinazione2());
                        }

                        pstmt.setInt(12, hdwy.getDistanziamento());
                        pstmt.addBatch();

                        // counter holds the rows added since the last flush, not the running
                        // total, which is why it is reset after each batch.
                        if (++counter >= batchSize) {
                            pstmt.executeBatch();
                            counter = 0;
                        }
                    }

                    // Sends the remainder below 1000; skipped when the list is empty or its size
                    // is an exact multiple of 1000.
                    if (counter > 0) {
                        pstmt.executeBatch();
                    }
                    con.commit();
                }
            } catch (SQLException e) {
                con.rollback();
                throw e;
            } finally {
                // Runs after both commit and rollback, so later single-statement calls such as
                // rimuoviHeadways take effect without an explicit commit.
                con.setAutoCommit(true);
            }
        } catch (SQLException sqle) {
            sqle.printStackTrace();
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, sqle);
        }
    }

    /**
     * Deletes the scenario's headways in one statement with no explicit commit, so it relies on
     * the connection being in autocommit mode, as the write methods leave it.
     */
    public void rimuoviHeadways() {
        try {
            PreparedStatement pstmt = con.prepareStatement("DELETE FROM \"tblHeadway\" WHERE \"IDArco\" IN (SELECT \"IDArco\" FROM \"tblArco\" WHERE \"IDScenario\" = ?);");
            pstmt.setInt(1, idScenario);
            
            pstmt.executeUpdate();
        } catch (SQLException sqle) {
            sqle.printStackTrace();
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, sqle);
        }
    }

    /**
     * Builds one MRT per tblTDPMinimo row of the scenario's arcs. Columns 5 and 6 are the nullable
     * origin and destination tracks, and column 7 is the minimum time that
     * ExportFamiglieAutoTTThread compares against planned running times.
     */
    public List<MRT> leggiMRTs() {
        List<MRT> mrts = new ArrayList<>();

        try {
            PreparedStatement pstmt = con.prepareStatement("SELECT TM.\"IDArco\", TM.\"IDComposizione\", TM.\"DaTipoPassaggio\", TM.\"ATipoPassaggio\", TM.\"IDBinarioProvenienza\", TM.\"IDBinarioDestinazione\", TM.\"TDPMinimo\" FROM \"tblTDPMinimo\" TM JOIN \"tblArco\" TA ON TM.\"IDArco\" = TA.\"IDArco\" WHERE TA.\"IDScenario\" = ?;");
            pstmt.setInt(1, idScenario);

            ResultSet res = pstmt.executeQuery();
            while (res.next()) {
                Integer idBinarioProvenienza = res.getInt(5);

                if (res.wasNull()) {
                    idBinarioProvenienza = null;
                }

                Integer idBinarioDestinazione = res.getInt(6);

                if (res.wasNull()) {
                    idBinarioDestinazione = null;
                }

                mrts.add(new MRT(res.getInt(1), res.getInt(2), TipoPassaggio.valueOf(res.getString(3)),
                        TipoPassaggio.valueOf(res.getString(4)), idBinarioProvenienza, idBinarioDestinazione,
                        res.getInt(7)));
            }

            pstmt.close();
        } catch (SQLException sqle) {
            sqle.printStackTrace();
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, sqle);
        }

        return mrts;
    }

    /**
     * Same delete-then-batch-insert transaction as scriviHeadways, applied to tblTDPMinimo, so on
     * failure the previous minimum-time rows are kept by the rollback.
     */
    public void scriviMRTs(List<MRT> mrts) {
        try {
            final int batchSize = 1000;
            int counter = 0;

            try {
                try (PreparedStatement pstmt = con.prepareStatement("INSERT INTO \"tblTDPMinimo\" (\"IDArco\", \"IDComposizione\", \"DaTipoPassaggio\", \"ATipoPassaggio\", "
                        + "\"IDBinarioProvenienza\", "
                        + "\"IDBinarioDestinazione\", \"TDPMinimo\")"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?);")) {
                    con.setAutoCommit(false);

                    PreparedStatement pstmtDelete = con.prepareStatement("DELETE FROM \"tblTDPMinimo\" WHERE \"IDArco\" IN (SELECT \"IDArco\" FROM \"tblArco\" WHERE \"IDScenario\" = ?);");
                    pstmtDelete.setInt(1, idScenario);

                    pstmtDelete.executeUpdate();

                    for (MRT mrt : mrts) {
                        pstmt.setInt(1, mrt.getIdArco());
                        pstmt.setInt(2, mrt.getIdComposizione());
                        pstmt.setString(3, mrt.getDaTipoPassaggio().toString());
                        pstmt.setString(4, mrt.getATipoPassaggio().toString());
                        
                        // A null track is stored as SQL NULL; getMatchingMRT uses rows with both
                        // tracks null as the fallback when no track-specific row matches.
                        if (mrt.getIdBinarioProvenienza() == null) {
                            pstmt.setNull(5, java.sql.Types.INTEGER);
                        } else {
                            pstmt.setInt(5, mrt.getIdBinarioProvenienza());
                        }

                        if (mrt.getIdBinarioDestinazione() == null) {
                            pstmt.setNull(6, java.sql.Types.INTEGER);
                        } else {
                            pstmt.setInt(6, mrt.getIdBinarioDestinazione());
                        }

                        pstmt.setInt(7, mrt.getMrt());
                        pstmt.addBatch();

                        if (++counter >= batchSize) {
                            pstmt.executeBatch();
                            counter = 0;
                        }
                    }

                    if (counter > 0) {
                        pstmt.executeBatch();
                    }
                    pstmt.executeBatch();
                    con.commit();
                }
            } catch (SQLException e) {
                con.rollback();
                throw e;
            } finally {
                con.setAutoCommit(true);
            }
        } catch (SQLException sqle) {
            sqle.printStackTrace();
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, sqle);
        }
    }

    /**
     * Single delete of the scenario's minimum-time rows, relying on autocommit like
     * rimuoviHeadways.
     */
    public void rimuoviMRTs() {
        try {
            PreparedStatement pstmt = con.prepareStatement("DELETE FROM \"tblTDPMinimo\" WHERE \"IDArco\" IN (SELECT \"IDArco\" FROM \"tblArco\" WHERE \"IDScenario\" = ?);");
            pstmt.setInt(1, idScenario);
            
            pstmt.executeUpdate();
        } catch (SQLException sqle) {
            sqle.printStackTrace();
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, sqle);
        }
    }
    
    /**
     * Groups penalisation rows by location. The first row seen for a location creates a
     * StationTrackPenalisations around io's data for that location id, and every row then sets
     * that location's penalty for its train category. Each lookup scans the list built so far, so
     * the work grows with locations times rows.
     */
    public List<StationTrackPenalisations> leggiPenalisations(InterfacciaOrario io) {
        List<StationTrackPenalisations> penalisations = new ArrayList<>();
        
        try {
            PreparedStatement pstmt = con.prepareStatement("SELECT TP.\"IDLocalita\", TP.\"IDCategoriaTreno\", TP.\"Penalizzazione\" FROM \"tblPenalizzazioneBinarioAlternativo\" TP JOIN \"tblLocalita\" TL ON TP.\"IDLocalita\" = TL.\"IDLocalita\" WHERE TL.\"IDScenario\" = ?;");
            pstmt.setInt(1, idScenario);
            
            ResultSet res = pstmt.executeQuery();
            while (res.next()) {
                int idLocalita = res.getInt(1);
                int idCategoriaTreno = res.getInt(2);
                int penalizzazione = res.getInt(3);
                
                // For example, rows (5, 1, 10) and (5, 2, 20) give one entry for location 5 with
                // penalty 10 for category 1 and 20 for category 2. A repeated location and
                // category pair is passed to setCategoryPenalisation again.
                Optional<StationTrackPenalisations> stp = penalisations.stream().filter((p) -> (p.getDatiLocalita().idLocalita == idLocalita)).findFirst();
                
                if (!stp.isPresent()) {
                    // The location object comes from the infrastructure map of io by id.
                    StationTrackPenalisations newStp = new StationTrackPenalisations(io.getInfrastruttura().mapLocalita().get(idLocalita));
                    penalisations.add(newStp);
                    stp = Optional.of(newStp);
                }
                
                stp.get().setCategoryPenalisation(idCategoriaTreno, penalizzazione);
            }
            
            pstmt.close();
        } catch (SQLException sqle) {
            sqle.printStackTrace();
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, sqle);
        }
        
        return penalisations;
    }
    
    /**
     * Writes one row per location and defined-category pair, after deleting the scenario's rows in
     * the same transaction. The batch counter spans both loops, so flushes fall every 1000 rows
     * regardless of where one location ends.
     */
    public void scriviPenalisations(List<StationTrackPenalisations> penalisations) {
        try {
            final int batchSize = 1000;
            int counter = 0;

            try {
                try (PreparedStatement pstmt = con.prepareStatement("INSERT INTO \"tblPenalizzazioneBinarioAlternativo\" (\"IDLocalita\", \"IDCategoriaTreno\","
                        + " \"Penalizzazione\")"
                        + " VALUES (?, ?, ?);")) {
                    con.setAutoCommit(false);

                    // Scoped through tblLocalita, unlike the headway and minimum-time deletes,
                    // which go through tblArco.
                    PreparedStatement pstmtDelete = con.prepareStatement("DELETE FROM \"tblPenalizzazioneBinarioAlternativo\" WHERE \"IDLocalita\" IN (SELECT \"IDLocalita\" FROM \"tblLocalita\" WHERE \"IDScenario\" = ?);");
                    pstmtDelete.setInt(1, idScenario);

                    pstmtDelete.executeUpdate();

                    for (StationTrackPenalisations stp : penalisations) {
                        for (int idCategoria : stp.getDefinedCategoryIds()) {
                            pstmt.setInt(1, stp.getDatiLocalita().idLocalita);
                            pstmt.setInt(2, idCategoria);
                            pstmt.setInt(3, stp.getPenalisationByCategory(idCategoria));

                            pstmt.addBatch();

                            if (++counter >= batchSize) {
                                pstmt.executeBatch();
                                counter = 0;
                            }
                        }
                    }

                    if (counter > 0) {
                        pstmt.executeBatch();
                    }
                    pstmt.executeBatch();
                    con.commit();
                }
            } catch (SQLException e) {
                con.rollback();
                throw e;
            } finally {
                con.setAutoCommit(true);
            }
        } catch (SQLException sqle) {
            sqle.printStackTrace();
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, sqle);
        }
    }
    
    /**
     * Single delete of the scenario's penalisation rows, relying on autocommit like the other
     * removal methods.
     */
    public void rimuoviPenalisations() {
        try {
            PreparedStatement pstmt = con.prepareStatement("DELETE FROM \"tblPenalizzazioneBinarioAlternativo\" WHERE \"IDLocalita\" IN (SELECT \"IDLocalita\" FROM \"tblLocalita\" WHERE \"IDScenario\" = ?);");
            pstmt.setInt(1, idScenario);
            
            pstmt.executeUpdate();
        } catch (SQLException sqle) {
            sqle.printStackTrace();
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, sqle);
        }
    }
}
