/*
 * Shows the IDatiGestore entries of the shared data in a sortable table, where the user can
 * recolour them, delete those no longer referenced, and save. The constructor gets an
 * InterfacciaOrario bound to this frame and builds the table model on it. It then restores the
 * window state, column widths and column mapping from the cross-scenario values stored under
 * "Gestori", and close writes them back into that map before releasing the interface. Deletion
 * checks trains and families for TOC entries, and arcs and localities for IM entries, before
 * asking the shared data to remove them. dataRefreshed reloads the table only when the shared data
 * changed.
 */
package com.cymelia.base;

import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.ColorTableCellRenderer;
import com.cymelia.fondamentali.ExcelAdapter;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.fondamentali.tabelle.CustomTableColumnModel;
import com.cymelia.fondamentali.tabelle.RXTable;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.PersistenzaHelper;
import com.cymelia.motoreOrario.datiComuni.datamodel.IDatiGestore;
import com.cymelia.motoreOrario.datiComuni.datamodel.IDatiGestori;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;
import javax.swing.UIManager;
import javax.swing.table.TableRowSorter;

public class FGestori extends TrenoFrame implements AcceleratedWindow, TimetableRefreshable {

	/**
	 * Obtained from the factory for this frame in the constructor and handed back through
	 * releaseInterfacciaOrario in close, so close must run before the frame is dropped.
	 */
	private final InterfacciaOrario interfacciaOrario;
	private final TrenoBase trenoBase;
	private final ResourceBundle testi;
	private final GestoriTableModel tableModel;
	private final CustomTableColumnModel columnModel;

	/** Creates new form FGestori */
	public FGestori(TrenoBase tb) {

		trenoBase = tb;
		testi = tb.testi;
		interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
		// Must be built before initComponents, because initComponents installs tableModel on
		// jTable; otherwise the final field would still be null at that point.
		tableModel = new GestoriTableModel(testi, interfacciaOrario, tb.datiScenario.editabile);

		initComponents();
		aggiornaBottoneSalva(interfacciaOrario, jButtonSalva);

		Map<String, Object> valoriSalvati = tb.getValoriSalvatiCrossScenario("Gestori");
		SalvataggiFrame.carica(this, valoriSalvati);

		setTitle(testi.getString("Gestori.titolo"));
		jButtonSalva.setText(testi.getString("Generic.salva"));
		jButtonElimina.setText(tb.testi.getString("Generic.cancella"));

		UIManager.getDefaults().setDefaultLocale(TrenoMain.lingua);

		// Column 1 holds the colour; this renderer is installed again after save and after a data
		// refresh.
		jTable.getColumnModel().getColumn(1).setCellRenderer(
				new ColorTableCellRenderer(true));

		// Modello di colonne rimappabile
		columnModel = new CustomTableColumnModel(jTable);
		jTable.setColumnModel(columnModel);
		jTable.setModel(tableModel);
		TableRowSorter<GestoriTableModel> trs =new TableRowSorter<GestoriTableModel>(tableModel);
		jTable.setRowSorter(trs);

		// Caricamento impostazioni di layout della tabella
		Map<Integer,Integer> larghezzaCol = null;
		java.util.Map<String, Integer> mapping = null;
		// The mapping is only considered when widths were saved too. With nothing saved,
		// larghezzaCol stays null, and the first lookup in the loop below throws if any column
		// exists; the catch then leaves the default widths in place.
		if(valoriSalvati.get("larghezzaCol")!=null) {
			larghezzaCol = (Map<Integer,Integer>) valoriSalvati.get("larghezzaCol");
			if (valoriSalvati.get("mapping") != null) {
				mapping = (java.util.Map<String, Integer>) valoriSalvati
						.get("mapping");
			}
		}

		try {
			columnModel.setMapping(mapping);
			// Widths are looked up by position 0..n-1, matching how close stores them. A missing
			// key unboxes null and lands in the same catch.
			for (int x = 0; x < columnModel.getColumnCount(true); x++) {
				columnModel.getColumn(x, true).setPreferredWidth(larghezzaCol.get(x));
			}
		} catch (Exception e) {/*
								 * non è un errore bloccante, per cui lo
								 * ignoro.
								 */
		}
		
		new ExcelAdapter(jTable);
	}

