package com.cymelia.motoreOrario;

import com.cymelia.motoreOrario.datiComuni.datamodel.IPartiComposizione;
import com.cymelia.motoreOrario.strutture.DatiVersioneOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiCollezione;
import com.cymelia.strutture.DatiGruppoCollezioni;
import com.cymelia.strutture.DatiRotabile;
import com.cymelia.strutture.IDatiParteComposizione;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;

public class DBConnector {
    private Connection con;
    private int idScenario;
    private boolean salvataggioStorico;

    private Statement stmt;

    private Semaphore semaphore = new Semaphore(1);

    private final LinkedList<Integer> idRotabiliPrecaricati = new LinkedList<Integer>();

    public void modificaCollezione(DatiCollezione dc, int idVersione) throws SQLException {
        // Every database method requires a transaction in progress: the single permit is held
        // while one is open, so a free permit means none has begun.
        if (semaphore.availablePermits()>0) throw new RuntimeException("Devo prima iniziare una transazione!");
        if (salvataggioStorico) {
            // 2147483646 marks the still open (current) history row
            stmt.executeUpdate("UPDATE \"tblCollezioni_Storico\" SET \"IDVersioneOrarioA\"="+(idVersione-1)+" WHERE (\"IDCollezione\"="+dc.idCollezione+" AND \"IDVersioneOrarioDa\"<"+idVersione+" AND \"IDVersioneOrarioA\"="+2147483646L+")");
            PreparedStatement pstmt = con.prepareStatement("INSERT INTO \"tblCollezioni_Storico\"(\"IDVersioneOrarioDa\", \"IDVersioneOrarioA\", \"IDCollezione\", \"IDScenario\", \"Descrizione\", \"Attivo\", \"Tratto\") VALUES (?, ?, ?, ?, ?, ?, ?);");
            pstmt.setInt(1, idVersione);
            pstmt.setLong(2, 2147483646L);
            pstmt.setInt(3, dc.idCollezione);
            pstmt.setInt(4, idScenario);
            pstmt.setString(5, dc.descrizione);
            pstmt.setBoolean(6, dc.attivo);
            if (dc.stroke==null) pstmt.setNull(7, Types.CHAR);
            else pstmt.setString(7, dc.stroke);
            pstmt.executeUpdate();
            pstmt.close();
        }
        PreparedStatement pstmt = con.prepareStatement("UPDATE \"tblCollezioni\" SET \"Descrizione\"=?, \"Attivo\"=?, \"Tratto\"=? WHERE \"IDCollezione\"=?;");
        pstmt.setString(1, dc.descrizione);
        pstmt.setBoolean(2, dc.attivo);
        if (dc.stroke==null) pstmt.setNull(3, Types.CHAR);
        else pstmt.setString(3, dc.stroke);
        pstmt.setInt(4, dc.idCollezione);
        pstmt.executeUpdate();
        pstmt.close();
    }

