/*
 * Renders timetable cells so that rows holding interpolated values appear in grey italics, with an
 * optional per-cell background from TableModelCelleColorate.
 */
package com.cymelia.base.orario;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;

public class OrarioTrenoTableCellRenderer extends DefaultTableCellRenderer
{
  private final TableModelRigheInterpolate ottm;
  private TableModelCelleColorate tc;

  OrarioTrenoTableCellRenderer(TableModelRigheInterpolate ottm, TableModelCelleColorate tc)
  {
    this.ottm = ottm;
    this.tc = tc;
  }

  @Override
  public Component getTableCellRendererComponent(JTable table, Object color, boolean isSelected, boolean hasFocus, int row, int column)
  {
    // The renderer component is reused for every cell, so colours left from the previous cell are
    // cleared before the default rendering.
    super.setForeground(null);
    super.setBackground(null);
    super.getTableCellRendererComponent(table, color, isSelected, hasFocus, row, column);
    if (ottm.isRigaValoreInterpolato(row))
    {
      Font f = new Font(table.getFont().getName(), Font.ITALIC, table.getFont().getSize());
      this.setFont(f);
      setForeground(Color.GRAY);
    }
    else
      setForeground(UIManager.getDefaults().getColor("Table.foreground"));
    if (tc != null)
    {
      // Row and column are converted to model indices first, so the lookup still matches after
      // sorting or column moves.
      final Color forcedColor = tc.getCustomBackgroundColor(table.convertRowIndexToModel(row), table.convertColumnIndexToModel(column));
      if (forcedColor != null)
        setBackground(forcedColor);
    }
    return this;
  }
}
