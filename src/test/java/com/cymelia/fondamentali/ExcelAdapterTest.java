/*
 * Each test builds a JTable, attaches an ExcelAdapter to it, and fires the adapter's copy or paste
 * action straight from the table's action map. Data moves through the system clipboard, so the
 * paste tests fill the clipboard before they select a start cell and run the action.
 */
package com.cymelia.fondamentali;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.junit.jupiter.api.Test;

/**
 * Copy and paste of table cells through the system clipboard, as tab-separated text.
 */
class ExcelAdapterTest {

    /**
     * The table has three rows: an Integer column, a String column, and a third column that cannot
     * be edited, so paste has cells it must skip or refuse.
     */
    private static JTable tabella() {
        DefaultTableModel model = new DefaultTableModel(new Object[][]{
                {1, "a", "x"},
                {2, "b", "y"},
                {3, "c", "z"}}, new String[]{"n", "s", "fissa"}) {
            @Override
            public Class<?> getColumnClass(int c) {
                return c == 0 ? Integer.class : String.class;
            }

            @Override
            public boolean isCellEditable(int r, int c) {
                return c != 2;
            }
        };
        JTable table = new JTable(model);
        // The adapter is not kept: its actions are looked up later in the table's action map,
        // under the names AZIONE_COPIA and AZIONE_INCOLLA.
        new ExcelAdapter(table);
        return table;
    }

    private static void esegui(JTable table, String azione) {
        // Calls the action directly with a matching event, with no key stroke, so the result does
        // not depend on any key binding.
        table.getActionMap().get(azione).actionPerformed(new ActionEvent(table, ActionEvent.ACTION_PERFORMED, azione));
    }

    @Test
    void copiesTheSelectedCellsAsTabSeparatedRows() throws Exception {
        JTable table = tabella();
        table.setRowSelectionInterval(0, 1);
        table.setColumnSelectionInterval(0, 1);

        esegui(table, ExcelAdapter.AZIONE_COPIA);

        String appunti = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
        // Cells are separated by tabs, and every row ends with a newline, the last row included.
        assertEquals("1\ta\n2\tb\n", appunti);
    }

    @Test
    void pastesFromTheSelectedCellSkippingWhatDoesNotFit() {
        JTable table = tabella();
        // The clipboard holds four lines, the first ending in \r\n, but pasting from row 1 leaves
        // room for only two of them.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("7\tq\tw\r\nnot a number\tr\n9\ts\n5\tt"), null);
        table.setRowSelectionInterval(1, 1);
        table.setColumnSelectionInterval(0, 0);

        esegui(table, ExcelAdapter.AZIONE_INCOLLA);

        // Row 1 takes the first line; the read-only third column keeps its value.
        assertEquals(7, table.getValueAt(1, 0));
        assertEquals("q", table.getValueAt(1, 1));
        assertEquals("y", table.getValueAt(1, 2));
        // A word does not go into the number column, the text next to it does.
        assertEquals(3, table.getValueAt(2, 0));
        assertEquals("r", table.getValueAt(2, 1));
        // Lines beyond the last row are dropped; the row above the selection is untouched.
        assertEquals(3, table.getRowCount());
        assertEquals(1, table.getValueAt(0, 0));
    }

    @Test
    void aWordThatIsNotTrueOrFalseIsNotPastedIntoATickBoxColumn() {
        // Every cell of this column is a Boolean, so pasted text must read as true or false.
        DefaultTableModel model = new DefaultTableModel(new Object[][]{{true}, {true}}, new String[]{"b"}) {
            @Override
            public Class<?> getColumnClass(int c) {
                return Boolean.class;
            }
        };
        JTable table = new JTable(model);
        new ExcelAdapter(table);
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("yes\nFALSE"), null);
        table.setRowSelectionInterval(0, 0);
        table.setColumnSelectionInterval(0, 0);

        esegui(table, ExcelAdapter.AZIONE_INCOLLA);

        // "yes" is not taken, so the cell keeps its true; "FALSE" below turns the second cell
        // false.
        assertEquals(true, table.getValueAt(0, 0));
        assertEquals(false, table.getValueAt(1, 0));
    }
}
