/*
 * Backs a Swing table where each sorted train bundle is a row and each column descriptor
 * contributes a pair of columns: one shows the name of the distribution assigned to that bundle
 * and descriptor, the other holds a checkbox that selects the cell. Checkbox edits go through
 * setValueAt into per-cell, per-row and per-column selection maps. Operations such as
 * assignDistribution, replaceDistributionIfAssigned and removeSelectedAssignments then act on
 * every checked cell of the assignment map. The table methods work on a logical grid whose row 0
 * and column 0 hold header checkboxes, and the update methods swap in new lists, add default
 * entries and rebuild the table's sorter.
 */
package com.cymelia.micro.distribuzioni;

import com.cymelia.fondamentali.ComparatoreCellaHTML;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.Color;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableRowSorter;

/**
 * Logical column layout: 0 is the row checkbox, 1 the folder, 2 the bundle name, then for
 * descriptor i column 3+2i shows the assigned distribution and column 4+2i its checkbox; logical
 * row 0 holds the column checkboxes and row r from 1 up is bundle r-1.
 */
public class AssignDistributionsTableModel extends AbstractTableModel {

   /**
    * Kept sorted by the bundles' natural order; rows index into it directly, so reordering it
    * without a table refresh would show the wrong bundles.
    */
   private List<DatiTrainBundle> listTrainBundles;
   private List<ColumnDescriptor> listDescrittoriColonne;
   /**
    * Bundle to descriptor to assigned distribution, where a null value means no assignment; the
    * outer LinkedHashMap keeps insertion order, which is the order the scans below visit bundles.
    */
   private final LinkedHashMap<DatiTrainBundle, Map<ColumnDescriptor, Distribution>> assignedDistributionsMap;
   /**
    * Checkbox state of each bundle and descriptor cell; updateMaps fills every current pair with
    * false.
    */
   private final Map<DatiTrainBundle, Map<ColumnDescriptor, Boolean>> selectedCellsMap;
   /**
    * Which descriptors have a planned operation for each bundle; may be null, in which case no
    * cell is reported as unplanned.
    */
   private Map<DatiTrainBundle, Set<ColumnDescriptor>> plannedOperationsCellsMap;
   /**
    * State of the logical column-0 checkbox of each bundle row.
    */
   private final Map<DatiTrainBundle, Boolean> rowSelectionMap;
   /**
    * State of the logical row-0 checkbox of each descriptor.
    */
   private final Map<ColumnDescriptor, Boolean> colSelectionMap;
   /**
    * Value of the top-left logical cell, row 0 and column 0.
    */
   private Boolean selectAll;
   private IDatiTipoCodice tipoCodice;
   private final ResourceBundle testi;
   /**
    * Stays null until setColumnModel is called; while null, header refreshes and checkbox width
    * changes are skipped.
    */
   private TableColumnModel columnModel;
   /**
    * Whether logical row 0, the column checkboxes, is part of the table; selectAllColumn does the
    * same for logical column 0, the row checkboxes.
    */
   private final boolean selectAllRow;
   private final boolean selectAllColumn;

   public AssignDistributionsTableModel(InterfacciaOrario io, final List<DatiTrainBundle> trainBundles, final List<ColumnDescriptor> colonne,
           Map<DatiTrainBundle, Set<ColumnDescriptor>> plannedOperationsCellsMap, final ResourceBundle testi, IDatiTipoCodice tipoCodice,
           boolean selectAllRow, boolean selectAllColumn) {
      this.listTrainBundles = trainBundles;
      // Sorts the caller's list in place, since the same list object is kept rather than copied.
      Collections.sort(this.listTrainBundles);
      this.testi = testi;
      this.listDescrittoriColonne = colonne;
      this.tipoCodice = tipoCodice;
      this.assignedDistributionsMap = new LinkedHashMap<>();
      this.selectedCellsMap = new HashMap<>();
      this.plannedOperationsCellsMap = plannedOperationsCellsMap;
      this.rowSelectionMap = new HashMap<>();
      this.colSelectionMap = new HashMap<>();
      this.selectAll = false;
      this.columnModel = null;
      this.selectAllRow = selectAllRow;
      this.selectAllColumn = selectAllColumn;
      // Seeds every map with null assignments and false selections for each bundle and descriptor
      // pair.
      updateMaps();
   }

