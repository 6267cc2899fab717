/*
 * A Swing window that shows the rows of TDSMinimiTM in a sortable table, for one code type at a
 * time chosen in a combo box. The constructor builds the models, restores window, column and
 * filter state from the saved-values map under "TDSMinimi", then installs a row sorter. Changing
 * the code type pushes it into the table model and rebuilds two checkbox lists, train categories
 * and station load factors; the ticked entries decide which rows the model shows. A text field and
 * button write one value into every selected cell, and the save button persists common data and
 * timetable through PersistenzaHelper. Closing writes layout, code type and filter IDs back into
 * the same map, then releases the timetable interface and disposes the window.
 */
package com.cymelia.base;

import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.BetterTableCellRenderer;
import com.cymelia.fondamentali.CheckBoxList;
import com.cymelia.fondamentali.ExcelAdapter;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.comboBoxModels.TipoCodiceComboBoxModel;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.tabelle.CustomTableColumnModel;
import com.cymelia.fondamentali.tabelle.RXTable;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.PersistenzaHelper;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiStationLoadFactor;
import com.cymelia.strutture.IDatiTipoCodice;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.table.TableRowSorter;

/**
 * save() and close() reuse the save button and close handling, and dataRefreshed reacts to
 * timetable changes through the interface obtained in the constructor.
 */
public class TDSMinimi extends TrenoFrame implements AcceleratedWindow, TimetableRefreshable {

	private TrenoBase trenoBase;
	private ResourceBundle testi;
	private InterfacciaOrario interfacciaOrario;
	private TipoCodiceComboBoxModel tipoCodiceModel;
	/**
	 * Stays false until the constructor has restored its state, so
	 * jComboBoxTipiCodiceActionPerformed ignores any combo box action fired while the form is
	 * built.
	 */
	private boolean inizializzato;
	private TDSMinimiTM tdsMinimiTM;
	private CustomTableColumnModel columnModel;
	/**
	 * Column widths keyed by column position as counted by getColumnCount(true); read back in the
	 * constructor and rebuilt from actual widths in close().
	 */
	private Map<Integer, Integer> larghezzaCol;
	/**
	 * Column mapping taken from CustomTableColumnModel in close() and handed back to it in the
	 * constructor; stored under "mapping".
	 */
	private Map<String, Integer> mapping;
	private JButton jButtonAnnulla;
	private JButton jButtonSalva;
	private JButton jButtonSetValsTo;
	private JComboBox<IDatiTipoCodice> jComboBoxTipiCodice;
	private JLabel jLabelCategorie;
	private JLabel jLabelSetValuesTo;
	private JLabel jLabelTipiDiLocalita;
	private JLabel jLabelTipoCodice;
	private JList<JCheckBox> jListCategorie;
	private JList<JCheckBox> jListStationLoadFactor;
	private JPanel jPanel1;
	private JScrollPane jScrollPane1;
	private JScrollPane jScrollPane3;
	private JScrollPane jScrollPane4;
	private JTabbedPane jTabbedPane;
	private JTable jTable;
	private JTextField jTextFieldSetValsTo;
	
	/**
	 * Creates new form TDSMinimi
	 */
	public TDSMinimi() {
		// Builds the components only: no table model, code type model, saved state or timetable
		// interface is attached.
		initComponents();
	}