    public void modificaGruppoCollezioni(DatiGruppoCollezioni dgc, int idVersione) throws SQLException {
        if (semaphore.availablePermits()>0) throw new RuntimeException("Devo prima iniziare una transazione!");
        String query;
        if (salvataggioStorico) {
            // Same closing step as for collections: the open group row ends at idVersione-1 before
            // the new one opens at idVersione.
            PreparedStatement pstmt = con.prepareStatement("UPDATE \"tblGruppoCollezioni_Storico\" SET \"IDVersioneOrarioA\"=? WHERE (\"IDGruppoCollezioni\"=? AND \"IDVersioneOrarioDa\"<? AND \"IDVersioneOrarioA\"=?)");
            pstmt.setInt(1, idVersione-1);
            pstmt.setInt(2, dgc.getIdGruppoCollezioni());
            pstmt.setInt(3, idVersione);
            pstmt.setLong(4, 2147483646L);
            pstmt.executeUpdate();
            pstmt.close();
            pstmt = con.prepareStatement("INSERT INTO \"tblGruppoCollezioni_Storico\" (\"IDVersioneOrarioDa\", \"IDVersioneOrarioA\", \"IDGruppoCollezioni\", \"IDScenario\", \"Descrizione\", \"IncludeDefault\") VALUES (?, ?, ?, ?, ?, ?);");
            pstmt.setInt(1, idVersione);
            pstmt.setLong(2, 2147483646L);
            pstmt.setInt(3, dgc.getIdGruppoCollezioni());
            pstmt.setInt(4, idScenario);
            pstmt.setString(5, dgc.getDescrizione());
            pstmt.setBoolean(6, dgc.getCollezioniIncluse().contains(0));
            pstmt.executeUpdate();
            pstmt.close();
            // Membership history is closed as a whole and rewritten below, since the current link
            // rows are deleted and reinserted for the group.
            pstmt = con.prepareStatement("UPDATE \"tblCollezioniGruppoCollezioni_Storico\" SET \"IDVersioneOrarioA\"=? WHERE (\"IDGruppoCollezioni\"=? AND \"IDVersioneOrarioDa\"<? AND \"IDVersioneOrarioA\"=?)");
            pstmt.setInt(1, idVersione-1);
            pstmt.setInt(2, dgc.getIdGruppoCollezioni());
            pstmt.setInt(3, idVersione);
            pstmt.setLong(4, 2147483646L);
            pstmt.executeUpdate();
            pstmt.close();
            // collection 0 is the default one, stored only as the IncludeDefault flag
            if (!dgc.getCollezioniIncluse().isEmpty() && !(dgc.getCollezioniIncluse().size()==1 && dgc.getCollezioniIncluse().contains(0))) {
                query = "INSERT INTO \"tblCollezioniGruppoCollezioni_Storico\" (\"IDVersioneOrarioDa\", \"IDVersioneOrarioA\", \"IDGruppoCollezioni\", \"IDScenario\", \"IDCollezione\") VALUES";
                // The row count excludes collection 0, so the number of placeholder groups matches
                // the non-zero IDs bound below; e.g. {0, 4, 7} gives two groups and ten
                // parameters.
                for (int i = 0; i < dgc.getCollezioniIncluse().size()-(dgc.getCollezioniIncluse().contains(0)?1:0); i++) {
                    if (i==0) query += " (?, ?, ?, ?, ?)";
                    else query += ", (?, ?, ?, ?, ?)";
                }
                query += ";";
                pstmt = con.prepareStatement(query);
                // i counts only bound rows, not loop iterations, so skipping collection 0 leaves
                // no gap in the parameter indexes.
                int i = 0;
                for (int idColl: dgc.getCollezioniIncluse()) {
                    if (idColl!=0) {
                        pstmt.setInt(i*5+1, idVersione);
                        pstmt.setLong(i*5+2, 2147483646L);
                        pstmt.setInt(i*5+3, dgc.getIdGruppoCollezioni());
                        pstmt.setInt(i*5+4, idScenario);
                        pstmt.setInt(i*5+5, idColl);
                        i++;
                    }
                }
                pstmt.executeUpdate();
                pstmt.close();
            }
        }
        PreparedStatement pstmt = con.prepareStatement("UPDATE \"tblGruppoCollezioni\" SET \"Descrizione\"=?, \"IncludeDefault\"=? WHERE \"IDGruppoCollezioni\"=?;");
        pstmt.setString(1, dgc.getDescrizione());
        boolean isCollezioneDefaultInclusa = dgc.getCollezioniIncluse().contains(0);
        pstmt.setBoolean(2, isCollezioneDefaultInclusa);
        pstmt.setInt(3, dgc.getIdGruppoCollezioni());
        pstmt.executeUpdate();
        pstmt.close();
        // Links are replaced wholesale: delete every link of the group, then insert the current
        // non-zero members.
        pstmt = con.prepareStatement("DELETE FROM \"tblCollezioniGruppoCollezioni\" WHERE \"IDGruppoCollezioni\"=?;");
        pstmt.setInt(1, dgc.getIdGruppoCollezioni());
        pstmt.executeUpdate();
        pstmt.close();
        if (!dgc.getCollezioniIncluse().isEmpty() && !(dgc.getCollezioniIncluse().size()==1 && dgc.getCollezioniIncluse().contains(0))) {
            query = "INSERT INTO \"tblCollezioniGruppoCollezioni\" (\"IDGruppoCollezioni\", \"IDScenario\", \"IDCollezione\") VALUES";
            // Same count rule as the history insert: one fewer row when collection 0 is included,
            // since it lives in IncludeDefault.
            for (int i = 0; i < dgc.getCollezioniIncluse().size()-(isCollezioneDefaultInclusa?1:0); i++) {
                if (i==0) query += " (?, ?, ?)";
                else query += ", (?, ?, ?)";
            }
            query += ";";
            pstmt = con.prepareStatement(query);
            int i = 0;
            for (int idColl: dgc.getCollezioniIncluse()) {
                if (idColl!=0) {
                    pstmt.setInt(i*3+1, dgc.getIdGruppoCollezioni());
                    pstmt.setInt(i*3+2, idScenario);
                    pstmt.setInt(i*3+3, idColl);
                    i++;
                }
            }
            pstmt.executeUpdate();
            pstmt.close();
        }
    }

