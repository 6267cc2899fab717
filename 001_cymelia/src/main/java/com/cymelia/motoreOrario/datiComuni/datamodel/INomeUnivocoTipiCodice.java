package com.cymelia.motoreOrario.datiComuni.datamodel;

import com.cymelia.strutture.IDatiTipoCodice;

/**
 * Interfaccia che definisce un ente che permette di associare alcune descrizioni
 * (ad esempio, nomi gestori, nomi stazioni...) ad uno specifico codice tipo.
 *
 * Per ciascun IDatiTipoCodice possiamo impostare una descrizione diversa.
 *
 */
public interface INomeUnivocoTipiCodice {

    /**
     * Metodo per accedere all'ID, numero univoco del nome.
     *
     * @return
     */
    public int getID();

    /**
     * Accede alla descrizione con il IDatiTipoCodice desiderato
     *
     * @param tipoCodice IDatiTipoCodice tipocodice desiderato.
     * @return stringa con descrizione per produrre il risultato; null se non
     * trovato.
     */
    public String getDescrizione(IDatiTipoCodice tipoCodice);

    /**
     * Informa se il nome per quel determinato tipocodice non è stato impostato
     * esplicitamente.
     *
     * @param tipoCodice tipocodice di interesse
     * @return
     */
    public boolean isNomeAutogenerato(IDatiTipoCodice tipoCodice);

    /**
     * Stringa con descrizione di default del tipocodice tipico, se possibile.
     * Se non possibile (ad esempio, tipocodice non scelto, o senza descrizione
     * fissa), si può restituire null.
     *
     * @return descrizione di default per tipocodice tipico; null se non
     * possibile definire
     */
    public String getDescrizioneDefault();
}
