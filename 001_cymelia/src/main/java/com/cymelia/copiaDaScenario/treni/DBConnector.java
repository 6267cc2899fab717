/*
 * Loads a stored timetable scenario from a relational database over JDBC into the Dati*
 * structures: scenarios, arcs, station tracks, lines, locations, train and family routes,
 * composition changes, periodicities and collections. Each method runs one or two SQL queries on
 * the shared connection and maps each row onto data objects. SQL NULL becomes Java null (or 0 for
 * collection ids) through wasNull checks. Several readers sort joined rows by id and fold all code
 * rows of one id into a single object. Lookup lists passed in (arc types, location types, load
 * factors, compositions, ranks) are first indexed by ID so rows resolve to the caller's shared
 * objects. Most methods catch SQLException, log it to "mainLogger" and return null, though some
 * return what they gathered so far.
 */
package com.cymelia.copiaDaScenario.treni;

import com.cymelia.fondamentali.StrokeParser;
import com.cymelia.motoreOrario.datiComuni.datamodel.IComposizioni;
import com.cymelia.motoreOrario.datiComuni.datamodel.IRanghi;
import com.cymelia.motoreOrario.datiComuni.datamodel.ITipiCodice;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.DatiCambioComposizioneFamiglia;
import com.cymelia.strutture.DatiCambioComposizioneTreno;
import com.cymelia.strutture.DatiCambioNumero;
import com.cymelia.strutture.DatiCategoriaTreno;
import com.cymelia.strutture.DatiCollezione;
import com.cymelia.strutture.DatiFamigliaPercorsoArco;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiFamigliaTreni;
import com.cymelia.strutture.DatiLinea;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorsoArco;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiPeriodicitaFamiglia;
import com.cymelia.strutture.DatiPeriodicitaTreno;
import com.cymelia.strutture.DatiScenario;
import com.cymelia.strutture.DatiTrenoFamiglia;
import com.cymelia.strutture.DatiTrenoSingolo;
import com.cymelia.strutture.IDatiComposizione;
import com.cymelia.strutture.IDatiFamigliaTreni;
import com.cymelia.strutture.IDatiRango;
import com.cymelia.strutture.IDatiStationLoadFactor;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.IDatiTipoDiArco;
import com.cymelia.strutture.IDatiTipoDiLocalita;
import com.cymelia.strutture.TipoPassaggio;

import java.awt.BasicStroke;
import java.awt.Color;
import java.sql.Array;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Reads only: it holds one Connection and never commits, rolls back or closes it, so the caller
 * owns the connection's lifetime and transaction state.
 */
public class DBConnector {

    /**
     * Shared by every query below; each method creates and closes its own Statement or
     * PreparedStatement on it.
     */
    private Connection con;

    /**
     * The constructor is protected, so instances come from subclasses or from classes in the same
     * package.
     */
    protected DBConnector(Connection connection) {
        this.con = connection;
    }