    public void eliminaCollezione(int idCollezione, int idVersione) throws SQLException {
        if (semaphore.availablePermits()>0) throw new RuntimeException("Devo prima iniziare una transazione!");
        // History is closed even when salvataggioStorico is false, unlike in modificaCollezione.
        stmt.executeUpdate("UPDATE \"tblCollezioni_Storico\" SET \"IDVersioneOrarioA\"="+(idVersione-1)+" WHERE (\"IDCollezione\"="+idCollezione+" AND \"IDVersioneOrarioDa\"<"+idVersione+" AND \"IDVersioneOrarioA\"="+2147483646L+")");
        // Links go before the collection row, so no link row is left pointing at a deleted
        // collection.
        stmt.executeUpdate("DELETE FROM \"tblCollezioniGruppoCollezioni\" WHERE \"IDCollezione\"="+idCollezione);
        stmt.executeUpdate("DELETE FROM \"tblCollezioni\" WHERE \"IDCollezione\"="+idCollezione);
    }

    public void eliminaGruppoCollezioni(int idGruppoCollezioni, int idVersione) throws SQLException {
        if (semaphore.availablePermits()>0) throw new RuntimeException("Devo prima iniziare una transazione!");
        stmt.executeUpdate("UPDATE \"tblGruppoCollezioni_Storico\" SET \"IDVersioneOrarioA\"="+(idVersione-1)+" WHERE (\"IDGruppoCollezioni\"="+idGruppoCollezioni+" AND \"IDVersioneOrarioDa\"<"+idVersione+" AND \"IDVersioneOrarioA\"="+2147483646L+")");
        // Both the group history and its membership history are closed at idVersione-1 before the
        // current rows are removed.
        stmt.executeUpdate("UPDATE \"tblCollezioniGruppoCollezioni_Storico\" SET \"IDVersioneOrarioA\"="+(idVersione-1)+" WHERE (\"IDGruppoCollezioni\"="+idGruppoCollezioni+" AND \"IDVersioneOrarioDa\"<"+idVersione+" AND \"IDVersioneOrarioA\"="+2147483646L+")");
        // Links are deleted before the group row for the same reason as when deleting a
        // collection.
        stmt.executeUpdate("DELETE FROM \"tblCollezioniGruppoCollezioni\" WHERE \"IDGruppoCollezioni\"="+idGruppoCollezioni);
        stmt.executeUpdate("DELETE FROM \"tblGruppoCollezioni\" WHERE \"IDGruppoCollezioni\"="+idGruppoCollezioni);
    }

