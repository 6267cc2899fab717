package com.cymelia.micro.distribuzioni;

import com.cymelia.fondamentali.ComparatoreCellaHTML;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.Color;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableRowSorter;

/**
 * Swing table model that shows train bundles as rows and, for each column descriptor, one column
 * of numeric values. Columns 0 and 1 hold the bundle's folder and name; column c from 2 on holds
 * the value for descriptor c - 2. Values are kept in assignedValuesMap, keyed by bundle and
 * descriptor; a null value means the cell is empty. Unlike AssignDistributionsTableModel there is
 * no select-all row or column, whatever the two flags say. Subclasses decide how a value is
 * written and when it is valid.
 */
public abstract class AssignValuesTableModel extends AbstractTableModel {

   protected List<DatiTrainBundle> listTrainBundles;
   protected List<ColumnDescriptor> listDescrittoriColonne;
   /**
    * Insertion ordered; every bundle of the list has an entry after updateMaps.
    */
   protected final Map<DatiTrainBundle, Map<ColumnDescriptor, Double>> assignedValuesMap;
   protected IDatiTipoCodice tipoCodice;
   protected final ResourceBundle testi;

   /**
    * The given bundle list is sorted in place, as in AssignDistributionsTableModel.
    */
   public AssignValuesTableModel(InterfacciaOrario io, List<DatiTrainBundle> trainBundles, List<ColumnDescriptor> colonne,
         ResourceBundle testi, IDatiTipoCodice tipoCodice, boolean selectAllRow, boolean selectAllColumn) {
      this.listTrainBundles = trainBundles;
      // This sorts the caller's list in place, so DatiTrainBundle must be Comparable.
      Collections.sort(this.listTrainBundles);
      this.listDescrittoriColonne = colonne;
      this.testi = testi;
      this.tipoCodice = tipoCodice;
      this.assignedValuesMap = new LinkedHashMap<>();
      updateMaps();
   }

   /**
    * Whether the value in the cell at (model row, column) is acceptable; the renderer marks the
    * cells where it is not.
    */
   abstract boolean isValoreValido(int row, int column);

   /**
    * Only adds missing keys, so values already entered survive a change of the lists.
    */
   private void updateMaps() {
      for (DatiTrainBundle dg : listTrainBundles) {
         if (!assignedValuesMap.containsKey(dg)) {
            assignedValuesMap.put(dg, new HashMap<>());
         }
         for (ColumnDescriptor cd : listDescrittoriColonne) {
            if (!assignedValuesMap.get(dg).containsKey(cd)) {
               assignedValuesMap.get(dg).put(cd, null);
            }
         }
      }
   }

   /**
    * The live map: bundle -> (descriptor -> value).
    */
   Map<DatiTrainBundle, Map<ColumnDescriptor, Double>> getAssignedValues() {
      return assignedValuesMap;
   }

   public void updateTipoCodice(IDatiTipoCodice tipoCodice) {
      this.tipoCodice = tipoCodice;
      fireTableDataChanged();
   }

   /**
    * Values of bundles that are no longer in the list are dropped. A new row sorter is installed
    * because fireTableStructureChanged invalidates the old one.
    */
   void updateTrainBundles(List<DatiTrainBundle> listaDatiBundle, JTable t) {
      updateTrainBundlesEDescrittoriColonne(listaDatiBundle, listDescrittoriColonne, t);
   }

   void updateTrainBundlesEDescrittoriColonne(List<DatiTrainBundle> listaDatiBundle, List<ColumnDescriptor> listaDescrittori, JTable t) {
      this.listTrainBundles = listaDatiBundle;
      Collections.sort(this.listTrainBundles);
      this.listDescrittoriColonne = listaDescrittori;
      // Only bundles leaving the list lose their values. Values of removed descriptors stay in the
      // inner maps, so a descriptor that comes back shows its old value again.
      Iterator<Map.Entry<DatiTrainBundle, Map<ColumnDescriptor, Double>>> iE = assignedValuesMap.entrySet().iterator();
      while (iE.hasNext()) {
         // contains uses equals, so a new bundle equal to an old one keeps the old values.
         if (!listaDatiBundle.contains(iE.next().getKey())) {
            iE.remove();
         }
      }
      updateMaps();
      // A changed column count needs the structure event, and the old row sorter goes with it.
      fireTableStructureChanged();
      fireTableDataChanged();
      TableRowSorter<AssignValuesTableModel> trs = new TableRowSorter<>(this);
      // Folder and name cells are HTML, so they are compared with ComparatoreCellaHTML instead of
      // as plain strings.
      trs.setComparator(0, new ComparatoreCellaHTML<>()); //cartella treni
      trs.setComparator(1, new ComparatoreCellaHTML<>()); //treni
      t.setRowSorter(trs);
   }

   @Override
   public int getRowCount() {
      return listTrainBundles.size();
   }

   @Override
   public int getColumnCount() {
      return listDescrittoriColonne.size() + 2;
   }

   @Override
   public Object getValueAt(int rowIndex, int columnIndex) {
      if (rowIndex < 0 || rowIndex >= listTrainBundles.size()) {
         return null;
      }
      DatiTrainBundle dg = listTrainBundles.get(rowIndex);
      if (columnIndex == 0) {
         return ("<html><font color=#" + getColorHexRGB(dg.colore) + ">" + dg.folder + "</font></html>");
      } else if (columnIndex == 1) {
         return ("<html><font color=#" + getColorHexRGB(dg.colore) + ">" + dg.nome + "</font></html>");
      }
      int c = columnIndex - 2;
      // Columns past the descriptors, and bundles without an entry, show as empty cells.
      if (c >= listDescrittoriColonne.size() || !assignedValuesMap.containsKey(dg)) {
         return null;
      }
      return assignedValuesMap.get(dg).get(listDescrittoriColonne.get(c));
   }

   private String getColorHexRGB(Color colore) {
      // The mask drops the alpha byte and %06x pads to six digits. For example, pure blue, RGB
      // 0xff0000ff, gives "0000ff".
      return String.format("%06x", colore.getRGB() & 0xffffff);
   }

   @Override
   public String getColumnName(int column) {
      if (column == 0) {
         return (testi.getString("ManagerDistribuzioni.CartellaTreni"));
      } else if (column == 1) {
         return (testi.getString("ManagerDistribuzioni.TrainBundle"));
      }
      int c = column - 2;
      if (c >= listDescrittoriColonne.size()) {
         return "";
      }
      return listDescrittoriColonne.get(c).getDescription(tipoCodice);
   }

   @Override
   public Class<?> getColumnClass(int columnIndex) {
      // The Double class lets the table use its numeric renderer and editor for the value columns.
      return columnIndex <= 1 ? String.class : Double.class;
   }

   @Override
   public boolean isCellEditable(int rowIndex, int columnIndex) {
      // Unless a subclass overrides setValueAt, AbstractTableModel drops edits to value columns.
      return columnIndex > 1;
   }
}