	/**
	 * The order matters: tipoCodiceModel and tdsMinimiTM must exist before initComponents(),
	 * because initComponents() installs tipoCodiceModel in the combo box.
	 */
	public TDSMinimi(TrenoBase tb) {
		trenoBase = tb;
		testi = tb.testi;
		// The interface is obtained for this window and is released in close().
		interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
		inizializzato = false;
		tdsMinimiTM = new TDSMinimiTM(testi, interfacciaOrario);
		tipoCodiceModel = new TipoCodiceComboBoxModel(interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice());
		initComponents();
		aggiornaBottoneSalva(interfacciaOrario, jButtonSalva);
		// The same keys read here ("TipoCodice", "larghezzaCol", "mapping" and, in the filter
		// builders, the visible-ID sets) are written in close().
		Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati("TDSMinimi");
		SalvataggiFrame.carica(this, valoriSalvati);
		jButtonAnnulla.setText(testi.getString("Generic.Annulla"));
		jLabelTipoCodice.setText(testi.getString("Generic.tipoCodice"));
		setTitle(testi.getString("TDSMinimi.titolo"));
		jLabelTipiDiLocalita.setText(testi.getString("TDSMinimi.stationLoadFactor"));
		jLabelCategorie.setText(testi.getString("TDSMinimi.classificaTreno"));
		jTabbedPane.setTitleAt(0, testi.getString("TDSMinimi.dati"));
		jTabbedPane.setTitleAt(1, testi.getString("TDSMinimi.filtri"));
		// A saved code type is restored when present; any exception, such as a value that is not
		// an Integer or an unknown ID, is swallowed and the model keeps its default selection.
		if (valoriSalvati.containsKey("TipoCodice")) {
			try {
				tipoCodiceModel.setSelectedItemId((Integer) valoriSalvati.get("TipoCodice"));
			} catch (Exception e) {
				// skippiamo, pazienza
			}
		}
		BetterTableCellRenderer betterTableCellRenderer = new BetterTableCellRenderer();
		// The custom column model is installed before the data model, so the columns JTable
		// creates from tdsMinimiTM in setModel are added to it.
		columnModel = new CustomTableColumnModel(jTable);
		jTable.setColumnModel(columnModel);
		jTable.setModel(tdsMinimiTM);
		jTable.setDefaultRenderer(Object.class, betterTableCellRenderer);
		// caricamento larghezza colonne e ordinamento
		if (valoriSalvati.get("larghezzaCol") != null) {
			larghezzaCol =  (Map<Integer, Integer>) valoriSalvati.get("larghezzaCol");
		}
		if (valoriSalvati.get("mapping") != null) {
			mapping =  (Map<String, Integer>) valoriSalvati.get("mapping");
		}
		// If either map was never saved, isEmpty() throws NullPointerException, and the catch
		// leaves the default layout. A missing width for an index fails on unboxing and stops the
		// loop, keeping the widths already applied.
		try {
			if (!larghezzaCol.isEmpty() && !mapping.isEmpty()) {
				columnModel.setMapping(mapping);
				for ( int x = 0; x < columnModel.getColumnCount(true); x++ ){
					// Example: saved widths {0=120, 1=80, 2=60} give columns 0, 1 and 2 those
					// preferred widths, counted with the same getColumnCount(true) indexing that
					// close() uses.
					columnModel.getColumn(x,true).setPreferredWidth(larghezzaCol.get(x));
				}
			}
		} catch (Exception e) {
			// boh, skippiamo tutto e lasciamo che parta
		}
		// From here on the combo box handler is live.
		inizializzato = true;
		tdsMinimiTM.setTipoCodice(tipoCodiceModel.getSelectedItem());
		jLabelSetValuesTo.setText(testi.getString("TDSMinimi.setValsTo"));
		jButtonSetValsTo.setText(testi.getString("TDSMinimi.setValsToButton"));
		jButtonSalva.setText(testi.getString("TDSMinimi.salva"));
		// Columns 0 and 1 are compared as case-insensitive Strings and columns 2 to 5 by natural
		// order. The model must therefore return Strings in the first two columns and mutually
		// Comparable values in the others, or sorting throws ClassCastException.
		TableRowSorter<TDSMinimiTM> trs = new TableRowSorter<>(tdsMinimiTM);
		trs.setComparator(0, String.CASE_INSENSITIVE_ORDER);
		trs.setComparator(1, String.CASE_INSENSITIVE_ORDER);
		trs.setComparator(2, Comparator.naturalOrder());
		trs.setComparator(3, Comparator.naturalOrder());
		trs.setComparator(4, Comparator.naturalOrder());
		trs.setComparator(5, Comparator.naturalOrder());
		jTable.setRowSorter(trs);
		// Called with a null event, now that inizializzato is true, to build both filter lists for
		// the starting code type.
		jComboBoxTipiCodiceActionPerformed(null);
		new ExcelAdapter(jTable);
	}
	
    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {

        jButtonAnnulla = new JButton();
        jLabelTipoCodice = new JLabel();
        jComboBoxTipiCodice = new JComboBox<>();
        jLabelSetValuesTo = new JLabel();
        jTextFieldSetValsTo = new JTextField();
        jButtonSetValsTo = new JButton();
        jButtonSalva = new JButton();
        jTabbedPane = new JTabbedPane();
        jScrollPane1 = new JScrollPane();
        jTable = new RXTable();
        jPanel1 = new JPanel();
        jScrollPane3 = new JScrollPane();
        jListCategorie = new CheckBoxList();
        jLabelCategorie = new JLabel();
        jLabelTipiDiLocalita = new JLabel();
        jScrollPane4 = new JScrollPane();
        jListStationLoadFactor = new CheckBoxList();

        // The window never closes by itself: the closing event goes to close(), which stores state
        // before disposing.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jButtonAnnulla.setText("jButton2");
        jButtonAnnulla.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonAnnullaActionPerformed(evt);
            }
        });

        jLabelTipoCodice.setText("jLabel1");

        // tipoCodiceModel must already be set here; the no-argument constructor leaves it null.
        jComboBoxTipiCodice.setModel(tipoCodiceModel);
        jComboBoxTipiCodice.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jComboBoxTipiCodiceActionPerformed(evt);
            }
        });

        jLabelSetValuesTo.setText("set vals to");

        // The field starts at "0"; its focus-lost handler keeps it either empty or an integer.
        jTextFieldSetValsTo.setText("0");
        jTextFieldSetValsTo.addFocusListener(new java.awt.event.FocusAdapter() {
            @Override
            public void focusLost(java.awt.event.FocusEvent evt) {
                jTextFieldSetValsToFocusLost(evt);
            }
        });

        jButtonSetValsTo.setText("set");
        jButtonSetValsTo.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonSetValsToActionPerformed(evt);
            }
        });

        jButtonSalva.setText("sav");
        jButtonSalva.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonSalvaActionPerformed(evt);
            }
        });

        jScrollPane1.setBorder(BorderFactory.createEtchedBorder());

        jScrollPane1.setViewportView(jTable);

        jTabbedPane.addTab("tab1", jScrollPane1);

        jScrollPane3.setBorder(BorderFactory.createEtchedBorder());

        jScrollPane3.setViewportView(jListCategorie);

        jLabelCategorie.setText("jLabel7");

        jLabelTipiDiLocalita.setText("jLabel2");

        jScrollPane4.setBorder(BorderFactory.createEtchedBorder());

        jScrollPane4.setViewportView(jListStationLoadFactor);

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // Filter tab: the category list has a fixed 230-pixel width, and the station load factor
        // list takes the extra horizontal space.
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane3, GroupLayout.PREFERRED_SIZE, 230, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelCategorie))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(jLabelTipiDiLocalita)
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addComponent(jScrollPane4, GroupLayout.DEFAULT_SIZE, 219, Short.MAX_VALUE))
                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelCategorie)
                    .addComponent(jLabelTipiDiLocalita))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane4, GroupLayout.DEFAULT_SIZE, 196, Short.MAX_VALUE)
                    .addComponent(jScrollPane3))
                .addContainerGap())
        );

        jTabbedPane.addTab("tab2", jPanel1);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Bottom row: save, code type label and combo box on the left. The two stretchable gaps
        // centre the set-value controls and push cancel to the right edge. The tabbed pane spans
        // the full width above.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jButtonSalva)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(jLabelTipoCodice)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jComboBoxTipiCodice, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jLabelSetValuesTo)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jTextFieldSetValsTo, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonSetValsTo)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jButtonAnnulla))
                    .addComponent(jTabbedPane))
                .addContainerGap())
        );
        // The tabbed pane takes all extra vertical space; the control row keeps its preferred
        // height on a shared baseline.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jTabbedPane, GroupLayout.DEFAULT_SIZE, 266, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonAnnulla)
                    .addComponent(jLabelTipoCodice)
                    .addComponent(jComboBoxTipiCodice, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelSetValuesTo)
                    .addComponent(jTextFieldSetValsTo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jButtonSetValsTo)
                    .addComponent(jButtonSalva))
                .addContainerGap())
        );

        // Sizes the frame to the preferred sizes set above.
        pack();
    }

    private void formWindowClosing(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
		close();
    }//GEN-LAST:event_formWindowClosing

    private void jButtonAnnullaActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonAnnullaActionPerformed
		close();
    }//GEN-LAST:event_jButtonAnnullaActionPerformed

    private void jComboBoxTipiCodiceActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jComboBoxTipiCodiceActionPerformed
		if (!inizializzato) {
			return;
		}
		// The new code type reaches the model first, so the rebuilt filters use descriptions for
		// that type.
		tdsMinimiTM.setTipoCodice(tipoCodiceModel.getSelectedItem());
		aggiornaFiltroCategorieTreni();
		aggiornaFiltroStationLoadFactor();
    }//GEN-LAST:event_jComboBoxTipiCodiceActionPerformed

    /**
     * Non-empty text that Integer.parseInt rejects is reset to "0". For example, "abc" becomes
     * "0", while "12" and "-5" stay unchanged. Empty text is kept, since the set button treats it
     * specially.
     */
    private void jTextFieldSetValsToFocusLost(java.awt.event.FocusEvent evt) {//GEN-FIRST:event_jTextFieldSetValsToFocusLost
        String txt = jTextFieldSetValsTo.getText();
		if (!txt.isEmpty()) {
			try {
				Integer.parseInt(txt);
			} catch (Exception e) {
				jTextFieldSetValsTo.setText("0");
			}
		}
    }//GEN-LAST:event_jTextFieldSetValsToFocusLost

    /**
     * Selected view indices are converted to model indices, so sorting or column reordering does
     * not change which cells are written. The sets drop duplicates.
     */
    private void jButtonSetValsToActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonSetValsToActionPerformed
		Set<Integer> rows = new HashSet<>();
		Set<Integer> cols = new HashSet<>();
		for (int row : jTable.getSelectedRows()) {
			rows.add(jTable.convertRowIndexToModel(row));
		}
		for (int col : jTable.getSelectedColumns()) {
			cols.add(jTable.convertColumnIndexToModel(col));
		}
		// With empty text and column 2 in the selection, only column 2 is written. With empty text
		// and column 2 not selected, every selected column receives the empty string.
		if (cols.contains(2) && jTextFieldSetValsTo.getText().isEmpty()) {
			// con testo vuoto si imposta solo la colonna 2
			cols.clear();
			cols.add(2);
		}
		// Every selected row is combined with every selected column. For example, rows {3, 7} and
		// columns {2, 4} give four setValueAt calls, each passing the raw text; converting it is
		// up to TDSMinimiTM.
		for (int row : rows) {
			for (int col : cols) {
				tdsMinimiTM.setValueAt(jTextFieldSetValsTo.getText(), row, col);
			}
		}
		// One full refresh after all writes, instead of one per cell.
		tdsMinimiTM.fireTableDataChanged();
    }//GEN-LAST:event_jButtonSetValsToActionPerformed

    private void jButtonSalvaActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonSalvaActionPerformed
		PersistenzaHelper.salvaDatiComuniEOrario(interfacciaOrario, this);
    }//GEN-LAST:event_jButtonSalvaActionPerformed

	/**
	 * Categories are keyed by their description for the current code type in a case-insensitive
	 * TreeMap. Categories with no description for that type are left out, and descriptions
	 * differing only by case collapse into one entry, the last put winning. The list is therefore
	 * shown in alphabetical order.
	 */
	private void aggiornaFiltroCategorieTreni() {
		if (tipoCodiceModel == null) {
			return;
		}
		IDatiTipoCodice tc = tipoCodiceModel.getSelectedItem();
		TreeMap<String, IDatiCategoriaTreno> tm = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		for (IDatiCategoriaTreno dct : interfacciaOrario.getDatiComuni().getCategorieTreni().getCategorieOrdinate()) {
			if (dct.getDescrizione(tc) != null) {
				tm.put(dct.getDescrizione(tc), dct);
			}
		}
		LinkedList<JCheckBox> jcbCategorie = new LinkedList<>();
		// The category IDs saved by close(). When none were ever saved this is null, and every
		// category starts ticked.
		Set<Integer> categorieValoriSalvati = (Set<Integer>) (trenoBase.getValoriSalvati("TDSMinimi").get("CategorieVisualizzate") == null ?
				null : trenoBase.getValoriSalvati("TDSMinimi").get("CategorieVisualizzate"));
		// Shared by every checkbox listener created in this call, and handed to the model as the
		// set of visible categories.
		Set<IDatiCategoriaTreno> categoriePermesse = new HashSet<>();
		for (IDatiCategoriaTreno dct : tm.values()) {
			JCheckBox jcb = new JCheckBox();
			jcb.setText(dct.getDescrizione(tc));
			if (categorieValoriSalvati == null) {
				jcb.setSelected(true);
				categoriePermesse.add(dct);
			} else {
				if (categorieValoriSalvati.contains(dct.getID())) {
					jcb.setSelected(true);
					categoriePermesse.add(dct);
				}
			}
			// On any toggle the listener rescans all checkboxes against all categories. Each
			// category whose description for the code type equals a checkbox's text exactly is
			// added or removed according to that box. The updated set is then pushed to the model.
			jcb.addItemListener(e -> {
				for (JCheckBox jcb1 : jcbCategorie) {
					for (IDatiCategoriaTreno dct1 : interfacciaOrario.getDatiComuni().getCategorieTreni().getCategorieOrdinate()) {
						String nome = dct1.getDescrizione(tc);
						if (jcb1.getText() != null) {
							if (jcb1.getText().equals(nome)) {
								if (jcb1.isSelected()) {
									categoriePermesse.add(dct1);
								} else {
									categoriePermesse.remove(dct1);
								}
							}
						}					
					}
				}
				tdsMinimiTM.setCategorieVisualizzate(categoriePermesse);
			});
			jcbCategorie.add(jcb);
		}
		// Replaces the list contents; the previous checkboxes and their listeners are no longer
		// shown.
		jListCategorie.setListData(jcbCategorie.toArray(new JCheckBox[jcbCategorie.size()]));
		// Pushes the initial ticked set, so the model matches the list before any toggle.
		tdsMinimiTM.setCategorieVisualizzate(categoriePermesse);
		repaint();
	}

	/**
	 * Works like aggiornaFiltroCategorieTreni, except that station load factor descriptions do not
	 * depend on the code type. Entries without a description are skipped, and entries whose
	 * descriptions differ only by case share one checkbox.
	 */
	private void aggiornaFiltroStationLoadFactor() {
		if (tipoCodiceModel == null) {
			return;
		}
		TreeMap<String, IDatiStationLoadFactor> tm = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		for (IDatiStationLoadFactor dslf : interfacciaOrario.getDatiComuni().getStationLoadFactor().getListaStationLoadFactor()) {
			if (dslf.getDescrizione() != null) {
				tm.put(dslf.getDescrizione(), dslf);
			}
		}
		LinkedList<JCheckBox> jcbStationLoadFactor = new LinkedList<>();
		// Saved station load factor IDs; null means that every entry starts ticked.
		Set<Integer> slfValoriSalvati = (Set<Integer>) (trenoBase.getValoriSalvati("TDSMinimi").get("StationLoadFactorVisualizzati") == null ?
				null : trenoBase.getValoriSalvati("TDSMinimi").get("StationLoadFactorVisualizzati"));
		Set<IDatiStationLoadFactor> slfPermessi = new HashSet<>();
		for (IDatiStationLoadFactor dslf : tm.values()) {
			JCheckBox jcb = new JCheckBox();
			jcb.setText(dslf.getDescrizione());
			if (slfValoriSalvati == null) {
				jcb.setSelected(true);
				slfPermessi.add(dslf);
			} else {
				if (slfValoriSalvati.contains(dslf.getID())) {
					jcb.setSelected(true);
					slfPermessi.add(dslf);
				}
			}
			// Any toggle rebuilds slfPermessi by matching each checkbox's text exactly against
			// every entry's description, then passes the set to the model.
			jcb.addItemListener(e -> {
				for (JCheckBox jcb1 : jcbStationLoadFactor) {
					for (IDatiStationLoadFactor dslf2 : interfacciaOrario.getDatiComuni().getStationLoadFactor().getListaStationLoadFactor()) {
						String nome = dslf2.getDescrizione();
						if (jcb1.getText() != null) {
							if (jcb1.getText().equals(nome)) {
								if (jcb1.isSelected()) {
									slfPermessi.add(dslf2);
								} else {
									slfPermessi.remove(dslf2);
								}
							}
						}
					}
				}
				tdsMinimiTM.setStationLoadFactorVisualizzati(slfPermessi);
			});
			jcbStationLoadFactor.add(jcb);
		}
		jListStationLoadFactor.setListData(jcbStationLoadFactor.toArray(new JCheckBox[jcbStationLoadFactor.size()]));
		// Pushes the initial ticked set, so the model matches the list before any toggle.
		tdsMinimiTM.setStationLoadFactorVisualizzati(slfPermessi);
		repaint();
	}

	@Override
	public void print() {
	}

	@Override
	public void save() {
		// Same path as the save button; the null event is not used.
		jButtonSalvaActionPerformed(null);
	}

	@Override
	public void close() {
		// Frame state, column mapping, actual column widths, selected code type and the IDs of
		// visible categories and station load factors all go into the map read by the constructor
		// and the filter builders.
		Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati("TDSMinimi");
		SalvataggiFrame.salva(this, valoriSalvati);
		mapping = columnModel.getMapping();
		larghezzaCol = new HashMap<>();
		// Widths are read with getWidth(), the size currently shown, and indexed with
		// getColumnCount(true), matching the restore loop.
		for (int x = 0; x < columnModel.getColumnCount(true); x++) {
			larghezzaCol.put(x, columnModel.getColumn(x, true).getWidth());
		}
		valoriSalvati.put("larghezzaCol", larghezzaCol);
		valoriSalvati.put("mapping", mapping);
		valoriSalvati.put("TipoCodice", tipoCodiceModel.getSelectedItemId());
		valoriSalvati.put("CategorieVisualizzate", tdsMinimiTM.getIDCategorieVisualizzate());
		valoriSalvati.put("StationLoadFactorVisualizzati", tdsMinimiTM.getIDStationLoadFactorVisualizzati());
		// Released only after the model has been queried for the visible IDs.
		InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
		dispose();
	}

	@Override
	public void dataRefreshed(DataRefreshedList dataRefreshedList) {
		aggiornaBottoneSalva(interfacciaOrario, jButtonSalva);
		if (dataRefreshedList.datiComuniModificati || dataRefreshedList.infrastrutturaModificata) {
			close();
		}
	}

	@Override
	public void aggiornaBottoneSalva() {
		aggiornaBottoneSalva(interfacciaOrario, jButtonSalva);
	}
}
