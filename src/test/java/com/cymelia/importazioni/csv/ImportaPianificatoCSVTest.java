/*
 * Tests planned timetable CSV files in both directions, on a scenario opened on the event thread.
 * The first test exports train 9901 with CSVWriter, deletes the train, and imports the file again
 * through the ImportaPianificatoCSV window using the CsvExport column layout. It then makes
 * another save and reopens the scenario to read the times back. The second test calls importa
 * directly on a file with a train that runs past midnight and a train whose number already exists.
 */
package com.cymelia.importazioni.csv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.motoreOrario.PersistenzaHelper.ErroreSalvataggioDatiComuniEnum;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiPercorsoLocalita;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The planned timetable CSV export and import: a train written by CSVWriter comes back from its
 * file through the ImportaPianificatoCSV window with the CsvExport column layout, and is saved.
 */
class ImportaPianificatoCSVTest {

    /**
     * Shared by both tests, whose run order is not fixed; the second test therefore checks for
     * train 9901 itself.
     */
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
    void anExportedTrainIsImportedBackFromItsFile() throws Exception {
        // The train is created on the event thread, like every change the window may also make to
        // the scenario.
        IDTreno idTreno = ScenarioDiProva.chiama(() -> s.treno("9901", "ALFA 08:00", "BETA 08:10 08:12", "GAMMA 08:25"));
        File file = File.createTempFile("orario", ".csv");
        CsvExport export = new CsvExport(s.trenoBase);
        // InformazioniEsportazione is an inner class, so it is built from this export instance,
        // which also becomes its rme.
        CsvExport.InformazioniEsportazione ie = export.new InformazioniEsportazione();
        ie.file = file;
        ie.setTreni = Collections.singleton(idTreno);
        ie.trenoBase = s.trenoBase;
        ie.tipoCodice = s.tipoCodice;
        ie.rme = export;
        ie.separator = ";";
        // esporta returns true on success.
        assertTrue(CSVWriter.esporta(s.io, ie));
        export.close();
        // Four lines: one for each of the three stations of the train, plus one more.
        assertEquals(4, Files.readAllLines(file.toPath(), StandardCharsets.UTF_8).size());

        // The train is deleted and the deletion saved, so the import finds no train 9901 and has
        // to create it.
        assertEquals(ErroreSalvataggioDatiComuniEnum.OK, ScenarioDiProva.chiama(() -> {
            s.io.getTreni().eliminaTreno(idTreno);
            return s.io.salvaDatiComuniEOrario();
        }));
        ImportaPianificatoCSV importa = ScenarioDiProva.chiama(() -> new ImportaPianificatoCSV(s.trenoBase));
        ScenarioDiProva.esegui(() -> {
            // The fields of the file and of the separator, in that order; Enter on the separator reads the header.
            ScenarioDiProva.componente(importa.getContentPane(), JTextField.class, 0).setText(file.getAbsolutePath());
            ScenarioDiProva.componente(importa.getContentPane(), JTextField.class, 1).setText(";");
            // postActionEvent fires the field's action as Enter would, so the header is read with
            // the separator just set.
            ScenarioDiProva.componente(importa.getContentPane(), JTextField.class, 1).postActionEvent();
            // The column layout is set to the one CsvExport writes, before Import is pressed.
            ScenarioDiProva.clicca(importa.getContentPane(), "Export layout");
            ScenarioDiProva.clicca(importa.getContentPane(), "Import");
        });
        // The test waits until the glass pane is hidden again before going on.
        ScenarioDiProva.aspetta(() -> !importa.getGlassPane().isVisible());
        // A save after the import still works; the train is read back from the database.
        ScenarioDiProva.chiama(() -> s.treno("9903", "ALFA 12:00", "BETA 12:10"));
        ScenarioDiProva.esegui(() -> {
            importa.close();
            // The scenario is reopened after closing the window, so the checks below read the
            // saved data.
            s.riapri(s.trenoBase);
        });

        IDTreno importato = s.io.getTreni().getIDTrenoDaNumero("9901");
        assertNotNull(importato);
        assertEquals(List.of("ALFA", "BETA", "GAMMA"), s.stazioni(importato));
        List<DatiPercorsoLocalita> percorso = s.io.getTreni().getPercorso(importato);
        // The origin has no arrival.
        assertNull(percorso.get(0).oraArrivo);
        // 8 * 3600 is 08:00. The following times are 08:10 (+600) and 08:12 (+720) at BETA, and
        // 08:25 (+1500) at GAMMA.
        assertEquals(8 * 3600, percorso.get(0).oraPartenza);
        assertEquals(8 * 3600 + 600, percorso.get(1).oraArrivo);
        assertEquals(8 * 3600 + 720, percorso.get(1).oraPartenza);
        assertEquals(8 * 3600 + 1500, percorso.get(2).oraArrivo);
    }

    @Test
    void aTrainPastMidnightKeepsItsTimesAndAnExistingNumberIsSkipped() throws Exception {
        // Train 9902 leaves ALFA at 23:50 and reaches BETA and GAMMA after midnight. The two 9901
        // rows reuse a number that exists in the scenario.
        File file = File.createTempFile("notte", ".csv");
        Files.write(file.toPath(), List.of("treno;stazione;arrivo;partenza",
                "9902;ALFA;;23:50:00", "9902;BETA;00:05:00;00:06:00", "9902;GAMMA;00:20:00;",
                "9901;ALFA;;10:00:00", "9901;GAMMA;10:30:00;"));
        ImportaPianificatoCSV importa = ScenarioDiProva.chiama(() -> new ImportaPianificatoCSV(s.trenoBase));
        // The train 9901 already exists (see the other test, or it is created here).
        if (s.io.getTreni().getIDTrenoDaNumero("9901") == null) {
            ScenarioDiProva.chiama(() -> s.treno("9901", "ALFA 08:00", "BETA 08:10 08:12", "GAMMA 08:25"));
        }
        // The parameters come from parametriEsportazione instead of the window's fields. The count
        // of 1 is train 9902 alone; the rows of the existing 9901 are not imported.
        assertEquals(1, (int) ScenarioDiProva.chiama(() -> importa.importa(file, importa.parametriEsportazione(s.tipoCodice, ";"))));
        ScenarioDiProva.esegui(importa::close);

        List<DatiPercorsoLocalita> percorso = s.io.getTreni().getPercorso(s.io.getTreni().getIDTrenoDaNumero("9902"));
        assertEquals(23 * 3600 + 50 * 60, percorso.get(0).oraPartenza);
        // Times after midnight go on past 86400 instead of wrapping: 00:05 is 86400 + 300 = 86700,
        // and 00:20 at GAMMA is 87600.
        assertEquals(86400 + 5 * 60, percorso.get(1).oraArrivo);
        assertEquals(86400 + 20 * 60, percorso.get(2).oraArrivo);
    }
}