    /**
     * Returns every scenario in tblScenario keyed by IDScenario, with no filter; returns null if
     * any SQLException occurs, discarding rows already read.
     */
    protected Map<Integer, DatiScenario> leggiScenari() {
        Map<Integer, DatiScenario> ret = new HashMap<>();
        DatiScenario ds;
        try {
            Statement stmt = con.createStatement();
            ResultSet set = stmt.executeQuery("SELECT * FROM \"tblScenario\";");
            Date dataInizio, dataFine;
            String descrizione;
            while (set.next()) {
                dataInizio = set.getDate("DataInizio");
                dataFine = set.getDate("DataFine");
                descrizione = set.getString("Descrizione");
                ds = new DatiScenario(dataInizio, dataFine, descrizione);
                ds.idScenario = set.getInt("IDScenario");
                // The stored flag means editing is blocked, so it is inverted: BloccoEditing true
                // gives editabile false.
                ds.editabile = !set.getBoolean("BloccoEditing");
                ds.commento = set.getString("Commento");
                ds.hashCodeScenario = set.getString("HashCodeScenario");
                // The creation Timestamp is rewrapped as java.sql.Date from its millisecond value,
                // so the time of day stays in the underlying long.
                ds.dataCreazione = new Date(set.getTimestamp("Creazione").getTime());
                ds.salvataggioStorico = set.getBoolean("VersioniAttivate");
                // Rows are keyed by id, so a repeated IDScenario would replace the earlier entry.
                ret.put(ds.idScenario, ds);
            }
            stmt.close();
            return ret;
        } catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        }
        return null;
    }
    
    
    /**
     * Builds every arc of the scenario, keyed by idArco, with its codes per code type in
     * mappaDescrizioni. The LEFT JOIN yields one row per (arc, code) pair and ORDER BY IDArco
     * keeps each arc's rows together, so the loop can fold them into one DatiArco. An SQLException
     * is logged, and the arcs already completed are still returned in the map, so a failure gives
     * a partial result, not null.
     */
    protected Map<Integer, DatiArco> mapArchi(int idScenario, List<IDatiTipoDiArco> lDTDA) {
        Map<Integer, DatiArco> map = null;
        List<DatiArco> net = null;
        
        if (net == null) {
            // Indexes the arc types by ID so each row's IDTipo resolves directly; an IDTipo with
            // no matching type passes null to setTipo.
            Map<Integer, IDatiTipoDiArco> mapDTDA = new HashMap<>();
                for (IDatiTipoDiArco dtda : lDTDA) {
                    mapDTDA.put(dtda.getID(), dtda);
                }
            
            net = new LinkedList<>();
            
            try {
                PreparedStatement pstmt = con.prepareStatement("SELECT * FROM \"tblArco\""
                        + " LEFT JOIN \"tblArcoCodice\" ON (\"tblArco\".\"IDArco\" = \"tblArcoCodice\".\"IDArco\")"
                        + " WHERE (\"IDScenario\"=?) ORDER BY \"tblArco\".\"IDArco\";");
                pstmt.setInt(1, idScenario);
                ResultSet res = pstmt.executeQuery();
                
                // Placeholder before the first row: it is never added, because the flush below
                // only runs for a nonzero idArco, which relies on a fresh DatiArco starting at 0.
                DatiArco da = new DatiArco(false);
                while (res.next()) {
                    int idArco = res.getInt("IDArco");
                    
                    // A change of IDArco marks the end of the previous arc's group: that arc is
                    // stored and a fresh object collects the new one.
                    if (idArco != da.idArco) {
                        if (da.idArco != 0) {
                            // An arc with no code row still appears through the LEFT JOIN with
                            // NULL code columns; getInt turns that NULL into key 0 and getString
                            // gives null, so entry 0 is dropped. Example: arc 12 with no codes
                            // yields put(0, null), then remove(0) leaves an empty map.
                            da.mappaDescrizioni.remove(0);
                            net.add(da);
                        }
                        da = new DatiArco(false);
                    }
                    // The tblArco columns repeat on every row of the same arc, so reassigning them
                    // on each row leaves the same values; only the code map grows per row.
                    da.idArco = idArco;
                    da.uuid = res.getString("UUID");
                    da.idLocalitaDestinazione = res.getInt("IDDestinazione");
                    da.idLocalitaProvenienza = res.getInt("IDProvenienza");
                    da.lunghezza = res.getInt("Lunghezza");
                    da.setTipo(mapDTDA.get(res.getInt("IDTipo")));
                    da.idGestore = res.getInt("IDGestore");
                    da.trattaDiStazione = res.getBoolean("TrattaDiStazione");
                    // One code per joined row, keyed by IDTipoCodice; two rows with the same code
                    // type for one arc keep the later text.
                    da.mappaDescrizioni.put(res.getInt("IDTipoCodice"), res.getString("CodiceArco"));
                }
                // The loop stores an arc only when the next id appears, so the last arc has to be
                // flushed here; an empty result leaves the placeholder out.
                if (da.idArco > 0) {
                    da.mappaDescrizioni.remove(0);
                    net.add(da);
                }
                
                res.close();
                pstmt.close();
            } catch (SQLException ex) {
                Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            }
        }
        
        if (net != null) {
            map = new HashMap<>();
            // Converts the list to the id-keyed map returned to the caller; ids are unique here
            // because each group produced one object.
            for (DatiArco da : net) {
                map.put(da.idArco, da);
            }
        }
        
        return map;
    }

    /**
     * Returns the tracks of one location with their names split by side. The inner JOIN drops
     * tracks that have no code row at all, and ordering by IDBinarioStazione groups each track's
     * rows so they fold into one DatiBinario. Returns null on SQLException.
     */
    protected LinkedList<DatiBinario> leggiBinariStazione(int idLocalita) {
        LinkedList<DatiBinario> ldb = new LinkedList<>();
        try {
            PreparedStatement pstmt = con.prepareStatement("SELECT \"tblBinarioStazione\".\"IDBinarioStazione\", \"Lunghezza\", "
                    + "\"Posizione\", \"PosizioneAsseStazione\", \"IngressoSuOccupato\", \"IDMarciapiede\", "
                    + "\"IDTipoCodice\", \"Nome\", \"Lato\", \"UUID\" FROM \"tblBinarioStazione\" JOIN \"tblBinarioStazioneCodice\" ON "
                    + "(\"tblBinarioStazione\".\"IDBinarioStazione\" = \"tblBinarioStazioneCodice\".\"IDBinarioStazione\") WHERE "
                    + "\"IDLocalita\"=? ORDER BY \"tblBinarioStazione\".\"IDBinarioStazione\";");
            pstmt.setInt(1, idLocalita);
            ResultSet set = pstmt.executeQuery();
            DatiBinario db = new DatiBinario(false);
            while (set.next()) {
                // Columns are read by position in the SELECT order: 1 track id, 2 length, 3
                // position, 4 axis position, 5 entry flag, 6 platform, 7 code type, 8 name, 9
                // side, 10 UUID.
                int idBinario = set.getInt(1);
                // Same grouping as in mapArchi: a new track id closes the previous track, and the
                // starting placeholder is skipped by the greater-than-zero test.
                if (db.idBinario != idBinario) {
                    if (db.idBinario > 0) {
                        ldb.add(db);
                    }
                    db = new DatiBinario(false);
                }
                db.idBinario = idBinario;
                db.idLocalita = idLocalita;
                db.lunghezza = set.getInt(2);
                // wasNull refers to the column just read, so each nullable Integer is checked
                // right after its own getInt; otherwise a NULL length would be stored as 0.
                if (set.wasNull()) {
                    db.lunghezza = null;
                }
                db.posizione = set.getInt(3);
                db.posizioneAsseStazione = set.getInt(4);
                if (set.wasNull()) {
                    db.posizioneAsseStazione = null;
                }
                db.ingressoSuOccupato = set.getBoolean(5);
                db.idMarciapiede = set.getInt(6);
                if (set.wasNull()) {
                    db.idMarciapiede = null;
                }
                // The side code decides which of three maps gets this row's name: "S" and "D" fill
                // the left and right signal maps, a single space fills the track's own names, and
                // any other value is ignored. Example: three rows for track 7 with sides "S", " "
                // and "D" give one DatiBinario with one entry in each map.
                String lato = set.getString(9);
                if (lato.equals("S")) {
                    db.mappaDescrizioniSegnaleSx.put(set.getInt(7), set.getString(8));
                }
                if (lato.equals(" ")) {
                    db.mappaDescrizioniBinario.put(set.getInt(7), set.getString(8));
                }
                if (lato.equals("D")) {
                    db.mappaDescrizioniSegnaleDx.put(set.getInt(7), set.getString(8));
                }
                db.uuid = set.getString(10);
            }
            // Flushes the last track, which the loop only stores when a different id follows.
            if (db.idBinario > 0) {
                ldb.add(db);
            }
            set.close();
            pstmt.close();
            return ldb;
        } catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        }
        return null;
    }
    
    /**
     * Builds the scenario's lines with their descriptions per code type in two passes. The first
     * pass groups descriptions by IDLinea; the second reads id and UUID and creates a DatiLinea
     * only for ids found in the first pass. Because the first query is a LEFT JOIN, a line without
     * code rows is still present there, holding the entry that getTipoCodiceDaId returns for 0
     * mapped to null. On SQLException the lines built so far are returned, never null.
     */
    public Map<Integer, DatiLinea> mapLinee(int idScenario, ITipiCodice datiTipiCodice) {
        Map<Integer, DatiLinea> mapLinee = new HashMap<>();
        
        try {
            //prendo le descrizioni
            HashMap<Integer, HashMap<IDatiTipoCodice, String>> mapDescrizioni = new HashMap<>(); 
            PreparedStatement pstmt = 
                    con.prepareStatement("SELECT \"tblLinea\".\"IDLinea\", \"IDTipoCodice\", \"Descrizione\" FROM \"tblLinea\" "
                            + "LEFT JOIN \"tblLineaCodice\" ON (\"tblLinea\".\"IDLinea\" = \"tblLineaCodice\".\"IDLinea\")"
                            + " WHERE \"IDScenario\"=? ORDER BY \"tblLinea\".\"IDLinea\";");
            pstmt.setInt(1, idScenario);
            ResultSet res = pstmt.executeQuery();
            while (res.next()) {
                int idG = res.getInt("IDLinea");
                // Get-or-create of the per-line description map, so rows of the same line in any
                // order land in one map.
                HashMap<IDatiTipoCodice, String> m = mapDescrizioni.get(idG);
                if (m == null) {
                    m = new HashMap<>();
                    mapDescrizioni.put(idG, m);
                }
                // Code type ids are resolved through the caller's ITipiCodice, so the inner map is
                // keyed by those objects, not by numeric ids.
                IDatiTipoCodice dtc = datiTipiCodice.getTipoCodiceDaId(res.getInt("IDTipoCodice"));
                m.put(dtc, res.getString("Descrizione"));
            }

            res.close();
            pstmt.close();

            //adesso aggiungo le linee
            pstmt = con.prepareStatement("SELECT \"tblLinea\".\"IDLinea\", \"UUID\" FROM \"tblLinea\" WHERE \"IDScenario\"=?");
            pstmt.setInt(1, idScenario);
            res = pstmt.executeQuery();
            while (res.next()) {
                int idLinea = res.getInt(1);
                String uuid = res.getString(2);
                // Only lines seen in the first pass are built; with the LEFT JOIN above that
                // covers every line of the scenario read by both queries.
                if (mapDescrizioni.containsKey(idLinea)) {
                    // The description map from the first pass is handed to DatiLinea as is; this
                    // code makes no copy of it.
                    DatiLinea dl = new DatiLinea(idLinea, uuid, mapDescrizioni.get(idLinea), null, false);
                    mapLinee.put(dl.getID(), dl);
                }
            }
            res.close();
            pstmt.close();
        } catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        }
        return mapLinee;
    }

    /**
     * Builds the scenario's locations keyed by idLocalita, with one code entry per joined code
     * row. The inner JOIN leaves out locations that have no code row. Type and station load factor
     * are resolved through ID-indexed maps built from the caller's lists. Returns null on
     * SQLException, discarding locations already read.
     */
    protected Map<Integer, DatiLocalita> mapLocalita(int idScenario, List<IDatiTipoDiLocalita> lDTDL, List<IDatiStationLoadFactor> lDSLF) {
        Map<Integer, DatiLocalita> mdl = new HashMap<>();
        try {
            // Type and load-factor lists are indexed by ID once, so every row does a constant-time
            // lookup instead of scanning the lists.
            Map<Integer, IDatiTipoDiLocalita> mapDTDL = new HashMap<>();
                for (IDatiTipoDiLocalita dtdl : lDTDL) {
                    mapDTDL.put(dtdl.getID(), dtdl);
                }
            
            Map<Integer, IDatiStationLoadFactor> mapDSLF = new HashMap<>();
                for (IDatiStationLoadFactor dslf : lDSLF) {
                    mapDSLF.put(dslf.getID(), dslf);
                }
                
            PreparedStatement pstmt = con.prepareStatement("SELECT * FROM \"tblLocalita\""
                    + " JOIN \"tblLocalitaCodice\" ON (\"tblLocalita\".\"IDLocalita\" = \"tblLocalitaCodice\".\"IDLocalita\")"
                    + " WHERE \"IDScenario\"=? ORDER BY \"tblLocalita\".\"IDLocalita\";");
            pstmt.setInt(1, idScenario);
            ResultSet res = pstmt.executeQuery();
            
            DatiLocalita dl = new DatiLocalita(false);
            while (res.next()) {
                int idLoc = res.getInt("IDLocalita");

                // Grouping as in mapArchi: when the id changes the finished location goes into the
                // result and a new object starts; the placeholder is skipped by the
                // greater-than-zero test.
                if (dl.idLocalita != idLoc) {
                    if (dl.idLocalita > 0) {
                        mdl.put(dl.idLocalita, dl);
                    }
                    dl = new DatiLocalita(false);
                }
                dl.idLocalita = idLoc;
                dl.uuid = res.getString("UUID");
                dl.idGestore = res.getInt("IDGestore");
                dl.setTipo(mapDTDL.get(res.getInt("IDTipoLocalita")));
                // A NULL IDStationLoadFactor reads as 0, so the lookup uses key 0 and gives null
                // unless a factor with ID 0 was passed in.
                dl.setStationLoadFactor( mapDSLF.get(res.getInt("IDStationLoadFactor")));
                
                // getDouble returns 0.0 for NULL, so the following wasNull check is what tells a
                // missing coordinate from a real 0.0 latitude.
                dl.latitudine = res.getDouble("Latitudine");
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
                // Each joined row contributes one code keyed by IDTipoCodice; the other columns
                // repeat on every row of the location.
                dl.mappaDescrizioni.put(res.getInt("IDTipoCodice"), res.getString("CodiceLocalita"));
                dl.stazioneDiConfine = res.getBoolean("StazioneDiConfine");
            }
            // Flushes the last location, which the loop only stores when the next id appears.
            if (dl.idLocalita > 0) {
                mdl.put(dl.idLocalita, dl);
            }
            res.close();
            pstmt.close();
            return mdl;
        } catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        }
        return null;
    }
    
    
    /**
     * Maps every train number in the scenario to its train id, across all number changes. A train
     * with several numbers yields several keys; the same number used by two trains keeps only one
     * id, and without ORDER BY which one is not fixed. Returns null on SQLException.
     */
    protected Map<String, Integer> leggiNumeriTreno(int idScenario) {
        Map<String, Integer> numeriTreno = new HashMap<>();
        try {
            PreparedStatement pstmt = con.prepareStatement("SELECT \"tblCambioNumero\".\"IDTreno\", "
                    + "\"NumeroTreno\" FROM \"tblCambioNumero\""
                    + "JOIN \"tblTreno\" ON (\"tblTreno\".\"IDTreno\"=\"tblCambioNumero\".\"IDTreno\") "
                    + "WHERE \"IDScenario\"=?");
            pstmt.setInt(1, idScenario);
            ResultSet res = pstmt.executeQuery();
            while (res.next()) {
                // Key is the number text (column 2), value the train id (column 1).
                numeriTreno.put(res.getString(2), res.getInt(1));
            }
            res.close();
            pstmt.close();
            return numeriTreno;
        } catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        }
        return null;
    }

    /**
     * Maps family descriptions to family ids for the scenario; families with a NULL description
     * are skipped, and a repeated description keeps the id of the later row. Returns null on
     * SQLException.
     */
    protected Map<String, Integer> leggiNomiFamiglie(int idScenario) {
        Map<String, Integer> nomiFamiglie = new HashMap<>();
        try {
            PreparedStatement pstmt = con.prepareStatement("SELECT \"DescrizioneFamiglia\", \"IDFamiglia\" FROM \"tblFamigliaTreni\" WHERE \"IDScenario\"=?");
            pstmt.setInt(1, idScenario);
            ResultSet res = pstmt.executeQuery();
            while (res.next()) {
                String nome = res.getString(1);
                if (nome != null) {
                    nomiFamiglie.put(nome, res.getInt(2));
                }
            }
            res.close();
            pstmt.close();
            return nomiFamiglie;
        } catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        }
        return null;
    }

    /**
     * Reads a single train's route as one DatiPercorsoLocalita per passage, in passage order. The
     * LEFT JOIN on both IDTreno and Passaggio attaches the arc leaving that passage when a
     * tblPercorsoArco row exists; otherwise the arc columns are NULL and no arc object is made.
     * Nullable times and dwell values become null instead of 0. Returns null on SQLException.
     */
    protected LinkedList<DatiPercorsoLocalita> leggiPercorsoTreno(int idTreno) {
        try {
            Statement stmt = con.createStatement();
            LinkedList<DatiPercorsoLocalita> percorso = new LinkedList<>();

            String query = "SELECT \"tblPercorsoLocalita\".\"IDTreno\", \"tblPercorsoLocalita\".\"Passaggio\", \"TipoPassaggio\", \"IDLocalita\", "
                    + "\"IDBinario\", \"Arrivo\", \"Partenza\", \"ArrivoPubblicato\", \"PartenzaPubblicata\", \"TempoDiSostaMinimo\", "
                    + "\"TempoDiSostaAddizionale\", \"TempoDiSostaSupplementare\", \"IDArco\", \"TempoPercorrenzaMinimo\", "
                    + "\"TempoPercorrenzaAggiunto\", \"TempoPercorrenzaSupplementare\", \"TempoPercorrenzaUlteriore\", "
                    + "\"VelocitaImpostazione\", \"VelocitaMassima\", \"OrarioInterpolato\", \"ServiceCode\" "
                    + "FROM \"tblTreno\" JOIN \"tblPercorsoLocalita\" ON "
                    + "(\"tblPercorsoLocalita\".\"IDTreno\" = \"tblTreno\".\"IDTreno\") LEFT JOIN \"tblPercorsoArco\" "
                    + "ON (\"tblPercorsoLocalita\".\"IDTreno\" = \"tblPercorsoArco\".\"IDTreno\" AND \"tblPercorsoLocalita\".\"Passaggio\"=\"tblPercorsoArco\".\"Passaggio\")"
                    + " WHERE \"tblPercorsoLocalita\".\"IDTreno\"="+idTreno+" "
                    + "ORDER BY \"tblPercorsoLocalita\".\"IDTreno\",\"Passaggio\";";
            ResultSet res = stmt.executeQuery(query);
            DatiPercorsoLocalita dpl;
            while (res.next()) {
                dpl = new DatiPercorsoLocalita();
                dpl.passaggio = res.getInt("Passaggio");
                // The stored text must match a TipoPassaggio constant name exactly; valueOf throws
                // IllegalArgumentException otherwise, and this method catches only SQLException.
                dpl.tipoPassaggio = TipoPassaggio.valueOf(res.getString("TipoPassaggio"));
                dpl.idLocalita = res.getInt("IDLocalita");
                dpl.idBinarioPiazzamento = res.getInt("IDBinario");
                if (res.wasNull()) {
                    dpl.idBinarioPiazzamento = null;
                }
                // Arrival and departure stay null when absent, so a passage without an arrival or
                // departure is kept apart from one at time 0.
                dpl.oraArrivo = res.getInt("Arrivo");
                if (res.wasNull()) {
                    dpl.oraArrivo = null;
                }
                dpl.oraPartenza = res.getInt("Partenza");
                if (res.wasNull()) {
                    dpl.oraPartenza = null;
                }
                dpl.arrivoPubblicato = res.getInt("ArrivoPubblicato");
                if (res.wasNull()) {
                    dpl.arrivoPubblicato = null;
                }
                dpl.partenzaPubblicata = res.getInt("PartenzaPubblicata");
                if (res.wasNull()) {
                    dpl.partenzaPubblicata = null;
                }
                dpl.tempoDiSostaMinimo = res.getInt("TempoDiSostaMinimo");
                if (res.wasNull()) {
                    dpl.tempoDiSostaMinimo = null;
                }
                dpl.tempoDiSostaAddizionale = res.getInt("TempoDiSostaAddizionale");
                if (res.wasNull()) {
                    dpl.tempoDiSostaAddizionale = null;
                }
                dpl.tempoDiSostaSupplementare = res.getInt("TempoDiSostaSupplementare");
                if (res.wasNull()) {
                    dpl.tempoDiSostaSupplementare = null;
                }

                // Whether the arc's own id is NULL decides whether this passage has arc data; the
                // remaining arc columns are read only in that case.
                int idArco = res.getInt("IDArco");
                if (!res.wasNull()) {
                    DatiPercorsoArco dpa = new DatiPercorsoArco();
                    dpa.idTreno = dpl.idTreno;
                    // The arc record shares this passage's passage number, tying the arc to the
                    // location it follows in the route.
                    dpa.passaggio = dpl.passaggio;
                    dpl.datiPercorsoArco = dpa;
                    dpa.idArco = idArco;
                    dpa.tempoPercorrenzaMinimo = res.getInt("TempoPercorrenzaMinimo");
                    if (res.wasNull()) {
                        dpa.tempoPercorrenzaMinimo = null;
                    }
                    dpa.tempoPercorrenzaAddizionale = res.getInt("TempoPercorrenzaAggiunto");
                    if (res.wasNull()) {
                        dpa.tempoPercorrenzaAddizionale = null;
                    }
                    dpa.tempoPercorrenzaSupplementare = res.getInt("TempoPercorrenzaSupplementare");
                    if (res.wasNull()) {
                        dpa.tempoPercorrenzaSupplementare = null;
                    }
                    dpa.tempoPercorrenzaUlteriore = res.getInt("TempoPercorrenzaUlteriore");
                    if (res.wasNull()) {
                        dpa.tempoPercorrenzaUlteriore = null;
                    }
                    // Speeds are read into local Integers first so the setters receive null rather
                    // than 0 when the column is NULL.
                    Integer velocitaImpostazione = res.getInt("VelocitaImpostazione");
                    if (res.wasNull()) {
                        velocitaImpostazione = null;
                    }
                    dpa.setVelocitaImpostazione(velocitaImpostazione);
                    Integer velocitaMassima = res.getInt("VelocitaMassima");
                    if (res.wasNull()) {
                        velocitaMassima = null;
                    }
                    dpa.setVelocitaMassima(velocitaMassima);
                    String serviceCode = res.getString("ServiceCode");
                    if (res.wasNull()) {
                        serviceCode = null;
                    }
                    dpa.setServiceCode(serviceCode);
                }
                // Read for every passage, whether or not an arc row matched.
                dpl.orarioInterpolato = res.getBoolean("OrarioInterpolato");

                // Rows come ordered by passage, so appending keeps the route in travel order.
                percorso.addLast(dpl);
            }
            res.close();
            stmt.close();

            return percorso;
        } catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        }
        return null;
    }

    /**
     * Reads one train's header data and its number changes. The join with tblTrenoSingolo on
     * IDTreno and Tipo keeps only trains stored in that table; the LEFT JOIN with tblCambioNumero
     * gives one row per number change, ordered by Passaggio. The first row builds the train and
     * its first number change; each later row adds one more change. Returns null when the train
     * has no matching row or on SQLException.
     */
    protected DatiTrenoSingolo leggiDatiTrenoSingolo(int idTreno) {
        try {
            DatiTrenoSingolo dt = null;
            IDTreno idT = new IDTreno(idTreno);
            PreparedStatement pstmt = con.prepareStatement("SELECT \"tblTreno\".\"IDTreno\", \"tblTreno\".\"IDVersione\", \"IDCollezione\", \"Nome\", "
                    + "\"Attivo\", \"IDCategoriaTreno\", \"IDGestore\", \"BufferPrima\", \"UtenteBlocco\", \"Passaggio\", \"NumeroTreno\", "
                    + "\"Colore\", \"RTCTime\", \"RTCFolder\", \"DatiCalcoloTDP\", \"AllungamentiCalcolati\" "
                    + "FROM \"tblTrenoSingolo\" JOIN \"tblTreno\" ON(\"tblTrenoSingolo\".\"IDTreno\"=\"tblTreno\".\"IDTreno\" AND \"tblTrenoSingolo\".\"Tipo\"=\"tblTreno\".\"Tipo\") "
                    + "LEFT JOIN \"tblCambioNumero\" ON (\"tblTreno\".\"IDTreno\"=\"tblCambioNumero\".\"IDTreno\") "
                    + "WHERE \"tblTreno\".\"IDTreno\"=? ORDER BY \"tblTreno\".\"IDTreno\",\"Passaggio\";");
            pstmt.setInt(1, idTreno);
            ResultSet res = pstmt.executeQuery();
            DatiCambioNumero dcn;
            while (res.next()) {
                // dt being null marks the first row: header columns are read only once, later rows
                // contribute just a passage and a number.
                if (dt != null) {
                    dcn = new DatiCambioNumero();
                    dcn.idTreno = idT;
                    dcn.daPassaggio = res.getInt("Passaggio");
                    dcn.numero = res.getString("NumeroTreno");
                    dt.cambiNumero.addLast(dcn);
                } else {
                    dt = new DatiTrenoSingolo();
                    dt.idTreno = idTreno;
                    dt.idVersione = res.getInt("IDVersione");
                    dt.nome = res.getString("Nome");
                    if (res.wasNull()) {
                        dt.nome = null;
                    }
                    dt.attivo = res.getBoolean("Attivo");
                    dt.idCategoria = res.getInt("IDCategoriaTreno");
                    dt.idGestore = res.getInt("IDGestore");
                    if (res.wasNull()) {
                        dt.idGestore = null;
                    }
                    dt.bufferPrima = res.getInt("BufferPrima");
                    if (res.wasNull()) {
                        dt.bufferPrima = null;
                    }
                    // A NULL collection is stored as 0, the id leggiCollezioni gives to its
                    // default collection.
                    dt.idCollezione = res.getInt("IDCollezione");
                    if (res.wasNull()) {
                        dt.idCollezione = 0;
                    }
                    dt.utenteBlocco = res.getString("UtenteBlocco");
                    if (res.wasNull()) {
                        dt.utenteBlocco = null;
                    }

                    dcn = new DatiCambioNumero();
                    dcn.idTreno = idT;
                    dcn.daPassaggio = res.getInt("Passaggio");
                    dcn.numero = res.getString("NumeroTreno");

                    // A train with no number rows gets NULL Passaggio from the LEFT JOIN, read as
                    // 0, so the first change is replaced by one starting at passage 1 with an
                    // empty number. Example: no tblCambioNumero row gives a single change (1, "").
                    // Only the first row gets this treatment.
                    if (dcn.daPassaggio <= 0) {
                        dcn.daPassaggio = 1;
                        dcn.numero = "";
                    }
                    dt.cambiNumero.addLast(dcn);

                    // A NULL color leaves the train without its own color; otherwise the stored
                    // text is parsed by DatiCategoriaTreno.daStringaAColore.
                    String colStr = res.getString("Colore");
                    Color c = null;
                    if (res.wasNull()) {
                        c = null;
                    } else {
                        c = DatiCategoriaTreno.daStringaAColore(colStr);
                    }
                    dt.setColor(c);
                    
                    dt.setDatiCalcoloTDP(res.getString("DatiCalcoloTDP"));
                    dt.setAllungamentiCalcolati(res.getBoolean("AllungamentiCalcolati"));
                    // The RTC data is set only when both the time and the folder are non-null;
                    // with either one missing, neither is applied.
                    Long rtcTime = res.getLong("RTCTime");
                    if (!res.wasNull()) {
                        String rtcFolder = res.getString("RTCFolder");
                        if (!res.wasNull()) {
                            dt.setRTCCalculationTimeAndFolder(rtcTime, rtcFolder);
                        }
                    }
                    
                }
            }
            res.close();
            pstmt.close();

            return dt;
        } catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        }
        return null;
    }

    /**
     * Returns a train's composition changes ordered by DaPassaggio, each resolved to the caller's
     * composition and rank objects by ID. Each new change is set as the successor of the previous
     * one, so the list can be walked both by index and through that chain. An id with no matching
     * composition or rank gives null for that argument. Returns null on SQLException.
     */
    protected LinkedList<DatiCambioComposizioneTreno> leggiCambiComposizione(IDTreno idTreno, IComposizioni composizioni, IRanghi ranghi) {
        try {
            Statement stmt = con.createStatement();
            // Indexes compositions and ranks by ID so each row resolves its foreign keys without
            // scanning the caller's collections.
            HashMap<Integer, IDatiComposizione> tempC = new HashMap<>();
            for(IDatiComposizione dc : composizioni.getComposizioniOrdinatePerSeriale())
                tempC.put(dc.getID(), dc);
            HashMap<Integer, IDatiRango> tempR = new HashMap<>();
            for(IDatiRango dr : ranghi.getRanghiOrdinati())
                tempR.put(dr.getID(), dr);
            
            LinkedList<DatiCambioComposizioneTreno> ret = new LinkedList<>();
            ResultSet res = stmt.executeQuery("SELECT \"DaPassaggio\", \"IDComposizione\", \"IDRango\", " +
"\"PesoTrailer\", \"LunghezzaTrailer\", \"PesoTotale\", \"LunghezzaTotale\", \"VelocitaMassima\" " +
"FROM \"tblComposizioneTreno\""
                    + " WHERE \"IDTreno\"="+ idTreno.getIDTreno()+" ORDER BY \"DaPassaggio\"");
            while (res.next()) {
                // Weights, lengths and speed are nullable Doubles; wasNull keeps a missing value
                // apart from 0.0.
                Double pesoTrailer = res.getDouble("PesoTrailer");
                if(res.wasNull()){
                    pesoTrailer = null;
                }
                Double lunghezzaTrailer = res.getDouble("LunghezzaTrailer");
                if(res.wasNull()){
                    lunghezzaTrailer = null;
                }
                Double pesoTotale = res.getDouble("PesoTotale");
                if(res.wasNull()){
                    pesoTotale = null;
                }
                Double lunghezzaTotale = res.getDouble("LunghezzaTotale");
                if(res.wasNull()){
                    lunghezzaTotale = null;
                }
                Double velocitaMassima = res.getDouble("VelocitaMassima");
                if(res.wasNull()){
                    velocitaMassima = null;
                }
                
                DatiCambioComposizioneTreno dcc = new DatiCambioComposizioneTreno(res.getInt(1), null, 
                        tempC.get(res.getInt(2)), null, tempR.get(res.getInt(3)), pesoTrailer, lunghezzaTrailer, pesoTotale, lunghezzaTotale, velocitaMassima);
                // Links the previous change to this one before appending, so the last element
                // never has a successor set here.
                if(!ret.isEmpty())
                    ret.get(ret.size()-1).setSuccessivo(dcc);
                ret.add(dcc);
            }
            res.close();
            stmt.close();
            return ret;
        } catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        }
        return null;
    }

    /**
     * Family counterpart of leggiCambiComposizione, called from leggiDatiFamiglia: only the
     * composition is read, ordered by DaPassaggio and chained the same way through setSuccessivo.
     * Returns null on SQLException.
     */
    private LinkedList<DatiCambioComposizioneFamiglia> leggiCambiComposizioneFamiglia(int idFamiglia, IComposizioni composizioni) {
        try {
            Statement stmt = con.createStatement();
            LinkedList<DatiCambioComposizioneFamiglia> ret = new LinkedList<>();
            HashMap<Integer, IDatiComposizione> tempC = new HashMap<>();
            for(IDatiComposizione dc : composizioni.getComposizioniOrdinatePerSeriale())
                tempC.put(dc.getID(), dc);
            ResultSet res = stmt.executeQuery("SELECT \"DaPassaggio\", \"IDComposizione\""
            + " FROM \"tblComposizioneFamiglia\""
                    + " WHERE \"IDFamiglia\"="+ idFamiglia+" ORDER BY \"DaPassaggio\"");
            while (res.next()) {
                DatiCambioComposizioneFamiglia dcc = new DatiCambioComposizioneFamiglia(res.getInt(1), null, 
                        tempC.get(res.getInt(2)));
                if(!ret.isEmpty())
                    ret.getLast().setSuccessivo(dcc);
                ret.addLast(dcc);
            }
            res.close();
            stmt.close();
            return ret;
        } catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        }
        return null;
    }

    /**
     * Returns a train's periodicity blocks ordered by DaPassaggio. Each block carries either a
     * service id or an explicit occurrence array: when IDServizio is non-null only idServizio is
     * set and the Bitmask is not stored, otherwise occorrenze gets the converted Bitmask, possibly
     * null. Returns null on SQLException.
     */
    protected LinkedList<DatiPeriodicitaTreno> leggiPeriodicitaTreno(int idTreno) {
        try {
        	Statement stmt = con.createStatement();
            LinkedList<DatiPeriodicitaTreno> ret = new LinkedList<>();
            ResultSet res = stmt.executeQuery("SELECT \"DaPassaggio\", \"Bitmask\", \"IDServizio\""
            		+ " FROM \"tblPeriodicitaTreno\""
                    + " WHERE \"IDTreno\"="+ idTreno+" ORDER BY \"DaPassaggio\"");
            while (res.next()) {
            	int daPassaggio = res.getInt(1);
            	boolean []occorrenze = null;
            	Array array = res.getArray(2);
            	if(array==null) {
            		occorrenze = null;
            	} else {
                    // The array's elements are cast to Boolean[] and unboxed by toPrimitive from
                    // the other DBConnector class, hence the fully qualified name; an element type
                    // other than Boolean throws ClassCastException.
                    occorrenze = com.cymelia.motoreOrario.DBConnector.toPrimitive((Boolean[])array.getArray());
            	}
            	if(res.wasNull()) {
            		occorrenze = null;
            	}
            	// wasNull after this getInt tells a real service id apart from NULL, which decides
            	// which form the block takes.
            	Integer idServizio = res.getInt(3);
            	if(res.wasNull()) {
            		idServizio = null;
            	}
            	DatiPeriodicitaTreno dpt = new DatiPeriodicitaTreno();
            	dpt.daPassaggio = daPassaggio;
            	if(idServizio==null)
            		dpt.occorrenze = occorrenze;
            	else
            		dpt.idServizio = idServizio;
            	ret.addLast(dpt);
            }
            res.close();
            stmt.close();
            return ret;
        } catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        }
        return null;
    }
    
    /**
     * Builds every train of one family from tblTrenoFamiglia joined to tblTreno on IDTreno and
     * Tipo. Each DatiTrenoFamiglia is built with the family object passed in. With no ORDER BY,
     * list order is whatever the database returns. Returns null on SQLException.
     */
    protected List<DatiTrenoFamiglia> leggiDatiTreniFamiglia(IDatiFamigliaTreni famiglia) {
        try {
            List<DatiTrenoFamiglia> listDatiTreno = new LinkedList<>();
            PreparedStatement pstmt = con.prepareStatement("SELECT \"tblTreno\".\"IDTreno\", \"tblTreno\".\"IDVersione\", "
                    + "\"IDFamiglia\", \"IDCollezione\", \"Nome\", \"Attivo\", \"ProgressivaTrenoFamiglia\", "
                    + "\"ProgressivaTrenoFamigliaSimmetrico\", \"DaPassaggioFamiglia\", \"APassaggioFamiglia\","
                    + "\"Numero\", \"Colore\" FROM \"tblTrenoFamiglia\" JOIN \"tblTreno\" "
                    + "ON (\"tblTrenoFamiglia\".\"IDTreno\"=\"tblTreno\".\"IDTreno\" AND \"tblTrenoFamiglia\".\"Tipo\"=\"tblTreno\".\"Tipo\") WHERE "
                    + "\"IDFamiglia\"=?;");
            pstmt.setInt(1, famiglia.getID());
            ResultSet res = pstmt.executeQuery();
            DatiTrenoFamiglia dt;
            while (res.next()) {
                dt = new DatiTrenoFamiglia(famiglia);
                dt.idTreno = res.getInt("IDTreno");
                dt.idFamiglia = res.getInt("IDFamiglia");
                // The progressive values for both directions are nullable; wasNull keeps NULL
                // apart from 0.
                dt.progressivaTrenoFamiglia = res.getInt("ProgressivaTrenoFamiglia");
                if (res.wasNull()) {
                    dt.progressivaTrenoFamiglia = null;
                }
                dt.progressivaTrenoFamigliaSimmetrico = res.getInt("ProgressivaTrenoFamigliaSimmetrico");
                if (res.wasNull()) {
                    dt.progressivaTrenoFamigliaSimmetrico = null;
                }
                dt.idVersione = res.getInt("IDVersione");
                dt.nome = res.getString("Nome");
                if (res.wasNull()) {
                    dt.nome = null;
                }
                dt.attivo = res.getBoolean("Attivo");
                // NULL collection becomes 0, the same default-collection convention used for
                // single trains.
                dt.idCollezione = res.getInt("IDCollezione");
                if (res.wasNull()) {
                    dt.idCollezione = 0;
                }
				// These two passage bounds have no wasNull check, so NULL arrives as 0.
				dt.daPassaggioFamiglia = res.getInt("DaPassaggioFamiglia");
				dt.aPassaggioFamiglia = res.getInt("APassaggioFamiglia");
				dt.numeroTreno = res.getString("Numero");
                if (res.wasNull()) {
                	dt.numeroTreno = null;
                }

                // Color handling matches leggiDatiTrenoSingolo: NULL means no own color.
                String colStr = res.getString("Colore");
                Color c = null;
                if (res.wasNull()) {
                    c = null;
                } else {
                    c = DatiCategoriaTreno.daStringaAColore(colStr);
                }
                dt.setColor(c);

                listDatiTreno.add(dt);
            }
            res.close();
            pstmt.close();
            
            return listDatiTreno;
        } catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        }
        return null;
    }
    
    
	/**
	 * Reads track placements for a set of family trains in one query, by building an ARRAY literal
	 * from the train ids. The result is keyed first by family passage, then by train id, with the
	 * track id as value, or null when the stored track is NULL. Example: rows (101, 2, 55) and
	 * (102, 2, NULL) give {2: {101: 55, 102: null}}. On SQLException the stack trace is printed
	 * and null is returned.
	 */
	protected Map<Integer, Map<Integer, Integer>> leggiPiazzamentiPerTreniFamiglia(Collection<DatiTrenoFamiglia> cdtf) {
        try {
            // Joins the ids into a comma-separated list for the ARRAY literal; ids are ints, so
            // only digits, signs and separators enter the SQL text.
            String select = cdtf.stream()
                    .map(t -> t.idTreno)
                    .map(String::valueOf)
                    .collect(Collectors.joining(", "));
            
            HashMap<Integer, Map<Integer, Integer>> datiPiazzamentiTreni = new HashMap<>();
            Statement stmt = con.createStatement();
            String query = "SELECT \"IDTreno\", \"Passaggio\", \"IDBinario\" FROM \"tblFamigliaTrenoPiazzamento\" WHERE \"IDTreno\"=ANY(ARRAY["+select+"])";
            ResultSet res = stmt.executeQuery(query);
            while (res.next()) {
                int idTreno = res.getInt(1);
                int passaggioFamiglia = res.getInt(2);
                Integer idBinario = res.getInt(3);
                if (res.wasNull()) {
                    idBinario = null;
                }
                // Get-or-create of the per-passage map, so placements of all trains at the same
                // passage share one inner map.
                Map<Integer, Integer> midpp = datiPiazzamentiTreni.get(passaggioFamiglia);
                if (midpp == null) {
                    midpp = new HashMap<>();
                    datiPiazzamentiTreni.put(passaggioFamiglia, midpp);
                }

                midpp.put(idTreno, idBinario);
            }
            // Closing the Statement also closes its current ResultSet under JDBC, so the result
            // set is released here.
            stmt.close();
            
            return datiPiazzamentiTreni;
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
        return null;
    }
    
    
    /**
     * Reads one family's header data. Its composition changes are loaded first through a separate
     * query and handed to the DatiFamigliaTreni constructor, so they are null if that read failed.
     * If the query matches several rows the last one wins; if none, null is returned. Returns null
     * on SQLException.
     */
    protected DatiFamigliaTreni leggiDatiFamiglia(int idFamiglia, IComposizioni composizioni) {
        try {
            List<DatiCambioComposizioneFamiglia> ldcc = leggiCambiComposizioneFamiglia(idFamiglia, composizioni);
            DatiFamigliaTreni dft = null;
            PreparedStatement pstmt = con.prepareStatement("SELECT * FROM \"tblFamigliaTreni\" WHERE \"IDFamiglia\"=?;");
            pstmt.setInt(1, idFamiglia);
            ResultSet res = pstmt.executeQuery();
            while (res.next()) {
                dft = new DatiFamigliaTreni(ldcc, false);
                dft.idFamiglia = res.getInt("IDFamiglia");
                dft.cadenza = res.getInt("Cadenza");
                dft.idCategoria = res.getInt("IDCategoriaTreno");
                dft.idGestore = res.getInt("IDGestore");
                if (res.wasNull()) {
                    dft.idGestore = null;
                }
                dft.descrizione = res.getString("DescrizioneFamiglia");
                dft.datiCalcoloTDP = res.getString("DatiCalcoloTDP");
                dft.partenzaPrimoTreno = res.getInt("PartenzaPrimoTreno");
                dft.numeroCorse = res.getInt("NumeroCorse");
                dft.partenzaPrimoTrenoSimmetrico = res.getInt("PartenzaPrimoTrenoSimmetrico");
                dft.numeroCorseSimmetrico = res.getInt("NumeroCorseSimmetrico");
                try {
                	// A NULL ProgressiveSimmetria makes getArray return null, and the
                	// NullPointerException from calling getArray on it is caught to leave the list
                	// empty. Clearing first avoids mixing in values the constructor may have put
                	// there.
                	Integer[] ps = (Integer[]) res.getArray("ProgressiveSimmetria").getArray();
                	dft.progressiveSimmetria.clear();
                	dft.progressiveSimmetria.addAll(Arrays.asList(ps));
                } catch (NullPointerException ex) {
                    dft.progressiveSimmetria.clear();
                }
                // Nullable integers use wasNull so a missing value stays null rather than 0;
                // collection NULL becomes 0 as for trains.
                dft.bufferPrima = res.getInt("BufferPrima");
                if (res.wasNull()) {
                    dft.bufferPrima = null;
                }
                dft.idCollezione = res.getInt("IDCollezione");
                if (res.wasNull()) {
                    dft.idCollezione = 0;
                }
                dft.numeroPrimoTreno = res.getInt("NumeroPrimoTreno");
                if (res.wasNull()) {
                    dft.numeroPrimoTreno = null;
                }
                dft.shiftSimmetrico = res.getInt("ShiftSimmetrico");
                if (res.wasNull()) {
                    dft.shiftSimmetrico = null;
                }
                dft.stepSomma = res.getInt("StepSomma");
                if (res.wasNull()) {
                    dft.stepSomma = null;
                }
                // Boolean flags read without wasNull, so NULL is taken as false.
                dft.allungamentiObbigatori = res.getBoolean("AllungamentiObbligatori");
                dft.allungamentiCalcolati = res.getBoolean("AllungamentiCalcolati");
                dft.allungamentiPercentualiAdd = res.getBoolean("AllungamentiPercentualiAdd");
                dft.allungamentiPercentualiSupp = res.getBoolean("AllungamentiPercentualiSupp");
                dft.utenteBlocco = res.getString("UtenteBlocco");
                if (res.wasNull()) {
                    dft.utenteBlocco = null;
                }
                
                String colStr = res.getString("Colore");
                Color c = null;
                if (res.wasNull()) {
                    c = null;
                } else {
                    c = DatiCategoriaTreno.daStringaAColore(colStr);
                }
                dft.setColor(c);
                
                // RTC time and folder are applied together only when both are non-null, as for
                // single trains.
                Long rtcTime = res.getLong("RTCTime");
                if (!res.wasNull()) {
                    String rtcFolder = res.getString("RTCFolder");
                    if (!res.wasNull()) {
                        dft.setRTCCalculationTimeAndFolder(rtcTime, rtcFolder);
                    }
                }
            }
            res.close();
            pstmt.close();

            return dft;
        } catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        }
        return null;
    }

    /**
     * Reads a family's route as one DatiFamigliaPercorsoLocalita per passage, ordered by passage.
     * Compared with a single train's route, each passage has two placement slots, each with a
     * track and its tipologia, and a maximum dwell time. The arc data carries a second arc id,
     * speeds and service code, each stored separately from the first. The LEFT JOIN on IDFamiglia
     * and Passaggio attaches arc data only where a tblFamigliaPercorsoArco row exists. Returns
     * null on SQLException.
     */
    protected LinkedList<DatiFamigliaPercorsoLocalita> leggiPercorsoFamiglia(int idFamiglia) {
        try {
            Statement stmt = con.createStatement();
            LinkedList<DatiFamigliaPercorsoLocalita> percorso = new LinkedList<>();

            String query = "SELECT \"tblFamigliaPercorsoLocalita\".\"IDFamiglia\", \"tblFamigliaPercorsoLocalita\".\"Passaggio\", "
                    + "\"TipoPassaggio\", \"IDLocalita\", \"Arrivo\", \"Partenza\", \"TempoDiSostaMinimo\", "
                    + "\"TempoDiSostaAddizionale\", \"TempoDiSostaSupplementare\", \"TipologiaPiazzamento1\", \"IDBinario1\", "
                    + "\"TipologiaPiazzamento2\", \"IDBinario2\", "
                    + "\"ArrivoPubblicato\", \"PartenzaPubblicata\", \"TempoDiSostaMassimo\", \"tblFamigliaPercorsoLocalita\", "
                    + "\"IDArco\", \"IDArcoInverso\", \"TempoPercorrenzaMinimo\", \"TempoPercorrenzaAggiunto\", "
                    + "\"TempoPercorrenzaSupplementare\", \"TempoPercorrenzaUlteriore\", "
                    + "\"tblFamigliaPercorsoLocalita\".\"OrarioInterpolato\", \"VelocitaImpostazione\", "
                    + "\"VelocitaImpostazioneInversa\", \"VelocitaMassima\", \"VelocitaMassimaInversa\", "
                    + "\"ServiceCode\", \"ServiceCodeInverso\" "
                    + "FROM \"tblFamigliaTreni\" JOIN \"tblFamigliaPercorsoLocalita\" ON "
                    + "(\"tblFamigliaPercorsoLocalita\".\"IDFamiglia\" = \"tblFamigliaTreni\".\"IDFamiglia\") "
                    + "LEFT JOIN \"tblFamigliaPercorsoArco\" ON "
                    + "(\"tblFamigliaPercorsoLocalita\".\"IDFamiglia\" = \"tblFamigliaPercorsoArco\".\"IDFamiglia\" "
                    + "AND \"tblFamigliaPercorsoLocalita\".\"Passaggio\"=\"tblFamigliaPercorsoArco\".\"Passaggio\") "
                    + "WHERE \"tblFamigliaTreni\".\"IDFamiglia\"="+ idFamiglia  
                    + " ORDER BY \"tblFamigliaTreni\".\"IDFamiglia\",\"Passaggio\";";
            ResultSet res = stmt.executeQuery(query);
            DatiFamigliaPercorsoLocalita dfpl;
            while (res.next()) {
                dfpl = new DatiFamigliaPercorsoLocalita();
                dfpl.idFamiglia = res.getInt("IDFamiglia");
                dfpl.passaggio = res.getInt("Passaggio");
                // As for trains, the stored text must equal a TipoPassaggio constant name, or
                // valueOf throws IllegalArgumentException, which is not caught here.
                dfpl.tipoPassaggio = TipoPassaggio.valueOf(res.getString("TipoPassaggio"));
                dfpl.idLocalita = res.getInt("IDLocalita");
                dfpl.oraArrivo = res.getInt("Arrivo");
                if (res.wasNull()) {
                    dfpl.oraArrivo = null;
                }
                dfpl.oraPartenza = res.getInt("Partenza");
                if (res.wasNull()) {
                    dfpl.oraPartenza = null;
                }
                dfpl.tempoDiSostaMinimo = res.getInt("TempoDiSostaMinimo");
                if (res.wasNull()) {
                    dfpl.tempoDiSostaMinimo = null;
                }
                dfpl.tempoDiSostaAddizionale = res.getInt("TempoDiSostaAddizionale");
                if (res.wasNull()) {
                    dfpl.tempoDiSostaAddizionale = null;
                }
                dfpl.tempoDiSostaSupplementare = res.getInt("TempoDiSostaSupplementare");
                if (res.wasNull()) {
                    dfpl.tempoDiSostaSupplementare = null;
                }

                // Each placement slot is read as a track id that may be NULL, then its tipologia;
                // the track is passed as null instead of 0 when missing.
                int idBinarioStazione1 = res.getInt("IDBinario1");
                if (res.wasNull()) {
                    dfpl.setPiazzamento1(null);
                } else {
                    dfpl.setPiazzamento1(idBinarioStazione1);
                }
                // The tipologia text must match a TipologiaPiazzamento constant name; a NULL
                // column makes valueOf throw NullPointerException, which is not caught here.
                dfpl.setTipologiaPiazzamento1(DatiFamigliaPercorsoLocalita.TipologiaPiazzamento.valueOf(res.getString("TipologiaPiazzamento1")));

                int idBinarioStazione2 = res.getInt("IDBinario2");
                if (res.wasNull()) {
                    dfpl.setPiazzamento2(null);
                } else {
                    dfpl.setPiazzamento2(idBinarioStazione2);
                }
                dfpl.setTipologiaPiazzamento2(DatiFamigliaPercorsoLocalita.TipologiaPiazzamento.valueOf(res.getString("TipologiaPiazzamento2")));

                dfpl.tempoDiSostaMassimo = res.getInt("TempoDiSostaMassimo");
                if (res.wasNull()) {
                    dfpl.tempoDiSostaMassimo = null;
                }
                dfpl.arrivoPubblicato = res.getInt("ArrivoPubblicato");
                if (res.wasNull()) {
                    dfpl.arrivoPubblicato = null;
                }
                dfpl.partenzaPubblicata = res.getInt("PartenzaPubblicata");
                if (res.wasNull()) {
                    dfpl.partenzaPubblicata = null;
                }
                // The SELECT qualifies OrarioInterpolato with the location table, and the column
                // is read here by that label.
                dfpl.orarioInterpolato = res.getBoolean("OrarioInterpolato");

                int idArco = res.getInt("IDArco");
                // Arc data is read only when IDArco is non-null, as in leggiPercorsoTreno.
                if (!res.wasNull()) {
                    DatiFamigliaPercorsoArco dfpa = new DatiFamigliaPercorsoArco();
                    dfpa.idFamiglia = dfpl.idFamiglia;
                    dfpa.passaggio = dfpl.passaggio;
                    dfpl.datiFamigliaPercorsoArco = dfpa;
                    dfpa.idArco = idArco;
                    // The second arc id has no wasNull check, so NULL arrives as 0.
                    dfpa.idArcoInverso = res.getInt("IDArcoInverso");
                    dfpa.tempoPercorrenzaMinimo = res.getInt("TempoPercorrenzaMinimo");
                    if (res.wasNull()) {
                        dfpa.tempoPercorrenzaMinimo = null;
                    }
                    dfpa.tempoPercorrenzaAddizionale = res.getInt("TempoPercorrenzaAggiunto");
                    if (res.wasNull()) {
                        dfpa.tempoPercorrenzaAddizionale = null;
                    }
                    dfpa.tempoPercorrenzaSupplementare = res.getInt("TempoPercorrenzaSupplementare");
                    if (res.wasNull()) {
                        dfpa.tempoPercorrenzaSupplementare = null;
                    }
                    dfpa.tempoPercorrenzaUlteriore = res.getInt("TempoPercorrenzaUlteriore");
                    if (res.wasNull()) {
                        dfpa.tempoPercorrenzaUlteriore = null;
                    }
                    // Each speed and service code, forward and second, is read into a local first
                    // so the setters receive null for NULL columns.
                    Integer velocitaImpostazione = res.getInt("VelocitaImpostazione");
                    if (res.wasNull()) {
                        velocitaImpostazione = null;
                    }
                    dfpa.setVelocitaImpostazione(velocitaImpostazione);
                    Integer velocitaImpostazioneInversa = res.getInt("VelocitaImpostazioneInversa");
                    if (res.wasNull()) {
                        velocitaImpostazioneInversa = null;
                    }
                    dfpa.setVelocitaImpostazioneInversa(velocitaImpostazioneInversa);
                    Integer velocitaMassima = res.getInt("VelocitaMassima");
                    if (res.wasNull()) {
                        velocitaMassima = null;
                    }
                    dfpa.setVelocitaMassima(velocitaMassima);
                    Integer velocitaMassimaInversa = res.getInt("VelocitaMassimaInversa");
                    if (res.wasNull()) {
                        velocitaMassimaInversa = null;
                    }
                    dfpa.setVelocitaMassimaInversa(velocitaMassimaInversa);
                    String serviceCode = res.getString("ServiceCode");
                    if (res.wasNull()) {
                        serviceCode = null;
                    }
                    dfpa.setServiceCode(serviceCode);
                    String serviceCodeInverso = res.getString("ServiceCodeInverso");
                    if (res.wasNull()) {
                        serviceCodeInverso = null;
                    }
                    dfpa.setServiceCodeInverso(serviceCodeInverso);
                }

                // Rows come ordered by passage, so appending keeps the route in order.
                percorso.addLast(dfpl);
            }
            res.close();

            stmt.close();
            return percorso;
        } catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        }
        return null;
    }

    /**
     * Returns a family's periodicity blocks ordered by DaPassaggio, each holding only a service
     * id; IDServizio has no wasNull check, so NULL arrives as 0. Returns null on SQLException.
     */
    protected LinkedList<DatiPeriodicitaFamiglia> leggiPeriodicitaFamiglia(int idFamiglia) {
        try {
            Statement stmt = con.createStatement();
            LinkedList<DatiPeriodicitaFamiglia> ret = new LinkedList<>();
            ResultSet res = stmt.executeQuery("SELECT \"IDFamiglia\", \"DaPassaggio\", \"IDServizio\""
                    + " FROM \"tblPeriodicitaFamiglia\""
                    + " WHERE \"IDFamiglia\"="+idFamiglia+" ORDER BY \"DaPassaggio\"");
            while (res.next()) {
                DatiPeriodicitaFamiglia dpf = new DatiPeriodicitaFamiglia();
                dpf.idFamiglia = res.getInt(1);
                dpf.daPassaggio = res.getInt(2);
                dpf.idServizio = res.getInt(3);
                ret.addLast(dpf);
            }
            res.close();
            return ret;
        } catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        }
        return null;
    }

    /**
     * Returns the seven-element code of one service as booleans. Only the first matching row is
     * used. When there is no row, or its array does not have exactly seven elements, all seven
     * entries are true. Example: a five-element stored array gives seven true values. Returns null
     * on SQLException.
     */
    boolean[] leggiCodiceServizio(int idServizio) {
        try {
            boolean[] ret = new boolean[7];

            Statement stmt = con.createStatement();

            String query = "SELECT \"Codice\" FROM \"tblPeriodicitaCodici\" WHERE \"IDServizio\"=" + idServizio + ";";

            ResultSet res = stmt.executeQuery(query);

            // Tracks whether a valid seven-element code was copied; when it stays false, the
            // all-true fallback below fills the result.
            boolean written = false;
            if (res.next()) {
                Boolean[] temp = (Boolean[]) res.getArray("Codice").getArray();
                if (temp.length == 7) {
                    for (int i = 0; i < 7; i++) {
                        // Each Boolean is unboxed into the primitive array, copying the order of
                        // the stored array.
                        ret[i] = temp[i];
                    }
                    written = true;
                }
            }

            if (!written) {
                for (int i = 0; i < 7; i++) {
                    ret[i] = true;
                }
            }

            stmt.close();
            res.close();

            return ret;
        } catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        }
        return null;
    }

    /**
     * Lists the collections of a scenario, always starting with a built-in default collection with
     * id 0 followed by the stored ones ordered by IDCollezione. Id 0 is what train and family
     * readers store for a NULL collection, and it selects the IS NULL queries below. Returns null
     * on SQLException, dropping the default entry as well.
     */
    protected LinkedList<DatiCollezione> leggiCollezioni(int idScenario) {
        try {
            LinkedList<DatiCollezione> ret = new LinkedList<>();

            //prima metto la collezione 0
            DatiCollezione dc = new DatiCollezione(false);
                dc.attivo = true;
                dc.descrizione = "default";
                dc.idCollezione = 0;
                // The default stroke is a one-unit BasicStroke turned into text by StrokeParser,
                // the same text form as the Tratto column read for stored collections.
                dc.stroke = StrokeParser.toString(new BasicStroke(1));
            ret.add(dc);

            //poi ricerco le altre collezioni
            Statement stmt = con.createStatement();
            String query = "SELECT * FROM \"tblCollezioni\" WHERE \"IDScenario\"=" + idScenario + " ORDER BY \"IDCollezione\";";
            ResultSet res = stmt.executeQuery(query);

            while (res.next()) {
                dc = new DatiCollezione(false);
                dc.idCollezione = res.getInt("IDCollezione");
                dc.descrizione = res.getString("Descrizione");
                dc.attivo = res.getBoolean("Attivo");
                // The stroke is kept as the stored text; it is not parsed here.
                dc.stroke = res.getString("Tratto");
                ret.add(dc);
            }
            stmt.close();
            res.close();

            return ret;
        } catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        }
        return null;
	}

	/**
	 * Returns the ids of single trains (Tipo 'S') of a scenario in one collection. Collection 0
	 * selects trains whose IDCollezione is NULL, matching the 0-for-NULL convention of the readers
	 * above. On SQLException the ids collected so far, possibly none, are returned; the result is
	 * never null.
	 */
	protected Set<Integer> leggiTreniCollezione(int idScenario, int idCollezione) {
		Set<Integer> ret = new HashSet<Integer>();
		try {
			PreparedStatement pstmt;
			if (idCollezione == 0) {
				pstmt = con.prepareStatement(
						"SELECT \"IDTreno\" FROM \"tblTreno\" WHERE (\"IDScenario\"=? AND \"Tipo\"='S' AND \"IDCollezione\" IS NULL)");
			} else {
				pstmt = con.prepareStatement(
						"SELECT \"IDTreno\" FROM \"tblTreno\" WHERE (\"IDScenario\"=? AND \"Tipo\"='S' AND \"IDCollezione\"=?)");
				// The second parameter is bound only in this branch, because the IS NULL query has
				// a single placeholder.
				pstmt.setInt(2, idCollezione);
			}

			pstmt.setInt(1, idScenario);

			ResultSet set = pstmt.executeQuery();
			while (set.next()) {
				ret.add(set.getInt(1));
			}

			set.close();
			pstmt.close();
		} catch (SQLException ex) {
			Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
		}

		return ret;
	}

	/**
	 * Same lookup as leggiTreniCollezione for train families: collection 0 means IDCollezione IS
	 * NULL, there is no Tipo filter, and failure yields the ids read so far rather than null.
	 */
	protected Set<Integer> leggiFamiglieCollezione(int idScenario, int idCollezione) {
		Set<Integer> ret = new HashSet<Integer>();
		try {
			PreparedStatement pstmt;
			if (idCollezione == 0) {
				pstmt = con.prepareStatement(
						"SELECT \"IDFamiglia\" FROM \"tblFamigliaTreni\" WHERE (\"IDScenario\"=? AND \"IDCollezione\" IS NULL)");
			} else {
				pstmt = con.prepareStatement(
						"SELECT \"IDFamiglia\" FROM \"tblFamigliaTreni\" WHERE (\"IDScenario\"=? AND \"IDCollezione\"=?)");
				pstmt.setInt(2, idCollezione);
			}

			pstmt.setInt(1, idScenario);

			ResultSet set = pstmt.executeQuery();
			while (set.next()) {
				ret.add(set.getInt(1));
			}

			set.close();
			pstmt.close();
		} catch (SQLException ex) {
			Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
		}

		return ret;
	}

}
