package com.cymelia.reticolare2;

import static com.cymelia.base.ScenarioDiProva.chiama;
import static com.cymelia.base.ScenarioDiProva.clicca;
import static com.cymelia.base.ScenarioDiProva.componente;
import static com.cymelia.base.ScenarioDiProva.esegui;
import static com.cymelia.base.ScenarioDiProva.ore;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.fondamentali.CheckBoxList;
import com.cymelia.importazioni.SceltaFile;

import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The grid timetable of the daily service, built as in the window: locations added with "Add
 * location" and a click on the grid, the service ticked in "Add service". The train group FA runs
 * hourly ALFA - BETA - GAMMA; FB runs every 45 minutes over the same stations.
 */
class ReticolareTest {

    private ScenarioDiProva s;
    private Reticolare r;
    private int fa;
    private int fb;

    @BeforeEach
    void apri() throws Exception {
        s = ScenarioDiProva.apri().datiComuni().linea("L1", 10000, "ALFA", "BETA", "GAMMA");
        s.collezione("Base");
        // FA starts at 08:00 and repeats every 3600 s (08:00, 09:00, 10:00); FB starts at 08:30
        // and repeats every 2700 s (08:30, 09:15, 10:00).
        fa = s.famiglia("FA", 1000, ore(8, 0), 3600, 3, "ALFA 00:00", "BETA 00:10 00:11", "GAMMA 00:20");
        fb = s.famiglia("FB", 2000, ore(8, 30), 2700, 3, "ALFA 00:00", "BETA 00:10 00:11", "GAMMA 00:20");
        r = chiama(() -> new Reticolare(s.trenoBase));
    }

    @AfterEach
    void chiudi() throws Exception {
        s.chiudi();
    }

    private void aggiungiLocalita(String nome) throws Exception {
        esegui(() -> {
            AggiungiLocalita dialogo = new AggiungiLocalita(r, s.tipoCodice.getID());
            // Only "OK" changes the grid; the false argument selects the location without
            // scrolling the list.
            componente(dialogo, JList.class, l -> true).setSelectedValue(nome, false);
            clicca(dialogo, "OK");
            // The next click on the grid places the location.
            r.layerReticolare.clickSinistro(new MouseEvent(r, MouseEvent.MOUSE_CLICKED, 0, 0, 100, 100, 1, false, MouseEvent.BUTTON1));
        });
    }

    /** The arcs drawn for the train group, each as its location of origin and of destination. */
    private Set<List<Integer>> archi(int idFamiglia) {
        Set<List<Integer>> archi = new HashSet<>();
        // A train group with no arcs gives an empty set instead of failing on a null list.
        for (Map<Integer, ArcoEsternoReticolare> corsa : r.layerReticolare.mapFamigliaArchiEsterni.getOrDefault(idFamiglia, List.of())) {
            for (ArcoEsternoReticolare a : corsa.values()) {
                // Each run adds its own arcs, but in a set a pair repeated by every run counts
                // once.
                archi.add(List.of(a.idLocalitaProvenienza, a.idLocalitaDestinazione));
            }
        }
        return archi;
    }

    @Test
    void aServiceIsDrawnBetweenTheLocationsOnTheGridAndALocationAddedBetweenSplitsItsArc() throws Exception {
        // The categories of the scenario are offered as filters from the start.
        assertNotNull(componente(r, CheckBoxList.class, l -> {
            for (int i = 0; i < l.getModel().getSize(); i++) {
                if ("REG".equals(l.getModel().getElementAt(i).getText())) {
                    return true;
                }
            }
            return false;
        }));

        aggiungiLocalita("ALFA");
        aggiungiLocalita("GAMMA");
        esegui(() -> {
            AggiungiServizio dialogo = new AggiungiServizio(r, s.tipoCodice.getID());
            CheckBoxList servizi = componente(dialogo, CheckBoxList.class, l -> true);
            for (int i = 0; i < servizi.getModel().getSize(); i++) {
                // Every entry is set, so "Giornaliero" ends up the only ticked service, whatever
                // was ticked before.
                servizi.getModel().getElementAt(i).setSelected("Giornaliero".equals(servizi.getModel().getElementAt(i).getText()));
            }
            clicca(dialogo, "OK");
        });

        assertEquals(Set.of(s.servizioGiornaliero()), r.getServiziAggiunti());
        assertEquals(Set.of(List.of(s.id("ALFA"), s.id("GAMMA"))), archi(fa));
        // A cadence that does not divide the hour has no place on a grid of the hour.
        assertTrue(archi(fb).isEmpty());

        // BETA lies between ALFA and GAMMA, so the single arc ALFA - GAMMA is replaced by the two
        // arcs through BETA.
        aggiungiLocalita("BETA");
        assertEquals(Set.of(List.of(s.id("ALFA"), s.id("BETA")), List.of(s.id("BETA"), s.id("GAMMA"))), archi(fa));
    }

    @Test
    void aPlainSaveAfterOpeningAnotherFileDoesNotWriteOverTheFileSavedBefore(@TempDir Path cartella) throws Exception {
        // The "Saved." message of "Save as" is closed as it shows.
        s.chiudiMessaggi();
        File primo = cartella.resolve("primo.ret").toFile();
        File secondo = cartella.resolve("secondo.ret").toFile();
        File terzo = cartella.resolve("terzo.ret").toFile();
        aggiungiLocalita("ALFA");
        // secondo holds only ALFA and primo holds ALFA and GAMMA, so the two files differ and an
        // overwrite of primo would show.
        SceltaFile.conFile(() -> clicca(r, "Save as..."), secondo);
        aggiungiLocalita("GAMMA");
        SceltaFile.conFile(() -> clicca(r, "Save as..."), primo);
        // An empty task run through esegui lets the work queued by the click finish before the
        // file is read.
        esegui(() -> { });
        String salvato = Files.readString(primo.toPath());

        SceltaFile.conFile(() -> clicca(r, "Open"), secondo);
        // Saving what was opened asks where to save it.
        SceltaFile.conFile(() -> clicca(r, "Save"), terzo);
        esegui(() -> { });

        // primo was the last file saved, yet it stays as it was after the plain save.
        assertEquals(salvato, Files.readString(primo.toPath()));
        assertTrue(terzo.exists());
    }
}
