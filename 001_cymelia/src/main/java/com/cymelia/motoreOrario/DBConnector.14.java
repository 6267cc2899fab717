package com.cymelia.motoreOrario;

import com.cymelia.strutture.DatiCambioComposizioneFamiglia;
import com.cymelia.strutture.DatiCategoriaTreno;
import com.cymelia.strutture.DatiFamigliaTreni;
import com.cymelia.strutture.IDatiComposizione;
import com.cymelia.strutture.IDatiRango;
import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.Semaphore;

/**
 * Handles database access for the timetable engine: reading a train family
 * with its composition changes, generating new family IDs and inserting
 * family records, including a history copy when history saving is on.
 */
public class DBConnector {
    
    private Connection con;
    
    private int idScenario;
    
    private boolean salvataggioStorico;
    
    private Statement stmt;
    
    private Semaphore semaphore = new Semaphore(1);    
    
    /**
     * Carica una famiglia di treni
     * @param idFamiglia L'ID della famiglia da caricare
     * @param io L'interfaccia orario (da cui sono forniti composizioni e ranghi)
     * @return L'oggetto DatiFamigliaTreni relativo alla famiglia caricata, oppure null se la famiglia non esiste
     * @throws SQLException Se si verificano errori nelle query SQL
     */
    protected DatiFamigliaTreni leggiDatiFamiglia(int idFamiglia, InterfacciaOrarioImpl io) throws SQLException {
        if (semaphore.availablePermits() > 0) {
            throw new RuntimeException("Devo prima iniziare una transazione!");
        }
        Map<Integer, IDatiComposizione> mapComposizioni = new HashMap<>();
        for (IDatiComposizione dc: io.getDatiComuni().getComposizioni().getComposizioniOrdinatePerSeriale()) {
            mapComposizioni.put(dc.getID(), dc);
        }
        HashMap<Integer, IDatiRango> mapRanghi = new HashMap<>();
        for (IDatiRango dr: io.getDatiComuni().getRanghi().getRanghiOrdinati()) {
            mapRanghi.put(dr.getID(), dr);
        }
        LinkedList<DatiCambioComposizioneFamiglia> ldcc = new LinkedList<>();
        // Prima tutti i dati di composizione della famiglia
        PreparedStatement pstmt = con.prepareStatement("SELECT \"tblComposizioneFamiglia\".\"IDFamiglia\","
                + " \"DaPassaggio\","
                + " \"IDComposizione\","
                + " \"IDRango\","
                + " \"PesoTrailer\","
                + " \"LunghezzaTrailer\","
                + " \"PesoTotale\","
                + " \"LunghezzaTotale\","
                + " \"VelocitaMassima\" FROM \"tblComposizioneFamiglia\""
                + " WHERE \"IDFamiglia\"=?"
                + " ORDER BY \"DaPassaggio\";");
        pstmt.setInt(1, idFamiglia);
        ResultSet res = pstmt.executeQuery();
        while (res.next()) {
            Double pesoTrailer = res.getDouble(5);
            if (res.wasNull()) pesoTrailer = null;
            Double lunghezzaTrailer = res.getDouble(6);
            if (res.wasNull()) lunghezzaTrailer = null;            
            Double pesoTotale = res.getDouble(7);
            if (res.wasNull()) pesoTotale = null;
            Double lunghezzaTotale = res.getDouble(8);
            if (res.wasNull()) lunghezzaTotale = null;   
            Double velocitaMassima = res.getDouble(9);
            if (res.wasNull()) velocitaMassima = null;
            DatiCambioComposizioneFamiglia dcc = new DatiCambioComposizioneFamiglia(res.getInt(2), 
                    null, 
                    mapComposizioni.get(res.getInt(3)), 
                    mapRanghi.get(res.getInt(4)), 
                    pesoTrailer,lunghezzaTrailer,pesoTotale,lunghezzaTotale,velocitaMassima);                        
            if (!ldcc.isEmpty()) {
                DatiCambioComposizioneFamiglia lastDcc = ldcc.getLast();
                lastDcc.setSuccessivo(dcc);
            }
            ldcc.add(dcc);
        }
        res.close();
        pstmt.close();
        DatiFamigliaTreni dft = null;
        pstmt = con.prepareStatement("SELECT * FROM \"tblFamigliaTreni\" WHERE \"IDFamiglia\"=?;");
        pstmt.setInt(1, idFamiglia);
        res = pstmt.executeQuery();
        while (res.next()) {
            dft = new DatiFamigliaTreni(ldcc,false);
            dft.idFamiglia = res.getInt("IDFamiglia");
            dft.idVersione = res.getInt("IDVersione");
            dft.cadenza = res.getInt("Cadenza");
            dft.idCategoria = res.getInt("IDCategoriaTreno");
            dft.idGestore = res.getInt("IDGestore");
            if (res.wasNull()) dft.idGestore = null;
            dft.descrizione = res.getString("DescrizioneFamiglia");
            dft.datiCalcoloTDP = res.getString("DatiCalcoloTDP");
            dft.partenzaPrimoTreno = res.getInt("PartenzaPrimoTreno");
            while (dft.partenzaPrimoTreno < 0) dft.partenzaPrimoTreno += 86400;
            dft.numeroCorse = res.getInt("NumeroCorse");
            dft.partenzaPrimoTrenoSimmetrico = res.getInt("PartenzaPrimoTrenoSimmetrico");
            while (dft.partenzaPrimoTrenoSimmetrico < 0) dft.partenzaPrimoTrenoSimmetrico += 86400;
            dft.numeroCorseSimmetrico = res.getInt("NumeroCorseSimmetrico");
            try {
                Integer[] ps = (Integer[]) res.getArray("ProgressiveSimmetria").getArray();
                dft.progressiveSimmetria.clear();
                dft.progressiveSimmetria.addAll(Arrays.asList(ps));
            }
            catch (NullPointerException ex) {
                dft.progressiveSimmetria.clear();
            }
            dft.bufferPrima = res.getInt("BufferPrima");
            if (res.wasNull()) dft.bufferPrima = null;
            dft.idCollezione = res.getInt("IDCollezione");
            if (res.wasNull()) dft.idCollezione = 0;
            dft.numeroPrimoTreno = res.getInt("NumeroPrimoTreno");
            if (res.wasNull()) dft.numeroPrimoTreno = null;
            dft.shiftSimmetrico = res.getInt("ShiftSimmetrico");
            if (res.wasNull()) dft.shiftSimmetrico = null;
            dft.stepSomma = res.getInt("StepSomma");
            if (res.wasNull()) dft.stepSomma = null;
            dft.allungamentiObbigatori = res.getBoolean("AllungamentiObbligatori");
            dft.allungamentiCalcolati = res.getBoolean("AllungamentiCalcolati");
            dft.allungamentiPercentualiAdd = res.getBoolean("AllungamentiPercentualiAdd");
            dft.allungamentiPercentualiSupp = res.getBoolean("AllungamentiPercentualiSupp");
            dft.utenteBlocco = res.getString("UtenteBlocco");
            if (res.wasNull()) {
                dft.utenteBlocco = null;
            }
            dft.commento = res.getBytes("Commento");
            if (res.wasNull()) {
                dft.commento = null;
            }
            String colStr = res.getString("Colore");
            if (!res.wasNull()) {
                dft.setColor(DatiCategoriaTreno.daStringaAColore(colStr));
            }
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
    }
    
    /**
     * Ottiene il prossimo ID autoincrementale usato
     * per assegnare un ID alle nuove famiglie treni
     * @return Il prossimo ID da utilizzare
     * @throws SQLException Se si verificano errori nella query SQL
     */
    public int getNuovoIDFamiglia() throws SQLException {
        ResultSet set = stmt.executeQuery("SELECT nextval('public.\"tblFamigliaTreni_IDFamiglia_seq\"')");
        set.next();
        int newID = set.getInt(1);
        set.close();
        return newID;
    }    
    
    /**
     * Aggiunge una famiglia di treni al database (se il flag di salvataggio storico è attivo, viene anche fatta una copia nella tabella dello storico)
     * @param dft La famiglia di treni da aggiungere
     * @param idVersione L'ID versione dell'orario a cui la famiglia appartiene
     * @throws SQLException Se si verificano errori
     */
    public void aggiungiFamigliaTreni(DatiFamigliaTreni dft, int idVersione) throws SQLException {
        if (semaphore.availablePermits() > 0) {
            throw new RuntimeException("Devo prima iniziare una transazione!");
        }
        PreparedStatement pstmt = con.prepareStatement("INSERT INTO \"tblFamigliaTreni\" ("
                + "\"IDFamiglia\","
                + " \"IDVersione\","
                + " \"IDScenario\","
                + " \"Cadenza\","
                + " \"IDCategoriaTreno\","
                + " \"IDGestore\","
                + " \"DescrizioneFamiglia\","
                + " \"DatiCalcoloTDP\","
                + " \"PartenzaPrimoTreno\","
                + " \"NumeroCorse\","
                + " \"PartenzaPrimoTrenoSimmetrico\","
                + " \"NumeroCorseSimmetrico\","
                + " \"BufferPrima\","
                + " \"IDCollezione\","
                + "\"ProgressiveSimmetria\","
                + " \"NumeroPrimoTreno\","
                + " \"ShiftSimmetrico\","
                + " \"StepSomma\","
                + " \"AllungamentiObbligatori\","
                + " \"AllungamentiCalcolati\","
                + " \"AllungamentiPercentualiAdd\","
                + " \"AllungamentiPercentualiSupp\""
                + ", \"UtenteBlocco\", "
                + "\"Commento\","
                + "\"Colore\","
                + " \"RTCTime\","
                + " \"RTCFolder\") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
        pstmt.setInt(1, dft.idFamiglia);
        pstmt.setInt(2, idVersione);
        pstmt.setInt(3, idScenario);
        pstmt.setInt(4, dft.cadenza);
        pstmt.setInt(5, dft.idCategoria);
        if (dft.idGestore == null) {
            pstmt.setNull(6, Types.INTEGER);
        }
        else if (dft.idGestore > 0) {
            pstmt.setInt(6, dft.idGestore);
        }
        else {
            pstmt.setNull(6, Types.INTEGER);
        }
        if (dft.descrizione == null) {
            pstmt.setNull(7, Types.VARCHAR);
        }
        else {
            pstmt.setString(7, dft.descrizione);
        }
        if (dft.datiCalcoloTDP == null) {
            pstmt.setNull(8, Types.VARCHAR);
        }
        else {
            pstmt.setString(8, dft.datiCalcoloTDP);
        }
        pstmt.setInt(9, dft.partenzaPrimoTreno);
        pstmt.setInt(10, dft.numeroCorse);
        pstmt.setInt(11, dft.partenzaPrimoTrenoSimmetrico);
        pstmt.setInt(12, dft.numeroCorseSimmetrico);
        if (dft.bufferPrima == null) {
            pstmt.setNull(13, Types.INTEGER);
        }
        else {
            pstmt.setInt(13, dft.bufferPrima);
        }   
        if (dft.idCollezione == 0) {
            pstmt.setNull(14, Types.INTEGER);            
        }
        else {
            pstmt.setInt(14, dft.idCollezione);
        }
        Array arrayProgressive = con.createArrayOf("int4", dft.progressiveSimmetria.toArray());
        pstmt.setArray(15,arrayProgressive);
        if (dft.numeroPrimoTreno == null) {
            pstmt.setNull(16, Types.INTEGER);
        }
        else {
            pstmt.setInt(16, dft.numeroPrimoTreno);
        }  
        if (dft.shiftSimmetrico == null) {
            pstmt.setNull(17, Types.INTEGER);
        }
        else {
            pstmt.setInt(17, dft.shiftSimmetrico);
        }  
         if (dft.stepSomma == null) {
            pstmt.setNull(18, Types.INTEGER);
        }
        else {
            pstmt.setInt(18, dft.stepSomma);
        } 
         pstmt.setBoolean(19,dft.allungamentiObbigatori);
         pstmt.setBoolean(20,dft.allungamentiCalcolati);
         pstmt.setBoolean(21,dft.allungamentiPercentualiAdd);
         pstmt.setBoolean(22,dft.allungamentiPercentualiSupp);
         if (dft.utenteBlocco == null) {
             pstmt.setNull(23,Types.VARCHAR);
         }
         else {
             pstmt.setString(23,dft.utenteBlocco);
         }
         if (dft.commento == null) {
             pstmt.setNull(24,Types.BINARY);
         }
         else {
             pstmt.setBytes(24,dft.commento);
         }
         if (dft.getColor() == null) {
             pstmt.setNull(25,Types.VARCHAR);
         }
         else {
             pstmt.setString(25,DatiCategoriaTreno.daColoreAStringa(dft.getColor()));
         }
         if (dft.getRTCCalculationTime() != null) {
            pstmt.setLong(26,dft.getRTCCalculationTime());
            pstmt.setString(27,dft.getRTCCalculationFolder());
         }
         else {
            pstmt.setNull(26,Types.BIGINT);   
            pstmt.setNull(27,Types.VARCHAR);
         }
         pstmt.executeUpdate();
         pstmt.close();
         if (salvataggioStorico) {
             pstmt = con.prepareStatement("INSERT INTO \"tblFamigliaTreni_Storico\"(\"IDVersioneOrarioDa\","
                        + " \"IDVersioneOrarioA\","
                        + " \"IDFamiglia\","
                        + " \"IDScenario\","
                        + " \"Cadenza\","
                        + " \"IDCategoriaTreno\","
                        + " \"IDGestore\","
                        + " \"DescrizioneFamiglia\","
                        + " \"DatiCalcoloTDP\","
                        + " \"PartenzaPrimoTreno\","
                        + " \"NumeroCorse\","
                        + " \"PartenzaPrimoTrenoSimmetrico\","
                        + " \"NumeroCorseSimmetrico\","
                        + " \"BufferPrima\","
                        + " \"IDCollezione\","
                        + " \"ProgressiveSimmetria\","
                        + " \"NumeroPrimoTreno\","
                        + " \"ShiftSimmetrico\","
                        + " \"StepSomma\","
                        + " \"AllungamentiObbligatori\","
                        + " \"AllungamentiCalcolati\","
                        + " \"AllungamentiPercentualiAdd\","
                        + " \"AllungamentiPercentualiSupp\","
                         + " \"UtenteBlocco\", "
                         + "\"Commento\","
                         + "\"Colore\","
                         + " \"RTCTime\","
                         + " \"RTCFolder\""
                         + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
                pstmt.setInt(1, idVersione);
                pstmt.setLong(2, Integer.MAX_VALUE - 1);
                pstmt.setInt(3, dft.idFamiglia);
                pstmt.setInt(4, idScenario);
                pstmt.setInt(5, dft.cadenza);
                pstmt.setInt(6, dft.idCategoria);
                if (dft.idGestore == null) {
                    pstmt.setNull(7, Types.INTEGER);
                }
                else if (dft.idGestore > 0) {
                    pstmt.setInt(7, dft.idGestore);
                }
                else {
                    pstmt.setNull(7, Types.INTEGER);
                }
                if (dft.descrizione == null || (dft.descrizione != null && dft.descrizione.isEmpty())) {
                    pstmt.setNull(8, Types.VARCHAR);
                }
                else {
                    pstmt.setString(8, dft.descrizione);
                }
                if (dft.datiCalcoloTDP == null) {
                    pstmt.setNull(9, Types.VARCHAR);
                }
                else {
                    pstmt.setString(9, dft.datiCalcoloTDP);
                }
                pstmt.setInt(10, dft.partenzaPrimoTreno);
                pstmt.setInt(11, dft.numeroCorse);
                pstmt.setInt(12, dft.partenzaPrimoTrenoSimmetrico);
                pstmt.setInt(13, dft.numeroCorseSimmetrico);
                if (dft.bufferPrima == null) {
                    pstmt.setNull(14, Types.INTEGER);
                }
                else {
                    pstmt.setInt(14, dft.bufferPrima);
                }   
                if (dft.idCollezione == 0) {
                    pstmt.setNull(15, Types.INTEGER);            
                }
                else {
                    pstmt.setInt(15, dft.idCollezione);
                }
                pstmt.setArray(16,arrayProgressive);
                if (dft.numeroPrimoTreno == null) {
                    pstmt.setNull(17, Types.INTEGER);
                }
                else {
                    pstmt.setInt(17, dft.numeroPrimoTreno);
                }  
                if (dft.shiftSimmetrico == null) {
                    pstmt.setNull(18, Types.INTEGER);
                }
                else {
                    pstmt.setInt(18, dft.shiftSimmetrico);
                }  
                 if (dft.stepSomma == null) {
                    pstmt.setNull(19, Types.INTEGER);
                }
                else {
                    pstmt.setInt(19, dft.stepSomma);
                } 
                pstmt.setBoolean(20,dft.allungamentiObbligatori);
                pstmt.setBoolean(21,dft.allungamentiCalcolati);
                pstmt.setBoolean(22,dft.allungamentiPercentualiAdd);
                pstmt.setBoolean(23,dft.allungamentiPercentualiSupp);
                if (dft.utenteBlocco == null) {
                    pstmt.setNull(24,Types.VARCHAR);
                }
                else {
                    pstmt.setString(24,dft.utenteBlocco);
                }
                if (dft.commento == null) {
                    pstmt.setNull(25,Types.VARCHAR);
                }
                else {
                    pstmt.setBytes(25,dft.commento);
                }         
                if (dft.getColor() == null) {
                    pstmt.setNull(26,Types.VARCHAR);
                }
                else {
                    pstmt.setString(26,DatiCategoriaTreno.daColoreAStringa(dft.getColor()));
                }
                if (dft.getRTCCalculationTime() != null) {
                    pstmt.setLong(27,dft.getRTCCalculationTime());
                    pstmt.setString(28, dft.getRTCCalculationFolder());
                 }
                else {
                    pstmt.setNull(27, Types.BIGINT);       
                    pstmt.setNull(28,Types.VARCHAR);
                }         
                pstmt.executeUpdate();
                pstmt.close();
         }
         dft.setNonNuovo();
    }    
    
}
