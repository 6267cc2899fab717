package com.cymelia.circolato.creaListe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.importazioni.SceltaFile;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The train lists (Timetable > create lists): a list definition loaded from a file selects, on
 * 2024-01-02, the trains leaving the reference origin ALFA for GAMMA between 07:00 and 10:00, in
 * order of departure; Save writes the definition with the trains it found.
 */
class CreaListeTest {

    private static ScenarioDiProva s;

    @BeforeAll
    static void apri() throws Exception {
        s = ScenarioDiProva.apri().chiudiMessaggi().datiComuni().linea(null, 10000, "ALFA", "BETA", "GAMMA");
        s.collezione("Base");
    }

    @AfterAll
    static void chiudi() throws Exception {
        s.chiudi();
    }

    @Test
    void theTrainsOfTheLoadedListDefinitionAreFoundAndSaved() throws Exception {
        // Created out of departure order so the expected "9901, 9903" shows the sort by departure.
        s.treno("9903", "ALFA 09:00", "BETA 09:10 09:12", "GAMMA 09:25");
        s.treno("9901", "ALFA 08:00", "BETA 08:10 08:12", "GAMMA 08:25");
        s.treno("9902", "ALFA 12:00", "BETA 12:10 12:12", "GAMMA 12:25");   // after the window
        s.treno("9904", "GAMMA 08:00", "BETA 08:10 08:12", "ALFA 08:25");   // the other way
        // Selection; folder; bundle; date; categories; service code; lines; TOC; reference origin;
        // reference destination; via; stop requirement; reference start; end; origins;
        // destinations; points; order.
        String definizione = "true;folder;bundle;02/01/2024;(ALL);(ALL);(ALL);(ALL);ALFA;GAMMA;(ALL);None;"
                + "07:00:00;10:00:00;(ALL);(ALL);Destination;Origin";
        File liste = File.createTempFile("liste", ".csv");
        Files.write(liste.toPath(), List.of(definizione));
        // A fresh directory and a file not yet created, so waiting for it to exist waits for Save
        // to have written it.
        File salvate = new File(Files.createTempDirectory("liste").toFile(), "salvate.csv");

        CreaListe finestra = ScenarioDiProva.chiama(() -> new CreaListe(s.trenoBase));
        ScenarioDiProva.esegui(() -> finestra.setVisible(true));
        // conFile supplies this file to the chooser the Load click opens.
        SceltaFile.conFile(() -> ScenarioDiProva.clicca(finestra, "Load"), liste);
        ScenarioDiProva.esegui(() -> ScenarioDiProva.clicca(finestra, "Calculate"));
        SceltaFile.conFile(() -> ScenarioDiProva.clicca(finestra, "Save"), salvate);
        ScenarioDiProva.aspetta(salvate::exists);
        ScenarioDiProva.esegui(() -> finestra.dispatchEvent(new java.awt.event.WindowEvent(finestra, java.awt.event.WindowEvent.WINDOW_CLOSING)));

        List<String> righe = Files.readAllLines(salvate.toPath());
        assertEquals(1, righe.size());
        // The saved line is the definition unchanged, then the trains found, then more fields
        // after a semicolon.
        assertTrue(righe.get(0).startsWith(definizione + ";9901, 9903;"), righe.get(0));
    }

    @Test
    void aListDefinitionInTheOlderLayoutIsReadIntoTheCurrentColumns() throws Exception {
        ListeTableModel modello = new ListeTableModel(null, s.io, s.trenoBase, null, s.tipoCodice,
                s.io.getInfrastruttura().mapLinee(), s.io.getDatiComuni().getGestori(), false);
        // The older layout has no service code and no via stations.
        modello.addRows(List.of("true;folder;bundle;02/01/2024;(ALL);(ALL);(ALL);ALFA;GAMMA;None;"
                + "07:00:00;10:00:00;(ALL);(ALL);Destination;Origin"));

        // The older 16-field line comes out in the current 18-field layout, with (ALL) filled in
        // for the service code and via.
        String riga = modello.getStringaOutput().get(0);
        assertTrue(riga.startsWith("true;folder;bundle;02/01/2024;(ALL);(ALL);(ALL);(ALL);ALFA;GAMMA;(ALL);None;"
                + "07:00:00;10:00:00;(ALL);(ALL);Destination;Origin;"), riga);
    }
}
