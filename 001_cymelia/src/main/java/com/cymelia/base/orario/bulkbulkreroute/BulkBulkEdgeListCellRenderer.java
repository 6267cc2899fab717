/*
 * Draws each BulkBulkRerouteEdge in a list as one line of text, taken from the edge's description
 * for the current code type. The colours are read from UIManager keys, one pair for selected rows
 * and one for the rest.
 */
package com.cymelia.base.orario.bulkbulkreroute;

import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;

public class BulkBulkEdgeListCellRenderer extends JLabel implements ListCellRenderer<BulkBulkRerouteEdge> {

   private final InterfacciaOrario io;
   private IDatiTipoCodice tipoCodice;
   private DefaultListCellRenderer defaultRenderer;

   /**
    * Under the custom look and feel, painting is delegated to a DefaultListCellRenderer. Otherwise
    * this single label is reused for every cell.
    */
   public BulkBulkEdgeListCellRenderer(InterfacciaOrario io, IDatiTipoCodice tipoCodice) {
      this.io = io;
      this.tipoCodice = tipoCodice;
      if (TrenoMain.isCustomLookAndFeel()) {
         defaultRenderer = new DefaultListCellRenderer();
      }
   }

   public void setTipoCodice(IDatiTipoCodice tipoCodice) {
      this.tipoCodice = tipoCodice;
   }

   @Override
   public Component getListCellRendererComponent(JList<? extends BulkBulkRerouteEdge> list, BulkBulkRerouteEdge value, int index, boolean isSelected, boolean cellHasFocus) {
      JLabel c;
      if (defaultRenderer != null) {
         c = (JLabel) defaultRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
      } else {
         c = this;
         // The bare label must be opaque, or the background set below would not be painted.
         c.setOpaque(true);
      }
      if (isSelected) {
         // Copying the RGB into a new Color gives a plain Color instead of the UIResource held by
         // UIManager, which look-and-feel code may treat as replaceable.
         c.setBackground(new Color(UIManager.getColor("List[Selected].textBackground").getRGB()));
         c.setForeground(new Color(UIManager.getColor("List[Selected].textForeground").getRGB()));
      } else {
         c.setBackground(new Color(UIManager.getColor("nimbusLightBackground").getRGB()));
         c.setForeground(new Color(UIManager.getColor("List.foreground").getRGB()));
      }
      // A null value renders as an empty row, for example the null that
      // BulkBulkEdgeListModel.getElementAt returns for an out-of-range index.
      if (value == null) {
         c.setText("");
      } else {
         c.setText(value.getDescrizione(io, tipoCodice));
      }
      return c;
   }
}
