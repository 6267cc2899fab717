/*
 * Loads station layout data from a JDBC connection into the program's data holders: scenarios,
 * simulation areas, localities, station tracks, arc–locality links, station matrices, platforms,
 * arcs and straight routes. Each method runs its own query on the shared connection and builds its
 * result row by row. Joins with code tables return one row per code, so those readers merge
 * consecutive rows with the same id into one object. Type objects come from lists the caller
 * passes in and are looked up by their ID. On SQL failure some methods log the error and return
 * what they have so far, while others return null.
 */
package com.cymelia.layoutStazione;

import com.cymelia.fondamentali.MatriciStazione;
import com.cymelia.fondamentali.MatriciStazioneImpl;
import com.cymelia.ot.AreaSimulazione;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiArcoLocalita;
import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.DatiItinerarioDrittaBivio;
import com.cymelia.strutture.DatiItinerarioDrittaStazione;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiMarciapiede;
import com.cymelia.strutture.IDatiArco;
import com.cymelia.strutture.IDatiStationLoadFactor;
import com.cymelia.strutture.IDatiTipoDiArco;
import com.cymelia.strutture.IDatiTipoDiLocalita;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads the station layout data from the database.
 */
public class DBConnector {

    /**
     * Shared by every query in this class; it is stored at construction and never closed here, so
     * the caller keeps ownership of it.
     */
    private Connection con;
    private boolean transaction = false;

    /** CONSTRUCTOR
     * @param con connessione al database
     */
    protected DBConnector(Connection con) {
        this.con = con;
    }

