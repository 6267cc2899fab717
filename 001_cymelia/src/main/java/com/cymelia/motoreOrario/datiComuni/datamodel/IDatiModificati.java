package com.cymelia.motoreOrario.datiComuni.datamodel;

/**
 * Interfaccia che serve ai dati comuni per determinare se ci sono dati modificati
 */
public interface IDatiModificati {

    /**
     * Informa se i dati comuni sono stati modificati
     *
     * @return
     */
    public boolean isDatiModificati();
}
