/*
 * Checks that UIC 406 section results written by RisultatiUIC406XmlImportExport.toXml come back
 * through fromXml attached to the scenario's sections, and that CalcolatoreUIC406 counts trains
 * per arc from a loaded file. The first test builds a line A-B-C in memory, compresses two
 * sections of the microaggr sample model and saves both. It then reads them back with the B-C arc
 * left out of the arc map. The second test builds a scenario through ScenarioDiProva, saves
 * hand-made results naming one train and loads them into the calculator, each test writing into a
 * JUnit temporary folder.
 */
package com.cymelia.schemaLinee.UIC406;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.fondamentali.ParserLog;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiLinea;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiScenario;
import com.cymelia.strutture.DatiTipoCodice;
import com.cymelia.strutture.DatiTipoDiArco;
import com.cymelia.strutture.IDatiArco;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.TimeInterval;
import com.cyrilia.microaggr.UIC406.LineSection;
import com.cyrilia.microaggr.UIC406.LineSectionResults;
import com.cyrilia.microaggr.UIC406.UIC406Configuration;
import com.cyrilia.microaggr.UIC406.UIC406LineSectionCalculator;
import com.cyrilia.microaggr.model.MAModel;
import com.cyrilia.microaggr.model.Tds;

import java.io.File;
import java.nio.file.Path;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A UIC 406 result saved and read back as the UIC406 window does: the capacity figures of a line
 * section (compressed from the micro model of six trains A-B-C of the microaggr sample, 06:00 to
 * 07:00, 25 % additional time) stay attached to the section of the scenario.
 */
class RisultatiUIC406XmlImportExportTest {

    /**
     * Its ID keys the descriptions of the locations and the name map of the line, and toXml
     * receives it as well.
     */
    private final DatiTipoCodice tipoCodice = new DatiTipoCodice(1, "Nome", true, false, null);
    /**
     * The one arc type that arco gives to both arcs; its arguments are used as they stand.
     */
    private final DatiTipoDiArco doppioBinario = new DatiTipoDiArco(1, "0, 0, 0", "FDD", new HashMap<>(), null, true);

    /**
     * The tests key the location maps given to fromXml and getRisultatiCompressioneTratte by the
     * id set here, so these ids must match the map keys.
     */
    private DatiLocalita localita(int id, String nome) {
        DatiLocalita dl = new DatiLocalita(true);
        dl.idLocalita = id;
        dl.mappaDescrizioni.put(tipoCodice.getID(), nome);
        return dl;
    }

    private DatiArco arco(int id, DatiLocalita da, DatiLocalita a, IDatiArco.UsoArco uso) {
        DatiArco arco = new DatiArco(true);
        arco.idArco = id;
        arco.idLocalitaProvenienza = da.idLocalita;
        arco.idLocalitaDestinazione = a.idLocalita;
        arco.idLinea = 5;
        arco.usoArco = uso;
        arco.setTipo(doppioBinario);
        return arco;
    }

    /**
     * Parses the sample model again on each call, gathers the named TDS in the given order into a
     * LineSection and runs the planned-model compression with config.
     */
    private static LineSectionResults comprimi(UIC406Configuration config, String... tdsIds) throws Exception {
        MAModel model = MAModel.parseFromTrenissimo(new File(RisultatiUIC406XmlImportExportTest.class
                .getResource("/com/cyrilia/microaggr/importUtils/fromTrenissimo/sample").toURI()));
        List<Tds> tdss = new ArrayList<>();
        for (String tdsId : tdsIds) {
            tdss.add(model.getInfrastructure().getTdss().get(tdsId));
        }
        return UIC406LineSectionCalculator.forPlannedModel(model, LineSection.from(tdss), config).run();
    }

