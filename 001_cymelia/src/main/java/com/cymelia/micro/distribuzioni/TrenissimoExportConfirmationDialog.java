/*
 * Asks the user whether to export to Trenissimo everything, everything except a part, or nothing.
 * While the dialog exists, the parent window is in an indeterminate loading state that cannot be
 * cancelled. Every way out calls parent.sblocca() first. The two export buttons then call
 * completeExport with false or true, while the third button and closing the window only release
 * the parent and dispose. The constructor loads localized texts and ends the program if they are
 * missing or belong to another program version.
 */
package com.cymelia.micro.distribuzioni;

import com.cymelia.main.TrenoMain;

import java.awt.event.WindowEvent;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.LayoutStyle;

public class TrenissimoExportConfirmationDialog extends javax.swing.JDialog {

    /**
     * The window that is put on hold at construction and released by every exit path.
     */
    private Distribuzioni parent;

    /**
     * Dialogo di conferma dell'esportazione verso Trenissimo
     */
    public TrenissimoExportConfirmationDialog(Distribuzioni parent, boolean showExportAllExcept) {
        this.parent = parent;
        ResourceBundle testi = null;
        try {
            // Riferimento alle stringhe specifiche per la lingua
            testi = ResourceBundle.getBundle("com.cymelia.micro.distribuzioni.testi", TrenoMain.lingua);
            // System.exit ends the whole program, not just this dialog, when the text bundle's
            // version key differs from the running program version.
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
                System.exit(0);
            }
        } catch (MissingResourceException e) {
            // Also ends the program when the bundle or the version key cannot be found, so testi
            // is never null below.
            System.exit(0);
        }

        // Puts the parent into a waiting state that stays until one of the buttons or the window
        // close calls sblocca.
        parent.setInCaricamento(testi.getString("TrenissimoExportConfirmationDialog.inAttesa"));
        parent.setIndeterminate(true);
        parent.setAnnullabile(false);

        // Componenti grafiche
        initComponents();

        // Titolo e testi
        setTitle(testi.getString("TrenissimoExportConfirmationDialog.titolo"));
        jLabelMessage.setText(testi.getString("TrenissimoExportConfirmationDialog.messaggio"));
        jButtonExportAll.setText(testi.getString("TrenissimoExportConfirmationDialog.exportAll"));
        jButtonExportAllExcept.setText(testi.getString("TrenissimoExportConfirmationDialog.exportAllExcept"));
        jButtonDontExport.setText(testi.getString("TrenissimoExportConfirmationDialog.dontExport"));

        // When the flag is false, this button is hidden, so completeExport(true) cannot be reached
        // from this dialog.
        jButtonExportAllExcept.setVisible(showExportAllExcept);

        setLocationRelativeTo(parent);
        pack();
    }

    /** 
     * This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
	private void initComponents() {//GEN-BEGIN:initComponents
        // The texts set in this method are placeholders that the constructor replaces with
        // localized strings.
        jButtonExportAll = new javax.swing.JButton();
        jButtonExportAllExcept = new javax.swing.JButton();
        jLabelMessage = new javax.swing.JLabel();
        jButtonDontExport = new javax.swing.JButton();

        // DISPOSE_ON_CLOSE plus the windowClosing listener means that closing the window releases
        // the parent before disposing, like the third button.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(false);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jButtonExportAll.setText("exp all");
        jButtonExportAll.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonExportAllActionPerformed(evt);
            }
        });

        jButtonExportAllExcept.setText("exp all but");
        jButtonExportAllExcept.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonExportAllExceptActionPerformed(evt);
            }
        });

        jLabelMessage.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabelMessage.setText("msg");

        jButtonDontExport.setText("dont");
        jButtonDontExport.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonDontExportActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The three buttons sit in one row below the message; the gaps between them can grow, so
        // the buttons spread across the dialog's width.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(10, 10, 10)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLabelMessage, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jButtonExportAll)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 115, Short.MAX_VALUE)
                        .addComponent(jButtonExportAllExcept)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 115, Short.MAX_VALUE)
                        .addComponent(jButtonDontExport)))
                .addGap(10, 10, 10))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(10, 10, 10)
                .addComponent(jLabelMessage)
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonExportAll)
                    .addComponent(jButtonExportAllExcept)
                    .addComponent(jButtonDontExport))
                .addGap(10, 10, 10))
        );

        pack();
    }//GEN-END:initComponents

    private void formWindowClosing(WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
        parent.sblocca();
        dispose();
    }//GEN-LAST:event_formWindowClosing

    private void jButtonExportAllActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonExportAllActionPerformed
        parent.sblocca();
        // The dialog is hidden before completeExport runs and disposed only after it returns.
        setVisible(false);
        parent.completeExport(false);
        dispose();
    }//GEN-LAST:event_jButtonExportAllActionPerformed

    private void jButtonExportAllExceptActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonExportAllExceptActionPerformed
        parent.sblocca();
        setVisible(false);
        // Passes true, which differs from the export-all button only in this argument.
        parent.completeExport(true);
        dispose();
    }//GEN-LAST:event_jButtonExportAllExceptActionPerformed

    private void jButtonDontExportActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonDontExportActionPerformed
        // Reuses the close handler, which does not use its event argument, so passing null is
        // enough.
        formWindowClosing(null);
    }//GEN-LAST:event_jButtonDontExportActionPerformed

    // Variables declaration//GEN-BEGIN:variables
    private javax.swing.JButton jButtonDontExport;
    private javax.swing.JButton jButtonExportAll;
    private javax.swing.JButton jButtonExportAllExcept;
    private javax.swing.JLabel jLabelMessage;
    // End of variables declaration//GEN-END:variables
}
