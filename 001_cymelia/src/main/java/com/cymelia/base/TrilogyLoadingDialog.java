/*
 * Builds a progress dialog that the user cannot close: a centred label above an indeterminate bar,
 * sized by pack and centred on the parent frame.
 */
package com.cymelia.base;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

/**
 * Dialog non modale mostrato mentre il Trilogy manager si avvia in background all'apertura dello
 * scenario. Non si chiude dall'utente: lo nasconde TrenoBase.trilogyDone.
 */
class TrilogyLoadingDialog extends JDialog {

    TrilogyLoadingDialog(Frame parent, ResourceBundle testi) {
        super(parent, testi.getString("RTCAutostart.titolo"), false);
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        JPanel pannello = new JPanel(new BorderLayout(0, 8));
        pannello.setBorder(BorderFactory.createEmptyBorder(12, 16, 12, 16));
        pannello.add(new JLabel(testi.getString("RTCAutostart.avvioInCorso"), SwingConstants.CENTER), BorderLayout.NORTH);
        JProgressBar barra = new JProgressBar();
        // The bar is indeterminate because nothing here measures progress.
        barra.setIndeterminate(true);
        // Only the width is fixed, at 260 pixels. The height stays the bar's own, and pack then
        // sizes the dialog around it.
        barra.setPreferredSize(new Dimension(260, barra.getPreferredSize().height));
        pannello.add(barra, BorderLayout.CENTER);
        setContentPane(pannello);
        pack();
        // Centering after pack uses the final size.
        setLocationRelativeTo(parent);
    }
}