    @Test
    void theFiguresOfEachSectionAreReadBackWithTheSectionOfTheScenario(@TempDir Path cartella) throws Exception {
        DatiLocalita a = localita(10, "A");
        DatiLocalita b = localita(20, "B");
        DatiLocalita c = localita(30, "C");
        DatiArco ab = arco(1, a, b, IDatiArco.UsoArco.DN);
        DatiArco bc = arco(2, b, c, IDatiArco.UsoArco.DN);
        Map<IDatiTipoCodice, String> nomeLinea = new HashMap<>();
        nomeLinea.put(tipoCodice, "A-C");
        DatiLinea linea = new DatiLinea(5, "uuid-linea", nomeLinea, null, false);
        // Dwell times not fixed, window 21600 s (06:00) to 25200 s (07:00), additional time rate
        // 0.25, which the read-back configuration must still carry.
        UIC406Configuration config = new UIC406Configuration(false, 6 * 3600, 7 * 3600, 0.25);
        // Day index 0 from hour 6 for 1 hour, the same hour as the configuration window.
        TimeInterval timeInterval = new DatiScenario(Date.valueOf("2024-01-01"), Date.valueOf("2024-01-31"), "s")
                .timeIntervalForDayIndexAndHours(0, 6, 1);
        // A-B carries the results of T02-T03 and B-C those of T05-T06, both Tratta built with an
        // empty second list.
        RisultatiCompressioneTratta trattaAB = new RisultatiCompressioneTratta(new Tratta(a, b, linea, List.of(ab), List.of()), comprimi(config, "T02", "T03"));
        RisultatiCompressioneTratta trattaBC = new RisultatiCompressioneTratta(new Tratta(b, c, linea, List.of(bc), List.of()), comprimi(config, "T05", "T06"));
        String file = cartella.resolve("uic406.xml").toString();

        // The true argument is the peak-hour flag that isPeakHour must return after reading.
        RisultatiUIC406XmlImportExport.toXml(file, config, timeInterval, true, List.of(trattaAB, trattaBC), tipoCodice);
        // The arc B-C has gone from the scenario since the results were saved.
        RisultatiUIC406XmlImportExport.ResultsBundle letti = RisultatiUIC406XmlImportExport.fromXml(file, Map.of(1, ab), Map.of(10, a, 20, b, 30, c), Map.of(5, linea));
        // Only arc 1 is in the arc map, so the B-C section has no arc to resolve against.
        List<RisultatiCompressioneTratta> tratte = letti.getRisultatiCompressioneTratte(Map.of(1, ab), Map.of(10, a, 20, b, 30, c), Map.of(5, linea));

        assertTrue(letti.isPeakHour());
        assertEquals(0.25, letti.getConfiguration().getAdditionalTimeRate());
        // The unresolved section keeps its place in the list as a null entry instead of being
        // dropped, so the list still has 2 entries.
        assertEquals(2, tratte.size());
        assertEquals(trattaAB.getTratta(), tratte.get(0).getTratta());
        // In T02-T03 the six trains and the copy of the first take 1116 s of the hour.
        assertEquals(1116, tratte.get(0).getResultsDritti().getOccupancyTime());
        // 1116 * 1.25 / 3600 = 0.3875: occupancy plus 25 % additional time, as a share of the 3600
        // s window.
        assertEquals(1116 * 1.25 / 3600.0, tratte.get(0).getResultsDritti().getCapacityConsumption(), 1e-9);
        assertNull(tratte.get(1));
    }

    @Test
    void loadedResultsCountTheTrainsOfTheScenarioOnTheirArcs(@TempDir Path cartella) throws Exception {
        // A scenario with common data and one line L1 over ALFA and BETA.
        ScenarioDiProva s = ScenarioDiProva.apri().datiComuni().linea("L1", 10000, "ALFA", "BETA");
        try {
            // The train runs 06:10 to 06:20, inside the 06:00-07:00 window saved below.
            s.treno("9901", "ALFA 06:10", "BETA 06:20");
            DatiArco ab = s.arco("ALFA", "BETA");
            Map<Integer, DatiLocalita> localita = s.io.getInfrastruttura().mapLocalita();
            Tratta tratta = new Tratta(localita.get(s.id("ALFA")), localita.get(s.id("BETA")), s.io.getInfrastruttura().mapLinee().get(s.idLinea), List.of(ab), List.of());
            UIC406Configuration config = new UIC406Configuration(false, 6 * 3600, 7 * 3600, 0.25);
            String file = cartella.resolve("uic406.uic406res").toString();
            // Saved with the train named as the calculation names it: number@first day.
            RisultatiUIC406XmlImportExport.toXml(file, config, s.trenoBase.datiScenario.timeIntervalForDayIndexAndHours(0, 6, 1), false,
                    List.of(new RisultatiCompressioneTratta(tratta, new LineSectionResults(config, null, 600, new ArrayList<>(List.of("9901@2024-01-01")), null))), s.tipoCodice);

            // The calculator is limited to arc ab; its other arguments are used as they stand.
            CalcolatoreUIC406 calcolatore = new CalcolatoreUIC406(s.trenoBase, s.io, s.tipoCodice, new HashSet<>(Set.of(ab.idArco)), null, false);
            // One grouping holding arc ab; the assertion expects the saved name of 9901 with its
            // day to be counted as the scenario's train on ab.
            calcolatore.caricaRisultatiXML(List.of(new Raggruppamento(List.of(ab), s.io)), file, new ParserLog());

            assertEquals(1, calcolatore.getMapArcoToTreni().get(ab));
        } finally {
            // Closes the scenario even when an assertion fails.
            s.chiudi();
        }
    }
}
