package com.cymelia.importazioni;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.IDatiTipoCodice;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Trieste Trasporti infrastructure import, through its window: the stops of a line's rows
 * become localities (code and name in the two code types, place from Gauss-Boaga coordinates),
 * joined by an arc where their progressive numbers follow each other.
 */
class ImportaInfrastrutturaTriesteTrasportiTest {

    private static ScenarioDiProva s;

    @BeforeAll
    static void apri() throws Exception {
        s = ScenarioDiProva.apri().datiComuni().chiudiMessaggi();
    }

    @AfterAll
    static void chiudi() throws Exception {
        s.chiudi();
    }

    @Test
    void theStopsOfTheLinesBecomeLocalitiesAndArcs() throws Exception {
        // The second code type, for the stop names; created and saved before the window that
        // offers it is built.
        IDatiTipoCodice nomi = s.io.getDatiComuni().getDatiTipiCodice().nuovoTipoCodice("Nomi", false);
        s.salva();
        File file = File.createTempFile("trieste", ".csv");
        // A new sequence (1) does not join its first stop to the last one before.
        Files.write(file.toPath(), List.of("x,x,x,L17,x,x,1,101,Piazza Oberdan,x,2424500,5055500",
                "x,x,x,L17,x,x,2,102,Stazione,x,2424800,5055900", "x,x,x,L17,x,x,3,103,Campo Marzio,x,2425200,5056300",
                "x,x,x,L17,x,x,1,103,Campo Marzio,x,2425200,5056300"));
        // Built on the event thread, as the engine's TDef test does for its window.
        ImportaInfrastrutturaTriesteTrasporti finestra = ScenarioDiProva.chiama(() -> new ImportaInfrastrutturaTriesteTrasporti(s.trenoBase));
        ScenarioDiProva.esegui(() -> {
            // The first combo takes the code type of the codes ("L17|102"), the second that of the
            // names ("L17|Stazione").
            List<JComboBox> combo = ScenarioDiProva.componenti(finestra.getContentPane(), JComboBox.class);
            combo.get(0).setSelectedItem(s.tipoCodice);
            combo.get(1).setSelectedItem(nomi);
        });
        SceltaFile.conFile(() -> ScenarioDiProva.clicca(finestra.getContentPane(), "Import"), file);
        // Two arcs are expected, 101-102 and 102-103; the hidden glass pane marks the end of the
        // work.
        ScenarioDiProva.aspetta(() -> s.io.getInfrastruttura().mapArchi().size() == 2 && !finestra.getGlassPane().isVisible());
        ScenarioDiProva.esegui(finestra::close);
        // What the import made saves.
        s.salva();

        // Keyed by locality code: the line and the stop code joined by "|".
        Map<String, Integer> codici = s.io.getInfrastruttura().getMapNomiLocalita(s.tipoCodice.getID());
        // Four rows but three localities: Campo Marzio comes twice with the same code 103.
        assertEquals(3, s.io.getInfrastruttura().mapLocalita().size());
        DatiLocalita stazione = s.io.getInfrastruttura().mapLocalita().get(codici.get("L17|102"));
        assertEquals("L17|Stazione", stazione.getDescrizione(nomi));
        // Trieste lies at about 45.65 N, 13.77 E.
        assertEquals(45.65, stazione.latitudine, 0.05);
        assertEquals(13.77, stazione.longitudine, 0.05);
        // An arc is named by its two locality codes joined by " - ".
        assertNotNull(s.io.getInfrastruttura().getMapNomiArchi(s.tipoCodice.getID()).get("L17|101 - L17|102"));
        assertTrue(s.io.getInfrastruttura().getMapNomiArchi(s.tipoCodice.getID()).containsKey("L17|102 - L17|103"));
    }
}
