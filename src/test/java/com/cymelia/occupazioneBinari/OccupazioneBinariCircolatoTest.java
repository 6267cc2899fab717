package com.cymelia.occupazioneBinari;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.motoreOrario.strutture.IDTreno;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The track history (Analysis > track history): Load opens the chosen station's window, which
 * draws the stay of each train on its track as it ran on the recorded days; a double click on
 * that drawing opens the details of those days.
 */
class OccupazioneBinariCircolatoTest {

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
    void theRecordedStayOfTheTrainOnItsTrackIsDrawnAndOpensItsDetails() throws Exception {
        IDTreno treno = s.treno("9901", "ALFA 08:00", "BETA 08:10 08:12", "GAMMA 08:25");
        // Only BETA gets a track, so BETA must be the only station the list offers.
        s.piazza(treno, s.id("BETA"), s.binario("BETA", "1", 1));
        s.blocca();
        // At BETA on 2024-01-02 and 2024-01-03.
        s.registraCircolato(treno, 2, 1, 60, 120);
        s.registraCircolato(treno, 2, 2, 120, 180);

        OccupazioneBinariCircolato finestra = ScenarioDiProva.chiama(() -> new OccupazioneBinariCircolato(s.trenoBase));
        OccupazioneBinariCircolatoPanel pannello = ScenarioDiProva.chiama(() -> {
            finestra.setVisible(true);
            // The station list holds the stations with tracks.
            JList<?> stazioni = ScenarioDiProva.componente(finestra.getContentPane(), JList.class,
                    l -> l.getModel().getSize() == 1 && "BETA".equals(l.getModel().getElementAt(0)));
            stazioni.setSelectedIndex(0);
            ScenarioDiProva.clicca(finestra, "Load");
            for (Window w : Window.getWindows()) {
                // Only a showing form counts, so a window left over from elsewhere in the run is
                // not picked.
                if (w instanceof OccupazioneBinariCircolatoForm && w.isShowing()) {
                    return ((OccupazioneBinariCircolatoForm) w).occupazioneBinariCircolatoPanel;
                }
            }
            return null;
        });
        assertNotNull(pannello, "no station window");

        // Only a stay drawn from the actual running answers a double click: look for it.
        DettagliOccupazioneBinariCircolato dettagli = ScenarioDiProva.chiama(() -> {
            // The panel is painted once into an off-screen image before the clicks, as on screen,
            // so the stays are drawn when the double clicks arrive.
            pannello.paint(new BufferedImage(pannello.getWidth(), pannello.getHeight(), BufferedImage.TYPE_INT_ARGB).getGraphics());
            for (int x = 0; x < pannello.getWidth(); x++) {
                for (int y = 0; y < pannello.getHeight(); y++) {
                    // Click count 2 is a double click. The panel is swept one column at a time,
                    // and the windows are checked after each column, so the sweep ends at the
                    // first stay that answers.
                    pannello.dispatchEvent(new MouseEvent(pannello, MouseEvent.MOUSE_CLICKED, 0, 0, x, y, 2, false, MouseEvent.BUTTON1));
                }
                for (Window w : Window.getWindows()) {
                    if (w instanceof DettagliOccupazioneBinariCircolatoChooser && w.isShowing()) {
                        // A stop is both the arrival and the departure of its stay: the list of
                        // the stays under the click comes first.
                        JList<?> stay = ScenarioDiProva.trova((DettagliOccupazioneBinariCircolatoChooser) w, JList.class);
                        assertEquals(1, stay.getModel().getSize());
                        assertEquals("9901 -> 9901", stay.getModel().getElementAt(0));
                        Rectangle r = stay.getCellBounds(0, 0);
                        // One click just inside the first cell picks that stay, which opens its
                        // details.
                        stay.dispatchEvent(new MouseEvent(stay, MouseEvent.MOUSE_CLICKED, 0, 0, r.x + 1, r.y + 1, 1, false, MouseEvent.BUTTON1));
                    }
                }
                for (Window w : Window.getWindows()) {
                    if (w instanceof DettagliOccupazioneBinariCircolato && w.isShowing()) {
                        return (DettagliOccupazioneBinariCircolato) w;
                    }
                }
            }
            return null;
        });
        // Null means no pixel of the whole panel opened the details.
        assertNotNull(dettagli, "no stay drawn from the actual running");
        assertTrue(dettagli.getTitle().contains("9901 -> 9901"), dettagli.getTitle());
        ScenarioDiProva.esegui(() -> {
            dettagli.dispose();
            // Both windows are closed because Window.getWindows lists every window in the JVM, and
            // a later test would find these.
            finestra.close();
        });
    }
}
