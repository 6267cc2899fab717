/*
 * Table model that lists direct rank rows followed by inverse rank rows. Each row has an import
 * checkbox, a chosen rank description and a fixed label. setNumeroRighe builds the rows, and
 * setMapDescrizioniRanghi supplies the lookup from description to rank number. The two getMap
 * methods turn checked rows into per-direction maps from row index to rank, and isRanghiDuplicati
 * checks those maps. The lookup must be set before either getMap method or isRanghiDuplicati is
 * called.
 */
package com.cymelia.importazioni.IVT2;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.table.AbstractTableModel;

public class TableModelRanghi extends AbstractTableModel {
   
   /**
    * A Boolean first column lets a JTable draw and edit it as a checkbox.
    */
   Class[] types = new Class[]{
      Boolean.class, String.class, String.class};
   
   private int righeDir;
   private int righeInv;
   /**
    * Holds righeDir direct rows and then righeInv inverse rows; table row r at or beyond righeDir
    * is inverse row r - righeDir.
    */
   LinkedList<Riga> righe;
   
   private final ResourceBundle testi;
   
   private String descrRangoDefault;
   
   private Map<String, Integer> mapDescrizioneRanghi;
   
   protected TableModelRanghi(ResourceBundle testi, String descrRangoDefault) {
      this.testi = testi;
      this.descrRangoDefault = descrRangoDefault;
   }
   
   @Override
   public int getRowCount() {
      // Returns 0 until setNumeroRighe sets non-zero counts, so righe is not read before it is
      // built.
      return righeDir + righeInv;
   }
   
   @Override
   public int getColumnCount() {
      return 3;
   }
   
   @Override
   public Object getValueAt(int r, int c) {
      switch (c) {
      case 0:
         return righe.get(r).importa;
         
      case 1:
         return righe.get(r).selezioneRango;
         
      case 2:
         return righe.get(r).descrizione;
         
      default:
         return "";
      }
   }
   
   @Override
   public void setValueAt(Object obj, int r, int c) {
      // Column 2 has no case here; it is not editable, so only the checkbox and the rank choice
      // change.
      switch (c) {
      case 0:
         righe.get(r).importa = (Boolean) obj;
         break;
         
      case 1:
         righe.get(r).selezioneRango = (String) obj;
         break;
         
      }
      fireTableDataChanged();
   }
   
   @Override
   public boolean isCellEditable(int r, int c) {
      return (c == 0 || c == 1);
   }
   
   @Override
   public Class getColumnClass(int columnIndex) {
      return types[columnIndex];
   }
   
   void setNumeroRighe(int rd, int ri) {
      // A rebuild resets every row to the default rank and checks it, so choices are lost only
      // when a count changes. Labels are numbered from 1, for example "1", "2" for two direct
      // rows.
      if (righeDir != rd || righeInv != ri) { // se la dimensione è invariata non faccio nulla
         righeDir = rd;
         righeInv = ri;
         righe = new LinkedList<>();
         for (int i = 0; i < righeDir; i++) {
            righe.add(new Riga(descrRangoDefault, true, MessageFormat.format(testi.getString("ImportazioneIVT.descrizioneRangoDIR"), i + 1)));
         }
         for (int i = 0; i < righeInv; i++) {
            righe.add(new Riga(descrRangoDefault, true, MessageFormat.format(testi.getString("ImportazioneIVT.descrizioneRangoINV"), i + 1)));
         }
         fireTableDataChanged();
      }
   }
   
   /**
    * Keys are indices within the direct block. A description missing from the lookup gives a null
    * rank.
    */
   Map<Integer, Integer> getMapIndiceRanghiDirDaImportare() {
      Map<Integer, Integer> m = new HashMap<>();
      for (int i = 0; i < righeDir; i++) {
         Riga riga = righe.get(i);
         if (riga.importa) {
            m.put(i, mapDescrizioneRanghi.get(riga.selezioneRango));
         }
      }
      return m;
   }
   
   Map<Integer, Integer> getMapIndiceRanghiInvDaImportare() {
      Map<Integer, Integer> m = new HashMap<>();
      for (int i = 0; i < righeInv; i++) {
         // Inverse rows follow the direct ones, so the list offset is righeDir + i, while the map
         // key stays i.
         Riga riga = righe.get(righeDir + i);
         if (riga.importa) {
            m.put(i, mapDescrizioneRanghi.get(riga.selezioneRango));
         }
      }
      return m;
   }
   
   void setMapDescrizioniRanghi(TreeMap<String, Integer> tm) {
      mapDescrizioneRanghi = new HashMap<>(tm);
   }
   
   boolean isRanghiDuplicati() {
      // la scelta del rango è solo un problema se si vuole importare dei dati
      // quindi se l'utente ha scelto di non importare un certo rango
      // posso ignorare il fatto che abbia scelto un rango già usato
      Map<Integer, Integer> mapRanghiDir = getMapIndiceRanghiDirDaImportare();
      Set<Integer> ranghiDirUsati = new HashSet<>(mapRanghiDir.values());
      // For example, if direct rows 0 and 2 both map to rank 5, the map has 2 entries and the set
      // has 1, so the result is true. Unchecked rows never enter the maps. Each direction is
      // checked separately, so the same rank may appear once in each direction. Two null ranks in
      // one direction also count as a duplicate.
      if (ranghiDirUsati.size() < mapRanghiDir.size()) {
         return true;
      }
      Map<Integer, Integer> mapRanghiInv = getMapIndiceRanghiInvDaImportare();
      Set<Integer> ranghiInvUsati = new HashSet<>(mapRanghiInv.values());
      if (ranghiInvUsati.size() < mapRanghiInv.size()) {
         return true;
      }
      return false;
   }
   
   private class Riga {
      
      String selezioneRango; // descrizione
      boolean importa;
      String descrizione; // senso
      
      private Riga(String selezioneRango, boolean importa, String descrizione) {
         this.selezioneRango = selezioneRango;
         this.importa = importa;
         this.descrizione = descrizione;
      }
   }
   
   @Override
   public String getColumnName(int c) {
      switch (c) {
      case 0:
         return testi.getString("ImportazioneIVT.colonnaImportaRango");
         
      case 1:
         return testi.getString("ImportazioneIVT.colonnaSceltaRango");
         
      case 2:
         return testi.getString("ImportazioneIVT.colonnaDescrizioneRango");
         
      default:
         return "";
      }
   }
   
}
