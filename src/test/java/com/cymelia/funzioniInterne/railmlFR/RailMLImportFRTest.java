/*
 * Imports small RailML 2.2 files into a scenario whose line runs ALFA, BETA, GAMMA. It calls
 * RailMLReader22FR.importa with the options object of a RailMLImportFR window, then checks the
 * imported train through the scenario's timetable interface. railml writes one file per train
 * number that differs only in the ocpTT at BETA, so each test varies the stop there. importa
 * builds the window, fills in the options and asserts that the import succeeds.
 */
package com.cymelia.funzioniInterne.railmlFR;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cymelia.fondamentali.TreeParserLog2;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.base.ScenarioDiProva;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.TipoPassaggio;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The internal RailML import of the Paris-Est timetable: a RailML 2.2 trainPart lands in the
 * scenario with the options of the RailMLImportFR window.
 */
class RailMLImportFRTest {

    private static ScenarioDiProva s;

    @BeforeAll
    static void apri() throws Exception {
        s = ScenarioDiProva.apri().chiudiMessaggi().datiComuni().linea(null, 10000, "ALFA", "BETA", "GAMMA");
    }

    @AfterAll
    static void chiudi() throws Exception {
        s.chiudi();
    }

    /** A RailML 2.2 file with one trainPart ALFA - BETA - GAMMA of the given number, with the given ocpTT at BETA. */
    private static File railml(String numero, String ocpTTBeta) throws Exception {
        // Each call writes a new temporary file, so tests do not share input.
        File file = File.createTempFile("parisest", ".xml");
        // The ocp codes match the station names of the scenario's line. The train points to the
        // single trainPart tp1, which uses the category, timetable period and operating period
        // declared above.
        Files.write(file.toPath(), List.of(
                "<railml version=\"2.2\">",
                "<infrastructure><operationControlPoints>",
                "<ocp id=\"o1\" name=\"ALFA\" code=\"ALFA\"/><ocp id=\"o2\" name=\"BETA\" code=\"BETA\"/><ocp id=\"o3\" name=\"GAMMA\" code=\"GAMMA\"/>",
                "</operationControlPoints></infrastructure>",
                "<timetable>",
                "<timetablePeriods><timetablePeriod id=\"tt1\" startDate=\"2024-01-01\" endDate=\"2024-01-31\"/></timetablePeriods>",
                "<operatingPeriods><operatingPeriod id=\"op1\" description=\"Tutti i giorni\" startDate=\"2024-01-01\" endDate=\"2024-01-31\" bitMask=\"1111111111111111111111111111111\"/></operatingPeriods>",
                "<categories><category id=\"c1\" name=\"REG\"/></categories>",
                "<trainParts><trainPart id=\"tp1\" trainNumber=\"" + numero + "\" processStatus=\"planned\" categoryRef=\"c1\" timetablePeriodRef=\"tt1\">",
                "<operatingPeriodRef ref=\"op1\"/>",
                "<ocpsTT>",
                "<ocpTT ocpRef=\"o1\" ocpType=\"begin\"><times scope=\"scheduled\" departure=\"08:00:00\"/></ocpTT>",
                ocpTTBeta,
                "<ocpTT ocpRef=\"o3\" ocpType=\"end\"><times scope=\"scheduled\" arrival=\"08:25:00\"/></ocpTT>",
                "</ocpsTT>",
                "</trainPart></trainParts>",
                "<trains><train id=\"t1\" trainNumber=\"" + numero + "\" type=\"operational\"><trainPartSequence sequence=\"1\"><trainPartRef ref=\"tp1\"/></trainPartSequence></train></trains>",
                "</timetable>",
                "</railml>"));
        return file;
    }

    /** Imports the file as the RailMLImportFR window does; returns its options, with the outcome. */
    private static RailMLImportFR.InformazioniImportazione22 importa(File file) throws Exception {
        RailMLImportFR rmi = new RailMLImportFR(s.trenoBase);
        // The private field log is set by reflection to a new TreeParserLog2; the window carrying
        // it is passed to the reader below.
        Field log = RailMLImportFR.class.getDeclaredField("log");
        log.setAccessible(true);
        log.set(rmi, new TreeParserLog2());
        // The options are an inner class, so they must be created on the window instance.
        RailMLImportFR.InformazioniImportazione22 ii = rmi.new InformazioniImportazione22();
        ii.file = file;
        ii.rmi = rmi;
        ii.trenoBase = s.trenoBase;
        ii.tipoCodiceOCP = s.tipoCodice;
        ii.tipoCodiceCode = s.tipoCodice;
        ii.tipoCodiceCategoria = s.tipoCodice;
        ii.tipoCodiceBinari = s.tipoCodice;
        ii.importaPeriodicita = true;
        // The outcome goes into ii.out, which the tests read after this returns.
        assertTrue(RailMLReader22FR.importa(s.io, ii, 5, rmi));
        ScenarioDiProva.rilascia(rmi);
        return ii;
    }

    @Test
    void aTrainOfARailML22FileIsImported() throws Exception {
        RailMLImportFR.InformazioniImportazione22 ii = importa(railml("5001", "<ocpTT ocpRef=\"o2\" ocpType=\"stop\"><times scope=\"scheduled\" arrival=\"08:10:00\" departure=\"08:12:00\"/></ocpTT>"));
        // The file holds one trainPart, which gives one imported train.
        assertEquals(1, ii.out.importati);

        IDTreno importato = s.io.getTreni().getIDTrenoDaNumero("5001");
        assertNotNull(importato);
        assertEquals(List.of("ALFA", "BETA", "GAMMA"), s.stazioni(importato));
        List<DatiPercorsoLocalita> percorso = s.io.getTreni().getPercorso(importato);
        // The BETA departure at 08:12 is 8*3600 + 12*60 = 29520 seconds.
        assertEquals(8 * 3600 + 720, percorso.get(1).oraPartenza);
        // The GAMMA arrival at 08:25 is 8*3600 + 25*60 = 30300 seconds.
        assertEquals(8 * 3600 + 1500, percorso.get(2).oraArrivo);
    }

    @Test
    void aStopDescriptionWithoutTheCommercialAttributeIsACommercialStop() throws Exception {
        // The empty stopDescription has no commercial attribute.
        importa(railml("5003", "<ocpTT ocpRef=\"o2\" ocpType=\"stop\"><times scope=\"scheduled\" arrival=\"08:10:00\" departure=\"08:12:00\"/><stopDescription/></ocpTT>"));

        IDTreno importato = s.io.getTreni().getIDTrenoDaNumero("5003");
        assertNotNull(importato);
        // Index 1 of the route is the BETA stop.
        assertEquals(TipoPassaggio.FERMATA, s.io.getTreni().getPercorso(importato).get(1).tipoPassaggio);
    }
}