   /**
    * Matches by distribution name, not by equals, and returns one Assignment per matching cell
    * whose descriptor is in columns, each tagged with the given peak flag; a null columns list
    * gives an empty list.
    */
   List<Assignment> getDistributionAssignments(final Distribution d, final List<ColumnDescriptor> columns, final Boolean peak) {
      final List<Assignment> assignments = new LinkedList<>();
      if (columns == null) {
         return assignments;
      }
      for (final DatiTrainBundle dg : assignedDistributionsMap.keySet()) {
         for (final ColumnDescriptor colDesc : assignedDistributionsMap.get(dg).keySet()) {
            if ((colDesc != null) && (columns.contains(colDesc)) && (assignedDistributionsMap.get(dg).get(colDesc) != null)
                    && (d.getName().equals(assignedDistributionsMap.get(dg).get(colDesc).getName()))) {
               assignments.add(new Assignment(colDesc, dg.getBundleId(), peak));
            }
         }
      }
      return (assignments);
   }

   /**
    * Copies only the Boolean columns, cell by cell by index, so both models need the same layout
    * for selections to line up; column 0 comes first, so its cascade to whole rows is then
    * overwritten by the individual cell values copied after it.
    */
   public void copySelections(final AssignDistributionsTableModel tm) {
      for (int c = 0; c < tm.getColumnCount(); c++) {
         final Class cl = tm.getColumnClass(c);
         if ((cl != null) && (cl.equals(Boolean.class))) {
            for (int r = 0; r < tm.getRowCount(); r++) {
               setValueAt(tm.getValueAt(r, c), r, c);
            }
         }
      }
      fireTableDataChanged();
   }

   /**
    * Writes d into every checked cell of a bundle present in the assignment map, then unchecks
    * every checkbox.
    */
   public void assignDistribution(final Distribution d) {
      for (final DatiTrainBundle dg : selectedCellsMap.keySet()) {
         for (final ColumnDescriptor cd : selectedCellsMap.get(dg).keySet()) {
            if ((assignedDistributionsMap.containsKey(dg)) && (selectedCellsMap.get(dg).get(cd))) {
               assignedDistributionsMap.get(dg).put(cd, d);
            }
         }
      }
      // Going through setValueAt keeps the header maps in step; cells that are not checkboxes are
      // ignored there.
      for (int r = 0; r < getRowCount(); r++) {
         for (int c = 0; c < getColumnCount(); c++) {
            setValueAt(false, r, c);
         }
      }
      fireTableDataChanged();
   }

   /**
    * Only adds missing keys with defaults and never removes any, so assignments and selections of
    * bundles and descriptors still in the lists survive an update.
    */
   private void updateMaps() {
      for (final DatiTrainBundle dg : listTrainBundles) {
         if (!assignedDistributionsMap.containsKey(dg)) {
            assignedDistributionsMap.put(dg, new HashMap<>());
         }
         if (!selectedCellsMap.containsKey(dg)) {
            selectedCellsMap.put(dg, new HashMap<>());
         }
         for (final ColumnDescriptor cd : listDescrittoriColonne) {
            if (!assignedDistributionsMap.get(dg).containsKey(cd)) {
               assignedDistributionsMap.get(dg).put(cd, null);
            }
            if (!selectedCellsMap.get(dg).containsKey(cd)) {
               selectedCellsMap.get(dg).put(cd, (false));
            }
         }
      }
      for (final DatiTrainBundle dg : listTrainBundles) {
         if (!rowSelectionMap.containsKey(dg)) {
            rowSelectionMap.put(dg, false);
         }
      }
      for (final ColumnDescriptor cd : listDescrittoriColonne) {
         if (!colSelectionMap.containsKey(cd)) {
            colSelectionMap.put(cd, false);
         }
      }
   }