    /**
     * Builds one DatiRotabile per stock row of this scenario; a row whose IDParteComposizione is
     * not among the given parts gets a null part.
     */
    public Set<DatiRotabile> leggiRotabili(IPartiComposizione partiComposizioni) throws SQLException {
        if (semaphore.availablePermits()>0) throw new RuntimeException("Devo prima iniziare una transazione!");
        Map<Integer, IDatiParteComposizione> datiPartiComposizioni = new HashMap<Integer, IDatiParteComposizione>();
        for (IDatiParteComposizione pc: partiComposizioni.getPartiComposizioneOrdinate()) {
            datiPartiComposizioni.put(pc.getID(), pc);
        }
        HashSet<DatiRotabile> ret = new HashSet<DatiRotabile>();
        ResultSet set = stmt.executeQuery("SELECT * FROM \"tblRotabili\" WHERE \"IDScenario\"="+idScenario);
        while (set.next()) {
            DatiRotabile dr = new DatiRotabile(set.getInt("IDRotabile"), set.getString("Descrizione"), datiPartiComposizioni.get(set.getInt("IDParteComposizione")), false);
            ret.add(dr);
        }
        set.close();
        return ret;
    }

    /**
     * Fetches count IDs from the sequence in one go and queues them for getNuovoIDRotabile.
     */
    public void precaricaIDRotabili(int count) throws SQLException {
        idRotabiliPrecaricati.addAll(getValuesFromSequence("tblRotabili_IDRotabile_seq", count));
    }

    /**
     * Preloaded IDs are handed out first, oldest first; once the queue is empty each call asks the
     * sequence for a single value.
     */
    public int getNuovoIDRotabile() throws SQLException {
        if (idRotabiliPrecaricati.size()>0) {
            return idRotabiliPrecaricati.removeFirst();
        }
        return getNextvalFromSequence("tblRotabili_IDRotabile_seq");
    }

    public void aggiungiRotabile(DatiRotabile dr) throws SQLException {
        if (semaphore.availablePermits()>0) throw new RuntimeException("Devo prima iniziare una transazione!");
        // A rolling stock with no description is not written and stays marked as new.
        if (dr.getDescrizione()==null) return;
        PreparedStatement pstmt = con.prepareStatement("INSERT INTO \"tblRotabili\"(\"IDRotabile\", \"IDScenario\", \"Descrizione\", \"IDParteComposizione\") VALUES (?, ?, ?, ?);");
        pstmt.setInt(1, dr.getID());
        pstmt.setInt(2, idScenario);
        pstmt.setString(3, dr.getDescrizione());
        pstmt.setInt(4, dr.getParteComposizione().getID());
        pstmt.executeUpdate();
        pstmt.close();
        // Marked non-new only after the insert succeeded; if it throws, the flag is unchanged.
        dr.setNonNuovo();
    }

    public void modificaRotabile(DatiRotabile dr) throws SQLException {
        if (semaphore.availablePermits()>0) throw new RuntimeException("Devo prima iniziare una transazione!");
        PreparedStatement pstmt = con.prepareStatement("UPDATE \"tblRotabili\" SET \"Descrizione\"=?, \"IDParteComposizione\"=? WHERE \"IDRotabile\"=?;");
        pstmt.setString(1, dr.getDescrizione());
        pstmt.setInt(2, dr.getParteComposizione().getID());
        pstmt.setInt(3, dr.getID());
        pstmt.executeUpdate();
        pstmt.close();
    }

    public void eliminaRotabile(int idRotabile) throws SQLException {
        if (semaphore.availablePermits()>0) throw new RuntimeException("Devo prima iniziare una transazione!");
        stmt.executeUpdate("DELETE FROM \"tblRotabili\" WHERE \"IDRotabile\"="+idRotabile);
    }

