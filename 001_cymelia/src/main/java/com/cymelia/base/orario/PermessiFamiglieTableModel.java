/*
 * Table model with one row per timetable family, sorted by description, whose second column shows
 * who holds the lock on that family; it lets the frame lock, unlock or force-unlock the selected
 * rows. reload rebuilds the sorted description list and a description-to-id map. When it is given
 * a renderer, it also marks red the rows the user has no permission on. getValueAt and blocca both
 * turn a row index into a family id through that list and that map, so row indices stay meaningful
 * only until the next reload.
 */
package com.cymelia.base.orario;

import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.motoreOrario.InterfacciaOrario;

import java.awt.Color;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

class PermessiFamiglieTableModel extends AbstractTableModel
{
    private InterfacciaOrario interfacciaOrario;
    private ResourceBundle testi;
    /**
     * Sorted descriptions; a row index is a position in this list.
     */
    private LinkedList<String> listaNomiFamiglie;
    /**
     * Description to family id. Two families with the same description share one key, so both rows
     * resolve to the id stored last.
     */
    private Map<String, Integer> mapNomiFamiglie;
    private CustomTableCellRenderer permessiTableCellRenderer;

    PermessiFamiglieTableModel(InterfacciaOrario interfacciaOrario,
                               ResourceBundle testi)
    {
        this.interfacciaOrario = interfacciaOrario;
        this.testi = testi;
        listaNomiFamiglie = new LinkedList<>();
        mapNomiFamiglie = new HashMap<>();
        // No renderer yet, so the first load fills the list and the map without coloring.
        reload(null);
    }

    public final void reload(CustomTableCellRenderer permessiTableCellRenderer)
    {
        // Kept so that blocca can clear a row's red mark after a forced unlock.
        this.permessiTableCellRenderer = permessiTableCellRenderer;

        Set<Integer> sid = interfacciaOrario.getFamiglie()
                .getListaIDFamiglie();
        listaNomiFamiglie.clear();
        mapNomiFamiglie.clear();

        for (Integer idFamiglia : sid)
        {
            int idF = idFamiglia;
            String numeroTreno = interfacciaOrario.getFamiglie()
                    .getDescrizioneFamiglia(idF);
            listaNomiFamiglie.add(numeroTreno);
            mapNomiFamiglie.put(numeroTreno, idF);
        }

        // Case-insensitive order, e.g. "beta", "Alpha", "gamma" becomes "Alpha", "beta", "gamma".
        Collections.sort(listaNomiFamiglie, String.CASE_INSENSITIVE_ORDER);

        // Fired before the coloring loop; the row numbers painted below refer to this sorted
        // order.
        fireTableDataChanged();

        if (permessiTableCellRenderer != null)
        {
            for (int row = 0; row < listaNomiFamiglie.size(); row++)
            {
                String nomeFam = listaNomiFamiglie.get(row);
                int idF = mapNomiFamiglie.get(nomeFam);

                // Rows the user may not change turn red; all other rows lose any color, so a row
                // that has gained permission is cleared on reload.
                if (interfacciaOrario.getPermessi().hasPermessoFamiglia(idF))
                {
                    permessiTableCellRenderer.coloredRows.remove(row);
                }
                else
                {
                    permessiTableCellRenderer.coloredRows.put(row, Color.red);
                }
            }
        }
    }

    @Override
    public int getRowCount()
    {
        return listaNomiFamiglie.size();
    }

    @Override
    public int getColumnCount()
    {
        return 2;
    }

    @Override
    public Object getValueAt(int row, int col)
    {
        String nomeFam = listaNomiFamiglie.get(row);
        if (col == 0)
        {
            return nomeFam;
        }
        else
        {
            int idF = mapNomiFamiglie.get(nomeFam);
            String permesso
                    = interfacciaOrario.getPermessi().getPermessoFamiglia(idF);
            // A family with no lock holder shows an empty cell.
            if (permesso == null)
            {
                return "";
            }
            else
            {
                return permesso;
            }
        }
    }

    @Override
    public String getColumnName(int col)
    {
        switch (col)
        {
            case 0:
                return testi.getString("Permessi.nomeFamiglia");
            case 1:
                return testi.getString("Permessi.utenteBlocco");
            // Any column outside 0 and 1 gets the literal "error".
            default:
                return "error";
        }
    }

    void blocca(Set<Integer> selectedRows)
    {
        if (selectedRows == null || selectedRows.isEmpty())
        {
            return;
        }

        // Single row: with permission, the call toggles the lock, setting it when there is no
        // holder and removing it without force otherwise.
        if (selectedRows.size() == 1)
        {
            String nomeFam = listaNomiFamiglie.get(
                    selectedRows.iterator().next());
            int idF = mapNomiFamiglie.get(nomeFam);

            boolean possoModificare = interfacciaOrario.getPermessi()
                    .hasPermessoFamiglia(idF);

            if (possoModificare)
            {
                if (interfacciaOrario.getPermessi()
                    .getPermessoFamiglia(idF) == null)
                {
                    interfacciaOrario.getPermessi().setPermessoFamiglia(idF);
                }
                else
                {
                    interfacciaOrario.getPermessi()
                        .removePermessoFamiglia(idF, false);
                }
            }
            else
            {
                // Without permission, the user is asked whether to force. Only the answer 11
                // removes the lock with the force flag true and clears that row's red mark.
                int option = TrenoOptionPane.showConfirmDialog(null,
                         testi.getString("Permessi.forzareModifica"), "",
                         7,
                         2
                         );
                if (option == 11)
                {
                    interfacciaOrario.getPermessi()
                        .removePermessoFamiglia(idF, true);
                    permessiTableCellRenderer.coloredRows
                        .remove(selectedRows.iterator().next());
                }
            }
        }
        else
        {
            // Several rows: every row must be permitted (AND), and one row with a holder (OR) is
            // enough to make the whole batch an unlock. For example, if A is locked and B is free
            // and both are permitted, removePermessoFamiglia(id, false) runs for both.
            boolean possoModificare = true;
            boolean presenzaAutore = false;

            for (int row : selectedRows)
            {
                String nomeFam = listaNomiFamiglie.get(row);
                int idF = mapNomiFamiglie.get(nomeFam);
                possoModificare &= interfacciaOrario.getPermessi()
                        .hasPermessoFamiglia(idF);
                presenzaAutore |= (null != interfacciaOrario.getPermessi()
                        .getPermessoFamiglia(idF));
            }
            if (possoModificare)
            {
                for (int row : selectedRows)
                {
                    String nomeFam = listaNomiFamiglie.get(row);
                    int idF = mapNomiFamiglie.get(nomeFam);
                    if (presenzaAutore)
                    {
                        interfacciaOrario.getPermessi()
                            .removePermessoFamiglia(idF, false);
                    }
                    else
                    {
                        interfacciaOrario.getPermessi().setPermessoFamiglia(idF);
                    }
                }
            }
            else
            {
                // If any selected row lacks permission, only a message is shown and nothing
                // changes.
                TrenoOptionPane.showMessageDialog(null,
                        testi.getString("Permessi.noDirittiModifica"), "",
                        2);
            }
        }
        // Reached on every path for a non-empty selection, so the holder column repaints.
        fireTableDataChanged();
    }

}