   /**
    * Compared by reference: passing the same object does nothing even if its contents changed.
    */
   public void updateTipoCodice(IDatiTipoCodice tipoCodice) {
      if (this.tipoCodice == tipoCodice) {
         return;
      }
      this.tipoCodice = tipoCodice;
      if (columnModel != null) {
         for (int i = 0; i < columnModel.getColumnCount(); i++) {
            final TableColumn tc = columnModel.getColumn(i);
            tc.setHeaderValue(getColumnName(tc.getModelIndex()));//aggiorna le intestazioni che dipendono dal tipo codice
         }
         if (columnModel.getColumnCount() > 0) {
            // A move to the same index notifies the header so it repaints with the new names.
            columnModel.moveColumn(0, 0);
         }
      }
   }

   @Override
   public int getRowCount() {
      // One row per bundle, plus the header row only when it is shown.
      return listTrainBundles.size() + (selectAllRow ? 1 : 0);
   }

   @Override
   public int getColumnCount() {
      // Example: with 2 descriptors and selectAllColumn true this is (2+1)*2+1 = 7 logical
      // columns, 0 to 6; with it false it is 6, and view column 0 maps to logical column 1, the
      // folder.
      return ((listDescrittoriColonne.size() + 1) * 2) + (selectAllColumn ? 1 : 0);
   }

   @Override
   public Object getValueAt(int rowIndex, int columnIndex) {
      if (!selectAllRow) {
         rowIndex++;//Se non č gestito il flag per il subset di elementi, allora queste indicizzazioni vengono incrementate in modo da nascondere alcune righe/colonne
      }
      if (!selectAllColumn) {
         columnIndex++;
      }

      // Logical columns 0 to 2 are the fixed part; in the header row only column 0 has a value,
      // the select-all flag.
      if (columnIndex <= 2) {
         if (rowIndex == 0) {
            if (columnIndex == 0) {
               return (selectAll);
            } else {
               return (null);
            }
         } else if (listTrainBundles.size() <= rowIndex - 1) {
            return (null);
         } else {
            final DatiTrainBundle dg = listTrainBundles.get(rowIndex - 1);
            if (dg == null) {
               return (null);
            }
            if (columnIndex == 0) { //selezione
               if (!rowSelectionMap.containsKey(dg)) {
                  return (null);
               }
               return rowSelectionMap.get(dg);
            } else if (columnIndex == 1) {
               // Folder and bundle name are wrapped in HTML font tags coloured with the bundle's
               // colour.
               return ("<html><font color=#" + getColorHexRGB(dg.colore) + ">" + dg.folder + "</font></html>");
            } else //stampo il nome del train_bundle
             {
               return ("<html><font color=#" + getColorHexRGB(dg.colore) + ">" + dg.nome + "</font></html>");
            }
         }
      } else //distribuzioni
       {
         // Integer division maps each pair to one descriptor: columns 3 and 4 give c = 0, columns
         // 5 and 6 give c = 1.
         int c = (columnIndex - 3) / 2;
         if (listDescrittoriColonne.size() <= c) {
            return (null);
         }
         final ColumnDescriptor cd = listDescrittoriColonne.get(c);
         if (cd == null) {
            return (null);
         }
         // Odd logical columns show the assigned name, with an empty string instead of null when
         // nothing is assigned.
         if (columnIndex % 2 == 1) { //riga per le distribuzioni assegnate
            if (rowIndex == 0) {
               return ("");
            } else if (listTrainBundles.size() <= rowIndex - 1) {
               return ("");
            } else {
               final DatiTrainBundle dg = listTrainBundles.get(rowIndex - 1);
               if (!assignedDistributionsMap.containsKey(dg)) {
                  return ("");
               }
               if (!assignedDistributionsMap.get(dg).containsKey(cd)) {
                  return ("");
               }
               final Distribution d = assignedDistributionsMap.get(dg).get(cd);
               if (d == null) {
                  return ("");
               }
               return (d.getName());
            }
         } else //riga per la selezione delle distribuzioni
          {
            // Even columns hold checkboxes: the header row returns the descriptor's column flag,
            // bundle rows the cell flag.
            if (rowIndex == 0) {
               if (!colSelectionMap.containsKey(cd)) {
                  return (null);
               }
               return colSelectionMap.get(cd);
            } else {
               final int r = rowIndex - 1;
               if (r >= listTrainBundles.size()) {
                  return (null);
               }
               final DatiTrainBundle dg = listTrainBundles.get(r);
               if (!selectedCellsMap.containsKey(dg)) {
                  return (null);
               }
               if (!selectedCellsMap.get(dg).containsKey(cd)) {
                  return (null);
               }
               return selectedCellsMap.get(dg).get(cd);
            }
         }
      }
   }

