package com.cymelia.fondamentali;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.table.TableCellRenderer;

/**
 * Shows a Color cell as a swatch of that colour, with its RGB values as tooltip. When bordered,
 * the swatch is framed in the table's background, or selection colour for a selected cell.
 */
public class ColorTableCellRenderer extends JLabel implements TableCellRenderer {

    private final boolean isBordered;

    public ColorTableCellRenderer(boolean isBordered) {
        this.isBordered = isBordered;
        // Without opacity the JLabel would not paint its background, and that background is the
        // swatch.
        setOpaque(true);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object color, boolean isSelected, boolean hasFocus, int row, int column) {
        Color colore = color instanceof Color ? (Color) color : null;
        // A value that is not a Color shows the table background and no tooltip.
        setBackground(colore != null ? colore : table.getBackground());
        if (isBordered) {
            Color cornice = isSelected ? table.getSelectionBackground() : table.getBackground();
            // The frame is 2 px above and below and 5 px left and right, so the swatch does not
            // touch the grid lines.
            Border bordo = BorderFactory.createMatteBorder(2, 5, 2, 5, cornice);
            setBorder(bordo);
        }
        setToolTipText(colore == null ? null : "RGB " + colore.getRed() + ", " + colore.getGreen() + ", " + colore.getBlue());
        return this;
    }
}
