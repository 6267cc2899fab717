/*
 * Lists the single trains of the timetable by number, each with the user currently holding its
 * lock, and locks or releases the trains of the selected rows. reload rebuilds a sorted list of
 * numbers plus a map from number back to train id, then, when given a renderer, marks in red the
 * rows whose train this user may not change. getValueAt asks the permissions for the holder on
 * every call, so the second column is always read live. blocca receives row indices and resolves
 * them through the current sorted list, so the rows must come from the table as it was last
 * reloaded.
 */
package com.cymelia.base.orario;

import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;

import java.awt.Color;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

/**
 * Locks of the single trains: one row per train number, sorted ignoring case, with the user who
 * holds the lock. Trains of a family are locked through their family, so they are not listed.
 */
class PermessiTreniTableModel extends AbstractTableModel
{
    private InterfacciaOrario interfacciaOrario;
    private ResourceBundle testi;
    /**
     * Display order of the rows; a number shared by two trains appears twice here, while the map
     * keeps only the last train put under it.
     */
    private LinkedList<String> listaNumeriTreni;
    private Map<String, IDTreno> mapNumeriTreni;
    /**
     * May be null; then reload colours nothing and blocca skips uncolouring.
     */
    private CustomTableCellRenderer permessiTableCellRenderer;

    PermessiTreniTableModel(InterfacciaOrario interfacciaOrario,
                            ResourceBundle testi)
    {
        this.interfacciaOrario = interfacciaOrario;
        this.testi = testi;
        listaNumeriTreni = new LinkedList<>();
        mapNumeriTreni = new HashMap<>();
        // Fills the rows at construction without any colouring.
        reload(null);
    }

    /**
     * Rebuilds the sorted list of train numbers and marks in red the trains this user cannot
     * change; the renderer given is kept for later use in blocca.
     */
    public final void reload(CustomTableCellRenderer permessiTableCellRenderer)
    {
        this.permessiTableCellRenderer = permessiTableCellRenderer;

        listaNumeriTreni.clear();
        mapNumeriTreni.clear();
        for (IDTreno idTreno : interfacciaOrario.getTreni().getListaIDTreni())
        {
            if (!idTreno.isTrenoSingolo())
            {
                continue;
            }
            String numeroTreno = interfacciaOrario.getTreni().getNumeroTreno(idTreno);
            // Trains without a number are listed by their numeric id, so id 42 shows as "42".
            if (numeroTreno == null)
            {
                numeroTreno = Integer.toString(idTreno.getIDTreno());
            }
            listaNumeriTreni.add(numeroTreno);
            mapNumeriTreni.put(numeroTreno, idTreno);
        }

        // Case is ignored, so "r12" sorts before "R13" because '2' comes before '3'.
        Collections.sort(listaNumeriTreni, String.CASE_INSENSITIVE_ORDER);

        fireTableDataChanged();

        // Colours are keyed by row index, so they are recomputed after every sort; allowed rows
        // are removed to clear red left over from an earlier reload.
        if (permessiTableCellRenderer != null)
        {
            for (int row = 0; row < listaNumeriTreni.size(); row++)
            {
                IDTreno idTreno = mapNumeriTreni.get(listaNumeriTreni.get(row));
                if (interfacciaOrario.getPermessi().hasPermessoTreno(idTreno))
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
        return listaNumeriTreni.size();
    }

    @Override
    public int getColumnCount()
    {
        return 2;
    }

    @Override
    public Object getValueAt(int row, int col)
    {
        String numeroTreno = listaNumeriTreni.get(row);
        if (col == 0)
        {
            return numeroTreno;
        }
        // A train nobody holds shows an empty cell instead of null.
        String permesso = interfacciaOrario.getPermessi().getPermessoTreno(mapNumeriTreni.get(numeroTreno));
        return permesso == null ? "" : permesso;
    }

    @Override
    public String getColumnName(int col)
    {
        switch (col)
        {
            case 0:
                return testi.getString("Permessi.numeroTreno");
            case 1:
                return testi.getString("Permessi.utenteBlocco");
            default:
                // Only columns 0 and 1 exist, matching getColumnCount.
                return "error";
        }
    }

    /**
     * Same rules as for families: with one row the lock is toggled, or forced after confirmation
     * when held by another user; with several rows all must be allowed, and any present lock
     * releases them all, otherwise all get locked.
     */
    void blocca(Set<Integer> selectedRows)
    {
        // Returns without firing a table change.
        if (selectedRows == null || selectedRows.isEmpty())
        {
            return;
        }

        if (selectedRows.size() == 1)
        {
            int row = selectedRows.iterator().next();
            IDTreno idTreno = mapNumeriTreni.get(listaNumeriTreni.get(row));
            // Allowed: with no holder this user takes the lock, otherwise the existing lock is
            // released without forcing.
            if (interfacciaOrario.getPermessi().hasPermessoTreno(idTreno))
            {
                if (interfacciaOrario.getPermessi().getPermessoTreno(idTreno) == null)
                {
                    interfacciaOrario.getPermessi().setPermessoTreno(idTreno);
                }
                else
                {
                    interfacciaOrario.getPermessi().removePermessoTreno(idTreno, false);
                }
            }
            else
            {
                // Not allowed: only the answer 11 forces the release, and the row loses its red at
                // once because the train is now free to change.
                int option = TrenoOptionPane.showConfirmDialog(null,
                        testi.getString("Permessi.forzareModifica"), "", 7, 2);
                if (option == 11)
                {
                    interfacciaOrario.getPermessi().removePermessoTreno(idTreno, true);
                    if (permessiTableCellRenderer != null)
                    {
                        permessiTableCellRenderer.coloredRows.remove(row);
                    }
                }
            }
        }
        else
        {
            // possoModificare stays true only if every row is allowed; presenzaAutore becomes true
            // if any row has a holder. For example, allowed rows A (locked) and B (free) are both
            // released, not toggled one by one.
            boolean possoModificare = true;
            boolean presenzaAutore = false;
            for (int row : selectedRows)
            {
                IDTreno idTreno = mapNumeriTreni.get(listaNumeriTreni.get(row));
                possoModificare &= interfacciaOrario.getPermessi().hasPermessoTreno(idTreno);
                presenzaAutore |= (null != interfacciaOrario.getPermessi().getPermessoTreno(idTreno));
            }
            if (possoModificare)
            {
                for (int row : selectedRows)
                {
                    IDTreno idTreno = mapNumeriTreni.get(listaNumeriTreni.get(row));
                    if (presenzaAutore)
                    {
                        interfacciaOrario.getPermessi().removePermessoTreno(idTreno, false);
                    }
                    else
                    {
                        interfacciaOrario.getPermessi().setPermessoTreno(idTreno);
                    }
                }
            }
            else
            {
                // A single forbidden row blocks the whole selection, and nothing is changed.
                TrenoOptionPane.showMessageDialog(null,
                        testi.getString("Permessi.noDirittiModifica"), "", 2);
            }
        }
        // Refreshes the holder column, even when the user cancelled or was refused.
        fireTableDataChanged();
    }
}
