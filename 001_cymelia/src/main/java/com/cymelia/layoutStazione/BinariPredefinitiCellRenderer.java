/*
 * Renders cells of the default-track table, putting a coloured ball icon in columns 0 and 1 when
 * the panel's mostraColoreArchi flag is on. The colour comes from the model's coloreArco, looked
 * up by model row.
 */
package com.cymelia.layoutStazione;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class BinariPredefinitiCellRenderer extends DefaultTableCellRenderer {

    private final LayoutStazionePanel layoutStazionePanel;

    public BinariPredefinitiCellRenderer(LayoutStazionePanel layoutStazionePanel) {
        this.layoutStazionePanel = layoutStazionePanel;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object obj, boolean isSelected, boolean hasFocus, int row, int col) {
        // Clearing the stored colours lets the superclass fall back to the table's colours, so a
        // colour from a previous cell does not carry over.
        super.setBackground(null);
        super.setForeground(null);
        // The view row may differ from the model row when the table is sorted or filtered, and
        // coloreArco expects a model index.
        int r = table.convertRowIndexToModel(row);
        super.getTableCellRendererComponent(table, obj, isSelected, hasFocus, row, col);
        BinariPredefinitiTableModel tm = (BinariPredefinitiTableModel) table.getModel();
        if(layoutStazionePanel.mostraColoreArchi && col < 2) {
            Color coloreArco = tm.coloreArco(r, col);
            if (coloreArco != null) {
                setIcon(ColoredBallIcon.getColoredBallIcon(coloreArco));
            } else {
                setIcon(null);
            }
        } else {
            // One component renders every cell, so the icon must be cleared explicitly wherever
            // none applies.
            setIcon(null);
        }
        return this;
    }
}