   /**
    * Pads each channel to two hex digits, e.g. (255, 10, 0) gives "ff" + "0a" + "00" = "ff0a00".
    */
   private String getColorHexRGB(Color colore) {
      String rh = Integer.toHexString(colore.getRed());
      String gh = Integer.toHexString(colore.getGreen());
      String bh = Integer.toHexString(colore.getBlue());
      return (rh.length() == 1 ? "0" : "") + rh + (gh.length() == 1 ? "0" : "") + gh + (bh.length() == 1 ? "0" : "") + bh;
   }

   /**
    * Adopts and sorts the new list in place, drops assignments of bundles no longer in it (by
    * equals) and then adds defaults for new ones; the selection maps keep the entries of removed
    * bundles.
    */
   void updateTrainBundles(final List<DatiTrainBundle> listaDatiBundle, final JTable t) {
      this.listTrainBundles = listaDatiBundle;
      Collections.sort(this.listTrainBundles);
      final Iterator<Map.Entry<DatiTrainBundle, Map<ColumnDescriptor, Distribution>>> iE = assignedDistributionsMap.entrySet().iterator();
      while (iE.hasNext()) {
         final Map.Entry<DatiTrainBundle, Map<ColumnDescriptor, Distribution>> e = iE.next();
         if (!listaDatiBundle.contains(e.getKey())) {
            iE.remove();
         }
      }
      updateMaps();
      // The structure change makes the JTable rebuild its columns; the following
      // fireTableDataChanged, overridden below, then narrows the checkbox columns of the new set.
      fireTableStructureChanged();
      fireTableDataChanged();

      // A new sorter is installed after every structural change, and model columns 1 and 2 get
      // ComparatoreCellaHTML instead of the default comparator.
      final TableRowSorter<AssignDistributionsTableModel> trs = new TableRowSorter<AssignDistributionsTableModel>(this);
      trs.setComparator(1, new ComparatoreCellaHTML<>()); //cartella treni
      trs.setComparator(2, new ComparatoreCellaHTML<>()); //treni
      t.setRowSorter(trs);
   }

   /**
    * No assignment entries are removed here: entries for descriptors dropped from the list stay in
    * the maps, unseen in the table but still counted by isEmpty and getUsedDistributions.
    */
   void updateDescrittoriColonne(final List<ColumnDescriptor> listaDatiStazioni, final JTable t) {
      this.listDescrittoriColonne = listaDatiStazioni;
      updateMaps();
      fireTableStructureChanged();
      fireTableDataChanged();
      final TableRowSorter<AssignDistributionsTableModel> trs = new TableRowSorter<>(this);
      trs.setComparator(1, new ComparatoreCellaHTML<>()); //cartella treni
      trs.setComparator(2, new ComparatoreCellaHTML<>()); //treni
      t.setRowSorter(trs);
   }

