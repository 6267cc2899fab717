/*
 * Shows a preview window with two sortable tables, groups above and trains below, both reading the
 * same MultipleRunningTimeData, and lets the user apply the computed minimum running times to the
 * selected rows. The full constructor checks the text bundle version, builds the generated layout,
 * then replaces the placeholder table models with the two preview models, each with its own row
 * sorter and renderer. Either button collects the selected rows, maps them back to model rows, and
 * hands trains and then groups to MultipleMinRunningTimeEditor; the two buttons differ only in the
 * editOrario flag. Closing, whether by the window or after a successful apply, saves the frame
 * settings, closes the parent calculator and disposes this window.
 */
package com.cymelia.micro;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.motoreOrario.strutture.VincoloOrarioException;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

public class MinRunningTimePreviewerFrame extends TrenoFrame {

	/**
	 * Text bundle loaded by the full constructor; it supplies every label and message shown here.
	 */
	private ResourceBundle testi;
	/**
	 * Calculator window that is closed together with this one in formWindowClosing.
	 */
	private MultipleMicroRTCalculatorFrame parent;
	private InterfacciaOrario interfacciaOrario;
	private TrenoBase trenoBase;
	/**
	 * Shared data source for both table models and for the editor built in applica.
	 */
	private MultipleRunningTimeData mrtd;
	/**
	 * Kept so that selected view rows can be turned back into train ids.
	 */
	private MinRunningTimePreviewerTrainsTableModel tableModelTreni;
	private MinRunningTimePreviewerGroupsTableModel tableModelGruppi;

	/**
	 * Builds only the generated layout and keeps the placeholder tables; testi, parent, trenoBase,
	 * mrtd and both models stay null, and closing and both buttons read these fields.
	 */
	public MinRunningTimePreviewerFrame() {
		initComponents();
	}

