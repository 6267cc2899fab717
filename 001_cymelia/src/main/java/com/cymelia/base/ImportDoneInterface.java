package com.cymelia.base;

/**
 * Finestra che attende la fine di un'importazione di scenario eseguita in background
 * (ThreadImportazioneScenarioDaBackup).
 */
public interface ImportDoneInterface {

    /**
     * Chiamato nel thread della grafica al termine dell'importazione.
     *
     * @param message null se l'importazione e' riuscita, altrimenti il messaggio d'errore
     */
    void importDone(String message);
}
