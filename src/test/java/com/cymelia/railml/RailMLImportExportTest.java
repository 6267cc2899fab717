package com.cymelia.railml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cymelia.fondamentali.ParserLog;
import com.cymelia.fondamentali.TreeParserLog2;
import com.cymelia.motoreOrario.PersistenzaHelper.ErroreSalvataggioDatiComuniEnum;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiPercorsoLocalita;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The RailML exports and imports: a train written by each writer of the export windows comes
 * back from its file through the reader of the import window of that format, with the options
 * built as the windows build them (the scan of the file choosing the tipi codice).
 */
class RailMLImportExportTest {

    private static ScenarioProva s;

    @BeforeAll
    static void apri() throws Exception {
        s = new ScenarioProva(true);
    }

    @AfterAll
    static void chiudi() throws Exception {
        s.chiudi();
    }

    /** Sets a private field of a window, the log a window opens before it runs a job. */
    static void imposta(Object finestra, String campo, Object valore) throws Exception {
        Field f = finestra.getClass().getDeclaredField(campo);
        f.setAccessible(true);
        f.set(finestra, valore);
    }

    /** Deletes the train, so that the import finds its number free. */
    private static void elimina(IDTreno idTreno) throws Exception {
        s.io.getTreni().eliminaTreno(idTreno);
        assertEquals(ErroreSalvataggioDatiComuniEnum.OK, s.io.salvaDatiComuniEOrario());
    }

    /** The train of the test scenario came back with its stations and times. */
    private static void verificaTreno(String numero) {
        IDTreno importato = s.io.getTreni().getIDTrenoDaNumero(numero);
        assertNotNull(importato, "train " + numero + " not imported");
        assertEquals(List.of("ALFA", "BETA", "GAMMA"), s.stazioni(importato));
        List<DatiPercorsoLocalita> percorso = s.io.getTreni().getPercorso(importato);
        assertEquals(8 * 3600, percorso.get(0).oraPartenza);
        assertEquals(8 * 3600 + 600, percorso.get(1).oraArrivo);
        assertEquals(8 * 3600 + 720, percorso.get(1).oraPartenza);
        assertEquals(8 * 3600 + 1500, percorso.get(2).oraArrivo);
    }

    private static RailMLExport.InformazioniEsportazione esportazione(RailMLExport rme, File file, IDTreno idTreno) {
        RailMLExport.InformazioniEsportazione ie = rme.new InformazioniEsportazione();
        ie.file = file;
        ie.setTreni = Collections.singleton(idTreno);
        ie.trenoBase = s.trenoBase;
        ie.tipoCodiceName = s.tipoCodice;
        ie.tipoCodiceCode = s.tipoCodice;
        ie.tipoCodiceBinariStazione = s.tipoCodice;
        ie.esportaPeriodicita = true;
        ie.esportaArchi = true;
        ie.rme = rme;
        return ie;
    }

    @Test
    void aTrainExportedInRailML24IsImportedBack() throws Exception {
        IDTreno idTreno = s.creaTreno("9401");
        File file = File.createTempFile("railml24", ".xml");
        RailMLExport rme = new RailMLExport(s.trenoBase);
        imposta(rme, "log", new ParserLog());
        assertTrue(RailMLWriter24.esporta(s.io, esportazione(rme, file, idTreno)));
        elimina(idTreno);

        RailMLImport rmi = new RailMLImport(s.trenoBase);
        imposta(rmi, "log", new TreeParserLog2());
        RailMLImport.InformazioniScan22 is = RailMLScanner22.scan(s.io, file, true);
        assertNotNull(is);
        assertEquals(s.tipoCodice, is.tipoCodiceOCP22);
        assertEquals(100f, is.numeroMatchOCP22);
        RailMLImport.InformazioniImportazione22 ii = rmi.new InformazioniImportazione22();
        ii.file = file;
        ii.tipoCodiceOCP = is.tipoCodiceOCP22;
        ii.tipoCodiceCode = is.tipoCodiceOCP22;
        ii.tipoCodiceCategoria = is.tipoCodiceCategorie22;
        ii.tipoCodiceBinari = s.tipoCodice;
        ii.importaPeriodicita = true;
        ii.importaFamiglia = true;
        ii.rmi = rmi;
        ii.trenoBase = s.trenoBase;
        assertTrue(RailMLReader22.importa(s.io, ii, 5, rmi));
        assertEquals(1, ii.out.importati);
        ScenarioProva.rilascia(rme);
        ScenarioProva.rilascia(rmi);
        verificaTreno("9401");
    }

