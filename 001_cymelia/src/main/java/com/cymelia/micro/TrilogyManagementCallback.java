package com.cymelia.micro;

/**
 * Finestra che ha chiesto di avviare il calcolatore micro tramite TrilogyManagementFrame: la
 * finestra di gestione la richiama con useTrilogy quando il calcolatore e' pronto, con
 * abortUsingTrilogy se l'utente rinuncia.
 */
public interface TrilogyManagementCallback
{
    /**
     * Called at most once, after a successful start; the window is already disposed by then.
     */
    public void useTrilogy();

    public void abortUsingTrilogy();
}
