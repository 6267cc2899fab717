package com.cymelia.importazioni.sncf;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.importazioni.SceltaFile;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiPercorsoLocalita;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The SNCF planned timetable import in its first format, through its window: the event lines of a
 * train on a day (departure, arrival, passing at a location) become one train of the chosen
 * category, and the same train on another day adds that day to its running days.
 */
class CaricaOrarioDaSNCFTest {

    private static ScenarioDiProva s;

    @BeforeAll
    static void apri() throws Exception {
        s = ScenarioDiProva.apri().datiComuni().linea(null, 10000, "ALFA", "BETA", "GAMMA").chiudiMessaggi();
    }

    @AfterAll
    static void chiudi() throws Exception {
        s.chiudi();
    }

    /** A line of the first format: date, train, location, event (D, A, P) and its time "hh:mm:ss". */
    private static String riga(String giorno, String treno, String localita, String evento, String ora) {
        // The field order matches the header: date, train, code, location, five unused, event,
        // time, two unused, then REG in the category column.
        return giorno + " 00:00:00;" + treno + ";87;" + localita + ";;;;;;" + evento + ";" + giorno + " " + ora + ";;;REG";
    }

    @Test
    void theEventLinesBecomeATrainOnTheirDays() throws Exception {
        // The header contains accented letters, so the file is written in ISO-8859-1 below.
        List<String> righe = new ArrayList<>(List.of("Date Horodatage;N°Train;Code tiers liaison;Localisation;Teletrain;Teletrain confirmé;"
                + "Supprimé;Confirmé;Horaire origine;Dept/Pas/Arr;Heure;code régime;type origine;categ"));
        for (String giorno : List.of("02/01/2024", "03/01/2024")) {
            righe.add(riga(giorno, "9971", "ALFA", "D", "08:00:00"));
            // BETA gets two lines, an arrival and a departure, which must merge into one stop with
            // both times.
            righe.add(riga(giorno, "9971", "BETA", "A", "08:10:00"));
            righe.add(riga(giorno, "9971", "BETA", "D", "08:12:00"));
            righe.add(riga(giorno, "9971", "GAMMA", "A", "08:25:00"));
        }
        File file = File.createTempFile("sncf", ".csv");
        Files.write(file.toPath(), righe, StandardCharsets.ISO_8859_1);
        CaricaOrarioDaSNCF finestra = ScenarioDiProva.chiama(() -> new CaricaOrarioDaSNCF(s.trenoBase));
        // The log file has a "Browse..." button too, disabled while the log goes to a window.
        SceltaFile.conFile(() -> ScenarioDiProva.componente(finestra.getContentPane(), JButton.class,
                b -> b.isEnabled() && "Browse...".equals(b.getText())).doClick(), file);
        ScenarioDiProva.esegui(() -> ScenarioDiProva.clicca(finestra.getContentPane(), "OK"));
        // Waits for the second day (index 2), not only for the train, so that both days' lines are
        // applied before the window closes.
        ScenarioDiProva.aspetta(() -> s.io.getTreni().getIDTrenoDaNumero("9971") != null
                && s.io.getTreni().getPeriodicitaTreno(s.io.getTreni().getIDTrenoDaNumero("9971")).getFirst().occorrenze[2]
                && !finestra.getGlassPane().isVisible());
        ScenarioDiProva.esegui(finestra::close);
        s.riapri(s.trenoBase);

        IDTreno idTreno = s.idTreno("9971");
        assertEquals(List.of("ALFA", "BETA", "GAMMA"), s.stazioni(idTreno));
        List<DatiPercorsoLocalita> percorso = s.io.getTreni().getPercorso(idTreno);
        // Seconds after midnight: 08:00 is 28800, 08:10 adds 600, 08:12 adds 720, 08:25 adds 1500.
        assertEquals(8 * 3600, percorso.get(0).oraPartenza);
        assertEquals(8 * 3600 + 600, percorso.get(1).oraArrivo);
        assertEquals(8 * 3600 + 720, percorso.get(1).oraPartenza);
        assertEquals(8 * 3600 + 1500, percorso.get(2).oraArrivo);
        assertEquals(s.categoria.getID(), s.io.getTreni().getCategoriaTreno(idTreno));
        // One train, running on 2 and 3 January only (days 1 and 2 of the scenario).
        assertEquals(1, s.io.getTreni().getListaIDTreni().size());
        boolean[] attesi = new boolean[s.trenoBase.datiScenario.durata];
        attesi[1] = attesi[2] = true;
        assertArrayEquals(attesi, s.io.getTreni().getPeriodicitaTreno(idTreno).getFirst().occorrenze);
    }
}
