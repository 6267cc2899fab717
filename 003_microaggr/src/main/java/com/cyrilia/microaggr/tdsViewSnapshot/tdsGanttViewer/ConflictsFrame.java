/*
 * Lists a set of detected conflicts in a sortable, read-only table and drives which of them the
 * canvas highlights through its showConflicts method. Two exclusive radio buttons pick the mode:
 * "show all" sends the whole list to the canvas and disables the table, while "show selected"
 * clears the canvas and enables the table, so that each later row selection sends only the chosen
 * conflicts. Closing the window sends an empty list so no highlight stays behind.
 */
package com.cyrilia.microaggr.tdsViewSnapshot.tdsGanttViewer;

import com.cyrilia.microaggr.tdsViewSnapshot.Conflict;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableRowSorter;

/**
 * A window to display a list of conflicts
 */
class ConflictsFrame extends javax.swing.JFrame {

	/**
	 * A table model to keep a list of conflicts.
	 */
	private static class ConflictsTableModel extends AbstractTableModel {

		/**
		 * Holds the caller's list itself, not a copy; clear() and the "show all" mode both act on
		 * that same list.
		 */
		private final List<Conflict> conflicts;
		private final String[] columnNames = { "tds id", "train1 id", "train2 id",
				"start time", "end time" };
		/**
		 * Integer classes for the time columns let the row sorter order them numerically rather
		 * than as text.
		 */
		private final Class[] columnClasses = { String.class, String.class,
				String.class, Integer.class, Integer.class };

		/**
		 * Constructor
		 * 
		 * @param conflicts
		 *            the conflicts this table keeps track of
		 */
		public ConflictsTableModel(List<Conflict> conflicts) {
			this.conflicts = conflicts;
		}

		@Override
		public String getColumnName(int column) {
			return columnNames[column];
		}

		@Override
		public Class<?> getColumnClass(int columnIndex) {
			return columnClasses[columnIndex];
		}

		@Override
		public int getColumnCount() {
			return columnNames.length;
		}

		@Override
		public int getRowCount() {
			return conflicts.size();
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			// Any column index outside 0 to 4, such as the -1 used by the selection listener,
			// falls to the default branch and returns the whole Conflict object for that row.
			switch (columnIndex) {
			case 0:
				return conflicts.get(rowIndex).getTdsId();
			case 1:
				// Columns 1 and 2 read the first and second train ids, so each conflict needs at
				// least two of them.
				return conflicts.get(rowIndex).getTrainIds().get(0);
			case 2:
				return conflicts.get(rowIndex).getTrainIds().get(1);
			case 3:
				return conflicts.get(rowIndex).getStartTime();
			case 4:
				return conflicts.get(rowIndex).getEndTime();
			default:
				return conflicts.get(rowIndex);
			}
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			// Every cell is read-only; the table only serves for viewing and selecting.
			return false;
		}

		/**
		 * Clear the table
		 */
		public void clear() {
			conflicts.clear();
		}
	}

	private final TdsGanttCanvas theCanvas;

	/**
	 * Creates new form ConflictsFrame
	 */
	public ConflictsFrame(TdsGanttCanvas canvas, List<Conflict> conflicts) {
		// Must run first, because it creates the label and table used below.
		initComponents();
		this.theCanvas = canvas;

		String labText;
		// With three conflicts, for example, the label reads "3 conflicts detected".
		if (conflicts.isEmpty()) {
			labText = "No conflicts detected";
		} else {
			labText = String.valueOf(conflicts.size())
					+ " conflicts detected";
		}
		label.setText(labText);

		// Replaces the placeholder model set in initComponents; the sorter is built on this same
		// model so it can map view rows back to model rows.
		theTable.setModel(new ConflictsTableModel(conflicts));
		theTable.setRowSorter(new TableRowSorter<>(
				(ConflictsTableModel) theTable.getModel()));
		theTable.getSelectionModel().addListSelectionListener(
				new ListSelectionListener() {
					@Override
					public void valueChanged(ListSelectionEvent e) {
						// Selection changes only reach the canvas while the table holds the focus.
						if (theTable.isFocusOwner()) {
							try {
								List<Conflict> conflicts = new ArrayList<>();
								// getSelectedRows returns view indices; JTable.getValueAt converts
								// each one to a model row through the sorter, and it passes the -1
								// column through unchanged, which yields the Conflict.
								for (int ir : theTable.getSelectedRows()) {
									conflicts.add((Conflict) theTable.getValueAt(
											ir, -1));
								}
								canvas.showConflicts(conflicts);
							} catch (ArrayIndexOutOfBoundsException exc) {
								int i = 0;
							}
						}
					}
				});
		// Brings the canvas and table into line with the initially selected "show all" button: all
		// conflicts shown, table disabled.
		showAllRBActionPerformed(null);
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	@SuppressWarnings("unchecked")
	private void initComponents() {

		buttonGroup1 = new javax.swing.ButtonGroup();
		label = new javax.swing.JLabel();
		jScrollPane1 = new javax.swing.JScrollPane();
		theTable = new javax.swing.JTable();
		showAllRB = new javax.swing.JRadioButton();
		showSelRB = new javax.swing.JRadioButton();

		// Disposing on close is what makes windowClosed fire, which clears the canvas highlight.
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosed(java.awt.event.WindowEvent evt) {
				formWindowClosed(evt);
			}
		});

