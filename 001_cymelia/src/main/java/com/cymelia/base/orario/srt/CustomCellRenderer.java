/*
 * Colours cells of a table backed by an SRTPreviewTableModel: cells the model marks as modified
 * get red text on pink, lighter pink in selected rows; other cells get white text, with a blue
 * background in selected rows, lighter in the selected column.
 */
package com.cymelia.base.orario.srt;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

class CustomCellRenderer extends DefaultTableCellRenderer{

    /**
     * Looks at the table's whole row selection, so every cell of a selected row counts, whatever
     * the isSelected argument says.
     */
    private boolean isRowSelected(JTable table, int row){
        for (int selRow: table.getSelectedRows()){
            if (selRow == row)
                return true;
        }
        return false;
    }
    
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column){
        
        // The table's model must be an SRTPreviewTableModel, or this cast throws.
        SRTPreviewTableModel model = (SRTPreviewTableModel)table.getModel();
        
        Color bgNotSel = new Color(57, 105, 138);
        Color bgSel    = new Color(81, 150, 197);
        Color brightPink = new Color(255, 210, 210);
        
        Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // Set the foreground     
        c.setForeground(model.isValoreModificato(row, column) ? Color.RED : Color.WHITE);
        
        // Set the background
        c.setBackground(model.isValoreModificato(row, column) ? 
                        (isRowSelected(table, row) ? brightPink : Color.PINK) : 
                        (isRowSelected(table, row) ? (table.getSelectedColumn() == column ? bgSel : bgNotSel) : null));
        

        return c;
    }


}
