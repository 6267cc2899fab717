package com.cymelia.importazioni.RFI;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.importazioni.SceltaFile;
import com.cymelia.main.TrenoMain;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JComboBox;
import javax.swing.JProgressBar;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Roma Termini reports import, through its window: the rows of a report file of the chosen
 * station, whose platforms it matches by name, are read to the end of the file, and the window
 * tells the load is complete.
 */
class ImportaRendicontazioneTerminiTest {

    private static ScenarioDiProva s;

    @BeforeAll
    static void apri() throws Exception {
        s = ScenarioDiProva.apri().chiudiMessaggi().datiComuni().linea(null, 10000, "ALFA", "BETA", "GAMMA");
        s.binario("BETA", "1", 1);
        s.blocca();
    }

    @AfterAll
    static void chiudi() throws Exception {
        s.chiudi();
    }

    @Test
    void theRowsOfAReportFileAreReadToTheEnd() throws Exception {
        // Scheduled yy_MM_dd HH:mm:ss | reserved | line type | actual | platform; the second row
        // crosses midnight.
        File file = File.createTempFile("termini", ".storAscii");
        Files.write(file.toPath(), List.of("24_01_02 08:10:00| |R|24_01_02 08:13:00|1",
                "24_01_02 23:50:00| |R|24_01_03 00:10:00|1"), Charset.forName("Cp1252"));
        ResourceBundle testi = ResourceBundle.getBundle("com.cymelia.importazioni.RFI.testi", TrenoMain.lingua);
        ImportaRendicontazioneTermini finestra = ScenarioDiProva.chiama(() -> new ImportaRendicontazioneTermini(s.trenoBase));
        ScenarioDiProva.esegui(() -> ScenarioDiProva.componente(finestra.getContentPane(), JComboBox.class,
                c -> ((javax.swing.DefaultComboBoxModel<?>) c.getModel()).getIndexOf("BETA") >= 0).setSelectedItem("BETA"));
        SceltaFile.conFile(() -> ScenarioDiProva.clicca(finestra.getContentPane(), testi.getString("ImportaRendicontazioneTermini.scegliFile")), file);
        JProgressBar barra = ScenarioDiProva.trova(finestra.getContentPane(), JProgressBar.class);
        ScenarioDiProva.esegui(() -> ScenarioDiProva.clicca(finestra.getContentPane(), testi.getString("ImportaRendicontazioneTermini.carica")));
        ScenarioDiProva.aspetta(() -> barra.getValue() == 1);

        assertEquals(testi.getString("ImportaRendicontazioneTermini.elaborazioneCompletata"), barra.getString());
        ScenarioDiProva.esegui(() -> ScenarioDiProva.clicca(finestra.getContentPane(), testi.getString("Generic.Annulla")));
    }
}
