/*
 * Check box that keeps a BulkBulkRule's track sets in step with its own checked state. Every
 * setSelected call, including the one made by the constructor, adds or removes the track's
 * idBinario in the rule. The departure or arrival side is chosen by isDeparture. Its label and its
 * sort order both come from the track description in the current code type.
 */
package com.cymelia.base.orario.bulkbulkreroute;

import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.IDatiTipoCodice;

import javax.swing.JCheckBox;

public class BulkBulkCheckBoxDatiBinario extends JCheckBox implements Comparable<BulkBulkCheckBoxDatiBinario> {

   private final DatiBinario db;
   private final BulkBulkRule parentRule;
   private final boolean isDeparture;
   private IDatiTipoCodice tipoCodice;

   /**
    * The fields are assigned before setSelected runs because the override reads parentRule, db and
    * isDeparture. A false isSelected still reaches the rule, through the matching remove method.
    */
   public BulkBulkCheckBoxDatiBinario(BulkBulkRule parentRule, boolean isDeparture, DatiBinario db, IDatiTipoCodice tipoCodice, boolean isSelected) {
      this.parentRule = parentRule;
      this.isDeparture = isDeparture;
      this.db = db;
      this.tipoCodice = tipoCodice;
      this.setSelected(isSelected);
   }

   /**
    * This changes only the text produced from now on; it does not repaint or re-sort by itself.
    */
   public void setTipoCodice(IDatiTipoCodice tipoCodice) {
      this.tipoCodice = tipoCodice;
   }

   public DatiBinario getDatiBinario() {
      return db;
   }

   @Override
   public void setSelected(boolean isSelected) {
      super.setSelected(isSelected);
      if (isDeparture) {
         if (isSelected) {
            parentRule.addBinarioProvenienza(db.idBinario);
         } else {
            parentRule.removeBinarioProvenienza(db.idBinario);
         }
      } else {
         if (isSelected) {
            parentRule.addBinarioDestinazione(db.idBinario);
         } else {
            parentRule.removeBinarioDestinazione(db.idBinario);
         }
      }
   }

   @Override
   public String getText() {
      // With no track the label is empty text.
      return (db == null ? "" : db.getDescrizione(tipoCodice));
   }

   @Override
   public String toString() {
      return db.getDescrizione(tipoCodice);
   }

   @Override
   public int compareTo(BulkBulkCheckBoxDatiBinario o) {
      if (o == null) {
         return 1;
      }
      return this.toString().compareToIgnoreCase(o.toString());
   }
}