    @Test
    void aTrainExportedInRailML10IsImportedBack() throws Exception {
        IDTreno idTreno = s.creaTreno("9101");
        File file = File.createTempFile("railml10", ".xml");
        RailMLExport rme = new RailMLExport(s.trenoBase);
        imposta(rme, "log", new ParserLog());
        assertTrue(RailMLWriter10.esporta(s.io, esportazione(rme, file, idTreno)));
        elimina(idTreno);

        RailMLImport rmi = new RailMLImport(s.trenoBase);
        imposta(rmi, "log", new TreeParserLog2());
        RailMLImport.InformazioniScan10 is = RailMLScanner10.scan(s.io, file, true);
        assertNotNull(is);
        assertEquals(s.tipoCodice, is.tipoCodice10);
        assertEquals(100f, is.numeroMatchPosID);
        assertEquals(1, is.timetablePeriods.size());
        RailMLImport.InformazioniImportazione10 ii = rmi.new InformazioniImportazione10();
        ii.file = file;
        ii.tipoCodice = is.tipoCodice10;
        ii.importaPeriodicita = true;
        ii.importaFamiglia = true;
        ii.rmi = rmi;
        ii.trenoBase = s.trenoBase;
        assertTrue(RailMLReader10.importa(s.io, ii, rmi));
        assertEquals(1, ii.out.importati);
        ScenarioProva.rilascia(rme);
        ScenarioProva.rilascia(rmi);
        verificaTreno("9101");
        IDTreno importato = s.io.getTreni().getIDTrenoDaNumero("9101");
        assertEquals("REG", s.io.getDatiComuni().getCategorieTreni()
                .getCategoriaTrenoDaID(s.io.getTreni().getCategoriaTreno(importato)).getDescrizione(s.tipoCodice));
    }

    @Test
    void aTrainExportedInRailMLForIVUIsImportedBack() throws Exception {
        IDTreno idTreno = s.creaTreno("9201");
        File file = File.createTempFile("railmlivu", ".xml");
        RailMLExportIVU rme = new RailMLExportIVU(s.trenoBase);
        imposta(rme, "log", new ParserLog());
        RailMLWriter22IVU.InformazioniEsportazione ie = new RailMLWriter22IVU.InformazioniEsportazione();
        ie.trainLines = Collections.emptyList();
        ie.defaultTrainLine = new RailMLWriter22IVU.IVUTrainLine("DEFAULT", "Default line", 1);
        ie.setTreni = Collections.singleton(idTreno);
        ie.file = file;
        ie.trenoBase = s.trenoBase;
        ie.esportaPeriodicita = true;
        ie.esportaArchi = true;
        ie.rme = rme;
        ie.tipoCodiceAbbrevation = s.tipoCodice;
        ie.tipoCodiceName = s.tipoCodice;
        ie.tipoCodiceCode = s.tipoCodice;
        assertTrue(RailMLWriter22IVU.esporta(s.io, ie));
        elimina(idTreno);

        RailMLImport rmi = new RailMLImport(s.trenoBase);
        imposta(rmi, "log", new TreeParserLog2());
        RailMLImport.InformazioniImportazione22 ii = rmi.new InformazioniImportazione22();
        ii.file = file;
        ii.tipoCodiceOCP = s.tipoCodice;
        ii.tipoCodiceCode = s.tipoCodice;
        ii.tipoCodiceCategoria = s.tipoCodice;
        ii.tipoCodiceBinari = s.tipoCodice;
        ii.importaPeriodicita = true;
        ii.rmi = rmi;
        ii.trenoBase = s.trenoBase;
        assertTrue(RailMLReader22.importa(s.io, ii, 5, rmi));
        assertEquals(1, ii.out.importati);
        ScenarioProva.rilascia(rme);
        ScenarioProva.rilascia(rmi);
        // IVU numbers the trains by their origin and destination.
        verificaTreno("ALFAGAMMA0001");
    }

