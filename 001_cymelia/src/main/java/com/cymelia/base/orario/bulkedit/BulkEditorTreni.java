/*
 * Edits a batch of trains at once. Each table row stands for one relative step along the trains'
 * rerouting paths, and a value changed in a row is written to the matching passage of every train
 * in the batch. The constructor removes duplicate trains by IDTreno and builds the table model
 * from the locations of one path plus the location pairs gathered from all trains. It then fills
 * the two train-number lists. Selecting table rows lists the trains whose times are interpolated
 * there; the edit button clears those interpolation flags and applies every changed field inside
 * one action group. Timetable refreshes drop the affected trains from the batch, and close stores
 * the column widths and releases the timetable interface.
 */
package com.cymelia.base.orario.bulkedit;

import com.cymelia.base.TrenoBase;
import com.cymelia.base.orario.bulkreroute.ReroutableElement;
import com.cymelia.base.orario.bulkreroute.ReroutingPath;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.ComparatoreNumeroTreno;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.fondamentali.tabelle.CustomTableColumnModel;
import com.cymelia.fondamentali.tabelle.RXTable;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.PersistenzaHelper;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.motoreOrario.strutture.VincoloOrarioException;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.IDatiLocalita;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.TipoPassaggio;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.LayoutStyle;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Passes itself to InterfacciaOrarioFactory when built and releases that link in close, so the
 * obtained interface stays tied to this window's lifetime.
 */
public class BulkEditorTreni extends TrenoFrame implements AcceleratedWindow, TimetableRefreshable  {
	
	/**
	 * Holds the saved window values, read and written under the key "BulkEditorTreni" by the
	 * constructor and by close.
	 */
	private final TrenoBase tb;
	private final InterfacciaOrario io;
	/**
	 * Loaded in the constructor; if the bundle is missing or its VersioneProgramma differs from
	 * TrenoMain.versioneProgramma, the program exits before the window is built.
	 */
	private ResourceBundle testi;
	/**
	 * The trains being edited, one element per IDTreno with the first occurrence kept. It shrinks
	 * when trains are removed by hand or by a refresh. Its values drive the per-row location
	 * pairs, the edit loop and the "in editing" list.
	 */
	private final Map<IDTreno, ReroutableElement> reroutableElementsMap;
	private BulkEditorTreniTableModel tableModel;
	/**
	 * Set before the edit button writes anything and left true until the window closes, so
	 * dataRefreshed ignores the refreshes caused by this window's own changes.
	 */
	private boolean isEditing = false;

