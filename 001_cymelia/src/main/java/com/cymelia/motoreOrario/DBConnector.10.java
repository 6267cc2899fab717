package com.cymelia.motoreOrario;

import com.cymelia.motoreOrario.datiComuni.datamodel.IComposizioni;
import com.cymelia.motoreOrario.datiComuni.datamodel.IRanghi;
import com.cymelia.motoreOrario.rotabili.Rotabili;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiCambioComposizioneTreno;
import com.cymelia.strutture.DatiCambioNumero;
import com.cymelia.strutture.DatiCategoriaTreno;
import com.cymelia.strutture.DatiRotabiliTreno;
import com.cymelia.strutture.DatiTrenoSingolo;
import com.cymelia.strutture.IDatiComposizione;
import com.cymelia.strutture.IDatiRango;
import com.cymelia.strutture.IDatiRotabile;
import java.awt.Color;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

public class DBConnector{

    private Connection con;
    private int idScenario;
    private Statement stmt;
    private Semaphore semaphore = new Semaphore(1);
    private final LinkedList<Integer> idTreniPrecaricati = new LinkedList<>();

    /** Estrae tutti i dati di tutti i treni singoli dello scenario corrente.
     * Tutti i dati di ranghi, composizioni e rotabili sono previsti in ingresso.
     * @param comp  composizioni disponibili
     * @param r  rotabili disponibili
     * @param ranghi  ranghi disponibili
     * @return mappa dei dati dei treni singoli per ID treno
     * @throws SQLException  In caso di errore
     */
    public HashMap<IDTreno, DatiTrenoSingolo> leggiDatiTreniSingoli(IComposizioni comp, Rotabili r, IRanghi ranghi) throws SQLException{
        // The semaphore has one permit; a free permit means no transaction has been started, so
        // reading is refused until one holds it.
        if(semaphore.availablePermits()>0)
            throw new RuntimeException("Devo prima iniziare una transazione!");

        // The input collections are indexed by ID once, so each result row is resolved with a map
        // lookup instead of a scan.
        Map<Integer, IDatiComposizione> mapComposizioni = new HashMap<>();
        for(IDatiComposizione dc: comp.getComposizioniOrdinatePerSeriale())
            mapComposizioni.put(dc.getID(), dc);
        Map<Integer, IDatiRotabile> mapRotabili = new HashMap<>();
        for(IDatiRotabile dr: r.getRotabiliOrdinati())
            mapRotabili.put(dr.getID(), dr);
        HashMap<Integer, IDatiRango> mapRanghi = new HashMap<>();
        for(IDatiRango dr: ranghi.getRanghiOrdinati())
            mapRanghi.put(dr.getID(), dr);

        /* Cambi composizione */
        HashMap<Integer, List<DatiCambioComposizioneTreno>> mapCambiComposizione = new HashMap<>();
        PreparedStatement pstmt = con.prepareStatement("SELECT \"tblComposizioneTreno\".\"IDTreno\", \"DaPassaggio\", \"IDComposizione\", \"IDRango\", \"PesoTrailer\", \"LunghezzaTrailer\", \"PesoTotale\", \"LunghezzaTotale\", \"VelocitaMassima\" FROM \"tblComposizioneTreno\" JOIN \"tblTreno\" ON (\"tblTreno\".\"IDTreno\" = \"tblComposizioneTreno\".\"IDTreno\") WHERE \"IDScenario\"=? ORDER BY \"tblComposizioneTreno\".\"IDTreno\", \"DaPassaggio\";");
        pstmt.setInt(1, idScenario);
        ResultSet res = pstmt.executeQuery();
        while(res.next()){
            int idTreno = res.getInt(1);
            List<DatiCambioComposizioneTreno> ldcc = mapCambiComposizione.get(idTreno);
            if(ldcc==null){
                ldcc = new LinkedList<>();
                mapCambiComposizione.put(idTreno, ldcc);
            }
            // getDouble returns 0 for SQL NULL, so wasNull is checked after each read to keep
            // "missing" apart from a real 0.
            Double pesoTrailer = res.getDouble(5);
            if(res.wasNull()) pesoTrailer = null;
            Double lunghezzaTrailer = res.getDouble(6);
            if(res.wasNull()) lunghezzaTrailer=null;
            Double pesoTotale = res.getDouble(7);
            if(res.wasNull()) pesoTotale=null;
            Double lunghezzaTotale = res.getDouble(8);
            if(res.wasNull()) lunghezzaTotale=null;
            Double velocitaMassima = res.getDouble(9);
            if(res.wasNull()) velocitaMassima=null;
            // Composition and rango are resolved through the maps built from the inputs; an ID
            // that is not among them gives null rather than an error.
            DatiCambioComposizioneTreno dcc = new DatiCambioComposizioneTreno(res.getInt(2), null, mapComposizioni.get(res.getInt(3)), null, mapRanghi.get(res.getInt(4)), pesoTrailer, lunghezzaTrailer, pesoTotale, lunghezzaTotale, velocitaMassima);
            // Rows arrive ordered by DaPassaggio within each treno, so linking the previous
            // element to the new one chains the changes in passaggio order.
            if(!ldcc.isEmpty())
                ldcc.get(ldcc.size()-1).setSuccessivo(dcc);
            ldcc.add(dcc);
        }
        res.close();
        pstmt.close();
        
        /* Rotabili */
        pstmt = con.prepareStatement("SELECT \"tblRotabileTreno\".\"IDTreno\", \"DaPassaggio\", \"Progressivo\", \"IDRotabile\" FROM \"tblRotabileTreno\" JOIN \"tblTreno\" ON (\"tblTreno\".\"IDTreno\" = \"tblRotabileTreno\".\"IDTreno\") WHERE \"IDScenario\"=? ORDER BY \"tblRotabileTreno\".\"IDTreno\", \"DaPassaggio\";");
        pstmt.setInt(1, idScenario);
        res = pstmt.executeQuery();
        // A rotabile row is attached to every composition change of its treno with the same
        // DaPassaggio; a row with no matching change is dropped, though it still creates an empty
        // list for its treno.
        while(res.next()){
            int idTreno = res.getInt(1);
            List<DatiCambioComposizioneTreno> ldcc = mapCambiComposizione.get(idTreno);
            // This can add a list for a treno that had no composition rows; that list stays empty
            // and is later handed to the treno as its change list.
            if(ldcc==null){
                ldcc = new LinkedList<>();
                mapCambiComposizione.put(idTreno, ldcc);
            }
            int daPassaggio = res.getInt(2);
            for(DatiCambioComposizioneTreno dcc: ldcc)
                if(dcc.getDaPassaggio()==daPassaggio){
                    IDatiRotabile dr = mapRotabili.get(res.getInt(4));
                    DatiRotabiliTreno drt = new DatiRotabiliTreno(res.getInt(3), dr);
                    dcc.setRotabile(drt);
                }
        }
        res.close();
        pstmt.close();

        /* Infine, dati del treno singolo */
        HashMap<IDTreno, DatiTrenoSingolo> mapDatiTreno = new HashMap<>();
        pstmt = con.prepareStatement("SELECT \"tblTreno\".\"IDTreno\", \"tblTreno\".\"IDVersione\", \"IDCollezione\", \"Nome\", \"Attivo\", \"IDCategoriaTreno\", \"IDGestore\", \"BufferPrima\", \"UtenteBlocco\", \"Passaggio\", \"NumeroTreno\", \"Colore\", \"RTCTime\", \"RTCFolder\", \"DatiCalcoloTDP\", \"AllungamentiCalcolati\" FROM \"tblTrenoSingolo\" JOIN \"tblTreno\" ON(\"tblTrenoSingolo\".\"IDTreno\"=\"tblTreno\".\"IDTreno\" AND \"tblTrenoSingolo\".\"Tipo\"=\"tblTreno\".\"Tipo\") LEFT JOIN \"tblCambioNumero\" ON (\"tblTreno\".\"IDTreno\"=\"tblCambioNumero\".\"IDTreno\") WHERE \"IDScenario\"=? ORDER BY \"IDTreno\",\"Passaggio\";");
        pstmt.setInt(1, idScenario);
        res = pstmt.executeQuery();
        DatiTrenoSingolo dt = null;
        IDTreno idT = null;
        while(res.next()){
            int idTreno = res.getInt("IDTreno");
            // The query is ordered by IDTreno then Passaggio, so all rows of one treno are
            // adjacent; a row with the same ID as the current dt is an extra number change, while
            // a new ID starts a new DatiTrenoSingolo.
            if(dt!=null && dt.idTreno==idTreno){ //Riga successiva dello stesso treno: ulteriore cambio numero
                DatiCambioNumero dcn = new DatiCambioNumero();
                dcn.idTreno = idT;
                dcn.daPassaggio=res.getInt("Passaggio");
                dcn.numero = res.getString("NumeroTreno");
                dt.cambiNumero.addLast(dcn);
            }else{ //Caso di treno senza cambi numero, oppure primo caso di un treno con cambi numero
                List<DatiCambioComposizioneTreno> ldcc = mapCambiComposizione.get(idTreno);
                // A treno with no composition rows still gets an empty, non-null change list.
                if(ldcc==null)
                    ldcc = new ArrayList<>();
                dt = new DatiTrenoSingolo(ldcc, Collections.EMPTY_LIST);
                dt.idTreno = idTreno;
                // One IDTreno is built per treno and shared by its map key and all its
                // DatiCambioNumero, so they refer to the same object.
                idT = new IDTreno(dt, false);
                dt.idVersione = res.getInt("IDVersione");
                dt.nome = res.getString("Nome");
                if(res.wasNull()) dt.nome=null;
                dt.attivo = res.getBoolean("Attivo");
                dt.idCategoria = res.getInt("IDCategoriaTreno");
                dt.idGestore = res.getInt("IDGestore"); if(res.wasNull()) dt.idGestore=null;
                dt.bufferPrima = res.getInt("BufferPrima"); if(res.wasNull()) dt.bufferPrima=null;
                // A missing collection is stored as 0, not null, unlike idGestore and bufferPrima.
                dt.idCollezione = res.getInt("IDCollezione"); if(res.wasNull()) dt.idCollezione=0;
                dt.utenteBlocco = res.getString("UtenteBlocco"); if(res.wasNull()) dt.utenteBlocco=null;
                DatiCambioNumero dcn = new DatiCambioNumero();
                dcn.idTreno = idT;
                dcn.daPassaggio=res.getInt("Passaggio");
                dcn.numero = res.getString("NumeroTreno");
                // Treni without any number change still yield one row through the LEFT JOIN, with
                // Passaggio read as 0 from the NULL column; this replaces it with a first entry
                // from passaggio 1 with an empty number, so cambiNumero is never empty.
                if(dcn.daPassaggio<=0){ //Nel DB i treni senza cambi numero non hanno la prima entry
                    dcn.daPassaggio = 1;
                    dcn.numero = "";
                }
                dt.cambiNumero.addLast(dcn);
                String colStr = res.getString("Colore");
                Color c=null;
                // A NULL colour gives a null Color; only a non-NULL string is converted.
                if(res.wasNull())
                    c=null;
                else{
                    c=DatiCategoriaTreno.daStringaAColore(colStr);
                }
                dt.setColor(c);
                dt.setDatiCalcoloTDP(res.getString("DatiCalcoloTDP"));
                dt.setAllungamentiCalcolati(res.getBoolean("AllungamentiCalcolati"));
                // The RTC time and folder are set only when both columns are non-NULL; otherwise
                // neither is set.
                Long rtcTime = res.getLong("RTCTime");
                if(!res.wasNull()){
                    String rtcFolder = res.getString("RTCFolder");
                    if(!res.wasNull())
                        dt.setRTCCalculationTimeAndFolder(rtcTime, rtcFolder);
                }
                // Only the first row of each treno is put in the map; later rows change the same
                // dt in place.
                mapDatiTreno.put(idT, dt);
            }
        }
        res.close();
        pstmt.close();
        
        return mapDatiTreno;
    }

