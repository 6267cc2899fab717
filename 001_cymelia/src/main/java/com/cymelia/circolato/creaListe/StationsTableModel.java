/*
 * Presents the stations reached by the selected train lists as a read-only two-column Swing table:
 * the station name, then which lists serve it. aggiornaDati rebuilds the rows, and setTipoCodice
 * sets how names are shown; both refresh the view. In normal mode a list is shown by its 1-based
 * position in the full list passed in. In sim setup mode it is shown as a distinct (cartella,
 * bundle) pair. isCellaWarning flags stations served by more than one list, or by more than one
 * pair.
 */
package com.cymelia.circolato.creaListe;

import com.cymelia.fondamentali.Pair;
import com.cymelia.fondamentali.TableModelCelleVerificate;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.IDatiTipoCodice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

public class StationsTableModel extends AbstractTableModel implements TableModelCelleVerificate {
    private InterfacciaOrario io;
    private ResourceBundle testi;
    /**
     * Holds the whole list passed to aggiornaDati, unselected entries included, so the numbers in
     * column 1 are positions in that full list.
     */
    private List<ListaTreni> listaDatiOriginali;
    /**
     * Rows are in order of first appearance across the selected lists. mapStazioni maps each of
     * these stations to the lists that serve it; both are cleared and rebuilt together so they
     * stay in step.
     */
    private List<Integer> listStazioni;
    private Map<Integer, List<ListaTreni>> mapStazioni;
    private IDatiTipoCodice tipoCodice;
    /**
     * Decides both the format of column 1 and the rule used by isCellaWarning.
     */
    private boolean isSimSetup = false;

    /**
     * Creates a new instance of StationsTableModel
     */
    public StationsTableModel(InterfacciaOrario io, ResourceBundle testi) {
        this.io = io;
        this.testi = testi;
        listStazioni = new ArrayList<>();
        mapStazioni = new HashMap<>();
    }

    @Override
    public int getRowCount() {
        return listStazioni.size();
    }

    @Override
    public int getColumnCount() {
        return 2;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        int idLoc = listStazioni.get(rowIndex);

        switch (columnIndex) {
            case 0:
                // tipoCodice must be set through setTipoCodice before any row is shown, because
                // its ID selects which name of the station to return.
                return io.getInfrastruttura().getNomeLocalita(idLoc, tipoCodice.getID());

            case 1: {
                String descListe = "";

                // Several lists can share one folder and bundle, so this set ensures each pair is
                // printed once: lists (a,x), (a,x), (b,y) give "(a, x), (b, y)".
                Set<Pair<String, String>> simSetupPairsSet = new HashSet<>();

                for (ListaTreni lt: mapStazioni.get(idLoc)) {
                    if (isSimSetup) {
                        Pair<String, String> bundlePair = new Pair<>(lt.getCartella(), lt.getBundle());
                        if (!simSetupPairsSet.contains(bundlePair)) {
                            if (!descListe.isEmpty()) {
                                descListe += ", ";
                            }
                            descListe += "(" + bundlePair.getKey() + ", " + bundlePair.getValue() + ")";
                            simSetupPairsSet.add(bundlePair);
                        }
                    } else {
                        if (!descListe.isEmpty()) {
                            descListe += ", ";
                        }
                        // Example: if the selected lists sit at indices 0 and 2 of the full list,
                        // the cell reads "1, 3".
                        descListe += "" + (listaDatiOriginali.indexOf(lt) + 1);
                    }
                }

                return descListe;
            }

            default:
                return null;
        }
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
    }

    @Override
    public String getColumnName(int column) {
        switch(column) {
            case 0:
                return testi.getString("CreaListe.stazione");

            case 1:
                return testi.getString("CreaListe.righe");

            default:
                return "";
        }
    }

    void setTipoCodice(IDatiTipoCodice tipoCodice) {
        this.tipoCodice = tipoCodice;
        // Column 0 text depends on the code type, so every row is redrawn.
        fireTableDataChanged();
    }

    /**
     * Only selected lists contribute. A list with stations 5 and 7 followed by one with 7 and 9
     * gives rows 5, 7, 9, with station 7 mapped to both lists.
     */
    void aggiornaDati(List<ListaTreni> ltList, boolean isSimSetup) {
        listStazioni.clear();
        mapStazioni.clear();

        this.isSimSetup = isSimSetup;

        listaDatiOriginali = ltList;

        for (ListaTreni lt: ltList) {
            if (lt.isSelected()) {
                for (Integer idLoc: lt.getStationsList()) {
                    if (!mapStazioni.containsKey(idLoc)) {
                        listStazioni.add(idLoc);
                        mapStazioni.put(idLoc, new ArrayList<>());
                    }
                    // Stops a list from being recorded twice when its station list repeats the
                    // same station.
                    if (!mapStazioni.get(idLoc).contains(lt)) {
                        mapStazioni.get(idLoc).add(lt);
                    }
                }
            }
        }

        fireTableDataChanged();
    }

    /**
     * Returns the model's own list rather than a copy, so it changes on the next aggiornaDati.
     */
    public List<Integer> getListaStazioni() {
        return listStazioni;
    }

    public boolean isCellaValida(int row, int col) {
        return true;
    }

    public boolean isValoreObbligatorioMancante(int row, int col) {
        return false;
    }

    public boolean isCellaWarning(int row, int col) {
        Integer idLoc = listStazioni.get(row);

        if (idLoc == null) {
            return false;
        }

        if (!isSimSetup) {
            // Every mapped station has at least one list, so this warns exactly when two or more
            // lists serve it.
            return (mapStazioni.get(idLoc).size() != 1);
        }

        Set<Pair<String, String>> simSetupPairs = new HashSet<>();

        for (ListaTreni lt: mapStazioni.get(idLoc)) {
            simSetupPairs.add(new Pair<>(lt.getCartella(), lt.getBundle()));
            // Returns as soon as a second distinct pair appears; the remaining lists cannot change
            // the answer.
            if (simSetupPairs.size() > 1) {
                return true;
            }
        }

        return false;
    }
}