	private void initComponents() {//GEN-BEGIN:initComponents
        jScrollPane1 = new JScrollPane();
        jTable = new RXTable();
        jButtonSalva = new JButton();
        jButtonElimina = new JButton();

        // Closing goes through formWindowClosing and close, so the layout is saved and the
        // interface released before dispose.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        setMinimumSize(new Dimension(500, 261));
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jScrollPane1.setBorder(BorderFactory.createEtchedBorder());
        jTable.setModel(tableModel);
        jTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                jTableMouseClicked(evt);
            }
        });

        jScrollPane1.setViewportView(jTable);

        jButtonSalva.setText("jButton1");
        jButtonSalva.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonSalvaActionPerformed(evt);
            }
        });

        jButtonElimina.setText("jButton1");
        jButtonElimina.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonEliminaActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 436, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jButtonSalva)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jButtonElimina)))
                .addContainerGap())
        );
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 142, Short.MAX_VALUE)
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
	 * Selected view rows are converted to model indexes because the row sorter may reorder them.
	 * The HashSet drops duplicates, and rows with no IDatiGestore are skipped. Each entry is
	 * deleted only if nothing references it; otherwise it is listed in a warning.
	 */
	private void jButtonEliminaActionPerformed(ActionEvent evt) {

		int[] rows = jTable.getSelectedRows();

		HashSet<IDatiGestore> gestoriDaEliminare = new HashSet<IDatiGestore>();

		for (int x = 0; x < rows.length; x++) {
			int row = jTable.convertRowIndexToModel(rows[x]);
			IDatiGestore dg = tableModel.getGestoreDaRiga(row);
			if (dg != null) {
				gestoriDaEliminare.add(dg);
			}
		}

		List<IDatiGestore> dgNonElimList = new ArrayList<IDatiGestore>();

		for (IDatiGestore dg : gestoriDaEliminare) {

			IDatiGestori datiGestori = interfacciaOrario.getDatiComuni().getGestori();

			boolean used = false;

			// A TOC entry counts as used if any train or any family names its ID as operator;
			// families are scanned only if no train matched.
			if (dg.isTOC()) {
				for (IDTreno idt : interfacciaOrario.getTreni().getListaIDTreni()) {

					Integer idG = interfacciaOrario.getTreni().getGestoreTreno(idt);
					if (idG != null) {
						if (idG == dg.getID()) {
							used = true;
							break;
						}
					}
				}

				if (!used) {
					for (Integer idf : interfacciaOrario.getFamiglie().getListaIDFamiglie()) {

						Integer idG = interfacciaOrario.getFamiglie().getGestoreFamiglia(idf);
						if (idG != null) {
							if (idG == dg.getID()) {
								used = true;
								break;
							}
						}
					}
				}
			}

			// An entry can be both TOC and IM, so this check runs independently and can only set
			// used, never clear it. It scans every arc and locality without breaking early.
			if (dg.isIM()) {
				for (DatiArco da : interfacciaOrario.getInfrastruttura().mapArchi().values()) {
					if(da.idGestore == dg.getID()) used = true;
				}

				for (DatiLocalita dl : interfacciaOrario.getInfrastruttura().mapLocalita().values()) {
					if(dl.idGestore == dg.getID()) used = true;
				}
			}

			// An entry lands in the not-deleted list either when it is in use or when
			// eliminaGestore returns false.
			if (!used) {
				if (datiGestori.eliminaGestore(dg)) {
					// eliminazione effettuata
				} else {
					dgNonElimList.add(dg);
				}
			} else {
				dgNonElimList.add(dg);
			}
		}

		if (!dgNonElimList.isEmpty()) {
			int nAdd = 0;
			int N = 5;
			// Names are joined with ", ", and a newline is added before every fifth following
			// name. For seven names A to G the text is "\nA, B, C, D, E, \nF, G", and the leading
			// newline appears only when there are more than five.
			String strGestoriNonElim = dgNonElimList.size() > N ? "\n" : "";

			// Uses the first mandatory code type, stopping there, or else the first code type
			// listed. With no code types, tipoCodice stays null when passed to getDescrizione.
			IDatiTipoCodice tipoCodice = null;
			for (IDatiTipoCodice tc : interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice()) {
				if (tipoCodice == null || tc.isObbligatorio()) {
					tipoCodice = tc;
				}
				if (tc.isObbligatorio()) {
					break;
				}
			}

			for (IDatiGestore dg : dgNonElimList) {

				if (nAdd == 0) {
					strGestoriNonElim += dg.getDescrizione(tipoCodice);
				} else {
					strGestoriNonElim += ", ";

					if (nAdd % N == 0) {
						strGestoriNonElim += "\n";
					}

					strGestoriNonElim += dg.getDescrizione(tipoCodice);
				}

				nAdd++;
			}

			TrenoOptionPane.showMessageDialog(this, MessageFormat.format(testi
					.getString("Gestori.gestoriNonEliminabili"),
					strGestoriNonElim), testi.getString("Generic.warning"),
					4);
		}

		// Reloads the model and then notifies the table, so rows that were deleted disappear from
		// view.
		tableModel.refresh();
		tableModel.fireTableDataChanged();
	}

	/**
	 * A double click on model column 1 opens a colour chooser seeded with the cell's Color, or
	 * black if the cell holds none. The chosen colour is written back through the model; on cancel
	 * the chooser returns null, and that null is passed on unchanged.
	 */
	private void jTableMouseClicked(MouseEvent evt) {

		int col = jTable.convertColumnIndexToModel(jTable.columnAtPoint(evt
				.getPoint()));

		if (col == 1) { // colonna colore
			if (evt.getClickCount() > 1) {
				int row = jTable.convertRowIndexToModel(jTable.rowAtPoint(evt
						.getPoint()));
				Object o = tableModel.getValueAt(row, col);
				Color c = Color.black;
				if (o instanceof Color) {
					c = (Color) o;
				}
				Color newColor = JColorChooser.showDialog(this, testi
						.getString("Gestori.colore"), c);
				tableModel.setValueAt(newColor, row, 1);
			}
		}
	}

	// Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton jButtonElimina;
    private javax.swing.JButton jButtonSalva;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTable jTable;
    // End of variables declaration//GEN-END:variables

	@Override
	public void print() {
		//nothing
	}

	/**
	 * Persists shared data and timetable only for an editable scenario; a read-only scenario makes
	 * this a no-op.
	 */
	@Override
	public void save() {
		if (interfacciaOrario.getDatiScenario().editabile) {
			PersistenzaHelper.salvaDatiComuniEOrario(interfacciaOrario, this);
			jTable.getColumnModel().getColumn(1).setCellRenderer(
					new ColorTableCellRenderer(true));
		}
	}

	/**
	 * Writes the window state, per-position column widths and the column mapping into the same
	 * "Gestori" map the constructor reads. It then releases the interface and disposes the frame.
	 */
	@Override
	public void close() {
		Map<String, Object> valoriSalvati = trenoBase.getValoriSalvatiCrossScenario("Gestori");
		SalvataggiFrame.salva(this, valoriSalvati);

		// getWidth records the current width, so a width the user dragged is restored as the
		// preferred width on the next opening.
		Map<Integer,Integer> larghezzaCol = new HashMap<Integer,Integer>();
		for (int x = 0; x < columnModel.getColumnCount(true); x++) {
			larghezzaCol.put(x, columnModel.getColumn(x, true).getWidth());
		}
		java.util.Map<String, Integer> mapping = columnModel.getMapping();

		valoriSalvati.put("larghezzaCol", larghezzaCol);
		valoriSalvati.put("mapping", mapping);

		InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
		dispose();
	}

	/**
	 * The save button state is refreshed on every notification, but the table is reloaded only
	 * when datiComuniModificati is set.
	 */
	@Override
	public void dataRefreshed(DataRefreshedList dataRefreshedList) {
		aggiornaBottoneSalva(interfacciaOrario, jButtonSalva);
		if (dataRefreshedList.datiComuniModificati) {
			tableModel.refresh();
			jTable.getColumnModel().getColumn(1).setCellRenderer(
					new ColorTableCellRenderer(true));
		}

	}

	@Override
	public void aggiornaBottoneSalva() {
		aggiornaBottoneSalva(interfacciaOrario, jButtonSalva);
	}

}
