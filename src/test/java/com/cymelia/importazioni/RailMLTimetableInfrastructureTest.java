/*
 * Writes a RailML document with two control points and two train parts running opposite ways. It
 * parses the document straight into the scenario without a window and checks the stations and arcs
 * left behind.
 */
package com.cymelia.importazioni;

import com.cymelia.base.ScenarioDiProva;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.IDatiArco;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The infrastructure built from a RailML timetable: a station new to the scenario is created
 * for an operation control point, and an arc for each pair of stations that a train part runs,
 * one each way when it is run both ways.
 */
class RailMLTimetableInfrastructureTest {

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
    void stationsAndArcsComeFromTheTrainParts() throws Exception {
        File file = File.createTempFile("railml", ".xml");
        // GAMMA already exists on the line and DELTA does not. tp1 runs GAMMA to DELTA and tp2
        // runs back.
        Files.writeString(file.toPath(), "<?xml version=\"1.0\"?><railml xmlns=\"http://www.railml.org/schemas/2013\">"
                + "<infrastructure><operationControlPoints><ocp id=\"o1\" name=\"GAMMA\"/><ocp id=\"o2\" name=\"DELTA\"/></operationControlPoints></infrastructure>"
                + "<timetable><trainParts>"
                + "<trainPart id=\"tp1\"><ocpsTT><ocpTT ocpRef=\"o1\"/><ocpTT ocpRef=\"o2\"/></ocpsTT></trainPart>"
                + "<trainPart id=\"tp2\"><ocpsTT><ocpTT ocpRef=\"o2\"/><ocpTT ocpRef=\"o1\"/></ocpsTT></trainPart>"
                + "</trainParts></timetable></railml>");
        // The ALFA–BETA arc and the ALFA station supply the arc types, station type and load
        // factor the constructor takes, so each is a value the scenario already holds. The 5000
        // passed below is the length the new arc is checked for.
        DatiArco esistente = s.io.getInfrastruttura().mapArchi().get(s.idArco(s.id("ALFA"), s.id("BETA")));
        RailMLTimetableInfrastructure infrastruttura = new RailMLTimetableInfrastructure(null, null, s.trenoBase.datiScenario.idScenario,
                s.tipoCodice.getID(), esistente.getTipo(), esistente.getTipo(), s.io.getInfrastruttura().mapLocalita().get(s.id("ALFA")).getTipo(),
                s.io.getInfrastruttura().mapLocalita().get(s.id("ALFA")).getStationLoadFactor(), 5000, s.idGestore);
        infrastruttura.parse(file, s.io);

        Map<String, Integer> localita = s.io.getInfrastruttura().getMapNomiLocalita(s.tipoCodice.getID());
        // There are four names: the line's three and DELTA. So GAMMA was matched by name rather
        // than created again.
        assertEquals(4, localita.size());
        int idDelta = localita.get("DELTA");
        DatiArco andata = s.io.getInfrastruttura().mapArchi().get(s.idArco(s.id("GAMMA"), idDelta));
        DatiArco ritorno = s.io.getInfrastruttura().mapArchi().get(s.idArco(idDelta, s.id("GAMMA")));
        assertEquals(5000, andata.lunghezza);
        // The arc along the first train part's direction is marked DN, and the reverse one IN.
        assertEquals(IDatiArco.UsoArco.DN, andata.usoArco);
        assertEquals(IDatiArco.UsoArco.IN, ritorno.usoArco);
        // The total also checks that the pair run both ways adds just these two arcs to those of
        // the line.
        assertEquals(6, s.io.getInfrastruttura().mapArchi().size());
    }
}
