/*
 * Key of family ID, passage number and direction flag; equals and hashCode both use all three
 * fields, so equal keys hash alike in hash-based collections.
 */
package com.cymelia.occupazioneBinari;

/**
 * Indica la famiglia di treni, il passaggio e la direzione a cui appartiene un treno.
 */
public class FamigliaPassaggio {
 
    int idFamiglia;
    int passaggio;
    boolean direzioneNormale;

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final FamigliaPassaggio other = (FamigliaPassaggio) obj;
        if (this.idFamiglia != other.idFamiglia) {
            return false;
        }
        if (this.passaggio != other.passaggio) {
            return false;
        }
        if(this.direzioneNormale != other.direzioneNormale){
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Example: idFamiglia 2, passaggio 1, direzioneNormale true gives 7*19+2=135,
        // 135*19+1=2566, 2566*19+1=48755.
        int hash = 7;
        hash = 19 * hash + this.idFamiglia;
        hash = 19 * hash + this.passaggio;
        hash = 19 * hash + (this.direzioneNormale ? 1 : 0);
        return hash;
    }
    
}