    protected DatiTrenoSingolo leggiDatiTrenoSingolo(int idTreno, IComposizioni comp, Rotabili r, IRanghi ranghi) throws SQLException{
        // Same guard as the scenario-wide read: the method runs only while the single semaphore
        // permit is taken.
        if(semaphore.availablePermits()>0)
            throw new RuntimeException("Devo prima iniziare una transazione!");

        Map<Integer, IDatiComposizione> mapComposizioni = new HashMap<>();
        for(IDatiComposizione dc: comp.getComposizioniOrdinatePerSeriale())
            mapComposizioni.put(dc.getID(), dc);
        Map<Integer, IDatiRotabile> mapRotabili = new HashMap<>();
        for(IDatiRotabile dr: r.getRotabiliOrdinati())
            mapRotabili.put(dr.getID(), dr);
        HashMap<Integer, IDatiRango> mapRanghi = new HashMap<>();
        for(IDatiRango dr: ranghi.getRanghiOrdinati())
            mapRanghi.put(dr.getID(), dr);

        DatiTrenoSingolo dt = null;
        List<DatiCambioComposizioneTreno> ldcc = new LinkedList<>();
        PreparedStatement pstmt = con.prepareStatement("SELECT \"DaPassaggio\", \"IDComposizione\", \"IDRango\", \"PesoTrailer\", \"LunghezzaTrailer\", \"PesoTotale\", \"LunghezzaTotale\", \"VelocitaMassima\" FROM \"tblComposizioneTreno\" WHERE \"IDTreno\"=? ORDER BY \"DaPassaggio\";");
        pstmt.setInt(1,idTreno);
        ResultSet res = pstmt.executeQuery();
        while(res.next()){
            Double pesoTrailer = res.getDouble(4);
            if(res.wasNull()) pesoTrailer = null;
            Double lunghezzaTrailer = res.getDouble(5);
            if(res.wasNull()) lunghezzaTrailer=null;
            Double pesoTotale = res.getDouble(6);
            if(res.wasNull()) pesoTotale=null;
            Double lunghezzaTotale = res.getDouble(7);
            if(res.wasNull()) lunghezzaTotale=null;
            Double velocitaMassima = res.getDouble(8);
            if(res.wasNull()) velocitaMassima=null;
            DatiCambioComposizioneTreno dcc = new DatiCambioComposizioneTreno(res.getInt(1), null, mapComposizioni.get(res.getInt(2)), null, mapRanghi.get(res.getInt(3)), pesoTrailer, lunghezzaTrailer, pesoTotale, lunghezzaTotale, velocitaMassima);
            // Rows are ordered by DaPassaggio, so each new change becomes the successor of the one
            // read just before it.
            if(!ldcc.isEmpty())
                ldcc.get(ldcc.size()-1).setSuccessivo(dcc);
            ldcc.add(dcc);
        }
        res.close();
        pstmt.close();
        
        /* Rotabili */
        pstmt = con.prepareStatement("SELECT \"DaPassaggio\", \"Progressivo\", \"IDRotabile\" FROM \"tblRotabileTreno\" JOIN \"tblTreno\" ON (\"tblTreno\".\"IDTreno\" = \"tblRotabileTreno\".\"IDTreno\") WHERE \"tblRotabileTreno\".\"IDTreno\"=? ORDER BY \"tblRotabileTreno\".\"IDTreno\", \"DaPassaggio\";");
        pstmt.setInt(1, idTreno);
        res = pstmt.executeQuery();
        while(res.next()){
            int daPassaggio = res.getInt(1);
            for(DatiCambioComposizioneTreno dcc: ldcc)
                if(dcc.getDaPassaggio()==daPassaggio){
                    IDatiRotabile dr = mapRotabili.get(res.getInt(3));
                    DatiRotabiliTreno dvr = new DatiRotabiliTreno(res.getInt(2), dr);
                    dcc.setRotabile(dvr);
                }
        }
        res.close();
        pstmt.close();

        /* Infine, dati del treno singolo */
        pstmt = con.prepareStatement("SELECT \"tblTreno\".\"IDTreno\", \"tblTreno\".\"IDVersione\", \"IDCollezione\", \"Nome\", \"Attivo\", \"IDCategoriaTreno\", \"IDGestore\", \"BufferPrima\", \"UtenteBlocco\", \"Passaggio\", \"NumeroTreno\", \"Colore\", \"RTCTime\", \"RTCFolder\", \"DatiCalcoloTDP\", \"AllungamentiCalcolati\" FROM \"tblTrenoSingolo\" JOIN \"tblTreno\" ON(\"tblTrenoSingolo\".\"IDTreno\"=\"tblTreno\".\"IDTreno\" AND \"tblTrenoSingolo\".\"Tipo\"=\"tblTreno\".\"Tipo\") LEFT JOIN \"tblCambioNumero\" ON (\"tblTreno\".\"IDTreno\"=\"tblCambioNumero\".\"IDTreno\") WHERE \"tblTreno\".\"IDTreno\"=? ORDER BY \"tblTreno\".\"IDTreno\",\"Passaggio\";");
        pstmt.setInt(1,idTreno);
        res = pstmt.executeQuery();
        // The IDTreno is built from the plain number here, not from dt, since dt does not yet
        // exist when it is made.
        IDTreno idT = new IDTreno(idTreno);
        while(res.next()){
            // Every row here belongs to the single requested treno, so any row after the first is
            // a further number change, in Passaggio order.
            if(dt!=null){ //Riga successiva dello stesso treno: ulteriore cambio numero
                DatiCambioNumero dcn = new DatiCambioNumero();
                dcn.idTreno = idT;
                dcn.daPassaggio=res.getInt("Passaggio");
                dcn.numero = res.getString("NumeroTreno");
                dt.cambiNumero.addLast(dcn);
            } else{ //Caso di treno senza cambi numero, oppure primo caso di un treno con cambi numero
                dt = new DatiTrenoSingolo(ldcc, Collections.EMPTY_LIST);
                dt.idTreno = idTreno;
                dt.idVersione = res.getInt("IDVersione");
                dt.nome = res.getString("Nome");
                if(res.wasNull()) dt.nome=null;
                dt.attivo = res.getBoolean("Attivo");
                dt.idCategoria = res.getInt("IDCategoriaTreno");
                dt.idGestore = res.getInt("IDGestore"); if(res.wasNull()) dt.idGestore=null;
                dt.bufferPrima = res.getInt("BufferPrima"); if(res.wasNull()) dt.bufferPrima=null;
                dt.idCollezione = res.getInt("IDCollezione"); if(res.wasNull()) dt.idCollezione=0;
                dt.utenteBlocco = res.getString("UtenteBlocco"); if(res.wasNull()) dt.utenteBlocco=null;
                DatiCambioNumero dcn = new DatiCambioNumero();
                dcn.idTreno = idT;
                dcn.daPassaggio=res.getInt("Passaggio");
                dcn.numero = res.getString("NumeroTreno");
                if(dcn.daPassaggio<=0){ //Nel DB i treni senza cambi numero non hanno la prima entry
                    dcn.daPassaggio = 1;
                    dcn.numero = "";
                }
                dt.cambiNumero.addLast(dcn);
                String colStr = res.getString("Colore");
                Color c=null;
                if(res.wasNull())
                    c=null;
                else{
                    c=DatiCategoriaTreno.daStringaAColore(colStr);
                }
                dt.setColor(c);
                dt.setDatiCalcoloTDP(res.getString("DatiCalcoloTDP"));
                dt.setAllungamentiCalcolati(res.getBoolean("AllungamentiCalcolati"));
                Long rtcTime = res.getLong("RTCTime");
                if(!res.wasNull()){
                    String rtcFolder = res.getString("RTCFolder");
                    if(!res.wasNull())
                        dt.setRTCCalculationTimeAndFolder(rtcTime, rtcFolder);
                }
            }
        }
        res.close();
        pstmt.close();
        
        // Returns null when the treno has no row in tblTrenoSingolo joined with tblTreno.
        return dt;
    }

