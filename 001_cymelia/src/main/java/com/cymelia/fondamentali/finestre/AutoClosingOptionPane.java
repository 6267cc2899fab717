package com.cymelia.fondamentali.finestre;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Information message that closes by itself after a few seconds, or at a click, without waiting
 * for an answer: show() returns at once.
 */
public class AutoClosingOptionPane {

    /** Time the message stays on screen, in milliseconds. */
    static final int DURATA = 2000;

    private final Component parentComponent;
    private final String messaggio;
    private final String titolo;

    public AutoClosingOptionPane(Component parentComponent, String messaggio, String titolo) {
        this.parentComponent = parentComponent;
        this.messaggio = messaggio;
        this.titolo = titolo;
    }

    public void show() {
        if (!SwingUtilities.isEventDispatchThread()) {
            // Sent to the event thread, where Swing components must be built; the caller returns
            // before the message shows.
            SwingUtilities.invokeLater(this::show);
            return;
        }
        // An empty options array leaves the pane with no buttons, so a click or the timer closes
        // it.
        JOptionPane pane = new JOptionPane(messaggio, JOptionPane.INFORMATION_MESSAGE, JOptionPane.DEFAULT_OPTION, null, new Object[0]);
        JDialog dialog = pane.createDialog(parentComponent, titolo);
        // Non-modal, so setVisible returns at once and the timer can fire.
        dialog.setModal(false);
        pane.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // If the timer has already closed the dialog, disposing it again does nothing
                // more.
                dialog.dispose();
            }
        });
        Timer timer = new Timer(DURATA, e -> dialog.dispose());
        // Fires only once, DURATA milliseconds after start.
        timer.setRepeats(false);
        timer.start();
        dialog.setVisible(true);
    }
}
