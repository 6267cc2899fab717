package com.cymelia.base;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renderer che colora lo sfondo delle singole celle indicate. Le coordinate sono quelle del
 * modello, cosi' i colori restano sulla cella giusta anche con ordinamento o colonne spostate.
 */
class TableCellRenderer extends DefaultTableCellRenderer {

    /**
     * Keys are model coordinates stored as Point(x = row, y = column). Setting the same cell again
     * replaces its colour.
     */
    private final Map<Point, Color> celleColorate = new HashMap<>();

    void clearColors() {
        celleColorate.clear();
    }

    void setColoredCell(int row, int col, Color colore) {
        celleColorate.put(new Point(row, col), colore);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // I colori di una cella precedente non devono restare sul componente riusato.
        setBackground(null);
        setForeground(null);
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        Color colore = celleColorate.get(new Point(table.convertRowIndexToModel(row), table.convertColumnIndexToModel(column)));
        if (colore != null) {
            // A selected coloured cell blends its colour with the selection colour, so the
            // selection stays visible. The text colour is then picked to contrast with the final
            // background.
            setBackground(isSelected ? Colori.media(colore, table.getSelectionBackground()) : colore);
            setForeground(Colori.getContrastingColor(getBackground()));
        }
        return this;
    }
}
