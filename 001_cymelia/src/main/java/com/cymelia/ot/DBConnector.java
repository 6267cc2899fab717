/*
 * Reads and writes one scenario's railway simulation data over a single JDBC connection: paths
 * between tracks, manoeuvre paths, tallies of train deviations, and simulation files and areas
 * with their locations and polygon vertices. Scenario-wide queries and new files and areas are
 * scoped by the idScenario given at construction. Writes to files and areas must run between
 * startEditingSimulazione, which switches autocommit off, and completeEditingSimulazione, which
 * commits; without an open edit those methods return false. When one of them hits an SQL error it
 * rolls back the whole open transaction and turns autocommit back on. The path and deviation
 * methods run under whatever autocommit state the connection currently has, and they only log
 * their errors.
 */
package com.cymelia.ot;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBConnector {
    /**
     * The one connection every method uses; its autocommit mode is switched off and on by the
     * editing methods, so it is shared state across all calls on this object.
     */
    private Connection con;
    /**
     * Filters the scenario-wide reads and deletes and is written as IDScenario on every inserted
     * file and area row.
     */
    private int idScenario;
    
    /**
     * True from startEditingSimulazione until completeEditingSimulazione; the file and area write
     * methods check it and return false while it is false.
     */
    private boolean editingSimulazione = false;

    public DBConnector (Connection con, int idScenario){
        this.con = con;
        this.idScenario = idScenario;
    }
    
    /**
     * Opens an edit transaction. If an edit is already open, its uncommitted changes are rolled
     * back first, so a second call discards earlier pending work and starts over. If that rollback
     * throws, the method returns with the flag still true and autocommit untouched. The flag is
     * set before autocommit is disabled, so it stays true even if setAutoCommit throws.
     */
    void startEditingSimulazione() {
        if (editingSimulazione) {
            try {
                con.rollback();
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
        editingSimulazione = true;
        try {
            con.setAutoCommit(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Commits and restores autocommit only when an edit is open. Otherwise it does nothing. A
     * failed commit is rolled back and reported as false.
     */
    boolean completeEditingSimulazione() {
        if (editingSimulazione) {
            // The flag is cleared before committing, so the edit counts as closed whether the
            // commit succeeds or is rolled back below.
            editingSimulazione = false;
            try {
                con.commit();
                con.setAutoCommit(true);
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    con.rollback();
                    con.setAutoCommit(true);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
                return false;
            }
        }
        return true;
    }
        
    /**
     * Removes every path and manoeuvre path tied to one simulation file. It does not check
     * editingSimulazione, so under autocommit each DELETE commits on its own. If the first DELETE
     * throws, the second is skipped and the error is only logged.
     */
    protected void eliminaPathFileSimulazione(int idFileSimulazione) {
        try {
            PreparedStatement pstmt = con.prepareStatement("DELETE FROM \"tblPath\" WHERE \"IDFileSimulazione\"=?;");
            pstmt.setInt(1, idFileSimulazione);
            pstmt.executeUpdate();
            pstmt.close();
            
            pstmt = con.prepareStatement("DELETE FROM \"tblPathManovra\" WHERE \"IDFileSimulazione\"=?;");
            pstmt.setInt(1, idFileSimulazione);
            pstmt.executeUpdate();
            pstmt.close();
        } catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        }
    }

    /**
     * True only when a path row matches both the file id and the name. An SQL error is logged and
     * yields false, the same answer as "not found".
     */
    protected boolean verificaEsistenzaPath(Integer idFileSimulazione, String name) {
        boolean esistente = false;
        try {
            PreparedStatement pstmt = con.prepareStatement("SELECT * FROM \"tblPath\" WHERE (\"IDFileSimulazione\"=? AND \"Name\"=?);");
            pstmt.setInt(1, idFileSimulazione);
            pstmt.setString(2, name);
            ResultSet set = pstmt.executeQuery();
            if (set.next()) esistente = true;
            set.close();
            pstmt.close();
        } catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        }
        
        return esistente;
    }

    /**
     * Inserts one path row. Returns 0 on success, 1 when the driver reports SQLState 23505 (unique
     * violation), and -1 for any other SQL error. It does not check editingSimulazione, so it
     * joins an open edit if there is one and otherwise commits immediately.
     */
    protected int aggiungiPath(String name, int idFileSimulazione, String id, int idBinarioStart, int idBinarioStop, Integer idArco, int priority) {
        try {
            PreparedStatement pstmt = con.prepareStatement("INSERT INTO \"tblPath\"(\"Name\", \"IDOT\", \"IDFileSimulazione\", \"IDBinarioStart\", \"IDBinarioStop\", \"IDArco\", \"Priorita\") VALUES (?, ?, ?, ?, ?, ?, ?);");
            pstmt.setString(1, name);
            pstmt.setString(2, id);
            pstmt.setInt(3, idFileSimulazione);
            pstmt.setInt(4, idBinarioStart);
            pstmt.setInt(5, idBinarioStop);
            // A null arc is stored as SQL NULL. The readers below use getInt, which turns NULL
            // into 0, so such a path comes back with idArcoStart 0.
            if (idArco == null) {
                pstmt.setNull(6, Types.INTEGER);
            } else {
                pstmt.setInt(6, idArco);
            }
            pstmt.setInt(7, priority);
            pstmt.executeUpdate();
            pstmt.close();
        } catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex); 
            if (ex.getSQLState().equals("23505")) return 1; // record duplicato
            return -1; // errore
        }
        return 0;
    }
    
    /**
     * Inserts one manoeuvre path row with the same 0 / 1 / -1 return codes as aggiungiPath.
     * daDeposito is stored as the boolean DaDeposito column.
     */
    protected int aggiungiPathDeposito(int idLocalita, int idLocalitaDeposito, int idBinario, int priority, boolean daDeposito, String name, String id, int idFileSimulazione) {
        try {
            PreparedStatement pstmt = con.prepareStatement("INSERT INTO \"tblPathManovra\"(\"IDLocalita\", \"IDLocalitaDeposito\", \"IDBinario\", \"Priorita\", \"DaDeposito\", \"Name\", \"IDOT\", \"IDFileSimulazione\") VALUES (?, ?, ?, ?, ?, ?, ?, ?);");
            pstmt.setInt(1, idLocalita);
            pstmt.setInt(2, idLocalitaDeposito);
            pstmt.setInt(3, idBinario);
            pstmt.setInt(4, priority);
            pstmt.setBoolean(5, daDeposito);
            pstmt.setString(6, name);
            pstmt.setString(7, id);
            pstmt.setInt(8, idFileSimulazione);
            pstmt.executeUpdate();
            pstmt.close();
        } catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            if (ex.getSQLState().equals("23505")) return 1; // record duplicato
            return -1; // errore
        }
        return 0;
    }

    /**
     * Clears paths for the whole scenario. The two tables are matched by different keys: tblPath
     * rows by their file belonging to the scenario, tblPathManovra rows by their IDLocalita
     * belonging to the scenario. A failure in the first DELETE skips the second.
     */
    protected void eliminaPathScenario() {
        try {
            PreparedStatement pstmt = con.prepareStatement("DELETE FROM \"tblPath\" WHERE \"IDFileSimulazione\" IN (SELECT \"IDFileSimulazione\" FROM \"tblFileSimulazione\" WHERE \"IDScenario\"=?);");
            pstmt.setInt(1, idScenario);
            pstmt.executeUpdate();
            pstmt.close();
            
            pstmt = con.prepareStatement("DELETE FROM \"tblPathManovra\" WHERE \"IDLocalita\" IN (SELECT \"IDLocalita\" FROM \"tblLocalita\" WHERE \"IDScenario\"=?);");
            pstmt.setInt(1, idScenario);
            pstmt.executeUpdate();
            pstmt.close();
        } catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Lists paths from one start track to one stop track, joined with their file to get its
     * Descrizione, in ascending Priorita order. Returns an empty list when nothing matches and
     * null on an SQL error, so callers must tell the two apart.
     */
    protected LinkedList<Path> leggiPathDaBinariStazione(int idBinarioStart, int idBinarioStop) {
        try {
            LinkedList<Path> pathList = new LinkedList<>();
            
            PreparedStatement pstmt = con.prepareStatement("SELECT * FROM \"tblPath\" JOIN \"tblFileSimulazione\" ON (\"tblPath\".\"IDFileSimulazione\" = \"tblFileSimulazione\".\"IDFileSimulazione\") WHERE (\"IDBinarioStart\"=? AND \"IDBinarioStop\"=?) ORDER BY \"Priorita\";");
            pstmt.setInt(1, idBinarioStart);
            pstmt.setInt(2, idBinarioStop);
            ResultSet res = pstmt.executeQuery();
            while (res.next()) {
                Path path = new Path();
                path.idPath = res.getInt("IDPath");
                path.name = res.getString("Name");
                path.idOT = res.getString("IDOT");
                path.idBinarioStart = res.getInt("IDBinarioStart");
                // The IDArco column fills idArcoStart; SQL NULL arrives here as 0.
                path.idArcoStart = res.getInt("IDArco");
                path.idBinarioStop = res.getInt("IDBinarioStop");
                path.idFileSimulazione = res.getInt("IDFileSimulazione");
                path.fileSimulazione = res.getString("Descrizione");
                path.priorita = res.getInt("Priorita");
                pathList.add(path);
            }
            res.close();
            pstmt.close();
            return pathList;
            
        } catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        }
        return null;
    }

    /**
     * Same as leggiPathDaBinariStazione, but any start track in the first set may pair with any
     * stop track in the second. If either set is empty, the method returns an empty list without
     * querying. On an SQL error it returns null.
     */
    protected LinkedList<Path> leggiPathDaLocalita(Set<Integer> setBinariStart, Set<Integer> setBinariStop) {
        LinkedList<Path> pathList = new LinkedList<>();
        
        if (setBinariStart.isEmpty() || setBinariStop.isEmpty()) return pathList;
        
        try {
            Statement stmt = con.createStatement();
            // Set.toString renders the set as a bracketed list, so for {3, 7} the clause reads
            // IDBinarioStart=ANY(ARRAY[[3, 7]]). ANY compares against every element of the array,
            // so a row matches if its id is 3 or 7.
            String query = "SELECT \"IDPath\", \"Name\", \"IDOT\", \"tblPath\".\"IDFileSimulazione\", \"IDBinarioStart\", \"IDBinarioStop\", \"IDArco\", \"Descrizione\", \"Priorita\" FROM \"tblPath\" JOIN \"tblFileSimulazione\" ON (\"tblPath\".\"IDFileSimulazione\" = \"tblFileSimulazione\".\"IDFileSimulazione\") WHERE (\"IDBinarioStart\"=ANY(ARRAY["+setBinariStart.toString()+"]) AND \"IDBinarioStop\"=ANY(ARRAY["+setBinariStop.toString()+"])) ORDER BY \"Priorita\";";
            ResultSet res = stmt.executeQuery(query);
            while (res.next()) {
                Path path = new Path();
                path.idPath = res.getInt("IDPath");
                path.name = res.getString("Name");
                path.idOT = res.getString("IDOT");
                path.idBinarioStart = res.getInt("IDBinarioStart");
                path.idArcoStart = res.getInt("IDArco");
                path.idBinarioStop = res.getInt("IDBinarioStop");
                path.idFileSimulazione = res.getInt("IDFileSimulazione");
                path.fileSimulazione = res.getString("Descrizione");
                path.priorita = res.getInt("Priorita");
                pathList.add(path);
            }
            res.close();
            stmt.close();
            
        } catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            return null;
        }
        
        return pathList;
    }
    
    /**
     * Builds a histogram of one train's deviations at one passage. The key is the deviation
     * rounded to a multiple of arrotondamento, and the value is how many days had it. tipoQuery
     * picks the measure: 1 is DifferenzaPartenza, 2 is DifferenzaArrivo, 3 is their difference.
     * Rows are fetched for days giornoInizio to giornoFine inclusive, but only days in giornate
     * are counted. A non-positive arrotondamento returns null before any division. An SQL error
     * returns the map as filled so far.
     */
    protected Map<Double, Integer> leggiCircolato(int idTreno, int passaggio, int tipoQuery, int giornoInizio, int giornoFine, Set<Integer> giornate, int arrotondamento) {
        if (arrotondamento <= 0) return null;
        
        Map<Double, Integer> risultato = new HashMap<>();
        try {
            String query1 = "SELECT \"DifferenzaPartenza\", \"Giornata\" FROM \"tblCircolato\" WHERE \"IDTreno\" = ? AND \"Passaggio\" = ? AND \"Giornata\">=? AND \"Giornata\"<=?;";
            String query2 = "SELECT \"DifferenzaArrivo\", \"Giornata\" FROM \"tblCircolato\" WHERE \"IDTreno\" = ? AND \"Passaggio\" = ? AND \"Giornata\">=? AND \"Giornata\"<=?;";
            String query3 = "SELECT \"DifferenzaPartenza\"-\"DifferenzaArrivo\", \"Giornata\" FROM \"tblCircolato\" WHERE \"IDTreno\" = ? AND \"Passaggio\" = ? AND \"Giornata\">=? AND \"Giornata\"<=?;";
            PreparedStatement pstmt;
            switch (tipoQuery) {
                case 1:
                    pstmt = con.prepareStatement(query1);
                    break;
                case 2:
                    pstmt = con.prepareStatement(query2);
                    break;
                case 3:
                    pstmt = con.prepareStatement(query3);
                    break;
                default:
                    pstmt = null;
                    break;
            }
            pstmt.setInt(1, idTreno);
            pstmt.setInt(2, passaggio);
            pstmt.setInt(3, giornoInizio);
            pstmt.setInt(4, giornoFine);
            ResultSet res = pstmt.executeQuery();
            while (res.next()) {
                // getInt turns NULL into 0, so wasNull is what skips rows with no value. For type
                // 3, a NULL in either column makes the difference NULL and skips the row.
                Double deviazione = new Double(res.getInt(1));
                if (!res.wasNull()) {
                    // Rounds to the nearest multiple using round-half-even. With arrotondamento 2,
                    // a value of 5 gives 2.5, which becomes 2 and then 4.0; a value of 7 gives
                    // 3.5, which becomes 4 and then 8.0. With arrotondamento 5, a value of 7 gives
                    // 1.4, which becomes 1 and then 5.0.
                    deviazione = Math.rint(deviazione/arrotondamento)*arrotondamento;
                    int giornata = res.getInt(2);
                    
                    if (giornate.contains(giornata)) {
                        // Counts by Double key, so values that round alike share one entry. With
                        // arrotondamento 5, deviations 4 and 7 on two counted days both map to
                        // 5.0, giving {5.0=2}.
                        Integer occorrenze = risultato.remove(deviazione);
                        if (occorrenze == null) {
                            occorrenze = new Integer(1);
                            risultato.put(deviazione, occorrenze);
                        } else {
                            occorrenze++;
                            risultato.put(deviazione, occorrenze);
                        }
                    }
                }
            }
            res.close();
            pstmt.close();
        } catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        }
        
        return risultato;
    }

    /**
     * Lists one location's manoeuvre paths, joined with their file for its Descrizione, in
     * ascending Priorita order. Columns are read by position, so the getInt and getString indexes
     * must follow the SELECT list. Returns null on an SQL error.
     */
    protected List<PathManovra> leggiPathManovre(int idLocalita) {
        List<PathManovra> listaPathManovra = new LinkedList<>();
        try {
            PreparedStatement pstmt = con.prepareStatement("SELECT \"IDLocalita\", \"IDLocalitaDeposito\", \"IDBinario\", \"Priorita\", \"DaDeposito\", \"Name\", \"IDOT\", \"tblFileSimulazione\".\"IDFileSimulazione\", \"Descrizione\" FROM \"tblPathManovra\" JOIN \"tblFileSimulazione\" ON (\"tblPathManovra\".\"IDFileSimulazione\" = \"tblFileSimulazione\".\"IDFileSimulazione\") WHERE \"IDLocalita\"=? ORDER BY \"Priorita\";");
            pstmt.setInt(1, idLocalita);
            ResultSet res = pstmt.executeQuery();
            PathManovra path = null;
            while (res.next()) {
                path = new PathManovra();
                path.idDeposito = res.getInt(2);
                path.idBinarioStazione = res.getInt(3);
                path.priorita = res.getInt(4);
                path.daDeposito = res.getBoolean(5);
                path.name = res.getString(6);
                path.idOT = res.getString(7);
                path.idFileSimulazione = res.getInt(8);
                path.fileSimulazione = res.getString(9);
                
                listaPathManovra.add(path);
            }
            res.close();
            pstmt.close();
            return listaPathManovra;
        } catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        }
        return null;
    }
    
    /**
     * Loads the scenario's simulation files keyed by IDFileSimulazione, in three passes over one
     * Statement: the file rows, then their locations, then their polygon vertices. The second and
     * third passes are filtered by the same scenario, so each id they return was put in the map by
     * the first pass. An SQL error is logged and the map is returned partly filled.
     */
    protected Map<Integer, FileSimulazione> mapFileSimulazione() {
        Map<Integer, FileSimulazione> ret = new HashMap<>();
        try {
            Statement stmt = con.createStatement();
            ResultSet res = stmt.executeQuery("SELECT * FROM \"tblFileSimulazione\" WHERE \"IDScenario\"="+idScenario+";");
            while (res.next()) {
                FileSimulazione zSim = new FileSimulazione();
                zSim.descrizione = res.getString("Descrizione");
                zSim.idFile = res.getInt("IDFileSimulazione");
                ret.put(zSim.idFile, zSim);
            }
            res.close();
            res = stmt.executeQuery("SELECT \"IDLocalita\", \"tblLocalitaFileSimulazione\".\"IDFileSimulazione\" FROM \"tblLocalitaFileSimulazione\" JOIN \"tblFileSimulazione\" ON (\"tblLocalitaFileSimulazione\".\"IDFileSimulazione\"=\"tblFileSimulazione\".\"IDFileSimulazione\") WHERE \"IDScenario\"="+idScenario+";");
            while (res.next()) {
                FileSimulazione zSim = ret.get(res.getInt(2));
                zSim.localitaComprese.add(res.getInt(1));
            }
            res.close();
            res = stmt.executeQuery("SELECT \"Progressivo\", \"tblPoligonoFileSimulazione\".\"IDFileSimulazione\", \"Latitudine\", \"Longitudine\" FROM \"tblPoligonoFileSimulazione\" JOIN \"tblFileSimulazione\" ON (\"tblPoligonoFileSimulazione\".\"IDFileSimulazione\"=\"tblFileSimulazione\".\"IDFileSimulazione\") WHERE \"IDScenario\"="+idScenario+" ORDER BY \"Progressivo\";");
            while (res.next()) {
                FileSimulazione zSim = ret.get(res.getInt(2));
                Posizione p = new Posizione();
                p.latitudine = res.getDouble(3);
                p.longitudine = res.getDouble(4);
                // A vertex with Progressivo n goes to position n-1. Rows arrive in Progressivo
                // order, and the insert methods number 1, 2, 3 and so on, so each position is the
                // next free one. For example, 1, 2, 3 fill positions 0, 1, 2.
                zSim.polilinea.add(res.getInt(1)-1, p);
            }
            res.close();
            stmt.close();
        } catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        }
        return ret;
    }
    
    /**
     * Adds a simulation file with its locations and vertices inside the open edit. A null argument
     * counts as success and writes nothing. The generated id is written back into fs.idFile and
     * used for the child rows. On an SQL error the rollback discards every uncommitted change of
     * the open edit, not only this call's, and then autocommit is turned back on.
     */
    protected boolean aggiungiFileSimulazione(FileSimulazione fs) {
        
        if (!editingSimulazione) return false;
        
        if (fs == null) return true;
        
        try {
            // The new file's id is the one returned by the insert itself, inside the open
            // transaction.
            PreparedStatement pstmt = con.prepareStatement("INSERT INTO \"tblFileSimulazione\"( \"IDScenario\", \"Descrizione\") VALUES (?, ?) RETURNING \"IDFileSimulazione\";");
            pstmt.setInt(1, idScenario);
            pstmt.setString(2, fs.descrizione);
            ResultSet set = pstmt.executeQuery();
            // If the insert returns no row, fs.idFile keeps whatever value it had before.
            if (set.next()) {fs.idFile = set.getInt(1);}
            set.close();
            pstmt.close();
            
            for (int idLoc : fs.localitaComprese) {
                pstmt = con.prepareStatement("INSERT INTO \"tblLocalitaFileSimulazione\"( \"IDFileSimulazione\", \"IDLocalita\") VALUES (?, ?);");
                pstmt.setInt(1, fs.idFile);
                pstmt.setInt(2, idLoc);
                pstmt.executeUpdate();
                pstmt.close();
            }
            // Vertices are numbered from 1 in the iteration order of polilinea, which is the
            // numbering mapFileSimulazione relies on when it places them.
            int progressivo = 1;
            for (Posizione p : fs.polilinea) {
                pstmt = con.prepareStatement("INSERT INTO \"tblPoligonoFileSimulazione\"( \"IDFileSimulazione\", \"Progressivo\", \"Latitudine\", \"Longitudine\") VALUES (?, ?, ?, ?);");
                pstmt.setInt(1, fs.idFile);
                pstmt.setInt(2, progressivo++);
                pstmt.setDouble(3, p.latitudine);
                pstmt.setDouble(4, p.longitudine);
                pstmt.executeUpdate();
                pstmt.close();
            }
        } catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            try {
                con.rollback();
                con.setAutoCommit(true);
            } catch (SQLException e) {}
            return false;
        }
        return true;
    }
    
    /**
     * Updates several files in the open edit. Each Descrizione is updated first, then all location
     * rows of the listed files are deleted and rebuilt from the objects, and then the vertex rows
     * are treated the same way. Because of this, the objects must carry the complete current sets
     * of locations and vertices, not just the changes. A null or empty collection is a successful
     * no-op. Errors roll back the whole open edit, as in aggiungiFileSimulazione.
     */
    protected boolean modificaFileSimulazione(Collection<FileSimulazione> fsCollection) {
        
        if (!editingSimulazione) return false;
        
        if (fsCollection == null || fsCollection.isEmpty()) return true;
        
        try {
            // Collects the ids as a comma-separated list for the IN clauses; files 3 and 8 give
            // "3, 8". The collection is non-empty at this point, so the list always has at least
            // one id.
            String idList = "";
            for (FileSimulazione fs : fsCollection) {
                if (!idList.isEmpty()) idList += ", ";
                idList += fs.idFile;
                PreparedStatement pstmt = con.prepareStatement("UPDATE \"tblFileSimulazione\" SET \"Descrizione\"=? WHERE \"IDFileSimulazione\"=?;");
                pstmt.setString(1, fs.descrizione);
                pstmt.setInt(2, fs.idFile);
                pstmt.executeUpdate();
                pstmt.close();
            }
            PreparedStatement pstmt = con.prepareStatement("DELETE FROM \"tblLocalitaFileSimulazione\" WHERE \"IDFileSimulazione\" IN ("+idList+");");
            pstmt.executeUpdate();
            pstmt.close();
            
            for (FileSimulazione fs : fsCollection) {
                for (int idLoc : fs.localitaComprese) {
                    pstmt = con.prepareStatement("INSERT INTO \"tblLocalitaFileSimulazione\"( \"IDFileSimulazione\", \"IDLocalita\") VALUES (?, ?);");
                    pstmt.setInt(1, fs.idFile);
                    pstmt.setInt(2, idLoc);
                    pstmt.executeUpdate();
                    pstmt.close();
                }
            }
            
            pstmt = con.prepareStatement("DELETE FROM \"tblPoligonoFileSimulazione\" WHERE \"IDFileSimulazione\" IN ("+idList+");");
            pstmt.executeUpdate();
            pstmt.close();
            
            for (FileSimulazione fs : fsCollection) {
                int progressivo = 1;
                for (Posizione p : fs.polilinea) {
                    pstmt = con.prepareStatement("INSERT INTO \"tblPoligonoFileSimulazione\"( \"IDFileSimulazione\", \"Progressivo\", \"Latitudine\", \"Longitudine\") VALUES (?, ?, ?, ?);");
                    pstmt.setInt(1, fs.idFile);
                    pstmt.setInt(2, progressivo++);
                    pstmt.setDouble(3, p.latitudine);
                    pstmt.setDouble(4, p.longitudine);
                    pstmt.executeUpdate();
                    pstmt.close();
                }
            }
        } catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            try {
                con.rollback();
                con.setAutoCommit(true);
            } catch (SQLException e) {}
            return false;
        }
        return true;
    }
    
    /**
     * Deletes one file in the open edit. Its location, vertex, path and manoeuvre path rows go
     * first and the file row goes last, so no child rows still point at it when it is removed. An
     * id that matches nothing deletes 0 rows and still returns true.
     */
    protected boolean eliminaFileSimulazione(int id) {
        
        if (!editingSimulazione) return false;
        
        try {
            PreparedStatement pstmt = con.prepareStatement("DELETE FROM \"tblLocalitaFileSimulazione\" WHERE \"IDFileSimulazione\"=?;");
            pstmt.setInt(1, id);
            pstmt.executeUpdate();
            pstmt.close();
            
            pstmt = con.prepareStatement("DELETE FROM \"tblPoligonoFileSimulazione\" WHERE \"IDFileSimulazione\"=?;");
            pstmt.setInt(1, id);
            pstmt.executeUpdate();
            pstmt.close();
            
            pstmt = con.prepareStatement("DELETE FROM \"tblPath\" WHERE \"IDFileSimulazione\"=?;");
            pstmt.setInt(1, id);
            pstmt.executeUpdate();
            pstmt.close();
            
            pstmt = con.prepareStatement("DELETE FROM \"tblPathManovra\" WHERE \"IDFileSimulazione\"=?;");
            pstmt.setInt(1, id);
            pstmt.executeUpdate();
            pstmt.close();
            
            pstmt = con.prepareStatement("DELETE FROM \"tblFileSimulazione\" WHERE \"IDFileSimulazione\"=?;");
            pstmt.setInt(1, id);
            pstmt.executeUpdate();
            pstmt.close();
        } catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            try {
                con.rollback();
                con.setAutoCommit(true);
            } catch (SQLException e) {}
            return false;
        }
        return true;
    }
    
    /**
     * Loads the scenario's simulation areas keyed by IDAreaSimulazione, together with their UUID,
     * locations and ordered vertices. It uses the same three-pass method and the same
     * Progressivo-1 placement as mapFileSimulazione.
     */
    protected Map<Integer, AreaSimulazione> mapAreeSimulazione() {
        Map<Integer, AreaSimulazione> ret = new HashMap<>();
        try {
            Statement stmt = con.createStatement();
            ResultSet res = stmt.executeQuery("SELECT * FROM \"tblAreaSimulazione\" WHERE \"IDScenario\"="+idScenario+";");
            while (res.next()) {
                AreaSimulazione aSim = new AreaSimulazione();
                aSim.descrizione = res.getString("Descrizione");
                aSim.idArea = res.getInt("IDAreaSimulazione");
                aSim.uuid = res.getString("UUID");
                ret.put(aSim.idArea, aSim);
            }
            res.close();
            res = stmt.executeQuery("SELECT \"IDLocalita\", \"tblLocalitaAreaSimulazione\".\"IDAreaSimulazione\" FROM \"tblLocalitaAreaSimulazione\" JOIN \"tblAreaSimulazione\" ON (\"tblLocalitaAreaSimulazione\".\"IDAreaSimulazione\"=\"tblAreaSimulazione\".\"IDAreaSimulazione\") WHERE \"IDScenario\"="+idScenario+";");
            while (res.next()) {
                AreaSimulazione aSim = ret.get(res.getInt(2));
                aSim.localitaComprese.add(res.getInt(1));
            }
            res.close();
            res = stmt.executeQuery("SELECT \"Progressivo\", \"tblPoligonoAreaSimulazione\".\"IDAreaSimulazione\", \"Latitudine\", \"Longitudine\" FROM \"tblPoligonoAreaSimulazione\" JOIN \"tblAreaSimulazione\" ON (\"tblPoligonoAreaSimulazione\".\"IDAreaSimulazione\"=\"tblAreaSimulazione\".\"IDAreaSimulazione\") WHERE \"IDScenario\"="+idScenario+" ORDER BY \"Progressivo\";");
            while (res.next()) {
                AreaSimulazione aSim = ret.get(res.getInt(2));
                Posizione p = new Posizione();
                p.latitudine = res.getDouble(3);
                p.longitudine = res.getDouble(4);
                aSim.polilinea.add(res.getInt(1)-1, p);
            }
            res.close();
            stmt.close();
        } catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        }
        return ret;
    }
    
    /**
     * Same transaction rules as aggiungiFileSimulazione. The new area id is the one returned by
     * the insert.
     */
    protected boolean aggiungiAreaSimulazione(AreaSimulazione as) {
        
        if (!editingSimulazione) return false;
        
        if (as == null) return true;
        
        try {
            PreparedStatement pstmt = con.prepareStatement("INSERT INTO \"tblAreaSimulazione\"( \"IDScenario\", \"Descrizione\") VALUES (?, ?) RETURNING \"IDAreaSimulazione\";");
            pstmt.setInt(1, idScenario);
            pstmt.setString(2, as.descrizione);
            ResultSet set = pstmt.executeQuery();
            if (set.next()) {as.idArea = set.getInt(1);}
            set.close();
            pstmt.close();
            
            for (int idLoc : as.localitaComprese) {
                pstmt = con.prepareStatement("INSERT INTO \"tblLocalitaAreaSimulazione\"( \"IDAreaSimulazione\", \"IDLocalita\") VALUES (?, ?);");
                pstmt.setInt(1, as.idArea);
                pstmt.setInt(2, idLoc);
                pstmt.executeUpdate();
                pstmt.close();
            }
            // Vertex numbering starts at 1 to match the Progressivo-1 placement in
            // mapAreeSimulazione.
            int progressivo = 1;
            for (Posizione p : as.polilinea) {
                pstmt = con.prepareStatement("INSERT INTO \"tblPoligonoAreaSimulazione\"( \"IDAreaSimulazione\", \"Progressivo\", \"Latitudine\", \"Longitudine\") VALUES (?, ?, ?, ?);");
                pstmt.setInt(1, as.idArea);
                pstmt.setInt(2, progressivo++);
                pstmt.setDouble(3, p.latitudine);
                pstmt.setDouble(4, p.longitudine);
                pstmt.executeUpdate();
                pstmt.close();
            }
        } catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            try {
                con.rollback();
                con.setAutoCommit(true);
            } catch (SQLException e) {}
            return false;
        }
        return true;
    }
    
    
    
    /**
     * Rewrites one area in the open edit: its Descrizione is updated, then its locations are
     * deleted and reinserted, then its vertices are deleted and renumbered from 1. A null argument
     * is a successful no-op. Errors roll back the whole open edit.
     */
    protected boolean modificaAreaSimulazione(AreaSimulazione as) {
        
        if (!editingSimulazione) return false;
        
        if (as == null) return true;
        
        try {
            PreparedStatement pstmt = con.prepareStatement("UPDATE \"tblAreaSimulazione\" SET \"Descrizione\"=? WHERE \"IDAreaSimulazione\"=?;");
            pstmt.setString(1, as.descrizione);
            pstmt.setInt(2, as.idArea);
            pstmt.executeUpdate();
            pstmt.close();
            
            pstmt = con.prepareStatement("DELETE FROM \"tblLocalitaAreaSimulazione\" WHERE \"IDAreaSimulazione\"=?;");
            pstmt.setInt(1, as.idArea);
            pstmt.executeUpdate();
            pstmt.close();

            for (int idLoc : as.localitaComprese) {
                pstmt = con.prepareStatement("INSERT INTO \"tblLocalitaAreaSimulazione\"( \"IDAreaSimulazione\", \"IDLocalita\") VALUES (?, ?);");
                pstmt.setInt(1, as.idArea);
                pstmt.setInt(2, idLoc);
                pstmt.executeUpdate();
                pstmt.close();
            }
            
            pstmt = con.prepareStatement("DELETE FROM \"tblPoligonoAreaSimulazione\" WHERE \"IDAreaSimulazione\"=?;");
            pstmt.setInt(1, as.idArea);
            pstmt.executeUpdate();
            pstmt.close();

            int progressivo = 1;
            for (Posizione p : as.polilinea) {
                pstmt = con.prepareStatement("INSERT INTO \"tblPoligonoAreaSimulazione\"( \"IDAreaSimulazione\", \"Progressivo\", \"Latitudine\", \"Longitudine\") VALUES (?, ?, ?, ?);");
                pstmt.setInt(1, as.idArea);
                pstmt.setInt(2, progressivo++);
                pstmt.setDouble(3, p.latitudine);
                pstmt.setDouble(4, p.longitudine);
                pstmt.executeUpdate();
                pstmt.close();
            }
        } catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            try {
                con.rollback();
                con.setAutoCommit(true);
            } catch (SQLException e) {}
            return false;
        }
        return true;
    }
    
    /**
     * Deletes one area in the open edit. Its location and vertex rows go before the area row
     * itself. Paths are not touched here, because they are linked to files rather than areas.
     */
    protected boolean eliminaAreaSimulazione(int id) {
        
        if (!editingSimulazione) return false;
        
        try {
            PreparedStatement pstmt = con.prepareStatement("DELETE FROM \"tblLocalitaAreaSimulazione\" WHERE \"IDAreaSimulazione\"=?;");
            pstmt.setInt(1, id);
            pstmt.executeUpdate();
            pstmt.close();
            
            pstmt = con.prepareStatement("DELETE FROM \"tblPoligonoAreaSimulazione\" WHERE \"IDAreaSimulazione\"=?;");
            pstmt.setInt(1, id);
            pstmt.executeUpdate();
            pstmt.close();
            
            pstmt = con.prepareStatement("DELETE FROM \"tblAreaSimulazione\" WHERE \"IDAreaSimulazione\"=?;");
            pstmt.setInt(1, id);
            pstmt.executeUpdate();
            pstmt.close();
        } catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            try {
                con.rollback();
                con.setAutoCommit(true);
            } catch (SQLException e) {}
            return false;
        }
        return true;
    }
}