		label.setText("jLabel1");

		// Placeholder model with four empty rows; the constructor swaps it for the conflicts
		// model.
		theTable
				.setModel(new javax.swing.table.DefaultTableModel(
						new Object[][] { { null, null, null, null },
								{ null, null, null, null },
								{ null, null, null, null },
								{ null, null, null, null } }, new String[] {
								"Title 1", "Title 2", "Title 3", "Title 4" }));
		jScrollPane1.setViewportView(theTable);

		// Adding both buttons to one group makes them mutually exclusive.
		buttonGroup1.add(showAllRB);
		showAllRB.setSelected(true);
		showAllRB.setText("show all");
		showAllRB.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				showAllRBActionPerformed(evt);
			}
		});

		buttonGroup1.add(showSelRB);
		showSelRB.setText("show selected");
		showSelRB.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				showSelRBActionPerformed(evt);
			}
		});

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(
				getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(layout
				.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(
						layout.createSequentialGroup()
								.addContainerGap()
								.addGroup(
										layout.createParallelGroup(
												javax.swing.GroupLayout.Alignment.LEADING)
												.addComponent(label,
														javax.swing.GroupLayout.DEFAULT_SIZE,
														javax.swing.GroupLayout.DEFAULT_SIZE,
														Short.MAX_VALUE)
												.addGroup(
														layout.createSequentialGroup()
																.addComponent(
																		jScrollPane1,
																		javax.swing.GroupLayout.PREFERRED_SIZE,
																		javax.swing.GroupLayout.DEFAULT_SIZE,
																		javax.swing.GroupLayout.PREFERRED_SIZE)
																.addGap(0, 0,
																		Short.MAX_VALUE)))
								.addContainerGap())
				.addGroup(
						layout.createSequentialGroup()
								.addComponent(showAllRB)
								.addPreferredGap(
										javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
								.addComponent(showSelRB).addGap(0, 0,
										Short.MAX_VALUE)));
		layout.setVerticalGroup(layout
				.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(
						layout.createSequentialGroup()
								.addContainerGap()
								.addComponent(label)
								.addPreferredGap(
										javax.swing.LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(
										layout.createParallelGroup(
												javax.swing.GroupLayout.Alignment.BASELINE)
												.addComponent(showAllRB)
												.addComponent(showSelRB))
								.addPreferredGap(
										javax.swing.LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(jScrollPane1,
										javax.swing.GroupLayout.DEFAULT_SIZE,
										553, Short.MAX_VALUE).addContainerGap()));

		pack();
	}

	private void showAllRBActionPerformed(java.awt.event.ActionEvent evt) {
		// Disabling the table stops the user from changing the selection while every conflict is
		// shown.
		theCanvas.showConflicts(((ConflictsTableModel) theTable.getModel()).conflicts);
		theTable.setEnabled(false);
	}

	private void showSelRBActionPerformed(java.awt.event.ActionEvent evt) {
		// The canvas starts empty in this mode and is filled only when the user selects rows.
		theCanvas.showConflicts(java.util.Collections.EMPTY_LIST);
		theTable.setEnabled(true);
	}

	private void formWindowClosed(java.awt.event.WindowEvent evt) {
		theCanvas.showConflicts(Collections.EMPTY_LIST);
	}

	private javax.swing.ButtonGroup buttonGroup1;
	private javax.swing.JScrollPane jScrollPane1;
	private javax.swing.JLabel label;
	private javax.swing.JRadioButton showAllRB;
	private javax.swing.JRadioButton showSelRB;
	private javax.swing.JTable theTable;
}
