package com.cymelia.scenari;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Dialog di avanzamento del confronto tra le reti. Il confronto (ThreadConfronto) aggiorna la barra
 * e, finito, chiama operazioneConclusa: il dialog si chiude e si apre la vista grafica delle
 * differenze. "Annulla" interrompe il confronto.
 */
class JDialogConfrontoReti extends JDialog {

    /**
     * Barra di avanzamento, aggiornata direttamente dal confronto.
     */
    final JProgressBar progresso = new JProgressBar();
    private final ConfrontoReti confrontoReti;

    JDialogConfrontoReti(Frame parent, boolean modal, ConfrontoReti confrontoReti) {
        super(parent, modal);
        this.confrontoReti = confrontoReti;
        setTitle(confrontoReti.testi.getString("ConfrontaScenari.titolo"));
        // The window's close button must go through annulla, so that closing it also stops the
        // comparison rather than only hiding the dialog.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                annulla();
            }
        });
        JPanel pannello = new JPanel(new BorderLayout(0, 8));
        pannello.setBorder(BorderFactory.createEmptyBorder(12, 16, 12, 16));
        pannello.add(new JLabel(confrontoReti.testi.getString("ConfrontaScenari.confrontoInCorso"), SwingConstants.CENTER), BorderLayout.NORTH);
        progresso.setStringPainted(true);
        // The width is fixed at 320 and the bar keeps its own preferred height.
        progresso.setPreferredSize(new Dimension(320, progresso.getPreferredSize().height));
        pannello.add(progresso, BorderLayout.CENTER);
        JButton jButtonAnnulla = new JButton(confrontoReti.testi.getString("Generic.Annulla"));
        jButtonAnnulla.addActionListener(e -> annulla());
        JPanel pannelloBottoni = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        pannelloBottoni.add(jButtonAnnulla);
        pannello.add(pannelloBottoni, BorderLayout.SOUTH);
        setContentPane(pannello);
        pack();
        setLocationRelativeTo(parent);
    }

    private void annulla() {
        confrontoReti.annullaConfronto();
        // The dialog closes straight away, without waiting for the comparison thread to end.
        chiudi();
    }

    void chiudi() {
        setVisible(false);
        dispose();
    }

    /**
     * Chiamato dal thread del confronto quando e' finito: nel thread della grafica chiude il dialog
     * e apre la vista grafica delle differenze.
     */
    void operazioneConclusa() {
        // This is called from the comparison thread, so Swing components are touched only inside
        // invokeLater, on the event dispatch thread.
        SwingUtilities.invokeLater(() -> {
            chiudi();
            new ConfrontoRetiGrafico(confrontoReti).setVisible(true);
        });
    }
}
