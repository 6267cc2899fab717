/*
 * Table model with one row per locality name for a chosen code type, sorted case-insensitively,
 * whose second column shows who holds the lock on each locality; it lets the frame lock, unlock or
 * force-unlock selected rows. setTipoCodice fetches the name-to-id map of that code type from the
 * infrastructure and rebuilds the sorted name list from its keys. When given a renderer, it also
 * marks red the rows the user may not change. getValueAt and blocca map a row index to a locality
 * id through the list and the map, so indices hold only until the next setTipoCodice.
 */
package com.cymelia.base.orario;

import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.motoreOrario.InterfacciaOrario;

import java.awt.Color;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

class PermessiLocalitaTableModel extends AbstractTableModel
{
    private InterfacciaOrario interfacciaOrario;
    private ResourceBundle testi;
    /**
     * Code type of the current list, replaced on each setTipoCodice call.
     */
    private int idTipoCodice;
    private CustomTableCellRenderer permessiTableCellRenderer;

    /**
     * Sorted map keys. Since they come from a map, names are unique, and a row index is a position
     * in this list.
     */
    private LinkedList<String> listaNomiLocalita;
    private Map<String, Integer> mapNomiLocalita;

    PermessiLocalitaTableModel(InterfacciaOrario interfacciaOrario,
                               ResourceBundle testi)
    {
        this.interfacciaOrario = interfacciaOrario;
        this.testi = testi;

        listaNomiLocalita = new LinkedList<>();

        // Code type 0 with no renderer: the initial list is filled without coloring; the frame
        // reloads later with the saved code type.
        setTipoCodice(0, null);
    }

    public final void setTipoCodice(
        int idTipoCodice,
        CustomTableCellRenderer permessiTableCellRenderer)
    {
        this.idTipoCodice = idTipoCodice;
        // The map returned by the infrastructure becomes the lookup used by getValueAt and blocca
        // until the next call.
        mapNomiLocalita = interfacciaOrario
                .getInfrastruttura().getMapNomiLocalita(idTipoCodice);
        listaNomiLocalita.clear();
        listaNomiLocalita.addAll(mapNomiLocalita.keySet());
        // E.g. "beta", "Alpha", "gamma" becomes "Alpha", "beta", "gamma"; row indices follow this
        // order.
        Collections.sort(listaNomiLocalita, String.CASE_INSENSITIVE_ORDER);

        // Fired before coloring; the painted row numbers refer to the sorted list.
        fireTableDataChanged();

        if (permessiTableCellRenderer != null)
        {
            // Replaced only when a renderer is given, so a call with null keeps the one stored
            // before.
            this.permessiTableCellRenderer = permessiTableCellRenderer;

            for (int row = 0; row < listaNomiLocalita.size(); row++)
            {
                String nomeLoc = listaNomiLocalita.get(row);
                int idLoc = mapNomiLocalita.get(nomeLoc);

                // Rows without permission turn red; the others lose any earlier color.
                if (interfacciaOrario.getPermessi().hasPermessoLocalita(idLoc))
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
        return listaNomiLocalita.size();
    }

    @Override
    public int getColumnCount()
    {
        return 2;
    }

    @Override
    public Object getValueAt(int row, int col)
    {
        String nomeLoc = listaNomiLocalita.get(row);
        if (col == 0)
        {
            return nomeLoc;
        }
        else
        {
            int idLoc = mapNomiLocalita.get(nomeLoc);
            String permesso
                    = interfacciaOrario.getPermessi().getPermessoLocalita(idLoc
                    );
            // A locality with no lock holder shows an empty cell.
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
                return testi.getString("Permessi.nomeLocalita");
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
            String nomeLoc = listaNomiLocalita.get(
                    selectedRows.iterator().next());
            int idLoc = mapNomiLocalita.get(nomeLoc);
            boolean possoModificare = interfacciaOrario.getPermessi()
                    .hasPermessoLocalita(idLoc);
            if (possoModificare)
            {
                if (interfacciaOrario.getPermessi()
                    .getPermessoLocalita(idLoc) == null)
                {
                    interfacciaOrario.getPermessi().setPermessoLocalita(idLoc);
                }
                else
                {
                    interfacciaOrario.getPermessi()
                        .removePermessoLocalita(idLoc, false);
                }
            }
            else
            {
                // Without permission the user is asked whether to force. Only the answer 11
                // removes the lock with the force flag true and clears that row's red mark.
                int option = TrenoOptionPane.showConfirmDialog(null,
                        testi.getString("Permessi.forzareModifica"), "",
                        7,
                        2
                        );
                if (option == 11)
                {
                    interfacciaOrario.getPermessi()
                        .removePermessoLocalita(idLoc, true);
                    permessiTableCellRenderer.coloredRows
                        .remove(selectedRows.iterator().next());
                }
            }
        }
        else
        {
            // Several rows: all must be permitted, and one locked row makes the whole batch an
            // unlock. For example, if A is locked and B is free, removePermessoLocalita(id, false)
            // runs for both.
            boolean possoModificare = true;
            boolean presenzaAutore = false;
            for (int row : selectedRows)
            {
                String nomeLoc = listaNomiLocalita.get(row);
                int idLoc = mapNomiLocalita.get(nomeLoc);
                possoModificare &= interfacciaOrario.getPermessi()
                        .hasPermessoLocalita(idLoc);
                presenzaAutore |= (null != interfacciaOrario.getPermessi()
                        .getPermessoLocalita(idLoc));
            }
            if (possoModificare)
            {
                for (int row : selectedRows)
                {
                    String nomeLoc = listaNomiLocalita.get(row);
                    int idLoc = mapNomiLocalita.get(nomeLoc);
                    if (presenzaAutore)
                    {
                        interfacciaOrario.getPermessi()
                            .removePermessoLocalita(idLoc, false);
                    }
                    else
                    {
                        interfacciaOrario.getPermessi()
                            .setPermessoLocalita(idLoc);
                    }
                }
            }
            else
            {
                // If any selected row lacks permission, only a message is shown and no lock
                // changes.
                TrenoOptionPane.showMessageDialog(
                    null,
                    testi.getString("Permessi.noDirittiModifica"),
                    "",
                    2
                );
            }
        }

        // Reached on every path for a non-empty selection, so the holder column repaints.
        fireTableDataChanged();
    }
}
