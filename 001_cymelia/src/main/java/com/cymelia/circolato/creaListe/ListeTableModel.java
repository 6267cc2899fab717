/*
 * Swing table model in which each row is a ListaTreni holding the raw text of one train-list
 * definition. Column 0 is a selection checkbox. In sim setup mode, columns 1 and 2 hold folder and
 * bundle. Otherwise column 1 shows the row number and every later field sits one column to the
 * left. The last column is computed, not stored. Edits are written back with setDatoGrezzo,
 * checked cell by cell through isCellaValida and isValoreObbligatorioMancante, and then turned
 * into trains and stations by calcolaTreniEStazioni.
 */
package com.cymelia.circolato.creaListe;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.TableModelCelleVerificate;
import com.cymelia.fondamentali.tabelle.ToolTipTableModel;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.datiComuni.datamodel.IDatiGestori;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiLinea;
import com.cymelia.strutture.IDatiTipoCodice;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

class ListeTableModel extends AbstractTableModel implements ToolTipTableModel, TableModelCelleVerificate {
  /**
   * Owning dialog, told through datiAggiornati when selection, folder or bundle values change.
   */
  private CreaListe parent;
  private InterfacciaOrario interfacciaOrario;
  private TrenoBase trenoBase;
  private ResourceBundle testi;
  /**
   * One entry per table row, in display order; every row index in this class is an index into this
   * list.
   */
  private List<ListaTreni> listeTreni;
  /**
   * Code type handed to every ListaTreni created later; cambiaTipoCodice also pushes it into
   * existing rows.
   */
  private IDatiTipoCodice tipoCodice;
  private Map<Integer, DatiLinea> mapLinee;
  private IDatiGestori datiGestori;
  /**
   * Decides the column layout: 19 columns when true, 18 when false.
   */
  private boolean isSimSetupMode;

  ListeTableModel(
    CreaListe parent,
    InterfacciaOrario io,
    TrenoBase trenoBase,
    ResourceBundle testi,
    IDatiTipoCodice tipoCodice,
    Map<Integer, DatiLinea> mapLinee,
    IDatiGestori datiGestori,
    boolean isSimSetupMode
  ) {
    this.parent = parent;
    this.interfacciaOrario = io;
    this.trenoBase = trenoBase;
    this.testi = testi;
    this.tipoCodice = tipoCodice;
    this.mapLinee = mapLinee;
    this.datiGestori = datiGestori;
    this.isSimSetupMode = isSimSetupMode;
    listeTreni = new LinkedList<>();
  }

  public void setSimSetupMode(boolean isSimSetupMode) {
    this.isSimSetupMode = isSimSetupMode;
    // A structure change rather than a data change, because the column count changes by one and
    // every data column shifts.
    fireTableStructureChanged();
  }

  @Override
  public int getRowCount() {
    return listeTreni.size();
  }

  @Override
  public int getColumnCount() {
    // Non-sim layout, columns 0 to 17: 0 selection, 1 row number, 2 to 16 data, 17 count. Sim
    // layout, columns 0 to 18: 0 selection, 1 folder, 2 bundle, 3 to 17 data, 18 count.
    return 18 + (isSimSetupMode ? 1 : 0);
  }

  @Override
  public Object getValueAt(int rowIndex, int columnIndex) {
    // Out-of-range indices give an empty cell instead of an exception.
    if ((rowIndex < 0) || (rowIndex >= getRowCount()) || (columnIndex < 0) || (columnIndex >= getColumnCount())) {
      return null;
    }
    ListaTreni lt = listeTreni.get(rowIndex);
    if (lt == null) {
      return null;
    }
    if (columnIndex == 0) {
      return lt.isSelected();
    }
    if (!isSimSetupMode && columnIndex == 1) {
      // One-based row number, computed and never stored.
      return rowIndex + 1;
    }
    if (columnIndex == getColumnCount() - 1) {
      // count only the trains not already contained in the previous rows
      Set<IDTreno> treniBundle = new HashSet<>(listeTreni.get(rowIndex).getTrainsList());
      for (int r = rowIndex - 1; r >= 0 && !treniBundle.isEmpty(); r--) {
        treniBundle.removeAll(listeTreni.get(r).getTrainsList());
      }
      return treniBundle.size();
    }
    return lt.getDatoGrezzo(getTipoDatoGrezzoColonna(columnIndex));
  }

