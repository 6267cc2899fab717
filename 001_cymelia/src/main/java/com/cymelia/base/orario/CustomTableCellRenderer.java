package com.cymelia.base.orario;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renderer comune delle tabelle dell'orario, delle localita' e dei permessi:
 * <ul>
 * <li>CellaIcona: testo con icona e tooltip; CellaTooltip: testo con tooltip;</li>
 * <li>Color: cella riempita con il colore, senza testo;</li>
 * <li>Boolean: casella di spunta;</li>
 * <li>le righe (del modello) presenti in coloredRows hanno quello sfondo;</li>
 * <li>con un modello di righe interpolate, quelle righe sono in grigio corsivo; con un modello di
 * celle colorate, i suoi colori hanno la precedenza.</li>
 * </ul>
 */
public class CustomTableCellRenderer extends DefaultTableCellRenderer {

    /**
     * Sfondo per riga del modello; chi usa il renderer la riempie e la svuota.
     */
    public final Map<Integer, Color> coloredRows = new HashMap<>();
    /**
     * Either model may be null; the related styling is then skipped.
     */
    private final TableModelRigheInterpolate righeInterpolate;
    private final TableModelCelleColorate celleColorate;
    private final JCheckBox checkBox = new JCheckBox();

    public CustomTableCellRenderer() {
        this(null, null);
    }

    public CustomTableCellRenderer(TableModelRigheInterpolate righeInterpolate, TableModelCelleColorate celleColorate) {
        this.righeInterpolate = righeInterpolate;
        this.celleColorate = celleColorate;
        checkBox.setHorizontalAlignment(SwingConstants.CENTER);
        checkBox.setBorderPainted(false);
        checkBox.setOpaque(true);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        int rigaModello = table.convertRowIndexToModel(row);
        int colonnaModello = table.convertColumnIndexToModel(column);
        Color sfondo = coloredRows.get(rigaModello);
        Color testo = null;
        if (celleColorate != null) {
            Color c = celleColorate.getCustomBackgroundColor(rigaModello, colonnaModello);
            if (c != null) {
                // A cell colour overrides the row colour from coloredRows.
                sfondo = c;
            }
            testo = celleColorate.getCustomForegroundColor(rigaModello, colonnaModello);
        }

        // Booleans use the separate check box. It takes the row or cell background, but not the
        // interpolated style or the cell text colour.
        if (value instanceof Boolean) {
            checkBox.setSelected((Boolean) value);
            checkBox.setBackground(isSelected ? table.getSelectionBackground() : (sfondo != null ? sfondo : table.getBackground()));
            checkBox.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
            return checkBox;
        }

        // Il componente e' riusato per tutte le celle: colori, font, icona e tooltip di una cella
        // precedente vanno azzerati.
        setBackground(null);
        setForeground(null);
        setIcon(null);
        setToolTipText(null);
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // Font is reset on every call because interpolated rows switch the shared component to
        // italic.
        setFont(table.getFont());

        if (value instanceof CellaIcona) {
            CellaIcona ci = (CellaIcona) value;
            setText(ci.testo);
            setIcon(ci.icona);
            setToolTipText(ci.tooltip);
        } else if (value instanceof CellaTooltip) {
            setToolTipText(((CellaTooltip) value).getTooltip());
        } else if (value instanceof Color) {
            setText("");
            if (!isSelected) {
                setBackground((Color) value);
            }
            return this;
        }

        // Interpolated rows turn grey, but a cell text colour set below takes precedence.
        if (righeInterpolate != null && righeInterpolate.isRigaValoreInterpolato(rigaModello)) {
            setFont(table.getFont().deriveFont(Font.ITALIC));
            setForeground(Color.GRAY);
        }
        if (sfondo != null) {
            // Selected coloured cells are drawn darker, so the selection stays visible.
            setBackground(isSelected ? sfondo.darker() : sfondo);
        }
        if (testo != null) {
            setForeground(testo);
        }
        return this;
    }
}
