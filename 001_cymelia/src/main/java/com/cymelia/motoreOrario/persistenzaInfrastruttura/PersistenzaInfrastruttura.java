/*
 * Declares the loading of infrastructure data and the saving of its additions and deletions in
 * separate steps.
 */
package com.cymelia.motoreOrario.persistenzaInfrastruttura;

import java.sql.SQLException;

public interface PersistenzaInfrastruttura {
    void caricaDatiInfrastruttura();
    
    void salvaAggiunteInfrastruttura() throws SQLException;
    void salvaEliminazioniInfrastruttura() throws SQLException;
}
