/*
 * Shows a small dialog where the user picks one or more of three export kinds (Treno, OT, R) for
 * the rows selected in a Distribuzioni window, then calls the matching export method on that
 * parent for each kind ticked. The constructor builds the components, loads the localized texts,
 * restores the three checkbox states from the map that tb keeps under "ExportDistribuzioniDialog",
 * and replaces the placeholder labels with translated ones. The window-closing handler writes the
 * checkbox states back into that same map. The Export and Cancel buttons close the dialog through
 * dispose().
 */
package com.cymelia.ot.distribuzioni.ot;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.main.TrenoMain;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.LayoutStyle;

/**
 * Dialog per opzioni export distribuzioni
 * 
 */
@SuppressWarnings("serial")
public class ExportDistribuzioniDialog extends javax.swing.JDialog {
	/**
	 * Supplies the saved-values map, which the constructor reads and formWindowClosing updates.
	 */
	private TrenoBase tb;
	private ResourceBundle testi;
	private Distribuzioni parent;
	/**
	 * Row indices passed unchanged to every export method of the parent; the dialog itself never
	 * reads them.
	 */
	private int[] selRows;
	
	/** Creates new form ExportDistribuzioniDialog */
	public ExportDistribuzioniDialog(TrenoBase tb, Distribuzioni parent, boolean modal, int[] selRows) {
		// The parent becomes the dialog's owner, and modal decides whether setVisible blocks the
		// caller.
		super(parent, modal);
		this.tb = tb;
		this.parent = parent;
		this.selRows = selRows;
		// The components must exist before the saved states and translated texts are applied to
		// them below.
		initComponents();
		
		try {
			testi = ResourceBundle.getBundle("com.cymelia.ot.distribuzioni.ot.testi", TrenoMain.lingua);
			// A bundle whose VersioneProgramma differs from the running version, or a missing
			// bundle or key, ends the whole application instead of showing the dialog.
			if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
				System.exit(0);
			}
		} catch (MissingResourceException e) {
			System.exit(0);
		}
		
		// The map is updated in place on closing, so the restored states last only as long as tb
		// keeps this instance.
		@SuppressWarnings("unchecked")
		Map<String,Object> valoriSalvati = tb.getValoriSalvati("ExportDistribuzioniDialog");
		
		// With no map, the checkboxes keep the unselected state they get from initComponents.
		if (valoriSalvati != null) {
			try {
				// getOrDefault gives false for a key not stored yet; a non-Boolean value throws
				// ClassCastException, which is caught below and leaves that checkbox and the ones
				// after it unchanged.
				jCheckBoxExportTreno.setSelected((Boolean)valoriSalvati.getOrDefault("Treno", false));
				jCheckBoxExportOT.setSelected((Boolean)valoriSalvati.getOrDefault("OT", false));
				jCheckBoxExportR.setSelected((Boolean)valoriSalvati.getOrDefault("R", false));
			} catch (Exception e) {
				//possibile solo se il valore è in formato errato
			}
		}
		
