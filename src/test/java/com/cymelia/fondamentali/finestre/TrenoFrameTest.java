/*
 * Shows a TrenoFrame and drives its loading layer from the test thread, as a worker would, then
 * inspects the glass pane on the event thread. It checks the progress values, that the cancel
 * button reaches annullaTask, that the button hides when cancelling is turned off, and that the
 * layer is gone after sblocca.
 */
package com.cymelia.fondamentali.finestre;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JButton;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The loading state of a window: a layer over it with message, progress and cancel button.
 */
class TrenoFrameTest {

    /**
     * Depth-first search of the component tree; returns the first component of the given type in
     * child order, or null when there is none.
     */
    private static <C extends Component> C trova(Container c, Class<C> tipo) {
        for (Component figlio : c.getComponents()) {
            if (tipo.isInstance(figlio)) {
                return tipo.cast(figlio);
            }
            if (figlio instanceof Container) {
                C trovato = trova((Container) figlio, tipo);
                if (trovato != null) {
                    return trovato;
                }
            }
        }
        return null;
    }

    @Test
    void theLoadingLayerReportsProgressAndItsCancelButtonCancelsTheTask() throws Exception {
        AtomicInteger annullamenti = new AtomicInteger();
        TrenoFrame[] f = new TrenoFrame[1];
        SwingUtilities.invokeAndWait(() -> {
            // The anonymous subclass counts calls to annullaTask, so the test can see the cancel
            // button reach it.
            f[0] = new TrenoFrame() {
                @Override
                public void annullaTask() {
                    annullamenti.incrementAndGet();
                }
            };
            f[0].setSize(400, 300);
            f[0].setVisible(true);
        });
        // From a worker thread, as the import tasks do.
        f[0].setInCaricamento("Importing...");
        f[0].setProgressoMassimo(200);
        f[0].setProgresso(50);
        // Reading inside invokeAndWait keeps Swing access on the event thread, and it runs after
        // any updates the setters queued there.
        SwingUtilities.invokeAndWait(() -> {
            assertTrue(f[0].getGlassPane().isVisible());
            Container layer = (Container) f[0].getGlassPane();
            JProgressBar barra = trova(layer, JProgressBar.class);
            assertEquals(200, barra.getMaximum());
            assertEquals(50, barra.getValue());
            trova(layer, JButton.class).doClick();
        });
        // doClick runs the button's listeners before it returns, so the count is already 1 here.
        assertEquals(1, annullamenti.get());

        f[0].setAnnullabile(false);
        SwingUtilities.invokeAndWait(() -> assertFalse(trova((Container) f[0].getGlassPane(), JButton.class).isVisible()));

        f[0].sblocca();
        SwingUtilities.invokeAndWait(() -> {
            assertFalse(f[0].getGlassPane().isVisible());
            f[0].dispose();
        });
    }
}
