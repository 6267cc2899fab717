package com.cymelia.fondamentali.finestre;

import com.cymelia.main.TrenoMain;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Small undecorated "please wait" dialog with a running progress bar, shown while a task works.
 * The usual use is modal: the task is started, then setVisible(true) blocks the caller until the
 * task hides the dialog with setVisible(false), dispose() or close().
 * <p>
 * The task may end before the dialog is shown: once hidden, the dialog never shows again, so the
 * caller of setVisible(true) is never left waiting. Hiding from another thread is passed to the
 * event thread.
 */
public class DialogCaricamento extends JDialog {

    /**
     * Volatile because the task's thread sets it and the event thread reads it before showing.
     */
    private volatile boolean chiuso = false;

    public DialogCaricamento(Window parent, boolean modal) {
        // When modal, it blocks input to the whole application until hidden, not only to the
        // parent.
        super(parent, modal ? ModalityType.APPLICATION_MODAL : ModalityType.MODELESS);
        setUndecorated(true);
        // The user cannot close it; only the task hides it.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        ResourceBundle testi = ResourceBundle.getBundle("com.cymelia.fondamentali.testi", TrenoMain.lingua);
        JPanel pannello = new JPanel(new BorderLayout(0, 8));
        pannello.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(), BorderFactory.createEmptyBorder(12, 16, 12, 16)));
        pannello.add(new JLabel(testi.getString("DialogCaricamento.attendere"), SwingConstants.CENTER), BorderLayout.NORTH);
        JProgressBar barra = new JProgressBar();
        barra.setIndeterminate(true);
        barra.setPreferredSize(new Dimension(220, barra.getPreferredSize().height));
        pannello.add(barra, BorderLayout.CENTER);
        setContentPane(pannello);
        pack();
        setLocationRelativeTo(parent);
    }

    @Override
    public void setVisible(boolean b) {
        if (b) {
            // Once hidden or disposed it never shows again, so a modal setVisible(true) called
            // after the task ended does not block forever.
            if (!chiuso) {
                super.setVisible(true);
            }
        } else {
            // Set before the hide is posted, so a setVisible(true) that runs in between already
            // sees it.
            chiuso = true;
            if (SwingUtilities.isEventDispatchThread()) {
                super.setVisible(false);
            } else {
                // Swing must hide it on the event thread; the flag above already takes effect at
                // once.
                SwingUtilities.invokeLater(() -> super.setVisible(false));
            }
        }
    }

    @Override
    public void dispose() {
        chiuso = true;
        if (SwingUtilities.isEventDispatchThread()) {
            super.dispose();
        } else {
            // Calls the superclass dispose, not this override, so the work is not posted a second
            // time.
            SwingUtilities.invokeLater(super::dispose);
        }
    }

    /**
     * Hides and releases the dialog; the task calls it when it ends, from any thread.
     */
    public void close() {
        dispose();
    }
}
