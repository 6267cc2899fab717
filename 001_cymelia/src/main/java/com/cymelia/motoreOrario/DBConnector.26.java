package com.cymelia.motoreOrario;

import com.cymelia.strutture.DatiCambioComposizioneFamiglia;
import com.cymelia.strutture.DatiCategoriaTreno;
import com.cymelia.strutture.DatiFamigliaPercorsoArco;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiFamigliaTreni;
import com.cymelia.strutture.DatiPercorsoPiazzamento;
import com.cymelia.strutture.DatiPeriodicitaFamiglia;
import com.cymelia.strutture.DatiTrenoFamiglia;
import com.cymelia.strutture.IDatiComposizione;
import com.cymelia.strutture.IDatiRango;
import com.cymelia.strutture.TipoPassaggio;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

public class DBConnector {

    private Connection con;
    private int idScenario;
    private Statement stmt;
    private Semaphore semaphore = new Semaphore(1);

    /**
     * Callers must already hold the single semaphore permit, taken when a transaction starts. With
     * a permit still free, no transaction is open and the read is refused. The same check opens
     * every read method here.
     */
    public DatiFamigliaTreni leggiDatiFamigliaStorico(int idFamiglia, int idVersione, InterfacciaOrario io) throws SQLException {
        if (semaphore.availablePermits() > 0) {
            throw new RuntimeException("Devo prima iniziare una transazione!");
        }
        // Decostruisco l'informazione sulla composizione.
        Map<Integer, IDatiComposizione> mapComposizioni = new HashMap();
        for (IDatiComposizione dc : io.getDatiComuni().getComposizioni().getComposizioniOrdinatePerSeriale()) {
            mapComposizioni.put(dc.getID(), dc);
        }

        // Decostruisco l'informazione sul rango.
        HashMap<Integer, IDatiRango> mapRanghi = new HashMap();
        for (IDatiRango dr : io.getDatiComuni().getRanghi().getRanghiOrdinati()) {
            mapRanghi.put(dr.getID(), dr);
        }

        // Costruiamo la lista dei dati di composizione.
        LinkedList<DatiCambioComposizioneFamiglia> ldcc = new LinkedList();
        // ORDER BY DaPassaggio makes the list, and the successor chain built below, follow the
        // order of the passages.
        PreparedStatement pstmt = con.prepareStatement("SELECT \"DaPassaggio\", \"IDComposizione\", \"IDRango\", \"PesoTrailer\", \"LunghezzaTrailer\", \"PesoTotale\", \"LunghezzaTotale\", \"VelocitaMassima\" FROM \"tblComposizioneFamiglia_Storico\" WHERE (\"IDFamiglia\"=? AND \"IDVersioneOrarioDa\"=?) ORDER BY \"DaPassaggio\";");
        pstmt.setInt(1, idFamiglia);
        pstmt.setInt(2, idVersione);
        ResultSet res = pstmt.executeQuery();
        while (res.next()) {
            // getDouble returns 0 for SQL NULL, so wasNull must be called right after each getter
            // to tell a real 0 from a missing value. Moving another getter in between would test
            // the wrong column.
            Double pesoTrailer = res.getDouble(4);
            if (res.wasNull()) pesoTrailer = null;
            Double lunghezzaTrailer = res.getDouble(5);
            if (res.wasNull()) lunghezzaTrailer = null;
            Double pesoTotale = res.getDouble(6);
            if (res.wasNull()) pesoTotale = null;
            Double lunghezzaTotale = res.getDouble(7);
            if (res.wasNull()) lunghezzaTotale = null;
            Double velocitaMassima = res.getDouble(8);
            if (res.wasNull()) velocitaMassima = null;
            // The second argument is always null here. Each record is linked to the next only
            // through setSuccessivo below.
            DatiCambioComposizioneFamiglia dcc = new DatiCambioComposizioneFamiglia(res.getInt(1), null,mapComposizioni.get(res.getInt(2)),mapRanghi.get(res.getInt(3)),pesoTrailer,lunghezzaTrailer,pesoTotale,lunghezzaTotale,velocitaMassima);
            // Links the previous record to this one before appending. For rows at passages 1, 4
            // and 9, the chain runs 1→4→9, and the last record keeps no successor.
            if (!ldcc.isEmpty()) ldcc.getLast().setSuccessivo(dcc);
            ldcc.add(dcc);
        }
        res.close();
        pstmt.close();

        // Leggiamo i dati della famiglia.
        DatiFamigliaTreni dft = null;
        // At most one row is expected per family and version. If there are several, each builds a
        // new object and the last one read is returned. With no row, the method returns null.
        pstmt = con.prepareStatement("SELECT * FROM \"tblFamigliaTreni_Storico\" WHERE (\"IDFamiglia\"=? AND \"IDVersioneOrarioDa\"=?);");
        pstmt.setInt(1,idFamiglia);
        pstmt.setInt(2, idVersione);
        res = pstmt.executeQuery();
        while (res.next()) {
            // Every row's object shares the same list of composition changes.
            dft = new DatiFamigliaTreni(ldcc, false);
            dft.idFamiglia = res.getInt("IDFamiglia");        
            dft.cadenza = res.getInt("Cadenza");        
            dft.idCategoria = res.getInt("IDCategoriaTreno");        
            // getInt gives 0 for SQL NULL, so the wasNull check turns a missing manager into null
            // rather than ID 0.
            dft.idGestore = res.getInt("IDGestore");        
            if (res.wasNull()) dft.idGestore = null;        
            dft.descrizione = res.getString("DescrizioneFamiglia");        
            dft.datiCalcoloTDP = res.getString("DatiCalcoloTDP");        
            dft.partenzaPrimoTreno = res.getInt("PartenzaPrimoTreno");        
            dft.numeroCorse = res.getInt("NumeroCorse");        
            dft.partenzaPrimoTrenoSimmetrico = res.getInt("PartenzaPrimoTrenoSimmetrico");        
            dft.numeroCorseSimmetrico = res.getInt("NumeroCorseSimmetrico");        
            try {
                // A NULL ProgressiveSimmetria column makes getArray return null. The call on it
                // then throws NullPointerException, which is handled below by leaving the list
                // empty.
                Integer[] ps = (Integer[])(Integer[])res.getArray("ProgressiveSimmetria").getArray();
                // The list is cleared before filling so it holds only the values of this row.
                dft.progressiveSimmetria.clear();
                dft.progressiveSimmetria.addAll(Arrays.asList(ps));
            } catch (NullPointerException ex) {
                dft.progressiveSimmetria.clear();
            }
            dft.bufferPrima = res.getInt("BufferPrima");        
            if (res.wasNull()) dft.bufferPrima = null;        
            // Unlike the other nullable columns, a missing IDCollezione becomes 0, not null.
            dft.idCollezione = res.getInt("IDCollezione");        
            if (res.wasNull()) dft.idCollezione = 0;        
            dft.numeroPrimoTreno = res.getInt("NumeroPrimoTreno");        
            if (res.wasNull()) dft.numeroPrimoTreno = null;        
            dft.shiftSimmetrico = res.getInt("ShiftSimmetrico");        
            if (res.wasNull()) dft.shiftSimmetrico = null;        
            dft.stepSomma = res.getInt("StepSomma");        
            if (res.wasNull()) dft.stepSomma = null;        
            // getBoolean returns false for SQL NULL, so a missing flag reads as false.
            dft.allungamentiObbigatori = res.getBoolean("AllungamentiObbligatori");        
            dft.allungamentiCalcolati = res.getBoolean("AllungamentiCalcolati");        
            dft.allungamentiPercentualiAdd = res.getBoolean("AllungamentiPercentualiAdd");        
            dft.allungamentiPercentualiSupp = res.getBoolean("AllungamentiPercentualiSupp");        
            dft.utenteBlocco = res.getString("UtenteBlocco");        
            if (res.wasNull()) dft.utenteBlocco = null;        
            // The comment is read as raw bytes, and stays null when the column is NULL.
            dft.commento = res.getBytes("Commento");        
            if (res.wasNull()) dft.commento = null;        
            //Leggo il colore
            String strCol = res.getString("Colore");
            // The color is set only when stored; otherwise the object keeps whatever color it was
            // built with.
            if (!res.wasNull()) {
                dft.setColor(DatiCategoriaTreno.daStringaAColore(strCol));
            }
            //Leggo le infromazioni riguardanti l'ultimo calcolo.
            Long rtcTime = res.getLong("RTCTime");
            // The time and folder of the last calculation are set only when both are present. If
            // either one is NULL, neither is set.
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

    public LinkedList<DatiFamigliaPercorsoLocalita> leggiPercorsoFamigliaStorico(int idFamiglia, int idVersione) throws SQLException {
        if (semaphore.availablePermits() > 0) {
            throw new RuntimeException("Devo prima iniziare una transazione!");
        }
        // Inizializziamo la struttura dati destinata a contenere il percorso della famiglia.
        LinkedList<DatiFamigliaPercorsoLocalita> percorso = new LinkedList();
        // The LEFT JOIN keeps passages that have no arc row; for those, every arc column comes
        // back NULL. Both tables are joined on family, passage and version, so each passage gets
        // at most its own arc.
        String query = "SELECT \"tblFamigliaPercorsoLocalita_Storico\".\"IDFamiglia\", \"tblFamigliaPercorsoLocalita_Storico\".\"Passaggio\", \"TipoPassaggio\", \"IDLocalita\", \"Arrivo\", \"Partenza\", \"TempoDiSostaMinimo\", \"TempoDiSostaAddizionale\", \"TempoDiSostaSupplementare\", \"AssimmetriaArrivo\", \"AssimmetriaPartenza\", \"TipologiaPiazzamento1\", \"IDBinario1\", \"TipologiaPiazzamento2\", \"IDBinario2\", \"ArrivoPubblicato\", \"PartenzaPubblicata\", \"TempoDiSostaMassimo\", \"OrarioInterpolato\", \"IDArco\", \"IDArcoInverso\", \"TempoPercorrenzaMinimo\", \"TempoPercorrenzaAggiunto\", \"TempoPercorrenzaSupplementare\", \"TempoPercorrenzaUlteriore\", \"VelocitaImpostazione\", \"VelocitaImpostazioneInversa\", \"VelocitaMassima\", \"VelocitaMassimaInversa\", \"ServiceCode\", \"ServiceCodeInverso\" FROM \"tblFamigliaPercorsoLocalita_Storico\" LEFT JOIN \"tblFamigliaPercorsoArco_Storico\" ON (\"tblFamigliaPercorsoLocalita_Storico\".\"IDFamiglia\" = \"tblFamigliaPercorsoArco_Storico\".\"IDFamiglia\" AND \"tblFamigliaPercorsoLocalita_Storico\".\"Passaggio\"=\"tblFamigliaPercorsoArco_Storico\".\"Passaggio\" AND \"tblFamigliaPercorsoLocalita_Storico\".\"IDVersioneOrarioDa\"=\"tblFamigliaPercorsoArco_Storico\".\"IDVersioneOrarioDa\") WHERE (\"tblFamigliaPercorsoLocalita_Storico\".\"IDFamiglia\"=" + idFamiglia + " AND \"tblFamigliaPercorsoLocalita_Storico\".\"IDVersioneOrarioDa\"=" + idVersione + ") ORDER BY \"tblFamigliaPercorsoLocalita_Storico\".\"IDFamiglia\",\"tblFamigliaPercorsoLocalita_Storico\".\"Passaggio\";";
        ResultSet res = stmt.executeQuery(query);
        while (res.next()) {

            // One object is created per result row, and rows come in passage order, so the list
            // follows the route order.
            DatiFamigliaPercorsoLocalita dfpl = new DatiFamigliaPercorsoLocalita();
            dfpl.idFamiglia = res.getInt("IDFamiglia");
            dfpl.passaggio = res.getInt("Passaggio");
            // valueOf needs the stored text to match a TipoPassaggio constant exactly. Any other
            // text throws IllegalArgumentException, and NULL throws NullPointerException.
            dfpl.tipoPassaggio = TipoPassaggio.valueOf(res.getString("TipoPassaggio"));
            dfpl.idLocalita = res.getInt("IDLocalita");
            dfpl.oraArrivo = res.getInt("Arrivo");
            if (res.wasNull()) dfpl.oraArrivo = null;
            dfpl.oraPartenza = res.getInt("Partenza");
            if (res.wasNull()) dfpl.oraPartenza = null;
            dfpl.tempoDiSostaMinimo = res.getInt("TempoDiSostaMinimo");
            if (res.wasNull()) dfpl.tempoDiSostaMinimo = null;
            dfpl.tempoDiSostaAddizionale = res.getInt("TempoDiSostaAddizionale");
            if (res.wasNull()) dfpl.tempoDiSostaAddizionale = null;
            dfpl.tempoDiSostaSupplementare = res.getInt("TempoDiSostaSupplementare");
            if (res.wasNull()) dfpl.tempoDiSostaSupplementare = null;
            // The asymmetry values have no wasNull check, so a NULL column is read as 0.
            dfpl.assimmetriaArrivo = res.getInt("AssimmetriaArrivo");
            dfpl.assimmetriaPartenza = res.getInt("AssimmetriaPartenza");
            // A NULL track means no placement, so null is passed to the setter instead of track 0.
            int idBinarioStazione1 = res.getInt("IDBinario1");
            if (res.wasNull()) {
                dfpl.setPiazzamento1(null);
            } else {
                dfpl.setPiazzamento1(idBinarioStazione1);
            }
            // The same exact-match rule as for TipoPassaggio applies to both placement types.
            dfpl.setTipologiaPiazzamento1(DatiFamigliaPercorsoLocalita.TipologiaPiazzamento.valueOf(res.getString("TipologiaPiazzamento1")));
            int idBinarioStazione2 = res.getInt("IDBinario2");
            if (res.wasNull()) {
                dfpl.setPiazzamento2(null);
            } else {
                dfpl.setPiazzamento2(idBinarioStazione2);
            }
            dfpl.setTipologiaPiazzamento2(DatiFamigliaPercorsoLocalita.TipologiaPiazzamento.valueOf(res.getString("TipologiaPiazzamento2")));
            dfpl.tempoDiSostaMassimo = res.getInt("TempoDiSostaMassimo");
            if (res.wasNull()) dfpl.tempoDiSostaMassimo = null;
            dfpl.arrivoPubblicato = res.getInt("ArrivoPubblicato");
            if (res.wasNull()) dfpl.arrivoPubblicato = null;
            dfpl.partenzaPubblicata = res.getInt("PartenzaPubblicata");
            if (res.wasNull()) dfpl.partenzaPubblicata = null;
            // A NULL value reads as false.
            dfpl.orarioInterpolato = res.getBoolean("OrarioInterpolato");

            // Se abbiamo anche un arco.
            int idArco = res.getInt("IDArco");
            // A NULL IDArco means the LEFT JOIN found no arc for this passage, and
            // datiFamigliaPercorsoArco is left as it was.
            if (!res.wasNull()) {
                DatiFamigliaPercorsoArco dfpa = new DatiFamigliaPercorsoArco();
                // The arc takes its family and passage from the location, since the join matched
                // them on those keys.
                dfpa.idFamiglia = dfpl.idFamiglia;
                dfpa.passaggio = dfpl.passaggio;
                dfpl.datiFamigliaPercorsoArco = dfpa;
                dfpa.idArco = idArco;
                // IDArcoInverso has no wasNull check, so a missing inverse arc is read as 0.
                dfpa.idArcoInverso = res.getInt("IDArcoInverso");
                dfpa.tempoPercorrenzaMinimo = res.getInt("TempoPercorrenzaMinimo");
                if (res.wasNull()) dfpa.tempoPercorrenzaMinimo = null;
                dfpa.tempoPercorrenzaAddizionale = res.getInt("TempoPercorrenzaAggiunto");
                if (res.wasNull()) dfpa.tempoPercorrenzaAddizionale = null;
                dfpa.tempoPercorrenzaSupplementare = res.getInt("TempoPercorrenzaSupplementare");
                if (res.wasNull()) dfpa.tempoPercorrenzaSupplementare = null;
                dfpa.tempoPercorrenzaUlteriore = res.getInt("TempoPercorrenzaUlteriore");
                if (res.wasNull()) dfpa.tempoPercorrenzaUlteriore = null;
                // These values are held as Integer so that null can reach the setters when the
                // column is NULL.
                Integer velocitaImpostazione = res.getInt("VelocitaImpostazione");
                if (res.wasNull()) velocitaImpostazione = null;
                dfpa.setVelocitaImpostazione(velocitaImpostazione);
                Integer velocitaImpostazioneInversa = res.getInt("VelocitaImpostazioneInversa");
                if (res.wasNull()) velocitaImpostazioneInversa = null;
                dfpa.setVelocitaImpostazioneInversa(velocitaImpostazioneInversa);
                Integer velocitaMassima = res.getInt("VelocitaMassima");
                if (res.wasNull()) velocitaMassima = null;
                dfpa.setVelocitaMassima(velocitaMassima);
                Integer velocitaMassimaInversa = res.getInt("VelocitaMassimaInversa");
                if (res.wasNull()) velocitaMassimaInversa = null;
                dfpa.setVelocitaMassimaInversa(velocitaMassimaInversa);
                String serviceCode = res.getString("ServiceCode");
                if (res.wasNull()) serviceCode = null;
                dfpa.setServiceCode(serviceCode);
                String serviceCodeInverso = res.getString("ServiceCodeInverso");
                if (res.wasNull()) serviceCodeInverso = null;
                dfpa.setServiceCodeInverso(serviceCodeInverso);
            }

            // Aggiungiamo il dato di famiglia al percorso della famiglia.
            percorso.addLast(dfpl);
        }
        res.close();
        return percorso;
    }

    /**
     * Legge la versione storica dei piazzamenti di più treni.
     * @param listaTreniFamiglia I treni di cui si vuole la versione storica
     * dei piazzamenti.
     * @param idVersione L'ID della versione storica di cui si vogliono i
     * piazzmenti.
     * @return La versione stoprica dei dati di piazzamento.
     * @throws SQLException qualoa ci sia un errore di accesso al database.
     */
    public HashMap<DatiTrenoFamiglia, Map<Integer, DatiPercorsoPiazzamento>> leggiPiazzamentiDiversiStorico(List<DatiTrenoFamiglia> listaTreniFamiglia, int idVersione) throws SQLException {
        if (semaphore.availablePermits() > 0) {
            throw new RuntimeException("Devo prima iniziare una transazione!");
        }
        // Creaiamo una mappa di comodo.
        Map<Integer, DatiTrenoFamiglia> temp = new HashMap();
        // Maps each train ID to its record. If two records share an ID, the later one replaces the
        // earlier.
        for (DatiTrenoFamiglia dtf : listaTreniFamiglia) {
            temp.put(dtf.getIDTreno(), dtf);
        }

        // Creiamo la struttura adibita a contenere i dati estratti.
        HashMap<DatiTrenoFamiglia, Map<Integer, DatiPercorsoPiazzamento>> datiPiazzamentiTreni = new HashMap();

        // Prepariamo la query.
        String query = "SELECT \"tblFamigliaTrenoPiazzamento_Storico\".\"IDTreno\", \"tblFamigliaTrenoPiazzamento_Storico\".\"Passaggio\", \"IDBinario\" FROM \"tblTreno_Storico\" JOIN \"tblFamigliaTrenoPiazzamento_Storico\" ON (\"tblFamigliaTrenoPiazzamento_Storico\".\"IDTreno\" = \"tblTreno_Storico\".\"IDTreno\") WHERE (\"IDScenario\"=" + idScenario + " AND \"tblFamigliaTrenoPiazzamento_Storico\".\"IDVersioneOrarioDa\"=" + idVersione + ") ORDER BY \"IDTreno\",\"Passaggio\";";

        // Eseguiamo la query.
        ResultSet res = stmt.executeQuery(query);

        // Scorriamo i risultati.
        while (res.next()) {

            // Leggiamo il piazzamento.
            DatiPercorsoPiazzamento dpp = new DatiPercorsoPiazzamento();
            // A row whose train is not in the given list is skipped.
            DatiTrenoFamiglia dtf = temp.get(res.getInt(1));
            if (dtf != null) {
                int passaggioTreno = res.getInt(2);            
                // Converts the train's passage number, which starts at 1, into the family's
                // passage numbering. With daPassaggioFamiglia 5, train passage 1 maps to 5 and
                // train passage 3 maps to 7.
                dpp.passaggioFamiglia = dtf.daPassaggioFamiglia + passaggioTreno - 1;
                dpp.idBinario = res.getInt(3);
                // A NULL track is kept as null instead of 0.
                if (res.wasNull()) dpp.idBinario = null;

                // Cerchiamo la mappa dei dati di piazzamento del treno.
                Map<Integer,DatiPercorsoPiazzamento> midpp = datiPiazzamentiTreni.get(dtf);
                if (midpp == null) {
                    midpp = new HashMap();
                    datiPiazzamentiTreni.put(dtf, midpp);
                }

                // inseriamo il piazzmaneto.
                midpp.put(dpp.passaggioFamiglia, dpp);
            }
        }
            
        // Costruiamo il risultato.
        return datiPiazzamentiTreni;
    }

    public LinkedList<DatiPeriodicitaFamiglia> leggiPeriodicitaFamiglie(int idFamiglia, int idVersione) throws SQLException {
        if (semaphore.availablePermits() > 0) {
            throw new RuntimeException("Devo prima iniziare una transazione!");
        }

        //Eseguiamo la query.
         LinkedList<DatiPeriodicitaFamiglia> ret = null;
         // Rows come ordered by DaPassaggio, so the periodicities follow the order of the
         // passages.
         ResultSet res = stmt.executeQuery("SELECT \"DaPassaggio\", \"IDServizio\" FROM \"tblPeriodicitaFamiglia_Storico\" WHERE (\"IDFamiglia\"=" + idFamiglia + " AND \"IDVersioneOrarioDa\"=" + idVersione + ") ORDER BY \"DaPassaggio\"");
         while (res.next()) {

             // Se per la famiglia abbiamo delle prodicità.
             if (ret == null) {
                 ret = new LinkedList();
             }
             
             // Aggiungiamo la periodicità alla lista.
             DatiPeriodicitaFamiglia dpf = new DatiPeriodicitaFamiglia();
             // The family ID comes from the argument, since the query does not select it.
             dpf.idFamiglia = idFamiglia;
             dpf.daPassaggio = res.getInt(1);
             dpf.idServizio = res.getInt(2);
             ret.addLast(dpf);
         }
         res.close();

         // Impostiamo il risultato.
         return ret;
    }

}
