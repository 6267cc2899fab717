package com.cymelia.fondamentali;

import com.cymelia.main.TrenoMain;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.KeyStroke;

/**
 * Spreadsheet-style copy and paste for a JTable, through the system clipboard as tab-separated
 * text: a tab between the cells of a row, a line break after each row, as Excel and LibreOffice
 * write and read it.
 * <p>
 * Ctrl+C copies the selected cells, as the table shows them; Ctrl+V writes the clipboard into the
 * table from the first selected cell on, skipping the cells that are not editable, those beyond
 * the table's edge and those whose text does not fit the column's type. A table without a popup
 * menu gets one with the same two actions.
 */
public class ExcelAdapter {

    static final String AZIONE_COPIA = "ExcelAdapter.copia";
    static final String AZIONE_INCOLLA = "ExcelAdapter.incolla";

    private final JTable table;

    public ExcelAdapter(JTable table) {
        this.table = table;
        Action copia = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                copia();
            }
        };
        Action incolla = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                incolla();
            }
        };
        // This is the platform's menu shortcut modifier: Ctrl on Windows and Linux, Command on
        // macOS.
        int ctrl = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        // Bindings in the focused map are looked up before the table's ancestor bindings. These
        // keys therefore take over from the default copy and paste of the same keys.
        table.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_C, ctrl), AZIONE_COPIA);
        table.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_V, ctrl), AZIONE_INCOLLA);
        // Ctrl+Insert and Shift+Insert always use Ctrl and Shift, on every platform.
        table.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, InputEvent.CTRL_DOWN_MASK), AZIONE_COPIA);
        table.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, InputEvent.SHIFT_DOWN_MASK), AZIONE_INCOLLA);
        table.getActionMap().put(AZIONE_COPIA, copia);
        table.getActionMap().put(AZIONE_INCOLLA, incolla);
        // A popup menu the table already has is kept as it is, without these two entries.
        if (table.getComponentPopupMenu() == null) {
            ResourceBundle testi = ResourceBundle.getBundle("com.cymelia.fondamentali.testi", TrenoMain.lingua);
            JPopupMenu menu = new JPopupMenu();
            JMenuItem voceCopia = new JMenuItem(copia);
            voceCopia.setText(testi.getString("ExcelAdapter.copia"));
            // The accelerator only shows the key in the menu. The key itself works through the
            // input map above.
            voceCopia.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, ctrl));
            JMenuItem voceIncolla = new JMenuItem(incolla);
            voceIncolla.setText(testi.getString("ExcelAdapter.incolla"));
            voceIncolla.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, ctrl));
            menu.add(voceCopia);
            menu.add(voceIncolla);
            table.setComponentPopupMenu(menu);
        }
    }

    /**
     * Puts the selected cells on the clipboard. Only the selected rows and columns count, so a
     * selection with gaps is copied without them; an empty cell is copied as an empty text.
     */
    private void copia() {
        int[] righe = table.getSelectedRows();
        int[] colonne = table.getSelectedColumns();
        if (righe.length == 0 || colonne.length == 0) {
            Toolkit.getDefaultToolkit().beep();
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (int r : righe) {
            // The loop goes by index so the first cell of a row has no tab before it. A line break
            // follows every row, the last one included.
            for (int c = 0; c < colonne.length; c++) {
                if (c > 0) {
                    sb.append('\t');
                }
                // Selected rows and columns are view indices, and getValueAt takes view indices
                // too. A sorted table or moved columns are therefore copied as shown.
                Object valore = table.getValueAt(r, colonne[c]);
                sb.append(valore == null ? "" : valore.toString());
            }
            sb.append('\n');
        }
        StringSelection contenuto = new StringSelection(sb.toString());
        // The selection is also passed as its own clipboard owner.
        getClipboard().setContents(contenuto, contenuto);
    }

    /**
     * Writes the clipboard's text into the table, its first cell going into the first selected
     * cell (the top left one when nothing is selected).
     */
    private void incolla() {
        String testo;
        try {
            // Any failure beeps and leaves the table untouched. This covers a clipboard with no
            // text, a busy clipboard, or a read error.
            testo = (String) getClipboard().getData(DataFlavor.stringFlavor);
        } catch (Exception e) {
            Toolkit.getDefaultToolkit().beep();
            return;
        }
        // A pending edit is committed first, or dropped when its value is refused. Otherwise the
        // editor could later write over a pasted cell.
        if (table.isEditing() && !table.getCellEditor().stopCellEditing()) {
            table.getCellEditor().cancelCellEditing();
        }
        // getSelectedRow and getSelectedColumn give -1 when nothing is selected, which becomes 0.
        int rigaInizio = Math.max(0, table.getSelectedRow());
        int colonnaInizio = Math.max(0, table.getSelectedColumn());
        // Rows may end with \r\n, \n or \r. split drops trailing empty strings, so the final line
        // break adds no row: "1\t2\n3\t4\n" gives two rows.
        String[] righe = testo.split("\r?\n|\r");
        for (int i = 0; i < righe.length; i++) {
            int riga = rigaInizio + i;
            if (riga >= table.getRowCount()) {
                break;
            }
            // The limit -1 keeps trailing empty cells, so "a\t\t" is three cells and later columns
            // keep their places.
            String[] celle = righe[i].split("\t", -1);
            for (int j = 0; j < celle.length; j++) {
                int colonna = colonnaInizio + j;
                if (colonna >= table.getColumnCount()) {
                    break;
                }
                // A cell that cannot be edited is skipped, but it still uses up its column.
                if (!table.isCellEditable(riga, colonna)) {
                    continue;
                }
                Object valore = converti(celle[j], table.getColumnClass(colonna));
                // When the text does not fit, the cell keeps its old value.
                if (valore != null) {
                    table.setValueAt(valore, riga, colonna);
                }
            }
        }
    }

    /**
     * Turns a cell's text into the column's type; null when it does not fit, as for a word in a
     * number column.
     */
    static Object converti(String testo, Class<?> classe) {
        // Numbers are trimmed first. For decimals a comma becomes a point, so "3,5" gives 3.5, but
        // "1.234,5" becomes "1.234.5" and gives null.
        try {
            if (classe == Integer.class) {
                // An empty text throws NumberFormatException and gives null, and so does a value
                // out of range, such as "3000000000" for Integer.
                return Integer.valueOf(testo.trim());
            } else if (classe == Long.class) {
                return Long.valueOf(testo.trim());
            } else if (classe == Double.class) {
                return Double.valueOf(testo.trim().replace(',', '.'));
            } else if (classe == Float.class) {
                return Float.valueOf(testo.trim().replace(',', '.'));
            } else if (classe == BigDecimal.class) {
                return new BigDecimal(testo.trim().replace(',', '.'));
            } else if (classe == Boolean.class) {
                // Boolean.valueOf would read any other word as false, so only "true" and "false"
                // are taken, in any case.
                String parola = testo.trim();
                return parola.equalsIgnoreCase("true") || parola.equalsIgnoreCase("false") ? Boolean.valueOf(parola) : null;
            }
        } catch (NumberFormatException e) {
            return null;
        }
        // Any other class, String and Object included, gets the text unchanged, even when empty.
        return testo;
    }

    private static Clipboard getClipboard() {
        return Toolkit.getDefaultToolkit().getSystemClipboard();
    }
}