	public MinRunningTimePreviewerFrame(MultipleMicroRTCalculatorFrame parent,
			InterfacciaOrario interfacciaOrario, TrenoBase trenoBase,
			MultipleRunningTimeData mrtd, MultipleRTCalculator mrtc) {
		// If the bundle is missing, or its VersioneProgramma differs from the running program's,
		// the whole JVM ends with status 0 instead of an exception being thrown.
		try {
			testi = ResourceBundle.getBundle("com.cymelia.micro.testi",
					TrenoMain.lingua);
			if (!testi.getString("VersioneProgramma").equals(
					TrenoMain.versioneProgramma)) {
				System.exit(0);
			}
		} catch (MissingResourceException e) {
			System.exit(0);
		}
		this.parent = parent;
		this.interfacciaOrario = interfacciaOrario;
		this.trenoBase = trenoBase;
		this.mrtd = mrtd;
		// Must run before the model setup below, because it creates the JTable objects; it also
		// installs placeholder models that the next lines replace.
		initComponents();
		setTitle(testi.getString("MinRunningTimePreviewerFrame.title"));
		// Train table initialization
		tableModelTreni = new MinRunningTimePreviewerTrainsTableModel(
				interfacciaOrario, testi, mrtd);
		jTableTreni.setModel(tableModelTreni);
		// With a sorter, the view row order can differ from the model order, so every selected row
		// has to be converted before it is looked up.
		TableRowSorter<MinRunningTimePreviewerTrainsTableModel> trsTreni = new TableRowSorter<MinRunningTimePreviewerTrainsTableModel>(
				tableModelTreni);
		jTableTreni.setRowSorter(trsTreni);
		// Each table gets its own renderer, bound to its own model.
		MinRunningTimePreviewerCellRenderer mrtPrevCellRendererTreni = new MinRunningTimePreviewerCellRenderer(
				tableModelTreni);
		jTableTreni.setDefaultRenderer(Object.class,
				mrtPrevCellRendererTreni);
		// Group table initialization
		tableModelGruppi = new MinRunningTimePreviewerGroupsTableModel(
				interfacciaOrario, testi, mrtd);
		jTableGruppi.setModel(tableModelGruppi);
		TableRowSorter<MinRunningTimePreviewerGroupsTableModel> trsGruppi = new TableRowSorter<MinRunningTimePreviewerGroupsTableModel>(
				tableModelGruppi);
		jTableGruppi.setRowSorter(trsGruppi);
		MinRunningTimePreviewerCellRenderer mrtPrevCellRendererGruppi = new MinRunningTimePreviewerCellRenderer(
				tableModelGruppi);
		jTableGruppi.setDefaultRenderer(Object.class,
				mrtPrevCellRendererGruppi);

		// Replaces the placeholder labels set in initComponents.
		jButtonApplyMRT.setText(testi
				.getString("MinRunningTimePreviewerFrame.applyMRT"));
		jButtonApplyTT.setText(testi
				.getString("MinRunningTimePreviewerFrame.applyTT"));

		// Runs after initComponents has packed the frame, and reads the same key under which
		// formWindowClosing saves.
		SalvataggiFrame.carica(this, trenoBase
				.getValoriSalvati("MinRunningTimePreviewerFrame"));
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	@SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated
	// Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jButtonApplyMRT = new JButton();
        jButtonApplyTT = new JButton();
        jSplitPane1 = new JSplitPane();
        jScrollPane1 = new JScrollPane();
        jTableGruppi = new JTable();
        jScrollPane2 = new JScrollPane();
        jTableTreni = new JTable();

        // The window never closes by itself; each close goes through formWindowClosing, so
        // settings are saved and the parent is closed too.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jButtonApplyMRT.setText("app mrt");
        jButtonApplyMRT.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonApplyMRTActionPerformed(evt);
            }
        });

        jButtonApplyTT.setText("app tt");
        jButtonApplyTT.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonApplyTTActionPerformed(evt);
            }
        });

        jSplitPane1.setDividerLocation(200);
        jSplitPane1.setOrientation(JSplitPane.VERTICAL_SPLIT);

        // Placeholder 4x4 model; the full constructor replaces it with the groups model.
        jTableGruppi.setModel(new DefaultTableModel(
            new Object [][] {
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null}
            },
            new String [] {
                "Title 1", "Title 2", "Title 3", "Title 4"
            }
        ));
        jScrollPane1.setViewportView(jTableGruppi);

        // In a VERTICAL_SPLIT the left component is the top pane, so groups sit above and trains
        // below.
        jSplitPane1.setLeftComponent(jScrollPane1);

        jTableTreni.setModel(new DefaultTableModel(
            new Object [][] {
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null}
            },
            new String [] {
                "Title 1", "Title 2", "Title 3", "Title 4"
            }
        ));
        jScrollPane2.setViewportView(jTableTreni);

        jSplitPane1.setRightComponent(jScrollPane2);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The button row starts 190 pixels in, TT before MRT; the split pane stretches with the
        // window between container gaps.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(190, 190, 190)
                .addComponent(jButtonApplyTT)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButtonApplyMRT)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jSplitPane1, GroupLayout.DEFAULT_SIZE, 517, Short.MAX_VALUE)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jSplitPane1, GroupLayout.DEFAULT_SIZE, 410, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonApplyMRT)
                    .addComponent(jButtonApplyTT))
                .addContainerGap())
        );

        // Sizes the window from preferred sizes; the split pane asks for at least 517 by 410.
        pack();
    }//GEN-END:initComponents

	/**
	 * evt is never read, so applica can call this with null.
	 */
	private void formWindowClosing(WindowEvent evt) {// GEN-FIRST:event_formWindowClosing
		SalvataggiFrame.salva(this, trenoBase
				.getValoriSalvati("MinRunningTimePreviewerFrame"));
		parent.close();
		dispose();
	}// GEN-LAST:event_formWindowClosing

	/**
	 * The MRT button passes editOrario false; the TT button below passes true.
	 */
	private void jButtonApplyMRTActionPerformed(ActionEvent evt) {// GEN-FIRST:event_jButtonApplyMRTActionPerformed
		applica(false);
	}// GEN-LAST:event_jButtonApplyMRTActionPerformed

	private void jButtonApplyTTActionPerformed(ActionEvent evt) {// GEN-FIRST:event_jButtonApplyTTActionPerformed
		applica(true);
	}// GEN-LAST:event_jButtonApplyTTActionPerformed

	/**
	 * Applies the chosen rows from both tables in one action. Failures leave the frame open, and
	 * success closes it like the window's close button.
	 */
	private void applica(boolean editOrario) {
		List<IDTreno> treniSelezionati = getTreniSelezionati();
		List<Integer> famiglieSelezionate = getFamiglieSelezionate();
		// Warns only when both tables have nothing selected; if one table has a selection, the
		// other's empty list is still passed on.
		if (treniSelezionati.isEmpty() && famiglieSelezionate.isEmpty()) {
			TrenoOptionPane
					.showMessageDialog(
							this,
							testi
									.getString("MinRunningTimePreviewerFrame.nessunaFamigliaSelezionata"),
							testi.getString("MinRunningTimePreviewerFrame.errore"),
							JOptionPane.WARNING_MESSAGE);
			return;
		}
		MultipleMinRunningTimeEditor mmrte = new MultipleMinRunningTimeEditor(
				interfacciaOrario, mrtd);
		try {
			// Trains are applied before groups, both with the same flags; if the train call
			// throws, the group call is skipped.
			mmrte.getTempiDiPercorrenzaMinimiTreni(true, editOrario,
					treniSelezionati);
			mmrte.getTempiDiPercorrenzaMinimi(true, editOrario,
					famiglieSelezionate);
		} catch (PermessiException | VincoloOrarioException pe) {
			TrenoOptionPane.showMessageDialog(this, pe.getMessage(), testi
					.getString("CalcolatoreTempoPercorrenza.errore"),
					JOptionPane.WARNING_MESSAGE);
			return;
		}
		// Reuses the close path, so a successful apply saves the settings, closes the parent and
		// disposes this frame.
		formWindowClosing(null);
	}

	private List<IDTreno> getTreniSelezionati() {
		List<IDTreno> treniSel = new ArrayList<>();
		// getSelectedRows gives view indexes; convertRowIndexToModel maps them through the sorter.
		// If sorting has put model row 3 on top, selecting the first visible row yields the id at
		// model row 3.
		for (int row : jTableTreni.getSelectedRows()) {
			treniSel.add(tableModelTreni.getIdTrenoARiga(jTableTreni
					.convertRowIndexToModel(row)));
		}
		return treniSel;
	}

	private List<Integer> getFamiglieSelezionate() {
		List<Integer> famSel = new ArrayList<>();
		// Same conversion for the groups table; the result is a list of family ids, not row
		// numbers.
		for (int row : jTableGruppi.getSelectedRows()) {
			famSel.add(tableModelGruppi.getIdFamigliaARiga(jTableGruppi
					.convertRowIndexToModel(row)));
		}
		return famSel;
	}

	// Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton jButtonApplyMRT;
    private JButton jButtonApplyTT;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JSplitPane jSplitPane1;
    private JTable jTableGruppi;
    private JTable jTableTreni;
    // End of variables declaration//GEN-END:variables
}
