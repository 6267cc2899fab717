/*
 * Edits a stop-type table cell with a combo box listing the values supplied at construction, drawn
 * by BulkEditStopTypeListCellRenderer. Each edit session builds a new combo preselected on the
 * cell value. This editor listens to that combo, so the last selection becomes the value returned
 * by getCellEditorValue.
 */
package com.cymelia.base.orario.bulkedit;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.table.TableCellEditor;

public class BulkEditStopTypeCellEditor extends AbstractCellEditor
    implements TableCellEditor, ActionListener {

  /**
   * Current editor value; kept from the previous session when a cell value is not a
   * BulkEditStopTypeValue.
   */
  private BulkEditStopTypeValue stopTypeValue;
  private final List<BulkEditStopTypeValue> listStopTypes;
  private final ListCellRenderer listCellRenderer;

  public BulkEditStopTypeCellEditor(ResourceBundle testi, List<BulkEditStopTypeValue> listBulkEditStopTypeValues) {
    this.listStopTypes = listBulkEditStopTypeValues;
    this.listCellRenderer = new BulkEditStopTypeListCellRenderer(testi);
  }

  @Override
  public Object getCellEditorValue() {
    return stopTypeValue;
  }

  @Override
  public Component getTableCellEditorComponent(
      JTable table, Object value, boolean isSelected, int row, int column) {

    //the value
    if (value instanceof BulkEditStopTypeValue) {
      stopTypeValue = (BulkEditStopTypeValue) value;
    }

    //setup combo
    JComboBox<BulkEditStopTypeValue> combo = new JComboBox<>();
    for (BulkEditStopTypeValue st : listStopTypes) {
      combo.addItem(st);
    }
    // Selecting before adding the listener keeps this preselection from firing actionPerformed.
    // Matching relies on equals, which BulkEditStopTypeValue does not override, so only the same
    // instance is found.
    combo.setSelectedItem(this.stopTypeValue);
    combo.addActionListener(this);
    combo.setRenderer(listCellRenderer);

    if (isSelected) {
      combo.setBackground(table.getSelectionBackground());
    } else {
      combo.setBackground(table.getSelectionForeground());
    }

    return combo;
  }

  @Override
  public void actionPerformed(ActionEvent event) {
    @SuppressWarnings("unchecked")
    JComboBox<BulkEditStopTypeValue> combo = (JComboBox<BulkEditStopTypeValue>) event.getSource();
    // Stores the chosen entry, which may be the unchanged placeholder from getFeasibleValues.
    stopTypeValue = (BulkEditStopTypeValue) combo.getSelectedItem();
  }
}
