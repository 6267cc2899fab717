package com.cymelia.strutture;

/**
 * viene lanciata quando non riesco a convertire un tipo di localita'
 * 
 */
public class ConversioneTipoDiLocalitaException extends RuntimeException{

   /**
    * Unchecked, so callers that fail a conversion need not declare it.
    */
   public ConversioneTipoDiLocalitaException() {
   }

   public ConversioneTipoDiLocalitaException(String msg) {
      super(msg);
   }

}
