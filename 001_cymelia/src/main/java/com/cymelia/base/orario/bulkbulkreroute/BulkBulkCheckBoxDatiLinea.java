/*
 * Check box that keeps a BulkBulkRule's line sets in step with its own checked state. Every
 * setSelected call, including the one made by the constructor, adds or removes the line's ID in
 * the rule. The departure or arrival side is chosen by isDeparture. Its label and its sort order
 * both come from the line description in the current code type.
 */
package com.cymelia.base.orario.bulkbulkreroute;

import com.cymelia.strutture.DatiLinea;
import com.cymelia.strutture.IDatiTipoCodice;

import javax.swing.JCheckBox;

public class BulkBulkCheckBoxDatiLinea extends JCheckBox implements Comparable<BulkBulkCheckBoxDatiLinea> {

   private final DatiLinea dl;
   private final BulkBulkRule parentRule;
   private final boolean isDeparture;
   private IDatiTipoCodice tipoCodice;

   /**
    * The fields are set before setSelected runs because the override needs them. An unchecked
    * start still calls the matching remove method on the rule.
    */
   public BulkBulkCheckBoxDatiLinea(BulkBulkRule parentRule, boolean isDeparture, DatiLinea dl, IDatiTipoCodice tipoCodice, boolean isSelected) {
      this.parentRule = parentRule;
      this.isDeparture = isDeparture;
      this.dl = dl;
      this.tipoCodice = tipoCodice;
      this.setSelected(isSelected);
   }

   /**
    * This changes only the text produced from now on; it does not repaint or re-sort by itself.
    */
   public void setTipoCodice(IDatiTipoCodice tipoCodice) {
      this.tipoCodice = tipoCodice;
   }

   public DatiLinea getDatiLinea() {
      return dl;
   }

   @Override
   public void setSelected(boolean isSelected) {
      super.setSelected(isSelected);
      if (isDeparture) {
         if (isSelected) {
            parentRule.addLineaProvenienza(dl.getID());
         } else {
            parentRule.removeLineaProvenienza(dl.getID());
         }
      } else {
         if (isSelected) {
            parentRule.addLineaDestinazione(dl.getID());
         } else {
            parentRule.removeLineaDestinazione(dl.getID());
         }
      }
   }

   @Override
   public String getText() {
      return (dl == null ? "" : dl.getDescrizione(tipoCodice));
   }

   @Override
   public String toString() {
      return dl.getDescrizione(tipoCodice);
   }

   @Override
   public int compareTo(BulkBulkCheckBoxDatiLinea o) {
      if (o == null) {
         return 1;
      }
      return this.toString().compareToIgnoreCase(o.toString());
   }
}