	/** Creates new form BulkEditorTreni */
	public BulkEditorTreni(TrenoBase tb, IDatiTipoCodice tipoCodice, Collection<ReroutableElement> reroutableElements) {
		this.tb = tb;
		reroutableElementsMap = new HashMap<>();
		for (ReroutableElement re : reroutableElements) {
			// Later elements with an already seen train ID are skipped, so each train is edited
			// once even if it appears several times in the input.
			if (!reroutableElementsMap.containsKey(re.getIdTreno())) {
				reroutableElementsMap.put(re.getIdTreno(), re);
			}
		}
		this.io = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
		try {
			// Any mismatch or missing bundle ends the whole process with status 0 rather than
			// showing the window.
			this.testi = ResourceBundle.getBundle( "com.cymelia.base.orario.bulkedit.testi", TrenoMain.lingua );
			if (!this.testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
				System.exit(0);	
			}
		} catch (java.util.MissingResourceException e) {
			System.exit(0);
		}
		// Both helpers read io and reroutableElementsMap, so this line must come after both are
		// set. The model is built before initComponents because jTableEditor gets this model right
		// after the components exist.
		this.tableModel = new BulkEditorTreniTableModel(getListaLocalita(reroutableElements), 
				tipoCodice, testi,  getBulkPathReroutingTrains());
		initComponents();

		//DEFINIZIONE DEL MODELLO DELLA TABELLA DA COLLEGARE AL JTABLE
		CustomTableColumnModel columnModel = new CustomTableColumnModel(jTableEditor);
		jTableEditor.setColumnModel(columnModel);
		jTableEditor.setModel(tableModel);
		jTableEditor.setDefaultRenderer(String.class, new BulkEditIntCellRenderer());
		jTableEditor.setDefaultRenderer(BulkEditStopTypeValue.class, new BulkEditStopTypeCellRenderer(testi));
		// The stop-type editor offers the fixed set returned by getFeasibleValues, including the
		// labels taken from testi.
		jTableEditor.setDefaultEditor(BulkEditStopTypeValue.class, new BulkEditStopTypeCellEditor(testi, BulkEditStopTypeValue.getFeasibleValues(testi)));
		Map<String, Object> valoriSalvati = tb.getValoriSalvati("BulkEditorTreni");
		// Restores the frame state saved by SalvataggiFrame.salva in close.
		SalvataggiFrame.carica(this, valoriSalvati);

		// SETTAGGIO DEI TESTI DELLA FINESTRA
		setTitle(testi.getString("BulkEditorTreni.title"));

		// The pattern gets the number of distinct trains as its {0} argument. The interpolated
		// list starts at 0 because no table row is selected yet.
		jLabelTreniInEditing.setText(MessageFormat.format(testi.getString("BulkEditorTreni.listaTreniEditing"), reroutableElementsMap.size()));
		jLabelTreniInterpolati.setText(MessageFormat.format(testi.getString("BulkEditorTreni.listaTreniInterpolati"), 0));
		jLabelXExplanation.setText(testi.getString("BulkEditorTreni.spiegazioneX"));
		
		jButtonEdit.setText(testi.getString("BulkEditorTreni.modifica"));
		jButtonCopyAllEditingList.setText(testi.getString("BulkEditorTreni.copiaTutti"));
		jButtonCopyAllInterpolatedList.setText(testi.getString("BulkEditorTreni.copiaTutti"));
		jButtonCopySelectedEditingList.setText(testi.getString("BulkEditorTreni.copiaSelezionati"));
		jButtonCopySelectedInterpolatedList.setText(testi.getString("BulkEditorTreni.copiaSelezionati"));
		jButtonRemoveInterpolatedList.setText(testi.getString("BulkEditorTreni.eliminaTreniDaLista"));

		// All four copy buttons are hidden, although their action listeners stay registered.
		jButtonCopyAllEditingList.setVisible(false);
		jButtonCopySelectedEditingList.setVisible(false);
		jButtonCopyAllInterpolatedList.setVisible(false);
		jButtonCopySelectedInterpolatedList.setVisible(false);		
		this.updateListNumeriTrenoInEditing();

		//CARICAMENTO LARGHEZZA COLONNE
		Map<Integer, Integer> mapLarghezzaColonne = (Map<Integer, Integer>)valoriSalvati.get("LarghezzaColonne");
		if (mapLarghezzaColonne != null) {
			// Any exception, for example a saved index beyond the current column count, stops
			// applying the remaining widths and leaves the defaults.
			try {
				for (Integer col : mapLarghezzaColonne.keySet()) {
					columnModel.getColumn(col).setPreferredWidth(mapLarghezzaColonne.get(col));
				}
			} catch (Exception e) {
			}
		}
		// Each change in table selection rebuilds the interpolated-trains list from the rows now
		// selected.
		jTableEditor.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent event) {
				updateEditingTrainsSelection();
			}
		});
		smartPack();
	}
	
	/**
	 * Builds, for each table row number starting at 1, the set of location pairs that row covers
	 * across all trains. For a path with passStart 3 and passEnd 6, p takes 3, 4 and 5, giving
	 * keys 1, 2 and 3 with the route pairs (2,3), (3,4) and (4,5) by list index. Paths of
	 * different trains with the same offset share one key, and the HashSet merges equal pairs,
	 * depending on the pair's equals.
	 */
	private Map<Integer, Collection<BulkDatiPercorsoLocalita>> getBulkPathReroutingTrains() {
		Map<Integer, Collection<BulkDatiPercorsoLocalita>> dplMap = new HashMap<>();
		for (ReroutableElement re : reroutableElementsMap.values()) {			
			// Route length is used to tell whether passage p has a following location; p counts
			// from 1, so route index p-1 is passage p.
			int lunghezzaPercorsoTreno = io.getTreni().getPercorso(re.getIdTreno()).size();
			for (ReroutingPath rp : re.getDescendingPathsList()) {
				for (int p = rp.getPassStart(); p < rp.getPassEnd(); p++) {
					int i = p - rp.getPassStart();
					if (!dplMap.containsKey(i+1)) {
						dplMap.put(i+1, new HashSet<>());
					}
					// The second location is null when p is the last passage of the route, since
					// index p would be past the end.
					dplMap.get(i+1).add(new BulkDatiPercorsoLocalita(io.getTreni().getPercorso(re.getIdTreno()).get(p-1),
							p<lunghezzaPercorsoTreno? io.getTreni().getPercorso(re.getIdTreno()).get(p) : null));
				}
			}
		}
		return dplMap;
	}

	/**
	 * Returns the locations from passStart to passEnd inclusive, so a path from 3 to 6 yields 4
	 * locations for its 3 table rows. Locations are resolved by idLocalita through the
	 * infrastructure map.
	 */
	private List<IDatiLocalita> getListaLocalita(Collection<ReroutableElement> reroutableElements) {
		List<IDatiLocalita> listLocalita = new ArrayList<>();
		for (ReroutableElement re : reroutableElements) {
			for (ReroutingPath rp : re.getDescendingPathsList()) {
				for (int p = rp.getPassStart(); p <= rp.getPassEnd(); p++) {
					listLocalita.add(io.getInfrastruttura().mapLocalita().get(io.getTreni().getPercorso(re.getIdTreno()).get(p-1).idLocalita));
				}
				// Returns after the first rerouting path of the first element that has one, so the
				// header locations come from that single path.
				return listLocalita;
			}
		}
		return listLocalita;
	}
	
	private void updateListNumeriTrenoInEditing() {		
		updateJListNumeriTreno(jListNumeriTrenoInEditing, jLabelTreniInEditing, 
				testi.getString("BulkEditorTreni.listaTreniEditing"), reroutableElementsMap.keySet());
	}
	
	private void updateListNumeriTrenoInterpolati(Collection<IDTreno> idtColl) {
		updateJListNumeriTreno(jListNumeriTrenoInterpolati, jLabelTreniInterpolati, 
				testi.getString("BulkEditorTreni.listaTreniInterpolati"), idtColl);
	}
	
	/**
	 * Shows the train numbers of the given IDs, sorted with ComparatoreNumeroTreno, and sets the
	 * label to the pattern with the ID count as {0}.
	 */
	private void updateJListNumeriTreno(JList list, JLabel label, String message, Collection<IDTreno> idtColl) {
		List<String> numeriTrenoList = new ArrayList<>();
		for (IDTreno idt : idtColl) {
			numeriTrenoList.add(io.getTreni().getNumeroTreno(idt));
		}
		Collections.sort(numeriTrenoList, new ComparatoreNumeroTreno());
		list.removeAll();
		list.setListData(numeriTrenoList.toArray());
		// The count is taken from the ID collection, not from the list, so two IDs with the same
		// number still count as two.
		label.setText(MessageFormat.format(message, idtColl.size()));
	}
	
	/**
	 * Joins every list entry with newlines and no trailing separator; an empty list gives an empty
	 * string.
	 */
	private String getListDataAsString(JList list) {
		String str = "";
		for (int i=0; i<list.getModel().getSize(); i++) {
			if (!str.isEmpty()) {
				str = str + "\n";
			}
			str = str + list.getModel().getElementAt(i);
		}
		return str;
	}
	
	/**
	 * Same join, but only over the selected entries, in ascending index order as JList reports
	 * them.
	 */
	private String getListSelectedDataAsString(JList list) {
		String str = "";
		for (int i : list.getSelectedIndices()) {
			if (!str.isEmpty()) {
				str = str + "\n";
			}
			str = str + list.getModel().getElementAt(i);
		}
		return str;
	}
	
	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents() {

		jScrollPane1 = new javax.swing.JScrollPane();
		jTableEditor = new RXTable ();
		jButtonEdit = new javax.swing.JButton();
		jLabelXExplanation = new javax.swing.JLabel();
		jPanel1 = new javax.swing.JPanel();
		jPanel2 = new javax.swing.JPanel();
		jLabelTreniInEditing = new javax.swing.JLabel();
		jPanel4 = new javax.swing.JPanel();
		jButtonCopyAllEditingList = new javax.swing.JButton();
		jButtonCopySelectedEditingList = new javax.swing.JButton();
		jScrollPane4 = new javax.swing.JScrollPane();
		jListNumeriTrenoInEditing = new javax.swing.JList<String>();
		jPanel3 = new javax.swing.JPanel();
		jLabelTreniInterpolati = new javax.swing.JLabel();
		jPanel5 = new javax.swing.JPanel();
		jButtonCopyAllInterpolatedList = new javax.swing.JButton();
		jButtonRemoveInterpolatedList = new javax.swing.JButton();
		jButtonCopySelectedInterpolatedList = new javax.swing.JButton();
		jScrollPane5 = new javax.swing.JScrollPane();
		jListNumeriTrenoInterpolati = new javax.swing.JList<String>();

		// Closing through the window frame also runs close via formWindowClosing, so column widths
		// are saved and the timetable interface is released on that path too.
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(java.awt.event.WindowEvent evt) {
				formWindowClosing(evt);
			}
		});

		jScrollPane1.setViewportView(jTableEditor);

		jButtonEdit.setText("edt");
		jButtonEdit.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonEditActionPerformed(evt);
			}
		});

		jLabelXExplanation.setText("editing");

		// One row and two columns with a 10-pixel horizontal gap: the "in editing" panel on the
		// left and the "interpolated" panel on the right.
		jPanel1.setLayout(new java.awt.GridLayout(1, 2, 10, 0));

		jLabelTreniInEditing.setText("editing");

		jButtonCopyAllEditingList.setText("cp");
		jButtonCopyAllEditingList.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonCopyAllEditingListActionPerformed(evt);
			}
		});

		jButtonCopySelectedEditingList.setText("cp");
		jButtonCopySelectedEditingList.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonCopySelectedEditingListActionPerformed(evt);
			}
		});

		GroupLayout jPanel4Layout = new GroupLayout(jPanel4);
		jPanel4.setLayout(jPanel4Layout);
		jPanel4Layout.setHorizontalGroup(
				jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(GroupLayout.Alignment.TRAILING, jPanel4Layout.createSequentialGroup()
						.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addComponent(jButtonCopyAllEditingList)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jButtonCopySelectedEditingList)
						.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
				);
		jPanel4Layout.setVerticalGroup(
				jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(jPanel4Layout.createSequentialGroup()
						.addGap(0, 0, 0)
						.addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
								.addComponent(jButtonCopyAllEditingList)
								.addComponent(jButtonCopySelectedEditingList))
						.addGap(0, 0, 0))
				);

		jScrollPane4.setViewportView(jListNumeriTrenoInEditing);

		GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
		jPanel2.setLayout(jPanel2Layout);
		jPanel2Layout.setHorizontalGroup(
				jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addComponent(jPanel4, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addGroup(jPanel2Layout.createSequentialGroup()
						.addComponent(jLabelTreniInEditing)
						.addGap(0, 273, Short.MAX_VALUE))
				.addComponent(jScrollPane4)
				);
		jPanel2Layout.setVerticalGroup(
				jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(jPanel2Layout.createSequentialGroup()
						.addGap(0, 0, 0)
						.addComponent(jLabelTreniInEditing)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jScrollPane4)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jPanel4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				);

		jPanel1.add(jPanel2);

		jLabelTreniInterpolati.setText("int");

		jButtonCopyAllInterpolatedList.setText("cp");
		jButtonCopyAllInterpolatedList.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonCopyAllInterpolatedListActionPerformed(evt);
			}
		});

		jButtonRemoveInterpolatedList.setText("rem");
		jButtonRemoveInterpolatedList.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonRemoveInterpolatedListActionPerformed(evt);
			}
		});

		jButtonCopySelectedInterpolatedList.setText("cp");
		jButtonCopySelectedInterpolatedList.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonCopySelectedInterpolatedListActionPerformed(evt);
			}
		});

		GroupLayout jPanel5Layout = new GroupLayout(jPanel5);
		jPanel5.setLayout(jPanel5Layout);
		jPanel5Layout.setHorizontalGroup(
				jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(jPanel5Layout.createSequentialGroup()
						.addComponent(jButtonCopyAllInterpolatedList)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jButtonCopySelectedInterpolatedList)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addComponent(jButtonRemoveInterpolatedList)
						.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
				);
		jPanel5Layout.setVerticalGroup(
				jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(jPanel5Layout.createSequentialGroup()
						.addGap(0, 0, 0)
						.addGroup(jPanel5Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
								.addComponent(jButtonCopyAllInterpolatedList)
								.addComponent(jButtonRemoveInterpolatedList)
								.addComponent(jButtonCopySelectedInterpolatedList))
						.addGap(0, 0, 0))
				);

		jScrollPane5.setViewportView(jListNumeriTrenoInterpolati);
		GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
		jPanel3.setLayout(jPanel3Layout);
		jPanel3Layout.setHorizontalGroup(
				jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(jPanel3Layout.createSequentialGroup()
						.addComponent(jLabelTreniInterpolati)
						.addGap(0, 0, Short.MAX_VALUE))
				.addComponent(jPanel5, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addComponent(jScrollPane5, GroupLayout.DEFAULT_SIZE, 305, Short.MAX_VALUE)
				);
		jPanel3Layout.setVerticalGroup(
				jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(jPanel3Layout.createSequentialGroup()
						.addComponent(jLabelTreniInterpolati)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jScrollPane5)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jPanel5, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				);

		jPanel1.add(jPanel3);

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addComponent(jScrollPane1)
								.addGroup(layout.createSequentialGroup()
										.addGap(0, 0, Short.MAX_VALUE)
										.addComponent(jButtonEdit)
										.addGap(0, 0, Short.MAX_VALUE))
								.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
										.addGap(0, 0, Short.MAX_VALUE)
										.addComponent(jLabelXExplanation))
										.addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
										.addContainerGap())
				);
		// From top to bottom: explanation label, table, the two list panels, and the edit button,
		// which is centred by the flexible gaps in the horizontal group.
		layout.setVerticalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
						.addContainerGap()
						.addComponent(jLabelXExplanation)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 210, Short.MAX_VALUE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jButtonEdit)
						.addContainerGap())
				);

		pack();
	}

	/**
	 * Collects the passages whose interpolation flag must be cleared before editing. For each
	 * edited row it takes both ends of the segment: passage p if interpolated, and p+1 if it
	 * exists and is interpolated. With passStart 3 and row 0 edited, where route indexes 2 and 3
	 * are both interpolated, the result is [3, 4]. The set removes duplicates shared by adjacent
	 * rows, and the list is sorted ascending.
	 */
	private List<Integer> getListPassaggiDaDisinterpolare(ReroutableElement re) {
		Set<Integer> setRimozioni = new HashSet<>();
		List<DatiPercorsoLocalita> percorso = io.getTreni().getPercorso(re.getIdTreno());
		for (ReroutingPath rp : re.getDescendingPathsList()) {
			for (int p = rp.getPassStart(); p < rp.getPassEnd(); p++) {
				// Row index p - passStart is the same offset mapping used by
				// getBulkPathReroutingTrains, so row i always refers to passage passStart+i of
				// every train.
				BulkEditRowTreno row = tableModel.getRows().get(p - rp.getPassStart());
				if (row.hasEdits()) {
					if (percorso.get(p-1).orarioInterpolato) {
						setRimozioni.add(p);
					}
					// Passage p+1 exists only when the route holds more than p entries.
					if (percorso.size() > p) {
						if (percorso.get(p).orarioInterpolato) {
							setRimozioni.add(p+1);
						}
					}
				}
			}
		}
		List<Integer> listRimozioni = new ArrayList<>(setRimozioni);
		Collections.sort(listRimozioni);
		return listRimozioni;
	}

	/**
	 * Writes the table edits into every train of the batch. It first asks for confirmation when
	 * interpolations would be affected, then clears interpolation flags, then applies each changed
	 * field, and finally commits one action group and closes the window.
	 */
	private void jButtonEditActionPerformed(java.awt.event.ActionEvent evt) {
		for (int i=0; i<tableModel.getRowCount(); i++) {
			BulkEditRowTreno row = tableModel.getRows().get(i);
			BulkEditRowTreno nextRow = i+1<tableModel.getRowCount()? tableModel.getRows().get(i+1) : null;
			// Confirmation is needed when an edited row has interpolated trains, or when the
			// following row has any interpolated trains whether or not it is edited.
			if ((row.hasEdits() && row.getInterpolatedTrains() != null && !row.getInterpolatedTrains().isEmpty()) ||
					(nextRow != null && nextRow.getInterpolatedTrains() != null && !nextRow.getInterpolatedTrains().isEmpty())) {
				// Asked at most once: a result other than 11 abandons the edit with nothing
				// changed, otherwise the break skips checking the remaining rows.
				if (TrenoOptionPane.showConfirmDialog(this, 
						testi.getString("BulkEditorTreni.confermaRimozioneInterpolazioni"),
						testi.getString("BulkEditorTreni.conferma"), 
						7) != 11) {
					return;
				}
				break;
			}
		}
		// Set before the first write so the refreshes triggered by these changes are not handled
		// by dataRefreshed as changes from elsewhere.
		isEditing = true;
		// Every change below joins one action group, closed by the commit after the try.
		io.getAzioniManager().iniziaGruppoAzioni();
		try {
			for (ReroutableElement re : reroutableElementsMap.values()) {
				// Interpolation flags are cleared before any value is written, so the edits are
				// not applied to passages still marked as interpolated.
				for (int p : getListPassaggiDaDisinterpolare(re)) {
					io.getTreni().setOrarioInterpolato(re.getIdTreno(), p, false);
				}
				for (ReroutingPath rp : re.getDescendingPathsList()) {
					for (int p = rp.getPassStart(); p < rp.getPassEnd(); p++) {
						BulkEditRowTreno row = tableModel.getRows().get(p - rp.getPassStart());
						if (row.hasEdits()) {
							DatiPercorsoLocalita dpl = io.getTreni().getPercorso(re.getIdTreno()).get(p-1);
							// Passage 1 never gets its stop type changed; all other fields are
							// still applied to it.
							if (p != 1 && !row.getStopType().isUnchanged()) {
								io.getTreni().setTipoPassaggio(re.getIdTreno(), p, row.getStopType().getValue(), false);
							}
							// Stop-time fields are applied only when the passage's tipoPassaggio
							// is one of these five stop kinds, read from dpl; for other passages
							// they are skipped.
							if (dpl.tipoPassaggio == TipoPassaggio.FERMATA || 
									dpl.tipoPassaggio == TipoPassaggio.FERMATA_DISCESA || 
									dpl.tipoPassaggio == TipoPassaggio.FERMATA_SALITA || 
									dpl.tipoPassaggio == TipoPassaggio.FERMATA_SENZA_ORARIO || 
									dpl.tipoPassaggio == TipoPassaggio.FERMATA_SERVIZIO) {

								if (!row.getStopTime().isUnchanged()) {
									io.getTreni().setTempoDiSosta(re.getIdTreno(), p, row.getStopTime().getValue(), true);
								}
								if (!row.getMinST().isUnchanged()) {
									io.getTreni().setTDSMinimo(re.getIdTreno(), p, row.getMinST().getValue(), true);
								}
								if (!row.getRecST().isUnchanged()) {
									io.getTreni().setTDSAdd(re.getIdTreno(), p, row.getRecST().getValue(), true);
								}
							}
							// Each field is written only if its cell is not marked unchanged, so
							// untouched fields keep each train's own value.
							if (!row.getMRT().isUnchanged()) {
								io.getTreni().setTDPMinimo(re.getIdTreno(), p, row.getMRT().getValue(), true);
							}
							if (!row.getPM().isUnchanged()) {
								io.getTreni().setTDPUlt(re.getIdTreno(), p, row.getPM().getValue(), true);
							}
							if (!row.getRM().isUnchanged()) {
								io.getTreni().setTDPAdd(re.getIdTreno(), p, row.getRM().getValue(), true);
							}
							if (!row.getSM().isUnchanged()) {
								io.getTreni().setTDPSupp(re.getIdTreno(), p, row.getSM().getValue(), true);
							}
							if (!row.getSuppST().isUnchanged()) {
								io.getTreni().setTDSSupp(re.getIdTreno(), p, row.getSuppST().getValue(), true);
							}
							if (!row.getVelocitaImpostazione().isUnchanged()) {
								io.getTreni().setVelocitaImpostazione(re.getIdTreno(), p, row.getVelocitaImpostazione().getValue());
							}
							if (!row.getVelocitaMassima().isUnchanged()) {
								io.getTreni().setVelocitaMassima(re.getIdTreno(), p, row.getVelocitaMassima().getValue());
							}
							if (!row.getRT().isUnchanged()) {
								io.getTreni().setTempoPercorrenza(re.getIdTreno(), p, row.getRT().getValue(), true);
							}
						}
					}
				}
			}
		} catch (PermessiException e) {
			TrenoOptionPane.showMessageDialog(this, e.getMessage(),
					testi.getString("BulkEditorTreni.error"), 2);
		} catch (VincoloOrarioException e) {
			TrenoOptionPane.showMessageDialog(this, e.getMessage(),
					testi.getString("BulkEditorTreni.error"), 2);
		}

		// Runs after success and after either handled exception, so the action group opened above
		// is always closed.
		io.getAzioniManager().commitGruppoAzioni();
		close();
	}

	/**
	 * Delegates to close so the column widths are stored and the timetable interface is released.
	 */
	private void formWindowClosing(java.awt.event.WindowEvent evt) {
		close();
	}

	/**
	 * Copies all train numbers in the editing list to the system clipboard, one per line.
	 */
	private void jButtonCopyAllEditingListActionPerformed(java.awt.event.ActionEvent evt) {
		Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
		StringSelection stsel = new StringSelection(getListDataAsString(jListNumeriTrenoInEditing));
		cb.setContents(stsel, stsel);
	}

	/**
	 * Copies all train numbers in the interpolated list to the system clipboard, one per line.
	 */
	private void jButtonCopyAllInterpolatedListActionPerformed(java.awt.event.ActionEvent evt) {
		Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
		StringSelection stsel = new StringSelection(getListDataAsString(jListNumeriTrenoInterpolati));
		cb.setContents(stsel, stsel);
	}
	
	/**
	 * Removes the selected interpolated trains from the batch and rebuilds both lists and the
	 * table's per-row data from the trains that remain.
	 */
	private void jButtonRemoveInterpolatedListActionPerformed(java.awt.event.ActionEvent evt) {
		if (jListNumeriTrenoInterpolati.getSelectedIndices().length == 0) return;
		Set<IDTreno> idtToRemove = new HashSet<>();
		for (int i : jListNumeriTrenoInterpolati.getSelectedIndices()) {
			// Numbers are mapped back to train IDs; an ID that is not in the batch has no effect
			// on the removal below.
			idtToRemove.add(io.getTreni().getIDTrenoDaNumero(jListNumeriTrenoInterpolati.getModel().getElementAt(i)));
		}
		for (IDTreno idt : idtToRemove) {
			reroutableElementsMap.remove(idt);
		}
		
		// Removing the last train leaves nothing to edit, so a message is shown and the window is
		// closed.
		if (reroutableElementsMap.isEmpty()) {
			TrenoOptionPane.showMessageDialog(this, testi.getString("BulkEditorTreni.tuttiITreniModificatiRimossi"),
					testi.getString("BulkEditorTreni.error"), 2);
			close();
		}		

		updateListNumeriTrenoInEditing();
		// The interpolated list is rebuilt from the current table selection, so trains just
		// removed can still appear there if the rows still report them.
		updateEditingTrainsSelection();
		tableModel.updateEditingData(getBulkPathReroutingTrains());
	}	

	/**
	 * Copies only the selected interpolated train numbers to the clipboard, one per line.
	 */
	private void jButtonCopySelectedInterpolatedListActionPerformed(java.awt.event.ActionEvent evt) {
		Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
		StringSelection stsel = new StringSelection(getListSelectedDataAsString(jListNumeriTrenoInterpolati));
		cb.setContents(stsel, stsel);
	}

	/**
	 * Copies only the selected editing-list train numbers to the clipboard, one per line.
	 */
	private void jButtonCopySelectedEditingListActionPerformed(java.awt.event.ActionEvent evt) {
		Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
		StringSelection stsel = new StringSelection(getListSelectedDataAsString(jListNumeriTrenoInEditing));
		cb.setContents(stsel, stsel);
	}	
	
	/**
	 * Builds the union of the interpolated trains of all selected rows; the set lists a train once
	 * even if several selected rows report it.
	 */
	private void updateEditingTrainsSelection() {
		Set<IDTreno> treniInterpolati = new HashSet<>();
		for (int r : jTableEditor.getSelectedRows()) {
			treniInterpolati.addAll(tableModel.getRows().get(r).getInterpolatedTrains());
		}
		updateListNumeriTrenoInterpolati(treniInterpolati);
	}
	
	// Variables declaration - do not modify
	private javax.swing.JButton jButtonCopyAllEditingList;
	private javax.swing.JButton jButtonCopyAllInterpolatedList;
	private javax.swing.JButton jButtonCopySelectedEditingList;
	private javax.swing.JButton jButtonCopySelectedInterpolatedList;
	private javax.swing.JButton jButtonEdit;
	private javax.swing.JButton jButtonRemoveInterpolatedList;
	private javax.swing.JLabel jLabelTreniInEditing;
	private javax.swing.JLabel jLabelTreniInterpolati;
	private javax.swing.JLabel jLabelXExplanation;
	private javax.swing.JList<String> jListNumeriTrenoInEditing;
	private javax.swing.JList<String> jListNumeriTrenoInterpolati;
	private javax.swing.JPanel jPanel1;
	private javax.swing.JPanel jPanel2;
	private javax.swing.JPanel jPanel3;
	private javax.swing.JPanel jPanel4;
	private javax.swing.JPanel jPanel5;
	private javax.swing.JScrollPane jScrollPane1;
	private javax.swing.JScrollPane jScrollPane4;
	private javax.swing.JScrollPane jScrollPane5;
	private javax.swing.JTable jTableEditor;
	// End of variables declaration

	@Override
	public void dataRefreshed(DataRefreshedList dataRefreshedList) {
		// Ignored once the edit button has started writing, since those changes come from this
		// window.
		if (isEditing) return;
		if (dataRefreshedList != null) {
			if (dataRefreshedList.treniModificati != null) {
				List<String> numeriTrenoRimossi = new ArrayList<>();
				// Any modified train that belongs to the batch is dropped, and its number is kept
				// for the warning.
				for (IDTreno idtMod : dataRefreshedList.treniModificati) {
					if (reroutableElementsMap.containsKey(idtMod)) {
						reroutableElementsMap.remove(idtMod);
						numeriTrenoRimossi.add(io.getTreni().getNumeroTreno(idtMod));
					}
				}
				if (!numeriTrenoRimossi.isEmpty()) {
					// If no trains remain, an error is shown and the window closes. Otherwise the
					// remaining trains are kept and the user is warned.
					if (reroutableElementsMap.isEmpty()) {
						TrenoOptionPane.showMessageDialog(this,
								testi.getString("BulkEditorTreni.tuttiITreniModificatiRimossi"),
								testi.getString("BulkEditorTreni.error"), 2);
						close();
					} else {
						// The removed numbers are sorted without regard to case and joined with ",
						// ", so trains "b7" and "A3" give "A3, b7" as the pattern's {0}.
						Collections.sort(numeriTrenoRimossi, String.CASE_INSENSITIVE_ORDER);
						String nts = "";
						for (String nt : numeriTrenoRimossi) {
							if (!nts.isEmpty()) {
								nts += ", ";
							}
							nts += nt;
						}
						TrenoOptionPane.showMessageDialog(this, 
								MessageFormat.format(testi.getString("BulkEditorTreni.treniModificatiRimossi"), nts),
								testi.getString("BulkEditorTreni.warning"), 2);
						updateListNumeriTrenoInEditing();
						// The table's per-row location data is rebuilt from the remaining trains
						// so rows no longer include the dropped ones.
						tableModel.updateEditingData(getBulkPathReroutingTrains());
					}
				}
			}
		}
	}

	@Override
	public void aggiornaBottoneSalva() {
		// Delegates saving the shared data and timetable to PersistenzaHelper with this window's
		// interface.
		PersistenzaHelper.salvaDatiComuniEOrario(io, this);
	}

	@Override
	public void print() {
		
	}

	@Override
	public void save() {
		
	}

	/**
	 * Saves the column widths and the frame state, releases the timetable interface obtained in
	 * the constructor, and disposes the frame.
	 */
	@Override
	public void close() {
		Map<String, Object> valoriSalvati = tb.getValoriSalvati("BulkEditorTreni");
		CustomTableColumnModel columnModel = (CustomTableColumnModel)jTableEditor.getColumnModel();
		Map<Integer, Integer> mapLarghezzaColonne = new HashMap<>();
		for (int c = 0; c < columnModel.getColumnCount(); c++) {
			// Stores the current width under each column's index, the same keys the constructor
			// uses to restore preferred widths.
			mapLarghezzaColonne.put(c, columnModel.getColumn(c).getWidth());
		}
		// Replaces any earlier width map under "LarghezzaColonne" in the shared saved values.
		valoriSalvati.put("LarghezzaColonne", mapLarghezzaColonne);
		SalvataggiFrame.salva(this, valoriSalvati);
		// Releases the link made by getInterfacciaOrario(tb, this); io should not be used after
		// this call.
		InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
		this.dispose();
	}
	
}