    /**
     * Maps a display label to its scenario id, with the label built as "Descrizione (DataInizio
     * --> DataFine)". Two scenarios with the same label collide, and the later row replaces the
     * earlier one. On an SQL error the error is logged and the scenarios read so far are returned.
     */
    protected Map<String, Integer> leggiScenari() {
        Map<String, Integer> mapScenari = new HashMap<String, Integer>();
        try {
            Statement stmt = con.createStatement();
            ResultSet res = stmt.executeQuery("SELECT * FROM \"tblScenario\";");
            while (res.next()) {
                Integer idScenario = new Integer(res.getInt("IDScenario"));
                String descrizione = res.getString("Descrizione");
                descrizione += " (" + res.getDate("DataInizio");
                descrizione += " --> " + res.getDate("DataFine") + ")";
                mapScenari.put(descrizione, idScenario);
            }
            res.close();
            stmt.close();
        } catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        }
        return mapScenari;
    }

    public Map<Integer, AreaSimulazione> leggiAreeSimulazione(int idScenario) {
        Map<Integer, AreaSimulazione> ret = new HashMap<Integer, AreaSimulazione>();
        try {
            Statement stmt = con.createStatement();
            // idScenario is an int, so the concatenated literal can only be a number.
            ResultSet res = stmt.executeQuery("SELECT * FROM \"tblAreaSimulazione\" WHERE \"IDScenario\"=" + idScenario + ";");
            while (res.next()) {
                AreaSimulazione sSim = new AreaSimulazione();
                sSim.descrizione = res.getString("Descrizione");
                sSim.idArea = res.getInt("IDAreaSimulazione");
                ret.put(sSim.idArea, sSim);
            }
            res.close();

            // Reuses the same Statement after closing the first result set. The join keeps the
            // same scenario filter, so every area id returned here was already put in the map by
            // the first query and the get below finds it.
            res = stmt.executeQuery("SELECT \"IDLocalita\", \"tblLocalitaAreaSimulazione\".\"IDAreaSimulazione\" FROM \"tblLocalitaAreaSimulazione\" JOIN \"tblAreaSimulazione\" ON (\"tblLocalitaAreaSimulazione\".\"IDAreaSimulazione\"=\"tblAreaSimulazione\".\"IDAreaSimulazione\") WHERE \"IDScenario\"=" + idScenario + ";");
            while (res.next()) {
                AreaSimulazione sSim = ret.get(res.getInt(2));
                // Column 1 is IDLocalita and column 2 is IDAreaSimulazione, in the order of the
                // SELECT list.
                sSim.localitaComprese.add(res.getInt(1));
            }
            res.close();

            stmt.close();
        } catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        }
        return ret;
    }

    /**
     * Builds one DatiLocalita per locality in the scenario and resolves its type and load factor
     * from the lists passed in. Duplicate IDs in those lists keep the last entry. Returns null on
     * an SQL error, so callers must check for it.
     */
    protected List<DatiLocalita> listaLocalita(int idScenario,
            List<IDatiTipoDiLocalita> listaTipiDiLocalita,
            List<IDatiStationLoadFactor> listaStationLoadFactor) {
        List<DatiLocalita> ldl = new LinkedList<DatiLocalita>();
        Map<Integer, IDatiTipoDiLocalita> mapDTDL = new HashMap<Integer, IDatiTipoDiLocalita>();
        for (IDatiTipoDiLocalita dtdl : listaTipiDiLocalita) {
            mapDTDL.put(dtdl.getID(), dtdl);
        }
        Map<Integer, IDatiStationLoadFactor> mapDSLF = new HashMap<Integer, IDatiStationLoadFactor>();
        for (IDatiStationLoadFactor dslf : listaStationLoadFactor) {
            mapDSLF.put(dslf.getID(), dslf);
        }
        try {
            // The join returns one row per locality code, and ORDER BY IDLocalita keeps all rows
            // for a locality together, which the grouping loop below relies on.
            PreparedStatement pstmt = con.prepareStatement("SELECT * FROM \"tblLocalita\" JOIN \"tblLocalitaCodice\" ON (\"tblLocalita\".\"IDLocalita\" = \"tblLocalitaCodice\".\"IDLocalita\") WHERE \"IDScenario\"=? ORDER BY \"tblLocalita\".\"IDLocalita\";");
            pstmt.setInt(1, idScenario);
            ResultSet res = pstmt.executeQuery();
            // Placeholder used before the first row; it is only added to the list once it holds a
            // positive id.
            DatiLocalita dl = new DatiLocalita(false);
            while (res.next()) {
                int idLoc = res.getInt("IDLocalita");
                // Grouping trace: for rows (5, code type 1), (5, code type 2), (7, code type 1),
                // both rows for 5 fill one object whose mappaDescrizioni has two entries. The
                // switch to 7 adds that object to the list and starts a new one, and the object
                // for 7 is added after the loop.
                if (dl.idLocalita != idLoc) {
                    if (dl.idLocalita > 0) {
                        ldl.add(dl);
                    }
                    dl = new DatiLocalita(false);
                }
                dl.idLocalita = idLoc;
                dl.uuid = res.getString("UUID");
                dl.idGestore = res.getInt("IDGestore");
                // An id that is missing from the map gives a null type. A NULL column reads as 0
                // and is looked up as key 0.
                dl.setTipo(mapDTDL.get(res.getInt("IDTipoLocalita")));
                dl.setStationLoadFactor(mapDSLF.get(res.getInt("IDStationLoadFactor")));
                dl.latitudine = res.getDouble("Latitudine");
                // getDouble and getInt return 0 for SQL NULL, so wasNull must be checked right
                // after the matching getter to turn that 0 back into null.
                if (res.wasNull()) {
                    dl.latitudine = null;
                }
                dl.longitudine = res.getDouble("Longitudine");
                if (res.wasNull()) {
                    dl.longitudine = null;
                }
                dl.distanzaPSSx = res.getInt("DistanzaPuntaScambiSx");
                if (res.wasNull()) {
                    dl.distanzaPSSx = null;
                }
                dl.distanzaPSDx = res.getInt("DistanzaPuntaScambiDx");
                if (res.wasNull()) {
                    dl.distanzaPSDx = null;
                }
                dl.coincidenzaStessoMarciapiede = res.getInt("CoincidenzaStessoMarciapiede");
                if (res.wasNull()) {
                    dl.coincidenzaStessoMarciapiede = null;
                }
                dl.coincidenzaAltroMarciapiede = res.getInt("CoincidenzaAltroMarciapiede");
                if (res.wasNull()) {
                    dl.coincidenzaAltroMarciapiede = null;
                }
                dl.coincidenzaStessoMarciapiede = res.getInt("CoincidenzaStessoMarciapiede");
                if (res.wasNull()) {
                    dl.coincidenzaStessoMarciapiede = null;
                }
                dl.coincidenzaAltroMarciapiede = res.getInt("CoincidenzaAltroMarciapiede");
                if (res.wasNull()) {
                    dl.coincidenzaAltroMarciapiede = null;
                }
                // One entry per joined row: code type to code text. This is why the same locality
                // spans several rows.
                dl.mappaDescrizioni.put(res.getInt("IDTipoCodice"), res.getString("CodiceLocalita"));
                dl.stazioneDiConfine = res.getBoolean("StazioneDiConfine");
            }
            // Adds the last group, because the loop only adds a locality when the next id appears.
            if (dl.idLocalita > 0) {
                ldl.add(dl);
            }
            res.close();
            pstmt.close();
        } catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            ldl = null;
        }
        return ldl;
    }

    /**
     * Builds the tracks of one locality, keyed by track id. There is one row per track code, and
     * the rows are merged by track id the same way as in listaLocalita. The query has no ORDER BY,
     * so the merge relies on the rows of each track arriving together. Returns null on an SQL
     * error, without logging.
     */
    protected Map<Integer, DatiBinario> leggiBinariStazione(int idLocalita) {
        try {
            Map<Integer, DatiBinario> ret = new HashMap<Integer, DatiBinario>();
            PreparedStatement pstmt = con.prepareStatement("SELECT \"tblBinarioStazione\".\"IDBinarioStazione\", \"tblBinarioStazione\".\"IDLocalita\", \"Lunghezza\", \"Posizione\", \"PosizioneAsseStazione\", \"IngressoSuOccupato\", \"IDMarciapiede\", \"IDTipoCodice\", \"Nome\", \"Lato\", \"tblBinarioStazione\".\"UUID\" FROM \"tblBinarioStazione\" JOIN \"tblBinarioStazioneCodice\" ON (\"tblBinarioStazione\".\"IDBinarioStazione\" = \"tblBinarioStazioneCodice\".\"IDBinarioStazione\") JOIN \"tblLocalita\" ON (\"tblLocalita\".\"IDLocalita\" = \"tblBinarioStazione\".\"IDLocalita\") WHERE \"tblBinarioStazione\".\"IDLocalita\"=?");
            pstmt.setInt(1, idLocalita);
            ResultSet set = pstmt.executeQuery();
            DatiBinario db = new DatiBinario(false);
            while (set.next()) {
                // Columns are read by position, following the SELECT list: 1 track id, 2 locality,
                // 3 length, 4 position, 5 axis position, 6 entry on occupied, 7 platform, 8 code
                // type, 9 name, 10 side, 11 UUID.
                int idBinario = set.getInt(1);
                if (db.idBinario != idBinario) {
                    if (db.idBinario > 0) {
                        ret.put(db.idBinario, db);
                    }
                    db = new DatiBinario(false);
                }
                db.idBinario = idBinario;
                db.idLocalita = set.getInt(2);
                db.lunghezza = set.getInt(3);
                if (set.wasNull()) {
                    db.lunghezza = null;
                }
                db.posizione = set.getInt(4);
                db.posizioneAsseStazione = set.getInt(5);
                if (set.wasNull()) {
                    db.posizioneAsseStazione = null;
                }
                db.ingressoSuOccupato = set.getBoolean(6);
                db.idMarciapiede = set.getInt(7);
                if (set.wasNull()) {
                    db.idMarciapiede = null;
                }
                // The side decides where the code name goes: "S" goes to the left signal map, a
                // single space to the track map, and "D" to the right signal map. Any other value
                // stores nothing.
                String lato = set.getString(10);
                if (lato.equals("S")) {
                    db.mappaDescrizioniSegnaleSx.put(set.getInt(8), set.getString(9));
                }
                if (lato.equals(" ")) {
                    db.mappaDescrizioniBinario.put(set.getInt(8), set.getString(9));
                }
                if (lato.equals("D")) {
                    db.mappaDescrizioniSegnaleDx.put(set.getInt(8), set.getString(9));
                }
                db.uuid = set.getString(11);
            }
            // Adds the last track, which the loop never reaches.
            if (db.idBinario > 0) {
                ret.put(db.idBinario, db);
            }
            set.close();
            pstmt.close();
            return ret;
        } catch (SQLException ex) {
            return null;
        }
    }

    /**
     * Returns one entry per arc touching the locality, keyed by arc id, so a second row for the
     * same arc replaces the first. Returns null on an SQL error, after logging it.
     */
    protected Map<Integer, DatiArcoLocalita> leggiDatiArcoLocalita(int idLocalita) {
        Map<Integer, DatiArcoLocalita> mdal = new HashMap<Integer, DatiArcoLocalita>();
        try {
            PreparedStatement pstmt = con.prepareStatement("SELECT \"IDArco\", \"IDLocalita\", \"Lato\", \"Posizione\" FROM \"tblArcoLocalita\" WHERE \"IDLocalita\"=?;");
            pstmt.setInt(1, idLocalita);
            ResultSet set = pstmt.executeQuery();
            while (set.next()) {
                DatiArcoLocalita dal = new DatiArcoLocalita();
                dal.idArco = set.getInt("IDArco");
                dal.idLocalita = set.getInt("IDLocalita");
                dal.posizione = set.getInt("Posizione");
                try {
                    // A side text that is not an enum constant falls back to S.
                    dal.lato = DatiArcoLocalita.LatoStazione.valueOf(set.getString("Lato"));
                } catch (IllegalArgumentException ex) {
                    dal.lato = DatiArcoLocalita.LatoStazione.S;
                }
                mdal.put(dal.idArco, dal);
            }
            set.close();
            pstmt.close();
        } catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            mdal = null;
        }
        return mdal;
    }

    /**
     * Builds the track-choice matrix for one locality. ORDER BY Priorita feeds the choices to
     * aggiungiSceltaBinario in ascending priority. On an SQL error the error is logged and the
     * matrix holds the rows added so far.
     */
    protected MatriciStazione leggiMatriciStazione(int idLocalita) {
        MatriciStazioneImpl matriciStazione = new MatriciStazioneImpl(idLocalita, null, null);
        try {
            PreparedStatement pstmt = con.prepareStatement("SELECT \"IDArcoIngresso\", \"IDBinarioStazione\", \"IDArcoUscita\", \"TipoPassaggio\", \"Priorita\" FROM \"tblMatriceStazione\" WHERE \"IDLocalita\" = ? ORDER BY \"Priorita\";");
            pstmt.setInt(1, idLocalita);
            ResultSet set = pstmt.executeQuery();
            while (set.next()) {
                Integer idArcoIngresso = set.getInt(1);
                // An arc id of 0, including SQL NULL, which getInt returns as 0, means there is no
                // entry arc.
                if (idArcoIngresso == 0) {
                    idArcoIngresso = null;
                }
                Integer idArcoUscita = set.getInt(3);
                if (idArcoUscita == 0) {
                    idArcoUscita = null;
                }
                String tipoPassaggio = set.getString(4);
                // A two-space passage type is stored as an empty string.
                if (tipoPassaggio.equals("  ")) {
                    tipoPassaggio = "";
                }
                // Missing arcs override the stored type: no entry arc gives "PN" and no exit arc
                // gives "AN". The exit check runs last, so a row with both arcs missing ends up as
                // "AN".
                if (idArcoIngresso == null) {
                    tipoPassaggio = "PN";
                }
                if (idArcoUscita == null) {
                    tipoPassaggio = "AN";
                }
                // The arguments are not in column order: entry arc, exit arc, type, priority
                // (column 5), then track (column 2).
                matriciStazione.aggiungiSceltaBinario(idArcoIngresso, idArcoUscita, tipoPassaggio, set.getInt(5), set.getInt(2));
            }
            set.close();
            pstmt.close();
        } catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        }
        return matriciStazione;
    }

    /**
     * Lists the platforms of one locality in ascending Posizione. Returns null on an SQL error,
     * after logging it.
     */
    protected List<DatiMarciapiede> leggiMarciapiedi(int idLocalita) {
        LinkedList<DatiMarciapiede> ldm = new LinkedList<DatiMarciapiede>();
        try {
            PreparedStatement pstmt = con.prepareStatement("SELECT \"IDMarciapiede\", \"Posizione\", \"Lunghezza\" , \"PosizioneAsseStazione\" FROM \"tblMarciapiede\" WHERE \"IDLocalita\"=? ORDER BY \"Posizione\";");
            pstmt.setInt(1, idLocalita);
            ResultSet set = pstmt.executeQuery();
            while (set.next()) {
                DatiMarciapiede dm = new DatiMarciapiede(false);
                dm.idMarciapiede = set.getInt(1);
                dm.posizione = set.getInt(2);
                // Taken from the parameter rather than the row, because the query does not select
                // IDLocalita.
                dm.idLocalita = idLocalita;
                dm.lunghezza = set.getInt(3);
                if (set.wasNull()) {
                    dm.lunghezza = null;
                }
                dm.posizioneAsseStazione = set.getInt(4);
                if (set.wasNull()) {
                    dm.posizioneAsseStazione = null;
                }
                ldm.add(dm);
            }
            set.close();
            pstmt.close();
        } catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            ldm = null;
        }
        return ldm;
    }

    /**
     * Builds every arc of the scenario, keyed by arc id, with its type resolved from lDTDA. The
     * LEFT JOIN keeps arcs that have no code rows, and ORDER BY IDArco lets rows sharing an id be
     * merged into one object. Returns null on an SQL error, without logging.
     */
    protected Map<Integer, DatiArco> mapArchi(int idScenario, List<IDatiTipoDiArco> lDTDA) {
        try {
            Map<Integer, IDatiTipoDiArco> mapDTDA = new HashMap<Integer, IDatiTipoDiArco>();
            for (IDatiTipoDiArco dtda : lDTDA) {
                mapDTDA.put(dtda.getID(), dtda);
            }
            Map<Integer, DatiArco> mapArchi = new HashMap<Integer, DatiArco>();
            PreparedStatement pstmt = con.prepareStatement("SELECT * FROM \"tblArco\" LEFT JOIN \"tblArcoCodice\" ON (\"tblArco\".\"IDArco\" = \"tblArcoCodice\".\"IDArco\") WHERE (\"IDScenario\"=?) ORDER BY \"tblArco\".\"IDArco\";");
            pstmt.setInt(1, idScenario);
            ResultSet res = pstmt.executeQuery();
            DatiArco da = new DatiArco(false);
            while (res.next()) {
                int idArco = res.getInt("IDArco");
                if (idArco != da.idArco) {
                    if (da.idArco != 0) {
                        // An arc with no code row gets IDTipoCodice NULL, which reads as 0, so a
                        // (0, null) entry is put into the map. It is removed before the arc is
                        // stored.
                        da.mappaDescrizioni.remove(Integer.valueOf(0));
                        mapArchi.put(da.idArco, da);
                    }
                    da = new DatiArco(false);
                }
                da.idArco = idArco;
                da.uuid = res.getString("UUID");
                da.idLocalitaDestinazione = res.getInt("IDDestinazione");
                da.idLocalitaProvenienza = res.getInt("IDProvenienza");
                da.lunghezza = res.getInt("Lunghezza");
                da.setTipo(mapDTDA.get(res.getInt("IDTipo")));
                da.idGestore = res.getInt("IDGestore");
                da.trattaDiStazione = res.getBoolean("TrattaDiStazione");
                da.idLinea = res.getInt("IDLinea");
                if (res.wasNull()) {
                    da.idLinea = null;
                }
                da.progressivo = res.getInt("Progressiva");
                if (res.wasNull()) {
                    da.progressivo = null;
                }
                String usoArco = res.getString("UsoArco");
                if (res.wasNull()) {
                    da.usoArco = null;
                } else {
                    // Text that matches no UsoArco constant throws IllegalArgumentException. That
                    // exception is not an SQLException, so it is not caught here and reaches the
                    // caller.
                    da.usoArco = IDatiArco.UsoArco.valueOf(usoArco);
                }
                if (res.wasNull()) {
                    da.usoArco = null;
                }
                // One entry per joined row. For an arc with no codes this puts the key 0 that is
                // removed when the arc is stored.
                da.mappaDescrizioni.put(res.getInt("IDTipoCodice"), res.getString("CodiceArco"));
            }
            // Adds the last arc and applies the same cleanup of key 0.
            if (da.idArco > 0) {
                da.mappaDescrizioni.remove(Integer.valueOf(0));
                mapArchi.put(da.idArco, da);
            }
            res.close();
            pstmt.close();
            return mapArchi;
        } catch (SQLException ex) {
            return null;
        }
    }

    /**
     * Collects the (arc, station track) pairs of straight routes for one locality, reaching the
     * locality through the track's IDLocalita. On an SQL error the stack trace is printed and the
     * pairs read so far are returned.
     */
    public Set<DatiItinerarioDrittaStazione> leggiDatiItinerariDrittaStazione(int idLocalita) {
        Set<DatiItinerarioDrittaStazione> ret = new HashSet<DatiItinerarioDrittaStazione>();
        try {
            Statement stmt = con.createStatement();
            ResultSet res = stmt.executeQuery("SELECT \"tblItinerariStazione\".\"IDArco\", \"tblItinerariStazione\".\"IDBinarioStazione\" FROM \"tblItinerariStazione\" JOIN \"tblBinarioStazione\" ON (\"tblBinarioStazione\".\"IDBinarioStazione\"=\"tblItinerariStazione\".\"IDBinarioStazione\") JOIN \"tblLocalita\" ON (\"tblLocalita\".\"IDLocalita\" = \"tblBinarioStazione\".\"IDLocalita\") WHERE \"tblLocalita\".\"IDLocalita\"=" + idLocalita);
            while (res.next()) {
                DatiItinerarioDrittaStazione dids = new DatiItinerarioDrittaStazione();
                dids.idArco = res.getInt(1);
                dids.idBinarioStazione = res.getInt(2);
                ret.add(dids);
            }
            res.close();
            stmt.close();
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
        return ret;
    }

    /**
     * Collects the (entry arc, exit arc) pairs of straight junction routes. A pair belongs to the
     * locality when its entry arc's IDDestinazione equals idLocalita. On an SQL error the stack
     * trace is printed and the pairs read so far are returned.
     */
    public Set<DatiItinerarioDrittaBivio> leggiDatiItinerariDrittaBivio(int idLocalita) {
        Set<DatiItinerarioDrittaBivio> ret = new HashSet<DatiItinerarioDrittaBivio>();
        try {
            Statement stmt = con.createStatement();
            ResultSet res = stmt.executeQuery("SELECT \"tblItinerariBivio\".\"IDArcoIn\", \"tblItinerariBivio\".\"IDArcoOut\" FROM \"tblItinerariBivio\" JOIN \"tblArco\" ON (\"tblArco\".\"IDArco\"=\"tblItinerariBivio\".\"IDArcoIn\") WHERE \"tblArco\".\"IDDestinazione\"=" + idLocalita);
            while (res.next()) {
                DatiItinerarioDrittaBivio dids = new DatiItinerarioDrittaBivio();
                dids.idArcoIngresso = res.getInt(1);
                dids.idArcoUscita = res.getInt(2);
                ret.add(dids);
            }
            res.close();
            stmt.close();
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
        return ret;
    }

}
