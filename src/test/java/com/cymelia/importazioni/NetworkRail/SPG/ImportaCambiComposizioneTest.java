/*
 * Builds a three-stop train and writes a two-row change file. It runs the import from the window's
 * text field and button on the event thread, then reads back the trainset of each stop and reopens
 * the window to see the stored path.
 */
package com.cymelia.importazioni.NetworkRail.SPG;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.IDatiComposizione;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The composition changes import, through its window: a row gives the train, by its headcode, the
 * trainset from the stop at the station whose times lie within five minutes of the row's; the
 * window remembers the file.
 */
class ImportaCambiComposizioneTest {

    private static ScenarioDiProva s;

    @BeforeAll
    static void apri() throws Exception {
        s = ScenarioDiProva.apri().datiComuni().linea(null, 10000, "ALFA", "BETA", "GAMMA").chiudiMessaggi();
    }

    @AfterAll
    static void chiudi() throws Exception {
        s.chiudi();
    }

    @Test
    void theRowsChangeTheTrainsetAtTheirStop() throws Exception {
        // The train number carries a "_1" suffix while the rows name only "1A23", so the rows
        // reach the train by its headcode alone.
        IDTreno idTreno = s.treno("1A23_1", "ALFA 08:00", "BETA 08:10 08:12", "GAMMA 08:25");
        IDatiComposizione dmu = s.composizione("DMU");
        File file = File.createTempFile("cambi", ".spg");
        // The BETA row's 08:11 and 08:14 lie within five minutes of the stop's 08:10 and 08:12.
        // The GAMMA row's 09:25 is an hour from 08:25, so it matches no stop.
        Files.write(file.toPath(), List.of("1A23;BETA;08:11;08:14;DMU", "1A23;GAMMA;09:25;;DMU"));
        ImportaCambiComposizione finestra = ScenarioDiProva.chiama(() -> new ImportaCambiComposizione(s.trenoBase));
        ScenarioDiProva.esegui(() -> {
            ScenarioDiProva.trova(finestra.getContentPane(), JTextField.class).setText(file.getAbsolutePath());
            ScenarioDiProva.clicca(finestra.getContentPane(), "Import");
            finestra.close();
        });

        // Stop 1 keeps the scenario's trainset. Stop 3 shows DMU although its own row matched
        // nothing, so the change made at BETA carries on to the later stop.
        assertEquals(s.composizione.getID(), s.io.getTreni().getComposizioneTreno(idTreno, 1).getComposizione().getID());
        assertEquals(dmu.getID(), s.io.getTreni().getComposizioneTreno(idTreno, 2).getComposizione().getID());
        assertEquals(dmu.getID(), s.io.getTreni().getComposizioneTreno(idTreno, 3).getComposizione().getID());
        // A fresh window, built after the first was closed, must show the path typed into the
        // first.
        ImportaCambiComposizione riaperta = ScenarioDiProva.chiama(() -> new ImportaCambiComposizione(s.trenoBase));
        assertEquals(file.getAbsolutePath(), ScenarioDiProva.trova(riaperta.getContentPane(), JTextField.class).getText());
        ScenarioDiProva.esegui(riaperta::close);
    }
}
