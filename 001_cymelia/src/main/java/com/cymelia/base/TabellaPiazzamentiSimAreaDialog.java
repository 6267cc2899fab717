/*
 * Builds a dialog for picking one simulation area from a combo box, with an extra entry for all
 * stations supplied by the combo model. The OK button clears the cancel flag and disposes the
 * window; Annulla or closing the window only disposes it. After a modal show the caller checks
 * wasCanceled first, then reads getSimArea.
 */
package com.cymelia.base;

import com.cymelia.fondamentali.comboBoxModels.AreaSimulazioneComboBoxModel;
import com.cymelia.ot.AreaSimulazione;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/**
 * Chiede l'area di simulazione a cui limitare l'esportazione di tutti i piazzamenti. La prima voce
 * vale "tutte le stazioni" e da' un'area null.
 */
class TabellaPiazzamentiSimAreaDialog extends JDialog {

    private final AreaSimulazioneComboBoxModel model;
    /**
     * Starts true so that every way of closing except OK reads as cancelled.
     */
    private boolean annullato = true;

    TabellaPiazzamentiSimAreaDialog(Frame parent, boolean modal, TrenoBase tb) {
        super(parent, modal);
        setTitle(tb.testi.getString("TabellaPiazzamenti.areaSimulazioneTitolo"));
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        // The areas read through the connection become the choices, and the given text labels the
        // extra entry that stands for all stations.
        model = AreaSimulazioneComboBoxModel.creaNuovo(tb.con.leggiAreeSimulazione().values(), tb.testi.getString("TabellaPiazzamenti.tutteLeStazioni"));
        model.setDefaultItem();
        JComboBox<?> jComboBoxAree = new JComboBox<>(model);

        JPanel pannello = new JPanel(new BorderLayout(8, 8));
        pannello.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        pannello.add(new JLabel(tb.testi.getString("TabellaPiazzamenti.areaSimulazione")), BorderLayout.WEST);
        pannello.add(jComboBoxAree, BorderLayout.CENTER);

        JButton jButtonOK = new JButton(tb.testi.getString("Generic.OK"));
        jButtonOK.addActionListener(e -> {
            // The flag is set before dispose, so it is already false when a modal show returns to
            // the caller.
            annullato = false;
            dispose();
        });
        JButton jButtonAnnulla = new JButton(tb.testi.getString("Generic.Annulla"));
        jButtonAnnulla.addActionListener(e -> dispose());
        JPanel pannelloBottoni = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        pannelloBottoni.add(jButtonOK);
        pannelloBottoni.add(jButtonAnnulla);
        pannello.add(pannelloBottoni, BorderLayout.SOUTH);

        setContentPane(pannello);
        // pack comes first so that centering on the parent uses the final dialog size.
        pack();
        setLocationRelativeTo(parent);
    }

    boolean wasCanceled() {
        return annullato;
    }

    /**
     * L'area scelta, o null per tutte le stazioni.
     */
    AreaSimulazione getSimArea() {
        return model.getSelectedObject();
    }
}
