/*
 * Shows a read-only result table that callers fill one cell at a time: setValue and setColumnValue
 * first widen the model through allarga so the target row and column exist, then write the value
 * or header. ExcelAdapter is attached to the table, and close disposes the window.
 */
package com.cymelia.circolato;

import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.ExcelAdapter;
import com.cymelia.fondamentali.finestre.TrenoFrame;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.WindowConstants;
import javax.swing.table.DefaultTableModel;

/**
 * Window with the result table of the quality of service checks; the table grows to hold every
 * cell that is set.
 */
@SuppressWarnings("serial")
public class QualitaEsercizioForm extends TrenoFrame implements AcceleratedWindow {

    private final DefaultTableModel tableModel = new DefaultTableModel() {
        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };
    private final JTable jTable = new JTable(tableModel);

    public QualitaEsercizioForm(String titolo) {
        setTitle(titolo);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        getContentPane().add(new JScrollPane(jTable));
        new ExcelAdapter(jTable);
        setSize(600, 400);
    }

    /**
     * Indexes are zero-based, so widening to riga+1 rows and colonna+1 columns makes the cell
     * exist; e.g. setValue("x", 2, 4) on an empty table gives 3 rows and 5 columns.
     */
    public void setValue(String valore, int riga, int colonna) {
        allarga(riga + 1, colonna + 1);
        tableModel.setValueAt(valore, riga, colonna);
    }

    /**
     * Sets the header of a column.
     */
    public void setColumnValue(String nome, int colonna) {
        allarga(tableModel.getRowCount(), colonna + 1);
        // All headers are rebuilt, keeping the existing names, because setColumnIdentifiers
        // replaces them all at once; passing the current row count to allarga leaves the rows
        // unchanged.
        Object[] nomi = new Object[tableModel.getColumnCount()];
        for (int i = 0; i < nomi.length; i++)
            nomi[i] = tableModel.getColumnName(i);
        nomi[colonna] = nome;
        tableModel.setColumnIdentifiers(nomi);
        jTable.getTableHeader().repaint();
    }

    /**
     * Only grows the table, never shrinks it.
     */
    private void allarga(int righe, int colonne) {
        if (tableModel.getColumnCount() < colonne)
            tableModel.setColumnCount(colonne);
        if (tableModel.getRowCount() < righe)
            tableModel.setRowCount(righe);
    }

    @Override
    public void print() {
    }

    @Override
    public void save() {
    }

    @Override
    public void close() {
        dispose();
    }
}
