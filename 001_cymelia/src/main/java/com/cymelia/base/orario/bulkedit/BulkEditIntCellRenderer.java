/*
 * Colours bulk-edit table cells so that edited integer values stand out. A cell whose value is an
 * edited BulkEditIntValue gets a green background. Every other cell keeps the table's normal or
 * alternating row colours.
 */
package com.cymelia.base.orario.bulkedit;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;

public class BulkEditIntCellRenderer extends DefaultTableCellRenderer
{

    /**
     * Background of edited cells; a brighter shade of it colours their text when the cell is
     * selected or focused.
     */
    final static Color SELECTED_EDITED_BACKGROUND_COLOR = new Color(0x00, 0x88, 0x00);

    public BulkEditIntCellRenderer()
    {
        super();
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
        Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        boolean isUnchanged = true;
        // Any value that is not a BulkEditIntValue is treated as unchanged.
        if (value instanceof BulkEditIntValue)
        {
            BulkEditIntValue stVal = (BulkEditIntValue)value;
            isUnchanged = stVal.isUnchanged();
        }

        if (isUnchanged)
        {
            if (!isSelected && !hasFocus)
            {
                c.setForeground(table.getForeground());
                // Even rows take the renderer background from the UI defaults, and odd rows take
                // the alternate row colour.
                if (row % 2 == 0)
                    c.setBackground(new Color(UIManager.getDefaults().getColor("Table:\"Table.cellRenderer\".background").getRGB()));
                else
                    c.setBackground(UIManager.getDefaults().getColor("Table.alternateRowColor"));
            }
            else
            {
                c.setBackground(table.getSelectionBackground());
                c.setForeground(table.getSelectionForeground());
            }
        }
        else
        {
            if (!isSelected && !hasFocus)
            {
                c.setForeground(table.getForeground());
                c.setBackground(SELECTED_EDITED_BACKGROUND_COLOR);
            }
            else
            {
                // Selected or focused edited cells keep the selection background and show the edit
                // only through the text colour.
                c.setBackground(table.getSelectionBackground());
                c.setForeground(SELECTED_EDITED_BACKGROUND_COLOR.brighter());
            }
        }
        return c;
    }

}
