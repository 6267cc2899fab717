/*
 * The test writes a railML file with a planned and a calculated run of train 7001, feeds it to
 * ImportaCircolatoRailML through its buttons, then reads the saved file back with InterfacciaFile
 * to check the delay at each passage. The controls are used in this order: the radio button for
 * choosing a file, Open with the XML file, then Save with the output file, each file supplied by
 * SceltaFile. Labels come from the com.cymelia.ot.testi bundle in TrenoMain.lingua. Delays are in
 * seconds, the calculated time minus the planned time.
 */
package com.cymelia.ot;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.fondamentali.interfacciaFile.DatiPercorsoLocalitaSimulato;
import com.cymelia.fondamentali.interfacciaFile.InterfacciaFile;
import com.cymelia.fondamentali.interfacciaFile.TrenoSimulato;
import com.cymelia.fondamentali.interfacciaFile.TrenoTeorico;
import com.cymelia.importazioni.SceltaFile;
import com.cymelia.main.TrenoMain;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.JRadioButton;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * MenuOT.caricaCircolatoXML: a railML 1.00 file with a planned and a calculated run of a train,
 * chosen in the window, is saved as an actual-running file with the deviations of each passage.
 */
class ImportaCircolatoRailMLTest {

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
    void aCalculatedRunIsSavedAsDeviationsFromThePlannedOne() throws Exception {
        File xml = File.createTempFile("circolato", ".xml");
        xml.deleteOnExit();
        Files.writeString(xml.toPath(), String.join("\n",
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>",
                "<railml>",
                "  <timetable version=\"1.00\">",
                "    <train trainID=\"7001\" type=\"planned\" kind=\"REG\">",
                "      <timeTableEntries>",
                "        <entry posID=\"ALFA\" departure=\"08:00:00\" type=\"begin\"/>",
                "        <entry posID=\"BETA\" arrival=\"08:10:00\" departure=\"08:12:00\" type=\"stop\"/>",
                "        <entry posID=\"GAMMA\" arrival=\"08:25:00\" type=\"stop\"/>",
                "      </timeTableEntries>",
                "    </train>",
                "    <train trainID=\"7001\" type=\"calculated\" dataDateTime=\"2024-01-03T08:00:00\">",
                "      <timeTableEntries>",
                "        <entry posID=\"ALFA\" departure=\"08:01:00\" type=\"begin\"/>",
                "        <entry posID=\"BETA\" arrival=\"08:13:00\" departure=\"08:14:00\" type=\"stop\"/>",
                "        <entry posID=\"GAMMA\" arrival=\"08:30:00\" type=\"stop\"/>",
                "      </timeTableEntries>",
                "    </train>",
                "  </timetable>",
                "</railml>"));
        // The output sits beside the XML with the same base name and the .circolato extension.
        File uscita = new File(xml.getParentFile(), xml.getName().replace(".xml", ".circolato"));
        uscita.deleteOnExit();

        ResourceBundle testi = ResourceBundle.getBundle("com.cymelia.ot.testi", TrenoMain.lingua);
        ImportaCircolatoRailML finestra = ScenarioDiProva.chiama(() -> new ImportaCircolatoRailML(s.trenoBase));
        // File selection is chosen first, before the file is opened.
        ScenarioDiProva.esegui(() -> ScenarioDiProva.componente(finestra, JRadioButton.class,
                b -> b.getText().equals(testi.getString("ImportaCircolatoRailML.selezioneFile"))).doClick());
        SceltaFile.conFile(() -> ScenarioDiProva.clicca(finestra, testi.getString("ImportaCircolatoRailML.apriFile")), xml);
        SceltaFile.conFile(() -> ScenarioDiProva.clicca(finestra, testi.getString("ImportaCircolatoRailML.salvaCircolato")), uscita);
        // The test waits until the output has content and a .txt with the same name exists beside
        // it, before it reads the output.
        ScenarioDiProva.aspetta(() -> uscita.length() > 0 && new File(uscita.getPath().replace(".circolato", ".txt")).exists());

        InterfacciaFile letto = new InterfacciaFile(uscita, s.io, true);
        letto.caricaFile();
        Map<TrenoTeorico, TrenoSimulato> simulati = letto.leggiCircolatoInTrenoSimulato();
        // Both runs in the XML belong to train 7001, so they yield a single simulated train.
        assertEquals(1, simulati.size());
        // The first (and only) day of the file is day 0.
        List<DatiPercorsoLocalitaSimulato> percorso = simulati.values().iterator().next().getSimulazioniTreno().get(0).getListPercorso();
        assertEquals(3, percorso.size());
        // ALFA departs at 08:01 instead of 08:00: 60 s late.
        assertEquals(60, percorso.get(0).getDeltaPartenza());
        // BETA is reached at 08:13 instead of 08:10, 180 s late; it is left at 08:14 instead of
        // 08:12, 120 s late.
        assertEquals(180, percorso.get(1).getDeltaArrivo());
        assertEquals(120, percorso.get(1).getDeltaPartenza());
        // GAMMA is reached at 08:30 instead of 08:25: 300 s late.
        assertEquals(300, percorso.get(2).getDeltaArrivo());
        ScenarioDiProva.esegui(finestra::close);
    }
}
