/*
 * Table model with one row per reroute edge. The columns show the station reached, the line of the
 * edge's arc, and the track chosen for that station. Only the track column can be edited.
 * getMapBinariStazione builds its choices as display labels mapped to track choices. getValueAt
 * hands those labels to the shared AutoComboBoxCellEditor. setValueAt resolves the chosen label
 * back to a choice and stores it on the edge's next reroute station.
 */
package com.cymelia.base.orario.bulkbulkreroute;

import com.cymelia.fondamentali.tabelle.AutoComboBoxCellEditor;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.DatiLinea;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.IDatiTipoCodice;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;

import javax.swing.table.AbstractTableModel;

public class BulkBulkNewPathTableModel extends AbstractTableModel {

   private final InterfacciaOrario io;
   private final ResourceBundle testi;
   private final List<BulkBulkRerouteEdge> edges;
   private IDatiTipoCodice tipoCodice;
   private final AutoComboBoxCellEditor autoComboBoxEditor;

   public BulkBulkNewPathTableModel(InterfacciaOrario io, ResourceBundle testi, IDatiTipoCodice tipoCodice, AutoComboBoxCellEditor autoComboBoxEditor) {
      this.io = io;
      this.testi = testi;
      this.edges = new ArrayList<>();
      this.tipoCodice = tipoCodice;
      this.autoComboBoxEditor = autoComboBoxEditor;
   }

   /**
    * Every column's text depends on the code type, so the whole table is redrawn.
    */
   public void setTipoCodice(IDatiTipoCodice tipoCodice) {
      this.tipoCodice = tipoCodice;
      fireTableDataChanged();
   }

   /**
    * The caller's list is copied; the table keeps its own rows.
    */
   void setEdges(List<BulkBulkRerouteEdge> edges) {
      this.edges.clear();
      this.edges.addAll(edges);
      fireTableDataChanged();
   }

   @Override
   public int getRowCount() {
      return edges.size();
   }

   @Override
   public int getColumnCount() {
      return 3;
   }

   @Override
   public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
      // Edits to any other column are ignored, which matches isCellEditable.
      if (columnIndex != 2) {
         return;
      }
      // column index is 2
      BulkBulkRerouteEdge edge = edges.get(rowIndex);
      // The label is matched against a freshly built choice map. A value that matches no label
      // leaves the edge unchanged and fires no event.
      Iterator<Map.Entry<String, BulkBulkRerouteDatiBinarioStazione>> iter = this.getMapBinariStazione(edge.getProssimaStazioneReroute().getIdLocalita()).entrySet().iterator();
      Map.Entry<String, BulkBulkRerouteDatiBinarioStazione> entry;
      while (iter.hasNext()) {
         entry = iter.next();
         if (entry.getKey().equals(aValue)) {
            edge.getProssimaStazioneReroute().setDatiBinario(entry.getValue());
            this.fireTableDataChanged();
            return;
         }
      }
   }

   @Override
   public Object getValueAt(int rowIndex, int columnIndex) {
      if (rowIndex < 0 || rowIndex >= edges.size()) {
         return null;
      }
      BulkBulkRerouteEdge edge = edges.get(rowIndex);
      switch (columnIndex) {
         case 0:
            // The station name comes from the next reroute station's id, looked up in the
            // infrastructure's location map.
            return io.getInfrastruttura().mapLocalita().get(edge.getProssimaStazioneReroute().getIdLocalita()).getDescrizione(tipoCodice);
         case 1:
            // This takes two lookups: the arc id gives the line id, and the line id gives the
            // line's description.
            return io.getInfrastruttura().mapLinee().get(io.getInfrastruttura().mapArchi().get(edge.getIdArco()).idLinea).getDescrizione(tipoCodice);
         case 2:
            // Reading the cell also loads the editor with this row's labels, so the combo box
            // lists the tracks of the station on the same row.
            autoComboBoxEditor.setAutoComboBox(rowIndex, columnIndex, new ArrayList<>(getMapBinariStazione(edge.getProssimaStazioneReroute().getIdLocalita()).keySet()));
            BulkBulkRerouteDatiBinarioStazione binario = edge.getProssimaStazioneReroute().getDatiBinario();
            // The keep and default choices show the same bundle labels that key the choice map, so
            // setValueAt can match them back.
            if (binario.isKeep()) {
               return testi.getString("BulkBulkNewPathTableModel.keepTrack");
            } else if (binario.isDefault()) {
               return testi.getString("BulkBulkNewPathTableModel.defaultTrack");
            } else {
               return binario.getDescrizione(tipoCodice);
            }
         default:
            return "";
      }
   }

   @Override
   public boolean isCellEditable(int rowIndex, int columnIndex) {
      return columnIndex == 2;
   }

   @Override
   public String getColumnName(int column) {
      switch (column) {
         case 0:
            return testi.getString("BulkBulkNewPathTableModel.station");
         case 1:
            return testi.getString("BulkBulkNewPathTableModel.viaLine");
         case 2:
            return testi.getString("BulkBulkNewPathTableModel.track");
         default:
            return "";
      }
   }

   /**
    * Choices come in display order: keep, then default, then the station's tracks sorted by
    * description ignoring case. Example: tracks described "3", "10" and "2b" give keep, default,
    * "10", "2b", "3", because the order is by string, not by number. Descriptions that differ only
    * in case share one entry, and the value read last wins. A station with no track map yields
    * only keep and default.
    */
   private LinkedHashMap<String, BulkBulkRerouteDatiBinarioStazione> getMapBinariStazione(int idLocalita) {
      LinkedHashMap<String, BulkBulkRerouteDatiBinarioStazione> mapDatiBinari = new LinkedHashMap<>();
      mapDatiBinari.put(testi.getString("BulkBulkNewPathTableModel.keepTrack"), BulkBulkRerouteDatiBinarioStazione.createKeep());
      mapDatiBinari.put(testi.getString("BulkBulkNewPathTableModel.defaultTrack"), BulkBulkRerouteDatiBinarioStazione.createDefault());
      if (io.getInfrastruttura().getBinariStazione(idLocalita) != null) {
         TreeMap<String, BulkBulkRerouteDatiBinarioStazione> sortedTracksMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
         for (DatiBinario db : io.getInfrastruttura().getBinariStazione(idLocalita).values()) {
            sortedTracksMap.put(db.getDescrizione(tipoCodice), BulkBulkRerouteDatiBinarioStazione.createDatiBinario(db));
         }
         for (String desc : sortedTracksMap.keySet()) {
            mapDatiBinari.put(desc, sortedTracksMap.get(desc));
         }
      }
      return mapDatiBinari;
   }

   /**
    * Empties the rows and redraws the table.
    */
   void reset() {
      edges.clear();
      fireTableDataChanged();
   }
}
