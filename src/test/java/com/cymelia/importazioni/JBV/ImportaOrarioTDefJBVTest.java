package com.cymelia.importazioni.JBV;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.TipoPassaggio;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The JBV TDef import, through its window: a train definition becomes a train with its stops,
 * passing points and minimum dwell, saved; a station missing from the file's path is added between
 * two rows.
 */
class ImportaOrarioTDefJBVTest {

    private static ScenarioDiProva s;

    @BeforeAll
    static void apri() throws Exception {
        // The window saves the import, so the engine is opened on the event thread, as the program opens it.
        s = ScenarioDiProva.chiama(() -> ScenarioDiProva.apri().chiudiMessaggi().datiComuni().linea(null, 10000, "ALFA", "BETA", "GAMMA"));
    }

    @AfterAll
    static void chiudi() throws Exception {
        s.chiudi();
    }

    @Test
    void aTrainDefinitionBecomesATrain() throws Exception {
        File file = File.createTempFile("tdef", ".txt");
        // The header line is "// TDef". Columns: train, station, an empty one, arrival, departure,
        // stop flag, then the minimum dwell in seconds. Train 9942 lists only ALFA and GAMMA.
        Files.write(file.toPath(), List.of("// TDef", "9941;ALFA;;;08:00:00;1;",
                "9941;BETA;;08:10:00;08:12:00;1;90", "9941;GAMMA;;08:25:00;;1;",
                "9942;ALFA;;;09:00:00;1;", "9942;GAMMA;;09:20:00;;1;"));
        // Built on the event thread, where the engine was opened.
        ImportaOrarioTDefJBV importa = ScenarioDiProva.chiama(() -> new ImportaOrarioTDefJBV(s.trenoBase));
        // The ID of REG, to compare with the category of the imported trains.
        int idCategoria = s.io.getDatiComuni().getCategorieTreni().getCategoriaDaNome(s.tipoCodice, "REG").getID();
        ScenarioDiProva.esegui(() -> {
            ScenarioDiProva.componente(importa.getContentPane(), JTextField.class, 0).setText(file.getAbsolutePath());
            // The second combo box is the category.
            ScenarioDiProva.componente(importa.getContentPane(), JComboBox.class, 1).setSelectedItem("REG");
            ScenarioDiProva.clicca(importa.getContentPane(), "Load");
        });
        // The hidden glass pane marks the end of the import.
        ScenarioDiProva.aspetta(() -> !importa.getGlassPane().isVisible());
        // A save after the import still works; the trains are read back from the database.
        ScenarioDiProva.chiama(() -> s.treno("9949", "ALFA 12:00", "BETA 12:10"));
        ScenarioDiProva.esegui(() -> {
            importa.close();
            // Closed and reopened on the event thread, where the engine was opened.
            s.riapri(s.trenoBase);
        });

        IDTreno idTreno = s.io.getTreni().getIDTrenoDaNumero("9941");
        List<DatiPercorsoLocalita> percorso = s.io.getTreni().getPercorso(idTreno);
        assertEquals(TipoPassaggio.FERMATA, percorso.get(1).tipoPassaggio);
        assertEquals(90, percorso.get(1).tempoDiSostaMinimo);
        // The departure from BETA is 08:12: 8 × 3600 + 720 = 29520 s.
        assertEquals(8 * 3600 + 720, percorso.get(1).oraPartenza);
        // BETA is not in the file for 9942: it is added between ALFA and GAMMA.
        IDTreno idTreno2 = s.io.getTreni().getIDTrenoDaNumero("9942");
        assertNotNull(idTreno2);
        assertEquals(List.of("ALFA", "BETA", "GAMMA"), s.stazioni(idTreno2));
        // Train 9942 also takes the category chosen in the window.
        assertEquals(idCategoria, s.io.getTreni().getCategoriaTreno(idTreno2));
    }
}
