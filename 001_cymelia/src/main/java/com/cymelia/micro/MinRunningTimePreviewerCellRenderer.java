package com.cymelia.micro;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;

public class MinRunningTimePreviewerCellRenderer extends DefaultTableCellRenderer
    {
    private final Color foreground = UIManager.getDefaults().getColor("Table.foreground");
    private final Color unchangedForeground = Color.GRAY;
    private final MinRunningTimePreviewerTableModel tableModel;

    // Il TableModel serve per sapere se il tempo della riga è stato cambiato
    public MinRunningTimePreviewerCellRenderer(MinRunningTimePreviewerTableModel tableModel)
        {
        super();

        this.tableModel = tableModel;
        }

    @Override
    public java.awt.Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col)
        {
        Color fg;
        Font f;

        // Colors are reset before the superclass call so a previous cell's colors do not carry
        // over to this one.
        super.setForeground(null);
        super.setBackground(null);
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);

        // Without a table model every cell is drawn as changed; the view row is converted so
        // sorting or filtering does not pick the wrong model row.
        if (tableModel == null
                || tableModel.isMRTChanged(table.convertRowIndexToModel(row))
                )
            {
            // A new font is built on each call from the table's current font, so changes to the
            // table font are picked up.
            f = new Font(table.getFont().getName(), Font.PLAIN, table.getFont().getSize());
            fg = foreground;
            }
        else
            {
            // Tempo non cambiato: corsivo e grigio
            f = new Font(table.getFont().getName(), Font.ITALIC, table.getFont().getSize());
            fg = unchangedForeground;
            }

        setFont(f);
        setForeground(fg);

        return this;
        }
    }
