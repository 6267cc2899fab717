/*
 * Table model that shows a two-dimensional array of strings, the heading of a file, with optional
 * names for the columns. The row and column counts are set independently of the array, and any
 * cell outside it reads as an empty string. Setting data or a column name triggers a structure
 * refresh.
 */
package com.cymelia.importazioni.csv;

import java.util.HashMap;

import javax.swing.table.AbstractTableModel;

/**
 * Model dell'intestazione del file
 */
class IntestazioneFileTableModel extends AbstractTableModel{

  private int numeroRighe = 0;
  private int numeroMassimoColonne = 0;
  private String[][] dati = null;
  private HashMap<Integer, String> nomiColonne = new HashMap<Integer, String>();

  protected IntestazioneFileTableModel(){
  }


  /**
   * The counts passed here decide the table size even when dati has fewer rows or shorter rows;
   * those cells come back empty from getValueAt.
   */
  protected void setData(int numeroRighe, int numeroMassimoColonne, String[][] dati){
    this.numeroRighe = numeroRighe;
    this.numeroMassimoColonne = numeroMassimoColonne;
    this.dati = dati;
    fireTableStructureChanged();
  }

  @Override
  public int getRowCount(){
    return numeroRighe;
  }


  @Override
  public int getColumnCount(){
    return numeroMassimoColonne;
  }


  @Override
  public Object getValueAt(int row, int col){
    // Guards against rows beyond the array and against short rows, so a ragged array can be shown
    // at the maximum column count.
    if(dati == null || row >= dati.length){
      return "";
    }
    String[] riga = dati[row];
    if(col >= riga.length){
      return "";
    }
    return riga[col];
  }

  /**
   * Fires no event, so headers keep their old names until the next setData or setColumnName.
   */
  protected void clearColumnNames(){
    nomiColonne.clear();
  }

  protected void setColumnName(int col, String name){
    // A null name removes the mapping, and the column then falls back to its number alone.
    if(name == null){
      nomiColonne.remove(col);
    } else{
      nomiColonne.put(col, name);
    }
    fireTableStructureChanged();
  }

  @Override
  public String getColumnName(int col){
    String nome = nomiColonne.get(col);
    if(nome == null){
      // Column numbers are shown starting from 1: column 0 with no name shows "1", and column 0
      // named "Ora" shows "Ora (1)".
      return Integer.toString(col+1);
    }
    return nome + " ("+Integer.toString(col+1)+")";
  }
}
