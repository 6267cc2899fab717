/*
 * Keeps a list of ListaRushHour rows and shows them as six fixed columns. getTipoDatoGrezzoColonna
 * maps each column to a TipoDatoCreaRushHour kind, and rows use that kind to read and write their
 * raw text. Edits, validity, missing-value and warning checks all go to the row for the matching
 * field. New rows are built from the schedule interface, base train and code type held here. Rows
 * can be loaded from semicolon-separated strings and exported back through getStringaOutput.
 */
package com.cymelia.ot.oreDiPunta;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.TableModelCelleVerificate;
import com.cymelia.fondamentali.tabelle.ToolTipTableModel;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.IDatiTipoCodice;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.table.AbstractTableModel;

@SuppressWarnings("serial")
class ListeRushHourTableModel extends AbstractTableModel implements ToolTipTableModel, TableModelCelleVerificate {
  private CreaRushHourPanel parent;
  private InterfacciaOrario interfacciaOrario;
  private TrenoBase trenoBase;
  private ResourceBundle testi;

  private List<ListaRushHour> listeRushHour;
  private IDatiTipoCodice tipoCodice;

  /**
   * Leaves every dependency null, so column names and tooltips come out null and rows added later
   * get null dependencies.
   */
  public ListeRushHourTableModel(CreaRushHourPanel parent) {
    super();
    this.parent = parent;
    this.interfacciaOrario = null;
    this.trenoBase = null;
    this.testi = null;
    this.listeRushHour = new ArrayList<ListaRushHour>();
    this.tipoCodice = null;
  }

  ListeRushHourTableModel(CreaRushHourPanel parent, InterfacciaOrario interfacciaOrario, TrenoBase trenoBase,
      IDatiTipoCodice tipoCodice, ResourceBundle testi) {
    super();
    this.parent = parent;
    this.interfacciaOrario = interfacciaOrario;
    this.trenoBase = trenoBase;
    this.testi = testi;
    this.listeRushHour = new ArrayList<ListaRushHour>();
    this.tipoCodice = tipoCodice;
  }

  /**
   * Stores the code type for rows added later, pushes it to every existing row, then refreshes the
   * whole table.
   */
  void setTipoCodice(IDatiTipoCodice dtc) {
    this.tipoCodice = dtc;
    for (ListaRushHour lrh : this.listeRushHour) {
      lrh.setTipoCodice(dtc);
    }
    this.fireTableDataChanged();
  }

  /**
   * Returns the live list, so changes made through it fire no table events.
   */
  public List<ListaRushHour> getListaRushHour() {
    return this.listeRushHour;
  }

  @Override
  public int getRowCount() {
    return this.listeRushHour.size();
  }

  @Override
  public int getColumnCount() {
    // Must match cases 0 to 5 in getTipoDatoGrezzoColonna; any other index maps to null.
    return 6;
  }

  @Override
  public Object getValueAt(int rowIndex, int columnIndex) {
    return this.listeRushHour.get(rowIndex).getDatoGrezzo(getTipoDatoGrezzoColonna(columnIndex));
  }

  @Override
  public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
    // Out-of-range rows are ignored without an error.
    if (rowIndex >= this.listeRushHour.size()) {
      return;
    }

    if (this.isCellEditable(rowIndex, columnIndex) == false) {
      return;
    }

    String str = null;
    ListaRushHour lrh = null;
    // A value that is not a String makes the cast throw, and the edit is dropped with the row
    // unchanged.
    try {
      str = (String) aValue;
      lrh = this.listeRushHour.get(rowIndex);
    } catch (Exception e) {
      return;
    }

