/*
 * Key that groups CSV rows by family and direction, carrying the family data that is copied onto
 * each generated train. Equality and hash depend only on idFamiglia and direzioneNormale.
 */
package com.cymelia.importazioni.csv;

import com.cymelia.strutture.IDatiComposizione;

class FamigliaDirezione{
  public int idFamiglia;
  public int idClassifica;
  public IDatiComposizione composizione;
  public String descrizione;
  public int idCollezione;
  public boolean direzioneNormale;

  @Override
  public int hashCode(){
    // For example, family 7 in the normal direction gives (29·3 + 7)·29 + 1 = 2727; the other
    // fields have no effect on the hash.
    int hash = 3;
    hash = 29 * hash + this.idFamiglia;
    hash = 29 * hash + (this.direzioneNormale ? 1 : 0);
    return hash;
  }


  @Override
  public boolean equals(Object obj){
    if(obj == null){
      return false;
    }
    // Uses exact class comparison, so an instance of a subclass never equals a FamigliaDirezione.
    if(getClass() != obj.getClass()){
      return false;
    }
    final FamigliaDirezione other = (FamigliaDirezione) obj;
    if(this.idFamiglia != other.idFamiglia){
      return false;
    }
    if(this.direzioneNormale != other.direzioneNormale){
      return false;
    }
    return true;
  }

  
}
