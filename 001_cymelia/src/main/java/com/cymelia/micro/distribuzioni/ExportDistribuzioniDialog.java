/*
 * Dialog that lets the user pick one or more export formats for the rows selected in the parent
 * Distribuzioni window. The constructor builds the widgets with placeholder texts, then loads the
 * localized texts and puts them in place, packs the dialog again and centres it on the parent.
 * Pressing export passes the same row indices to the parent's export method for each ticked
 * format, in a fixed order, and then closes the dialog. Cancel closes it without exporting.
 */
package com.cymelia.micro.distribuzioni;

import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.main.TrenoMain;

import java.awt.event.ActionEvent;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.LayoutStyle;

public class ExportDistribuzioniDialog extends JDialog {

    /**
     * Holds the localized texts. The export handler also reads it for its warning, so it must be
     * loaded before the dialog is used.
     */
    private ResourceBundle testi;
    private Distribuzioni parent;
    /**
     * Row indices chosen in the parent, stored as given and passed unchanged to every export call.
     */
    private int[] selRows;

    public ExportDistribuzioniDialog(Distribuzioni parent, boolean modal, int[] selRows) {
        super(parent, modal);
        this.parent = parent;
        this.selRows = selRows;
        initComponents();
        // If the bundle is missing, or its VersioneProgramma entry differs from the running
        // program version, the whole process exits before any text is applied.
        try {
            testi = ResourceBundle.getBundle("com.cymelia.micro.distribuzioni.testi",TrenoMain.lingua);
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
                System.exit(0);
            }}
        catch (MissingResourceException e){ System.exit(0); }
        setTitle(testi.getString("ExportDistribuzioni.titolo"));
        jLabelSelezionaTipoExport.setText(testi.getString("ExportDistribuzioni.selezionaTipoExport"));
        jCheckBoxExportTreno.setText(testi.getString("ExportDistribuzioni.exportTreno"));
        jCheckBoxExportOT.setText(testi.getString("ExportDistribuzioni.exportOT"));
        jCheckBoxExportR.setText(testi.getString("ExportDistribuzioni.exportR"));
        jButtonExport.setText(testi.getString("ExportDistribuzioni.esporta"));
        jButtonCancel.setText(testi.getString("ExportDistribuzioni.annulla"));
        // Packed again for the real texts, then centred over the parent with that size.
        pack();
        // The x coordinate is the parent's centre minus half the dialog's width: a parent at x 100
        // that is 800 wide, with a 200-wide dialog, gives 100 + 400 - 100 = 400.
        setLocation(parent.getLocation().x+parent.getWidth()/2-getWidth()/2,
                    parent.getLocation().y+parent.getHeight()/2-getHeight()/2);
    }

    /**
     * Creates the widgets with short placeholder labels that the constructor later overwrites, and
     * wires the two buttons. It lays out the label and the checkboxes in one left column above a
     * row holding the two buttons.
     */
    private void initComponents() {

        jCheckBoxExportOT = new JCheckBox();
        jCheckBoxExportR = new JCheckBox();
        jLabelSelezionaTipoExport = new JLabel();
        jButtonExport = new JButton();
        jButtonCancel = new JButton();
        jCheckBoxExportTreno = new JCheckBox();

        // Closing the window releases the dialog without running any export, just as cancel does.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        jCheckBoxExportOT.setText("ot");
        jCheckBoxExportR.setText("r");

        jLabelSelezionaTipoExport.setText("sel exp");

        jButtonExport.setText("exp");
        jButtonExport.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonExportActionPerformed(evt);
            }
        });

        jButtonCancel.setText("canc");
        jButtonCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonCancelActionPerformed(evt);
            }
        });

        jCheckBoxExportTreno.setText("t");

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Horizontally, the checkbox column is inset by 10 pixels, and the button row gets
        // stretchable gaps of at least 44 pixels on each side.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(10, 10, 10)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jCheckBoxExportOT)
                            .addComponent(jCheckBoxExportR)
                            .addComponent(jLabelSelezionaTipoExport)
                            .addComponent(jCheckBoxExportTreno)))
                    .addGroup(layout.createSequentialGroup()
                        .addContainerGap(44, Short.MAX_VALUE)
                        .addComponent(jButtonExport)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonCancel)))
                .addContainerGap(44, Short.MAX_VALUE))
        );
        // Vertically, the items stack from top to bottom with an 18-pixel gap before the buttons,
        // which share a baseline.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(10, 10, 10)
                .addComponent(jLabelSelezionaTipoExport)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jCheckBoxExportTreno)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jCheckBoxExportOT)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jCheckBoxExportR)
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonExport)
                    .addComponent(jButtonCancel))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        pack();
    }

    private void jButtonCancelActionPerformed(ActionEvent evt) {
       dispose();
    }

    /**
     * If no format is ticked, the user is warned and the dialog stays open. Otherwise the dialog
     * is hidden, each ticked export runs in the order Treno, OT, R with the same rows, and the
     * dialog is then disposed.
     */
    private void jButtonExportActionPerformed(ActionEvent evt) {
       
        if (!jCheckBoxExportTreno.isSelected() && !jCheckBoxExportOT.isSelected() &&
                !jCheckBoxExportR.isSelected()) {
                TrenoOptionPane.showMessageDialog(parent,
                        testi.getString("ExportDistribuzioni.nessunExportSelezionato"),
                        testi.getString("ExportDistribuzioni.errore"),
                        JOptionPane.WARNING_MESSAGE);
        } else {
            // Hidden first, so the dialog is not on screen while the exports run.
            setVisible(false);
            if (jCheckBoxExportTreno.isSelected()) {
                parent.esportaDistribuzioniTreno(selRows);
            }
            if (jCheckBoxExportOT.isSelected()) {
                parent.esportaDistribuzioniOT(selRows);
            }
            if (jCheckBoxExportR.isSelected()) {
                parent.esportaDistribuzioniR(selRows);
            }
            dispose();
        }

    }

    private JButton jButtonCancel;
    private JButton jButtonExport;
    private JCheckBox jCheckBoxExportOT;
    private JCheckBox jCheckBoxExportR;
    private JCheckBox jCheckBoxExportTreno;
    private JLabel jLabelSelezionaTipoExport;

}