    TipoDatoCreaRushHour td = getTipoDatoGrezzoColonna(columnIndex);
    lrh.setDatoGrezzo(td, str);
    this.fireTableDataChanged();
  }

  @Override
  public String getColumnName(int column) {
    // Without a resource bundle every header is null.
    if (this.testi == null) {
      return null;
    }
    switch (getTipoDatoGrezzoColonna(column)) {
    case CATEGORIE:
      return this.testi.getString("ListeRushHourTableModel.categorie"); //$NON-NLS-1$
    case LINEA:
      return this.testi.getString("ListeRushHourTableModel.linea"); //$NON-NLS-1$
    case STAZIONE_DA:
      return this.testi.getString("ListeRushHourTableModel.daStazione"); //$NON-NLS-1$
    case STAZIONE_A:
      return this.testi.getString("ListeRushHourTableModel.aStazione"); //$NON-NLS-1$
    case INIZIO:
      return this.testi.getString("ListeRushHourTableModel.inizio"); //$NON-NLS-1$
    case FINE:
      return this.testi.getString("ListeRushHourTableModel.fine"); //$NON-NLS-1$
    default:
      break;
    }
    return null;
  }

  @Override
  public String getColumnToolTip(int column) {
    if (this.testi == null) {
      return null;
    }
    switch (getTipoDatoGrezzoColonna(column)) {
    case CATEGORIE:
      return this.testi.getString("ListeRushHourTableModel.categorieTooltip"); //$NON-NLS-1$
    case LINEA:
      return this.testi.getString("ListeRushHourTableModel.lineaTooltip"); //$NON-NLS-1$
    case STAZIONE_DA:
      return this.testi.getString("ListeRushHourTableModel.daStazioneTooltip"); //$NON-NLS-1$
    case STAZIONE_A:
      return this.testi.getString("ListeRushHourTableModel.aStazioneTooltip"); //$NON-NLS-1$
    case INIZIO:
      return this.testi.getString("ListeRushHourTableModel.inizioTooltip"); //$NON-NLS-1$
    case FINE:
      return this.testi.getString("ListeRushHourTableModel.fineTooltip"); //$NON-NLS-1$
    default:
      break;
    }
    return null;
  }

  @Override
  public boolean isCellaValida(int row, int col) {
    ListaRushHour lrh = this.listeRushHour.get(row);
    switch (getTipoDatoGrezzoColonna(col)) {
    case CATEGORIE:
      return lrh.isCategorieValido();
    case LINEA:
      return lrh.isLineaValido();
    case STAZIONE_DA:
      return lrh.isDaStazioneValido();
    case STAZIONE_A:
      return lrh.isAStazioneValido();
    case INIZIO:
      return lrh.isInizioValido();
    case FINE:
      return lrh.isFineValido();
    default:
      break;
    }
    return false;
  }

  @Override
  public boolean isCellEditable(int rowIndex, int columnIndex) {
    return true;
  }

  @Override
  public boolean isValoreObbligatorioMancante(int row, int col) {
    String datoGrezzo = this.listeRushHour.get(row).getDatoGrezzo(getTipoDatoGrezzoColonna(col));
    // A field holding only whitespace counts as missing, since "  " trims to "".
    return datoGrezzo == null || datoGrezzo.trim().equals(""); //$NON-NLS-1$
  }

  @Override
  public boolean isCellaWarning(int row, int col) {
    TipoDatoCreaRushHour tipoDato = getTipoDatoGrezzoColonna(col);
    // Only the line and the two station columns can carry a warning.
    if (!(tipoDato == TipoDatoCreaRushHour.LINEA || tipoDato == TipoDatoCreaRushHour.STAZIONE_DA || tipoDato == TipoDatoCreaRushHour.STAZIONE_A)) {
      return false;
    }
    // Columns 1, 2 and 3 are the line, from-station and to-station fields. When all three are
    // valid on their own but the row yields no arcs, every one of those cells is flagged.
    if (this.isCellaValida(row, 1) && this.isCellaValida(row, 2) && this.isCellaValida(row, 3)) {
      return this.listeRushHour.get(row).getListArchi().isEmpty();
    }
    return false;
  }

  /**
   * Scans all six columns of each row and stops at the first cell that is invalid or empty.
   */
  boolean hasInvalidValues() {
    for (int r = 0; r < this.getRowCount(); r++) {
        for (int c = 0; c < this.getColumnCount(); c++) {
            if (!this.isCellaValida(r, c) || this.isValoreObbligatorioMancante(r, c)) { return true; }
        }
    }
    return false;
  }

  private TipoDatoCreaRushHour getTipoDatoGrezzoColonna(int colonna) {
    switch (colonna) {
    case 0:
      return TipoDatoCreaRushHour.CATEGORIE;
    case 1:
      return TipoDatoCreaRushHour.LINEA;
    case 2:
      return TipoDatoCreaRushHour.STAZIONE_DA;
    case 3:
      return TipoDatoCreaRushHour.STAZIONE_A;
    case 4:
      return TipoDatoCreaRushHour.INIZIO;
    case 5:
      return TipoDatoCreaRushHour.FINE;
    default:
      break;
    }
    return null;
  }

  void addRow() {
    // Appends a blank row at the end, using the dependencies held here.
    this.listeRushHour.add(new ListaRushHour(this.interfacciaOrario, this.trenoBase, this.tipoCodice));
    this.fireTableDataChanged();
  }

  void removeRows(int[] rows) {
    // Removes from the last index back, so removals do not shift indices still to be removed; this
    // works when the array is in ascending order. For {1, 3}, removing 1 first would move the old
    // row 3 to index 2. Indices at or past the size are skipped.
    for (int i = rows.length - 1; i >= 0; i--) {
      if (this.listeRushHour.size() > rows[i]) {
        this.listeRushHour.remove(rows[i]);
      }
    }
    this.fireTableDataChanged();
  }

  void addRows(int position, int howMany) {
    for (int i = 0; i < howMany; i++) {
      // Each insert uses the same position, so the new blank rows stack up in front of the row
      // that was there. No event fires when howMany is zero or negative.
      this.listeRushHour.add(position, new ListaRushHour(this.interfacciaOrario, this.trenoBase, this.tipoCodice));
    }
    if (howMany > 0) {
      this.fireTableDataChanged();
    }
  }


  List<String> getStringaOutput() {
    List<String> lista = new ArrayList<String>();
    // Gives one output string per row, in table order.
    for (ListaRushHour lrh : this.listeRushHour) {
      lista.add(lrh.getStringaOutput());
    }
    return lista;
  }

  void addRows(List<String> righe) {
    for (String riga : righe) {
      List<String> listaRiga = new ArrayList<String>();
      // String.split drops trailing empty fields, so "A;B;;" gives two items. Each field is
      // trimmed before the row is built.
      String[] arr = riga.split(";"); //$NON-NLS-1$
      for (String str : arr) {
        listaRiga.add(str.trim());
      }
      this.listeRushHour.add(new ListaRushHour(this.interfacciaOrario, this.trenoBase, listaRiga, this.tipoCodice));
    }
    if (righe.size() >= 1) {
      // The new rows are the last righe.size() entries. With 3 existing rows and 2 loaded, rows 3
      // to 4 are reported as inserted.
      this.fireTableRowsInserted(this.listeRushHour.size() - righe.size(), this.listeRushHour.size() - 1);
    }
  }
}
