/*
 * Builds a line ALFA-BETA-GAMMA with train 9901 from the scenario helper and train 9903 from a
 * hand-made route, then saves common data and timetable before any test runs. requisiti parses
 * requirement lines into a Requisiti and fails on the first line it rejects. controlla runs
 * CompliancyCheckEngine for 2024-01-10 across every train category and collection and returns the
 * coded messages as strings. Tests filter those strings by their code prefix, such as "NMS;" or
 * "TL;".
 */
package com.cymelia.compliancycheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.motoreOrario.PersistenzaHelper.ErroreSalvataggioDatiComuniEnum;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiCollezione;
import com.cymelia.strutture.DatiPercorsoArco;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.TipoPassaggio;

import java.sql.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The compliancy check (Charts > compliancy check): requirements read line by line as the window
 * reads them, checked by the engine on the timetable of one day. Train 9901 runs ALFA 08:00, stops
 * at BETA and reaches GAMMA; train 9903 leaves ALFA at 08:30 and passes BETA without stopping.
 */
class CompliancyCheckEngineTest {

    private static ScenarioDiProva s;
    private static IDTreno treno1;

    @BeforeAll
    static void apri() throws Exception {
        s = ScenarioDiProva.apri().chiudiMessaggi().datiComuni().linea(null, 10000, "ALFA", "BETA", "GAMMA");
        treno1 = s.treno("9901", "ALFA 08:00", "BETA 08:10 08:12", "GAMMA 08:25");
        LinkedList<DatiPercorsoLocalita> percorso = new LinkedList<>();
        // Times are seconds after midnight: 8 * 3600 + 1800 = 30600 is 08:30. The origin has no
        // arrival and the terminus no departure.
        percorso.add(passaggio(s.id("ALFA"), null, 8 * 3600 + 1800, TipoPassaggio.PARTENZA));
        // Arrival equals departure at 08:40, and the TRANSITO type marks a pass without a stop.
        percorso.add(passaggio(s.id("BETA"), 8 * 3600 + 2400, 8 * 3600 + 2400, TipoPassaggio.TRANSITO));
        percorso.add(passaggio(s.id("GAMMA"), 8 * 3600 + 3000, null, TipoPassaggio.ARRIVO));
        // Only the first two places get an arc, each one to the next place; the terminus has none.
        for (int i = 0; i < 2; i++) {
            percorso.get(i).datiPercorsoArco = new DatiPercorsoArco();
            percorso.get(i).datiPercorsoArco.idArco = s.idArco(percorso.get(i).idLocalita, percorso.get(i + 1).idLocalita);
        }
        s.io.getTreni().creaNuovoTreno("9903", percorso);
        // Every test relies on 9903 being saved, so a failed save stops the class here.
        assertEquals(ErroreSalvataggioDatiComuniEnum.OK, s.io.salvaDatiComuniEOrario());
    }

    @AfterAll
    static void chiudi() throws Exception {
        s.chiudi();
    }

    private static DatiPercorsoLocalita passaggio(int idLocalita, Integer arrivo, Integer partenza, TipoPassaggio tipo) {
        DatiPercorsoLocalita dpl = new DatiPercorsoLocalita();
        dpl.idLocalita = idLocalita;
        dpl.oraArrivo = arrivo;
        dpl.oraPartenza = partenza;
        dpl.tipoPassaggio = tipo;
        return dpl;
    }

    /** The requirements read from the lines, station names used as they are. */
    private static Requisiti requisiti(String... righe) throws Exception {
        // Each station name maps to itself.
        Map<String, String> nomi = Map.of("ALFA", "ALFA", "BETA", "BETA", "GAMMA", "GAMMA");
        Requisiti r = new Requisiti();
        for (String riga : righe) {
            // addCheck returns null when it accepts the line; otherwise its message becomes the
            // failure text, with the line attached.
            assertNull(r.addCheck(riga, 4, nomi, null), riga);
        }
        // Validity is checked only after all lines are read.
        assertTrue(r.valido());
        return r;
    }

