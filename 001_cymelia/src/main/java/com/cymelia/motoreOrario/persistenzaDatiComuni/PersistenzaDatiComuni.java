/*
 * Declares the contract for loading the shared data lists and saving them, with save failures
 * reported as an ErroreSalvataggioDatiComuniEnum.
 */
package com.cymelia.motoreOrario.persistenzaDatiComuni;

import com.cymelia.motoreOrario.PersistenzaHelper.ErroreSalvataggioDatiComuniEnum;

public interface PersistenzaDatiComuni {

    void caricaDatiComuni();
    ErroreSalvataggioDatiComuniEnum salvaDatiComuni(boolean dati_comuni_non_salvati);

}
