/*
 * Round-trip tests for the RailML writers and readers on a scenario with the line ALFA-BETA-GAMMA.
 * Most tests make a train, fill the export options through esportazione or by hand, write a
 * temporary file, and delete the train so its number is free. They then fill the import options
 * through opzioni22 or opzioni11, adding scan results where the window would scan, import, release
 * both windows, and check the train with verificaTreno. The windows' private log field is set by
 * reflection through imposta before any writer or reader runs. Other tests write small 1.1 files
 * by hand, or parse the exported XML with DOM to check services and operating periods. The
 * scenario is shared, so each test uses its own train numbers and service names.
 */
package com.cymelia.railml;

import com.cymelia.base.ScenarioDiProva;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cymelia.base.periodicita.IDatiPeriodicitaServizio;
import com.cymelia.fondamentali.ParserLog;
import com.cymelia.fondamentali.TreeParserLog2;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.PersistenzaHelper.ErroreSalvataggioDatiComuniEnum;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.railml.struttureRailML22.TimetablePeriod;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiPeriodicitaCodice;
import com.cymelia.strutture.DatiPeriodicitaTreno;

import com.cymelia.motoreOrario.CalcoliDate;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.swing.UIManager;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The RailML exports and imports: a train written by each writer of the export windows comes
 * back from its file through the reader of the import window of that format, with the options
 * built as the windows build them (the scan of the file choosing the tipi codice). The Queensland
 * Rail RailML 1.1 import, which has no export, reads a small file of its format.
 */
class RailMLImportExportTest {

    /**
     * Shared scenario, opened once in apri.
     */
    private static ScenarioDiProva s;

    @BeforeAll
    static void apri() throws Exception {
        // All trains and files of the class use these three stations.
        s = ScenarioDiProva.apri().chiudiMessaggi().datiComuni().linea(null, 10000, "ALFA", "BETA", "GAMMA");
    }

    @AfterAll
    static void chiudi() throws Exception {
        s.chiudi();
    }

