package com.cymelia.importazioni.NetworkRail;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.motoreOrario.PersistenzaHelper.ErroreSalvataggioDatiComuniEnum;
import com.cymelia.motoreOrario.strutture.IDTreno;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Network Rail imports: a CIF timetable (a schedule ALFA - BETA - GAMMA running all January)
 * becomes a train and a gzipped file of its movements its actual data, through the automatic
 * import of a folder, then more movements through the actual data import of a locked scenario.
 */
public class NetworkRailTest {

    private static ScenarioDiProva s;

    @BeforeAll
    static void apri() throws Exception {
        s = ScenarioDiProva.apri().chiudiMessaggi().datiComuni().linea(null, 10000, "ALFA", "BETA", "GAMMA");
        s.io.getDatiComuni().getCategorieTreni().nuovaCategoriaTreno("OO");
        assertEquals(ErroreSalvataggioDatiComuniEnum.OK, s.io.salvaDatiComuniEOrario());
    }

    @AfterAll
    static void chiudi() throws Exception {
        s.chiudi();
    }

    /**
     * Pads a record with spaces to the 80 columns of a CIF line. A longer record is kept whole,
     * not cut.
     */
    private static String r(String record) {
        return String.format("%-80s", record);
    }

    /** A CIF file with one permanent schedule, uid, from the 1st to the 31st of January 2024. */
    public static List<String> cif(String uid, String identita) {
        // The basic schedule is cut to 79 columns and gets P in the 80th: the permanent schedule
        // that the train's name carries as _P_.
        return List.of(
                r("HDTPS.UDFROC1.PD240101010124" + "1200DFROC1ADFROC1ZFA010124311224"),
                r("BSN" + uid + "2401012401311111111 POO" + identita + "    112345678 EMU    100      S    " + "    " + " P").substring(0, 79) + "P",
                r("LOALFA    0800 0800   1          TB"),
                r("LIBETA    0810 0812      08100812         T"),
                r("LTGAMMA   0825 0825      TF"));
    }

    @Test
    void aFolderWithTimetableAndMovementsIsImportedThenMoreMovementsOnALockedScenario() throws Exception {
        File cartella = Files.createTempDirectory("uk").toFile();
        Files.write(new File(cartella, "orario.cif").toPath(), cif("C12345", "2A01"));
        movimenti("C12345", "2024-01-02", new File(cartella, "movimenti.csv.gz"));
        AutoImportUK autoImport = new AutoImportUK(s.trenoBase);
        autoImport.importa(cartella, s.tipoCodice, s.tipoCodice, s.tipoCodice);
        autoImport.close();

        IDTreno idTreno = treno("C12345");
        assertEquals(List.of("ALFA", "BETA", "GAMMA"), s.stazioni(idTreno));
        // 08:12 is the departure from BETA in the LI record: 8 * 3600 + 12 * 60 = 29520 s.
        assertEquals(8 * 3600 + 720, s.io.getTreni().getPercorso(idTreno).get(1).oraPartenza);
        // Day 1 (2 January): 2 minutes late from ALFA, 1 minute early at GAMMA.
        List<int[]> circolato = s.circolato(idTreno);
        assertEquals(2, circolato.size());
        // Each row is stop, day, arrival delay and departure delay in seconds. -99999 marks the
        // side a stop has no time for: ALFA only departs, GAMMA only arrives.
        assertArrayEquals(new int[]{1, 1, -99999, 120}, circolato.get(0));
        assertArrayEquals(new int[]{3, 1, -60, -99999}, circolato.get(1));

        // The second import, of the 3 January movements, runs on a locked scenario.
        s.blocca();
        File movimenti = File.createTempFile("movimenti", ".csv.gz");
        movimenti("C12345", "2024-01-03", movimenti);
        ImportaCircolatoNetworkRail importaCircolato = new ImportaCircolatoNetworkRail(s.trenoBase);
        importaCircolato.importa(List.of(movimenti), s.tipoCodice.getID(), s.tipoCodice.getID(), false, false, false, null);
        importaCircolato.close();
        circolato = s.circolato(idTreno);
        assertEquals(4, circolato.size());
        // Rows 0 and 1 stay from 2 January. The 3 January departure from ALFA follows as day 2.
        assertArrayEquals(new int[]{1, 2, -99999, 120}, circolato.get(2));
    }

    /** The train whose name is the schedule of the uid from 1 January. */
    private static IDTreno treno(String uid) {
        for (IDTreno idTreno : s.io.getTreni().getListaIDTreni()) {
            // The name is the uid, P and the schedule's start date as yymmdd.
            if ((uid + "_P_240101").equals(s.io.getTreni().getNomeTreno(idTreno))) {
                return idTreno;
            }
        }
        throw new AssertionError("no train for " + uid);
    }

    /** Departure from ALFA on the day 2 minutes late and arrival at GAMMA 1 minute early. */
    static void movimenti(String uid, String giorno, File file) throws Exception {
        try (Writer w = new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(file)), StandardCharsets.UTF_8)) {
            w.write("EVENT,SOURCE,PLN_TIME,SCHED_START,UID,SCHED_TYPE,TIPLOC,STANOX,DEP_TIME,ACT_TIME,PLATFORM\n");
            w.write("DEPARTURE,CORR," + giorno + "T08:00:00Z,2024-01-01," + uid + ",P,ALFA,," + giorno + "T08:00:00Z," + giorno + "T08:02:00Z,\n");
            w.write("ARRIVAL,CORR," + giorno + "T08:25:00Z,2024-01-01," + uid + ",P,GAMMA,," + giorno + "T08:00:00Z," + giorno + "T08:24:00Z,\n");
        }
    }
}