    public HashMap<Integer, DatiVersioneOrario> leggiVersioniOrario() throws SQLException {
        if (semaphore.availablePermits()>0) throw new RuntimeException("Devo prima iniziare una transazione!");
        HashMap<Integer, DatiVersioneOrario> mapDVO = new HashMap<Integer, DatiVersioneOrario>();
        DatiVersioneOrario dvo;
        PreparedStatement pstmt = con.prepareStatement("SELECT \"IDVersioneOrario\", \"Utente\", \"Timestamp\" FROM \"tblVersioniOrario\" WHERE \"IDScenario\"=?;");
        pstmt.setInt(1, idScenario);
        ResultSet set = pstmt.executeQuery();
        while (set.next()) {
            dvo = new DatiVersioneOrario();
            dvo.idVersione = set.getInt(1);
            dvo.utente = set.getString(2);
            Timestamp ts = set.getTimestamp(3);
            // A null Timestamp column would throw here; each version row is expected to carry one.
            dvo.timestamp = new Date(ts.getTime());
            mapDVO.put(dvo.idVersione, dvo);
        }
        set.close();
        pstmt.close();
        return mapDVO;
    }

    /**
     * Reads only the listed versions, and across all scenarios, unlike the public overload
     * filtered by idScenario.
     */
    protected HashMap<Integer, DatiVersioneOrario> leggiVersioniOrario(Set<Integer> versioniIntermedie) throws SQLException {
        if (semaphore.availablePermits()>0) throw new RuntimeException("Devo prima iniziare una transazione!");
        HashMap<Integer, DatiVersioneOrario> mapDVO = new HashMap<Integer, DatiVersioneOrario>();
        // Without this return an empty set would produce ARRAY[], which the query cannot use as a
        // typed array.
        if (versioniIntermedie.isEmpty()) return mapDVO;
        DatiVersioneOrario dvo;
        // Arrays.toString gives a literal such as [3, 5, 8], which becomes ARRAY[3, 5, 8] in the
        // query.
        String a = Arrays.toString(versioniIntermedie.toArray());
        String query = "SELECT \"IDVersioneOrario\", \"Utente\", \"Timestamp\" FROM \"tblVersioniOrario\" WHERE \"IDVersioneOrario\"=ANY(ARRAY"+a+")";
        ResultSet set = stmt.executeQuery(query);
        while (set.next()) {
            dvo = new DatiVersioneOrario();
            dvo.idVersione = set.getInt(1);
            dvo.utente = set.getString(2);
            Timestamp ts = set.getTimestamp(3);
            dvo.timestamp = new Date(ts.getTime());
            mapDVO.put(dvo.idVersione, dvo);
        }
        set.close();
        return mapDVO;
    }

    /**
     * Returns the known trains that have a row in any of the given versions; IDs not in
     * treniEsistenti are ignored. A null version set yields null and an empty one an empty set.
     */
    protected Set<IDTreno> leggiTreniModificati(Set<IDTreno> treniEsistenti, Set<Integer> versioniIntermedie) throws SQLException {
        if (semaphore.availablePermits()>0) throw new RuntimeException("Devo prima iniziare una transazione!");
        if (versioniIntermedie==null) return null;
        if (versioniIntermedie.isEmpty()) return new HashSet<IDTreno>();
        HashMap<Integer, IDTreno> map = new HashMap<Integer, IDTreno>();
        HashSet<IDTreno> ret = new HashSet<IDTreno>();
        for (IDTreno idT: treniEsistenti) {
            map.put(idT.getIDTreno(), idT);
        }
        String a = Arrays.toString(versioniIntermedie.toArray());
        ResultSet res = stmt.executeQuery("SELECT \"IDTreno\" FROM \"tblTreno\" WHERE \"IDVersione\"=ANY(ARRAY"+a+")");
        while (res.next()) {
            IDTreno idT = map.get(res.getInt(1));
            if (idT!=null) ret.add(idT);
        }
        res.close();
        return ret;
    }

