/*
 * Reads and updates one scenario's railway data through the JDBC connection given at construction:
 * holidays, scenario start and duration, the editing lock, arcs, locations, station tracks,
 * platforms, station matrices, line codes, line comments, progressive markers and depots. Most
 * readers run one query filtered by scenario ID and fold the rows into maps keyed by database IDs,
 * often nested by location ID. Several readers rely on ORDER BY to gather the many code rows of
 * one entity into a single object, storing it when the ID changes and once more after the loop.
 * SQL errors are logged to the "mainLogger" logger and turned into an empty, partial or null
 * result or a default value, except in mapArchi, which throws. The circolato check and deletion
 * cover the same scenario across several output tables.
 */
package com.cymelia.scenari;

import com.cymelia.fondamentali.MatriciStazione;
import com.cymelia.fondamentali.MatriciStazioneImpl;
import com.cymelia.motoreOrario.datiComuni.datamodel.ITipiCodice;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiArcoLocalita;
import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.DatiCommentoLinea;
import com.cymelia.strutture.DatiFestivitaNazionali;
import com.cymelia.strutture.DatiLinea;
import com.cymelia.strutture.DatiLineaProgressive;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiMarciapiede;
import com.cymelia.strutture.IDatiArco;
import com.cymelia.strutture.IDatiStationLoadFactor;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.IDatiTipoDiArco;
import com.cymelia.strutture.IDatiTipoDiLocalita;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBConnector
{
    /**
     * Shared by every method; each method creates its own statements on it, and the connection
     * itself is never closed by this class.
     */
    private Connection con ;

    public DBConnector(Connection c) {
        this.con = c ;
    }

    /** 
     * Ritorna la lista delle festività nazionali previste dallo scenario corrente
     * @return lista di festività nazionali
     */
    protected ArrayList<DatiFestivitaNazionali> listaFestivitaNazionali(int idScenario)
    {
        // Stays empty both when the scenario has no holidays and when the query fails, so callers
        // cannot tell the two cases apart.
        ArrayList<DatiFestivitaNazionali> ld = new ArrayList<>() ;
        
        try {
            Statement stmt = con.createStatement() ;
            ResultSet set = stmt.executeQuery("SELECT \"Nome\",\"Data\" FROM \"tblFestivitaNazionali\" WHERE \"IDScenario\"=" + idScenario + ";") ;
        
            while (set.next()) {
                DatiFestivitaNazionali dfn = new DatiFestivitaNazionali() ;
                dfn.descrizione = set.getString(1) ;
                // The Data column is read as an int, so the holiday date is kept in whatever
                // integer form the table stores.
                dfn.data = set.getInt(2) ;
                ld.add(dfn);
            }

            set.close();
            stmt.close();
        }
        catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        }         
       
        return ld ;
    }

    /**
     * Returns the DataInizio of the matching scenario row, or null when no row matches the ID or
     * the query fails.
     */
    protected Date leggiDataInizioScenario(int idScenario) {
        Date data = null ;
        try {
            Statement stmt = con.createStatement();
            ResultSet res = stmt.executeQuery("SELECT * FROM \"tblScenario\" WHERE \"IDScenario\"=" + idScenario  + ";");
            if (res.next()) {
                data = res.getDate("DataInizio");
            }
            res.close();
            stmt.close();
        }
        catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        }

        return data ;
    }

    /**
     * Returns the Durata column of the scenario row; -1 means that no row matched or the query
     * failed, so callers must check for it before using the value as a length.
     */
    protected int leggiDurataScenario(int idScenario) {
        int data = -1 ;
        try {
            Statement stmt = con.createStatement();
            ResultSet res = stmt.executeQuery("SELECT * FROM \"tblScenario\" WHERE \"IDScenario\"=" + idScenario  + ";");
            if (res.next()) {
               data = res.getInt("Durata");
            }
            res.close();
            stmt.close();
        }
        catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        }

        return data ;
    }

    /**
     * Writes the BloccoEditing flag of the scenario. Updating an unknown ID changes no rows and
     * raises no error, and failures are only logged, so the caller gets no sign that the flag was
     * not written.
     */
    protected void setBloccoScenario(int idScenario, boolean b)
    {
        try {
            PreparedStatement pstmt = con.prepareStatement("UPDATE \"tblScenario\" SET \"BloccoEditing\"=? WHERE \"IDScenario\"=?;") ;
            pstmt.setBoolean(1,b);
            pstmt.setInt(2,idScenario);
            pstmt.executeUpdate();
            pstmt.close();
        } catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Verifica se esiste del circolato relativo allo scenario
     */
    protected boolean verificaEsistenzaCircolato(int idScenario)
    {
        try {
            PreparedStatement pstmt = con.prepareStatement("SELECT \"tblTreno\".\"IDTreno\" FROM \"tblTreno\""+
                    " JOIN \"tblCircolato\" ON (\"tblTreno\".\"IDTreno\" = \"tblCircolato\".\"IDTreno\")" +
                    " WHERE \"tblTreno\".\"IDScenario\"=? LIMIT 1;") ;
            pstmt.setInt(1,idScenario);
            // next() only tells whether at least one row exists; LIMIT 1 keeps the query from
            // fetching more than that.
            boolean res = pstmt.executeQuery().next() ;
            pstmt.close();

            // se non c'è del circolato controlla se non c'è del circolato "fine" che potrebbe essere stato generato da
            // una simulazione interrotta
            if (!res) {
                pstmt = con.prepareStatement("SELECT \"tblTreno\".\"IDTreno\" FROM \"tblTreno\""+
                        " JOIN \"tblCircolatoFine\" ON (\"tblTreno\".\"IDTreno\" = \"tblCircolatoFine\".\"IDTreno\")" +
                        " WHERE \"tblTreno\".\"IDScenario\"=? LIMIT 1;") ;
                pstmt.setInt(1,idScenario);
                res = pstmt.executeQuery().next() ;
            }

            pstmt.close();

            // se ancora non c'è
            if (!res) {
                 // controlla il circolato 2
                pstmt = con.prepareStatement("SELECT \"tblCircolatoTreno\".\"IDTrenoCircolato\" FROM \"tblCircolatoTreno\"" +
                            " WHERE \"tblCircolatoTreno\".\"IDScenario\"=? LIMIT 1;") ;
                pstmt.setInt(1,idScenario);
                res = pstmt.executeQuery().next();
            }

            pstmt.close();

            // The checks run in order and stop at the first table that has a row: tblCircolato,
            // then tblCircolatoFine, then tblCircolatoTreno. True therefore means at least one of
            // them holds data for the scenario.
            return res ; 
        } catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex) ;
            return true ; // se ci sono errori, blocca tutto
        }
    }

     /**
     * Resetta il circolato esistente (e i ritardi secondari).
     */
    protected void eliminaCircolato(int idScenario)
    {
        // Deletes scenario output from seven tables; rows are tied to the scenario either directly
        // by IDScenario or through subqueries on tblTreno, tblArco or tblLocalita. A failure stops
        // the sequence at that statement and is only logged, and deletions already executed are
        // not undone by this method.
        try {
            PreparedStatement pstmt = con.prepareStatement("DELETE FROM \"tblCircolato\""+
                          " WHERE \"IDTreno\" IN (SELECT \"IDTreno\" FROM \"tblTreno\""+
                          " WHERE \"tblTreno\".\"IDScenario\"=?);") ;
            pstmt.setInt(1,idScenario);
            pstmt.executeUpdate() ;
            pstmt.close();

            // tblCircolatoFine carries IDScenario itself, so no subquery on the scenario's trains
            // is needed here.
            pstmt = con.prepareStatement("DELETE FROM \"tblCircolatoFine\" WHERE \"IDScenario\" = ?;") ;
            pstmt.setInt(1,idScenario);
            pstmt.executeUpdate() ;
            pstmt.close();

            // reset tabella circolatolinea
            pstmt = con.prepareStatement("DELETE FROM \"tblCircolatoLinea\""+
                          " WHERE \"IDTreno\" IN (SELECT \"IDTreno\" FROM \"tblTreno\""+
                          " WHERE \"tblTreno\".\"IDScenario\"=?);") ;
            pstmt.setInt(1,idScenario);
            pstmt.executeUpdate() ;
            pstmt.close();
            
            // reset tabella circolatolinea2
            pstmt = con.prepareStatement("DELETE FROM \"tblCircolatoLinea2\""+
                          " WHERE \"IDArco\" IN (SELECT \"IDArco\" FROM \"tblArco\""+
                          " WHERE \"tblArco\".\"IDScenario\"=?);") ;
            pstmt.setInt(1,idScenario);
            pstmt.executeUpdate() ;
            pstmt.close();

            // reset dei ritardi secondari
            pstmt = con.prepareStatement("DELETE FROM \"tblRitardiSecondari\""+
                          " WHERE \"IDTreno\" IN (SELECT \"IDTreno\" FROM \"tblTreno\""+
                          " WHERE \"tblTreno\".\"IDScenario\"=?);") ;
            pstmt.setInt(1,idScenario);
            pstmt.executeUpdate() ;
            pstmt.close();

            // These rows are scoped through the scenario's locations rather than through its
            // trains or arcs.
            pstmt = con.prepareStatement("DELETE FROM \"tblCircolatoTrenoLocalita\""+
                          " WHERE \"IDLocalita\" IN (SELECT \"IDLocalita\" FROM \"tblLocalita\""+
                          " WHERE \"tblLocalita\".\"IDScenario\"=?);") ;
            pstmt.setInt(1,idScenario);
            pstmt.executeUpdate() ;
            pstmt.close();
            
            // reset tabella Circolato treno
            pstmt = con.prepareStatement("DELETE FROM \"tblCircolatoTreno\" WHERE \"IDScenario\" = ?;") ;
            pstmt.setInt(1,idScenario);
            pstmt.executeUpdate() ;
            pstmt.close();

        }
        catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex) ;
        }
    }

    /**
     * Builds the scenario choice map: the key is Descrizione followed by start and end date in
     * parentheses, the value is the scenario ID. Two scenarios with identical text and dates share
     * a key, and the one read later replaces the earlier.
     */
    protected Map<String,Integer> leggiScenari()
    {
        Map<String,Integer> mapScenari = new HashMap<>() ;
        try {
            Statement stmt = con.createStatement();
            ResultSet res = stmt.executeQuery("SELECT * FROM \"tblScenario\";");
            while (res.next()) {
                Integer idScenario = new Integer(res.getInt("IDScenario")) ;
                String descrizione = res.getString("Descrizione");
                // A null date is appended as the text null by string concatenation, so the key is
                // still built.
                descrizione += " (" + res.getDate("DataInizio");
                descrizione += " --> " + res.getDate("DataFine") + ")";               
                mapScenari.put(descrizione, idScenario) ;
            }
            res.close();
            stmt.close();
        }
        catch(SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE,null,ex) ;
        }
       return mapScenari ;
    }

    /**
     * Unlike the other readers, SQL errors propagate to the caller. The arc type is looked up by
     * IDTipo in a map built from lDTDA; an ID absent from that list gives a null type.
     */
    protected Map<Integer,DatiArco> mapArchi(int idScenario,List<IDatiTipoDiArco> lDTDA) throws SQLException
    {
        Map<Integer,IDatiTipoDiArco> mapDTDA = new HashMap<>() ;
        for (IDatiTipoDiArco dtda : lDTDA) {
            mapDTDA.put(dtda.getID(), dtda) ;
        }

        Map<Integer,DatiArco> mapArchi = new HashMap<>() ;

            // The LEFT JOIN yields one row per arc code, or a single row with null code columns
            // for an arc without codes; ordering by IDArco keeps all rows of one arc adjacent,
            // which the grouping loop below depends on.
            PreparedStatement pstmt = con.prepareStatement("SELECT * FROM \"tblArco\""+
                                                          " LEFT JOIN \"tblArcoCodice\" ON (\"tblArco\".\"IDArco\" = \"tblArcoCodice\".\"IDArco\")"+
                                                          " WHERE (\"IDScenario\"=?) ORDER BY \"tblArco\".\"IDArco\";");
            pstmt.setInt(1, idScenario);
            ResultSet res = pstmt.executeQuery();
            // creato con booleano false in modo da non avere gli id utilizzati
            DatiArco da = new DatiArco(false);
            while (res.next())
            {
                int idArco = res.getInt("IDArco");
                // Grouping step: when the ID changes, the arc built so far is stored and a new one
                // started. Example: rows with IDArco 5, 5, 7 give arc 5 with two descriptions,
                // stored when 7 appears; arc 7 is stored after the loop.
                if (idArco != da.idArco) 
                { 
                    // Storing is skipped while idArco is zero, the value this check treats as no
                    // arc built yet.
                    if (da.idArco != 0) { 
                        // For an arc without codes the LEFT JOIN row has a null IDTipoCodice,
                        // which getInt returns as 0, so a 0 key with a null code lands in the map;
                        // removing key 0 discards that entry.
                        da.mappaDescrizioni.remove(0) ; // rimuovi la descrizione 0
                        mapArchi.put(da.idArco, da); 
                    }                    
                    da = new DatiArco(false); 
                }
                // Scalar fields are rewritten on every row of an arc, so the values from the arc's
                // last row are the ones kept.
                da.idArco = idArco;
                da.uuid = res.getString("UUID");
                da.idLocalitaDestinazione = res.getInt("IDDestinazione");
                da.idLocalitaProvenienza = res.getInt("IDProvenienza");
                da.lunghezza = res.getInt("Lunghezza");
                da.setTipo(mapDTDA.get(res.getInt("IDTipo"))) ;
                da.idGestore = res.getInt("IDGestore");
                da.trattaDiStazione = res.getBoolean("TrattaDiStazione");
                da.idLinea = res.getInt("IDLinea");
                // wasNull refers to the column read just before it, so each check must directly
                // follow its getInt to turn SQL null into a null field instead of 0.
                if (res.wasNull()) da.idLinea = null;
                da.progressivo = res.getInt("Progressiva");
                if (res.wasNull()) da.progressivo = null;
                // valueOf needs the stored text to match an UsoArco constant name exactly; any
                // other text throws IllegalArgumentException, which this method does not catch.
                String usoArco = res.getString("UsoArco");
                if (res.wasNull()) da.usoArco = null;
                else da.usoArco = IDatiArco.UsoArco.valueOf(usoArco);
                if (res.wasNull()) da.usoArco = null;
                da.mappaDescrizioni.put(res.getInt("IDTipoCodice"), res.getString("CodiceArco"));
            }
            // Stores the last arc, which no ID change follows; with no rows the check fails and
            // the map stays empty.
            if (da.idArco > 0) { 
                da.mappaDescrizioni.remove(0) ; // rimuovi la descrizione 0 (inesistente)
                mapArchi.put(da.idArco, da); }
            res.close();
            pstmt.close();   
            return mapArchi ;          
    }


    /**
     * Builds location ID to (arc ID to link data), telling on which side and at which position
     * each arc joins each location of the scenario. Returns null on SQL error, which callers must
     * tell apart from an empty map.
     */
    protected Map<Integer,Map<Integer,DatiArcoLocalita>> leggiDatiArcoLocalitaScenario(int idScenario)
    {
            Map<Integer,Map<Integer,DatiArcoLocalita>> m = new HashMap<>() ;

            try {
                PreparedStatement pstmt = con.prepareStatement("SELECT \"IDArco\", \"tblArcoLocalita\".\"IDLocalita\", \"Lato\", \"Posizione\" FROM \"tblArcoLocalita\""+
                                                              " JOIN \"tblLocalita\" ON (\"tblLocalita\".\"IDLocalita\"=\"tblArcoLocalita\".\"IDLocalita\")"+
                                                              " WHERE \"IDScenario\"=?");
                pstmt.setInt(1, idScenario);
                ResultSet set = pstmt.executeQuery();
                while(set.next()) {
                    DatiArcoLocalita dal = new DatiArcoLocalita() ;
                    dal.idArco = set.getInt("IDArco");
                    dal.idLocalita = set.getInt("IDLocalita");
                    dal.posizione = set.getInt("Posizione");
                    try {
                        dal.lato = DatiArcoLocalita.LatoStazione.valueOf(set.getString("Lato"));
                    }
                    catch (IllegalArgumentException ex) { // se non trova il lato, lo imposta normale S
                        dal.lato = DatiArcoLocalita.LatoStazione.S;
                    }
                    // The inner map is created the first time a location appears; a repeated arc
                    // and location pair keeps the row read last.
                    if (!m.containsKey(dal.idLocalita)) m.put(dal.idLocalita, new HashMap<>()) ;
                    m.get(dal.idLocalita).put(dal.idArco, dal) ;

                }
                set.close();
                pstmt.close();
            }
            catch(SQLException ex)
            {
                Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex) ;
                return null ;
            }
            return m ;
    }

    /**
     * Builds location ID to (track ID to track data). The inner JOIN on tblBinarioStazioneCodice
     * means a track with no code rows is not returned at all. Returns null on SQL error.
     */
    protected Map<Integer,Map<Integer,DatiBinario>> leggiBinariStazioneScenario(int idScenario)
    {
            Map<Integer,Map<Integer,DatiBinario>> m = new HashMap<>() ;

            try {
                String sql = "SELECT \"tblBinarioStazione\".\"IDLocalita\", \"tblBinarioStazione\".\"IDBinarioStazione\", \"Lunghezza\", \"Posizione\"," +
                    " \"PosizioneAsseStazione\", \"IngressoSuOccupato\", \"IDMarciapiede\", \"IDTipoCodice\", \"Nome\", \"Lato\", \"tblBinarioStazione\".\"UUID\" FROM \"tblBinarioStazione\"" +
                    " JOIN \"tblBinarioStazioneCodice\" ON (\"tblBinarioStazione\".\"IDBinarioStazione\" = \"tblBinarioStazioneCodice\".\"IDBinarioStazione\")" +
                    " JOIN \"tblLocalita\" ON (\"tblLocalita\".\"IDLocalita\"=\"tblBinarioStazione\".\"IDLocalita\")" +
                    " WHERE \"IDScenario\"=? ORDER BY \"tblBinarioStazione\".\"IDBinarioStazione\"" ;

                PreparedStatement pstmt = con.prepareStatement(sql);
                pstmt.setInt(1, idScenario);
                ResultSet set = pstmt.executeQuery()  ;

                DatiBinario db = new DatiBinario(false) ;
                while(set.next()) {
                    // Columns are read by position, so the SELECT list above must keep its order:
                    // 1 location, 2 track, 3 length, 4 position, 5 axis position, 6 entry on
                    // occupied, 7 platform, 8 code type, 9 name, 10 side, 11 UUID.
                    int idBinario = set.getInt(2);
                    // Same grouping as in mapArchi: rows come ordered by track ID, and a track is
                    // stored when the next ID differs and once more after the loop; only IDs above
                    // zero are stored.
                    if (db.idBinario != idBinario) {
                        if (db.idBinario > 0) {
                            if (!m.containsKey(db.idLocalita)) m.put(db.idLocalita, new HashMap<>()) ;
                            m.get(db.idLocalita).put(db.idBinario, db) ;
                        }
                        db = new DatiBinario(false) ;
                    }
                    db.idBinario = idBinario;
                    db.idLocalita = set.getInt(1) ;
                    db.lunghezza = set.getInt(3) ;
                    if (set.wasNull()) db.lunghezza = null ;
                    db.posizione = set.getInt(4) ;
                    db.posizioneAsseStazione = set.getInt(5) ;
                    if (set.wasNull()) db.posizioneAsseStazione = null ;
                    db.ingressoSuOccupato = set.getBoolean(6) ; 
                    db.idMarciapiede = set.getInt(7) ;
                    if (set.wasNull()) db.idMarciapiede = null ;
                    String lato = set.getString(10) ;
                    // Lato routes each code row: S goes to the left signal names, a single space
                    // to the track names, D to the right signal names, and any other value is
                    // ignored. Example: a track with three rows whose sides are S, space and D
                    // ends with one entry in each of the three maps.
                    if (lato.equals("S")) db.mappaDescrizioniSegnaleSx.put(set.getInt(8), set.getString(9)) ;
                    if (lato.equals(" ")) db.mappaDescrizioniBinario.put(set.getInt(8), set.getString(9)) ;   
                    if (lato.equals("D")) db.mappaDescrizioniSegnaleDx.put(set.getInt(8), set.getString(9)) ;
                    db.uuid = set.getString(11) ;
                }
                if (db.idBinario > 0) {
                    if (!m.containsKey(db.idLocalita)) m.put(db.idLocalita, new HashMap<>()) ;
                    m.get(db.idLocalita).put(db.idBinario, db) ;
                }
                set.close() ;
                pstmt.close();
            }
            catch (SQLException ex)
            {
                Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex) ;
                return null ;
            }

            return m ;
    }

    /**
     * Builds line ID to line data for the scenario in two passes: first the code descriptions of
     * each line, then the UUIDs. A SQL error returns whatever lines were built before it.
     */
    public Map<Integer, DatiLinea> mapLinee(int idScenario, ITipiCodice datiTipiCodice)
    {
        Map<Integer, DatiLinea> mapLinee = new HashMap<>()  ;

        try {
            HashMap<Integer, HashMap<IDatiTipoCodice, String>> mapDescrizioni = new HashMap<>();
            // The LEFT JOIN keeps lines without codes; for those IDTipoCodice reads as 0, and the
            // description is stored under whatever getTipoCodiceDaId returns for 0.
            PreparedStatement pstmt = con.prepareStatement("SELECT \"tblLinea\".\"IDLinea\", \"IDTipoCodice\", \"Descrizione\" FROM \"tblLinea\""
                    + " LEFT JOIN \"tblLineaCodice\" ON (\"tblLinea\".\"IDLinea\" = \"tblLineaCodice\".\"IDLinea\")"
                    + " WHERE \"IDScenario\"=? ORDER BY \"tblLinea\".\"IDLinea\";");
            pstmt.setInt(1, idScenario);
            ResultSet res = pstmt.executeQuery();

            // prepara la mappa delle descrizioni
            while (res.next()) {
                int idG = res.getInt("IDLinea");
                HashMap<IDatiTipoCodice, String> m = mapDescrizioni.get(idG);
                if (m == null) {
                    m = new HashMap<>();
                    mapDescrizioni.put(idG, m);
                }
                IDatiTipoCodice dtc = datiTipiCodice.getTipoCodiceDaId(res.getInt("IDTipoCodice"));
                // Within one line, two rows resolving to the same code type leave only the
                // description read later.
                m.put(dtc, res.getString("Descrizione"));
            }
            res.close();
            pstmt.close();

            pstmt = con.prepareStatement("SELECT \"tblLinea\".\"IDLinea\", \"UUID\" FROM \"tblLinea\" WHERE \"IDScenario\"=?");
            pstmt.setInt(1, idScenario);
            res = pstmt.executeQuery();
            while (res.next()) {
                   int idLinea = res.getInt(1) ;
                   String uuid = res.getString(2) ;
                   // Only line IDs seen in the first pass are built; any other row of the second
                   // query is skipped.
                   if (mapDescrizioni.containsKey(idLinea)) {
                            DatiLinea dl = new DatiLinea(idLinea,uuid,mapDescrizioni.get(idLinea),null,false) ;        
                            mapLinee.put(dl.getID(),dl) ;
                   }
            }
            res.close();
            pstmt.close();
        }
        catch (SQLException ex) {
                Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        }

        return mapLinee ;
    }

    /**
     * Builds the scenario's locations as a list ordered by location ID, resolving type and station
     * load factor through maps keyed by ID; an ID missing from the given lists leaves a null. The
     * inner JOIN drops locations without codes. Returns null, not an empty list, on SQL error.
     */
    protected List<DatiLocalita> listaLocalita(int idScenario, List<IDatiTipoDiLocalita> lDTDL, List<IDatiStationLoadFactor> lDSLF)
    {
        List<DatiLocalita> ldl = new LinkedList<>() ;
        try {

            Map <Integer,IDatiTipoDiLocalita> mapDTDL = new HashMap<>() ;
            for (IDatiTipoDiLocalita dtdl : lDTDL) mapDTDL.put(dtdl.getID(),dtdl) ;
            Map <Integer,IDatiStationLoadFactor> mapDSLF = new HashMap<>() ;
            for (IDatiStationLoadFactor dslf : lDSLF) mapDSLF.put(dslf.getID(),dslf) ;

            PreparedStatement pstmt = con.prepareStatement("SELECT * FROM \"tblLocalita\""+
                                 " JOIN \"tblLocalitaCodice\" ON (\"tblLocalita\".\"IDLocalita\" = \"tblLocalitaCodice\".\"IDLocalita\")" +
                                 " WHERE \"IDScenario\"=? ORDER BY \"tblLocalita\".\"IDLocalita\";");
            pstmt.setInt(1, idScenario);
            ResultSet res = pstmt.executeQuery();

            DatiLocalita dl = new DatiLocalita(false) ;
            // occhio: se esiste la stazione 0, non funziona!
            while (res.next())  {
                int idLoc = res.getInt("IDLocalita");
                // Grouping step as in mapArchi: a change of IDLocalita closes the current
                // location, which is appended only when its ID is above zero.
                if (dl.idLocalita != idLoc)  {
                    if (dl.idLocalita > 0)  { 
                        // solo se l'ID della localita' e' > 0 il ciclo funziona
                        // assume che ci siano solo valori non negativi
                        ldl.add(dl); 
                    }
                    dl = new DatiLocalita(false); 
                }
                dl.idLocalita = idLoc;
                dl.uuid = res.getString("UUID");
                dl.idGestore = res.getInt("IDGestore");
                dl.setTipo(mapDTDL.get(res.getInt("IDTipoLocalita"))) ;
                dl.setStationLoadFactor(mapDSLF.get(res.getInt("IDStationLoadFactor")));
                dl.latitudine = res.getDouble("Latitudine");
                // Each wasNull follows its own read, turning SQL null into a null field rather
                // than 0 or 0.0.
                if (res.wasNull()) dl.latitudine = null;
                dl.longitudine = res.getDouble("Longitudine");
                if (res.wasNull()) dl.longitudine = null;
                dl.distanzaPSSx = res.getInt("DistanzaPuntaScambiSx");
                if (res.wasNull()) dl.distanzaPSSx = null;
                dl.distanzaPSDx = res.getInt("DistanzaPuntaScambiDx");
                if (res.wasNull()) dl.distanzaPSDx = null;
                dl.coincidenzaStessoMarciapiede = res.getInt("CoincidenzaStessoMarciapiede");
                if (res.wasNull()) dl.coincidenzaStessoMarciapiede = null;
                dl.coincidenzaAltroMarciapiede = res.getInt("CoincidenzaAltroMarciapiede");
                if (res.wasNull()) dl.coincidenzaAltroMarciapiede = null;
                dl.coincidenzaStessoMarciapiede = res.getInt("CoincidenzaStessoMarciapiede");
                if (res.wasNull()) dl.coincidenzaStessoMarciapiede = null;
                dl.coincidenzaAltroMarciapiede = res.getInt("CoincidenzaAltroMarciapiede");
                if (res.wasNull()) dl.coincidenzaAltroMarciapiede = null;
                // One code is added per row, keyed by IDTipoCodice, so a location collects all its
                // codes across its adjacent rows.
                dl.mappaDescrizioni.put(res.getInt("IDTipoCodice"), res.getString("CodiceLocalita"));
                dl.stazioneDiConfine = res.getBoolean("StazioneDiConfine") ;
            }
            // Appends the last location, which no ID change follows; with no rows nothing is
            // added.
            if (dl.idLocalita > 0) { 
                ldl.add(dl); 
            }
            res.close();
            pstmt.close();

            return ldl;

        }
        catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex) ;
        }

        return null ;
    }




   /**
    * Builds location ID to (platform ID to platform data) for the platforms of the scenario's
    * locations, one row per platform with no grouping. Returns null on SQL error.
    */
   protected Map<Integer,Map<Integer, DatiMarciapiede>> leggiMarciapiediScenario(int idScenario)
   {
       Map<Integer,Map<Integer,DatiMarciapiede>> m = new HashMap<>() ;
       try {
            PreparedStatement pstmt = con.prepareStatement("SELECT \"IDMarciapiede\", \"Posizione\", \"Lunghezza\", \"tblMarciapiede\".\"IDLocalita\", \"PosizioneAsseStazione\"" +
                          " FROM \"tblMarciapiede\" JOIN \"tblLocalita\"" +
                          " ON (\"tblMarciapiede\".\"IDLocalita\"=\"tblLocalita\".\"IDLocalita\")" +
                          " WHERE \"IDScenario\"=?");
            pstmt.setInt(1,idScenario) ;
            ResultSet set = pstmt.executeQuery() ;
            while (set.next()) {
                DatiMarciapiede dm = new DatiMarciapiede(false); // NB: false => IDMarciapiede non generato automaticamente
                dm.idMarciapiede = set.getInt(1);
                dm.posizione = set.getInt(2);
                dm.lunghezza = set.getInt(3);
                // Length and axis position become null when the column is SQL null; position stays
                // a plain int, so a null there reads as 0.
                if (set.wasNull()) dm.lunghezza = null;
                dm.idLocalita = set.getInt(4) ;
                dm.posizioneAsseStazione = set.getInt(5);
                if (set.wasNull())
                    dm.posizioneAsseStazione = null ;
                if (!m.containsKey(dm.idLocalita)) m.put(dm.idLocalita, new HashMap<>()) ;
                m.get(dm.idLocalita).put(dm.idMarciapiede,dm) ;
            }
            set.close(); pstmt.close(); 
       }
       catch (SQLException ex) {
           Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
           return null ;
       }
       return m ;

   }

   /**
    * Builds one MatriciStazione per location, holding the track choices for each entry and exit
    * arc pair. Ordering by location and then Priorita adds each location's choices in rising
    * priority. On SQL error the partly filled map is returned.
    */
   protected Map<Integer,MatriciStazione> leggiMatriciStazioneScenario(int idScenario)
   {
       Map<Integer,MatriciStazione> ret=new HashMap<>() ;
        try {
            PreparedStatement pstmt = con.prepareStatement("SELECT \"tblMatriceStazione\".\"IDLocalita\", \"IDArcoIngresso\", \"IDBinarioStazione\", \"IDArcoUscita\","+
                         " \"TipoPassaggio\", \"Priorita\" FROM \"tblMatriceStazione\" JOIN \"tblLocalita\" ON"+
                         " (\"tblMatriceStazione\".\"IDLocalita\"=\"tblLocalita\".\"IDLocalita\")"+
                         " WHERE \"IDScenario\"=? "+" ORDER BY \"IDLocalita\",\"Priorita\"");
            pstmt.setInt(1,idScenario) ;
            ResultSet set = pstmt.executeQuery();
            while (set.next()) {
               int idLocalita = set.getInt(1);
               MatriciStazione matriciStazione = ret.get(idLocalita);
               if (matriciStazione == null) {
                   matriciStazione = new MatriciStazioneImpl(idLocalita,null,null);
                   ret.put(idLocalita,matriciStazione);
               }
               Integer idArcoIngresso = set.getInt(2);
               // getInt returns 0 for SQL null, so a 0 ID is read as a missing arc and passed on
               // as null.
               if (idArcoIngresso == 0) idArcoIngresso = null;
               Integer idArcoUscita = set.getInt(4);
               if (idArcoUscita == 0) idArcoUscita = null;
               String tipoPassaggio = set.getString(5);
               // A passage type of two spaces is stored as the empty string.
               if (tipoPassaggio.equals("  ")) {  
                  tipoPassaggio = "";
               }
               if (idArcoIngresso == null) { 
                   // uniformità con stazioni su database
                   tipoPassaggio = "PN" ;
               }
               // The exit check runs after the entry check, so a row missing both arcs ends with
               // AN. Example: entry 12 and no exit gives AN; no entry and exit 9 gives PN.
               if (idArcoUscita == null)   { 
                   // uniformità con stazioni su database
                   tipoPassaggio = "AN" ;
               }
               
              
                       
               // Argument order is entry arc, exit arc, passage type, priority from column 6,
               // track from column 3.
               matriciStazione.aggiungiSceltaBinario(idArcoIngresso, idArcoUscita, tipoPassaggio,set.getInt(6),set.getInt(3)) ;
            }
            set.close(); pstmt.close();
        }
        catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        }
        return ret ;
   }

   
   /**
    * Carica i commenti della linea con parametro idArco x.
    * @param idArco
    * @return la mappa chiave= progressiva, valore=DatiCommentoLinea
    */
   protected HashMap<Integer,DatiCommentoLinea> leggiCommentiLinea(int idArco)
   {
     // Keyed by ProgressivaMetrica: rows with an empty comment are skipped, and two comments at
     // the same position leave only the one read later.
     HashMap<Integer,DatiCommentoLinea> mdp=new HashMap<>();
        try {
            PreparedStatement pstmt = con.prepareStatement("SELECT \"IDArco\", \"ProgressivaMetrica\", \"Commento\" FROM \"tblCommentiLinea\" WHERE \"IDArco\"=?;");
            pstmt.setInt(1, idArco);
            ResultSet set = pstmt.executeQuery();
            while (set.next()) {
                DatiCommentoLinea dcl=new DatiCommentoLinea();
                dcl.idArco=set.getInt(1);
                dcl.progressivaMetrica=set.getInt(2);
                dcl.commento=set.getString(3);
                if (!dcl.commento.isEmpty()) mdp.put(dcl.progressivaMetrica,dcl);
            }
            set.close();pstmt.close();
        }
        catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
         }  
         
         return mdp;
   }
   
   
   /**
    * Legge le progressive di una linea e i punti di cambio di progressiva.
    * @param idLinea
    * @return lista delle linee progressive, dalla progressiva più bassa alla più alta come collocata lungo l'arco
    */
   protected LinkedList<DatiLineaProgressive> leggiProgressiveLinea(int idLinea)
   {
       // The list keeps the ascending ProgressivaArco order of the query; an unknown line gives an
       // empty list and a SQL error a partial one.
       LinkedList<DatiLineaProgressive> res=new LinkedList<>();
        try {
            PreparedStatement pstmt = con.prepareStatement("SELECT * FROM \"tblLineaProgressive\" WHERE \"IDLinea\"=? ORDER BY \"ProgressivaArco\";");
            pstmt.setInt(1, idLinea);
            ResultSet set = pstmt.executeQuery();
            while (set.next()) {
                DatiLineaProgressive dlp=new DatiLineaProgressive();
                dlp.idLinea=set.getInt("IDLinea");
                dlp.progressivaArco=set.getInt("ProgressivaArco");
                dlp.puntoCambioProgressiva=set.getInt("PuntoCambioProgressiva") ;
                dlp.nuovaProgressiva=set.getInt("NuovaProgressiva");
                // Direzione equal to N sets kmCrescente; any other text gives false.
                dlp.kmCrescente= (set.getString("Direzione").equals("N")) ;
                res.add(dlp);
            }
            set.close(); pstmt.close();
        }
        catch (SQLException ex) {
               Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            }
        return res;
   }

   protected Map<Integer,HashSet<Integer>> leggiDepositi(int idScenario)
   {
      // Maps each location ID to the set of its deposit IDs; a repeated pair is stored once, and
      // locations without deposits get no key. On SQL error the partial map is returned.
      Map<Integer,HashSet<Integer>> mDepot=new HashMap<>() ; 
        
        try {
            PreparedStatement pstmt = con.prepareStatement("SELECT \"tblLocalitaDeposito\".\"IDLocalita\", \"IDDeposito\" FROM \"tblLocalitaDeposito\""+
                         " JOIN \"tblLocalita\" ON (\"tblLocalitaDeposito\".\"IDLocalita\"=\"tblLocalita\".\"IDLocalita\")"+
                         " WHERE \"IDScenario\"=? ORDER BY \"tblLocalitaDeposito\".\"IDLocalita\";");
            pstmt.setInt(1, idScenario);
            ResultSet set = pstmt.executeQuery() ;
            while (set.next()) {
                HashSet<Integer> setLoc = mDepot.get(set.getInt(1)) ;
                if (setLoc == null) {
                    setLoc = new HashSet<>() ;
                    mDepot.put(set.getInt(1), setLoc) ;
                }
                setLoc.add(set.getInt(2)) ;
            }
            set.close(); pstmt.close();
        }
        catch (SQLException ex) {
                Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
           }
        return mDepot ;
   }
}
