package com.cymelia.base;

import com.cymelia.strutture.PathLocation;

import java.util.List;

/**
 * Metodi per aggiornare un percorso
 *
 */
public interface PathListener {

    /**
     * Aggiorna il percorso
     *
     * @param path
     */
    public void updatePath(List<PathLocation> path);
}