    @Test
    void aTrainExportedInRailML24NORWithItsRollingStockIsImportedBack() throws Exception {
        IDTreno idTreno = s.creaTreno("9301");
        String uuid = s.io.getDatiComuni().getComposizioni().getComposizioneDaNome("ETR", s.tipoCodice).getUUID();
        File fileRS = File.createTempFile("rollingstock", ".dist");
        Files.write(fileRS.toPath(), List.of("<rollingStock>",
                "<engine id=\"1\" name=\"E464\" length=\"15.75\" grossWeight=\"72\" tareWeight=\"72\">",
                "<tractiveEffort name=\"Electric\"><point speed=\"0\" tractiveEffort=\"200000\"/><point speed=\"90\" tractiveEffort=\"200000\"/></tractiveEffort>",
                "</engine>",
                "<passengerWagon id=\"2\" name=\"Vivalto\" length=\"26.7\" grossWeight=\"60\" tareWeight=\"52\"/>",
                "<trainset id=\"10\" uuid=\"" + uuid + "\" name=\"E464+5V\" maximumSpeed=\"160\">",
                "<part ref=\"1\" count=\"1\"/><part ref=\"2\" count=\"5\"/><uicBrakes bwp=\"120\"/>",
                "</trainset>",
                "</rollingStock>"));
        File file = File.createTempFile("railml24nor", ".xml");
        RailMLExport24NOR rme = new RailMLExport24NOR(s.trenoBase);
        imposta(rme, "log", new ParserLog());
        RailMLExport24NOR.InformazioniEsportazione24NOR ie = rme.new InformazioniEsportazione24NOR();
        ie.setTreni = Collections.singleton(idTreno);
        ie.file = file;
        ie.fileRS = fileRS;
        ie.trenoBase = s.trenoBase;
        ie.esportaNomiArchi = true;
        ie.esportaPeriodicita = true;
        ie.esportaSemprePiazzamento = true;
        ie.esportaArchi = true;
        ie.rme = rme;
        ie.tipoCodiceName = s.tipoCodice;
        ie.tipoCodiceBinariStazione = s.tipoCodice;
        ie.tipoCodiceCode = s.tipoCodice;
        ie.esportaOcpDesignator = true;
        assertTrue(RailMLWriter24NOR.esporta(s.io, ie));
        String xml = Files.readString(file.toPath());
        // The trainset of the rolling stock file is written as the formation of the train:
        // 72 + 5 x 60 = 372 t gross, 1 x 15.75 + 5 x 26.7 = 149.25 m.
        assertTrue(xml.contains("formationRef=\"cp_10\""), xml);
        assertTrue(xml.contains("bruttoWeight=\"372"), xml);
        elimina(idTreno);

        RailMLImport24NOR rmi = new RailMLImport24NOR(s.trenoBase);
        imposta(rmi, "log", new TreeParserLog2());
        RailMLImport24NOR.InformazioniImportazione24NOR ii = rmi.new InformazioniImportazione24NOR();
        ii.file = file;
        ii.tipoCodiceOCP = s.tipoCodice;
        ii.tipoCodiceCode = s.tipoCodice;
        ii.tipoCodiceCategoria = s.tipoCodice;
        ii.tipoCodiceBinari = s.tipoCodice;
        ii.importaPeriodicita = true;
        ii.rmi = rmi;
        ii.trenoBase = s.trenoBase;
        assertTrue(RailMLReader24NOR.importa(s.io, ii, 5, rmi));
        assertEquals(1, ii.out.importati);
        ScenarioProva.rilascia(rme);
        ScenarioProva.rilascia(rmi);
        verificaTreno("9301");
    }
}
