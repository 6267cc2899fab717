/*
 * Draws a stop-type table cell. An unchanged value shows its summary of existing types on the
 * normal, row-striped background. An edited value shows the localized label of its new type on the
 * edited highlight color shared with BulkEditIntCellRenderer.
 */
package com.cymelia.base.orario.bulkedit;

import java.awt.Color;
import java.awt.Component;
import java.util.ResourceBundle;

import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;

public class BulkEditStopTypeCellRenderer extends DefaultTableCellRenderer {

  private final ResourceBundle testi;

  public BulkEditStopTypeCellRenderer(ResourceBundle testi) {
    this.testi = testi;
  }

  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
    // Other values return the renderer without resetting text or colors, so it keeps whatever the
    // previous cell set.
    if (!(value instanceof BulkEditStopTypeValue)) {
      return this;
    }

    BulkEditStopTypeValue stVal = (BulkEditStopTypeValue) value;

    if (stVal.isUnchanged()) {
      if (!isSelected && !hasFocus) {
        this.setForeground(table.getForeground());

        // Even rows take the table cell default background and odd rows the alternate row color,
        // both read from UIManager defaults.
        if ((row % 2) == 0) {
          this.setBackground(new Color(UIManager.getDefaults().getColor("Table:\"Table.cellRenderer\".background").getRGB()));
        }
        else {
          this.setBackground(UIManager.getDefaults().getColor("Table.alternateRowColor"));
        }
      }
      else {
        this.setBackground(table.getSelectionBackground());
        this.setForeground(table.getSelectionForeground());
      }
    }
    else {
      if (!isSelected && !hasFocus) {
        this.setForeground(table.getForeground());

        // Unselected edited cells use the shared edited color as background.
        this.setBackground(BulkEditIntCellRenderer.SELECTED_EDITED_BACKGROUND_COLOR);
      }
      else {
        this.setBackground(table.getSelectionBackground());

        // When the cell is selected, the edited color moves to the foreground, brightened, so the
        // edit stays visible over the selection background.
        this.setForeground(BulkEditIntCellRenderer.SELECTED_EDITED_BACKGROUND_COLOR.brighter());
      }
    }

    if (stVal.isUnchanged()) {
      // toString gives "x" when no existing data is defined, otherwise the parenthesized list of
      // existing types.
      setText(stVal.toString());
    }
    else {
      // Edited values map each type to its text-bundle key; a type outside these cases keeps the
      // previous text.
      switch (stVal.getValue()) {
        case ARRIVO:
          setText(testi.getString("BulkEditStopTypeValue.arrivo"));
          break;
        case PARTENZA:
          setText(testi.getString("BulkEditStopTypeValue.partenza"));
          break;
        case FERMATA:
          setText(testi.getString("BulkEditStopTypeValue.fermata"));
          break;
        case FERMATA_SALITA:
          setText(testi.getString("BulkEditStopTypeValue.fermataSalita"));
          break;
        case FERMATA_DISCESA:
          setText(testi.getString("BulkEditStopTypeValue.fermataDiscesa"));
          break;
        case TRANSITO:
          setText(testi.getString("BulkEditStopTypeValue.transito"));
          break;
        case FERMATA_SERVIZIO:
          setText(testi.getString("BulkEditStopTypeValue.fermataServizio"));
          break;
        case FERMATA_SENZA_ORARIO:
          setText(testi.getString("BulkEditStopTypeValue.fermataSenzaOrario"));
          break;
        default:
          break;
      }
    }

    return this;
  }
}
