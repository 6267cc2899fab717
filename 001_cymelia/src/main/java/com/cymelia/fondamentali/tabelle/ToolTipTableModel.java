/*
 * Lets a table model supply header tooltip text for each column index.
 */
package com.cymelia.fondamentali.tabelle;

public interface ToolTipTableModel {
  String getColumnToolTip(int column);
}
