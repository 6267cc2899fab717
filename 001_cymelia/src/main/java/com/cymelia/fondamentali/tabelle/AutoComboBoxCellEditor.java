package com.cymelia.fondamentali.tabelle;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.KeyListener;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;

/**
 * Serve per creare una tabella che abbia nelle celle un AutoComboBox oppure
 * un JTextField.
 */
public class AutoComboBoxCellEditor extends DefaultCellEditor {

    private AutoComboBox acb;
    private JTextField jtf;
    /**
     * Keyed by Point(model row, model column). setAutoComboBox and getAutoComboBox must be given
     * model indices.
     */
    private HashMap<Point, AutoComboBox> mapAcb = new HashMap<>();

    /**
     * Crea un editor di celle senza combobox associati alle celle.
     * 
     * @param acb
     */
    public AutoComboBoxCellEditor(AutoComboBox acb) {
        // This combo is not put in the per-cell map. Cells with no map entry are edited through a
        // text field.
        super(acb);
    }

    @Override
    public Object getCellEditorValue() {
        if (acb != null) return acb.getSelectedItem();
        if (jtf == null) {
            jtf = new JTextField();
            jtf.setBorder(null);
        }
        return jtf.getText();
    }

    @Override
    public Component getTableCellEditorComponent(
            JTable t,
            Object v,
            boolean selected,
            int row,
            int col) {
        
        // se non e' inizializzato jtf lo inizializza per restituirlo come
        // componente
        if (jtf == null) {
            jtf = new JTextField();
            jtf.setBorder(null);
        }

        int c = col;
        int r = row;
        if (t != null) {
            // View indices become model indices, so sorting or moving columns does not change
            // which combo a cell gets.
            c = t.convertColumnIndexToModel(col);
            r = t.convertRowIndexToModel(row);
        }
        Point p = new Point(r, c);
        AutoComboBox a = mapAcb.get(p);
        if (a != null) {
            // Only one of acb and jtf stays set, and getCellEditorValue reads that one. The text
            // field is rebuilt for the next plain cell.
            acb = a;
            jtf = null;
            a.setSelectedItem(v);
            return a;
        }
        acb = null;
        jtf.setText((v == null) ? "" : v.toString());
        return jtf;
    }

    /**
     * Serve a ricuperare la lista dei dati dell'editor di una cella.
     * 
     * @param row
     * @param col
     */
    public List<String> getAutoComboBox(int row, int col) {
        Point p = new Point(row, col);
        // A combo must already be set for this cell. Otherwise the lookup is null and this throws
        // NullPointerException.
        return mapAcb.get(p).getDataList();
    }

    /**
     * Associa ad una cella un AutoComboBox; con lista null rimuove
     * l'associazione.
     * 
     * @param row
     * @param col
     * @param l
     */
    public AutoComboBox setAutoComboBox(int row, int col, List<String> l) {
        Point p = new Point(row, col);
        if (l == null) {
            mapAcb.remove(p);
            return null;
        }
        AutoComboBox a = mapAcb.get(p);
        if (a == null) {
            a = new AutoComboBox(new LinkedList<String>());
            a.setDataList(l);
            mapAcb.put(p, a);
        }
        else {
            List<String> lOld = a.getDataList();
            // The existing combo is reused, and its list is replaced only when the contents
            // differ.
            if (!lOld.equals(l)) a.setDataList(l);
        }
        return a;
    }

    /**
     * Sostituisce un KeyListener a tutti quelli gia' definiti per la cella
     * indicata.
     * 
     * @param row
     * @param col
     * @param kl
     */
    public void setKeyListener(int row, int col, KeyListener kl) {
        Point p = new Point(row, col);
        AutoComboBox a = mapAcb.get(p);
        if (a != null) {
            // getKeyListeners returns an array, so removing listeners inside the loop does not
            // disturb it.
            for (KeyListener kl2 : a.getKeyListeners())
                a.removeKeyListener(kl2);
            a.addKeyListener(kl);
        }
    }

}
