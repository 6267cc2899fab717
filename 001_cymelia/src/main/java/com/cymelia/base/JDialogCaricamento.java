package com.cymelia.base;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Dialog di attesa con barra di avanzamento, aggiornata da un calcolo che gira in un altro thread.
 * L'uso tipico e' modale: il calcolo viene avviato, poi setVisible(true) blocca il chiamante
 * finche' il calcolo non chiama setVisible(false). Se il calcolo finisce prima che il dialog sia
 * mostrato, il dialog non viene piu' mostrato, cosi' il chiamante non resta bloccato.
 */
public class JDialogCaricamento extends JDialog {

    private final JProgressBar progresso;
    /**
     * Volatile because the calculation thread sets it and the event thread reads it when showing
     * the dialog.
     */
    private volatile boolean chiuso = false;

    /**
     * @param parent finestra proprietaria
     * @param modal true per un dialog modale
     * @param titolo titolo del dialog
     * @param messaggio testo mostrato sopra la barra; una stringa vuota non mostra testo
     */
    public JDialogCaricamento(Window parent, boolean modal, String titolo, String messaggio) {
        super(parent, titolo, modal ? ModalityType.APPLICATION_MODAL : ModalityType.MODELESS);
        // The user cannot close the dialog; only setVisible(false) hides it.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        JPanel pannello = new JPanel(new BorderLayout(0, 8));
        pannello.setBorder(BorderFactory.createEmptyBorder(12, 16, 12, 16));
        if (messaggio != null && !messaggio.isEmpty()) {
            pannello.add(new JLabel(messaggio, SwingConstants.CENTER), BorderLayout.NORTH);
        }
        progresso = new JProgressBar(0, 100);
        progresso.setStringPainted(true);
        progresso.setPreferredSize(new Dimension(300, progresso.getPreferredSize().height));
        pannello.add(progresso, BorderLayout.CENTER);
        setContentPane(pannello);
        pack();
        setLocationRelativeTo(parent);
    }

    /**
     * Valore massimo della barra; si puo' chiamare da qualsiasi thread.
     */
    public void setMassimoProgresso(int massimo) {
        inGrafica(() -> progresso.setMaximum(massimo));
    }

    /**
     * Avanzamento corrente; si puo' chiamare da qualsiasi thread.
     */
    public void setProgresso(int valore) {
        inGrafica(() -> progresso.setValue(valore));
    }

    @Override
    public void setVisible(boolean b) {
        if (b) {
            // If the calculation already closed the dialog, showing it is skipped, so a modal
            // setVisible(true) cannot block forever.
            if (!chiuso) {
                super.setVisible(true);
            }
        } else {
            // Set before hiding is queued, so a show that arrives later is skipped.
            chiuso = true;
            inGrafica(() -> super.setVisible(false));
        }
    }

    private static void inGrafica(Runnable r) {
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            // invokeLater does not wait, so callers return at once. Updates run on the event
            // thread in call order.
            SwingUtilities.invokeLater(r);
        }
    }
}