		// Traduco
		setTitle(testi.getString("ExportDistribuzioni.titolo"));
		jLabelSelezionaTipoExport.setText(testi.getString("ExportDistribuzioni.selezionaTipoExport"));
		jCheckBoxExportTreno.setText(testi.getString("ExportDistribuzioni.exportTreno"));
		jCheckBoxExportOT.setText(testi.getString("ExportDistribuzioni.exportOT"));
		jCheckBoxExportR.setText(testi.getString("ExportDistribuzioni.exportR"));
		jButtonExport.setText(testi.getString("ExportDistribuzioni.esporta"));
		jButtonCancel.setText(testi.getString("ExportDistribuzioni.annulla"));
		// Packed again for the real texts, then centred over the parent with that size.
		pack();
		// Centres the dialog over the parent: a parent at x=100 and 800 wide, with a dialog 200
		// wide, gives x = 100 + 400 - 100 = 400.
		setLocation(parent.getLocation().x + parent.getWidth()/2-getWidth()/2, parent.getLocation().y + parent.getHeight()/2-getHeight()/2);
	}
	
	// <editor-fold defaultstate="collapsed" desc=" Generated Code ">//GEN-BEGIN:initComponents
    private void initComponents() {
        jCheckBoxExportOT = new JCheckBox();
        jCheckBoxExportR = new JCheckBox();
        jLabelSelezionaTipoExport = new JLabel();
        jButtonExport = new JButton();
        jButtonCancel = new JButton();
        jCheckBoxExportTreno = new JCheckBox();

        // Swing runs the windowClosing listeners before disposing, so formWindowClosing still
        // reads the final checkbox states.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        // These placeholder texts are replaced by translated ones in the constructor.
        jCheckBoxExportOT.setText("ot");

        jCheckBoxExportR.setText("r");

        jLabelSelezionaTipoExport.setText("sel exp");

        jButtonExport.setText("exp");
        jButtonExport.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonExportActionPerformed(evt);
            }
        });

        jButtonCancel.setText("canc");
        jButtonCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonCancelActionPerformed(evt);
            }
        });

        jCheckBoxExportTreno.setText("t");

        // The label sits at the top, the Treno, OT and R checkboxes are stacked below it, and the
        // two buttons share a baseline at the bottom between flexible gaps.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(10, 10, 10)
                        .addComponent(jLabelSelezionaTipoExport)
                        .addGap(1, 1, 1))
                    .addGroup(layout.createSequentialGroup()
                        .addContainerGap(44, Short.MAX_VALUE)
                        .addComponent(jButtonExport)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonCancel)))
                .addContainerGap(44, Short.MAX_VALUE))
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jCheckBoxExportOT)
                    .addComponent(jCheckBoxExportR)
                    .addComponent(jCheckBoxExportTreno))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(10, 10, 10)
                .addComponent(jLabelSelezionaTipoExport)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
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

        // This first pack sizes the dialog for the placeholder texts; the constructor packs again
        // after translating.
        pack();
    }// </editor-fold>//GEN-END:initComponents
	
	private void jButtonCancelActionPerformed(java.awt.event.ActionEvent evt) { //GEN-FIRST:event_jButtonCancelActionPerformed
		// dispose() does not fire windowClosing, so cancelling leaves the saved checkbox states as
		// they were.
		dispose();
	}//GEN-LAST:event_jButtonCancelActionPerformed
	
	private void jButtonExportActionPerformed(java.awt.event.ActionEvent evt) { //GEN-FIRST:event_jButtonExportActionPerformed
		// With nothing ticked, the warning appears over the parent and the dialog stays open so
		// the user can choose again.
		if (!jCheckBoxExportTreno.isSelected() && !jCheckBoxExportOT.isSelected() && !jCheckBoxExportR.isSelected()) {
			TrenoOptionPane.showMessageDialog(parent, testi.getString("ExportDistribuzioni.nessunExportSelezionato"), testi.getString("ExportDistribuzioni.errore"), JOptionPane.WARNING_MESSAGE);
			return;
		}
		
		// The exports run in the fixed order Treno, OT, R, all on the same rows; ticking OT and R,
		// for example, gives two exports.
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
	}//GEN-LAST:event_jButtonExportActionPerformed
	
	private void formWindowClosing(java.awt.event.WindowEvent evt) { //GEN-FIRST:event_formWindowClosing
		@SuppressWarnings("unchecked")
		Map<String,Object> valoriSalvati = tb.getValoriSalvati("ExportDistribuzioniDialog");
		if (valoriSalvati != null) {
			try {
				// The keys must match the ones the constructor reads; any exception from put is
				// ignored, so a failed save never blocks closing.
				valoriSalvati.put("Treno", jCheckBoxExportTreno.isSelected());
				valoriSalvati.put("OT", jCheckBoxExportOT.isSelected());
				valoriSalvati.put("R", jCheckBoxExportR.isSelected());
			} catch (Exception e) {
			}
		}
	}//GEN-LAST:event_formWindowClosing
	
	// Variables declaration - do not modify//GEN-BEGIN:variables
	private JButton jButtonCancel;
	private JButton jButtonExport;
	private JCheckBox jCheckBoxExportOT;
	private JCheckBox jCheckBoxExportR;
	private JCheckBox jCheckBoxExportTreno;
	private JLabel jLabelSelezionaTipoExport;
	// End of variables declaration//GEN-END:variables
	
}
