package com.cymelia.importazioni.importTrainset;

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
 * The trainsets import, through its window: each row gives a train the trainset from a passage on;
 * a row at the arrival of the train is refused, the other rows of the train still apply.
 */
class ImportTrainsetTest {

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
    void theRowsGiveTheTrainsTheirTrainsets() throws Exception {
        IDTreno idTreno = s.treno("9901", "ALFA 08:00", "BETA 08:10 08:12", "GAMMA 08:25");
        IDatiComposizione dmu = s.composizione("DMU");
        File file = File.createTempFile("trainset", ".csv");
        // The file is comma-separated with a header. It holds one row per passage: 1 ALFA, 2 BETA,
        // 3 GAMMA.
        Files.write(file.toPath(), List.of("Train,Pass,Trainset", "9901,1,ETR", "9901,2,DMU", "9901,3,ETR"));
        ImportTrainset finestra = ScenarioDiProva.chiama(() -> new ImportTrainset(s.trenoBase));
        ScenarioDiProva.esegui(() -> {
            // The fields of the file and of the separator, in that order.
            ScenarioDiProva.componente(finestra.getContentPane(), JTextField.class, 0).setText(file.getAbsolutePath());
            ScenarioDiProva.clicca(finestra.getContentPane(), "Import");
            finestra.close();
        });

        // Passage 1 has the file's ETR, the scenario's own trainset.
        assertEquals(s.composizione.getID(), s.io.getTreni().getComposizioneTreno(idTreno, 1).getComposizione().getID());
        assertEquals(dmu.getID(), s.io.getTreni().getComposizioneTreno(idTreno, 2).getComposizione().getID());
        // The row for passage 3 is the arrival and is refused. Passage 3 keeps DMU, which applies
        // from passage 2 on.
        assertEquals(dmu.getID(), s.io.getTreni().getComposizioneTreno(idTreno, 3).getComposizione().getID());
    }
}
