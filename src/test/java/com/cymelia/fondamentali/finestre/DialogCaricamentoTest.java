/*
 * Checks that a modal DialogCaricamento, built on the event thread, gives control back whether its
 * work ends before or after it shows. Each test makes the dialog visible inside invokeAndWait, so
 * a dialog left open would block that call. assertTimeoutPreemptively turns such a block into a
 * failure after five seconds instead of a hang.
 */
package com.cymelia.fondamentali.finestre;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class DialogCaricamentoTest {

    @Test
    void aTaskEndingBeforeTheDialogShowsNeverLeavesTheCallerWaiting() throws Exception {
        // A one-slot array lets the event-thread lambda and the worker thread share the dialog.
        DialogCaricamento[] dc = new DialogCaricamento[1];
        SwingUtilities.invokeAndWait(() -> dc[0] = new DialogCaricamento(null, true));
        // The loading thread ends at once, as InterfacciaOrarioFactory's may.
        Thread t = new Thread(() -> dc[0].close());
        t.start();
        // join makes close finish before setVisible(true) is called.
        t.join();
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> SwingUtilities.invokeAndWait(() -> dc[0].setVisible(true)));
        assertFalse(dc[0].isVisible());
    }

    @Test
    void theTaskHidesTheModalDialogFromItsThread() throws Exception {
        DialogCaricamento[] dc = new DialogCaricamento[1];
        SwingUtilities.invokeAndWait(() -> dc[0] = new DialogCaricamento(null, true));
        Thread lavoro = new Thread(() -> {
            try {
                // The pause gives the modal dialog time to show before the worker hides it from
                // outside the event thread.
                Thread.sleep(300);
            } catch (InterruptedException e) {
            }
            dc[0].setVisible(false);
        });
        lavoro.start();
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> SwingUtilities.invokeAndWait(() -> dc[0].setVisible(true)));
        assertFalse(dc[0].isVisible());
    }
}
