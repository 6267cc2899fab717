package com.cymelia.fondamentali.tabelle;

import java.awt.Component;
import java.awt.Toolkit;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.PlainDocument;

/**
 * Editable combo box that completes what the user types with the first item of its list that
 * starts with it, ignoring case; the completed part stays selected, so the next key replaces
 * it. While the list has items, a key that
 * matches none of them is refused with a beep; text set as a whole (a paste, a selection) is taken
 * as it is.
 */
public class AutoComboBox extends JComboBox<Object> {

    private List<String> dataList;

    @SuppressWarnings("unchecked")
    public AutoComboBox(List<?> dataList) {
        super();
        setEditable(true);
        Component c = getEditor().getEditorComponent();
        if (c instanceof JTextComponent) {
            ((JTextComponent) c).setDocument(new DocumentoCompletamento((JTextComponent) c));
        }
        // dataList must not be null: setDataList calls toArray on it.
        setDataList((List<String>) dataList);
    }

    public List<String> getDataList() {
        return dataList;
    }

    public void setDataList(List<String> dataList) {
        this.dataList = dataList;
        setModel(new DefaultComboBoxModel<>(dataList.toArray()));
    }

    private class DocumentoCompletamento extends PlainDocument {

        private final JTextComponent campo;

        DocumentoCompletamento(JTextComponent campo) {
            this.campo = campo;
        }

        @Override
        public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
            // Only a one-character insert is completed. Pastes, longer setText calls and an empty
            // list insert the text as given.
            if (str == null || str.length() != 1 || dataList == null || dataList.isEmpty()) {
                super.insertString(offs, str, a);
                return;
            }
            String testo = getText(0, getLength());
            // The prefix is the text before the insertion point plus the key; any text after that
            // point is dropped.
            String prefisso = (testo.substring(0, offs) + str).toLowerCase();
            for (Object item : dataList) {
                String s = String.valueOf(item);
                if (s.toLowerCase().startsWith(prefisso)) {
                    super.remove(0, getLength());
                    super.insertString(0, s, a);
                    campo.setCaretPosition(s.length());
                    // The caret is put at the end, then moved back to offs + 1, so the completed
                    // tail is selected. Typing r in an empty field with Roma in the list selects
                    // oma.
                    campo.moveCaretPosition(offs + 1);
                    return;
                }
            }
            Toolkit.getDefaultToolkit().beep();
        }
    }
}