    /** Sets a private field of a window, the log a window opens before it runs a job. */
    static void imposta(Object finestra, String campo, Object valore) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so the field must be declared
        // there and not in a superclass, or NoSuchFieldException is thrown.
        Field f = finestra.getClass().getDeclaredField(campo);
        // setAccessible is needed because the field is private.
        f.setAccessible(true);
        f.set(finestra, valore);
    }

    /** Deletes the train, so that the import finds its number free. */
    private static void elimina(IDTreno idTreno) throws Exception {
        // Removing the train frees its number; the save must report OK, or the import could meet
        // the old train.
        s.io.getTreni().eliminaTreno(idTreno);
        assertEquals(ErroreSalvataggioDatiComuniEnum.OK, s.io.salvaDatiComuniEOrario());
    }

    /** The train of the test scenario came back with its stations and times. */
    private static void verificaTreno(String numero) {
        // The lookup goes by number, so it finds the imported train.
        IDTreno importato = s.io.getTreni().getIDTrenoDaNumero(numero);
        assertNotNull(importato, "train " + numero + " not imported");
        assertEquals(List.of("ALFA", "BETA", "GAMMA"), s.stazioni(importato));
        List<DatiPercorsoLocalita> percorso = s.io.getTreni().getPercorso(importato);
        // Times in seconds: 8 x 3600 = 28800 is 08:00 at ALFA; + 600 is 08:10 and + 720 is 08:12
        // at BETA; + 1500 is 08:25 at GAMMA, the times the tests give.
        assertEquals(8 * 3600, percorso.get(0).oraPartenza);
        assertEquals(8 * 3600 + 600, percorso.get(1).oraArrivo);
        assertEquals(8 * 3600 + 720, percorso.get(1).oraPartenza);
        assertEquals(8 * 3600 + 1500, percorso.get(2).oraArrivo);
    }

    private static RailMLExport.InformazioniEsportazione esportazione(RailMLExport rme, File file, IDTreno idTreno) {
        // InformazioniEsportazione is an inner class, so it is made through the export window.
        RailMLExport.InformazioniEsportazione ie = rme.new InformazioniEsportazione();
        ie.file = file;
        // One train; callers may replace the set, as the family test does.
        ie.setTreni = Collections.singleton(idTreno);
        ie.trenoBase = s.trenoBase;
        // Names, codes and station tracks are all written in the scenario's tipo codice, so the
        // import can find the stations again under the same names.
        ie.tipoCodiceName = s.tipoCodice;
        ie.tipoCodiceCode = s.tipoCodice;
        ie.tipoCodiceBinariStazione = s.tipoCodice;
        // Periodicity and arcs are exported by default; single tests turn options off afterwards.
        ie.esportaPeriodicita = true;
        ie.esportaArchi = true;
        ie.rme = rme;
        return ie;
    }

    /**
     * The options of a 2.x import of the file (a 2.4 NOR one too), with every name in the tipo
     * codice of the scenario and the periodicity imported.
     */
    private static <T extends RailMLImport.InformazioniImportazione22> T opzioni22(T ii, FinestraImportazioneRailML rmi, File file) {
        ii.file = file;
        // Every name is read in the scenario's tipo codice, matching what esportazione writes.
        ii.tipoCodiceOCP = s.tipoCodice;
        ii.tipoCodiceCode = s.tipoCodice;
        ii.tipoCodiceCategoria = s.tipoCodice;
        ii.tipoCodiceBinari = s.tipoCodice;
        // Periodicity on by default; several tests set it to false after the call.
        ii.importaPeriodicita = true;
        ii.rmi = rmi;
        ii.trenoBase = s.trenoBase;
        return ii;
    }

    /**
     * The options of a QR 1.1 import of the file (a 1.0 one too), with the names in the tipo
     * codice of the scenario and the periodicity imported.
     */
    private static <T extends RailMLImportQR.InformazioniImportazione11QR> T opzioni11(T ii, FinestraImportazioneRailML rmi, File file) {
        ii.file = file;
        ii.tipoCodice = s.tipoCodice;
        ii.importaPeriodicita = true;
        ii.rmi = rmi;
        ii.trenoBase = s.trenoBase;
        return ii;
    }

    @Test
    void aTrainExportedInRailML24IsImportedBack() throws Exception {
        // Train 9401: ALFA 08:00, BETA 08:10 to 08:12, GAMMA 08:25, the times verificaTreno
        // expects.
        IDTreno idTreno = s.treno("9401", "ALFA 08:00", "BETA 08:10 08:12", "GAMMA 08:25");
        File file = File.createTempFile("railml24", ".xml");
        RailMLExport rme = new RailMLExport(s.trenoBase);
        imposta(rme, "log", new ParserLog());
        // Written with the 2.4 writer, then the train is deleted so the number is free for the
        // import.
        assertTrue(RailMLWriter24.esporta(s.io, esportazione(rme, file, idTreno)));
        elimina(idTreno);

        RailMLImport rmi = new RailMLImport(s.trenoBase);
        imposta(rmi, "log", new TreeParserLog2());
        // The scan chooses the tipo codice from the file, as the import window does.
        RailMLImport.InformazioniScan22 is = RailMLScanner22.scan(s.io, file, true);
        assertNotNull(is);
        // The scan must pick the scenario's tipo codice for the operating points, with a match of
        // 100.
        assertEquals(s.tipoCodice, is.tipoCodiceOCP22);
        assertEquals(100f, is.numeroMatchOCP22);
        RailMLImport.InformazioniImportazione22 ii = opzioni22(new RailMLImport.InformazioniImportazione22(), rmi, file);
        // The scan's choices replace the defaults of opzioni22, as the window copies them.
        ii.tipoCodiceOCP = is.tipoCodiceOCP22;
        ii.tipoCodiceCode = is.tipoCodiceOCP22;
        ii.tipoCodiceCategoria = is.tipoCodiceCategorie22;
        ii.importaFamiglia = true;
        assertTrue(RailMLReader22.importa(s.io, ii, 5, rmi));
        // Exactly one train imported.
        assertEquals(1, ii.out.importati);
        // Both windows are released before the check; the train is already in the engine by then.
        ScenarioDiProva.rilascia(rme);
        ScenarioDiProva.rilascia(rmi);
        verificaTreno("9401");
    }

    @Test
    void aTrainExportedInRailML10IsImportedBack() throws Exception {
        IDTreno idTreno = s.treno("9101", "ALFA 08:00", "BETA 08:10 08:12", "GAMMA 08:25");
        File file = File.createTempFile("railml10", ".xml");
        RailMLExport rme = new RailMLExport(s.trenoBase);
        imposta(rme, "log", new ParserLog());
        // Written with the 1.0 writer and read back with the 1.0 reader.
        assertTrue(RailMLWriter10.esporta(s.io, esportazione(rme, file, idTreno)));
        elimina(idTreno);

        RailMLImport rmi = new RailMLImport(s.trenoBase);
        imposta(rmi, "log", new TreeParserLog2());
        // The 1.0 scan chooses the tipo codice by position ids and lists the timetable periods of
        // the file; there must be one.
        RailMLImport.InformazioniScan10 is = RailMLScanner10.scan(s.io, file, true);
        assertNotNull(is);
        assertEquals(s.tipoCodice, is.tipoCodice10);
        assertEquals(100f, is.numeroMatchPosID);
        assertEquals(1, is.timetablePeriods.size());
        // The 1.0 options are an inner class, made through the import window.
        RailMLImport.InformazioniImportazione10 ii = opzioni11(rmi.new InformazioniImportazione10(), rmi, file);
        ii.tipoCodice = is.tipoCodice10;
        ii.importaFamiglia = true;
        assertTrue(RailMLReader10.importa(s.io, ii, rmi));
        assertEquals(1, ii.out.importati);
        ScenarioDiProva.rilascia(rme);
        ScenarioDiProva.rilascia(rmi);
        verificaTreno("9101");
        IDTreno importato = s.io.getTreni().getIDTrenoDaNumero("9101");
        // The category survives the round trip: its description in the scenario's tipo codice is
        // REG.
        assertEquals("REG", s.io.getDatiComuni().getCategorieTreni()
                .getCategoriaTrenoDaID(s.io.getTreni().getCategoriaTreno(importato)).getDescrizione(s.tipoCodice));
    }

    @Test
    void aTrainExportedInRailMLForIVUIsImportedBack() throws Exception {
        IDTreno idTreno = s.treno("9201", "ALFA 08:00", "BETA 08:10 08:12", "GAMMA 08:25");
        File file = File.createTempFile("railmlivu", ".xml");
        RailMLExportIVU rme = new RailMLExportIVU(s.trenoBase);
        imposta(rme, "log", new ParserLog());
        // These export options are filled by hand, not through esportazione, because this writer
        // has its own options class.
        RailMLWriter22IVU.InformazioniEsportazione ie = new RailMLWriter22IVU.InformazioniEsportazione();
        // No train lines, only a default one.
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
        // Read back with the 2.2 reader, without a scan; all names use the scenario's tipo codice.
        RailMLImport.InformazioniImportazione22 ii = opzioni22(new RailMLImport.InformazioniImportazione22(), rmi, file);
        assertTrue(RailMLReader22.importa(s.io, ii, 5, rmi));
        assertEquals(1, ii.out.importati);
        ScenarioDiProva.rilascia(rme);
        ScenarioDiProva.rilascia(rmi);
        // IVU numbers the trains by their origin and destination.
        verificaTreno("ALFAGAMMA0001");
    }

    @Test
    void aTrainExportedInRailML24NORWithItsRollingStockIsImportedBack() throws Exception {
        IDTreno idTreno = s.treno("9301", "ALFA 08:00", "BETA 08:10 08:12", "GAMMA 08:25");
        // The uuid of the ETR composition links the trainset of the file below to the scenario's
        // composition.
        String uuid = s.io.getDatiComuni().getComposizioni().getComposizioneDaNome("ETR", s.tipoCodice).getUUID();
        File fileRS = File.createTempFile("rollingstock", ".dist");
        // One engine and one passenger wagon, and trainset 10 of one engine and five wagons with
        // the composition's uuid.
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
        // Placings, arc names and operating-point designators are all exported as well.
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
        // The 2.4 NOR options are an inner class; opzioni22 fills them because they extend the 2.2
        // options.
        RailMLImport24NOR.InformazioniImportazione24NOR ii = opzioni22(rmi.new InformazioniImportazione24NOR(), rmi, file);
        assertTrue(RailMLReader22.importa(s.io, ii, 5, rmi));
        assertEquals(1, ii.out.importati);
        ScenarioDiProva.rilascia(rme);
        ScenarioDiProva.rilascia(rmi);
        verificaTreno("9301");
    }

    @Test
    void aFamilyImportedWithoutItsPeriodicityTakesTheDefaultService() throws Exception {
        // Family F9601 built on the same three-stop path as the trains.
        int idFamiglia = s.famiglia("F9601", 9601, 8 * 3600, 3600, 2, "ALFA 08:00", "BETA 08:10 08:12", "GAMMA 08:25");
        File file = File.createTempFile("railml24", ".xml");
        RailMLExport rme = new RailMLExport(s.trenoBase);
        imposta(rme, "log", new ParserLog());
        // Made with a null train, then given every train of the family.
        RailMLExport.InformazioniEsportazione ie = esportazione(rme, file, null);
        ie.setTreni = s.io.getFamiglie().getTreniFamiglia(idFamiglia);
        assertTrue(RailMLWriter24.esporta(s.io, ie));
        // The export must name an operating period, so the import has one to skip.
        assertTrue(Files.readString(file.toPath()).contains("operatingPeriodRef"));
        // The family is deleted and saved, so the import must create it anew.
        s.io.getFamiglie().eliminaFamiglie(Set.of(idFamiglia));
        s.salva();

        // The train parts name their operating period, which is not read without the periodicity.
        RailMLImport rmi = new RailMLImport(s.trenoBase);
        imposta(rmi, "log", new TreeParserLog2());
        RailMLImport.InformazioniImportazione22 ii = opzioni22(new RailMLImport.InformazioniImportazione22(), rmi, file);
        ii.importaFamiglia = true;
        // Without periodicity the family would be refused; forcing it makes the import give it the
        // default service set below.
        ii.importaPeriodicita = false;
        ii.forzaImportazioneFamiglieSenzaPeriodicita = true;
        // The daily service stands in for the operating period left unread.
        ii.idServizioFamigliaPredefinita = s.servizioGiornaliero();
        assertTrue(RailMLReader22.importa(s.io, ii, 5, rmi));
        ScenarioDiProva.rilascia(rme);
        ScenarioDiProva.rilascia(rmi);
        // The family is found by its description, which the import keeps.
        Integer importata = s.io.getFamiglie().getFamigliaDaDescrizione("F9601");
        assertNotNull(importata, "family F9601 not imported");
        // The family's first periodicity entry carries the daily service.
        assertEquals(s.servizioGiornaliero(), s.io.getFamiglie().getPeriodicitaFamiglia(importata).getFirst().idServizio);
    }

    @Test
    void aTrainWithoutPeriodicityGoesThroughRailML10AndTheOthersComeBackWithTheServiceOfTheirDays() throws Exception {
        IDTreno senzaPeriodicita = s.treno("9102", "ALFA 08:00", "BETA 08:10 08:12", "GAMMA 08:25");
        // An empty periodicity list: the train has no days.
        s.io.getTreni().setPeriodicitaTreno(senzaPeriodicita, new LinkedList<>());
        IDTreno ogniGiorno = s.treno("9103", "ALFA 09:00", "BETA 09:10 09:12", "GAMMA 09:25");
        RailMLExport rme = new RailMLExport(s.trenoBase);
        imposta(rme, "log", new ParserLog());
        RailMLExport.InformazioniEsportazione ie = esportazione(rme, File.createTempFile("railml10", ".xml"), senzaPeriodicita);
        // Both trains go into one file; the first argument above only sets the starting set.
        ie.setTreni = Set.of(senzaPeriodicita, ogniGiorno);
        // Without the periodicity the days of the every-day train have no service to name.
        ie.esportaPeriodicita = false;
        assertTrue(RailMLWriter10.esporta(s.io, ie));
        // Even without periodicity the every-day train is written.
        assertTrue(Files.readString(ie.file.toPath()).contains("trainNumber=\"9103\""));
        // A second export, with periodicity, into a new file; the import below reads this one,
        // through ie.file.
        ie.esportaPeriodicita = true;
        ie.file = File.createTempFile("railml10", ".xml");
        assertTrue(RailMLWriter10.esporta(s.io, ie));
        elimina(senzaPeriodicita);
        elimina(ogniGiorno);

        // A new collection that the imported trains must join.
        int idCollezione = s.io.getRotabili().creaNuovaCollezione("RailML 1.0");
        RailMLImport rmi = new RailMLImport(s.trenoBase);
        imposta(rmi, "log", new TreeParserLog2());
        RailMLImport.InformazioniImportazione10 ii = opzioni11(rmi.new InformazioniImportazione10(), rmi, ie.file);
        // The collection is handed over as its data from the scenario's map.
        ii.datiCollezione = s.io.getRotabili().mapCollezioni().get(idCollezione);
        assertTrue(RailMLReader10.importa(s.io, ii, rmi));
        // Both trains come back.
        assertEquals(2, ii.out.importati);
        ScenarioDiProva.rilascia(rme);
        ScenarioDiProva.rilascia(rmi);
        // The train without periodicity gets the default one; the other the service written for
        // its days, named by its serviceID.
        assertNull(s.io.getTreni().getPeriodicitaTreno(s.idTreno("9102")).getFirst().idServizio);
        Integer idServizio = s.io.getTreni().getPeriodicitaTreno(s.idTreno("9103")).getFirst().idServizio;
        assertEquals("serv_1", s.io.getPeriodicita().getPeriodicitaServizio(idServizio).getDescrizione());
        // The train joined the collection given in the options.
        assertEquals(idCollezione, s.io.getTreni().getCollezioneTreno(s.idTreno("9103")));
    }

    @Test
    void aQueenslandRailRailML11TrainTakesTheServiceOfItsOperatingDays() throws Exception {
        // A new service with weekday flags; the import must match the file's days to it.
        IDatiPeriodicitaServizio feriale = s.io.getPeriodicita().creaPeriodicitaServizio("Feriale", "FER");
        DatiPeriodicitaCodice lunediVenerdi = new DatiPeriodicitaCodice(null);
        // The seven flags follow the order of the seven digits of operatingCode in the file, so
        // this service matches "1111100".
        lunediVenerdi.codice = new boolean[]{true, true, true, true, true, false, false};
        assertTrue(feriale.setPeriodicitaCodici(new LinkedList<>(List.of(lunediVenerdi))));
        s.salva();
        File file = File.createTempFile("railml11qr", ".xml");
        // A hand-written 1.1 file with one train on the same stations and times as verificaTreno
        // expects, category REG.
        Files.write(file.toPath(), List.of("<railml xmlns:railsys=\"http://www.railsys.de\">", "<timetable version=\"1.1\">",
                "<train trainID=\"T9501\" trainNumber=\"9501\" type=\"planned\"><timetableentries>",
                "<entry posID=\"ALFA\" departure=\"08:00:00\" type=\"begin\">",
                "<composition compID=\"c1\"><trainData rsID=\"ETR\"/><service><operatingDay operatingCode=\"1111100\"/></service></composition>",
                "<section sectionID=\"ALFA-BETA\"/><railsys:entry railsys:trainCategory=\"REG\"/></entry>",
                "<entry posID=\"BETA\" arrival=\"08:10:00\" departure=\"08:12:00\" type=\"stop\"><section sectionID=\"BETA-GAMMA\"/></entry>",
                "<entry posID=\"GAMMA\" arrival=\"08:25:00\" type=\"end\"/>",
                "</timetableentries></train></timetable></railml>"));

        RailMLImportQR rmi = new RailMLImportQR(s.trenoBase);
        imposta(rmi, "log", new TreeParserLog2());
        // The scan must choose the scenario's tipo codice for the file's position ids.
        RailMLImportQR.InformazioniScan11QR is = RailMLScanner11QR.scan(s.io, file, true);
        assertEquals(s.tipoCodice, is.tipoCodice11QR);
        RailMLImportQR.InformazioniImportazione11QR ii = opzioni11(new RailMLImportQR.InformazioniImportazione11QR(), rmi, file);
        assertTrue(RailMLReader11QR.importa(s.io, ii, rmi));
        assertEquals(1, ii.out.importati);
        ScenarioDiProva.rilascia(rmi);
        verificaTreno("9501");
        IDTreno importato = s.io.getTreni().getIDTrenoDaNumero("9501");
        // The train takes the service whose days match the operating code of the file.
        assertEquals(feriale.getId(), s.io.getTreni().getPeriodicitaTreno(importato).getFirst().idServizio);
        // REG in the file maps to the scenario's category.
        assertEquals(s.categoria.getID(), s.io.getTreni().getCategoriaTreno(importato));
    }

    @Test
    void aQueenslandRailRailML11IntervalGroupIsImportedAsAFamilyWithOneTrainPerWeekday() throws Exception {
        IDatiPeriodicitaServizio martediMercoledi = s.io.getPeriodicita().creaPeriodicitaServizio("Martedi Mercoledi", "MM");
        DatiPeriodicitaCodice giorni = new DatiPeriodicitaCodice(null);
        // The flags match operatingCode "0110000" of the trains below.
        giorni.codice = new boolean[]{false, true, true, false, false, false, false};
        assertTrue(martediMercoledi.setPeriodicitaCodici(new LinkedList<>(List.of(giorni))));
        s.salva();
        List<String> righe = new LinkedList<>(List.of("<railml xmlns:railsys=\"http://www.railsys.de\">", "<timetable version=\"1.1\">"));
        // Two trains, 9708 at 08:00 and 9709 at 09:00, in interval group 9701; the "0" prefix
        // builds valid hours only for single-digit values, as 8 and 9 are.
        for (int ora = 8; ora <= 9; ora++) {
            righe.addAll(List.of("<train trainID=\"T970" + ora + "\" trainNumber=\"970" + ora + "\" intervalGroupID=\"9701\" kind=\"REG\" type=\"planned\"><timetableentries>",
                    "<entry posID=\"ALFA\" departure=\"0" + ora + ":00:00\" type=\"begin\">",
                    "<composition compID=\"c1\"><trainData rsID=\"ETR\"/><service><operatingDay operatingCode=\"0110000\"/></service></composition>",
                    "<section sectionID=\"ALFA-BETA\"/><railsys:entry railsys:trainCategory=\"REG\"/></entry>",
                    "<entry posID=\"BETA\" arrival=\"0" + ora + ":10:00\" departure=\"0" + ora + ":12:00\" type=\"stop\"><section sectionID=\"BETA-GAMMA\"/></entry>",
                    "<entry posID=\"GAMMA\" arrival=\"0" + ora + ":25:00\" type=\"end\"/>", "</timetableentries></train>"));
        }
        righe.add("</timetable></railml>");
        File file = File.createTempFile("railml11qrfamiglia", ".xml");
        Files.write(file.toPath(), righe);

        RailMLImportQR rmi = new RailMLImportQR(s.trenoBase);
        imposta(rmi, "log", new TreeParserLog2());
        RailMLImportQR.InformazioniImportazione11QR ii = opzioni11(new RailMLImportQR.InformazioniImportazione11QR(), rmi, file);
        // The group is imported as a family with one train per weekday.
        ii.importaFamiglia = true;
        ii.importOnePerWeekday = true;
        assertTrue(RailMLReader11QR.importa(s.io, ii, rmi));
        ScenarioDiProva.rilascia(rmi);
        // The family takes the group id as its description.
        assertNotNull(s.io.getFamiglie().getFamigliaDaDescrizione("9701"), "family 9701 not imported");
    }

    @Test
    void aQueenslandRailRailML11TurnaroundIsImportedWithOneTrainPerWeekdayButNoPeriodicity() throws Exception {
        // Track 5 at GAMMA, named by trackID in the file.
        s.binario("GAMMA", "5", 5);
        File file = File.createTempFile("railml11qrconnection", ".xml");
        // 9511 ends on GAMMA track 5 at 08:25 and 9512 leaves that track at 08:40 with a
        // turnaround connection to it; the 15-minute gap exceeds the PT5M minimum, five minutes.
        Files.write(file.toPath(), List.of("<railml xmlns:railsys=\"http://www.railsys.de\">", "<timetable version=\"1.1\">",
                "<train trainID=\"T9511\" trainNumber=\"9511\" type=\"planned\"><timetableentries>",
                "<entry posID=\"ALFA\" departure=\"08:00:00\" type=\"begin\"><section sectionID=\"ALFA-BETA\"/><railsys:entry railsys:trainCategory=\"REG\"/></entry>",
                "<entry posID=\"BETA\" arrival=\"08:10:00\" departure=\"08:12:00\" type=\"stop\"><section sectionID=\"BETA-GAMMA\"/></entry>",
                "<entry posID=\"GAMMA\" arrival=\"08:25:00\" type=\"end\" trackID=\"5\"/>", "</timetableentries></train>",
                "<train trainID=\"T9512\" trainNumber=\"9512\" type=\"planned\"><timetableentries>",
                "<entry posID=\"GAMMA\" departure=\"08:40:00\" type=\"begin\" trackID=\"5\"><connection trainID=\"T9511\" minConnTime=\"PT5M\" connOperation=\"turnaround\"/>",
                "<section sectionID=\"GAMMA-BETA\"/><railsys:entry railsys:trainCategory=\"REG\"/></entry>",
                "<entry posID=\"BETA\" arrival=\"08:50:00\" departure=\"08:52:00\" type=\"stop\"><section sectionID=\"BETA-ALFA\"/></entry>",
                "<entry posID=\"ALFA\" arrival=\"09:05:00\" type=\"end\"/>", "</timetableentries></train></timetable></railml>"));

        RailMLImportQR rmi = new RailMLImportQR(s.trenoBase);
        imposta(rmi, "log", new TreeParserLog2());
        RailMLImportQR.InformazioniImportazione11QR ii = opzioni11(new RailMLImportQR.InformazioniImportazione11QR(), rmi, file);
        // No periodicity, but one train per weekday: the test name's combination.
        ii.importaPeriodicita = false;
        ii.importOnePerWeekday = true;
        assertTrue(RailMLReader11QR.importa(s.io, ii, rmi));
        ScenarioDiProva.rilascia(rmi);
        // The turnaround links 9512 to one other train in its train cycle.
        assertEquals(1, s.io.getManovre().getGiroTreni(s.idTreno("9512")).size());
    }

    @Test
    void aQueenslandRailRailML11ConnectionWithoutOperationOrMinimumTimeIsImported() throws Exception {
        // Track 6 at GAMMA, so this pair does not collide with the turnaround test's track 5.
        s.binario("GAMMA", "6", 6);
        File file = File.createTempFile("railml11qrconnection", ".xml");
        // The connection names only the train: no operation and no minimum time.
        Files.write(file.toPath(), List.of("<railml xmlns:railsys=\"http://www.railsys.de\">", "<timetable version=\"1.1\">",
                "<train trainID=\"T9521\" trainNumber=\"9521\" type=\"planned\"><timetableentries>",
                "<entry posID=\"ALFA\" departure=\"10:00:00\" type=\"begin\"><section sectionID=\"ALFA-BETA\"/><railsys:entry railsys:trainCategory=\"REG\"/></entry>",
                "<entry posID=\"BETA\" arrival=\"10:10:00\" departure=\"10:12:00\" type=\"stop\"><section sectionID=\"BETA-GAMMA\"/></entry>",
                "<entry posID=\"GAMMA\" arrival=\"10:25:00\" type=\"end\" trackID=\"6\"/>", "</timetableentries></train>",
                "<train trainID=\"T9522\" trainNumber=\"9522\" type=\"planned\"><timetableentries>",
                "<entry posID=\"GAMMA\" departure=\"10:40:00\" type=\"begin\" trackID=\"6\"><connection trainID=\"T9521\"/>",
                "<section sectionID=\"GAMMA-BETA\"/><railsys:entry railsys:trainCategory=\"REG\"/></entry>",
                "<entry posID=\"BETA\" arrival=\"10:50:00\" departure=\"10:52:00\" type=\"stop\"><section sectionID=\"BETA-ALFA\"/></entry>",
                "<entry posID=\"ALFA\" arrival=\"11:05:00\" type=\"end\"/>", "</timetableentries></train></timetable></railml>"));

        RailMLImportQR rmi = new RailMLImportQR(s.trenoBase);
        imposta(rmi, "log", new TreeParserLog2());
        RailMLImportQR.InformazioniImportazione11QR ii = opzioni11(new RailMLImportQR.InformazioniImportazione11QR(), rmi, file);
        ii.importaPeriodicita = false;
        assertTrue(RailMLReader11QR.importa(s.io, ii, rmi));
        ScenarioDiProva.rilascia(rmi);
        // The bare connection still gives 9522 one link.
        assertEquals(1, s.io.getManovre().getGiroTreni(s.idTreno("9522")).size());
    }

    @Test
    void aTimetablePeriodWithoutEndDateIsChosenOnceConfirmed() throws Exception {
        // A period with a start and no end date.
        TimetablePeriod senzaFine = new TimetablePeriod();
        senzaFine.id = "tp9";
        senzaFine.startDate = "2024-01-01";
        RailMLImport rmi = new RailMLImport(s.trenoBase);
        // Texts in the program's language, so the buttons and the message are matched by their
        // shown labels.
        ResourceBundle testi = ResourceBundle.getBundle("com.cymelia.railml.testi", TrenoMain.lingua);
        // The dialog lists only this period.
        SelezioneTimetablePeriodDialog22 stpd = ScenarioDiProva.chiama(() -> new SelezioneTimetablePeriodDialog22(rmi, false, List.of(senzaFine), testi, s.trenoBase));
        // Clicks OK; the message that opens is answered with the Yes label of the running look and
        // feel, and its text is returned.
        String messaggio = ScenarioDiProva.conMessaggio(() -> ScenarioDiProva.clicca(stpd.getContentPane(), testi.getString("Generic.OK")),
                d -> ScenarioDiProva.clicca(d, UIManager.getString("OptionPane.yesButtonText")));
        ScenarioDiProva.rilascia(rmi);
        // The message shown is the one about periods that do not match.
        assertEquals(testi.getString("RailMLImport.timetablePeriodNonCombacia"), messaggio);
        // Once confirmed, the period is chosen.
        assertEquals("tp9", stpd.timetablePeriod);
    }

    @Test
    void aQueenslandRailRailML11FileNamingADtdThatIsNotBesideItIsImported() throws Exception {
        File file = File.createTempFile("railml11qrdtd", ".xml");
        // The file names a DTD that is not beside it in the temp directory; the import must still
        // read it.
        Files.write(file.toPath(), List.of("<!DOCTYPE railml SYSTEM \"railml.dtd\">", "<railml xmlns:railsys=\"http://www.railsys.de\">",
                "<timetable version=\"1.1\"><train trainID=\"T9502\" trainNumber=\"9502\" type=\"planned\"><timetableentries>",
                "<entry posID=\"ALFA\" departure=\"08:00:00\" type=\"begin\"><section sectionID=\"ALFA-BETA\"/><railsys:entry railsys:trainCategory=\"REG\"/></entry>",
                "<entry posID=\"BETA\" arrival=\"08:10:00\" departure=\"08:12:00\" type=\"stop\"><section sectionID=\"BETA-GAMMA\"/></entry>",
                "<entry posID=\"GAMMA\" arrival=\"08:25:00\" type=\"end\"/>",
                "</timetableentries></train></timetable></railml>"));

        RailMLImportQR rmi = new RailMLImportQR(s.trenoBase);
        imposta(rmi, "log", new TreeParserLog2());
        RailMLImportQR.InformazioniImportazione11QR ii = opzioni11(new RailMLImportQR.InformazioniImportazione11QR(), rmi, file);
        ii.importaPeriodicita = false;
        assertTrue(RailMLReader11QR.importa(s.io, ii, rmi));
        ScenarioDiProva.rilascia(rmi);
        verificaTreno("9502");
    }

    @Test
    void aServiceWithItsOwnDaysKeepsItsEndDateInRailML10() throws Exception {
        // A service whose last day is day 2; the export must write that day's date as its endDate.
        IDatiPeriodicitaServizio primiGiorni = s.io.getPeriodicita().creaPeriodicitaServizio("Primi giorni", "PG", 0, 2);
        DatiPeriodicitaCodice fineSettimana = new DatiPeriodicitaCodice(null);
        // Saturday and Sunday only.
        fineSettimana.codice = new boolean[]{false, false, false, false, false, true, true};
        assertTrue(primiGiorni.setPeriodicitaCodici(new LinkedList<>(List.of(fineSettimana))));
        IDTreno idTreno = s.treno("9104", "ALFA 10:00", "BETA 10:10 10:12", "GAMMA 10:25");
        // The train runs only on this service.
        s.io.getTreni().setPeriodicitaTreno(idTreno, new LinkedList<>(List.of(new DatiPeriodicitaTreno(idTreno, 1, primiGiorni.getId()))));
        s.salva();
        File file = File.createTempFile("railml10", ".xml");
        RailMLExport rme = new RailMLExport(s.trenoBase);
        imposta(rme, "log", new ParserLog());
        assertTrue(RailMLWriter10.esporta(s.io, esportazione(rme, file, idTreno)));
        ScenarioDiProva.rilascia(rme);

        // Every service element of the exported file, parsed with DOM.
        NodeList servizi = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName("service");
        Element servizio = null;
        for (int i = 0; i < servizi.getLength(); i++) {
            // The first one is the service of the operating periods; the train refers to it later.
            if (servizio == null && String.valueOf(primiGiorni.getId()).equals(((Element) servizi.item(i)).getAttribute("serviceID"))) {
                servizio = (Element) servizi.item(i);
            }
        }
        assertNotNull(servizio);
        // Day 2 from the scenario start, formatted yyyy-MM-dd as in the file.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(CalcoliDate.dataDaGiornata(s.trenoBase.datiScenario.dataInizio, 2)),
                servizio.getAttribute("endDate"));
    }

    @Test
    void aServiceChangedSinceTheRailML24ExportComesBackUnderANewName() throws Exception {
        IDatiPeriodicitaServizio feriale = s.io.getPeriodicita().creaPeriodicitaServizio("Feriale 24", "F24");
        DatiPeriodicitaCodice martediGiovedi = new DatiPeriodicitaCodice(null);
        // Tuesday to Thursday, the days written to the file.
        martediGiovedi.codice = new boolean[]{false, true, true, true, false, false, false};
        assertTrue(feriale.setPeriodicitaCodici(new LinkedList<>(List.of(martediGiovedi))));
        IDTreno idTreno = s.treno("9402", "ALFA 11:00", "BETA 11:10 11:12", "GAMMA 11:25");
        s.io.getTreni().setPeriodicitaTreno(idTreno, new LinkedList<>(List.of(new DatiPeriodicitaTreno(idTreno, 1, feriale.getId()))));
        s.salva();
        File file = File.createTempFile("railml24", ".xml");
        RailMLExport rme = new RailMLExport(s.trenoBase);
        imposta(rme, "log", new ParserLog());
        assertTrue(RailMLWriter24.esporta(s.io, esportazione(rme, file, idTreno)));
        // The train is deleted before the service changes, so the import must create it anew.
        elimina(idTreno);
        // The service of the scenario now runs on Mondays too, so the file's days differ.
        DatiPeriodicitaCodice lunediGiovedi = new DatiPeriodicitaCodice(null);
        // Monday is added after the export, so the file's days and the scenario's service no
        // longer agree.
        lunediGiovedi.codice = new boolean[]{true, true, true, true, false, false, false};
        assertTrue(feriale.setPeriodicitaCodici(new LinkedList<>(List.of(lunediGiovedi))));
        s.salva();

        RailMLImport rmi = new RailMLImport(s.trenoBase);
        imposta(rmi, "log", new TreeParserLog2());
        RailMLImport.InformazioniImportazione22 ii = opzioni22(new RailMLImport.InformazioniImportazione22(), rmi, file);
        assertTrue(RailMLReader22.importa(s.io, ii, 5, rmi));
        assertEquals(1, ii.out.importati);
        ScenarioDiProva.rilascia(rme);
        ScenarioDiProva.rilascia(rmi);
        Integer idServizio = s.io.getTreni().getPeriodicitaTreno(s.idTreno("9402")).getFirst().idServizio;
        // The name is taken by a service with other days, so the imported one gets the suffix _2.
        assertEquals("Feriale 24_2", s.io.getPeriodicita().getPeriodicitaServizio(idServizio).getDescrizione());
    }

    @Test
    void aRailML24NORServiceWritesOnlyItsHolidayCodeAsADeviance() throws Exception {
        IDatiPeriodicitaServizio lavorativo = s.io.getPeriodicita().creaPeriodicitaServizio("Lavorativo NOR", "LNOR");
        DatiPeriodicitaCodice lunediGiovedi = new DatiPeriodicitaCodice(null);
        // The regular days, Monday to Thursday.
        lunediGiovedi.codice = new boolean[]{true, true, true, true, false, false, false};
        DatiPeriodicitaCodice vigilia = new DatiPeriodicitaCodice(null);
        // A second code for Saturday, shifted by -1.
        vigilia.codice = new boolean[]{false, false, false, false, false, true, false};
        vigilia.offsetPeriodicita = -1;
        assertTrue(lavorativo.setPeriodicitaCodici(new LinkedList<>(List.of(lunediGiovedi, vigilia))));
        IDTreno idTreno = s.treno("9302", "ALFA 12:00", "BETA 12:10 12:12", "GAMMA 12:25");
        s.io.getTreni().setPeriodicitaTreno(idTreno, new LinkedList<>(List.of(new DatiPeriodicitaTreno(idTreno, 1, lavorativo.getId()))));
        s.salva();
        File file = File.createTempFile("railml24nor", ".xml");
        RailMLExport24NOR rme = new RailMLExport24NOR(s.trenoBase);
        imposta(rme, "log", new ParserLog());
        RailMLExport24NOR.InformazioniEsportazione24NOR ie = rme.new InformazioniEsportazione24NOR();
        ie.setTreni = Collections.singleton(idTreno);
        ie.file = file;
        ie.trenoBase = s.trenoBase;
        ie.esportaPeriodicita = true;
        ie.esportaArchi = true;
        ie.rme = rme;
        ie.tipoCodiceName = s.tipoCodice;
        ie.tipoCodiceBinariStazione = s.tipoCodice;
        ie.tipoCodiceCode = s.tipoCodice;
        assertTrue(RailMLWriter24NOR.esporta(s.io, ie));
        ScenarioDiProva.rilascia(rme);

        // The operating periods of the file, searched for the one of this service by its
        // description.
        NodeList periodi = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName("operatingPeriod");
        NodeList deviazioni = null;
        for (int i = 0; i < periodi.getLength(); i++) {
            if ("Lavorativo NOR".equals(((Element) periodi.item(i)).getAttribute("description"))) {
                deviazioni = ((Element) periodi.item(i)).getElementsByTagName("operatingDayDeviance");
            }
        }
        assertNotNull(deviazioni);
        // Only one deviance: the shifted code, not the Monday-to-Thursday days.
        assertEquals(1, deviazioni.getLength());
        // Its flags are written as digits in the same order: Saturday alone is 0000010.
        assertEquals("0000010", ((Element) deviazioni.item(0)).getAttribute("operatingCode"));
        // The offset -1 of the code is written as holidayOffset.
        assertEquals("-1", ((Element) deviazioni.item(0)).getAttribute("holidayOffset"));
    }
}
