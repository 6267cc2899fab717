/*
 * Switches a PostgreSQL database between two forms of tblLineaProgressive, each switch running in
 * one transaction. rimuoviPuntiIntermedi keeps the original table as tblLineaProgressive31Backup
 * and rebuilds the live table with only arc-start change points. ripristinaPuntiIntermediDaBackup
 * copies the backup rows back and then drops the backup. Whether the backup table exists decides
 * which call may run: removal refuses when it exists, and restore refuses when it does not. Both
 * methods group rows per line in ProgressiveLinea objects before writing, and both return false
 * after rolling back on that refusal or on any SQLException.
 */
package com.cymelia.db.cambiProgressivaInLinea;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CambiProgressivaDBConnector {

    private Connection con;

    /**
     * Auto-commit mode saved by iniziaTransazione and put back by terminaTransazione or rollback.
     * Each public method overwrites it on entry, so one instance should serve one call at a time.
     */
    private boolean wasAutoCommit;

    /**
     * The connection is used as given and is never closed here. Its auto-commit setting is changed
     * only for the length of a call.
     */
    public CambiProgressivaDBConnector(Connection con) {
        this.con = con;
    }

    /**
     * Returns false with no changes when the backup table already exists, so the removal can run
     * once until a restore. Returns true after the rename, rebuild and inserts have committed.
     */
    public boolean rimuoviPuntiIntermedi() {
        Map<Integer, ProgressiveLinea> mapLinee = new HashMap<>();
        Map<Integer, Integer> mapMaxProgressive = new HashMap<>();

        try {
            iniziaTransazione();

            // verifica se backup esiste già
            Statement stmt = con.createStatement();
            // The name is compared exactly, mixed case included, because the RENAME below quotes
            // it and so keeps its case.
            ResultSet res = stmt.executeQuery("SELECT EXISTS (SELECT 1 FROM pg_tables WHERE tablename = 'tblLineaProgressive31Backup');");
            res.next();
            boolean exists = res.getBoolean(1);
            res.close();
            stmt.close();

            if (exists) {
                // Rolling back instead of committing also puts back the saved auto-commit mode
                // before the early return.
                rollback();
                return false;
            }

            // max progressiva (con arco)
            stmt = con.createStatement();
            // Highest arc Progressiva per line. Each line read below is joined to tblArco, so its
            // key is always present here and the get() in the loop never unboxes null.
            res = stmt.executeQuery("SELECT \"IDLinea\", MAX(\"Progressiva\") FROM \"tblArco\" GROUP BY \"IDLinea\"");
            while (res.next()) {
                int idLinea = res.getInt(1);
                int maxProg = res.getInt(2);
                mapMaxProgressive.put(idLinea, maxProg);
            }
            res.close();
            stmt.close();

            // recupero la tabella dei punti intermedi
            stmt = con.createStatement();
            // Only change points on arcs with UsoArco 'DN' are read, together with that arc's
            // Lunghezza. Ordering by line and then arc progressiva matters because
            // getListPuntiPulita compares each point with the one before it. Rows on other arcs
            // are not rewritten and survive only in the backup.
            res = stmt.executeQuery("SELECT TLP.\"IDLinea\", TLP.\"ProgressivaArco\", TLP.\"PuntoCambioProgressiva\", TLP.\"NuovaProgressiva\", TA.\"Lunghezza\", TLP.\"Direzione\" "
                    // select tutti
                    + "FROM \"tblLineaProgressive\" TLP "

                    // select joins with tblArco
                    + "JOIN \"tblArco\" TA ON TLP.\"IDLinea\" = TA.\"IDLinea\" AND TA.\"Progressiva\" = TLP.\"ProgressivaArco\" "
                    + "WHERE TA.\"UsoArco\" = 'DN' "
                    // tutti ordinati
                    + "ORDER BY TLP.\"IDLinea\", TA.\"Progressiva\";");

            while (res.next()) {
                int idLinea = res.getInt(1);
                int progArco = res.getInt(2);
                int puntoCambioProg = res.getInt(3);
                int nuovaProg = res.getInt(4);
                int lunghezza = res.getInt(5);
                // Any Direzione other than 'N' counts as inverse and is written back as 'I'.
                boolean isDirezioneNormale = res.getString(6).equals("N");

                PuntoCambioProgressiva pcp = new PuntoCambioProgressiva(progArco, puntoCambioProg, nuovaProg, lunghezza, isDirezioneNormale);

                if (!mapLinee.containsKey(idLinea)) {
                    mapLinee.put(idLinea, new ProgressiveLinea(idLinea, mapMaxProgressive.get(idLinea)));
                }
                mapLinee.get(idLinea).addPuntoCambioProgressiva(pcp);
            }
            res.close();
            stmt.close();

            // ********************** modifica schema tabelle  *********
            // 1. rinomina tabella corrente
            stmt = con.createStatement();
            // PostgreSQL runs these DDL statements inside the open transaction, so a later failure
            // in this method also undoes the rename, the constraint changes and the CREATE TABLE.
            stmt.executeUpdate("ALTER TABLE \"tblLineaProgressive\" RENAME TO \"tblLineaProgressive31Backup\";");
            stmt.close();

            // 2. rinomina PK tabella corrente
            stmt = con.createStatement();
            // The primary-key index keeps its old name after a table rename. Without this step,
            // the CREATE TABLE below would clash on tblLineaProgressive_pkey.
            stmt.executeUpdate("ALTER TABLE \"tblLineaProgressive31Backup\" RENAME CONSTRAINT \"tblLineaProgressive_pkey\" TO \"tblLineaProgressive31Backup_pkey\";");
            stmt.close();

            // 3. drop FK esistente
            stmt = con.createStatement();
            // Leaves the backup with no reference to tblLinea. The new table then declares a
            // foreign key with this same name.
            stmt.executeUpdate("ALTER TABLE \"tblLineaProgressive31Backup\" DROP CONSTRAINT \"tblLineaProgressive_IDLinea_fkey\";");
            stmt.close();

            // 4. create table
            stmt = con.createStatement();
            // PuntoCambioProgressiva is part of the key, so several points on one arc can coexist.
            // Rows restored later must fit this key and reference existing lines.
            stmt.executeUpdate("CREATE TABLE \"tblLineaProgressive\" ("
                    + "  \"IDLinea\" integer NOT NULL, "
                    + "  \"ProgressivaArco\" integer NOT NULL, "
                    + "  \"PuntoCambioProgressiva\" integer NOT NULL, "
                    + "  \"NuovaProgressiva\" integer NOT NULL, "
                    + "  \"Direzione\" character(1) NOT NULL, "
                    + "  CONSTRAINT \"tblLineaProgressive_pkey\" PRIMARY KEY (\"IDLinea\", \"ProgressivaArco\", \"PuntoCambioProgressiva\"), "
                    + "  CONSTRAINT \"tblLineaProgressive_IDLinea_fkey\" FOREIGN KEY (\"IDLinea\") "
                    + "      REFERENCES public.\"tblLinea\" (\"IDLinea\") MATCH SIMPLE "
                    + "      ON UPDATE NO ACTION ON DELETE NO ACTION) "
                    + "WITH (OIDS=FALSE);");
            stmt.close();

            // ********************** fine modifica schema tabelle  **********************
            // ************************* insert dei dati ********************************
            PreparedStatement pstmt = con.prepareStatement("INSERT INTO \"tblLineaProgressive\" (\"IDLinea\", \"ProgressivaArco\", \"PuntoCambioProgressiva\", \"NuovaProgressiva\", \"Direzione\") VALUES (?, ?, ?, ?, ?);");

            for (Integer idLinea : mapLinee.keySet()) {
                pstmt.setInt(1, idLinea);

                // getListPuntiPulita keeps points whose PuntoCambioProgressiva is 0 and drops the
                // others. When an arc's last point is non-zero, it adds a point at the next arc
                // with offset 0 and NuovaProgressiva = Lunghezza + NuovaProgressiva -
                // PuntoCambioProgressiva. For example, a line ending with arc 1, point 30, new
                // value 785 and length 40 gains arc 2, point 0, new value 795.
                for (PuntoCambioProgressiva pcp : mapLinee.get(idLinea).getListPuntiPulita()) {
                    pstmt.setInt(2, pcp.getProgressiva());
                    pstmt.setInt(3, pcp.getPuntoCambioProgressiva());
                    pstmt.setInt(4, pcp.getNuovaProgressiva());
                    pstmt.setString(5, pcp.isDirezioneNormale() ? "N" : "I");
                    pstmt.executeUpdate();
                }
            }
            pstmt.close();

            terminaTransazione();
            return true;
        } catch (SQLException ex) {
            // Any failure, including one from the DDL, ends in a rollback, so neither table is
            // left half-renamed or half-filled.
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            try {
                rollback();
            } catch (SQLException ex1) {
                Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex1);
            }
            return false;
        }
    }

    /**
     * Se la funzione {@link #rimuoviPuntiIntermedi()} è stata chiamata in
     * precedenza, questa funzione ripristina lo stato iniziale di
     * "tblLineaProgressive" copiando la tabella di backup
     * "tblLineaProgressive31Backup" e cancellando successivamente
     * quest'ultima. Altrimenti non fa niente.
     *
     * @return true se il backup è stato ripristinato, false altrimenti
     */
    public boolean ripristinaPuntiIntermediDaBackup() {
        Map<Integer, ProgressiveLinea> mapLinee = new HashMap<>();

        try {
            iniziaTransazione();

            // verifica se backup esiste (altrimenti non ha senso procedere)
            Statement stmt = con.createStatement();
            ResultSet res = stmt.executeQuery("SELECT EXISTS (SELECT 1 FROM pg_tables WHERE tablename = 'tblLineaProgressive31Backup');");
            res.next();
            boolean exists = res.getBoolean(1);
            res.close();
            stmt.close();

            if (!exists) {
                rollback();
                return false;
            }

            // recupero la tabella di backup
            stmt = con.createStatement();
            // All backup rows are read with no UsoArco filter, so rows that the removal did not
            // rewrite come back too. Ordering by line alone is enough because rows are copied as
            // they are.
            res = stmt.executeQuery("SELECT TLP.\"IDLinea\", TLP.\"ProgressivaArco\", TLP.\"PuntoCambioProgressiva\", TLP.\"NuovaProgressiva\", TLP.\"Direzione\" "
                    // select tutti
                    + "FROM \"tblLineaProgressive31Backup\" TLP "
                    // tutti ordinati
                    + "ORDER BY TLP.\"IDLinea\";");

            // nell'input del costruttore inserisco -1, tanto non mi serve
            while (res.next()) {
                int idLinea = res.getInt(1);
                int progArco = res.getInt(2);
                int puntoCambioProg = res.getInt(3);
                int nuovaProg = res.getInt(4);
                boolean isDirezioneNormale = res.getString(5).equals("N");

                PuntoCambioProgressiva pcp = new PuntoCambioProgressiva(progArco, puntoCambioProg, nuovaProg, -1, isDirezioneNormale);

                if (!mapLinee.containsKey(idLinea)) {
                    mapLinee.put(idLinea, new ProgressiveLinea(idLinea, -1));
                }
                mapLinee.get(idLinea).addPuntoCambioProgressiva(pcp);
            }
            res.close();
            stmt.close();

            // cancello tabella tblLineaProgressive
            stmt = con.createStatement();
            // The table is emptied instead of dropped, so it keeps the key and foreign key created
            // by rimuoviPuntiIntermedi.
            stmt.executeUpdate("DELETE FROM \"tblLineaProgressive\";");
            stmt.close();

            // insert
            PreparedStatement pstmt = con.prepareStatement("INSERT INTO \"tblLineaProgressive\" (\"IDLinea\", \"ProgressivaArco\", \"PuntoCambioProgressiva\", \"NuovaProgressiva\", \"Direzione\") VALUES (?, ?, ?, ?, ?);");

            for (Integer idLinea : mapLinee.keySet()) {
                pstmt.setInt(1, idLinea);

                // getListPunti returns the rows exactly as read, with no cleaning, so the backup
                // contents return one to one.
                for (PuntoCambioProgressiva pcp : mapLinee.get(idLinea).getListPunti()) {
                    pstmt.setInt(2, pcp.getProgressiva());
                    pstmt.setInt(3, pcp.getPuntoCambioProgressiva());
                    pstmt.setInt(4, pcp.getNuovaProgressiva());
                    pstmt.setString(5, pcp.isDirezioneNormale() ? "N" : "I");
                    pstmt.executeUpdate();
                }
            }
            pstmt.close();

            // cancello tabella tblLineaProgressive31Backup
            stmt = con.createStatement();
            // The backup is dropped last, in the same transaction. rimuoviPuntiIntermedi becomes
            // possible again only if everything before this commits.
            stmt.executeUpdate("DROP TABLE \"tblLineaProgressive31Backup\";");
            stmt.close();

            terminaTransazione();
            return true;
        } catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            try {
                rollback();
            } catch (SQLException ex1) {
                Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex1);
            }
            return false;
        }
    }

    /**
     * Must run first in each public method, because terminaTransazione and rollback put back
     * whatever mode it saved.
     */
    private void iniziaTransazione() throws SQLException {
        wasAutoCommit = con.getAutoCommit();
        con.setAutoCommit(false);
    }

    private void terminaTransazione() throws SQLException {
        con.commit();
        con.setAutoCommit(wasAutoCommit);
    }

    /**
     * Used both for the early refusals and in the catch blocks. If con.rollback() throws, the
     * saved mode is not put back.
     */
    private void rollback() throws SQLException {
        con.rollback();
        con.setAutoCommit(wasAutoCommit);
    }

}
