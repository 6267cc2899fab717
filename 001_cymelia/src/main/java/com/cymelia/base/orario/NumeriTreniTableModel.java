/*
 * Table model listing a train group's trains in two columns: the family suffix and an editable
 * train number. setData rebuilds two parallel lists, the trains and their cached numbers, at the
 * same indices. getValueAt reads the suffix live and the number from the cache, and setValueAt
 * validates a new number, stores it and refreshes the cache for that row only.
 */
package com.cymelia.base.orario;

import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.NumeroTrenoDuplicatoException;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.motoreOrario.treni.IllegalTrainNumberException;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;

class NumeriTreniTableModel extends AbstractTableModel
{
  private InterfacciaOrario interfacciaOrario;
  /**
   * Cached numbers, index-aligned with treniRighe; setData fills both lists together.
   */
  private LinkedList<String> numeriTreni;
  private LinkedList<IDTreno> treniRighe = new LinkedList<>();

  public NumeriTreniTableModel(InterfacciaOrario interfacciaOrario)
  {
    this.interfacciaOrario = interfacciaOrario;
    numeriTreni = new LinkedList<>();
  }

  public void setData(Set<IDTreno> treniFamiglia)
  {
    numeriTreni.clear();
    treniRighe.clear();

    if (treniFamiglia == null)
      return;
    for (IDTreno idT : treniFamiglia)
    {
      // Each row keeps its own train, even when trains share a number.
      treniRighe.add(idT);
    }
    // Sorted by train number ignoring case, with trains that have no number first, e.g. null,
    // "a10", "B2".
    Collections.sort(treniRighe, Comparator.comparing(
        (IDTreno t) -> interfacciaOrario.getTreni().getNumeroTreno(t),
        Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER)));
    for (IDTreno t : treniRighe)
      numeriTreni.add(interfacciaOrario.getTreni().getNumeroTreno(t));
    fireTableDataChanged();
  }

  @Override
  public int getRowCount()
  {
    return numeriTreni.size();
  }

  @Override
  public int getColumnCount()
  {
    return 2;
  }

  @Override
  public Object getValueAt(int row, int col)
  {
    if (col == 0)
    {
      IDTreno idT = treniRighe.get(row);
      return interfacciaOrario.getTreni().getSuffissoTrenoFamiglia(idT);
    }

    if (col == 1)
      return numeriTreni.get(row);
    return "error";
  }

  @Override
  public String getColumnName(int col)
  {
    return "";
  }

  @Override
  public boolean isCellEditable(int row, int col)
  {
    // Only the number column can be edited, and only while the timetable interface reports itself
    // editable.
    if (col == 1
     && interfacciaOrario.isEditabile())
      return true;
    return false;
  }

  @Override
  public void setValueAt(Object astActualObj, int row, int col)
  {
    if (col == 1)
    {
      String s = astActualObj.toString().trim();
      // The row shows the number now stored, in place: the table is not re-sorted after an edit.
      IDTreno idT = treniRighe.get(row);
      try
      {
        // A blank or all-space entry clears the number; any other text has to pass the in-use and
        // character checks before it is stored.
        if (s.isEmpty())
          interfacciaOrario.getTreni().setNumeroTreno(idT, null);
        else
        {
          interfacciaOrario.getNumeriTrenoHelper().checkTrainNumberAlreadyInUse(idT, s);
          interfacciaOrario.getNumeriTrenoHelper().checkInvalidCharsInTrainNumber(s);
          interfacciaOrario.getTreni().setNumeroTreno(idT, s);
        }
        // Reads back what was stored rather than the typed text.
        numeriTreni.set(row, interfacciaOrario.getTreni().getNumeroTreno(idT));
        fireTableCellUpdated(row, col);
      } catch (PermessiException | IllegalTrainNumberException | NumeroTrenoDuplicatoException ex)
      {
        // When a number is rejected, the cache and the cell stay as they were and only a warning
        // is shown.
        TrenoOptionPane.showMessageDialog(
            null,
            ex.getMessage(),
            "",
            JOptionPane.WARNING_MESSAGE);
      }
    }
  }
}
