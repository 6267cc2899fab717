/*
 * Immutable value for the track to use at a reroute station: keep, default, any, or one specific
 * DatiBinario. Instances come only from the four factories. Each factory sets at most one flag and
 * gives a track only when no flag is set. equals and hashCode cover all four fields, so separately
 * created instances of the same kind compare equal.
 */
package com.cymelia.base.orario.bulkbulkreroute;

import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.IDatiTipoCodice;

import java.util.Objects;

class BulkBulkRerouteDatiBinarioStazione {

   private final boolean isKeep;
   private final boolean isDefault;
   private final boolean isAny;
   private final DatiBinario datiBinario;

   private BulkBulkRerouteDatiBinarioStazione(boolean isKeep, boolean isDefault, boolean isAny, DatiBinario datiBinario) {
      this.isKeep = isKeep;
      this.isDefault = isDefault;
      this.isAny = isAny;
      this.datiBinario = datiBinario;
   }

   static BulkBulkRerouteDatiBinarioStazione createKeep() {
      return new BulkBulkRerouteDatiBinarioStazione(true, false, false, null);
   }

   static BulkBulkRerouteDatiBinarioStazione createDefault() {
      return new BulkBulkRerouteDatiBinarioStazione(false, true, false, null);
   }

   /**
    * A null argument yields an instance with no flag and no track, which describes itself as
    * "null".
    */
   static BulkBulkRerouteDatiBinarioStazione createDatiBinario(DatiBinario datiBinario) {
      return new BulkBulkRerouteDatiBinarioStazione(false, false, false, datiBinario);
   }

   static BulkBulkRerouteDatiBinarioStazione createAny() {
      return new BulkBulkRerouteDatiBinarioStazione(false, false, true, null);
   }

   public boolean isKeep() {
      return isKeep;
   }

   public boolean isDefault() {
      return isDefault;
   }

   public boolean isAny() {
      return isAny;
   }

   public DatiBinario getDatiBinario() {
      return datiBinario;
   }

   /**
    * The flags are checked in a fixed order, keep first. The three special kinds return fixed
    * English words, not the bundle labels that BulkBulkNewPathTableModel shows.
    */
   public String getDescrizione(IDatiTipoCodice tipoCodice) {
      if (isKeep) {
         return "keep";
      } else if (isDefault) {
         return "default";
      } else if (isAny) {
         return "any";
      } else if (datiBinario != null) {
         return datiBinario.getDescrizione(tipoCodice);
      } else {
         return "null";
      }
   }

   @Override
   public int hashCode() {
      // Example for a keep instance: start at 5, then 29*5+1=146, 29*146=4234, 29*4234=122786, and
      // finally 29*122786+0=3560794. The last term is 0 because Objects.hashCode(null) is 0.
      int hash = 5;
      hash = 29 * hash + (this.isKeep ? 1 : 0);
      hash = 29 * hash + (this.isDefault ? 1 : 0);
      hash = 29 * hash + (this.isAny ? 1 : 0);
      hash = 29 * hash + Objects.hashCode(this.datiBinario);
      return hash;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }
      if (obj == null) {
         return false;
      }
      // The classes must match exactly, so an instance of a subclass never equals this one.
      if (getClass() != obj.getClass()) {
         return false;
      }
      final BulkBulkRerouteDatiBinarioStazione other = (BulkBulkRerouteDatiBinarioStazione) obj;
      if (this.isKeep != other.isKeep) {
         return false;
      }
      if (this.isDefault != other.isDefault) {
         return false;
      }
      if (this.isAny != other.isAny) {
         return false;
      }
      // Track equality goes through Objects.equals to DatiBinario.equals, and two null tracks
      // count as equal.
      if (!Objects.equals(this.datiBinario, other.datiBinario)) {
         return false;
      }
      return true;
   }

   @Override
   public String toString() {
      return "BulkBulkDatiBinarioStazione{" + "isKeep=" + isKeep + ", isDefault=" + isDefault + ", isAny= " + isAny + ", datiBinario.idBinario=" + (datiBinario == null ? "null" : datiBinario.idBinario) + '}';
   }
}
