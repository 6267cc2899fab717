/*
 * Checks the import window end to end. The test fills the first text field with a temporary file
 * path and clicks the load button, found by its localized text. It then polls until the train
 * exists and the glass pane is hidden again. Only then is the window closed on the event thread
 * and the stored path read back.
 */
package com.cymelia.importazioni.JBV;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.cymelia.fondamentali.PlaceHolderTextField;
import com.cymelia.base.ScenarioDiProva;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.TipoPassaggio;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The JBV OT format import, driven through its window: the rows of the timetable section of the
 * file become a train with its stops and minimum dwell; rows outside that section are ignored.
 */
class ImportaOrarioJBVOTFormatTest {

    private static ScenarioDiProva s;

    @BeforeAll
    static void apri() throws Exception {
        s = ScenarioDiProva.apri().chiudiMessaggi().datiComuni().linea(null, 10000, "ALFA", "BETA", "GAMMA");
    }

    @AfterAll
    static void chiudi() throws Exception {
        s.chiudi();
    }

    @Test
    void theTimetableSectionBecomesTrains() throws Exception {
        File file = File.createTempFile("otformat", ".txt");
        // The 9970 row comes before the section header and the last line opens another section, so
        // only the 9971 rows lie inside the timetable section. HH:MM:SS fills the missing arrival
        // at the first stop and the missing departure at the last.
        Files.write(file.toPath(), List.of("9970;x;x;x;ALFA;x;HH:MM:SS;x;07:00:00;x;0;1",
                "// Timetable (Import/Export)",
                "9971;x;x;x;ALFA;x;HH:MM:SS;x;08:00:00;x;0;1",
                "9971;x;x;x;BETA;x;08:10:00;x;08:12:00;x;60;1",
                "9971;x;x;x;GAMMA;x;08:25:00;x;HH:MM:SS;x;0;1",
                "// Connections"));
        // The label comes from the bundle in the program's language, so the button lookup matches
        // whichever language is set.
        ResourceBundle testi = ResourceBundle.getBundle("com.cymelia.importazioni.JBV.testi", TrenoMain.lingua);
        ImportaOrarioJBVOTFormat importa = new ImportaOrarioJBVOTFormat(s.trenoBase);
        // The field is filled and the click made on the event thread, as Swing requires; the
        // import itself may go on after invokeAndWait returns.
        SwingUtilities.invokeAndWait(() -> {
            ScenarioDiProva.componente(importa.getContentPane(), PlaceHolderTextField.class, 0).setText(file.getAbsolutePath());
            ScenarioDiProva.bottone(importa.getContentPane(), testi.getString("ImportaOrarioJVBOTFormat.carica")).doClick();
        });
        // Both conditions are needed: the train can appear before the import has finished and
        // hidden the glass pane.
        ScenarioDiProva.aspetta(() -> s.io.getTreni().getIDTrenoDaNumero("9971") != null && !importa.getGlassPane().isVisible());
        SwingUtilities.invokeAndWait(importa::close);

        IDTreno idTreno = s.io.getTreni().getIDTrenoDaNumero("9971");
        assertNotNull(idTreno);
        assertEquals(List.of("ALFA", "BETA", "GAMMA"), s.stazioni(idTreno));
        assertEquals(TipoPassaggio.FERMATA, s.io.getTreni().getPercorso(idTreno).get(1).tipoPassaggio);
        // 60 comes from the BETA row's column before its stop flag, in seconds.
        assertEquals(60, s.io.getTreni().getPercorso(idTreno).get(1).tempoDiSostaMinimo);
        // The row outside the section produced no train.
        assertEquals(null, s.io.getTreni().getIDTrenoDaNumero("9970"));
    }
}
