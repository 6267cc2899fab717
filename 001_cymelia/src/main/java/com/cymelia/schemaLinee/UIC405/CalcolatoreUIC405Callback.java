/*
 * Reports whether a UIC405 calculation completed, or failed with its exception.
 */
package com.cymelia.schemaLinee.UIC405;

public interface CalcolatoreUIC405Callback {

  void calcoloUIC405completato();

  void calcoloUIC405fallito(UIC405Exception eccezione);

}
