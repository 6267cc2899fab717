/*
 * Builds a CIF file with the shared NetworkRailTest.cif helper, narrows its running days and calls
 * importa directly with the window's own parameters. The OO category is created and saved in apri,
 * before the test runs. The train is then found by scanning every train name for the uid, the P
 * schedule type and the schedule's start date.
 */
package com.cymelia.importazioni.NetworkRail.CIF;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.cymelia.importazioni.NetworkRail.NetworkRailTest;
import com.cymelia.base.ScenarioDiProva;
import com.cymelia.motoreOrario.PersistenzaHelper.ErroreSalvataggioDatiComuniEnum;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiPeriodicitaTreno;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The CIF timetable import window: a schedule becomes a train named after it, running on the
 * days of the schedule that fall in the scenario.
 */
class ImportaCIFTest {

    private static ScenarioDiProva s;

    @BeforeAll
    static void apri() throws Exception {
        s = ScenarioDiProva.apri().chiudiMessaggi().datiComuni().linea(null, 10000, "ALFA", "BETA", "GAMMA");
        // Saving here, and asserting the result, stops the class early if the new category cannot
        // be stored.
        s.io.getDatiComuni().getCategorieTreni().nuovaCategoriaTreno("OO");
        assertEquals(ErroreSalvataggioDatiComuniEnum.OK, s.io.salvaDatiComuniEOrario());
    }

    @AfterAll
    static void chiudi() throws Exception {
        s.chiudi();
    }

    @Test
    void aScheduleBecomesATrainRunningOnItsDays() throws Exception {
        File file = File.createTempFile("orario", ".cif");
        // The schedule runs from Monday to Friday only.
        List<String> righe = new ArrayList<>(NetworkRailTest.cif("C54321", "2B02"));
        // Characters 21 to 27 of the schedule record are its seven day flags, starting on Monday.
        // 1111100 leaves Saturday and Sunday off.
        righe.set(1, righe.get(1).substring(0, 21) + "1111100" + righe.get(1).substring(28));
        Files.write(file.toPath(), righe);
        ImportaCIF importa = new ImportaCIF(s.trenoBase);
        // The call is synchronous, so the train exists when the search below runs.
        importa.importa(file, importa.getParametri());
        importa.close();

        IDTreno idTreno = null;
        // Every train is scanned and the last one whose name matches is kept.
        for (IDTreno candidato : s.io.getTreni().getListaIDTreni()) {
            if ("C54321_P_240101".equals(s.io.getTreni().getNomeTreno(candidato))) {
                idTreno = candidato;
            }
        }
        assertNotNull(idTreno);
        assertEquals(List.of("ALFA", "BETA", "GAMMA"), s.stazioni(idTreno));
        boolean[] occorrenze = s.io.getTreni().getPeriodicitaTreno(idTreno).getFirst().occorrenze;
        // 1 January 2024 is a Monday, the 6th a Saturday.
        assertEquals(true, occorrenze[0]);
        // Friday, the last running day, is the day before the first day off at index 5.
        assertEquals(true, occorrenze[4]);
        assertEquals(false, occorrenze[5]);
        assertEquals(false, occorrenze[6]);
    }
}
