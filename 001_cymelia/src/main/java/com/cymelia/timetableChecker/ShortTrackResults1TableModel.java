/*
 * Shows, as a read-only table with one column, the compositions listed in a set of short track
 * results. Each row names one composition in the current code type. setResults replaces the rows
 * and updateTypeName renames them, and both refresh the whole table.
 */
package com.cymelia.timetableChecker;

import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.IDatiTipoCodice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.table.AbstractTableModel;

/**
 * Compositions whose length is unknown, so the short track check could not be made for the trains
 * that use them: one row per composition, named in the chosen code type.
 */
public class ShortTrackResults1TableModel extends AbstractTableModel {

    private final InterfacciaOrario io;
    /**
     * Not final because updateTypeName swaps it for another code type while the rows stay the
     * same.
     */
    private IDatiTipoCodice tipoCodice;
    private final ResourceBundle testi;

    /**
     * Owned by the model. setResults refills it in place, so callers keep their own collection.
     */
    private final List<ShortTrackResult1> results = new ArrayList<>();

    public ShortTrackResults1TableModel(final InterfacciaOrario io, final IDatiTipoCodice tipoCodice,
            final ResourceBundle testi) {
        this.io = io;
        this.tipoCodice = tipoCodice;
        this.testi = testi;
    }

    void updateTypeName(final IDatiTipoCodice tipoCodice) {
        this.tipoCodice = tipoCodice;
        // Every cell text depends on the code type, so all rows are redrawn rather than some of
        // them.
        fireTableDataChanged();
    }

    /**
     * The results are copied in their order.
     */
    void setResults(final Collection<ShortTrackResult1> results) {
        this.results.clear();
        this.results.addAll(results);
        fireTableDataChanged();
    }

    @Override
    public int getRowCount() {
        return results.size();
    }

    @Override
    public int getColumnCount() {
        return 1;
    }

    @Override
    public Object getValueAt(final int rowIndex, final int columnIndex) {
        final ShortTrackResult1 res = results.get(rowIndex);
        // A result without a composition shows an empty cell instead of failing.
        if (res.getComposizione() == null) {
            return "";
        }
        final String descrizione = res.getComposizione().getDescrizione(tipoCodice);
        // When the composition has no name in the chosen code type, its default description is
        // shown, so a row is empty only when its composition is null.
        return descrizione != null ? descrizione : res.getComposizione().getDescrizioneDefault();
    }

    @Override
    public boolean isCellEditable(final int rowIndex, final int columnIndex) {
        return false;
    }

    @Override
    public Class<?> getColumnClass(final int columnIndex) {
        return String.class;
    }

    @Override
    public String getColumnName(final int column) {
        // Every column index gets the same header from the bundle, since the model has only the
        // one column.
        return testi.getString("ShortTrackResults1TableModel.compositionWithoutLength");
    }
}