    /**
     * Start from all known trains and remove every ID still present in this scenario; what remains
     * has been deleted. Null input yields null.
     */
    protected Set<IDTreno> leggiTreniCancellati(Set<IDTreno> treniEsistenti) throws SQLException {
        if (semaphore.availablePermits()>0) throw new RuntimeException("Devo prima iniziare una transazione!");
        if (treniEsistenti==null) return null;
        if (treniEsistenti.isEmpty()) return new HashSet<IDTreno>();
        HashMap<Integer, IDTreno> ret = new HashMap<Integer, IDTreno>();
        for (IDTreno idT: treniEsistenti) {
            ret.put(idT.getIDTreno(), idT);
        }
        ResultSet res = stmt.executeQuery("SELECT \"IDTreno\" FROM \"tblTreno\" WHERE \"IDScenario\"="+idScenario);
        while (res.next()) {
            ret.remove(res.getInt(1));
        }
        res.close();
        return new  HashSet<IDTreno>(ret.values());
    }

    /**
     * Family IDs touched in the given versions, with no filter on known families. Null yields
     * null, empty yields an empty set.
     */
    protected Set<Integer> leggiFamiglieModificate(Set<Integer> versioniIntermedie) throws SQLException {
        if (semaphore.availablePermits()>0) throw new RuntimeException("Devo prima iniziare una transazione!");
        if (versioniIntermedie==null) return null;
        Set<Integer> ret = new HashSet<Integer>();
        if (versioniIntermedie.isEmpty()) return ret;
        String a = Arrays.toString(versioniIntermedie.toArray());
        ResultSet res = stmt.executeQuery("SELECT \"IDFamiglia\" FROM \"tblFamigliaTreni\" WHERE \"IDVersione\"=ANY(ARRAY"+a+")");
        while (res.next()) {
            ret.add(res.getInt(1));
        }
        res.close();
        return ret;
    }

    /**
     * Same rule as for trains: known families no longer present in this scenario are the deleted
     * ones.
     */
    protected Set<Integer> leggiFamiglieCancellate(Set<Integer> famiglieEsistenti) throws SQLException {
        if (semaphore.availablePermits()>0) throw new RuntimeException("Devo prima iniziare una transazione!");
        if (famiglieEsistenti==null) return null;
        if (famiglieEsistenti.isEmpty()) return new HashSet<Integer>();
        // A copy, so the caller's set is not changed by the removals below.
        Set<Integer> ret = new HashSet<Integer>(famiglieEsistenti);
        ResultSet res = stmt.executeQuery("SELECT \"IDFamiglia\" FROM \"tblFamigliaTreni\" WHERE \"IDScenario\"="+idScenario);
        while (res.next()) {
            ret.remove(res.getInt(1));
        }
        res.close();
        return ret;
    }

    /**
     * Versions in which the train has a history row, ascending. Runs without the transaction
     * check, and on a database error returns what was read so far, possibly an empty list.
     */
    public LinkedList<Integer> leggiVersioniTreno(IDTreno idTreno) {
        LinkedList<Integer> ret = new LinkedList<Integer>();
        try {
            PreparedStatement pstmt = con.prepareStatement("SELECT \"IDVersioneOrarioDa\" FROM \"tblTreno_Storico\" WHERE \"IDTreno\"=? ORDER BY \"IDVersioneOrarioDa\";");
            pstmt.setInt(1, idTreno.getIDTreno());
            ResultSet res = pstmt.executeQuery();
            while (res.next()) {
                ret.add(res.getInt(1));
            }
            res.close();
            pstmt.close();
        } catch (SQLException e) {
        }
        return ret;
    }

    /**
     * Same as leggiVersioniTreno for a family: ascending start versions, and an empty or partial
     * list on error.
     */
    public LinkedList<Integer> leggiVersioniFamiglia(int idFamiglia) {
        LinkedList<Integer> ret = new LinkedList<Integer>();
        try {
            PreparedStatement pstmt = con.prepareStatement("SELECT \"IDVersioneOrarioDa\" FROM \"tblFamigliaTreni_Storico\" WHERE \"IDFamiglia\"=? ORDER BY \"IDVersioneOrarioDa\";");
            pstmt.setInt(1, idFamiglia);
            ResultSet res = pstmt.executeQuery();
            while (res.next()) {
                ret.add(res.getInt(1));
            }
            res.close();
            pstmt.close();
        } catch (SQLException e) {
        }
        return ret;
    }
}
