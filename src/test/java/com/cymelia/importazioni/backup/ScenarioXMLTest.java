/*
 * Checks the XML scenario backup. A scenario with a line and a train is written by
 * EsportaScenarioXML into memory, and the bytes are parsed with a SAX parser that feeds
 * ImportaScenarioXMLReader inside a newly created empty scenario. After reopening, the localities,
 * the arcs and the train's route and times must be present. A second test checks that each deposit
 * capacity row appears as its own element in the export.
 */
package com.cymelia.importazioni.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiCapacitaDeposito;
import com.cymelia.strutture.DatiPercorsoLocalita;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The scenario backup: a scenario written by EsportaScenarioXML is read by
 * ImportaScenarioXMLReader into an empty scenario, with its stations, arcs and trains.
 */
class ScenarioXMLTest {

    private static ScenarioDiProva s;

    @BeforeAll
    static void apri() throws Exception {
        s = ScenarioDiProva.apri().chiudiMessaggi().datiComuni().linea(null, 10000, "ALFA", "BETA", "GAMMA");
    }

    @AfterAll
    static void chiudi() throws Exception {
        s.chiudi();
    }

    @Test
    void aScenarioExportedToXmlIsImportedIntoAnEmptyScenario() throws Exception {
        s.treno("9911", "ALFA 08:00", "BETA 08:10 08:12", "GAMMA 08:25");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        EsportaScenarioXML.exportScenarioBackup(s.trenoMain, s.trenoBase, s.io, out, true, true, true, true, true, true, true, true, true);
        // The train number must appear in the XML before the import is worth checking.
        assertTrue(out.toString("UTF-8").contains("9911"));

        // From here on s works on the new empty scenario, so the counts below come only from the
        // import.
        s.scegli(s.nuovoScenario("Scenario importato", "2024-01-01", "2024-01-31", true));
        // The reader takes the same nine flags as the export, all true, so every section written
        // is also read.
        ImportaScenarioXMLReader reader = new ImportaScenarioXMLReader(s.io, s.trenoBase, true, true, true, true, true, true, true, true, true);
        SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream(out.toByteArray()), reader);
        s.riapri(s.trenoBase);

        assertEquals(3, s.io.getInfrastruttura().mapLocalita().size());
        assertEquals(4, s.io.getInfrastruttura().mapArchi().size());
        IDTreno idTreno = s.io.getTreni().getIDTrenoDaNumero("9911");
        assertNotNull(idTreno);
        List<String> nomi = new java.util.ArrayList<>();
        for (DatiPercorsoLocalita dpl : s.io.getTreni().getPercorso(idTreno)) {
            // Names are read in the default code type, where the line's stations were named.
            nomi.add(s.io.getInfrastruttura().mapLocalita().get(dpl.idLocalita).mappaDescrizioni.get(s.tipoCodice.getID()));
        }
        assertEquals(List.of("ALFA", "BETA", "GAMMA"), nomi);
        // 8 × 3600 + 600 = 29400 s, the 08:10 arrival at BETA.
        assertEquals(8 * 3600 + 600, s.io.getTreni().getPercorso(idTreno).get(1).oraArrivo);
    }

    @Test
    void aDepositKeepsItsCapacityForEachTrainsetInTheExport() throws Exception {
        // Writes straight to the current scenario's rows, bypassing the in-memory data.
        DBConnector con = new DBConnector(s.trenoMain.connection, s.trenoBase.datiScenario.idScenario);
        // Two capacities for the same deposit ALFA, one per trainset, each with capacity 3.
        for (String nome : List.of("DEP1", "DEP2")) {
            DatiCapacitaDeposito dcd = new DatiCapacitaDeposito();
            dcd.idDeposito = s.id("ALFA");
            dcd.idComposizione = s.composizione(nome).getID();
            dcd.capacitaMassima = 3;
            con.aggiungiCapacitaDepositi(dcd);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        EsportaScenarioXML.exportScenarioBackup(s.trenoMain, s.trenoBase, s.io, out, true, true, true, true, true, true, true, true, true);
        // split with limit -1 keeps trailing empty pieces, so the number of pieces minus one
        // equals the number of occurrences; the trailing space matches only the opening tag.
        assertEquals(2, out.toString("UTF-8").split("<capacitaDeposito ", -1).length - 1);
    }
}
