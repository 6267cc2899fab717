/*
 * Checks the automatic FNM import of a folder of daily JSON files, run against a shared scenario
 * opened once for the class with a line ALFA-BETA-GAMMA. Files named orario_ carry a day's
 * timetable of train NT 123, and files named andamenti_ carry its recorded passages. Each test
 * writes its files into a fresh temporary folder and runs AutoImportFNM on it with its own
 * parameters. It then closes the importer and reads back the train's stations, running days and
 * actual data through the scenario.
 */
package com.cymelia.importazioni.FNM;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.motoreOrario.strutture.IDTreno;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The automatic FNM import of a folder: the timetable of a day becomes trains, its actual
 * running their actual data; the same train on the next day adds that day to the train.
 */
class AutoImportFNMTest {

    private static ScenarioDiProva s;

    @BeforeAll
    static void apri() throws Exception {
        s = ScenarioDiProva.apri().chiudiMessaggi().datiComuni().linea(null, 10000, "ALFA", "BETA", "GAMMA");
    }

    @AfterAll
    static void chiudi() throws Exception {
        s.chiudi();
    }

    /**
     * Builds one day's timetable for train NT 123: it leaves ALFA at 08:00, stops at BETA from
     * 08:10 to 08:12 and arrives at GAMMA at 08:25, every time stamped with the given day, so one
     * body serves any date.
     */
    private static String orario(String giorno) {
        return "{\"Data\":\"" + giorno + "\",\"Tracce\":[{\"Treno\":{\"NT\":123,\"Ramo\":\"A\",\"Rete\":\"FN\"},\"Categoria\":\"REG\",\"Localita\":["
                + "{\"Impianto\":\"ALFA\",\"ProgFerm\":1,\"Partenza\":\"" + giorno + "T08:00:00\"},"
                + "{\"Impianto\":\"BETA\",\"ProgFerm\":2,\"Arrivo\":\"" + giorno + "T08:10:00\",\"Partenza\":\"" + giorno + "T08:12:00\"},"
                + "{\"Impianto\":\"GAMMA\",\"ProgFerm\":3,\"Arrivo\":\"" + giorno + "T08:25:00\"}]}]}";
    }

    @Test
    void theDailyFilesOfAFolderBecomeTrainsAndActualData() throws Exception {
        File cartella = Files.createTempDirectory("fnm").toFile();
        Files.writeString(new File(cartella, "orario_2024-01-02.json").toPath(), orario("2024-01-02"));
        Files.writeString(new File(cartella, "orario_2024-01-03.json").toPath(), orario("2024-01-03"));
        // One recorded passage on 2 January, the departure from ALFA at 08:02, two minutes after
        // the timetable; 3 January gets running days but no actual data.
        Files.writeString(new File(cartella, "andamenti_2024-01-02.json").toPath(),
                "[{\"Treno\":{\"NT\":123,\"Ramo\":\"A\",\"Rete\":\"FN\"},\"DataOra\":\"2024-01-02T08:02:00\",\"Impianto\":\"ALFA\",\"ProgFerm\":1,\"AP\":\"P\",\"Ritardo\":2}]");
        AutoImportFNM importa = new AutoImportFNM(s.trenoBase);
        importa.importa(cartella, importa.getParametri());
        importa.close();

        IDTreno idTreno = s.io.getTreni().getIDTrenoDaNumero("123#1");
        assertNotNull(idTreno);
        assertEquals(List.of("ALFA", "BETA", "GAMMA"), s.stazioni(idTreno));
        // Indices 1 and 2 are the two days with a timetable file and must be set; index 3, the day
        // after, has no file and must stay false.
        boolean[] occorrenze = s.io.getTreni().getPeriodicitaTreno(idTreno).getFirst().occorrenze;
        assertEquals(true, occorrenze[1]);
        assertEquals(true, occorrenze[2]);
        assertEquals(false, occorrenze[3]);
        List<int[]> circolato = s.circolato(idTreno);
        assertEquals(1, circolato.size());
        // Stop 1 on day 1 carries only a departure deviation, 120 s, from 08:02 against the
        // planned 08:00, since ALFA has no arrival.
        assertArrayEquals(new int[]{1, 1, -99999, 120}, circolato.get(0));
    }

    @Test
    void aTrainWithoutANameDoesNotStopTheImport() throws Exception {
        s.io.getTreni().creaNuovoTreno(); // as the timetable window creates it: no name yet
        File cartella = Files.createTempDirectory("fnm").toFile();
        Files.writeString(new File(cartella, "orario_2024-01-10.json").toPath(), orario("2024-01-10"));
        AutoImportFNM importa = new AutoImportFNM(s.trenoBase);
        importa.importa(cartella, importa.getParametri());
        importa.close();

        IDTreno idTreno = s.io.getTreni().getIDTrenoDaNumero("123#1");
        // Index 9 is the day of the 2024-01-10 file, set on the imported train even with an
        // unnamed train among the others.
        assertEquals(true, s.io.getTreni().getPeriodicitaTreno(idTreno).getFirst().occorrenze[9]);
    }
}
