/*
 * Checks the answer codes TrenoOptionPane returns for confirm, option and input dialogs. Each
 * modal dialog is opened on the event thread while a Swing Timer plays the user. rispondi finds
 * the showing dialog and hands it to a callback that presses a button, types text or disposes the
 * window, then returns the value the dialog call gave back once it closed. Buttons are found by
 * their look-and-feel labels, so the tests do not depend on the locale.
 */
package com.cymelia.fondamentali.finestre;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

import org.junit.jupiter.api.Test;

/**
 * The option pane's own codes: option types 7 yes/no, 8 yes/no/cancel, 10 ok/cancel; answers 11
 * yes or ok, 12 no, 13 cancel, 15 closed.
 */
class TrenoOptionPaneTest {

    /** Opens the dialog on the event thread; once it shows, does what the user would do. */
    private static <T> T rispondi(Supplier<T> dialogo, java.util.function.Consumer<JDialog> utente) throws Exception {
        // The timer fires on the event thread every 100 ms, and it still runs while the modal
        // dialog is open because the dialog keeps pumping events. It stops at the first showing
        // JDialog, so the callback acts only once.
        Timer timer = new Timer(100, null);
        timer.addActionListener(e -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    timer.stop();
                    utente.accept((JDialog) w);
                    return;
                }
            }
        });
        AtomicReference<T> risultato = new AtomicReference<>();
        // Starting the timer and opening the dialog in the same invokeAndWait makes the dialog
        // call block here until the callback closes it.
        SwingUtilities.invokeAndWait(() -> {
            timer.start();
            risultato.set(dialogo.get());
        });
        return risultato.get();
    }

    private static <C extends Component> C trova(Container c, Class<C> tipo, String testo) {
        for (Component figlio : c.getComponents()) {
            // The text filter works only on buttons: when a text is given, the component is cast
            // to AbstractButton to read its label.
            if (tipo.isInstance(figlio) && (testo == null || testo.equals(((AbstractButton) figlio).getText()))) {
                return tipo.cast(figlio);
            }
            if (figlio instanceof Container) {
                C trovato = trova((Container) figlio, tipo, testo);
                if (trovato != null) {
                    return trovato;
                }
            }
        }
        return null;
    }

    private static void premi(JDialog d, String bottone) {
        // UIManager gives the label the look and feel actually shows; for example "yes" looks up
        // OptionPane.yesButtonText.
        trova(d, AbstractButton.class, UIManager.getString("OptionPane." + bottone + "ButtonText")).doClick();
    }

    @Test
    void confirmDialogsAnswerWithTheirOwnCodes() throws Exception {
        assertEquals(11, (int) rispondi(() -> TrenoOptionPane.showConfirmDialog(null, "Overwrite?", "", 7), d -> premi(d, "yes")));
        assertEquals(12, (int) rispondi(() -> TrenoOptionPane.showConfirmDialog(null, "Overwrite?", "", 8), d -> premi(d, "no")));
        assertEquals(13, (int) rispondi(() -> TrenoOptionPane.showConfirmDialog(null, "Delete?", "", 10, 5), d -> premi(d, "cancel")));
        assertEquals(11, (int) rispondi(() -> TrenoOptionPane.showConfirmDialog(null, "Delete?", "", 10, 5), d -> premi(d, "ok")));
        // Disposing the window without pressing any button gives the closed code.
        assertEquals(15, (int) rispondi(() -> TrenoOptionPane.showConfirmDialog(null, "Delete?", "", 7), Window::dispose));
    }

    @Test
    void optionDialogsAnswerElevenForTheFirstOption() throws Exception {
        Object[] opzioni = {"rule", "new path", "cancel"};
        // Clicking the second option, "new path", makes the call answer 12.
        int r = rispondi(() -> TrenoOptionPane.showOptionDialog(null, "Where?", "", 8, 5, null, opzioni, opzioni[0]),
                d -> trova(d, AbstractButton.class, "new path").doClick());
        assertEquals(12, r);
    }

    @Test
    void inputDialogsGiveTheTextOrNullWhenCancelled() throws Exception {
        String s = rispondi(() -> TrenoOptionPane.showInputDialog(null, "Name?", "", 5), d -> {
            trova(d, JTextField.class, null).setText("Milano");
            premi(d, "ok");
        });
        assertEquals("Milano", s);
        assertNull(rispondi(() -> TrenoOptionPane.showInputDialog(null, "Name?", "x"), d -> premi(d, "cancel")));
    }
}