   /**
    * Replaces both lists with a single structure change and sorter rebuild; pruning and defaults
    * work as in updateTrainBundles.
    */
   void updateTrainBundlesEDescrittoriColonne(final List<DatiTrainBundle> listaDatiBundle, final List<ColumnDescriptor> listaDatiStazioni, final JTable t) {
      this.listTrainBundles = listaDatiBundle;
      Collections.sort(this.listTrainBundles);
      this.listDescrittoriColonne = listaDatiStazioni;
      final Iterator<Map.Entry<DatiTrainBundle, Map<ColumnDescriptor, Distribution>>> iE = assignedDistributionsMap.entrySet().iterator();
      while (iE.hasNext()) {
         final Map.Entry<DatiTrainBundle, Map<ColumnDescriptor, Distribution>> e = iE.next();
         if (!listaDatiBundle.contains(e.getKey())) {
            iE.remove();
         }
      }
      updateMaps();
      fireTableStructureChanged();
      fireTableDataChanged();
      final TableRowSorter<AssignDistributionsTableModel> trs = new TableRowSorter<>(this);
      trs.setComparator(1, new ComparatoreCellaHTML<>()); //cartella treni
      trs.setComparator(2, new ComparatoreCellaHTML<>()); //treni
      t.setRowSorter(trs);
   }

   @Override
   public String getColumnName(int column) {
      if (!selectAllColumn) {
         column++;
      }
      // Checkbox columns, logical 0 and the even ones from 4 up, have no title; descriptor columns
      // take their title from the current tipoCodice, so updateTipoCodice has to refresh them.
      if ((column == 0) || ((column >= 4) && (column % 2 == 0))) //selezione
       {
         return ("");
      } else if (column == 1) {
         return (testi.getString("ManagerDistribuzioni.CartellaTreni"));
      } else if (column == 2) {
         return (testi.getString("ManagerDistribuzioni.TrainBundle"));
      } else { //distribuzioni
         final int c = (column - 3) / 2;
         if (listDescrittoriColonne.size() <= c) {
            return ("");
         }
         final ColumnDescriptor cd = listDescrittoriColonne.get(c);
         if (cd == null) {
            return ("");
         }
         if (column % 2 == 1) //riga per le distribuzioni assegnate
          {
            return (cd.getDescription(tipoCodice));
         } else //riga per la selezione delle distribuzioni
          {
            return ("");
         }
      }
   }

   @Override
   public Class<?> getColumnClass(int columnIndex) {
      if (!selectAllColumn) {
         columnIndex++;
      }
      // Only the checkbox columns are Boolean; this class decides editability and which columns
      // copySelections copies.
      if ((columnIndex == 0) || ((columnIndex >= 4) && (columnIndex % 2 == 0))) //selezione
       {
         return (Boolean.class);
      } else { //distribuzioni
         return (String.class);
      }
   }

   @Override
   public boolean isCellEditable(int rowIndex, int columnIndex) {
      // Editability depends only on the column, so header and bundle checkboxes are equally
      // editable.
      return (getColumnClass(columnIndex).equals(Boolean.class));
   }

