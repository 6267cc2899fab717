/*
 * Table model that pairs each code type from the timetable's common data with a line name the user
 * types in. Column 0 shows the type's description, and column 1 is the editable name. Names are
 * kept in a map keyed by code type; aggiorna reloads the type list and empties that map.
 * getMappaDescrizioni returns a copy of the entries that are not blank.
 */
package com.cymelia.importazioni.IVT2;

import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.IDatiTipoCodice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.table.AbstractTableModel;

class TableModelDescrizioneLinea extends AbstractTableModel {
   
   private InterfacciaOrario interfacciaOrario;
   private List<IDatiTipoCodice> listaTipiCodice;
   private Map<IDatiTipoCodice, String> mappaDescrizioni;
   
   private ResourceBundle testi;
   
   protected TableModelDescrizioneLinea(InterfacciaOrario interfacciaOrario, ResourceBundle testi) {
      this.interfacciaOrario = interfacciaOrario;
      this.testi = testi;
      aggiorna();
   }
   
   /**
    * Reloading discards every typed name, since rows now index the newly fetched list.
    */
   protected void aggiorna() {
      listaTipiCodice = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice();
      mappaDescrizioni = new HashMap<>();
      fireTableDataChanged();
   }
   
   @Override
   public int getRowCount() {
      return listaTipiCodice.size();
   }
   
   @Override
   public int getColumnCount() {
      return 2;
   }
   
   @Override
   public Object getValueAt(int row, int c) {
      switch (c) {
      case 0:
         return listaTipiCodice.get(row).getDescrizione();
         
      case 1:
         // A type without a typed name shows an empty string rather than null.
         return mappaDescrizioni.getOrDefault(listaTipiCodice.get(row), "");
         
      default:
         return "";
      }
   }
   
   @Override
   public void setValueAt(Object obj, int r, int c) {
      super.setValueAt(obj, r, c);
      // Only column 1 is stored; text that is blank after trimming removes the entry, so the map
      // never holds empty names. Other values are stored trimmed, so "  A1 " becomes "A1".
      if (c == 1 && obj != null && obj instanceof String) {
         String s = (String) obj;
         if (s.trim().isEmpty()) {
            mappaDescrizioni.remove(listaTipiCodice.get(r));
            
         } else {
            mappaDescrizioni.put(listaTipiCodice.get(r), s.trim());
            
         }
      }
      fireTableDataChanged();
   }
   
   @Override
   public boolean isCellEditable(int r, int c) {
      return c == 1;
   }
   
   public Map<IDatiTipoCodice, String> getMappaDescrizioni() {
      // A new map, so changes made by the caller do not reach the model.
      return new HashMap<>(mappaDescrizioni);
   }
   
   @Override
   public String getColumnName(int c) {
      switch (c) {
      case 0:
         return testi.getString("ImportazioneIVT.colonnaTipoCodice");
         
      case 1:
         return testi.getString("ImportazioneIVT.colonnaNomeLinea");
         
      default:
         return "";
      }
   }
   
   @Override
   public Class<?> getColumnClass(int columnIndex) {
      return String.class;
   }
   
}
