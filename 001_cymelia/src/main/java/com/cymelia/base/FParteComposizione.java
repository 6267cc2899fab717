/*
 * Lists the IDatiParteComposizione entries of the shared data in a sortable table, with an
 * auto-complete combo editor on one column and buttons to save and delete. The constructor gets an
 * InterfacciaOrario bound to this frame, builds the table model, restores the window state saved
 * under "PartiComposizione" and wires the sorter and editor. close saves that state back and
 * releases the interface. Deleting and saving do nothing when the scenario is not editable.
 */
package com.cymelia.base;

import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.ComparatoreNumeroTreno;
import com.cymelia.fondamentali.ExcelAdapter;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.fondamentali.tabelle.AutoComboBox;
import com.cymelia.fondamentali.tabelle.AutoComboBoxCellEditor;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.PersistenzaHelper;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.IDatiParteComposizione;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.UIManager;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableRowSorter;

public class FParteComposizione extends TrenoFrame implements AcceleratedWindow, TimetableRefreshable {

	private TrenoBase trenoBase;
	private InterfacciaOrario interfacciaOrario;
	private ResourceBundle testi;
	private PartiComposizioneTableModel tableModel;
	
	/**
	 * Leaves every field null and builds no components; dataRefreshed guards against the null
	 * tableModel this leaves.
	 */
	public FParteComposizione() { }
	
	public FParteComposizione(TrenoBase tb) {
		
		trenoBase = tb;
		testi = tb.testi;
		interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
		// Must come before initComponents, which installs tableModel on jTable.
		tableModel = new PartiComposizioneTableModel(interfacciaOrario, testi, tb.datiScenario.editabile);
		
		initComponents();
		
		setTitle(testi.getString("PartiComposizione.titolo"));
		
		aggiornaBottoneSalva(interfacciaOrario, jButtonSalva);
		jButtonSalva.setText(testi.getString("Generic.salva"));
		jButtonElimina.setText(tb.testi.getString("Generic.cancella"));
		UIManager.getDefaults().setDefaultLocale(TrenoMain.lingua);
		
		Map<String, Object> valoriSalvati = trenoBase.getValoriSalvatiCrossScenario("PartiComposizione");
		SalvataggiFrame.carica(this, valoriSalvati);
		
		TableRowSorter trs = new TableRowSorter(tableModel);
		// Column 0 is sorted with ComparatoreNumeroTreno instead of the default comparator.
		trs.setComparator(0, new ComparatoreNumeroTreno());
		jTable.setRowSorter(trs);

		// The combo starts with an empty list; the model receives the editor through modelli
		// below.
		AutoComboBox acb = new AutoComboBox(new LinkedList());
		AutoComboBoxCellEditor acbce = new AutoComboBoxCellEditor(acb);

		TableColumnModel columnModel = jTable.getColumnModel();
		// The index is the number of code types plus one; with two code types, for example, the
		// editor goes on column 3 of the table's column model.
		TableColumn column = columnModel.getColumn(
				interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice().size() + 1);
		column.setCellEditor(acbce);

		tableModel.modelli(acbce);
		
		// In a read-only scenario both buttons are disabled after aggiornaBottoneSalva has run.
		if (!trenoBase.datiScenario.editabile) {
			jButtonSalva.setEnabled(false);
			jButtonElimina.setEnabled(false);
		}
		
		new ExcelAdapter(jTable);
	}

	private void initComponents() {//GEN-BEGIN:initComponents
        jButtonSalva = new JButton();
        jButtonElimina = new JButton();
        jScrollPane1 = new JScrollPane();
        jTable = new JTable();

        // Routes closing through close, so the window state is saved and the interface released.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jButtonSalva.setText("jButton1");
        jButtonSalva.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonSalvaActionPerformed(evt);
            }
        });

        jButtonElimina.setText("jButton1");
        jButtonElimina.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonEliminaActionPerformed(evt);
            }
        });

        jTable.setModel(tableModel);
        jScrollPane1.setViewportView(jTable);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jButtonSalva)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jButtonElimina)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 247, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonSalva)
                    .addComponent(jButtonElimina))
                .addContainerGap())
        );
        pack();
    }//GEN-END:initComponents

	private void jButtonSalvaActionPerformed(ActionEvent evt) {
		save();
	}

	private void formWindowClosing(WindowEvent evt) {
		close();
	}

	/**
	 * Selected view rows are mapped to model indexes through the sorter and looked up in the
	 * model's displayed list, and the HashSet removes duplicates. Each part whose removal fails
	 * gets its own warning, named by its description under the default mandatory code type.
	 */
	private void jButtonEliminaActionPerformed(ActionEvent evt) {

		if (trenoBase.datiScenario.editabile) {

			int[] rows = jTable.getSelectedRows();
			
			HashSet<IDatiParteComposizione> daEliminare = new HashSet<IDatiParteComposizione>();
			
			for (int x = 0; x < rows.length; x++) {
				int row = jTable.convertRowIndexToModel(rows[x]);
				IDatiParteComposizione dpc = tableModel.listPartiComposizioneVisualizzate.get(row);
				daEliminare.add(dpc);
			}
			
			for(IDatiParteComposizione dpc : daEliminare){
				if (!interfacciaOrario.getDatiComuni().getPartiComposizione().eliminaParteComposizione(dpc)) {
					String descrizione = dpc.getDescrizione(
							interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceObbligatorioDefault());
					TrenoOptionPane.showMessageDialog(this, MessageFormat.format(testi
							.getString("PartiComposizione.erroreEliminazione"),
							descrizione), "", JOptionPane.WARNING_MESSAGE);
				}
			}
			
			// Reloads the model once, after all removals.
			tableModel.refresh();
		}
	}

	// Variables declaration - do not modify//GEN-BEGIN:variables
	private JButton jButtonElimina;
	private JButton jButtonSalva;
	private JScrollPane jScrollPane1;
	private JTable jTable;
	// End of variables declaration//GEN-END:variables
		
	public void print() {/*nothing*/}

	/**
	 * Skipped for a read-only scenario, just as deletion is.
	 */
	public void save() {
		if(trenoBase.datiScenario.editabile){
			PersistenzaHelper.salvaDatiComuniEOrario(interfacciaOrario, this);
		}
	}

	/**
	 * Calls closeTrenoFrame first, then stores the window state under "PartiComposizione". No
	 * column widths are saved here, unlike FGestori. Finally it releases the interface and
	 * disposes the frame.
	 */
	public void close() {
		super.closeTrenoFrame();
		
		Map<String, Object> valoriSalvati = trenoBase.getValoriSalvatiCrossScenario("PartiComposizione");
		SalvataggiFrame.salva(this, valoriSalvati);
		
		InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
		dispose();
	}

	/**
	 * The save button is updated on every notification; the table is reloaded only when shared
	 * data changed and a model exists.
	 */
	public void dataRefreshed(DataRefreshedList dataRefreshedList) {
		aggiornaBottoneSalva(interfacciaOrario, jButtonSalva);
		
		if (dataRefreshedList.datiComuniModificati && tableModel != null) {
			tableModel.refresh();
		}
	}
	
	@Override
	public void aggiornaBottoneSalva() {
		aggiornaBottoneSalva(interfacciaOrario, jButtonSalva);
	}
}
