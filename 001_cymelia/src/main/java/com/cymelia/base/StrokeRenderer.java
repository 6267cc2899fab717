package com.cymelia.base;

import com.cymelia.fondamentali.StrokeSample;
import com.cymelia.strutture.DatiCollezione;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.JTable;

/**
 * Disegna nella tabella delle collezioni il campione di tratto (StrokeSample) di ogni collezione.
 * Il tratto delle collezioni non attive e' disegnato in grigio.
 */
class StrokeRenderer implements javax.swing.table.TableCellRenderer {

    private final CollezioniTM collezioniTM;
    /**
     * Il campione non disegna uno sfondo proprio: lo contiene questo pannello, che mostra il
     * colore di selezione.
     */
    private final JPanel pannello = new JPanel(new BorderLayout());

    StrokeRenderer(CollezioniTM collezioniTM) {
        this.collezioniTM = collezioniTM;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // La riga vuota di inserimento non ha campione: si usa un campione senza tratto.
        StrokeSample ss = value instanceof StrokeSample ? (StrokeSample) value : new StrokeSample();
        // One panel is reused for every cell, so it is emptied before the current sample is added.
        pannello.removeAll();
        pannello.add(ss, BorderLayout.CENTER);
        pannello.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
        // The row is converted to a model index because the table may be sorted. A null
        // collection, as on the insertion row, gets the normal colours.
        DatiCollezione dc = collezioniTM.getCollezioneARiga(table.convertRowIndexToModel(row));
        // An inactive collection stays grey even when selected.
        if (dc != null && !dc.attivo) {
            ss.setForeground(java.awt.Color.GRAY);
        } else {
            ss.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
        }
        return pannello;
    }
}