   @Override
   public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
      // Takes view indices and ignores non-checkbox columns; aValue is cast to Boolean in every
      // branch.
      if (!isCellEditable(rowIndex, columnIndex)) {
         return;
      }
      if (!selectAllRow) {
         rowIndex++;
      }
      if (!selectAllColumn) {
         columnIndex++;
      }
      if (rowIndex == 0) { //riga di selezione
         // The top-left cell sets every selection map and selectAll to the same value.
         if (columnIndex == 0) { //cella di selezione di tutte le cartelle e treni e di tutte le distribuzioni
            for (final DatiTrainBundle dg : selectedCellsMap.keySet()) {
               for (final ColumnDescriptor cd : selectedCellsMap.get(dg).keySet()) {
                  selectedCellsMap.get(dg).put(cd, (Boolean) aValue);
               }
            }
            for (final DatiTrainBundle dg : rowSelectionMap.keySet()) {
               rowSelectionMap.put(dg, (Boolean) aValue);
            }
            for (final ColumnDescriptor cd : colSelectionMap.keySet()) {
               colSelectionMap.put(cd, (Boolean) aValue);
            }
            selectAll = (Boolean) aValue;
            fireTableDataChanged();
            return;
         }
         // Header checkbox column 4+2i maps to descriptor i, e.g. column 6 gives (6-4)/2 = 1, and
         // the whole descriptor column is set for every bundle.
         final int c = (columnIndex - 4) / 2;
         if ((listDescrittoriColonne.size() <= c) || (c < 0)) {
            return;
         }
         final ColumnDescriptor cd = listDescrittoriColonne.get(c);
         if (cd == null) {
            return;
         }
         for (final DatiTrainBundle dg : selectedCellsMap.keySet()) {
            if (selectedCellsMap.get(dg).containsKey(cd)) {
               selectedCellsMap.get(dg).put(cd, (Boolean) aValue);
            }
         }
         colSelectionMap.put(cd, (Boolean) aValue);
         fireTableDataChanged();
      }
      // There is no return after the header branch: for row 0, r is -1 and this check stops it.
      int r = rowIndex - 1;
      if ((r < 0) || (r >= listTrainBundles.size())) {
         return;
      }
      final DatiTrainBundle dg = listTrainBundles.get(r);
      if (dg == null) {
         return;
      }
      // A row checkbox sets every cell of that bundle; execution then goes on, and (0-3)/2 is -1
      // with Java's truncating division, so the descriptor check returns.
      if (columnIndex == 0) { //cella di selezione della riga di treni
         for (final ColumnDescriptor cd : selectedCellsMap.get(dg).keySet()) {
            selectedCellsMap.get(dg).put(cd, (Boolean) aValue);
         }
         rowSelectionMap.put(dg, (Boolean) aValue);
         fireTableDataChanged();
      }
      // For a cell checkbox, column 4+2i gives (1+2i)/2 = i.
      final int c = (columnIndex - 3) / 2;
      if ((listDescrittoriColonne.size() <= c) || (c < 0)) {
         return;
      }
      final ColumnDescriptor cd = listDescrittoriColonne.get(c);
      if (cd == null) {
         return;
      }
      if (!selectedCellsMap.containsKey(dg)) {
         return;
      }
      if (!selectedCellsMap.get(dg).containsKey(cd)) {
         return;
      }
      selectedCellsMap.get(dg).put(cd, (Boolean) aValue);
      // Undoing the shift makes the event carry the model indices the JTable uses.
      if (!selectAllRow) {
         rowIndex--;
      }
      if (!selectAllColumn) {
         columnIndex--;
      }
      fireTableCellUpdated(rowIndex, columnIndex);
   }

   @Override
   public void fireTableDataChanged() {
      super.fireTableDataChanged();
      if (getRowCount() <= 1) {
         return;
      }
      if (columnModel != null) {
         for (int c = 0; c < getColumnCount(); c++) {
            if (isCellEditable(1, c)) {
               columnModel.getColumn(c).setPreferredWidth(30);
            }
         }
      }
   }

   /**
    * Matches by equals, unlike the name-based getDistributionAssignments and
    * replaceDistributionIfAssigned; matching cells become null but keep their keys.
    */
   void removeDistribution(final Distribution d) {
      for (final DatiTrainBundle dg : assignedDistributionsMap.keySet()) {
         for (final ColumnDescriptor cd : assignedDistributionsMap.get(dg).keySet()) {
            if (Objects.equals(assignedDistributionsMap.get(dg).get(cd), d)) {
               assignedDistributionsMap.get(dg).put(cd, null);
            }
         }
      }
      fireTableDataChanged();
   }

   /**
    * Finds the bundle by id and the descriptor by equals or equal getValue(), taking the first
    * match of each; if either is missing the assignment is dropped, and no table event is fired
    * here.
    */
   void addAssignment(final Assignment a, final Distribution d) {
      DatiTrainBundle dg = null;
      ColumnDescriptor cd = null;
      for (final DatiTrainBundle g : listTrainBundles) {
         if (g.getBundleId() == a.trainBundleId) {
            dg = g;
            break;
         }
      }
      for (final ColumnDescriptor cd2 : listDescrittoriColonne) { //assignment columnDescriptor is not necessarily equal to the true referencing column descriptor
         if (cd2.equals(a.columnDescriptor) || cd2.getValue().equals(a.columnDescriptor.getValue())) {
            cd = cd2;
            break;
         }
      }
      if ((dg == null) || (cd == null)) {
         return;
      }
      if (!assignedDistributionsMap.containsKey(dg)) {
         assignedDistributionsMap.put(dg, new HashMap<>());
      }
      assignedDistributionsMap.get(dg).put(cd, d);
   }

   /**
    * True when no cell holds a distribution, including when there are no bundles at all.
    */
   boolean isEmpty() {
      for (final DatiTrainBundle dg : assignedDistributionsMap.keySet()) {
         for (final ColumnDescriptor cd : assignedDistributionsMap.get(dg).keySet()) {
            if (assignedDistributionsMap.get(dg).get(cd) != null) {
               return (false);
            }
         }
      }
      return (true);
   }

   /**
    * With deleteAuto true every assignment is nulled, with false cells whose distribution has type
    * AUTO are kept; all cell checkboxes are unchecked, but rowSelectionMap, colSelectionMap and
    * selectAll keep their values.
    */
   void clear(boolean deleteAuto) {
      for (final DatiTrainBundle dg : assignedDistributionsMap.keySet()) {
         for (final ColumnDescriptor cd : assignedDistributionsMap.get(dg).keySet()) {
            if (deleteAuto
                    || ((assignedDistributionsMap.get(dg) != null) && (assignedDistributionsMap.get(dg).get(cd) != null) && (assignedDistributionsMap.get(dg).get(cd).type != DistributionType.AUTO))) {
               assignedDistributionsMap.get(dg).put(cd, null);
            }
         }
      }
      for (final DatiTrainBundle dg : selectedCellsMap.keySet()) {
         for (final ColumnDescriptor cd : selectedCellsMap.get(dg).keySet()) {
            selectedCellsMap.get(dg).put(cd, false);
         }
      }
      fireTableDataChanged();
   }

   /**
    * Distinct distributions of checked, assigned cells; duplicates collapse by Distribution equals
    * and hashCode in the HashSet.
    */
   Set<Distribution> getSelectedDistributions() {
      final Set<Distribution> dSet = new HashSet<Distribution>();
      for (final DatiTrainBundle dg : selectedCellsMap.keySet()) {
         if (!assignedDistributionsMap.containsKey(dg)) {
            continue;
         }
         for (final ColumnDescriptor cd : selectedCellsMap.get(dg).keySet()) {
            if (assignedDistributionsMap.get(dg).containsKey(cd) && (selectedCellsMap.get(dg).get(cd)) && (assignedDistributionsMap.get(dg).get(cd) != null)) {
               dSet.add(assignedDistributionsMap.get(dg).get(cd));
            }
         }
      }
      return (dSet);
   }

   /**
    * Collects every non-null assigned distribution, whether its cell is checked or not.
    */
   Set<Distribution> getUsedDistributions() {
      final Set<Distribution> usedDistributions = new HashSet<Distribution>();
      for (final DatiTrainBundle dg : assignedDistributionsMap.keySet()) {
         for (final ColumnDescriptor cd : assignedDistributionsMap.get(dg).keySet()) {
            if (assignedDistributionsMap.get(dg).get(cd) != null) {
               usedDistributions.add(assignedDistributionsMap.get(dg).get(cd));
            }
         }
      }
      return usedDistributions;
   }

   /**
    * Removes the descriptor key instead of setting it to null; getValueAt shows an empty string
    * either way, and updateMaps puts a null back on the next update.
    */
   void removeSelectedAssignments() {
      for (final DatiTrainBundle dg : selectedCellsMap.keySet()) {
         for (final ColumnDescriptor cd : selectedCellsMap.get(dg).keySet()) {
            if ((assignedDistributionsMap.containsKey(dg)) && (selectedCellsMap.get(dg).get(cd))) {
               assignedDistributionsMap.get(dg).remove(cd);
            }
         }
      }
      // Goes through the view index shift; with both selectAllRow and selectAllColumn set it hits
      // the select-all cell and unchecks every selection.
      setValueAt(false, 0, 0);
      fireTableDataChanged();
   }

   /**
    * Converts a view row to "folder/nome" of its bundle, or null for the header row or an index
    * past the last bundle.
    */
   String getTrainBundleAtRow(int row) {
      if (!selectAllRow) {
         row++;
      }
      if (row <= 0) {
         return (null);
      }
      if (listTrainBundles.size() <= row - 1) {
         return (null);
      }
      return (listTrainBundles.get(row - 1).folder + "/" + listTrainBundles.get(row - 1).nome);
   }

   void setColumnModel(final TableColumnModel columnModel) {
      this.columnModel = columnModel;
   }

   /**
    * Replaces only checked cells whose distribution has dOrig's name and returns how many changed;
    * e.g. three cells hold that name and two are checked, so it returns 2. Boolean.TRUE.equals
    * treats a null flag as unchecked.
    */
   int replaceDistributionIfAssigned(Distribution dOrig, Distribution dNew) {
      int n = 0;
      for (DatiTrainBundle dtb : assignedDistributionsMap.keySet()) {
         for (ColumnDescriptor cd : assignedDistributionsMap.get(dtb).keySet()) {
            if ((assignedDistributionsMap.get(dtb).get(cd) != null)
                  && assignedDistributionsMap.get(dtb).get(cd).getName().equals(dOrig.getName())
                  && (selectedCellsMap.containsKey(dtb)) && (Boolean.TRUE.equals(selectedCellsMap.get(dtb).get(cd)))) {
               assignedDistributionsMap.get(dtb).put(cd, dNew);
               n++;
            }
         }
      }
      fireTableDataChanged();
      return (n);
   }

   /**
    * True for a descriptor cell (name or checkbox column) of a bundle row when the planned map has
    * no entry for that bundle or its set lacks the descriptor; fixed columns, the header row and a
    * null map give false.
    */
   boolean isCellCorrespondingToUnplannedOperation(int rowIndex, int columnIndex) {
      if (plannedOperationsCellsMap == null) {
         return false;
      }
      if (!selectAllRow) {
         rowIndex++;
      }
      if (!selectAllColumn) {
         columnIndex++;
      }

      if (columnIndex <= 2) {
         return false;
      } else //distribuzioni
      {
         int c = (columnIndex - 3) / 2;
         if (listDescrittoriColonne.size() <= c) {
            return false;
         }
         final ColumnDescriptor cd = listDescrittoriColonne.get(c);
         if (cd == null) {
            return false;
         }
         if (rowIndex == 0) {
            return false;
         } else if (listTrainBundles.size() <= rowIndex - 1) {
            return false;
         } else {
            final DatiTrainBundle dg = listTrainBundles.get(rowIndex - 1);
            return (!plannedOperationsCellsMap.containsKey(dg) || !plannedOperationsCellsMap.get(dg).contains(cd));
         }
      }
   }

   /**
    * Replaces the reference; no table event is fired here.
    */
   void updatePlannedOperationsMap(Map<DatiTrainBundle, Set<ColumnDescriptor>> plannedOperationsCellsMap) {
      this.plannedOperationsCellsMap = plannedOperationsCellsMap;
   }
}