    /** The error codes of the check on 2024-01-10, every category and no collection allowed. */
    private static List<String> controlla(Requisiti r) throws Exception {
        CompliancyCheckEngine cce = new CompliancyCheckEngine(s.trenoBase, s.io, r, Date.valueOf("2024-01-10"), 4, s.tipoCodice, false);
        Set<Integer> categorie = new HashSet<>();
        categorie.add(-1);
        for (IDatiCategoriaTreno dct : s.io.getDatiComuni().getCategorieTreni().getCategorieOrdinate()) {
            categorie.add(dct.getID());
        }
        Set<Integer> collezioni = new HashSet<>();
        collezioni.add(-1);
        for (DatiCollezione dc : s.io.getRotabili().mapCollezioni().values()) {
            collezioni.add(dc.idCollezione);
        }
        // Every category ID and every collection ID is passed, so no train is filtered out by
        // category or collection.
        return cce.effettuaCompliancyCheck(categorie, collezioni);
    }

    @Test
    void aTrainMissingAMandatoryStopAndALateFirstDepartureAreReported() throws Exception {
        List<String> errori = controlla(requisiti(
                "ST;ALFA;Station A;Mandatory",
                "ST;GAMMA;Station B;Mandatory",
                "MS;BETA",
                "TL;ALFA;GAMMA;Departure;Before;First;07:30"));

        // Only 9903 misses BETA, since 9901 stops there from 08:10 to 08:12.
        List<String> fermate = errori.stream().filter(e -> e.startsWith("NMS;")).collect(Collectors.toList());
        assertEquals(1, fermate.size(), errori.toString());
        assertEquals("NMS;9903;BETA", fermate.get(0));
        List<String> limiti = errori.stream().filter(e -> e.contains("TL;")).collect(Collectors.toList());
        assertEquals(1, limiti.size(), errori.toString());
        // The first departure from ALFA is 9901 at 08:00, later than the 07:30 limit, so NTL is
        // reported once.
        assertTrue(limiti.get(0).startsWith("NTL;ALFA;GAMMA;07:30"), limiti.get(0));
        assertTrue(limiti.get(0).contains(";08:00:00;") && limiti.get(0).contains("9901"), limiti.get(0));
    }

    @Test
    void aPassengerCapacityLineIsReadAndPassesTheLineTest() throws Exception {
        String riga = "PCL;BETA;Level 1;7;9;ST;Inbound;120";
        requisiti("ST;ALFA;Station A;Mandatory", "ST;GAMMA;Station B;Mandatory", riga);
        // A new, empty Requisiti accepts the same line in testCheck.
        assertNull(new Requisiti().testCheck(riga));
    }

    @Test
    void aPassengerCapacityLineKeepsItsLevelName() throws Exception {
        Requisiti r = requisiti("ST;ALFA;Station A;Mandatory", "ST;GAMMA;Station B;Mandatory", "PCL;BETA;Level 1;7;9;ST;Inbound;120");
        // The third field of the PCL line is stored as the level name.
        assertEquals("Level 1", r.livelliPasseggeri.get(0).nomeLivello);
    }

    @Test
    void aFirstDepartureWithinTheToleranceIsOnlyAWarning() throws Exception {
        List<String> errori = controlla(requisiti(
                "ST;ALFA;Station A;Mandatory",
                "ST;GAMMA;Station B;Mandatory",
                "TL;ALFA;GAMMA;Departure;Before;First;07:30;40"));

        List<String> limiti = errori.stream().filter(e -> e.contains("TL;")).collect(Collectors.toList());
        assertEquals(1, limiti.size(), errori.toString());
        // 08:00 is 30 minutes after 07:30, within the 40 given as the line's last field, so the
        // result is the warning WTL instead of NTL.
        assertTrue(limiti.get(0).startsWith("WTL;ALFA;GAMMA;07:30:00;40;"), limiti.get(0));
    }
}