  /**
   * Maps a view column to the field it shows. Returns null for the last (count) column, because it
   * becomes 18 in both layouts and falls to default.
   */
  private TipoDatoCreaListe getTipoDatoGrezzoColonna(int colonna) {
    if (colonna == 0) {
      return TipoDatoCreaListe.SELEZIONE;
    }
    if (isSimSetupMode) {
      switch (colonna) {
        case 1:
          return TipoDatoCreaListe.CARTELLA;
        case 2:
          return TipoDatoCreaListe.BUNDLE;
      }
    } else {
      if (colonna == 1) {
        return TipoDatoCreaListe.NUMERO_RIGA;
      };
      // without the sim setup columns the remaining columns are shifted by one
      colonna++;
    }
    switch (colonna) {
      case 3:
        return TipoDatoCreaListe.DATA;
      case 4:
        return TipoDatoCreaListe.CATEGORIE;
      case 5:
        return TipoDatoCreaListe.SERVICECODE;
      case 6:
        return TipoDatoCreaListe.LINEE;
      case 7:
        return TipoDatoCreaListe.GESTORI;
      case 8:
        return TipoDatoCreaListe.RIF_ORIGINE;
      case 9:
        return TipoDatoCreaListe.RIF_DESTINAZIONE;
      case 10:
        return TipoDatoCreaListe.VIA_STAZIONE;
      case 11:
        return TipoDatoCreaListe.REQ_FERMATE;
      case 12:
        return TipoDatoCreaListe.RIF_INIZIO;
      case 13:
        return TipoDatoCreaListe.RIF_FINE;
      case 14:
        return TipoDatoCreaListe.ORIGINI;
      case 15:
        return TipoDatoCreaListe.DESTINAZIONI;
      case 16:
        return TipoDatoCreaListe.TIPO_PUNTI;
      case 17:
        return TipoDatoCreaListe.ORDINE;
      default:
        return null;
    }
  }