    /**
     * The sequence name is put into the SQL text inside quotes, so it must be a fixed name from
     * this class.
     */
    private int getNextvalFromSequence(String seq) throws SQLException {
        try (ResultSet resultSet = stmt.executeQuery("SELECT nextval('public.\"" + seq + "\"')")) {
            if (resultSet.next()) {
                return resultSet.getInt(1);
            } else {
                throw new SQLException("nextval didn't return any value");
            }
        }
    }

    /**
     * Draws count values in one round trip; e.g. count 3 gives three consecutive nextval results.
     * With count 0 or less, generate_series yields no rows and the list is empty.
     */
    private List<Integer> getValuesFromSequence(String seq, int count) throws SQLException {
        try (ResultSet resultSet = stmt.executeQuery("SELECT nextval('public.\"" + seq + "\"') from generate_series(1," + count + ");")) {
            List<Integer> values = new ArrayList<>(count);
            while (resultSet.next()) {
                values.add(resultSet.getInt(1));
            }
            return values;
        }
    }

    /** Riserva count nuovi ID treno dalla sequenza del database e li tiene da parte
     * per le successive chiamate a getNuovoIDTreno.
     * @param count  Numero che indica quanti ID vengono riservati
     * @throws java.sql.SQLException  In caso di errore
     */
    public void precaricaIDTreni(int count) throws SQLException{
        // Reserved IDs are appended, so a second call adds to any that are left instead of
        // replacing them.
        idTreniPrecaricati.addAll(getValuesFromSequence("tblTreno_IDTreno_seq", count));
    }

    public int getNuovoIDTreno() throws SQLException{
        // Reserved IDs are used first, in the order they were drawn; the sequence is queried only
        // once they run out.
        if(idTreniPrecaricati.size()>0)
            return idTreniPrecaricati.removeFirst();
        ResultSet set = stmt.executeQuery("SELECT nextval('public.\"tblTreno_IDTreno_seq\"')");
        // This does not check the result of next(), unlike getNextvalFromSequence.
        set.next();
        int newID = set.getInt(1);
        set.close();
        return newID;
    }

} //Fine classe