  @Override
  public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
    // Only the upper bound is checked here. A negative index reaches listeTreni.get inside the try
    // below and is ignored there.
    if (rowIndex >= listeTreni.size()) {
      return;
    }
    if (!isCellEditable(rowIndex, columnIndex)) {
      return;
    }
    if (columnIndex == 0) {
      // The selection value is stored as given, not cast to String.
      listeTreni.get(rowIndex).setDatoGrezzo(TipoDatoCreaListe.SELEZIONE, aValue);
      fireTableCellUpdated(rowIndex, columnIndex);
      parent.datiAggiornati();
      return;
    }
    String str = null;
    ListaTreni lt = null;
    try {
      // A value that is not a String throws ClassCastException here, and the edit is silently
      // dropped.
      str = (String)aValue;
      lt = listeTreni.get(rowIndex);
    } catch (Exception e) {
      return;
    }
    TipoDatoCreaListe td = getTipoDatoGrezzoColonna(columnIndex);
    lt.setDatoGrezzo(td, str);
    fireTableCellUpdated(rowIndex, columnIndex);
    // Origin and destination references sit in adjacent columns in both layouts, so the partner
    // cell is refreshed as well.
    if (td == TipoDatoCreaListe.RIF_ORIGINE) {
      fireTableCellUpdated(rowIndex, columnIndex + 1);
    } else if (td == TipoDatoCreaListe.RIF_DESTINAZIONE) {
      fireTableCellUpdated(rowIndex, columnIndex - 1);
    }
    if (td == TipoDatoCreaListe.CARTELLA || td == TipoDatoCreaListe.BUNDLE) {
      parent.datiAggiornati();
    }
  }

  @Override
  public boolean isCellEditable(int rowIndex, int columnIndex) {
    // Column 1 is editable only as the folder in sim mode, not as the row number. The computed
    // last column is never editable.
    return (isSimSetupMode || columnIndex != 1) && columnIndex != getColumnCount() - 1;
  }

  @Override
  public Class<?> getColumnClass(int columnIndex) {
    if (columnIndex == 0) {
      return Boolean.class;
    }
    return String.class;
  }

  @Override
  public String getColumnName(int column) {
    // The last column has to be handled first: getTipoDatoGrezzoColonna returns null for it, and a
    // switch on a null enum throws NullPointerException.
    if (column == getColumnCount() - 1) {
      return testi.getString("CreaListe.NTreniBundle");
    }
    TipoDatoCreaListe tdg = getTipoDatoGrezzoColonna(column);
    switch (tdg) {
      case SELEZIONE:
        return testi.getString("CreaListe.Selezione");
      case CARTELLA:
        return testi.getString("CreaListe.CartellaSimSetup");
      case BUNDLE:
        return testi.getString("CreaListe.BundleSimSetup");
      case NUMERO_RIGA:
        return testi.getString("CreaListe.NumeroRiga");
      case DATA:
        return testi.getString("CreaListe.Date");
      case CATEGORIE:
        return testi.getString("CreaListe.Categories");
      case SERVICECODE:
        return testi.getString("CreaListe.ServiceCode");
      case LINEE:
        return testi.getString("CreaListe.Lines");
      case GESTORI:
        return testi.getString("CreaListe.TOC");
      case RIF_ORIGINE:
        return testi.getString("CreaListe.ReferenceFrom");
      case RIF_DESTINAZIONE:
        return testi.getString("CreaListe.ReferenceTo");
      case REQ_FERMATE:
        return testi.getString("CreaListe.StopRequirement");
      case RIF_INIZIO:
        return testi.getString("CreaListe.ReferenceStart");
      case RIF_FINE:
        return testi.getString("CreaListe.ReferenceEnd");
      case ORIGINI:
        return testi.getString("CreaListe.Origins");
      case DESTINAZIONI:
        return testi.getString("CreaListe.Destinations");
      case TIPO_PUNTI:
        return testi.getString("CreaListe.Stops");
      case ORDINE:
        return testi.getString("CreaListe.Order");
      case VIA_STAZIONE:
        return testi.getString("CreaListe.viaStazione");
      default:
        return "";
    }
  }

  @Override
  public String getColumnToolTip(int column) {
    // Same ordering as in getColumnName, for the same null-switch reason.
    if (column == getColumnCount() - 1) {
      return testi.getString("CreaListe.NTreniBundleToolTip");
    }
    TipoDatoCreaListe tdg = getTipoDatoGrezzoColonna(column);
    switch (tdg) {
      case SELEZIONE:
        return testi.getString("CreaListe.SelezioneToolTip");
      case CARTELLA:
        return testi.getString("CreaListe.CartellaSimSetupToolTip");
      case BUNDLE:
        return testi.getString("CreaListe.BundleSimSetupToolTip");
      case NUMERO_RIGA:
        return testi.getString("CreaListe.NumeroRigaToolTip");
      case DATA:
        return testi.getString("CreaListe.DateToolTip");
      case CATEGORIE:
        return testi.getString("CreaListe.CategoriesToolTip");
      case SERVICECODE:
        return testi.getString("CreaListe.ServiceCodeToolTip");
      case LINEE:
        return testi.getString("CreaListe.LinesToolTip");
      case GESTORI:
        return testi.getString("CreaListe.TOCToolTip");
      case RIF_ORIGINE:
        return testi.getString("CreaListe.ReferenceFromToolTip");
      case RIF_DESTINAZIONE:
        return testi.getString("CreaListe.ReferenceToToolTip");
      case REQ_FERMATE:
        return testi.getString("CreaListe.StopRequirementToolTip");
      case RIF_INIZIO:
        return testi.getString("CreaListe.ReferenceStartToolTip");
      case RIF_FINE:
        return testi.getString("CreaListe.ReferenceEndToolTip");
      case ORIGINI:
        return testi.getString("CreaListe.OriginsToolTip");
      case DESTINAZIONI:
        return testi.getString("CreaListe.DestinationsToolTip");
      case TIPO_PUNTI:
        return testi.getString("CreaListe.StopsToolTip");
      case ORDINE:
        return testi.getString("CreaListe.OrderToolTip");
      case VIA_STAZIONE:
        return testi.getString("CreaListe.viaStazioneToolTip");
      default:
        return "";
    }
  }

  void cambiaTipoCodice(IDatiTipoCodice tipoCodice) {
    this.tipoCodice = tipoCodice;
    for (ListaTreni lt : listeTreni) {
      // Existing rows get the new code type so their stored values are read with it.
      lt.aggiornaTipoCodice(tipoCodice);
    }
    fireTableDataChanged();
  }

  void addRow() {
    listeTreni.add(new ListaTreni(this.interfacciaOrario, this.trenoBase, tipoCodice, mapLinee, datiGestori));
    fireTableDataChanged();
  }

  void addRows(int position, int howMany) {
    for (int i=0; i<howMany; i++) {
      // Each insertion goes to the same index, pushing the earlier new rows down. Position must be
      // between 0 and the current size, or List.add throws.
      listeTreni.add(position, new ListaTreni(this.interfacciaOrario, this.trenoBase, tipoCodice, mapLinee, datiGestori));
    }
    if (howMany > 0) {
      fireTableDataChanged();
    }
  }

  /**
   * Imports semicolon-separated lines as new rows at the end. Lines whose field count is out of
   * range are skipped without notice.
   */
  void addRows(List<String> righe) {
    int aggiunte = 0;
    for (String riga : righe) {
      List<String> listaRiga = new LinkedList<>();
      // String.split drops trailing empty fields, so a line ending in empty values yields fewer
      // fields and may fall outside the accepted range.
      String[] arr = riga.split(";");
      for (String str : arr) {
        listaRiga.add(str.trim());
      }
      // Accepted field counts are 16 to 21 in non-sim mode and 17 to 21 in sim mode. That range
      // lets shorter lines through, for getListaV2DaListaV1 to widen.
      if (listaRiga.size() >= getColumnCount() - 2 && listaRiga.size() <= getColumnCount() + 2 + (isSimSetupMode ? 0 : 1)) {
        listeTreni.add(new ListaTreni(this.interfacciaOrario, this.trenoBase, getListaV2DaListaV1(listaRiga), tipoCodice, mapLinee, datiGestori));
        aggiunte++;
      }
    }
    if (aggiunte >= 1) {
      // Only the appended rows, the last aggiunte entries, are announced as inserted.
      fireTableRowsInserted(listeTreni.size() - aggiunte, listeTreni.size() - 1);
    }
  }

  /**
   * Widens shorter lines to the current layout. Full-length lines (20 fields, or 18 when the last
   * field passes isOriginDestination) are returned unchanged. For example, 15 fields get "true",
   * "" and "" prepended to reach 18, then "(ALL)" inserted at index 5 and index 10 to reach 20.
   * Other lengths come back copied but unchanged.
   */
  private List<String> getListaV2DaListaV1(List<String> listaV1) {
    List<String> listaV2 = new ArrayList<>();
    if (listaV1 == null || listaV1.isEmpty()) {
      return listaV1;
    }
    // When the last field passes isOriginDestination, each expected length below drops by 2.
    boolean hasListeInFondo = !ListaTreni.isOriginDestination(listaV1.get(listaV1.size() - 1));
    if (listaV1.size() == 20 - (hasListeInFondo ? 0 : 2)) {
      return listaV1;
    }
    if (listaV1.size() == 15 - (hasListeInFondo ? 0 : 2)) {
      listaV2.add("true");
      listaV2.add("");
      listaV2.add("");
    }
    listaV2.addAll(listaV1);
    if (listaV2.size() == 18 - (hasListeInFondo ? 0 : 2)) {
      listaV2.add(5, "(ALL)");
      // This index counts the insertion just made at index 5.
      listaV2.add(10, "(ALL)");
    }
    return listaV2;
  }

  /**
   * Removes from the end of the array backwards, so when rows is sorted ascending, earlier
   * removals do not shift indices still waiting to be removed.
   */
  void removeRows(int[] rows) {
    for (int i = rows.length - 1; i >= 0; i--) {
      if (listeTreni.size() > i) {
        listeTreni.remove(rows[i]);
      }
    }
    fireTableDataChanged();
  }

  /**
   * One output string per row, in table order.
   */
  List<String> getStringaOutput() {
    List<String> lista = new LinkedList<>();
    for (ListaTreni lt : listeTreni) {
      lista.add(lt.getStringaOutput());
    }
    return lista;
  }

  @Override
  public boolean isCellaValida(int row, int col) {
    // The count column is always valid. It is checked before the switch because it maps to a null
    // type.
    if (col == getColumnCount() - 1) {
      return true;
    }
    if ((row < 0) || (col < 0) || (row >= listeTreni.size()) || (col >= getColumnCount())) {
      return false;
    }
    // Any exception thrown while validating a cell marks that cell invalid instead of propagating.
    try {
      ListaTreni lt = listeTreni.get(row);
      TipoDatoCreaListe tdg = getTipoDatoGrezzoColonna(col);
      switch (tdg) {
        case SELEZIONE:
          return true;
        case CARTELLA:
          return lt.isCartellaValida(isSimSetupMode);
        case BUNDLE:
          return lt.isBundleValido(isSimSetupMode);
        case NUMERO_RIGA:
          return true;
        case DATA:
          return lt.isDataValido();
        case CATEGORIE:
          return lt.isCategorieValido();
        case SERVICECODE:
          return lt.isServiceCodeValido();
        case LINEE:
          return lt.isLineeValido();
        case GESTORI:
          return lt.isGestoriValido();
        case RIF_ORIGINE:
          return lt.isRiferimentoOrigineValido();
        case RIF_DESTINAZIONE:
          return lt.isRiferimentoDestinazioneValido();
        case REQ_FERMATE:
          return lt.isRequisitoStazioniValido();
        case RIF_INIZIO:
          return lt.isRiferimentoInizioValido();
        case RIF_FINE:
          return lt.isRiferimentoFineValido();
        case ORIGINI:
          return lt.isOriginiValido();
        case DESTINAZIONI:
          return lt.isDestinazioniValido();
        case TIPO_PUNTI:
          return lt.isTipoPuntiValido();
        case ORDINE:
          return lt.isOrdineValido();
        case VIA_STAZIONE:
          return lt.isViaStazioneValido();
        default:
          return false;
      }
    } catch (Exception e) {
      return false;
    }
  }

  @Override
  public boolean isValoreObbligatorioMancante(int row, int col) {
    // Reports a required value as missing when the cell's raw value is null or empty. Selection,
    // row number, the count column and unmapped columns never count as missing.
    if (col == getColumnCount() - 1) {
      return false;
    }
    if ((row < 0) || (col <= 0) || (row >= listeTreni.size())) {
      return false;
    }
    String datoGrezzo;
    try {
      ListaTreni lt = listeTreni.get(row);
      TipoDatoCreaListe tipoDato = getTipoDatoGrezzoColonna(col);
      // Every other mapped field, folder and bundle in sim mode included, counts as mandatory.
      if (tipoDato == null || tipoDato == TipoDatoCreaListe.NUMERO_RIGA || tipoDato == TipoDatoCreaListe.SELEZIONE) {
        return false;
      }
      datoGrezzo = lt.getDatoGrezzo(tipoDato);
      if (datoGrezzo == null) {
        datoGrezzo = "";
      }
    } catch (Exception e) {
      return false;
    }
    return datoGrezzo.equals("");
  }

  @Override
  public boolean isCellaWarning(int row, int col) {
    return false;
  }

  boolean isTabellaValida() {
    // Stops at the first invalid or missing cell. An empty table is valid.
    for (int row=0; row<getRowCount(); row++) {
      // The last column is left out of the check.
      for (int col=0; col<getColumnCount() - 1; col++) {
        if (!isCellaValida(row, col)) {
          return false;
        }
        if (isValoreObbligatorioMancante(row, col)) {
          return false;
        }
      }
    }
    return true;
  }

  boolean calcolaTreniEStazioni() {
    boolean error = false;
    // Stops at the first row that fails, so later rows are not computed.
    for (ListaTreni lt : listeTreni) {
      error = error || !lt.calcolaTreniEStazioni();
      if (error) {
        break;
      }
    }
    if (error) {
      // On failure every row is reset, including rows already computed, so no partial results
      // remain.
      for (ListaTreni lt : listeTreni) {
        lt.resettaTreniEStazioni();
      }
    }
    // Fired in both outcomes, so the computed count column is repainted. Returns true only if all
    // rows succeeded, which includes an empty list.
    fireTableDataChanged();
    return !error;
  }

  List<ListaTreni> getListaTreni() {
    // Returns the live backing list. Changes made through it fire no table events.
    return listeTreni;
  }

  void selectAll() {
    // Sets the selection through the raw setter with a Boolean, as setValueAt does for column 0.
    // The parent is not notified here.
    listeTreni.forEach(lt -> lt.setDatoGrezzo(TipoDatoCreaListe.SELEZIONE, true));
    fireTableDataChanged();
  }

  void deselectAll() {
    listeTreni.forEach(lt -> lt.setDatoGrezzo(TipoDatoCreaListe.SELEZIONE, false));
    fireTableDataChanged();
  }
}
